/*
 * Runs the canvas and its game loop on its own thread: each tick takes the last key pressed,
 * advances the current screen (loading, language pick, menu or level), then repaints and sleeps
 * out the rest of about 90 ms. Loading counts GameState2.stage from 5 up to 25, calling initStage
 * through stage 9, then waits for a key. Menus are ScrollMenu elements picked by openMenu;
 * startLevel reads a level's data in a fixed order from the shared reader position, and levelTick
 * acts by GameState2.levelState. The UI thread latches presses in pendingKey for the loop and sets
 * held keys straight on the player.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.TemplateMIDlet;

/**
 * The canvas and its loop, a tick about every 90 ms: the loading screen, the language menu, the
 * menus and the level being played.
 */
public final class Game extends Canvas implements Runnable
{
    /**
     * Values of screen, which tick and paint switch on.
     */
    static final int LOADING = 0;
    static final int LANGUAGE = 1;
    static final int MENU = 2;
    static final int LEVEL = 3;
    /**
     * Rows of the menu elements 0 main, 1 options, 2 exit, 3 game over and 4 help; element 6 is the
     * level select.
     */
    private static final int[][] ROWS = { { 2, 3, 4, 5 }, { 6, 7 }, { 8, 20 }, { 134, 131 }, null };
    /**
     * Title ids for elements 0 to 4, indexed like ROWS; element 3 gets -1.
     */
    private static final int[] TITLES = { 10, 3, 15, -1, 4 };

    DataReader reader = new ByteReader();
    GameState2 game = new GameState2();
    /**
     * Built on the first openMenu and kept for every later menu screen.
     */
    ScrollMenu menu;
    int screen = LOADING;
    /**
     * Menu element on show: 0 main, 1 options, 2 exit, 3 game over, 4 help, 6 level select.
     */
    int element;
    /**
     * Index into GameState2.altStrings highlighted on the language screen; up and down wrap
     * around.
     */
    int language;
    private TileMap map;
    /**
     * Written by the UI thread in keyPressed, then taken and cleared once per tick by the loop, so
     * two presses within one tick keep only the later one.
     */
    private volatile int pendingKey;
    /**
     * Cleared by stop or by the exit menu; the loop ends at its next check.
     */
    private volatile boolean running = true;

    public Game()
    {
        setFullScreenMode(true);
    }

    public final void start()
    {
        new Thread(new StartTask(this)).start();
        new Thread(this).start();
    }

    public final void stop()
    {
        // Only clears the flag: the loop still finishes its current tick and sleep before it
        // leaves.
        running = false;
    }

