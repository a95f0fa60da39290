/*
 * Holds one tile map and its actors, and draws a whole frame each time render is called. A frame
 * runs in this order: camera clamping, actor updates, depth sorting by Y, tile layers between
 * actor passes, target highlighting, then snow, birds, camera shake, white flashes and the map
 * title box. loadMap must run before anything that uses objects, overlays or tiles, because
 * initMap creates those lists and sets the static map size, view size and path grid that the
 * static helpers read. Camera position, map size and snow state are static and shared by every
 * instance, while birds, shake and flash state belong to one instance. canMove, findBlockingIndex,
 * chooseDirection and pushTarget use 16-pixel tiles on layer 1 and actor foot boxes to decide
 * steps in direction 0 (down), 1 (left), 2 (right) or 3 (up).
 */
package dream.map;

import app.map.GameUtil;
import app.map.MapLoader;
import app.map.ObjectList;
import app.map.PathFinder;
import app.map.TileMap;

import dream.actor.Actor;
import dream.actor.Hero;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The main map screen. Also handles rendering weather, birds, etc...
public final class MapView {
	public TileMap tiles;
	private dream.Actor game;
	/**
	 * Created once in the constructor and never replaced by initMap, so trigger records for every
	 * map visited survive later loadMap calls on the same instance.
	 */
	public ObjectList triggers;

	/**
	 * Layer list handed to readMap2 when a map is read; only row 0 is used.
	 */
	private static int[][] layerOrder = { { 0, 1, 2, 3, 4, 5 } };

	// 地图文件名
	public String mapName;
	// 地图名称
	public static String mapTitle;

	/**
	 * Map size in tiles, set by initMap and read by the static clampColumn and clampRow, so they
	 * describe whichever map was loaded last.
	 */
	private static int mapCols, mapRows;
	
	// 地图高度和宽度（像素）
	public int heightPx, widthPx;
	// 相机坐标
	public static int cameraX;
	public static int cameraY;
	// 视图尺寸
	private static int viewWidth, viewHeight;

	/**
	 * Draw and update list for the current map; rebuilt by initMap and reordered in place by every
	 * render call.
	 */
	public ObjectList objects;
	private ObjectList overlays;
	private Random rng;
	
	// 角色层索引
	private int layer = 2;
	/**
	 * Number of actors moved to the head of objects during the current render; those are drawn
	 * before the flash overlay and skipped by the later passes.
	 */
	private static int frontCount;
	private static int overCount;
	// 雪特效相关
	private static boolean snowReady;
	private static boolean snowActive = false;
	private static int snowCount = 120;
	private static int snowSpeed = 3;
	/**
	 * Per-flake world coordinates, allocated lazily in render when snowReady is false and dropped
	 * by startSnow and stopSnow.
	 */
	private static int[] snowX;
	private static int[] snowY;
	private static int[] snowSize;
	private static int flashTimer;
	private static int flashInterval = 20;
	private static byte[] snowKind;
	private static int snowMax = 120;
	private static int fadeSteps = 4;
	private static int whiteColor = 0xFFFFFF;
	private static boolean editorMode = false;
	private static boolean noClip = false;
	private static int tickLimit = 60;
	private static int tickStart = 30;
	private static int jitterRange = 5;
	/**
	 * Frames elapsed in the current shake; compared with shakeDuration to end it.
	 */
	private int shakeFrame;
	private int savedCameraX;
	private int savedCameraY;
	/**
	 * True while savedCameraX/Y hold the pre-shake camera, so the shake offsets are always applied
	 * around the original position and not accumulated.
	 */
	public boolean cameraSaved;
	// 震动状态
	public boolean shaking;
	private int shakeAmpX;
	private int shakeAmpY;
	private int shakeDuration;
	// 渐变效果相关
	private int fadeCounter = -1;
	private boolean flashing;
	private int flashFrames;
	
	// 雾效果颜色
	public int fogAlpha = 191;
	public int fogColor = 0x00CCC6D3;
	public boolean fogEnabled;
	
	// 鸟相关
	private boolean birdsActive = false;
	private int bufferWidth;
	/**
	 * Each element is an int[] group holding 4 ints per bird: x, y, image type (1 or 2) and
	 * horizontal speed.
	 */
	private ObjectList birds;
	private Image birdImageA;
	private Image birdImageB;
	private int maxBirds = 10;
	private boolean birdsFlyLeft = true;
	private int birdSpawnMin = 10;
	private int birdSpawnMax = 20;
	/**
	 * Frames left before render may spawn another bird group.
	 */
	private int birdSpawnCooldown;

	private int bufferHeight;
	private int[] bufferPixels;

	/**
	 * Allocated per map with one byte per tile and shared with pathfinder; release drops it.
	 */
	private static byte[][] pathGrid;
	private static PathFinder pathfinder;

	/**
	 * The constructor only stores the game and creates the trigger list; the map, object lists and
	 * tile data exist only after loadMap.
	 */
	public MapView(dream.Actor game) {
		this.game = game;
		this.rng = new Random(System.currentTimeMillis());
		this.triggers = new ObjectList();
	}

	public final void addObject(Actor actor) {
		objects.add(actor);
	}

	/**
	 * The size guard returns early on an empty list; otherwise the actor is removed by reference.
	 */
	public final void removeObject(Actor actor) {
		if (objects.size() <= 0) {
			return;
		}
		objects.remove(actor);
	}

	public static void setCameraX(int x) {
		cameraX = x;
	}

	public static void setCameraY(int y) {
		cameraY = y;
	}

	/**
	 * Converts a pixel X to a tile column and caps it at the last column, so a point past the
	 * right edge maps onto the edge tile; for example with 30 columns px 500 gives 31, capped to
	 * 29. Negative pixels below -15 give a negative column, which callers test for.
	 */
	private static int clampColumn(int px) {
		return (px / 16) >= mapCols - 1 ? mapCols - 1 : (px / 16);
	}

	private static int clampRow(int py) {
		return (py / 16) >= mapRows - 1 ? mapRows - 1 : (py / 16);
	}

	/**
	 * Scans areaTable in order and returns the second entry of the first row whose key occurs in
	 * mapFile at an index above 0; when no row matches, a fixed fallback title is returned.
	 */
	public final String areaNameFor(String mapFile) {
		for (int i = 0; i < dream.Actor.areaTable.length; i++) {
			if (mapFile.indexOf(dream.Actor.areaTable[i][0]) > 0) {
				return dream.Actor.areaTable[i][1];
			}
		}
		return "无名之地";
	}

	/**
	 * Pixel centre of a 16-pixel tile; tile 3 gives 3*16+8 = 56.
	 */
	public static int tileCenterX(int tileX) {
		return (tileX << 4) + 8;
	}

	public static int tileCenterY(int tileY) {
		return (tileY << 4) + 8;
	}

	/**
	 * Returns the camera offset that centres pos in a view of viewDim, clamped so the view stays
	 * inside the map; a map no larger than the view always gives 0. With viewDim 240 and mapDim
	 * 480: pos 100 gives 0, pos 300 gives 180, pos 400 reaches 480-120 and gives 240.
	 */
	private static int scrollOffset(int viewDim, int mapDim, int pos) {
		if (viewDim < mapDim) {
			if (mapDim - (viewDim >> 1) <= pos) {
				return mapDim - viewDim;
			}
			if (pos - (viewDim >> 1) < 0) {
				return 0;
			}
			return pos - (viewDim >> 1);
		}
		return 0;
	}

