/*
 * Parses a script resource of two-byte little-endian characters into tasks and runs them against a
 * ScriptExecutor host; each task holds one or more branches, and each branch pairs a list of
 * conditions with a list of actions. loadScript builds the task list, then picks up or creates the
 * GutData entry for that script path. It then drops one-shot tasks already finished and runs
 * runMode 0 tasks to the end at once. After that, tick evaluates idle tasks and moves active ones
 * forward one command per call. Completion is kept as a byte per task id in currentState.flags,
 * found by binary search over sorted ids, and saveState/loadState write and read every GutData
 * entry as one record.
 */
package dream.script;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import unnamed.*;

/**
 * 解析并执行任务脚本，进度保存在 RMS 中
 */
public final class ScriptRunner {
	/**
	 * Receives every condition query and action command; setHost must be called before loadScript,
	 * because runPending may already query and drive it.
	 */
	private ScriptExecutor host;
	/**
	 * Tasks of the currently loaded script, rebuilt by each loadScript and shrunk as one-shot and
	 * runMode 0 tasks are removed.
	 */
	private ObjectList tasks;
	/**
	 * One GutData per script path loaded or restored; saveState writes the whole list, so flags of
	 * earlier scripts survive a script change.
	 */
	private ObjectList states = new ObjectList();
	/**
	 * Entry for the loaded script; getFlag, setFlag and findVarIndex all work on it, and
	 * checkStateVar swaps it briefly.
	 */
	private GutData currentState;
	/**
	 * True only while tick is looping, so saveState and the map change action know a task is
	 * mid-run.
	 */
	private boolean running;
	/**
	 * Id and branch+1 of the task tick is handling; branch+1 is used because a flag of 0 means the
	 * task is not done.
	 */
	private int currentTask, currentFlag;

	/**
	 * Ensures the record store holds three records before any saveState or loadState uses record
	 * ids 1 to 3.
	 */
	public ScriptRunner(int n) {
		createStore(3);
	}

	public final void setHost(ScriptExecutor host) {
		this.host = host;
	}

