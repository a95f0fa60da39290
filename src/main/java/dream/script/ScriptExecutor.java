package dream.script;

import unnamed.*;

public class ScriptExecutor {
    Game game;
    int scaleUnit = Game.scaleTable[0][Game.paddingYIndex] * 3;
    public int step;
    public ObjectList shopData;
    public int state;
    public boolean finished;
    int[] actionArgs;
    public int stepCounter;

    public boolean isCurrentMap(final String mapName) {
        return game.previousMap.equals(mapName);
    }
    
    public boolean isFlagSet(final int flagId, final int value) {
        return Game.taskRecord.checkVar(flagId, value);
    }
    
    public boolean isFlagSetNamed(final String mapName, final int flagId, final int value) {
        return Game.taskRecord.checkStateVar(mapName, flagId, value);
    }
    
    public boolean isNpcInArea(final int npcId, final int centerX, final int centerY, final int width, final int height) {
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
            if (hero.posX >= centerX && hero.posX <= centerX + width && hero.posY >= centerY && hero.posY <= centerY + height) {
                if (hero.flags == 17 && !this.game.isHiddenNpcVisible()) {
                    return false;
                }
                return true;
            }
        }
        else {
            final Actor2 actor = (Actor2)this.game.npcList.get(npcIndex);
            if (actor.posX >= centerX && actor.posX <= centerX + width && actor.posY >= centerY && actor.posY <= centerY + height) {
                if (actor.flags == 17 && !this.game.isHiddenNpcVisible()) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }
    
    public boolean isItemCountAtLeast(final int count) {
        if (this.game.teamList.size >= count) {
            return true;
        }
        return false;
    }
    
    public boolean hasItem(final int itemId) {
        for (int i = 0; i < this.game.teamList.size; ++i) {
            if (((Actor2)this.game.teamList.get(i)).id == itemId) {
                return true;
            }
        }
        return false;
    }
    
    public boolean checkTaskProgress(final int taskId, final int threshold) {
        int equippedCount = 0;
        if ((taskId < 100 || taskId > 200) && taskId != -1) {
            if (taskId < 0 || taskId > 99) {
                return false;
            }
            for (int i = 0; i < Game.itemList.size; ++i) {
                if (((int[])Game.itemList.get(i))[0] == taskId) {
                    if (((int[])Game.itemList.get(i))[1] >= threshold) {
                        return true;
                    }
                    return false;
                }
            }
        }
        else {
            for (int i = 0; i < Game.equipmentItems.size; ++i) {
                if (((int[])Game.equipmentItems.get(i))[0] == taskId) {
                    if (((int[])Game.equipmentItems.get(i))[1] >= threshold) {
                        return true;
                    }
                    equippedCount = ((int[])Game.equipmentItems.get(i))[1];
                }
            }
            for (int j = 0; j < this.game.teamList.size; ++j) {
                for (int k = 0; k < ((HeroUnit)this.game.teamList.get(j)).equipment.length; ++k) {
                    if (((HeroUnit)this.game.teamList.get(j)).getEquipSlot(k) == taskId) {
                        ++equippedCount;
                    }
                }
            }
            if (equippedCount >= threshold) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    public boolean isNpcEnabled(final int npcId) {
        // An NPC that is not on the map is not enabled.
        final int index = this.game.findNpcIndex(npcId);
        return index >= 0 && ((Actor2)this.game.npcList.get(index)).talkedTo;
    }
    
    public void clearSelection() {
        this.game.select(-1);
    }

    public boolean isTriggered(final int value) {
        if (this.game.selectResult == value && this.finished) {
            return true;
        }
        return false;
    }
    
    public void resetTrigger() {
        this.finished = false;
        this.game.clearTrigger();
    }
    
    public boolean isNpcAtTile(final int npcId, final int tileX, final int tileY) {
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
        // An NPC that is neither on the map nor in the team is not at any tile.
        if (npc != null && npc.sprites.sequenceId == tileX && npc.sprites.frameIndex == tileY - 1) {
            return true;
        }
        return false;
    }
    
    public void changeMap(final String newMap) {
        this.game.mapChanging = true;
        this.game.previousMap = this.game.currentMap;
        this.game.currentMap = newMap;
        GameMap.displayName = Game.gameMap.lookupMapName(newMap);
        this.game.setScene(0, 0, 0, false);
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
    
    public void loadScript(final String filename) {
        this.game.enterMap(filename, this.game.hero.posX, this.game.hero.posY);
    }
    
    public void playMusic(final String musicName) {
        for (int i = 0; i < Game.dialogWindow.slotCount; ++i) {
            SpeechBubble.resetCaches();
        }
        Game.bubbleLayer = musicName;
        SpeechBubble.resetCaches();
        SpeechBubble.cacheResource(musicName);
    }
    
    public void moveNpc(final int npcId, final int duration) {
        this.game.setPosition(npcId, duration);
    }
    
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
        if (left == right && top == bottom) {
            npc.walkStep = 0;
            return;
        }
        npc.walkStep = 3;
    }
    
    public void loadMapLayers(final int mapId, final int[][][] array) {
        this.game.loadMapLayers(mapId, Game.bubbleLayer, array);
    }
    
    public void readScriptFile(final String path) {
        Game.keyInput.reset();
        this.game.readScript(path);
    }

    public boolean isWaitDone() {
        if (Game.waitTimer.isFinished()) {
            Game.currentScript = null;
            return true;
        }
        Game.waitTimer.run();
        return false;
    }

    public void openWindow(final int x, final int y, final int width, final int height) {
        Game.dialogWindow.setNpcAction2(x, y, width, height);
    }

    public void closeWindow() {
        Game.dialogWindow.refreshGame();
    }


    public boolean isWindowClosed() {
        return Game.dialogWindow.isGameDone();
    }

    public void openShop(final String shopId) {
        this.step = 0;
        this.shopData = Game.loadShop(Integer.parseInt(shopId));
        this.game.saveState(Game.sceneState);
        this.game.shopTabsAvailable = new boolean[] { false, false, false };
        boolean b = false;
        for (int i = 0; i < 3; ++i) {
            if (Game.getShopTab(i, this.shopData).size != 0) {
                this.game.shopTabsAvailable[i] = true;
            }
        }
        for (int j = 0; j < 3; ++j) {
            if (this.game.shopTabsAvailable[j] && !b) {
                this.game.shopTab = Game.getShopTab(j, this.shopData);
                b = true;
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
        this.game.shopTab.modCount = 0;
        this.game.shopRedraw = true;
        this.game.repaintTop = true;
        this.game.repaintBottom = true;
    }

    public boolean updateShop() {
        if (!this.game.shopOpen) {
            return true;
        }
        if (this.step == 1) {
            this.game.updateShopInput();
        }
        switch (this.step) {
        case 0: {
            ++this.step;
            this.game.initShop();
            this.game.shopRedraw = true;
            break;
        }
        case 1: {
            if (this.game.isShopKeyPressed()) {
                if (!this.game.shopKeyHeld) {
                    this.game.shopRedraw = true;
                }
                this.game.shopKeyHeld = true;
            }
            else {
                this.game.shopKeyHeld = false;
            }
            if (this.game.shopRedraw) {
                this.game.drawDialogBox((128 - Game.areaWidth) / 2, (Game.screenHeight - Game.areaHeight) / 2, Game.areaWidth, Game.areaHeight);
            }
            this.game.drawShopList((128 - Game.areaWidth + 2 * Game.scaleTable[0][Game.paddingXIndex]) / 2, (Game.screenHeight - Game.areaHeight + 2 * Game.scaleTable[0][Game.paddingYIndex]) / 2, Game.areaWidth - 2 * Game.scaleTable[0][Game.paddingXIndex], Game.areaHeight - 2 * Game.scaleTable[0][Game.paddingYIndex] - Game.scaleTable[Game.langIndex][Game.paddingYIndex], this.game.shopSelection, this.game.shopTab);
            Tools.drawImage(Game.graphics, Game.shopNameImage, (128 - Game.shopNameImage.getWidth()) / 2, (Game.screenHeight - Game.areaHeight) / 2 - 17);
            break;
        }
        case 2: {
            Game.shopNameImage = null;
            this.game.shopUiImage = null;
            Game.releaseShop();
            this.game.shopOpen = false;
            Game.uiImage = null;
            Game.shopCache = null;
            return true;
        }
        }
        if (this.game.confirmVisible) {
            this.game.checkRect((128 - Game.areaWidth) / 2, (Game.screenHeight - Game.areaHeight) / 2, Game.areaWidth, Game.areaHeight, Game.fadeStyle);
        }
        return false;
    }

    public void startAction(final int[] actionArgs) {
        this.actionArgs = actionArgs;
        this.state = 0;
        this.stepCounter = 0;
        this.finished = false;
        this.game.selectResult = 1;
        this.game.selectCursor = 0;
    }

    public boolean updateAction() {
        switch (this.state) {
        case 0: {
            ++this.state;
            this.game.startSelect(this.actionArgs);
            break;
        }
        case 1: {
            ++this.state;
            this.stepCounter = 0;
            break;
        }
        case 2: {
            this.game.drawDialogBox((128 - Game.areaWidth) / 2, (Game.screenHeight - Game.areaHeight) / 2, Game.areaWidth, Game.areaHeight);
            if (this.game.updateSelect((128 - Game.areaWidth + 2 * Game.scaleTable[0][Game.paddingXIndex]) / 2, (Game.screenHeight - Game.areaHeight + 2 * Game.scaleTable[0][Game.paddingYIndex]) / 2, Game.areaWidth - 2 * Game.scaleTable[0][Game.paddingXIndex], Game.areaHeight - 2 * Game.scaleTable[0][Game.paddingYIndex])) {
                ++this.state;
            }
            ++this.stepCounter;
            break;
        }
        case 3: {
            ++this.state;
            break;
        }
        case 4: {
            this.finished = true;
            this.state = 0;
            break;
        }
        }
        Game.keyInput.reset();
        return this.finished;
    }
    
    public void playSceneMusic(final int id) {
        this.game.loadMusic(new StringBuffer().append("/music/sg").append(id).append(".mid").toString());
        this.game.playLoaded();
    }
    
    public boolean isTaskDone(final int taskId) {
        return Game.isUnlocked(taskId);
    }
    
    public void handleAction(final int action) {
        if (action == 10) {
            this.game.specialActionPending = true;
        }
        Game.fadeStyle = action;
    }
    
    public boolean isSelectWindowReady() {
        return this.game.checkRect((128 - Game.areaWidth) / 2, (Game.screenHeight - Game.areaHeight) / 2, Game.areaWidth, Game.areaHeight, Game.fadeStyle);
    }
    
    public void setSelectIndex(final int index) {
        this.game.pendingAnim = index;
        this.game.needsRefresh = true;
    }
    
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
    
    public void setSlotEnabled(final int slotId, final int enabled) {
        this.game.choiceFlags[slotId - 1] = (enabled != 0);
    }
    
    public ScriptExecutor(final Game game) {
        this.game = game;
    }
}
