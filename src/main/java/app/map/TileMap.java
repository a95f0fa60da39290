/*
 * Loads a layered 2D tile map from the packed resource /map/map.JFS and draws it with 16-pixel
 * tiles. readMap first reads the list of images and sprite sheets, then a shared table of short
 * coordinate pairs, then per-layer settings, and last only the data sections of the requested
 * layers. These fill parallel per-layer arrays (cellData, cellFlags, slotAttrs, layerAttrs) that
 * the lookup and paint methods index by layer number. Grid layers (types 1 and 3) hold one value
 * per cell in row-major order, and object layers (type 2) hold triples of sprite index, slot and
 * position. paint keeps layer 0 in a wrapping off-screen buffer and redraws only newly exposed
 * tiles, while paintLayer draws a grid or object layer straight to the screen; both need a
 * completed readMap.
 */
package app.map;

import dream.Actor;
import dream.Constants;
import dream.actor.Entity;
import dream.map.Npc;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one loaded map at a time; the per-layer arrays are sized from the slot count of the first
 * layer group in the file and indexed by layer number.
 */
public final class TileMap {

    /**
     * Ring buffer for layer 0: tile (row, col) lives at pixel (col*16 mod bufferWidth, row*16 mod
     * bufferHeight), so scrolling only needs to draw the tiles that come into view.
     */
    private Image bufferImage;
    private Graphics bufferGraphics;
    /**
     * Set by readMap so that the next paint fills and draws the whole visible range of layer 0
     * before incremental scrolling resumes.
     */
    private boolean needsRedraw;
    /**
     * firstCol..lastCol and firstRow..lastRow are the inclusive tile range of layer 0 now held in
     * the buffer; paint compares them with the new camera range.
     */
    private int firstCol;
    private int lastCol;
    private int firstRow;
    private int lastRow;
    private int bufferWidth;
    private int bufferHeight;
    /**
     * Shared table of short pairs read once per map. Entries are referenced by index as pixel
     * positions, sizes, image offsets, or a layer's dimensions (pair [0] rows, [1] columns).
     */
    private short[][] tileCoords;
    /**
     * Per layer: for grids, one int per cell in row-major order (a slot number or -1 for type 1);
     * for object layers, triples of sprite index or -1, slot, and position coordinate index.
     */
    private int[][] cellData;
    /**
     * Rows by layer: 0 type, 1 second header byte, 2 a coordinate index or mode/format byte, 3
     * size coordinate index, 4 packed RGB565 colour, 5 extra short, 6 background fill flag.
     */
    private short[][] layerAttrs;
    /**
     * For each matched file slot, its position in the caller's requested layer list.
     */
    private int[] tileIndexMap;
    /**
     * Per layer, one flag byte per table slot: 1 marks an image slot with four attributes and 2 a
     * sprite slot; readAttribute accepts only these two values.
     */
    private byte[][] cellFlags;
    /**
     * Per layer, four shorts per slot at slot*4..slot*4+3; slots without flag bit 0 use only the
     * first two and leave the other two at zero.
     */
    private short[][] slotAttrs;
    private Image[] tileImages;
    private SpriteSheet[] sheets;
    /**
     * Animators shared by all object layers, indexed by the value readLayer writes into the first
     * field of each sprite object's triple.
     */
    private Animator[] sprites;
    private int imageCount;
    private int sheetCount;
    private int spriteCount;
    private int tileWidth;
    private int tileHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * Scratch decoder reused for each image and set back to null after conversion.
     */
    private static PngImage imageLoader;
    /**
     * Static, so every instance shares it; it maps a resource path such as "/name.png" to the
     * Image loaded from it and is emptied by readMap and clear.
     */
    public static Hashtable imageCache;
    /**
     * Tables for layers 4, 3 and 5: rows of {slot*4+2, raw resource id} for slots without flag bit
     * 0, filled by readTable and searched by findTableValue.
     */
    private short[][] layer4Lookup;
    private short[][] layer3Lookup;
    private short[][] layer5Lookup;

    static {
        imageCache = new Hashtable();
    }

    public TileMap(int viewWidth, int viewHeight, int tileW, int tileH) {
        // + binds tighter than &, so this rounds viewWidth+32 down to a multiple of 16, which
        // equals 16*(viewWidth/16 + 2): exactly the columns paint keeps (the view span plus one
        // extra tile), so new columns never overwrite visible ones; e.g. 240 -> 272 and 250 ->
        // 272.
        this.bufferWidth = viewWidth + 32 & 0xFFFFFFF0;
        this.bufferHeight = viewHeight + 32 & 0xFFFFFFF0;
        this.bufferImage = Image.createImage(this.bufferWidth, this.bufferHeight);
        this.bufferGraphics = this.bufferImage.getGraphics();
        // Tile size is fixed at 16x16, and the buffer sizing above depends on it.
        this.tileWidth = 16;
        this.tileHeight = 16;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * Empties the shared image cache and drops the buffer and map arrays; paint draws through
     * bufferGraphics, which this sets to null.
     */
    public final void clear() {
        imageCache.clear();
        this.bufferGraphics = null;
        this.bufferImage = null;
        this.tileCoords = null;
        this.cellData = null;
        this.layerAttrs = null;
        this.cellFlags = null;
        this.slotAttrs = null;
        this.tileImages = null;
        this.sprites = null;
        this.spriteCount = 0;
        this.imageCount = 0;
        this.sheetCount = 0;
    }

    /**
     * Type byte stored by readLayer: 1 tile grid, 2 object list, 3 value grid; slots never read
     * stay 0.
     */
    private int getLayerType(int layer) {
        return this.layerAttrs[0][layer];
    }

    /**
     * layerAttrs[3] holds the coordinate-table index of the layer's dimensions, whose pair [0] is
     * rows and [1] is columns; it is meaningful for grid layers only.
     */
    public final int getRowCount(int layer) {
        return this.tileCoords[this.layerAttrs[3][layer]][0];
    }

    public final int getColumnCount(int layer) {
        return this.tileCoords[this.layerAttrs[3][layer]][1];
    }

    /**
     * Row-major read at row*columns + col; e.g. row 2, col 5 in a 40-column layer is index 85. For
     * type 1 the value is a slot number, or -1 for an empty cell.
     */
    private int getCell(int layer, int row, int col) {
        switch (this.getLayerType(layer)) {
            case 1: 
            case 3: {
                // An index past the end of the layer's array throws with a message listing layer,
                // layer count, computed index and array length.
                if (layer >= this.cellData.length || row * this.getColumnCount(layer) + col >= this.cellData[layer].length) {
                    throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(layer).append(", ").append(this.cellData.length).append("; ").append(row * this.getColumnCount(layer) + col).append(", ").append(this.cellData[layer].length).toString());
                }
                return this.cellData[layer][row * this.getColumnCount(layer) + col];
            }
        }
        // Object layers and unread slots have no grid.
        throw new IllegalArgumentException();
    }

