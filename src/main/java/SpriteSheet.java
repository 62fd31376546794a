/*
 * Loads a sprite sheet from a text resource and either draws its frames with plain Graphics calls
 * or measures them. The constructor sorts the lines by their first character into modules, frames,
 * per-frame box rows and animations, then packs them into arrays that the accessors read by
 * stride: four ints for each frame entry and two for each animation entry. The private walk method
 * carries out both drawing and measuring, and it recurses into nested frames. getSequenceRect,
 * frameWidth, frameHeight and drawString build on it. setPalette is kept as state, so it has to be
 * called before drawing to colour the glyphs.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A sheet read from /sheets/NAME.txt. Modules are plain coloured rectangles or glyphs of the
 * device font, frames are lists of module entries (module, x, y, flags) and animations are
 * lists of frames with their durations.
 */
final class SpriteSheet
{
    private int moduleW[];
    /**
     * Width and height of each module, indexed by module id; walk uses them for both bounds and
     * drawing.
     */
    private int moduleH[];
    private int moduleColor[];
    /**
     * A module whose char is 0 is drawn as a filled rectangle in moduleColor; any other value is
     * drawn as a glyph.
     */
    private char moduleChar[];
    private int frames[][];
    /**
     * Parallel to frames: entry k belongs to frame k and stays null when no 'b' line followed that
     * frame.
     */
    private int boxes[][];
    /**
     * Each animation row alternates frame index and duration, so entry i sits at i*2 and its
     * duration at i*2+1.
     */
    private int anims[][];
    private int palette;
    private int skin;
    /**
     * Shared scratch rect, overwritten by every frameWidth and frameHeight call.
     */
    private int size[] = new int[4];

