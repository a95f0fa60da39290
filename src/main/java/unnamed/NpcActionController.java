/*
 * Drives scripted scenes: each command either starts an effect (camera pan, screen shake, NPC pose
 * or walk, emote icon, timer, text box, multi-row dialogue, floating text, fade, battle) or is a
 * per-frame poll that draws or advances that effect and returns true once it has finished. Start
 * methods store their parameters in this object's fields, and the matching update or is method
 * reads and clears them on later frames, so a start must come before its poll. Actors are looked
 * up by gutId in npcList first and then in game.teamList. Most polls return true at once while
 * Game.fastForward is set, which ends or skips the effect.
 */
package unnamed;

public final class NpcActionController {

	/**
	 * The same list object as game.npcList, taken in the constructor; every gutId lookup searches
	 * it before the team list.
	 */
	public ObjectList npcList;

	public GameMap gameMap;

	/**
	 * Text slots numbered 0 to slotCount-1; dialogue always uses slot 1, and addBubble takes any
	 * slot that no bubbleList entry holds.
	 */
	public SpeechBubble[] bubbles;

	public int pageIndex;

	public int pageCount;

	public Game game;

	/**
	 * While true, startCameraMove ignores new requests; updateCameraMove clears it on arrival.
	 */
	public boolean cameraMoving;

	/**
	 * Camera top-left the pan ends at, already clamped to the map where the map is at least one
	 * view in size.
	 */
	public int targetX;

	public int targetY;

	/**
	 * Camera position when the pan began; each frame interpolates from here, not from the current
	 * camera.
	 */
	public int startX;

	public int startY;

	/**
	 * Pixel distance of the pan from Tools.distance; with moveSpeed it sets how many frames the
	 * pan may take.
	 */
	public int stepTotal;

	public int stepIndex;

	public int moveSpeed;

	/**
	 * Created lazily by setNpcPopFace; each entry is an int[6] described there.
	 */
	public ObjectList popFaceQueue;

	public FrameAnimator faceSprite;

	public int backgroundId;

	/**
	 * Entries are {timerId, ticks left}; created by addTimer, so tickTimer needs an addTimer call
	 * first.
	 */
	public ObjectList timerList;

	/**
	 * monsterIds and battleArgs keep the arrays passed to the last battle start by reference.
	 */
	public int[] monsterIds;

	public int[] battleArgs;

	/**
	 * isStoryBattleOver needs this and BattleScene.battleEnded both true; nothing shown here sets
	 * it.
	 */
	public boolean storyBattleOver;

	public boolean battleStarted;

	/**
	 * isTutorialBattleOver needs both this and tutorialEnding; endTutorialBattle sets
	 * tutorialEnding but clears this flag, so it must be set true afterwards.
	 */
	public boolean tutorialBattleOver;

	public boolean tutorialEnding;

	/**
	 * Text box phase: 0 grows the frame, 1 shows the text, 2 resets everything and reports the box
	 * done.
	 */
	private int animState;

	/**
	 * Frames left in phase 1, decremented before the test for exactly 0; a start value of 0 or
	 * below never hits 0 there, so that box ends only by a key in alignMode 0.
	 */
	private int displayTicks;

	/**
	 * Only 0 lets a key close the box early.
	 */
	private int alignMode;

	private int boxHeight;

	private int boxWidth;

	/**
	 * The box grows over stepLimit+1 frames, with stepCounter running from 0 to stepLimit.
	 */
	private int stepLimit;

	private int stepCounter;

	public boolean showsBubble;

	public boolean boxVisible;

	/**
	 * Frames spent in phase 1; a key can close the box only once this is above 4.
	 */
	public int animFrame;

	public ObjectList textLines;

	public boolean introDone;

	/**
	 * Row whose bubble text is laid out on the panel; it stays behind talkRow for rows of type 2
	 * or 3.
	 */
	public int textRow;

	public int talkRow;

	public int[][] talkRows;

	public int paddingX;

	public int pageHeight;

	public int contentWidth;

	public int panelHeight;

	public FrameAnimator buttonSprite;

	private String speakerName;

	/**
	 * Dialogue state: 0 lays out text, 1 plays the intro, 2 shows a page and waits for a key, 4
	 * ends the talk; -1 is idle.
	 */
	public int talkState;

	public int introFrames;

	public int introTicks;

	public int slotCount;

	/**
	 * Set on the frame state 1 hands over to state 2 and cleared on the next call.
	 */
	public boolean introJustEnded;

	/**
	 * Decremented on every updateTalk call; set to 5 after each accepted key, it is below 0 again
	 * on the sixth call after, and only then are the button drawn and keys accepted.
	 */
	public int blinkCountdown;

	/**
	 * Shared color: the fade color for addBubble, set by setMapColor and by startTransition, and
	 * reapplied by isTransitionDone.
	 */
	public int textColor;

	/**
	 * Entries are {slot, textId, startx, starty, endx, endy, total frames, elapsed frames},
	 * created by the first addBubble.
	 */
	public ObjectList bubbleList;

	/**
	 * The mode passed to startTransition; 0 makes isTransitionDone restore the map overlay.
	 */
	public int fadeMode;

