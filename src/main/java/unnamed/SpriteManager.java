/*
 * Holds the level's enemy units and their two sprite sets, and steers each unit every pass through
 * animation, AI, tile collision, movement and attacks on the player. loadUnits reads the unit
 * records from a resource. setStage loads sprite set 0 for stages 0 to 9; on boss stages 2, 5, 7
 * and 9 it also loads a recolored set 1 and sets the boss hit limits. In updateAll, team 0 units
 * go through their animation switch, updateAi, setMoveState, TileMap.sweepCollision, applyMovement
 * and triggerTarget, while team 1 units use updateAnimation and updateChase in place of the first
 * two. Every animation change goes through game.offset and game.applyEnemyTransition, and the boss
 * counters are static, so all instances share them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * This class references all sprite data to be accessed
 * calculates movements based on sprite's movement and calculates AI
 */

public final class SpriteManager implements Renderable {
 /**
  * Owning game state; it supplies the player, the shared offset passed to applyEnemyTransition,
  * the layout cells and the exit area.
  */
 private GameState2 game;
 
 /**
  * Number of records read by loadUnits; every loop in this class runs up to this count.
  */
 int unitCount;

 public Unit[] units;
 /**
  * Sprite sets indexed by unit team: slot 0 serves team 0 and slot 1 serves team 1, which only
  * boss stages load, so a unit's team must be 0 or 1.
  */
 public SpriteSet[] layers;

 //boss values
 private static int unitDamage = 0;
 /**
  * Health the boss loses when its anim 3 finishes. It is public and starts at 0, so the boss loses
  * nothing until this is set.
  */
 public static int playerDamage = 0;
 /**
  * Boss attacks (anim 6) finished since the last reset; setStage resets it on boss stages, and
  * updateAnimation resets it on reaching hitLimit.
  */
 private static int hitCount = 0;
 /**
  * Finished attacks needed before the boss enters anim 1; boss stages 2, 5, 7 and 9 set it to 2,
  * 3, 4 and 5.
  */
 private static int hitLimit = 0;
 /**
  * Value copied into the boss's timers[1] on reaching hitLimit; anim 1 lasts until that timer runs
  * out.
  */
 private static int bossTimer = 0;
 
 //constructor
 public SpriteManager(GameState2 gs) {
   game = gs;
   // Two slots, one per team; releaseLayers frees both.
   layers = new SpriteSet[2];
 }

 /**
  * loads units from unit data within a level
  */
 public final void loadUnits(int resId) {
  Resources.open(resId);
  
  // Fields are read in a fixed order after the count, so any change in the data layout must be
  // matched here.
  unitCount = DataReader.readInt();
  units = new Unit[unitCount];
  
  byte temp;

  short i = 0;
  for (i = 0; i < unitCount; ++i) {
    units[i] = new Unit();
    
    // Each record holds four ints of bounds, seven single bytes, five skipped bytes, two ints of
    // spawn size, an active byte and one more skipped byte.
    units[i].bounds.x = DataReader.readInt();
    units[i].bounds.y = DataReader.readInt();
    units[i].bounds.width = DataReader.readInt();
    units[i].bounds.height = DataReader.readInt();
    units[i].team = ByteReader.readByte();
    units[i].aiType = ByteReader.readByte();
    units[i].anim = ByteReader.readByte();
    temp = ByteReader.readByte();
    units[i].facingLeft = temp == 1;
    units[i].frame = ByteReader.readByte();
    temp = ByteReader.readByte();
    units[i].dead = temp == 1;
 	units[i].health = ByteReader.readByte();
 	DataReader.skip(5);
 	units[i].spawnArea.width = DataReader.readInt();
 	units[i].spawnArea.height = DataReader.readInt();
    
    temp = ByteReader.readByte();
    units[i].active = temp == 1;
	DataReader.skip(1);
	
    // Replaces the health byte read above, so stored health is ignored. Team 1 units then get 25,
    // 50 or 75 for selections 2, 5 and 7; any other selection leaves 100.
    units[i].health = 100;
    
    //HP for boss level
    int cooldowns = 0;

	if(units[i].team == 0)
		cooldowns = 1;
	else if(units[i].team == 1){
		cooldowns = 2;
		
		if(GameState2.selection == 2 )
			units[i].health = 25;
		if(GameState2.selection == 5)
			units[i].health = 50;
		if(GameState2.selection == 7)
			units[i].health = 75;
	}
	// Team 0 gets one slot (attack cooldown) and team 1 gets two (cooldown and the anim 1 timer).
	// updateAll reads timers[0] for every live unit, so only teams 0 and 1 fit.
	units[i].timers = new long[cooldowns];
    // nextAnim starts equal to anim, so the first switch from anim 0 in updateAll keeps the loaded
    // animation.
    units[i].nextAnim = units[i].anim;
  }
 }

 /**
  * releases layers to free memory
  */
 public final void releaseLayers() {
   // Both slots are freed and nulled; setStage must run again before updateAll or render touch
   // layers.
   for (int i = 0; i < 2; ++i) {
     if (layers[i] != null) {
       layers[i].freeImages();
       layers[i].freeData();
       layers[i] = null;
     }
   }
 }

