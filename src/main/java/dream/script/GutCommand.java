/*
 * Plain data record for one script command: its id, a group and a command index within that group,
 * the argument text, the ids it requires and a slot. A static block lays out the command names in
 * four groups.
 */
package dream.script;

public final class GutCommand
{

public short id;

public byte group;

public short command;

public String args;

public short[] requires;

public int slot;

static
{
  // Four rows of 7, 13, 12 and 12 names, the same group sizes load uses when it splits a command
  // number into a group and an index within that group.
  String commandNames[][] = {
          {
                  "bindCameraWith", "setCamera", "moveCamera", "cameraQuake",
                  "setMapTileLayerColor", "restoreMapTileLayerColor",
                  "flushScreen"},
          {
                  "createNpc", "delNpc", "setNpcAction", "setNpcLocation",
                  "moveNpc", "setNpcPopFace", "addItem", "removeItem",
                  "equipItem", "unEquipItem", "addNpcSkill", "addGroup",
                  "removeGroup"},
          {
                  "startRealWar", "teachInitWar", "teachEndWar", "teachAttack",
                  "teachBeAttacked", "teachUseItem", "teachDefend", "teachDie",
                  "teachWarSelectBaseAction", "teachWarSelectSkillAction",
                  "teachWarSelectItemAction", "teachWarSetObject"},
          {
                  "wait", "openPopWindow", "openDialogWindow", "openSaveWindow",
                  "setFrontColor", "restoreFrontColor", "paintString",
                  "openChargeWindow", "playEnd", "setLoadingTip", "playMusic",
                  "setAppear"}};
}

}
