package dream.script;

import app.map.GameUtil;
import app.map.MapLoader;
import app.map.ObjectList;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class GutScript
{

private short[] commandIds;

// per command: 0 = not started, 1 = waiting, 2 = done
private byte states[];

private int waitCounter;

private ObjectList commands;

private SceneController game;

public final void setGame(SceneController game)
{
  this.game = game;
}

public final void load(String mapName)
{
  DataInputStream gutIn = null;
  commands = new ObjectList();
  commandIds = null;
  states = null;

  try
  {
    byte[] data = MapLoader.readMapBytes(mapName.substring(4, mapName.length()),
                                         "/gut/gut.JFS");
    int cmdCount = 0;
    for (int i = 0; i < data.length; i += 2)
    {
      short value = SceneController.readShortLE(data, i);
      if (value == 13)
      {
        cmdCount++;
      }
    }

    gutIn = new DataInputStream(new ByteArrayInputStream(data));
    gutIn.skip(2);
    for (int i = 0; i < cmdCount; i++)
    {
      GutCommand command = new GutCommand();
      String[] rowData = GameUtil.readCsvRow(gutIn, null);
      String line = rowData[0].trim().toLowerCase();
      if (line.startsWith("//") || (line.length() == 0))
      {
        continue;
      }

      int idx = line.indexOf(",");
      command.id = Short.parseShort(line.substring(0, idx).trim());
      int start = idx + 1;
      int open = line.indexOf("(", start);
      String commandText = line.substring(start, open).trim();
      int ord = Integer.parseInt(commandText);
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
              System.out.println("Error in GutEngine::read()  do not find the command : "
                                 + commandText);
            }
          }
        }
      }

      start = open + 1;
      int close = line.indexOf(")", start);
      command.args = line.substring(start, close).trim();

      start = close;
      open = line.indexOf("(", start);
      int lineComment = line.indexOf("//", start);
      if ((open != -1) && ((lineComment == -1) || (lineComment > open)))
      {
        start = open + 1;
        close = line.indexOf(")", start);
        String reqIdsText = line.substring(start, close).trim();
        int[] reqs = SceneController.parseIntList(reqIdsText, ",");
        command.requires = SceneController.toShortArray(reqs);
      }

      commands.add(command);
    }

    sortCommands();

    commandIds = new short[commands.size()];
    for (int i = 0; i < commandIds.length; i++)
    {
      commandIds[i] = ((GutCommand) commands.get(i)).id;
    }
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
  for (int index = 0; index < commands.size(); index++)
  {
    GutCommand command = (GutCommand) commands.get(index);
    int stateIndex = findIndex(command.id);
    boolean requiresOk = true;
    if (command.requires != null)
    {
      for (int i = 0; i < command.requires.length; i++)
      {
        int reqIndex = findIndex(command.requires[i]);
        if (states[reqIndex] != 2)
        {
          requiresOk = false;
          break;
        }
      }
    }

    if (requiresOk && states[stateIndex] != 2)
    {
      boolean start = (states[stateIndex] == 0);
      switch (command.group)
      {
        case 0:
          switch (command.command)
          {
            case 0:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.selectActor(params[0]);
                markDone(command);
              }
              break;
            case 1:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.centerCamera(params[0], params[1]);
                markDone(command);
              }
              break;
            case 2:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.startCameraMove(params[0], params[1], params[2]);
                markWaiting(command);
              } else
              {
                if (game.stepCamera())
                {
                  markDone(command);
                }
              }
              break;
            case 3:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.setMapTileAt(params[0], params[1], params[2]);
                markWaiting(command);
              } else
              {
                if (game.isMapReady())
                {
                  markDone(command);
                }
              }
              break;
            case 4:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, null);
                game.startShake(params[0]);
                markDone(command);
              }
              break;
            case 5:
              if (start)
              {
                game.stopShake();
                markDone(command);
              }
              break;
            case 6:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.startBanner(params[0], params[1], params[2]);
                markWaiting(command);
              } else
              {
                if (game.isBannerDone())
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
                int[] params = SceneController.parseIntList(command.args, ",");
                game.applyState(params[0], params[1]);
                markDone(command);
              }
              break;
            case 1:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.removeActor(params[0]);
                markDone(command);
              }
              break;
            case 2:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.setActorAction(params[0], params[1], params[2], params[3]);
                markDone(command);
              }
              break;
            case 3:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.setActorPosition(params[0], params[1], params[2]);
                markDone(command);
              }
              break;
            case 4:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.playActorEffect(params[0], params[1], params[2], params[3],
                                  params[4]);
                command.slot = params[0];
                markWaiting(command);
              } else
              {
                if (game.isActorIdle(command.slot))
                {
                  markDone(command);
                }
              }
              break;
            case 5:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.addMovePath(params[0], params[1], params[2]);
                command.slot = params[0];
                markWaiting(command);
              } else
              {
                if (game.updateMovePath(command.slot))
                {
                  markDone(command);
                }
              }
              break;
            case 6:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.panScreen(params[0], params[1]);
                markDone(command);
              }
              break;
            case 7:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.setEngineFlag(params[0], params[1]);
                markDone(command);
              }
              break;
            case 8:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.setEngineState(params[0], params[1]);
                markDone(command);
              }
              break;
            case 9:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.setEngineOffset(params[0], params[1]);
                markDone(command);
              }
              break;
            case 10:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.setEngineParam(params[0], params[1], params[2]);
                markDone(command);
              }
              break;
            case 11:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, null);
                game.engineStep(params[0]);
                markDone(command);
              }
              break;
            case 12:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, null);
                game.engineRun(params[0]);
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
                String[] parts = SceneController.splitString(command.args, ",",
                                                             -1);
                int[] core = SceneController.parseIntList(parts[0], null);
                int[] rewards = SceneController.parseIntList(parts[1], "/");
                int[] exps = SceneController.parseIntList(parts[2], "/");
                game.startBattle(core[0], rewards, exps);
                markWaiting(command);
              } else
              {
                if (game.isFinished0())
                {
                  markDone(command);
                }
              }
              break;
            case 1:
              if (start)
              {
                String[] parts = SceneController.splitString(command.args, ",",
                                                             -1);
                int[] core = SceneController.parseIntList(parts[0], null);
                int[] rewards = SceneController.parseIntList(parts[1], "/");
                int[] exps = SceneController.parseIntList(parts[2], "/");
                game.startEvent(core[0], rewards, exps);
                markWaiting(command);
              } else
              {
                if (game.isEventDone())
                {
                  markDone(command);
                }
              }
              break;
            case 2:
              if (start)
              {
                game.beginTransition();
                markWaiting(command);
              } else
              {
                if (game.consumeTransition())
                {
                  markDone(command);
                }
              }
              break;
            case 3:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.setSpriteFrame(params[0], params[1], params[2], params[3],
                                 params[4], params[5], params[6]);
                markWaiting(command);
              } else
              {
                if (game.isSpriteReady())
                {
                  markDone(command);
                }
              }
              break;
            case 4:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.setSpriteState(params[0], params[1], params[2], params[3]);
                markWaiting(command);
              } else
              {
                if (game.isSpriteAnimating())
                {
                  markDone(command);
                }
              }
              break;
            case 5:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.setSpriteTarget(params[1], params[2]);
                markWaiting(command);
              } else
              {
                if (game.isSpriteDone())
                {
                  markDone(command);
                }
              }
              break;
            case 6:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, null);
                game.playSound(params[0]);
                command.slot = params[0];
                markWaiting(command);
              } else
              {
                if (game.isSoundOn(command.slot))
                {
                  markDone(command);
                }
              }
              break;
            case 7:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, null);
                game.stopSound(params[0]);
                command.slot = params[0];
                markWaiting(command);
              } else
              {
                if (game.isSoundPlaying(command.slot))
                {
                  markDone(command);
                }
              }
              break;
            case 8:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.setSpriteOffset(params[0], params[1], params[2]);
                markWaiting(command);
              } else
              {
                if (game.isSpriteLoaded())
                {
                  markDone(command);
                }
              }
              break;
            case 9:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.setSpriteFlags(params[0], params[1], params[2]);
                markWaiting(command);
              } else
              {
                if (game.isSpriteDrawn())
                {
                  markDone(command);
                }
              }
              break;
            case 10:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.setSpriteParams(params[0], params[1], params[2]);
                markWaiting(command);
              } else
              {
                if (game.isSpriteVisible())
                {
                  markDone(command);
                }
              }
              break;
            case 11:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.setSpritePosition(params[0], params[1]);
                markWaiting(command);
              } else
              {
                if (game.isSpriteIdle())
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
                int[] params = SceneController.parseIntList(command.args, null);
                game.addPendingFlag(waitCounter, params[0]);
                command.slot = waitCounter;
                waitCounter++;
                markWaiting(command);
              } else
              {
                if (game.consumePendingFlag(command.slot))
                {
                  markDone(command);
                }
              }
              break;
            case 1:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.showPrompt(params[0], params[1], params[2]);
                markWaiting(command);
              } else
              {
                if (game.isPromptDone())
                {
                  markDone(command);
                }
              }
              break;
            case 2:
              if (start)
              {
                int[][] params = SceneController.parseIntMatrix(command.args,
                                                                "/", ":");
                game.startTalk(params);
                markWaiting(command);
              } else
              {
                if (game.updateTalk())
                {
                  markDone(command);
                }
              }
              break;
            case 3:
              if (start)
              {
                game.endScene();
                markWaiting(command);
              } else
              {
                if (game.isSceneLoaded())
                {
                  markDone(command);
                }
              }
              break;
            case 4:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, null);
                game.setOverlayColor(params[0]);
                markDone(command);
              }
              break;
            case 5:
              if (start)
              {
                game.clearOverlay();
                markDone(command);
              }
              break;
            case 6:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.addFadeSprite(params[0], params[1], params[2], params[3],
                                params[4], params[5]);
                command.slot = params[0];
                markWaiting(command);
              } else
              {
                if (game.updateFadeSprite(command.slot))
                {
                  markDone(command);
                }
              }
              break;
            case 7:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, null);
                game.setAlpha(params[0]);
                markWaiting(command);
              } else
              {
                if (game.isPanelReady())
                {
                  markDone(command);
                }
              }
              break;
            case 8:
              if (start)
              {
                game.stopMusic();
                markWaiting(command);
              } else
              {
                if (game.isMusicDone())
                {
                  markDone(command);
                }
              }
              break;
            case 9:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, null);
                game.setMusicVolume(params[0]);
                markDone(command);
              }
              break;
            case 10:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, null);
                game.playMusic(params[0]);
                markDone(command);
              }
              break;
            case 11:
              if (start)
              {
                int[] params = SceneController.parseIntList(command.args, ",");
                game.setChannelEnabled(params[0], params[1]);
                markDone(command);
              }
              break;
          }
          break;
      }
    }

    if (states[stateIndex] == 2)
    {
      commands.removeUnordered(index);
      index--;
    }
  }
}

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

private void sortCommands()
{
  for (int i = 0; i < commands.size() - 1; i++)
  {
    for (int j = i + 1; j < commands.size(); j++)
    {
      if (((GutCommand) commands.get(j)).id < ((GutCommand) commands.get(i)).id)
      {
        commands.swap(i, j);
      }
    }
  }
}

private void markWaiting(GutCommand command)
{
  states[findIndex(command.id)] = 1;
  command.args = null;
}

private void markDone(GutCommand command)
{
  states[findIndex(command.id)] = 2;
  command.args = null;
}

private int findIndex(int id)
{
  return SceneController.findShortIndex(commandIds, id);
}

public GutScript()
{
}

}
