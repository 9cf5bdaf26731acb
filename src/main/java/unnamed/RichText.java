package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Lays out and draws byte-encoded text with inline control codes.
 *
 * Control codes:
 *   \x01  = set RGB color (3 bytes R, G, B follow, then a separator byte)
 *   \x02  = skipped along with the following 4 bytes
 *   \x07  = alignment change (next byte: C, L or R)
 *   \x09  = tab
 *   \x0A  = newline
 *   \x0B  = line break with an explicit vertical offset (next byte)
 *   \x0C  = change font (next byte = font id)
 *   \x0D  = ignored
 */
public final class RichText
{
    private Rect bounds = new Rect();

    TextStyle style = new TextStyle();

    boolean dirty;

    // extra advance added to every space
    int gap;

    // extra advance added to the first space of a line
    int leadingGap;

    public RichText(Rect initialBounds)
    {
        bounds.set(initialBounds);
        setStyle(null);
        ItemSlots.getInstance();
        dirty = false;
    }

    public final void copyStyleTo(TextStyle dest)
    {
        dest.set(style);
    }

    public final void setStyle(TextStyle src)
    {
        if (src != null)
        {
            style.set(src);
        }
        else
        {
            // Reset to defaults
            style.letterSpacing = 1;
            style.spaceScale = 4;
            style.lineGap = 1;
            style.padding = 2;
            style.flags = 0;
            style.color = -1;
            style.fontId = 0;
            style.area.set(bounds);
        }

        dirty = true;
    }

    /**
     * Find the end of the text data: stops at a 0x00 byte or at a control
     * code that is not followed by '='.
     */
    public static int findTextEnd(byte[] text)
    {
        int i = 0;

        while (i < text.length && text[i] != 0)
        {
            switch (text[i] & 0xFF)
            {
                case 0x01: // color (5 bytes total)
                case 0x02:
                    if ((text[i + 4] & 0xFF) == '=') { i += 5; continue; }
                    return i;

                case 0x0C: // set font (3 bytes total)
                case 0x0B:
                case 0x07:
                    if ((text[i + 2] & 0xFF) == '=') { i += 3; continue; }
                    return i;

                default:
                    i++;
                    continue;
            }
        }

        return i;
    }

    /**
     * Measure pixel width of the first line of text within length bytes.
     */
    private int measureWidth(byte[] text, int offset, int length)
    {
        Font font;

        if ((font = ItemSlots.getSlot(style.fontId)) == null || length <= 0)
            return 0;

        int width = 0;
        int glyphCount = 0;
        int endOffset = offset + length;

        while (offset < endOffset
            && (text[offset] & 0xFF) != '\n'
            && (text[offset] & 0xFF) != '\u000B'
            && (text[offset] & 0xFF) != '\u0007')
        {
            switch (text[offset] & 0xFF)
            {
                case 0x20: // space
                    width += font.charWidth((byte)' ');
                    break;

                case 0x09: // tab
                    width += style.spaceScale * font.charWidth((byte)' ');
                    break;

                case 0x01: // color — skip 4 more bytes
                case 0x02:
                    offset += 4;
                    break;

                case 0x0C: // set font — skip 2 more bytes
                    font = ItemSlots.getSlot(text[offset + 1] & 0xFF);
                    offset += 2;
                    break;

                case 0x0D:
                    break;

                default:
                    width += font.charWidth(text[offset]);
                    glyphCount++;
                    break;
            }

            offset++;
        }

        return width + (glyphCount > 0 ? (glyphCount - 1) * style.letterSpacing : 0);
    }

    /**
     * Measure pixel height of text up to length bytes, accounting for font changes.
     */
    private int measureHeight(byte[] text, int offset, int length)
    {
        Font font;

        if ((font = ItemSlots.getSlot(style.fontId)) == null || length <= 0)
            return 0;

        int maxLine = 0;
        int extraHeight = 0;
        int maxFontHeight = font.height;
        int endOffset = offset + length;

        while (offset < endOffset)
        {
            switch (text[offset] & 0xFF)
            {
                case 0x0A: // newline — commit current line height
                    maxLine += style.lineGap + maxFontHeight;
                    maxFontHeight = font.height;
                    break;

                case 0x0C: // set font — possibly taller
                    font = ItemSlots.getSlot(text[offset + 1] & 0xFF);
                    maxFontHeight = maxFontHeight > font.height ? maxFontHeight : font.height;
                    offset += 2;
                    break;

                case 0x01: // color — skip 4 more bytes
                case 0x02:
                    offset += 4;
                    break;

                case 0x0B: // line break with explicit offset — skip 2 more bytes
                    extraHeight += text[offset + 1] & 0xFF;
                    maxFontHeight = font.height;
                    offset += 2;
                    break;

                case 0x07: // alignment — skip 2 more bytes
                    offset += 2;
                    break;
            }

            offset++;
        }

        return extraHeight + maxLine + maxFontHeight;
    }

