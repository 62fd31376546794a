/*
 * JUnit tests of a stage fight, started from a game whose tutorial is done and reset before each
 * test because all of this state is static. Most tests enter map 2 by tapping portal actor 602.
 * They then run Game.update in loops capped by frame counts, so that a stall fails the test rather
 * than hanging it, and check Game.battle's zone, hero health, HUD buttons and Game.mapId. The last
 * test runs PathFinder on map 2's tiles.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class BattleTest
{
    @Before
    public void start()
    {
        InputTest.newGameAfterTutorial();
    }

    /**
     * The tap must load map 2, and one more frame runs after it.
     */
    private static void toStage()
    {
        InputTest.tap(Actor.findById(602, 0));
        assertEquals(2, Game.mapId);
        Game.update();
    }

    private static int living(Actor list[])
    {
        int n = 0;
        for(int i = 0; i < list.length; i++)
            if(list[i] != null && !list[i].isDead())
                n++;
        return n;
    }

    @Test
    public void theStagePortalChargesEnergyOrRefuses()
    {
        // With 5 energy the portal refuses: the map stays 0, error panel 44 opens with title 152,
        // and no energy is spent.
        Game.resources[4] = 5;
        InputTest.tap(Actor.findById(602, 0));
        assertEquals(0, Game.mapId);
        assertEquals(44, Game.currentState);
        assertEquals(152, Game.errorTitleId);
        assertEquals(5, Game.resources[4]);
        Game.closePanel();
        Game.update();
        Game.resources[4] = 10;
        toStage();
        // With 10 energy, entry costs 6 and leaves 4; the fight state is 16 with three live
        // enemies.
        assertEquals(4, Game.resources[4]);
        assertEquals(16, Game.currentState);
        assertEquals(3, living(Game.battle.enemies));
        assertSame(Game.battle, Game.heroes[0].zone);
        assertTrue(Game.hudButtons[68]);
    }

    @Test
    public void aWonFightCapturesABanditWhoStaysAway()
    {
        // Raising attributes[23] on both heroes lets them win within the 2000-frame cap.
        Game.heroes[0].attributes[23] = 300;
        Game.heroes[1].attributes[23] = 300;
        toStage();
        for(int i = 0; i < 2000 && !Game.dialogShowing; i++)
            Game.update();
        assertTrue(Game.dialogShowing);
        assertFalse(Game.hudButtons[68]);
        // The dialog's end time is cleared before waiting up to 100 frames for the return to map
        // 0.
        Game.dialogEndTime = 0;
        for(int i = 0; i < 100 && Game.mapId == 2; i++)
            Game.update();
        assertEquals(0, Game.mapId);
        assertEquals(1, Game.removedNpcIds.length);
        // On reload, one of the three enemies is missing, and the captured id finds no actor.
        Game.loadMap(2);
        assertEquals(2, living(Game.battle.enemies));
        assertNull(Actor.findById(Game.removedNpcIds[0], 2));
    }

    @Test
    public void aLostFightHidesTheButtonsAndGoesHome()
    {
        toStage();
        // Heroes left at 1 health lose, and after going home hero 0 is back at 120.
        Game.heroes[0].setHealth(1);
        Game.heroes[1].setHealth(1);
        for(int i = 0; i < 2000 && Game.battle.running; i++)
            Game.update();
        assertFalse(Game.battle.running);
        assertFalse(Game.hudButtons[68]);
        for(int i = 0; i < 100 && Game.mapId == 2; i++)
            Game.update();
        assertEquals(0, Game.mapId);
        assertEquals(120, Game.heroes[0].getHealth());
    }

    @Test
    public void eachSpecialMoveLandsAndEnablesItsButtonsAgain()
    {
        toStage();
        // Button 68 puts hero 0 into state 112 and disables button 0 until the move lands, leaving
        // each enemy at no more than half health.
        Game.pressHudButton(68);
        assertFalse(Game.buttonEnabled[0]);
        assertEquals(112, Game.heroes[0].state);
        for(int i = 0; i < 200 && !Game.buttonEnabled[0]; i++)
            Game.update();
        assertTrue(Game.buttonEnabled[1]);
        Actor enemies[] = Game.battle.enemies;
        for(int i = 0; i < 3; i++)
            assertTrue(enemies[i].getHealth() <= enemies[i].getMaxHealth() / 2);
        // KEY_NUM2 fires the second special move, and at least one enemy must then be in state
        // 110.
        Game.keyDown(0, javax.microedition.lcdui.Canvas.KEY_NUM2);
        assertFalse(Game.buttonEnabled[1]);
        for(int i = 0; i < 200 && !Game.buttonEnabled[1]; i++)
            Game.update();
        int scared = 0;
        for(int i = 0; i < 3; i++)
            if(enemies[i].state == 110)
                scared++;
        assertTrue(scared > 0);
        Game.heroes[0].setHealth(5);
        Game.pressHudButton(70);
        assertEquals(120, Game.heroes[0].getHealth());
    }

    @Test
    public void theArmedCriticalHitDealsHalfAgain()
    {
        // With hero 1's attributes[23] at 24, the armed hit's largest single-frame health drop
        // must be 34.
        Game.heroes[1].attributes[23] = 24;
        toStage();
        for(int i = 0; i < 400 && !Game.hudButtons[83]; i++)
            Game.update();
        assertTrue(Game.hudButtons[83]);
        Game.pressHudButton(83);
        assertTrue(Actor.pendingHitFlag);
        Actor enemies[] = Game.battle.enemies;
        int before[] = new int[3];
        int biggest = 0;
        for(int i = 0; i < 400 && Actor.pendingHitFlag; i++)
        {
            for(int k = 0; k < 3; k++)
                before[k] = enemies[k].getHealth();
            Game.update();
            for(int k = 0; k < 3; k++)
                biggest = Math.max(biggest, before[k] - enemies[k].getHealth());
        }
        assertFalse(Actor.pendingHitFlag);
        assertEquals(34, biggest);
    }

    @Test
    public void pathsGoRoundBlockedTilesAndFailWhenBoxedIn()
    {
        Game.loadMap(2);
        // In mode 2 the route must end on the end tile, step only on open tiles and have at least
        // three steps. After the two markTiles calls, no path leaves 1,1, and the failed search
        // reports length 0.
        PathFinder.mode = 2;
        assertTrue(PathFinder.findPath(9, 9, 11, 9));
        int n = PathFinder.getPathLength();
        assertEquals(11, PathFinder.route[n - 2]);
        assertEquals(9, PathFinder.route[n - 1]);
        for(int i = 0; i < n; i += 2)
            assertFalse(Game.isBlockedTile(PathFinder.route[i], PathFinder.route[i + 1]));
        assertTrue(n >= 6);
        Game.markTiles(2, 1, 1, 2, 1, false);
        Game.markTiles(1, 2, 1, 1, 1, false);
        assertFalse(PathFinder.findPath(1, 1, 5, 5));
        assertEquals(0, PathFinder.getPathLength());
    }
}
