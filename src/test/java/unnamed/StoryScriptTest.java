package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import dream.MainMidlet;

/**
 * The story-script (.gut) commands, one test per group, each checked by what it does to the running
 * game. Each test changes map to a task script of its own (src/test/resources/spa/t*.spa), which
 * loads the start map and plays the story script of the same name, as the game's scripts do.
 */
@RunWith(Emu.class)
public class StoryScriptTest {
    private static final int FIRE = -5;
    private static final int RIGHT = -4;
    private static final int GRASS = 0x3c8c2c;
    /** The fill of the pop-up window. */
    private static final int BOX = 0x3a1e08;

    @Before
    public void skipOpening() throws Exception {
        Play.skipScript();
    }

    /** Changes map to /spa/name.spa and waits until the story script /gut/name.gut it plays runs. */
    static void play(String name) throws Exception {
        Game.taskHost.changeMap("/spa/" + name + ".spa");
        for (int i = 0; i < 20 && !("/gut/" + name + ".gut").equals(Game.currentScript); i++) {
            Play.frames(1);
        }
        assertEquals("/gut/" + name + ".gut", Game.currentScript);
    }

    private static void waitForCamera(int x, int y) throws Exception {
        for (int i = 0; i < 60 && !(GameMap.cameraX == x && GameMap.cameraY == y); i++) {
            Play.frames(1);
        }
        assertEquals(x + "," + y, GameMap.cameraX + "," + GameMap.cameraY);
    }

    private static int pixel(int x, int y) throws Exception {
        return Play.screen().getRGB(x, y) & 0xffffff;
    }

    private static void waitForPixel(int x, int y, int rgb) throws Exception {
        for (int i = 0; i < 30 && pixel(x, y) != rgb; i++) {
            Play.frames(1);
        }
        assertEquals(Integer.toHexString(rgb), Integer.toHexString(pixel(x, y)));
    }

    @Test
    public void cameraCommandsSetPanShakeAndFollow() throws Exception {
        play("tcamera");
        // setCamera(380, 10) centres the view there, held inside the map (384 x 320).
        waitForCamera(256, 0);
        // moveCamera(100, 120, 8) pans there step by step.
        boolean between = false;
        for (int i = 0; i < 60 && GameMap.cameraX != 36; i++) {
            between |= GameMap.cameraX < 256 && GameMap.cameraX > 36 && GameMap.cameraY > 0 && GameMap.cameraY < 40;
            Play.frames(1);
        }
        assertTrue(between);
        waitForCamera(36, 40);
        // cameraQuake(3, 3, 8) shakes it at most 3 pixels each way, then puts it back.
        for (int i = 0; i < 20 && !Game.gameMap.shaking; i++) {
            Play.frames(1);
        }
        boolean moved = false;
        for (int i = 0; i < 20 && Game.gameMap.shaking; i++) {
            assertTrue(Math.abs(GameMap.cameraX - 36) <= 3 && Math.abs(GameMap.cameraY - 40) <= 3);
            moved |= GameMap.cameraX != 36 || GameMap.cameraY != 40;
            Play.frames(1);
        }
        assertTrue(moved);
        Play.frames(1);
        assertEquals("36,40", GameMap.cameraX + "," + GameMap.cameraY);
        // bindCameraWith(1) keeps the headman in view wherever he goes.
        waitForCamera(190 - 64, 0);
        Actor2 headman = (Actor2) MainMidlet.theGame.npcList.get(MainMidlet.theGame.findNpcIndex(1));
        headman.posX = 300;
        headman.posY = 260;
        waitForCamera(300 - 64, 260 - 40 - 80);
    }