 /**
  * releases all units in the level
  */
 public final void clearUnits() {
   // Afterwards units is null while unitCount keeps its value, so loadUnits must run before the
   // next updateAll or render.
   for (short i = 0; i < unitCount; ++i) {
     if (units[i].bounds != null)
       units[i].bounds = null;
     if (units[i].spawnArea != null)
       units[i].spawnArea = null;
     if (units[i].movement != null)
       units[i].movement = null;
     if (units[i] != null) {
       units[i] = null;
     }
   }
   
   if(units != null)
   	units = null;
 }
 
 /**
  * change sprite palette
  * @param colorsFrom palette to change
  * @param colorsTo palette to change to
  * @param sprite sprite to change
  */
  private static byte[] changePalette(int[] colorsFrom, int colorsTo[], byte[] sprite){
  // Prints the length and, below, each matched index or -no- to standard output as a trace.
  System.out.println("changePalet  " + colorsTo.length);
  	int i;
  	
    //colors are from palette, therefore every 3 of them are composed r , g, b
  	//and the 2 rows of colors will convert row for row	
  	for (i = 0; i < sprite.length - 4; i+=3){
		boolean matched = false;
		for(int j = 0, len = colorsFrom.length; j < len; ++j){
			if ((byte)(colorsFrom[j] >> 16) == sprite[i] && (byte)(colorsFrom[j] >> 8) == sprite[i + 1] 
			&& (byte) colorsFrom[j] == sprite[i + 2]){

				byte r = (byte) (colorsTo[j] >> 16);
			   	byte g = (byte) (colorsTo[j] >> 8);
			   	byte b = (byte) (colorsTo[j] );

				sprite[i] = r;
				sprite[i +1] = g; 
				sprite[i +2] = b;
				
				matched = true;
				System.out.print(j + " , ");
				break;
			}
		}
		
		// The matched flag only drives the trace output.
		if(!matched){
			System.out.print("-no-");
		}else{
			matched = false;
		}
	}
	System.out.println("");
    
    return sprite;
  }

 /**
  * method to set stage parameters
  * @param stage	stage id
  */
 public final void setStage(byte stage) {
   // Both indexes are 0; boss stages pre-increment sequence to 1, so the boss set lands in
   // layers[1].
   byte frameset = 0;
   byte sequence = 0;
   
   // Stages 0 to 9 all load set 0 from the same two resources and set unitDamage to 100. Any other
   // stage value changes neither layers nor the counters.
   switch (stage) {
     case 0:
       layers[frameset] = new SpriteSet();
       layers[frameset].load(7168, 7169);
       unitDamage = 100;
       break;
     case 1:
       layers[frameset] = new SpriteSet();
       layers[frameset].load(7168, 7169);
       unitDamage = 100;
       break;
     case 2:
       layers[sequence] = new SpriteSet();
       layers[sequence].load(7168, 7169);
       unitDamage = 100;
       
       // Boss set for team 1; hitLimit grows with the stage (2, 3, 4, 5) while bossTimer stays
       // 6000.
       layers[++sequence] = new SpriteSet();
       layers[sequence].load(9216, 9218);
       hitCount = 0;
       hitLimit = 2;
       bossTimer = 6000;
       break;
     case 3:
       layers[frameset] = new SpriteSet();
       layers[frameset].load(7168, 7169);
       unitDamage = 100;
       
       break;
     case 4:
       layers[frameset] = new SpriteSet();
       layers[frameset].load(7168, 7169);
       unitDamage = 100;
       break;
     case 5:
       layers[sequence] = new SpriteSet();
       layers[sequence].load(7168, 7169);
       unitDamage = 100;
       
       layers[++sequence] = new SpriteSet();
       layers[sequence].load(9216, 9218);
       hitCount = 0;
       hitLimit = 3;
       bossTimer = 6000;
       break;
     case 6:
       layers[frameset] = new SpriteSet();
       layers[frameset].load(7168, 7169);
       unitDamage = 100;
       
       break;
     case 7:
       layers[sequence] = new SpriteSet();
       layers[sequence].load(7168, 7169);
       unitDamage = 100;
       
       layers[++sequence] = new SpriteSet();
       layers[sequence].load(9216, 9218);
       hitCount = 0;
       hitLimit = 4;
       bossTimer = 6000;
       break;
     case 8:
       layers[frameset] = new SpriteSet();
       layers[frameset].load(7168, 7169);
       unitDamage = 100;
       break;
     case 9:
       layers[sequence] = new SpriteSet();
       layers[sequence].load(7168, 7169);
       unitDamage = 100;
       
       layers[++sequence] = new SpriteSet();
       layers[sequence].load(9216, 9218);
       hitCount = 0;
       hitLimit = 5;
       bossTimer = 6000;
       break;
   }
   

  //colors are from the palette in each sprite layer
  int[] baseColors = { 330538, 921658, 2238296, 3949166 };    


  int[] stage5Colors;
  int[] stage7Colors;
  int[] stage9Colors; 
  //change colors for each level
  byte[] newSet = Resources.load( 9218 );
	byte [] chunk = null;
	boolean unchanged = true;
	// Only boss stages repaint layer 1. Stage 2 maps the base colors onto themselves, so its image
	// is rebuilt with the same colors. For every other stage unchanged stays true and layer 1 keeps
	// what was loaded.
	switch(stage){
		case 2:
			chunk = changePalette(baseColors, baseColors, newSet);
			unchanged = false;
		break;
		case 5:
			stage5Colors = new int[]{6171, 6706, 2111558, 3754849};
			chunk = changePalette(baseColors, stage5Colors, newSet);
			unchanged = false;
		break;
		case 7:
			stage7Colors = new int[]{1049619, 1969187, 3809341, 5716307};
			chunk = changePalette(baseColors, stage7Colors, newSet);
			unchanged = false;
		break;
		case 9:
			stage9Colors = new int[]{1705232, 2557706, 4332314, 6044979};
			chunk = changePalette(baseColors, stage9Colors, newSet);
			unchanged = false;
		break;
	}
	// Rebuilds set 1 from the recolored bytes: the byte reader is pointed at the new buffer, a
	// single Chunk holds the image, and rebuild runs on the set's source. This relies on the boss
	// case above having created layers[1].
	if(!unchanged){
		ByteReader.setBuffer( chunk );
		
		layers[1].chunks = new Chunk[1];
    		layers[1].chunks[0] = new Chunk();
        layers[1].chunks[0].image = Resources.createImage(9218, chunk);
        layers[1].loaded = true;
        layers[1].rebuild(layers[1].source);
	}
 }
 
