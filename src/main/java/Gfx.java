/*
 * Static helpers for the game: Graphics wrappers, text lookup from /text.txt, number formatting,
 * and integer math on a 256-step circle with 8 fractional bits. The text map and sine table are
 * built on first use and cached for later calls.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

final class Gfx
{
    static Graphics graphics;
    static int frameTime;
    private static Hashtable texts;
    private static Random rnd = new Random();
    /**
     * One full turn is 256 steps and values are scaled by 256, so sin(64) is 256 and sin(192) is
     * -256.
     */
    private static int sinTable[];

    static void fillRect(Graphics g, int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc)
    {
        g.fillArc(x, y, w, h, start, arc);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2)
    {
        g.drawLine(x1, y1, x2, y2);
    }

    static void setClip(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }

    static int getClipX(Graphics g)
    {
        return g.getClipX();
    }

    static int getClipY(Graphics g)
    {
        return g.getClipY();
    }

    static int getClipWidth(Graphics g)
    {
        return g.getClipWidth();
    }

    static int getClipHeight(Graphics g)
    {
        return g.getClipHeight();
    }

    static String getText(int id)
    {
        if(texts == null)
        {
            texts = new Hashtable();
            Vector lines = Game.readLines("/text.txt");
            for(int i = 0; i < lines.size(); i++)
            {
                String line = (String)lines.elementAt(i);
                // The id is the text before the first space and the rest is the string; a repeated
                // id replaces the earlier entry.
                int sp = line.indexOf(' ');
                texts.put(new Integer(Integer.parseInt(line.substring(0, sp))), line.substring(sp + 1));
            }

        }
        String s = (String)texts.get(new Integer(id));
        return s == null ? "" : s;
    }

    static String replaceParam(String s, String param)
    {
        // Only the first %s is replaced.
        int at = s.indexOf("%s");
        if(at < 0)
            return s;
        return (new StringBuffer()).append(s.substring(0, at)).append(param).append(s.substring(at + 2)).toString();
    }

    static String formatNumber(int n, int language)
    {
        String digits = String.valueOf(Math.abs(n));
        StringBuffer sb = new StringBuffer();
        if(n < 0)
            sb.append('-');
        for(int i = 0; i < digits.length(); i++)
        {
            // Commas go where the count of digits left is a multiple of three: for 1234567 that is
            // before i=1 and i=4, giving 1,234,567.
            if(i > 0 && (digits.length() - i) % 3 == 0)
                sb.append(',');
            sb.append(digits.charAt(i));
        }

        return sb.toString();
    }

    static void log()
    {
    }

    static int sin(int a)
    {
        if(sinTable == null)
        {
            sinTable = new int[256];
            for(int i = 0; i < 256; i++)
                sinTable[i] = (int)Math.floor(Math.sin(i * Math.PI / 128) * 256 + 0.5);

        }
        // Masking wraps any angle, so -64 reads entry 192.
        return sinTable[a & 0xff];
    }

    /**
     * 0 points along +y and 64 along +x. Within a quadrant the turn t is found where
     * ax * cos(t) - ay * sin(t) changes sign.
     */
    static int angle(int dx, int dy)
    {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int lo = 0;
        int hi = 64;
        while(lo < hi)
        {
            int mid = lo + hi >> 1;
            // sin(64 - mid) acts as cosine, and the long products avoid overflow; for dx equal to
            // dy the search ends at 32.
            if((long)ax * sin(64 - mid) - (long)ay * sin(mid) > 0)
                lo = mid + 1;
            else
                hi = mid;
        }
        int t = lo;
        // Mirrors the first-quadrant turn into the quadrant given by the signs; a zero vector
        // yields 0.
        if(dx >= 0)
            return dy >= 0 ? t : 128 - t;
        return dy < 0 ? 128 + t : 256 - t & 0xff;
    }

    static int mulFixed(int a, int b)
    {
        // Eight fractional bits: 384 times 512 gives 768, so 1.5 times 2 is 3.
        return a * b >> 8;
    }

    static int sqrt(int n)
    {
        if(n <= 0)
            return 0;
        int r = (int)Math.sqrt(n);
        while(r * r > n)
            r--;
        while((r + 1) * (r + 1) <= n)
            r++;
        return r;
    }

    static int random(int lo, int hi)
    {
        if(hi <= lo)
            return lo;
        // Shifting out the sign bit keeps the remainder non-negative, giving lo up to hi minus
        // one.
        return lo + (rnd.nextInt() >>> 1) % (hi - lo);
    }

    static boolean intersects(int a1, int b1, int a2, int b2, int c1, int d1, int c2, int d2)
    {
        // The overlap test is inclusive on both axes, so boxes that only share an edge count as
        // intersecting.
        return a1 <= c2 && c1 <= a2 && b1 <= d2 && d1 <= b2;
    }
}
