/*
 * Holds the game's interface text as parallel five-entry arrays and renders the help manual. Each
 * array is read at the position given by languageIndex, in the order English, German, French,
 * Spanish, Italian, the same order loadManual uses to pick a manual file. loadManual must run
 * before drawManual. It builds a ManualReader, and the file's bytes are only decoded on that
 * reader's first getLine call, during the first drawManual. clearManual drops the reader, and a
 * later drawManual without a new loadManual draws only the scroll bar and prints the resulting
 * exception.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Definition of all used strings and a helper class for parsing
 * the manual. If you want to translate Facets, here is the
 * place to look!
 */

public final class Strings {

   /**
    * Every array here holds exactly five entries, so an index from 0 to 4 is valid. Adding a
    * language means appending one entry to every array and one case to loadManual, keeping the
    * same order.
    */
   final String pressAnyKey[] = {
                                 "Press Any Key",
                                 "Drücke eine Taste",
                                 "Appuyez Sur Un Button",
                                 "Pressione Una Tecla",
                                 "Premi Qualunque Tasto",
   };

   final String newGame[] = {
                              "New Game",
                              "Neues Spiel",
                              "Nouveau Jeu",
                              "Nueva Partida",
                              "Nuovo Gioco",
   };

   final String loadGame[] = {
                               "Load Game",
                               "Fortfahren",
                               "Continuer",
                               "Continuar",
                               "Continua",
   };

   final String highScores[] = {
                                 "High Scores",
                                 "High Scores",
                                 "Scores Eleves",
                                 "Pontuacion",
                                 "Punteggi Migliori",
   };

   final String settings[] = {
                               "Settings",
                               "Optionen",
                               "Options",
                               "Opciones",
                               "Opzioni",
   };

   final String help[] = {
                           "Help",
                           "Anleitung",
                           "Aide",
                           "Ayuda",
                           "Guida",
   };

   final String exit[] = {
                           "Exit",
                           "Beenden",
                           "Quitter",
                           "Salir",
                           "Esci dal Gioco",
   };

   final String easyLevel[] = {
                                "Easy Level",
                                "Einfach",
                                "Niveau Facile",
                                "Nivel Fácil",
                                "Livello Facile",
   };

   final String hardLevel[] = {
                                "Hard Level",
                                "Schwer",
                                "Niveau Moyen",
                                "Nivel Difícil",
                                "Livello Difficile",
   };

   final String insaneLevel[] = {
                                  "Insane Level",
                                  "Wahnwitzig",
                                  "Niveau Difficile",
                                  "Nivel Extremo",
                                  "Livello Estremo",
   };

   final String soundOn[] = {
                              "Sound On",
                              "Ton An",
                              "Son Oui",
                              "Sonido Si",
                              "Suono On",
   };

   final String soundOff[] = {
                               "Sound Off",
                               "Ton Aus",
                               "Son Non",
                               "Sonido No",
                               "Suono Off",
   };

   final String resetScores[] = {
                                  "Reset Scores",
                                  "Bestenliste löschen",
                                  "Réinitialiser les scores !",
                                  "Poner puntos a cero",
                                  "Cancella i Punteggi",
   };

   final String back[] = {
                           "Back",
                           "Zurück",
                           "Retour",
                           "Volver",
                           "Indietro",
   };

   final String normalMode[] = {
                                 "Normal Mode",
                                 "Normales Spiel",
                                 "Normal",
                                 "Modo Normal",
                                 "Modalità Normale",
   };

   final String timeAttack[] = {
                                 "Time Attack",
                                 "Gegen die Zeit",
                                 "Contre la montre",
                                 "Contrarreloj",
                                 "Prova a Tempo",
   };

   final String endless[] = {
                            "Endless",
                            "Endlos",
                            "Sans limite de temps",
                            "Modo Infinito",
                            "Modalità Infinita",
   };

   final String resetHighScores[] = {
                                    "Reset HighScores!",
                                    "Bestenliste löschen!",
                                    "Réinitialiser les scores !",
                                    "¡Poner records a cero!",
                                    "Cancellare i Punteggi!",
   };

   final String areYouSure[] = {
                                 "Are you sure?",
                                 "Sind Sie sicher?",
                                 "Etes-vous sûr ?",
                                 "¿Seguro?",
                                 "Sei sicuro?",
   };

