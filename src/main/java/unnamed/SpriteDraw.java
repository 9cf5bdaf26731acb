package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fills for the screen: opaque colours directly, translucent ones blended row by row.
 */
public final class SpriteDraw
{
    private static final int[] BACKGROUNDS = { 0x102040 };
    private int width;
    private int height;
    private int[] row;

    public SpriteDraw(int w, int h)
    {
        width = w;
        height = h;
        row = new int[w];
    }

    /**
     * With alpha set, the colour's top byte blends it over what is drawn.
     */
    public final void fillRect(Graphics g, int x, int y, int w, int h, int argb, boolean alpha)
    {
        if (!alpha || (argb >>> 24) == 0xFF)
        {
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x, y, w, h);
            return;
        }
        if (x < 0)
        {
            w += x;
            x = 0;
        }
        if (y < 0)
        {
            h += y;
            y = 0;
        }
        if (x + w > width)
            w = width - x;
        if (y + h > height)
            h = height - y;
        if (w <= 0 || h <= 0)
            return;
        for (int i = 0; i < w; i++)
            row[i] = argb;
        for (int i = 0; i < h; i++)
            g.drawRGB(row, 0, w, x, y + i, w, 1, true);
    }

    public final void drawBackground(Graphics g, int index)
    {
        g.setColor(BACKGROUNDS[index]);
        g.fillRect(0, 0, width, height);
    }
}
