/*
 * Runs the whole game on one full-screen 128x160 canvas. A thread in run asks for a repaint about
 * every 100 ms, and paint dispatches on screenState to one screen method. That method draws, reads
 * the input that endFrame latched at the end of the previous paint, and moves on through setScreen
 * or the pushScreen/popScreen menu stack. Loading is spread over many frames by step counters
 * driven by stateTimer, reading packed resource files through openResource and seekResourceChunk.
 * In play, updateGame advances actors and scripts, updateCamera moves the view, and drawFrame
 * renders the scrolling tile map from a wrapping offscreen buffer under the layer-sorted actors
 * and the HUD, while progress lives in the 512-byte saveData kept in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every field and method is static, so the screen methods, the game loop thread and the key
 * callbacks all read and write the same shared state.
 */
final class GameWorld extends Canvas implements Runnable {

	/**
	 * Bitmap font used for all text. loadCoreResources prepares palettes 0 and 1, and callers set
	 * font.palette (0, 1 or 2) just before each draw.
	 */
	static Animation font;

	/**
	 * Tile graphics for the two map layers, indexed by layer in drawTile and filled by loadStage
	 * from the per-level picks in levelTileSets.
	 */
	private static Animation[] tileSheets = new Animation[2];
	/**
	 * Sprite slots indexed by resource entry number, 42 of them. Slot 2 holds the interface sprite
	 * used by menus and HUD, and it is the only slot unloadAll keeps.
	 */
	public static Animation[] sprites;

	/**
	 * Full-screen picture behind the title, menu and results screens. loadTitleImage fills it, and
	 * screens set it to null so the next draw reloads it, possibly with another frame index.
	 */
	private static Image backgroundImage;
	private static Image overlayImage;

	private static Random random;

	private static Graphics graphics;

	/**
	 * Handshake with run: run clears it before each repaint and sleeps until paint sets it at the
	 * very end, so a frame never starts before the previous paint has finished.
	 */
	public static boolean painted;
	/**
	 * Screen number that paint switches on. Setting it to 11 makes run leave its loop and destroy
	 * the app.
	 */
	public static int screenState;
	/**
	 * Screen shown before the last setScreen call; several screens choose their background or
	 * their exit path by it.
	 */
	public static int previousState;
	/**
	 * Frames spent on the current screen. paint adds one before drawing and setScreen resets it to
	 * 0, so a screen's first drawn frame sees 1. Loading screens use it as their step number.
	 */
	public static int stateTimer;

	/**
	 * Start time of the current frame; run compares it with the clock to pace frames and to
	 * measure play time.
	 */
	public static long frameStartMillis;
	public static long frameTimeMillis;

	public static boolean paused;

	/**
	 * Top-left corner of the 128x160 view in map pixels, after easing, clamping and shaking.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Position the camera eases towards on each updateCamera call.
	 */
	public static int targetX;
	public static int targetY;
	/**
	 * Camera movement applied this frame, set to 0 whenever a clamp stops the camera on that axis.
	 */
	public static int scrollDx;
	public static int scrollDy;
	/**
	 * One-shot target: when nonzero, updateCamera uses it instead of the computed target for
	 * one call and then clears it.
	 */
	public static int pendingX;
	public static int pendingY;
	/**
	 * Optional view limits in map pixels. A value of 0 means that side has no limit, because the
	 * checks only apply values above 0.
	 */
	public static int minViewX;
	public static int maxViewX;
	public static int minViewY;
	public static int maxViewY;
	/**
	 * Current horizontal speed cap. It rises by one per frame while the subject's anchorX keeps
	 * changing, up to the ease limit of that frame.
	 */
	public static int cameraSpeed;
	/**
	 * anchorX of the subject on the previous call, used to detect that it changed.
	 */
	public static int lastAnchorX;
	/**
	 * While true, updateCamera skips all target and easing work and only the final clamps
	 * apply. startScript sets it during cutscenes and finishScript clears it once no
	 * script runs.
	 */
	public static boolean cameraLocked;
	/**
	 * Visible map rectangle as left, top, right, bottom, refreshed at the end of every
	 * updateCamera call.
	 */
	public static int[] viewRect = new int[4];

	/**
	 * Bit flags for updateCamera. flagSnap jumps straight to the target and resets player
	 * motion. flagKeepEasing keeps horizontal scrolling active even while the subject stands
	 * still.
	 */
	public static int flagUpdate = 1;
	public static int flagSnap = 2;
	public static int flagKeepEasing = 4;

	public static boolean cameraSpeedPinned = false;

	/**
	 * Actor the camera follows: the companion while Actor.controllingCompanion is set, otherwise
	 * the player.
	 */
	public static Actor cameraSubject;
	/**
	 * Frames left of slow vertical easing, which uses a limit of 7 instead of 28. It is started
	 * when a pending vertical target is taken while the player has no vertical speed.
	 */
	public static int slowTimer;

	/**
	 * Trigger actor that currently steers the camera. Its triggerKind picks an offset (0, 2) or a
	 * confining rectangle (1).
	 */
	public static Actor activeTrigger;
	/**
	 * Pairs of (old tile value, map index) pushed by pushTileUndo; 500 ints hold 250 changes.
	 */
	static int[] undoStack = new int[500];
	/**
	 * Index of the last used undoStack entry, -1 when the stack is empty.
	 */
	static int undoTop = -1;
	/**
	 * Strength of the current screen shake, applied to cameraY at the end of updateCamera.
	 */
	static int shakeAmount;
	static boolean shakeSustained;
	private static boolean confirmBoxOpen;

	private static Image logoImage;
	private static Animation loadedSprite;
	private static int scorePage = 0;
	/**
	 * Chooses which help text series drawHelp pages through: 0 gives 14 pages, anything else 6.
	 */
	static int helpPageSet = 0;

	/**
	 * Level within the current stage, 0 to 6. It indexes the level resources, texts and save
	 * slots, and drawResults moves it past the level just finished.
	 */
	public static int levelIndex;

	/**
	 * Number of rows in the level list (menu page 2), at most 7.
	 */
	public static int unlockedLevels;
	public static boolean cutsceneActive;
	public static boolean fadeIn;
	/**
	 * Frames left of the edge flash. drawFlash also uses it to set how far the strips reach into
	 * the screen.
	 */
	public static byte flashAmount;
	public static boolean markerActive;
	public static boolean cheatEnabled;
	private static Image fadeImage;

	/**
	 * Counters of the current level. Entries 0 and 3 each earn the per-item score in drawResults,
	 * entry 2 is play time in milliseconds added by run, and entry 1 is shown on the results
	 * screen. resetScore clears all five.
	 */
	public static int[] levelStats = new int[5];
	/**
	 * Per-stage scoring tables indexed by stageIndex: a base score, points per counted item, and
	 * time bonuses for finishing in under 180, 300 and 600 seconds.
	 */
	private static final int[] baseScores = { 200, 300, 500 };
	private static final int[] coinScores = { 50, 100, 150 };
	private static final int[] timeBonusHigh = { 150, 200, 300 };
	private static final int[] timeBonusMid = { 100, 150, 200 };
	private static final int[] timeBonusLow = { 50, 100, 150 };
	/**
	 * Stage being played, 0 to 2. It indexes the score tables and the per-stage slots of saveData.
	 */
	public static int stageIndex = 0;

	/**
	 * Row of menuOptions shown by the menu screens.
	 */
	private static int menuPage = 0;
	public static int menuIndex;
	/**
	 * One row of entries per menu page. Each entry is both the number of its label string in table
	 * 0 and the action code that handleMenu switches on.
	 */
	private static int[][] menuOptions = {
			{ 1, 3, 27, 5, 4, 6, 7, 8 },
			{ 11, 12, 4, 6, 0, 8 },
			{ 10 },
			{ 2, 1, 3, 27, 5, 4, 6, 7, 8 },
			{ 28, 29, 30 },
			{ 23, 82, 77 },
			{ 23, 82 },
			{ 40, 41 } };
	/**
	 * String number of each page's heading in table 0, or -1 when the page has none.
	 */
	private static int[] menuTitleIds = { 0, -1, 3, 0, 76, 4, 4, 6 };
	/**
	 * Fixed eight-deep stack of screen, page and selection, saved by pushScreen and restored by
	 * popScreen.
	 */
	private static int[] stackScreens = new int[8];
	private static int[] stackPages = new int[8];
	private static int[] stackIndexes = new int[8];
	private static int stackTop = -1;
	/**
	 * Set when the stage list was opened through entry 3 rather than 1. Picking a stage then opens
	 * the level list instead of starting at level 0.
	 */
	static boolean openLevelListAfterStage = false;
	/**
	 * Menu option toggled by entry 82. It is stored inverted in save byte 2 and read back in
	 * loadIntro.
	 */
	static boolean optionOn = true;

	public static Actor hudSprite;
	public static Actor hudBar;
	public static Actor hudScoreBox;
	public static Actor hudTimerBox;

	/**
	 * Health cap of the player, also used as the denominator when the health bar width is
	 * computed. prepareLevelStart starts it at 57 plus 12 for every three saved coins.
	 */
	public static byte barMaxWidth = 57;
	/**
	 * Frames left of the health-gain and health-loss bar animations in drawStatusBars.
	 */
	public static int gainAnimTicks;
	public static int lossAnimTicks;
	public static int exitMode;

	/**
	 * Text drawn in the bottom band by drawBanner. toastTicks counts it down to removal, and a
	 * negative count keeps it up indefinitely because only positive counts decrease.
	 */
	public static String toastText;
	public static int toastTicks;

	/**
	 * Countdown of the character-switch banner run by drawStatusBars. While it is above 0, play is
	 * suspended and the camera centres on the subject.
	 */
	public static int announceTicks;
	public static int announceX;
	public static boolean drawFooter = false;
	public static Actor effectActor;
	/**
	 * Numerator paired with barMaxWidth in the health bar width. updateTransition grows it by one
	 * per frame while a bar extension is animated.
	 */
	public static int barScale;
	/**
	 * Progress of the bar-extension sequence on screen 17. It is also the leftover of savedCoins
	 * modulo 3, and the marker value 88 means the bar is currently growing.
	 */
	public static int upgradeStep;

	public static Actor spareActor;
	/**
	 * Per-level picks of the tile sprite entries, three per level, read at levelIndex*3 and
	 * levelIndex*3+1 by loadStage.
	 */
	static byte[] levelTileSets = { 0, 1, -1, 0, 1, -1, 0, 1, -1, 2, 3, -1, 2, 3,
			-1, 4, 5, -1, 4, 5, -1 };
	/**
	 * Palette number for each of those tile sets, laid out like levelTileSets.
	 */
	static byte[] levelTilePalettes = { 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0 };

	/**
	 * 144x180 buffer holding 12x15 tiles, used as a ring: map tile (tx, ty) always sits in cell
	 * (tx mod 12, ty mod 15). Scrolling therefore only redraws the rows and columns that newly
	 * come into view.
	 */
	private static Image offscreenImage;
	private static Graphics offscreenGraphics;

	/**
	 * Tile rectangle the ring buffer currently holds. tilesDirtyAll forces the next renderMapTiles
	 * to redraw the whole visible range.
	 */
	private static boolean tilesDirtyAll;
	private static int dirtyLeft;
	private static int dirtyTop;
	private static int dirtyRight;
	private static int dirtyBottom;
	/**
	 * Actor the player controls. loadLevel takes the first record of type 0 for it and keeps it
	 * outside the objects pool.
	 */
	public static Actor player;
	public static Actor companion;
	public static Actor focusActor;
	public static int maxObjects = 200;
	/**
	 * Level actors. removeObject nulls a slot and pushes it onto freeSlots for addObject to reuse
	 * first, and objectCount never shrinks during play, so every loop over objects must skip null
	 * entries.
	 */
	public static Actor[] objects = new Actor[maxObjects];
	public static int objectCount;
	/**
	 * Actors to draw this frame, rebuilt each frame and kept sorted by layer by addToDrawOrder.
	 */
	public static Actor[] drawOrder = new Actor[maxObjects];
	public static int drawCount;
	public static int[] freeSlots = new int[maxObjects];
	public static int freeSlotCount = 0;
	/**
	 * Actors created by script tracks of kind 3. findOverlayById finds them again by their
	 * composed id, and clearOverlays drops them all when a script ends.
	 */
	public static int maxOverlays = 10;
	public static Actor[] overlays = new Actor[maxOverlays];
	public static int overlayCount;
	/**
	 * Snapshot of each level actor in a 14-byte record: state and frame bytes, x and y as shorts,
	 * storedValue and flags as ints. saveObject writes it and loadObject reads it back when a
	 * level restarts from a checkpoint.
	 */
	public static byte[] objectSaveData = new byte[maxObjects * 14];
	public static byte[] objectSaveFlags = new byte[maxObjects];
	public static int savedSlotA = -1;
	public static int savedSlotB = -1;
	/**
	 * Object records of the current level: a count byte followed by that many little-endian
	 * shorts, repeated to the end of the array.
	 */
	private static byte[] levelData;
	/**
	 * Level resource files, indexed by levelIndex.
	 */
	private static String[] resourceNames = { "/3", "/4", "/5", "/6", "/7",
			"/8", "/9" };
	/**
	 * Marks, by sprite index, which sprites the current level needs. loadSpriteFlags fills it and
	 * loadStep reads it.
	 */
	private static int[] resourceLoaded = new int[42];
	/**
	 * Sprite slots freed by releaseSprites.
	 */
	static final byte[] spriteReleaseList = { 38, 28, 26, 23, 22, 16, 11, 7, 6 };
	/**
	 * Coin count of the stage, taken from the save or the checkpoint. It sizes the health bar in
	 * prepareLevelStart and is written back by drawResults.
	 */
	public static int savedCoins = 0;
	public static int savedBonus = 0;
	/**
	 * -1 when idle. A level start sets it to 0, then paint counts it to 1, 2 and back to -1.
	 * keyPressed ignores keys in play until then, and updateGame starts song 8 when it reads 2.
	 */
	public static int transitionTicks = -1;
	/**
	 * Map size in tiles. readChunk sets it from the two shorts that follow each layout entry, so
	 * the last entry read decides it.
	 */
	private static int mapWidth;
	private static int mapHeight;
	public static int mapPixelWidth;
	private static int mapPixelHeight;

	/**
	 * Per layer, one frame number per map cell; 255 marks an empty cell.
	 */
	private static byte[][] tileImageData = new byte[2][];
	/**
	 * Per layer, two transform bits per cell, packed four cells to a byte with the first cell in
	 * the high bits.
	 */
	private static byte[][] tileAttrData = new byte[2][];
	/**
	 * Per-cell value read by tileAtOrZero and rewritten around kind-1 triggers; row-major,
	 * mapWidth cells per row.
	 */
	private static byte[] tileMap;
	private static int tileColumns;
	private static int tileRows;
	/**
	 * 256 ints read from resource /12; sineOf maps a full 360 degrees onto them.
	 */
	static int[] sineTable;
	/**
	 * Eleven string tables filled by readStringTable and read by getString. Table 1 entry 0 holds
	 * the text whose version marker setScreen replaces, and tables 4 upward are loaded per level.
	 */
	private static String[][] stringTables = new String[11][];
	/**
	 * State of the one open packed resource: its path, stream, bytes consumed, total entry count,
	 * the first entry of each chunk file, and the offset table of the current chunk.
	 */
	private static String resourcePath;
	private static InputStream resourceStream;
	private static int resourcePos;
	private static short resourceTotal;
	private static int[] chunkOffsets;
	private static short chunkCount;
	private static short[] chunkStarts;
	private static int chunkIndex;
	/**
	 * Scratch buffer for skipping forward in the stream, allocated once at 256 bytes.
	 */
	private static byte[] skipBuffer;
	/**
	 * Toggled by key combo 0. While it is set, opening a stage through openLevelListAfterStage
	 * lists all seven levels.
	 */
	public static boolean allStagesOpen = false;
	/**
	 * x position of the scrolling menu label drawn by drawMenuPage; it moves one pixel left per
	 * frame.
	 */
	static int textScrollX = 64;

	/**
	 * Script data from loadScripts. Per script there is one byte array per track, each ending in
	 * two bytes that store where its first timed part begins.
	 */
	public static byte[][][] scriptTracks;
	/**
	 * Id of each script, searched by findScriptIndex.
	 */
	public static short[] scriptIds;
	/**
	 * Per script: -1 idle, -2 finished, otherwise the number of frames since it started.
	 */
	public static short[] scriptState;
	/**
	 * Per script and track, the read position of the next timed part inside the track's bytes.
	 */
	public static int[][] trackCursors;
	/**
	 * While set, isBusy reports false and stepCutscene does nothing.
	 */
	public static boolean scriptsFrozen;
	/**
	 * Skip request. Key -7 sets it while a script runs, and updateGame then runs the scripts
	 * without drawing until they end or a dialog clears it.
	 */
	public static boolean skipRequested;
	/**
	 * Script to start when the current one ends: -1 means none, and -2 means the chain was
	 * cancelled because another script started.
	 */
	public static int chainedScript;
	/**
	 * Argument byte counts of the special ops 100 to 107, looked up by skipLength.
	 */
	static final int[] skipLengths = { 6, 2, 2, 0, 2, 6, 2, 2 };
	/**
	 * 512-byte save record. Layout: byte 2 option, 3 last stage, 4 and 5 unlock flags of stages 1
	 * and 2, 6+stage best level reached, 9+stage current level, 12+stage coins, 15+stage*7+level a
	 * bonus byte. Shorts: best score at 36+stage*14+level*2, the level's item total at 78+level*2,
	 * best item count at 92+stage*14+level*2.
	 */
	static byte[] saveData = new byte[512];

	/**
	 * Screen y of the top of the scrolling panel text, decreased each frame by drawScrollingText.
	 */
	private static int textScroll;
	public static int panelHeight;
	public static int panelBottom;
	public static Image panelImage;
	public static Graphics panelGraphics;
	static boolean panelDirty;
	/**
	 * Filled by wrapPanelText: lineOffsets[n] is the index just before line n begins and
	 * lineOffsets[n+1] is where it ends.
	 */
	public static int[] lineOffsets = new int[400];
	public static int lineCount;
	/**
	 * Raw audio clips read from resource /13, one per song index.
	 */
	public static byte[][] musicData = new byte[28][];
	/**
	 * Single player for all audio; playSong closes it and creates a new one for each clip it
	 * starts.
	 */
	public static Player midiPlayer;

	/**
	 * Song to restart after the app returns from the background, -1 when none.
	 */
	public static int resumeSongIndex = -1;
	public static boolean soundEnabled = true;
	public static boolean musicEnabled = true;
	public static int currentSongIndex = -1;
	/**
	 * Asks the title or main menu screen to start song 0 on its next frame.
	 */
	public static boolean musicResumePending = false;
	private static Actor dialogActor;

	public static int dialogMode;
	/**
	 * Held-key mask checked by the dialog screen. It is reset when a dialog opens, and while any
	 * of its keys is held, leaving the dialog keeps the input state.
	 */
	static int dialogKeyMask = 0;

	public static int dialogLineIndex;
	public static int dialogLineCount;
	public static String[] dialogLines = new String[15];
	/**
	 * Speaker type of each dialog line, taken from its leading digit.
	 */
	public static int[] dialogTypes = new int[15];
	/**
	 * Line offset of the dialog page shown, in steps of 4 lines. drawDialogFlash reuses it as its
	 * frame counter.
	 */
	static int dialogScrollPos;
	/**
	 * How many characters of the current dialog page are revealed; it grows by 3 per frame up to
	 * the page length.
	 */
	static int revealedChars;
	public static boolean dialogWaiting;
	public static boolean skipHidden;
	/**
	 * 128x12 ARGB band reused by drawFadeRect for each drawRGB call.
	 */
	static int[] gradientBuffer = new int[1536];

	GameWorld() {
		setFullScreenMode(true);
		paused = false;
		// Seeded with the clock, so randomRange differs between runs.
		random = new Random(System.currentTimeMillis());
		// Screen 0 makes the first paint run initialize.
		screenState = 0;
		previousState = -1;
		stateTimer = 0;
		// Creates a throwaway MIDI player once at startup.
		try {
			byte[] empty = new byte[1];
			Manager.createPlayer(new ByteArrayInputStream(empty), "audio/midi");
			return;
		} catch (Exception ex) {
			return;
		}
	}

	protected final void hideNotify() {
		// Repeated hide calls return early, so the song remembered on the first call is not
		// overwritten with -1.
		if (paused) {
			return;
		}
		paused = true;
		resumeSongIndex = -1;
		int savedSong = currentSongIndex;
		// The song is remembered only when the player is in the STARTED state (400), so showNotify
		// does not restart a song that had already ended.
		if (midiPlayer == null || midiPlayer.getState() != Player.STARTED) {
			savedSong = -1;
		}

		stopMusicPlayer();
		// Restored after stopMusicPlayer so showNotify knows what to resume.
		resumeSongIndex = savedSong;
	}

	protected final void showNotify() {
		if (!paused) {
			return;
		}
		paused = false;
		// Screens 1, 9, 15 and 26 keep their frame counter. Screens 1 and 9 use it as a loading
		// step, 15 saves results on its first frame, and 26 times its pages, so a reset would
		// repeat or restart that work.
		if (screenState != 1 && screenState != 9 && screenState != 15
				&& screenState != 26) {
			stateTimer = 0;
		}
		// Returning during play opens the pause menu, unless a cutscene script runs or the
		// level-start transition is still counting.
		if (screenState == 8 && (!isBusy() || !cutsceneActive) && transitionTicks == -1) {
			menuIndex = 0;
			setScreen(14);
		}
		// Restarts frame timing so run does not count the hidden period as play time.
		frameStartMillis = System.currentTimeMillis();
		// Music is not resumed on the pause menu, during level loading or on screen 7.
		if (resumeSongIndex >= 0 && screenState != 14 && screenState != 9
				&& screenState != 7) {
			playSongWithLoops(resumeSongIndex, 1);
		}
		// Drops keys that arrived while the app was hidden.
		clearInput();
	}

	public final void paint(Graphics canvasGraphics) {
		// Advances the level-start transition. From 0 it reads 1 and then 2 on the next two
		// paints, and then returns to -1.
		if (transitionTicks >= 0) {
			transitionTicks++;
		}
		if (transitionTicks > 2) {
			transitionTicks = -1;
		}

		try {
			graphics = canvasGraphics;
			Actor.graphics = canvasGraphics;

			// Counted before drawing, so the first frame after setScreen sees 1.
			stateTimer++;

			// Only the dialog screen hides the footer icon that drawStatusBars draws.
			if (screenState != 21) {
				drawFooter = true;
			}

			switch (screenState) {
			case 0:
				initialize();
				break;
			case 1:
				loadIntro();
				break;
			case 2:
				drawMainMenu();
				break;
			case 4:
				drawHighScores();
				break;
			case 5:
				drawHelp();
				break;
			case 6:
			case 20:
				drawScrollingText();
				break;
			case 7:
				updateOnlineMenu();
				break;
			case 8:
				updateGame();
				break;
			case 9:
				drawLevelIntro();
				break;
			case 12:
			case 13:
				drawGameOver();
				break;
			case 14:
				drawPauseMenu();
				break;
			case 15:
				drawResults();
				break;
			case 17:
				drawFrame();
				updateTransition();
				break;
			case 18:
				drawTitle();
				break;
			case 21:
				drawFooter = false;
				drawDialogScreen();
				break;
			case 23:
				drawSoundPrompt();
				break;
			case 24:
				drawScrollingText();
				break;
			case 26:
				drawSplash();
				break;
			case 27:
				drawEndScreen();
				break;
			default:
				break;
			}
			// Drops the canvas graphics so no screen code keeps drawing after paint returns.
			graphics = null;
			// Input is latched after drawing, so the screen methods of the next frame see the keys
			// that arrived during this one.
			endFrame();
		} catch (Exception ex) {
		}

		// Set even when a screen method threw, so run never waits forever.
		painted = true;
	}

