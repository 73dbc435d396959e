/*
 * Parses a binary level resource into map size, tile sheets, per-layer tile grids, a byte
 * collision grid and records with typed properties, then draws the layers to the screen. Loading
 * takes two calls of loadFile: when GameScreen.timer is 4 the whole file is read into a byte
 * array, and when it is 5 loadMap walks that array through one shared cursor and then drops it.
 * The header must be read before the tile sheets, because its layer count and tile shifts decide
 * whether sheets are cut into single tiles or kept whole. For drawing, paint draws the visible
 * tiles directly, updateCache copies the visible tile numbers into a grid, and drawScrolled keeps
 * a wrap-around buffer image that is patched one tile line at a time.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Receives the column and row counts, tile width and height, shift amounts and layer count
     * parsed from the header; the shifts convert pixel positions into tile positions throughout.
     */
    private LevelManager mapInfo;

    private InputStream stream;
    private int dataSize;
    /**
     * Holds the whole file only between the timer-4 and timer-5 steps; pos is the read cursor that
     * every read helper advances.
     */
    private byte[] data;
    private int pos;
    private byte byteValue;
    private short shortValue;
    private int intValue;
    private String stringValue;

    /**
     * Bits 0 to 3 mark the layers present, bit 4 (16) an animation section and bit 5 (32) a
     * collision section.
     */
    private short flags;
    public int[] layerCols;
    public int[] layerRows;

    /**
     * Indexed [column][row] with one signed byte per cell.
     */
    public byte[][] collisionGrid;

    public int imageCount;
    public String[] imageNames;
    public short frameCount;
    /**
     * In single-layer mode this holds one image per tile frame, and in multi-layer mode one whole
     * sheet per name.
     */
    public Image[] images;

    /**
     * Per-layer flags, false after loading; when set, drawing and caching skip the layer-bounds
     * check and tileAt wraps the coordinates.
     */
    public boolean[] wrapX;
    public boolean[] wrapY;

    /**
     * cachedTiles holds one screen-sized grid per layer, written by updateCache with -1 for empty
     * cells; tileIndices holds each layer's full grid as [layer][column][row].
     */
    public short[][][] cachedTiles;
    public short[][][] tileIndices;

    /**
     * Public scratch values shared by updateCache, paint and drawScrolled, so their contents after
     * a call reflect whichever method ran last.
     */
    public short tileValue;
    public int colOffset;
    public int rowOffset;
    public int animCount;

    /**
     * Parallel arrays indexed by record; the inner arrays are indexed by property, and only the
     * array that matches a property's type holds its value.
     */
    public short[] animIds;
    public int[] animXs;
    public int[] animYs;
    public int[] animCounts;
    public short[][] animTypes;
    public short[][] animValues;
    public byte[][] animBytes;
    public short[][] animShorts;
    public int[][] animInts;
    public String[][] animStrings;

    /**
     * Per-layer ring buffer for drawScrolled: lastCol and lastRow hold the tile cell drawn last
     * time, offsetCol and offsetRow the buffer column and row where the view's top-left tile sits,
     * and tilesAcross by tilesDown is the buffer size in tiles.
     */
    private Image[] layerImages;
    private Graphics[] layerGraphics;
    private int[] lastCol;
    private int[] lastRow;
    private int tilesAcross;
    private int tilesDown;
    private int cellCol;
    private int cellRow;
    private int[] offsetCol;
    private int[] offsetRow;
    private int exposedLine;
    private int bufferRow;

    /**
     * Only keeps the level info; nothing is allocated until loadFile.
     */
    public TileMap(LevelManager levelInfo) {
        this.mapInfo = levelInfo;
    }

    public void loadFile(String filename) {
        if (GameScreen.timer == 4) {
            try {
                // The resource length is not known in advance, so the first pass counts bytes one
                // at a time and the resource is then reopened to read exactly that many, e.g. 1000
                // counted bytes give a 1000-byte array filled by readFully.
                stream = getClass().getResourceAsStream(filename + ".sce");

                dataSize = 0;
                while (stream.read() != -1) {
                    dataSize++;
                }

                stream.close();

                stream = getClass().getResourceAsStream(filename + ".sce");

                data = new byte[dataSize];
                new DataInputStream(stream).readFully(data);
                stream.close();
            } catch (IOException e) {
                // On a read failure the method returns at once, so the parsing step does not run
                // in this call.
                System.out.println(filename + ".sce not exist!");
                return;
            }
        }

        if (GameScreen.timer == 5) {
            // Parsing restarts at offset 0, and the array is released once loadMap has consumed
            // it.
            pos = 0;
            loadMap();
            data = null;
        }
    }

    /**
     * Drops the grids and records but keeps imageNames and images, which readTileSets compares
     * against to reuse already loaded sheets.
     */
    public void clear() {
        layerCols = null;
        layerRows = null;
        collisionGrid = null;
        wrapX = null;
        wrapY = null;
        cachedTiles = null;
        tileIndices = null;
        animIds = null;
        animXs = null;
        animYs = null;
        animCounts = null;
        animTypes = null;
        animValues = null;
        animBytes = null;
        animShorts = null;
        animInts = null;
        animStrings = null;
    }

    private byte readByte() {
        byteValue = data[pos++];
        return byteValue;
    }

    // Little-endian 16-bit value
    private short readShort() {
        // Each byte is turned into 0..255 before shifting, because + binds tighter than &; this
        // keeps a negative byte from sign-extending. For example, bytes 0x34, 0x12 give 0x1234.
        shortValue = (short) ((data[pos++] + 256 & 255) + ((data[pos++] + 256 & 255) << 8));
        return shortValue;
    }

    // Little-endian 32-bit value
    private int readInt() {
        // Same unsigned assembly over four bytes; for example, 01 00 00 00 gives 1, and a top byte
        // of 0x80 or more gives a negative int.
        intValue = (data[pos++] + 256 & 255) +
                ((data[pos++] + 256 & 255) << 8) +
                ((data[pos++] + 256 & 255) << 16) +
                ((data[pos++] + 256 & 255) << 24);
        return intValue;
    }

    // Reads a fixed-length, zero-terminated string and skips the padding
    private String readString(int length) {
        // The field always uses length bytes: with "abc" followed by a zero in a 32-byte field,
        // four bytes are read and the other 28 are skipped. With no zero, all length bytes become
        // the string, decoded with the platform's default charset.
        byte[] textBytes = new byte[length];

        int i;
        for (i = 0; i < length; i++) {
            textBytes[i] = readByte();
            if (textBytes[i] == 0) {
                pos += length - 1 - i;
                break;
            }
        }

        stringValue = new String(textBytes, 0, i);
        return stringValue;
    }

    private void loadMap() {
        readHeader();
        readTileSets();
        // Sections missing from the flags are also absent from the byte stream, so the reads must
        // follow exactly this order.
        if ((flags & 0xF) != 0) {
            readLayers();
        }
        if ((flags & 32) == 32) {
            readCollision();
        }
        if ((flags & 16) == 16) {
            readAnimations();
        }
    }

    private void readHeader() {
        // Columns and rows are stored as pixel sizes and turned into tile counts further down;
        // tile width and height are single bytes.
        mapInfo.columns = readInt();
        mapInfo.rows = readInt();
        mapInfo.width = readByte();
        mapInfo.height = readByte();

        // Rounds the screen size up to whole tiles and adds one for a partial tile at each edge;
        // for example, a 240-pixel screen with 16-pixel tiles gives (240+15)/16+1 = 16.
        tilesAcross = (KeyMapper.screenWidth + mapInfo.width - 1) / mapInfo.width + 1;
        tilesDown = (KeyMapper.screenHeight + mapInfo.height - 1) / mapInfo.height + 1;

        // Shifts are set only for 16 or 32 pixels; any other size leaves the previous shift in
        // place.
        if (mapInfo.width == 16) {
            mapInfo.shiftX = 4;
        } else if (mapInfo.width == 32) {
            mapInfo.shiftX = 5;
        }

        if (mapInfo.height == 16) {
            mapInfo.shiftY = 4;
        } else if (mapInfo.height == 32) {
            mapInfo.shiftY = 5;
        }

        // For example, 640 pixels with a shift of 4 gives 40 columns.
        mapInfo.columns = mapInfo.columns >> mapInfo.shiftX;
        mapInfo.rows = mapInfo.rows >> mapInfo.shiftY;

        flags = readShort();

        // The low four flag bits mark which layers are present
        mapInfo.numLayers = 0;
        if ((flags & 1) == 1) {
            mapInfo.numLayers++;
        }
        if ((flags & 2) == 2) {
            mapInfo.numLayers++;
        }
        if ((flags & 4) == 4) {
            mapInfo.numLayers++;
        }
        if ((flags & 8) == 8) {
            mapInfo.numLayers++;
        }

        // The per-layer arrays are sized by the layer count, but a buffer image is only created
        // when there is exactly one layer, and it sits at index 0. For example, 16 by 16 tiles
        // give a 256 by 256 image.
        layerImages = new Image[mapInfo.numLayers];
        layerGraphics = new Graphics[mapInfo.numLayers];

        lastCol = new int[mapInfo.numLayers];
        lastRow = new int[mapInfo.numLayers];
        offsetCol = new int[mapInfo.numLayers];
        offsetRow = new int[mapInfo.numLayers];

        if (mapInfo.numLayers == 1) {
            layerImages[mapInfo.numLayers - 1] = Image.createImage(tilesAcross * mapInfo.width, tilesDown * mapInfo.height);
        }
    }

    private void readTileSets() {
        imageCount = readInt();

        String firstImage = readString(32);

        // If the first name matches either of the first two names already loaded, the loaded
        // images and frameCount are kept and the cursor skips past the rest of the names and the
        // 2-byte frame count.
        if (imageNames != null && (firstImage.equals(imageNames[0]) || imageNames.length > 1 && firstImage.equals(imageNames[1]))) {
            // the other names and the frame count
            pos += (imageCount - 1) * 32 + 2;
            return;
        }

        imageNames = null;
        imageNames = new String[imageCount];
        imageNames[0] = firstImage;

        for (int i = 1; i < imageCount; i++) {
            imageNames[i] = readString(32);
        }

        frameCount = readShort();

        if (mapInfo.numLayers == 1) {
            // Cut each tile sheet into single-tile images
            Image sheet;
            int imageCols;
            int imageRows;
            // Frames are numbered as if each sheet were a 256-pixel-wide grid: 16 slots per row
            // for 16-pixel tiles, 8 for 32. For example, a 64-pixel-wide sheet with two rows of
            // 16-pixel tiles uses 32 frame numbers; slots 0-3 and 16-19 get images and the rest
            // stay null.
            int perRow = 256 >> mapInfo.shiftX;
            int frameIndex = 0;

            images = new Image[frameCount];

            for (int i = 0; i < imageCount; i++) {
                sheet = GameCanvas.imageLoader.loadImage(imageNames[i]);
                imageCols = sheet.getWidth() >> mapInfo.shiftX;
                imageRows = sheet.getHeight() >> mapInfo.shiftY;

                for (int k = 0; k < perRow * imageRows; k++) {
                    if (k % perRow < imageCols) {
                        images[frameIndex] = Image.createImage(mapInfo.width, mapInfo.height);
                        // Negative offsets move the sheet so the wanted tile lands at 0,0 in the
                        // tile image; for example, slot 17 with a shift of 4 is drawn at -16, -16.
                        images[frameIndex].getGraphics().drawImage(
                                sheet,
                                -((k % perRow) << mapInfo.shiftX),
                                -((k / perRow) << mapInfo.shiftY),
                                Graphics.LEFT | Graphics.TOP);
                    }
                    frameIndex++;
                }
            }

            sheet = null;
        } else if (mapInfo.numLayers > 1) {
            // With several layers the sheets are kept whole.
            images = new Image[imageCount];
            for (int i = 0; i < imageCount; i++) {
                images[i] = GameCanvas.imageLoader.loadImage(imageNames[i]);
            }
        }
    }

    private void readLayers() {
        // Every layer starts without wrapping; only setWrap turns it on.
        wrapX = new boolean[mapInfo.numLayers];
        wrapY = new boolean[mapInfo.numLayers];
        layerCols = new int[mapInfo.numLayers];
        layerRows = new int[mapInfo.numLayers];
        tileIndices = new short[mapInfo.numLayers][][];
        cachedTiles = new short[mapInfo.numLayers][][];

        for (int layer = 0; layer < mapInfo.numLayers; layer++) {
            wrapX[layer] = false;
            wrapY[layer] = false;

            layerCols[layer] = readInt();
            layerRows[layer] = readInt();
            tileIndices[layer] = new short[layerCols[layer]][layerRows[layer]];
            // Sized to the screen in tiles plus one, for example (240+15 >> 4)+1 = 16 columns,
            // which matches the range that updateCache writes.
            cachedTiles[layer] = new short[(KeyMapper.screenWidth + mapInfo.width - 1 >> mapInfo.shiftX) + 1][(KeyMapper.screenHeight + mapInfo.height - 1 >> mapInfo.shiftY) + 1];

            // The file stores each layer row by row, but the grid is filled as [column][row].
            for (int row = 0; row < layerRows[layer]; row++) {
                for (int col = 0; col < layerCols[layer]; col++) {
                    tileIndices[layer][col][row] = readShort();
                }
            }
        }
    }

    private void readCollision() {
        // Uses the header's tile counts and the same row-by-row file order as the layers.
        collisionGrid = new byte[mapInfo.columns][mapInfo.rows];

        for (int y = 0; y < mapInfo.rows; y++) {
            for (int x = 0; x < mapInfo.columns; x++) {
                collisionGrid[x][y] = readByte();
            }
        }
    }

    private void readAnimations() {
        animCount = readInt();

        // With no records the method returns before allocating, leaving any earlier record arrays
        // as they were.
        if (animCount == 0) {
            return;
        }

        animIds = new short[animCount];
        animXs = new int[animCount];
        animYs = new int[animCount];
        animCounts = new int[animCount];
        animTypes = new short[animCount][];
        animValues = new short[animCount][];
        animBytes = new byte[animCount][];
        animShorts = new short[animCount][];
        animInts = new int[animCount][];
        animStrings = new String[animCount][];

        for (int i = 0; i < animCount; i++) {
            animIds[i] = readShort();
            animXs[i] = readInt();
            animYs[i] = readInt();

            // Skips 36 bytes of each record without keeping them.
            pos += 36;

            animCounts[i] = readInt();
            animTypes[i] = new short[animCounts[i]];
            animValues[i] = new short[animCounts[i]];
            animBytes[i] = new byte[animCounts[i]];
            animShorts[i] = new short[animCounts[i]];
            animInts[i] = new int[animCounts[i]];
            animStrings[i] = new String[animCounts[i]];

            for (int k = 0; k < animCounts[i]; k++) {
                animTypes[i][k] = readShort();
                animValues[i][k] = readShort();

                // Type 0..2 select a numeric width; larger types are strings of (type - 3) bytes
                switch (animTypes[i][k]) {
                    case 0:
                        animBytes[i][k] = readByte();
                        break;
                    case 1:
                        animShorts[i][k] = readShort();
                        break;
                    case 2:
                        animInts[i][k] = readInt();
                        break;
                    default:
                        // Type 3 reads nothing and gives an empty string; type 35, for example,
                        // reads a 32-byte field.
                        animStrings[i][k] = readString(animTypes[i][k] - 3);
                        break;
                }
            }
        }
    }

    // Looks up a tile, wrapping coordinates that fall outside the layer
    private short tileAt(int layer, int col, int row) {
        // Wraps a position into range on both sides; for example, with 10 columns, -3 gives (10 +
        // -3) % 10 = 7, and -10 gives (10 + 0) % 10 = 0, so the outer % handles exact multiples.
        if (col >= layerCols[layer]) {
            col = col % layerCols[layer];
        } else if (col < 0) {
            col = (layerCols[layer] + col % layerCols[layer]) % layerCols[layer];
        }

        if (row >= layerRows[layer]) {
            row = row % layerRows[layer];
        } else if (row < 0) {
            row = (layerRows[layer] + row % layerRows[layer]) % layerRows[layer];
        }

        return tileIndices[layer][col][row];
    }

    /**
     * Releases only the record arrays and keeps the map and collision data.
     */
    public void releaseAnimations() {
        animIds = null;
        animXs = null;
        animYs = null;
        animCounts = null;
        animTypes = null;
        animValues = null;
        animBytes = null;
        animShorts = null;
        animInts = null;
        animStrings = null;
    }

    /**
     * Indexes the grid directly, so col and row must be inside it; the value is cut to one byte.
     */
    public void setCell(int col, int row, int value) {
        collisionGrid[col][row] = (byte) value;
    }

    public void setWrap(int layer, boolean wrapX, boolean wrapY) {
        this.wrapX[layer] = wrapX;
        this.wrapY[layer] = wrapY;
    }

    /**
     * Reads 0 when no collision section was loaded, and 1 for any cell outside the map, so the map
     * edges act as cells with value 1.
     */
    public byte getCell(int col, int row) {
        if (collisionGrid == null) {
            return 0;
        }

        if (col < mapInfo.columns && row < mapInfo.rows && col >= 0 && row >= 0) {
            return collisionGrid[col][row];
        } else {
            return 1;
        }
    }

    /**
     * startCol and startRow are pixel positions. The covered cells are first reset to -1, then
     * empty tiles (negative values) are not copied, so they stay -1.
     */
    public void updateCache(int layer, int startCol, int startRow) {
        for (int col = 0; col < (KeyMapper.screenWidth >> mapInfo.shiftX) + 1; col++) {
            for (int row = 0; row < (KeyMapper.screenHeight >> mapInfo.shiftY) + 1; row++) {
                cachedTiles[layer][col][row] = -1;
            }
        }

        colOffset = 0;
        // For example, startCol 20 on a 240-pixel screen with 16-pixel tiles covers tile columns 1
        // to 16, which is 16 entries. The right shift rounds negative pixels down, so -5 gives
        // column -1.
        for (int col = startCol >> mapInfo.shiftX; col <= (startCol + KeyMapper.screenWidth >> mapInfo.shiftX); col++) {
            if (wrapX[layer] || (col >= 0 && col < layerCols[layer])) {
                rowOffset = 0;
                for (int row = startRow >> mapInfo.shiftY; row <= (startRow + KeyMapper.screenHeight >> mapInfo.shiftY); row++) {
                    if (wrapY[layer] || (row >= 0 && row < layerRows[layer])) {
                        tileValue = tileAt(layer, col, row);
                        if (tileValue > -1) {
                            cachedTiles[layer][colOffset][rowOffset] = tileValue;
                        }
                    }
                    rowOffset++;
                }
            }
            // colOffset and rowOffset advance even for skipped tiles, so cache positions stay
            // aligned with screen positions.
            colOffset++;
        }
    }

    /**
     * screenX and screenY are the map scroll position in pixels; left, right, top and bottom bound
     * the screen area to redraw.
     */
    public void paint(Graphics graphics, int layer, int screenX, int screenY, int left, int right, int top, int bottom) {
        graphics.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
        // Masking with height-1 gives the position within a tile only for power-of-two tile sizes.
        // For example, screenY 37 with 16-pixel tiles gives -5, and with top 20 the loop moves it
        // to 11, so tile row (37+11)>>4 = 3 is drawn at y 11.
        rowOffset = -(screenY & mapInfo.height - 1);
        while (rowOffset + mapInfo.height <= top) {
            rowOffset += mapInfo.height;
        }

        int startOffset = rowOffset;
        colOffset = -(screenX & mapInfo.width - 1);
        while (colOffset + mapInfo.width <= left) {
            colOffset += mapInfo.width;
        }

        // Tiles are drawn only inside the layer bounds, whatever the wrap flags say, and images is
        // read as single-tile frames.
        for (int col = screenX + colOffset >> mapInfo.shiftX; col <= (screenX + right >> mapInfo.shiftX); col++) {
            rowOffset = startOffset;

            for (int row = screenY + startOffset >> mapInfo.shiftY; row <= (screenY + bottom >> mapInfo.shiftY); row++) {
                if (col >= 0 && row >= 0 && col < layerCols[layer] && row < layerRows[layer]) {
                    short tileIndex = tileAt(layer, col, row);
                    if (tileIndex > -1) {
                        graphics.drawImage(images[tileIndex], colOffset, rowOffset, Graphics.LEFT | Graphics.TOP);
                    }
                }
                rowOffset += mapInfo.height;
            }

            colOffset += mapInfo.width;
        }

        graphics.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
    }

    // Draws the layer through a wrap-around buffer image; only the newly exposed
    // column or row is redrawn when the view moves by a single tile.
    public void drawScrolled(Graphics graphics, int layer, int offsetX, int offsetY) {
        // Integer division rounds toward zero, so a negative offset such as -5 gives cell 0.
        cellCol = offsetX / mapInfo.width;
        cellRow = offsetY / mapInfo.height;

        // A full redraw runs on the first call or after a jump of more than one tile on either
        // axis. Each map tile goes to buffer position (offset + index) mod size, and the four
        // branches split that modulo over both axes; for example, with 16 across, offsetCol 5 and
        // col 12, 12 >= 11, so the tile lands in buffer column 1.
        if (layerGraphics[layer] == null || Math.abs(cellCol - lastCol[layer]) > 1 || Math.abs(cellRow - lastRow[layer]) > 1) {
            layerGraphics[layer] = layerImages[layer].getGraphics();

            for (int col = 0; col < tilesAcross; col++) {
                if (wrapX[layer] || (col + cellCol >= 0 && col + cellCol < layerCols[layer])) {
                    rowOffset = 0;

                    for (int row = 0; row < tilesDown; row++) {
                        if (wrapY[layer] || (row + cellRow >= 0 && row + cellRow < layerRows[layer])) {
                            tileValue = tileAt(layer, col + cellCol, row + cellRow);
                            if (tileValue > -1 && images[tileValue] != null) {
                                if (col < tilesAcross - offsetCol[layer]) {
                                    if (row < tilesDown - offsetRow[layer]) {
                                        layerGraphics[layer].drawImage(
                                                images[tileValue],
                                                (offsetCol[layer] + col) * mapInfo.width,
                                                (offsetRow[layer] + row) * mapInfo.height,
                                                Graphics.LEFT | Graphics.TOP);
                                    } else {
                                        layerGraphics[layer].drawImage(
                                                images[tileValue],
                                                (offsetCol[layer] + col) * mapInfo.width,
                                                (row - (tilesDown - offsetRow[layer])) * mapInfo.height,
                                                Graphics.LEFT | Graphics.TOP);
                                    }
                                } else {
                                    if (row < tilesDown - offsetRow[layer]) {
                                        layerGraphics[layer].drawImage(
                                                images[tileValue],
                                                (col - (tilesAcross - offsetCol[layer])) * mapInfo.width,
                                                (offsetRow[layer] + row) * mapInfo.height,
                                                Graphics.LEFT | Graphics.TOP);
                                    } else {
                                        layerGraphics[layer].drawImage(
                                                images[tileValue],
                                                (col - (tilesAcross - offsetCol[layer])) * mapInfo.width,
                                                (row - (tilesDown - offsetRow[layer])) * mapInfo.height,
                                                Graphics.LEFT | Graphics.TOP);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // On a one-column step left, the origin first moves back and the new left column is
            // drawn there. On a step right, the column that scrolled off, at the current origin,
            // is overwritten with the new right column, and the origin advances afterwards.
            if (cellCol != lastCol[layer]) {
                if (cellCol < lastCol[layer]) {
                    offsetCol[layer] = (offsetCol[layer] + tilesAcross - 1) % tilesAcross;
                    exposedLine = cellCol;
                } else {
                    exposedLine = cellCol + tilesAcross - 1;
                }

                // bufferRow is the vertical origin this call will end with, so a diagonal step
                // draws the new column aligned with the rows; for example, offsetRow 0 with 12
                // rows moving up gives 11.
                if (cellRow < lastRow[layer]) {
                    bufferRow = (offsetRow[layer] + tilesDown - 1) % tilesDown;
                } else if (cellRow > lastRow[layer]) {
                    bufferRow = (offsetRow[layer] + 1) % tilesDown;
                } else {
                    bufferRow = offsetRow[layer];
                }

                if (wrapX[layer] || (exposedLine >= 0 && exposedLine < layerCols[layer])) {
                    for (int row = 0; row < tilesDown; row++) {
                        if (wrapY[layer] || (row + cellRow >= 0 && row + cellRow < layerRows[layer])) {
                            tileValue = tileAt(layer, exposedLine, row + cellRow);
                            if (tileValue > -1 && images[tileValue] != null) {
                                // Puts the tile in buffer row (row + bufferRow) mod tilesDown.
                                if (row < tilesDown - bufferRow) {
                                    layerGraphics[layer].drawImage(
                                            images[tileValue],
                                            offsetCol[layer] * mapInfo.width,
                                            (row + bufferRow) * mapInfo.height,
                                            Graphics.LEFT | Graphics.TOP);
                                } else {
                                    layerGraphics[layer].drawImage(
                                            images[tileValue],
                                            offsetCol[layer] * mapInfo.width,
                                            (row - (tilesDown - bufferRow)) * mapInfo.height,
                                            Graphics.LEFT | Graphics.TOP);
                                }
                            }
                        }
                    }
                }

                if (cellCol >= lastCol[layer]) {
                    offsetCol[layer] = (offsetCol[layer] + 1) % tilesAcross;
                }
            }

            // The row update runs after the column update, so it uses the already moved offsetCol
            // and also fills the corner tile of a diagonal step.
            if (cellRow != lastRow[layer]) {
                if (cellRow < lastRow[layer]) {
                    offsetRow[layer] = (offsetRow[layer] + tilesDown - 1) % tilesDown;
                    exposedLine = cellRow;
                } else {
                    exposedLine = cellRow + tilesDown - 1;
                }

                if (wrapY[layer] || (exposedLine >= 0 && exposedLine < layerRows[layer])) {
                    for (int col = 0; col < tilesAcross; col++) {
                        if (wrapX[layer] || (col + cellCol >= 0 && col + cellCol < layerCols[layer])) {
                            tileValue = tileAt(layer, col + cellCol, exposedLine);
                            if (tileValue > -1 && images[tileValue] != null) {
                                if (col < tilesAcross - offsetCol[layer]) {
                                    layerGraphics[layer].drawImage(
                                            images[tileValue],
                                            (col + offsetCol[layer]) * mapInfo.width,
                                            offsetRow[layer] * mapInfo.height,
                                            Graphics.LEFT | Graphics.TOP);
                                } else {
                                    layerGraphics[layer].drawImage(
                                            images[tileValue],
                                            (col - (tilesAcross - offsetCol[layer])) * mapInfo.width,
                                            offsetRow[layer] * mapInfo.height,
                                            Graphics.LEFT | Graphics.TOP);
                                }
                            }
                        }
                    }
                }

                if (cellRow >= lastRow[layer]) {
                    offsetRow[layer] = (offsetRow[layer] + 1) % tilesDown;
                }
            }
        }

        // Four copies of the buffer place the origin tile at the screen's top-left, shifted back
        // by the position within the tile. For example, offsetX 37, width 16, offsetCol 5 and 16
        // across put the first copy at -85 and the second at 171, where buffer column 0 follows
        // column 15.
        graphics.drawImage(
                layerImages[layer],
                -(offsetX % mapInfo.width) - offsetCol[layer] * mapInfo.width,
                -(offsetY % mapInfo.height) - offsetRow[layer] * mapInfo.height,
                Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(
                layerImages[layer],
                -(offsetX % mapInfo.width) + (tilesAcross - offsetCol[layer]) * mapInfo.width,
                -(offsetY % mapInfo.height) - offsetRow[layer] * mapInfo.height,
                Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(
                layerImages[layer],
                -(offsetX % mapInfo.width) - offsetCol[layer] * mapInfo.width,
                -(offsetY % mapInfo.height) + (tilesDown - offsetRow[layer]) * mapInfo.height,
                Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(
                layerImages[layer],
                -(offsetX % mapInfo.width) + (tilesAcross - offsetCol[layer]) * mapInfo.width,
                -(offsetY % mapInfo.height) + (tilesDown - offsetRow[layer]) * mapInfo.height,
                Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);

        // Kept so the next call can tell a one-tile step from a jump.
        lastCol[layer] = cellCol;
        lastRow[layer] = cellRow;
    }
}
