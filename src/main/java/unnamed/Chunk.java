/*
 * Holds one loaded image and its size: load fetches and decodes resource id, and free drops the
 * image and zeroes the size.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One image resource.
 */
public final class Chunk
{
    public Image image;
    public int width;
    public int height;

    public final void load(int id)
    {
        image = Resources.createImage(id, Resources.load(id));
        width = image.getWidth();
        height = image.getHeight();
    }

    public final void free()
    {
        image = null;
        width = 0;
        height = 0;
    }
}
