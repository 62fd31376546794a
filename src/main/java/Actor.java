/**
 * Keeps every world object in five doubly linked bucket lists and drives it through per-type
 * update, draw and interaction code. rebuildLists turns world positions into screen positions,
 * culls, depth-sorts the visible actors and relinks them at the front of bucket 0. tickAll runs
 * the update phase over that list, renderOverlays draws it, and drawLabels queues the actors drawn
 * through Game.queueSprite. Behaviour lives in a state machine: setState runs the old state's exit
 * code and the new state's enter code through runState, and tick calls the update and draw phases.
 * A pool of 36 reusable actors serves projectiles and sparks. Many methods leave their result in
 * the shared Game.rect, so it only holds until the next such call.
 */
final class Actor {
    /**
     * Links within whichever bucket holds this actor. remove clears both links, so a walk that may
     * unlink the current actor must read next first, as updateBucket and tickAll do.
     */
    Actor next;
    private Actor prev;
    /**
     * Index into buckets of the list holding this actor, or -1 when unlinked. remove returns at
     * once on -1, and insertInto unlinks first when it is not -1. linkAfter and pushFront set it
     * to 0 because they only work on bucket 0.
     */
    int listIndex = -1;
    int id;
    int type;
    /**
     * World position with 8 fractional bits: updateScreenPos shifts right by 8 to get pixels, and
     * setPosition shifts pixel input left by 8, so 100 pixels is stored as 25600.
     */
    int worldX;
    int worldY;
    /**
     * Velocity. startMove sets it in fixed units per second and moveStep scales it by
     * Gfx.frameTime / 1000, while state 32 adds it whole on each update.
     */
    private int velX;
    private int velY;
    /**
     * Movement goal. State 34 keeps it in screen pixels because startMove is called with
     * screenRelative true; the battle states keep world fixed-point values; projectiles take the
     * enemy position from findEnemyPos.
     */
    int targetX;
    int targetY;
    /**
     * Milliseconds left, counted down by Gfx.frameTime in tick for types 20, 21 and 64. startMove
     * sets it to the travel time to the target, state 33 sets a random wait, and state 41 picks a
     * new waypoint once it is at or below zero.
     */
    private int moveDelay;
    /**
     * Milliseconds since the last setState, counted for type 64; state 40 starts wander rolls once
     * it passes 5000.
     */
    private int idleTicks;
    /**
     * Pixel position relative to the camera, refreshed by updateScreenPos and by rebuildLists;
     * tickAll and rebuildLists cull on it.
     */
    int screenX;
    int screenY;
    /**
     * First key of compareDepth: an actor on a higher layer sorts after, so in front of, one on a
     * lower layer. load gives 1 by default, 2 for type 21, and 0 or 3 for type 60 from
     * attributes[11].
     */
    int layer;
    /**
     * Copy of drawOrder taken by insertInto before it walks the list; the walk compares this copy
     * with the drawOrder of the actors already linked.
     */
    private int prevDrawOrder;
    /**
     * Sort key within a bucket. rebuildLists sets 0x7fffffff on every actor it culls and leaves
     * linked, and the walks over bucket 0 stop at the first such actor. Only the full sort in
     * rebuildLists numbers visible actors by their draw position.
     */
    private int drawOrder;
    /**
     * Bit 0 mirrors the actor horizontally: it is passed to the sheet draw calls, copied to
     * sprite.flip, and flips the x offsets in hitTestTree and computeBounds.
     */
    int flags;
    /**
     * Passed to setPalette on the sheet and stored as sprite.variant when drawn; load records it
     * as bit 1 << frame in Game.sheetPalettes for the actor's sheet.
     */
    int frame;
    /**
     * Passed to setSkin on the sheet before drawing; load records it as bit 1 << animation in
     * Game.sheetSkins.
     */
    int animation;
    /**
     * Per-type record filled by Game.readAttributes in load. Its length depends on type, for
     * example 27 for type 20, 23 for type 62 and 25 for type 64, and index meanings differ by
     * type, so getAttribute and setAttribute map logical indices onto it.
     */
    short[] attributes;
    /**
     * Only pooled actors get it, four ints. Projectiles keep the effect kind in [0] and the arc
     * start position in [1] and [2].
     */
    private int[] extra;
    Renderable sprite;
    /**
     * Index into Game.sheets used instead of sprite.sheet when types 60, 61 and 62 draw a
     * sequence; createSprite copies attributes[5] into it.
     */
    int modelIndex = 1;
    /**
     * When set, types 60 to 63 skip their own phase 3 drawing and drawLabels queues them through
     * Game.queueSprite instead. renderOverlays clears it for one call to redraw such an actor over
     * another.
     */
    boolean visualActive;
    boolean updating;
    boolean active;
    boolean pendingFlag;
    /**
     * Sequence index in the sheet, -1 for none. hasSequence tests it, and when it is set the
     * sequence is drawn in place of the animated sprite.
     */
    int sequence;
    /**
     * Count of nearby visible type 62 actors whose attributes[18] is 0, shown over the actor as
     * +(2 x count)%. refreshWeights recounts it and updateOverlap adjusts it.
     */
    int overlapCount;
    private int savedOverlapCount;
    /**
     * Set while a building being moved touches this one, so updateOverlap raises overlapCount only
     * once per contact.
     */
    boolean inOverlap;
    /**
     * Values 0 to 7 pick one of eight directions for advance. Values 8 and 9 come from two-way
     * mode: 9 when the target is not to the left, which advance draws mirrored.
     */
    int facing;
    /**
     * Selects the icon drawn above types 61 and 64 and hit-tested by isOverItem: mode 1 shows icon
     * 1, 3 shows 2, 4 shows 3, 5 shows 4 and 6 shows 6. Mode 0 shows no icon.
     */
    int interactMode;
    boolean hasAction;
    boolean pendingRemoval;
    /**
     * Latched by checkNear: once true it stays true and checkNear returns it without scanning.
     */
    private boolean nearPlayerCache;
    /**
     * Latched true when a menu is open while this actor is active and on screen; after that, type
     * 64 skips its wander rolls.
     */
    private boolean seenPlayer;
    /**
     * Tile route copied from PathFinder.route by computePath, or null when an end tile is blocked
     * or no route was found.
     */
    private short[] path;
    /**
     * True while the actor's screen rectangle overlaps the 320 by 240 view. clipBounds then caches
     * that rectangle, and tickAll shifts it by the screen movement instead of recomputing it.
     */
    private boolean clipped = false;
    private int[] clipBounds;
    /**
     * Screen position seen by the last tickAll, used to detect movement there and in rebuildLists.
     */
    private int[] lastScreen = new int[2];
    /**
     * When set, rebuildLists recomputes the tile bounds of every drawn actor, moved or not, and
     * then clears it.
     */
    static boolean dirtyFlag = false;
    /**
     * State that fromDefinition carries between calls: the id and bucket of the last type 64 whose
     * attributes[12] is -1, so that later type 51 rows naming it in attributes[5] can be matched.
     */
    private static int savedParentId = -1;
    private static int savedParentSlot = -1;
    /**
     * Set from attributes[7] of a dropped type 51 row. While it is neither 0 nor -1,
     * fromDefinition also drops the next type 51 row that does not match the saved parent.
     */
    private static int lastRemovedSlot = 0;
    /**
     * Five list heads. fromDefinition puts type 50 in 1, types 51 and 52 in 2, type 55 in 4 and
     * everything else in 0, the display list that rebuildLists sorts.
     */
    static Actor[] buckets = new Actor[5];
    /**
     * Up to 32 actors with a model, gathered by tickAll on each call; entries past nearbyCount are
     * left over from earlier calls.
     */
    static Actor[] nearby = new Actor[32];
    static int nearbyCount = 0;
    /**
     * Scratch arrays for rebuildLists. Visible actors are unlinked into drawList, or into
     * overlayList when their id is -119 or -999, and then linked back in order.
     */
    private static Actor[] drawList = new Actor[3512];
    private static int drawCount;
    private static Actor[] overlayList = new Actor[128];
    private static int overlayCount;
    /**
     * Head of bucket 0 after the last rebuildLists. When it is drawn again, rebuildLists keeps the
     * previous order and slots the other actors in, instead of a full sort.
     */
    private static Actor topmost;
    /**
     * Tile footprint from rebuildLists: x runs from bounds[0] to bounds[2] and y from bounds[3] to
     * bounds[1]. compareDepth, isClicked and updateTiles read it.
     */
    public short[] bounds = new short[4];
    /**
     * Sheet indices for which load normalises animation and frame through setAnimation before
     * recording them.
     */
    public static final int[] spawnTypes = {
        51, 53, 59, 60, 61
    };
    /**
     * Receives the corner offsets from computeBounds, then the grid and tile conversions done in
     * rebuildLists.
     */
    private static int[] scratchBounds = new int[8];
    public boolean hidden;
    /**
     * Speeds chosen in state 41: wanderRadiusA on 70 percent of rolls and wanderRadiusB otherwise,
     * both passed to startMove as spd.
     */
    private static int wanderRadiusA = Game.toFixed(14) * 3 / 2;
    private static int wanderRadiusB = Game.toFixed(20) * 3 / 2;
    /**
     * Size of the wander step: state 41 moves half of it along each axis from the current
     * position.
     */
    private static int wanderRange = Game.toFixed(200);
    public static Renderable cursorSprite = null;
    public static Actor playerSlots[];
    /**
     * Horizontal speed of a dropped item in state 32. jumpSpeed is its upward start speed, and
     * gravity is added to velY on each update.
     */
    private static int wanderSpeed = Game.toFixed(3);
    private static int jumpSpeed = Game.toFixed(30);
    private static int gravity = Game.toFixed(20);
    /**
     * Speed passed to startMove while an item flies to its target in state 34.
     */
    private static int chaseRange = Game.toFixed(500);
    static final int maxSlots = Game.toFixed(48);
    /**
     * Totals kept by completeHarvest, with the levels derived from them; resetStats zeroes all
     * four.
     */
    public static int totalCoins = 0;
    public static int totalWood = 0;
    public static int coinLevel = 0;
    public static int woodLevel = 0;
    /**
     * Fixed pool of 36 reusable actors. poolHead is the lowest index still holding an actor and
     * poolTail the lowest empty index, each -1 when there is none; acquire and release both keep
     * this true.
     */
    private static Actor pool[];
    private static boolean poolReady;
    private static int poolHead;
    private static int poolTail;
    Zone zone;
    Actor target;
    /**
     * Counts tick calls of any phase since the last setState; the attack timing in states 104,
     * 106, 110 and 111 compares against it.
     */
    private int stepCounter;
    public int state;
    private int prevState;
    public int pathIndex;
    private int wanderX = 0;
    private int wanderY = 0;
    private boolean wanderSide = false;
    /**
     * Six rows of ten, one per fighter kind. Column 0 is the kind, 1 chooses repositioning (1) or
     * waiting (0) after a hit, 3 and 4 bound the wait in state 106, 5 to 7 hold attack frames
     * picked with Gfx.random(5, 8), 8 is the step at which a locked hit shows, and 9 the percent
     * chance of a lock.
     */
    private static int actionTable[] = {
        3, 0, 1, 2, 7, 15, 15, 15, 50, 20, 
        4, 0, 1, 2, 7, 18, 18, 18, 11, 20, 
        5, 1, 1, 2, 7, 22, 22, 22, 3, 20, 
        6, 1, 3, 0, 5, 22, 22, 22, 9, 20, 
        7, 1, 5, 20, 25, 22, 98, 98, 12, 20, 
        8, 1, 5, 2, 7, 48, 48, 48, 9, 20
    };
    /**
     * Per-row value of actionTable returned by getSoundId.
     */
    private static int skillTable[] = {
        15, 18, 22, 75, 98, 48
    };
    public static boolean unusedGlobal;
    /**
     * Lock-on state shared by all actors. The first attack by a type 20 actor locks and shows a
     * hint, later ones lock by chance; focusActor is the locker, and with pendingHitFlag set its
     * next hit deals 50 percent more. resetFlags restores the start values.
     */
    public static boolean firstTargetFlag = true;
    public static boolean pendingHitFlag = false;
    public static boolean targetLocked = false;
    private static Actor focusActor = null;
    public static boolean announced = false;
    public int hitEvents = 0;
    /**
     * Steps to wait in state 106, chosen between actionTable columns 3 and 4.
     */
    private int attackDelay;
    /**
     * Random offset from the target kept for state 117, so the goal follows the target as it
     * moves.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Bytes 0 to 3 hold the last tile rectangle and the rest the saved tile values, written by
     * updateTiles.
     */
    private byte[] tileCache;
    private Renderable extraSprite;
    /**
     * Id of the last type 61 actor interacted with; the sound only plays when a different one is
     * tapped.
     */
    static int lastActorId;
    /**
     * Changes what a tap on a type 62 actor does: prompt screen 31 opens instead of the state
     * screens, and the state 11 icon is not drawn.
     */
    public boolean skipRender = false;
    /**
     * Child from spawnChild attached to this actor; the state 11 collect path unlinks it and sets
     * this to null.
     */
    public Actor effect;
    /**
     * Parent set by spawnChild; rebuildLists links the child right after it.
     */
    private Actor owner;
    /**
     * Milliseconds before a wandering type 64 moves again; state 41 counts it down.
     */
    private int respawnTimer;

    /**
     * Creates an actor from a definition row and links it, or returns null when the row is
     * dropped. Rows relate through static state, so order matters: a type 64 with attributes[12]
     * of -1 must come before the type 51 rows that name its id in attributes[5]. If such a row's
     * id is in Game.removedNpcIds, the parent is unlinked and the row dropped.
     */
    public static Actor fromDefinition(int def[]) {
        // Bucket by def[0]: 50 goes to 1, 51 and 52 to 2, 55 to 4, anything else to 0, so a type
        // 64 parent always lands in bucket 0.
        int slot = 0;
        if(50 == def[0])
            slot = 1;
        else
        if(51 == def[0] || 52 == def[0])
            slot = 2;
        else
        if(55 == def[0])
            slot = 4;
        Actor actor = new Actor();
        actor.load(def);
        // These checks read type after load, which turns unknown types and some type 62 rows into
        // -1.
        if(actor.type == 64)
        {
            if(actor.attributes[12] == -1)
            {
                savedParentId = actor.id;
                // Cleared once the parent has been removed, so only the first matching removed row
                // unlinks the parent.
                savedParentSlot = slot;
            }
        } else
        if(actor.type == 51)
            if(savedParentId != -1 && savedParentId == actor.attributes[5])
            {
                // Linear scan; a matching row whose id is not listed falls through and is linked
                // normally.
                for(int i = 0; i < Game.removedNpcIds.length; i++)
                    if(actor.id == Game.removedNpcIds[i])
                    {
                        if(savedParentSlot != -1)
                        {
                            Gfx.log();
                            Actor parent = findById(savedParentId, savedParentSlot);
                            Gfx.log();
                            parent.remove();
                            savedParentSlot = -1;
                        }
                        Gfx.log();
                        // Remembers attributes[7] of the dropped row. For example, if the removed
                        // row has attributes[7] 2 and the next non-matching type 51 row has 0,
                        // that row is dropped too and the one after it is kept.
                        lastRemovedSlot = actor.attributes[7];
                        return null;
                    }

            } else
            if(lastRemovedSlot != -1 && lastRemovedSlot != 0)
            {
                Gfx.log();
                lastRemovedSlot = actor.attributes[7];
                return null;
            }
        insertInto(actor, slot);
        return actor;
    }

    /**
     * Builds sprites and enters starting states for every actor in all five buckets, bucket by
     * bucket.
     */
    static void updateAll()
    {
        for(int i = 0; i < 5; i++)
            updateBucket(i);

    }

    static void updateBucket(int bucket)
    {
        Actor cur = buckets[bucket];
        for(Actor next = null; cur != null; cur = next)
        {
            // Read next first: createSprite can enter a state whose enter code unlinks this actor,
            // which clears its next link.
            next = cur.next;
            cur.createSprite();
        }

    }

    /**
     * Calls createSprite for count actors of bucket 0 after skipping the first offset ones, so the
     * work can be split over calls; fewer are handled when the list is shorter.
     */
    static void updateRange(int offset, int count)
    {
        Actor cur = buckets[0];
        Actor next = null;
        int i;
        for(i = 0; i < offset && cur != null; i++)
            cur = cur.next;

        for(i = 0; i < count && cur != null; i++)
        {
            next = cur.next;
            cur.createSprite();
            cur = next;
        }

    }

    /**
     * Length of bucket 0 only.
     */
    static int countBucket()
    {
        int count = 0;
        Actor a = buckets[0];
        for(; a != null; count++)
            a = a.next;

        return count;
    }

    /**
     * Update pass over bucket 0. It first refreshes each actor's on-screen flag and cached screen
     * rectangle, then runs tick phase 2 on the actors that need updating: on-screen ones, types 20
     * and 21, any actor in a battle state 100 to 140, and every actor while Game.currentState is
     * 15.
     */
    static void tickAll()
    {
        Actor actor = buckets[0];
        Actor next = null;
        // nearby is rebuilt from scratch on each call.
        nearbyCount = 0;
        for(; actor != null; actor = next)
        {
            next = actor.next;
            // A wide box around the 320 by 240 view; actors outside it lose clipped and their
            // cached rectangle.
            if(actor.screenX > -350 && actor.screenX <= 670 && actor.screenY > 0 && actor.screenY <= 590)
            {
                // Only a moved actor needs work. A clipped one shifts its cached rectangle by the
                // move, so 3 pixels right adds 3 to both x edges; an unclipped one recomputes
                // overlap, and overlapsRect leaves the screen rectangle in Game.rect for the copy
                // below.
                if(actor.lastScreen[0] != actor.screenX || actor.lastScreen[1] != actor.screenY)
                    if(actor.clipped)
                    {
                        int dx = actor.screenX - actor.lastScreen[0];
                        int dy = actor.screenY - actor.lastScreen[1];
                        actor.clipBounds[0] += dx;
                        actor.clipBounds[1] += dy;
                        actor.clipBounds[2] += dx;
                        actor.clipBounds[3] += dy;
                    } else
                    {
                        actor.clipped = actor.overlapsRect(true, 0, 0, 320, 240);
                        if(actor.clipBounds == null)
                            actor.clipBounds = new int[4];
                        actor.clipBounds[0] = Game.rect[0];
                        actor.clipBounds[1] = Game.rect[1];
                        actor.clipBounds[2] = Game.rect[2];
                        actor.clipBounds[3] = Game.rect[3];
                    }
                // Stored on every call inside the box, so the next delta is measured from here.
                actor.lastScreen[0] = actor.screenX;
                actor.lastScreen[1] = actor.screenY;
            } else
            {
                actor.clipped = false;
                actor.clipBounds = null;
            }
            if(actor.clipped || actor.type == 21 || actor.type == 20 || Game.currentState == 15 || actor.state >= 100 && actor.state <= 140)
            {
                // At most 32 are kept; later actors with a model are left out for this call.
                if(nearbyCount < 32 && actor.hasModel())
                {
                    nearby[nearbyCount] = actor;
                    nearbyCount++;
                }
                // Projectiles and sparks lose any zone, so they take the tick path below.
                if(actor.type == 26 || actor.type == 27)
                    actor.zone = null;
                // An actor tied to a zone but not in a battle state only has its sprite animation
                // advanced; all others get the full update through tick, which advances the sprite
                // as well.
                boolean isOnZone = actor.state >= 100 && actor.state <= 140;
                if(actor.zone != null && !isOnZone)
                {
                    actor.flushSprite();
                } else
                {
                    actor.tick(2, Game.currentState);
                }
            }
        }

    }

    /**
     * Draw pass over the visible part of bucket 0 in list order, each actor drawn by tick phase 3.
     * After an actor of type 20, 22, 25, 60, 61, 62 or 64 that is updating, not visualActive and
     * not pendingRemoval is drawn, later actors whose cached rectangle overlaps it are drawn again
     * inside a clip around it, so actors that sort in front stay in front.
     */
    static void renderOverlays()
    {
        Actor a;
        for(a = buckets[0]; a != null && a.drawOrder != 0x7fffffff; a = a.next)
        {
            if(!a.clipped)
                continue;
            if(Game.viewMode != 3)
            {
                // In game states 13 and 18, outside view mode 3, sequence actors other than type
                // 21 are skipped unless they show an action marker, or have an interaction mode
                // while not selected.
                if((Game.currentState == 13 || Game.currentState == 18) && a.sequence >= 0 && a.type != 21 && (a.interactMode == 0 || Game.selectedActor == a) && !a.hasAction)
                    continue;
            }
            if(!a.active)
                continue;
            // Actors without a sequence, other than types 60 to 62, take sprite.flip from bit 0 of
            // flags before drawing.
            if(!a.hasSequence() && a.type != 60 && a.type != 61 && a.type != 62)
                a.sprite.flip = a.flags & 1;
            a.tick(3, Game.currentState);
            boolean isRenderable = !a.visualActive && !a.pendingRemoval && a.updating && (a.type == 25 || a.type == 60 || a.type == 62 || a.type == 64 || a.type == 61 || a.type == 20 || a.type == 22);
            if(!isRenderable)
                continue;
            if(!a.active || !a.overlapsRect(true, 0, 0, 320, 240))
                continue;
            a.getScreenBounds(Game.rect, true);
            int left = Game.rect[0];
            int top = Game.rect[1];
            int right = Game.rect[2];
            int bottom = Game.rect[3];
            // The current clip is saved so the redraws below can be limited to the actor's area
            // and the clip put back afterwards.
            int savedX = Gfx.getClipX(Gfx.graphics);
            int savedY = Gfx.getClipY(Gfx.graphics);
            int savedW = Gfx.getClipWidth(Gfx.graphics);
            int savedH = Gfx.getClipHeight(Gfx.graphics);
            boolean special = false;
            if(a.state >= 100 && a.state <= 140 && a.zone != null && a.zone.isHighlighted(a))
                special = true;
            // The clip depends on the actor. The hero and a highlighted battler get 8 pixels
            // either side and 4 above and below; the actor being placed is clipped from its top
            // down to 3 pixels past the screen row of the cursor tile moved down by the building
            // height; others get 4 pixels either side and 4 below.
            if(a == Game.heroes[0] || special)
            {
                Gfx.setClip(Gfx.graphics, left - 8, top - 4, right - left + 16, bottom - top + 8);
            } else
            if(a == Game.placingActor)
            {
                int range = Game.buildingHeight(a.attributes[19]);
                Game.cursorToScreen(Game.cursorTileX, Game.cursorTileY + range, Game.rect);
                int barY = Game.rect[1] - top + 3;
                int barW = right - left + 3;
                Gfx.setClip(Gfx.graphics, left, top, barW, barY);
            } else
            {
                int barH = bottom - top + 4;
                int barW = right - left + 8;
                Gfx.setClip(Gfx.graphics, left - 4, top, barW, barH);
            }
            // Only actors after this one, which sort in front, are redrawn, and only those drawn
            // through drawLabels whose cached rectangle overlaps. visualActive is cleared for the
            // call because types 60 to 63 skip drawing while it is set.
            Actor other = a.next;
            for(; other != null && other.drawOrder != 0x7fffffff; other = other.next)
                if(other.visualActive && other.clipped)
                {
                    int box[] = other.clipBounds;
                    if(right >= box[0] && left <= box[2] && bottom >= box[1] && top <= box[3])
                    {
                        other.visualActive = false;
                        other.tick(3, Game.currentState);
                        other.visualActive = true;
                    }
                }

            Gfx.setClip(Gfx.graphics, savedX, savedY, savedW, savedH);
        }

    }