	// 加载地图 参数 地图文件名
	public final void loadMap(String mapFile) {
		// Finds the areaTable row whose key appears in the file name, the same match areaNameFor
		// uses. From index 3 the row holds pairs of source and target palette names; a row of
		// length 6 gives one pair (indices 3 and 4), and a row of length 4 or less loads the map
		// without palette swapping.
		int areaIndex = -1;
		for (int i = 0; i < dream.Actor.areaTable.length; i++) {
			if (mapFile.indexOf(dream.Actor.areaTable[i][0]) > 0) {
				areaIndex = i;
				break;
			}
		}
		int entryLen = dream.Actor.areaTable[areaIndex].length;
		
		if (entryLen > 4) {
			String[] sourcePalettes = new String[(entryLen - 4) / 2];
			String[] targetPalettes = new String[(entryLen - 4) / 2];
			for (int i = 0; i < (entryLen - 4) / 2; i++) {
				sourcePalettes[i] = dream.Actor.areaTable[areaIndex][(i << 1) + 3];
				targetPalettes[i] = dream.Actor.areaTable[areaIndex][(i << 1) + 1 + 3];
			}
			this.initMap(mapFile, 240, 320, sourcePalettes, targetPalettes);
		} else {
			this.initMap(mapFile, 240, 320, null, null);
		}
	}

	// 地图初始化函数，读取图块Sprite地图，并且设置参数
	private void initMap(String mapPath, int viewWidth, int viewHeight, String[] sourcePalettes, String[] targetPalettes) {
		// Builds fresh object lists and tile map, reads the map file without its first 4
		// characters, and publishes the view and map sizes to the static fields. The map title,
		// path grid and pathfinder are set here as well, so they are replaced on every load.
		Trigger trig;
		
		this.mapName = mapPath;
		this.objects = new ObjectList();
		this.overlays = new ObjectList();
		this.tiles = new TileMap(240, 320, 16, 16);
		
		// 读取地图
		this.tiles.readMap2(mapPath.substring(4, mapPath.length()),
				MapView.layerOrder[0], sourcePalettes, targetPalettes);
		
		MapView.viewWidth = 240;
		MapView.viewHeight = 320;
		MapView.mapCols = this.tiles.getColumnCount(0);
		MapView.mapRows = this.tiles.getRowCount(0);
		this.heightPx = MapView.mapRows << 4;
		this.widthPx = MapView.mapCols << 4;
		MapView.mapTitle = this.areaNameFor(mapPath);
		MapView.pathGrid = new byte[mapRows][mapCols];
		MapView.pathfinder = new PathFinder(pathGrid);
		
		// 将NPC添加到地图上
		if (this.game.actorList.size() != 0) {
			for (int j = 0; j < this.game.actorList.size(); j++) {
				this.objects.add(this.game.actorList.get(j));
			}
		} else {
			int rowCount = this.tiles.getRowCount(this.layer);
			int colCount = this.tiles.getColumnCount(this.layer);
			
			for (int j = 0; j < rowCount; j++) {
				for (int k = 0; k < colCount; k++) {
					int materialId = this.tiles.getCellIndex(this.layer, j, k);
					
					// 将一些特殊图块设置为触发器
					if (materialId != 0) {
						// Cells with material 2 are tracked in the Trigger for this map name. A
						// cell already recorded with its flag set becomes material 1. A cell not
						// yet recorded takes the first slot whose coordinates are both -1. A map
						// with no Trigger gets a new one holding this cell in slot 0.
						if (materialId == 2) {
							boolean found = false;

							for (int m = 0; m < this.triggers.size(); m++) {
								trig = (Trigger) this.triggers.get(m);
								if (trig.mapName.equals(this.mapName)) {
									found = true;
									boolean checked = false;

									for (int n = 0; n < trig.cells.length; n++) {
										if (trig.cells[n][0] == k
												&& trig.cells[n][1] == j) {
											checked = true;
											if (trig.flags[n]) {
												materialId = 1;
											}
										}
									}
									if (!checked) {
										for (int j2 = 0; j2 < trig.cells.length; j2++) {
											if (trig.cells[j2][0] == -1
													&& trig.cells[j2][1] == -1) {
												trig.cells[j2][0] = k;
												trig.cells[j2][1] = j;
												trig.flags[j2] = false;
												break;
											}
										}
									}
								}
							}
							if (!found) {
								trig = new Trigger(this.mapName);
								trig.cells[0][0] = k;
								trig.cells[0][1] = j;
								trig.flags[0] = false;
								this.triggers.add(trig);
							}
						}
						Actor a;
						// The sprite id is the negated material, so a triggered cell yields -1 and
						// an untriggered one -2.
						a = new Sprite(-materialId, 0);

						// Shift binds looser than minus and plus, so these are (k-2)*16 and
						// (k+2)*16: a home box of two tiles either side. For column 5 that is
						// 48..112, whose midpoint 80 equals posX; render's chase check measures
						// distance from that midpoint.
						a.turn = k - 2 << 4;
						a.boundRight = k + 2 << 4;
						a.actionPoints = j - 2 << 4;
						a.damageBonus = j + 2 << 4;
						a.posX = k << 4;
						a.posY = j << 4;
						this.game.actorList.add(a);
						this.objects.add(a);
					}
				}
			}
		}
	}

	/**
	 * Clears and drops the object lists and tile data and resets the pathfinder; loadMap must run
	 * again before render, addObject or the movement checks are used.
	 */
	public final void release() {
		this.objects.clear();
		this.objects = null;
		this.overlays.clear();
		this.overlays = null;
		this.tiles.clear();
		MapView.pathfinder.reset();
		MapView.pathGrid = null;
	}

	public final void addPlayer(Sprite sprite) {
		this.addObject(sprite);
	}

	public final void addActor(Hero actor) {
		this.addObject(actor);
	}

	/**
	 * Horizontally centres the actor. Vertically it subtracts a quarter view height first, so on a
	 * large map the actor sits three quarters down the view: with viewHeight 320 the camera top is
	 * posY-80-160, leaving the actor 240 pixels from the top.
	 */
	public final void centerOn(Actor actor) {
		MapView.cameraX = scrollOffset(viewWidth, widthPx, actor.posX);
		MapView.cameraY = scrollOffset(viewHeight, heightPx, actor.posY - viewHeight / 4);
	}

	public final void render(Graphics graphics) {
		Actor tmpActor;
		
		// Clamps the camera into the map for a 240x320 view before anything is drawn, so a shake
		// offset or a direct setCameraX from the previous frame cannot show space outside the map.
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraY < 0) {
			cameraY = 0;
		}
		if (cameraX + 240 > this.widthPx) {
			cameraX = this.widthPx - 240;
		}
		if (cameraY + 320 > this.heightPx) {
			cameraY = this.heightPx - 320;
		}
		// Remove actors marked for removal (type 11)
		for (int i = 0; i < this.objects.size(); i++) {
			tmpActor = (Actor) this.objects.get(i);
			if (tmpActor.mode == 11) {
				this.removeObject(tmpActor);
				// the next actor has moved into this index
				i--;
			}
		}
		