 /**
  * set sprite velocity (movement) based on state (animation)
  * @param i		unit index
  */
 private void setMoveState(byte i) {
   // Overrides the frame velocity only while walking (team 0 anim 1, 3 px) or running (team 1 anim
   // 5, 4 px), with the sign set by facing. Other animations keep what loadFrame set, so loadFrame
   // must run first to give movement a value.
   if (units[i].team == 0) {
     switch (units[i].anim) {
       case 1:
         if (units[i].facingLeft) {
           units[i].movement.x = -3;
         } else {
           units[i].movement.x = 3;
         }
         break;
     }
   } else {
     switch (units[i].anim) {
       case 5:
         if (units[i].facingLeft) {
           units[i].movement.x = -4;
         } else {
           units[i].movement.x = 4;
         }
         break;
     }
   }
 }
 
 /**
  * loads collision data based on the currently active frame
  * @param i		unit index
  */
 private void loadFrame(byte i) {
   // Velocity comes from the team's sprite set for the current anim and frame and is mirrored for
   // left facing, so callers rerun this after any change of anim, frame or facing.
   units[i].movement = layers[units[i].team].getVelocity(units[i].anim, (short) units[i].frame);
   
   if (units[i].facingLeft) {
     units[i].movement.x = -units[i].movement.x;
   }
 }
 
 
 /**
  * check if the player is within attack range of a unit
  * @param i		unit index
  */
 private boolean checkPlayerHit(byte i) {
  boolean collideH = false;

  int centerPlayerX = game.player.playerState.position.x + (game.player.playerState.position.width >> 1);
  int centerUnitX = units[i].bounds.x + (units[i].bounds.width >> 1);

  Rect vCollision = new Rect();
  Rect vCollision2 = new Rect();

  // The two 1-pixel-wide rects sit at x 0, so they test only vertical overlap. Reach is a center
  // distance of at most two tile widths: with tileWidth 16, a player at x 100 with width 20
  // (center 110) and a unit at x 130 with width 16 (center 138) are 28 apart, which is within 32.
  vCollision.x = 0;
  vCollision.y = (short) (game.player.playerState.position.y);
  vCollision.width = 1;
  vCollision.height = (short) (game.player.playerState.position.height);
  
  vCollision2.x = 0;
  vCollision2.y = (short) (units[i].bounds.y);
  vCollision2.width = 1;
  vCollision2.height = (short) (units[i].bounds.height);

  collideH = GameState2.intersects(vCollision, vCollision2);
  if (Math.abs(centerPlayerX - centerUnitX) <= (2 * TileMap.tileWidth)
      && collideH) {
    return true;
  } else {
    return false;
  }
 }
 
 /**
  * face sprite toward the player
  * @param i		unit index
  */
 private void faceTowardPlayer(byte i) {
   int centerPlayerX = game.player.playerState.position.x + (game.player.playerState.position.width >> 1);
   int centerUnitX = units[i].bounds.x + (units[i].bounds.width >> 1);
   
   // Turns only in idle or moving animations (team 0: 0 or 1; team 1: 0 or 5), so attacks and
   // deaths keep their facing. Equal centers face left.
   if (((units[i].anim == 0 || units[i].anim == 1) && units[i].team == 0)
       || ((units[i].anim == 0 || units[i].anim == 5) && units[i].team == 1)) {
     if (centerPlayerX > centerUnitX) {
       units[i].facingLeft = false;
     } else {
       units[i].facingLeft = true;
     }
   }
 }
 
