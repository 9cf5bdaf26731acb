package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import main.TemplateMIDlet;

/**
 * Serves the game's resources by number from the pack that ByteReader.load reads: entries of an
 * int id, an int length and that many bytes.
 */
public final class Resources
{
    static byte[] pack;

    private static int[] crcTable;

    /**
     * Returns a copy of resource id, or null when the pack has none, so callers may rewrite it.
     */
    public static synchronized byte[] load(int id)
    {
        if (pack == null)
        {
            try
            {
                new ByteReader().load(TemplateMIDlet.instance);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                return null;
            }
        }
        for (int at = 0; at + 8 <= pack.length;)
        {
            int length = intAt(pack, at + 4);
            if (intAt(pack, at) == id)
            {
                byte[] data = new byte[length];
                System.arraycopy(pack, at + 8, data, 0, length);
                return data;
            }
            at += 8 + length;
        }
        return null;
    }

    /**
     * Puts resource id in the shared reader.
     */
    public static void open(int id)
    {
        ByteReader.setBuffer(load(id));
    }

    public static void loadLevel(int level)
    {
        open(12288 + level);
    }

    /**
     * Decodes a PNG whose bytes may have been rewritten, so each chunk's CRC is set right first.
     */
    public static Image createImage(int id, byte[] png)
    {
        for (int at = 8; at + 12 <= png.length;)
        {
            int length = intAt(png, at);
            int crc = crc(png, at + 4, length + 4);
            int end = at + 8 + length;
            png[end] = (byte) (crc >>> 24);
            png[end + 1] = (byte) (crc >>> 16);
            png[end + 2] = (byte) (crc >>> 8);
            png[end + 3] = (byte) crc;
            at = end + 4;
        }
        try
        {
            return Image.createImage(png, 0, png.length);
        }
        catch (IllegalArgumentException ex)
        {
            throw new IllegalArgumentException("resource " + id + " is no image");
        }
    }

    /**
     * Drops the pack; the next load reads it again.
     */
    public static synchronized void releaseCache()
    {
        pack = null;
    }

    private static int intAt(byte[] data, int at)
    {
        return ((data[at] & 0xFF) << 24) | ((data[at + 1] & 0xFF) << 16) | ((data[at + 2] & 0xFF) << 8) | (data[at + 3] & 0xFF);
    }

    private static int crc(byte[] data, int offset, int length)
    {
        if (crcTable == null)
        {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++)
            {
                int c = n;
                for (int k = 0; k < 8; k++)
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                crcTable[n] = c;
            }
        }
        int c = 0xFFFFFFFF;
        for (int i = offset; i < offset + length; i++)
            c = crcTable[(c ^ data[i]) & 0xFF] ^ (c >>> 8);
        return ~c;
    }
}
