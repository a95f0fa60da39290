package unnamed;

/**
 * None of the array fields are allocated here, so they stay null until assigned elsewhere.
 */
public final class ScriptCommands2 {

    public short version;
    public byte type;
    public byte count;
    public byte size;
    public short[][] commandArgs;
    public String[][] stringArgs;
    public byte[][] argTypes;
    public short[][] jumpTargets;

    public short[][] conditions;
    public String[][] texts;

    /**
     * final fixes only the reference. The array's elements can still be reassigned.
     */
    public static final String LOGIC_OPERATORS[] = {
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