	/**
	 * Sizes come from the current language's paddings and the font, with 128 used throughout as
	 * the view width; for a horizontal padding p, contentWidth is 128 - 2p - 10 and panelHeight is
	 * three font lines plus 6 plus 2 vertical paddings.
	 */
	public NpcActionController(Game game) {
		this.boxWidth = Game.baseBoxWidth + 2 * Game.paddings[Game.langIndex][Game.paddingXIndex];
		stepLimit = 3;
		pageHeight = 3 * Game.font.getHeight() + 6;
		contentWidth = 128 - Game.paddings[Game.langIndex][Game.paddingXIndex] * 2 - 10;
		panelHeight = Game.paddings[Game.langIndex][Game.paddingYIndex] * 2 + pageHeight;
		introFrames = 2;
		slotCount = 2;
		this.bubbles = new SpeechBubble[this.slotCount];
		textColor = 0xffffff;
		this.game = game;
		this.npcList = this.game.npcList;
		this.gameMap = Game.gameMap;
		for (int i = 0; i < this.slotCount; i++) {
			this.bubbles[i] = new SpeechBubble(Game.font.getHeight());
		}
	}

	/**
	 * Points the camera follow and game.focusedActor at the actor with this gutId; if no NPC or
	 * team member matches, nothing changes.
	 */
	public final void selectNpc(int gutid) {
		int index;
		if ((index = game.findNpcIndex(gutid)) < 0) {
			for (int i = 0; i < game.teamList.size; i++) {
				if (((Actor2) game.teamList.get(i)).gutId == gutid) {
					gameMap.followTarget((Actor2) game.teamList.get(i));
					game.focusedActor = (Actor2) game.teamList.get(i);
					return;
				}
			}
			return;
		}
		gameMap.followTarget((Actor2) npcList.get(index));
		game.focusedActor = (Actor2) npcList.get(index);
		return;
	}

	/**
	 * Puts the point at the view center, then clamps; for x = 100 the left edge is 36. The upper
	 * clamp runs before the lower one, so on a map narrower than the view the edge ends at 0.
	 * Clearing focusedActor stops a follow from undoing the jump.
	 */
	public final void centerCamera(int x, int y) {
		int cx = x - 64;
		int cy = y - ((Game.screenHeight) / 2);
		if (cx >= (gameMap.mapPixelWidth - 128)) {
			cx = gameMap.mapPixelWidth - 128;
		}
		if (cx < 0) {
			cx = 0;
		}
		if (cy >= (gameMap.mapPixelHeight - (Game.screenHeight))) {
			cy = gameMap.mapPixelHeight - (Game.screenHeight);
		}
		if (cy < 0) {
			cy = 0;
		}
		GameMap.setCameraX(cx);
		GameMap.setCameraY(cy);
		game.focusedActor = null;
	}

	/**
	 * A pan already running is kept and this call does nothing, though focusedActor is still
	 * cleared.
	 */
	public final void startCameraMove(int x, int y, int speed) {
		game.focusedActor = null;
		if (!cameraMoving) {
			stepIndex = 0;
			// A map smaller than the view on either axis skips clamping, so the target may lie
			// outside the map.
			if (gameMap.mapPixelWidth < 128 || gameMap.mapPixelHeight < (Game.screenHeight)) {
				targetX = x - 64;
				targetY = y - ((Game.screenHeight) / 2);
			} else {
				if (x >= (gameMap.mapPixelWidth - 64)) {
					targetX = gameMap.mapPixelWidth - 128;
				} else if (x <= 64) {
					targetX = 0;
				} else {
					targetX = x - 64;
				}
				if (y >= (gameMap.mapPixelHeight - ((Game.screenHeight) / 2))) {
					targetY = gameMap.mapPixelHeight - (Game.screenHeight);
				} else if (y <= ((Game.screenHeight) / 2)) {
					targetY = 0;
				} else {
					targetY = y - ((Game.screenHeight) / 2);
				}
			}
			// For example a 300-pixel-wide map with x = 280 hits the first branch (280 >= 236) and
			// gives targetX 172, the right-most camera position.
			stepTotal = Tools.distance(targetX, targetY, GameMap.cameraX, GameMap.cameraY);
			startX = GameMap.cameraX;
			startY = GameMap.cameraY;
			cameraMoving = true;
			moveSpeed = speed;
		}
	}

	/**
	 * Call once per frame after startCameraMove; moveSpeed must be positive since it is a divisor.
	 * The camera moves moveSpeed pixels of path per frame and snaps to the target at the end.
	 */
	public final boolean updateCameraMove() {
		// Within one step of the target on both axes counts as arrival; this also covers a pan
		// whose stepTotal is 0.
		if (Math.abs(GameMap.cameraX - targetX) <= moveSpeed && Math.abs(GameMap.cameraY - targetY) <= moveSpeed) {
			GameMap.cameraX = targetX;
			GameMap.cameraY = targetY;
			stepIndex = 0;
			cameraMoving = false;
			return true;
		}
		// Caps the pan at stepTotal / moveSpeed + 1 frames so rounding cannot leave it short of
		// the target.
		if (stepIndex > stepTotal / moveSpeed || Game.fastForward) {
			GameMap.cameraX = targetX;
			GameMap.cameraY = targetY;
			stepIndex = 0;
			cameraMoving = false;
			return true;
		}
		// Linear path: from 0 to 100 with stepTotal 100 and speed 4, frame k lands at 4k.
		GameMap.cameraX = startX + (targetX - startX) * stepIndex * moveSpeed / stepTotal;
		GameMap.cameraY = startY + (targetY - startY) * stepIndex * moveSpeed / stepTotal;
		++stepIndex;
		return false;
	}

