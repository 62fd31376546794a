/**
 * Breadth-first search over the map tiles that Game.isBlockedTile leaves open. Mode 2 also
 * steps diagonally, where neither side tile of the step is blocked.
 */
final class PathFinder
{
    /**
     * A value of 2 searches all eight neighbours, and any other value only the first four, which
     * are the orthogonal ones.
     */
    static int mode;
    /**
     * Holds x,y pairs for each tile after the start, ending with the end tile. It is replaced only
     * when a search succeeds; a failed search zeroes length but keeps the old array.
     */
    static short route[] = new short[0];
    private static int length;
    /**
     * The first four entries are up, left, down and right, and the last four are the diagonals.
     */
    private static final int stepX[] = {
        0, -1, 0, 1, -1, 1, -1, 1
    };
    private static final int stepY[] = {
        -1, 0, 1, 0, -1, -1, 1, 1
    };

    static boolean findPath(int sx, int sy, int ex, int ey)
    {
        length = 0;
        int w = Game.mapW;
        int h = Game.mapH;
        if(Game.isBlockedTile(sx, sy) || Game.isBlockedTile(ex, ey))
            return false;
        // from holds each reached tile's predecessor index, or -1 for unvisited. The start points
        // to itself so that the walk back stops there.
        int from[] = new int[w * h];
        for(int i = 0; i < from.length; i++)
            from[i] = -1;

        // Marking a tile in from before it is enqueued means each tile enters at most once, so w*h
        // slots are enough.
        int queue[] = new int[w * h];
        int head = 0;
        int tail = 0;
        int start = sy * w + sx;
        int end = ey * w + ex;
        from[start] = start;
        queue[tail++] = start;
        int steps = mode == 2 ? 8 : 4;
        // The search stops as soon as the end tile has a predecessor, so breadth-first order gives
        // a shortest path in steps.
        while(head < tail && from[end] == -1)
        {
            int cur = queue[head++];
            int cx = cur % w;
            int cy = cur / w;
            for(int d = 0; d < steps; d++)
            {
                int dx = stepX[d];
                int dy = stepY[d];
                int nx = cx + dx;
                int ny = cy + dy;
                if(Game.isBlockedTile(nx, ny) || from[ny * w + nx] != -1)
                    continue;
                if(dx != 0 && dy != 0 && (Game.isBlockedTile(cx + dx, cy) || Game.isBlockedTile(cx, cy + dy)))
                    continue;
                from[ny * w + nx] = cur;
                queue[tail++] = ny * w + nx;
            }

        }
        if(from[end] == -1)
            return false;
        // The steps are counted back from the end. For start then A then end, n is 2 and route
        // becomes {Ax, Ay, endX, endY}. When start equals end, n is 0 and the method still returns
        // true with an empty route.
        int n = 0;
        for(int p = end; p != start; p = from[p])
            n++;

        route = new short[n << 1];
        length = n << 1;
        // The walk runs backwards, so the pairs are filled from slot n-1 down to 0.
        for(int p = end; p != start; p = from[p])
        {
            n--;
            route[n << 1] = (short)(p % w);
            route[(n << 1) + 1] = (short)(p / w);
        }

        return true;
    }

    static int getPathLength()
    {
        return length;
    }
}
