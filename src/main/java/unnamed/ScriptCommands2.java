package unnamed;

/**
 * None of the array fields are allocated here, so they stay null until assigned elsewhere.
 */
public final class ScriptCommands2 {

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

    /**
     * final fixes only the reference. The array's elements can still be reassigned.
     */
    public static final String conditionOperators[] = {
        "&&", "!",
    };

    static {
        String conditionNames[] = {
            "ifTaskComplete", "ifTaskCompleteInAnotherFile", "ifNpcCollidesMap",
            "ifTeamSize", "ifNpcInTeam", "ifHasItem",
            "ifNpcTrigger", "ifSelectWindow", "ifLatestTask",
            "ifNpcAction", "ifQueryCharge",
        };

        String commandNames[] = {
            "readScript", "readMap", "createNpc",
            "setNpcPatrol", "setNpcDialog", "playGut",
            "setNpcAction", "readText", "openSaveWindow",
            "openShopWindow", "openSelectWindow", "playMusic",
            "openChargeWindow", "setLoadingTip", "setFlyingLicence",
            "setFightShopList", "setAppear",
        };
    }
}