	public final void startQuake(int amplitudeX, int amplitudeY, int duration) {
		final Object saved = null;
		if (Game.isBlocked()) {
			return;
		}
		gameMap.setShake(amplitudeX, amplitudeY, duration);
	}

	/**
	 * Under fast forward the shake is stopped and cameraSaved is cleared before reporting done.
	 */
	public final boolean isQuakeDone() {
		if (Game.fastForward) {
			Game.gameMap.shaking = false;
			Game.gameMap.cameraSaved = false;
			return true;
		}
		if (!gameMap.shaking) {
			return true;
		}
		return false;
	}

	public final void setTint(final int value) {
		Game.screenTinted = true;
		Game.tintColor = value;
	}

	public final void clearTint() {
		Game.screenTinted = false;
	}

	public final void createNpc(final int gutid, final int typeId) {
		game.createNpc(gutid, typeId);
	}

	/**
	 * Only the first NPC with this gutId is removed; the team list is not searched, and no match
	 * prints a message.
	 */
	public final void deleteNpc(int gutid) {
		for (int i = 0; i < npcList.size; i++) {
			if (((Actor2) npcList.get(i)).gutId == gutid) {
				((Actor2) npcList.get(i)).posX = 0;
				((Actor2) npcList.get(i)).posY = 0;
				((Actor2) npcList.get(i)).gutId = -1;
				// removeObject runs while the actor still has its sprites; they are cleared only
				// afterwards. Only the first match is removed.
				gameMap.removeObject((Actor2) npcList.get(i));
				((Actor2) npcList.get(i)).sprites = null;
				// The position and gutId are reset first, so the removed actor no longer answers
				// to this gutId.
				npcList.remove(npcList.get(i));
				System.gc();
				return;
			}
		}
		System.out.println("Wrong in delNpc()! Do not Find a npc with gutid :" + gutid);
	}