    /**
     * Queues actors marked visualActive that overlap the given map rectangle through
     * Game.queueSprite at map pixel positions, passing nativeDraw on. Actors with no type,
     * sequence, sprite or animation are unlinked on the way. Type 62 actors with attributes[18] of
     * 1 or 2 also get a full-storage icon and a label of Gfx.getText(3220) followed by
     * attributes[13].
     */
    static void drawLabels(int x1, int y1, int x2, int y2, boolean nativeDraw)
    {
        Actor a;
        for(a = buckets[0]; a != null && a.drawOrder != 0x7fffffff;)
        {
            // outer false makes overlapsRect use the actor's map position, matching the map
            // coordinates passed in.
            if(a.visualActive && a.overlapsRect(false, x1, y1, x2, y2))
            {
                if(a.hasSequence() && (a.type == 60 || a.type == 61 || a.type == 62))
                {
                    Game.sheets[a.modelIndex].setPalette(a.frame);
                    Game.sheets[a.modelIndex].setSkin(a.animation);
                    Game.queueSprite(Game.sheets[a.modelIndex], a.sequence, Game.fromFixed(a.worldX), Game.fromFixed(a.worldY), a.flags, nativeDraw);
                } else
                if(a.sequence >= 0 && a.sprite != null)
                {
                    a.sprite.sheet.setPalette(a.frame);
                    a.sprite.sheet.setSkin(a.animation);
                    Game.queueSprite(a.sprite.sheet, a.sequence, Game.fromFixed(a.worldX), Game.fromFixed(a.worldY), a.flags, nativeDraw);
                } else
                if(a.animation == -1 && a.type == -1 && a.sequence < 0 && a.sprite == null)
                {
                    // a already points at the next actor before the unlink, so continue skips the
                    // advance at the end of the loop.
                    Actor next = a;
                    a = a.next;
                    next.remove();
                    continue;
                }
                if(a.type == 62)
                {
                    if(a.attributes[18] == 1 && a.state != 12 && a.state != 13)
                    {
                        short slot = a.attributes[19];
                        int stored = Game.storedAmount(slot);
                        // The icon only appears when the stored amount equals the capacity.
                        if(Game.storageCapacity(slot) == stored)
                        {
                            a.getScreenBounds(Game.rect, true);
                            // Moves the point 25 pixels right of the centre and 20 pixels above
                            // the line a quarter of the height up from the bottom. For example,
                            // rectangle (100, 50, 140, 130) gives x 145 and y 130 - 20 - 20 = 90.
                            Game.rect[0] = (Game.rect[0] + Game.rect[2] >> 1) + 25;
                            Game.rect[1] = Game.rect[3] - (Game.rect[3] - Game.rect[1] >> 2) - 20;
                            // getScreenBounds gave screen pixels but queueSprite takes map pixels,
                            // so the point is converted back.
                            Game.screenToMap(Game.rect[0], Game.rect[1], Game.rect);
                            Game.queueSprite(Game.sheets[31], 3, Game.rect[0], Game.rect[1], a.flags, nativeDraw);
                        }
                    }
                    if((a.attributes[18] == 1 || a.attributes[18] == 2) && a.state != 12)
                    {
                        a.getTopBounds(Game.rect);
                        Game.screenToMap(Game.rect[0], Game.rect[1], Game.rect);
                        int cx = Game.rect[0];
                        int cy = Game.rect[1];
                        Game.queueSprite(Game.sheets[1], 1, cx - 35, cy - 8, a.flags, nativeDraw);
                        Game.font.setPalette(1);
                        String s = (new StringBuffer()).append(Gfx.getText(3220)).append(a.attributes[13]).toString();
                        char ca[] = s.toCharArray();
                        int cw[] = new int[ca.length];
                        int tw = 0;
                        // Each glyph advances by half its frame width, and tw totals them so the
                        // text is centred on cx. For example, three glyphs 10 pixels wide give tw
                        // 15 and the first glyph at cx - 7.
                        for(int i = 0; i < ca.length; i++)
                        {
                            int frameIdx = Game.font.charFrame(ca[i]);
                            cw[i] = Game.font.frameWidth(frameIdx) / 2;
                            tw += cw[i];
                        }

                        int ox = 0;
                        for(int i = 0; i < ca.length; i++)
                        {
                            int frameIdx = Game.font.charFrame(ca[i]);
                            Game.queueSprite(Game.font, frameIdx, cx - tw / 2 + ox, cy + 5, a.flags, nativeDraw);
                            ox += cw[i];
                        }

                    }
                }
            }
            a = a.next;
        }

    }

    /**
     * Unlinks every actor from the five buckets, then the pool and nearby entries; remove returns
     * at once for actors already unlinked, and both arrays keep their references.
     */
    static void clearLists()
    {
        for(int i = 0; i < 5; i++)
        {
            // remove on the head moves buckets[i] to the next actor, so this loop ends when the
            // list is empty.
            while(buckets[i] != null)
                buckets[i].remove();

        }

        for(int i = 0; i < 36; i++)
            if(pool[i] != null)
                pool[i].remove();

        for(int i = 0; i < 32; i++)
            if(nearby[i] != null)
                nearby[i].remove();

    }

    /**
     * Splices node into bucket 0 right after ref. The head is not touched, so ref must be linked
     * and node must not be linked anywhere.
     */
    private static void linkAfter(Actor node, Actor ref)
    {
        node.listIndex = 0;
        if(ref.next != null)
            ref.next.prev = node;
        node.next = ref.next;
        node.prev = ref;
        ref.next = node;
    }

    /**
     * Makes node the new head of bucket 0; node must not already be linked.
     */
    private static void pushFront(Actor node)
    {
        node.listIndex = 0;
        if(buckets[0] == null)
        {
            buckets[0] = node;
            node.next = null;
            node.prev = null;
        } else
        {
            buckets[0].prev = node;
            node.next = buckets[0];
            node.prev = null;
            buckets[0] = node;
        }
    }

    /**
     * Links actor into bucket which, keeping drawOrder ascending. It goes before the first actor
     * whose drawOrder is equal or greater, so among equal keys the newest comes first: inserting 5
     * into 0, 5, 9 gives 0, new 5, 5, 9.
     */
    static void insertInto(Actor actor, int which)
    {
        if(actor.listIndex != -1)
            actor.remove();
        actor.listIndex = which;
        actor.prevDrawOrder = actor.drawOrder;
        Actor prev = null;
        Actor cur = buckets[which];
        for(; cur != null && actor.prevDrawOrder > cur.drawOrder; cur = cur.next)
            prev = cur;

        actor.prev = prev;
        actor.next = cur;
        if(prev == null)
            buckets[which] = actor;
        else
            prev.next = actor;
        if(cur != null)
            cur.prev = actor;
    }

    /**
     * Returns the first actor in the bucket with that id, or null.
     */
    static Actor findById(int targetId, int which)
    {
        Actor cur = buckets[which];
        for(; cur != null; cur = cur.next)
            if(cur.id == targetId)
                return cur;

        return null;
    }

    /**
     * Rebuilds the draw order of bucket 0 in three steps. Screen positions are refreshed and each
     * visible actor is unlinked into drawList or overlayList, while culled ones stay linked with
     * drawOrder 0x7fffffff. Tile bounds are then recomputed for moved actors. Finally the drawn
     * actors are linked back at the front in depth order, and overlay children go right after
     * their owner.
     */
    static void rebuildLists()
    {
        Actor a = buckets[0];
        drawCount = 0;
        overlayCount = 0;
        // Padding from Renderable around the view; actors whose rectangle reaches into the padded
        // area are still drawn.
        int renderMargin = Renderable.padding[2];
        int viewTop = Renderable.padding[5];
        Actor next;
        for(; a != null; a = next)
        {
            next = a.next;
            a.screenX = (a.worldX >> 8) - Game.cameraX;
            a.screenY = (a.worldY >> 8) - Game.cameraY;
            // Outside view mode 3, actors whose anchor lies far off screen are culled without a
            // bounds test; in view mode 3 every actor gets the test.
            if(Game.viewMode != 3)
                if(a.screenX <= -350 || a.screenX > 495 || a.screenY <= -350 || a.screenY > 590)
                {
                    a.drawOrder = 0x7fffffff;
                    continue;
                }
            // An actor still flagged clipped by tickAll is taken without recomputing overlap.
            if(a.active && a.clipped)
            {
                a.remove();
                if(a.id == -119 || a.id == -999)
                {
                    overlayList[overlayCount] = a;
                    a.drawOrder = 0;
                    overlayCount++;
                } else
                {
                    drawList[drawCount] = a;
                    a.drawOrder = 0;
                    drawCount++;
                }
            } else
            if(a.active && a.overlapsRect(true, -renderMargin, -viewTop, 320 + (renderMargin << 1), 240 + (viewTop << 1)))
            {
                // The padded test box runs from (-renderMargin, -viewTop) to (320 + 2 x
                // renderMargin, 240 + 2 x viewTop), since overlapsRect takes right and bottom
                // edges; the rectangle it left in Game.rect is cached here.
                if(a.clipBounds == null)
                    a.clipBounds = new int[4];
                a.clipBounds[0] = Game.rect[0];
                a.clipBounds[1] = Game.rect[1];
                a.clipBounds[2] = Game.rect[2];
                a.clipBounds[3] = Game.rect[3];
                a.remove();
                if(a.id == -119 || a.id == -999)
                {
                    overlayList[overlayCount] = a;
                    a.drawOrder = 0;
                    overlayCount++;
                } else
                {
                    drawList[drawCount] = a;
                    a.drawOrder = 0;
                    drawCount++;
                }
            } else
            {
                a.drawOrder = 0x7fffffff;
            }
        }

        for(int i = 0; i < drawCount; i++)
        {
            Actor cur = drawList[i];
            // Bounds are recomputed in view mode 3, or when the actor moved or dirtyFlag is set
            // and either the view is not scrolling, the actor is a plain sprite that is not type
            // 60, or it is not clipped.
            if(Game.viewMode == 3 || (Game.scrollDX == 0 && Game.scrollDY == 0 || cur.sequence < 0 && cur.type != 60 || !cur.clipped) && (dirtyFlag || cur.lastScreen[0] != cur.screenX || cur.lastScreen[1] != cur.screenY))
            {
                // With no sheet available the offsets are zeroed, so all three points fall on the
                // anchor pixel and the footprint shrinks to the anchor's tile.
                if(!computeBounds(cur, scratchBounds, cur.flags))
                    for(int j = 0; j < scratchBounds.length; j++)
                        scratchBounds[j] = 0;

                // Three corner offsets from the anchor pixel: the first point gives bounds[0] and
                // bounds[1], the second bounds[3] and the third bounds[2], each through
                // pixelToGrid and then gridToTile.
                int baseX = cur.worldX >> 8;
                int baseY = cur.worldY >> 8;
                int x0 = baseX + scratchBounds[0];
                int y0 = baseY + scratchBounds[1];
                int x1 = baseX + scratchBounds[2];
                int y1 = baseY + scratchBounds[3];
                int x2 = baseX + scratchBounds[4];
                int y2 = baseY + scratchBounds[5];

                Game.pixelToGrid(x0, y0, scratchBounds);
                Game.gridToTile(scratchBounds[0], scratchBounds[1], scratchBounds);
                cur.bounds[0] = (short)scratchBounds[0];
                cur.bounds[1] = (short)scratchBounds[1];

                Game.pixelToGrid(x1, y1, scratchBounds);
                Game.gridToTile(scratchBounds[0], scratchBounds[1], scratchBounds);
                cur.bounds[3] = (short)scratchBounds[1];

                Game.pixelToGrid(x2, y2, scratchBounds);
                Game.gridToTile(scratchBounds[0], scratchBounds[1], scratchBounds);
                cur.bounds[2] = (short)scratchBounds[0];
            }
        }

        if(dirtyFlag)
            dirtyFlag = false;
        boolean hoistedDone = false;
        // Incremental path. If the previous head is still drawn it goes to the front, and later
        // drawList entries, which arrive in the previous list order, are chained after it while
        // each one is not on a lower layer and sorts after the last member of the chain.
        if(topmost != null)
        {
            int hoistIdx = -1;
            for(int i = 0; i < drawCount; i++)
                if(drawList[i] == topmost)
                {
                    hoistIdx = i;
                    break;
                }

            if(hoistIdx != -1)
            {
                Actor curHoist = drawList[hoistIdx];
                pushFront(curHoist);
                drawList[hoistIdx] = null;
                for(int i = hoistIdx + 1; i < drawCount; i++)
                {
                    Actor other = drawList[i];
                    if(other.layer < curHoist.layer)
                        continue;
                    if(compareDepth(curHoist, other) != 1)
                        continue;
                    linkAfter(other, curHoist);
                    curHoist = other;
                    drawList[i] = null;
                }

                for(int i = 0; i < drawCount; i++)
                {
                    Actor pos = drawList[i];
                    if(pos == null)
                        continue;
                    // The rest go in before the first list entry they sort ahead of. When the walk
                    // ends at null (every actor is visible), they go after the last sorted one.
                    Actor p = buckets[0];
                    Actor last = null;
                    for(; p != null && p.drawOrder != 0x7fffffff;)
                    {
                        if(compareDepth(pos, p) == 1)
                            break;
                        last = p;
                        p = p.next;
                    }

                    if(p == null)
                    {
                        linkAfter(pos, last);
                        continue;
                    }
                    // Insert pos before p, making it the head when p was the head.
                    pos.listIndex = 0;
                    pos.next = p;
                    pos.prev = p.prev;
                    if(p.prev != null)
                        p.prev.next = pos;
                    p.prev = pos;
                    if(pos.prev == null)
                        buckets[0] = pos;
                }

                // The incremental path leaves drawOrder at 0; only the full sort below numbers the
                // actors.
                hoistedDone = true;
            }
        }
        // Full sort: a selection sort from the back, each pass moving the actor that sorts
        // furthest in front among the first i + 1 into slot i, so the array ends in back-to-front
        // order. For example, a layer 2 actor among layer 1 actors ends last and is drawn last.
        if(!hoistedDone)
        {
            int i = drawCount - 1;
            do
            {
                if(i < 0)
                    break;
                Actor tmp = drawList[i];
                int min = i;
                for(int j = i - 1; j >= 0; j--)
                {
                    Actor other = drawList[j];
                    if(compareDepth(drawList[min], other) == 1)
                        min = j;
                }

                if(i != min)
                {
                    drawList[i] = drawList[min];
                    drawList[min] = tmp;
                }
                i--;
            } while(true);
            // Pushing from the back keeps list order equal to array order and gives each actor its
            // array index as drawOrder.
            for(int k = drawCount - 1; k >= 0; k--)
            {
                Actor pos = drawList[k];
                pos.drawOrder = k;
                pushFront(pos);
            }

        }
        // Overlay children follow their owner directly, so they are drawn right after it; the
        // owner must be linked.
        for(int i = 0; i < overlayCount; i++)
            linkAfter(overlayList[i], overlayList[i].owner);

        // Remembered for the incremental path of the next call.
        topmost = buckets[0];
    }

    /**
     * Orders a and b for drawing: 1 when b belongs after a, so in front, -1 when b belongs before,
     * 0 when no rule decides. Layer decides first. Otherwise the centres of the tile footprints
     * pick the axis with the larger gap; footprints that do not overlap on that axis decide, and
     * the greater worldY goes in front.
     */
    private static int compareDepth(Actor a, Actor b)
    {
        if(b.layer > a.layer)
            return 1;
        if(b.layer < a.layer)
            return -1;
        // For example, a spanning x 0 to 2 and y 0 to 2 has centre (1, 1), and b spanning x 4 to 6
        // and y 1 to 3 has centre (5, 2). The x gap 4 beats the y gap 1, so the x test runs, and
        // a.bounds[2] 2 < b.bounds[0] 4 gives -1.
        int ax = b.bounds[0] + b.bounds[2] >> 1;
        int ay = b.bounds[1] + b.bounds[3] >> 1;
        int bx = a.bounds[0] + a.bounds[2] >> 1;
        int by = a.bounds[1] + a.bounds[3] >> 1;
        int hdist = Math.abs(bx - ax);
        int vdist = Math.abs(by - ay);
        if(vdist >= hdist)
        {
            // Vertical case: a footprint whose top row lies past the other's bottom row is in
            // front, so a below b gives -1 and b below a gives 1.
            if(a.bounds[3] > b.bounds[1])
                return -1;
            if(b.bounds[3] > a.bounds[1])
                return 1;
            if(b.worldY > a.worldY)
                return 1;
            return b.worldY >= a.worldY ? 0 : -1;
        }
        if(a.bounds[2] < b.bounds[0])
            return -1;
        if(b.bounds[2] < a.bounds[0])
            return 1;
        if(b.worldY > a.worldY)
            return 1;
        return b.worldY >= a.worldY ? 0 : -1;
    }

    /**
     * Unlinks this actor from its bucket, moving the head on when it was first, and clears
     * listIndex and both links; nothing happens when it is unlinked. While Game.currentState is 4,
     * the actor at the head of the list also has its sprite released and, unless it is in
     * Game.persistentActors, its attributes and bounds dropped.
     */
    final void remove()
    {
        if(listIndex == -1)
            return;
        if(Game.currentState == 4)
        {
            boolean isPlayer = false;
            for(int i = 0; i < Game.persistentActors.length; i++)
            {
                if(buckets[listIndex] != Game.persistentActors[i])
                    continue;
                isPlayer = true;
                break;
            }

            if(!isPlayer)
            {
                if(buckets[listIndex].attributes != null)
                    buckets[listIndex].attributes = null;
                if(buckets[listIndex].bounds != null)
                    buckets[listIndex].bounds = null;
            }
            if(buckets[listIndex].sprite != null)
            {
                buckets[listIndex].sprite.release();
                buckets[listIndex].sprite = null;
            }
        }
        if(prev != null)
            prev.next = next;
        else
            buckets[listIndex] = next;
        if(next != null)
            next.prev = prev;
        listIndex = -1;
        next = null;
        prev = null;
    }

