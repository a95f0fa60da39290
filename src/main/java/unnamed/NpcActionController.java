package unnamed;

public final class NpcActionController {

	public ObjectList npcList;

	public GameMap mapView;

	public SpeechBubble[] bubbles;

	public int pageIndex;

	public int pageCount;

	public Game game;

	public boolean isMoving;

	public int targetX;

	public int targetY;

	public int startX;

	public int startY;

	public int stepTotal;

	public int stepIndex;

	public int moveSpeed;

	public ObjectList popFaceQueue;

	public FrameAnimator faceSprite;

	public int scriptId;

	public ObjectList timerList;

	public int[] chatIds;

	public int[] chatArgs;

	public boolean mapLocked;

	public boolean actionDone;

	public boolean dialogOpen;

	public boolean dialogPending;

	private int animState;

	private int displayTicks;

	private int alignMode;

	private int boxHeight;

	private int boxWidth;

	private int stepLimit;

	private int stepCounter;

	public boolean centered;

	public boolean boxVisible;

	public int animFrame;

	public ObjectList textLines;

	public boolean pageReady;

	public int firstSelectable;

	public int choiceCursor;

	public int[][] choiceTable;

	public int paddingX;

	public int titleHeight;

	public int contentWidth;

	public int panelHeight;

	public FrameAnimator buttonSprite;

	private String currentText;

	public int choiceState;

	public int pageLimit;

	public int pageTicks;

	public int slotCount;

	public boolean pageAdvancing;

	public int blinkCountdown;

	public int textColor;

	public ObjectList bubbleList;

	public int fadeMode;

	public NpcActionController(Game game) {
		this.boxWidth = Game.baseBoxWidth + 2 * Game.scaleTable[Game.langIndex][Game.paddingXIndex];
		stepLimit = 3;
		titleHeight = 3 * Game.font.getHeight() + 6;
		// 128 is the view width used throughout. The text area leaves padding on both sides plus
		// 10 more pixels.
		contentWidth = 128 - Game.scaleTable[Game.langIndex][Game.paddingXIndex] * 2 - 10;
		panelHeight = Game.scaleTable[Game.langIndex][Game.paddingYIndex] * 2 + titleHeight;
		pageLimit = 2;
		slotCount = 2;
		// bubbles has slotCount entries, the same bound findFreeBubble searches.
		this.bubbles = new SpeechBubble[this.slotCount];
		textColor = 0xffffff;
		this.game = game;
		this.npcList = this.game.npcList;
		this.mapView = Game.gameMap;
		for (int i = 0; i < this.slotCount; i++) {
			this.bubbles[i] = new SpeechBubble(Game.font.getHeight());
		}
	}

	public final void selectNpc(int targetIndex) {
		int index;
		// The NPC list is searched first, then the team list. No match leaves focusedActor
		// unchanged.
		if ((index = game.findNpcIndex(targetIndex)) < 0) {
			for (int i = 0; i < game.teamList.size; i++) {
				if (((Actor2) game.teamList.get(i)).gutId == targetIndex) {
					mapView.followTarget((Actor2) game.teamList.get(i));
					game.focusedActor = (Actor2) game.teamList.get(i);
					return;
				}
			}
			return;
		}
		mapView.followTarget((Actor2) npcList.get(index));
		game.focusedActor = (Actor2) npcList.get(index);
		return;
	}

	public final void centerCamera(int x, int y) {
		int cx = x - 64;
		int cy = y - ((Game.screenHeight) / 2);
		// The upper bound is applied before the lower one, so on a map narrower than the view the
		// camera ends at 0.
		if (cx >= (mapView.mapPixelWidth - 128)) {
			cx = mapView.mapPixelWidth - 128;
		}
		if (cx < 0) {
			cx = 0;
		}
		if (cy >= (mapView.mapPixelHeight - (Game.screenHeight))) {
			cy = mapView.mapPixelHeight - (Game.screenHeight);
		}
		if (cy < 0) {
			cy = 0;
		}
		GameMap.setCameraX(cx);
		GameMap.setCameraY(cy);
		// Clears the followed actor so the camera stays where it was set.
		game.focusedActor = null;
	}

