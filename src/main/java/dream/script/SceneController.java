/*
 * Carries out scene-script commands against the running game: camera pans, actor placement and
 * animation, pop-up faces, timers, dialog and talk boxes, sliding texts, screen overlays, battles,
 * tutorial steps and music. Most commands come in pairs: a start method stores its inputs in
 * fields, and a matching update, tick or is...Done method is called once per frame, draws if
 * needed, and returns true when that step has finished. Script actors are found by their
 * lastTarget value, searching the party list (held here as actors) first and then the engine's foe
 * list. The frame-driven waits for camera, quake, faces, timers, dialog, talk and moving text all
 * finish at once while Game.paused is set. Static helpers at the end split and parse separated
 * number text and search sorted short arrays.
 */
package dream.script;

import app.map.Animator;
import app.map.GameUtil;
import app.map.ObjectList;
import app.map.SpriteSheet;
import app.map.TextLayout;
import dream.Constants;
import dream.Game;
import dream.battle.BattleScene;
import dream.map.MapView;
import dream.unit.Actor;

import java.util.Random;

import javax.microedition.lcdui.Image;

public class SceneController {
    /**
     * Assigned to the engine's party list in the constructor, so adding to or removing from it
     * changes the party itself.
     */
    public ObjectList actors;
    MapView map;
    int layoutCount;
    /**
     * Three reusable text layouts. Talk text always uses index 2, and moving texts take whichever
     * index findFreeSlot returns.
     */
    TextLayout[] textLayouts;
    int textPage;
    int textPageCount;
    Game engine;
    public boolean scrolling;
    int scrollX;
    int scrollY;
    int startX;
    int startY;
    /**
     * Approximate pixel distance of the current pan. stepCamera divides by it to get the fraction
     * of the path covered so far.
     */
    int scrollSteps;
    int stepIndex;
    int scrollSpeed;
    /**
     * Each entry is the six-int record built in showPopFace. The list and its sprite are created
     * lazily on the first call.
     */
    public ObjectList popFaces;
    public Animator popFaceSprite;
    public int battleId;
    public int[] monsterIds;
    public int[] battleArgs;
    public boolean battleEnded;
    public boolean tutorialStarted;
    public boolean transitionPending;
    public boolean transitionReady;
    /**
     * Entries are {wait id, frames left}, created lazily by addTimer and counted down by
     * tickTimer.
     */
    ObjectList timers;
    /**
     * Dialog box phase: 0 grows the panel, 1 shows it and counts down, 2 resets and reports done.
     */
    private int boxState;
    private int dialogTimer;
    private int dialogMode;
    private int dialogHeight;
    private int dialogWidth;
    private int dialogSteps;
    private int dialogStep;
    boolean dialogHasChoices;
    boolean dialogActive;
    int dialogFrames;
    ObjectList dialogLines;
    boolean faceDone;
    /**
     * Row of faceTable whose text id is laid out. Only rows of kind 0 or 1 change it, so rows of
     * kind 2 or 3 switch the face and name but keep the current text.
     */
    int talkerIndex;
    /**
     * Row of faceTable now shown; advanceTalk moves it forward by one per finished text.
     */
    int faceCursor;
    /**
     * Rows of {speaker id, kind, text id}. Kinds 1 and 3 put the face on the left, kinds 0 and 2
     * on the right.
     */
    int[][] faceTable;
    int textX;
    int boxHeight;
    int textWidth;
    int textAreaHeight;
    public Image faceImage;
    public Animator continueButton;
    private String talkerName;
    int talkerState;
    int textSpeed;
    int revealTimer;
    int faceX;
    int faceY;
    boolean faceTyping;
    /**
     * Counts down every talk frame. A key press is accepted only once it is negative, and then it
     * is set to 5, which spaces out page turns.
     */
    int cooldown;
    int overlayColor;
    /**
     * Entries are the eight-int records built in startMovingText. The list is created on first
     * use, which also preloads the sheet.
     */
    ObjectList movingTexts;
    /**
     * Mode given to flushScreen. Only mode 0 re-applies the stored overlay color once the flush
     * ends.
     */
    int flushMode;

    /**
     * Centers the view on a script actor and makes it the engine's selected actor. The party is
     * checked through engine.indexOfId; if that gives no index, the foe with a matching lastTarget
     * is used. An id found in neither list leaves everything unchanged.
     */
    public void selectActor(int actorId) {
        int idx = this.engine.indexOfId(actorId);
        if (idx < 0) {
            for (int i = 0; i < this.engine.foes.size(); i++) {
                if (((Actor) this.engine.foes.get(i)).lastTarget == actorId) {
                    this.map.centerOn((Actor) this.engine.foes.get(i));
                    this.engine.selectedActor = (Actor) this.engine.foes.get(i);
                    return;
                }
            }
            return;
        }
        this.map.centerOn((Actor) this.actors.get(idx));
        this.engine.selectedActor = (Actor) this.actors.get(idx);
    }

    /**
     * Centers the 240x320 view on a world point at once. Example on a 480-pixel-wide map: worldX
     * 400 gives 280, which is clamped to 240. The maximum clamp runs before the minimum one, so a
     * map smaller than the screen ends up at 0. Any actor selection is cleared so the camera is
     * not pulled back onto it.
     */
    public void centerCamera(int worldX, int worldY) {
        int camX = worldX - 120;
        int camY = worldY - 160;
        if (camX >= this.map.widthPx - 240) {
            camX = this.map.widthPx - 240;
        }
        if (camX < 0) {
            camX = 0;
        }
        if (camY >= this.map.heightPx - 320) {
            camY = this.map.heightPx - 320;
        }
        if (camY < 0) {
            camY = 0;
        }
        MapView.setCameraX(camX);
        MapView.setCameraY(camY);
        this.engine.selectedActor = null;
    }

