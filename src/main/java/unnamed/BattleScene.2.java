package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {

	/** 屏幕宽度 */
	public static int screenWidth = 128;
	/** 屏幕高度 */
	public static int screenHeight = 160;

	public boolean autoBattle;
	/** 战斗回合数 */
	public int turnCount;
	/** 是否调试模式 */
	public static boolean debugMode;
	/** 是否暂停 */
	public static boolean paused;
	/**
	 * 初始为0 黑屏 场景初始化为1，然后为2 进行切换效果 等待结束 场景开始战斗中为3 战斗失败为4（只是用来区分胜败，用来播放不同的声音）逃跑为5
	 * 奖励计算为6
	 */
	public int phase;
	/** 敌人队列 */
	public ObjectList enemies;
	/** 玩家队列 */
	public ObjectList enemyList;
	/** 行动队列 */
	public static ObjectList activeBullets;
	/** 动作队列 */
	public static ObjectList actionQueue;
	/** 特效动画队列 */
	public static ObjectList animations;
	/** 背景图 */
	private Image backgroundImage;
	/** 下边菜单背景图 */
	private Image frameImage;
	/** 显示动作指令 */
	private static Image hudImage;
	/** 状态图标 */
	public static Image actionImage;
	/** 光标位置 */
	public int cursor;
	/** 地形 */
	public int groundY;
	/** 因为大小人而进行处理天空等高度 */
	public int contentHeight;
	/**
	 * 选择目标索引 0-2 选择技能等索引
	 */
	public int targetIndex;
	/** 字图像，背景文字 */
	private Image fontColor;
	/** 箭头 */
	public Image cursorImage;
	/** 7段文字 */
	public Image numberImage;
	/** 子弹 */
	public ObjectList projectiles;
	/** 普通攻击命中动画 */
	public SpriteSheet mapLayer;
	/** 法术攻击命中动画 */
	public SpriteSheet magicAttackEffect;
	/** 移动指令图标 */
	public SpriteSheet arenaMap;
	/** 状态 盾 x箭等图标 */
	public SpriteSheet iconLayer;
	/** 状态效果动画 */
	public SpriteSheet estateEffect;
	/** 施放法术时效果 主要用于策划配置在效果层上の特效 */
	public SpriteSheet skillEffect;
	/** 回合计数 */
	public static long elapsedTime;
	/** 画笔 */
	private Graphics g;
	/** 战斗奖励 铜币 */
	public int coinCount;
	/** 战斗奖励 经验 */
	private ObjectList damageAccum;
	/** 主角站位 */
	private int[][] heroSlots;
	/** 敌人站位 */
	private int[][] monsterSlots;
	/** ui */
	public Game battleUi;
	public int cursorIndex;

	/** 战斗轴XY */
	public static int[] positionsY;
	/** 动画片帧 */
	public static int frame;

	public static int barHeight = 191;

	public boolean isBusy;

	private int menuState;

	/** 单位抬高时的纵向偏移 */
	public static int actionDelay = 20;

	private boolean paused2;

	/** 阴影 */
	public static Image shadowImage;

	public static int damage;

	public static int combo;

	/**
	 * 按伤害表填充各段伤害
	 * @param hitMap 伤害表
	 * @param rate 基础数值
	 */
	private static void fillMoveTable(boolean bl, int[] hitMap, int damageType, Actor player, int rate) {
		int t = 0;
		if (!bl) {
			t = 5;
		}else {
			t = 0;
		}
		//段数不大于1时不处理
		if (hitMap[3] > 1) {
			int hom = 0;
			// The five listed types map to slots 0 to 4, and bl false shifts them to 5 to 9. Any
			// other type falls back to slot 0 (or 5).
			switch (damageType) {
			case 1:
				hom = 0;
				break;
			case 3:
				hom = 1;
				break;
			case 5:
				hom = 2;
				break;
			case 6:
				hom = 3;
				break;
			case 7:
				hom = 4;
				break;
			default:
				break;
			}
			hom = hom + t;
			//类型1和3 段数为 hitMap[3] - 1，每段使用各自的系数
			if (damageType == 1 || damageType == 3) {
				player.hitDamages[hom]  = null;
				player.hitDamages[hom] = new int[hitMap[3] - 1];
				for (int i = 0; i < player.hitDamages[hom].length; i++) {
					player.hitDamages[hom][i] = scaleByPercent(rate, hitMap[5 + (i + 1)]);
				}
			} else {
				//其他类型 每段使用相同系数
				player.hitDamages[hom]  = null;
				player.hitDamages[hom] = new int[hitMap[3]];
				for (int i = 0; i < player.hitDamages[hom].length; i++) {
					player.hitDamages[hom][i] = scaleByPercent(rate, hitMap[2]);
				}
			}

		}
	}

 

	/**
	 * 防御与暴击处理，返回伤害百分比
	 * @param attacker
	 * @param defender
	 */
	private static int rollHitMultiplier(Actor attacker, Actor defender) {
		// A defending target always takes 50 and has its critical flag cleared, whatever the roll.
		if (defender.defending) {
			defender.critical = false;
			return 50;
		}
		int avg;
		// 暴击率 = 5 * 敏捷比，最高50
		if ((avg = Tools.randomRange(0, 100)) < Math.min(5 * attacker.stats.agility / defender.stats.agility, 50)) {
			defender.critical = true;
		}
		if (defender.critical) {
			return 150;
		}
		return 100;
	}

	/**
	 * 伤害计算
	 * @param attacker
	 * @param defender
	 */
	private int calcDamage(Actor attacker, Actor defender) {
		ObjectList hitMapList = null;
		int[] hitMap = null;
		int damage = 0;
		if (!autoBattle) {
			defender.critical = false;
		}
		// 非普通攻击时读取伤害表
		if (attacker.attackType != 1) {
			hitMapList = Game.skillTable.getHitMaps(attacker.skillId, attacker.skillLevel);
		}
		if (hitMapList != null) {
			hitMap = (int[]) hitMapList.get(0);
		}

		switch (attacker.attackType) {
		case 1:
			damage = scaleByPercent(attacker.getDirection() - defender.getHeight(),
					getElementBonus(attacker, defender, false));
			damage = scaleByPercent(damage, rollHitMultiplier(attacker, defender));
			damage = scaleByPercent(damage, 50);
			break;
		case 2:
			// Layout of hitMap: [2] is the base coefficient, [4] the status chance and [5 +
			// hitIndex] the coefficient of the current segment.
			damage = scaleByPercent(attacker.getDirection() - defender.getHeight(), hitMap[2]);
			damage = scaleByPercent(damage, hitMap[5 + defender.hitIndex]);
			// 属性伤害比系数
			damage = scaleByPercent(damage, getElementBonus(attacker, defender, true));
			damage = scaleByPercent(damage, rollHitMultiplier(attacker, defender));
			break;
		case 3:
		case 4:
		case 6:
			damage = scaleByPercent(attacker.getWidth() - defender.getHeight() / 2, hitMap[2]);
			damage = scaleByPercent(damage, hitMap[5 + defender.hitIndex]);
			damage = scaleByPercent(damage, getElementBonus(attacker, defender, true));
			damage = scaleByPercent(damage, rollHitMultiplier(attacker, defender));
			break;
		default:
			break;
		}
		// 最后一段攻击时判断是否附加状态
		if (defender.hitIndex >= attacker.hitCount - 1) {
			boolean status = false;
			// 暴击时有一半几率附加状态
			if (defender.critical && Tools.randomRange(0, 100) < 50) {
				status = true;
			}
			if (hitMapList != null && hitMapList.size > 0) {
				int statusRate = hitMap[4];
				//按几率附加状态
				if (Tools.randomRange(0, 100) < statusRate) {
					status = true;
				}
			}
			if (status) {
				// Immunity only suppresses statusChanged. The status values and status are still
				// applied below.
				if (!defender.statusImmune) {
					defender.statusChanged = true;
				}
				//普通攻击使用攻击者属性中的状态类型
				if(attacker.attackType == 1){
					applyStatusValues(attacker.stats.statusType, defender);
				}else{
					applyStatusValues(Game.skillTable.getStatusType(attacker.skillId), defender);
				}
				//清空状态动画队列
				BattleScene.animations.clear();
				showStatusMessage(defender);
			}
		}
		
		//类型3003的目标不在队列末尾时只受1点伤害
		if (defender.stats.typeId == 3003) {
			if (enemyList.indexOf(defender) != enemyList.size - 1) {
				return 1;
			}
		}
		if (damage <= 0) {
			//伤害最小值为1
			return 1;
		}
		// A skill with more than one target returns here. In that case the divide by 3 for typeId
		// over 3000 is reached only by normal attacks and single-target skills.
		if (attacker.groupAttack) {
			if (attacker.attackType != 1) {
				int skillId = Game.skillTable.getTargetCount(attacker.skillId);
				if (skillId > 1) {
					return damage - scaleByPercent(damage,  75);
				}
			}
			if (defender.stats.typeId > 3000) {
				return damage / 3;
			}
		}
		return damage;
	}

	/**
	 * 画状态图标
	 * @param g
	 * @param p
	 */
	public static void drawStatusMark(Graphics g, Actor p) {
		int yaixs = 0;
		if (p.elevated) {
			yaixs = actionDelay;
		}
		int raiseX=0;
		int raiseY=0;
		// Units of type 3005 get their icon shifted by 5 and 15 pixels.
		if(p.stats.typeId==3005){
			raiseX+=5;
			raiseY+=15;
		}

		
		
		// Each status picks a 15x15 cell in actionImage: 1 at x 60, 2 at 0, 3 at 45, 4 at 30 and 5
		// at 15.
		switch (p.status) {
		case 1:
			Tools.drawImageRegion(g, BattleScene.actionImage, p.x+raiseX, p.y - yaixs - p.getFrameHeight(p.currentFrame)+raiseY, 60, 0, 15, 15);
			break;
		case 2:
			Tools.drawImageRegion(g, BattleScene.actionImage, p.x+raiseX, p.y - yaixs - p.getFrameHeight(p.currentFrame)+raiseY, 0, 0, 15, 15);

			break;
		case 3:
			Tools.drawImageRegion(g, BattleScene.actionImage, p.x+raiseX, p.y - yaixs - p.getFrameHeight(p.currentFrame)+raiseY, 45, 0, 15, 15);

			break;
		case 4:
			Tools.drawImageRegion(g, BattleScene.actionImage, p.x+raiseX, p.y - yaixs - p.getFrameHeight(p.currentFrame)+raiseY, 30, 0, 15, 15);

			break;
		case 5:
			Tools.drawImageRegion(g, BattleScene.actionImage, p.x+raiseX, p.y - yaixs - p.getFrameHeight(p.currentFrame)+raiseY, 15, 0, 15, 15);

			break;
		default:
			break;
		}
	}

	/**
	 * 显示状态浮标
	 * @param type
	 * @param player
	 */
	private void addStatusSprite(int type, Actor player) {
		ImageSprite status = null;
		switch (type) {
		case 1:
			status = new ImageSprite(estateEffect);
			status.playMode = 0;
			status.spriteType = -16;
			status.setAnimation(4, (byte) 0);
			status.iconStatus = 1;

			status.x = player.originX;
			status.y = player.y - (player.elevated ? actionDelay : 0) - player.getFrameHeight(player.currentFrame) / 2;
			break;
		case 2:
			status = new ImageSprite(estateEffect);
			status.playMode = 0;
			status.spriteType = -16;
			status.setAnimation(1, (byte) 0);
			status.iconStatus = 2;

			status.x = player.originX;
			status.y = player.y - (player.elevated ? actionDelay : 0) - player.getFrameHeight(player.currentFrame) / 2;
			break;
		case 3:
			status = new ImageSprite(estateEffect);
			status.playMode = 0;
			status.spriteType = -16;
			status.setAnimation(0, (byte) 0);
			status.iconStatus = 3;
			status.x = player.originX;
			status.y = player.y - (player.elevated ? actionDelay : 0) - player.getFrameHeight(player.currentFrame) / 2;
			break;
		case 4:
			status = new ImageSprite(estateEffect);
			status.playMode = 0;
			status.spriteType = -16;
			status.setAnimation(2, (byte) 0);
			status.iconStatus = 4;
			status.x = player.originX;
			status.y = player.y - (player.elevated ? actionDelay : 0) - player.getFrameHeight(player.currentFrame) / 2;
			break;
		case 5:
			status = new ImageSprite(estateEffect);
			status.playMode = 0;
			status.spriteType = -16;
			status.setAnimation(3, (byte) 2);
			status.iconStatus = 5;
			status.x = player.originX;
			status.y = player.y - (player.elevated ? actionDelay : 0) - player.getFrameHeight(player.currentFrame) / 2;
			// Only status 5 also advances the target's own frame.
			player.advanceFrame(6);
			break;
		default:
			break;
		}

		if (null != status) {
			status.spriteType = -16;
			// The sprite goes into both projectiles and activeBullets, so it is updated and drawn.
			status.ownerIndex = BattleScene.activeBullets.indexOf(player);
			status.originX = player.originX;
			status.originY = player.originY;
			status.active = true;
			// height is used here as a lifetime. updateTimedEffect ends the sprite once timer
			// passes 10.
			status.height = 10;
			projectiles.add(status);
			BattleScene.activeBullets.add(status);
		}
	}

	/**
	 * 应用状态值
	 * @param type
	 * @param player
	 */
	private static void applyStatusValues(int type, Actor player) {
		// An unlisted type changes nothing, including status.
		switch (type) {
		case 1:
			player.statusValues[0] = null;
			player.statusValues[0] = new int[4];
			for (int i = 0; i < player.statusValues[0].length; i++) {
				// Each of the 4 entries scales maxHp by 3, 6, 9 and 12 in turn.
				player.statusValues[0][i] = scaleByPercent(player.stats.maxHp, 3 * (i + 1));
			}
			player.status = 1;
			break;
		case 2:
			player.statusValues[1] = null;
			player.statusValues[1] = new int[1];
			player.status = 2;
			break;
		case 3:
			player.statusValues[2] = null;
			player.statusValues[2] = new int[3];
			for (int i = 0; i < player.statusValues[2].length; i++) {
				player.statusValues[2][i] = scaleByPercent(player.stats.spirit, 5);
			}
			player.status = 3;
			break;
		case 4:
			player.statusValues[3] = null;
			player.statusValues[3] = new int[3];
			// Status 4 also lowers defense by a share of getHeight().
			player.defenseModifier = -scaleByPercent(player.getHeight(), 30);
			for (int i = 0; i < player.statusValues[3].length; i++) {
				// Each entry is at least 1, even for very small maxHp.
				player.statusValues[3][i] = scaleByPercent(player.stats.maxHp, 2) > 0
						? scaleByPercent(player.stats.maxHp, 2)
						: 1;
			}
			player.status = 4;
			break;
		case 5:
			player.statusValues[4] = null;
			player.statusValues[4] = new int[2];
			for (int i = 0; i < player.statusValues[4].length; i++) {
				player.statusValues[4][i] = 0;
			}
			player.status = 5;
			break;
		}
	}

	/**
	 * Despite the names, y3 is the fill colour and x2 and x3 are the width and height. The clip is
	 * 2 pixels larger than the fill.
	 */
	public static void drawFramedImage(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {

		g.setColor(y3);
		g.setClip(x1, y1, x2 + 2, x3 + 2);
		g.fillRect(x1, y1, x2, x3 + 1);
		Tools.drawGradientLine(g, x4, y4, x1 - 2, y1 - 2, x2, y2, x3, true);
	}

	private void spawnEffect(int x, int y, int z, boolean magic) {
		ImageSprite effect = new ImageSprite(magic ? magicAttackEffect : mapLayer, x, z);
		effect.y = y;
		effect.active = true;
		effect.playMode = 2;
		effect.setAnimation(0, (byte) 2);
		projectiles.add(effect);
		BattleScene.activeBullets.add(effect);
	}

	private void spawnHitSprite(Actor p, boolean magic) {
		ImageSprite effect = null;

		if (magic) {// 魔法攻击
			effect = new ImageSprite(magicAttackEffect,
					p.x - p.getFrameWidth(p.currentFrame) / 4 + Tools.randomRange(0, p.getFrameWidth(p.currentFrame) / 2), // x
					p.y - Tools.randomRange(0, p.getFrameHeight(p.currentFrame) / 2));

			effect.originY = p.originY + 1;
			if (p.elevated) {
				effect.y -= actionDelay;
			}
			effect.active = true;
		} else {
			effect = new ImageSprite(mapLayer, p.x - p.getFrameWidth(p.currentFrame) / 4 + Tools.randomRange(0, p.getFrameWidth(p.currentFrame) / 2), // x
					p.y - Tools.randomRange(0, p.getFrameHeight(p.currentFrame) / 2));
			effect.originY = p.originY + 1;
			if (p.elevated) {
				effect.y -= actionDelay;
			}
			effect.active = true;
		}

		effect.playMode = 2;
		effect.setAnimation(0, (byte) 2);
		effect.spriteType = -10;
		projectiles.add(effect);
		BattleScene.activeBullets.add(effect);
	}

	private void updateEffects() {
		ImageSprite effect;
		Actor p;
		if (projectiles.size != 0) {
			// i-- keeps the element that shifts into slot i from being skipped. An effect marked
			// 11 is removed on the next call, not this one.
			for (int i = 0; i < projectiles.size; i++) {
				p = (Actor) projectiles.get(i);
				if (p.state == 11) {
					projectiles.removeAtShift(i);
					i--;
				}
			}
		}

		for (int k = 0; k < projectiles.size; k++) {
			effect = (ImageSprite) projectiles.get(k);

			switch (effect.spriteType) {
			case -10:
				if (effect.isFinished()) {
					effect.state = 11;
				}
				break;
			case -16:
				updateTimedEffect(effect);
				break;
			case -18:
			case -14:
				updateFallingEffect(effect);
				break;
			case -11:
				updateRisingEffect(effect);
				break;
			default:
				break;
			}
		}
	}

	/** 显示效果 */
	private static void updateTimedEffect(ImageSprite effect) {
		effect.timer++;
		if (effect.timer > effect.height) {
			effect.advanceFrame(11);
		}
	}

	private static void updateRisingEffect(ImageSprite effect) {
		effect.timer++;
		// On tick 1 startY becomes the horizontal step and endX the starting speed. After that
		// duration drops by a speed that grows by 1 per tick. The effect ends at timer 10, after 9
		// moves.
		if (effect.timer == 1) {
			effect.endY = effect.startY;
			effect.speed = effect.endX;
		} else if (effect.timer >= 1) {
			effect.x += effect.endY;
			effect.duration -= effect.speed;
			effect.speed++;
			if (effect.timer > 9) {
				effect.state = 11;
			}
		}
	}

	private static void updateFallingEffect(ImageSprite effect) {
		// Looping variant 0 speeds up by 2 per tick and ends when duration reaches 0. Other
		// variants never move in x, change duration only on even elapsedTime and end after timer
		// 10.
		if (effect.looping && effect.variant == 0) {
			effect.timer++;
			if (effect.timer == 1) {
				effect.endY = effect.startY;
				effect.speed = effect.endX;
			} else if (effect.timer >= 1) {
				effect.x += effect.endY;
				effect.duration -= effect.speed;
				effect.speed += 2;
				if (effect.duration <= 0) {
					effect.state = 11;
				}
			}
		} else {
			effect.timer++;
			if (effect.timer == 1) {
				effect.speed = effect.endX;
			} else if (effect.timer >= 1) {
				if (BattleScene.elapsedTime % 2 == 0) {
					effect.duration -= effect.speed;
					effect.speed++;
				}
				if (effect.timer > 10) {
					effect.state = 11;
				}
			}
		}
	}

	/**
	 * 敌人摆放
	 */
	private void placeEnemies() {
		EnemySprite player = null;
		if (Game.isLocked()) {
			return;
		}
		final int count = enemies.size;
		if (enemies.size == 0) {
			return;
		}

		for (int i = 0; i < count; i++) {
			player = (EnemySprite) enemies.get(i);
			// Row count - 1 of heroSlots holds x,y pairs, so each row needs 2 * count entries.
			player.x = heroSlots[(count - 1)][i * 2];
			player.y = heroSlots[(count - 1)][i * 2 + 1];
			player.originX = player.x;
			player.originY = player.y;
		}
	}

	private void placeUnits() {
		int random = 0;
		BattleActor player = null;
		int count = 0;
		count = enemyList.size;
		// Four units take row 3 or 4 of monsterSlots from the roll, not row count - 1.
		if (count == 4) {
			random = Tools.randomRange(3, 4);
		}
		for (int i = 0; i < count; i++) {
			player = (BattleActor) enemyList.get(i);
			if (count == 4) {
				player.x = monsterSlots[random][i * 2];
				player.y = monsterSlots[random][i * 2 + 1];
				player.originX = player.x;
				player.originY = player.y;
			} else {
				player.x = monsterSlots[(count - 1)][i * 2];
				player.y = monsterSlots[(count - 1)][i * 2 + 1];
				player.originX = player.x;
				player.originY = player.y;
			}
		}
	}

	private static void addAllToActive(ObjectList actors) {
		for (int i = 0; i < actors.size; i++) {
			Actor actor = (Actor) actors.get(i);
			BattleScene.activeBullets.add(actor);
		}
	}

	/**
	 * 战斗结束 释放队列与资源
	 */
	private void endBattle() {
		if (autoBattle) {
			coinCount = 0;
		}
		EnemySprite enemy;
		BattleActor player;

		for (int i = 0; i < enemies.size; i++) {
			enemy = (EnemySprite) enemies.get(i);
			// Saved modes are restored before the sheets are released.
			enemy.player.mode = enemy.savedMode;

			((FrameAnimator) enemy).sheet.release();
		}

		for (int i = 0; i < enemyList.size; i++) {
			player = (BattleActor) enemyList.get(i);
			player.actor.mode = player.savedMode;

			// Only actors in enemyList are checked for a null sheet. Every sheet in enemies must
			// be loaded.
			if (((FrameAnimator) player).sheet != null) {
				((FrameAnimator) player).sheet.release();
			}
		}

		// After this the lists are null, so paint and calcDamage must not run again until they are
		// rebuilt.
		enemyList.clear();

		enemyList = null;

		BattleScene.actionQueue.clear();
		BattleScene.actionQueue = null;

		enemies.clear();
		enemies = null;

		backgroundImage = null;

		hudImage = null;
		cursor = 0;
		contentHeight = 0;

		damageAccum.clear();
		damageAccum = null;

		menuState = 5;

		// The five sheets are released together on the assumption that a non-null mapLayer means
		// all of them are loaded.
		if (null != mapLayer) {
			mapLayer.release();
			magicAttackEffect.release();
			estateEffect.release();
			iconLayer.release();
			skillEffect.release();
		}
		if (null != arenaMap) {
			arenaMap.release();
			arenaMap = null;
		}

		fontColor = null;
		cursorImage = null;
		numberImage = null;
		frameImage = null;
		actionImage = null;
		shadowImage = null;
	}

	public final void paint(Graphics g) {
		this.g = g;
		// While an overlay shows, no dead units are removed and no scene is drawn.
		if (battleUi.showingOverlay) {
			Game.overlay.draw();
			if (battleUi.showingPopup) {
				// The popup is centred on a fixed width of 128, not on screenWidth.
				battleUi.drawPopup((128 - Game.popupWidth) / 2, (Game.LSHJAVA - Game.popupHeight) / 2,
						Game.popupWidth, Game.popupHeight, Game.popupText);
			}
			return;

		}
		removeDeadUnits(activeBullets);
		updateShake();
		if (battleUi.showingPopup) {
			// combo and damage are the background offset below, so a popup holds the background
			// still.
			combo = 0;
			damage = 0;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (this.paused2) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
		} else {
			Tools.drawImage(g, backgroundImage, combo, 30 + damage);
		}
		if (positionsY != null) {
			positionsY = null;
		}

		Actor actor;
		// Sorting first sets the draw order of overlapping sprites.
		sortByPosition(activeBullets);
		for (int i = 0; i < activeBullets.size; i++) {
			actor = (Actor) activeBullets.get(i);
			// 画选中目标指示
			if (actor.spriteType == 4 && actor.skillId == 24 && actor.variant == 2) {
				drawSelector(g, actor);
			}
			switch (actor.spriteType) {
			case -18: { // 显示文本
				ImageSprite effect = (ImageSprite) activeBullets.get(i);
				g.setColor(0xFFFFFF);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawString("闪避", effect.x, effect.y - effect.duration, 20);
				break;
			}
			case -14: { // 显示文本
				ImageSprite effect = (ImageSprite) activeBullets.get(i);
				drawAlignedText(g, effect.startX, effect.x, effect.y - effect.duration, 1, effect.variant);
				break;
			}
			case -12:
				break;
			case -11: {
				ImageSprite effect = (ImageSprite) activeBullets.get(i);
				g.setColor(0xFF0000);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawLine(effect.x, effect.y - effect.duration, effect.x + 1, effect.y
						- effect.duration);
				break;
			}
			default: {
				actor.draw(g);
				if (phase == 1) {
					if (isBusy && phase != 3
							&& phase != 4
							&& phase != 0) {
						switch (menuState) {
						case 1: // 选择敌人时
							if (enemyList.size > 0 && actor.selectable && !actor.friendly) {
								drawBottomMarker(g, actor);
							}
							break;
						case 2: // 选择我方英雄时
							if (enemies.size > 0 && actor.selectable && actor.friendly) {
								drawTopMarker(g, actor);
							}
							break;

						case 5:
							// enemies.modCount is used as an index here and must stay below
							// enemies.size.
							if (actor == enemies.get(enemies.modCount)) {
								if (!actor.done) {
									drawTopMarker(g, actor);
								}
							}
							break;

						case 6:
							if (enemies.size > 0) {
								if (!actor.done && actor == enemies.get(enemies.modCount)) {
									drawTopMarker(g, actor);
								}
							}
							break;
						}
					}
				} else if (phase == 2) {
					switch (menuState) {
					case 1: // 选择敌人时
						if (enemyList.size > 0 && actor.selectable && !actor.friendly) {
							drawBottomMarker(g, actor);
						}
						break;

					case 2: // 选择我方英雄时
						if (enemies.size > 0 && actor.selectable && actor.friendly) {
							drawTopMarker(g, actor);
						}
						break;

					case 5:
						if (actor == enemies.get(enemies.modCount)) {
							if (!actor.done) {
								drawTopMarker(g, actor);
							}
						}
						break;
					}
				}
				break;
			}
			}// end switch
		}// end for

		render(g);

		// 画菜单

		int buttonHeight = 50;
		int buttonY = screenHeight - buttonHeight;
		drawEmptySlot(g, 1, buttonY, screenWidth - 3, buttonHeight - 4);

		int xxx = 0;
		for (int i = 0; i < 3; i++) {
			drawSlot(g, 5 + xxx, buttonY + 4 + 6, screenWidth - 14, buttonHeight - 11 - 10, i);
			// The slot matching enemies.modCount is wider. With width 128 the next x moves by 114
			// / 2 + 2 = 59, otherwise by 114 / 4 + 2 = 30.
			if (i == enemies.modCount) {
				xxx += (screenWidth - 14) * 1 / 2 + 2;
			} else {
				xxx += (screenWidth - 14) * 1 / 4 + 2;
			}

		}
		g.setClip(0, 0, screenWidth, screenHeight);

		drawQueue(g, screenWidth / 2, (groundY + cursor) / 2);

		if (phase == 3) {
			// Example: 2 turns and 3 queued actions give a ceiling of 66.
			int ceilingY = 60 + turnCount * actionQueue.size;
			// cursor grows by 80 per frame up to screenHeight - groundY. Only then does
			// contentHeight grow by 40 per frame, up to ceilingY - groundY.
			if (cursor + 80 < screenHeight - groundY) {
				// 上移速度
				cursor = cursor + 80;
			} else {
				cursor = screenHeight - groundY;
				if (contentHeight + 40 < ceilingY - groundY) {
					contentHeight = contentHeight + 40;
				} else {
					contentHeight = ceilingY - groundY;
				}

			}
		}

		if (battleUi.showingOverlay) {
			Game.overlay.draw();
		}
		if (battleUi.showingPopup) {
			battleUi.drawPopup((128 - Game.popupWidth) / 2, (Game.LSHJAVA - Game.popupHeight) / 2, Game.popupWidth, Game.popupHeight,
					Game.popupText);
		}
		if (battleUi.showingOverlay || battleUi.showingPopup) {
			if (battleUi.popupPending && battleUi.popupConfirmed) {
				battleUi.popupPending = false;
			}

			return;
		}
	}

	/**
	 * 未设置时置为默认值
	 * @param allowSkip
	 */
	private void initCursorIndex(boolean allowSkip) {
		// 0 means unset and becomes 6. Any other value is kept.
		if (cursorIndex == 0) {
			cursorIndex = 6;
		}
	}

	/**
	 * 生成以同一颜色填充的数组，长度为 size 的两倍
	 * @param alpha 透明度
	 * @param c 色彩分量
	 * @param size 有效的长度
	 * @param s
	 * @return
	 */
	private static int[] buildColorTable(int alpha, int c, int size, int s) {
		// Also stores size in the static frame field. The array holds 2 * size copies of one ARGB
		// value.
		frame = size;

		int[] wt = new int[2 * frame];

		// For alpha up to 255 the value is inverted, so after the shift the top byte is 255 -
		// alpha. For example 64 gives 0xBF000000 and 0 gives fully opaque. Larger alpha values
		// keep only their low 8 bits after the shift.
		if (alpha <= 255) {
			alpha = alpha ^ 0xFFFFFFFF;
		}

		// c is ORed in unmasked, so it must fit in the low 24 bits or it changes the alpha byte.
		c = (alpha << 24) | c;

		for (int i = 0; i < wt.length; i++) {
			wt[i] = c;
		}
		return wt;
	}

}