	public final void startCameraMove(int x, int y, int speed) {
		game.focusedActor = null;
		// A call made while a move is running is ignored, so the first target holds until
		// updateCameraMove returns true.
		if (!isMoving) {
			stepIndex = 0;
			// A map smaller than the view on either axis gets no clamping, so targets may be
			// negative.
			if (mapView.mapPixelWidth < 128 || mapView.mapPixelHeight < (Game.screenHeight)) {
				targetX = x - 64;
				targetY = y - ((Game.screenHeight) / 2);
			} else {
				// Clamps so a 128-wide view stays on the map. With mapPixelWidth 400, x 380 gives
				// targetX 272 and x 40 gives 0.
				if (x >= (mapView.mapPixelWidth - 64)) {
					targetX = mapView.mapPixelWidth - 128;
				} else if (x <= 64) {
					targetX = 0;
				} else {
					targetX = x - 64;
				}
				if (y >= (mapView.mapPixelHeight - ((Game.screenHeight) / 2))) {
					targetY = mapView.mapPixelHeight - (Game.screenHeight);
				} else if (y <= ((Game.screenHeight) / 2)) {
					targetY = 0;
				} else {
					targetY = y - ((Game.screenHeight) / 2);
				}
			}
			stepTotal = Tools.distance(targetX, targetY, GameMap.cameraX, GameMap.cameraY);
			startX = GameMap.cameraX;
			startY = GameMap.cameraY;
			isMoving = true;
			moveSpeed = speed;
		}
	}

	public final boolean updateCameraMove() {
		// Within one step of the target on both axes the camera snaps and the move ends. A move
		// whose stepTotal is zero ends here, before any division by it.
		if (Math.abs(GameMap.cameraX - targetX) <= moveSpeed && Math.abs(GameMap.cameraY - targetY) <= moveSpeed) {
			GameMap.cameraX = targetX;
			GameMap.cameraY = targetY;
			stepIndex = 0;
			isMoving = false;
			return true;
		}
		// Snaps once the step count passes stepTotal/moveSpeed, so rounding never leaves the
		// camera short. Under fast-forward it snaps at once.
		if (stepIndex > stepTotal / moveSpeed || Game.fastForward) {
			GameMap.cameraX = targetX;
			GameMap.cameraY = targetY;
			stepIndex = 0;
			isMoving = false;
			return true;
		}
		// Linear step from the start point; multiplying before dividing keeps integer precision.
		// With startX 0, targetX 100, moveSpeed 10 and stepTotal 100, step 3 gives 0 +
		// 100*3*10/100 = 30.
		GameMap.cameraX = startX + (targetX - startX) * stepIndex * moveSpeed / stepTotal;
		GameMap.cameraY = startY + (targetY - startY) * stepIndex * moveSpeed / stepTotal;
		++stepIndex;
		return false;
	}

	public final void dispatchTouch(int amplitudeX, int amplitudeY, int duration) {
		final Object saved = null;
		if (Game.isBlocked()) {
			return;
		}
		mapView.setShake(amplitudeX, amplitudeY, duration);
	}

	public final boolean isMapIdle() {
		if (Game.fastForward) {
			// Fast-forward also clears the shaking and cameraSaved flags.
			Game.gameMap.shaking = false;
			Game.gameMap.cameraSaved = false;
			return true;
		}
		if (!mapView.shaking) {
			return true;
		}
		return false;
	}

	public final void setPendingValue(final int value) {
		Game.screenTinted = true;
		Game.tintColor = value;
	}

	public final void clearPending() {
		Game.screenTinted = false;
	}

	public final void setGamePosition(final int x, final int y) {
		game.setPosition(x, y);
	}

	public final void deleteNpc(int gutid) {
		for (int i = 0; i < npcList.size; i++) {
			if (((Actor2) npcList.get(i)).gutId == gutid) {
				((Actor2) npcList.get(i)).posX = 0;
				((Actor2) npcList.get(i)).posY = 0;
				((Actor2) npcList.get(i)).gutId = -1;
				// processSprite runs while the actor still has its sprites; they are cleared only
				// afterwards. Only the first match is removed.
				mapView.processSprite((Actor2) npcList.get(i));
				((Actor2) npcList.get(i)).sprites = null;
				npcList.remove((Actor2) npcList.get(i));
				System.gc();
				return;
			}
		}
		System.out.println("Wrong in delNpc()! Do not Find a npc with gutid :" + gutid);
	}

