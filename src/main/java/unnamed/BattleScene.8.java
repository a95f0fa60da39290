package unnamed;

import javax.microedition.lcdui.Image;

public final class BattleScene {

	public static int W = 128;
	public boolean autoBattle;
	public int sceneValue;
	public static boolean sceneFlag;
	public static boolean overlayFlag;
	public int selectedRow;
	public ObjectList enemies;
	public ObjectList enemyList;
	public static ObjectList activeBullets;
	public static ObjectList actionQueue;
	private Image bgImage;
	private Image frameImage;
	private static Image hudImage;
	public int overlayValue;
	public ObjectList projectiles;
	public SpriteSheet mapLayer;
	public SpriteSheet arenaMap;
	public static int barHeight = 191;
	private int menuState;
	public static int battleStepCounter = 20;
	public static boolean battleEnded;
	public static boolean dodgeFlashing;

	private void stepAttackTurn(EnemySprite normalUnit) {
		normalUnit.timer++;
		animateUnit(normalUnit);
		if (normalUnit.timer == 6) {
			normalUnit.triggered = false;
			normalUnit.allDone = false;
			for (int i4 = 0; i4 < enemyList.size; i4++) {
				BattleActor aya = (BattleActor) enemyList.get(i4);
				aya.allDone = false;
				aya.triggered = false;
			}
			rebuildPopup(false, normalUnit);
			normalUnit.playMode = 1;
			normalUnit.advanceFrame(4);

			if (!autoBattle) {
				// In auto battle the existing delay is kept, not looked up again.
				normalUnit.baseDelay = Game.battleData.lookup(normalUnit.type, normalUnit.level);
				normalUnit.currentDelay = normalUnit.baseDelay;
				applyDelay(normalUnit);
			}
			resetHitCounts(enemyList);
			resetHitCounts(enemies);
			if (normalUnit.type == 6) {
				return;
			}
		} else if (normalUnit.timer > 6) {
			// The first hit flag seen fixes the frame the volleys start from. Bullets only go out
			// after that.
			if (!normalUnit.triggered && hasHitFlag((Actor) normalUnit)) {
				normalUnit.triggered = true;
				normalUnit.lastFrame = normalUnit.frameIndex;
			}

			// Every fourth frame one volley goes out, one bullet per living target
			if (normalUnit.triggered && (normalUnit.timer % 4 == 0 & !normalUnit.allDone) && (normalUnit.hitsDone < normalUnit.maxHits)) {

				for (int i4 = 0; i4 < enemyList.size; i4++) {
					BattleActor aya;
					if ((aya = (BattleActor) enemyList.get(i4)).alive) {
						ImageSprite ImageSprite = new ImageSprite(arenaMap, normalUnit.x, normalUnit.y + 1);
						ImageSprite.playMode = 0;
						ImageSprite.setSequence(0, (byte) 0);
						ImageSprite.sourceType = normalUnit.type;
						ImageSprite.targetIndex = enemyList.indexOf(aya);
						ImageSprite.kind = -13;
						ImageSprite.lastFrame = 0;
						ImageSprite.endY = -16;
						ImageSprite.endY = -12;
						if (normalUnit.type == 27) {
							ImageSprite.endY = -14;
							ImageSprite.finished = true;
						}
						// The vertical step keeps the bullet on the line to its target: |endY|
						// times the slope dy/dx, scaled by 100 so integer division keeps two
						// digits until the end. With endY -12, dy 20 and dx 60 this is 12 * 2000 /
						// 60 / 100 = 4.
						ImageSprite.speed = Math.abs(ImageSprite.endY) * ((aya.y - normalUnit.y) * 100)
								/ Math.abs(normalUnit.x - aya.x) / 100;
						projectiles.add(ImageSprite);
						activeBullets.add(ImageSprite);
					}
					// hitsDone counts every list entry, dead ones included, and is checked only
					// before a volley, so the last volley can take it past maxHits.
					normalUnit.hitsDone++;
				}
			}
			for (int i4 = 0; i4 < projectiles.size; i4++) {
				ImageSprite ImageSprite;
				if ((ImageSprite = (ImageSprite) projectiles.get(i4)).kind == -13) {
					ImageSprite.timer++;
					ImageSprite.x += ImageSprite.endY;
					ImageSprite.y += ImageSprite.speed;

					// A bullet ends when its animation finishes or once it has moved left of the
					// screen by its own height. Ending any bullet marks the whole turn done.
					if ((ImageSprite.isFinished()) || ImageSprite.x < -ImageSprite.getSpriteHeight(ImageSprite.spriteId)) {
						ImageSprite.advanceFrame(11);
						normalUnit.allDone = true;
					}

					if ((battleEnded != true) && (normalUnit.allDone != true)) {
						if ((ImageSprite.getHitCount() > 0) && (battleEnded != true) && normalUnit.type == 17) {
							startShake(0, 1, 6, true);
						}
					}
				}
			}
			for (int i4 = 0; i4 < enemyList.size; i4++) {
				BattleActor aya;
				if ((aya = (BattleActor) enemyList.get(i4)).alive == true) {
					for (int i5 = 0; i5 < projectiles.size; i5++) {
						ImageSprite ImageSprite;
						if ((ImageSprite = (ImageSprite) projectiles.get(i5)).kind == -13) {
							if (ImageSprite.targetIndex == i4) {

								if (ImageSprite.getHitCount() > 0) {
									for (int i6 = 0; i6 < ImageSprite.getHitCount(); i6++) {
										if (ImageSprite.getHitFlag(i6, (byte) 1) == 0) {
											if ((ImageSprite.sourceType == 6 || normalUnit.type == 21)
													&& (battleEnded != true) && dodgeFlashing != true) {
												startShake(0, 1, 12, true);
												// The flag holds this shake to once per turn until
												// teardown clears it.
												dodgeFlashing = true;
											}
										}
									}
								}
								// Only the first type 27 bullet to reach a target spawns the
								// follow-up sprite there. The return skips the rest of this frame,
								// including the end-of-turn check.
								if ((canHitTarget(ImageSprite, aya)) == true) {
									if ((ImageSprite.sourceType == 27) && (ImageSprite.finished == true)) {
										ImageSprite subImageSprite = new ImageSprite(arenaMap, aya.x, aya.y + 1);
										subImageSprite.y = subImageSprite.baseY
												- (aya.raised ? battleStepCounter : 0) - aya.getSpriteWidth(aya.spriteId)
												/ 2;
										subImageSprite.fixedPosition = true;
										subImageSprite.playMode = 2;
										subImageSprite.setSequence(1, (byte) 2);
										subImageSprite.sourceType = normalUnit.type;
										subImageSprite.targetIndex = enemyList.indexOf(aya);
										subImageSprite.kind = -13;
										subImageSprite.lastFrame = 0;
										projectiles.add(subImageSprite);
										activeBullets.add(subImageSprite);
										ImageSprite.advanceFrame(11);
										return;
									}
									if (aya.hitsDone < normalUnit.maxHits) {
										queueAttack(normalUnit, aya, true, true);
										aya.hitsDone++;
									} else {
										aya.allDone = true;
									}
								}
							}
						}
					}
				}
			}
			if (normalUnit.timer > 6) {
				for (int i4 = 0; i4 < enemyList.size; i4++) {
					BattleActor aya;
					if ((aya = (BattleActor) enemyList.get(i4)).alive == true) {
						if (aya.allDone != true) {
							normalUnit.allDone = false;
							break;
						}
						normalUnit.allDone = true;
					}
				}
				// Jumping the timer to 41 lets the check below end the turn in this same frame,
				// once no projectile is left.
				if (normalUnit.allDone == true && (projectiles.size == 0)) {

					normalUnit.timer = 41;
				}
			}

			// Turn teardown. menuState 5, consumeCharge and the cleared actionQueue hand control
			// back. Clearing dodgeFlashing lets the next turn shake again.
			if (normalUnit.allDone && normalUnit.timer >= 41) {

				releaseEffectLayer();
				if (normalUnit.comboPending) {
					normalUnit.comboPending = false;
					normalUnit.comboCount = 0;
				}
				dodgeFlashing = false;
				resetPosition((Actor) normalUnit);
				normalUnit.advanceFrame(0);
				normalUnit.playMode = 0;
				normalUnit.facing = 1;

				normalUnit.timer = 0;
				normalUnit.lastFrame = 0;
				resetHitCounts(enemies);
				resetHitCounts(enemyList);
				menuState = 5;
				consumeCharge((Actor) normalUnit);
				resetHitCounts(enemyList);
				actionQueue.clear();

				if (autoBattle) {
					selectedRow = 0;
				}
			}
		}

	}