    /**
     * Starts a smooth pan toward a centered point. The call is ignored while a pan is running. The
     * target is clamped to the map only when the map is at least screen-sized. Otherwise it is
     * taken unclamped.
     */
    public void startCameraMove(int worldX, int worldY, int speed) {
        this.engine.selectedActor = null;
        if (!this.scrolling) {
            this.stepIndex = 0;
            if (this.map.widthPx >= 240 && this.map.heightPx >= 320) {
                if (worldX >= this.map.widthPx - 120) {
                    this.scrollX = this.map.widthPx - 240;
                } else if (worldX <= 120) {
                    this.scrollX = 0;
                } else {
                    this.scrollX = worldX - 120;
                }
                if (worldY >= this.map.heightPx - 160) {
                    this.scrollY = this.map.heightPx - 320;
                } else if (worldY <= 160) {
                    this.scrollY = 0;
                } else {
                    this.scrollY = worldY - 160;
                }
            } else {
                this.scrollX = worldX - 120;
                this.scrollY = worldY - 160;
            }
            // Distance is measured from the current camera, which also becomes the fixed start
            // point for the linear interpolation in stepCamera.
            this.scrollSteps = GameUtil.approxDistance(this.scrollX, this.scrollY, MapView.cameraX, MapView.cameraY);
            this.startX = MapView.cameraX;
            this.startY = MapView.cameraY;
            this.scrolling = true;
            this.scrollSpeed = speed;
        }
    }

    /**
     * Advances the pan by one frame and returns true when it has finished. The first test
     * short-circuits before any division, so an already-reached target with zero distance snaps
     * cleanly. Example: start 0, target 200, speed 20 moves 20 pixels per step, 20k at step k,
     * until both axes are within 20 of the target.
     */
    public boolean stepCamera() {
        // Ends the pan when both axes are within one step of the target, when the step count
        // passes distance/speed, or when the game is paused. In every case the camera snaps
        // exactly onto the target.
        if (Math.abs(MapView.cameraX - this.scrollX) <= this.scrollSpeed && Math.abs(MapView.cameraY - this.scrollY) <= this.scrollSpeed || this.stepIndex > this.scrollSteps / this.scrollSpeed || Game.paused) {
            MapView.cameraX = this.scrollX;
            MapView.cameraY = this.scrollY;
            this.stepIndex = 0;
            this.scrolling = false;
            return true;
        }
        MapView.cameraX = this.startX + ((this.scrollX - this.startX) * this.stepIndex * this.scrollSpeed) / this.scrollSteps;
        MapView.cameraY = this.startY + ((this.scrollY - this.startY) * this.stepIndex * this.scrollSpeed) / this.scrollSteps;
        this.stepIndex++;
        return false;
    }

    public void startQuake(int x, int y, int frames) {
        this.map.shake(x, y, frames);
    }

    /**
     * Reports the map shake as finished. While paused it also stops the shake and turns the map
     * fog off.
     */
    public boolean isQuakeDone() {
        if (Game.paused) {
            Game.mapView.shaking = false;
            Game.mapView.fogEnabled = false;
            return true;
        }
        return !this.map.shaking;
    }

    /**
     * The value is stored as Game.boxMode with the box made visible. Nothing on the map view
     * itself is touched.
     */
    public void setMapTileLayerColor(int color) {
        Game.boxVisible = true;
        Game.boxMode = color;
    }

    public void restoreMapTileLayerColor() {
        Game.boxVisible = false;
    }

    /**
     * Removes any overlay, asks the engine to clear the scene with the given speed, color and
     * mode, and sets scene state 5. Color and mode are kept so isFlushDone can react once the
     * engine is idle.
     */
    public void flushScreen(int mode, int color, int speed) {
        clearOverlay();
        this.engine.clearScene(speed, color, mode, true);
        this.engine.sceneState = 5;
        this.overlayColor = color;
        this.flushMode = mode;
    }

    public boolean isFlushDone() {
        // With mode 0 the flush color stays as map fog after the flush. This is re-applied on each
        // poll once the engine is no longer busy.
        if (!this.engine.busy && this.flushMode == 0) {
            setOverlayColor(this.overlayColor);
        }
        return !this.engine.busy;
    }

    public void createNpc(int npcId, int typeId) {
        this.engine.applyStateValue(npcId, typeId);
    }

    /**
     * Deletes the first actor whose lastTarget matches. Its position and id are reset and its
     * sprite dropped before it leaves the map and the party list, so stale references see an
     * unplaced, unmatched actor.
     */
    public void removeActor(int actorId) {
        for (int i = 0; i < this.actors.size(); i++) {
            if (((Actor) this.actors.get(i)).lastTarget == actorId) {
                Actor actor = (Actor) this.actors.get(i);
                actor.posX = 0;
                actor.posY = 0;
                actor.lastTarget = -1;
                this.map.removeObject(actor);
                actor.sprite = null;
                this.actors.remove(actor);
                return;
            }
        }
    }

