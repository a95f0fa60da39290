/*
 * Loads a binary sprite description plus its PNG images, and draws parts of sprites with flips and
 * clipping. The constructors call load, which runs readScript to fill the coordinate, anchor,
 * region and sprite tables, and then loadImages to fetch each image through a static cache shared
 * by all sheets. Most table entries are indexes into coords, which holds x,y pairs, so a lookup
 * doubles an index to reach x and adds one for y. Sprites are found by their sequence number with
 * a binary search, and a sprite with a parent uses the parent's part data. paint walks one part's
 * region frame by frame and hands each frame to drawClipped.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tables stay filled until release nulls them; after that, the sheet has to be loaded again
 * before any getter or paint is used.
 */
public final class SpriteSheet
{
	/**
	 * 图片路径字符串数组。
	 */
	private String[] imagePaths;
	/**
	 * 像素坐标数组，按2个一组存放x和y坐标。
	 */
	private short[] coords;
	/**
	 * 锚点数组。
	 */
	private short[] anchorIndices;
	/**
	 * maps区域数组。
	 */
	private short[][] regions;
	/**
	 * maps区域对应的长和宽。
	 */
	private short[] regionSizes;
	/**
	 * sprites数组。
	 * 第一维代表每个sprites数据。
	 * 第二维代表每个sprites数据的固定数据、parts数据和subparts数据。
	 * 第三维是parts数组和subparts数组。
	 * 第四维代表每个part的具体数据。
	 */
	private short[][][][] sprites;
	/**
	 * 图片数组。
	 */
	private javax.microedition.lcdui.Image[] images;
	/**
	 * 绘制sprite时的裁剪区域原点坐标与宽高。
	 */
	private int origX, origY, viewWidth, viewHeight;
	/**
	 * Keyed by full image path, including any palette suffix, and shared by every SpriteSheet, so
	 * a sheet naming a path another sheet already loaded reuses that image.
	 */
	private static Hashtable imageCache = new Hashtable();
	/**
	 * Set only while one image is being built in loadImages, and reset to null after each use.
	 */
	public static PngImage imageLoader;

	/**
	 * 打开此精灵表。并将所有外部文件读入程序，以方便操作。
	 * 
	 * @param fileName
	 *            配置文件名。
	 */
	public SpriteSheet(String fileName, int paletteId)
	{
		// With a sprite table present, the sheet loads only if some row's first value equals paletteId,
		// and that row's palette is set first because loadImages reads it. With no matching row,
		// nothing is loaded and every field stays null.
		if (Game.spriteTable != null)
		{
			for (int i = 0; i < Game.spriteTable.length; i++)
			{
				if (Game.spriteTable[i][0][0] == paletteId)
				{
					Game.paletteFrom = Game.spriteTable[i][1];
					Game.paletteTo = Game.spriteTable[i][2];
					load(fileName, paletteId);
					return;
				}
			}
			return;
		}
		else
		{
			Game.usePalette = false;
		}
		// Without a sprite table, palette swapping is turned off and paletteId is ignored.
		load(fileName, 0);
	}

	/**
	 * Loads with no palette suffix and leaves the game's palette flags as they are.
	 */
	public SpriteSheet(String fileName)
	{
		load(fileName, 0);
	}

	public static void clearCache()
	{
		// Empties the whole shared cache, whichever sheet put each image there.
		imageCache.clear();
	}

	/**
	 * Removes this sheet's paths from the shared cache for all sheets, then drops every table.
	 */
	public final void release()
	{
		if (imagePaths != null)
		{
			for (int i = 0; i < imagePaths.length; i++)
			{
				imageCache.remove(imagePaths[i]);
			}
		}

		imagePaths = null;
		regionSizes = null;
		anchorIndices = null;
		coords = null;
		regions = null;
		sprites = null;
		images = null;
	}

	/**
	 * 从精灵表配置文件加载精灵表。
	 * 
	 * @param fileName
	 *            配置文件名。
	 */
	public final void load(String fileName, int paletteId)
	{
		// While the game reports blocked, nothing is read and every table stays null.
		if (Game.isBlocked())
		{
			return;
		}

		readScript(fileName, paletteId);
		loadImages();
	}