	private void stepDefendTurn(EnemySprite normalUnit) {
		normalUnit.timer++;
		animateUnit(normalUnit);
		if (normalUnit.timer == 6) {
			normalUnit.triggered = false;
			rebuildPopup(false, normalUnit);
			normalUnit.playMode = 1;
			normalUnit.advanceFrame(4);
			normalUnit.baseDelay = Game.battleData.lookup(normalUnit.type, normalUnit.level);
			normalUnit.currentDelay = normalUnit.baseDelay;
			applyDelay(normalUnit);
			resetHitCounts(enemyList);
			if (normalUnit.type == 6) {
				return;
			}
		} else if (normalUnit.timer > 6) {
			// Status text is added once per turn, as triggered stays set after the first pass.
			if (((normalUnit.getHitCount() > 0) && (normalUnit.triggered != true))) {
				for (int i4 = 0; i4 < enemyList.size; i4++) {
					BattleActor aya;
					if ((aya = (BattleActor) enemyList.get(i4)).alive == true) {

						addStatusText(aya, i4, normalUnit, 0);
					}
				}
				normalUnit.triggered = true;
			}

			for (int i4 = 0; i4 < projectiles.size; i4++) {
				ImageSprite ImageSprite;
				if ((ImageSprite = (ImageSprite) projectiles.get(i4)).kind == -13) {
					ImageSprite.timer++;
					if ((ImageSprite.isFinished())) {
						ImageSprite.advanceFrame(11);
						normalUnit.allDone = true;
					}

					if ((battleEnded != true) && (normalUnit.allDone != true)) {
						if ((ImageSprite.getHitCount() > 0) && (battleEnded != true)) {
							if ((normalUnit.type != 6) && (normalUnit.type != 21)) {
								startShake(0, 1, 12, false);
							}
						}
					}
				}
			}

			for (int i4 = 0; i4 < enemyList.size; i4++) {
				BattleActor aya;
				if ((aya = (BattleActor) enemyList.get(i4)).alive == true) {
					for (int i5 = 0; i5 < projectiles.size; i5++) {
						ImageSprite ImageSprite;
						if ((ImageSprite = (ImageSprite) projectiles.get(i5)).kind == -13) {
							if (ImageSprite.targetIndex == i4) {
								if (ImageSprite.getHitCount() > 0) {
									for (int i6 = 0; i6 < ImageSprite.getHitCount(); i6++) {
										if (ImageSprite.getHitFlag(i6, (byte) 1) == 0) {
											if ((ImageSprite.sourceType == 6 || normalUnit.type == 21)
													&& (battleEnded != true) && dodgeFlashing != true) {
												startShake(0, 1, 12, true);
												dodgeFlashing = true;
											}
										}
									}
								}
								// A projectile can land at most one hit per animation frame.
								if (ImageSprite.lastFrame != ImageSprite.frameIndex) {
									if ((canHitTarget(ImageSprite, aya)) == true) {
										ImageSprite.lastFrame = ImageSprite.frameIndex;
										if (aya.hitsDone < normalUnit.maxHits) {
											queueAttack(normalUnit, aya, true, true);
											aya.hitsDone++;
										}
									}
								}
							}
						}
					}
				}
			}

			// Ends the defend turn at 26 ticks at the earliest, and only after some projectile has
			// finished.
			if (normalUnit.allDone && normalUnit.timer >= 26) {
				releaseEffectLayer();
				dodgeFlashing = false;
				resetPosition((Actor) normalUnit);
				normalUnit.advanceFrame(0);
				normalUnit.playMode = 0;
				normalUnit.facing = 1;
				normalUnit.timer = 0;

				if (normalUnit.comboPending) {
					normalUnit.comboPending = false;
					normalUnit.comboCount = 0;
				}
				releaseEffectLayer();
				menuState = 5;
				consumeCharge((Actor) normalUnit);
				resetHitCounts(enemyList);
				actionQueue.clear();
				if (autoBattle) {
					selectedRow = 0;
				}
			}
		}

	}

