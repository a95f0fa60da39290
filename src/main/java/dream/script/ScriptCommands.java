package dream.script;

public final class ScriptCommands {
    public short mapWidth;
    public byte mapTileSize;
    public byte spriteCount;
    public byte layerCount;
    public short[][] tileData;
    public String[][] tileNames;
    public byte[][] collisionData;
    public short[][] heightData;
    public short[][] regionData;
    public String[][] regionNames;
    public static final String[] conditionOperators = { "&&", "!" };

    static {
        String[] ifCommands = {
                "ifTaskComplete", "ifTaskCompleteInAnotherFile", "ifNpcCollidesMap",
                "ifTeamSize", "ifNpcInTeam", "ifHasItem", "ifNpcTrigger",
                "ifSelectWindow", "ifLatestTask", "ifNpcAction", "ifQueryCharge"
        };
        String[] actionCommands = {
                "readScript", "readMap", "createNpc", "setNpcPatrol", "setNpcDialog",
                "playGut", "setNpcAction", "readText", "openSaveWindow", "openShopWindow",
                "openSelectWindow", "playMusic", "openChargeWindow", "setLoadingTip",
                "setFlyingLicence", "setFightShopList", "setAppear"
        };
    }
}