	/**
	 * 从配置文件中读出各数组信息。
	 */
	private void readScript(String fileName, int paletteId)
	{
		DataInputStream dis;

		// A nonzero paletteId is appended after ".png", so palette 2 turns "a.png" into "a.png2";
		// loadImages cuts it off again where it recolours.
		String suffix = "";

		if (paletteId != 0)
		{
			suffix = String.valueOf(paletteId);
		}

		try
		{
			// 从jar加载文件。
			dis = new DataInputStream(Game.openResource(getClass(), fileName));
	
			//skip header
			dis.skip(9); 
	
			//make image path from configure file path
			char[] strChar = fileName.toCharArray();
			// Image paths are relative to the config file's directory, e.g. "res/hero.bin" gives
			// lastSlash 3 and prefix "res/".
			int lastSlash = strChar.length - 1;
			for(; lastSlash>=0; lastSlash--)
			{
				// Both tests compare against the slash character, whose code is 47.
				if(strChar[lastSlash] == '/' || strChar[lastSlash] == 47)
				{
					break;
				}
			}
			String prefixImg = fileName.substring(0, lastSlash + 1);
	
			// 读取图片数组。
			imagePaths = new String[readByte(dis)];
			
			for (int i = 0; i < imagePaths.length; i++)
			{				
				String imageName = "";
				// Each image record is a length byte, six skipped bytes, then that many two-byte
				// characters.
				short length = readByte(dis);
				
				for(int k=0; k<8-2; k++)
				{
					dis.skip(1);
				}
				
				for (int j = 0; j < length; j++)
				{
					// 读取文件名为16位双字节字符串。
					imageName += (char)readShort(dis);
				}
				
				imagePaths[i] = prefixImg + imageName + ".png";
				imagePaths[i] = imagePaths[i] + suffix;
			}
	
			// 读取像素坐标数组。
			coords = new short[readShort(dis) << 1];
	
			// The count in the file is a count of pairs, so 4 points give an array of 8 values.
			for (int i = 0; i < coords.length; i++)
			{
				coords[i] = readShort(dis);
			}
	
			// 读取锚点数组。
			anchorIndices = new short[2];
	
			for (int i = 0; i < anchorIndices.length; i++)
			{
				// Two anchor points, each stored as an index into coords; getAnchor reads them.
				anchorIndices[i] = readShort(dis);
			}
	
			// 读取maps区域数组。
			regions = new short[readShort(dis)][];
	
			for (int i = 0; i < regions.length; i++)
			{
				// Each frame takes five slots: a transform byte, an image-index byte, then the
				// coords indexes of the source position, the source size and the display offset.
				regions[i] = new short[readByte(dis) * 5];
	
				for (int j = 0; j < regions[i].length / 5; j++)
				{
					regions[i][j * 5] = readByte(dis);
					regions[i][j * 5 + 1] = readByte(dis);
					regions[i][j * 5 + 2] = readShort(dis);
					regions[i][j * 5 + 3] = readShort(dis);
					regions[i][j * 5 + 4] = readShort(dis);
				}
			}
	
			// 初始化maps区域对应的长和宽数组。
			regionSizes = new short[regions.length << 1];
	
			// 遍历maps数组，初始化maps区域对应的长和宽数组。
			for (int i = 0; i < regions.length; i++)
			{
				short width = 0;
				short height = 0;
	
				// A region's size is the furthest right and bottom edge any frame reaches; frames
				// at offset 0 with width 10 and at offset 4 with width 8 give width 12. Both start
				// from 0, so negative offsets never shrink the size.
				for (int j = 0; j < getFrameCount(i); j++)
				{
					short x = getFrameValue(i, j, (byte)7);
					short y = getFrameValue(i, j, (byte)8);
					short regionWidth  = getFrameValue(i, j, (byte)5);
					short regionHeight = getFrameValue(i, j, (byte)6);
	
					if (x + regionWidth > width)
					{
						width = (short)(x + regionWidth);
					}
	
					if (y + regionHeight > height)
					{
						height = (short)(y + regionHeight);
					}
				}
	
				regionSizes[i << 1] = width;
				regionSizes[(i << 1) + 1] = height;
			}
	
			// 读取sprites数组。
			sprites = new short[readShort(dis)][3][][];
	
			// Each sprite starts with a header of transform, sequence number and parent number,
			// followed by a part count.
			for (int i = 0; i < sprites.length; i++)
			{
				//sprites数据。
				sprites[i][0] = new short[1][3];
				sprites[i][0][0][0] = readByte(dis);
				sprites[i][0][0][1] = readShort(dis);
				sprites[i][0][0][2] = readShort(dis);
	
				//parts数据。
				short numberOfParts = readShort(dis);
	
				//subparts数据。
				if (sprites[i][0][0][2] == -1)
				{
					// Only sprites whose parent is -1 read part data; a derived sprite keeps null
					// part arrays and is served through its parent by resolveIndex.
					sprites[i][1] = new short[numberOfParts][4];
					sprites[i][2] = new short[numberOfParts][];
					for (int j = 0; j < sprites[i][1].length; j++)
					{
						// Part layout: transform, frame, a subpart count byte, a coords index for
						// the position and a region index; each subpart that follows has three
						// values.
						sprites[i][1][j][0] = readByte(dis);
						sprites[i][1][j][1] = readByte(dis);
						sprites[i][2][j] = new short[readByte(dis) * 3];
						sprites[i][1][j][2] = readShort(dis);
						sprites[i][1][j][3] = readShort(dis);
	
						for (int k = 0; k < sprites[i][2][j].length / 3; k++)
						{
							sprites[i][2][j][k * 3] = readByte(dis);
							sprites[i][2][j][k * 3 + 1] = readShort(dis);
							sprites[i][2][j][k * 3 + 2] = readShort(dis);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// A read error is logged and stops the load, so no sheet is left half read.
			System.out.println("MySprite::readScript::fuck, call ZQ, too");
			// The thrown exception carries only the file name.
			throw new RuntimeException(fileName);
		}

	}

	/**
	 * 获取maps中指定sprite中的部件数量。
	 * 
	 * @return 部件数量。
	 */
	public final short getPartCount(int whichSprite)
	{
		// Parts come from the resolved sprite, so a derived sprite reports its parent's part
		// count.
		if ((whichSprite = resolveIndex(whichSprite)) == -1)
		{
			return -1;
		}

		return getSpriteValue(whichSprite, (byte)4);
	}

	/**
	 * 获取maps中指定sprite指定part指定subpart的显示属性。
	 * 
	 * @param whichSprite
	 *            指定sprite。
	 * @param whichPart
	 *            指定part。
	 * @param whichSubpart
	 *            指定subpart。
	 * @param type
	 *            显示属性。<br>
	 *            type值及对应返回值：<br>
	 *            1：返回该subpart的帧索引；<br>
	 *            2：返回该subpart相对偏移原点的x坐标；<br>
	 *            3：返回该subpart相对偏移原点的y坐标；<br>
	 *            4：返回该subpart的宽度；<br>
	 *            5：返回该subpart的高度。<br>
	 * @return 指定属性。
	 */
	public final short getSubpartAttr(int whichSprite, int whichPart, int whichSubpart, byte type)
	{
		short ret;

		// An unknown sprite, or a part number outside the range (getPartValue answers -1), returns
		// -1 before any subpart slot is touched.
		if ((whichSprite = resolveIndex(whichSprite)) == -1 || getPartValue(whichSprite, whichPart, (byte)5) == -1)
		{
			return -1;
		}

		switch (type)
		{
			case 1: // getSubPartFrame
				ret = sprites[whichSprite][2][whichPart][whichSubpart * 3];
				break;

			case 2: // getSubPartRX
				// Positions are made relative to anchor 0 by subtracting its x or y.
				ret = (short)(coords[sprites[whichSprite][2][whichPart][whichSubpart * 3 + 1] << 1] - getAnchor((byte)1));
				break;

			case 3: // getSubPartRY
				ret = (short)(coords[(sprites[whichSprite][2][whichPart][whichSubpart * 3 + 1] << 1) + 1] - getAnchor((byte)2));
				break;

			case 4: // getSubPartWidth
				ret = coords[sprites[whichSprite][2][whichPart][whichSubpart * 3 + 2] << 1];
				break;

			case 5: // getSubPartHeight
				ret = coords[(sprites[whichSprite][2][whichPart][whichSubpart * 3 + 2] << 1) + 1];
				break;

			default:
				ret = -1;
				break;
		}

		return ret;
	}

	/**
	 * 获取maps中指定sprite指定部件所含subpart的数量。<br>
	 * 该函数在获取了部件数量的前提下使用方有意义。
	 * 
	 * @param whichSprite
	 *            指定sprite。
	 * @param whichPart
	 *            指定部件。
	 * @return subpart数量。
	 */
	public final short getSubpartCount(int whichSprite, int whichPart)
	{
		if ((whichSprite = resolveIndex(whichSprite)) == -1 || getPartValue(whichSprite, whichPart, (byte)5) == -1)
		{
			return -1;
		}

		// Three stored values per subpart, so 9 values mean 3 subparts.
		return (short)(sprites[whichSprite][2][whichPart].length / 3);
	}

	/**
	 * 获取maps中指定sprite指定部件的显示属性。
	 * 
	 * @param whichSprite
	 *            指定的sprite。
	 * @param whichPart
	 *            指定的part。
	 * @param type
	 *            显示属性。<br>
	 *            type值及对应返回值：<br>
	 *            1：该部件相对偏移原点的x坐标；<br>
	 *            2：该部件相对偏移原点的y坐标；<br>
	 *            3：该部件的宽度；<br>
	 *            4：该部件的高度；<br>
	 *            5：该部件的帧值。<br>
	 * @return 显示属性值。
	 */
	public final short getPartAttr(int whichSprite, int whichPart, byte type)
	{
		short ret;
		short regionIdx;

		if ((whichSprite = resolveIndex(whichSprite)) == -1)
		{
			return -1;
		}

		regionIdx =  getPartValue(whichSprite, whichPart, (byte)5);

		switch (type)
		{
			case 1: // getRX
				ret = (short)(getPartValue(whichSprite, whichPart, (byte)3) - getAnchor((byte)1));
				break;

			case 2: // getRY
				ret = (short)(getPartValue(whichSprite, whichPart, (byte)4) - getAnchor((byte)2));
				break;

			case 3: // getWidth
				// The region index is doubled to reach its width and height pair in regionSizes;
				// region 2 reads slots 4 and 5.
				ret = regionIdx != -1?regionSizes[regionIdx << 1]:-1;
				break;

			case 4: // getHeight
				ret = regionIdx != -1?regionSizes[(regionIdx << 1) + 1]:-1;
				break;

			case 5: // getFrame
				ret = getPartValue(whichSprite, whichPart, (byte)2);
				break;

			default:
				ret = -1;
				break;
		}

		return ret;
	}

	/**
	 * 绘制指定sprite指定部件。
	 * 
	 * @param pos_x
	 *            绘制的参照x坐标点。
	 * @param pos_y
	 *            绘制的参照y坐标点。
	 * @param whichSprite
	 *            指定的sprite。
	 * @param whichPart
	 *            指定的part。
	 * @param offsetX
	 *            裁剪区域原点的x偏移。
	 * @param offsetY
	 *            裁剪区域原点的y偏移。
	 * @param extraWidth
	 *            裁剪区域在部件宽度上增加的宽度。
	 * @param extraHeight
	 *            裁剪区域在部件高度上增加的高度。
	 */
	public final void paint(Graphics graphics, int pos_x, int pos_y, int whichSprite, int whichPart, int offsetX, int offsetY, int extraWidth, int extraHeight)
	{
		int destX, destY;
		int spriteIndex;
		short spriteTrans, partTrans, frameTrans, regionIdx;
		short partX, partY, partWidth, partHeight;
		short anchorX, anchorY;
		short frameX, frameY, srcX, srcY, frameWidth, frameHeight;
		Image img;

		if ((spriteIndex = resolveIndex(whichSprite)) == -1)
		{
			return;
		}

		if (getPartValue(spriteIndex, whichPart, (byte)5) == -1)
		{
			return;
		}

		// Part data comes from the resolved sprite, but the sprite transform is read from the
		// requested sprite itself through findIndex.
		spriteTrans = getSpriteValue(findIndex(whichSprite), (byte)1);
		partTrans  = getPartValue(spriteIndex, whichPart, (byte)1);
		regionIdx  = getPartValue(spriteIndex, whichPart, (byte)5);
		anchorX   = getAnchor((byte)1);
		anchorY   = getAnchor((byte)2);	

		partWidth = getPartAttr(whichSprite, whichPart, (byte)3); // getWidth
		partHeight = getPartAttr(whichSprite, whichPart, (byte)4); // getHeight
	
		// The clip area is the part's region size plus the extra width and height; its origin is
		// set for each frame below.
		viewWidth = partWidth + extraWidth;
		viewHeight = partHeight + extraHeight;
	
		// A region index of -1 gives a count of -1, so the loop draws nothing.
		int subparts = getFrameCount(regionIdx);
	
		for (int i=0; i<subparts; i++)
		{
			partX = getPartValue(spriteIndex, whichPart, (byte)3);
			partY = getPartValue(spriteIndex, whichPart, (byte)4);
			anchorX = getAnchor((byte)1);
			anchorY = getAnchor((byte)2);	
	
			frameX  = getFrameValue(regionIdx, i, (byte)7);
			frameY = getFrameValue(regionIdx, i, (byte)8);
			srcX = getFrameValue(regionIdx, i, (byte)3);
			srcY = getFrameValue(regionIdx, i, (byte)4);
			frameWidth = getFrameValue(regionIdx, i, (byte)5);
			frameHeight = getFrameValue(regionIdx, i, (byte)6);
			frameTrans = getFrameValue(regionIdx, i, (byte)1);
	
			img = images[getFrameValue(regionIdx, i, (byte)2)];
	
			// The clip origin is the part's top-left on screen: the reference point minus the
			// anchor-to-part distance, plus the caller's offset.
			origX = pos_x - (anchorX - partX) + offsetX;
			origY = pos_y - (anchorY - partY) + offsetY;
	
			// Sprite and part transforms combine by XOR, so two mirrors cancel. A mirrored frame
			// is placed from the opposite edge of the part: part width 20 with a frame at 2 that
			// is 5 wide puts it at 20-2-5 = 13.
			switch (spriteTrans ^ partTrans)
			{
				case 0: // TRANS_NONE
				destX = pos_x - (anchorX - partX) + frameX;
				destY = pos_y - (anchorY - partY) + frameY;
				break;
	
				case 1: // TRANS_MIRROR
					destX = pos_x - (anchorX - partX) + partWidth - frameX - frameWidth;
					destY = pos_y - (anchorY - partY) + frameY;
					break;
	
				case 2: // TRANS_MIRROR_ROT180
					destX = pos_x - (anchorX - partX) + frameX;
					destY = pos_y - (anchorY - partY) + partHeight - frameY - frameHeight;
					break;
	
				case 3: // TRANS_ROT180
					destX = pos_x - (anchorX - partX) + partWidth - frameX - frameWidth;
					destY = pos_y - (anchorY - partY) + partHeight - frameY - frameHeight;
					break;
	
				default:
					destX = destY = 0;
					break;
			}
			
			// The frame's own transform is XORed in as well before drawing.
			drawClipped(graphics, img, srcX, srcY, frameWidth, frameHeight, spriteTrans ^ partTrans^frameTrans, destX, destY);
		}
	}

	/**
	 * 加载精灵表使用的图片并放入缓存。
	 */
	private void loadImages()
	{
		for (int i = 0; i < imagePaths.length; i++)
		{
			boolean notFound = true;

			for (int j = 0; j < imageCache.size(); j++)
			{
				// A key hit marks the image as already present; with an empty cache this loop
				// never runs, so the image is loaded.
				if (imageCache.containsKey(imagePaths[i]))
				{
					notFound = false;

					break;
				}
			}

			if (notFound)
			{
				Image img = null;

				try
				{
					// Grey mode takes precedence over palette swapping, and palette swapping over
					// plain tint; with no mode set, the image loads straight from the resource
					// path.
					if (Game.grayMode)
					{
						// Cuts the palette suffix back off, as below.
						imageLoader = new PngImage(imagePaths[i].substring(0 , imagePaths[i].indexOf(".png") + 4), (byte)1);
						imageLoader.applyGradientMap(1,PngImage.presetColors);
						img = imageLoader.toImage();
						imageLoader = null;
					}
					else if (Game.usePalette)
					{
						imageLoader = new PngImage(imagePaths[i].substring(0 , imagePaths[i].indexOf(".png") + 4), (byte)1);
						imageLoader.replaceColors(Game.paletteFrom,Game.paletteTo);
						if(Game.tintMode)
						{
							imageLoader.tint(191, 0xccc6d3);
						}
						img = imageLoader.toImage();
						imageLoader = null;
					}
					else
					{
						if(Game.tintMode)
						{
							imageLoader = new PngImage(imagePaths[i], (byte)1);
							imageLoader.tint(191, 0xccc6d3);
							img = imageLoader.toImage();
							imageLoader = null;
						}
						else
						{
							img = javax.microedition.lcdui.Image.createImage(imagePaths[i]);
						}
					}

					// The key keeps any palette suffix, so each palette of the same picture gets
					// its own cache entry.
					imageCache.put(imagePaths[i], img);
				}
				catch (Exception exception)
				{
					String str = imagePaths[i];

					// On failure, the path drops its first four characters and is looked up in
					// TileMap's cache. imagePaths keeps the shortened key so the lookup below
					// still matches; an image found nowhere is left out of the cache.
					imagePaths[i] = str.substring(4,str.length());

					if(TileMap.imageCache.containsKey(imagePaths[i]))
					{
						img = (Image)TileMap.imageCache.get(imagePaths[i]);

						imageCache.put(imagePaths[i], img);
					}
				}
			}
		}

		// images follows the order of imagePaths, so a frame's image index selects its picture; a
		// path that is not in the cache leaves a null slot.
		images = new javax.microedition.lcdui.Image[imagePaths.length];

		for (int j = 0; j < images.length; j++)
		{
			for (int k = 0; k < imageCache.size(); k++)
			{
				if (imageCache.containsKey(imagePaths[j]))
				{
					images[j] = (javax.microedition.lcdui.Image)imageCache.get(imagePaths[j]);
				}
			}
		}
	}

	/**
	 * 获取锚点。
	 * 
	 * @param whichParam
	 *            指定的锚点参数。
	 * @return 指定的锚点。
	 */
	private short getAnchor(byte whichParam)
	{
		short ret;

		switch (whichParam)
		{
			case 1: // 锚点0的x坐标。
				// Anchor indexes point at coords pairs, so anchor index 3 reads coords[6] and
				// coords[7].
				ret = coords[anchorIndices[0] << 1];
				break;

			case 2: // 锚点0的y坐标。
				ret = coords[(anchorIndices[0] << 1) + 1];
				break;

			case 3: // 锚点1的x坐标。
				ret = coords[anchorIndices[1] << 1];
				break;

			case 4: // 锚点1的y坐标。
				ret = coords[(anchorIndices[1] << 1) + 1];
				break;

			default:
				ret = -1;
				break;
		}

		return ret;
	}

	/**
	 * 获取指定的sprite指定part的某项数值。
	 * 
	 * @param whichSprite
	 *            指定的sprite。
	 * @param whichPart
	 *            指定的part。
	 * @param whichParam
	 *            指定的参数。
	 * @return 指定的参数的值；指定的'whichPart'不存在时，返回-1。
	 */
	private short getPartValue(int whichSprite, int whichPart, byte whichParam)
	{
		short ret;

		// A part number outside the range gives -1, which callers treat as meaning there is no
		// such part.
		if ((whichPart >= 0) && (whichPart < sprites[whichSprite][1].length))
		{
			switch (whichParam)
			{
				case 1: // 该部件的翻转属性。
	
					ret = sprites[whichSprite][1][whichPart][0];
					break;
	
				case 2: // 该部件使用那个maps中的哪个区域。
	
					ret = sprites[whichSprite][1][whichPart][1];
					break;
	
				case 3: // 该部件相对于精灵原点的 x 坐标。
	
					ret = coords[sprites[whichSprite][1][whichPart][2] << 1];
					break;
	
				case 4: // 该部件相对于精灵原点的 y 坐标。
	
					ret = coords[(sprites[whichSprite][1][whichPart][2] << 1) + 1];
					break;
	
				case 5: // 该部件使用的maps中的区域索引。
	
					ret = sprites[whichSprite][1][whichPart][3];
					break;
	
				default:
					ret = -1;
					break;
			}
		}
		else
		{
			ret = -1;
		}

		return ret;
	}

	/**
	 * 获取指定的sprite的某项数值。
	 * 
	 * @param whichSprite
	 *            指定的sprite。
	 * @param whichParam
	 *            指定的参数。
	 * @return 指定的参数的值；参数无效时返回-1。
	 */
	private short getSpriteValue(int whichSprite, byte whichParam)
	{
		short ret = 0;
		// While the game is blocked, no table is read and every parameter answers 0.
		if (Game.isBlocked())
		{
			return ret;
		}

		switch (whichParam)
		{
			case 1: // 该sprite的翻转属性。

				ret = sprites[whichSprite][0][0][0];
				break;

			case 2: // 该sprite的顺序号。

				ret = sprites[whichSprite][0][0][1];
				break;

			case 3: // 一个父sprite的顺序号（只用于派生精灵）。

				ret = sprites[whichSprite][0][0][2];
				break;

			case 4: // 部件数量。

				// Reads the length of the part array, so it is only asked with an index that
				// resolveIndex has already resolved.
				ret = (short)sprites[whichSprite][1].length;
				break;

			default:
				ret = -1;
				break;
		}

		return ret;
	}

	/**
	 * 获取指定 maps 区域的一帧某项数值。
	 *
	 * @param whichRegion
	 *            区域索引号。
	 * @param whichFrame
	 *            源数据在原图中的索引号。
	 * @param whichParam
	 *            指定的参数。
	 * @return 指定的参数值；参数无效时，返回-1。
	 */
	private short getFrameValue(int whichRegion, int whichFrame, byte whichParam)
	{
		short ret;

		switch (whichParam)
		{
			case 1: // 在图像中的读取方式。
				// Frame data sits at whichFrame*5, so frame 2 of a region starts at slot 10.
				ret = regions[whichRegion][whichFrame * 5];
				break;

			case 2: // 原图数组中的索引。
				ret = regions[whichRegion][whichFrame * 5 + 1];
				break;

			case 3: // 源数据在图片中的 x 坐标。
				ret = coords[regions[whichRegion][whichFrame * 5 + 2] << 1];
				break;

			case 4: // 源数据在图片中的 y 坐标。
				ret = coords[(regions[whichRegion][whichFrame * 5 + 2] << 1) + 1];
				break;

			case 5: // 源数据 x 轴宽度。
				ret = coords[regions[whichRegion][whichFrame * 5 + 3] << 1];
				break;

			case 6: // 源数据 y 轴高度。
				ret = coords[(regions[whichRegion][whichFrame * 5 + 3] << 1) + 1];
				break;

			case 7: // 在屏幕上显示的锚点（即原点）距此源数据区域起始点距离的 x 值。
				ret = coords[regions[whichRegion][whichFrame * 5 + 4] << 1];
				break;

			case 8: // 在屏幕上显示的锚点（即原点）距此源数据区域起始点距离的 y 值。
				ret = coords[(regions[whichRegion][whichFrame * 5 + 4] << 1) + 1];
				break;

			default:
				ret = -1;
				break;
		}

		return ret;
	}

	/**
	 * 获取指定的 maps 区域的尺寸。
	 * 
	 * @param whichRegion
	 *            区域索引号。
	 * @return 区域大小：指定存在时，返回指定 maps 区域中包含的区域数量；指定不存在时，返回-1。
	 */
	private short getFrameCount(int whichRegion)
	{
		short ret;

		// An index outside the range gives -1, and a frame loop with a count of -1 runs zero
		// times.
		if ((whichRegion < regions.length) && (whichRegion >= 0))
		{
			ret = (short)(regions[whichRegion].length / 5);
		}
		else
		{
			ret = -1;
		}

		return ret;
	}

	/**
	 * 获取该精灵表中 sprites 的数量。
	 * 
	 * @return sprites 数量。
	 */
	private short getSpriteCount()
	{
		return (short)sprites.length;
	}

	// 沿父sprite链解析出实际使用的sprite索引。
	private int resolveIndex(int whichSprite)
	{
		int index;

		if ((index = findIndex(whichSprite)) != -1)
		{
			short parent;

			// Follows parent links until it reaches a parent of -1; each step looks the parent up
			// by sequence number, not by array position.
			if ((parent = getSpriteValue(index, (byte)3)) == -1)
			{
				return index;
			}
			else
			{
				return resolveIndex(parent);
			}
		}
		else
		{
			return -1;
		}
	}

	/**
	 * 查找指定的sprite。
	 * 
	 * @param whichSprite
	 *            需要获取属性的sprite。
	 * @return 未找到返回-1。找到则返回该sprite的索引。
	 */
	private int findIndex(int whichSprite)
	{
		// 二分法查找。
		int start = 0;
		// The binary search requires sprites stored in ascending sequence order; with numbers 3,
		// 7, 9, a search for 7 hits mid = 1 at once.
		int end = getSpriteCount() - 1;

		while (start <= end)
		{
			int mid = (start + end) >> 1;
			short current = getSpriteValue(mid, (byte)2);

			if (whichSprite < current)
			{
				end = mid - 1;
			}
			else if (whichSprite > current)
			{
				start = mid + 1;
			}
			else
			{
				return mid;
			}
		}

		return -1;
	}

	/**
	 * Clips to the overlap of the view rectangle and the frame, then draws; a frame lying wholly
	 * outside the view is skipped.
	 */
	private void drawClipped(Graphics g, Image img, int srcX, int srcY, int width, int height, int trans, int destX, int destY)
	{
		if (!Tools.rectsIntersect(origX, origY, viewWidth, viewHeight, destX, destY, width, height))
		{
			return;
		}

		int left = Math.max(destX, origX);
		int top = Math.max(destY, origY);
		// right and bottom hold the clip width and height: a view spanning 0..20 and a frame
		// spanning 15..25 give left 15 and width 5.
		int right = Math.min(destX + width, origX + viewWidth) - left;
		int bottom = Math.min(destY + height, origY + viewHeight) - top;
		g.setClip(left, top, right, bottom);

		// Local codes 1 and 2 map to the platform's mirror (2) and mirror-rot180 (1) constants,
		// and anchor 20 is TOP|LEFT.
		switch (trans)
		{
			case 0: // TRANS_NONE
				g.drawRegion(img, srcX, srcY, width, height, 0, destX, destY, 20);
				break;

			case 1: // TRANS_MIRROR
				g.drawRegion(img, srcX, srcY, width, height, 2, destX, destY, 20);
				break;

			case 2: // TRANS_MIRROR_ROT180
				g.drawRegion(img, srcX, srcY, width, height, 1, destX, destY, 20);
				break;

			case 3: // TRANS_ROT180
				g.drawRegion(img, srcX, srcY, width, height, 3, destX, destY, 20);
				break;

			default:
				break;
		}

		return;
	}

	/**
	 * 读入字节。
	 */
	private static short readByte(DataInputStream dis) throws IOException
	{
		// Unsigned, so the result is always in 0..255.
		return (short)dis.readUnsignedByte();
	}

	/**
	 * 读入两字节。
	 */
	private static short readShort(DataInputStream dis) throws IOException
	{
		int data1 = dis.read();
		int data2 = dis.read();

		if (data1 == -1 || data2 == -1)
		{
			throw new EOFException();
		}

		// Little-endian: bytes 0x34 then 0x12 give 0x1234, and values above 0x7FFF turn negative,
		// so 0xFFFF reads as -1.
		return (short)(data1 & 0xff | (data2 << 8));
	}
}