    /**
     * Resets the actor from a definition row: data[0] is the type, data[1] the id, data[2] and
     * data[3] the pixel position, and the rest is read per type by Game.readAttributes into an
     * array sized for that type. It then records the sheet, palette and skin the actor will need
     * in Game.sheetNeeded, Game.sheetPalettes and Game.sheetSkins. Unknown types become -1 and
     * inactive.
     */
    public final void load(int data[])
    {
        type = data[0];
        id = data[1];
        worldX = Game.toFixed(data[2]);
        worldY = Game.toFixed(data[3]);
        layer = 1;
        visualActive = false;
        sequence = -1;
        frame = -1;
        animation = -1;
        state = 0;
        facing = 1;
        interactMode = 0;
        // The action marker shows when a tutorial task refers to this id.
        if(Game.findTaskByActor(id) >= 0)
            hasAction = true;
        else
            hasAction = false;
        updating = true;
        active = true;
        short spriteType = -1;
        switch(type)
        {
        case 20:
            attributes = new short[27];
            Game.readAttributes(data, attributes);
            spriteType = attributes[5];
            frame = attributes[8];
            animation = attributes[9];
            // Only attributes[7] of 1 starts the actor updating and active.
            if(attributes[7] == 1)
                updating = active = true;
            else
                updating = active = false;
            break;

        case 21:
            attributes = new short[8];
            Game.readAttributes(data, attributes);
            sequence = 0;
            layer = 2;
            break;

        case 50:
            attributes = new short[6];
            Game.readAttributes(data, attributes);
            break;

        case 51:
            attributes = new short[8];
            Game.readAttributes(data, attributes);
            break;

        case 52:
            attributes = new short[8];
            Game.readAttributes(data, attributes);
            break;

        case 55:
            attributes = new short[15];
            Game.readAttributes(data, attributes);
            break;

        case 60:
            attributes = new short[14];
            Game.readAttributes(data, attributes);
            spriteType = attributes[5];
            frame = attributes[9];
            animation = attributes[10];
            flags = attributes[12];
            // Type 60 is live only when attributes[8] is 1 and attributes[13] is -1; a
            // non-negative attributes[6] makes it a sequence drawn through drawLabels.
            if(attributes[8] == 1)
            {
                if(attributes[13] == -1)
                    updating = active = true;
                else
                    updating = active = false;
            } else
            {
                updating = active = false;
            }
            if(attributes[6] >= 0)
            {
                visualActive = true;
                sequence = attributes[6];
            }
            // attributes[11] picks the layer: 1 puts it on layer 0, behind layers 1 and up, 2 puts
            // it on layer 3, any other value keeps 1.
            switch(attributes[11])
            {
            case 1:
                layer = 0;
                break;

            case 2:
                layer = 3;
                break;
            }
            break;

        case 61:
            attributes = new short[19];
            Game.readAttributes(data, attributes);
            spriteType = attributes[5];
            frame = attributes[9];
            animation = attributes[10];
            if(attributes[8] == 1)
            {
                if(attributes[13] == -1)
                    updating = active = visualActive = true;
                else
                    updating = active = false;
            } else
            {
                updating = active = false;
            }
            if(attributes[6] >= 0)
                sequence = attributes[6];
            else
                visualActive = false;
            // attributes[12] is replaced by the npc index from Game.npcIndexOf; [15] to [17] start
            // at -1, and [18] copies [8] and is read back through getAttribute(5).
            attributes[12] = (short)Game.npcIndexOf(attributes[12]);
            attributes[15] = -1;
            attributes[16] = -1;
            attributes[17] = -1;
            attributes[18] = attributes[8];
            break;

        case 62:
            attributes = new short[23];
            Game.readAttributes(data, attributes);
            spriteType = attributes[5];
            frame = attributes[9];
            animation = attributes[10];
            flags = attributes[14];
            if(attributes[8] == 1)
                updating = active = true;
            else
                updating = active = false;
            if(attributes[6] >= 0)
                sequence = attributes[6];
            // A positive id outside a restore registers the actor's building with
            // Game.placeBuilding under the next building slot, marks its tiles and sets type to
            // -1, which tick treats as an actor to unlink. While restoring, type becomes -1 only
            // when both coordinates are nonzero.
            if(id > 0)
                if(!Game.restoring)
                {
                    if(sequence >= 0)
                        visualActive = true;
                    attributes[19] = (short)Game.nextBuildingSlot;
                    Game.worldToTile(Game.fromFixed(worldX), Game.fromFixed(worldY), Game.rect);
                    int rx = Game.rect[0];
                    int ry = Game.rect[1];
                    Game.placeBuilding(id, rx, ry, attributes[12], attributes[13], 10, flags);
                    short slot = attributes[19];
                    boolean flip = Game.isFlipped(slot);
                    Game.markTiles(rx, ry, Game.buildingWidth(slot), Game.buildingHeight(slot), 3, flip);
                    type = -1;
                    break;
                } else
                if(worldX != 0 && worldY != 0)
                    type = -1;
            break;

        case 63:
            attributes = new short[8];
            Game.readAttributes(data, attributes);
            layer = 0;
            visualActive = true;
            frame = 0;
            spriteType = 50;
            sequence = attributes[5];
            // The saved state is read before setState(20), because state 20's enter code calls
            // syncSlot, which overwrites the saved record.
            int saved = Game.findActorState(id);
            saved = saved >= 0 ? Game.actorStates[saved][1] : -1;
            setState(20);
            if(Game.restoring)
            {
                int idx = Game.findActorState(id);
                // When restoring, the state saved before setState(20) overwrites the one just set,
                // without running the matching state entry.
                if(idx >= 0 && saved >= 0)
                    state = Game.actorStates[idx][1] = saved;
            } else
            {
                int idx = Game.findActorState(id);
                if(idx >= 0)
                {
                    Game.actorStates[idx][1] = state;
                } else
                {
                    idx = Game.allocActorState();
                    Game.actorStates[idx][0] = id;
                    Game.actorStates[idx][1] = state;
                }
            }
            break;

        case 64:
            attributes = new short[25];
            Game.readAttributes(data, attributes);
            spriteType = attributes[5];
            frame = attributes[9];
            animation = attributes[10];
            if(attributes[8] == 1)
                updating = active = true;
            else
                updating = active = false;
            // attributes[24] is current health and [15] the maximum (see getHealth and
            // getMaxHealth), so the actor starts at full health; [18] is the fighter kind, kept
            // within 3 to 7.
            attributes[24] = attributes[15];
            attributes[18] = (short)Math.max(attributes[18], 3);
            attributes[18] = (short)Math.min(attributes[18], 7);
            attributes[12] = (short)Game.npcIndexOf(attributes[12]);
            attributes[19] = -1;
            attributes[20] = -1;
            attributes[21] = -1;
            attributes[22] = attributes[8];
            break;

        default:
            type = -1;
            updating = active = false;
            break;
        }
        // For sheets in spawnTypes, setAnimation first maps an animation of -1 to 0 and a frame of
        // -1 to the animation, so -1 values are recorded as bit 0; for other sheets, -1 values are
        // not recorded.
        if(spriteType >= 0)
            if(Game.contains(spriteType, spawnTypes))
            {
                Game.sheetNeeded[spriteType] = true;
                setAnimation(animation, frame);
                Game.sheetPalettes[spriteType] |= 1 << frame;
                Game.sheetSkins[spriteType] |= 1 << animation;
            } else
            {
                Game.sheetNeeded[spriteType] = true;
                if(frame >= 0)
                    Game.sheetPalettes[spriteType] |= 1 << frame;
                if(animation >= 0)
                    Game.sheetSkins[spriteType] |= 1 << animation;
            }
    }

    public static int getLayer()
    {
        return 0;
    }

    public static int getSize()
    {
        return 10;
    }

    /**
     * Normalises the pair: an animation of -1 resets both to 0, and a frame of -1 takes the
     * animation's value. For example, (-1, 3) gives (0, 0) and (2, -1) gives (2, 2).
     */
    public final void setAnimation(int newAnim, int newFrame)
    {
        animation = newAnim;
        frame = newFrame;
        switch(animation)
        {
        case -1:
            animation = 0;
            frame = animation;
            break;
        }
        if(frame == -1)
            frame = animation;
    }

    /**
     * Builds the renderable for the actor's type from its sheet and enters the type's starting
     * state. Types 50 to 55 get no sprite, types 60 to 62 skip it when they draw a sequence, types
     * 62 and 63 re-enter their current state through setState, and unknown types become -1. The
     * screen position is refreshed last.
     */
    public final void createSprite()
    {
        switch(type)
        {
        case 20:
            sprite = new Renderable(Game.sheets[attributes[5]], screenX, screenY);
            modelIndex = attributes[5];
            sprite.setAnimation(attributes[6], -1);
            setState(50);
            break;

        case 21:
            sprite = new Renderable();
            setState(31);
            break;

        case 50:
        case 51:
        case 52:
        case 55:
            break;

        case 60:
            modelIndex = attributes[5];
            if(!hasSequence())
            {
                sprite = new Renderable(Game.sheets[attributes[5]], screenX, screenY);
                sprite.setAnimation(attributes[7], -1);
            }
            break;

        case 61:
            modelIndex = attributes[5];
            if(!hasSequence())
            {
                sprite = new Renderable(Game.sheets[attributes[5]], screenX, screenY);
                // A failing animation setup is logged and the sprite kept.
                try
                {
                    sprite.setAnimation(attributes[7], -1);
                }
                catch(RuntimeException e)
                {
                    Gfx.log();
                }
            }
            break;

        case 62:
            modelIndex = attributes[5];
            if(!hasSequence())
            {
                sprite = new Renderable(Game.sheets[attributes[5]], screenX, screenY);
                sprite.setAnimation(attributes[7], -1);
            }
            setState(state);
            break;

        case 63:
            sprite = new Renderable(Game.sheets[50], screenX, screenY);
            modelIndex = 50;
            setState(state);
            break;

        case 64:
            sprite = new Renderable(Game.sheets[attributes[5]], screenX, screenY);
            modelIndex = attributes[5];
            // An animation index past the sheet's count falls back to 0 and is stored back.
            if(attributes[7] >= sprite.sheet.animCount())
                attributes[7] = 0;
            sprite.setAnimation(attributes[7], -1);
            setState(40);
            break;

        default:
            type = -1;
            break;
        }
        updateScreenPos();
    }

    /**
     * Hit test for the icon drawn above the actor, using the same rectangles tick draws in phase
     * 3. The special icon 15 is checked first for a type 64 on sheet 51 with attributes[13] of 3
     * that is not selected, and that check also sets interactMode to 3. Types 61 and 64 then test
     * their interaction icon when interactMode is not 0.
     */
    final boolean isOverItem(int x, int y)
    {
        if(Game.selectedActor != this && sprite != null && sprite.sheet == Game.sheets[51] && type == 64 && attributes[13] == 3)
        {
            getHitBox(Game.rect);
            // getAnimRect replaces Game.rect with the icon's rectangle at the current animation
            // frame, anchored at the hit box point; it is then grown by 5 pixels on each side.
            Game.sheets[22].getAnimRect(Game.rect, 15, Game.frameCounter % Game.sheets[22].frameCount(15), Game.rect[0], Game.rect[1], 0);
            Game.rect[0] -= 5;
            Game.rect[1] -= 5;
            Game.rect[2] += 5;
            Game.rect[3] += 5;
            interactMode = 3;
            if(Game.pointInRect(x, y, Game.rect))
                return true;
        }
        if(interactMode != 0 && Game.selectedActor != this)
        {
            switch(type)
            {
            case 61:
            case 64:
                getCenterBounds(Game.rect, true);
                int icon = 1;
                // Same mapping as the drawing code in tick, where any other mode also keeps icon
                // 1; both places must change together.
                switch(interactMode)
                {
                case 1:
                    icon = 1;
                    break;

                case 3:
                    icon = 2;
                    break;

                case 4:
                    icon = 3;
                    break;

                case 5:
                    icon = 4;
                    break;

                case 6:
                    icon = 6;
                    break;
                }
                Game.sheets[22].getAnimRect(Game.rect, icon, Game.frameCounter % Game.sheets[22].frameCount(icon), Game.rect[0], Game.rect[1], 0);
                if(Game.pointInRect(x, y, Game.rect))
                    return true;
                break;
            }
        }
        return false;
    }

    /**
     * Hit test for the action marker, animation 4 of sheet 7 at its current frame, anchored at the
     * hit box point.
     */
    final boolean isOverTarget(int x, int y)
    {
        if(hasAction && Game.selectedActor != this)
        {
            getHitBox(Game.rect);
            Game.sheets[7].getAnimRect(Game.rect, 4, Game.frameCounter % Game.sheets[7].frameCount(4), Game.rect[0], Game.rect[1], 0);
            if(Game.pointInRect(x, y, Game.rect))
                return true;
        }
        return false;
    }

    /**
     * Draws four corner pieces of sheet 8 at the corners of the selected actor's frame 0
     * rectangle, so the frame does not move with its animation.
     */
    public static void drawCursor()
    {
        if(Game.selectedActor != null)
        {
            Game.selectedActor.getPosBounds(Game.rect);
            int left = Game.rect[0];
            int top = Game.rect[1];
            int right = Game.rect[2];
            int bottom = Game.rect[3];
            Game.sheets[8].drawSequence(Gfx.graphics, 39, left, top, 0, 0, 0);     // top-left
            Game.sheets[8].drawSequence(Gfx.graphics, 41, left, bottom, 0, 0, 0);  // bottom-left
            Game.sheets[8].drawSequence(Gfx.graphics, 40, right, top, 0, 0, 0);    // top-right
            Game.sheets[8].drawSequence(Gfx.graphics, 42, right, bottom, 0, 0, 0); // bottom-right
        }
    }

    /**
     * Drops the 8 fractional bits and subtracts the camera. For example, worldX 25600, which is
     * 100 pixels, with cameraX 40 gives screenX 60.
     */
    final void updateScreenPos()
    {
        screenX = (worldX >> 8) - Game.cameraX;
        screenY = (worldY >> 8) - Game.cameraY;
    }

    /**
     * With fixedPoint false the input is in pixels and is shifted into fixed point, so 10 becomes
     * 2560.
     */
    final void setPosition(int px, int py, boolean fixedPoint)
    {
        worldX = fixedPoint ? px : px << 8;
        worldY = fixedPoint ? py : py << 8;
        updateScreenPos();
    }

    final void requestState(int newState)
    {
        setState(newState);
    }

    /**
     * Reads one 4-byte integer per attribute starting at offset and keeps the low 16 bits, so
     * attributes must already be allocated with the record's length; writeAttributes writes the
     * same layout.
     */
    final void load(byte data[], int offset)
    {
        for(int i = 0; i < attributes.length; i++)
        {
            attributes[i] = (short)Game.readInt(data, offset);
            offset += 4;
        }

    }

    /**
     * Writes 4 bytes per attribute, so out needs 4 x attributes.length bytes from pos.
     */
    final void writeAttributes(byte out[], int pos)
    {
        for(int i = 0; i < attributes.length; i++)
        {
            Game.writeInt(attributes[i], out, pos);
            pos += 4;
        }

    }

    /**
     * Sets facing from the direction of (x2, y2) seen from (x1, y1). Mode 2 picks 9 or 8 by
     * horizontal side only, mode 4 gives one of four directions 0 to 3, other modes give one of
     * eight, and mode 8 falls back to 4 for actors without a model.
     */
    final void faceToward(int x1, int y1, int x2, int y2, int mode)
    {
        if(mode == 8 && !hasModel())
            mode = 4;
        if(mode == 2)
        {
            facing = x2 >= x1 ? 9 : 8;
            return;
        }
        int theta = Gfx.angle(x2 - x1, y2 - y1);
        // Gfx.angle gives 0..255 for a full turn. It is scaled to one of 16 sectors and counted in
        // reverse. For example, theta 64 is 90 degrees, sector 4, so q is 11 and facing is 1.
        int q = 15 - (theta * 360 >> 8 << 4) / 360;
        // The diagonal sectors 1, 2, 5, 6, 9, 10, 13 and 14 give the diagonal facings 4 to 7,
        // except in mode 4, where they fold onto the nearest straight facing. For example, q 2
        // gives 5 normally and 0 in mode 4.
        switch(q)
        {
        case 0:
        case 15:
            facing = 3;
            break;

        case 1:
            facing = mode != 4 ? 5 : 3;
            break;

        case 2:
            facing = mode != 4 ? 5 : 0;
            break;

        case 3:
        case 4:
            facing = 0;
            break;

        case 5:
            facing = mode != 4 ? 4 : 0;
            break;

        case 6:
            facing = mode != 4 ? 4 : 2;
            break;

        case 7:
        case 8:
            facing = 2;
            break;

        case 9:
            facing = mode != 4 ? 6 : 2;
            break;

        case 10:
            facing = mode != 4 ? 6 : 1;
            break;

        case 11:
        case 12:
            facing = 1;
            break;

        case 13:
            facing = mode != 4 ? 7 : 1;
            break;

        case 14:
            facing = mode != 4 ? 7 : 3;
            break;
        }
    }

    /**
     * Turns a base frame into the variant for the current facing and sets or clears the mirror bit
     * in flags. Facings 3, 5 and 7 reuse the frames of 0, 4 and 6 mirrored: for most frames facing
     * 0 adds 0, 1 adds 1, 2 adds 2, 3 adds 0, 4 and 5 add 3, 6 and 7 add 4. For example, base 40
     * with facing 7 returns 44 with bit 0 set. getBaseFrame undoes it.
     */
    final int advance(int frame)
    {
        // Two-way facings set the mirror bit for 9, clear it for 8, and leave the frame as it is.
        if(facing > 7)
        {
            flags = facing - 8 != 1 ? flags & ~1 : flags | 1;
            return frame;
        }
        // base serves facings 0 and 1 in the default case, adding 0 or 1.
        int base = facing + frame;
        if(facing != 3 && facing != 5 && facing != 7)
            flags &= ~1;
        else
            flags |= 1;
        // Frames 15, 18, 64 and 119 have just two variants. Frame 70 has no facing variants.
        switch(frame)
        {
        case 15:
        case 18:
        case 64:
        case 119:
            if(facing == 0 || facing == 4 || facing == 5)
                return frame;
            else
                return frame + 1;

        case 70:
            return frame;

        default:
            if(facing == 2)
                return frame + 2;
            if(facing == 3)
                return frame;
            if(facing == 4 || facing == 5)
                return frame + 3;
            if(facing == 6 || facing == 7)
                return frame + 4;
            else
                return base;
        }
    }

    /**
     * Faces the target, enters state and aims the velocity at (ox, oy) with speed spd;
     * screenRelative picks screen pixels or world fixed point for both positions. The speed is
     * split with Gfx.sin of the angle and of 64 minus it, its cosine since 64 is a quarter turn.
     * moveDelay becomes the travel time in milliseconds, distance x 1000 / velocity on x unless
     * velX is 0: dx 3000 at velX 1500 gives 2000.
     */
    private void startMove(boolean screenRelative, int ox, int oy, int spd, int state)
    {
        int px = screenRelative ? screenX : worldX;
        int py = screenRelative ? screenY : worldY;
        faceToward(px, py, ox, oy, 8);
        setState(state);
        runState(state, 0);
        targetX = ox;
        targetY = oy;
        int dx = ox - px;
        int dy = oy - py;
        int angle = Gfx.angle(dx, dy);
        velX = Gfx.mulFixed(spd, Gfx.sin(angle));
        velY = Gfx.mulFixed(spd, Gfx.sin(64 - angle));
        if(velX != 0)
            moveDelay = Game.abs((dx * 1000) / velX);
        else
        if(velY != 0)
            moveDelay = Game.abs((dy * 1000) / velY);
        else
            moveDelay = 0;
    }

    /**
     * Advances by velocity scaled to the frame time in milliseconds; for example, velX 1500 with
     * frameTime 40 moves 60 units.
     */
    private void moveStep()
    {
        worldX += velX * Gfx.frameTime / 1000;
        worldY += velY * Gfx.frameTime / 1000;
    }

    /**
     * Looks up a tile route with PathFinder in mode 2 and keeps a copy in path. path stays null
     * when the start or end tile is blocked or the route is empty. The actor also turns toward the
     * end tile.
     */
    private void computePath(int sx, int sy, int ex, int ey)
    {
        path = null;
        Game.worldToTile(Game.fromFixed(sx), Game.fromFixed(sy), Game.rect);
        boolean startBlocked = Game.isBlockedTile(Game.rect[0], Game.rect[1]);
        Game.worldToTile(Game.fromFixed(ex), Game.fromFixed(ey), Game.rect);
        boolean endBlocked = Game.isBlockedTile(Game.rect[0], Game.rect[1]);
        if(startBlocked || endBlocked)
            return;
        Game.worldToTile(Game.fromFixed(sx), Game.fromFixed(sy), Game.rect);
        int i = Game.rect[0];
        int j = Game.rect[1];
        Game.worldToTile(Game.fromFixed(ex), Game.fromFixed(ey), Game.rect);
        int k = Game.rect[0];
        int l = Game.rect[1];
        faceToward(i, j, k, l, 8);
        PathFinder.mode = 2;
        PathFinder.findPath(i, j, k, l);
        int pl = PathFinder.getPathLength();
        if(pl > 0)
        {
            path = new short[pl];
            // PathFinder.route is shared, so the route is copied out.
            System.arraycopy(PathFinder.route, 0, path, 0, pl);
        }
    }

    /**
     * Fills box with corner offsets from the actor's anchor, taken from the sequence box or from
     * the current animation frame of the sheet in use. It returns false only when no sheet is
     * available or the lookup throws, which also sets Game.redrawMap; when the sheet has no box,
     * the first eight entries are zeroed and true is returned.
     */
    private static boolean computeBounds(Actor actor, int box[], int flags)
    {
        if(actor.hasSequence() && (actor.type == 60 || actor.type == 61 || actor.type == 62))
        {
            if(Game.sheets[actor.modelIndex] == null)
                return false;
        } else
        if(actor.sprite == null || actor.sprite.sheet == null)
            return false;
        SpriteSheet s;
        if(actor.hasSequence() && (actor.type == 60 || actor.type == 61 || actor.type == 62))
            s = Game.sheets[actor.modelIndex];
        else
            s = actor.sprite.sheet;
        boolean ok = false;
        if(actor.sequence >= 0)
        {
            int res[];
            try
            {
                res = s.getSequenceBox(actor.sequence, box);
                ok = res != null;
            }
            catch(Exception e)
            {
                Game.redrawMap = true;
                return false;
            }
            // For type 62 with attributes[18] of 2, the first three points stay in box and the
            // remaining points of the result go to Game.extraBounds.
            if(ok && actor.type == 62 && actor.attributes[18] == 2)
            {
                Game.extraBounds = new int[res.length - 6];
                for(int k = 0; k < res.length / 2; k++)
                    if(k < 3)
                    {
                        box[k << 1] = res[k << 1];
                        box[(k << 1) + 1] = res[(k << 1) + 1];
                    } else
                    {
                        Game.extraBounds[k - 3 << 1] = res[k << 1];
                        Game.extraBounds[(k - 3 << 1) + 1] = res[(k << 1) + 1];
                    }

            }
            // Mirrored actors shift each x offset by (right - anchor) - (anchor - left) of their
            // screen rectangle. For example, left 90, right 130 and screenX 100 add 30 - 10 = 20.
            if(ok && (flags & 1) != 0)
            {
                actor.getScreenBounds(Game.rect, true);
                for(int j = 0; j < 4; j++)
                    box[j << 1] += Game.rect[2] - actor.screenX - (actor.screenX - Game.rect[0]);

            }
        } else
        if(actor.sprite.animIndex >= 0)
        {
            try
            {
                ok = s.getFrameBox(actor.sprite.animIndex, actor.sprite.frameIndex, box) != null;
            }
            catch(Exception exception)
            {
                Game.redrawMap = true;
                return false;
            }
            if(ok && (flags & 1) != 0)
            {
                actor.getScreenBounds(Game.rect, true);
                for(int j = 0; j < 4; j++)
                    box[j << 1] += Game.rect[2] - actor.screenX - (actor.screenX - Game.rect[0]);

            }
        }
        if(!ok)
        {
            for(int l = 0; l < 4; l++)
                box[(l << 1) + 1] = box[l << 1] = 0;

        }
        return true;
    }

    final int getOrder()
    {
        return drawOrder;
    }

    /**
     * Writes the actor's rectangle into box as left, top, right, bottom: outer true gives screen
     * pixels, false map pixels from the world position. Sequences of types 60 to 62 use
     * Game.sheets[modelIndex], other sequences sprite.sheet; sprites use their current animation
     * frame, except sheet 51 animation 95, which uses frame 0, and a sprite with no animation uses
     * sequence 0. box is left unchanged when a sequence has no sheet.
     */
    final void getScreenBounds(int box[], boolean outer)
    {
        if(hasSequence())
        {
            if(type == 60 || type == 61 || type == 62)
            {
                if(Game.sheets[modelIndex] != null)
                    Game.sheets[modelIndex].getSequenceRect(box, sequence, outer ? screenX : Game.fromFixed(worldX), outer ? screenY : Game.fromFixed(worldY), flags);
                return;
            }
            if(sprite != null && sprite.sheet != null)
            {
                sprite.sheet.getSequenceRect(box, sequence, outer ? screenX : Game.fromFixed(worldX), outer ? screenY : Game.fromFixed(worldY), flags);
                return;
            }
        } else
        if(sprite.animIndex >= 0)
        {
            if(sprite.sheet == Game.sheets[51] && sprite.animIndex == 95)
            {
                sprite.sheet.getAnimRect(box, sprite.animIndex, 0, outer ? screenX : Game.fromFixed(worldX), outer ? screenY : Game.fromFixed(worldY), flags);
                return;
            } else
            {
                sprite.sheet.getAnimRect(box, sprite.animIndex, sprite.frameIndex, outer ? screenX : Game.fromFixed(worldX), outer ? screenY : Game.fromFixed(worldY), flags);
                return;
            }
        } else
        {
            sprite.sheet.getSequenceRect(box, 0, outer ? screenX : Game.fromFixed(worldX), outer ? screenY : Game.fromFixed(worldY), flags);
        }
    }