		// Update all actors
		for (int i = 0; i < this.objects.size(); i++) {
			((Actor) this.objects.get(i)).update();
		}
		
		ObjectList oList = this.objects;
		int objSize = this.objects.size();
		boolean needSwap;
		
		// Insertion sort by posY, so actors lower on screen are drawn later. When exactly one of
		// the pair has flags 507, its Y is treated as 15 pixels larger. For example a 507 actor at
		// 100 after a plain actor at 110 stays put, because 115 is not below 110; it moves ahead
		// only when more than 15 pixels higher.
		for (int j = 1; j < objSize; j++) {
			for (int k = j; k > 0; k--) {
				Actor curr = (Actor) oList.get(k);
				Actor prev = (Actor) oList.get(k - 1);
				if (curr.flags == 507 && prev.flags != 507) {
					if (curr.posY + 15 < prev.posY) {
						needSwap = true;
					} else {
						needSwap = false;
					}
				} else if (prev.flags == 507 && curr.flags != 507) {
					if (curr.posY < prev.posY + 15) {
						needSwap = true;
					} else {
						needSwap = false;
					}
				} else {
					if (curr.posY < prev.posY) {
						needSwap = true;
					} else {
						needSwap = false;
					}
				}
				
				if (!needSwap) {
					break;
				}
				Actor swap = (Actor) oList.get(k);
				oList.set(k, oList.get(k - 1));
				oList.set(k - 1, swap);
			}
		}
		
		// Actors with flags 18 or 13 are moved to the head of the list and counted in frontCount,
		// which keeps their sorted order relative to each other. The list size does not change, so
		// the cached objSize stays valid.
		frontCount = 0;
		overCount = 0;
		
		for (int k = 1; k < objSize; k++) {
			tmpActor = (Actor) oList.get(k);
			switch (tmpActor.flags) {
			case 18:
			case 13:
				oList.remove(tmpActor);
				oList.insert(0, tmpActor);
				frontCount++;
				break;
			case 19:
				overCount++;
				break;
			}
		}
		
		// Paint base layers
		tiles.paint(graphics, cameraX, cameraY);
		boolean hit;
		Actor npcActor;
		
		// For each flags-18 actor, tests a 16x16 box above its feet against the 12x5 foot box of
		// each actor with flags 15, 16 or 17, or id 1001 outside ghost mode. The first overlapping
		// candidate sets animation 1 and stops the search; each miss before it sets animation 0. A
		// flags-17 candidate counts only at the exact same position and is then switched to flags
		// 16.
		for (int k = 0; k < objects.size(); k++) {
			tmpActor = (Actor) objects.get(k);
			if (tmpActor.flags == 18) {
				for (int m = 0; m < objects.size(); m++) {
					npcActor = (Actor) objects.get(m);
					if (npcActor.flags == 16 || npcActor.flags == 17
							|| npcActor.flags == 15
							|| (npcActor.id == 1001 && !dream.Actor.ghostMode)) {
						hit = GameUtil.rectsOverlap(tmpActor.posX - 8,
								tmpActor.posY - 16, 16, 16, npcActor.posX - 6,
								npcActor.posY - 5, 12, 5);
						if (hit) {
							if (npcActor.flags != 17) {
								tmpActor.sprite.setAnim(1, 0, (byte) 0);
								break;
							}
							if (tmpActor.posX == npcActor.posX
									&& tmpActor.posY == npcActor.posY) {
								npcActor.flags = 16;
								tmpActor.sprite.setAnim(1, 0, (byte) 0);
								break;
							}
						} else {
							tmpActor.sprite.setAnim(0, 0, (byte) 0);
						}
					}
				}
			}
		}
		
		// Draws the actors moved to the front, before the flash overlay, so a flash covers them.
		for (int k = 0; k < frontCount; k++) {
			npcActor = (Actor) objects.get(k);
			if (isOnScreen(npcActor.posX, npcActor.posY, npcActor.rage,
					npcActor.shield)) {
				npcActor.draw(graphics);
			}
		}
		// Reset clip to full screen
		graphics.setClip(0, 0, viewWidth, viewHeight);
		
		// Alternates white on even and black on odd counts while counting down, and ends after the
		// frame drawn at 0. flash(3) therefore fills four frames: black, white, black, white.
		if (flashing) {
			if (flashFrames % 2 == 0) {
				graphics.setColor(0xFFFFFF);
			} else {
				graphics.setColor(0);
			}
			graphics.fillRect(0, 0, viewWidth, viewHeight);
			if (flashFrames > 0) {
				--flashFrames;
			} else {
				flashing = false;
			}
		}
		
		Actor actor;
		
		// Draws the cursor image centred 2 pixels above each visible remaining actor, except flags
		// 19, the hidden ghost player, the listed ids and ids 900 to 1000.
		for (int k = frontCount; k < objects.size(); k++) {
			actor = (Actor) objects.get(k);
			if (isOnScreen(actor.posX, actor.posY, actor.rage, actor.shield)
					&& actor.flags != 19
					&& (actor.id != 1001 || !dream.Actor.ghostMode)
					&& actor.id != 902
					&& actor.id != 18
					&& actor.id != 19
					&& actor.id != 33
					&& actor.id != 0
					&& actor.id != 306
					&& actor.id != 312
					&& actor.id != 310
					&& (actor.id < 900 || actor.id > 1000)) {
				GameUtil.drawImageAt(graphics, dream.Actor.cursorImage,
						actor.posX - dream.Actor.cursorImage.getWidth() / 2 - cameraX,
						actor.posY - dream.Actor.cursorImage.getHeight() / 2
								- cameraY - 2);
			}
		}
		// Update actor paths when ghost mode not active
		Actor pathActor;
		
		// Outside ghost mode, any game actor within 32 pixels of the player and within 64 of its
		// home-box midpoint gets mode 15 and a fresh path to the player's tile. An actor in mode
		// 15 that fails either test gets onStateChange(0).
		if (!dream.Actor.ghostMode) {
			for (int i = 0; i < game.actorList.size(); i++) {
				pathActor = (Actor) game.actorList.get(i);
				if (GameUtil.approxDistance(pathActor.posX, pathActor.posY, game.playerActor.posX,
						game.playerActor.posY) <= 32
						&& GameUtil.approxDistance(pathActor.posX, pathActor.posY,
								(pathActor.turn + pathActor.boundRight) / 2,
								(pathActor.actionPoints + pathActor.damageBonus) / 2) < 64) {
					pathActor.mode = 15;
					pathActor.hitRate = game.playerActor.posX / 16;
					pathActor.dodgeRate = game.playerActor.posY / 16;
					pathActor.path = null;
					dream.Actor.assignPath(pathActor, pathActor.hitRate, pathActor.dodgeRate, 3);
				} else if (pathActor.mode == 15) {
					pathActor.onStateChange(0);
				}
			}
		}
		
