/*
 * Plays frame sequences from a SpriteData sheet and draws the current step at its position minus a
 * camera offset. play selects a sequence and restarts it. advance or advanceLoop is called once
 * per tick to move through the steps, stopping or wrapping at the end. Each step names a shape
 * made of image regions, and draw renders every region with drawRegion, mirroring or rotating its
 * placement around the position when the sequence carries a transform.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteAnimator {
    int frameIndex;
    int stepIndex;
    int posX;
    int posY;
    private boolean visible;
    private SpriteData sheet;
    public short frameTick = 0;
    public boolean playing = false;

    /**
     * Indexed by a region's own flags and the sequence transform, this gives the combined
     * transform passed to drawRegion.
     */
    private static int[][] transformTable = {
        {0, 1, 2, 3, 4, 5, 6, 7},
        {1, 0, 3, 2, 5, 4, 7, 6},
        {2, 3, 0, 1, 6, 7, 4, 5},
        {3, 2, 1, 0, 7, 6, 5, 4},
        {4, 6, 5, 7, 0, 2, 1, 3},
        {5, 7, 4, 6, 1, 3, 0, 2},
        {6, 4, 7, 5, 2, 0, 3, 1},
        {7, 5, 6, 4, 3, 1, 2, 0}
    };

    private static int[][] cornerOffsets = {
        {6, 5, 2, 1},
        {7, 4, 3, 0},
        {4, 7, 0, 3},
        {5, 6, 1, 2},
        {1, 2, 5, 6},
        {0, 3, 4, 7},
        {3, 0, 7, 4},
        {2, 1, 6, 5}
    };

    SpriteAnimator(SpriteData sheet) {
        this.sheet = sheet;
        this.frameIndex = 0;
        this.stepIndex = 0;
        this.posX = 0;
        this.posY = 0;
        this.visible = true;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Column 1 of a sequence row holds its step count.
     */
    private int getStepCount() {
        return this.sheet.frames[this.frameIndex][1];
    }

    /**
     * When column 2 equals 1, steps are stored as pairs from column 4, so the shape of step s sits
     * at 4 + 2s. Otherwise shapes are packed one per column.
     */
    private int getCurrentSprite() {
        if (this.sheet.frames[this.frameIndex][2] == 1) {
            return this.sheet.frames[this.frameIndex][4 + (this.stepIndex << 1)];
        }
        return this.sheet.frames[this.frameIndex][4 + this.stepIndex];
    }

    /**
     * Throws on an index outside the sheet's sequences, and restarts at step 0 with a fresh tick
     * count.
     */
    public final void play(int idx) {
        if (idx < 0 || idx >= this.sheet.frameCount) {
            throw new IndexOutOfBoundsException();
        }

        this.frameIndex = idx;
        this.stepIndex = 0;
        this.playing = true;
        this.frameTick = 0;
    }

    /**
     * The step's duration is read from column 4 + 2s + 1, and a step lasts duration + 1 calls.
     * With duration 2, ticks 1 and 2 keep the step and tick 3 moves on. After the last step,
     * playback stops on step 0.
     */
    public final void advance() {
        if (!this.playing) return;

        this.frameTick++;
        if (this.frameTick > this.sheet.frames[this.frameIndex][4 + (this.stepIndex << 1) + 1]) {
            this.stepIndex++;
            this.frameTick = 0;

            if (this.stepIndex >= getStepCount()) {
                this.playing = false;
                this.stepIndex = 0;
            }
        }
    }

    /**
     * Same timing as advance, but the last step wraps to step 0 and playing stays true.
     */
    public final void advanceLoop() {
        if (!this.playing) return;

        this.frameTick++;
        if (this.frameTick > this.sheet.frames[this.frameIndex][4 + (this.stepIndex << 1) + 1]) {
            this.stepIndex++;
            this.frameTick = 0;

            if (this.stepIndex >= getStepCount()) {
                this.stepIndex = 0;
                this.frameTick = 0;
            }
        }
    }

    public final void draw(Graphics g, int camX, int camY) {
        int drawX = this.posX - camX;
        int drawY = this.posY - camY;

        if (!this.visible) return;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // Column 3 is the whole-sequence transform, and 0 draws the regions at their stored
        // offsets and flags.
        short transform = this.sheet.frames[this.frameIndex][3];

        if (transform == 0) {
            int spriteIdx = getCurrentSprite();
            short boxCount = this.sheet.shapes[spriteIdx][1];
            // Shape entries start at column 8 in groups of four: region index, x offset, y offset
            // and region flags. Column 1 holds the group count.
            int offset = 8;

            for (int k = 0; k < boxCount; k++) {
                short boxIdx = this.sheet.shapes[spriteIdx][offset + 0];
                int bx = this.sheet.shapes[spriteIdx][offset + 1] + drawX;
                int by = this.sheet.shapes[spriteIdx][offset + 2] + drawY;
                short boxFlags = this.sheet.shapes[spriteIdx][offset + 3];

                short rx = this.sheet.boxes[boxIdx][0];
                short ry = this.sheet.boxes[boxIdx][1];
                short rw = this.sheet.boxes[boxIdx][2];
                short rh = this.sheet.boxes[boxIdx][3];

                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so bx, by is the region's top-left
                // corner.
                g.drawRegion(this.sheet.image, rx, ry, rw, rh, boxFlags, bx, by, 20);
                offset += 4;
            }
        } else {
            int spriteIdx = getCurrentSprite();
            short boxCount = this.sheet.shapes[spriteIdx][1];
            int offset = 8;

            for (int k = 0; k < boxCount; k++) {
                short boxIdx = this.sheet.shapes[spriteIdx][offset + 0];
                int bx = this.sheet.shapes[spriteIdx][offset + 1] + drawX;
                int by = this.sheet.shapes[spriteIdx][offset + 2] + drawY;
                short boxFlags = this.sheet.shapes[spriteIdx][offset + 3];

                short rx = this.sheet.boxes[boxIdx][0];
                short ry = this.sheet.boxes[boxIdx][1];
                short rw = this.sheet.boxes[boxIdx][2];
                short rh = this.sheet.boxes[boxIdx][3];

                short flippedW;
                short flippedH;
                // Flags 4 to 7 swap a region's axes in drawRegion, so its drawn width and height
                // are its stored height and width.
                if ((boxFlags & 4) != 0) {
                    flippedW = rh;
                    flippedH = rw;
                } else {
                    flippedW = rw;
                    flippedH = rh;
                }

                // dx and dy are the negated offsets of the region from the anchor.
                int dx = drawX - bx;
                int dy = drawY - by;
                int transformedFlags = transformTable[boxFlags][transform];

                // Each case mirrors the offset across the anchor, subtracting the drawn size so
                // the far edge lands where the near edge was. For transform 2, a region at x
                // offset 0 with width 10 moves to offset -10. Cases 4 to 7 also trade the x and y
                // offsets.
                switch (transform) {
                    case 1:
                        by = drawY - (flippedH - dy);
                        break;
                    case 2:
                        bx = drawX - (flippedW - dx);
                        break;
                    case 3:
                        bx = drawX - (flippedW - dx);
                        by = drawY - (flippedH - dy);
                        break;
                    case 4:
                        bx = drawX - dy;
                        by = drawY - dx;
                        break;
                    case 5:
                        bx = drawX - (flippedH - dy);
                        by = drawY - dx;
                        break;
                    case 6:
                        bx = drawX - dy;
                        by = drawY - (flippedW - dx);
                        break;
                    case 7:
                        bx = drawX - (flippedH - dy);
                        by = drawY - (flippedW - dx);
                        break;
                }

                g.drawRegion(this.sheet.image, rx, ry, rw, rh, transformedFlags, bx, by, 20);
                offset += 4;
            }
        }
    }
}