    /**
     * Like getScreenBounds in screen pixels, but with frame 0 of the animation, so the rectangle
     * stays put while the animation plays; sequences use Game.sheets[modelIndex] for every type.
     */
    final void getPosBounds(int box[])
    {
        if(hasSequence())
        {
            if(Game.sheets[modelIndex] != null)
                Game.sheets[modelIndex].getSequenceRect(box, sequence, screenX, screenY, flags);
            return;
        }
        if(sprite.animIndex >= 0)
        {
            sprite.sheet.getAnimRect(box, sprite.animIndex, 0, screenX, screenY, flags);
            return;
        } else
        {
            sprite.sheet.getSequenceRect(box, 0, screenX, screenY, flags);
            return;
        }
    }

    /**
     * Replaces box[0] with the horizontal centre and keeps the rest; left 100 and right 140 give
     * 120.
     */
    final void getCenterBounds(int box[], boolean center)
    {
        getScreenBounds(box, center);
        box[0] = box[0] + box[2] >> 1;
    }

    /**
     * The same centre taken from getPosBounds, used as the anchor for icons and markers.
     */
    private void getHitBox(int box[])
    {
        getPosBounds(box);
        box[0] = box[0] + box[2] >> 1;
    }

    /**
     * Bottom-centre point in map pixels: box[0] is the centre x and box[1] the bottom edge.
     */
    final void getBottomBounds(int box[])
    {
        getScreenBounds(box, false);
        box[0] = box[0] + box[2] >> 1;
        box[1] = box[3];
    }

    /**
     * Point a quarter of the height up from the bottom, in screen pixels; top 50 and bottom 130
     * give y 110.
     */
    private void getTopBounds(int box[])
    {
        getScreenBounds(box, true);
        box[0] = box[0] + box[2] >> 1;
        box[1] = box[3] - (box[3] - box[1] >> 2);
    }

    /**
     * Tests the actor's rectangle against (x1, y1) to (x2, y2), where x2 and y2 are the right and
     * bottom edges and touching edges count. When a sheet exists the actor's rectangle is left in
     * Game.rect, which tickAll and rebuildLists copy. Without a sheet the result is false.
     */
    private boolean overlapsRect(boolean outer, int x1, int y1, int x2, int y2)
    {
        if(hasSequence())
            if(Game.sheets[modelIndex] != null)
            {
                getScreenBounds(Game.rect, outer);
                if(x2 < Game.rect[0])
                    return false;
                if(x1 > Game.rect[2])
                    return false;
                if(y2 < Game.rect[1])
                    return false;
                return y1 <= Game.rect[3];
            } else
            {
                return false;
            }
        if(sprite != null && sprite.sheet != null)
        {
            getScreenBounds(Game.rect, outer);
            if(x2 < Game.rect[0])
                return false;
            if(x1 > Game.rect[2])
                return false;
            if(y2 < Game.rect[1])
                return false;
            return y1 <= Game.rect[3];
        } else
        {
            return false;
        }
    }

    final boolean isOnScreen()
    {
        return overlapsRect(true, 0, 0, 320, 240);
    }

    final boolean hasSequence()
    {
        return sequence >= 0;
    }

    /**
     * Tests a tap at screen point (x, y). Inactive actors and those without a sheet do not match.
     * The drawn rectangle is tested first, grown by 6 pixels for type 64; types 61 and 62 without
     * a model then also need the tap to fall on the actor's tile footprint and on a drawn module
     * of the current frame or sequence.
     */
    public final boolean isClicked(int x, int y)
    {
        if(hasSequence())
        {
            if(Game.sheets[modelIndex] == null)
                return false;
            if(!active)
                return false;
        } else
        if(sprite == null || sprite.sheet == null)
        {
            return false;
        }
        if(!active)
            return false;
        getScreenBounds(Game.rect, true);
        if(type == 64)
        {
            Game.rect[0] -= 6;
            Game.rect[1] -= 6;
            Game.rect[2] += 6;
            Game.rect[3] += 6;
        }
        if(Game.pointInRect(x, y, Game.rect))
        {
            if(hasModel() || type != 61 && type != 62)
                return true;
            short x1 = bounds[2];
            short y1 = bounds[1];
            // A footprint with no width or no height cannot be tested by tile, so the rectangle
            // hit is enough.
            if(bounds[2] == bounds[0] || bounds[1] == bounds[3])
                return true;
            int mp[] = new int[2];
            Game.tileToScreenPos(x1, y1, mp);
            // bands counts 12-pixel rows from the rectangle's top down to the screen row of tile
            // (bounds[2], bounds[1]). Each band i tests the footprint shifted by +i on x and -i on
            // y against the tapped tile; a top at 40 and a tile row at 100 give 5 bands.
            int bands = (mp[1] - Game.rect[1]) / 12;
            Game.screenToTile(x, y, mp);
            int x2 = mp[0];
            int y2 = mp[1];
            boolean hit = false;
            for(int i = 0; i < bands; i++)
            {
                int ax1 = bounds[0] + i;
                int ay1 = bounds[3] - i;
                int ax2 = bounds[2] + i;
                int ay2 = bounds[1] - i;
                if(x2 < ax1 || x2 > ax2 || y2 < ay1 || y2 > ay2)
                    continue;
                hit = true;
                break;
            }

            if(!hit)
                return false;
            SpriteSheet sheet = Game.sheets[modelIndex];
            if(!hasSequence())
            {
                if(sprite.animIndex >= 0)
                {
                    int root = sheet.frameOf(sprite.animIndex, sprite.frameIndex);
                    if(hitTestTree(x, y, sheet, root))
                        return true;
                    return false;
                } else
                {
                    return false;
                }
            } else
            {
                return hitTestTree(x, y, sheet, sequence);
            }
        }
        return false;
    }

    /**
     * Walks the modules of a sheet frame. A module with flags 16 is a nested frame, tested
     * recursively with the point moved back by the module's offset; any other is an image box at
     * the screen position plus its offset, mirrored when bit 0 of flags is set. Returns true on
     * the first box that contains the point.
     */
    private boolean hitTestTree(int tx, int ty, SpriteSheet sheet, int node)
    {
        // The count is masked to 0..255.
        int cnt = sheet.moduleCount(node) & 0xff;
        for(int i = 0; i < cnt; i++)
            if(sheet.moduleFlags(node, i) == 16)
            {
                int child = sheet.moduleId(node, i);
                if(hitTestTree(tx - sheet.moduleX(node, i), ty - sheet.moduleY(node, i), sheet, child))
                    return true;
            } else
            {
                int nx = sheet.moduleX(node, i);
                int ny = sheet.moduleY(node, i);
                int modW = sheet.imageWidth(sheet.moduleId(node, i));
                int modH = sheet.imageHeight(sheet.moduleId(node, i));
                // Mirroring reflects the box around the anchor: offset 10 with width 20 becomes
                // -30.
                if((flags & 1) != 0)
                    nx = -nx - modW;
                if(Game.pointInBox(tx, ty, screenX + nx, screenY + ny, screenX + nx + modW, screenY + ny + modH))
                    return true;
            }

        return false;
    }

    /**
     * Centres the camera on the centre of the actor's rectangle in map pixels.
     */
    final void centerOnScreen()
    {
        getScreenBounds(Game.rect, false);
        Game.centerCamera(Game.rect[0] + Game.rect[2] >> 1, Game.rect[1] + Game.rect[3] >> 1);
    }

    /**
     * Reads a logical attribute through the type's own layout. For type 61, indices 0 to 5 map to
     * 11, 12, 15, 16, 17, 18; for type 64 to 11, 12, 19, 20, 21, 22; type 62 maps 2 to 4 onto 20
     * to 22 only when attributes[18] is 2. Any other type or index gives -1.
     */
    public final int getAttribute(int idx)
    {
        short value = -1;
        switch(type)
        {
        case 61:
            switch(idx)
            {
            case 0:
                value = attributes[11];
                break;

            case 1:
                value = attributes[12];
                break;

            case 2:
                value = attributes[15];
                break;

            case 3:
                value = attributes[16];
                break;

            case 4:
                value = attributes[17];
                break;

            case 5:
                value = attributes[18];
                break;
            }
            break;

        case 62:
            if(attributes[18] == 2)
                switch(idx)
                {
                case 2:
                    value = attributes[20];
                    break;

                case 3:
                    value = attributes[21];
                    break;

                case 4:
                    value = attributes[22];
                    break;
                }
            break;

        case 64:
            switch(idx)
            {
            case 0:
                value = attributes[11];
                break;

            case 1:
                value = attributes[12];
                break;

            case 2:
                value = attributes[19];
                break;

            case 3:
                value = attributes[20];
                break;

            case 4:
                value = attributes[21];
                break;

            case 5:
                value = attributes[22];
                break;
            }
            break;
        }
        return value;
    }

    /**
     * Writes through the same mapping as getAttribute; unmapped types and indices are ignored.
     */
    public final void setAttribute(int idx, short value)
    {
        switch(type)
        {
        case 61:
            switch(idx)
            {
            case 0:
                attributes[11] = value;
                break;

            case 1:
                attributes[12] = value;
                break;

            case 2:
                attributes[15] = value;
                break;

            case 3:
                attributes[16] = value;
                break;

            case 4:
                attributes[17] = value;
                break;

            case 5:
                attributes[18] = value;
                break;
            }
            break;

        case 62:
            if(attributes[18] == 2)
                switch(idx)
                {
                case 2:
                    attributes[20] = value;
                    break;

                case 3:
                    attributes[21] = value;
                    break;

                case 4:
                    attributes[22] = value;
                    break;
                }
            break;

        case 64:
            switch(idx)
            {
            case 0:
                attributes[11] = value;
                break;

            case 1:
                attributes[12] = value;
                break;

            case 2:
                attributes[19] = value;
                break;

            case 3:
                attributes[20] = value;
                break;

            case 4:
                attributes[21] = value;
                break;

            case 5:
                attributes[22] = value;
                break;
            }
            break;
        }
    }

    /**
     * Draws the shared marker, animation 7 of sheet 22, placed 8 pixels left of and 6 above (x,
     * y), and advances its animation by the frame time; it is created on first use.
     */
    private static void showCursor(int x, int y)
    {
        if(cursorSprite == null)
            cursorSprite = new Renderable(Game.sheets[22], x, y);
        cursorSprite.setAnimation(7, -1);
        cursorSprite.x = x - 8;
        cursorSprite.y = y - 6;
        cursorSprite.draw();
        cursorSprite.update(Gfx.frameTime);
    }

    /**
     * Fills a grey ellipse 12 by 4 pixels centred on (x, y).
     */
    private static void drawBar(int x, int y)
    {
        Gfx.graphics.setColor(0x5f5f5f);
        y -= 2;
        Gfx.fillArc(Gfx.graphics, x - 6, y, 12, 4, 0, 360);
    }

    /**
     * Moves a type 62 actor to world position (x, y) and keeps its building slot, attributes[19],
     * in step. When the requested flip differs from the slot's, the mirror bit toggles and is
     * stored as building value 8. The tiles at building values 1 and 2 are then marked again with
     * the new flip.
     */
    public final void moveTo(int x, int y, boolean flip)
    {
        short slot = attributes[19];
        if(flip != Game.isFlipped(slot))
        {
            int shiftAmt = Game.toFixed(Game.buildingShift(slot));
            if(Game.isFlipped(slot))
            {
                flags &= ~1;
                worldX -= shiftAmt;
            } else
            {
                flags |= 1;
                worldX += shiftAmt;
            }
            if(slot >= 0)
                Game.setBuildingValue(slot, 8, flags);
            updateScreenPos();
        }
        worldX = x;
        worldY = y;
        updateScreenPos();
        // A sequence-drawn actor is handed to drawLabels and the map is flagged for redraw.
        if(sequence >= 0)
        {
            visualActive = true;
            Game.redrawMap = true;
        } else
        {
            visualActive = false;
        }
        int w = Game.buildingWidth(slot);
        int h = Game.buildingHeight(slot);
        Game.markTiles(Game.getBuildingValue(slot, 1), Game.getBuildingValue(slot, 2), w, h, 3, flip);
    }

    /**
     * Tests the actor's footprint on the coarse grid of Game.isAreaFree, which takes tile
     * coordinates divided by 4. A flipped slot extends up and left from the anchor tile, otherwise
     * down and right; the box then moves 2 in at the start and 1 at the end. For example, anchor
     * (10, 20) with w 4 and h 3 unflipped gives (12, 22) to (15, 24), or (3, 5) to (3, 6) after
     * the division.
     */
    public final boolean isBlocked()
    {
        short slot = attributes[19];
        int w = Game.buildingWidth(slot);
        int h = Game.buildingHeight(slot);
        Game.worldToTile(Game.fromFixed(worldX), Game.fromFixed(worldY), Game.rect);
        int x1 = Game.rect[0];
        int y1 = Game.rect[1];
        int x2 = x1;
        int y2 = y1;
        if(Game.isFlipped(slot))
        {
            x1 -= w;
            y1 -= h;
        } else
        {
            x2 += w;
            y2 += h;
        }
        x1 += 2;
        y1 += 2;
        x2++;
        y2++;
        if(!Game.isAreaFree(x1 >> 2, y1 >> 2, x2 >> 2, y2 >> 2))
            return true;
        return false;
    }

    /**
     * Sends a picked-up item flying. Its category in Game.itemDefs[item][3] picks the sound, the
     * HUD target and the boost; categories 0, 1 and 27 fly to HUD rectangles 29, 13 and 16, others
     * target their own screen position, and state 34 moves them in screen pixels. An active boost
     * raises attributes[6] and shows its percentage, then Game.showHarvest shows the message and
     * amount.
     */
    private void startHarvest()
    {
        short item = attributes[5];
        int amount = attributes[6];
        int bonus = 0;
        int slot = -1;
        String msg;
        switch(Game.itemDefs[item][3])
        {
        case 0:
            Game.playSound(43);
            Game.getHudRect(Game.rect, 29);
            targetX = Game.rect[0] + Game.rect[2] >> 1;
            targetY = Game.rect[1] + Game.rect[3] >> 1;
            msg = Gfx.getText(99);
            slot = Game.findBoost(13);
            break;

        case 1:
            Game.playSound(67);
            Game.getHudRect(Game.rect, 13);
            targetX = Game.rect[0] + Game.rect[2] >> 1;
            targetY = Game.rect[1] + Game.rect[3] >> 1;
            msg = Gfx.getText(100);
            slot = Game.findBoost(14);
            break;

        case 27:
            Game.playSound(67);
            Game.getHudRect(Game.rect, 16);
            targetX = Game.rect[0] + Game.rect[2] >> 1;
            targetY = Game.rect[1] + Game.rect[3] >> 1;
            msg = Gfx.getText(444);
            break;

        default:
            Game.playSound(55);
            targetX = screenX;
            targetY = screenY;
            msg = Gfx.getText(Game.itemDefs[item][4]);
            break;
        }
        startMove(true, targetX, targetY, chaseRange, 34);
        if(slot >= 0)
        {
            int boostItem = Game.activeBoosts[slot][0];
            // For example, amount 40 with a 25% boost gives bonus = roundBonus(10), so the stored
            // amount becomes 50.
            bonus = Game.roundBonus(amount * Game.itemDefs[boostItem][8] / 100);
            amount += bonus;
            attributes[6] = (short)amount;
            // The popup adds a space after the colon for language 2 and leaves out the percent
            // sign for language 11.
            StringBuffer popup = new StringBuffer(Gfx.getText(112)).append(": +");
            if(Game.language == 2)
                popup.append(' ');
            popup.append(Gfx.formatNumber(Game.itemDefs[boostItem][8], Game.language));
            if(Game.language != 11)
                popup.append('%');
            Game.showPopup(popup.toString(), worldX + Game.popupOffsetX, worldY + Game.popupOffsetY, Game.popupColor, 5);
        }
        Game.showHarvest(worldX, worldY, msg, amount, bonus, true);
    }

    public static void resetStats()
    {
        totalCoins = 0;
        totalWood = 0;
        coinLevel = 0;
        woodLevel = 0;
    }

    /**
     * Called when a flying item reaches the HUD. Category 0 adds to totalCoins with the boost
     * applied again. Category 1 adds to totalWood. Both derive a level: 1 below 10, rounded tens
     * below 100, whole tens after that. For example, 45 gives 4 + 1 = 5.
     */
    final void completeHarvest()
    {
        short item = attributes[5];
        switch(Game.itemDefs[item][3])
        {
        case 0:
            int amount = attributes[6];
            int slot = Game.findBoost(13);
            if(slot >= 0)
            {
                int boostItem = Game.activeBoosts[slot][0];
                amount += Game.roundBonus(amount * Game.itemDefs[boostItem][8] / 100);
            }
            // The sound is skipped when the harvest completes in state 32.
            if(state != 32)
                Game.playSound(43);
            totalCoins += amount;
            if(totalCoins < 10)
                coinLevel = 1;
            else
            if(totalCoins < 100)
                coinLevel = totalCoins / 10 + (totalCoins % 10 >= 5 ? 1 : 0);
            else
                coinLevel = totalCoins / 10;
            Game.setHudEffect(4, 29, 15, 0, 512);
            Game.setHudFrame(4, 29, 8, 1);
            break;

        case 1:
            totalWood += attributes[6];
            if(totalWood < 10)
                woodLevel = 1;
            else
            if(totalWood < 100)
                woodLevel = totalWood / 10 + (totalWood % 10 >= 5 ? 1 : 0);
            else
                woodLevel = totalWood / 10;
            Game.setHudEffect(4, 13, 15, 0, 514);
            Game.setHudFrame(4, 13, 8, 1);
            if(attributes[7] == 1)
            {
                Game.triggerEvent(30, item);
                return;
            }
            break;

        case 27:
            Game.addResource(3, attributes[6]);
            Game.setHudEffect(4, 16, 15, 0, 513);
            Game.setHudFrame(4, 16, 8, 1);
            break;

        case 10:
            // Category 10 stores the item in the hero's attributes[21].
            Game.heroes[0].attributes[21] = item;
            break;

        default:
            // With Game.deferInventory set, the change runs inside a begin/end inventory update,
            // and items whose category type is 2 go to Game.pendingItems[0] instead of the
            // inventory.
            if(Game.deferInventory)
            {
                Game.beginInventoryUpdate();
                if(Game.categoryTypes[Game.itemDefs[item][3]] == 2)
                    Game.pendingItems[0] = item;
                else
                    Game.addItem(item, 1);
                Game.endInventoryUpdate();
            } else
            {
                Game.addItem(item, 1);
            }
            Game.triggerEvent(1, item);
            break;
        }
    }

    /**
     * Same category handling as completeHarvest, but categories 0, 1 and 27 go straight to
     * Game.addResource 1, 2 and 3, with no boost, sound or level update.
     */
    final void completeAction()
    {
        short item = attributes[5];
        switch(Game.itemDefs[item][3])
        {
        case 0:
            Game.addResource(1, attributes[6]);
            Game.setHudEffect(4, 29, 15, 0, 512);
            Game.setHudFrame(4, 29, 8, 1);
            break;

        case 1:
            Game.addResource(2, attributes[6]);
            Game.setHudEffect(4, 13, 15, 0, 514);
            Game.setHudFrame(4, 13, 8, 1);
            if(attributes[7] == 1)
            {
                Game.triggerEvent(30, item);
                return;
            }
            break;

        case 27:
            Game.addResource(3, attributes[6]);
            Game.setHudEffect(4, 16, 15, 0, 513);
            Game.setHudFrame(4, 16, 8, 1);
            break;

        case 10:
            Game.heroes[0].attributes[21] = item;
            break;

        default:
            if(Game.deferInventory)
            {
                Game.beginInventoryUpdate();
                if(Game.categoryTypes[Game.itemDefs[item][3]] == 2)
                    Game.pendingItems[0] = item;
                else
                    Game.addItem(item, 1);
                Game.endInventoryUpdate();
            } else
            {
                Game.addItem(item, 1);
            }
            Game.triggerEvent(1, item);
            break;
        }
    }

    /**
     * Creates the 36 pooled actors, ids 10000 to 10035, each with a four-int extra array, and
     * marks every slot full: head 0 and no empty slot.
     */
    public static void initPool()
    {
        pool = new Actor[36];
        for(int i = 0; i < 36; i++)
        {
            Actor a = new Actor();
            a.extra = new int[4];
            a.id = i + 10000;
            a.sprite = new Renderable();
            pool[i] = a;
        }

        poolHead = 0;
        poolTail = -1;
        poolReady = true;
    }

    /**
     * Takes the pooled actor at poolHead, creating the pool on first use, and resets it to an
     * active, unlinked actor with a new empty sprite and state 0. Its slot becomes empty, so
     * poolTail drops to it if lower, and poolHead moves to the next occupied slot or -1. A free
     * slot is needed. For example, from a full pool two calls take slots 0 and 1 and leave head 2
     * and tail 0.
     */
    public static Actor acquire()
    {
        if(!poolReady)
            initPool();
        Actor a = pool[poolHead];
        pool[poolHead] = null;
        if(poolTail == -1 || poolTail > poolHead)
            poolTail = poolHead;
        int i = poolHead + 1;
        do
        {
            if(i >= pool.length)
            {
                poolHead = -1;
                break;
            }
            if(pool[i] != null)
            {
                poolHead = i;
                break;
            }
            i++;
        } while(true);
        a.next = null;
        a.prev = null;
        a.active = true;
        a.sequence = -1;
        a.sprite = new Renderable();
        a.animation = -1;
        // setState(0) runs the exit code of whatever state the actor was in before it went back to
        // the pool.
        a.setState(0);
        a.frame = 0;
        a.visualActive = false;
        a.pendingFlag = false;
        a.updating = true;
        a.layer = 1;
        return a;
    }

    /**
     * Creates an unpooled type 25 child at the parent's centre in map pixels and links it into
     * bucket 0. Kind 0 uses sheet 31 and id -119, kind 1 sheet 7 and id -999; those ids make
     * rebuildLists keep it in overlayList and link it right after its owner. Other kinds keep id 0
     * and an empty sprite.
     */
    public static Actor spawnChild(int kind, Actor parent)
    {
        Actor a = new Actor();
        a.owner = parent;
        a.type = 25;
        a.next = null;
        a.prev = null;
        a.active = true;
        a.sequence = -1;
        a.sprite = new Renderable();
        switch(kind)
        {
        case 0:
            a.id = -119;
            a.sprite.setSheet(Game.sheets[31]);
            a.sprite.setAnimation(0, -1);
            break;

        case 1:
            a.id = -999;
            a.sprite.setSheet(Game.sheets[7]);
            a.sprite.setAnimation(0, -1);
            break;
        }
        a.animation = -1;
        a.setState(0);
        a.frame = 0;
        a.visualActive = false;
        a.pendingFlag = false;
        a.updating = true;
        a.layer = 1;
        parent.getCenterBounds(Game.rect, false);
        a.setPosition(Game.rect[0], Game.rect[1], false);
        insertInto(a, 0);
        return a;
    }