		// Layer 3 is painted after the front actors and before the remaining actors, and layer 5
		// after them. Actors with flags 19 come after layer 5 and so appear above it.
		tiles.paintLayer(graphics, 3, 0, 0, MapView.cameraX,
				MapView.cameraY, MapView.viewWidth, MapView.viewHeight);
		
		// The tint fill covers layer 3 and everything before it. Layer 5 is skipped while the tint
		// is on.
		if (dream.Actor.tintScreen) {
			graphics.setClip(0, 0, MapView.viewWidth, MapView.viewHeight);
			graphics.setColor(dream.Actor.tintColor);
			graphics.fillRect(0, 0, MapView.viewWidth, MapView.viewHeight);
		}
		
		for (int i = frontCount; i < objects.size(); i++) {
			pathActor = (Actor) objects.get(i);
			if (isOnScreen(pathActor.posX, pathActor.posY, pathActor.rage,
					pathActor.shield)
					&& pathActor.flags != 19
					&& (((Actor) objects.get(i)).id != 1001 || !dream.Actor.ghostMode)) {
				((Actor) objects.get(i)).draw(graphics);
			}
		}

		if (!dream.Actor.tintScreen) {
			tiles.paintLayer(graphics, 5, 0, 0, MapView.cameraX, MapView.cameraY,
					MapView.viewWidth, MapView.viewHeight);
		}
		
		for (int i = frontCount; i < objects.size(); i++) {
			pathActor = (Actor) objects.get(i);
			if (isOnScreen(pathActor.posX, pathActor.posY, pathActor.rage,
					pathActor.shield)
					&& pathActor.flags == 19) {
				((Actor) objects.get(i)).draw(graphics);
			}
		}
		
		// Target indicator when player not ghost and targets exist
		int nearestDist;
		int nearestIndex;
		
		// Picks the nearest target within 32 pixels of the player, taking only ids 0 to 899 or
		// 1002 to 1999. Ties keep the earlier index, because the test is strictly less than.
		if (dream.Actor.targetMode != 32 && game.targets != null
				&& !game.targetLocked && !dream.Actor.ghostMode) {
			nearestDist = 32;
			nearestIndex = -1;
			for (int i = 0; i < game.targets.size(); i++) {
				if ((((Actor) game.targets.get(i)).id <= 899
						&& ((Actor) game.targets.get(i)).id >= 0)
						|| (((Actor) game.targets.get(i)).id <= 1999
								&& ((Actor) game.targets.get(i)).id >= 1001 && ((Actor) game.targets
								.get(i)).id != 1001)) {
					if (nearestDist > MapView.distanceBetween(
							(Actor) game.targets.get(i), game.playerActor)) {
						nearestDist = MapView.distanceBetween(
								(Actor) game.targets.get(i), game.playerActor);
						nearestIndex = i;
					}
				}
			}
			// Draws the HUD marker 2 pixels above the chosen target's current frame and marks only
			// that target isHidden. A target whose critRate is 0 also gets mode 12 and is passed
			// to game.interact.
			if (nearestIndex != -1) {
				dream.Actor.hudSprite.drawAt(graphics,
						((Actor) game.targets.get(nearestIndex)).posX - MapView.cameraX,
						((Actor) game.targets.get(nearestIndex)).posY
								- MapView.cameraY
								- ((Actor) game.targets.get(nearestIndex)).sprite
										.getFrameHeight(((Actor) game.targets
												.get(nearestIndex)).hitCount) - 2);
				dream.Actor.hudSprite.hide();
				for (int i = 0; i < game.targets.size(); i++) {
					((Actor) game.targets.get(i)).isHidden = false;
				}
				((Actor) game.targets.get(nearestIndex)).isHidden = true;
				if (((Actor) game.targets.get(nearestIndex)).critRate == 0) {
					((Actor) game.targets.get(nearestIndex)).mode = 12;
					game.interact((Actor) game.targets.get(nearestIndex));
				}
			} else {
				// With no target in range, every target is unmarked and any left in mode 12 goes
				// back to mode 0.
				for (int i = 0; i < game.targets.size(); i++) {
					((Actor) game.targets.get(i)).isHidden = false;
					if (((Actor) game.targets.get(i)).mode == 12) {
						((Actor) game.targets.get(i)).mode = 0;
					}
				}
			}
		}
		
		// In ghost mode the player is drawn here, after all weather-free passes, with the cursor
		// centred on it; the earlier passes skip it.
		if (game.playerActor.id == 1001 && dream.Actor.ghostMode) {
			GameUtil.drawImageAt(graphics, dream.Actor.cursorImage,
					game.playerActor.posX - dream.Actor.cursorImage.getWidth() / 2
							- cameraX,
					game.playerActor.posY - dream.Actor.cursorImage.getHeight()
							/ 2 - cameraY);
			game.playerActor.draw(graphics);
		}
		
		if (snowActive) {
			int viewW = MapView.viewWidth;
			int viewH = MapView.viewHeight;
			int viewX = MapView.cameraX;
			int viewY = MapView.cameraY;
			
			// Arrays are sized snowMax but only the first snowCount flakes are used. Flakes start
			// 8 pixels apart in X and at a random height inside the current view in world
			// coordinates.
			if (!snowReady) {
				snowX = new int[snowMax];
				snowY = new int[snowMax];
				snowSize = new int[snowMax];
				snowKind = new byte[snowMax];
				for (int i = 0; i < snowCount; i++) {
					snowX[i] = i << 3;
					snowY[i] = MapView.viewHeight
							* this.randomInRange(0, 100) / 100 + viewY;
					snowSize[i] = Math.abs(this.randomInRange(0, 5) + snowSpeed);
					snowKind[i] = (byte) this.randomInRange(0, 6);
				}
				snowReady = true;
			}
			
			graphics.setColor(0xE1E1E1);
			graphics.setClip(0, 0, viewW, viewH);
			
			int randVal;
			
			if (snowActive && flashTimer <= 1) {
				flashTimer = flashInterval + this.randomInRange(0, 80);
				Math.abs(this.randomInRange(0, 5));
			}
			
			// Kind 0 (one in six, since kinds are 0..5) moves 3 left and 5 down per frame and
			// draws as a short dot. Other kinds move 5 left and 7 down and draw as a 7x13 streak.
			for (int i = 0; i < snowCount; i++) {
				if (snowActive) {
					if (snowKind[i] == 0) {
						snowY[i] += 5;
						snowX[i] -= 3;
					} else {
						snowY[i] += 7;
						snowX[i] -= 5;
					}
					// Wraps each flake back into the camera window. Adding one view size first
					// keeps the dividend non-negative for flakes up to one view behind: with viewY
					// 0 and viewH 320, y 323 becomes (323+320)%320 = 3.
					snowY[i] = (snowY[i] - viewY + viewH) % viewH + viewY;
					snowX[i] = (snowX[i] - viewX + viewW) % viewW + viewX;
					// randVal is 0..9, so the size grows on 9 (one chance in ten) and shrinks on 0
					// or 1 (two in ten).
					randVal = this.randomInRange(0, 10);
					if (randVal > 8) {
						snowSize[i]++;
					}
					if (randVal < 2) {
						snowSize[i]--;
					}
					if (snowSize[i] < 0) {
						snowSize[i] = 0;
					}
					if (snowSize[i] > 5) {
						snowSize[i] = 4;
					}
				}
				if (snowKind[i] == 0) {
					graphics.drawLine(snowX[i] - viewX, snowY[i] - viewY,
							snowX[i] - viewX - 1, snowY[i] - viewY + 1);
				} else {
					graphics.drawLine(snowX[i] - viewX, snowY[i] - viewY,
							snowX[i] - viewX - 7, snowY[i] - viewY + 13);
				}
			}
		}
		
