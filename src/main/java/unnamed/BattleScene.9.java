package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {

	public static int screenWidth = 128;

	public static int screenHeight = 160;

	public boolean autoBattle;

	public int turnCount;

	public static boolean debugMode;

	public static boolean paused;

	public int phase;

	public int selectedIndex;

	public ObjectList enemies;

	public ObjectList enemyList;

	public static ObjectList actionQueue;

	private Image bgImage;

	private Image frameImage;

	private static Image hudImage;

	public int selectedIndex2;

	public ObjectList projectiles;

	public SpriteSheet mapLayer;

	public static long elapsedTime;

	public Game battleUi;

	public static int barHeight = 191;

	/**
	 * While set, turn updates are skipped.
	 */
	public boolean isBusy;

	/**
	 * Sub-state, set to 5 when a unit finishes its action.
	 */
	private int menuState;

	/**
	 * Cached shadow sprite.
	 */
	public static Image shadowImage;

	public static boolean ended;

	public static int damage;

	public static int combo;

	private void updateAttackPhase(Unit selectedUnit) {
		int maxSteps;
		// Unit type 31 runs for 31 steps, all others for 21
		maxSteps = selectedUnit.unitType == 31 ? 31 : 21;

		Creature targetEnemy = null;

		// Find a living target enemy
		for (int i = 0; i < enemies.size; i++) {
			if (((Creature) enemies.get(i)).alive) {
				enemies.modCount = i;
				targetEnemy = (Creature) enemies.get(i);
			}
		}

		selectedUnit.stepCount++;
		animateUnit(selectedUnit);

		if (selectedUnit.stepCount == 6) {
			// Step 6: Reset positions and prepare for attack
			selectedUnit.lastFrame = 0;
			rebuildPopup(false, selectedUnit);
			resetHitCounts(enemies);
			selectedUnit.posX -= 2;

			// Special handling based on unit type
			if (selectedUnit.unitType == 25 || selectedUnit.unitType == 22) {
				return;
			}
		} else if (selectedUnit.stepCount == 7) {
			// Step 7: Move next to the target or check counter-attack
			if (targetEnemy != null) {
				// Check for counter-attack
				if (tryCounterAttack(selectedUnit, targetEnemy)) {
					return;
				}

				// Both turn modes use the same alignment
				if (selectedUnit.turnMode == 1) {
					alignBehindTarget(selectedUnit, targetEnemy);
				} else {
					alignBehindTarget(selectedUnit, targetEnemy);
				}
			}
		} else if (selectedUnit.stepCount == 9) {
			// Step 9: Start the attack animation
			if (selectedUnit.unitType == 31) {
			}

			selectedUnit.animState = 1;
			selectedUnit.advanceFrame(3);
			selectedUnit.posX += 4;
		} else if (selectedUnit.stepCount > 9) {
			// Steps after 9: Handle damage and cleanup
			if (selectedUnit.turnMode == 0) {
				// Single target
				if (canHitTarget(selectedUnit, targetEnemy)
						&& selectedUnit.lastFrame != selectedUnit.currentFrame) {

					// Apply damage if under hit limit
					if (targetEnemy.hitCount < selectedUnit.hitLimit) {
						applyDirectDamage(selectedUnit, targetEnemy, false);
						targetEnemy.hitCount++;

						if (selectedUnit.unitType == 22 && !ended) {
							startShake(0, 1, 6, false);
						}
					}

					selectedUnit.lastFrame = targetEnemy.currentFrame;
				}

				if (!selectedUnit.reachedEnd()) {
					selectedUnit.posX -= 2;
				}

			} else if (selectedUnit.turnMode == 1) {
				// Multiple targets

				// Mark the unit as done if any enemy is defeated
				for (int i = 0; i < enemies.size; i++) {
					if (((Creature) enemies.get(i)).defeated) {
						selectedUnit.defeated = true;
					}
				}

				// Queue hits at the attack frame
				if (selectedUnit.unitType == 31 && !selectedUnit.attacked) {
					queueHit(targetEnemy, enemies.indexOf(targetEnemy),
							selectedUnit.unitType);
					selectedUnit.attacked = true;
				} else if (hasHitFlag(selectedUnit) && !selectedUnit.defeated
						&& selectedUnit.lastFrame != selectedUnit.currentFrame) {

					// Hit all living enemies
					for (int i = 0; i < enemies.size; i++) {
						Creature ec;
						if ((ec = (Creature) enemies.get(i)).alive
								&& ec.hitCount < selectedUnit.hitLimit) {
							queueHit(ec, i, selectedUnit.unitType);
						}
					}

					selectedUnit.lastFrame = selectedUnit.currentFrame;
				}

				// Handle projectile damage
				for (int i = 0; i < enemies.size; i++) {
					if ((targetEnemy = (Creature) enemies.get(i)).alive) {
						for (int j = 0; j < projectiles.size; j++) {
							ImageSprite projectile;
							// Only -17 projectiles aimed at enemy i are processed for it.
							if (((ImageSprite) (projectile = (ImageSprite) projectiles
									.get(j))).kind == -17
									&& projectile.targetIndex == i) {

								projectile.stepCount++;

								// Check projectile hit
								if (canHitTarget(projectile, targetEnemy)) {
									projectile.lastFrame = projectile.currentFrame;

									// Apply hit damage
									if (targetEnemy.hitCount < selectedUnit.hitLimit) {
										selectedUnit.autoHeal = true;
										applyDirectDamage(selectedUnit, targetEnemy, true);
										targetEnemy.hitCount++;
									}

									// Hit limit reached
									if (targetEnemy.hitCount == selectedUnit.hitLimit) {
										targetEnemy.defeated = true;
									}
								}

								// Cleanup projectile
								if (projectile.isFinished()) {
									projectile.advanceFrame(11);
									((Creature) enemies.get(projectile.targetIndex)).defeated = true;
								}

								// Start shake effect
								if (!ended && !selectedUnit.defeated
										&& projectile.getRemainingFrames() > 0) {
									startShake(0, 1, 6, false);
								}
							}
						}
					}
				}
			}

			// Attack animation complete
			if (selectedUnit.isFinished()) {
				// The position is reset at maxSteps and the turn ends one step later. For example,
				// type 31 resets at step 31 and finishes at 32.
				if (selectedUnit.stepCount >= maxSteps) {
					resetPosition(selectedUnit);
					selectedUnit.posX -= 2;
				}

				if (selectedUnit.stepCount >= maxSteps + 1) {
					selectedUnit.animState = 0;
					selectedUnit.advanceFrame(0);
					targetEnemy.posX = targetEnemy.homeX;
					selectedUnit.lastFrame = 0;

					// Reset positions
					resetPosition(selectedUnit);
					resetPosition(targetEnemy);

					// Move to next turn
					selectedUnit.turnState = 1;
					selectedUnit.stepCount = 0;
					menuState = 5;
					selectedUnit.turnDone = true;
					actionQueue.clear();

					// Auto battle mode
					if (autoBattle) {
						selectedIndex = 0;
					}
				}
			}
		}
	}

	private void updateSkillPhase(Unit selectedUnit) {
		Creature targetEnemy = null;

		// Pause check
		if (Game.isGamePaused()) {
			return;
		}

		selectedUnit.stepCount++;
		animateUnit(selectedUnit);

		if (selectedUnit.stepCount == 6) {
			// Step 6: Setup attack
			rebuildPopup(false, selectedUnit);
			resetHitCounts(enemies);

			// Queue hits for all living enemies
			for (int i = 0; i < enemies.size; i++) {
				if ((targetEnemy = (Creature) enemies.get(i)).alive) {
					queueHitFrom(targetEnemy, i, selectedUnit, 0);
				}
			}

		} else if (selectedUnit.stepCount > 6) {
			if (!selectedUnit.attacked) {
				// Outgoing -13 projectiles
				for (int i = 0; i < projectiles.size; i++) {
					ImageSprite projectile;
					if (((ImageSprite) (projectile = (ImageSprite) projectiles.get(i))).kind == -13
							&& !projectile.finished) {
						// Check if projectile hit any enemy
						for (int j = 0; j < enemies.size; j++) {
							targetEnemy = (Creature) enemies.get(j);

							// Verify target index and check collision
							if (projectile.targetIndex == enemies.indexOf(targetEnemy) && targetEnemy.alive
									&& projectile.lastFrame != projectile.currentFrame) {

								// Check if projectile hit
								if (canHitTarget(projectile, targetEnemy)) {
									projectile.lastFrame = projectile.currentFrame;

									// Apply damage if under hit limit
									if (targetEnemy.hitCount < selectedUnit.hitLimit) {
										// Stores the damage result so the returning projectile can
										// apply it to the caster. Each new hit overwrites the
										// previous value.
										selectedUnit.pendingHit = applyDirectDamage(selectedUnit, targetEnemy, true);
										targetEnemy.hitCount++;
										addDamageText(selectedUnit, i, selectedUnit.unitType, 0);
									}
								}
							}
						}

						// Cleanup projectile
						if (projectile.isFinished() && !selectedUnit.attacked) {
							selectedUnit.attacked = true;
							projectile.advanceFrame(11);
						}
					}
				}
			}

			// Apply the stored hit value to the caster
			if (selectedUnit.attacked) {
				// Returning -13 projectiles
				for (int i = 0; i < projectiles.size; i++) {
					ImageSprite projectile;
					if (((ImageSprite) (projectile = (ImageSprite) projectiles.get(i))).kind == -13
							&& projectile.finished) {

						// Check if projectile hit the caster
						if (projectile.lastFrame != projectile.currentFrame && canHitTarget(projectile, selectedUnit)) {
							projectile.lastFrame = projectile.currentFrame;

							setDamage(selectedUnit, selectedUnit.pendingHit);
							showNumberText(selectedUnit, true, selectedUnit.pendingHit, 1);
							selectedUnit.pendingHit = 0;
						}

						// Cleanup projectile
						if (projectile.isFinished() && !selectedUnit.defeated) {
							selectedUnit.defeated = true;
							projectile.advanceFrame(11);
						}
					}
				}
			}

			// Attack animation complete
			if (selectedUnit.defeated && selectedUnit.stepCount >= 26) {
				releaseEffectLayer();
				resetPosition(selectedUnit);
				selectedUnit.advanceFrame(0);
				selectedUnit.animState = 0;

				// Move to next turn
				selectedUnit.turnState = 1;
				selectedUnit.stepCount = 0;
				menuState = 5;
				selectedUnit.turnDone = true;
				resetHitCounts(enemies);
				actionQueue.clear();

				// Auto battle mode
				if (autoBattle) {
					selectedIndex = 0;
				}
			}
		}
	}

	private void updateItemPhase(Unit selectedUnit) {
		selectedUnit.stepCount++;
		animateUnit(selectedUnit);
		if (selectedUnit.stepCount == 6) {
			// Step 6: Setup item effect animation
			rebuildPopup(false, selectedUnit);
			selectedUnit.animState = 1;
			selectedUnit.advanceFrame(3);
			resetHitCounts(enemies);
		} else if (selectedUnit.stepCount > 6) {
			// Queue hits once
			if (selectedUnit.getRemainingFrames() > 0 && !selectedUnit.attacked) {
				for (int i = 0; i < enemies.size; i++) {
					Creature targetEnemy;
					if ((targetEnemy = (Creature) enemies.get(i)).alive) {
						// Special handling for unit type 14
						if (selectedUnit.unitType == 14) {
							queueHitFrom(targetEnemy, i, selectedUnit, 1);
						} else {
							queueHitFrom(targetEnemy, i, selectedUnit, 0);
						}
					}
				}
				selectedUnit.attacked = true;
			}

			// Process projectiles
			for (int i = 0; i < projectiles.size; i++) {
				ImageSprite projectile;
				if (((ImageSprite) (projectile = (ImageSprite) projectiles.get(i))).kind == -13) {
					projectile.stepCount++;

					// Remove finished projectiles
					if (projectile.isFinished()) {
						projectile.advanceFrame(11);
						selectedUnit.defeated = true;
					}

					if ((selectedUnit.unitType == 13 || selectedUnit.unitType == 14
							|| selectedUnit.unitType == 17 || selectedUnit.unitType == 21)
							&& !ended && !selectedUnit.defeated && projectile.getRemainingFrames() > 0
							&& !ended) {
						startShake(0, 1, 6, true);
					}
				}
			}

			// Check projectile collisions with targets
			for (int i = 0; i < enemies.size; i++) {
				Creature enemy;
				if ((enemy = (Creature) enemies.get(i)).alive) {
					for (int j = 0; j < projectiles.size; j++) {
						ImageSprite projectile;
						if (((ImageSprite) (projectile = (ImageSprite) projectiles.get(j))).kind == -13
								&& projectile.targetIndex == i && projectile.lastFrame != projectile.currentFrame) {
							// Check collision
							if (canHitTarget(projectile, enemy)) {
								projectile.lastFrame = projectile.currentFrame;

								// Apply damage if under hit limit
								if (enemy.hitCount < selectedUnit.hitLimit) {
									applyDirectDamage(selectedUnit, enemy, true);
									enemy.hitCount++;
								}
							}
						}
					}
				}
			}

			// Effect animation complete
			if (selectedUnit.defeated && selectedUnit.stepCount >= 23) {
				releaseEffectLayer();
				// Reset position and state
				resetPosition(selectedUnit);
				selectedUnit.advanceFrame(0);
				selectedUnit.animState = 0;

				// Move to next turn
				selectedUnit.turnState = 1;
				selectedUnit.stepCount = 0;
				menuState = 5;
				selectedUnit.turnDone = true;
				resetHitCounts(enemies);
				actionQueue.clear();

				// Auto battle mode
				if (autoBattle) {
					selectedIndex = 0;
				}
			}
		}
	}

	private void updateNormalAttack(Unit selectedUnit, Creature targetEnemy) {
		int targetWidth = 0;

		// Roll the counter flag once at the start of the attack
		if (selectedUnit.stepCount == 0 && !autoBattle) {
			if (Tools.randomRange(0, 100) < calcMoveCost(selectedUnit, targetEnemy)) {
				targetEnemy.counterFlag = true;
			} else {
				targetEnemy.counterFlag = false;
			}

			// Action type 3 never counters.
			if (targetEnemy.actionType == 3) {
				targetEnemy.counterFlag = false;
			}
		}

		// Half the target width, used to push the target back
		if (targetEnemy.counterFlag) {
			targetWidth = targetEnemy.getSizeAt(0) / 2;
		}

		selectedUnit.stepCount++;

		if (selectedUnit.stepCount == 3) {
			// Step 3: Setup attack
			resetHitCounts(enemies);
			selectedUnit.hitLimit = 1;
			selectedUnit.posX += 2;
			actionQueue.clear();
			drawSkillIcon(selectedUnit.actor.skillIconId);
			addTextEntry(false, "\u666e\u901a\u653b\u51fb", 16777215, 16777215); // "普通攻击"

		} else if (selectedUnit.stepCount == 4) {
			// Step 4: Move next to the target
			if (tryCounterAttack(selectedUnit, targetEnemy)) {
				return;
			}

			alignBehindTarget(selectedUnit, targetEnemy);

		} else if (selectedUnit.stepCount == 6) {
			// Step 6: Trigger attack animation
			selectedUnit.animState = 1;
			selectedUnit.advanceFrame(3);
			selectedUnit.posX += 4;

		} else if (selectedUnit.stepCount > 6) {
			// Handle attack damage
			if (selectedUnit.lastFrame != selectedUnit.currentFrame && canHitTarget(selectedUnit, targetEnemy)) {
				selectedUnit.lastFrame = selectedUnit.currentFrame;

				// A countered hit pushes the target right by half its width and up 2 on every hit
				// frame. It deals no damage and does not count toward hitCount.
				if (targetEnemy.counterFlag) {
					// Push the target back and show the hit text instead of damage
					targetEnemy.posX += targetWidth;
					targetEnemy.posY -= 2;
					showHitText(targetEnemy);
				} else {
					// Normal hit: apply damage
					if (targetEnemy.hitCount < selectedUnit.hitLimit) {
						applyDirectDamage(selectedUnit, targetEnemy, false);
					}
					// hitCount rises on every landed frame. With hitLimit set to 1 at step 3, only
					// the first frame deals damage.
					targetEnemy.hitCount++;
				}
			}

			// Attack animation complete
			if (selectedUnit.isFinished() && selectedUnit.stepCount >= 18) {
				// Step 19 moves both actors home and step 20 ends the turn. Both steps require the
				// animation to have finished.
				if (selectedUnit.stepCount == 19) {
					// Reset positions
					resetPosition(targetEnemy);
					resetPosition(selectedUnit);
					selectedUnit.posX += 2;

				} else if (selectedUnit.stepCount == 20) {
					// Reset player position and advance to next turn
					resetPosition(selectedUnit);
					selectedUnit.advanceFrame(0);
					selectedUnit.animState = 0;
					selectedUnit.posX = selectedUnit.homeX;
					selectedUnit.lastFrame = 0;
					selectedUnit.turnState = 1;
					selectedUnit.stepCount = 0;
					selectedUnit.advanceFrame(0);
					selectedUnit.turnDone = true;

					// Auto battle mode
					if (autoBattle) {
						selectedIndex = 0;
					}
				}
			}
		}
	}

	private static void alignActorToUnit(Creature creature, Unit unit, int i) {
		// Places the creature right of the unit. For example, with i 0, unit.posX 40, unit width
		// 20 and creature width 30, the result is 40+10+10=60. Integer division truncates.
		creature.posX = (i + unit.posX) + (unit.getSizeAt(0) / 2) + (creature.getSizeAt(0) / 3);
		creature.posY = unit.posY + 3;

		// Actor 3005 is pulled back by a third of the unit's width. In the example above that is
		// 20/3=6, giving 54.
		if (unit.actor.id == 3005) {
			creature.posX -= unit.getSizeAt(0) / 3;
		}

	}

	private static void alignBehindTarget(Unit unit, Creature creature) {
		// Puts the unit's right half against the creature's left half. For example, with
		// creature.posX 100, unit width 20 and creature width 30, the result is 100-10-15=75.
		unit.posX = creature.posX - (unit.getSizeAt(0) / 2) - (creature.getSizeAt(0) / 2);
		unit.posY = creature.posY + 3;
	}

	private static void resetPosition(Actor actor) {
		actor.posX = actor.homeX;
		actor.posY = actor.homeY;
		// Also clears the static combo and damage counters, so every position reset ends the
		// running combo.
		combo = 0;
		damage = 0;
	}

	public static void drawShadow(Graphics g, int x, int y) {
		int originalClipX = g.getClipX();
		int originalClipY = g.getClipY();
		int originalClipWidth = g.getClipWidth();
		int originalClipHeight = g.getClipHeight();

		// The first call only loads the image
		if (shadowImage == null) {
			shadowImage = Tools.loadImage("/shadow.png");
		} else {
			g.setClip(x - shadowImage.getWidth() / 2, y - shadowImage.getHeight() / 2, shadowImage.getWidth(),
					shadowImage.getHeight());
			Tools.drawImage(g, shadowImage, x - shadowImage.getWidth() / 2, y - shadowImage.getHeight() / 2);
		}

		g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
	}

	private void updateTurn() {
		Unit m;
		int i;

		if (isBusy) {
			return;
		}

		if (enemyList.size <= 0) {
			return;
		}

		// enemyList.modCount is the index of the acting unit. Turn updates wait while that unit
		// still has damage pending.
		if ((m = (Unit) enemyList.get(enemyList.modCount)).pendingDamage != 0) {
			return;
		}

		switch (m.turnState) {
			case 0 :
				// Turn state 0: Initialize turn
				startUnitTurn(m);
				return;
			case 1 :
				// Turn state 1: Advance to next queued unit
				for (i = 0; i < enemyList.size; i++) {
					Unit unit_m;
					if (!(unit_m = (Unit) enemyList.get(i)).turnDone && !unit_m.queued) {
						enemyList.modCount = i;
						unit_m.advanceFrame(0);
						return;
					}
				}

				// Check if any units still have pending damage
				for (i = 0; i < enemies.size; i++) {
					if (((Creature) enemies.get(i)).pendingDamageTick != 0) {
						return;
					}
				}

				// All units have finished their turn
				actionQueue.clear();
				// Phase 5 follows once all units have acted, with the timer restarted from 0.
				phase = 5;
				elapsedTime = 0L;
				return;
			case 2 :
				dispatchUnitUpdate(m);
				return;
		}
	}

	private void advanceStatusEffects(Actor actor) {
		int index = 0;

		// --- Handle specific action types
		switch (actor.actionType) {
			case 1 : {
				index = 0;
				if (actor.mapFlags[0] == null) {
					return;
				}

				actor.frameOffset += actor.mapFlags[0][0];

				actor.advanceFrame(6);
				showNumberText(actor, !actor.facingLeft, actor.mapFlags[0][0], 0);
				applyActionType(actor.actionType, actor);
				break;
			}
			case 2 : {
				index = 1;

				actor.frameOffset++;
				actor.advanceFrame(6);
				showNumberText(actor, !actor.facingLeft, 1, 0);
				applyActionType(actor.actionType, actor);
				break;
			}
			case 3 : {
				index = 2;
				actor.jumpOffset = -10;

				if (actor.facingLeft) {
					actor.startPos = actor.mapFlags[2][0];
					actor.endPos = actor.startPos;

					showNumberText(actor, !actor.facingLeft, actor.startPos, 2);
				}

				Unit unit;

				if (actor.path.typeId == 3001
						&& !(unit = (Unit) actor).invincible
						&& unit.actor.hp < scaleByPercent(unit.actor.maxHp, 30)) // HP below 30% of max
				{
					actor.actionType = 7;
					// Clears the jump values and offset so the switch to type 7 starts from a
					// neutral position.
					actor.mapFlags[2] = null;
					actor.jumpOffset = 0;
					return;
				}

				// Otherwise end the turn
				actor.turnDone = true;
				actor.turnState = 1;
				applyActionType(actor.actionType, actor);
				break;
			}
			case 4 : {
				index = 3;

				// The drop offset is 30% of the actor's height, negated.
				actor.dropOffset = -scaleByPercent(actor.getHeight(), 30);

				actor.frameOffset += actor.mapFlags[3][0];
				actor.advanceFrame(6);

				showNumberText(actor, !actor.facingLeft, actor.mapFlags[3][0], 0);

				applyActionType(actor.actionType, actor);
				break;
			}
			case 5 : {
				index = 4;

				Unit unit;

				if (actor.path.typeId == 3001 &&
						!(unit = (Unit) actor).invincible &&
						unit.actor.hp < scaleByPercent(unit.actor.maxHp, 30)) // HP below 30%
				{
					actor.actionType = 7;
					actor.mapFlags[2] = null;
					actor.jumpOffset = 0;
					return;
				}

				applyActionType(5, actor);

				// Mark turn as finished
				actor.turnDone = true;
				actor.turnState = 1;
				break;
			}
		}

		// Type ids above 3000 keep only the last remaining value
		if (actor.path.typeId > 3000 && actor.mapFlags[index] != null) {
			int[] newFlags = new int[1];
			newFlags[0] = actor.mapFlags[index][actor.mapFlags[index].length - 1];
			actor.mapFlags[index] = newFlags;
		}

		// With only one value left the slot is emptied and the action type becomes 7. For type ids
		// above 3000 the step above has already cut the array to one value, so their slot is
		// always emptied here after one use. Action type 2 never consumes values in this method.
		if (actor.actionType != 2 && actor.mapFlags[index] != null) {
			if (actor.mapFlags[index].length > 1) {
				// Drop the first element
				int[] newFlags = new int[actor.mapFlags[index].length - 1];
				for (int i = 0; i < newFlags.length; i++) {
					newFlags[i] = actor.mapFlags[index][i + 1];
				}
				actor.mapFlags[index] = newFlags;
			} else {
				// Last value used - remove it entirely
				actor.mapFlags[index] = null;

				actor.actionType = 7;
			}
		}
	}

	private int[] consumeEffectValues(int index, Creature creature) {
		int[] newArray = null;
		int length;

		// Get the number of remaining values for this move type
		if ((length = creature.moveTable[index].length) <= 0) {
			return null;
		}

		// --- Apply effect based on move index type ---
		switch (index) {
			case 0 :
				setDamage(creature, creature.moveTable[index][0]);
				showNumberText(creature, false, creature.hitValue, 1);
				break;

			case 1 :
				setHeal(creature, creature.moveTable[index][0]);
				showNumberText(creature, false, creature.hitValueAlt, 2);
				break;

			case 2 :
				creature.jumpOffset = creature.moveTable[index][0];
				break;

			case 3 :
				creature.extraOffset = creature.moveTable[index][0];
				break;

			case 4 :
				creature.dropOffset = creature.moveTable[index][0];
				break;
		}

		// --- Consume one value ---
		if (length > 1) {
			newArray = new int[length - 1];
			for (int i = 0; i < newArray.length; i++) {
				newArray[i] = creature.moveTable[index][i + 1];
			}
		} else {
			// No values left, reset related attributes
			switch (index) {
				case 2 :
					creature.jumpOffset = 0;
					break;
				case 3 :
					creature.extraOffset = 0;
					break;
				case 4 :
					creature.dropOffset = 0;
					break;
			}
		}

		return newArray;
	}

	private void advanceAllEffects() {
		Creature unit;

		for (int i = 0; i < enemies.size; i++) {
			unit = (Creature) enemies.get(i);

			// Process each active move type for this creature
			for (int j = 0; j < unit.moveTable.length; j++) {
				if (unit.moveTable[j] != null) {
					// State code 8 clears the move
					if (unit.stateCode == 8) {
						unit.moveTable[j] = null;
					} else {
						unit.moveTable[j] = consumeEffectValues(j, unit);
					}
				}
			}

			advanceStatusEffects((Actor) unit);
		}
	}

	private void drawSelectionMenu(ObjectList item, Graphics g) {
		// Five rows are visible at a time.
		item.lastIndex = 5;

		// --- Determine base size from the width of seven wide characters
		int baseWidth = Game.font.stringWidth("\u65e5\u65e5\u65e5\u65e5\u65e5\u65e5\u65e5") + 10;
		// The height grows with turnCount. For example, turnCount 9 gives 8*5=40.
		int baseHeight = 8 * (turnCount - 4);

		Creature creature;

		// --- Animation counter of the currently selected unit
		if ((creature = (Creature) enemies.get(enemies.modCount)).stepCount < 20) {
			creature.stepCount += 20;
		}

		// --- Calculate animation-based width and height
		int anchorX = BattleScene.screenWidth / 2;
		int anchorY = BattleScene.screenHeight / 2 - 8;
		int targetWidth = 5 * creature.stepCount;
		int targetHeight = 8 * creature.stepCount;

		int centerX, centerY;

		centerX = anchorX - (targetWidth > baseWidth ? baseWidth : targetWidth) / 2;
		centerY = anchorY - (targetHeight > baseHeight ? baseHeight : targetHeight) / 2;

		if (creature.stepCount >= 20) {
			// Once step >= 20, fix size and center at base size
			centerX = anchorX - baseWidth / 2;
			centerY = anchorY - baseHeight / 2;
		}

		// Draw expanding empty slot background
		if (creature.stepCount < 20) {
			drawEmptySlot(g, centerX, centerY, targetWidth >= baseWidth ? baseWidth : targetWidth,
					targetHeight >= baseHeight ? baseHeight : targetHeight);
		} else {
			drawEmptySlot(g, centerX, centerY, baseWidth, baseHeight);
		}

		// --- Draw selection menu options
		int innerWidth = baseWidth - 10;  // Inner content width (minus padding)
		int innerHeight = baseHeight - 12; // Inner content height (minus padding)

		int innerX = centerX + 5;
		int innerY = centerY + 6;

		if (creature.stepCount >= 20) {
			// --- Draw vertical scroll bar
			Game.drawScrollFrame(item, g, innerX + innerWidth - 9, innerY, 9, innerHeight - 1, item.marker,
					item.growStep, item.lastIndex, 11224357, 16774566);

			// --- Draw menu item backgrounds (slots)
			for (int k = 0; k < 5; k++) {
				drawBorderedRect(g, innerX, innerY + k * (innerHeight / 5), innerWidth - 11,
						innerHeight / 5 - 1 - 1, 16764270, 6890006);
			}

			// Each row gets innerHeight/5 pixels. Rows from marker to growStep are drawn relative
			// to marker.
			int rowHeight = innerHeight / 5;
			for (int i = item.marker; i <= item.growStep; i++) {
				// --- Draw highlighted selected item
				if (i == item.modCount) {
					drawBorderedRect(g, innerX, innerY + (i - item.marker) * (innerHeight / 5), innerWidth - 11,
							innerHeight / 5 - 1 - 1, 16774566, 6890006);
				}

				// Determine text color based on auto battle mode
				int stringColor = 16777215; // Default white
				if (autoBattle) {
					// In auto battle only the row matching creature.stunDuration stays white.
					if (i != creature.stunDuration) {
						stringColor = 11184810; // Gray
					} else {
						stringColor = 16777215; // White
					}
				}

				drawItemLabel(g, (int[]) item.get(i), innerX + 4, centerX + innerWidth - 9,
						innerY + (i - item.marker) * rowHeight + 0, innerWidth - 9, rowHeight - 1, stringColor,
						i == item.modCount);
			}
		}
	}

	private static void drawBorderedRect(Graphics g, int x, int y, int w, int h, int color, int sep) {
		// Draw the offset border if sep differs from color
		if (sep != color) {
			g.setClip(x + 1, y + 1, w, h);
			g.setColor(sep);
			g.fillRect(x + 1, y + 2, w, h - 2);
			g.fillRect(x + 2, y + 1, w - 2, h);
		}

		// Fill the rectangle with rounded corners in the main color
		g.setClip(x, y, w, h);
		g.setColor(color);
		g.fillRect(x, y + 1, w, h - 2);
		g.fillRect(x + 1, y, w - 2, h);
	}
}
