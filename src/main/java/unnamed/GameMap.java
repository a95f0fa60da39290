/*
 * Holds one loaded map and runs its per-frame drawing and collision queries. loadMap builds a
 * TileMap from a row of Game.mapTable, then fills the object list with trigger monsters, either
 * taken from Game.triggers or created from the trigger layer's tiles. render keeps the camera in
 * range, drops and updates actors, depth-sorts them, and paints tile layers, shadows, actors, the
 * target cursor, the shake and overlays, and the map-name panel in a fixed order. canMove,
 * isWalkable, pushAside and applyPush read collision layer 1 together with the object list and
 * Game.npcList. Camera, view size, map tile size and the path grid are static, so only one map's
 * values are live at a time, and loadMap must run before render or any collision call.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameMap {
    /**
     * Index of the tile layer that spawnMapObjects scans for trigger tiles. The constructor sets
     * it to 2.
     */
    public int triggerLayer;
    public TileMap tiles;
    public Game game;
    /**
     * ScriptSlots records keyed by map name, one per map. Each record notes the tile positions of
     * value-2 trigger tiles and whether each one is used. Only the constructor creates this list,
     * so the records outlive loadMap and dispose.
     */
    public ObjectList savedStates;
    /**
     * Map size in tiles, read from layer 0 in initMap. toTileX and toTileY clamp results to these
     * limits.
     */
    public static int mapTileWidth;
    public static int mapTileHeight;

    /**
     * A single row of layer indices, passed to TileMap.loadMap.
     */
    public static final int[][] layerOrder = {{0, 1, 2, 3, 4, 5}};
    public String mapName;
    /**
     * Text shown in the name panel that render draws last.
     */
    public static String displayName;
    public static String backgroundName = "b1.png";
    public int mapPixelHeight;
    public int mapPixelWidth;
    /**
     * Pixel position of the view's top-left corner on the map. followTarget and updateShake set
     * it, and render clamps it at the start of each frame.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Set in initMap. loadMap always passes 128 by Game.screenHeight.
     */
    public static int viewWidth;
    public static int viewHeight;
    public ObjectList objects;
    private ObjectList tempObjects;
    /**
     * Seeded from Game.randomSeed() and used only for the shake offsets.
     */
    private Random random;
    /**
     * Count of flag 13 and flag 18 objects that sortObjects moves to the front of the list. render
     * draws these first, below the shadows.
     */
    public static int bottomCount;
    /**
     * Count of flag 19 objects seen by sortObjects. They are not moved in the list.
     */
    public static int topCount;
    public int shakeTimer;
    public int savedCameraX;
    public int savedCameraY;
    public boolean cameraSaved;
    public boolean shaking;
    public int shakeAmplitudeX;
    public int shakeAmplitudeY;
    public int shakeDuration;
    /**
     * Translucent full-screen fill that render draws when overlayVisible is set. The constructor
     * sets alpha 191 and a fixed colour.
     */
    public int overlayAlpha;
    public int overlayColor;
    public boolean overlayVisible;
    /**
     * Grid used by setPathTo. initMap creates it except on three named maps, and dispose nulls it.
     */
    public static PathFinder pathGrid;

    /**
     * Creates only the random source and the saved-state list. The tiles and object lists stay
     * null until loadMap runs.
     */
    public GameMap(Game currentGame) {
        this.triggerLayer = 2;
        this.overlayAlpha = 191;
        this.overlayColor = 13420243;
        this.game = currentGame;
        this.random = new Random(Game.randomSeed());
        this.savedStates = new ObjectList();
    }

    private void addObject(Actor2 object) {
        this.objects.add(object);
    }

    /**
     * Does nothing when the list is empty.
     */
    public final void removeObject(Actor2 object) {
        if (this.objects.size <= 0) {
            return;
        }
        this.objects.remove(object);
    }

    public static void setCameraX(int newX) {
        cameraX = newX;
    }

    public static void setCameraY(int newY) {
        cameraY = newY;
    }

    /**
     * Converts a pixel to a column at 16 px per tile and clamps it at the last column. For
     * example, with 40 columns, pixel 700 gives 43, which becomes 39. Integer division rounds
     * toward zero, so only pixels of -16 or less give a negative result, and callers test for
     * that.
     */
    private static int toTileX(int pixel) {
        if (pixel / 16 >= mapTileWidth - 1) {
            return mapTileWidth - 1;
        }
        return pixel / 16;
    }

    private static int toTileY(int pixel) {
        if (pixel / 16 >= mapTileHeight - 1) {
            return mapTileHeight - 1;
        }
        return pixel / 16;
    }

    /**
     * Returns column 1 of the first Game.mapTable row whose column 0 key occurs in the name at a
     * position after its first character. A match at index 0 is not taken. When no row matches, it
     * returns a fixed fallback name.
     */
    public final String lookupMapName(String mapName) {
        for (int i = 0; i < Game.mapTable.length; ++i) {
            if (mapName.indexOf(Game.mapTable[i][0]) > 0) {
                return Game.mapTable[i][1];
            }
        }
        return "\u65e0\u540d\u4e4b\u5730";
    }

    /**
     * Uses the same matching rule as lookupMapName but returns the row index. When nothing
     * matches, it prints the name and returns -1.
     */
    private static int findMapIndex(String mapName) {
        for (int i = 0; i < Game.mapTable.length; ++i) {
            if (mapName.indexOf(Game.mapTable[i][0]) > 0) {
                return i;
            }
        }
        System.out.println(new StringBuffer().append("Error in MyMap::getMapNameIndex() ! do not find the map with name:").append(mapName).toString());
        return -1;
    }

    /**
     * Gives the pixel at the centre of a 16 px tile. For example, tile 3 gives 56.
     */
    public static int tileCenterX(int tile) {
        return tile * 16 + 8;
    }

    public static int tileCenterY(int tile) {
        return tile * 16 + 8;
    }

    /**
     * Puts posValue at the middle of the view and clamps the result to 0..mapSize-viewSize. For
     * example, with view 128 and map 320: pos 300 gives 192, pos 100 gives 36, and pos 20 gives
     * -44, which becomes 0. It returns 0 when the map is no larger than the view.
     */
    private static int computeScrollOffset(int viewSize, int mapSize, int posValue) {
        if (viewSize < mapSize) {
            if (mapSize - (viewSize >> 1) <= posValue) {
                return mapSize - viewSize;
            }
            int result = posValue - (viewSize >> 1);
            if (result < 0) {
                result = 0;
            }
            return result;
        } else {
            return 0;
        }
    }

    /**
     * The name must match a table row, because the returned index is used directly. Rows longer
     * than 4 hold key/value pairs from index 3 onward. For example, a row of length 8 yields two
     * pairs, (3,4) and (5,6). Rows of 4 or fewer entries pass null arrays.
     */
    public final void loadMap(String mapName) {
        int index = findMapIndex(mapName);
        int count = Game.mapTable[index].length;
        if (count <= 4) {
            this.initMap(mapName, 128, Game.screenHeight, null, null);
        } else {
            String[] names = new String[(count - 4) / 2];
            String[] data = new String[(count - 4) / 2];
            for (int i = 0; i < (count - 4) / 2; ++i) {
                names[i] = Game.mapTable[index][i * 2 + 3];
                data[i] = Game.mapTable[index][i * 2 + 1 + 3];
            }
            this.initMap(mapName, 128, Game.screenHeight, names, data);
        }
    }

    /**
     * The steps run in a fixed order. Tiles load before the layer sizes are read. The display name
     * is looked up before the path-grid check, which depends on it. spawnMapObjects runs last
     * because it needs objects, tiles and mapName.
     */
    private void initMap(String mapName, int viewW, int viewH, String[] eventKeys, String[] eventValues) {
        this.mapName = mapName;
        this.objects = new ObjectList();
        this.tempObjects = new ObjectList();
        this.tiles = new TileMap(viewW, viewH, 16, 16);
        this.tiles.loadMap(mapName, GameMap.layerOrder[0], eventKeys, eventValues);
        GameMap.viewWidth = viewW;
        GameMap.viewHeight = viewH;
        // Width is read from getColumnCount and height from getRowCount of layer 0.
        GameMap.mapTileWidth = this.tiles.getColumnCount(0);
        GameMap.mapTileHeight = this.tiles.getRowCount(0);
        this.mapPixelHeight = GameMap.mapTileHeight * 16;
        this.mapPixelWidth = GameMap.mapTileWidth * 16;
        GameMap.displayName = this.lookupMapName(mapName);
        // On these three display names no new path grid is built, and pathGrid keeps its previous
        // value.
        if (!GameMap.displayName.equals("\u5fd8\u5fe7\u9547") && !GameMap.displayName.equals("\u9752\u57ce\u5927\u5385") && !GameMap.displayName.equals("\u534e\u5c71\u5927\u5385")) {
            initPathGrid(GameMap.mapTileWidth, GameMap.mapTileHeight);
        }
        this.spawnMapObjects();
    }

    /**
     * Afterwards objects, tempObjects and pathGrid are null, so loadMap must run again before
     * render or any collision call.
     */
    public final void dispose() {
        this.objects.clear();
        this.objects = null;
        this.tempObjects.clear();
        this.tempObjects = null;
        this.tiles.clearCache();
        GameMap.pathGrid = null;
        System.gc();
    }

    /**
     * When Game.triggers already holds monsters, they are re-added and the tile scan is skipped.
     * The scan runs only when that list is empty, and createTriggerObject fills it.
     */
    private void spawnMapObjects() {
        int value;
        if (this.game.triggers.size != 0) {
            for (value = 0; value < this.game.triggers.size; ++value) {
                this.objects.add(this.game.triggers.get(value));
            }
            return;
        }
        // countX is the row count and countY the column count. i walks rows and j walks columns,
        // and tile data is read as (layer, row, column).
        final int countX = this.tiles.getRowCount(this.triggerLayer);
        final int countY = this.tiles.getColumnCount(this.triggerLayer);
        for (int i = 0; i < countX; ++i) {
            for (int j = 0; j < countY; ++j) {
                value = this.tiles.getTileData(this.triggerLayer, i, j);
                if (value == 0) {
                    continue;
                }
                // A value-2 tile is looked up in this map's saved record. If its slot is marked
                // used, the tile spawns as type 1 instead. A position not yet recorded takes the
                // first free (-1,-1) slot.
                if (value == 2) {
                    int recordFound = 0;
                    // The loop does not stop at the first match, so every record with this map's
                    // key is updated.
                    for (int k = 0; k < this.savedStates.size; ++k) {
                        final ScriptSlots record;
                        if ((record = (ScriptSlots)this.savedStates.get(k)).key.equals(this.mapName)) {
                            recordFound = 1;
                            boolean slotFound = false;
                            for (int l2 = 0; l2 < record.slots.length; ++l2) {
                                if (record.slots[l2][0] == j && record.slots[l2][1] == i) {
                                    slotFound = true;
                                    if (record.used[l2]) {
                                        value = 1;
                                    }
                                }
                            }
                            if (!slotFound) {
                                for (int i2 = 0; i2 < record.slots.length; ++i2) {
                                    if (record.slots[i2][0] == -1 && record.slots[i2][1] == -1) {
                                        record.slots[i2][0] = j;
                                        record.slots[i2][1] = i;
                                        record.used[i2] = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // When this map has no record yet, a new one stores the tile in slot 0 as
                    // unused.
                    if (recordFound == 0) {
                        final ScriptSlots newRecord = new ScriptSlots(this.mapName);
                        newRecord.slots[0][0] = j;
                        newRecord.slots[0][1] = i;
                        newRecord.used[0] = false;
                        this.savedStates.add(newRecord);
                    }
                }
                // Value-1 tiles and rewritten used value-2 tiles reach this call with value 1.
                this.createTriggerObject(j, i, value);
            }
        }
    }

    /**
     * Returns without creating anything while Game.isBlocked() is true. The trigger is created
     * with the negated type and placed at the tile's top-left pixel. Its box spans 2 tiles each
     * way. For example, tileX 5 gives posX 80, boxLeft 48 and boxRight 112. The trigger goes into
     * both Game.triggers and objects.
     */
    private void createTriggerObject(final int tileX, final int tileY, final int type) {
        Object pending = null;
        if (Game.isBlocked()) {
            return;
        }
        Monster2 trigger;
        (trigger = new Monster2(-type, 0)).boxLeft = (tileX - 2) * 16;
        trigger.boxRight = (tileX + 2) * 16;
        trigger.boxTop = (tileY - 2) * 16;
        trigger.boxBottom = (tileY + 2) * 16;
        trigger.posX = tileX * 16;
        trigger.posY = tileY * 16;
        this.game.triggers.add(trigger);
        this.objects.add(trigger);
    }

    public final void addEvent(Monster2 event) {
        this.addObject(event);
    }

    public final void addActor(HeroUnit actor) {
        this.addObject(actor);
    }

    /**
     * The vertical aim is a point viewHeight/4 above the target, so the target sits below the
     * middle of the view. For example, with viewHeight 160 and posY 400, the aim point is 360.
     */
    public final void followTarget(Actor2 target) {
        cameraX = computeScrollOffset(viewWidth, mapPixelWidth, target.posX);
        cameraY = computeScrollOffset(viewHeight, mapPixelHeight, target.posY - viewHeight / 4);
    }

    /**
     * Each frame runs in this order: clamp the camera, remove state 11 actors, update actors,
     * sort, paint tiles, then draw actors in several passes. updateShake runs after all drawing,
     * so its camera offset takes effect on the next frame and goes through these clamps then.
     */
    public final void render(Graphics graphics) {
        int i;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        // The clamp uses 128 and Game.screenHeight, the same view size that loadMap passes.
        if (cameraX + 128 > this.mapPixelWidth) {
            cameraX = this.mapPixelWidth - 128;
        }
        if (cameraY + Game.screenHeight > this.mapPixelHeight) {
            cameraY = this.mapPixelHeight - Game.screenHeight;
        }
        for (i = 0; i < this.objects.size; ++i) {
            final Actor2 actor;
            if ((actor = (Actor2)this.objects.get(i)).state == 11) {
                this.removeObject(actor);
                // The next actor has moved into this index.
                --i;
            }
        }
        // Every actor updates before sorting, so the depth order follows this frame's positions.
        for (i = 0; i < this.objects.size; ++i) {
            ((Actor2)this.objects.get(i)).update();
        }
        sortObjects(this.objects);
        this.tiles.paint(graphics, cameraX, cameraY);
        this.updateFloorSwitches();
        // The first bottomCount entries are the flag 13 and flag 18 objects that sortObjects moved
        // to the front. They are drawn before the shadows, so shadows fall over them.
        for (i = 0; i < bottomCount; ++i) {
            final Actor2 actor;
            if (inScreen((actor = (Actor2)this.objects.get(i)).posX, actor.posY, actor.extentX, actor.extentY)) {
                actor.draw(graphics);
            }
        }
        // The clip is reset to the whole view before the shadow and actor passes.
        graphics.setClip(0, 0, viewWidth, viewHeight);
        for (i = bottomCount; i < this.objects.size; ++i) {
            final Actor2 actor;
            // Objects whose id is one of these codes, or lies in 900..1000, get no shadow. The
            // shadow sits 2 px higher than the one drawn for the cutscene hero.
            if ((inScreen((actor = (Actor2)this.objects.get(i)).posX, actor.posY, actor.extentX, actor.extentY) && actor.flags != 19 && (((Actor2)this.objects.get(i)).id != 1001 || !Game.cutsceneMode) && ((Actor2)this.objects.get(i)).id != 902 && ((Actor2)this.objects.get(i)).id != 18 && ((Actor2)this.objects.get(i)).id != 19 && ((Actor2)this.objects.get(i)).id != 33 && ((Actor2)this.objects.get(i)).id != 0 && ((Actor2)this.objects.get(i)).id != 306 && ((Actor2)this.objects.get(i)).id != 312) && (((Actor2)this.objects.get(i)).id < 900 || ((Actor2)this.objects.get(i)).id > 1000) && ((Actor2)this.objects.get(i)).id != 310) {
                // The shadow image is centred on the actor's foot point, relative to the camera.
                Tools.drawImage(graphics, Game.shadowImage, ((Actor2)this.objects.get(i)).posX - Game.shadowImage.getWidth() / 2 - cameraX, ((Actor2)this.objects.get(i)).posY - Game.shadowImage.getHeight() / 2 - cameraY - 2);
            }
        }
        // Chasers are updated between the shadow pass and the actor pass. The layer 3 tiles drawn
        // next cover the shadows but lie under the actors.
        this.updateChasers();
        this.tiles.drawLayer(graphics, 3, 0, 0, cameraX, cameraY, viewWidth, viewHeight);
        // When tinted, one fill in Game.tintColor covers everything drawn so far. Actors drawn
        // afterwards appear untinted.
        if (Game.screenTinted) {
            graphics.setClip(0, 0, viewWidth, viewHeight);
            graphics.setColor(Game.tintColor);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
        }
        for (i = bottomCount; i < this.objects.size; ++i) {
            final Actor2 actor;
            if (inScreen((actor = (Actor2)this.objects.get(i)).posX, actor.posY, actor.extentX, actor.extentY) && actor.flags != 19 && (((Actor2)this.objects.get(i)).id != 1001 || !Game.cutsceneMode)) {
                ((Actor2)this.objects.get(i)).draw(graphics);
            }
        }
        // Layer 5 is drawn over the actors only when the screen is not tinted.
        if (!Game.screenTinted) {
            this.tiles.drawLayer(graphics, 5, 0, 0, cameraX, cameraY, viewWidth, viewHeight);
        }
        // Flag 19 objects are skipped by the pass above and drawn here, above layer 5.
        for (i = bottomCount; i < this.objects.size; ++i) {
            final Actor2 actor;
            if (inScreen((actor = (Actor2)this.objects.get(i)).posX, actor.posY, actor.extentX, actor.extentY) && actor.flags == 19) {
                ((Actor2)this.objects.get(i)).draw(graphics);
            }
        }
        this.drawNearestTarget(graphics);
        // In cutscenes the id 1001 hero is left out of the passes above and drawn here, on top of
        // every layer.
        if (this.game.hero.id == 1001 && Game.cutsceneMode) {
            Tools.drawImage(graphics, Game.shadowImage, this.game.hero.posX - Game.shadowImage.getWidth() / 2 - cameraX, this.game.hero.posY - Game.shadowImage.getHeight() / 2 - cameraY);
            this.game.hero.draw(graphics);
        }
        this.updateShake();
        if (this.overlayVisible) {
            // The overlay covers the full 128 px screen width, and the name panel is drawn on top
            // of it.
            Tools.fillAlphaRect(graphics, 0, 0, 128, Game.screenHeight, this.overlayColor, this.overlayAlpha);
        }
        // The panel width is the display name's text width plus twice the frame inset for the
        // current frame style and size.
        Game.fillPanel(3, 3, Game.font.stringWidth(GameMap.displayName) + Game.frameInsets[Game.frameStyle][Game.frameSize] * 2 - 2, Game.font.getHeight() + 2, 16773558);
        this.game.drawLabel(Game.font.stringWidth(GameMap.displayName) / 2 + Game.frameInsets[Game.frameStyle][Game.frameSize] + 2, Game.font.getHeight() / 2 + 4, GameMap.displayName, 1);
        Game.drawPanelBorder(2, 2, Game.font.stringWidth(GameMap.displayName) + Game.frameInsets[Game.frameStyle][Game.frameSize] * 2 + 1, Game.font.getHeight() + 4 + 2);
    }

    /**
     * Each flag 18 object is checked against the other objects through updateFloorSwitch.
     */
    private void updateFloorSwitches() {
        for (int i = 0; i < this.objects.size; ++i) {
            final Actor2 actor;
            if ((actor = (Actor2)this.objects.get(i)).flags == 18) {
                this.updateFloorSwitch(actor);
            }
        }
    }

    /**
     * Qualifying objects have flag 15, 16 or 17, or id 1001 outside cutscenes. Each one's 12x5
     * foot box is tested against the switch's 16x16 box above its foot. A non-17 overlap shows
     * frame 1 and returns. A flag 17 overlap at exactly the switch's position becomes flag 16 and
     * returns. Each non-overlapping object sets frame 0 and the loop continues, so with [far
     * object, pressing object] the result is frame 1.
     */
    private void updateFloorSwitch(final Actor2 source) {
        for (int i = 0; i < this.objects.size; ++i) {
            final Actor2 other;
            if ((other = (Actor2)this.objects.get(i)).flags == 16 || other.flags == 17 || other.flags == 15 || (other.id == 1001 && !Game.cutsceneMode)) {
                if (Tools.rectsIntersect(source.posX - 8, source.posY - 16, 16, 16, other.posX - 6, other.posY - 5, 12, 5)) {
                    if (other.flags != 17) {
                        source.sprites.setFrame(1, 0, (byte)0);
                        return;
                    }
                    // A flag 17 object that overlaps but is not aligned changes nothing, and the
                    // loop moves on.
                    if (source.posX == other.posX && source.posY == other.posY) {
                        other.flags = 16;
                        source.sprites.setFrame(1, 0, (byte)0);
                        return;
                    }
                } else {
                    source.sprites.setFrame(0, 0, (byte)0);
                }
            }
        }
    }

    /**
     * Nothing is marked while sceneState is 32, while npcList is null, while the game is busy, or
     * in a cutscene.
     */
    private void drawNearestTarget(final Graphics graphics) {
        if (Game.sceneState == 32) {
            return;
        }
        if (this.game.npcList == null) {
            return;
        }
        if (this.game.busy) {
            return;
        }
        if (Game.cutsceneMode) {
            return;
        }
        // Only actors closer than 32 px qualify. qualifying id is 0..899 or 1002..1999. Only the
        // nearest actor is marked targeted.
        int nearestDistance = 32;
        int nearestIndex = -1;
        for (int i = 0; i < this.game.npcList.size; ++i) {
            if ((((Actor2)this.game.npcList.get(i)).id <= 899 && ((Actor2)this.game.npcList.get(i)).id >= 0) || (((Actor2)this.game.npcList.get(i)).id <= 1999 && ((Actor2)this.game.npcList.get(i)).id >= 1001 && ((Actor2)this.game.npcList.get(i)).id != 1001)) {
                // The comparison is strict, so when two actors are at equal distance the earlier
                // one in npcList wins.
                if (nearestDistance > distanceBetween((Actor2)this.game.npcList.get(i), this.game.hero)) {
                    nearestDistance = distanceBetween((Actor2)this.game.npcList.get(i), this.game.hero);
                    nearestIndex = i;
                }
            }
        }
        if (nearestIndex != -1) {
            // The cursor is drawn 2 px above the top of the actor's current frame, relative to the
            // camera.
            Game.targetCursor.draw(graphics, ((Actor2)this.game.npcList.get(nearestIndex)).posX - GameMap.cameraX, ((Actor2)this.game.npcList.get(nearestIndex)).posY - GameMap.cameraY - ((Actor2)this.game.npcList.get(nearestIndex)).sprites.getFrameHeight(((Actor2)this.game.npcList.get(nearestIndex)).sequenceId) - 2);
            Game.targetCursor.updateFrame();
            for (int i = 0; i < this.game.npcList.size; ++i) {
                ((Actor2)this.game.npcList.get(i)).targeted = false;
            }
            ((Actor2)this.game.npcList.get(nearestIndex)).targeted = true;
            // An actor with talkMode 0 is interacted with as soon as it becomes nearest. The state
            // value 12 marks it, and the branch below sets it back to 0 once nothing is near.
            if (((Actor2)this.game.npcList.get(nearestIndex)).talkMode == 0) {
                ((Actor2)this.game.npcList.get(nearestIndex)).state = 12;
                // Because state 12 stays set while the actor is nearest, this interaction is not
                // re-marked each frame until the reset below clears it.
                this.game.interact((Actor2)this.game.npcList.get(nearestIndex));
            }
        }
        else {
            for (int i = 0; i < this.game.npcList.size; ++i) {
                ((Actor2)this.game.npcList.get(i)).targeted = false;
                if (((Actor2)this.game.npcList.get(i)).state == 12) {
                    ((Actor2)this.game.npcList.get(i)).state = 0;
                }
            }
        }
    }

    /**
     * Skipped in cutscenes. Triggers are checked in Game.triggers order every frame.
     */
    private void updateChasers() {
        if (Game.cutsceneMode) {
            return;
        }
        for (int i = 0; i < this.game.triggers.size; ++i) {
            final Actor2 trigger;
            // A trigger chases while the hero is within 32 px and it stays within 64 px of its box
            // centre, which is its spawn point. Once it leaves that range, a chasing trigger
            // (state 15) gets setState(0).
            if (Tools.distance((trigger = (Actor2)this.game.triggers.get(i)).posX, trigger.posY, this.game.hero.posX, this.game.hero.posY) <= 32 && Tools.distance(trigger.posX, trigger.posY, (trigger.boxLeft + trigger.boxRight) / 2, (trigger.boxTop + trigger.boxBottom) / 2) < 64) {
                trigger.state = 15;
                // The hero's pixel position is turned into a tile target. Clearing route before
                // Game.routeTo makes a fresh route each frame while the chase lasts.
                trigger.targetX = this.game.hero.posX / 16;
                trigger.targetY = this.game.hero.posY / 16;
                trigger.route = null;
                Game.routeTo(trigger, trigger.targetX, trigger.targetY, 3);
            }
            else if (trigger.state == 15) {
                trigger.setState(0);
            }
        }
    }

    private static int distanceBetween(final Actor2 first, final Actor2 second) {
        return Tools.distance(first.posX, first.posY, second.posX, second.posY);
    }

    /**
     * extentX and extentY act as the object's extents. A 15 px margin keeps objects just off
     * the view drawn.
     */
    private static boolean inScreen(final int x, final int y, final int width, final int height) {
        boolean flag = true;
        // The right and bottom limits also grow by the extent. For example, with camera 0, view
        // width 128 and extent 10, x passes from -25 to 153.
        if (x + width < GameMap.cameraX - 15 || x > GameMap.cameraX + GameMap.viewWidth + width + 15 || y + height < GameMap.cameraY - 15 || y > GameMap.viewHeight - 0 + GameMap.cameraY + height + 15) {
            flag = false;
        }
        return flag;
    }

    /**
     * Objects with flag 507 are compared as if they stood 15 px lower than their posY. Two such
     * objects, or two ordinary ones, compare by posY alone. Equal positions return false, which
     * keeps the sort stable.
     */
    private static boolean isBefore(final Actor2 first, final Actor2 second) {
        if (first.flags == 507 && second.flags != 507) {
            if (first.posY + 15 < second.posY) {
                return true;
            }
            return false;
        }
        else if (second.flags == 507 && first.flags != 507) {
            if (first.posY < second.posY + 15) {
                return true;
            }
            return false;
        }
        else {
            if (first.posY < second.posY) {
                return true;
            }
            return false;
        }
    }

    /**
     * Insertion sort by isBefore, so nearly sorted lists from the previous frame take few swaps.
     * Afterwards, each flag 13 or 18 object is moved to index 0. Their order ends reversed. For
     * example, [A, S1, B, S2] with S as flag 18 becomes [S2, S1, A, B], and bottomCount becomes 2.
     */
    private static void sortObjects(final ObjectList list) {
        for (int i = 1; i < list.size; ++i) {
            for (int j = i; j > 0 && isBefore((Actor2)list.get(j), (Actor2)list.get(j - 1)); --j) {
                final Actor2 swap = (Actor2)list.get(j);
                list.set(j, list.get(j - 1));
                list.set(j - 1, swap);
            }
        }
        GameMap.bottomCount = 0;
        GameMap.topCount = 0;
        // Removing the element at i and inserting it at 0 shifts the earlier entries up by one.
        // The element now at i was already visited, so nothing is skipped. Index 0 itself is never
        // examined.
        for (int i = 1; i < list.size; ++i) {
            Actor2 actor = null;
            switch ((actor = (Actor2)list.get(i)).flags) {
                case 18:
                case 13: {
                    list.remove(actor);
                    list.insert(0, actor);
                    bottomCount++;
                    break;
                }
                case 19: {
                    ++GameMap.topCount;
                    break;
                }
            }
        }
    }

    /**
     * Only stores the request. The camera is saved on the first updateShake call afterwards.
     */
    public final void setShake(final int amplitudeX, final int amplitudeY, final int shakeDuration) {
        this.shaking = true;
        this.shakeAmplitudeX = amplitudeX;
        this.shakeAmplitudeY = amplitudeY;
        this.shakeDuration = shakeDuration;
    }

    /**
     * Each frame moves the camera to the saved position plus a uniform offset in
     * -amplitude..amplitude. The >>> 1 makes the random value non-negative before %. For example,
     * amplitude 3 gives 0..6 minus 3. After shakeDuration frames the saved camera is restored. A
     * duration of 0 restores on the first call.
     */
    private void updateShake() {
        if (!this.shaking) {
            return;
        }
        if (!this.cameraSaved) {
            this.savedCameraX = GameMap.cameraX;
            this.savedCameraY = GameMap.cameraY;
            this.cameraSaved = true;
        }
        if (this.shakeTimer == this.shakeDuration) {
            this.shakeTimer = 0;
            this.shaking = false;
            this.cameraSaved  = false;
            GameMap.cameraX   = this.savedCameraX;
            GameMap.cameraY   = this.savedCameraY;
            return;
        }
        if (this.shakeAmplitudeX != 0) {
            GameMap.cameraX   = this.savedCameraX + (this.random.nextInt() >>> 1) % (2 * this.shakeAmplitudeX + 1) - this.shakeAmplitudeX;
            // Only the lower bound is clamped here. render clamps the upper bound at the start of
            // the next frame.
            if (GameMap.cameraX < 0) {
                GameMap.cameraX = 0;
            }
        }
        if (this.shakeAmplitudeY != 0) {
            GameMap.cameraY   = this.savedCameraY + (this.random.nextInt() >>> 1) % (2 * this.shakeAmplitudeY + 1) - this.shakeAmplitudeY;
            if (GameMap.cameraY < 0) {
                GameMap.cameraY = 0;
            }
        }
        ++this.shakeTimer;
    }

    private static void initPathGrid(final int width, final int height) {
        // The (byte) casts keep only 8 bits, so map sizes must stay below 128 tiles to arrive
        // unchanged. The grid is height by width.
        GameMap.pathGrid = new PathFinder((byte)height, (byte)width);
    }

    /**
     * pathGrid must have been built for the current map, which initMap skips on three maps and
     * dispose clears. speed passes straight through to findRoute.
     */
    public static void setPathTo(final Actor2 actor, final int tileX, final int tileY, final int speed) {
        // PathFinder's x is the tile row, the first index of its height-by-width grid, so the
        // start goes in as (column, row), like the end that Game.routeTo gives.
        actor.route = GameMap.pathGrid.findRoute(toTileX(actor.posX), toTileY(actor.posY), tileX, tileY, speed);
    }

    /**
     * The first argument is bounded by the column count and the second by the row count of layer
     * 1. getTileData receives (second, first), so the second argument is the row. Out-of-range
     * input returns false.
     */
    public final boolean isWalkable(final int tileY, final int tileX) {
        if (tileY < 0 || tileX < 0 || tileX >= this.tiles.getRowCount(1) || tileY >= this.tiles.getColumnCount(1)) {
            return false;
        }
        // Here only value 1 blocks, whereas canMove and countBlockedSteps treat any non-zero
        // collision value as blocked.
        if (this.tiles.getTileData(1, tileX, tileY) == 1) {
            return false;
        }
        // Only objects inside the view margin are tested.
        for (int i = 0; i < this.objects.size; ++i) {
            final Actor2 other;
            if (inScreen((other = (Actor2)this.objects.get(i)).posX, other.posY, other.extentX, other.extentY)) {
                // An object is skipped when the tile centre lies more than its extent plus 12 px
                // to its right, or its extent plus 5 px below it. The test is one-sided.
                if (tileCenterX(tileX) - other.posX > other.extentX + 12 || tileCenterY(tileY) - other.posY > other.extentY + 5) {
                    continue;
                }
                // Flag 20 objects block any tile whose centre is within 16 px of them on both
                // axes.
                if (other.flags == 20 && Math.abs(tileCenterX(tileX) - other.posX) < 16 && Math.abs(tileCenterY(tileY) - other.posY) < 16) {
                    return false;
                }
                // A nearby object without sprites ends the scan with true, and later objects are
                // not examined.
                if (other.sprites == null) {
                    return true;
                }
                if (other.sprites.getSubpartCount() <= 0) {
                    continue;
                }
                for (int j = 0; j < other.sprites.getSubpartCount(); ++j) {
                    // Subparts whose attribute 1 equals 10 block the tile when their box overlaps
                    // the 12x5 box at the tile centre. Attributes 2 and 3 give the box offset from
                    // the object's position, and attributes 4 and 5 give its size.
                    if (other.sprites.getSubpartAttr(j, (byte)1) == 10 && Tools.rectsIntersect(tileCenterX(tileX), tileCenterY(tileY), 12, 5, other.posX + other.sprites.getSubpartAttr(j, (byte)2), other.posY + other.sprites.getSubpartAttr(j, (byte)3), other.sprites.getSubpartAttr(j, (byte)4), other.sprites.getSubpartAttr(j, (byte)5))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // Steps taken from (x, y) in the given direction while the collision layer stays blocked; stops after 21.
    private int countBlockedSteps(final int x, final int y, final int step, final int direction) {
        int steps = 0;
        int curX = x;
        int curY = y;
        int row = toTileY(curY);
        int col = toTileX(curX);
        // Directions are 0 down, 1 left, 2 right and 3 up. The result is 0 when the start tile is
        // free or off the map. For example, with step 4, a blocked start, one more blocked tile
        // and then a free one gives 2.
        if (row < 0 || col < 0) {
            return 0;
        }
        while (this.tiles.getTileData(1, row, col) != 0) {
            switch (direction) {
                case 0: {
                    curY += step;
                    break;
                }
                case 1: {
                    curX -= step;
                    break;
                }
                case 2: {
                    curX += step;
                    break;
                }
                case 3: {
                    curY -= step;
                    break;
                }
            }
            ++steps;
            row = toTileY(curY);
            col = toTileX(curX);
            if (row < 0 || col < 0 || steps > 20) {
                break;
            }
        }
        return steps;
    }

    /**
     * Directions are 0 down, 1 left, 2 right and 3 up. For example, moving down with a 5-step
     * blocked run to the left and 2 to the right, the actor slides right.
     */
    public final void pushAside(final Actor2 actor, final int step, final int direction) {
        int newDirection = -100;
        // The two corners of the 12 x 5 foot box ahead are probed sideways. The actor slides
        // toward the side with the shorter blocked run. Moving down, ties go right; moving up,
        // ties go left; moving right, ties go down; moving left, ties go down.
        switch (direction) {
            case 0: {
                final int firstX = actor.posX - 6;
                final int firstY = actor.posY + step;
                final int secondX = actor.posX + 6;
                final int secondY = actor.posY + step;
                final int firstSteps = countBlockedSteps(firstX, firstY, step, 1);
                final int secondSteps = countBlockedSteps(secondX, secondY, step, 2);
                if (firstSteps >= secondSteps) {
                    newDirection = 2;
                    break;
                }
                if (firstSteps < secondSteps) {
                    newDirection = 1;
                }
                break;
            }
            case 1: {
                final int firstX = actor.posX - 6 - step;
                final int firstY = actor.posY;
                final int secondX = actor.posX - 6 - step;
                final int secondY = actor.posY - 5;
                final int firstSteps = countBlockedSteps(firstX, firstY, step, 0);
                final int secondSteps = countBlockedSteps(secondX, secondY, step, 3);
                if (firstSteps > secondSteps) {
                    newDirection = 3;
                    break;
                }
                if (firstSteps <= secondSteps) {
                    newDirection = 0;
                }
                break;
            }
            case 2: {
                final int firstX = actor.posX + 6 + step;
                final int firstY = actor.posY - 5;
                final int secondX = actor.posX + 6 + step;
                final int secondY = actor.posY;
                final int firstSteps = countBlockedSteps(firstX, firstY, step, 3);
                final int secondSteps = countBlockedSteps(secondX, secondY, step, 0);
                if (firstSteps >= secondSteps) {
                    newDirection = 0;
                    break;
                }
                if (firstSteps < secondSteps) {
                    newDirection = 3;
                }
                break;
            }
            case 3: {
                final int firstX = actor.posX - 6;
                final int firstY = actor.posY - 5 - step;
                final int secondX = actor.posX + 6;
                final int secondY = actor.posY - 5 - step;
                final int firstSteps = countBlockedSteps(firstX, firstY, step, 1);
                final int secondSteps = countBlockedSteps(secondX, secondY, step, 2);
                if (firstSteps > secondSteps) {
                    newDirection = 2;
                    break;
                }
                if (firstSteps <= secondSteps) {
                    newDirection = 1;
                }
                break;
            }
        }
        // The value -100 remains only for a direction outside 0..3, and then nothing changes. The
        // facing is updated even when canMove or the object check stops the slide, and the object
        // check looks 6 px ahead.
        if (newDirection != -100) {
            if (this.canMove(actor, step, newDirection, 12, 5) && this.findBlockingObject(actor, newDirection, 6) < 0) {
                switch (newDirection) {
                    case 0: {
                        actor.posY  += step;
                        break;
                    }
                    case 1: {
                        actor.posX   -= step;
                        break;
                    }
                    case 2: {
                        actor.posX   += step;
                        break;
                    }
                    case 3: {
                        actor.posY   -= step;
                        break;
                    }
                }
            }
            actor.direction = newDirection;
        }
    }

    /**
     * The front edge of a width-by-height foot box is moved step pixels in the direction of
     * travel. Two tiles of layer 1 are tested: the edge's two ends for up and down, and its bottom
     * and top for left and right. For example, an actor at (100,200) with width 12 and step 2
     * moving down probes boxX 94 and boxY 202, which are row 12 at columns 5 and 6.
     */
    public final boolean canMove(final Actor2 actor, final int step, final int direction, final int width, final int height) {
        int boxX = 0;
        int boxY = 0;
        int rowA = 0;
        int colA = 0;
        int rowB = 0;
        int colB = 0;
        switch (direction) {
            case 0: {
                boxX = actor.posX - width / 2;
                boxY = actor.posY + step;
                // Flag 17 actors probe 1 px higher when moving down, left or right, but not up.
                if (actor.flags == 17) {
                    --boxY;
                }
                rowA = toTileY(boxY);
                colA = toTileX(boxX);
                rowB = toTileY(boxY);
                colB = toTileX(boxX + width);
                break;
            }
            case 1: {
                boxX = actor.posX - width / 2 - step;
                boxY = actor.posY;
                if (actor.flags == 17) {
                    --boxY;
                }
                rowA = toTileY(boxY);
                colA = toTileX(boxX);
                rowB = toTileY(boxY - height);
                colB = toTileX(boxX);
                break;
            }
            case 2: {
                boxX = actor.posX + width / 2 + step;
                boxY = actor.posY;
                if (actor.flags == 17) {
                    --boxY;
                }
                rowA = toTileY(boxY);
                colA = toTileX(boxX);
                rowB = toTileY(boxY - height);
                colB = toTileX(boxX);
                break;
            }
            case 3: {
                boxX = actor.posX - width / 2;
                boxY = actor.posY - height - step;
                rowA = toTileY(boxY);
                colA = toTileX(boxX);
                rowB = toTileY(boxY);
                colB = toTileX(boxX + width);
                break;
            }
        }
        if (colA < 0 || colB < 0 || rowA < 0 || rowB < 0) {
            return false;
        }
        // Any non-zero collision value blocks. The probe point is also passed to overlapsBlocker
        // as a box corner, and findBlockingObject checks flag 17 actors.
        if (this.tiles.getTileData(1, rowA, colA) != 0 || this.tiles.getTileData(1, rowB, colB) != 0 || this.overlapsBlocker(boxX, boxY, width, height) || this.findBlockingObject(actor, direction, step) >= 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns false only when the gaps on both axes exceed range. For example, with range 4, a gap
     * of dx 10 and dy 3 still counts as near.
     */
    private static boolean isNear(final Actor2 first, final Actor2 second, final int range) {
        if (Math.abs(first.posX - second.posX) > range && Math.abs(first.posY - second.posY) > range) {
            return false;
        }
        return true;
    }

    private boolean overlapsOtherObject(final Actor2 actor, final int x, final int y, final int width, final int height) {
        for (int i = 0; i < this.game.npcList.size; ++i) {
            final Actor2 other;
            // The other actors' boxes use the moving box's size. Actors sharing gutId, flag
            // 18 actors and id 1001 actors are ignored.
            if ((other = (Actor2)this.game.npcList.get(i)).gutId != actor.gutId && other.flags != 18 && other.id != 1001 && Tools.rectsIntersect(x, y, width, height, other.posX - width / 2, other.posY - height, width, height)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flag 16 and flag 20 objects block through a 16x17 box that sits above their foot and reaches
     * 1 px below it.
     */
    private boolean overlapsBlocker(final int x, final int y, final int width, final int height) {
        for (int i = 0; i < this.objects.size; ++i) {
            final Actor2 other;
            if (((other = (Actor2)this.objects.get(i)).flags == 16 || other.flags == 20) && Tools.rectsIntersect(x, y, width, height, other.posX - 8, other.posY - 16, 16, 17)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The mover's 12x5 box, shifted step pixels by edgeX and edgeY, is tested against every
     * npcList entry. Returns the first matching index into npcList, or -1 when none matches.
     */
    public final int findBlockingObject(final Actor2 actor, final int direction, final int step) {
        for (int i = 0; i < this.game.npcList.size; ++i) {
            final Actor2 other;
            // Flag 17 actors are matched against a 16 x 16 box above their foot. Equal id is what
            // marks an actor as the mover itself.
            if ((other = (Actor2)this.game.npcList.get(i)).flags == 17 && other.id != actor.id && Tools.rectsIntersect(edgeX(actor, direction, step, 12), edgeY(actor, direction, step, 5), 12, 5, other.posX - 8, other.posY - 16, 16, 16)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the left side of a box of the given width centred on posX. For left and right moves
     * it shifts by step. Any other direction gives -1.
     */
    private static int edgeX(final Actor2 actor, final int direction, final int step, final int width) {
        switch (direction) {
            case 0: 
            case 3: {
                return actor.posX - width / 2;
            }
            case 1: {
                return actor.posX - width / 2 - step;
            }
            case 2: {
                return actor.posX - width / 2 + step;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Returns the top of a box of the given height whose bottom is the foot line. For up and down
     * moves it shifts by step. Any other direction gives -1.
     */
    private static int edgeY(final Actor2 actor, final int direction, final int step, final int height) {
        switch (direction) {
            case 0: {
                return actor.posY - height + step;
            }
            case 3: {
                return actor.posY - height - step;
            }
            case 1: 
            case 2: {
                return actor.posY - height;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * index refers to npcList. Returns false while Game.isBlocked() is true, when the pushed actor
     * is not within 4 px of the pusher on either axis, or when canMove or the overlap test with a
     * 14x11 box fails. The overlap probe always looks 2 px ahead, but canMove uses step.
     */
    public final boolean applyPush(final HeroUnit pusher, final int index, final int step) {
        Object pending = null;
        if (Game.isBlocked()) {
            return false;
        }
        final Actor2 actor = (Actor2)this.game.npcList.get(index);
        final int edgeX = edgeX(actor, pusher.direction, 2, 14);
        final int edgeY = edgeY(actor, pusher.direction, 2, 11);
        if (isNear(actor, pusher, 4) && this.canMove(actor, step, pusher.direction, 14, 11) && !this.overlapsOtherObject(actor, edgeX, edgeY, 14, 11)) {
            // Each branch moves the actor 2 px, and only when it lies on the far side of the
            // pusher in the push direction. The method still returns true when it does not move.
            switch (pusher.direction) {
                case 0: {
                    if (actor.posY > pusher.posY) {
                        actor.posY  += 2;
                        break;
                    }
                    break;
                }
                case 1: {
                    if (actor.posX < pusher.posX) {
                        actor.posX   -= 2;
                        break;
                    }
                    break;
                }
                case 2: {
                    if (actor.posX > pusher.posX) {
                        actor.posX   += 2;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (actor.posY < pusher.posY) {
                        actor.posY   -= 2;
                        break;
                    }
                    break;
                }
            }
            return true;
        }
        return false;
    }
}
