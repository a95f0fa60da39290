/*
 * Holds one script entry: an id, a run mode, a state and an active branch, plus parallel two-level
 * arrays of condition codes, arguments and operators, and of action codes, states and arguments.
 * The operator list is public. The condition and command name lists exist only as locals inside
 * the static initializer.
 */
package unnamed;

public final class ScriptCommands2 {

    public short id;
    public byte runMode;
    public byte state;
    public byte activeBranch;
    public short[][] condCodes;
    public String[][] condArgs;
    public byte[][] condOps;
    public short[][] actionCodes;

    public short[][] actionStates;
    public String[][] actionArgs;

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
