package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Hero built from one row of Game.statTable. Per-level growth values in the table are in tenths,
 * so the formulas multiply by 10 and divide at the end.
 */
public final class HeroUnit extends Actor2 {

    public short[] stats;
    public int expPoints;

    public int[] equipment = new int[3];

    // Indices into stats, following the slots defined by Actor2
    public static int statMaxLevelSlot = slotDefense + 1;
    public static int statStartLevelSlot = statMaxLevelSlot + 1;
    public static int statMpSlot = statStartLevelSlot + 1;
    public static int statHpPerLevelSlot = statMpSlot + 1;
    public static int statAttackPerLevelSlot = statHpPerLevelSlot + 1;
    public static int statMagicPerLevelSlot = statAttackPerLevelSlot + 1;
    public static int statDefensePerLevelSlot = statMagicPerLevelSlot + 1;
    public static int statMpPerLevelSlot = statDefensePerLevelSlot + 1;
    public static int statAliveSlot = statMpPerLevelSlot + 1;
    public static int statWeaponTypeSlot = statAliveSlot + 1;
    public static int statSkillBaseSlot = statWeaponTypeSlot + 1;

    /**
     * Width of one hero row in Game.statTable. Every index the code reads, including the skill
     * triples, must stay below it.
     */
    public static int statCount = 31;
    public byte maxSkills = 5;
    public byte maxSkillLevel = 10;

    public String spritePath;
    public boolean isPlayerControlled;
    public boolean isSelected;

    public HeroUnit(int unitId, int startX, int startY, int startFacing) {
        isPlayerControlled = false;
        isSelected = false;
        stats = new short[statCount];

        // Ids from 1001 up are shifted so that hero 1001 reads row 0. Lower ids use the raw id as
        // the row.
        if (unitId >= 1001) {
            for (int i = 0; i < statCount; i++) {
                stats[i] = Game.statTable[(unitId - 1001) * statCount + i];
            }
        } else {
            for (int i = 0; i < statCount; i++) {
                stats[i] = Game.statTable[unitId * statCount + i];
            }
        }

        posX = startX;
        posY = startY;
        facing = startFacing;
        // The unit id, not hit points. The later checks against 1001 and the sprite and
        // name lookups all read it.
        id = unitId;
        // -1, -2 and -3 are the empty markers for slots 0, 1 and 2. ScriptData.equip maps
        // each marker back to its own slot.
        equipment = (new int[] { (-1), (-2), (-3) });
        skillList = new ObjectList();
        gutId = -1;
        element = stats[slotElement];
        // The name row follows the stat row.
        name = Game.nameTable[(unitId >= 1001 ? id - 1001 : id) * 4];
    }

    public final void createSprite(int type) {
        switch (type) {
            case 2:
                sprites = new FrameAnimator(new SpriteSheet("/hero/"
                    + Game.getSpriteName(id, 2) + ".j10"));
                spritePath = "/hero/" + Game.getSpriteName(id, 2) + ".j10";
                break;

            case 3:
                // Hero 1001 gets a fixed sheet when slot 0 holds item 105, 111 or 112, or while
                // script 36 runs. Any other equipment takes the named sheet.
                if (id == 1001
                    && (equipment[0] == 105 || equipment[0] == 111
                        || equipment[0] == 112)) {
                    sprites = new FrameAnimator(
                        new SpriteSheet("/hero/char_j_xuanyuanxue.j10"));
                    spritePath = "/hero/char_j_xuanyuanxue.j10";
                } else if (id == 1001 && Game.currentScript != null
                    && Game.currentScript.equals("/gut/36.gut")) {
                    sprites = new FrameAnimator(
                        new SpriteSheet("/hero/char_j_xuanyuanxue.j10"));
                    spritePath = "/hero/char_j_xuanyuanxue.j10";
                    currentHp = maxHp;
                } else {
                    sprites = new FrameAnimator(new SpriteSheet("/hero/"
                        + Game.getSpriteName(id, 3) + ".j10"));
                    spritePath = "/hero/" + Game.getSpriteName(id, 3) + ".j10";
                }
                break;

            default:
                System.out.println("Wrong in createUnitSprite!"
                    + " This SpriteType : " + type + " do not exist");
                break;
        }
    }

    public final int getMaxMp() {
        return maxMp;
    }

    public final void recalcStats() {
        // The level is read here; later methods compare it with skill requirements and the level
        // cap.
        level = stats[statStartLevelSlot];
        super.loadStats(stats);
        int level = this.level;

        // Each value: (base * 10 + (level - 1) * growth) / 10
        maxHp = (stats[slotHp] * 10
            + (level - 1) * stats[statHpPerLevelSlot]) / 10;
        currentHp = maxHp;

        attackPower = (stats[slotAttack] * 10
            + (level - 1) * stats[statAttackPerLevelSlot]) / 10;

        magicPower = (stats[slotMagic] * 10
            + (level - 1) * stats[statMagicPerLevelSlot]) / 10;

        defensePower = (stats[slotDefense] * 10
            + (level - 1) * stats[statDefensePerLevelSlot]) / 10;

        maxMp = (stats[statMpSlot] * 10
            + (level - 1) * stats[statMpPerLevelSlot]) / 10;

        // Must come after maxMp is computed, since it copies the new value.
        currentMp = maxMp;
    }

