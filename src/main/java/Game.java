/*
 * Runs a tile-map game on a 320x240 full-screen canvas. A thread calls update and then paints
 * about every 50 ms, and all state sits in static fields shared by the screens, the input handlers
 * and Actor. A screen change is requested through pendingScreen and applied at the start of the
 * next update, which also records the screen a panel goes back to. loadMap parses a map text file
 * into tiles, land cells and actors, then rebuilds the saved buildings on the home map and picks
 * the mode. saveData and restore write and read the same fixed sequence of big-endian ints, kept
 * as one record, while the tutorial tasks decide which actors are marked and which targets lock.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas, its frame loop and all game state, kept static as Actor expects. Screens and
 * modes share currentState: 4 loading a map, 13 town, 16 battle, 18 talk, 19 home, 24 boost;
 * the panels are listed in isMenuOpen.
 */
final class Game extends Canvas implements Runnable
{
    /**
     * Set by start. playSound does nothing while it is null.
     */
    static Display display;
    private static boolean running;

    /**
     * Only update and loadMap assign it; everything else requests a change through setScreen.
     */
    static int currentState;
    /**
     * -1 means no change is requested. A non-negative value is applied and cleared by the next
     * update.
     */
    private static int pendingScreen = -1;
    /**
     * Screen that closePanel goes back to. update sets it when a panel opens over a non-panel
     * screen, and loadMap resets it to the map's mode.
     */
    private static int returnScreen = 19;
    /**
     * 19 home, 13 town or 16 battle, chosen by loadMap from the map number. A tap on empty ground
     * during talk returns to it.
     */
    static int mapMode = 19;
    static int viewMode;
    static int frameCounter;
    /**
     * Milliseconds until the next energy gain and autosave. It refills by adding 30000, so a late
     * frame's overshoot carries into the next period.
     */
    static int eventTimer = 30000;
    /**
     * Forces draw to rebuild the cached map layer even when the camera has not moved.
     */
    static boolean redrawMap;
    /**
     * Only a request: draw clears it and starts six frames of shake.
     */
    static boolean screenShake;
    private static int shakeFrames;
    /**
     * Scratch output array shared by the coordinate and HUD helpers. Its contents hold only until
     * the next such call.
     */
    static int rect[] = new int[4];
    static int extraBounds[];
    static int language;
    static int currentSoundId = -1;

    /**
     * Map pixel shown at the screen's top-left corner; moveCamera keeps it within the map's range.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Scroll step for this frame: the held arrow's step, or 0 while a building is being placed.
     */
    static int scrollDX;
    static int scrollDY;
    private static int scrollKeyX;
    private static int scrollKeyY;
    /**
     * Off-screen image holding the tiles and labels drawn for camera position layerX, layerY.
     */
    private static Image layer;
    private static Graphics layerGraphics;
    /**
     * Starts at a value the clamped camera never reaches, so the first draw always fills the
     * layer.
     */
    private static int layerX = Integer.MIN_VALUE;
    private static int layerY;

    static int mapId = -1;
    static int mapW;
    static int mapH;
    /**
     * Pixel y of tile (0, 0). With mapW * 6 + 40, the top-most tile (x = mapW - 1, y = 0) lands at
     * pixel y 46.
     */
    private static int originY;
    /**
     * One byte per tile, row-major. 0 is open and any other value blocks; 3 marks building
     * footprints, and 1 is drawn brown.
     */
    private static byte tiles[];
    /**
     * One byte per 4x4-tile land cell, row-major. Non-zero cells are drawn darker and refuse
     * buildings in isAreaFree.
     */
    private static byte areas[];
    private static int areaW;
    private static int areaH;

    /**
     * Indexed by sheet number and loaded from a resource of that name. loadTables fills a fixed
     * set, and loadMap adds those flagged in sheetNeeded.
     */
    static SpriteSheet sheets[] = new SpriteSheet[64];
    static SpriteSheet font;
    static boolean sheetNeeded[] = new boolean[64];
    static int sheetPalettes[] = new int[64];
    static int sheetSkins[] = new int[64];

    /**
     * Built on the first map load after a reset and reused by later loads, which only reposition
     * them.
     */
    static Actor heroes[];
    static Actor persistentActors[] = new Actor[0];
    static Actor selectedActor;
    static Actor interactTarget;
    static Actor placingActor;
    private static Actor pressedActor;
    static boolean interactionEnabled;
    static boolean placementValid;
    private static boolean placingFlip;
    static int cursorTileX;
    static int cursorTileY;
    static boolean restoring;

    static short itemDefs[][];
    static short npcDefs[][];
    private static short buildingKinds[][];
    static int categoryTypes[] = new int[32];
    /**
     * Index 0 is neither saved nor shown. 1 to 4 fill the four HUD cells, and 4 is the energy that
     * update refills.
     */
    static int resources[] = new int[5];
    static int inventory[];
    /**
     * Each slot is null or {item, milliseconds left}; update empties a slot when its time runs
     * out.
     */
    static int activeBoosts[][] = new int[4][];
    /**
     * True while the shop (40) is the current screen. A boost queued in pendingItems starts once
     * another screen replaces the shop.
     */
    static boolean deferInventory;
    static int pendingItems[] = {
        -1
    };

    /**
     * 32 slots of 13 fields each, laid out as described at placeBuilding. Only the first
     * nextBuildingSlot slots are in use.
     */
    static int buildings[][] = new int[32][13];
    static int nextBuildingSlot;
    static int craftItem;
    static int craftCount;

    /**
     * 36 slots, each null or {id, state}. A null slot is saved with state -1, so restore leaves it
     * null.
     */
    static int actorStates[][] = new int[36][];
    static int removedNpcIds[] = new int[0];
    /**
     * Saved as ints and narrowed back to bytes on restore.
     */
    static byte progress[] = new byte[8];

    /**
     * Replaced on every loadMap by a zone built for that map number.
     */
    static Zone battle;
    static boolean battlePaused;
    static boolean playerAttacked;
    static boolean dialogShowing;
    static long dialogEndTime;
    /**
     * Picks startTravel's destination: 0 goes to map 1, 1 to map 2, and any other value home to
     * map 0.
     */
    static int travelMode;
    static boolean firstTrip = true;
    static boolean tripConfirmed;
    private static boolean travelled;
    private static Actor captured;
    private static int homeTimer;

    /**
     * Rows read from tasks.txt. Column 4 is the done flag and is the only column saved.
     */
    static int tutorialTasks[][] = new int[0][];
    static boolean tutorialLocks[] = new boolean[4];
    static boolean hideBattleIcons;
    static boolean hideHarvestIcons;
    static boolean questFlags[] = new boolean[128];

    static int messageId;
    static String messageText = "";
    static int promptId;
    static String promptText = "";
    static int errorTitleId;
    static int errorMessageId;
    static int errorReturnScreen;
    static boolean errorPending;

    static int popupColor = 0xffffff;
    static int popupOffsetX;
    /**
     * -40 in 8.8 fixed point, which is -10240.
     */
    static int popupOffsetY = toFixed(-40);
    /**
     * Eight popup slots; showPopup reuses the one with the least time left.
     */
    private static String popupText[] = new String[8];
    private static int popupX[] = new int[8];
    private static int popupY[] = new int[8];
    private static int popupColors[] = new int[8];
    private static int popupTime[] = new int[8];
    /**
     * Frames that each HUD id still flashes, indexed by id. Both setters only ever lengthen a
     * flash.
     */
    private static int hudFlash[] = new int[100];
    /**
     * HUD button ids that are shown and can be pressed.
     */
    static boolean hudButtons[] = new boolean[100];
    /**
     * Enable flags for throw (0) and scare (1). Pressing either one disables both.
     */
    static boolean buttonEnabled[] = {
        true, true
    };
    /**
     * Indexed by sprite number. Entry 37 hides the battle buttons.
     */
    private static boolean hudHidden[] = new boolean[64];
    /**
     * HUD ids of the four battle buttons, in the order used by keys 1 to 4 and by the four
     * 80-pixel columns at the bottom.
     */
    private static final int battleButtons[] = {
        68, 69, 70, 83
    };
    private static String hintText;
    private static int hintTime;
    /**
     * -2 is never returned by openTask, so setting markedTask to -2 makes the next update call
     * markTask.
     */
    private static int markedTask = -2;

    static
    {
        // Item categories 11 to 14 are boosts, which buy starts at once instead of adding them to
        // the inventory.
        for(int k = 11; k <= 14; k++)
            categoryTypes[k] = 2;

    }

    /**
     * Frame loop: stores each frame's wall time in Gfx.frameTime, updates, paints and then sleeps
     * for the rest of a 50 ms frame, at least 5 ms. A frame that took 30 ms sleeps 20 ms, and one
     * that took 60 ms still sleeps 5 ms.
     */
    public void run()
    {
        long last = System.currentTimeMillis();
        while(running)
        {
            long now = System.currentTimeMillis();
            // The first frame measures the time since the loop started, close to 0.
            Gfx.frameTime = (int)(now - last);
            last = now;
            update();
            repaint();
            // Blocks until the paint is done, so draw never overlaps the next update on the shared
            // static state.
            serviceRepaints();
            long spent = System.currentTimeMillis() - now;
            try
            {
                Thread.sleep(Math.max(5, 50 - spent));
            }
            catch(InterruptedException e)
            {
                // An interrupt ends the loop without clearing running.
                return;
            }
        }

    }

    /**
     * Shows the canvas and loads the saved game only when no map is loaded yet, so a resume keeps
     * the state in memory. It then starts the frame thread.
     */
    void start(Display d)
    {
        display = d;
        d.setCurrent(this);
        setFullScreenMode(true);
        if(mapId < 0)
            loadGame();
        running = true;
        new Thread(this).start();
    }

    /**
     * The loop sees running as false at its next check and exits; the game is saved here.
     */
    void stop()
    {
        running = false;
        save();
    }

    static void newGame()
    {
        resetGame();
        loadMap(0);
    }

