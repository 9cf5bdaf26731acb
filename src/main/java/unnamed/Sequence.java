/*
 * One animation: its frames, with frameCount read beside them by SpriteSet.rebuild.
 */
package unnamed;

public final class Sequence
{
    public Frame[] frames;
    public int frameCount;
}