    public final String getName() {
        return name;
    }

    public final int getMaxLevel() {
        return stats[statMaxLevelSlot];
    }

    public final boolean isRecruitable() {
        if (stats[statAliveSlot] == 0)
            return false;
        else
            return true;
    }

    public final int getWeaponType() {
        return stats[statWeaponTypeSlot];
    }

    public final int getEquipSlot(int index) {
        return equipment[index];
    }

    // Apply an equipment bonus to 5 stats.
    public final void applyBonus(int adj[]) {
        maxHp += adj[0];
        maxMp += adj[1];
        attackPower += adj[2];
        magicPower += adj[3];
        defensePower += adj[4];

        if (currentHp > maxHp)
            currentHp = maxHp;
        if (currentMp > maxMp)
            currentMp = maxMp;
    }

    public final void addSkill(int skillId, int skillLevel, int skillExp) {
        // The first skill of an id wins. A repeated id is dropped, and its level and exp are not
        // updated.
        for (int i = 0; i < skillList.size; i++) {
            if (((int[]) skillList.get(i))[0] == skillId)
                return; // already has this skill, no duplicate
        }

        int effect[] = new int[3];
        effect[0] = skillId;
        effect[1] = skillLevel;
        effect[2] = skillExp;
        skillList.add(effect);
    }

    // Learn the skills whose required level has been reached,
    // stopping at the first one that is not.
    public final void learnSkills() {
        for (int i = 0; i < maxSkills; i++) {
            if (level < stats[statSkillBaseSlot + i * 3])
                break; // below the required level, stop

            int[] skill = new int[3];
            skill[0] = stats[statSkillBaseSlot + i * 3 + 1]; // type ID
            skill[1] = stats[statSkillBaseSlot + i * 3 + 2]; // skill level
            skill[2] = 0; // usage counter starts at 0
            skillList.add(skill);
        }
    }

    // Learn further skills unlocked by the current level.
    private void learnNewSkills() {
        if (skillList.size >= maxSkills)
            return;

        for (int i = skillList.size; i < maxSkills; i++) {
            if (level < stats[statSkillBaseSlot + i * 3])
                break; // below the required level, stop

            int[] newSkill = new int[3];
            newSkill[0] = stats[statSkillBaseSlot + i * 3 + 1];
            newSkill[1] = stats[statSkillBaseSlot + i * 3 + 2];
            newSkill[2] = 0;
            skillList.add(newSkill);
        }
    }

    // Increment usage counter for skill at the given index.
    // Skill type ID 29 and skills at max level do not progress.
    public final void addSkillProgress(int skillIndex, int amount) {
        int[] skill = (int[]) skillList.get(skillIndex);
        if (skill[0] == 29)
            return;
        if (skill[1] >= maxSkillLevel)
            return;
        skill[2] += amount;
    }

    // Level up every skill with enough usage; returns a message
    // for each upgraded skill (null for the others).
    public final String[] describeUpgrades() {
        String[] upgrades = new String[skillList.size];

        for (int i = 0; i < skillList.size; i++) {
            int[] skill = (int[]) skillList.get(i);
            if (skill[1] >= maxSkillLevel)
                continue;
            if (skill[2] < Game.skillTable.getExp(i,
                ((int[]) skillList.get(i))[0], skill[1]))
                continue; // not ready to level up

            // Leftover usage is dropped. A counter of 15 against a threshold of 10 becomes 0, not
            // 5.
            skill[2] = 0; // reset usage counter
            skill[1]++; // increment skill level

            // Clamp to max level
            if (skill[1] >= maxSkillLevel) {
                skill[1] = maxSkillLevel;
                skill[2] = 0;
            }


            upgrades[i] = Game.skillTable.getText(skill[0]) + "升级到" + skill[1] + "级！";
        }

        return upgrades;
    }

    /**
     * Gains at most one level per call. Exp beyond the threshold is discarded, and the method
     * returns null when no level is gained.
     */
    public final String addExperience(int exp) {
        expPoints += exp;

        if (canLevelUp()) {
            // Level 30 is a cap until unlock 6. Exp is pinned at the threshold, (4 * 900 + 60) * 6
            // / 10 = 2196, so canLevelUp stays true and every later call stops here until the
            // unlock.
            if (level == 30 && !Game.isUnlocked(6)) {
                expPoints = expForNextLevel(); // stay capped until allowed
                return null;
            }

            expPoints = 0;
            level++; // level up

            applyLevelStats();

            // Hero 1001's level is mirrored into Game.playerLevel.
            if (id == 1001)
                Game.playerLevel = level;

            return getName() + "升级到" + level + "级！";
        }

        return null;
    }

