/*
 * Runs the whole application as one full-screen canvas driven by a frame loop: run() repaints at
 * most once per 100 ms, and each paint() leaves the old state, drains queued keys, enters the
 * requested state, updates it and draws it. States are negative integers in the static
 * currentState and nextState, and handlers request a change either by writing nextState or by
 * returning a value other than -1 from an update method. Key events arrive on the system thread
 * and are buffered in keyQueue until the next paint consumes them. Settings and stage progress are
 * kept in two SaveSlot stores, three SoundPlayer instances carry the music, and drawSlide animates
 * the shared panel used by the help, sound and stage-select screens.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
   private Main midlet;
   Display display;
   /**
    * Recreated by startStage for each stage that starts.
    */
   public static Random random;
   public boolean running;
   /**
    * Volatile because hideNotify and showNotify write it while the run loop thread reads it to
    * decide whether to draw.
    */
   public volatile boolean paused;
   /**
    * Reset to 0 by enterNextState on every state change, and wrapped back to 0 by
    * updateCurrentState after it reaches 2520.
    */
   public static int frameTick;
   /**
    * Shared counter whose meaning depends on the state: the logo counts frames up to 31, the exit
    * screen counts down from 10, and the ending scene starts at -50 to mark the ending page.
    */
   public static int stateTimer;
   public Image logoImage;
   public Image titleImage;
   public Image backImage;
   public Image buttonImage;
   /**
    * How far the title image has slid up during the title scroll, from 0 to 416 in steps of 40.
    */
   public int scrollY;
   /**
    * Title phase: 0 waits for a key with a blinking hint, 1 scrolls the images, and 2 makes
    * updateTitle switch to the menu state -4.
    */
   public byte menuState;
   /**
    * Starts at -2 while currentState starts at -1, so the first paint sees a change and enters the
    * logo state through enterLogo.
    */
   public static int nextState;
   public static int currentState;
   /**
    * State that the system-pause screen (-16) returns to; filled by hideNotify.
    */
   public int savedState;
   public static PackedImageLoader imageLoader;
   public static GameScreen gameScreen;
   public static MenuScreen menuScreen;
   public static SoundPlayer menuMusic;
   public static SoundPlayer stageMusic1;
   public static SoundPlayer stageMusic2;
   public static SaveSlot gameSave;
   public static SaveSlot gameSaveSlot;
   public int loadTotal;
   public int loadCount;
   /**
    * Width in pixels of the filled part of the loading bar, 0 to 148.
    */
   public int loadBar;
   private int keyIndex;
   private int keyCount;
   // queued key events: [0] = 1 for press, 2 for release; [1] = mapped key
   private int[][] keyQueue;
   /**
    * Which answer the quit-stage prompt has highlighted; true means the yes choice.
    */
   public boolean exitPrompt;
   public boolean soundOn;
   /**
    * Set to 1 once menu music has been started, so update methods call play only once instead of
    * every frame; reset to 0 whenever music is stopped.
    */
   public byte musicState;
   /**
    * Volume level 0 to 5; the only persisted sound setting, and 0 also means sound off.
    */
   public byte volume;
   public byte pendingVolume;
   /**
    * True while a GameScreen holds a stage in progress; shared screens use it to draw over the
    * pause menu instead of the main menu and to keep the stage alive across state changes.
    */
   public static boolean stageLoaded;
   private static long lastFrameTime;
   private static long lastTickTime;
   /**
    * Y position of each credit line in the about screen; the loops that set and move them stop one
    * short of the array length.
    */
   public int[] creditLineY;
   public int selectedIndex;
   public int savedIndex;
   public int currentStage;
   public int selectedStage;
   public int[] lanes;
   public static Runtime runtime;
   public static long startTime;
   public Image chaseImage;
   /**
    * Horizontal position of the chase image; it moves from just off the left edge to just past the
    * right edge.
    */
   public int chaseX;
   public int chaseY;
   public TextBlock textScroller;
   public boolean menuVisible;
   public boolean fadingOut;
   /**
    * Half-width of the slide panel, grown to 78 in steps of 20 before the panel opens vertically.
    */
   public int slideOffset;
   /**
    * Vertical half-height of the opened panel, 0 to 30 in steps of 10; key handlers act only once
    * it reaches 30.
    */
   public int slideAmount;
   /**
    * The saved* fields snapshot the slide panel when the pause menu opens over a stage, so the
    * panel can be restored on resume.
    */
   public boolean savedMenuVisible;
   public boolean savedFading;
   public int savedSlideOffset;
   public int savedSlideAmount;
   public Image menuImage;
   /**
    * Number of whole menu tiles that fit across and down the screen, computed in enterPauseMenu.
    */
   public int tileCols;
   public int tileRows;
   /**
    * Highlighted pause menu item, 0 to 3.
    */
   public int menuCursor;
   public boolean yesSelected;
   public boolean resumed;
   public boolean skipIntro;
   public boolean altGameOver;
   public int maxUnlocked;
   /**
    * Row of the sound settings panel with the cursor: 0 edits volume, 1 toggles sound on or off.
    */
   public byte soundSettingsRow;
   /**
    * pendingSoundOn and pendingVolume hold edits that only take effect when key 10 confirms them.
    */
   public boolean pendingSoundOn;
   public Image endImage;
   public boolean showPrologue;
   public BitmapFont textRenderer;
   private Image fontImage;
   private boolean exitConfirmed;

   /**
    * Sets the initial state pair, loads track 0, 1 and 2 into the three players, builds the bitmap
    * font from one image and drops the image reference once the font holds it. It only sets the
    * running flags and does not start a thread.
    */
   public GameCanvas(Main midlet, Display display) {
      this.creditLineY = new int[GameText.creditsLines.length];
      this.lanes = new int[6];
      this.display = display;
      this.midlet = midlet;
      this.currentStage = 0;
      currentState = -1;
      nextState = -2;
      this.keyCount = 0;
      this.keyQueue = new int[5][2];
      imageLoader = new PackedImageLoader();
      this.textScroller = new TextBlock();
      this.textScroller.setBounds(146, 60);
      menuMusic = new SoundPlayer();
      stageMusic1 = new SoundPlayer();
      stageMusic2 = new SoundPlayer();
      menuMusic.load(0, 0);
      stageMusic1.load(1, 0);
      stageMusic2.load(2, 0);
      stageLoaded = false;
      this.musicState = 0;
      this.fontImage = imageLoader.loadImage("word2");
      this.textRenderer = new BitmapFont();
      this.textRenderer.loadFont(this.fontImage, 7, 10);
      this.fontImage = null;
      this.textRenderer.setCharMap(0, 26, 36, GameConstants.punctuation);
      if(runtime == null) {
         runtime = Runtime.getRuntime();
      }

      this.startRunning();
   }

   /**
    * Frees the game screen only when no stage is marked loaded; used just before the application
    * is destroyed.
    */
   public void releaseGame() {
      if(!stageLoaded && gameScreen != null) {
         gameScreen.releaseResources();
         gameScreen = null;
      }

   }

   public void startRunning() {
      this.running = true;
      this.paused = false;
   }

   public void stopRunning() {
      this.running = false;
   }

   /**
    * When sound is on, each player is stopped, closed and replaced by a freshly loaded one at the
    * current volume, and musicState is cleared so the next screen starts music again. During a
    * stage the game's action flags are cleared. nextState is recorded as the state to return to,
    * unless it is already the pause screen -16, so hiding twice keeps the first saved state.
    */
   protected void hideNotify() {
      this.paused = true;
      if(this.soundOn) {
         if(menuMusic != null) {
            menuMusic.stop();
            menuMusic.close();
            menuMusic = new SoundPlayer();
            menuMusic.load(0, 0);
            menuMusic.setVolume(this.volume);
         }

         if(stageMusic1 != null) {
            stageMusic1.stop();
            stageMusic1.close();
            stageMusic1 = new SoundPlayer();
            stageMusic1.load(1, 0);
            stageMusic1.setVolume(this.volume);
         }

         if(stageMusic2 != null) {
            stageMusic2.stop();
            stageMusic2.close();
            stageMusic2 = new SoundPlayer();
            stageMusic2.load(2, 0);
            stageMusic2.setVolume(this.volume);
         }

         this.musicState = 0;
      }

      if(stageLoaded && gameScreen != null) {
         GameScreen.actionFlags = 0;
      }

      if(nextState != -16) {
         this.savedState = nextState;
      }

   }

   /**
    * Switches to the system-pause screen unless still in the logo, where nextState stays -2 until
    * loading begins.
    */
   protected void showNotify() {
      if(nextState != -2) {
         nextState = -16;
      }

      this.paused = false;
   }

   /**
    * While paused the loop keeps spinning without drawing. serviceRepaints forces the queued paint
    * to run before timing continues, except in the exit state -7 where only a repaint is queued.
    * The inner loop yields until 100 ms have passed since the frame started, so frames run at most
    * ten times a second.
    */
   public void run() {
      while(this.running) {
         if(!this.paused) {
            lastFrameTime = System.currentTimeMillis();
            this.repaint();
            if(currentState != -7) {
               this.serviceRepaints();
            }

            while(System.currentTimeMillis() - lastFrameTime < 100L) {
               Thread.yield();
            }
         }
      }

   }

   /**
    * applyState is called before the equality check, so it runs on every frame in which the stage
    * state -5 is requested, not only on entry.
    */
   public void enterNextState() {
      if(nextState == -5 && gameScreen != null) {
         gameScreen.applyState();
      }

      if(nextState == currentState) {
         return;
      }

      // Every state entry restarts the frame counter, so per-state animations keyed on frameTick
      // begin at 0.
      frameTick = 0;
      switch(nextState) {
      case -16:
         this.initPaused();
         break;
      case -15:
         this.initSelect();
         break;
      case -14:
         this.enterConfirm();
         break;
      case -13:
         this.enterPauseMenu();
         break;
      case -12:
         this.enterEnding();
         break;
      case -11:
         this.enterDescription();
         break;
      case -10:
         this.enterSoundSettings();
         break;
      case -9:
         this.initTitle();
         break;
      case -8:
         this.initAbout();
         break;
      case -7:
         this.enterExitScreen();
         break;
      case -6:
         this.clearExitPrompt();
         break;
      case -5:
         this.startStage();
         break;
      case -4:
         menuScreen.init();
         break;
      case -3:
         this.initLoading();
         break;
      case -2:
         this.enterLogo();
         break;
      default:
         break;
      }

      // Recorded after the entry handler, so the handler still sees the previous currentState.
      currentState = nextState;
   }

   /**
    * Each update method returns -1 to stay in its state or a state value to move to; for example
    * updateLoading returns -14, so the next frame enters the confirm screen.
    */
   public void updateCurrentState() {
      int result = -1;
      if(frameTick < 2520) {
         ++frameTick;
      } else {
         frameTick = 0;
      }

      switch(currentState) {
      case -16:
         result = this.updatePaused();
         break;
      case -15:
         result = this.updateSelect();
         break;
      case -14:
         result = this.updateConfirm();
         break;
      case -13:
         result = this.updatePauseMenu();
         break;
      case -12:
         result = this.updateChase();
         break;
      case -11:
         result = this.updateHelp();
         break;
      case -10:
         result = this.updateSoundSettings();
         break;
      case -9:
         result = this.updateTitle();
         break;
      case -8:
         result = this.updateAbout();
         break;
      case -7:
         result = this.updateExit();
         break;
      case -6:
         result = this.updateExitPrompt();
         break;
      case -5:
         result = this.updateStage();
         break;
      case -4:
         result = menuScreen.update();
         break;
      case -3:
         result = this.updateLoading();
         break;
      case -2:
         result = this.updateLogo();
         break;
      default:
         break;
      }

      if(result != -1) {
         nextState = result;
      }

   }

   /**
    * The order matters: leaveState must compare the old currentState with nextState before
    * enterNextState overwrites it. A key handler that changes nextState in this frame is entered
    * immediately without the old state's leave handler running, because leaveState has already
    * run; a change returned by an update is left and entered on the next frame.
    */
   protected void paint(Graphics g) {
      this.leaveState();
      this.handleKeys();
      this.enterNextState();
      this.updateCurrentState();
      // Resets the clip because earlier draws, such as the credits band or pause menu word rows,
      // leave a narrowed clip behind.
      g.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
      switch(currentState) {
      case -16:
         this.drawPaused(g);
         break;
      case -15:
         this.drawSelect(g);
         break;
      case -14:
         this.drawConfirm(g);
         break;
      case -13:
         this.drawPauseMenu(g);
         break;
      case -12:
         this.drawChase(g);
         break;
      case -11:
         this.drawHelp(g);
         break;
      case -10:
         this.drawSoundSettings(g);
         break;
      case -9:
         this.drawTitle(g);
         break;
      case -8:
         this.drawAbout(g);
         break;
      case -7:
         this.drawExitScreen(g);
         break;
      case -6:
         this.drawExitPrompt(g);
         break;
      case -5:
         this.drawStage(g);
         break;
      case -4:
         menuScreen.paint(g);
         break;
      case -3:
         this.drawLoading(g);
         break;
      case -2:
         this.drawLogo(g);
         break;
      default:
         break;
      }

   }

   /**
    * Only some states need cleanup: the ending scene drops cached images, the stage may free the
    * game screen, and the menu gets its onExit call.
    */
   public void leaveState() {
      if(nextState == currentState) {
         return;
      }

      switch(currentState) {
      case -12:
         this.clearCache();
         break;
      case -7:
         this.leaveExitScreen();
         break;
      case -6:
         this.leaveExitPrompt();
         break;
      case -5:
         this.leaveStage();
         break;
      case -4:
         menuScreen.onExit();
         break;
      case -3:
         this.leaveLoading();
         break;
      case -2:
         this.leaveLogo();
         break;
      default:
         break;
      }

   }

   /**
    * Up to five events are queued between frames; further presses or releases are dropped until
    * paint drains the queue. Codes are stored already mapped by KeyMapper.
    */
   public void keyPressed(int keyCode) {
      if(this.keyCount < 5) {
         this.keyQueue[this.keyCount][0] = 1;
         this.keyQueue[this.keyCount++][1] = KeyMapper.mapKeyCode(keyCode);
      }

   }

   public void keyReleased(int keyCode) {
      if(this.keyCount < 5) {
         this.keyQueue[this.keyCount][0] = 2;
         this.keyQueue[this.keyCount++][1] = KeyMapper.mapKeyCode(keyCode);
      }

   }

   /**
    * Presses go to the state's key handler and releases to its release handler. The loading state
    * and unknown states have no case, but keyCount is still reset at the end, so their events are
    * discarded rather than carried into the next state.
    */
   public void handleKeys() {
      this.keyIndex = 0;
      switch(currentState) {
      case -16:
         while(this.keyIndex < this.keyCount) {
            if(this.keyQueue[this.keyIndex][0] == 1) {
               this.handlePausedKey(this.keyQueue[this.keyIndex++][1]);
            } else {
               this.pausedKeyNoop(this.keyQueue[this.keyIndex++][1]);
            }
         }
         break;
      case -15:
         while(this.keyIndex < this.keyCount) {
            if(this.keyQueue[this.keyIndex][0] == 1) {
               this.handleSelectKey(this.keyQueue[this.keyIndex++][1]);
            } else {
               this.selectKeyNoop(this.keyQueue[this.keyIndex++][1]);
            }
         }
         break;
      case -14:
         while(this.keyIndex < this.keyCount) {
            if(this.keyQueue[this.keyIndex][0] == 1) {
               this.handleConfirmKey(this.keyQueue[this.keyIndex++][1]);
            } else {
               this.confirmKeyNoop(this.keyQueue[this.keyIndex++][1]);
            }
         }
         break;
      case -13:
         while(this.keyIndex < this.keyCount) {
            if(this.keyQueue[this.keyIndex][0] == 1) {
               this.handlePauseMenuKey(this.keyQueue[this.keyIndex++][1]);
            } else {
               this.pauseMenuKeyNoop(this.keyQueue[this.keyIndex++][1]);
            }
         }
         break;
      case -12:
         while(this.keyIndex < this.keyCount) {
            if(this.keyQueue[this.keyIndex][0] == 1) {
               this.handleEndKey(this.keyQueue[this.keyIndex++][1]);
            } else {
               this.endKeyNoop(this.keyQueue[this.keyIndex++][1]);
            }
         }
         break;
      case -11:
         while(this.keyIndex < this.keyCount) {
            if(this.keyQueue[this.keyIndex][0] == 1) {
               this.handleHelpKey(this.keyQueue[this.keyIndex++][1]);
            } else {
               this.helpKeyNoop(this.keyQueue[this.keyIndex++][1]);
            }
         }
         break;
      case -10:
         while(this.keyIndex < this.keyCount) {
            if(this.keyQueue[this.keyIndex][0] == 1) {
               this.handleSoundSettingsKey(this.keyQueue[this.keyIndex++][1]);
            } else {
               this.soundSettingsKeyNoop(this.keyQueue[this.keyIndex++][1]);
            }
         }
         break;
      case -9:
         while(this.keyIndex < this.keyCount) {
            if(this.keyQueue[this.keyIndex][0] == 1) {
               this.handleTitleKey(this.keyQueue[this.keyIndex++][1]);
            } else {
               this.titleKeyNoop(this.keyQueue[this.keyIndex++][1]);
            }
         }
         break;
      case -8:
         while(this.keyIndex < this.keyCount) {
            if(this.keyQueue[this.keyIndex][0] == 1) {
               this.handleAboutKey(this.keyQueue[this.keyIndex++][1]);
            } else {
               this.aboutKeyNoop(this.keyQueue[this.keyIndex++][1]);
            }
         }
         break;
      case -7:
         while(this.keyIndex < this.keyCount) {
            if(this.keyQueue[this.keyIndex][0] == 1) {
               this.handleExitScreenKey(this.keyQueue[this.keyIndex++][1]);
            } else {
               this.exitScreenKeyNoop(this.keyQueue[this.keyIndex++][1]);
            }
         }
         break;
      case -6:
         while(this.keyIndex < this.keyCount) {
            if(this.keyQueue[this.keyIndex][0] == 1) {
               this.handleExitKey(this.keyQueue[this.keyIndex++][1]);
            } else {
               this.handleExitKeyNoop(this.keyQueue[this.keyIndex++][1]);
            }
         }
         break;
      case -5:
         while(this.keyIndex < this.keyCount) {
            if(this.keyQueue[this.keyIndex][0] == 1) {
               this.stageKey(this.keyQueue[this.keyIndex++][1]);
            } else {
               this.stageKeyRelease(this.keyQueue[this.keyIndex++][1]);
            }
         }
         break;
      case -4:
         while(this.keyIndex < this.keyCount) {
            if(this.keyQueue[this.keyIndex][0] == 1) {
               menuScreen.handleKey(this.keyQueue[this.keyIndex++][1]);
            } else {
               menuScreen.onRelease(this.keyQueue[this.keyIndex++][1]);
            }
         }
         break;
      case -2:
         while(this.keyIndex < this.keyCount) {
            if(this.keyQueue[this.keyIndex][0] == 1) {
               this.handleKeyNoop(this.keyQueue[this.keyIndex++][1]);
            } else {
               this.handleKeyNoop2(this.keyQueue[this.keyIndex++][1]);
            }
         }
         break;
      default:
         break;
      }

      this.keyCount = 0;
   }

   private void enterLogo() {
      stateTimer = 0;
   }

   /**
    * Loads a new logo image at ticks 0, 10 and 20. The timer advances while it is at most 30, so
    * the 32nd call returns -3 to start loading, about 3.2 seconds at 10 frames per second; a null
    * image also moves straight to loading.
    */
   private int updateLogo() {
      if(stateTimer == 0) {
         this.logoImage = imageLoader.loadImage("Logo1");
      } else if(stateTimer == 10) {
         this.logoImage = imageLoader.loadImage("Logo2");
      } else if(stateTimer == 20) {
         this.logoImage = imageLoader.loadImage("Logo3");
      }

      if(this.logoImage != null && stateTimer <= 30) {
         ++stateTimer;
         return -1;
      } else {
         return -3;
      }
   }

   private void drawLogo(Graphics g) {
      if(this.logoImage == null) {
         return;
      }

      g.setColor(16777215);
      g.fillRect(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
      // Subtraction binds before the shift, so this is (screen size minus image size) / 2,
      // centring the image; anchor 20 is the top-left anchor.
      g.drawImage(this.logoImage, KeyMapper.screenWidth - this.logoImage.getWidth() >> 1, KeyMapper.screenHeight - this.logoImage.getHeight() >> 1, 20);
   }

   private void leaveLogo() {}

   private void handleKeyNoop(int key) {}

   private void handleKeyNoop2(int key) {}

   private void initLoading() {
      // Four matches the number of advanceLoading calls in loadGame, so the bar is full when
      // loading ends.
      this.loadTotal = 4;
      this.loadCount = 0;
      this.loadBar = 0;
   }

   private int updateLoading() {
      // All loading happens inside this single update call before the state moves on.
      this.loadGame();
      return -14;
   }

   private void drawLoading(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
      g.setColor(12303291);
      this.textRenderer.drawText(g, GameText.loadingText, 88, 102, 33);
      g.setColor(16777215);
      g.drawRect(12, 106, 152, 12);

      for(int x = 0; x < this.loadBar; ++x) {
         // x & 63 repeats every 64 pixels, and its distance from 32 times 4 plus 64 gives a grey
         // from 64 to 192; for example x = 0 gives 192 and x = 32 gives 64, so the bar shows a
         // repeating ramp.
         int shade = 64 + (Math.abs(32 - (x & 63)) << 2);
         g.setColor(shade, shade, shade);
         g.fillRect(14 + x, 108, 1, 9);
      }

   }

   private void leaveLoading() {}

   public void advanceLoading() {
      ++this.loadCount;
      // Scales progress to the 148-pixel interior of the bar outline; with loadTotal 4, one step
      // gives 37 pixels and four steps give 148.
      this.loadBar = this.loadCount * 148 / this.loadTotal;
      this.repaint();
   }

   /**
    * The menu and both save stores are created before anything reads them, and the stage read from
    * progress becomes the highest unlocked stage. Slot 1 of the settings store holds one volume
    * byte. When readSlot gives null, sound is turned on at volume 2 and that default is written
    * back. A stored 0 means sound off, and other values are applied to all three players.
    */
   public void loadGame() {
      this.advanceLoading();
      menuScreen = new MenuScreen(this);
      gameSave = new SaveSlot("Game");
      gameSaveSlot = new SaveSlot("SaveGame");
      this.buttonImage = imageLoader.loadImage("aj");
      this.loadProgress();
      this.maxUnlocked = this.currentStage;
      this.advanceLoading();
      byte[] settings = gameSave.readSlot(1);
      if(settings == null) {
         byte[] defaults = new byte[1];
         this.soundOn = true;
         this.volume = 2;
         defaults[0] = this.volume;
         gameSave.writeSlot(1, defaults);
      } else {
         this.volume = settings[0];
         if(this.volume > 0) {
            this.soundOn = true;
            menuMusic.setVolume(this.volume);
            stageMusic1.setVolume(this.volume);
            stageMusic2.setVolume(this.volume);
         } else {
            this.soundOn = false;
         }
      }

      for(int step = 0; step < 2; ++step) {
         this.advanceLoading();
      }

   }

   /**
    * Returns early when a stage is already loaded, so coming back from the pause menu keeps the
    * running stage instead of building a new one.
    */
   private void startStage() {
      if(stageLoaded) {
         return;
      }

      // Any leftover screen is freed before a new GameScreen is built, so only one holds resources
      // at a time.
      random = new Random();
      if(gameScreen != null) {
         gameScreen.releaseResources();
         gameScreen = null;
      }

      gameScreen = new GameScreen(this);
      gameScreen.applyState();
      stageLoaded = true;
   }

   private int updateStage() {
      return gameScreen.tickState();
   }

   private void drawStage(Graphics g) {
      gameScreen.renderState(g);
   }

   /**
    * While stageLoaded is set the game screen survives leaving this state, which lets the pause
    * menu draw it underneath.
    */
   private void leaveStage() {
      if(stageLoaded) {
         return;
      }

      gameScreen.releaseResources();
      gameScreen = null;
   }

   private void stageKey(int key) {
      gameScreen.handleKeyPress(key);
   }

   private void stageKeyRelease(int key) {
      gameScreen.handleKeyRelease(key);
   }

   public void clearExitPrompt() {
      this.exitPrompt = false;
   }

   /**
    * Stops menu music on every frame the prompt is shown.
    */
   public int updateExitPrompt() {
      if(this.soundOn) {
         menuMusic.stop();
         this.musicState = 0;
      }

      return -1;
   }

   public void leaveExitPrompt() {}

   public void drawExitPrompt(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.setColor(11570518);
      // The highlighted answer is drawn with an outline two pixels higher than the plain one.
      if(this.exitPrompt) {
         this.textRenderer.drawText(g, GameText.noLabel, 117, 130, 17);
         this.drawOutlinedText(g, GameText.yesLabel, 58, 128, 65280, 30804, 17);
      } else {
         this.textRenderer.drawText(g, GameText.yesLabel, 58, 130, 17);
         this.drawOutlinedText(g, GameText.noLabel, 117, 128, 65280, 30804, 17);
      }

      g.setColor(15920323);
      this.textRenderer.drawText(g, GameText.exitPrompt, 88, 61, 17);
      Collision.drawSoftkey(g, this.buttonImage, GameText.softkeyLabels[0], 1);
      Collision.drawSoftkey(g, this.buttonImage, GameText.softkeyLabels[1], 2);
   }

   /**
    * Key 3 returns to the pause menu, keys 4 and 6 toggle the highlighted answer, and key 10 acts
    * on it. Choosing yes frees the stage, rewinds menu music and clears stageLoaded before
    * switching to the menu, so later screens treat the game as not running; choosing no returns to
    * the pause menu.
    */
   public void handleExitKey(int key) {
      switch(key) {
      case 3:
         nextState = -13;
         break;
      case 4:
      case 6:
         if(this.exitPrompt) {
            this.exitPrompt = false;
            break;
         }

         this.exitPrompt = true;
         break;
      case 10:
         if(this.exitPrompt) {
            gameScreen.releaseResources();
            gameScreen = null;
            menuMusic.rewind();
            stageLoaded = false;
            nextState = -4;
            break;
         }

         nextState = -13;
         break;
      default:
         break;
      }

   }

   public void handleExitKeyNoop(int key) {}

   private void enterExitScreen() {
      // Ten frames elapse after the exit is confirmed before the application is destroyed.
      stateTimer = 10;
   }

   /**
    * Nothing happens until key 10 sets exitConfirmed; then the timer counts down from 10, and at 0
    * the game is freed, the run loop is told to stop and the midlet is destroyed.
    */
   private int updateExit() {
      if(this.exitConfirmed) {
         if(this.soundOn) {
            menuMusic.stop();
            this.musicState = 0;
         }

         if(stateTimer > 0) {
            --stateTimer;
            if(stateTimer == 0) {
               this.releaseGame();
               this.stopRunning();
               this.midlet.destroyApp(true);
            }
         }
      }

      return -1;
   }

   private void drawExitScreen(Graphics g) {
      // Before confirmation the question and both answers are shown; after it, a closing text is
      // shown while the timer runs.
      if(!this.exitConfirmed) {
         g.setColor(0);
         g.fillRect(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
         this.textRenderer.drawText(g, GameText.exitPrompt, 88, 88, 33);
         this.textRenderer.drawText(g, GameText.yesLabel, 0, 188, 20);
         this.textRenderer.drawText(g, GameText.noLabel, KeyMapper.screenWidth, 188, 24);
      } else {
         g.setColor(0);
         g.fillRect(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
         g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         g.setColor(15920323);
         this.textRenderer.drawText(g, "EXAMPLE GAMES", 88, 96, 33);
         this.textRenderer.drawText(g, GameText.emptyText, 88, 112, 17);
      }

   }

   private void leaveExitScreen() {}

   /**
    * Key 3 cancels back to the menu and key 10 confirms the exit.
    */
   private void handleExitScreenKey(int key) {
      switch(key) {
      case 3:
         nextState = -4;
         break;
      case 10:
         this.exitConfirmed = true;
         break;
      default:
         break;
      }

   }

   private void exitScreenKeyNoop(int key) {}

   private void initAbout() {
      this.fadingOut = false;
      this.menuVisible = true;
      this.slideOffset = 0;
      this.slideAmount = 0;

      for(int line = 0; line < this.creditLineY.length - 1; ++line) {
         // Line n starts at 132 + 20n, just below the visible band, which is clipped to y 80 to
         // 130 and drawn 10 pixels lower.
         this.creditLineY[line] = 142 + 20 * line - 10;
      }

   }

   private int updateAbout() {
      // musicState and stageLoaded keep menu music from restarting every frame or playing over a
      // paused stage.
      if(this.soundOn && this.musicState != 1 && !stageLoaded) {
         menuMusic.play(true);
         this.musicState = 1;
      }

      menuScreen.update();

      // Each line moves up one pixel per frame; once it has passed -16 it jumps to 390, far below
      // the band, so the credits cycle.
      for(int line = 0; line < this.creditLineY.length - 1; ++line) {
         if(this.creditLineY[line] > -16) {
            --this.creditLineY[line];
         } else {
            this.creditLineY[line] = 390;
         }
      }

      // This state never returns a change itself; drawSlide sets nextState once the panel has
      // closed.
      return -1;
   }

   private void drawAbout(Graphics g) {
      g.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      menuScreen.paint(g);
      this.drawSlide(g, this.menuVisible, 0);
      g.setColor(7506840);
      g.setClip(0, 80, KeyMapper.screenWidth, 50);
      // Credits are shown only while the panel is open and not closing.
      if(!this.fadingOut && this.slideOffset > 0) {
         for(int line = 0; line < this.creditLineY.length - 1; ++line) {
            this.textRenderer.drawText(g, GameText.creditsLines[line], 88, 10 + this.creditLineY[line], 17);
         }
      }

      Collision.drawSoftkey(g, this.buttonImage, GameText.softkeyLabels[0], 1);
      Collision.drawSoftkey(g, this.buttonImage, GameText.softkeyLabels[1], 2);
   }

   /**
    * Keys 3 and 10 start closing only when the panel is fully open; drawSlide finishes the close
    * and changes state.
    */
   private void handleAboutKey(int key) {
      switch(key) {
      case 3:
      case 10:
         if(this.slideAmount >= 30) {
            this.fadingOut = true;
         }
         break;
      default:
         break;
      }

   }

   private void aboutKeyNoop(int key) {}

   private void initTitle() {
      stateTimer = 0;
      this.scrollY = 0;
      this.menuState = 0;
      this.logoImage = null;
      // The logo reference is cleared before reloading so the old image can be freed first.
      this.logoImage = imageLoader.loadImage(GameConstants.titleKey);
      this.titleImage = imageLoader.loadImage(GameConstants.menuSpriteNames[0]);
      this.backImage = imageLoader.loadImage(GameConstants.menuSpriteNames[1]);
   }

   /**
    * Once the title scroll ends (menuState 2) the menu state is requested; before any key,
    * stateTimer cycles 0 to 10 to drive the blinking hint.
    */
   private int updateTitle() {
      if(this.soundOn && this.musicState != 1) {
         menuMusic.play(true);
         this.musicState = 1;
      }

      if(this.menuState == 2) {
         return -4;
      }

      if(this.menuState == 0) {
         if(stateTimer < 10) {
            ++stateTimer;
         } else {
            stateTimer = 0;
         }
      }

      return -1;
   }

   private void drawTitle(Graphics g) {
      g.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
      if(this.menuState == 0) {
         if(this.logoImage != null) {
            g.drawImage(this.logoImage, KeyMapper.screenWidth - this.logoImage.getWidth() >> 1, KeyMapper.screenHeight - this.logoImage.getHeight() >> 1, 20);
         }

         // The hint shows for 5 of every 11 frames.
         if(stateTimer < 5 && GameText.pressAnyKeyText != null) {
            Collision.drawHint(g, GameText.pressAnyKeyText, 100, 170);
         }
      } else if(this.menuState == 1) {
         g.drawImage(this.backImage, 0, 0, 20);
         // The logo is clipped to the area above the rising title image, and the title image is
         // drawn from screenHeight - scrollY downward, so it appears to push the logo up.
         g.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight - this.scrollY);
         g.drawImage(this.logoImage, 0, 0, 20);
         g.setClip(0, KeyMapper.screenHeight - this.scrollY, KeyMapper.screenWidth, KeyMapper.screenHeight);
         g.drawImage(this.titleImage, KeyMapper.screenWidth - this.titleImage.getWidth() >> 1, KeyMapper.screenHeight - this.scrollY, 20);
         // The scroll advances in the draw method, not in the update; it takes 10 steps of 40 to
         // reach 400, then one step clamped to 416, and the next frame moves menuState to 2.
         if(this.scrollY < 416) {
            if(416 - this.scrollY >= 40) {
               this.scrollY += 40;
            } else {
               this.scrollY = 416;
            }
         } else {
            ++this.menuState;
         }
      }

   }

   /**
    * Any mapped key value other than -1 starts the scroll.
    */
   private void handleTitleKey(int key) {
      if(key != -1) {
         this.menuState = 1;
      }

   }

   private void titleKeyNoop(int key) {}

   public void enterDescription() {
      this.fadingOut = false;
      this.menuVisible = true;
      this.slideOffset = 0;
      this.slideAmount = 0;
      this.selectedIndex = 0;
      // selectedIndex is the page of this text that the panel shows.
      this.textScroller.setText(GameText.gameDescription);
   }

   public int updateHelp() {
      if(this.soundOn && this.musicState != 1 && !stageLoaded) {
         menuMusic.play(true);
         this.musicState = 1;
      }

      // The menu background keeps animating only when no stage is paused underneath.
      if(!stageLoaded) {
         menuScreen.update();
      }

      return -1;
   }

   /**
    * drawPauseMenu also draws the game screen, so with a stage loaded the help appears over the
    * paused game.
    */
   public void drawHelp(Graphics g) {
      if(!stageLoaded) {
         menuScreen.paint(g);
      } else {
         this.drawPauseMenu(g);
      }

      g.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
      this.drawSlide(g, this.menuVisible, 0);
      Collision.drawSoftkey(g, this.buttonImage, GameText.softkeyLabels[0], 1);
      Collision.drawSoftkey(g, this.buttonImage, GameText.softkeyLabels[1], 2);
   }

   public void handleHelpKey(int key) {
      switch(key) {
      case 2:
         if(!this.fadingOut && this.textScroller != null && this.slideAmount >= 30) {
            // Steps back with wraparound by adding count - 1 instead of subtracting 1, which keeps
            // the value non-negative; with 4 lines, index 0 becomes 3.
            this.selectedIndex = (this.selectedIndex + (this.textScroller.getLineCount() - 1)) % this.textScroller.getLineCount();
         }
         break;
      case 3:
      case 10:
         if(this.slideAmount >= 30) {
            this.fadingOut = true;
         }
         break;
      case 8:
         if(!this.fadingOut && this.textScroller != null && this.slideAmount >= 30) {
            // Steps forward with wraparound; with 4 lines, index 3 becomes 0.
            this.selectedIndex = (this.selectedIndex + 1) % this.textScroller.getLineCount();
         }
         break;
      default:
         break;
      }

   }

   public void helpKeyNoop(int key) {}

   /**
    * Copies the live settings into the pending ones, so closing with key 3 discards any edits.
    */
   public void enterSoundSettings() {
      this.fadingOut = false;
      this.menuVisible = true;
      this.slideOffset = 0;
      this.slideAmount = 0;
      this.soundSettingsRow = 0;
      this.pendingSoundOn = this.soundOn;
      this.pendingVolume = this.volume;
   }

   public int updateSoundSettings() {
      // Menu music is stopped and rewound every frame here, so it restarts from the start when
      // another screen plays it again.
      if(this.soundOn) {
         menuMusic.stop();
         menuMusic.rewind();
         this.musicState = 0;
      }

      if(!stageLoaded) {
         menuScreen.update();
      }

      return -1;
   }

   public void drawSoundSettings(Graphics g) {
      g.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
      if(!stageLoaded) {
         menuScreen.paint(g);
      } else {
         this.drawPauseMenu(g);
      }

      g.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
      this.drawSlide(g, this.menuVisible, 0);
      if(this.slideAmount >= 30) {
         g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         if(this.soundSettingsRow == 0) {
            // Row positions follow the panel height; with slideAmount 30 the volume row is at y 86
            // and the on/off row at y 116.
            Collision.drawMarker(g, 10, 106 - (this.slideAmount >> 1) - 10 + 5, 1);
         } else {
            Collision.drawMarker(g, 10, 106 - (this.slideAmount >> 1) + 20 + 5, 1);
         }

         g.setColor(30804);
         this.textRenderer.drawText(g, GameText.soundOptions[1], 28, 106 - (this.slideAmount >> 1) - 10 + 5, 0);
         this.textRenderer.drawText(g, GameText.soundOptions[2], 28, 106 - (this.slideAmount >> 1) + 20 + 5, 0);
         if(this.pendingSoundOn) {
            this.drawOutlinedText(g, GameText.soundOptions[3], 78, 106 - (this.slideAmount >> 1) + 20 + 5, 65280, 30804, 0);
            g.setColor(30804);
            this.textRenderer.drawText(g, GameText.soundOptions[4], 123, 106 - (this.slideAmount >> 1) + 20 + 5, 0);
         } else {
            g.setColor(30804);
            this.textRenderer.drawText(g, GameText.soundOptions[3], 78, 106 - (this.slideAmount >> 1) + 20 + 5, 0);
            this.drawOutlinedText(g, GameText.soundOptions[4], 123, 106 - (this.slideAmount >> 1) + 20 + 5, 65280, 30804, 0);
         }

         // Five boxes 15 pixels apart starting at x 83; a box is filled when its index is below
         // the pending volume, so volume 2 fills the first two.
         for(int level = 0; level < 5; ++level) {
            g.setColor(6035026);
            g.drawRect(53 + 15 * level + 30, 106 - (this.slideAmount >> 1) - 10 + 5, 10, 15);
            if(level < this.pendingVolume) {
               g.setColor(10692498);
               g.fillRect(55 + 15 * level + 30, 108 - (this.slideAmount >> 1) - 10 + 5, 7, 12);
            }
         }
      }

      Collision.drawSoftkey(g, this.buttonImage, GameText.softkeyLabels[0], 1);
      Collision.drawSoftkey(g, this.buttonImage, GameText.softkeyLabels[1], 2);
   }

   /**
    * Draws the text at the eight surrounding one-pixel offsets in the outline colour, then once in
    * the centre in the text colour. It uses the Graphics font, not the bitmap font.
    */
   public void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor, int anchor) {
      g.setColor(outlineColor);
      g.drawString(text, x - 1, y - 1, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x + 1, y - 1, anchor);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x - 1, y + 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.drawString(text, x + 1, y + 1, anchor);
      g.setColor(textColor);
      g.drawString(text, x, y, anchor);
   }

   public void handleSoundSettingsKey(int key) {
      switch(key) {
      case 2:
         // Keys 2 and 8 move between the two rows, and keys 4 and 6 change the value in the
         // current row, all only when the panel is fully open.
         if(this.slideAmount >= 30 && this.soundSettingsRow == 1) {
            this.soundSettingsRow = 0;
         }
         break;
      case 3:
         if(this.slideAmount >= 30) {
            this.fadingOut = true;
         }
         break;
      case 4:
         if(this.slideAmount >= 30) {
            if(this.soundSettingsRow == 1) {
               if(!this.pendingSoundOn) {
                  this.pendingSoundOn = true;
               }
               break;
            }

            // Volume is kept within 0 to 5 by the checks on keys 4 and 6.
            if(this.pendingVolume > 0) {
               --this.pendingVolume;
            }
         }
         break;
      case 6:
         if(this.slideAmount >= 30) {
            if(this.soundSettingsRow == 1) {
               if(this.pendingSoundOn) {
                  this.pendingSoundOn = false;
               }
               break;
            }

            if(this.pendingVolume < 5) {
               ++this.pendingVolume;
            }
         }
         break;
      case 8:
         if(this.slideAmount >= 30 && this.soundSettingsRow == 0) {
            this.soundSettingsRow = 1;
         }
         break;
      case 10:
         // Confirming applies the pending values; volume 0 forces sound off whatever the on/off
         // choice was. Only the volume byte is written to slot 1, so on the next start sound is on
         // exactly when the saved volume is above 0.
         if(this.slideAmount >= 30) {
            this.volume = this.pendingVolume;
            if(this.volume > 0) {
               this.soundOn = this.pendingSoundOn;
               menuMusic.setVolume(this.volume);
               stageMusic1.setVolume(this.volume);
               stageMusic2.setVolume(this.volume);
            } else {
               this.soundOn = false;
               this.musicState = 0;
            }

            byte[] settings = new byte[1];
            settings[0] = this.volume;
            gameSave.writeSlot(1, settings);
            this.fadingOut = true;
         }
         break;
      default:
         break;
      }

   }

   public void soundSettingsKeyNoop(int key) {}

   /**
    * The panel's open and close animation advances inside this draw call, one step per frame.
    * Opening takes four steps of 20 to widen to 78 (the last clamped), then three steps of 10 to
    * open to 30. Closing runs in reverse. When fully closed, mode 0 requests the menu or the pause
    * menu depending on stageLoaded, and other modes reset SlidePanel.state.
    */
   public void drawSlide(Graphics g, boolean visible, int mode) {
      g.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
      if(visible) {
         if(!this.fadingOut) {
            if(this.slideOffset < 78) {
               this.slideOffset += 20;
               if(this.slideOffset > 78) {
                  this.slideOffset = 78;
               }
            } else if(this.slideAmount < 30) {
               this.slideAmount += 10;
            }
         } else if(this.slideAmount > 0) {
            this.slideAmount -= 10;
         } else if(this.slideOffset > 0) {
            this.slideOffset -= 20;
            if(this.slideOffset < 0) {
               this.slideOffset = 0;
            }
         } else {
            this.menuVisible = false;
            this.fadingOut = false;
            if(mode == 0) {
               if(!stageLoaded) {
                  nextState = -4;
               } else {
                  nextState = -13;
               }
            } else {
               SlidePanel.state = 0;
            }
         }

         g.setColor(30804);
         // Four 2-pixel bars start at the centre around x 84 to 93 and spread left and right by
         // slideOffset and up and down by slideAmount.
         g.fillRect(84 - this.slideOffset, 104 - this.slideAmount, 5 + this.slideOffset, 2);
         g.fillRect(84 - this.slideOffset, 106 + this.slideAmount, 5 + this.slideOffset, 2);
         g.fillRect(88, 104 - this.slideAmount, 5 + this.slideOffset, 2);
         g.fillRect(88, 106 + this.slideAmount, 5 + this.slideOffset, 2);
         if(this.slideOffset >= 30) {
            g.setColor(0);
            // Blanks the panel interior; with offset 78 and amount 30 this fills x 6, y 76, width
            // 164, height 60.
            g.fillRect(84 - this.slideOffset, 106 - this.slideAmount, (this.slideOffset << 1) + 8, this.slideAmount << 1);
         }

         // Text is drawn only when the requested state is the stage or help state, which is the
         // case while help is showing because nextState equals currentState.
         if(this.slideAmount >= 30 && (nextState == -5 || nextState == -11)) {
            this.textScroller.paintPageCentered(g, 88 - this.slideOffset, 106 - this.slideAmount, 6123626, this.selectedIndex);
            if(mode == 0) {
               Collision.drawArrow(g, 156, 83, 0);
               Collision.drawArrow(g, 156, 123, 1);
            } else if(mode == 2) {
               Collision.drawArrow(g, 156, 123, 1);
            }
         }
      }

   }

   /**
    * If a slide panel is open over the stage, it is saved so resuming can restore it; slideAmount
    * above 0 marks it open. The menu tile image is loaded once and kept.
    */
   private void enterPauseMenu() {
      if(this.slideAmount > 0) {
         this.savedFading = this.fadingOut;
         this.savedMenuVisible = this.menuVisible;
         this.savedSlideOffset = this.slideOffset;
         this.savedSlideAmount = this.slideAmount;
         this.savedIndex = this.selectedIndex;
      }

      if(this.menuImage == null) {
         this.menuImage = imageLoader.loadImage("caidan2");
      }

      this.tileCols = KeyMapper.screenWidth / this.menuImage.getWidth();
      this.tileRows = KeyMapper.screenHeight / this.menuImage.getHeight();
   }

   private int updatePauseMenu() {
      // Stage music is stopped on each frame the pause menu is shown.
      if(this.soundOn) {
         stageMusic1.stop();
         stageMusic2.stop();
         this.musicState = 0;
      }

      return -1;
   }

   public void drawPauseMenu(Graphics g) {
      if(gameScreen != null) {
         gameScreen.renderState(g);
      }

      g.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);

      // Four tile columns start at x 24, and one extra row covers any partial tile left at the
      // bottom.
      for(int col = 0; col < 4; ++col) {
         for(int row = 0; row < this.tileRows + 1; ++row) {
            g.drawImage(this.menuImage, 24 + col * this.menuImage.getWidth(), row * this.menuImage.getHeight(), 0);
         }
      }

      g.setColor(16777215);
      // The highlight bar sits behind item n at y 64 + 20n, one word row high.
      int cursorY = 64 + 20 * this.menuCursor;
      g.fillRect(24, cursorY, 128, MenuScreen.wordImage.getHeight() / 7);

      // each menu entry is one seventh of the word strip image
      for(int item = 0; item < GameConstants.pauseMenuWordRows.length; ++item) {
         // The clip keeps only one band, and the strip is shifted up by the item's row index times
         // the band height, so the wanted row lands in that band.
         g.setClip(KeyMapper.screenWidth - MenuScreen.wordImage.getWidth() >> 1, 64 + 20 * item, MenuScreen.wordImage.getWidth(), MenuScreen.wordImage.getHeight() / 7);
         g.drawImage(MenuScreen.wordImage, KeyMapper.screenWidth - MenuScreen.wordImage.getWidth() >> 1, 64 + 20 * item - GameConstants.pauseMenuWordRows[item] * MenuScreen.wordImage.getHeight() / 7, 0);
      }

      Collision.drawSoftkey(g, this.buttonImage, GameText.softkeyLabels[0], 1);
      Collision.drawSoftkey(g, this.buttonImage, GameText.softkeyLabels[1], 2);
   }

   /**
    * Key 3 and item 0 both resume: the overlay is shown, action flags are cleared, and any saved
    * panel is restored with the game's last message as its text. savedSlideOffset is then zeroed,
    * so the snapshot is restored only once. Items 1 to 3 open help, sound settings and the quit
    * prompt.
    */
   private void handlePauseMenuKey(int key) {
      switch(key) {
      case 2:
         if(this.menuCursor > 0) {
            --this.menuCursor;
         }
         break;
      case 3:
         GameScreen.overlayVisible = true;
         GameScreen.actionFlags = 0;
         if(this.savedSlideOffset > 0) {
            this.fadingOut = this.savedFading;
            this.menuVisible = this.savedMenuVisible;
            this.slideOffset = this.savedSlideOffset;
            this.slideAmount = this.savedSlideAmount;
            this.selectedIndex = this.savedIndex;
            this.textScroller.setText(gameScreen.lastMessage);
            this.savedSlideOffset = 0;
         }

         nextState = -5;
         break;
      case 8:
         if(this.menuCursor < 3) {
            ++this.menuCursor;
         }
         break;
      case 10:
         switch(this.menuCursor) {
         case 0:
            GameScreen.overlayVisible = true;
            GameScreen.actionFlags = 0;
            if(this.savedSlideOffset > 0) {
               this.fadingOut = this.savedFading;
               this.menuVisible = this.savedMenuVisible;
               this.slideOffset = this.savedSlideOffset;
               this.slideAmount = this.savedSlideAmount;
               this.selectedIndex = this.savedIndex;
               this.textScroller.setText(gameScreen.lastMessage);
               this.savedSlideOffset = 0;
            }

            nextState = -5;
            break;
         case 1:
            nextState = -11;
            break;
         case 2:
            nextState = -10;
            break;
         case 3:
            nextState = -6;
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

   }

   private void pauseMenuKeyNoop(int key) {}

   /**
    * This scene has three forms. If a stage was loaded, it is freed first, and progress is saved
    * when the current stage goes beyond the best so far and is below 7. Stages 0 to 6 without
    * skipIntro play the chase before the stage. Stages above 6 show the ending page, with
    * stateTimer -50 marking that page. Otherwise one of two game-over images is shown.
    */
   public void enterEnding() {
      if(stageLoaded) {
         gameScreen.releaseResources();
         gameScreen = null;
         menuMusic.rewind();
         stageLoaded = false;
         if(this.maxUnlocked < this.currentStage && this.currentStage < 7) {
            this.saveProgress();
            this.maxUnlocked = this.currentStage;
         }
      }

      if(this.currentStage <= 6 && !this.skipIntro) {
         if(this.backImage == null) {
            this.backImage = imageLoader.loadImage(GameConstants.menuSpriteNames[1]);
         }

         MenuScreen.currentItem = 5;
         this.chaseImage = imageLoader.loadImage("mache");
         // The chase image starts one width off the left edge; anchor 36 places it by its
         // bottom-left corner at y 188.
         this.chaseX = -this.chaseImage.getWidth();
         this.chaseY = 188;
      } else if(this.currentStage > 6) {
         this.endImage = imageLoader.loadImage("jieju");
         this.backImage = imageLoader.loadImage("gameover");
         this.selectedIndex = 0;
         stateTimer = -50;
         this.textScroller.setText(GameText.endingText);
      } else {
         stateTimer = 0;
         if(this.altGameOver) {
            this.backImage = imageLoader.loadImage("gameover1");
         } else {
            this.backImage = imageLoader.loadImage("gameover");
         }
      }

   }

   /**
    * Writes the current stage as a 4-byte big-endian int into slot 3 of the progress store.
    */
   public void saveProgress() {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         out.writeInt(this.currentStage);
         out.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      byte[] data = buffer.toByteArray();
      gameSaveSlot.writeSlot(3, data);
   }

   /**
    * A missing record means stage 0; if reading fails, currentStage keeps its previous value.
    */
   public void loadProgress() {
      byte[] data = gameSaveSlot.readSlot(3);
      if(data != null) {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

         try {
            this.currentStage = in.readInt();
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else {
         this.currentStage = 0;
      }

   }

   /**
    * Runs when the chase or ending scene is left, dropping the menu frames, items and chase image
    * it used.
    */
   public void clearCache() {
      MenuScreen.frameSet = null;
      MenuScreen.items = null;
      this.chaseImage = null;
   }

   private int updateChase() {
      // All three tracks are stopped and rewound on every frame of this scene.
      if(this.soundOn) {
         stageMusic2.stop();
         stageMusic2.rewind();
         stageMusic1.stop();
         stageMusic1.rewind();
         menuMusic.stop();
         menuMusic.rewind();
         this.musicState = 0;
      }

      if(this.currentStage <= 6 && !this.skipIntro) {
         if(MenuScreen.items != null) {
            // Items play in turn from index 5 down: an item showing animation 42 is switched to
            // 41, and once its animationId is 0 the next lower item becomes current, until
            // currentItem reaches -1.
            if(MenuScreen.currentItem > -1) {
               if(MenuScreen.items[MenuScreen.currentItem].animationId == 42) {
                  MenuScreen.items[MenuScreen.currentItem].startAnimation(41);
                  MenuScreen.items[MenuScreen.currentItem].animationId = 41;
               }

               if(MenuScreen.items[MenuScreen.currentItem].animationId == 0) {
                  --MenuScreen.currentItem;
               }
            }

            for(int item = 0; item < 6; ++item) {
               MenuScreen.items[item].update();
            }
         }

         // Moves 20 pixels per frame and is clamped to one image width past the right edge; for
         // example, a 40-pixel image on a 176-pixel screen stops at x 216.
         if(this.chaseX < KeyMapper.screenWidth + this.chaseImage.getWidth()) {
            this.chaseX += 20;
         }

         if(this.chaseX > KeyMapper.screenWidth + this.chaseImage.getWidth()) {
            this.chaseX = KeyMapper.screenWidth + this.chaseImage.getWidth();
         }

         // The stage starts only after the image has left the screen and, when items exist, after
         // every item has finished.
         if(MenuScreen.items != null) {
            if(this.chaseX == KeyMapper.screenWidth + this.chaseImage.getWidth() && MenuScreen.currentItem <= -1) {
               nextState = -5;
            }
         } else if(this.chaseX == KeyMapper.screenWidth + this.chaseImage.getWidth()) {
            nextState = -5;
         }
      } else if(stateTimer < 50) {
         ++stateTimer;
      } else {
         this.backImage = null;
         nextState = -4;
      }

      return -1;
   }

   private void drawChase(Graphics g) {
      g.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
      // A negative timer selects the ending page with its text; from 0 on, the background image is
      // shown.
      if(stateTimer >= 0) {
         if(this.backImage != null) {
            g.drawImage(this.backImage, KeyMapper.screenWidth - this.backImage.getWidth() >> 1, KeyMapper.screenHeight - this.backImage.getHeight() >> 1, 20);
         }
      } else {
         if(this.endImage != null) {
            g.drawImage(this.endImage, KeyMapper.screenWidth - this.endImage.getWidth() >> 1, KeyMapper.screenHeight - this.endImage.getHeight() >> 1, 20);
         }

         this.textScroller.paintPageCentered(g, 15, 106, 16777215, this.selectedIndex);
      }

      if(this.currentStage <= 6 && !this.skipIntro) {
         if(MenuScreen.items != null) {
            for(int item = 0; item < 6; ++item) {
               MenuScreen.items[item].paint(g, 0, 0);
            }
         }

         g.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
         g.drawImage(this.chaseImage, this.chaseX, this.chaseY, 36);
      }

   }

   /**
    * Only the ending and game-over forms react to keys. A key on the ending page jumps to the
    * game-over image, and a key after that sets the timer to 50, so the next update leaves.
    */
   private void handleEndKey(int key) {
      if(key != -1 && (this.currentStage > 6 || this.skipIntro)) {
         if(stateTimer < 0) {
            stateTimer = 0;
         } else {
            stateTimer = 50;
         }
      }

   }

   private void endKeyNoop(int key) {}

   private void enterConfirm() {
      // Yes is preselected each time the question is shown.
      this.yesSelected = true;
   }

   /**
    * This state never changes itself; only key 10 leaves it.
    */
   private int updateConfirm() {
      return -1;
   }

   private void drawConfirm(Graphics g) {
      g.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.setColor(16777215);
      this.textRenderer.drawText(g, GameText.soundOptions[0], 88, 84, 17);
      this.textRenderer.drawText(g, GameText.yesLabel, 88, 104, 17);
      this.textRenderer.drawText(g, GameText.noLabel, 88, 124, 17);
      if(!this.yesSelected) {
         Collision.drawMarker(g, 58, 124, 1);
      } else {
         Collision.drawMarker(g, 58, 104, 1);
      }

      Collision.drawSoftkey(g, this.buttonImage, GameText.softkeyLabels[0], 1);
   }

   /**
    * Keys 2 and 8 pick yes or no. Key 10 applies the choice only when the saved volume is above 0,
    * so volume 0 keeps sound off, and then moves to the title.
    */
   private void handleConfirmKey(int key) {
      switch(key) {
      case 2:
         if(!this.yesSelected) {
            this.yesSelected = true;
         }
         break;
      case 8:
         if(this.yesSelected) {
            this.yesSelected = false;
         }
         break;
      case 10:
         if(this.volume > 0) {
            this.soundOn = this.yesSelected;
         }

         nextState = -9;
         break;
      default:
         break;
      }

   }

   private void confirmKeyNoop(int key) {}

   private void initSelect() {
      this.fadingOut = false;
      this.menuVisible = true;
      this.slideOffset = 0;
      this.slideAmount = 0;
      // Selection starts at stage 0 each time, not at the last one played.
      this.selectedStage = 0;
   }

   private int updateSelect() {
      if(this.soundOn && this.musicState != 1 && !stageLoaded) {
         menuMusic.play(true);
         this.musicState = 1;
      }

      if(!stageLoaded) {
         menuScreen.update();
      }

      return -1;
   }

   public void drawSelect(Graphics g) {
      g.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
      if(!stageLoaded) {
         menuScreen.paint(g);
      } else {
         this.drawPauseMenu(g);
      }

      g.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
      this.drawSlide(g, this.menuVisible, 0);
      if(this.slideAmount >= 30) {
         // Seven boxes 15 pixels apart: unlocked stages are filled in the dim colour and the
         // selected stage in the bright one; locked stages stay as outlines.
         for(int stage = 0; stage < 7; ++stage) {
            g.setColor(6035026);
            g.drawRect(38 + 15 * stage, 106 - (this.slideAmount >> 1) - 10 + 5, 8, 8);
            if(stage <= this.maxUnlocked && stage != this.selectedStage) {
               g.fillRect(40 + 15 * stage, 108 - (this.slideAmount >> 1) - 10 + 5, 5, 5);
            }

            if(stage == this.selectedStage) {
               g.setColor(10692498);
               g.fillRect(40 + 15 * stage, 108 - (this.slideAmount >> 1) - 10 + 5, 5, 5);
            }
         }

         g.setColor(30804);
         this.textRenderer.drawText(g, GameText.stageNames[this.selectedStage], 88, 109, 17);
      }

      Collision.drawSoftkey(g, this.buttonImage, GameText.softkeyLabels[0], 1);
      Collision.drawSoftkey(g, this.buttonImage, GameText.softkeyLabels[1], 2);
   }

   private void handleSelectKey(int key) {
      switch(key) {
      case 3:
         if(this.slideAmount >= 30) {
            this.fadingOut = true;
         }
         break;
      case 4:
         // Keys 4 and 6 keep the selection within 0 to maxUnlocked, so locked stages can't be
         // chosen.
         if(this.slideAmount >= 30 && this.selectedStage > 0) {
            --this.selectedStage;
         }
         break;
      case 6:
         if(this.slideAmount >= 30 && this.selectedStage < this.maxUnlocked) {
            ++this.selectedStage;
         }
         break;
      case 10:
         if(this.slideAmount >= 30 && this.selectedStage <= this.maxUnlocked) {
            this.resumed = false;
            // Chosen stages go through the transition scene -12, which plays the chase and then
            // requests the stage.
            this.currentStage = this.selectedStage;
            nextState = -12;
         }
         break;
      default:
         break;
      }

   }

   private void selectKeyNoop(int key) {}

   private void initPaused() {}

   private int updatePaused() {
      return -1;
   }

   /**
    * Shown after the application returns from being hidden, until the player presses key 10.
    */
   public void drawPaused(Graphics g) {
      g.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
      this.textRenderer.drawText(g, GameText.pressLeftSoftkeyText, 88, 89, 17);
      this.textRenderer.drawText(g, GameText.resumeText, 88, 109, 17);
   }

   /**
    * Key 10 returns to the state saved by hideNotify; for a stage that is -5, and because
    * stageLoaded stayed set, startStage keeps the existing stage.
    */
   private void handlePausedKey(int key) {
      switch(key) {
      case 10:
         nextState = this.savedState;
         break;
      default:
         break;
      }

   }

   private void pausedKeyNoop(int key) {}
}