	public final void setNpcAction2(int gutid, int upOrDown, int frame, int flip) {
		for (int i = 0; i < game.npcList.size; i++) {
			if (((Actor2) game.npcList.get(i)).gutId == gutid) {
				byte direct = (byte) flip;
				// Flip 2 and flip 3 both map to direction 3. Only flip 3 also sets talkMode to 2.
				if (flip == 2) {
					direct = 3;
				}
				if (flip == 3) {
					direct = 3;
					((Actor2) game.npcList.get(i)).talkMode = 2;
				}
				// An id from 300 to 400 forces upOrDown to 0.
				if (((Actor2) game.npcList.get(i)).id >= 300 && ((Actor2) game.npcList.get(i)).id <= 400) {
					upOrDown = 0;
				}
				// An actor without sprites is left unchanged. Below, frame is taken as 1-based:
				// both 1 and 0 select frame 0.
				if (((Actor2) game.npcList.get(i)).sprites == null) {
					return;
				}
				((Actor2) game.npcList.get(i)).sprites.setFrame(upOrDown, (frame - 1 >= 0 ? frame - 1 : frame), direct);
				((Actor2) game.npcList.get(i)).sequenceId = upOrDown;
				((Actor2) game.npcList.get(i)).mode = direct;
				((Actor2) game.npcList.get(i)).state = 0xe;
				return;
			}
		}
		// Team members get the same pose, but their state is left untouched and the id and flip 3
		// rules do not apply.
		for (int i = 0; i < game.teamList.size; i++) {
			if (((Actor2) game.teamList.get(i)).gutId == gutid) {
				byte direct = (byte) flip;
				if (flip == 2) {
					direct = 3;
				}

				if (((Actor2) game.teamList.get(i)).sprites == null) {
					return;
				}
				((Actor2) game.teamList.get(i)).sprites.setFrame(upOrDown, (frame - 1 >= 0 ? frame - 1 : frame), direct);
				((Actor2) game.teamList.get(i)).sequenceId = upOrDown;
				((Actor2) game.teamList.get(i)).state = 0xe;
				return;
			}
		}
		System.out.println("Wrong in setNpcAction()! do not find sb with gutid:" + gutid + " in teamList");
		return;
	}

	public final void setNpcLocation(int gutid, int gridx, int gridy) {
		for (int i = 0; i < npcList.size; i++) {
			if (((Actor2) npcList.get(i)).gutId == gutid) {
				((Actor2) npcList.get(i)).setPosition(gridx, gridy);
				return;
			}
		}
		for (int i = 0; i < game.teamList.size; i++) {
			if (((Actor2) game.teamList.get(i)).gutId == gutid) {
				((Actor2) game.teamList.get(i)).setPosition(gridx, gridy);
				return;
			}
		}
		System.out.println("Wrong in setNpcLocation! do not have the npc with gutid : " + gutid);
	}

	public final void moveNpc2(int gutid, int destx, int desty, int mapType, int canReachTarget) {
		for (int i = 0; i < npcList.size; i++) {
			if (((Actor2) npcList.get(i)).gutId == gutid) {
				Game.moveActor((Actor2) npcList.get(i), destx, desty, mapType, 1, canReachTarget);
				return;
			}
		}
		for (int i = 0; i < game.teamList.size; i++) {
			if (((Actor2) game.teamList.get(i)).gutId == gutid) {
				Game.moveActor((Actor2) game.teamList.get(i), destx, desty, mapType, 1, canReachTarget);
				return;
			}
		}
		System.out.println("Wrong in DreamGutAct::moveNpc() ! don't find the gutid:" + gutid);
	}

	public final boolean isMoveNpcEnd2(int gutid) {
		for (int i = 0; i < npcList.size; i++) {
			if (((Actor2) npcList.get(i)).gutId == gutid) {
				return Game.isActorMoveDone((Actor2) npcList.get(i));
			}
		}
		for (int i = 0; i < game.teamList.size; i++) {
			if (((Actor2) game.teamList.get(i)).gutId == gutid) {
				return Game.isActorMoveDone((Actor2) game.teamList.get(i));
			}
		}
		System.out.println("Wrong in isMoveNpcEnd()! i can't find the Unit");
		// An unknown id counts as finished, so a wait on it ends at once.
		return true;
	}

	public final void setNpcPopFace(int npcid, int actionID, int roundNum) {
		final Object saved = null;
		if (Game.isBlocked()) {
			return;
		}
		if (Game.fastForward) {
			return;
		}
		// playMode is set only when the queue or the sprite is first created.
		if (popFaceQueue == null || faceSprite == null) {
			popFaceQueue = new ObjectList();
			if (faceSprite == null) {
				faceSprite = new FrameAnimator(new SpriteSheet("/npc/phiz.j10"));
			}
			faceSprite.playMode = 0;
		}
		// {npcid, action, rounds, frame counter, list index, 1 if found in the team list}
		int[] popFaceInfo = new int[] { npcid, actionID, roundNum, 0, game.findNpcIndex(npcid), 0 };
		if (popFaceInfo[4] == -1) {
			for (int i = 0; i < game.teamList.size; i++) {
				// There is no break, so the last team member with this id wins.
				if (((Actor2) game.teamList.get(i)).gutId == npcid) {
					popFaceInfo[4] = i;
					popFaceInfo[5] = 1;
				}
			}
			if (popFaceInfo[4] == -1) {
				System.out.println("Wrong in setNpcPopFace! I can't find a npc with npcid = " + npcid);
				return;
			}
		}
		popFaceQueue.add(popFaceInfo);
	}