	/**
	 * frame is 1-based and turned into a 0-based index, except that 0 stays 0. The NPC also gets
	 * mode set to the direction and state 0xe.
	 */
	public final void setNpcAction(int gutid, int sequence, int frame, int flip) {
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
				// An id from 300 to 400 forces sequence to 0.
				if (((Actor2) game.npcList.get(i)).id >= 300 && ((Actor2) game.npcList.get(i)).id <= 400) {
					sequence = 0;
				}
				// With no sprites nothing else changes, but talkMode from flip 3 has already been
				// set.
				if (((Actor2) game.npcList.get(i)).sprites == null) {
					return;
				}
				((Actor2) game.npcList.get(i)).sprites.setFrame(sequence, (frame - 1 >= 0 ? frame - 1 : frame), direct);
				((Actor2) game.npcList.get(i)).sequenceId = sequence;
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

				// As with NPCs, a team member without sprites is left unchanged.
				if (((Actor2) game.teamList.get(i)).sprites == null) {
					return;
				}
				((Actor2) game.teamList.get(i)).sprites.setFrame(sequence, (frame - 1 >= 0 ? frame - 1 : frame), direct);
				((Actor2) game.teamList.get(i)).sequenceId = sequence;
				((Actor2) game.teamList.get(i)).state = 0xe;
				return;
			}
		}
		System.out.println("Wrong in setNpcAction()! do not find sb with gutid:" + gutid + " in teamList");
		return;
	}

	public final void setNpcLocation(int gutid, int x, int y) {
		for (int i = 0; i < npcList.size; i++) {
			if (((Actor2) npcList.get(i)).gutId == gutid) {
				((Actor2) npcList.get(i)).setPosition(x, y);
				return;
			}
		}
		for (int i = 0; i < game.teamList.size; i++) {
			if (((Actor2) game.teamList.get(i)).gutId == gutid) {
				((Actor2) game.teamList.get(i)).setPosition(x, y);
				return;
			}
		}
		System.out.println("Wrong in setNpcLocation! do not have the npc with gutid : " + gutid);
	}

	/**
	 * Hands the walk to Game.moveActor; isMoveNpcEnd with the same gutId reports when it is done.
	 */
	public final void moveNpc(int gutid, int destx, int desty, int mapType, int canReachTarget) {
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

	public final boolean isMoveNpcEnd(int gutid) {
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
		// An unknown gutId reports done, so a script waiting on it does not hang.
		System.out.println("Wrong in isMoveNpcEnd()! i can't find the Unit");
		return true;
	}

	/**
	 * Queues an emote icon over an actor for roundNum frames; updateNpcPopFace draws it. Nothing
	 * is queued while blocked or fast forwarding.
	 */
	public final void setNpcPopFace(int npcid, int actionID, int roundNum) {
		final Object saved = null;
		if (Game.isBlocked()) {
			return;
		}
		if (Game.fastForward) {
			return;
		}
		// A null faceSprite also replaces the queue, dropping pending entries. playMode 0 is set
		// each time either is recreated.
		if (popFaceQueue == null || faceSprite == null) {
			popFaceQueue = new ObjectList();
			if (faceSprite == null) {
				faceSprite = new FrameAnimator(new SpriteSheet("/npc/phiz.j10"));
			}
			faceSprite.playMode = 0;
		}
		// {npcid, action, rounds, frame counter, list index, 1 if found in the team list}
		int[] popFaceInfo = new int[] { npcid, actionID, roundNum, 0, game.findNpcIndex(npcid), 0 };
		// The entry stores a list index, not the actor, so the actor must stay at that position
		// until updateNpcPopFace finishes.
		if (popFaceInfo[4] == -1) {
			// The loop does not stop at a match, so the last team member with this gutId wins.
			for (int i = 0; i < game.teamList.size; i++) {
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

	/**
	 * Needs setNpcPopFace to have run, since popFaceQueue is read without a null check. Every
	 * queued entry for this npcid is drawn; it returns true on the frame one of them runs out, or
	 * when the queue is empty.
	 */
	public final boolean updateNpcPopFace(int npcid) {
		if (Game.fastForward) {
			return true;
		}
		if (popFaceQueue.size == 0) {
			return true;
		}
		for (int i = 0; i < popFaceQueue.size; i++) {
			if (((int[]) popFaceQueue.get(i))[0] == npcid) {
				int x;
				int y;
				final int[] popFaceInfo = (int[]) popFaceQueue.get(i);
				if (popFaceInfo[5] == 0) {
					// The icon sits right of the actor's x by its own frame width minus 2, and
					// above it by the height of the actor's current sequence frame.
					x = ((Actor2) npcList.get(popFaceInfo[4])).posX + faceSprite.getFrameWidth(popFaceInfo[1]) - 2;
					y = ((Actor2) npcList.get(popFaceInfo[4])).posY - ((Actor2) npcList.get(popFaceInfo[4])).sprites.getFrameHeight(((Actor2) npcList.get(popFaceInfo[4])).sequenceId);
				} else {
					x = ((Actor2) game.teamList.get(popFaceInfo[4])).posX + faceSprite.getFrameWidth(popFaceInfo[1]) - 2;
					y = ((Actor2) game.teamList.get(popFaceInfo[4])).posY - ((Actor2) game.teamList.get(popFaceInfo[4])).sprites.getFrameHeight(((Actor2) game.teamList.get(popFaceInfo[4])).sequenceId);
				}
				// Frames cycle through the action; with last frame 3 the counter 0, 1, ... shows
				// frames 0, 1, 2, 3, 0, ...
				faceSprite.drawFrame(Game.graphics, x - GameMap.cameraX, y - GameMap.cameraY, popFaceInfo[1], popFaceInfo[3]
						% (faceSprite.getLastFrame(popFaceInfo[1]) + 1));
				popFaceInfo[3]++;
				// roundNum counts frames, not cycles: 8 with four frames plays the animation
				// twice.
				if (popFaceInfo[3] >= popFaceInfo[2]) {
					popFaceInfo[3] = 0;
					popFaceQueue.removeAtShift(i);
					return true;
				}
			}
		}
		return false;
	}

	public final void addItem(int itemId, int count) {
		Game.addItem(itemId, count);
	}

	public final void removeItem(int itemId, int count) {
		game.removeItem(itemId, count);
	}

	public final void equipItem(int heroId, int itemId) {
		game.equipItem(heroId, itemId);
	}

	public final void unEquipItem(int heroId, int itemId) {
		game.unEquipItem(heroId, itemId);
	}

	public final void addNpcSkill(int heroId, int skillId, int level) {
		game.learnSkill(heroId, skillId, level);
	}

	public final void addGroup(int heroId) {
		game.joinParty(heroId);
	}

	public final void removeGroup(int heroId) {
		final Object saved = null;
		if (Game.isBlocked()) {
			return;
		}
		game.leaveParty(heroId);
	}

	public final void startStoryBattle(final int background, final int[] monsters, final int[] args) {
		game.startFade(0, 0, 0, false);
		game.mode = 3;
		backgroundId = background;
		monsterIds = monsters;
		battleArgs = args;
		game.battle.storyBattle = true;
	}

	public final boolean isStoryBattleOver() {
		if (BattleScene.battleEnded && storyBattleOver) {
			return true;
		}
		return false;
	}

	public final void startTutorialBattle(final int background, final int[] monsters, final int[] args) {
		game.startFade(0, 0, 0, false);
		game.mode = 4;
		backgroundId = background;
		monsterIds = monsters;
		battleArgs = args;
		battleStarted = false;
	}

	public final boolean isBattleStarted() {
		return battleStarted;
	}

	public final void endTutorialBattle() {
		game.battle.leaveBattle(Game.tutorialNextScene);
		tutorialBattleOver = false;
		tutorialEnding = true;
		BattleScene.battleWon = true;
		game.battle.autoBattle = false;
	}

	public final boolean isTutorialBattleOver() {
		if (tutorialBattleOver && tutorialEnding) {
			tutorialEnding = false;
			return true;
		}
		return false;
	}

	public final void teachAttack(int casterId, int targetId, int skillIndex, int mirrorFlag, int lockFlag, int skillId, int extra) {
		game.battle.applySkill(casterId, targetId, skillIndex, mirrorFlag, lockFlag, skillId);
	}

	public final boolean isAttackDone() {
		return game.battle.isCastDone();
	}

	public final boolean isBeAttackedDone() {
		return game.battle.isReady();
	}

	public final void teachUseItem(final int targetId, final int casterId) {
		game.battle.useItemOnUnit(casterId, targetId, casterId);
	}

	public final boolean isUseItemDone() {
		return game.battle.isItemDone();
	}

	public final void teachDefend(final int unitId) {
		BattleScene.toggleDefending(unitId);
	}

	public final boolean isDefendDone(final int unitId) {
		return BattleScene.alwaysReady();
	}

	public final void teachDie(final int unitId) {
		game.battle.defeatUnit(unitId);
	}

	public final boolean isDieDone(int unitId) {
		return BattleScene.isDown(unitId);
	}

	public final void teachSelectBaseAction(final int textId, final int heroId, final int commandIndex) {
		game.battle.beginMenu(textId, heroId, commandIndex);
	}

	public final boolean isBaseActionDone() {
		final Object saved = null;
		if (Game.isBlocked()) {
			return false;
		}
		return game.battle.isNotMenuOpen();
	}

	public final void teachSelectSkillAction(final int textId, final int heroId, int skillIndex) {
		game.battle.selectActorSkill(textId, heroId, skillIndex);
	}

	public final boolean isSkillActionDone() {
		return game.battle.isNotSkillMenu();
	}

	public final void teachBeAttacked(final int unitId, final int damage, int extra, final int status) {
		game.battle.showHitOnUnit(unitId, damage, status);
	}

	public final void teachSelectItemAction(int textId, int heroId, int itemId) {
		game.battle.selectItem(textId, heroId, itemId);
	}

	public final boolean isItemActionDone() {
		return game.battle.isNotItemMenu();
	}

	public final void teachSetObject(int textId, int targetId) {
		game.battle.chooseTarget(textId, targetId);
	}

	public final boolean isSetObjectDone() {
		return game.battle.isNotTargetMenu();
	}

	/**
	 * Several timers may share an id; tickTimer counts down the first one only.
	 */
	public final void addTimer(int timerId, int nTicks) {
		if (timerList == null) {
			timerList = new ObjectList();
		}
		timerList.add(new int[] { timerId, nTicks });
	}

	/**
	 * Call once per frame; true means the timer ran out and was removed. An unknown id returns
	 * false every time.
	 */
	public final boolean tickTimer(int timerId) {
		if (Game.fastForward) {
			return true;
		}
		for (int i = 0; i < timerList.size; i++) {
			final int[] timerInfo;
			if ((timerInfo = (int[]) timerList.get(i))[0] == timerId) {
				// Post-decrement: nTicks 3 gives false, false, then true on the third call; 0 or
				// less ends on the first call.
				if (timerInfo[1]-- <= 1) {
					timerList.removeAtShift(i);
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Opens a box for text textId that updateTextBox draws from Game.dialogBubble; the width is
	 * fixed and the height follows the measured text.
	 */
	public final void showTextBox(int textId, int displayTime, int alignment) {
		boxHeight = Game.measureText(Game.textPath, textId);
		boxHeight += 2 * Game.paddings[Game.langIndex][Game.paddingYIndex];
		// Never shorter than 3 vertical paddings, the size the grow animation starts from.
		if (boxHeight < 3 * Game.paddings[Game.langIndex][Game.paddingYIndex]) {
			boxHeight = 3 * Game.paddings[Game.langIndex][Game.paddingYIndex];
		}
		boxWidth = Game.baseBoxWidth + 2 * Game.paddings[Game.langIndex][Game.paddingXIndex];
		displayTicks = displayTime;
		alignMode = alignment;
		Game.dialogBubble.useTextColor = false;
		// showsBubble true makes updateBox draw dialogBubble instead of textLines.
		showsBubble = true;
		boxVisible = true;
	}

	public final void showLines(final ObjectList lines, final int ticks, final int align) {
		final Object saved = null;
		if (Game.isBlocked()) {
			return;
		}
		textLines = lines;
		// Each line is one font height plus a 1-pixel gap between lines; two lines of height 12
		// give 25 before padding.
		boxHeight = Game.font.getHeight() * lines.size + (lines.size - 1);
		boxHeight += 2 * Game.paddings[Game.langIndex][Game.paddingYIndex];
		// Only the first line sets the width, and lines must hold at least one entry.
		boxWidth = Game.font.stringWidth((String) lines.get(0)) + 2 * Game.paddings[Game.langIndex][Game.paddingXIndex];
		if (this.boxHeight < 3 * Game.paddings[Game.langIndex][Game.paddingYIndex]) {
			this.boxHeight = 3 * Game.paddings[Game.langIndex][Game.paddingYIndex];
		}
		this.displayTicks = ticks;
		this.alignMode = align;
		this.showsBubble = false;
		this.boxVisible = true;
	}

	public final void showMessage(final String msg, final int ticks, final boolean closable) {
		final ObjectList msgArray = new ObjectList();
		msgArray.add(msg);
		// closable true maps to alignment 0, the only alignment a key can close. showLines always
		// sets showsBubble to false, so the text is drawn from textLines.
		final int align = closable ? 0 : 1;
		showLines(msgArray, ticks, align);
	}

	public final boolean updateTextBox() {
		return updateBox(showsBubble);
	}

	/**
	 * Call once per frame after showTextBox, showLines or showMessage; returns true once the box
	 * has closed, or when no box is open. Key input is cleared on every frame that draws, so other
	 * code cannot see those presses.
	 */
	private boolean updateBox(final boolean fromBubble) {
		if (!boxVisible || Game.fastForward) {
			return true;
		}
		if (this.textLines == null && !fromBubble) {
			return true;
		}
		switch (animState) {
			// Growth example: horizontal padding 4 and boxWidth 100 give widths 12, 41, 70, 100
			// over stepCounter 0 to 3, after which phase 1 starts.
			case 0: {
				final int bw = 3 * Game.paddings[Game.langIndex][Game.paddingXIndex] + stepCounter * (boxWidth - 3 * Game.paddings[Game.langIndex][Game.paddingXIndex]) / this.stepLimit;
				final int bh = 3 * Game.paddings[Game.langIndex][Game.paddingYIndex] + stepCounter * (boxHeight - 3 * Game.paddings[Game.langIndex][Game.paddingYIndex]) / this.stepLimit;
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
				if (fromBubble) {
					Game.drawBubbleText(Game.dialogBubble, 1, (128 - boxWidth) / 2 + Game.paddings[Game.langIndex][Game.paddingXIndex], ((Game.screenHeight) - boxHeight) / 2
							+ Game.paddings[Game.langIndex][Game.paddingYIndex], 4, 0xffffff);
				} else {
					for (int i = 0; i < this.textLines.size; ++i) {
						Game.graphics.setColor(0xffffff);
						Tools.drawText(Game.graphics, (String) this.textLines.get(i), (128 - this.boxWidth) / 2 + Game.paddings[Game.langIndex][Game.paddingXIndex],
								((Game.screenHeight) - this.boxHeight) / 2 + Game.paddings[Game.langIndex][Game.paddingYIndex] + i * (Game.font.getHeight() + 1), 20);
					}
				}
				// The phase ends when this reaches exactly 0, and the next call runs phase 2.
				--this.displayTicks;
				if (this.displayTicks == 0) {
					++animState;
				}
				++this.animFrame;
				break;
			}
			// Resets phase, counters and text so the next show call starts from a clean state.
			case 2: {
				stepCounter = 0;
				this.displayTicks = 0;
				this.animState = 0;
				this.textLines = null;
				this.boxVisible = false;
				return true;
			}
		}
		// A key closes the box only in alignMode 0, in phase 1 and after more than 4 frames there,
		// which guards against a press left over from opening it.
		if (alignMode == 0 && animState == 1 && this.animFrame > 4
				&& (Game.keyInput.isKeyPressed(32) || Game.keyInput.isKeyPressed(4096) || Game.keyInput.isKeyPressed(8192))) {
			animState = 2;
		}
		Game.keyInput.reset();
		return false;
	}

	/**
	 * Nothing starts while blocked. The first row picks the start state, and the speaker name and
	 * button sprite are loaded here.
	 */
	public final void startTalk(final int[][] entries) {
		final Object saved = null;
		if (Game.isBlocked()) {
			return;
		}
		talkRows = entries;
		// Rows are {title message id, type, bubble text id}. Types 2 and 3 start in state -1,
		// which no case in updateTalk matches. Types 0 and 1 start with layout in state 0.
		if (entries[0][1] == 3 || entries[0][1] == 2) {
			talkState = -1;
			talkRow = 0;
		} else if (entries[0][1] == 1 || entries[0][1] == 0) {
			talkRow = textRow = (talkState = 0);
		}
		speakerName = Game.getSpeaker(entries[0][0], 1);
		this.updatePaddingX();
		this.bubbles[1].useTextColor = false;
		this.buttonSprite = new FrameAnimator(new SpriteSheet("/UI/buttom.j10"));
	}

	public final boolean updateTalk() {
		// These are the only ways this returns true. All talk state is reset before the next
		// startTalk.
		if (talkState == 4 || Game.fastForward) {
			talkState = -1;
			talkRow = 0;
			textRow = 0;
			introDone = false;
			buttonSprite = null;
			return true;
		}
		// State 4 never reaches this switch, because the check above returns first.
		switch (talkState) {
			// Draws the panel for introFrames frames before the page waits for a key.
			case 1: {
				++introTicks;
				if (introTicks == introFrames) {
					++talkState;
					introDone = true;
					introJustEnded = true;
				}
				game.drawTextBox(0, Game.screenHeight - panelHeight, 128, panelHeight, GameConstants.palette, speakerName);
				Game.drawBubbleText(this.bubbles[1], pageIndex, paddingX, Game.screenHeight - panelHeight + Game.paddings[Game.langIndex][Game.paddingYIndex] + Game.font.getHeight(),
						1, 9597530);
				break;
			}
			case 2: {
				// introJustEnded is true only on the frame where state 1 hands over to state 2. It
				// stops a key press on that frame from turning the page.
				if (introJustEnded) {
					introJustEnded = false;
				}
				game.drawTextBox(0, Game.screenHeight - panelHeight, 128, panelHeight, GameConstants.palette, speakerName);
				Game.drawBubbleText(this.bubbles[1], pageIndex, paddingX, Game.screenHeight - panelHeight + Game.paddings[Game.langIndex][Game.paddingYIndex] + Game.font.getHeight(),
						1, 9597530);
				if (this.blinkCountdown < 0) {
					buttonSprite.draw(Game.graphics, 128 - Game.paddings[Game.langIndex][Game.paddingXIndex] - buttonSprite.getFrameWidth(0) / 2, Game.screenHeight
							- Game.paddings[Game.langIndex][Game.paddingYIndex]);
					buttonSprite.updateFrame();
				}
				break;
			}
			// Lays out the row's bubble text into pages of pageHeight pixels at contentWidth and
			// shows page 1; pages are 1-based up to pageCount.
			case 0: {
				// introDone skips the introFrames-frame intro.
				if (introDone) {
					talkState = 2;
				} else {
					introTicks = 0;
					talkState = 1;
				}
				pageCount = Game.layoutBubble(Game.textPath, this.bubbles[1], talkRows[textRow][2], contentWidth, pageHeight);
				pageIndex = 1;
				speakerName = Game.getSpeaker(talkRows[talkRow][0], 1);
				break;
			}
			case 4: {
				introTicks = 0;
				break;
			}
		}
		// Key handling: before the last page a key turns the page, on the last page it moves to
		// the next row.
		--blinkCountdown;
		if (talkState == 2 && blinkCountdown < 0 && (Game.keyInput.isKeyPressed(32) || Game.keyInput.isKeyPressed(4096) || Game.keyInput.isKeyPressed(8192))) {
			blinkCountdown = 5;
			if (pageIndex < pageCount) {
				if (!introJustEnded) {
					++pageIndex;
				}
			} else {
				nextTalkRow();
			}
			Game.keyInput.reset();
		}
		return false;
	}

	/**
	 * Past the last row it sets state 4, so the next updateTalk returns true. Rows of type 2 or 3
	 * change only the speaker name: state, page and text stay, and the next key moves on again.
	 */
	private void nextTalkRow() {
		final Object saved = null;
		if (Game.isBlocked()) {
			return;
		}
		++talkRow;
		if (talkRow >= talkRows.length) {
			talkRow = 0;
			talkState = 4;
			return;
		}
		speakerName = Game.getSpeaker(talkRows[talkRow][0], 1);
		if (talkRows[talkRow][1] == 1 || talkRows[talkRow][1] == 0) {
			textRow = talkRow;
			talkState = 0;
			introDone = false;
		}
		this.updatePaddingX();
	}

	private void updatePaddingX() {
		if (talkRows[talkRow][1] == 3 || talkRows[talkRow][1] == 1) {
			this.paddingX = Game.paddings[Game.langIndex][Game.paddingXIndex];
		} else {
			this.paddingX = Game.paddings[Game.langIndex][Game.paddingXIndex];
		}
	}

	public final void openSaveWindow() {
		game.openSaveWindow();
	}

	/**
	 * Poll after openSaveWindow; once the window reports done, Game.pendingNpc is cleared.
	 */
	public final boolean isSaveWindowClosed() {
		if (game.updateSaveWindow()) {
			Game.pendingNpc = null;
			return true;
		}
		return false;
	}

	/**
	 * Only an alpha byte of 0xff or 0x00 is used; other values are ignored. For 0xff336699 the
	 * overlay color is 0x336699 and the alpha is 255.
	 */
	public final void setMapColor(int value) {
		if ((value & 0xff000000) != 0xff000000 && (value & 0xff000000) != 0x0) {
			return;
		}
		gameMap.overlayVisible = true;
		gameMap.overlayColor = value & 0xffffff;
		// The shift keeps the sign, so the mask is needed to bring the alpha back into 0 to 255.
		gameMap.overlayAlpha = ((value & 0xff000000) >> 24) & 0xff;
		textColor = value & 0xffffff;
	}

	public final void resetMapColor() {
		gameMap.overlayVisible = false;
		gameMap.overlayColor = 0xffffff;
		gameMap.overlayAlpha = 0;
	}

	/**
	 * Floats text textId from the start point to the end point over frame frames; updateBubble
	 * with the same textId draws it. frame must be positive and a slot must be free.
	 */
	public final void addBubble(int textId, int startx, int starty, int endx, int endy, int frame) {
		if (frame <= 0) {
			System.out.println("Wrong in DreamGutAct::paintString()! the frame is minus");
			return;
		}
		if (bubbleList == null) {
			bubbleList = new ObjectList();
			SpeechBubble.cacheResource(Game.textPath);
		}
		int freeBubble;
		if ((freeBubble = findFreeBubble()) == -1) {
			System.out.println("Wrong in DreamGutAct::paintString()! all the word has been emploied");
			return;
		}
		// {slot, textId, startx, starty, endx, endy, total frames, elapsed frames}
		int[] bubbleInfo = new int[] { freeBubble, textId, startx, starty, endx, endy, frame, 0 };
		bubbleList.add(bubbleInfo);
		Game.layoutBubble(Game.textPath, this.bubbles[freeBubble], bubbleInfo[1], 128, Game.screenHeight);
		// The fade takes 20 percent of the run, rounded down: 50 frames give 10.
		this.bubbles[freeBubble].startFade(textColor, frame, frame * 2 / 10);
		this.bubbles[freeBubble].useTextColor = true;
	}

	/**
	 * Returns the lowest slot no bubbleList entry uses, 0 for an empty list, or -1 when all
	 * slotCount slots are taken.
	 */
	private int findFreeBubble() {
		final Object saved = null;
		if (Game.isBlocked()) {
			return 0;
		}
		if (bubbleList.size == 0) {
			return 0;
		}
		for (int i = 0; i < slotCount; i++) {
			boolean slotUsed = false;
			for (int j = 0; j < bubbleList.size; j++) {
				if (i == ((int[]) bubbleList.get(j))[0]) {
					slotUsed = true;
				}
			}
			if (!slotUsed) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Call once per frame; the first entry with this textId is advanced. An unknown textId returns
	 * false.
	 */
	public final boolean updateBubble(int textId) {
		for (int i = 0; i < bubbleList.size; i++) {
			if (((int[]) bubbleList.get(i))[1] == textId) {
				final int[] bubbleInfo = (int[]) bubbleList.get(i);
				// Elapsed is counted before drawing, so with 10 frames from x 0 to 100 the text is
				// drawn at 10, 20, ..., 100 and the 11th call returns true.
				bubbleInfo[7]++;
				if (bubbleInfo[7] <= bubbleInfo[6] && !Game.fastForward) {
					bubbles[bubbleInfo[0]].paint(Game.graphics, 1, bubbleInfo[2] + (bubbleInfo[4] - bubbleInfo[2]) * bubbleInfo[7] / bubbleInfo[6], bubbleInfo[3] + (bubbleInfo[5] - bubbleInfo[3]) * bubbleInfo[7] / bubbleInfo[6]);
					return false;
				}
				// Releases the slot, so findFreeBubble can hand it out again.
				bubbles[bubbleInfo[0]].useTextColor = false;
				bubbleList.removeAtShift(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears any overlay, starts the fade in game mode 5, and keeps the color and mode for
	 * isTransitionDone.
	 */
	public final void startTransition(int mode, int color, int speed) {
		this.resetMapColor();
		game.startFade(speed, color, mode, true);
		game.mode = 5;
		textColor = color;
		fadeMode = mode;
	}

	/**
	 * Returns true once the game's fade has finished; blocked calls return false.
	 */
	public final boolean isTransitionDone() {
		final Object saved = null;
		if (Game.isBlocked()) {
			return false;
		}
		// With fadeMode 0, the color given to startTransition is put back as the overlay once
		// fading is false. setMapColor ignores it unless its alpha byte is 0x00 or 0xff.
		if (!game.fading && fadeMode == 0) {
			setMapColor(textColor);
		}
		if (!game.fading) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the value as Game.fadeStyle, which isPanelShown passes to game.checkRect.
	 */
	public final void setBackgroundId(final int roopTime) {
		Game.fadeStyle = roopTime;
	}

	/**
	 * Checks a view-centered area of Game.areaWidth by Game.areaHeight.
	 */
	public final boolean isPanelShown() {
		return game.checkRect((128 - Game.areaWidth) / 2, ((Game.screenHeight) - Game.areaHeight) / 2, Game.areaWidth, Game.areaHeight, Game.fadeStyle);
	}

	public final void playEnd() {
		final Object saved = null;
		if (Game.isBlocked()) {
			return;
		}
		game.playEnd();
	}

	public final boolean isPlayEndDone() {
		return game.isPlayEndDone();
	}

	public final void setLoadingTip(final int tipId) {
		game.loadingTip = tipId;
		game.loadingTipSet = true;
	}

	public final void playMusic(final int musicId) {
		// For example, musicId 5 loads "/music/sg5.mid".
		game.loadMusic("/music/sg" + musicId + ".mid");
		game.playLoaded();
	}

	public final void setAppear(final int switchId, final int enabled) {
		// switchId is 1-based: switch 1 sets appearFlags[0].
		game.appearFlags[switchId - 1] = (enabled != 0);
	}

}
