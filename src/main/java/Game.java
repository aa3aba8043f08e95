/*
 * Runs the demo as a canvas on its own thread: run loads one shared Model from a pack, wraps it in
 * two ModelStates and starts the music, then loops forever, timing each frame, advancing both
 * states and repainting. paint publishes its Graphics in the static graphics field before flushing
 * both states, then draws a status line. Key presses queue or stop tracks, step frames, toggle an
 * overlay, and cycle sequences and colour rows. Every pack read shares one packStream, so
 * openPack, the reads and closePack must run in that order, one pack at a time.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas and loop. It also reads packs: a pack is a run of entries, each an int length
 * and that many bytes, and where a pack has strings, each is read by readString from the same
 * stream after its entry.
 */
final class Game extends Canvas implements Runnable {

    /**
     * Set by paint just before the states flush, so it is only valid during a paint; tests point
     * it at an off-screen image instead.
     */
    static Graphics graphics;
    /**
     * Milliseconds since the last frame, measured by the loop.
     */
    static int frameTime;
    static boolean soundEnabled = true;
    /**
     * Null while no pack is open; a read then throws, and readEntry catches it and returns null.
     */
    static DataInputStream packStream;

    static boolean[] effectBegun = new boolean[12];
    /**
     * Two value slots per effect id, 0 to 11. Model.drawFrame uses slot 1 of effect 11 as an RGB
     * tint while that effect is begun.
     */
    static int[][] effects = new int[12][2];

    private Model model;
    private ModelState first;
    private ModelState second;
    private boolean overlayOn;

    static void openPack(String name)
    {
        // If the resource is missing, the stream wraps null and the first read fails inside
        // readEntry, which returns null.
        packStream = new DataInputStream(Game.class.getResourceAsStream(name));
    }

    /**
     * Entries are read in order, so the index only names the entry that comes next. An empty entry
     * gives null.
     */
    static byte[] readEntry(int index)
    {
        try {
            // The 4-byte big-endian length comes first. For example, 00 00 00 03 gives a 3-byte
            // array, which readFully then fills. A negative length throws and is caught below.
            byte[] data = new byte[packStream.readInt()];
            packStream.readFully(data);
            return data.length == 0 ? null : data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static String readString(DataInputStream in)
    {
        try {
            // Reads a 2-byte length, then modified UTF-8, so a zero length gives "".
            return in.readUTF();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static void closePack()
    {
        try {
            packStream.close();
        } catch (Exception e) {
        }
        packStream = null;
    }

    static void beginEffect(int id)
    {
        effectBegun[id] = true;
    }

    static void setEffect(int id, int slot, int value)
    {
        effects[id][slot] = value;
    }

    static void resetEffects()
    {
        // Only the begun flags are cleared; values set with setEffect stay for the next
        // beginEffect.
        for (int i = 0; i < effectBegun.length; ++i) {
            effectBegun[i] = false;
        }
    }

    public final void run()
    {
        this.model = new Model("/model.pak");
        this.first = new ModelState();
        this.first.setModel(this.model, 0);
        // colorIndex 1 makes the second state draw the sheet's second colour row. Neither state
        // draws until markVisible is called.
        this.second = new ModelState(this.model, 0, 0, null);
        this.second.setSequence(0);
        this.second.colorIndex = 1;
        this.first.markVisible();
        this.second.markVisible();

        // The player must be initialized and given its tracks before enqueue can start track 1.
        MusicPlayer.initialize(100);
        MusicPlayer.loadTracks("/music.pak");
        MusicPlayer.enqueue(1, 100);

        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            // Wall time since the previous pass, so it includes the 40 ms sleep, the paint and any
            // key handling.
            frameTime = (int) (now - last);
            last = now;
            this.first.advance();
            this.first.setOffset(40, 60);
            this.second.advance();
            this.second.setOffset(100, 60);
            // serviceRepaints blocks until paint has run, so the next advance cannot change a
            // state in the middle of a draw.
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(40L);
            } catch (Exception e) {
            }
        }
    }

    protected final void paint(Graphics g)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // paint can run before run has finished its setup; second is assigned after model and
        // first.
        if (this.second == null) {
            return;
        }
        graphics = g;
        this.first.flush();
        this.second.flush();
        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("seq " + this.first.getSequenceIndex() + " frame " + this.first.getFrame()
                        + (this.first.isFinished() ? " done" : "") + " track " + MusicPlayer.getCurrentTrack()
                        + (MusicPlayer.isReady() ? " ready" : ""), 2, 2, Graphics.TOP | Graphics.LEFT);
    }

    protected final void keyPressed(int keyCode)
    {
        if (this.second == null) {
            return;
        }
        int seqCount = this.model.sequences.length;
        int seq = this.first.getSequenceIndex();

        // The digit key codes are consecutive, so KEY_NUM4 minus KEY_NUM0 gives track 4.
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            MusicPlayer.enqueue(keyCode - Canvas.KEY_NUM0, 100);
        } else if (keyCode == Canvas.KEY_NUM0) {
            MusicPlayer.queueStop();
        } else if (keyCode == Canvas.KEY_POUND) {
            this.first.setFrameIndex(this.first.getFrame() + 1);
        } else if (keyCode == Canvas.KEY_STAR) {
            this.overlayOn = !this.overlayOn;
            this.first.animation.setOverlay(this.overlayOn ? 0x00C000 : -1);
        } else {
            switch (this.getGameAction(keyCode)) {
                case Canvas.LEFT:
                    // Adding seqCount keeps the dividend non-negative, because Java's % keeps the
                    // sign. With 3 sequences, seq 0 goes to (0+3-1)%3 = 2.
                    this.first.setSequence((seq + seqCount - 1) % seqCount);
                    break;
                case Canvas.RIGHT:
                    this.first.setSequence((seq + 1) % seqCount);
                    break;
                case Canvas.FIRE:
                    // Restarts the current sequence; the tests expect a third argument of 1 to
                    // play it once and stop on its last frame.
                    this.first.setModelAndSequence(this.model, seq, 1);
                    break;
                case Canvas.UP:
                    // colorCount is the sheet height divided by the cell size. With 2 rows, both
                    // keys toggle the index between 0 and 1.
                    this.first.colorIndex = (this.first.colorIndex + 1) % this.model.colorCount;
                    break;
                case Canvas.DOWN:
                    this.first.colorIndex = (this.first.colorIndex + this.model.colorCount - 1)
                                    % this.model.colorCount;
                    break;
            }
        }
        this.repaint();
    }
}