	public final boolean updateNpcPopFace(int npcid) {
		if (Game.fastForward) {
			return true;
		}
		if (popFaceQueue.size == 0) {
			return true;
		}
		// Returns false when the queue holds entries but none for this npcid.
		for (int i = 0; i < popFaceQueue.size; i++) {
			if (((int[]) (int[]) popFaceQueue.get(i))[0] == npcid) {
				int x;
				int y;
				final int[] popFaceInfo = (int[]) (int[]) popFaceQueue.get(i);
				if (popFaceInfo[5] == 0) {
					// popFaceInfo[4] is the list index captured when the face was queued. The list
					// must keep that actor at that index until the face ends.
					x = ((Actor2) npcList.get(popFaceInfo[4])).posX + faceSprite.getOffsetXFor(popFaceInfo[1]) - 2;
					y = ((Actor2) npcList.get(popFaceInfo[4])).posY - ((Actor2) npcList.get(popFaceInfo[4])).sprites.getOffsetYFor(((Actor2) npcList.get(popFaceInfo[4])).sequenceId);
				} else {
					x = ((Actor2) game.teamList.get(popFaceInfo[4])).posX + faceSprite.getOffsetXFor(popFaceInfo[1]) - 2;
					y = ((Actor2) game.teamList.get(popFaceInfo[4])).posY - ((Actor2) game.teamList.get(popFaceInfo[4])).sprites.getOffsetYFor(((Actor2) game.teamList.get(popFaceInfo[4])).sequenceId);
				}
				// The counter wraps over the action's frames, so the face loops until roundNum
				// frames have been drawn.
				faceSprite.drawFrame(Game.graphics, x - GameMap.cameraX, y - GameMap.cameraY, popFaceInfo[1], popFaceInfo[3]
						% (faceSprite.getLastFrame(popFaceInfo[1]) + 1));
				popFaceInfo[3]++;
				if (popFaceInfo[3] >= popFaceInfo[2]) {
					popFaceInfo[3] = 0;
					popFaceQueue.removeAtShift(i);
					return true;
				}
			}
		}
		return false;
	}

	public final void applyOffset(int offsetX, int offsetY) {
		Game.addItem(offsetX, offsetY);
	}

	public final void applyGameOffset(int offsetX, int offsetY) {
		game.shift(offsetX, offsetY);
	}

	public final void setGameTile(int tileType, int tileRadius) {
		game.setFontScale(tileType, tileRadius);
	}

	public final void setGameScroll(int scrollX, int scrollY) {
		game.setCameraOffset(scrollX, scrollY);
	}

	public final void playGameAction(int actionIndex, int loopCount, int routeId) {
		game.playAction(actionIndex, loopCount, routeId);
	}

	public final void setGameMode(int screenMode) {
		game.setMode(screenMode);
	}

	public final void gameAction(int actionId) {
		final Object saved = null;
		if (Game.isBlocked()) {
			return;
		}
		game.runGameAction(actionId);
	}

	public final void startScript(final int objId, final int[] msgIds, final int[] params) {
		game.setScene(0, 0, 0, false);
		game.mode = 3;
		scriptId = objId;
		chatIds = msgIds;
		chatArgs = params;
		game.messageBox.dirty = true;
	}

	public final boolean isTalking() {
		if (BattleScene.battleEnded && mapLocked) {
			return true;
		}
		return false;
	}

	public final void startChoice(final int objId, final int[] msgIds, final int[] params) {
		game.setScene(0, 0, 0, false);
		game.mode = 4;
		scriptId = objId;
		chatIds = msgIds;
		chatArgs = params;
		actionDone = false;
	}

	public final boolean isActionDone() {
		return actionDone;
	}

	public final void openDialog() {
		game.messageBox.startBattle(Game.dialogStartMode);
		dialogOpen = false;
		dialogPending = true;
		BattleScene.debugMode = true;
		game.messageBox.autoBattle = false;
	}

	public final boolean consumeDialogReady() {
		if (dialogOpen && dialogPending) {
			dialogPending = false;
			return true;
		}
		return false;
	}

	public final void drawDialog(int tile, int left, int right, int topSrc, int spacing, int rows, int totalPadding) {
		game.messageBox.applySkill(tile, left, right, topSrc, spacing, rows);
	}

	public final boolean isMoveDone() {
		return game.messageBox.isPhaseActive();
	}

	public final boolean isUnitReady() {
		return game.messageBox.isReady();
	}

	public final void setUnitTarget(final int topSrc, final int spacing) {
		game.messageBox.startMove(spacing, topSrc, spacing);
	}

