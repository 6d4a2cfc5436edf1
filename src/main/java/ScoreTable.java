import javax.microedition.rms.RecordStore;

/**
 * Simple class to manage the High Scores using RMS.
 */
final class ScoreTable {

    /**
     * The name of the RecordStore being used for this ScoreTable.
     */
    protected String storeName;
    /**
     * An array of the names of the scoring players, one per row.
     */
    protected StringBuffer[] names;
    /**
     * An array of the scores, one per row.
     */
    protected int[] scores;
    /**
     * The storage space for the ScoreTable buffered from RMS and then saved back again as a single
     * record.
     */
    protected byte[] buffer;
    /**
     * How many scores are saved in the ScoreTable.
     */
    protected int rows;
    /**
     * The length of the scorer's name associated with each score.
     */
    protected int nameLength;

    /**
     * A handle to the RecordStore used in saving the High Scores.
     */
    protected RecordStore store;

    // Utility

    /**
     * The size in bytes, of each score saved in the ScoreTable. In other words it's the length of the
     * name, plus the number of bytes needed to store and integer.
     *
     * @return An integer representing the record size.
     */
    protected final int recordSize() {
        // Four bytes per score. With nameLength 3 and 5 rows, a row is 7 bytes, the record is 35
        // bytes, and row 2's score sits at bytes 17 to 20.
        return nameLength + 4;
    }

    /**
     * The size in bytes, of the ScoreTable data being stored.
     *
     * @return An integer representing the size of the ScoreTable.
     */
    protected final int dataSize() {
        return recordSize() * rows;
    }

    // Storage
    /**
     * Open (creating if necessary) the RecordStore and assign the handle for use later on. Errors
     * are ignored.
     */
    protected final void openStore() {
        try {
            store = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
        }
    }