	public static final void resetPlayer() {
		if (exitMode == 1) {
			playSongLoop(-1);
			return;
		}
		playSongLoop(-1);
	}

	public static final void setScreen(int screen) {
		// Each dialog starts with an empty hold mask.
		if (screen == 21) {
			dialogKeyMask = 0;
		}
		// Level loading (9) and results (15) stop music. Game over (12, 13) stops it and starts
		// song 5.
		if (screen == 9) {
			stopMusicPlayer();
		} else if (screen == 12 || screen == 13) {
			stopMusicPlayer();
			playSongWithLoops(5, 1);
		} else if (screen == 15) {
			stopMusicPlayer();
		} else if ((screen == 8 || screen == 21) && screenState == 9) {
			resetPlayer();
		} else if (screen == 8 && previousState == 17) {
			screen = 17;
		}
		// Scrolling-text screens get a fresh panel image, and their text starts at the panel's
		// bottom edge.
		if (screen == 6 || screen == 20 || screen == 24) {
			createBannerImage();
			textScroll = panelBottom;
		}
		// Table 1 entry 0 has its five-character marker replaced by a space and the MIDlet-Version
		// property. Once replaced, the marker is gone, so later calls leave the text alone.
		if (screen == 6) {
			String title = getString(1, 0);
			String appVersion = GloftPOPZ.instance
					.getAppProperty("MIDlet-Version");
			int markerAt;
			if ((markerAt = title.indexOf("X.X.X")) != -1) {
				stringTables[1][0] = new StringBuffer().append(title.substring(0, markerAt))
						.append(" ").append(appVersion)
						.append(title.substring(markerAt + 5))
						.toString();
			}
		}

		// Entering the main menu loads table 1 if it is missing, shows page 3 (which has a
		// continue entry) when the saved current level of the last stage is 1 to 6, and empties
		// the screen stack.
		if (screen == 2) {
			textScrollX = 64;
			if (stringTables[1] == null) {
				try {
					openResource("/10");
					loadStringTable(1);
					closeResource();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (readByteAt(saveData, 9 + readByteAt(saveData, 3)) != 0
					&& readByteAt(saveData, 9 + readByteAt(saveData, 3)) < 7) {
				menuPage = 3;
			} else {
				menuPage = 0;
			}
			menuIndex = 0;
			clearScreenStack();
			// Coming from screens that share the menu music keeps it playing. From anywhere else
			// music stops, and musicResumePending makes the menu start song 0 on its next frame.
			switch (screenState) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 18:
			case 19:
			case 20:
			case 30:
				break;
			default:
				stopMusicPlayer();
				musicResumePending = true;
				break;
			}
		}
		// Screen 7 frees the level and title images first.
		if (screen == 7) {
			backgroundImage = null;
			overlayImage = null;
			unloadAll();
			System.gc();
		}
		// The pause menu remembers the playing song, which setScreen resumes with play.
		if (screen == 14 && midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
			resumeSongIndex = currentSongIndex;
		}
		if (screen == 14 || screen == 7) {
			stopMusicPlayer();
		}
		// The pause menu always uses page 1.
		if (screen == 14) {
			menuPage = 1;
		}
		// Level loading clears the counters that drawResults later reads, and drops the title
		// images.
		if (screen == 9) {
			resetScore();
			backgroundImage = null;
			overlayImage = null;
		}

		fadeIn = false;
		if (screen == 21 || screen == 13 || screen == 12
				|| screen == 17 || screen == 16) {
			fadeIn = true;
		}
		// Leaving the pause menu for play restarts the song that was playing when the app was
		// hidden.
		if (screen == 8 && resumeSongIndex >= 0 && screenState == 14) {
			playSongLoop(resumeSongIndex);
		}
		// Input is kept only when leaving the dialog screen with one of its keys still held.
		// Otherwise a press already seen on the old screen would act again on the new one.
		if (screenState != 21 || !isKeyHeldNow(dialogKeyMask)) {
			clearInput();
		}

		// previousState is taken before screenState changes, so it names the screen just left.
		stateTimer = 0;
		previousState = screenState;
		screenState = screen;
	}

	public final void run() {
		setFullScreenMode(true);
		// Ends only when a menu sets screenState to 11.
		while (screenState != 11) {
			if (!paused) {
				frameStartMillis = System.currentTimeMillis();
				painted = false;
				repaint();
				serviceRepaints();
				// paint may not have run yet when serviceRepaints returns, so the thread polls the
				// flag every 10 ms.
				while (!painted) {
					try {
						Thread.sleep(10L);
					} catch (Exception ex) {
					}
				}

				frameTimeMillis = System.currentTimeMillis() - frameStartMillis;
				// Waits until at least 100 ms have passed since the frame began, capping the game
				// at ten frames a second. A difference of 0 also ends the wait.
				while (frameTimeMillis > 0L && frameTimeMillis < 100L) {
					Thread.yield();
					frameTimeMillis = System.currentTimeMillis()
							- frameStartMillis;
				}
				long elapsed;
				// Play time in levelStats[2] grows by the real frame time only in play and while
				// no script runs. Gaps of 3 s or more, such as after a pause, are not counted; a
				// 120 ms frame adds 120.
				if ((screenState == 8) && (!isBusy())
						&& (System.currentTimeMillis() > frameStartMillis)
						&& ((elapsed = System.currentTimeMillis() - frameStartMillis) < 3000L)) {
					levelStats[2] += elapsed;
				}
			}
		}
		GloftPOPZ.instance.destroyApp(true);
	}

	private static void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	/**
	 * Zeroes the camera state and snaps once to the subject's target, so a level opens without
	 * easing.
	 */
	private static void resetCamera() {
		cameraY = 0;
		cameraX = 0;
		targetY = 0;
		targetX = 0;
		scrollDy = 0;
		scrollDx = 0;
		cameraLocked = false;
		cameraSpeed = 0;
		updateCamera(flagSnap);
	}

	public static final void updateCamera(int flags) {
		// When Actor.isVerticalLock is true, the vertical position is pinned to
		// Actor.verticalLockActor for this call.
		boolean verticalLock = Actor.isVerticalLock();
		// Snapping also stops the player, drops the trigger and forgets pending targets, so
		// nothing left over from the last level moves the new view.
		if ((flags & flagSnap) != 0) {
			player.resetMotion();
			activeTrigger = null;
			pendingY = 0;
			pendingX = 0;
		}

		if (Actor.controllingCompanion) {
			cameraSubject = companion;
		} else {
			cameraSubject = player;
		}

		// Per-frame speed caps in pixels for the two axes.
		int easeLimitX = 28, easeLimitY = 28;

		// A locked camera keeps its position during scripts; only the clamps after this block
		// still apply.
		if (!cameraLocked) {
			int lockX = 0;
			int lockY = 0;
			// forceX keeps horizontal easing active even while the subject stands still. For the
			// player this applies in the listed action states, on a type-22 platform, or near a
			// living on-screen type-38 enemy within 90; for the companion it applies in its listed
			// states.
			int forceX = (cameraSubject == player && (cameraSubject.state == 27
					|| cameraSubject.state == 28
					|| cameraSubject.state == 29
					|| Actor.targetEnemy != null && Actor.targetEnemy.type == 38 && Actor.targetEnemy.health > 0
							&& Actor.targetEnemy.isOnScreen() && Actor.targetEnemy.distance <= 90
					|| cameraSubject.state == 41
					|| cameraSubject.state == 42
					|| cameraSubject.state == 43
					|| cameraSubject.state == 74
					|| cameraSubject.state == 100
					|| cameraSubject.state == 57
					|| cameraSubject.state == 58
					|| cameraSubject.state == 59
					|| cameraSubject.state == 106
					|| cameraSubject.state == 105
					|| cameraSubject.state == 60 || cameraSubject.platform != null && cameraSubject.platform.type == 22))
					|| cameraSubject == companion && (cameraSubject.state == 6
							|| cameraSubject.state == 11 || cameraSubject.state == 12
							|| cameraSubject.state == 14 || cameraSubject.state == 15
							|| cameraSubject.state == 16 || cameraSubject.state == 17
							|| cameraSubject.state == 23 || cameraSubject.state == 24 || cameraSubject.state == 25) ? 1 : 0;
			if (activeTrigger != null && activeTrigger.focusRect != null) {
				switch (activeTrigger.triggerKind) {
				// Trigger kind 0 keeps the subject at a fixed offset from the view, given by
				// focusRect minus the trigger position, and locks both axes.
				case 0:
					targetX = cameraSubject.posX
							- (activeTrigger.focusRect[2] - activeTrigger.posX);
					targetY = cameraSubject.posY
							- (activeTrigger.focusRect[3] - activeTrigger.posY);
					forceX = lockY = lockX = 1;
					break;
				// Kind 2 works per axis: an offset of 1 only freezes that axis at its current
				// target, and a larger offset is applied like kind 0.
				case 2: {
					int dx = activeTrigger.focusRect[2] - activeTrigger.posX;
					int dy = activeTrigger.focusRect[3] - activeTrigger.posY;
					if (dx == 1) {
						lockX = 1;
					} else if (dx > 1) {
						targetX = cameraSubject.posX - dx;
						lockX = 1;
					}
					if (dy == 1) {
						lockY = 1;
						break;
					}
					if (dy > 1) {
						targetY = cameraSubject.posY - dy;
						lockY = 1;
					}
					break;
				}
				default:
					break;
				}
			}

			if (verticalLock) {
				lockY = 1;
			}

			// A pending target wins for exactly one call.
			if (pendingX != 0) {
				targetX = pendingX;
				pendingX = 0;
			} else if (lockX == 0) {
				// With a variant-1 focus actor on screen, the view centres on the midpoint of it
				// and the subject. For x 200 and 300 the target is 186, which puts 250 at screen x
				// 64.
				if (focusActor != null && focusActor.variant == 1
						&& focusActor.isOnScreen()) {
					targetX = (focusActor.posX + cameraSubject.posX) / 2 - 64;
				} else if (cameraSubject == player && (cameraSubject.state == 27
						|| cameraSubject.state == 28 || cameraSubject.state == 29
						|| cameraSubject.state >= 81 && cameraSubject.state <= 84
						|| cameraSubject.state == 79 || cameraSubject.state == 80
						|| cameraSubject.state == 74 || cameraSubject.state == 100)) {
					// In these player states the subject is centred horizontally.
					targetX = cameraSubject.posX - 64;
				} else if (cameraSubject.platform != null
						&& cameraSubject.platform.type == 22) {
					// On a type-22 platform the subject is centred with 12 pixels of lead in its
					// facing direction.
					targetX = cameraSubject.posX - 64 + (cameraSubject.facingLeft ? -12 : 12);
				} else if (Actor.targetEnemy != null && Actor.targetEnemy.type == 38
						&& Actor.targetEnemy.health > 0 && Actor.targetEnemy.isOnScreen()
						&& Actor.targetEnemy.distance <= 90) {
					// Near a type-38 enemy, the midpoint of both is centred and the speed cap
					// drops to 14.
					targetX = (cameraSubject.posX + Actor.targetEnemy.posX - 128) / 2;
					easeLimitX = 14;
				} else if (companion != null && (companion.state == 9
						|| companion.state == 6 || companion.state == 8
						|| companion.state == 7 || companion.state == 13 || companion.state == 18)) {
					// While the companion is in these states, the midpoint of both characters is
					// centred.
					targetX = (cameraSubject.posX + companion.posX - 128) / 2;
				} else {
					// By default the subject stays 32 pixels from the edge behind it, leaving 96
					// ahead. At x 500 facing right, the target is 468.
					targetX = cameraSubject.facingLeft ? cameraSubject.posX - 96
							: cameraSubject.posX - 32;
				}
			}

			// A pending vertical target also starts ten frames of slow vertical easing when the
			// player has no vertical speed.
			if (pendingY != 0) {
				targetY = pendingY;
				pendingY = 0;
				if (cameraSubject == player && cameraSubject.speedY == 0) {
					slowTimer = 10;
				}
			} else if (lockY == 0) {
				// tickAi runs on the subject before its position is used here, unless it hangs or
				// a cutscene script is running.
				if (!cameraSubject.hanging && (!isBusy() || !cutsceneActive)) {
					cameraSubject.tickAi();
				}
				// While not hanging and not snapping: state 41 centres the subject at y 80; states
				// 4 to 9, 63, 64 or riding a type-22 platform put it 106 pixels below the top.
				// Other states use the cases inside, or leave targetY as it was.
				if (!cameraSubject.hanging && (flags & flagSnap) == 0) {
					if (cameraSubject.state == 41) {
						targetY = cameraSubject.posY - 80;
					} else if (cameraSubject.state != 63 && cameraSubject.state != 64
							&& cameraSubject.state != 9
							&& (cameraSubject.state < 4 || cameraSubject.state > 8)
							&& (cameraSubject.platform == null || cameraSubject.platform.type != 22)) {
						// While the companion is in these states, the vertical midpoint of both is
						// centred.
						if (companion != null && (companion.state == 9
								|| companion.state == 6 || companion.state == 8
								|| companion.state == 7 || companion.state == 13 || companion.state == 18)) {
							targetY = (cameraSubject.posY + companion.posY - 160) / 2;
						} else if (cameraSubject.state >= 81 && cameraSubject.state <= 84
								|| cameraSubject.state == 79 || cameraSubject.state == 80) {
							targetY = cameraSubject.posY - 80;
						} else if (cameraSubject == companion
								&& cameraSubject.state == 28) {
							targetY = cameraSubject.posY - 80;
						} else if (cameraSubject == player
								&& (cameraSubject.state == 93 || cameraSubject.state == 94)) {
							// States 93 and 94 move the target only when the hit box comes within
							// 48 pixels of the top or bottom edge.
							if (cameraSubject.hitRect[1] < targetY + 48) {
								targetY = cameraSubject.hitRect[1] - 48;
							} else if (cameraSubject.hitRect[3] > targetY + 160 - 48) {
								targetY = cameraSubject.hitRect[3] + 48 - 160;
							}
						}
					} else {
						// These states keep the subject 106 pixels below the view top.
						targetY = cameraSubject.posY - 106;
					}
				} else {
					// Hanging or snapping puts the subject 110 pixels below the top.
					targetY = cameraSubject.posY - 110;
				}

				// Except for companion state 28, the hit box is kept at least 24 pixels inside the
				// view. A top edge of 300 with target 290 lies inside that margin, so the target
				// moves to 276.
				if (cameraSubject != companion || cameraSubject.state != 28) {
					if (cameraSubject.hitRect[1] < targetY + 24) {
						targetY = cameraSubject.hitRect[1] - 24;
					} else if (cameraSubject.hitRect[3] > targetY + 160 - 24) {
						targetY = cameraSubject.hitRect[3] + 24 - 160;
					}
				}
			}

			// Trigger kind 1 confines the view to its rectangle on both axes.
			if (activeTrigger != null && activeTrigger.rect != null
					&& activeTrigger.triggerKind == 1) {
				int minX = activeTrigger.rect[0];
				int minY = activeTrigger.rect[1];
				int maxX = activeTrigger.rect[2];
				int maxY = activeTrigger.rect[3];
				if (targetX < minX) {
					targetX = minX;
				} else if (targetX + 128 > maxX) {
					targetX = maxX - 128;
				}
				if (targetY < minY) {
					targetY = minY;
				} else if (targetY + 160 > maxY) {
					targetY = maxY - 160;
				}
			}

			if (cameraSpeedPinned && lastAnchorX != cameraSubject.anchorX
					&& (cameraSubject.anchorX < cameraX
					|| cameraSubject.anchorX > cameraX + 128)) {
				cameraSpeedPinned = false;
			}

			// cameraSpeedPinned allows the full speed cap at once. Otherwise the cap climbs by one
			// per frame while anchorX keeps changing, and drops back to half the limit once it
			// stays put.
			if (cameraSpeedPinned) {
				cameraSpeed = easeLimitX;
			} else if (lastAnchorX != cameraSubject.anchorX) {
				if (cameraSpeed < easeLimitX) {
					cameraSpeed++;
				}
			} else {
				cameraSpeed = easeLimitX / 2;
			}
			lastAnchorX = cameraSubject.anchorX;

			// Snap copies the target exactly and clears the view limits.
			if ((flags & flagSnap) != 0) {
				cameraX = targetX;
				cameraY = targetY;
				scrollDx = 0;
				scrollDy = 0;
				maxViewY = 0;
				maxViewX = 0;
				minViewY = 0;
				minViewX = 0;
			} else {
				// Horizontal scrolling stops while the subject has no horizontal speed, unless
				// flagKeepEasing, forceX, cameraSpeedPinned or the companion states keep it going;
				// this keeps the view still while the subject stands.
				if (cameraSubject.speedX == 0
						&& (flags & flagKeepEasing) == 0 && forceX == 0
						&& !cameraSpeedPinned
						&& (companion == null || companion.state != 9
								&& companion.state != 6 && companion.state != 8
								&& companion.state != 7 && companion.state != 13 && companion.state != 18)) {
					scrollDx = 0;
				} else {
					// Moves half the remaining distance, capped by cameraSpeed.
					scrollDx = clampSpeed(targetX - cameraX, cameraSpeed);
				}
				if (slowTimer > 0) {
					// Slow easing caps vertical speed at 7 while slowTimer runs out.
					easeLimitY = 7;
					slowTimer--;
				}
				scrollDy = clampSpeed(targetY - cameraY, easeLimitY);
				cameraX += scrollDx;
				cameraY += scrollDy;
			}

			// The vertical lock keeps Actor.verticalLockActor on the bottom edge of the view.
			if (verticalLock) {
				cameraY = targetY = Actor.verticalLockActor.posY - 160;
			}
		}

		// freeCamera centres on the subject whether or not the camera is locked.
		if (Actor.freeCamera) {
			cameraX = cameraSubject.posX - 64;
			cameraY = cameraSubject.posY - 80;
		}

		// Map bounds always apply, including when the camera is locked or free.
		if (cameraX < 0) {
			cameraX = 0;
			scrollDx = 0;
		} else if (cameraX > mapPixelWidth - 128) {
			cameraX = mapPixelWidth - 128;
			scrollDx = 0;
		}
		if (cameraY < 0) {
			cameraY = 0;
			scrollDy = 0;
		} else if (cameraY > mapPixelHeight - 160) {
			cameraY = mapPixelHeight - 160;
			scrollDy = 0;
		}

		// During the switch banner the subject is centred horizontally.
		if (announceTicks > 0) {
			cameraX = cameraSubject.posX - 64;
			cameraY = targetY;
			scrollDx = 0;
		} else if (!isBusy()) {
			// View limits apply only when no script runs, so scripted pans can go past them.
			if (minViewX > 0 && cameraX < minViewX) {
				cameraX = minViewX;
				scrollDx = 0;
			} else if (maxViewX > 0 && cameraX > maxViewX - 128) {
				cameraX = maxViewX - 128;
				scrollDx = 0;
			}
			if (minViewY > 0 && cameraY < minViewY) {
				cameraY = minViewY;
				scrollDy = 0;
			} else if (maxViewY > 0 && cameraY > maxViewY - 160) {
				cameraY = maxViewY - 160;
				scrollDy = 0;
			}
		}

		// The dialog screen reports no scrolling.
		if (screenState == 21) {
			scrollDx = 0;
			scrollDy = 0;
		}
		// A sustained shake alternates +amount and -amount by frame and does not decay. The other
		// kind flips sign by the parity of the amount and shrinks by one per frame, so 3 gives -3,
		// +2, -1 and then stops. Both kinds move cameraY.
		if (shakeAmount > 0) {
			if (shakeSustained) {
				int offset;
				if (stateTimer % 2 >= 1) {
					offset = shakeAmount;
				} else {
					offset = -shakeAmount;
				}
				cameraY += offset;
			} else {
				int offset = shakeAmount;
				if ((shakeAmount & 1) != 0) {
					offset = -offset;
				}
				cameraY += offset;
				shakeAmount--;
			}
		}
		// viewRect is taken after shaking, so visibility tests match what is drawn.
		viewRect[0] = cameraX;
		viewRect[1] = cameraY;
		viewRect[2] = cameraX + 128;
		viewRect[3] = cameraY + 160;
	}

	/**
	 * Half the distance, capped at ±limit: delta 100 with limit 28 gives 28, and delta -7 gives -3
	 * because integer division truncates toward zero.
	 */
	private static int clampSpeed(int delta, int limit) {
		int step;
		if ((step = delta / 2) > limit) {
			step = limit;
		} else if (step < -limit) {
			step = -limit;
		}
		return step;
	}

	/**
	 * For kind 1, writes tile value 20, the value tileAtOrZero returns outside the map, on a
	 * two-tile-thick border around the trigger rectangle, saving each old value for
	 * clearActiveTrigger. A rect from x 120 to 240 gives columns 10 and 20, so columns 9, 10, 20
	 * and 21 are set on each row.
	 */
	public static final void setActiveTrigger(Actor trigger) {
		activeTrigger = trigger;
		if (activeTrigger.triggerKind == 1) {
			int tx1 = activeTrigger.rect[0] / 12;
			int ty1 = activeTrigger.rect[1] / 12;
			int tx2 = activeTrigger.rect[2] / 12;
			int ty2 = activeTrigger.rect[3] / 12;
			// An edge that lies in tile column or row 0 leaves out that pair of sides.
			if (tx1 != 0 && tx2 != 0) {
				for (int ty = ty1; ty < ty2; ty++) {
					pushTileUndo(tx1, ty, 20);
					pushTileUndo(tx1 - 1, ty, 20);
					pushTileUndo(tx2, ty, 20);
					pushTileUndo(tx2 + 1, ty, 20);
				}
			}
			if (ty1 != 0 && ty2 != 0) {
				for (int tx = tx1; tx < tx2; tx++) {
					pushTileUndo(tx, ty1, 20);
					pushTileUndo(tx, ty1 - 1, 20);
					pushTileUndo(tx, ty2, 20);
					pushTileUndo(tx, ty2 + 1, 20);
				}
			}
		}
	}

	/**
	 * Restores the tiles the kind-1 border replaced, then drops the trigger.
	 */
	public static final void clearActiveTrigger() {
		if (activeTrigger.triggerKind == 1) {
			flushTileUpdates();
		}
		activeTrigger = null;
	}

	/**
	 * Pushes the old value first and then the index, so flushTileUpdates pops the index first.
	 */
	static final void pushTileUndo(int x, int y, int tile) {
		int index;
		if ((index = x + y * mapWidth) >= tileMap.length) {
			return;
		}
		undoStack[++undoTop] = tileMap[index];
		undoStack[++undoTop] = index;
		tileMap[index] = (byte) tile;
	}

	/**
	 * Restores in reverse order, so a cell written twice ends up with the value it had before the
	 * first write.
	 */
	static final void flushTileUpdates() {
		while (undoTop > 0) {
			int index = undoStack[undoTop--];
			tileMap[index] = (byte) undoStack[undoTop--];
		}
	}

	static final void setTileIfInside(int x, int y, int tile) {
		int index;
		if ((index = x + y * mapWidth) >= tileMap.length) {
			return;
		}
		tileMap[index] = (byte) tile;
	}

	/**
	 * Only the magnitude is kept; updateCamera chooses the sign for each frame.
	 */
	static final void startShake(int amount, boolean sustained) {
		shakeSustained = sustained;
		shakeAmount = Math.abs(amount);
	}

	/**
	 * Draws the two key labels at the bottom corners: the first argument at the right, the second
	 * at the left.
	 */
	private static void drawKeyLabels(String rightLabel, String leftLabel) {
		drawKeyLabelsBacked(rightLabel, leftLabel, false);
	}

	private static void drawKeyLabelsBacked(String rightLabel, String leftLabel,
			boolean backed) {
		graphics.setClip(0, 0, 128, 160);
		// A null or empty label is not drawn. With backed set, a frame of sprites[2] is drawn
		// behind it.
		if (leftLabel != null && leftLabel != "") {
			if (backed) {
				sprites[2].drawAnimation(graphics, 18, 0, 0, 160, 0, 0, 0);
			}
			font.palette = 0;
			font.drawString(graphics, leftLabel, 2, 150, 20);
		}
		if (rightLabel != null && rightLabel != "") {
			if (backed) {
				sprites[2].drawAnimation(graphics, 19, 0, 128, 160, 0, 0, 0);
			}
			font.palette = 0;
			font.drawString(graphics, rightLabel, 126, 150, 24);
		}
	}

	/**
	 * Confirmation box across the middle of the screen: string 78 on page 5, string 13 otherwise,
	 * with the two key labels below.
	 */
	private static void drawInfoBox(int kind) {
		graphics.setClip(0, 50, 128, 60);
		graphics.setColor(0);
		graphics.fillRect(0, 50, 127, 59);
		graphics.setColor(16777215);
		graphics.drawRect(0, 50, 127, 59);
		font.palette = 0;
		String text;

		if (kind == 5) {
			text = getString(0, 78);
		} else {
			text = getString(0, 13);
		}

		font.drawText(graphics, text, 64, 80, 3);
		drawKeyLabels(getString(0, 15), getString(0, 14));
	}

	/**
	 * Startup loading screen, one task per chosen frame.
	 */
	private static void loadIntro() throws Exception {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);

		try {
			if (logoImage == null) {
				logoImage = Image.createImage("/logo.png");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// White background behind the logo.
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 128, 160);
		graphics.drawImage(logoImage, 64, 53, 3);
		// Progress over 50 frames; drawProgressBar leaves out the percentage on this screen.
		drawProgressBar(stateTimer, 50);
		// Each task runs on its own frame so the bar keeps moving between them: save and sine
		// table, font, sounds, string tables, interface sprite, dialog actor, then the splash at
		// frame 50.
		if (stateTimer == 1) {
			persistSave(false);
			// Save byte 2 stores the option inverted.
			optionOn = readByteAt(saveData, 2) == 0;
			loadSineTable();
		} else if (stateTimer == 11) {
			loadCoreResources();
		} else if (stateTimer == 16) {
			loadSoundTable();
		} else if (stateTimer == 21) {
			openResource("/10");
			// Text tables 3, 0, 1 and 2 come from resource /10.
			loadStringTable(3);
			loadStringTable(0);
			loadStringTable(1);
			loadStringTable(2);
			closeResource();
		} else if (stateTimer == 36) {
			openResource("/2");
			sprites[2] = loadSprite(2);
			closeResource();
			sprites[2].loadPalette(0, 0, -1, -1);
			sprites[2].freeData();
		} else if (stateTimer != 41 && stateTimer != 42) {
			if (stateTimer == 43) {
				createDialogActor();
			} else if (stateTimer >= 50) {
				logoImage = null;
				setScreen(26);
			}
		}

		// Collects garbage every frame while loading.
		System.gc();
	}

	/**
	 * Three text pages of 50 frames each (the first with a logo), then the sound question on
	 * screen 23.
	 */
	private static void drawSplash() {
		graphics.setClip(0, 0, 128, 160);
		try {
			if (logoImage == null) {
				logoImage = Image.createImage("/u.png");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
		if (stateTimer < 50) {
			graphics.drawImage(logoImage, 64, 53, 3);
			font.drawText(graphics, getString(0, 34), 64, 133, 3);
			return;
		}
		if (stateTimer < 100) {
			font.drawText(graphics, getString(0, 35), 64, 80, 3);
			return;
		}
		if (stateTimer < 150) {
			font.drawText(graphics, getString(0, 36), 64, 80, 3);
			return;
		}
		setScreen(23);
		logoImage = null;
	}

	/**
	 * Entry 0 of resource /1 is the font, so here entry 1 supplies the background frame at index
	 * and entry 2 the title overlay, which is kept only on screen 18.
	 */
	private static void loadTitleImage(int index) {
		try {
			openResource("/1");
			loadedSprite = loadSprite(1);
			loadedSprite.loadPalette(index, 0, -1, -1);
			backgroundImage = loadedSprite.images[index][0];
			loadedSprite = loadSprite(2);
			loadedSprite.loadPalette(0, 0, -1, -1);
			if (screenState == 18) {
				overlayImage = loadedSprite.images[0][0];
			}
			loadedSprite.release();
			loadedSprite = null;
			closeResource();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void drawTitle() {
		graphics.setClip(0, 0, 128, 160);
		if (backgroundImage == null) {
			loadTitleImage(0);
		}
		graphics.drawImage(backgroundImage, 0, 0, 0);
		if (overlayImage != null) {
			graphics.drawImage(overlayImage, 64, 0, 17);
		}
		drawSelectionBar(84, 0);
		// The prompt blinks: it is drawn on 5 of every 10 frames.
		if (stateTimer % 10 < 5) {
			font.drawString(graphics, getString(0, 9), 64, 80, 17);
		}
		font.drawText(graphics, getString(0, 37), 64, 142, 3);

		if (musicResumePending) {
			musicResumePending = false;
			playSongWithLoops(0, 1);
		}

		// 65568 combines the bits keyToMask gives codes -5 and 53.
		if (isKeyPressed(65568)) {
			backgroundImage = null;
			setScreen(2);
		}
	}

	/**
	 * Sound question: key code -7 (bit 131072) turns all sound off, and -6 (bit 262144) turns it
	 * on and asks for the title music.
	 */
	private static void drawSoundPrompt() {
		graphics.setClip(1, 1, 128, 160);
		graphics.setColor(0);
		graphics.fillRect(1, 1, 128, 160);

		font.drawText(graphics, getString(0, 20), 64, 80, 98, 3);
		drawKeyLabels(getString(0, 15), getString(0, 14));
		if (isKeyPressed(131072)) {
			musicEnabled = false;
			soundEnabled = false;
			setScreen(18);
		} else if (isKeyPressed(262144)) {
			musicEnabled = true;
			soundEnabled = true;
			setScreen(18);
			musicResumePending = true;
		}
	}

	/**
	 * Game over: -7 unloads the level and returns to the main menu, and -6 restarts from the
	 * checkpoint.
	 */
	private static void drawGameOver() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);

		font.drawString(graphics, getString(0, 39), 64, 53, 3);
		font.drawText(graphics, getString(0, 26), 64, 80, 98, 3);
		drawKeyLabels(getString(0, 15), getString(0, 14));
		if (isKeyPressed(131072)) {
			stopMusicPlayer();
			unloadAll();
			setScreen(2);
		} else if (isKeyPressed(262144)) {
			stopMusicPlayer();
			startLevel(true);
		}
	}

	/**
	 * Best-score table. Seven rows per page, with scorePage (0 to 2) selecting the stage; each
	 * value is the saved short at 36 + page*14 + row*2.
	 */
	private static void drawHighScores() {
		graphics.setClip(0, 0, 128, 160);
		graphics.drawImage(backgroundImage, 0, 0, 0);
		sprites[2].drawAnimation(graphics, 17, 0, 0, 0, 0, 0, 0);
		font.drawString(graphics, getString(0, 5), 64, 18, 17);
		font.drawString(graphics, getString(0, 28 + scorePage), 64, 42, 3);
		sprites[2].drawAnimation(graphics, 20, stateTimer % sprites[2].getFrameCount(20), 6, 42,
				0, 0, 0);
		sprites[2].drawAnimation(graphics, 21, stateTimer % sprites[2].getFrameCount(21), 122, 42,
				0, 0, 0);
		for (int i = 0; i < 7; i++) {
			font.drawString(graphics, new StringBuffer()
					.append(menuLabel(2, 0)).append(" ").append(menuIndex + i + 1).toString(), 15, 54 + i * 12, 20);
			font.drawString(
					graphics,
					new StringBuffer()
							.append("")
							.append(readShortAt(saveData, 36 + scorePage * 7 * 2
									+ (menuIndex + i) * 2)).toString(), 113,
					54 + i * 12, 24);
		}
		drawKeyLabels(getString(0, 17), "");
		if (isKeyPressed(16388)) {
			if (menuIndex > 0) {
				menuIndex--;
			}
		} else if (isKeyPressed(33024)) {
			if (menuIndex < -1) {
				menuIndex++;
			}
		} else if (isKeyPressed(8256)) {
			// The 8256 keys (codes -4 and 54) step the page forward modulo 3; the 4112 keys (codes
			// -3 and 52) step back with wraparound.
			scorePage = ++scorePage % 3;
		} else if (isKeyPressed(4112)) {
			scorePage--;
			if (scorePage < 0) {
				scorePage = 2;
			}
		} else if (isKeyPressed(131072)) {
			popScreen();
		}
	}

	/**
	 * Help screen. It pages through a series of texts: set 0 shows strings 42 to 55 and other sets
	 * 60 to 65, each in a framed box sized to the wrapped text.
	 */
	private static void drawHelp() {
		int count = helpPageSet == 0 ? 14 : 6;
		String title = getString(0, (helpPageSet == 0 ? 42 : 60) + menuIndex);
		graphics.setClip(0, 0, 128, 160);
		// Reached from the pause menu, there is no title picture loaded, so the screen is cleared
		// to black instead.
		if (previousState == 14) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
		} else {
			graphics.drawImage(backgroundImage, 0, 0, 0);
		}
		sprites[2].drawAnimation(graphics, 17, 0, 0, 0, 0, 0, 0);
		font.drawString(graphics, getString(0, 6), 64, 18, 17);
		int lines = font.countLines(title, 118);
		// Centres the box on y 80 for the number of wrapped lines plus the heading.
		int top = 80 - (lines + 1) * font.getLineHeight() / 2 + 0;
		int height = lines * font.getLineHeight() + 31;
		graphics.setColor(0);
		graphics.fillRect(0, top - 5, 128, height);
		graphics.setColor(3306690);
		graphics.fillRect(0, top - 7, 128, 1);
		graphics.setColor(5100522);
		graphics.fillRect(0, top - 6, 128, 1);
		graphics.setColor(3306690);
		graphics.fillRect(0, top + 13, 128, 1);
		graphics.setColor(5100522);
		graphics.fillRect(0, top + 14, 128, 1);
		graphics.setColor(5100522);
		graphics.fillRect(0, top + height - 6, 128, 1);
		graphics.setColor(3306690);
		graphics.fillRect(0, top + height - 5, 128, 1);
		font.drawText(graphics, getString(0, helpPageSet == 0 ? 40 : 41), 64, top,
				17);
		top += 22;
		font.drawText(graphics, title, 64, top, 118, 17);
		font.drawText(graphics, new StringBuffer()
				.append(menuIndex + 1).append("/")
				.append(count).toString(), 64, 146, 17);
		sprites[2].drawAnimation(graphics, 20, stateTimer % sprites[2].getFrameCount(20), 42,
				148, 0, 0, 0);
		sprites[2].drawAnimation(graphics, 21, stateTimer % sprites[2].getFrameCount(21), 86,
				148, 0, 0, 0);
		drawKeyLabels(getString(0, 17), "");
		if (isKeyPressed(131072)) {
			stateTimer = 0;
			popScreen();
		} else if (isKeyPressed(4112)) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = count - 1;
			}
		} else if (isKeyPressed(8256)) {
			menuIndex++;
			if (menuIndex >= count) {
				menuIndex = 0;
			}
		}
	}

