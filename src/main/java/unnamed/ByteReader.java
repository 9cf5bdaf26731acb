package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public final class ByteReader extends DataReader
{
    public static byte readByte()
    {
        return buffer[position++];
    }

    /**
     * Makes data the shared buffer, read from its start.
     */
    public static void setBuffer(byte[] data)
    {
        buffer = data;
        position = 0;
    }

    public static int parseInt(String text)
    {
        return Integer.parseInt(text);
    }

    /**
     * The start-up loading: reads the resource pack out of the MIDlet's jar into Resources, which
     * serves every resource from it until releaseCache drops it.
     */
    public final void load(MIDlet midlet) throws IOException
    {
        synchronized (Resources.class)
        {
            if (Resources.pack != null)
                return;
            InputStream in = midlet.getClass().getResourceAsStream("/res.pak");
            if (in == null)
                throw new IOException("res.pak missing from the jar");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] block = new byte[4096];
            for (int n; (n = in.read(block)) > 0;)
                out.write(block, 0, n);
            in.close();
            Resources.pack = out.toByteArray();
        }
    }
}
