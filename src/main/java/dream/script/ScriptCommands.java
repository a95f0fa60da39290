/*
 * Holds one script's data in public fields: an id, a run mode, a state and an active-branch index,
 * plus two-level arrays of condition codes, arguments and operator bytes and of action codes,
 * states and arguments.
 */
package dream.script;

public final class ScriptCommands {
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
    /**
     * The two operator spellings, "&&" and "!", kept as a fixed public table that condition lists
     * can be written with.
     */
    public static final String[] conditionOperators = { "&&", "!" };

    static {
        // Names of the condition commands and the action commands, held as arrays local to this
        // initializer block.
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