	public final boolean isUnitStopped() {
		return game.messageBox.isNotMoving();
	}

	public final void setNpcFlag(final int flag) {
		BattleScene.toggleFlipped(flag);
	}

	public final boolean isGameFinished(final int gate) {
		return BattleScene.alwaysReady();
	}

	public final void setUnitSpeed(final int verticalTotal) {
		game.messageBox.defeatUnit(verticalTotal);
	}

	public final boolean hasFlag(int index) {
		return BattleScene.isSummoner(index);
	}

	public final void moveUnit(final int row, final int spacing, final int dy) {
		game.messageBox.beginMenu(row, spacing, dy);
	}

	public final boolean isPlayerReady() {
		final Object saved = null;
		if (Game.isBlocked()) {
			return false;
		}
		return game.messageBox.isNotMenuOpen();
	}

	public final void setUnitState(final int selectedValue, final int targetIndex, int leftTotal) {
		game.messageBox.selectActorSkill(selectedValue, targetIndex, leftTotal);
	}

	public final boolean isUnitIdle() {
		return game.messageBox.isNotSkillMenu();
	}

	public final void playUnitAnim(final int row, final int spacing, int oneMore, final int verticalTotal) {
		game.messageBox.startActionOnUnit(row, spacing, verticalTotal);
	}

	public final void setUnitSprite(int musicGroup, int musicNote, int fadeGate) {
		game.messageBox.selectItem(musicGroup, musicNote, fadeGate);
	}

	public final boolean isSceneReady() {
		return game.messageBox.isNotItemMenu();
	}

	public final void setUnitAnim(int musicGroup, int musicNote) {
		game.messageBox.chooseTarget(musicGroup, musicNote);
	}

	public final boolean isCutsceneDone() {
		return game.messageBox.isNotTargetMenu();
	}

	public final void addTimer(int timerId, int nTicks) {
		if (timerList == null) {
			timerList = new ObjectList();
		}
		timerList.add(new int[] { timerId, nTicks });
	}

	public final boolean tickTimer(int timerId) {
		if (Game.fastForward) {
			return true;
		}
		// addTimer must have run before this, since timerList is only created there.
		for (int i = 0; i < timerList.size; i++) {
			final int[] timerInfo;
			if ((timerInfo = (int[]) (int[]) timerList.get(i))[0] == timerId) {
				// Postfix decrement: with nTicks 3 the calls return false, false, true. A count of
				// 1 or less fires on the first call. Only the first entry with this id counts
				// down.
				if (timerInfo[1]-- <= 1) {
					timerList.removeAtShift(i);
					return true;
				}
				return false;
			}
		}
		return false;
	}

	public final void showTextBox(int textId, int displayTime, int alignment) {
		boxHeight = Game.measureText(Game.bubbleLayer, textId);
		boxHeight += 2 * Game.scaleTable[Game.langIndex][Game.paddingYIndex];
		if (boxHeight < 3 * Game.scaleTable[Game.langIndex][Game.paddingYIndex]) {
			boxHeight = 3 * Game.scaleTable[Game.langIndex][Game.paddingYIndex];
		}
		boxWidth = Game.baseBoxWidth + 2 * Game.scaleTable[Game.langIndex][Game.paddingXIndex];
		displayTicks = displayTime;
		alignMode = alignment;
		Game.dialogBubble.useTextColor = false;
		// centered true makes updateBox draw dialogBubble instead of textLines.
		centered = true;
		boxVisible = true;
	}

	public final void showLines(final ObjectList lines, final int ticks, final int align) {
		final Object saved = null;
		if (Game.isBlocked()) {
			return;
		}
		textLines = lines;
		// Leaves a one-pixel gap between lines, matching the i*(height+1) spacing used when
		// drawing. Two lines of height 12 give 25 before padding.
		boxHeight = Game.font.getHeight() * lines.size + (lines.size - 1);
		boxHeight += 2 * Game.scaleTable[Game.langIndex][Game.paddingYIndex];
		// The width comes from the first line only. lines must hold at least one entry.
		boxWidth = Game.font.stringWidth((String) lines.get(0)) + 2 * Game.scaleTable[Game.langIndex][Game.paddingXIndex];
		if (this.boxHeight < 3 * Game.scaleTable[Game.langIndex][Game.paddingYIndex]) {
			this.boxHeight = 3 * Game.scaleTable[Game.langIndex][Game.paddingYIndex];
		}
		this.displayTicks = ticks;
		this.alignMode = align;
		this.centered = false;
		this.boxVisible = true;
	}

