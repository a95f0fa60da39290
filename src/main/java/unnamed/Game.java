package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import dream.MainMidlet;
import dream.script.GutScript;
import dream.script.ScriptExecutor;
import dream.script.ScriptRunner;

/**
 * The engine: the full-screen canvas, the game loop, and the state that the map, the scripts and the
 * battle share.
 */
public class Game extends Canvas implements Runnable {
    /** Milliseconds per frame. */
    private static final int FRAME_TIME = 80;
    /** Pixels the hero walks per frame. */
    private static final int HERO_STEP = 4;
    /** The task script of the map a new game starts on; it reads the map and places the hero. */
    private static final String START_MAP = "/spa/0101.spa";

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
    /** Rows: key, display name, the encounter's monster ids split by '/', then pairs of tile name and its recoloured name. */
    public static String[][] mapTable;
    public static int[][][] spriteTable;
    public static int[] paletteFrom;
    public static int[] paletteTo;
    public static boolean usePalette;
    public static boolean grayMode;
    public static boolean tintMode;
    /** Skills. */
    public static ScriptTable skillTable;
    /** Equipment. */
    public static ScriptData equipTable;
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
    public ObjectList npcList = new ObjectList();
    /** Hides the target cursor. */
    public boolean busy;

    // ---- shared by the battle and the scripts ----
    /** Consumables carried, {item id, count}. */
    public static ObjectList itemList = new ObjectList();
    /** The party, HeroUnits, hero 1001 first. */
    public ObjectList teamList = new ObjectList();
    /** The talk and message windows; the host of the story-script commands. */
    public static NpcActionController dialogWindow;
    /** The battle scene, and whether a battle is running in it. */
    public BattleScene battle;
    private boolean fighting;

    // ---- battle ----
    /** The consumable items (AttributeTable). */
    public static AttributeTable consumableTable;
    /** Text renderer of the battle's tutorial pop-ups. */
    public static SpeechBubble fontRenderer;
    /**
     * Rows {x, y, w, h} of the UI atlas /UI/ui_2.png: level icon, element icons 1 to 5, digits 0 to 9
     * (the digits where drawNumber reads them).
     */
    public static short[][] frameTable = {{0, 74, 16, 10}, {0, 85, 15, 15}, {15, 85, 15, 15}, {30, 85, 15, 15},
            {45, 85, 15, 15}, {60, 85, 15, 15}, {109, 74, 7, 10}, {48, 74, 5, 10}, {53, 74, 7, 10}, {60, 74, 7, 10},
            {67, 74, 7, 10}, {74, 74, 7, 10}, {81, 74, 7, 10}, {88, 74, 7, 10}, {95, 74, 7, 10}, {102, 74, 7, 10}};
    public static int levelIconRow = 0;
    public static int elementIconRow = 1;
    public static int digitRow = 6;
    /** Scene the engine goes to when a battle has ended: 10 after a victory, 36 after fleeing. */
    public static int nextScene;
    /** Set while a sheet loads with its palette level. */
    public static boolean loading;
    /** The shop of /script/shop.att that the battle's shop command opens. */
    public static int shopId = 1;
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

    // ---- story scripts ----
    /** The running story script. */
    public static GutScript storyScript;
    /** The camera target while a story script runs; null leaves the camera where the script put it. */
    public Actor2 focusedActor;
    /** Skip: every story-script wait ends at once. */
    public static boolean fastForward;
    /** Window paddings: paddings[langIndex][paddingXIndex] across, [paddingYIndex] down. */
    public static int[][] paddings = {{4, 4}};
    public static int langIndex;
    public static int paddingXIndex;
    public static int paddingYIndex = 1;
    /** Inner width of the pop-up window. */
    public static int baseBoxWidth = 100;
    /** The tagged text file the windows take their texts D<id> from. */
    public static String textPath;
    /** The text of the pop-up window. */
    public static SpeechBubble dialogBubble;
    /** Speaker rows: id, display name, face. */
    public static String[][] speakerTable;
    /** The scene scripts ask for: 3 battle, 4 tutorial battle, 5 flush. */
    public int mode;
    /** The scene the tutorial battle hands over to when it ends. */
    public static int tutorialNextScene = 10;
    /** A fade runs: its colour, alpha change a frame and alpha. */
    public boolean fading;
    private int fadeColor;
    private int fadeStep;
    private int fadeAlpha;
    /** Switches of setAppear. */
    public boolean[] appearFlags = new boolean[10];
    /** Loading tip of the next map load. */
    public int loadingTip;
    public boolean loadingTipSet;
    /** The save window is open; the save part draws and closes it. */
    public boolean saveWindowOpen;
    /** Let go when the save window closes. */
    public static Object pendingNpc;
    /** Id and size of the charge window. */
    public static int fadeStyle;
    public static int areaWidth = 112;
    public static int areaHeight = 80;
    /** The NPC talked to last, and whether its talk window is open. */
    public Actor2 talker;
    public boolean talking;