    /**
     * Plays an animation on a script actor, checking the party before foes. Modes 2 and 3 both
     * become sequence mode 3, and mode 3 on a party member also sets critRate to 2. The one-based
     * frame is made zero-based, but 0 stays 0. hitCount keeps the sequence, which updatePopFace
     * reads for the sprite height.
     */
    public void setActorAction(int actorId, int seqId, int frameId, int mode) {
        for (int i = 0; i < this.engine.party.size(); i++) {
            if (((Actor) this.engine.party.get(i)).lastTarget == actorId) {
                byte seqMode = (byte) mode;
                if (mode == 2) {
                    seqMode = 3;
                }
                if (mode == 3) {
                    seqMode = 3;
                    ((Actor) this.engine.party.get(i)).critRate = 2;
                }
                // Party members with ids 300 to 400 inclusive always play sequence 0, whatever the
                // script asked for.
                if (((Actor) this.engine.party.get(i)).id >= 300 && ((Actor) this.engine.party.get(i)).id <= 400) {
                    seqId = 0;
                }
                if (((Actor) this.engine.party.get(i)).sprite == null) {
                    return;
                }
                ((Actor) this.engine.party.get(i)).sprite.reset(seqId, frameId - 1 >= 0 ? frameId - 1 : frameId, seqMode);
                ((Actor) this.engine.party.get(i)).hitCount = seqId;
                ((Actor) this.engine.party.get(i)).mode = seqMode;
                ((Actor) this.engine.party.get(i)).variant = 14;
                return;
            }
        }
        // Foes take the same sequence mapping but have no id override, no critRate change and no
        // stored mode.
        for (int i2 = 0; i2 < this.engine.foes.size(); i2++) {
            if (((Actor) this.engine.foes.get(i2)).lastTarget == actorId) {
                byte seqMode2 = (byte) mode;
                if (mode == 2) {
                    seqMode2 = 3;
                }
                if (((Actor) this.engine.foes.get(i2)).sprite == null) {
                    return;
                }
                ((Actor) this.engine.foes.get(i2)).sprite.reset(seqId, frameId - 1 >= 0 ? frameId - 1 : frameId, seqMode2);
                ((Actor) this.engine.foes.get(i2)).hitCount = seqId;
                ((Actor) this.engine.foes.get(i2)).variant = 14;
                return;
            }
        }
    }

    /**
     * Moves the first matching actor at once, checking the party before foes. An unknown id does
     * nothing.
     */
    public void setActorPosition(int actorId, int x, int y) {
        for (int i = 0; i < this.actors.size(); i++) {
            if (((Actor) this.actors.get(i)).lastTarget == actorId) {
                ((Actor) this.actors.get(i)).setPosition(x, y);
                return;
            }
        }
        for (int i2 = 0; i2 < this.engine.foes.size(); i2++) {
            if (((Actor) this.engine.foes.get(i2)).lastTarget == actorId) {
                ((Actor) this.engine.foes.get(i2)).setPosition(x, y);
                return;
            }
        }
    }

    /**
     * Starts a movement toward (x, y) through Game.setStatusIcon, with 1 as a fixed argument.
     * isActorMoveDone polls whether it has ended.
     */
    public void moveActor(int actorId, int x, int y, int mapType, int reach) {
        for (int i = 0; i < this.actors.size(); i++) {
            if (((Actor) this.actors.get(i)).lastTarget == actorId) {
                Game.setStatusIcon((Actor) this.actors.get(i), x, y, mapType, 1, reach);
                return;
            }
        }
        for (int i2 = 0; i2 < this.engine.foes.size(); i2++) {
            if (((Actor) this.engine.foes.get(i2)).lastTarget == actorId) {
                Game.setStatusIcon((Actor) this.engine.foes.get(i2), x, y, mapType, 1, reach);
                return;
            }
        }
    }

    /**
     * An id found in neither list counts as finished, so a script waiting on a removed actor does
     * not block.
     */
    public boolean isActorMoveDone(int actorId) {
        for (int i = 0; i < this.actors.size(); i++) {
            if (((Actor) this.actors.get(i)).lastTarget == actorId) {
                return Game.canAct((Actor) this.actors.get(i));
            }
        }
        for (int i2 = 0; i2 < this.engine.foes.size(); i2++) {
            if (((Actor) this.engine.foes.get(i2)).lastTarget == actorId) {
                return Game.canAct((Actor) this.engine.foes.get(i2));
            }
        }
        return true;
    }

    /**
     * Queues an emote over a script actor for a number of frames. Party membership comes from
     * engine.indexOfId. Otherwise the foe list is scanned with no early exit, so the last foe with
     * that id wins. An actor found in neither list queues nothing.
     */
    public void showPopFace(int actorId, int faceId, int frames) {
        if (this.popFaces == null || this.popFaceSprite == null) {
            this.popFaces = new ObjectList();
            if (this.popFaceSprite == null) {
                this.popFaceSprite = new Animator(new SpriteSheet("/npc/phiz.j10"));
            }
            this.popFaceSprite.setMode((byte) 0);
        }
        // {actor id, sequence, duration, frame counter, list index, 0 = party / 1 = foes}
        int[] flag = {actorId, faceId, frames, 0, this.engine.indexOfId(actorId), 0};
        if (flag[4] == -1) {
            for (int i = 0; i < this.engine.foes.size(); i++) {
                if (((Actor) this.engine.foes.get(i)).lastTarget == actorId) {
                    flag[4] = i;
                    flag[5] = 1;
                }
            }
            if (flag[4] == -1) {
                return;
            }
        }
        this.popFaces.add(flag);
    }

