/*
 * JUnit tests of the per-frame cull and depth sort of bucket 0. After Game.update, the list must
 * run back to front, each visible actor's getOrder must count up from 0, and culled actors, with
 * order 0x7fffffff, must all come last. The second test builds three flag actors by hand so that
 * two of them tie on one tile.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class FrameTest
{
    @Before
    public void start()
    {
        Game.newGame();
        Gfx.frameTime = 50;
    }

    /**
     * Returns the actor's position in bucket 0's list, or -1.
     */
    private static int indexOf(Actor a)
    {
        int i = 0;
        for(Actor p = Actor.buckets[0]; p != null; p = p.next, i++)
            if(p == a)
                return i;
        return -1;
    }

    @Test
    public void aFrameCullsAndSortsBackToFront()
    {
        Game.update();
        Actor front = Actor.findById(102, 0);
        Actor back = Actor.findById(101, 0);
        assertTrue(indexOf(back) < indexOf(front));
        boolean culled = false;
        int visible = 0;
        for(Actor a = Actor.buckets[0]; a != null; a = a.next)
        {
            // Once a culled actor is seen, every later one must be culled too.
            if(a.getOrder() == 0x7fffffff)
                culled = true;
            else
                assertFalse("a sorted actor after a culled one", culled);
            if(!culled)
                assertEquals(visible++, a.getOrder());
        }
        assertTrue(culled);
        assertEquals(0x7fffffff, Actor.findById(206, 0).getOrder());
    }

    /**
     * Three flags, two of them on one tile, all on screen. The second frame takes the hoisted
     * path: the tied flag is not chained, and its insert walks to the end of the list.
     */
    @Test
    public void theHoistedPassKeepsEveryVisibleActorInDepthOrder()
    {
        Actor.clearLists();
        int rows[] = {5, 9, 9};
        for(int i = 0; i < rows.length; i++)
        {
            // The flags sit in column 5 on rows 5, 9 and 9, with 12 added to the tile's x pixel.
            Game.tileToPixel(5, rows[i], Game.rect);
            Actor.fromDefinition(new int[] {60, i + 1, Game.rect[0] + 12, Game.rect[1], 0, 3, -1, 0, 1, 0, 0, 0, 0, -1});
        }
        Actor.updateAll();
        // The camera is centred on the last flag so that all three are on screen, and two updates
        // make the second frame take the hoisted pass.
        Game.centerCamera(Game.rect[0], Game.rect[1] - 12);
        Game.update();
        Game.update();
        int n = 0;
        for(Actor a = Actor.buckets[0]; a != null; a = a.next)
            n++;
        assertEquals(3, n);
        assertEquals(1, Actor.buckets[0].id);
    }
}
