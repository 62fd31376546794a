/**
 * Holds what is drawn at one screen position: a SpriteSheet, a palette variant, a flip and an
 * animation that update advances by elapsed milliseconds. setAnimation must be called with a sheet
 * already set, because it checks the index against the sheet's animation count. A finite loop
 * count ends in done, which freezes update. draw uses the current frame when an animation is set,
 * and otherwise frame 0 of the sheet.
 */
final class Renderable
{
    /**
     * Margins around the 320x240 view; rebuildLists reads 2 (sideways) and 5 (up and down).
     */
    static int padding[] = {
        0, 0, 48, 0, 0, 64
    };
    SpriteSheet sheet;
    int x;
    int y;
    int flip;
    int animIndex = -1;
    int frameIndex;
    int variant;
    private int elapsed;
    private int loopsLeft;
    private boolean done;

    Renderable()
    {
    }

    Renderable(SpriteSheet sheet, int x, int y)
    {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    void setSheet(SpriteSheet s)
    {
        sheet = s;
    }

    /**
     * loops -1 plays forever, n plays the animation n times and then holds its last frame.
     */
    void setAnimation(int anim, int loops)
    {
        // Asking again for the animation that is already playing keeps its timing; a finished one
        // restarts.
        if(anim == animIndex && !done)
            return;
        if(anim >= sheet.animCount())
            throw new IllegalArgumentException();
        animIndex = anim;
        frameIndex = 0;
        elapsed = 0;
        loopsLeft = loops;
        done = false;
    }

    void update(int ms)
    {
        if(sheet == null || animIndex < 0 || done)
            return;
        elapsed += ms;
        int duration;
        // The loop runs until elapsed drops below the current frame's duration, so one long update
        // can skip several frames. Durations below 1 count as 1 so that the loop always ends.
        while(elapsed >= (duration = Math.max(1, sheet.frameDuration(animIndex, frameIndex))))
        {
            elapsed -= duration;
            if(++frameIndex < sheet.frameCount(animIndex))
                continue;
            // With loops 2, the first wrap leaves 1 and restarts, and the second reaches 0 and
            // holds the last frame. A loop count of 0 or -1 never hits 0 here, so it repeats
            // forever.
            if(loopsLeft > 0 && --loopsLeft == 0)
            {
                frameIndex--;
                done = true;
                return;
            }
            frameIndex = 0;
        }
    }

    boolean isDone()
    {
        return done;
    }

    void draw()
    {
        if(sheet == null)
            return;
        sheet.setPalette(variant);
        if(animIndex >= 0)
            sheet.drawAnim(Gfx.graphics, animIndex, frameIndex, x, y, flip);
        else
            sheet.drawSequence(Gfx.graphics, 0, x, y, flip, 0, 0);
    }

    void release()
    {
        sheet = null;
    }
}
