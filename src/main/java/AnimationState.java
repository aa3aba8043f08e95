/**
 * Plays one sequence of a Model and draws its current frame at an offset. selectSequence chooses
 * the sequence and loop count, update takes elapsed ticks and steps the frame once that frame's
 * duration has passed, and draw renders the frame. A sequenceIndex below zero means nothing plays:
 * setFrame, update and draw do nothing and isFinished returns true.
 */
final class AnimationState implements Runnable {

    private int offsetX;
    private int offsetY;

    /**
     * Passed to Model.drawFrame; ModelState.flush rewrites its low two bits before each draw.
     */
    int drawFlags;

    private Model model;
    private int sequenceIndex;
    private int frame;
    private int frameTicks;
    /**
     * Repeats left after the current pass: zero makes this pass the last, and a negative value
     * never counts down, so the sequence loops forever.
     */
    private int loopsLeft;
    private boolean finished;

    private int overlay;

    /**
     * Multiplies each frame duration from the model before it is compared with the ticks given to
     * update.
     */
    private static int speedFactor = 83;
    private int colorIndexOverride;
    private static int noSequence = -1;

    private final static int animationMode = 2;

    AnimationState()
    {
        this.resetState();
    }

    AnimationState(Model model, int x, int y)
    {
        this.resetState();
        this.offsetX = x;
        this.offsetY = y;
        this.setModel(model);
    }

    private void resetState()
    {
        this.offsetX = 0;
        this.offsetY = 0;
        this.sequenceIndex = AnimationState.noSequence;
        this.frame = 0;
        this.model = null;
        this.drawFlags = 0;
        this.frameTicks = 0;
        this.loopsLeft = 1;
        this.colorIndexOverride = -1;
        this.finished = true;
        this.overlay = -1;
    }

    final void setOffset(int x, int y)
    {
        this.offsetX = x;
        this.offsetY = y;
    }

    final Model getModel()
    {
        return this.model;
    }

    final void setModel(Model model)
    {
        this.model = model;
        // Leaves no sequence selected, so a new model never keeps playing an index chosen for the
        // old one.
        this.selectSequence(AnimationState.noSequence, -1);
    }

    final void selectSequence(int index, int loops)
    {
        // Reselecting the sequence already playing does nothing unless it has finished, so
        // repeated calls don't restart it.
        if (this.finished || index != this.sequenceIndex) {
            this.sequenceIndex = index;
            this.setFrame(0);
            // loops counts total passes: 1 gives loopsLeft 0 (play once), 3 gives 2, and -1 gives
            // -2, which repeats forever.
            this.loopsLeft = loops - 1;
            this.finished = false;
        }
    }

    final int getSequenceIndex()
    {
        return this.sequenceIndex;
    }

    /**
     * Returns -1 with no sequence selected. A frame of frameCount or more wraps by subtracting the
     * frame count: with 4 frames, 4 becomes 0, and 9 becomes 5 and then 1. The frame timer restarts
     * at zero.
     */
    final int setFrame(int newFrame)
    {
        if (this.sequenceIndex < 0) {
            return -1;
        }

        int frameCount = this.model.getFrameCount(this.sequenceIndex);
        int f = newFrame;

        while (f >= frameCount) {
            f -= frameCount;
        }

        this.frame = f;
        this.frameTicks = 0;
        return f;
    }

    final int getFrame()
    {
        return this.frame;
    }

    final boolean isFinished()
    {
        if (this.sequenceIndex < 0) {
            return true;
        }

        // a negative loop count means the sequence repeats forever
        if (this.loopsLeft < 0) {
            return false;
        }

        return this.finished;
    }

    final void draw()
    {
        if (this.sequenceIndex < 0) {
            return;
        }

        if (this.overlay != -1) {
            Game.beginEffect(11);
            Game.setEffect(11, 1, this.overlay);
        }

        // The override color index is swapped in only for this draw, and the model's previous
        // index is restored afterwards.
        if (this.colorIndexOverride != -1) {
            int previous = this.model.getColorIndex();
            this.model.setColorIndex(this.colorIndexOverride);
            this.model.drawFrame(Game.graphics, this.sequenceIndex, this.frame,
                            this.offsetX, this.offsetY, this.drawFlags, 0, 0);
            this.model.setColorIndex(previous);
        } else {
            this.model.drawFrame(Game.graphics, this.sequenceIndex, this.frame,
                            this.offsetX, this.offsetY, this.drawFlags, 0, 0);
        }

        Game.resetEffects();
    }

    final void update(int ticks)
    {
        if (!this.finished && this.sequenceIndex >= 0) {
            int frameDuration = this.model.getFrameDuration(this.sequenceIndex, this.frame)
                            * AnimationState.speedFactor;

            // frameTicks is tested before this call's ticks are added, so ticks passed now count
            // only on the next update. At most one frame steps per call and the excess carries
            // over: a model duration of 2 gives 166, and frameTicks 200 steps one frame and leaves
            // 34.
            if (this.frameTicks >= frameDuration) {
                this.frameTicks -= frameDuration;

                if (this.frame < this.model.getFrameCount(this.sequenceIndex) - 1) {
                    ++this.frame;
                } else if (this.loopsLeft == 0) {
                    this.finished = true;
                } else {
                    if (this.loopsLeft > 0) {
                        --this.loopsLeft;
                    }
                    this.frame = 0;
                }
            }
            this.frameTicks += ticks;
        }
    }

    final void setOverlay(int overlay)
    {
        this.overlay = overlay;
    }

    public final void run()
    {
    }
}
