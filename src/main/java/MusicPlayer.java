/*
 * Plays music tracks through the Mobile Media API on a background thread fed by a small command
 * queue. initialize allocates the track tables and starts the thread, loadTracks fills each of the
 * 31 slots with data and a content type from a pack, and enqueue and queueStop append commands
 * under the class lock. run polls the head command every 50 ms, plays or releases the player for
 * it, then shifts the queue forward under the same lock. initialize must run before loadTracks,
 * which writes into the arrays it allocates.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MusicPlayer implements Runnable {

    private static byte[][] musicData = null;
    private static Player player = null;
    /**
     * Command queue shared with the worker thread: 1 plays the track in commandArgs, 2 stops and 3
     * releases the player, and 0 marks an empty head.
     */
    private static int[] commandTypes;
    private static int[] commandArgs;
    private static int queueSize = 0;
    private static Thread playerThread;
    private static MusicPlayer instance;
    private static int volume;
    private static String[] mimeTypes = null;
    /**
     * Starts at -2 before anything has played; stopping or releasing the player sets it to -1.
     */
    private static int currentTrack = -2;

    static void initialize(int volume)
    {
        mimeTypes = new String[31];
        musicData = new byte[31][];
        commandTypes = new int[20];
        commandArgs = new int[20];
        instance = new MusicPlayer();
        playerThread = new Thread(instance);
        playerThread.start();
    }

    static boolean isReady()
    {
        if (!Game.soundEnabled) {
            return false;
        }

        if (player == null) {
            return false;
        }

        if (player.getState() != Player.STARTED) {
            return false;
        }

        return true;
    }

    static void loadTracks(String packName)
    {
        Game.openPack(packName);

        for (int i = 0; i < 31; ++i) {
            musicData[i] = Game.readEntry(i);
            // Each track's data is followed in the pack by its content type string.
            mimeTypes[i] = Game.readString(Game.packStream);
        }

        Game.closePack();
    }

    static synchronized void enqueue(int track, int vol)
    {
        if (!Game.soundEnabled) {
            return;
        }

        // Capping at 2 before writing keeps the queue at three entries at most; once full, each
        // new command overwrites the newest one. With queueSize 3, the write goes to slot 2 and
        // the size stays 3.
        if (queueSize >= 2) {
            queueSize = 2;
        }

        if (commandTypes != null) {
            commandTypes[queueSize] = 1;
            commandArgs[queueSize] = track;
        }

        ++queueSize;
        volume = vol;
    }

    private static boolean isPlayableType(int type)
    {
        if (type == 26 || type == 25 || type == 21 || type == 22
                || type == 23 || type == 24) {
            return true;
        }
        return false;
    }

    private static void playTrack(int track)
    {
        if (track < 0) {
            return;
        }

        try {
            if (musicData != null && musicData[track] != null
                    && mimeTypes[track].compareTo("") != 0) {

                // While a track numbered 21 to 26 is playing, only another track from that set may
                // replace it; requests for other tracks are ignored.
                if (player != null && isPlayableType(currentTrack)
                        && player.getState() == Player.STARTED) {
                    if (!isPlayableType(track)) {
                        return;
                    }
                }

                // Requesting the track already playing leaves it running instead of restarting it.
                if (player != null && currentTrack == track
                        && player.getState() == Player.STARTED) {
                    return;
                }

                // The previous player is closed before the new one is created, so the single
                // player field never drops a running player.
                releasePlayer();
                player = Manager.createPlayer(
                        new ByteArrayInputStream(musicData[track]),
                        mimeTypes[track]);
                if (player != null) {
                    player.start();
                }
                // If createPlayer or start throws, this is skipped and currentTrack keeps the -1
                // set by releasePlayer.
                currentTrack = track;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void stopPlayer()
    {
        try {
            if (player == null) {
                return;
            }
            player.stop();
            player.close();
            player = null;
            currentTrack = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static synchronized void queueStop()
    {
        if (queueSize >= 2) {
            queueSize = 2;
        }

        if (commandTypes != null) {
            commandTypes[queueSize] = 3;
            commandArgs[queueSize] = -1;
        }

        ++queueSize;
    }

    private static void releasePlayer()
    {
        try {
            if (player == null) {
                return;
            }
            player.stop();
            player.close();
            player = null;
            currentTrack = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static int getCurrentTrack()
    {
        // Returns -1 without a player, whatever track was last recorded.
        if (player == null) {
            return -1;
        }
        return currentTrack;
    }

    public final void run()
    {
        // The head command is read under the lock but carried out outside it, so enqueue calls
        // aren't blocked while a player is created.
        while (playerThread != null) {
            int type;
            int arg;
            synchronized (MusicPlayer.class) {
                type = commandTypes[0];
                arg = commandArgs[0];
            }

            switch (type) {
                case 1:
                    playTrack(arg);
                    break;
                case 2:
                    stopPlayer();
                    break;
                case 3:
                    releasePlayer();
                    break;
            }

            // drop the handled command and shift the rest of the queue forward
            // (with none read, type 0, a command queued meanwhile sits in slot 0 and stays)
            synchronized (MusicPlayer.class) {
                if (commandTypes != null && queueSize > 0 && type != 0) {
                    for (int i = 1; i < queueSize; ++i) {
                        commandTypes[i - 1] = commandTypes[i];
                        commandTypes[i] = 0;
                        commandArgs[i - 1] = commandArgs[i];
                        commandArgs[i] = -1;
                    }

                    --queueSize;
                    if (queueSize == 0) {
                        commandTypes[0] = 0;
                        commandArgs[0] = -1;
                    }
                }
            }

            try {
                // The 50 ms sleep limits handling to one command per pass.
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
    }
}
