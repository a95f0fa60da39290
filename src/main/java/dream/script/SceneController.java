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
    public ObjectList actors;
    MapView map;
    int gaugeCount;
    TextLayout[] gauges;
    int revealStep;
    int revealTotal;
    Game engine;
    public boolean scrolling;
    int scrollX;
    int scrollY;
    int startX;
    int startY;
    int scrollSteps;
    int stepIndex;
    int scrollSpeed;
    public ObjectList moveQueue;
    public Animator faceSprite;
    public int sceneId;
    public int[] sceneXs;
    public int[] sceneYs;
    public boolean musicReady;
    public boolean eventDone;
    public boolean transitionPending;
    public boolean transitionReady;
    ObjectList pendingFlags;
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
    int talkerIndex;
    int faceCursor;
    int[][] faceTable;
    int faceLineHeight;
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
    int cooldown;
    int overlayColor;
    ObjectList effects;
    int bannerMode;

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
            this.scrollSteps = GameUtil.approxDistance(this.scrollX, this.scrollY, MapView.cameraX, MapView.cameraY);
            this.startX = MapView.cameraX;
            this.startY = MapView.cameraY;
            this.scrolling = true;
            this.scrollSpeed = speed;
        }
    }

    public boolean stepCamera() {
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

    public void setMapTileAt(int x, int y, int tile) {
        this.map.shake(x, y, tile);
    }

    public boolean isMapReady() {
        if (Game.paused) {
            Game.mapView.shaking = false;
            Game.mapView.fogEnabled = false;
            return true;
        }
        return !this.map.shaking;
    }

    public void startShake(int mode) {
        Game.boxVisible = true;
        Game.boxMode = mode;
    }

    public void stopShake() {
        Game.boxVisible = false;
    }

    public void startBanner(int mode, int color, int enabled) {
        clearOverlay();
        this.engine.clearScene(enabled, color, mode, true);
        this.engine.sceneState = 5;
        this.overlayColor = color;
        this.bannerMode = mode;
    }

    public boolean isBannerDone() {
        if (!this.engine.busy && this.bannerMode == 0) {
            setOverlayColor(this.overlayColor);
        }
        return !this.engine.busy;
    }

    public void applyState(int flag, int target) {
        this.engine.applyStateValue(flag, target);
    }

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

    public void playActorEffect(int actorId, int phase, int param1, int param2, int param3) {
        for (int i = 0; i < this.actors.size(); i++) {
            if (((Actor) this.actors.get(i)).lastTarget == actorId) {
                Game.setStatusIcon((Actor) this.actors.get(i), phase, param1, param2, 1, param3);
                return;
            }
        }
        for (int i2 = 0; i2 < this.engine.foes.size(); i2++) {
            if (((Actor) this.engine.foes.get(i2)).lastTarget == actorId) {
                Game.setStatusIcon((Actor) this.engine.foes.get(i2), phase, param1, param2, 1, param3);
                return;
            }
        }
    }

    public boolean isActorIdle(int actorId) {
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

    public void addMovePath(int actorId, int fromIdx, int end) {
        if (this.moveQueue == null || this.faceSprite == null) {
            this.moveQueue = new ObjectList();
            if (this.faceSprite == null) {
                this.faceSprite = new Animator(new SpriteSheet("/npc/phiz.j10"));
            }
            this.faceSprite.setMode((byte) 0);
        }
        // {actor id, sequence, duration, frame counter, list index, 0 = party / 1 = foes}
        int[] flag = {actorId, fromIdx, end, 0, this.engine.indexOfId(actorId), 0};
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
        this.moveQueue.add(flag);
    }

    public boolean updateMovePath(int actorId) {
        if (this.moveQueue.size() == 0 || Game.paused) {
            return true;
        }
        for (int i = 0; i < this.moveQueue.size(); i++) {
            if (((int[]) this.moveQueue.get(i))[0] == actorId) {
                int[] flag = (int[]) this.moveQueue.get(i);
                int xPos;
                int yPos;
                if (flag[5] == 0) {
                    xPos = (((Actor) this.actors.get(flag[4])).posX + this.faceSprite.getFrameWidth(flag[1])) - 2;
                    yPos = ((Actor) this.actors.get(flag[4])).posY - ((Actor) this.actors.get(flag[4])).sprite.getFrameHeight(((Actor) this.actors.get(flag[4])).hitCount);
                } else {
                    xPos = (((Actor) this.engine.foes.get(flag[4])).posX + this.faceSprite.getFrameWidth(flag[1])) - 2;
                    yPos = ((Actor) this.engine.foes.get(flag[4])).posY - ((Actor) this.engine.foes.get(flag[4])).sprite.getFrameHeight(((Actor) this.engine.foes.get(flag[4])).hitCount);
                }
                // Draw the emote above the actor's head, in screen coordinates
                this.faceSprite.drawFrame(Game.graphics, xPos - MapView.cameraX, yPos - MapView.cameraY, flag[1], flag[3] % (this.faceSprite.getFrameCount(flag[1]) + 1));
                flag[3]++;
                if (flag[3] >= flag[2]) {
                    flag[3] = 0;
                    this.moveQueue.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    public void setEngineState(int port, int value) {
        this.engine.setState(port, value);
    }

    public void setEngineFlag(int index, int value) {
        this.engine.setFlag(index, value);
    }

    public void setEngineOffset(int port, int offset) {
        this.engine.setOffset(port, offset);
    }

    public void panScreen(int dx, int dy) {
        Game.setCameraOffset(dx, dy);
    }

    public void setEngineParam(int port, int threshold, int value) {
        this.engine.setParam(port, threshold, value);
    }

    public void engineStep(int steps) {
        this.engine.stepEngine(steps);
    }

    public void engineRun(int param) {
        this.engine.runEngine(param);
    }

    public void startBattle(int mapId, int[] actorIds, int[] formation) {
        this.engine.clearScene(0, 0, 0, false);
        this.engine.sceneState = 3;
        this.sceneId = mapId;
        this.sceneXs = actorIds;
        this.sceneYs = formation;
        this.engine.battle.autoBattle = true;
    }

    public boolean isMusicReady() {
        if (BattleScene.battleOver && this.musicReady) {
            return true;
        }
        return false;
    }

    public void startEvent(int type, int[] xs, int[] ys) {
        this.engine.clearScene(0, 0, 0, false);
        this.engine.sceneState = 4;
        this.sceneId = type;
        this.sceneXs = xs;
        this.sceneYs = ys;
        this.eventDone = false;
    }

    public boolean isEventDone() {
        return this.eventDone;
    }

    public void beginTransition() {
        this.engine.battle.exitToScene(Game.exitScene);
        this.transitionPending = false;
        this.transitionReady = true;
        BattleScene.battleStarted = true;
        this.engine.battle.autoTarget = false;
    }

    public boolean consumeTransition() {
        if (!this.transitionPending || !this.transitionReady) {
            return false;
        }
        this.transitionReady = false;
        return true;
    }

    public void setSpriteFrame(int battleType, int condition, int target, int action, int param1, int param2, int param3) {
        this.engine.battle.applyActionResult(battleType, condition, target, action, param1, param2);
    }

    public boolean isSpriteReady() {
        return this.engine.battle.hasPendingAction();
    }

    public void setSpriteState(int side, int slot, int attrId, int value) {
        this.engine.battle.setState(side, slot, value);
    }

    public boolean isSpriteAnimating() {
        return this.engine.battle.isSelecting();
    }

    public void setSpriteTarget(int side, int slot) {
        this.engine.battle.setSpriteTarget(slot, side, slot);
    }

    public boolean isSpriteDone() {
        return this.engine.battle.isWaiting();
    }

    public void toggleUnitFlag(int value) {
        BattleScene.toggleUnitFlag(value);
    }

    public boolean isSpriteLoaded(int key) {
        return true;
    }

    public void stopSound(int channel) {
        this.engine.battle.stopSound(channel);
    }

    public boolean isSoundPlaying(int channel) {
        return BattleScene.isDefeated(channel);
    }

    public void setSpriteOffset(int x, int y, int state) {
        this.engine.battle.setSpriteOffset(x, y, state);
    }

    public boolean isSpriteOffsetDone() {
        return this.engine.battle.isCommandActive();
    }

    public void setSpriteFlags(int index, int start, int duration) {
        this.engine.battle.setSpriteFlags(index, start, duration);
    }

    public boolean isSpriteDrawn() {
        return this.engine.battle.isSkillActive();
    }

    public void setSpriteParams(int first, int second, int third) {
        this.engine.battle.setSpriteParams(first, second, third);
    }

    public boolean isSpriteVisible() {
        return this.engine.battle.isItemActive();
    }

    public void setSpritePosition(int index, int mode) {
        this.engine.battle.setSpritePosition(index, mode);
    }

    public boolean isSpritePositionDone() {
        return this.engine.battle.isPositionDone();
    }

    public void addPendingFlag(int src, int mode) {
        if (this.pendingFlags == null) {
            this.pendingFlags = new ObjectList();
        }
        this.pendingFlags.add(new int[]{src, mode});
    }

    public boolean consumePendingFlag(int flags) {
        if (Game.paused) {
            return true;
        }
        for (int i = 0; i < this.pendingFlags.size(); i++) {
            int[] flag = (int[]) this.pendingFlags.get(i);
            if (flag[0] == flags) {
                if (flag[1] <= 1) {
                    flag[1] = flag[1] - 1;
                    this.pendingFlags.remove(i);
                    return true;
                }
                flag[1] = flag[1] - 1;
                return false;
            }
        }
        return false;
    }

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
        updateFaceHeight();
        this.gauges[1].setVisible(false);
        this.gauges[2].setVisible(false);
        this.continueButton = new Animator(new SpriteSheet("/UI/buttom.j10"));
    }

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
                if (this.faceDone) {
                    this.talkerState = 2;
                } else {
                    this.revealTimer = 0;
                    this.talkerState = 1;
                }
                this.revealTotal = Game.layoutText(Game.sheet, this.gauges[2], this.faceTable[this.talkerIndex][2], this.textWidth, this.boxHeight);
                this.revealStep = 1;
                if (!Game.getString(this.faceTable[this.faceCursor][0], 2).equals("null")) {
                    this.faceImage = GameUtil.loadImage("/face/" + Game.getString(this.faceTable[this.faceCursor][0], 2));
                    if (this.faceTable[this.faceCursor][1] == 3 || this.faceTable[this.faceCursor][1] == 1) {
                        this.faceX = Game.metrics[0][Game.padX] / 2;
                    } else {
                        this.faceX = (240 - this.faceImage.getWidth()) - (Game.metrics[0][Game.padX] / 2);
                    }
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
                Game.drawLayout(this.gauges[2], this.revealStep, this.faceLineHeight, 320 - this.textAreaHeight + Game.metrics[0][Game.padY] + Game.font.getHeight(), 1, 9597530);
                break;
            case 2:
                if (this.faceTyping) {
                    this.faceTyping = false;
                }
                if (this.faceImage != null) {
                    GameUtil.drawImageAt(Game.graphics, this.faceImage, this.faceX, this.faceY);
                }
                this.engine.drawText(0, 320 - this.textAreaHeight, 240, this.textAreaHeight, Constants.talkFrame, this.talkerName);
                Game.drawLayout(this.gauges[2], this.revealStep, this.faceLineHeight, 320 - this.textAreaHeight + Game.metrics[0][Game.padY] + Game.font.getHeight(), 1, 9597530);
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
        if (this.talkerState == 2 && this.cooldown < 0 && (Game.keys.isDown(32) || Game.keys.isDown(4096) || Game.keys.isDown(8192))) {
            this.cooldown = 5;
            if (this.revealStep < this.revealTotal) {
                if (!this.faceTyping) {
                    this.revealStep++;
                }
            } else {
                advanceTalk();
            }
            Game.keys.clear();
            return false;
        }
        return false;
    }

    public void endScene() {
        this.engine.clearState();
    }

    public boolean isSceneLoaded() {
        if (this.engine.isReadyToEnd()) {
            Game.pendingImage = null;
            return true;
        }
        return false;
    }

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

    public void startFadeSprite(int flag, int x1, int y1, int x2, int y2, int fadeIn) {
        if (fadeIn <= 0) {
            return;
        }
        if (this.effects == null) {
            this.effects = new ObjectList();
            TextLayout.preloadResource(Game.sheet);
        }
        int slot = findFreeSlot();
        if (slot == -1) {
            return;
        }
        // {layout slot, text id, start x, start y, end x, end y, total frames, current frame}
        int[] effect = {slot, flag, x1, y1, x2, y2, fadeIn, 0};
        this.effects.add(effect);
        Game.layoutText(Game.sheet, this.gauges[slot], effect[1], 240, 320);
        this.gauges[slot].setState(this.overlayColor, fadeIn, (fadeIn << 1) / 10);
        this.gauges[slot].setVisible(true);
    }

    public boolean updateFadeSprite(int flag) {
        for (int i = 0; i < this.effects.size(); i++) {
            if (((int[]) this.effects.get(i))[1] == flag) {
                int[] effect = (int[]) this.effects.get(i);
                effect[7] = effect[7] + 1;
                if (effect[7] <= effect[6] && !Game.paused) {
                    this.gauges[effect[0]].drawFrame(Game.graphics, 1, effect[2] + (((effect[4] - effect[2]) * effect[7]) / effect[6]), effect[3] + (((effect[5] - effect[3]) * effect[7]) / effect[6]));
                    return false;
                }
                this.gauges[effect[0]].setVisible(false);
                this.effects.remove(i);
                return true;
            }
        }
        return false;
    }

    public void setAlpha(int value) {
        Game.alpha = value;
    }

    public boolean isPanelReady() {
        return this.engine.updatePanel((240 - Game.boxHeight) / 2, (320 - Game.boxWidth) / 2, Game.boxHeight, Game.boxWidth, Game.alpha);
    }

    public void stopMusic() {
        this.engine.stopMusic();
    }

    public boolean isMusicDone() {
        return this.engine.isMusicDone();
    }

    public void setMusicVolume(int volume) {
        this.engine.volume = volume;
        this.engine.volumeDirty = true;
    }

    public void playMusic(int index) {
        this.engine.loadMusic("/music/sg" + index + ".mid");
        this.engine.startMusic();
    }

    public void setChannelEnabled(int channel, int enabled) {
        this.engine.enabled[channel - 1] = enabled != 0;
    }

    public SceneController(Game game) {
        this.actors = new ObjectList();
        this.gaugeCount = 3;
        this.gauges = new TextLayout[this.gaugeCount];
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
        for (int i3 = 0; i3 < this.gaugeCount; i3++) {
            this.gauges[i3] = new TextLayout(Game.font.getHeight());
        }
    }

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

    public void showMessage(String text, int duration, boolean adjustForMultiline) {
        ObjectList lines = new ObjectList();
        lines.add(text);
        showDialog(lines, duration, 0);
    }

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
        if (this.dialogMode == 0 && this.boxState == 1 && this.dialogFrames > 4 && (Game.keys.isDown(32) || Game.keys.isDown(4096) || Game.keys.isDown(8192))) {
            this.boxState = 2;
        }
        Game.keys.clear();
        return false;
    }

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
            updateFaceHeight();
        }
    }

    public void updateFaceHeight() {
        if (this.faceTable[this.faceCursor][1] == 3 || this.faceTable[this.faceCursor][1] == 1) {
            this.faceLineHeight = Game.metrics[0][Game.padX];
        } else {
            this.faceLineHeight = Game.metrics[0][Game.padX];
        }
    }

    public int findFreeSlot() {
        if (this.effects.size() == 0) {
            return 0;
        }
        for (int slot = 0; slot < this.gaugeCount; slot++) {
            boolean found = false;
            for (int i = 0; i < this.effects.size(); i++) {
                if (slot == ((int[]) this.effects.get(i))[0]) {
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

    public static short[] toShortArray(int[] input) {
        short[] output = new short[input.length];
        for (int i = 0; i < output.length; i++) {
            output[i] = (short) input[i];
        }
        return output;
    }

    public static int readShortLE(byte[] data, int offset) {
        return (data[offset] & 255) | (data[offset + 1] << 8);
    }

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

    public static int[][] parseIntMatrix(String text, String cellSeparator, String rowSeparator) {
        String[] rows = splitString(text, rowSeparator, -1);
        int[][] result = new int[rows.length][];
        for (int i = 0; i < result.length; i++) {
            result[i] = parseIntList(rows[i], cellSeparator);
        }
        return result;
    }
}
