/**
 * The fighters of a map and its zone row: allies are the heroes, enemies the dormant type 64
 * actors (attributes[13] == 3), and slots hold the actors that type 51/52 rows link.
 */
final class Zone
{
    /**
     * Allies and enemies keep at most five each; any further matches are skipped.
     */
    Actor allies[] = new Actor[5];
    Actor enemies[] = new Actor[5];
    /**
     * Indexed by the linking row's attributes[7], which must stay below 80.
     */
    Actor slots[] = new Actor[80];
    int rallyX;
    int rallyY;
    int mapId;
    int stageNpc;
    byte progress[];
    boolean running;
    /**
     * Rows 0-4 belong to allies and rows 5-9 to enemies, in the order given by indexOf, with three
     * values each.
     */
    private int slotValues[][] = new int[10][3];

    Zone(int map)
    {
        mapId = map;
        // This is the same array object as Game.progress, not a copy.
        progress = Game.progress;
        int na = 0;
        int ne = 0;
        for(int b = 0; b < 5; b++)
        {
            // Every bucket's linked list is scanned. A type 55 row can replace the map argument,
            // as well as setting the rally point in fixed point.
            for(Actor a = Actor.buckets[b]; a != null; a = a.next)
                if(a.type == 20 && na < 5)
                {
                    allies[na++] = a;
                } else
                if(a.type == 64 && a.attributes[13] == 3 && ne < 5)
                {
                    enemies[ne++] = a;
                } else
                if(a.type == 51 || a.type == 52)
                {
                    slots[a.attributes[7]] = Actor.findById(a.attributes[5], 0);
                } else
                if(a.type == 55)
                {
                    rallyX = Game.toFixed(a.attributes[4]);
                    rallyY = Game.toFixed(a.attributes[5]);
                    mapId = a.attributes[6];
                    stageNpc = a.attributes[7];
                }

        }

    }

    /**
     * Returns 0-4 for an ally, 5-9 for an enemy and -1 for any other actor.
     */
    private int indexOf(Actor a)
    {
        for(int i = 0; i < 5; i++)
        {
            if(allies[i] == a)
                return i;
            if(enemies[i] == a)
                return i + 5;
        }

        return -1;
    }

    boolean isAlly(Actor a)
    {
        int i = indexOf(a);
        return i >= 0 && i < 5;
    }

    boolean isHighlighted(Actor a)
    {
        return indexOf(a) >= 5;
    }

    boolean isFinished()
    {
        return !running;
    }

    Actor findTarget(Actor a)
    {
        // Any actor that is not an ally, enemies included, targets the allies.
        Actor list[] = isAlly(a) ? enemies : allies;
        Actor best = null;
        long bestDist = Long.MAX_VALUE;
        for(int i = 0; i < 5; i++)
        {
            if(list[i] == null || list[i].isDead() || list[i].getHealth() <= 0)
                continue;
            // Distances are in whole pixels and squared in long. Because the test is strict, the
            // earlier slot wins on ties.
            long dx = Game.fromFixed(list[i].worldX - a.worldX);
            long dy = Game.fromFixed(list[i].worldY - a.worldY);
            if(dx * dx + dy * dy < bestDist)
            {
                bestDist = dx * dx + dy * dy;
                best = list[i];
            }
        }

        return best;
    }

    int getSlotValue(Actor a, int i)
    {
        int idx = indexOf(a);
        return idx < 0 ? 0 : slotValues[idx][i];
    }

    void setSlotValue(Actor a, int i, int value)
    {
        int idx = indexOf(a);
        if(idx >= 0)
            slotValues[idx][i] = value;
    }

    /**
     * Moves a toward the fixed-point point (x, y) by speed pixels every quarter second and says
     * whether it is within near pixels of it.
     */
    static boolean stepTowards(Actor a, int x, int y, int near, int speed)
    {
        // speed is per 250 ms and is scaled by the frame time: with speed 4 and frameTime 50, the
        // step is toFixed(4)*50/250, a fifth of toFixed(4).
        return moveTowards(a, x, y, near, Game.toFixed(speed) * Gfx.frameTime / 250);
    }

    static boolean flyTowards(Actor a, int x, int y)
    {
        // Flying moves at 240 pixels per second and arrives within 4 pixels.
        return moveTowards(a, x, y, 4, Game.toFixed(240) * Gfx.frameTime / 1000);
    }

    private static boolean moveTowards(Actor a, int x, int y, int near, int step)
    {
        int dx = x - a.worldX;
        int dy = y - a.worldY;
        // The distance is taken in whole pixels through Gfx.sqrt and then converted back to fixed
        // point.
        int dist = Game.toFixed(Gfx.sqrt(Game.fromFixed(dx) * Game.fromFixed(dx) + Game.fromFixed(dy) * Game.fromFixed(dy)));
        if(dist <= Game.toFixed(near))
            return true;
        // When the target is within one step, the actor lands on it exactly instead of
        // overshooting.
        if(dist <= step)
        {
            a.setPosition(x, y, true);
            return true;
        }
        // The long cast keeps dx*step from overflowing int; the move has length step along the
        // line to the target.
        a.setPosition(a.worldX + (int)((long)dx * step / dist), a.worldY + (int)((long)dy * step / dist), true);
        return false;
    }

    /**
     * Empty slots count as defeated, so an all-null list is defeated.
     */
    static boolean isDefeated(Actor list[])
    {
        for(int i = 0; i < list.length; i++)
            if(list[i] != null && !list[i].isDead())
                return false;

        return true;
    }

    static boolean isOccupied(int tx, int ty, Actor list[])
    {
        for(int i = 0; i < list.length; i++)
        {
            if(list[i] == null || list[i].isDead())
                continue;
            // Game.rect is shared scratch and is overwritten for each actor checked.
            Game.worldToTile(Game.fromFixed(list[i].worldX), Game.fromFixed(list[i].worldY), Game.rect);
            if(Game.rect[0] == tx && Game.rect[1] == ty)
                return true;
        }

        return false;
    }

    /**
     * True when a blocked tile lies on the straight line between the two tiles.
     */
    static boolean isPathBlocked(int x1, int y1, int x2, int y2)
    {
        // n is at least 1, so a zero-length line never divides by zero. The n+1 samples include
        // both ends: from 0,0 to 3,1, n is 3 and the tiles checked are 0,0, 1,0, 2,0 and 3,1.
        int n = Math.max(1, Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)));
        for(int i = 0; i <= n; i++)
        {
            if(Game.isBlockedTile(x1 + (x2 - x1) * i / n, y1 + (y2 - y1) * i / n))
                return true;
        }

        return false;
    }
}
