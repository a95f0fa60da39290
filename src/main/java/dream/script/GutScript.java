/*
 * Loads a line-based command script from a resource and steps it forward one pass per call against
 * an NpcActionController. load parses each line into a ScriptCommands record (id, group, command
 * index, argument text, required ids). It then sorts the records by id and builds a sorted id
 * array with a parallel state array. Each run call walks the pending commands in id order, starts
 * any whose required ids are all done, polls those already waiting, and drops finished ones from
 * the list while their state stays recorded. setController and load must both come before run.
 */
package dream.script;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import unnamed.NpcActionController;
import unnamed.ObjectList;
import unnamed.ScriptCommands;
import unnamed.TextParser;
import unnamed.Tools;

public final class GutScript
{

/**
 * Command ids in ascending order; position i here is also position i in states, so the binary
 * search in findIndex finds a command's state by its id.
 */
private short[] commandIds;

// per command: 0 = not started, 1 = waiting, 2 = done
private byte states[];

/**
 * Counter that gives each started wait command its own timer id; it is only ever incremented and
 * load does not reset it, so ids keep growing across loads.
 */
private int nextWaitId;

/**
 * Commands still pending; run removes each one once done, so the list shrinks to empty, while
 * states keeps a done mark for every id so later requires checks still pass.
 */
private ObjectList commands;

/**
 * Receiver of every action and completion check in run; setController must supply it before run is
 * called, as the cases use it directly.
 */
private NpcActionController controller;

public final void setController(NpcActionController controller)
{
  this.controller = controller;
}

/**
 * Replaces any earlier script: the list and both arrays are reset first, so a failure part way
 * leaves commandIds and states null, and isFinished then reports true.
 */
public final void load(String path)
{
  DataInputStream gutIn = null;
  commands = new ObjectList();
  commandIds = null;
  states = null;

  try
  {
    byte[] data = Tools.readResource(path);
    // The line count is the number of carriage returns (value 13) among the 16-bit little-endian
    // units, stepping two bytes at a time; a last line with no carriage return after it is
    // therefore never read.
    int lineCount = 0;
    for (int i = 0; i < data.length; i += 2)
    {
      if (TextParser.readShortLE(data, i) == 13)
      {
        lineCount++;
      }
    }

    gutIn = new DataInputStream(new ByteArrayInputStream(data));
    // The first two bytes are not part of the first line and are skipped before reading starts.
    gutIn.skip(2);
    // Blank and comment lines still use up one iteration, so the loop runs once per carriage
    // return whether or not a command comes out of that line.
    for (int i = 0; i < lineCount; i++)
    {
      ScriptCommands command = new ScriptCommands();
      String[] rowData = Tools.readCsvLine(gutIn, null);
      // Only the first field of the row is used, trimmed and lowercased; the parsing below expects
      // it to hold the whole line in the form id, number(args), with an optional second
      // parenthesised list of ids.
      String line = rowData[0].trim().toLowerCase();
      if (line.startsWith("//") || (line.length() == 0))
      {
        continue;
      }

      int idx = line.indexOf(",");
      // Text before the first comma is the command id, e.g. "12, 20(5)" gives id 12.
      command.id = Short.parseShort(line.substring(0, idx).trim());
      int start = idx + 1;
      int open = line.indexOf("(", start);
      String commandText = line.substring(start, open).trim();
      // The number between that comma and the first "(" is a global command number, which the
      // chain below splits into a group and a zero-based index within that group.
      int ord = Integer.parseInt(commandText);
      // Groups hold 7, 13, 12 and 12 commands, so the ranges are 0-6, 7-19, 20-31 and 32-43, and
      // the index is the number minus 0, 7, 20 or 32; e.g. 25 falls in 20-31 and gives group 2,
      // command 5, which run dispatches to teachUseItem.
      if (ord <= 6)
      {
        command.group = 0;
        command.command = Short.parseShort(commandText);
      } else
      {
        if (ord <= 6 + 13)
        {
          command.group = 1;
          command.command = (short) (Short.parseShort(commandText) - 6 - 1);
        } else
        {
          if (ord <= 6 + 12 + 13)
          {
            command.group = 2;
            command.command = (short) (Short.parseShort(commandText) - 6 - 12 - 2);
          } else
          {
            if (ord <= 6 + 12 + 12 + 13)
            {
              command.group = 3;
              command.command = (short) (Short.parseShort(commandText)
                                         - 6 - 12 - 11 - 3);
            } else
            {
              // A number above 43 only prints a message; group and command are not set by this
              // code, and the record is still added to the list.
              System.out.println("Error in GutEngine::read()  do not find the command : "
                                 + commandText);
            }
          }
        }
      }

      // Arguments are the text inside the first parentheses, e.g. "3, 1(4,120)" gives args
      // "4,120".
      start = open + 1;
      int close = line.indexOf(")", start);
      command.args = line.substring(start, close).trim();

      start = close;
      open = line.indexOf("(", start);
      // A second "(" counts as the list of required ids only if it comes before any "//" on the
      // line, so "5, 21(2) // see (x)" has no requirements while "5, 21(2)(3,4)" requires ids 3
      // and 4.
      int lineComment = line.indexOf("//", start);
      if ((open != -1) && ((lineComment == -1) || (lineComment > open)))
      {
        start = open + 1;
        close = line.indexOf(")", start);
        String reqIdsText = line.substring(start, close).trim();
        int[] reqs = TextParser.splitInts(reqIdsText, ",");
        command.requires = TextParser.toShortArray(reqs);
      }

      commands.add(command);
    }

    // Sorting has to happen before commandIds is built, because findIndex binary-searches that
    // array and run processes the list in id order.
    sortCommands();

    commandIds = new short[commands.size];
    for (int i = 0; i < commandIds.length; i++)
    {
      commandIds[i] = ((ScriptCommands) commands.get(i)).id;
    }
    // A new byte array is all zeros, so every command begins in the not-started state.
    states = new byte[commandIds.length];
  } catch (Exception e)
  {
    e.printStackTrace();
  } finally
  {
    try
    {
      if (gutIn != null)
      {
        gutIn.close();
      }
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}

/*
 * Run one GUT step.
 */
public final void run()
{
  // Because the list is in id order, a command that finishes in this pass can unblock a higher id
  // later in the same pass. For example, if id 2 requires an instant command with id 1, both run
  // in this call. A requirement on a higher id is only seen on the next call.
  for (int index = 0; index < commands.size; index++)
  {
    ScriptCommands command = (ScriptCommands) commands.get(index);
    // State is looked up by id rather than by list position, since positions change as done
    // commands are removed.
    int stateIndex = findIndex(command.id);
    boolean requiresOk = true;
    if (command.requires != null)
    {
      for (int i = 0; i < command.requires.length; i++)
      {
        // A requirement counts as met only once that id has reached state 2; a requirement that is
        // still waiting (state 1) keeps blocking, and a command without a requires list is ready
        // on its first pass.
        int reqIndex = findIndex(command.requires[i]);
        if (states[reqIndex] != 2)
        {
          requiresOk = false;
          break;
        }
      }
    }

    // Ready commands that are not yet done either start or get polled; commands with unmet
    // requirements are left untouched until a later pass.
    if (requiresOk && states[stateIndex] != 2)
    {
      // State 0 means the setup branch runs now; state 1 means the command was started on an
      // earlier pass and only its completion check runs.
      boolean start = (states[stateIndex] == 0);
      // Every case has one of two shapes: instant commands act and call markDone on the starting
      // pass, while wait commands act, call markWaiting, and on later passes poll a controller
      // method until it returns true.
      switch (command.group)
      {
        case 0:
          switch (command.command)
          {
            case 0:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.selectNpc(params[0]);
                markDone(command);
              }
              break;
            case 1:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.centerCamera(params[0], params[1]);
                markDone(command);
              }
              break;
            case 2:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.startCameraMove(params[0], params[1], params[2]);
                // markWaiting clears args, so the else branch never parses arguments again and
                // only polls the controller.
                markWaiting(command);
              } else
              {
                if (controller.updateCameraMove())
                {
                  markDone(command);
                }
              }
              break;
            case 3:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.startQuake(params[0], params[1], params[2]);
                markWaiting(command);
              } else
              {
                if (controller.isQuakeDone())
                {
                  markDone(command);
                }
              }
              break;
            case 4:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, null);
                controller.setTint(params[0]);
                markDone(command);
              }
              break;
            case 5:
              if (start)
              {
                controller.clearTint();
                markDone(command);
              }
              break;
            case 6:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.startTransition(params[0], params[1], params[2]);
                markWaiting(command);
              } else
              {
                if (controller.isTransitionDone())
                {
                  markDone(command);
                }
              }
              break;
          }
          break;

        case 1:
          switch (command.command)
          {
            case 0:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.createNpc(params[0], params[1]);
                markDone(command);
              }
              break;
            case 1:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.deleteNpc(params[0]);
                markDone(command);
              }
              break;
            case 2:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.setNpcAction(params[0], params[1], params[2], params[3]);
                markDone(command);
              }
              break;
            case 3:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.setNpcLocation(params[0], params[1], params[2]);
                markDone(command);
              }
              break;
            case 4:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.moveNpc(params[0], params[1], params[2], params[3],
                                  params[4]);
                // The NPC number is copied to waitId because markWaiting clears args, and the
                // completion check needs that number on later passes.
                command.waitId = params[0];
                markWaiting(command);
              } else
              {
                if (controller.isMoveNpcEnd(command.waitId))
                {
                  markDone(command);
                }
              }
              break;
            case 5:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.setNpcPopFace(params[0], params[1], params[2]);
                command.waitId = params[0];
                markWaiting(command);
              } else
              {
                if (controller.updateNpcPopFace(command.waitId))
                {
                  markDone(command);
                }
              }
              break;
            case 6:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.addItem(params[0], params[1]);
                markDone(command);
              }
              break;
            case 7:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.removeItem(params[0], params[1]);
                markDone(command);
              }
              break;
            case 8:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.equipItem(params[0], params[1]);
                markDone(command);
              }
              break;
            case 9:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.unEquipItem(params[0], params[1]);
                markDone(command);
              }
              break;
            case 10:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.addNpcSkill(params[0], params[1], params[2]);
                markDone(command);
              }
              break;
            case 11:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, null);
                controller.addGroup(params[0]);
                markDone(command);
              }
              break;
            case 12:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, null);
                controller.removeGroup(params[0]);
                markDone(command);
              }
              break;
          }
          break;

        case 2:
          switch (command.command)
          {
            case 0:
              if (start)
              {
                // The arguments have three comma-separated parts, one int, then monster ids and
                // values separated by "/", e.g. "3,101/102,50/60" gives core[0]=3, monsterIds
                // {101,102} and exps {50,60}.
                String[] parts = TextParser.splitLimit(command.args, ",",
                                                             -1);
                int[] core = TextParser.splitInts(parts[0], null);
                int[] monsterIds = TextParser.splitInts(parts[1], "/");
                int[] exps = TextParser.splitInts(parts[2], "/");
                controller.startStoryBattle(core[0], monsterIds, exps);
                markWaiting(command);
              } else
              {
                if (controller.isStoryBattleOver())
                {
                  markDone(command);
                }
              }
              break;
            case 1:
              if (start)
              {
                String[] parts = TextParser.splitLimit(command.args, ",",
                                                             -1);
                int[] core = TextParser.splitInts(parts[0], null);
                int[] monsterIds = TextParser.splitInts(parts[1], "/");
                int[] exps = TextParser.splitInts(parts[2], "/");
                controller.startTutorialBattle(core[0], monsterIds, exps);
                markWaiting(command);
              } else
              {
                // This command counts as done once isBattleStarted returns true, not when the
                // battle ends; ending is handled by the next case, which waits for
                // isTutorialBattleOver.
                if (controller.isBattleStarted())
                {
                  markDone(command);
                }
              }
              break;
            case 2:
              if (start)
              {
                controller.endTutorialBattle();
                markWaiting(command);
              } else
              {
                if (controller.isTutorialBattleOver())
                {
                  markDone(command);
                }
              }
              break;
            case 3:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.teachAttack(params[0], params[1], params[2], params[3],
                                 params[4], params[5], params[6]);
                markWaiting(command);
              } else
              {
                if (controller.isAttackDone())
                {
                  markDone(command);
                }
              }
              break;
            case 4:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.teachBeAttacked(params[0], params[1], params[2], params[3]);
                markWaiting(command);
              } else
              {
                if (controller.isBeAttackedDone())
                {
                  markDone(command);
                }
              }
              break;
            case 5:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.teachUseItem(params[1], params[2]);
                markWaiting(command);
              } else
              {
                if (controller.isUseItemDone())
                {
                  markDone(command);
                }
              }
              break;
            case 6:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, null);
                controller.teachDefend(params[0]);
                // The value is kept in waitId so that isDefendDone checks the same target on later
                // passes.
                command.waitId = params[0];
                markWaiting(command);
              } else
              {
                if (controller.isDefendDone(command.waitId))
                {
                  markDone(command);
                }
              }
              break;
            case 7:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, null);
                controller.teachDie(params[0]);
                command.waitId = params[0];
                markWaiting(command);
              } else
              {
                if (controller.isDieDone(command.waitId))
                {
                  markDone(command);
                }
              }
              break;
            case 8:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.teachSelectBaseAction(params[0], params[1], params[2]);
                markWaiting(command);
              } else
              {
                if (controller.isBaseActionDone())
                {
                  markDone(command);
                }
              }
              break;
            case 9:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.teachSelectSkillAction(params[0], params[1], params[2]);
                markWaiting(command);
              } else
              {
                if (controller.isSkillActionDone())
                {
                  markDone(command);
                }
              }
              break;
            case 10:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.teachSelectItemAction(params[0], params[1], params[2]);
                markWaiting(command);
              } else
              {
                if (controller.isItemActionDone())
                {
                  markDone(command);
                }
              }
              break;
            case 11:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.teachSetObject(params[0], params[1]);
                markWaiting(command);
              } else
              {
                if (controller.isSetObjectDone())
                {
                  markDone(command);
                }
              }
              break;
          }
          break;

        case 3:
          switch (command.command)
          {
            case 0:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, null);
                // Each wait takes a fresh id from nextWaitId, so several waits can run at once,
                // and storing it in waitId lets tickTimer poll the right timer later.
                controller.addTimer(nextWaitId, params[0]);
                command.waitId = nextWaitId;
                nextWaitId++;
                markWaiting(command);
              } else
              {
                if (controller.tickTimer(command.waitId))
                {
                  markDone(command);
                }
              }
              break;
            case 1:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.showTextBox(params[0], params[1], params[2]);
                markWaiting(command);
              } else
              {
                if (controller.updateTextBox())
                {
                  markDone(command);
                }
              }
              break;
            case 2:
              if (start)
              {
                // Dialog arguments are a grid of ints split with "/" and ":" rather than a flat
                // comma list.
                int[][] params = TextParser.splitIntGrid(command.args,
                                                                "/", ":");
                controller.startTalk(params);
                markWaiting(command);
              } else
              {
                if (controller.updateTalk())
                {
                  markDone(command);
                }
              }
              break;
            case 3:
              if (start)
              {
                controller.openSaveWindow();
                markWaiting(command);
              } else
              {
                if (controller.isSaveWindowClosed())
                {
                  markDone(command);
                }
              }
              break;
            case 4:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, null);
                controller.setMapColor(params[0]);
                markDone(command);
              }
              break;
            case 5:
              if (start)
              {
                controller.resetMapColor();
                markDone(command);
              }
              break;
            case 6:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.addBubble(params[0], params[1], params[2], params[3],
                                params[4], params[5]);
                // The first value is kept so that updateBubble polls the same bubble on later
                // passes.
                command.waitId = params[0];
                markWaiting(command);
              } else
              {
                if (controller.updateBubble(command.waitId))
                {
                  markDone(command);
                }
              }
              break;
            case 7:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, null);
                controller.setBackgroundId(params[0]);
                markWaiting(command);
              } else
              {
                if (controller.isPanelShown())
                {
                  markDone(command);
                }
              }
              break;
            case 8:
              if (start)
              {
                controller.playEnd();
                markWaiting(command);
              } else
              {
                if (controller.isPlayEndDone())
                {
                  markDone(command);
                }
              }
              break;
            case 9:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, null);
                controller.setLoadingTip(params[0]);
                markDone(command);
              }
              break;
            case 10:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, null);
                controller.playMusic(params[0]);
                markDone(command);
              }
              break;
            case 11:
              if (start)
              {
                int[] params = TextParser.splitInts(command.args, ",");
                controller.setAppear(params[0], params[1]);
                markDone(command);
              }
              break;
          }
          break;
      }
    }

    // Done commands leave the list in the same pass, including those that finished instantly;
    // index is stepped back so that the element now at this position is still visited.
    if (states[stateIndex] == 2)
    {
      commands.removeAt(index);
      index--;
    }
  }
}

