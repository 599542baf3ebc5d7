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
    /**
     * Output folder, set once at the top of main before any write or png call; every file name
     * below is resolved inside it.
     */
    static File dir;

    public static void main(String[] args) throws IOException
    {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources/z");
        // mkdirs also makes any missing parent folders; files already in the folder are replaced,
        // not merged, by write and png.
        dir.mkdirs();
        // Sound 0 (155 bytes) and sound 1 (35 bytes): blank placeholders.
        write("ott", new byte[155 + 35]);
        // Flat single-colour placeholders: s1 to s3 at 100x60 and b1 at 120x16, each in its own
        // colour.
        png("s1", 100, 60, 0xff3060c0);
        png("s2", 100, 60, 0xff30a040);
        png("s3", 100, 60, 0xffc04030);
        png("b1", 120, 16, 0xff63089c);
        // ch holds just the language choice layout and no texts, so its offset table has one
        // entry, pointing at offset 2.
        write("ch", textFile(new byte[][] {chooseLanguage()}, null));
        write("en", english());
        write("es", spanish());
        write("fr", french());
        write("de", german());
        write("it", italian());
        // animations fills the static frames, frameColour, scripts and animStart it shares with
        // its helpers, so it runs once; a second call would append its scripts after the first
        // ones.
        animations();
        tiles();
        levels();
    }

    // ------------------------------------------------------------------ files

    static void write(String name, byte[] data) throws IOException
    {
        // Replaces any file of that name in dir with exactly the bytes of data.
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }

    /** A flat colour image. */
    static void png(String name, int w, int h, int argb) throws IOException
    {
        // TYPE_INT_ARGB keeps the alpha byte of argb; every caller passes alpha 0xff, so the
        // images are opaque.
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
        // Little-endian and cut to 16 bits: 1000 (0x3e8) is written as e8 03, and -1 as ff ff,
        // which is how negative coordinates reach the level records.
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
        // Layouts take ids 0 to layouts.length - 1 and the texts follow them, so with 16 layouts
        // the first text is id 16; a null texts array adds none.
        int count = layouts.length + (texts == null ? 0 : texts.length);
        byte[][] entries = new byte[count][];
        for (int i = 0; i < count; i++)
        {
            // Texts are encoded here as Latin-1 with a closing zero byte; layouts go in already
            // encoded.
            entries[i] = i < layouts.length ? layouts[i] : latin1z(texts[i - layouts.length]);
        }
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++)
        {
            // An entry equal byte for byte to an earlier one reuses that one's offset and takes no
            // new space; -1 marks that no match has been found yet.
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
                // Offsets count from the start of the table, which is count * 2 bytes long, so the
                // first stored entry lies at count * 2: with the 60 entries of a language file, at
                // 120.
                offsets[i] = count * 2 + body.size();
                body.write(entries[i], 0, entries[i].length);
            }
            u16(table, offsets[i]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The size covers table and body but not these two bytes; u16 keeps only the low 16 bits
        // of it and of every offset.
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
        // The count is one byte, so a layout holds at most 255 ops; no op lengths are stored, so
        // where an op ends follows only from its code.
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
        // Each op is its code, then its text with a closing zero if there is one, then its bytes,
        // each cut to 8 bits; title, item, paragraph and back below fix one such shape per code.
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
        // An item is its text followed by two bytes, a command and its parameter, as in item(m[3],
        // 0xee, 8).
        return op(0xf8, text, new int[] {cmd, param});
    }

    static byte[] paragraph(String text)
    {
        // paragraph and back both end in the same two bytes, 0xed and 0xff.
        return op(0xfb, text, new int[] {0xed, 0xff});
    }

    static byte[] back()
    {
        return op(0xfc, null, new int[] {0xed, 0xff});
    }

    /**
     * The five items carry command 0xeb with params 1 to 5, while screen 6 of every language file
     * lists the same names with command 124 and values 0 to 4.
     */
    static byte[] chooseLanguage()
    {
        // 0xf9 opens the choice on the stored language, as the option screens do.
        return layout(new byte[][] {title(""), op(0xf9, null, new int[] {104, 0}), item("English", 0xeb, 1),
                item("Espa\u00f1ol", 0xeb, 2), item("Fran\u00e7ais", 0xeb, 3), item("Deutsch", 0xeb, 4),
                item("Italiano", 0xeb, 5)});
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
        // Every id starts as a screen with an empty title and a back key; the assignments below
        // replace the used ones, and those left (10, 12, 13 and 15) are byte-equal, so textFile
        // stores them once.
        byte[][] layouts = new byte[16][];
        for (int i = 0; i < layouts.length; i++)
        {
            layouts[i] = layout(new byte[][] {title(""), back()});
        }
        // Each 0xee item's param is the id of the screen it names: Play 1, Options 2, High scores
        // 8, Help 11, About 9; Exit alone uses 0xeb, with 6.
        layouts[0] = layout(new byte[][] {title(m[0]), item(m[1], 0xee, 1), item(m[2], 0xee, 2),
                item(m[3], 0xee, 8), item(m[4], 0xee, 11), item(m[5], 0xee, 9), item(m[6], 0xeb, 6)});
        // The code hides item 3 (Continue) while there is no saved game and otherwise selects it.
        layouts[1] = layout(new byte[][] {title(m[1]), back(), item(m[7], 0xee, 7), item(m[8], 0xeb, 8)});
        // The options lead through 0xee to screens 3 to 6 in the order of m[13] to m[16]: sound,
        // difficulty, vibration, language.
        layouts[2] = layout(new byte[][] {title(m[2]), back(), item(m[13], 0xee, 3), item(m[14], 0xee, 4),
                item(m[15], 0xee, 5), item(m[16], 0xee, 6)});
        // 0xf9 adds the option's value to the first selection.
        layouts[3] = layout(new byte[][] {title(m[13]), back(), op(0xf9, null, new int[] {101, 0}),
                item(m[17], 121, 0), item(m[18], 121, 1), item(m[19], 121, 2), item(m[20], 121, 3)});
        // Each option screen pairs one 0xf9 value (101 to 104) with one item command (121 to 124);
        // the difficulty values run 1 to 3, while sound, vibration and language start at 0.
        layouts[4] = layout(new byte[][] {title(m[14]), back(), op(0xf9, null, new int[] {102, 0}),
                item(m[21], 122, 1), item(m[22], 122, 2), item(m[23], 122, 3)});
        layouts[5] = layout(new byte[][] {title(m[15]), back(), op(0xf9, null, new int[] {103, 0}),
                item(m[24], 123, 0), item(m[25], 123, 1)});
        // The language names are fixed here, not taken from m, so every language file lists them
        // in the same order and spelling.
        layouts[6] = layout(new byte[][] {title(m[16]), back(), op(0xf9, null, new int[] {104, 0}),
                item("English", 124, 0), item("Espa\u00f1ol", 124, 1), item("Fran\u00e7ais", 124, 2),
                item("Deutsch", 124, 3), item("Italiano", 124, 4)});
        // Yes leads through 0xef to the name entry screen 14; No carries the same 0xed, 0xff pair
        // that back() writes.
        layouts[7] = layout(new byte[][] {title(m[9]), back(), item(m[10], 0xef, 14),
                item(m[11], 0xed, 0xff)});
        // High scores is a title, a back key and a single 0xfd op with the bytes 0 and 3.
        layouts[8] = layout(new byte[][] {title(m[3]), back(), op(0xfd, null, new int[] {0, 3})});
        // About shows m[28] as its only paragraph; the help screen below holds m[26] and m[27] as
        // two separate paragraph ops.
        layouts[9] = layout(new byte[][] {title(m[5]), back(), paragraph(m[28])});
        // Only the paragraph at item 2 shows on screen 11; the code skips the others.
        layouts[11] = layout(new byte[][] {title(m[4]), back(), paragraph(m[26]), paragraph(m[27])});
        // Name entry has one 0xf7 op whose four bytes pair 0xec and 0xeb each with 14, the id of
        // this same screen.
        layouts[14] = layout(new byte[][] {title(m[12]), back(),
                op(0xf7, null, new int[] {0xec, 14, 0xeb, 14})});
        // m must hold the 29 words and t the 44 texts in the order of english(): a missing word
        // makes an index above fail, and a missing text moves every later text id down by one.
        return textFile(layouts, t);
    }

    static byte[] english()
    {
        // These 29 words are m[0] to m[28] in the order language() reads them; every other
        // language keeps exactly this order and count.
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
        // Entry i of this array becomes text id 16 + i; the three "-" entries keep ids 27 to 29
        // taken and, being equal, share one stored copy.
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
        // 44 texts as in english(), so each keeps the id of its English counterpart.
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
        // Sound off (m[17]) and vibration off (m[24]) are separate words, so each language may
        // word them differently, as here.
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
        // Same order and count as english(); all non-ASCII letters are written as Latin-1 escapes
        // so latin1z keeps them whole.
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
        // Same order and count as english(); "Info" here is both the About item and, separately,
        // text 34.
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

    // ------------------------------------------------------------------ sprites and animations

    /** Frame records: sheet x, sheet y, width, height, anchor x, anchor y, kind (2 sheet, 128 indexed). */
    static int[][] frames = new int[109][];
    /**
     * Colour of each sheet frame, used only when drawing a3n.png; indexed frames (kind 128) leave
     * it 0.
     */
    static int[] frameColour = new int[109];

    /**
     * The sheet cell follows from the id alone, 16 ids to a 16-pixel row: id 33 sits at (16, 32).
     * Width and height must stay within 16 to keep to the cell, and a later call for the same id
     * replaces the record.
     */
    static void frame(int id, int w, int h, int ax, int ay, int kind, int argb)
    {
        frames[id] = new int[] {(id % 16) * 16, (id / 16) * 16, w, h, ax, ay, kind};
        frameColour[id] = argb;
    }

    /**
     * All animation scripts, appended in call order; here() turns the current size into the
     * address of the next record.
     */
    static ByteArrayOutputStream scripts = new ByteArrayOutputStream();
    static int[] animStart = new int[66];
    /**
     * Addresses count from the start of the blob, after the 109 seven-byte frame records and the
     * 66 two-byte starts: 763 + 132 = 895, the address of the first script record.
     */
    static final int SCRIPT_BASE = 109 * 7 + 66 * 2;

    /**
     * Each script step is four bytes, each cut to 8 bits; the first is a frame id or one of the
     * codes 252 to 255, which frame ids, at most 108, never reach.
     */
    static void record(int a, int b, int c, int d)
    {
        scripts.write(a);
        scripts.write(b);
        scripts.write(c);
        scripts.write(d);
    }

    static int here()
    {
        return SCRIPT_BASE + scripts.size();
    }

    /** Frame records for each frame (each shown 'each' times), then a jump back to the start. */
    static void loop(int anim, int[] frameIds, int each, int dy, int flags)
    {
        // Each frame id is repeated 'each' times, so loop(54, {0, 2}, 3, 0, 0) writes 0, 0, 0, 2,
        // 2, 2 and then 255 with the start's low and high byte, 28 bytes in all; dy is stored as a
        // byte, so -12 becomes 244.
        int start = here();
        animStart[anim] = start;
        for (int i = 0; i < frameIds.length; i++)
        {
            for (int n = 0; n < each; n++)
            {
                record(frameIds[i], 0, dy, flags);
            }
        }
        record(255, start & 0xff, start >> 8, 0);
    }

    /** A frame shown 'count' times, then 254 to the next animation, or 253 (free) for -1. */
    static void run(int anim, int frameId, int count, int next)
    {
        // Unlike loop, run does not repeat itself: run(23, 24, 50, 51) shows frame 24 for fifty
        // steps and then hands over to animation 51.
        animStart[anim] = here();
        for (int n = 0; n < count; n++)
        {
            record(frameId, 0, 0, 0);
        }
        if (next < 0)
        {
            record(253, 0, 0, 0);
        }
        else
        {
            record(254, next, 0, 0);
        }
    }

    /**
     * The frame records must be complete before the blob, a1.spr and a3n.png are written from
     * them, and every script before unset starts get anim 1's address; the steps below keep that
     * order.
     */
    static void animations() throws IOException
    {
        // Fixed roles: icons, health, shadows, boss segments, slash and digits.
        frame(1, 8, 8, 0, 0, 2, 0xffffd800);
        // Red rises by 0x20 per id with no carry into alpha: i = 3 gives 0xffa0a0ff and i = 5
        // gives 0xffe0a0ff.
        for (int i = 3; i <= 5; i++)
        {
            frame(i, 8, 8, 0, 0, 2, 0xff40a0ff + i * 0x200000);
        }
        // These frames anchor at (4, 4), the centre of their 8x8, while the 8x8 icons above anchor
        // at their top-left corner.
        for (int i = 12; i <= 16; i++)
        {
            frame(i, 8, 8, 4, 4, 2, 0xffff4000 + (i - 12) * 0x3000);
        }
        frame(23, 8, 8, 0, 0, 2, 0xff2080ff);
        frame(49, 8, 8, 0, 0, 2, 0xffffa0ff);
        frame(52, 8, 8, 0, 0, 2, 0xffc00000);
        frame(53, 8, 8, 0, 0, 2, 0xffff8000);
        frame(54, 8, 8, 0, 0, 2, 0xff00c000);
        // 55 and 56 are 12x4, anchored at their centre (6, 2); 47 and 48 are 12x12, anchored at
        // bottom centre (6, 11).
        frame(55, 12, 4, 6, 2, 2, 0xff606060);
        frame(56, 12, 4, 6, 2, 2, 0xff303030);
        frame(47, 12, 12, 6, 11, 2, 0xff9020c0);
        frame(48, 12, 12, 6, 11, 2, 0xff7010a0);
        frame(97, 4, 8, 0, 0, 2, 0xff000000);
        // A grey ramp: id 98 is black and each next id adds 0x171717, so 108 is 0xffe6e6e6; 97 is
        // a black frame only 4 pixels wide.
        for (int i = 98; i <= 108; i++)
        {
            frame(i, 6, 8, 0, 0, 2, 0xff000000 + (i - 98) * 0x171717);
        }
        // The player's frames are indexed, through a1.spr and a1.pal.
        frame(0, 12, 20, 6, 19, 128, 0);
        // Indexed frames keep a sheet position in their record but are never drawn on a3n.png;
        // their pixels go to a1.spr instead, and each anchors at bottom centre, (6, 18) for this
        // 12x19 frame.
        frame(2, 12, 19, 6, 18, 128, 0);
        frame(33, 14, 20, 7, 19, 128, 0);
        frame(34, 12, 20, 6, 19, 128, 0);
        // Items, characters and effects from the sprite sheet.
        int[][] sheet = {
            {6, 0xffffd000}, {7, 0xffffa000}, {8, 0xfff0f040}, {9, 0xff8b5a2b}, {10, 0xff2050e0},
            {11, 0xff6080f0}, {17, 0xffffffff}, {18, 0xffc0c0c0}, {19, 0xffe02020}, {20, 0xffe06020},
            {21, 0xffff6060}, {22, 0xffc02080}, {24, 0xff804040}, {25, 0xffe040e0}, {26, 0xffa00000},
            {27, 0xff600080}, {28, 0xff20e020}, {29, 0xff00ffff}, {30, 0xfff0f0f0}, {31, 0xff404040},
            {32, 0xffffff00}, {35, 0xffe0e0e0}, {36, 0xffc06060}, {37, 0xff9090a0}, {38, 0xff2090a0},
            {39, 0xff50b0c0}, {40, 0xffc01010}, {41, 0xffff4040}};
        // One size rule for the whole list: 27 is 16x16, 17, 35 and 31 are 8x8, the rest 10x10,
        // each anchored at bottom centre, so id 19 is anchored at (5, 9).
        for (int i = 0; i < sheet.length; i++)
        {
            int id = sheet[i][0];
            int size = id == 27 ? 16 : id == 17 || id == 35 || id == 31 ? 8 : 10;
            frame(id, size, size, size / 2, size - 1, 2, sheet[i][1]);
        }
        // These replace what the loop just gave 18, 21 and 31, so they must follow it: 31 ends as
        // 10x4, anchored at (5, 2).
        frame(18, 6, 6, 3, 5, 2, 0xffc0c0c0);
        frame(21, 6, 6, 3, 5, 2, 0xffff6060);
        frame(31, 10, 4, 5, 2, 2, 0xff404040);

        // Unlisted animations show the walker's frame.
        for (int a = 0; a < 66; a++)
        {
            // -1 marks an animation that no loop or run has set, for the pass after anim 1 to
            // find.
            animStart[a] = -1;
        }
        // The player: 0 and 53 stand, 54/55 walk, 56/57 attack, 58/59 the rising jump (bit 1 lets
        // the glide start, only from height 16 up, so a press of 200 ms has ended before) ending
        // in the fall 60/61, 60/61 and 64/65 keep slideOffset (bit 0), 62 level start and 63 door
        // entry, 52 holds the frame.
        loop(0, new int[] {0}, 1, 0, 0);
        loop(53, new int[] {0}, 1, 0, 0);
        loop(54, new int[] {0, 2}, 3, 0, 0);
        loop(55, new int[] {0, 2}, 3, 0, 0);
        loop(56, new int[] {33}, 1, 0, 0);
        loop(57, new int[] {33}, 1, 0, 0);
        // Height of each jump step as a signed byte: record stores arc[i] & 0xff, so -4 becomes
        // 252 and -21 becomes 235; the last two steps repeat -21 at the top.
        int[] arc = {-4, -8, -11, -14, -16, -18, -19, -20, -21, -21};
        for (int a = 58; a <= 59; a++)
        {
            // Both jump animations get the same ten steps of frame 34 and then 254 with anim + 2,
            // so 58 hands over to 60 and 59 to 61.
            animStart[a] = here();
            for (int i = 0; i < arc.length; i++)
            {
                // The first four steps, heights -4 to -14, have flag 2 clear; from -16 on it is
                // set.
                record(34, 0, arc[i] & 0xff, i < 4 ? 0 : 2);
            }
            record(254, a + 2, 0, 0);
        }
        loop(60, new int[] {34}, 1, 0, 1);
        loop(61, new int[] {34}, 1, 0, 1);
        loop(64, new int[] {34}, 1, 0, 1);
        loop(65, new int[] {34}, 1, 0, 1);
        // 62 shows frame 0 for 12 steps and then goes to anim 0; 63 does the same and then goes to
        // 52.
        run(62, 0, 12, 0);
        run(63, 0, 12, 52);
        // 52 is a single 252 step followed by a jump back to itself, so it never moves on.
        animStart[52] = here();
        record(252, 0, 0, 0);
        record(255, animStart[52] & 0xff, animStart[52] >> 8, 0);
        // The thrown weapon flies for 24 frames, then rests in 52.
        run(38, 18, 24, 52);
        run(39, 18, 24, 52);
        run(46, 18, 24, 52);
        run(47, 18, 24, 52);
        // The bird, death, shots, the sleeper waking and sleeping again, the flyer's shadow and
        // mark.
        loop(17, new int[] {17, 35}, 4, 0, 0);
        loop(30, new int[] {17, 35}, 4, 0, 0);
        // 32 and 50 both show frame 30, for 8 and 6 steps, and both end in 253.
        run(32, 30, 8, -1);
        loop(49, new int[] {21}, 1, 0, 0);
        run(50, 30, 6, -1);
        // 23 and 51 hand over to each other: frame 24 for 50 steps, then frame 36 for 80, a cycle
        // of 130 steps.
        run(23, 24, 50, 51);
        run(51, 36, 80, 23);
        loop(41, new int[] {31}, 1, 0, 0);
        loop(42, new int[] {32}, 1, 0, 0);
        // Pickups, gates, NPCs and enemies by type.
        loop(2, new int[] {8}, 1, 0, 0);
        loop(10, new int[] {6}, 1, 0, 0);
        loop(11, new int[] {7}, 1, 0, 0);
        loop(34, new int[] {28}, 1, 0, 0);
        loop(27, new int[] {29}, 1, 0, 0);
        loop(7, new int[] {9}, 1, 0, 0);
        loop(8, new int[] {9}, 1, 0, 0);
        loop(9, new int[] {9}, 1, 0, 0);
        loop(3, new int[] {10}, 1, 0, 0);
        // 18 alternates frames 10 and 11, eight steps each, where 3, 4, 5 and 6 hold one of them
        // still.
        loop(18, new int[] {10, 11}, 8, 0, 0);
        loop(4, new int[] {11}, 1, 0, 0);
        loop(5, new int[] {11}, 1, 0, 0);
        loop(6, new int[] {11}, 1, 0, 0);
        loop(44, new int[] {11}, 1, 0, 0);
        loop(15, new int[] {38}, 1, 0, 0);
        loop(16, new int[] {38}, 1, 0, 0);
        loop(13, new int[] {39}, 1, 0, 0);
        loop(43, new int[] {39}, 1, 0, 0);
        loop(12, new int[] {26}, 1, 0, 0);
        loop(31, new int[] {26, 40}, 4, 0, 0);
        loop(21, new int[] {19, 41}, 6, 0, 0);
        loop(28, new int[] {19, 41}, 6, 0, 0);
        loop(24, new int[] {20}, 1, 0, 0);
        loop(29, new int[] {20}, 1, 0, 0);
        loop(26, new int[] {22}, 1, 0, 0);
        loop(40, new int[] {22}, 1, 0, 0);
        // Anim 20 alone has a dy outside the jump: every step carries -12, stored as 244.
        loop(20, new int[] {25}, 1, -12, 0);
        loop(25, new int[] {27}, 1, 0, 0);
        loop(48, new int[] {27}, 1, 0, 0);
        loop(45, new int[] {37}, 1, 0, 0);
        // other is taken just before loop(1) writes, so it equals animStart[1]; the pass below
        // points every start still at -1 there.
        int other = here();
        loop(1, new int[] {19}, 1, 0, 0);
        for (int a = 0; a < 66; a++)
        {
            if (animStart[a] < 0)
            {
                animStart[a] = other;
            }
        }

        // The blob holds 109 frame records of 7 bytes (all zero for ids never set, such as 42 to
        // 46 and 57 to 96), then the 66 u16 starts, then the scripts, the layout SCRIPT_BASE
        // assumes.
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        for (int i = 0; i < 109; i++)
        {
            int[] f = frames[i] == null ? new int[7] : frames[i];
            for (int k = 0; k < 7; k++)
            {
                // Each record value is one byte; the largest, sheet x 240 and sheet y 96, fit.
                blob.write(f[k]);
            }
        }
        for (int a = 0; a < 66; a++)
        {
            u16(blob, animStart[a]);
        }
        blob.write(scripts.toByteArray(), 0, scripts.size());
        ByteArrayOutputStream anm = new ByteArrayOutputStream();
        // The header is four u16 values: the blob's size, 0, 763 (109 * 7, where the start table
        // begins inside the blob) and 0.
        u16(anm, blob.size());
        u16(anm, 0);
        u16(anm, 109 * 7);
        u16(anm, 0);
        anm.write(blob.toByteArray(), 0, blob.size());
        write("a1.anm", anm.toByteArray());

        // Indexed frames in frame order: a head of colour 2 over a body of colour 1, colour 3 for
        // the attack and jump frames.
        ByteArrayOutputStream spr = new ByteArrayOutputStream();
        // One palette index per pixel, row by row, with no offsets between frames: frame 0 takes
        // 240 bytes, 2 takes 228, 33 takes 280 and 34 takes 240, 988 in all.
        for (int i = 0; i < 109; i++)
        {
            if (frames[i] != null && frames[i][6] >= 128)
            {
                for (int y = 0; y < frames[i][3]; y++)
                {
                    for (int x = 0; x < frames[i][2]; x++)
                    {
                        // Rows 0 to 5 get index 2; below them frames 33 and 34 get 3 and the other
                        // indexed frames 1, so index 0 is never written.
                        spr.write(y < 6 ? 2 : i == 33 || i == 34 ? 3 : 1);
                    }
                }
            }
        }
        ByteArrayOutputStream sprFile = new ByteArrayOutputStream();
        u16(sprFile, spr.size());
        sprFile.write(spr.toByteArray(), 0, spr.size());
        write("a1.spr", sprFile.toByteArray());
        // One 16-bit entry for each index 0 to 3; the u16 before them counts bytes, 8, not
        // entries.
        int[] palette = {0x0000, 0xf24c, 0xffc9, 0xf2a4};
        ByteArrayOutputStream pal = new ByteArrayOutputStream();
        u16(pal, palette.length * 2);
        for (int i = 0; i < palette.length; i++)
        {
            u16(pal, palette[i]);
        }
        write("a1.pal", pal.toByteArray());

        // The sprite sheet: magenta, transparent to the game, with each sheet frame's block.
        BufferedImage img = new BufferedImage(256, 112, BufferedImage.TYPE_INT_ARGB);
        // 256x112 fits 16 cells of 16 pixels across and 7 rows down, room for ids 0 to 111 and so
        // for all 109 frames.
        for (int y = 0; y < 112; y++)
        {
            for (int x = 0; x < 256; x++)
            {
                img.setRGB(x, y, 0xffff00ff);
            }
        }
        for (int i = 0; i < 109; i++)
        {
            // Only kind 2 frames are drawn, each from its cell's top-left corner in the colour
            // frame() kept, over the magenta fill.
            if (frames[i] != null && frames[i][6] == 2)
            {
                for (int y = 0; y < frames[i][3]; y++)
                {
                    for (int x = 0; x < frames[i][2]; x++)
                    {
                        img.setRGB(frames[i][0] + x, frames[i][1] + y, frameColour[i]);
                    }
                }
            }
        }
        ImageIO.write(img, "png", new File(dir, "a3n.png"));
    }

    // ------------------------------------------------------------------ tiles and blocks

    static final int TILES = 80;
    // Blocks, the map cells' kinds in "m0".
    static final int FLOOR = 0;
    static final int WALL = 1;
    static final int BREAKABLE = 2;
    static final int FACE = 3;
    static final int RAISED = 4;
    static final int BROKEN = 5;
    static final int DEADLY = 6;
    static final int DOOR = 7;
    static final int OPENED = 8;
    static final int FLOOR2 = 9;
    static final int PASS = 10;
    static final int SLOPE = 11;
    /**
     * COIN_TAKEN is the highest block id, so the blocks array in tiles() has 73 entries; ids 12 to
     * 70 are left without tiles.
     */
    static final int COIN = 71;
    static final int COIN_TAKEN = 72;

    /**
     * Tile sheets t1-t3 (the same 80 tiles in three colour themes), the collision table t0 and the
     * blocks m0.
     */
    static void tiles() throws IOException
    {
        // Collision code of each tile for each direction (-x, -z, +z, +x); unlisted tiles are floor.
        int[][] codes = new int[TILES][];
        // Only the listed tiles get codes; one array may serve several tiles, as for 27, 28, 31
        // and 32, since it is only read.
        codes[1] = new int[] {11, 11, 11, 11};
        codes[2] = new int[] {8, 8, 8, 8};
        // The front face of a raised part: climbing when moving up the map, falling when moving
        // down it.
        codes[3] = new int[] {14, 14, 15, 15};
        codes[5] = new int[] {9, 9, 9, 9};
        codes[6] = new int[] {6, 6, 6, 6};
        codes[7] = new int[] {12, 12, 12, 12};
        codes[12] = new int[] {7, 7, 7, 7};
        codes[13] = new int[] {13, 13, 13, 13};
        codes[27] = codes[28] = codes[31] = codes[32] = new int[] {10, 10, 10, 10};
        codes[73] = codes[74] = new int[] {3, 3, 3, 3};
        // 16 bytes per tile: four corners of four directions each, and every corner gets the same
        // four codes, so tile 3 fills bytes 48 to 63 with 14, 14, 15, 15 four times.
        byte[] t0 = new byte[TILES * 16];
        for (int t = 0; t < TILES; t++)
        {
            for (int corner = 0; corner < 4; corner++)
            {
                for (int d = 0; d < 4; d++)
                {
                    t0[t * 16 + corner * 4 + d] = (byte) (codes[t] == null ? 0 : codes[t][d]);
                }
            }
        }
        write("t0", t0);

        // Tile colours for theme 1; themes 2 and 3 shift them.
        int[] colour = new int[TILES];
        // Tiles left unset, tile 0 among them, keep the default green 0x70b050.
        for (int t = 0; t < TILES; t++)
        {
            colour[t] = 0x70b050;
        }
        colour[1] = 0x505870;
        colour[2] = 0x906040;
        colour[3] = 0x407030;
        colour[4] = 0x90d070;
        colour[5] = 0x80a0a0;
        colour[6] = colour[7] = colour[12] = colour[13] = 0x80c060;
        colour[8] = 0xa08060;
        colour[9] = 0x68a048;
        colour[10] = 0x3050ff;
        colour[11] = 0xc0c080;
        colour[14] = 0x60a044;
        colour[27] = colour[31] = 0xe03000;
        colour[28] = colour[32] = 0xff8000;
        colour[73] = colour[74] = 0xffe000;
        // Theme 1 adds nothing; theme 2 adds 0x30 to red and 0x20 to green, theme 3 adds 0x10 to
        // red and green and 0x40 to blue.
        int[] shift = {0, 0x302000, 0x101040};
        for (int theme = 1; theme <= 3; theme++)
        {
            // 128x40 holds 16 tiles of 8 pixels across and five rows down, tiles 0 to 79; tile 27
            // sits at (88, 8).
            BufferedImage img = new BufferedImage(128, 40, BufferedImage.TYPE_INT_ARGB);
            for (int t = 0; t < TILES; t++)
            {
                // Each channel is shifted on its own and kept at 255 at most, so that doors stay
                // blue and coins yellow.
                int rgb = 0;
                // The door colour 0x3050ff in theme 3 gives red 0x40, green 0x60 and blue 0xff +
                // 0x40 held at 0xff, so 0x4060ff; adding the whole words would give 0x40613f.
                for (int k = 0; k < 24; k += 8)
                {
                    rgb |= Math.min(255, (colour[t] >> k & 0xff) + (shift[theme - 1] >> k & 0xff)) << k;
                }
                for (int y = 0; y < 8; y++)
                {
                    for (int x = 0; x < 8; x++)
                    {
                        // Alpha is set to 0xff, so every tile pixel is opaque.
                        img.setRGB((t % 16) * 8 + x, (t / 16) * 8 + y, 0xff000000 | rgb);
                    }
                }
            }
            ImageIO.write(img, "png", new File(dir, "t" + theme + ".png"));
        }

        // Blocks: 8 tile ids each, the 4x2 tiles of a 32x16 map cell.
        int[][] blocks = new int[73][];
        // RAISED, BROKEN, DOOR, OPENED, FLOOR2 and COIN_TAKEN use tiles without a code in t0, so
        // they carry 0 on every corner; DEADLY mixes tiles 27, 28, 31 and 32, all code 10.
        blocks[WALL] = new int[] {1, 1, 1, 1, 1, 1, 1, 1};
        blocks[BREAKABLE] = new int[] {2, 2, 2, 2, 2, 2, 2, 2};
        blocks[FACE] = new int[] {3, 3, 3, 3, 3, 3, 3, 3};
        blocks[RAISED] = new int[] {4, 4, 4, 4, 4, 4, 4, 4};
        blocks[BROKEN] = new int[] {8, 8, 8, 8, 8, 8, 8, 8};
        blocks[DEADLY] = new int[] {27, 28, 27, 28, 31, 32, 31, 32};
        blocks[DOOR] = new int[] {10, 10, 10, 10, 10, 10, 10, 10};
        blocks[OPENED] = new int[] {11, 11, 11, 11, 11, 11, 11, 11};
        blocks[FLOOR2] = new int[] {14, 14, 14, 14, 14, 14, 14, 14};
        blocks[PASS] = new int[] {5, 5, 5, 5, 5, 5, 5, 5};
        blocks[SLOPE] = new int[] {6, 6, 12, 12, 7, 7, 13, 13};
        blocks[COIN] = new int[] {73, 74, 73, 74, 73, 74, 73, 74};
        blocks[COIN_TAKEN] = new int[] {9, 9, 9, 9, 9, 9, 9, 9};
        ByteArrayOutputStream m0 = new ByteArrayOutputStream();
        // One count byte, 73, then for each block three zero bytes and its eight tile ids; ids
        // with no block, FLOOR among them, get eight zeros and so show tile 0.
        m0.write(blocks.length);
        for (int b = 0; b < blocks.length; b++)
        {
            m0.write(0);
            m0.write(0);
            m0.write(0);
            for (int i = 0; i < 8; i++)
            {
                m0.write(blocks[b] == null ? 0 : blocks[b][i]);
            }
        }
        write("m0", m0.toByteArray());
    }

    // ------------------------------------------------------------------ levels

    /**
     * A level's map (one block id per 32x16 cell) and its entity records. Entities are placed by
     * map point and height; the world position follows from the projection the game uses: map x
     * = x - z, map y = (x + z) / 2 + y + map height.
     */
    static class Level
    {
        /**
         * Size in cells; both are written as single bytes into l, so each stays below 256.
         */
        int cols;
        int rows;
        /**
         * One block id per cell, row by row: cell (x, y) is cells[y * cols + x].
         */
        byte[] cells;
        /**
         * Entity records of 11 bytes each, in the order added; count is both their number and the
         * index the next record gets, and it is written into o as one byte.
         */
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int count;

        /**
         * Starts as a checkerboard of FLOOR and FLOOR2, with (1, 1) FLOOR and (2, 1) FLOOR2,
         * ringed by WALL on the outer rows and columns; later rect calls paint over it.
         */
        Level(int cols, int rows)
        {
            this.cols = cols;
            this.rows = rows;
            cells = new byte[cols * rows];
            for (int y = 0; y < rows; y++)
            {
                for (int x = 0; x < cols; x++)
                {
                    cells[y * cols + x] = (byte) ((x + y) % 2 == 0 ? FLOOR : FLOOR2);
                }
            }
            rect(0, 0, cols - 1, 0, WALL);
            rect(0, rows - 1, cols - 1, rows - 1, WALL);
            rect(0, 0, 0, rows - 1, WALL);
            rect(cols - 1, 0, cols - 1, rows - 1, WALL);
        }

        void rect(int x0, int y0, int x1, int y1, int block)
        {
            // Both corners are included; x0 to x1 and y0 to y1 must run upward and stay inside the
            // map, as an x past the end of a row lands in the next row.
            for (int y = y0; y <= y1; y++)
            {
                for (int x = x0; x <= x1; x++)
                {
                    cells[y * cols + x] = (byte) block;
                }
            }
        }

        /** Adds a record at map point (mx, my) and height y; returns its record index. */
        int add(int kind, int flags, int mx, int my, int y, int target, int timer, int param)
        {
            // Inverts the projection: x - z gives back mx, and (x + z) / 2 gives my - rows * 16,
            // so the record shows at map y my + y. In the 28-row hub, cell (6, 21) gives mx 208
            // and my 344, then x 0 and z -208. Every mx passed here is even, so the halving is
            // exact.
            int x = (mx + 2 * (my - rows * 16)) / 2;
            int z = x - mx;
            records.write(kind);
            records.write(flags);
            // x, y and z are written by u16, so a negative value such as z -208 is stored as
            // 65328.
            u16(records, x);
            u16(records, y);
            u16(records, z);
            records.write(target);
            records.write(timer);
            records.write(param);
            return count++;
        }

        /** Adds a record standing at the centre of cell (cx, cy). */
        int at(int kind, int flags, int cx, int cy, int y, int target, int timer, int param)
        {
            // A cell spans 32 by 16 map pixels, so its centre is (cx * 32 + 16, cy * 16 + 8).
            return add(kind, flags, cx * 32 + 16, cy * 16 + 8, y, target, timer, param);
        }

        /**
         * A door (42 same level, 43 other level) filling cell (cx, cy), with its marker at cell
         * (toX, toY): for 43 the level and the arrival marker's param, for 42 where it leads.
         */
        void door(int kind, int cx, int cy, int level, int param, int toX, int toY)
        {
            // The door cell becomes a DOOR block; the record sits at the middle of the cell's top
            // edge, at height -8, with target, timer and param all 16.
            rect(cx, cy, cx, cy, DOOR);
            int door = add(kind, 0, cx * 32 + 16, cy * 16, -8, 16, 16, 16);
            // The marker keeps the door's record index in its timer field, which is why the door
            // is added first. Level 1's door leads to level 0 with param 11, and the hub's arrival
            // of param 11 is where the player comes out.
            at(40, 0, toX, toY, 0, level, door, param);
        }

        /** The marker where the player arrives through a door whose marker has this param. */
        void arrival(int cx, int cy, int param)
        {
            // The same kind 40 as a door's marker, but with target and timer 0, so it refers to no
            // door.
            at(40, 0, cx, cy, 0, 0, 0, param);
        }

        /**
         * A patrol area w long along x and d along z, whose top corner is the top corner of cell
         * (cx, cy).
         */
        int area(int cx, int cy, int w, int d)
        {
            // Placed at the middle of the cell's top edge at height -40; w goes in target, d in
            // param, and timer is always 80. The returned index is what enemy() stores.
            return add(41, 0, cx * 32 + 16, cy * 16, -40, w, 80, d);
        }

        void enemy(int type, int cx, int cy, int area)
        {
            // The area's record index goes in the timer field, so the area must be added first;
            // flags 0x10 and param 2 are the same for every enemy.
            at(type, 0x10, cx, cy, 0, 0, area, 2);
        }

        void item(int type, int cx, int cy, int value)
        {
            // Like enemy(), but the value goes in target and timer is 0.
            at(type, 0x10, cx, cy, 0, value, 0, 2);
        }

        /** A pair of gates across the lower edge of cell (cx, cy), at four heights. */
        void gate(int type, int cx, int cy)
        {
            // Eight records per gate: two on the cell's lower edge at x offsets 8 and 24, at
            // heights 0, -8, -16 and -24.
            for (int h = 0; h < 4; h++)
            {
                add(type, 0, cx * 32 + 8, cy * 16 + 16, -8 * h, 0, 0, 0);
                add(type, 0, cx * 32 + 24, cy * 16 + 16, -8 * h, 0, 0, 0);
            }
        }
    }

    /**
     * The eight levels ("l"), their entities ("o") and the map patches ("dl"). Level 0 is the hub
     * with a door to each other level; arriving back through 41, 61 and 71 opens its closets B, C
     * and D (patches 0-2), the NPC of slot 6 opens closet E with the door to level 7 (patch 3).
     * Every other level has a door back to the hub (arrival param 10 * level + 1) and its player
     * arrives at the marker of param 20. Item values add up to the game's totals per level.
     */
    static void levels() throws IOException
    {
        // Levels fill all[0] to all[7] in id order, and their bytes are written in that order with
        // no index.
        Level[] all = new Level[8];

        Level hub = all[0] = new Level(28, 28);
        // The player record: kind 0 with flags 0x10, one in every level.
        hub.at(0, 0x10, 6, 21, 0, 0, 0, 0);
        // Closet D behind row 6 (patch 2 at 9,6), closet C (patch 1 at 9,16), closet B behind
        // row 24 (patch 0 at 8,24), closet E with the door to level 7 (patch 3 at 21,20).
        hub.rect(1, 6, 26, 6, WALL);
        hub.rect(5, 11, 13, 11, WALL);
        hub.rect(5, 11, 5, 16, WALL);
        hub.rect(13, 11, 13, 16, WALL);
        hub.rect(5, 16, 13, 16, WALL);
        hub.rect(1, 24, 26, 24, WALL);
        hub.rect(21, 17, 26, 17, WALL);
        hub.rect(21, 17, 22, 23, WALL);
        // A raised part reached by a jump, against the walls; deadly ground; a closet with a
        // breakable wall.
        hub.rect(14, 7, 14, 10, WALL);
        hub.rect(15, 7, 26, 9, RAISED);
        hub.rect(15, 10, 26, 10, FACE);
        hub.rect(16, 14, 18, 15, DEADLY);
        hub.rect(1, 20, 4, 20, WALL);
        hub.rect(4, 20, 4, 23, WALL);
        hub.rect(4, 21, 4, 22, BREAKABLE);
        // Hub values: 5 here, 5 on the raised part, then three of 10, 40 in all. This item lies in
        // the closet walled by row 20 and column 4, open only at the breakable cells (4, 21) and
        // (4, 22).
        hub.item(11, 2, 22, 5);
        // Placed at height -16 on the RAISED part, with param 0 rather than the 2 that item()
        // gives.
        hub.at(11, 0x10, 20, 8, -16, 5, 0, 0);
        hub.item(10, 9, 13, 10);
        hub.item(2, 12, 25, 10);
        hub.item(11, 10, 3, 10);
        hub.at(16, 0, 3, 17, 0, 0, 0, 0);
        // Doors to levels 1-3 open, 4-6 in closets behind gates 7, 8 and 9, 7 in closet E.
        for (int k = 1; k <= 3; k++)
        {
            // k = 1 to 3 puts doors at columns 2, 6 and 10 of row 8, each marker in its own door
            // cell, and arrivals at row 10 with params 11, 21 and 31, the params that the doors of
            // levels 1 to 3 lead back with.
            hub.door(43, 4 * k - 2, 8, k, 20, 4 * k - 2, 8);
            hub.arrival(4 * k - 2, 10, 10 * k + 1);
        }
        for (int k = 4; k <= 6; k++)
        {
            // cx is 8, 12 and 16: a three-cell wall on row 17 and two side walls close each door,
            // gates 7, 8 and 9 lie across the lower edge of its cell, and the arrivals at row 20
            // take params 41, 51 and 61.
            int cx = 4 * k - 8;
            hub.rect(cx - 1, 17, cx + 1, 17, WALL);
            hub.rect(cx - 1, 18, cx - 1, 18, WALL);
            hub.rect(cx + 1, 18, cx + 1, 18, WALL);
            hub.door(43, cx, 18, k, 20, cx, 18);
            hub.gate(k + 3, cx, 18);
            hub.arrival(cx, 20, 10 * k + 1);
        }
        // The door to level 7 stands inside closet E; its arrival at (25, 22) takes param 71, the
        // param of level 7's door back.
        hub.door(43, 25, 20, 7, 20, 25, 20);
        hub.arrival(25, 22, 71);

        // Level 1: coins open the south (patch 4 at 18,23) and a closet (patch 5 at 32,31).
        Level l1 = all[1] = new Level(36, 34);
        // The player starts on the cell of the arrival marker of param 20, (3, 6), below the door
        // back at (3, 3).
        l1.at(0, 0x10, 3, 6, 0, 0, 0, 0);
        l1.door(43, 3, 3, 0, 11, 3, 3);
        l1.arrival(3, 6, 20);
        l1.rect(1, 23, 34, 23, WALL);
        l1.rect(29, 31, 34, 31, WALL);
        l1.rect(29, 32, 29, 32, WALL);
        l1.rect(10, 10, 10, 10, COIN);
        l1.rect(13, 12, 13, 12, COIN);
        l1.rect(16, 10, 16, 10, COIN);
        l1.rect(19, 12, 19, 12, COIN);
        // Kind 3 records differ by param: 2 here, 3 in level 2, 0 in level 3, 1 in level 4, 5 and
        // 6 in level 5, 4 in level 6.
        l1.at(3, 0, 8, 7, 0, 0, 0, 2);
        l1.item(11, 6, 14, 10);
        l1.item(2, 24, 6, 10);
        l1.item(11, 30, 16, 10);
        l1.item(10, 8, 27, 10);
        l1.item(11, 20, 29, 10);
        l1.item(2, 26, 26, 10);
        l1.item(11, 32, 32, 10);
        // Seven items of 10 and this one of 4 make level 1's total of 74.
        l1.item(11, 33, 32, 4);
        // Each area is added before its enemy, whose record refers to it by index.
        int a1 = l1.area(22, 14, 96, 96);
        l1.enemy(21, 22, 17, a1);
        int a2 = l1.area(10, 25, 80, 80);
        l1.enemy(26, 10, 27, a2);

        // Level 2: the weapon upgrade, the special item, and a pair of doors inside the level
        // across the wall of row 10.
        Level l2 = all[2] = new Level(20, 20);
        l2.at(0, 0x10, 16, 6, 0, 0, 0, 0);
        l2.door(43, 16, 3, 0, 21, 16, 3);
        l2.arrival(16, 6, 20);
        l2.rect(1, 10, 18, 10, WALL);
        // The two inner doors lead across the wall of row 10: the door at (3, 7) to (3, 14), the
        // one at (5, 13) to (5, 8); level 0 and param 99 fill the markers' other fields.
        l2.door(42, 3, 7, 0, 99, 3, 14);
        l2.door(42, 5, 13, 0, 99, 5, 8);
        l2.at(3, 0, 10, 5, 0, 0, 0, 3);
        l2.at(27, 0x10, 14, 16, 0, 0, 0, 0);
        l2.item(11, 8, 3, 10);
        l2.item(10, 12, 7, 10);
        l2.item(2, 6, 4, 10);
        l2.item(11, 9, 13, 10);
        l2.item(10, 12, 15, 10);
        l2.item(2, 16, 13, 10);
        l2.item(11, 3, 17, 10);
        // Level 2 totals 73: seven items of 10 and this 3.
        l2.item(11, 8, 17, 3);
        int b1 = l2.area(10, 11, 96, 64);
        l2.enemy(24, 10, 14, b1);
        int b2 = l2.area(5, 1, 64, 64);
        l2.enemy(23, 5, 4, b2);

        // Level 3: the special item's owner (type 15, patch 7 at 9,23 opens the south), gate
        // keys for gates 8, coins opening the north-east (patch 6 at 16,15).
        Level l3 = all[3] = new Level(24, 28);
        l3.at(0, 0x10, 3, 6, 0, 0, 0, 0);
        l3.door(43, 3, 3, 0, 31, 3, 3);
        l3.arrival(3, 6, 20);
        l3.rect(1, 23, 22, 23, WALL);
        l3.rect(12, 1, 12, 15, WALL);
        l3.rect(12, 15, 22, 15, WALL);
        l3.rect(6, 12, 6, 12, COIN);
        l3.rect(9, 14, 9, 14, COIN);
        l3.rect(4, 16, 4, 16, COIN);
        l3.at(15, 0, 6, 19, 0, 0, 0, 0);
        l3.at(3, 0, 8, 8, 0, 0, 0, 0);
        l3.item(11, 10, 4, 10);
        l3.item(2, 16, 19, 10);
        l3.item(10, 20, 18, 10);
        l3.item(11, 16, 6, 10);
        l3.item(2, 19, 10, 10);
        l3.item(11, 5, 25, 10);
        l3.item(10, 14, 25, 10);
        // Level 3 totals 72: seven items of 10 and this 2.
        l3.item(11, 18, 25, 2);
        int c1 = l3.area(17, 16, 64, 64);
        l3.enemy(12, 17, 19, c1);
        int c2 = l3.area(8, 1, 80, 48);
        l3.enemy(20, 8, 3, c2);

        // Level 4: the key of slot 1.
        Level l4 = all[4] = new Level(18, 18);
        l4.at(0, 0x10, 3, 6, 0, 0, 0, 0);
        l4.door(43, 3, 3, 0, 41, 3, 3);
        l4.arrival(3, 6, 20);
        l4.at(3, 0, 12, 12, 0, 0, 0, 1);
        l4.item(11, 8, 3, 10);
        l4.item(2, 14, 4, 10);
        l4.item(10, 5, 10, 10);
        l4.item(11, 10, 8, 10);
        l4.item(2, 3, 14, 10);
        l4.item(11, 8, 15, 10);
        l4.item(10, 14, 14, 10);
        // Level 4 totals 78: seven items of 10 and this 8.
        l4.item(11, 15, 9, 8);
        int d1 = l4.area(8, 9, 80, 80);
        l4.enemy(21, 8, 12, d1);
        int d2 = l4.area(13, 2, 64, 64);
        l4.enemy(26, 13, 5, d2);

        // Level 5: gate keys for gates 9, the way to level 7, coins opening a closet (patch 8 at
        // 25,22).
        Level l5 = all[5] = new Level(30, 26);
        l5.at(0, 0x10, 3, 6, 0, 0, 0, 0);
        l5.door(43, 3, 3, 0, 51, 3, 3);
        l5.arrival(3, 6, 20);
        l5.rect(21, 22, 28, 22, WALL);
        l5.rect(21, 23, 21, 24, WALL);
        l5.rect(12, 6, 12, 6, COIN);
        l5.rect(15, 8, 15, 8, COIN);
        l5.rect(18, 6, 18, 6, COIN);
        l5.rect(21, 8, 21, 8, COIN);
        l5.at(3, 0, 8, 12, 0, 0, 0, 5);
        l5.at(3, 0, 20, 16, 0, 0, 0, 6);
        l5.item(11, 6, 18, 10);
        l5.item(2, 26, 4, 10);
        l5.item(10, 14, 20, 10);
        l5.item(11, 26, 12, 10);
        l5.item(2, 10, 22, 10);
        l5.item(11, 23, 23, 10);
        l5.item(11, 26, 24, 10);
        // Level 5 totals 73: seven items of 10 and this 3.
        l5.item(10, 27, 23, 3);
        int e1 = l5.area(13, 13, 96, 96);
        l5.enemy(24, 13, 16, e1);
        int e2 = l5.area(4, 15, 64, 64);
        l5.enemy(20, 4, 18, e2);

        // Level 6: the glide, and deadly ground too wide to jump (rows 8-11) before most items.
        Level l6 = all[6] = new Level(24, 20);
        l6.at(0, 0x10, 3, 15, 0, 0, 0, 0);
        l6.door(43, 3, 17, 0, 61, 3, 17);
        l6.arrival(3, 15, 20);
        l6.rect(1, 8, 22, 11, DEADLY);
        l6.at(3, 0, 8, 15, 0, 0, 0, 4);
        l6.item(11, 12, 14, 10);
        l6.item(2, 19, 16, 10);
        for (int i = 0; i < 6; i++)
        {
            // Items at columns 4, 7, 10, 13, 16 and 19 and rows 3, 4, 5, 3, 4, 5, all north of the
            // deadly rows while the player starts at row 15; with the two above, eight items of 10
            // make 80.
            l6.item(i % 2 == 0 ? 11 : 2, 4 + 3 * i, 3 + (i % 3), 10);
        }
        int f1 = l6.area(14, 12, 64, 48);
        l6.enemy(23, 14, 14, f1);

        // Level 7: the boss, whose defeat opens the south (patch 9 at 10,23).
        Level l7 = all[7] = new Level(16, 28);
        l7.at(0, 0x10, 3, 6, 0, 0, 0, 0);
        l7.door(43, 3, 3, 0, 71, 3, 3);
        l7.arrival(3, 6, 20);
        l7.rect(1, 23, 14, 23, WALL);
        int g1 = l7.area(7, 10, 96, 96);
        // The boss is placed with at(), not enemy(): flags 0 and param 0, with its area's index in
        // the timer field as for enemies.
        l7.at(25, 0, 7, 14, 0, 0, g1, 0);
        // Level 7 totals 10.
        l7.item(11, 10, 25, 10);

        ByteArrayOutputStream l = new ByteArrayOutputStream();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int n = 0; n < 8; n++)
        {
            // Each map is a zero byte, cols, rows, another zero and then the cells; the hub's
            // 28x28 takes 4 + 784 = 788 bytes, so level 1 starts at 788.
            l.write(0);
            l.write(all[n].cols);
            l.write(all[n].rows);
            l.write(0);
            l.write(all[n].cells, 0, all[n].cells.length);
            // Each level's records follow one count byte, so a level holds at most 255 records.
            o.write(all[n].count);
            o.write(all[n].records.toByteArray(), 0, all[n].records.size());
        }
        write("l", l.toByteArray());
        write("o", o.toByteArray());

        // Patches 0-9: each turns the wall cells it covers into opened floor.
        int[][] sizes = {{2, 1}, {2, 1}, {2, 1}, {2, 2}, {2, 1}, {2, 1}, {2, 1}, {2, 1}, {2, 1}, {2, 1}};
        // Sizes are in cells, width then height; only patch 3 is 2x2. Each patch is a zero byte,
        // width, height, another zero byte and width * height OPENED ids, with no position stored.
        ByteArrayOutputStream dl = new ByteArrayOutputStream();
        for (int p = 0; p < sizes.length; p++)
        {
            dl.write(0);
            dl.write(sizes[p][0]);
            dl.write(sizes[p][1]);
            dl.write(0);
            for (int i = 0; i < sizes[p][0] * sizes[p][1]; i++)
            {
                dl.write(OPENED);
            }
        }
        write("dl", dl.toByteArray());
    }
}
