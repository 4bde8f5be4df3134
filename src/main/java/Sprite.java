import javax.microedition.lcdui.Graphics;

/**
 * An animation playing on a TextSprite sheet, at x, y in 1/256 pixels. On the sheet, an anim has
 * animFrameLengthByte/animFrameLength anim-frames (see getAnimLength) from animFrameStart;
 * anim-frames are animFrames, 5 bytes each: u8 frame, u8 duration in nextFrame calls (0 counts
 * as 1), s8 x offset, s8 y offset, u8 transform (bit 1 mirror, 2 flip, 4 rotate, as drawGroup
 * takes it); a frame has frameModuleLengthByte/frameModuleLength frame-modules (see
 * getFrameLength) from frameModuleStart; frame-modules are frameModules, 4 bytes each: u8 module,
 * s8 x, s8 y, u8 flags (bits 6-7 are module bits 8-9). Modules are moduleWidth and moduleHeight.
 * A marker is a frame-module of the current frame; zero-size modules mark points without drawing
 * anything.
 */
final class Sprite {

    /** Sheet holding the modules, frames and animations. */
    TextSprite sheet;

    /** Position in 1/256 pixels. */
    int x;

    int y;

    /** Animation playing, -1 for none. */
    int animation;

    /** Index of the current anim-frame within the animation. */
    int frame;

    /** nextFrame calls spent on the current anim-frame. */
    private int time;

    /** Direction the character faces: 1 draws the sprite mirrored. */
    int facing;

    /**
     * A sprite on sheet at pixel x, y, playing animation 0. The last argument is null at every
     * call and is not kept.
     */
    Sprite(TextSprite sheet, int x, int y, Object unused) {
        this.sheet = sheet;
        this.x = toFixed(x);
        this.y = toFixed(y);
    }

    /** Pixels to 1/256 pixels. */
    static int toFixed(int px) {
        return px << 8;
    }

    /** Starts animation anim from its first anim-frame unless it is already playing. */
    void setAnimation(int anim) {
        if (anim != animation) {
            animation = anim;
            frame = 0;
            time = 0;
        }
    }

    /** Offset in sheet.animFrames of the current anim-frame. */
    private int animFrame() {
        return (sheet.animFrameStart[animation] + frame) * 5;
    }

    /** Counts one call on the current anim-frame and moves on after its duration, looping. */
    void nextFrame() {
        if (animation >= 0 && ++time >= (sheet.animFrames[animFrame() + 1] & 0xff)) {
            time = 0;
            if (++frame >= sheet.getAnimLength(animation)) {
                frame = 0;
            }
        }
    }

    /** True during the last call of the last anim-frame, so once per loop of the animation. */
    boolean isAnimationDone() {
        return animation >= 0 && frame == sheet.getAnimLength(animation) - 1
                && time + 1 >= (sheet.animFrames[animFrame() + 1] & 0xff);
    }

    /** Draws the current anim-frame at x, y. */
    void paint(Graphics g) {
        paintAt(g, x, y, animation);
    }

    /**
     * Plays animation anim (as setAnimation) and draws its current anim-frame at x, y in 1/256
     * pixels, mirrored about x when facing is 1.
     */
    void paintAt(Graphics g, int x, int y, int anim) {
        setAnimation(anim);
        if (animation >= 0) {
            int a = animFrame();
            byte[] af = sheet.animFrames;
            int mirror = facing == 1 ? 1 : 0;
            sheet.drawGroup(g, af[a] & 0xff, (x >> 8) + (mirror == 1 ? -af[a + 2] : af[a + 2]), (y >> 8) + af[a + 3],
                    (af[a + 4] & 7) ^ mirror, 0, 0);
        }
    }

    /** Pixel point {x, y} of frame-module i of the current frame (transforms not applied). */
    int[] getMarker(int i) {
        int a = animFrame();
        int fm = sheet.frameModuleStart[sheet.animFrames[a] & 0xff] + i << 2;
        return new int[]{(x >> 8) + sheet.animFrames[a + 2] + sheet.frameModules[fm + 1],
                (y >> 8) + sheet.animFrames[a + 3] + sheet.frameModules[fm + 2]};
    }

    /**
     * Box {left, top, right, bottom} in 1/256 pixels around the drawn modules of the current
     * frame; a frame without any gives the point x, y.
     */
    int[] computeBounds() {
        int a = animFrame();
        int f = sheet.animFrames[a] & 0xff;
        int px = (x >> 8) + sheet.animFrames[a + 2];
        int py = (y >> 8) + sheet.animFrames[a + 3];
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int i = 0; i < sheet.getFrameLength(f); i++) {
            int fm = sheet.frameModuleStart[f] + i << 2;
            int m = sheet.frameModules[fm] & 0xff | (sheet.frameModules[fm + 3] & 0xc0) << 2;
            if ((sheet.moduleWidth[m] & 0xff) > 0) {
                int l = px + sheet.frameModules[fm + 1];
                int t = py + sheet.frameModules[fm + 2];
                box[0] = Math.min(box[0], l);
                box[1] = Math.min(box[1], t);
                box[2] = Math.max(box[2], l + (sheet.moduleWidth[m] & 0xff));
                box[3] = Math.max(box[3], t + (sheet.moduleHeight[m] & 0xff));
            }
        }
        if (box[0] == Integer.MAX_VALUE) {
            return new int[]{x, y, x, y};
        }
        return new int[]{box[0] << 8, box[1] << 8, box[2] << 8, box[3] << 8};
    }
}