/**
 * Reports done when every loaded command has reached state 2, whatever remains in the list; with
 * no state array (before any load, or after a load that failed before building it) it returns
 * true.
 */
public final boolean isFinished()
{
  if (states == null)
  {
    return true;
  }
  for (int i = 0; i < states.length; i++)
  {
    if (states[i] != 2)
    {
      return false;
    }
  }
  return true;
}

/**
 * Orders the list by ascending id by comparing each position with every later one and swapping in
 * any smaller id; this takes about n*n/2 comparisons, and because the test is strict, equal ids
 * are never swapped with each other.
 */
private void sortCommands()
{
  for (int i = 0; i < commands.size - 1; i++)
  {
    for (int j = i + 1; j < commands.size; j++)
    {
      if (((ScriptCommands) commands.get(j)).id < ((ScriptCommands) commands.get(i)).id)
      {
        commands.swap(i, j);
      }
    }
  }
}

/**
 * Sets state 1 and clears args; arguments are parsed only on the starting pass, so any value
 * needed later has to be copied to waitId first.
 */
private void markWaiting(ScriptCommands command)
{
  states[findIndex(command.id)] = 1;
  command.args = null;
}

/**
 * Sets state 2, which makes run remove the command and satisfies every command that lists this id
 * in its requires.
 */
private void markDone(ScriptCommands command)
{
  states[findIndex(command.id)] = 2;
  command.args = null;
}

/**
 * Maps an id to its slot in commandIds and states through TextParser.binarySearch, which needs
 * commandIds sorted; load ensures this by building it after sortCommands.
 */
private int findIndex(int id)
{
  return TextParser.binarySearch(commandIds, id);
}

/**
 * Creates an empty runner; commands is created only by load, so load has to run before run.
 */
public GutScript()
{
}

}