    /**
     * Object layers store triples (sprite, slot, position), so the slot of object index sits at
     * 3*index+1; e.g. index 2 -> 7.
     */
    private int getCellSlot(int layer, int index) {
        switch (this.getLayerType(layer)) {
            case 2: {
                return this.cellData[layer][(index << 1) + index + 1];
            }
        }
        throw new IllegalArgumentException(new StringBuffer().append("").append(layer).append(", ").append(this.getLayerType(layer)).append(", ").append(layer).toString());
    }

    /**
     * Flag byte of the slot the cell refers to; a cell of -1 is not a valid index here, which is
     * why the painters test for -1 first.
     */
    private int getCellFlags(int layer, int row, int col) {
        return this.cellFlags[layer][this.getCell(layer, row, col)];
    }

    private int getSlotFlags(int layer, int index) {
        return this.cellFlags[layer][this.getCellSlot(layer, index)];
    }

    /**
     * Only for type-3 layers, whose cells hold plain values rather than slot numbers.
     */
    public final int getCellIndex(int layer, int row, int col) {
        switch (this.getLayerType(layer)) {
            case 3: {
                return this.cellData[layer][row * this.getColumnCount(layer) + col];
            }
        }
        throw new IllegalArgumentException(new StringBuffer().append(this.getLayerType(layer)).append(", ").append(layer).toString());
    }

    /**
     * Resolves the cell to its slot, then reads the attribute from that slot's four shorts
     * according to its flag byte.
     */
    private short getAttribute(int layer, int row, int col, int attribute) {
        int entry = this.getCell(layer, row, col);
        return this.readAttribute(layer, attribute, this.getCellFlags(layer, row, col), entry);
    }

    private short getSlotAttribute(int layer, int index, int attribute) {
        int entry = this.getCellSlot(layer, index);
        return this.readAttribute(layer, attribute, this.getSlotFlags(layer, index), entry);
    }

