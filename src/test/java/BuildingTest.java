/*
 * JUnit tests of the buildings on map 0 after the tutorial: collecting, energy regrowth, the error
 * panel, upgrades, crafting, boost mode and moving. Each test forces its case by writing
 * Game.buildings, Game.resources or Game.tutorialTasks directly. It then drives input with
 * InputTest.tap, keyDown or panelAction, advances frames with Game.update and checks actor state
 * numbers and Game's static fields. The collect test also round-trips saveData through restore.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class BuildingTest
{
    /**
     * The bakery is actor 401 and is fetched again after each restore.
     */
    private Actor bakery;

    @Before
    public void start()
    {
        InputTest.newGameAfterTutorial();
        bakery = Actor.findById(401, 0);
    }

    /**
     * At the 50 ms frame time set by newGameAfterTutorial, 20 frames make one second.
     */
    private static void frames(int n)
    {
        for(int i = 0; i < n; i++)
            Game.update();
    }

    @Test
    public void aReadyBuildingIsCollectedForOneEnergy()
    {
        // A zero timer makes the bakery ready: state 11 with full storage.
        Game.buildings[0][5] = 0;
        frames(1);
        assertEquals(11, bakery.state);
        assertEquals(Game.storageCapacity(0), Game.storedAmount(0));
        assertEquals(11, Game.buildings[0][7]);
        Game.restore(Game.saveData());
        bakery = Actor.findById(401, 0);
        frames(1);
        assertEquals(11, bakery.state);
        InputTest.tap(bakery);
        // The tap costs one energy (10 to 9) and restarts the timer at the full cooldown less the
        // 50 ms frame already run.
        assertEquals(9, Game.resources[4]);
        assertEquals(10, bakery.state);
        assertEquals(Game.buildingCooldown(0) * 1000 - 50, Game.buildings[0][5]);
        // 240 frames are 12 seconds.
        frames(240);
        assertEquals(5, Actor.totalCoins);
        assertEquals(1, Actor.coinLevel);
        Game.restore(Game.saveData());
        assertEquals(55, Game.resources[1]);
    }

    @Test
    public void energyComesBackOncePerThirtySecondsUpToTen()
    {
        // 600 frames are 30 seconds, which regrows one energy to reach 10; a second 30 seconds
        // stays at the cap.
        Game.resources[4] = 9;
        frames(600);
        assertEquals(10, Game.resources[4]);
        frames(600);
        assertEquals(10, Game.resources[4]);
    }

    @Test
    public void collectingWithoutEnergyOpensTheErrorPanel()
    {
        Game.resources[4] = 0;
        Game.buildings[0][5] = 0;
        frames(1);
        InputTest.tap(bakery);
        // Without energy, panel 44 opens with title 152 and message 146, and the bakery stays
        // ready; FIRE then leads to state 19.
        assertEquals(44, Game.currentState);
        assertEquals(152, Game.errorTitleId);
        assertEquals(146, Game.errorMessageId);
        assertEquals(11, bakery.state);
        Game.keyDown(Canvas.FIRE, 0);
        frames(1);
        assertEquals(19, Game.currentState);
    }

    @Test
    public void anUpgradePaysBuildsAndFiresItsEvent()
    {
        // The task's [4] flag must flip from 0 to 1 only when the upgrade finishes.
        Game.tutorialTasks = new int[][] {{4, 0, 31, 0, 0}};
        InputTest.tap(bakery);
        assertEquals(50, Game.currentState);
        Game.keyDown(0, Canvas.KEY_NUM1);
        frames(1);
        assertEquals(40, Game.resources[1]);
        assertEquals(2, Game.buildings[0][4]);
        assertEquals(12, bakery.state);
        assertEquals(0, Game.tutorialTasks[0][4]);
        Game.buildings[0][5] = 0;
        frames(1);
        assertEquals(10, bakery.state);
        assertEquals(1, Game.tutorialTasks[0][4]);
        // Unlike the collect case, the timer holds the full cooldown.
        assertEquals(Game.buildingCooldown(0) * 1000, Game.buildings[0][5]);
    }

    @Test
    public void anUpgradeThatCannotBePaidChangesNothing()
    {
        // With 5 coins the upgrade fails: panel 44 opens, the level stays 1 and the state stays
        // 10.
        Game.resources[1] = 5;
        InputTest.tap(bakery);
        Game.panelAction(0);
        frames(1);
        assertEquals(44, Game.currentState);
        assertEquals(1, Game.buildings[0][4]);
        assertEquals(10, bakery.state);
    }

    @Test
    public void aWorkshopCraftsARecipeAndItIsCollected()
    {
        // Workshop 403 offers two recipes; the second starts crafting (state 12). A tap while busy
        // opens 62, and the collect panel then adds one item 10 and sets attribute 2 to -1.
        Actor workshop = Actor.findById(403, 0);
        InputTest.tap(workshop);
        assertEquals(58, Game.currentState);
        assertEquals(2, Game.panelActions().size());
        Game.panelAction(1);
        frames(1);
        assertEquals(12, workshop.state);
        InputTest.tap(workshop);
        assertEquals(62, Game.currentState);
        Game.closePanel();
        Game.buildings[2][5] = 0;
        frames(2);
        assertEquals(10, workshop.state);
        InputTest.tap(workshop);
        assertEquals(58, Game.currentState);
        assertEquals(10, Game.craftItem);
        Game.panelAction(0);
        assertEquals(1, Game.inventory[10]);
        assertEquals(-1, workshop.getAttribute(2));
    }

    @Test
    public void boostModeOpensTheBoostPanelAndTheBonusMessage()
    {
        // KEY_NUM0 enters boost mode (state 24), where the statue tap changes nothing and the
        // bakery opens boost panel 42. Boosting sets state 16, and a later tap shows the bonus
        // message.
        Game.keyDown(0, Canvas.KEY_NUM0);
        frames(1);
        assertEquals(24, Game.currentState);
        InputTest.tap(Actor.findById(402, 0));
        assertEquals(24, Game.currentState);
        InputTest.tap(bakery);
        assertEquals(42, Game.currentState);
        Game.panelAction(0);
        frames(1);
        assertEquals(16, bakery.state);
        Game.keyDown(0, Canvas.KEY_NUM0);
        frames(1);
        InputTest.tap(bakery);
        assertEquals(34, Game.currentState);
        assertTrue(Game.messageText.startsWith("This building gives 10 percent"));
        Game.closePanel();
        assertEquals(10, bakery.state);
    }

    @Test
    public void movingRefusesLockedLandAndPlacesOnFreeTiles()
    {
        // The cursor starts on the statue's tile 13,9 and moves one tile per press. 12 RIGHT gives
        // x 25 and 16 DOWN give y 25, which is refused; 4 UP bring y to 21, which is accepted.
        Actor statue = Actor.findById(402, 0);
        assertEquals(1, bakery.overlapCount);
        InputTest.tap(statue);
        Game.closePanel();
        frames(1);
        Game.keyDown(0, Canvas.KEY_NUM9);
        assertSame(statue, Game.placingActor);
        for(int i = 0; i < 12; i++)
            Game.keyDown(Canvas.RIGHT, 0);
        for(int i = 0; i < 16; i++)
            Game.keyDown(Canvas.DOWN, 0);
        assertEquals(25, Game.cursorTileX);
        assertFalse(Game.placementValid);
        Game.keyDown(Canvas.FIRE, 0);
        assertSame(statue, Game.placingActor);
        Game.keyDown(Canvas.UP, 0);
        Game.keyDown(Canvas.UP, 0);
        Game.keyDown(Canvas.UP, 0);
        Game.keyDown(Canvas.UP, 0);
        assertTrue(Game.placementValid);
        Game.keyDown(Canvas.FIRE, 0);
        assertNull(Game.placingActor);
        assertEquals(25, Game.buildings[1][1]);
        assertEquals(21, Game.buildings[1][2]);
        assertTrue(Game.isBlockedTile(25, 21));
        assertFalse(Game.isBlockedTile(13, 9));
        frames(1);
        assertEquals(0, bakery.overlapCount);
    }
}