    /**
     * Puts the saved state back to a new game's values and reloads the tables. The building arrays
     * remain, but nextBuildingSlot 0 drops them. mapId -1 makes the next loadMap initialise the
     * actor pool.
     */
    private static void resetGame()
    {
        heroes = null;
        persistentActors = new Actor[0];
        nextBuildingSlot = 0;
        // A new game starts with 50 of resource 1, 20 of resource 2 and an energy of 10.
        resources = new int[] {
            0, 50, 20, 0, 10
        };
        activeBoosts = new int[4][];
        actorStates = new int[36][];
        removedNpcIds = new int[0];
        progress = new byte[8];
        questFlags = new boolean[128];
        firstTrip = true;
        travelled = false;
        mapId = -1;
        Actor.resetStats();
        // Reloading also rebuilds the inventory at zero, sized to the item count, and restores
        // every task's done flag from the file.
        loadTables();
    }

    /**
     * Each table file has one whitespace-separated row of numbers per line. Items, npcs and
     * buildings are narrowed to shorts, while task rows stay int arrays and keep their done column
     * writable.
     */
    static void loadTables()
    {
        itemDefs = toShorts(readRows("/items.txt"));
        npcDefs = toShorts(readRows("/npcs.txt"));
        buildingKinds = toShorts(readRows("/buildings.txt"));
        Vector tasks = readRows("/tasks.txt");
        tutorialTasks = new int[tasks.size()][];
        tasks.copyInto(tutorialTasks);
        inventory = new int[itemDefs.length];
        // The font sheet is loaded once and kept across new games.
        if(font == null)
            font = new SpriteSheet("font");
        // Sheets loaded for every map, replacing any already present. Sheet 22 supplies the item
        // icons used by spawnItem and the HUD.
        int fixed[] = {
            1, 7, 8, 22, 31, 36, 50, 51
        };
        for(int i = 0; i < fixed.length; i++)
            sheets[fixed[i]] = new SpriteSheet(String.valueOf(fixed[i]));

    }

    // ------------------------------------------------------------------ save

    private static byte data[];
    /**
     * Byte offset of the next int; put and get each move it by 4.
     */
    private static int dataPos;

    /**
     * With data null it only counts. The same sequence of calls can therefore size the buffer on
     * one pass and fill it on the next.
     */
    private static void put(int v)
    {
        if(data != null)
            writeInt(v, data, dataPos);
        dataPos += 4;
    }

    private static int get()
    {
        dataPos += 4;
        return readInt(data, dataPos - 4);
    }

    /**
     * The saved game; a first pass only counts its size.
     */
    static byte[] saveData()
    {
        // A null buffer makes the first pass count only. With no buildings and no removed ids, the
        // fields before the hero attributes take 4 * (224 + items + tasks) bytes.
        data = null;
        for(int pass = 0; pass < 2; pass++)
        {
            dataPos = 0;
            // Coins and wood still held in Actor's totals are folded into the saved amounts,
            // because loadMap also adds them to the resources.
            put(resources[1] + Actor.totalCoins);
            put(resources[2] + Actor.totalWood);
            put(resources[3]);
            put(resources[4]);

            // The inventory length, like the task count below, comes from the tables and not from
            // the save. A change to items.txt or tasks.txt therefore shifts every later field of
            // an existing save.
            for(int i = 0; i < inventory.length; i++)
                put(inventory[i]);

            for(int i = 0; i < activeBoosts.length; i++)
            {
                // An empty boost slot is written as item -1, which restore reads back as null.
                put(activeBoosts[i] == null ? -1 : activeBoosts[i][0]);
                put(activeBoosts[i] == null ? 0 : activeBoosts[i][1]);
            }

            // The slot count comes first, then 13 ints for each used slot.
            put(nextBuildingSlot);
            for(int slot = 0; slot < nextBuildingSlot; slot++)
            {
                for(int f = 0; f < 13; f++)
                    put(buildings[slot][f]);

            }

            for(int i = 0; i < actorStates.length; i++)
            {
                put(actorStates[i] == null ? 0 : actorStates[i][0]);
                put(actorStates[i] == null ? -1 : actorStates[i][1]);
            }

            put(removedNpcIds.length);
            for(int i = 0; i < removedNpcIds.length; i++)
                put(removedNpcIds[i]);

            for(int i = 0; i < 8; i++)
                put(progress[i]);

            for(int i = 0; i < tutorialTasks.length; i++)
                put(tutorialTasks[i][4]);

            for(int i = 0; i < questFlags.length; i++)
                put(questFlags[i] ? 1 : 0);

            put(firstTrip ? 1 : 0);
            put(travelled ? 1 : 0);
            // Hero attributes come last, written by Actor at the current offset; each hero takes 4
            // bytes per attribute.
            for(int i = 0; i < heroes.length; i++)
            {
                if(data != null)
                    heroes[i].writeAttributes(data, dataPos);
                dataPos += heroes[i].attributes.length * 4;
            }

            // After the counting pass dataPos is the total size, and the second pass writes again
            // from offset 0.
            if(data == null)
                data = new byte[dataPos];
        }

        return data;
    }

    /**
     * Restores a saved game and loads the home map from it.
     */
    static void restore(byte saved[])
    {
        // resetGame first sets every array to its default and every task to its file values. The
        // save then overwrites them in the order saveData wrote them.
        resetGame();
        data = saved;
        dataPos = 0;
        // Resource 0 is not in the save and stays 0 from resetGame.
        for(int i = 1; i < 5; i++)
            resources[i] = get();

        for(int i = 0; i < inventory.length; i++)
            inventory[i] = get();

        for(int i = 0; i < activeBoosts.length; i++)
        {
            int item = get();
            int left = get();
            if(item >= 0)
                activeBoosts[i] = new int[] {
                    item, left
                };
        }

        nextBuildingSlot = get();
        for(int slot = 0; slot < nextBuildingSlot; slot++)
        {
            for(int f = 0; f < 13; f++)
                buildings[slot][f] = get();

        }

        for(int i = 0; i < actorStates.length; i++)
        {
            int id = get();
            int state = get();
            // State -1 marks a slot that was saved empty.
            if(state >= 0)
                actorStates[i] = new int[] {
                    id, state
                };
        }

        removedNpcIds = new int[get()];
        for(int i = 0; i < removedNpcIds.length; i++)
            removedNpcIds[i] = get();

        // Narrowing back to byte is exact, because saveData wrote byte values.
        for(int i = 0; i < 8; i++)
            progress[i] = (byte)get();

        for(int i = 0; i < tutorialTasks.length; i++)
            tutorialTasks[i][4] = get();

        for(int i = 0; i < questFlags.length; i++)
            questFlags[i] = get() != 0;

        firstTrip = get() != 0;
        travelled = get() != 0;
        // Heroes exist only after loadMap, so the offset is kept and their attributes are read
        // once the home map is built.
        int heroesAt = dataPos;
        // loadMap(0) also rebuilds the saved buildings, because nextBuildingSlot is already
        // restored at this point.
        loadMap(0);
        for(int i = 0; i < heroes.length; i++)
        {
            heroes[i].load(saved, heroesAt);
            heroesAt += heroes[i].attributes.length * 4;
        }

        data = null;
    }