	public final void showMessage(final String msg, final int msg_timer, final boolean centered) {
		final ObjectList msgArray = new ObjectList();
		msgArray.add(msg);
		// centered true maps to alignment 0, the only alignment a key can close. showLines always
		// sets centered to false, so the text is drawn from textLines.
		final int align = centered ? 0 : 1;
		showLines(msgArray, msg_timer, align);
	}

	public final boolean updateTextBox() {
		return updateBox(centered);
	}

	private boolean updateBox(final boolean centerText) {
		// Returns true when nothing is shown, so callers polling it go on.
		if (!boxVisible || Game.fastForward) {
			return true;
		}
		// A line box with no lines ends at once.
		if (this.textLines == null && !centerText) {
			return true;
		}
		switch (animState) {
			case 0: {
				// The box grows from three paddings to full size in stepLimit steps. stepCounter 0
				// to 3 draws four frames at 0, 1/3, 2/3 and all of the extra size, then state 1
				// starts.
				final int bw = 3 * Game.scaleTable[Game.langIndex][Game.paddingXIndex] + stepCounter * (boxWidth - 3 * Game.scaleTable[Game.langIndex][Game.paddingXIndex]) / this.stepLimit;
				final int bh = 3 * Game.scaleTable[Game.langIndex][Game.paddingYIndex] + stepCounter * (boxHeight - 3 * Game.scaleTable[Game.langIndex][Game.paddingYIndex]) / this.stepLimit;
				this.game.drawDialogBox((128 - bw) / 2, ((Game.screenHeight) - bh) / 2, bw, bh);
				if (stepCounter == this.stepLimit) {
					++animState;
				}
				++stepCounter;
				this.animFrame = 0;
				break;
			}
			case 1: {
				this.game.drawDialogBox((128 - boxWidth) / 2, ((Game.screenHeight) - boxHeight) / 2, boxWidth, boxHeight);
				if (centerText) {
					Game.drawBubbleText(Game.dialogBubble, 1, (128 - boxWidth) / 2 + Game.scaleTable[Game.langIndex][Game.paddingXIndex], ((Game.screenHeight) - boxHeight) / 2
							+ Game.scaleTable[Game.langIndex][Game.paddingYIndex], 4, 0xffffff);
				} else {
					for (int i = 0; i < this.textLines.size; ++i) {
						Game.graphics.setColor(0xffffff);
						Tools.drawText(Game.graphics, (String) this.textLines.get(i), (128 - this.boxWidth) / 2 + Game.scaleTable[Game.langIndex][Game.paddingXIndex],
								((Game.screenHeight) - this.boxHeight) / 2 + Game.scaleTable[Game.langIndex][Game.paddingYIndex] + i * (Game.font.getHeight() + 1), 20);
					}
				}
				--this.displayTicks;
				if (this.displayTicks == 0) {
					++animState;
				}
				++this.animFrame;
				break;
			}
			// Resets every counter so the next box grows from the start again.
			case 2: {
				stepCounter = 0;
				this.displayTicks = 0;
				this.animState = 0;
				this.textLines = null;
				this.boxVisible = false;
				return true;
			}
		}
		// Only alignment 0 can be closed early by a key, and only after more than four frames of
		// full display.
		if (alignMode == 0 && animState == 1 && this.animFrame > 4
				&& (Game.keyInput.isKeyPressed(32) || Game.keyInput.isKeyPressed(4096) || Game.keyInput.isKeyPressed(8192))) {
			animState = 2;
		}
		Game.keyInput.reset();
		return false;
	}

	public final void setChoices(final int[][] choices) {
		final Object saved = null;
		if (Game.isBlocked()) {
			return;
		}
		choiceTable = choices;
		// Rows are {title message id, type, bubble text id}. Types 2 and 3 start in state -1,
		// which no case in updateChoices matches. Types 0 and 1 start with layout in state 0.
		if (choices[0][1] == 3 || choices[0][1] == 2) {
			choiceState = -1;
			choiceCursor = 0;
		} else if (choices[0][1] == 1 || choices[0][1] == 0) {
			choiceCursor = firstSelectable = (choiceState = 0);
		}
		currentText = Game.getMessage(choices[0][0], 1);
		this.updateChoiceOffset();
		this.bubbles[1].useTextColor = false;
		this.buttonSprite = new FrameAnimator(new SpriteSheet("/UI/buttom.j10"));
	}

