/*
 * Runs the whole game on one canvas as a frame-driven state machine. run() requests a repaint and
 * waits for it to finish; paint() then dispatches on screenState to one draw or update routine
 * and, after that, latches the keys buffered by keyPressed and keyReleased for the next frame.
 * changeScreen is the normal path between screens and does the work of each transition, such as
 * stopping music, allocating the scrolling-text buffer or choosing the main menu. Gameplay frames
 * run cutscene scripts, update sprites, move the camera and draw tiles, objects and the HUD, all
 * through static state shared with Sprite and Animation. Resources are read in order from packed,
 * segmented files through a single open stream, and progress lives in a 512-byte buffer kept in a
 * record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas: screen state machine, rendering, camera, level and
 * resource loading, cutscene scripts, input, sound and save data.
 */
final class Game extends GameCanvas implements Runnable {

	/** Screen state constants */
	private static final int SCREEN_INIT             = 0;
	private static final int SCREEN_LOGO             = 1;
	private static final int SCREEN_TITLE_SELECT     = 2;
	private static final int SCREEN_HIGH_SCORES      = 4;
	private static final int SCREEN_HELP             = 5;
	private static final int SCREEN_ABOUT            = 6;
	private static final int SCREEN_ONLINE           = 7;
	private static final int SCREEN_GAME_PLAY        = 8;
	private static final int SCREEN_LEVEL_LOADING    = 9;
	private static final int SCREEN_EXIT             = 11;
	private static final int SCREEN_CONFIRM          = 12;
	private static final int SCREEN_QUIT_CONFIRM     = 13;
	private static final int SCREEN_PAUSE            = 14;
	private static final int SCREEN_RESULT_SCORE     = 15;
	private static final int SCREEN_GAME_INTRO       = 17;
	private static final int SCREEN_TITLE            = 18;
	private static final int SCREEN_STAGE_STORY      = 20;
	private static final int SCREEN_STORY            = 21;
	private static final int SCREEN_SOUND_PROMPT     = 23;
	private static final int SCREEN_NOTICE           = 24;
	private static final int SCREEN_SPLASH           = 26;
	private static final int SCREEN_MORE_GAMES       = 27;

