/*
 * Loads a tile map resource and draws it. loadMap reads images, a shared table of coordinate pairs
 * and the requested layer definitions into arrays indexed by layer. paint draws layer 0 through an
 * offscreen buffer that wraps in both axes, so each frame redraws only the tile columns and rows
 * that scrolled into view. Grid sizes, sprite offsets inside images, object positions and object
 * sizes are all stored as indices into the shared pair table tileCoords. A grid cell or object
 * entry selects a record in the layer's flag and info tables, whose slots give the image index and
 * the pair indices used to draw it. loadMap has to run before paint or drawLayer, and it sets
 * dirty so the first paint fills the whole buffer.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	/**
	 * Ring buffer: a tile is stored at its map pixel position modulo the buffer size, so scrolling
	 * never shifts pixels already drawn.
	 */
	private Image bufferImage;
	private Graphics bufferGraphics;
	/**
	 * When true, the next paint redraws the whole visible range into the buffer; loadMap sets it
	 * and paint clears it.
	 */
	public boolean dirty;
	/**
	 * Tile ranges last drawn into the buffer; paint compares them with the new range to find the
	 * columns and rows that scrolled in.
	 */
	private int lastStartCol, lastEndCol, lastStartRow, lastEndRow;
	private int bufferWidth, bufferHeight;

	private short[] tileCoords;
	/**
	 * Each tileCoords entry is two shorts, read at index * coordStride and index * coordStride +
	 * 1.
	 */
	private short coordStride = 2;

	private int[][] tileData;
	/**
	 * Seven rows of tileCount values; layer i's value in row r is at r * tileCount + i. Row 0 is
	 * the type, 1 a second header byte, 2 an image or data-type value, 3 the index of the
	 * grid-size pair, and rows 4 to 6 come from the layer records (packed colour, a second colour
	 * short, fill flag).
	 */
	private short[] tileAttributes;
	private int tileCount;

	private int[] tileIndexMap;
	/**
	 * Per layer, one flag byte per flag/info entry; grid cells and object entries index into it.
	 */
	private byte[][] tileFlags;
	/**
	 * Per layer, four shorts per entry, the entry at index * 4.
	 */
	private short[][] tileInfo;

	public Image[] images;
	private int imageCount, sheetCount;
	private int tileWidth, tileHeight;
	private int viewWidth, viewHeight;

	/**
	 * Holds the PngImage being processed; each loading branch sets it back to null after toImage.
	 */
	public static PngImage mapLoader;
	/**
	 * Maps '/name.png' to the loaded Image; loadMap and clearCache clear it.
	 */
	public static Hashtable imageCache = new Hashtable();
	/**
	 * Filled by readTileFlags for layers 4, 3 and 5 respectively, one [slot, value] pair per
	 * entry.
	 */
	public short[][] sectionA;
	public short[][] sectionB;
	public short[][] sectionC;

	public TileMap(int viewportWidth, int viewportHeight, int tileW, int tileH) {
		// Adds a two-tile margin, and because + binds before &, the mask then rounds the sum down
		// to a multiple of the tile size when that size is a power of two. Example: view 176 and
		// tile 16 give 208 & ~15 = 208, thirteen columns; view 170 gives 202 & ~15 = 192.
		bufferWidth = viewportWidth + (tileW * 2) & ~(tileW - 1);
		bufferHeight = viewportHeight + (tileH * 2) & ~(tileH - 1);

		bufferImage = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = bufferImage.getGraphics();
		tileWidth = tileW;
		tileHeight = tileH;
		viewWidth = viewportWidth;
		viewHeight = viewportHeight;
	}

	/**
	 * Releases the buffer, map tables and images. The buffer is created only in the constructor,
	 * so paint cannot be used on this instance afterwards.
	 */
	public final void clearCache() {
		imageCache.clear();
		bufferGraphics = null;
		bufferImage = null;
		tileCoords = null;
		tileData = null;
		tileAttributes = null;
		tileFlags = null;
		tileInfo = null;
		images = null;
		imageCount = 0;
		sheetCount = 0;
	}

	private int getType(int index) {
		// Row 0 holds the type: 1 an image tile grid, 2 an object list, 3 a raw data grid, as
		// readTileDef reads them.
		return tileAttributes[0 * tileCount + index];
	}

	private int getSpriteX(int index) {
		return tileCoords[tileAttributes[2 * tileCount + index] * coordStride];
	}

	private int getSpriteY(int index) {
		Game core = null;
		if (Game.isBlocked()) {
			return 0;
		}
		return tileCoords[tileAttributes[2 * tileCount + index] * coordStride + 1];
	}

	public final int getRowCount(int index) {
		// The pair named in row 3 gives the grid size: its first value is the row count, its
		// second the column count, and readTileDef sizes the data array as their product.
		return tileCoords[tileAttributes[3 * tileCount + index] * coordStride];
	}

	public final int getColumnCount(int index) {
		return tileCoords[tileAttributes[3 * tileCount + index] * coordStride + 1];
	}

	private static int getOriginX() {
		return 0;
	}

	private static int getOriginY() {
		return 0;
	}

	private int getTileIndex(int layer, int row, int col) {
		switch (getType(layer)) {
			case 1:
			case 3:
				// Row-major lookup: with 20 columns, cell (2, 3) is entry 2 * 20 + 3 = 43. Cells
				// holding -1 are empty.
				if (layer < tileData.length && row * getColumnCount(layer) + col < tileData[layer].length) {
					return tileData[layer][row * getColumnCount(layer) + col];
				}
				throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(layer)
						.append(", ").append(tileData.length).append("; ").append(row * getColumnCount(layer) + col)
						.append(", ").append(tileData[layer].length).toString());
			default:
				throw new IllegalArgumentException();
		}
	}

	private int getTileOffset(int layer, int row) {
		switch (getType(layer)) {
			case 2:
				// Object layers keep three values per object; this returns the second value of the
				// given object, e.g. object 2 reads entry 7, which indexes the layer's flag and
				// info tables.
				return tileData[layer][(row << 1) + row + 1];
			default:
				throw new IllegalArgumentException(new StringBuffer().append("").append(layer)
						.append(", ").append(getType(layer)).append(", ").append(layer).toString());
		}
	}

	private int getTileFlag(int layer, int row, int col) {
		return tileFlags[layer][getTileIndex(layer, row, col)];
	}

	private int getTileFlags(int layer, int row) {
		return tileFlags[layer][getTileOffset(layer, row)];
	}

	/**
	 * Returns 0 while Game.isBlocked() holds; otherwise the cell's value picks the flag/info entry
	 * and getTileInfo reads the requested slot.
	 */
	private short getTileValue(int layer, int row, int col, int kind) {
		Game core = null;
		if (Game.isBlocked()) {
			return 0;
		}
		int index = getTileIndex(layer, row, col);
		return getTileInfo(layer, kind, getTileFlag(layer, row, col), index);
	}

	private short getTileAttr(int layer, int row, int kind) {
		int offset = getTileOffset(layer, row);
		return getTileInfo(layer, kind, getTileFlags(layer, row), offset);
	}

	/**
	 * Flag 1 entries expose kinds 1 to 4 (kind 1 keeps only the low bit of slot 0); flag 2 entries
	 * expose kinds 5 and 6 from slots 0 and 1. Any other flag or kind throws. The flag byte is
	 * compared whole, not by bits.
	 */
	private short getTileInfo(int layer, int kind, int type, int index) {
		switch (type) {
			case 1:
				switch (kind) {
					case 1:
						return (short) (tileInfo[layer][index << 2] & 1);
					case 2:
						return tileInfo[layer][(index << 2) + 1];
					case 3:
						return tileInfo[layer][(index << 2) + 2];
					case 4:
						return tileInfo[layer][(index << 2) + 3];
					default:
						throw new IllegalArgumentException();
				}
			case 2:
				switch (kind) {
					case 5:
						return tileInfo[layer][index << 2];
					case 6:
						return tileInfo[layer][(index << 2) + 1];
					default:
						throw new IllegalArgumentException();
				}
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Raw lookup for type 3 layers, using the same row-major index as getTileIndex but with no
	 * range check.
	 */
	public final int getTileData(int layer, int row, int col) {
		switch (getType(layer)) {
			case 3:
				return tileData[layer][row * getColumnCount(layer) + col];
			default:
				throw new IllegalArgumentException(new StringBuffer().append(getType(layer))
						.append(", ").append(layer).toString());
		}
	}

	public final void paint(Graphics graphics, int cameraX, int cameraY) {
		Graphics g = bufferGraphics;

		// The range spans the view plus one tile per axis, because an unaligned camera shows parts
		// of one extra tile. Example: tile 16, view 176, cameraX 20 gives columns 1 to 13.
		int startCol = cameraX / tileWidth;
		int endCol = startCol + viewWidth / tileWidth + 1;
		int startRow = cameraY / tileHeight;
		int endRow = startRow + viewHeight / tileHeight + 1;

		// Buffer positions of the view's left/top and right/bottom edges.
		int bufferStartX = cameraX % bufferWidth;
		int bufferStartY = cameraY % bufferHeight;
		int bufferRightX = (cameraX + viewWidth) % bufferWidth;
		int bufferBottomY = (cameraY + viewHeight) % bufferHeight;

		// Layer 0's grid size bounds the map, so the range is clamped to its last row and column.
		if (endRow >= getRowCount(0)) {
			endRow = getRowCount(0) - 1;
		}

		if (endCol >= getColumnCount(0)) {
			endCol = getColumnCount(0) - 1;
		}

		if (dirty) {
			// Fills the whole buffer first when the layer-0 product of the pair named by row 2 and
			// the grid size falls short of the buffer on either axis.
			if (getSpriteX(0) * getColumnCount(0) < bufferWidth || getSpriteY(0) * getRowCount(0) < bufferHeight) {
				fillTileBackground(g, 0, 0, 0, bufferWidth, bufferHeight);
			}

			// After the full draw the recorded ranges equal the current ones, so the incremental
			// steps below draw nothing more this frame.
			dirty = false;
			drawTileRows(g, startCol, startRow, endCol, endRow);
			lastStartCol = startCol;
			lastStartRow = startRow;
			lastEndCol = endCol;
			lastEndRow = endRow;
		}

		// only redraw the columns and rows that scrolled into view
		int newStart, newEnd;
		// In this block newStart and newEnd hold column bounds. Only the columns that
		// scrolled in are drawn, over the full row range.
		if (lastStartCol != startCol) {
			// Scrolling right draws the columns past the old right edge: moving from columns 0..12
			// to 1..13 draws only column 13, into the buffer slot column 0 used.
			if (lastStartCol < startCol) {
				newStart = lastEndCol + 1;
				newEnd = endCol;
			} else {
				// A jump wider than the buffer draws only the columns in view, so none wraps onto another.
				newStart = startCol;
				newEnd = Math.min(lastStartCol - 1, endCol);
			}
			drawTileRows(g, newStart, startRow, newEnd, endRow);
			lastStartCol = startCol;
			lastEndCol = endCol;
		}

		// Runs after the column step, so it uses the updated column range and the new corner tiles
		// are drawn once.
		if (lastStartRow != startRow) {
			if (lastStartRow < startRow) {
				newStart = lastEndRow + 1;
				newEnd = endRow;
			} else {
				newStart = startRow;
				newEnd = Math.min(lastStartRow - 1, endRow);
			}
			drawTileRows(g, startCol, newStart, endCol, newEnd);
			lastStartRow = startRow;
			lastEndRow = endRow;
		}

		// the buffer wraps around, so the view may be split into up to four parts
		if (bufferRightX > bufferStartX) {
			if (bufferBottomY > bufferStartY) {
				drawRegion(graphics, bufferStartX, bufferStartY, viewWidth, viewHeight, 0, 0);
			} else {
				drawRegion(graphics, bufferStartX, bufferStartY, viewWidth, viewHeight - bufferBottomY, 0, 0);
				drawRegion(graphics, bufferStartX, 0, viewWidth, bufferBottomY, 0, 0 + viewHeight - bufferBottomY);
			}
		} else if (bufferBottomY > bufferStartY) {
			drawRegion(graphics, bufferStartX, bufferStartY, viewWidth - bufferRightX, viewHeight, 0, 0);
			drawRegion(graphics, 0, bufferStartY, bufferRightX, viewHeight, viewWidth - bufferRightX, 0);
		} else {
			drawRegion(graphics, bufferStartX, bufferStartY, viewWidth - bufferRightX, viewHeight - bufferBottomY, 0, 0);
			drawRegion(graphics, 0, bufferStartY, bufferRightX, viewHeight - bufferBottomY, viewWidth - bufferRightX, 0);
			drawRegion(graphics, bufferStartX, 0, viewWidth - bufferRightX, bufferBottomY, 0, 0 + viewHeight - bufferBottomY);
			drawRegion(graphics, 0, 0, bufferRightX, bufferBottomY, viewWidth - bufferRightX, 0 + viewHeight - bufferBottomY);
		}
	}

	/**
	 * Clips to the destination rectangle and draws the whole buffer shifted so buffer point (srcX,
	 * srcY) lands on (dstX, dstY); anchor 20 is TOP | LEFT. The clip stays set on return.
	 */
	private void drawRegion(Graphics graphics, int srcX, int srcY, int w, int h, int dstX, int dstY) {
		graphics.setClip(dstX, dstY, w, h);
		graphics.clipRect(dstX, dstY, w, h);
		graphics.drawImage(bufferImage, dstX - srcX, dstY - srcY, 20);
	}

	private void drawTileRows(Graphics graphics, int startCol, int startRow, int endCol, int endRow) {
		int spriteDiffX = 0;
		int spriteDiffY = 0;
		// Positions start at the range's map pixel position modulo the buffer size, and each step
		// subtracts the buffer size once it is reached.
		int screenY = startRow * tileHeight % bufferHeight;

		for (int row = startRow; row <= endRow; row++) {
			int screenX = startCol * tileWidth % bufferWidth;

			for (int col = startCol; col <= endCol; col++) {
				graphics.setClip(screenX, screenY, tileWidth, tileHeight);
				graphics.clipRect(screenX, screenY, tileWidth, tileHeight);

				int tileIndex;
				if ((tileIndex = getTileIndex(0, row, col)) != -1) {
					// Kind 3 is the pair giving the tile's offset inside its image and kind 2 the
					// image index; drawing the image shifted by that offset leaves only this tile
					// inside the cell's clip.
					short coord = getTileValue(0, row, col, 3);
					short spriteX = tileCoords[coord * coordStride];
					short spriteY = tileCoords[coord * coordStride + 1];
					graphics.drawImage(images[getTileValue(0, row, col, 2)], screenX - spriteX, screenY - spriteY, 20);
				} else {
					fillTileBackground(graphics, 0, screenX, screenY, tileWidth, tileHeight);
				}

				screenX += tileWidth;
				if (screenX >= bufferWidth) {
					screenX -= bufferWidth;
				}
			}

			screenY += tileHeight;
			if (screenY >= bufferHeight) {
				screenY -= bufferHeight;
			}
		}
	}

	private void fillTileBackground(Graphics graphics, int layer, int x, int y, int w, int h) {
		// Only layers whose row 6 value is 1 get a fill; otherwise the area is left as it was.
		if (tileAttributes[6 * tileCount + layer] == 1) {
			int oldColor = graphics.getColor();
			graphics.setClip(x, y, w, h);
			graphics.clipRect(x, y, w, h);
			// expand the packed 16-bit color into RGB channels
			int packed = tileAttributes[4 * tileCount + layer];
			// Puts the 5-6-5 bit fields at the low end of each 8-bit channel without scaling:
			// packed 0xFFFF (read as -1) gives 0x1F3F1F, and 0xF800 gives 0x1F0000.
			graphics.setColor((packed << 5 & 0x1f0000) + (packed << 3 & 0x3f00) + (packed & 0x1f));
			graphics.fillRect(x, y, w, h);
			// Restores the colour; the clip set above stays.
			graphics.setColor(oldColor);
		}
	}

	/**
	 * tileIndices lists the layer indices to load and has to be ascending, since the layer records
	 * are matched in order. An exception ends loading with a printed message and leaves dirty
	 * unchanged, together with whatever was already built.
	 */
	public final void loadMap(String mapPath, int[] tileIndices, String[] tileNames, String[] altTileNames) {
		imageCache.clear();
		DataInputStream dis = null;

		try {
			dis = new DataInputStream(Game.openResource(getClass(), mapPath));
			int[] sortedTileIndices = new int[tileIndices.length];
			System.arraycopy(tileIndices, 0, sortedTileIndices, 0, tileIndices.length);

			dis.skipBytes(10);
			imageCount = 0;
			sheetCount = 0;

			Image[] tempImages = new Image[5];
			SpriteSheet[] tempSpriteSheets = new SpriteSheet[5];
			// One slot per resource entry, holding an index into images for png entries or into
			// the local sheet list for the rest.
			int[] spriteSheetIndices = new int[dis.readByte()];

			for (int i = 0; i < spriteSheetIndices.length; i++) {
				StringBuffer filename = new StringBuffer();
				dis.skipBytes(1);
				int nameLength = dis.readByte();

				// three-character file extension
				for (int j = 3; --j >= 0; filename.append((char) readShort(dis))) {
				}

				// Characters are little-endian 16-bit values. For a png the name follows the
				// extension and is inserted ahead of it in order, so name 'ab' yields '/ab.png',
				// loaded from '/map/ab.png'.
				if (filename.toString().equals("png")) {
					filename.insert(0, ".");

					for (int k = nameLength; --k >= 0; filename.insert(nameLength - k - 1, (char) readShort(dis))) {
					}

					filename.insert(0, "/");
					// Grows the image list five slots at a time.
					if (imageCount == tempImages.length) {
						Image[] imgCopy = new Image[imageCount + 5];
						System.arraycopy(tempImages, 0, imgCopy, 0, imageCount);
						tempImages = imgCopy;
					}

					try {
						if (Game.grayMode) {
							mapLoader = new PngImage("/map" + filename.toString(), (byte) 1);
							mapLoader.applyGradientMap(1, PngImage.presetColors);
							tempImages[imageCount++] = mapLoader.toImage();
							mapLoader = null;
						} else if (tileNames != null && altTileNames != null) {
							boolean found = false;

							for (int n = 0; n < tileNames.length; n++) {
								// Every tileNames entry needs an underscore; the part before the
								// first one is matched. The position test is > 0 because the name
								// starts with '/'. The _obj test excludes _obj1 names, which get
								// the _obj1 tables instead.
								if (filename.toString().indexOf(tileNames[n].substring(0, tileNames[n].indexOf("_")) + "_tile") > 0) {
									mapLoader = new PngImage("/map" + filename.toString(), (byte) 1);
									mapLoader.replaceColors(Tools.readColorTable("/mapcolor/" + tileNames[n] + "_tile.mc"),
											Tools.readColorTable("/mapcolor/" + altTileNames[n] + "_tile.mc"));
									if (Game.tintMode) {
										mapLoader.tint(191, 13420243);
									}
									tempImages[imageCount++] = mapLoader.toImage();
									mapLoader = null;
									found = true;
								} else if (filename.toString().indexOf(tileNames[n].substring(0, tileNames[n].indexOf("_")) + "_obj") > 0 && filename.toString().indexOf(tileNames[n].substring(0, tileNames[n].indexOf("_")) + "_obj1") < 0) {
									mapLoader = new PngImage("/map" + filename.toString(), (byte) 1);
									mapLoader.replaceColors(Tools.readColorTable("/mapcolor/" + tileNames[n] + "_obj.mc"),
											Tools.readColorTable("/mapcolor/" + altTileNames[n] + "_obj.mc"));
									if (Game.tintMode) {
										mapLoader.tint(191, 13420243);
									}
									tempImages[imageCount++] = mapLoader.toImage();
									mapLoader = null;
									found = true;
								} else if (filename.toString().indexOf(tileNames[n].substring(0, tileNames[n].indexOf("_")) + "_obj1") > 0) {
									mapLoader = new PngImage("/map" + filename.toString(), (byte) 1);
									mapLoader.replaceColors(Tools.readColorTable("/mapcolor/" + tileNames[n] + "_obj1.mc"),
											Tools.readColorTable("/mapcolor/" + altTileNames[n] + "_obj1.mc"));
									if (Game.tintMode) {
										mapLoader.tint(191, 13420243);
									}
									tempImages[imageCount++] = mapLoader.toImage();
									mapLoader = null;
									found = true;
								}
							}

							// Files that match no name are loaded unrecoloured, tinted only in
							// tintMode.
							if (!found) {
								if (Game.tintMode) {
									mapLoader = new PngImage("/map" + filename.toString(), (byte) 1);
									mapLoader.tint(191, 13420243);
									tempImages[imageCount++] = mapLoader.toImage();
									mapLoader = null;
								} else {
									tempImages[imageCount++] = Image.createImage("/map" + filename.toString());
								}
							}
						} else if (Game.tintMode) {
							mapLoader = new PngImage("/map" + filename.toString(), (byte) 1);
							mapLoader.tint(191, 13420243);
							tempImages[imageCount++] = mapLoader.toImage();
							mapLoader = null;
						} else {
							tempImages[imageCount++] = Image.createImage("/map" + filename.toString());
						}

						// Keyed by '/name.png', the path without the '/map' prefix.
						imageCache.put(filename.toString(), tempImages[imageCount - 1]);
					} catch (Exception e) {
					}

					spriteSheetIndices[i] = imageCount - 1;
				} else {
					// Drops the extension characters; the entry becomes a sheet loaded from
					// '/map/name.j10'.
					filename.delete(0, filename.length());
					for (int k = nameLength; --k >= 0; filename.insert(nameLength - k - 1, (char) readShort(dis))) {
					}

					if (sheetCount == tempSpriteSheets.length) {
						SpriteSheet[] spriteCopy = new SpriteSheet[sheetCount + 5];
						System.arraycopy(tempSpriteSheets, 0, spriteCopy, 0, sheetCount);
						tempSpriteSheets = spriteCopy;
					}

					tempSpriteSheets[sheetCount] = new SpriteSheet("/map/" + filename.toString() + ".j10");
					spriteSheetIndices[i] = sheetCount++;
				}
			}

			images = new Image[imageCount];
			System.arraycopy(tempImages, 0, images, 0, imageCount);

			// Shared pair table: a count followed by that many (x, y) shorts.
			short coordCount = readShort(dis);
			tileCoords = new short[coordCount * coordStride];

			for (int i = 0; i < coordCount; i++) {
				tileCoords[i * coordStride] = readShort(dis);
				tileCoords[i * coordStride + 1] = readShort(dis);
			}

			int priorityCount = sortedTileIndices.length;
			int[] priorities = new int[priorityCount];

			byte layerCount = dis.readByte();
			for (int layer = 0; layer < layerCount; layer++) {
				byte tilesInLayer = dis.readByte();
				int validTileCount = 0;

				// Arrays are sized once, from the first layer record's count.
				if (layer == 0) {
					tileIndexMap = new int[tilesInLayer];
					tileData = new int[tilesInLayer][];
					tileAttributes = new short[7 * tilesInLayer];
					tileCount = tilesInLayer;
					tileFlags = new byte[tilesInLayer][];
					tileInfo = new short[tilesInLayer][];
				}

				for (int tileIdx = 0; tileIdx < tilesInLayer; tileIdx++) {
					short bgFill = (short) dis.readByte();
					short priority = (short) dis.readByte();
					short bgColor = readShort(dis);
					short bgHasColor = readShort(dis);

					// Matching steps through the requested list in order: for {0, 2}, record 0
					// matches, 1 does not, 2 matches, and the priorities land at positions 0 and
					// 1.
					if (validTileCount < sortedTileIndices.length && tileIdx == sortedTileIndices[validTileCount]) {
						// Kept packed, since the expanded colour does not fit a short. Stored by tile
						// index, which readTileDef and the readers use.
						tileAttributes[4 * tileCount + tileIdx] = bgColor;
						tileAttributes[5 * tileCount + tileIdx] = bgHasColor;
						tileAttributes[6 * tileCount + tileIdx] = bgFill;
						priorities[validTileCount] = priority;
						tileIndexMap[tileIdx] = validTileCount;
						validTileCount++;
					}
				}
			}

			int[] targetPriorities = new int[sortedTileIndices.length];
			for (int i = 0; i < targetPriorities.length; i++) {
				targetPriorities[i] = priorities[i];
			}

			// sort the requested layers by priority
			for (int i = 0; i < targetPriorities.length - 1; i++) {
				for (int j = i + 1; j < targetPriorities.length; j++) {
					// Exchange sort ascending, swapping the layer indices too, so each stays
					// paired with its priority.
					if (targetPriorities[i] > targetPriorities[j]) {
						int tempPriority = targetPriorities[i];
						targetPriorities[i] = targetPriorities[j];
						targetPriorities[j] = tempPriority;
						int tempTileIndex = sortedTileIndices[i];
						sortedTileIndices[i] = sortedTileIndices[j];
						sortedTileIndices[j] = tempTileIndex;
					}
				}
			}

			byte sectionCount = dis.readByte();
			int targetIdx = 0;
			int[] sectionSizes = new int[sectionCount];
			int section;

			for (section = 0; section < sectionCount; section++) {
				sectionSizes[section] = readShort(dis);
			}

			// A layer's priority is the number of the section holding its definition. Example:
			// layers {0, 1} with priorities {3, 1} sort to {1, 0}; section 0 is skipped, section 1
			// read into layer 1, section 2 skipped, section 3 read into layer 0. The loop stops
			// once every requested layer is read.
			for (section = 0; section < sectionCount && targetIdx < priorityCount; section++) {
				if (section == targetPriorities[targetIdx]) {
					readTileDef(dis, sortedTileIndices[targetIdx], spriteSheetIndices);
					targetIdx++;
				} else {
					dis.skip(sectionSizes[section]);
				}
			}

			dis.close();
			dis = null;
			System.gc();
			// Makes the next paint redraw the whole buffer from the new data.
			dirty = true;
		} catch (Exception e) {
			System.out.println("GTSMap::readMap()::    slkhflsjdflsjflkj");
		} finally {
			try {
				// dis is non-null here only when an exception came before the close above.
				if (dis != null) {
					System.out.println("GTSMap::readMap()::  aaaaaaaaaaaaaaaaaaa");
					dis.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads one layer definition from the start of its section. Returns without reading while
	 * Game.isBlocked(); any exception, including an unknown type, is swallowed and leaves the
	 * layer partly filled.
	 */
	private void readTileDef(DataInputStream dis, int tileIndex, int[] spriteIndices) {
		Game core = null;
		if (Game.isBlocked()) {
			return;
		}

		try {
			tileAttributes[0 * tileCount + tileIndex] = (short) dis.readByte();
			tileAttributes[1 * tileCount + tileIndex] = (short) dis.readByte();

			switch (tileAttributes[0 * tileCount + tileIndex]) {
				case 1:
					// Type 1: image grid, with the value in row 2 and the grid-size pair in row 3,
					// then the flag table and one short per cell.
					short imgIdx = readShort(dis);
					short coordIdx = readShort(dis);
					tileAttributes[2 * tileCount + tileIndex] = imgIdx;
					tileAttributes[3 * tileCount + tileIndex] = coordIdx;

					// A size pair of (10, 20) gives 200 cells.
					int dataSize = tileCoords[coordIdx * coordStride] * tileCoords[coordIdx * coordStride + 1];
					tileData[tileIndex] = new int[dataSize];

					readTileFlags(dis, tileIndex, tileIndex, spriteIndices);

					for (int j = 0; j < dataSize; j++) {
						tileData[tileIndex][j] = readShort(dis);
					}
					break;

				case 2:
					// Type 2: object count, times three for the stored triples.
					int objectDataLen = readShort(dis) * 3;
					byte imgSize = dis.readByte();

					tileAttributes[2 * tileCount + tileIndex] = (short) imgSize;
					tileData[tileIndex] = new int[objectDataLen];

					readTileFlags(dis, tileIndex, tileIndex, spriteIndices);

					int objectIndex = 0;

					for (int k = 0; k < objectDataLen; objectIndex++) {
						tileData[tileIndex][k++] = readShort(dis);
						tileData[tileIndex][k++] = readShort(dis);
						tileData[tileIndex][k++] = readShort(dis);

						// The object's flag entry is found through its second value; unless that
						// flag is 2, its first value becomes -1.
						switch (getTileFlags(tileIndex, objectIndex)) {
							case 2:
								break;
							default:
								tileData[tileIndex][k - 3] = -1;
						}
					}
					break;

				case 3:
					byte dataType = dis.readByte();
					short dataCoordIdx = readShort(dis);

					// Type 3: data grid whose entry width comes from the type byte.
					tileAttributes[2 * tileCount + tileIndex] = (short) dataType;
					tileAttributes[3 * tileCount + tileIndex] = dataCoordIdx;

					int dataArraySize = tileCoords[dataCoordIdx * coordStride] * tileCoords[dataCoordIdx * coordStride + 1];
					tileData[tileIndex] = new int[dataArraySize];

					// the low bits of the type select byte, short or int entries
					if ((dataType & 1) != 0) {
						for (int j = 0; j < dataArraySize; j++) {
							// readByte sign-extends, so byte entries range from -128 to 127.
							tileData[tileIndex][j] = dis.readByte();
						}
					} else if ((dataType & 2) != 0) {
						for (int j = 0; j < dataArraySize; j++) {
							tileData[tileIndex][j] = readShort(dis);
						}
					} else {
						for (int j = 0; j < dataArraySize; j++) {
							tileData[tileIndex][j] = readInt(dis);
						}
					}
					break;

				default:
					throw new IllegalArgumentException();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads a layer's flag and info tables. Both callers pass the same index for tileIndex and
	 * flagIndex, and failures are swallowed.
	 */
	private void readTileFlags(DataInputStream dis, int tileIndex, int flagIndex, int[] spriteIndices) {
		try {
			short count = readShort(dis);
			tileFlags[tileIndex] = new byte[count];
			tileInfo[flagIndex] = new short[4 * count];

			if (flagIndex == 4) {
				sectionA = new short[count][2];
			}

			if (flagIndex == 3) {
				sectionB = new short[count][2];
			}

			if (flagIndex == 5) {
				sectionC = new short[count][2];
			}

			int writeIdx = 0;

			for (int i = 0; i < count; i++) {
				tileFlags[tileIndex][i] = dis.readByte();

				// An odd flag reads two bytes and two shorts into all four slots; other flags read
				// a byte and a short into slots 0 and 1 and leave slots 2 and 3 at zero.
				if ((tileFlags[tileIndex][i] & 1) != 0) {
					tileInfo[flagIndex][writeIdx++] = (short) dis.readByte();
					tileInfo[flagIndex][writeIdx++] = (short) dis.readByte();
					tileInfo[flagIndex][writeIdx++] = readShort(dis);
					tileInfo[flagIndex][writeIdx++] = readShort(dis);
				} else {
					tileInfo[flagIndex][writeIdx++] = (short) dis.readByte();
					short value = readShort(dis);
					tileInfo[flagIndex][writeIdx++] = value;

					if (flagIndex == 4) {
						// Stores 4 * i + 2, the slot after the two just written, with the slot-1
						// value before the remap below; entries with an odd flag keep [0, 0].
						sectionA[i][0] = (short) writeIdx;
						sectionA[i][1] = value;
					}

					if (flagIndex == 3) {
						sectionB[i][0] = (short) writeIdx;
						sectionB[i][1] = value;
					}

					if (flagIndex == 5) {
						sectionC[i][0] = (short) writeIdx;
						sectionC[i][1] = value;
					}

					writeIdx += 2;
				}

				// map the file's image slot to the loaded image index
				int j = spriteIndices.length;

				while (--j >= 0) {
					// writeIdx - 3 is the entry's second slot, the one read as kind 2 or 6. Values
					// matching no file slot are left unchanged.
					if (tileInfo[flagIndex][writeIdx - 3] == j) {
						tileInfo[flagIndex][writeIdx - 3] = (short) spriteIndices[j];
						break;
					}
				}
			}
		} catch (Exception e) {
		}
	}

	// little-endian 16-bit value
	private static short readShort(DataInputStream dis) throws EOFException, IOException {
		// Low byte first: bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give -1, the value grid
		// cells use for empty.
		int byte1 = dis.read() & 0xff;
		int byte2 = dis.read() & 0xff;
		if ((byte1 | byte2) < 0) {
			throw new EOFException();
		} else {
			return (short) ((byte2 << 8) + (byte1 << 0));
		}
	}

	/**
	 * Draws one layer straight to graphics, placing map point (scrollX, scrollY) at screen point
	 * (viewX, viewY). Returns at once while Game.isBlocked().
	 */
	public final void drawLayer(Graphics graphics, int layer, int viewX, int viewY, int scrollX, int scrollY, int areaWidth, int areaHeight) {
		Game core = null;
		if (Game.isBlocked()) {
			return;
		}

		// Subtracting these maps map pixels to screen pixels: scrollX 100 and viewX 10 put map x
		// 100 at screen x 10.
		int offsetX = scrollX - viewX;
		int offsetY = scrollY - viewY;

		switch (getType(layer)) {
			case 1:
				int startCol = scrollX / tileWidth;
				int endCol = startCol + areaWidth / tileWidth + 1;

				if (endCol >= getColumnCount(layer)) {
					endCol = getColumnCount(layer) - 1;
				}

				int startRow = scrollY / tileHeight;
				int endRow = startRow + areaHeight / tileHeight + 1;

				if (endRow >= getRowCount(layer)) {
					endRow = getRowCount(layer) - 1;
				}

				int originX = getOriginX();
				int originY = getOriginY();
				int startX = originX + startCol * tileWidth;
				int startY = originY + startRow * tileHeight;
				int screenX = startX - offsetX;
				int screenY = startY - offsetY;

				// Fills the whole area first, so empty cells and cells with other flags show the
				// fill where it is enabled.
				fillTileBackground(graphics, layer, viewX, viewY, areaWidth, areaHeight);

				for (int row = startRow; row <= endRow; row++) {
					for (int col = startCol; col <= endCol; col++) {
						int tileIndex;
						if ((tileIndex = getTileIndex(layer, row, col)) != -1) {
							int type = getTileFlag(layer, row, col);
							short spriteX;
							short spriteY;
							short coordIdx;

							// Only cells whose flag is 1 are drawn.
							switch (type) {
								case 1:
									coordIdx = getTileValue(layer, row, col, 3);
									spriteX = tileCoords[coordIdx * coordStride];
									spriteY = tileCoords[coordIdx * coordStride + 1];
									graphics.setClip(screenX, screenY, tileWidth, tileHeight);
									graphics.clipRect(screenX, screenY, tileWidth, tileHeight);
									graphics.drawImage(images[getTileValue(layer, row, col, 2)],
											screenX - spriteX,
											screenY - spriteY, 20);
								case 2:
								default:
									break;
							}
						}

						screenX += tileWidth;
					}

					screenY += tileHeight;
					// Each row restarts at the range's left edge.
					screenX = startX - offsetX;
				}
				break;

			case 2:
				// objects are stored as triples; the third value is the position index
				int[] dataArray = tileData[layer];
				int dataIdx = 0;
				int objectIndex = 0;

				for (int i = dataArray.length; dataIdx < i; objectIndex++) {
					// The third value is the index of the object's map position pair.
					int dataValue = dataArray[dataIdx + 2];
					int destX = tileCoords[dataValue * coordStride] - offsetX;
					int destY = tileCoords[dataValue * coordStride + 1] - offsetY;
					int flagType = getTileFlags(layer, objectIndex);
					short imgCoordX;
					short imgCoordY;
					short spriteWidth;
					short spriteHeight;

					switch (flagType) {
						case 1:
							// Kind 3 names the pair giving the sprite's offset inside its image,
							// kind 4 the pair giving its width and height.
							short spriteIdx = getTileAttr(layer, objectIndex, 3);
							imgCoordX = tileCoords[spriteIdx * coordStride];
							imgCoordY = tileCoords[spriteIdx * coordStride + 1];
							short imgWidthIdx = getTileAttr(layer, objectIndex, 4);
							spriteWidth = tileCoords[imgWidthIdx * coordStride];
							spriteHeight = tileCoords[imgWidthIdx * coordStride + 1];

							// Visibility is tested against the map's own view size, not areaWidth
							// and areaHeight.
							if (destX + spriteWidth >= 0 && destX <= viewWidth && destY + spriteHeight >= 0 && destY <= viewHeight) {
								graphics.setClip(destX, destY, spriteWidth, spriteHeight);
								graphics.clipRect(destX, destY, spriteWidth, spriteHeight);
								graphics.drawImage(images[getTileAttr(layer, objectIndex, 2)],
										destX - imgCoordX,
										destY - imgCoordY, 20);
							}
						case 2:
							break;
						default:
							// Objects with flags other than 1 or 2 throw.
							throw new IllegalArgumentException(new StringBuffer().append("").append(getTileFlags(layer, objectIndex))
									.append(", ").append(layer).append(", ").append(objectIndex).toString());
					}

					dataIdx += 3;
				}
				break;

			default:
				// Type 3 data layers and unknown types draw nothing.
				return;
		}
	}

	// little-endian 32-bit value
	private static int readInt(DataInputStream dis) throws IOException {
		// Low byte first: bytes 0x01, 0x00, 0x00, 0x00 give 1. A -1 from read at end of stream
		// makes the OR negative and throws.
		int byte1 = dis.read();
		int byte2 = dis.read();
		int byte3 = dis.read();
		int byte4 = dis.read();
		if ((byte1 | byte2 | byte3 | byte4) < 0) {
			throw new EOFException();
		} else {
			return (byte4 << 24) + (byte3 << 16) + (byte2 << 8) + (byte1 << 0);
		}
	}
}