    @Test
    public void npcCommandsCreatePlaceWalkPoseEmoteAndDelete() throws Exception {
        Game game = MainMidlet.theGame;
        play("tnpc");
        // createNpc(9, 2): an NPC of type 2 joins the map as script id 9; setNpcLocation puts him at (100, 100).
        for (int i = 0; i < 10 && game.findNpcIndex(9) < 0; i++) {
            Play.frames(1);
        }
        Monster2 npc = (Monster2) game.npcList.get(game.findNpcIndex(9));
        assertEquals(2, npc.id);
        assertTrue(Game.gameMap.objects.indexOf(npc) >= 0);
        for (int i = 0; i < 10 && npc.posY != 100; i++) {
            Play.frames(1);
        }
        assertEquals(100 + "," + 100, npc.posX + "," + npc.posY);
        // moveNpc(9, 100, 124): he walks down, facing down on the walking sequence, and stops there.
        for (int i = 0; i < 20 && npc.posY == 100; i++) {
            Play.frames(1);
        }
        assertTrue(npc.posY > 100 && npc.posY < 124);
        assertEquals(100, npc.posX);
        assertEquals(4, npc.sequenceId);
        for (int i = 0; i < 40 && npc.posY != 124; i++) {
            Play.frames(1);
        }
        Play.frames(2);
        assertEquals(100 + "," + 124, npc.posX + "," + npc.posY);
        assertEquals(0, npc.sequenceId);
        // setNpcAction(9, 2, 2, 3): sequence 2, second frame, held still; he now waits for the fire key.
        for (int i = 0; i < 20 && npc.sprites.sequenceId != 2; i++) {
            Play.frames(1);
        }
        Play.frames(3);
        assertEquals(2, npc.sprites.sequenceId);
        assertEquals(1, npc.sprites.frameIndex);
        assertEquals(2, npc.talkMode);
        // setNpcPopFace(9, 1, 10): an emote over him for 10 frames, then delNpc(9) takes him away.
        NpcActionController script = Game.dialogWindow;
        for (int i = 0; i < 20 && (script.popFaceQueue == null || script.popFaceQueue.size == 0); i++) {
            Play.frames(1);
        }
        assertEquals(9, ((int[]) script.popFaceQueue.get(0))[0]);
        assertTrue(game.findNpcIndex(9) >= 0);
        for (int i = 0; i < 20 && game.findNpcIndex(9) >= 0; i++) {
            Play.frames(1);
        }
        assertEquals(0, script.popFaceQueue.size);
        assertEquals(-1, game.findNpcIndex(9));
        assertEquals(-1, Game.gameMap.objects.indexOf(npc));
    }

    @Test
    public void windowCommandsShowTextUntilAKeyOrTheirTime() throws Exception {
        play("twindow");
        NpcActionController script = Game.dialogWindow;
        // openPopWindow(1, 200, 0): a box in the middle of the screen with text 1; fire closes it early.
        for (int i = 0; i < 20 && !(text(Game.dialogBubble).startsWith("\u5929\u8272\u5c06\u665a") && pixel(12, 80) == BOX); i++) {
            Play.frames(1);
        }
        assertEquals(Integer.toHexString(BOX), Integer.toHexString(pixel(12, 80)));
        // A key counts once the box has shown its text for more than four frames.
        Play.frames(6);
        Play.key(FIRE);
        // openPopWindow(4, 8, 1): text 4, which a key does not close, for its 8 frames.
        for (int i = 0; i < 5 && !text(Game.dialogBubble).startsWith("\u8fdc\u5904"); i++) {
            Play.frames(1);
        }
        assertTrue(text(Game.dialogBubble).startsWith("\u8fdc\u5904"));
        assertTrue(script.boxVisible);
        Play.key(FIRE);
        assertTrue(script.boxVisible);
        for (int i = 0; i < 15 && script.boxVisible; i++) {
            Play.frames(1);
        }
        assertFalse(script.boxVisible);
        // paintString(4, 20, 40, 60, 40, 12): text 4 drifts 40 pixels right over 12 frames, then goes.
        int first = -1;
        int last = -1;
        for (int i = 0; i < 20 && (first < 0 || script.bubbleList.size > 0); i++) {
            Play.frames(1);
            int x = leftmostNonGrass(38, 50);
            if (x < 128) {
                last = x;
                first = first < 0 ? x : first;
            }
        }
        assertEquals(0, script.bubbleList.size);
        // Its fade ended with it, back at the start colour.
        assertFalse(script.bubbles[0].animating);
        assertTrue("drifted from " + first + " to " + last, last - first >= 30 && last - first <= 44);
        Play.frames(2);
        assertEquals(128, leftmostNonGrass(38, 50));
        // A text that opens on a punctuation mark shows it on the first line of its first page.
        SpeechBubble opening = new SpeechBubble(Game.font.getHeight());
        opening.setText("\uff01\u597d");
        opening.layout(Game.font, 0, 112, 48);
        assertEquals(1, ((int[]) Fight.get(opening, "breakIndices"))[0]);
        // A mark right after a line escape opens the next line; the escape is not drawn.
        opening.setText("\u597d\\n\uff01\u597d");
        opening.layout(Game.font, 0, 112, 48);
        assertEquals(1, ((int[]) Fight.get(opening, "lineEnds"))[0]);
        assertEquals(3, ((int[]) Fight.get(opening, "lineStarts"))[1]);
    }

    private static String text(SpeechBubble bubble) {
        return bubble.text == null ? "" : new String(bubble.text);
    }