    /**
     * Draws one frame of the given actor's emote and returns true on the frame its duration runs
     * out, removing the entry. An empty queue or a paused game also returns true. A non-empty
     * queue without that actor returns false every frame.
     */
    public boolean updatePopFace(int actorId) {
        if (this.popFaces.size() == 0 || Game.paused) {
            return true;
        }
        for (int i = 0; i < this.popFaces.size(); i++) {
            if (((int[]) this.popFaces.get(i))[0] == actorId) {
                int[] flag = (int[]) this.popFaces.get(i);
                int xPos;
                int yPos;
                if (flag[5] == 0) {
                    // The emote is placed its own frame width to the right of the actor's
                    // position, less 2 pixels, and raised by the height of the actor's current
                    // sequence frame.
                    xPos = (((Actor) this.actors.get(flag[4])).posX + this.popFaceSprite.getFrameWidth(flag[1])) - 2;
                    yPos = ((Actor) this.actors.get(flag[4])).posY - ((Actor) this.actors.get(flag[4])).sprite.getFrameHeight(((Actor) this.actors.get(flag[4])).hitCount);
                } else {
                    xPos = (((Actor) this.engine.foes.get(flag[4])).posX + this.popFaceSprite.getFrameWidth(flag[1])) - 2;
                    yPos = ((Actor) this.engine.foes.get(flag[4])).posY - ((Actor) this.engine.foes.get(flag[4])).sprite.getFrameHeight(((Actor) this.engine.foes.get(flag[4])).hitCount);
                }
                // Draw the emote above the actor's head, in screen coordinates
                this.popFaceSprite.drawFrame(Game.graphics, xPos - MapView.cameraX, yPos - MapView.cameraY, flag[1], flag[3] % (this.popFaceSprite.getFrameCount(flag[1]) + 1));
                flag[3]++;
                if (flag[3] >= flag[2]) {
                    flag[3] = 0;
                    this.popFaces.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This and the item, skill and group commands below each forward their arguments unchanged to
     * a single engine call.
     */
    public void equipItem(int heroId, int itemId) {
        this.engine.setState(heroId, itemId);
    }

    public void removeItem(int itemId, int count) {
        this.engine.setFlag(itemId, count);
    }

    public void unEquipItem(int heroId, int itemId) {
        this.engine.setOffset(heroId, itemId);
    }

    public void addItem(int itemId, int count) {
        Game.setCameraOffset(itemId, count);
    }

    public void addNpcSkill(int heroId, int skillId, int level) {
        this.engine.setParam(heroId, skillId, level);
    }

    public void addGroup(int heroId) {
        this.engine.stepEngine(heroId);
    }

    public void removeGroup(int heroId) {
        this.engine.runEngine(heroId);
    }

    /**
     * Clears the scene without a fade, sets scene state 3 and keeps the battle id, monsters and
     * arguments for whatever runs that state. Auto battle is switched on.
     */
    public void startBattle(int battleId, int[] monsterIds, int[] args) {
        this.engine.clearScene(0, 0, 0, false);
        this.engine.sceneState = 3;
        this.battleId = battleId;
        this.monsterIds = monsterIds;
        this.battleArgs = args;
        this.engine.battle.autoBattle = true;
    }

    public boolean isBattleDone() {
        // A battle counts as done only when BattleScene.battleOver and this controller's
        // battleEnded are both true.
        if (BattleScene.battleOver && this.battleEnded) {
            return true;
        }
        return false;
    }

    /**
     * Same setup as startBattle but with scene state 4. The battle stays manual, and
     * tutorialStarted is cleared so isTutorialStarted waits for it to be set again.
     */
    public void startTutorial(int battleId, int[] monsterIds, int[] args) {
        this.engine.clearScene(0, 0, 0, false);
        this.engine.sceneState = 4;
        this.battleId = battleId;
        this.monsterIds = monsterIds;
        this.battleArgs = args;
        this.tutorialStarted = false;
    }

    public boolean isTutorialStarted() {
        return this.tutorialStarted;
    }

    /**
     * Leaves the tutorial battle for Game.exitScene. transitionPending is cleared and
     * transitionReady set, so isTeachEndWarDone reports done only after transitionPending becomes
     * true again.
     */
    public void teachEndWar() {
        this.engine.battle.exitToScene(Game.exitScene);
        this.transitionPending = false;
        this.transitionReady = true;
        BattleScene.battleStarted = true;
        this.engine.battle.autoTarget = false;
    }

    public boolean isTeachEndWarDone() {
        // Completion is consumed: transitionReady is cleared on the first true result, so later
        // polls return false.
        if (!this.transitionPending || !this.transitionReady) {
            return false;
        }
        this.transitionReady = false;
        return true;
    }

    /**
     * Each teach command below makes one battle call, and its is...Done partner polls one battle
     * query. Only the arguments shown are passed on; param3 here is not used.
     */
    public void teachAttack(int battleType, int condition, int target, int action, int param1, int param2, int param3) {
        this.engine.battle.applyActionResult(battleType, condition, target, action, param1, param2);
    }

    public boolean isTeachAttackDone() {
        return this.engine.battle.hasPendingAction();
    }

    public void teachBeAttacked(int side, int slot, int attrId, int value) {
        this.engine.battle.setState(side, slot, value);
    }

    public boolean isTeachBeAttackedDone() {
        return this.engine.battle.isSelecting();
    }

    public void teachUseItem(int side, int slot) {
        this.engine.battle.setSpriteTarget(slot, side, slot);
    }

    public boolean isTeachUseItemDone() {
        return this.engine.battle.isWaiting();
    }

    public void teachDefend(int value) {
        BattleScene.toggleUnitFlag(value);
    }

    /**
     * The defend step has nothing to wait for and is always reported done.
     */
    public boolean isTeachDefendDone(int key) {
        return true;
    }

    public void teachDie(int channel) {
        this.engine.battle.stopSound(channel);
    }

    public boolean isTeachDieDone(int channel) {
        return BattleScene.isDefeated(channel);
    }

    public void teachSelectBaseAction(int x, int y, int state) {
        this.engine.battle.setSpriteOffset(x, y, state);
    }

    public boolean isTeachSelectBaseActionDone() {
        return this.engine.battle.isCommandActive();
    }

    public void teachSelectSkillAction(int index, int start, int duration) {
        this.engine.battle.setSpriteFlags(index, start, duration);
    }

    public boolean isTeachSelectSkillActionDone() {
        return this.engine.battle.isSkillActive();
    }

    public void teachSelectItemAction(int first, int second, int third) {
        this.engine.battle.setSpriteParams(first, second, third);
    }

    public boolean isTeachSelectItemActionDone() {
        return this.engine.battle.isItemActive();
    }

    public void teachSetObject(int index, int mode) {
        this.engine.battle.setSpritePosition(index, mode);
    }

    public boolean isTeachSetObjectDone() {
        return this.engine.battle.isPositionDone();
    }

    /**
     * Several timers may be active at once, each under its own wait id. A repeated id adds a
     * second entry, which is only counted after the first has been removed.
     */
    public void addTimer(int waitId, int frames) {
        if (this.timers == null) {
            this.timers = new ObjectList();
        }
        this.timers.add(new int[]{waitId, frames});
    }

    /**
     * Counts down the first timer with this id and returns true on the call where it had 1 or
     * fewer frames left, removing it. Example: 3 frames gives false, false, true. A count of 0 or
     * less ends on the first call, and an unknown id returns false. Paused returns true without
     * counting.
     */
    public boolean tickTimer(int waitId) {
        if (Game.paused) {
            return true;
        }
        for (int i = 0; i < this.timers.size(); i++) {
            int[] flag = (int[]) this.timers.get(i);
            if (flag[0] == waitId) {
                if (flag[1] <= 1) {
                    flag[1] = flag[1] - 1;
                    this.timers.remove(i);
                    return true;
                }
                flag[1] = flag[1] - 1;
                return false;
            }
        }
        return false;
    }

    /**
     * Sizes a box for a text id: the text height plus padding on both sides, never below three
     * paddings. isPromptDone then shows it with the arrow layout instead of plain lines.
     */
    public void showPrompt(int textId, int duration, int mode) {
        this.dialogHeight = Game.getTextHeight(Game.sheet, textId) + (Game.metrics[0][Game.padY] * 2);
        if (this.dialogHeight < Game.metrics[0][Game.padY] * 3) {
            this.dialogHeight = Game.metrics[0][Game.padY] * 3;
        }
        this.dialogWidth = Game.baseWidth + (Game.metrics[0][Game.padX] * 2);
        this.dialogTimer = duration;
        this.dialogMode = mode;
        Game.arrow.setVisible(false);
        this.dialogHasChoices = true;
        this.dialogActive = true;
    }

    public boolean isPromptDone() {
        return updateDialog(this.dialogHasChoices);
    }

    /**
     * Begins a conversation from faceTable. A first row of kind 0 or 1 starts at state 0, which
     * lays out text, while kind 2 or 3 starts at state -1. The continue button sprite is loaded
     * here and dropped when the talk ends.
     */
    public void startTalk(int[][] faceIds) {
        this.faceTable = faceIds;
        if (faceIds[0][1] == 3 || faceIds[0][1] == 2) {
            this.talkerState = -1;
            this.faceCursor = 0;
        } else if (faceIds[0][1] == 1 || faceIds[0][1] == 0) {
            this.talkerState = 0;
            this.faceCursor = 0;
            this.talkerIndex = 0;
        }
        this.talkerName = Game.getString(faceIds[0][0], 1);
        updateTextX();
        this.textLayouts[1].setVisible(false);
        this.textLayouts[2].setVisible(false);
        this.continueButton = new Animator(new SpriteSheet("/UI/buttom.j10"));
    }

    /**
     * Runs one frame of the conversation and returns true once it has ended or while paused,
     * resetting the talk fields. State 0 lays out the text and loads the face, state 1 reveals the
     * face over textSpeed frames, state 2 draws everything and waits for a key, and state 4 marks
     * the end.
     */
    public boolean updateTalk() {
        if (this.talkerState == 4 || Game.paused) {
            this.talkerState = -1;
            this.faceCursor = 0;
            this.talkerIndex = 0;
            this.faceDone = false;
            this.faceImage = null;
            this.continueButton = null;
            return true;
        }
        switch (this.talkerState) {
            case 0:
                // faceDone is set after the first reveal, so later texts from the same row skip
                // straight to state 2. advanceTalk clears it for each new kind 0 or 1 row.
                if (this.faceDone) {
                    this.talkerState = 2;
                } else {
                    this.revealTimer = 0;
                    this.talkerState = 1;
                }
                // Returns the page count used to decide between turning a page and moving to the
                // next row.
                this.textPageCount = Game.layoutText(Game.sheet, this.textLayouts[2], this.faceTable[this.talkerIndex][2], this.textWidth, this.boxHeight);
                this.textPage = 1;
                // The speaker's face entry holds the text "null" when there is no picture. The old
                // image is then kept.
                if (!Game.getString(this.faceTable[this.faceCursor][0], 2).equals("null")) {
                    this.faceImage = GameUtil.loadImage("/face/" + Game.getString(this.faceTable[this.faceCursor][0], 2));
                    if (this.faceTable[this.faceCursor][1] == 3 || this.faceTable[this.faceCursor][1] == 1) {
                        this.faceX = Game.metrics[0][Game.padX] / 2;
                    } else {
                        this.faceX = (240 - this.faceImage.getWidth()) - (Game.metrics[0][Game.padX] / 2);
                    }
                    // The face's bottom edge sits half a vertical padding below the top of the
                    // text box, so it overlaps the frame slightly.
                    this.faceY = (320 - this.textAreaHeight) - this.faceImage.getHeight() + (Game.metrics[0][Game.padY] / 2);
                }
                this.talkerName = Game.getString(this.faceTable[this.faceCursor][0], 1);
                break;
            case 1:
                this.revealTimer++;
                if (this.revealTimer == this.textSpeed) {
                    this.talkerState++;
                    this.faceDone = true;
                    this.faceTyping = true;
                }
                GameUtil.tileImage(Game.graphics, this.faceImage, this.faceX, this.faceY, this.revealTimer, this.textSpeed, 2, 20);
                this.engine.drawText(0, 320 - this.textAreaHeight, 240, this.textAreaHeight, Constants.talkFrame, this.talkerName);
                // Text starts one font line plus padding below the box top, leaving the first line
                // for the speaker name drawn by drawText.
                Game.drawLayout(this.textLayouts[2], this.textPage, this.textX, 320 - this.textAreaHeight + Game.metrics[0][Game.padY] + Game.font.getHeight(), 1, 9597530);
                break;
            case 2:
                if (this.faceTyping) {
                    this.faceTyping = false;
                }
                if (this.faceImage != null) {
                    GameUtil.drawImageAt(Game.graphics, this.faceImage, this.faceX, this.faceY);
                }
                this.engine.drawText(0, 320 - this.textAreaHeight, 240, this.textAreaHeight, Constants.talkFrame, this.talkerName);
                Game.drawLayout(this.textLayouts[2], this.textPage, this.textX, 320 - this.textAreaHeight + Game.metrics[0][Game.padY] + Game.font.getHeight(), 1, 9597530);
                if (this.cooldown < 0) {
                    this.continueButton.drawFrame(Game.graphics, 240 - Game.metrics[0][Game.padX] - this.continueButton.getFrameWidth(0) / 2, 320 - Game.metrics[0][Game.padY]);
                    this.continueButton.advance();
                }
                break;
            case 4:
                this.revealTimer = 0;
                break;
            default:
                break;
        }
        this.cooldown--;
        // Keys 32, 4096 and 8192 all continue. On the frame the reveal finishes, faceTyping is
        // still true here, so that press uses up the cooldown without turning the page.
        if (this.talkerState == 2 && this.cooldown < 0 && (Game.keys.isDown(32) || Game.keys.isDown(4096) || Game.keys.isDown(8192))) {
            this.cooldown = 5;
            if (this.textPage < this.textPageCount) {
                if (!this.faceTyping) {
                    this.textPage++;
                }
            } else {
                advanceTalk();
            }
            Game.keys.clear();
            return false;
        }
        return false;
    }

    public void openSaveWindow() {
        this.engine.clearState();
    }

    public boolean isSaveWindowClosed() {
        if (this.engine.isReadyToEnd()) {
            Game.pendingImage = null;
            return true;
        }
        return false;
    }

    /**
     * Reads the color as ARGB: 0x80FF0000 gives fog color 0xFF0000 with alpha 128. Only the RGB
     * part is kept as overlayColor.
     */
    public void setOverlayColor(int color) {
        this.map.fogEnabled = true;
        this.map.fogColor = color & 16777215;
        this.map.fogAlpha = (color >> 24) & 255;
        this.overlayColor = color & 16777215;
    }

    public void clearOverlay() {
        this.map.fogEnabled = false;
        this.map.fogColor = 16777215;
        this.map.fogAlpha = 0;
    }

    /**
     * Slides a text id from (x1, y1) to (x2, y2) over a number of frames. A zero or negative count
     * is ignored, which keeps updateMovingText from dividing by zero. When all three layouts are
     * busy the request is dropped.
     */
    public void startMovingText(int textId, int x1, int y1, int x2, int y2, int frames) {
        if (frames <= 0) {
            return;
        }
        if (this.movingTexts == null) {
            this.movingTexts = new ObjectList();
            TextLayout.preloadResource(Game.sheet);
        }
        int slot = findFreeSlot();
        if (slot == -1) {
            return;
        }
        // {layout slot, text id, start x, start y, end x, end y, total frames, current frame}
        int[] effect = {slot, textId, x1, y1, x2, y2, frames, 0};
        this.movingTexts.add(effect);
        Game.layoutText(Game.sheet, this.textLayouts[slot], effect[1], 240, 320);
        // The third argument is a fifth of the duration, for example 10 for 50 frames. The current
        // overlay color is passed as the first.
        this.textLayouts[slot].setState(this.overlayColor, frames, (frames << 1) / 10);
        this.textLayouts[slot].setVisible(true);
    }

    /**
     * Draws the next position of the first moving text with this id, by linear interpolation.
     * Example: (0,0) to (100,50) over 10 frames is at (40,20) on frame 4. Past the last frame, or
     * while paused, the layout is hidden, the entry removed and true returned. An unknown id
     * returns false.
     */
    public boolean updateMovingText(int textId) {
        for (int i = 0; i < this.movingTexts.size(); i++) {
            if (((int[]) this.movingTexts.get(i))[1] == textId) {
                int[] effect = (int[]) this.movingTexts.get(i);
                effect[7] = effect[7] + 1;
                if (effect[7] <= effect[6] && !Game.paused) {
                    this.textLayouts[effect[0]].drawFrame(Game.graphics, 1, effect[2] + (((effect[4] - effect[2]) * effect[7]) / effect[6]), effect[3] + (((effect[5] - effect[3]) * effect[7]) / effect[6]));
                    return false;
                }
                this.textLayouts[effect[0]].setVisible(false);
                this.movingTexts.remove(i);
                return true;
            }
        }
        return false;
    }

    public void setAlpha(int value) {
        Game.alpha = value;
    }

    public boolean isPanelReady() {
        // Centers the panel on the 240x320 screen, using Game.boxHeight for the horizontal size
        // and Game.boxWidth for the vertical size, and passes the current Game.alpha.
        return this.engine.updatePanel((240 - Game.boxHeight) / 2, (320 - Game.boxWidth) / 2, Game.boxHeight, Game.boxWidth, Game.alpha);
    }

    public void startEnding() {
        this.engine.stopMusic();
    }

    public boolean isEndingDone() {
        return this.engine.isMusicDone();
    }

    /**
     * Stores the value in engine.volume and flags it dirty.
     */
    public void setLoadingTip(int tipId) {
        this.engine.volume = tipId;
        this.engine.volumeDirty = true;
    }

    public void playMusic(int index) {
        // The index picks a resource path, for example 3 loads "/music/sg3.mid". Playback starts
        // right after loading.
        this.engine.loadMusic("/music/sg" + index + ".mid");
        this.engine.startMusic();
    }

    /**
     * switchId is one-based, so it must be at least 1. Any non-zero value enables the entry.
     */
    public void setAppear(int switchId, int enabled) {
        this.engine.enabled[switchId - 1] = enabled != 0;
    }

    /**
     * Sets up layout sizes from the font and padding metrics: the text box holds three font lines
     * plus 6 pixels, and the text width is the screen width minus both paddings and 10. The game
     * must already have its font, metrics and map view, since all are read here. The actors list
     * is replaced by the engine's party.
     */
    public SceneController(Game game) {
        this.actors = new ObjectList();
        this.layoutCount = 3;
        this.textLayouts = new TextLayout[this.layoutCount];
        this.dialogWidth = Game.baseWidth + (Game.metrics[0][Game.padX] * 2);
        this.dialogSteps = 3;
        this.boxHeight = (Game.font.getHeight() * 3) + 6;
        this.textWidth = 240 - (Game.metrics[0][Game.padX] << 1) - 10;
        this.textAreaHeight = (Game.metrics[0][Game.padY] << 1) + this.boxHeight;
        this.textSpeed = 2;
        this.overlayColor = 16777215;
        this.engine = game;
        this.actors = this.engine.party;
        new Random(System.currentTimeMillis());
        this.map = Game.mapView;
        for (int i3 = 0; i3 < this.layoutCount; i3++) {
            this.textLayouts[i3] = new TextLayout(Game.font.getHeight());
        }
    }

    /**
     * Sizes the box from the lines: each line's font height plus a one-pixel gap between lines,
     * plus padding on both sides. Example: 2 lines, 16-pixel font, padding 8 gives 32+1+16=49. The
     * width comes from the first line alone.
     */
    public void showDialog(ObjectList lines, int duration, int mode) {
        this.dialogLines = lines;
        this.dialogHeight = (lines.size() * Game.font.getHeight()) + (lines.size() - 1) + (Game.metrics[0][Game.padY] * 2);
        this.dialogWidth = Game.font.stringWidth((String) lines.get(0)) + (Game.metrics[0][Game.padX] * 2);
        if (this.dialogHeight < Game.metrics[0][Game.padY] * 3) {
            this.dialogHeight = Game.metrics[0][Game.padY] * 3;
        }
        this.dialogTimer = duration;
        this.dialogMode = mode;
        this.dialogHasChoices = false;
        this.dialogActive = true;
    }

    /**
     * The flag is not used. The text becomes a one-line dialog in mode 0, which the player can
     * close with a key.
     */
    public void showMessage(String text, int duration, boolean adjustForMultiline) {
        ObjectList lines = new ObjectList();
        lines.add(text);
        showDialog(lines, duration, 0);
    }

    /**
     * Runs one frame of the dialog box and returns true once it has closed, or at once when none
     * is active or the game is paused. With showArrow the arrow layout is drawn instead of
     * dialogLines.
     */
    public boolean updateDialog(boolean showArrow) {
        if (!this.dialogActive || Game.paused) {
            return true;
        }
        if (this.dialogLines == null && !showArrow) {
            return true;
        }
        switch (this.boxState) {
            case 0:
                // Grow the panel from its minimal size to the full dialog size
                int effWidth = (3 * Game.metrics[0][Game.padX]) + ((this.dialogStep * (this.dialogWidth - (3 * Game.metrics[0][Game.padX]))) / this.dialogSteps);
                // dialogStep runs from 0 to 3, so the box takes four frames to grow. Example:
                // minimum width 24, full width 120 gives 24, 56, 88, 120.
                int effHeight = (3 * Game.metrics[0][Game.padY]) + ((this.dialogStep * (this.dialogHeight - (3 * Game.metrics[0][Game.padY]))) / this.dialogSteps);
                int x = (240 - effWidth) / 2;
                int y = (320 - effHeight) / 2;
                this.engine.drawPanel(x, y, effWidth, effHeight);
                if (this.dialogStep == this.dialogSteps) {
                    this.boxState++;
                }
                this.dialogStep++;
                this.dialogFrames = 0;
                break;
            case 1:
                this.engine.drawPanel((240 - this.dialogWidth) / 2, (320 - this.dialogHeight) / 2, this.dialogWidth, this.dialogHeight);
                if (showArrow) {
                    int x2 = ((240 - this.dialogWidth) / 2) + Game.metrics[0][Game.padX];
                    int y2 = ((320 - this.dialogHeight) / 2) + Game.metrics[0][Game.padY];
                    Game.drawLayout(Game.arrow, 1, x2, y2, 4, 16777215);
                } else {
                    for (int i = 0; i < this.dialogLines.size(); i++) {
                        Game.graphics.setColor(16777215);
                        int x3 = ((240 - this.dialogWidth) / 2) + Game.metrics[0][Game.padX];
                        int y3 = ((320 - this.dialogHeight) / 2) + Game.metrics[0][Game.padY] + (i * (Game.font.getHeight() + 1));
                        GameUtil.drawText(Game.graphics, (String) this.dialogLines.get(i), x3, y3, 20);
                    }
                }
                this.dialogTimer--;
                // The timer closes the box only when it reaches exactly 0, so a duration of 0 or
                // less never expires and leaves closing to a key press in mode 0.
                if (this.dialogTimer == 0) {
                    this.boxState++;
                }
                this.dialogFrames++;
                break;
            case 2:
                this.dialogStep = 0;
                this.dialogTimer = 0;
                this.boxState = 0;
                this.dialogLines = null;
                this.dialogActive = false;
                return true;
            default:
                break;
        }
        // Only mode 0 can be dismissed, and only after more than four full-size frames so the key
        // that opened it does not also close it.
        if (this.dialogMode == 0 && this.boxState == 1 && this.dialogFrames > 4 && (Game.keys.isDown(32) || Game.keys.isDown(4096) || Game.keys.isDown(8192))) {
            this.boxState = 2;
        }
        // Keys are cleared on every active frame, so input cannot reach the game underneath while
        // the box is shown.
        Game.keys.clear();
        return false;
    }

    /**
     * Moves to the next faceTable row, or to state 4 after the last row. The face and name always
     * switch. Only a kind 0 or 1 row starts a new text and replays the face reveal.
     */
    public void advanceTalk() {
        this.faceCursor++;
        if (this.faceCursor >= this.faceTable.length) {
            this.faceCursor = 0;
            this.talkerState = 4;
        } else {
            if (!Game.getString(this.faceTable[this.faceCursor][0], 2).equals("null")) {
                this.faceImage = GameUtil.loadImage("/face/" + Game.getString(this.faceTable[this.faceCursor][0], 2));
            } else {
                this.faceImage = null;
            }
            this.talkerName = Game.getString(this.faceTable[this.faceCursor][0], 1);
            if (this.faceTable[this.faceCursor][1] == 1 || this.faceTable[this.faceCursor][1] == 0) {
                this.talkerIndex = this.faceCursor;
                this.talkerState = 0;
                this.faceDone = false;
            }
            updateTextX();
        }
    }

    public void updateTextX() {
        if (this.faceTable[this.faceCursor][1] == 3 || this.faceTable[this.faceCursor][1] == 1) {
            this.textX = Game.metrics[0][Game.padX];
        } else {
            this.textX = Game.metrics[0][Game.padX];
        }
    }

    /**
     * Returns the lowest layout index not held by any moving text, 0 for an empty list, or -1 when
     * all three are in use.
     */
    public int findFreeSlot() {
        if (this.movingTexts.size() == 0) {
            return 0;
        }
        for (int slot = 0; slot < this.layoutCount; slot++) {
            boolean found = false;
            for (int i = 0; i < this.movingTexts.size(); i++) {
                if (slot == ((int[]) this.movingTexts.get(i))[0]) {
                    found = true;
                }
            }
            if (!found) {
                return slot;
            }
        }
        return -1;
    }

    public SceneController() {}

    /**
     * Each value keeps its low 16 bits, so 70000 becomes 4464.
     */
    public static short[] toShortArray(int[] input) {
        short[] output = new short[input.length];
        for (int i = 0; i < output.length; i++) {
            output[i] = (short) input[i];
        }
        return output;
    }

    /**
     * The low byte is masked but the high byte is not, so the result is a signed 16-bit value:
     * bytes 0x34, 0x12 give 4660, and 0xFF, 0xFF give -1.
     */
    public static int readShortLE(byte[] data, int offset) {
        return (data[offset] & 255) | (data[offset + 1] << 8);
    }

    /**
     * Splits on a literal separator and trims each part. A positive limit allows at most limit+1
     * parts: "a,b,c" with limit 1 gives "a" and "b,c". A negative limit never reaches 0, so it
     * splits everywhere. A null separator or zero limit returns the whole trimmed text.
     */
    public static String[] splitString(String text, String separator, int limit) {
        if (separator == null || limit == 0) {
            String[] single = new String[1];
            single[0] = text.trim();
            return single;
        }
        ObjectList parts = new ObjectList();
        int start = 0;
        while (true) {
            int idx = text.indexOf(separator, start);
            if (idx == -1) {
                break;
            }
            parts.add(text.substring(start, idx).trim());
            start = idx + separator.length();
            limit--;
            if (limit == 0) {
                break;
            }
        }
        parts.add(text.substring(start, text.length()).trim());
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.get(i);
        }
        return result;
    }

    /**
     * Binary search that needs the array sorted in ascending order. It returns the index of a
     * matching value, or -32768 when none matches.
     */
    public static int findShortIndex(short[] array, int value) {
        int low = 0;
        int high = array.length - 1;
        while (low <= high) {
            int mid = (low + high) >> 1;
            short midValue = array[mid];
            if (value < midValue) {
                high = mid - 1;
            } else if (value > midValue) {
                low = mid + 1;
            } else {
                return mid;
            }
        }
        return -32768;
    }

    /**
     * Splits with no limit. A part starting with "0x" is read as hexadecimal through a long and
     * narrowed, so "0xFFFFFFFF" gives -1.
     */
    public static int[] parseIntList(String text, String separator) {
        String[] parts = splitString(text, separator, -1);
        int[] result = new int[parts.length];
        for (int i = 0; i < result.length; i++) {
            if (parts[i].startsWith("0x")) {
                result[i] = (int) Long.parseLong(parts[i].substring(2).toUpperCase(), 16);
            } else {
                result[i] = Integer.parseInt(parts[i]);
            }
        }
        return result;
    }

    /**
     * Splits rows first and then cells, so "1,2;3" with "," and ";" gives {{1,2},{3}}. Rows may
     * differ in length.
     */
    public static int[][] parseIntMatrix(String text, String cellSeparator, String rowSeparator) {
        String[] rows = splitString(text, rowSeparator, -1);
        int[][] result = new int[rows.length][];
        for (int i = 0; i < result.length; i++) {
            result[i] = parseIntList(rows[i], cellSeparator);
        }
        return result;
    }
}
