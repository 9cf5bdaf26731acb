/*
 * A mutable box given by its top-left origin and its size.
 */
package unnamed;

public final class Rect
{
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Copies the four values, so later changes to r leave this Rect as it is.
     */
    public final void set(Rect r)
    {
        x = r.x;
        y = r.y;
        width = r.width;
        height = r.height;
    }

    public final void setSize(int w, int h)
    {
        width = w;
        height = h;
    }

    public final void setOrigin(int px, int py)
    {
        x = px;
        y = py;
    }
}
