package unnamed;

/**
 * One animation frame: its region in the sheet, the anchor that stays put when the animation
 * changes (measured for a right-facing frame), its move per tick and its hit box.
 */
public final class Frame
{
    public int width;
    public int height;
    public Rect hitBox = new Rect();
    int sheetX;
    int sheetY;
    int anchorX;
    int anchorY;
    int moveX;
    int moveY;
}
