final class ModelState {
    int flags;
    Model model;
    AnimationState animation;
    private static int flagMask = 3;
    int colorIndex;

    ModelState() {
    }

    /**
     * The last three parameters are ignored. An animation is created only when a model is given.
     */
    ModelState(Model model, int unused1, int unused2, ModelState parent) {
        flags = 0;
        this.model = model;
        if (this.model != null) {
            animation = new AnimationState(this.model, 0, 0);
        }
    }

    /**
     * Passes -1 for loops, so the sequence repeats forever.
     */
    final void setSequence(int seq) {
        animation.selectSequence(seq, -1);
    }

    final void setSequenceAndLoops(int seq, int loops) {
        animation.selectSequence(seq, loops);
    }

    final void setFrameIndex(int frame) {
        animation.setFrame(frame);
    }

    final void setModel(Model model, int sequenceIndex) {
        setModelAndSequence(model, sequenceIndex, -1);
    }

    /**
     * setModel clears the selected index, so the select that follows always restarts from frame
     * 0. If the model is null, the existing animation is kept.
     */
    final void setModelAndSequence(Model model, int sequenceIndex, int loops) {
        this.model = model;
        if (this.model != null) {
            if (animation == null) {
                animation = new AnimationState();
            }
            animation.setModel(this.model);
        }
        setSequenceAndLoops(sequenceIndex, loops);
    }

    final void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * These accessors require an animation, which exists only after a model has been given.
     */
    final int getSequenceIndex() {
        return animation.getSequenceIndex();
    }

    final int getFrame() {
        return animation.getFrame();
    }

    final void markVisible() {
        flags |= 1;
    }

    final void setOffset(int x, int y) {
        if (animation != null) {
            animation.setOffset(x, y);
        }
    }

    final boolean isFinished() {
        return animation.isFinished();
    }

    final void flush() {
        if (animation == null) {
            return;
        }

        // Keeps only the low two bits of drawFlags and ORs in the low two bits of
        // flags. For example, drawFlags 6 with flags 1 gives 3.
        animation.drawFlags &= flagMask;
        animation.drawFlags |= flags & flagMask;
        // colorIndex is written into the shared model before each draw, so every state drawing
        // that model sets its own value.
        animation.getModel().setColorIndex(colorIndex);
        animation.draw();
    }

    final void advance() {
        if (animation == null) {
            return;
        }
        // Advances by the game's frame time. The animation scales this against each frame's
        // duration.
        animation.update(Game.frameTime);
    }
}
