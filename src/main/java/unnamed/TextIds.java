package unnamed;

/**
 * The level's layout, cells[0][0] being its exit (kind 18 while open), and the text indexes of its
 * messages.
 */
public final class TextIds
{
    public static boolean[] hintShown = new boolean[8];
    public static int messageId;
    public static int finishedMessage = 32;
    public MenuCell[][] cells;
}
