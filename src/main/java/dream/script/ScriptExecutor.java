/*
 * Carries out script conditions and actions against the shared Game, its static fields and its NPC
 * and team lists. The boolean checks read map, team, item, task and window state, and the action
 * methods change Game fields or call into Game. Multi-frame actions are split into an open or
 * start call and an update call that a caller repeats once per frame until it returns true:
 * openShop then updateShop, openSelectWindow then updateSelectWindow, playGut then isGutDone.
 * isSelectResult only matches after updateSelectWindow has finished, and clearSelectResult resets
 * that.
 */
package dream.script;

import unnamed.*;

public class ScriptExecutor {
    Game game;
    /**
     * Three times the vertical padding of the first padding row, read once when the instance is
     * created; a padding of 4 gives 12.
     */
    int scaleUnit = Game.paddings[0][Game.paddingYIndex] * 3;
    /**
     * Shop stage: 0 runs initShop, 1 handles input and drawing each frame, 2 releases the shop's
     * images and data and ends it.
     */
    public int shopStep;
    public ObjectList shopData;
    /**
     * Select-window stage from 0 to 4. updateSelectWindow advances it by at most one per call.
     */
    public int selectStep;
    /**
     * Set at stage 4 and gates isSelectResult; openSelectWindow and clearSelectResult reset it.
     */
    public boolean selectDone;
    int[] selectTextIds;
    /**
     * Counts the calls spent in stage 2. It is zeroed on open and again on entering stage 2.
     */
    public int selectFrames;

    public boolean isPreviousMap(final String mapPath) {
        return game.previousMap.equals(mapPath);
    }
    
    public boolean isFlagSet(final int taskId, final int value) {
        return Game.taskRunner.checkVar(taskId, value);
    }
    
    public boolean isFlagSetNamed(final String spaPath, final int taskId, final int value) {
        return Game.taskRunner.checkStateVar(spaPath, taskId, value);
    }
    
