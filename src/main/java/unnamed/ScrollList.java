package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text box that scrolls its content a row at a time, easing there at scrollSpeed pixels a draw.
 * The box is the area of its RichText.
 */
public final class ScrollList
{
    public RichText text;
    public byte[] content;
    public int id;
    private ListStyle style = new ListStyle();
    private int offset;
    private int target;

    public ScrollList(Rect area)
    {
        text = new RichText(area);
    }

    public final void reset()
    {
        offset = 0;
        target = 0;
    }

    public final void getStyle(ListStyle dest)
    {
        copy(style, dest);
    }

    public final void setStyle(ListStyle src)
    {
        copy(src, style);
        TextStyle textStyle = new TextStyle();
        text.copyStyleTo(textStyle);
        textStyle.color = style.textColor;
        text.setStyle(textStyle);
    }

    private static void copy(ListStyle from, ListStyle to)
    {
        to.arrowUp = from.arrowUp;
        to.arrowDown = from.arrowDown;
        to.arrowLeft = from.arrowLeft;
        to.arrowRight = from.arrowRight;
        to.looping = from.looping;
        to.showArrows = from.showArrows;
        to.highlightColor = from.highlightColor;
        to.textColor = from.textColor;
        to.padding = from.padding;
        to.itemHeight = from.itemHeight;
        to.scrollSpeed = from.scrollSpeed;
    }

    /**
     * How far the content reaches below the box: its rows, one a line, less the box height.
     */
    private int maxOffset()
    {
        int rows = 1;
        for (int i = 0; content != null && i < content.length; i++)
            if (content[i] == '\n')
                rows++;
        int over = rows * style.itemHeight + 2 * style.padding - text.style.area.height;
        return over > 0 ? over : 0;
    }

    /**
     * 1 scrolls up a row and 2 down a row; at either end it stops, or wraps when looping.
     */
    public final void moveCursor(int direction)
    {
        int max = maxOffset();
        if (direction == 1)
            target -= style.itemHeight;
        else if (direction == 2)
            target += style.itemHeight;
        if (target < 0)
            target = style.looping ? max : 0;
        else if (target > max)
            target = style.looping ? 0 : max;
    }

    public final void draw(Graphics g)
    {
        if (content == null)
            return;
        if (offset < target)
            offset = Math.min(offset + style.scrollSpeed, target);
        else if (offset > target)
            offset = Math.max(offset - style.scrollSpeed, target);
        Rect area = text.style.area;
        text.drawText(g, 0, style.padding - offset, content, 32);
        g.setClip(0, 0, GameState2.screenWidth, GameState2.screenHeight);
        // A bar at the box's right edge shows where the view is within the content.
        int max = maxOffset();
        if (max > 0)
        {
            int barHeight = area.height * area.height / (area.height + max);
            g.setColor(style.highlightColor & 0xFFFFFF);
            g.fillRect(area.x + area.width - 3, area.y + offset * (area.height - barHeight) / max, 2, barHeight);
        }
        if (style.showArrows)
        {
            if (offset > 0)
                text.drawText(g, 0, 0, new byte[] { (byte) style.arrowUp }, 32);
            if (offset < max)
                text.drawText(g, 0, 0, new byte[] { (byte) style.arrowDown }, 32 | 4);
        }
    }
}
