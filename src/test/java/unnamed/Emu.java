package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts dream.MainMidlet under MicroEmulator's Headless runner and runs each test on an instance
 * of the test class loaded by the MIDlet's class loader, so that the test sees the running game's
 * own classes and statics, and resources load as they do for the game.
 */
public class Emu extends BlockJUnit4ClassRunner {
    private Class inGame;

    public Emu(Class testClass) throws Exception {
        super(testClass);
    }

    protected Object createTest() throws Exception {
        if (inGame == null) {
            inGame = start().getClass().getClassLoader().loadClass(getTestClass().getName());
        }
        return inGame.newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                invoke(method, test);
            }
        };
    }

    protected Statement withBefores(FrameworkMethod method, final Object test, final Statement next) {
        final java.util.List befores = getTestClass().getAnnotatedMethods(org.junit.Before.class);
        return new Statement() {
            public void evaluate() throws Throwable {
                for (int i = 0; i < befores.size(); i++) {
                    invoke((FrameworkMethod) befores.get(i), test);
                }
                next.evaluate();
            }
        };
    }

    /** Runs the method of the same name on the test instance of the game's class loader. */
    private static void invoke(FrameworkMethod method, Object test) throws Throwable {
        try {
            test.getClass().getMethod(method.getName()).invoke(test);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Starts the MIDlet and returns it once its game canvas is current. */
    static MIDlet start() throws Exception {
        // The test runs in the MIDlet's class loader, which has its own copy of MicroEmulator's
        // classes: it reads the screen through this java.util type instead.
        System.getProperties().put("emu.screen", new Callable() {
            public Object call() {
                return ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
            }
        });
        // Quits the running MIDlet and starts it again in a new MIDlet class loader of the same
        // emulator, which keeps its (memory) record stores; returns the new MIDlet.
        System.getProperties().put("emu.restart", new Callable() {
            public Object call() throws Exception {
                java.lang.reflect.Field instance = Common.class.getDeclaredField("instance");
                instance.setAccessible(true);
                MIDlet old = MIDletBridge.getCurrentMIDlet();
                ((Common) instance.get(null)).initMIDlet(true);
                return awaitGame(old);
            }
        });
        Headless.main(new String[] {"--resizableDevice", "128", "160",
                "--appclasspath", System.getProperty("game.classes"),
                "--appclasspath", System.getProperty("game.testClasses"), "dream.MainMidlet"});
        return awaitGame(null);
    }

    /** Waits for a MIDlet other than previous whose game canvas is current, and returns it. */
    private static MIDlet awaitGame(MIDlet previous) throws Exception {
        for (int i = 0; i < 200; i++) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != previous && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                    && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null
                    && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent().getClass().getName().equals("unnamed.Game")) {
                return midlet;
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("the game's canvas never became current");
    }
}
