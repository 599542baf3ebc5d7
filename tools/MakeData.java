/*
 * Writes the game's data files into src/main/resources/z (or the folder given as the first
 * argument): blank placeholder sound and art, the text files and the level data. Run it from the
 * project folder with "java tools/MakeData.java" and commit what it writes.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class MakeData
{
    static File dir;

    public static void main(String[] args) throws IOException
    {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources/z");
        dir.mkdirs();
        // Sound 0 (155 bytes) and sound 1 (35 bytes): blank placeholders.
        write("ott", new byte[155 + 35]);
        png("s1", 100, 60, 0xff3060c0);
        png("s2", 100, 60, 0xff30a040);
        png("s3", 100, 60, 0xffc04030);
        png("b1", 120, 16, 0xff63089c);
        write("ch", textFile(new byte[][] {chooseLanguage()}, null));
        write("en", english());
        write("es", spanish());
        write("fr", french());
        write("de", german());
        write("it", italian());
    }

    // ------------------------------------------------------------------ files

    static void write(String name, byte[] data) throws IOException
    {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }

    /** A flat colour image. */
    static void png(String name, int w, int h, int argb) throws IOException
    {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                img.setRGB(x, y, argb);
            }
        }
        ImageIO.write(img, "png", new File(dir, name + ".png"));
    }

    static void u16(ByteArrayOutputStream out, int v)
    {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    // ------------------------------------------------------------------ text files

    /**
     * u16 size, then an offset table of u16 entries (layouts first, then texts) and the entries.
     * Equal entries share one copy.
     */
    static byte[] textFile(byte[][] layouts, String[] texts)
    {
        int count = layouts.length + (texts == null ? 0 : texts.length);
        byte[][] entries = new byte[count][];
        for (int i = 0; i < count; i++)
        {
            entries[i] = i < layouts.length ? layouts[i] : latin1z(texts[i - layouts.length]);
        }
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++)
        {
            offsets[i] = -1;
            for (int j = 0; j < i; j++)
            {
                if (java.util.Arrays.equals(entries[i], entries[j]))
                {
                    offsets[i] = offsets[j];
                }
            }
            if (offsets[i] < 0)
            {
                offsets[i] = count * 2 + body.size();
                body.write(entries[i], 0, entries[i].length);
            }
            u16(table, offsets[i]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u16(out, table.size() + body.size());
        out.write(table.toByteArray(), 0, table.size());
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    static byte[] latin1z(String s)
    {
        byte[] b = new byte[s.length() + 1];
        for (int i = 0; i < s.length(); i++)
        {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    /** A layout: the count of opcodes, then the opcodes with their bytes. */
    static byte[] layout(byte[][] ops)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ops.length);
        for (int i = 0; i < ops.length; i++)
        {
            out.write(ops[i], 0, ops[i].length);
        }
        return out.toByteArray();
    }

    static byte[] op(int code, String text, int[] bytes)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(code);
        if (text != null)
        {
            byte[] t = latin1z(text);
            out.write(t, 0, t.length);
        }
        for (int i = 0; i < bytes.length; i++)
        {
            out.write(bytes[i]);
        }
        return out.toByteArray();
    }

    static byte[] title(String text)
    {
        return op(0xfa, text, new int[0]);
    }

    static byte[] item(String text, int cmd, int param)
    {
        return op(0xf8, text, new int[] {cmd, param});
    }

    static byte[] paragraph(String text)
    {
        return op(0xfb, text, new int[] {0xed, 0xff});
    }

    static byte[] back()
    {
        return op(0xfc, null, new int[] {0xed, 0xff});
    }

    static byte[] chooseLanguage()
    {
        return layout(new byte[][] {title(""), item("English", 0xeb, 1), item("Espa\u00f1ol", 0xeb, 2),
                item("Fran\u00e7ais", 0xeb, 3), item("Deutsch", 0xeb, 4), item("Italiano", 0xeb, 5)});
    }

    // ------------------------------------------------------------------ menus

    /**
     * A language file: layouts 0-15 are the menu screens, built from the words m (see english()
     * for their order), and t holds the texts 16-59. Screens: 0 main menu, 1 play, 2 options, 3-6
     * sound, difficulty, vibration and language, 7 new game over a saved one, 8 high scores, 9
     * about, 11 help, 14 name entry; the unused ids share one screen with only a back key.
     */
    static byte[] language(String[] m, String[] t)
    {
        byte[][] layouts = new byte[16][];
        for (int i = 0; i < layouts.length; i++)
        {
            layouts[i] = layout(new byte[][] {title(""), back()});
        }
        layouts[0] = layout(new byte[][] {title(m[0]), item(m[1], 0xee, 1), item(m[2], 0xee, 2),
                item(m[3], 0xee, 8), item(m[4], 0xee, 11), item(m[5], 0xee, 9), item(m[6], 0xeb, 6)});
        // The code hides item 3 (Continue) while there is no saved game and otherwise selects it.
        layouts[1] = layout(new byte[][] {title(m[1]), back(), item(m[7], 0xee, 7), item(m[8], 0xeb, 8)});
        layouts[2] = layout(new byte[][] {title(m[2]), back(), item(m[13], 0xee, 3), item(m[14], 0xee, 4),
                item(m[15], 0xee, 5), item(m[16], 0xee, 6)});
        // 0xf9 adds the option's value to the first selection.
        layouts[3] = layout(new byte[][] {title(m[13]), back(), op(0xf9, null, new int[] {101, 0}),
                item(m[17], 121, 0), item(m[18], 121, 1), item(m[19], 121, 2), item(m[20], 121, 3)});
        layouts[4] = layout(new byte[][] {title(m[14]), back(), op(0xf9, null, new int[] {102, 0}),
                item(m[21], 122, 1), item(m[22], 122, 2), item(m[23], 122, 3)});
        layouts[5] = layout(new byte[][] {title(m[15]), back(), op(0xf9, null, new int[] {103, 0}),
                item(m[24], 123, 0), item(m[25], 123, 1)});
        layouts[6] = layout(new byte[][] {title(m[16]), back(), op(0xf9, null, new int[] {104, 0}),
                item("English", 124, 0), item("Espa\u00f1ol", 124, 1), item("Fran\u00e7ais", 124, 2),
                item("Deutsch", 124, 3), item("Italiano", 124, 4)});
        layouts[7] = layout(new byte[][] {title(m[9]), back(), item(m[10], 0xef, 14),
                item(m[11], 0xed, 0xff)});
        layouts[8] = layout(new byte[][] {title(m[3]), back(), op(0xfd, null, new int[] {0, 3})});
        layouts[9] = layout(new byte[][] {title(m[5]), back(), paragraph(m[28])});
        // Only the paragraph at item 2 shows on screen 11; the code skips the others.
        layouts[11] = layout(new byte[][] {title(m[4]), back(), paragraph(m[26]), paragraph(m[27])});
        layouts[14] = layout(new byte[][] {title(m[12]), back(),
                op(0xf7, null, new int[] {0xec, 14, 0xeb, 14})});
        return textFile(layouts, t);
    }

    static byte[] english()
    {
        String[] menus = {
            // main menu: title and items
            "Main menu", "Play", "Options", "High scores", "Help", "About", "Exit",
            // new game, continue, the question before a new game, yes, no, name entry
            "New game", "Continue", "Delete saved game?", "Yes", "No", "Your name",
            // options
            "Sound", "Difficulty", "Vibration", "Language",
            // sound levels, difficulties, vibration off and on
            "Off", "Low", "Medium", "High", "Easy", "Normal", "Hard", "Off", "On",
            // help: the keys, the goal; about
            "Arrows or 2 4 6 8: move.\u00a45: jump, select.\u00a41: attack.\u00a43: throw.\u00a4"
                    + "* or left key: quit.\u00a4# or right key: summary, back.",
            "Find the four keys hidden in the eight levels. Help those who ask you and gather 500 points.",
            "An action game in eight levels.\u00a4Version 1.0"
        };
        String[] texts = {
            // 16-26
            "Player", "Level", "Press # to continue", "Quit the game?", "Yes", "No", "Game over",
            "All keys found!", "Well done, friend!", "Select", "Back",
            // 27-29 unused
            "-", "-", "-",
            // 30-41
            "Sage", "I have lost my golden amulet. Please find it for me!",
            "Have you found my golden amulet yet?", "You found my amulet!", "Info", "Key found! Still",
            "to find.", "The last key! Now you have all four.", "Merchant",
            "Gather 500 points and come back to me!", "Not yet. Come back with 500 points.",
            "500 points! Thank you, my friend.",
            // 42-51
            "Hermit", "Your weapon is stronger now.", "Now you can glide.", "Dark Serpent",
            "Who dares to enter my lair? You will never leave!", "I have the key of the first gate for you.",
            "I have the key of the second gate for you.", "I have the key of the third gate for you.",
            "You found the golden amulet!", "A new way is open.",
            // 52-59
            "Village", "Forest", "Caves", "Swamp", "Ruins", "Mountains", "Sky Tower", "Fortress"
        };
        return language(menus, texts);
    }

    static byte[] spanish()
    {
        String[] menus = {
            // main menu: title and items
            "Men\u00fa principal", "Jugar", "Opciones", "R\u00e9cords", "Ayuda", "Acerca de", "Salir",
            // new game, continue, the question before a new game, yes, no, name entry
            "Nueva partida", "Continuar", "\u00bfBorrar la partida?", "S\u00ed", "No", "Tu nombre",
            // options
            "Sonido", "Dificultad", "Vibraci\u00f3n", "Idioma",
            // sound levels, difficulties, vibration off and on
            "Apagado", "Bajo", "Medio", "Alto", "F\u00e1cil", "Normal", "Dif\u00edcil", "Desactivada",
            "Activada",
            // help: the keys, the goal; about
            "Flechas o 2 4 6 8: mover.\u00a45: saltar, elegir.\u00a41: atacar.\u00a4"
                    + "3: lanzar.\u00a4* o tecla izquierda: salir.\u00a4# o tecla derecha: resumen, volver.",
            "Encuentra las cuatro llaves escondidas en los ocho niveles. Ayuda a quien te lo "
                    + "pida y re\u00fane 500 puntos.",
            "Un juego de acci\u00f3n en ocho niveles.\u00a4Versi\u00f3n 1.0"
        };
        String[] texts = {
            // 16-26
            "Jugador", "Nivel", "Pulsa # para seguir", "\u00bfSalir del juego?", "S\u00ed", "No",
            "Fin del juego", "\u00a1Todas las llaves!", "\u00a1Bien hecho, amigo!", "Elegir", "Volver",
            // 27-29 unused
            "-", "-", "-",
            // 30-41
            "Sabio", "He perdido mi amuleto de oro. \u00a1Encu\u00e9ntralo, por favor!",
            "\u00bfYa has encontrado mi amuleto de oro?", "\u00a1Has encontrado mi amuleto!", "Aviso",
            "\u00a1Una llave! A\u00fan", "por encontrar.",
            "\u00a1La \u00faltima llave! Ya tienes las cuatro.", "Mercader",
            "\u00a1Re\u00fane 500 puntos y vuelve a verme!", "A\u00fan no. Vuelve con 500 puntos.",
            "\u00a1500 puntos! Gracias, amigo.",
            // 42-51
            "Ermita\u00f1o", "Tu arma ahora es m\u00e1s fuerte.", "Ahora puedes planear.", "Serpiente Oscura",
            "\u00bfQui\u00e9n se atreve a entrar en mi guarida? \u00a1No saldr\u00e1s jam\u00e1s!",
            "Tengo para ti la llave de la primera puerta.", "Tengo para ti la llave de la segunda puerta.",
            "Tengo para ti la llave de la tercera puerta.", "\u00a1Has encontrado el amuleto de oro!",
            "Se ha abierto un nuevo camino.",
            // 52-59
            "Aldea", "Bosque", "Cuevas", "Pantano", "Ruinas", "Monta\u00f1as", "Torre del cielo", "Fortaleza"
        };
        return language(menus, texts);
    }

    static byte[] french()
    {
        String[] menus = {
            // main menu: title and items
            "Menu principal", "Jouer", "Options", "Meilleurs scores", "Aide", "\u00c0 propos", "Quitter",
            // new game, continue, the question before a new game, yes, no, name entry
            "Nouvelle partie", "Continuer", "Effacer la partie ?", "Oui", "Non", "Votre nom",
            // options
            "Son", "Difficult\u00e9", "Vibreur", "Langue",
            // sound levels, difficulties, vibration off and on
            "Coup\u00e9", "Faible", "Moyen", "Fort", "Facile", "Normal", "Difficile", "D\u00e9sactiv\u00e9",
            "Activ\u00e9",
            // help: the keys, the goal; about
            "Fl\u00e8ches ou 2 4 6 8 : bouger.\u00a45 : sauter, choisir.\u00a41 : attaquer.\u00a4"
                    + "3 : lancer.\u00a4* ou touche gauche : quitter.\u00a4"
                    + "# ou touche droite : r\u00e9sum\u00e9, retour.",
            "Trouvez les quatre cl\u00e9s cach\u00e9es dans les huit niveaux. Aidez ceux qui "
                    + "vous le demandent et gagnez 500 points.",
            "Un jeu d'action en huit niveaux.\u00a4Version 1.0"
        };
        String[] texts = {
            // 16-26
            "Joueur", "Niveau", "Appuyez sur #", "Quitter le jeu ?", "Oui", "Non", "Partie termin\u00e9e",
            "Toutes les cl\u00e9s !", "Bravo, mon ami !", "Choisir", "Retour",
            // 27-29 unused
            "-", "-", "-",
            // 30-41
            "Sage", "J'ai perdu mon amulette d'or. Trouvez-la, s'il vous pla\u00eet !",
            "Avez-vous trouv\u00e9 mon amulette d'or ?", "Vous avez trouv\u00e9 mon amulette !", "Info",
            "Une cl\u00e9 ! Encore", "\u00e0 trouver.", "La derni\u00e8re cl\u00e9 ! Vous avez les quatre.",
            "Marchand", "Rapportez-moi 500 points et vous aurez une r\u00e9compense !",
            "Pas encore. Revenez avec 500 points.", "500 points ! Merci, mon ami.",
            // 42-51
            "Ermite", "Votre arme est plus forte maintenant.", "Vous pouvez planer maintenant.",
            "Serpent noir", "Qui ose entrer dans mon antre ? Vous n'en sortirez jamais !",
            "J'ai pour vous la cl\u00e9 de la premi\u00e8re porte.",
            "J'ai pour vous la cl\u00e9 de la deuxi\u00e8me porte.",
            "J'ai pour vous la cl\u00e9 de la troisi\u00e8me porte.",
            "Vous avez trouv\u00e9 l'amulette d'or !", "Un nouveau chemin est ouvert.",
            // 52-59
            "Village", "For\u00eat", "Grottes", "Marais", "Ruines", "Montagnes", "Tour du ciel", "Forteresse"
        };
        return language(menus, texts);
    }

    static byte[] german()
    {
        String[] menus = {
            // main menu: title and items
            "Hauptmen\u00fc", "Spielen", "Optionen", "Bestenliste", "Hilfe", "\u00dcber", "Beenden",
            // new game, continue, the question before a new game, yes, no, name entry
            "Neues Spiel", "Fortsetzen", "Spielstand l\u00f6schen?", "Ja", "Nein", "Dein Name",
            // options
            "Ton", "Schwierigkeit", "Vibration", "Sprache",
            // sound levels, difficulties, vibration off and on
            "Aus", "Leise", "Mittel", "Laut", "Leicht", "Normal", "Schwer", "Aus", "An",
            // help: the keys, the goal; about
            "Pfeile oder 2 4 6 8: gehen.\u00a45: springen, w\u00e4hlen.\u00a41: angreifen.\u00a4"
                    + "3: werfen.\u00a4* oder linke Taste: beenden.\u00a4"
                    + "# oder rechte Taste: \u00dcbersicht, zur\u00fcck.",
            "Finde die vier Schl\u00fcssel, die in den acht Leveln versteckt sind. Hilf denen, "
                    + "die dich bitten, und sammle 500 Punkte.",
            "Ein Actionspiel in acht Leveln.\u00a4Version 1.0"
        };
        String[] texts = {
            // 16-26
            "Spieler", "Level", "Weiter mit #", "Spiel beenden?", "Ja", "Nein", "Spiel vorbei",
            "Alle Schl\u00fcssel gefunden!", "Gut gemacht, Freund!", "W\u00e4hlen", "Zur\u00fcck",
            // 27-29 unused
            "-", "-", "-",
            // 30-41
            "Weiser", "Ich habe mein goldenes Amulett verloren. Bitte finde es f\u00fcr mich!",
            "Hast du mein goldenes Amulett schon gefunden?", "Du hast mein Amulett gefunden!", "Info",
            "Ein Schl\u00fcssel! Noch", "zu finden.", "Der letzte Schl\u00fcssel! Jetzt hast du alle vier.",
            "H\u00e4ndler", "Sammle 500 Punkte und komm wieder zu mir!",
            "Noch nicht. Komm mit 500 Punkten wieder.", "500 Punkte! Danke, mein Freund.",
            // 42-51
            "Einsiedler", "Deine Waffe ist jetzt st\u00e4rker.", "Jetzt kannst du gleiten.",
            "Dunkle Schlange", "Wer wagt es, mein Reich zu betreten? Du kommst hier nie wieder heraus!",
            "Ich habe den Schl\u00fcssel zum ersten Tor f\u00fcr dich.",
            "Ich habe den Schl\u00fcssel zum zweiten Tor f\u00fcr dich.",
            "Ich habe den Schl\u00fcssel zum dritten Tor f\u00fcr dich.",
            "Du hast das goldene Amulett gefunden!", "Ein neuer Weg ist offen.",
            // 52-59
            "Dorf", "Wald", "H\u00f6hlen", "Sumpf", "Ruinen", "Berge", "Himmelsturm", "Festung"
        };
        return language(menus, texts);
    }

    static byte[] italian()
    {
        String[] menus = {
            // main menu: title and items
            "Menu principale", "Gioca", "Opzioni", "Punteggi", "Aiuto", "Info", "Esci",
            // new game, continue, the question before a new game, yes, no, name entry
            "Nuova partita", "Continua", "Cancellare la partita?", "S\u00ec", "No", "Il tuo nome",
            // options
            "Suono", "Difficolt\u00e0", "Vibrazione", "Lingua",
            // sound levels, difficulties, vibration off and on
            "Spento", "Basso", "Medio", "Alto", "Facile", "Normale", "Difficile", "Spenta", "Accesa",
            // help: the keys, the goal; about
            "Frecce o 2 4 6 8: muoversi.\u00a45: saltare, scegliere.\u00a41: attaccare.\u00a4"
                    + "3: lanciare.\u00a4* o tasto sinistro: uscire.\u00a4"
                    + "# o tasto destro: riepilogo, indietro.",
            "Trova le quattro chiavi nascoste negli otto livelli. Aiuta chi te lo chiede e "
                    + "raccogli 500 punti.",
            "Un gioco d'azione in otto livelli.\u00a4Versione 1.0"
        };
        String[] texts = {
            // 16-26
            "Giocatore", "Livello", "Premi # per continuare", "Uscire dal gioco?", "S\u00ec", "No",
            "Partita finita", "Tutte le chiavi!", "Ben fatto, amico!", "Scegli", "Indietro",
            // 27-29 unused
            "-", "-", "-",
            // 30-41
            "Saggio", "Ho perso il mio amuleto d'oro. Trovalo per me, ti prego!",
            "Hai gi\u00e0 trovato il mio amuleto d'oro?", "Hai trovato il mio amuleto!", "Avviso",
            "Una chiave! Ancora", "da trovare.", "L'ultima chiave! Ora le hai tutte e quattro.", "Mercante",
            "Raccogli 500 punti e torna da me!", "Non ancora. Torna con 500 punti.",
            "500 punti! Grazie, amico mio.",
            // 42-51
            "Eremita", "La tua arma ora \u00e8 pi\u00f9 forte.", "Ora puoi planare.", "Serpente Oscuro",
            "Chi osa entrare nella mia tana? Non uscirai mai pi\u00f9!",
            "Ho per te la chiave del primo cancello.", "Ho per te la chiave del secondo cancello.",
            "Ho per te la chiave del terzo cancello.", "Hai trovato l'amuleto d'oro!",
            "Si \u00e8 aperta una nuova via.",
            // 52-59
            "Villaggio", "Foresta", "Grotte", "Palude", "Rovine", "Montagne", "Torre del cielo", "Fortezza"
        };
        return language(menus, texts);
    }
}