    // ---- task scripts ----
    /** The task scripts (.spa) of the current map, and their host, which also runs the shop. */
    public static ScriptRunner taskRunner;
    public static ScriptExecutor taskHost;
    /** Task scripts of the map left by the last change and of the current map. */
    public String previousMap = "";
    public String currentMap = "";
    /** Set by .spa changeMap (with mapLoadStep 0): the next frame runs currentMap's script, which reads its map. */
    public boolean mapChanging;
    public int mapLoadStep;
    /** Set by .spa changeMap for the change from /spa/0701.spa to /spa/1003.spa. */
    public static boolean specialTransition;
    /** When set, a map change restarts the loaded music. */
    public static boolean pendingSoundReset;
    /** .spa setFlyingLicence / setFightShopList. */
    public static boolean scriptFlag;
    public static String scriptName;
    /** .spa openChargeWindow(10) was asked for. */
    public boolean specialActionPending;
    /** The party's money. */
    public static int gold;
    /** Result of the select window: option 1, 2, ...; and its cursor. */
    public int selectResult;
    public int selectCursor;
    private SpeechBubble[] selectTexts;
    /** The shop window: its tabs, the open tab and its scroll, 0 buying or 1 selling. */
    public boolean shopOpen;
    public boolean confirmVisible;
    public boolean shopRedraw;
    public boolean repaintTop;
    public boolean repaintBottom;
    public boolean shopKeyHeld;
    public boolean[] shopTabsAvailable;
    public ObjectList shopTab;
    public int shopTabIndex;
    public int shopScroll;
    public int shopSelection;
    /** Shop title, tab labels (three cells side by side), row cursor. */
    public static Image shopNameImage;
    public Image shopUiImage;
    public static Image uiImage;
    /** The screen under an open task window, which draws over it; null while none is open. */
    public static Image windowBackdrop;
    private static int shopScene;

    // ---- items and party ----
    /** Equipment carried and not worn, {item id, count}; item ids from 100 on. */
    public static ObjectList equipmentItems = new ObjectList();

    // ---- music and charge ----
    /** The music playing; a scripted battle starts it again when it finds it stopped. */
    public static Player musicPlayer;
    /** The path of that music, which a save keeps. */
    private static String musicPath = "";
    /** Ids of the charges that went through. */
    private static ObjectList paid = new ObjectList();
    /** The charge window: 0 asking, 1 showing the answer; and that answer. */
    private int chargeStep;
    private String chargeAnswer;

