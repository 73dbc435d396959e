/*
 * Runs one play session as a small state machine over states 40 to 46. applyState runs the entry
 * method of a newly requested state, tickState runs that state's per-frame update, renderState
 * draws it, and key presses and releases are routed by state. A requested value below 40 is
 * returned once from tickState so the owning canvas can act on it. During play (state 41) each
 * frame moves the player under gravity and input, tests triggers and nearby sprites, moves the
 * camera, buckets sprites near the view into a per-layer, per-cell index, and paints each tile
 * layer followed by its bucketed sprites. Much of the state is static (level, camX, camY,
 * actionFlags, the HUD lists) and is shared with the static helpers and with Globals, so the order
 * of calls within a frame matters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Canvas that owns this screen; its menu, slide, stage and music fields are read and written
     * throughout.
     */
    GameCanvas owner;
    /**
     * Shared frame counter whose meaning depends on the state: loading step 1 to 8 in state 40,
     * fade level 0 to 10 in play, countdown in states 43 and 44, and scroll offset in state 46.
     */
    public static int timer;
    /**
     * Value tickState returns; -1 means the owner has nothing to do.
     */
    private int stateResult = 0;
    /**
     * Requested state. Values of 40 or more are applied locally by applyState; smaller values are
     * handed to the owner by tickState and then cleared.
     */
    protected int nextState;
    protected int state;
    /**
     * Input bits: 0x1 for key 2, 0x2 for key 6, 0x4 for key 8 and 0x8 for key 4. Handlers accept a
     * new key only while the low four bits are all zero, so storing 15 locks out input until code
     * sets the field back to 0.
     */
    public static byte actionFlags;
    public static LevelManager level;
    public static int focusedIndex;
    public static int selectedIndex;
    /**
     * camX and camY are the view's top-left corner in level coordinates; sprites and tiles are
     * drawn at their level position minus these.
     */
    public static int camX;
    public static int camY;
    /**
     * Culling rectangle as x, y, width, height. Width and height are the screen size, and x and y
     * are copied from camX and camY after each camera update.
     */
    private int[] viewRect;
    private int spareVoid;
    private int playerSlot;
    private int anchorX;
    private int maxScrollX;
    private int maxScrollY;
    private int minScrollX;
    private int minScrollY;
    private int halfViewWidth;
    private int anchorOffsetY;
    private int anchorOffsetX;
    private int anchorHeight;
    /**
     * Draw order of tile layers; loadLevel fills it with the identity mapping.
     */
    private int[] layerOrder;
    /**
     * Sprite ids bucketed as [layer][cell][k], where the layer is the sprite's direction field and
     * the cell is its loopCount field. rebuildCellIndex refills it each frame, and both painting
     * and updating walk it in this order.
     */
    public static int[][][] cellSpriteIds;
    /**
     * Number of valid ids in each cellSpriteIds bucket.
     */
    public static int[][] cellCounts;
    private int tempK;
    private int tempW;
    public static Globals turnState;
    public static int tickCount;
    public int lastCamX;
    public int lastCamY;
    public int shakeAmount;
    public int pauseCounter;
    public int flashCounter;
    public int stageIndex;
    public static AnimatedSprite mainActor;
    public static Animation animationSet;
    public static short[] defaultShorts;
    /**
     * visibleCount and visibleIds hold the collected sprites of character 13, 14, 15 or 19, stored
     * at their hudSlot and painted at screen coordinates. The array has ten entries, so hudSlot
     * has to stay below 10.
     */
    public static int visibleCount;
    public static int[] visibleIds;
    public Image backgroundImage;
    public Image digitSheet;
    /**
     * Entry 0 is a sub-tick from 0 to 9 that paces the countdown; entries 1 and 2 hold the ones
     * and tens digits of countdown.
     */
    public static int[] hudDigits;
    public boolean levelComplete;
    public boolean bonusTaken;
    /**
     * Ids of every non-HUD sprite kept by collectVisibleSprites for the current frame, with room
     * for 100; visibleTotal is the count.
     */
    public int[] visibleSlots;
    public int visibleTotal;
    private byte hudState;
    private byte spareByte;
    /**
     * 0 makes horizontal moves walk at speed 5 and 1 makes them run at speed 10 (see
     * applyHorizontalMove).
     */
    private byte jumpLevel;
    /**
     * contactCount and contactIds list the character 1 sprites near the view; landing, head-room
     * and knockback checks test only these. The array holds 50 ids.
     */
    private static byte contactCount;
    private static int[] contactIds;
    /**
     * Set by collideSprites when the player is standing on a character 1 sprite this frame; it
     * stops other sprites from marking the player as airborne. updateAllSprites clears it at the
     * start of each pass.
     */
    private boolean onPlatform;
    private byte introStep;
    /**
     * The player's start x. The walk-in places the player 70 px behind it and walks them back to
     * it.
     */
    private int savedX;
    private boolean levelStarted;
    /**
     * Camera anchor that scrollTargetY and scrollTargetX move on their own during player actions
     * 12, 14, 20 and 22, so the view drifts instead of following the player.
     */
    private int scrollTargetY;
    private int scrollTargetX;
    /**
     * Set when the player overlaps a character 2 sprite this frame; pendingIndex holds that sprite
     * so key 5 can activate it.
     */
    private boolean hasPendingTarget;
    /**
     * The activated character 2 sprite, or -1. Its wait counter is drawn above it, and character 1
     * and 23 sprites in its group react while it is triggered.
     */
    private int focusIndex;
    private int pendingIndex;
    /**
     * The character 23 sprite most recently triggered through a group; it is released again when
     * the character 2 sprite's timer runs out.
     */
    private int lastBlockIndex;
    /**
     * One flag per sprite groupId, set while the player stands on a fully charged block of that
     * group. The array has 40 entries, so block groupIds have to stay below 40.
     */
    private boolean[] groupFlags;
    public static int visibleCursor;
    public static boolean overlayVisible;
    /**
     * Remaining seconds of a timed item effect; -1 means no effect is running.
     */
    public static int countdown;
    /**
     * Top of the filled band drawn from stage 6 on. It starts at 512 and follows the rising
     * character 3 sprite on stage 6.
     */
    public static int floorY;
    /**
     * Frames since the last horizontal press, counting up to 5. A second press in the same
     * direction before it reaches 5 selects running.
     */
    public byte tapTimer;
    public Image glowImage;
    public int exitIndex;
    public int doorIndex;
    public int chaserIndex;
    public String lastMessage;

    /**
     * Starts with state -1 and nextState 40, so the first applyState call always enters the
     * loading state.
     */
    public GameScreen(final GameCanvas owner) {
        this.groupFlags = new boolean[40];
        this.visibleSlots = new int[100];
        this.owner = owner;
        GameScreen.actionFlags = 0;
        this.state = -1;
        this.nextState = 40;
        GameScreen.focusedIndex = -1;
        GameScreen.selectedIndex = -1;
        (this.viewRect = new int[4])[2] = KeyMapper.screenWidth;
        // The culling rectangle's size is the screen size; its x and y are filled in by the camera
        // methods.
        this.viewRect[3] = KeyMapper.screenHeight;
        this.focusIndex = -1;
        this.lastBlockIndex = -1;
        this.levelStarted = false;
    }

    /**
     * Drops images, cell tables and the level so they can be collected. The cell tables are then
     * rebuilt in loading step 7, because that step only allocates them when they are null.
     */
    public void releaseResources() {
        this.viewRect = null;
        GameScreen.cellSpriteIds = null;
        GameScreen.cellCounts = null;
        this.layerOrder = null;
        this.backgroundImage = null;
        this.digitSheet = null;
        // The level is asked to clear itself before the reference is dropped.
        if (GameScreen.level != null) {
            GameScreen.level.clear();
            GameScreen.level = null;
        }
    }

    /**
     * Applies a pending request once: the early return skips both an unchanged state and a request
     * below 40, which belongs to the owner. GameCanvas.frameTick is reset before the entry method
     * runs.
     */
    public void applyState() {
        if (this.nextState == this.state || this.nextState < 40) {
            return;
        }
        GameCanvas.frameTick = 0;
        switch (this.nextState) {
            case 40: {
                this.initLoadingScreen();
                break;
            }
            case 41: {
                this.startLevel();
                break;
            }
            case 43: {
                this.resetRound();
                break;
            }
            case 44: {
                this.initLevelIntro();
                break;
            }
            case 45: {
                this.initGameOver();
                break;
            }
            case 46: {
                this.initStoryScreen();
                break;
            }
            default: {
                break;
            }
        }
        // The state is recorded after the entry method, so entry code that reads this.state still
        // sees the old state.
        this.state = this.nextState;
    }

    /**
     * Runs one frame of the current state and returns -1, or the owner-level request that the
     * frame produced.
     */
    public int tickState() {
        this.stateResult = -1;
        switch (this.state) {
            case 40: {
                this.updateLoadingScreen();
                break;
            }
            case 41: {
                this.updateGame();
                break;
            }
            case 43: {
                this.updateCountdown();
                break;
            }
            case 44: {
                this.updateLevelIntro();
                break;
            }
            case 45: {
                this.updateGameOver();
                break;
            }
            case 46: {
                this.updateStoryScreen();
                break;
            }
            default: {
                break;
            }
        }
        // Example: updateGameOver sets nextState to -4, so this returns -4 and puts nextState back
        // to 45. That keeps applyState from acting on the consumed request.
        if (this.nextState < 40) {
            this.stateResult = this.nextState;
            this.nextState = this.state;
        }
        return this.stateResult;
    }

    public void renderState(final Graphics graphics) {
        switch (this.state) {
            case 40: {
                this.renderLoadingScreen(graphics);
                break;
            }
            case 41: {
                this.renderGame(graphics);
                break;
            }
            case 43: {
                this.renderCountdown(graphics);
                break;
            }
            case 44: {
                this.renderLetterbox(graphics);
                break;
            }
            case 45: {
                this.renderGameOver(graphics);
                break;
            }
            case 46: {
                this.renderStoryScreen(graphics);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * In play, presses are ignored while the level is complete, while Globals.exiting is set, once
     * the player's life is 0 or less, and until the walk-in has finished.
     */
    public void handleKeyPress(final int key) {
        switch (this.state) {
            case 40: {
                this.onLoadingKey(key);
                break;
            }
            case 41: {
                if (!this.levelComplete) {
                    if (!Globals.exiting && level.sprites[level.playerIndex].life > 0 && this.levelStarted) {
                        this.handleGameKeyPress(key);
                    }
                }
                break;
            }
            case 43: {
                this.onCountdownKey(key);
                break;
            }
            case 44: {
                this.onLevelKey(key);
                break;
            }
            case 45: {
                this.onGameOverKey(key);
                break;
            }
            case 46: {
                this.onStoryKey(key);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * In play, a release clears only the input bit of that key.
     */
    public void handleKeyRelease(final int key) {
        switch (this.state) {
            case 40: {
                this.onLoadingKeyRelease(key);
                break;
            }
            case 41: {
                this.clearInputFlag(key);
                break;
            }
            case 43: {
                this.onCountdownKeyRelease(key);
                break;
            }
            case 44: {
                this.onLevelKeyRelease(key);
                break;
            }
            case 45: {
                this.onGameOverKeyRelease(key);
                break;
            }
            case 46: {
                this.onStoryKeyRelease(key);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Entry to play. timer is set to 10 so updateFadeTransition opens the view from full black. On
     * the first entry of a level it loads the hero image into the tile renderer's hero slot and
     * starts the walk-in, then runs one frame of movement, camera, indexing and sprite updates so
     * the first paint has data.
     */
    public void startLevel() {
        this.owner.backImage = null;
        GameScreen.timer = 10;
        GameScreen.overlayVisible = true;
        if (!this.levelStarted) {
            GameScreen.mainActor = null;
            GameScreen.animationSet = null;
            this.owner.backImage = null;
            System.gc();
            level.tileRenderer.tileImages[level.tileRenderer.heroSlot] = GameCanvas.imageLoader.loadImage("hero");
            this.savedX = level.sprites[level.playerIndex].positionX;
            // facingSign 1 moves toward larger x and 3 toward smaller x (see applyHorizontalMove),
            // so the player is placed 70 px behind the start point.
            if (level.sprites[level.playerIndex].facingSign == 1) {
                level.sprites[level.playerIndex].positionX -= 70;
            }
            else {
                level.sprites[level.playerIndex].positionX += 70;
            }
            setSpriteAction(level.playerIndex, (byte)6);
        }
        this.updatePlayerMovement();
        this.updateCamera();
        this.rebuildCellIndex();
        this.updateAllSprites();
    }

    /**
     * Per-frame play logic. Stage music starts once, because musicState is set to 1. Before the
     * walk-in finishes, only the player advances, 10 px per frame, and only once the fade has
     * reached 0.
     */
    private void updateGame() {
        if (this.owner.soundOn && this.owner.musicState != 1) {
            // Even stages use stageMusic1 and odd stages use stageMusic2.
            if (this.owner.currentStage % 2 == 0) {
                GameCanvas.stageMusic1.play(true);
            }
            else {
                GameCanvas.stageMusic2.play(true);
            }
            this.owner.musicState = 1;
        }
        this.updatePlayerMovement();
        if (this.levelStarted) {
            this.updatePlayerState();
            this.updateCamera();
            this.rebuildCellIndex();
            this.updateAllSprites();
            alignHudItem();
        }
        else if (GameScreen.timer == 0) {
            level.sprites[level.playerIndex].update();
            if (level.sprites[level.playerIndex].facingSign == 1) {
                level.sprites[level.playerIndex].positionX += 10;
            }
            else {
                level.sprites[level.playerIndex].positionX -= 10;
            }
            // Example: savedX 300 facing 1 starts at 230 and reaches 300 on the seventh moving
            // frame. The x is then snapped to savedX in case a step passed it.
            if ((level.sprites[level.playerIndex].positionX >= this.savedX && level.sprites[level.playerIndex].facingSign == 1) || (level.sprites[level.playerIndex].positionX <= this.savedX && level.sprites[level.playerIndex].facingSign == 3)) {
                this.levelStarted = true;
                level.sprites[level.playerIndex].positionX = this.savedX;
            }
            this.updateAllSprites();
        }
        // The countdown and freeze timers tick during the walk-in as well.
        this.updateTimer();
    }

    /**
     * Counts timer down toward 0 during normal play and up toward 10 while exiting or after
     * completion, then draws a black cover for the current level. It is called from renderGame, so
     * the end-of-level state request is made while painting.
     */
    public void updateFadeTransition(final Graphics graphics) {
        if (GameScreen.timer > 0 && !Globals.exiting && !this.levelComplete) {
            --GameScreen.timer;
        }
        if ((GameScreen.timer < 10 && Globals.exiting) || (GameScreen.timer < 10 && this.levelComplete)) {
            ++GameScreen.timer;
        }
        if ((Globals.exiting && GameScreen.timer >= 10) || (this.levelComplete && GameScreen.timer >= 10)) {
            // When the owner is not in resumed mode, play returns to state 40, where the level is
            // reset or the completion is reported. Otherwise -12 goes to the owner along with
            // whether the level was completed.
            if (!this.owner.resumed) {
                this.nextState = 40;
            }
            else {
                this.nextState = -12;
                this.owner.skipIntro = this.owner.resumed;
                this.owner.altGameOver = this.levelComplete;
            }
        }
        // Two bars meet at y 104. At timer 8 both are 104 px tall and cover 0 to 208; at timer 1
        // each is 104 - 13 * 7 = 13 px tall. Timer values 9 and 10 fill the whole screen.
        if (GameScreen.timer <= 8 && GameScreen.timer > 0) {
            graphics.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, KeyMapper.screenWidth, 104 - 13 * (8 - GameScreen.timer));
            graphics.fillRect(0, 104 + 13 * (8 - GameScreen.timer), KeyMapper.screenWidth, 104);
        }
        else if (GameScreen.timer > 0) {
            graphics.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
        }
    }

    /**
     * Paints play. For each layer it draws the tiles and then that layer's sprite buckets in cell
     * order, so sprites in a higher cell index draw over lower ones. Only sprites marked active in
     * updateAllSprites are painted. HUD items, overlays, the time display and the fade are drawn
     * last, so they cover the scene.
     */
    public void renderGame(final Graphics graphics) {
        graphics.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
        for (int i = 0; i < level.numLayers; ++i) {
            level.paintTile(graphics, this.layerOrder[i], GameScreen.camX, GameScreen.camY);
            for (int j = 0; j < level.layerMaxIndex[i]; ++j) {
                for (int k = 0; k < GameScreen.cellCounts[i][j]; ++k) {
                    if (level.sprites[GameScreen.cellSpriteIds[i][j][k]].active) {
                        level.sprites[GameScreen.cellSpriteIds[i][j][k]].paint(graphics, GameScreen.camX, GameScreen.camY);
                        // Locked sprites (an enemy hit but still alive) and character 0 in
                        // animation 36 get the glow image at their stored screen-space effect
                        // point.
                        if (level.sprites[GameScreen.cellSpriteIds[i][j][k]].locked
                                || level.sprites[GameScreen.cellSpriteIds[i][j][k]].characterId == 0 && level.sprites[GameScreen.cellSpriteIds[i][j][k]].animationId == 36) {
                            this.drawGlow(graphics, level.sprites[GameScreen.cellSpriteIds[i][j][k]].effectX, level.sprites[GameScreen.cellSpriteIds[i][j][k]].effectY);
                        }
                    }
                }
            }
        }
        graphics.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
        // Shows the activated switch's remaining wait above it; see drawDigitsAt for the value
        // shown.
        if (this.focusIndex > -1) {
            this.drawDigitsAt(graphics, level.sprites[this.focusIndex].waitCounter, level.sprites[this.focusIndex].positionX, level.sprites[this.focusIndex].positionY);
        }
        // From stage 6 on, the player dies as soon as their y is greater than the character 3
        // sprite's y. The test runs here, once per painted frame. The filled band is then drawn
        // from floorY in screen coordinates, at a fixed 240 px width.
        if (this.owner.currentStage >= 6 && this.levelStarted) {
            if (level.sprites[level.playerIndex].positionY > level.sprites[this.chaserIndex].positionY && level.sprites[level.playerIndex].life > 0) {
                level.sprites[level.playerIndex].life = -1;
                level.sprites[level.playerIndex].pauseCounter = 20;
                level.sprites[level.playerIndex].facing = 0;
                if (level.sprites[level.playerIndex].animationId != 30) {
                    setSpriteAction(level.playerIndex, (byte)30);
                }
            }
            graphics.setColor(1880596);
            graphics.fillRect(0, GameScreen.floorY - GameScreen.camY, 240, 512);
        }
        // HUD items are drawn with no camera offset because their positions are screen
        // coordinates.
        for (int l = 0; l < GameScreen.visibleCount; ++l) {
            level.sprites[GameScreen.visibleIds[l]].paint(graphics, 0, 0);
        }
        // The owner's message panel slides in while the canvas-level nextState is -5.
        if (GameCanvas.nextState == -5) {
            this.owner.drawSlide(graphics, this.owner.menuVisible, 2);
        }
        if (GameScreen.overlayVisible) {
            Collision.drawSoftkey(graphics, this.owner.buttonImage, GameText.softkeyLabels[0], 1);
        }
        this.drawTimeDisplay(graphics);
        this.updateFadeTransition(graphics);
    }

    /**
     * Handles play keys. Keys 2, 4, 6 and 8 each set their own bit, but only when no bit is set,
     * so one movement action starts at a time. Keys 5 and 8 first page through the owner's message
     * panel when it is fully slid in. Key 5 otherwise attacks or activates a nearby switch. Key 10
     * asks the owner for state -13, and keys 35 and 42 use a collected item.
     */
    private void handleGameKeyPress(final int key) {
        switch (key) {
            case 2: {
                if ((GameScreen.actionFlags & 0xF) == 0x0) {
                    GameScreen.actionFlags |= 0x1;
                }
                break;
            }
            case 4: {
                if ((GameScreen.actionFlags & 0xF) == 0x0) {
                    // Horizontal keys do nothing while moveMode is 2 or more, which includes
                    // hanging, climbing over and the 127 used during scripted moves.
                    if (Globals.moveMode < 2) {
                        if (level.sprites[level.playerIndex].facingSign != 3) {
                            // Turning away from facing 3 counts as a fresh press, so tapTimer is
                            // set to 5 and the next test chooses walking.
                            this.tapTimer = 5;
                        }
                        // a second press within the tap window runs instead of walking
                        if (this.tapTimer == 5) {
                            this.jumpLevel = 0;
                            this.tapTimer = 0;
                        }
                        else {
                            this.jumpLevel = 1;
                        }
                        GameScreen.actionFlags |= 0x8;
                    }
                }
                break;
            }
            case 5: {
                // slideAmount of 30 or more means the panel is fully shown. The last line starts
                // the fade-out and hides the sprite that opened the panel, if any.
                if (this.owner.menuVisible && this.owner.slideAmount >= 30) {
                    if (this.owner.selectedIndex < this.owner.textScroller.getLineCount() - 1) {
                        ++this.owner.selectedIndex;
                        break;
                    }
                    this.owner.fadingOut = true;
                    if (this.exitIndex > -1) {
                        setSpriteAction(this.exitIndex, (byte)0);
                    }
                    break;
                }
                if (!this.owner.menuVisible) {
                    if (!this.hasPendingTarget) {
                        // Equivalent to cooldown <= 0 or countdown < 0: an attack is blocked only
                        // while a cooldown runs together with an active item countdown.
                        if (!Globals.knockedBack && (Globals.cooldown <= 0 || (GameScreen.countdown < 0 && Globals.cooldown > 0))) {
                            level.sprites[level.playerIndex].waitCounter = 0;
                            // The attack starts only from moveMode 0 in pose 2 or 4. Storing 15
                            // locks other input until landing or other code clears it.
                            if (Globals.moveMode == 0 && (level.sprites[level.playerIndex].animationId == 2 || level.sprites[level.playerIndex].animationId == 4)) {
                                setSpriteAction(level.playerIndex, (byte)26);
                                Globals.attackX = level.sprites[level.playerIndex].positionX;
                                GameScreen.actionFlags = 15;
                            }
                        }
                        break;
                    }
                    // Activates the overlapped switch. Its wait counter is loaded from waitTicks,
                    // and updateEntity counts it down to release the group.
                    this.focusIndex = this.pendingIndex;
                    if (level.sprites[this.focusIndex].animationId != 40) {
                        setSpriteAction(this.focusIndex, (byte)40);
                        level.sprites[this.focusIndex].triggered = true;
                        level.sprites[this.focusIndex].waitCounter = level.sprites[this.focusIndex].waitTicks;
                    }
                }
                break;
            }
            case 6: {
                if ((GameScreen.actionFlags & 0xF) == 0x0) {
                    if (Globals.moveMode < 2) {
                        if (level.sprites[level.playerIndex].facingSign != 1) {
                            this.tapTimer = 5;
                        }
                        if (this.tapTimer == 5) {
                            this.jumpLevel = 0;
                            this.tapTimer = 0;
                        }
                        else {
                            this.jumpLevel = 1;
                        }
                        GameScreen.actionFlags |= 0x2;
                    }
                }
                break;
            }
            case 8: {
                if (this.owner.menuVisible && this.owner.slideAmount >= 30) {
                    if (this.owner.selectedIndex < this.owner.textScroller.getLineCount() - 1) {
                        ++this.owner.selectedIndex;
                        break;
                    }
                    this.owner.fadingOut = true;
                    if (this.exitIndex > -1) {
                        setSpriteAction(this.exitIndex, (byte)0);
                    }
                    break;
                }
                if (!this.owner.menuVisible && (GameScreen.actionFlags & 0xF) == 0x0) {
                    GameScreen.actionFlags |= 0x4;
                }
                break;
            }
            case 10: {
                // The request is accepted only when the panel is fully shown or fully hidden, not
                // while it slides.
                if ((GameScreen.actionFlags & 0xF) == 0x0 && (this.owner.slideAmount >= 30 || this.owner.slideAmount == 0)) {
                    GameScreen.overlayVisible = false;
                    this.owner.menuCursor = 0;
                    this.nextState = -13;
                }
                break;
            }
            case 35: {
                // Item shortcuts work only when no timed effect is already running.
                if (GameScreen.countdown < 0) {
                    triggerSpriteEvent(15);
                }
                break;
            }
            case 42: {
                if (GameScreen.countdown < 0) {
                    triggerSpriteEvent(14);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Clears one bit. After an action stores 15, releasing a key leaves other bits set (15 & ~1 is
     * 14), so input stays locked until code stores 0.
     */
    private void clearInputFlag(final int key) {
        switch (key) {
            case 2: {
                GameScreen.actionFlags &= ~1;
                break;
            }
            case 4: {
                GameScreen.actionFlags &= ~8;
                break;
            }
            case 6: {
                GameScreen.actionFlags &= ~2;
                break;
            }
            case 8: {
                GameScreen.actionFlags &= ~4;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Entry to loading. On the first entry of a level it loads the digit sheet once and builds the
     * intro actor at x -40 with animation 6. On later entries only timer is reset, which makes
     * updateLoadingScreen take the reset path.
     */
    private void initLoadingScreen() {
        if (!this.levelStarted) {
            System.gc();
            if (this.digitSheet == null) {
                this.digitSheet = GameCanvas.imageLoader.loadImage("word1");
            }
            GameScreen.timer = 0;
            this.introStep = 0;
            GameScreen.animationSet = new Animation();
            GameScreen.mainActor = new AnimatedSprite((short)0);
            GameScreen.mainActor.baseX = -40;
            GameScreen.mainActor.baseY = 188;
            GameScreen.mainActor.facing = 1;
            GameScreen.mainActor.characterId = 100;
            // The intro actor's frame set is built from defaultShorts, the single-element array
            // set up in the static block.
            GameScreen.animationSet.init(1, GameScreen.defaultShorts);
            GameScreen.mainActor.attachFrameSet(GameScreen.animationSet);
            GameScreen.mainActor.startAnimation(6);
        }
        else {
            GameScreen.timer = 0;
        }
    }

    /**
     * First entry: the actor walks in, then timer 1 to 7 each perform one loading step per frame,
     * and at 8 the camera is set up and the actor walks out before the story screen. Later entries
     * reset the level when timer is 0, count to 10, and then resume play or report completion with
     * -12.
     */
    private void updateLoadingScreen() {
        if (!this.levelStarted) {
            if (GameScreen.timer > 0) {
                if (GameScreen.timer == 1) {
                    this.owner.menuVisible = false;
                    this.owner.fadingOut = false;
                    ++GameScreen.timer;
                }
                else if (GameScreen.timer == 2) {
                    // Step 2 clears every group flag.
                    for (int i = 0; i < this.groupFlags.length; ++i) {
                        this.groupFlags[i] = false;
                    }
                    ++GameScreen.timer;
                }
                else if (GameScreen.timer == 3) {
                    this.owner.menuVisible = false;
                    this.owner.fadingOut = false;
                    this.owner.slideOffset = 0;
                    this.owner.slideAmount = 0;
                    this.owner.selectedIndex = 0;
                    this.levelComplete = false;
                    this.bonusTaken = false;
                    GameScreen.countdown = -1;
                    GameScreen.floorY = 512;
                    this.tapTimer = 5;
                    this.glowImage = GameCanvas.imageLoader.loadImage("shanguang");
                    this.exitIndex = -1;
                    ++GameScreen.timer;
                }
                else if (GameScreen.timer == 4 || GameScreen.timer == 5 || GameScreen.timer == 6) {
                    this.loadLevel();
                    ++GameScreen.timer;
                }
                else if (GameScreen.timer == 7) {
                    if (GameScreen.cellSpriteIds == null) {
                        GameScreen.cellSpriteIds = new int[level.numLayers][][];
                        for (int j = 0; j < level.numLayers; ++j) {
                            GameScreen.cellSpriteIds[j] = new int[level.layerMaxIndex[j]][level.spriteCount];
                        }
                    }
                    if (GameScreen.cellCounts == null) {
                        GameScreen.cellCounts = new int[level.numLayers][];
                        for (int k = 0; k < level.numLayers; ++k) {
                            GameScreen.cellCounts[k] = new int[level.layerMaxIndex[k]];
                        }
                    }
                    GameScreen.turnState = null;
                    GameScreen.turnState = new Globals(level.sprites[level.playerIndex]);
                    level.sprites[level.playerIndex].waitTicks = 40;
                    ++GameScreen.timer;
                }
                else if (GameScreen.timer == 8 && this.introStep == 0) {
                    this.initCamera();
                    GameScreen.mainActor.startAnimation(6);
                    ++this.introStep;
                }
                else if (this.introStep == 1) {
                    if (GameScreen.mainActor.positionX < 206) {
                        GameScreen.mainActor.positionX += 10;
                    }
                    else {
                        this.nextState = 46;
                    }
                }
            }
            // Walk-in example: from -40 the actor reaches 40 after eight steps, moves to 50, and
            // is clamped to 44. Animation 34 then starts and loading begins at timer 1.
            if (GameScreen.timer == 0) {
                if (GameScreen.mainActor.positionX < 44) {
                    GameScreen.mainActor.positionX += 10;
                }
                if (GameScreen.mainActor.positionX > 44) {
                    GameScreen.mainActor.positionX = 44;
                    GameScreen.mainActor.startAnimation(34);
                    GameScreen.timer = 1;
                }
            }
            GameScreen.mainActor.update();
        }
        else if (GameScreen.timer == 0) {
            // After completion the level is not reset, because state 40 only needs to report -12.
            if (!this.levelComplete) {
                this.resetLevel();
            }
            ++GameScreen.timer;
        }
        else if (GameScreen.timer < 10) {
            ++GameScreen.timer;
        }
        else if (GameScreen.timer >= 0) {
            if (!this.levelComplete) {
                this.nextState = 41;
            }
            else {
                this.nextState = -12;
            }
        }
    }

    /**
     * Black background with the stage image centred. Shift binds looser than subtraction, so each
     * expression is (screen - image) >> 1. Anchor 20 is TOP|LEFT.
     */
    private void renderLoadingScreen(final Graphics graphics) {
        graphics.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
        if (!this.levelStarted) {
            graphics.drawImage(this.owner.backImage, KeyMapper.screenWidth - this.owner.backImage.getWidth() >> 1, KeyMapper.screenHeight - this.owner.backImage.getHeight() >> 1, 20);
            GameScreen.mainActor.paint(graphics, 0, 0);
            // Three cells of the 11-cell digit sheet are drawn above the actor, chosen by
            // GameConstants.introDigits for the current loading step. Each draw clips to one cell
            // and shifts the whole sheet left by cellWidth * index; for example, with a 110 px
            // sheet, index 3 shifts 33 px.
            if (GameScreen.timer > 0 && this.introStep == 0) {
                for (int i = 0; i < 3; ++i) {
                    graphics.setClip(GameScreen.mainActor.positionX - this.digitSheet.getWidth() / 11 + this.digitSheet.getWidth() / 11 * i, GameScreen.mainActor.positionY - GameScreen.mainActor.getHeight() - 20, this.digitSheet.getWidth() / 11, this.digitSheet.getHeight());
                    graphics.drawImage(this.digitSheet, GameScreen.mainActor.positionX - this.digitSheet.getWidth() / 11 + this.digitSheet.getWidth() / 11 * i - this.digitSheet.getWidth() / 11 * GameConstants.introDigits[GameScreen.timer][i], GameScreen.mainActor.positionY - GameScreen.mainActor.getHeight() - 20, 0);
                }
            }
        }
    }

    private void onLoadingKey(final int key) {
    }

    private void onLoadingKeyRelease(final int key) {
    }

    /**
     * Entry to state 43: timer is cleared and menu music is stopped and rewound so the next start
     * plays from the beginning.
     */
    private void resetRound() {
        GameScreen.timer = 0;
        if (this.owner.soundOn) {
            GameCanvas.menuMusic.stop();
            GameCanvas.menuMusic.rewind();
            this.owner.musicState = 0;
        }
    }

    /**
     * Counts timer down and moves to state 45 when it reaches 0; nothing happens while timer is
     * already 0.
     */
    private void updateCountdown() {
        if (GameScreen.timer > 0) {
            --GameScreen.timer;
            if (GameScreen.timer == 0) {
                this.nextState = 45;
            }
        }
    }

    private void renderCountdown(final Graphics graphics) {
    }

    private void onCountdownKey(final int key) {
    }

    private void onCountdownKeyRelease(final int key) {
    }

    /**
     * Entry to state 44: a 9-frame letterbox close, with menu music stopped.
     */
    private void initLevelIntro() {
        GameScreen.timer = 9;
        if (this.owner.soundOn) {
            GameCanvas.menuMusic.stop();
            GameCanvas.menuMusic.rewind();
            this.owner.musicState = 0;
        }
    }

    /**
     * After nine frames the state moves to 45, whose update hands -4 to the owner.
     */
    private void updateLevelIntro() {
        if (GameScreen.timer > 0) {
            --GameScreen.timer;
            if (GameScreen.timer == 0) {
                this.nextState = 45;
            }
        }
    }

    /**
     * Each bar is 26 * (9 - timer) px tall, so at timer 0 both bars are 234 px tall.
     */
    private void renderLetterbox(final Graphics graphics) {
        graphics.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, KeyMapper.screenWidth, 26 * (9 - GameScreen.timer));
        graphics.fillRect(0, KeyMapper.screenHeight - 26 * (9 - GameScreen.timer), KeyMapper.screenWidth, 26 * (9 - GameScreen.timer));
    }

    private void onLevelKey(final int key) {
    }

    private void onLevelKeyRelease(final int key) {
    }

    private void initGameOver() {
    }

    /**
     * Marks the stage as needing a reload and returns -4 to the owner on this frame.
     */
    private void updateGameOver() {
        GameCanvas.stageLoaded = false;
        this.nextState = -4;
    }

    private void renderGameOver(final Graphics graphics) {
        graphics.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
    }

    private void onGameOverKey(final int key) {
    }

    private void onGameOverKeyRelease(final int key) {
    }

    /**
     * Entry to the story screen. It loads the stage picture named by GameConstants.levelNumbers
     * and shows the prologue first when the owner asks for it, otherwise the stage text.
     */
    private void initStoryScreen() {
        this.owner.backImage = null;
        this.owner.backImage = GameCanvas.imageLoader.loadImage(GameConstants.levelNumbers[this.owner.currentStage]);
        GameScreen.timer = 0;
        if (this.owner.showPrologue) {
            this.owner.textScroller.setText(GameText.prologue);
        }
        else {
            this.owner.textScroller.setText(GameText.storyTexts[this.owner.currentStage]);
        }
        this.owner.textScroller.setBounds(156, this.owner.textScroller.getTextHeight());
    }

    /**
     * Scrolls one pixel per frame. The prologue runs until timer reaches textHeight +
     * screenHeight, which puts its top at y = -textHeight, and then the stage text takes over with
     * timer restarting at 0. The stage text runs until textHeight + 74, and then play begins. The
     * return value is ignored by tickState.
     */
    private int updateStoryScreen() {
        if (this.owner.showPrologue) {
            if (GameScreen.timer < this.owner.textScroller.getTextHeight() + KeyMapper.screenHeight) {
                ++GameScreen.timer;
            }
            else {
                this.owner.textScroller.setText(GameText.storyTexts[this.owner.currentStage]);
                this.owner.textScroller.setBounds(156, this.owner.textScroller.getTextHeight());
                this.owner.showPrologue = false;
                GameScreen.timer = 0;
            }
        }
        else if (GameScreen.timer < this.owner.textScroller.getTextHeight() + 74) {
            ++GameScreen.timer;
        }
        else {
            // The scroller is resized to 146 by 60 before play, where it is reused for message
            // panels.
            this.owner.textScroller.setBounds(146, 60);
            this.nextState = 41;
        }
        return -1;
    }

    /**
     * Prologue text rises from the bottom edge and is masked by 10 px black bands at the top and
     * at y 198. Stage text is clipped to the band from y 114 to 178 and rises from y 198.
     */
    public void renderStoryScreen(final Graphics graphics) {
        graphics.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
        if (this.owner.showPrologue) {
            if (this.owner.textScroller != null) {
                this.owner.textScroller.paintPage(graphics, 10, KeyMapper.screenHeight - GameScreen.timer, 6123626, 0);
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, KeyMapper.screenWidth, 10);
            graphics.fillRect(0, 198, KeyMapper.screenWidth, 10);
        }
        else {
            graphics.setClip(0, 114, KeyMapper.screenWidth, 64);
            if (this.owner.textScroller != null) {
                this.owner.textScroller.paintPage(graphics, 10, 198 - GameScreen.timer, 6123626, 0);
            }
            if (this.owner.backImage != null) {
                graphics.drawImage(this.owner.backImage, 0, 16, 0);
            }
        }
        Collision.drawSoftkey(graphics, this.owner.buttonImage, GameText.softkeyLabels[0], 1);
    }

    /**
     * Key 10 skips ahead: from the prologue to the stage text, or from the stage text straight
     * into play, with the same steps as updateStoryScreen.
     */
    private void onStoryKey(final int key) {
        switch (key) {
            case 10: {
                if (this.owner.showPrologue) {
                    this.owner.textScroller.setText(GameText.storyTexts[this.owner.currentStage]);
                    this.owner.textScroller.setBounds(156, this.owner.textScroller.getTextHeight());
                    this.owner.showPrologue = false;
                    GameScreen.timer = 0;
                    break;
                }
                this.owner.textScroller.setBounds(146, 60);
                this.nextState = 41;
                break;
            }
            default: {
                break;
            }
        }
    }

    private void onStoryKeyRelease(final int key) {
    }

    /**
     * Called at loading steps 4, 5 and 6. The level object is created on the first call if none
     * exists, the level label is passed on each call, and the layer draw order is built on the
     * last.
     */
    public void loadLevel() {
        if (GameScreen.timer == 4 && GameScreen.level == null) {
            GameScreen.level = new LevelManager();
        }
        if (GameScreen.timer == 4 || GameScreen.timer == 5 || GameScreen.timer == 6) {
            GameScreen.level.loadLevel(GameConstants.levelLabels[this.owner.currentStage]);
        }
        if (GameScreen.timer == 6) {
            this.layerOrder = new int[GameScreen.level.numLayers];
            for (int i = 0; i < GameScreen.level.numLayers; ++i) {
                this.layerOrder[i] = i;
            }
        }
    }

    /**
     * Advances the animation of a non-player sprite with an animation above 0. Items 13, 14, 15
     * and 19 animate even while freezeTimer runs; other sprites are frozen then, except a defeated
     * character 25, so its defeat sequence finishes.
     */
    public void updateSprite(final int index) {
        if (level.sprites[index].animationId > 0 && index != level.playerIndex) {
            if (level.sprites[index].characterId != 13 && level.sprites[index].characterId != 14 && level.sprites[index].characterId != 15 && level.sprites[index].characterId != 19) {
                if (Globals.freezeTimer <= 0) {
                    level.sprites[index].update();
                }
                else if (level.sprites[index].characterId == 25 && level.sprites[index].health <= 0) {
                    level.sprites[index].update();
                }
            }
            else {
                level.sprites[index].update();
            }
        }
    }

    /**
     * Gravity and landing for the living player. clipMovement returns how far the box can move in
     * a direction, at most the given amount; direction 2 is downward because its result is added
     * to y.
     */
    public void updatePlayerMovement() {
        int fallen = 0;
        if (level.sprites[level.playerIndex].life > 0) {
            if (level.sprites[level.playerIndex].inAir) {
                final int[] bounds = level.sprites[level.playerIndex].computeAnchors(0);
                fallen = level.clipMovement(bounds, 2, Globals.fallSpeed);
                level.sprites[level.playerIndex].positionY += fallen;
                // Fall speed grows by 8 per falling frame and is capped: 2, 10, 18, 26, 31. Each
                // falling frame also re-arms landTimer at 2.
                if (fallen > 0) {
                    Globals.fallSpeed += 8;
                    if (Globals.fallSpeed > 31) {
                        Globals.fallSpeed = 31;
                    }
                    Globals.falling = true;
                    Globals.landTimer = 2;
                    // While knocked back, each falling frame also moves the player up to 10 px
                    // away from their facing side, then out of any overlapped block below their y
                    // and out of the door sprite.
                    if (Globals.knockedBack) {
                        int direction;
                        if (level.sprites[level.playerIndex].facingSign == 1) {
                            direction = 3;
                        }
                        else {
                            direction = 1;
                        }
                        final int pushed = level.clipMovement(level.sprites[level.playerIndex].computeAnchors(0), direction, 10);
                        if (level.sprites[level.playerIndex].facingSign == 1) {
                            level.sprites[level.playerIndex].positionX -= pushed;
                            level.sprites[level.playerIndex].effectX = level.sprites[level.playerIndex].positionX - GameScreen.camX + 5;
                        }
                        else {
                            level.sprites[level.playerIndex].positionX += pushed;
                            level.sprites[level.playerIndex].effectX = level.sprites[level.playerIndex].positionX - GameScreen.camX - 5;
                        }
                        for (int i = 0; i < GameScreen.contactCount; ++i) {
                            if (level.sprites[GameScreen.contactIds[i]].animationId != 0 && level.sprites[level.playerIndex].positionY > level.sprites[GameScreen.contactIds[i]].positionY
                                    && Collision.overlapArea(level.sprites[level.playerIndex].computeAnchors(0), level.sprites[GameScreen.contactIds[i]].computeAnchors(0)) > 0) {
                                this.pushApartSprites(level.playerIndex, GameScreen.contactIds[i], direction);
                                break;
                            }
                        }
                        if (Collision.overlapArea(level.sprites[level.playerIndex].computeAnchors(0), level.sprites[this.doorIndex].computeAnchors(0)) > 0) {
                            this.pushApartSprites(level.playerIndex, this.doorIndex, direction);
                        }
                        level.sprites[level.playerIndex].effectY = level.sprites[level.playerIndex].positionY - GameScreen.camY - 35;
                    }
                    if (level.sprites[level.playerIndex].animationId != 38) {
                        setSpriteAction(level.playerIndex, (byte)38);
                    }
                    // Locks input for the whole fall.
                    GameScreen.actionFlags = 15;
                }
            }
            // Landing needs two frames without downward movement, because landTimer goes from 2 to
            // 1 and then to 0. During them pose 8 is shown.
            if (Globals.falling && fallen <= 0) {
                --Globals.landTimer;
                if (level.sprites[level.playerIndex].animationId != 8) {
                    setSpriteAction(level.playerIndex, (byte)8);
                }
                if (Globals.landTimer <= 0) {
                    Globals.falling = false;
                    Globals.grounded = true;
                    // A knockback that lands starts a 10-frame cooldown unless one is already
                    // running.
                    if (Globals.knockedBack) {
                        if (Globals.cooldown <= 0) {
                            Globals.blockCooldown = 10;
                            Globals.cooldown = 10;
                        }
                        Globals.knockedBack = false;
                    }
                    if (level.sprites[level.playerIndex].animationId != 2) {
                        setSpriteAction(level.playerIndex, (byte)2);
                    }
                    Globals.fallSpeed = 2;
                    GameScreen.actionFlags = 0;
                }
            }
        }
    }

    /**
     * Sets the scroll limits from the level's pixel size and centres the view on the player, 88 px
     * from the left and 156 px from the top, then rebuilds the sprite lists. Example: a player at
     * x 50 gives 50 - 88 = -38, which is clamped to 0.
     */
    public void initCamera() {
        this.maxScrollX = (level.columns << level.shiftX) - KeyMapper.screenWidth;
        this.maxScrollY = (level.rows << level.shiftY) - KeyMapper.screenHeight;
        this.minScrollX = 0;
        this.minScrollY = 0;
        this.halfViewWidth = 88;
        this.anchorOffsetX = 88;
        this.anchorOffsetY = 156;
        this.anchorHeight = 52;
        // The clamps nest in opposite orders. For a level narrower than the screen, camX ends at
        // the negative maxScrollX, while a level shorter than the screen gives camY 0.
        GameScreen.camX = Math.min(Math.max(level.sprites[level.playerIndex].positionX - this.anchorOffsetX, this.minScrollX), this.maxScrollX);
        GameScreen.camY = Math.max(this.minScrollY, Math.min(level.sprites[level.playerIndex].positionY - this.anchorOffsetY, this.maxScrollY));
        this.viewRect[0] = GameScreen.camX;
        this.viewRect[1] = GameScreen.camY;
        this.lastCamX = GameScreen.camX;
        this.lastCamY = GameScreen.camY;
        this.shakeAmount = 0;
        this.refreshView();
    }

    /**
     * Moves the camera each frame. During player actions 20, 22, 14 and 12 the view follows
     * scrollTargetX and scrollTargetY, which drift by fixed steps; otherwise x follows the player.
     * Y is held still during actions 20, 22, 14, 16, 8 and 30, and during 38 it follows only once
     * the player is within 40 px of the bottom edge.
     */
    public void updateCamera() {
        final int previousCamX = GameScreen.camX;
        final int previousCamY = GameScreen.camY;
        if (level.sprites[level.playerIndex].animationId == 20) {
            this.scrollTargetY -= 7;
            GameScreen.camY = Math.max(this.minScrollY, Math.min(this.scrollTargetY - this.anchorOffsetY, this.maxScrollY));
        }
        else if (level.sprites[level.playerIndex].animationId == 22) {
            this.scrollTargetY += 7;
            GameScreen.camY = Math.max(this.minScrollY, Math.min(this.scrollTargetY - this.anchorOffsetY, this.maxScrollY));
        }
        else if (level.sprites[level.playerIndex].animationId == 14) {
            this.scrollTargetY -= 5;
            GameScreen.camY = Math.max(this.minScrollY, Math.min(this.scrollTargetY - this.anchorOffsetY, this.maxScrollY));
            if (level.sprites[level.playerIndex].facingSign == 1) {
                this.scrollTargetX += 2;
            }
            else {
                this.scrollTargetX -= 2;
            }
            GameScreen.camX = Math.min(Math.max(this.scrollTargetX - this.anchorOffsetX, this.minScrollX), this.maxScrollX);
        }
        else if (level.sprites[level.playerIndex].animationId == 12) {
            if (level.sprites[level.playerIndex].facingSign == 1) {
                this.scrollTargetX += 8;
            }
            else {
                this.scrollTargetX -= 8;
            }
            GameScreen.camX = Math.min(Math.max(this.scrollTargetX - this.anchorOffsetX, this.minScrollX), this.maxScrollX);
        }
        if (level.sprites[level.playerIndex].animationId != 14 && level.sprites[level.playerIndex].animationId != 12) {
            GameScreen.camX = Math.min(Math.max(level.sprites[level.playerIndex].positionX - this.anchorOffsetX, this.minScrollX), this.maxScrollX);
        }
        if (level.sprites[level.playerIndex].animationId != 20 && level.sprites[level.playerIndex].animationId != 22 && level.sprites[level.playerIndex].animationId != 14 && level.sprites[level.playerIndex].animationId != 16 && level.sprites[level.playerIndex].animationId != 8 && level.sprites[level.playerIndex].animationId != 30) {
            if (level.sprites[level.playerIndex].animationId == 38) {
                if (level.sprites[level.playerIndex].positionY > GameScreen.camY + KeyMapper.screenHeight - 40) {
                    GameScreen.camY = Math.max(this.minScrollY, Math.min(level.sprites[level.playerIndex].positionY - this.anchorOffsetY, this.maxScrollY));
                }
            }
            else {
                GameScreen.camY = Math.max(this.minScrollY, Math.min(level.sprites[level.playerIndex].positionY - this.anchorOffsetY, this.maxScrollY));
            }
        }
        // A jump of more than 88 px in one frame is undone. Example: lastCamX 100 and new camX 300
        // give shakeAmount 200 and camX back at 100.
        if (Math.abs(GameScreen.camX - this.lastCamX) > 88) {
            this.shakeAmount = Math.abs(GameScreen.camX - this.lastCamX);
            if (GameScreen.camX > this.lastCamX) {
                GameScreen.camX -= this.shakeAmount;
            }
            else {
                GameScreen.camX += this.shakeAmount;
            }
        }
        // Collection runs before viewRect is updated, so it culls against the previous frame's
        // rectangle.
        this.collectVisibleSprites();
        this.viewRect[0] = GameScreen.camX;
        this.viewRect[1] = GameScreen.camY;
        this.lastCamX = GameScreen.camX;
    }

    /**
     * Rebuilds both the visible lists and the cell buckets; rebuildCellIndex depends on the list
     * that collectVisibleSprites has just filled.
     */
    public void refreshView() {
        this.collectVisibleSprites();
        this.rebuildCellIndex();
    }

    /**
     * Rebuilds this frame's sprite lists. Collected items go to the HUD list at their hudSlot.
     * Characters 2 and 23, and character 3 on stage 6, are kept wherever they are; other sprites
     * are kept when their box comes within 100 px of the view. Nothing is rebuilt once the
     * player's life is 0 or less, so the last lists stay in use.
     */
    public void collectVisibleSprites() {
        if (level.sprites[level.playerIndex].life <= 0) {
            return;
        }
        this.visibleTotal = 0;
        GameScreen.contactCount = 0;
        GameScreen.visibleCount = 0;
        for (int i = 0; i < level.spriteCount; ++i) {
            // The else branch is taken only for an item type that is collected.
            if ((level.sprites[i].characterId != 13 && level.sprites[i].characterId != 14 && level.sprites[i].characterId != 15 && level.sprites[i].characterId != 19) || !level.sprites[i].collected) {
                if ((this.owner.currentStage == 6 && level.sprites[i].characterId == 3) || level.sprites[i].characterId == 2 || level.sprites[i].characterId == 23) {
                    this.visibleSlots[this.visibleTotal] = i;
                    ++this.visibleTotal;
                    if (level.sprites[i].characterId == 23) {
                        // If several character 23 or character 3 sprites exist, the last one in
                        // sprite order is kept as the door or the chaser.
                        this.doorIndex = i;
                    }
                    if (level.sprites[i].characterId == 3) {
                        this.chaserIndex = i;
                    }
                }
                else if (level.sprites[i].positionX + level.sprites[i].getWidth() > this.viewRect[0] - 100
                        && level.sprites[i].positionX - level.sprites[i].getWidth() < this.viewRect[0] + this.viewRect[2] + 100
                        && level.sprites[i].positionY + level.sprites[i].getHeight() > this.viewRect[1] - 100
                        && level.sprites[i].positionY - level.sprites[i].getHeight() < this.viewRect[1] + this.viewRect[3] + 100) {
                    this.visibleSlots[this.visibleTotal] = i;
                    ++this.visibleTotal;
                    // Nearby character 1 sprites are also listed as contacts for the landing,
                    // head-room and knockback tests.
                    if (level.sprites[i].characterId == 1) {
                        GameScreen.contactIds[GameScreen.contactCount] = i;
                        ++GameScreen.contactCount;
                    }
                }
            }
            else {
                GameScreen.visibleIds[level.sprites[i].hudSlot] = i;
                ++GameScreen.visibleCount;
            }
        }
    }

    /**
     * Empties every bucket, then appends each kept sprite to the bucket named by its direction and
     * loopCount. Both have to be valid indices for the level's layers and cells, and ids within a
     * bucket keep the order of visibleSlots.
     */
    public void rebuildCellIndex() {
        for (int i = 0; i < level.numLayers; ++i) {
            for (int j = 0; j < level.layerMaxIndex[i]; ++j) {
                GameScreen.cellCounts[i][j] = 0;
            }
        }
        for (int k = 0; k < this.visibleTotal; ++k) {
            final int layer = level.sprites[this.visibleSlots[k]].direction;
            final int slot = level.sprites[this.visibleSlots[k]].loopCount;
            GameScreen.cellSpriteIds[layer][slot][GameScreen.cellCounts[layer][slot]] = this.visibleSlots[k];
            ++GameScreen.cellCounts[layer][slot];
        }
    }

    /**
     * Sets a sprite's action and starts the matching animation. Action 0 also hides the sprite.
     * Actions 1 and 40 to 44 are used as given, as are other actions on sprites other than the
     * player and characters 10, 25 and 26. For those four, facingSign >> 1 is added, so action 4
     * at facingSign 3 plays animation 5.
     */
    public static void setSpriteAction(final int index, final byte action) {
        GameScreen.level.sprites[index].animationId = action;
        if (action == 0) {
            GameScreen.level.sprites[index].startAnimation(action);
            GameScreen.level.sprites[index].active = false;
        }
        else if (action == 1 || action == 40 || action == 41 || action == 42 || action == 43 || action == 44) {
            GameScreen.level.sprites[index].startAnimation(action);
        }
        else if (index != GameScreen.level.playerIndex && GameScreen.level.sprites[index].characterId != 10 && GameScreen.level.sprites[index].characterId != 25 && GameScreen.level.sprites[index].characterId != 26) {
            GameScreen.level.sprites[index].startAnimation(action);
        }
        else {
            // directional animations are laid out by facing
            GameScreen.level.sprites[index].startAnimation(action + (GameScreen.level.sprites[index].facingSign >> 1));
        }
    }

    /**
     * One play frame of player logic: animation, input, triggers, death, tap timing and cooldowns.
     * Walk and run animations (4 and 6) advance only on even cooldown values, which slows them to
     * every other frame while a cooldown counts down.
     */
    public void updatePlayerState() {
        if (level.sprites[level.playerIndex].animationId > 0) {
            if (level.sprites[level.playerIndex].animationId != 4 && level.sprites[level.playerIndex].animationId != 6) {
                level.sprites[level.playerIndex].update();
            }
            else if (Globals.cooldown % 2 == 0) {
                level.sprites[level.playerIndex].update();
            }
        }
        if (!Globals.exiting && level.sprites[level.playerIndex].life > 0) {
            if (!this.owner.menuVisible && !Globals.knockedBack) {
                this.handlePlayerInput();
            }
            // pushReady lasts only while the push action 12 runs or while something re-sets it
            // this frame.
            if (level.sprites[level.playerIndex].animationId != 12) {
                Globals.pushReady = false;
            }
            if (level.sprites[level.playerIndex].animationId != 26 && !Globals.knockedBack) {
                this.checkTriggers();
            }
        }
        // Running out of health kills the player only after any fall or knockback has ended. Life
        // 0 blocks further input, and pauseCounter 5 is set with action 30.
        if (level.sprites[level.playerIndex].health <= 0 && level.sprites[level.playerIndex].life > 0 && !Globals.falling && !Globals.knockedBack) {
            level.sprites[level.playerIndex].life = 0;
            level.sprites[level.playerIndex].pauseCounter = 5;
            if (level.sprites[level.playerIndex].animationId != 30) {
                setSpriteAction(level.playerIndex, (byte)30);
            }
        }
        if (this.tapTimer < 5) {
            ++this.tapTimer;
        }
        // While blockCooldown runs and no item countdown is active, cooldown falls by one per
        // frame. Once blockCooldown reaches 0, any remaining cooldown is cleared. During an item
        // countdown, updateTimer counts cooldown down instead.
        if (Globals.blockCooldown > 0) {
            --Globals.blockCooldown;
            if (GameScreen.countdown < 0 && Globals.cooldown > 0) {
                --Globals.cooldown;
            }
        }
        else if (GameScreen.countdown < 0 && Globals.cooldown > 0) {
            Globals.cooldown = 0;
        }
    }

    /**
     * Turns the held input bits into actions. Nothing happens while falling or attacking, but
     * applyAttackMove runs at the end in every case. With no bits the player settles and idles.
     * Bit 0x1 alone climbs, jumps or pushes depending on moveMode, jumpState and the trigger
     * flags. Bit 0x4 alone drops from a hang or starts a jump. Exactly one horizontal bit turns
     * and moves.
     */
    public void handlePlayerInput() {
        if (!Globals.falling && level.sprites[level.playerIndex].animationId != 26) {
            if ((GameScreen.actionFlags & 0xF) == 0x0) {
                this.jumpLevel = 0;
                if (Globals.jumpState == 2) {
                    Globals.jumpState = 0;
                }
                if (Globals.moveMode == 0) {
                    // waitCounter counts idle frames up to waitTicks (40 for the player).
                    if (level.sprites[level.playerIndex].waitCounter < level.sprites[level.playerIndex].waitTicks) {
                        ++level.sprites[level.playerIndex].waitCounter;
                    }
                    // Returns to pose 2 from any other pose while not jumping and not yet idle;
                    // during a jump, pose 8 is restored instead.
                    pose: {
                        if (level.sprites[level.playerIndex].animationId != 2) {
                            if (Globals.jumpState == 0) {
                                if (level.sprites[level.playerIndex].waitCounter < level.sprites[level.playerIndex].waitTicks) {
                                    setSpriteAction(level.playerIndex, (byte)2);
                                    level.sprites[level.playerIndex].waitCounter = 0;
                                }
                                break pose;
                            }
                        }
                        if (level.sprites[level.playerIndex].animationId != 8) {
                            if (Globals.jumpState == 1) {
                                setSpriteAction(level.playerIndex, (byte)8);
                            }
                        }
                    }
                    // After waitTicks idle frames in pose 2 the idle animation starts: 32 with
                    // health above 1, otherwise 34.
                    if (level.sprites[level.playerIndex].waitCounter == level.sprites[level.playerIndex].waitTicks && level.sprites[level.playerIndex].animationId == 2) {
                        if (level.sprites[level.playerIndex].health > 1) {
                            setSpriteAction(level.playerIndex, (byte)32);
                        }
                        else {
                            setSpriteAction(level.playerIndex, (byte)34);
                        }
                    }
                }
            }
            else if ((GameScreen.actionFlags & 0x5) == 0x1) {
                level.sprites[level.playerIndex].waitCounter = 0;
                if (Globals.jumpState == 1) {
                    // Mid-jump, the jump ends once there is 15 px of room in direction 0 (upward),
                    // leaving pose 2 and cleared input.
                    if (level.clipMovement(level.sprites[level.playerIndex].computeAnchors(0), 0, 15) == 15) {
                        Globals.jumpState = 2;
                        if (level.sprites[level.playerIndex].animationId != 2) {
                            setSpriteAction(level.playerIndex, (byte)2);
                        }
                        GameScreen.actionFlags = 0;
                    }
                }
                else if (Globals.jumpState == 0) {
                    // Beside a push trigger or block, the player is set onto the ground and starts
                    // push action 12. moveMode 127 keeps other modes from starting while it runs.
                    if (Globals.pushReady) {
                        Globals.grounded = true;
                        level.sprites[level.playerIndex].inAir = false;
                        Globals.falling = false;
                        if (level.sprites[level.playerIndex].animationId != 12) {
                            setSpriteAction(level.playerIndex, (byte)12);
                        }
                        this.scrollTargetX = level.sprites[level.playerIndex].positionX;
                        Globals.moveMode = 127;
                    }
                    else {
                        // On open ground with no climb trigger, the player rises 16 px into action
                        // 16 when checkPlayerSpace finds room; otherwise the input is dropped.
                        if (Globals.moveMode == 0 && !Globals.canClimb) {
                            this.checkPlayerSpace();
                            if (Globals.wallCheck == 1) {
                                GameScreen.actionFlags = 0;
                                return;
                            }
                            setSpriteAction(level.playerIndex, (byte)16);
                            level.sprites[level.playerIndex].inAir = false;
                            GameScreen.actionFlags = 15;
                            this.applyAttackMove();
                            return;
                        }
                        // Action 14 starts in moveMode 1, or in moveMode 0 beside a climb trigger;
                        // while hanging (moveMode 2), action 20 starts instead.
                        climb: {
                            if (Globals.moveMode != 1) {
                                if (Globals.canClimb && Globals.moveMode == 0) {
                                    break climb;
                                }
                                if (Globals.moveMode == 2 && level.sprites[level.playerIndex].animationId != 20) {
                                    setSpriteAction(level.playerIndex, (byte)20);
                                    level.sprites[level.playerIndex].inAir = false;
                                    this.scrollTargetY = level.sprites[level.playerIndex].positionY;
                                    GameScreen.actionFlags = 0;
                                }
                                this.applyAttackMove();
                                return;
                            }
                        }
                        setSpriteAction(level.playerIndex, (byte)14);
                        level.sprites[level.playerIndex].inAir = false;
                        Globals.moveMode = 127;
                        this.scrollTargetY = level.sprites[level.playerIndex].positionY;
                        this.scrollTargetX = level.sprites[level.playerIndex].positionX;
                        GameScreen.actionFlags = 0;
                    }
                }
            }
            else if ((GameScreen.actionFlags & 0x5) == 0x4) {
                level.sprites[level.playerIndex].waitCounter = 0;
                // Letting go of a hang shifts x by 10 or 14 depending on facing, so the box clears
                // the ledge.
                if (Globals.moveMode == 2 && level.sprites[level.playerIndex].animationId == 18) {
                    if (level.sprites[level.playerIndex].facingSign == 1) {
                        level.sprites[level.playerIndex].positionX -= 10;
                    }
                    else {
                        level.sprites[level.playerIndex].positionX += 14;
                    }
                    Globals.moveMode = 0;
                    Globals.hanging = false;
                }
                else if (Globals.moveMode == 0 && level.sprites[level.playerIndex].animationId != 8) {
                    Globals.jumpState = 1;
                    setSpriteAction(level.playerIndex, (byte)8);
                }
            }
            else if ((GameScreen.actionFlags & 0xA) == 0x2 || (GameScreen.actionFlags & 0xA) == 0x8) {
                level.sprites[level.playerIndex].waitCounter = 0;
                if (level.sprites[level.playerIndex].facingSign != 1 && (GameScreen.actionFlags & 0xA) == 0x2) {
                    level.sprites[level.playerIndex].facingSign = 1;
                    level.sprites[level.playerIndex].animationId = 2;
                }
                else if (level.sprites[level.playerIndex].facingSign != 3 && (GameScreen.actionFlags & 0xA) == 0x8) {
                    level.sprites[level.playerIndex].facingSign = 3;
                    level.sprites[level.playerIndex].animationId = 2;
                }
                this.applyHorizontalMove();
            }
        }
        this.applyAttackMove();
    }

    /**
     * Head-room test before rising: uses anchor set 1, requires 15 px of room upward, and moves a
     * copy of the box 16 px up to test against contact blocks. On success the player is moved up
     * 16 px and wallCheck is 0; otherwise wallCheck is 1.
     */
    public void checkPlayerSpace() {
        int blocked = 0;
        final int[] bounds = level.sprites[level.playerIndex].computeAnchors(1);
        final int space = level.clipMovement(bounds, 0, 15);
        bounds[1] -= 16;
        for (int i = 0; i < GameScreen.contactCount; ++i) {
            if (level.sprites[GameScreen.contactIds[i]].animationId != 0 && Collision.overlapArea(bounds, level.sprites[GameScreen.contactIds[i]].computeAnchors(1)) > 0) {
                blocked = 1;
                break;
            }
        }
        if (space >= 15 && blocked == 0) {
            Globals.wallCheck = 0;
            level.sprites[level.playerIndex].positionY -= 16;
            return;
        }
        Globals.wallCheck = 1;
    }

    /**
     * Sets Globals.grounded when less than 15 px of room remains below the player, or when the box
     * lowered by 10 px overlaps a visible contact block.
     */
    public static void checkGrounded() {
        int blockedBelow = 0;
        int onContact = 0;
        final int[] bounds = GameScreen.level.sprites[GameScreen.level.playerIndex].computeAnchors(0);
        Globals.grounded = false;
        if (GameScreen.level.clipMovement(bounds, 2, 15) < 15) {
            blockedBelow = 1;
        }
        bounds[1] += 10;
        for (int i = 0; i < GameScreen.contactCount; ++i) {
            if (GameScreen.level.sprites[GameScreen.contactIds[i]].animationId != 0 && Collision.overlapArea(bounds, GameScreen.level.sprites[GameScreen.contactIds[i]].computeAnchors(0)) > 0) {
                onContact = 1;
                break;
            }
        }
        if (blockedBelow != 0 || onContact != 0) {
            Globals.grounded = true;
        }
    }

    /**
     * During attack action 26, the player steps only when a 16 px probe on the side opposite the
     * facing comes back unclipped. The step size comes from a second clipMovement call in the
     * facing direction.
     */
    public void applyAttackMove() {
        if (level.sprites[level.playerIndex].animationId == 26) {
            int room;
            if (level.sprites[level.playerIndex].facingSign == 1) {
                room = level.clipMovement(level.sprites[level.playerIndex].computeAnchors(0), 3, 16);
            }
            else {
                room = level.clipMovement(level.sprites[level.playerIndex].computeAnchors(0), 1, 16);
            }
            if (room == 16) {
                final int step = level.clipMovement(level.sprites[level.playerIndex].computeAnchors(0), level.sprites[level.playerIndex].facingSign, 0);
                if (level.sprites[level.playerIndex].facingSign == 1) {
                    level.sprites[level.playerIndex].positionX += step;
                }
                else {
                    level.sprites[level.playerIndex].positionX -= step;
                }
            }
        }
    }

    /**
     * Speed is 5 for a walk, 10 for a run and 2 in the air. If clipMovement allows no movement,
     * the standing or jumping pose returns and running stops. Example: running with 3 px to a wall
     * moves the player 3 px.
     */
    public void applyHorizontalMove() {
        if (Globals.jumpState == 2) {
            Globals.jumpState = 0;
        }
        if (Globals.jumpState == 0) {
            if (this.jumpLevel < 1) {
                level.sprites[level.playerIndex].speed = 5;
            }
            else {
                level.sprites[level.playerIndex].speed = 10;
            }
        }
        else {
            level.sprites[level.playerIndex].speed = 2;
        }
        // facingSign doubles as the clipMovement direction, so 1 and 3 are the horizontal
        // directions.
        final int step = level.clipMovement(level.sprites[level.playerIndex].computeAnchors(0), level.sprites[level.playerIndex].facingSign, level.sprites[level.playerIndex].speed);
        if (step <= 0) {
            if (Globals.jumpState == 0) {
                setSpriteAction(level.playerIndex, (byte)2);
            }
            else {
                setSpriteAction(level.playerIndex, (byte)8);
            }
            this.jumpLevel = 0;
            return;
        }
        if (Globals.jumpState == 0) {
            if (this.jumpLevel < 1) {
                if (level.sprites[level.playerIndex].animationId != 4) {
                    setSpriteAction(level.playerIndex, (byte)4);
                }
            }
            else if (level.sprites[level.playerIndex].animationId != 6) {
                setSpriteAction(level.playerIndex, (byte)6);
            }
        }
        else if (Globals.jumpState == 1 && level.sprites[level.playerIndex].animationId != 10) {
            setSpriteAction(level.playerIndex, (byte)10);
        }
        if (level.sprites[level.playerIndex].facingSign == 1) {
            level.sprites[level.playerIndex].positionX += step;
        }
        else {
            level.sprites[level.playerIndex].positionX -= step;
        }
    }

    /**
     * Applies every trigger the player overlaps. atLedge is cleared unless the climb-over action
     * 22 runs, and canClimb is cleared and then set again by any matching trigger. During action
     * 16 the test box sits 15 px ahead.
     */
    public void checkTriggers() {
        if (level.sprites[level.playerIndex].animationId != 22) {
            Globals.atLedge = false;
        }
        Globals.canClimb = false;
        final int[] bounds = level.sprites[level.playerIndex].computeAnchors(0);
        if (level.sprites[level.playerIndex].animationId == 16) {
            if (level.sprites[level.playerIndex].facingSign == 1) {
                bounds[0] += 15;
            }
            else {
                bounds[0] -= 15;
            }
        }
        for (int i = 0; i < level.triggerCount; ++i) {
            if (Collision.overlapArea(bounds, level.triggers[i].bounds) > 0 && !Globals.knockedBack) {
                this.applyTriggerEffect(level.triggers[i], level.playerIndex, i);
                continue;
            }
            // A hint shown from an exit trigger (state -101) is re-armed once the player leaves
            // it, so it can show again. State -100 is not re-armed here.
            if (level.triggers[i].state == -101) {
                level.triggers[i].state = -1;
            }
        }
    }

    /**
     * Updates the world unless the message panel is open or the player is exiting. HUD items
     * animate first. Then every bucketed sprite advances, runs its behaviour, interacts with the
     * player and is marked active when within 50 px of the view. Sprites kept by the 100 px
     * collection margin but outside 50 px are updated but not painted.
     */
    public void updateAllSprites() {
        if (!this.owner.menuVisible && !Globals.exiting) {
            for (int i = 0; i < GameScreen.visibleCount; ++i) {
                level.sprites[GameScreen.visibleIds[i]].update();
            }
            // moveMode falls back to 0 once the player leaves the climb, hang and push actions.
            if (Globals.moveMode != 0 && level.sprites[level.playerIndex].animationId != 14 && level.sprites[level.playerIndex].animationId != 16 && level.sprites[level.playerIndex].animationId != 18
                    && level.sprites[level.playerIndex].animationId != 20 && level.sprites[level.playerIndex].animationId != 22 && level.sprites[level.playerIndex].animationId != 12) {
                Globals.moveMode = 0;
            }
            // Per-frame contact results start cleared, and interactWithSprite re-sets them for
            // this frame.
            this.onPlatform = false;
            this.hasPendingTarget = false;
            Globals.touchState = 0;
            for (int layer = 0; layer < level.numLayers; ++layer) {
                for (int cell = 0; cell < level.layerMaxIndex[layer]; ++cell) {
                    for (int k = 0; k < GameScreen.cellCounts[layer][cell]; ++k) {
                        final int id = GameScreen.cellSpriteIds[layer][cell][k];
                        this.updateSprite(id);
                        // Items run their behaviour even while freezeTimer runs. Other sprites are
                        // frozen, except defeated characters 25 and 26.
                        if (level.sprites[id].characterId != 13 && level.sprites[id].characterId != 14 && level.sprites[id].characterId != 15 && level.sprites[id].characterId != 19) {
                            if (Globals.freezeTimer <= 0) {
                                this.updateEntity(id);
                            }
                            else if ((level.sprites[id].characterId == 25 || level.sprites[id].characterId == 26) && level.sprites[id].health <= 0) {
                                this.updateEntity(id);
                            }
                        }
                        else {
                            this.updateEntity(id);
                        }
                        this.interactWithSprite(id);
                        if (level.sprites[id].positionX + level.sprites[id].getWidth() > this.viewRect[0] - 50
                                && level.sprites[id].positionX - level.sprites[id].getWidth() < this.viewRect[0] + this.viewRect[2] + 50
                                && level.sprites[id].positionY + level.sprites[id].getHeight() > this.viewRect[1] - 50
                                && level.sprites[id].positionY - level.sprites[id].getHeight() < this.viewRect[1] + this.viewRect[3] + 50) {
                            level.sprites[id].active = true;
                        }
                        else {
                            level.sprites[id].active = false;
                        }
                    }
                }
            }
            // With only one kept sprite there is no other sprite to test for support, so an
            // unsupported player is set airborne here.
            if (this.visibleTotal == 1 && Globals.moveMode == 0 && !this.onPlatform && !Globals.hanging && !Globals.pushReady) {
                level.sprites[level.playerIndex].inAir = true;
            }
        }
    }

    /**
     * Rotates the HUD items one slot. The last slot wraps to slot 0 at (10, 20) with action 44;
     * every other item moves up a slot with action 42, at x = 10 + 18 * slot + (5 - slot) * slot.
     * Example: slot 2 gives 52 instead of the aligned 46. Setting visibleCursor to -5 starts
     * alignHudItem's pass.
     */
    public static void cycleHudItems() {
        for (int i = 0; i < GameScreen.visibleCount; ++i) {
            if (level.sprites[GameScreen.visibleIds[i]].hudSlot == GameScreen.visibleCount - 1) {
                level.sprites[GameScreen.visibleIds[i]].hudSlot = 0;
                level.sprites[GameScreen.visibleIds[i]].positionX = 10;
                level.sprites[GameScreen.visibleIds[i]].positionY = 20;
                setSpriteAction(GameScreen.visibleIds[i], (byte)44);
            }
            else {
                ++level.sprites[GameScreen.visibleIds[i]].hudSlot;
                level.sprites[GameScreen.visibleIds[i]].positionX = 10 + 18 * level.sprites[GameScreen.visibleIds[i]].hudSlot + (5 - level.sprites[GameScreen.visibleIds[i]].hudSlot) * level.sprites[GameScreen.visibleIds[i]].hudSlot;
                if (level.sprites[GameScreen.visibleIds[i]].animationId != 42) {
                    setSpriteAction(GameScreen.visibleIds[i], (byte)42);
                }
            }
        }
        GameScreen.visibleCursor = -5;
    }

    /**
     * Called once per play frame: advances visibleCursor by one until it reaches visibleCount, and
     * from index 0 on snaps that item to x = 10 + 18 * hudSlot while it is in action 42. After
     * cycleHudItems, the first five frames pass with no snapping, and then one item is aligned per
     * frame.
     */
    public static void alignHudItem() {
        if (GameScreen.visibleCursor < GameScreen.visibleCount) {
            if (GameScreen.visibleCursor > -1 && level.sprites[GameScreen.visibleIds[GameScreen.visibleCursor]].animationId == 42
                    && level.sprites[GameScreen.visibleIds[GameScreen.visibleCursor]].positionX != 10 + 18 * level.sprites[GameScreen.visibleIds[GameScreen.visibleCursor]].hudSlot) {
                level.sprites[GameScreen.visibleIds[GameScreen.visibleCursor]].positionX = 10 + 18 * level.sprites[GameScreen.visibleIds[GameScreen.visibleCursor]].hudSlot;
            }
            ++GameScreen.visibleCursor;
        }
    }

    /**
     * Uses the first HUD item of the given type. Items 14 and 15 need action 42 and start a
     * 10-second effect: 15 sets a 100-frame cooldown, and 14 sets freezeTimer. Item 13 is used
     * when the player's health is 2 or less, or when it is in action 42. At most one item is used
     * per call.
     */
    public static void triggerSpriteEvent(final int type) {
        for (int i = 0; i < GameScreen.visibleCount; ++i) {
            if (level.sprites[GameScreen.visibleIds[i]].characterId == type) {
                if (level.sprites[GameScreen.visibleIds[i]].animationId == 42 && (level.sprites[GameScreen.visibleIds[i]].characterId == 15 || level.sprites[GameScreen.visibleIds[i]].characterId == 14)) {
                    setSpriteAction(GameScreen.visibleIds[i], (byte)43);
                    // Zeroing the sub-tick makes the first updateTimer call drop countdown to 9 at
                    // once.
                    GameScreen.hudDigits[0] = 0;
                    if (level.sprites[GameScreen.visibleIds[i]].characterId == 15) {
                        Globals.cooldown = 100;
                        GameScreen.countdown = 10;
                    }
                    if (level.sprites[GameScreen.visibleIds[i]].characterId == 14) {
                        Globals.freezeTimer = 10;
                        GameScreen.countdown = Globals.freezeTimer;
                    }
                    return;
                }
                if (level.sprites[GameScreen.visibleIds[i]].characterId == 13) {
                    if (level.sprites[level.playerIndex].health <= 2) {
                        setSpriteAction(GameScreen.visibleIds[i], (byte)43);
                        return;
                    }
                    if (level.sprites[GameScreen.visibleIds[i]].animationId == 42) {
                        setSpriteAction(GameScreen.visibleIds[i], (byte)43);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Spends the first collected item 13 and marks it uncollected, so the next collection moves it
     * out of the HUD list.
     */
    public static void consumeHealthItem() {
        for (int i = 0; i < GameScreen.visibleCount; ++i) {
            if (level.sprites[GameScreen.visibleIds[i]].characterId == 13 && level.sprites[GameScreen.visibleIds[i]].collected) {
                setSpriteAction(GameScreen.visibleIds[i], (byte)43);
                level.sprites[GameScreen.visibleIds[i]].collected = false;
                break;
            }
        }
    }

    /**
     * Closes the gap left by the first HUD item of this type that is no longer collected, by
     * moving every higher hudSlot down by one.
     */
    public static void compactHudSlots(final int type) {
        int i = 0;
        while (i < GameScreen.visibleCount) {
            if (level.sprites[GameScreen.visibleIds[i]].characterId != type || level.sprites[GameScreen.visibleIds[i]].collected) {
                ++i;
                continue;
            }
            for (int j = 0; j < GameScreen.visibleCount; ++j) {
                if (level.sprites[GameScreen.visibleIds[j]].hudSlot > level.sprites[GameScreen.visibleIds[i]].hudSlot) {
                    --level.sprites[GameScreen.visibleIds[j]].hudSlot;
                }
            }
            break;
        }
    }

    /**
     * Cycle of a character 1 block. When hidden (action 0), waitCounter refills to waitTicks and
     * then action 41 starts. When shown (action 1) with its group flag set, waitCounter counts
     * down to 0; the flag is then cleared, and a frame later action 40 starts. A block stepped on
     * at full charge lasts waitTicks frames plus one, and every block of that group counts down
     * together.
     */
    public void updateBlock(final int index) {
        if (level.sprites[index].waitCounter == level.sprites[index].waitTicks && level.sprites[index].animationId == 0) {
            setSpriteAction(index, (byte)41);
        }
        else if (level.sprites[index].animationId == 1 && level.sprites[index].waitCounter > 0 && this.groupFlags[level.sprites[index].groupId]) {
            --level.sprites[index].waitCounter;
        }
        else if (level.sprites[index].animationId == 1 && level.sprites[index].waitCounter == 0) {
            if (this.groupFlags[level.sprites[index].groupId]) {
                this.groupFlags[level.sprites[index].groupId] = false;
            }
            else {
                setSpriteAction(index, (byte)40);
            }
        }
        else if (level.sprites[index].waitCounter < level.sprites[index].waitTicks && level.sprites[index].animationId == 0) {
            ++level.sprites[index].waitCounter;
        }
    }

    /**
     * Behaviour of a non-player sprite by characterId. Characters 1 and 23 join the active
     * switch's group. Switches release after their wait. Items fly to the HUD. Patrolling enemies
     * (25, 26) walk between turn points. Characters 24 and 27 are timed, and character 3 on stage
     * 6 rises.
     */
    public void updateEntity(final int index) {
        if ((level.sprites[index].animationId > 0 || level.sprites[index].characterId == 1) && index != level.playerIndex) {
            if (level.sprites[index].characterId == 1) {
                if (this.focusIndex > -1 && level.sprites[this.focusIndex].triggered && level.sprites[index].groupId == level.sprites[this.focusIndex].groupId && !level.sprites[index].triggered) {
                    level.sprites[index].triggered = true;
                }
                // Block groups 20 and below cycle only after a switch of their group has triggered
                // them; groups above 20 cycle on their own.
                if (level.sprites[index].triggered && level.sprites[index].groupId <= 20) {
                    this.updateBlock(index);
                }
                else if (level.sprites[index].groupId > 20) {
                    this.updateBlock(index);
                }
            }
            else if (level.sprites[index].characterId == 9) {
                // Character 9 counts its wait down by 5 per frame in action 40 before switching to
                // 42, and in action 43 before switching to 41.
                if (level.sprites[index].animationId == 40) {
                    if (level.sprites[index].waitCounter > 0) {
                        level.sprites[index].waitCounter -= 5;
                    }
                    else {
                        setSpriteAction(index, (byte)42);
                    }
                }
                else if (level.sprites[index].animationId == 43) {
                    if (level.sprites[index].waitCounter > 0) {
                        level.sprites[index].waitCounter -= 5;
                    }
                    else {
                        setSpriteAction(index, (byte)41);
                    }
                }
            }
            else if ((level.sprites[index].characterId == 13 && level.sprites[index].animationId == 42) || (level.sprites[index].characterId == 14 && level.sprites[index].animationId == 42)
                    || (level.sprites[index].characterId == 15 && level.sprites[index].animationId == 42) || (level.sprites[index].characterId == 19 && level.sprites[index].animationId == 42)) {
                // A picked-up item rises 40 px per frame until it is above the view's top. It then
                // becomes collected at the end of the HUD list (hudSlot = visibleCount), and the
                // first HUD item gets action 41.
                if (level.sprites[index].positionY > GameScreen.camY) {
                    level.sprites[index].positionY -= 40;
                }
                else {
                    setSpriteAction(GameScreen.visibleIds[0], (byte)41);
                    setSpriteAction(index, (byte)40);
                    level.sprites[index].positionX = 10;
                    level.sprites[index].positionY = 7;
                    level.sprites[index].collected = true;
                    level.sprites[index].hudSlot = GameScreen.visibleCount;
                    level.sprites[index].pauseCounter = 0;
                }
            }
            else if (level.sprites[index].characterId == 3 && this.owner.currentStage == 6) {
                // life is a two-frame timer here: 20 drops to 0, and on the next frame the sprite
                // rises. It rises 16 px while more than 96 px below the player and 2 px otherwise,
                // and floorY follows it.
                if (level.sprites[index].life > 0) {
                    level.sprites[index].life -= 20;
                }
                else {
                    if (level.sprites[index].positionY - level.sprites[level.playerIndex].positionY > 96) {
                        level.sprites[index].positionY -= 16;
                    }
                    else {
                        level.sprites[index].positionY -= 2;
                    }
                    level.sprites[index].life = 20;
                    GameScreen.floorY = level.sprites[index].positionY;
                }
            }
            else if (level.sprites[index].characterId == 23 && !level.sprites[index].triggered) {
                // A door in the active switch's group is triggered, opened with action 40 and
                // remembered, so the switch can untrigger it when its timer ends.
                if (this.focusIndex > -1 && level.sprites[this.focusIndex].triggered && level.sprites[index].groupId == level.sprites[this.focusIndex].groupId && !level.sprites[index].triggered) {
                    level.sprites[index].triggered = true;
                }
                if (level.sprites[index].triggered) {
                    if (level.sprites[index].animationId != 40) {
                        setSpriteAction(index, (byte)40);
                    }
                    this.lastBlockIndex = index;
                }
                else if (level.sprites[index].animationId == 41) {
                    setSpriteAction(index, (byte)42);
                }
            }
            else if (level.sprites[index].characterId == 2) {
                // The switch's wait counter, loaded from waitTicks by key 5, counts down once per
                // frame. At 0 the switch and the last triggered door are released, focus is
                // cleared, and the switch returns to action 1.
                if (level.sprites[index].triggered) {
                    if (level.sprites[index].waitCounter > 0) {
                        --level.sprites[index].waitCounter;
                    }
                    else {
                        level.sprites[index].triggered = false;
                        level.sprites[this.lastBlockIndex].triggered = false;
                        this.focusIndex = -1;
                        setSpriteAction(index, (byte)1);
                    }
                }
            }
            else if (level.sprites[index].characterId == 24) {
                if (level.sprites[index].waitCounter > 0) {
                    --level.sprites[index].waitCounter;
                }
                else if (level.sprites[index].animationId != 40) {
                    setSpriteAction(index, (byte)40);
                }
            }
            else if (level.sprites[index].characterId == 25) {
                // While alive and not locked by a hit, it waits out waitCounter in action 1 and
                // then walks in action 4.
                if (level.sprites[index].health > 0) {
                    if (!level.sprites[index].locked) {
                        if (level.sprites[index].waitCounter > 0) {
                            --level.sprites[index].waitCounter;
                        }
                        else if (level.sprites[index].animationId == 1) {
                            setSpriteAction(index, (byte)4);
                        }
                        if (level.sprites[index].animationId == 4) {
                            if (level.sprites[index].patrolDistance < level.sprites[index].patrolRange) {
                                final int before = level.sprites[index].patrolDistance;
                                level.sprites[index].patrolDistance += level.sprites[index].speed;
                                int step;
                                // The last step is clipped so patrolDistance lands exactly on
                                // patrolRange. Example: range 50, speed 4, distance 48 gives a
                                // step of 2.
                                if (level.sprites[index].patrolDistance > level.sprites[index].patrolRange) {
                                    step = level.sprites[index].patrolRange - before;
                                }
                                else {
                                    step = level.sprites[index].speed;
                                }
                                if (level.sprites[index].facingSign == 1) {
                                    level.sprites[index].positionX += step;
                                }
                                else {
                                    level.sprites[index].positionX -= step;
                                }
                            }
                            else {
                                // At the end of a leg it waits waitTicks frames, turns, and drops
                                // back to speed 4, which checkSpriteInteraction can raise to 6.
                                setSpriteAction(index, (byte)1);
                                level.sprites[index].waitCounter = level.sprites[index].waitTicks;
                                if (level.sprites[index].facingSign == 1) {
                                    level.sprites[index].facingSign = 3;
                                }
                                else {
                                    level.sprites[index].facingSign = 1;
                                }
                                level.sprites[index].patrolDistance = 0;
                                level.sprites[index].speed = 4;
                            }
                        }
                    }
                }
                else {
                    // Defeated: it plays action 40, then in action 41 counts life down while not
                    // frozen, then switches to action 42.
                    if (level.sprites[index].animationId < 40) {
                        setSpriteAction(index, (byte)40);
                    }
                    if (level.sprites[index].animationId == 41 && Globals.freezeTimer <= 0) {
                        if (level.sprites[index].life > 0) {
                            --level.sprites[index].life;
                        }
                        else {
                            setSpriteAction(index, (byte)42);
                        }
                    }
                }
            }
            else if (level.sprites[index].characterId == 26 && level.sprites[index].animationId != 0) {
                // The same patrol without a wait: it turns at each end and restarts walking at
                // speed 2. Once health is gone, action 30 plays.
                if (level.sprites[index].health > 0) {
                    if (!level.sprites[index].locked) {
                        if (level.sprites[index].patrolDistance < level.sprites[index].patrolRange) {
                            final int before = level.sprites[index].patrolDistance;
                            level.sprites[index].patrolDistance += level.sprites[index].speed;
                            int step;
                            if (level.sprites[index].patrolDistance > level.sprites[index].patrolRange) {
                                step = level.sprites[index].patrolRange - before;
                            }
                            else {
                                step = level.sprites[index].speed;
                            }
                            if (level.sprites[index].facingSign == 1) {
                                level.sprites[index].positionX += step;
                            }
                            else {
                                level.sprites[index].positionX -= step;
                            }
                        }
                        else {
                            if (level.sprites[index].facingSign == 1) {
                                level.sprites[index].facingSign = 3;
                            }
                            else {
                                level.sprites[index].facingSign = 1;
                            }
                            level.sprites[index].patrolDistance = 0;
                            setSpriteAction(index, (byte)4);
                            level.sprites[index].speed = 2;
                        }
                    }
                }
                else if (level.sprites[index].animationId != 30) {
                    setSpriteAction(index, (byte)30);
                }
            }
            else if (level.sprites[index].characterId == 27) {
                if (level.sprites[index].waitCounter > 0) {
                    --level.sprites[index].waitCounter;
                }
                else if (level.sprites[index].animationId != 40) {
                    setSpriteAction(index, (byte)40);
                }
            }
        }
    }

    /**
     * While the player is in attack action 26 and overlaps a living character 25 or 26, that
     * target loses one health per overlapping frame. It stays locked (patrol stopped, glow drawn)
     * while health remains. In any other case the target is unlocked. The effect point is stored
     * in screen coordinates.
     */
    public void applyTouchEffect(final int attacker, final int target) {
        if (level.sprites[attacker].animationId == 26) {
            if (Collision.overlapArea(level.sprites[attacker].computeAnchors(0), level.sprites[target].computeAnchors(0)) > 0) {
                if ((level.sprites[target].characterId == 25 || level.sprites[target].characterId == 26) && level.sprites[target].health > 0) {
                    --level.sprites[target].health;
                    if (level.sprites[target].health > 0) {
                        level.sprites[target].locked = true;
                    }
                    else {
                        level.sprites[target].locked = false;
                    }
                    if (level.sprites[target].characterId == 25) {
                        level.sprites[target].effectX = level.sprites[target].positionX - GameScreen.camX;
                        level.sprites[target].effectY = level.sprites[target].positionY - GameScreen.camY - level.sprites[target].getHeight();
                    }
                    else {
                        level.sprites[target].effectX = level.sprites[target].positionX - GameScreen.camX;
                        level.sprites[target].effectY = level.sprites[target].positionY - GameScreen.camY - (level.sprites[target].getHeight() >> 1) - 10;
                        if (level.sprites[target].animationId != 36) {
                            setSpriteAction(target, (byte)36);
                        }
                    }
                }
            }
            else {
                level.sprites[target].locked = false;
            }
        }
        else {
            level.sprites[target].locked = false;
        }
    }

    /**
     * Anchor 17 is TOP|HCENTER, so the glow is centred on the effect point.
     */
    public void drawGlow(final Graphics graphics, final int posX, final int posY) {
        graphics.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
        graphics.drawImage(this.glowImage, posX, posY, 17);
    }

    /**
     * Runs the player's contact, interaction and attack checks against one other sprite. It is
     * skipped after completion and when either sprite has no action or is the player.
     */
    public void interactWithSprite(final int other) {
        if (this.levelComplete) {
            return;
        }
        if (level.sprites[level.playerIndex].animationId <= 0) {
            return;
        }
        if (other == level.playerIndex) {
            return;
        }
        if (level.sprites[other].animationId <= 0) {
            return;
        }
        this.collideSprites(level.playerIndex, other);
        this.checkSpriteInteraction(level.playerIndex, other);
        this.applyTouchEffect(level.playerIndex, other);
    }

    /**
     * Contact response between the player and one sprite, chosen by characterId. The repeated
     * airborne assignment fires only in moveMode 0 when nothing supports the player. A block later
     * in the pass sets inAir false and onPlatform, which stops later sprites from setting inAir
     * again, so any supporting block wins regardless of order.
     */
    public void collideSprites(final int index, final int other) {
        // Standing on a block: the player must be above its y + 16, and an overlap snaps their y
        // to 3 px above the block's top edge.
        if (level.sprites[other].characterId == 1 && level.sprites[index].positionY < level.sprites[other].positionY + 16 && level.sprites[other].animationId != 0) {
            if (Collision.overlapArea(level.sprites[index].computeAnchors(0), level.sprites[other].computeAnchors(0)) > 0) {
                final int[] bounds = level.sprites[other].computeAnchors(0);
                level.sprites[index].positionY = bounds[1] - 3;
                this.onPlatform = true;
                if (level.sprites[other].animationId == 1 && level.sprites[other].waitCounter == level.sprites[other].waitTicks) {
                    this.groupFlags[level.sprites[other].groupId] = true;
                }
                level.sprites[index].inAir = false;
            }
            else if (Globals.moveMode == 0 && !this.onPlatform && !Globals.hanging && !Globals.pushReady) {
                level.sprites[index].inAir = true;
            }
        }
        else if (((GameScreen.actionFlags & 0xA) != 0x2 && (GameScreen.actionFlags & 0xA) != 0x8) || (level.sprites[other].characterId != 1 && level.sprites[other].characterId != 23) || level.sprites[other].animationId == 0) {
            if (level.sprites[other].characterId == 2) {
                if (Collision.overlapArea(level.sprites[index].computeAnchors(0), level.sprites[other].computeAnchors(0)) > 0) {
                    this.hasPendingTarget = true;
                    this.pendingIndex = other;
                }
                else if (Globals.moveMode == 0 && !this.onPlatform && !Globals.hanging && !Globals.pushReady) {
                    level.sprites[index].inAir = true;
                }
            }
            else {
                // Character 9 hurts only when no knockback or cooldown runs. If the player has
                // passed its x in their facing direction, the push-back grows by the distance.
                // Example: facing 1 at x 120 against x 110 gives 15 + 10 = 25 px.
                if (level.sprites[other].characterId == 9 && level.sprites[index].health > 0 && !Globals.knockedBack && Globals.blockCooldown <= 0 && Globals.cooldown <= 0) {
                    if (Collision.overlapArea(level.sprites[index].computeAnchors(0), level.sprites[other].computeAnchors(0)) > 0) {
                        if ((level.sprites[index].facingSign == 1 && level.sprites[index].positionX > level.sprites[other].positionX) || (level.sprites[index].facingSign == 3 && level.sprites[index].positionX < level.sprites[other].positionX)) {
                            this.applyHitReaction(index, 15 + Math.abs(level.sprites[index].positionX - level.sprites[other].positionX));
                            return;
                        }
                        this.applyHitReaction(index, 15);
                        return;
                    }
                    if (Globals.moveMode == 0 && !this.onPlatform && !Globals.hanging && !Globals.pushReady) {
                        level.sprites[index].inAir = true;
                    }
                    return;
                }
                // Item 13 is picked up only when the player's health is 1 or 2, while 14, 15 and
                // 19 are picked up at any time, but none during an attack. Action 42 then starts
                // the rise handled in updateEntity.
                if (((level.sprites[other].characterId == 13 && level.sprites[index].health < 3 && level.sprites[index].health > 0) || level.sprites[other].characterId == 14 || level.sprites[other].characterId == 15 || level.sprites[other].characterId == 19) && level.sprites[index].animationId != 26) {
                    if (Collision.overlapArea(level.sprites[index].computeAnchors(0), level.sprites[other].computeAnchors(0)) > 0) {
                        if (level.sprites[other].characterId == 13 && level.sprites[other].animationId == 1) {
                            ++level.sprites[index].health;
                        }
                        if (level.sprites[other].characterId == 19) {
                            this.bonusTaken = true;
                        }
                        setSpriteAction(other, (byte)42);
                    }
                    else if (Globals.moveMode == 0 && !this.onPlatform && !Globals.hanging && !Globals.pushReady) {
                        level.sprites[index].inAir = true;
                    }
                }
                else {
                    // Character 3 kills on touch while the player is airborne, on a block or
                    // hanging (action 18). The player's x and the sprite's top are stored in
                    // Globals.landX and Globals.landY.
                    if (level.sprites[other].characterId == 3 && level.sprites[index].life > 0 && !Globals.knockedBack
                            && (level.sprites[index].inAir || this.onPlatform || level.sprites[index].animationId == 18)) {
                        if (Collision.overlapArea(level.sprites[index].computeAnchors(0), level.sprites[other].computeAnchors(0)) > 0) {
                            level.sprites[index].life = -1;
                            level.sprites[index].pauseCounter = 20;
                            level.sprites[index].facing = 0;
                            if (level.sprites[index].animationId != 30) {
                                setSpriteAction(index, (byte)30);
                            }
                            Globals.landX = level.sprites[index].positionX;
                            Globals.landY = level.sprites[other].positionY - level.sprites[other].getHeight();
                            return;
                        }
                        if (Globals.moveMode == 0 && !this.onPlatform && !Globals.hanging && !Globals.pushReady) {
                            level.sprites[index].inAir = true;
                        }
                        return;
                    }
                    if (level.sprites[other].characterId == 23 && level.sprites[other].animationId == 42 && !Globals.knockedBack && Globals.blockCooldown <= 0 && Globals.cooldown <= 0) {
                        if (Collision.overlapArea(level.sprites[index].computeAnchors(0), level.sprites[other].computeAnchors(0)) > 0) {
                            this.applyHitReaction(index, 15);
                            return;
                        }
                        if (Globals.moveMode == 0 && !this.onPlatform && !Globals.hanging && !Globals.pushReady) {
                            level.sprites[index].inAir = true;
                        }
                        return;
                    }
                    if ((level.sprites[other].characterId == 24 || level.sprites[other].characterId == 27) && level.sprites[index].health > 0 && level.sprites[other].animationId == 40
                            && !Globals.knockedBack && Globals.blockCooldown <= 0 && Globals.cooldown <= 0) {
                        if (Collision.overlapArea(level.sprites[index].computeAnchors(1), level.sprites[other].computeAnchors(1)) > 0) {
                            this.applyHitReaction(index, 15);
                            return;
                        }
                        if (Globals.moveMode == 0 && !this.onPlatform && !Globals.hanging && !Globals.pushReady) {
                            level.sprites[index].inAir = true;
                        }
                        return;
                    }
                    // Character 25 hurts only while alive (animation below 40) and while the
                    // player is not attacking.
                    if (level.sprites[other].characterId == 25 && level.sprites[index].animationId != 26 && level.sprites[other].animationId < 40 && level.sprites[index].health > 0
                            && Globals.cooldown <= 0 && !Globals.knockedBack && Globals.blockCooldown <= 0) {
                        if (Collision.overlapArea(level.sprites[index].computeAnchors(0), level.sprites[other].computeAnchors(0)) > 0) {
                            this.applyHitReaction(index, 15);
                            return;
                        }
                        if (Globals.moveMode == 0 && !this.onPlatform && !Globals.hanging && !Globals.pushReady) {
                            level.sprites[index].inAir = true;
                        }
                        return;
                    }
                    if (level.sprites[other].characterId == 26 && level.sprites[index].animationId != 26 && level.sprites[other].animationId == 4 && level.sprites[index].health > 0
                            && level.sprites[other].health > 0 && Globals.cooldown <= 0 && !Globals.knockedBack && Globals.blockCooldown <= 0) {
                        if (Collision.overlapArea(level.sprites[index].computeAnchors(0), level.sprites[other].computeAnchors(0)) > 0) {
                            // A walking character 26 hurts on contact. When the player is on the
                            // side it faces, it also switches to action 24 unless frozen.
                            if (((level.sprites[other].facingSign == 1 && level.sprites[other].positionX < level.sprites[index].positionX)
                                    || (level.sprites[other].facingSign == 3 && level.sprites[other].positionX > level.sprites[index].positionX)) && Globals.freezeTimer <= 0) {
                                setSpriteAction(other, (byte)24);
                            }
                            this.applyHitReaction(index, 15);
                            return;
                        }
                        if (Globals.moveMode == 0 && !this.onPlatform && !Globals.hanging && !Globals.pushReady) {
                            level.sprites[index].inAir = true;
                        }
                        return;
                    }
                    // Touching character 36 opens the message panel with hint 13 and counts as the
                    // bonus. The sprite's action id is zeroed so it stops interacting, and
                    // exitIndex lets the panel's last page hide it through setSpriteAction.
                    if (level.sprites[other].characterId == 36 && level.sprites[other].animationId == 1 && level.sprites[index].animationId != 26 && !Globals.knockedBack) {
                        if (Collision.overlapArea(level.sprites[index].computeAnchors(0), level.sprites[other].computeAnchors(0)) > 0) {
                            this.bonusTaken = true;
                            this.owner.menuVisible = true;
                            if (level.sprites[index].animationId != 2) {
                                setSpriteAction(index, (byte)2);
                            }
                            this.owner.textScroller.setText(GameText.stageHints[13]);
                            this.owner.slideOffset = 0;
                            this.owner.slideAmount = 0;
                            this.owner.selectedIndex = 0;
                            this.lastMessage = GameText.stageHints[13];
                            level.sprites[other].animationId = 0;
                            this.exitIndex = other;
                            return;
                        }
                        if (Globals.moveMode == 0 && !this.onPlatform && !Globals.hanging && !Globals.pushReady) {
                            level.sprites[index].inAir = true;
                        }
                        return;
                    }
                    // During an attack, a door pushes the player back 8 px instead of hurting
                    // them.
                    if (level.sprites[other].characterId == 23 && level.sprites[index].animationId == 26) {
                        if (Collision.overlapArea(level.sprites[index].computeAnchors(0), level.sprites[other].computeAnchors(0)) > 0) {
                            if (level.sprites[index].facingSign == 1) {
                                level.sprites[index].positionX -= 8;
                            }
                            else {
                                level.sprites[index].positionX += 8;
                            }
                        }
                        else if (Globals.moveMode == 0 && !this.onPlatform && !Globals.hanging && !Globals.pushReady) {
                            level.sprites[index].inAir = true;
                        }
                    }
                    else if (Globals.moveMode == 0 && !this.onPlatform && !Globals.hanging && !Globals.pushReady) {
                        level.sprites[index].inAir = true;
                    }
                }
            }
        }
        else if (Collision.overlapArea(level.sprites[index].computeAnchors(0), level.sprites[other].computeAnchors(0)) > 0) {
            this.pushApartSprites(index, other, level.sprites[index].facingSign);
        }
        else if (Globals.moveMode == 0 && !this.onPlatform && !Globals.hanging && !Globals.pushReady) {
            level.sprites[index].inAir = true;
        }
    }

    /**
     * Knocks the player back: hit pose 36, a 5 px lift (or a drop while hanging), knockback flags
     * set and every support flag cleared, then a slide of up to distance px away from the facing
     * side. The player is then freed from any overlapped block and the door, and health drops by
     * one. triggerSpriteEvent(13) runs before the health decrement, so its health check sees the
     * value before the hit.
     */
    public void applyHitReaction(final int index, final int distance) {
        if (level.sprites[index].animationId != 36) {
            setSpriteAction(index, (byte)36);
        }
        if (Globals.moveMode != 2) {
            level.sprites[index].positionY -= 5;
        }
        else {
            level.sprites[index].positionY += 5;
        }
        Globals.moveMode = 127;
        level.sprites[index].inAir = false;
        Globals.knockedBack = true;
        Globals.pushReady = false;
        this.onPlatform = false;
        Globals.hanging = false;
        level.sprites[level.playerIndex].waitCounter = 0;
        int direction;
        if (level.sprites[index].facingSign == 1) {
            direction = 3;
        }
        else {
            direction = 1;
        }
        final int pushed = level.clipMovement(level.sprites[index].computeAnchors(0), direction, distance);
        if (level.sprites[index].facingSign == 1) {
            level.sprites[index].positionX -= pushed;
            level.sprites[index].effectX = level.sprites[index].positionX - GameScreen.camX + 5;
        }
        else {
            level.sprites[index].positionX += pushed;
            level.sprites[index].effectX = level.sprites[index].positionX - GameScreen.camX - 5;
        }
        for (int i = 0; i < GameScreen.contactCount; ++i) {
            if (level.sprites[GameScreen.contactIds[i]].animationId != 0 && level.sprites[index].positionY > level.sprites[GameScreen.contactIds[i]].positionY
                    && Collision.overlapArea(level.sprites[index].computeAnchors(0), level.sprites[GameScreen.contactIds[i]].computeAnchors(0)) > 0) {
                this.pushApartSprites(index, GameScreen.contactIds[i], direction);
                break;
            }
        }
        if (Collision.overlapArea(level.sprites[index].computeAnchors(0), level.sprites[this.doorIndex].computeAnchors(0)) > 0) {
            this.pushApartSprites(index, this.doorIndex, direction);
        }
        level.sprites[index].effectY = level.sprites[index].positionY - GameScreen.camY - 35;
        triggerSpriteEvent(13);
        --level.sprites[index].health;
    }

    /**
     * Moves a sprite clear of another along x, using bounds[0] + bounds[2] as the right edge.
     * Example: for side 1, a box at 100 with width 30 against another at 125 moves left by 130 -
     * 125 + 1 = 6. Afterwards the player's pose is reset and running stops.
     */
    public void pushApartSprites(final int index, final int other, final int side) {
        final int[] bounds = level.sprites[index].computeAnchors(0);
        final int[] otherBounds = level.sprites[other].computeAnchors(0);
        if (side == 1 && bounds[0] + bounds[2] > otherBounds[0]) {
            level.sprites[index].positionX -= bounds[0] + bounds[2] - otherBounds[0] + 1;
        }
        else if (side == 3 && otherBounds[0] + otherBounds[2] > bounds[0]) {
            level.sprites[index].positionX += otherBounds[0] + otherBounds[2] - bounds[0] + 1;
        }
        this.jumpLevel = 0;
        if (Globals.jumpState == 0) {
            if (level.sprites[level.playerIndex].animationId != 2) {
                setSpriteAction(level.playerIndex, (byte)2);
            }
        }
        else if (level.sprites[level.playerIndex].animationId != 8) {
            setSpriteAction(level.playerIndex, (byte)8);
        }
    }

    /**
     * Block and enemy interactions beyond plain contact. Block mode -1 enables climbing (moveMode
     * 1); mode -2 lets the player hang from below or climb over from above; mode -3 arms pushing;
     * idle character 9 is set off. After that, enemies facing the player speed up, and a door in
     * action 1 ends the run when its reach is touched.
     */
    public void checkSpriteInteraction(final int index, final int other) {
        blocks: {
            if (level.sprites[other].characterId == 1 && level.sprites[index].positionY >= level.sprites[other].positionY - 4 && Globals.moveMode < 2 && level.sprites[other].mode == -1) {
                if (Collision.overlapArea(level.sprites[index].computeAnchors(0), level.sprites[other].computeAnchors(1)) > 0) {
                    if (level.sprites[index].animationId == 2) {
                        if (level.sprites[index].facingSign == level.sprites[other].facingSign) {
                            // moveMode 1 is what lets a later key 2 press start climb action 14 in
                            // handlePlayerInput.
                            Globals.moveMode = 1;
                            if (level.sprites[other].animationId == 1 && level.sprites[other].waitCounter == level.sprites[other].waitTicks) {
                                this.groupFlags[level.sprites[other].groupId] = true;
                            }
                        }
                    }
                    else {
                        Globals.moveMode = 0;
                    }
                }
                break blocks;
            }
            if (level.sprites[other].characterId == 1 && level.sprites[other].mode == -2 && level.sprites[index].positionY >= level.sprites[other].positionY && !Globals.hanging) {
                final int[] bounds = level.sprites[level.playerIndex].computeAnchors(0);
                // During a rise (16) or a fall (38), the grab box reaches 15 px ahead so the ledge
                // can be caught.
                if (level.sprites[level.playerIndex].animationId == 16 || level.sprites[level.playerIndex].animationId == 38) {
                    if (level.sprites[level.playerIndex].facingSign == 1) {
                        bounds[0] += 15;
                    }
                    else {
                        bounds[0] -= 15;
                    }
                }
                if (Collision.overlapArea(bounds, level.sprites[other].computeAnchors(1)) > 0 && level.sprites[index].facingSign == level.sprites[other].facingSign && level.sprites[index].animationId != 22
                        && level.sprites[other].animationId == 1) {
                    this.groupFlags[level.sprites[other].groupId] = true;
                    this.startHanging(index, other, level.sprites[other].positionX - (level.sprites[other].getWidth() >> 1) - 6,
                            level.sprites[other].positionX + (level.sprites[other].getWidth() >> 1) + 9, level.sprites[other].positionY + 43);
                    GameScreen.actionFlags = 0;
                    Globals.hanging = true;
                }
                break blocks;
            }
            if (level.sprites[other].characterId == 1 && level.sprites[other].mode == -2 && Globals.moveMode == 0 && level.sprites[index].positionY < level.sprites[other].positionY
                    && level.sprites[index].facingSign != level.sprites[other].facingSign) {
                if (Collision.overlapArea(level.sprites[index].computeAnchors(0), level.sprites[other].computeAnchors(1)) > 0 && !Globals.knockedBack) {
                    this.startClimbOver(1, index, other, level.sprites[other].positionX - (level.sprites[other].getWidth() >> 1) - 5,
                            level.sprites[other].positionX + (level.sprites[other].getWidth() >> 1) + 7, level.sprites[index].positionY + 6);
                }
                break blocks;
            }
            if (level.sprites[other].characterId == 1 && level.sprites[other].mode == -3 && Globals.moveMode == 0 && level.sprites[index].positionY < level.sprites[other].positionY
                    && level.sprites[other].facingSign == level.sprites[index].facingSign) {
                if (Collision.overlapArea(level.sprites[index].computeAnchors(0), level.sprites[other].computeAnchors(1)) > 0) {
                    Globals.pushReady = true;
                }
                break blocks;
            }
            // An idle character 9 that the player overlaps switches to action 40 unless frozen or
            // in cooldown; updateEntity then counts it on to 42.
            if (level.sprites[other].characterId == 9 && Globals.freezeTimer <= 0 && Globals.blockCooldown <= 0 && Globals.cooldown <= 0
                    && Collision.overlapArea(level.sprites[index].computeAnchors(0), level.sprites[other].computeAnchors(1)) > 0 && level.sprites[other].animationId == 1) {
                setSpriteAction(other, (byte)40);
            }
        }
        // An enemy whose facing points at the player, and whose box the player overlaps, switches
        // to speed 6 and stops waiting.
        if ((level.sprites[other].characterId == 25 || level.sprites[other].characterId == 26) && Globals.cooldown <= 0 && Globals.freezeTimer <= 0) {
            if (Globals.blockCooldown <= 0 && Collision.overlapArea(level.sprites[index].computeAnchors(0), level.sprites[other].computeAnchors(1)) > 0
                    && ((level.sprites[index].positionX <= level.sprites[other].positionX && level.sprites[other].facingSign == 3) || (level.sprites[index].positionX >= level.sprites[other].positionX && level.sprites[other].facingSign == 1))) {
                level.sprites[other].speed = 6;
                level.sprites[other].waitCounter = 0;
            }
        }
        // The door's reach is added to its box on its facing side. Touching that area sets life 0
        // and Globals.exiting, which starts the closing fade and a restart through state 40.
        if (level.sprites[other].characterId == 23 && level.sprites[other].animationId == 1 && !Globals.knockedBack && level.sprites[index].animationId != 26) {
            final int[] reach = level.sprites[other].computeAnchors(0);
            if (level.sprites[other].facingSign == 1) {
                reach[2] += level.sprites[other].collider.reach;
            }
            else {
                reach[0] -= level.sprites[other].collider.reach;
                reach[2] += level.sprites[other].collider.reach;
            }
            if (Collision.overlapArea(level.sprites[index].computeAnchors(0), reach) > 0) {
                level.sprites[index].life = 0;
                Globals.exiting = true;
            }
        }
    }

    /**
     * Effect of one overlapped trigger, by its mode. -5 arms pushing, -4 hangs or climbs over a
     * ledge, -3 allows climbing, -2 is the level exit, and -1 shows a one-time hint.
     */
    public void applyTriggerEffect(final HitBox hitBox, final int index, final int triggerIndex) {
        switch (hitBox.mode) {
            case -5: {
                if (level.sprites[index].facingSign == level.triggers[triggerIndex].facing && level.sprites[index].animationId == 2 && !Globals.knockedBack) {
                    Globals.pushReady = true;
                }
                break;
            }
            case -4: {
                if (level.sprites[index].facingSign == level.triggers[triggerIndex].facing) {
                    if (Globals.moveMode == 0 && level.sprites[level.playerIndex].positionY > level.triggers[triggerIndex].y && !Globals.hanging) {
                        Globals.hanging = true;
                        Globals.falling = false;
                        GameScreen.actionFlags = 0;
                        this.startHanging(index, triggerIndex, level.triggers[triggerIndex].x - 12, level.triggers[triggerIndex].x + 8, level.triggers[triggerIndex].y + 36);
                    }
                }
                else {
                    // Facing away from a ledge trigger tries the climb-over instead;
                    // startClimbOver itself checks height and side.
                    this.startClimbOver(0, index, triggerIndex, level.triggers[triggerIndex].x - 12, level.triggers[triggerIndex].x + 6, level.triggers[triggerIndex].y - 17);
                }
                Globals.atLedge = true;
                break;
            }
            case -3: {
                if (level.sprites[index].facingSign == level.triggers[triggerIndex].facing && level.sprites[level.playerIndex].positionY > level.triggers[triggerIndex].y) {
                    Globals.canClimb = true;
                }
                break;
            }
            case -2: {
                if (level.sprites[level.playerIndex].health > 0) {
                    // The exit completes the level when the bonus was taken or the trigger's count
                    // is 0: the stage number is increased and timer restarts from 0, so
                    // updateFadeTransition closes the view. Otherwise the hint for that count is
                    // shown and marked -101, which re-arms when the player leaves.
                    if (!this.levelComplete && (this.bonusTaken || level.triggers[triggerIndex].count == 0)) {
                        ++this.owner.currentStage;
                        this.levelComplete = true;
                        GameScreen.timer = 0;
                        break;
                    }
                    if (!this.bonusTaken && GameText.stageHints[level.triggers[triggerIndex].count] != null && level.triggers[triggerIndex].state == -1
                            && level.sprites[level.playerIndex].inAir && GameScreen.timer == 0 && !Globals.falling) {
                        this.owner.menuVisible = true;
                        if (level.sprites[index].animationId != 2) {
                            setSpriteAction(index, (byte)2);
                        }
                        this.owner.textScroller.setText(GameText.stageHints[level.triggers[triggerIndex].count]);
                        this.owner.slideOffset = 0;
                        this.owner.slideAmount = 0;
                        this.owner.selectedIndex = 0;
                        level.triggers[triggerIndex].state = -101;
                    }
                }
                break;
            }
            case -1: {
                // Shows the hint for this trigger's count once; state -100 keeps it from showing
                // again in checkTriggers.
                if (GameText.stageHints[level.triggers[triggerIndex].count] != null && level.triggers[triggerIndex].state == -1 && level.sprites[level.playerIndex].inAir
                        && GameScreen.timer == 0 && !Globals.falling) {
                    this.owner.menuVisible = true;
                    if (level.sprites[index].animationId != 2) {
                        setSpriteAction(index, (byte)2);
                    }
                    this.owner.textScroller.setText(GameText.stageHints[level.triggers[triggerIndex].count]);
                    this.lastMessage = GameText.stageHints[level.triggers[triggerIndex].count];
                    this.owner.slideOffset = 0;
                    this.owner.slideAmount = 0;
                    this.owner.selectedIndex = 0;
                    level.triggers[triggerIndex].state = -100;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Snaps the player to the hang point on their facing side and starts hang action 18 with
     * moveMode 2. While already hanging, only inAir is cleared.
     */
    public void startHanging(final int index, final int other, final int leftX, final int rightX, final int hangY) {
        if (level.sprites[index].animationId != 18) {
            level.sprites[index].positionY = hangY;
            if (level.sprites[index].facingSign == 1) {
                level.sprites[index].positionX = leftX;
            }
            else {
                level.sprites[index].positionX = rightX;
            }
            setSpriteAction(index, (byte)18);
            Globals.moveMode = 2;
        }
        level.sprites[index].inAir = false;
    }

    /**
     * Places the player on the far side of a ledge. Mode 0 reads a trigger and mode 1 reads a
     * block sprite through the other index. The player has to be on the near side facing away from
     * the ledge; they are then turned around, moved to leftX or rightX, and set to climb action 22
     * with moveMode 3.
     */
    public void startClimbOver(final int mode, final int index, final int other, final int leftX, final int rightX, final int climbY) {
        int toRight = 0;
        int toLeft = 0;
        switch (mode) {
            case 0: {
                if (level.sprites[index].positionY < level.triggers[other].y) {
                    if (level.sprites[index].positionX < level.triggers[other].x && level.sprites[index].facingSign == 3) {
                        toRight = 1;
                        break;
                    }
                    if (level.sprites[index].positionX > level.triggers[other].x && level.sprites[index].facingSign == 1) {
                        toLeft = 1;
                    }
                }
                break;
            }
            case 1: {
                if (level.sprites[index].positionX < level.sprites[other].positionX - (level.sprites[other].getWidth() >> 1) && level.sprites[index].facingSign == 3
                        && level.sprites[other].facingSign == 1) {
                    toRight = 1;
                    break;
                }
                if (level.sprites[index].positionX > level.sprites[other].positionX + (level.sprites[other].getWidth() >> 1) + 7 && level.sprites[index].facingSign == 1
                        && level.sprites[other].facingSign == 3) {
                    toLeft = 1;
                }
                break;
            }
            default: {
                break;
            }
        }
        if (toRight != 0) {
            level.sprites[index].facingSign = 1;
            level.sprites[index].positionX = leftX;
            Globals.moveMode = 3;
        }
        else if (toLeft != 0) {
            level.sprites[index].facingSign = 3;
            level.sprites[index].positionX = rightX;
            Globals.moveMode = 3;
        }
        // This also runs if moveMode was already 3, re-applying the y and the climb pose.
        if (Globals.moveMode == 3) {
            level.sprites[index].positionY = climbY;
            if (level.sprites[index].animationId != 22) {
                setSpriteAction(index, (byte)22);
            }
            GameScreen.actionFlags = 0;
            Globals.jumpState = 0;
            level.sprites[index].inAir = false;
            this.scrollTargetY = level.sprites[level.playerIndex].positionY;
        }
    }

    /**
     * Shows value / 10 + 1 as one or two digits, 20 px left of and 40 px above the sprite on
     * screen. Example: a wait of 40 shows 5, and 99 shows 10, drawn as tens 1 and ones 0. Each
     * digit uses the clip-and-shift method on the 11-cell sheet.
     */
    public void drawDigitsAt(final Graphics graphics, final int value, final int posX, final int posY) {
        int number = value / 10;
        number++;
        if (number / 10 > 0) {
            graphics.setClip(posX - GameScreen.camX - 20, posY - GameScreen.camY - 40, this.digitSheet.getWidth() / 11, this.digitSheet.getHeight());
            graphics.drawImage(this.digitSheet, posX - GameScreen.camX - 20 - this.digitSheet.getWidth() / 11 * (number / 10), posY - GameScreen.camY - 40, 0);
        }
        graphics.setClip(posX - GameScreen.camX - 20 + this.digitSheet.getWidth() / 11, posY - GameScreen.camY - 40, this.digitSheet.getWidth() / 11, this.digitSheet.getHeight());
        graphics.drawImage(this.digitSheet, posX - GameScreen.camX - 20 + this.digitSheet.getWidth() / 11 - this.digitSheet.getWidth() / 11 * (number % 10), posY - GameScreen.camY - 40, 0);
    }

    /**
     * While a timed effect runs, it draws hudDigits[2], [1] and [0] at
     * GameConstants.timerDigitFromRight offsets. The sheet's eleventh cell at x 144 is drawn while
     * the sub-tick is below 5, so it shows for half of every 10 frames.
     */
    public void drawTimeDisplay(final Graphics graphics) {
        if (GameScreen.countdown >= 0) {
            for (int i = 0; i <= 2; ++i) {
                graphics.setClip(KeyMapper.screenWidth - GameConstants.timerDigitFromRight[i], 15, this.digitSheet.getWidth() / 11, this.digitSheet.getHeight());
                graphics.drawImage(this.digitSheet, KeyMapper.screenWidth - GameConstants.timerDigitFromRight[i] - this.digitSheet.getWidth() / 11 * GameScreen.hudDigits[2 - i], 15, 0);
            }
            if (GameScreen.hudDigits[0] < 5) {
                graphics.setClip(144, 15, this.digitSheet.getWidth() / 11, this.digitSheet.getHeight());
                graphics.drawImage(this.digitSheet, 144 - this.digitSheet.getWidth() / 11 * 10, 15, 0);
            }
        }
    }

    /**
     * Paused while the panel is open. Example after item 15: countdown 10 drops to 9 on the first
     * frame and then once every 10 frames, reaching -1 on frame 101. Cooldown falls by one every
     * frame, and freezeTimer by one every 10 frames.
     */
    public void updateTimer() {
        if (!this.owner.menuVisible) {
            if (GameScreen.countdown >= 0) {
                if (GameScreen.hudDigits[0] == 0) {
                    --GameScreen.countdown;
                    GameScreen.hudDigits[2] = GameScreen.countdown % 60 / 10;
                    GameScreen.hudDigits[1] = GameScreen.countdown % 60 % 10;
                }
                if (Globals.cooldown > 0) {
                    --Globals.cooldown;
                }
                if (GameScreen.hudDigits[0] < 9) {
                    ++GameScreen.hudDigits[0];
                }
                else {
                    GameScreen.hudDigits[0] = 0;
                    --Globals.freezeTimer;
                }
            }
            else if (Globals.freezeTimer > 0) {
                Globals.freezeTimer = 0;
            }
        }
    }

    /**
     * Restores every sprite from its base fields through setSpriteAction, so sprites whose base
     * action is 0 start hidden. life is reset to 6 for character 26 and 20 for everything else,
     * since it doubles as a timer. The three marker sprites become collected HUD items in slots 0
     * to 2, and the player starts airborne so gravity settles them. Session flags are cleared and
     * the camera is re-centred.
     */
    public void resetLevel() {
        for (int i = 0; i < level.spriteCount; ++i) {
            level.sprites[i].positionX = level.sprites[i].baseX;
            level.sprites[i].positionY = level.sprites[i].baseY;
            level.sprites[i].animationId = level.sprites[i].animationRequest;
            if (level.sprites[i].characterId == 26) {
                level.sprites[i].life = 6;
            }
            else {
                level.sprites[i].life = 20;
            }
            level.sprites[i].facingSign = level.sprites[i].spriteSet;
            level.sprites[i].facing = level.sprites[i].spriteSet;
            level.sprites[i].health = level.sprites[i].initialHealth;
            level.sprites[i].waitCounter = level.sprites[i].waitTicks;
            level.sprites[i].pauseCounter = 0;
            level.sprites[i].triggered = false;
            level.sprites[i].patrolDistance = 0;
            level.sprites[i].blinking = false;
            level.sprites[i].idleTicks = 0;
            level.sprites[i].sideState = 0;
            level.sprites[i].sleeping = false;
            level.sprites[i].collected = false;
            level.sprites[i].hudSlot = -1;
            setSpriteAction(i, level.sprites[i].animationId);
        }
        for (int i = 0; i < 3; ++i) {
            level.sprites[level.markerIndices[i]].collected = true;
            level.sprites[level.markerIndices[i]].hudSlot = i;
        }
        GameScreen.contactIds = null;
        GameScreen.contactIds = new int[50];
        // The shared movement state is reset through the Globals instance created in loading step
        // 7.
        GameScreen.turnState.reset();
        level.sprites[level.playerIndex].inAir = true;
        level.sprites[level.playerIndex].waitTicks = 40;
        level.sprites[level.playerIndex].waitCounter = 0;
        for (int i = 0; i < this.groupFlags.length; ++i) {
            this.groupFlags[i] = false;
        }
        GameScreen.actionFlags = 0;
        GameScreen.floorY = 512;
        this.focusIndex = -1;
        this.bonusTaken = false;
        this.exitIndex = -1;
        GameScreen.countdown = -1;
        this.owner.menuVisible = false;
        this.owner.fadingOut = false;
        this.owner.slideOffset = 0;
        this.owner.slideAmount = 0;
        this.owner.selectedIndex = 0;
        this.initCamera();
    }

    static {
        // Sizes fixed at class load: one default short for the intro animation, ten HUD slots, six
        // HUD digit entries and fifty contact ids.
        GameScreen.defaultShorts = new short[] { 0 };
        GameScreen.visibleIds = new int[10];
        GameScreen.hudDigits = new int[6];
        GameScreen.contactIds = new int[50];
    }
}
