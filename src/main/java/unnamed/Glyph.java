package unnamed;

/**
 * A character's width and its place in the font sheet.
 */
public final class Glyph
{
    public int width;
    public int offsetX;
    public int offsetY;
}
