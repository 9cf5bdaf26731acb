package unnamed;

/**
 * Reads big-endian values from one buffer and one position that every reader shares, so reads
 * through DataReader and ByteReader continue from each other.
 */
public class DataReader
{
    static byte[] buffer;
    static int position;

    public static int readInt()
    {
        int value = ((buffer[position] & 0xFF) << 24) | ((buffer[position + 1] & 0xFF) << 16)
            | ((buffer[position + 2] & 0xFF) << 8) | (buffer[position + 3] & 0xFF);
        position += 4;
        return value;
    }

    public static short readShort()
    {
        short value = (short) (((buffer[position] & 0xFF) << 8) | (buffer[position + 1] & 0xFF));
        position += 2;
        return value;
    }

    /**
     * Skips one short.
     */
    public static void skip()
    {
        position += 2;
    }

    public static void skip(int bytes)
    {
        position += bytes;
    }
}
