package dream.script;

import app.map.GameUtil;
import app.map.ObjectList;
import app.map.TextLayout;
import dream.Actor;
import dream.actor.Hero;
import dream.map.MapView;

public class ScriptExecutor {
    Actor game;
    int scaleUnit = Actor.frameSizes[0][Actor.heightIndex] * 3;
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
        return Actor.taskRecord.isComplete(flagId, value);
    }
    
    public boolean isFlagSetNamed(final String mapName, final int flagId, final int value) {
        return Actor.taskRecord.isComplete(mapName, flagId, value);
    }
    
    public boolean isNpcInArea(final int npcId, final int centerX, final int centerY, final int width, final int height) {
        if (Actor.gameState == 32) {
            return false;
        }
        
        int npcIndex = Actor.indexOfNpc(this.game.npcs, npcId);
        if (npcIndex < 0) {
            npcIndex = Actor.indexOfNpc(this.game.team, npcId);
            if (npcIndex < 0) {
                return false;
            }
            final dream.actor.Actor hero = (dream.actor.Actor)this.game.team.get(npcIndex);
            if (hero.posX >= centerX && hero.posX <= centerX + width && hero.posY >= centerY && hero.posY <= centerY + height) {
                if (hero.type == 17 && !this.game.isHiddenNpcVisible()) {
                    return false;
                }
                return true;
            }
        }
        else {
            final dream.actor.Actor actor = (dream.actor.Actor)this.game.npcs.get(npcIndex);
            if (actor.posX >= centerX && actor.posX <= centerX + width && actor.posY >= centerY && actor.posY <= centerY + height) {
                if (actor.type == 17 && !this.game.isHiddenNpcVisible()) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }
    
    public boolean isItemCountAtLeast(final int count) {
        if (this.game.team.size() >= count) {
            return true;
        }
        return false;
    }
    
    public boolean hasItem(final int itemId) {
        for (int i = 0; i < this.game.team.size(); ++i) {
            if (((dream.actor.Actor)this.game.team.get(i)).characterId == itemId) {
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
            for (int i = 0; i < Actor.consumableItems.size(); ++i) {
                if (((int[])Actor.consumableItems.get(i))[0] == taskId) {
                    if (((int[])Actor.consumableItems.get(i))[1] >= threshold) {
                        return true;
                    }
                    return false;
                }
            }
        }
        else {
            for (int i = 0; i < Actor.equipmentItems.size(); ++i) {
                if (((int[])Actor.equipmentItems.get(i))[0] == taskId) {
                    if (((int[])Actor.equipmentItems.get(i))[1] >= threshold) {
                        return true;
                    }
                    equippedCount = ((int[])Actor.equipmentItems.get(i))[1];
                }
            }
            for (int j = 0; j < this.game.team.size(); ++j) {
                for (int k = 0; k < ((Hero)this.game.team.get(j)).equipped.length; ++k) {
                    if (((Hero)this.game.team.get(j)).getEquipped(k) == taskId) {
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
        return ((dream.actor.Actor)this.game.npcs.get(this.game.findNpcIndex(npcId))).enabled;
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
        dream.actor.Actor npc = null;
        if (index < 0) {
            for (int i = 0; i < this.game.team.size(); ++i) {
                if (((dream.actor.Actor)this.game.team.get(i)).npcId == npcId) {
                    npc = (dream.actor.Actor)this.game.team.get(i);
                }
            }
        }
        else {
            npc = (dream.actor.Actor)this.game.npcs.get(index);
        }
        if (npc.sprite.getTileX() == tileX && npc.sprite.getTileY() == tileY - 1) {
            return true;
        }
        return false;
    }
    
    public void changeMap(final String newMap) {
        this.game.mapChanging = true;
        this.game.previousMap = this.game.currentMap;
        this.game.currentMap = newMap;
        MapView.mapTitle = Actor.resourceLoader.getMapTitle(newMap);
        this.game.resetScene(0, 0, 0, false);
        this.game.mapLoadStep = 0;
        Actor.gameState = 10;
        if (Actor.pendingSoundReset) {
            this.game.soundPlayer.play(0);
            Actor.pendingSoundReset = false;
        }
        if (this.game.currentMap.equals("/spa/1003.spa") && this.game.previousMap.equals("/spa/0701.spa")) {
            Actor.specialTransition = true;
            return;
        }
        Actor.specialTransition = false;
    }
    
    public void loadScript(final String filename) {
        this.game.scriptObjects = new ObjectList();
        Actor.resourceLoader.loadScript(filename);
        Actor.scriptPath = filename;
    }
    
    public void playMusic(final String musicName) {
        for (int i = 0; i < Actor.dialogWindow.lineCount; ++i) {
            TextLayout.clearCaches();
        }
        Actor.textPath = musicName;
        TextLayout.clearCaches();
        TextLayout.preloadResource(musicName);
    }
    
    public void moveNpc(final int npcId, final int duration) {
        this.game.moveNpc(npcId, duration);
    }
    
    public void setNpcBounds(final int npcId, final int left, final int top, final int right, final int bottom) {
        ObjectList objectList = this.game.npcs;
        int index = this.game.findNpcIndex(npcId);
        if (index < 0) {
            for (int i = 0; i < this.game.team.size(); ++i) {
                if (((dream.actor.Actor)this.game.team.get(i)).npcId == npcId) {
                    index = i;
                    objectList = this.game.team;
                }
            }
            if (index < 0) {
                return;
            }
        }
        final dream.actor.Actor npc = (dream.actor.Actor)objectList.get(index);
        npc.minX = ((left <= right) ? left : right);
        npc.minY = ((top <= bottom) ? top : bottom);
        npc.maxX = ((left >= right) ? left : right);
        npc.maxY = ((top >= bottom) ? top : bottom);
        npc.posX = left;
        npc.posY = top;
        if (left == right && top == bottom) {
            npc.moveMode = 0;
            return;
        }
        npc.moveMode = 3;
    }
    
    public void loadMapLayers(final int mapId, final int[][][] array) {
        this.game.loadMapLayers(mapId, Actor.textPath, array);
    }
    
    public void readScriptFile(final String path) {
        Actor.keyInput.clear();
        this.game.readScript(path);
    }

    public boolean isWaitDone() {
        if (Actor.waitTimer.isDone()) {
            this.game.waitCommand = null;
            return true;
        }
        Actor.waitTimer.tick();
        return false;
    }

    public void openWindow(final int x, final int y, final int width, final int height) {
        Actor.dialogWindow.open(x, y, width, height);
    }

    public void closeWindow() {
        Actor.dialogWindow.close();
    }


    public boolean isWindowClosed() {
        return Actor.dialogWindow.isClosed();
    }

    public void openShop(final String shopId) {
        this.step = 0;
        this.shopData = Actor.loadShop(Integer.parseInt(shopId));
        this.game.saveState(Actor.gameState);
        this.game.shopTabsAvailable = new boolean[] { false, false, false };
        boolean b = false;
        for (int i = 0; i < 3; ++i) {
            if (Actor.getShopTab(i, this.shopData).size() != 0) {
                this.game.shopTabsAvailable[i] = true;
            }
        }
        for (int j = 0; j < 3; ++j) {
            if (this.game.shopTabsAvailable[j] && !b) {
                this.game.shopTab = Actor.getShopTab(j, this.shopData);
                b = true;
                this.game.shopTabIndex = j;
            }
        }
        if (Actor.shopNameImage == null) {
            Actor.shopNameImage = GameUtil.loadImage("/UI/shop_name.png");
        }
        this.game.shopUiImage = GameUtil.loadImage("/UI/ui_3.png");
        this.game.shopOpen = true;
        Actor.shopActive = true;
        Actor.uiImage = GameUtil.loadImage("/UI/ui_1.png");
        this.game.shopScroll = 0;
        this.game.shopTab.cursor = 0;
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
                this.game.drawFrame((240 - Actor.windowWidth) / 2, (320 - Actor.windowHeight) / 2, Actor.windowWidth, Actor.windowHeight);
            }
            this.game.drawShopList((240 - Actor.windowWidth + 2 * Actor.frameSizes[0][Actor.widthIndex]) / 2, (320 - Actor.windowHeight + 2 * Actor.frameSizes[0][Actor.heightIndex]) / 2, Actor.windowWidth - 2 * Actor.frameSizes[0][Actor.widthIndex], Actor.windowHeight - 2 * Actor.frameSizes[0][Actor.heightIndex] - Actor.frameSizes[Actor.footerFrame][Actor.heightIndex], this.game.shopSelection, this.game.shopTab);
            Actor.drawIcon(4, (240 - (Actor.iconSizes[Actor.iconFrame][Actor.widthIndex] << 1) - Actor.iconSizes[0][Actor.widthIndex]) / 2, (320 - Actor.windowHeight) / 2 - 17, false);
            break;
        }
        case 2: {
            Actor.shopNameImage = null;
            this.game.shopUiImage = null;
            Actor.releaseShop();
            this.game.shopOpen = false;
            Actor.shopActive = false;
            Actor.uiImage = null;
            Actor.shopCache = null;
            return true;
        }
        }
        if (this.game.confirmVisible) {
            this.game.drawConfirm((240 - Actor.windowWidth) / 2, (320 - Actor.windowHeight) / 2, Actor.windowWidth, Actor.windowHeight, Actor.confirmText);
        }
        return false;
    }

    public void startAction(final int[] actionArgs) {
        this.actionArgs = actionArgs;
        this.state = 0;
        this.stepCounter = 0;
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
            this.game.drawFrame((240 - Actor.windowWidth) / 2, (320 - Actor.windowHeight) / 2, Actor.windowWidth, Actor.windowHeight);
            if (this.game.updateSelect((240 - Actor.windowWidth + 2 * Actor.frameSizes[0][Actor.widthIndex]) / 2, (320 - Actor.windowHeight + 2 * Actor.frameSizes[0][Actor.heightIndex]) / 2, Actor.windowWidth - 2 * Actor.frameSizes[0][Actor.widthIndex], Actor.windowHeight - 2 * Actor.frameSizes[0][Actor.heightIndex])) {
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
        Actor.keyInput.clear();
        return this.finished;
    }
    
    public void playSceneMusic(final int id) {
        this.game.loadMusic(new StringBuffer().append("/music/sg").append(id).append(".mid").toString());
        this.game.playMusic();
    }
    
    public boolean isTaskDone(final int taskId) {
        return Actor.isTaskDone(taskId);
    }
    
    public void handleAction(final int action) {
        if (action == 10) {
            this.game.specialActionPending = true;
        }
        this.game.setAction(action);
    }
    
    public boolean isSelectWindowReady() {
        return this.game.drawConfirm((240 - Actor.windowWidth) / 2, (320 - Actor.windowHeight) / 2, Actor.windowWidth, Actor.windowHeight, Actor.confirmText);
    }
    
    public void setSelectIndex(final int index) {
        this.game.selectIndex = index;
        this.game.selectIndexSet = true;
    }
    
    public void setBooleanFlag(final String value) {
        if (value.equals("true")) {
            Actor.scriptFlag = true;
            return;
        }
        Actor.scriptFlag = false;
    }
    
    public void setScriptName(final String scriptName) {
        Actor.scriptName = scriptName;
    }
    
    public void setSlotEnabled(final int slotId, final int enabled) {
        this.game.slotEnabled[slotId - 1] = (enabled != 0);
    }
    
    public ScriptExecutor(final Actor game) {
        this.game = game;
    }
}
