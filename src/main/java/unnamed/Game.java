package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import dream.MainMidlet;

/**
 * The engine: the full-screen canvas, the game loop, and the state that the map, the scripts and the
 * battle share. Other classes reach it as Game, GameCore, dream.Game and dream.Actor.
 */
public class Game extends Canvas implements Runnable {
    /** Milliseconds per frame. */
    private static final int FRAME_TIME = 80;
    /** Pixels the hero walks per frame. */
    private static final int HERO_STEP = 4;
    /** The map the game starts on and the hero's place on it. */
    private static final String START_MAP = "/map/0101.map";
    private static final int START_X = 56;
    private static final int START_Y = 72;

    private static Game current;

    // ---- screen and input ----
    public static int screenHeight = 160;
    public static Graphics graphics;
    public static Font font;
    public static KeyInput keyInput;
    public static boolean menuOpen;
    public static int sceneState;
    /** Full-screen tint drawn over the map after layer 3. */
    public static boolean screenTinted;
    public static int tintColor;
    public static Image shadowImage;
    /** Marks the nearest actor the hero can talk to. */
    public static FrameAnimator targetCursor;
    /** Padding of the map-name plate. */
    public static int[][] frameInsets = {{3}};
    public static int frameStyle;
    public static int frameSize;

    // ---- tables ----
    /** Hero rows of HeroUnit.statCount shorts, row id - 1001. */
    public static short[] statTable;
    /** Monster rows of Monster.STATS_SIZE shorts, column 0 the id. */
    public static short[] monsterData;
    /** Rows of four: name, id, map sheet, battle sheet (heroes) or flags (NPCs). */
    public static String[] nameTable;
    /** Rows of three: name, id, sheet. */
    public static String[] monsterNames;
    /** Rows: key, display name, unused, then pairs of tile name and its recoloured name. */
    public static String[][] mapTable;
    public static int[][][] spriteTable;
    public static int[] paletteFrom;
    public static int[] paletteTo;
    public static boolean usePalette;
    public static boolean grayMode;
    public static boolean tintMode;
    /** Skills. */
    public static ScriptTable scriptTable;
    /** Equipment. */
    public static ScriptData scriptData;
    /** Level of hero 1001. */
    public static int playerLevel;

    // ---- map ----
    public static GameMap gameMap;
    /** Hero 1001 drawn above every layer, no chasing, no target cursor. */
    public static boolean cutsceneMode;
    /** NPCs and respawn timers stand still. */
    public static boolean frozen;
    public static boolean showMarkers;
    /** Path of the running story script. */
    public static String currentScript;
    public HeroUnit hero;
    /** Roaming monsters of the current map. */
    public ObjectList triggers = new ObjectList();
    /** NPCs on the current map. */
    public ObjectList actors = new ObjectList();
    /** Hides the target cursor. */
    public boolean busy;

    // ---- shared by the battle and the scripts ----
    /** Consumables carried, {item id, count}. */
    public static ObjectList itemList = new ObjectList();
    /** The party, HeroUnits, hero 1001 first. */
    public ObjectList teamList = new ObjectList();
    /** The talk and message windows; the host of the story-script commands. */
    public static NpcActionController dialogWindow;
    /** The running battle. */
    public BattleScene messageBox;

    private MIDlet midlet;
    private Thread loop;
    private volatile boolean running;
    private volatile boolean paused;

    /** The first start: {@link #init()} has the MIDlet build and keep the game. */
    public Game(MIDlet midlet, int launch) {
        this.midlet = midlet;
    }

    public Game(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        keyInput = new KeyInput(this);
    }

    public void init() {
        ((MainMidlet) midlet).initGame();
        MainMidlet.theGame.start();
    }