    /**
     * Moves the actor's effect child to the actor's centre; effect must be set.
     */
    public static void updateAttached(Actor actor)
    {
        Actor child = actor.effect;
        actor.getCenterBounds(Game.rect, false);
        child.setPosition(Game.rect[0], Game.rect[1], false);
    }

    /**
     * Returns a to the pool in the lowest empty slot. poolHead drops to that slot if lower, and
     * poolTail moves to the next empty slot above or -1. For example, with head 2 and tail 0,
     * release fills slot 0, sets head 0 and, if slot 1 is empty, tail 1. Callers unlink a first,
     * as types 26 and 27 do.
     */
    public static void release(Actor a)
    {
        pool[poolTail] = a;
        if(poolHead == -1 || poolHead > poolTail)
            poolHead = poolTail;
        for(int i = poolTail + 1; i < pool.length; i++)
            if(pool[i] == null)
            {
                poolTail = i;
                return;
            }

        poolTail = -1;
    }

    /**
     * Advances the sprite's animation by the frame time without drawing.
     */
    private void flushSprite()
    {
        if(sprite != null)
            sprite.update(Gfx.frameTime);
    }

    /**
     * Switches state: the old state's exit code (phase 1) runs, then the new state's enter code
     * (phase 0), and stepCounter and idleTicks restart. Asking for the current state only runs its
     * enter code again. Enter code may call setState itself, so after one call the actor can be
     * several states further on.
     */
    public final void setState(int newState)
    {
        if(state == newState)
        {
            runState(state, 0);
            stepCounter = 0;
            idleTicks = 0;
            return;
        }
        // A negative state has no exit code to run.
        if(state >= 0)
            runState(state, 1);
        prevState = state;
        state = newState;
        runState(state, 0);
        stepCounter = 0;
        idleTicks = 0;
    }

    // phase: 0 = enter, 1 = exit, 2 = update, 3 = draw
    private void runState(int stateId, int phase)
    {
        switch(stateId)
        {
        case 0:
            // State 0 enter: an inactive actor with attributes[13] of 3 joins a running battle by
            // becoming active and entering state 101.
            if(phase == 0 && Game.battle != null && !Game.battle.isFinished() && !active && attributes[13] == 3)
            {
                updating = true;
                active = true;
                setState(101);
            }
            return;

        case 10:
            // States 10 to 16 record themselves in the building slot held in attributes[19] when
            // entered.
            if(phase == 0)
                recordState(attributes[19]);
            if(phase == 2)
            {
                short slot = attributes[19];
                if(slot != -1)
                {
                    // With attributes[18] of 0 or 2 nothing happens in state 10. Otherwise, once
                    // building value 5 is down to 0, a marker child of kind 1 is spawned and the
                    // actor enters 11, where a tap collects.
                    if(attributes[18] == 0 || attributes[18] == 2)
                        return;
                    if(Game.getBuildingValue(slot, 5) <= 0)
                    {
                        effect = spawnChild(1, this);
                        setState(11);
                    }
                }
            }
            return;

        case 11:
            if(phase == 0)
            {
                short slot = attributes[19];
                // State 11 enter zeroes building value 5.
                Game.setBuildingValue(slot, 5, 0);
                recordState(slot);
            }
            return;

        case 12:
            if(phase == 0)
            {
                short slot = attributes[19];
                updateScreenPos();
                // State 12 enter resets the shown sequence to attributes[6] of sheet attributes[5]
                // and hands drawing over to drawLabels.
                if(hasSequence())
                {
                    sequence = -1;
                    modelIndex = attributes[5];
                } else
                {
                    sequence = -1;
                    sprite.setSheet(Game.sheets[attributes[5]]);
                }
                sequence = attributes[6];
                visualActive = true;
                Game.redrawMap = true;
                recordState(slot);
            }
            if(phase == 2)
            {
                short slot = attributes[19];
                // Once building value 5 is at or below 0, quest flag 41 is cleared and screen 50
                // opened if it was set. attributes[18] of 2 goes straight back to 10; otherwise
                // event 7 or 31, chosen by building value 4, fires with building value 3, and
                // value 5 restarts at the cooldown in milliseconds.
                if(slot != -1 && Game.getBuildingValue(slot, 5) <= 0)
                {
                    if(Game.questFlags[41])
                    {
                        Game.updateQuestFlag(41, false, false);
                        Game.setQuestFlag(41, false);
                        Game.setScreen(50);
                    }
                    if(attributes[18] == 2)
                    {
                        setState(10);
                    } else
                    {
                        int kind = Game.getBuildingValue(slot, 3);
                        if(Game.getBuildingValue(slot, 4) != 1)
                            Game.triggerEvent(31, kind);
                        else
                            Game.triggerEvent(7, kind);
                        setState(10);
                        Game.setBuildingValue(slot, 5, Game.buildingCooldown(slot) * 1000);
                    }
                    Game.redrawMap = true;
                }
            }
            return;

        case 13:
        case 14:
        case 15:
        case 16:
            if(phase == 0)
                recordState(attributes[19]);
            return;

        case 20:
            // State 20 enter shows sequence attributes[5] and registers the actor in playerSlots
            // at index attributes[6]; state 21 clears that entry, unlinks the actor and makes it
            // type -1. Both save the new state with syncSlot.
            if(phase == 0)
            {
                sequence = attributes[5];
                visualActive = true;
                if(playerSlots == null)
                    playerSlots = new Actor[36];
                short idx = attributes[6];
                playerSlots[idx] = this;
                syncSlot();
            }
            return;

        case 21:
            if(phase == 0)
            {
                if(playerSlots == null)
                    playerSlots = new Actor[36];
                short idx = attributes[6];
                playerSlots[idx] = null;
                remove();
                type = -1;
                Game.redrawMap = true;
                syncSlot();
            }
            return;

        case 22:
            if(phase == 0)
            {
                sprite.setAnimation(0, -1);
                syncSlot();
            }
            return;

        case 31:
            return;

        case 32:
            if(phase == 0)
            {
                // State 32 enter launches a dropped item: category 0 drifts left, 1 right, 27 at a
                // random speed between, others straight up. targetY is the landing height 20480
                // units, 80 pixels, below.
                if(Game.itemDefs[attributes[5]][3] == 0)
                    velX = -wanderSpeed;
                else
                if(Game.itemDefs[attributes[5]][3] == 1)
                    velX = wanderSpeed;
                else
                if(Game.itemDefs[attributes[5]][3] == 27)
                    velX = Gfx.random(-wanderSpeed + Game.toFixed(1), wanderSpeed - Game.toFixed(1) + 1);
                else
                    velX = 0;
                velY = -jumpSpeed;
                targetY = worldY + 20480;
            }
            if(phase == 2)
            {
                // One unscaled step per update. On passing the landing height while falling, velY
                // halves; if that is still above gravity the item bounces back up, otherwise it
                // stops and waits in 33. In toFixed units, 50 halves to 25 and bounces, while 36
                // halves to 18 and stops.
                worldX += velX;
                worldY += velY;
                velY += gravity;
                if(worldY > targetY && velY > 0)
                {
                    velY >>= 1;
                    if(velY > gravity)
                    {
                        velY = -velY;
                        return;
                    }
                    velX = 0;
                    velY = 0;
                    setState(33);
                }
            }
            return;

        case 33:
            // State 33 waits 5000 to 8000 ms, counted down in tick, before the item flies off by
            // itself.
            if(phase == 0)
                moveDelay = Gfx.random(5000, 8000);
            if(phase == 2 && moveDelay <= 0)
            {
                startHarvest();
                hasAction = false;
            }
            return;

        case 34:
            if(phase == 2)
            {
                // State 34 moves, then re-aims with startMove on each update so the path bends
                // toward the target; setState(34) on the same state only reruns the empty enter
                // code and resets the counters. Within 50 pixels on both axes the item is
                // credited, except category 20, and state 31 follows, in which tick unlinks a type
                // 21 actor.
                moveStep();
                startMove(true, targetX, targetY, chaseRange, 34);
                if(Game.abs(screenX - targetX) < 50 && Game.abs(screenY - targetY) < 50)
                {
                    if(Game.itemDefs[attributes[5]][3] != 20)
                        completeHarvest();
                    setState(31);
                }
            }
            return;

        case 40:
            // States 40, 41, 42 and 44 each set their pose with setFrame. Selection moves 40, 41
            // and 42 to 44, and 44 returns to 40 once the actor is neither selected nor the
            // interaction target while interaction is enabled.
            if(phase == 0)
                setFrame(40);
            if(phase == 2 && this == Game.selectedActor)
                setState(44);
            return;

        case 41:
            // While respawnTimer runs the actor keeps the state 40 pose; the state 41 pose is set
            // when it runs out.
            if(phase == 0)
                setFrame(respawnTimer > 0 ? 40 : 41);
            if(phase == 2)
            {
                if(this == Game.selectedActor)
                {
                    setState(44);
                    return;
                }
                if(respawnTimer > 0)
                {
                    respawnTimer -= Gfx.frameTime;
                    if(respawnTimer <= 0)
                    {
                        setFrame(41);
                        return;
                    }
                } else
                {
                    // When the current leg is done a new one starts, alternating between two
                    // diagonal waypoints half of wanderRange away on each axis, with the y offset
                    // 12000 units smaller; the speed is wanderRadiusA 70 percent of the time.
                    moveStep();
                    if(moveDelay <= 0)
                    {
                        int radius = Gfx.random(0, 100) < 70 ? wanderRadiusA : wanderRadiusB;
                        int half = wanderRange >> 1;
                        wanderX = wanderSide ? worldX + half : worldX - half;
                        wanderY = wanderSide ? worldY - half + 12000 : worldY + half - 12000;
                        wanderSide = !wanderSide;
                        startMove(false, wanderX, wanderY, radius, 41);
                    }
                }
            }
            return;

        case 42:
            if(phase == 0)
                setFrame(40);
            if(phase == 2 && this == Game.selectedActor)
                setState(44);
            return;

        case 44:
            if(phase == 0)
                setFrame(44);
            if(phase == 2 && this != Game.interactTarget && this != Game.selectedActor && Game.interactionEnabled)
                setState(40);
            return;

        case 50:
            if(phase == 0)
            {
                // State 50 stops the actor and shows frame 0 for its facing.
                velX = 0;
                velY = 0;
                int f = advance(0);
                if(f != -1)
                    sprite.setAnimation(f, -1);
            }
            return;

        case 60:
        case 61:
        case 62:
            return;

        case 100:
            if(phase == 2)
            {
                // State 100 faces the zone's rally point with its base frame, or without a zone
                // shows animation 22 or 1 by attributes[13], then looks for a target in 102.
                if(zone != null)
                {
                    faceToward(worldX, worldY, zone.rallyX, zone.rallyY, 8);
                    int f = advance(0);
                    sprite.setAnimation(f, -1);
                } else
                if(attributes[13] == 3)
                    sprite.setAnimation(22, -1);
                else
                    sprite.setAnimation(1, -1);
                setState(102);
            }
            if(phase == 3)
                drawHealth();
            return;

        case 101:
            if(phase == 0)
            {
                target = null;
                Game.worldToTile(Game.fromFixed(worldX), Game.fromFixed(worldY), Game.rect);
                boolean startBlocked = Game.isBlockedTile(Game.rect[0], Game.rect[1]);
                Game.worldToTile(Game.fromFixed(targetX), Game.fromFixed(targetY), Game.rect);
                boolean endBlocked = Game.isBlockedTile(Game.rect[0], Game.rect[1]);
                if(startBlocked || endBlocked)
                    return;
            }
            if(phase == 2)
                setState(102);
            if(phase == 3)
                drawHealth();
            return;

        case 102:
            if(phase == 0)
            {
                // A living target is kept. An attributes[13] of 3 actor without a zone also keeps
                // its target, since the lookup needs a zone. A new target that has none takes this
                // actor as its target, so opponents pair up.
                if(target != null && !target.isDead() || attributes[13] == 3 && zone == null)
                    return;
                target = zone.findTarget(this);
                if(target != null && target.target == null)
                    target.target = this;
            }
            if(phase == 2)
            {
                // With no target the actor waits in 100, a target in 116 is approached in 117, and
                // otherwise it chases in 103.
                if(target == null)
                    setState(100);
                else
                if(target.state == 116)
                    setState(117);
                else
                    setState(103);
            }
            if(phase == 3)
                drawHealth();
            return;

        case 103:
            if(phase == 0)
            {
                // Kinds with actionTable column 1 of 1 attack in place, except kind 7 when no
                // enemy stands at least 120 pixels away, which chases like the others.
                int cooldown = getCooldown();
                if(!(findEnemy() == null && getKind() == 7) && cooldown == 1)
                {
                    targetX = worldX;
                    targetY = worldY;
                    setState(104);
                    return;
                }
                targetX = target.worldX;
                targetY = target.worldY;
                path = null;
                Game.worldToTile(Game.fromFixed(worldX), Game.fromFixed(worldY), Game.rect);
                boolean startBlocked = Game.isBlockedTile(Game.rect[0], Game.rect[1]);
                Game.worldToTile(Game.fromFixed(targetX), Game.fromFixed(targetY), Game.rect);
                boolean endBlocked = Game.isBlockedTile(Game.rect[0], Game.rect[1]);
                if(startBlocked || endBlocked)
                    return;
                computePath(worldX, worldY, targetX, targetY);
            }
            if(phase == 2)
            {
                targetX = target.worldX;
                targetY = target.worldY;
                // 1024 is 32 squared, so within attack means within 32 pixels; Zone.stepTowards
                // moves the actor and reports arrival as well. The tile reached is stored in zone
                // slot values 0 and 1 for later repositioning.
                boolean withinAttack = 1024 >= Game.fromFixed(worldX - targetX) * Game.fromFixed(worldX - targetX) + Game.fromFixed(worldY - targetY) * Game.fromFixed(worldY - targetY);
                if(!withinAttack && Zone.stepTowards(this, targetX, targetY, 10, 12))
                    withinAttack = true;
                if(withinAttack)
                {
                    faceToward(worldX, worldY, target.worldX, target.worldY, 8);
                    int f = advance(0);
                    sprite.setAnimation(f, -1);
                    setState(104);
                    Game.worldToTile(Game.fromFixed(worldX), Game.fromFixed(worldY), Game.rect);
                    zone.setSlotValue(this, 0, Game.rect[0]);
                    zone.setSlotValue(this, 1, Game.rect[1]);
                }
            }
            if(phase == 3)
                drawHealth();
            return;

        case 104:
            // This loop exists only for the immediate second attack below, which sets phase to
            // 0 and runs the enter code again. Every other path returns or breaks.
            while(true)
            {
                if(phase == 0)
                {
                    // A target in 116 is approached in 117 when farther than 32 pixels and
                    // otherwise waited on in 119.
                    if(target != null && target.state == 116)
                    {
                        if(1024 < Game.fromFixed(worldX - target.worldX) * Game.fromFixed(worldX - target.worldX) + Game.fromFixed(worldY - target.worldY) * Game.fromFixed(worldY - target.worldY))
                        {
                            setState(117);
                            return;
                        }
                        setState(119);
                        return;
                    }
                    if(target == null || target.isDead())
                    {
                        setState(102);
                        return;
                    }
                    int cooldown = getCooldown();
                    // With column 1 at 0 the actor must be within 32 pixels to swing; otherwise it
                    // chases again.
                    if(cooldown == 0 && 1024 < Game.fromFixed(worldX - target.worldX) * Game.fromFixed(worldX - target.worldX) + Game.fromFixed(worldY - target.worldY) * Game.fromFixed(worldY - target.worldY))
                    {
                        setState(103);
                        return;
                    }
                    faceToward(worldX, worldY, target.worldX, target.worldY, 8);
                    // Kind 7 with no enemy at least 120 pixels away uses frame 18 and must be
                    // within 32 pixels; other cases pick one of the row's attack frames at random.
                    if(findEnemy() == null && getKind() == 7)
                    {
                        if(1024 < Game.fromFixed(worldX - target.worldX) * Game.fromFixed(worldX - target.worldX) + Game.fromFixed(worldY - target.worldY) * Game.fromFixed(worldY - target.worldY))
                        {
                            setState(103);
                            return;
                        }
                        int f = advance(18);
                        sprite.setAnimation(f, 1);
                        Game.playSound(29);
                    } else
                    {
                        int ki = getKindIndex();
                        int f = advance(actionTable[ki * 10 + Gfx.random(5, 8)]);
                        sprite.setAnimation(f, 1);
                        if(Game.currentSoundId != 44)
                            Game.playSound(getAttackSound());
                    }
                    // Lock-on for type 20 attackers while no lock or locked hit is pending: the
                    // first attack ever locks and shows hint 474, later ones lock with the row's
                    // column 9 percent chance. Locking makes this actor focusActor and turns HUD
                    // button 83 on.
                    if(!targetLocked && !pendingHitFlag && type == 20)
                    {
                        if(firstTargetFlag)
                        {
                            firstTargetFlag = false;
                            targetLocked = true;
                            Game.setHudButton(83, true);
                            focusActor = this;
                            Game.showHint(474, 10, 2, false);
                            announced = true;
                        } else
                        {
                            int roll = Gfx.random(0, 100);
                            int cutoff;
                            if(type == 20)
                            {
                                int ki = getKindIndex();
                                cutoff = actionTable[ki * 10 + 9];
                            } else
                            {
                                cutoff = 0;
                            }
                            if(roll < cutoff)
                            {
                                targetLocked = true;
                                Game.setHudButton(83, true);
                                focusActor = this;
                            }
                        }
                        stepCounter = 0;
                    }
                }
                if(phase != 2)
                    break;
                if(target != null && target.state == 116)
                {
                    if(1024 < Game.fromFixed(worldX - target.worldX) * Game.fromFixed(worldX - target.worldX) + Game.fromFixed(worldY - target.worldY) * Game.fromFixed(worldY - target.worldY))
                    {
                        setState(117);
                        return;
                    }
                    setState(119);
                    return;
                }
                // The locked actor shows the hit effect and popup at the row's column 8 step while
                // a locked hit is pending.
                if(this == focusActor)
                {
                    int threshold;
                    if(type == 20)
                    {
                        int ki = getKindIndex();
                        threshold = actionTable[ki * 10 + 8];
                    } else
                    {
                        threshold = 0;
                    }
                    if(stepCounter == threshold && pendingHitFlag)
                    {
                        Game.showHitEffect(target);
                        Game.showPopup(Gfx.getText(102), target.worldX, target.worldY - 50, Game.popupColor, 5);
                    }
                }
                if(target.isDead())
                {
                    setState(102);
                    return;
                }
                // The hit only lands once the attack animation has finished.
                if(!sprite.isDone())
                    break;
                if(getKind() == 7 && getBaseFrame() != 18)
                {
                    Actor spark = acquire();
                    spark.type = 27;
                    spark.layer = 1;
                    insertInto(spark, 0);
                    spark.sprite.setSheet(Game.sheets[36]);
                    spark.sprite.setAnimation(23, 1);
                    Game.playSound(44);
                    spark.setPosition(target.worldX, target.worldY, true);
                }
                Actor victim = target;
                int attack;
                if(type == 64)
                {
                    attack = attributes[16];
                } else
                if(type == 20)
                {
                    attack = attributes[23];
                    int boost = Game.findBoost(11);
                    if(boost >= 0)
                    {
                        int item = Game.activeBoosts[boost][0];
                        attack += attack * Game.itemDefs[item][8] / 100;
                    }
                } else
                {
                    attack = 0;
                }
                int defense;
                if(victim.type == 64)
                {
                    defense = victim.attributes[17];
                } else
                if(victim.type == 20)
                {
                    defense = victim.attributes[24];
                    int boost = Game.findBoost(12);
                    if(boost >= 0)
                    {
                        int item = Game.activeBoosts[boost][0];
                        defense += defense * Game.itemDefs[item][8] / 100;
                    }
                } else
                {
                    defense = 0;
                }
                // Damage is attack x 200 / (defense + 200), with attack raised by boost 11 for a
                // type 20 attacker and defense by boost 12 for a type 20 victim. For example,
                // attack 50 and defense 50 deal 10000 / 250 = 40, or 60 as a locked hit.
                int dmg = attack * 200 / (defense + 200);
                if(pendingHitFlag && this == focusActor)
                {
                    pendingHitFlag = false;
                    dmg += dmg >> 1;
                    focusActor = null;
                }
                if(victim != null && !victim.isDead())
                    victim.damage(dmg);
                if(target.type != 20 && target.getHealth() <= 0)
                    hitEvents++;
                if(target.isDead())
                {
                    setState(102);
                    return;
                }
                // Zone slot value 2 counts hits. Repositioning kinds charge in 111 after every
                // third hit and otherwise step aside in 107; an ally that is not kind 7 swings
                // again at once on its second hit while Game.playerAttacked is set. Kinds with
                // column 1 of 0 wait in 106.
                int counter = zone.getSlotValue(this, 2);
                zone.setSlotValue(this, 2, counter + 1);
                if(getCooldown() != 0)
                {
                    if(3 <= counter + 1)
                    {
                        zone.setSlotValue(this, 2, 0);
                        setState(111);
                        return;
                    }
                    if(Game.playerAttacked)
                    {
                        if(zone.isAlly(this) && getKind() != 7 && counter == 1)
                        {
                            // attack again straight away
                            phase = 0;
                            continue;
                        }
                        setState(107);
                        return;
                    }
                    setState(107);
                    return;
                }
                setState(106);
                return;
            }
            if(phase == 3)
                drawHealth();
            return;

        case 105:
            if(phase == 0)
            {
                // State 105 runs when health reaches 0 (see damage). An actor in zone slots 30 to
                // 34, or a highlighted one on sheet 51 with animation 2, goes to 114 instead;
                // otherwise frames 94 and 95 play once each, the screen shakes and the actor turns
                // inactive.
                boolean dead = false;
                if(zone != null)
                {
                    for(int i = 30; i <= 34; i++)
                        if(zone.slots[i] == this)
                        {
                            dead = true;
                            break;
                        }

                }
                if(dead)
                {
                    setState(114);
                    return;
                }
                if(Game.battle.isHighlighted(this) && sprite.sheet == Game.sheets[51] && animation == 2)
                {
                    setState(114);
                    return;
                }
                if(target != null)
                    faceToward(worldX, worldY, target.worldX, target.worldY, 2);
                int f = advance(94);
                sprite.setAnimation(f, 1);
                Game.screenShake = true;
                Game.playSound(42);
            }
            if(phase == 2 && sprite.isDone())
            {
                if(getBaseFrame() == 94)
                {
                    int f = advance(95);
                    sprite.setAnimation(f, 1);
                    return;
                }
                active = false;
            }
            return;

        case 106:
            if(phase == 0)
            {
                int i = getKindIndex();
                // State 106 waits a random number of steps between the row's columns 3 and 4, then
                // swings again in 104.
                attackDelay = Gfx.random(actionTable[i * 10 + 3], actionTable[i * 10 + 4]);
                faceToward(worldX, worldY, target.worldX, target.worldY, 8);
                int f = advance(0);
                sprite.setAnimation(f, -1);
            }
            if(phase == 2 && stepCounter >= attackDelay)
                setState(104);
            if(phase == 3)
                drawHealth();
            return;

        case 107:
            if(phase == 0)
            {
                // State 107 steps to a tile near the stored one: first a Gfx.random(-1, 2) offset
                // per axis, and when that tile holds an ally or enemy or is cut off, the first
                // free tile of a 3 by 3 scan starting at (-1, -1). With none free it waits in 106;
                // on arrival too.
                int p[] = new int[2];
                p[0] = zone.getSlotValue(this, 0);
                p[1] = zone.getSlotValue(this, 1);
                int tx = p[0] + Gfx.random(-1, 2);
                int ty = p[1] + Gfx.random(-1, 2);
                int dest[];
                if(!Zone.isOccupied(tx, ty, zone.allies) && !Zone.isOccupied(tx, ty, zone.enemies) && !Zone.isPathBlocked(p[0], p[1], tx, ty))
                {
                    Game.tileToPixel(tx, ty, p);
                    p[0] = Game.toFixed(p[0]);
                    p[1] = Game.toFixed(p[1]);
                    dest = p;
                } else
                {
                    boolean found = false;
                    for(int dx = -1; dx <= 1; dx++)
                    {
                        for(int dy = -1; dy <= 1; dy++)
                        {
                            tx = p[0] + dx;
                            ty = p[1] + dy;
                            if(Zone.isOccupied(tx, ty, zone.allies) || Zone.isOccupied(tx, ty, zone.enemies) || Zone.isPathBlocked(p[0], p[1], tx, ty))
                                continue;
                            found = true;
                            break;
                        }

                        if(found)
                            break;
                    }

                    if(found)
                    {
                        Game.tileToPixel(tx, ty, p);
                        p[0] = Game.toFixed(p[0]);
                        p[1] = Game.toFixed(p[1]);
                        dest = p;
                    } else
                    {
                        dest = null;
                    }
                }
                if(dest == null)
                {
                    setState(106);
                    return;
                }
                targetX = dest[0];
                targetY = dest[1];
                path = null;
                Game.worldToTile(Game.fromFixed(worldX), Game.fromFixed(worldY), Game.rect);
                boolean startBlocked = Game.isBlockedTile(Game.rect[0], Game.rect[1]);
                Game.worldToTile(Game.fromFixed(targetX), Game.fromFixed(targetY), Game.rect);
                boolean endBlocked = Game.isBlockedTile(Game.rect[0], Game.rect[1]);
                if(startBlocked || endBlocked)
                    return;
                computePath(worldX, worldY, targetX, targetY);
            }
            if(phase == 2 && Zone.stepTowards(this, targetX, targetY, 10, 12))
            {
                setState(106);
                return;
            }
            if(phase == 3)
                drawHealth();
            return;

        case 108:
            if(phase == 0)
            {
                faceToward(worldX, worldY, target.worldX, target.worldY, 8);
                int f = advance(0);
                sprite.setAnimation(f, -1);
            }
            if(phase == 2)
            {
                // State 108 waits facing the target: a target also in 108 sends it chasing in 103,
                // and being within 32 pixels makes it attack in 104; the later check wins when
                // both hold.
                int dist2 = Game.fromFixed(worldX - target.worldX) * Game.fromFixed(worldX - target.worldX) + Game.fromFixed(worldY - target.worldY) * Game.fromFixed(worldY - target.worldY);
                if(target.state == 108)
                    setState(103);
                if(1024 >= dist2)
                    setState(104);
            }
            if(phase == 3)
                drawHealth();
            return;

        case 109:
            // State 109 goes back to 101 on its next update.
            if(phase == 2)
                setState(101);
            if(phase == 3)
                drawHealth();
            return;

        case 110:
            if(phase == 0)
            {
                // State 110, which retreatGuards sets, faces a living target or falls back to 100,
                // and attacks again after more than 72 steps.
                if(target != null && !target.isDead())
                    faceToward(worldX, worldY, target.worldX, target.worldY, 8);
                else
                    setState(100);
                int f = advance(0);
                sprite.setAnimation(f, -1);
            }
            if(phase == 2 && stepCounter > 72)
                setState(104);
            if(phase == 3)
                drawHealth();
            return;

        case 111:
            if(phase == 0)
            {
                // State 111 charges at where the target stood on entry and attacks after arriving
                // or after 10 steps.
                targetX = target.worldX;
                targetY = target.worldY;
            }
            if(phase == 2)
            {
                boolean withinRange = false;
                if(Zone.stepTowards(this, targetX, targetY, 10, 12))
                    withinRange = true;
                if(stepCounter > 10 || withinRange)
                {
                    faceToward(worldX, worldY, target.worldX, target.worldY, 8);
                    int f = advance(0);
                    sprite.setAnimation(f, -1);
                    setState(104);
                    Game.worldToTile(Game.fromFixed(worldX), Game.fromFixed(worldY), Game.rect);
                    zone.setSlotValue(this, 0, Game.rect[0]);
                    zone.setSlotValue(this, 1, Game.rect[1]);
                }
            }
            if(phase == 3)
                drawHealth();
            return;

        case 112:
            if(phase == 0)
            {
                // States 112 and 113 throw at the last living enemy once the wind-up frame 64
                // finishes: a pooled type 26 actor starting Game.toFixed(70) above, with the arc
                // start Game.toFixed(40) above in extra[1] and extra[2] and the effect kind, 0 or
                // 1, in extra[0]; tick applies the effect when it lands.
                Game.playSound(49);
                int tp[] = findEnemyPos();
                // (0,0) stands for "no living enemy" from findEnemyPos. Note that the wind-up
                // still plays after setState.
                if(tp[0] == tp[1] && tp[0] == 0)
                    setState(104);
                faceToward(worldX, worldY, tp[0], tp[1], 8);
                int f = advance(64);
                sprite.setAnimation(f, 1);
            }
            if(phase == 2 && sprite.isDone())
            {
                Game.screenShake = true;
                Game.playSound(44);
                Actor bullet = acquire();
                bullet.type = 26;
                bullet.layer = 1;
                insertInto(bullet, 0);
                bullet.sprite.setSheet(Game.sheets[36]);
                bullet.sprite.setAnimation(32, -1);
                int tp[] = findEnemyPos();
                bullet.setPosition(worldX, worldY - Game.toFixed(70), true);
                bullet.targetX = tp[0];
                bullet.targetY = tp[1];
                bullet.extra[0] = 0;
                bullet.extra[1] = worldX;
                bullet.extra[2] = worldY - Game.toFixed(40);
                setState(104);
            }
            if(phase == 3)
                drawHealth();
            return;

        case 113:
            if(phase == 0)
            {
                Game.playSound(49);
                int tp[] = findEnemyPos();
                if(tp[0] == tp[1] && tp[0] == 0)
                    setState(104);
                faceToward(worldX, worldY, tp[0], tp[1], 8);
                int f = advance(64);
                sprite.setAnimation(f, 1);
            }
            if(phase == 2 && sprite.isDone())
            {
                Game.playSound(44);
                Actor bullet = acquire();
                bullet.type = 26;
                bullet.layer = 1;
                insertInto(bullet, 0);
                bullet.sprite.setSheet(Game.sheets[36]);
                bullet.sprite.setAnimation(33, 1);
                int tp[] = findEnemyPos();
                bullet.setPosition(worldX, worldY - Game.toFixed(70), true);
                bullet.targetX = tp[0];
                bullet.targetY = tp[1];
                bullet.extra[0] = 1;
                bullet.extra[1] = worldX;
                bullet.extra[2] = worldY - Game.toFixed(40);
                setState(104);
            }
            if(phase == 3)
                drawHealth();
            return;

        case 114:
            if(phase == 0)
            {
                // State 114 heads for zone slot 76, or 35 on map 53, then goes to 115; an empty
                // slot skips the setup.
                int idx = 76;
                if(zone.mapId == 53)
                    idx = 35;
                Actor a = zone.slots[idx];
                Gfx.log();
                if(a == null)
                    return;
                targetX = a.worldX;
                targetY = a.worldY;
                Game.worldToTile(Game.fromFixed(worldX), Game.fromFixed(worldY), Game.rect);
                boolean startBlocked = Game.isBlockedTile(Game.rect[0], Game.rect[1]);
                Game.worldToTile(Game.fromFixed(targetX), Game.fromFixed(targetY), Game.rect);
                boolean endBlocked = Game.isBlockedTile(Game.rect[0], Game.rect[1]);
                if(startBlocked || endBlocked)
                {
                    setState(115);
                    return;
                }
            }
            if(phase == 2)
                setState(115);
            return;

        case 115:
            if(phase == 0)
            {
                // State 115 shows the base frame and turns inactive on its next update.
                int f = advance(0);
                sprite.setAnimation(f, -1);
            }
            if(phase == 2)
                active = false;
            return;

        case 116:
            if(phase == 0)
            {
                // State 116 faces the target and waits; attackers seeing it switch to 117 or 119.
                faceToward(worldX, worldY, target.worldX, target.worldY, 8);
                int f = advance(0);
                sprite.setAnimation(f, -1);
            }
            if(phase == 3)
                drawHealth();
            return;

        case 117:
            if(phase == 0)
            {
                // State 117 approaches a point up to 64 units off the target, kept in offsetX and
                // offsetY so the goal moves with the target; on arrival it waits in 119 and
                // restarts the target's stepCounter.
                offsetX = Gfx.random(-64, 64);
                offsetY = Gfx.random(-64, 64);
                targetX = target.worldX + offsetX;
                targetY = target.worldY + offsetY;
                Game.worldToTile(Game.fromFixed(worldX), Game.fromFixed(worldY), Game.rect);
                boolean startBlocked = Game.isBlockedTile(Game.rect[0], Game.rect[1]);
                Game.worldToTile(Game.fromFixed(targetX), Game.fromFixed(targetY), Game.rect);
                boolean endBlocked = Game.isBlockedTile(Game.rect[0], Game.rect[1]);
                if(startBlocked || endBlocked)
                    return;
                computePath(worldX, worldY, targetX, targetY);
            }
            if(phase == 2)
            {
                targetX = target.worldX + offsetX;
                targetY = target.worldY + offsetY;
                boolean withinAttack = 1024 >= Game.fromFixed(worldX - targetX) * Game.fromFixed(worldX - targetX) + Game.fromFixed(worldY - targetY) * Game.fromFixed(worldY - targetY);
                if(!withinAttack && Zone.stepTowards(this, targetX, targetY, 10, 12))
                {
                    withinAttack = true;
                    setState(119);
                }
                if(withinAttack)
                {
                    faceToward(worldX, worldY, target.worldX, target.worldY, 8);
                    int f = advance(0);
                    sprite.setAnimation(f, -1);
                    setState(119);
                    target.stepCounter = 0;
                    Game.worldToTile(Game.fromFixed(worldX), Game.fromFixed(worldY), Game.rect);
                    zone.setSlotValue(this, 0, Game.rect[0]);
                    zone.setSlotValue(this, 1, Game.rect[1]);
                }
            }
            if(phase == 3)
                drawHealth();
            return;

        case 118:
            if(phase == 0)
            {
                faceToward(worldX, worldY, target.worldX, target.worldY, 8);
                int f = advance(15);
                sprite.setAnimation(f, -1);
            }
            // State 118 holds until Game.dialogEndTime, then returns to 100, closes the dialog and
            // sends a target in 116 to 115.
            if(phase == 2 && System.currentTimeMillis() > Game.dialogEndTime)
            {
                setState(100);
                if(Game.dialogShowing)
                    Game.showDialog(false);
                if(target != null && target.state == 116)
                    target.setState(115);
            }
            if(phase == 3)
                drawHealth();
            return;

        case 119:
            if(phase == 0)
            {
                faceToward(worldX, worldY, target.worldX, target.worldY, 8);
                int f = advance(0);
                sprite.setAnimation(f, -1);
            }
            // Once every living ally waits in 118 or 119, this one enters 118 and, if no dialog is
            // up, starts the capture dialog for five seconds.
            if(phase == 2 && allClear())
            {
                setState(118);
                if(!Game.dialogShowing)
                {
                    Game.startCaptureDialog(target);
                    Game.dialogEndTime = System.currentTimeMillis() + 5000L;
                }
            }
            if(phase == 3)
                drawHealth();
            break;

        default:
            break;
        }
    }

