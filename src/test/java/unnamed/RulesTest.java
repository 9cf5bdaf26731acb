package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules the game rests on, through the classes as the game joins them.
 */
public class RulesTest
{
    private static short[][] map()
    {
        new TileMap();
        TileMap.tileMeta = new short[10][10];
        TileMap.mapPixelWidth = 160;
        TileMap.mapPixelHeight = 160;
        for (int c = 0; c < 10; c++)
            TileMap.tileMeta[8][c] = 15;
        return TileMap.tileMeta;
    }

    private static Rect rect(int x, int y, int w, int h)
    {
        Rect r = new Rect();
        r.setOrigin(x, y);
        r.setSize(w, h);
        return r;
    }

    @Test
    public void sweepFindsFloorsWallsCeilingsAndMarkers()
    {
        short[][] meta = map();
        for (int r = 0; r < 8; r++)
            meta[r][6] = 15;
        meta[2][2] = 15;
        meta[5][4] = 3 << 8;
        // A box resting on row 8 meets the floor; the row found is in resultRectV.
        assertEquals(TileMap.DIR_TOP, TileMap.sweepCollision(rect(32, 88, 20, 40), rect(0, 0, 20, 40), 1));
        assertEquals(128, TileMap.resultRectV.y);
        assertEquals(32, TileMap.resultRectV.x);
        // Moving right into column 6 reports DIR_BOTTOM with the wall's column in resultRectH.
        assertEquals(TileMap.DIR_BOTTOM, TileMap.sweepCollision(rect(70, 40, 20, 40), rect(8, 0, 20, 40), 1) & ~TileMap.DIR_TOP & ~TileMap.DIR_LEFT);
        assertEquals(96, TileMap.resultRectH.x);
        // Moving left from beside the wall reports DIR_RIGHT.
        assertEquals(TileMap.DIR_RIGHT, TileMap.sweepCollision(rect(112, 40, 20, 40), rect(-8, 0, 20, 40), 1) & TileMap.DIR_RIGHT);
        // Rising into row 2 meets the ceiling.
        assertEquals(TileMap.DIR_LEFT, TileMap.sweepCollision(rect(32, 40, 20, 40), rect(0, -8, 20, 40), 1) & TileMap.DIR_LEFT);
        assertEquals(32, TileMap.resultRectV.y);
        // Markers are soft hits for enemies (move type 3) only, and never block.
        assertEquals(0, TileMap.sweepCollision(rect(40, 72, 20, 16), rect(8, 0, 20, 16), 3) & (TileMap.DIR_RIGHT | TileMap.DIR_BOTTOM));
        assertEquals(3, TileMap.hitType);
        assertEquals(64, TileMap.collisionRect.x);
        TileMap.sweepCollision(rect(40, 72, 20, 16), rect(8, 0, 20, 16), 1);
        assertEquals(0, TileMap.hitType);
        // Low bytes of 16 or more never block.
        meta[8][1] = 0x1F;
        Point down = new Point();
        assertEquals(0, TileMap.probeBlocking(rect(16, 88, 20, 40), down));
        meta[8][3] = (short) TileMap.DIR_TOP;
        assertEquals(TileMap.DIR_TOP, TileMap.probeBlocking(rect(48, 127, 20, 40), down));
        assertEquals(TileMap.DIR_TOP | TileMap.DIR_LEFT, TileMap.probeBlocking(rect(36, 31, 4, 4), down));
    }

    @Test
    public void collisionFlagsAndIntersection()
    {
        // Resting on top counts as intersecting; touching side by side does not.
        assertTrue(GameState2.intersects(rect(0, 0, 10, 10), rect(0, 10, 10, 10)));
        assertFalse(GameState2.intersects(rect(0, 0, 10, 10), rect(10, 0, 10, 10)));
        assertEquals(2 | 16 | 32, GameState2.getCollisionFlags(rect(0, 5, 10, 10), rect(0, 10, 20, 10)));
        assertEquals(1, GameState2.getCollisionFlags(rect(0, 12, 10, 4), rect(5, 10, 20, 10)));
        assertEquals(8, GameState2.getCollisionFlags(rect(20, 12, 10, 4), rect(5, 10, 20, 10)));
        assertEquals(0, GameState2.getCollisionFlags(rect(0, 0, 10, 10), rect(30, 30, 5, 5)));
    }

    @Test
    public void stringsAreCountedAndLoadedLineByLine() throws Exception
    {
        Phone.menu();
        int count = GameState2.countStrings(StringResources.english);
        assertEquals(135, count);
        String[] strings = new String[count];
        GameState2.loadStrings(StringResources.english, strings);
        assertEquals("Press any key", strings[13]);
        assertEquals("Level complete!\nWell done.", strings[TextIds.finishedMessage]);
        assertEquals(6, GameState2.countStrings(35840));
    }

