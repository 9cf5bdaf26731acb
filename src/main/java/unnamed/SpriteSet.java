package unnamed;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.Graphics;

/**
 * A set of animations: sequences of frames cut from one sheet. The level's spawn points are kept
 * in points and count.
 */
public final class SpriteSet
{
    public Sequence[] sequences;
    public Chunk[] chunks;
    public boolean loaded;
    public int source;
    public Point[] points;
    public int count;

    public final void load(int dataId, int sheetId)
    {
        chunks = new Chunk[1];
        chunks[0] = new Chunk();
        chunks[0].load(sheetId);
        loaded = true;
        rebuild(dataId);
    }

    /**
     * Reads the sequences from data resource dataId: a sequence count, then for each sequence a
     * frame count and per frame twelve shorts: sheet x, y, width, height, anchor x, y, move x, y
     * and hit box x, y, width, height.
     */
    public final void rebuild(int dataId)
    {
        source = dataId;
        Resources.open(dataId);
        sequences = new Sequence[DataReader.readShort()];
        for (int s = 0; s < sequences.length; s++)
        {
            Sequence seq = sequences[s] = new Sequence();
            seq.frameCount = DataReader.readShort();
            seq.frames = new Frame[seq.frameCount];
            for (int f = 0; f < seq.frameCount; f++)
            {
                Frame frame = seq.frames[f] = new Frame();
                frame.sheetX = DataReader.readShort();
                frame.sheetY = DataReader.readShort();
                frame.width = DataReader.readShort();
                frame.height = DataReader.readShort();
                frame.anchorX = DataReader.readShort();
                frame.anchorY = DataReader.readShort();
                frame.moveX = DataReader.readShort();
                frame.moveY = DataReader.readShort();
                frame.hitBox.x = DataReader.readShort();
                frame.hitBox.y = DataReader.readShort();
                frame.hitBox.width = DataReader.readShort();
                frame.hitBox.height = DataReader.readShort();
            }
        }
    }

    private Frame frameAt(int state, int frame)
    {
        Sequence seq = sequences[state];
        return seq.frames[frame < 0 ? 0 : frame >= seq.frameCount ? seq.frameCount - 1 : frame];
    }

    /**
     * The move that keeps the anchor of (state, frame) in place when frame 0 of next replaces it.
     * A mirrored sprite is anchored from its right edge.
     */
    public final Point transition(int state, int frame, int next, boolean mirrored)
    {
        Frame from = frameAt(state, frame);
        Frame to = sequences[next].frames[0];
        Point move = new Point();
        move.x = mirrored ? (from.width - from.anchorX) - (to.width - to.anchorX) : from.anchorX - to.anchorX;
        move.y = from.anchorY - to.anchorY;
        return move;
    }

    public final Point getAnchor(int state, int frame)
    {
        Frame f = frameAt(state, frame);
        Point anchor = new Point();
        anchor.x = f.anchorX;
        anchor.y = f.anchorY;
        return anchor;
    }

    /**
     * A new Rect: x and y the frame's move, width and height its hit box size.
     */
    public final Rect getVelocity(int state, int frame)
    {
        Frame f = frameAt(state, frame);
        Rect velocity = new Rect();
        velocity.x = f.moveX;
        velocity.y = f.moveY;
        velocity.width = f.hitBox.width;
        velocity.height = f.hitBox.height;
        return velocity;
    }

    public final void draw(Graphics g, boolean mirrored, int state, int frame, int x, int y)
    {
        Frame f = frameAt(state, frame);
        Painter.drawRegion(g, chunks[0], x, y, f.sheetX, f.sheetY, f.width, f.height, mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
    }

    public final void freeImages()
    {
        if (chunks != null)
            for (int i = 0; i < chunks.length; i++)
                chunks[i].free();
        chunks = null;
        loaded = false;
    }

    public final void freeData()
    {
        sequences = null;
    }
}