    /**
     * Looks up map NPCs first and falls back to the team list; each bound is inclusive, so left 10
     * and width 20 accept posX from 10 to 30. An actor with flags 17 only counts while hidden NPCs
     * are visible, and in scene state 32 the answer is always false.
     */
    public boolean isNpcInArea(final int npcId, final int left, final int top, final int width, final int height) {
        if (Game.sceneState == 32) {
            return false;
        }
        
        int npcIndex = this.game.findNpcIndex(npcId);
        if (npcIndex < 0) {
            npcIndex = Game.indexOfNpc(this.game.teamList, npcId);
            if (npcIndex < 0) {
                return false;
            }
            final Actor2 hero = (Actor2)this.game.teamList.get(npcIndex);
            if (hero.posX >= left && hero.posX <= left + width && hero.posY >= top && hero.posY <= top + height) {
                if (hero.flags == 17 && !this.game.isHiddenNpcVisible()) {
                    return false;
                }
                return true;
            }
        }
        else {
            final Actor2 actor = (Actor2)this.game.npcList.get(npcIndex);
            if (actor.posX >= left && actor.posX <= left + width && actor.posY >= top && actor.posY <= top + height) {
                if (actor.flags == 17 && !this.game.isHiddenNpcVisible()) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }
    
    public boolean isTeamSizeAtLeast(final int count) {
        if (this.game.teamList.size >= count) {
            return true;
        }
        return false;
    }
    
    public boolean isInTeam(final int heroId) {
        for (int i = 0; i < this.game.teamList.size; ++i) {
            if (((Actor2)this.game.teamList.get(i)).id == heroId) {
                return true;
            }
        }
        return false;
    }
    
    public boolean hasItem(final int itemId, final int threshold) {
        int ownedCount = 0;
        // Ids 100 to 200 and -1 are counted as equipment; ids 0 to 99 as plain items; any other id
        // has none.
        if ((itemId < 100 || itemId > 200) && itemId != -1) {
            if (itemId < 0 || itemId > 99) {
                return false;
            }
            // The first plain entry with this id decides on its own, by comparing its count with
            // the threshold.
            for (int i = 0; i < Game.itemList.size; ++i) {
                if (((int[])Game.itemList.get(i))[0] == itemId) {
                    if (((int[])Game.itemList.get(i))[1] >= threshold) {
                        return true;
                    }
                    return false;
                }
            }
        }
        else {
            // Any equipment-list entry whose count reaches the threshold is enough. Otherwise the
            // count of the last matching entry becomes the base for the total.
            for (int i = 0; i < Game.equipmentItems.size; ++i) {
                if (((int[])Game.equipmentItems.get(i))[0] == itemId) {
                    if (((int[])Game.equipmentItems.get(i))[1] >= threshold) {
                        return true;
                    }
                    ownedCount = ((int[])Game.equipmentItems.get(i))[1];
                }
            }
            // Each team member's equipped slot holding the id adds one. A stored count of 1 plus
            // two equipped copies gives 3, which meets a threshold of 3.
            for (int j = 0; j < this.game.teamList.size; ++j) {
                for (int k = 0; k < ((HeroUnit)this.game.teamList.get(j)).equipment.length; ++k) {
                    if (((HeroUnit)this.game.teamList.get(j)).getEquipSlot(k) == itemId) {
                        ++ownedCount;
                    }
                }
            }
            if (ownedCount >= threshold) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    public boolean isNpcTalkedTo(final int npcId) {
        // An NPC that is not on the map was not talked to.
        final int index = this.game.findNpcIndex(npcId);
        return index >= 0 && ((Actor2)this.game.npcList.get(index)).talkedTo;
    }
    
    public void clearSelection() {
        this.game.markTalkedTo(-1);
    }

    /**
     * selectResult is preset to 1 by openSelectWindow, so without the selectDone check a value of
     * 1 would match before the player has chosen.
     */
    public boolean isSelectResult(final int value) {
        if (this.game.selectResult == value && this.selectDone) {
            return true;
        }
        return false;
    }
    
    public void clearSelectResult() {
        this.selectDone = false;
        this.game.clearSelectResult();
    }
    
    /**
     * Team members are matched by gutId, and the last match wins. The frame argument is one-based:
     * frame 3 matches frameIndex 2.
     */
    public boolean isNpcAction(final int npcId, final int sequence, final int frame) {
        final int index = this.game.findNpcIndex(npcId);
        Actor2 npc = null;
        if (index < 0) {
            for (int i = 0; i < this.game.teamList.size; ++i) {
                if (((Actor2)this.game.teamList.get(i)).gutId == npcId) {
                    npc = (Actor2)this.game.teamList.get(i);
                }
            }
        }
        else {
            npc = (Actor2)this.game.npcList.get(index);
        }
        // An NPC that is neither on the map nor in the team is in no action.
        if (npc != null && npc.sprites.sequenceId == sequence && npc.sprites.frameIndex == frame - 1) {
            return true;
        }
        return false;
    }
    
    /**
     * previousMap must be copied before currentMap is replaced, since isPreviousMap reads it.
     * Setting scene state 10 with load step 0 restarts map loading behind a fade.
     * specialTransition is raised only when moving from 0701 to 1003 and is cleared for every
     * other change.
     */
    public void changeMap(final String newMap) {
        this.game.mapChanging = true;
        this.game.previousMap = this.game.currentMap;
        this.game.currentMap = newMap;
        GameMap.displayName = Game.gameMap.lookupMapName(newMap);
        this.game.startFade(0, 0, 0, false);
        this.game.mapLoadStep = 0;
        Game.sceneState = 10;
        if (Game.pendingSoundReset) {
            this.game.playLoaded();
            Game.pendingSoundReset = false;
        }
        if (this.game.currentMap.equals("/spa/1003.spa") && this.game.previousMap.equals("/spa/0701.spa")) {
            Game.specialTransition = true;
            return;
        }
        Game.specialTransition = false;
    }
    
    /**
     * The hero keeps the current coordinates on the new map.
     */
    public void loadMap(final String mapPath) {
        this.game.enterMap(mapPath, this.game.hero.posX, this.game.hero.posY);
    }
    
    /**
     * Caches are cleared before the new path is stored and cached. setNpcDialog passes
     * Game.textPath, so dialogs set after this call refer to the new text.
     */
    public void loadText(final String textPath) {
        for (int i = 0; i < Game.dialogWindow.slotCount; ++i) {
            SpeechBubble.resetCaches();
        }
        Game.textPath = textPath;
        SpeechBubble.resetCaches();
        SpeechBubble.cacheResource(textPath);
    }
    
    public void createNpc(final int npcId, final int typeId) {
        this.game.createNpc(npcId, typeId);
    }
    
    /**
     * Uses the map NPC, or else the last team member whose gutId matches; if neither exists,
     * nothing changes. Corners are ordered so left 50 and right 20 give a box from 20 to 50. The
     * position is set to the raw (left, top) corner.
     */
    public void setNpcBounds(final int npcId, final int left, final int top, final int right, final int bottom) {
        ObjectList objectList = this.game.npcList;
        int index = this.game.findNpcIndex(npcId);
        if (index < 0) {
            for (int i = 0; i < this.game.teamList.size; ++i) {
                if (((Actor2)this.game.teamList.get(i)).gutId == npcId) {
                    index = i;
                    objectList = this.game.teamList;
                }
            }
            if (index < 0) {
                return;
            }
        }
        final Actor2 npc = (Actor2)objectList.get(index);
        npc.boxLeft = ((left <= right) ? left : right);
        npc.boxTop = ((top <= bottom) ? top : bottom);
        npc.boxRight = ((left >= right) ? left : right);
        npc.boxBottom = ((top >= bottom) ? top : bottom);
        npc.posX = left;
        npc.posY = top;
        // A zero-size box gives walk step 0; any other size gives walk step 3.
        if (left == right && top == bottom) {
            npc.walkStep = 0;
            return;
        }
        npc.walkStep = 3;
    }
    
    public void setNpcDialog(final int npcId, final int[][][] dialogs) {
        this.game.setNpcDialog(npcId, Game.textPath, dialogs);
    }
    
    public void playGut(final String path) {
        // Input is reset before the script is read, so a key still down from the triggering frame
        // is not handed to the new script.
        Game.keyInput.reset();
        this.game.readScript(path);
    }

    /**
     * Each call either runs the story script once or, once it has finished, clears currentScript
     * and reports completion.
     */
    public boolean isGutDone() {
        if (Game.storyScript.isFinished()) {
            Game.currentScript = null;
            return true;
        }
        Game.storyScript.run();
        return false;
    }

    public void setNpcAction(final int npcId, final int sequence, final int frame, final int mode) {
        Game.dialogWindow.setNpcAction(npcId, sequence, frame, mode);
    }

    public void openSaveWindow() {
        Game.dialogWindow.openSaveWindow();
    }


    public boolean isSaveWindowClosed() {
        return Game.dialogWindow.isSaveWindowClosed();
    }

    public void openShop(final String shopId) {
        this.shopStep = 0;
        // parseInt throws NumberFormatException for a shop id that is not a decimal integer.
        this.shopData = Game.loadShop(Integer.parseInt(shopId));
        this.game.saveScene(Game.sceneState);
        this.game.shopTabsAvailable = new boolean[] { false, false, false };
        boolean tabChosen = false;
        for (int i = 0; i < 3; ++i) {
            if (Game.getShopTab(i, this.shopData).size != 0) {
                this.game.shopTabsAvailable[i] = true;
            }
        }
        // The lowest-numbered tab with entries is shown first: with tab 0 empty and tabs 1 and 2
        // filled, index 1 is chosen.
        for (int j = 0; j < 3; ++j) {
            if (this.game.shopTabsAvailable[j] && !tabChosen) {
                this.game.shopTab = Game.getShopTab(j, this.shopData);
                tabChosen = true;
                this.game.shopTabIndex = j;
            }
        }
        if (Game.shopNameImage == null) {
            Game.shopNameImage = Tools.loadImage("/UI/shop_name.png");
        }
        this.game.shopUiImage = Tools.loadImage("/UI/ui_3.png");
        this.game.shopOpen = true;
        Game.uiImage = Tools.loadImage("/UI/ui_1.png");
        this.game.shopScroll = 0;
        this.game.shopTab.selection = 0;
        this.game.shopRedraw = true;
        this.game.repaintTop = true;
        this.game.repaintBottom = true;
    }

    /**
     * Returns true at once when no shop is open. In stage 1, input is handled before anything is
     * drawn.
     */
    public boolean updateShop() {
        if (!this.game.shopOpen) {
            return true;
        }
        if (this.shopStep == 1) {
            this.game.updateShopInput();
        }
        switch (this.shopStep) {
        case 0: {
            ++this.shopStep;
            this.game.initShop();
            this.game.shopRedraw = true;
            break;
        }
        case 1: {
            // A redraw is requested only on the frame a key goes down, not while it is held.
            if (this.game.isAnyKeyDown()) {
                if (!this.game.shopKeyHeld) {
                    this.game.shopRedraw = true;
                }
                this.game.shopKeyHeld = true;
            }
            else {
                this.game.shopKeyHeld = false;
            }
            // The box is repainted only when a redraw is pending. The list and the shop-name
            // image, placed 17 pixels above the box, are drawn on every stage-1 frame.
            if (this.game.shopRedraw) {
                this.game.drawDialogBox((128 - Game.areaWidth) / 2, (Game.screenHeight - Game.areaHeight) / 2, Game.areaWidth, Game.areaHeight);
            }
            this.game.drawShopList((128 - Game.areaWidth + 2 * Game.paddings[0][Game.paddingXIndex]) / 2, (Game.screenHeight - Game.areaHeight + 2 * Game.paddings[0][Game.paddingYIndex]) / 2, Game.areaWidth - 2 * Game.paddings[0][Game.paddingXIndex], Game.areaHeight - 2 * Game.paddings[0][Game.paddingYIndex] - Game.paddings[Game.langIndex][Game.paddingYIndex], this.game.shopSelection, this.game.shopTab);
            Tools.drawImage(Game.graphics, Game.shopNameImage, (128 - Game.shopNameImage.getWidth()) / 2, (Game.screenHeight - Game.areaHeight) / 2 - 17);
            break;
        }
        case 2: {
            Game.shopNameImage = null;
            this.game.shopUiImage = null;
            Game.releaseShop();
            this.game.shopOpen = false;
            Game.uiImage = null;
            Game.windowBackdrop = null;
            return true;
        }
        }
        // While a confirmation is showing, its rectangle is checked with the current fade style.
        if (this.game.confirmVisible) {
            this.game.checkRect((128 - Game.areaWidth) / 2, (Game.screenHeight - Game.areaHeight) / 2, Game.areaWidth, Game.areaHeight, Game.fadeStyle);
        }
        return false;
    }

    public void openSelectWindow(final int[] textIds) {
        this.selectTextIds = textIds;
        this.selectStep = 0;
        this.selectFrames = 0;
        this.selectDone = false;
        this.game.selectResult = 1;
        this.game.selectCursor = 0;
    }

    /**
     * Stages 1 and 3 each take one pass-through call. Stage 2 draws the box and advances when
     * updateSelect reports a choice.
     */
    public boolean updateSelectWindow() {
        switch (this.selectStep) {
        case 0: {
            ++this.selectStep;
            this.game.startSelect(this.selectTextIds);
            break;
        }
        case 1: {
            ++this.selectStep;
            this.selectFrames = 0;
            break;
        }
        case 2: {
            this.game.drawDialogBox((128 - Game.areaWidth) / 2, (Game.screenHeight - Game.areaHeight) / 2, Game.areaWidth, Game.areaHeight);
            if (this.game.updateSelect((128 - Game.areaWidth + 2 * Game.paddings[0][Game.paddingXIndex]) / 2, (Game.screenHeight - Game.areaHeight + 2 * Game.paddings[0][Game.paddingYIndex]) / 2, Game.areaWidth - 2 * Game.paddings[0][Game.paddingXIndex], Game.areaHeight - 2 * Game.paddings[0][Game.paddingYIndex])) {
                ++this.selectStep;
            }
            ++this.selectFrames;
            break;
        }
        case 3: {
            ++this.selectStep;
            break;
        }
        // Stage 0 is restored, so a later call restarts the window through startSelect, while
        // selectDone stays true until it is cleared.
        case 4: {
            this.selectDone = true;
            this.selectStep = 0;
            break;
        }
        }
        // Input is reset on every call so that keys used here are not seen elsewhere in the same
        // frame.
        Game.keyInput.reset();
        return this.selectDone;
    }
    
    public void playSceneMusic(final int id) {
        // Builds the music path from the id: id 5 gives "/music/sg5.mid".
        this.game.loadMusic(new StringBuffer().append("/music/sg").append(id).append(".mid").toString());
        this.game.playLoaded();
    }
    
    public boolean isTaskDone(final int taskId) {
        return Game.isUnlocked(taskId);
    }
    
    /**
     * Every action value becomes the fade style used by checkRect. Only value 10 also marks a
     * special action as pending.
     */
    public void handleAction(final int action) {
        if (action == 10) {
            this.game.specialActionPending = true;
        }
        Game.fadeStyle = action;
    }
    
    public boolean isSelectWindowReady() {
        return this.game.checkRect((128 - Game.areaWidth) / 2, (Game.screenHeight - Game.areaHeight) / 2, Game.areaWidth, Game.areaHeight, Game.fadeStyle);
    }
    
    public void setLoadingTip(final int tipId) {
        this.game.loadingTip = tipId;
        this.game.loadingTipSet = true;
    }
    
    /**
     * Only the exact string "true" sets the flag. Any other text clears it, and null throws
     * NullPointerException.
     */
    public void setBooleanFlag(final String value) {
        if (value.equals("true")) {
            Game.scriptFlag = true;
            return;
        }
        Game.scriptFlag = false;
    }
    
    public void setScriptName(final String scriptName) {
        Game.scriptName = scriptName;
    }
    
    public void setAppear(final int switchId, final int enabled) {
        // Switch ids are one-based: id 1 sets appearFlags[0], while 0 or an id past the array
        // throws ArrayIndexOutOfBoundsException.
        this.game.appearFlags[switchId - 1] = (enabled != 0);
    }
    
    public ScriptExecutor(final Game game) {
        this.game = game;
    }
}
