package unnamed;

/**
 * Marks what draws itself; SpriteManager implements it, and nothing calls through it.
 */
interface Renderable
{
}
