package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;

/**
 * The MIDlet the phone starts: it shows the game's canvas and sets its loop going.
 */
public class TemplateMIDlet extends MIDlet
{
    public static TemplateMIDlet instance;
    public static String locale;
    private Game game;

    protected void startApp()
    {
        if (game == null)
        {
            instance = this;
            locale = System.getProperty("microedition.locale");
            game = new Game();
            Display.getDisplay(this).setCurrent(game);
            game.start();
        }
    }

    protected void pauseApp()
    {
        // The loop keeps its state; startApp does not start a second one.
    }

    protected void destroyApp(boolean unconditional)
    {
        game.stop();
    }
}