    /**
     * Stores the current state as building value 7 and, except in states 15 and 16, the previous
     * state as value 12; a negative slot is ignored.
     */
    private void recordState(int slot)
    {
        if(slot >= 0)
        {
            if(state != 15 && state != 16)
                Game.setBuildingValue(slot, 12, prevState);
            Game.setBuildingValue(slot, 7, state);
        }
    }

    /**
     * Sets building value 5 to the building duration in milliseconds.
     */
    public final void resetTimer()
    {
        short slot = attributes[19];
        int reset = Game.buildingDuration(slot) * 1000;
        Game.setBuildingValue(slot, 5, reset);
    }

    /**
     * Saves (id, state) in Game.actorStates, reusing this id's row or allocating a new one.
     */
    private void syncSlot()
    {
        int found = Game.findActorState(id);
        if(found >= 0)
        {
            Game.actorStates[found][1] = state;
            return;
        }
        found = Game.allocActorState();
        Game.actorStates[found][0] = id;
        Game.actorStates[found][1] = state;
    }

    /**
     * Stops the actor and sets the pose for actions 40, 41, 42 and 44 by sheet attributes[5]. For
     * 40 and 44, an attributes[7] from 0 to 7 gives frame 0 for the facing on sheets 51, 52, 59
     * and 60 and nothing on others, while any other attributes[7] is used directly as the
     * animation. Actions 41 and 42 use per-sheet base frames; unlisted sheets keep the current
     * animation.
     */
    private void setFrame(int action)
    {
        velX = 0;
        velY = 0;
        int f = -1;
        switch(action)
        {
        case 40:
        case 44:
            if(attributes[7] >= 0 && attributes[7] <= 7)
            {
                switch(attributes[5])
                {
                case 51:
                    f = advance(0);
                    break;

                case 52:
                    f = advance(0);
                    break;

                case 59:
                    f = advance(0);
                    break;

                case 60:
                    f = advance(0);
                    break;
                }
                break;
            }
            f = attributes[7];
            break;

        case 41:
            switch(attributes[5])
            {
            case 51:
                f = advance(5);
                break;

            case 52:
                f = advance(5);
                break;

            case 59:
                f = advance(8);
                break;

            case 60:
                f = advance(8);
                break;
            }
            break;

        case 42:
            switch(attributes[5])
            {
            case 51:
                f = advance(10);
                break;

            case 52:
                f = advance(5);
                break;

            case 59:
                f = advance(36);
                break;

            case 60:
                f = advance(36);
                break;
            }
            break;
        }
        if(f != -1)
            sprite.setAnimation(f, -1);
    }

    /**
     * Fighter kind: attributes[18] for type 64, the category of the item in attributes[19] for
     * type 20, and 3 otherwise.
     */
    private int getKind()
    {
        if(type == 64)
            return attributes[18];
        if(type == 20)
        {
            short item = attributes[19];
            if(item >= 0)
                return Game.itemDefs[item][3];
            else
                return 3;
        } else
        {
            return 3;
        }
    }

    /**
     * Row of actionTable whose column 0 equals the kind; unknown kinds use row 0. For example,
     * kind 7 gives row 4.
     */
    private int getKindIndex()
    {
        int kind = getKind();
        for(int i = 0; i < actionTable.length / 10; i++)
            if(kind == actionTable[i * 10])
                return i;

        return 0;
    }

    /**
     * Column 1 of the row: 0 for kinds 3 and 4, 1 for kinds 5 to 8.
     */
    private int getCooldown()
    {
        int idx = getKindIndex();
        return actionTable[idx * 10 + 1];
    }

    /**
     * Sound id for an attack: type 20 goes by the item's value [2] when its [1] is 26, other types
     * by kind; 29 is the fallback.
     */
    private int getAttackSound()
    {
        int sound = 29;
        if(type == 20)
        {
            short item = attributes[19];
            if(item >= 0)
            {
                short category = Game.itemDefs[item][1];
                short sub = Game.itemDefs[item][2];
                if(26 == category)
                    switch(sub)
                    {
                    case 17:
                    case 20:
                        sound = 29;
                        break;

                    case 18:
                        sound = 29;
                        break;

                    case 21:
                        sound = 50;
                        break;

                    case 22:
                    case 23:
                        sound = 51;
                        break;

                    case 30:
                        sound = 51;
                        break;

                    case 31:
                        sound = 51;
                        break;

                    case 35:
                        sound = 51;
                        break;

                    default:
                        sound = 29;
                        break;
                    }
                else
                    sound = 29;
            } else
            {
                sound = 29;
            }
        } else
        {
            int kind = getKind();
            if(kind >= 0)
                switch(kind)
                {
                case 3:
                case 4:
                    sound = 29;
                    break;

                case 5:
                    sound = 50;
                    break;

                case 6:
                    sound = 62;
                    break;

                case 7:
                    sound = 71;
                    break;

                case 8:
                    sound = 74;
                    break;

                default:
                    sound = 29;
                    break;
                }
            else
                sound = 29;
        }
        return sound;
    }

    /**
     * The attack sound with 50 replaced by 51.
     */
    public final int getAction()
    {
        int action = getAttackSound();
        if(50 == action)
            action = 51;
        return action;
    }

    /**
     * skillTable entry for the kind's row; kind 7 gives 98.
     */
    public final int getSoundId()
    {
        int idx = getKindIndex();
        return skillTable[idx];
    }

    /**
     * Current health lives in attributes[24] for type 64 and [22] for type 20; other types report
     * 0.
     */
    public final int getHealth()
    {
        if(type == 64)
            return attributes[24];
        if(type == 20)
            return attributes[22];
        else
            return 0;
    }

    public final int getMaxHealth()
    {
        if(type == 64)
            return attributes[15];
        if(type == 20)
            return attributes[14];
        else
            return 0;
    }

    /**
     * Clamps to 0..maximum: 150 with a maximum of 120 stores 120, and -5 stores 0. Other types are
     * ignored.
     */
    public final void setHealth(int amount)
    {
        amount = Math.max(0, amount);
        if(type == 64)
            attributes[24] = (short)Math.min(amount, getMaxHealth());
        else
        if(type == 20)
            attributes[22] = (short)Math.min(amount, getMaxHealth());
    }

    /**
     * Applies damage and, at 0 health, starts state 105. When the last enemy falls the victim
     * enters 116 and Game.onEnemiesDefeated runs; when the last ally falls, HUD buttons 68 to 70
     * and some sprites are hidden. A fallen type 20 other than the first hero gets attributes[12]
     * set to 1 if it is among Game.heroes and 0 otherwise, after Game.onHeroKnockedOut when it was
     * 2.
     */
    private void damage(int dmg)
    {
        setHealth(getHealth() - dmg);
        if(type == 20 && getHealth() > 0 && Gfx.random(0, 100) < 15)
            Game.playSound(54);
        if(getHealth() > 0)
            return;
        // Losing the locked actor releases the lock and HUD button 83.
        if(this == focusActor)
        {
            targetLocked = false;
            Game.setHudButton(83, false);
        }
        setState(105);
        if(type != 20)
        {
            if(Zone.isDefeated(zone.enemies))
            {
                setState(116);
                Game.onEnemiesDefeated();
            }
            return;
        }
        if(Zone.isDefeated(zone.allies))
        {
            Game.setHudButton(68, false);
            Game.setHudButton(69, false);
            Game.setHudButton(70, false);
            Game.setSpriteVisible(50, 37, false);
            Game.setSpriteVisible(50, 0, false);
            Game.setSpriteVisible(50, 1, false);
            Game.setSpriteVisible(50, 13, false);
            Game.setSpriteVisible(50, 25, false);
        }
        if(this == Game.heroes[0])
            return;
        if(attributes[12] == 2)
            Game.onHeroKnockedOut(this);
        attributes[12] = 0;
        for(int i = 0; i < Game.heroes.length; i++)
        {
            if(this != Game.heroes[i])
                continue;
            attributes[12] = 1;
            return;
        }

    }

    /**
     * Dead means no health and state 105, 114 or 115; at 0 health in any other state the actor
     * still counts as alive.
     */
    public final boolean isDead()
    {
        if(getHealth() <= 0 && (state == 105 || state == 114 || state == 115))
            return true;
        else
            return false;
    }

    /**
     * Sends the first living actor in battle slots 6 to 10 into 112; defendNearby does the same
     * with 113.
     */
    public static void attackNearby()
    {
        Actor npcs[] = Game.battle.slots;
        for(int i = 6; i <= 10; i++)
        {
            if(npcs[i] == null || npcs[i].isDead())
                continue;
            npcs[i].setState(112);
            break;
        }

    }

    public static void defendNearby()
    {
        Actor npcs[] = Game.battle.slots;
        for(int i = 6; i <= 10; i++)
        {
            if(npcs[i] == null || npcs[i].isDead())
                continue;
            npcs[i].setState(113);
            break;
        }

    }

    /**
     * Restores every living ally in slots 0 to 4 to full health.
     */
    public static void healAll()
    {
        Actor players[] = Game.battle.allies;
        for(int i = 0; i < 5; i++)
        {
            if(players[i] == null || players[i].isDead())
                continue;
            players[i].setHealth(players[i].getMaxHealth());
        }

    }