	/**
	 * Releases the temporary effect sprite layer after each battle turn.
	 */
	private void releaseEffectLayer() {
		// The field is nulled after release, so calling this twice in one teardown does nothing
		// the second time.
		if (arenaMap != null) {
			arenaMap.release();
			arenaMap = null;
		}
	}

	private void stepHitPhase(ObjectList parties, Actor actor) {
		boolean autoAttack = actor.isCounter;
		actor.timer++;
		animateUnit(actor);
		if (actor.timer == 6) {
			actor.advanceFrame(4);
			actor.playMode = 1;
			if (actor.hasRewards && autoAttack) {
				// The entry at modCount holds a remaining count in slot 1. It counts down, and the
				// entry is removed when its last use is spent.
				int[] rewardInfo = (int[]) Game.rewardList.get(Game.rewardList.modCount);
				if (rewardInfo[1] > 1) {
					rewardInfo[1]--;
				} else {
					Game.rewardList.remove(rewardInfo);
				}
			}
		} else if (actor.timer > 6) {
			if (actor.getHitCount() > 0 && (actor.triggered != true)) {
				for (int i4 = 0; i4 < parties.size; i4++) {
					Actor target;
					if ((target = (Actor) parties.get(i4)).alive == true) {
						addStatusText(target, i4, actor, 0);
						actor.triggered = true;
					}
				}
			}

			for (int i4 = 0; i4 < projectiles.size; i4++) {
				ImageSprite ImageSprite;
				if ((ImageSprite = (ImageSprite) projectiles.get(i4)).kind == -13) {
					ImageSprite.timer++;
					for (int i5 = 0; i5 < parties.size; i5++) {
						Actor target;
						if ((target = (Actor) parties.get(i5)).alive == true) {
							if (ImageSprite.targetIndex == i5) {
								if (ImageSprite.lastFrame != ImageSprite.frameIndex) {
									if ((canHitTarget(ImageSprite, target)) == true) {
										ImageSprite.lastFrame = ImageSprite.frameIndex;
										// A unitType 8 target is only affected by a type 15
										// counter or a type 19 non-counter. Every other hit on it
										// is ignored.
										if ((actor.isCounter != true || actor.type != 15)
												&& target.unitType == 8
												&& (actor.type != 19 || actor.isCounter == true)) {
											// do nothing
										} else {
											applyHitEffect(autoAttack, actor, target);
										}
									}
								}
							}
						}
					}
					if ((ImageSprite.isFinished())) {
						ImageSprite.advanceFrame(11);
						actor.allDone = true;
					}
				}
			}
		}
		// This check sits outside the timer branches but needs a timer above 15, so it never fires
		// during setup.
		if (actor.timer > 15 && actor.allDone) {
			actor.lastFrame = 0;
			actor.advanceFrame(0);
			resetPosition(actor);
			resetHitCounts(enemies);
			resetHitCounts(enemyList);
			// A type 24 counter ends facing 0 and keeps its charge. It only gives up keepPosition.
			if (actor.type == 24 && actor.isCounter == true) {
				actor.facing = 0;
			} else {
				actor.facing = 1;
			}
			actor.timer = 0;
			menuState = 5;
			if (actor.type == 24 && actor.isCounter == true) {
				actor.keepPosition = false;
			} else {
				consumeCharge(actor);
			}
			actor.isCounter = false;
			actionQueue.clear();
			if (autoBattle)
				selectedRow = 0;
		}
	}