   final String no[] = {
                         "No",
                         "Nein",
                         "Non",
                         "No",
                         "No",
   };

   final String yes[] = {
                          "Yes",
                          "Ja",
                          "Oui",
                          "Si",
                          "Si",
   };

   final String nextTable[] = {
                              "Next Table",
                              "Nächstes Feld",
                              "Tableau suivant",
                              "Siguiente tabla",
                              "Prossimo Livello",
   };

   final String playGame[] = {
                             "Play Game",
                             "Spiel starten",
                             "Jouer",
                             "Jugar",
                             "Gioca",
   };

   final String select[] = {
                           "Select",
                           "Bitte wählen",
                           "Sélectionner",
                           "Seleccionar",
                           "Seleziona",
   };

   final String noMoreMoves[] = {
                                "No more moves!",
                                "Keine weiteren Züge!",
                                "Plus de mouvements !",
                                "¡No quedan movimientos!",
                                "Non ci sono più mosse disponibili",
   };

   final String level[] = {
                          "Level ",
                          "Stufe ",
                          "Niveau",
                          "Nivel",
                          "Livello",
   };

   final String youNeed[] = {
                            "You Need",
                            "Sie brauchen",
                            "Vous avez besoin de",
                            "¡Necesitas",
                            "Ti servono",
   };

   final String ofEachShape[] = {
                                "Of Each Shape",
                                "von jeder Figur!",
                                "formes de chaque type !",
                                "de cada forma!",
                                "oggetti di ogni forma!",
   };

   /**
    * English and German end in a space and the other three do not, so anything drawn after this
    * label gets a gap only in those two languages.
    */
   final String score[] = {
                          "Score : ",
                          "Punkte : ",
                          "Score :",
                          "Puntos :",
                          "Punteggio:",
   };

   /**
    * This array and the next three are read in order as consecutive lines of one message. In
    * English they read "Group enough shapes / to move to / the next level." with a single-space
    * fourth line. German and Spanish need all four lines.
    */
   final String groupEnoughShapes[] = {
                                      "Group enough shapes",
                                      "Verbinden sie",
                                      "Regroupez suffisamment",
                                      "¡Agrupa las formas ",
                                      "Raggruppa abbastanza",
   };

   final String toMoveTo[] = {
                             "to move to",
                             "genügend Figuren",
                             "de formes pour accéder",
                             "necesarias para ",
                             "forme per avanzare al",
   };

   final String theNextLevel[] = {
                                 "the next level.",
                                 "um zur nächsten",
                                 "au niveau suivant !",
                                 "continuar al",
                                 "prossimo livello!",
   };

   /**
    * A single space is used where a language needs no fourth line, so a caller can always draw all
    * four lines.
    */
   final String levelSuffix[] = {
                                " ",
                                "Stufe zu gelangen.",
                                " ",
                                "siguiente nivel!",
                                " ",
   };

   final String gameSpeed[] = {
                              "Game Speed is:",
                              "Geschwindigkeit:",
                              "La vitesse du jeu est :",
                              "Velocidad del juego:",
                              "La Velocità del Gioco è:",
   };

   /**
    * This array and the next three form a four-line message in the same way. Only French uses
    * timeUpSuffix to finish its sentence, "avant que le temps ne " followed by "se soit écoulé !".
    */
   final String howManyShapes[] = {
                                  "How many shapes",
                                  "Wieviele Figuren",
                                  "Combien de formes",
                                  "¿Cuantas formas puedes",
                                  "Quante forme",
   };

   final String canYouGroup[] = {
                                "can you group",
                                "können sie verbinden",
                                "pouvez-vous regrouper",
                                "agrupar antes de que",
                                "puoi raggruppare",
   };

   final String beforeTimeRunsOut[] = {
                                      "before time runs out!",
                                      "bevor die Zeit abläuft?",
                                      "avant que le temps ne ",
                                      "se acabe el tiempo?",
                                      "prima che il tempo scada!",
   };

   final String timeUpSuffix[] = {
                                 " ",
                                 " ",
                                 "se soit écoulé !",
                                 " ",
                                 " ",
   };

