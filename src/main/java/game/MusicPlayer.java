/*
 * Reads each MIDI resource listed in songPaths into memory once, inside a lazily created
 * singleton, and plays the songs through MMAPI players kept in a static array with one slot per
 * song. play reuses or rebuilds a slot's player from the cached bytes and sets its volume. prepare
 * prefetches a player without starting it, and stopPlayer and stopAll close and clear slots.
 * Exceptions are swallowed throughout, so failures are silent.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{

    /**
     * Level passed to VolumeControl.setLevel, which takes 0 to 100, each time play builds a
     * player.
     */
    public static byte volume = 15;

    public ByteArrayInputStream currentStream = null;

    public final byte[][] midiData;

    /**
     * Same array object as songPaths; its order gives each song its slot number.
     */
    public final String[] resourcePaths = songPaths;

    /**
     * One player per slot, indexed like midiData; it is static, so it outlives any instance.
     */
    public static Player[] players = new Player[2];

    public static String[] songPaths = 
    {
        "/x/menu.mid", "/x/game.mid"
    };

    /**
     * Buffer size in bytes for each song; loadResource keeps at most this many bytes and leaves
     * the rest of the buffer zero.
     */
    public static int[] songSizes = 
    {
        10000, 10000
    };

    public static MusicPlayer instance;

    private MusicPlayer()
        throws Exception
    {
        midiData = new byte[resourcePaths.length][];

        // Every song is read into memory once, when the singleton is built.
        for(int i = 0; i < midiData.length; i++)
        {
            midiData[i] = loadResource(resourcePaths[i], songSizes[i]);
        }

    }

    private byte[] loadResource(String resourcePath, int bufferSize)
        throws Exception
    {
        byte[] data = new byte[bufferSize];

        InputStream inputStream;

        // A missing resource makes this method throw, and getInstance swallows the exception.
        inputStream = getClass().getResourceAsStream(resourcePath);

        try
        {
            inputStream.read(data);
        }
        finally
        {
            inputStream.close();
        }

        return data;
    }

    /**
     * Creates the instance on the first call; if loading throws, null is returned and the next
     * call tries again.
     */
    public static MusicPlayer getInstance()
    {
        if(instance == null)
        {
            try
            {
                instance = new MusicPlayer();
            }
            catch (Exception ex)
            {
            }
        }

        return instance;
    }

    /**
     * A failing stop, including one on an empty slot, is ignored; the player is then closed and
     * the slot emptied.
     */
    public static void stopPlayer(int slot)
    {
        try
        {
            players[slot].stop();
        }
        catch (Exception stopException) {}

        if(players[slot] != null)
        {
            players[slot].close();
            players[slot] = null;
        }
    }

    public static void stopAll()
    {
        if(players != null)
        {
            try
            {
                for(int i = 0; i < players.length; i++)
                {
                    if(players[i] != null)
                    {
                        try
                        {
                            players[i].stop();
                        }
                        catch (Exception stopException) {}
                        players[i].close();
                        players[i] = null;
                    }
                }
            }
            catch (Exception stopException) {}
        }
    }

    /**
     * An existing player is restarted unless it is already STARTED, not recreated. A new
     * player is built only when the slot is empty or that check throws.
     */
    public final void play(int slot, boolean loop)
    {
        // Slots outside midiData are ignored.
        if(slot < 0 || slot >= midiData.length)
        {
            return;
        }
        try
        {
            if(players[slot] != null)
            {
                if(players[slot].getState() != Player.STARTED)
                {
                    players[slot].start();
                }
                return;
            }
        }
        catch (Exception ex) {}
        try
        {
            if(players[slot] != null)
            {
                players[slot].stop();
                players[slot].close();
                players[slot] = null;
            }

            // Each new player reads from a fresh stream over the cached bytes, so the resource is
            // never reread.
            currentStream = new ByteArrayInputStream(midiData[slot]);
            players[slot] = Manager.createPlayer(currentStream, "audio/midi");

            if(loop)
            {
                // A loop count of -1 repeats without end.
                players[slot].setLoopCount(-1);
            }
            players[slot].start();

            ((VolumeControl)players[slot].getControl("javax.microedition.media.control.VolumeControl")).setLevel(volume);
            currentStream = null;
        }
        catch (Exception ex) {}
    }

    /**
     * Makes the slot's player without starting it.
     */
    public final void prepare(int slot)
    {
        // Any earlier player in the slot is stopped and closed first. The prefetched player is
        // later started by play, which finds the slot filled.
        stopPlayer(slot);
        try
        {
            players[slot] = Manager.createPlayer(new ByteArrayInputStream(midiData[slot]), "audio/midi");
            players[slot].prefetch();
        }
        catch (Exception ex) {}
    }

    /**
     * Looks up a bare file name under /x/, so "game.mid" gives 1; returns -1 when the name is not
     * listed.
     */
    public static byte indexOfSong(String target) {
        for (byte i = 0; i < MusicPlayer.songPaths.length; i++) {
            if (("/x/"+target).equals(MusicPlayer.songPaths[i]))
                return i;
        }
        return -1;
    }
}
