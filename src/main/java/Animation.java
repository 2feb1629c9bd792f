import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet played one action at a time. A copy made with the second constructor shares the
 * image and frame tables with its source and keeps its own position and playback state.
 */
public final class Animation {
    public int x;
    public int y;
    private Image image;
    // frames[action][frame]: image region x, y, w, h; draw offset x, y from the position; body box
    // x, y, w, h and attack box x, y, w, h from the position (w 0: no such box on that frame)
    private short[][][] frames;
    private boolean[] loops;
    private int action;
    private int frame;
    private boolean finished;

    public Animation(String spritePath, String imagePath) {
        this.image = Util.loadImage(imagePath);
        InputStream resourceAsStream = getClass().getResourceAsStream(spritePath);
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            // Layout: signed byte action count, then per action a loop flag, a signed byte frame
            // count and 14 shorts per frame. Counts are therefore at most 127.
            int actionCount = stream.readByte();
            this.frames = new short[actionCount][][];
            this.loops = new boolean[actionCount];
            for (int i = 0; i < actionCount; i++) {
                this.loops[i] = stream.readBoolean();
                this.frames[i] = new short[stream.readByte()][14];
                for (int k = 0; k < this.frames[i].length; k++) {
                    for (int n = 0; n < 14; n++) {
                        this.frames[i][k][n] = stream.readShort();
                    }
                }
            }
            resourceAsStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the array references are copied, so release() on one animation leaves the other able to
     * draw.
     */
    public Animation(Animation other) {
        this.image = other.image;
        this.frames = other.frames;
        this.loops = other.loops;
        this.x = other.x;
        this.y = other.y;
        this.action = other.action;
        this.frame = other.frame;
        this.finished = other.finished;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** A new action starts at its first frame; the action already playing goes on. */
    public final void setAction(int action) {
        if (action != this.action) {
            this.frame = 0;
            this.action = action;
            this.finished = false;
        }
    }

    public final int getAction() {
        return this.action;
    }

    public final void setFrame(int frame) {
        this.frame = frame;
        this.finished = false;
    }

    /**
     * The last frame sets finished. A looping action wraps to frame 0 and stays finished until
     * setAction or setFrame; a one-shot action holds its last frame.
     */
    public final void nextFrame() {
        if (this.frame < this.frames[this.action].length - 1) {
            this.frame++;
        } else {
            this.finished = true;
            if (this.loops[this.action]) {
                this.frame = 0;
            }
        }
    }

    /** True once the action's last frame has been shown. */
    public final boolean isFinished() {
        return this.finished;
    }

    public final void paint(Graphics graphics) {
        paintAt(graphics, this.x, this.y);
    }

    public final void paintAt(Graphics graphics, int x, int y) {
        short[] f = this.frames[this.action][this.frame];
        if (this.image != null) {
            // Anchor 20 is TOP | LEFT, so f[4], f[5] place the region's top-left corner.
            graphics.drawRegion(this.image, f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5], 20);
        }
    }

    public final void release() {
        this.image = null;
        this.frames = null;
        this.loops = null;
    }

    /**
     * Box otherBox (0 body, 1 attack reach) of the other sprite's current frame against box
     * ownBox of this sprite's current frame. A frame without that box meets nothing.
     */
    public final boolean collidesWith(Animation other, int otherBox, int ownBox, int c) {
        short[] o = other.frames[other.action][other.frame];
        short[] m = this.frames[this.action][this.frame];
        // The body box starts at index 6 and the attack box at 10, four shorts each; otherBox 1
        // reads o[10..13].
        int oi = 6 + (otherBox * 4);
        int mi = 6 + (ownBox * 4);
        if (o[oi + 2] == 0 || m[mi + 2] == 0) {
            return false;
        }
        int ox = other.x + o[oi];
        int oy = other.y + o[oi + 1];
        int mx = this.x + m[mi];
        int my = this.y + m[mi + 1];
        // Strict comparisons mean boxes that only share an edge do not collide.
        return ox < mx + m[mi + 2] && mx < ox + o[oi + 2] && oy < my + m[mi + 3] && my < oy + o[oi + 3];
    }
}