   final String numberOfShapes[] = {
                                   "Number Of Shapes:",
                                   "Anzahl Figuren:",
                                   "Nombre de formes :",
                                   "Número de formas:",
                                   "Numero di forme:",
   };

   /**
    * A four-line message like the two above. French and Spanish carry their final words in
    * shapesSuffix, and the other languages leave it as a space.
    */
   final String relaxWithNoTime[] = {
                                    "Relax with no time",
                                    "Entspannung ohne",
                                    "Détendez-vous sans ",
                                    "¡Relájate jugando sin",
                                    "Rilassati senza limiti",
   };

   final String limitCollectAll[] = {
                                    "limit! Collect all",
                                    "Zeitdruck! Sammeln sie",
                                    "limite de temps !",
                                    "límite de tiempo!",
                                    "di tempo Colleziona ",
   };

   final String theShapesYouCan[] = {
                                    "the shapes you can!",
                                    "möglichst viele Figuren.",
                                    "Collectez toutes les ",
                                    "Haz todas las formas ",
                                    "tutte le forme possibili",
   };

   final String shapesSuffix[] = {
                                 " ",
                                 " ",
                                 "formes que vous pouvez.",
                                 "que puedas.",
                                 " ",
   };

   final String gamePaused[] = {
                               "Game Paused",
                               "**german**",
                               "Jeu en Pause",
                               "Juego en Pausa",
                               "Gioco in Pausa",
   };

   final String saveGame[] = {
                             "Save Game",
                             "**german**",
                             "Sauvegarder le jeu",
                             "Guardar partida",
                             "Salva la Partita",
   };

   final String returnToGame[] = {
                                 "Return to Game",
                                 "**german**",
                                 "Continuer le jeu",
                                 "Volver al juego",
                                 "Ritorna al Gioco",
   };

   final String quitGame[] = {
                             "Quit Game",
                             "**german**",
                             "Quitter le jeu",
                             "Salir del juego",
                             "Ritirati dal Gioco",
   };

   /**
    * The highlighted variants wrap the plain pause-menu labels above in "<< " and " >>". Any
    * change to a plain label must be repeated here to keep both forms in step.
    */
   final String saveGameHighlighted[] = {
                                        "<< Save Game >>",
                                        "**german**",
                                        "<< Sauvegarder le jeu >>",
                                        "<< Guardar partida >>",
                                        "<< Salva la Partita >>",
   };

   final String returnToGameHighlighted[] = {
                                          "<< Return to Game >>",
                                          "**german**",
                                          "<< Continuer le jeu >>",
                                          "<< Volver al juego >>",
                                          "<< Ritorna al Gioco >>",
   };

   final String quitGameHighlighted[] = {
                                        "<< Quit Game >>",
                                        "**german**",
                                        "<< Quitter le jeu >>",
                                        "<< Salir del juego >>",
                                        "<< Ritirati dal Gioco >>",
   };

   final String savingGameData[] = {
                                   "Saving Game Data",
                                   "**german**",
                                   "Sauvegarde en cours",
                                   "Guardando partida.",
                                   "Salvataggio in Corso",
   };

   final String pleaseWait[] = {
                               "Please Wait!",
                               "**german**",
                               "Merci de patienter",
                               "Por favor, espera.",
                               "Attendere Prego",
   };

   /**
    * Selects the entry read from every array and the manual file chosen in loadManual. Values
    * other than 0 to 4 fall to English in loadManual, but they are outside the bounds of the
    * five-entry arrays.
    */
   public int languageIndex = 0;

   /**
    * Null until loadManual succeeds and again after clearManual. drawManual reads it without a
    * null check and relies on its catch block when it is null.
    */
   ManualReader manual;

   public Strings() {
      // unused translations, built but never stored
      String selectLanguage[] = {
                                 "Select Your Language",
                                 "Wählen Sie Ihre Sprache",
                                 "Choisir Votre langue",
                                 "Escoja Su Idioma",
                                 "Scegliere la Sua lingua",
      };
      // Built in the same language order as the fields, but these arrays are local to the
      // constructor.
      String tutorial[] = {
                           "Tutorial",
                           "Einführung",
                           "Tutorial",
                           "Tutorial",
                           "Tutorial",
      };
      String nextLesson[] = {
                             "Next Lesson",
                             "Nächste Übung",
                             "Leçon suivante",
                             "Siguiente lección",
                             "Prossima Lezione",
      };
      String yesLabel[] = {
                           "Yes",
                           "Ja",
                           "Oui",
                           "Si",
                           "Si",
      };
      String noLabel[] = {
                          "No",
                          "Nein",
                          "Non",
                          "No",
                          "No",
      };
   }