    /**
     * Layout alignment helper: computes (x, y) offset for the alignment bits.
     */
    private void layoutAlign(Point out, byte[] text, int offset, int length, int mask)
    {
        out.x = 0;
        out.y = 0;

        if (mask <= 0) return;

        // Vertical alignment (bits 1-2)
        if ((mask & 0x02) > 0)
        {
            // Center vertically
            out.y = (style.area.height - measureHeight(text, offset, length)) >> 1;
        }
        else if ((mask & 0x04) > 0)
        {
            // Bottom vertical
            out.y = style.area.height - measureHeight(text, offset, length);
        }

        // Horizontal alignment (bits 3-5: left=8, right=16, center=32)
        if ((mask & 0x08) == 0)
        {
            if ((mask & 0x20) != 0)
            {
                // Center horizontally
                out.x = (style.area.width - measureWidth(text, offset, length)) >> 1;
            }
            else if ((mask & 0x10) != 0)
            {
                // Right align
                out.x = style.area.width - measureWidth(text, offset, length);
            }
        }
    }

    /**
     * Core draw loop: renders a text segment at the given base position.
     *
     * @param g         graphics context
     * @param x         base x
     * @param y         base y
     * @param text      text byte array
     * @param startIdx  start offset in array
     * @param length    number of bytes to process
     * @param mask      alignment/flags bitmask
     */
    final void drawSegment(Graphics g, int x, int y, byte[] text, int startIdx, int length, int mask)
    {
        Font font;

        if ((font = ItemSlots.getSlot(style.fontId)) == null)
            return;

        Point cursor = new Point();
        int glyphCount = 0;
        int spaceCount = 0;
        Rect cursorRect = new Rect();
        int currentColor = style.color;
        int highlightCell = (mask & 0x40) != 0 ? 1 : 0;
        int baseX = x + style.area.x;
        int baseY = y + style.area.y;
        int fontHeight;
        font.setColor(currentColor);
        fontHeight = font.height;
        layoutAlign(cursor, text, startIdx, length, mask);
        int alignMask = mask & 0xFFFFFFF8;
        cursor.x += baseX;
        cursor.y += baseY;
        int endIdx = startIdx + length;

        for (int i = startIdx; i < endIdx; i++)
        {
            g.setClip(style.area.x, style.area.y, style.area.width, style.area.height);

            switch (text[i] & 0xFF)
            {
                case 0x01: // color
                    currentColor = ((text[i + 1] & 0xFF) << 16)
                                 | ((text[i + 2] & 0xFF) << 8)
                                 |  (text[i + 3] & 0xFF);
                    font.setColor(currentColor);
                    i += 4;
                    break;

                case 0x02:
                    i += 4;
                    break;

                case 0x07: // alignment change
                {
                    int align = 0;
                    switch (text[i + 1] & 0xFF)
                    {
                        case 'C':
                        case 'c':
                            align = 0x20;
                            break;
                        case 'L':
                        case 'l':
                            align = 0x08;
                            break;
                        case 'R':
                        case 'r':
                            align = 0x10;
                            break;
                        default:
                            break;
                    }
                    i += 2;
                    if (align != 0)
                    {
                        alignMask = alignMask & ~0x38 | align;
                        int savedY = cursor.y;
                        layoutAlign(cursor, text, i + 1, endIdx - i - 1, alignMask);
                        cursor.y = savedY;
                        cursor.x += baseX;
                        glyphCount = 0;
                        spaceCount = 0;
                    }
                    break;
                }

                case 0x09: // tab
                {
                    int tabAdv = style.spaceScale * font.charWidth((byte)' ');

                    if (highlightCell != 0)
                    {
                        cursorRect.x = cursor.x - (glyphCount > 0 ? style.letterSpacing : style.padding);
                        cursorRect.y = cursor.y - 1;
                        cursorRect.width = tabAdv + (glyphCount > 0 ? style.padding + style.letterSpacing : style.padding << 1);
                        cursorRect.height = fontHeight + 2;
                        g.fillRect(cursorRect.x, cursorRect.y, cursorRect.width, cursorRect.height);
                    }
                    cursor.x += tabAdv;
                    break;
                }

                case 0x0A: // newline
                {
                    int savedY = cursor.y;
                    layoutAlign(cursor, text, i + 1, endIdx - i - 1, alignMask);
                    cursor.y = savedY;
                    cursor.x += baseX;
                    cursor.y += style.lineGap + fontHeight;
                    spaceCount = 0;
                    glyphCount = 0;
                    fontHeight = font.height;
                    break;
                }

                case 0x0B: // newline with vertical offset
                {
                    int savedY = cursor.y;
                    layoutAlign(cursor, text, i + 3, endIdx - i - 3, alignMask);
                    cursor.y = savedY;
                    cursor.x += baseX;
                    cursor.y += text[i + 1] & 0xFF;
                    spaceCount = 0;
                    glyphCount = 0;
                    fontHeight = font.height;
                    i += 2;
                    break;
                }

                case 0x0C: // set font
                {
                    style.fontId = text[i + 1];
                    font = ItemSlots.getSlot(style.fontId);
                    font.setColor(currentColor);
                    fontHeight = (fontHeight > font.height ? fontHeight : font.height);
                    i += 2;
                    break;
                }

                case 0x0D:
                    break;

                case 0x20: // space
                {
                    int spaceAdv = font.charWidth((byte)' ') + gap + (spaceCount > 0 ? 0 : leadingGap);

                    if (highlightCell != 0)
                    {
                        // Draw highlight cell
                        cursorRect.x = cursor.x - (glyphCount > 0 ? style.letterSpacing : style.padding);
                        cursorRect.y = cursor.y - 1;
                        cursorRect.width = spaceAdv + (glyphCount > 0 ? style.padding + style.letterSpacing : style.padding << 1);
                        cursorRect.height = fontHeight + 2;
                        g.fillRect(cursorRect.x, cursorRect.y, cursorRect.width, cursorRect.height);
                    }
                    cursor.x += spaceAdv;
                    spaceCount++;
                    break;
                }

                default:
                {
                    // Regular glyph — draw it
                    if (highlightCell != 0)
                    {
                        cursorRect.x = cursor.x - (glyphCount > 0 ? style.letterSpacing : style.padding);
                        cursorRect.y = cursor.y - 1;
                        cursorRect.width = font.charWidth(text[i]) + (glyphCount > 0 ? style.padding + style.letterSpacing : style.padding << 1);
                        cursorRect.height = fontHeight + 2;
                        g.fillRect(cursorRect.x, cursorRect.y, cursorRect.width, cursorRect.height);
                        glyphCount++;
                    }

                    Glyph glyph = font.glyphs[font.glyphIndex[text[i] & 0xFF]];
                    if (!font.hasGlyphImages)
                    {
                        // Draw from the shared sheet, clipped to the glyph cell
                        if (style.fontId == 0)
                        {
                            g.clipRect(cursor.x, cursor.y, glyph.width, font.height);
                            ImageUtil.draw(g, Font.sheets[font.paletteIndex], cursor.x - glyph.offsetX, cursor.y - glyph.offsetY);
                            g.setClip(0, 0, GameState2.screenWidth, GameState2.screenHeight);
                        }
                        else
                        {
                            g.clipRect(cursor.x, cursor.y, glyph.width, font.height);
                            ImageUtil.draw(g, Font.sheets[font.paletteIndex], cursor.x - glyph.offsetX, cursor.y - glyph.offsetY);
                            g.setClip(0, 0, GameState2.screenWidth, GameState2.screenHeight);
                        }
                    }
                    else
                    {
                        if (style.fontId == 1)
                        {
                            font.paletteIndex = 2;
                        }
                        ImageUtil.draw(g, Font.glyphImages[font.paletteIndex][font.glyphIndex[text[i] & 0xFF]], cursor.x, cursor.y);
                    }

                    cursor.x += font.charWidth(text[i]) + style.letterSpacing;
                    break;
                }
            }
        }
    }