	static Animation fontSheet;
	private static Animation[] tileSheets = new Animation[2];
	public static Animation[] spriteBanks;
	private static Image levelBackground;
	private static Image levelOverlay;
	private static Random random;
	private static Graphics graphicsContext;
	/**
	 * Set at the end of every paint() call. run() clears it before repaint() and polls it every 10
	 * ms, so each loop pass waits for exactly one painted frame.
	 */
	public static boolean frameReady;
	/**
	 * The current SCREEN_ constant, which paint() dispatches on. changeScreen moves it and keeps
	 * the old value in prevScreenState. handleMenuInput (on exit) and popMenu assign it directly,
	 * which skips changeScreen's transition work.
	 */
	public static int screenState;
	public static int prevScreenState;
	/**
	 * Frames since the last screen change. changeScreen and some menus reset it to 0 and paint()
	 * increments it before dispatch, so the first frame of a screen sees 1. Several screens treat
	 * fixed values of it as a loading or animation schedule.
	 */
	public static int frameCounter;
	public static long lastFrameTime;
	/**
	 * Milliseconds spent on the current frame so far. run() spins while it is between 1 and 65 so
	 * that frames start at least 66 ms apart.
	 */
	public static long frameDelta;
	/**
	 * Set by hideNotify and cleared by showNotify on another thread, which run() polls while paused.
	 */
	public static volatile boolean paused;
	/**
	 * Top-left corner of the 208x174 play view in map pixels. Map row cameraY appears at screen
	 * row 34, just below the HUD strip.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Where updateCamera wants the view to be. cameraX and cameraY move toward it each frame by
	 * clampStep.
	 */
	public static int targetCameraX;
	public static int targetCameraY;
	/**
	 * The last per-frame change applied to the camera. It is zeroed whenever a clamp stops the
	 * camera or a dialogue or cutscene takes over the view.
	 */
	public static int cameraVelX;
	public static int cameraVelY;
	/** Scripted camera X target, applied once on the next camera update. */
	public static int pendingCameraX;
	/** Scripted camera Y target, applied once on the next camera update. */
	public static int pendingCameraY;
	/**
	 * Optional scroll limits in map pixels, applied only outside cutscenes. A value of 0 leaves
	 * that side unlimited.
	 */
	public static int clampLeft;
	public static int clampRight;
	public static int clampTop;
	public static int clampBottom;
	/**
	 * The current maximum horizontal step per frame. It ramps up by one per frame while the
	 * followed sprite's anchor keeps changing, and drops to half of the cap once the anchor stays
	 * put.
	 */
	public static int cameraSpeed;
	/**
	 * The anchorX of activeCam seen on the previous camera update. Each frame compares against it
	 * to decide whether cameraSpeed ramps up.
	 */
	public static int lastAnchorX;
	/** When true, camera movement is locked (set while a cutscene runs). */
	public static boolean cameraLock;
	/** [minX, minY, maxX, maxY] of the visible viewing window */
	public static int[] cameraRect = new int[4];
	/** Camera flags. */
	public static int FLAG_UPDATE = 1;
	/**
	 * FLAG_RESET copies the computed target straight into the camera and clears scripted targets
	 * and scroll limits. FLAG_KEEP_EASING keeps horizontal easing running even when the followed
	 * sprite stands still.
	 */
	public static int FLAG_RESET  = 2;
	public static int FLAG_KEEP_EASING = 4;
	/**
	 * While true, cameraSpeed is pinned at the full horizontal cap instead of ramping.
	 */
	public static boolean cameraSpeedPinned = false;
	/** The sprite the camera follows (hero or partner). */
	public static Sprite activeCam;
	/**
	 * Frames left during which vertical easing uses a step of 7 instead of 28. It is set to 10
	 * when a scripted vertical target arrives while the hero is not moving vertically.
	 */
	public static int slowTicks;
	/**
	 * The sprite whose focusRect or bounds shape the camera. Set it through setCameraTarget, so
	 * that mode 1 can wall off its area with tiles, and release it through clearCameraTarget,
	 * which undoes those tiles.
	 */
	public static Sprite cameraTarget;
	/** Tile modification undo stack. Each entry: [value, index]. */
	static int[] undoStack = new int[500];
	/**
	 * Index of the last filled undoStack slot, or -1 when the stack is empty. Each saved cell
	 * pushes two ints, so the index moves in steps of two.
	 */
	static int undoTop = -1;
	/** Remaining screen-shake amount. */
	static int shakeCount;
	/** When true, the shake keeps going without decaying. */
	static boolean shakeSustained;
	/**
	 * True while a confirmation box is open over a menu. The menu then accepts only the two
	 * softkeys, and handleMenuInput performs the action of the selected item when it is confirmed.
	 */
	private static boolean confirmBoxOpen;
	private static Image logoImage;
	private static Animation tempBank;
	/**
	 * The difficulty column shown on the high-score screen, from 0 to 2.
	 */
	private static int highScoreDifficulty = 0;
	/**
	 * The help page set chosen in menu 7: 0 shows 14 pages and any other value shows 6.
	 */
	static int helpPageSet = 0;
	/**
	 * Zero-based stage being played or selected. It indexes resourcePaths, the per-stage save
	 * slots and string table 4 + stageIndex.
	 */
	public static int stageIndex;
	/**
	 * Number of numbered rows shown in the stage-select menu (menuIndex 2), at most 7.
	 */
	public static int maxStage;
	public static boolean inCutscene;
	public static boolean fullScreenMode;
	/**
	 * Width in pixels of the red damage border. drawGame decrements it once per drawn frame until
	 * it reaches 0.
	 */
	public static byte flashFrames;
	public static boolean guardActive;
	/** Doors (Sprite type 20) react to the hero only while this is set. */
	public static boolean interactionEnabled = true;
	public static boolean cheatMode;
	/**
	 * Per-run counters. Indices 0 and 3 are item counts scored on the result screen, 1 is
	 * incremented on each checkpoint restart, and 2 is accumulated play time in milliseconds.
	 */
	public static int[] stats = new int[5];
	/**
	 * Score tables indexed by difficulty (0 to 2). The result screen adds basePoints,
	 * then pointsPerItem for each item in stats[0] and in stats[3], then one time bonus chosen by
	 * whether play time is under 180, 300 or 600 seconds.
	 */
	private static final int[] basePoints = {200, 300, 500};
	private static final int[] pointsPerItem = {50, 100, 150};
	private static final int[] timeBonusA = {150, 200, 300};
	private static final int[] timeBonusB = {100, 150, 200};
	private static final int[] timeBonusC = {50, 100, 150};
	public static int difficulty = 0;
	private static int menuIndex = 0;
	public static int selectedRow;
	/**
	 * The rows of each menu, indexed by menuIndex. Each entry is both a string index into table 0
	 * and the action id that handleMenuInput handles. Menu 2 is drawn as maxStage numbered stage
	 * rows using only its first label. initialize() may replace the online entry 27 with 85 or 86.
	 */
	private static int[][] menuItems = {{1, 3, 27, 5, 4, 6, 7, 8}, {11, 12, 4, 6, 0, 8}, {10}, {2, 1, 3, 27, 5, 4, 6, 7, 8},
			{28, 29, 30}, {23, 82, 77}, {23, 82}, {40, 41}};
	/**
	 * The title string of each menu in table 0; -1 draws no title.
	 */
	private static int[] menuTitleIds = {0, -1, 3, 0, 76, 4, 4, 6};
	/**
	 * Parallel stacks used by pushMenu and popMenu to hold the screen, the menu and the selected
	 * row. stackTop is the last filled entry, and the depth is fixed at 8.
	 */
	private static int[] screenStack = new int[8];
	private static int[] menuStack = new int[8];
	private static int[] selectedStack = new int[8];
	private static int stackTop = -1;
	/**
	 * Set when the difficulty list (menu 4) is opened through item 3. Choosing a difficulty then
	 * opens the stage-select list instead of starting at stage 0.
	 */
	static boolean openStageSelectAfterDifficulty = false;
	/**
	 * Stored inverted in save byte 2, where 0 means on, and toggled by menu item 82.
	 */
	static boolean soundOn = true;
	public static Sprite hudLeft;
	public static Sprite hudMid;
	public static Sprite hudRight;
	public static Sprite hudCenter;
	/**
	 * The hero's maximum health and the denominator of the health bar scale. It is 57 plus 12 for
	 * every full three levelTier, and the upgrade effect can add 12 more.
	 */
	public static byte barWidth = 93;
	/**
	 * Frames left of the bar's grow animation after barWidth increases. drawHud draws health + 12
	 * - barGrowFrames, so the added 12 fill in over 12 frames.
	 */
	public static int barGrowFrames;
	/**
	 * While positive, the hero bar draws health minus barDrain, and this counts down by one per
	 * HUD redraw.
	 */
	public static int barDrain;
	public static String message;
	/**
	 * Frames the HUD message stays on screen. Only positive values count down, so a negative value
	 * keeps the message shown.
	 */
	public static int messageTimer;
	/**
	 * Requests a full HUD redraw. Otherwise the HUD area keeps the pixels drawn on earlier frames,
	 * so any change to health, portraits or messages must set this.
	 */
	public static boolean hudDirty;
	public static int shownPartnerHealth = 0;
	public static int shownHeroHealth = 0;
	/**
	 * Set when a collected item reaches the item counter. The HUD redraw that shows the new count
	 * clears it together with hudDirty.
	 */
	public static boolean itemCountChanged = false;
	/**
	 * Countdown of the HUD character-swap sequence. While it is positive, normal object updates
	 * stop and the camera follows activeCam's X directly.
	 */
	public static int swapFrames;
	/** X of the banner text that slides across during the character-swap sequence. */
	public static int swapBannerX;
	public static Sprite effectSprite;
	/**
	 * Numerator of the hero bar scale: pixels = health * barScale / barWidth. resetHealthBar sets
	 * it to barWidth, and it grows by one per frame while the upgrade effect draws its line.
	 */
	public static int barScale;
	/**
	 * Step of the health upgrade effect. It starts at levelTier % 3, counts up through the
	 * effect's actions, and is set to 88 to mark the phase in which the bar fills.
	 */
	public static int upgradeStep;
	public static Sprite overlaySprite;
	/**
	 * Three entries per stage, starting at stageIndex * 3. The first two are the resource indices
	 * of the stage's two tile sheets; tileSheetPalettes holds the matching frame and palette index
	 * used to build their images.
	 */
	static byte[] tileSheetIds = {0, 1, -1, 0, 1, -1, 0, 1, -1, 2, 3, -1, 2, 3, -1, 4, 5, -1, 4, 5, -1};
	static byte[] tileSheetPalettes = {0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private static Image tileImage;
	private static Graphics tileGraphics;
	/**
	 * Makes the next drawTiles call redraw every visible tile instead of only the rows and columns
	 * that scrolled into view.
	 */
	private static boolean tileDirty;
	/**
	 * The tile rectangle held in tileImage after the last drawTiles call. drawTiles compares the
	 * new view against it to find which rows and columns are newly exposed.
	 */
	private static int cachedLeft;
	private static int cachedTop;
	private static int cachedRight;
	private static int cachedBottom;
	public static Sprite hero;
	public static Sprite partner;
	/**
	 * When it is in mode 1 and on screen, the camera centres horizontally between it and
	 * activeCam.
	 */
	public static Sprite secondaryFocus;
	public static int maxActive = 200;
	/**
	 * Level objects. An entry may be null after removeObject; freeSlots lists those holes, so
	 * addObject reuses them before growing activeCount.
	 */
	public static Sprite[] activeObjects = new Sprite[maxActive];
	public static int activeCount;
	/**
	 * Rebuilt every frame by insertDrawOrder and kept sorted by layer.
	 */
	public static Sprite[] drawOrder = new Sprite[maxActive];
	public static int drawCount;
	public static int[] freeSlots = new int[maxActive];
	public static int freeCount = 0;
	public static int extraMax = 10;
	/**
	 * Actors spawned by cutscene scripts. They are drawn only while a cutscene runs and are
	 * cleared whenever any script stops.
	 */
	public static Sprite[] extraObjects = new Sprite[extraMax];
	public static int extraCount;
	/**
	 * Fourteen bytes per object, in level order: action, frame, x and y as little-endian shorts,
	 * then stateValue and flags as ints. A checkpoint restart restores objects from these bytes.
	 */
	public static byte[] objectSnapshot = new byte[maxActive * 14];
	public static byte[] snapshotValid = new byte[maxActive];
	public static int lastSaveX = -1;
	public static int lastSaveY = -1;
	private static byte[] levelData;
	/**
	 * Per-stage packed files that hold the tile layers, the object records and the cutscene
	 * scripts.
	 */
	private static String[] resourcePaths = {"/3", "/4", "/5", "/6", "/7", "/8", "/9"};
	/**
	 * A flag per sprite bank, filled by scanNeededBanks, telling loadLevelStep which banks to
	 * load.
	 */
	private static int[] spriteNeeded = new int[42];
	/**
	 * The banks released by unloadSpriteBanks. Bank 2, used by menus, the HUD and dialogue, is not
	 * among them.
	 */
	static final byte[] unloadBankIds = {38, 28, 26, 23, 22, 16, 11, 7, 6};
	/**
	 * A progress value stored per difficulty at save byte 12 + difficulty. resetHealthBar derives
	 * the health size from levelTier / 3 and the effect's starting step from levelTier % 3.
	 */
	public static int levelTier = 0;
	/**
	 * One bit per upgrade pickup of the stage, numbered in spawn order, set once it is collected.
	 * It is kept per difficulty and stage at save byte 15 + difficulty * 7 + stageIndex.
	 */
	public static int collectedUpgrades = 0;
	/**
	 * -1 when idle. resetHealthBar sets it to 0, and each paint advances it until it returns to -1
	 * on the third frame. While it is not -1 during play, keyPressed ignores keys, and updateGame
	 * starts the stage music at phase 2.
	 */
	public static int loadPhase = -1;
	/**
	 * Width of the tile layer in tiles, which is also the row stride of tileIds. Every
	 * readTileLayer call sets it, so the last layer read wins.
	 */
	private static int tileRowStride;
	private static int tileRows;
	public static int mapPixelWidth;
	private static int mapPixelHeight;
	/**
	 * Two tile layers holding one byte per cell: a frame index, or 255 for an empty cell.
	 * tileFlips packs two flip bits per cell, four cells to a byte.
	 */
	private static byte[][] tileFrames = new byte[2][];
	private static byte[][] tileFlips = new byte[2][];
	private static byte[] tileIds;
	private static int mapWidth;
	private static int mapHeight;
	/**
	 * 256 fixed-point samples of one full turn, 4096 * cos, read by cosine; sine reads it 90
	 * degrees back.
	 */
	static int[] cosineTable;
	/**
	 * Slots 0 to 3 are loaded from resource /10. Slots 4 to 10 hold per-stage text and are
	 * released by unloadLevel.
	 */
	private static String[][] stringTables = new String[11][];
	/**
	 * Name of the open packed file. Segment n > 0 lives in a file named path + "." + n.
	 */
	private static String resourcePath;
	private static InputStream resourceStream;
	/**
	 * Bytes consumed from resourceStream since it was opened. skipBytes uses it to seek forward,
	 * or to reopen the stream when seeking back.
	 */
	private static int resourceOffset;
	/**
	 * Number of entries in the packed file. segmentStarts holds the index of the first entry in
	 * each segment file.
	 */
	private static short resourceTotal;
	/**
	 * Byte offsets of the current segment's entries. There is one more offset than entries, so
	 * each entry's size is the difference between neighbouring offsets.
	 */
	private static int[] resourceOffsets;
	private static short segmentCount;
	private static short[] segmentStarts;
	private static int segmentIndex;
	private static byte[] skipBuffer;
	public static boolean allStagesOpen = false;
	static int onlineLabelX = 104;
	/**
	 * Cutscene scripts, stored per script and per track. Each track holds its raw bytes with its
	 * body offset appended as two bytes at the end; scriptOffsets holds each track's current read
	 * position.
	 */
	public static byte[][][] scriptTracks;
	public static short[] scriptIds;
	/**
	 * Frame time of each script: -1 idle, -2 stopped, 0 or more running. isCutsceneRunning is true
	 * while any entry is 0 or more.
	 */
	public static short[] scriptState;
	public static int[][] scriptOffsets;
	/**
	 * While true, isCutsceneRunning reports false and advanceCutscene does nothing.
	 */
	public static boolean scriptsPaused;
	public static boolean skipRequested;
	/**
	 * The script to start when the current one ends. -1 means none. Command 101 sets it, and it
	 * becomes -2 once a different script is started, which makes the next 101 clear it.
	 */
	public static int chainedScript;
	/** Argument sizes of the script commands 100 to 107. */
	static final int[] argSizes = {6, 2, 2, 0, 2, 6, 2, 2};
	/**
	 * The persisted 512-byte record. Offsets used here: 2 sound-off flag, 3 last difficulty, 4 and
	 * 5 unlock flags for difficulties 1 and 2, 6+d stages cleared, 9+d next stage, 12+d tier,
	 * 15+d*7+s collected upgrades, 36 best scores, 78 bonus totals, 92 items found (shorts, 7 per
	 * difficulty).
	 */
	static byte[] saveData = new byte[512];
	/**
	 * Keys pressed this frame. updateInput copies it from inputPendingPress at the end of each
	 * paint, and isKeyPressed reads it.
	 */
	static int inputState;
	/**
	 * Bits set by keyPressed between frames, which the next updateInput moves into inputState.
	 */
	static int inputPendingPress;
	static int inputSpare;
	/**
	 * Keys currently down. keyPressed sets bits and keyReleased clears them.
	 */
	static int inputHeld;
	/**
	 * Keys held as of the last latch plus any pressed since then. anyInputHeldPressed reads it, so
	 * it still reports keys that are being held down.
	 */
	static int inputPressedPrev;
	static int inputRepeatFrames;
	static int inputReleased;
	static int inputPendingRelease;
	static int inputHoldFrames;
	/**
	 * The last four key masks pressed in menus, oldest first, compared against comboPatterns.
	 */
	static int[] comboHistory;
	/**
	 * Key sequences checked by matchKeyCombo. A match returns its row index, 0 to 2, which the
	 * menus use to toggle allStagesOpen, Sprite.debug or cheatMode.
	 */
	static final int[][] comboPatterns = {{2, 1, 1, 64}, {128, 16, 1, 512}, {64, 128, 8, 2048}};
	/**
	 * The vertical offset passed to drawScrollText. It starts at textScrollMax and decreases by
	 * one each frame.
	 */
	private static int textScrollY;
	public static int textHeight;
	public static int textScrollMax;
	public static Image textBuffer;
	public static Graphics textGraphics;
	static boolean textDirty;
	/**
	 * lineBreaks[n] is the index just before line n starts (-1 for the first line), and
	 * lineBreaks[lineCount] is the text length.
	 */
	public static int[] lineBreaks = new int[400];
	public static int lineCount;
	/**
	 * Raw bytes of the six tracks loaded at startup. Players are built from them on demand.
	 */
	public static byte[][] musicTracks = new byte[6][];
	public static Player musicPlayer;
	/**
	 * The track to resume after a pause or loss of focus, or -1 for none. It is cleared when any
	 * track starts playing.
	 */
	public static int savedTrack = -1;
	public static boolean musicOn = true;
	public static boolean sfxOn = true;
	public static int currentTrack = -1;
	/**
	 * Set when the menu music should start on the next frame of the title screen or the main menu.
	 */
	public static boolean musicPending = false;
	private static Sprite dialogSprite;
	/**
	 * The dialogue layout chosen by setupDialogue. Modes 0, 4 and 5 show a single text box, 1 to 3
	 * show paged conversation, and 8 shows a two-line intro. When finished, modes 5 and 3 lead to
	 * the result screen.
	 */
	public static int dialogueMode;
	/**
	 * Keys that, while held, also close a single-text dialogue. changeScreen zeroes it when
	 * entering the dialogue screen.
	 */
	static int keyMask = 0;
	public static int pageIndex;
	public static int pageCount;
	/**
	 * Up to 15 dialogue pages. pageSpeakers holds the speaker digit taken from the first character
	 * of each page.
	 */
	public static String[] dialoguePages = new String[15];
	public static int[] pageSpeakers = new int[15];
	/**
	 * The first line of the page being shown, advancing in steps of 4 lines. The two-line intro
	 * reuses it as its frame counter.
	 */
	static int dialogueStep;
	/**
	 * How many characters of the current page are revealed so far. It grows by 3 per frame until
	 * the page block is complete.
	 */
	static int revealedChars;
	public static boolean textFast;
	/**
	 * When set, drawObjects skips sprites with a negative layer.
	 */
	public static boolean drawFrontOnly;

	/**
	 * Constructor. Starts unpaused, creates the random number generator,
	 * and sets the initial screen state.
	 */
	Game() {
		// Passing false keeps key events flowing to keyPressed and keyReleased, which the buffered
		// input latch depends on.
		super(false);
		paused = false;
		// Seeded from the clock, so randomRange gives different sequences between runs.
		random = new Random(System.currentTimeMillis());
		screenState = SCREEN_INIT;
		prevScreenState = -1;
		frameCounter = 0;
	}

	/**
	 * Called when the application loses focus.
	 * Pauses the game, stops music, and remembers which track was playing.
	 */
	protected final void hideNotify() {
		// Guarding on paused makes repeated calls harmless and keeps the track remembered by the
		// first call.
		if (paused) {
			return;
		}
		paused = true;
		savedTrack = -1;
		int track = currentTrack;
		if (musicPlayer == null || musicPlayer.getState() != Player.STARTED) {
			track = -1; // music wasn't actually playing
		}
		// stopMusic resets currentTrack to -1, so the track was copied beforehand. savedTrack is
		// written after the stop so that showNotify can resume it.
		stopMusic();
		savedTrack = track;
	}

	/**
	 * Called when the application regains focus.
	 * Resumes the game and restarts the music that was playing before pause.
	 */
	protected final void showNotify() {
		if (!paused) {
			return;
		}
		paused = false;
		// Screens that use frameCounter as a loading or tally schedule keep their count; all other
		// screens restart their frame count.
		if (screenState != SCREEN_LOGO && screenState != SCREEN_LEVEL_LOADING
				&& screenState != SCREEN_RESULT_SCORE
				&& screenState != SCREEN_SPLASH) {
			frameCounter = 0;
		}
		// Gameplay outside a blocking cutscene and outside the first frames after a stage start
		// drops into the pause menu, so play does not resume unattended.
		if (screenState == SCREEN_GAME_PLAY
				&& (!isCutsceneRunning() || !inCutscene)
				&& loadPhase == -1) {
			selectedRow = 0;
			changeScreen(SCREEN_PAUSE);
		}
		hudDirty = true;
		// Resetting the frame start keeps the time spent away out of frame pacing and out of the
		// play clock.
		lastFrameTime = System.currentTimeMillis();
		// Music resumes here only outside the pause and loading screens. From pause, changeScreen
		// restarts the remembered track when play resumes.
		if (savedTrack >= 0 && screenState != SCREEN_PAUSE && screenState != SCREEN_LEVEL_LOADING) {
			playTrackOnce(savedTrack, 1);
		}
		resetInput();
	}

	/**
	 * Renders one frame, dispatching to the current screen's handler.
	 *
	 * @param graphics The screen buffer for the current frame.
	 */
	public final void paint(Graphics graphics) {
		// loadPhase counts the frames after resetHealthBar: 0 becomes 1 and then 2 on the next two
		// paints, and returns to -1 on the third.
		if (loadPhase >= 0) {
			loadPhase++;
		}
		if (loadPhase > 2) {
			loadPhase = -1;
		}
		try {
			// Both this class and Sprite draw through this static context. It is valid only during
			// this call and is cleared to null after dispatch.
			graphicsContext = graphics;
			Sprite.canvas = graphics;
			frameCounter++;
			switch (screenState) {
				case SCREEN_INIT:
					initialize();
					break;
				case SCREEN_LOGO:
					drawLogo();
					break;
				case SCREEN_TITLE_SELECT:
					drawMainMenu();
					break;
				case SCREEN_HIGH_SCORES:
					drawHighScores();
					break;
				case SCREEN_HELP:
					drawHelp();
					break;
				case SCREEN_ABOUT:
				case SCREEN_STAGE_STORY:
					drawScrollingText();
					break;
				case SCREEN_ONLINE:
					updateOnlineMenu();
					break;
				case SCREEN_GAME_PLAY:
					updateGame();
					break;
				case SCREEN_LEVEL_LOADING:
					updateLevelLoading();
					break;
				case SCREEN_CONFIRM:
				case SCREEN_QUIT_CONFIRM:
					drawResumePrompt();
					break;
				case SCREEN_PAUSE:
					drawPauseMenu();
					break;
				case SCREEN_RESULT_SCORE:
					drawLevelResult();
					break;
				case SCREEN_GAME_INTRO:
					drawGame();
					updateEffectSprite();
					break;
				case SCREEN_TITLE:
					drawPressStart();
					break;
				case SCREEN_STORY:
					drawDialogue();
					break;
				case SCREEN_SOUND_PROMPT:
					drawSoundPrompt();
					break;
				case SCREEN_NOTICE:
					drawScrollingText();
					break;
				case SCREEN_SPLASH:
					drawSplash();
					break;
				case SCREEN_MORE_GAMES:
					drawMoreGamesPrompt();
					break;
				default:
					break;
			}
			graphicsContext = null;
			// Input is latched after the screen handler, so isKeyPressed sees presses made before
			// this frame, and presses made during it wait for the next frame.
			updateInput();
		} catch (Exception ex) {
		}
		// frameCounter % 15 == 1 triggers a collection on the first frame of each screen and every
		// 15 frames after that.
		if (frameCounter % 15 == 1) {
			System.gc(); // periodic garbage collection
		}
		frameReady = true;
	}

	/**
	 * Switches to a new screen state and performs cleanup/setup for the transition.
	 *
	 * @param nextScreen the screen state to switch to
	 */
	public static final void changeScreen(int nextScreen) {
		// Entering the dialogue screen clears keyMask, so only the confirm keys close a
		// single-text dialogue until keyMask is set again.
		if (nextScreen == SCREEN_STORY) {
			keyMask = 0;
		}
		if (nextScreen == SCREEN_LEVEL_LOADING) {
			stopMusic();
		} else if (nextScreen != SCREEN_CONFIRM && nextScreen != SCREEN_QUIT_CONFIRM) {
			if (nextScreen == SCREEN_RESULT_SCORE) {
				stopMusic();
			} else if ((nextScreen != SCREEN_GAME_PLAY && nextScreen != SCREEN_STORY || screenState != SCREEN_LEVEL_LOADING) && nextScreen == SCREEN_GAME_PLAY && prevScreenState == SCREEN_GAME_INTRO) {
				nextScreen = SCREEN_GAME_INTRO;
			}
		}
		if (nextScreen == SCREEN_ABOUT || nextScreen == SCREEN_STAGE_STORY || nextScreen == SCREEN_NOTICE) {
			// The About, stage story and notice screens share one text buffer and start scrolling
			// from its bottom edge.
			createTextBuffer();
			textScrollY = textScrollMax;
		}
		if (nextScreen == SCREEN_ABOUT) {
			// The X.X.X marker in the About text is replaced by a space and the application
			// version property. The result overwrites the table entry, so later visits no longer
			// find the marker.
			String text = getString(1, 0);
			String appVersion = GloftPOPZ.instance.getAppProperty("MIDlet-Version");
			int markAt;
			if ((markAt = text.indexOf("X.X.X")) != -1) {
				stringTables[1][0] = new StringBuffer().append(text.substring(0, markAt)).append(" ").append(appVersion).append(text.substring(markAt + 5)).toString();
			}
		}
		if (nextScreen == SCREEN_TITLE_SELECT) {
			onlineLabelX = 104;
			// Stage loading drops table 1 at loading step 1, so returning to the menu reloads it
			// here.
			if (stringTables[1] == null) {
				try {
					openResource("/10");
					loadStringTable(1);
					closeResource();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// If the last played difficulty (save byte 3) has a next stage between 1 and 6, menu
			// 3, which starts with a continue entry, is shown instead of menu 0.
			if (readByteSave(saveData, 9 + readByteSave(saveData, 3)) != 0 && readByteSave(saveData, 9 + readByteSave(saveData, 3)) < 7) {
				menuIndex = 3;
			} else {
				menuIndex = 0;
			}
			selectedRow = 0;
			clearMenuStack();
			// Arriving from another menu-type screen keeps the music playing. From any other
			// source, such as gameplay or results, the music stops and musicPending asks the menu
			// to start the menu track.
			switch (screenState) {
				case SCREEN_TITLE_SELECT:
				case 3:
				case SCREEN_HIGH_SCORES:
				case SCREEN_HELP:
				case SCREEN_ABOUT:
				case SCREEN_ONLINE:
				case SCREEN_TITLE:
				case 19:
				case SCREEN_STAGE_STORY:
				case 30:
					break;
				default:
					stopMusic();
					musicPending = true;
					break;
			}
		}
		// The online menu is given room: level data and frame caches 1 and 2 are dropped before it
		// opens.
		if (nextScreen == SCREEN_ONLINE) {
			levelBackground = null;
			levelOverlay = null;
			unloadLevel();
			for (int i = 0; i < Animation.frameCache[2].length; i++) {
				Animation.frameCache[2][i] = null;
			}
			for (int i = 0; i < Animation.frameCache[1].length; i++) {
				Animation.frameCache[1][i] = null;
			}
			System.gc();
		}
		// The pause menu remembers the playing track, which changeScreen resumes with play.
		if (nextScreen == SCREEN_PAUSE && musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
			savedTrack = currentTrack;
		}
		if (nextScreen == SCREEN_PAUSE || nextScreen == SCREEN_ONLINE) {
			stopMusic();
		}
		if (nextScreen == SCREEN_PAUSE) {
			menuIndex = 1;
		}
		// Loading a stage starts from zeroed counters and forces the background images to reload.
		if (nextScreen == SCREEN_LEVEL_LOADING) {
			clearStats();
			levelBackground = null;
			levelOverlay = null;
		}
		fullScreenMode = false;
		// These screens draw over the whole display. 16 is tested as a raw value.
		if (nextScreen == SCREEN_STORY || nextScreen == SCREEN_QUIT_CONFIRM || nextScreen == SCREEN_CONFIRM || nextScreen == SCREEN_GAME_INTRO || nextScreen == 16) {
			fullScreenMode = true;
		}
		// When returning to the game from pause, resume the remembered track
		if (nextScreen == SCREEN_GAME_PLAY && savedTrack >= 0 && screenState == SCREEN_PAUSE) {
			playTrackAlt(savedTrack);
		}
		// Input is reset on every change except when leaving the dialogue screen with one of
		// keyMask's keys still held, so that the hold carries into the next screen.
		if (screenState != SCREEN_STORY || !anyInputHeldPressed(keyMask)) {
			resetInput();
		}
		// frameCounter restarts so the next screen's first paint sees 1.
		frameCounter = 0;
		prevScreenState = screenState;
		screenState = nextScreen;
	}

	/**
	 * Main game loop.
	 *
	 * Repaints, waits until the frame has been drawn, caps the frame rate at
	 * roughly 15 FPS and accumulates play time during gameplay. Exits when the
	 * screen state becomes SCREEN_EXIT.
	 */
	public final void run() {
		// setFullScreenMode is the standard Canvas call that hides the system title and softkey
		// area, giving the game the whole display.
		setFullScreenMode(true);
		while (screenState != SCREEN_EXIT) {
			// While paused, the loop keeps iterating without drawing until showNotify clears the
			// flag.
			if (!paused) {
				lastFrameTime = System.currentTimeMillis();
				frameReady = false;
				repaint();
				while (!frameReady) {
					try {
						Thread.sleep(10L);
					} catch (Exception ex) {
					}
				}
				frameDelta = System.currentTimeMillis() - lastFrameTime;
				// Frames are spaced at least 66 ms apart, about 15 per second.
				while (frameDelta > 0L && frameDelta < 66L) {
					Thread.yield();
					frameDelta = System.currentTimeMillis() - lastFrameTime;
				}
				// Only real gameplay adds to the play clock. A gap of 3 seconds or more, such as
				// one caused by a suspend, is not counted.
				if (screenState == SCREEN_GAME_PLAY && !isCutsceneRunning() && System.currentTimeMillis() > lastFrameTime) {
					long elapsed = System.currentTimeMillis() - lastFrameTime;
					if (elapsed < 3000L) {
						stats[2] += elapsed;
					}
				}
			}
		}
		// Leaving the loop ends the application. SCREEN_EXIT is set by the confirmed quit item in
		// handleMenuInput.
		GloftPOPZ.instance.destroyApp(true);
	}

	/**
	 * Sets the clip rectangle for graphics operations.
	 *
	 * @param x      clip X
	 * @param y      clip Y
	 * @param width  clip width
	 * @param height clip height
	 */
	private static void setClip(int x, int y, int width, int height) {
		graphicsContext.setClip(x, y, width, height);
	}

	/**
	 * Resets camera position and state, then calls updateCamera(FLAG_RESET).
	 */
	private static void resetCamera() {
		cameraY = 0;
		cameraX = 0;
		targetCameraY = 0;
		targetCameraX = 0;
		cameraVelY = 0;
		cameraVelX = 0;
		cameraLock = false;
		cameraSpeed = 0;
		// FLAG_RESET makes updateCamera place the view exactly on its computed target, with no
		// easing.
		updateCamera(FLAG_RESET);
	}

	/**
	 * Main camera update routine. Called every frame.
	 *
	 * Follows the active hero/partner, applies scripted targets, camera
	 * boxes, smoothing, boundary clamping and screen shake.
	 *
	 * @param flags update flags (FLAG_UPDATE, FLAG_RESET, FLAG_KEEP_EASING)
	 */
	public static final void updateCamera(int flags) {
		// Sprite.updateCamera returns true when the view should snap vertically to Sprite.carrier.
		// That suppresses the normal vertical target and is applied after easing below.
		boolean snap = Sprite.updateCamera();
		if ((flags & FLAG_RESET) != 0) {
			hero.resetPosition();
			cameraTarget = null;
			pendingCameraY = 0;
			pendingCameraX = 0;
		}
		// Sprite.inHero selects the partner as the followed sprite; otherwise the hero is
		// followed.
		if (Sprite.inHero) {
			activeCam = partner;
		} else {
			activeCam = hero;
		}
		// speedCapX is the horizontal speed cap and stepCapY the vertical step cap. Both are 28
		// pixels per frame unless reduced below.
		int speedCapX = 28;
		int stepCapY = 28;
		// While a cutscene locks the camera, all follow logic is skipped. Only the map clamps, the
		// shake and cameraRect are updated.
		if (!cameraLock) {
			// holdTargetX blocks automatic horizontal targeting, and holdTargetY blocks automatic
			// vertical targeting.
			int holdTargetX = 0;
			int holdTargetY = 0;
			// keepEasingX is 1 in any of these cases: the hero is in one of the listed actions, near
			// a live on-screen type 38 sprite within 120, or riding a type 22 platform; or the
			// partner is in one of its listed actions. Horizontal easing then keeps running even
			// while velocityX is 0.
			int keepEasingX = (activeCam != hero || (activeCam.action != 27 && activeCam.action != 28 && activeCam.action != 29 && (Sprite.lastSpawned == null || Sprite.lastSpawned.type != 38 || Sprite.lastSpawned.health <= 0 || !Sprite.lastSpawned.isOnScreen() || Sprite.lastSpawned.distance > 120) && activeCam.action != 41 && activeCam.action != 42 && activeCam.action != 43 && activeCam.action != 74 && activeCam.action != 100 && activeCam.action != 57 && activeCam.action != 58 && activeCam.action != 59 && activeCam.action != 106 && activeCam.action != 105 && activeCam.action != 60 && (activeCam.platform == null || activeCam.platform.type != 22)) && (activeCam != partner || activeCam.action != 6 && activeCam.action != 11 && activeCam.action != 12 && activeCam.action != 14 && activeCam.action != 15 && activeCam.action != 16 && activeCam.action != 17 && activeCam.action != 23 && activeCam.action != 24 && activeCam.action != 25)) ? 0 : 1;
			if (cameraTarget != null && cameraTarget.focusRect != null) {
				// Mode 0 keeps activeCam at the same offset that cameraTarget's focus point has
				// from cameraTarget, and disables automatic targeting on both axes. Mode 2 does
				// this per axis when the offset exceeds 1; an offset of exactly 1 only freezes
				// that axis at its current target.
				switch (cameraTarget.cameraMode) {
					case 0:
						targetCameraX = activeCam.posX - (cameraTarget.focusRect[2] - cameraTarget.posX);
						targetCameraY = activeCam.posY - (cameraTarget.focusRect[3] - cameraTarget.posY);
						keepEasingX = 1;
						holdTargetY = 1;
						holdTargetX = 1;
						break;
					case 2:
						int dx = cameraTarget.focusRect[2] - cameraTarget.posX;
						int dy = cameraTarget.focusRect[3] - cameraTarget.posY;
						if (dx == 1) {
							holdTargetX = 1;
						} else if (dx > 1) {
							targetCameraX = activeCam.posX - dx;
							holdTargetX = 1;
						}
						if (dy == 1) {
							holdTargetY = 1;
						} else if (dy > 1) {
							targetCameraY = activeCam.posY - dy;
							holdTargetY = 1;
						}
						break;
					default:
						break;
				}
			}
			if (snap) {
				holdTargetY = 1;
			}
			// A scripted pending X wins for one frame and is then cleared. Otherwise the first
			// matching case below picks the horizontal target.
			if (pendingCameraX != 0) {
				targetCameraX = pendingCameraX;
				pendingCameraX = 0;
			} else if (holdTargetX == 0) {
				if (secondaryFocus != null && secondaryFocus.mode == 1 && secondaryFocus.isOnScreen()) {
					// 104 is half the 208-pixel view width, so this centres the view between the
					// two sprites.
					targetCameraX = (secondaryFocus.posX + activeCam.posX) / 2 - 104;
				} else if (activeCam == hero && (activeCam.action == 27 || activeCam.action == 28 || activeCam.action == 29 || activeCam.action >= 81 && activeCam.action <= 84 || activeCam.action == 79 || activeCam.action == 80 || activeCam.action == 74 || activeCam.action == 100)) {
					targetCameraX = activeCam.posX - 104;
				} else if (activeCam.platform != null && activeCam.platform.type == 22) {
					targetCameraX = activeCam.posX - 104 + (activeCam.facingLeft ? -20 : 20);
				} else if (Sprite.lastSpawned != null && Sprite.lastSpawned.type == 38 && Sprite.lastSpawned.health > 0 && Sprite.lastSpawned.isOnScreen() && Sprite.lastSpawned.distance <= 120) {
					// Centres between the sprite and the type 38 target. For example, positions
					// 300 and 400 give (700 - 208) / 2 = 246, which puts the midpoint 350 at
					// screen x 104. speedCapX drops to 14, so this pan is slower.
					targetCameraX = (activeCam.posX + Sprite.lastSpawned.posX - 208) / 2;
					speedCapX = 14;
				} else if (partner != null && (partner.action == 9 || partner.action == 6 || partner.action == 8 || partner.action == 7 || partner.action == 13 || partner.action == 18)) {
					targetCameraX = (activeCam.posX + partner.posX - 208) / 2;
				} else {
					// Default look-ahead: the sprite sits 52 pixels from the left edge when facing
					// right, or 156 when facing left, leaving three quarters of the view ahead of
					// it.
					targetCameraX = activeCam.facingLeft ? activeCam.posX - 156 : activeCam.posX - 52;
				}
			}
			if (pendingCameraY != 0) {
				targetCameraY = pendingCameraY;
				pendingCameraY = 0;
				// A scripted vertical target that arrives while the hero is not moving vertically
				// slows vertical easing to 7 pixels per frame for 10 frames.
				if (activeCam == hero && activeCam.velocityY == 0) {
					slowTicks = 10;
				}
			} else if (holdTargetY == 0) {
				// Ground level is refreshed for airborne sprites unless a blocking cutscene is
				// running.
				if (!activeCam.onGround && (!isCutsceneRunning() || !inCutscene)) {
					activeCam.updateGroundLevel();
				}
				// Airborne sprites get action-specific vertical targets. 87 is half the 174-pixel
				// view height, which centres the sprite; 116 puts it lower in view; some actions
				// keep the current target unless the hitbox leaves a 32-pixel margin. Grounded
				// sprites, and all sprites on reset, sit 114 pixels below the top.
				if (!activeCam.onGround && (flags & FLAG_RESET) == 0) {
					if (activeCam.action == 41) {
						targetCameraY = activeCam.posY - 87;
					} else if (activeCam.action == 63 || activeCam.action == 64 || activeCam.action == 9 || activeCam.action >= 4 && activeCam.action <= 8 || activeCam.platform != null && activeCam.platform.type == 22) {
						targetCameraY = activeCam.posY - 116;
					} else if (partner != null && (partner.action == 9 || partner.action == 6 || partner.action == 8 || partner.action == 7 || partner.action == 13 || partner.action == 18)) {
						targetCameraY = (activeCam.posY + partner.posY - 174) / 2;
					} else if (activeCam.action >= 81 && activeCam.action <= 84 || activeCam.action == 79 || activeCam.action == 80) {
						targetCameraY = activeCam.posY - 87;
					} else if (activeCam == partner && activeCam.action == 28) {
						targetCameraY = activeCam.posY - 87;
					} else if (activeCam == hero && (activeCam.action == 93 || activeCam.action == 94)) {
						if (activeCam.hitbox[1] < targetCameraY + 32) {
							targetCameraY = activeCam.hitbox[1] - 32;
						} else if (activeCam.hitbox[3] > targetCameraY + 174 - 32) {
							targetCameraY = activeCam.hitbox[3] + 32 - 174;
						}
					}
				} else {
					targetCameraY = activeCam.posY - 114;
				}
				// Final margin: the hitbox is kept at least 16 pixels inside the top and bottom of
				// the view. For example, a hitbox top of 100 with a target of 90 moves the target
				// to 84.
				if (activeCam != partner || activeCam.action != 28) {
					if (activeCam.hitbox[1] < targetCameraY + 16) {
						targetCameraY = activeCam.hitbox[1] - 16;
					} else if (activeCam.hitbox[3] > targetCameraY + 174 - 16) {
						targetCameraY = activeCam.hitbox[3] + 16 - 174;
					}
				}
			}
			// Mode 1 confines the target to cameraTarget.bounds, the same area setCameraTarget
			// walls off with tiles.
			if (cameraTarget != null && cameraTarget.bounds != null && cameraTarget.cameraMode == 1) {
				int boundsLeft = cameraTarget.bounds[0];
				int boundsTop = cameraTarget.bounds[1];
				int boundsRight = cameraTarget.bounds[2];
				int boundsBottom = cameraTarget.bounds[3];
				if (targetCameraX < boundsLeft) {
					targetCameraX = boundsLeft;
				} else if (targetCameraX + 208 > boundsRight) {
					targetCameraX = boundsRight - 208;
				}
				if (targetCameraY < boundsTop) {
					targetCameraY = boundsTop;
				} else if (targetCameraY + 174 > boundsBottom) {
					targetCameraY = boundsBottom - 174;
				}
			}
			if (cameraSpeedPinned && lastAnchorX != activeCam.anchorX && (activeCam.anchorX < cameraX || activeCam.anchorX > cameraX + 208)) {
				cameraSpeedPinned = false;
			}
			// cameraSpeed ramps up by one per frame while the followed anchor keeps changing, up
			// to speedCapX, and drops to half of speedCapX once the anchor stops changing.
			if (cameraSpeedPinned) {
				cameraSpeed = speedCapX;
			} else if (lastAnchorX != activeCam.anchorX) {
				if (cameraSpeed < speedCapX) {
					cameraSpeed++;
				}
			} else {
				cameraSpeed = speedCapX / 2;
			}
			lastAnchorX = activeCam.anchorX;
			// On reset the camera jumps straight to its target and the scroll limits are cleared.
			if ((flags & FLAG_RESET) != 0) {
				cameraX = targetCameraX;
				cameraY = targetCameraY;
				cameraVelX = 0;
				cameraVelY = 0;
				clampBottom = 0;
				clampRight = 0;
				clampTop = 0;
				clampLeft = 0;
			} else {
				// Horizontal easing pauses when the sprite is standing still and nothing else asks
				// for it to continue, so the view does not drift after the player stops.
				if (activeCam.velocityX == 0 && (flags & FLAG_KEEP_EASING) == 0 && keepEasingX == 0 && !cameraSpeedPinned && (partner == null || partner.action != 9 && partner.action != 6 && partner.action != 8 && partner.action != 7 && partner.action != 13 && partner.action != 18)) {
					cameraVelX = 0;
				} else {
					cameraVelX = clampStep(targetCameraX - cameraX, cameraSpeed);
				}
				if (slowTicks > 0) {
					stepCapY = 7;
					slowTicks--;
				}
				// Each axis moves half the remaining distance, capped. For example, going from 0
				// toward 100 with a cap of 28 gives steps of 28, 28, 22, 11, 5 and so on.
				cameraVelY = clampStep(targetCameraY - cameraY, stepCapY);
				cameraX += cameraVelX;
				cameraY += cameraVelY;
			}
			// The carrier snap overrides easing and puts the top of the view 208 pixels above the
			// carrier.
			if (snap) {
				cameraY = targetCameraY = Sprite.carrier.posY - 208;
			}
		}
		// Sprite.bossDefeated centres the view on the followed sprite every frame, ignoring the
		// camera lock; only the map clamps below still apply.
		if (Sprite.bossDefeated) {
			cameraX = activeCam.posX - 104;
			cameraY = activeCam.posY - 87;
		}
		// The view is kept inside the map: X within 0 to mapPixelWidth - 208 and Y within 0 to
		// mapPixelHeight - 174.
		if (cameraX < 0) {
			cameraX = 0;
			cameraVelX = 0;
		} else if (cameraX > mapPixelWidth - 208) {
			cameraX = mapPixelWidth - 208;
			cameraVelX = 0;
		}
		if (cameraY < 0) {
			cameraY = 0;
			cameraVelY = 0;
		} else if (cameraY > mapPixelHeight - 174) {
			cameraY = mapPixelHeight - 174;
			cameraVelY = 0;
		}
		// During the HUD swap sequence the view follows activeCam's X directly and keeps its
		// vertical target.
		if (swapFrames > 0) {
			cameraX = activeCam.posX - 104;
			cameraY = targetCameraY;
			cameraVelX = 0;
		} else if (!isCutsceneRunning()) {
			if (clampLeft > 0 && cameraX < clampLeft) {
				cameraX = clampLeft;
				cameraVelX = 0;
			} else if (clampRight > 0 && cameraX > clampRight - 208) {
				cameraX = clampRight - 208;
				cameraVelX = 0;
			}
			if (clampTop > 0 && cameraY < clampTop) {
				cameraY = clampTop;
				cameraVelY = 0;
			} else if (clampBottom > 0 && cameraY > clampBottom - 174) {
				cameraY = clampBottom - 174;
				cameraVelY = 0;
			}
		}
		// The dialogue screen redraws the game without scrolling, so the velocities report no
		// motion.
		if (screenState == SCREEN_STORY) {
			cameraVelX = 0;
			cameraVelY = 0;
		}
		// With shakeSustained, the offset flips sign each frame at full strength and does not
		// decay until shakeCount is reset. Otherwise the sign follows shakeCount's parity and the
		// strength shrinks by one per frame; for example, 3 gives -3, +2, -1. Both variants move
		// the view vertically.
		if (shakeCount > 0) {
			if (shakeSustained) {
				int shake;
				if (frameCounter % 2 >= 1) {
					shake = shakeCount;
				} else {
					shake = -shakeCount;
				}
				cameraY += shake;
			} else {
				int shake = shakeCount;
				if ((shakeCount & 1) != 0) {
					shake = -shake;
				}
				cameraY += shake;
				shakeCount--;
			}
		}
		// cameraRect is the visible map area after the shake has been applied.
		cameraRect[0] = cameraX;
		cameraRect[1] = cameraY;
		cameraRect[2] = cameraX + 208;
		cameraRect[3] = cameraY + 174;
	}

	/**
	 * Clamps half of a camera delta to the allowed scroll speed range.
	 *
	 * @param delta the desired movement amount
	 * @param limit the maximum allowed movement per frame
	 * @return the clamped delta
	 */
	private static int clampStep(int delta, int limit) {
		int step;
		// Half the distance, truncated toward zero by integer division, then limited to ±limit. A
		// delta of 1 or -1 yields 0, so the camera settles one pixel short in that case.
		if ((step = delta / 2) > limit) {
			step = limit;
		} else if (step < -limit) {
			step = -limit;
		}
		return step;
	}

	/**
	 * Sets the camera target. If the target uses a bounding box, the tiles
	 * around that box are temporarily turned into walls.
	 *
	 * @param target the sprite that defines the camera area
	 */
	public static final void setCameraTarget(Sprite target) {
		cameraTarget = target;
		if (cameraTarget.cameraMode == 1) {
			// Bounds are in pixels; dividing by 16 gives tile columns and rows.
			int left = cameraTarget.bounds[0] / 16;
			int top = cameraTarget.bounds[1] / 16;
			int right = cameraTarget.bounds[2] / 16;
			int bottom = cameraTarget.bounds[3] / 16;
			// Walls two tiles thick, of value 20 (the same value getTileId reports outside the
			// map), go just inside and just outside each edge. A zero on one side of a pair skips
			// that pair. Every overwritten tile is pushed on the undo stack so clearCameraTarget
			// can restore it.
			if (left != 0 && right != 0) {
				for (int row = top; row < bottom; row++) {
					saveTileCell(left, row, 20);
					saveTileCell(left - 1, row, 20);
					saveTileCell(right, row, 20);
					saveTileCell(right + 1, row, 20);
				}
			}
			if (top != 0 && bottom != 0) {
				for (int col = left; col < right; col++) {
					saveTileCell(col, top, 20);
					saveTileCell(col, top - 1, 20);
					saveTileCell(col, bottom, 20);
					saveTileCell(col, bottom + 1, 20);
				}
			}
		}
	}

	/**
	 * Releases the camera target. If the target had boundary tiles,
	 * restores the original tile values.
	 */
	public static final void clearCameraTarget() {
		if (cameraTarget.cameraMode == 1) {
			restoreTileCells();
		}
		cameraTarget = null;
	}

	/**
	 * Saves a tile value on the undo stack and writes the new value.
	 *
	 * @param x     tile column
	 * @param y     tile row
	 * @param value the new tile value to write
	 */
	static final void saveTileCell(int x, int y, int value) {
		int index;
		// Cells at or past the end of tileIds are ignored. The index is row-major with
		// tileRowStride columns; for example, column 3 of row 2 on a 100-wide map is 203.
		if ((index = x + y * tileRowStride) >= tileIds.length) {
			return;
		}
		// The old value is pushed before the index, so restoreTileCells pops the index first and
		// then the value. The stack holds 500 ints, which is 250 saved cells.
		undoStack[++undoTop] = tileIds[index];
		undoStack[++undoTop] = index;
		tileIds[index] = (byte) value;
	}

	/**
	 * Restores all tile values that were saved by saveTileCell().
	 */
	static final void restoreTileCells() {
		// Cells are popped in reverse order, so a cell that was saved twice ends up with its
		// earliest saved value.
		while (undoTop > 0) {
			int index = undoStack[undoTop--];
			tileIds[index] = (byte) undoStack[undoTop--];
		}
	}

	/**
	 * Writes a tile value directly without saving the old value.
	 *
	 * @param x     tile column
	 * @param y     tile row
	 * @param value the tile value to write
	 */
	static final void setTileCellRaw(int x, int y, int value) {
		int index;
		if ((index = x + y * tileRowStride) >= tileIds.length) {
			return;
		}
		tileIds[index] = (byte) value;
	}

	/**
	 * Starts the screen-shake effect.
	 *
	 * @param amount     shake intensity
	 * @param sustained  true = keep shaking without decay
	 */
	static final void setShake(int amount, boolean sustained) {
		shakeSustained = sustained;
		// The sign of amount is dropped, because updateCamera creates the alternation itself.
		shakeCount = Math.abs(amount);
	}

	/**
	 * Draws the two softkey labels at the bottom of the screen.
	 *
	 * @param right label drawn at the right
	 * @param left  label drawn at the left
	 */
	private static void drawSoftkeys(String right, String left) {
		drawSoftkeyLabels(right, left, false);
	}

	/**
	 * Draws the two softkey labels, optionally with their backgrounds.
	 *
	 * @param right     label drawn at the right
	 * @param left      label drawn at the left
	 * @param withFrame if true, draws the label backgrounds
	 */
	private static void drawSoftkeyLabels(String right, String left, boolean withFrame) {
		graphicsContext.setClip(0, 0, 208, 208);
		if (left != null && left != "") {
			if (withFrame) {
				spriteBanks[2].drawAnimFrame(graphicsContext, 18, 0, 0, 208, 0, 0, 0);
			}
			fontSheet.palette = 0;
			// The left label is drawn at x 2 and the right one at x 206, both at y 198, each with
			// the font anchor passed as the last argument.
			fontSheet.drawString(graphicsContext, left, 2, 198, 20);
		}
		if (right != null && right != "") {
			if (withFrame) {
				spriteBanks[2].drawAnimFrame(graphicsContext, 19, 0, 208, 208, 0, 0, 0);
			}
			fontSheet.palette = 0;
			fontSheet.drawString(graphicsContext, right, 206, 198, 24);
		}
	}

	/**
	 * Draws a confirmation box over the menu with Yes/No softkeys.
	 *
	 * @param menu menu index (5 selects the alternate question text)
	 */
	private static void drawConfirmBox(int menu) {
		graphicsContext.setClip(16, 74, 176, 60);
		graphicsContext.setColor(0);
		// The fill and the outline are one pixel smaller than the clip, so the white outline drawn
		// next fits inside it.
		graphicsContext.fillRect(16, 74, 175, 59);
		graphicsContext.setColor(0xffffff);
		graphicsContext.drawRect(16, 74, 175, 59);
		fontSheet.palette = 0;
		String label;
		if (menu == 5) {
			label = getString(0, 78);
		} else {
			label = getString(0, 13);
		}
		fontSheet.drawText(graphicsContext, label, 104, 104, 3);
		drawSoftkeys(getString(0, 15), getString(0, 14));
	}

	/**
	 * Logo screen. Displays the logo and loads resources over ~50 frames:
	 *  - Frame 1:  load the save record and the cosine table
	 *  - Frame 11: load the font
	 *  - Frame 16: load the music
	 *  - Frame 21: load string tables
	 *  - Frame 36: load the interface sprite bank
	 *  - Frame 43: create the dialogue sprite
	 *  - Frame 50: switch to the splash screen
	 */
	private static void drawLogo() throws Exception {
		graphicsContext.setClip(0, 0, 208, 208);
		graphicsContext.setColor(0);
		graphicsContext.fillRect(0, 0, 208, 208);
		try {
			// The image is loaded on first use and released when this screen moves on to the
			// splash.
			if (logoImage == null) {
				logoImage = Image.createImage("/logo.png");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		graphicsContext.setColor(0xffffff);
		graphicsContext.fillRect(0, 0, 208, 208);
		graphicsContext.drawImage(logoImage, 104, 69, 3);
		// The bar length is frameCounter * 104 / 50, so it fills as the schedule below reaches
		// frame 50. drawProgressBar leaves out the percentage text on this screen.
		drawProgressBar(frameCounter, 50);
		// Each resource is loaded on its own frame so that no single paint blocks for long. The
		// save record comes first because its sound flag in byte 2 is read right after it.
		if (frameCounter == 1) {
			saveRecord(false);
			soundOn = readByteSave(saveData, 2) == 0;
			loadCosineTable();
		} else if (frameCounter == 11) {
			loadFont();
		} else if (frameCounter == 16) {
			loadMusic();
		} else if (frameCounter == 21) {
			openResource("/10");
			loadStringTable(3);
			loadStringTable(0);
			loadStringTable(1);
			loadStringTable(2);
			closeResource();
		} else if (frameCounter == 36) {
			openResource("/2");
			spriteBanks[2] = loadAnimation(2);
			closeResource();
			// Bank 2 is used by the menus, the HUD and the dialogue portrait. It stays loaded,
			// because unloadLevel and unloadSpriteBanks both skip it.
			spriteBanks[2].registerCache(2);
			Animation.setCacheSize(2, 5);
		} else if (frameCounter != 41 && frameCounter != 42) {
			if (frameCounter == 43) {
				createDialogSprite();
			} else if (frameCounter >= 50) {
				logoImage = null;
				changeScreen(SCREEN_SPLASH);
			}
		}
		System.gc();
	}

	/**
	 * Splash screen: shows an image and three text pages, then moves on
	 * to the sound prompt.
	 */
	private static void drawSplash() {
		graphicsContext.setClip(0, 0, 208, 208);
		try {
			if (logoImage == null) {
				logoImage = Image.createImage("/u.png");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		graphicsContext.setColor(0);
		graphicsContext.fillRect(0, 0, 208, 208);
		// Three pages of 20 frames each. At 66 ms per frame, each page lasts about 1.3 seconds.
		if (frameCounter < 20) {
			graphicsContext.drawImage(logoImage, 104, 69, 3);
			fontSheet.drawText(graphicsContext, getString(0, 34), 104, 156, 3);
			return;
		}
		if (frameCounter < 40) {
			fontSheet.drawText(graphicsContext, getString(0, 35), 104, 104, 3);
			return;
		}
		if (frameCounter < 60) {
			fontSheet.drawText(graphicsContext, getString(0, 36), 104, 104, 3);
			return;
		}
		// logoImage is shared with the logo screen, so it is cleared to free the image.
		changeScreen(SCREEN_SOUND_PROMPT);
		logoImage = null;
	}

	/**
	 * Loads the menu background image (and the title overlay on the title screen).
	 *
	 * @param index background frame index
	 */
	private static void loadMenuBackground(int index) {
		try {
			openResource("/1");
			// Entry 1 of resource /1 provides the background frame, and entry 2 of the same file
			// provides the title overlay, which is kept only on the title screen. The second bank
			// is released once its image is built.
			tempBank = loadAnimation(1);
			tempBank.buildImages(index, 0, -1, -1);
			levelBackground = tempBank.images[index][0];
			tempBank = loadAnimation(2);
			tempBank.buildImages(0, 0, -1, -1);
			if (screenState == SCREEN_TITLE) {
				levelOverlay = tempBank.images[0][0];
			}
			tempBank.release();
			tempBank = null;
			closeResource();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Title screen with a blinking "press key" prompt.
	 */
	private static void drawPressStart() {
		graphicsContext.setClip(0, 0, 208, 208);
		if (levelBackground == null) {
			loadMenuBackground(0);
		}
		graphicsContext.drawImage(levelBackground, 0, 0, 0);
		if (levelOverlay != null) {
			graphicsContext.drawImage(levelOverlay, 104, 10, 17);
		}
		// A highlight bar sits behind the blinking prompt, which is visible on 5 of every 10
		// frames.
		drawSelectionBar(108, 0);
		if (frameCounter % 10 < 5) {
			fontSheet.drawString(graphicsContext, getString(0, 9), 104, 104, 17);
		}
		fontSheet.drawText(graphicsContext, getString(0, 37), 104, 178, 3);
		if (musicPending) {
			musicPending = false;
			playTrackOnce(0, 1);
		}
		// 65568 combines the bits mapKeyCode returns for key codes -5 and 53, so either key
		// continues.
		if (isKeyPressed(65568)) {
			changeScreen(SCREEN_TITLE_SELECT);
		}
	}

	/**
	 * Asks whether sound should be enabled, then goes to the title screen.
	 */
	private static void drawSoundPrompt() {
		graphicsContext.setClip(1, 1, 208, 208);
		graphicsContext.setColor(0);
		graphicsContext.fillRect(1, 1, 208, 208);
		fontSheet.drawTextWrapped(graphicsContext, getString(0, 20), 104, 104, 178, 3);
		drawSoftkeys(getString(0, 15), getString(0, 14));
		// 131072 is the bit for key code -7 and 262144 the bit for -6 (see mapKeyCode). The first
		// turns all sound off and the second turns it on; musicPending then lets the title screen
		// start the menu track.
		if (isKeyPressed(131072)) {
			sfxOn = false;
			musicOn = false;
			changeScreen(SCREEN_TITLE);
			return;
		}
		if (isKeyPressed(262144)) {
			sfxOn = true;
			musicOn = true;
			changeScreen(SCREEN_TITLE);
			musicPending = true;
		}
	}

	/**
	 * Yes/No prompt: Yes restarts the level from the checkpoint,
	 * No returns to the main menu.
	 */
	private static void drawResumePrompt() {
		graphicsContext.setColor(0);
		graphicsContext.fillRect(0, 0, 208, 208);
		fontSheet.drawString(graphicsContext, getString(0, 39), 104, 69, 3);
		fontSheet.drawTextWrapped(graphicsContext, getString(0, 26), 104, 104, 178, 3);
		drawSoftkeys(getString(0, 15), getString(0, 14));
		// Declining unloads the level and returns to the main menu. Accepting restarts the stage
		// from the stored checkpoint through startLevel(true).
		if (isKeyPressed(131072)) {
			stopMusic();
			unloadLevel();
			changeScreen(SCREEN_TITLE_SELECT);
			return;
		}
		if (isKeyPressed(262144)) {
			stopMusic();
			startLevel(true);
		}
	}

	/**
	 * High score screen. Shows the best score of each stage for the
	 * selected difficulty; left/right switches the difficulty.
	 */
	private static void drawHighScores() {
		graphicsContext.setClip(0, 0, 208, 208);
		graphicsContext.drawImage(levelBackground, 0, 0, 0);
		spriteBanks[2].drawAnimFrame(graphicsContext, 17, 0, 0, 0, 0, 0, 0);
		fontSheet.drawString(graphicsContext, getString(0, 5), 104, 5, 17);
		// Score slots are shorts at 36 + difficulty * 14 + stage * 2, the same slots
		// drawLevelResult writes.
		fontSheet.drawString(graphicsContext, getString(0, 28 + highScoreDifficulty), 104, 41, 3);
		spriteBanks[2].drawAnimFrame(graphicsContext, 20, frameCounter % spriteBanks[2].getFrameCount(20), 12, 41, 0, 0, 0);
		spriteBanks[2].drawAnimFrame(graphicsContext, 21, frameCounter % spriteBanks[2].getFrameCount(21), 196, 41, 0, 0, 0);
		// Seven rows, one per stage, with selectedRow offsetting the first stage shown.
		for (int i = 0; i < 7; i++) {
			fontSheet.drawString(graphicsContext, new StringBuffer().append(menuLabel(2, 0)).append(" ").append(selectedRow + i + 1).toString(), 30, 50 + i * 18, 20);
			fontSheet.drawString(graphicsContext, new StringBuffer().append("").append(readShortSave(saveData, 36 + highScoreDifficulty * 7 * 2 + (selectedRow + i) * 2)).toString(), 178, 50 + i * 18, 24);
		}
		drawSoftkeys(getString(0, 17), "");
		if (isKeyPressed(16388)) {
			if (selectedRow > 0) {
				selectedRow--;
				return;
			}
		} else if (isKeyPressed(33024)) {
			if (selectedRow < -1) {
				selectedRow++;
				return;
			}
		} else {
			if (isKeyPressed(8256)) {
				// Left and right cycle through the three difficulties.
				highScoreDifficulty = ++highScoreDifficulty % 3;
				return;
			}
			if (isKeyPressed(4112)) {
				highScoreDifficulty--;
				if (highScoreDifficulty < 0) {
					highScoreDifficulty = 2;
					return;
				}
			} else if (isKeyPressed(131072)) {
				popMenu();
			}
		}
	}

	/**
	 * Help screen. Shows one help page at a time; left/right pages through them.
	 */
	private static void drawHelp() {
		// Group 0 uses strings 42 to 55 and other groups use 60 to 65. selectedRow is the page
		// shown.
		int helpPages = helpPageSet == 0 ? 14 : 6;
		String pageText = getString(0, (helpPageSet == 0 ? 42 : 60) + selectedRow);
		graphicsContext.setClip(0, 0, 208, 208);
		// When opened from pause no background image is loaded, so plain black is used instead.
		if (prevScreenState == SCREEN_PAUSE) {
			graphicsContext.setColor(0);
			graphicsContext.fillRect(0, 0, 208, 208);
		} else {
			graphicsContext.drawImage(levelBackground, 0, 0, 0);
		}
		spriteBanks[2].drawAnimFrame(graphicsContext, 17, 0, 0, 0, 0, 0, 0);
		fontSheet.drawString(graphicsContext, getString(0, 6), 104, 5, 17);
		int lines = fontSheet.countLines(pageText, 198);
		// The box is centred vertically around the wrapped text. For example, 5 lines of height 12
		// start at 104 - 6 * 12 / 2 = 68.
		int top = 104 - (lines + 1) * fontSheet.getLineHeight() / 2 + 0;
		int height = lines * fontSheet.getLineHeight() + 31;
		graphicsContext.setColor(0);
		graphicsContext.fillRect(0, top - 5, 208, height);
		graphicsContext.setColor(3306690);
		graphicsContext.fillRect(0, top - 7, 208, 1);
		graphicsContext.setColor(5100522);
		graphicsContext.fillRect(0, top - 6, 208, 1);
		graphicsContext.setColor(3306690);
		graphicsContext.fillRect(0, top + 13, 208, 1);
		graphicsContext.setColor(5100522);
		graphicsContext.fillRect(0, top + 14, 208, 1);
		graphicsContext.setColor(5100522);
		graphicsContext.fillRect(0, top + height - 6, 208, 1);
		graphicsContext.setColor(3306690);
		graphicsContext.fillRect(0, top + height - 5, 208, 1);
		fontSheet.drawText(graphicsContext, getString(0, helpPageSet == 0 ? 40 : 41), 104, top, 17);
		top += 22;
		fontSheet.drawTextWrapped(graphicsContext, pageText, 104, top, 198, 17);
		fontSheet.drawText(graphicsContext, new StringBuffer().append(selectedRow + 1).append("/").append(helpPages).toString(), 104, 194, 17);
		spriteBanks[2].drawAnimFrame(graphicsContext, 20, frameCounter % spriteBanks[2].getFrameCount(20), 82, 196, 0, 0, 0);
		spriteBanks[2].drawAnimFrame(graphicsContext, 21, frameCounter % spriteBanks[2].getFrameCount(21), 126, 196, 0, 0, 0);
		drawSoftkeys(getString(0, 17), "");
		if (isKeyPressed(131072)) {
			frameCounter = 0;
			popMenu();
			return;
		}
		if (isKeyPressed(4112)) {
			selectedRow--;
			if (selectedRow < 0) {
				selectedRow = helpPages - 1;
				return;
			}
		} else if (isKeyPressed(8256)) {
			selectedRow++;
			if (selectedRow >= helpPages) {
				selectedRow = 0;
			}
		}
	}

	/**
	 * Prompt shown before the online menu. Opens the online menu if it is
	 * available, otherwise returns to the main menu.
	 */
	public static final void drawMoreGamesPrompt() {
		graphicsContext.setClip(0, 0, 208, 208);
		graphicsContext.setColor(0);
		graphicsContext.fillRect(0, 0, 208, 208);
		fontSheet.drawText(graphicsContext, getString(0, 66), 104, 104, 3);
		drawSoftkeys("", getString(0, 16));
		// 327712 combines the bits for key codes -6, -5 and 53.
		if (isKeyPressed(327712)) {
			if (OnlineMenu.isAvailable()) {
				changeScreen(SCREEN_ONLINE);
				OnlineMenu.showMessage(new StringBuffer().append(getString(0, 25)).append("...").toString(), 0);
				return;
			}
			changeScreen(SCREEN_TITLE_SELECT);
		}
	}

	/**
	 * Online menu screen. Forwards key presses to the online menu and
	 * returns when it reports that it is done.
	 */
	private static void updateOnlineMenu() {
		// Key bits are translated into the action codes passed to OnlineMenu.handleKey, with 0 for
		// no key. A true return closes the online screen.
		int action = 0;
		if (isKeyPressed(16388)) {
			action = 21;
		} else if (isKeyPressed(33024)) {
			action = 32;
		} else if (isKeyPressed(4112)) {
			action = 23;
		} else if (isKeyPressed(8256)) {
			action = 24;
		} else if (isKeyPressed(131072)) {
			action = 26;
		} else if (isKeyPressed(327712)) {
			action = 25;
		}
		if (OnlineMenu.handleKey(action)) {
			// When entered from the more-games prompt no menu was pushed, so the main menu is
			// opened directly; otherwise the menu stack is popped.
			if (prevScreenState == SCREEN_MORE_GAMES) {
				changeScreen(SCREEN_TITLE_SELECT);
				return;
			}
			popMenu();
			return;
		}
		OnlineMenu.paint(graphicsContext);
	}

	/**
	 * Pause menu. Also checks the key combinations that toggle the hidden options.
	 */
	private static void drawPauseMenu() {
		int option;
		// matchKeyCombo returns the index of a completed hidden key sequence: 0 toggles
		// allStagesOpen, 1 toggles Sprite.debug and 2 toggles cheatMode.
		if ((option = matchKeyCombo()) == 0) {
			allStagesOpen = !allStagesOpen;
		} else if (option == 1) {
			Sprite.debug = !Sprite.debug;
		} else if (option == 2) {
			cheatMode = !cheatMode;
		}
		// The menu is redrawn only on frame 1. A key press resets frameCounter to 0, so the next
		// paint, which makes it 1, redraws with the new state.
		if (frameCounter == 1) {
			graphicsContext.setClip(0, 0, 208, 208);
			graphicsContext.setColor(0);
			graphicsContext.fillRect(0, 0, 208, 208);
			spriteBanks[2].drawAnimFrame(graphicsContext, 17, 0, 0, 0, 0, 0, 0);
			drawMenuRows(menuIndex, 104, 71);
			if (confirmBoxOpen) {
				drawConfirmBox(menuIndex);
			}
		}
		if (anyKeyPressed()) {
			frameCounter = 0;
		}
		// While the confirmation box is open, the selection cannot move.
		if (!confirmBoxOpen) {
			handleMenuScroll(menuItems[menuIndex].length);
		}
		handleMenuInput(menuIndex);
	}

	/**
	 * Sorts the visible objects by layer and draws them, then draws health
	 * bars, the rope aim line and the gauge.
	 */
	private static void drawObjects() {
		// Clips to the play area below the 34-pixel HUD strip.
		setClip(0, 34, 208, 174);
		drawCount = 0;
		for (int i = 0; i < activeCount; i++) {
			Sprite sprite;
			// Objects flagged 16 or 256 are drawn even when off screen. Types 33 to 37 are never
			// drawn here.
			if (activeObjects[i] != null && ((sprite = activeObjects[i]).isOnScreen() || (sprite.flags & 16) != 0 || (sprite.flags & 256) != 0) && sprite.type != 33 && sprite.type != 34 && sprite.type != 35 && sprite.type != 36 && sprite.type != 37) {
				insertDrawOrder(sprite);
			}
		}
		// Script actors are drawn only while a cutscene runs and only when flag 128 is clear. The
		// hero is inserted last, so it draws after sprites of the same layer.
		if (isCutsceneRunning()) {
			for (int i = 0; i < extraCount; i++) {
				Sprite sprite;
				if (extraObjects[i] != null && (sprite = extraObjects[i]).isOnScreen() && (sprite.flags & 128) == 0) {
					insertDrawOrder(sprite);
				}
			}
		}
		if ((hero.flags & 128) == 0) {
			insertDrawOrder(hero);
		}
		for (int i = 0; i < drawCount; i++) {
			if (!drawFrontOnly || drawOrder[i].layer > -1) {
				Sprite sprite;
				(sprite = drawOrder[i]).draw();
				// A sprite's child is drawn right after it, so the child shares its parent's place
				// in the layer order.
				if (sprite.child != null && sprite.child.isOnScreen() && (sprite.child.flags & 128) == 0) {
					sprite.child.draw();
				}
			}
		}
		for (int i = 0; i < drawCount; i++) {
			Sprite sprite;
			// Health bars are drawn after all sprites, so they appear on top.
			if (((sprite = drawOrder[i]).type == 18 || sprite.type == 26 || sprite.type == 38 || sprite.type == 50 && sprite.mode != 0 && sprite.mode != 2) && sprite.showHealthBar && sprite.health > 0) {
				drawHealthBar(sprite);
			}
		}
		// Partner actions 32 to 36 draw the rope: a line from its start to its end, plus a rope
		// frame every 16 pixels along X starting 8 pixels out. Each frame's Y offset is (x -
		// start) * sine / cosine (the tan of the angle), rounded to nearest. cameraY is
		// lowered by 34 meanwhile so map coordinates land below the HUD.
		if (partner != null && partner.action >= 32 && partner.action <= 36) {
			graphicsContext.setColor(0xffffff);
			cameraY -= 34;
			graphicsContext.drawLine(Sprite.ropeStartX - cameraX, Sprite.ropeStartY - cameraY, Sprite.ropeEndX - cameraX, Sprite.ropeEndY - cameraY);
			int dir = Sprite.ropeEndX - Sprite.ropeStartX > 0 ? 0 : 1;
			for (int x = Sprite.ropeStartX + 8 * (dir != 0 ? -1 : 1); dir == 0 && x < Sprite.ropeEndX || dir != 0 && x > Sprite.ropeEndX; x += 16 * (dir != 0 ? -1 : 1)) {
				int dx;
				int offset;
				if ((dx = 2 * (x - Sprite.ropeStartX) * sine(Sprite.ropeAngle) / cosine(Sprite.ropeAngle) * (dir != 0 ? -1 : 1)) >= 0) {
					offset = (dx + 1) / 2;
				} else {
					offset = (dx - 1) / 2;
				}
				int y = Sprite.ropeStartY - offset;
				partner.bank.drawAnimFrame(graphicsContext, 39, Sprite.ropeFrame, x - cameraX, y - cameraY, 0, 0, 0);
			}
			cameraY += 34;
			Sprite.ropeFrame++;
			if (Sprite.ropeFrame >= partner.bank.getFrameCount(39)) {
				Sprite.ropeFrame = 0;
			}
		}
		// hitCooldown counts down here, once per drawn gameplay frame.
		if (Sprite.hitCooldown > 0) {
			Sprite.hitCooldown--;
		}
		// The gauge sits above the current enemy target (midway between it and the hero in X),
		// otherwise above the hero's linked sprite, otherwise above the hero.
		if (Sprite.gaugeValue > 0 && !isCutsceneRunning()) {
			int x;
			int y;
			if (Sprite.lastSpawned != null) {
				x = (hero.posX + Sprite.lastSpawned.posX) / 2;
				y = Sprite.lastSpawned.bounds[1] - 14;
			} else if (hero.linked != null) {
				x = hero.linked.posX;
				y = hero.linked.bounds[1] - 14;
			} else {
				x = hero.posX;
				y = hero.bounds[1] - 14;
			}
			drawGauge(graphicsContext, x - cameraX, y - cameraY, 40, Sprite.gaugeValue, 0);
		}
	}

	/**
	 * One insertion-sort step: it finds the first entry with a higher layer and shifts the tail
	 * right, so sprites of equal layer keep their insertion order. drawOrder has maxActive slots,
	 * shared by active objects, extras and the hero.
	 */
	private static void insertDrawOrder(Sprite sprite) {
		int index;
		for (index = 0; index < drawCount && drawOrder[index].layer <= sprite.layer; index++) {
		}
		for (int shift = drawCount; shift > index; shift--) {
			drawOrder[shift] = drawOrder[shift - 1];
		}
		drawOrder[index] = sprite;
		drawCount++;
	}

	/**
	 * Picks the current enemy target and updates the hero and all active objects.
	 */
	private static void updateObjects() {
		// Unless the current target is type 38, this picks a type 18 or 26 object that is on
		// screen and between 20 pixels above and 100 pixels below the hero. lastSpawned is reset
		// before each candidate, so the last qualifying object in the array wins. An engaged
		// object that the hero has passed while facing right is moved to 10 pixels ahead of the
		// hero.
		if (Sprite.lastSpawned == null || Sprite.lastSpawned.type != 38) {
			for (int i = 0; i < activeCount; i++) {
				if (activeObjects[i] != null && (activeObjects[i].type == 18 || activeObjects[i].type == 26) && activeObjects[i].isOnScreen() && activeObjects[i].posY < hero.posY + 100 && activeObjects[i].posY > hero.posY - 20) {
					Sprite.lastSpawned = null;
					if (activeObjects[i].isEngaged()) {
						if (Sprite.lastSpawned == null) {
							Sprite.lastSpawned = activeObjects[i];
						} else {
							Sprite.lastSpawned.updateDistance();
							activeObjects[i].updateDistance();
							if (activeObjects[i].distance < Sprite.lastSpawned.distance) {
								Sprite.lastSpawned = activeObjects[i];
							}
						}
						if (hero.posX >= activeObjects[i].posX && !hero.facingLeft) {
							Sprite.lastSpawned.posX = activeObjects[i].posX = hero.posX + 10;
						}
					} else if (Sprite.lastSpawned == null) {
						Sprite.lastSpawned = activeObjects[i];
					}
				}
			}
		}
		// The hero, its linked sprite and its child update first, so the objects updated below see
		// the hero's new position this frame.
		hero.update();
		if (hero.linked != null) {
			hero.linked.update();
		}
		if (hero.child != null) {
			hero.child.update();
		}
		for (int i = 0; i < activeCount; i++) {
			// An object updates when it is not flagged 256 and is either at viewDistance below 2
			// without flag 32, or flagged 16; type 9 always updates. The null re-check covers
			// objects removed during their own update.
			if (activeObjects[i] != null && (activeObjects[i].flags & 256) == 0 && (activeObjects[i].viewDistance < 2 && (activeObjects[i].flags & 32) == 0 || (activeObjects[i].flags & 16) != 0) || activeObjects[i] != null && activeObjects[i].type == 9) {
				activeObjects[i].update();
				if (activeObjects[i] != null && activeObjects[i].child != null) {
					activeObjects[i].child.update();
				}
			}
		}
	}

	/**
	 * Updates only the object types that keep moving while a cutscene runs.
	 */
	private static void updateScriptedObjects() {
		for (int i = 0; i < activeCount; i++) {
			Sprite sprite;
			// While a cutscene or the HUD swap blocks normal updates, only these object types keep
			// running, under the same viewDistance and flag rules as updateObjects.
			if ((sprite = activeObjects[i]) != null && (sprite.flags & 256) == 0 && (sprite.viewDistance < 2 && (sprite.flags & 32) == 0 || (sprite.flags & 16) != 0) && (sprite.type == 15 || sprite.type == 22 || sprite.type == 27 || sprite.type == 49 || sprite.type == 29 || sprite.type == 30 || sprite.type == 34 && sprite.linked != null && sprite.linked.type == 29 || sprite.type == 14 || sprite.type == 28 || sprite.type == 42)) {
				sprite.update();
			}
		}
	}

	/**
	 * Gameplay screen: runs cutscenes, updates objects and the camera,
	 * draws the frame and opens the pause menu.
	 */
	private static void updateGame() {
		// loadPhase reaches 2 on the second frame after resetHealthBar, which starts the stage
		// music once.
		if (loadPhase == 2) {
			playTrackOnce(3, 1);
		}
		try {
			// Bit 2048 is key code 42. In cheat mode it toggles Sprite.bossDefeated.
			if (cheatMode && isKeyPressed(2048)) {
				Sprite.bossDefeated = !Sprite.bossDefeated;
			}
			// guardActive is rebuilt each frame. It is true when any alerted object exists while
			// the hero is in action 55, and such objects with timer 0 get timer -1.
			guardActive = false;
			for (int i = 0; i < activeCount; i++) {
				Sprite sprite;
				if ((sprite = activeObjects[i]) != null && sprite.isAlert() && hero.action == 55) {
					guardActive = true;
					if (sprite.timer == 0) {
						sprite.timer = -1;
					}
				}
			}
			// Scripts advance before objects, so their moves and action changes take effect this
			// frame.
			if (isCutsceneRunning()) {
				advanceCutscene();
			}
			if (!inCutscene && swapFrames == 0) {
				updateObjects();
				Sprite.processCommands();
				Sprite.updateProjectile();
				Sprite.playFrames++;
			} else {
				updateScriptedObjects();
			}
			// A skip runs the scripts to their end within this frame, together with their scripted
			// objects. It stops early if a dialogue command clears skipRequested.
			if (skipRequested) {
				while (isCutsceneRunning() && skipRequested) {
					advanceCutscene();
					updateScriptedObjects();
				}
				skipRequested = false;
			}
			updateCamera(FLAG_UPDATE);
			drawGame();
			// Pause is refused during a blocking cutscene.
			if (isKeyPressed(262144) && !inCutscene) {
				selectedRow = 0;
				changeScreen(SCREEN_PAUSE);
			}
			return;
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("--Err --- ").append(ex).toString());
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Draw order is tiles, sprites, Sprite's queued command graphics, then the HUD and overlays.
	 * During a blocking cutscene the HUD is skipped unless hudDirty forces it; the play-area clips
	 * keep the last HUD pixels on screen.
	 */
	private static void drawGame() {
		drawTiles(cameraX, cameraY);
		drawObjects();
		Sprite.drawCommands();
		if (!isCutsceneRunning() || !inCutscene || hudDirty) {
			drawHud();
			if (loadPhase == -1 && !inCutscene && screenState != SCREEN_STORY && screenState != SCREEN_GAME_INTRO && (!isCutsceneRunning() || !inCutscene)) {
				spriteBanks[2].drawFrame(graphicsContext, 15, 20, 208, 0, 0, 0);
			}
			hudDirty = false;
		}
		if (isCutsceneRunning() && inCutscene) {
			drawSoftkeyLabels(getString(0, 19), "", false);
		}
		if (flashFrames > 0) {
			drawDamageFlash();
			flashFrames--;
		}
	}

	/**
	 * Four red strips, flashFrames pixels wide, along each edge of the play area. They shrink as
	 * flashFrames counts down.
	 */
	private static void drawDamageFlash() {
		graphicsContext.setClip(0, 0, 208, 208);
		graphicsContext.setColor(0xff0000);
		graphicsContext.fillRect(0, 34, 208, flashFrames);
		graphicsContext.fillRect(0, 208 - flashFrames, 208, flashFrames);
		graphicsContext.fillRect(0, 34, flashFrames, 174);
		graphicsContext.fillRect(208 - flashFrames, 34, flashFrames, 174);
	}

	public static final void incrementStat(int stat) {
		stats[stat]++;
	}

	public static final void clearStats() {
		for (int i = 0; i < 5; i++) {
			stats[i] = 0;
		}
	}

	/**
	 * Stage result screen. On the first frame computes the score, stores
	 * records and progress and unlocks the next difficulty; then shows the tally.
	 */
	private static void drawLevelResult() {
		// All scoring and saving happens on frame 1 only; later frames just draw.
		if (frameCounter == 1) {
			unloadLevel();
			// Example on difficulty 0 with 4 items in stats[0], 2 in stats[3] and 200 seconds of
			// play: 200 + 4 * 50 + 2 * 50 = 500, plus timeBonusB 100 for being under 300 seconds,
			// for a total of 600.
			int score = basePoints[difficulty] + stats[0] * pointsPerItem[difficulty] + stats[3] * pointsPerItem[difficulty];
			int seconds = stats[2] / 1000;
			int bonus = 0;
			if (seconds < 180) {
				bonus = timeBonusA[difficulty];
			} else if (seconds < 300) {
				bonus = timeBonusB[difficulty];
			} else if (seconds < 600) {
				bonus = timeBonusC[difficulty];
			}
			int total = score + bonus;
			// The best score is stored only if the new one is higher; the item count below
			// likewise keeps the best value.
			if (total > readShortSave(saveData, 36 + difficulty * 7 * 2 + stageIndex * 2)) {
				writeShortSave(saveData, 36 + difficulty * 7 * 2 + stageIndex * 2, (short) total);
			}
			// The stage's bonus total is stored per stage whatever the difficulty. The stage list
			// divides items found by it to show a percentage.
			writeShortSave(saveData, 78 + stageIndex * 2, (short) Sprite.bonusCount);
			int items;
			if ((items = stats[3]) > readShortSave(saveData, 92 + difficulty * 7 * 2 + stageIndex * 2)) {
				writeShortSave(saveData, 92 + difficulty * 7 * 2 + stageIndex * 2, (short) items);
			}
			writeByteSave(saveData, 12 + difficulty, levelTier);
			writeByteSave(saveData, 15 + difficulty * 7 + stageIndex, collectedUpgrades);
			// stageIndex now points at the next stage. Byte 9+d is the resume point and byte 6+d
			// the highest number of stages cleared.
			stageIndex++;
			writeByteSave(saveData, 3, difficulty);
			writeByteSave(saveData, 9 + difficulty, stageIndex);
			if (readByteSave(saveData, 6 + difficulty) < stageIndex) {
				writeByteSave(saveData, 6 + difficulty, stageIndex);
			}
			// Unlock the next difficulty when the last stage is cleared
			if (stageIndex >= 7) {
				if (difficulty == 0) {
					writeByteSave(saveData, 4, 1);
				} else if (difficulty == 1) {
					writeByteSave(saveData, 5, 1);
				}
			}
			saveRecord(true);
		}
		// The background loads on the first drawing frame after the save, and that frame draws
		// nothing else.
		if (levelBackground == null) {
			loadMenuBackground(0);
			playTrackOnce(2, 1);
			return;
		}
		graphicsContext.drawImage(levelBackground, 0, 0, 0);
		spriteBanks[2].drawAnimFrame(graphicsContext, 17, 0, 0, 0, 0, 0, 0);
		fontSheet.palette = 0;
		// Labels appear one every 10 frames. The total grows as each line is revealed, so it ends
		// at the same value that was saved above.
		for (int i = 0; i < 4; i++) {
			if (frameCounter > 10 * i) {
				fontSheet.drawString(graphicsContext, getString(0, 67 + i), 20, 36 + 20 * i, 6);
			}
		}
		int total = basePoints[difficulty];
		int itemCount = stats[0];
		if (frameCounter > 0) {
			fontSheet.drawString(graphicsContext, new StringBuffer().append("").append(itemCount).toString(), 188, 36, 10);
			total += itemCount * pointsPerItem[difficulty];
		}
		if (frameCounter > 10) {
			int count = stats[1];
			fontSheet.drawString(graphicsContext, new StringBuffer().append("").append(count).toString(), 188, 56, 10);
		}
		if (frameCounter > 20) {
			int count = stats[3];
			fontSheet.drawString(graphicsContext, new StringBuffer().append("").append(count).append("/").append(Sprite.bonusCount).toString(), 188, 76, 10);
			total += count * pointsPerItem[difficulty];
		}
		if (frameCounter > 30) {
			int seconds = stats[2] / 1000;
			int timeBonus = 0;
			if (seconds < 180) {
				timeBonus = timeBonusA[difficulty];
			} else if (seconds < 300) {
				timeBonus = timeBonusB[difficulty];
			} else if (seconds < 600) {
				timeBonus = timeBonusC[difficulty];
			}
			// Time is shown as minutes and two-digit seconds; for example, 125 seconds shows as
			// 2'05".
			String clock = new StringBuffer().append(seconds / 60).append("'").toString();
			int remainder;
			if ((remainder = seconds % 60) < 0) {
				remainder = -remainder;
			}
			if (remainder < 10) {
				clock = new StringBuffer().append(clock).append("0").toString();
			}
			fontSheet.drawString(graphicsContext, new StringBuffer().append(clock).append(remainder).append("\"").toString(), 189, 96, 10);
			total += timeBonus;
		}
		fontSheet.drawString(graphicsContext, getString(0, 72), 20, 156, 6);
		fontSheet.drawString(graphicsContext, new StringBuffer().append("").append(total).toString(), 188, 156, 10);
		if (stageIndex >= 7) {
			drawSoftkeys(getString(0, 73), "");
		} else {
			drawSoftkeys(getString(0, 73), getString(0, 16));
		}
		// Continue is offered only while a stage remains. It pushes the menu, on an emptied stack,
		// so the story screen's back key can return here.
		if (isKeyPressed(262144)) {
			if (stageIndex < 7) {
				stopMusic();
				clearMenuStack();
				pushMenu();
				changeScreen(SCREEN_STAGE_STORY);
				return;
			}
		} else if (isKeyPressed(131072)) {
			stopMusic();
			selectedRow = 0;
			changeScreen(SCREEN_TITLE_SELECT);
		}
	}

	/**
	 * Draws a progress bar (used by loading screens).
	 *
	 * @param value current progress value
	 * @param max   maximum value for 100%
	 */
	static final void drawProgressBar(int value, int max) {
		graphicsContext.setClip(52, 170, 104, 38);
		graphicsContext.setColor(4737096);
		graphicsContext.fillRect(52, 170, 104, 2);
		if (value > 0) {
			graphicsContext.setColor(0xff0000);
			// The fill scales value into 104 pixels; for example, 35 of 71 fills 51 pixels and
			// shows 49%.
			graphicsContext.fillRect(52, 170, value * 104 / max, 2);
		}
		if (screenState != SCREEN_LOGO) {
			fontSheet.drawString(graphicsContext, new StringBuffer().append("").append(value * 100 / max).append("%").toString(), 104, 180, 17);
		}
	}

	/**
	 * Draws the stage intro with the loading bar, then a blinking prompt.
	 */
	private static void drawLevelIntro() {
		graphicsContext.setClip(0, 0, 208, 208);
		graphicsContext.setColor(0);
		graphicsContext.fillRect(0, 0, 208, 208);
		fontSheet.drawString(graphicsContext, new StringBuffer().append(getString(0, 10)).append(" ").append(stageIndex + 1).toString(), 104, 69, 17);
		fontSheet.drawText(graphicsContext, getString(2, 0 + stageIndex), 104, 104, 17);
		// 71 matches the last loading step in loadLevelStep, so the bar is full exactly when
		// loading completes.
		if (frameCounter <= 71) {
			drawProgressBar(frameCounter, 71);
			return;
		}
		if (frameCounter % 10 < 5) {
			fontSheet.drawString(graphicsContext, getString(0, 9), 104, 170, 17);
		}
	}

	private static void updateLevelLoading() {
		drawLevelIntro();
		// loadLevelStep runs one step per frame, keyed on frameCounter, and returns true from
		// frame 71 on. Play starts only after that and a press of the continue keys.
		if (loadLevelStep(frameCounter) && isKeyPressed(65568)) {
			// Zeroing the first short of Sprite.bonusValues marks that no checkpoint exists, so a
			// later restore starts from the level's defaults.
			writeShortSave(Sprite.bonusValues, 0, (short) 0);
			resetHealthBar();
			resetCamera();
			createHud();
			changeScreen(SCREEN_GAME_PLAY);
			hudDirty = true;
		}
		System.gc();
	}

	private static void drawMainMenu() {
		int option;
		if ((option = matchKeyCombo()) == 0) {
			allStagesOpen = !allStagesOpen;
		} else if (option == 1) {
			Sprite.debug = !Sprite.debug;
		}
		graphicsContext.setClip(0, 0, 208, 208);
		if (levelBackground == null) {
			loadMenuBackground(0);
		}
		graphicsContext.drawImage(levelBackground, 0, 0, 0);
		spriteBanks[2].drawAnimFrame(graphicsContext, 17, 0, 0, 0, 0, 0, 0);
		drawMenuRows(menuIndex, 104, 40);
		if (confirmBoxOpen) {
			drawConfirmBox(menuIndex);
		} else {
			// The stage list's length is maxStage rather than the menu's fixed row count.
			handleMenuScroll(menuIndex == 2 ? maxStage : menuItems[menuIndex].length);
		}
		if (musicPending) {
			musicPending = false;
			playTrackOnce(0, 1);
		}
		handleMenuInput(menuIndex);
	}

	/**
	 * Saves the screen, menu and row on the fixed 8-entry stack and resets the row to 0.
	 */
	public static final void pushMenu() {
		stackTop++;
		screenStack[stackTop] = screenState;
		menuStack[stackTop] = menuIndex;
		selectedStack[stackTop] = selectedRow;
		selectedRow = 0;
	}

	public static final void popMenu() {
		// Restores the screen directly rather than through changeScreen, so no transition side
		// effects run. Returning to the stage list recomputes maxStage from saved progress unless
		// it is already 7.
		screenState = screenStack[stackTop];
		menuIndex = menuStack[stackTop];
		selectedRow = selectedStack[stackTop];
		stackTop--;
		if (menuIndex == 2 && maxStage < 7) {
			maxStage = readByteSave(saveData, 6 + difficulty) + 1;
		}
	}

	public static final void clearMenuStack() {
		stackTop = -1;
	}

	private static void handleMenuInput(int menu) {
		// With a confirmation box open, back closes it and confirm performs the selected item's
		// action.
		if (confirmBoxOpen) {
			if (isKeyPressed(131072)) {
				confirmBoxOpen = false;
				frameCounter = 0;
			} else if (isKeyPressed(262144)) {
				confirmBoxOpen = false;
				// Confirmed items: 8 exits, 12 restarts the stage, 0 quits to the main menu, 77
				// erases the save data, and 28 to 30 start a difficulty over from stage 0.
				if (menuItems[menu][selectedRow] == 8) {
					stopMusic();
					screenState = SCREEN_EXIT;
				} else if (menuItems[menu][selectedRow] == 12) {
					startLevel(false);
				} else if (menuItems[menu][selectedRow] == 0) {
					unloadLevel();
					changeScreen(SCREEN_TITLE_SELECT);
				} else if (menuItems[menu][selectedRow] == 77) {
					resetSaveData();
				} else if (menuItems[menu][selectedRow] == 28 || menuItems[menu][selectedRow] == 29 || menuItems[menu][selectedRow] == 30) {
					pushMenu();
					// Delete the progress of this difficulty
					writeByteSave(saveData, 6 + difficulty, 0);
					writeByteSave(saveData, 9 + difficulty, 0);
					writeByteSave(saveData, 12 + difficulty, 0);
					for (int i = 0; i < 7; i++) {
						writeByteSave(saveData, 15 + difficulty * 7 + i, 0);
						writeShortSave(saveData, 92 + difficulty * 7 * 2 + i * 2, (short) 0);
					}
					saveRecord(true);
					startStage(0);
				}
			}
		} else if (isKeyPressed(131072)) {
			// Back from a submenu pops the stack. Leaving the option menus stores the sound flag
			// in byte 2 and picks menu 3 or 0, using the same rule changeScreen uses for the main
			// menu.
			if (menu == 2 || menu == 7 || menu == 5 || menu == 6 || menu == 4) {
				popMenu();
				if (menu == 5 || menu == 4) {
					writeByteSave(saveData, 2, soundOn ? 0 : 1);
					saveRecord(true);
					if (readByteSave(saveData, 9 + readByteSave(saveData, 3)) != 0 && readByteSave(saveData, 9 + readByteSave(saveData, 3)) < 7) {
						menuIndex = 3;
					} else {
						menuIndex = 0;
						if (menu == 4) {
							selectedRow = 0;
						}
					}
					if (menu == 5) {
						playTrackOnce(0, 1);
					}
				} else if (menu == 6) {
					writeByteSave(saveData, 2, soundOn ? 0 : 1);
					saveRecord(true);
				}
			} else if (menu == 1) {
				changeScreen(SCREEN_GAME_PLAY);
			}
		} else if (isKeyPressed(327712)) {
			// In the stage list, the selected row is the stage to start.
			if (menu == 2) {
				int row = selectedRow;
				resetInput();
				pushMenu();
				startStage(row);
				return;
			}
			// Other menus dispatch on the item id of the selected row.
			switch (menuItems[menu][selectedRow]) {
				case 0:
					confirmBoxOpen = true;
					break;
				case 1:
					pushMenu();
					selectedRow = 0;
					menuIndex = 4;
					openStageSelectAfterDifficulty = false;
					break;
				case 2:
					pushMenu();
					difficulty = readByteSave(saveData, 3);
					startStage(readByteSave(saveData, 9 + difficulty));
					break;
				case 3:
					pushMenu();
					selectedRow = 0;
					menuIndex = 4;
					openStageSelectAfterDifficulty = true;
					break;
				case 4:
					pushMenu();
					selectedRow = 0;
					menuIndex = screenState == SCREEN_PAUSE ? 6 : 5;
					break;
				case 5:
					pushMenu();
					changeScreen(SCREEN_HIGH_SCORES);
					selectedRow = 0;
					highScoreDifficulty = 0;
					break;
				case 6:
					pushMenu();
					selectedRow = 0;
					menuIndex = 7;
					break;
				case 7:
					pushMenu();
					changeScreen(SCREEN_ABOUT);
					break;
				case 8:
					confirmBoxOpen = true;
					break;
				case 11:
					changeScreen(SCREEN_GAME_PLAY);
					break;
				case 12:
					confirmBoxOpen = true;
					break;
				case 23:
					// Music and effects are toggled together. Turning them on plays track 4.
					musicOn = !musicOn;
					sfxOn = !sfxOn;
					frameCounter = 0;
					if (!musicOn) {
						stopMusic();
						currentTrack = -1;
						break;
					}
					playTrackOnce(4, 1);
					break;
				case 27:
				case 85:
				case 86:
					// Online entries do nothing when the online menu is unavailable. Otherwise
					// save flag 0 is set, which stops the entry's blinking marker in drawMenuRows.
					if (OnlineMenu.isAvailable()) {
						setSaveFlag(0);
						pushMenu();
						changeScreen(SCREEN_ONLINE);
						OnlineMenu.showMessage(new StringBuffer().append(getString(0, 25)).append("...").toString(), 0);
					}
					break;
				case 28:
				case 29:
				case 30:
					difficulty = selectedRow;
					// Locked difficulties cannot be selected
					if (difficulty == 1 && readByteSave(saveData, 4) == 0) {
						return;
					}
					if (difficulty == 2 && readByteSave(saveData, 5) == 0) {
						return;
					}
					// When reached through item 3, the stage list opens, limited to stages cleared
					// plus one, or all 7 with allStagesOpen.
					if (openStageSelectAfterDifficulty) {
						if (allStagesOpen) {
							maxStage = 7;
						} else {
							maxStage = readByteSave(saveData, 6 + difficulty) + 1;
							if (maxStage > 7) {
								maxStage = 7;
							}
						}
						pushMenu();
						selectedRow = 0;
						menuIndex = 2;
						break;
					}
					// A difficulty that has progress asks for confirmation before that progress is
					// erased; otherwise stage 0 starts right away.
					if (readByteSave(saveData, 6 + difficulty) > 0) {
						confirmBoxOpen = true;
						break;
					}
					pushMenu();
					startStage(0);
					break;
				case 40:
				case 41:
					helpPageSet = selectedRow;
					pushMenu();
					changeScreen(SCREEN_HELP);
					selectedRow = 0;
					break;
				case 77:
					confirmBoxOpen = true;
					break;
				case 82:
					soundOn = !soundOn;
					frameCounter = 0;
					break;
				default:
					break;
			}
		}
		hudDirty = true;
	}

	/** Starts the story text of the given stage. */
	static final void startStage(int stage) {
		// Stage play always begins with the story text screen. The background fields are cleared
		// so that later screens reload their images.
		levelBackground = null;
		levelOverlay = null;
		stageIndex = stage;
		stopMusic();
		changeScreen(SCREEN_STAGE_STORY);
	}

	/**
	 * First screen: allocates the sprite bank table, initializes the online
	 * menu and moves on to the logo screen.
	 */
	private static void initialize() throws Exception {
		// 42 slots, one for each sprite bank index that loadLevelStep may load.
		spriteBanks = new Animation[42];
		OnlineMenu.init(GloftPOPZ.instance, GloftPOPZ.display, 208, 208);
		// The online entry in menus 0 and 3 takes item id 85 or 86 depending on the online menu
		// variant. handleMenuInput treats all three ids alike.
		if (OnlineMenu.getVariant() == 0) {
			menuItems[0][2] = 85;
			menuItems[3][3] = 85;
		} else if (OnlineMenu.getVariant() == 1) {
			menuItems[0][2] = 86;
			menuItems[3][3] = 86;
		}
		changeScreen(SCREEN_LOGO);
	}

	/**
	 * Four HUD sprites from bank 2, with type -100 and fixed screen positions. hudRight starts at
	 * x 251, past the 208-pixel screen, and drawHud moves it to 175 while the partner is followed.
	 */
	private static void createHud() {
		hudLeft = null;
		hudLeft = new Sprite();
		hudLeft.type = -100;
		hudLeft.bank = spriteBanks[2];
		hudLeft.setAction(7);
		hudLeft.posX = 0;
		hudLeft.posY = 0;
		hudMid = null;
		hudMid = new Sprite();
		hudMid.type = -100;
		hudMid.bank = spriteBanks[2];
		hudMid.setAction(8);
		hudMid.posX = 80;
		hudMid.posY = 24;
		hudRight = null;
		hudRight = new Sprite();
		hudRight.type = -100;
		hudRight.bank = spriteBanks[2];
		hudRight.setAction(14);
		hudRight.posX = 251;
		hudRight.posY = 176;
		hudCenter = null;
		hudCenter = new Sprite();
		hudCenter.type = -100;
		hudCenter.bank = spriteBanks[2];
		hudCenter.setAction(13);
		hudCenter.posX = 144;
		hudCenter.posY = 147;
		createEffectSprite();
		hudDirty = true;
	}

	private static void drawMessage() {
		// Draws in the bottom strip. hudDirty stays set while a message shows, so the HUD redraws
		// every frame until the message expires.
		if (message != null && messageTimer != 0) {
			graphicsContext.setColor(0);
			graphicsContext.fillRect(0, 168, 208, 40);
			fontSheet.drawText(graphicsContext, message, 104, 170, 17);
			if (messageTimer > 0) {
				messageTimer--;
			}
			if (messageTimer == 0) {
				message = null;
			}
			hudDirty = true;
		}
	}

	/**
	 * Draws the HUD: portraits, health bars, the character switch
	 * animation, the message line and the collected item count.
	 */
	private static void drawHud() {
		// Without a pending redraw, only the partner portrait is animated; the rest of the HUD
		// keeps the pixels drawn earlier.
		if (swapFrames <= 0 && !hudDirty) {
			if (Sprite.inHero) {
				hudRight.drawAt(0, 0);
				hudRight.advanceFrame();
			}
			return;
		}
		int shiftY = 0;
		graphicsContext.setClip(0, 0, 208, 34);
		graphicsContext.setColor(0);
		graphicsContext.fillRect(0, 5, 208, 17);
		graphicsContext.setColor(0);
		graphicsContext.fillRect(0, 0, 208, 5);
		graphicsContext.fillRect(0, 22, 208, 12);
		graphicsContext.setClip(0, 0, 208, 208);
		boolean showPartnerBar;
		// The swap sequence runs down from 27. Frames 27 to 18 slide the portrait up and 17 to 8
		// slide it back, while the banner text moves 30 pixels per frame outside the range 20 to
		// 7. The count waits at 7 until the continue keys jump it to 6, after which it runs out to
		// 0.
		if (swapFrames > 0) {
			if (swapFrames == 27) {
				swapBannerX = 284;
			}
			if (swapFrames != 7) {
				swapFrames--;
			}
			if (Sprite.inHero) {
				hudMid.setAction(9);
				if (swapFrames > 7) {
					hudRight.posX -= 4;
				}
			} else {
				hudMid.setAction(8);
				if (swapFrames > 7) {
					hudRight.posX += 4;
				}
			}
			drawFrameBox(0, 39, 208, 30);
			if (swapFrames > 20 || swapFrames < 7) {
				swapBannerX -= 30;
			}
			fontSheet.drawString(graphicsContext, getString(0, Sprite.inHero ? 74 : 75), swapBannerX, 47, 17);
			if (swapFrames <= 20 && swapFrames >= 7 && frameCounter % 4 != 0) {
				fontSheet.palette = 0;
				fontSheet.drawStringRange(graphicsContext, getString(0, 33), 104, 158, 208, 0, 0, 17, 0);
				fontSheet.palette = 0;
			}
			if (swapFrames == 17) {
				if (Sprite.inHero) {
					hudLeft.setAction(12);
				} else {
					hudLeft.setAction(7);
				}
			}
			if (swapFrames > 17) {
				shiftY = (swapFrames - 27) * 5;
			} else if (swapFrames > 7) {
				shiftY = (swapFrames - 7) * -5;
			} else {
				shiftY = 0;
			}
			if (swapFrames < 22 && isKeyPressed(65568)) {
				if (swapFrames >= 6) {
					swapFrames = 6;
				}
				if (Sprite.inHero) {
					hudRight.posX = 175;
					hudRight.posY = 176;
					hudLeft.setAction(12);
				} else {
					hudLeft.setAction(7);
				}
			}
			// The bar of the sprite being switched from shows until frame 17; after that, the bar
			// of the sprite being switched to shows.
			if (swapFrames >= 17) {
				showPartnerBar = !Sprite.inHero;
			} else {
				showPartnerBar = Sprite.inHero;
			}
		} else {
			showPartnerBar = Sprite.inHero;
			if (Sprite.inHero) {
				hudRight.posX = 175;
				hudRight.posY = 176;
			} else {
				hudRight.posX = 251;
				hudRight.posY = 176;
			}
		}
		hudLeft.posY += shiftY;
		hudLeft.drawAt(0, 0);
		hudLeft.advanceFrame();
		hudLeft.posY -= shiftY;
		hudRight.drawAt(0, 0);
		hudRight.advanceFrame();
		// Partner bar: 57 pixels for 150 health, never empty while health is positive. For
		// example, 40 health gives 40 * 57 / 150 = 15 pixels.
		if (showPartnerBar) {
			hudDirty = false;
			graphicsContext.setColor(0);
			graphicsContext.fillRect(44, 14 + shiftY, 57, 4);
			int barLen;
			if (partner.health <= 0) {
				barLen = 0;
			} else {
				barLen = partner.health * 57 / 150 == 0 ? 1 : partner.health * 57 / 150;
			}
			graphicsContext.setColor(15289387);
			graphicsContext.fillRect(44, 14 + shiftY, barLen, 1);
			graphicsContext.setColor(16751710);
			graphicsContext.fillRect(44, 14 + shiftY + 1, barLen, 1);
			graphicsContext.setColor(9188641);
			graphicsContext.fillRect(44, 14 + shiftY + 2, barLen, 1);
			graphicsContext.setColor(14896935);
			graphicsContext.fillRect(44, 14 + shiftY + 3, barLen, 1);
		} else {
			graphicsContext.setColor(0);
			graphicsContext.fillRect(43, 14 + shiftY, barWidth, 4);
			// After an upgrade the hero bar draws health + 12 - barGrowFrames, so the added 12
			// health appears over 12 frames.
			if (barGrowFrames > 0) {
				graphicsContext.setColor(15289387);
				graphicsContext.fillRect(43, 14 + shiftY, (hero.health + 12 - barGrowFrames) * barScale / barWidth, 1);
				graphicsContext.setColor(16751710);
				graphicsContext.fillRect(43, 14 + shiftY + 1, (hero.health + 12 - barGrowFrames) * barScale / barWidth, 1);
				graphicsContext.setColor(9188641);
				graphicsContext.fillRect(43, 14 + shiftY + 2, (hero.health + 12 - barGrowFrames) * barScale / barWidth, 1);
				graphicsContext.setColor(14896935);
				graphicsContext.fillRect(43, 14 + shiftY + 3, (hero.health + 12 - barGrowFrames) * barScale / barWidth, 1);
				barGrowFrames--;
			} else if (barDrain > 0) {
				graphicsContext.setColor(15289387);
				graphicsContext.fillRect(43, 14 + shiftY, (hero.health - barDrain) * barScale / barWidth, 1);
				graphicsContext.setColor(16751710);
				graphicsContext.fillRect(43, 14 + shiftY + 1, (hero.health - barDrain) * barScale / barWidth, 1);
				graphicsContext.setColor(9188641);
				graphicsContext.fillRect(43, 14 + shiftY + 2, (hero.health - barDrain) * barScale / barWidth, 1);
				graphicsContext.setColor(14896935);
				graphicsContext.fillRect(43, 14 + shiftY + 3, (hero.health - barDrain) * barScale / barWidth, 1);
				barDrain--;
			} else {
				// The HUD stops forcing redraws only once no damage is pending and no bar
				// animation is running.
				if (hero.pendingDamage <= 0 && barGrowFrames <= 0 && barDrain <= 0) {
					hudDirty = false;
				}
				int barLen;
				if (hero.health <= 0) {
					barLen = 0;
				} else {
					// For example, barScale 57 and barWidth 57 with 30 health give 30 pixels. A
					// value that rounds down to 0 still shows 1 pixel.
					barLen = hero.health * barScale / barWidth == 0 ? 1 : hero.health * barScale / barWidth;
				}
				graphicsContext.setColor(15289387);
				graphicsContext.fillRect(43, 14 + shiftY, barLen, 1);
				graphicsContext.setColor(16751710);
				graphicsContext.fillRect(43, 14 + shiftY + 1, barLen, 1);
				graphicsContext.setColor(9188641);
				graphicsContext.fillRect(43, 14 + shiftY + 2, barLen, 1);
				graphicsContext.setColor(14896935);
				graphicsContext.fillRect(43, 14 + shiftY + 3, barLen, 1);
			}
		}
		drawMessage();
		graphicsContext.setClip(0, 0, 208, 208);
		// The collected item count from stats[3].
		fontSheet.drawString(graphicsContext, new StringBuffer().append("").append(stats[3]).toString(), 154, 19 + shiftY, 20);
		if (itemCountChanged) {
			itemCountChanged = false;
			hudDirty = false;
		}
	}

	/**
	 * Creates the sprite used for the health upgrade effect.
	 */
	private static void createEffectSprite() {
		effectSprite = new Sprite();
		effectSprite.bank = getSpriteBank(6);
	}

	/**
	 * Draws and advances the health upgrade effect.
	 */
	private static void updateEffectSprite() {
		// The effect is placed at the screen centre, converted to map coordinates.
		effectSprite.posX = 104 + cameraX;
		effectSprite.posY = 104 + cameraY;
		effectSprite.draw();
		// Actions 0 to 2 lead to action 6 + upgradeStep. When one of actions 6 to 8 ends: at
		// upgradeStep 3, barWidth grows by 12 (if it is not above 93) and phase 88 begins, which
		// draws a line to the bar's end each frame while barScale grows, until barGrowFrames
		// reaches 0 and the hero is refilled; other steps go to action 3 + upgradeStep. Actions 3
		// to 5 end the intro screen.
		switch (effectSprite.action) {
			case 0:
			case 1:
			case 2:
				if (effectSprite.isAnimationDone()) {
					effectSprite.setAction(6 + upgradeStep);
					upgradeStep++;
					return;
				}
				break;
			case 3:
			case 4:
			case 5:
				if (effectSprite.isAnimationDone()) {
					changeScreen(SCREEN_GAME_PLAY);
				}
				break;
			case 6:
			case 7:
			case 8:
				if (effectSprite.isAnimationDone()) {
					if (upgradeStep == 3) {
						if (barWidth <= 93) {
							barWidth += 12;
							barGrowFrames = 12;
						}
						upgradeStep = 88;
						return;
					}
					if (upgradeStep == 88) {
						hudDirty = true;
						graphicsContext.setColor(16305415);
						graphicsContext.drawLine(effectSprite.bounds[0] - cameraX, effectSprite.bounds[1] - cameraY, 41 + (hero.health + 12 - barGrowFrames) * barScale / barWidth, 16);
						graphicsContext.setColor(15963916);
						graphicsContext.drawLine(effectSprite.bounds[0] - 1 - cameraX, effectSprite.bounds[1] - cameraY, 40 + (hero.health + 12 - barGrowFrames) * barScale / barWidth, 16);
						graphicsContext.drawLine(effectSprite.bounds[0] + 1 - cameraX, effectSprite.bounds[1] - cameraY, 42 + (hero.health + 12 - barGrowFrames) * barScale / barWidth, 16);
						if (barGrowFrames <= 0) {
							hero.health = barWidth;
							upgradeStep = 0;
							return;
						}
						barScale++;
						return;
					}
					effectSprite.setAction(3 + upgradeStep);
					return;
				}
				break;
			default:
				break;
		}
	}

	private static void drawHealthBar(Sprite sprite) {
		int x = 0;
		int width = 0;
		int height = 0;
		int maxValue = 0;
		int y = 0;
		// Type 18 gets a 30-pixel bar above the sprite. Types 38 and 50 get a 146-pixel bar at the
		// bottom of the screen. The maximum comes from Sprite's per-difficulty tables.
		if (sprite.type == 18) {
			width = 30;
			height = 3;
			x = sprite.posX - cameraX - 15;
			maxValue = Sprite.throwerHealth[difficulty];
			y = sprite.posY - 30 - cameraY;
		} else {
			if (sprite.type == 26) {
				return;
			}
			if (sprite.type == 38) {
				width = 146;
				height = 5;
				x = 31;
				if (sprite.mode == 0) {
					maxValue = Sprite.bruteHealth[difficulty];
				} else {
					maxValue = Sprite.bruteMode1Health[difficulty];
				}
				y = 183;
			} else if (sprite.type == 50) {
				width = 146;
				height = 5;
				x = 31;
				maxValue = Sprite.kind50Health[difficulty];
				y = 183;
			}
		}
		graphicsContext.setColor(0xffffff);
		graphicsContext.drawRect(x, y, width + 1, height);
		int filled = sprite.health * width / maxValue;
		// Green above half the maximum; below that, the colour blinks every 4 frames.
		if (sprite.health > maxValue >> 1) {
			graphicsContext.setColor(0xff00);
		} else {
			graphicsContext.setColor(frameCounter / 4 % 2 == 0 ? 8978312 : 16746632);
		}
		graphicsContext.fillRect(x + 1, y + 1, filled, height - 1);
	}

	/**
	 * Loads the tile sprite sheets by phase.
	 *
	 * Phases:
	 *   0: Load the two tile sheets of the stage
	 *   1: Mark the tile buffer dirty and close the resource
	 *   2: Build the tile images
	 */
	private static void loadTileSheets(int step) throws Exception {
		if (step == 0) {
			openResource("/11");
			// tileSheetIds gives the indices of this stage's two sheets within resource /11.
			tileSheets[0] = loadAnimation(tileSheetIds[stageIndex * 3 + 0]);
			tileSheets[1] = loadAnimation(tileSheetIds[stageIndex * 3 + 1]);
		} else if (step == 1) {
			tileDirty = true;
			closeResource();
		} else if (step == 2) {
			// Images are built and raw data released one step after loading, which spreads the
			// work over frames.
			byte paletteA = tileSheetPalettes[stageIndex * 3 + 0];
			tileSheets[0].palette = paletteA;
			tileSheets[0].buildImages(paletteA, 0, -1, -1);
			tileSheets[0].releaseData();
			byte paletteB = tileSheetPalettes[stageIndex * 3 + 1];
			tileSheets[1].palette = paletteB;
			tileSheets[1].buildImages(paletteB, 0, -1, -1);
			tileSheets[1].releaseData();
		}
		System.gc();
	}

	/**
	 * Garbage collection helper.
	 */
	private static void collectGarbage() {
		System.gc();
	}

	/**
	 * Allocates the 224x192 off-screen tile buffer.
	 */
	private static void createTileBuffer() {
		if (tileImage == null) {
			// 224x192 is 14x12 tiles. A 208x174 view that is not tile-aligned can span 14 columns
			// and 12 rows, so it always fits.
			tileImage = Image.createImage(14 * 16, 12 * 16);
		}
		if (tileGraphics == null) {
			tileGraphics = tileImage.getGraphics();
		}
		tileDirty = true;
	}

	/**
	 * Renders the visible tiles into the wrapping off-screen buffer,
	 * redrawing only the newly exposed rows and columns when possible,
	 * then copies the buffer to the screen.
	 *
	 * @param x camera X position in pixels
	 * @param y camera Y position in pixels
	 */
	private static void drawTiles(int x, int y) {
		// Lowering a negative y by one tile before dividing makes the division round down instead
		// of toward zero; for example, y -5 gives row -1 rather than 0.
		if (y < 0) {
			y -= 16;
		}
		int left;
		int tileLeft = left = x / 16;
		int right;
		int tileRight = right = (x + 208 - 1) / 16;
		int top = y / 16;
		int bottom = (y + 174 - 1) / 16;
		if (y < 0) {
			y += 16;
		}
		if (left < 0) {
			left = 0;
			tileLeft = 0;
		} else if (left > mapWidth - 1) {
			tileLeft = left = mapWidth - 1;
		}
		if (top < 0) {
			top = 0;
		} else if (top > mapHeight - 1) {
			top = mapHeight - 1;
		}
		// If the visible columns changed but still overlap the cached ones, only the newly exposed
		// columns are drawn. No overlap at all means a full redraw.
		if (!tileDirty && (left != cachedLeft || right != cachedRight)) {
			if (right >= cachedLeft && left <= cachedRight) {
				if (left < cachedLeft) {
					// Narrowing tileLeft or tileRight makes the row pass below skip the columns
					// already drawn here.
					tileLeft = cachedLeft;
					renderTileRect(left, top, cachedLeft - 1, bottom);
				} else if (right > cachedRight) {
					tileRight = cachedRight;
					renderTileRect(cachedRight + 1, top, right, bottom);
				}
			} else {
				tileDirty = true;
			}
		}
		// Rows follow the same rule: draw only newly exposed rows across the cached columns, or
		// redraw everything when there is no overlap.
		if (!tileDirty && (top != cachedTop || bottom != cachedBottom)) {
			if (bottom >= cachedTop && top <= cachedBottom) {
				if (top < cachedTop) {
					renderTileRect(tileLeft, top, tileRight, cachedTop - 1);
				} else if (bottom > cachedBottom) {
					renderTileRect(tileLeft, cachedBottom + 1, tileRight, bottom);
				}
			} else {
				tileDirty = true;
			}
		}
		if (tileDirty) {
			tileDirty = false;
			renderTileRect(left, top, right, bottom);
		}
		cachedLeft = left;
		cachedTop = top;
		cachedRight = right;
		cachedBottom = bottom;
		blitTileBuffer(x, y);
	}

	private static void renderTileRect(int left, int top, int right, int bottom) {
		tileGraphics.setClip(0, 0, 14 * 16, 12 * 16);
		// Tile (col, row) always lands in buffer cell (col % 14, row % 12). The buffer wraps like
		// a ring, so scrolling only rewrites the exposed cells.
		for (int row = top; row <= bottom; row++) {
			int py = row % 12;
			for (int col = left; col <= right; col++) {
				int px = col % 14;
				drawTile(tileGraphics, px * 16, py * 16, col + row * mapWidth);
			}
		}
	}

	private static void blitTileBuffer(int x, int y) {
		// A negative y is wrapped into 0 to 191 to match the row modulo used when the tiles were
		// drawn.
		if (y < 0) {
			y = y % (12 * 16) + 12 * 16;
		}
		int sx = x % (14 * 16);
		int sy = y % (12 * 16);
		int ex = (x + 208) % (14 * 16);
		int ey = (y + 174) % (12 * 16);
		// The view's window in the wrapped buffer may cross the right edge, the bottom edge or
		// both, so it is copied in one, two or four pieces. For example, with x = 200, sx is 200
		// and ex is 408 % 224 = 184, so 24 columns come from the buffer's right end and 184 from
		// its start.
		if (ex > sx) {
			if (ey > sy) {
				blitTileRegion(sx, sy, 208, 174, 0, 34);
				return;
			}
			blitTileRegion(sx, sy, 208, 174 - ey, 0, 34);
			blitTileRegion(sx, 0, 208, ey, 0, 208 - ey);
			return;
		}
		if (ey > sy) {
			blitTileRegion(sx, sy, 208 - ex, 174, 0, 34);
			blitTileRegion(0, sy, ex, 174, 208 - ex, 34);
			return;
		}
		blitTileRegion(sx, sy, 208 - ex, 174 - ey, 0, 34);
		blitTileRegion(sx, 0, 208 - ex, ey, 0, 208 - ey);
		blitTileRegion(0, sy, ex, 174 - ey, 208 - ex, 34);
		blitTileRegion(0, 0, ex, ey, 208 - ex, 208 - ey);
	}

	private static void blitTileRegion(int sx, int sy, int w, int h, int dx, int dy) {
		// Clips to the destination piece and draws the whole buffer shifted so that source point
		// (sx, sy) lands on (dx, dy).
		setClip(dx, dy, w, h);
		graphicsContext.drawImage(tileImage, dx - sx, dy - sy, 0);
	}

	private static void drawTile(Graphics graphics, int x, int y, int tileIndex) {
		// Layer 1 is drawn first and layer 0 is drawn over it.
		for (int layer = 1; layer >= 0; layer--) {
			if (tileIndex < 0 || tileIndex >= tileFrames[layer].length) {
				return;
			}
			if ((tileFrames[layer][tileIndex] & 255) != 255) {
				int flip = 0;
				int frame = tileFrames[layer][tileIndex] & 255;
				int flipBits;
				// Four cells share one flip byte, the first cell in its top two bits. For example,
				// cell index 5 uses byte 1 shifted right by 4. Bit 0 becomes flip flag 1 and bit 1
				// becomes flip flag 2.
				if ((flipBits = (tileFlips[layer][tileIndex >> 2] & 255) >> ((3 - (tileIndex & 3)) << 1) & 3) != 0) {
					if ((flipBits & 1) != 0) {
						flip = 1;
					}
					if ((flipBits & 2) != 0) {
						flip |= 2;
					}
				}
				tileSheets[layer].drawTileFrame(graphics, frame, x, y, flip);
			}
		}
	}

	/**
	 * Adds a sprite to the active objects array, reusing a free slot if any.
	 *
	 * @param sprite the sprite to add
	 */
	public static final void addObject(Sprite sprite) {
		// -98 marks an object that has no snapshot slot. loadLevel overwrites it after the object
		// is added.
		sprite.snapshotIndex = -98;
		if (freeCount > 0) {
			// Reusing a slot leaves activeCount unchanged. Once the array is full at maxActive,
			// further objects are dropped.
			activeObjects[freeSlots[--freeCount]] = sprite;
			return;
		}
		if (activeCount >= maxActive) {
			return;
		}
		activeObjects[activeCount++] = sprite;
	}

	/**
	 * Removes a sprite from the active objects array.
	 * Frees its slot for reuse and marks its snapshot entry as removed.
	 *
	 * @param sprite the sprite to remove
	 */
	public static final void removeObject(Sprite sprite) {
		if (sprite == null) {
			return;
		}
		for (int i = 0; i < activeCount; i++) {
			if (activeObjects[i] == sprite) {
				// An object that has a snapshot slot is marked -99 in snapshotValid.
				if (sprite.snapshotIndex != -98) {
					snapshotValid[sprite.snapshotIndex] = -99;
				}
				activeObjects[i].release();
				activeObjects[i] = null;
				// The slot stays null until addObject reuses it, so every loop over activeObjects
				// must check for null.
				freeSlots[freeCount++] = i;
				return;
			}
		}
	}

	/**
	 * Finds an active object by its numeric ID. Checks the hero first,
	 * then iterates through all active objects.
	 *
	 * @param id the object ID to search for
	 * @return the matching sprite, or null if not found
	 */
	public static final Sprite findObjectById(int id) {
		if (hero != null && hero.id == id) {
			return hero;
		}
		for (int i = 0; i < activeCount; i++) {
			if (activeObjects[i] != null && activeObjects[i].id == id) {
				return activeObjects[i];
			}
		}
		return null;
	}

	/**
	 * Adds an extra object that is drawn while a cutscene runs.
	 *
	 * @param sprite the sprite to add
	 */
	public static final void addExtraObject(Sprite sprite) {
		if (extraCount >= extraMax) {
			return;
		}
		extraObjects[extraCount++] = sprite;
	}

	public static final void clearExtraObjects() {
		for (int i = 0; i < extraCount; i++) {
			extraObjects[i] = null;
		}
		extraCount = 0;
	}

	/**
	 * Finds an extra object by ID.
	 *
	 * @param id the object ID to search for
	 * @return the matching sprite, or null
	 */
	public static final Sprite findExtraObject(int id) {
		for (int i = 0; i < extraCount; i++) {
			if (extraObjects[i] != null && extraObjects[i].id == id) {
				return extraObjects[i];
			}
		}
		return null;
	}

	/**
	 * Saves a sprite's state into the snapshot array at a given index.
	 * Stores: action, frame, x, y, state value, flags.
	 *
	 * @param sprite  the sprite to save
	 * @param index   the snapshot index
	 */
	public static final void saveObjectState(Sprite sprite, int index) {
		objectSnapshot[index * 14] = (byte) sprite.action;
		objectSnapshot[index * 14 + 1] = (byte) sprite.frame;
		writeShortSave(objectSnapshot, index * 14 + 2, (short) sprite.posX);
		writeShortSave(objectSnapshot, index * 14 + 4, (short) sprite.posY);
		writeIntSave(objectSnapshot, index * 14 + 6, sprite.stateValue);
		writeIntSave(objectSnapshot, index * 14 + 10, sprite.flags);
	}

	/**
	 * Restores a sprite's state from the snapshot array.
	 *
	 * @param sprite the sprite to restore
	 * @param index  the snapshot index to read from
	 */
	public static final void loadObjectState(Sprite sprite, int index) {
		sprite.action = objectSnapshot[index * 14];
		sprite.frame = objectSnapshot[index * 14 + 1];
		sprite.posX = readShortSave(objectSnapshot, index * 14 + 2);
		sprite.posY = readShortSave(objectSnapshot, index * 14 + 4);
		sprite.stateValue = readIntSave(objectSnapshot, index * 14 + 6);
		sprite.flags = readIntSave(objectSnapshot, index * 14 + 10);
	}

	/**
	 * Creates the level objects from the level data, restoring their
	 * snapshots when resuming from a checkpoint.
	 *
	 * @param restoring true to restore from the checkpoint
	 */
	private static void loadLevel(boolean restoring) {
		Sprite.commandCount = 0;
		// A stored checkpoint (a nonzero first short in Sprite.bonusValues) supplies the tier and
		// collected upgrades. Otherwise they come from the save data for this difficulty and stage.
		if (restoring && readShortSave(Sprite.bonusValues, 0) != 0) {
			levelTier = readByteSave(Sprite.bonusValues, 14);
			collectedUpgrades = readByteSave(Sprite.bonusValues, 15);
		} else {
			levelTier = readByteSave(saveData, 12 + difficulty);
			collectedUpgrades = readByteSave(saveData, 15 + difficulty * 7 + stageIndex);
		}
		short[] record = new short[20];
		int offset = 0;
		Sprite.resetStatics();
		Sprite.spawnCounter = 0;
		// A fresh start clears snapshot validity and the last checkpoint position; a restore keeps
		// both.
		if (!restoring) {
			Sprite.resetCommandBuffer();
			for (int i = 0; i < maxActive; i++) {
				snapshotValid[i] = 0;
			}
			lastSaveX = -1;
			lastSaveY = -1;
		}
		int snapshotCount = 0;
		Sprite.bonusCount = 0;
		// Each record is a count byte followed by that many little-endian shorts. The record array
		// is reused for every record, so a record can hold at most 20 values.
		while (offset < levelData.length) {
			byte argCount = levelData[offset++];
			for (int i = 0; i < argCount; i++) {
				record[i] = (short) ((levelData[offset++] & 255) + (levelData[offset++] << 8));
			}
			// Sprite.handleLevelRecord consumes records that do not create objects.
			if (Sprite.handleLevelRecord(record, restoring)) {
				continue;
			}
			Sprite sprite;
			// Every non-hero object takes the next snapshot slot in file order, so slot numbers
			// match between a fresh load and a restore of the same level.
			if ((sprite = new Sprite(record)).type != 0) {
				sprite.snapshotIndex = snapshotCount++;
				// On restore, saved state replaces the defaults, except that type 30 restarts with
				// stateValue 0. Type 49 is rebuilt fresh and only turns a nonzero saved stateValue
				// into 1 with flag 16.
				if (restoring && sprite.type != 49) {
					if (objectSnapshot[(snapshotCount - 1) * 14] == -99) {
						continue;
					}
					loadObjectState(sprite, snapshotCount - 1);
					if (sprite.type == 30) {
						sprite.stateValue = 0;
					}
				} else {
					if (sprite.type == 49 && restoring && readIntSave(objectSnapshot, (snapshotCount - 1) * 14 + 6) != 0) {
						sprite.stateValue = 1;
						sprite.flags |= 16;
					}
					saveObjectState(sprite, snapshotCount - 1);
				}
			}
			// The first type 0 record becomes the hero and is kept out of activeObjects. The first
			// type 2 record becomes the partner.
			if (sprite.type == 0) {
				if (hero == null) {
					hero = sprite;
				}
				continue;
			}
			if (sprite.type == 2 && partner == null) {
				partner = sprite;
			}
			addObject(sprite);
			// addObject set -98; the real slot is written here. The object is at activeCount - 1
			// because clearObjects left no free slots to reuse.
			activeObjects[activeCount - 1].snapshotIndex = snapshotCount - 1;
		}
	}

	/**
	 * Clears all active objects and resets related state.
	 */
	public static final void clearObjects() {
		for (int i = 0; i < activeCount; i++) {
			if (activeObjects[i] != null) {
				activeObjects[i].release();
				activeObjects[i] = null;
			}
		}
		activeCount = 0;
		freeCount = 0;
		hero = null;
		partner = null;
		cameraTarget = null;
		message = null;
		// Restores any tiles that camera walls replaced.
		restoreTileCells();
	}

	/**
	 * Loads the font sprite bank.
	 */
	private static void loadFont() throws Exception {
		openResource("/1");
		// The font is entry 0 of resource /1, with frame cache 1 sized to 30 entries.
		fontSheet = loadAnimation(0);
		fontSheet.registerCache(1);
		Animation.setCacheSize(1, 30);
		closeResource();
	}

	/**
	 * Loads the object data and cutscene scripts of a stage.
	 */
	private static void loadLevelData(int stage) throws Exception {
		openResource(resourcePaths[stage]);
		// Entry 0 holds the object records and entry 10 the cutscene scripts.
		byte[] data = readBytes(0);
		byte[] scripts = readBytes(10);
		closeResource();
		levelData = data;
		loadScripts(scripts);
	}

	/**
	 * Scans level data to determine which sprite banks are needed.
	 */
	private static void scanNeededBanks() {
		for (int i = 0; i < 42; i++) {
			spriteNeeded[i] = 0;
		}
		short[] record = new short[20];
		int offset = 0;
		while (offset < levelData.length) {
			byte argCount = levelData[offset++];
			for (int i = 0; i < argCount; i++) {
				record[i] = (short) ((levelData[offset++] & 255) + (levelData[offset++] << 8));
			}
			// The first value of each record is looked up in Sprite.bankIds to find the sprite
			// bank it needs; -1 means it needs none.
			if (record[0] < Sprite.bankIds.length && Sprite.bankIds[record[0]] != -1) {
				spriteNeeded[Sprite.bankIds[record[0]]] = 1;
			}
		}
	}

	/**
	 * Releases the stage-specific sprite banks and the frame caches.
	 */
	public static final void unloadSpriteBanks() {
		for (int i = 0; i < unloadBankIds.length; i++) {
			if (spriteBanks[unloadBankIds[i]] != null) {
				spriteBanks[unloadBankIds[i]].releaseData();
				spriteBanks[unloadBankIds[i]] = null;
			}
		}
		for (int i = 0; i < Animation.frameCache.length; i++) {
			for (int j = 0; j < Animation.frameCache[i].length; j++) {
				Animation.frameCache[i][j] = null;
			}
		}
		System.gc();
	}

	/**
	 * Runs one step of stage loading per frame.
	 *
	 * @return true once loading is complete
	 */
	private static boolean loadLevelStep(int step) {
		try {
			// Steps follow the loading screen's frameCounter: 1 text, 2 tile buffer, 3 map, 4 to 7
			// tile sheets, 8 objects and scripts, 9 opens /2, 10 to 51 one sprite bank each, 55
			// and 58 fixed banks 6 and 12, 59 closes the file, 62 and 64 build images, 70 creates
			// objects. The steps in between are idle frames.
			if (step == 1) {
				stringTables[1] = null;
				openResource("/10");
				loadStringTable(3);
				loadStringTable(4 + stageIndex);
				closeResource();
				return false;
			}
			if (step == 2) {
				createTileBuffer();
				return false;
			}
			if (step == 3) {
				loadTileMap(stageIndex);
				return false;
			}
			// loadTileSheets handles its steps 0 to 2; its step 3 only collects garbage.
			if (step < 8) {
				loadTileSheets(step - 4);
				return false;
			}
			if (step == 8) {
				loadLevelData(stageIndex);
				return false;
			}
			if (step == 9) {
				openResource("/2");
				scanNeededBanks();
				return false;
			}
			if (step < 52) {
				int index;
				// Frame 10 maps to bank 0. Banks the level does not use are skipped, and banks 0,
				// 6 and 7 are loaded without cache registration.
				if ((index = step - 10) == -1 || spriteNeeded[index] != 1) {
					return false;
				}
				spriteBanks[index] = loadAnimation(index);
				if (index != 0 && index != 6 && index != 7) {
					spriteBanks[index].registerCache(0);
				}
				return false;
			}
			if (step == 52 || step == 53 || step == 54) {
				return false;
			}
			if (step == 55) {
				spriteBanks[6] = loadAnimation(6);
				return false;
			}
			if (step == 56 || step == 57) {
				return false;
			}
			if (step == 58) {
				spriteBanks[12] = loadAnimation(12);
				return false;
			}
			if (step == 59) {
				closeResource();
				Animation.setCacheSize(0, 60);
				return false;
			}
			if (step == 60 || step == 61) {
				return false;
			}
			if (step == 62) {
				if (spriteBanks[0] != null) {
					spriteBanks[0].buildImages(0, 0, -1, -1);
					spriteBanks[0].releaseData();
				}
				return false;
			}
			if (step == 63) {
				return false;
			}
			if (step == 64) {
				spriteBanks[12].buildImages(0, 0, -1, -1);
				spriteBanks[12].releaseData();
				return false;
			}
			if (step == 65 || step == 66 || step == 67 || step == 68) {
				return false;
			}
			// Frame 69 is an idle frame like the other gaps. From frame 71 on, the method reports
			// completion.
			if (step == 70) {
				loadLevel(false);
				// The /2 stream was already closed at step 59, so this call only resets the read
				// offset.
				closeResource();
				return false;
			}
			if (step < 71) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Releases all level resources when leaving the game.
	 */
	private static void unloadLevel() {
		// clearObjects runs while tileIds still exists, because it restores camera walls into the
		// map before releaseTileBuffers drops it.
		clearObjects();
		levelData = null;
		overlaySprite = null;
		Sprite.resetStatics();
		releaseScripts();
		collectGarbage();
		releaseTileBuffers();
		Sprite.lastSpawned = null;
		cameraTarget = null;
		pendingCameraY = 0;
		pendingCameraX = 0;
		clampLeft = 0;
		clampRight = 0;
		clampTop = 0;
		clampBottom = 0;
		Sprite.cameraLocked = false;
		Sprite.levelWidth = 0;
		Sprite.levelHeight = 0;
		Sprite.coinCount = 0;
		Sprite.bottomLimit = 0;
		tileSheets[0] = null;
		tileSheets[1] = null;
		for (int i = 0; i < Animation.frameCache[2].length; i++) {
			Animation.frameCache[2][i] = null;
		}
		for (int i = 0; i < Animation.frameCache[1].length; i++) {
			Animation.frameCache[1][i] = null;
		}
		if (hudLeft != null) {
			hudLeft.bank = null;
			hudLeft = null;
		}
		if (overlaySprite != null) {
			overlaySprite.bank = null;
			overlaySprite = null;
		}
		// Every bank except 2 is dropped.
		for (int i = 0; i < 42; i++) {
			if (spriteBanks[i] != null && i != 2) {
				spriteBanks[i] = null;
			}
		}
		cameraVelX = 0;
		cameraVelY = 0;
		for (int i = 0; i < maxActive; i++) {
			if (drawOrder[i] != null) {
				drawOrder[i].bank = null;
				drawOrder[i] = null;
			}
		}
		// String tables 4 to 10 hold the per-stage texts.
		for (int i = 4; i < 11; i++) {
			releaseStringTable(i);
		}
		if (activeCam != null) {
			activeCam.bank = null;
		}
		activeCam = null;
		effectSprite = null;
		Sprite.inHero = false;
		swapFrames = 0;
		secondaryFocus = null;
		Animation.clearCache(0);
		System.gc();
	}

	/**
	 * Starts the current stage, either fresh or from the checkpoint.
	 *
	 * @param restoring if true, restore from checkpoint; if false, fresh start
	 */
	private static void startLevel(boolean restoring) {
		Sprite.levelEnding = false;
		Sprite.inHero = false;
		Sprite.alertSet = false;
		stopMusic();
		clearObjects();
		loadLevel(restoring);
		// On a restore with a checkpoint, the hero is placed at the saved position and facing, and
		// the item counts and play time (stored in seconds) are restored. stats[1] counts the
		// restarts.
		if (restoring) {
			if (readShortSave(Sprite.bonusValues, 0) != 0) {
				hero.posX = readShortSave(Sprite.bonusValues, 2);
				hero.posY = readShortSave(Sprite.bonusValues, 4);
				hero.resetState();
				hero.setAction(0);
				hero.facingLeft = readShortSave(Sprite.bonusValues, 6) == 1;
				stats[0] = readShortSave(Sprite.bonusValues, 8);
				stats[3] = readShortSave(Sprite.bonusValues, 10);
				stats[2] = readShortSave(Sprite.bonusValues, 12) * 1000;
			} else {
				clearStats();
			}
			incrementStat(1);
		} else {
			clearStats();
			writeShortSave(Sprite.bonusValues, 0, (short) 0);
		}
		// resetHealthBar also starts loadPhase at 0. A restore cancels that, so keys are accepted
		// at once and the phase-2 music start is skipped.
		resetHealthBar();
		if (restoring) {
			loadPhase = -1;
		}
		Sprite.cameraLocked = false;
		Sprite.levelWidth = 0;
		Sprite.levelHeight = 0;
		Sprite.coinCount = 0;
		Sprite.bottomLimit = 0;
		clampLeft = 0;
		clampRight = 0;
		clampTop = 0;
		clampBottom = 0;
		resetScripts();
		resetCamera();
		createHud();
		flashFrames = 0;
		shakeCount = 0;
		Sprite.lastSpawned = null;
		cameraTarget = null;
		pendingCameraY = 0;
		pendingCameraX = 0;
		swapFrames = 0;
		secondaryFocus = null;
		changeScreen(SCREEN_GAME_PLAY);
	}

	/**
	 * Sets the health bar size from the level tier and refills the hero.
	 */
	static final void resetHealthBar() {
		// For example, levelTier 7 gives barWidth 57 + 12 * 2 = 81 and upgradeStep 7 % 3 = 1.
		barWidth = (byte) (57 + 12 * (levelTier / 3));
		barScale = barWidth;
		upgradeStep = levelTier % 3;
		hero.health = barWidth;
		barGrowFrames = 0;
		barDrain = 0;
		loadPhase = 0;
		Sprite.powerActive = false;
		Sprite.heldItem = null;
		Sprite.alertSet = false;
		Sprite.levelEnding = false;
	}

	private static byte[] readTileLayer(int index) throws Exception {
		byte[] data = readBytes(index);
		seekResource(index + 1);
		// The entry after each layer holds that layer's width and height. Each call overwrites
		// tileRowStride and tileRows.
		tileRowStride = readShort();
		tileRows = readShort();
		return data;
	}

	private static byte[] readTileFlags(int index) throws Exception {
		return readBytes(index);
	}

	/**
	 * Loads the tile map of a stage: tile ids, two layers of tile frames
	 * with their flip flags, and the map dimensions.
	 */
	private static void loadTileMap(int stage) throws Exception {
		openResource(resourcePaths[stage]);
		// Entry 1 holds the tile ids, entries 4 and 7 the two frame layers, and entries 6 and 9
		// their flip bits.
		tileIds = readTileLayer(1);
		tileFrames[0] = readTileLayer(4);
		tileFlips[0] = readTileFlags(6);
		tileFrames[1] = readTileLayer(7);
		tileFlips[1] = readTileFlags(9);
		mapPixelWidth = tileRowStride * 16;
		mapWidth = tileRowStride;
		mapHeight = tileRows;
		mapPixelHeight = tileRows * 16;
		closeResource();
		// -1 cells are turned into 0, so readers of tileIds never see -1.
		for (int i = 0; i < tileIds.length; i++) {
			if (tileIds[i] == -1) {
				tileIds[i] = 0;
			}
		}
		// Camera walls from an earlier map are discarded without being restored.
		undoTop = -1;
	}

	/** Frees the tile map data. */
	private static void releaseTileBuffers() {
		tileFrames[0] = null;
		tileFrames[1] = null;
		tileFlips[0] = null;
		tileFlips[1] = null;
		tileIds = null;
	}

	/**
	 * Returns the tile value at a given tile coordinate.
	 *
	 * @param x tile column
	 * @param y tile row
	 * @return the tile value, or 20 if out of bounds
	 */
	public static final int getTileId(int x, int y) {
		// Any cell outside the map reads as 20, the same value camera walls write.
		if (x >= 0 && x < tileRowStride && y < tileRows) {
			if (y < 0) {
				return 20;
			}
			return tileIds[x + y * tileRowStride];
		}
		return 20;
	}

	/**
	 * Loads the 256-entry table read by cosine and sine.
	 */
	private static void loadCosineTable() throws Exception {
		openResource("/12");
		seekResource(0);
		cosineTable = new int[256];
		for (int i = 0; i < 256; i++) {
			// 256 little-endian ints.
			cosineTable[i] = readInt();
		}
		closeResource();
	}

	/**
	 * The table at an angle. It has 256 entries covering 0-360 degrees and holds 4096 * cos, so
	 * the slope sine / cosine that the aim and rope code use is tan(angle).
	 *
	 * @param angle degrees
	 * @return 4096 * cos(angle)
	 */
	public static final int cosine(int angle) {
		// Negative angles are lifted by whole turns and then scaled to the table; for example, 90
		// degrees maps to entry 90 * 256 / 360 = 64.
		for (; angle < 0; angle += 360) {
		}
		return cosineTable[angle % 360 * 256 / 360];
	}

	/**
	 * The table 90 degrees back: cos(90 - angle) = sin(angle).
	 *
	 * @param angle degrees
	 * @return 4096 * sin(angle)
	 */
	public static final int sine(int angle) {
		return cosine(90 - angle);
	}

	/**
	 * Returns a pseudo-random integer in the range [min, max).
	 *
	 * @param min inclusive lower bound
	 * @param max exclusive upper bound
	 * @return random int in [min, max), or max when both are equal
	 */
	public static final int randomRange(int min, int max) {
		if (max != min) {
			int next;
			// For example, min 5 and max 8 give 5 + n % 3, a value from 5 to 7.
			if ((next = random.nextInt()) < 0) {
				next *= -1;
			}
			return min + next % (max - min);
		}
		return max;
	}

	/**
	 * Approximate 2D distance: a + b - min/2 - min/4 + min/8.
	 *
	 * @param a difference in X
	 * @param b difference in Y
	 * @return approximate distance
	 */
	public static final int approxLength(int a, int b) {
		if (a == 0 && b == 0) {
			return 0;
		}
		if (a < 0) {
			a = -a;
		}
		if (b < 0) {
			b = -b;
		}
		int small = a > b ? b : a;
		// Octagonal approximation. For example, 3 and 4 give 7 - 1 - 0 + 0 = 6 against a true 5,
		// and 10 and 10 give 20 - 5 - 2 + 1 = 14 against 14.1.
		return a + b - (small >> 1) - (small >> 2) + (small >> 3);
	}

	/**
	 * Loads an animation sprite sheet from the open resource file.
	 *
	 * @param index resource index
	 * @return the loaded Animation
	 */
	static final Animation loadAnimation(int index) throws Exception {
		Animation anim = new Animation();
		// Reads the entry from the currently open resource, so openResource must come first.
		anim.load(readBytes(index), 0);
		return anim;
	}

	/**
	 * Returns a loaded Animation by bank index.
	 *
	 * @param index bank index
	 * @return the Animation, or null if not loaded
	 */
	public static final Animation getSpriteBank(int index) {
		return spriteBanks[index];
	}

	/**
	 * Loads a string table from the open resource file.
	 *
	 * @param index string table index
	 */
	private static void loadStringTable(int index) throws Exception {
		parseStringTable(index, readBytes(index));
	}

	/**
	 * Clears a string table from memory.
	 *
	 * @param index string table index
	 */
	private static void releaseStringTable(int index) {
		clearStrings(index);
	}

	/**
	 * Parses raw string table data into a String array.
	 * Format: [count:4] [length:2 each] [UTF-8 string data...]
	 *
	 * @param index the string table slot
	 * @param data  raw byte array of the string table
	 */
	static final void parseStringTable(int index, byte[] data) {
		if (data == null) {
			return;
		}
		try {
			InputStream stream = new ByteArrayInputStream(data);
			DataInputStream tableReader = new DataInputStream(stream);
			DataInputStream stringReader = null;
			int count;
			// The count is a little-endian int, followed by one little-endian short length per
			// string, followed by the string bytes.
			short[] lengths = new short[count = (tableReader.read() & 255) | ((tableReader.read() & 255) << 8) | (((tableReader.read() & 255) << 16) | ((tableReader.read() & 255) << 24))];
			for (int i = 0; i < count; i++) {
				lengths[i] = (short) ((tableReader.read() & 255) | ((tableReader.read() & 255) << 8));
			}
			stringTables[index] = new String[count];
			for (int i = 0; i < count; i++) {
				short length;
				byte[] raw = new byte[length = lengths[i]];
				// readUTF expects a big-endian two-byte length first, so each string is framed
				// with one before it is decoded as modified UTF-8.
				byte[] framed = new byte[length + 2];
				tableReader.read(raw, 0, length);
				framed[0] = (byte) (raw.length >> 8);
				framed[1] = (byte) raw.length;
				System.arraycopy(raw, 0, framed, 2, raw.length);
				stream = new ByteArrayInputStream(framed);
				stringReader = new DataInputStream(stream);
				stringTables[index][i] = stringReader.readUTF();
			}
			tableReader.close();
			stream.close();
			if (stringReader != null) {
				stringReader.close();
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Clears the string table at a given index.
	 *
	 * @param index the string table slot
	 */
	static final void clearStrings(int index) {
		stringTables[index] = null;
	}

	/**
	 * Retrieves a string from a loaded string table.
	 *
	 * @param table string table index
	 * @param index item index within the table
	 * @return the string
	 */
	static final String getString(int table, int index) {
		// A table that is not loaded throws here, so callers rely on the loading order in
		// drawLogo, changeScreen and loadLevelStep.
		return stringTables[table][index];
	}

	/**
	 * Write a single byte to a buffer at a given offset.
	 *
	 * @param buffer target byte array
	 * @param pos    offset in the array
	 * @param value  byte value to write
	 * @return the next offset after writing
	 */
	static final int writeByteSave(byte[] buffer, int pos, int value) {
		buffer[pos++] = (byte) value;
		return pos;
	}

	/**
	 * Write a 16-bit short to a buffer (little-endian).
	 *
	 * @param buffer target byte array
	 * @param pos    offset in the array
	 * @param value  short value to write
	 * @return the next offset after writing
	 */
	static final int writeShortSave(byte[] buffer, int pos, short value) {
		buffer[pos++] = (byte) (value & 255);
		buffer[pos++] = (byte) ((value >>> 8) & 255);
		return pos;
	}

	/**
	 * Write a 32-bit int to a buffer (little-endian).
	 *
	 * @param buffer target byte array
	 * @param pos    offset in the array
	 * @param value  int value to write
	 * @return the next offset after writing
	 */
	static final int writeIntSave(byte[] buffer, int pos, int value) {
		buffer[pos++] = (byte) (value & 255);
		buffer[pos++] = (byte) ((value >>> 8) & 255);
		buffer[pos++] = (byte) ((value >>> 16) & 255);
		buffer[pos++] = (byte) ((value >>> 24) & 255);
		return pos;
	}

	/**
	 * Read a single byte from a buffer at a given offset.
	 *
	 * @param buffer source byte array
	 * @param pos    offset in the array
	 * @return the byte value
	 */
	static final byte readByteSave(byte[] buffer, int pos) {
		return buffer[pos];
	}

	/**
	 * Read a 16-bit short from a buffer (little-endian).
	 *
	 * @param buffer source byte array
	 * @param pos    offset in the array
	 * @return the short value
	 */
	static final short readShortSave(byte[] buffer, int pos) {
		// The short cast sign-extends the result; for example, bytes FF FF read as -1.
		return (short) ((buffer[pos++] & 255) | ((buffer[pos] & 255) << 8));
	}

	/**
	 * Read a 32-bit int from a buffer (little-endian).
	 *
	 * @param buffer source byte array
	 * @param pos    offset in the array
	 * @return the int value
	 */
	static final int readIntSave(byte[] buffer, int pos) {
		return (buffer[pos++] & 255) | ((buffer[pos++] & 255) << 8) | ((buffer[pos++] & 255) << 16) | ((buffer[pos] & 255) << 24);
	}

	/**
	 * Opens a packed resource file and reads its segment header.
	 * Does nothing if the same file is already open.
	 */
	static final void openResource(String path) throws Exception {
		// Opening the same path again keeps the stream and its position. The header holds the
		// total number of entries, the segment count and the first entry index of each segment,
		// all as little-endian shorts; the first segment's offset table follows it.
		if (resourcePath != null && path.compareTo(resourcePath) == 0) {
			return;
		}
		if (resourceStream != null) {
			closeResource();
		}
		resourcePath = path;
		// Class.getResourceAsStream resolves the absolute path inside the application archive.
		resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
		resourceTotal = (short) readShort();
		segmentCount = (short) readShort();
		segmentStarts = new short[segmentCount];
		for (int i = 0; i < segmentCount; i++) {
			segmentStarts[i] = (short) readShort();
		}
		segmentIndex = 0;
		loadSegmentTable();
	}

	private static void loadSegmentTable() throws Exception {
		int length;
		// The last segment's size runs to resourceTotal, and every other segment's size runs to
		// the next segment's start. For example, starts {0, 40} with a total of 55 give segment 1
		// 15 entries and 16 offsets.
		if (segmentIndex == segmentCount - 1) {
			length = resourceTotal - segmentStarts[segmentIndex];
		} else {
			length = segmentStarts[segmentIndex + 1] - segmentStarts[segmentIndex];
		}
		resourceOffsets = new int[length + 1];
		for (int i = 0; i < length + 1; i++) {
			resourceOffsets[i] = readInt();
		}
	}

	static final void closeResource() throws Exception {
		if (resourceStream != null) {
			resourceStream.close();
			resourceStream = null;
		}
		// resourcePath and the segment tables are kept, so seekResource can reopen the same file.
		resourceOffset = 0;
		System.gc();
	}

	/**
	 * Positions the stream at an entry of the open resource, switching to
	 * the segment file that holds it.
	 *
	 * @return the entry size in bytes
	 */
	static final int seekResource(int target) throws Exception {
		int segment;
		// Finds the last segment that starts at or before target. For example, starts {0, 40} and
		// target 45 give segment 1, local entry 5.
		for (segment = segmentCount - 1; segment >= 0 && segmentStarts[segment] > target; segment--) {
		}
		// Switching segments opens the matching file. In segment 0 the header is read again, so
		// that resourceOffset matches the absolute file position used by the offset table.
		if (segmentIndex != segment) {
			segmentIndex = segment;
			closeResource();
			if (segmentIndex == 0) {
				resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
				readShort();
				readShort();
				for (int i = 0; i < segmentCount; i++) {
					readShort();
				}
			} else {
				resourceStream = resourcePath.getClass().getResourceAsStream(new StringBuffer().append(resourcePath).append(".").append(segmentIndex).toString());
			}
			loadSegmentTable();
		} else if (resourceStream == null) {
			if (segmentIndex == 0) {
				resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
			} else {
				resourceStream = resourcePath.getClass().getResourceAsStream(new StringBuffer().append(resourcePath).append(".").append(segmentIndex).toString());
			}
		}
		int entry = target - segmentStarts[segmentIndex];
		int start = resourceOffsets[entry];
		// Each entry starts with one byte that the readByte below skips, so the data size is the
		// offset difference minus 1.
		int size = resourceOffsets[entry + 1] - resourceOffsets[entry] - 1;
		skipBytes(start);
		readByte();
		return size;
	}

	static final byte[] readBytes(int index) throws Exception {
		int length;
		if ((length = seekResource(index)) < 0) {
			return null;
		}
		byte[] data;
		readFully(data = new byte[length], 0, data.length);
		return data;
	}

	static final void skipBytes(int amount) throws Exception {
		// Forward moves read and discard bytes. Moving backward reopens the file and skips the
		// full distance, since the stream cannot rewind.
		if (resourceOffset == amount) {
			return;
		}
		if (resourceOffset > amount) {
			closeResource();
			if (segmentIndex == 0) {
				resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
			} else {
				resourceStream = resourcePath.getClass().getResourceAsStream(new StringBuffer().append(resourcePath).append(".").append(segmentIndex).toString());
			}
		} else {
			amount -= resourceOffset;
		}
		skipData(amount);
	}

	static final void skipData(int amount) throws Exception {
		if (amount == 0) {
			return;
		}
		if (skipBuffer == null) {
			skipBuffer = new byte[256];
		}
		// Discards data in chunks through a shared 256-byte buffer.
		for (; amount > 256; amount -= 256) {
			readFully(skipBuffer, 0, 256);
		}
		if (amount > 0) {
			readFully(skipBuffer, 0, amount);
		}
	}

	static final int readByte() throws Exception {
		int value;
		// At end of stream, -1 is returned without advancing resourceOffset.
		if ((value = resourceStream.read()) >= 0) {
			resourceOffset++;
		}
		return value;
	}

	static final int readShort() throws Exception {
		return (readByte() & 255) | ((readByte() & 255) << 8);
	}

	static final int readInt() throws Exception {
		return (readByte() & 255) | ((readByte() & 255) << 8) | (((readByte() & 255) << 16) | ((readByte() & 255) << 24));
	}

	static final int readFully(byte[] buffer, int offset, int length) throws Exception {
		int pos = offset;
		int remaining = length;
		while (remaining > 0) {
			// Loops until the requested count has arrived, since a single stream read may return
			// fewer bytes.
			int read = resourceStream.read(buffer, pos, remaining);
			remaining -= read;
			pos += read;
		}
		resourceOffset += length;
		return length;
	}

	private static String menuLabel(int menu, int index) {
		// Menu item ids double as string indices in table 0.
		return getString(0, menuItems[menu][index]);
	}

	/**
	 * Draws the title, the rows and the softkeys of a menu.
	 */
	private static void drawMenuRows(int menu, int x, int y) {
		fontSheet.palette = 0;
		if (menuTitleIds[menu] != -1) {
			fontSheet.drawString(graphicsContext, getString(0, menuTitleIds[menu]), 104, 5, 17);
		}
		// Stage list: one "label n" row per allowed stage. The selected row shows its collection
		// percentage, items found * 100 / bonus total (6 of 8 gives 75%), but only for stages
		// already cleared.
		if (menu == 2) {
			for (int i = 0; i < maxStage; i++) {
				if (selectedRow == i) {
					int pct = 0;
					if (selectedRow < readByteSave(saveData, 6 + difficulty) && readShortSave(saveData, 78 + selectedRow * 2) > 0) {
						pct = readShortSave(saveData, 92 + difficulty * 7 * 2 + selectedRow * 2) * 100 / readShortSave(saveData, 78 + selectedRow * 2);
					}
					if (pct >= 0) {
						fontSheet.drawString(graphicsContext, new StringBuffer().append(pct).append("%").toString(), 104, 187, 6);
						spriteBanks[2].drawAnimFrame(graphicsContext, 10, 0, 89, 184, 0, 0, 0);
					}
					drawSelectionBar(y, i);
				}
				String label = new StringBuffer().append(menuLabel(menu, 0)).append(" ").append(i + 1).toString();
				fontSheet.drawString(graphicsContext, label, x, 18 * i + y, 3);
			}
		} else {
			int row = 0;
			int rowIndex = -1;
			for (int i = 0; i < menuItems[menu].length; i++) {
				rowIndex++;
				// Online entries are skipped entirely when the online menu is unavailable.
				// rowIndex and row then count only the rows actually drawn, so positions and the
				// highlight stay contiguous.
				if (menu != 0 && menu != 3 || OnlineMenu.isAvailable() || menuItems[menu][i] != 27 && menuItems[menu][i] != 85 && menuItems[menu][i] != 86) {
					if (selectedRow == i) {
						drawSelectionBar(y, rowIndex);
					}
					String label = menuLabel(menu, i);
					if (menu != 0 && menu != 3 || !OnlineMenu.isAvailable() || menuItems[menu][i] != 27 && menuItems[menu][i] != 85 && menuItems[menu][i] != 86) {
						fontSheet.palette = 0;
						if (menu == 4) {
							// In the difficulty list, locked difficulties (save byte 4 or 5 still
							// 0) use palette 1.
							if (i > 0 && readByteSave(saveData, 4 + i - 1) == 0) {
								fontSheet.palette = 1;
							} else {
								fontSheet.palette = 0;
							}
						} else {
							fontSheet.palette = 0;
						}
					} else {
						// An available online entry uses palette 2, and a blinking marker shows at
						// x 175 while save flag 0 is clear.
						fontSheet.palette = 2;
						if (isSaveFlagClear(0) && frameCounter % 10 < 5) {
							spriteBanks[2].drawFrame(graphicsContext, 8, 175, 18 * row + y - Animation.fontHeight / 2, 0, 0, 0);
						}
					}
					if (menu != 0 && menu != 3 || !OnlineMenu.isAvailable() || menuItems[menu][i] != 27 && menuItems[menu][i] != 85 && menuItems[menu][i] != 86) {
						if (menuItems[menu][i] == 82) {
							fontSheet.drawString(graphicsContext, new StringBuffer().append(label).append(": ").append(soundOn ? getString(0, 21) : getString(0, 22)).toString(), x, 18 * row + y, 3);
						} else if (menuItems[menu][i] == 23) {
							fontSheet.drawString(graphicsContext, new StringBuffer().append(label).append(": ").append(musicOn ? getString(0, 21) : getString(0, 22)).toString(), x, 18 * row + y, 3);
						} else {
							fontSheet.drawString(graphicsContext, label, x, 18 * row + y, 3);
						}
					} else {
						// Scrolling label for the online entry
						fontSheet.palette = 2;
						graphicsContext.setClip(52, 0, 104, 208);
						// onlineLabelX moves one pixel left per drawn frame inside a 104-pixel window
						// and wraps back to 208 when it reaches 0.
						fontSheet.drawString(graphicsContext, label, onlineLabelX--, 18 * row + y, 3);
						graphicsContext.setClip(0, 0, 208, 208);
						if (onlineLabelX <= 0) {
							onlineLabelX = 208;
						}
					}
					row++;
				} else {
					rowIndex--;
				}
			}
		}
		// Selecting a locked difficulty shows its unlock hint, string 31 or 32.
		if (menu == 4 && selectedRow > 0 && readByteSave(saveData, 4 + selectedRow - 1) == 0) {
			fontSheet.palette = 0;
			fontSheet.drawTextWrapped(graphicsContext, getString(0, 31 + selectedRow - 1), 104, 148, 198, 3);
		}
		// While the confirmation box is open, its softkeys are drawn by drawConfirmBox instead.
		if (confirmBoxOpen) {
			return;
		}
		if (menu == 4) {
			if (selectedRow == 0) {
				drawSoftkeys(getString(0, 17), getString(0, 83));
				return;
			}
			drawSoftkeys(getString(0, 17), readByteSave(saveData, 4 + selectedRow - 1) == 0 ? "" : getString(0, 83));
			return;
		}
		if (menu == 2) {
			drawSoftkeys(getString(0, 17), getString(0, 83));
			return;
		}
		if (menu == 5 || menu == 6) {
			if (selectedRow < 2) {
				drawSoftkeys(getString(0, 17), getString(0, 18));
				return;
			}
			drawSoftkeys(getString(0, 17), getString(0, 83));
			return;
		}
		drawSoftkeys(menu == 1 || menu == 7 || menu == 5 || menu == 6 ? getString(0, 17) : "", getString(0, 83));
	}

	/**
	 * Moves the menu selection up or down, skipping the online entry when
	 * it is not available.
	 */
	private static void handleMenuScroll(int count) {
		if (count <= 0) {
			return;
		}
		if (isKeyPressed(16388)) {
			// The stage and difficulty lists stop at their ends; other menus wrap. Adding count -
			// 1 and taking % count moves up one row with wrap, so row 0 of 8 becomes 7.
			if ((menuIndex == 2 || menuIndex == 4) && selectedRow <= 0) {
				return;
			}
			selectedRow += count - 1;
			selectedRow %= count;
			// An unavailable online entry is stepped over by one more move in the same direction.
			if ((menuIndex == 0 || menuIndex == 3) && !OnlineMenu.isAvailable() && (menuItems[menuIndex][selectedRow] == 27 || menuItems[menuIndex][selectedRow] == 85 || menuItems[menuIndex][selectedRow] == 86)) {
				selectedRow += count - 1;
				selectedRow %= count;
				return;
			}
		} else if (isKeyPressed(33024)) {
			if (menuIndex == 2 && selectedRow >= maxStage - 1 || menuIndex == 4 && selectedRow >= menuItems[4].length - 1) {
				return;
			}
			selectedRow++;
			selectedRow %= count;
			if ((menuIndex == 0 || menuIndex == 3) && !OnlineMenu.isAvailable() && (menuItems[menuIndex][selectedRow] == 27 || menuItems[menuIndex][selectedRow] == 85 || menuItems[menuIndex][selectedRow] == 86)) {
				selectedRow++;
				selectedRow %= count;
			}
		}
	}

	private static void drawSelectionBar(int y, int row) {
		// Rows are 18 pixels apart. The 14-pixel bar is centred on the row's y, with two outline
		// lines on each side.
		graphicsContext.setColor(3306690);
		graphicsContext.fillRect(0, y + 18 * row - 7, 208, 14);
		graphicsContext.setColor(5100522);
		graphicsContext.fillRect(0, y + 18 * row - 7 - 1, 208, 1);
		graphicsContext.fillRect(0, y + 18 * row + 7, 208, 1);
		graphicsContext.setColor(8421504);
		graphicsContext.fillRect(0, y + 18 * row - 7 - 2, 208, 1);
		graphicsContext.fillRect(0, y + 18 * row + 7 + 1, 208, 1);
	}

	/**
	 * Loads the cutscene scripts of a stage from raw byte data.
	 * Each script is split into tracks; each track is copied out with its
	 * body offset appended in the last two bytes.
	 *
	 * @param data raw script data bytes
	 */
	public static final void loadScripts(byte[] data) {
		if (data == null) {
			return;
		}
		int pos = 0;
		// Layout: a count byte, then for each script an id short, a track count byte and two
		// skipped bytes. Each track has a kind byte and one skipped byte, two more bytes for kinds
		// 2 and 3 (the target id or spawn value read in advanceCutscene), a command count, then
		// commands made of a 2-byte frame, an op count and the ops.
		pos++;
		short count;
		scriptTracks = new byte[count = data[0]][][];
		scriptIds = new short[count];
		scriptOffsets = new int[count][];
		for (int i = 0; i < count; i++) {
			scriptIds[i] = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
			pos += 2;
			byte trackCount = data[pos++];
			pos += 2;
			scriptTracks[i] = new byte[trackCount][];
			scriptOffsets[i] = new int[trackCount];
			for (int j = 0; j < trackCount; j++) {
				int start = pos;
				byte kind = data[pos++];
				pos++;
				switch (kind) {
					case 2:
						pos += 2;
						break;
					case 3:
						pos += 2;
						break;
					default:
						break;
				}
				// The body is walked only to find its length, so the argument sizes here must
				// match what advanceCutscene consumes.
				short cmdCount = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
				pos += 2;
				int bodyStart = pos;
				for (int k = 0; k < cmdCount; k++) {
					pos += 2;
					byte opCount = data[pos++];
					for (int m = 0; m < opCount; m++) {
						byte op;
						if ((op = data[pos++]) >= 100) {
							pos += argSize(op);
						} else {
							switch (op) {
								case 11:
								case 12:
								case 21:
								case 31:
								case 41:
									pos += 2;
									pos += 2;
									break;
								case 22:
									pos += 2;
									break;
								case 23:
								case 24:
								case 43:
								case 44:
									pos += 4;
									break;
								case 25:
									pos += 2;
									break;
								case 32:
								case 42:
									pos++;
									break;
								case 34:
								case 35:
								case 36:
									// Ops 34 to 36 carry an object id plus 1 to 3 values, and ops
									// 37 to 39 carry 1 to 3 values without the id. For example, op
									// 35 skips (1 + 1) * 2 + 2 = 6 bytes.
									pos += ((op - 34) % 3 + 1 << 1) + 2;
									break;
								case 37:
								case 38:
								case 39:
									pos += (op - 34) % 3 + 1 << 1;
									break;
								default:
									break;
							}
						}
					}
				}
				int size = pos - start;
				scriptTracks[i][j] = new byte[size + 2];
				// The body offset is stored at the end of the copy, so the track can be rewound
				// without parsing it again.
				scriptOffsets[i][j] = bodyStart - start;
				System.arraycopy(data, start, scriptTracks[i][j], 0, size);
				scriptTracks[i][j][size] = (byte) (scriptOffsets[i][j] & 255);
				scriptTracks[i][j][size + 1] = (byte) (scriptOffsets[i][j] >> 8 & 255);
			}
		}
		scriptState = new short[count];
		resetScripts();
	}

	public static final void resetScripts() {
		scriptsPaused = false;
		chainedScript = -1;
		if (scriptState != null) {
			for (int i = 0; i < scriptState.length; i++) {
				scriptState[i] = -1;
			}
		}
		// Each track's read position is rewound to the body offset stored in its last two bytes.
		if (scriptIds != null) {
			for (int i = 0; i < scriptIds.length; i++) {
				byte[][] tracks = scriptTracks[i];
				for (int j = 0; j < tracks.length; j++) {
					byte[] trackData = tracks[j];
					scriptOffsets[i][j] = (trackData[trackData.length - 2] & 255) + (trackData[trackData.length - 1] << 8 & 255);
				}
			}
		}
	}

	public static final void releaseScripts() {
		scriptTracks = null;
		scriptIds = null;
		scriptState = null;
		scriptOffsets = null;
	}

	/**
	 * Starts a cutscene script.
	 *
	 * @param index script index
	 */
	public static final void startScript(int index) {
		// A blocking cutscene locks the camera, drops held keys and stops the hero and partner so
		// they do not keep moving during it. State 0 makes the script run frame 0 on the next
		// advance.
		if (inCutscene) {
			cameraLock = true;
			resetInput();
			hero.accelX = 0;
			hero.velocityX = 0;
			hero.accelY = 0;
			hero.velocityY = 0;
			partner.accelX = 0;
			partner.velocityX = 0;
			partner.accelY = 0;
			partner.velocityY = 0;
		}
		scriptState[index] = 0;
		// Starting any other script while a chained script is pending cancels the chain by setting
		// -2.
		if (chainedScript >= 0 && index != chainedScript) {
			chainedScript = -2;
		}
		Sprite.gaugeValue = 0;
	}

	/**
	 * Stops a cutscene script; unlocks the camera when no script runs any more.
	 *
	 * @param index script index
	 */
	public static final void stopScript(int index) {
		// The camera unlocks only when no other script is still running. Script actors are cleared
		// on any stop.
		int noneRunning = 1;
		scriptState[index] = -2;
		for (int i = 0; i < scriptState.length; i++) {
			if (scriptState[i] >= 0) {
				noneRunning = 0;
			}
		}
		if (noneRunning != 0) {
			cameraLock = false;
		}
		clearExtraObjects();
	}

	public static final int findScriptIndex(int id) {
		for (int i = 0; i < scriptIds.length; i++) {
			if (scriptIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	public static final boolean isCutsceneRunning() {
		// Clears inCutscene whenever nothing runs, so after a false result inCutscene is also
		// false.
		if (scriptsPaused) {
			inCutscene = false;
			return false;
		}
		if (scriptState != null) {
			for (int i = 0; i < scriptState.length; i++) {
				if (scriptState[i] >= 0) {
					return true;
				}
			}
		}
		inCutscene = false;
		return false;
	}

	/**
	 * Advances every running cutscene script by one frame: moves the camera
	 * and actors, sets actions and flags and fires command events.
	 */
	public static final void advanceCutscene() {
		if (scriptsPaused) {
			return;
		}
		// Scripts own camera motion during cutscenes. The velocities stay zero unless a camera
		// track sets them below.
		cameraVelX = 0;
		cameraVelY = 0;
		Sprite foundObject = null;
		// The back key requests a skip, which updateGame carries out by advancing repeatedly.
		if (isKeyPressed(131072)) {
			skipRequested = true;
		}
		for (int i = 0; i < scriptIds.length; i++) {
			if (scriptState[i] >= 0) {
				int allDone = 1;
				byte[][] tracks = scriptTracks[i];
				// frameTime is this script's frame number before the increment, starting at 0.
				short frameTime = scriptState[i]++;
				for (int j = 0; j < tracks.length; j++) {
					Sprite target = null;
					byte[] trackData = tracks[j];
					// A track whose read position has reached the two appended offset bytes is
					// finished.
					if (scriptOffsets[i][j] < trackData.length - 2) {
						byte kind = trackData[0];
						// Kind 1 tracks drive the camera, kind 2 an existing object found by id,
						// and kind 3 an actor spawned on first use and kept in extraObjects under
						// an id built from the spawn value, the script index and the track index.
						switch (kind) {
							case 2:
								target = findObjectById((trackData[2] & 255) + ((trackData[3] & 255) << 8));
								break;
							case 3:
								short spawnX;
								int id;
								if ((target = findExtraObject(id = ((spawnX = (short) ((trackData[2] & 255) + ((trackData[3] & 255) << 8))) << 16) + (i << 8) + j)) == null) {
									hero.spawn(0, spawnX, 0, 200);
									target = Sprite.lastCreated;
									Sprite.lastCreated = null;
									target.id = id;
									target.facingLeft = false;
									addExtraObject(target);
								}
								break;
							default:
								break;
						}
						if (target != null) {
							target.scripted = true;
						}
						int pos = scriptOffsets[i][j];
						int moveX = 0;
						int moveY = 0;
						short stopFrame = -1;
						// Each command begins with the frame at which it completes. Its one-shot
						// ops apply only when frameTime reaches that frame, while moves
						// interpolate toward it.
						short frameEnd = (short) ((trackData[pos] & 255) + ((trackData[pos + 1] & 255) << 8));
						pos += 2;
						byte opCount = trackData[pos++];
						for (int k = 0; k < opCount; k++) {
							byte op;
							if ((op = trackData[pos++]) >= 100) {
								pos += executeScriptCommand(op, trackData, pos, frameTime, frameEnd);
							} else {
								switch (op) {
									case 11:
									case 12:
									case 21:
									case 31:
									case 41:
										short argX = (short) ((trackData[pos] & 255) + ((trackData[pos + 1] & 255) << 8));
										pos += 2;
										short argY = (short) ((trackData[pos] & 255) + ((trackData[pos + 1] & 255) << 8));
										pos += 2;
										// Move ops set the destination while frameTime is at or
										// before the command frame. Op 12 centres the camera on
										// the point by subtracting half the view, and ops 11 and
										// 12 keep the camera inside the map. For op 21, an x of -1
										// keeps the target's current x.
										if (frameTime <= frameEnd) {
											if (op == 21 && argX == -1) {
												argX = (short) target.posX;
											}
											moveX = argX;
											moveY = argY;
											if (op == 12) {
												moveX -= 104;
												moveY -= 87;
											}
											if (op == 11 || op == 12) {
												if (moveX < 0) {
													moveX = 0;
												} else if (moveX > mapPixelWidth - 208) {
													moveX = mapPixelWidth - 208;
												}
												if (moveY < 0) {
													moveY = 0;
												} else if (moveY > mapPixelHeight - 174) {
													moveY = mapPixelHeight - 174;
												}
											}
											stopFrame = frameEnd;
										}
										// A spawned actor with a move at frame 0 appears directly
										// at that point.
										if (kind == 3 && frameTime == 0 && frameEnd == 0) {
											target.posX = argX;
											target.posY = argY;
										}
										continue;
									case 22:
									case 32:
									case 42:
										// Action ops apply once frameTime reaches the command
										// frame. One-byte values are read as unsigned, so -56
										// becomes 200.
										if (frameEnd <= frameTime) {
											int value = trackData[pos];
											if (op == 22) {
												value = (short) ((trackData[pos] & 255) + ((trackData[pos + 1] & 255) << 8));
											}
											if (value < 0) {
												value += 256;
											}
											target.setAction(value);
										}
										if (op == 22) {
											pos += 2;
											continue;
										}
										pos++;
										continue;
									case 23:
									case 43:
										if (frameEnd <= frameTime) {
											int mask = (trackData[pos] & 255) + ((trackData[pos + 1] & 255) << 8) + (trackData[pos + 2] & 255) << 16 + ((trackData[pos + 3] & 255) << 24);
											target.flags |= mask >> 16;
											target.facingLeft = (target.flags & 1) != 0;
										}
										pos += 4;
										continue;
									case 24:
									case 44:
										if (frameEnd <= frameTime) {
											int mask = (trackData[pos] & 255) + ((trackData[pos + 1] & 255) << 8) + (trackData[pos + 2] & 255) << 16 + ((trackData[pos + 3] & 255) << 24);
											target.flags &= ~(mask >> 16);
											target.facingLeft = (target.flags & 1) != 0;
										}
										pos += 4;
										continue;
									case 25:
										pos += 2;
										continue;
									case 34:
									case 35:
									case 36:
										// Ops 34 to 36 read an object id and then fall through to
										// read their values. A found object suppresses the event,
										// so only ops 37 to 39, or 34 to 36 with no such object,
										// reach handleCommandEvent on the command frame.
										int idArg = (trackData[pos] & 255) + ((trackData[pos + 1] & 255) << 8);
										pos += 2;
										foundObject = findObjectById(idArg);
									case 37:
									case 38:
									case 39:
										int argCount = (op - 34) % 3 + 1;
										int arg3 = -1;
										int arg2 = -1;
										int arg1 = -1;
										if (argCount >= 1) {
											arg1 = (trackData[pos] & 255) + ((trackData[pos + 1] & 255) << 8);
											pos += 2;
										}
										if (argCount >= 2) {
											arg2 = (trackData[pos] & 255) + ((trackData[pos + 1] & 255) << 8);
											pos += 2;
										}
										if (argCount >= 3) {
											arg3 = (trackData[pos] & 255) + ((trackData[pos + 1] & 255) << 8);
											pos += 2;
										}
										if (foundObject != null) {
											foundObject = null;
										} else if (frameEnd == frameTime) {
											handleCommandEvent(arg1, arg2, arg3, argCount);
										}
									default:
										continue;
								}
							}
						}
						// The read position moves past a command only once its frame is reached,
						// so the same command is read again every frame until then.
						if (frameEnd == frameTime) {
							scriptOffsets[i][j] = pos;
						} else if (frameEnd < frameTime) {
							scriptOffsets[i][j] = pos;
						}
						// A track still in progress keeps the script running. A finished kind 3
						// track passes its actor to removeObject.
						if (scriptOffsets[i][j] < trackData.length - 2) {
							allDone = 0;
						} else if (kind == 3) {
							removeObject(target);
						}
						// The remaining distance is divided by the frames left, including this
						// one, so the target arrives exactly on the command frame. For example,
						// going from 0 to 100 over 4 frames moves 25, 25, 25, 25.
						if (stopFrame >= 0) {
							if (kind == 1) {
								cameraVelX = (moveX - cameraX) / (stopFrame - frameTime + 1);
								cameraX += cameraVelX;
								cameraVelY = (moveY - cameraY) / (stopFrame - frameTime + 1);
								cameraY += cameraVelY;
							} else {
								target.posX += (moveX - target.posX) / (stopFrame - frameTime + 1);
								target.posY += (moveY - target.posY) / (stopFrame - frameTime + 1);
								target.isOnScreen();
							}
						}
					}
				}
				// When all tracks are done the script stops. The script chained by command 101
				// then starts unless a skip is in progress, and this script's tracks are rewound
				// so it can run again.
				if (allDone != 0) {
					stopScript(i);
					if (chainedScript >= 0 && !skipRequested) {
						startScript(chainedScript);
						for (int j = 0; j < tracks.length; j++) {
							byte[] trackData = tracks[j];
							scriptOffsets[i][j] = (trackData[trackData.length - 2] & 255) + (trackData[trackData.length - 1] << 8 & 255);
						}
					}
				}
			}
		}
	}

	static final void handleCommandEvent(int arg1, int arg2, int arg3, int argCount) {
		// Only events with two values act, and value 3 ends the stage by opening the result
		// screen.
		if (argCount == 1) {
			return;
		}
		if (argCount == 2) {
			switch (arg1) {
				case 0:
					return;
				case 1:
					return;
				case 2:
					return;
				case 3:
					changeScreen(SCREEN_RESULT_SCORE);
					break;
				default:
					break;
			}
		}
	}

	static final int argSize(int op) {
		// Valid only for ops 100 to 107.
		return argSizes[op - 100];
	}

	/**
	 * Executes a script command (opcodes 100-107) when its frame is reached.
	 *
	 * @return the size of the command's arguments
	 */
	static final int executeScriptCommand(int op, byte[] trackData, int pos, int frameTime, int frameEnd) {
		int size = argSize(op);
		// A command fires once, on its exact frame. On earlier and later frames only its argument
		// bytes are skipped.
		if (frameTime != frameEnd) {
			return size;
		}
		// 100 moves an object; 101 sets the chained script by id; 102 plays a track below 4, plays
		// anything higher as an effect, and stops music when negative; 103 stops music; 104 starts
		// a sustained shake; 105 opens the two-line intro from table 3 (mode 1) or a conversation
		// from the stage's table, using the range start to end.
		switch (op) {
			case 100:
				short id = (short) ((trackData[pos] & 255) + ((trackData[pos + 1] & 255) << 8));
				pos += 2;
				short x = (short) ((trackData[pos] & 255) + ((trackData[pos + 1] & 255) << 8));
				pos += 2;
				short y = (short) ((trackData[pos] & 255) + ((trackData[pos + 1] & 255) << 8));
				findObjectById(id).moveTo(x, y);
				break;
			case 101:
				short scriptId = (short) ((trackData[pos] & 255) + ((trackData[pos + 1] & 255) << 8));
				if (chainedScript != -2) {
					chainedScript = findScriptIndex(scriptId);
					break;
				}
				chainedScript = -1;
				break;
			case 102:
				short track;
				if ((track = (short) ((trackData[pos] & 255) + ((trackData[pos + 1] & 255) << 8))) < 0) {
					stopMusic();
					break;
				}
				if (track < 4) {
					playTrackAlt(track);
					break;
				}
				playEffect(track);
				break;
			case 103:
				stopMusic();
				break;
			case 104:
				short amount = (short) ((trackData[pos] & 255) + ((trackData[pos + 1] & 255) << 8));
				setShake(amount, true);
				break;
			case 105:
				short mode = (short) ((trackData[pos] & 255) + ((trackData[pos + 1] & 255) << 8));
				pos += 2;
				short start = (short) ((trackData[pos] & 255) + ((trackData[pos + 1] & 255) << 8));
				pos += 2;
				short end = (short) ((trackData[pos] & 255) + ((trackData[pos + 1] & 255) << 8));
				if (mode == 1) {
					if (setupDialogue(8, 3, start, end)) {
						// Opening a dialogue cancels any skip in progress, so the text is always
						// shown.
						skipRequested = false;
						changeScreen(SCREEN_STORY);
					}
					break;
				}
				if (setupDialogue(2, 4 + stageIndex, start, end)) {
					skipRequested = false;
					changeScreen(SCREEN_STORY);
				}
				break;
			default:
				break;
		}
		return size;
	}

	/**
	 * Clears all save data, keeping the first two bytes.
	 */
	public static final void resetSaveData() {
		// Bytes 0 and 1 survive a reset.
		byte byte0 = readByteSave(saveData, 0);
		byte byte1 = readByteSave(saveData, 1);
		saveData = new byte[512];
		writeByteSave(saveData, 0, byte0);
		writeByteSave(saveData, 1, byte1);
		saveRecord(true);
		// soundOn true matches byte 2 being 0 in the fresh buffer.
		soundOn = true;
	}

	/**
	 * Saves or loads the game record.
	 *
	 * @param write true to save, false to load
	 */
	public static final void saveRecord(boolean write) {
		try {
			RecordStore store;
			// The store holds a single 512-byte record with id 1. Loading when there is no record
			// leaves saveData as it is, and saving creates the record. Errors are ignored.
			if ((store = RecordStore.openRecordStore("/pop.sav", true)).getNumRecords() <= 0) {
				if (!write) {
					store.closeRecordStore();
					return;
				}
				store.addRecord(saveData, 0, 512);
			} else if (write) {
				store.setRecord(1, saveData, 0, 512);
			} else {
				store.getRecord(1, saveData, 0);
			}
			store.closeRecordStore();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	public static final boolean isSaveFlagClear(int index) {
		if (readByteSave(saveData, index) == 0) {
			return true;
		}
		return false;
	}

	public static final void setSaveFlag(int index) {
		// Writes the flag to storage immediately.
		writeByteSave(saveData, index, 1);
		saveRecord(true);
	}

	/**
	 * Maps a hardware key code to a key bitmask.
	 *
	 * @param code the key code
	 * @return the corresponding bitmask (0 if no mapping)
	 */
	private static int mapKeyCode(int code) {
		// Negative codes are device keys; 35 and 42 are the pound and star keys, and 48 to 57 are
		// digits 0 to 9. Every code gets its own bit, and the digits map to bits 0 to 9.
		switch (code) {
			case -7:
				return 131072;
			case -6:
				return 262144;
			case -5:
				return 65536;
			case -4:
				return 8192;
			case -3:
				return 4096;
			case -2:
				return 32768;
			case -1:
				return 16384;
			case 35:
				return 1024;
			case 42:
				return 2048;
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
			default:
				return 0;
		}
	}

	/**
	 * Records key presses and checks them against the hidden key combinations.
	 *
	 * @return the index of the matched combination, or -1
	 */
	private static int matchKeyCombo() {
		if (comboHistory == null) {
			// The history shifts left on each key press. When the last four presses equal a
			// pattern, the history is discarded, so the sequence must be entered again to match
			// again.
			comboHistory = new int[comboPatterns[0].length];
		}
		if (anyKeyPressed()) {
			for (int i = 0; i < comboHistory.length - 1; i++) {
				comboHistory[i] = comboHistory[i + 1];
			}
			comboHistory[comboHistory.length - 1] = inputState;
			for (int i = 0; i < comboPatterns.length; i++) {
				int match = 1;
				for (int j = 0; j < comboPatterns[i].length; j++) {
					if (comboHistory[j] != comboPatterns[i][j]) {
						match = 0;
						break;
					}
				}
				if (match != 0) {
					comboHistory = null;
					return i;
				}
			}
		}
		return -1;
	}

	public static final void updateInput() {
		// inputHoldFrames counts frames since the last press. inputRepeatFrames restarts when the
		// set of held keys changes and counts while keys stay held.
		if (inputState != 0) {
			inputHoldFrames = 0;
		}
		inputHoldFrames++;
		if (inputPressedPrev != inputHeld) {
			inputRepeatFrames = -1;
		}
		if (inputPressedPrev != 0) {
			inputRepeatFrames++;
		}
		inputPressedPrev = inputHeld;
		// Presses buffered by keyPressed become this frame's inputState, and the buffer is emptied
		// for the next frame.
		inputState = inputPendingPress;
		inputReleased = inputPendingRelease;
		inputPendingPress = 0;
		inputPendingRelease = 0;
	}

	protected final void keyPressed(int keyCode) {
		// During the first frames after a stage starts (loadPhase not -1), gameplay outside a
		// cutscene ignores keys.
		if (screenState == SCREEN_GAME_PLAY && !isCutsceneRunning() && loadPhase != -1) {
			return;
		}
		inputPendingPress |= mapKeyCode(keyCode);
		// In hero action 102 the press is buffered but not marked as held. During gameplay every
		// key except bit 262144, the pause key, is also cleared.
		if (hero != null && hero.action == 102) {
			if (screenState == SCREEN_GAME_PLAY) {
				clearInput(-1 - 262144);
			}
			return;
		}
		inputPressedPrev |= inputPendingPress;
		inputHeld |= inputPendingPress;
	}

	protected final void keyReleased(int keyCode) {
		inputPendingRelease |= mapKeyCode(keyCode);
		inputHeld &= ~inputPendingRelease;
	}

	/**
	 * Checks if any of the given keys is held.
	 *
	 * @param mask bitmask of keys to check
	 * @return true if any of the masked keys is held
	 */
	public static final boolean anyInputHeldPressed(int mask) {
		if ((inputPressedPrev & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if any of the given keys was pressed this frame.
	 *
	 * @param mask bitmask of keys to check
	 * @return true if any masked key was pressed
	 */
	public static final boolean isKeyPressed(int mask) {
		if ((inputState & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if any key was pressed this frame.
	 *
	 * @return true if any key was pressed
	 */
	public static final boolean anyKeyPressed() {
		if (inputState != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Clears all input state, including the sprites' input.
	 */
	public static final void resetInput() {
		inputHeld = 0;
		inputPressedPrev = 0;
		inputState = 0;
		inputReleased = 0;
		inputPendingPress = 0;
		inputPendingRelease = 0;
		inputSpare = 0;
		// Sprite keeps its own input state, which is cleared too.
		Sprite.clearInputs();
	}

	/**
	 * Clears specific input flags.
	 * @param mask bitmask of inputs to clear
	 */
	public static final void clearInput(int mask) {
		inputHeld &= ~mask;
		inputPressedPrev &= ~mask;
		inputState &= ~mask;
		inputReleased &= ~mask;
		inputPendingPress &= ~mask;
		inputPendingRelease &= ~mask;
		inputSpare &= ~mask;
	}

	/**
	 * Scrolling text screen (about text, stage story and notice).
	 */
	private static void drawScrollingText() {
		graphicsContext.setClip(0, 0, 208, 208);
		graphicsContext.setColor(0);
		graphicsContext.fillRect(0, 0, 208, 208);
		graphicsContext.setClip(0, 0, 208, 180);
		graphicsContext.setClip(0, 22, 208, textHeight);
		// The notice screen keeps this literal as its text.
		String text = "222";
		if (screenState == SCREEN_ABOUT) {
			text = getString(1, 0);
		} else if (screenState == SCREEN_STAGE_STORY) {
			text = getString(2, 7 + stageIndex);
		}
		// When the whole text has passed, scrolling restarts from the bottom.
		boolean done = drawScrollText(graphicsContext, text, textScrollY, 22, textHeight);
		textScrollY--;
		if (done) {
			textScrollY = textScrollMax;
		}
		Animation.textRangeStart = -1;
		Animation.textRangeEnd = -1;
		fontSheet.palette = 0;
		graphicsContext.setClip(0, 0, 208, 208);
		spriteBanks[2].drawAnimFrame(graphicsContext, 23, frameCounter % spriteBanks[2].getFrameCount(23), 104, 198, 0, 0, 0);
		drawSoftkeys(screenState == SCREEN_NOTICE ? "" : getString(0, 17), screenState == SCREEN_ABOUT ? "" : getString(0, 16));
		if (isKeyPressed(262144) && screenState == SCREEN_STAGE_STORY) {
			changeScreen(SCREEN_LEVEL_LOADING);
			releaseTextBuffer();
			return;
		}
		if (isKeyPressed(327712) && screenState == SCREEN_NOTICE) {
			changeScreen(SCREEN_MORE_GAMES);
			releaseTextBuffer();
			return;
		}
		// Holding key codes -2 or 56 (bits 32768 and 256) scrolls 4 extra pixels per frame.
		if (anyInputHeldPressed(33024)) {
			textScrollY -= 4;
			return;
		}
		// Back pops to the screen that opened the text. If that was the result screen, the main
		// menu opens with menu 3.
		if (isKeyPressed(131072) && screenState != SCREEN_NOTICE) {
			popMenu();
			resetInput();
			releaseTextBuffer();
			if (screenState == SCREEN_RESULT_SCORE) {
				changeScreen(SCREEN_TITLE_SELECT);
				menuIndex = 3;
			}
		}
	}

	static final void createTextBuffer() {
		// 154 pixels of visible text plus 22 gives a 176-pixel buffer, and scrolling starts at
		// 176.
		textHeight = 154;
		textScrollMax = 22 + textHeight;
		textBuffer = Image.createImage(208, textScrollMax);
		textGraphics = textBuffer.getGraphics();
		textDirty = true;
	}

	static final void releaseTextBuffer() {
		textBuffer = null;
		textGraphics = null;
		System.gc();
	}

	/**
	 * Renders the next line of scrolling text into the wrapping text buffer
	 * and draws the buffer.
	 *
	 * @return true when the whole text has scrolled past
	 */
	static final boolean drawScrollText(Graphics graphics, String text, int scrollY, int clipTop, int clipBottom) {
		// lineSpan is the visible height rounded up to whole 14-pixel lines: (154 / 14 + 1) * 14 =
		// 168.
		int lineSpan = (textHeight / 14 + 1) * 14;
		if (textDirty) {
			computeLineBreaks(text);
			textDirty = false;
		}
		int line;
		if ((line = (textScrollMax - scrollY) / 14) >= lineCount + textScrollMax / 14) {
			return true;
		}
		// Only one line is rendered per call, into its wrapped slot. The buffer is then drawn once
		// or twice so the wrap seam is covered.
		int rowY = line * 14 % lineSpan;
		textGraphics.setColor(0);
		textGraphics.fillRect(0, rowY, 208, 14);
		// Passes this line's character range to Animation. The caller resets the range afterward.
		Animation.setTextRange(lineBreaks[line] + 1, lineBreaks[line + 1]);
		fontSheet.drawString(textGraphics, text, 104, rowY + 2, 17);
		int offset = (scrollY - clipTop) % lineSpan;
		graphics.drawImage(textBuffer, 0, offset + clipTop, 20);
		if (offset + lineSpan < clipBottom) {
			graphics.drawImage(textBuffer, 0, offset + clipTop + lineSpan, 20);
		}
		return false;
	}

	/**
	 * Splits a text into lines of at most about 20 characters, breaking at
	 * '^' or at spaces.
	 */
	static final void computeLineBreaks(String text) {
		int breakCount = 0;
		int lineLen = 0;
		int length = text.length();
		int[] breaks = new int[200];
		for (int i = 0; i < lineBreaks.length; i++) {
			lineBreaks[i] = 0;
		}
		lineBreaks[0] = -1;
		lineCount = 0;
		for (int i = 0; i < length; i++) {
			// A '^' forces a line break when the current line is at most 20 characters long.
			if (text.charAt(i) == '^' && lineLen <= 20) {
				breaks[breakCount++] = i;
				lineBreaks[breakCount] = i;
				lineLen = 0;
			} else {
				// When a line passes 20 characters at a space, a '^' or the end of the text, the
				// index backs up to the last space after the previous break. With no such space,
				// the break is placed at the previous break plus lineLen.
				if ((text.charAt(i) == '^' || text.charAt(i) == ' ' || i == length - 1) && lineLen > 20) {
					do {
						i--;
					} while (text.charAt(i) != ' ' && i > (breakCount > 0 ? breaks[breakCount - 1] : 0));
					if (i == (breakCount > 0 ? breaks[breakCount - 1] : 0)) {
						i = (breakCount > 0 ? breaks[breakCount - 1] : 0) + lineLen;
					}
					breaks[breakCount++] = i;
					lineBreaks[breakCount] = i;
					lineLen = 0;
					continue;
				}
				lineLen++;
			}
		}
		// The final entry is the text length, so line n spans lineBreaks[n] + 1 up to lineBreaks[n
		// + 1].
		breaks[breakCount++] = length;
		lineBreaks[breakCount] = text.length();
		lineCount = breakCount;
	}

	private static void loadMusic() {
		try {
			openResource("/13");
			// All six tracks are read into memory at startup from resource /13.
			for (int i = 0; i < 6; i++) {
				musicTracks[i] = readBytes(i);
			}
			closeResource();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Creates a player for a track, choosing the content type from the
	 * file header (MIDI, WAV, otherwise AMR).
	 */
	private static void createPlayer(int track) {
		if (track >= 0 && track < 6) {
			try {
				if (musicTracks[track][0] == 77 && musicTracks[track][1] == 84 && musicTracks[track][2] == 104 && musicTracks[track][3] == 100) {
					musicPlayer = Manager.createPlayer(new ByteArrayInputStream(musicTracks[track]), "audio/midi");
				} else if (musicTracks[track][0] == 82 && musicTracks[track][1] == 73 && musicTracks[track][2] == 70 && musicTracks[track][3] == 70) {
					musicPlayer = Manager.createPlayer(new ByteArrayInputStream(musicTracks[track]), "audio/x-wav");
				} else {
					musicPlayer = Manager.createPlayer(new ByteArrayInputStream(musicTracks[track]), "audio/amr");
				}
				musicPlayer.realize();
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}

	/**
	 * Starts playing a music track.
	 *
	 * @param track track index (0-5)
	 * @param loops loop count
	 */
	public static final void playTrack(int track, int loops) {
		// Nothing plays while musicOn is false.
		if (track >= 0 && track < 6 && musicOn) {
			// The same track that is already playing is left alone; any other player is closed
			// first.
			if (musicPlayer != null && track == currentTrack && musicPlayer.getState() == Player.STARTED) {
				return;
			}
			if (musicPlayer != null) {
				stopPlayer();
				System.gc();
			}
			currentTrack = track;
			createPlayer(track);
			try {
				musicPlayer.setLoopCount(loops);
				musicPlayer.start();
				// Starting a track cancels any track remembered for resume.
				savedTrack = -1;
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}

	/**
	 * Plays a music track once.
	 *
	 * @param track track index
	 */
	public static final void playTrackOnce(int track) {
		playTrack(track, 1);
	}

	/**
	 * Stops and closes the player.
	 */
	public static final void stopPlayer() {
		currentTrack = -1;
		try {
			if (musicPlayer == null) {
				return;
			}
			// Stopping a started player leaves it prefetched, so it is then deallocated before
			// being closed.
			if (musicPlayer.getState() == Player.STARTED) {
				musicPlayer.stop();
			}
			if (musicPlayer.getState() == Player.PREFETCHED) {
				musicPlayer.deallocate();
			}
			musicPlayer.close();
			musicPlayer = null;
			return;
		} catch (Exception ex) {
			return;
		}
	}

	public static final void playEffect(int track) {
		playTrackOnce(track);
	}

	public static final void playTrackAlt(int track) {
		playTrackOnce(track);
	}

	/**
	 * Plays a track once, as playTrackOnce(track) does; the loop count is not used.
	 */
	public static final void playTrackOnce(int track, int loops) {
		playTrackOnce(track);
	}

	/**
	 * Plays a track once, as playTrackOnce(track) does; the loop count and the flag are not used.
	 */
	public static final void playTrackOnce(int track, int loops, boolean flag) {
		playTrackOnce(track);
	}

	public static final void stopMusic() {
		stopPlayer();
	}

	/**
	 * Configures the dialogue system for a new text sequence.
	 *
	 * @param mode  dialogue mode (0/4/5 = single text, 8 = two-line intro, others = conversation)
	 * @param table string table index
	 * @param start start index in the string table
	 * @param end   end index in the string table
	 * @return false if there is no text
	 */
	public static final boolean setupDialogue(int mode, int table, int start, int end) {
		// A start of -1 means there is no dialogue.
		if (start == -1) {
			return false;
		}
		dialogueMode = mode;
		if (mode != 0 && mode != 4 && mode != 5 && mode != 7) {
			if (mode == 8) {
				dialoguePages[0] = getString(table, start);
				dialoguePages[1] = getString(table, end);
			} else {
				// Conversations use pages start to end, at most 15; for example, 10 to 12 loads
				// three pages.
				if (end < start) {
					end = start;
				}
				pageCount = end - start + 1;
				for (int i = 0; i < pageCount; i++) {
					String entry = getString(table, start + i);
					// The first character selects the speaker
					pageSpeakers[i] = entry.charAt(0) - 48;
					// The speaker digit is stripped and the surrounding spaces trimmed.
					dialoguePages[i] = entry.substring(1, entry.length()).trim();
				}
				pageIndex = 0;
			}
		} else {
			dialoguePages[0] = getString(table, start);
		}
		dialogueStep = 0;
		revealedChars = 1;
		// The dialogue freezes the view, so the camera velocities are zeroed.
		cameraVelX = 0;
		cameraVelY = 0;
		return true;
	}

	/**
	 * Creates the dialogue portrait sprite.
	 */
	public static final void createDialogSprite() {
		dialogSprite = new Sprite();
		dialogSprite.bank = spriteBanks[2];
		dialogSprite.posX = 0;
	}

	/**
	 * Draws a black box with a two-colour border.
	 *
	 * @param x      left X
	 * @param y      top Y
	 * @param width  box width
	 * @param height box height
	 */
	public static final void drawFrameBox(int x, int y, int width, int height) {
		// Each side gets two outline colours. Side lines are skipped for full-width boxes, which
		// would place them off screen.
		graphicsContext.setColor(0);
		graphicsContext.fillRect(x, y, width, height);
		graphicsContext.setColor(5100522);
		graphicsContext.drawLine(x, y - 2, x + width, y - 2);
		graphicsContext.drawLine(x, y + height + 1, x + width, y + height + 1);
		if (width < 208) {
			graphicsContext.drawLine(x - 2, y, x - 2, y + height);
			graphicsContext.drawLine(x + width + 1, y, x + width + 1, y + height);
		}
		graphicsContext.setColor(3306690);
		graphicsContext.drawLine(x, y - 1, x + width, y - 1);
		graphicsContext.drawLine(x, y + height, x + width, y + height);
		if (width < 208) {
			graphicsContext.drawLine(x - 1, y, x - 1, y + height);
			graphicsContext.drawLine(x + width, y, x + width, y + height);
		}
	}

	/**
	 * Dialogue screen. Draws the game behind it and shows the current text,
	 * revealing conversation pages gradually.
	 */
	private static void drawDialogue() {
		graphicsContext.setClip(0, 0, 208, 208);
		// The game scene is redrawn under the dialogue every frame without updating any objects.
		drawGame();
		int boxTop = 0;
		switch (dialogueMode) {
			case 0:
			case 4:
			case 5:
				int boxH = 0;
				int top;
				// Mode 0 sizes the box to its text and places it at the bottom. Modes 4 and 5 use
				// a box that starts above the screen and fills it.
				if (dialogueMode != 4 && dialogueMode != 5) {
					boxH = fontSheet.getTextHeight(dialoguePages[0], 208) + 10;
					top = 208 - boxH - 2;
				} else {
					top = -27;
				}
				if (dialogueMode != 4 && dialogueMode != 5) {
					drawFrameBox(0, top, 208, boxH);
					spriteBanks[2].drawAnimFrame(graphicsContext, 24, frameCounter % spriteBanks[2].getFrameCount(24), 200, 200, 0, 0, 0);
				} else {
					drawFrameBox(0, top, 208, 240);
				}
				if (dialogueMode != 4 && dialogueMode != 5) {
					fontSheet.drawText(graphicsContext, dialoguePages[0], 104, top + boxH / 2, 3);
				} else {
					fontSheet.drawText(graphicsContext, dialoguePages[0], 104, top + 120, 3);
				}
				// The box closes on the continue keys or while any keyMask key is held. Mode 5
				// then goes on to the result screen.
				if (!isKeyPressed(65568) && !anyInputHeldPressed(keyMask)) {
					break;
				}
				if (dialogueMode == 5) {
					changeScreen(SCREEN_RESULT_SCORE);
					return;
				}
				changeScreen(SCREEN_GAME_PLAY);
				return;
			case 1:
			case 2:
			case 3:
				graphicsContext.setClip(0, 0, 208, 208);
				// Speaker 1 puts the box at the bottom (y 120) and speakers 2 and 3 put it at the
				// top, each with its own portrait action.
				if (pageSpeakers[pageIndex] == 1) {
					boxTop = 120;
					dialogSprite.setAction(8);
				} else if (pageSpeakers[pageIndex] == 2) {
					boxTop = 2;
					dialogSprite.setAction(9);
				} else if (pageSpeakers[pageIndex] == 3) {
					boxTop = 2;
					dialogSprite.setAction(2);
				}
				drawFrameBox(0, boxTop, 208, 58);
				dialogSprite.posY = boxTop + 0;
				dialogSprite.drawAt(0, 0);
				if (textFast && dialogueStep > 0) {
					fontSheet.palette = 2;
				} else {
					fontSheet.palette = 0;
				}
				// A page shows 4 lines at a time, starting from dialogueStep and revealing
				// revealedChars characters.
				fontSheet.drawTextPage(graphicsContext, dialoguePages[pageIndex], 33, boxTop + 4, 133, dialogueStep, 4, revealedChars, 20);
				drawSoftkeyLabels(getString(0, 19), getString(0, 16), false);
				// Confirm first completes the reveal. Once the reveal is complete, confirm moves
				// to the next 4 lines, and past the last lines it moves to the next page.
				if (isKeyPressed(327712)) {
					hudDirty = true;
					int nextLines = 0;
					int nextPage = 0;
					int pageLength = fontSheet.getPageLength(dialoguePages[pageIndex], 133, dialogueStep, 4);
					if (revealedChars < pageLength) {
						revealedChars = pageLength;
					} else {
						nextLines = 1;
						textFast = false;
					}
					if (nextLines != 0) {
						dialogueStep += 4;
						int totalLines;
						if ((totalLines = fontSheet.countLines(dialoguePages[pageIndex], 133)) > 4) {
							// For example, with 9 lines, (9 + 3) / 4 - 1 = 2 is the last block
							// index, so the page ends when dialogueStep reaches 12.
							if (dialogueStep / 4 > (totalLines + 4 - 1) / 4 - 1) {
								nextPage = 1;
							}
						} else {
							nextPage = 1;
						}
					}
					if (nextPage != 0) {
						if (pageIndex < pageCount) {
							pageIndex++;
						}
						dialogueStep = 0;
						revealedChars = 1;
					}
				} else if (isKeyPressed(131072)) {
					// Back skips the rest of the conversation.
					pageIndex = pageCount;
					hudDirty = true;
				} else if (revealedChars < fontSheet.getPageLength(dialoguePages[pageIndex], 133, dialogueStep, 4)) {
					revealedChars += 3;
				}
				// At the end of the conversation, mode 1 continues play (or returns to the menu
				// when stageIndex is 7), mode 3 shows the results, and mode 2 continues play.
				if (pageIndex == pageCount) {
					if (dialogueMode == 1) {
						if (stageIndex == 7) {
							stageIndex = 0;
							unloadLevel();
							changeScreen(SCREEN_TITLE_SELECT);
							return;
						}
						changeScreen(SCREEN_GAME_PLAY);
						return;
					}
					if (dialogueMode == 3) {
						changeScreen(SCREEN_RESULT_SCORE);
						return;
					}
					changeScreen(SCREEN_GAME_PLAY);
				}
				break;
			case 8:
				drawVersusIntro();
				return;
			default:
				break;
		}
	}

	/**
	 * Draws a gauge bar, vertical (mode 1) or horizontal.
	 *
	 * @param x      X position
	 * @param y      Y position
	 * @param height total bar length
	 * @param value  filled amount
	 * @param mode   1 = vertical, otherwise horizontal
	 */
	static final void drawGauge(Graphics graphics, int x, int y, int height, int value, int mode) {
		graphics.setClip(0, 0, 208, 208);
		// The fill is capped one pixel short of the frame length.
		if (value > height - 1) {
			value = height - 1;
		}
		if (mode == 1) {
			graphics.setColor(0xffffff);
			graphics.drawRect(x, y - height / 2, 5, height);
			graphics.setColor(0xff0000);
			graphics.fillRect(x + 1, y + height / 2 - value, 4, value);
			return;
		}
		graphics.setColor(0xffffff);
		graphics.drawRect(x - height / 2, y, height, 5);
		graphics.setColor(0xff0000);
		graphics.fillRect(x - height / 2 + 1, y + 1, value, 4);
	}

	/**
	 * Draws a gradient bar with a marker at value / 10.
	 *
	 * @param x     center X
	 * @param y     top Y
	 * @param half  half the bar width
	 * @param value marker position (times 10)
	 */
	static final void drawSlider(Graphics graphics, int x, int y, int half, int value) {
		graphics.setColor(5570570);
		graphics.fillRect(x - half - 1, y - 1, half * 2 + 2, 6);
		for (int i = 0; i < half; i++) {
			// Nested rectangles that narrow toward the centre form a colour ramp from the edges
			// inward. The marker sits value / 10 pixels right of the centre; for example, 250
			// places it 25 pixels right.
			graphics.setColor((236 + 19 * i / half << 16) + (21 + 225 * i / half << 8) + (0 + 243 * i / half));
			graphics.fillRect(x - half + i, y, half * 2 - i * 2, 4);
		}
		graphics.setColor(5582336);
		graphics.fillRect(x + value / 10 - 2, y - 3, 5, 10);
		graphics.setColor(16777098);
		graphics.fillRect(x + value / 10 - 1, y - 2, 3, 8);
		graphics.setColor(0xffffff);
		graphics.fillRect(x + value / 10 - 0, y - 1, 1, 6);
	}

	/**
	 * Two-line intro: flashes, then slides the two texts in from the sides.
	 */
	private static void drawVersusIntro() {
		int x1 = -104;
		int x2 = 312;
		// dialogueStep drives the sequence. Steps 0 to 7 flash white on every other frame, 8 to 15
		// slide the first text in from the left at 26 pixels per frame, 16 to 23 slide the second
		// in from the right, and after that both rest centred.
		if (dialogueStep < 8) {
			dialogueStep++;
			if (dialogueStep % 2 < 1) {
				graphicsContext.setColor(0xffffff);
				graphicsContext.fillRect(0, 70, 208, 68);
			}
		} else if (dialogueStep < 16) {
			dialogueStep++;
			x1 = -104 + (dialogueStep - 8) * 26;
		} else if (dialogueStep < 24) {
			x1 = 104;
			dialogueStep++;
			x2 = 312 - (dialogueStep - 16) * 26;
		} else {
			x2 = 104;
			x1 = 104;
		}
		fontSheet.drawText(graphicsContext, dialoguePages[0], x1, 35, 3);
		fontSheet.drawText(graphicsContext, dialoguePages[1], x2, 173, 3);
		// 458784 combines the bits for key codes -7, -6, -5 and 53.
		if (isKeyPressed(458784)) {
			changeScreen(SCREEN_GAME_PLAY);
		}
	}
}
