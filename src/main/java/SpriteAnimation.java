/*
 * Loads frame-based sprite animations from a data stream and draws them from the shared image
 * table GameMain.tileFrames. Each frame is a flat list of (x, y, data) short triples, each naming
 * an image in one bank, or else a one-element reference to another frame. load must run after that
 * bank's images exist, because it reads their sizes. drawFrame draws one frame, overwrites the
 * shared bounds fields with that frame's extent and returns the frame index the caller should pass
 * on the next call.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation {
    public short[][] frameParts;
    public short minX;
    public short minY;
    public short width;
    public short height;
    public short offsetX;
    public short offsetY;
    public byte bank = -1;
    public int[] frameDelays;
    public int tick;
    public boolean finished;
    public boolean advanced;
    public boolean autoAdvance = true;

    public final void load(byte bank, DataInputStream stream) throws IOException {
        int numFrames = stream.readUnsignedByte();
        this.frameDelays = new int[numFrames];
        this.bank = bank;
        // The high bit of the frame count signals that an offset follows
        if ((numFrames & 0x80) != 0) {
            this.offsetX = (short) stream.readByte();
            this.offsetY = (short) stream.readByte();
            numFrames &= 0x7f;
        }
        this.frameParts = new short[numFrames][];
        this.minY = Short.MAX_VALUE;
        this.minX = Short.MAX_VALUE;
        this.height = Short.MIN_VALUE;
        this.width = Short.MIN_VALUE;
        for (int frame = 0; frame < numFrames; frame++) {
            this.frameDelays[frame] = stream.readByte();
            int numPrimitives;
            // A real frame holds three shorts per primitive, so 2 primitives give 6 shorts. A
            // reference frame holds one short, which drawFrame tells apart by length; a byte of
            // 0x81 reuses frame 1.
            if (((numPrimitives = stream.readUnsignedByte()) & 0x80) != 0) {
                // Frame reuses the parts of another frame, given by index
                this.frameParts[frame] = new short[1];
                this.frameParts[frame][0] = (short) (numPrimitives & 0x7f);
            } else {
                int partCount = numPrimitives * 3;
                this.frameParts[frame] = new short[partCount];
                for (int partX = 0; partX < partCount; partX += 3) {
                    short primX = this.frameParts[frame][partX] = stream.readShort();
                    short primY = this.frameParts[frame][partX + 1] = stream.readShort();
                    short flags = this.frameParts[frame][partX + 2] = stream.readShort();
                    // The low 15 bits index an image in this bank, and the high bit is kept in the
                    // stored value for flipping at draw time.
                    ImageSprite sprite = GameMain.tileFrames[bank][(short) (flags & 0x7fff)];
                    // Bounds are taken from the first frame only
                    if (frame == 0) {
                        if (primX < this.minX) {
                            this.minX = primX;
                        }
                        if (primY < this.minY) {
                            this.minY = primY;
                        }
                        if (primX + sprite.width > this.width) {
                            this.width = (short) (primX + sprite.width);
                        }
                        if (primY + sprite.height > this.height) {
                            this.height = (short) (primY + sprite.height);
                        }
                    }
                }
            }
        }
        // Converts the right and bottom edges into sizes. Parts at x=-4 (width 10) and x=2 (width
        // 6) give minX -4, right edge 8 and width 12.
        this.width = (short) (this.width - this.minX);
        this.height = (short) (this.height - this.minY);
    }

    public final int draw(Graphics g, int x, int y, int frame) {
        // A clip width of -1 (0xFFFFFFFF) is the no-clip value checked in drawFrame.
        return this.drawFrame(g, x, y, frame, 0xFFFFFFFF);
    }

    public final int drawFrame(Graphics g, int x, int y, int frame, int clipWidth) {
        if (frame < 0) {
            frame = 0;
        }
        short[] parts = this.frameParts[frame];
        int partCount = parts.length;
        // Only one level of reference is followed, so the referenced frame must hold real parts.
        if (partCount == 1) {
            parts = this.frameParts[parts[0]];
            partCount = parts.length;
        }
        // The bounds are recomputed on every draw, so after this call they describe the frame just
        // drawn and not the first frame.
        this.minY = Short.MAX_VALUE;
        this.minX = Short.MAX_VALUE;
        this.height = Short.MIN_VALUE;
        this.width = Short.MIN_VALUE;
        for (int i = 0; i < partCount; i += 3) {
            short x1 = parts[i];
            short y1 = parts[i + 1];
            short data = parts[i + 2];
            ImageSprite sprite = GameMain.tileFrames[this.bank][data & 0x7fff];
            // When frameReady is false nothing is drawn, but the bounds and the frame timing still
            // update.
            if (MainMidlet.frameReady) {
                // The high bit of the data word is the flip flag
                if (clipWidth != 0xFFFFFFFF) {
                    sprite.drawFrame(g, x + x1, y + y1, (data & 0x8000) >> 15, clipWidth);
                } else {
                    sprite.draw(g, x + x1, y + y1, (data & 0x8000) >> 15);
                }
            }
            if (x1 < this.minX) {
                this.minX = x1;
            }
            if (y1 < this.minY) {
                this.minY = y1;
            }
            if (x1 + sprite.width > this.width) {
                this.width = (short) (x1 + sprite.width);
            }
            if (y1 + sprite.height > this.height) {
                this.height = (short) (y1 + sprite.height);
            }
        }
        this.width = (short) (this.width - this.minX);
        this.height = (short) (this.height - this.minY);
        if (this.autoAdvance) {
            this.advanced = false;
            int delay = this.frameDelays[frame];
            this.tick++;
            // With a delay of 3, tick reaches 3 on the third call and the frame advances. A delay
            // of 0, 1 or a negative byte advances on every call.
            if (this.tick >= delay) {
                this.tick = 0;
                ++frame;
                this.advanced = true;
            } else {
                this.finished = false;
            }
            // Passing the last frame wraps to 0 and flags finished for one call. The next call
            // clears it again.
            if (frame >= this.frameParts.length) {
                this.finished = true;
                frame = 0;
            } else {
                this.finished = false;
            }
        }
        // When autoAdvance is false, this returns the requested frame, with negatives raised to 0.
        return frame;
    }

    public final SpriteAnimation copy() {
        SpriteAnimation animation = new SpriteAnimation();
        // The part and delay arrays are shared by reference, so changing them in one copy affects
        // every copy. Timing starts fresh.
        animation.frameParts = this.frameParts;
        animation.minX = this.minX;
        animation.minY = this.minY;
        animation.width = this.width;
        animation.height = this.height;
        animation.offsetX = this.offsetX;
        animation.offsetY = this.offsetY;
        animation.bank = this.bank;
        animation.advanced = this.advanced;
        animation.tick = 0;
        animation.finished = false;
        animation.frameDelays = this.frameDelays;
        return animation;
    }
}
