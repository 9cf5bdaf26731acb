package unnamed;

/**
 * delta is the length of the current frame in milliseconds; the game loop sets it once a tick.
 */
public final class FrameTimer
{
    public long delta;

    /**
     * Returns delta without restarting the count, so it may be called several times a tick.
     */
    public final long updateTimer()
    {
        return delta;
    }
}