    /**
     * Flag-1 slots expose attribute 1 (low bit of the first short), 2 (image index, remapped by
     * readTable), 3 (coordinate index of the source offset or anchor) and 4 (coordinate index of
     * the size). Flag-2 slots expose 5 (raw entry position of the sprite sheet) and 6 (resource
     * id). Any other pairing throws. entry<<2 is entry*4.
     */
    private short readAttribute(int layer, int attribute, int flags, int entry) {
        switch (flags) {
            case 1: {
                switch (attribute) {
                    case 1: {
                        return (short)(this.slotAttrs[layer][entry << 2] & 1);
                    }
                    case 2: {
                        return this.slotAttrs[layer][(entry << 2) + 1];
                    }
                    case 3: {
                        return this.slotAttrs[layer][(entry << 2) + 2];
                    }
                    case 4: {
                        return this.slotAttrs[layer][(entry << 2) + 3];
                    }
                }
                throw new IllegalArgumentException();
            }
            case 2: {
                switch (attribute) {
                    case 5: {
                        return this.slotAttrs[layer][entry << 2];
                    }
                    case 6: {
                        return this.slotAttrs[layer][(entry << 2) + 1];
                    }
                }
                throw new IllegalArgumentException();
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Draws one layer straight to g for camera (camX, camY); unlike paint it keeps no buffer, so
     * every call redraws every visible cell or object.
     */
    public final void paintLayer(Graphics g, int layer, int fillX, int fillY, int camX, int camY, int viewW, int viewH) {
        switch (this.getLayerType(layer)) {
            case 1: {
                // Visible tile range plus one extra tile, clamped to the grid; e.g. camX 100 and
                // viewW 240 give columns 6 to 22.
                int startCol = camX / this.tileWidth;
                int endCol = startCol + viewW / this.tileWidth + 1;
                if (endCol >= this.getColumnCount(layer)) {
                    endCol = this.getColumnCount(layer) - 1;
                }
                int startRow = camY / this.tileHeight;
                int endRow = startRow + viewH / this.tileHeight + 1;
                if (endRow >= this.getRowCount(layer)) {
                    endRow = this.getRowCount(layer) - 1;
                }
                // Screen position of the first visible tile, zero or negative; e.g. column 6 at
                // camX 100 starts at x = -4.
                int startX = 0 + startCol * this.tileWidth;
                int startY = 0 + startRow * this.tileHeight;
                int x = startX - camX;
                int y = startY - camY;
                // Draws nothing unless the layer's fill flag in layerAttrs[6] is 1.
                this.fillBackground(g, layer, fillX, fillY, viewW, viewH);
                for (int tileRow = startRow; tileRow <= endRow; tileRow++) {
                    for (int tileCol = startCol; tileCol <= endCol; tileCol++) {
                        if (this.getCell(layer, tileRow, tileCol) != -1) {
                            // Only flag-1 slots are image tiles; cells with other flags are left
                            // blank.
                            switch (this.getCellFlags(layer, tileRow, tileCol)) {
                                case 1: {
                                    short coord = this.getAttribute(layer, tileRow, tileCol, 3);
                                    short offsetX = this.tileCoords[coord][0];
                                    short offsetY = this.tileCoords[coord][1];
                                    // Clips to the 16x16 cell and shifts the tile image so that
                                    // the source offset from tileCoords lands in the cell; anchor
                                    // 20 is TOP|LEFT.
                                    g.setClip(x, y, this.tileWidth, this.tileHeight);
                                    g.clipRect(x, y, this.tileWidth, this.tileHeight);
                                    g.drawImage(this.tileImages[this.getAttribute(layer, tileRow, tileCol, 2)], x - offsetX, y - offsetY, 20);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        x += this.tileWidth;
                    }
                    x = startX - camX;
                    y += this.tileHeight;
                }
                return;
            }
            // Object layer: walks the triples in file order, where pos indexes the int array and
            // index counts objects.
            case 2: {
                int[] cells = this.cellData[layer];
                int length = cells.length;
                Animator[] animatorArray = this.sprites;
                int pos = 0;
                int index = 0;
                while (pos < length) {
                    // The third field is the coordinate index of the object's map position.
                    int coord = cells[pos + 2];
                    int x = this.tileCoords[coord][0] - camX;
                    int y = this.tileCoords[coord][1] - camY;
                    switch (this.getSlotFlags(layer, index)) {
                        case 1: {
                            short anchor = this.getSlotAttribute(layer, index, 3);
                            short anchorX = this.tileCoords[anchor][0];
                            short anchorY = this.tileCoords[anchor][1];
                            short size = this.getSlotAttribute(layer, index, 4);
                            short width = this.tileCoords[size][0];
                            short height = this.tileCoords[size][1];
                            // Skips objects lying wholly outside the view size given to the
                            // constructor, not viewW and viewH.
                            if (x + width >= 0 && x <= this.viewWidth && y + height >= 0 && y <= this.viewHeight) {
                                g.setClip(x, y, width, height);
                                g.clipRect(x, y, width, height);
                                g.drawImage(this.tileImages[this.getSlotAttribute(layer, index, 2)], x - anchorX, y - anchorY, 20);
                            }
                            break;
                        }
                        case 2: {
                            // Layer-4 animators belong to the Npc entities created in readLayer,
                            // so they are neither advanced nor drawn here.
                            if (layer != 4) {
                                // readLayer replaced the first field with this object's index into
                                // sprites.
                                int spriteIndex = cells[pos];
                                animatorArray[spriteIndex].advance();
                                animatorArray[spriteIndex].draw(g, x, y);
                            }
                            break;
                        }
                        default:
                            // Every object slot must have flag 1 or 2.
                            throw new IllegalArgumentException(new StringBuffer().append("").append(this.getSlotFlags(layer, index)).append(", ").append(layer).append(", ").append(index).toString());
                    }
                    pos += 3;
                    index++;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Fills the rectangle in the layer's colour when its fill flag is 1. The shifts move RGB565
     * red to bits 16-20, green to 8-13 and blue to 0-4 without scaling; e.g. 0xFFFF becomes
     * 0x1F3F1F. The previous colour is restored, but the clip stays set.
     */
    private void fillBackground(Graphics g, int layer, int x, int y, int w, int h) {
        if (this.layerAttrs[6][layer] == 1) {
            int color = g.getColor();
            g.setClip(x, y, w, h);
            g.clipRect(x, y, w, h);
            int packed = this.layerAttrs[4][layer];
            g.setColor((packed << 5 & 0x1F0000) + (packed << 3 & 0x3F00) + (packed & 0x1F));
            g.fillRect(x, y, w, h);
            g.setColor(color);
        }
    }

    /**
     * layerIndices lists the file slots to load and must be in ascending order, because slots are
     * matched against it with one advancing pointer. When both palette arrays are given they must
     * be parallel, and each paletteNames entry must contain '_'. Errors are printed, not thrown,
     * and can leave the map partly loaded.
     */
    public final void readMap(String mapName, int[] layerIndices, String[] paletteNames, String[] altPaletteNames) {
        imageCache.clear();
        DataInputStream inputStream = null;
        try {
            inputStream = MapLoader.openMapStream(mapName, "/map/map.JFS");
            // Copied because the sort below reorders it, which leaves the caller's array as it
            // was.
            int[] layerCopy = new int[layerIndices.length];
            System.arraycopy(layerIndices, 0, layerCopy, 0, layerIndices.length);
            // Header bytes not used here.
            inputStream.skipBytes(10);
            this.imageCount = 0;
            this.sheetCount = 0;
            Image[] imageArray = new Image[5];
            SpriteSheet[] spriteSheetArray = new SpriteSheet[5];
            // Resource list: each entry is a skipped byte, a name length, a three-character
            // extension, then the name, with every character stored as a little-endian 16-bit
            // value.
            byte entryCount = inputStream.readByte();
            int[] entryIndex = new int[entryCount];
            for (int i = 0; i < entryCount; ++i) {
                StringBuffer stringBuffer = new StringBuffer();
                inputStream.skipBytes(1);
                byte nameLength = inputStream.readByte();
                int remaining = 3;
                while (--remaining >= 0) {
                    stringBuffer.append((char) readShort(inputStream));
                }
                if (stringBuffer.toString().equals("png")) {
                    // Builds "/" + name + ".png" by inserting each name character before the
                    // extension; e.g. name "ab": ".png" -> "a.png" -> "ab.png" -> "/ab.png".
                    stringBuffer.insert(0, ".");
                    int left = nameLength;
                    while (--left >= 0) {
                        stringBuffer.insert(nameLength - left - 1, (char) readShort(inputStream));
                    }
                    stringBuffer.insert(0, "/");
                    // Grows by 5 when full; imageCount is the number of filled places.
                    if (this.imageCount == imageArray.length) {
                        Image[] grown = new Image[this.imageCount + 5];
                        System.arraycopy(imageArray, 0, grown, 0, this.imageCount);
                        imageArray = grown;
                    }
                    try {
                        // Choice of decoding path: the global PNG-loader switch first, then
                        // palette recolouring, then optional tinting, then a plain load.
                        if (Actor.usePngLoader) {
                            imageLoader = new PngImage(stringBuffer.toString(), (byte) 1, "/map/map.JFS");
                            imageLoader.applyGradientMap(1, PngImage.PALETTE);
                            imageArray[this.imageCount++] = imageLoader.toImage();
                            imageLoader = null;
                        } else if (paletteNames != null && altPaletteNames != null) {
                            int matchFound = 0;
                            for (int j = 0; j < paletteNames.length; ++j) {
                                // The palette name's prefix up to its first '_' plus "_tile"
                                // selects the tile palette pair; paths begin with '/', so a real
                                // match is always at an index above 0.
                                if (stringBuffer.toString().indexOf(new StringBuffer().append(paletteNames[j].substring(0, paletteNames[j].indexOf("_"))).append("_tile").toString()) > 0) {
                                    imageLoader = new PngImage(stringBuffer.toString(), (byte) 1, "/map/map.JFS");
                                    imageLoader.replaceColors(GameUtil.readPalette(new StringBuffer().append("/mapcolor/").append(paletteNames[j]).append("_tile.mc").toString()),
                                            GameUtil.readPalette(new StringBuffer().append("/mapcolor/").append(altPaletteNames[j]).append("_tile.mc").toString()));
                                    if (Actor.tintEnabled) {
                                        imageLoader.adjustContrast(191, 13420243);
                                    }
                                    imageArray[this.imageCount++] = imageLoader.toImage();
                                    imageLoader = null;
                                    matchFound = 1;
                                } else if (stringBuffer.toString().indexOf(new StringBuffer().append(paletteNames[j].substring(0, paletteNames[j].indexOf("_"))).append("_obj").toString()) > 0
                                        && stringBuffer.toString().indexOf(new StringBuffer().append(paletteNames[j].substring(0, paletteNames[j].indexOf("_"))).append("_obj1").toString()) < 0) {
                                    imageLoader = new PngImage(stringBuffer.toString(), (byte) 1, "/map/map.JFS");
                                    imageLoader.replaceColors(GameUtil.readPalette(new StringBuffer().append("/mapcolor/").append(paletteNames[j]).append("_obj.mc").toString()),
                                            GameUtil.readPalette(new StringBuffer().append("/mapcolor/").append(altPaletteNames[j]).append("_obj.mc").toString()));
                                    if (Actor.tintEnabled) {
                                        imageLoader.adjustContrast(191, 13420243);
                                    }
                                    imageArray[this.imageCount++] = imageLoader.toImage();
                                    imageLoader = null;
                                    matchFound = 1;
                                } else if (stringBuffer.toString().indexOf(new StringBuffer().append(paletteNames[j].substring(0, paletteNames[j].indexOf("_"))).append("_obj1").toString()) > 0) {
                                    imageLoader = new PngImage(stringBuffer.toString(), (byte) 1, "/map/map.JFS");
                                    imageLoader.replaceColors(GameUtil.readPalette(new StringBuffer().append("/mapcolor/").append(paletteNames[j]).append("_obj1.mc").toString()),
                                            GameUtil.readPalette(new StringBuffer().append("/mapcolor/").append(altPaletteNames[j]).append("_obj1.mc").toString()));
                                    if (Actor.tintEnabled) {
                                        imageLoader.adjustContrast(191, 13420243);
                                    }
                                    imageArray[this.imageCount++] = imageLoader.toImage();
                                    imageLoader = null;
                                    matchFound = 1;
                                }
                            }
                            // A path matching no prefix is loaded with only the optional tint, or
                            // unchanged.
                            if (matchFound == 0) {
                                if (Actor.tintEnabled) {
                                    imageLoader = new PngImage(stringBuffer.toString(), (byte) 1, "/map/map.JFS");
                                    imageLoader.adjustContrast(191, 13420243);
                                    imageArray[this.imageCount++] = imageLoader.toImage();
                                    imageLoader = null;
                                } else {
                                    imageArray[this.imageCount++] = MapLoader.loadMapImage(stringBuffer.toString(), "/map/map.JFS");
                                }
                            }
                        } else if (Actor.tintEnabled) {
                            imageLoader = new PngImage(stringBuffer.toString(), (byte) 1, "/map/map.JFS");
                            imageLoader.adjustContrast(191, 13420243);
                            imageArray[this.imageCount++] = imageLoader.toImage();
                            imageLoader = null;
                        } else {
                            imageArray[this.imageCount++] = MapLoader.loadMapImage(stringBuffer.toString(), "/map/map.JFS");
                        }
                        // Keyed by the full resource path built above.
                        imageCache.put(stringBuffer.toString(), imageArray[this.imageCount - 1]);
                    } catch (Exception e) {
                    }
                    // entryIndex turns this entry's position in the list into an index into
                    // tileImages; readTable and readLayer use it to remap resource references.
                    entryIndex[i] = this.imageCount - 1;
                } else {
                    // Entries of other kinds are sprite sheets: the extension read above is
                    // dropped and the name alone forms /map/<name>.j10.
                    stringBuffer.delete(0, stringBuffer.length());
                    int left = nameLength;
                    while (--left >= 0) {
                        stringBuffer.insert(nameLength - left - 1, (char) readShort(inputStream));
                    }
                    if (this.sheetCount == spriteSheetArray.length) {
                        SpriteSheet[] grown = new SpriteSheet[this.sheetCount + 5];
                        System.arraycopy(spriteSheetArray, 0, grown, 0, this.sheetCount);
                        spriteSheetArray = grown;
                    }
                    spriteSheetArray[this.sheetCount] = new SpriteSheet(new StringBuffer().append("/map/").append(stringBuffer.toString()).append(".j10").toString());
                    // Here entryIndex holds the sheet index, so one table covers both kinds of
                    // resource.
                    entryIndex[i] = this.sheetCount;
                    ++this.sheetCount;
                }
            }
            // Trims both arrays to the exact counts.
            this.tileImages = new Image[this.imageCount];
            System.arraycopy(imageArray, 0, this.tileImages, 0, this.imageCount);
            this.sheets = new SpriteSheet[this.sheetCount];
            System.arraycopy(spriteSheetArray, 0, this.sheets, 0, this.sheetCount);
            // Coordinate table: a count, then that many little-endian (short, short) pairs.
            short coordCount = readShort(inputStream);
            this.tileCoords = new short[coordCount][2];
            for (int i = 0; i < coordCount; ++i) {
                this.tileCoords[i][0] = readShort(inputStream);
                this.tileCoords[i][1] = readShort(inputStream);
            }
            int layersToRead = layerCopy.length;
            int[] layerOrder = new int[layersToRead];
            // Layer settings come in groups, and the arrays are sized from the first group's slot
            // count, so no later group may hold a higher slot number that matches a request.
            byte groupCount = inputStream.readByte();
            for (int i = 0; i < groupCount; ++i) {
                byte count = inputStream.readByte();
                // Reset for each group, so every group is matched against the requested list from
                // its start.
                int selected = 0;
                if (i == 0) {
                    this.tileIndexMap = new int[count];
                    this.cellData = new int[count][];
                    this.layerAttrs = new short[7][count];
                    this.cellFlags = new byte[count][];
                    this.slotAttrs = new short[count][];
                }
                for (int slot = 0; slot < count; ++slot) {
                    short fillFlag = (short) inputStream.readByte();
                    short sortKey = (short) inputStream.readByte();
                    short rgb565 = readShort(inputStream);
                    short extra = readShort(inputStream);
                    // A slot is kept only when it equals the next requested index; within a group,
                    // a requested index the group lacks blocks every later match.
                    if (selected < layerCopy.length && slot == layerCopy[selected]) {
                        // kept packed (the expanded colour does not fit a short) and by slot, as read
                        this.layerAttrs[4][slot] = rgb565;
                        this.layerAttrs[5][slot] = extra;
                        this.layerAttrs[6][slot] = fillFlag;
                        // sortKey is the number of the data section that holds this layer.
                        layerOrder[selected] = sortKey;
                        this.tileIndexMap[slot] = selected;
                        selected++;
                    }
                }
            }
            int[] sortKeys = new int[layerCopy.length];
            for (int i = 0; i < sortKeys.length; ++i) {
                sortKeys[i] = layerOrder[i];
            }
            // sort the requested layers by their sort key, keeping both arrays in step
            for (int i = 0; i < sortKeys.length - 1; ++i) {
                for (int k = i + 1; k < sortKeys.length; ++k) {
                    if (sortKeys[i] > sortKeys[k]) {
                        int key = sortKeys[i];
                        sortKeys[i] = sortKeys[k];
                        sortKeys[k] = key;
                        int layer = layerCopy[i];
                        layerCopy[i] = layerCopy[k];
                        layerCopy[k] = layer;
                    }
                }
            }
            // Section table: a count, then each section's size in bytes. Requested sections are
            // read in ascending key order and the rest skipped; e.g. layers {0, 2} with keys {3,
            // 1} sort to keys {1, 3} and layers {2, 0}, so section 1 is read as layer 2 and
            // section 3 as layer 0.
            byte sectionCount = inputStream.readByte();
            int toRead = 0;
            int[] sectionSizes = new int[sectionCount];
            for (int i = 0; i < sectionCount; ++i) {
                sectionSizes[i] = readShort(inputStream);
            }
            // Stops once every requested layer is read; readLayer must consume exactly its
            // section, or the sizes of later sections no longer line up.
            for (int i = 0; i < sectionCount && toRead < layersToRead; ++i) {
                if (i == sortKeys[toRead]) {
                    this.readLayer(inputStream, layerCopy[toRead], entryIndex);
                    ++toRead;
                } else {
                    inputStream.skip(sectionSizes[i]);
                }
            }
            inputStream.close();
            inputStream = null;
            // Hint to reclaim the temporary arrays and decoders.
            System.gc();
            // Makes the next paint rebuild the buffer from the new layer 0.
            this.needsRedraw = true;
        }
        catch (Exception e) {
            System.out.println("GTSMap::readMap()::    slkhflsjdflsjflkj");
        }
        finally {
            // inputStream is still set only if the try block failed before closing it.
            try {
                if (inputStream != null) {
                    System.out.println("GTSMap::readMap()::  aaaaaaaaaaaaaaaaaaa");
                    inputStream.close();
                }
            }
            catch (Exception e1) {}
        }
    }

    /**
     * Reads one layer section into slot layerIndex: a type byte, a second byte kept in
     * layerAttrs[1], then a body that depends on the type. Exceptions are caught here, leaving the
     * layer partly filled.
     */
    private void readLayer(DataInputStream inputStream, int layerIndex, int[] resourceMap) {
        try {
            this.layerAttrs[0][layerIndex] = (short) inputStream.readByte();
            this.layerAttrs[1][layerIndex] = (short) inputStream.readByte();
            switch (this.layerAttrs[0][layerIndex]) {
                // Tile grid: a coordinate index kept in layerAttrs[2], the dimensions index, the
                // slot table, then one signed short per cell, so 0xFFFF reads as -1, an empty
                // cell.
                case 1: {
                    short background = readShort(inputStream);
                    short sizeCoord = readShort(inputStream);
                    this.layerAttrs[2][layerIndex] = background;
                    this.layerAttrs[3][layerIndex] = sizeCoord;
                    int cellCount = this.tileCoords[sizeCoord][0] * this.tileCoords[sizeCoord][1];
                    this.cellData[layerIndex] = new int[cellCount];
                    this.readTable(inputStream, layerIndex, layerIndex, resourceMap);
                    for (int i = 0; i < cellCount; ++i) {
                        this.cellData[layerIndex][i] = readShort(inputStream);
                    }
                    return;
                }
                // Object list: an object count (three shorts each), a mode byte, the slot table,
                // then the triples.
                case 2: {
                    int valueCount = readShort(inputStream) * 3;
                    byte mode = inputStream.readByte();
                    this.layerAttrs[2][layerIndex] = (short) mode;
                    this.cellData[layerIndex] = new int[valueCount];
                    this.readTable(inputStream, layerIndex, layerIndex, resourceMap);
                    // Sized by the first object layer read; later sprites grow it 20 at a time.
                    if (this.sprites == null) {
                        this.sprites = new Animator[valueCount / 3];
                    }
                    int pos = 0;
                    int index = 0;
                    int base = 0;
                    while (pos < valueCount) {
                        // Triple fields: the first is replaced below, the second is the slot, the
                        // third the position coordinate index.
                        this.cellData[layerIndex][pos++] = readShort(inputStream);
                        this.cellData[layerIndex][pos++] = readShort(inputStream);
                        this.cellData[layerIndex][pos++] = readShort(inputStream);
                        switch (this.getSlotFlags(layerIndex, index)) {
                            case 2: {
                                if (this.spriteCount == this.sprites.length) {
                                    Animator[] grown = new Animator[this.spriteCount + 20];
                                    System.arraycopy(this.sprites, 0, grown, 0, this.spriteCount);
                                    this.sprites = grown;
                                }
                                // Finds the list position equal to the slot's attribute 5 and
                                // builds an animator on the sheet that resourceMap gives for it.
                                int k = resourceMap.length;
                                while (--k >= 0) {
                                    if (this.getSlotAttribute(layerIndex, index, 5) == k) {
                                        this.sprites[this.spriteCount] = new Animator(this.sheets[resourceMap[k]]);
                                        break;
                                    }
                                }
                                if (layerIndex != 4) {
                                    // findTableValue adds 1 to (slot<<2)+1, giving slot*4+2, the
                                    // key readTable stored for this slot, so the slot's raw
                                    // resource id becomes the animation sequence; e.g. slot 3 ->
                                    // key 14.
                                    this.sprites[this.spriteCount].setSequence(this.findTableValue((this.getCellSlot(layerIndex, index) << 2) + 1, layerIndex), (byte) 0);
                                }
                                int[] cells = this.cellData[layerIndex];
                                int coord = cells[base + 2];
                                // objects on layer 4 become game entities
                                if (layerIndex == 4) {
                                    // The Npc sits at the object's map position and shares this
                                    // animator; the sequence id goes in hitCount, and that
                                    // sequence's frame width and height go in rage and shield.
                                    Entity npc = new Npc();
                                    npc.id = Constants.DEFAULT_ID;
                                    npc.hitCount = this.findTableValue((this.getCellSlot(layerIndex, index) << 2) + 1, layerIndex);
                                    npc.posX = this.tileCoords[coord][0];
                                    npc.posY = this.tileCoords[coord][1];
                                    npc.sprite = this.sprites[this.spriteCount];
                                    npc.sprite.setSequence(npc.hitCount, (byte) 0);
                                    npc.rage = npc.sprite.getFrameWidth(npc.hitCount);
                                    npc.shield = npc.sprite.getFrameHeight(npc.hitCount);
                                    npc.flags = 507;
                                    Actor.actors.add(npc);
                                }
                                // Replaces the first field with this object's index into sprites,
                                // which paintLayer reads back.
                                this.cellData[layerIndex][pos - 3] = (short) this.spriteCount;
                                ++this.spriteCount;
                                break;
                            }
                            default: {
                                // Non-sprite objects get -1 in the first field.
                                this.cellData[layerIndex][pos - 3] = -1;
                                break;
                            }
                        }
                        index++;
                        // base trails pos and marks the start of the current triple.
                        base += 3;
                    }
                    return;
                }
                // Value grid with no slot table: a format byte picks the cell width (bit 0 a
                // signed byte, else bit 1 a signed short, else 32 bits), then the dimensions index
                // and one value per cell.
                case 3: {
                    byte format = inputStream.readByte();
                    short sizeCoord = readShort(inputStream);
                    this.layerAttrs[2][layerIndex] = (short) format;
                    this.layerAttrs[3][layerIndex] = sizeCoord;
                    int cellCount = this.tileCoords[sizeCoord][0] * this.tileCoords[sizeCoord][1];
                    this.cellData[layerIndex] = new int[cellCount];
                    if ((format & 0x1) != 0) {
                        for (int i = 0; i < cellCount; ++i) {
                            this.cellData[layerIndex][i] = inputStream.readByte();
                        }
                        return;
                    }
                    if ((format & 0x2) != 0) {
                        for (int i = 0; i < cellCount; ++i) {
                            this.cellData[layerIndex][i] = readShort(inputStream);
                        }
                        return;
                    }
                    // little-endian 32-bit cells
                    for (int i = 0; i < cellCount; ++i) {
                        int[] cells = this.cellData[layerIndex];
                        int b0 = inputStream.read();
                        int b1 = inputStream.read();
                        int b2 = inputStream.read();
                        int b3 = inputStream.read();
                        // read() returns -1 at end of stream, which makes the OR negative.
                        if ((b0 | b1 | b2 | b3) < 0) {
                            throw new EOFException();
                        }
                        // Little-endian: bytes 01 02 00 00 give 0x0201 = 513.
                        cells[i] = (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
                    }
                    break;
                }
                default:
                    // An unknown type is caught by the handler below.
                    throw new IllegalArgumentException();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Searches the table of layer 3, 4 or 5 for key entry+1 and returns the raw resource id stored
     * with it; other layers, a missing table or no match give 0.
     */
    private int findTableValue(int entry, int layer) {
        int key = entry + 1;
        switch (layer) {
            case 3: {
                if (this.layer3Lookup == null) {
                    return 0;
                }
                for (int i = 0; i < this.layer3Lookup.length; ++i) {
                    if (this.layer3Lookup[i][0] == key) {
                        return this.layer3Lookup[i][1];
                    }
                }
                break;
            }
            case 4: {
                if (this.layer4Lookup == null) {
                    return 0;
                }
                for (int i = 0; i < this.layer4Lookup.length; ++i) {
                    if (this.layer4Lookup[i][0] == key) {
                        return this.layer4Lookup[i][1];
                    }
                }
                break;
            }
            case 5: {
                if (this.layer5Lookup == null) {
                    return 0;
                }
                for (int i = 0; i < this.layer5Lookup.length; ++i) {
                    if (this.layer5Lookup[i][0] == key) {
                        return this.layer5Lookup[i][1];
                    }
                }
                break;
            }
            default:
                break;
        }
        return 0;
    }

    /**
     * Reads a layer's slot table: a count, then for each slot a flag byte and either four values
     * (flag bit 0 set: byte, byte, short, short) or two (byte, short) padded to four. Both index
     * arguments receive the same value.
     */
    private void readTable(DataInputStream inputStream, int layerIndex, int slotIndex, int[] resourceMap) {
        try {
            short slotCount = readShort(inputStream);
            this.cellFlags[layerIndex] = new byte[slotCount];
            this.slotAttrs[slotIndex] = new short[slotCount * 4];
            // Lookup tables exist only for slots 3, 4 and 5 and are rebuilt each time one of those
            // tables is read.
            if (slotIndex == 4) {
                this.layer4Lookup = new short[slotCount][2];
            }
            if (slotIndex == 3) {
                this.layer3Lookup = new short[slotCount][2];
            }
            if (slotIndex == 5) {
                this.layer5Lookup = new short[slotCount][2];
            }
            int offset = 0;
            for (int i = 0; i < slotCount; ++i) {
                this.cellFlags[layerIndex][i] = inputStream.readByte();
                if ((this.cellFlags[layerIndex][i] & 1) != 0) {
                    this.slotAttrs[slotIndex][offset++] = (short) inputStream.readByte();
                    this.slotAttrs[slotIndex][offset++] = (short) inputStream.readByte();
                    this.slotAttrs[slotIndex][offset++] = readShort(inputStream);
                    this.slotAttrs[slotIndex][offset++] = readShort(inputStream);
                } else {
                    this.slotAttrs[slotIndex][offset++] = (short) inputStream.readByte();
                    short resourceId = readShort(inputStream);
                    this.slotAttrs[slotIndex][offset++] = resourceId;
                    if (slotIndex == 4) {
                        // The key is the slot's base offset plus 2, e.g. slot 3 -> 14; the id is
                        // stored before the remapping below.
                        this.layer4Lookup[i][0] = (short) offset;
                        this.layer4Lookup[i][1] = resourceId;
                    }
                    if (slotIndex == 3) {
                        this.layer3Lookup[i][0] = (short) offset;
                        this.layer3Lookup[i][1] = resourceId;
                    }
                    if (slotIndex == 5) {
                        this.layer5Lookup[i][0] = (short) offset;
                        this.layer5Lookup[i][1] = resourceId;
                    }
                    // Skips the two padding shorts so that every slot keeps four.
                    offset += 2;
                }
                // offset-3 is the slot's second short (image index or resource id). A value j in
                // range becomes resourceMap[j], turning a list position into a tileImages or
                // sheets index; values out of range stay as read.
                for (int j = resourceMap.length; --j >= 0; ) {
                    if (this.slotAttrs[slotIndex][offset - 3] != j) continue;
                    this.slotAttrs[slotIndex][offset - 3] = (short) resourceMap[j];
                    break;
                }
            }
        }
        catch (Exception e) {
        }
    }

    // reads a little-endian 16-bit value
    private static short readShort(DataInputStream stream) throws IOException {
        // Low byte first: 0x34 then 0x12 gives 0x1234; the short cast sign-extends, so 0xFF, 0xFF
        // gives -1.
        int low = stream.read() & 0xff;
        int high = stream.read() & 0xff;
        if ((low | high) < 0) {
            throw new EOFException();
        }
        return (short) ((high << 8) + low);
    }

    /**
     * Draws layer 0 through the ring buffer: it first brings the buffer up to date for the new
     * camera, then copies the view-sized area to g.
     */
    public final void paint(Graphics g, int camX, int camY) {
        Graphics g2 = this.bufferGraphics;
        // Same range rule as paintLayer, but clamped to layer 0's grid and sized by the
        // constructor's view.
        int startCol = camX / this.tileWidth;
        int endCol = startCol + this.viewWidth / this.tileWidth + 1;
        int startRow = camY / this.tileHeight;
        int endRow = startRow + this.viewHeight / this.tileHeight + 1;
        if (endRow >= this.getRowCount(0)) {
            endRow = this.getRowCount(0) - 1;
        }
        if (endCol >= this.getColumnCount(0)) {
            endCol = this.getColumnCount(0) - 1;
        }
        if (this.needsRedraw) {
            // The pair at layerAttrs[2][0], multiplied by the column and row counts, is compared
            // with the buffer size; the background is filled only when the map is narrower or
            // shorter than the buffer.
            if (this.tileCoords[this.layerAttrs[2][0]][0] * this.getColumnCount(0) >= this.bufferWidth) {
                if (this.tileCoords[this.layerAttrs[2][0]][1] * this.getRowCount(0) < this.bufferHeight) {
                    this.fillBackground(g2, 0, 0, 0, this.bufferWidth, this.bufferHeight);
                }
            } else {
                this.fillBackground(g2, 0, 0, 0, this.bufferWidth, this.bufferHeight);
            }
            this.needsRedraw = false;
            // Full draw of the visible range, which is then recorded as the buffer's contents.
            this.drawTiles(g2, startCol, startRow, endCol, endRow);
            this.firstCol = startCol;
            this.firstRow = startRow;
            this.lastCol = endCol;
            this.lastRow = endRow;
        }
        if (this.firstCol != startCol) {
            int fromCol;
            int toCol;
            // Scrolled right: draw only the columns past the old last one. Scrolled left: draw the
            // columns before the old first one, capped at endCol for jumps wider than the view.
            // E.g. moving from 6..22 to 7..23 draws column 23 into the buffer place column 6 held.
            if (this.firstCol < startCol) {
                fromCol = this.lastCol + 1;
                toCol = endCol;
            } else {
                fromCol = startCol;
                toCol = Math.min(this.firstCol - 1, endCol);
            }
            // New columns span the current rows, and the row step below spans the current columns,
            // so a diagonal move fills both strips.
            this.drawTiles(g2, fromCol, startRow, toCol, endRow);
            this.firstCol = startCol;
            this.lastCol = endCol;
        }
        if (this.firstRow != startRow) {
            int fromRow;
            int toRow;
            if (this.firstRow < startRow) {
                fromRow = this.lastRow + 1;
                toRow = endRow;
            } else {
                fromRow = startRow;
                toRow = Math.min(this.firstRow - 1, endRow);
            }
            this.drawTiles(g2, startCol, fromRow, endCol, toRow);
            this.firstRow = startRow;
            this.lastRow = endRow;
        }
        // the back buffer wraps in both directions, so the view may take up to four blits
        int srcX = camX % this.bufferWidth;
        int srcY = camY % this.bufferHeight;
        int wrapX = (camX + this.viewWidth) % this.bufferWidth;
        int wrapY = (camY + this.viewHeight) % this.bufferHeight;
        // Neither axis wraps, so one blit covers the view.
        if (wrapX > srcX) {
            if (wrapY > srcY) {
                this.drawPartial(g, srcX, srcY, this.viewWidth, this.viewHeight, 0, 0);
                return;
            }
            // Only the vertical axis wraps: top strip from srcY down, bottom strip from buffer row
            // 0.
            this.drawPartial(g, srcX, srcY, this.viewWidth, this.viewHeight - wrapY, 0, 0);
            this.drawPartial(g, srcX, 0, this.viewWidth, wrapY, 0, 0 + this.viewHeight - wrapY);
            return;
        }
        // Only the horizontal axis wraps: left strip from srcX, right strip from buffer column 0.
        if (wrapY > srcY) {
            this.drawPartial(g, srcX, srcY, this.viewWidth - wrapX, this.viewHeight, 0, 0);
            this.drawPartial(g, 0, srcY, wrapX, this.viewHeight, this.viewWidth - wrapX, 0);
            return;
        }
        // Both axes wrap, so the view is made from the four corner pieces of the buffer.
        this.drawPartial(g, srcX, srcY, this.viewWidth - wrapX, this.viewHeight - wrapY, 0, 0);
        this.drawPartial(g, srcX, 0, this.viewWidth - wrapX, wrapY, 0, 0 + this.viewHeight - wrapY);
        this.drawPartial(g, 0, srcY, wrapX, this.viewHeight - wrapY, this.viewWidth - wrapX, 0);
        this.drawPartial(g, 0, 0, wrapX, wrapY, this.viewWidth - wrapX, 0 + this.viewHeight - wrapY);
    }

    /**
     * Clips to the destination rectangle and offsets the whole buffer so that buffer pixel (srcX,
     * srcY) lands at (x, y).
     */
    private void drawPartial(Graphics g, int srcX, int srcY, int width, int height, int x, int y) {
        g.setClip(x, y, width, height);
        g.clipRect(x, y, width, height);
        g.drawImage(this.bufferImage, x - srcX, y - srcY, 20);
    }

    /**
     * Draws layer 0 tiles for the inclusive range into the buffer at their wrapped positions;
     * empty cells are painted with the background colour when the fill flag is set.
     */
    private void drawTiles(Graphics g, int startCol, int startRow, int endCol, int endRow) {
        // Buffer y of the first row, e.g. row 20 with buffer height 208: 320 mod 208 = 112.
        int y = startRow * this.tileHeight % this.bufferHeight;
        for (int row = startRow; row <= endRow; row++) {
            int x = startCol * this.tileWidth % this.bufferWidth;
            for (int col = startCol; col <= endCol; col++) {
                g.setClip(x, y, this.tileWidth, this.tileHeight);
                g.clipRect(x, y, this.tileWidth, this.tileHeight);
                if (this.getCell(0, row, col) != -1) {
                    short coord = this.getAttribute(0, row, col, 3);
                    // Offsets the tile image by the slot's source offset so the right 16x16 part
                    // shows through the clip.
                    g.drawImage(this.tileImages[this.getAttribute(0, row, col, 2)], x - this.tileCoords[coord][0], y - this.tileCoords[coord][1], 20);
                } else {
                    this.fillBackground(g, 0, x, y, this.tileWidth, this.tileHeight);
                }
                // Wrapping by one subtraction works because each step adds a single tile and the
                // buffer size is a multiple of 16.
                if ((x += this.tileWidth) >= this.bufferWidth) {
                    x -= this.bufferWidth;
                }
            }
            if ((y += this.tileHeight) >= this.bufferHeight) {
                y -= this.bufferHeight;
            }
        }
    }
}
