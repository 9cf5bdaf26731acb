package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font for RichText. Its resource names a kind (0: one sheet per palette colour, in
 * sheets; 1: one image per glyph and palette colour, in glyphImages), the size and style of the
 * phone's font whose characters 32 to 127 are drawn as glyphs, and the palette colours.
 */
public final class Font
{
    private static final int FIRST = 32;
    private static final int COUNT = 96;

    public static Image[] sheets;
    public static Image[][] glyphImages;
    public int height;
    public Glyph[] glyphs;
    public int[] glyphIndex;
    public boolean hasGlyphImages;
    public int paletteIndex;
    private int[] palette;

    public final void load(int id)
    {
        Resources.open(id);
        hasGlyphImages = ByteReader.readByte() == 1;
        int size = ByteReader.readByte();
        int style = ByteReader.readByte();
        javax.microedition.lcdui.Font face = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, style, size);
        palette = new int[ByteReader.readByte()];
        for (int p = 0; p < palette.length; p++)
            palette[p] = DataReader.readInt();
        height = face.getHeight();

        glyphs = new Glyph[COUNT];
        int sheetWidth = 0;
        for (int c = 0; c < COUNT; c++)
        {
            glyphs[c] = new Glyph();
            glyphs[c].width = face.charWidth((char) (FIRST + c));
            glyphs[c].offsetX = sheetWidth;
            sheetWidth += glyphs[c].width;
        }
        // Bytes outside 32 to 127 show as '?'.
        glyphIndex = new int[256];
        for (int b = 0; b < 256; b++)
            glyphIndex[b] = b >= FIRST && b < FIRST + COUNT ? b - FIRST : '?' - FIRST;

        // The characters are drawn once in black on white; each palette colour then gets the
        // dark pixels in that colour over transparency.
        Image strip = Image.createImage(sheetWidth, height);
        Graphics g = strip.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, sheetWidth, height);
        g.setColor(0);
        g.setFont(face);
        for (int c = 0; c < COUNT; c++)
        {
            // A character that reaches past its width would mark its neighbour's glyph.
            g.setClip(glyphs[c].offsetX, 0, glyphs[c].width, height);
            g.drawChar((char) (FIRST + c), glyphs[c].offsetX, 0, Graphics.TOP | Graphics.LEFT);
        }
        int[] mask = new int[sheetWidth * height];
        strip.getRGB(mask, 0, sheetWidth, 0, 0, sheetWidth, height);
        int[] pixels = new int[mask.length];

        if (hasGlyphImages)
            glyphImages = new Image[palette.length][COUNT];
        else
            sheets = new Image[palette.length];
        for (int p = 0; p < palette.length; p++)
        {
            for (int i = 0; i < mask.length; i++)
                pixels[i] = (mask[i] & 0xFF) < 128 ? 0xFF000000 | palette[p] : 0;
            Image sheet = Image.createRGBImage(pixels, sheetWidth, height, true);
            if (!hasGlyphImages)
                sheets[p] = sheet;
            else
                for (int c = 0; c < COUNT; c++)
                    glyphImages[p][c] = Image.createImage(sheet, glyphs[c].offsetX, 0, glyphs[c].width, height, 0);
        }
    }

    public final void dispose()
    {
        if (hasGlyphImages)
            glyphImages = null;
        else
            sheets = null;
        glyphs = null;
    }

    public final int charWidth(byte b)
    {
        return glyphs[glyphIndex[b & 0xFF]].width;
    }

    /**
     * Picks the palette entry of the colour's RGB; a colour outside the palette uses entry 0.
     */
    public final void setColor(int argb)
    {
        paletteIndex = 0;
        for (int p = 0; p < palette.length; p++)
            if (palette[p] == (argb & 0xFFFFFF))
                paletteIndex = p;
    }
}
