/*
 * Keeps a level's grid as two row-major tables of 16-bit values, draws the visible tiles, and
 * tests actor movement against per-tile flags. A TileMap must be constructed before sweepCollision
 * runs, because the constructor allocates the static rectangles that it writes. load must fill the
 * static tables before draw or either probe reads them, and release drops all of them. In each
 * tileMeta value, the low byte (read through tileFlags) carries direction bits, and the high byte
 * (read through getMeta) carries a kind that sweepCollision can report in hitType.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileMap
{

    /**
     * Single-bit masks, so one result byte can hold any mix of blocked directions and be tested
     * with AND.
     */
    public static int DIR_TOP = 1;
    public static int DIR_BOTTOM = 2;
    public static int DIR_LEFT = 4;
    public static int DIR_RIGHT = 8;
    /**
     * tileFlags sign-extends the low byte, so a low byte of 0x80 or more reads as negative and
     * still passes the below-BLOCK_MASK test, while 16 through 127 never block.
     */
    private static int BLOCK_MASK = 16;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * Tile image numbers indexed [row][col]; 0 marks an empty cell, and any other value is one
     * more than the sheet index that draw uses.
     */
    private static short[][] tileIds;
    static short[][] tileMeta;
    private int mapCols;
    private int mapRows;
    /**
     * Kind byte of the first soft cell matched during the latest sweepCollision, or 0 if none
     * matched.
     */
    public static byte hitType;
    /**
     * Cell origin of the latest hit from the two column scans; sweepCollision resets x and y to 0
     * before scanning, but never writes width or height.
     */
    public static Rect resultRectH;
    /**
     * Cell origin of the latest hit from the two row scans; sweepCollision does not reset it, so
     * with no row hit it keeps the previous call's cell.
     */
    public static Rect resultRectV;
    /**
     * Full 16x16 cell that produced hitType; it is valid only while hitType is non-zero.
     */
    static Rect collisionRect;

    public TileMap()
    {
        resultRectH = new Rect();
        resultRectV = new Rect();
        collisionRect = new Rect();
    }

    /**
     * Reads the stage's level stream in this order: column count, row count, one skipped value,
     * then all tile ids and then all meta values, both in row-major order.
     */
    public final void load(int stage)
    {
        Resources.loadLevel(stage);
        mapCols = DataReader.readShort();
        mapRows = DataReader.readShort();
        DataReader.skip();
        mapPixelWidth = mapCols * tileWidth;
        mapPixelHeight = mapRows * tileHeight;
        // Allocated as [rows][cols], so every later lookup indexes [y][x].
        tileIds = new short[mapRows][mapCols];
        tileMeta = new short[mapRows][mapCols];
        int row = 0;
        int col = 0;
        int totalTiles = mapRows * mapCols;
                
        // Walks a single flat counter and wraps col into row. With 3 columns, i = 4 lands on row
        // 1, col 1.
        for (int i = 0; i < totalTiles; i++)
        {
            tileIds[row][col] = DataReader.readShort();
            col++;
            if (col >= mapCols)
            {
                col = 0;
                row++;
            }
        }

        row = 0;
        col = 0;
        
        for (int i = 0; i < totalTiles; i++)
        {
            tileMeta[row][col] = DataReader.readShort();
            col++;
            if (col >= mapCols)
            {
                col = 0;
                row++;
            }
        }

    }

    /**
     * Nulls the tables and rectangles, so a new TileMap and a new load are needed before drawing
     * or sweeping again.
     */
    public static void release()
    {
        tileIds = null;
        tileMeta = null;
        resultRectH = null;
        resultRectV = null;
        collisionRect = null;
    }

    /**
     * Draws only the cells under the screen, plus one cell of margin on each side.
     */
    public final void draw(Graphics g)
    {
        int scrollX = GameState2.scrollX;
        int scrollY = GameState2.scrollY;

        int startX = 0;
        int startY = 0;

        // A negative scroll is treated as 0, so the map is then drawn from its top-left corner
        // with no offset.
        if (scrollX < 0)
            scrollX = 0;
        else
        {
            startX = -scrollX;
        }

        if (scrollY < 0)
            scrollY = 0;
        else
        {
            startY = -scrollY;
        }

        // Example with scrollX 40 and 16-pixel tiles: startCol is 40/16-1 = 1, and column 2 is
        // drawn at dx = 32-40 = -8.
        int startCol = (Math.abs(scrollX) / tileWidth) - 1;
        int startRow = (Math.abs(scrollY) / tileHeight) - 1;
        int endCol = (Math.abs(scrollX) + GameState2.screenWidth) / tileWidth + 1;
        int endRow = (Math.abs(scrollY) + GameState2.screenHeight) / tileHeight + 1;

        if (startCol < 0)
            startCol = 0;
        if (startRow < 0)
            startRow = 0;

        // While running, each tile comes from its own image; otherwise it is cut from the shared
        // sheet, whose width in tiles gives the column count.
        int cols = GameState2.running ? Network.columns : (Network.tileSheet.width / tileWidth);
        
        for (int x = startCol; x <= endCol; x++)
        {
            if (x >= mapCols)
                break;
            
            for (int y = startRow; y <= endRow; y++)
            {
                if (y >= mapRows)
                    break;
                
                int tileId;
                // The stored id is one-based, so 0 becomes -1 and the cell is skipped.
                if ((tileId = tileIds[y][x] - 1) < 0) continue;
                
                // Row-major position in the sheet. With 8 columns, tileId 11 maps to source (48,
                // 16).
                int sx = (tileId % cols) * tileWidth;
                int sy = (tileId / cols) * tileWidth;
                int dx = x * tileWidth + startX;
                int dy = y * tileHeight + startY;
                
                if (GameState2.running)
                    Painter.drawRegion(g, Network.tileImages[tileId], dx, dy, 0, 0, tileWidth, tileHeight, 0);
                else
                    Painter.drawRegion(g, Network.tileSheet, dx, dy, sx, sy, tileWidth, tileHeight, 0);
            }
        }
    }

    /**
     * Runs four scans: two over columns, each using the row span of the moved box, and two over
     * rows, each using the column span. Each scan keeps the nearest cell that carries its
     * direction bit, and the first soft cell whose kind suits moveType. It returns the OR of the
     * bits found.
     */
    public static byte sweepCollision(Rect actorBox, Rect velocity, int moveType)
    {
        byte resultFlags = 0;
        short tileMetaVal = 0;
        resultRectH.x = 0;
        resultRectH.y = 0;
        // hitType is cleared here, and the soft checks below fire only while it is still 0, so
        // only the first match across all four scans is kept.
        hitType = 0;

        // ===== COLUMNS, SCANNING LEFT =====
        short rightCol = (short) (actorBox.x / tileWidth);
        // Example with box x 40, width 12, and velocity x -10, width 12: columns 40/16 = 2 down to
        // 30/16 = 1 are scanned, nearest first.
        short rightColEnd = (short) ((actorBox.x + actorBox.width + velocity.x - velocity.width) / tileWidth);
        short rightRowStart = (short) ((actorBox.y + velocity.y) / tileHeight);
        short rightRowEnd = (short) ((actorBox.y + velocity.y + velocity.height - 1) / tileHeight);
        int rightBlocked = 0;
        int rightSoftHit = 0;

        for (; rightCol >= rightColEnd; rightCol--)
        {
            for (short rowOffset = rightRowEnd; rowOffset >= rightRowStart; rowOffset--)
            {
                int row = rowOffset;
                int col = rightCol;
                
                // Cells outside the map are never indexed, so negative or oversized box
                // coordinates cannot throw; they count as empty.
                if (col < mapPixelWidth / tileWidth && row < mapPixelHeight / tileHeight 
                    && col >= 0 && row >= 0)
                {
                    tileMetaVal = tileMeta[row][col];
                }
                else
                    tileMetaVal = 0;
                
                byte blockFlags;
                // A cell blocks only when its low byte is below BLOCK_MASK and has the tested
                // direction bit. The `*Blocked` latch keeps the nearest matching cell in the
                // result rectangle; rows are scanned from the bottom, so a wall beside a rising
                // actor is reported level with it, not above its head.
                if ((blockFlags = tileFlags(tileMetaVal)) < BLOCK_MASK && rightBlocked == 0 
                    && (blockFlags & DIR_RIGHT) == DIR_RIGHT)
                {
                    resultFlags = (byte) (resultFlags | DIR_RIGHT);
                    resultRectH.x = rightCol * tileWidth;
                    resultRectH.y = row * tileHeight;
                    rightBlocked = 1;
                }

                // Any non-zero kind byte is considered, but only matching pairs are kept: moveType
                // 2 takes kind 1, moveType 3 takes kinds 2 or 3, and any other moveType never sets
                // hitType.
                if (rightSoftHit == 0 && hitType == 0 && getMeta(tileMetaVal) > 0)
                {
                    byte metaFlags = getMeta(tileMetaVal);
                    if (moveType == 2 && metaFlags == 1 || moveType == 3 && (metaFlags == 2 || metaFlags == 3))
                        hitType = metaFlags;
                    
                    if (hitType > 0)
                    {
                        collisionRect.x = rightCol * tileWidth;
                        collisionRect.y = row * tileHeight;
                        collisionRect.width = tileWidth;
                        collisionRect.height = tileHeight;
                        rightSoftHit = 1;
                    }
                }

                // This leaves only the row loop. The column loop runs on, but both latches stop
                // any further writes.
                if (rightBlocked != 0 && rightSoftHit != 0)
                    break;
            }
        }

        // ===== COLUMNS, SCANNING RIGHT =====
        short leftCol = (short) ((actorBox.x + actorBox.width) / tileWidth);
        // Scans from the column under the box's right edge rightward to the column reached by the
        // velocity span.
        short leftColEnd = (short) ((actorBox.x + velocity.x + velocity.width) / tileWidth);
        short leftRowStart = (short) ((actorBox.y + velocity.y) / tileHeight);
        short leftRowEnd = (short) ((actorBox.y + velocity.y + velocity.height - 1) / tileHeight);
        int leftBlocked = 0;
        int leftSoftHit = 0;

        for (; leftCol <= leftColEnd; leftCol++)
        {
            for (short rowOffset = leftRowEnd; rowOffset >= leftRowStart; rowOffset--)
            {
                int row = rowOffset;
                int col = leftCol;
                
                if (col < mapPixelWidth / tileWidth && row < mapPixelHeight / tileHeight 
                    && col >= 0 && row >= 0)
                {
                    tileMetaVal = tileMeta[row][col];
                }
                else
                    tileMetaVal = 0;
                
                byte blockFlags;
                // This scan tests and reports the DIR_BOTTOM bit and writes its hit into
                // resultRectH.
                if ((blockFlags = tileFlags(tileMetaVal)) < BLOCK_MASK && leftBlocked == 0 
                    && (blockFlags & DIR_BOTTOM) == DIR_BOTTOM)
                {
                    resultFlags = (byte) (resultFlags | DIR_BOTTOM);
                    resultRectH.x = leftCol * tileWidth;
                    resultRectH.y = row * tileHeight;
                    leftBlocked = 1;
                }

                if (leftSoftHit == 0 && hitType == 0 && getMeta(tileMetaVal) > 0)
                {
                    byte metaFlags = getMeta(tileMetaVal);
                    if (moveType == 2 && metaFlags == 1 || moveType == 3 && (metaFlags == 2 || metaFlags == 3))
                        hitType = metaFlags;
                    
                    if (hitType > 0)
                    {
                        collisionRect.x = leftCol * tileWidth;
                        collisionRect.y = row * tileHeight;
                        collisionRect.width = tileWidth;
                        collisionRect.height = tileHeight;
                        leftSoftHit = 1;
                    }
                }

                if (leftBlocked != 0 && leftSoftHit != 0)
                    break;
            }
        }

        // ===== ROWS, SCANNING UP =====
        short topRow = (short) (actorBox.y / tileHeight);
        // Scans from the row of the box's top edge up to the row reached by velocity.y, with
        // columns from left to right.
        short topRowEnd = (short) ((actorBox.y + velocity.y) / tileHeight);
        short topColStart = (short) (actorBox.x / tileWidth);
        short topColEnd = (short) ((actorBox.x + velocity.x + velocity.width) / tileWidth);
        int topBlocked = 0;
        int topSoftHit = 0;

        for (; topRow >= topRowEnd; topRow--)
        {
            for (short colOffset = topColStart; colOffset <= topColEnd; colOffset++)
            {
                int row = topRow;
                int col = colOffset;
                
                if (col < mapPixelWidth / tileWidth && row < mapPixelHeight / tileHeight 
                    && col >= 0 && row >= 0)
                {
                    tileMetaVal = tileMeta[row][col];
                }
                else
                    tileMetaVal = 0;
                
                byte blockFlags;
                // This scan tests DIR_LEFT and records its hit in resultRectV.
                if ((blockFlags = tileFlags(tileMetaVal)) < BLOCK_MASK && topBlocked == 0 
                    && (blockFlags & DIR_LEFT) == DIR_LEFT)
                {
                    resultFlags = (byte) (resultFlags | DIR_LEFT);
                    resultRectV.x = col * tileWidth;
                    resultRectV.y = row * tileHeight;
                    topBlocked = 1;
                }

                if (topSoftHit == 0 && hitType == 0 && getMeta(tileMetaVal) > 0)
                {
                    byte metaFlags = getMeta(tileMetaVal);
                    if (moveType == 2 && metaFlags == 1 || moveType == 3 && (metaFlags == 2 || metaFlags == 3))
                        hitType = metaFlags;
                    
                    if (hitType > 0)
                    {
                        collisionRect.x = col * tileWidth;
                        collisionRect.y = row * tileHeight;
                        collisionRect.width = tileWidth;
                        collisionRect.height = tileHeight;
                        topSoftHit = 1;
                    }
                }

                if (topBlocked != 0 && topSoftHit != 0)
                    break;
            }
        }

        // ===== ROWS, SCANNING DOWN =====
        short bottomRow = (short) ((actorBox.y + actorBox.height + 1) / tileHeight);
        // The start row is taken one pixel below the box's bottom edge, so the floor directly
        // under an actor resting on a tile boundary is found.
        short bottomRowEnd = (short) ((actorBox.y + velocity.y + velocity.height) / tileHeight);
        short bottomColStart = (short) (actorBox.x / tileWidth);
        short bottomColEnd = (short) ((actorBox.x + velocity.x + velocity.width) / tileWidth);
        int bottomBlocked = 0;
        int bottomSoftHit = 0;

        for (; bottomRow <= bottomRowEnd; bottomRow++)
        {
            for (short colOffset = bottomColStart; colOffset <= bottomColEnd; colOffset++)
            {
                int row = bottomRow;
                int col = colOffset;
                
                if (col < mapPixelWidth / tileWidth && row < mapPixelHeight / tileHeight 
                    && col >= 0 && row >= 0)
                {
                    tileMetaVal = tileMeta[row][col];
                }
                else
                    tileMetaVal = 0;
                
                byte blockFlags;
                // This scan tests DIR_TOP and records its hit in resultRectV. When both row scans
                // hit, this later write wins.
                if ((blockFlags = tileFlags(tileMetaVal)) < BLOCK_MASK && bottomBlocked == 0 
                    && (blockFlags & DIR_TOP) == DIR_TOP)
                {
                    resultFlags = (byte) (resultFlags | DIR_TOP);
                    resultRectV.x = col * tileWidth;
                    resultRectV.y = row * tileHeight;
                    bottomBlocked = 1;
                }

                if (bottomSoftHit == 0 && hitType == 0 && getMeta(tileMetaVal) > 0)
                {
                    byte metaFlags = getMeta(tileMetaVal);
                    if (moveType == 2 && metaFlags == 1 || moveType == 3 && (metaFlags == 2 || metaFlags == 3))
                        hitType = metaFlags;
                    
                    if (hitType > 0)
                    {
                        collisionRect.x = col * tileWidth;
                        collisionRect.y = row * tileHeight;
                        collisionRect.width = tileWidth;
                        collisionRect.height = tileHeight;
                        bottomSoftHit = 1;
                    }
                }

                if (bottomBlocked != 0 && bottomSoftHit != 0)
                    break;
            }
        }

        // hitType, collisionRect and the result rectangles are static, so callers must read them
        // before the next sweep.
        return resultFlags;
    }

    /**
     * Checks one cell, at the box's top-left corner moved by velocity and one pixel lower, and
     * reports only its DIR_TOP and DIR_LEFT bits. It writes no shared state.
     */
    public static byte probeBlocking(Rect actorBox, Point velocity)
    {
        byte resultFlags = 0;
        short tileMetaVal = 0;
        
        // Integer division truncates toward zero, so pixel coordinates from -15 to -1 still map to
        // column or row 0, not to -1.
        short col = (short) ((actorBox.x + velocity.x) / tileWidth);
        short row = (short) ((actorBox.y + velocity.y + 1) / tileHeight);

        if (col < mapPixelWidth / tileWidth && row < mapPixelHeight / tileHeight 
            && col >= 0 && row >= 0)
        {
            tileMetaVal = tileMeta[row][col];
        }

        byte blockFlags;
        if ((blockFlags = tileFlags(tileMetaVal)) < BLOCK_MASK)
        {
            if ((blockFlags & DIR_TOP) == DIR_TOP)
                resultFlags |= DIR_TOP;
            if ((blockFlags & DIR_LEFT) == DIR_LEFT)
                resultFlags |= DIR_LEFT;
        }

        return resultFlags;
    }

    /**
     * Shifting right by 8 keeps the high byte. For 0x0205 the result is 2, and tileFlags of the
     * same value gives 5.
     */
    public static byte getMeta(short packed)
    {
        return (byte) (packed >> 8);
    }

    /**
     * The cast to short drops the high byte, and the arithmetic shift back sign-extends the low
     * byte. For 0x01F0 the result is -16, which passes the below-BLOCK_MASK test.
     */
    public static byte tileFlags(short packed)
    {
        return (byte) ((short) (packed << 8) >> 8);
    }
}