    /** The leftmost x right of the map's left wall where rows y0..y1 of the screen are not grass; 128 if none. */
    private static int leftmostNonGrass(int y0, int y1) throws Exception {
        java.awt.image.BufferedImage screen = Play.screen();
        for (int x = 16; x < 128; x++) {
            for (int y = y0; y <= y1; y++) {
                if ((screen.getRGB(x, y) & 0xffffff) != GRASS) {
                    return x;
                }
            }
        }
        return 128;
    }

    @Test
    public void colourCommandsTintTheMapCoverTheScreenAndFade() throws Exception {
        play("tcolour");
        // setMapTileLayerColor: the map under the characters takes the colour; the headman stays as he is.
        waitForPixel(120, 150, 0x101010);
        assertEquals(Integer.toHexString(0x40a040), Integer.toHexString(pixel(100, 50)));
        waitForPixel(120, 150, GRASS);
        // setFrontColor: everything under the colour; restoreFrontColor takes it away.
        waitForPixel(120, 150, 0x203040);
        assertEquals(Integer.toHexString(0x203040), Integer.toHexString(pixel(100, 50)));
        waitForPixel(120, 150, GRASS);
        assertEquals(Integer.toHexString(0x40a040), Integer.toHexString(pixel(100, 50)));
        // flushScreen to black: the screen stays black until the fade back, which ends on the map.
        waitForPixel(120, 150, 0);
        boolean back = false;
        for (int i = 0; i < 200 && Game.currentScript != null; i++) {
            Play.frames(1);
            if (pixel(120, 150) != 0) {
                back = true;
            } else {
                assertFalse("the map showed through the black", back);
            }
        }
        assertEquals(Integer.toHexString(GRASS), Integer.toHexString(pixel(120, 150)));
        // A see-through fill wider than the one before it, in the same colour.
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(128, 160).getGraphics();
        Tools.fillAlphaRect(g, 0, 0, 10, 4, 0x203040, 128);
        Tools.fillAlphaRect(g, 0, 0, 100, 4, 0x203040, 128);
    }

    @Test
    public void waitsHoldTheirCommandsForTheirFrameCounts() throws Exception {
        play("twait");
        // wait(4) and wait(12) start together; each moves the camera on when its frames are up.
        int frames = 0;
        int four = -1;
        while (GameMap.cameraX != 136 && frames < 40) {
            Play.frames(1);
            frames++;
            if (four < 0 && GameMap.cameraX == 36) {
                four = frames;
            }
        }
        assertEquals(136, GameMap.cameraX);
        assertTrue("wait(4) ended after " + four + " frames", four >= 3 && four <= 6);
        assertTrue("wait(12) ended " + (frames - four) + " frames after wait(4)", Math.abs(frames - four - 8) <= 1);
    }

    @Test
    public void anNpcWaitingForTheFireKeyTalksThenRunsItsOwnScript() throws Exception {
        Game game = MainMidlet.theGame;
        play("ttalk");
        for (int i = 0; i < 20 && Game.currentScript != null; i++) {
            Play.frames(1);
        }
        // Posed with mode 3, he waits for the fire key: the hero walks up to him and nothing is said.
        Actor2 npc = (Actor2) game.npcList.get(game.findNpcIndex(5));
        game.keyPressed(RIGHT);
        for (int i = 0; i < 20 && !npc.targeted; i++) {
            Play.frames(1);
        }
        game.keyReleased(RIGHT);
        assertTrue(npc.targeted);
        Play.frames(5);
        assertFalse(game.talking);
        // Fire: his talk rows, the merchant's then the hero's.
        Play.key(FIRE);
        OpeningTest.waitForTalk("\u5546\u4eba", 1);
        assertTrue(text(Game.dialogWindow.bubbles[1]).startsWith("\u8981\u4e70\u70b9"));
        Play.key(FIRE);
        OpeningTest.waitForTalk("\u4e3b\u89d2", 1);
        Play.key(FIRE);
        // Talked to, he is marked, and his task script plays his own story script.
        for (int i = 0; i < 20 && !"/gut/ttalked.gut".equals(Game.currentScript); i++) {
            Play.frames(1);
        }
        assertEquals("/gut/ttalked.gut", Game.currentScript);
        for (int i = 0; i < 20 && !text(Game.dialogBubble).startsWith("\u4f60\u5df2\u5f97\u5230"); i++) {
            Play.frames(1);
        }
        assertTrue(text(Game.dialogBubble).startsWith("\u4f60\u5df2\u5f97\u5230"));
    }
}