    public final void run()
    {
        // Screen size is read once, on the loop thread, before the first tick; later layouts use
        // these values.
        GameState2.screenWidth = (short) getWidth();
        GameState2.screenHeight = (short) getHeight();
        // Starting at 5 means initStage runs for stages 5 to 9, and the count then goes on to 25.
        GameState2.stage = 5;
        long last = System.currentTimeMillis();
        while (running)
        {
            long now = System.currentTimeMillis();
            // Until the timer exists the delta is dropped, but last still moves on, so the first
            // delta stored is one frame long.
            if (GameState2.timer != null)
                GameState2.timer.delta = now - last;
            last = now;
            // Taken once per tick, so a tick sees at most one press, 0 when none came.
            int key = pendingKey;
            pendingKey = 0;
            tick(key);
            repaint();
            // Waits for paint to finish, so drawing doesn't overlap the next tick's changes.
            serviceRepaints();
            // Sleeps out the rest of a 90 ms frame, but at least 10 ms: a 30 ms tick sleeps 60, an
            // 85 ms tick sleeps 10 rather than 5.
            long rest = 90 - (System.currentTimeMillis() - now);
            try
            {
                Thread.sleep(rest > 10 ? rest : 10);
            }
            catch (InterruptedException ex)
            {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }

    /**
     * One step of whatever runs, with the key pressed since the last one (0 for none).
     */
    final void tick(int key)
    {
        // Soft keys -6 and -7 skip getGameAction; -6 counts as select, and -7 reaches menus as
        // back.
        int action = key == 0 || key == -6 || key == -7 ? 0 : getGameAction(key);
        boolean select = action == FIRE || key == -6;
        switch (screen)
        {
        case LOADING:
            if (GameState2.stage < 25)
            {
                if (GameState2.stage <= 9)
                    game.initStage();
                GameState2.stage++;
            }
            else if (key != 0)
            {
                // Without a supported locale the player picks a language first; otherwise the main
                // menu opens.
                if (GameState2.unsupportedLocale)
                    screen = LANGUAGE;
                else
                    openMenu(0);
            }
            break;

        case LANGUAGE:
            // With 3 languages, up from 0 gives (0 + 3 - 1) % 3 = 2.
            int count = GameState2.altStrings.length;
            if (action == UP)
                language = (language + count - 1) % count;
            else if (action == DOWN)
                language = (language + 1) % count;
            else if (select)
            {
                GameState2.loadLocalizedStrings(language);
                openMenu(0);
            }
            break;

        case MENU:
            menuKey(action, select, key == -7);
            break;

        case LEVEL:
            // Any key, not only game actions, lets levelTick close a dialog.
            levelTick(key != 0);
            break;
        }
    }

    final void openMenu(int e)
    {
        if (menu == null)
        {
            // The first call builds the shared menu with 7 items plus its background and arrow
            // images.
            menu = new ScrollMenu();
            menu.setItemCount(7);
            menu.backgroundImage = new Chunk();
            menu.backgroundImage.load(2048);
            ScrollMenu.arrowImage = new Chunk();
            ScrollMenu.arrowImage.load(2054);
        }
        screen = MENU;
        element = e;
        // Options and level select use mode 1, every other element mode 0.
        menu.mode = e == 1 || e == 6 ? 1 : 0;
        if (e == 6)
        {
            // One row per unlocked level, values from 21 upward: unlockedLevel 2 gives 21, 22, 23.
            int[] levels = new int[GameState2.unlockedLevel + 1];
            for (int i = 0; i < levels.length; i++)
                levels[i] = 21 + i;
            // The stored selection is put in before setItem and read back after it, so
            // GameState2.selection matches what setItem keeps.
            menu.items[6].selected = GameState2.selection;
            menu.setItem(6, levels, null, -1, -1, levels.length, -1, -1, 0, 1);
            GameState2.selection = menu.items[6].selected;
            menu.loadImages();
            return;
        }
        int[] rows = ROWS[e];
        // Help has no rows, so its count is 0.
        int count = rows == null ? 0 : rows.length;
        menu.setItem(e, rows, null, TITLES[e], e == 4 ? -2 : -1, count, -1, -1, e == 3 || e == 4 ? -1 : 0, e == 0 || e == 3 ? -1 : 1);
        if (e == 4)
        {
            // Help shows string 33 in the cursor layer, laid out in a window as wide as the screen
            // and half its height.
            GameState2.configureCursor(GameState2.cursorLayer);
            GameState2.cursorLayer.content = GameState2.strings[33].getBytes();
            menu.layoutWindow(GameState2.createAlignedRect(0, 0, GameState2.screenWidth, GameState2.screenHeight / 2));
        }
        else
        {
            menu.layoutColumns(count);
            menu.setVisibleItems(e, rows, count);
        }
    }

    private void menuKey(int action, boolean select, boolean back)
    {
        int e = element;
        if (action == UP)
            menu.selectPrev(e);
        else if (action == DOWN)
            menu.selectNext(e);
        else if (action == LEFT || action == RIGHT)
        {
            if (action == LEFT)
                menu.prevOption(e);
            else
                menu.nextOption(e);
            if (e == 1)
            {
                // Options value 0 turns the sound effect channel (bit 2) on; any other value turns
                // all sound off.
                AudioManager.channels = menu.items[1].selected == 0 ? 2 : 0;
                menu.setVisibleItems(1, ROWS[1], 2);
            }
            else if (e == 6)
            {
                // Level select follows the highlighted level at once and loads its images.
                GameState2.selection = menu.items[6].selected;
                menu.loadImages();
            }
        }
        else if (select)
        {
            int row = menu.items[e].selected;
            // Main menu rows: 0 level select, 1 options, 2 help, anything else the exit menu.
            if (e == 0)
                openMenu(row == 0 ? 6 : row == 1 ? 1 : row == 2 ? 4 : 2);
            else if (e == 2 && row == 0)
            {
                // Exit row 0 stops the loop and ends the MIDlet; select anywhere else except level
                // select goes back to the main menu.
                running = false;
                TemplateMIDlet.instance.notifyDestroyed();
            }
            else if (e == 6)
                startLevel(row);
            else
                openMenu(0);
        }
        else if (back && e != 0)
        {
            // Leaving level select frees the images it loaded.
            if (e == 6)
                menu.releaseImages();
            openMenu(0);
        }
    }

    /**
     * Builds level: the map, then from the rest of its data the exit, the spawn points and the
     * items, the enemies and the player.
     */
    final void startLevel(int level)
    {
        // Level-select images are freed before the map and tiles load.
        menu.releaseImages();
        GameState2.selection = level;
        // The tile sheet, its cut tiles, the margins and the dialog panel are built for the first
        // level only and kept for later ones.
        if (Network.tileSheet == null)
        {
            Network.tileSheet = new Chunk();
            Network.tileSheet.load(14336);
            // Tiles are numbered row by row: a 96-pixel sheet with 16-pixel tiles has 6 columns,
            // and tile 8 is cut from x 32, y 16.
            Network.columns = Network.tileSheet.width / TileMap.tileWidth;
            Network.tileImages = new Chunk[Network.columns * (Network.tileSheet.height / TileMap.tileHeight)];
            for (int t = 0; t < Network.tileImages.length; t++)
            {
                Chunk tile = Network.tileImages[t] = new Chunk();
                tile.image = Image.createImage(Network.tileSheet.image, t % Network.columns * TileMap.tileWidth, t / Network.columns * TileMap.tileHeight, TileMap.tileWidth, TileMap.tileHeight, 0);
                tile.width = TileMap.tileWidth;
                tile.height = TileMap.tileHeight;
            }
            Network.leftMargin = GameState2.screenWidth / 2 - 15;
            Network.bottomMargin = 48;
            Rect box = new Rect();
            // The panel sits 12 pixels in from each side and fills the middle third of the screen
            // height.
            box.setOrigin(12, GameState2.screenHeight / 3);
            box.setSize(GameState2.screenWidth - 24, GameState2.screenHeight / 3);
            Network.panel = new ScrollList(box);
            Network.panel.id = 1;
        }
        map = new TileMap();
        map.load(level);
        MenuCell exit = new MenuCell();
        // These reads go on from the shared position where map.load stopped, so their order must
        // stay: exit, spawn count and points, item count and items.
        exit.x = DataReader.readShort();
        exit.y = DataReader.readShort();
        exit.kind = DataReader.readShort();
        game.layout = new TextIds();
        game.layout.cells = new MenuCell[][] { { exit } };
        game.exitArea.setOrigin(exit.x, exit.y);
        // The exit area is always 20 by 48 pixels from the exit's origin, the size drawLevel draws
        // it at.
        game.exitArea.setSize(20, 48);
        game.sprites = new SpriteSet();
        game.sprites.count = DataReader.readShort();
        game.sprites.points = new Point[game.sprites.count];
        for (int i = 0; i < game.sprites.count; i++)
        {
            Point spawn = game.sprites.points[i] = new Point();
            spawn.x = DataReader.readShort();
            spawn.y = DataReader.readShort();
        }
        game.effects = new Effects(game);
        game.effects.items = new Unit[DataReader.readShort()];
        for (int i = 0; i < game.effects.items.length; i++)
        {
            Unit item = game.effects.items[i] = new Unit();
            // Each item record is five shorts: team, x, y, width, height.
            item.team = (byte) DataReader.readShort();
            item.bounds.setOrigin(DataReader.readShort(), DataReader.readShort());
            item.bounds.setSize(DataReader.readShort(), DataReader.readShort());
        }
        game.grid = new SpriteManager(game);
        game.grid.setStage((byte) level);
        // Units come from their own resource, 13312 plus the level, not from the map data.
        game.grid.loadUnits(13312 + level);
        game.player = new GameState(game);
        game.player.initialize();
        game.scene = new Scene(game);
        // These flags are reset so a level doesn't inherit the previous level's end, transition or
        // dialog.
        GameState2.levelState = 0;
        GameState2.transitioning = false;
        GameState2.finished = false;
        GameState2.restart = false;
        GameState2.dialog = -1;
        // The camera is placed before the level's first paint.
        follow(game.player.playerState);
        screen = LEVEL;
    }

    /**
     * levelState 0 plays a tick; 2 respawns the player; 3 ends the game; 5 runs the exit
     * transition; 9 keeps the dialog until a key.
     */
    private void levelTick(boolean pressed)
    {
        GameState player = game.player;
        PlayerState state = player.playerState;
        // Every levelState except 0 counts as paused.
        GameState2.paused = GameState2.levelState != 0;
        switch (GameState2.levelState)
        {
        case 0:
            // Player first, then the other units, then the camera, so the camera follows this
            // tick's position.
            player.dispatchEvents();
            player.update();
            game.grid.updateAll();
            follow(state);
            break;

        case 2:
            // Respawn switches the player's animation to 20 from its current frame; play resumes
            // on the next tick.
            game.offset = player.animations.transition(state.state, state.frame, 20, state.mirrored);
            game.applyPlayerTransition(20, game.offset);
            GameState2.levelState = 0;
            break;

        case 3:
            // Level resources are freed before the game over menu opens.
            endLevel();
            openMenu(3);
            break;

        case 5:
            // Only the first tick in state 5 starts the transition clock; later ticks only advance
            // it.
            if (!GameState2.finished)
            {
                GameState2.finished = true;
                GameState2.transitioning = true;
                GameState2.elapsedMs = 0L;
                GameState2.tick = 0;
            }
            GameState2.updateTimer();
            break;

        case 9:
            if (!pressed)
                break;
            GameState2.dialog = -1;
            // With Network.mode other than 1 the dialog just resumes play; with 1 the level ends.
            if (Network.mode != 1)
                GameState2.levelState = 0;
            else
            {
                // Finishing the furthest unlocked level unlocks the next, up to 9: finishing level
                // 2 with unlockedLevel 2 makes it 3.
                if (GameState2.selection >= GameState2.unlockedLevel && GameState2.unlockedLevel < 9)
                    GameState2.unlockedLevel = (byte) (GameState2.selection + 1);
                endLevel();
                // restart leads to the main menu, otherwise back to level select.
                openMenu(GameState2.restart ? 0 : 6);
            }
            break;
        }
    }

    /**
     * Points the camera at the player's column and the row under its feet.
     */
    private static void follow(PlayerState player)
    {
        // In tiles: x 70, y 20 and height 28 with 16-pixel tiles give column 4 and row 3.
        GameState2.updateScrollOffset((short) (player.position.x / TileMap.tileWidth), (short) ((player.position.y + player.position.height) / TileMap.tileHeight));
    }

    private void endLevel()
    {
        game.grid.releaseLayers();
        game.grid.clearUnits();
        game.player.release();
        TileMap.release();
        // Left paused here; the first levelTick of the next level sets it again.
        GameState2.paused = true;
    }

    protected final void keyPressed(int keyCode)
    {
        // Only the latest press waits for the loop, while held flags change at once on the UI
        // thread.
        pendingKey = keyCode;
        setHeld(keyCode, true);
    }

    protected final void keyReleased(int keyCode)
    {
        setHeld(keyCode, false);
    }

    /**
     * Keys reach the player only while it plays; releases always do.
     */
    private void setHeld(int keyCode, boolean down)
    {
        GameState player = game.player;
        // Presses are ignored outside play, before a player exists and in any non-zero levelState;
        // releases still clear held flags, so a key let go during a dialog doesn't stay held. Soft
        // keys never reach the player.
        if (screen != LEVEL || player == null || down && GameState2.levelState != 0 || keyCode == -6 || keyCode == -7)
            return;
        int action = getGameAction(keyCode);
        if (action == LEFT)
            player.leftHeld = down;
        else if (action == RIGHT)
            player.rightHeld = down;
        else if (action == DOWN)
            player.actionHeld = down;
        else if (down && action == UP)
            player.jumpHeld = true;
        else if (down && action == FIRE)
            player.attackPressed = true;
    }

    protected final void paint(Graphics g)
    {
        if (GameState2.renderer == null)
            return;
        g.setClip(0, 0, GameState2.screenWidth, GameState2.screenHeight);
        if (screen == LOADING)
            game.paint(g);
        else if (screen == LANGUAGE)
            drawLanguages(g);
        else if (screen == MENU)
            menu.draw(g, element, 0);
        else
            drawLevel(g);
    }

    private void drawLanguages(Graphics g)
    {
        GameState2.renderer.fillRect(g, 0, 0, GameState2.screenWidth, GameState2.screenHeight, -16777216, true);
        // Rows are two font heights apart and centred: 3 languages with a 12-pixel font give a
        // pitch of 24 and a top of (height - 72) / 2.
        int pitch = 2 * GameState2.fontHeight;
        int top = (GameState2.screenHeight - GameState2.altStrings.length * pitch) / 2;
        for (int i = 0; i < GameState2.altStrings.length; i++)
        {
            // The chosen language is drawn in opaque red, the others in white.
            GameState2.setTextLayout(GameState2.painter, 0, i == language ? -65536 : -1);
            GameState2.painter.drawText(g, 0, top + i * pitch, GameState2.altStrings[i].getBytes(), 32);
        }
    }

    private void drawLevel(Graphics g)
    {
        SpriteDraw renderer = GameState2.renderer;
        int scrollX = GameState2.scrollX;
        int scrollY = GameState2.scrollY;
        g.setColor(0x6090D0);
        g.fillRect(0, 0, GameState2.screenWidth, GameState2.screenHeight);
        // Drawn back to front: map, units, items, exit, player, then the status bar and the dialog
        // on top.
        map.draw(g);
        game.grid.render(g);
        Unit[] items = game.effects.items;
        // Items are filled boxes at world position minus scroll, brown for blocks (team 0) and
        // cyan for shield pick-ups; collected ones are not drawn.
        for (int i = 0; i < items.length; i++)
            if (!items[i].dead)
                renderer.fillRect(g, items[i].bounds.x - scrollX, items[i].bounds.y - scrollY, items[i].bounds.width, items[i].bounds.height, items[i].team == 0 ? 0xFF8B5A2B : 0xFF00E0E0, true);
        MenuCell exit = game.layout.cells[0][0];
        // An exit of kind 18 is drawn black, any other kind grey.
        renderer.fillRect(g, exit.x - scrollX, exit.y - scrollY, 20, 48, exit.kind == 18 ? -16777216 : 0xFF707070, true);
        game.player.render(g);
        if (GameState2.transitioning)
            GameState2.drawProgressBar(g, game.exitArea);

        PlayerState player = game.player.playerState;
        // A 52 by 6 black frame filled by energy / 2 pixels: 100 energy fills 50, leaving a
        // 1-pixel border on each side.
        renderer.fillRect(g, 2, 2, 52, 6, -16777216, true);
        renderer.fillRect(g, 3, 3, player.energy / 2, 4, 0xFFE02020, true);
        if (GameState.shieldActive)
            renderer.fillRect(g, 3, 9, player.shield / 2, 3, 0xFF00E0E0, true);
        // One yellow square per life, from the right edge leftwards, 8 pixels apart.
        for (int i = 0; i < GameState.lives; i++)
            renderer.fillRect(g, GameState2.screenWidth - 8 - 8 * i, 3, 5, 5, 0xFFFFE000, true);

        if (GameState2.levelState == 9)
        {
            Rect box = Network.panel.text.style.area;
            // The dialog gets a dark backing 4 pixels wider on each side than its text area.
            renderer.fillRect(g, box.x - 4, box.y - 4, box.width + 8, box.height + 8, 0xE0000000, true);
            Network.panel.draw(g);
            // Soft key label 11 appears only while dialogKeys is positive.
            GameState2.drawSoftKeys(GameState2.dialogKeys > 0 ? 11 : -1, -1, g);
        }
    }
}