    public final boolean canLevelUp() {
        if (expPoints >= expForNextLevel())
            return true;
        else
            return false;
    }

    /**
     * Multiplying by 6 before dividing by 10 keeps integer precision. Level 1 needs 384 / 10 = 38,
     * and level 5 needs 960 / 10 = 96.
     */
    public final int expForNextLevel() {
        return (4 * level * level + 60) * 6 / 10;
    }

    /**
     * Order matters. Base values are rebuilt first, then skills and equipment are layered on, and
     * HP and MP are refilled last so a level up ends full.
     */
    private void applyLevelStats() {
        int level = this.level;

        maxHp = (stats[slotHp] * 10
            + (level - 1) * stats[statHpPerLevelSlot]) / 10;
        currentHp = maxHp;
        attackPower = (stats[slotAttack] * 10
            + (level - 1) * stats[statAttackPerLevelSlot]) / 10;
        magicPower = (stats[slotMagic] * 10
            + (level - 1) * stats[statMagicPerLevelSlot]) / 10;
        defensePower = (stats[slotDefense] * 10
            + (level - 1) * stats[statDefensePerLevelSlot]) / 10;
        maxMp = (stats[statMpSlot] * 10
            + (level - 1) * stats[statMpPerLevelSlot]) / 10;
        currentMp = maxMp;

        learnNewSkills();
        rebindEquipment();

        currentHp = maxHp;
        currentMp = maxMp;
    }

    /**
     * Slots are reset to their empty markers before the saved items are reapplied. getDelta then
     * subtracts nothing, and each item's full bonus lands on the fresh base values. Reapplying
     * without the reset would give a zero delta, and the bonus would be lost. An empty saved slot
     * gives a zero delta and its marker again.
     */
    private void rebindEquipment() {
        int[] saved = new int[equipment.length];
        for (int i = 0; i < equipment.length; i++)
            saved[i] = equipment[i];

        equipment = (new int[] { -1, -2, -3 });

        Game.equipTable.equip(saved[0], this);
        Game.equipTable.equip(saved[1], this);
        Game.equipTable.equip(saved[2], this);
    }

    // Apply an item effect. Returns healing amount for heal effects.
    public final int applyItemEffect(int effect[]) {
        int healAmount = 0;

        switch (effect[0]) {
            case 1: // heal: flat (effect[1]==1) or percent
                if (effect[1] == 1) {
                    currentHp += effect[2];
                    healAmount = effect[2];
                } else {
                    currentHp += maxHp * effect[2] / 100;
                    healAmount = maxHp * effect[2] / 100;
                }
                // What goes past the maximum is not healed.
                if (currentHp >= maxHp) {
                    healAmount -= currentHp - maxHp;
                    currentHp = maxHp;
                }
                break;

            case 2: // flat or percent
                if (effect[1] == 1)
                    maxHp += effect[2];
                else
                    maxHp += maxHp * effect[2] / 100;
                break;

            case 3: // flat or percent, capped
                if (effect[1] == 1)
                    currentMp += effect[2];
                else
                    currentMp += maxMp * effect[2] / 100;
                if (currentMp >= maxMp)
                    currentMp = maxMp;
                break;

            case 4: // flat or percent
                if (effect[1] == 1)
                    maxMp += effect[2];
                else
                    maxMp += maxMp * effect[2] / 100;
                break;
        }

        return healAmount / 10;
    }

    public final void update() {
    }

    public final void draw(Graphics g) {
        // Hero 1001 is drawn 5 px higher while Game.showMarkers is set.
        if (Game.showMarkers && id == 1001)
            sprites.draw(g,
                posX - map.cameraX,
                posY - map.cameraY - 5);
        else
            sprites.draw(g,
                posX - map.cameraX,
                posY - map.cameraY);

        // Action 14 keeps whatever sequence is playing. Other actions switch to the sequence id
        // held in sequenceId.
        if (state != 14)
            sprites.setSequence(sequenceId, (byte) 0);

        sprites.updateFrame();
        // A finished animation falls back to action 0.
        if (sprites.isFinished())
            state = 0;

        // Called after updateFrame, so a sequence chosen here shows on the next frame.
        setState(state);
    }

    /**
     * sequenceId is the sequence: the action's offset plus facing, which the constructor sets from
     * startFacing. Actions not listed leave sequenceId unchanged.
     */
    public final void setState(int action) {
        state = action;

        switch (action) {
            case 0:
                sequenceId = 0 + facing;
                break;

            case 1:
                sequenceId = 4 + facing;
                break;

            case 12:
                sequenceId = 0 + facing;
                break;

            case 14:
                break;

            case 16:
                sequenceId = 8 + facing;
                break;

            case 17:
                sequenceId = 13 + facing;
                break;
        }
    }
}
