package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import dream.MainMidlet;

/** Drives the running game from a test: waits for frames and presses keys on its canvas. */
public class Play {
    /**
     * Runs n frames of the game from the test, the game's own loop held still meanwhile, so that
     * tests count frames exactly; the last one goes to the emulator's screen.
     */
    public static void frames(int n) throws InterruptedException {
        Game game = MainMidlet.theGame;
        synchronized (game) {
            game.paused = true;
        }
        for (int i = 0; i < n; i++) {
            game.frame();
        }
        game.repaint();
    }

    /** The emulator's screen as last painted. */
    public static BufferedImage screen() throws Exception {
        MainMidlet.theGame.serviceRepaints();
        return (BufferedImage) ((Callable) System.getProperties().get("emu.screen")).call();
    }

    /** Lets the running story script (the start map's opening, at first) play to its end at once. */
    public static void skipScript() throws InterruptedException {
        Game.fastForward = true;
        frames(3);
        for (int i = 0; i < 200 && Game.currentScript != null; i++) {
            frames(1);
        }
        Game.fastForward = false;
        frames(2);
    }

    /** Presses a device key on the game canvas and releases it two frames later. */
    public static void key(int keyCode) throws InterruptedException {
        MainMidlet.theGame.keyPressed(keyCode);
        frames(2);
        MainMidlet.theGame.keyReleased(keyCode);
        frames(1);
    }

    /**
     * Quits the MIDlet and starts it again in the same emulator (same record stores), then runs
     * method of test's class as loaded by the new game's class loader, where the new game's
     * classes and statics are seen.
     */
    public static void restart(Object test, String method) throws Throwable {
        Object midlet = ((Callable) System.getProperties().get("emu.restart")).call();
        Class again = midlet.getClass().getClassLoader().loadClass(test.getClass().getName());
        try {
            again.getMethod(method).invoke(again.newInstance());
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
