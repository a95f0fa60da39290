/*
 * Holds one script command record: its id, command code, group, argument text, required ids and a
 * wait id.
 */
package unnamed;

public final class ScriptCommands {

	public short id;

	public short command;

	public byte group;

	public String args;

	public short[] requires;

	public int waitId;

	static {
		// The command names fall into four groups: camera and screen effects; NPCs, items and
		// party groups; battle start and tutorial steps; and waits, windows, text, music and
		// loading.
		String commandNames[][] = {

		{ "bindCameraWith", "setCamera", "moveCamera", "cameraQuake",
				"setMapTileLayerColor", "restoreMapTileLayerColor", "flushScreen",

		}, { "createNpc", "delNpc", "setNpcAction", "setNpcLocation", "moveNpc",
				"setNpcPopFace", "addItem", "removeItem", "equipItem",
				"unEquipItem", "addNpcSkill", "addGroup", "removeGroup" },
				{ "startRealWar", "teachInitWar", "teachEndWar", "teachAttack",
						"teachBeAttacked", "teachUseItem", "teachDefend",
						"teachDie", "teachWarSelectBaseAction",
						"teachWarSelectSkillAction", "teachWarSelectItemAction",
						"teachWarSetObject" },
				{ "wait", "openPopWindow", "openDialogWindow", "openSaveWindow",
						"setFrontColor", "restoreFrontColor", "paintString",
						"openChargeWindow", "playEnd", "setLoadingTip",
						"playMusic", "setAppear" } };
	}

}