	public final boolean updateChoices() {
		// These are the only ways this returns true. All choice state is reset before the next
		// setChoices.
		if (choiceState == 4 || Game.fastForward) {
			choiceState = -1;
			choiceCursor = 0;
			firstSelectable = 0;
			pageReady = false;
			buttonSprite = null;
			return true;
		}
		switch (choiceState) {
			case 1: {
				++pageTicks;
				if (pageTicks == pageLimit) {
					++choiceState;
					pageReady = true;
					pageAdvancing = true;
				}
				game.drawTextBox(0, Game.screenHeight - panelHeight, 128, panelHeight, GameConstants.palette, currentText);
				Game.drawBubbleText(this.bubbles[1], pageIndex, paddingX, Game.screenHeight - panelHeight + Game.scaleTable[Game.langIndex][Game.paddingYIndex] + Game.font.getHeight(),
						1, 9597530);
				break;
			}
			case 2: {
				// pageAdvancing is true only on the frame where state 1 hands over to state 2. It
				// stops a key press on that frame from turning the page.
				if (pageAdvancing) {
					pageAdvancing = false;
				}
				game.drawTextBox(0, Game.screenHeight - panelHeight, 128, panelHeight, GameConstants.palette, currentText);
				Game.drawBubbleText(this.bubbles[1], pageIndex, paddingX, Game.screenHeight - panelHeight + Game.scaleTable[Game.langIndex][Game.paddingYIndex] + Game.font.getHeight(),
						1, 9597530);
				if (this.blinkCountdown < 0) {
					buttonSprite.draw(Game.graphics, 128 - Game.scaleTable[Game.langIndex][Game.paddingXIndex] - buttonSprite.getOffsetXFor(0) / 2, Game.screenHeight
							- Game.scaleTable[Game.langIndex][Game.paddingYIndex]);
					buttonSprite.updateFrame();
				}
				break;
			}
			case 0: {
				// pageReady skips the pageLimit-frame intro.
				if (pageReady) {
					choiceState = 2;
				} else {
					pageTicks = 0;
					choiceState = 1;
				}
				pageCount = Game.layoutBubble(Game.bubbleLayer, this.bubbles[1], choiceTable[firstSelectable][2], contentWidth, titleHeight);
				pageIndex = 1;
				currentText = Game.getMessage(choiceTable[choiceCursor][0], 1);
				break;
			}
			case 4: {
				pageTicks = 0;
				break;
			}
		}
		--blinkCountdown;
		if (choiceState == 2 && blinkCountdown < 0 && (Game.keyInput.isKeyPressed(32) || Game.keyInput.isKeyPressed(4096) || Game.keyInput.isKeyPressed(8192))) {
			// After a press, five frames pass before the next press is read, and the button icon
			// is hidden meanwhile.
			blinkCountdown = 5;
			if (pageIndex < pageCount) {
				if (!pageAdvancing) {
					++pageIndex;
				}
			} else {
				nextChoice();
			}
			Game.keyInput.reset();
		}
		return false;
	}

	private void nextChoice() {
		final Object saved = null;
		if (Game.isBlocked()) {
			return;
		}
		++choiceCursor;
		// Past the last row, state 4 ends the sequence on the next update.
		if (choiceCursor >= choiceTable.length) {
			choiceCursor = 0;
			choiceState = 4;
			return;
		}
		currentText = Game.getMessage(choiceTable[choiceCursor][0], 1);
		// Only rows of type 0 or 1 restart layout from their own bubble text. Other rows keep the
		// current pages and only change the title.
		if (choiceTable[choiceCursor][1] == 1 || choiceTable[choiceCursor][1] == 0) {
			firstSelectable = choiceCursor;
			choiceState = 0;
			pageReady = false;
		}
		this.updateChoiceOffset();
	}

	private void updateChoiceOffset() {
		if (choiceTable[choiceCursor][1] == 3 || choiceTable[choiceCursor][1] == 1) {
			this.paddingX = Game.scaleTable[Game.langIndex][Game.paddingXIndex];
		} else {
			this.paddingX = Game.scaleTable[Game.langIndex][Game.paddingXIndex];
		}
	}

	public final void refreshGame() {
		game.endScene();
	}

	public final boolean isGameDone() {
		if (game.isSceneDone()) {
			Game.pendingNpc = null;
			return true;
		}
		return false;
	}

	public final void setMapColor(int value) {
		// Only a fully opaque or fully clear alpha byte is accepted; any other value leaves the
		// overlay unchanged. For example, 0xff102030 gives color 0x102030 and alpha 255.
		if ((value & 0xff000000) != 0xff000000 && (value & 0xff000000) != 0x0) {
			return;
		}
		mapView.overlayVisible = true;
		mapView.overlayColor = value & 0xffffff;
		// The shift sign-extends, so the mask is needed to get a value from 0 to 255.
		mapView.overlayAlpha = ((value & 0xff000000) >> 24) & 0xff;
		textColor = value & 0xffffff;
	}

	public final void resetMapColor() {
		mapView.overlayVisible = false;
		mapView.overlayColor = 0xffffff;
		mapView.overlayAlpha = 0;
	}

