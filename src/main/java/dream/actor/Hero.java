/*
 * Holds one party hero whose base stats, growth rates, level cap, reborn flag, equipment type and
 * learnable-skill table all come from one row of the game's stat table, picked by id (ids from
 * 1001 up are offset by 1001). The constructor binds that row, and calcStats then derives current
 * stats from it for the level held in modelId; addExp later raises the level, rebuilds those
 * stats, learns new skills and re-equips gear. Skills are kept as int triples {id, level, exp}.
 * draw and onStateChange share variant and hitCount to choose and advance the animation sequence.
 */
package dream.actor;

import app.map.Animator;
import app.map.ObjectList;
import app.map.SpriteSheet;

import dream.map.MapView;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor {

	/**
	 * Shared with Actor.stats in the constructor; the static slot indices below address fields
	 * that follow INDEX_LUCK in this row.
	 */
	private short[] statRow;
	private static int maxLevelSlot = INDEX_LUCK + 1;
	private static int levelSlot = maxLevelSlot + 1;
	private static int mpBaseSlot = levelSlot + 1;	
	private static int hpGrowthSlot = mpBaseSlot + 1;
	private static int attackGrowthSlot = hpGrowthSlot + 1;
	private static int defenseGrowthSlot = attackGrowthSlot + 1;
	private static int speedGrowthSlot = defenseGrowthSlot + 1;
	private static int mpGrowthSlot = speedGrowthSlot + 1;
	private static int rebornSlot = mpGrowthSlot + 1;
	private static int equipTypeSlot = rebornSlot + 1;
	private static int reservedSlot = equipTypeSlot + 1;
	/**
	 * From here the row holds triplets of (required level, skill id, starting level), one per
	 * learnable skill, read up to skillLimit entries.
	 */
	private static int skillTableSlot = reservedSlot + 1;
	
	public int expPoints;
	public int[] equipped; // equipment slots
	private byte skillLimit;
	private byte maxSkillLevel;
	private String modelPath;
	public boolean selected;
	public boolean visible;

	public Hero(int id, int xPos, int yPos, int facing) {
		selected = false;
		visible = false;
		equipped = new int[3];
		skillLimit = 5;
		maxSkillLevel = 10;
		
		if (id >= 1001){
			// Ids of 1001 and up use the same table as ids from 0, so hero 1001 reads row 0.
			statRow = dream.Game.statTable[id-1001];
		} else {
			statRow = dream.Game.statTable[id];
		}
			
		posX = xPos;
		posY = yPos;
		// The facing is kept in speed and later added to each animation base in onStateChange to
		// pick the directional sequence.
		speed = facing;
		this.id = id;
		// Replaces the array made above; the distinct negative values mark each slot as empty.
		equipped = new int[] {-1, -2, -3};
		skills = new ObjectList();
		stats = statRow;
		lastTarget = -1;
	}

	/**
	 * Model types 2 and 3 build the sprite path from spriteName; any other value leaves sprite and
	 * modelPath unchanged.
	 */
	public final void loadSprite(int modelType) {
		switch (modelType) {
		case 2:
			sprite = new Animator(new SpriteSheet((new StringBuffer("/hero/")).append(dream.Game.spriteName(id, 2))
					.append(".j10").toString()));
			modelPath = (new StringBuffer("/hero/")).append(dream.Game.spriteName(id, 2)).append(".j10")
					.toString();
			break;

		case 3:
			// Hero 1001 swaps to a fixed sprite sheet when the first equipment slot holds item
			// 105, 111 or 112, ahead of the normal lookup.
			if (id == 1001
					&& (equipped[0] == 105 || equipped[0] == 111 || equipped[0] == 112)) {
				sprite = new Animator(new SpriteSheet("/hero/char_j_xuanyuanxue.j10"));
				modelPath = "/hero/char_j_xuanyuanxue.j10";
				return;
			}
			// The same sheet is also forced while a particular script is running, and there maxHp
			// is reset to hp.
			if (id == 1001 && dream.Game.currentScript != null && dream.Game.currentScript.equals("/gut/36.gut")) {
				sprite = new Animator(new SpriteSheet("/hero/char_j_xuanyuanxue.j10"));
				modelPath = "/hero/char_j_xuanyuanxue.j10";
				maxHp = hp;
				return;
			}
			sprite = new Animator(new SpriteSheet((new StringBuffer("/hero/")).append(dream.Game.spriteName(id, 3))
					.append(".j10").toString()));
			modelPath = (new StringBuffer("/hero/")).append(dream.Game.spriteName(id, 3)).append(".j10")
					.toString();
			break;
		}
	}

	/**
	 * Gets the j10 sprite path for this hero.
	 * @uml.property  name="modelPath"
	 */
	public final String getModelPath() {
		return modelPath;
	}

	/**
	 * @uml.property  name="mp"
	 */
	public final int getMp() {
		return mp;
	}

	/**
	 * Calculates hero stats based on the stat table and current level.
	 */
	public final void calcStats() {
		// The level is read from the row before super.loadStats, and each stat below is base*10
		// plus (level-1)*growth, divided by 10: base 50, growth 25, level 5 gives (500+100)/10 =
		// 60.
		modelId = statRow[levelSlot];
		super.loadStats(statRow);
		
		// Growth values are stored in tenths.
		hp = ((statRow[INDEX_HP]*10) + ((modelId - 1) * (statRow[hpGrowthSlot]))) / 10;
		// maxHp and exp start equal to hp and mp; elsewhere they are clamped so they never exceed
		// hp and mp.
		maxHp = hp;
		agility = ((statRow[INDEX_AGILITY]*10) + ((modelId - 1) * (statRow[attackGrowthSlot]))) / 10;
		intellect = ((statRow[INDEX_INTELLECT]*10) + ((modelId - 1) * (statRow[defenseGrowthSlot]))) / 10;
		luck = ((statRow[INDEX_LUCK]*10) + ((modelId - 1) * (statRow[speedGrowthSlot]))) / 10;
		mp = ((statRow[mpBaseSlot]*10) + ((modelId - 1) * (statRow[mpGrowthSlot]))) / 10;
		exp = mp;

	}

	/**
	 * Gets the hero's name.
	 */
	public final String getName() {
		return dream.Game.nameTable[id >= 1001 ? id - 1001 : id][0];
	}

	public final int getMaxLevel() {
		return statRow[maxLevelSlot];
	}

	public final boolean canReborn() {
		if (statRow[rebornSlot] == 0) {
			return false;
		} else {
			return true;
		}
	}
	
	public final int getEquipType(){
		return statRow[equipTypeSlot];
	}

	public final int getEquipped(int slot) {
		return equipped[slot];
	}

	/**
	 * Factors are ordered hp, mp, agility, intellect, luck; after they are added, maxHp and exp
	 * are pulled down if they now exceed hp and mp.
	 */
	public final void addStats(int[] statFactors) {
		hp += statFactors[0];
		mp += statFactors[1];
		agility += statFactors[2];
		intellect += statFactors[3];
		luck += statFactors[4];
		if (maxHp > hp) {
			maxHp = hp;
		}
		if (exp > mp) {
			exp = mp;
		}
	}

	/**
	 * A skill whose id is already listed is ignored, so repeated calls do not duplicate it.
	 */
	public final void addSkill(int skillId, int skillLevel, int skillExp) {
		for (int i = 0; i < skills.size(); i++) {
			if (((int[]) skills.get(i))[0] == skillId) {
				return;
			}
		}

		int newSkill[] = new int[3];
		newSkill[0] = skillId;
		newSkill[1] = skillLevel;
		newSkill[2] = 0;
		skills.add(newSkill);
	}

	/**
	 * Stops at the first triplet whose required level is above the current level, so the table
	 * must be sorted by required level.
	 */
	public final void learnSkills() {
		for (int i = 0; i < skillLimit; i++) {
			if (modelId < statRow[skillTableSlot + i * 3]) {
				break;
			}

			int newSkill[] = new int[3];
			newSkill[0] = statRow[skillTableSlot + i * 3 + 1];
			newSkill[1] = statRow[skillTableSlot + i * 3 + 2];
			newSkill[2] = 0;
			skills.add(newSkill);
		}

	}

	public final void addSkillExp(int skillIndex, int expGain) {
		int skill[] = (int[])skills.get(skillIndex);
		// Skill 29 never gains experience, and neither does a skill already at maxSkillLevel.
		if (skill[0] == 29) {
			return;
		}
		if (skill[1] >= (int) maxSkillLevel) {
			return;
		}
		skill[2] += expGain;
	}

	/**
	 * The returned array has one entry per skill; entries stay null for skills that did not level,
	 * so callers must skip nulls.
	 */
	public final String[] levelUpSkills() {
		String levelUpText[] = new String[skills.size()];
		for (int i = 0; i < skills.size(); i++) {
			int[] skill;
			if ((skill = ((int[]) skills.get(i)))[1] >= (int) maxSkillLevel) {
				continue;
			}
			// Each skill rises at most one level per call, and its experience restarts at zero
			// whether or not it exceeded the requirement.
			if (skill[2] < dream.Game.skillData.requiredExp(i, ((int[]) skills.get(i))[0], skill[1])) {
				continue;
			}
			skill[2] = 0;
			skill[1]++;
			if (skill[1] >= (int) maxSkillLevel) {
				skill[1] = 10;
				skill[2] = 0;
			}
			levelUpText[i] = (new StringBuffer(String.valueOf(dream.Game.skillData.skillName(skill[0])))).append("升级到").append("").append(skill[1]).append("级！").toString();
		}

		return levelUpText;
	}

	/**
	 * Returns the level-up message, or null when no level was gained; at most one level is gained
	 * per call and any surplus experience is dropped.
	 */
	public final String addExp(int expGain) {
		expPoints += expGain;
		if (canLevelUp()) { //Has enough exp for level up?
			// At level 30, until unlock 6 is set, experience is held exactly at the threshold so
			// canLevelUp keeps reporting true without a level change.
			if (modelId == 30 && !dream.Game.isUnlocked(6)) {
				expPoints = expToNextLevel();
				return null;
			}
			expPoints = 0;
			modelId++;

			//Recalculate stats for the new level
			hp = ((statRow[INDEX_HP]*10) + ((modelId - 1) * (statRow[hpGrowthSlot]))) / 10;
			maxHp = hp;
			agility = ((statRow[INDEX_AGILITY]*10) + ((modelId - 1) * (statRow[attackGrowthSlot]))) / 10;
			intellect = ((statRow[INDEX_INTELLECT]*10) + ((modelId - 1) * (statRow[defenseGrowthSlot]))) / 10;
			luck = ((statRow[INDEX_LUCK]*10) + ((modelId - 1) * (statRow[speedGrowthSlot]))) / 10;
			mp = ((statRow[mpBaseSlot]*10) + ((modelId - 1) * (statRow[mpGrowthSlot]))) / 10;
			exp = mp;
			//Add new skills if enough for level up
			if (skills.size() < skillLimit) {
				// Resumes the skill table at the current skill count, so each triplet is learned
				// once provided the list grew only through this table.
				for (int i = skills.size(); i < skillLimit; i++) {
					if (modelId < statRow[skillTableSlot + i * 3]) {
						break;
					}

					int newSkill[] = new int[3];
					newSkill[0] = statRow[skillTableSlot + i * 3 + 1];
					newSkill[1] = statRow[skillTableSlot + i * 3 + 2];
					newSkill[2] = 0;
					skills.add(newSkill);
				}

			}
			
			//Take off the equipment and equip it again
			int[] prevEquip = new int[equipped.length];
			for (int i = 0; i < equipped.length; i++) {
				prevEquip[i] = equipped[i];
			}
			// Slots are emptied and each previous item is passed back through inventory.equip
			// after the stats were rebuilt from the table; maxHp and exp are then reset to full.
			equipped = (new int[] {-1, -2, -3});
			dream.Game.inventory.equip(prevEquip[0], this);
			dream.Game.inventory.equip(prevEquip[1], this);
			dream.Game.inventory.equip(prevEquip[2], this);
			maxHp = hp;
			exp = mp;
			
			// Hero 1001's level is mirrored into the shared game state.
			if (id == 1001) {
				dream.Game.heroLevel = modelId;
			}
			
			return (new StringBuffer(String.valueOf(getName()))).append("升级到").append(modelId).append("级！").toString();
		} else {
			return null;
		}
	}

	/**
	 * Has enough exp for level up?
	 */
	public final boolean canLevelUp() {
		if (expPoints >= expToNextLevel()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Calculates exp required for level-up.
	 * @return The amount of exp.
	 */
	public final int expToNextLevel() {
		// Level 1 needs (4+60)*6/10 = 38; level 5 needs (100+60)*6/10 = 96.
		return ((modelId*modelId*4)+60)*6/10;
	}

	// supplyData[1] == 1: absolute amount, otherwise percent
	public final int applySupply(int[] supplyData) {
		// Only type 1 sets result, so types 2 to 4 return 0.
		int result = 0;
		
		// Types: 1 raises maxHp, 2 raises hp, 3 raises exp capped at mp, 4 raises mp; percentages
		// are taken of hp or mp.
		switch (supplyData[0]) {
			case 1:
				if (supplyData[1] == 1) {
					maxHp = maxHp + supplyData[2];
					result = supplyData[2];
				} else {
					maxHp = maxHp + (hp * supplyData[2]) / 100;
					result = hp * supplyData[2] / 100;
				}
				// what goes past the maximum is not healed
				if (maxHp >= hp) {
					// Example: hp 200, maxHp 150, 50 percent adds 100 to reach 250; the 50
					// overflow is subtracted, maxHp becomes 200, and 50/10 = 5 is returned.
					result -= maxHp - hp;
					maxHp = hp;
				}
				break;

			case 2:
				if (supplyData[1] == 1) {
					hp = hp + supplyData[2];
					break;
				}
				hp = hp + ((hp * supplyData[2]) / 100);
				break; 

			case 3:
				if (supplyData[1] == 1) {
					exp = exp + supplyData[2];
				} else {
					exp = exp + ((mp * supplyData[2]) / 100);
				}
				
				if (exp >= mp) {
					exp = mp;
				}
				break;

			case 4:
				if (supplyData[1] == 1) {
					mp = mp + supplyData[2];
					break;
				}
				mp = mp + ((mp * supplyData[2]) / 100);
				break;
		}
		
		return (result / 10);
	}

	public final void update() {
	}

	public final void draw(Graphics g) {
		if (dream.Game.heroLifted && id == 1001) {
			// While heroLifted is set, hero 1001 is drawn 5 pixels higher.
			sprite.draw(g, posX - MapView.cameraX, (posY - MapView.cameraY) - 5);
		} else {
			sprite.draw(g, posX - MapView.cameraX, posY - MapView.cameraY);
		}
		// Variant 14 keeps whatever sequence is already set; other variants re-apply hitCount
		// every frame, and a finished animation falls back to variant 0.
		if (variant != 14) { 
			sprite.setSequence(hitCount, (byte) 0);
		}
		sprite.advance();
		if (sprite.isFinished()) {
			variant = 0;
		}
		onStateChange(variant);
	}

	/**
	 * Sets hero's sprite animation.
	 * @param variant The animation type.
	 */
	public final void onStateChange(int variant) {
		this.variant = variant; 
		// Sequence blocks start at 0, 4, 8 and 13 and are offset by the facing; variant 14 and
		// unlisted variants leave hitCount as it was.
		switch (variant) {
		case 0:
			hitCount = 0 + speed;
			break;
		case 1:
			hitCount = 4 + speed;
			break;
		case 12:
			hitCount = 0 + speed;
			break;
		case 14:
			break;
		case 16:
			hitCount = 8 + speed;
			break;
		case 17:
			hitCount = 13 + speed;
			break;
		}
	}
}