   /**
    * Load the text manual for the current language into memory.
    *
    * @see #clearManual()
    */
   public final void loadManual() {
      // Catches any failure while building the reader. The assignment never happens if the
      // constructor throws, so manual keeps whatever value it had before.
      try {
         // Each case differs only in the resource path, and every file is read in "Unicode" mode.
         // In that mode ManualReader takes the bytes as 16-bit units, high byte first, and swaps
         // the byte order when the first two bytes read as FFFE.
         switch (languageIndex) {
            case 0: // English
               // getResourceAsStream can return null for a missing file. The reader still gets
               // built here, and the failure only shows when the first getLine makes load read the
               // stream and throw an IOException.
               manual = new ManualReader(getClass().getResourceAsStream("/manuals/english.txt"), "Unicode");
               break;
            case 1: // German
               manual = new ManualReader(getClass().getResourceAsStream("/manuals/german.txt"), "Unicode");
               break;
            case 2: // French
               manual = new ManualReader(getClass().getResourceAsStream("/manuals/french.txt"), "Unicode");
               break;
            case 3: // Spanish
               manual = new ManualReader(getClass().getResourceAsStream("/manuals/spanish.txt"), "Unicode");
               break;
            case 4: // Italian
               manual = new ManualReader(getClass().getResourceAsStream("/manuals/italian.txt"), "Unicode");
               break;
            // Any unexpected languageIndex still yields a manual, so drawManual has text to show.
            default: // Use English just in case
               manual = new ManualReader(getClass().getResourceAsStream("/manuals/english.txt"), "Unicode");
               break;
         }
      } catch (Exception e) {
         // The error is only printed, and the caller has no signal that the manual failed to load.
         System.out.println(e.toString());
      }
   }

   /**
    * Free the memory used by the text manual.
    *
    * @see #loadManual()
    */
   public final void clearManual() {
      // Only drops the reference. A later loadManual builds a new ManualReader that reads and
      // decodes the file again from the start.
      manual = null;
   }

   /**
    * Draw the specified page of the text manual along with a vertical scroll bar.
    *
    * @param g
    *           The Graphics object to draw with.
    * @param pageNo
    *           Which page to draw.
    */
   public final void drawManual(Graphics g, int pageNo) {

      // The small system font is set before drawing. The fixed 15-pixel line spacing below assumes
      // lines of about that height.
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

      // Outer frame of the scroll bar, 15 by 92 pixels starting at (158, 28).
      g.setColor(255, 198, 1);
      g.fillRect(158, 28, 15, 92);
      // Dark track inset by one pixel, 12 by 90 pixels covering y 29 to 118.
      g.setColor(32, 32, 1);
      g.fillRect(159, 29, 12, 90);
      // The thumb is 15 pixels tall and moves down 15 pixels per page, so the 90-pixel track fits
      // pages 0 to 5. For example, page 2 puts the thumb at y 59 to 73, and page 5 fills y 104 to
      // 118, the bottom of the track. Higher page numbers draw the thumb below the track.
      g.setColor(255, 198, 1);
      g.fillRect(159, 29 + (pageNo * 15), 12, 15);

      // Row counter for the ten lines that make up one page.
      int r = 0;
      // The scroll bar is already drawn when this block runs. An exception from getLine ends the
      // loop, so the rows after the failing one are not drawn.
      try {
         // A page is always ten manual lines, whatever the real length of the text.
         while (r < 10) {

            /* draw text */
            g.setColor(255, 255, 255);

            g.drawString(manual.getLine(pageNo * 10 + r), 1, 30 + r * 15, Graphics.TOP
               | Graphics.LEFT);
            // The counter only advances after a line is drawn, so the row positions stay in step
            // with the line numbers.
            r++;

         }
      } catch (Exception e) {
         // A null manual or a failed load ends up here. The message is printed and the page is
         // left showing only the scroll bar and any rows drawn before the failure.
         System.out.println(e.toString());
      }

   }
}
