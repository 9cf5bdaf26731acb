package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds (resources 20480 + id, WAV) through the phone's media API. A phone that
 * cannot play them plays nothing, and the game goes on.
 */
public final class AudioManager
{
    /**
     * Channel bits: 2 carries the sound effects. The options turn them on and off.
     */
    public static int channels = 2;
    private static AudioManager instance;
    /**
     * The knock-back effect channel.
     */
    public AudioManager effects;
    private byte sound;
    Player player;

    private AudioManager(byte effectSound)
    {
        sound = effectSound;
    }

    public static AudioManager getInstance()
    {
        if (instance == null)
        {
            instance = new AudioManager((byte) 0);
            instance.effects = new AudioManager((byte) 4);
        }
        return instance;
    }

    public final boolean isEnabled(int channel)
    {
        return (channels & channel) != 0;
    }

    /**
     * Plays this channel's own sound.
     */
    public final void play()
    {
        play(sound);
    }

    public final void play(byte id)
    {
        if (!isEnabled(2))
            return;
        stop();
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(Resources.load(20480 + id)), "audio/x-wav");
            player.start();
        }
        catch (Exception ex)
        {
            player = null;
        }
    }

    public final void stopAll()
    {
        stop();
        if (effects != null)
            effects.stop();
    }

    private void stop()
    {
        if (player != null)
        {
            player.close();
            player = null;
        }
    }
}
