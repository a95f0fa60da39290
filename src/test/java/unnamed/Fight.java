package unnamed;

import static org.junit.Assert.*;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import dream.MainMidlet;

/** Drives a battle of the running game from a test: its state, its menus and its end. */
public class Fight {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;

    /** A field of the object, private ones too, looked up on its class and the classes above. */
    public static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    public static int getInt(Object o, String name) throws Exception {
        return ((Integer) get(o, name)).intValue();
    }

    private static Field field(Class c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Calls a private method of BattleScene on the scene (null for static ones). Through a method
     * handle: Method.invoke, called often, makes the JDK generate an accessor class, which the
     * MIDlet's class loader cannot link.
     */
    public static Object call(BattleScene scene, String name, Class[] types, Object[] args) throws Throwable {
        Method m = BattleScene.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        MethodHandle handle = MethodHandles.lookup().unreflect(m);
        if (scene != null) {
            handle = handle.bindTo(scene);
        }
        return handle.invokeWithArguments(args);
    }

    public static BattleScene scene() {
        return MainMidlet.theGame.battle;
    }

    public static boolean fighting() throws Exception {
        return ((Boolean) get(MainMidlet.theGame, "fighting")).booleanValue();
    }

    public static int phase() throws Exception {
        return getInt(scene(), "phase");
    }

    public static int menuState() throws Exception {
        return getInt(scene(), "menuState");
    }

    /** The party's battle sprites, then the monsters'. */
    public static ObjectList heroes() throws Exception {
        return (ObjectList) get(scene(), "heroes");
    }

    public static ObjectList monsters() throws Exception {
        return (ObjectList) get(scene(), "monsters");
    }

    public static EnemySprite hero() throws Exception {
        return (EnemySprite) heroes().get(0);
    }

    public static BattleActor monster(int i) throws Exception {
        return (BattleActor) monsters().get(i);
    }

    /** Waits until the party's turn has come and its first hero waits for a command. */
    public static void awaitPlayerTurn() throws Exception {
        for (int i = 0; i < 400 && !playerTurn(); i++) {
            Play.frames(1);
        }
        assertTrue("the party's turn never came", playerTurn());
    }

    /** The party's turn, and no message box over it (a message box takes the keys while it shows). */
    private static boolean playerTurn() throws Exception {
        return fighting() && phase() == 1 && ((Boolean) get(scene(), "playerTurn")).booleanValue() && menuState() == 5
                && hero().phase == 0 && !((Boolean) get(Game.dialogWindow, "boxVisible")).booleanValue();
    }

    /** Waits until the battle's menu is the one given (or fails), and then until it takes keys. */
    public static void awaitMenu(int state) throws Exception {
        for (int i = 0; i < 100 && menuState() != state; i++) {
            Play.frames(1);
        }
        assertEquals(state, menuState());
        Play.frames(3);
    }

    /**
     * Opens the command cross (fire), picks the arm of the direction key (0: the centre) and fires
     * it. Returns when the cross has closed.
     */
    public static void command(int key) throws Exception {
        for (int i = 0; i < 20 && menuState() != 0; i++) {
            Play.key(FIRE);
        }
        awaitMenu(0);
        awaitCross();
        if (key != 0) {
            Play.key(key);
        }
        Play.key(FIRE);
        for (int i = 0; i < 20 && menuState() == 0; i++) {
            Play.frames(1);
        }
    }

    /** Waits until the command cross takes keys. */
    public static void awaitCross() throws Exception {
        for (int i = 0; i < 20 && hero().stateTimer < 3; i++) {
            Play.frames(1);
        }
    }

    /** Waits until every hero has acted and the monsters' turn begins. */
    public static void awaitMonstersTurn() throws Exception {
        for (int i = 0; i < 200 && phase() != 6; i++) {
            Play.frames(1);
        }
        assertEquals(6, phase());
    }

    /** Lets the results of a won battle page by with the fire key until the map is back. */
    public static void awaitMap() throws Exception {
        for (int i = 0; i < 60 && fighting(); i++) {
            Play.key(FIRE);
            Play.frames(2);
        }
        assertFalse("the battle never ended", fighting());
        // The frame that ended it finishes.
        Play.frames(1);
    }

    /** Blows land: nobody dodges (a 5 % roll otherwise). */
    public static void noDodging() throws Exception {
        for (int i = 0; i < heroes().size; i++) {
            ((Actor) heroes().get(i)).cannotDodge = true;
        }
        for (int i = 0; i < monsters().size; i++) {
            ((Actor) monsters().get(i)).cannotDodge = true;
        }
    }

    /** At the party's turn, wins a fight against two monsters: one is down, the other falls to an attack. */
    public static void winWithAnAttack() throws Exception {
        monster(1).actor.currentHp = 0;
        monster(0).actor.currentHp = 1;
        command(0);
        awaitMenu(1);
        Play.key(FIRE);
        awaitMap();
    }
}