		if (birdsActive) {
			graphics.setClip(0, 0, MapView.viewWidth, MapView.viewHeight);
			graphics.setColor(0xFFFFFF);
			for (int i = 0; i < this.birds.size(); i++) {
				if (this.birdImageA != null && this.birdImageB != null) {
					// Each bird takes 4 ints; type 1 draws birdImageA and type 2 birdImageB, each
					// only when near the view.
					for (int j = 0; j < ((int[]) this.birds.get(i)).length / 4; j++) {
						int birdX = ((int[]) this.birds.get(i))[j << 2];
						int birdY = ((int[]) this.birds.get(i))[(j << 2) + 1];
						int birdType = ((int[]) this.birds.get(i))[(j << 2) + 2];
						if (birdType == 1 && isOnScreen(birdX, birdY,
								this.birdImageA.getWidth(), this.birdImageA.getHeight())) {
							GameUtil.drawImageClipped(graphics, this.birdImageA,
									birdX - MapView.cameraX,
									birdY - MapView.cameraY, 0, 0,
									this.birdImageA.getWidth(), this.birdImageA.getHeight());
						}
						if (birdType == 2 && isOnScreen(birdX, birdY,
								this.birdImageB.getWidth(), this.birdImageB.getHeight())) {
							GameUtil.drawImageClipped(graphics, this.birdImageB,
									birdX - MapView.cameraX,
									birdY - MapView.cameraY, 0, 0,
									this.birdImageB.getWidth(), this.birdImageB.getHeight());
						}
					}
				}
			}
		}
		
		int offScreenCount;
		
		// Birds are still drawn while noSkipBubbles is set, but they neither move nor spawn.
		if (this.birdsActive && !dream.Actor.noSkipBubbles) {
			for (int i = 0; i < this.birds.size(); i++) {
				int[] birdGroup = (int[]) this.birds.get(i);
				// A left-flying group is dropped once every bird is past x -40. A right-flying
				// group is tested on its first bird against widthPx+40. The index steps back after
				// removeAt so the next group is not skipped.
				if (this.birdsFlyLeft) {
					offScreenCount = 0;
					for (int j = 0; j < birdGroup.length / 4; j++) {
						if (birdGroup[j << 2] < -40) {
							offScreenCount++;
						}
					}
					if (offScreenCount >= birdGroup.length / 4) {
						this.birds.removeAt(i);
						--i;
						continue;
					}
				} else if (birdGroup[0] > this.widthPx + 40) {
					this.birds.removeAt(i);
					--i;
					continue;
				}
				// Moves each bird by its own speed, the fourth int, left or right by birdsFlyLeft.
				for (int j = 0; j < birdGroup.length / 4; j++) {
					birdGroup[j << 2] = this.birdsFlyLeft ? birdGroup[j << 2]
							- birdGroup[(j << 2) + 3] : birdGroup[j << 2]
							+ birdGroup[(j << 2) + 3];
				}
			}
			// After the cooldown a new group spawns only while fewer than maxBirds groups exist,
			// and the cooldown is re-rolled whether or not one spawned.
			if (this.birdSpawnCooldown > 0) {
				this.birdSpawnCooldown--;
			} else {
				if (this.birds.size() < this.maxBirds) {
					int count = GameUtil.randomRange(2, 5);
					int[] newBird = new int[4 * count];
					
					for (int i = 0; i < newBird.length / 4; i++) {
						if (i != 0) {
							// Followers sit an even offset to the right of the leader. Their Y
							// starts from the previous bird's Y, index 4(i-1)+1 = 4i-3, shifted by
							// whole image heights. The height comes from the leader's image type.
							newBird[i << 2] = newBird[0] + (GameUtil.randomRange(30, 100) << 1);
							int imgHeight = newBird[2] == 1 ? this.birdImageA.getHeight()
									: this.birdImageB.getHeight();
							newBird[(i << 2) + 1] = newBird[(i << 2) - 3]
									+ imgHeight * GameUtil.randomRange(-1, 2);
						} else {
							// A left-flying leader starts 5 pixels past the right map edge at a
							// random height; otherwise it starts just left of x 0.
							newBird[0] = this.birdsFlyLeft ? this.widthPx + 5
									: -5 - this.birdImageA.getWidth();
							newBird[1] = this.randomInRange(0, this.heightPx);
						}
						if (GameUtil.randomRange(0, 100) < 50) {
							newBird[(i << 2) + 2] = 1;
						} else {
							newBird[(i << 2) + 2] = 2;
						}
						if (i == 0) {
							// The leader's speed is 1 or 3 and every follower copies it, so a
							// group keeps its shape while flying.
							newBird[(i << 2) + 3] = GameUtil.randomRange(1, 2) == 1 ? 1 : 3;
						} else {
							newBird[(i << 2) + 3] = newBird[3];
						}
					}
					this.birds.add(newBird);
				}
				this.birdSpawnCooldown = this.randomInRange(this.birdSpawnMin,
						this.birdSpawnMax);
			}
		}
		
		// Saves the camera on the first shaken frame. Each frame offsets it by a random amount in
		// [-amp, amp], floored at 0, and restores the saved position when shakeFrame reaches
		// shakeDuration. With amp 3, (n>>>1)%7-3 spans -3..3. The new camera is used from the next
		// frame, after the clamp at the top of render.
		if (shaking) {
			if (!cameraSaved) {
				savedCameraX = cameraX;
				savedCameraY = cameraY;
				cameraSaved = true;
			}
			if (shakeFrame == shakeDuration) {
				shakeFrame = 0;
				shaking = false;
				cameraSaved = false;
				MapView.cameraX = savedCameraX;
				MapView.cameraY = savedCameraY;
			} else {
				if (shakeAmpX != 0) {
					cameraX = savedCameraX
							+ (rng.nextInt() >>> 1)
							% (2 * shakeAmpX + 1) - shakeAmpX;
					if (cameraX < 0) {
						cameraX = 0;
					}
				}
				if (shakeAmpY != 0) {
					cameraY = savedCameraY
							+ (rng.nextInt() >>> 1)
							% (2 * shakeAmpY + 1) - shakeAmpY;
					if (cameraY < 0) {
						cameraY = 0;
					}
				}
				shakeFrame++;
			}
		}
		
		// A white fill fires at random while snow is active, or when fadeCounter reaches 0. A
		// random fill on a negative counter sets it to 2, so the decrement below leaves 1, the
		// next frame 0, and the frame after that fills white again: two white frames one frame
		// apart.
		if (snowActive && GameUtil.randomRange(0, 1000) < 5 || fadeCounter == 0) {
			GameUtil.fillRectAlpha(graphics, 0, 0, 240, 320, 0xFFFFFF, 255);

			if (fadeCounter < 0) {
				fadeCounter = 2;
			}
		}
		