    /**
     * Check to see if the ScoreTable has any entries. The very first time it's used this will return
     * true and we will write the buffered data in save() since there were no records to begin
     * with.<br>
     * <br>
     * In any event if we can't read the RecordStore then we assume that there aren't, or can't be any
     * records.
     *
     * @return A boolean indicating if the ScoreTable is empty or not.
     */
    protected final boolean isEmpty() {
        try {
            if (store.getNumRecords() == 0) {
                return true;
            }
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    /**
     * Method to convert a signed byte to an unsigned integer.
     *
     * @param b The signed byte to convert to an unsigned integer.
     * @return The unsigned integer representation of the specified byte.
     */
    public final int toUnsigned(byte b) {
        return b & 0xff;
    }

    /**
     * Convert 4 bytes into an integer.
     *
     * @param b0 Least significant byte, as signed.
     * @param b1 ...
     * @param b2 ...
     * @param b3 Most significant byte, as signed.
     * @return The integer value of the bytes as specified.
     */
    protected final int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
        // Little-endian, matching writeScore. Masking each byte keeps a negative byte from
        // sign-extending; without it, 0xFF in b0 would set all 32 bits.
        return toUnsigned(b0) | //
                toUnsigned(b1) << 8 | //
                toUnsigned(b2) << 16 | //
                toUnsigned(b3) << 24;
    }

    /**
     * Read the name value associated with the specified score from the buffer into the supplied
     * StringBuffer. Each byte becomes one character.
     *
     * @param outName A StringBuffer to place the name in.
     * @param index The index of the name in the list.
     */
    protected final void readName(StringBuffer outName, int index) {
        int start = index * recordSize();
        for (int i = 0; i < nameLength; i++) {
            outName.setCharAt(i, (char) buffer[start + i]);
        }
    }

    /**
     * Read the score value associated with the specified score and return it as an integer.
     *
     * @param index Which score to read.
     * @return An integer representing the score.
     */
    protected final int readScore(int index) {
        int start = index * recordSize() + nameLength;
        return bytesToInt(buffer[start], buffer[start + 1], buffer[start + 2], buffer[start + 3]);
    }

    /**
     * Load the ScoreTable data from the RecordStore and upload into the arrays.
     */
    protected final void load() {
		try {
			// The whole table lives in record 1, the id RMS gives to the first added record. If
			// the read fails, the buffer keeps its previous contents and the rows are filled from
			// that. In the constructor those contents are all zeros, giving NUL names and scores
			// of 0.
			store.getRecord(1, buffer, 0);
       	} catch (Exception e) {
		}
        for (int c = 0; c < rows; c++) {
            readName(names[c], c);
			scores[c] = readScore(c);
        }
    }

    // Saving

    /**
     * Write the ScoreTable name data to the buffer. Note that this doesn't get written to RMS until
     * save is called.
     *
     * @param inName The name data to store to the ScoreTable.
     * @param index The index of the data in the ScoreTable.
     */
    protected final void writeName(StringBuffer inName, int index) {
        int start = index * recordSize();
        for (int i = 0; i < nameLength; i++) {
            // Only the low 8 bits of each char are stored.
            buffer[start + i] = (byte) inName.charAt(i);
        }
    }

    /**
     * Write the ScoreTable score data to the buffer. Note that this doesn't get written to RMS until
     * save is called.
     *
     * @param inScore The score data to store to the ScoreTable.
     * @param index The index of the data in the ScoreTable.
     */
    protected final void writeScore(int inScore, int index) {
        int start = index * recordSize() + nameLength;
        buffer[start] = (byte) (inScore & 0xFF);
        buffer[start + 1] = (byte) ((inScore >> 8) & 0xFF);
        buffer[start + 2] = (byte) ((inScore >> 16) & 0xFF);
        buffer[start + 3] = (byte) ((inScore >> 24) & 0xFF);
    }

    /**
     * Save the name and score data to RMS as a single record. If the ScoreTable is empty then
     * add the record; otherwise update the existing record.
     */
    protected final void save() {
		// The arrays are copied into the buffer first, so the record always matches them.
		for (int c = 0; c < rows; c++) {
			writeName(names[c], c);
			writeScore(scores[c], c);
		}
        try {
			// isEmpty also reports true when the store cannot be read, so a failure there leads to
			// addRecord instead of setRecord.
			if (isEmpty()) {
				store.addRecord(buffer, 0, dataSize());
			} else {
				store.setRecord(1, buffer, 0, dataSize());
			}
        } catch (Exception e) {
        }
    }

    // Text input utilities

    /**
     * Copy the name in src to the name in dst. The size of the buffer in dst is not changed; dst is
     * blanked first so any part not copied is left as spaces.
     *
     * @param dst The destination name to copy to.
     * @param src The source name to copy from.
     */
    protected final void copyName(StringBuffer dst, StringBuffer src) {
	clearName(dst);
        // A longer src is cut to fit, and a shorter one leaves the rest as the spaces written by
        // clearName. dst must hold at least nameLength chars or clearName throws
        // StringIndexOutOfBoundsException.
        int numToCopy = Math.min(dst.length(), src.length());
	for (int c = 0; c < numToCopy; c++) {
            dst.setCharAt(c, src.charAt(c));
	}
    }

    /**
     * Copy the String in src to the name in dst. The size of the buffer in dst is not changed; dst is
     * blanked first so any part not copied is left as spaces.
     *
     * @param dst The destination name to copy to.
     * @param src The source name to copy from.
     */
    protected final void setName(StringBuffer dst, String src) {
	clearName(dst);
        int numToCopy = Math.min(dst.length(), src.length());
	for (int c = 0; c < numToCopy; c++) {
            dst.setCharAt(c, src.charAt(c));
        }
    }

    /**
     * Clear the given name by setting its first nameLength characters to the space character.
     *
     * @param dst The destination name to write the blank to.
     */
    protected final void clearName(StringBuffer dst) {
	for (int c = 0; c < nameLength; c++) {
            dst.setCharAt(c, ' ');
        }
    }

    // Constructor

    /**
     * Create the ScoreTable with the given RecordStore name, number of scores and name length. The
     * scores and buffers are all initialised, then loaded from the store if it has data.
     *
     * @param recordStoreName The name of the RecordStore associated with this ScoreTable.
     * @param rows How many scores are saved in the ScoreTable.
     * @param nameLength The length of the scorer's name associated with each score.
     */
    public ScoreTable(String recordStoreName, int rows, int nameLength) {
        // Store inputs
        storeName = recordStoreName;
        this.rows = rows;
        this.nameLength = nameLength;
        // Initialisation
        buffer = new byte[dataSize()];
        names = new StringBuffer[this.rows];
        scores = new int[this.rows];
        for (int c = 0; c < this.rows; c++) {
            // Each name buffer is filled with exactly nameLength spaces, the length that copyName,
            // setName and writeName rely on.
            names[c] = new StringBuffer(this.nameLength);
            for (int d = 0; d < this.nameLength; d++) {
                names[c].append(' ');
            }
            // -1 marks an unused row, so any score of 0 or more beats it in addEntry.
            scores[c] = -1;
        }
        // Open the store
        openStore();
        // If the store is empty then write our buffer straight away
        if (isEmpty()) {
            // If openStore failed, store is null. isEmpty then returns true and the write fails
            // silently, so the table lives only in memory.
            save();
        } else // Otherwise retrieve the data
        {
            load();
        }
    }

    // Public

    /**
     * Add the specified entry to the ScoreTable, which is kept in ascending order with the lowest
     * score in row 0. Every row whose score is beaten is shifted down one place (the lowest drops
     * out) and the new entry takes the last such row. The table is then saved.
     *
     * @param name The scorer's name to add the the table.
     * @param score How many points they received.
     */
    public final void addEntry(String name, int score) {
        int row = 0;
        // For example, take scores 10, 20, 30 and a new 25. Row 0 takes 25; then 25 beats 20, so
        // 20 moves to row 0 and 25 to row 1; 30 stops the loop. The result is 20, 25, 30, with 10
        // gone. An equal score does not pass a row, and a score not above row 0 changes nothing
        // but is still saved.
        while ((row < rows) && (score > scores[row])) {
            if (row > 0) {

                scores[row - 1] = scores[row];
                copyName(names[row - 1], names[row]);
            }
            // Each step writes the new entry into the current row, and the next step moves it down
            // and overwrites it, so only the last beaten row keeps it.
            scores[row] = score;
            setName(names[row], name);
            row++;
        }
        save();
    }

    // Public

    /**
     * Add the specified entry to the ScoreTable without comparing scores: every row is shifted down
     * one place (row 0 drops out) and the new entry takes the last row. The table is then saved.
     *
     * @param name The scorer's name to add the the table.
     * @param score How many points they received.
     */
    public final void pushEntry(String name, int score) {
        int row = 0;

        // For example, b, c, d pushed with e gives c, d, e. Names are copied between the existing
        // buffers, never swapped.
        while (row < rows ) {
            if (row > 0) {

                scores[row - 1] = scores[row];
                copyName(names[row - 1], names[row]);
            }
            scores[row] = score;
            setName(names[row], name);
            row++;
        }
        save();
    }


    /**
     * How many characters the player's name is allowed to be.
     *
     * @return An integer representing the name length.
     */
    public final int getNameLength() {
        return nameLength;
    }

    /**
     * The name of the specified score row. The row index is unchecked so an ArrayIndexOutOfBoundsException
     * may occur if the index is invalid.
     *
     * @param index Which name in the table to retrieve.
     * @return The name of the specified score row.
     */
    public final String getName(int index) {
        // The result is padded with spaces to nameLength.
        return names[index].toString();
    }

    /**
     * The score associated with the specified row. The row index is unchecked so an
     * ArrayIndexOutOfBoundsException may occur if the index is invalid.
     *
     * @param index Which score in the table to retrieve.
     * @return The score data at the specified row.
     */
    public final int getScore(int index) {
        return scores[index];
    }
}