 /**
  * check and update unit animation based on AI
  * @param i		unit index
  */
 private void updateAi(byte i) {
   // Only team 0 calls this. For aiType 0 and 1 an active unit in reach from anim 0 or 1 faces the
   // player and drops to anim 0. It then queues attack anim 3 if the timers[0] cooldown has run
   // out, otherwise idle. Out of reach it queues walk anim 1.
   switch (units[i].aiType) {
     case 0 : 
       if (units[i].active) { 
         if (checkPlayerHit(i)) {
           if (units[i].anim == 0 || units[i].anim == 1) {
				 faceTowardPlayer(i);
             
              if (units[i].timers[0] <= 0) {
					game.offset = layers[units[i].team].transition(units[i].anim, units[i].frame, 0, units[i].facingLeft);
					game.applyEnemyTransition(0, game.offset, 0, i);

					units[i].nextAnim = 3;
              } else {
					game.offset = layers[units[i].team].transition(units[i].anim, units[i].frame, 0, units[i].facingLeft);
				   game.applyEnemyTransition(0, game.offset, 0, i);

                units[i].nextAnim = 0;
              }
           }

         } else {
           faceTowardPlayer(i);
           
           units[i].nextAnim = 1;
         }
       } else if (units[i].anim == 0 || units[i].anim == 1) {
			game.offset = layers[units[i].team].transition(units[i].anim, units[i].frame, 0, units[i].facingLeft);
			game.applyEnemyTransition(0, game.offset, 0, i);

		units[i].nextAnim = 0;
		  }
       break;
     case 1:
       if (units[i].active) {
         if (checkPlayerHit(i)) {
           if (units[i].anim == 0 || units[i].anim == 1) {
				 faceTowardPlayer(i);

              if (units[i].timers[0] <= 0) {
					game.offset = layers[units[i].team].transition(units[i].anim, units[i].frame, 0, units[i].facingLeft);
					game.applyEnemyTransition(0, game.offset, 0, i);

					units[i].nextAnim = 3;
              } else {
					game.offset = layers[units[i].team].transition(units[i].anim, units[i].frame, 0, units[i].facingLeft);
				   game.applyEnemyTransition(0, game.offset, 0, i);

                units[i].nextAnim = 0;
              }
           }

         } else {
           faceTowardPlayer(i);

           units[i].nextAnim = 1;
         }
       } else {
         // An inactive aiType 1 unit still attacks in reach, and otherwise starts walking from
         // idle, so it patrols instead of standing.
         if (checkPlayerHit(i)) {
           if (units[i].anim == 0 || units[i].anim == 1) {
				 faceTowardPlayer(i);
             
              if (units[i].timers[0] <= 0) {
					game.offset = layers[units[i].team].transition(units[i].anim, units[i].frame, 0, units[i].facingLeft);
					game.applyEnemyTransition(0, game.offset, 0, i);

					units[i].nextAnim = 3;
              } else {
					game.offset = layers[units[i].team].transition(units[i].anim, units[i].frame, 0, units[i].facingLeft);
				   game.applyEnemyTransition(0, game.offset, 0, i);

                units[i].nextAnim = 0;
              }
           } else if (units[i].anim == 0) {
             units[i].nextAnim = 1;
           }
         } else if (units[i].anim == 0) {
           units[i].nextAnim = 1;
         }
       }
       break;
   }
   
   // Reloads velocity because the transitions above may have changed anim or frame; units with any
   // other aiType only reach this line.
   loadFrame(i);
 }
 
 /**
  * apply movement to sprite
  * @param i		unit index
  */
 private void applyMovement(byte i) {
   byte team = units[i].team;
   byte anim = units[i].anim;
   byte frame = units[i].frame;
   
   Frame frameData = layers[team].sequences[anim].frames[frame];
   
   // Facing left, x also moves left by the growth from the old width to the new frame width, which
   // keeps the right edge in place. For example, frame width 24, bounds width 20 and movement.x -3
   // give x -= 4 - (-3), so x drops by 7.
   if (units[i].facingLeft) {
     int offset = frameData.width
         - units[i].bounds.width;
     units[i].bounds.x -= offset - units[i].movement.x;
   } else {
     units[i].bounds.x += units[i].movement.x;
   }
   units[i].bounds.y += units[i].movement.y;

   units[i].bounds.width = frameData.width;
   units[i].bounds.height = frameData.height;
 }
 