    @Test
    public void unitsRecordsReadThroughTheSharedReader() throws Exception
    {
        Phone.menu();
        GameState2.selection = 2;
        SpriteManager grid = new SpriteManager(new GameState2());
        grid.loadUnits(13312 + 2);
        assertEquals(2, grid.unitCount);
        Unit enemy = grid.units[0];
        Unit boss = grid.units[1];
        assertEquals(640, enemy.bounds.x);
        assertEquals(456, enemy.bounds.y);
        assertEquals(30, enemy.bounds.width);
        assertEquals(1, enemy.aiType);
        assertFalse(enemy.active);
        assertEquals(1, enemy.timers.length);
        assertEquals(1, boss.team);
        assertEquals(48, boss.bounds.height);
        assertTrue(boss.active);
        assertEquals(25, boss.health);
        assertEquals(2, boss.timers.length);
    }

    @Test
    public void transitionKeepsTheAnchorStill() throws Exception
    {
        Phone.menu();
        SpriteSet set = new SpriteSet();
        set.load(8192, 8194);
        // Idle is 30 wide, the air attack 40; both anchor 15 px from the facing side's back.
        Point move = set.transition(0, 0, 12, false);
        assertEquals(0, move.x);
        assertEquals(0, move.y);
        move = set.transition(0, 0, 12, true);
        int x = 100;
        assertEquals(x + 30 - 15, x + move.x + 40 - 15);
        assertEquals(-10, move.x);
        Rect velocity = set.getVelocity(2, 1);
        assertEquals(-16, velocity.y);
        assertEquals(20, velocity.width);
    }

    @Test
    public void richTextMeasuresThroughControlCodes() throws Exception
    {
        Phone.menu();
        RichText text = new RichText(GameState2.viewport);
        Font font = ItemSlots.getSlot(0);
        int ab = font.charWidth((byte) 'A') + font.charWidth((byte) 'B') + 1;
        assertEquals(ab, text.measureText("AB".getBytes(), 0));
        assertEquals(ab, text.measureText("\u0001\u00ff\u0000\u0000=AB".getBytes("ISO-8859-1"), 0));
        assertEquals(ab, text.measureText("AB\nWIDER LINE".getBytes(), 0));
        assertEquals(4 * font.charWidth((byte) ' '), text.measureText("\t".getBytes(), 0));
        Font second = ItemSlots.getSlot(1);
        assertEquals(second.charWidth((byte) 'W'), text.measureText("\u000C\u0001=W".getBytes(), 0));
    }

    @Test
    public void menuLayoutAndSelectionWrap() throws Exception
    {
        Phone.menu();
        ScrollMenu menu = new ScrollMenu();
        menu.setItemCount(2);
        int[] rows = { 2, 3, 4, 5 };
        menu.setItem(0, rows, null, 10, -1, 4, -1, -1, 0, -1);
        menu.layoutColumns(4);
        menu.setVisibleItems(0, rows, 4);
        int pitch = menu.cells[1].y - menu.cells[0].y;
        assertTrue(pitch > 0);
        assertEquals(pitch, menu.cells[2].y - menu.cells[1].y);
        for (int i = 0; i < 3; i++)
            menu.selectNext(0);
        assertEquals(3, menu.items[0].selected);
        menu.selectNext(0);
        assertEquals(0, menu.items[0].selected);
        menu.selectPrev(0);
        assertEquals(3, menu.items[0].selected);
    }

    @Test
    public void eachGlyphHoldsOnlyItsOwnCharacter() throws Exception
    {
        Phone.menu();
        Font font = ItemSlots.getSlot(1);
        // The dialog font's resource asks for the phone's small plain face.
        javax.microedition.lcdui.Font face = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, 0, 8);
        for (int c = 32; c < 128; c++)
        {
            Image glyph = Font.glyphImages[0][font.glyphIndex[c]];
            int w = glyph.getWidth();
            int h = glyph.getHeight();
            Image alone = Image.createImage(w, h);
            Graphics g = alone.getGraphics();
            g.setFont(face);
            g.setColor(0);
            g.drawChar((char) c, 0, 0, Graphics.TOP | Graphics.LEFT);
            int[] drawn = new int[w * h];
            int[] held = new int[w * h];
            alone.getRGB(drawn, 0, w, 0, 0, w, h);
            glyph.getRGB(held, 0, w, 0, 0, w, h);
            for (int i = 0; i < w * h; i++)
                assertEquals("glyph " + (char) c, (drawn[i] & 0xFF) < 128, held[i] >>> 24 != 0);
        }
    }

    @Test
    public void recolouredBossSheetDecodes() throws Exception
    {
        Phone.menu();
        GameState2.selection = 5;
        SpriteManager grid = new SpriteManager(new GameState2());
        grid.setStage((byte) 5);
        Image sheet = grid.layers[1].chunks[0].image;
        int[] pixels = new int[sheet.getWidth() * sheet.getHeight()];
        sheet.getRGB(pixels, 0, sheet.getWidth(), 0, 0, sheet.getWidth(), sheet.getHeight());
        int stage5 = 0;
        for (int i = 0; i < pixels.length; i++)
        {
            int rgb = pixels[i] & 0xFFFFFF;
            assertFalse(rgb == 330538 || rgb == 921658 || rgb == 2238296 || rgb == 3949166);
            if (rgb == 6171 || rgb == 6706 || rgb == 2111558 || rgb == 3754849)
                stage5++;
        }
        assertTrue(stage5 > 0);
        assertEquals(7, grid.layers[1].sequences.length);
    }
}
