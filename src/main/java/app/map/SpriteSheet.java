/*
 * Loads a binary sprite description and its PNG sheets, then draws frames built from parts, where
 * each part places a group of image cells. The loader fills flat short tables, and every table
 * refers to coordinates by index into points, which holds (x, y) point pairs. findIndex
 * binary-searches frame ids and follows alias entries, and small getters turn a field number into
 * the matching table slot. Image names and the decoded image cache are static, so all instances
 * share them and the latest load or release decides what they hold.
 */
package app.map;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {

	/**
	 * Point n lives at slots 2n and 2n+1, and the other tables store n, never the coordinates
	 * themselves.
	 */
	private short[] points;
	/**
	 * Two point indices used as anchors: getAnchor fields 1 and 2 read the first, fields 3 and 4
	 * the second.
	 */
	private short[] anchors;
	/**
	 * One array per cell group with five shorts per cell: flip flags, image index, then point
	 * indices for source origin, size and destination offset.
	 */
	private short[][] cells;
	/**
	 * For each cell group g, slot 2g holds the largest dx+width and slot 2g+1 the largest
	 * dy+height, computed at load.
	 */
	private short[] bounds;
	/**
	 * parts[i][0][0] is {flags, frame id, alias id}. parts[i][1][j] is a part record {flags, extra
	 * value, position point, cell group}, and parts[i][2][j] holds triples {value, point, point}.
	 * Alias entries leave [1] and [2] null.
	 */
	private short[][][][] parts;

	/**
	 * Static, so each load replaces the name list for every instance.
	 */
	private static String[] imageNames;
	private Image[] images;

	/**
	 * drawX, drawY, clipX and clipY are a scratch clip window that drawFrame rewrites for every
	 * cell.
	 */
	private int drawX, drawY, clipX, clipY;

	/**
	 * Maps image names to decoded images and is shared by all sheets, so a name already present is
	 * never decoded again.
	 */
	private static Hashtable imageCache = new Hashtable();
	private static PngImage loader;

	// Selects the color table entry matching the grade before loading.
	public SpriteSheet(String path, int grade) {
		for (int q = 0; q < dream.Actor.colorTable.length; q++) {
			if (dream.Actor.colorTable[q][0][0] == grade) {
				// loadImages later passes these statics to replaceColors when colorSwapMode is on.
				dream.Actor.sourceColors = dream.Actor.colorTable[q][1];
				dream.Actor.targetColors = dream.Actor.colorTable[q][2];
				// When no entry matches the grade, nothing is loaded and every table stays null.
				load(path, grade);
				return;
			}
		}
	}

	public SpriteSheet(String path) {
		load(path, 0);
	}

	
	/**
	 * imageNames is null before any sheet is loaded and after a release; the cache is emptied either way.
	 */
	public static void clearCache() {
		if (imageNames != null) {
			for (int i = 0; i < imageNames.length; i++) {
				imageCache.remove(imageNames[i]);
			}
		}
		imageCache.clear();
	}

	/**
	 * imageNames is static, so releasing one sheet also drops the name list that other sheets see.
	 */
	public final void release() {
		if (imageNames != null) {
			for (int i = 0; i < imageNames.length; i++) {
				imageCache.remove(imageNames[i]);
			}
		}
		SpriteSheet.imageNames = null;
		bounds = null;
		anchors = null;
		points = null;
		cells = null;
		parts = null;
		images = null;
	}
	/**
	 * Any read failure is printed and stops the load, so loadImages never runs on a half-read
	 * sheet.
	 */
	public final void load(String path, int grade) {
		SpriteSheet spriteSheet = this;

		String suffix = "";
		if (grade != 0) {
			suffix = String.valueOf(grade);
		}
		try {
			DataInputStream stream;

			(stream = new DataInputStream(spriteSheet.getClass()
					.getResourceAsStream(path))).skip(9L);

			char[] pathChars = path.toCharArray();
			int lastSlash = 0;
			// The part of path up to and including its last '/' is used as the directory prefix
			// for every image name.
			for (int i = pathChars.length - 1; i >= 0; i--) {
				if (pathChars[i] == '/') {
					lastSlash = i;
					break;
				}
			}
			String prefix = path.substring(0, lastSlash + 1);
			spriteSheet.imageNames = new String[(short) stream
					.readUnsignedByte()];
			for (short i = 0; i < spriteSheet.imageNames.length; i++) {
				String name = "";
				// Each name is stored as a length byte, 6 skipped bytes, then that many 16-bit
				// little-endian characters.
				short len = (short) stream.readUnsignedByte();
				stream.skip(6L);
				for (short j = 0; j < len; j++) {
					name = new StringBuffer(String.valueOf(name)).append(
							(char) readShort(stream)).toString();
				}
				// The grade is appended after the extension: prefix "/res/", name "a" and grade 2
				// give "/res/a.png2". Grade 0 adds nothing.
				String imgPath = new StringBuffer(String.valueOf(prefix))
						.append(name).append(".png").toString();
				spriteSheet.imageNames[i] = new StringBuffer(String
						.valueOf(imgPath)).append(suffix).toString();
			}
			// The stored count is in points, so the array holds twice as many shorts.
			spriteSheet.points = new short[readShort(stream) << 1];
			for (short i = 0; i < spriteSheet.points.length; i++) {
				spriteSheet.points[i] = readShort(stream);
			}
			spriteSheet.anchors = new short[2];
			for (short i = 0; i < spriteSheet.anchors.length; i++) {
				spriteSheet.anchors[i] = readShort(stream);
			}
			spriteSheet.cells = new short[readShort(stream)][];

			for (short i = 0; i < spriteSheet.cells.length; i++) {
				spriteSheet.cells[i] = new short[(short) stream
						.readUnsignedByte() * 5];
				for (short j = 0; j < spriteSheet.cells[i].length / 5; j++) {
					spriteSheet.cells[i][j * 5] = (short) stream
							.readUnsignedByte();
					spriteSheet.cells[i][j * 5 + 1] = (short) stream
							.readUnsignedByte();
					spriteSheet.cells[i][j * 5 + 2] = readShort(stream);
					spriteSheet.cells[i][j * 5 + 3] = readShort(stream);
					spriteSheet.cells[i][j * 5 + 4] = readShort(stream);
				}
			}
			// Example: cells at dx 0 with width 16 and at dx 10 with width 12 give a group width
			// of 22.
			spriteSheet.bounds = new short[spriteSheet.cells.length << 1];
			for (int i = 0; i < spriteSheet.cells.length; i++) {
				short mw = 0;
				short mh = 0;
				for (int k = 0; k < spriteSheet.getCellCount(i); k++) {
					short dx = spriteSheet.getCell(i, k, (byte) 7);
					short dy = spriteSheet.getCell(i, k, (byte) 8);
					short dw = spriteSheet.getCell(i, k, (byte) 5);
					short dh = spriteSheet.getCell(i, k, (byte) 6);
					if (dx + dw > mw) {
						mw = (short) (dx + dw);
					}
					if (dy + dh > mh) {
						mh = (short) (dy + dh);
					}
				}
				spriteSheet.bounds[i << 1] = mw;
				spriteSheet.bounds[(i << 1) + 1] = mh;
			}
			
			spriteSheet.parts = new short[readShort(stream)][3][][];
			for (int i = 0; i < spriteSheet.parts.length; i++) {
				spriteSheet.parts[i][0] = new short[1][3];
				spriteSheet.parts[i][0][0][0] = (short) stream
						.readUnsignedByte();
				spriteSheet.parts[i][0][0][1] = readShort(stream);
				spriteSheet.parts[i][0][0][2] = readShort(stream);
				// partCount is read for every entry, but records follow only when the alias field is
				// -1.
				short partCount = readShort(stream);
				if (spriteSheet.parts[i][0][0][2] == -1) {
					spriteSheet.parts[i][1] = new short[partCount][4];
					spriteSheet.parts[i][2] = new short[partCount][];
					for (int j = 0; j < spriteSheet.parts[i][1].length; j++) {
						spriteSheet.parts[i][1][j][0] = (short) stream
								.readUnsignedByte();
						spriteSheet.parts[i][1][j][1] = (short) stream
								.readUnsignedByte();
						// The point-count byte sits between the two bytes and the two shorts of
						// the part record, so these reads must stay in this order.
						spriteSheet.parts[i][2][j] = new short[(short) stream
								.readUnsignedByte() * 3];
						spriteSheet.parts[i][1][j][2] = readShort(stream);
						spriteSheet.parts[i][1][j][3] = readShort(stream);
						for (int k = 0; k < spriteSheet.parts[i][2][j].length / 3; k++) {
							spriteSheet.parts[i][2][j][k * 3] = (short) stream
									.readUnsignedByte();
							spriteSheet.parts[i][2][j][k * 3 + 1] = readShort(stream);
							spriteSheet.parts[i][2][j][k * 3 + 2] = readShort(stream);
						}
					}
				}
			}
		} catch (Exception exception) {
			java.lang.System.out.println("MySprite::readScript::fuck, call KT, too");
			throw new RuntimeException(path);
		}
		loadImages();
	}

	/**
	 * Returns the number of part records of the entry the id resolves to, or -1 for an unknown id.
	 */
	public final short getPartCount(int index) {
		SpriteSheet spriteSheet = this;
		if ((index = spriteSheet.findIndex(index)) == -1) {
			return (short) -1;
		}
		return spriteSheet.getHeader(index, (byte) 4);
	}

	/**
	 * Field 1 is the triple's first value, 2 and 3 are the first point relative to the first
	 * anchor, and 4 and 5 are the raw second point. The result is -1 for an unknown frame, a part
	 * out of range or a part whose cell group is -1, so -1 can also be a real coordinate.
	 */
	public final short getPoint(int frameId, int index, int pointIdx, byte field) {
		SpriteSheet spriteSheet = this;
		if ((frameId = spriteSheet.findIndex(frameId)) != -1
				&& spriteSheet.getPart(frameId, index, (byte) 5) != -1) {
			switch (field) {
			case 1:
				return spriteSheet.parts[frameId][2][index][pointIdx * 3];
			case 2:
				return (short) (spriteSheet.points[spriteSheet.parts[frameId][2][index][pointIdx * 3 + 1] << 1]
						- spriteSheet.getAnchor((byte) 1));
			case 3:
				return (short) (spriteSheet.points[(spriteSheet.parts[frameId][2][index][pointIdx * 3 + 1] << 1) + 1]
						- spriteSheet.getAnchor((byte) 2));
			case 4:
				return spriteSheet.points[spriteSheet.parts[frameId][2][index][pointIdx * 3 + 2] << 1];
			case 5:
				return spriteSheet.points[(spriteSheet.parts[frameId][2][index][pointIdx * 3 + 2] << 1) + 1];
			default:
				return (short) -1;
			}
		}
		return (short) -1;
	}

	public final short getPointCount(int index, int subIndex) {
		SpriteSheet spriteSheet = this;
		if ((index = spriteSheet.findIndex(index)) != -1
				&& spriteSheet.getPart(index, subIndex, (byte) 5) != -1) {
			return (short) (spriteSheet.parts[index][2][subIndex].length / 3);
		}

		return (short) -1;
	}

	/**
	 * Fields 1 and 2 give the part position relative to the first anchor, 3 and 4 the bounds of
	 * its cell group, and 5 the record's extra value.
	 */
	public final short getOffset(int id, int index, byte field) {
		SpriteSheet spriteSheet = this;
		if ((id = spriteSheet.findIndex(id)) == -1) {
			return (short) -1;
		}
		short cellGroup = spriteSheet.getPart(id, index, (byte) 5);
		switch (field) {
		case 1:
			return (short) (spriteSheet.getPart(id, index, (byte) 3) - spriteSheet
					.getAnchor((byte) 1));
		case 2:
			return (short) (spriteSheet.getPart(id, index, (byte) 4) - spriteSheet
					.getAnchor((byte) 2));
		case 3:
			if (cellGroup != -1) {
				return spriteSheet.bounds[cellGroup << 1];
			}
			break;
		case 4:
			if (cellGroup != -1) {
				return spriteSheet.bounds[(cellGroup << 1) + 1];
			}
			break;
		case 5:
			return spriteSheet.getPart(id, index, (byte) 2);
		default:
			return (short) -1;
		}

		return (short) -1;
	}

	/**
	 * Draws each cell of one part so that the sheet's anchor lands on (x, y). The clip window
	 * starts at the same origin shifted by offsetX and offsetY, and its size is the cell group's
	 * bounds plus extraWidth and extraHeight.
	 */
	public final void drawFrame(Graphics g, int x, int y, int frame, int part, int offsetX, int offsetY, int extraWidth, int extraHeight) {
		SpriteSheet spriteSheet = this;
		int dx;
		int dy;
		int index;
		if (!((index = spriteSheet.findIndex(frame)) == -1 || spriteSheet
				.getPart(index, part, (byte) 5) == -1)) {
			// The flags come from the entry found for the id itself, before any alias is followed,
			// so an alias can mirror the frame it points to.
			short frameFlag = spriteSheet.getHeader(spriteSheet
					.search(frame), (byte) 1);
			short partFlag = spriteSheet.getPart(index, part, (byte) 1);
			short cellGroup = spriteSheet.getPart(index, part, (byte) 5);
			short anchorX = spriteSheet.getAnchor((byte) 1);
			short anchorY = spriteSheet.getAnchor((byte) 2);
			short boundsWidth = spriteSheet.getOffset(frame, part, (byte) 3);
			short boundsHeight = spriteSheet.getOffset(frame, part, (byte) 4);
			spriteSheet.clipX = boundsWidth + extraWidth;
			spriteSheet.clipY = boundsHeight + extraHeight;
			short cellCount = spriteSheet.getCellCount(cellGroup);
			for (int n = 0; n < cellCount; n++) {
				short px = spriteSheet.getPart(index, part, (byte) 3);
				short py = spriteSheet.getPart(index, part, (byte) 4);
				int cellX = spriteSheet.getCell(cellGroup, n, (byte) 7);
				int cellY = spriteSheet.getCell(cellGroup, n, (byte) 8);
				int srcX = spriteSheet.getCell(cellGroup, n, (byte) 3);
				int srcY = spriteSheet.getCell(cellGroup, n, (byte) 4);
				int cellWidth = spriteSheet.getCell(cellGroup, n, (byte) 5);
				int cellHeight = spriteSheet.getCell(cellGroup, n, (byte) 6);
				short cellFlag = spriteSheet.getCell(cellGroup, n, (byte) 1);
				Image image = spriteSheet.images[spriteSheet.getCell(cellGroup,
						n, (byte) 2)];
				spriteSheet.drawX = x - (anchorX - px) + offsetX;
				spriteSheet.drawY = y - (anchorY - py) + offsetY;
				// mirror the cell inside the frame according to the combined flip flags
				switch (frameFlag ^ partFlag) {
				case 0:
					dx = x - (anchorX - px) + cellX;
					dy = y - (anchorY - py) + cellY;
					break;
				case 1:
					// Bit 0 mirrors the cell horizontally within the bounds: with boundsWidth 40, cellX 5
					// and width 10, the cell starts 25 pixels in instead of 5.
					dx = x - (anchorX - px) + (boundsWidth - cellX - cellWidth);
					dy = y - (anchorY - py) + cellY;
					break;
				case 2:
					dx = x - (anchorX - px) + cellX;
					dy = y - (anchorY - py) + (boundsHeight - cellY - cellHeight);
					break;
				case 3:
					dx = x - (anchorX - px) + (boundsWidth - cellX - cellWidth);
					dy = y - (anchorY - py) + (boundsHeight - cellY - cellHeight);
					break;
				default:
					dx = 0;
					dy = 0;
				}
				// A cell is drawn only when GameUtil.rectsOverlap accepts the window and the cell
				// rectangle, and the clip is then set to their intersection.
				if (GameUtil.rectsOverlap(spriteSheet.drawX,
						spriteSheet.drawY, spriteSheet.clipX,
						spriteSheet.clipY, dx, dy, cellWidth, cellHeight)) {
					int rx = Math.max(dx, spriteSheet.drawX);
					int ry = Math.max(dy, spriteSheet.drawY);
					int rw = Math.min(dx + cellWidth, spriteSheet.drawX
							+ spriteSheet.clipX)
							- rx;
					int rh = Math.min(dy + cellHeight, spriteSheet.drawY
							+ spriteSheet.clipY)
							- ry;
					g.setClip(rx, ry, rw, rh);
					// The cell's own flags are XORed in, and the result maps to MIDP Sprite
					// transforms: 1 to TRANS_MIRROR, 2 to TRANS_MIRROR_ROT180 (a vertical flip)
					// and 3 to TRANS_ROT180. Anchor 20 is TOP|LEFT, and any other value draws
					// nothing.
					switch (frameFlag ^ partFlag ^ cellFlag) {
					case 0:
						g.drawRegion(image, srcX, srcY, cellWidth, cellHeight, Sprite.TRANS_NONE, dx, dy, 20);
						break;
					case 1:
						g.drawRegion(image, srcX, srcY, cellWidth, cellHeight, Sprite.TRANS_MIRROR, dx, dy, 20);
						break;
					case 2:
						g.drawRegion(image, srcX, srcY, cellWidth, cellHeight, Sprite.TRANS_MIRROR_ROT180, dx, dy, 20);
						break;
					case 3:
						g.drawRegion(image, srcX, srcY, cellWidth, cellHeight, Sprite.TRANS_ROT180, dx, dy, 20);
					}
				}
			}
		}
	}

	private void loadImages() {
		int i = 0;
		while (i < SpriteSheet.imageNames.length) {
			int id = 0;
			// The loop tests the same name each time. It breaks with id below the cache size when
			// the name is cached; otherwise id reaches the size, which triggers decoding,
			// including when the cache is empty.
			while (id < imageCache.size()) {
				if (!imageCache.containsKey(SpriteSheet.imageNames[i])) {
					id++;
				} else
					break;
			}
			// only images missing from the cache are loaded
			if (id >= imageCache.size()) {
				Image img = null;

				try {
					// gradientMode takes priority over colorSwapMode, which takes priority over
					// contrast alone. Only the color-swap branch cuts the grade suffix after
					// ".png", so "/res/a.png2" is read as "/res/a.png".
					if (dream.Actor.gradientMode) {
						loader = new PngImage(SpriteSheet.imageNames[i],(byte) 1);
						loader.applyGradientMap(1, PngImage.PALETTE);
						img = loader.toImage();
						loader = null;
					} else if (dream.Actor.colorSwapMode) {
						String substr = SpriteSheet.imageNames[i].substring(0, SpriteSheet.imageNames[i].indexOf(".png") + 4);
						loader = new PngImage(substr,(byte) 1);
						loader.replaceColors(dream.Actor.sourceColors,dream.Actor.targetColors);

						if (dream.Actor.contrastMode) {
							loader.adjustContrast(191,13420243);
						}
						img = loader.toImage();
						loader = null;
					} else if (dream.Actor.contrastMode) {
						loader = new PngImage(SpriteSheet.imageNames[i],(byte) 1);
						loader.adjustContrast(191,13420243);
						img = loader.toImage();
						loader = null;
					} else {
						img = Image.createImage(SpriteSheet.imageNames[i]);
					}
					imageCache.put(SpriteSheet.imageNames[i], img);
				} catch (Exception e) {
					// When loading fails, the first 4 characters are cut from the stored name, and
					// that shorter name is used both to look the image up in Bullet.imageTable and
					// as the cache key; an image found in neither is left out of the cache.
					String name = SpriteSheet.imageNames[i];
					SpriteSheet.imageNames[i] = name.substring(4,name.length());
					if (Bullet.imageTable.containsKey(SpriteSheet.imageNames[i])) {
						img = (Image) Bullet.imageTable.get(SpriteSheet.imageNames[i]);
						imageCache.put(SpriteSheet.imageNames[i], img);
					}
				}
			}
			i++;
		}
		// Positions match the image index stored in each cell, which drawFrame uses to pick the
		// sheet.
		images = new Image[SpriteSheet.imageNames.length];

		for (i = 0; i < SpriteSheet.imageNames.length; i++) {
			for (int id = 0; id < imageCache.size(); id++)
				if (imageCache.containsKey(SpriteSheet.imageNames[i])) {
					images[i] = (Image) imageCache
							.get(SpriteSheet.imageNames[i]);
				}
		}
	}

	private short getAnchor(byte field) {
		SpriteSheet spriteSheet = this;
		switch (field) {
		case 1:
			return spriteSheet.points[spriteSheet.anchors[0] << 1];
		case 2:
			return spriteSheet.points[(spriteSheet.anchors[0] << 1) + 1];
		case 3:
			return spriteSheet.points[spriteSheet.anchors[1] << 1];
		case 4:
			return spriteSheet.points[(spriteSheet.anchors[1] << 1) + 1];
		default:
			return (short) -1;
		}
	}

	/**
	 * Returns -1 for a part index out of range. i must already be a resolved non-alias entry,
	 * because [1] is null for aliases.
	 */
	private short getPart(int i, int part, byte field) {
		SpriteSheet spriteSheet = this;
		if (part < 0 || part >= spriteSheet.parts[i][1].length) {
			return (short) -1;
		}
		switch (field) {
		case 1:
			return spriteSheet.parts[i][1][part][0];
		case 2:
			return spriteSheet.parts[i][1][part][1];
		case 3:
			return spriteSheet.points[spriteSheet.parts[i][1][part][2] << 1];
		case 4:
			return spriteSheet.points[(spriteSheet.parts[i][1][part][2] << 1) + 1];
		case 5:
			return spriteSheet.parts[i][1][part][3];
		default:
			return (short) -1;
		}
	}

	private short getHeader(int index, byte field) {
		SpriteSheet spriteSheet = this;
		switch (field) {
		case 1:
			return spriteSheet.parts[index][0][0][0];
		case 2:
			return spriteSheet.parts[index][0][0][1];
		case 3:
			return spriteSheet.parts[index][0][0][2];
		case 4:
			return (short) spriteSheet.parts[index][1].length;
		default:
			return (short) -1;
		}
	}

	/**
	 * Fields 3 to 8 follow a point index: for cell 2, field 5 reads index slot 13 and returns that
	 * point's x.
	 */
	private short getCell(int cell, int index, byte field) {
		SpriteSheet spriteSheet = this;
		switch (field) {
		case 1:
			return spriteSheet.cells[cell][index * 5];
		case 2:
			return spriteSheet.cells[cell][index * 5 + 1];
		case 3:
			return spriteSheet.points[spriteSheet.cells[cell][index * 5 + 2] << 1];
		case 4:
			return spriteSheet.points[(spriteSheet.cells[cell][index * 5 + 2] << 1) + 1];
		case 5:
			return spriteSheet.points[spriteSheet.cells[cell][index * 5 + 3] << 1];
		case 6:
			return spriteSheet.points[(spriteSheet.cells[cell][index * 5 + 3] << 1) + 1];
		case 7:
			return spriteSheet.points[spriteSheet.cells[cell][index * 5 + 4] << 1];
		case 8:
			return spriteSheet.points[(spriteSheet.cells[cell][index * 5 + 4] << 1) + 1];
		default:
			return (short) -1;
		}
	}

	/**
	 * Returns -1 for a group index out of range; otherwise each cell takes five slots.
	 */
	private short getCellCount(int index) {
		SpriteSheet spriteSheet = this;
		if (index >= spriteSheet.cells.length || index < 0) {
			return (short) -1;
		}
		return (short) (spriteSheet.cells[index].length / 5);
	}

	/**
	 * While the found entry's alias field is not -1, searches again for that alias id. The result
	 * is -1 if any id in the chain is missing, and a chain that comes back to an earlier id never
	 * ends.
	 */
	private int findIndex(int id) {
		SpriteSheet spriteSheet = this;
		short alias;
		int i = spriteSheet.search(id);
		while (i != -1
				&& (alias = spriteSheet.getHeader(i, (byte) 3)) != -1) {
			id = alias;
			i = spriteSheet.search(id);
		}
		return i;
	}

	/**
	 * Binary search on the header id, so entries must be stored in ascending id order; + binds
	 * tighter than >>. With ids 3, 7, 9 and target 9: mid 1 holds 7, so left becomes 2, and mid 2
	 * matches.
	 */
	private int search(int target) {
		SpriteSheet spriteSheet = this;
		int left = 0;
		int mid;
		int right = (short) spriteSheet.parts.length - 1;
		while (left <= right) {

			mid = left + right >> 1;
			int val = spriteSheet.getHeader(mid, (byte) 2);
			
			if (target < val) {
				right = mid - 1;
			} else if (target > val) {
				left = mid + 1;
			} else
				return mid;
		}
		return -1;
	}

	/**
	 * Little-endian, low byte first: bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give -1, the
	 * value used for aliases and missing parts. Running out of input throws EOFException.
	 */
	private static short readShort(DataInputStream stream) throws IOException {

		int low = stream.read();
		int high = stream.read();
		if (low == -1 || high == -1) {
			throw new EOFException();
		}
		return (short) ((low & 0xff) | (high << 8));

	}
}