 /**
  * knocks the player back when a unit's attack frame hits the player's hit box
  * @param i		unit index
  */
 private void triggerTarget(byte i) {
   // No hit while the unit is dead, the player has no energy, or the game is paused, invincible or
   // shielded.
   if (units[i].health > 0 && game.player.playerState.energy > 0
       && !GameState2.paused && !GameState.invincible && !GameState.shieldActive) {
     // Only attack frames after the first can hit: team 0 anim 3 or team 1 anim 6 with frame > 0.
     if (!((units[i].anim == 3 && units[i].frame > 0 && units[i].team == 0) || (units[i].anim == 6 && units[i].frame > 0 && units[i].team == 1))) {
      return;
     }

     // The player is hit only in states 0, 1, 6 or 8; the knockback below moves it to state 10.
     if (game.player.playerState.state != 10
         && (game.player.playerState.state == 0 || game.player.playerState.state == 1
             || game.player.playerState.state == 6 || game.player.playerState.state == 8)) {

       Rect playerHitBox = new Rect();

       // With direction 1 the frame hit box is mirrored inside the player's width. For position x
       // 50, width 20, hitBox x 2 and width 6, the box starts at 50 + (20 - 2 - 6) = 62 instead of
       // 52.
       if (game.player.playerState.direction == 1) {
         playerHitBox.x = game.player.playerState.position.x
             + (game.player.playerState.position.width
             - game.player.animations.sequences[game.player.playerState.state].frames[game.player.playerState.frame].hitBox.x - game.player.animations.sequences[game.player.playerState.state].frames[game.player.playerState.frame].hitBox.width);
       } else {
         playerHitBox.x = game.player.playerState.position.x
             + game.player.animations.sequences[game.player.playerState.state].frames[game.player.playerState.frame].hitBox.x;
       }
       playerHitBox.y = game.player.playerState.position.y
           + game.player.animations.sequences[game.player.playerState.state].frames[game.player.playerState.frame].hitBox.y;
       playerHitBox.width = game.player.animations.sequences[game.player.playerState.state].frames[game.player.playerState.frame].hitBox.width;
       playerHitBox.height = game.player.animations.sequences[game.player.playerState.state].frames[game.player.playerState.frame].hitBox.height;

       if (GameState2.intersects(game.grid.units[i].bounds, playerHitBox)) {
         // The player ends up mirrored opposite to the unit's facing: a right-facing unit gives
         // mirrored true and direction 1.
         game.player.playerState.mirrored = !units[i].facingLeft;
         game.player.playerState.direction = !game.player.playerState.mirrored ? (byte) 0
             : (byte) 1;
    
			game.offset = game.player.animations.transition(game.player.playerState.state, game.player.playerState.frame, 10, game.player.playerState.mirrored);
			game.applyPlayerTransition(10, game.offset);
         
         // Effect slot 2 plays only when enabled.
         if( AudioManager.getInstance().effects.isEnabled(2)){
				AudioManager.getInstance().effects.play();
         }
       }
     }
   }
 }
 