		fadeCounter--;
		// The title box is drawn last so it sits above weather and effects. Its width is the title
		// width plus twice the theme and size padding; the gradient is 3 pixels narrower than the
		// box outline at (2,2).
		GameUtil.drawGradientLine(
				graphics,
				0xFFF1B6,
				0xFFCE70,
				3,
				3,
				dream.Actor.font.stringWidth(mapTitle)
						+ (dream.Actor.textPadding[dream.Actor.themeIndex][dream.Actor.sizeIndex] << 1) - 2,
				dream.Actor.font.stringWidth(mapTitle)
						+ (dream.Actor.textPadding[dream.Actor.themeIndex][dream.Actor.sizeIndex] << 1) - 2,
				dream.Actor.font.getHeight() + 1, true);
		// Centres the title inside the box: half its width plus the padding and 2 pixels from the
		// left edge.
		game.drawString(dream.Actor.font.stringWidth(mapTitle) / 2
				+ dream.Actor.textPadding[dream.Actor.themeIndex][dream.Actor.sizeIndex] + 2,
				dream.Actor.font.getHeight() / 2 + 4, mapTitle, 1);
		dream.Actor.drawBox(2, 2, dream.Actor.font.stringWidth(mapTitle)
				+ (dream.Actor.textPadding[dream.Actor.themeIndex][dream.Actor.sizeIndex] << 1) + 1,
				dream.Actor.font.getHeight() + 5);
	}

	private static int distanceBetween(Actor a, Actor b) {
		return GameUtil.approxDistance(a.posX, a.posY, b.posX, b.posY);
	}

	/**
	 * Visible when the box given by position and extents touches the view widened by 15 pixels,
	 * plus the extent on the right and bottom. With cameraX 100 and width 20, x from 65 to 375
	 * passes.
	 */
	private static boolean isOnScreen(int x, int y, int width, int height) {
		boolean result = true;
		if (x + width < MapView.cameraX - 15
				|| x > MapView.cameraX + MapView.viewWidth + width + 15
				|| y + height < MapView.cameraY - 15
				|| y > MapView.viewHeight + MapView.cameraY + height + 15) {
			result = false;
		}
		return result;
	}

	/**
	 * Only starts when snow is off. It clears the arrays and snowReady, so the next render
	 * rebuilds 50 flakes around the camera.
	 */
	public static void startSnow(int count) {
		if (!snowActive) {
			snowActive = true;
			snowReady = false;
			snowX = null;
			snowY = null;
			snowSize = null;
			snowKind = null;
			snowCount = 50;
		}
	}

	/**
	 * Setting snowReady keeps render from rebuilding arrays until startSnow clears it again.
	 */
	public static void stopSnow() {
		snowActive = false;
		snowReady = true;
		snowX = null;
		snowY = null;
		snowSize = null;
		snowKind = null;
	}

	// Returns a random value between min and (min + range)
	private int randomInRange(int min, int range) {
		// (nextInt()>>>1) is never negative, so the result runs from min to min+range-1; range 0
		// returns min.
		if (range == 0) {
			return min;
		}
		return (rng.nextInt() >>> 1) % range + min;
	}

	/**
	 * Starts or restarts a shake; the camera is saved on the next render only if no saved position
	 * is already held.
	 */
	public final void shake(int amplitudeX, int amplitudeY, int duration) {
		shaking = true;
		shakeAmpX = amplitudeX;
		shakeAmpY = amplitudeY;
		shakeDuration = duration;
	}

	public final void flash(int duration) {
		flashing = true;
		flashFrames = duration;
	}

	/**
	 * Sets the counter to -1 as well as clearing the flag, so no leftover frame count carries into
	 * the next flash call.
	 */
	public final void stopFlash() {
		flashing = false;
		flashFrames = -1;
	}

	public final void startBirds(int maxCount, boolean flyLeft,
			int spawnMin, int spawnMax) {
		
		// Returns early while birds are active, so the first setup stays in place until stopBirds.
		if (birdsActive) {
			return;
		}
		birdsActive = true;
		int total = 10;
		int spawnOffset = 5;

		maxBirds = total;
		birdsFlyLeft = true;
		birdSpawnMax = birdSpawnMin + spawnOffset;
		// A new group list is made here, so groups from any earlier run are gone.
		birds = new ObjectList(maxBirds);
		bufferPixels = null;

		int w = MapView.viewWidth;
		int h = MapView.viewHeight;
		// Fill the overlay buffer with a translucent tint
		if (w != this.bufferWidth || h != this.bufferHeight || this.bufferPixels == null) {
			int alpha = 191;
			bufferPixels = null;
			bufferWidth = w;
			bufferHeight = h;
			bufferPixels = new int[this.bufferWidth * this.bufferHeight];
			if (alpha <= 255) {
				alpha ^= 0xFFFFFFFF;
			}
			int color = alpha << 24 | 0x00CCC6D3;
			for (int i = 0; i < bufferPixels.length; i++) {
				bufferPixels[i] = color;
			}
		}
		// Both images are needed before any group is built, since follower spacing reads their
		// heights.
		this.birdImageA = MapLoader.loadMapImage("/f1.png", "/map/map.JFS");
		this.birdImageB = MapLoader.loadMapImage("/f2.png", "/map/map.JFS");
		// Seeds 0 to maxBirds-1 groups at random positions across the whole map, so birds are
		// already in flight when the effect starts.
		int spawnCount = randomInRange(0, maxBirds);
		for (int i = 0; i < spawnCount; i++) {
			int count = GameUtil.randomRange(2, 5);
			int[] newBird = new int[4 * count];
			for (int j = 0; j < newBird.length / 4; j++) {
				if (j != 0) {
					newBird[j << 2] = newBird[0] + (GameUtil.randomRange(30, 100) << 1);
					int imgHeight = newBird[2] == 1 ? this.birdImageA.getHeight() : this.birdImageB.getHeight();
					newBird[(j << 2) + 1] = newBird[(j << 2) - 3]
							+ imgHeight * GameUtil.randomRange(-1, 2);
				} else {
					newBird[j << 2] = GameUtil.randomRange(0, this.widthPx);
					newBird[(j << 2) + 1] = GameUtil.randomRange(0, this.heightPx);
				}
				if (GameUtil.randomRange(0, 100) < 50) {
					newBird[(j << 2) + 2] = 1;
				} else {
					newBird[(j << 2) + 2] = 2;
				}
				if (j == 0) {
					newBird[(j << 2) + 3] = GameUtil.randomRange(1, 2) == 1 ? 1 : 3;
				} else {
					newBird[(j << 2) + 3] = newBird[3];
				}
			}
			this.birds.add(newBird);
		}
	}

	/**
	 * Drops the group list, buffer and images so they can be collected; startBirds reloads them.
	 */
	public final void stopBirds() {
		if (birdsActive) {
			birdsActive = false;
			birds.clear();
			birds = null;
			bufferPixels = null;
			birdImageA = null;
			birdImageB = null;
		}
	}

	/**
	 * Converts the actor's pixel position to a clamped tile and asks the shared pathfinder for a
	 * route to the target tile. The path is stored on the actor, replacing any earlier one.
	 */
	public static void setPath(Actor actor, int targetRow, int targetCol, int flags) {
		actor.path = pathfinder.findPath(MapView.clampColumn(actor.posX),
				MapView.clampRow(actor.posY), targetCol, targetRow, 16);
	}

	/**
	 * Rejects positions outside the layer-1 grid and cells of layer-1 value 1. Then only obstacles
	 * near the view are tested against the 12x5 box at the tile centre.
	 */
	public final boolean isWalkable(int row, int col) {
		if (row < 0 || col < 0 || col >= this.tiles.getRowCount(1)
				|| row >= this.tiles.getColumnCount(1)) {
			return false;
		}
		if (this.tiles.getCellIndex(1, col, row) == 1) {
			return false;
		}

		for (int i = 0; i < this.objects.size(); i++) {
			Actor obstacle = (Actor) this.objects.get(i);
			if (!isOnScreen(obstacle.posX, obstacle.posY, obstacle.rage,
					obstacle.shield)) {
				continue;
			}
			if ((col << 4) + 8 - obstacle.posX <= obstacle.rage + 12) {
				if ((row << 4) + 8 - obstacle.posY <= obstacle.shield + 5) {
					// An obstacle with flags 20 blocks any tile whose centre lies within 16 pixels
					// of it on both axes.
					if (obstacle.flags == 20
							&& Math.abs((col << 4) + 8 - obstacle.posX) < 16
							&& Math.abs((row << 4) + 8 - obstacle.posY) < 16) {
						return false;
					}
					// The first nearby obstacle without a sprite ends the search and reports the
					// tile walkable, without testing later objects.
					if (obstacle.sprite == null) {
						return true;
					}
					// Sprite frames whose field 1 equals 10 give a collision box: fields 2 and 3
					// are offsets from the obstacle position, and fields 4 and 5 are its size.
					if (obstacle.sprite.getFrameCount() > 0) {
						for (int j = 0; j < obstacle.sprite.getFrameCount(); j++) {
							if (obstacle.sprite.getFrameField(j, (byte) 1) == 10
									&& GameUtil
											.rectsOverlap(
													(col << 4) + 8,
													(row << 4) + 8,
													12,
													5,
													obstacle.posX
															+ obstacle.sprite
																	.getFrameField(
																			j,
																			(byte) 2),
													obstacle.posY
															+ obstacle.sprite
																	.getFrameField(
																			j,
																			(byte) 3),
													obstacle.sprite
															.getFrameField(j,
																	(byte) 4),
													obstacle.sprite
															.getFrameField(j,
																	(byte) 5))) {
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Counts how many steps of stepsize pixels it takes, moving in direction, to leave the run of
	 * non-zero layer-1 cells. A start on a free cell gives 0. With step 4, a wall whose free side
	 * is 8 pixels away gives 2.
	 */
	private int countBlockedSteps(int px, int py, int stepsize, int direction) {
		int curX = px;
		int curY = py;
		int row = clampRow(py);
		int column = clampColumn(px);
		int step = 0;

		if (row < 0 || column < 0) {
			return 0;
		}
		while (tiles.getCellIndex(1, row, column) != 0) {
			switch (direction) {
			case 0:
				curY += stepsize;
				break;
			case 1:
				curX -= stepsize;
				break;
			case 2:
				curX += stepsize;
				break;
			case 3:
				curY -= stepsize;
				break;
			}
			step++;
			row = clampRow(curY);
			column = clampColumn(curX);
			// The loop ends on a negative tile or after the 21st step, so the count stays between
			// 0 and 21.
			if (row < 0 || column < 0 || step > 20) {
				break;
			}
		}
		return step;
	}

	/**
	 * For an actor blocked while moving in direction, measures the blocked run toward each
	 * perpendicular side from its foot corners and turns to the shorter one. Moving down with runs
	 * of 3 to the left and 1 to the right turns right (2). Ties turn right for 0, down for 1 and
	 * 2, and left for 3.
	 */
	public final void chooseDirection(Actor actor, int stepsize, int direction) {
		int newDirection = -100;
		int leftEdgeX = 0;
		int leftEdgeY = 0;
		int rightEdgeX = 0;
		int rightEdgeY = 0;
		
		switch (direction) {
		case 0:
			leftEdgeX = actor.posX - 6;
			leftEdgeY = actor.posY + 4;
			rightEdgeX = actor.posX + 6;
			rightEdgeY = actor.posY + 4;
			int leftTurnSteps0 = countBlockedSteps(leftEdgeX, leftEdgeY, 4, 1);
			int rightTurnSteps0 = countBlockedSteps(rightEdgeX, rightEdgeY, 4, 2);
			if (leftTurnSteps0 >= rightTurnSteps0) {
				newDirection = 2;
			} else if (leftTurnSteps0 < rightTurnSteps0) {
				newDirection = 1;
			}
			break;
		case 1:
			leftEdgeX = actor.posX - 6 - 4;
			leftEdgeY = actor.posY;
			rightEdgeX = actor.posX - 6 - 4;
			rightEdgeY = actor.posY - 5;
			int leftTurnSteps1 = countBlockedSteps(leftEdgeX, leftEdgeY, 4, 0);
			int rightTurnSteps1 = countBlockedSteps(rightEdgeX, rightEdgeY, 4, 3);
			if (leftTurnSteps1 > rightTurnSteps1) {
				newDirection = 3;
			} else if (leftTurnSteps1 <= rightTurnSteps1) {
				newDirection = 0;
			}
			break;
		case 2:
			leftEdgeX = actor.posX + 6 + 4;
			leftEdgeY = actor.posY - 5;
			rightEdgeX = actor.posX + 6 + 4;
			rightEdgeY = actor.posY;
			int leftTurnSteps2 = countBlockedSteps(leftEdgeX, leftEdgeY, 4, 3);
			int rightTurnSteps2 = countBlockedSteps(rightEdgeX, rightEdgeY, 4, 0);
			if (leftTurnSteps2 >= rightTurnSteps2) {
				newDirection = 0;
			} else if (leftTurnSteps2 < rightTurnSteps2) {
				newDirection = 3;
			}
			break;
		case 3:
			leftEdgeX = actor.posX - 6;
			leftEdgeY = actor.posY - 5 - 4;
			rightEdgeX = actor.posX + 6;
			rightEdgeY = actor.posY - 5 - 4;
			int leftTurnSteps3 = countBlockedSteps(leftEdgeX, leftEdgeY, 4, 1);
			int rightTurnSteps3 = countBlockedSteps(rightEdgeX, rightEdgeY, 4, 2);
			if (leftTurnSteps3 > rightTurnSteps3) {
				newDirection = 2;
			} else if (leftTurnSteps3 <= rightTurnSteps3) {
				newDirection = 1;
			}
			break;
		}
		
		// The actor is nudged 4 pixels only when canMove and findBlockingIndex both allow it, but
		// speed, which holds the facing direction, is set either way. A direction outside 0..3
		// leaves -100 and nothing changes.
		if (newDirection != -100) {
			if (canMove(actor,
					4,
					newDirection,
					12,
					5)) {
				if (this.findBlockingIndex(actor, newDirection, 4) < 0) {
					switch (newDirection) {
					case 0:
						actor.posY += 4;
						break;
					case 1:
						actor.posX += -4;
						break;
					case 2:
						actor.posX += 4;
						break;
					case 3:
						actor.posY += -4;
						break;
					default:
						break;
					}
				}
			}
			actor.speed = newDirection;
		}
	}

	/**
	 * Places a width x height box at the edge the actor will reach after moving distance pixels,
	 * and tests two layer-1 cells at its corners. Vertical moves test both ends of the box width
	 * at the new edge Y. Horizontal moves test the edge X at the feet and height pixels above
	 * them.
	 */
	public final boolean canMove(Actor actor, int distance, int direction, int width, int height) {
		int edgeX = 0;
		int edgeY = 0;
		int row1 = 0;
		int col1 = 0;
		int row2 = 0;
		int col2 = 0;
		boolean adjacent = false;
		
		switch (direction) {
		case 0:
			edgeX = actor.posX - width / 2;
			edgeY = actor.posY + distance;
			// Actors with flags 17 test one pixel higher when moving down, left or right.
			if (actor.flags == 17) {
				--edgeY;
			}
			row1 = MapView.clampRow(edgeY);
			col1 = MapView.clampColumn(edgeX);
			row2 = MapView.clampRow(edgeY);
			col2 = MapView.clampColumn(edgeX + width);
			break;
		case 1:
			edgeX = actor.posX - width / 2 - distance;
			edgeY = actor.posY;
			if (actor.flags == 17) {
				--edgeY;
			}
			row1 = MapView.clampRow(edgeY);
			col1 = MapView.clampColumn(edgeX);
			row2 = MapView.clampRow(edgeY - height);
			col2 = MapView.clampColumn(edgeX);
			break;
		case 2:
			edgeX = actor.posX + width / 2 + distance;
			edgeY = actor.posY;
			if (actor.flags == 17) {
				--edgeY;
			}
			row1 = MapView.clampRow(edgeY);
			col1 = MapView.clampColumn(edgeX);
			row2 = MapView.clampRow(edgeY - height);
			col2 = MapView.clampColumn(edgeX);
			break;
		case 3:
			edgeX = actor.posX - width / 2;
			edgeY = actor.posY - height - distance;
			row1 = MapView.clampRow(edgeY);
			col1 = MapView.clampColumn(edgeX);
			row2 = MapView.clampRow(edgeY);
			col2 = MapView.clampColumn(edgeX + width);
			break;
		default:
			break;
		}
		// Any negative tile, or a non-zero layer-1 cell at either corner, means the move is
		// refused.
		if (col1 >= 0 && col2 >= 0 && row1 >= 0 && row2 >= 0) {
			if (tiles.getCellIndex(1, row1, col1) == 0
					&& tiles.getCellIndex(1, row2, col2) == 0) {
				// Only objects with flags 16 or 20 can block here, when the edge box overlaps
				// their 16x17 box above their feet.
				for (int i = 0; i < objects.size(); i++) {
					Actor other = (Actor) objects.get(i);
					adjacent = GameUtil
							.rectsOverlap(edgeX, edgeY, width, height, other.posX - 8,
									other.posY - 16, 16, 17);
					if ((other.flags != 16 && other.flags != 20)
							|| !adjacent) {
						adjacent = false;
						continue;
					}
					adjacent = true;
					break;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
		// Target blocking is also checked, and findBlockingIndex always uses a fixed 12x5 box
		// whatever width and height were passed.
		return !adjacent && (this.findBlockingIndex(actor, direction, distance) < 0);
	}

	/**
	 * Returns the index in game.targets of the first target with flags 17 whose 16x16 box above
	 * its feet overlaps the mover's 12x5 foot box shifted by distance. Targets sharing the mover's
	 * id are skipped; -1 means none.
	 */
	public final int findBlockingIndex(Actor actor, int direction, int distance) {
		for (int i = 0; i < game.targets.size(); i++) {
			Actor target = (Actor) game.targets.get(i);
			if (target.flags == 17
					&& target.id != actor.id
					&& GameUtil.rectsOverlap(
							MapView.edgeX(actor, direction, distance, 12),
							MapView.edgeY(actor, direction, distance, 5), 12, 5,
							target.posX - 8, target.posY - 16, 16, 16)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Top of a box of the given height resting on the actor's feet, moved by distance for vertical
	 * directions; -1 for any other direction.
	 */
	private static int edgeY(Actor actor, int direction, int distance,
			int height) {
		switch (direction) {
		case 0:
			return actor.posY - height + distance;
		case 1:
		case 2:
			return actor.posY - height;
		case 3:
			return actor.posY - height - distance;
		}
		return -1;
	}

	/**
	 * Left edge of a box of the given width centred on the actor, moved by distance for horizontal
	 * directions. posX 100, width 12, left by 4 gives 90; -1 for any other direction.
	 */
	private static int edgeX(Actor actor, int direction, int distance,
			int width) {
		switch (direction) {
		case 0:
		case 3:
			return actor.posX - width / 2;
		case 1:
			return actor.posX - width / 2 - distance;
		case 2:
			return actor.posX - width / 2 + distance;
		}
		return -1;
	}

	/**
	 * Pushes game.targets[targetIndex] 2 pixels in the mover's facing direction. The box used is
	 * 14x11, and the test uses the target's own canMove check plus a scan for other targets.
	 */
	public final boolean pushTarget(Hero mover, int targetIndex, int stepSize) {
		Actor target = (Actor) game.targets.get(targetIndex);
		int nx = MapView.edgeX(target, mover.speed, 2, 14);
		int ny = MapView.edgeY(target, mover.speed, 2, 11);
		// A mover more than 4 pixels off on both axes is offset diagonally and cannot push; at
		// least one axis must be within 4 pixels.
		boolean far = false;
		if (Math.abs(target.posX - mover.posX) > 4
				&& Math.abs(target.posY - mover.posY) > 4) {
			far = true;
		}
		if (!far && canMove(target, 2, mover.speed, 14, 11)) {
			boolean blocked = false;
			// Other targets block by instanceId, so a target never blocks itself. Targets with
			// flags 18 and id 1001 never block.
			for (int i = 0; i < game.targets.size(); i++) {
				Actor other = (Actor) game.targets.get(i);
				if (other.instanceId != target.instanceId && other.flags != 18
						&& other.id != 1001
						&& GameUtil.rectsOverlap(nx, ny, 14, 11,
								other.posX - 7, other.posY - 11, 14, 11)) {
					blocked = true;
					break;
				}
			}
			// The side check moves the target only when it lies beyond the mover in the push
			// direction, so a push never pulls it toward the mover.
			if (!blocked) {
				switch (mover.speed) {
				case 0:
					if (target.posY > mover.posY) {
						target.posY += 2;
					}
					break;
				case 1:
					if (target.posX < mover.posX) {
						target.posX -= 2;
					}
					break;
				case 2:
					if (target.posX > mover.posX) {
						target.posX += 2;
					}
					break;
				case 3:
					if (target.posY < mover.posY) {
						target.posY -= 2;
					}
					break;
				}
				return true;
			}
			return false;
		}
		return false;
	}
}
