/*
 * Wraps a single MIDI Player built from the resource "/name.mid". load creates and prefetches it,
 * play and stop control it, and close releases it. Every failure inside is swallowed, so after a
 * failed load the other methods do nothing or report not playing.
 */
package common;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer
{
    private Player player;

    /**
     * Both integer arguments are ignored; only name picks the resource.
     */
    public final void load(int reserved1, int reserved2, String name)
    {
        InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".mid").toString());
        try
        {
            player = Manager.createPlayer(in, "audio/midi");
            player.prefetch();
            in.close();
        }
        catch (Exception ex) { }
    }

    public final void close()
    {
        stop();
        if (player != null)
        {
            player.close();
            player = null;
        }
    }

    /**
     * Only loop is read; the reserved and volume arguments are not used.
     */
    public final void play(int reserved, int volume, boolean loop)
    {
        stop();
        if (player == null) return;

        try
        {
            // A loop count of -1 repeats without end. Passing false leaves whatever loop count the
            // player already has.
            if (loop) player.setLoopCount(-1);
            player.start();
        }
        catch (Exception ex) { }
    }

    public final boolean isPlaying()
    {
        if (player != null)
        {
            // Only the STARTED state counts as playing, so a prefetched or stopped player reports
            // false.
            if (player.getState() == Player.STARTED)

            {
                return true;
            }
        }
        else
        {
            return false;
        }

        return false;
    }

    public final void stop()
    {
        if (player == null) return;
        try
        {
            player.stop();
        } catch (Exception ex) { }
    }
}
