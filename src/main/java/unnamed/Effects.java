package unnamed;

/**
 * The level's items: blocks (team 0) that the player pushes in states 13 to 18 and stands on, and
 * shield pick-ups (team 1).
 */
public final class Effects
{
    public Unit[] items;
    /**
     * Set while the player stands on a block, so GameState leaves the floor to it.
     */
    public boolean holding;
    private GameState2 game;

    public Effects(GameState2 gameState2)
    {
        game = gameState2;
        items = new Unit[0];
    }

    /**
     * Reports the first block touching the player on the side it faces, with the player's
     * hitDetected and targetIndex; holding the key away from the block lets go of it.
     */
    public final void checkTargets()
    {
        PlayerState player = game.player.playerState;
        if (player.mirrored ? game.player.rightHeld : game.player.leftHeld)
            return;
        for (byte i = 0; i < items.length; i++)
        {
            Rect block = items[i].bounds;
            if (items[i].team != 0)
                continue;
            int gap = player.mirrored ? player.position.x - (block.x + block.width) : block.x - (player.position.x + player.position.width);
            if (gap >= -4 && gap <= 4 && player.position.y < block.y + block.height && player.position.y + player.position.height > block.y)
            {
                game.player.hitDetected = true;
                game.player.targetIndex = i;
                return;
            }
        }
    }

    /**
     * The block being pushed takes the player's push step.
     */
    public final void update()
    {
        for (int i = 0; i < items.length; i++)
            items[i].movement.x = 0;
        PlayerState player = game.player.playerState;
        if ((player.state == 14 || player.state == 15) && game.player.targetIndex < items.length)
            items[game.player.targetIndex].movement.x = player.velocity.x;
    }

    /**
     * Moves each block by its step unless a wall stands in the way.
     */
    public final void updatePositions()
    {
        for (int i = 0; i < items.length; i++)
        {
            Unit block = items[i];
            if (block.movement.x == 0)
                continue;
            Rect step = new Rect();
            step.x = block.movement.x;
            step.width = block.bounds.width;
            step.height = block.bounds.height;
            byte sides = TileMap.sweepCollision(block.bounds, step, 1);
            if (step.x < 0 && (sides & TileMap.DIR_RIGHT) != 0 || step.x > 0 && (sides & TileMap.DIR_BOTTOM) != 0)
                block.movement.x = 0;
            else
                block.bounds.x += block.movement.x;
        }
    }

    /**
     * Lands the player on blocks and keeps it out of their sides; a shield pick-up the player
     * touches turns the shield on.
     */
    public final void checkCollisions()
    {
        PlayerState player = game.player.playerState;
        holding = false;
        for (int i = 0; i < items.length; i++)
        {
            Unit item = items[i];
            Rect box = item.bounds;
            if (item.dead)
                continue;
            if (item.team == 1)
            {
                if (GameState2.intersects(player.position, box))
                {
                    item.dead = true;
                    GameState.shieldActive = true;
                    player.shield = 100;
                }
                continue;
            }
            int nextX = player.position.x + player.velocity.x;
            int bottom = player.position.y + player.position.height;
            if (nextX + player.position.width <= box.x || nextX >= box.x + box.width)
                continue;
            if (bottom <= box.y && bottom + player.velocity.y >= box.y)
            {
                // Lands on the top, or stays standing there.
                player.velocity.y = box.y - bottom;
                holding = true;
                if (player.state == 3 || player.state == 5 || player.state == 7)
                {
                    game.offset = game.player.animations.transition(player.state, player.frame, 0, player.mirrored);
                    game.applyPlayerTransition(0, game.offset);
                }
            }
            else if (bottom > box.y && player.position.y < box.y + box.height)
            {
                // Stops against the side it is on, also when a wider frame reaches into the block.
                player.velocity.x = nextX + player.position.width / 2 < box.x + box.width / 2 ? box.x - (player.position.x + player.position.width) : box.x + box.width - player.position.x;
            }
        }
    }
}