    private MIDlet midlet;
    /**
     * The frame the loop draws and paint shows. Two spare rows take the last two-row strip of
     * Tools.fillAlphaRect, which the emulator's drawRGB does not clip.
     */
    private Image screen = Image.createImage(128, screenHeight + 2);
    private Thread loop;
    private volatile boolean running;
    volatile boolean paused;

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
        hero = new HeroUnit(1001, 0, 0, 0);
        hero.recalcStats();
        hero.learnSkills();
        hero.createSprite(2);
        hero.gutId = 1001;
        teamList.add(hero);
        playerLevel = hero.level;
        battle = new BattleScene(this);
        openScripts();
        startTasks();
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
        skillTable = new ScriptTable("skill");
        equipTable = new ScriptData("equip");
        loadBattleTables();
    }

    public void pause() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
            } catch (Exception e) {
            }
        }
        paused = true;
        keyInput.reset();
    }

    public void resume() {
        Display.getDisplay(midlet).setCurrent(this);
        if (musicPlayer != null) {
            playLoaded();
        }
        paused = false;
    }

    public static void shutdown() {
        if (current != null) {
            current.running = false;
            current = null;
        }
        stopMusic();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // Whoever holds the game (a test stepping its frames) keeps the loop's frame out.
            synchronized (this) {
                if (!paused) {
                    frame();
                }
            }
            if (!paused) {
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

    /** Reads the keys and draws the next frame into the screen image. */
    void frame() {
        keyInput.update();
        graphics = screen.getGraphics();
        update();
    }

    /**
     * One frame, drawn into the screen image: the battle, or the map with the task scripts, story
     * scripts and windows over it. While a task window is open the map stands still under it.
     */
    private void update() {
        if ((mode == 3 || mode == 4) && !fighting) {
            beginScriptBattle();
        }
        if (fighting) {
            // The battle's update draws its message box over the battle. A story script may have
            // ended the battle since the last frame.
            if (!BattleScene.battleEnded) {
                battle.paint(graphics);
            }
            updateBattle();
            // The battle's shop command: the shop window over the battle, which waits while it is open.
            if (menuOpen && taskHost.updateShop()) {
                menuOpen = false;
            }
        } else if (windowBackdrop == null) {
            if (currentScript == null && !talking) {
                walkHero();
                checkEncounter();
            }
            checkTalk();
            if (currentScript == null || focusedActor != null) {
                gameMap.followTarget(currentScript == null ? hero : focusedActor);
            }
            graphics.setClip(0, 0, 128, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, screenHeight);
            gameMap.render(graphics);
        }
        updateTasks();
        paintScripts(graphics);
    }

    protected void paint(Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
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
        // Cleared in place: the story-script commands (dialogWindow) hold the same list.
        npcList.clear();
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
            hero.setState(0);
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
        hero.facing = hero.direction;
        hero.setState(1);
    }

    /** Computes the actor's route to tile (tx, ty). */
    public static void routeTo(Actor2 actor, int tx, int ty, int speed) {
        GameMap.setPathTo(actor, tx, ty, speed);
    }

    /**
     * Walks the actor along its route to tile (tx, ty), speed pixels a frame, routing first when it
     * has none. arrived becomes 1 on arrival, or when no route leads there.
     */
    public static void moveTo(Monster2 actor, int tx, int ty, int speed) {
        if (actor.route == null || actor.route.size == 0) {
            if (actor.posX / 16 == tx && actor.posY / 16 == ty) {
                actor.route = null;
                actor.arrived = 1;
                return;
            }
            routeTo(actor, tx, ty, speed);
            if (actor.route == null || actor.route.size == 0) {
                actor.arrived = 1;
                return;
            }
        }
        // Routes run from the goal back to the start, so the next tile is the last entry.
        int[] next = (int[]) actor.route.get(actor.route.size - 1);
        int x = GameMap.tileCenterX(next[0]);
        int y = GameMap.tileCenterY(next[1]);
        actor.posX += clampStep(x - actor.posX, speed);
        actor.posY += clampStep(y - actor.posY, speed);
        if (actor.posX == x && actor.posY == y) {
            actor.route.removeAt(actor.route.size - 1);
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

    /** Starts a straight walk from (walkStartX, walkStartY) to (walkEndX, walkEndY) in direction steps. */
    public static void beginPath(Monster2 actor) {
        actor.speed = 0;
    }

    /** Takes one step of the straight walk; true once the last step is taken. */
    public static boolean hasArrived(Monster2 actor) {
        if (actor.speed >= actor.direction) {
            actor.posX = actor.walkEndX;
            actor.posY = actor.walkEndY;
            return true;
        }
        actor.speed++;
        actor.posX = actor.walkStartX + (actor.walkEndX - actor.walkStartX) * actor.speed / actor.direction;
        actor.posY = actor.walkStartY + (actor.walkEndY - actor.walkStartY) * actor.speed / actor.direction;
        return false;
    }

    /**
     * Talks to an NPC: opens one of the talk groups its .spa setNpcDialog gave it (dialogs), picked at
     * random, and marks it as talked to (what the task scripts' ifNpcTrigger reads) once that window
     * closes, or at once when it has nothing to say. An NPC that talks as soon as it is nearest talks
     * again only after the hero has left it.
     */
    public void interact(Actor2 actor) {
        if (actor != talker) {
            talker = actor;
            if (actor.dialogs == null) {
                markTalkedTo(npcList.indexOf(actor));
                return;
            }
            talking = true;
            busy = true;
            dialogWindow.startTalk(actor.dialogs[Tools.randomRange(0, actor.dialogs.length - 1)]);
        }
    }

    // ---- drawing ----

    /** Fills the background of a panel. */
    public static void fillPanel(int x, int y, int w, int h, int rgb) {
        graphics.setClip(0, 0, 128, screenHeight);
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

    /** Whether paid feature id is owned: its charge went through. */
    public static boolean isUnlocked(int id) {
        return paid.indexOf(new Integer(id)) >= 0;
    }

    /** Whether bought bonus n (2 double exp, 3 four times gold and drops) is active. */
    public static boolean hasBuff(int n) {
        return isUnlocked(n);
    }

    // ---- battle ----

    /** A roaming monster that reaches the hero hides and starts a battle against the map's monsters. */
    private void checkEncounter() {
        for (int i = 0; i < triggers.size; i++) {
            Monster2 monster = (Monster2) triggers.get(i);
            if (!monster.hidden && Tools.distance(monster.posX, monster.posY, hero.posX, hero.posY) < 12) {
                monster.hide();
                beginBattle(encounter());
                return;
            }
        }
    }

    /** The monsters of an encounter on this map: the ids in column 2 of its map-table row, split by '/'. */
    private ObjectList encounter() {
        ObjectList monsters = new ObjectList();
        for (int i = 0; i < mapTable.length; i++) {
            if (gameMap.mapName.indexOf(mapTable[i][0]) > 0) {
                int[] ids = TextParser.splitInts(mapTable[i][2], "/");
                for (int k = 0; k < ids.length; k++) {
                    monsters.add(new Monster(ids[k]));
                }
                break;
            }
        }
        return monsters;
    }

    /**
     * Starts a battle of the party against the monsters, on the battle background. A new scene keeps
     * the story-battle flag (storyBattle: the music plays on) the story script set on the last one.
     */
    public void beginBattle(ObjectList monsters) {
        for (int i = 0; i < teamList.size; i++) {
            ((HeroUnit) teamList.get(i)).createSprite(3);
        }
        boolean story = battle.storyBattle;
        battle = new BattleScene(this);
        battle.storyBattle = story;
        battle.setup(Tools.loadImage("/map/" + GameMap.backgroundName), teamList, monsters);
        fighting = true;
    }

    /**
     * A story script asked for a battle (mode 3) or the tutorial battle (4): the monsters it names,
     * on background b<id>.png.
     */
    private void beginScriptBattle() {
        ObjectList monsters = new ObjectList();
        for (int i = 0; i < dialogWindow.monsterIds.length; i++) {
            monsters.add(new Monster(dialogWindow.monsterIds[i]));
        }
        GameMap.backgroundName = "b" + dialogWindow.backgroundId + ".png";
        dialogWindow.storyBattleOver = false;
        beginBattle(monsters);
        dialogWindow.battleStarted = true;
    }

    /**
     * Runs the battle. When it has ended, a victory's gold goes to the party, the map comes back and
     * the story script that asked for the battle goes on.
     */
    private void updateBattle() {
        battle.update(keyInput);
        if (BattleScene.battleEnded) {
            fighting = false;
            if (nextScene == 10) {
                gold += battle.coinCount;
            }
            for (int i = 0; i < teamList.size; i++) {
                ((HeroUnit) teamList.get(i)).createSprite(2);
            }
            // The fade out ends with the battle.
            startFade(0, 0, 0, false);
            dialogWindow.storyBattleOver = mode == 3;
            dialogWindow.tutorialBattleOver = mode == 4;
            mode = 0;
            keyInput.reset();
        }
    }

    /** Loads the battle's tables; called from loadTables(). */
    static void loadBattleTables() {
        consumableTable = new AttributeTable("item");
        fontRenderer = new SpeechBubble(font.getHeight());
    }

    /** The whole party is down: the game ends. */
    public void showGameOver(int mode) {
        shutdown();
        midlet.notifyDestroyed();
    }

    /** Starts the battle's fade in (in 1) or out (in 0), speed alpha a frame; transitionStep counts its frames. */
    public void startTransition(int speed, int color, int mode, int in) {
        startFade(speed, color, in, true);
        transitioning = true;
        transitionStep = 0;
        transitionLength = 255 / speed;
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
        graphics.drawRegion(image, sx, sy, w, h, transform == 8192 ? Sprite.TRANS_MIRROR : 0, x, y, Graphics.TOP | Graphics.LEFT);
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

    /** The battle's shop command opens shop id, as a task script's openShopWindow does. */
    public static void openShop(int id) {
        taskHost.openShop("" + id);
        menuOpen = true;
    }

    // ---- story scripts ----

    private void openScripts() {
        dialogBubble = new SpeechBubble(font.getHeight());
        speakerTable = Tools.readStringTable("/script/speaker.att");
        dialogWindow = new NpcActionController(this);
    }

    /** Starts the story script at path, e.g. /gut/36.gut. */
    public void readScript(String path) {
        storyScript = new GutScript();
        storyScript.setController(dialogWindow);
        storyScript.load(path);
        currentScript = path;
        focusedActor = null;
        // Wait ids restart at 0 in every script; a skipped script's waits never took theirs out.
        dialogWindow.timerList = null;
    }

    /** The fire key talks to the NPC under the target cursor; the NPC talked to is forgotten once left. */
    private void checkTalk() {
        if (talker != null && !talker.targeted) {
            talker = null;
        }
        if (currentScript == null && !talking && keyInput.isKeyPressed(32)) {
            for (int i = 0; i < npcList.size; i++) {
                if (((Actor2) npcList.get(i)).targeted) {
                    talker = null;
                    interact((Actor2) npcList.get(i));
                }
            }
        }
    }

    /** Runs the fade, the story script and the talk window, which draw over the map. */
    private void paintScripts(Graphics g) {
        g.setClip(0, 0, 128, screenHeight);
        g.setFont(font);
        if (fading) {
            fadeAlpha += fadeStep;
            fading = fadeAlpha > 0 && fadeAlpha < 255;
            transitioning = fading;
            transitionStep++;
            Tools.fillAlphaRect(g, 0, 0, 128, screenHeight, fadeColor, Math.max(0, Math.min(255, fadeAlpha)));
            // A fade to a colour ends covering the map with it from the next frame on, before the
            // script sees the end and sets the map's overlay (drawn only from the frame after).
            if (!fading && fadeStep > 0) {
                gameMap.overlayVisible = true;
                gameMap.overlayColor = fadeColor;
                gameMap.overlayAlpha = 255;
            }
        }
        cutsceneMode = currentScript != null;
        if (talking && dialogWindow.updateTalk()) {
            talking = false;
            busy = false;
            markTalkedTo(npcList.indexOf(talker));
        }
    }

    /** Index in npcList of the NPC with script id id, -1 if none. */
    public int findNpcIndex(int id) {
        return indexOfNpc(npcList, id);
    }

    /** createNpc: an NPC of type typeId (a hero from 1001 on) comes onto the map as script id gutId, at (0, 0). */
    public void createNpc(int gutId, int typeId) {
        Actor2 npc;
        if (typeId >= 1001) {
            HeroUnit unit = new HeroUnit(typeId, 0, 0, 0);
            unit.createSprite(2);
            gameMap.addActor(unit);
            npc = unit;
        } else {
            Monster2 unit = new Monster2(gutId, typeId);
            gameMap.addEvent(unit);
            npc = unit;
        }
        npc.gutId = gutId;
        npc.map = gameMap;
        npcList.add(npc);
    }

    /** moveNpc: the actor walks straight to (x, y) in pixels, speed pixels a frame; mapType and reach are unused. */
    public static void moveActor(Actor2 actor, int x, int y, int mapType, int speed, int reach) {
        actor.targetX = x;
        actor.targetY = y;
        actor.speed = speed;
        actor.facing = Math.abs(x - actor.posX) > Math.abs(y - actor.posY) ? (x < actor.posX ? 1 : 2) : (y > actor.posY ? 0 : 3);
        actor.setState(1);
        actor.sprites.setSequence(actor.sequenceId, (byte) 0);
        // 14 keeps the walking sequence and stops an NPC's own wandering.
        actor.state = 14;
    }

    /** Takes one step of that walk; true once the actor stands at its goal. */
    public static boolean isActorMoveDone(Actor2 actor) {
        if (fastForward || actor.posX == actor.targetX && actor.posY == actor.targetY) {
            actor.setPosition(actor.targetX, actor.targetY);
            actor.setState(0);
            return true;
        }
        actor.posX += clampStep(actor.targetX - actor.posX, actor.speed);
        actor.posY += clampStep(actor.targetY - actor.posY, actor.speed);
        return false;
    }

    /** Loads text D<textId> of path into dialogBubble at the pop-up width; returns its height. */
    public static int measureText(String path, int textId) {
        layoutBubble(path, dialogBubble, textId, baseBoxWidth, screenHeight);
        return dialogBubble.getTextHeight();
    }

    /** Loads text D<textId> of path into bubble and lays it out in w x h pages; returns the page count. */
    public static int layoutBubble(String path, SpeechBubble bubble, int textId, int w, int h) {
        bubble.loadTextWithTags(path, 3, "" + textId);
        bubble.layout(font, 4, w, h);
        return bubble.breakCount;
    }

    /** Draws page page (from 1) of bubble at (x, y) in colour rgb. */
    public static void drawBubbleText(SpeechBubble bubble, int page, int x, int y, int align, int rgb) {
        graphics.setColor(rgb);
        bubble.defaultColor = rgb;
        bubble.paintAt(graphics, page, x, y, align);
    }

    /** Column column (1 the display name) of speaker id's row. */
    public static String getSpeaker(int id, int column) {
        for (int i = 0; i < speakerTable.length; i++) {
            if (Integer.parseInt(speakerTable[i][0]) == id) {
                return speakerTable[i][column];
            }
        }
        throw new IllegalArgumentException("no speaker row for " + id);
    }

    /** The frame of the pop-up window. */
    public void drawDialogBox(int x, int y, int w, int h) {
        drawTextBox(x, y, w, h, 0x3a1e08, "");
    }

    /** The talk panel: a box filled with the colour, the speaker's name at its top left. */
    public void drawTextBox(int x, int y, int w, int h, int color, String title) {
        graphics.setClip(0, 0, 128, screenHeight);
        fillPanel(x, y, w, h, color);
        drawPanelBorder(x, y, w, h);
        graphics.setColor(0x3a1e08);
        Tools.drawText(graphics, title, x + paddings[langIndex][paddingXIndex], y + paddings[langIndex][paddingYIndex], Graphics.LEFT | Graphics.TOP);
    }

    /** Starts a fade to colour (fadeMode 0) or from it (1), speed alpha a frame; without fade it stops one. */
    public void startFade(int speed, int color, int fadeMode, boolean fade) {
        fading = fade;
        fadeColor = color & 0xffffff;
        fadeStep = fadeMode == 0 ? speed : -speed;
        fadeAlpha = fadeMode == 0 ? 0 : 255;
    }

    /** playEnd: the screen fades to black and stays black. */
    public void playEnd() {
        dialogWindow.startTransition(0, 0xff000000, 8);
    }

    public boolean isPlayEndDone() {
        return dialogWindow.isTransitionDone();
    }

    /** openSaveWindow. */
    public void openSaveWindow() {
        saveWindowOpen = true;
        openTaskWindow();
    }

    /** Draws the save window; fire saves the game, either soft key leaves. True once it is closed. */
    public boolean updateSaveWindow() {
        if (saveWindowOpen) {
            drawTextBox((128 - areaWidth) / 2, (screenHeight - areaHeight) / 2, areaWidth, areaHeight, GameConstants.palette, "\u4fdd\u5b58\u8fdb\u5ea6\uff1f");
            if (keyInput.isKeyPressed(32)) {
                saveGame();
            }
            saveWindowOpen = !keyInput.isKeyPressed(32 | 4096 | 8192);
            windowBackdrop = saveWindowOpen ? windowBackdrop : null;
        }
        return !saveWindowOpen;
    }


    // ---- task scripts ----

    /** Starts the task scripts: the saved game if there is one, else the start map's script. */
    private void startTasks() {
        taskRunner = new ScriptRunner(3);
        taskRunner.setHost(taskHost = new ScriptExecutor(this));
        if (!loadGame()) {
            taskRunner.loadScript(currentMap = START_MAP);
        }
    }

    /** Runs the task scripts one frame, first loading the script of a map changed to. */
    private void updateTasks() {
        if (mapChanging) {
            mapChanging = false;
            sceneState = 0;
            taskRunner.loadScript(currentMap);
        }
        taskRunner.tick();
    }

    /** Keeps the screen as it is under a task window that opens. */
    private void openTaskWindow() {
        windowBackdrop = screen;
    }

    /** Index in list of the actor with script id id, -1 if none. */
    public static int indexOfNpc(ObjectList list, int id) {
        for (int i = 0; i < list.size; i++) {
            if (((Actor2) list.get(i)).gutId == id) {
                return i;
            }
        }
        return -1;
    }

    /** Pushable blocks (flags 17) count in an area only once locked in place (flags 16). */
    public boolean isHiddenNpcVisible() {
        return false;
    }

    /** Marks the NPC at index of npcList as the one talked to (-1: none). */
    public void markTalkedTo(int index) {
        for (int i = 0; i < npcList.size; i++) {
            ((Actor2) npcList.get(i)).talkedTo = i == index;
        }
    }

    public void clearSelectResult() {
        selectResult = 0;
    }

    /** The talk of NPC npc: groups of rows {speaker, side, text id} in the text file. */
    public void setNpcDialog(int npc, String textPath, int[][][] dialogs) {
        ((Actor2) npcList.get(findNpcIndex(npc))).dialogs = dialogs;
    }

    /** Opens the select window on the texts D<id> of the text file. */
    public void startSelect(int[] textIds) {
        selectTexts = new SpeechBubble[textIds.length];
        for (int i = 0; i < textIds.length; i++) {
            selectTexts[i] = new SpeechBubble(font.getHeight());
            selectTexts[i].loadTextWithTags(textPath, 3, "" + textIds[i]);
            selectTexts[i].layout(font, 4, areaWidth - 2 * paddings[0][paddingXIndex], font.getHeight());
            selectTexts[i].defaultColor = 0xffffff;
        }
        openTaskWindow();
    }

    /** Draws the options, moves the cursor; true once one is chosen (into selectResult). */
    public boolean updateSelect(int x, int y, int w, int h) {
        int line = font.getHeight() + 3;
        graphics.setFont(font);
        for (int i = 0; i < selectTexts.length; i++) {
            selectTexts[i].paint(graphics, 1, x, y + i * line);
        }
        graphics.setClip(0, 0, 128, screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawRect(x, y + selectCursor * line - 2, w - 1, line);
        if (keyInput.isKeyPressed(4 | 16384)) {
            selectCursor = (selectCursor + selectTexts.length - 1) % selectTexts.length;
        } else if (keyInput.isKeyPressed(256 | 131072)) {
            selectCursor = (selectCursor + 1) % selectTexts.length;
        } else if (keyInput.isKeyPressed(32)) {
            selectResult = selectCursor + 1;
            windowBackdrop = null;
            return true;
        }
        return false;
    }

    /** The rows of shop id in /script/shop.att: {shop id, tab 0..2, item id, item id, ...}. */
    public static ObjectList loadShop(int id) {
        short[][] rows = Tools.readShortGrid("/script/shop.att");
        ObjectList shop = new ObjectList();
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0] == id) {
                shop.add(rows[i]);
            }
        }
        return shop;
    }

    /** The ids (Integer) of the items that tab sells. */
    public static ObjectList getShopTab(int tab, ObjectList shop) {
        ObjectList items = new ObjectList();
        for (int i = 0; i < shop.size; i++) {
            short[] row = (short[]) shop.get(i);
            for (int j = 2; row[1] == tab && j < row.length; j++) {
                items.add(new Integer(row[j]));
            }
        }
        return items;
    }

    /** Remembers the scene the shop returns to. */
    public void saveScene(int scene) {
        shopScene = scene;
    }

    public static void releaseShop() {
        sceneState = shopScene;
    }

    public void initShop() {
        shopSelection = 0;
        openTaskWindow();
    }

    public boolean isAnyKeyDown() {
        return keyInput.isKeyDown(-1);
    }

    /**
     * Up/down pick a row, left/right a tab, the left soft key switches buying and selling, fire buys
     * or sells one of the item, the right soft key leaves.
     */
    public void updateShopInput() {
        int id = ((Integer) shopTab.get(shopTab.selection)).intValue();
        if (keyInput.isKeyPressed(4 | 16384) && shopTab.selection > 0) {
            shopTab.selection--;
        } else if (keyInput.isKeyPressed(256 | 131072) && shopTab.selection < shopTab.size - 1) {
            shopTab.selection++;
        } else if (keyInput.isKeyPressed(16 | 32768 | 64 | 65536)) {
            do {
                shopTabIndex = (shopTabIndex + (keyInput.isKeyPressed(16 | 32768) ? 2 : 1)) % 3;
            } while (!shopTabsAvailable[shopTabIndex]);
            shopTab = getShopTab(shopTabIndex, taskHost.shopData);
        } else if (keyInput.isKeyPressed(4096)) {
            shopSelection = 1 - shopSelection;
        } else if (keyInput.isKeyPressed(32) && shopSelection == 0 && gold >= itemPrice(id)) {
            gold -= itemPrice(id);
            addItem(id, 1);
        } else if (keyInput.isKeyPressed(32) && shopSelection == 1 && findItem(id) != null) {
            gold += itemPrice(id);
            addItem(id, -1);
        } else if (keyInput.isKeyPressed(8192)) {
            taskHost.shopStep = 2;
        }
    }

    /** Draws the tabs, the rows of tab (name, count carried, price) and the gold. */
    public void drawShopList(int x, int y, int w, int h, int selling, ObjectList tab) {
        int cell = shopUiImage.getWidth() / 3;
        for (int i = 0; i < 3; i++) {
            if (shopTabsAvailable[i]) {
                Tools.drawImageRegion(graphics, shopUiImage, x + i * w / 3, y, i * cell, 0, cell, shopUiImage.getHeight());
            }
        }
        graphics.setClip(0, 0, 128, screenHeight);
        graphics.setFont(font);
        graphics.setColor(0xffffff);
        graphics.drawRect(x + shopTabIndex * w / 3, y, cell, shopUiImage.getHeight());
        graphics.drawString((selling == 0 ? "\u8d2d\u4e70" : "\u51fa\u552e") + "  \u91d1\u94b1 " + gold, x, y + h, Graphics.BOTTOM | Graphics.LEFT);
        int rows = (h - shopUiImage.getHeight() - 2) / font.getHeight() - 1;
        shopScroll = Math.max(Math.min(shopScroll, tab.selection), tab.selection - rows + 1);
        y += shopUiImage.getHeight() + 2;
        for (int i = shopScroll; i < tab.size && i < shopScroll + rows; i++) {
            int id = ((Integer) tab.get(i)).intValue();
            int ry = y + (i - shopScroll) * font.getHeight();
            if (i == tab.selection) {
                Tools.drawImage(graphics, uiImage, x, ry);
                graphics.setClip(0, 0, 128, screenHeight);
            }
            graphics.drawString(itemName(id) + " " + (findItem(id) == null ? 0 : findItem(id)[1]), x + uiImage.getWidth(), ry, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("" + itemPrice(id), x + w, ry, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** Name of an item: consumables (ids below 100) from the item table, equipment from its table. */
    public static String itemName(int id) {
        return id < 100 ? AttributeTable.getName(id) : equipTable.getName(id);
    }

    private static int itemPrice(int id) {
        return id < 100 ? consumableTable.getCost(id) : equipTable.getPrice(id);
    }

    /** The {id, count} the party carries of item id, null if none. */
    private static int[] findItem(int id) {
        ObjectList list = id < 100 ? itemList : equipmentItems;
        for (int i = 0; i < list.size; i++) {
            if (((int[]) list.get(i))[0] == id) {
                return (int[]) list.get(i);
            }
        }
        return null;
    }

    /** Saves the task progress and, in the store "game_rms", where the player is and what the party has. */
    public void saveGame() {
        taskRunner.saveState(1);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(currentMap);
            out.writeShort(hero.posX);
            out.writeShort(hero.posY);
            out.writeInt(gold);
            out.writeShort(teamList.size);
            for (int i = 0; i < teamList.size; i++) {
                HeroUnit h = (HeroUnit) teamList.get(i);
                int[] v = {h.id, h.level, h.expPoints, h.maxHp, h.currentHp, h.maxMp, h.currentMp, h.attackPower, h.magicPower, h.defensePower, h.equipment[0], h.equipment[1], h.equipment[2]};
                for (int k = 0; k < v.length; k++) {
                    out.writeInt(v[k]);
                }
                writeList(out, h.skillList, 3);
            }
            writeList(out, itemList, 2);
            writeList(out, equipmentItems, 2);
            out.writeUTF(musicPath);
            byte[] record = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("game_rms", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(1, record, 0, record.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Puts the player back where the save left him; false when there is no save. */
    private boolean loadGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("game_rms", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            currentMap = in.readUTF();
            int x = in.readShort();
            int y = in.readShort();
            gold = in.readInt();
            teamList.clear();
            for (int n = in.readShort(); n > 0; n--) {
                int[] v = new int[13];
                for (int k = 0; k < v.length; k++) {
                    v[k] = in.readInt();
                }
                HeroUnit h = new HeroUnit(v[0], x, y, 0);
                h.recalcStats();
                h.gutId = v[0];
                h.level = v[1];
                h.expPoints = v[2];
                h.maxHp = v[3];
                h.currentHp = v[4];
                h.maxMp = v[5];
                h.currentMp = v[6];
                h.attackPower = v[7];
                h.magicPower = v[8];
                h.defensePower = v[9];
                h.equipment = new int[] {v[10], v[11], v[12]};
                h.skillList = readList(in, 3);
                h.createSprite(2);
                teamList.add(h);
            }
            itemList = readList(in, 2);
            equipmentItems = readList(in, 2);
            loadMusic(in.readUTF());
            playLoaded();
            hero = (HeroUnit) teamList.get(0);
            playerLevel = hero.level;
            taskRunner.loadState(1);
            taskRunner.loadScript(currentMap);
            hero.posX = x;
            hero.posY = y;
            gameMap.followTarget(hero);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void writeList(DataOutputStream out, ObjectList list, int width) throws IOException {
        out.writeShort(list.size);
        for (int i = 0; i < list.size; i++) {
            for (int k = 0; k < width; k++) {
                out.writeInt(((int[]) list.get(i))[k]);
            }
        }
    }

    private static ObjectList readList(DataInputStream in, int width) throws IOException {
        ObjectList list = new ObjectList();
        for (int n = in.readShort(); n > 0; n--) {
            int[] entry = new int[width];
            for (int k = 0; k < width; k++) {
                entry[k] = in.readInt();
            }
            list.add(entry);
        }
        return list;
    }

    // ---- items and party ----

    /** Adds count of item id (takes it when negative) to the consumables, or from id 100 on to equipmentItems. */
    public static void addItem(int id, int count) {
        ObjectList bag = id >= 100 ? equipmentItems : itemList;
        for (int i = 0; i < bag.size; i++) {
            int[] item = (int[]) bag.get(i);
            if (item[0] == id) {
                item[1] += count;
                if (item[1] <= 0) {
                    bag.removeAtShift(i);
                }
                return;
            }
        }
        if (count > 0) {
            bag.add(new int[] {id, count});
        }
    }

    /** removeItem(itemId, count). */
    public void removeItem(int id, int count) {
        addItem(id, -count);
    }

    /** equipItem(heroId, itemId): the party member puts the item on if it suits him; what it replaces goes to the bag. */
    public void equipItem(int heroId, int itemId) {
        HeroUnit unit = partyMember(heroId);
        if (unit != null && equipTable.canEquip(itemId, unit)) {
            int old = unit.getEquipSlot(equipTable.getCategory(itemId));
            if (old >= 0) {
                addItem(old, 1);
            }
            addItem(itemId, -1);
            equipTable.equip(itemId, unit);
        }
    }

    /** unEquipItem(heroId, itemId): the party member takes the item off into the bag. */
    public void unEquipItem(int heroId, int itemId) {
        HeroUnit unit = partyMember(heroId);
        for (int k = 0; unit != null && k < unit.equipment.length; k++) {
            if (unit.equipment[k] == itemId) {
                // -1, -2, -3 are the empty markers of slots 0, 1, 2.
                equipTable.equip(-1 - k, unit);
                addItem(itemId, 1);
            }
        }
    }

    /** addNpcSkill(heroId, skillId, level): the party member learns the skill. */
    public void learnSkill(int heroId, int skillId, int level) {
        HeroUnit unit = partyMember(heroId);
        if (unit != null) {
            unit.addSkill(skillId, level, 0);
        }
    }

    /** addGroup(heroId): the hero of the hero table joins the party, script id heroId. */
    public void joinParty(int heroId) {
        HeroUnit unit = new HeroUnit(heroId, hero.posX, hero.posY, 0);
        unit.recalcStats();
        unit.learnSkills();
        unit.createSprite(2);
        unit.gutId = heroId;
        teamList.add(unit);
    }

    /** removeGroup(heroId): the party member leaves. */
    public void leaveParty(int heroId) {
        teamList.remove(partyMember(heroId));
    }

    private HeroUnit partyMember(int heroId) {
        for (int i = 0; i < teamList.size; i++) {
            if (((HeroUnit) teamList.get(i)).id == heroId) {
                return (HeroUnit) teamList.get(i);
            }
        }
        return null;
    }

    // ---- music and charge ----

    /** Loads a piece of music in place of the one playing, which stops. */
    public void loadMusic(String path) {
        stopMusic();
        musicPath = path;
        try {
            musicPlayer = Manager.createPlayer(openResource(getClass(), path), "audio/midi");
            musicPlayer.realize();
        } catch (Exception e) {
            musicPlayer = null;
        }
    }

    public void playLoaded() {
        try {
            musicPlayer.start();
        } catch (Exception e) {
        }
    }

    private static void stopMusic() {
        if (musicPlayer != null) {
            musicPlayer.close();
        }
    }

    /**
     * The charge window of charge id at (x, y, w, h): what the charge buys, then fire sends the
     * order by SMS (ChannelConfig gives its text and number) and shows whether it went through;
     * either soft key cancels. True once the window is closed.
     */
    public boolean checkRect(int x, int y, int w, int h, int id) {
        openTaskWindow();
        String text = chargeAnswer;
        if (chargeStep == 0) {
            String[][] rows = Tools.readStringTable("/script/charge.att");
            for (int i = 0; i < rows.length; i++) {
                if (Integer.parseInt(rows[i][0]) == id) {
                    text = rows[i][1];
                }
            }
        }
        drawTextBox(x, y, w, h, GameConstants.palette, text);
        graphics.setColor(0x3a1e08);
        if (chargeStep == 0) {
            Tools.drawText(graphics, "\u786e\u8ba4\u8d2d\u4e70\uff1f", x + w / 2, y + h - 4, Graphics.HCENTER | Graphics.BOTTOM);
            if (keyInput.isKeyPressed(32)) {
                chargeAnswer = sendCharge(id) ? "\u8d2d\u4e70\u6210\u529f" : "\u8ba1\u8d39\u672a\u6210\u529f";
                chargeStep = 1;
                return false;
            }
        }
        if (keyInput.isKeyPressed(chargeStep == 0 ? 4096 | 8192 : 32 | 4096 | 8192)) {
            chargeStep = 0;
            windowBackdrop = null;
            return true;
        }
        return false;
    }

    /** Sends the order of charge id; true when it went through, and the feature is then owned. */
    private boolean sendCharge(int id) {
        String[] command = new ChannelConfig(midlet).getCommand(id);
        try {
            MessageConnection sms = (MessageConnection) Connector.open("sms://" + command[1]);
            TextMessage order = (TextMessage) sms.newMessage(MessageConnection.TEXT_MESSAGE);
            order.setPayloadText(command[0]);
            sms.send(order);
            sms.close();
            paid.add(new Integer(id));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }
}
