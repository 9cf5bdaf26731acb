package unnamed;

/**
 * The level's exit: once the player stands in the open door it leads the player out through state
 * 21, whose end sets levelState 5.
 */
public final class Scene
{
    public boolean active;
    private GameState2 game;

    public Scene(GameState2 gameState2)
    {
        game = gameState2;
    }

    /**
     * Holds the player in the doorway while it leaves.
     */
    public final void update()
    {
        if (active)
        {
            game.player.playerState.velocity.x = 0;
            game.player.playerState.velocity.y = 0;
        }
    }

    public final void checkPlayer()
    {
        PlayerState player = game.player.playerState;
        if (!active && game.layout.cells[0][0].kind == 18 && (player.state == 0 || player.state == 1)
            && GameState2.intersects(player.position, game.exitArea))
        {
            active = true;
            game.offset = game.player.animations.transition(player.state, player.frame, 21, player.mirrored);
            game.applyPlayerTransition(21, game.offset);
        }
    }
}
