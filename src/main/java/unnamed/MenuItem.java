package unnamed;

/**
 * One menu element: its selection, title, bottom label, soft keys and codes.
 */
public final class MenuItem
{
    public int visibleCount;
    public int selected;
    public int topText;
    public int topWidth;
    public int bottomText;
    public int leftKey;
    public int rightKey;
    public int code;
    public int altCode;

    public MenuItem()
    {
        reset();
    }

    public final void reset()
    {
        visibleCount = 0;
        selected = 0;
        topText = -1;
        topWidth = 0;
        bottomText = -1;
        leftKey = -1;
        rightKey = -1;
        code = -1;
        altCode = -1;
    }
}