    private void start() {
        current = this;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        loadTables();
        shadowImage = Tools.loadImage("/shadow.png");
        targetCursor = new FrameAnimator(new SpriteSheet("/UI/cursor.j10"));
        gameMap = new GameMap(this);
        hero = new HeroUnit(1001, START_X, START_Y, 0);
        hero.recalcStats();
        hero.onInit();
        hero.createSprite(2);
        playerLevel = hero.mp;
        enterMap(START_MAP, START_X, START_Y);
        Display.getDisplay(midlet).setCurrent(this);
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    private static void loadTables() {
        statTable = Tools.readShortTable("/script/hero.att");
        monsterData = Tools.readShortTable("/script/monster.att");
        nameTable = Tools.readStringGrid("/script/name.att");
        monsterNames = Tools.readStringGrid("/script/monstername.att");
        mapTable = Tools.readStringTable("/script/map.att");
        scriptTable = new ScriptTable("skill");
        scriptData = new ScriptData("equip");
    }

    public void pause() {
        paused = true;
        keyInput.reset();
    }

    public void resume() {
        Display.getDisplay(midlet).setCurrent(this);
        paused = false;
    }

    public static void shutdown() {
        if (current != null) {
            current.running = false;
            current = null;
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                keyInput.update();
                update();
                repaint();
                serviceRepaints();
            }
            long rest = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void update() {
        walkHero();
        gameMap.followTarget(hero);
    }

    protected void paint(Graphics g) {
        graphics = g;
        g.setClip(0, 0, 128, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, 128, screenHeight);
        gameMap.render(g);
    }

    protected void keyPressed(int keyCode) {
        int key = keyInput.toGameKey(keyCode);
        if (key != -1) {
            keyInput.pressKeys(key);
        }
    }

    protected void keyReleased(int keyCode) {
        int key = keyInput.toGameKey(keyCode);
        if (key != -1) {
            keyInput.releaseKeys(key);
        }
    }

    // ---- guards ----

    /** The game is never blocked: every guarded method takes its normal path. */
    public static boolean isBlocked() {
        return false;
    }

    public static long randomSeed() {
        return System.currentTimeMillis();
    }

    /** Opens a resource of the game's files (the MIDlet's JAR or class path). */
    public static InputStream openResource(Class owner, String path) {
        return owner.getResourceAsStream(path);
    }

    // ---- tables ----

    /** The sheet name of a hero or NPC: column kind (2 map, 3 battle) of its name row. */
    public static String getSpriteName(int id, int kind) {
        return nameTable[findName(id) * 4 + kind];
    }

    /** The map flags of an NPC type (column 3 of its name row). */
    public static short getFlags(int id) {
        return Short.parseShort(nameTable[findName(id) * 4 + 3]);
    }

    private static int findName(int id) {
        for (int i = 0; i < nameTable.length / 4; i++) {
            if (Integer.parseInt(nameTable[i * 4 + 1]) == id) {
                return i;
            }
        }
        throw new IllegalArgumentException("no name row for " + id);
    }

    public static String monsterFileName(int id, int variant) {
        for (int i = 0; i < monsterNames.length / 3; i++) {
            if (Integer.parseInt(monsterNames[i * 3 + 1]) == id) {
                return monsterNames[i * 3 + 2];
            }
        }
        throw new IllegalArgumentException("no monster row for " + id);
    }

    // ---- map ----

    /** Loads a map with its roaming monsters and puts the hero on it at (x, y). */
    public void enterMap(String mapPath, int x, int y) {
        if (gameMap.objects != null) {
            gameMap.dispose();
        }
        triggers = new ObjectList();
        actors = new ObjectList();
        gameMap.loadMap(mapPath);
        hero.posX = x;
        hero.posY = y;
        hero.map = gameMap;
        gameMap.addActor(hero);
        gameMap.followTarget(hero);
    }

    /** Walks the hero one step with the direction keys, sliding round corners and pushing. */
    private void walkHero() {
        int direction = -1;
        if (keyInput.isKeyDown(256 | 131072)) {
            direction = 0;
        } else if (keyInput.isKeyDown(16 | 32768)) {
            direction = 1;
        } else if (keyInput.isKeyDown(64 | 65536)) {
            direction = 2;
        } else if (keyInput.isKeyDown(4 | 16384)) {
            direction = 3;
        }
        if (direction < 0) {
            hero.useSkill(0);
            return;
        }
        hero.direction = direction;
        int pushed = gameMap.findBlockingObject(hero, direction, HERO_STEP);
        if (pushed >= 0) {
            gameMap.applyPush(hero, pushed, HERO_STEP);
        } else if (gameMap.canMove(hero, HERO_STEP, direction, 12, 5)) {
            switch (direction) {
                case 0:
                    hero.posY += HERO_STEP;
                    break;
                case 1:
                    hero.posX -= HERO_STEP;
                    break;
                case 2:
                    hero.posX += HERO_STEP;
                    break;
                default:
                    hero.posY -= HERO_STEP;
                    break;
            }
        } else {
            gameMap.pushAside(hero, HERO_STEP, direction);
        }
        // The facing, which a slide may have turned, picks the walking sequence.
        hero.maxMp = hero.direction;
        hero.useSkill(1);
    }

    /** Computes a route for the actor to tile (tx, ty) into its buffList. */
    public static void routeTo(Actor2 actor, int tx, int ty, int speed) {
        GameMap.setPathTo(actor, tx, ty, speed);
    }

    /**
     * Walks the actor along its route to tile (tx, ty), speed pixels a frame, routing first when it
     * has none. actionMode becomes 1 on arrival, or when no route leads there.
     */
    public static void moveTo(Monster2 actor, int tx, int ty, int speed) {
        if (actor.buffList == null || actor.buffList.size == 0) {
            if (actor.posX / 16 == tx && actor.posY / 16 == ty) {
                actor.buffList = null;
                actor.actionMode = 1;
                return;
            }
            routeTo(actor, tx, ty, speed);
            if (actor.buffList == null || actor.buffList.size == 0) {
                actor.actionMode = 1;
                return;
            }
        }
        // Routes run from the goal back to the start, so the next tile is the last entry.
        int[] next = (int[]) actor.buffList.get(actor.buffList.size - 1);
        int x = GameMap.tileCenterX(next[0]);
        int y = GameMap.tileCenterY(next[1]);
        actor.posX += clampStep(x - actor.posX, speed);
        actor.posY += clampStep(y - actor.posY, speed);
        if (actor.posX == x && actor.posY == y) {
            actor.buffList.removeAt(actor.buffList.size - 1);
        }
    }

    private static int clampStep(int distance, int speed) {
        if (distance > speed) {
            return speed;
        }
        if (distance < -speed) {
            return -speed;
        }
        return distance;
    }

    /** Starts a straight walk from (width, height) to (frame, animTick) in direction steps. */
    public static void beginPath(Monster2 actor) {
        actor.speed = 0;
    }

    /** Takes one step of the straight walk; true once the last step is taken. */
    public static boolean hasArrived(Monster2 actor) {
        if (actor.speed >= actor.direction) {
            actor.posX = actor.frame;
            actor.posY = actor.animTick;
            return true;
        }
        actor.speed++;
        actor.posX = actor.width + (actor.frame - actor.width) * actor.speed / actor.direction;
        actor.posY = actor.height + (actor.animTick - actor.height) * actor.speed / actor.direction;
        return false;
    }

    /** An NPC that talks as soon as it is nearest. */
    public void interact(Actor2 actor) {
    }

    // ---- drawing ----

    /** Fills the background of a panel. */
    public static void fillPanel(int x, int y, int w, int h, int rgb) {
        graphics.setColor(rgb);
        graphics.fillRect(x, y, w, h);
    }

    /** Draws the frame of a panel. */
    public static void drawPanelBorder(int x, int y, int w, int h) {
        graphics.setColor(0x6b3b16);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    /** Draws a label centred on (x, y). */
    public void drawLabel(int x, int y, String text, int mode) {
        graphics.setFont(font);
        graphics.setColor(0x3a1e08);
        graphics.drawString(text, x, y - font.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
    }

    // ---- progress ----

    /** Whether paid feature id is owned. */
    public static boolean isUnlocked(int id) {
        return false;
    }

    /** Whether bought bonus n (2 double exp, 3 four times gold and drops) is active. */
    public static boolean hasBuff(int n) {
        return false;
    }

    // ---- battle ----

    /** The consumable items (AttributeTable). */
    public static AttributeTable battleAttributes;
    /** Text renderer of the battle's tutorial pop-ups, and the text file they come from. */
    public static SpeechBubble fontRenderer;
    public static String bubbleLayer;
    /**
     * Rows {x, y, w, h} of the UI atlas /UI/ui_2.png: level icon, element icons 1 to 5, digits 0 to 9
     * (the digits where drawNumber reads them).
     */
    public static short[][] frameTable = {{0, 74, 16, 10}, {0, 85, 15, 15}, {15, 85, 15, 15}, {30, 85, 15, 15},
            {45, 85, 15, 15}, {60, 85, 15, 15}, {109, 74, 7, 10}, {48, 74, 5, 10}, {53, 74, 7, 10}, {60, 74, 7, 10},
            {67, 74, 7, 10}, {74, 74, 7, 10}, {81, 74, 7, 10}, {88, 74, 7, 10}, {95, 74, 7, 10}, {102, 74, 7, 10}};
    public static int slotIndex = 0;
    public static int currentIndex = 1;
    public static int frameBase = 6;
    /** Scene the engine goes to when a battle has ended: 10 after a victory, 36 after fleeing. */
    public static int nextScene;
    /** Set while a sheet loads with its palette level. */
    public static boolean loading;
    /** Battle music; started again whenever a scripted battle finds it stopped. */
    public static javax.microedition.media.Player musicPlayer;
    public static int shopId;
    public static int popupWidth;
    public static int popupHeight;
    public static String popupText;
    public boolean dialogOpen;
    public int menuCursor;
    /** A fade runs while transitioning; transitionStep counts up to transitionLength. */
    public boolean transitioning;
    public int transitionStep;
    public int transitionLength;
    public boolean showingOverlay;
    public boolean showingPopup;
    public boolean popupPending;
    public boolean popupConfirmed;

    /** Loads the battle's tables; called from loadTables(). */
    static void loadBattleTables() {
        battleAttributes = new AttributeTable("item");
        fontRenderer = new SpeechBubble(font.getHeight());
    }

    /** Adds count of an item to the consumables. */
    public static void addItem(int id, int count) {
        for (int i = 0; i < itemList.size; i++) {
            int[] item = (int[]) itemList.get(i);
            if (item[0] == id) {
                item[1] += count;
                return;
            }
        }
        itemList.add(new int[] {id, count});
    }

    /** The whole party is down: the game ends. */
    public void showGameOver(int mode) {
        shutdown();
        midlet.notifyDestroyed();
    }

    /** Starts the battle's fade in (in 1) or out (in 0); the fade itself is the engine's. */
    public void startTransition(int speed, int color, int mode, int in) {
        transitionStep = 0;
        transitionLength = 0;
    }

    /** Dims the battle under a window shown over it. */
    public void drawOverlay() {
        Tools.fillAlphaRect(graphics, 0, 0, 128, screenHeight, 0, 191);
    }

    /** A framed box with one line of text. */
    public void drawPopup(int x, int y, int w, int h, String text) {
        graphics.setClip(0, 0, 128, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x, y, w - 1, h - 1);
        graphics.drawString(text, x + w / 2, y + (h - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
    }

    /** Text with a one-pixel outline. */
    public static void drawLabel(String text, int x, int y, int anchor, int outline, int color) {
        graphics.setColor(outline);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /** Draws a region of an image; transform 8192 mirrors it. */
    public static void drawRegion(Image image, int sx, int sy, int w, int h, int x, int y, int transform) {
        graphics.drawRegion(image, sx, sy, w, h, transform == 8192 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Scroll bar of a list showing rows first to last, page rows at a time. */
    public static void drawScrollFrame(ObjectList list, Graphics g, int x, int y, int w, int h, int first, int last, int page, int color, int frameColor) {
        g.setClip(x, y, w, h + 1);
        g.setColor(frameColor);
        g.drawRect(x, y, w - 1, h);
        if (list.size > page) {
            g.setColor(color);
            g.fillRect(x + 1, y + 1 + (h - 1) * first / list.size, w - 2, (h - 1) * (last - first + 1) / list.size);
        }
    }

    /** The in-game shop of the battle's shop command. */
    public static void openShop(int id) {
    }

    // ---- story scripts ----

    // ---- task scripts ----

    // ---- items and party ----

    // ---- music and charge ----
}
