/*
 * Builds and holds one level's runtime state: a TileMap for cells and drawing, and an Animation
 * shared as the frame source for all sprites. Loading is staged on GameScreen.timer. At 4 or 5 the
 * level file is read and the distinct-id buffer is sized. At 6 the level's animation records
 * become HitBox triggers (ids above 100) or AnimatedSprites, three marker sprites are appended,
 * the renderer is initialised with the distinct ids, and the sprites are sorted, so stage 6
 * depends on the earlier stage. Drawing, wrap and cache calls pass straight to the TileMap, and
 * clipMovement tests its cells for collision.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelManager {
    public TileMap level;
    public Animation tileRenderer;
    /**
     * Number of filled entries in uniqueTiles; slots past it are unused capacity.
     */
    private int uniqueCount;
    /**
     * Distinct animation ids gathered by addUnique during buildSprites and handed to
     * tileRenderer.init, so each id is registered once.
     */
    private short[] uniqueTiles;
    /**
     * columns and rows only choose the sort axis in sortSprites: X when columns is at least rows,
     * otherwise Y.
     */
    public int columns;
    public int rows;
    /**
     * width and height size every trigger's bounds box in buildSprites.
     */
    public int width;
    public int height;
    /**
     * Cell size as a power of two: a pixel coordinate shifted right by shiftX or shiftY gives a
     * cell index, and a cell index shifted left gives that cell's first pixel.
     */
    public int shiftX;
    public int shiftY;
    /**
     * Length of layerMaxIndex; each sprite's direction indexes that array, so direction has to
     * stay below numLayers.
     */
    public int numLayers;
    public int spriteCount;
    public AnimatedSprite[] sprites;
    /**
     * Per direction value, one more than the highest loopCount of any sprite with that direction,
     * or 0 if there is none.
     */
    public int[] layerMaxIndex;
    /**
     * Index into sprites of the sprite with characterId 0, or -1 until one is built; recomputed
     * after sorting.
     */
    public int playerIndex = -1;
    public int triggerCount;
    public HitBox[] triggers;
    /**
     * Positions in sprites of the three marker sprites, indexed by their hudSlot 0 to 2; filled by
     * sortSprites.
     */
    public int[] markerIndices = new int[3];

    public LevelManager() {
        if (this.level == null) {
            this.level = new TileMap(this);
        }
        if (this.tileRenderer == null) {
            this.tileRenderer = new Animation();
        }
    }

    /**
     * Appends tileId unless it is already present, found by a linear search over the first
     * uniqueCount entries. When the array is full it grows by exactly one slot and the old entries
     * are copied. Example: with {5, 7} in a length-2 array, adding 7 changes nothing and adding 9
     * gives {5, 7, 9}. The first insert writes slot 0 directly, so uniqueTiles must already have
     * room; loadLevel allocates it with animCount slots.
     */
    private void addUnique(short tileId) {
        int index = 0;
        if (this.uniqueCount != 0) {
            while (tileId != this.uniqueTiles[index]) {
                ++index;
                if (index == this.uniqueCount) break;
            }
            if (index == this.uniqueCount) {
                short[] oldTiles;
                if (this.uniqueCount == this.uniqueTiles.length) {
                    oldTiles = this.uniqueTiles;
                    this.uniqueTiles = new short[this.uniqueCount + 1];
                    for (int i = 0; i < this.uniqueCount; ++i) {
                        this.uniqueTiles[i] = oldTiles[i];
                    }
                    oldTiles = null;
                }
                this.uniqueTiles[this.uniqueCount] = tileId;
                ++this.uniqueCount;
            }
        } else {
            this.uniqueTiles[this.uniqueCount] = tileId;
            ++this.uniqueCount;
        }
    }

    /**
     * Drops the sprite and trigger arrays and resets the map and renderer; spriteCount,
     * triggerCount and playerIndex keep their values.
     */
    public void clear() {
        this.sprites = null;
        this.layerMaxIndex = null;
        this.triggers = null;
        if (this.level != null) {
            this.level.clear();
        }
        if (this.tileRenderer != null) {
            this.tileRenderer.reset();
        }
    }

    public void loadLevel(String levelName) {
        // Does one step per call, chosen by GameScreen.timer: 4 or 5 reads the file and allocates
        // uniqueTiles with one slot per animation record, 6 builds sprites from that data, and any
        // other value does nothing.
        if (GameScreen.timer == 4 || GameScreen.timer == 5) {
            this.level.loadFile(levelName);
            this.uniqueCount = 0;
            this.uniqueTiles = new short[this.level.animCount];
        } else if (GameScreen.timer == 6) {
            this.buildSprites();
        }
    }

    public void setTileFlags(int layer, boolean wrapX, boolean wrapY) {
        this.level.setWrap(layer, wrapX, wrapY);
    }

    /**
     * Writes no tile itself; it forwards the layer and cell to TileMap.updateCache.
     */
    public void setTileAt(int layer, int col, int row) {
        this.level.updateCache(layer, col, row);
    }

    public void paintTile(Graphics g, int layer, int x, int y) {
        this.level.drawScrolled(g, layer, x, y);
    }

    public void paintLayer(Graphics g, int layer, int x, int y, int left, int right, int top, int bottom) {
        this.level.paint(g, layer, x, y, left, right, top, bottom);
    }

    // shortens a move of the given rectangle in one direction so it stops at solid cells (1 or 2)
    public int clipMovement(int[] rect, int direction, int maxMove) {
        int left;
        int right;
        int top;
        int bottom;
        // A null rectangle or an unknown direction leaves the move unchanged.
        if (rect == null) {
            return maxMove;
        }
        int result = maxMove;
        // rect is {x, y, w, h}. Each direction builds the strip the rectangle would sweep, maxMove
        // pixels deep: 0 is the strip above it (toward smaller y), 1 to the right, 2 below, 3 to
        // the left.
        switch (direction) {
            case 0: {
                left = rect[0];
                right = rect[0] + rect[2];
                top = rect[1] - maxMove;
                bottom = rect[1];
                break;
            }
            case 1: {
                left = rect[0] + rect[2];
                right = rect[0] + rect[2] + maxMove;
                top = rect[1];
                bottom = rect[1] + rect[3];
                break;
            }
            case 2: {
                left = rect[0];
                right = rect[0] + rect[2];
                top = rect[1] + rect[3];
                bottom = rect[1] + rect[3] + maxMove;
                break;
            }
            case 3: {
                left = rect[0] - maxMove;
                right = rect[0];
                top = rect[1];
                bottom = rect[1] + rect[3];
                break;
            }
            default: {
                return maxMove;
            }
        }
        // Right and bottom edges are exclusive, hence the minus one; the shift binds looser than
        // the subtraction, so this is (right - 1) >> shiftX. Every cell in the strip is visited,
        // and each solid one can only lower result.
        for (int tx = left >> this.shiftX; tx <= right - 1 >> this.shiftX; ++tx) {
            for (int ty = top >> this.shiftY; ty <= bottom - 1 >> this.shiftY; ++ty) {
                if (this.level.getCell(tx, ty) != 1 && this.level.getCell(tx, ty) != 2) continue;
                switch (direction) {
                    case 0: {
                        // Example moving up with shiftY 4: rect y 40 and maxMove 10 give top 30;
                        // if row 1 is solid its lower edge is (1 + 1) << 4 = 32, so result = 10 -
                        // (32 - 30) = 8, stopping the top edge at 32.
                        result = Math.min(result, maxMove - ((ty + 1 << this.shiftY) - top));
                        break;
                    }
                    case 1: {
                        // For moves right or down the distance runs from the far edge of the strip
                        // back to the near edge of the solid cell, which leaves how far the
                        // rectangle can go before touching it.
                        result = Math.min(result, maxMove - (right - (tx << this.shiftX)));
                        break;
                    }
                    case 2: {
                        result = Math.min(result, maxMove - (bottom - (ty << this.shiftY)));
                        break;
                    }
                    case 3: {
                        result = Math.min(result, maxMove - ((tx + 1 << this.shiftX) - left));
                        break;
                    }
                }
            }
        }
        // Never exceeds maxMove; the smallest allowance over all solid cells wins.
        return result;
    }

    private void buildSprites() {
        // Counters are reset first because applyProperty writes into the entry at index
        // triggerCount or spriteCount, which must still point at the entry being built.
        this.spriteCount = 0;
        // Room for every record as a sprite, plus the three markers.
        this.sprites = new AnimatedSprite[this.level.animCount + 3];
        this.triggerCount = 0;
        // Trigger capacity is fixed at 100.
        this.triggers = new HitBox[100];
        this.layerMaxIndex = new int[this.numLayers];
        for (int i = 0; i < this.numLayers; ++i) {
            this.layerMaxIndex[i] = 0;
        }
        int i = 0;
        while (i < this.level.animCount) {
            // ids above 100 are triggers, the rest are sprites
            if (this.level.animIds[i] > 100) {
                this.triggers[this.triggerCount] = new HitBox(this.level.animIds[i]);
                this.triggers[this.triggerCount].health = 100;
                this.triggers[this.triggerCount].x = this.level.animXs[i];
                this.triggers[this.triggerCount].y = this.level.animYs[i];
                this.triggers[this.triggerCount].bounds = new int[4];
                // The box is centred on x and ends 4 pixels below y: with width 16, height 32 and
                // a trigger at (100, 200), bounds become {92, 168, 16, 36}.
                this.triggers[this.triggerCount].bounds[0] = this.triggers[this.triggerCount].x - (this.width >> 1);
                this.triggers[this.triggerCount].bounds[1] = this.triggers[this.triggerCount].y - this.height;
                this.triggers[this.triggerCount].bounds[2] = this.width;
                this.triggers[this.triggerCount].bounds[3] = this.height + 4;
                // Properties are applied before triggerCount is incremented so that they reach
                // this trigger.
                for (int j = 0; j < this.level.animCounts[i]; ++j) {
                    this.applyProperty(i, j);
                }
                ++this.triggerCount;
            } else {
                this.sprites[this.spriteCount] = new AnimatedSprite(this.level.animIds[i]);
                this.sprites[this.spriteCount].characterId = (byte)this.level.animIds[i];
                this.sprites[this.spriteCount].baseX = this.level.animXs[i];
                this.sprites[this.spriteCount].baseY = this.level.animYs[i];
                // Character 0 is the player and starts flipped; a later keyFlipped property can
                // still override that. playerIndex set here is provisional and is set again after
                // sorting.
                if (this.sprites[this.spriteCount].characterId == 0) {
                    this.playerIndex = this.spriteCount;
                    this.sprites[this.spriteCount].flipped = true;
                } else if (this.sprites[this.spriteCount].characterId == 1 || this.sprites[this.spriteCount].characterId == 2) {
                    this.sprites[this.spriteCount].characterId = 1;
                } else if (this.sprites[this.spriteCount].characterId == 3 || this.sprites[this.spriteCount].characterId == 4) {
                    this.sprites[this.spriteCount].characterId = 2;
                } else if (this.sprites[this.spriteCount].characterId == 5 || this.sprites[this.spriteCount].characterId == 6) {
                    this.sprites[this.spriteCount].characterId = 3;
                } else if (this.sprites[this.spriteCount].characterId == 9 || this.sprites[this.spriteCount].characterId == 21) {
                    this.sprites[this.spriteCount].characterId = 9;
                } else if (this.sprites[this.spriteCount].characterId == 26 || this.sprites[this.spriteCount].characterId == 37) {
                    this.sprites[this.spriteCount].life = 6;
                    this.sprites[this.spriteCount].characterId = 26;
                } else if (this.sprites[this.spriteCount].characterId >= 27 && this.sprites[this.spriteCount].characterId <= 30) {
                    this.sprites[this.spriteCount].characterId = 27;
                }
                // The raw id from the level, not the remapped characterId, is registered with the
                // renderer.
                this.addUnique(this.level.animIds[i]);
                for (int j = 0; j < this.level.animCounts[i]; ++j) {
                    this.applyProperty(i, j);
                }
                // Runs after the properties because direction and loopCount come from them;
                // loopCount 2 on direction 1 raises layerMaxIndex[1] to at least 3.
                if (this.sprites[this.spriteCount].loopCount >= this.layerMaxIndex[this.sprites[this.spriteCount].direction]) {
                    this.layerMaxIndex[this.sprites[this.spriteCount].direction] = this.sprites[this.spriteCount].loopCount + 1;
                }
                ++this.spriteCount;
            }
            ++i;
        }
        // three extra marker sprites of type 13
        for (i = this.spriteCount; i < this.spriteCount + 3; ++i) {
            this.sprites[i] = new AnimatedSprite((short)13);
            this.sprites[i].characterId = 13;
            this.sprites[i].collected = true;
            // hudSlot 0, 1 and 2 place the markers at x 10, 28 and 46, y 20; id 13 is stored once
            // in uniqueTiles however often addUnique sees it.
            this.sprites[i].hudSlot = i - this.spriteCount;
            this.sprites[i].baseX = 10 + 18 * (i - this.spriteCount);
            this.sprites[i].baseY = 20;
            this.sprites[i].animationRequest = 42;
            this.sprites[i].facing = 1;
            this.addUnique((short)13);
        }
        this.spriteCount += 3;
        // Called only after every record and its properties have been read.
        this.level.releaseAnimations();
        // The renderer is initialised with the distinct ids before any sprite attaches to it.
        this.tileRenderer.init(this.uniqueCount, this.uniqueTiles);
        for (i = 0; i < this.spriteCount; ++i) {
            this.sprites[i].attachFrameSet(this.tileRenderer);
        }
        this.sortSprites();
    }

    private void sortSprites() {
        int i;
        int j;
        // Exchange sort by positionX when the map is at least as wide as tall, else by positionY;
        // it takes O(n²) steps over spriteCount and is not stable, so sprites with equal positions
        // can change order.
        if (this.columns >= this.rows) {
            for (i = 0; i < this.spriteCount - 1; ++i) {
                for (j = i + 1; j < this.spriteCount; ++j) {
                    if (this.sprites[i].positionX <= this.sprites[j].positionX) continue;
                    AnimatedSprite tmp = this.sprites[i];
                    this.sprites[i] = this.sprites[j];
                    this.sprites[j] = tmp;
                }
            }
        } else {
            for (i = 0; i < this.spriteCount - 1; ++i) {
                for (j = i + 1; j < this.spriteCount; ++j) {
                    if (this.sprites[i].positionY <= this.sprites[j].positionY) continue;
                    AnimatedSprite tmp = this.sprites[i];
                    this.sprites[i] = this.sprites[j];
                    this.sprites[j] = tmp;
                }
            }
        }
        // Sorting moves entries, so the player index and marker slots are looked up again; the
        // last sprite with characterId 0 wins and is set active.
        for (i = 0; i < this.spriteCount; ++i) {
            if (this.sprites[i].characterId == 0) {
                this.playerIndex = i;
                this.sprites[i].active = true;
            }
            // Only sprites with a non-negative hudSlot and characterId 13 count as markers.
            if (this.sprites[i].hudSlot <= -1 || this.sprites[i].characterId != 13) continue;
            this.markerIndices[this.sprites[i].hudSlot] = i;
        }
    }

    // applies one keyed property from the level file to the current sprite or trigger
    private void applyProperty(int animIndex, int propIndex) {
        // The key in animValues picks both the target field and which typed array (animShorts,
        // animInts, animBytes or animStrings) holds the value at the same indices. Records with an
        // id above 100 write to triggers[triggerCount], others to sprites[spriteCount].
        switch (this.level.animValues[animIndex][propIndex]) {
            case GameConstants.keyColliderLeft: {
                if (this.level.animIds[animIndex] > 100) {
                    this.triggers[this.triggerCount].left = this.level.animShorts[animIndex][propIndex];
                    break;
                }
                this.sprites[this.spriteCount].collider.left = this.level.animShorts[animIndex][propIndex];
                break;
            }
            case GameConstants.keyColliderRight: {
                if (this.level.animIds[animIndex] > 100) {
                    // Trigger field names can differ from the sprite's: right here against
                    // collider.reach, and later delay, speed and count.
                    this.triggers[this.triggerCount].right = this.level.animInts[animIndex][propIndex];
                    break;
                }
                this.sprites[this.spriteCount].collider.reach = this.level.animInts[animIndex][propIndex];
                break;
            }
            case GameConstants.keyColliderTop: {
                if (this.level.animIds[animIndex] > 100) {
                    this.triggers[this.triggerCount].top = this.level.animBytes[animIndex][propIndex];
                    break;
                }
                this.sprites[this.spriteCount].collider.top = this.level.animBytes[animIndex][propIndex];
                break;
            }
            case GameConstants.keyColliderBottom: {
                if (this.level.animIds[animIndex] > 100) {
                    this.triggers[this.triggerCount].bottom = this.level.animInts[animIndex][propIndex];
                    break;
                }
                this.sprites[this.spriteCount].collider.bottom = this.level.animInts[animIndex][propIndex];
                break;
            }
            case GameConstants.keyFacing: {
                if (this.level.animIds[animIndex] > 100) {
                    this.triggers[this.triggerCount].facing = this.level.animBytes[animIndex][propIndex];
                    break;
                }
                // The same value is also copied to facingSign and spriteSet.
                this.sprites[this.spriteCount].facing = this.level.animBytes[animIndex][propIndex];
                this.sprites[this.spriteCount].facingSign = this.sprites[this.spriteCount].facing;
                this.sprites[this.spriteCount].spriteSet = this.sprites[this.spriteCount].facing;
                break;
            }
            case GameConstants.keyFlipped: {
                // Value 0 sets flipped and any other value clears it. This key and the others
                // without an id check always write to sprites[spriteCount].
                if (this.level.animBytes[animIndex][propIndex] == 0) {
                    this.sprites[this.spriteCount].flipped = true;
                    break;
                }
                this.sprites[this.spriteCount].flipped = false;
                break;
            }
            case GameConstants.keyGroupId: {
                this.sprites[this.spriteCount].groupId = this.level.animBytes[animIndex][propIndex];
                break;
            }
            case GameConstants.keyDirection: {
                this.sprites[this.spriteCount].direction = this.level.animBytes[animIndex][propIndex];
                break;
            }
            case GameConstants.keyWaitTicks: {
                this.sprites[this.spriteCount].waitTicks = this.level.animBytes[animIndex][propIndex];
                // waitCounter starts equal to waitTicks.
                this.sprites[this.spriteCount].waitCounter = this.sprites[this.spriteCount].waitTicks;
                break;
            }
            case GameConstants.keySpeed: {
                this.sprites[this.spriteCount].speed = this.level.animBytes[animIndex][propIndex];
                break;
            }
            case GameConstants.keySubFrame: {
                if (this.level.animIds[animIndex] > 100) {
                    // On triggers this key sets delay instead of subFrame.
                    this.triggers[this.triggerCount].delay = this.level.animShorts[animIndex][propIndex];
                    break;
                }
                this.sprites[this.spriteCount].subFrame = this.level.animShorts[animIndex][propIndex];
                break;
            }
            case GameConstants.keyAnimationRequest: {
                if (this.level.animIds[animIndex] > 100) {
                    // On triggers this key sets speed instead of animationRequest.
                    this.triggers[this.triggerCount].speed = this.level.animBytes[animIndex][propIndex];
                    break;
                }
                this.sprites[this.spriteCount].animationRequest = this.level.animBytes[animIndex][propIndex];
                break;
            }
            case GameConstants.keyLoopCount: {
                this.sprites[this.spriteCount].loopCount = this.level.animBytes[animIndex][propIndex];
                break;
            }
            case GameConstants.keyPatrolRange: {
                this.sprites[this.spriteCount].patrolRange = this.level.animShorts[animIndex][propIndex];
                break;
            }
            case GameConstants.keyLastFrame: {
                this.sprites[this.spriteCount].lastFrame = this.level.animShorts[animIndex][propIndex];
                break;
            }
            case GameConstants.keyMode: {
                if (this.level.animIds[animIndex] > 100) {
                    this.triggers[this.triggerCount].mode = this.level.animBytes[animIndex][propIndex];
                    break;
                }
                this.sprites[this.spriteCount].mode = this.level.animBytes[animIndex][propIndex];
                break;
            }
            case GameConstants.keySpawnCount: {
                this.sprites[this.spriteCount].spawnCount = this.level.animShorts[animIndex][propIndex];
                break;
            }
            case GameConstants.keyDelayStart: {
                this.sprites[this.spriteCount].delayStart = this.level.animShorts[animIndex][propIndex];
                break;
            }
            case GameConstants.keyPendingState: {
                if (this.level.animIds[animIndex] > 100) {
                    // On triggers this key sets count instead of pendingState.
                    this.triggers[this.triggerCount].count = this.level.animShorts[animIndex][propIndex];
                    break;
                }
                this.sprites[this.spriteCount].pendingState = this.level.animShorts[animIndex][propIndex];
                break;
            }
            case GameConstants.keyInitialHealth: {
                this.sprites[this.spriteCount].initialHealth = this.level.animInts[animIndex][propIndex];
                // health starts equal to initialHealth.
                this.sprites[this.spriteCount].health = this.sprites[this.spriteCount].initialHealth;
                break;
            }
            case GameConstants.keyAnimName: {
                // Writes to triggers[triggerCount] whatever the record's id.
                this.triggers[this.triggerCount].animName = this.level.animStrings[animIndex][propIndex];
            }
        }
    }
}
