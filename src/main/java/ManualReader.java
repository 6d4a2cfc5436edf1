import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Reader that pulls the whole stream into the text field on the first read or getLine call. It
 * decodes either with readUTF or as 16-bit pairs whose byte order comes from a leading mark.
 */
public final class ManualReader extends Reader {

   private static final int UTF8 = 10;
   private static final int UNICODE = 20;

   private int position;
   private int encoding;
   private InputStream stream;
   public String text;

   /**
    * Encoding names are matched exactly and case-sensitively; the stream is not touched until
    * load.
    */
   public ManualReader(
      InputStream stream, String encoding) throws UnsupportedEncodingException {
      this.stream = stream;

      if ("UTF8".equals(encoding)) {
         this.encoding = UTF8;
      } else
         if ("Unicode".equals(encoding)) {

            this.encoding = UNICODE;
         } else {
            throw new UnsupportedEncodingException(encoding);
         }
   }

   public ManualReader() {
   }

   public final String getLine(int requestedLine) throws IOException {
      int i = 0, start = 0, end;
      if (text == null) {
         load();
      }
      while (i != requestedLine) {
         // try to find the start index of the line
         if ((start = text.indexOf('\n', start)) == -1) {
            return "";
         }
         i++;
         start++;
      }
      // if start is past the end or the line has no terminating newline, return an empty line
      if (start >= text.length()) {
         return "";
      }
      if ( (end = text.indexOf('\n', start)) == -1) {
         return "";
      }
      String remove = text.substring(start, end);
      if (remove.endsWith("\r")) {
         remove = remove.substring(0, remove.length() - 1);
      }
      return remove;
   }

   /**
    * At the end of the text this returns -1.
    */
   public final int read(char buf[], int off, int len) throws IOException {
      if (text == null) {
         load();
      }
      if (position >= text.length()) {
         return -1;
      }
      if (len > (text.length() - position)) {
         len = text.length() - position;
      }

      text.getChars(position, position + len, buf, off);
      position += len;
      return len;
   }

   public final void close() throws IOException {
      stream.close();
   }

   /**
    * Any exception is printed. One that leaves text null is passed on as an IOException, and the
    * next call runs load again.
    */
   public final void load() throws IOException {
      try {
         byte temp[] = new byte[4096];
         ByteArrayOutputStream baos;
         baos = new ByteArrayOutputStream();
         baos.write(0);
         baos.write(0); // placeholder for the length prefix
         int read = stream.read(temp);
         while (read > 0) {
            baos.write(temp, 0, read);
            read = stream.read(temp);
         }
         baos.close();
         byte result[] = baos.toByteArray();
         // store the data length in the first two bytes, as readUTF() expects
         result[ 0 ] = (byte) ( ( ( (result.length - 2) & 0xff00) >> 8));
         // Only the low 16 bits of the length are kept, since readUTF reads an unsigned 16-bit
         // count. For example, 300 data bytes give 0x01, 0x2C.
         result[ 1 ] = (byte) ( (result.length - 2));

         switch (encoding) {
            case UTF8:
               DataInputStream ds = new DataInputStream(new ByteArrayInputStream(result));
               text = ds.readUTF();
               ds.close();
               break;
            case UNICODE:
               StringBuffer unicode = new StringBuffer();
               // The first two data bytes, read big-endian. Fewer than two data bytes throws here.
               char bom = (char) ( ( (result[2] << 8) & 0xff00) | (result[3] & 0xff));
               // p and q are the offsets of the high and low byte within each pair.
               int p = 0, q = 1;
               switch (bom) {
                  case 0xfffe: // If BOM reads as FFFE, then bytes must be swapped
                     p = 1;
                     q = 0;
                     break;
                  case 0xfeff: // If BOM reads as FEFF, then bytes must NOT be swapped
                     break;
                  default: // normal char, add it to the stream
                     unicode.append(bom);
                     break;
               }

               // An odd trailing byte indexes past the array and leaves text unassigned.
               for (int i = 4; i < result.length; i += 2) {
                  char uni = (char) ( ( (result[i + p] << 8) &
                                        0xff00) | (result[i + q] & 0xff));
                  unicode.append(uni);
               }
               text = unicode.toString();
               break;
         }
         // Strip the BOM

         if (0xfeff == text.charAt(0)) {

            text = text.substring(1);
         }
      } catch (Exception e) {
         System.out.println("e is " + e.toString());
         if (text == null) {
            throw new IOException(e.toString());
         }
      }
   }
}
