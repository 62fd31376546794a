/*
 * JUnit tests that rebuild a fresh game before each case with Game.newGame() and check what
 * loading a map produces: which actors land in Actor.buckets and battle slots, and how rows of
 * Game.buildings become building actors at their stored tiles. They also check that reloading the
 * home map rebuilds those actors from the table without duplicates, and that ids in
 * Game.removedNpcIds keep actors from being created. All state lives in static Game and Actor
 * fields, so the @Before reset is what keeps the cases independent.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MapTest
{
    @Before
    public void start()
    {
        Game.newGame();
    }

    /**
     * Turns an actor's fixed-point worldX/worldY into tile coordinates through Game.fromFixed and
     * Game.worldToTile, filling a new two-element array. It is package-visible so SaveTest can
     * compare restored building positions the same way.
     */
    static int[] tileOf(Actor a)
    {
        int t[] = new int[2];
        Game.worldToTile(Game.fromFixed(a.worldX), Game.fromFixed(a.worldY), t);
        return t;
    }

    @Test
    public void homeLoadsIntoBucketsWithBuildingsFromTheTable()
    {
        assertEquals(19, Game.currentState);
        assertEquals(2, Game.heroes.length);
        assertSame(Game.heroes[0], Actor.findById(101, 0));
        assertEquals(23, Actor.findById(601, 0).type);
        assertEquals(50, Actor.findById(601, 1).type);
        assertEquals(55, Actor.findById(701, 4).type);
        assertEquals(51, Actor.findById(801, 2).type);
        assertSame(Actor.findById(304, 0), Game.battle.slots[7]);
        assertEquals(1, Actor.findById(301, 0).interactMode);

        assertEquals(7, Game.nextBuildingSlot);
        // Row 0 of the building table must hold id 401 with tile coordinates 10,10 in columns 1
        // and 2, and the bakery actor found next must stand on that same tile.
        int b[] = Game.buildings[0];
        assertEquals(401, b[0]);
        assertEquals(10, b[1]);
        assertEquals(10, b[2]);
        assertEquals(10, b[7]);
        Actor bakery = Actor.findById(401, 0);
        assertEquals(62, bakery.type);
        assertEquals(0, bakery.attributes[19]);
        assertArrayEquals(new int[] {10, 10}, tileOf(bakery));
        assertEquals(10, bakery.state);
        // Tile 11,11 beside the bakery's origin is blocked while 12,12 stays free, so building
        // placement marks tiles as blocked.
        assertTrue(Game.isBlockedTile(11, 11));
        assertFalse(Game.isBlockedTile(12, 12));
    }

    @Test
    public void buildingsComeBackFromTheTableWhenHomeLoadsAgain()
    {
        // Row 2 is moved to 20,20 before leaving, so the later reload can only put building 403
        // there if it reads the table again.
        Game.buildings[2][1] = 20;
        Game.buildings[2][2] = 20;
        Game.loadMap(1);
        assertEquals(13, Game.currentState);
        assertSame(Game.heroes[0], Actor.findById(101, 0));
        assertNull(Actor.findById(401, 0));
        Game.loadMap(0);
        assertEquals(7, Game.nextBuildingSlot);
        assertArrayEquals(new int[] {20, 20}, tileOf(Actor.findById(403, 0)));
        // Counting actors with id 403 and type 62 in bucket 0 catches a building that a second
        // load of map 0 adds next to the one already present.
        int count = 0;
        for(Actor a = Actor.buckets[0]; a != null; a = a.next)
            if(a.id == 403 && a.type == 62)
                count++;
        assertEquals(1, count);
    }

    @Test
    public void aRemovedLinkRowDropsItsParentAndItself()
    {
        Game.loadMap(2);
        assertNotNull(Actor.findById(321, 0));
        assertSame(Actor.findById(321, 0), Game.battle.slots[1]);
        // With 821 marked removed, reloading map 2 must drop both 821 and 321, leave slot 1
        // without 321 and put hero 0 in slot 6.
        Game.removedNpcIds = new int[] {821};
        Game.loadMap(2);
        assertNull(Actor.findById(321, 0));
        assertNull(Actor.findById(821, 2));
        assertSame(Game.heroes[0], Game.battle.slots[6]);
        assertEquals(2, Game.battle.enemies.length - countNull(Game.battle.enemies));
        Game.removedNpcIds = new int[] {826, 827};
        // A definition whose second value is a removed id yields null from fromDefinition, and the
        // id 323 in its sixth position is not created either.
        assertNull(Actor.fromDefinition(new int[] {51, 826, 0, 0, 0, 323, 0, 3}));
        assertNull(Actor.fromDefinition(new int[] {51, 827, 0, 0, 0, 323, 0, 3}));
        assertNull(Actor.findById(323, 0));
    }

    /**
     * Counts null entries, so length minus this count gives the filled enemy slots.
     */
    private static int countNull(Actor list[])
    {
        int n = 0;
        for(int i = 0; i < list.length; i++)
            if(list[i] == null)
                n++;
        return n;
    }
}