	public final void addBubble(int textId, int startx, int starty, int endx, int endy, int frame) {
		if (frame <= 0) {
			System.out.println("Wrong in DreamGutAct::paintString()! the frame is minus");
			return;
		}
		if (bubbleList == null) {
			bubbleList = new ObjectList();
			SpeechBubble.cacheResource(Game.bubbleLayer);
		}
		int freeBubble;
		// When all slotCount slots are busy, the bubble is dropped.
		if ((freeBubble = findFreeBubble()) == -1) {
			System.out.println("Wrong in DreamGutAct::paintString()! all the word has been emploied");
			return;
		}
		// {slot, textId, startx, starty, endx, endy, total frames, elapsed frames}
		int[] bubbleInfo = new int[] { freeBubble, textId, startx, starty, endx, endy, frame, 0 };
		bubbleList.add(bubbleInfo);
		Game.layoutBubble(Game.bubbleLayer, this.bubbles[freeBubble], bubbleInfo[1], 128, Game.screenHeight);
		// The third argument is a fifth of the frame count; 50 frames give 10.
		this.bubbles[freeBubble].startFade(textColor, frame, frame * 2 / 10);
		this.bubbles[freeBubble].useTextColor = true;
	}

	private int findFreeBubble() {
		final Object saved = null;
		if (Game.isBlocked()) {
			return 0;
		}
		// Returns the lowest slot no active entry refers to, and 0 when none are active.
		if (bubbleList.size == 0) {
			return 0;
		}
		for (int i = 0; i < slotCount; i++) {
			boolean slotUsed = false;
			for (int j = 0; j < bubbleList.size; j++) {
				if (i == ((int[]) (int[]) bubbleList.get(j))[0]) {
					slotUsed = true;
				}
			}
			if (!slotUsed) {
				return i;
			}
		}
		return -1;
	}

	public final boolean updateBubble(int textId) {
		for (int i = 0; i < bubbleList.size; i++) {
			// The first entry with this textId is the one advanced.
			if (((int[]) (int[]) bubbleList.get(i))[1] == textId) {
				final int[] param = (int[]) (int[]) bubbleList.get(i);
				param[7]++;
				if (param[7] <= param[6] && !Game.fastForward) {
					// The position moves linearly from start to end. With startx 0, endx 100 and
					// frame 4 it draws at 25, 50, 75 and 100; the next call hides it and returns
					// true.
					bubbles[param[0]].paint(Game.graphics, 1, param[2] + (param[4] - param[2]) * param[7] / param[6], param[3] + (param[5] - param[3]) * param[7] / param[6]);
					return false;
				}
				bubbles[param[0]].useTextColor = false;
				bubbleList.removeAtShift(i);
				return true;
			}
		}
		return false;
	}

	public final void startTransition(int mode, int color, int speed) {
		// Clears the overlay so the transition starts from the unshaded map.
		this.resetMapColor();
		game.setScene(speed, color, mode, true);
		game.mode = 5;
		textColor = color;
		fadeMode = mode;
	}

	public final boolean isTransitionDone() {
		final Object saved = null;
		if (Game.isBlocked()) {
			return false;
		}
		// With fadeMode 0, the color given to startTransition is put back as the overlay once
		// inputDisabled is false. setMapColor ignores it unless its alpha byte is 0x00 or 0xff.
		if (!game.inputDisabled && fadeMode == 0) {
			setMapColor(textColor);
		}
		if (!game.inputDisabled) {
			return true;
		}
		return false;
	}

	public final void setBackgroundId(final int roopTime) {
		Game.fadeStyle = roopTime;
	}

	public final boolean isPanelShown() {
		return game.checkRect((128 - Game.areaWidth) / 2, ((Game.screenHeight) - Game.areaHeight) / 2, Game.areaWidth, Game.areaHeight, Game.fadeStyle);
	}

	public final void refreshScreen() {
		final Object saved = null;
		if (Game.isBlocked()) {
			return;
		}
		game.refreshView();
	}

	public final boolean isGameLoaded() {
		return game.isIdle();
	}

	public final void setMusicId(final int musicId) {
		game.pendingAnim = musicId;
		game.needsRefresh = true;
	}

	public final void playMusic(final int gameID) {
		// For example, gameID 5 loads "/music/sg5.mid".
		game.loadMusic("/music/sg" + gameID + ".mid");
		game.playLoaded();
	}

	public final void setSwitch(final int routeKey, final int chosenFlag) {
		// routeKey is 1-based: key 1 sets choiceFlags[0].
		game.choiceFlags[routeKey - 1] = (chosenFlag != 0);
	}

}
