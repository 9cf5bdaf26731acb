/*
 * Holds how text is drawn: spacing, line gap, padding, flags, colour, font and its area.
 */
package unnamed;

public final class TextStyle
{
    public int letterSpacing;
    public int spaceScale;
    public int lineGap;
    public int padding;
    public int flags;
    public int color;
    public int fontId;
    public Rect area = new Rect();

    /**
     * Copies every field; area keeps its own Rect and takes values through Rect.set, so the two
     * styles never share one.
     */
    public final void set(TextStyle s)
    {
        letterSpacing = s.letterSpacing;
        spaceScale = s.spaceScale;
        lineGap = s.lineGap;
        padding = s.padding;
        flags = s.flags;
        color = s.color;
        fontId = s.fontId;
        area.set(s.area);
    }
}