 /**
  * update sprites
  */
 public final void updateAll() {
   // The byte index, like the byte parameters of the helpers, allows at most 127 units.
   for (byte i = 0; i < unitCount; ++i) {
     if (units[i].dead) {
       continue;
     }
     
     // The cooldown ticks for every live unit of both teams; zero or below counts as expired.
     units[i].timers[0] -= GameState2.timer.delta;

	if (units[i].team == 0) {
	  int unitY = units[i].bounds.y;
	  int playerTop = game.player.playerState.position.y;
	  int playerBottom = playerTop + game.player.playerState.position.height;

	  //the unit only notices the player on the same level with solid ground between them
	  if (unitY >= playerTop && unitY <= playerBottom) {
		// Scans from the column of the player's center to the column of the unit's center, swapped
		// below so the loop runs high to low. With tileWidth 16, centers 110 and 138 give columns
		// 6 to 8.
		int startTile = (game.player.playerState.position.x + (game.player.playerState.position.width >> 1))
				/ TileMap.tileWidth;
		int endTile = (units[i].bounds.x + (units[i].bounds.width >> 1))
				/ TileMap.tileWidth;
		int belowY = (unitY + units[i].bounds.height)
				/ TileMap.tileHeight;

		if (endTile < startTile) {
		  int tmp = startTile;

		  startTile = endTile;
		  endTile = tmp;
		}

		boolean clearGround = true;

		// Each column needs a top-solid tile in the row at the unit's bottom edge and no meta 2 or
		// 3 in the row above. One failing column deactivates the unit.
		for (int t = endTile; t >= startTile; --t) {
		  byte tileData = TileMap.tileFlags(TileMap.tileMeta[belowY][t]);
		  byte obstacleData = TileMap.getMeta(TileMap.tileMeta[belowY - 1][t]);

		  if ((tileData & TileMap.DIR_TOP) != TileMap.DIR_TOP) {
			clearGround = false;
			break;
		  } else if (obstacleData == 2 || obstacleData == 3) {
			clearGround = false;
			break;
		  }
		}

		if (clearGround) {
		  units[i].active = true;
		} else {
		  units[i].active = false;
		}
	  } else {
		units[i].active = false;
	  }
	
	byte team = units[i].team;
	SpriteSet sprites = layers[team];
	
	// Only an idle unit takes the queued nextAnim, so AI choices wait until the animation returns
	// to 0.
	if (units[i].anim == 0) {
	  units[i].anim = units[i].nextAnim;
	}

	byte sequence;
   switch (units[i].anim) {
	case 0:
	  sequence = units[i].anim;
		 Sequence playAnim0 = sprites.sequences[sequence];
		 
		 units[i].frame++;

		if (units[i].frame >= (byte) playAnim0.frameCount) {
		  units[i].anim = 0;
		  units[i].frame = 0;
		}
		break;
	// Team 0 walking loops back to frame 1, not 0, when the sequence ends.
	case 1: 
		sequence = units[i].anim;
		 Sequence playAnim1 = sprites.sequences[sequence];
		 
		 units[i].frame++;

		if (units[i].frame >= (byte) playAnim1.frameCount) {
		  units[i].anim = 1;
		  units[i].frame = 1;
		}
	 break;
	case 2:
	  sequence = units[i].anim;
		 Sequence playAnim2 = sprites.sequences[sequence];
	 
		units[i].frame++;

		if (units[i].frame >= (byte) playAnim2.frameCount) {
		  // frame was already stepped past the end, so frame - 1 is the last valid index: with
		  // frameCount 4, the transition leaves from frame 3.
		  game.offset = sprites.transition(units[i].anim, units[i].frame - 1, 0, units[i].facingLeft);
		  game.applyEnemyTransition(0, game.offset, 0, i);

		  // unitDamage is 100 in every stage and units start at 100 health. One finished anim
		  // 2 therefore drops a team 0 unit to 0, and the check below starts death anim 4.
		  units[i].health -=  unitDamage;
		}
		break;
	case 3:
	  sequence = units[i].anim;
      Sequence playAnim3 = sprites.sequences[sequence];
	 
		units[i].frame++;

		if (units[i].frame >= (byte) playAnim3.frameCount) {
			// A finished attack starts a 1000 cooldown that the delta at the loop top counts down.
			units[i].timers[0] = 1000;

		  game.offset = sprites.transition(units[i].anim, units[i].frame - 1, 0, units[i].facingLeft);
		  game.applyEnemyTransition(0, game.offset, 0, i);
		}
	break;
	case 4: 
		sequence = units[i].anim;
 Sequence playAnim4 = sprites.sequences[sequence];
	 
   units[i].frame++;

		if (units[i].frame >= (byte) playAnim4.frameCount) {
		  units[i].dead = true;

		  game.offset = sprites.transition(units[i].anim, units[i].frame - 1, 0, units[i].facingLeft);
		  game.applyEnemyTransition(0, game.offset, 0, i);
		}
		break;
	}
	
	// Zero health forces death anim 4 from frame 0 just once, since the check skips units already
	// in anim 4.
	if (units[i].health <= 0 && units[i].anim != 4) {
	  units[i].anim = 4;
	  units[i].frame = 0;
	}
	
	// Order matters: loadFrame gives the base velocity, updateAi may change anim and reload it,
	// and setMoveState then sets the walking speed.
	loadFrame(i);
        updateAi(i);
	setMoveState(i);

	// The sweep runs on a copy of the bounds. A hitType of 3 or 2 is handled as a blocked side: 3
	// turns a right-facing walker left, and 2 turns a left-facing one right.
	Rect hitCheck = new Rect();
	hitCheck.x = units[i].bounds.x;
	hitCheck.y = units[i].bounds.y;
	hitCheck.width = units[i].bounds.width;
	hitCheck.height = units[i].bounds.height;
	
	TileMap.sweepCollision(hitCheck, units[i].movement, 3);
	if ((TileMap.hitType == 3 || TileMap.hitType == 2)) {	
 
	  if (checkPlayerHit(i)) {
		if (units[i].anim == 1) {
			// x is saved and put back, so switching to idle at a wall leaves the unit where it
			// stopped.
			int oldX = units[i].bounds.x;
			
			game.offset = sprites.transition(units[i].anim, units[i].frame, 0, units[i].facingLeft);
			game.applyEnemyTransition(0, game.offset, 0, i);

			units[i].bounds.x = oldX;
			
		  units[i].nextAnim = 0;
		  units[i].movement.x = 0;
		}
		} else {
		  // Blocked with the player out of reach, an aiType 0 walker stops and an aiType 1 walker
		  // turns around.
		  switch (units[i].aiType) {
			case 0:
			if (units[i].anim == 1) {
				int oldX = units[i].bounds.x;

				game.offset = sprites.transition(units[i].anim, units[i].frame, 0, units[i].facingLeft);
				game.applyEnemyTransition(0, game.offset, 0, i);

			  units[i].bounds.x = oldX;

				  units[i].nextAnim = 0;
				  units[i].movement.x = 0;
			}
			break;
			case 1:
			if (units[i].anim == 1) {
				if (TileMap.hitType == 3 && !units[i].facingLeft) {
				  units[i].facingLeft = true;
				} else if (TileMap.hitType == 2 && units[i].facingLeft) {
				  units[i].facingLeft = false;
				}

			  setMoveState(i);
			}
			break;
		  }
		}

		// Refreshes velocity after the anim or facing changes above.
		loadFrame(i);
		setMoveState(i);
	}
	
    // Moves first, then checks the attack against the moved bounds.
    applyMovement(i);
    
    triggerTarget(i);
   } else {

	  // On the boss path, updateAnimation first applies the nextAnim queued by updateChase on the
	  // previous pass, then updateChase picks the next one.
	  updateAnimation(i);
	  updateChase(i);

	  setMoveState(i);

	  Rect hitCheck = new Rect();
	  
	  hitCheck.x = units[i].bounds.x;
	  hitCheck.y = units[i].bounds.y;
	  hitCheck.width = units[i].bounds.width;
	  hitCheck.height = units[i].bounds.height;

	  TileMap.sweepCollision(hitCheck, units[i].movement, 3);

	  if ((TileMap.hitType == 3 || TileMap.hitType == 2)) {
		if (checkPlayerHit(i)) {
		  // A running boss blocked with the player in reach stops and keeps its x.
		  if (units[i].anim == 5) {
			  int oldX = units[i].bounds.x;
			  
			  game.offset = layers[units[i].team].transition(units[i].anim, units[i].frame,
					  0, units[i].facingLeft);
					  game.applyEnemyTransition(0, game.offset, 1, i);
			  units[i].bounds.x = oldX;
			  
			units[i].nextAnim = 0;
			units[i].movement.x = 0;
			}
		} else if (units[i].anim == 5) {
		  if (TileMap.hitType == 3 && !units[i].facingLeft) {
				  units[i].facingLeft = true;
				} else if (TileMap.hitType == 2 && units[i].facingLeft) {
				  units[i].facingLeft = false;
				}
		  setMoveState(i);
		}
	  }
	  applyMovement(i);
	  triggerTarget(i);
     }
   }
 }
 