    /**
     * Draw a text string at (x, y) with alignment flags.
     */
    public final void drawText(Graphics g, int x, int y, byte[] text, int flags)
    {
        int savedFont = style.fontId;
        int end = findTextEnd(text);
        drawSegment(g, x, y, text, 0, end, flags);
        style.fontId = savedFont;
    }

    /**
     * Measure the pixel width of the first line of a text string without drawing.
     */
    public final int measureText(byte[] text, int fontId)
    {
        Font font = ItemSlots.getSlot(fontId);
        int len = text.length;

        if (font == null || len <= 0)
            return 0;

        int width = 0;
        int glyphs = 0;

        for (int i = 0; i < len && (text[i] & 0xFF) != '\n'
             && (text[i] & 0xFF) != '\u000B' && (text[i] & 0xFF) != '\u0007'; i++)
        {
            switch (text[i] & 0xFF)
            {
                case 0x20:
                    width += font.charWidth((byte)' ');
                    break;

                case 0x09:
                    width += style.spaceScale * font.charWidth((byte)' ');
                    break;

                case 0x0C:
                    font = ItemSlots.getSlot(text[i + 1] & 0xFF);
                    i += 2;
                    continue;

                case 0x0D:
                    break;

                case 0x01: // color
                case 0x02:
                    i += 4;
                    continue;

                default:
                    width += font.charWidth(text[i]);
                    glyphs++;
                    break;
            }
        }

        return width + (glyphs > 0 ? (glyphs - 1) * style.letterSpacing : 0);
    }
}
