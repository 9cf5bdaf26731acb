/*
 * Draws an image with its top-left corner at x, y, and skips a null image silently.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil
{
    public static void draw(Graphics g, Image image, int x, int y)
    {
        if (image != null)
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
