package unnamed;

/**
 * A placed cell: a menu value, or a cell of a level's layout (state and kind).
 */
public final class MenuCell
{
    public int x;
    public int y;
    public int width;
    public int textId;
    public int altValue;
    public int state;
    public int kind;

    public MenuCell()
    {
        reset();
    }

    public final void reset()
    {
        x = 0;
        y = 0;
        width = 0;
        textId = -1;
        altValue = -1;
    }
}
