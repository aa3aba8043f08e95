/*
 * Tests the music worker by queueing tracks and polling getCurrentTrack until the thread catches
 * up. The worker is started once with initialize(100). Before each test, loadGamePack turns sound
 * on, reloads the game pack, stops playback and waits for -1 (no track), so every test starts from
 * silence. One test also reads the pack directly to check its layout of entries followed by
 * strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MusicPlayerTest {

    @BeforeClass
    public static void startWorker()
    {
        MusicPlayer.initialize(100);
    }

    @Before
    public void loadGamePack()
    {
        Game.soundEnabled = true;
        MusicPlayer.loadTracks("/music.pak");
        MusicPlayer.queueStop();
        assertEquals(-1, waitForTrack(-1));
    }

    /**
     * Waits up to two seconds for the worker thread to reach the track, and returns the track then.
     */
    private static int waitForTrack(int track)
    {
        // At most 40 polls of 50 ms each, about two seconds. It returns the current track even on
        // timeout, so a failing assert shows what actually played.
        for (int i = 0; i < 40 && MusicPlayer.getCurrentTrack() != track; ++i) {
            sleep(50);
        }
        return MusicPlayer.getCurrentTrack();
    }

    private static void sleep(long ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    @Test
    public void enqueuedTrackStarts()
    {
        MusicPlayer.enqueue(1, 100);
        assertEquals(1, waitForTrack(1));
        assertTrue(MusicPlayer.isReady());
    }

    @Test
    public void startedTrackOf21To26IsReplacedOnlyByAnother()
    {
        // A separate pack that holds tracks 21 and up.
        MusicPlayer.loadTracks("/music-test.pak");
        MusicPlayer.enqueue(21, 100);
        assertEquals(21, waitForTrack(21));
        MusicPlayer.enqueue(1, 100);
        sleep(300);
        // While 21 is playing, a queued track 1 must be ignored for at least 300 ms, but 22
        // replaces it.
        assertEquals(21, MusicPlayer.getCurrentTrack());
        MusicPlayer.enqueue(22, 100);
        assertEquals(22, waitForTrack(22));
    }

    @Test
    public void queueStopReleasesThePlayer()
    {
        MusicPlayer.enqueue(2, 100);
        assertEquals(2, waitForTrack(2));
        MusicPlayer.queueStop();
        assertEquals(-1, waitForTrack(-1));
        assertFalse(MusicPlayer.isReady());
    }

    @Test
    public void emptyEntryIsSkipped()
    {
        MusicPlayer.enqueue(3, 100);
        assertEquals(3, waitForTrack(3));
        // The test treats entry 4 as empty; queueing it must leave track 3 playing and the player
        // still ready.
        MusicPlayer.enqueue(4, 100);
        sleep(300);
        assertEquals(3, MusicPlayer.getCurrentTrack());
        assertTrue(MusicPlayer.isReady());
    }

    @Test
    public void enqueueDoesNothingWithSoundOff()
    {
        Game.soundEnabled = false;
        MusicPlayer.enqueue(1, 100);
        sleep(300);
        // With sound off, enqueue must not start anything, so the track stays -1.
        assertEquals(-1, MusicPlayer.getCurrentTrack());
    }

    @Test
    public void emptyPackEntryReadsAsNull()
    {
        Game.openPack("/music.pak");
        // readEntry ignores its index and reads the next entry. Entry 0 here is empty, and its
        // string follows it on the same stream.
        assertNull(Game.readEntry(0));
        assertEquals("", Game.readString(Game.packStream));
        assertNotNull(Game.readEntry(1));
        assertEquals("audio/midi", Game.readString(Game.packStream));
        Game.closePack();
    }
}
