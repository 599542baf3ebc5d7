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
}
