/*
 * A plain holder of a list's display settings: public fields with no methods, read and written
 * directly by callers.
 */
package unnamed;

public final class ListStyle
{
    public int arrowUp;
    public int arrowDown;
    public int arrowLeft;
    public int arrowRight;
    public boolean looping;
    public boolean showArrows;
    public int highlightColor;
    public int textColor;
    public int padding;
    public int itemHeight;
    public int scrollSpeed;
}
