/*
 * Tests of world play after the tutorial: harvesting drops of each item kind, timed boosts,
 * talking to a villager and buying in the shop, and the first trip to town and back. Drops are
 * actors of type 21 in bucket 0. spawnAndLand spawns them at the hero and runs updates until none
 * remain, and after that each test reads the totals the landing changed. Shop and trip cases drive
 * input through InputTest.tap and Game.pointerDown/pointerUp, then check Game.currentState and the
 * selected target.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class WorldTest
{
    @Before
    public void start()
    {
        InputTest.newGameAfterTutorial();
    }

    /**
     * Counts type 21 actors in bucket 0, the drops still in flight.
     */
    private static int drops()
    {
        int n = 0;
        for(Actor a = Actor.buckets[0]; a != null; a = a.next)
            if(a.type == 21)
                n++;
        return n;
    }

    /**
     * Runs at most 300 updates, so a drop that never lands fails the assert instead of looping
     * forever.
     */
    private static void spawnAndLand(int item, int amount)
    {
        Actor hero = Game.heroes[0];
        Game.spawnItem(item, amount, 1, hero.worldX, hero.worldY);
        for(int i = 0; i < 300 && drops() > 0; i++)
            Game.update();
        assertEquals(0, drops());
    }

    @Test
    public void dropsOfEachKindReachTheirTotals()
    {
        // Each item kind lands in its own total: kind 0 in totalCoins and coinLevel, kind 1 in
        // totalWood, kind 2 in resources[3], kind 3 in inventory[3] and kind 4 in hero attribute
        // 21.
        spawnAndLand(0, 5);
        spawnAndLand(1, 4);
        spawnAndLand(2, 3);
        spawnAndLand(3, 1);
        spawnAndLand(4, 1);
        assertEquals(5, Actor.totalCoins);
        assertEquals(1, Actor.coinLevel);
        assertEquals(4, Actor.totalWood);
        assertEquals(3, Game.resources[3]);
        assertEquals(1, Game.inventory[3]);
        assertEquals(4, Game.heroes[0].attributes[21]);
    }

    @Test
    public void aHarvestBoostRaisesTheHarvestAndRunsOut()
    {
        // Boost 7 shows up as boost 13. While it runs, 40 spawned coins add 62 in total and raise
        // coinLevel to 6.
        Game.startBoost(7);
        spawnAndLand(0, 40);
        assertEquals(62, Actor.totalCoins);
        assertEquals(6, Actor.coinLevel);
        // With its remaining time cut to 10, one update ends the boost, so the next 40 coins add
        // exactly 40 (102 minus 62).
        Game.activeBoosts[Game.findBoost(13)][1] = 10;
        Game.update();
        assertEquals(-1, Game.findBoost(13));
        spawnAndLand(0, 40);
        assertEquals(102, Actor.totalCoins);
    }

    @Test
    public void aTapOnABouncingDropHarvestsItAtOnce()
    {
        Actor hero = Game.heroes[0];
        // Spawned 60 units above the hero, the drop is still bouncing after one update (state 32),
        // and a tap moves it straight to 34.
        Game.spawnItem(0, 5, 1, hero.worldX, hero.worldY - Game.toFixed(60));
        Actor drop = null;
        for(Actor a = Actor.buckets[0]; a != null; a = a.next)
            if(a.type == 21)
                drop = a;
        Game.update();
        assertEquals(32, drop.state);
        InputTest.tap(drop);
        assertEquals(34, drop.state);
    }

    @Test
    public void aVillagerTalksAndOpensTheShop()
    {
        Actor villager = Actor.findById(303, 0);
        // The first tap starts talk (state 18), selecting the villager as both target and selected
        // actor, and the update sets it to 44. A second tap opens the shop (40) with
        // deferInventory set.
        InputTest.tap(villager);
        assertEquals(18, Game.currentState);
        assertSame(villager, Game.interactTarget);
        assertSame(villager, Game.selectedActor);
        Game.update();
        assertEquals(44, villager.state);
        InputTest.tap(villager);
        assertEquals(40, Game.currentState);
        assertTrue(Game.deferInventory);
        // Buying items 3 and 5 leaves 30 coins, one bread and boost 11 running. Closing returns to
        // talk, and a ground tap plus two updates returns to 19 with the target cleared and the
        // villager back at 40.
        Game.buy(3);
        Game.buy(5);
        assertEquals(30, Game.resources[1]);
        assertEquals(1, Game.inventory[3]);
        assertTrue(Game.findBoost(11) >= 0);
        assertEquals("You have 30 coins. Bread 1", Game.panelBody());
        Game.closePanel();
        Game.update();
        assertEquals(18, Game.currentState);
        Game.pointerDown(0, 100);
        Game.pointerUp(0, 100);
        Game.update();
        Game.update();
        assertEquals(19, Game.currentState);
        assertNull(Game.interactTarget);
        assertEquals(40, villager.state);
    }

    @Test
    public void aPurchaseThatCannotBePaidChangesNothing()
    {
        Game.setScreen(40);
        Game.update();
        Game.resources[1] = 10;
        // With 10 coins, buying item 4 only shows state 44; coins and inventory stay as they were,
        // and closing goes back to the shop.
        Game.buy(4);
        Game.update();
        assertEquals(44, Game.currentState);
        assertEquals(10, Game.resources[1]);
        assertEquals(0, Game.inventory[4]);
        Game.closePanel();
        Game.update();
        assertEquals(40, Game.currentState);
    }

    @Test
    public void aBoostDroppedWhileTheShopIsOpenStartsWhenItCloses()
    {
        Game.setScreen(40);
        Game.update();
        // While the shop is open, the landed boost item waits in pendingItems[0]. Closing starts
        // boost 12 and resets the slot to -1.
        spawnAndLand(6, 1);
        assertEquals(6, Game.pendingItems[0]);
        assertEquals(-1, Game.findBoost(12));
        Game.closePanel();
        Game.update();
        assertTrue(Game.findBoost(12) >= 0);
        assertEquals(-1, Game.pendingItems[0]);
    }

    @Test
    public void theFirstTripAsksThenGoesToTownAndBack()
    {
        // The first portal tap only asks (state 34, message 589) and keeps map 0. The tap that
        // follows travels to map 1, and the seven coins spawned just before are already counted in
        // resources[1].
        InputTest.tap(Actor.findById(601, 0));
        assertEquals(34, Game.currentState);
        assertEquals(589, Game.messageId);
        assertEquals(0, Game.mapId);
        Game.spawnItem(0, 7, 1, Game.heroes[0].worldX, Game.heroes[0].worldY);
        Game.pointerDown(10, 10);
        Game.pointerUp(10, 10);
        assertEquals(1, Game.mapId);
        assertEquals(57, Game.resources[1]);
        Game.update();
        assertEquals(13, Game.currentState);
        assertTrue(Game.isTravelComplete());
        assertSame(Game.heroes[0], Actor.findById(101, 0));
        // Tapping 611 in town brings the hero back to map 0 in state 19.
        InputTest.tap(Actor.findById(611, 0));
        assertEquals(0, Game.mapId);
        assertEquals(19, Game.currentState);
    }
}
