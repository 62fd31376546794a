/*
 * Test helpers plus one tap test. newGameAfterTutorial resets Game, marks every tutorial task
 * done, fixes the frame time at 50 ms and runs one frame. tap presses and releases the pointer at
 * the centre of an actor's screen bounds and then runs a frame.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class InputTest
{
    /**
     * A game whose tutorial is over, one frame in.
     */
    static void newGameAfterTutorial()
    {
        Game.newGame();
        for(int i = 0; i < Game.tutorialTasks.length; i++)
            Game.tutorialTasks[i][4] = 1;
        Gfx.frameTime = 50;
        Game.update();
    }

    @Before
    public void start()
    {
        newGameAfterTutorial();
    }

    static void tap(Actor a)
    {
        a.getScreenBounds(Game.rect, true);
        // + binds tighter than >>, so this is (x1+x2)/2.
        int x = Game.rect[0] + Game.rect[2] >> 1;
        int y = Game.rect[1] + Game.rect[3] >> 1;
        Game.pointerDown(x, y);
        Game.pointerUp(x, y);
        Game.update();
    }

    @Test
    public void aTapOnABuildingReachesItsTick()
    {
        Actor bakery = Actor.findById(401, 0);
        tap(bakery);
        assertSame(bakery, Game.selectedActor);
        assertSame(bakery, Game.interactTarget);
        assertEquals(50, Game.currentState);
        // A tap at 0,100, away from the panel, closes it to state 19, and a second tap clears the
        // selection even before any update.
        Game.pointerDown(0, 100);
        Game.pointerUp(0, 100);
        Game.update();
        assertEquals(19, Game.currentState);
        Game.pointerDown(0, 100);
        Game.pointerUp(0, 100);
        assertNull(Game.selectedActor);
    }
}
