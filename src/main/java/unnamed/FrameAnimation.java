/*
 * Steps through a frame sequence held in SpriteData, using each frame's sequence value as its
 * duration in the same units that are passed to advance. play starts a sequence at frame 0,
 * advance adds up time and moves to later frames, and draw renders the current frame. A
 * non-looping sequence stops on its last frame and clears playing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FrameAnimation {
    /**
     * -1 means no sequence has been chosen, and draw skips drawing until play sets one.
     */
    public int sequenceId = -1;
    public int frameIndex;
    private int elapsed;
    public boolean playing;
    private boolean looping;

    public FrameAnimation() {
        this.sequenceId = -1;
        this.frameIndex = 0;
        this.elapsed = 0;
        this.playing = false;
        this.looping = false;
    }

    public final void advance(int delta) {
        if (!this.playing) {
            return;
        }
        this.elapsed += delta;
        // Only strictly more time than the frame's duration moves on, and at most one frame per
        // call; the rest carries over. Example: duration 100, elapsed 90, delta 30 gives 120, so
        // elapsed becomes 20 and frameIndex goes up by one.
        if (this.elapsed > SpriteData.getSequenceValue(this.sequenceId, this.frameIndex)) {
            this.elapsed -= SpriteData.getSequenceValue(this.sequenceId, this.frameIndex);
            if (this.elapsed < 0) {
                this.elapsed = 0;
            }
            ++this.frameIndex;
            if (this.frameIndex >= SpriteData.getSequenceLength(this.sequenceId)) {
                if (this.looping) {
                    this.frameIndex = 0;
                } else {
                    this.frameIndex = SpriteData.getSequenceLength(this.sequenceId) - 1;
                    this.playing = false;
                }
            }
        }
    }

    public final void play(int sequenceId, boolean repeat) {
        this.sequenceId = sequenceId;
        this.frameIndex = 0;
        this.elapsed = 0;
        this.playing = true;
        this.looping = repeat;
    }

    public final void draw(Graphics g, int x, int y) {
        if (this.sequenceId >= 0) {
            SpriteData.drawFrame(g, this.sequenceId, this.frameIndex, x, y);
        }
    }
}
