package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import main.TemplateMIDlet;

/**
 * Starts the game once per test run in MicroEmulator without a window, as its Headless runner
 * does, then stops the game's own loop so that the tests step it, tick by tick, with its keys.
 */
final class Phone
{
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    private static Game game;

    static synchronized Game game() throws Exception
    {
        if (game == null)
        {
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "main.TemplateMIDlet" });
            for (int i = 0; i < 200 && (TemplateMIDlet.instance == null || Display.getDisplay(TemplateMIDlet.instance).getCurrent() == null); i++)
                Thread.sleep(50);
            game = (Game) Display.getDisplay(TemplateMIDlet.instance).getCurrent();
            game.stop();
            Thread.sleep(300);
        }
        return game;
    }

    /**
     * The game loaded, on its main menu.
     */
    static Game menu() throws Exception
    {
        Game g = game();
        while (GameState2.stage < 25)
            tick(1);
        g.openMenu(0);
        return g;
    }

    static void tick(int count)
    {
        for (int i = 0; i < count; i++)
        {
            if (GameState2.timer != null)
                GameState2.timer.delta = 90;
            game.tick(0);
        }
    }

    static void press(int key)
    {
        game.keyPressed(key);
        GameState2.timer.delta = 90;
        game.tick(key);
    }

    static void release(int key)
    {
        game.keyReleased(key);
    }

    /**
     * Paints the screen into an image, as the phone would.
     */
    static Image frame()
    {
        Image screen = Image.createImage(GameState2.screenWidth, GameState2.screenHeight);
        game.paint(screen.getGraphics());
        return screen;
    }

    /**
     * Level n started from the level select, played past its start animation and hint, with the
     * player's protection off.
     */
    static GameState2 play(int n) throws Exception
    {
        Game g = menu();
        GameState2.unlockedLevel = 9;
        GameState2.selection = 0;
        g.openMenu(6);
        for (int i = 0; i < n; i++)
            press(RIGHT);
        press(FIRE);
        for (int i = 0; i < 10 && g.game.player.playerState.state != 0 && GameState2.levelState != 9; i++)
            tick(1);
        if (GameState2.levelState == 9)
            press(FIRE);
        GameState.invincible = false;
        GameState.shieldActive = false;
        return g.game;
    }

    /**
     * Puts the player at x with its feet at floorY, idle and facing right unless mirrored.
     */
    static PlayerState place(GameState2 gs, int x, int floorY, boolean mirrored)
    {
        PlayerState p = gs.player.playerState;
        p.state = 0;
        p.frame = 0;
        p.position.x = x;
        p.position.y = floorY - p.position.height;
        p.mirrored = mirrored;
        p.direction = (byte) (mirrored ? 1 : 0);
        return p;
    }
}
