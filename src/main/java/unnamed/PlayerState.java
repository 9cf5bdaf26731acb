/*
 * Holds the player's box, per-frame move, animation state and frame, facing, energy and shield.
 */
package unnamed;

public final class PlayerState
{
    public Rect position = new Rect();
    public Rect velocity = new Rect();
    public byte state;
    public byte direction;
    public byte frame;
    public int energy;
    public int shield;
    public boolean mirrored;
}
