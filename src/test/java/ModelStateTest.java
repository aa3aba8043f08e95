/*
 * Tests ModelState against the real model pack without a device. Once per class, startDevice
 * starts a headless emulator so Image and Graphics work, and loads the shared model. Before each
 * test, clearScreen points Game.graphics at a fresh 80x30 image and fixes frameTime so every
 * advance moves time by the same 100 ms. The tests cover looping, play-once endings, keeping the
 * animation when the model is null, frame wrapping, and visible output read back pixel by pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

public class ModelStateTest {

    private static Model model;
    private Image screen;

    @BeforeClass
    public static void startDevice() throws Exception
    {
        // The emulator field is reached by reflection so it can be given the default device before
        // any LCDUI class is used.
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        ((Common) emulator.get(new Headless())).initParams(new ArrayList(), new DeviceEntry("Default device", null,
                        "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        model = new Model("/model.pak");
    }

    @Before
    public void clearScreen()
    {
        // A new mutable image starts all white, so 0xFFFFFF at a pixel means nothing was drawn
        // there.
        screen = Image.createImage(80, 30);
        Game.graphics = screen.getGraphics();
        Game.frameTime = 100;
    }

    private int pixel(int x, int y)
    {
        int[] argb = new int[1];
        screen.getRGB(argb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so assertions compare RGB only.
        return argb[0] & 0xFFFFFF;
    }

    @Test
    public void repeatingSequenceKeepsLooping()
    {
        ModelState state = new ModelState();
        state.setModel(model, 1);
        // frame 0 lasts 6 * 83 ms, frame 1 lasts 2 * 83 ms
        for (int i = 0; i < 7; ++i) {
            state.advance();
        }
        // After seven 100 ms steps the test expects frame 1, and one more step wraps to frame 0
        // without finishing.
        assertEquals(1, state.getFrame());
        state.advance();
        assertEquals(0, state.getFrame());
        assertFalse(state.isFinished());
    }

    @Test
    public void sequencePlayedOnceEndsOnItsLastFrame()
    {
        ModelState state = new ModelState(model, 0, 0, null);
        state.setModelAndSequence(model, 2, 1);
        for (int i = 0; i < 30; ++i) {
            state.advance();
        }
        // Thirty steps give 3000 ms, which the test expects to be enough to reach and hold frame 2
        // with isFinished true.
        assertEquals(2, state.getFrame());
        assertTrue(state.isFinished());
    }

    @Test
    public void nullModelKeepsTheAnimation()
    {
        ModelState state = new ModelState();
        state.setModel(model, 0);
        AnimationState animation = state.animation;
        // A null model with -1 must keep the same AnimationState and its model but still switch
        // the sequence index to 1.
        state.setModelAndSequence(null, 1, -1);
        assertSame(animation, state.animation);
        assertSame(model, animation.getModel());
        assertEquals(1, state.getSequenceIndex());
    }

    @Test
    public void steppingPastTheLastFrameGivesFrameZero()
    {
        ModelState state = new ModelState(model, 0, 0, null);
        state.setSequence(0);
        state.setFrameIndex(3);
        // The test treats frame 3 as the last of sequence 0, so index 4 should wrap to 0.
        state.setFrameIndex(state.getFrame() + 1);
        assertEquals(0, state.getFrame());
    }

    @Test
    public void flushDrawsItsOwnColourRowAtItsOffsetOnceVisible()
    {
        ModelState red = new ModelState();
        red.setModel(model, 0);
        red.setOffset(0, 0);
        ModelState blue = new ModelState(model, 0, 0, null);
        blue.setSequence(0);
        blue.colorIndex = 1;
        blue.setOffset(40, 0);

        red.flush();
        // Before markVisible, flush must leave the screen white.
        assertEquals(0xFFFFFF, pixel(12, 12));

        red.markVisible();
        blue.markVisible();
        red.flush();
        blue.flush();
        // Pixel 12,12 sits inside the first cell; 52 is offset 40 plus 12 for the second. Pixel
        // 1,1 stays white because the cell corner is transparent.
        assertEquals(0xE02020, pixel(12, 12));
        assertEquals(0x2040E0, pixel(52, 12));
        assertEquals(0xFFFFFF, pixel(1, 1));
    }

    @Test
    public void overlayPaintsInItsColourForThatDrawOnly()
    {
        ModelState state = new ModelState();
        state.setModel(model, 0);
        state.markVisible();
        state.animation.setOverlay(0x00FF00);
        state.flush();
        assertEquals(0x00FF00, pixel(12, 12));
        assertEquals(0xFFFFFF, pixel(1, 1));

        // A direct drawFrame with flags bit 0 set must still give plain row-0 red, so the overlay
        // tints only the state's own draw.
        model.drawFrame(Game.graphics, 0, 0, 40, 0, 1, 0, 0);
        assertEquals(0xE02020, pixel(52, 12));
    }
}