    /**
     * The save is record 1 of the record store "game".
     */
    static void save()
    {
        try
        {
            // Any exception while building or writing the data is caught and dropped, and play
            // continues without a save.
            byte d[] = saveData();
            // Dropping the shared buffer stops a later put from writing into the array being
            // stored.
            data = null;
            RecordStore rs = RecordStore.openRecordStore("game", true);
            // The first record added to a new store gets id 1, the one loadGame reads.
            if(rs.getNumRecords() == 0)
                rs.addRecord(d, 0, d.length);
            else
                rs.setRecord(1, d, 0, d.length);
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Restores the saved game, or starts a new one when there is none.
     */
    static void loadGame()
    {
        byte saved[] = null;
        try
        {
            // With false, a missing store throws; that is caught, saved stays null and a new game
            // starts.
            RecordStore rs = RecordStore.openRecordStore("game", false);
            saved = rs.getRecord(1);
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
        }
        if(saved == null)
            newGame();
        else
            restore(saved);
    }

    // ------------------------------------------------------------------ frame

    static void update()
    {
        // Requested screen changes apply first, so every handler in this frame sees the same
        // currentState.
        if(pendingScreen >= 0)
        {
            // Only the first panel of a stack records where to return. A shop (40) opened from
            // home (19) sets 19, and an error panel opened over the shop leaves it at 19.
            if(isPanel(pendingScreen) && !isPanel(currentState))
                returnScreen = currentState;
            // Leaving talk (18) ends it, unless the change is to the shop (40).
            if(currentState == 18 && pendingScreen != 18 && pendingScreen != 40)
                endTalk();
            currentState = pendingScreen;
            pendingScreen = -1;
            // A boost held back while the shop was open starts once another screen takes over.
            if(deferInventory && currentState != 40 && pendingItems[0] >= 0)
            {
                startBoost(pendingItems[0]);
                pendingItems[0] = -1;
            }
            deferInventory = currentState == 40;
            int task;
            // Entering talk with the actor that the open npc task names marks that task done.
            if(currentState == 18 && interactTarget != null && isTutorial() && (task = findNpcTask(interactTarget.id)) >= 0)
                tutorialTasks[task][4] = 1;
        }
        frameCounter++;
        eventTimer -= Gfx.frameTime;
        if(eventTimer <= 0)
        {
            // Energy comes back by one up to a new game's 10. MicroEmulator's Exit skips destroyApp, so the game also saves here.
            eventTimer += 30000;
            if(resources[4] < 10)
                resources[4]++;
            save();
        }
        // Building timers (field 5) count down in milliseconds and stop once they reach zero;
        // reaching zero forces a map redraw.
        for(int i = 0; i < nextBuildingSlot; i++)
            if(buildings[i][5] > 0 && (buildings[i][5] -= Gfx.frameTime) <= 0)
                redrawMap = true;

        for(int i = 0; i < activeBoosts.length; i++)
            if(activeBoosts[i] != null && (activeBoosts[i][1] -= Gfx.frameTime) <= 0)
                activeBoosts[i] = null;

        // HUD flashes count frames, not milliseconds.
        for(int i = 0; i < hudFlash.length; i++)
            if(hudFlash[i] > 0)
                hudFlash[i]--;

        for(int i = 0; i < 8; i++)
            if(popupTime[i] > 0)
                popupTime[i] -= Gfx.frameTime;

        // When a hint ends, any battle pause it set is released too.
        if(hintTime > 0 && (hintTime -= Gfx.frameTime) <= 0)
            battlePaused = false;
        // Set after a defeat or a finished capture. When it runs out, the player travels home with
        // travel mode 2.
        if(homeTimer > 0 && (homeTimer -= Gfx.frameTime) <= 0)
        {
            travelMode = 2;
            startTravel();
        }
        // While a map loads, only the timers above run.
        if(currentState == 4)
            return;
        // Runs when the open task changes, or on the first frame after a map load, when markedTask
        // is -2.
        if(openTask() != markedTask)
            markTask();
        // Placing a building turns off key scrolling, because its cursor moves the camera instead.
        scrollDX = placingActor == null ? scrollKeyX : 0;
        scrollDY = placingActor == null ? scrollKeyY : 0;
        if(scrollDX != 0 || scrollDY != 0)
            moveCamera(cameraX + scrollDX, cameraY + scrollDY);
        Actor.rebuildLists();
        Actor.tickAll();
        // An allied defeat stops the battle, shows text 634 for 3 s and sends the player home 3 s
        // later.
        if(battle.running && Zone.isDefeated(battle.allies))
        {
            battle.running = false;
            showHint(634, 3, 0, false);
            homeTimer = 3000;
        }
    }

    protected void paint(Graphics g)
    {
        draw(g);
    }

    static void draw(Graphics g)
    {
        // Clears to black. While a map loads, or before any map exists, only the black screen
        // shows.
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        if(currentState == 4 || tiles == null)
            return;
        if(screenShake)
        {
            screenShake = false;
            shakeFrames = 6;
        }
        // Shake offset: shakeFrames counts 6 down to 1, and (n & 2) - 1 gives +1 for 6, 3 and 2
        // and -1 for 5, 4 and 1. The layer therefore jumps one pixel diagonally.
        int shake = shakeFrames > 0 ? (shakeFrames-- & 2) - 1 : 0;
        if(layer == null)
            layer = Image.createImage(320, 240);
        // The layer is redrawn only when the camera moved or redrawMap was set; otherwise the
        // cached image is reused.
        if(redrawMap || layerX != cameraX || layerY != cameraY)
        {
            redrawMap = false;
            layerX = cameraX;
            layerY = cameraY;
            drawMapLayer(layer.getGraphics());
        }
        // Only the map layer shakes; overlays, HUD and panels stay in place.
        g.drawImage(layer, shake, shake, Graphics.TOP | Graphics.LEFT);
        // The screen target that queueSprite uses for native drawing.
        Gfx.graphics = g;
        Actor.renderOverlays();
        // Resets the clip in case the overlays changed it.
        g.setClip(0, 0, 320, 240);
        Actor.drawCursor();
        drawPopups(g);
        drawHud(g);
        drawPanel(g);
    }

    private static void drawMapLayer(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        g.setColor(0x102030);
        g.fillRect(0, 0, 320, 240);
        // Tiles are drawn row by row. Each one is a 24x12 diamond made of two triangles, with its
        // left corner at x, y.
        for(int ty = 0; ty < mapH; ty++)
        {
            for(int tx = 0; tx < mapW; tx++)
            {
                // Isometric projection: x grows with tx + ty and y with ty - tx, so tile (1, 0)
                // sits 12 pixels right of and 6 pixels above tile (0, 0).
                int x = (tx + ty) * 12 - cameraX;
                int y = (ty - tx) * 6 + originY - cameraY;
                // Skips diamonds that lie wholly outside the 320x240 layer.
                if(x < -24 || x > 320 || y < -6 || y > 246)
                    continue;
                // Grass alternates between two shades in a chessboard pattern.
                int colour = (tx + ty & 1) == 0 ? 0x4a9a40 : 0x44903a;
                // Tiles of value 1 are brown. Any other tile in a non-zero land cell is darkened;
                // tx >> 2 maps tile 9 to cell 2.
                if(tiles[ty * mapW + tx] == 1)
                    colour = 0x6e6048;
                else
                if(areas[(ty >> 2) * areaW + (tx >> 2)] != 0)
                    colour = 0x35503a;
                g.setColor(colour);
                g.fillTriangle(x, y, x + 12, y - 6, x + 24, y);
                g.fillTriangle(x, y, x + 12, y + 6, x + 24, y);
            }

        }

        // queueSprite draws onto this layer unless asked for native drawing, so the labels drawn
        // here are cached with the tiles.
        layerGraphics = g;
        Actor.drawLabels(cameraX, cameraY, cameraX + 320, cameraY + 240, false);
    }

    /**
     * Draws a frame at a map position: on the map layer, or straight on the screen with
     * nativeDraw.
     */
    static void queueSprite(SpriteSheet sheet, int frame, int x, int y, int flags, boolean nativeDraw)
    {
        // Until the first layer has been drawn, layerGraphics is null and every sprite goes to the
        // screen.
        Graphics g = nativeDraw || layerGraphics == null ? Gfx.graphics : layerGraphics;
        sheet.drawSequence(g, frame, x - cameraX, y - cameraY, flags, 0, 0);
    }

    /**
     * Puts map pixel (x, y) at the screen centre (160, 120).
     */
    static void centerCamera(int x, int y)
    {
        moveCamera(x - 160, y - 120);
    }

    /**
     * Keeps the view near the map's pixel extent. A 20x20 map allows cameraX from -160 to 320 and
     * cameraY from -120 to 200.
     */
    private static void moveCamera(int x, int y)
    {
        cameraX = clamp(x, -160, (mapW + mapH) * 12 - 160);
        cameraY = clamp(y, -120, (mapW + mapH) * 6 - 40);
    }

    // ------------------------------------------------------------------ screens

    static int getScreen()
    {
        return currentState;
    }

    /**
     * Takes effect at the start of the next frame.
     */
    static void setScreen(int screen)
    {
        pendingScreen = screen;
    }

    /**
     * No fade is drawn; this is a plain setScreen.
     */
    static void fadeToScreen(int screen)
    {
        setScreen(screen);
    }

    static void rememberScreen(int screen)
    {
        returnScreen = screen;
    }

    static int getTick()
    {
        return frameCounter;
    }

    /**
     * Panel screens: 31 prompt, 34 message, 40 shop and 44 error. Others such as 42, 50, 51 and 58
     * describe the building in interactTarget. All remaining ids are full modes.
     */
    private static boolean isPanel(int s)
    {
        return s == 31 || s == 34 || s == 40 || s == 42 || s == 44 || s == 50 || s == 51 || s == 52 || s == 58 || s == 62;
    }

    /**
     * A panel already requested for the next frame counts too, so input in the same frame does not
     * reach the map.
     */
    static boolean isMenuOpen()
    {
        return isPanel(currentState) || pendingScreen >= 0 && isPanel(pendingScreen);
    }

    /**
     * The actor is ignored; only an open or pending panel blocks interaction.
     */
    static boolean canInteract(Actor a)
    {
        return !isMenuOpen();
    }

    /**
     * Requests the return screen; an error panel goes back to its own errorReturnScreen instead.
     * Closing a message while the building target is in state 16 sets that building back to 10.
     */
    static void closePanel()
    {
        Actor t = interactTarget;
        if(currentState == 34 && t != null && t.type == 62 && t.state == 16)
            t.setState(10);
        messageText = "";
        if(currentState == 44)
        {
            errorPending = false;
            errorMessageId = 0;
            setScreen(errorReturnScreen);
        } else
        {
            setScreen(returnScreen);
        }
        // currentState still holds the closing panel here, because setScreen takes effect only
        // next frame. The first close of message 589 starts the trip.
        if(currentState == 34 && messageId == 589 && !tripConfirmed)
        {
            tripConfirmed = true;
            startTravel();
        }
    }

    private static void endTalk()
    {
        interactTarget = null;
        selectedActor = null;
    }

    // ------------------------------------------------------------------ input

    protected void keyPressed(int key)
    {
        // Presses and repeats take the same path, so a held arrow goes on scrolling.
        keyDown(getGameAction(key), key);
    }

    protected void keyRepeated(int key)
    {
        keyDown(getGameAction(key), key);
    }

    /**
     * Releasing any key stops scrolling in both directions.
     */
    protected void keyReleased(int key)
    {
        scrollKeyX = 0;
        scrollKeyY = 0;
    }

    protected void pointerPressed(int x, int y)
    {
        pointerDown(x, y);
    }

    protected void pointerReleased(int x, int y)
    {
        pointerUp(x, y);
    }

    /**
     * Keys: arrows scroll; on the home map 0 enters and leaves boost mode and 9 moves the
     * selected building. While moving, arrows step the cursor tile, 1 flips, fire places and 0
     * puts the building back. In a panel the number keys run its actions and fire closes it.
     */
    static void keyDown(int action, int key)
    {
        if(isMenuOpen())
        {
            // Keys 1 to n pick the panel's actions, where n is the current action count; with two
            // actions, key 3 does nothing.
            if(key >= KEY_NUM1 && key < KEY_NUM1 + panelActions().size())
                panelAction(key - KEY_NUM1);
            else
            if(action == FIRE)
                closePanel();
            return;
        }
        if(placingActor != null)
        {
            if(key == KEY_NUM1)
                placingFlip = !placingFlip;
            // Each arrow press moves the cursor one tile.
            cursorTileX += action == RIGHT ? 1 : action == LEFT ? -1 : 0;
            cursorTileY += action == DOWN ? 1 : action == UP ? -1 : 0;
            // 0 cancels, fire confirms only a valid spot, and any other key rechecks the spot at
            // the cursor.
            if(key == KEY_NUM0)
                endPlacing(false);
            else
            if(action == FIRE && placementValid)
                endPlacing(true);
            else
                updatePlacement();
            return;
        }
        // In battle, keys 1 to 4 press the four buttons.
        if(currentState == 16 && key >= KEY_NUM1 && key <= KEY_NUM4)
            pressHudButton(battleButtons[key - KEY_NUM1]);
        // 0 switches between home (19) and boost mode (24).
        if(key == KEY_NUM0 && (currentState == 19 || currentState == 24))
            setScreen(currentState == 19 ? 24 : 19);
        if(key == KEY_NUM9 && currentState == 19 && selectedActor != null && selectedActor.type == 62)
            startPlacing(selectedActor);
        // Sets a scroll of 8 pixels per frame along the pressed arrow, or stops scrolling for any
        // other key.
        scrollKeyX = action == LEFT ? -8 : action == RIGHT ? 8 : 0;
        scrollKeyY = action == UP ? -8 : action == DOWN ? 8 : 0;
    }

    /**
     * The front-most actor at the point: the sorted part of bucket 0 runs back to front.
     */
    static Actor actorAt(int x, int y)
    {
        Actor hit = null;
        // Stops at the first actor whose order is Integer.MAX_VALUE. Each later hit replaces the
        // earlier one, so the last, front-most hit wins.
        for(Actor a = Actor.buckets[0]; a != null && a.getOrder() != 0x7fffffff; a = a.next)
            if(a.isOverItem(x, y) || a.isOverTarget(x, y) || a.hitTestSpecial(x, y) || a.isClicked(x, y))
                hit = a;

        return hit;
    }

    /**
     * A press only records the actor under the pointer. The choice is made on release, and only if
     * the same actor is still under it.
     */
    static void pointerDown(int x, int y)
    {
        pressedActor = null;
        if(isMenuOpen() || !interactionEnabled)
            return;
        // In battle, the strip below y 212 is four 80-pixel buttons; x 250 gives column 3, and
        // anything past 319 is clamped to column 3.
        if(currentState == 16 && y >= 212)
        {
            pressHudButton(battleButtons[clamp(x / 80, 0, 3)]);
            return;
        }
        pressedActor = actorAt(x, y);
        if(pressedActor != null)
            pressedActor.tick(8, currentState);
    }

    static void pointerUp(int x, int y)
    {
        if(isMenuOpen())
        {
            int n = panelActions().size();
            // Each button spans x 40 to 279 and 20 pixels down from buttonY. A tap outside every
            // button closes the panel.
            for(int i = 0; i < n; i++)
                if(pointInBox(x, y, 40, buttonY(i, n), 279, buttonY(i, n) + 19))
                {
                    panelAction(i);
                    return;
                }

            closePanel();
            return;
        }
        Actor a = pressedActor;
        pressedActor = null;
        // A tap on empty ground drops the selection and, during talk, returns to the map's mode.
        if(a == null)
        {
            selectedActor = null;
            if(currentState == 18)
                setScreen(mapMode);
            return;
        }
        // Releasing over a different actor, or over none, cancels.
        if(a != actorAt(x, y))
            return;
        // The actor is selected only when tick 6 returns 0; tick 9 runs either way.
        if(a.tick(6, currentState) == 0)
            selectedActor = a;
        a.tick(9, currentState);
    }

    // ------------------------------------------------------------------ map

    static void loadMap(int n)
    {
        // State 4 stops update and draw from touching the world while the map is rebuilt. The load
        // ends in the map's mode with interaction enabled again. Map 0 is home, 1 is the town and
        // any other number is a battle.
        interactionEnabled = false;
        currentState = 4;
        pendingScreen = -1;
        // Item actors (type 21) in states 32 and 33 are completed before the lists are cleared.
        for(Actor a = Actor.buckets[0]; a != null; a = a.next)
            if(a.type == 21 && (a.state == 32 || a.state == 33))
                a.completeAction();

        // The collected totals move into the resources; Actor.resetStats runs near the end of the
        // load.
        addResource(1, Actor.totalCoins);
        addResource(2, Actor.totalWood);

        // The pool is set up only for the first map after a reset (mapId -1).
        if(mapId < 0)
            Actor.initPool();
        Actor.clearLists();
        mapId = n;
        selectedActor = null;
        interactTarget = null;
        placingActor = null;
        // Map file: a "width height" row, then mapH rows of mapW tile values, then the land-cell
        // rows, then one row per actor with its type first.
        Vector rows = readRows("/maps/" + n + ".txt");
        int size[] = (int[])rows.elementAt(0);
        mapW = size[0];
        mapH = size[1];
        originY = mapW * 6 + 40;
        tiles = new byte[mapW * mapH];
        for(int y = 0; y < mapH; y++)
        {
            int row[] = (int[])rows.elementAt(1 + y);
            for(int x = 0; x < mapW; x++)
                tiles[y * mapW + x] = (byte)row[x];

        }

        // Land cells cover 4x4 tiles, rounded up; a map 10 tiles wide has 3 cells across.
        areaW = mapW + 3 >> 2;
        areaH = mapH + 3 >> 2;
        areas = new byte[areaW * areaH];
        for(int y = 0; y < areaH; y++)
        {
            int row[] = (int[])rows.elementAt(1 + mapH + y);
            for(int x = 0; x < areaW; x++)
                areas[y * areaW + x] = (byte)row[x];

        }

        // True while the file's actors are created only if the home map has saved buildings.
        restoring = n == 0 && nextBuildingSlot > 0;
        Vector newHeroes = new Vector();
        int heroRow = 0;
        for(int i = 1 + mapH + areaH; i < rows.size(); i++)
        {
            int row[] = (int[])rows.elementAt(i);
            // After the first load, hero rows (type 20) reuse the existing heroes in file order,
            // and extra hero rows are ignored. Going home (map 0) also heals them to full.
            if(row[0] == 20 && heroes != null)
            {
                if(heroRow < heroes.length)
                {
                    Actor h = heroes[heroRow++];
                    h.setPosition(row[2], row[3], false);
                    h.zone = null;
                    h.active = h.updating = true;
                    if(n == 0)
                        h.setHealth(h.getMaxHealth());
                    sheetNeeded[h.attributes[5]] = true;
                    Actor.insertInto(h, 0);
                }
                continue;
            }
            // A type 50 row names in column 4 a sheet that must be loaded.
            if(row[0] == 50)
                sheetNeeded[row[4]] = true;
            Actor a = Actor.fromDefinition(row);
            if(a != null && a.type == 20)
                newHeroes.addElement(a);
        }

        // The first load keeps the heroes it created, and they also become the persistent actors.
        if(heroes == null)
        {
            heroes = new Actor[newHeroes.size()];
            newHeroes.copyInto(heroes);
            persistentActors = heroes;
        }
        // Saved buildings are rebuilt only on the home map, with restoring set during the rebuild.
        if(n == 0)
        {
            restoring = true;
            for(int slot = 0; slot < nextBuildingSlot; slot++)
                makeBuilding(slot);

        }
        restoring = false;
        // Sheets flagged by this or an earlier map are loaded once and then kept.
        for(int i = 0; i < sheets.length; i++)
            if(sheetNeeded[i] && sheets[i] == null)
                sheets[i] = new SpriteSheet(String.valueOf(i));

        Actor.updateAll();
        // Each type 50 actor in bucket 1 gets a portal actor (type 23) in bucket 0.
        for(Actor a = Actor.buckets[1]; a != null; a = a.next)
            if(a.type == 50)
                makePortal(a);

        // Npc actors (types 61 and 64) that have a definition take their interaction mode from
        // column 1 of it.
        for(Actor a = Actor.buckets[0]; a != null; a = a.next)
            if((a.type == 61 || a.type == 64) && a.attributes[12] >= 0)
                a.interactMode = npcDefs[a.attributes[12]][1];

        battle = new Zone(n);
        Actor.refreshWeights();
        Actor.resetStats();
        // heroes[0] must exist: the map needs a hero row, or heroes left from an earlier map.
        heroes[0].centerOnScreen();
        redrawMap = true;
        mapMode = n == 0 ? 19 : n == 1 ? 13 : 16;
        currentState = mapMode;
        returnScreen = mapMode;
        homeTimer = 0;
        markedTask = -2;
        if(mapMode == 16)
            startBattle();
        interactionEnabled = true;
    }

    /**
     * Allies run from 101 and enemies from 0, where the dormant ones wake.
     */
    private static void startBattle()
    {
        battle.running = true;
        Actor.resetFlags();
        playerAttacked = false;
        dialogShowing = false;
        hudHidden = new boolean[64];
        buttonEnabled[0] = buttonEnabled[1] = true;
        // Throw, scare and heal are shown; critical hit stays hidden until it is turned on
        // elsewhere.
        setHudButton(68, true);
        setHudButton(69, true);
        setHudButton(70, true);
        setHudButton(83, false);
        // Five ally slots and five enemy slots are checked, and empty slots are null.
        for(int i = 0; i < 5; i++)
        {
            if(battle.allies[i] != null)
            {
                battle.allies[i].zone = battle;
                battle.allies[i].setState(101);
            }
            if(battle.enemies[i] != null)
            {
                battle.enemies[i].zone = battle;
                battle.enemies[i].setState(0);
            }
        }

    }

    /**
     * The battle buttons 68 throw, 69 scare, 70 heal and 83 critical hit, by tap or key 1 to 4.
     */
    static void pressHudButton(int id)
    {
        // Hidden buttons do nothing, and throw and scare also need their enable flag.
        if(!hudButtons[id] || (id == 68 || id == 69) && !buttonEnabled[id - 68])
            return;
        // Throw and scare share one lockout: using either disables both.
        if(id == 68 || id == 69)
        {
            setButtonEnabled(0, false);
            setButtonEnabled(1, false);
            if(id == 68)
                Actor.attackNearby();
            else
                Actor.defendNearby();
        } else
        if(id == 70)
        {
            Actor.healAll();
        } else
        {
            // Critical hit works once: it sets Actor's flag and then hides its own button.
            Actor.pendingHitFlag = true;
            setHudButton(83, false);
        }
    }

    /**
     * A building slot becomes a type 62 actor built from a row at (0, 0), which load() keeps
     * while restoring, then placed on its tile in the table's state.
     */
    private static void makeBuilding(int slot)
    {
        int b[] = buildings[slot];
        short kind[] = buildingKinds[b[3]];
        // Row columns taken from the slot: 1 id, 12 kind, 13 level, 14 flags, 19 slot, 20 recipe
        // and 21 recipe count. Columns 5, 6 and 18 come from kind columns 8, 9 and 10.
        int row[] = {
            62, b[0], 0, 0, 0, kind[8], kind[9], -1, 1, 0,
            0, 0, b[3], b[4], b[8], 0, 0, 0, kind[10], slot,
            b[9], b[10], 0
        };
        Actor a = Actor.fromDefinition(row);
        // The slot's tile gives the building's pixel position through rect.
        tileToPixel(b[1], b[2], rect);
        a.setPosition(rect[0], rect[1], false);
        // a ready building comes back in 10, whose update spawns its collect marker and enters 11
        a.state = b[7] == 11 ? 10 : b[7];
        a.visualActive = true;
    }

    /**
     * The portal copies the row's id, its sheet (attribute 4) and its animation (attribute 5) and
     * is drawn in layer 1 of bucket 0.
     */
    private static void makePortal(Actor row)
    {
        Actor p = new Actor();
        p.type = 23;
        p.id = row.id;
        p.layer = 1;
        p.active = true;
        p.updating = true;
        p.sequence = -1;
        p.sprite = new Renderable(sheets[row.attributes[4]], 0, 0);
        p.sprite.setAnimation(row.attributes[5], -1);
        p.modelIndex = row.attributes[4];
        // Half the animation number is the portal number for portal tasks, so animations 4 and 5
        // both stand for portal 2.
        p.hasAction = findPortalTask(row.attributes[5] >> 1) >= 0;
        p.setPosition(row.worldX, row.worldY, true);
        Actor.insertInto(p, 0);
    }

    /**
     * Position of the actor's id in bucket 1, counting from 0, or -1 if it is absent.
     */
    static int portalIndex(Actor a)
    {
        int i = 0;
        for(Actor p = Actor.buckets[1]; p != null; p = p.next)
        {
            if(p.id == a.id)
                return i;
            i++;
        }

        return -1;
    }

    static boolean isBlockedTile(int tx, int ty)
    {
        return getTile(tx, ty) != 0;
    }

    /**
     * Tiles outside the map read as 1, so the map edge always counts as blocked.
     */
    static int getTile(int tx, int ty)
    {
        return tx < 0 || ty < 0 || tx >= mapW || ty >= mapH ? 1 : tiles[ty * mapW + tx];
    }

    /**
     * Redraws the whole layer; the tile arguments are not used.
     */
    static void refreshTile(int tx, int ty)
    {
        redrawMap = true;
    }

    /**
     * True when every land cell (4x4 tiles) in the range lies inside the map and is open.
     */
    static boolean isAreaFree(int cx1, int cy1, int cx2, int cy2)
    {
        for(int cy = cy1; cy <= cy2; cy++)
        {
            for(int cx = cx1; cx <= cx2; cx++)
                if(cx < 0 || cy < 0 || cx >= areaW || cy >= areaH || areas[cy * areaW + cx] != 0)
                    return false;

        }

        return true;
    }

    /**
     * Writes v into a w x h block, clipped to the map. With flip the block ends at (x, y) instead
     * of starting there: a 3x2 block at (10, 10), flipped, covers tiles 7 to 9 across and 8 to 9
     * down.
     */
    static void markTiles(int x, int y, int w, int h, int v, boolean flip)
    {
        if(flip)
        {
            x -= w;
            y -= h;
        }
        for(int ty = y; ty < y + h; ty++)
        {
            for(int tx = x; tx < x + w; tx++)
                if(tx >= 0 && ty >= 0 && tx < mapW && ty < mapH)
                    tiles[ty * mapW + tx] = (byte)v;

        }

        redrawMap = true;
    }

    /**
     * Map pixel of a tile's left corner; tile (2, 3) lies at (60, originY + 6).
     */
    static void tileToPixel(int tx, int ty, int out[])
    {
        out[0] = (tx + ty) * 12;
        out[1] = (ty - tx) * 6 + originY;
    }

    /**
     * Reverses tileToPixel onto a grid of 24 units per tile. Pixel (60, originY + 6) gives (48,
     * 72), which is 24 times tile (2, 3).
     */
    static void pixelToGrid(int px, int py, int out[])
    {
        out[0] = px - 2 * (py - originY);
        out[1] = px + 2 * (py - originY);
    }

    /**
     * Floor division by 24 that also holds for negatives: -1 gives (-1 - 23) / 24 = -1, where
     * plain division would give 0.
     */
    static void gridToTile(int gx, int gy, int out[])
    {
        out[0] = gx >= 0 ? gx / 24 : (gx - 23) / 24;
        out[1] = gy >= 0 ? gy / 24 : (gy - 23) / 24;
    }

    /**
     * out is reused for the grid step, so afterwards it holds the tile.
     */
    static void worldToTile(int px, int py, int out[])
    {
        pixelToGrid(px, py, out);
        gridToTile(out[0], out[1], out);
    }

    static void tileToScreenPos(int tx, int ty, int out[])
    {
        tileToPixel(tx, ty, out);
        out[0] -= cameraX;
        out[1] -= cameraY;
    }

    static void cursorToScreen(int tx, int ty, int out[])
    {
        tileToScreenPos(tx, ty, out);
    }

    static void screenToMap(int sx, int sy, int out[])
    {
        out[0] = sx + cameraX;
        out[1] = sy + cameraY;
    }

    static void screenToTile(int sx, int sy, int out[])
    {
        worldToTile(sx + cameraX, sy + cameraY, out);
    }

    // ------------------------------------------------------------------ maths

    static int toFixed(int v)
    {
        // 8.8 fixed point: 3 becomes 768.
        return v << 8;
    }

    static int fromFixed(int v)
    {
        // The arithmetic shift floors, so -1 stays -1 rather than becoming 0.
        return v >> 8;
    }

    static int abs(int v)
    {
        return v < 0 ? -v : v;
    }

    static int clamp(int v, int lo, int hi)
    {
        return v < lo ? lo : v > hi ? hi : v;
    }

    static boolean contains(int v, int list[])
    {
        for(int i = 0; i < list.length; i++)
            if(list[i] == v)
                return true;

        return false;
    }

    static boolean pointInRect(int x, int y, int r[])
    {
        return pointInBox(x, y, r[0], r[1], r[2], r[3]);
    }

    static boolean pointInBox(int x, int y, int x1, int y1, int x2, int y2)
    {
        // Both edges are inclusive.
        return x >= x1 && x <= x2 && y >= y1 && y <= y2;
    }

    static int roundBonus(int v)
    {
        // Negative values pass through unchanged; 0 becomes 1, so a non-negative bonus is at least
        // 1.
        return v < 0 ? v : Math.max(1, v);
    }

    // ------------------------------------------------------------------ data

    static Vector readLines(String name)
    {
        Vector lines = new Vector();
        try
        {
            // Splits on \n and drops \r, trims each line, and skips blank lines and lines starting
            // with #.
            InputStream in = Game.class.getResourceAsStream(name);
            InputStreamReader r = new InputStreamReader(in, "UTF-8");
            StringBuffer sb = new StringBuffer();
            int c;
            do
            {
                c = r.read();
                // The end of the stream also ends a last line that has no newline.
                if(c == '\n' || c == -1)
                {
                    String line = sb.toString().trim();
                    if(line.length() > 0 && line.charAt(0) != '#')
                        lines.addElement(line);
                    sb.setLength(0);
                } else
                if(c != '\r')
                {
                    sb.append((char)c);
                }
            } while(c != -1);
            r.close();
        }
        catch(Exception e)
        {
            // Any failure, including a missing resource and its null stream, becomes a
            // RuntimeException named after the file.
            throw new RuntimeException(name);
        }
        return lines;
    }

    static int[] parseRow(String line)
    {
        Vector v = new Vector();
        int start = -1;
        // Runs one position past the end so that a token ending the line is closed. Tokens split
        // on spaces and tabs: "3  -1\t7" gives {3, -1, 7}.
        for(int i = 0; i <= line.length(); i++)
        {
            boolean space = i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t';
            if(!space && start < 0)
                start = i;
            if(space && start >= 0)
            {
                v.addElement(line.substring(start, i));
                start = -1;
            }
        }

        int row[] = new int[v.size()];
        // A token that is not a number throws NumberFormatException, which propagates to the
        // caller.
        for(int i = 0; i < row.length; i++)
            row[i] = Integer.parseInt((String)v.elementAt(i));

        return row;
    }

    static Vector readRows(String name)
    {
        Vector lines = readLines(name);
        Vector rows = new Vector();
        for(int i = 0; i < lines.size(); i++)
            rows.addElement(parseRow((String)lines.elementAt(i)));

        return rows;
    }

    /**
     * Narrowing wraps values outside the short range.
     */
    private static short[][] toShorts(Vector rows)
    {
        short out[][] = new short[rows.size()][];
        for(int i = 0; i < out.length; i++)
        {
            int row[] = (int[])rows.elementAt(i);
            out[i] = new short[row.length];
            for(int j = 0; j < row.length; j++)
                out[i][j] = (short)row[j];

        }

        return out;
    }

    /**
     * Copies as many leading values as both arrays hold.
     */
    static void readAttributes(int row[], short attributes[])
    {
        for(int i = 0; i < row.length && i < attributes.length; i++)
            attributes[i] = (short)row[i];

    }

    /**
     * Big-endian: the bytes 0x00 0x00 0x01 0x02 read as 258.
     */
    static int readInt(byte data[], int offset)
    {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    static void writeInt(int v, byte out[], int pos)
    {
        out[pos] = (byte)(v >> 24);
        out[pos + 1] = (byte)(v >> 16);
        out[pos + 2] = (byte)(v >> 8);
        out[pos + 3] = (byte)v;
    }

    /**
     * Index of the first npc row whose column 0 equals the id, or -1.
     */
    static int npcIndexOf(int id)
    {
        for(int i = 0; i < npcDefs.length; i++)
            if(npcDefs[i][0] == id)
                return i;

        return -1;
    }

    static int findActorState(int id)
    {
        for(int i = 0; i < actorStates.length; i++)
            if(actorStates[i] != null && actorStates[i][0] == id)
                return i;

        return -1;
    }

    /**
     * Takes the first null slot. If all 36 slots are in use, the search runs off the end of the
     * array and throws.
     */
    static int allocActorState()
    {
        int i = 0;
        while(actorStates[i] != null)
            i++;
        actorStates[i] = new int[2];
        return i;
    }

    // ------------------------------------------------------------------ buildings

    /**
     * Fields of a building slot: 0 id, 1 tile x, 2 tile y, 3 kind, 4 level, 5 timer ms,
     * 7 state, 8 flags, 9 recipe, 10 recipe count, 12 previous state.
     */
    static void placeBuilding(int id, int tx, int ty, int kind, int level, int state, int flags)
    {
        // Slots are filled in order and are never freed here.
        int b[] = buildings[nextBuildingSlot++];
        b[0] = id;
        b[1] = tx;
        b[2] = ty;
        b[3] = kind;
        b[4] = level;
        // The timer starts at the kind's cooldown, column 5 in seconds, converted to milliseconds.
        b[5] = buildingKinds[kind][5] * 1000;
        b[7] = state;
        b[8] = flags;
        // No recipe (-1), no recipe count and no previous state.
        b[9] = -1;
        b[10] = 0;
        b[12] = -1;
    }

    /**
     * A column of the kind row of the building in the slot.
     */
    private static int kindValue(int slot, int column)
    {
        return buildingKinds[buildings[slot][3]][column];
    }

    static int getBuildingValue(int slot, int field)
    {
        return buildings[slot][field];
    }

    static void setBuildingValue(int slot, int field, int value)
    {
        buildings[slot][field] = value;
    }

    static boolean isFlipped(int slot)
    {
        return (buildings[slot][8] & 1) != 0;
    }

    /**
     * Kind columns: 1 width and 2 height in tiles, 3 shift, 4 duration, 5 cooldown in seconds, 6
     * output, 7 bonus, 11 product item and 12 upgrade cost per level.
     */
    static int buildingWidth(int slot)
    {
        return kindValue(slot, 1);
    }

    static int buildingHeight(int slot)
    {
        return kindValue(slot, 2);
    }

    static int buildingShift(int slot)
    {
        return kindValue(slot, 3);
    }

    static int buildingDuration(int slot)
    {
        return kindValue(slot, 4);
    }

    static int buildingCooldown(int slot)
    {
        return kindValue(slot, 5);
    }

    static int buildingOutput(int slot)
    {
        return kindValue(slot, 6);
    }

    static int buildingBonus(int slot)
    {
        return kindValue(slot, 7);
    }

    /**
     * Capacity equals the output column.
     */
    static int storageCapacity(int slot)
    {
        return buildingOutput(slot);
    }

    /**
     * Grows from 0 to the capacity while the cooldown runs.
     */
    static int storedAmount(int slot)
    {
        int total = buildingCooldown(slot) * 1000;
        int left = Math.max(0, buildings[slot][5]);
        // A zero cooldown, or a timer that has run out, counts as full.
        if(total <= 0 || left == 0)
            return storageCapacity(slot);
        // Linear in elapsed time: capacity 30 with a 60 s cooldown and 15 s left gives 30 * 45000
        // / 60000 = 22, rounded down.
        return storageCapacity(slot) * (total - Math.min(left, total)) / total;
    }

    static short productItem(int kind)
    {
        return buildingKinds[kind][11];
    }

    /**
     * Recipe r crafts the r-th item of kind 30.
     */
    static short recipeOf(int r)
    {
        // Returns -1 when there are no more than r craftable items.
        for(short i = 0; i < itemDefs.length; i++)
            if(itemDefs[i][3] == 30 && r-- == 0)
                return i;

        return -1;
    }

    /**
     * Cost grows with level: a cost column of 40 at level 3 costs 120.
     */
    private static int upgradeCost(int slot)
    {
        return kindValue(slot, 12) * buildings[slot][4];
    }

    /**
     * Labels of the actions the open panel offers, bottom one last.
     */
    static Vector panelActions()
    {
        Vector v = new Vector();
        // The shop offers one row per item that has a price.
        if(currentState == 40)
            for(int i = 0; shopItem(i) >= 0; i++)
            {
                short item[] = itemDefs[shopItem(i)];
                v.addElement(Gfx.replaceParam(Gfx.replaceParam(Gfx.getText(630), Gfx.getText(item[4])), String.valueOf(item[5])));
            }

        Actor t = interactTarget;
        // Building actions need the target to be a building (62) in state 10; any other target
        // gets none.
        if(t == null || t.type != 62 || t.state != 10)
            return v;
        if(currentState == 42)
            v.addElement(Gfx.getText(620));
        if(currentState == 50)
            v.addElement(Gfx.replaceParam(Gfx.getText(621), String.valueOf(upgradeCost(t.attributes[19]))));
        // Crafting (58) offers collecting while a recipe is set (attribute 2 is 0 or more), and
        // otherwise one entry per craftable item, in recipeOf order.
        if(currentState == 58 && t.getAttribute(2) >= 0)
            v.addElement(Gfx.getText(622));
        else
        if(currentState == 58)
            for(int r = 0; recipeOf(r) >= 0; r++)
                v.addElement(Gfx.getText(itemDefs[recipeOf(r)][4]));

        return v;
    }

    /**
     * Runs action i of the open panel; i must follow the order of panelActions.
     */
    static void panelAction(int i)
    {
        if(currentState == 40)
        {
            buy(shopItem(i));
            return;
        }
        Actor t = interactTarget;
        int slot = t.attributes[19];
        // The panel id is kept before closePanel requests the return screen.
        int panel = currentState;
        closePanel();
        if(panel == 42)
        {
            t.setState(16);
        } else
        if(panel == 50)
        {
            // An upgrade costs resource 1. Without enough, error panel 44 opens with texts 153 and
            // 154 and returns where the building panel would have.
            if(!trySpend(1, upgradeCost(slot)))
            {
                errorTitleId = 153;
                errorMessageId = 154;
                errorReturnScreen = returnScreen;
                setScreen(44);
                return;
            }
            // The level rises in both the slot and the actor, and the actor restarts its timer in
            // state 12.
            buildings[slot][4]++;
            t.attributes[13]++;
            t.resetTimer();
            t.setState(12);
            if(isTutorial())
                setQuestFlag(41, true);
        } else
        if(t.getAttribute(2) >= 0)
        {
            // Collecting adds craftCount of craftItem and clears the recipe.
            addItem(craftItem, craftCount);
            setRecipe(t, -1, 0);
        } else
        {
            // Starting recipe i sets its count to the building's output.
            setRecipe(t, i, buildingOutput(slot));
            t.resetTimer();
            t.setState(12);
        }
    }

    /**
     * The shop sells the items that have a price, in table order.
     */
    private static int shopItem(int i)
    {
        for(int item = 0; item < itemDefs.length; item++)
            if(itemDefs[item][5] > 0 && i-- == 0)
                return item;

        return -1;
    }

    /**
     * The price is column 5, paid in resource 1. A failed payment opens error panel 44, which
     * returns to the shop.
     */
    static void buy(int item)
    {
        if(!trySpend(1, itemDefs[item][5]))
        {
            errorTitleId = 153;
            errorMessageId = 154;
            errorReturnScreen = 40;
            setScreen(44);
            return;
        }
        // Items in a boost category start a boost at once; all others go to the inventory.
        if(categoryTypes[itemDefs[item][3]] == 2)
            startBoost(item);
        else
            addItem(item, 1);
        playSound(55);
    }

    /**
     * A boost replaces a running one of its kind.
     */
    static void startBoost(int item)
    {
        // The boost kind is item column 3, and the duration is column 7 in seconds.
        int slot = findBoost(itemDefs[item][3]);
        if(slot < 0)
        {
            // With no running boost of this kind, the first free slot of the four is used.
            slot = 0;
            while(activeBoosts[slot] != null)
                slot++;
        }

        activeBoosts[slot] = new int[] {
            item, itemDefs[item][7] * 1000
        };
    }

    /**
     * Keeps actor attributes 2 and 3 equal to slot fields 9 and 10, so the recipe survives a save.
     */
    private static void setRecipe(Actor t, int recipe, int count)
    {
        t.setAttribute(2, (short)recipe);
        t.setAttribute(3, (short)count);
        buildings[t.attributes[19]][9] = recipe;
        buildings[t.attributes[19]][10] = count;
    }

    /**
     * While placed, the building is drawn as a sprite so that its outline shows.
     */
    static void startPlacing(Actor a)
    {
        int slot = a.attributes[19];
        placingActor = a;
        cursorTileX = buildings[slot][1];
        cursorTileY = buildings[slot][2];
        placingFlip = isFlipped(slot);
        a.sequence = -1;
        a.visualActive = false;
        a.sprite = new Renderable(sheets[a.modelIndex], a.screenX, a.screenY);
        a.sprite.setAnimation(a.attributes[6], -1);
        Actor.setRemainingFlags(0);
        Actor.updateOverlapFlags(a);
        updatePlacement();
    }

    /**
     * Centres the camera on the cursor tile and moves the building there. It re-marks every
     * footprint from the table, with this building still at its old tiles, and then checks the new
     * spot.
     */
    private static void updatePlacement()
    {
        Actor a = placingActor;
        tileToPixel(cursorTileX, cursorTileY, rect);
        centerCamera(rect[0], rect[1]);
        a.moveTo(toFixed(rect[0]), toFixed(rect[1]), placingFlip);
        remarkBuildings();
        // Valid only if Actor reports no block and the footprint passes tilesFree.
        placementValid = !a.isBlocked() && tilesFree(a.attributes[19]);
        Actor.updateOverlap(a, false);
    }

    /**
     * The footprint at the cursor is free of everything but the building's own old tiles.
     */
    private static boolean tilesFree(int slot)
    {
        int w = buildingWidth(slot);
        int h = buildingHeight(slot);
        // A flipped footprint ends at the cursor, as in markTiles.
        int x = placingFlip ? cursorTileX - w : cursorTileX;
        int y = placingFlip ? cursorTileY - h : cursorTileY;
        int b[] = buildings[slot];
        int ox = isFlipped(slot) ? b[1] - w : b[1];
        int oy = isFlipped(slot) ? b[2] - h : b[2];
        for(int ty = y; ty < y + h; ty++)
        {
            // A blocked tile is allowed only inside the building's own stored footprint, and only
            // when it holds a building mark (3).
            for(int tx = x; tx < x + w; tx++)
                if(isBlockedTile(tx, ty) && !(tx >= ox && tx < ox + w && ty >= oy && ty < oy + h && tiles[ty * mapW + tx] == 3))
                    return false;

        }

        return true;
    }

    /**
     * Confirming stores the cursor tile and the actor's flags. Cancelling moves the actor back to
     * its slot's tile and flip. Either way every footprint is re-marked from the table, and the
     * building is drawn normally again.
     */
    static void endPlacing(boolean confirm)
    {
        Actor a = placingActor;
        int slot = a.attributes[19];
        if(confirm)
        {
            buildings[slot][1] = cursorTileX;
            buildings[slot][2] = cursorTileY;
            // Bit 0 of the flags is the flip that isFlipped reads.
            buildings[slot][8] = a.flags;
        } else
        {
            tileToPixel(buildings[slot][1], buildings[slot][2], rect);
            a.moveTo(toFixed(rect[0]), toFixed(rect[1]), (buildings[slot][8] & 1) != 0);
            Actor.setRemainingFlags(1);
        }
        remarkBuildings();
        a.sequence = a.attributes[6];
        a.visualActive = true;
        placingActor = null;
        Actor.refreshWeights();
        redrawMap = true;
    }

    /**
     * Building tiles (3) are marked afresh from the table, as moving leaves stale marks.
     */
    private static void remarkBuildings()
    {
        for(int i = 0; i < tiles.length; i++)
            if(tiles[i] == 3)
                tiles[i] = 0;

        for(int slot = 0; slot < nextBuildingSlot; slot++)
            markTiles(buildings[slot][1], buildings[slot][2], buildingWidth(slot), buildingHeight(slot), 3, isFlipped(slot));

    }

    // ------------------------------------------------------------------ items and HUD

    static void addResource(int r, int amount)
    {
        resources[r] += amount;
    }

    /**
     * All or nothing: with 30 of a resource, a cost of 40 fails and leaves the 30.
     */
    static boolean trySpend(int r, int amount)
    {
        if(resources[r] < amount)
            return false;
        resources[r] -= amount;
        return true;
    }

    static void addItem(int item, int count)
    {
        inventory[item] += count;
    }

    /**
     * The shop panel shows the live inventory every frame: a change needs no holding back.
     */
    static void beginInventoryUpdate()
    {
    }

    static void endInventoryUpdate()
    {
    }

    /**
     * Slot of the running boost whose item has this category, or -1.
     */
    static int findBoost(int kind)
    {
        for(int i = 0; i < activeBoosts.length; i++)
            if(activeBoosts[i] != null && itemDefs[activeBoosts[i][0]][3] == kind)
                return i;

        return -1;
    }

    /**
     * Creates count item actors (type 21) at the fixed-point position, each carrying amount. They
     * are drawn from sheet 22 with the item's icon (column 6) and start in state 32.
     */
    static void spawnItem(int item, int amount, int count, int fx, int fy)
    {
        for(int i = 0; i < count; i++)
        {
            int row[] = {
                21, 0, fromFixed(fx), fromFixed(fy), 0, item, amount, 0
            };
            Actor a = Actor.fromDefinition(row);
            a.modelIndex = 22;
            a.sequence = itemDefs[item][6];
            a.createSprite();
            a.sprite.setSheet(sheets[22]);
            a.setState(32);
        }

    }

    /**
     * Four 80x16 HUD cells across the top: id 29 at x 0, 13 at 80, 16 at 160 and any other id at
     * 240.
     */
    static void getHudRect(int r[], int id)
    {
        int x = id == 29 ? 0 : id == 13 ? 80 : id == 16 ? 160 : 240;
        r[0] = x;
        r[1] = 0;
        r[2] = x + 79;
        r[3] = 15;
    }

    /**
     * Only id and frames are used, and a shorter flash never cuts a longer one short.
     */
    static void setHudEffect(int group, int id, int frames, int unusedA, int unusedB)
    {
        hudFlash[id] = Math.max(hudFlash[id], frames);
    }

    static void setHudFrame(int group, int id, int frames, int unused)
    {
        hudFlash[id] = Math.max(hudFlash[id], frames);
    }

    static void setHudButton(int id, boolean on)
    {
        hudButtons[id] = on;
    }

    static void setButtonEnabled(int button, boolean on)
    {
        buttonEnabled[button] = on;
    }

    /**
     * Only the sprite index is used.
     */
    static void setSpriteVisible(int sheet, int sprite, boolean on)
    {
        hudHidden[sprite] = !on;
    }

    /**
     * Floats text up from a fixed-point map position for secs seconds.
     */
    static void showPopup(String text, int fx, int fy, int colour, int secs)
    {
        int i = 0;
        // Takes the slot with the least time left (the first on a tie), so an idle slot is used
        // before a live one.
        for(int j = 1; j < 8; j++)
            if(popupTime[j] < popupTime[i])
                i = j;

        popupText[i] = text;
        // Stored in map pixels; drawPopups subtracts the camera when drawing.
        popupX[i] = fromFixed(fx);
        popupY[i] = fromFixed(fy);
        popupColors[i] = colour;
        popupTime[i] = secs * 1000;
    }

    /**
     * Shows "text +amount" in light yellow, 20 pixels above the point, for 2 s; bonus and flag are
     * not used.
     */
    static void showHarvest(int fx, int fy, String text, int amount, int bonus, boolean flag)
    {
        showPopup((new StringBuffer()).append(text).append(" +").append(amount).toString(), fx, fy - toFixed(20), 0xffff80, 2);
    }

    static void showHitEffect(Actor target)
    {
        screenShake = true;
    }

    private static void drawPopups(Graphics g)
    {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        for(int i = 0; i < 8; i++)
            if(popupTime[i] > 0)
            {
                int c = popupColors[i];
                // The colour fades over the last second: with 500 ms left, f is 128 and the text
                // shows at half brightness.
                int f = Math.min(256, popupTime[i] * 256 / 1000);
                g.setColor(((c >> 16 & 0xff) * f >> 8) << 16 | ((c >> 8 & 0xff) * f >> 8) << 8 | (c & 0xff) * f >> 8);
                // Rises one pixel every 100 ms: a 2 s popup starts 30 pixels up and ends close to
                // 50.
                g.drawString(popupText[i], popupX[i] - cameraX, popupY[i] - cameraY - (5000 - popupTime[i] % 5000) / 100, Graphics.BOTTOM | Graphics.HCENTER);
            }

    }

    private static void drawHud(Graphics g)
    {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0x000000);
        g.fillRect(0, 0, 320, 16);
        int ids[] = {
            29, 13, 16, 20
        };
        int colours[] = {
            0xe0c040, 0x4080e0, 0xa0a0a0, 0x60e060
        };
        // Resources 1 to 4 fill the cells for HUD ids 29, 13, 16 and 20. A flashing cell's icon
        // turns white for two frames out of every four.
        for(int i = 0; i < 4; i++)
        {
            getHudRect(rect, ids[i]);
            g.setColor(hudFlash[ids[i]] > 0 && (frameCounter & 2) != 0 ? 0xffffff : colours[i]);
            g.fillRect(rect[0] + 2, 3, 10, 10);
            StringBuffer sb = (new StringBuffer()).append(resources[i + 1]);
            // The coin and wood cells also show Actor's uncollected totals and levels.
            if(i == 0)
                sb.append(" +").append(Actor.totalCoins).append(" L").append(Actor.coinLevel);
            if(i == 1)
                sb.append(" +").append(Actor.totalWood).append(" L").append(Actor.woodLevel);
            g.drawString(sb.toString(), rect[0] + 15, 1, Graphics.TOP | Graphics.LEFT);
        }

        // Boosts show their icon 44 pixels apart with the whole seconds left plus one, so 1500 ms
        // shows 2.
        for(int i = 0; i < activeBoosts.length; i++)
            if(activeBoosts[i] != null)
            {
                sheets[22].drawSequence(g, itemDefs[activeBoosts[i][0]][6], 8 + 44 * i, 30, 0, 0, 0);
                g.setColor(0xffffff);
                g.drawString(String.valueOf(activeBoosts[i][1] / 1000 + 1), 14 + 44 * i, 18, Graphics.TOP | Graphics.LEFT);
            }

        // Button labels are text 900 plus the button id, so throw (68) uses text 968.
        if(currentState == 16 && !hudHidden[37])
            for(int i = 0; i < 4; i++)
            {
                int id = battleButtons[i];
                if(!hudButtons[id])
                    continue;
                g.setColor(i < 2 && !buttonEnabled[i] ? 0x505050 : id == 83 ? 0xd08020 : 0x3a6ea5);
                g.fillRect(i * 80 + 4, 214, 72, 22);
                g.setColor(0xffffff);
                g.drawString((new StringBuffer()).append(i + 1).append(": ").append(Gfx.getText(900 + id)).toString(), i * 80 + 40, 218, Graphics.TOP | Graphics.HCENTER);
            }

        if(dialogShowing && captured != null)
            drawBox(g, 40, 80, 240, 60, Gfx.getText(632), Gfx.getText(636));
        // Only one bottom box shows: placing help first, then boost-mode help, then a hint. In
        // battle the hint sits at y 176, above the buttons at 214.
        if(placingActor != null)
            drawBox(g, 20, 200, 280, 30, "", Gfx.getText(629));
        else
        if(currentState == 24)
            drawBox(g, 20, 200, 280, 30, "", Gfx.getText(628));
        else
        if(hintTime > 0)
            drawBox(g, 20, currentState == 16 ? 176 : 200, 280, 30, "", hintText);
    }

    // ------------------------------------------------------------------ panels

    private static void drawPanel(Graphics g)
    {
        // Talk with an npc that has a definition shows npc columns 2 and 3 as title and body in a
        // bottom box, instead of a panel.
        if(currentState == 18 && interactTarget != null && interactTarget.attributes[12] >= 0)
        {
            short npc[] = npcDefs[interactTarget.attributes[12]];
            drawBox(g, 10, 170, 300, 60, Gfx.getText(npc[2]), Gfx.getText(npc[3]));
            return;
        }
        if(!isPanel(currentState))
            return;
        String title = "";
        String body = "";
        switch(currentState)
        {
        case 31:
            body = promptText;
            break;

        case 34:
            body = messageText.length() > 0 ? messageText : Gfx.getText(messageId);
            break;

        case 44:
            title = Gfx.getText(errorTitleId);
            body = Gfx.getText(errorMessageId);
            break;

        // Other panels use text 600 plus the screen id as their title, so the shop uses 640.
        default:
            title = Gfx.getText(600 + currentState);
            body = panelBody();
            break;
        }
        Vector actions = panelActions();
        int n = actions.size();
        // The box top is at most 50 and rises as buttons need room: with 6 buttons the first sits
        // at 54, and the top moves up to 2.
        int top = Math.min(50, buttonY(0, n) - 52);
        drawBox(g, 30, top, 260, 190 - top, title, body);
        for(int i = 0; i < n; i++)
        {
            int y = buttonY(i, n);
            g.setColor(0x3a6ea5);
            g.fillRect(40, y, 240, 20);
            g.setColor(0xffffff);
            g.drawString((new StringBuffer()).append(i + 1).append(": ").append(actions.elementAt(i)).toString(), 160, y + 4, Graphics.TOP | Graphics.HCENTER);
        }

    }

    /**
     * Panel buttons stack up from the panel's bottom edge, the last one lowest.
     */
    private static int buttonY(int i, int n)
    {
        // With three buttons they sit at y 120, 142 and 164, each 20 high with 2-pixel gaps.
        return 186 - 22 * (n - i);
    }

    static String panelBody()
    {
        // The shop lists the coins, then every held item with its count.
        if(currentState == 40)
        {
            StringBuffer sb = new StringBuffer(Gfx.replaceParam(Gfx.getText(631), String.valueOf(resources[1])));
            String sep = " ";
            for(int i = 0; i < inventory.length; i++)
                if(inventory[i] > 0)
                {
                    sb.append(sep).append(Gfx.getText(itemDefs[i][4])).append(' ').append(inventory[i]);
                    sep = ", ";
                }

            return sb.toString();
        }
        Actor t = interactTarget;
        if(t == null || t.type != 62)
            return "";
        int slot = t.attributes[19];
        String bonus = Gfx.formatNumber(buildingBonus(slot), language);
        switch(currentState)
        {
        case 42:
            return Gfx.replaceParam(Gfx.getText(624), bonus);

        case 51:
            return Gfx.replaceParam(Gfx.getText(625), bonus);

        case 58:
            if(t.getAttribute(2) >= 0)
                return Gfx.replaceParam(Gfx.getText(626), (new StringBuffer()).append(Gfx.getText(itemDefs[craftItem][4])).append(" x ").append(craftCount).toString());
            return Gfx.getText(627);
        }
        // Other building panels show the timer in whole seconds, rounded up: 1200 ms gives 2.
        String left = Gfx.replaceParam(Gfx.getText(623), String.valueOf((Math.max(0, buildings[slot][5]) + 999) / 1000));
        // The upgrade panel (50) puts the name of the kind's product item in front.
        if(currentState == 50)
            return (new StringBuffer()).append(Gfx.getText(itemDefs[productItem(buildings[slot][3])][4])).append(": ").append(left).toString();
        return left;
    }

    private static void drawBox(Graphics g, int x, int y, int w, int h, String title, String body)
    {
        g.setColor(0x202840);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        int ty = y + 4;
        if(title.length() > 0)
        {
            g.setColor(0xffe040);
            g.drawString(title, x + w / 2, ty, Graphics.TOP | Graphics.HCENTER);
            ty += f.getHeight() + 4;
        }
        g.setColor(0xffffff);
        int start = 0;
        // Word wrap: cuts the line back to the last space that fits within w - 12 pixels, or one
        // character at a time when no space lies after start.
        while(start < body.length())
        {
            int end = body.length();
            while(f.substringWidth(body, start, end - start) > w - 12)
            {
                int sp = body.lastIndexOf(' ', end - 1);
                end = sp > start ? sp : end - 1;
            }
            // The next line starts at the space where this one was cut, and trim drops it.
            g.drawString(body.substring(start, end).trim(), x + 6, ty, Graphics.TOP | Graphics.LEFT);
            ty += f.getHeight();
            start = end;
        }

    }

    /**
     * With pause, battle actors wait while the hint shows in the tutorial.
     */
    static void showHint(int id, int secs, int pos, boolean pause)
    {
        hintText = Gfx.getText(id);
        hintTime = secs * 1000;
        battlePaused = pause;
    }

    // ------------------------------------------------------------------ sound

    /**
     * The sound files are missing: the device's short alert sound stands for each of them.
     */
    static void playSound(int id)
    {
        // The id is only recorded in currentSoundId.
        currentSoundId = id;
        if(display != null)
            AlertType.INFO.playSound(display);
    }

    // ------------------------------------------------------------------ shop, travel, battle

    static void openShop()
    {
        setScreen(40);
    }

    /**
     * Completes the open task when it waits for this event (task kind 4) with this value, or
     * with value -1 for any.
     */
    static void triggerEvent(int event, int value)
    {
        int t = openTask();
        if(t >= 0 && tutorialTasks[t][0] == 4 && tutorialTasks[t][2] == event && (tutorialTasks[t][3] == value || tutorialTasks[t][3] == -1))
            tutorialTasks[t][4] = 1;
    }

    /**
     * Loads the destination for travelMode and then saves at once.
     */
    static void startTravel()
    {
        travelled = true;
        loadMap(travelMode == 0 ? 1 : travelMode == 1 ? 2 : 0);
        save();
    }

    static boolean isTravelComplete()
    {
        return travelled;
    }

    /**
     * Hides all four battle buttons and shows text 633 for 3 s.
     */
    static void onEnemiesDefeated()
    {
        setHudButton(68, false);
        setHudButton(69, false);
        setHudButton(70, false);
        setHudButton(83, false);
        showHint(633, 3, 0, false);
    }

    /**
     * Shows text 635 in light red, 40 pixels above the hero, for 3 s.
     */
    static void onHeroKnockedOut(Actor a)
    {
        showPopup(Gfx.getText(635), a.worldX, a.worldY - toFixed(40), 0xff8080, 3);
    }

    static void startCaptureDialog(Actor target)
    {
        dialogShowing = true;
        captured = target;
    }

    /**
     * Closing the capture dialog ends the battle: the captured actor's link row stays removed
     * from now on, and the player goes home.
     */
    static void showDialog(boolean on)
    {
        dialogShowing = on;
        if(on || captured == null)
            return;
        // Each type 51 actor in bucket 2 whose attribute 5 is the captured id appends its own id,
        // growing the array by one.
        for(Actor a = Actor.buckets[2]; a != null; a = a.next)
            if(a.type == 51 && a.attributes[5] == captured.id)
            {
                int ids[] = new int[removedNpcIds.length + 1];
                System.arraycopy(removedNpcIds, 0, ids, 0, removedNpcIds.length);
                ids[removedNpcIds.length] = a.id;
                removedNpcIds = ids;
            }

        captured = null;
        battle.running = false;
        // Home follows 1.5 s later through homeTimer.
        homeTimer = 1500;
    }

    // ------------------------------------------------------------------ tutorial

    /**
     * Task rows: kind (0 npc, 1 collect, 2 build, 3 portal, 4 event), target, event, value,
     * done. The first task not done is the open one.
     */
    private static int openTask()
    {
        for(int i = 0; i < tutorialTasks.length; i++)
            if(tutorialTasks[i][4] == 0)
                return i;

        return -1;
    }

    /**
     * The tutorial lasts until every task is marked done.
     */
    static boolean isTutorial()
    {
        return openTask() >= 0;
    }

    /**
     * A newly opened task marks its target, locks every other target (an event task locks
     * nothing) and shows its hint, text 1000 + the task; text 1099 closes the tutorial.
     */
    private static void markTask()
    {
        // True only if a task was marked before, so the closing text appears only after a real
        // tutorial.
        boolean shown = markedTask >= 0;
        markedTask = openTask();
        // Portals use their animation number mod 15, halved, as the portal number.
        for(Actor a = Actor.buckets[0]; a != null; a = a.next)
            a.hasAction = a.type == 23 ? findPortalTask(a.sprite.animIndex % 15 >> 1) >= 0 : findTaskByActor(a.id) >= 0;

        // All four locks are set together.
        for(int i = 0; i < 4; i++)
            tutorialLocks[i] = markedTask >= 0 && tutorialTasks[markedTask][0] != 4;

        if(markedTask >= 0)
            showHint(1000 + markedTask, 12, 0, false);
        else
        if(shown)
            showHint(1099, 6, 0, false);
    }

    /**
     * Matches only the open task: a negative kind accepts any kind, and the target must equal
     * column 1. Later tasks never match, so tutorial steps complete strictly in order.
     */
    private static int findTask(int kind, int target)
    {
        int t = openTask();
        return t >= 0 && (kind < 0 || tutorialTasks[t][0] == kind) && tutorialTasks[t][1] == target ? t : -1;
    }

    /**
     * The open npc, collect or build task of the actor.
     */
    static int findTaskByActor(int id)
    {
        int t = findTask(-1, id);
        return t >= 0 && tutorialTasks[t][0] <= 2 ? t : -1;
    }

    static int findNpcTask(int id)
    {
        return findTask(0, id);
    }

    static int findCollectTask(int id)
    {
        return findTask(1, id);
    }

    static int findBuildTask(int id)
    {
        return findTask(2, id);
    }

    static int findPortalTask(int portal)
    {
        return findTask(3, portal);
    }

    static void setQuestFlag(int flag, boolean on)
    {
        questFlags[flag] = on;
    }

    /**
     * With save set, the whole game is written to the store at once.
     */
    static void updateQuestFlag(int flag, boolean on, boolean save)
    {
        questFlags[flag] = on;
        if(save)
            save();
    }
}