 /**
  * updates sprite AI
  * @param i		unit index
  */
 private void updateChase(byte i) {
   // For team 1 the active flag is never recomputed here, so it keeps the loaded value unless anim
   // 2 or 4 clears it.
   if (units[i].active) {
       Rect vCollision = new Rect();
       Rect vCollision2 = new Rect();

       vCollision.x = 0;
       vCollision.y = (short) (game.player.playerState.position.y);
       vCollision.width = 1;
       vCollision.height = (short) (game.player.playerState.position.height);
       
       vCollision2.x = 0;
       vCollision2.y = (short) (units[i].bounds.y);
       vCollision2.width = 1;
       vCollision2.height = (short) (units[i].bounds.height);
       
       if (GameState2.intersects(vCollision, vCollision2)) {
         // In reach from idle or running, the boss faces the player and drops to idle, queuing
         // attack anim 6 if the timers[0] cooldown has expired, else idle.
         if (checkPlayerHit(i)) {
           if (units[i].anim == 0 || units[i].anim == 5) {
             faceTowardPlayer(i);
             
              if (units[i].timers[0] <= 0) {
					game.offset = layers[units[i].team].transition(units[i].anim, units[i].frame, 0, units[i].facingLeft);
					game.applyEnemyTransition(0, game.offset, 1, i);
					units[i].nextAnim = 6;
              } else {
					game.offset = layers[units[i].team].transition(units[i].anim, units[i].frame, 0, units[i].facingLeft);
				   game.applyEnemyTransition(0, game.offset, 1, i);
                units[i].nextAnim = 0;
              }
           }
         } else if (units[i].anim == 0 || units[i].anim == 5) {
           faceTowardPlayer(i);
           
           units[i].nextAnim = 5;
         }
       } else if (units[i].anim == 0 || units[i].anim == 5) {
         units[i].nextAnim = 5;
       }
     }
 }

