/*
 * A mutable x, y pair, such as the move SpriteSet.transition returns.
 */
package unnamed;

public final class Point
{
    public int x;
    public int y;

    public final void reset()
    {
        x = 0;
        y = 0;
    }
}
