/*
 * Tests that walk the tutorial, where each task marks one actor with hasAction and only a tap on
 * that actor moves the task on. Setup starts a new game, fixes Gfx.frameTime at 50 and runs one
 * update, so timers advance by a known step. tapGround taps an empty screen point and runs two
 * updates to close an open dialog between tasks.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class TutorialTest
{
    @Before
    public void start()
    {
        Game.newGame();
        Gfx.frameTime = 50;
        Game.update();
    }

    private static void tapGround()
    {
        Game.pointerDown(0, 100);
        Game.pointerUp(0, 100);
        Game.update();
        Game.update();
    }

    @Test
    public void aNewPlayerFollowsTheTasksToTheEnd()
    {
        Actor ann = Actor.findById(303, 0);
        Actor bakery = Actor.findById(401, 0);
        Actor sawmill = Actor.findById(404, 0);
        assertTrue(Game.isTutorial());
        assertTrue(ann.hasAction);
        assertFalse(bakery.hasAction);
        // hasAction stays on Ann right after the tap and moves to the bakery only on the following
        // update.
        InputTest.tap(ann);
        assertEquals(18, Game.currentState);
        Game.update();
        assertFalse(ann.hasAction);
        assertTrue(bakery.hasAction);
        tapGround();
        InputTest.tap(bakery);
        assertEquals(50, Game.currentState);
        Game.closePanel();
        Game.update();
        assertTrue(sawmill.hasAction);
        InputTest.tap(sawmill);
        assertEquals(50, Game.currentState);
        assertSame(sawmill, Game.interactTarget);
        Game.panelAction(0);
        Game.update();
        assertEquals(12, sawmill.state);
        // Starting sawmill production clears tutorialLocks[1].
        assertFalse(Game.tutorialLocks[1]);
        // Event 31 alone leaves the tutorial running.
        Game.triggerEvent(31, 0);
        assertTrue(Game.isTutorial());
        // Zeroing column 5 of row 3, the production timer, lets the next two updates finish it and
        // open panel state 50.
        Game.buildings[3][5] = 0;
        Game.update();
        Game.update();
        assertEquals(50, Game.currentState);
        Game.closePanel();
        Game.update();
        Actor portal = Actor.findById(601, 0);
        assertTrue(portal.hasAction);
        assertTrue(Game.tutorialLocks[3]);
        // The portal tap is the last task: it ends the tutorial and clears the portal's marker.
        InputTest.tap(portal);
        assertFalse(Game.isTutorial());
        assertFalse(portal.hasAction);
    }

    @Test
    public void whileATaskIsOpenOtherTargetsIgnoreTaps()
    {
        // While a task is open, taps on other actors leave the state at 19, and the portal 602
        // neither changes the map nor spends resources[4].
        InputTest.tap(Actor.findById(302, 0));
        assertEquals(19, Game.currentState);
        InputTest.tap(Actor.findById(401, 0));
        assertEquals(19, Game.currentState);
        Game.resources[4] = 10;
        InputTest.tap(Actor.findById(602, 0));
        assertEquals(0, Game.mapId);
        assertEquals(10, Game.resources[4]);
    }
}