	/**
	 * Percent chance rolled in a normal attack; zero when the target cannot dodge.
	 */
	private static int computeCritChance(Actor attacker, Actor target) {
		if (target.cannotDodge) {
			return 0;
		}
		return 5 + Math.min(Math.max(target.stats.agility / attacker.stats.agility - 1, 0),
				Math.max(3 * (target.stats.agility - attacker.stats.agility), 0));
	}

	private void runSpecialAttack(EnemySprite normalUnit) {
		BattleActor loy;
		loy = null;
		int i5;
		// The target is the last living enemy in the list, and modCount records its index. If none
		// is alive, loy stays null.
		for (i5 = 0; i5 < enemyList.size; i5++) {
			if (((BattleActor) enemyList.get(i5)).alive == true) {
				enemyList.modCount = i5;
				loy = (BattleActor) enemyList.get(i5);
				loy.lastFrame = -1;
			}
		}
		normalUnit.timer++;
		animateUnit(normalUnit);

		// Tick 6 sets up the turn. Tick 7 lines up on the target. Tick 9 starts the attack
		// animation, and hits are resolved from then on.
		if (normalUnit.timer == 6) {

			normalUnit.baseDelay = Game.battleData.lookup(normalUnit.type, normalUnit.level);
			normalUnit.currentDelay = normalUnit.baseDelay;

			applyDelay(normalUnit);
			rebuildPopup(false, normalUnit);
			resetHitCounts(enemyList);
			resetHitCounts(enemies);
			normalUnit.allDone = false;
			normalUnit.triggered = false;
			normalUnit.lastFrame = -1;
			loy.allDone = false;
			loy.triggered = false;
			normalUnit.x -= 2;
			if ((normalUnit.type == 25) || (normalUnit.type == 22)) {
				return;
			}
		} else if (normalUnit.timer == 7) {
			if (loy != null) {
				if (normalUnit.attackMode == 1) {
					alignActorToUnit(normalUnit, loy, 0);
				} else {
					alignActorToUnit(normalUnit, loy, 0);
				}

			}
		} else {
			if (normalUnit.timer == 9) {

				normalUnit.playMode = 1;
				normalUnit.advanceFrame(3);
				normalUnit.x += 4;
			} else if (normalUnit.timer > 9) {
				if (normalUnit.attackMode == 0) {
					if (((canHitTarget(normalUnit, loy)) == true) && (normalUnit.lastFrame != normalUnit.frameIndex)) {

						if ((loy.useSkill == true) && (loy.unitType != 6)) {
							loy.x += 0;
						} else if (loy.hitsDone < normalUnit.maxHits) {
							queueAttack(normalUnit, loy, false, true);
							loy.hitsDone++;
							if ((normalUnit.type == 22) && (battleEnded != true)) {
								startShake(0, 1, 12, false);
							}
						}
						normalUnit.lastFrame = normalUnit.frameIndex;
					}

					if (!normalUnit.isIdle()) {
						normalUnit.x -= 2;
					}

				} else if (normalUnit.attackMode == 1) {
					for (i5 = 0; i5 < enemyList.size; i5++) {
						if (((BattleActor) enemyList.get(i5)).allDone == true) {
							normalUnit.allDone = true;
						}
					}
					if (hasHitFlag((Actor) normalUnit)) {

						if (normalUnit.allDone != true && normalUnit.lastFrame != normalUnit.frameIndex) {
							for (i5 = 0; i5 < enemyList.size; i5++) {
								if ((loy = (BattleActor) enemyList.get(i5)).alive == true) {
									if (loy.hitsDone < normalUnit.maxHits) {
										addIconText(loy, i5, normalUnit.type);
									}
								}
							}
							normalUnit.lastFrame = normalUnit.frameIndex;
						}
					}
					// In mode 1 the hits come from kind -17 projectiles. A target is done once its
					// hits reach maxHits or its projectile finishes.
					for (i5 = 0; i5 < enemyList.size; i5++) {
						if ((loy = (BattleActor) enemyList.get(i5)).alive == true) {
							for (int i6 = 0; i6 < projectiles.size; i6++) {
								ImageSprite ImageSprite;
								if ((ImageSprite = (ImageSprite) projectiles.get(i6)).kind == -17) {
									if (ImageSprite.targetIndex == i5) {
										ImageSprite.timer++;
										if (ImageSprite.lastFrame != ImageSprite.frameIndex) {
											if ((canHitTarget(ImageSprite, loy)) == true) {
												ImageSprite.lastFrame = ImageSprite.frameIndex;
												if (loy.hitsDone < normalUnit.maxHits) {
													queueAttack(normalUnit, loy, true, true);
													loy.hitsDone++;
												}
												if (loy.hitsDone == normalUnit.maxHits) {
													loy.allDone = true;
												}
											}
										}
										if ((ImageSprite.isFinished())) {
											ImageSprite.advanceFrame(11);
											((BattleActor) enemyList.get(ImageSprite.targetIndex)).allDone = true;
											normalUnit.allDone = true;
										}

										if ((battleEnded != true) && (normalUnit.allDone != true)) {
											if ((ImageSprite.getHitCount() > 0)) {
												startShake(0, 1, 6, false);
											}
										}
									}
								}
							}

						}
					}
				}

				if (normalUnit.allDone || ((normalUnit.attackMode != 1) && (normalUnit.isFinished()))) {
					// Teardown waits for tick 27, so both position resets below run in the same
					// frame.
					if (normalUnit.timer > 26) {
						if (normalUnit.timer >= 26) {
							resetPosition((Actor) normalUnit);
							normalUnit.x -= 2;
						}

						if (normalUnit.timer >= 27) {
							normalUnit.playMode = 0;
							normalUnit.advanceFrame(0);
							if (normalUnit.comboPending) {
								normalUnit.comboPending = false;
								normalUnit.comboCount = 0;
							}
							normalUnit.lastFrame = 0;
							loy.lastFrame = 0;
							resetHitCounts(enemies);
							resetHitCounts(enemyList);
							if (loy != null) {
								resetPosition((Actor) loy);
							}
							resetPosition((Actor) normalUnit);
							normalUnit.facing = 1;
							normalUnit.timer = 0;
							menuState = 5;
							consumeCharge((Actor) normalUnit);
							actionQueue.clear();

							if (autoBattle) {
								selectedRow = 0;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * True when any hit slot reports flag value 1 for channel 1. No hit slots means false.
	 */
	private static boolean hasHitFlag(Actor actor) {
		if (actor.getHitCount() > 0) {
			for (int i5 = 0; i5 < actor.getHitCount(); i5++) {
				if ((actor.getHitFlag(i5, (byte) 1) == 1)) {
					return true;
				}
			}
		}
		return false;
	}

	private void runNormalAttack(EnemySprite normalUnit) {
		BattleActor loy;
		int i7 = 0, i5;
		loy = null;
		// Outside auto battle the last living enemy is chosen and its index saved in modCount.
		// Auto battle reuses the index saved before.
		if (!autoBattle) for (i5 = 0; i5 < enemyList.size; i5++) {
			if (((BattleActor) enemyList.get(i5)).alive == true) {
				enemyList.modCount = i5;
				loy = (BattleActor) enemyList.get(i5);
			}
		}
		else loy = (BattleActor) enemyList.get(enemyList.modCount);
		// The dodge roll happens once, before the first tick, so every hit of this attack shares
		// it. Stance 3 rules out dodging.
		if (normalUnit.timer == 0 && !autoBattle) {
			if (Tools.randomRange(0, 100) < computeCritChance(normalUnit, loy))
				loy.useSkill = true;
			else
				loy.useSkill = false;
			if (loy.stance == 3)
				loy.useSkill = false;
		}
		if (loy != null) {
			if (loy.useSkill == true) {
				// A dodging target is shifted by half its sprite height when the hit lands. Line
				// 640 moves it back to homeX.
				i7 = -loy.getSpriteHeight(0) / 2;
			} else {
				i7 = 0;
			}
		}

		normalUnit.timer++;
		// Tick 1 steps back 2 and shows the skill name. Tick 2 lines up on the target. Tick 3
		// starts the swing 4 forward, a net step of 2.
		if (normalUnit.timer == 1) {
			resetHitCounts(enemyList);
			normalUnit.x -= 2;
			drawSkillIcon(normalUnit.player.skillIcon);
			addTextEntry(false, "\u666e\u901a\u653b\u51fb", 0xffffff, 0xffffff);
		} else if (normalUnit.timer == 2) {
			if (loy != null) {
				alignActorToUnit(normalUnit, loy, 0);
			}
		} else {
			if (normalUnit.timer == 3) {

				normalUnit.playMode = 1;
				normalUnit.advanceFrame(3);
				normalUnit.x += 4;
			} else if (normalUnit.timer > 3) {
				// The frame check means each animation frame can land only one hit or dodge.
				if (((canHitTarget(normalUnit, loy)) == true) && (normalUnit.lastFrame != normalUnit.frameIndex)) {

					if ((loy.useSkill == true) && (loy.unitType != 6)) {
						loy.x += i7;
						showDodge(loy);
					} else if (loy.hitsDone < normalUnit.maxHits) {
						queueAttack(normalUnit, loy, false, true);
						loy.hitsDone++;
					}
					normalUnit.lastFrame = normalUnit.frameIndex;
				}
				if (((normalUnit.isFinished()))) {
					loy.x = loy.homeX;


					// Once the animation finishes, the position is reset from tick 15 and the turn
					// is torn down from tick 16.
					if (normalUnit.timer >= 15) {
						resetPosition((Actor) normalUnit);
					}

					if (normalUnit.timer >= 16) {
						normalUnit.playMode = 0;
						normalUnit.advanceFrame(0);
						normalUnit.lastFrame = 0;
						if (normalUnit.comboPending) {
							normalUnit.comboPending = false;
							normalUnit.comboCount = 0;
						}
						resetPosition((Actor) normalUnit);
						resetPosition((Actor) loy);
						normalUnit.useSkill = false;
						loy.useSkill = false;

						normalUnit.facing = 1;

						normalUnit.timer = 0;
						menuState = 5;
						consumeCharge((Actor) normalUnit);
						actionQueue.clear();

						if (autoBattle) {
							selectedRow = 0;
						}
					}

				}
			}
		}
	}


	private void applyHitEffect(boolean perform, Actor actor, Actor target) {
		if (Game.isAnimating()) return;
		else applySkill(perform, actor, target);
	}

	/**
	 * While an animation is running, no damage is applied at all. In auto battle presetDamage is
	 * used in place of computed damage.
	 */
	private void queueAttack(Actor attacker, Actor defender, boolean alt, boolean showMiss) {
		if (Game.isAnimating()) return;

		if (autoBattle) {
			prepareAction(defender, defender.presetDamage, true, alt);
			return;
		}
		int dmg = computeDamage(attacker, defender);
		defender.timer = 0;
		// With showMiss set, pendingDamage and this hit go into damageTaken at once. Without it,
		// the hit only adds to pendingDamage.
		if (showMiss) {
			defender.damageTaken += defender.pendingDamage;
			defender.pendingDamage = 0;
			defender.damageTaken += dmg;
		} else defender.pendingDamage += dmg;

		showNumberText(defender, true, dmg, 0);
		refreshActorStatus(defender, alt);
		// Callers raise hitsDone after this call, so a type 6 attacker plays the hurt frame only
		// on its last hit. With maxHits 3 that is when hitsDone is 2.
		if (attacker.type == 6) {

			if (defender.hitsDone >= (attacker.maxHits - 1)) {
				defender.advanceFrame(6);
			}
		} else {

			defender.advanceFrame(6);
		}
		return;
	}

	private int applyDirectDamage(Actor attacker, Actor defender, boolean alt) {
		// unitType 8 defenders take no direct damage and cause no display update.
		if (defender.unitType == 8) return 0;

		if (autoBattle) {
			prepareAction(defender, defender.presetDamage, false, false);
			return defender.presetDamage;
		}
		// Taking a direct hit moves a defender in stance 3 to stance 7.
		if (defender.stance == 3) defender.stance = 7;

		int damage = computeDamage(attacker, defender);
		defender.damageTaken += damage;

		showNumberText(defender, false, damage, 0);
		refreshActorStatus(defender, alt);
		defender.advanceFrame(6);
		return damage;


	}
}
