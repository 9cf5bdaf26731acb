package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Painter
{
    /**
     * Draws the w by h region at (sx, sy) of the chunk at (dx, dy) with a Sprite transform; a
     * chunk without an image draws nothing.
     */
    public static void drawRegion(Graphics g, Chunk chunk, int dx, int dy, int sx, int sy, int w, int h, int transform)
    {
        if (chunk == null || chunk.image == null || w <= 0 || h <= 0)
            return;
        g.drawRegion(chunk.image, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }
}