 /**
  * update sprite animation
  * @param i		unit index
  */
 private void updateAnimation(byte i) {
   byte team = units[i].team;
   SpriteSet sprites = layers[team];
   
   // Idle switches straight to the queued animation.
   if (units[i].anim == 0) {

    game.offset = sprites.transition(units[i].anim, units[i].frame, units[i].nextAnim, units[i].facingLeft);
	game.applyEnemyTransition(units[i].nextAnim, game.offset, 1, i);

   }

   // Anim 1 lasts while timers[1], set to bossTimer on reaching hitLimit, stays above zero; then
   // the boss returns to idle.
   if (units[i].anim == 1) {
     units[i].timers[1] -= GameState2.timer.delta;
    
     if (units[i].timers[1] <= 0) {
	units[i].nextAnim = 0;

    game.offset = sprites.transition(units[i].anim, units[i].frame, units[i].nextAnim, units[i].facingLeft);
	game.applyEnemyTransition(units[i].nextAnim, game.offset, 1, i);

     }
   }

   byte sequence;
   switch (units[i].anim) {
     case 0:
       sequence = units[i].anim;
       Sequence playAnim0 = sprites.sequences[sequence];

       units[i].frame++;
       if (units[i].frame >= (byte) playAnim0.frameCount) {
         units[i].anim = 0;
         units[i].frame = 0;
       }
       break;
     case 1:
       sequence = units[i].anim;
       Sequence playAnim1 = sprites.sequences[sequence];

       units[i].frame++;
       if (units[i].frame >= (byte) playAnim1.frameCount) {
         units[i].anim = 1;
         units[i].frame = 0;
       }
       break;
     case 2:
       sequence = units[i].anim;
       Sequence playAnim2 = sprites.sequences[sequence];

       // Frame 1 is passed once per run, so the other audio stops and sound 6 starts once.
       if (units[i].frame == 1) {
         AudioManager.getInstance().stopAll();  
         AudioManager.getInstance().play((byte) 6);
       }

       units[i].frame++;
       if (units[i].frame >= (byte) playAnim2.frameCount) {
		// Anim 2 and anim 4 both end by setting lost and placing exitArea at the first layout cell
		// as a 20 by 48 area.
		units[i].dead = true;

		game.offset = sprites.transition(units[i].anim, units[i].frame - 1, 0, units[i].facingLeft);
		game.applyEnemyTransition(0, game.offset, 1, i);

		units[i].active = false;
		GameState2.lost = true;

       game.exitArea.x = game.layout.cells[0][0].x;
       game.exitArea.y = game.layout.cells[0][0].y;
       game.exitArea.width = 20;
       game.exitArea.height = 48;
       game.layout.cells[0][0].state = -1;
       game.layout.cells[0][0].kind = 18;
       }
       break;
     case 3:
       sequence = units[i].anim;
       Sequence playAnim3 = sprites.sequences[sequence];
       units[i].frame++;
       if (units[i].frame >= (byte) playAnim3.frameCount) {


		game.offset = sprites.transition(units[i].anim, units[i].frame - 1, 0, units[i].facingLeft);
		game.applyEnemyTransition(0, game.offset, 1, i);

         // Each finished anim 3 costs playerDamage health: a boss with 50 health (selection 5) and
         // playerDamage 25 falls on the second.
         units[i].health -= playerDamage;

         boolean dead = false;

         if (units[i].health <= 0) {
           dead = true;
         }
         
         
         // Starts anim 2 only once, while the unit is neither dead nor already in anim 2.
         if( units[i].health <= 0 && !units[i].dead && units[i].anim != 2 ){
	game.offset = sprites.transition(units[i].anim, units[i].frame, 2, units[i].facingLeft);
	game.applyEnemyTransition(2, game.offset, 1, i);

         }

         if (dead == true) {
           // Zero health sets levelState 9 and shows the message for the selection in a dialog;
           // selections 2, 5, 7 and 9 pick message ids 111, 113, 115 and 117.
           GameState2.levelState = 9;
  	 Network.setMode((byte) 3);
  	   if(GameState2.selection == 2)
	     TextIds.messageId = 111;
	   else if(GameState2.selection == 5)
	     TextIds.messageId = 113;
	   else if(GameState2.selection == 7)
	     TextIds.messageId = 115;
	   else if(GameState2.selection == 9)
	     TextIds.messageId = 117;
	   GameState2.openDialog(Network.panel.id, 1);
  		Network.setMessage(GameState2.strings[TextIds.messageId].getBytes());
         }
       }
       break;
     case 4:
       sequence = units[i].anim;
       Sequence playAnim4 = sprites.sequences[sequence];

       units[i].frame++;

       if (units[i].frame >= (byte) playAnim4.frameCount) {
	// Unlike anim 2, the end of anim 4 sets active false but leaves dead unset, so render skips
	// the boss only through its inactive state.
	units[i].active = false;
	
	game.offset = sprites.transition(units[i].anim, units[i].frame - 1, 0, units[i].facingLeft);
	game.applyEnemyTransition(0, game.offset, 1, i);

		GameState2.lost = true;


       game.exitArea.x = game.layout.cells[0][0].x;
       game.exitArea.y = game.layout.cells[0][0].y;
       game.exitArea.width = 20;
       game.exitArea.height = 48;
       game.layout.cells[0][0].state = -1;
       game.layout.cells[0][0].kind = 18;


       }
       break;
     case 5:
       sequence = units[i].anim;
       Sequence playAnim5 = sprites.sequences[sequence];

       units[i].frame++;
       if (units[i].frame >= (byte) playAnim5.frameCount) {
         units[i].anim = 5;
         units[i].frame = 0;
       }
       break;
     case 6:
       sequence = units[i].anim;
       Sequence playAnim6 = sprites.sequences[sequence];

       units[i].frame++;
       if (units[i].frame >= (byte) playAnim6.frameCount) {
         // Every finished attack bumps the shared counter and restarts the cooldown. With hitLimit
         // 3, the third attack sends the boss into anim 1 for bossTimer and resets the count;
         // earlier ones return it to idle.
         ++hitCount;

              units[i].timers[0] = 1000;

         if (hitCount >= hitLimit) {
           units[i].timers[1] = bossTimer;
		   game.offset = sprites.transition(units[i].anim, units[i].frame - 1, 1, units[i].facingLeft);
		   game.applyEnemyTransition(1, game.offset, 1, i);
           hitCount = 0;
         } else {
			game.offset = sprites.transition(units[i].anim, units[i].frame - 1, 0, units[i].facingLeft);
		   game.applyEnemyTransition(0, game.offset, 1, i);

         }
       }
       break;
   }

   loadFrame(i);
 }

 /**
  * render unit
  * @param g graphics context
  */
 final void render(Graphics g) {
    // Dead units are skipped. Team 1 units are drawn only while active, and every unit must pass
    // the on-screen test.
    for (int i = 0; i < unitCount; ++i) {
    if (units[i].dead) {
   	   			  continue;
   	}
    
    byte team = units[i].team;
    byte anim = units[i].anim;
    byte frame = units[i].frame;
    
    SpriteSet sprites = layers[team];
    Frame frameData = sprites.sequences[anim].frames[frame];
    
    // Bounds take the drawn frame size, so the next pass collides with what is shown.
    units[i].bounds.width = frameData.width;
    units[i].bounds.height = frameData.height;
  
    // Screen coordinates are world minus scroll, narrowed to short.
    short x = (short) (units[i].bounds.x - GameState2.scrollX);
    short y = (short) (units[i].bounds.y - GameState2.scrollY);

    if ((units[i].team == 1 && units[i].active)
        || (units[i].team == 0)) {
     if (GameState2.isOnScreen(units[i].bounds, GameState2.scrollX,
         GameState2.scrollY) > 0) {
      layers[units[i].team].draw(g, units[i].facingLeft, units[i].anim, units[i].frame, x, y);
        }
    }
  }
 }
}
