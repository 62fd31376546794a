/*
 * Tests that game state survives a round trip. One case saves with Game.saveData() and reads the
 * bytes back with Game.restore(). The other runs Game.save() and Game.loadGame() against an
 * in-memory record store. Each case starts past the tutorial through
 * InputTest.newGameAfterTutorial().
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class SaveTest
{
    @Before
    public void start()
    {
        InputTest.newGameAfterTutorial();
    }

    @Test
    public void aSavedGameComesBackAsItWasLeft()
    {
        // Starting bakery production, moving building row 2, changing an NPC state and a hero
        // attribute, removing id 821 and starting a boost give the save a value to check in each
        // area.
        Actor bakery = Actor.findById(401, 0);
        InputTest.tap(bakery);
        Game.panelAction(0);
        Game.update();
        Game.buildings[2][1] = 20;
        Game.buildings[2][2] = 20;
        Actor.findById(501, 0).setState(22);
        Game.heroes[0].attributes[23] = 99;
        Game.removedNpcIds = new int[] {821};
        Game.startBoost(5);
        byte saved[] = Game.saveData();

        // newGame() puts the game back into the tutorial first, so every value asserted after
        // restore must come from the saved bytes.
        Game.newGame();
        assertTrue(Game.isTutorial());
        Game.restore(saved);
        assertFalse(Game.isTutorial());
        assertEquals(40, Game.resources[1]);
        assertEquals(10, Game.resources[4]);
        bakery = Actor.findById(401, 0);
        assertEquals(12, bakery.state);
        assertEquals(2, bakery.attributes[13]);
        // The production timer comes back exactly: the full duration in thousandths minus 50, the
        // amount the single update after starting took off.
        assertEquals(Game.buildingDuration(0) * 1000 - 50, Game.buildings[0][5]);
        assertArrayEquals(new int[] {20, 20}, MapTest.tileOf(Actor.findById(403, 0)));
        assertEquals(22, Actor.findById(501, 0).state);
        assertEquals(99, Game.heroes[0].attributes[23]);
        assertTrue(Game.findBoost(11) >= 0);
        // Reloading map 2 without actor 321 shows that removedNpcIds was saved and restored too.
        Game.loadMap(2);
        assertNull(Actor.findById(321, 0));
    }

    @Test
    public void theRecordStoreStartsANewGameOrRestoresTheSave()
    {
        // A proxy stands in for MicroEmulator: only getRecordStoreManager answers, with one
        // memory-backed store, and every other call returns null. A fresh store per run means the
        // first loadGame finds no record.
        MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {MicroEmulator.class}, new InvocationHandler() {
            MemoryRecordStoreManager store = new MemoryRecordStoreManager();

            public Object invoke(Object proxy, Method m, Object args[])
            {
                return m.getName().equals("getRecordStoreManager") ? store : null;
            }
        }));
        // Setting coins to 5 and getting 50 back shows that loadGame with no record starts a new
        // game rather than keeping current values.
        Game.resources[1] = 5;
        Game.loadGame();
        assertEquals(50, Game.resources[1]);
        assertTrue(Game.isTutorial());
        Game.resources[1] = 33;
        Game.save();
        Game.resources[1] = 0;
        Game.loadGame();
        assertEquals(33, Game.resources[1]);
        // Clearing the emulator keeps this proxy from leaking into other tests.
        MIDletBridge.setMicroEmulator(null);
    }
}
