package unnamed;

/**
 * The type of GameState2.stats, which nothing reads or writes.
 */
public final class Stats
{
}
