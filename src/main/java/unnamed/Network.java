package unnamed;

/**
 * What the level screen shares: the camera margins, the tile images and the message box with the
 * kind of dialog it shows.
 */
public final class Network
{
    public static int leftMargin;
    public static int bottomMargin;
    public static int columns;
    public static Chunk tileSheet;
    public static Chunk[] tileImages;
    public static ScrollList panel;
    /**
     * The open dialog's kind: 6 a level hint, 3 a beaten boss, 1 a finished level.
     */
    public static byte mode;

    public static void setMode(byte kind)
    {
        mode = kind;
    }

    public static void setMessage(byte[] message)
    {
        panel.content = message;
        panel.reset();
    }
}