	/**
	 * 327712 combines the bits of codes -6, -5 and 53. When OnlineMenu is available, screen 7 opens
	 * with string 25 followed by "..."; otherwise the main menu returns.
	 */
	public static final void drawEndScreen() {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
		font.drawText(graphics, getString(0, 66), 64, 80, 3);
		drawKeyLabels("", getString(0, 16));
		if (isKeyPressed(327712)) {
			if (OnlineMenu.isAvailable()) {
				setScreen(7);
				OnlineMenu.showMessage(new StringBuffer()
						.append(getString(0, 25)).append("...").toString(), 0);
				return;
			}
			setScreen(2);
		}
	}

	/**
	 * Translates the first matching key mask into the action code OnlineMenu.handleKey takes. When
	 * it returns true, screen 7 closes: to the main menu if it was reached from screen 27,
	 * otherwise to the stacked screen.
	 */
	private static void updateOnlineMenu() {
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
			if (previousState == 27) {
				setScreen(2);
				return;
			}
			popScreen();
			return;
		}
		OnlineMenu.paint(graphics);
	}

	/**
	 * Pause menu. It redraws only on its first frame, and any key resets stateTimer so the
	 * following frame redraws; between presses the canvas keeps the earlier picture.
	 */
	private static void drawPauseMenu() {
		int selection;
		// Key combos toggle allStagesOpen, Actor.cheatMode and cheatEnabled.
		if ((selection = readKeyCombo()) == 0) {
			allStagesOpen = !allStagesOpen;
		} else if (selection == 1) {
			Actor.cheatMode = !Actor.cheatMode;
		} else if (selection == 2) {
			cheatEnabled = !cheatEnabled;
		}

		if (stateTimer == 1) {
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
			sprites[2].drawAnimation(graphics, 17, 0, 0, 0, 0, 0, 0);
			drawMenuPage(menuPage, 64, 39);
			if (confirmBoxOpen) {
				drawInfoBox(menuPage);
			}
		}
		if (isAnyKeyPressed()) {
			stateTimer = 0;
		}
		if (!confirmBoxOpen) {
			moveMenuSelection(menuOptions[menuPage].length);
		}
		handleMenu(menuPage);
	}

	private static void drawWorld() {
		setClip(0, 0, 128, 160);
		drawCount = 0;
		// Collects on-screen actors, plus those flagged 0x10 or 0x100 even off screen. Types 33 to
		// 37 are never drawn here.
		for (int i = 0; i < objectCount; i++) {
			Actor actor;
			if (objects[i] != null
					&& ((actor = objects[i]).isOnScreen()
							|| (actor.flags & 0x10) != 0 || (actor.flags & 0x100) != 0)
					&& actor.type != 33 && actor.type != 34 && actor.type != 35
					&& actor.type != 36 && actor.type != 37) {
				addToDrawOrder(actor);
			}
		}

		// Script overlays are drawn only while a script runs, and never when flagged 0x80.
		if (isBusy()) {
			for (int i = 0; i < overlayCount; i++) {
				Actor actor;
				if (overlays[i] != null && (actor = overlays[i]).isOnScreen()
						&& (actor.flags & 0x80) == 0) {
					addToDrawOrder(actor);
				}
			}
		}
		if ((player.flags & 0x80) == 0) {
			addToDrawOrder(player);
		}

		// skipHidden leaves out negative layers. A visible child is drawn right after its parent,
		// so it appears on top of it.
		for (int i = 0; i < drawCount; i++) {
			if (!skipHidden || drawOrder[i].layer > -1) {
				Actor actor;
				(actor = drawOrder[i]).draw();
				if (actor.child != null && actor.child.isOnScreen()
						&& (actor.child.flags & 0x80) == 0) {
					actor.child.draw();
				}
			}
		}

		// Health bars for types 18, 26 and 38, and type 50 except variants 0 and 2, while shown
		// and alive.
		for (int i = 0; i < drawCount; i++) {
			Actor actor;
			if (((actor = drawOrder[i]).type == 18
					|| actor.type == 26 || actor.type == 38 || actor.type == 50
					&& actor.variant != 0 && actor.variant != 2)
					&& actor.showHealth && actor.health > 0) {
				drawHealthBar(actor);
			}
		}

		// While the companion is in states 32 to 36, a white line joins the rope ends, and rope
		// frames are placed every 16 pixels along it, starting 8 pixels from the start toward the
		// end.
		if (companion != null && companion.state >= 32
				&& companion.state <= 36) {
			graphics.setColor(16777215);
			cameraY -= 0;
			graphics.drawLine(Actor.ropeStartX - cameraX,
					Actor.ropeStartY - cameraY, Actor.ropeEndX - cameraX,
					Actor.ropeEndY - cameraY);
			int dir = Actor.ropeEndX - Actor.ropeStartX > 0 ? 0 : 1;
			for (int x = Actor.ropeStartX + 8 * (dir != 0 ? -1 : 1); dir == 0 && x < Actor.ropeEndX
					|| dir != 0 && x > Actor.ropeEndX; x += 16
					* (dir != 0 ? -1 : 1)) {
				int raw;
				int shift;
				// Height offset of each frame: twice the x distance times cos over sin of the rope
				// angle, halved with rounding away from zero, so 5 gives 3 and -5 gives -3.
				if ((raw = 2 * (x - Actor.ropeStartX) * cosineOf(Actor.ropeAngle)
						/ sineOf(Actor.ropeAngle) * (dir != 0 ? -1 : 1)) >= 0) {
					shift = (raw + 1) / 2;
				} else {
					shift = (raw - 1) / 2;
				}
				int y = Actor.ropeStartY - shift;
				companion.sprite.drawAnimation(graphics, 39, Actor.ropeFrame, x - cameraX, y
						- cameraY, 0, 0, 0);
			}
			cameraY += 0;
			// The rope animation advances one frame per draw and wraps at its frame count.
			Actor.ropeFrame++;
			if (Actor.ropeFrame >= companion.sprite.getFrameCount(39)) {
				Actor.ropeFrame = 0;
			}
		}

		if (Actor.flashTimer > 0) {
			Actor.flashTimer--;
		}

		// Meter drawn 11 pixels above the target enemy's rectangle at the midpoint with the
		// player, or above the linked actor, or above the player, in that order of preference.
		if (Actor.meterValue > 0 && !isBusy()) {
			int bx;
			int by;
			if (Actor.targetEnemy != null) {
				bx = (player.posX + Actor.targetEnemy.posX) / 2;
				by = Actor.targetEnemy.rect[1] - 11;
			} else if (player.linked != null) {
				bx = player.linked.posX;
				by = player.linked.rect[1] - 11;
			} else {
				bx = player.posX;
				by = player.rect[1] - 11;
			}

			drawGradientBar(graphics, bx - cameraX, by - cameraY, 40, Actor.meterValue, 0);
		}
	}

	// Inserts the actor into the draw list, sorted by layer.
	private static void addToDrawOrder(Actor actor) {
		int i;
		// Stops after every entry with an equal layer, so actors sharing a layer keep the order in
		// which they were added.
		for (i = 0; i < drawCount && drawOrder[i].layer <= actor.layer; i++) {
		}
		// Shifts the tail right by one to open the slot.
		for (int j = drawCount; j > i; j--) {
			drawOrder[j] = drawOrder[j - 1];
		}
		drawOrder[i] = actor;
		drawCount++;
	}

	/**
	 * Chooses the nearest targetable type-18 or type-26 enemy on screen whose y lies within 20
	 * above and 100 below the player. The current target is kept when it is type 38, or when the
	 * player is in states 70 to 72.
	 */
	private static void chooseTargetEnemy() {
		if ((Actor.targetEnemy == null || Actor.targetEnemy.type != 38)
				&& (Actor.targetEnemy == null || player.state != 70
				&& player.state != 71 && player.state != 72)) {
			Actor.targetEnemy = null;
			for (int i = 0; i < objectCount; i++) {
				if (objects[i] != null && (objects[i].type == 18 || objects[i].type == 26)
						&& objects[i].isOnScreen() && objects[i].posY < player.posY + 100
						&& objects[i].posY > player.posY - 20 && objects[i].isTargetable()) {
					if (Actor.targetEnemy == null) {
						Actor.targetEnemy = objects[i];
					} else {
						// Distances are refreshed on both candidates before they are compared.
						Actor.targetEnemy.computeDistance();
						objects[i].computeDistance();
						if (objects[i].distance < Actor.targetEnemy.distance) {
							Actor.targetEnemy = objects[i];
						}
					}
				}
			}
		}
		// The player and its linked and child actors update before the other objects.
		player.update();
		if (player.linked != null) {
			player.linked.update();
		}
		if (player.child != null) {
			player.child.update();
		}
		for (int i = 0; i < objectCount; i++) {
			// Objects update when awake (sleepLevel below 2 and no flag 0x20) and not flagged
			// 0x100, or when flagged 0x10. Type 9 always updates.
			if (objects[i] != null && (objects[i].flags & 0x100) == 0
					&& (objects[i].sleepLevel < 2 && (objects[i].flags & 0x20) == 0 || (objects[i].flags & 0x10) != 0)
					|| objects[i] != null && objects[i].type == 9) {
				objects[i].update();
				if (objects[i] != null && objects[i].child != null) {
					objects[i].child.update();
				}
			}
		}
	}

	/**
	 * Cutscene-time update: only the listed types, and type 34 when linked to a type 29, keep
	 * moving while the full simulation is paused.
	 */
	private static void updateCutsceneActors() {
		for (int i = 0; i < objectCount; i++) {
			Actor actor;
			if ((actor = objects[i]) != null && (actor.flags & 0x100) == 0
					&& (actor.sleepLevel < 2 && (actor.flags & 0x20) == 0 || (actor.flags & 0x10) != 0)
					&& (actor.type == 15 || actor.type == 22 || actor.type == 27
					|| actor.type == 49 || actor.type == 29
					|| actor.type == 30 || actor.type == 34 && actor.linked != null
					&& actor.linked.type == 29 || actor.type == 14
					|| actor.type == 28 || actor.type == 42)) {
				actor.update();
			}
		}
	}

	private static void updateGame() {
		if (transitionTicks == 2) {
			playSongWithLoops(8, 1);
		}
		try {
			if (cheatEnabled && isKeyPressed(2048)) {
				Actor.freeCamera = !Actor.freeCamera;
			}
			// markerActive is recomputed every frame from interacting actors while the player is
			// in state 55.
			markerActive = false;
			for (int i = 0; i < objectCount; i++) {
				Actor actor;
				if ((actor = objects[i]) != null && actor.isInteracting() && player.state == 55) {
					markerActive = true;
					if (actor.timer == 0) {
						actor.timer = -1;
					}
				}
			}

			// Scripts step before actors move, so scripted positions are set first.
			if (isBusy()) {
				stepCutscene();
			}

			// The full simulation runs only outside cutscenes and the switch banner; otherwise
			// only the types in updateCutsceneActors move.
			if (!cutsceneActive && announceTicks == 0) {
				chooseTargetEnemy();
				Actor.updateAll();
				Actor.updateTimers();
				Actor.frameCounter++;
			} else {
				updateCutsceneActors();
			}

			// Skip: runs scripts and their actors without drawing until every script ends, or
			// until a dialog op clears skipRequested.
			if (skipRequested) {
				while (isBusy() && skipRequested) {
					stepCutscene();
					updateCutsceneActors();
				}
				skipRequested = false;
			}

			// The camera follows after all movement, then the frame is drawn from the new view.
			updateCamera(flagUpdate);
			drawFrame();

			// -6 opens the pause menu, except during a cutscene.
			if (isKeyPressed(262144) && !cutsceneActive) {
				menuIndex = 0;
				setScreen(14);
			}
			return;
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("--Err --- ").append(ex).toString());
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Draw order: tiles, world actors, overlays, then HUD and key labels on top.
	 */
	private static void drawFrame() {
		renderMapTiles(cameraX, cameraY);
		drawWorld();
		Actor.drawOverlays();
		// The HUD is hidden during cutscene scripts.
		if (!isBusy() || !cutsceneActive) {
			drawStatusBars();
			if (transitionTicks == -1 && !cutsceneActive
					&& screenState != 21 && screenState != 17
					&& (!isBusy() || !cutsceneActive)) {
				sprites[2].drawFrame(graphics, 15, 12, 158, 0, 0, 0);
			}
		}
		// During cutscene scripts only the skip label, string 19, is shown.
		if (isBusy() && cutsceneActive) {
			drawKeyLabelsBacked(getString(0, 19), "", false);
		}
		if (flashAmount > 0) {
			drawFlash();
			flashAmount--;
		}
	}

	/**
	 * Builds once a 5x160 red strip whose alpha falls 255, 204, 153, 102, 51 across its columns.
	 * It is drawn on all four edges: left as is, right mirrored (transform 2), top and bottom
	 * rotated (transforms 5 and 7). Each strip sits flashAmount - 5 pixels in, so at 5 it touches
	 * the edge fully and it slides out as the count drops.
	 */
	private static void drawFlash() {
		if (fadeImage == null) {
			int[] pixels = new int[800];
			for (int row = 0; row < 160; row++) {
				if (row == 0) {
					for (int col = 0; col < 5; col++) {
						pixels[col + row * 5] = (255 - 255 * col / 5 & 0xFF) << 24
								| (255 - 0 * col / 5 & 0xFF) << 16
								| (0 - 0 * col / 5 & 0xFF) << 8
								| 0 - 0 * col / 5 & 0xFF;
					}
				} else {
					System.arraycopy(pixels, 0, pixels, row * 5, 5);
				}
			}
			fadeImage = Image.createRGBImage(pixels, 5, 160, true);
		}
		graphics.drawRegion(fadeImage, 0, 0, 5, 160, 0, flashAmount - 5, 0, 0);
		graphics.drawRegion(fadeImage, 0, 0, 5, 160, 2, 128 - flashAmount, 0, 0);
		graphics.drawRegion(fadeImage, 0, 0, 5, 128, 5, 0, flashAmount - 5, 0);
		graphics.drawRegion(fadeImage, 0, 0, 5, 128, 7, 0, 160 - flashAmount, 0);
	}

	public static final void addScore(int index) {
		levelStats[index]++;
	}

	public static final void resetScore() {
		for (int i = 0; i < 5; i++) {
			levelStats[i] = 0;
		}
	}

	private static void drawResults() {
		// The first frame does all bookkeeping exactly once: totals, save updates and
		// levelIndex++. showNotify never resets this counter, so resuming does not repeat it.
		if (stateTimer == 1) {
			unloadAll();
			// Total = base + (levelStats[0] + levelStats[3]) * per-item score + time bonus. On
			// stage 0 with 10 and 3 items in 150 s, that is 200 + 650 + 150 = 1000.
			int total = baseScores[stageIndex] + levelStats[0]
					* coinScores[stageIndex] + levelStats[3]
					* coinScores[stageIndex];
			int seconds = levelStats[2] / 1000;
			int timeBonus = 0;
			if (seconds < 180) {
				timeBonus = timeBonusHigh[stageIndex];
			} else if (seconds < 300) {
				timeBonus = timeBonusMid[stageIndex];
			} else if (seconds < 600) {
				timeBonus = timeBonusLow[stageIndex];
			}
			int best = total + timeBonus;
			// The best score for this stage and level only ever rises.
			if (best > readShortAt(saveData, 36 + stageIndex * 7 * 2 + levelIndex * 2)) {
				writeShortAt(saveData, 36 + stageIndex * 7 * 2 + levelIndex * 2,
						(short) best);
			}
			// The level's item total is stored for the percentage shown in the level list.
			writeShortAt(saveData, 78 + levelIndex * 2, (short) Actor.bonusTotal);
			int coinsBest;
			// The best item count for this stage and level only ever rises.
			if ((coinsBest = levelStats[3]) > readShortAt(saveData, 92 + stageIndex * 7
					* 2 + levelIndex * 2)) {
				writeShortAt(saveData,
						92 + stageIndex * 7 * 2 + levelIndex * 2,
						(short) coinsBest);
			}
			writeByteAt(saveData, 12 + stageIndex, (byte) savedCoins);
			writeByteAt(saveData, 15 + stageIndex * 7 + levelIndex, (byte) savedBonus);
			// levelIndex moves to the next level. Bytes 3 and 9+stage record where to continue,
			// and byte 6+stage only grows.
			levelIndex++;
			writeByteAt(saveData, 3, stageIndex);
			writeByteAt(saveData, 9 + stageIndex, levelIndex);
			if (readByteAt(saveData, 6 + stageIndex) < levelIndex) {
				writeByteAt(saveData, 6 + stageIndex, levelIndex);
			}
			// Finishing the seventh level unlocks the next stage through save byte 4 or 5.
			if (levelIndex >= 7) {
				if (stageIndex == 0) {
					writeByteAt(saveData, 4, 1);
				} else if (stageIndex == 1) {
					writeByteAt(saveData, 5, 1);
				}
			}
			persistSave(true);
		}

		// Loading the picture takes this frame; drawing starts on the next.
		if (backgroundImage == null) {
			loadTitleImage(1);
			playSongWithLoops(6, 1);
			return;
		}
		graphics.drawImage(backgroundImage, 0, 0, 0);
		sprites[2].drawAnimation(graphics, 17, 0, 0, 0, 0, 0, 0);
		font.palette = 0;

		// Rows appear one every 10 frames, and the total shown grows with them.
		for (int i = 0; i < 4; i++) {
			if (stateTimer > 10 * i) {
				font.drawString(graphics, getString(0, 67 + i), 10, 30 + 12 * i, 6);
			}
		}
		int total = baseScores[stageIndex];
		int coins = levelStats[0];
		if (stateTimer > 0) {
			font.drawString(graphics, new StringBuffer().append("")
					.append(coins).toString(), 118, 30, 10);
			total += coins * coinScores[stageIndex];
		}
		if (stateTimer > 10) {
			int enemies = levelStats[1];
			font.drawString(graphics, new StringBuffer().append("")
					.append(enemies).toString(), 118, 42, 10);
		}
		if (stateTimer > 20) {
			int bonus = levelStats[3];
			font.drawString(
					graphics,
					new StringBuffer().append("")
							.append(bonus).append("/")
							.append(Actor.bonusTotal).toString(), 118, 54, 10);
			total += bonus * coinScores[stageIndex];
		}
		if (stateTimer > 30) {
			int seconds = levelStats[2] / 1000;
			int timeBonus = 0;
			if (seconds < 180) {
				timeBonus = timeBonusHigh[stageIndex];
			} else if (seconds < 300) {
				timeBonus = timeBonusMid[stageIndex];
			} else if (seconds < 600) {
				timeBonus = timeBonusLow[stageIndex];
			}
			// Time is shown as minutes'seconds": 125 s shows 2'05".
			String clock = new StringBuffer()
					.append(seconds / 60).append("'").toString();
			int secs;
			if ((secs = seconds % 60) < 0) {
				secs = -secs;
			}
			if (secs < 10) {
				clock = new StringBuffer().append(clock)
						.append("0").toString();
			}
			font.drawString(graphics,
					new StringBuffer().append(clock).append(secs).append("\"").toString(), 119, 66, 10);
			total += timeBonus;
		}
		font.drawString(graphics, getString(0, 72), 10, 102, 6);
		font.drawString(graphics, new StringBuffer().append("")
				.append(total).toString(), 118, 102, 10);
		// After the last level only one label is shown, because there is no next level to go on
		// to.
		if (levelIndex >= 7) {
			drawKeyLabels(getString(0, 73), "");
		} else {
			drawKeyLabels(getString(0, 73), getString(0, 16));
		}

		// -6 goes to the next level's text screen, and -7 goes to the main menu.
		if (isKeyPressed(262144)) {
			if (levelIndex < 7) {
				stopMusicPlayer();
				setScreen(20);
			}
		} else if (isKeyPressed(131072)) {
			stopMusicPlayer();
			menuIndex = 0;
			setScreen(2);
		}
	}

	/**
	 * value 25 of 50 fills 32 of the 64 pixels and prints 50%; the percentage is hidden on screen
	 * 1.
	 */
	static final void drawProgressBar(int value, int max) {
		graphics.setClip(32, 130, 64, 30);
		graphics.setColor(4737096);
		graphics.fillRect(32, 130, 64, 2);
		if (value > 0) {
			graphics.setColor(16711680);
			graphics.fillRect(32, 130, value * 64 / max, 2);
		}
		if (screenState != 1) {
			font.drawString(
					graphics,
					new StringBuffer().append("")
							.append(value * 100 / max).append("%").toString(), 64, 140, 17);
		}
	}

	/**
	 * Level number and name. The bar follows the 71 loading steps, after which a prompt blinks.
	 */
	private static void drawLevelCard() {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
		font.drawString(graphics, new StringBuffer()
				.append(getString(0, 10)).append(" ").append(levelIndex + 1).toString(), 64, 53, 17);
		font.drawText(graphics, getString(2, 0 + levelIndex), 64, 80, 17);
		if (stateTimer <= 71) {
			drawProgressBar(stateTimer, 71);
			return;
		}
		if (stateTimer % 10 < 5) {
			font.drawString(graphics, getString(0, 9), 64, 130, 17);
		}
	}

	private static void drawLevelIntro() {
		drawLevelCard();
		// loadStep runs one step per frame, driven by stateTimer. From step 71 on it repeats the
		// final setup every frame and returns true, and the first press of 65568 starts play with
		// the checkpoint cleared.
		if (loadStep(stateTimer) && isKeyPressed(65568)) {
			writeShortAt(Actor.checkpointData, 0, (short) 0);
			prepareLevelStart();
			setScreen(8);
		}
		System.gc();
	}

	/**
	 * Main menu (screen 2). On page 2 the selection range is the unlocked level count instead of
	 * the page length.
	 */
	private static void drawMainMenu() {
		int selection;
		if ((selection = readKeyCombo()) == 0) {
			allStagesOpen = !allStagesOpen;
		} else if (selection == 1) {
			Actor.cheatMode = !Actor.cheatMode;
		}

		graphics.setClip(0, 0, 128, 160);
		if (backgroundImage == null) {
			loadTitleImage(1);
		}
		graphics.drawImage(backgroundImage, 0, 0, 0);
		sprites[2].drawAnimation(graphics, 17, 0, 0, 0, 0, 0, 0);
		drawMenuPage(menuPage, 64, 40);
		if (confirmBoxOpen) {
			drawInfoBox(menuPage);
		} else {
			moveMenuSelection(menuPage == 2 ? unlockedLevels : menuOptions[menuPage].length);
		}
		if (musicResumePending) {
			musicResumePending = false;
			playSongWithLoops(0, 1);
		}
		handleMenu(menuPage);
	}

	/**
	 * Saves screen, page and selection, then selects the first entry of whatever is shown next.
	 */
	public static final void pushScreen() {
		stackTop++;
		stackScreens[stackTop] = screenState;
		stackPages[stackTop] = menuPage;
		stackIndexes[stackTop] = menuIndex;
		menuIndex = 0;
	}

	/**
	 * Restores screenState directly instead of through setScreen, so stateTimer and the screen's
	 * entry actions are left untouched. Returning to the level list refreshes its length from save
	 * byte 6+stage.
	 */
	public static final void popScreen() {
		screenState = stackScreens[stackTop];
		menuPage = stackPages[stackTop];
		menuIndex = stackIndexes[stackTop];
		stackTop--;
		if (menuPage == 2 && unlockedLevels < 7) {
			unlockedLevels = readByteAt(saveData, 6 + stageIndex) + 1;
		}
	}

	public static final void clearScreenStack() {
		stackTop = -1;
	}

	private static void handleMenu(int page) {
		// With a confirmation box open, -7 cancels it and -6 carries out the selected entry.
		if (confirmBoxOpen) {
			if (isKeyPressed(131072)) {
				confirmBoxOpen = false;
				stateTimer = 0;
				return;
			}
			if (isKeyPressed(262144)) {
				playSongOnce(10);
				confirmBoxOpen = false;
				if (menuOptions[page][menuIndex] == 8) {
					stopMusicPlayer();
					// Screen 11 makes run leave its loop and destroy the app.
					screenState = 11;
					return;
				}
				if (menuOptions[page][menuIndex] == 12) {
					startLevel(false);
					return;
				}
				if (menuOptions[page][menuIndex] == 0) {
					unloadAll();
					setScreen(2);
					return;
				}
				if (menuOptions[page][menuIndex] == 77) {
					resetSaveData();
					return;
				}
				// Restarting a stage clears its level, coin and bonus bytes and its best item
				// counts, saves, and starts again at level 0.
				if (menuOptions[page][menuIndex] == 28
						|| menuOptions[page][menuIndex] == 29
						|| menuOptions[page][menuIndex] == 30) {
					pushScreen();
					writeByteAt(saveData, 6 + stageIndex, 0);
					writeByteAt(saveData, 9 + stageIndex, 0);
					writeByteAt(saveData, 12 + stageIndex, 0);
					for (int i = 0; i < 7; i++) {
						writeByteAt(saveData, 15 + stageIndex * 7 + i, 0);
						writeShortAt(saveData, 92 + stageIndex * 7 * 2 + i * 2,
								(short) 0);
					}
					persistSave(true);
					goToLevelSelect(0);
					return;
				}
			}
		} else if (isKeyPressed(131072)) {
			// -7 on pages 2 and 4 to 7 goes back. Pages 4 and 5 also save the option and pick page
			// 3 or 0 the same way setScreen(2) does, and page 1 (the pause menu) resumes play.
			if (page == 2 || page == 7 || page == 5 || page == 6
					|| page == 4) {
				popScreen();
				if (page == 5 || page == 4) {
					writeByteAt(saveData, 2, (byte) (optionOn ? 0 : 1));
					persistSave(true);
					if (readByteAt(saveData, 9 + readByteAt(saveData, 3)) != 0
							&& readByteAt(saveData, 9 + readByteAt(saveData, 3)) < 7) {
						menuPage = 3;
					} else {
						menuPage = 0;
						if (page == 4) {
							menuIndex = 0;
						}
					}
					if (page == 5) {
						playSongWithLoops(0, 1);
						return;
					}
				} else if (page == 6) {
					writeByteAt(saveData, 2, (byte) (optionOn ? 0 : 1));
					persistSave(true);
					return;
				}
			} else if (page == 1) {
				setScreen(8);
				resetPlayer();
				return;
			}
		} else if (isKeyPressed(327712)) {
			// In the level list, the selected row becomes the level to play.
			if (page == 2) {
				playSongOnce(10);
				int saved = menuIndex;
				clearInput();
				pushScreen();
				goToLevelSelect(saved);
				return;
			}
			switch (menuOptions[page][menuIndex]) {
			case 0:
				confirmBoxOpen = true;
				return;
			case 1:
				pushScreen();
				menuIndex = 0;
				menuPage = 4;
				openLevelListAfterStage = false;
				return;
			// Continue: stage from save byte 3, level from byte 9+stage.
			case 2:
				pushScreen();
				stageIndex = readByteAt(saveData, 3);
				goToLevelSelect(readByteAt(saveData, 9 + stageIndex));
				return;
			case 3:
				pushScreen();
				menuIndex = 0;
				menuPage = 4;
				openLevelListAfterStage = true;
				return;
			case 4:
				pushScreen();
				menuIndex = 0;
				// Options open as page 6 from the pause menu and page 5 from the main menu.
				menuPage = screenState == 14 ? 6 : 5;
				return;
			case 5:
				pushScreen();
				setScreen(4);
				menuIndex = 0;
				scorePage = 0;
				return;
			case 6:
				pushScreen();
				menuIndex = 0;
				menuPage = 7;
				return;
			case 7:
				pushScreen();
				setScreen(6);
				return;
			case 8:
				confirmBoxOpen = true;
				return;
			case 11:
				setScreen(8);
				return;
			case 12:
				confirmBoxOpen = true;
				return;
			// Toggles sound and music together. Turning them on plays clip 26 as feedback; turning
			// them off stops the player and forgets the current song.
			case 23:
				soundEnabled = !soundEnabled;
				musicEnabled = !musicEnabled;
				stateTimer = 0;
				if (!soundEnabled) {
					stopMusicPlayer();
					currentSongIndex = -1;
					return;
				}
				playSongOnce(26);
				return;
			case 27:
			case 85:
			case 86:
				// Entries 27, 85 and 86 act only when OnlineMenu is available; save byte 0 is set
				// before screen 7 opens.
				if (OnlineMenu.isAvailable()) {
					saveFlagOn(0);
					pushScreen();
					setScreen(7);
					OnlineMenu.showMessage(new StringBuffer()
							.append(getString(0, 25)).append("...").toString(), 0);
				}
				break;
			case 28:
			case 29:
			case 30:
				// The selected row is the stage. Stages 1 and 2 stay closed until save bytes 4 and
				// 5 are set.
				stageIndex = menuIndex;
				if (stageIndex == 1 && readByteAt(saveData, 4) == 0) {
					return;
				}
				if (stageIndex == 2 && readByteAt(saveData, 5) == 0) {
					return;
				}
				// Opened through entry 3, the level list follows, up to the highest level reached plus
				// one (at most 7), or all seven while allStagesOpen is set.
				if (openLevelListAfterStage) {
					if (allStagesOpen) {
						unlockedLevels = 7;
					} else {
						unlockedLevels = readByteAt(saveData, 6 + stageIndex) + 1;
						if (unlockedLevels > 7) {
							unlockedLevels = 7;
						}
					}
					pushScreen();
					menuIndex = 0;
					menuPage = 2;
					return;
				}
				// A stage with saved progress asks for confirmation before starting over.
				if (readByteAt(saveData, 6 + stageIndex) > 0) {
					confirmBoxOpen = true;
					return;
				}
				pushScreen();
				goToLevelSelect(0);
				return;
			case 40:
			case 41:
				// Entries 40 and 41 open drawHelp with the page set equal to the selected row.
				helpPageSet = menuIndex;
				pushScreen();
				setScreen(5);
				menuIndex = 0;
				return;
			case 77:
				confirmBoxOpen = true;
				return;
			case 82:
				optionOn = !optionOn;
				stateTimer = 0;
				return;
			default:
				break;
			}
		}
	}

	/**
	 * Sets the level and opens screen 20, the scrolling text for that level; -6 there goes on to
	 * loading.
	 */
	static final void goToLevelSelect(int index) {
		backgroundImage = null;
		overlayImage = null;
		levelIndex = index;
		stopMusicPlayer();
		setScreen(20);
	}

	/**
	 * First paint: allocates the sprite slots, initialises OnlineMenu for the 128x160 screen, and
	 * replaces entry 27 on pages 0 and 3 with 85 or 86 according to OnlineMenu.getVariant(). The new
	 * value is both the label string and the action.
	 */
	private static void initialize() throws Exception {
		sprites = new Animation[42];
		OnlineMenu.init(GloftPOPZ.instance, GloftPOPZ.display, 128, 160);
		if (OnlineMenu.getVariant() == 0) {
			menuOptions[0][2] = 85;
			menuOptions[3][3] = 85;
		} else if (OnlineMenu.getVariant() == 1) {
			menuOptions[0][2] = 86;
			menuOptions[3][3] = 86;
		}
		setScreen(1);
	}

	/**
	 * HUD actors of type -100 share the interface sprite. hudScoreBox starts at x 174, past the
	 * 128-pixel screen, and drawStatusBars moves it to 98 while the companion is controlled.
	 */
	private static void createHudObjects() {
		hudSprite = null;
		hudSprite = new Actor();
		hudSprite.type = -100;
		hudSprite.sprite = sprites[2];
		hudSprite.setAnim(7);
		hudSprite.posX = 0;
		hudSprite.posY = 0;
		hudBar = null;
		hudBar = new Actor();
		hudBar.type = -100;
		hudBar.sprite = sprites[2];
		hudBar.setAnim(8);
		hudBar.posX = 40;
		hudBar.posY = 0;
		hudScoreBox = null;
		hudScoreBox = new Actor();
		hudScoreBox.type = -100;
		hudScoreBox.sprite = sprites[2];
		hudScoreBox.setAnim(14);
		hudScoreBox.posX = 174;
		hudScoreBox.posY = 132;
		hudTimerBox = null;
		hudTimerBox = new Actor();
		hudTimerBox.type = -100;
		hudTimerBox.sprite = sprites[2];
		hudTimerBox.setAnim(13);
		hudTimerBox.posX = 64;
		hudTimerBox.posY = 99;
		createEffectActor();
	}

	private static void drawBanner() {
		// Only positive counts decrease, so the text stays while the count is negative.
		if (toastText != null && toastTicks != 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 120, 128, 40);
			font.drawText(graphics, toastText, 64, 122, 17);
			if (toastTicks > 0) {
				toastTicks--;
			}
			if (toastTicks == 0) {
				toastText = null;
			}
		}
	}

	private static void drawStatusBars() {
		int offsetY = 0;
		graphics.setClip(0, 0, 128, 160);

		boolean companionBar;
		if (announceTicks > 0) {
			// At tick 27 the banner text starts at x 244 and moves 30 pixels left per frame
			// outside ticks 7 to 20, crossing the screen.
			if (announceTicks == 27) {
				announceX = 244;
			}
			// Tick 7 is held until the key below, so the banner waits for the player.
			if (announceTicks != 7) {
				announceTicks--;
			}
			if (Actor.controllingCompanion) {
				hudBar.setAnim(9);
				if (announceTicks > 7) {
					hudScoreBox.posX -= 4;
				}
			} else {
				hudBar.setAnim(8);
				if (announceTicks > 7) {
					hudScoreBox.posX += 4;
				}
			}
			drawRectFrame(0, 55, 128, 30);
			if (announceTicks > 20 || announceTicks < 7) {
				announceX -= 30;
			}
			font.drawString(graphics, getString(0, Actor.controllingCompanion ? 74 : 75),
					announceX, 63, 17);

			if (announceTicks <= 20 && announceTicks >= 7
					&& stateTimer % 4 != 0) {
				font.palette = 2;
				font.drawString(graphics, getString(0, 33), 64, 95, 128, 0, 0,
						17, 0);
				font.palette = 0;
			}

			if (announceTicks == 17) {
				if (Actor.controllingCompanion) {
					hudSprite.setAnim(12);
				} else {
					hudSprite.setAnim(7);
				}
			}
			// Vertical HUD offset: ticks 27 to 18 move it up by 5 per tick, to -45; ticks 17 to 8
			// bring it back from -50; from tick 7 on it is 0.
			if (announceTicks > 17) {
				offsetY = (announceTicks - 27) * 5;
			} else if (announceTicks > 7) {
				offsetY = (announceTicks - 7) * -5;
			} else {
				offsetY = 0;
			}
			// A press after tick 22 jumps to tick 6 and snaps the HUD to its final form.
			if (announceTicks < 22 && isKeyPressed(65568)) {
				if (announceTicks >= 6) {
					announceTicks = 6;
				}
				if (Actor.controllingCompanion) {
					hudScoreBox.posX = 98;
					hudScoreBox.posY = 132;
					hudSprite.setAnim(12);
				} else {
					hudSprite.setAnim(7);
				}
			}
			// The previous character's bar is shown until tick 17.
			if (announceTicks >= 17) {
				companionBar = !Actor.controllingCompanion;
			} else {
				companionBar = Actor.controllingCompanion;
			}
		} else {
			companionBar = Actor.controllingCompanion;
			if (Actor.controllingCompanion) {
				hudScoreBox.posX = 98;
				hudScoreBox.posY = 132;
			} else {
				hudScoreBox.posX = 174;
				hudScoreBox.posY = 132;
			}
		}

		// The offset is applied only around this paint, so hudSprite keeps its rest position.
		hudSprite.posY += offsetY;
		hudSprite.paint(0, 0);
		hudSprite.advanceFrame();
		hudSprite.posY -= offsetY;
		hudScoreBox.paint(0, 0);
		hudScoreBox.advanceFrame();
		if (companionBar) {
			graphics.setColor(0);
			graphics.fillRect(38, 11 + offsetY, 41, 4);
			// Companion bar width is health*41/150, at least 1 pixel while alive: 75 health gives
			// 20.
			int width;
			if (companion.health <= 0) {
				width = 0;
			} else {
				width = companion.health * 41 / 150 == 0 ? 1 : companion.health * 41
						/ 150;
			}
			graphics.setColor(15289387);
			graphics.fillRect(38, 11 + offsetY, width, 1);
			graphics.setColor(16751710);
			graphics.fillRect(38, 11 + offsetY + 1, width, 1);
			graphics.setColor(9188641);
			graphics.fillRect(38, 11 + offsetY + 2, width, 1);
			graphics.setColor(14896935);
			graphics.fillRect(38, 11 + offsetY + 3, width, 1);
		} else {
			graphics.setColor(0);
			graphics.fillRect(34, 8 + offsetY, barMaxWidth, 4);
			// During a gain the bar grows from 12 below the current health towards it as
			// gainAnimTicks counts down.
			if (gainAnimTicks > 0) {
				graphics.setColor(15289387);
				graphics.fillRect(34, 8 + offsetY,
						(player.health + 12 - gainAnimTicks) * barScale / barMaxWidth,
						1);
				graphics.setColor(16751710);
				graphics.fillRect(34, 8 + offsetY + 1,
						(player.health + 12 - gainAnimTicks) * barScale / barMaxWidth,
						1);
				graphics.setColor(9188641);
				graphics.fillRect(34, 8 + offsetY + 2,
						(player.health + 12 - gainAnimTicks) * barScale / barMaxWidth,
						1);
				graphics.setColor(14896935);
				graphics.fillRect(34, 8 + offsetY + 3,
						(player.health + 12 - gainAnimTicks) * barScale / barMaxWidth,
						1);
				gainAnimTicks--;
			} else if (lossAnimTicks > 0) {
				graphics.setColor(15289387);
				graphics.fillRect(34, 8 + offsetY,
						(player.health - lossAnimTicks) * barScale / barMaxWidth, 1);
				graphics.setColor(16751710);
				graphics.fillRect(34, 8 + offsetY + 1,
						(player.health - lossAnimTicks) * barScale / barMaxWidth, 1);
				graphics.setColor(9188641);
				graphics.fillRect(34, 8 + offsetY + 2,
						(player.health - lossAnimTicks) * barScale / barMaxWidth, 1);
				graphics.setColor(14896935);
				graphics.fillRect(34, 8 + offsetY + 3,
						(player.health - lossAnimTicks) * barScale / barMaxWidth, 1);
				lossAnimTicks--;
			} else {
				// Width is health*barScale/barMaxWidth, at least 1 pixel while alive; with both at
				// 81, 40 health gives 40 pixels.
				int width;
				if (player.health <= 0) {
					width = 0;
				} else {
					width = player.health * barScale / barMaxWidth == 0 ? 1
							: player.health * barScale / barMaxWidth;
				}
				graphics.setColor(15289387);
				graphics.fillRect(34, 8 + offsetY, width, 1);
				graphics.setColor(16751710);
				graphics.fillRect(34, 8 + offsetY + 1, width, 1);
				graphics.setColor(9188641);
				graphics.fillRect(34, 8 + offsetY + 2, width, 1);
				graphics.setColor(14896935);
				graphics.fillRect(34, 8 + offsetY + 3, width, 1);
			}
		}
		drawBanner();

		if (drawFooter) {
			sprites[2].drawFrame(graphics, 15, 12, 158, 0, 0, 0);
		}
		graphics.setClip(0, 0, 128, 160);
		// levelStats[3] is shown at the top right and moves with the HUD offset.
		font.drawString(graphics, new StringBuffer().append("")
				.append(levelStats[3]).toString(), 113, 14 + offsetY,
				20);
	}

	private static void createEffectActor() {
		effectActor = new Actor();
		effectActor.sprite = getSprite(6);
	}

	/**
	 * Screen 17 sequence with effectActor at the view centre. States 0 to 2 chain to the next
	 * animation, states 3 to 5 return to play when done, and states 6 to 8 grow the health bar.
	 */
	private static void updateTransition() {
		effectActor.posX = 64 + cameraX;
		effectActor.posY = 80 + cameraY;
		effectActor.draw();
		switch (effectActor.state) {
		case 0:
		case 1:
		case 2:
			if (effectActor.isAnimDone()) {
				effectActor.setAnim(6 + upgradeStep);
				upgradeStep++;
				return;
			}
			break;
		case 3:
		case 4:
		case 5:
			if (effectActor.isAnimDone()) {
				setScreen(8);
			}
			break;
		case 6:
		case 7:
		case 8:
			if (effectActor.isAnimDone()) {
				// After the third step the cap grows by 12, but only while it is 93 or less, so it
				// never passes 105; a 12-frame gain then starts.
				if (upgradeStep == 3) {
					if (barMaxWidth <= 93) {
						barMaxWidth += 12;
						gainAnimTicks = 12;
					}
					upgradeStep = 88;
					return;
				}
				// Draws lines from the actor to the moving end of the bar until the gain ends,
				// then fills health up to the new cap.
				if (upgradeStep == 88) {
					graphics.setColor(16305415);
					graphics.drawLine(effectActor.rect[0] - cameraX,
							effectActor.rect[1] - cameraY, 32
							+ (player.health + 12 - gainAnimTicks) * barScale
							/ barMaxWidth, 10);
					graphics.setColor(15963916);
					graphics.drawLine(effectActor.rect[0] - 1 - cameraX,
							effectActor.rect[1] - cameraY, 31
							+ (player.health + 12 - gainAnimTicks) * barScale
							/ barMaxWidth, 10);
					graphics.drawLine(effectActor.rect[0] + 1 - cameraX,
							effectActor.rect[1] - cameraY, 33
							+ (player.health + 12 - gainAnimTicks) * barScale
							/ barMaxWidth, 10);
					if (gainAnimTicks <= 0) {
						player.health = barMaxWidth;
						upgradeStep = 0;
						return;
					}
					barScale++;
					return;
				}
				effectActor.setAnim(3 + upgradeStep);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Type 18 gets a 30x3 bar 40 pixels above it; types 38 and 50 get a 100x5 bar near the bottom.
	 * Fill is health*w/max, so 50 of 200 on w 100 gives 25. Above half health it is green; at or
	 * below half it blinks between two colours every 4 frames.
	 */
	private static void drawHealthBar(Actor actor) {
		int x = 0, w = 0, h = 0, maxVal = 0, y = 0;
		if (actor.type == 18) {
			w = 30;
			h = 3;
			x = actor.posX - cameraX - 15;
			maxVal = Actor.guardMaxHealth[stageIndex];
			y = actor.posY - 40 - cameraY;
		} else {
			if (actor.type == 26) {
				return;
			}
			if (actor.type == 38) {
				w = 100;
				h = 5;
				x = 14;
				if (actor.variant == 0) {
					maxVal = Actor.bossMaxHealth[stageIndex];
				} else {
					maxVal = Actor.bossAltMaxHealth[stageIndex];
				}
				y = 135;
			} else if (actor.type == 50) {
				w = 100;
				h = 5;
				x = 14;
				maxVal = Actor.finalBossMaxHealth[stageIndex];
				y = 135;
			}
		}
		graphics.setColor(16777215);
		graphics.drawRect(x, y, w + 1, h);
		int fill = actor.health * w / maxVal;
		if (actor.health > maxVal >> 1) {
			graphics.setColor(65280);
		} else {
			graphics.setColor(stateTimer / 4 % 2 == 0 ? 8978312 : 16746632);
		}
		graphics.fillRect(x + 1, y + 1, fill, h - 1);
	}

	/**
	 * Three loading steps for the tile sets: read both from /11, close the file, then apply the
	 * palettes from levelTilePalettes.
	 */
	private static void loadStage(int step) throws Exception {
		if (step == 0) {
			openResource("/11");
			tileSheets[0] = loadSprite(levelTileSets[levelIndex * 3 + 0]);
			tileSheets[1] = loadSprite(levelTileSets[levelIndex * 3 + 1]);
		} else if (step == 1) {
			tilesDirtyAll = true;
			closeResource();
		} else if (step == 2) {
			byte palette0 = levelTilePalettes[levelIndex * 3 + 0];
			tileSheets[0].palette = palette0;
			tileSheets[0].loadPalette(palette0, 0, -1, -1);
			tileSheets[0].freeData();
			byte palette1 = levelTilePalettes[levelIndex * 3 + 1];
			tileSheets[1].palette = palette1;
			tileSheets[1].loadPalette(palette1, 0, -1, -1);
			tileSheets[1].freeData();
		}
		System.gc();
	}

	private static void collectGarbage() {
		System.gc();
	}

	/**
	 * Created once and reused across levels; every call marks the whole buffer for redraw.
	 */
	private static void createOffscreenBuffer() {
		if (offscreenImage == null) {
			offscreenImage = Image.createImage(144, 180);
		}
		if (offscreenGraphics == null) {
			offscreenGraphics = offscreenImage.getGraphics();
		}
		tilesDirtyAll = true;
	}

	// Redraws only the tile columns and rows that scrolled into the wrapping buffer.
	private static void renderMapTiles(int x, int y) {
		// Subtracting 12 before dividing makes the division round down for negative y, so -5 gives
		// row -1 as floor would.
		if (y < 0) {
			y -= 12;
		}
		int tileLeft;
		int drawLeft = tileLeft = x / 12;
		int tileRight;
		int drawRight = tileRight = (x + 128 - 1) / 12;
		int tileTop = y / 12;
		int tileBottom = (y + 160 - 1) / 12;
		if (y < 0) {
			y += 12;
		}
		// The ranges are clamped into the map; drawLeft and drawRight are the column span the
		// vertical pass will fill.
		if (tileLeft < 0) {
			tileLeft = 0;
			drawLeft = 0;
		} else if (tileLeft > tileColumns - 1) {
			drawLeft = tileLeft = tileColumns - 1;
		}
		if (tileTop < 0) {
			tileTop = 0;
		} else if (tileTop > tileRows - 1) {
			tileTop = tileRows - 1;
		}

		// On a horizontal move, if the new column range overlaps the old one, only the newly
		// entered columns are drawn, and drawLeft or drawRight narrows to the old span so the
		// vertical pass does not redo them. With no overlap everything is redrawn.
		if (!tilesDirtyAll
				&& (tileLeft != dirtyLeft || tileRight != dirtyRight)) {
			if (tileRight >= dirtyLeft && tileLeft <= dirtyRight) {
				if (tileLeft < dirtyLeft) {
					drawLeft = dirtyLeft;
					drawTileRange(tileLeft, tileTop, dirtyLeft - 1, tileBottom);
				} else if (tileRight > dirtyRight) {
					drawRight = dirtyRight;
					drawTileRange(dirtyRight + 1, tileTop, tileRight, tileBottom);
				}
			} else {
				tilesDirtyAll = true;
			}
		}

		// On a vertical move, only the newly entered rows are drawn across the remaining columns;
		// with no overlap everything is redrawn.
		if (!tilesDirtyAll && (tileTop != dirtyTop || tileBottom != dirtyBottom)) {
			if (tileBottom >= dirtyTop && tileTop <= dirtyBottom) {
				if (tileTop < dirtyTop) {
					drawTileRange(drawLeft, tileTop, drawRight, dirtyTop - 1);
				} else if (tileBottom > dirtyBottom) {
					drawTileRange(drawLeft, dirtyBottom + 1, drawRight, tileBottom);
				}
			} else {
				tilesDirtyAll = true;
			}
		}

		if (tilesDirtyAll) {
			tilesDirtyAll = false;
			drawTileRange(tileLeft, tileTop, tileRight, tileBottom);
		}

		// Remembers what the ring now holds for the next call.
		dirtyLeft = tileLeft;
		dirtyTop = tileTop;
		dirtyRight = tileRight;
		dirtyBottom = tileBottom;
		renderTileView(x, y);
	}

	/**
	 * Each map tile goes to its ring cell: tile (13, 16) lands in cell (1, 1) at pixel (12, 12).
	 */
	private static void drawTileRange(int left, int top, int right, int bottom) {
		offscreenGraphics.setClip(0, 0, 144, 180);
		for (int ty = top; ty <= bottom; ty++) {
			int row = ty % 15;
			for (int tx = left; tx <= right; tx++) {
				int col = tx % 12;
				drawTile(offscreenGraphics, col * 12, row * 12, tx + ty * tileColumns);
			}
		}
	}

	/**
	 * Copies the 128x160 window starting at (x mod 144, y mod 180) out of the ring, split into up
	 * to four pieces where it wraps. For x 100, ring columns 100 to 143 go to screen 0 to 43, and
	 * columns 0 to 83 go to 44 to 127.
	 */
	private static void renderTileView(int x, int y) {
		// Screen 9 shows the level card instead of the map.
		if (screenState == 9) {
			return;
		}
		// Brings a negative y into the 0 to 179 range before taking the ring offset.
		if (y < 0) {
			y = y % 180 + 180;
		}
		int sx = x % 144;
		int sy = y % 180;
		int ex = (x + 128) % 144;
		int ey = (y + 160) % 180;
		if (ex > sx) {
			if (ey > sy) {
				drawTileBlit(sx, sy, 128, 160, 0, 0);
				return;
			}
			drawTileBlit(sx, sy, 128, 160 - ey, 0, 0);
			drawTileBlit(sx, 0, 128, ey, 0, 160 - ey);
			return;
		}
		if (ey > sy) {
			drawTileBlit(sx, sy, 128 - ex, 160, 0, 0);
			drawTileBlit(0, sy, ex, 160, 128 - ex, 0);
			return;
		}
		drawTileBlit(sx, sy, 128 - ex, 160 - ey, 0, 0);
		drawTileBlit(sx, 0, 128 - ex, ey, 0, 160 - ey);
		drawTileBlit(0, sy, ex, 160 - ey, 128 - ex, 0);
		drawTileBlit(0, 0, ex, ey, 128 - ex, 160 - ey);
	}

	/**
	 * Clips to the destination piece and draws the whole buffer shifted so that source (sx, sy)
	 * lands at (dx, dy).
	 */
	private static void drawTileBlit(int sx, int sy, int w, int h, int dx, int dy) {
		setClip(dx, dy, w, h);
		graphics.drawImage(offscreenImage, dx - sx, dy - sy, 0);
	}

	/**
	 * Layer 1 is drawn first and layer 0 over it; 255 marks an empty cell. The attribute pair for
	 * cell 5 is bits 4 and 5 of byte 1: bit 4 gives transform 1 and bit 5 adds transform 2. An
	 * index outside layer 1's data ends the call before layer 0 is tried.
	 */
	private static void drawTile(Graphics g, int x, int y, int index) {
		for (int layer = 1; layer >= 0; layer--) {
			if (index < 0 || index >= tileImageData[layer].length) {
				return;
			}
			if ((tileImageData[layer][index] & 0xFF) != 255) {
				int transform = 0;
				int frame = tileImageData[layer][index] & 0xFF;
				int shift;
				if ((shift = (tileAttrData[layer][index >> 2] & 0xFF) >> (3 - (index & 3) << 1) & 3) != 0) {
					if ((shift & 1) != 0) {
						transform = 1;
					}
					if ((shift & 2) != 0) {
						transform |= 2;
					}
				}
				tileSheets[layer].drawFrame(g, frame, x, y, transform);
			}
		}
	}

	/**
	 * Reuses a freed slot when there is one, otherwise appends. Once all 200 slots are used the
	 * actor is not stored. -98 marks an actor without a save record.
	 */
	public static final void addObject(Actor actor) {
		actor.saveSlot = -98;
		if (freeSlotCount > 0) {
			objects[freeSlots[--freeSlotCount]] = actor;
			return;
		}
		if (objectCount >= maxObjects) {
			return;
		}
		objects[objectCount++] = actor;
	}

	/**
	 * Marks the actor's save flag with -99, releases it and frees its slot; objectCount stays the
	 * same.
	 */
	public static final void removeObject(Actor actor) {
		if (actor == null) {
			return;
		}
		for (int i = 0; i < objectCount; i++) {
			if (objects[i] == actor) {
				if (actor.saveSlot != -98) {
					objectSaveFlags[actor.saveSlot] = -99;
				}
				objects[i].release();
				objects[i] = null;
				freeSlots[freeSlotCount++] = i;
				return;
			}
		}
	}

	/**
	 * Checks the player first, then the pool; returns null when no actor has the id.
	 */
	public static final Actor findObjectById(int id) {
		if (player != null && player.id == id) {
			return player;
		}
		for (int i = 0; i < objectCount; i++) {
			if (objects[i] != null && objects[i].id == id) {
				return objects[i];
			}
		}
		return null;
	}

	/**
	 * Actors beyond the tenth are not stored.
	 */
	public static final void addOverlay(Actor actor) {
		if (overlayCount >= maxOverlays) {
			return;
		}
		overlays[overlayCount++] = actor;
	}

	public static final void clearOverlays() {
		for (int i = 0; i < overlayCount; i++) {
			overlays[i] = null;
		}
		overlayCount = 0;
	}

	public static final Actor findOverlayById(int id) {
		for (int i = 0; i < overlayCount; i++) {
			if (overlays[i] != null && overlays[i].id == id) {
				return overlays[i];
			}
		}
		return null;
	}

	/**
	 * Writes the 14-byte record for the slot; positions are kept as shorts.
	 */
	public static final void saveObject(Actor actor, int slot) {
		objectSaveData[slot * 14] = (byte) actor.state;
		objectSaveData[slot * 14 + 1] = (byte) actor.frame;
		writeShortAt(objectSaveData, slot * 14 + 2,
				(short) actor.posX);
		writeShortAt(objectSaveData, slot * 14 + 4,
				(short) actor.posY);
		writeIntAt(objectSaveData, slot * 14 + 6, actor.storedValue);
		writeIntAt(objectSaveData, slot * 14 + 10, actor.flags);
	}

	public static final void loadObject(Actor actor, int slot) {
		actor.state = objectSaveData[slot * 14];
		actor.frame = objectSaveData[slot * 14 + 1];
		actor.posX = readShortAt(objectSaveData,
				slot * 14 + 2);
		actor.posY = readShortAt(objectSaveData,
				slot * 14 + 4);
		actor.storedValue = readIntAt(objectSaveData,
				slot * 14 + 6);
		actor.flags = readIntAt(objectSaveData,
				slot * 14 + 10);
	}

	private static void loadLevel(boolean restore) {
		Actor.loadCounter = 0;
		// From a checkpoint, the coin and bonus bytes come from the checkpoint record; otherwise
		// they come from the save.
		if (restore && readShortAt(Actor.checkpointData, 0) != 0) {
			savedCoins = readByteAt(Actor.checkpointData, 14);
			savedBonus = readByteAt(Actor.checkpointData, 15);
		} else {
			savedCoins = readByteAt(saveData, 12 + stageIndex);
			savedBonus = readByteAt(saveData, 15 + stageIndex * 7 + levelIndex);
		}
		short[] record = new short[20];
		int pos = 0;
		Actor.resetLevelState();
		Actor.pickupCount = 0;
		// A fresh load clears all snapshot flags and both saved slots.
		if (!restore) {
			Actor.resetSavedState();
			for (int i = 0; i < maxObjects; i++) {
				objectSaveFlags[i] = 0;
			}
			savedSlotA = -1;
			savedSlotB = -1;
		}
		int slot = 0;
		Actor.bonusTotal = 0;
		// Reads each record (count byte, then little-endian shorts) and skips those
		// Actor.skipRecord rejects.
		while (pos < levelData.length) {
			byte count = levelData[pos++];
			for (int i = 0; i < count; i++) {
				record[i] = (short) ((levelData[pos++] & 0xFF) + (levelData[pos++] << 8));
			}
			if (Actor.skipRecord(record, restore)) {
				continue;
			}
			Actor actor;
			// Every accepted non-player record takes the next save slot in file order, so
			// reloading the same file gives the same slots.
			if ((actor = new Actor(record)).type != 0) {
				actor.saveSlot = slot++;
				// On restore, each actor takes its snapshot; a state byte of -99 leaves it out,
				// and type 30 has storedValue cleared. Otherwise a fresh snapshot is taken, and a
				// type-49 actor whose saved storedValue was nonzero keeps it as 1 with flag 0x10.
				if (restore && actor.type != 49) {
					if (objectSaveData[(slot - 1) * 14] == -99) {
						continue;
					}
					loadObject(actor, slot - 1);
					if (actor.type == 30) {
						actor.storedValue = 0;
					}
				} else {
					if (actor.type == 49 && restore
							&& readIntAt(objectSaveData, (slot - 1) * 14 + 6) != 0) {
						actor.storedValue = 1;
						actor.flags |= 0x10;
					}
					saveObject(actor, slot - 1);
				}
			}
			// The first type-0 record becomes the player, which is never put in the pool.
			if (actor.type == 0) {
				if (player == null) {
					player = actor;
				}
				continue;
			}
			if (actor.type == 2 && companion == null) {
				companion = actor;
			}
			addObject(actor);
			objects[objectCount - 1].saveSlot = slot - 1;
		}
	}

	/**
	 * Releases all objects, empties the pool and restores any trigger-border tiles.
	 */
	public static final void unloadLevel() {
		for (int i = 0; i < objectCount; i++) {
			if (objects[i] != null) {
				objects[i].release();
				objects[i] = null;
			}
		}
		objectCount = 0;
		freeSlotCount = 0;
		player = null;
		companion = null;
		activeTrigger = null;
		toastText = null;
		flushTileUpdates();
	}

	/**
	 * The font is entry 0 of /1, prepared with palettes 0 and 1.
	 */
	private static void loadCoreResources() throws Exception {
		openResource("/1");
		font = loadSprite(0);
		font.palette = 0;
		font.loadPalette(0, 0, -1, -1);
		font.loadPalette(1, 0, -1, -1);
		closeResource();
	}

	/**
	 * Entry 0 of the level file holds the object records and entry 10 the scripts parsed by
	 * loadScripts.
	 */
	private static void loadStageResources(int index) throws Exception {
		openResource(resourceNames[index]);
		byte[] level = readResourceBytes(0);
		byte[] scripts = readResourceBytes(10);
		closeResource();
		levelData = level;
		loadScripts(scripts);
	}

	/**
	 * Marks each sprite index that Actor.spriteIndexByType gives for a record's first value, which
	 * is its type.
	 */
	private static void loadSpriteFlags() {
		for (int i = 0; i < 42; i++) {
			resourceLoaded[i] = 0;
		}
		short[] record = new short[20];
		int pos = 0;
		while (pos < levelData.length) {
			byte count = levelData[pos++];
			for (int i = 0; i < count; i++) {
				record[i] = (short) ((levelData[pos++] & 0xFF) + (levelData[pos++] << 8));
			}
			if (record[0] < Actor.spriteIndexByType.length && Actor.spriteIndexByType[record[0]] != -1) {
				resourceLoaded[Actor.spriteIndexByType[record[0]]] = 1;
			}
		}
	}

	public static final void releaseSprites() {
		for (int i = 0; i < spriteReleaseList.length; i++) {
			if (sprites[spriteReleaseList[i]] != null) {
				sprites[spriteReleaseList[i]].freeData();
				sprites[spriteReleaseList[i]] = null;
			}
		}
		System.gc();
	}

	private static boolean loadStep(int step) {
		int index;
		System.gc();
		try {
			// Step 1 loads text tables 3 and 4+level.
			if (step == 1) {
				stringTables[1] = null;
				openResource("/10");
				loadStringTable(3);
				loadStringTable(4 + levelIndex);
				closeResource();
			} else if (step == 2) {
				createOffscreenBuffer();
			} else if (step == 3) {
				// Step 3 loads the tile layout.
				loadStageLayout(levelIndex);
			} else if (step < 8) {
				// Steps 4 to 7 run loadStage steps 0 to 3; step 3 there only collects garbage.
				loadStage(step - 4);
			} else if (step == 8) {
				loadStageResources(levelIndex);
			} else if (step == 9) {
				// Step 9 opens /2 and leaves it open for the sprite steps; step 59 closes it.
				openResource("/2");
				loadSpriteFlags();
			} else if (step < 52) {
				// Steps 10 to 51 each load sprite step-10 if the level uses it, one per frame.
				if ((index = step - 10) != -1 && resourceLoaded[index] == 1) {
					sprites[index] = loadSprite(index);
				}
			} else if (step == 52 || step == 53 || step == 54) {

			} else if (step == 55) {
				sprites[6] = loadSprite(6);
			} else if (step == 56 || step == 57) {

			} else if (step == 58) {
				sprites[12] = loadSprite(12);
			} else if (step == 59) {
				closeResource();
			} else if (step == 60) {
				// Steps 60 to 68 apply palettes, some only on the levels that use those sprites.
				if (sprites[1] != null) {
					sprites[1].loadPalette(0, 0, -1, -1);
					sprites[1].freeData();
				}
			} else if (step == 61) {
				if (sprites[8] != null) {
					sprites[8].loadPalette(0, 0, -1, -1);
					sprites[8].freeData();
				}
			} else if (step == 62) {
				if (sprites[0] != null) {
					sprites[0].loadPalette(0, 0, -1, -1);
					sprites[0].freeData();
				}
			} else if (step == 63) {
				if (sprites[40] != null && (levelIndex == 5 || levelIndex == 6)) {
					sprites[40].loadPalette(0, 0, -1, -1);
					sprites[40].freeData();
				}
				if (sprites[33] != null && levelIndex == 1) {
					sprites[33].loadPalette(0, 0, -1, -1);
					sprites[33].freeData();
				}
			} else if (step == 64) {
				sprites[12].loadPalette(0, 0, -1, -1);
				sprites[12].freeData();
				if (sprites[17] != null
						&& (levelIndex == 2 || levelIndex == 4 || levelIndex == 6)) {
					sprites[17].loadPalette(0, 0, -1, -1);
					sprites[17].freeData();
				}
			} else if (step == 65 || step == 66) {

			} else if (step == 67) {
				if (sprites[27] != null && (levelIndex == 5 || levelIndex == 6)) {
					sprites[27].loadPalette(0, 0, -1, -1);
					sprites[27].freeData();
				}
			} else if (step == 68) {
				if (sprites[29] != null && (levelIndex == 5 || levelIndex == 6)) {
					sprites[29].loadPalette(0, 0, -1, -1);
					sprites[29].freeData();
				}
			} else if (step == 70) {
				// Step 70 builds the level objects; step 69 does nothing.
				loadLevel(false);
				closeResource();
			} else if (step >= 71) {
				// Every step from 71 on sets up camera and HUD and reports the load complete.
				resetCamera();
				createHudObjects();
				updateCamera(flagUpdate);
				renderMapTiles(cameraX, cameraY);
				return true;
			}
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Drops everything tied to a level. sprites[2] stays because the menus keep drawing with it,
	 * and string tables 4 to 10 are cleared.
	 */
	private static void unloadAll() {
		unloadLevel();
		levelData = null;
		spareActor = null;
		Actor.resetLevelState();
		clearScripts();
		collectGarbage();
		closeTileBuffers();
		Actor.targetEnemy = null;
		activeTrigger = null;
		pendingY = 0;
		pendingX = 0;
		exitMode = 0;
		minViewX = 0;
		maxViewX = 0;
		minViewY = 0;
		maxViewY = 0;
		Actor.eventActive = false;
		Actor.eventX = 0;
		Actor.eventY = 0;
		Actor.eventWidth = 0;
		Actor.eventHeight = 0;
		tileSheets[0] = null;
		tileSheets[1] = null;
		if (hudSprite != null) {
			hudSprite.sprite = null;
			hudSprite = null;
		}
		if (spareActor != null) {
			spareActor.sprite = null;
			spareActor = null;
		}
		for (int i = 0; i < 42; i++) {
			if (sprites[i] != null && i != 2) {
				sprites[i] = null;
			}
		}
		scrollDx = 0;
		scrollDy = 0;
		for (int i = 0; i < maxObjects; i++) {
			if (drawOrder[i] != null) {
				drawOrder[i].sprite = null;
				drawOrder[i] = null;
			}
		}
		for (int i = 4; i < 11; i++) {
			releaseStringTable(i);
		}
		if (cameraSubject != null) {
			cameraSubject.sprite = null;
		}
		cameraSubject = null;
		effectActor = null;
		Actor.controllingCompanion = false;
		announceTicks = 0;
		focusActor = null;
		System.gc();
	}

	private static void startLevel(boolean restore) {
		Actor.levelEnded = false;
		Actor.controllingCompanion = false;
		Actor.finishPending = false;
		stopMusicPlayer();
		unloadLevel();
		loadLevel(restore);
		// A restart puts the player at the checkpoint position and facing with the saved counters
		// (time stored in seconds), or resets the counters when there is no checkpoint. Either way
		// levelStats[1] gets one added.
		if (restore) {
			short saved;
			if ((saved = readShortAt(Actor.checkpointData, 0)) != 0) {
				player.posX = readShortAt(Actor.checkpointData, 2);
				player.posY = readShortAt(Actor.checkpointData, 4);
				player.resetState();
				player.setAnim(0);
				player.facingLeft = readShortAt(Actor.checkpointData, 6) == 1;
				levelStats[0] = readShortAt(Actor.checkpointData, 8);
				levelStats[3] = readShortAt(Actor.checkpointData, 10);
				levelStats[2] = readShortAt(Actor.checkpointData, 12) * 1000;
			} else {
				resetScore();
			}
			addScore(1);
		} else {
			// A fresh start clears the counters and the checkpoint marker.
			resetScore();
			writeShortAt(Actor.checkpointData, 0, (short) 0);
		}
		prepareLevelStart();
		// prepareLevelStart starts the transition counter; a restart cancels it so keys work at
		// once.
		if (restore) {
			transitionTicks = -1;
		}
		Actor.eventActive = false;
		Actor.eventX = 0;
		Actor.eventY = 0;
		Actor.eventWidth = 0;
		Actor.eventHeight = 0;
		minViewX = 0;
		maxViewX = 0;
		minViewY = 0;
		maxViewY = 0;
		resetScripts();
		resetCamera();
		createHudObjects();
		flashAmount = 0;
		shakeAmount = 0;
		Actor.targetEnemy = null;
		activeTrigger = null;
		pendingY = 0;
		pendingX = 0;
		exitMode = 0;
		announceTicks = 0;
		focusActor = null;
		setScreen(8);
		resetPlayer();
	}

	/**
	 * savedCoins 7 gives a cap of 57 + 24 = 81 and upgradeStep 1; health starts full.
	 */
	static final void prepareLevelStart() {
		barMaxWidth = (byte) (57 + 12 * (savedCoins / 3));
		barScale = barMaxWidth;
		upgradeStep = savedCoins % 3;
		player.health = barMaxWidth;
		gainAnimTicks = 0;
		lossAnimTicks = 0;
		transitionTicks = 0;
		Actor.damageFlag = false;
		Actor.heldItem = null;
		Actor.finishPending = false;
		Actor.levelEnded = false;
	}

	/**
	 * Also reads the first two shorts of the next entry as the map size.
	 */
	private static byte[] readChunk(int index) throws Exception {
		byte[] data = readResourceBytes(index);
		seekResourceChunk(index + 1);
		mapWidth = readShort();
		mapHeight = readShort();
		return data;
	}

	private static byte[] readChunkRaw(int index) throws Exception {
		return readResourceBytes(index);
	}

	/**
	 * Entry 1 holds the map values; entries 4 and 7 hold frame numbers of layers 0 and 1, and
	 * entries 6 and 9 their attributes. Each of entries 1, 4 and 7 is followed by a size entry.
	 * Map values of -1 become 0.
	 */
	private static void loadStageLayout(int index) throws Exception {
		openResource(resourceNames[index]);
		tileMap = readChunk(1);
		tileImageData[0] = readChunk(4);
		tileAttrData[0] = readChunkRaw(6);
		tileImageData[1] = readChunk(7);
		tileAttrData[1] = readChunkRaw(9);
		mapPixelWidth = mapWidth * 12;
		tileColumns = mapWidth;
		tileRows = mapHeight;
		mapPixelHeight = mapHeight * 12;
		closeResource();
		for (int i = 0; i < tileMap.length; i++) {
			if (tileMap[i] == -1) {
				tileMap[i] = 0;
			}
		}
		// The undo stack belongs to this map, so it starts empty.
		undoTop = -1;
	}

	private static void closeTileBuffers() {
		tileImageData[0] = null;
		tileImageData[1] = null;
		tileAttrData[0] = null;
		tileAttrData[1] = null;
		tileMap = null;
	}

	/**
	 * Returns 20 for any cell outside the map: x out of range, y negative, or y past the last row.
	 */
	public static final int tileAtOrZero(int x, int y) {
		if (x >= 0 && x < mapWidth && y < mapHeight) {
			if (y < 0) {
				return 20;
			}
			return tileMap[x + y * mapWidth];
		}
		return 20;
	}

	/**
	 * 256 little-endian ints from entry 0 of /12.
	 */
	private static void loadSineTable() throws Exception {
		openResource("/12");
		seekResourceChunk(0);
		sineTable = new int[256];
		for (int i = 0; i < 256; i++) {
			sineTable[i] = readInt();
		}
		closeResource();
	}

	/**
	 * Maps degrees onto the 256 samples: 90 reads entry 64 and 359 entry 255. Negative angles are
	 * first raised by 360 until non-negative.
	 */
	public static final int sineOf(int angle) {
		for (; angle < 0; angle += 360) {
		}
		return sineTable[angle % 360 * 256 / 360];
	}

	public static final int cosineOf(int angle) {
		return sineOf(90 - angle);
	}

	/**
	 * Returns a value from a up to b-1 when b > a, and b when they are equal: (3, 7) yields 3 to
	 * 6.
	 */
	public static final int randomRange(int a, int b) {
		if (b != a) {
			int nextInt;
			if ((nextInt = random.nextInt()) < 0) {
				nextInt *= -1;
			}
			return a + nextInt % (b - a);
		}
		return b;
	}

	/**
	 * Sum of both magnitudes minus half and a quarter of the smaller, plus an eighth of it, all by
	 * shifts: 30 and 40 give 70 - 15 - 7 + 3 = 51.
	 */
	public static final int distance(int a, int b) {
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
		return a + b - (small >> 1) - (small >> 2) + (small >> 3);
	}

	/**
	 * Decodes the entry at index of the currently open resource.
	 */
	static final Animation loadSprite(int index) throws Exception {
		Animation anim = new Animation();
		anim.load(readResourceBytes(index), 0);
		return anim;
	}

	public static final Animation getSprite(int index) {
		return sprites[index];
	}

	private static void loadStringTable(int index) throws Exception {
		readStringTable(index, readResourceBytes(index));
	}

	private static void releaseStringTable(int index) {
		clearStringTable(index);
	}

	static final void readStringTable(int index, byte[] data) {
		if (data == null) {
			return;
		}
		try {
			InputStream stream = new ByteArrayInputStream(data);
			DataInputStream dataStream = new DataInputStream(stream);
			DataInputStream stringStream = null;
			int count;
			// Header: count as a little-endian 4-byte int, then count little-endian 2-byte
			// lengths.
			short[] lengths = new short[count = dataStream.read() & 0xFF
					| (dataStream.read() & 0xFF) << 8
					| ((dataStream.read() & 0xFF) << 16
					| (dataStream.read() & 0xFF) << 24)];
			for (int i = 0; i < count; i++) {
				lengths[i] = (short) (dataStream.read() & 0xFF | (dataStream
						.read() & 0xFF) << 8);
			}
			stringTables[index] = new String[count];
			// Each body gets a big-endian length prefix so readUTF can decode it as modified
			// UTF-8.
			for (int i = 0; i < count; i++) {
				short len;
				byte[] body = new byte[len = lengths[i]];
				byte[] framed = new byte[len + 2];
				dataStream.read(body, 0, len);
				framed[0] = (byte) (body.length >> 8);
				framed[1] = (byte) body.length;
				System.arraycopy(body, 0, framed, 2, body.length);
				stream = new ByteArrayInputStream(framed);
				stringStream = new DataInputStream(stream);
				stringTables[index][i] = stringStream.readUTF();
			}
			dataStream.close();
			stream.close();
			if (stringStream != null) {
				stringStream.close();
			}
			return;
		} catch (Exception ex) {
			// A decode error leaves the table filled only as far as it got.
			return;
		}
	}

	static final void clearStringTable(int index) {
		stringTables[index] = null;
	}

	static final String getString(int table, int index) {
		return stringTables[table][index];
	}

	/**
	 * Every writer returns the position after the bytes it wrote.
	 */
	static final int writeByteAt(byte[] buf, int pos, int value) {
		buf[pos++] = (byte) value;
		return pos;
	}

	/**
	 * Little-endian: the low byte comes first.
	 */
	static final int writeShortAt(byte[] buf, int pos, short value) {
		buf[pos++] = (byte) (value & 0xFF);
		buf[pos++] = (byte) (value >>> 8 & 0xFF);
		return pos;
	}

	static final int writeIntAt(byte[] buf, int pos, int value) {
		buf[pos++] = (byte) (value & 0xFF);
		buf[pos++] = (byte) (value >>> 8 & 0xFF);
		buf[pos++] = (byte) (value >>> 16 & 0xFF);
		buf[pos++] = (byte) (value >>> 24 & 0xFF);
		return pos;
	}

	static final byte readByteAt(byte[] buf, int pos) {
		return buf[pos];
	}

	/**
	 * Little-endian and signed: bytes 0x34, 0x12 read as 0x1234.
	 */
	static final short readShortAt(byte[] buf, int pos) {
		return (short) (buf[pos++] & 0xFF | (buf[pos] & 0xFF) << 8);
	}

	static final int readIntAt(byte[] buf, int pos) {
		return buf[pos++] & 0xFF | (buf[pos++] & 0xFF) << 8
				| (buf[pos++] & 0xFF) << 16 | (buf[pos] & 0xFF) << 24;
	}

	static final void openResource(String path) throws Exception {
		// Reopening the current path does nothing, even when its stream was closed; later reads
		// reopen it lazily.
		if (resourcePath != null && path.compareTo(resourcePath) == 0) {
			return;
		}
		if (resourceStream != null) {
			closeResource();
		}
		resourcePath = path;
		resourceStream = resourcePath.getClass().getResourceAsStream(
				resourcePath);
		// Header: total entry count, number of chunk files, then the first entry index of each
		// chunk. The offset table of chunk 0 follows.
		resourceTotal = (short) readShort();
		chunkCount = (short) readShort();
		chunkStarts = new short[chunkCount];
		for (int i = 0; i < chunkCount; i++) {
			chunkStarts[i] = (short) readShort();
		}
		chunkIndex = 0;
		readResourceIndex();
	}

	/**
	 * Reads size+1 offsets for the entries of the current chunk; the extra offset ends the last
	 * entry. With chunks starting at 0 and 20 and 28 entries in total, chunk 1 holds 8 entries and
	 * reads 9 offsets.
	 */
	private static void readResourceIndex() throws Exception {
		int size;
		if (chunkIndex == chunkCount - 1) {
			size = resourceTotal - chunkStarts[chunkIndex];
		} else {
			size = chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex];
		}
		chunkOffsets = new int[size + 1];
		for (int i = 0; i < size + 1; i++) {
			chunkOffsets[i] = readInt();
		}
	}

	/**
	 * Keeps resourcePath and chunkIndex so the file can be reopened, and resets the byte position
	 * to match a fresh stream.
	 */
	static final void closeResource() throws Exception {
		if (resourceStream != null) {
			resourceStream.close();
			resourceStream = null;
		}
		resourcePos = 0;
		System.gc();
	}

	static final int seekResourceChunk(int index) throws Exception {
		int chunk;
		// Finds the last chunk starting at or before index: with starts 0 and 20, entry 25 is in
		// chunk 1 at local index 5.
		for (chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > index; chunk--) {
		}
		// A chunk change reopens the file. Chunk 0 is the main file, whose header is skipped;
		// other chunks are path + "." + number and begin with their own offset table.
		if (chunkIndex != chunk) {
			chunkIndex = chunk;
			closeResource();
			if (chunkIndex == 0) {
				resourceStream = resourcePath.getClass()
						.getResourceAsStream(resourcePath);
				readShort();
				readShort();
				for (int i = 0; i < chunkCount; i++) {
					readShort();
				}
			} else {
				resourceStream = resourcePath
						.getClass()
						.getResourceAsStream(
								new StringBuffer().append(resourcePath)
										.append(".").append(chunkIndex)
										.toString());
			}
			readResourceIndex();
		} else if (resourceStream == null) {
			if (chunkIndex == 0) {
				resourceStream = resourcePath.getClass()
						.getResourceAsStream(resourcePath);
			} else {
				resourceStream = resourcePath
						.getClass()
						.getResourceAsStream(
								new StringBuffer().append(resourcePath)
										.append(".").append(chunkIndex)
										.toString());
			}
		}
		// Each entry begins with one byte that is read and dropped, so the returned length is one
		// less than the offset gap.
		int indexInChunk = index - chunkStarts[chunkIndex];
		int start = chunkOffsets[indexInChunk];
		int length = chunkOffsets[indexInChunk + 1] - chunkOffsets[indexInChunk] - 1;
		skipResourceTo(start);
		readByte();
		return length;
	}

	static final byte[] readResourceBytes(int index) throws Exception {
		int length;
		// An entry whose two offsets are equal gives length -1 and returns null.
		if ((length = seekResourceChunk(index)) < 0) {
			return null;
		}
		byte[] data;
		readFully(data = new byte[length], 0, data.length);
		return data;
	}

	/**
	 * Forward seeks skip the difference. A backward seek reopens the file and skips from its
	 * start, since offsets count from the start of the file.
	 */
	static final void skipResourceTo(int target) throws Exception {
		if (resourcePos == target) {
			return;
		}
		if (resourcePos > target) {
			closeResource();
			if (chunkIndex == 0) {
				resourceStream = resourcePath.getClass()
						.getResourceAsStream(resourcePath);
			} else {
				resourceStream = resourcePath
						.getClass()
						.getResourceAsStream(
								new StringBuffer().append(resourcePath)
										.append(".").append(chunkIndex)
										.toString());
			}
		} else {
			target -= resourcePos;
		}
		skipResourceBytes(target);
	}

	/**
	 * Skips in reads of at most 256 bytes through skipBuffer.
	 */
	static final void skipResourceBytes(int count) throws Exception {
		if (count == 0) {
			return;
		}
		if (skipBuffer == null) {
			skipBuffer = new byte[256];
		}
		for (; count > 256; count -= 256) {
			readFully(skipBuffer, 0, 256);
		}
		if (count > 0) {
			readFully(skipBuffer, 0, count);
		}
	}

	/**
	 * Counts only bytes actually read; at the end of the stream it returns -1 without counting.
	 */
	static final int readByte() throws Exception {
		int read;
		if ((read = resourceStream.read()) >= 0) {
			resourcePos++;
		}
		return read;
	}

	static final int readShort() throws Exception {
		return readByte() & 0xFF | (readByte() & 0xFF) << 8;
	}

	static final int readInt() throws Exception {
		return readByte() & 0xFF | (readByte() & 0xFF) << 8
				| ((readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24);
	}

	/**
	 * Keeps reading until all len bytes are in, then advances resourcePos by len.
	 */
	static final int readFully(byte[] buf, int off, int len) throws Exception {
		int pos = off;
		int remaining = len;
		while (remaining > 0) {
			int read = resourceStream.read(buf, pos, remaining);
			remaining -= read;
			pos += read;
		}
		resourcePos += len;
		return len;
	}

	private static String menuLabel(int group, int index) {
		return getString(0, menuOptions[group][index]);
	}

	private static void drawMenuPage(int group, int x, int y) {
		font.palette = 0;
		if (menuTitleIds[group] != -1) {
			font.drawString(graphics, getString(0, menuTitleIds[group]),
					64, 18, 17);
		}
		// Level list: one row per unlocked level. The selected row shows the best item percentage
		// for levels already reached, so 3 of 4 gives 75%.
		if (group == 2) {
			for (int i = 0; i < unlockedLevels; i++) {
				int rowX = x;
				if (menuIndex == i) {
					int pct = 0;
					if (menuIndex < readByteAt(saveData, 6 + stageIndex)
							&& readShortAt(saveData, 78 + menuIndex * 2) > 0) {
						pct = readShortAt(saveData, 92 + stageIndex * 7 * 2
								+ menuIndex * 2) * 100
								/ readShortAt(saveData, 78 + menuIndex * 2);
					}
					if (pct >= 0) {
						font.drawString(graphics, new StringBuffer()
								.append(pct).append("%").toString(), 64, 135, 6);
						sprites[2].drawAnimation(graphics, 10, 0, 49, 132, 0, 0, 0);
					}
					drawSelectionBar(y, i);
				}
				String label = new StringBuffer()
						.append(menuLabel(group, 0)).append(" ").append(i + 1).toString();
				font.drawString(graphics, label, rowX, 12 * i + y, 3);
			}
		} else {
			// Other pages hide entries 27, 85 and 86 on pages 0 and 3 while OnlineMenu is
			// unavailable. row counts only shown entries, so rows close up, and selectable gives
			// the selection bar's row.
			int row = 0;
			int selectable = -1;
			for (int i = 0; i < menuOptions[group].length; i++) {
				selectable++;
				if (group != 0 && group != 3 || OnlineMenu.isAvailable()
						|| menuOptions[group][i] != 27 && menuOptions[group][i] != 85
						&& menuOptions[group][i] != 86) {
					int labelX = x;
					if (menuIndex == i) {
						drawSelectionBar(y, selectable);
					}
					String label = menuLabel(group, i);
					if (group != 0 && group != 3 || !OnlineMenu.isAvailable()
							|| menuOptions[group][i] != 27 && menuOptions[group][i] != 85
							&& menuOptions[group][i] != 86) {
						font.palette = 0;
						// On the stage page, locked stages (save byte 4 or 5 is 0) use palette 1.
						if (group == 4) {
							if (i > 0 && readByteAt(saveData, 4 + i - 1) == 0) {
								font.palette = 1;
							} else {
								font.palette = 0;
							}
						} else {
							font.palette = 0;
						}
					} else {
						// When OnlineMenu is available, that entry uses palette 2, and a marker
						// blinks while save byte 0 is still 0.
						font.palette = 2;
						if (isSaveFlagClear(0) && stateTimer % 10 < 5) {
							sprites[2].drawFrame(graphics, 8, 108, 12
									* row + y - Animation.charHeight / 2, 0,
									0, 0);
						}
					}
					if (group != 0 && group != 3 || !OnlineMenu.isAvailable()
							|| menuOptions[group][i] != 27 && menuOptions[group][i] != 85
							&& menuOptions[group][i] != 86) {
						if (menuOptions[group][i] == 82) {
							font.drawString(
									graphics,
									new StringBuffer().append(label).append(": ")
											.append(optionOn ? getString(0, 21)
													: getString(0, 22)).toString(),
									labelX, 12 * row + y, 3);
						} else if (menuOptions[group][i] == 23) {
							font.drawString(
									graphics,
									new StringBuffer().append(label).append(": ")
											.append(soundEnabled ? getString(0, 21)
													: getString(0, 22)).toString(),
									labelX, 12 * row + y, 3);
						} else {
							font.drawString(graphics, label, labelX, 12
									* row + y, 3);
						}
					} else {
						// That entry's label scrolls left one pixel per frame inside a 64-pixel
						// window, restarting at 128 once it reaches 0.
						if (menuIndex == i) {
							font.palette = 0;
						} else {
							font.palette = 2;
						}
						graphics.setClip(32, 0, 64, 160);
						font.drawString(graphics, label, textScrollX--, 12
								* row + y, 3);
						graphics.setClip(0, 0, 128, 160);
						if (textScrollX <= 0) {
							textScrollX = 128;
						}
						font.palette = 0;
					}
					row++;
				} else {
					selectable--;
				}
			}
		}
		// A locked stage shows its hint, string 31 + index - 1.
		if (group == 4 && menuIndex > 0
				&& readByteAt(saveData, 4 + menuIndex - 1) == 0) {
			font.palette = 0;
			font.drawText(
					graphics,
					getString(0, 31 + menuIndex - 1),
					64, 110, 118, 3);
		}

		// While a confirmation box is open, drawInfoBox draws the key labels instead.
		if (confirmBoxOpen) {
			return;
		}
		if (group == 4) {
			if (menuIndex == 0) {
				drawKeyLabels(getString(0, 17), getString(0, 83));
				return;
			}
			drawKeyLabels(getString(0, 17),
					readByteAt(saveData, 4 + menuIndex - 1) == 0 ? "" : getString(0, 83));
			return;
		}
		if (group == 2) {
			drawKeyLabels(getString(0, 17), getString(0, 83));
			return;
		}
		if (group != 5 && group != 6) {
			drawKeyLabels(group != 1 && group != 7 && group != 5
					&& group != 6 ? "" : getString(0, 17),
					getString(0, 83));
			return;
		}
		if (menuIndex < 2) {
			drawKeyLabels(getString(0, 17), getString(0, 18));
			return;
		}
		drawKeyLabels(getString(0, 17), getString(0, 83));
	}

	/**
	 * Going back adds count-1 modulo count, a step back with wraparound, so index 0 of 8 goes to
	 * 7. Pages 2 and 4 do not wrap at either end. On pages 0 and 3 a hidden entry is stepped over
	 * once more.
	 */
	private static void moveMenuSelection(int count) {
		if (count <= 0) {
			return;
		}
		if (isKeyPressed(16388)) {
			if (menuPage != 2 && menuPage != 4 || menuIndex > 0) {
				menuIndex += count - 1;
				menuIndex %= count;
				if ((menuPage == 0 || menuPage == 3)
						&& !OnlineMenu.isAvailable()
						&& (menuOptions[menuPage][menuIndex] == 27
						|| menuOptions[menuPage][menuIndex] == 85 || menuOptions[menuPage][menuIndex] == 86)) {
					menuIndex += count - 1;
					menuIndex %= count;
				}
				playSongOnce(-1);
				return;
			}
			return;
		}
		if (isKeyPressed(33024)) {
			if (menuPage == 2 && menuIndex >= unlockedLevels - 1
					|| menuPage == 4 && menuIndex >= menuOptions[4].length - 1) {
				return;
			}
			menuIndex++;
			menuIndex %= count;
			if ((menuPage == 0 || menuPage == 3)
					&& !OnlineMenu.isAvailable()
					&& (menuOptions[menuPage][menuIndex] == 27
					|| menuOptions[menuPage][menuIndex] == 85 || menuOptions[menuPage][menuIndex] == 86)) {
				menuIndex++;
				menuIndex %= count;
			}
			playSongOnce(-1);
		}
	}

	/**
	 * Two 43-pixel halves meet at x 64, each fading out from the centre toward its side, with
	 * one-pixel lines above and below.
	 */
	private static void drawSelectionBar(int y, int row) {
		drawFadeRect(graphics, 64, y + 12 * row - 6 - 1, 43, 12, -1429334016, 13506560, 0);
		drawFadeRect(graphics, 21, y + 12 * row - 6 - 1, 43, 12, 13506560, -1429334016, 0);
		drawFadeRect(graphics, 64, y + 12 * row - 6 - 2, 43, 1, -1427721419, 15119157, 0);
		drawFadeRect(graphics, 21, y + 12 * row - 6 - 2, 43, 1, 15119157, -1427721419, 0);
		drawFadeRect(graphics, 64, y + 12 * row + 6 - 1, 43, 1, -1427721419, 15119157, 0);
		drawFadeRect(graphics, 21, y + 12 * row + 6 - 1, 43, 1, 15119157, -1427721419, 0);
	}

	public static final void loadScripts(byte[] data) {
		if (data == null) {
			return;
		}
		int pos = 0;
		pos++;
		short count;
		// Layout: a script count byte, then per script an id short, a track count byte and two
		// skipped bytes.
		scriptTracks = new byte[count = data[0]][][];
		scriptIds = new short[count];
		trackCursors = new int[count][];
		for (int i = 0; i < count; i++) {
			scriptIds[i] = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
			pos += 2;
			byte frameCount = data[pos++];
			pos += 2;
			scriptTracks[i] = new byte[frameCount][];
			trackCursors[i] = new int[frameCount];
			for (int j = 0; j < frameCount; j++) {
				int frameStart = pos;
				// Track header: a kind byte and one skipped byte; kinds 2 and 3 add a target id
				// short; then a part count.
				byte frameKind = data[pos++];
				pos++;
				switch (frameKind) {
				case 2:
					pos += 2;
					break;
				case 3:
					pos += 2;
					break;
				default:
					break;
				}
				short partCount = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
				pos += 2;
				int partsStart = pos;
				// Each part is a time short, an op count, and ops whose argument sizes must match
				// stepCutscene exactly, or every later part would be misread.
				for (int k = 0; k < partCount; k++) {
					pos += 2;
					byte opCount = data[pos++];
					for (int m = 0; m < opCount; m++) {
						byte op;
						if ((op = data[pos++]) >= 100) {
							pos += skipLength(op);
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
								// Ops 34 to 36 carry a target id plus 1 to 3 args, and 37 to 39
								// carry 1 to 3 args, so op 35 skips 2 + 4 bytes.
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
				// Copies the track and appends the offset of its first part in two bytes, which
				// resetScripts reads to rewind.
				int length = pos - frameStart;
				scriptTracks[i][j] = new byte[length + 2];
				trackCursors[i][j] = partsStart - frameStart;
				System.arraycopy(data, frameStart, scriptTracks[i][j], 0, length);
				scriptTracks[i][j][length] = (byte) (trackCursors[i][j] & 0xFF);
				scriptTracks[i][j][length + 1] = (byte) (trackCursors[i][j] >> 8 & 0xFF);
			}
		}
		scriptState = new short[count];
		resetScripts();
	}

	/**
	 * Stops all scripts and rewinds every track cursor to the offset stored at the end of its
	 * bytes.
	 */
	public static final void resetScripts() {
		scriptsFrozen = false;
		chainedScript = -1;
		if (scriptState != null) {
			for (int i = 0; i < scriptState.length; i++) {
				scriptState[i] = -1;
			}
		}

		if (scriptIds != null) {
			for (int i = 0; i < scriptIds.length; i++) {
				byte[][] tracks = scriptTracks[i];
				for (int j = 0; j < tracks.length; j++) {
					byte[] trackData = tracks[j];
					trackCursors[i][j] = (trackData[trackData.length - 2] & 0xFF)
							+ (trackData[trackData.length - 1] << 8 & 0xFF);
				}
			}
		}
	}

	public static final void clearScripts() {
		scriptTracks = null;
		scriptIds = null;
		scriptState = null;
		trackCursors = null;
	}

	/**
	 * Starts script index. In a cutscene it also locks the camera and stops both characters. A
	 * pending chain to another script is cancelled with -2.
	 */
	public static final void startScript(int index) {
		if (cutsceneActive) {
			cameraLocked = true;
			clearInput();
			player.accelX = 0;
			player.speedX = 0;
			player.accelY = 0;
			player.speedY = 0;
			companion.accelX = 0;
			companion.speedX = 0;
			companion.accelY = 0;
			companion.speedY = 0;
		}

		scriptState[index] = 0;
		if (chainedScript >= 0 && index != chainedScript) {
			chainedScript = -2;
		}
		Actor.meterValue = 0;
	}

	/**
	 * Marks the script finished. The camera unlocks once none is running, and script overlays are
	 * dropped.
	 */
	public static final void finishScript(int index) {
		int allDone = 1;
		scriptState[index] = -2;
		for (int i = 0; i < scriptState.length; i++) {
			if (scriptState[i] >= 0) {
				allDone = 0;
			}
		}
		if (allDone != 0) {
			cameraLocked = false;
		}
		clearOverlays();
	}

	/**
	 * Maps a script id to its index, -1 when absent.
	 */
	public static final int findScriptIndex(int id) {
		for (int i = 0; i < scriptIds.length; i++) {
			if (scriptIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True while any script runs; whenever it reports false it also clears cutsceneActive.
	 */
	public static final boolean isBusy() {
		if (scriptsFrozen) {
			cutsceneActive = false;
			return false;
		}
		if (scriptState != null) {
			for (int i = 0; i < scriptState.length; i++) {
				if (scriptState[i] >= 0) {
					return true;
				}
			}
		}
		cutsceneActive = false;
		return false;
	}

	/*
	 * Plays timed scripted sequences (camera pans, actor moves, animation and
	 * flag changes, sounds and dialogs) for every running script.
	 */
	public static final void stepCutscene() {
		if (scriptsFrozen) {
			return;
		}
		scrollDx = 0;
		scrollDy = 0;
		Actor actor = null;
		// -7 requests a skip.
		if (isKeyPressed(131072)) {
			skipRequested = true;
		}
		for (int i = 0; i < scriptIds.length; i++) {
			if (scriptState[i] >= 0) {
				int allDone = 1;
				byte[][] tracks = scriptTracks[i];
				// Post-increment, so the first step of a script sees frameTime 0.
				short frameTime = scriptState[i]++;
				for (int j = 0; j < tracks.length; j++) {
					Actor spawned = null;
					byte[] trackData = tracks[j];
					// Tracks whose cursor has reached the two trailing bytes are done.
					if (trackCursors[i][j] < trackData.length - 2) {
						byte kindByte = trackData[0];
						// Kind 2 drives an existing object by id. Kind 3 drives an overlay keyed
						// by (id << 16) + (script << 8) + track, spawned through the player on
						// first use.
						switch (kindByte) {
						case 2:
							spawned = findObjectById((trackData[2] & 0xFF)
									+ ((trackData[3] & 0xFF) << 8));
							break;
						case 3:
							short id;
							int key;
							if ((spawned = findOverlayById(key = ((id = (short) ((trackData[2] & 0xFF) + ((trackData[3] & 0xFF) << 8))) << 16)
									+ (i << 8) + j)) == null) {
								player.spawn(0, id, 0, 200);
								spawned = Actor.lastSpawned;
								Actor.lastSpawned = null;
								spawned.id = key;
								spawned.facingLeft = false;
								addOverlay(spawned);
							}
							break;
						default:
							break;
						}
						if (spawned != null) {
							spawned.scripted = true;
						}
						int opPos = trackCursors[i][j];
						int stepX = 0;
						int stepY = 0;
						short targetTime = -1;
						// The part at the cursor has a time. Moves apply while frameTime is at or
						// before it; animation and flag changes apply once it is reached.
						short ownerTime = (short) ((trackData[opPos] & 0xFF) + ((trackData[opPos + 1] & 0xFF) << 8));
						opPos += 2;
						byte opCount = trackData[opPos++];
						for (int k = 0; k < opCount; k++) {
							byte op;
							if ((op = trackData[opPos++]) >= 100) {
								opPos += handleSpecialOp(op, trackData, opPos,
										frameTime, ownerTime);
							} else {
								switch (op) {
								case 11:
								case 12:
								case 21:
								case 31:
								case 41:
									short argA = (short) ((trackData[opPos] & 0xFF)
											+ ((trackData[opPos + 1] & 0xFF) << 8));
									opPos += 2;
									short argB = (short) ((trackData[opPos] & 0xFF)
											+ ((trackData[opPos + 1] & 0xFF) << 8));
									opPos += 2;
									// Move ops (11, 12, 21, 31, 41) set a destination reached at
									// ownerTime. 12 centres the view on it, 11 and 12 clamp to the
									// map, and 21 with x -1 keeps the target's current x.
									if (frameTime <= ownerTime) {
										if (op == 21 && argA == -1) {
											argA = (short) spawned.posX;
										}
										stepX = argA;
										stepY = argB;
										if (op == 12) {
											stepX -= 64;
											stepY -= 80;
										}
										if (op == 11 || op == 12) {
											if (stepX < 0) {
												stepX = 0;
											} else if (stepX > mapPixelWidth
													- 128) {
												stepX = mapPixelWidth - 128;
											}
											if (stepY < 0) {
												stepY = 0;
											} else if (stepY > mapPixelHeight
													- 160) {
												stepY = mapPixelHeight - 160;
											}
										}
										targetTime = ownerTime;
									}
									// A kind-3 track whose first part is at time 0 places its
									// overlay directly.
									if (kindByte == 3 && frameTime == 0
											&& ownerTime == 0) {
										spawned.posX = argA;
										spawned.posY = argB;
									}
									break;
								case 22:
								case 32:
								case 42:
									// Animation ops read one byte (32, 42) or a short (22);
									// negative bytes are taken as 128 to 255.
									if (ownerTime <= frameTime) {
										int value = trackData[opPos];
										if (op == 22) {
											value = (short) ((trackData[opPos] & 0xFF) + ((trackData[opPos + 1] & 0xFF) << 8));
										}
										if (value < 0) {
											value += 256;
										}
										spawned.setAnim(value);
									}
									if (op == 22) {
										opPos += 2;
									} else {
										opPos++;
									}
									break;
								case 23:
								case 43:
									// Flag ops act once their time is reached, and facing follows
									// flag bit 0 afterwards.
									if (ownerTime <= frameTime) {
										int bits = (trackData[opPos] & 0xFF)
												+ ((trackData[opPos + 1] & 0xFF) << 8)
												+ (trackData[opPos + 2] & 0xFF) << 16
												+ ((trackData[opPos + 3] & 0xFF) << 24);
										spawned.flags |= bits >> 16;
										spawned.facingLeft = (spawned.flags & 1) != 0;
									}
									opPos += 4;
									break;
								case 24:
								case 44:
									if (ownerTime <= frameTime) {
										int bits = (trackData[opPos] & 0xFF)
												+ ((trackData[opPos + 1] & 0xFF) << 8)
												+ (trackData[opPos + 2] & 0xFF) << 16
												+ ((trackData[opPos + 3] & 0xFF) << 24);
										spawned.flags &= ~(bits >> 16);
										spawned.facingLeft = (spawned.flags & 1) != 0;
									}
									opPos += 4;
									break;
								case 25:
									opPos += 2;
									break;
								case 34:
								case 35:
								case 36:
									// 34 to 36 name a target object before the same 1 to 3 args as
									// 37 to 39; when that object exists, the trigger is not fired.
									int targetId = (trackData[opPos] & 0xFF)
											+ ((trackData[opPos + 1] & 0xFF) << 8);
									opPos += 2;
									actor = findObjectById(targetId);
									// falls through to read the trigger arguments
								case 37:
								case 38:
								case 39:
									int argCount = (op - 34) % 3 + 1;
									int argZ = -1, argY = -1, argX = -1;
									if (argCount >= 1) {
										argX = (trackData[opPos] & 0xFF)
												+ ((trackData[opPos + 1] & 0xFF) << 8);
										opPos += 2;
									}
									if (argCount >= 2) {
										argY = (trackData[opPos] & 0xFF)
												+ ((trackData[opPos + 1] & 0xFF) << 8);
										opPos += 2;
									}
									if (argCount >= 3) {
										argZ = (trackData[opPos] & 0xFF)
												+ ((trackData[opPos + 1] & 0xFF) << 8);
										opPos += 2;
									}

									if (actor != null) {
										actor = null;
									} else if (ownerTime == frameTime) {
										handleTrigger(argX, argY, argZ,
												argCount);
									}
									break;
								default:
									break;
								}
							}
						}
						// The cursor passes a part only once its time is reached, so a move part
						// is reread every frame until then.
						if (ownerTime == frameTime) {
							trackCursors[i][j] = opPos;
						} else if (ownerTime < frameTime) {
							trackCursors[i][j] = opPos;
						}
						// Any unfinished track keeps the script running; a finished kind-3 track
						// passes its actor to removeObject.
						if (trackCursors[i][j] < trackData.length - 2) {
							allDone = 0;
						} else if (kindByte == 3) {
							removeObject(spawned);
						}
						// Linear approach: the remaining distance divided by the frames left, this
						// one included. From 0 to 100 with ownerTime 10 at frame 6, the step is
						// 100/5 = 20.
						if (targetTime >= 0) {
							// Track kind 1 moves the camera instead of an actor.
							if (kindByte == 1) {
								scrollDx = (stepX - cameraX)
										/ (targetTime - frameTime + 1);
								cameraX += scrollDx;
								scrollDy = (stepY - cameraY)
										/ (targetTime - frameTime + 1);
								cameraY += scrollDy;
							} else {
								spawned.posX += (stepX - spawned.posX)
										/ (targetTime - frameTime + 1);
								spawned.posY += (stepY - spawned.posY)
										/ (targetTime - frameTime + 1);
								spawned.isOnScreen();
							}
						}
					}
				}
				// When all tracks are done, the script ends. If a chain is pending and no skip
				// runs, the chained script starts and this script's track cursors are rewound.
				if (allDone != 0) {
					finishScript(i);
					if (chainedScript >= 0 && !skipRequested) {
						startScript(chainedScript);
						for (int j = 0; j < tracks.length; j++) {
							byte[] trackData = tracks[j];
							trackCursors[i][j] = (trackData[trackData.length - 2] & 0xFF)
									+ (trackData[trackData.length - 1] << 8 & 0xFF);
						}
					}
				}
			}
		}
	}

	/**
	 * Only two-argument triggers act, and only with first argument 3, which opens the results
	 * screen.
	 */
	static final void handleTrigger(int a, int b, int c, int mode) {
		if (mode == 1) {
			return;
		}
		if (mode == 2) {
			switch (a) {
			case 0:
				return;
			case 1:
				return;
			case 2:
				return;
			case 3:
				setScreen(15);
				break;
			default:
				break;
			}
		}
	}

	static final int skipLength(int op) {
		return skipLengths[op - 100];
	}

	/**
	 * Special ops run only on the exact frame of their part. On other frames only their size is
	 * returned, so reading stays aligned.
	 */
	static final int handleSpecialOp(int op, byte[] trackData, int pos,
			int frameTime, int ownerTime) {
		int length = skipLength(op);
		if (frameTime != ownerTime) {
			return length;
		}
		switch (op) {
		// Op 100 calls setAction on the object with the given id.
		case 100: {
			short targetId = (short) ((trackData[pos] & 0xFF) + ((trackData[pos + 1] & 0xFF) << 8));
			pos += 2;
			short action = (short) ((trackData[pos] & 0xFF) + ((trackData[pos + 1] & 0xFF) << 8));
			pos += 2;
			short param = (short) ((trackData[pos] & 0xFF) + ((trackData[pos + 1] & 0xFF) << 8));
			Actor target;
			(target = findObjectById(targetId)).setAction(action, param);
			break;
		}
		// Op 101 chains a script by id unless the chain was cancelled; a cancelled chain is reset
		// to none.
		case 101: {
			short id = (short) ((trackData[pos] & 0xFF) + ((trackData[pos + 1] & 0xFF) << 8));
			if (chainedScript != -2) {
				chainedScript = findScriptIndex(id);
				break;
			}
			chainedScript = -1;
			break;
		}
		// Op 102: a negative code stops music, any other code plays that clip.
		case 102: {
			short code;
			if ((code = (short) ((trackData[pos] & 0xFF) + ((trackData[pos + 1] & 0xFF) << 8))) < 0) {
				stopMusicPlayer();
				break;
			}
			if (code < 9) {
				playSongLoop(code);
				break;
			}
			playSongOnce(code);
			break;
		}
		case 103:
			stopMusicPlayer();
			break;
		// Op 104 starts a sustained shake.
		case 104: {
			startShake((short) ((trackData[pos] & 0xFF) + ((trackData[pos + 1] & 0xFF) << 8)), true);
			break;
		}
		// Op 105 opens a dialog: kind 1 opens the two-line flash from table 3, otherwise lines
		// come from the level's table 4+level. A running skip stops there.
		case 105: {
			short kind = (short) ((trackData[pos] & 0xFF) + ((trackData[pos + 1] & 0xFF) << 8));
			pos += 2;
			short firstLine = (short) ((trackData[pos] & 0xFF) + ((trackData[pos + 1] & 0xFF) << 8));
			pos += 2;
			short lastLine = (short) ((trackData[pos] & 0xFF) + ((trackData[pos + 1] & 0xFF) << 8));
			if (kind == 1) {
				if (setDialogLines(8, 3, firstLine, lastLine)) {
					skipRequested = false;
					setScreen(21);
				}
				break;
			}
			if (setDialogLines(2, 4 + levelIndex, firstLine, lastLine)) {
				skipRequested = false;
				setScreen(21);
			}
			break;
		}
		default:
			break;
		}
		return length;
	}

	/**
	 * Keeps bytes 0 and 1, clears the rest and saves.
	 */
	public static final void resetSaveData() {
		byte first = readByteAt(saveData, 0);
		byte second = readByteAt(saveData, 1);
		saveData = new byte[512];
		writeByteAt(saveData, 0, first);
		writeByteAt(saveData, 1, second);
		persistSave(true);
		optionOn = true;
	}

	/**
	 * Record 1 of store /pop.sav holds the 512 bytes. write true saves, adding the record the
	 * first time; false loads it into saveData; with no record a load leaves the defaults. Errors
	 * are ignored.
	 */
	public static final void persistSave(boolean write) {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("/pop.sav", true))
					.getNumRecords() <= 0) {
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

	/**
	 * True when the byte is 0.
	 */
	public static final boolean isSaveFlagClear(int index) {
		if (readByteAt(saveData, index) == 0) {
			return true;
		}
		return false;
	}

	public static final void saveFlagOn(int index) {
		writeByteAt(saveData, index, 1);
		persistSave(true);
	}

	/**
	 * Input latches. keyPressed and keyReleased OR bits into the Accum fields and keysHeldMask,
	 * and endFrame copies them into the Now fields once per paint, so isKeyPressed (pressed this
	 * frame) and isKeyHeldNow (held) stay stable for a whole frame.
	 */
	static int keysPressedNow;
	static int keysPressedAccum;
	static int keysHeldAccum;
	static int keysHeldMask;
	static int keysHeldNow;
	static int heldTicks;
	static int keysReleasedNow;
	static int keysReleasedAccum;
	static int pressedTicks;
	/**
	 * Last four per-frame pressed masks, shifted only on frames with a press.
	 */
	static int[] comboHistory;
	/**
	 * Sequences matched by readKeyCombo, each given as four pressed masks in keyToMask bits.
	 */
	static final int[][] comboPatterns = {
			{ 2, 1, 1, 64 },
			{ 128, 16, 1, 512 },
			{ 64, 128, 8, 2048 } };

	/**
	 * Gives each key code one bit: negative codes get bits 4096 and up, '0' to '9' (48 to 57) get
	 * 1 to 512, '#' gets 1024 and '*' gets 2048; any other code gives 0.
	 */
	private static int keyToMask(int key) {
		switch (key) {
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
	 * Returns the index of the pattern matched by the last four presses and restarts the history,
	 * or -1 when none matches.
	 */
	private static int readKeyCombo() {
		if (comboHistory == null) {
			comboHistory = new int[comboPatterns[0].length];
		}
		if (isAnyKeyPressed()) {
			for (int i = 0; i < comboHistory.length - 1; i++) {
				comboHistory[i] = comboHistory[i + 1];
			}
			comboHistory[comboHistory.length - 1] = keysPressedNow;
			for (int i = 0; i < comboPatterns.length; i++) {
				boolean match = true;
				for (int j = 0; j < comboPatterns[i].length; j++) {
					if (comboHistory[j] != comboPatterns[i][j]) {
						match = false;
						break;
					}
				}
				if (match) {
					comboHistory = null;
					return i;
				}
			}
		}
		return -1;
	}

	public static final void endFrame() {
		// pressedTicks counts frames since the last press.
		if (keysPressedNow != 0) {
			pressedTicks = 0;
		}
		pressedTicks++;
		// heldTicks restarts when the set of held keys changes, and counts frames while anything
		// is held.
		if (keysHeldNow != keysHeldMask) {
			heldTicks = -1;
		}
		if (keysHeldNow != 0) {
			heldTicks++;
		}
		keysHeldNow = keysHeldMask;
		keysPressedNow = keysPressedAccum;
		keysReleasedNow = keysReleasedAccum;
		keysPressedAccum = 0;
		keysReleasedAccum = 0;
	}

	protected final void keyPressed(int key) {
		// Keys are ignored in play during the level-start transition.
		if (screenState == 8 && !isBusy() && transitionTicks != -1) {
			return;
		}
		keysPressedAccum |= keyToMask(key);
		// In player state 102 the press is recorded but never held. In play, clearKeys(-262145)
		// clears every bit except 262144 (code -6), since -262145 is the complement of that bit.
		if (player != null && player.state == 102) {
			if (screenState == 8) {
				clearKeys(-262145);
			}
			return;
		}
		keysHeldNow |= keysPressedAccum;
		keysHeldMask |= keysPressedAccum;
	}

	/**
	 * The held mask loses every key released since the last frame.
	 */
	protected final void keyReleased(int key) {
		keysReleasedAccum |= keyToMask(key);
		keysHeldMask &= ~keysReleasedAccum;
	}

	public static final boolean isKeyHeldNow(int mask) {
		if ((keysHeldNow & mask) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean isKeyPressed(int mask) {
		if ((keysPressedNow & mask) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean isAnyKeyPressed() {
		if (keysPressedNow != 0) {
			return true;
		}
		return false;
	}

	public static final void clearInput() {
		keysHeldMask = 0;
		keysHeldNow = 0;
		keysPressedNow = 0;
		keysReleasedNow = 0;
		keysPressedAccum = 0;
		keysReleasedAccum = 0;
		keysHeldAccum = 0;
		Actor.resetInput();
	}

	/**
	 * Clears the given bits from every latch.
	 */
	public static final void clearKeys(int mask) {
		keysHeldMask &= ~mask;
		keysHeldNow &= ~mask;
		keysPressedNow &= ~mask;
		keysReleasedNow &= ~mask;
		keysPressedAccum &= ~mask;
		keysReleasedAccum &= ~mask;
		keysHeldAccum &= ~mask;
	}

	/**
	 * Scrolling text for screen 6 (table 1), screen 20 (table 2 entry 7+level) and screen 24.
	 */
	private static void drawScrollingText() {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
		graphics.setClip(0, 0, 128, 146);
		graphics.setClip(0, 22, 128, panelHeight);
		String text = "222";

		if (screenState == 6) {
			text = getString(1, 0);
		} else if (screenState == 20) {
			text = getString(2, 7 + levelIndex);
		}
		// Scrolls one pixel per frame and restarts once the text has fully left the panel.
		boolean done = drawPanelText(graphics, text, textScroll, 22,
				panelHeight);
		textScroll--;
		if (done) {
			textScroll = panelBottom;
		}
		Animation.substringStart = -1;
		Animation.substringEnd = -1;
		font.palette = 0;
		graphics.setClip(0, 0, 128, 160);
		sprites[2].drawAnimation(graphics, 23, stateTimer
				% sprites[2].getFrameCount(23), 64, 150, 0, 0, 0);
		drawKeyLabels(screenState == 24 ? "" : getString(0, 17),
				screenState == 6 ? "" : getString(0, 16));
		// -6 on screen 20 goes on to loading the level, and 327712 on screen 24 goes to screen 27.
		if (isKeyPressed(262144) && screenState == 20) {
			setScreen(9);
			releaseBanner();
			return;
		}
		if (isKeyPressed(327712) && screenState == 24) {
			setScreen(27);
			releaseBanner();
			return;
		}
		// Holding a key in mask 33024 (codes -2 and 56) scrolls 4 pixels faster.
		if (isKeyHeldNow(33024)) {
			textScroll -= 4;
			return;
		}
		// -7 returns to the stacked screen; if that was the results screen, it goes to the main
		// menu on page 3 instead.
		if (isKeyPressed(131072) && screenState != 24) {
			popScreen();
			clearInput();
			releaseBanner();
			if (screenState == 15) {
				setScreen(2);
				menuPage = 3;
			}
		}
	}

	/**
	 * Panel 128 wide and 134 high (22 + 112); the text is wrapped again on its next draw.
	 */
	static final void createBannerImage() {
		panelHeight = 112;
		panelBottom = 22 + panelHeight;
		panelImage = Image.createImage(128, panelBottom);
		panelGraphics = panelImage.getGraphics();
		panelDirty = true;
	}

	static final void releaseBanner() {
		panelImage = null;
		panelGraphics = null;
		System.gc();
	}

	static final boolean drawPanelText(Graphics g, String text, int top,
			int clipY, int clipH) {
		int lineHeight = (panelHeight / 14 + 1) * 14;
		if (panelDirty) {
			wrapPanelText(text);
			panelDirty = false;
		}
		int line;
		if ((line = (panelBottom - top) / 14) >= lineCount + panelBottom / 14) {
			return true;
		}
		int lineY = line * 14 % lineHeight;
		panelGraphics.setColor(0);
		panelGraphics.fillRect(0, lineY, 128, 14);
		// Limits the font to this line's characters of the whole text.
		Animation.setSubstring(lineOffsets[line] + 1, lineOffsets[line + 1]);
		font.drawString(panelGraphics, text, 64, lineY + 2, 17);
		int blitY = (top - clipY) % lineHeight;
		g.drawImage(panelImage, 0, blitY + clipY, 20);
		if (blitY + lineHeight < clipH) {
			g.drawImage(panelImage, 0, blitY + clipY + lineHeight, 20);
		}
		return false;
	}

	/**
	 * '^' forces a break. Past 19 counted characters the line is cut at the last space, or
	 * hard-cut when there is none. On screen 6 a '.' with non-spaces on both sides is not counted.
	 */
	static final void wrapPanelText(String text) {
		int segStart = 0, charsInLine = 0;
		int length = text.length();

		int[] breaks = new int[200];
		for (int i = 0; i < lineOffsets.length; i++) {
			lineOffsets[i] = 0;
		}
		lineOffsets[0] = -1;
		lineCount = 0;
		for (int i = 0; i < length; i++) {
			if (text.charAt(i) == '^' && charsInLine <= 19) {
				breaks[segStart++] = i;
				lineOffsets[segStart] = i;
				charsInLine = 0;
			} else {
				if ((text.charAt(i) == '^' || text.charAt(i) == ' '
						|| i == length - 1) && charsInLine > 19) {
					do {
						i--;
					} while (text.charAt(i) != ' '
							&& i > (segStart > 0 ? breaks[segStart - 1] : 0));
					if (i == (segStart > 0 ? breaks[segStart - 1] : 0)) {
						i = (segStart > 0 ? breaks[segStart - 1] : 0)
								+ charsInLine;
					}
					breaks[segStart++] = i;
					lineOffsets[segStart] = i;
					charsInLine = 0;
					continue;
				}
				if (screenState == 6) {
					if (text.charAt(i) != '.' || text.charAt(i - 1) == ' '
							|| text.charAt(i + 1) == ' ') {
						charsInLine++;
					}
				} else {
					charsInLine++;
				}
			}
		}
		breaks[segStart++] = length;
		lineOffsets[segStart] = text.length();
		lineCount = segStart;
	}

	/**
	 * Reads the 28 clips from /13; an error leaves the rest unloaded.
	 */
	private static void loadSoundTable() {
		try {
			openResource("/13");
			for (int i = 0; i < 28; i++) {
				musicData[i] = readResourceBytes(i);
			}
			closeResource();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * The first four bytes choose the content type: one signature gives MIDI, another WAV, and
	 * anything else is treated as AMR. The player is realized before it is returned.
	 */
	private static void loadMusicPlayer(int index) {
		if (index >= 0 && index < 28) {
			try {
				if (musicData[index][0] == 77 && musicData[index][1] == 84
						&& musicData[index][2] == 104 && musicData[index][3] == 100) {
					midiPlayer = Manager.createPlayer(
							new ByteArrayInputStream(musicData[index]),
							"audio/midi");
				} else if (musicData[index][0] == 82 && musicData[index][1] == 73
						&& musicData[index][2] == 70 && musicData[index][3] == 70) {
					midiPlayer = Manager.createPlayer(
							new ByteArrayInputStream(musicData[index]),
							"audio/x-wav");
				} else {
					midiPlayer = Manager.createPlayer(
							new ByteArrayInputStream(musicData[index]), "audio/amr");
				}
				midiPlayer.realize();
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}

	/**
	 * Leaves a clip running if it is already STARTED (400). Otherwise it replaces the player and
	 * starts the clip; indexes outside 0 to 27 or disabled sound do nothing.
	 */
	public static final void playSong(int index, int loops) {
		if (index >= 0 && index < 28 && soundEnabled) {
			if (midiPlayer != null && index == currentSongIndex
					&& midiPlayer.getState() == Player.STARTED) {
				return;
			}
			if (midiPlayer != null) {
				stopMusic();
				System.gc();
			}
			currentSongIndex = index;
			loadMusicPlayer(index);
			try {
				midiPlayer.setLoopCount(loops);
				midiPlayer.start();
				resumeSongIndex = -1;
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}

	public static final void playMusic(int index) {
		playSong(index, 1);
	}

	/**
	 * Stops a started player, deallocates a prefetched one (300), then closes it.
	 */
	public static final void stopMusic() {
		currentSongIndex = -1;
		try {
			if (midiPlayer == null) {
				return;
			}
			if (midiPlayer.getState() == Player.STARTED) {
				midiPlayer.stop();
			}
			if (midiPlayer.getState() == Player.PREFETCHED) {
				midiPlayer.deallocate();
			}
			midiPlayer.close();
			midiPlayer = null;
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * All these wrappers end in playMusic, which passes a loop count of 1.
	 */
	public static final void playSongOnce(int index) {
		playMusic(index);
	}

	public static final void playSongLoop(int index) {
		playMusic(index);
	}

	public static final void playSongWithLoops(int index, int loops) {
		playMusic(index);
	}

	public static final void playSongDeferred(int index, int loops,
			boolean flag) {
		playMusic(index);
	}

	public static final void stopMusicPlayer() {
		stopMusic();
	}

	/**
	 * Kinds 0, 4, 5 and 7 take one line and kind 8 takes two. Other kinds take lines from to to,
	 * each starting with a digit type: "2Hello" gives type 2 and text "Hello". from -1 opens
	 * nothing.
	 */
	public static final boolean setDialogLines(int kind, int table, int from,
			int to) {
		if (from == -1) {
			return false;
		}
		dialogMode = kind;
		if (kind != 0 && kind != 4 && kind != 5 && kind != 7) {
			if (kind == 8) {
				dialogLines[0] = getString(table, from);
				dialogLines[1] = getString(table, to);
			} else {
				if (to < from) {
					to = from;
				}
				dialogLineCount = to - from + 1;
				for (int i = 0; i < dialogLineCount; i++) {
					String line = getString(table, from + i);
					dialogTypes[i] = line.charAt(0) - 48;
					dialogLines[i] = line.substring(1, line.length()).trim();
				}
				dialogLineIndex = 0;
			}
		} else {
			dialogLines[0] = getString(table, from);
		}
		dialogScrollPos = 0;
		revealedChars = 1;
		scrollDx = 0;
		scrollDy = 0;
		return true;
	}

	/**
	 * Actor used to paint speaker portraits in drawDialogScreen.
	 */
	public static final void createDialogActor() {
		dialogActor = new Actor();
		dialogActor.sprite = sprites[2];
		dialogActor.posX = 0;
	}

	/**
	 * Black box with a two-line border; the side lines are left out for full-width boxes.
	 */
	public static final void drawRectFrame(int x, int y, int w, int h) {
		graphics.setColor(0);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(5100522);
		graphics.drawLine(x, y - 2, x + w, y - 2);
		graphics.drawLine(x, y + h + 1, x + w, y + h + 1);
		if (w < 128) {
			graphics.drawLine(x - 2, y, x - 2, y + h);
			graphics.drawLine(x + w + 1, y, x + w + 1, y + h);
		}
		graphics.setColor(3306690);
		graphics.drawLine(x, y - 1, x + w, y - 1);
		graphics.drawLine(x, y + h, x + w, y + h);
		if (w < 128) {
			graphics.drawLine(x - 1, y, x - 1, y + h);
			graphics.drawLine(x + w, y, x + w, y + h);
		}
	}

	private static void drawDialogScreen() {
		graphics.setClip(0, 0, 128, 160);
		drawFrame();
		int boxTop = 0;
		switch (dialogMode) {
		case 0:
		case 4:
		case 5: {
			int top = 0;
			int height = 0;
			int y;
			// Mode 0 fits a box to the text at the bottom. Modes 4 and 5 use a tall box from y -20
			// with the text at y 60.
			if (dialogMode != 4 && dialogMode != 5) {
				height = font.getTextHeight(dialogLines[0], 128) + 10;
				y = 160 - height - 2;
			} else {
				y = -20;
			}
			if (dialogMode != 4 && dialogMode != 5) {
				drawRectFrame(0, y, 128, height);
				sprites[2].drawAnimation(graphics, 24, stateTimer
						% sprites[2].getFrameCount(24), 120, 152, 0, 0, 0);
			} else {
				drawRectFrame(0, y, 128, 160);
			}
			if (dialogMode != 4 && dialogMode != 5) {
				font.drawText(graphics, dialogLines[0], 64, y + height / 2, 3);
			} else {
				font.drawText(graphics, dialogLines[0], 64, y + 80, 3);
			}
			// 65568 or a held dialog key closes it: mode 5 goes to results, the others back to
			// play.
			if (!isKeyPressed(65568) && !isKeyHeldNow(dialogKeyMask)) {
				break;
			}
			if (dialogMode == 5) {
				setScreen(15);
				return;
			}
			setScreen(8);
			return;
		}
		case 1:
		case 2:
		case 3:
			graphics.setClip(0, 0, 128, 160);
			// Type 1 lines sit at the bottom (y 94) and types 2 and 3 at the top (y 2), each with
			// its portrait animation.
			if (dialogTypes[dialogLineIndex] == 1) {
				boxTop = 94;
				dialogActor.setAnim(8);
			} else if (dialogTypes[dialogLineIndex] == 2) {
				boxTop = 2;
				dialogActor.setAnim(9);
			} else if (dialogTypes[dialogLineIndex] == 3) {
				boxTop = 2;
				dialogActor.setAnim(2);
			}
			drawRectFrame(0, boxTop, 128, 50);
			dialogActor.posY = boxTop + 0;
			dialogActor.paint(0, 0);
			if (dialogWaiting && dialogScrollPos > 0) {
				font.palette = 2;
			} else {
				font.palette = 0;
			}
			font.drawText(graphics, dialogLines[dialogLineIndex], 30, boxTop
					+ 4, 92, dialogScrollPos, 4, revealedChars, 20);
			drawKeyLabelsBacked(getString(0, 19), getString(0, 16), false);
			// 327712 first reveals the whole page, then moves four lines on. Past the last page
			// the next line starts: with 6 wrapped lines there are two pages, so the line ends
			// when the position reaches 8.
			if (isKeyPressed(327712)) {
				int nextPage = 0, nextLine = 0;
				int needed = font.getPageLength(dialogLines[dialogLineIndex], 92,
						dialogScrollPos, 4);
				if (revealedChars < needed) {
					revealedChars = needed;
				} else {
					nextPage = 1;
					dialogWaiting = font.moreText;
				}
				if (nextPage != 0) {
					dialogScrollPos += 4;
					int lines;
					if ((lines = font.countLines(dialogLines[dialogLineIndex], 92)) > 4) {
						if (dialogScrollPos / 4 > (lines + 4 - 1) / 4 - 1) {
							nextLine = 1;
						}
					} else {
						nextLine = 1;
					}
				}
				if (nextLine != 0) {
					if (dialogLineIndex < dialogLineCount) {
						dialogLineIndex++;
					}
					dialogScrollPos = 0;
					revealedChars = 1;
				}
			} else if (isKeyPressed(131072)) {
				dialogLineIndex = dialogLineCount;
			} else if (revealedChars < font.getPageLength(dialogLines[dialogLineIndex], 92,
					dialogScrollPos, 4)) {
				revealedChars += 3;
			}
			// Mode 1 returns to play, or to the main menu after level 7; mode 3 opens results.
			if (dialogLineIndex == dialogLineCount) {
				if (dialogMode == 1) {
					if (levelIndex == 7) {
						levelIndex = 0;
						unloadAll();
						setScreen(2);
						return;
					}
					setScreen(8);
					return;
				}
				if (dialogMode == 3) {
					setScreen(15);
					return;
				}
				setScreen(8);
			}
			break;
		case 8:
			drawDialogFlash();
			return;
		default:
			break;
		}
	}

	// Fills the area with a vertical (mode 1) or horizontal gradient between two ARGB colours.
	static final void drawFadeRect(Graphics g, int x, int y, int w, int h,
			int fromColor, int toColor, int mode) {
		int fromA = fromColor >> 24 & 0xFF;
		int fromR = fromColor >> 16 & 0xFF;
		int fromG = fromColor >> 8 & 0xFF;
		int fromB = fromColor & 0xFF;
		int toA = toColor >> 24 & 0xFF;
		int toR = toColor >> 16 & 0xFF;
		int toG = toColor >> 8 & 0xFF;
		int toB = toColor & 0xFF;
		g.setClip(x, y, w, h);
		// Works in 12-row bands through the 128x12 gradientBuffer. Vertical mode computes each
		// row's colour; horizontal mode computes one row and copies it. drawRGB always writes 128
		// columns, and the clip set above keeps it within w.
		for (int row = y; row < y + h; row += 12) {
			if (mode == 1) {
				for (int i = 0; i < 12; i++) {
					int ca = fromA - (fromA - toA) * (i + row - y) / h;
					int cr = fromR - (fromR - toR) * (i + row - y) / h;
					int cg = fromG - (fromG - toG) * (i + row - y) / h;
					int cb = fromB - (fromB - toB) * (i + row - y) / h;
					for (int col = 0; col < 128; col++) {
						gradientBuffer[col + i * 128] = (ca & 0xFF) << 24
								| (cr & 0xFF) << 16 | (cg & 0xFF) << 8
								| cb & 0xFF;
					}
				}
			} else {
				for (int i = 0; i < 12 && (h <= 12 || row + 12 <= y + h || i <= row - y - h); i++) {
					if (i == 0) {
						for (int col = 0; col < 128; col++) {
							int ca = fromA - (fromA - toA) * col / w;
							int cr = fromR - (fromR - toR) * col / w;
							int cg = fromG - (fromG - toG) * col / w;
							int cb = fromB - (fromB - toB) * col / w;
							gradientBuffer[col + i * 128] = (ca & 0xFF) << 24
									| (cr & 0xFF) << 16 | (cg & 0xFF) << 8
									| cb & 0xFF;
						}
					} else {
						System.arraycopy(gradientBuffer, 0, gradientBuffer, i
								* 128, 128);
					}
				}
			}
			g.drawRGB(gradientBuffer, 0, 128, x, row, 128, 12, true);
		}
		g.setClip(0, 0, 128, 160);
	}

	/**
	 * A meter w long with h pixels filled, h capped at w-1. Mode 1 is vertical and fills up from
	 * the bottom; otherwise the meter is centred on x and fills from its left.
	 */
	static final void drawGradientBar(Graphics g, int x, int y, int w, int h,
			int mode) {
		g.setClip(0, 0, 128, 160);
		if (h > w - 1) {
			h = w - 1;
		}
		if (mode == 1) {
			g.setColor(16777215);
			g.drawRect(x, y - w / 2, 5, w);
			g.setColor(16711680);
			g.fillRect(x + 1, y + w / 2 - h, 4, h);
			return;
		}
		g.setColor(16777215);
		g.drawRect(x - w / 2, y, w, 5);
		g.setColor(16711680);
		g.fillRect(x - w / 2 + 1, y + 1, h, 4);
	}

	/**
	 * Background, then w rectangles narrowing by 2 pixels per step with colours changing with i,
	 * and a three-part marker at x + value/10 (value 150 puts it 15 pixels right of x).
	 */
	static final void drawPill(Graphics g, int x, int y, int w, int value) {
		g.setColor(5570570);
		g.fillRect(x - w - 1, y - 1, w * 2 + 2, 9);
		for (int i = 0; i < w; i++) {
			g.setColor((236 + 19 * i / w << 16) + (21 + 225 * i / w << 8)
					+ (0 + 243 * i / w));
			g.fillRect(x - w + i, y, w * 2 - i * 2, 7);
		}
		g.setColor(5582336);
		g.fillRect(x + value / 10 - 2, y - 3, 5, 13);
		g.setColor(16777098);
		g.fillRect(x + value / 10 - 1, y - 2, 3, 11);
		g.setColor(16777215);
		g.fillRect(x + value / 10 - 0, y - 1, 1, 9);
	}

	/**
	 * dialogScrollPos is the frame counter. For the first 8 frames a white band flashes on even
	 * counts; the next six slide the first line in from the left to x 56, the six after that slide
	 * the second line from the right to x 72, then both rest at 64. 458784 combines codes -7, -6,
	 * -5 and 53.
	 */
	private static void drawDialogFlash() {
		int offsetY = -64, offsetX = 192;
		if (dialogScrollPos < 8) {
			dialogScrollPos++;
			if (dialogScrollPos % 2 < 1) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 70, 128, 20);
			}
		} else if (dialogScrollPos < 14) {
			dialogScrollPos++;
			offsetY = -64 + (dialogScrollPos - 8) * 20;
		} else if (dialogScrollPos < 20) {
			offsetY = 64;
			dialogScrollPos++;
			offsetX = 192 - (dialogScrollPos - 14) * 20;
		} else {
			offsetX = 64;
			offsetY = 64;
		}
		font.drawText(graphics, dialogLines[0], offsetY, 35, 3);
		font.drawText(graphics, dialogLines[1], offsetX, 125, 3);
		if (isKeyPressed(458784)) {
			setScreen(8);
		}
	}
}