	/**
	 * Parses with a mode state machine: 3 waits for [task], 0 reads "id,runMode" header lines, 1
	 * reads conditions until [do], 2 reads actions until [if] opens another branch or [end] closes
	 * the task. Lines are trimmed and lowercased, and blank or // lines are skipped.
	 */
	public final void loadScript(String name) {
		tasks = new ObjectList();
		running = false;
		DataInputStream in = null;

		try {
			byte[] data = Tools.readResource(name);
			int lineCount = 0;

			// Counts carriage-return units two bytes at a time to learn how many lines the loop
			// below must read.
			for (int pos = 0; pos < data.length; pos += 2) {
				if (TextParser.readShortLE(data, pos) == '\r') {
					++lineCount;
				}
			}

			(in = new DataInputStream(new ByteArrayInputStream(data))).skip(2L);
			ScriptCommands2 task = null;
			ObjectList condOps = new ObjectList();
			ObjectList condCodes = new ObjectList();
			ObjectList condArgs = new ObjectList();
			ObjectList actionCodes = new ObjectList();
			ObjectList actionArgs = new ObjectList();
			ObjectList allCondOps = new ObjectList();
			ObjectList allCondCodes = new ObjectList();
			ObjectList allCondArgs = new ObjectList();
			ObjectList allActionCodes = new ObjectList();
			ObjectList allActionArgs = new ObjectList();
			int mode = 3;

			for (int line = 0; line < lineCount; ++line) {
				String text;
				if ((text = Tools.readCsvLine(in, null)[0].trim().toLowerCase()).startsWith("//") || text.length() == 0) {
					continue;
				}

				switch (mode) {
				case 0: {
					if (text.startsWith("[if]")) {
						mode = 1;
					} else {
						// Text before a trailing // comment is split on commas, so "12,1" gives id
						// 12 and runMode 1.
						int[] header = TextParser.splitInts(TextParser.splitLimit(text, "//", -1)[0], ",");
						task.id = (short) header[0];
						task.runMode = (byte) header[1];
					}
					break;
				}
				case 1: {
					if (text.startsWith("[do]")) {
						mode = 2;
						allCondOps.add(condOps);
						allCondCodes.add(condCodes);
						allCondArgs.add(condArgs);
						break;
					}

					int op = 0;

					// An operator prefix found at index k above 0 is stored as k; checkConditions
					// treats 1 as negation.
					for (int k = 0; k < ScriptCommands2.conditionOperators.length; ++k) {
						if (text.startsWith(ScriptCommands2.conditionOperators[k])) {
							op = k;
							condOps.add(new Byte((byte) op));
							break;
						}
					}

					if (op == 0) {
						condOps.add(new Byte((byte) 0));
					}

					// With a matched operator its text is cut off, so the numeric code starts
					// right after it; otherwise the code starts at column 0.
					int prefixLength;
					if (op == 0) {
						prefixLength = 0;
					} else {
						prefixLength = ScriptCommands2.conditionOperators[op].length();
					}

					int open = text.indexOf("(");
					String code;
					// Condition codes are 0 to 10; the argument is the text between the first "("
					// and the next ")", so "5(3,1)" yields code 5 and argument "3,1".
					if (Integer.parseInt(code = text.substring(prefixLength, open).trim()) <= 10) {
						condCodes.add(new Short(Short.parseShort(code)));
					}

					int argStart = open + 1;
					condArgs.add(text.substring(argStart, text.indexOf(")", argStart)).trim());
					break;
				}
				case 2: {
					if (!text.startsWith("[end]") && !text.startsWith("[if]")) {
						int open = text.indexOf("(");
						String code;
						// Action codes 11 to 27 are stored minus 11, so "11(x)" becomes action 0
						// (changeMap) and "27(1,2)" becomes 16 (setAppear), matching runStep's
						// cases.
						if (Integer.parseInt(code = text.substring(0, open).trim()) > 10 && Integer.parseInt(code) <= 27) {
							actionCodes.add(new Short((short) (Short.parseShort(code) - 10 - 1)));
						}

						int argStart = open + 1;
						actionArgs.add(text.substring(argStart, text.indexOf(")", argStart)).trim());
						break;
					}

					// The finished branch's lists are already held by the all* lists, so new lists
					// are made instead of clearing these ones.
					allActionCodes.add(actionCodes);
					allActionArgs.add(actionArgs);
					condOps = new ObjectList();
					condCodes = new ObjectList();
					condArgs = new ObjectList();
					actionCodes = new ObjectList();
					actionArgs = new ObjectList();
					// On [end] the nested lists become the task's arrays, and actionStates gets
					// the same shape as actionCodes, every entry 0 for not started.
					if (text.startsWith("[end]")) {
						mode = 3;
						task.condOps = new byte[allCondOps.size][];

						for (int j = 0; j < task.condOps.length; ++j) {
							ObjectList list = (ObjectList) allCondOps.get(j);
							task.condOps[j] = new byte[list.size];

							for (int k = 0; k < task.condOps[j].length; ++k) {
								task.condOps[j][k] = ((Byte) list.get(k)).byteValue();
							}
						}

						task.condCodes = new short[allCondCodes.size][];

						for (int j = 0; j < task.condCodes.length; ++j) {
							ObjectList list = (ObjectList) allCondCodes.get(j);
							task.condCodes[j] = new short[list.size];

							for (int k = 0; k < task.condCodes[j].length; ++k) {
								task.condCodes[j][k] = ((Short) list.get(k)).shortValue();
							}
						}

						task.condArgs = new String[allCondArgs.size][];

						for (int j = 0; j < task.condArgs.length; ++j) {
							ObjectList list = (ObjectList) allCondArgs.get(j);
							task.condArgs[j] = new String[list.size];

							for (int k = 0; k < task.condArgs[j].length; ++k) {
								task.condArgs[j][k] = (String) list.get(k);
							}
						}

						task.actionCodes = new short[allActionCodes.size][];

						for (int j = 0; j < task.actionCodes.length; ++j) {
							ObjectList list = (ObjectList) allActionCodes.get(j);
							task.actionCodes[j] = new short[list.size];

							for (int k = 0; k < task.actionCodes[j].length; ++k) {
								task.actionCodes[j][k] = ((Short) list.get(k)).shortValue();
							}
						}

						task.actionArgs = new String[allActionArgs.size][];

						for (int j = 0; j < task.actionArgs.length; ++j) {
							ObjectList list = (ObjectList) allActionArgs.get(j);
							task.actionArgs[j] = new String[list.size];

							for (int k = 0; k < task.actionArgs[j].length; ++k) {
								task.actionArgs[j][k] = (String) list.get(k);
							}
						}

						task.actionStates = new short[task.actionCodes.length][];

						for (int j = 0; j < task.actionStates.length; ++j) {
							task.actionStates[j] = new short[task.actionCodes[j].length];
						}

						tasks.add(task);
						break;
					}

					// An [if] line starts the next branch of the same task.
					mode = 1;
					break;
				}
				case 3:
					// The all* lists are reused across tasks; the previous task has already copied
					// their contents into arrays.
					if (text.startsWith("[task]")) {
						mode = 0;
						allCondOps.clear();
						allCondCodes.clear();
						allCondArgs.clear();
						allActionCodes.clear();
						allActionArgs.clear();
						task = new ScriptCommands2();
					}
					break;
				default:
					break;
				}
			}

			int index;
			// A path already known, from loadState or an earlier load, keeps its saved flags;
			// otherwise a new entry is made with every flag 0.
			if ((index = this.findState(name)) != -1) {
				this.currentState = (GutData) this.states.get(index);
			} else {
				// Sorting comes first because ids must be ascending for findVarIndex's binary
				// search.
				this.sortTasks();
				short[] ids = new short[tasks.size];

				for (int j = 0; j < ids.length; ++j) {
					ids[j] = ((ScriptCommands2) tasks.get(j)).id;
				}

				this.currentState = new GutData();
				this.currentState.path = name;
				this.currentState.ids = ids;
				this.currentState.flags = new byte[ids.length];
				this.states.add(this.currentState);
			}
			// Finished one-shot tasks are dropped before runPending, so a completed runMode 1 task
			// is not started again.
			this.removeDone();
			this.runPending();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * State 0 tries branches in order and activates the first whose conditions hold; the first
	 * runStep then happens on a later tick. State 1 writes branch+1 to the task's flag once all
	 * actions are done. After that, runMode 1 removes the task, runMode 2 returns it to idle with
	 * that branch's action states cleared so it can fire again, and other modes leave it active.
	 */
	public final void tick() {
		this.running = true;

		for (int i = 0; i < tasks.size; ++i) {
			ScriptCommands2 task = (ScriptCommands2) tasks.get(i);
			this.currentTask = task.id;
			this.currentFlag = task.activeBranch + 1;
			switch (task.state) {
			case 0:
				for (int branch = 0; branch < task.condCodes.length; ++branch) {
					if (checkConditions(task, branch)) {
						task.state = 1;
						task.activeBranch = (byte) branch;
						consumeTriggers(task, branch);
						break;
					}
				}
				break;
			case 1:
				if (isCompleted(task, task.activeBranch)) {
					// For example a task finishing through branch 1 stores flag 2, which
					// checkVar(id, 2) then detects.
					this.setFlag(this.findVarIndex(task.id), (byte) 0, (byte) (task.activeBranch + 1));
					switch (task.runMode) {
					case 1:
						// Stepping i back keeps the next task from being skipped after removal.
						tasks.removeAt(i);
						--i;
						continue;
					case 2:
						task.state = 0;
						byte branch = task.activeBranch;

						for (int k = 0; k < task.actionStates[branch].length; ++k) {
							task.actionStates[branch][k] = 0;
						}
						continue;
					default:
						continue;
					}
				}
				runStep(task, task.activeBranch);
				break;
			default:
				break;
			}
		}

		this.running = false;
	}

	/**
	 * 检查变量是否等于指定值
	 *
	 * @param id 变量编号
	 * @param value 期望的选项值
	 */
	public final boolean checkVar(int id, int value) {
		// Flag values are 0 for not done and branch+1 once done, so value 0 asks whether the task
		// is still unfinished.
		return this.getFlag(this.findVarIndex(id), (byte) 0) == value;
	}

	/**
	 * 检查指定来源中的 某个变量是否等于指定值
	 *
	 * @param source 来源
	 * @param id 变量编号
	 * @param value 期望的选项值
	 */
	public final boolean checkStateVar(String source, int id, int value) {
		int index;
		if ((index = this.findState(source)) == -1) {
			return false;
		}
		// Points currentState at the other script's entry so checkVar reads its flags, then
		// restores it.
		GutData saved = this.currentState;
		this.currentState = (GutData) this.states.get(index);
		boolean result = this.checkVar(id, value);
		this.currentState = saved;
		return result;
	}

	/**
	 * 清理已执行完毕的任务
	 */
	private void removeDone() {
		// A runMode 1 task with a nonzero flag finished in an earlier run, so it is dropped on
		// load.
		for (int i = 0; i < tasks.size; ++i) {
			ScriptCommands2 task;
			if ((task = (ScriptCommands2) tasks.get(i)).runMode == 1 && this.getFlag(this.findVarIndex(task.id), (byte) 0) != 0) {
				tasks.removeAt(i);
				--i;
			}
		}
	}

	/**
	 * 运行所有待触发的任务直至完成条件
	 */
	private void runPending() {
		// Each runMode 0 task runs its first matching branch at once: runStep is called in a loop
		// until every action reaches state 2, so blocking actions are polled through the host
		// inside this loop. The task is removed even if no branch matched.
		for (int i = 0; i < this.tasks.size; ++i) {
			ScriptCommands2 task;
			if ((task = (ScriptCommands2) this.tasks.get(i)).runMode == 0) {
				for (int branch = 0; branch < task.condCodes.length; ++branch) {
					if (checkConditions(task, branch)) {
						consumeTriggers(task, branch);

						while (!isCompleted(task, branch)) {
							this.runStep(task, branch);
						}

						this.setFlag(this.findVarIndex(task.id), (byte) 0, (byte) (branch + 1));
						break;
					}
				}

				this.tasks.removeAt(i);
				--i;
			}
		}
	}

	/**
	 * 写入标志到当前状态
	 */
	private void setFlag(int i, byte flag, byte value) {
		// flag 恒为 0，未使用
		this.currentState.flags[i] = value;
	}

	/**
	 * 获取标志，同写入
	 */
	private byte getFlag(int i, byte flag) {
		// flag 恒为 0，未使用
		return this.currentState.flags[i];
	}

	/**
	 * Index into currentState.ids and the parallel flags array.
	 */
	private int findVarIndex(int id) {
		return TextParser.binarySearch(this.currentState.ids, id);
	}

	/**
	 * Exchange sort by ascending id: ids 7,3,5 become 3,7,5 on the first pass and 3,5,7 on the
	 * second.
	 */
	private void sortTasks() {
		for (int i = 0; i < tasks.size - 1; ++i) {
			for (int j = i + 1; j < tasks.size; ++j) {
				if (((ScriptCommands2) tasks.get(j)).id < ((ScriptCommands2) tasks.get(i)).id) {
					tasks.swap(i, j);
				}
			}
		}

	}

	/**
	 * Exact path match over states; -1 when the path is unknown.
	 */
	private int findState(String name) {
		for (int i = 0; i < states.size; ++i) {
			GutData state;
			if ((state = (GutData) this.states.get(i)).path.equals(name)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Only on an empty store adds count records, each just a short 0 that loadState reads as zero
	 * states.
	 */
	private static void createStore(int count) {
		RecordStore rs = null;
		DataOutputStream out = null;
		ByteArrayOutputStream bytes = null;

		try {
			if ((rs = RecordStore.openRecordStore("fuck_script_rms", true)).getNumRecords() == 0) {
				bytes = new ByteArrayOutputStream();
				(out = new DataOutputStream(bytes)).writeShort(0);
				byte[] record = bytes.toByteArray();

				for (int i = 0; i < count; ++i) {
					rs.addRecord(record, 0, record.length);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (bytes != null) {
					bytes.close();
				}

				if (out != null) {
					out.close();
				}

				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Record layout: short state count, then per state a UTF path, short id count, the ids, short
	 * flag count and the flag bytes. The target record must already exist, as created by
	 * createStore.
	 */
	public final void saveState(int recordId) {
		RecordStore rs = null;
		DataOutputStream out = null;
		ByteArrayOutputStream bytes = null;

		try {
			// Called during tick, the task being handled is written as done with branch+1 so the
			// saved record counts it finished; the finally block writes 0 back.
			if (this.running) {
				this.setFlag(this.findVarIndex(this.currentTask), (byte) 0, (byte) this.currentFlag);
			}

			rs = RecordStore.openRecordStore("fuck_script_rms", true);
			bytes = new ByteArrayOutputStream();
			(out = new DataOutputStream(bytes)).writeShort(this.states.size);

			for (int i = 0; i < this.states.size; ++i) {
				GutData state = (GutData) this.states.get(i);
				out.writeUTF(state.path);
				out.writeShort(state.ids.length);

				for (int j = 0; j < state.ids.length; ++j) {
					out.writeShort(state.ids[j]);
				}

				out.writeShort(state.flags.length);
				out.write(state.flags);
			}

			byte[] record = bytes.toByteArray();
			rs.setRecord(recordId, record, 0, record.length);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (this.running) {
					this.setFlag(this.findVarIndex(this.currentTask), (byte) 0, (byte) 0);
				}

				if (bytes != null) {
					bytes.close();
				}

				if (out != null) {
					out.close();
				}

				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Replaces states with the record's contents; loadScript must run afterwards for currentState
	 * to pick up the restored entry.
	 */
	public final void loadState(int recordId) {
		RecordStore rs = null;
		DataInputStream in = null;
		this.states.clear();

		try {
			rs = RecordStore.openRecordStore("fuck_script_rms", true);
			short count = (in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(recordId)))).readShort();

			for (int i = 0; i < count; ++i) {
				GutData state;
				(state = new GutData()).path = in.readUTF();
				state.ids = new short[in.readShort()];

				for (int j = 0; j < state.ids.length; ++j) {
					state.ids[j] = in.readShort();
				}

				state.flags = new byte[in.readShort()];
				in.read(state.flags);
				this.states.add(state);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}

				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * 检查所有执行条件
	 */
	private boolean checkConditions(ScriptCommands2 task, int branch) {
		// Conditions of a branch are ANDed in order and checking stops at the first false; a
		// branch with no conditions passes. Arguments are comma-separated ints, so code 5 with
		// "3,1" calls hasItem(3,1).
		boolean result = true;
		boolean current = true;

		for (int i = 0; i < task.condCodes[branch].length; ++i) {
			switch (task.condCodes[branch][i]) {
			case 0: {
				int[] args = TextParser.splitInts(task.condArgs[branch][i], ",");
				current = this.host.isFlagSet(args[0], args[1]);
				break;
			}
			case 1: {
				String[] parts;
				// The first comma splits off a name and the rest are ints, so "town,4,2" calls
				// isFlagSetNamed("town",4,2).
				int[] args = TextParser.splitInts((parts = TextParser.splitLimit(task.condArgs[branch][i], ",", 1))[1], ",");
				current = this.host.isFlagSetNamed(parts[0], args[0], args[1]);
				break;
			}
			case 2: {
				int[] args = TextParser.splitInts(task.condArgs[branch][i], ",");
				current = this.host.isNpcInArea(args[0], args[1], args[2], args[3], args[4]);
				break;
			}
			case 3: {
				int[] args = TextParser.splitInts(task.condArgs[branch][i], null);
				current = this.host.isTeamSizeAtLeast(args[0]);
				break;
			}
			case 4: {
				int[] args = TextParser.splitInts(task.condArgs[branch][i], null);
				current = this.host.isInTeam(args[0]);
				break;
			}
			case 5: {
				int[] args = TextParser.splitInts(task.condArgs[branch][i], ",");
				current = this.host.hasItem(args[0], args[1]);
				break;
			}
			case 6: {
				int[] args = TextParser.splitInts(task.condArgs[branch][i], null);
				current = this.host.isNpcTalkedTo(args[0]);
				break;
			}
			case 7: {
				int[] args = TextParser.splitInts(task.condArgs[branch][i], null);
				current = this.host.isSelectResult(args[0]);
				break;
			}
			case 8:
				// The literal text "null" is passed to the host as a Java null.
				if (task.condArgs[branch][i].equals("null")) {
					current = this.host.isPreviousMap((String) null);
				} else {
					current = this.host.isPreviousMap(task.condArgs[branch][i]);
				}
				break;
			case 9: {
				int[] args = TextParser.splitInts(task.condArgs[branch][i], ",");
				current = this.host.isNpcAction(args[0], args[1], args[2]);
				break;
			}
			case 10: {
				int[] args = TextParser.splitInts(task.condArgs[branch][i], null);
				current = this.host.isTaskDone(args[0]);
				break;
			}
			default:
				break;
			}

			// 1 表示取反
			switch (task.condOps[branch][i]) {
			case 1:
				current = !current;
				break;
			default:
				break;
			}

			if (!(result = result && current)) {
				break;
			}
		}

		return result;
	}

	/**
	 * 执行条件只需要执行命令，因而不需要维护状态
	 */
	private void consumeTriggers(ScriptCommands2 task, int branch) {
		// After a branch is chosen, the talk selection (code 6) and select result (code 7) are
		// cleared so the same input does not trigger the task again.
		for (int i = 0; i < task.condCodes[branch].length; ++i) {
			switch (task.condCodes[branch][i]) {
			case 6:
				TextParser.splitInts(task.condArgs[branch][i], null);
				this.host.clearSelection();
				break;
			case 7:
				this.host.clearSelectResult();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 所有指令都执行完毕，该分支完成
	 */
	private static boolean isCompleted(ScriptCommands2 task, int branch) {
		// State 2 means done; a branch with no actions counts as complete at once.
		for (int i = 0; i < task.actionStates[branch].length; ++i) {
			if (task.actionStates[branch][i] != 2) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Handles only the first action not yet in state 2, then returns. State 0 starts it: instant
	 * actions go straight to 2, while actions 5, 8, 9, 10 and 12 go to 1 and later calls poll the
	 * host until it reports them finished.
	 */
	private void runStep(ScriptCommands2 task, int branch) {
		for (int cmdIdx = 0; cmdIdx < task.actionCodes[branch].length; ++cmdIdx) {
			if (task.actionStates[branch][cmdIdx] == 2) {
				continue;
			}

			// 指令尚未开始执行
			boolean start = task.actionStates[branch][cmdIdx] == 0;
			switch (task.actionCodes[branch][cmdIdx]) {
				case 0:
					if (start) {
						// Inside tick the running task is marked done before the map changes, the
						// same way saveState does.
						if (running) {
							setFlag(findVarIndex(currentTask), (byte) 0, (byte) currentFlag);
						}

						host.changeMap(task.actionArgs[branch][cmdIdx]);
						setComplete(task, branch, cmdIdx);
					}

					break;
				case 1:
					if (start) {
						host.loadText(task.actionArgs[branch][cmdIdx]);
						setComplete(task, branch, cmdIdx);
					}

					break;
				case 2:
					if (start) {
						int[] intArgs = TextParser.splitInts(task.actionArgs[branch][cmdIdx], ",");
						host.createNpc(intArgs[0], intArgs[1]);
						setComplete(task, branch, cmdIdx);
					}

					break;
				case 3:
					if (start) {
						int[] intArgs = TextParser.splitInts(task.actionArgs[branch][cmdIdx], ",");
						host.setNpcBounds(intArgs[0], intArgs[1], intArgs[2], intArgs[3], intArgs[4]);
						setComplete(task, branch, cmdIdx);
					}

					break;
				case 4:
					if (start) {
						// The argument is an npc id, a comma, then groups split by "|", each
						// turned into an int grid by splitting on "/" and ":".
						String[] parts = TextParser.splitLimit(task.actionArgs[branch][cmdIdx], ",", -1);
						int npcId = TextParser.splitInts(parts[0], null)[0];
						String[] groups = TextParser.splitLimit(parts[1], "|", -1);
						int[][][] dialogs = new int[groups.length][][];

						for (int g = 0; g < dialogs.length; ++g) {
							dialogs[g] = TextParser.splitIntGrid(groups[g], "/", ":");
						}

						host.setNpcDialog(npcId, dialogs);
						setComplete(task, branch, cmdIdx);
					}

					break;
				case 5:
					if (start) {
						host.openShop(task.actionArgs[branch][cmdIdx]);
						setBlocked(task, branch, cmdIdx);
					} else if (host.updateShop()) {
						setComplete(task, branch, cmdIdx);
					}

					break;
				case 6:
					if (start) {
						int[] intArgs = TextParser.splitInts(task.actionArgs[branch][cmdIdx], ",");
						host.setNpcAction(intArgs[0], intArgs[1], intArgs[2], intArgs[3]);
						setComplete(task, branch, cmdIdx);
					}

					break;
				case 7:
					if (start) {
						host.loadMap(task.actionArgs[branch][cmdIdx]);
						setComplete(task, branch, cmdIdx);
					}

					break;
				case 8:
					if (start) {
						host.openSaveWindow();
						setBlocked(task, branch, cmdIdx);
					} else if (host.isSaveWindowClosed()) {
						setComplete(task, branch, cmdIdx);
					}

					break;
				case 9:
					if (start) {
						host.playGut(task.actionArgs[branch][cmdIdx]);
						setBlocked(task, branch, cmdIdx);
					} else if (host.isGutDone()) {
						setComplete(task, branch, cmdIdx);
					}

					break;
				case 10:
					if (start) {
						// Selection options are ints separated by "/".
						host.openSelectWindow(TextParser.splitInts(task.actionArgs[branch][cmdIdx], "/"));
						setBlocked(task, branch, cmdIdx);
					} else if (host.updateSelectWindow()) {
						setComplete(task, branch, cmdIdx);
					}

					break;
				case 11:
					if (start) {
						int[] intArgs = TextParser.splitInts(task.actionArgs[branch][cmdIdx], null);
						host.setLoadingTip(intArgs[0]);
						setComplete(task, branch, cmdIdx);
					}

					break;
				case 12:
					if (start) {
						int[] intArgs = TextParser.splitInts(task.actionArgs[branch][cmdIdx], null);
						host.handleAction(intArgs[0]);
						setBlocked(task, branch, cmdIdx);
					} else if (host.isSelectWindowReady()) {
						setComplete(task, branch, cmdIdx);
					}

					break;
				case 13:
					if (start) {
						int[] intArgs = TextParser.splitInts(task.actionArgs[branch][cmdIdx], null);
						host.playSceneMusic(intArgs[0]);
						setComplete(task, branch, cmdIdx);
					}

					break;
				case 14:
					if (start) {
						host.setScriptName(task.actionArgs[branch][cmdIdx]);
						setComplete(task, branch, cmdIdx);
					}

					break;
				case 15:
					if (start) {
						host.setBooleanFlag(task.actionArgs[branch][cmdIdx]);
						setComplete(task, branch, cmdIdx);
					}

					break;
				case 16:
					if (start) {
						int[] intArgs = TextParser.splitInts(task.actionArgs[branch][cmdIdx], ",");
						host.setAppear(intArgs[0], intArgs[1]);
						setComplete(task, branch, cmdIdx);
					}

					break;
				default:
					break;
			}

			// 每次只处理第一条未完成的指令
			return;
		}
	}

	/**
	 * 将指定脚本指令设置为阻塞状态（执行过但未完成）
	 *
	 * @param task 脚本命令实例
	 * @param branch 分支索引
	 * @param cmdIdx 脚本指令索引，标识在序列中的位置
	 */
	private static void setBlocked(ScriptCommands2 task, int branch, int cmdIdx) {
		task.actionStates[branch][cmdIdx] = 1; // 阻塞状态
	}

	/**
	 * Sets state 2, the value isCompleted and runStep's skip check test for.
	 */
	private static void setComplete(ScriptCommands2 task, int branch, int cmdIdx) {
		task.actionStates[branch][cmdIdx] = 2; // 完成状态
	}
}
