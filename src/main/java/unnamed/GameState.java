/*
 * Runs one player character: it turns held-key flags into numbered animation states, advances
 * those states each tick, moves the character and keeps it out of solid tiles, and draws it. Input
 * is read first in dispatchEvents; update then advances the frame, derives velocity from the
 * animation, adds state-driven motion, lets the scene and effects update, resolves tile
 * collisions, checks attack hits on enemies, and only then moves the position. State changes
 * mostly go through animations.transition, whose result is stored in game.offset and handed to
 * game.applyPlayerTransition. The timers, lives and protection flags are static, so every instance
 * shares them and setupLevel leaves most of them untouched. initialize must run before reset,
 * update or render, and again after release.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameState
{

    /**
     * Keeps the owning GameState2, through which every transition, effect, enemy grid, scene and
     * spawn-point lookup in this class is reached.
     */
    public GameState(GameState2 gameState2)
    {
        game = gameState2;
    }

    /**
     * playerImage is loaded only when absent, so it survives repeated initialize calls; animations
     * and playerState are rebuilt every time. The load must precede setupLevel, which reads frame
     * sizes from animations.sequences.
     */
    public final void initialize()
    {
        if(playerImage == null)
        {
            playerImage = new Chunk();
            playerImage.load(6153);
        }
        animations = new SpriteSet();
        playerState = new PlayerState();
        // setupLevel indexes animations.sequences by the start state, so these sequences must be
        // loaded before it runs.
        animations.load(8192, 8194);
        setupLevel();
    }

    /**
     * Reuses the animations and playerState created by initialize, so it is only usable after
     * initialize and before release.
     */
    public final void reset()
    {
        setupLevel();
    }

   /**
    * The animations reference is kept after its images and data are freed, but playerState becomes
    * null, so update, render and reset all need a fresh initialize before use.
    */
   public final void release()
   {
      if(animations != null)
      {
         animations.freeImages();
         animations.freeData();
      }
      if(playerState != null)
      {
         playerState.position = null;
         playerState.velocity = null;
         playerState = null;
      }
      if(playerImage != null)
      {
         playerImage.free();
         playerImage = null;
      }
   }

    /**
     * Puts the player into start state 22 at a per-level tile position with full energy, no shield
     * and two spare lives. It clears the instance input flags but not the static timers,
     * invincibility, shield flag or spawn index, so those carry over from the previous run.
     */
    private void setupLevel()
    {
        leftHeld = false;
        rightHeld = false;
        jumpHeld = false;
        actionHeld = false;
        attackPressed = false;
        hitDetected = false;
        // State 22 refills energy every tick in update and, when its animation ends, moves to
        // state 0 with 2000 ms of invincibility.
        playerState.state = 22;
        playerState.direction = 0;
        playerState.frame = 0;
        playerState.energy = 100;
        playerState.shield = 0;
        // Each finished death animation decrements lives and picks levelState 2 while the count
        // stays at zero or above, otherwise 3; starting from 2, the counts run 1, 0 and then -1,
        // so the third death takes the other branch.
        lives = 2;
        playerState.mirrored = false;
        // Each case sizes the player from frame 0 of the start state and converts a tile column
        // and row to pixels; a level outside 0 to 9 leaves the position untouched.
        switch(GameState2.selection)
        {
        case 0:
            playerState.position.width = animations.sequences[playerState.state].frames[0].width;
            playerState.position.height = animations.sequences[playerState.state].frames[0].height;
            playerState.position.x = 2 * TileMap.tileWidth;
            // The row is the one the feet rest on, so the frame height is subtracted; with a
            // tileHeight of 16 and a 40-pixel frame, level 0 puts y at 44 * 16 - 40 = 664.
            playerState.position.y = 44 * TileMap.tileHeight - playerState.position.height;
            // velocity now refers to the same Rect as position; update replaces it in
            // updateFrameBox before any motion is added.
            playerState.velocity = playerState.position;
            return;

        case 1:
            playerState.position.width = animations.sequences[playerState.state].frames[0].width;
            playerState.position.height = animations.sequences[playerState.state].frames[0].height;
            playerState.position.x = 2 * TileMap.tileWidth;
            playerState.position.y = 34 * TileMap.tileHeight - playerState.position.height;
            playerState.velocity = playerState.position;
            return;

        case 2:
            playerState.position.width = animations.sequences[playerState.state].frames[0].width;
            playerState.position.height = animations.sequences[playerState.state].frames[0].height;
            playerState.position.x = 15 * TileMap.tileWidth;
            playerState.position.y = 31 * TileMap.tileHeight - playerState.position.height;
            playerState.velocity = playerState.position;
            return;

        case 3:
            playerState.position.width = animations.sequences[playerState.state].frames[0].width;
            playerState.position.height = animations.sequences[playerState.state].frames[0].height;
            playerState.position.x = 2 * TileMap.tileWidth;
            playerState.position.y = 28 * TileMap.tileHeight - playerState.position.height;
            playerState.velocity = playerState.position;
            return;

        case 4:
            playerState.position.width = animations.sequences[playerState.state].frames[0].width;
            playerState.position.height = animations.sequences[playerState.state].frames[0].height;
            playerState.position.x = 3 * TileMap.tileWidth;
            playerState.position.y = 61 * TileMap.tileHeight - playerState.position.height;
            playerState.velocity = playerState.position;
            return;

        case 5:
            playerState.position.width = animations.sequences[playerState.state].frames[0].width;
            playerState.position.height = animations.sequences[playerState.state].frames[0].height;
            playerState.position.x = 1 * TileMap.tileWidth;
            playerState.position.y = 57 * TileMap.tileHeight - playerState.position.height;
            playerState.velocity = playerState.position;
            return;

        case 6:
            playerState.position.width = animations.sequences[playerState.state].frames[0].width;
            playerState.position.height = animations.sequences[playerState.state].frames[0].height;
            playerState.position.x = 2 * TileMap.tileWidth;
            playerState.position.y = 35 * TileMap.tileHeight - playerState.position.height;
            playerState.velocity = playerState.position;
            return;

        case 7:
            playerState.position.width = animations.sequences[playerState.state].frames[0].width;
            playerState.position.height = animations.sequences[playerState.state].frames[0].height;
            playerState.position.x = 2 * TileMap.tileWidth;
            playerState.position.y = 26 * TileMap.tileHeight - playerState.position.height;
            playerState.velocity = playerState.position;
            return;

        case 8:
            // Level 8 is the only start facing left, so both direction and the mirrored drawing
            // flag are set before the shared sizing code.
            playerState.direction = 1;
            playerState.mirrored = true;
            playerState.position.width = animations.sequences[playerState.state].frames[0].width;
            playerState.position.height = animations.sequences[playerState.state].frames[0].height;
            playerState.position.x = 81 * TileMap.tileWidth;
            playerState.position.y = 27 * TileMap.tileHeight - playerState.position.height;
            playerState.velocity = playerState.position;
            return;

        case 9:
            playerState.position.width = animations.sequences[playerState.state].frames[0].width;
            playerState.position.height = animations.sequences[playerState.state].frames[0].height;
            playerState.position.x = 76 * TileMap.tileWidth;
            playerState.position.y = 18 * TileMap.tileHeight - playerState.position.height;
            playerState.velocity = playerState.position;
            break;
        }
    }

    /**
     * Translates the held-key flags into state changes; right is tested before left, so right wins
     * when both are held. Turning happens in two calls: pressing the opposite direction while
     * running (state 1, direction 1) flips direction to 0 and drops to idle, and the next call,
     * with the key still held, sees direction 0 and state 0 and starts running.
     */
    public final void dispatchEvents()
    {
        if(rightHeld)
        {
            if(playerState.direction == 0)
            {
                if(playerState.state == 0)
                {
                    game.offset = animations.transition(0, playerState.frame, 1, playerState.mirrored);
                    game.applyPlayerTransition(1, game.offset);
                }
            } else
            {
                // In these ground and air states the facing flips at once, without a transition,
                // so jumps and falls can change facing in mid-air.
                if(playerState.state == 0 || playerState.state == 1 || playerState.state == 2 || playerState.state == 3 || playerState.state == 4 || playerState.state == 5 || playerState.state == 7)
                {
                    playerState.direction = 0;
                    playerState.mirrored = false;
                }
                if(playerState.state == 0 || playerState.state == 1)
                {
                    game.offset = animations.transition(playerState.state, playerState.frame, 0, playerState.mirrored);
                    game.applyPlayerTransition(0, game.offset);
                }
            }
        } else
        if(leftHeld)
            if(playerState.direction == 1)
            {
                if(playerState.state == 0)
                {
                    game.offset = animations.transition(0, playerState.frame, 1, playerState.mirrored);
                    game.applyPlayerTransition(1, game.offset);
                }
            } else
            {
                if(playerState.state == 0 || playerState.state == 1 || playerState.state == 2 || playerState.state == 3 || playerState.state == 4 || playerState.state == 5 || playerState.state == 7)
                {
                    playerState.direction = 1;
                    playerState.mirrored = true;
                }
                if(playerState.state == 0 || playerState.state == 1)
                {
                    game.offset = animations.transition(playerState.state, playerState.frame, 0, playerState.mirrored);
                    game.applyPlayerTransition(0, game.offset);
                }
            }
        // With neither direction held a running player returns to idle.
        if(!leftHeld && !rightHeld && playerState.state == 1)
        {
            game.offset = animations.transition(playerState.state, playerState.frame, 0, playerState.mirrored);
            game.applyPlayerTransition(0, game.offset);
        }
        // A jump starts only from idle or run; jumpHeld is cleared either way, so a held key does
        // not start a second jump after landing.
        if(jumpHeld)
        {
            if(playerState.state == 1 || playerState.state == 0)
            {
                onGround = false;
                game.offset = animations.transition(playerState.state, playerState.frame, 2, playerState.mirrored);
                game.applyPlayerTransition(2, game.offset);
            }
            // Clearing onGround matters because resolveCollisions zeroes vertical speed for states
            // 2 and 4 while onGround is set.
            jumpHeld = false;
        }
        if(attackPressed)
        {
            // This class never sets hitDetected to true itself, so after this reset only
            // checkTargets can raise it, along with targetIndex, which is read below.
            hitDetected = false;
            if(playerState.state == 0)
                game.effects.checkTargets();
            if(hitDetected)
            {
                // The target is kept only when the player's bottom edge lies within the target's
                // vertical span; for a target at y 100 with height 50, the bottom edge must be
                // between 100 and 150.
                int startY = game.effects.items[targetIndex].bounds.y;
                int targetHeight = game.effects.items[targetIndex].bounds.height;
                if(playerState.position.y + playerState.position.height < startY || playerState.position.y + playerState.position.height > startY + targetHeight)
                    hitDetected = false;
            }
            // Priority order: idle with a valid target enters state 13, otherwise idle or run
            // starts the ground attack 8, and the airborne states 2, 3, 7, 4 and 5 start the air
            // attack 12 only once the cooldown has run out.
            if(playerState.state == 0 && hitDetected)
            {
                game.offset = animations.transition(playerState.state, playerState.frame, 13, playerState.mirrored);
                game.applyPlayerTransition(13, game.offset);
                // The flag is raised only on level 0, the first time this branch runs there.
                if(GameState2.selection == 0 && !TextIds.hintShown[4])
                    TextIds.hintShown[4] = true;
            } else
            if(playerState.state == 1 || playerState.state == 0)
            {
                game.offset = animations.transition(playerState.state, playerState.frame, 8, playerState.mirrored);
                game.applyPlayerTransition(8, game.offset);
            } else
            if((playerState.state == 2 || playerState.state == 3 || playerState.state == 7 || playerState.state == 4 || playerState.state == 5) && attackCooldown <= 0L)
            {
                game.offset = animations.transition(playerState.state, playerState.frame, 12, playerState.mirrored);
                game.applyPlayerTransition(12, game.offset);
                // Arms a 700 ms cooldown that update counts down, so repeated presses in the air
                // are ignored until it reaches zero.
                attackCooldown = 700L;
            }
            // The press is consumed whether or not any branch acted, so a press in a state with no
            // attack is dropped.
            attackPressed = false;
        }
        // States 13 to 15, 17 and 18 recheck targets on every call and drop to state 16 as soon as
        // no hit is reported, so they last only while checkTargets keeps reporting one.
        hitDetected = false;
        if(playerState.state == 14 || playerState.state == 15 || playerState.state == 13 || playerState.state == 18 || playerState.state == 17)
        {
            game.effects.checkTargets();
            if(!hitDetected)
            {
                game.offset = animations.transition(playerState.state, playerState.frame, 16, playerState.mirrored);
                game.applyPlayerTransition(16, game.offset);
            }
        }
    }

    /**
     * Commits velocity to position as the last movement step of update. position.width still holds
     * the previous frame's width here, so a change in frame width can be folded into the move
     * before width and height are refreshed.
     */
    private void applyVelocity()
    {
        if(playerState.mirrored)
        {
            // For a mirrored sprite the right edge is the fixed point: with an old width of 30, a
            // new width of 40 and velocity.x of -4, x drops by 14, and the right edge moves from x
            // + 30 to x + 26, shifting only by the velocity.
            int extraOffset = animations.sequences[playerState.state].frames[playerState.frame].width - playerState.position.width;
            playerState.position.x -= extraOffset - playerState.velocity.x;
        } else
        {
            // Unmirrored sprites are anchored at the left edge, so width changes need no
            // correction.
            playerState.position.x += playerState.velocity.x;
        }
        playerState.position.y += playerState.velocity.y;
        // Width and height follow the current frame from here on; the collision code reads
        // position.width as the current frame width.
        playerState.position.width = animations.sequences[playerState.state].frames[playerState.frame].width;
        playerState.position.height = animations.sequences[playerState.state].frames[playerState.frame].height;
    }

    /**
     * Runs one tick in a fixed order: timers, per-state frame advance and automatic transitions,
     * the energy check, velocity from the animation plus state motion, scene and effects, tile
     * collision, enemy hits, the position update and finally the shared effect frame.
     */
    public final void update()
    {
        // The cooldown is reduced by whatever GameState2.timer.updateTimer() returns while it is
        // still positive.
        if(attackCooldown > 0L)
            attackCooldown -= GameState2.timer.updateTimer();
        drainEnergy();
        // Resetting energyTimer to 3000 on every protected tick means the energy drain never
        // completes while invincible or shielded, unless a single tick's delta reaches 3000 ms.
        if(invincible)
        {
            invincibleTimer -= GameState2.timer.updateTimer();
            if(invincibleTimer <= 0L)
                invincible = false;
            energyTimer = 3000L;
        }
        if(shieldActive)
        {
            drainShield();
            energyTimer = 3000L;
        }

        // In every branch that ends an animation, frame has already been advanced one past the
        // last index, so frame - 1 is passed to transition as the last frame actually shown.
        switch(playerState.state)
        {
        // Idle loops from frame 0.
        case 0:
            playerState.frame++;
            if(playerState.frame >= animations.sequences[playerState.state].frameCount)
            {
                playerState.state = 0;
                playerState.frame = 0;
            }
            break;

        // The run cycle restarts at frame 1, so frame 0 plays only when the run begins.
        case 1:
            playerState.frame++;
            if(playerState.frame >= animations.sequences[playerState.state].frameCount)
            {
                playerState.state = 1;
                playerState.frame = 1;
            }
            break;

        // States 2 to 5 chain automatically: 2 goes to 3, 3 to 7, 4 to 5 and 5 to 7.
        case 2:
            playerState.frame++;
            if(playerState.frame >= animations.sequences[playerState.state].frameCount)
            {
                game.offset = animations.transition(playerState.state, playerState.frame - 1, 3, playerState.mirrored);
                game.applyPlayerTransition(3, game.offset);
            }
            break;

        case 3:
            playerState.frame++;
            if(playerState.frame >= animations.sequences[playerState.state].frameCount)
            {
                game.offset = animations.transition(playerState.state, playerState.frame - 1, 7, playerState.mirrored);
                game.applyPlayerTransition(7, game.offset);
            }
            break;

        case 4:
            playerState.frame++;
            if(playerState.frame >= animations.sequences[playerState.state].frameCount)
            {
                game.offset = animations.transition(playerState.state, playerState.frame - 1, 5, playerState.mirrored);
                game.applyPlayerTransition(5, game.offset);
            }
            break;

        case 5:
            playerState.frame++;
            if(playerState.frame >= animations.sequences[playerState.state].frameCount)
            {
                game.offset = animations.transition(playerState.state, playerState.frame - 1, 7, playerState.mirrored);
                game.applyPlayerTransition(7, game.offset);
            }
            break;

        // State 6 plays through once and returns to idle; resolveCollisions enters it on landing
        // when no input is held.
        case 6:
            playerState.frame++;
            if(playerState.frame >= animations.sequences[playerState.state].frameCount)
            {
                game.offset = animations.transition(playerState.state, playerState.frame - 1, 0, playerState.mirrored);
                game.applyPlayerTransition(0, game.offset);
            }
            break;

        // State 7 stays pinned to frame 0; it is left only when resolveCollisions finds a floor.
        case 7:
            playerState.frame = 0;
            break;

        // The ground attack plays its sound on frame 2 and returns to idle; checkEnemyHit only
        // strikes on frames 3, 4 and 8 of this state.
        case 8:
            playerState.frame++;
            if(playerState.frame == 2)
                AudioManager.getInstance().play((byte)2);
            if(playerState.frame >= animations.sequences[playerState.state].frameCount)
            {
                game.offset = animations.transition(playerState.state, playerState.frame - 1, 0, playerState.mirrored);
                game.applyPlayerTransition(0, game.offset);
            }
            break;

        case 9:
            playerState.frame++;
            if(playerState.frame >= animations.sequences[playerState.state].frameCount)
            {
                game.offset = animations.transition(playerState.state, playerState.frame - 1, 0, playerState.mirrored);
                game.applyPlayerTransition(0, game.offset);
            }
            break;

        // State 10 costs 20 energy, taken once when its animation finishes.
        case 10:
            playerState.frame++;
            if(playerState.frame >= animations.sequences[playerState.state].frameCount)
            {
                game.offset = animations.transition(playerState.state, playerState.frame - 1, 0, playerState.mirrored);
                game.applyPlayerTransition(0, game.offset);
                addEnergy(-20);
            }
            break;

        // Death animation: the sound plays on frame 2 and, at the end, the frame is stepped back
        // to stay on the last valid index.
        case 11:
            playerState.frame++;
            if(playerState.frame == 2)
                AudioManager.getInstance().play((byte)3);
            if(playerState.frame >= animations.sequences[playerState.state].frameCount)
            {
                playerState.frame--;
                lives--;
                // A lives count of zero still takes the first branch; only a negative count
                // selects levelState 3.
                if(lives >= 0)
                    GameState2.levelState = 2;
                else
                    GameState2.levelState = 3;
            }
            break;

        // The air attack plays its sound on frame 2 and continues into state 3; checkEnemyHit
        // strikes on frame 1 of this state.
        case 12:
            playerState.frame++;
            if(playerState.frame == 2)
                AudioManager.getInstance().play((byte)7);
            if(playerState.frame >= animations.sequences[playerState.state].frameCount)
            {
                game.offset = animations.transition(playerState.state, playerState.frame - 1, 3, playerState.mirrored);
                game.applyPlayerTransition(3, game.offset);
            }
            break;

        // State 13 ends into state 14 only while the key matching the facing is held; otherwise it
        // stays on its last frame, re-cast to byte, until the key is pressed.
        case 13:
            playerState.frame++;
            if(playerState.frame >= animations.sequences[playerState.state].frameCount)
                if(playerState.mirrored && leftHeld)
                {
                    game.offset = animations.transition(playerState.state, playerState.frame - 1, 14, playerState.mirrored);
                    game.applyPlayerTransition(14, game.offset);
                } else
                if(!playerState.mirrored && rightHeld)
                {
                    game.offset = animations.transition(playerState.state, playerState.frame - 1, 14, playerState.mirrored);
                    game.applyPlayerTransition(14, game.offset);
                } else
                {
                    playerState.frame = (byte)(animations.sequences[playerState.state].frameCount - 1);
                }
            break;

        // States 14 and 15 alternate while the key matching the facing stays held; on release, 14
        // ends into 17 and 15 into 18.
        case 14:
            if(GameState2.selection == 0 && !TextIds.hintShown[6])
                TextIds.hintShown[6] = true;
            playerState.frame++;
            if(playerState.frame >= animations.sequences[playerState.state].frameCount)
                if(playerState.mirrored && leftHeld)
                {
                    game.offset = animations.transition(playerState.state, playerState.frame - 1, 15, playerState.mirrored);
                    game.applyPlayerTransition(15, game.offset);
                } else
                if(!playerState.mirrored && rightHeld)
                {
                    game.offset = animations.transition(playerState.state, playerState.frame - 1, 15, playerState.mirrored);
                    game.applyPlayerTransition(15, game.offset);
                } else
                {
                    game.offset = animations.transition(playerState.state, playerState.frame - 1, 17, playerState.mirrored);
                    game.applyPlayerTransition(17, game.offset);
                }
            break;

        case 15:
            playerState.frame++;
            if(playerState.frame >= animations.sequences[playerState.state].frameCount)
                if(playerState.mirrored && leftHeld)
                {
                    game.offset = animations.transition(playerState.state, playerState.frame - 1, 14, playerState.mirrored);
                    game.applyPlayerTransition(14, game.offset);
                } else
                if(!playerState.mirrored && rightHeld)
                {
                    game.offset = animations.transition(playerState.state, playerState.frame - 1, 14, playerState.mirrored);
                    game.applyPlayerTransition(14, game.offset);
                } else
                {
                    game.offset = animations.transition(playerState.state, playerState.frame - 1, 18, playerState.mirrored);
                    game.applyPlayerTransition(18, game.offset);
                }
            break;

        case 16:
            playerState.frame++;
            if(playerState.frame >= animations.sequences[playerState.state].frameCount)
            {
                game.offset = animations.transition(playerState.state, playerState.frame - 1, 0, playerState.mirrored);
                game.applyPlayerTransition(0, game.offset);
            }
            break;

        // States 17 and 18 hold frame 0 until the key matching the facing is pressed again, then
        // resume with 15 and 14 respectively, keeping the alternation.
        case 17:
            playerState.frame = 0;
            if(playerState.mirrored && leftHeld || !playerState.mirrored && rightHeld)
            {
                game.offset = animations.transition(playerState.state, 0, 15, playerState.mirrored);
                game.applyPlayerTransition(15, game.offset);
            }
            break;

        case 18:
            playerState.frame = 0;
            if(playerState.mirrored && leftHeld || !playerState.mirrored && rightHeld)
            {
                game.offset = animations.transition(playerState.state, 0, 14, playerState.mirrored);
                game.applyPlayerTransition(14, game.offset);
            }
            break;

        // Energy is held at 100 on every tick of this state, and its end grants the same 2000 ms
        // of invincibility as the level start.
        case 19:
            playerState.energy = 100;
            playerState.frame++;
            if(playerState.frame >= animations.sequences[playerState.state].frameCount)
            {
                game.offset = animations.transition(playerState.state, playerState.frame - 1, 0, playerState.mirrored);
                game.applyPlayerTransition(0, game.offset);
                invincible = true;
                invincibleTimer = 2000L;
            }
            break;

        // When this animation ends the player is moved to spawn point spawnIndex, 48 pixels to its
        // left, faces right and enters state 19 directly, without a transition.
        case 20:
            playerState.frame++;
            if(playerState.frame >= animations.sequences[playerState.state].frameCount)
            {
                playerState.velocity.x = 0;
                playerState.position.x = game.sprites.points[spawnIndex].x - 48;
                playerState.position.y = game.sprites.points[spawnIndex].y;
                // The scroll offset is set from the tile column of the left edge and the tile row
                // of the bottom edge.
                GameState2.updateScrollOffset((short)(playerState.position.x / TileMap.tileWidth), (short)((playerState.position.y + playerState.position.height) / TileMap.tileHeight));
                playerState.mirrored = false;
                playerState.direction = 0;
                // The spawn points are used in turn and wrap; with three points, an index of 2
                // moves to 3 and wraps to 0.
                spawnIndex++;
                if(spawnIndex >= game.sprites.count)
                    spawnIndex = 0;
                playerState.state = 19;
                playerState.frame = 0;
            }
            break;

        // Holds the last frame and sets levelState 5 once the animation ends.
        case 21:
            playerState.frame++;
            if(playerState.frame >= animations.sequences[playerState.state].frameCount)
            {
                playerState.frame--;
                GameState2.levelState = 5;
            }
            break;

        // Start state: energy is held full while the animation plays.
        case 22:
            playerState.energy = 100;
            playerState.frame++;
            if(playerState.frame >= animations.sequences[playerState.state].frameCount)
            {
                game.offset = animations.transition(playerState.state, playerState.frame - 1, 0, playerState.mirrored);
                game.applyPlayerTransition(0, game.offset);
                invincible = true;
                invincibleTimer = 2000L;
                // Only levels 0 and 1 open a dialog after the start animation, with string index
                // 124 for level 0 and 126 for level 1; the dialog is opened before its text is
                // set.
                if(GameState2.selection == 0 || GameState2.selection == 1)
                {
                    if(GameState2.selection == 0)
                        TextIds.messageId = 124;
                    else
                        TextIds.messageId = 126;
                    GameState2.levelState = 9;
                    Network.setMode((byte)6);
                    GameState2.openDialog(Network.panel.id, 1);
                    Network.setMessage(GameState2.strings[TextIds.messageId].getBytes());
                }
            }
            break;
        }
        // At zero energy the ground and attack states go to death state 11, while the rising jump
        // states 2 and 4 only switch to falling 7. A player who is falling dies after landing:
        // landing leads to 0 directly or through 6, and state 0 at zero energy then enters 11.
        if(playerState.energy <= 0)
            if(playerState.state == 0 || playerState.state == 1 || playerState.state == 8 || playerState.state == 14 || playerState.state == 13 || playerState.state == 15 || playerState.state == 17 || playerState.state == 18 || playerState.state == 16)
            {
                game.offset = animations.transition(playerState.state, playerState.frame, 11, playerState.mirrored);
                game.applyPlayerTransition(11, game.offset);
            } else
            if(playerState.state == 2 || playerState.state == 4)
            {
                game.offset = animations.transition(playerState.state, playerState.frame, 7, playerState.mirrored);
                game.applyPlayerTransition(7, game.offset);
            }
        // updateFrameBox must come first because it replaces velocity; applyStateMotion adds to
        // that new value.
        updateFrameBox();
        applyStateMotion();
        // The scene is optional; when it is absent its update and player check are skipped, but
        // effects always update.
        if(game.scene != null)
        {
            game.scene.update();
            game.scene.checkPlayer();
        }
        game.effects.update();
        game.effects.updatePositions();
        game.effects.checkCollisions();
        // Collision runs after every change to velocity for this tick, so its clamps and snaps are
        // not undone before applyVelocity.
        resolveCollisions();
        checkEnemyHit();
        // tickAnimation is static and only advances the effect frame used by render.
        applyVelocity();
        tickAnimation();
    }

    /**
     * Adds movement the animation velocity lacks: running and forced jumps push in the facing
     * direction, steerable jumps and falls follow the keys, and knock-back states set a fixed
     * horizontal speed.
     */
    private void applyStateMotion()
    {
        switch(playerState.state)
        {
        // The run push is skipped when a living, active enemy not in state 4 shares the player's
        // vertical span and its centre is less than two tiles ahead in the facing direction;
        // invincible or shielded players always push.
        case 1:
            boolean cancel = false;
            if(!invincible && !shieldActive)
            {
                // Both rects have x 0 and width 1, so intersects compares only the vertical spans.
                for(int k = game.grid.unitCount - 1; k >= 0; k--)
                    if(!game.grid.units[k].dead && game.grid.units[k].anim != 4 && game.grid.units[k].active)
                    {
                        Rect playerRect = new Rect();
                        Rect blockRect = new Rect();
                        playerRect.x = 0;
                        playerRect.y = (short)playerState.position.y;
                        playerRect.width = 1;
                        playerRect.height = (short)playerState.position.height;
                        blockRect.x = 0;
                        blockRect.y = (short)game.grid.units[k].bounds.y;
                        blockRect.width = 1;
                        blockRect.height = (short)game.grid.units[k].bounds.height;
                        if(GameState2.intersects(playerRect, blockRect))
                        {
                            // diff is the player's horizontal centre minus the enemy's. With a
                            // tileWidth of 16, a player centre of 100 and an enemy centre of 120
                            // give -20, which lies within -32 and 0, so a right-facing run is
                            // cancelled.
                            int diff = (short)(playerState.position.x + (playerState.position.width >> 1)) - (short)(game.grid.units[k].bounds.x + (game.grid.units[k].bounds.width >> 1));
                            if(diff < 0 && diff > -(TileMap.tileWidth << 1) && !playerState.mirrored)
                                cancel = true;
                            else
                            if(diff > 0 && diff < TileMap.tileWidth << 1 && playerState.mirrored)
                                cancel = true;
                        }
                    }

            }
            // The push is 8 pixels per tick on top of the animation's own velocity.
            if(!cancel)
                if(playerState.direction == 0)
                    playerState.velocity.x += 8;
                else
                if(playerState.direction == 1)
                    playerState.velocity.x -= 8;
            break;

        // Holding both keys steers right, as dispatchEvents faces the player right.
        case 2:
        case 3:
            if(leftHeld && !rightHeld)
                playerState.velocity.x -= 12;
            else
            if(rightHeld)
                playerState.velocity.x += 12;
            break;

        // States 4 and 5 move in the facing direction regardless of keys.
        case 4:
        case 5:
            if(playerState.direction == 0)
                playerState.velocity.x += 12;
            else
            if(playerState.direction == 1)
                playerState.velocity.x -= 12;
            break;

        // Falling adds 8 pixels of downward speed each tick, on top of steering.
        case 7:
            if(leftHeld && !rightHeld)
                playerState.velocity.x -= 12;
            else
            if(rightHeld)
                playerState.velocity.x += 12;
            playerState.velocity.y += 8;
            break;

        // From frame 1 on, state 10 moves 3 pixels per tick against the facing; applyVelocity
        // negates nothing here, so a mirrored player moves right.
        case 10:
            if(playerState.frame > 0)
            {
                if(playerState.mirrored)
                    playerState.velocity.x = 3;
                else
                if(!playerState.mirrored)
                    playerState.velocity.x = -3;
            }
            break;

        // These states replace the horizontal speed with 3 pixels per tick in the facing
        // direction.
        case 14:
        case 15:
            if(playerState.mirrored)
                playerState.velocity.x = -3;
            else
            if(!playerState.mirrored)
                playerState.velocity.x = 3;
            break;

        default:
            break;
        }
    }

    /**
     * Sweeps the current hit box along the velocity through the tile map, then uses the returned
     * side flags to snap the player against walls, ceilings and floors, land it, or start a fall.
     * The flags are tested in the order right, bottom, left, top, so the wall snaps run before the
     * ceiling and floor.
     */
    private void resolveCollisions()
    {
        Rect playerProbe = new Rect();
        Rect velocityProbe = new Rect();
        // The hit box is stored for a right-facing frame; for direction 1 it is mirrored within
        // the frame. With a frame width of 40 and a hit box at x 5 and width 20, the probe starts
        // at position.x + 5 facing right and at position.x + 15 facing left.
        if(playerState.direction == 1)
            playerProbe.x = playerState.position.x + (playerState.position.width - animations.sequences[playerState.state].frames[playerState.frame].hitBox.x - animations.sequences[playerState.state].frames[playerState.frame].hitBox.width);
        else
            playerProbe.x = playerState.position.x + animations.sequences[playerState.state].frames[playerState.frame].hitBox.x;
        playerProbe.y = playerState.position.y + animations.sequences[playerState.state].frames[playerState.frame].hitBox.y;
        playerProbe.width = animations.sequences[playerState.state].frames[playerState.frame].hitBox.width;
        playerProbe.height = animations.sequences[playerState.state].frames[playerState.frame].hitBox.height;
        // The sweep extent is the whole velocity Rect, copied so that the probe changes below do
        // not alter velocity.
        velocityProbe.x = playerState.velocity.x;
        velocityProbe.width = playerState.velocity.width;
        velocityProbe.y = playerState.velocity.y;
        velocityProbe.height = playerState.velocity.height;
        // While game.player is in ground attack 8, the probe becomes a 2-pixel strip at that
        // frame's anchor with zero horizontal movement; its extent is half the idle hit box width
        // facing right and the full width facing left.
        if(game.player.playerState.state == 8)
        {
            game.offset = game.player.animations.getAnchor(8, game.player.playerState.frame);
            if(game.player.playerState.direction == 0)
            {
                playerProbe.x = game.player.playerState.position.x + game.offset.x;
                playerProbe.width = 2;
                velocityProbe.x = 0;
                velocityProbe.width = animations.sequences[0].frames[0].hitBox.width >> 1;
            } else
            {
                playerProbe.x = playerState.position.x + playerState.position.width - game.offset.x;
                playerProbe.width = 2;
                velocityProbe.x = 0;
                velocityProbe.width = animations.sequences[0].frames[0].hitBox.width;
            }
        }
        // The branches below read TileMap.resultRectH under DIR_RIGHT and DIR_BOTTOM, and
        // TileMap.resultRectV under DIR_LEFT and DIR_TOP, after this call.
        byte sides = TileMap.sweepCollision(playerProbe, velocityProbe, 1);
        // Under this flag the player is snapped to resultRectH.x + tileWidth, the right side of
        // the contact tile, and the airborne cases require mirrored, so this handles moving left
        // into a wall.
        if((sides & TileMap.DIR_RIGHT) == TileMap.DIR_RIGHT)
        {
            // An attack that meets a wall while the scene is active stops horizontally.
            if(playerState.state == 8 && game.scene != null && game.scene.active)
                playerState.velocity.x = 0;
            if(playerState.state == 7)
                playerState.velocity.x = 0;
            if(playerState.state == 0 || playerState.state == 1)
            {
                // The snap applies only when the player's top is above the bottom of the contact
                // row.
                if(playerState.position.y < TileMap.resultRectH.y + TileMap.tileHeight)
                {
                    playerState.velocity.x = 0;
                    // Aligns on the idle frame width: with the tile at 64, a tileWidth of 16, an
                    // idle width of 30 and a current width of 34, x becomes 64 + 16 + 30 - 34 =
                    // 76.
                    playerState.position.x = TileMap.resultRectH.x + TileMap.tileWidth + animations.sequences[0].frames[0].width - animations.sequences[playerState.state].frames[playerState.frame].width;
                    playerState.position.width = animations.sequences[playerState.state].frames[playerState.frame].width;
                }
            } else
            if(playerState.state == 4)
            {
                if(playerState.mirrored && playerState.position.x >= TileMap.resultRectH.x)
                {
                    playerState.velocity.x = 0;
                    playerState.position.x = TileMap.resultRectH.x + TileMap.tileWidth;
                    playerState.position.width = animations.sequences[playerState.state].frames[playerState.frame].width;
                }
            } else
            if((playerState.state == 2 || playerState.state == 7 || playerState.state == 5) && playerState.mirrored && playerState.position.x >= TileMap.resultRectH.x && playerState.position.y < TileMap.resultRectH.y + TileMap.tileHeight)
            {
                // Width is refreshed with every snap because applyVelocity treats the difference
                // from position.width as a size change.
                playerState.velocity.x = 0;
                playerState.position.x = TileMap.resultRectH.x + TileMap.tileWidth;
                playerState.position.width = animations.sequences[playerState.state].frames[playerState.frame].width;
            }
            if(playerState.state == 3)
            {
                // When a floor contact is also reported, the player is above the contact tile and
                // not yet past its right edge, the sideways snap is skipped, leaving the floor
                // handling below to act.
                if(playerState.mirrored && playerState.position.x >= TileMap.resultRectH.x && playerState.position.y < TileMap.resultRectH.y + TileMap.tileHeight)
                {
                    boolean move = true;
                    int playerX = playerState.position.x;
                    int playerY = playerState.position.y;
                    if((sides & TileMap.DIR_TOP) == TileMap.DIR_TOP && playerY < TileMap.resultRectH.y && playerX < TileMap.resultRectH.x + TileMap.tileWidth)
                    {
                        move = false;
                    }
                    if(move)
                    {
                        playerState.velocity.x = 0;
                        playerState.position.x = TileMap.resultRectH.x + TileMap.tileWidth;
                        playerState.position.width = animations.sequences[playerState.state].frames[playerState.frame].width;
                    }
                }
            } else
            if(playerState.state == 10)
            {
                // State 10 is always snapped, whatever the facing or height.
                playerState.velocity.x = 0;
                playerState.position.x = TileMap.resultRectH.x + TileMap.tileWidth;
                playerState.position.width = animations.sequences[playerState.state].frames[playerState.frame].width;
            }
        }
        // The mirror case of the wall branch above: the player is snapped so its current frame
        // ends at the contact tile's left edge, and the airborne cases require an unmirrored
        // player moving right.
        if((sides & TileMap.DIR_BOTTOM) == TileMap.DIR_BOTTOM)
        {
            if(playerState.state == 8 && game.scene != null && game.scene.active)
                playerState.velocity.x = 0;
            if(playerState.state == 0 || playerState.state == 1)
            {
                if(playerState.position.y < TileMap.resultRectH.y + TileMap.tileHeight)
                {
                    playerState.velocity.x = 0;
                    // Ground states align on the idle width, so a wider current frame overlaps the
                    // tile by the difference.
                    playerState.position.x = TileMap.resultRectH.x - animations.sequences[0].frames[0].width;
                    playerState.position.width = animations.sequences[playerState.state].frames[playerState.frame].width;
                }
            } else
            if(playerState.state == 4)
            {
                if(!playerState.mirrored && playerState.position.x <= TileMap.resultRectH.x)
                {
                    playerState.velocity.x = 0;
                    // The current frame width is subtracted so that the right edge lands exactly
                    // on resultRectH.x.
                    playerState.position.x = TileMap.resultRectH.x - animations.sequences[playerState.state].frames[playerState.frame].width;
                    playerState.position.width = animations.sequences[playerState.state].frames[playerState.frame].width;
                }
            } else
            if((playerState.state == 2 || playerState.state == 7 || playerState.state == 5) && !playerState.mirrored && playerState.position.x <= TileMap.resultRectH.x && playerState.position.y < TileMap.resultRectH.y + TileMap.tileHeight)
            {
                playerState.velocity.x = 0;
                playerState.position.x = TileMap.resultRectH.x - animations.sequences[playerState.state].frames[playerState.frame].width;
                playerState.position.width = animations.sequences[playerState.state].frames[playerState.frame].width;
            }
            if(playerState.state == 3)
            {
                if(!playerState.mirrored && playerState.position.x <= TileMap.resultRectH.x && playerState.position.y < TileMap.resultRectH.y + TileMap.tileHeight)
                {
                    boolean move = true;
                    int playerX = playerState.position.x;
                    int playerY = playerState.position.y;
                    int playerWidth = playerState.position.width;
                    // The same floor-over-wall check as the left-facing case, here measured from
                    // the player's horizontal centre.
                    if((sides & TileMap.DIR_TOP) == TileMap.DIR_TOP && playerY < TileMap.resultRectH.y && playerX + (playerWidth >> 1) >= TileMap.resultRectH.x)
                    {
                        move = false;
                    }
                    if(move)
                    {
                        playerState.velocity.x = 0;
                        playerState.position.x = TileMap.resultRectH.x - animations.sequences[playerState.state].frames[playerState.frame].width;
                        playerState.position.width = animations.sequences[playerState.state].frames[playerState.frame].width;
                    }
                }
            } else
            if(playerState.state == 10)
            {
                // As on the other side, state 10 is always snapped.
                playerState.velocity.x = 0;
                playerState.position.x = TileMap.resultRectH.x - animations.sequences[playerState.state].frames[playerState.frame].width;
                playerState.position.width = animations.sequences[playerState.state].frames[playerState.frame].width;
            }
        }
        // Ceiling contact: the player is stopped below resultRectV's row.
        if((sides & TileMap.DIR_LEFT) == TileMap.DIR_LEFT)
        {
            // When a wall flag is also set, the relative x of the two contact rects decides
            // whether this vertical contact is the relevant one; under DIR_BOTTOM it is ignored
            // when resultRectH lies left of resultRectV, under DIR_RIGHT when it lies right.
            boolean hitHorizontal = true;
            if((sides & TileMap.DIR_BOTTOM) == TileMap.DIR_BOTTOM)
            {
                if(TileMap.resultRectH.x < TileMap.resultRectV.x)
                    hitHorizontal = false;
            } else
            if((sides & TileMap.DIR_RIGHT) == TileMap.DIR_RIGHT)
                if(TileMap.resultRectH.x > TileMap.resultRectV.x)
                    hitHorizontal = false;
            if(hitHorizontal)
            {
                boolean handleX = true;
                // The probe point is the horizontal centre of the player at its top.
                game.offset.x = playerState.position.width >> 1;
                game.offset.y = 0;
                Rect verticalRect = new Rect();
                verticalRect.x = playerState.position.x;
                verticalRect.y = playerState.position.y;
                verticalRect.width = playerState.position.width;
                verticalRect.height = playerState.position.height;
                // The copy is moved to 2 pixels above the bottom of the contact row, so
                // probeBlocking tests the tile directly overhead.
                verticalRect.y = TileMap.resultRectV.y + TileMap.tileHeight - 2;
                byte probeSides = TileMap.probeBlocking(verticalRect, game.offset);
                // Only a confirmed DIR_LEFT at the centre counts, so a ceiling touched only at a
                // corner does not stop the jump.
                if((probeSides & TileMap.DIR_LEFT) == TileMap.DIR_LEFT)
                    handleX = true;
                else
                    handleX = false;
                // A rising jump stops under the ceiling; holding a direction keeps state 2 with
                // onGround set, which zeroes vertical speed at the end of this method, and
                // otherwise state 3 begins at frame 0 without a transition.
                if(playerState.state == 2 && handleX)
                {
                    playerState.velocity.y = 0;
                    playerState.position.y = TileMap.resultRectV.y + TileMap.tileHeight;
                    if(leftHeld || rightHeld)
                    {
                        onGround = true;
                    } else
                    {
                        playerState.state = 3;
                        playerState.frame = 0;
                        playerState.position.width = animations.sequences[3].frames[0].width;
                        onGround = false;
                    }
                } else
                if(playerState.state == 4 && handleX && (TileMap.resultRectV.x != TileMap.resultRectH.x || TileMap.resultRectV.y != TileMap.resultRectH.y))
                {
                    // The forced jump stops too, but only when the vertical and horizontal
                    // contacts are different tiles.
                    playerState.velocity.y = 0;
                    playerState.position.y = TileMap.resultRectV.y + TileMap.tileHeight;
                    onGround = true;
                }
            }
        }
        // While the scene is active or effects are holding, floor handling and the start of a fall
        // are both skipped.
        boolean blocked = false;
        if(game.scene != null && game.scene.active)
            blocked = true;
        if(game.effects != null && game.effects.holding)
            blocked = true;
        // Floor contact. For most states the floor is confirmed under a single point first;
        // failing that the player is standing past an edge and is pushed into an open neighbouring
        // column and set falling.
        if((sides & TileMap.DIR_TOP) == TileMap.DIR_TOP && !blocked)
        {
            boolean handleY = true;
            // These states accept the floor without the centre probe.
            if(playerState.state != 2 && playerState.state != 8 && playerState.state != 4 && playerState.state != 11 && playerState.state != 22 && playerState.state != 21 && playerState.state != 19)
            {
                // Only the anchor's y is kept; x is overwritten with half the current width.
                game.offset = animations.getAnchor(playerState.state, playerState.frame);
                game.offset.x = playerState.position.width >> 1;
                // One-pixel and idle-width corrections for run frame 1 and state 3 keep the probe
                // point over the body's centre for those frames.
                if(playerState.state == 1 && playerState.frame == 1)
                    if(playerState.mirrored)
                        game.offset.x = animations.sequences[0].frames[0].width >> 1;
                    else
                        game.offset.x++;
                if(playerState.state == 3)
                    if(playerState.mirrored)
                        game.offset.x--;
                    else
                        game.offset.x++;
                Rect horizontalRect = new Rect();
                horizontalRect.x = playerState.position.x;
                horizontalRect.y = playerState.position.y;
                horizontalRect.width = playerState.position.width;
                horizontalRect.height = playerState.position.height;
                // The copy is placed so its bottom sits on the top of the contact tile, and
                // probeBlocking tests under the chosen point.
                horizontalRect.y = TileMap.resultRectV.y - animations.sequences[playerState.state].frames[playerState.frame].height;
                byte probeSides = TileMap.probeBlocking(horizontalRect, game.offset);
                if((probeSides & TileMap.DIR_TOP) == TileMap.DIR_TOP)
                    handleY = true;
                else
                    handleY = false;
                if(!handleY)
                {
                    // Standing on an edge: shift onto the neighbouring open column and fall
                    int tileX = TileMap.resultRectV.x / TileMap.tileWidth;
                    // The neighbours are tried right first, tileX + 1, then left, tileX - 1, in
                    // row tileY; the first column without a DIR_TOP flag wins.
                    int tileY = TileMap.resultRectV.y / TileMap.tileHeight;
                    for(int m = tileX + 1; m >= tileX - 1; m--)
                        if(m != tileX && m >= 0 && m < TileMap.mapPixelWidth / TileMap.tileWidth)
                        {
                            byte flags = TileMap.tileFlags(TileMap.tileMeta[tileY][m]);
                            if((flags & TileMap.DIR_TOP) != TileMap.DIR_TOP)
                            {
                                if(m < tileX)
                                {
                                    // Places the falling frame so its right edge ends 2 pixels
                                    // inside the open left column; with a tileWidth of 16, m of 9
                                    // and a fall width of 30, x is 144 - 30 + 16 - 2 = 128, so the
                                    // right edge is at 158.
                                    playerState.position.x = (m * TileMap.tileWidth - animations.sequences[7].frames[0].width) + TileMap.tileWidth - 2;
                                    break;
                                }
                                if(m > tileX)
                                {
                                    // Places the left edge at the open right column's left
                                    // boundary; m of 11 with a tileWidth of 16 gives x 176.
                                    playerState.position.x = m * TileMap.tileWidth;
                                    break;
                                }
                            }
                        }

                    // The width and horizontal speed are reset even when no open column was found,
                    // and state 3 keeps its state while other states switch to falling.
                    playerState.position.width = animations.sequences[7].frames[0].width;
                    playerState.velocity.x = 0;
                    if(playerState.state != 3)
                    {
                        playerState.state = 7;
                        playerState.frame = 0;
                    }
                    handleY = false;
                } else
                {
                    handleY = true;
                }
            }
            // Landing: a falling or descending player has its feet placed on the tile top; any
            // held input goes straight to idle so the next dispatch can run or jump, and otherwise
            // the landing state 6 plays first.
            if((playerState.state == 7 || playerState.state == 3 || playerState.state == 5) && handleY)
            {
                playerState.velocity.y = 0;
                playerState.position.y = TileMap.resultRectV.y - animations.sequences[playerState.state].frames[playerState.frame].height;
                if(actionHeld || attackPressed || leftHeld || rightHeld || jumpHeld)
                {
                    game.offset = animations.transition(playerState.state, playerState.frame, 0, playerState.mirrored);
                    game.applyPlayerTransition(0, game.offset);
                } else
                {
                    game.offset = animations.transition(playerState.state, playerState.frame, 6, playerState.mirrored);
                    game.applyPlayerTransition(6, game.offset);
                }
            }
        } else
        if((sides & TileMap.DIR_TOP) != TileMap.DIR_TOP && !blocked && (playerState.state == 0 || playerState.state == 1))
        {
            // Idle or running with no floor contact starts a fall at frame 0 directly, without a
            // transition.
            playerState.state = 7;
            playerState.frame = 0;
        }
        // onGround is cleared only when a jump starts, so a ceiling hit that set it keeps vertical
        // speed at zero for states 2 and 4 until the next jump.
        if(onGround && (playerState.state == 4 || playerState.state == 2))
            playerState.velocity.y = 0;
    }

    /**
     * Takes velocity from the animation for the current state and frame, reassigning the Rect
     * reference each tick, and negates x for a mirrored sprite because the animation data
     * describes the right-facing motion.
     */
    private void updateFrameBox()
    {
        playerState.velocity = animations.getVelocity(playerState.state, (short)playerState.frame);
        if(playerState.mirrored)
            playerState.velocity.x = -playerState.velocity.x;
    }

    /**
     * Strikes at most one enemy on the active attack frames. Enemies are scanned from the highest
     * index down, and the first one that overlaps, is alive, is hittable and lies in front of the
     * player is chosen.
     */
    private void checkEnemyHit()
    {
        byte hitIndex = -1;
        // The strike frames are 3, 4 and 8 of ground attack 8 and frame 1 of air attack 12.
        if(playerState.state == 8 && (playerState.frame == 3 || playerState.frame == 4 || playerState.frame == 8) || playerState.state == 12 && playerState.frame == 1)
        {
            for(int m = game.grid.unitCount - 1; m >= 0; m--)
            {
                if(!GameState2.intersects(playerState.position, game.grid.units[m].bounds))
                    continue;
                boolean collided = true;
                // For the ground attack the vertical spans must also overlap, with the player's
                // span shortened by one tile from its bottom; both rects have x 0 and width 1, so
                // only y is compared.
                if(playerState.state == 8)
                {
                    Rect playerRect = new Rect();
                    Rect enemyRect = new Rect();
                    playerRect.x = 0;
                    playerRect.y = (short)playerState.position.y;
                    playerRect.width = 1;
                    playerRect.height = (short)(playerState.position.height - TileMap.tileHeight);
                    enemyRect.x = 0;
                    enemyRect.y = (short)game.grid.units[m].bounds.y;
                    enemyRect.width = 1;
                    enemyRect.height = (short)game.grid.units[m].bounds.height;
                    collided = GameState2.intersects(playerRect, enemyRect);
                }
                if(game.grid.units[m].dead || !collided)
                    continue;
                // Only type 0 enemies in a state other than 2 or 4, and type 1 enemies in state 1,
                // pass this filter.
                if((game.grid.units[m].anim == 2 || game.grid.units[m].anim == 4 || game.grid.units[m].team != 0) && (game.grid.units[m].anim != 1 || game.grid.units[m].team != 1))
                    continue;
                // The enemy counts as in front when its centre is at or beyond the player's centre
                // in the facing direction; with a right-facing player centred at 100, an enemy
                // centred at 100 or more qualifies.
                short playerX = (short)(playerState.position.x + (playerState.position.width >> 1));
                short enemyX = (short)(game.grid.units[m].bounds.x + (game.grid.units[m].bounds.width >> 1));
                if(playerX <= enemyX && !playerState.mirrored)
                {
                    hitIndex = (byte)m;
                    break;
                }
                if(playerX >= enemyX && playerState.mirrored)
                {
                    hitIndex = (byte)m;
                    break;
                }
            }

        }
        if(hitIndex != -1)
        {
            byte type = game.grid.units[hitIndex].team;
            byte stateID = game.grid.units[hitIndex].anim;
            byte frameID = game.grid.units[hitIndex].frame;
            boolean mirror = game.grid.units[hitIndex].facingLeft;
            // Type 0 enemies move to state 2; type 1 enemies move to state 3 and set
            // SpriteManager.playerDamage from the relative facing.
            if(type == 0)
            {
                game.offset = game.grid.layers[type].transition(stateID, frameID, 2, mirror);
                game.applyEnemyTransition(2, game.offset, 0, hitIndex);
            } else
            if(type == 1)
            {
                game.offset = game.grid.layers[type].transition(stateID, frameID, 3, mirror);
                game.applyEnemyTransition(3, game.offset, type, hitIndex);
                // Player and enemy facing the same way give 13, opposite facings give 7.
                if(!playerState.mirrored)
                {
                    if(!mirror)
                        SpriteManager.playerDamage = 13;
                    else
                        SpriteManager.playerDamage = 7;
                } else
                if(playerState.mirrored)
                    if(mirror)
                        SpriteManager.playerDamage = 13;
                    else
                        SpriteManager.playerDamage = 7;
            }
        }
    }

    /**
     * Adds a signed amount and clamps the result to 0..100; energy 10 plus -20 gives 0, and 95
     * plus 20 gives 100.
     */
    public final void addEnergy(int amount)
    {
        playerState.energy += amount;
        if(playerState.energy < 0)
            playerState.energy = 0;
        if(playerState.energy > 100)
            playerState.energy = 100;
    }

    /**
     * energyTimer counts down by the frame delta, except during states 19 and 20 or while paused,
     * and each time it reaches zero 2 energy is removed and the timer restarts at 3000 ms, so a
     * full bar lasts 50 drains, about 150 seconds.
     */
    private void drainEnergy()
    {
        if(energyTimer > 0L && playerState.state != 19 && playerState.state != 20 && !GameState2.paused)
            energyTimer -= GameState2.timer.delta;
        if(energyTimer <= 0L)
        {
            addEnergy(-2);
            energyTimer = 3000L;
        }
    }

    /**
     * The shield loses 2 each time shieldTimer runs out, after which the timer restarts at 500 ms;
     * energyTimer is reset as well, so energy does not drain at the same time.
     */
    private void drainShield()
    {
        if(shieldTimer > 0L && playerState.state != 19 && playerState.state != 20 && !GameState2.paused)
            shieldTimer -= GameState2.timer.delta;
        if(shieldTimer <= 0L)
        {
            addShield(-2);
            energyTimer = 3000L;
            shieldTimer = 500L;
        }
    }

    /**
     * Clamps the shield to 0..100; only a result below zero turns shieldActive off, so a shield
     * drained to exactly 0 stays active until the next drain.
     */
    public final void addShield(int amount)
    {
        playerState.shield += amount;
        if(playerState.shield < 0)
        {
            playerState.shield = 0;
            shieldActive = false;
        }
        if(playerState.shield > 100)
            playerState.shield = 100;
    }

    // Scans the tiles next to the given position for an edge blocking the given side
    public final boolean checkTileSweep(int side, int startX, int bottomY, int endX, int frameIndex)
    {
        // row is the tile row just above bottomY and column is the column containing startX;
        // each side test returns true at the first tile whose flags contain that side.
        short endColumn = 0;
        short rowCount = 0;
        int m = 0;
        short row = (short)(bottomY / TileMap.tileHeight - 1);
        short column = (short)(startX / TileMap.tileWidth);
        if(side == TileMap.DIR_LEFT)
        {
            // The frame's height is rounded up to whole tiles, and a bottomY not on a row
            // boundary moves the first row up by one. With a tileHeight of 16, a bottomY of
            // 160 and a frame height of 40, rows 9, 8 and 7 are checked.
            rowCount = (short)(animations.sequences[frameIndex].frames[0].height / TileMap.tileHeight);
            if(bottomY % TileMap.tileHeight != 0)
                row--;
            if(animations.sequences[frameIndex].frames[0].height % TileMap.tileHeight != 0)
                rowCount++;
            // A flagged tile counts only when its bottom, (row + 1) * tileHeight, is at or below
            // the frame's top, bottomY minus frame height.
            for(m = 0; m < rowCount; m++)
                if((TileMap.tileFlags(TileMap.tileMeta[row - m][column]) & TileMap.DIR_LEFT) == TileMap.DIR_LEFT && bottomY - animations.sequences[frameIndex].frames[0].height <= (row - m) * TileMap.tileHeight + TileMap.tileHeight)
                    return true;

        }
        // The DIR_RIGHT test walks the row leftwards from column to the column of endX.
        if(side == TileMap.DIR_RIGHT)
        {
            endColumn = (short)(endX / TileMap.tileWidth);
            for(m = column; m >= endColumn; m--)
                if((TileMap.tileFlags(TileMap.tileMeta[row][m]) & TileMap.DIR_RIGHT) == TileMap.DIR_RIGHT)
                    return true;

        }
        // The DIR_BOTTOM test walks the same row rightwards from column to the column of
        // endX.
        if(side == TileMap.DIR_BOTTOM)
        {
            endColumn = (short)(endX / TileMap.tileWidth);
            for(m = column; m <= endColumn; m++)
                if((TileMap.tileFlags(TileMap.tileMeta[row][m]) & TileMap.DIR_BOTTOM) == TileMap.DIR_BOTTOM)
                    return true;

            return false;
        }
        return false;
    }

    /**
     * Cycles the shared effect frame 0..5 only while levelState is 0 and the game is not paused,
     * so the protection effect freezes otherwise.
     */
    private static void tickAnimation()
    {
        if(GameState2.levelState == 0 && !GameState2.paused)
        {
            animFrame++;
            if(animFrame >= 6)
                animFrame = 0;
        }
    }

    public final void render(Graphics g)
    {
        // World coordinates become screen coordinates by subtracting the scroll offsets.
        animations.draw(g, playerState.mirrored, playerState.state, playerState.frame, playerState.position.x - GameState2.scrollX, playerState.position.y - GameState2.scrollY);
        // The effect is drawn over the player sprite while either protection is on.
        if(invincible || shieldActive)
        {
            // Protection effect drawn around the player
            int x = 0;
            int y = 0;
            
            // The six-entry arrays are indexed by animFrame; unset entries stay 0.
            int[] dstWidths = new int[6];
            dstWidths[0] = 72;
            dstWidths[1] = 72;
            dstWidths[2] = 36;
            dstWidths[3] = 36;
            
            int[] dstHeights = new int[6];
            dstHeights[0] = 33;
            dstHeights[2] = 39;
            dstHeights[5] = 39;
            
            int[] srcX = new int[]{33, 34, 33, 36, 36, 36};
            int[] srcY = new int[]{30, 33, 34, 39, 39, 41};
            int[] xOffsets = new int[]{-16, -16, -16, -16, -16, -16};
            int[] yOffsets = new int[]{-39, -39, -38, -41, -41, -42};
            
            // The effect is positioned from the current frame's anchor, measured from the right
            // edge when mirrored. With x 200, anchor x 12, scrollX 50 and an offset of -16, x is
            // 146; mirrored with width 40 it is 200 + 40 - 12 - 16 - 50 = 162.
            game.offset = animations.getAnchor(playerState.state, playerState.frame);
            x = (playerState.position.x + game.offset.x) + xOffsets[animFrame % 6] - GameState2.scrollX;
            if(playerState.mirrored)
                x = (playerState.position.x + playerState.position.width) - game.offset.x + xOffsets[animFrame % 6] - GameState2.scrollX;
            y = (playerState.position.y + game.offset.y) + yOffsets[animFrame % 6] - GameState2.scrollY;
            // The four per-step values are passed to Painter.drawRegion along with x and y.
            Painter.drawRegion(g, playerImage, x, y, dstWidths[animFrame % 6], dstHeights[animFrame % 6], srcX[animFrame % 6], srcY[animFrame % 6], 0);
        }
    }

    /**
     * The held-key flags are public and read by dispatchEvents, update and the collision code;
     * only jumpHeld and attackPressed are cleared here once consumed, and setupLevel clears all of
     * them.
     */
    public boolean leftHeld;

    public boolean rightHeld;

    public boolean jumpHeld;

    public boolean actionHeld;

    /**
     * Acts as a one-shot press; dispatchEvents clears it after every use.
     */
    public boolean attackPressed;

    /**
     * Cleared by this class before each check; only checkTargets can set it.
     */
    public boolean hitDetected;

    /**
     * Index into game.effects.items of the reported target; it is read only when hitDetected is
     * set.
     */
    byte targetIndex;

    private GameState2 game;

    public SpriteSet animations;

    public PlayerState playerState;

    /**
     * Milliseconds left before another air attack may start; while it is positive, update reduces
     * it.
     */
    private static long attackCooldown = 0L;

    /**
     * Milliseconds to the next 2-point energy drain; protection keeps it at 3000.
     */
    private static long energyTimer = 3000L;

    /**
     * Spare lives, set to 2 by setupLevel; death while it is already 0 makes it negative.
     */
    public static byte lives = 0;

    /**
     * Milliseconds of invincibility left; states 19 and 22 set it to 2000 when they end.
     */
    private static long invincibleTimer = 2000L;

    public static boolean invincible = false;

    /**
     * Effect step, always 0..5.
     */
    private static byte animFrame;

    /**
     * Next spawn point used by state 20, wrapping to 0 at game.sprites.count; setupLevel does not
     * reset it.
     */
    private static byte spawnIndex;

    /**
     * Never set true in this class; addShield clears it when the shield drops below zero.
     */
    public static boolean shieldActive = false;

    /**
     * Milliseconds to the next 2-point shield drain, restarted at 500 after each drain.
     */
    private static long shieldTimer = 2000L;

    /**
     * Image drawn for the protection effect, loaded once and freed by release.
     */
    private Chunk playerImage;

    /**
     * Set when a rising jump meets a ceiling with a direction held and when a forced jump meets
     * one; cleared when a jump starts.
     */
    public static boolean onGround;
}