    /**
     * First living actor on the other side, enemies for an ally and allies otherwise, at least 120
     * pixels away (14400 is 120 squared); null when none.
     */
    private Actor findEnemy()
    {
        Actor list[] = zone.isAlly(this) ? zone.enemies : zone.allies;
        for(int i = 0; i < 5; i++)
        {
            if(list[i] == null || list[i].isDead())
                continue;
            Actor a = list[i];
            int x1 = Game.fromFixed(worldX);
            int y1 = Game.fromFixed(worldY);
            int x2 = Game.fromFixed(a.worldX);
            int y2 = Game.fromFixed(a.worldY);
            if((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) >= 14400)
                return list[i];
        }

        return null;
    }

    /**
     * Draws a 16-pixel bar 8 pixels left of and 70 above the anchor: black border, grey background
     * and a fill, blue for a highlighted actor and green otherwise, at least 1 pixel wide while
     * health remains. For example, 30 of 120 fills 4 pixels and 5 of 120 fills 1.
     */
    private void drawHealth()
    {
        int x = screenX - 8;
        int y = screenY - 70;
        if(attributes[13] == 3 && zone == null)
            return;
        int color = zone.isHighlighted(this) ? 255 : 65280;
        int w = 16 * getHealth() / getMaxHealth();
        if(w == 0 && getHealth() > 0)
            w = 1;
        Gfx.graphics.setColor(0);
        Gfx.fillRect(Gfx.graphics, x - 1, y - 1, 18, 4);
        Gfx.graphics.setColor(0x9d9d9d);
        Gfx.fillRect(Gfx.graphics, x, y, 16, 2);
        Gfx.graphics.setColor(color);
        Gfx.fillRect(Gfx.graphics, x, y, w, 2);
    }

    /**
     * Restores the start values of the shared lock state.
     */
    public static void resetFlags()
    {
        firstTargetFlag = true;
        pendingHitFlag = false;
        targetLocked = false;
        focusActor = null;
        announced = false;
    }

    /**
     * Undoes advance for the sprite's current frame: it removes the facing's offset and clears the
     * mirror bit. For example, frame 44 with facing 6 gives 40. Frames 16, 19, 63 and 120 step
     * back by one, and frame 70 is returned as it is.
     */
    private int getBaseFrame()
    {
        int frame = sprite.animIndex;
        flags &= ~1;
        if(facing > 7)
            return frame;
        switch(frame)
        {
        case 70:
            return frame;

        case 16:
        case 19:
        case 63:
        case 120:
            return frame - 1;
        }
        if(facing == 2)
            return frame - 2;
        if(facing == 3)
            return frame;
        if(facing == 4 || facing == 5)
            return frame - 3;
        if(facing == 6 || facing == 7)
            return frame - 4;
        else
            return frame;
    }

    /**
     * Position of the living enemy with the highest slot index, since the loop keeps the last
     * match; (0, 0) when none lives.
     */
    private static int[] findEnemyPos()
    {
        int pos[] = new int[2];
        Actor enemies[] = Game.battle.enemies;
        for(int i = 0; i < 5; i++)
        {
            if(enemies[i] == null || enemies[i].isDead())
                continue;
            pos[0] = enemies[i].worldX;
            pos[1] = enemies[i].worldY;
        }

        return pos;
    }

    /**
     * True when every living ally is in 118 or 119, including when none lives.
     */
    private boolean allClear()
    {
        Actor allies[] = zone.allies;
        for(int i = 0; i < 5; i++)
        {
            if(allies[i] == null || allies[i].isDead())
                continue;
            if(allies[i].state != 119 && allies[i].state != 118)
                return false;
        }

        return true;
    }

    // phase: 1 = leave, 2 = update, 3 = draw, 6 = interact, 8/9 = hover on/off
    public final int tick(int phase, int mode)
    {
        // Inactive actors draw nothing.
        if(phase == 3 && !active)
            return -1;
        // The update phase first advances the sprite animation.
        if(phase == 2)
            flushSprite();
        int result = -1;
        // Only these actors are handled: types 20 to 22, any actor in a battle state, and active
        // actors on screen. stepCounter counts every call that gets through, whatever the phase.
        if(type == 21 || type == 20 || type == 22 || state >= 100 && state <= 140 || active && clipped)
        {
            stepCounter++;
            switch(type)
            {
            case -1:
                // Type -1 is unlinked on its update.
                if(phase == 2)
                    remove();
                result = -1;
                break;

            case 20:
                if(phase == 2)
                {
                    if(!updating)
                        break;
                    if(moveDelay > 0)
                        moveDelay -= Gfx.frameTime;
                    // isPaused holds battle actors during a paused tutorial battle.
                    if(!isPaused())
                        runState(state, 2);
                    updateScreenPos();
                }
                if(phase == 3)
                {
                    if(active)
                    {
                        // The actor in battle slot 6 gets the cursor marker, placed at the bottom
                        // centre of its rectangle while it plays animation 96.
                        if(zone != null && zone.slots[6] == this)
                        {
                            if(sprite.animIndex == 96)
                            {
                                getScreenBounds(Game.rect, true);
                                showCursor(Game.rect[0] + Game.rect[2] >> 1, Game.rect[3]);
                            } else
                            {
                                showCursor(screenX, screenY);
                            }
                        }
                        if(this != Game.heroes[0] || zone == null)
                            drawBar(screenX, screenY);
                        sprite.sheet.setSkin(animation);
                        sprite.variant = frame;
                        sprite.x = screenX;
                        sprite.y = screenY;
                        sprite.draw();
                        runState(state, 3);
                        // Sounds tied to animation frames: 117 at frame 7 and 118 at frame 4 play
                        // 76, and 116 at frame 4 plays 22.
                        if(sprite.animIndex == 117 && sprite.frameIndex == 7)
                            Game.playSound(76);
                        if(sprite.animIndex == 118 && sprite.frameIndex == 4)
                            Game.playSound(76);
                        if(sprite.animIndex == 116 && sprite.frameIndex == 4)
                            Game.playSound(22);
                    }
                    runState(state, 3);
                }
                result = -1;
                break;

            case 21:
                if(phase == 2)
                {
                    updateScreenPos();
                    // State 31 ends a flown item; the actor unlinks itself here.
                    if(state == 31)
                    {
                        remove();
                        result = -1;
                        break;
                    }
                    if(moveDelay > 0)
                        moveDelay -= Gfx.frameTime;
                    runState(state, 2);
                }
                if(phase == 3 && state != 31)
                    Game.sheets[modelIndex].drawSequence(Gfx.graphics, sequence, screenX, screenY, 0, 0, 0);
                // Tapping a dropped item in state 32 or 33 sends it to the HUD at once, unless a
                // menu is open or the game state is 43.
                if(phase == 6 && (state == 32 || state == 33) && !Game.isMenuOpen() && Game.currentState != 43)
                {
                    startHarvest();
                    result = 0;
                } else
                if(phase == 8)
                    result = 0;
                else
                    result = -1;
                break;

            case 22:
                if(phase == 1)
                {
                    // Type 22 restores the tiles it covered when left (phase 1) and refreshes the
                    // tiles under its new footprint on each update.
                    updateTiles(true);
                    tileCache = null;
                }
                if(phase == 2)
                {
                    runState(state, 2);
                    updateTiles(false);
                    updateScreenPos();
                }
                if(phase == 3)
                {
                    sprite.sheet.setSkin(animation);
                    sprite.variant = frame;
                    sprite.x = screenX;
                    sprite.y = screenY;
                    if(sprite.sheet == Game.sheets[51])
                        drawBar(screenX, screenY);
                    sprite.draw();
                    runState(state, 3);
                }
                if(phase == 6 && mode == 16 && Game.battle.isHighlighted(this))
                    Game.playerAttacked = true;
                result = -1;
                break;

            case 23:
                if(phase == 3)
                {
                    // blink while the event timer is running out
                    if(Game.eventTimer <= 7500 && Game.eventTimer / 500 % 2 == 0)
                    {
                        result = -1;
                        break;
                    }
                    // The overlay uses animation 9 plus animIndex mod 3 and is clipped to the
                    // share of the rectangle matching the elapsed part of 30000 ms, so a timer of
                    // 15000 over a rectangle 40 pixels high shows 20 pixels.
                    sprite.x = screenX;
                    sprite.y = screenY;
                    sprite.draw();
                    if(extraSprite == null)
                        extraSprite = new Renderable(sprite.sheet, screenX, screenY);
                    extraSprite.setAnimation(9 + sprite.animIndex % 3, -1);
                    extraSprite.x = screenX;
                    extraSprite.y = screenY;
                    getScreenBounds(Game.rect, true);
                    int fillH = (Game.rect[3] - Game.rect[1]) * (30000 - Game.eventTimer) / 30000;
                    int fillW = Game.rect[2] - Game.rect[0];
                    int clipX = Gfx.getClipX(Gfx.graphics);
                    int clipY = Gfx.getClipY(Gfx.graphics);
                    int clipW = Gfx.getClipWidth(Gfx.graphics);
                    int clipH = Gfx.getClipHeight(Gfx.graphics);
                    Gfx.setClip(Gfx.graphics, Game.rect[0], Game.rect[1] - 2, fillW, fillH + 4);
                    extraSprite.draw();
                    Gfx.setClip(Gfx.graphics, clipX, clipY, clipW, clipH);
                }
                if(phase == 8)
                {
                    // Phase 8 switches to the animation 15 entries on with variant 1; phase 9
                    // switches back and then acts on the portal, whose index is animIndex >> 1.
                    int anim = sprite.animIndex;
                    if(anim < 15)
                        anim += 15;
                    sprite.setAnimation(anim, -1);
                    sprite.variant = 1;
                    result = 0;
                } else
                if(phase == 9)
                {
                    int anim = sprite.animIndex;
                    if(anim >= 15)
                        anim -= 15;
                    sprite.setAnimation(anim, -1);
                    sprite.variant = 0;
                    // The portal works unless the tutorial has lock 3 set and no portal task
                    // matches.
                    if(!Game.isTutorial() || !Game.tutorialLocks[3] || Game.findPortalTask(sprite.animIndex >> 1) >= 0)
                    {
                        // Animation 3 costs twice the stage npc's npcDefs[5] of resource 4;
                        // without enough, error screen 44 opens with title 152.
                        if(3 == sprite.animIndex)
                        {
                            int npc = Game.npcIndexOf(Game.battle.stageNpc);
                            short cost = Game.npcDefs[npc][5];
                            Game.battle.progress[3] = (byte)Game.portalIndex(this);
                            Game.travelMode = 1;
                            if(!Game.trySpend(4, cost << 1))
                            {
                                Game.playSound(30);
                                Game.rememberScreen(Game.getScreen());
                                Game.setScreen(44);
                                Game.errorTitleId = 152;
                                Game.errorReturnScreen = Game.getScreen();
                                Game.errorPending = true;
                                result = -1;
                                break;
                            }
                            Game.playSound(63);
                            Game.startTravel();
                        } else
                        {
                            Game.playSound(63);
                            Game.battle.progress[3] = (byte)Game.portalIndex(this);
                            // Animation 1 sets travel mode 0 and animation 8 mode 2. On the first
                            // trip, animation 1, and animation 8 with progress[5] not 1, show
                            // message 589 on screen 34 first; otherwise travel starts directly.
                            if(1 == sprite.animIndex)
                                Game.travelMode = 0;
                            else
                            if(8 == sprite.animIndex)
                                Game.travelMode = 2;
                            if(Game.firstTrip && Game.isTravelComplete())
                                Game.firstTrip = false;
                            if(Game.firstTrip)
                            {
                                if(1 == sprite.animIndex)
                                {
                                    Game.tripConfirmed = false;
                                    Game.messageId = 589;
                                    Game.fadeToScreen(34);
                                    Game.firstTrip = false;
                                } else
                                if(8 == sprite.animIndex)
                                    if(Game.battle.progress[5] != 1)
                                    {
                                        Game.tripConfirmed = false;
                                        Game.messageId = 589;
                                        Game.fadeToScreen(34);
                                        Game.firstTrip = false;
                                    } else
                                    {
                                        Game.startTravel();
                                    }
                            } else
                            {
                                Game.startTravel();
                            }
                        }
                        int task;
                        // A matching tutorial task is marked done and the action marker removed.
                        if(Game.isTutorial() && (task = Game.findPortalTask(sprite.animIndex >> 1)) >= 0)
                        {
                            Game.tutorialTasks[task][4] = 1;
                            hasAction = false;
                        }
                        result = 0;
                    } else
                    {
                        Game.playSound(63);
                        result = -1;
                    }
                } else
                {
                    result = -1;
                }
                break;

            case 26:
                // Type 26 is a projectile. On landing it leaves a spark and, while allies remain,
                // kind 0 takes half the maximum health of each enemy and kind 1 sends them to 110,
                // then buttons 0 and 1 are enabled again. The projectile unlinks itself and goes
                // back to the pool.
                if(phase == 2 && Zone.flyTowards(this, targetX, targetY))
                {
                    Actor spark = acquire();
                    spark.type = 27;
                    spark.layer = 1;
                    insertInto(spark, 0);
                    // zone is set to the battle before the effects read zone.allies.
                    zone = Game.battle;
                    spark.sprite.setSheet(Game.sheets[36]);
                    spark.setPosition(worldX, worldY, true);
                    if(extra[0] == 0)
                    {
                        spark.sprite.setAnimation(23, 1);
                        if(!Zone.isDefeated(zone.allies))
                        {
                            damageGuards();
                            Game.setButtonEnabled(0, true);
                            Game.setButtonEnabled(1, true);
                        }
                    } else
                    if(extra[0] == 1)
                    {
                        spark.sprite.setAnimation(31, 1);
                        if(!Zone.isDefeated(zone.allies))
                        {
                            retreatGuards();
                            Game.setButtonEnabled(0, true);
                            Game.setButtonEnabled(1, true);
                        }
                    }
                    remove();
                    release(this);
                }
                if(phase == 3)
                {
                    // The drawn lift is 60 x Gfx.sin(64 - 128 x covered / total), where covered
                    // and total are distances from the arc start; with 64 a quarter turn, the
                    // angle is 64 with nothing covered, 0 halfway and -64 at the target.
                    int startX = extra[1];
                    int startY = extra[2];
                    int done = Game.fromFixed(worldX - startX) * Game.fromFixed(worldX - startX) + Game.fromFixed(worldY - startY) * Game.fromFixed(worldY - startY);
                    int total = Game.fromFixed(startX - targetX) * Game.fromFixed(startX - targetX) + Game.fromFixed(startY - targetY) * Game.fromFixed(startY - targetY);
                    // arc height of the thrown projectile
                    int lift = Game.fromFixed(60 * Gfx.sin(64 - 128 * Gfx.sqrt(done) / Gfx.sqrt(total)));
                    sprite.sheet.setSkin(animation);
                    sprite.sheet.setPalette(frame);
                    sprite.x = screenX;
                    sprite.y = screenY - lift;
                    sprite.draw();
                }
                result = -1;
                break;

            case 27:
                // Type 27 sparks unlink and return to the pool when their animation ends.
                if(phase == 2 && sprite.isDone())
                {
                    remove();
                    release(this);
                }
                if(phase == 3)
                {
                    sprite.sheet.setSkin(animation);
                    sprite.sheet.setPalette(frame);
                    sprite.x = screenX;
                    sprite.y = screenY;
                    sprite.draw();
                }
                result = -1;
                break;

            case 60:
                if(phase == 2 && updating)
                {
                    screenX = (worldX >> 8) - Game.cameraX;
                    screenY = (worldY >> 8) - Game.cameraY;
                }
                // Types 60 and 61 only draw themselves when drawLabels is not doing it.
                if(phase == 3 && !visualActive && active)
                {
                    Game.sheets[modelIndex].setPalette(frame);
                    Game.sheets[modelIndex].setSkin(animation);
                    if(hasSequence())
                    {
                        Game.sheets[modelIndex].drawSequence(Gfx.graphics, sequence, screenX, screenY, 0, 0, 0);
                    } else
                    {
                        sprite.x = screenX;
                        sprite.y = screenY;
                        sprite.draw();
                    }
                }
                result = -1;
                break;

            case 61:
                if(phase == 2 && updating)
                    updateScreenPos();
                if(phase == 3 && !visualActive && active)
                {
                    Game.sheets[modelIndex].setPalette(frame);
                    Game.sheets[modelIndex].setSkin(animation);
                    if(hasSequence())
                    {
                        Game.sheets[modelIndex].drawSequence(Gfx.graphics, sequence, screenX, screenY, flags, 0, 0);
                    } else
                    if(Game.selectedActor == this && type == 61 && !hasModel())
                    {
                        // The selected type 61 without a model is drawn as a still of its
                        // animation's first frame.
                        int first = sprite.sheet.frameOf(sprite.animIndex, 0);
                        sprite.sheet.drawSequence(Gfx.graphics, first, screenX, screenY, flags, 0, 0);
                    } else
                    {
                        sprite.flip = flags;
                        sprite.x = screenX;
                        sprite.y = screenY;
                        sprite.draw();
                    }
                }
                if(phase == 6 && updating && Game.interactionEnabled && Game.canInteract(this))
                {
                    // In the tutorial with lock 0, only npcs with a task respond. Mode 13 opens
                    // screen 18 and mode 18 the shop.
                    if(Game.isTutorial() && Game.tutorialLocks[0] && Game.findNpcTask(id) < 0)
                    {
                        result = -1;
                    } else
                    {
                        if(lastActorId != id)
                            Game.playSound(63);
                        Game.interactTarget = this;
                        lastActorId = id;
                        if(mode == 13)
                            Game.setScreen(18);
                        else
                        if(mode == 18)
                            Game.openShop();
                        result = 0;
                    }
                } else
                {
                    result = phase == 8 && (mode == 13 || mode == 18) ? 0 : -1;
                }
                break;

            case 62:
                if(phase == 2)
                {
                    // A type 62 that stops updating becomes -1 and is unlinked on a later update.
                    if(!updating)
                    {
                        type = -1;
                        result = -1;
                        break;
                    }
                    runState(state, 2);
                    updateScreenPos();
                }
                if(phase == 3 && active)
                {
                    if(!visualActive)
                    {
                        if(hasSequence() && (type == 60 || type == 61 || type == 62))
                        {
                            Game.sheets[modelIndex].setPalette(frame);
                            Game.sheets[modelIndex].setSkin(animation);
                        } else
                        {
                            sprite.sheet.setPalette(frame);
                            sprite.sheet.setSkin(animation);
                        }
                        if(this == Game.placingActor)
                        {
                            // outline of the building footprint while it is being placed
                            short slot = attributes[19];
                            int w = Game.buildingWidth(slot);
                            int h = Game.buildingHeight(slot);
                            int ox = screenX;
                            int oy = screenY;
                            // For a flipped slot the diamond's left corner moves left by the
                            // building shift plus 12 x (w - h) and up by 6 x (h - w).
                            if(Game.isFlipped(slot))
                            {
                                ox -= Game.buildingShift(slot) + 12 * (w - h);
                                oy -= 6 * (h - w);
                            }
                            // Each tile step is 12 pixels across and 6 deep: w 2 and h 1 at (100,
                            // 50) give corners (100, 50), (124, 38), (136, 44) and (112, 56). A
                            // second outline one pixel inside thickens it; it is green when
                            // Game.placementValid is set and red otherwise.
                            int topX = ox + w * 12;
                            int topY = oy + w * -6;
                            int botX = ox + h * 12;
                            int botY = oy + h * 6;
                            int farX = topX + botX - ox;
                            int farY = topY + botY - oy;
                            int color = Game.placementValid ? 65280 : 16711680;
                            int leftX = ox;
                            int rightX = farX;
                            int upY = topY;
                            int downY = botY;
                            Gfx.graphics.setColor(color);
                            Gfx.drawLine(Gfx.graphics, leftX, oy, topX, upY);
                            Gfx.drawLine(Gfx.graphics, topX, upY, rightX, farY);
                            Gfx.drawLine(Gfx.graphics, rightX, farY, botX, downY);
                            Gfx.drawLine(Gfx.graphics, botX, downY, leftX, oy);
                            upY++;
                            int leftX2 = leftX + 1;
                            Gfx.drawLine(Gfx.graphics, leftX2, oy, topX, upY);
                            rightX--;
                            Gfx.drawLine(Gfx.graphics, topX, upY, rightX, farY);
                            int downY2 = downY - 1;
                            Gfx.drawLine(Gfx.graphics, rightX, farY, botX, downY2);
                            Gfx.drawLine(Gfx.graphics, botX, downY2, leftX2, oy);
                        }
                        if(hasSequence())
                        {
                            if(type != 60 && type != 61 && type != 62)
                                sprite.sheet.drawSequence(Gfx.graphics, sequence, screenX, screenY, flags, 0, 0);
                            else
                                Game.sheets[modelIndex].drawSequence(Gfx.graphics, sequence, screenX, screenY, flags, 0, 0);
                        } else
                        {
                            sprite.flip = flags;
                            sprite.x = screenX;
                            sprite.y = screenY;
                            sprite.draw();
                        }
                    }
                    // State 12 draws a progress bar: the elapsed share of the building duration
                    // clips frame 1 of sheet 1 over frame 0. For example, 2500 remaining of 10000
                    // fills 75 percent, 30 of 40 pixels.
                    if(state == 12)
                    {
                        int clipX = Gfx.getClipX(Gfx.graphics);
                        int clipY = Gfx.getClipY(Gfx.graphics);
                        int clipW = Gfx.getClipWidth(Gfx.graphics);
                        int clipH = Gfx.getClipHeight(Gfx.graphics);
                        short slot = attributes[19];
                        int remaining = Game.getBuildingValue(slot, 5);
                        int total = Game.buildingDuration(slot) * 1000;
                        getCenterBounds(Game.rect, true);
                        int barW = Game.sheets[1].frameWidth(0);
                        int barH = Game.sheets[1].frameHeight(0);
                        int barX = Game.rect[0] - (barW >> 1);
                        int barY = Game.rect[1] - 20;
                        Game.sheets[1].drawSequence(Gfx.graphics, 0, barX, barY, 0, 0, 0);
                        int fill = Game.clamp((total - remaining) * 100 / total, 0, 100) * barW / 100;
                        Gfx.setClip(Gfx.graphics, barX, barY, fill, barH);
                        Game.sheets[1].drawSequence(Gfx.graphics, 1, barX, barY, 0, 0, 0);
                        Gfx.setClip(Gfx.graphics, clipX, clipY, clipW, clipH);
                    }
                    if((attributes[18] == 1 || attributes[18] == 2) && state != 12 && inOverlap)
                    {
                        getTopBounds(Game.rect);
                        // Text such as +6% for an overlapCount of 3.
                        String s = (new StringBuffer()).append("+").append(overlapCount << 1).append("%").toString();
                        Game.sheets[1].drawSequence(Gfx.graphics, 0, Game.rect[0] - 35, Game.rect[1] - 50 - 8, 0, 0, 0);
                        Game.font.setPalette(0);
                        Game.font.drawString(Gfx.graphics, s, Game.rect[0], Game.rect[1] - 50, 3);
                    }
                    switch(state)
                    {
                    case 11:
                        // State 11 shows the icon that hitTestSpecial tests, unless skipRender is
                        // set or the tutorial hides it; state 16 shows animation 0 of sheet 31.
                        if(!skipRender)
                        {
                            if(Game.isTutorial() && Game.hideHarvestIcons)
                                break;
                            getCenterBounds(Game.rect, true);
                            Game.sheets[7].drawAnim(Gfx.graphics, 0, Game.frameCounter % Game.sheets[7].frameCount(0), Game.rect[0], Game.rect[1], 0);
                        }
                        break;

                    case 16:
                        getCenterBounds(Game.rect, true);
                        Game.sheets[31].drawAnim(Gfx.graphics, 0, Game.frameCounter % Game.sheets[31].frameCount(0), Game.rect[0], Game.rect[1], flags);
                        break;
                    }
                }
                // Taps count in game states 19 and 24, except on the actor being placed, when its
                // footprint is free and the tutorial allows this actor.
                if(phase == 6 && (Game.currentState == 19 || Game.currentState == 24) && this != Game.placingActor)
                {
                    if(!isBlocked() && (!Game.isTutorial() || !Game.tutorialLocks[1] && (!Game.tutorialLocks[2] || attributes[18] != 2) || Game.findBuildTask(id) >= 0 || Game.findCollectTask(id) >= 0 || Game.findTaskByActor(id) >= 0))
                    {
                        if(state != 16)
                            Game.playSound(34);
                        if(skipRender)
                        {
                            Game.setScreen(31);
                            Game.promptId = 155;
                            Game.promptText = Gfx.getText(155);
                            short item = Game.productItem(Game.getBuildingValue(attributes[19], 3));
                            short nameId = Game.itemDefs[item][4];
                            Game.promptText = Gfx.replaceParam(Game.promptText, Gfx.getText(nameId));
                            result = 0;
                        } else
                        {
                            switch(Game.currentState)
                            {
                            case 19:
                                switch(state)
                                {
                                case 10:
                                case 14:
                                {
                                    Game.interactTarget = this;
                                    if(attributes[18] == 2)
                                    {
                                        int recipe;
                                        if((recipe = Game.interactTarget.getAttribute(2)) >= 0)
                                        {
                                            Game.craftItem = Game.recipeOf(recipe);
                                            Game.craftCount = Game.interactTarget.getAttribute(3);
                                        }
                                        Game.setScreen(58);
                                    } else
                                    if(attributes[18] == 0)
                                        Game.setScreen(51);
                                    else
                                        Game.setScreen(50);
                                    int task;
                                    if(Game.isTutorial() && (task = Game.findTaskByActor(id)) >= 0)
                                    {
                                        Game.tutorialTasks[task][4] = 1;
                                        hasAction = false;
                                    }
                                    break;
                                }

                                case 11:
                                    // Collecting costs 1 of resource 4: the product spawns at the
                                    // top centre, event 29 fires, the actor returns to 10 with the
                                    // cooldown restarted, and the marker child from state 10 is
                                    // removed. Without funds, error screen 44 opens with message
                                    // 146.
                                    if(Game.trySpend(4, 1))
                                    {
                                        getScreenBounds(Game.rect, false);
                                        int cx = Game.rect[0] + Game.rect[2] >> 1;
                                        int cy = Game.rect[1];
                                        short slot = attributes[19];
                                        int product = Game.getBuildingValue(slot, 3);
                                        int output = Game.buildingOutput(slot);
                                        int cooldown = Game.buildingCooldown(slot);
                                        Game.spawnItem(Game.productItem(product), output, 1, Game.toFixed(cx), Game.toFixed(cy));
                                        Game.triggerEvent(29, Game.productItem(product));
                                        requestState(10);
                                        Game.setBuildingValue(slot, 5, cooldown * 1000);
                                        effect.remove();
                                        effect = null;
                                        break;
                                    }
                                    Game.rememberScreen(Game.getScreen());
                                    Game.setScreen(44);
                                    Game.playSound(30);
                                    Game.errorMessageId = 146;
                                    Game.errorTitleId = 152;
                                    Game.errorReturnScreen = Game.getScreen();
                                    break;

                                case 12:
                                    Game.interactTarget = this;
                                    if(attributes[18] == 2)
                                    {
                                        Game.setScreen(62);
                                        break;
                                    }
                                    Game.setScreen(52);
                                    break;

                                case 16:
                                {
                                    Game.interactTarget = this;
                                    Game.setScreen(34);
                                    Game.messageId = 142;
                                    Game.messageText = Gfx.getText(142);
                                    int bonus = Game.buildingBonus(attributes[19]);
                                    Game.messageText = Gfx.replaceParam(Game.messageText, (new StringBuffer()).append(Gfx.formatNumber(bonus, Game.language)).append(" ").append(Gfx.getText(542)).toString());
                                    int task;
                                    if(Game.isTutorial() && (task = Game.findTaskByActor(id)) >= 0)
                                    {
                                        Game.tutorialTasks[task][4] = 1;
                                        hasAction = false;
                                    }
                                    break;
                                }
                                }
                                break;

                            case 24:
                                if(attributes[18] == 1)
                                {
                                    Game.interactTarget = this;
                                    Game.setScreen(42);
                                    Game.updateQuestFlag(74, false, true);
                                }
                                break;
                            }
                            // Tutorial build and collect tasks for this id are marked done after
                            // any tap handled here.
                            if(Game.isTutorial())
                            {
                                int task;
                                if((task = Game.findBuildTask(id)) < 0)
                                    task = Game.findCollectTask(id);
                                if(task >= 0)
                                {
                                    Game.tutorialTasks[task][4] = 1;
                                    hasAction = false;
                                }
                            }
                            result = 0;
                        }
                    } else
                    {
                        result = -1;
                    }
                } else
                if(phase == 8 && (mode == 19 || mode == 24))
                    result = 0;
                else
                    result = -1;
                break;

            case 63:
                if(phase == 2)
                    updateScreenPos();
                if(phase == 3)
                {
                    if(!visualActive)
                        if(hasSequence())
                        {
                            sprite.sheet.drawSequence(Gfx.graphics, sequence, screenX, screenY, 0, 0, 0);
                        } else
                        {
                            sprite.x = screenX;
                            sprite.y = screenY;
                            sprite.draw();
                        }
                    if(state == 22)
                    {
                        sprite.x = screenX;
                        sprite.y = screenY;
                        sprite.draw();
                    }
                }
                result = -1;
                break;

            case 64:
                if(phase == 2)
                {
                    if(!updating)
                    {
                        result = -1;
                        break;
                    }
                    if(moveDelay > 0)
                        moveDelay -= Gfx.frameTime;
                    idleTicks += Gfx.frameTime;
                    if(!isPaused())
                    {
                        runState(state, 2);
                        boolean wanders = false;
                        int npc;
                        // A type 64 with attributes[13] of 1, outside zones and battle states,
                        // wanders when its npc definition has column 13 below 0.
                        if(type == 64 && attributes[13] == 1 && zone == null && (state < 100 || state > 140) && (npc = getAttribute(1)) >= 0 && Game.npcDefs[npc][13] < 0)
                            wanders = true;
                        if(wanders)
                        {
                            if(Game.isMenuOpen() && !seenPlayer && active && isOnScreen())
                                seenPlayer = true;
                            // Near a fighting actor the wander rolls stop. Otherwise a roll runs
                            // on each update in state 40 after 5 s idle, or in 41 when
                            // attributes[23] is 1: under 20 picks 40, else 41, and only a change
                            // of state does anything, so in 41 there is a 20 percent chance per
                            // update of stopping.
                            if(!seenPlayer)
                                if(checkNear())
                                {
                                    if(Game.battle != null)
                                        Game.battle.isFinished();
                                } else
                                if(active && respawnTimer <= 0)
                                {
                                    int roll = -1;
                                    switch(state)
                                    {
                                    case 40:
                                        if(idleTicks > 5000)
                                            roll = Gfx.random(0, 100);
                                        break;

                                    case 41:
                                        if(attributes[23] == 1)
                                            roll = Gfx.random(0, 100);
                                        break;
                                    }
                                    if(roll != -1)
                                    {
                                        // Entering 40 picks one of three poses for sheets 51, 59
                                        // and 60, the two extra ones with a random mirror.
                                        int nextState = roll < 20 ? 40 : 41;
                                        if(nextState != state)
                                        {
                                            requestState(nextState);
                                            if(nextState == 40)
                                            {
                                                int f = -1;
                                                int pick = Gfx.random(0, 100);
                                                switch(attributes[5])
                                                {
                                                case 51:
                                                    if(pick < 33)
                                                        f = advance(0);
                                                    else
                                                    if(pick < 66)
                                                        f = randomFlip(Gfx.random(0, 100), 68);
                                                    else
                                                        f = randomFlip(Gfx.random(0, 100), 67);
                                                    break;

                                                case 52:
                                                    f = advance(0);
                                                    break;

                                                case 59:
                                                    if(pick < 33)
                                                        f = advance(0);
                                                    else
                                                    if(pick < 66)
                                                        f = randomFlip(Gfx.random(0, 100), 76);
                                                    else
                                                        f = randomFlip(Gfx.random(0, 100), 64);
                                                    break;

                                                case 60:
                                                    if(pick < 33)
                                                        f = advance(0);
                                                    else
                                                    if(pick < 66)
                                                        f = randomFlip(Gfx.random(0, 100), 76);
                                                    else
                                                        f = randomFlip(Gfx.random(0, 100), 64);
                                                    break;
                                                }
                                                if(f != -1)
                                                    sprite.setAnimation(f, -1);
                                            }
                                        }
                                    }
                                }
                        }
                    }
                    updateScreenPos();
                }
                if(phase == 3)
                {
                    if(active)
                    {
                        sprite.sheet.setSkin(animation);
                        sprite.variant = frame;
                        sprite.x = screenX;
                        sprite.y = screenY;
                        // Sheet 62 draws no bar and no sprite; only the state's draw code runs.
                        if(sprite.sheet != Game.sheets[62])
                        {
                            drawBar(screenX, screenY);
                            sprite.draw();
                        }
                        runState(state, 3);
                    }
                    runState(state, 3);
                }
                if(phase == 6)
                {
                    // Mode 16 only flags that the player attacked a highlighted actor.
                    if(mode == 16)
                    {
                        if(Game.battle.isHighlighted(this))
                            Game.playerAttacked = true;
                        result = -1;
                        break;
                    }
                    if(updating && active && Game.interactionEnabled && Game.canInteract(this))
                    {
                        if(Game.isTutorial() && Game.tutorialLocks[0] && Game.findNpcTask(id) < 0)
                        {
                            result = -1;
                            break;
                        }
                        Game.interactTarget = this;
                        // With pendingRemoval set, interactTarget is still set but the tap is
                        // ignored.
                        if(!pendingRemoval)
                        {
                            if(mode != 13 && mode != 19)
                            {
                                if(mode == 18)
                                    Game.openShop();
                            } else
                            {
                                Game.setScreen(18);
                            }
                            result = 0;
                            break;
                        }
                        result = -1;
                        break;
                    }
                }
                if(phase == 8 && (mode == 13 || mode == 18))
                    result = 0;
                else
                    result = -1;
                break;

            default:
                break;
            }
        }
        if(phase == 3)
        {
            // Icons drawn after the actor, unless in game state 16, selected or under a menu: the
            // special icon 15 for a type 64 on sheet 51 with attributes[13] of 3, or else the
            // interaction icon. isOverItem tests the same rectangles.
            if(Game.currentState != 16 && Game.selectedActor != this && !Game.isMenuOpen())
            {
                if(Game.selectedActor != this && sprite != null && sprite.sheet == Game.sheets[51] && type == 64 && attributes[13] == 3)
                {
                    getHitBox(Game.rect);
                    Game.sheets[22].drawAnim(Gfx.graphics, 15, Game.frameCounter % Game.sheets[22].frameCount(15), Game.rect[0], Game.rect[1], 0);
                } else
                if((!Game.isTutorial() || !Game.hideBattleIcons) && interactMode != 0 && Game.selectedActor != this)
                {
                    switch(type)
                    {
                    case 61:
                    case 64:
                        getCenterBounds(Game.rect, true);
                        int icon = 1;
                        switch(interactMode)
                        {
                        case 1:
                            icon = 1;
                            break;

                        case 3:
                            icon = 2;
                            break;

                        case 4:
                            icon = 3;
                            break;

                        case 5:
                            icon = 4;
                            break;

                        case 6:
                            icon = 6;
                            break;
                        }
                        Game.sheets[22].drawAnim(Gfx.graphics, icon, Game.frameCounter % Game.sheets[22].frameCount(icon), Game.rect[0], Game.rect[1], 0);
                        break;
                    }
                }
            }
            // The action marker is drawn 20 pixels below the hit box point when the frame 0
            // rectangle reaches into the 320 by 240 view.
            if(hasAction && Game.currentState != 16)
            {
                switch(type)
                {
                case 21:
                case 23:
                case 61:
                case 62:
                case 64:
                    boolean visible;
                    if(hasSequence() ? Game.sheets[modelIndex] == null : sprite == null || sprite.sheet == null)
                    {
                        visible = false;
                    } else
                    {
                        getPosBounds(Game.rect);
                        visible = Game.rect[0] <= 320 && Game.rect[2] >= 0 && Game.rect[1] <= 240 && Game.rect[3] >= 0;
                    }
                    if(visible)
                    {
                        getHitBox(Game.rect);
                        Game.sheets[7].drawAnim(Gfx.graphics, 4, Game.frameCounter % Game.sheets[7].frameCount(4), Game.rect[0], Game.rect[1] + 20, 0);
                    }
                    break;
                }
            }
        }
        return result;
    }

