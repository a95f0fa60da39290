package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import dream.MainMidlet;

/**
 * The engine: the full-screen canvas, the game loop, and the state that the map, the scripts and the
 * battle share. Other classes reach it as Game, GameCore, dream.Game and dream.Actor.
 */
public class Game extends Canvas implements Runnable {
    /** Milliseconds per frame. */
    private static final int FRAME_TIME = 80;

    private static Game current;

    public static KeyInput keyInput;
    public static Graphics graphics;
    public static boolean menuOpen;
    public static int sceneState;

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
        Display.getDisplay(midlet).setCurrent(this);
        running = true;
        loop = new Thread(this);
        loop.start();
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
    }

    protected void paint(Graphics g) {
        graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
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
}