    SpriteSheet(String name)
    {
        Vector lines = Game.readLines("/sheets/" + name + ".txt");
        Vector mods = new Vector();
        Vector frameRows = new Vector();
        Vector boxRows = new Vector();
        Vector animRows = new Vector();
        for(int i = 0; i < lines.size(); i++)
        {
            String line = (String)lines.elementAt(i);
            // Every line needs at least one character, since charAt(0) throws on an empty line.
            char kind = line.charAt(0);
            if(kind == 'm')
            {
                mods.addElement(line);
            } else
            if(kind == 'b')
            {
                // A 'b' line replaces the null placeholder of the most recent frame, so it must
                // come after at least one 'f' line; otherwise the index is -1 and setElementAt
                // throws.
                boxRows.setElementAt(Game.parseRow(line.substring(1)), frameRows.size() - 1);
            } else
            {
                // Any first character other than 'm', 'b' or 'f' makes the line an animation row.
                int row[] = Game.parseRow(line.substring(1));
                if(kind == 'f')
                {
                    frameRows.addElement(row);
                    // The placeholder keeps boxRows the same length as frameRows, so box k always
                    // pairs with frame k.
                    boxRows.addElement(null);
                } else
                {
                    animRows.addElement(row);
                }
            }
        }

        int n = mods.size();
        moduleW = new int[n];
        moduleH = new int[n];
        moduleColor = new int[n];
        moduleChar = new char[n];
        for(int i = 0; i < n; i++)
        {
            String line = (String)mods.elementAt(i);
            int q = line.indexOf('\'');
            // The text between the kind letter and the quote (for glyphs) or the last space (for
            // colours) goes to Game.parseRow, and its first two values become width and height.
            int row[] = Game.parseRow(q < 0 ? line.substring(1, line.lastIndexOf(' ')) : line.substring(1, q));
            moduleW[i] = row[0];
            moduleH[i] = row[1];
            if(q < 0)
                moduleColor[i] = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1), 16);
            else
                moduleChar[i] = q + 1 < line.length() ? line.charAt(q + 1) : ' ';
        }

        frames = new int[frameRows.size()][];
        frameRows.copyInto(frames);
        boxes = new int[boxRows.size()][];
        boxRows.copyInto(boxes);
        anims = new int[animRows.size()][];
        animRows.copyInto(anims);
    }

    void setPalette(int p)
    {
        palette = p;
    }

    /**
     * Skins pick other art for the same frames. The placeholder art has one.
     */
    void setSkin(int s)
    {
        skin = s;
    }

    int animCount()
    {
        return anims.length;
    }

    int frameCount(int anim)
    {
        return anims[anim].length >> 1;
    }

    int frameOf(int anim, int i)
    {
        return anims[anim][i << 1];
    }

    int frameDuration(int anim, int i)
    {
        return anims[anim][(i << 1) + 1];
    }

    int moduleCount(int frame)
    {
        return frames[frame].length >> 2;
    }

    int moduleId(int frame, int i)
    {
        return frames[frame][i << 2];
    }

    int moduleX(int frame, int i)
    {
        return frames[frame][(i << 2) + 1];
    }

    int moduleY(int frame, int i)
    {
        return frames[frame][(i << 2) + 2];
    }

    int moduleFlags(int frame, int i)
    {
        return frames[frame][(i << 2) + 3];
    }

    int imageWidth(int module)
    {
        return moduleW[module];
    }

    int imageHeight(int module)
    {
        return moduleH[module];
    }

    /**
     * Both sizes come from the frame's rect drawn unflipped at 0,0, and this overwrites size.
     */
    int frameWidth(int frame)
    {
        getSequenceRect(size, frame, 0, 0, 0);
        return size[2] - size[0];
    }

    int frameHeight(int frame)
    {
        getSequenceRect(size, frame, 0, 0, 0);
        return size[3] - size[1];
    }

    /**
     * The rect {x1, y1, x2, y2} that the frame covers when drawn at x, y.
     */
    void getSequenceRect(int box[], int frame, int x, int y, int flags)
    {
        // These sentinels let the first visited module set all four edges.
        box[0] = box[1] = Integer.MAX_VALUE;
        box[2] = box[3] = Integer.MIN_VALUE;
        walk(null, box, frame, x, y, flags & 1);
        // This only holds when walk found no module; the rect then collapses to the point x, y.
        if(box[0] > box[2])
        {
            box[0] = box[2] = x;
            box[1] = box[3] = y;
        }
    }

    /**
     * Visits the modules of a frame, nested frames included, mirrored with flip: draws them on
     * g, or with no g grows box around them.
     */
    private void walk(Graphics g, int box[], int frame, int x, int y, int flip)
    {
        for(int i = 0; i < moduleCount(frame); i++)
        {
            int m = moduleId(frame, i);
            // Flipping negates the x offset, and the left edge below also subtracts the width. A
            // module at offset 3 and width 4 drawn at x 10 covers 13..17 unflipped; flipped, left
            // is 10-3-4 = 3, so it covers 3..7, its mirror about 10.
            int mx = flip != 0 ? -moduleX(frame, i) : moduleX(frame, i);
            int my = y + moduleY(frame, i);
            // Flags 16 turn the entry into a reference to another frame, whose id is m. That frame
            // is walked with the offset added and the same flip, so the offsets of nested frames
            // add up.
            if(moduleFlags(frame, i) == 16)
            {
                walk(g, box, m, x + mx, my, flip);
                continue;
            }
            int left = flip != 0 ? x + mx - moduleW[m] : x + mx;
            if(g == null)
            {
                box[0] = Math.min(box[0], left);
                box[1] = Math.min(box[1], my);
                box[2] = Math.max(box[2], left + moduleW[m]);
                box[3] = Math.max(box[3], my + moduleH[m]);
            } else
            if(moduleChar[m] != 0)
            {
                // Palette 1 turns glyphs yellow and anything else leaves them white; rectangles
                // ignore the palette.
                g.setColor(palette == 1 ? 0xffe040 : 0xffffff);
                // The glyph is centred horizontally within the module's width, with its top on the
                // module's top.
                g.drawChar(moduleChar[m], left + (moduleW[m] >> 1), my, Graphics.TOP | Graphics.HCENTER);
            } else
            {
                g.setColor(moduleColor[m]);
                g.fillRect(left, my, moduleW[m], moduleH[m]);
            }
        }

    }

    void getAnimRect(int box[], int anim, int i, int x, int y, int flags)
    {
        getSequenceRect(box, frameOf(anim, i), x, y, flags);
    }

    /**
     * Copies the frame's box points into box as far as it reaches and returns all of them, or
     * null when the frame has none.
     */
    int[] getSequenceBox(int frame, int box[])
    {
        // The stored array itself is returned, so writes to the result change the sheet's box.
        int pts[] = boxes[frame];
        if(pts != null)
            System.arraycopy(pts, 0, box, 0, Math.min(pts.length, box.length));
        return pts;
    }

    int[] getFrameBox(int anim, int i, int box[])
    {
        return getSequenceBox(frameOf(anim, i), box);
    }

    void drawSequence(Graphics g, int frame, int x, int y, int flags, int unusedX, int unusedY)
    {
        // Only bit 0 of flags reaches walk as the flip.
        walk(g, null, frame, x, y, flags & 1);
    }

    void drawAnim(Graphics g, int anim, int i, int x, int y, int flags)
    {
        drawSequence(g, frameOf(anim, i), x, y, flags, 0, 0);
    }

    int charFrame(char c)
    {
        // The result is the first frame whose first module is the glyph c; an unknown char falls
        // back to frame 0.
        for(int f = 0; f < frames.length; f++)
            if(moduleCount(f) > 0 && moduleChar[moduleId(f, 0)] == c)
                return f;

        return 0;
    }

    /**
     * Each glyph advances by half its frame width, as drawLabels lays out its labels. Anchor bit
     * 1 centres on x and bit 2 on y.
     */
    void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        // The total width is summed first, because centring needs it before any glyph is drawn.
        // Two glyphs whose frames are 8 and 6 wide give 4+3 = 7, so bit 1 shifts x left by 3.
        int width = 0;
        for(int i = 0; i < s.length(); i++)
            width += frameWidth(charFrame(s.charAt(i))) >> 1;

        if((anchor & 1) != 0)
            x -= width >> 1;
        if((anchor & 2) != 0)
            y -= frameHeight(charFrame(' ')) >> 1;
        for(int i = 0; i < s.length(); i++)
        {
            int f = charFrame(s.charAt(i));
            drawSequence(g, f, x, y, 0, 0, 0);
            x += frameWidth(f) >> 1;
        }

    }
}