    // Restores the tiles saved under this actor and, unless restoreOnly, saves and refreshes the ones under its current bounds.
    private void updateTiles(boolean restoreOnly)
    {
        if(tileCache != null)
        {
            // Coordinates are stored as bytes and read back with & 0xff, so they range from 0 to
            // 255; an unchanged footprint needs no work.
            int x1 = tileCache[0] & 0xff;
            int y1 = tileCache[1] & 0xff;
            int x2 = tileCache[2] & 0xff;
            int y2 = tileCache[3] & 0xff;
            if(!restoreOnly && x1 == bounds[0] && y1 == bounds[3] && x2 == bounds[2] && y2 == bounds[1])
                return;
            for(; x1 <= x2; x1++)
            {
                for(int ty = y1; ty <= y2; ty++)
                    Game.refreshTile(x1, ty);

            }

        }
        if(restoreOnly)
            return;
        int x = bounds[0];
        short top = bounds[3];
        short right = bounds[2];
        short bottom = bounds[1];
        // A footprint collapsed on both axes is not cached.
        if(x == right && top == bottom)
            return;
        if(tileCache == null)
            tileCache = new byte[64];
        tileCache[0] = (byte)x;
        tileCache[1] = (byte)top;
        tileCache[2] = (byte)right;
        tileCache[3] = (byte)bottom;
        int idx = 4;
        for(; x <= right; x++)
        {
            for(int ty = top; ty <= bottom; ty++)
            {
                // Tile values are saved column by column after the four header bytes.
                tileCache[idx] = (byte)Game.getTile(x, ty);
                Game.refreshTile(x, ty);
                idx++;
            }

        }

    }

    /**
     * First type 23 actor in bucket 0 whose animIndex >> 1 equals index, or null.
     */
    static Actor findPortal(int index)
    {
        for(Actor a = buckets[0]; a != null; a = a.next)
            if(a.type == 23 && a.sprite.animIndex >> 1 == index)
                return a;

        return null;
    }

    /**
     * True when the sprite uses one of Game.sheets 54 to 57.
     */
    public final boolean hasModel()
    {
        if(sprite == null)
            return false;
        for(int i = 54; i <= 57; i++)
            if(sprite.sheet == Game.sheets[i])
                return true;

        return false;
    }

    public static boolean isDebug()
    {
        return false;
    }

    /**
     * Hit test for the state 11 icon of a type 62 in game state 19, at the rectangle tick draws it
     * in.
     */
    final boolean hitTestSpecial(int x, int y)
    {
        if(Game.currentState == 19 && state == 11)
            switch(type)
            {
            case 62:
                getCenterBounds(Game.rect, true);
                Game.sheets[7].getAnimRect(Game.rect, 0, Game.frameCounter % Game.sheets[7].frameCount(0), Game.rect[0], Game.rect[1], 0);
                if(Game.pointInRect(x, y, Game.rect))
                    return true;
                break;
            }
        return false;
    }

    /**
     * Counts visible type 62 actors with attributes[18] of 0 whose tile box, grown by 2 on each
     * side, intersects the target's box.
     */
    static int countNearby(Actor target)
    {
        int count = 0;
        int ta[] = getBox(target);
        Actor a = buckets[0];
        for(; a != null && a.drawOrder != 0x7fffffff; a = a.next)
            if(a.type == 62 && a.attributes[18] == 0)
            {
                int ab[] = getBox(a);
                if(Gfx.intersects(ta[0], ta[1], ta[2], ta[3], ab[0] - 2, ab[1] - 2, ab[2] + 2, ab[3] + 2))
                    count++;
            }

        return count;
    }

    private static int[] getBox(Actor a)
    {
        short slot = a.attributes[19];
        int w = Game.buildingWidth(slot);
        int h = Game.buildingHeight(slot);
        Game.worldToTile(Game.fromFixed(a.worldX), Game.fromFixed(a.worldY), Game.rect);
        int x1 = Game.rect[0];
        int y1 = Game.rect[1];
        int x2 = x1;
        int y2 = y1;
        if(Game.isFlipped(slot))
        {
            x1 -= w;
            y1 -= h;
        } else
        {
            x2 += w;
            y2 += h;
        }
        return new int[] {
            x1, y1, x2 - 1, y2 - 1
        };
    }

    static void updateOverlap(Actor exclude, boolean remove)
    {
        int eb[] = getBox(exclude);
        Actor a = buckets[0];
        for(; a != null && a.drawOrder != 0x7fffffff; a = a.next)
            if(a.type == 62 && a.attributes[18] == 1)
            {
                int ab[] = getBox(a);
                boolean touching = Gfx.intersects(ab[0], ab[1], ab[2], ab[3], eb[0] - 2, eb[1] - 2, eb[2] + 2, eb[3] + 2);
                if(!remove)
                {
                    if(touching)
                    {
                        if(!a.inOverlap)
                        {
                            a.inOverlap = true;
                            a.overlapCount++;
                        }
                    } else
                    if(a.inOverlap)
                    {
                        a.inOverlap = false;
                        a.overlapCount--;
                    }
                } else
                if(touching)
                    a.overlapCount--;
            }

    }

    static void updateOverlapFlags(Actor target)
    {
        if(target.attributes[18] == 0)
        {
            int tb[] = getBox(target);
            Actor a = buckets[0];
            for(; a != null && a.drawOrder != 0x7fffffff; a = a.next)
                if(a.type == 62 && a.attributes[18] == 1)
                {
                    int ab[] = getBox(a);
                    boolean overlapping = Gfx.intersects(ab[0], ab[1], ab[2], ab[3], tb[0] - 2, tb[1] - 2, tb[2] + 2, tb[3] + 2);
                    if(overlapping)
                        a.inOverlap = true;
                }

        } else
        if(target.attributes[18] == 1)
            target.inOverlap = true;
    }

    static void setRemainingFlags(int mode)
    {
        Actor a = buckets[0];
        for(; a != null && a.drawOrder != 0x7fffffff; a = a.next)
            if(a.type == 62 && a.attributes[18] == 1)
            {
                a.inOverlap = false;
                if(mode == 1)
                    a.overlapCount = a.savedOverlapCount;
                if(mode == 0)
                    a.savedOverlapCount = a.overlapCount;
            }

        Game.redrawMap = true;
    }

    static void refreshWeights()
    {
        Actor a = buckets[0];
        for(; a != null && a.drawOrder != 0x7fffffff; a = a.next)
            if(a.type == 62 && a.attributes[18] == 1)
            {
                a.overlapCount = countNearby(a);
                a.savedOverlapCount = a.overlapCount;
            }

    }

    public final boolean canBeTargeted()
    {
        if(this == Game.interactTarget)
            return false;
        if(id == -11)
            return true;
        if(zone != Game.battle && interactMode == 0 && (type != 61 || hasModel()))
            return type != 64 && type != 62;
        else
            return false;
    }

    /**
     * Sets the mirror bit half the time, based on roll (0..99), and returns frame.
     */
    private int randomFlip(int roll, int frame)
    {
        flags = roll >= 50 ? flags & ~1 : flags | 1;
        return frame;
    }

    public final boolean isActive()
    {
        return active;
    }

    private boolean checkNear()
    {
        if(Game.battle == null || Game.battle.isFinished() || nearPlayerCache || !active)
            return nearPlayerCache;
        Actor a = buckets[0];
        for(; a != null; a = a.next)
        {
            if(a.id == id || a.type != 64 || a.state < 100 || a.state > 140 || !a.active)
                continue;
            int x1 = Game.fromFixed(worldX);
            int y1 = Game.fromFixed(worldY);
            int x2 = Game.fromFixed(a.worldX);
            int y2 = Game.fromFixed(a.worldY);
            if((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) <= 10000)
            {
                nearPlayerCache = true;
                break;
            }
        }

        return nearPlayerCache;
    }

    private boolean isPaused()
    {
        if(Game.isTutorial() && Game.battlePaused && state >= 100 && state <= 140)
            return true;
        else
            return false;
    }

    private static void damageGuards()
    {
        Actor guards[] = Game.battle.enemies;
        for(int i = 0; i < 5; i++)
        {
            if(guards[i] == null || guards[i].isDead() || guards[i].state == 116)
                continue;
            guards[i].damage(guards[i].getMaxHealth() * 50 / 100);
            if(guards[i].getHealth() <= 0)
                Game.battle.allies[0].hitEvents++;
        }

    }

    private static void retreatGuards()
    {
        Actor guards[] = Game.battle.enemies;
        for(int i = 0; i < 5; i++)
        {
            if(guards[i] == null || guards[i].isDead() || guards[i].state == 116)
                continue;
            guards[i].setState(110);
        }

    }
}
