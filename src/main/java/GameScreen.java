/*
 * Runs the game's screens as numbered states on top of GameEngine: updateScreen prepares a state,
 * handleInput advances it each tick, renderScreen draws it, handleCommand answers soft-key
 * commands and exitState frees what the state held. Many state changes go through
 * scheduleTransition, whose band animation ends in setState. A stage loads one step per tick in
 * state 22, is built by initStage from per-stage spawn tables, then runs through updateStage and
 * renderStage in state 23. Objects sit in fixed static arrays with 16.16 fixed-point positions,
 * pooled through index-linked free and live lists. Settings and ten high scores persist in a
 * 194-byte record.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions in play use 16.16 fixed point over a logical field of playWidth by playHeight pixels,
 * and drawing scales logical pixels by 1.5 with v + (v >> 1), so a point at x 40 lands at screen x
 * 60. Most fields are static and so shared by every instance.
 */
public final class GameScreen extends GameEngine {

	/**
	 * Seed names for the default high score table; loadProgress reads characters 0 to 4 of each,
	 * so each must hold at least five characters.
	 */
	private static String[] highScoreNames = new String[10];
	/**
	 * Highest stage index reached, stored as record byte 0; level select offers maxLevel + 1
	 * stages, and advanceStage raises it to at most 6 and saves it.
	 */
	public static int maxLevel;
	/**
	 * Set when bombCount drops to 0 through pickups or by the cheat key in state 23; it lets
	 * advanceStage go from stage 6 to 7 and adds an entry to level select.
	 */
	public static boolean bonusUnlocked;
	/**
	 * Set by advanceStage when the ending story is reached; while it or cheatMode is true and
	 * bombs remain, hit targets may drop type-0 pickups and renderStage shows the bomb counter.
	 */
	public static boolean endingSeen;
	/**
	 * Remaining type-0 pickups; startStage sets it to 10, and collecting the last one sets
	 * bonusUnlocked and saves.
	 */
	public static int bombCount;
	/**
	 * Saved as record byte 1; its negation is handed to setMuted when the title state is prepared
	 * and whenever the option is toggled.
	 */
	public static boolean musicOn;
	/**
	 * Saved as record byte 2; besides its menu label, it only decides whether a landed enemy shot
	 * also starts a vibration.
	 */
	public static boolean sfxOn;
	// per entry: [0] new-entry flag, [1..5] name characters, [6] score
	public static int[][] highScores = new int[10][7];
	/**
	 * Configured in loadProgress with setFont and a one-pixel shadow; used for headings, menus and
	 * story text.
	 */
	public static BitmapFont titleFont = new BitmapFont();
	/**
	 * Bitmap font whose glyph image is resource 9 and whose metrics come from asf.dat; used for
	 * the HUD digits and the high score rows.
	 */
	public static BitmapFont smallFont = new BitmapFont();
	/**
	 * Id of the resource whose bytes resourceBuffer now holds; loadResource skips the read when
	 * asked for that same id, and -1 forces the next call to read.
	 */
	public static int loadedResource;
	public static int loadedLength;
	/**
	 * Raw bytes of the last resource read by loadResource, later spliced into every image
	 * loadImage builds; a resource over 780 bytes makes the write throw, which loadResource's
	 * catch absorbs, leaving loadedLength at its previous value.
	 */
	public static byte[] resourceBuffer;
	/**
	 * Scratch area in which loadImage assembles a complete PNG before decoding; an image over
	 * 30000 bytes throws there and loadImage returns null.
	 */
	public static byte[] imageBuffer;
	/**
	 * The three page pictures of the current story screen, indexed by pageIndex; loaded when
	 * states 20, 21, 25 and 29 are prepared and cleared when those states exit.
	 */
	public static Image[] stageImages;
	public static Image spriteSheet;
	/**
	 * Eight bytes per sprite in the layout drawSprite reads, loaded from acommon.dat while a stage
	 * loads; so HUD offsets such as spriteData[124] are byte 4 of sprite 15.
	 */
	public static byte[] spriteData;
	public static Image titleImage;
	public static Image splashImage;
	public static Image headerImage;
	public static Image footerImage;
	/**
	 * Pairs of {key bit, label}; appendKeyNames writes the label of every bit set in a mask.
	 */
	public static final int[][] keyLabelTable;
	/**
	 * Key masks by role as used here: 0 to 3 are the four directions (2 and 3 also move menu
	 * cursors), 4 confirms and fires, 5 to 8 each count on both axes and so move diagonally, and 9
	 * is the cheat key that finishes a stage.
	 */
	public static final int[] keyMasks;
	/**
	 * Music resources handed to initMusic; playMusic indexes this list, so only ids 0 to 7 play.
	 */
	public static final String[] musicFiles;
	/**
	 * Per stage, the resource ids state 22 loads into spriteCache, one per tick; the row length
	 * also sets the loading bar's step count, and every row contains id 5, the sprite sheet.
	 */
	public static final short[][] stageSpriteIds;
	/**
	 * File names indexed by resource id; loadResource and loadImage open each as a class resource
	 * with a leading slash.
	 */
	public static final String[] resourceNames;
	/**
	 * One row per story: 0 is the intro, 1 to 8 the stages (stageIndex + 1), 9 the failure story
	 * and 10 the ending. Entry 0 is the page count; entries 1, 3 and 5 are string ids of the page
	 * texts and 2, 4 and 6 the resource ids of their pictures.
	 */
	public static final short[][] stageResourceTable;
	/**
	 * Keeps menu music from restarting each time the main menu is prepared; cleared on boot and
	 * when the in-game menu opens.
	 */
	private boolean menuMusicStarted;
	/**
	 * Area of the current menu list in pixels, set by setupList; listX and listWidth leave one
	 * pixel of margin on each side.
	 */
	private int listX;
	private int listY;
	private int listWidth;
	private int listHeight;
	/**
	 * Height of one menu row, the title font height.
	 */
	private int rowHeight;
	/**
	 * viewHeight is the list area height and contentHeight the height the shown rows need;
	 * drawList centers the list vertically when they differ.
	 */
	private int viewHeight;
	private int contentHeight;
	/**
	 * Index of the first menu item drawn.
	 */
	private int scrollTop;
	/**
	 * Number of visible rows minus one; drawList draws rows scrollTop to scrollTop + visibleRows.
	 */
	private int visibleRows;
	private String listTitle;
	/**
	 * Horizontal shift that centers the scaled playfield (playWidth * 1.5 pixels wide) on screen
	 * while renderMode is 2; 0 when the screen is narrower.
	 */
	private int slideOffset;
	/**
	 * Height of the playfield on screen: 1.5 times playHeight, but no more than the screen height
	 * minus the 36-pixel HUD strip.
	 */
	private int panelHeight;
	/**
	 * Arguments of the last setViewport call, replayed when a pause ends.
	 */
	private int viewX;
	private int viewY;
	/**
	 * Denominator of the loading bar: the stage's sprite count plus five extra steps.
	 */
	private int animFrames;
	/**
	 * loadStep counts loading ticks in state 22; loadIndex counts sprites loaded so far.
	 */
	private int loadStep;
	private int loadIndex;
	/**
	 * State that was running when openPauseMenu switched to state 3; restored when the pause is
	 * dismissed.
	 */
	private int pendingState;
	/**
	 * -1 by default; 4 once the main menu has unloaded stage images, which also makes a resume or
	 * a music toggle restart menu music; 24 while the in-game menu is open.
	 */
	private int screenPhase;
	/**
	 * Images indexed by resource id, filled while a stage loads and emptied by unloadImages; the
	 * 109 slots cover ids 0 to 108.
	 */
	private static Image[] spriteCache;
	/**
	 * Current five-character name from name entry; passed to insertHighScore.
	 */
	public static String playerName;
	/**
	 * transitionTimer counts down from 15 while a transition runs and drives the band animation;
	 * transitionTarget is the state entered once it passes below 0.
	 */
	public static int transitionTimer;
	public static int transitionTarget;
	/**
	 * True from scheduleTransition until renderScreen sees the timer below 0; while true and not
	 * paused, handleInput only counts the timer down.
	 */
	private boolean transitionActive;
	/**
	 * Second argument for setState when the transition completes.
	 */
	private boolean transitionClearsHistory;
	public static int frameCount;
	/**
	 * First high score row shown when the table is taller than the screen.
	 */
	public static int scoreScrollIndex;
	public static StringBuffer textBuffer;
	/**
	 * Up to ten wrapped lines of the current story page, allocated in state 0; layoutText writes
	 * into them, so it must not run earlier.
	 */
	public static StringBuffer[] textLines;
	public static int textPos;
	public static int lineCount;
	/**
	 * linesPerPage lines are shown at once, starting at firstLine.
	 */
	public static int linesPerPage;
	/**
	 * Page of the current story, also the index into stageImages.
	 */
	public static int pageIndex;
	public static int firstLine;
	/**
	 * revealPos counts the characters typed out so far on the shown lines; revealEnd is their
	 * total character count.
	 */
	public static int revealPos;
	public static int revealEnd;
	public static int textX;
	public static int textY;
	public static int textAreaHeight;
	/**
	 * X of the page picture; starts one screen width to the right and slides left 30 pixels a
	 * frame until centered.
	 */
	public static int imageX;
	public static int scrollImageY;
	/**
	 * Selects the backdrop drawn by drawStageFrame: 1 is the menu backdrop with header and footer,
	 * 2 the stage playfield.
	 */
	public static int renderMode;
	/**
	 * State to enter after the high score screen, or -1 for none; every assignment here other than
	 * the -1 resets uses 4, the main menu.
	 */
	public static int pendingAction;
	/**
	 * Time the last vibration started; handleInput stops vibration once 200 ms have passed.
	 */
	public static long lastTickTime;
	public static boolean bossKilled;
	/**
	 * Stage chosen at start, also the music id played during play and after a pause.
	 */
	public static int selectedStage;
	/**
	 * random feeds randomBelow and randomRange; randomSeed is a separate linear congruential state
	 * used only by nextRandom and seeded from the clock in the constructor.
	 */
	public static Random random;
	public static long randomSeed;
	/**
	 * Bit flags: 8 marks the stage intro, 0x10 to 0x100 ask for a redraw of the HUD background,
	 * timer, enemy count, ammo and lives, 0x200 shows the boss bar, 0x400 flashes the playfield
	 * and 0x1000 marks a failed stage; each HUD bit is cleared once drawn.
	 */
	public static int hudFlags;
	/**
	 * Logical playfield size in pixels, 120 by 96, before the 1.5 screen scale.
	 */
	public static int playWidth;
	public static int playHeight;
	/**
	 * Current stage, 0 to 7; index 7 is reached through bonusUnlocked, or under cheatMode.
	 */
	public static byte stageIndex;
	/**
	 * Continues left in the current run; startStage sets 3 and each continue taken in state 26
	 * uses one.
	 */
	public static byte continuesLeft;
	/**
	 * [0] counts play ticks, wrapping at 65536, and paces animation; [2] is the banner countdown,
	 * set to 32 for the intro, a clear or a failure.
	 */
	public static int[] stageTimers;
	/**
	 * Time left in ticks; it only counts down while enemies remain and stageTimers[2] is 0, and
	 * time pickups cap it at the stage's limit.
	 */
	public static int timeLeft;
	/**
	 * Targets still to kill; reaching 0 starts the stage-clear countdown.
	 */
	public static int enemiesLeft;
	/**
	 * Shots left, capped at 99; reaching 0 fails the stage.
	 */
	public static int ammo;
	/**
	 * hitCount counts shots that hit a target and shotCount shots fired; their ratio gives the
	 * accuracy bonus.
	 */
	public static int hitCount;
	public static int shotCount;
	/**
	 * [0] is the current life and [1] its maximum (10); each landed enemy shot costs one unless
	 * cheatMode is on.
	 */
	public static int[] lives;
	/**
	 * Background layers of the current stage: [0] is the base, while [1] and [2] hold
	 * stage-specific extras such as a mirrored copy or an overlay.
	 */
	public static Image[] backdropImages;
	public static int scrollX;
	public static int scrollY;
	/**
	 * Up to three moving stage objects that are not enemies; helperCount says how many the stage
	 * uses and helperType selects their behaviour in updateHelpers.
	 */
	public static Image[] helperImages;
	public static int helperCount;
	public static int[] helperX;
	public static int[] helperY;
	public static int[] helperVelX;
	public static int[] helperVelY;
	public static int[] helperPhase;
	public static int[] helperTimer;
	public static byte[] helperType;
	public static int[] helperAngle;
	/**
	 * Image drawn at the crosshair position.
	 */
	public static Image playerImage;
	/**
	 * Crosshair position, 16.16 fixed point in logical pixels.
	 */
	public static int playerX;
	public static int playerY;
	/**
	 * Amplitude of the idle jitter per tick in logical pixels; set per stage in state 22.
	 */
	public static int playerSpeed;
	/**
	 * Factor applied to a movement step while keyDown(1048575) holds; set per stage in state 22.
	 */
	public static int speedMultiplier;
	/**
	 * Crosshair limits in 16.16: [0] and [1] are minimum and maximum x, [2] and [3] minimum and
	 * maximum y, each a viewOffsetByMode margin inside the playfield.
	 */
	public static int[] playerBounds;
	/**
	 * 0 keeps the view fixed; 1 centers the view on the crosshair so the world moves around it.
	 */
	public static byte viewMode;
	/**
	 * Bit 2 means the player was hit this tick; bit 4 means a shot was fired this tick and no
	 * target has taken it yet.
	 */
	public static int eventFlags;
	/**
	 * score is the run total; the four bonus parts are computed when a stage is cleared and shown
	 * on the results screens.
	 */
	public static int score;
	public static int killScore;
	public static int timeScore;
	public static int lifeScore;
	public static int accuracyScore;
	/**
	 * Enemies alive, raised by spawnEnemies and lowered in updateEnemies; new ones spawn only
	 * while it is below spawnLimit.
	 */
	public static int activeEnemies;
	public static int spawnLimit;
	/**
	 * Position in the spawn queue; spawnTimer counts ticks since the last queue step.
	 */
	public static int spawnQueueIndex;
	public static int spawnTimer;
	/**
	 * Spawn queue built by initStage, one entry per enemy of the stage; spawnTimes has one extra
	 * slot for the -1 end marker.
	 */
	public static int[] spawnTimes;
	public static int[] spawnXs;
	public static int[] spawnYs;
	public static int[] spawnSpeedXs;
	public static int[] spawnSpeedYs;
	public static short[] spawnFlags;
	public static int[] spawnDelays;
	public static int[] spawnHealths;
	public static byte[] spawnMotion;
	public static byte[] spawnFrames;
	public static int[] spawnRangeX;
	public static int[] spawnRangeY;
	/**
	 * Slot of the enemy whose health the boss bar shows, or -1.
	 */
	public static int bossIndex;
	/**
	 * Frame images of the current stage's enemies, indexed by enemyFrame.
	 */
	public static Image[] enemyFrames;
	/**
	 * Per-slot enemy state for ten slots; enemyRange holds two values whose meaning depends on the
	 * motion, such as bounce limits, speed caps or a fire mask.
	 */
	public static int[] enemyX;
	public static int[] enemyY;
	public static int[] enemyVelX;
	public static int[] enemyVelY;
	public static short[] enemyFlags;
	public static int[] enemyTick;
	public static int[] enemyState;
	public static int[] enemyHealth;
	public static int[] enemyMotion;
	public static int[] enemyFrame;
	public static int[][] enemyRange;
	/**
	 * Free and live lists over the ten enemy slots: element 0 is the head and element i + 1 holds
	 * the slot after slot i, with -1 ending a list.
	 */
	public static byte[] freeEnemySlots;
	public static byte[] liveEnemyList;
	/**
	 * Sixteen short-lived sprites: type 0 is debris, while types 1 and 2 are enemy shots that may
	 * land on the player when their life runs out.
	 */
	public static int[] effectTypes;
	public static int[] effectX;
	public static int[] effectY;
	public static int[] effectVelX;
	public static int[] effectVelY;
	public static int[] effectLife;
	public static byte[] freeEffectSlots;
	public static byte[] liveEffectList;
	/**
	 * Eight pickups a shot can collect; particleType selects the effect in updateParticles.
	 */
	public static int[] particleX;
	public static int[] particleY;
	public static int[] particleType;
	public static int[] particleTimer;
	public static byte[] freeParticleSlots;
	public static byte[] liveParticleList;
	/**
	 * Twenty-four line sparks; [n][0] is the head and [n][1] the previous head, joined by a line.
	 */
	public static int[][] sparkX;
	public static int[][] sparkY;
	public static int[] sparkAngle;
	public static int[] sparkType;
	public static int[] sparkLife;
	public static byte[] freeSparkSlots;
	public static byte[] liveSparkList;
	/**
	 * Cursors shared by every list walker; each walker resets them on entry, so one walker must
	 * not call another while it runs.
	 */
	public static byte prevIndex;
	public static byte curIndex;
	/**
	 * Scratch values for aiming and movement, shared across methods.
	 */
	public static int aimDX;
	public static int aimDY;
	public static int absDX;
	public static int absDY;
	public static int moveDX;
	public static int moveDY;
	public static int moveDir;
	/**
	 * String ids of the three banner lines drawn over the playfield; -1 skips a line.
	 */
	public static int[] bannerTextIds;
	/**
	 * Set when a shot hits a target flagged 0x80 while no countdown runs; it makes the failure
	 * banner use strings 112 to 114 once.
	 */
	public static boolean bonusDropped;
	private static int[] sinTable;
	/**
	 * Half-size of each helper type's hit box in 16.16; 983040 is 15 pixels.
	 */
	private static int[] hitBoxX;
	private static int[] hitBoxY;
	/**
	 * Pixel offset from a helper's position to its image's top-left corner, per helper type.
	 */
	private static byte[] spriteOffsetX;
	private static byte[] spriteOffsetY;
	/**
	 * Offset from the crosshair position to playerImage's top-left corner, per viewMode.
	 */
	private static byte[] cannonOffsetX;
	private static byte[] cannonOffsetY;
	/**
	 * Per stage and enemy frame, half-size of the hit box in 16.16; 589824 is 9 pixels.
	 */
	private static int[][] enemyHitX;
	private static int[][] enemyHitY;
	/**
	 * Per stage and enemy frame, pixel offset from an enemy's position to its image's corner.
	 */
	private static byte[][] enemyDrawOffsetX;
	private static byte[][] enemyDrawOffsetY;
	/**
	 * Offset from an effect's position to its sprite's corner, per effect type.
	 */
	private static byte[] effectOffsetX;
	private static byte[] effectOffsetY;
	/**
	 * Pickup hit boxes, 6 pixels each way in 16.16, per pickup type.
	 */
	private static int[] particleHitX;
	private static int[] particleHitY;
	private static byte[] particleOffsetX;
	private static byte[] particleOffsetY;
	/**
	 * Picked with randomBelow(2) to give a random sign.
	 */
	private static byte[] signs;
	/**
	 * viewMode for each stage; stages 3 and 5 follow the crosshair.
	 */
	private static byte[] viewModeByStage;
	/**
	 * Margin of playerBounds for each viewMode: 10 or 32 pixels.
	 */
	private static byte[] viewOffsetByMode;
	/**
	 * Per-stage spawn templates; row s of each table holds spawnCycleTable[s] entries and
	 * initStage copies the chosen entry into the queue. Times and delays are ticks, positions
	 * pixels, speeds 16.16.
	 */
	public static int[][] spawnTimeTable;
	public static int[][] spawnXTable;
	public static int[][] spawnYTable;
	public static int[][] spawnSpeedXTable;
	public static int[][] spawnSpeedYTable;
	public static short[][] spawnFlagTable;
	public static int[][] spawnDelayTable;
	public static int[][] spawnHealthTable;
	/**
	 * Number of templates per stage, the bound for random template picks.
	 */
	public static int[] spawnCycleTable;
	public static byte[][] spawnMotionTable;
	public static byte[][] spawnFrameTable;
	public static int[][] spawnRangeXTable;
	public static int[][] spawnRangeYTable;
	/**
	 * Enemies in each stage's queue and the kills needed to clear it; at most 32, the queue size.
	 */
	private static int[] enemyCounts;
	/**
	 * Starting timeLeft per stage and the cap for time pickups.
	 */
	private static int[] timeLimits;
	/**
	 * An enemy shot that runs out lands on the player with chance 1 in dropRates[stage].
	 */
	private static int[] dropRates;
	/**
	 * Rectangles in pixels where shots are blocked: row 0 holds seven zones for stage 4, row 1 six
	 * zones for stage 5.
	 */
	public static int[][] zoneMinX;
	public static int[][] zoneMinY;
	public static int[][] zoneMaxX;
	public static int[][] zoneMaxY;
	public static int[][] circlePoints;
	/**
	 * Banner slide distances in pixels; renderStage multiplies each by 1.5.
	 */
	public static int[] shakeOffsets;
	/**
	 * Queue index the spawn queue restarts from, per stage, when it wraps while enemies remain.
	 */
	public static int[] spawnLoopNext;
	/**
	 * Two weak spots on helper type 3, in pixels from its image's top-left corner.
	 */
	public static int[] bossHitX;
	public static int[] bossHitY;
	public static int[] bossHitW;
	public static int[] bossHitH;
	/**
	 * Multi-tap state: last letter key, the cursor in the name, whether the next letter starts
	 * fresh, the time of the last key and the presses on it.
	 */
	private static int lastNameKey;
	private static int nameCursor;
	private static boolean nameFresh;
	private static long lastNameKeyTime;
	private static int nameKeyPresses;
	private static StringBuffer nameBuffer;
	/**
	 * Letters for keys 2 to 9; keys 7 and 9 have four, the rest three.
	 */
	public static char[][] keyLetters;

	static
	{
		resourceBuffer = new byte[780];
		imageBuffer = new byte[30000];
		stageImages = new Image[3];
		// For a negative label v the key shows the digit -(v + 1), so -1 is 0 and -10 is 9; other
		// labels index strings.
		keyLabelTable = new int[][]{{1, -1}, {2, -2}, {4, -3}, {8, -4}, {16, -5}, {32, -6}, {64, -7}, {128, -8}, {256, -9},
				{512, -10}, {1024, 67}, {2048, 68}, {4096, 69}, {8192, 70}, {16384, 71}, {32768, 72}, {65536, 73},
				{131072, 74}, {262144, 74}};
		keyMasks = new int[]{8208, 16448, 4100, 33024, 65568, 2, 8, 128, 512, 1024, 512};
		musicFiles = new String[]{"music_loop1.mid", "music_loop2.mid", "music_loop3.mid", "music_loop4.mid", "music_loop5.mid",
				"music_loop6.mid", "music_loop7.mid", "music_loop8.mid"};
		stageSpriteIds = new short[][]{{12, 13, 14, 15, 5, 7}, {17, 61, 18, 19, 20, 77, 5, 7},
				{22, 23, 24, 25, 26, 27, 28, 29, 5, 7, 62, 63, 64, 65}, {31, 32, 33, 34, 5, 8, 66, 67},
				{25, 26, 64, 65, 27, 36, 87, 88, 37, 38, 5, 7}, {40, 41, 68, 69, 42, 43, 44, 5, 8},
				{25, 26, 64, 65, 27, 46, 47, 48, 49, 50, 51, 52, 53, 54, 5, 7, 95, 96}, {56, 57, 58, 59, 60, 5, 7}};
		resourceNames = new String[]{"atitle.pal", "azil.png", "aupl.png", "atitle.png", "atitleb.png", "acommon.png",
				"acommon.dat", "aA00.png", "aA10.png", "asf.png", "asf.dat", "bstage1.pal", "btl.png", "btm.png",
				"bts.png", "bbg1.png", "bstage2.pal", "bE100.png", "bH110.png", "bH111.png", "bS100.png", "cstage3.pal",
				"cE200.png", "cE210.png", "cE211.png", "cE220.png", "cE221.png", "cE224.png", "cH200.png", "cS200.png",
				"cstage4.pal", "cE300.png", "cE301.png", "cE304.png", "cS300.png", "dstage5.pal", "dE410.png",
				"dS400.png", "dS401.png", "dstage6.pal", "dE500.png", "dE501.png", "dE504.png", "dS500.png",
				"dS501.png", "estage7.pal", "eE610.png", "eE611.png", "eE612.png", "eE613.png", "eE614.png",
				"eH600.png", "eH610.png", "eH611.png", "eS600.png", "estage8.pal", "eE700.png", "eE710.png",
				"eE720.png", "eE730.png", "eS700.png", "bE110.png", "cE212.png", "cE213.png", "cE222.png", "cE223.png",
				"cE302.png", "cE303.png", "dE502.png", "dE503.png", "acappal.pal", "agia.png", "agib.png", "agic.png",
				"bsb1a.png", "bsb1b.png", "bsb1c.png", "bS110.png", "bsb2a.png", "bsb2b.png", "bsb2c.png", "csb3a.png",
				"csb3b.png", "csb3c.png", "csb4a.png", "csb4b.png", "csb4c.png", "dE411.png", "dE412.png", "dsb5a.png",
				"dsb5b.png", "dsb5c.png", "dsb6a.png", "dsb6b.png", "dsb6c.png", "eS610.png", "eS611.png", "esb7a.png",
				"esb7b.png", "esb7c.png", "esb8a.png", "esb8b.png", "esb8c.png", "fsbfa.png", "fsbfb.png", "fsbfc.png",
				"fsbsa.png", "fsbsb.png", "fsbsc.png"};
		stageResourceTable = new short[][]{{3, 1, 71, 2, 72, 3, 73}, {3, 4, 74, 5, 75, 6, 76}, {3, 7, 78, 8, 79, 9, 80},
				{3, 10, 81, 11, 82, 12, 83}, {3, 13, 84, 14, 85, 15, 86}, {3, 16, 89, 17, 90, 18, 91},
				{3, 19, 92, 20, 93, 21, 94}, {3, 22, 97, 23, 98, 24, 99}, {3, 25, 100, 26, 101, 27, 102},
				{3, 28, 103, 29, 104, 30, 105}, {3, 31, 106, 32, 107, 33, 108}};
		spriteCache = new Image[109];
		textBuffer = new StringBuffer();
		textLines = new StringBuffer[10];
		random = new Random();
		stageTimers = new int[3];
		lives = new int[2];
		backdropImages = new Image[3];
		helperImages = new Image[3];
		helperX = new int[3];
		helperY = new int[3];
		helperVelX = new int[3];
		helperVelY = new int[3];
		helperPhase = new int[3];
		helperTimer = new int[3];
		helperType = new byte[3];
		helperAngle = new int[3];
		playerBounds = new int[4];
		// 33 entries: up to 32 queued enemies plus the end marker.
		spawnTimes = new int[33];
		spawnXs = new int[32];
		spawnYs = new int[32];
		spawnSpeedXs = new int[32];
		spawnSpeedYs = new int[32];
		spawnFlags = new short[32];
		spawnDelays = new int[32];
		spawnHealths = new int[32];
		spawnMotion = new byte[32];
		spawnFrames = new byte[32];
		spawnRangeX = new int[32];
		spawnRangeY = new int[32];
		enemyFrames = new Image[10];
		enemyX = new int[10];
		enemyY = new int[10];
		enemyVelX = new int[10];
		enemyVelY = new int[10];
		enemyFlags = new short[10];
		enemyTick = new int[10];
		enemyState = new int[10];
		enemyHealth = new int[10];
		enemyMotion = new int[10];
		enemyFrame = new int[10];
		enemyRange = new int[10][2];
		// One more element than there are slots, because element 0 is the list head.
		freeEnemySlots = new byte[11];
		liveEnemyList = new byte[11];
		effectTypes = new int[16];
		effectX = new int[16];
		effectY = new int[16];
		effectVelX = new int[16];
		effectVelY = new int[16];
		effectLife = new int[16];
		freeEffectSlots = new byte[17];
		liveEffectList = new byte[17];
		particleX = new int[8];
		particleY = new int[8];
		particleType = new int[8];
		particleTimer = new int[8];
		freeParticleSlots = new byte[9];
		liveParticleList = new byte[9];
		sparkX = new int[24][2];
		sparkY = new int[24][2];
		sparkAngle = new int[24];
		sparkType = new int[24];
		sparkLife = new int[24];
		freeSparkSlots = new byte[25];
		liveSparkList = new byte[25];
		bannerTextIds = new int[3];
		// 16.16 fixed-point sine over 128 steps per turn
		sinTable = new int[]{65536, 65536, 65536, 64880, 64225, 63570, 62914, 61603, 60293, 58982, 57672, 56361, 54395, 52429,
				50463, 48496, 46530, 43910, 41288, 39322, 36700, 33423, 30802, 28180, 24904, 22282, 19005, 15728, 13107,
				9831, 6554, 3277, 0, -3277, -6554, -9831, -13107, -15728, -19005, -22282, -24904, -28180, -30802,
				-33423, -36700, -39322, -41288, -43910, -46530, -48496, -50463, -52429, -54395, -56361, -57672, -58982,
				-60293, -61603, -62914, -63570, -64225, -64880, -65536, -65536, -65536, -65536, -65536, -64880, -64225,
				-63570, -62914, -61603, -60293, -58982, -57672, -56361, -54395, -52429, -50463, -48496, -46530, -43910,
				-41288, -39322, -36700, -33423, -30802, -28180, -24904, -22282, -19005, -15728, -13107, -9831, -6554,
				-3277, 0, 3277, 6554, 9831, 13107, 15728, 19005, 22282, 24904, 28180, 30802, 33423, 36700, 39322, 41288,
				43910, 46530, 48496, 50463, 52429, 54395, 56361, 57672, 58982, 60293, 61603, 62914, 63570, 64225, 64880,
				65536, 65536};
		hitBoxX = new int[]{983040, 1638400, 2097152, 2097152, 1966080, 2097152};
		hitBoxY = new int[]{851968, 1310720, 917504, 720896, 851968, 720896};
		spriteOffsetX = new byte[]{26, 35, 37, 32, 30, 32};
		spriteOffsetY = new byte[]{16, 23, 19, 11, 13, 11};
		cannonOffsetX = new byte[]{10, 60};
		cannonOffsetY = new byte[]{10, 48};
		enemyHitX = new int[][]{{589824, 458752, 262144}, {458752, 458752},
				{917504, 393216, 393216, 393216, 393216, 393216, 393216, 393216, 393216, 393216},
				{1376256, 1310720, 1376256, 1310720, 1572864},
				{393216, 393216, 393216, 393216, 393216, 720896, 720896, 786432},
				{851968, 851968, 851968, 851968, 851968},
				{589824, 589824, 589824, 589824, 589824, 393216, 393216, 393216, 393216, 393216},
				{655360, 393216, 851968, 1114112}};
		enemyHitY = new int[][]{{589824, 458752, 262144}, {655360, 655360},
				{655360, 851968, 851968, 851968, 851968, 851968, 851968, 851968, 851968, 851968},
				{2490368, 2424832, 2490368, 2424832, 2424832},
				{851968, 851968, 851968, 851968, 851968, 655360, 589824, 655360},
				{1048576, 1048576, 1048576, 1048576, 1048576},
				{917504, 917504, 917504, 917504, 917504, 851968, 851968, 851968, 851968, 851968},
				{655360, 851968, 983040, 786432}};
		enemyDrawOffsetX = new byte[][]{{12, 8, 4}, {7, 7}, {38, 6, 6, 6, 6, 6, 6, 6, 6, 6}, {33, 32, 33, 32, 36},
				{6, 6, 6, 6, 6, 11, 11, 12}, {13, 13, 13, 13, 13}, {9, 9, 9, 9, 9, 6, 6, 6, 6, 6}, {10, 6, 13, 17}};
		enemyDrawOffsetY = new byte[][]{{12, 8, 4}, {10, 10}, {20, 13, 13, 13, 13, 13, 13, 13, 13, 13}, {38, 37, 38, 37, 37},
				{13, 13, 13, 13, 13, 10, 8, 10}, {16, 16, 16, 16, 16}, {14, 14, 14, 14, 14, 13, 13, 13, 13, 13},
				{10, 13, 15, 12}};
		effectOffsetX = new byte[]{10, 6, 12};
		effectOffsetY = new byte[]{10, 6, 11};
		particleHitX = new int[]{393216, 393216, 393216, 393216};
		particleHitY = new int[]{393216, 393216, 393216, 393216};
		particleOffsetX = new byte[]{6, 6, 6, 6};
		particleOffsetY = new byte[]{6, 6, 6, 6};
		signs = new byte[]{-1, 1};
		viewModeByStage = new byte[]{0, 0, 0, 1, 0, 1, 0, 0};
		viewOffsetByMode = new byte[]{10, 32};
		spawnTimeTable = new int[][]{{8, 8, 8, 8, 8, 8}, {16, 16}, {0, 0, 8, 6, 12}, {0}, {8, 8, 8, 16, 16, 16}, {8, 8, 8},
				{4, 8, 8}, {8, 8, 8, 8, 8, 8, 8, 8, 8}};
		spawnXTable = new int[][]{{32, 49, 70, 77, 24, 48}, {0, 0}, {38, 23, 11, 78, 114}, {0}, {43, 94, 21, 43, 94, 21},
				{43, 94, 21}, {21, 94, 76}, {40, 71, 103, 17, 56, 95, 17, 58, 99}};
		spawnYTable = new int[][]{{62, 56, 55, 62, 56, 55}, {0, 0}, {20, 43, 48, 38, 33}, {70}, {17, 47, 75, 17, 47, 75},
				{55, 55, 55}, {65, 75, 70}, {13, 14, 16, 42, 45, 48, 75, 75, 75}};
		spawnSpeedXTable = new int[][]{{0, 0, 0, -458752, 196608, 131072}, {-1376256, 1376256}, {0, 0, 0, 0, 0}, {-262144},
				{0, 0, 0, 0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0}};
		spawnSpeedYTable = new int[][]{{0, 0, 0, 0, 0, 0}, {-589824, -589824}, {0, 0, 0, 0, 0}, {0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0},
				{0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0}};
		spawnFlagTable = new short[][]{{0, 0, 0, 16, 16, 16}, {16, 16}, {64, 160, 32, 32, 32}, {32}, {32, 32, 32, 0, 0, 0},
				{32, 32, 32}, {32, 32, 32}, {0, 0, 0, 0, 0, 0, 0, 0, 0}};
		spawnDelayTable = new int[][]{{16, 16, 16, 16, 16, 16}, {16, 16}, {16, 16, 32, 16, 24}, {0}, {16, 16, 16, 64, 64, 64},
				{16, 16, 16}, {16, 16, 16}, {16, 16, 16, 16, 16, 16, 16, 16, 16}};
		spawnHealthTable = new int[][]{{1, 1, 1, 1, 1, 1}, {1, 1}, {15, 50, 1, 1, 1}, {45}, {1, 1, 1, 1, 1, 1}, {1, 1, 1}, {30, 2, 2},
				{1, 1, 1, 1, 1, 1, 1, 1, 1}};
		spawnCycleTable = new int[]{6, 2, 5, 1, 6, 3, 3, 9};
		spawnMotionTable = new byte[][]{{0, 0, 0, 1, 1, 1}, {2, 2}, {3, 4, 4, 4, 4}, {5}, {6, 6, 6, 7, 7, 7}, {6, 6, 6}, {8, 9, 9},
				{7, 7, 7, 7, 7, 7, 7, 7, 7}};
		spawnFrameTable = new byte[][]{{0, 1, 2, 0, 1, 2}, {0, 1}, {0, 1, 5, 5, 5}, {0}, {0, 0, 0, 5, 6, 7}, {0, 0, 0}, {0, 5, 5},
				{0, 0, 0, 1, 2, 2, 3, 3, 3}};
		spawnRangeXTable = new int[][]{{0, 0, 0, 458752, 1572864, 1835008}, {15, 15}, {0, 91750, 327680, 393216, 196608}, {90},
				{0, 0, 0, 0, 0, 0}, {0, 64, 0}, {0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0}};
		spawnRangeYTable = new int[][]{{0, 0, 0, 5046272, 4325376, 4587520}, {0, 0}, {0, 91750, 131072, 65536, 196608}, {0},
				{0, 0, 0, 0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0}};
		enemyCounts = new int[]{6, 10, 18, 1, 20, 24, 27, 32};
		timeLimits = new int[]{1200, 600, 600, 900, 750, 600, 1800, 900};
		dropRates = new int[]{8, 3, 5, 4, 2, 8, 5, 2};
		zoneMinX = new int[][]{{75, 9, 63, 0, 0, 0, 0}, {0, 32, 71, 111, 0, 0, 0}};
		zoneMinY = new int[][]{{8, 37, 66, 0, 27, 56, 85}, {26, 26, 27, 26, 0, 69, 0}};
		zoneMaxX = new int[][]{{90, 22, 77, 120, 120, 120, 120}, {7, 45, 83, 120, 120, 120, 0}};
		zoneMaxY = new int[][]{{27, 56, 85, 8, 37, 66, 96}, {67, 68, 68, 68, 26, 96, 0}};
		circlePoints = new int[][]{{0, 3, 9, 18, 31, 44, 53, 59, 62, 59, 53, 44, 31, 18, 9, 3},
				{31, 18, 9, 3, 0, 3, 9, 18, 31, 44, 53, 59, 62, 59, 53, 44}};
		shakeOffsets = new int[]{1, 4, 16, 64};
		spawnLoopNext = new int[]{0, 1, 2, 0, 0, 0, 1, 0};
		bossHitX = new int[]{10, 42};
		bossHitY = new int[]{14, 14};
		bossHitW = new int[]{10, 10};
		bossHitH = new int[]{8, 8};
		keyLetters = new char[][]{{'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'},
				{'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
	}

	/**
	 * Sets up fonts, default settings and the default high score table, then overlays whatever the
	 * saved record holds. Resource 0 is loaded before image 9 because loadImage splices
	 * resourceBuffer into the image it builds.
	 */
	public static final void loadProgress()
	{
		highScoreNames[0] = "GUNIT";
		highScoreNames[1] = "FIFTY";
		highScoreNames[2] = "CENT_";
		highScoreNames[3] = "LLOYD";
		highScoreNames[4] = "BANKS";
		highScoreNames[5] = "YOUNG";
		highScoreNames[6] = "BUCK_";
		highScoreNames[7] = "TONY_";
		highScoreNames[8] = "YAYO_";
		highScoreNames[9] = "GUNIT";
		final byte blankData[] = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		GameEngine.initMusic(musicFiles, blankData);
		loadedResource = -1;
		loadResource(0);
		titleFont.setFont(0,1,0);
		titleFont.spacing = 0;
		titleFont.setShadow(1,1);
		smallFont.setImage(loadImage(9));
		smallFont.loadMetrics("asf.dat");
		hudFlags = 2048;
		playWidth = 120;
		playHeight = 96;
		// Menu defaults; state 22 replaces both per stage.
		playerSpeed = 1;
		speedMultiplier = 2;
		// No life until initStage copies lives[1] into lives[0].
		lives[0] = 0;
		lives[1] = 10;
		// Defaults: maxLevel, musicOn, sfxOn, endingSeen, bonusUnlocked
		final byte[] defaultData = new byte[194];
		// Layout: five flag bytes, then ten entries of five name bytes and a four-byte
		// little-endian score, 95 bytes in all; the other 99 stay zero.
		int pos = 0;
		defaultData[pos++] = 0;
		defaultData[pos++] = 1;
		defaultData[pos++] = 1;
		defaultData[pos++] = 0;
		defaultData[pos++] = 0;
		// Highscores
		for(int highscore = 0; highscore < 10; highscore++)
		{
			defaultData[pos++] = (byte)highScoreNames[highscore].charAt(0);
			defaultData[pos++] = (byte)highScoreNames[highscore].charAt(1);
			defaultData[pos++] = (byte)highScoreNames[highscore].charAt(2);
			defaultData[pos++] = (byte)highScoreNames[highscore].charAt(3);
			defaultData[pos++] = (byte)highScoreNames[highscore].charAt(4);

			// Defaults fall by 5000 from 50000, so entry 9 holds 5000; 50000 is written as bytes
			// 0x50, 0xC3, 0 and 0.
			final int score = 50000 - highscore * 5000;
			defaultData[pos++] = (byte)score;
			defaultData[pos++] = (byte)(score >> 8);
			defaultData[pos++] = (byte)(score >> 16);
			defaultData[pos++] = (byte)(score >> 24);
		}

		// Overwrites the defaults with the stored record, if there is one
		GameEngine.loadRecord(defaultData, 194);
		int readPos = 0;
		// Bytes are signed, so a stored byte above 127 reads back negative; for the flags only the
		// value 1 counts as true.
		maxLevel = defaultData[readPos++];
		musicOn = defaultData[readPos++] == 1;
		sfxOn = defaultData[readPos++] == 1;
		endingSeen = defaultData[readPos++] == 1;
		bonusUnlocked = defaultData[readPos++] == 1;
		// Highscores
		for(int highscore = 0; highscore < 10; highscore++)
		{
			// The new-entry flag is cleared on every load.
			highScores[highscore][0] = 0;
			highScores[highscore][1] = defaultData[readPos++];
			highScores[highscore][2] = defaultData[readPos++];
			highScores[highscore][3] = defaultData[readPos++];
			highScores[highscore][4] = defaultData[readPos++];
			highScores[highscore][5] = defaultData[readPos++];
			// The low three bytes are masked to undo sign extension; the top byte needs no mask
			// because shifting left by 24 drops the extended bits.
			highScores[highscore][6] = defaultData[readPos++] & 255;
			highScores[highscore][6] |= (defaultData[readPos++] & 255) << 8;
			highScores[highscore][6] |= (defaultData[readPos++] & 255) << 16;
			highScores[highscore][6] |= defaultData[readPos++] << 24;
		}
	}

	/**
	 * Writes the settings and table in exactly the layout loadProgress reads; a change to one must
	 * be made in the other.
	 */
	public static final void saveProgress()
	{
		// maxLevel, musicOn, sfxOn, endingSeen, bonusUnlocked
		final byte[] defaultData = new byte[194];
		int pos = 0;
		// The cast keeps the low 8 bits; maxLevel stays within 0 to 6.
		defaultData[pos++] = (byte)maxLevel;
		defaultData[pos++] = (byte)(musicOn   ? 1 : 0);
		defaultData[pos++] = (byte)(sfxOn     ? 1 : 0);
		defaultData[pos++] = (byte)(endingSeen ? 1 : 0);
		defaultData[pos++] = (byte)(bonusUnlocked ? 1 : 0);

		for(int highscore = 0; highscore < 10; highscore++)
		{
			defaultData[pos++] = (byte)highScores[highscore][1];
			defaultData[pos++] = (byte)highScores[highscore][2];
			defaultData[pos++] = (byte)highScores[highscore][3];
			defaultData[pos++] = (byte)highScores[highscore][4];
			defaultData[pos++] = (byte)highScores[highscore][5];

			final int score = highScores[highscore][6];
			defaultData[pos++] = (byte)(score & 0xff);
			defaultData[pos++] = (byte)((score >> 8) & 0xff);
			defaultData[pos++] = (byte)((score >> 16) & 0xff);
			defaultData[pos++] = (byte)((score >> 24) & 0xff);
		}

		GameEngine.saveRecord(defaultData, 194);
	}

	/**
	 * Puts score into the first row it strictly beats, shifting lower rows down and dropping row
	 * 9, then saves even when nothing changed; a tie ranks below the existing entry. name needs at
	 * least five characters, which nameBuffer's five-character text gives.
	 */
	public static final void insertHighScore(final int score, final String name)
	{
		final String upperName = name.toUpperCase();
		for(int curHighscore = 0; curHighscore < 10; curHighscore++)
			if(score > highScores[curHighscore][6])
			{
				for(int newHighscore = 9; newHighscore > curHighscore; newHighscore--)
				{
					highScores[newHighscore][1] = highScores[newHighscore-1][1];
					highScores[newHighscore][2] = highScores[newHighscore-1][2];
					highScores[newHighscore][3] = highScores[newHighscore-1][3];
					highScores[newHighscore][4] = highScores[newHighscore-1][4];
					highScores[newHighscore][5] = highScores[newHighscore-1][5];
					highScores[newHighscore][6] = highScores[newHighscore-1][6];
				}
				// Marks the row as just entered.
				highScores[curHighscore][0] = 1;
				highScores[curHighscore][1] = upperName.charAt(0);
				highScores[curHighscore][2] = upperName.charAt(1);
				highScores[curHighscore][3] = upperName.charAt(2);
				highScores[curHighscore][4] = upperName.charAt(3);
				highScores[curHighscore][5] = upperName.charAt(4);
				highScores[curHighscore][6] = score;
				break;
			}

		saveProgress();
	}

	/**
	 * Draws one sprite of a packed sheet by clipping to the sprite's rectangle and drawing the
	 * whole sheet shifted so the sprite's source corner falls at the clip's corner. Bytes per
	 * sprite: 0 and 1 source x and y, 2 and 3 clip size, 4 and 5 full size, 6 and 7 drawing
	 * offset. Anchor bit 1 centers horizontally and bit 2 vertically by half the full size;
	 * callers here pass 20, which sets neither bit.
	 */
	public static final void drawSprite(final RenderTarget renderTarget, final Image spriteSheet, final byte[] sprites, final int spriteid, int x, int y, final int anchor)
	{
		// Index of the sprite's first byte; sprite 15 starts at byte 120.
		int index = spriteid << 3;
		int offsetx = sprites[index + 6] & 255;
		int offsety = sprites[index + 7] & 255;
		int clipw = sprites[index + 2] & 255;
		int cliph = sprites[index + 3] & 255;
		int refx = sprites[index] & 255;
		int refy = sprites[index + 1] & 255;
		int worldx = 0;
		int worldy = 0;

		if((anchor & 1) != 0)
			worldx = -((sprites[index + 4]  & 255) >> 1);

		if((anchor & 2) != 0)
			worldy = -((sprites[index + 5]  & 255) >> 1);

		renderTarget.clipRect(x + offsetx + worldx, y + offsety + worldy,clipw,cliph);
		// Graphics anchor 20 is TOP | LEFT.
		renderTarget.drawImage(spriteSheet, x - refx + offsetx + worldx, y - refy + offsety + worldy,20);
		renderTarget.resetClip();
	}

	/**
	 * Reads resource resid whole into resourceBuffer and records its length, doing nothing when
	 * resid is already the loaded one. loadedResource changes before the read, so a read that
	 * throws is not repeated by the next call for the same id; the exception itself is swallowed.
	 */
	public static final void loadResource(final int resid)
	{
		if(loadedResource != resid)
		{
			loadedResource = resid;
			try
			{
				final InputStream in = GameEngine.midlet.getClass().getResourceAsStream("/"+resourceNames[resid]);
				int length = 0;
				int read = 0;
				// Reads byte by byte until the end of the stream.
				while((read = in.read()) != -1)
				{
					resourceBuffer[length]=(byte)read;
					length++;
				}

				loadedLength = length;

				in.close();
				System.gc();
			}
			catch(Exception ex)
			{
			}
		}
	}

	/**
	 * Rebuilds a PNG from a stripped resource: writes the signature, copies a block whose length
	 * the file's first four bytes give (big-endian, not copied), inserts the bytes loadResource
	 * last read, then appends the rest of the file. The matching resource must therefore be loaded
	 * with loadResource first. Returns null on any exception, including an image over 30000 bytes.
	 */
	public static final Image loadImage(final int resid)
	{
		Image image = null;
		System.gc();
		try {
			InputStream in;
			// PNG signature
			imageBuffer[0] = -119;
			imageBuffer[1] = 80;
			imageBuffer[2] = 78;
			imageBuffer[3] = 71;
			imageBuffer[4] = 13;
			imageBuffer[5] = 10;
			imageBuffer[6] = 26;
			imageBuffer[7] = 10;
			int pos = 8;
			in = GameEngine.midlet.getClass().getResourceAsStream("/"+resourceNames[resid]);
			// For a file starting 00 00 00 0D, 13 bytes follow the signature and pos ends at 21.
			int chunkLen = (in.read() & 255) << 24;
			chunkLen |= (in.read() & 255) << 16;
			chunkLen |= (in.read() & 255) << 8;
			chunkLen |= in.read() & 255;
			for (int n = 0; n < chunkLen; n++) {
				imageBuffer[pos] = (byte)in.read();
				pos++;
			}

			// the shared palette chunk loaded by loadResource()
			System.arraycopy(resourceBuffer, 0, imageBuffer, pos, loadedLength);
			pos += loadedLength;
			int read = 0;
			while ((read = in.read()) != -1) {
				imageBuffer[pos]=(byte)read;
				pos++;
			}
			in.close();
			System.gc();
			// Only the first pos bytes form the image.
			image = Image.createImage(imageBuffer, 0, pos);
		}

		catch (Exception ex) {}

		return image;
	}

	/**
	 * Returns a horizontally flipped copy with alpha kept: reads the ARGB pixels, reverses each
	 * row in place and builds a new image from them.
	 */
	private static Image mirrorImage(final Image source) {
		final int[] pixels = new int[source.getWidth() * source.getHeight()];
		source.getRGB(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
		// Each row starts at a multiple of the width.
		for (int i = 0; i < pixels.length; i += source.getWidth()) {
			mirrorRow(pixels, i, source.getWidth());
		}
		return Image.createRGBImage(pixels, source.getWidth(), source.getHeight(), true);
	}

	/**
	 * Reverses one row with XOR swaps; i always stays left of right, so a pixel is never XORed
	 * with itself, and the middle pixel of an odd width stays put. For width 5 starting at 0,
	 * pairs (0,4) and (1,3) swap.
	 */
	private static void mirrorRow(final int[] pixels, final int start, final int width) {
		for (int right = width - 1 + start, i = start, middle = start + width / 2; i < middle; ++i, --right) {
			pixels[i] ^= pixels[right];
			pixels[right] ^= pixels[i];
			pixels[i] ^= pixels[right];
		}
	}

	public final void stop()
	{
		super.stop();
	}

	public GameScreen(gunit midlet)
	{
		super(midlet);
		tempText.ensureCapacity(4096);
		// -1 marks banner lines as empty until renderStage fills them.
		bannerTextIds[0] = -1;
		bannerTextIds[1] = -1;
		bannerTextIds[2] = -1;
		// Seeds the generator behind nextRandom; random keeps its own seed.
		randomSeed = System.currentTimeMillis();
		// -1 means no state is waiting for the high score screen.
		pendingAction = -1;
	}

	/**
	 * Drops the references to stage images, the sprite data and the menu header and footer, then
	 * runs the garbage collector; callers reload whatever they need afterwards.
	 */
	public static final void unloadImages()
	{
		headerImage = null;
		footerImage = null;
		spriteData = null;

		for(int index = 0;index < 109; index++)
			spriteCache[index] = null;

		spriteSheet = null;

		for(int index = 0; index < 10; index++)
			enemyFrames[index] = null;

		for(int index = 0; index < 3; index++)
			backdropImages[index] = null;

		// Only the slots of the current stage's helpers are cleared.
		for(int index = 0; index < helperCount; index++)
			helperImages[index] = null;

		playerImage = null;

		System.gc();
	}

	/**
	 * Prepares the current state unless super.updateScreen handled it: allocates buffers, loads
	 * images, fills menuItems with string ids, lays out text and sets the viewport. Returns true
	 * in every case.
	 */
	public final boolean updateScreen()
	{
		if(super.updateScreen()) return true;

		switch(state)
		{
			// Boot state: allocates the ten reusable lines layoutText writes into.
			case 0:
				menuMusicStarted = false;
				screenPhase	= -1;
				frameCount = 0;

				for(int line = 0; line < 10; line++)
				{
					textLines[line] = new StringBuffer();
					textLines[line].ensureCapacity(64);
				}

				textBuffer.ensureCapacity(256);
				break;

			case 1:
				// Splash picture, kept until state 1 exits.
				if(null == splashImage)
					splashImage = loadImage(2);

				setViewport(9,13);
				break;

			case 2:
				// For a 176 by 208 screen: panelHeight = min(144, 172) = 144 and slideOffset =
				// (176 - 180) / 2 = -2, clamped to 0.
				panelHeight = Math.min(playHeight + (playHeight >> 1), GameEngine.screenHeight - 36);
				slideOffset = (GameEngine.screenWidth - (playWidth + (playWidth >> 1))) / 2;

				if(slideOffset < 0)
					slideOffset = 0;

				if(null == titleImage)
					titleImage = loadImage(1);

				// Music follows the saved setting from the first screen on.
				setMuted(!musicOn);
				setViewport(9,13);
				break;

			case 4:
				if(!menuMusicStarted)
				{
					playMusic(1);
					menuMusicStarted = true;
				}

				// Unloads stage images only on the first preparation after coming from elsewhere;
				// screenPhase 4 records that it was done.
				if(screenPhase != 4)
				{
					unloadImages();
					screenPhase = 4;
				}

				renderMode = 1;

				// Each image load re-selects resource 0, whose bytes loadImage splices in.
				if(null == headerImage)
				{
					loadResource(0);
					headerImage = loadImage(3);
				}

				if(null == footerImage)
				{
					loadResource(0);
					footerImage = loadImage(4);
				}

				// Items are string ids; selectMenuItem acts on these same ids, so both lists must
				// agree.
				menuCursor = 0;
				menuCount = 0;
				menuItems[menuCount++] = 50;
				menuItems[menuCount++] = 51;
				menuItems[menuCount++] = 52;
				menuItems[menuCount++] = 57;
				menuItems[menuCount++] = 53;
				menuItems[menuCount++] = 54;
				// The list starts below the header image.
				setupList(0,headerImage.getHeight(),GameEngine.screenWidth,GameEngine.screenHeight - headerImage.getHeight(),false);
				setViewport(0,13);
				System.gc();
				break;

			case 5:
				// Options list: music, sound effects and back; toggleOption handles 49, 45 and 55.
				menuCursor = 0;
				menuCount = 0;
				menuItems[menuCount++] = 49;
				menuItems[menuCount++] = 45;
				menuItems[menuCount++] = 55;

				setupList(0,0,GameEngine.screenWidth,GameEngine.screenHeight,true);
				setViewport(0,13);
				System.gc();
				break;

			default:
				break;

			case 7:
				loadResource(0);

				if(null == footerImage)
					footerImage = loadImage(4);

				// Creates nameBuffer, which handleInput reads on every tick of state 7.
				startNameEntry();
				renderMode = 1;
				setViewport(14,13);
				break;

			case 8:
				loadResource(0);
				// The score table starts at its first row.
				scoreScrollIndex = 0;

				if(null == footerImage)
					footerImage = loadImage(4);

				renderMode = 1;
				setViewport(1,13);
				System.gc();
				break;

			case 12:
				// Help menu: handleOptionsMenu maps 88, 90 and 92 to states 13, 14 and 15.
				menuCursor = 0;
				menuCount = 0;
				menuItems[menuCount++] = 88;
				menuItems[menuCount++] = 90;
				menuItems[menuCount++] = 92;
				menuItems[menuCount++] = 55;
				setupList(0,0,GameEngine.screenWidth,GameEngine.screenHeight,true);
				setViewport(0,13);
				break;

			case 13:
				tempText.setLength(0);
				tempText.append("<ac>").append(strings[88]).append(strings[89]);
				// The text area leaves room for the heading line plus a third of a line above it.
				prepareText(tempText.toString(),titleFont,GameEngine.screenWidth - 2,GameEngine.screenHeight - (titleFont.getHeight() / 3 + titleFont.getHeight()));
				setViewport(1,13);
				break;

			case 14:
				tempText.setLength(0);
				tempText.append("<ac>").append(strings[90]).append(strings[91]);
				tempText.append(strings[93]);
				prepareText(tempText.toString(),titleFont,GameEngine.screenWidth - 2,GameEngine.screenHeight - (titleFont.getHeight() / 3 + titleFont.getHeight()));
				setViewport(1,13);
				break;

			case 15:
				// Control help: each block names an action and appendKeyNames lists its keys; the
				// optional actions appear only when their mask is nonzero.
				tempText.setLength(0);
				tempText.append("<al>").append(strings[58].toUpperCase()).append(" :\n<ar>");
				appendKeyNames(tempText,keyMasks[2]);
				tempText.append("\n\n<al>").append(strings[61].toUpperCase()).append(" :\n<ar>");
				appendKeyNames(tempText,keyMasks[3]);
				tempText.append("\n\n<al>").append(strings[59].toUpperCase()).append(" :\n<ar>");
				appendKeyNames(tempText,keyMasks[0]);
				tempText.append("\n\n<al>").append(strings[60].toUpperCase()).append(" :\n<ar>");
				appendKeyNames(tempText,keyMasks[1]);
				tempText.append("\n\n<al>").append(strings[66].toUpperCase()).append(" :\n<ar>");
				appendKeyNames(tempText,keyMasks[4]);

				if(keyMasks[5] != 0)
				{
					tempText.append("\n\n<al>").append(strings[62].toUpperCase()).append(" :\n<ar>");
					appendKeyNames(tempText,keyMasks[5]);
				}

				if(keyMasks[6] != 0)
				{
					tempText.append("\n\n<al>").append(strings[63].toUpperCase()).append(" :\n<ar>");
					appendKeyNames(tempText,keyMasks[6]);
				}

				if(keyMasks[7] != 0)
				{
					tempText.append("\n\n<al>").append(strings[65].toUpperCase()).append(" :\n<ar>");
					appendKeyNames(tempText,keyMasks[7]);
				}

				if(keyMasks[8] != 0)
				{
					tempText.append("\n\n<al>").append(strings[64].toUpperCase()).append(" :\n<ar>");
					appendKeyNames(tempText,keyMasks[8]);
				}

				prepareText(tempText.toString(),titleFont,GameEngine.screenWidth - 2,GameEngine.screenHeight - (titleFont.getHeight() / 3 + titleFont.getHeight()));
				setViewport(1,13);
				break;

			case 16:
				tempText.setLength(0);
				tempText.append(strings[94]);
				prepareText(tempText.toString(),titleFont,GameEngine.screenWidth - 2,GameEngine.screenHeight);
				renderMode = 1;
				loadResource(0);

				if(null == footerImage)
					footerImage = loadImage(4);

				setViewport(14,13);
				System.gc();
				break;

			case 17:
				// Info menu; showInfoScreen passes the cursor position to prepareInfoText, so
				// items 0 to 4 map to its cases in order.
				menuCursor = 0;
				menuCount = 0;
				menuItems[menuCount++] = 57;
				menuItems[menuCount++] = 98;
				menuItems[menuCount++] = 56;
				menuItems[menuCount++] = 101;
				menuItems[menuCount++] = 103;
				menuItems[menuCount++] = 55;
				setupList(0,0,GameEngine.screenWidth,GameEngine.screenHeight,true);
				setViewport(0,13);
				break;

			case 18:
				setViewport(1,13);
				System.gc();
				break;

			case 19:
			{
				loadResource(0);

				if(null == footerImage)
					footerImage = loadImage(4);

				// Under cheatMode stages 0 to 6 are listed, otherwise 0 to maxLevel.
				final int levels = cheatMode ? 6 : maxLevel;
				menuCursor = 0;
				menuCount = 0;

				// one entry per unlocked level
				for(int level = 0; level < levels + 1; level++)
					menuItems[menuCount++] = 41;

				// The bonus entry sits just before the back item; selectLevel finds both by
				// position.
				if(bonusUnlocked || cheatMode)
					menuItems[menuCount++] = 0;

				menuItems[menuCount++] = 55;
				setupList(0,0,GameEngine.screenWidth,GameEngine.screenHeight,true);
				setViewport(0,13);
				System.gc();
				break;
			}

			case 20:
				// Intro story: resource 70 first, then the three pictures of stageResourceTable
				// row 0.
				loadResource(70);
				stageImages[0] = loadImage(71);
				stageImages[1] = loadImage(72);
				stageImages[2] = loadImage(73);

				pageIndex = 0;
				firstLine = 0;
				revealPos = 0;
				revealEnd = 0;
				layoutText(0);

				setViewport(7,9);
				break;

			case 21:
				unloadImages();
				loadResource(70);
				// Pictures of stageIndex's story, from row stageIndex + 1.
				stageImages[0] = loadImage(stageResourceTable[stageIndex + 1][2]);
				stageImages[1] = loadImage(stageResourceTable[stageIndex + 1][4]);
				stageImages[2] = loadImage(stageResourceTable[stageIndex + 1][6]);

				pageIndex = 0;
				firstLine = 0;
				revealPos = 0;
				revealEnd = 0;
				layoutText(1 + stageIndex);

				setViewport(7,9);
				break;

			case 22:
				screenPhase = -1;
				GameEngine.stopSound();
				// Loading takes one step to reset, one for the stage resource and sprite data, one
				// per sprite, one to assign images, one for initStage and one to schedule play:
				// the sprite count plus 5, so 11 for stage 0's six sprites.
				animFrames = stageSpriteIds[stageIndex].length + 5;
				loadStep = 0;
				loadIndex = 0;
				break;

			case 23:
				renderMode = 2;
				setViewport(3,13);
				System.gc();
				// Play music is the stage's own track.
				selectedStage = stageIndex;
				playMusic(selectedStage);
				break;

			case 24:
				GameEngine.stopSound();
				screenPhase = 24;
				menuMusicStarted = false;
				menuCursor = 0;
				menuCount = 0;
				menuItems[menuCount++] = 47;
				menuItems[menuCount++] = 51;
				menuItems[menuCount++] = 53;
				menuItems[menuCount++] = 57;
				menuItems[menuCount++] = 48;
				// The in-game menu list is as wide as the scaled playfield.
				setupList(0,0,playWidth + (playWidth >> 1),GameEngine.screenHeight,true);
				setViewport(0,13);
				System.gc();
				break;

			case 25:
				renderMode = 1;
				unloadImages();
				loadResource(70);

				stageImages[0] = loadImage(103);
				stageImages[1] = loadImage(104);
				stageImages[2] = loadImage(105);
				pageIndex = 0;
				firstLine = 0;
				revealPos = 0;
				revealEnd = 0;
				layoutText(9);

				setViewport(7,9);
				break;

			case 26:
				if(continuesLeft > 0)
				{
					menuCursor = 0;
					menuCount = 0;
					menuItems[menuCount++] = 35;
					menuItems[menuCount++] = 36;

					setupList(0,titleFont.getHeight() * 4 + titleFont.getHeight() / 3 * 3,GameEngine.screenWidth,GameEngine.screenHeight - titleFont.getHeight() * 4 - titleFont.getHeight() / 3 * 3,false);

					setViewport(0,13);
				}
				else
					setViewport(14,13);

				break;

			case 27:
				unloadImages();
				renderMode = 1;

				if(null == footerImage)
				{
					loadResource(0);
					footerImage = loadImage(4);
				}

				setViewport(14,13);
				System.gc();
				break;

			case 28:
				setViewport(14,13);
				break;

			case 29:
				unloadImages();
				loadResource(70);
				stageImages[0] = loadImage(106);
				stageImages[1] = loadImage(107);
				stageImages[2] = loadImage(108);

				pageIndex = 0;
				firstLine = 0;
				revealPos = 0;
				revealEnd = 0;
				layoutText(10);

				setViewport(7,9);
				break;
		}

		return true;
	}

	public final boolean handleInput()
	{
		if(super.handleInput()) return true;

		if(transitionActive && state != 3)
		{
			if(--transitionTimer < 0)
				setState(transitionTarget,transitionClearsHistory);
		}
		else
		{
			switch(state)
			{
				case 0:
					loadProgress();
					setState(2,true);
					break;

				case 1:
					if(stateTime > 3000 || keyPressed(1048575))
						scheduleTransition(4,true);
					break;

				case 2:
					if(stateTime > 3000 || keyPressed(1048575))
						scheduleTransition(1,true);
					break;

				default:
					break;

				case 4:
					navigateMenu(keyMasks[2],keyMasks[3]);

					if(keyPressed(keyMasks[2]) || keyPressed(keyMasks[3]))
						scrollToCursor();

					if(keyPressed(keyMasks[4]))
						selectMenuItem();
					break;

				case 5:
					navigateMenu(keyMasks[2],keyMasks[3]);

					if(keyPressed(keyMasks[2]) || keyPressed(keyMasks[3]))
						scrollToCursor();

					if(keyPressed(keyMasks[4]))
						toggleOption();
					break;

				case 7:
					int key = getPressedKey();
					handleNameKey(key);
					playerName = nameBuffer.toString();

					if(keyPressed(65536) && !keyPressed(32) && !keyDown(32))
					{
						insertHighScore(score, playerName);
						pendingAction = 4;
						scheduleTransition(8,true);
					}
					break;

				case 8:
				{
					final int titleH	= titleFont.getHeight();
					final int spacing 	= titleFont.getHeight() / 3;
					final int footerH	= titleFont.getHeight();
					final int scoreH	= smallFont.getHeight();

					// rows of the score list that fit below title and header line
					final int spaceY = screenHeight - (spacing + titleH + spacing + footerH + spacing);
					int rows = spaceY / scoreH;
					rows = Math.min(rows, 10);

					if(rows < 10)
						--rows;

					if(keyPressed(keyMasks[2]) && scoreScrollIndex > 0)
					{
						scoreScrollIndex--;
						needsRedraw = true;
					}
					if(keyPressed(keyMasks[3]) && scoreScrollIndex < 10 - rows)
					{
						scoreScrollIndex++;
						needsRedraw = true;
					}

					if(keyPressed(keyMasks[4]))
					{
						setState(pendingAction,true);
						pendingAction = -1;
					}
					break;
				}
				case 12:
					navigateMenu(keyMasks[2],keyMasks[3]);

					if(keyPressed(keyMasks[2]) || keyPressed(keyMasks[3]))
						scrollToCursor();

					if(keyPressed(keyMasks[4]))
						handleOptionsMenu();

					break;

				case 13:
				case 14:
				case 15:
				case 18:
				case 34:
					handleDirectionKeys(keyMasks[2],keyMasks[3]);

					if(keyPressed(keyMasks[4]))
						goBack();

					break;

				case 16:
					handleDirectionKeys(keyMasks[2],keyMasks[3]);

					if(keyPressed(keyMasks[4]))
						scheduleTransition(22,true);
					break;

				case 17:
					navigateMenu(keyMasks[2],keyMasks[3]);

					if(keyPressed(keyMasks[2]) || keyPressed(keyMasks[3]))
						scrollToCursor();

					if(keyPressed(keyMasks[4]))
						showInfoScreen();
					break;

				case 19:
					navigateMenu(keyMasks[2],keyMasks[3]);

					if(keyPressed(keyMasks[2]) || keyPressed(keyMasks[3]))
						scrollToCursor();

					if(keyPressed(keyMasks[4]))
						selectLevel();
					break;

				case 20:
					if(keyPressed(keyMasks[4]) && !advanceTextScroll(0))
						setState(21,true);

					break;

				case 21:
					if(keyPressed(keyMasks[4]) && !advanceTextScroll(1 + stageIndex))
					{
						if(stageIndex == 7)
							scheduleTransition(16,true);
						else
							scheduleTransition(22,true);
					}

					break;

				case 22:
					// stage loading runs one step per tick to drive the progress bar
					if(loadStep == 0)
					{
						unloadImages();
						bossKilled = false;
						playerSpeed = new int[] {1, 1, 1, 2, 1, 2, 2, 0}[stageIndex];
						speedMultiplier = new int[] {4, 4, 4, 3, 6, 5, 4, 0}[stageIndex];
					}
					else if(loadStep == 1)
					{
						switch(stageIndex)
						{
							case 0:
								loadResource(11);
								break;

							case 1:
								loadResource(16);
								break;

							case 2:
								loadResource(21);
								break;

							case 3:
								loadResource(30);
								break;

							case 4:
								loadResource(35);
								break;

							case 5:
								loadResource(39);
								break;

							case 6:
								loadResource(45);
								break;

							case 7:
								loadResource(55);
								break;

							default:
								break;
						}

						spriteData = GameEngine.loadData("acommon.dat");
					}
					else if(loadStep < (2 + stageSpriteIds[stageIndex].length))
					{
						spriteCache[stageSpriteIds[stageIndex][loadIndex]] = loadImage(stageSpriteIds[stageIndex][loadIndex]);
						++loadIndex;
					}
					else if(loadStep == (2 + loadIndex))
					{
						switch(stageIndex)
						{
							case 0:
								enemyFrames[0] = spriteCache[12];
								enemyFrames[1] = spriteCache[13];
								enemyFrames[2] = spriteCache[14];

								backdropImages[0] = spriteCache[15];
								helperCount = 0;
								playerImage = spriteCache[7];
								break;

							case 1:
								backdropImages[0] = spriteCache[20];
								backdropImages[1] = mirrorImage(backdropImages[0]);
								backdropImages[2] = spriteCache[77];
								enemyFrames[0] = spriteCache[17];
								enemyFrames[1] = spriteCache[61];
								helperCount = 2;
								helperImages[0] = spriteCache[18];
								helperImages[1] = spriteCache[19];
								playerImage = spriteCache[7];
								break;

							case 2:
								enemyFrames[0] = spriteCache[22];
								enemyFrames[1] = spriteCache[23];
								enemyFrames[2] = spriteCache[24];
								enemyFrames[3] = spriteCache[62];
								enemyFrames[4] = spriteCache[63];
								enemyFrames[5] = spriteCache[25];
								enemyFrames[6] = spriteCache[26];
								enemyFrames[7] = spriteCache[64];
								enemyFrames[8] = spriteCache[65];
								enemyFrames[9] = spriteCache[27];
								backdropImages[0] = spriteCache[29];
								helperCount = 1;
								helperImages[0] = spriteCache[28];
								playerImage = spriteCache[7];
								break;

							case 3:
								enemyFrames[0] = spriteCache[31];
								enemyFrames[1] = spriteCache[32];
								enemyFrames[2] = spriteCache[66];
								enemyFrames[3] = spriteCache[67];
								enemyFrames[4] = spriteCache[33];
								backdropImages[0] = spriteCache[34];
								helperCount = 0;
								playerImage = spriteCache[8];
								break;

							case 4:
								enemyFrames[0] = spriteCache[26];
								enemyFrames[1] = spriteCache[25];
								enemyFrames[2] = spriteCache[65];
								enemyFrames[3] = spriteCache[64];
								enemyFrames[4] = spriteCache[27];
								enemyFrames[5] = spriteCache[36];
								enemyFrames[6] = spriteCache[87];
								enemyFrames[7] = spriteCache[88];
								backdropImages[0] = spriteCache[37];
								backdropImages[1] = spriteCache[38];
								helperCount = 0;
								playerImage = spriteCache[7];
								break;

							case 5:
								enemyFrames[0] = spriteCache[40];
								enemyFrames[1] = spriteCache[41];
								enemyFrames[2] = spriteCache[68];
								enemyFrames[3] = spriteCache[69];
								enemyFrames[4] = spriteCache[42];
								backdropImages[0] = spriteCache[43];
								backdropImages[1] = spriteCache[44];
								helperCount = 0;
								playerImage = spriteCache[8];
								break;

							case 6:
								enemyFrames[0] = spriteCache[46];
								enemyFrames[1] = spriteCache[47];
								enemyFrames[2] = spriteCache[48];
								enemyFrames[3] = spriteCache[49];
								enemyFrames[4] = spriteCache[50];
								enemyFrames[5] = spriteCache[26];
								enemyFrames[6] = spriteCache[25];
								enemyFrames[7] = spriteCache[65];
								enemyFrames[8] = spriteCache[64];
								enemyFrames[9] = spriteCache[27];
								backdropImages[0] = spriteCache[54];
								backdropImages[1] = spriteCache[95];
								backdropImages[2] = spriteCache[96];
								helperCount = 3;
								helperImages[2] = spriteCache[53];
								helperImages[0] = spriteCache[51];
								helperImages[1] = spriteCache[52];
								playerImage = spriteCache[7];
								break;

							case 7:
								enemyFrames[0] = spriteCache[56];
								enemyFrames[1] = spriteCache[57];
								enemyFrames[2] = spriteCache[58];
								enemyFrames[3] = spriteCache[59];
								backdropImages[0] = spriteCache[60];
								helperCount = 0;
								playerImage = spriteCache[7];
								break;

							default:
								break;
						}
						spriteSheet = spriteCache[5];
					}
					else if(loadStep == (2 + loadIndex + 1))
						initStage();
					else
						scheduleTransition(23,true);
					loadStep++;
					needsRedraw = true;
					break;

				case 23:
					stageTimers[0] = stageTimers[0] + 1 & 65535;
					updateStage();

					if(cheatMode && keyPressed(keyMasks[9]))
					{
						bonusUnlocked = true;
						killScore = 625000;
						timeScore = 625000;
						score += killScore + timeScore;

						if(score > 9999999)
							score = 9999999;

						hitCount = 100;
						shotCount = 100;
						setState(27,true);
					}

					break;

				case 24:
					navigateMenu(keyMasks[2],keyMasks[3]);

					if(keyPressed(keyMasks[2]) || keyPressed(keyMasks[3]))
						scrollToCursor();

					if(keyPressed(keyMasks[4]))
						handleResultChoice();

					break;

				case 25:
					if(keyPressed(keyMasks[4]) && !advanceTextScroll(9))
						scheduleTransition(26,true);

					break;

				case 26:
					navigateMenu(keyMasks[2],keyMasks[3]);

					if(keyPressed(keyMasks[2]) || keyPressed(keyMasks[3]))
						scrollToCursor();

					if(keyPressed(keyMasks[4]))
						handleStageChoice();

					break;

				case 27:
					if(keyPressed(keyMasks[4]))
						setState(28,true);
					break;

				case 28:
					if(cheatMode)
					{
						if(keyPressed(2))
						{
							score = 0;
							needsFullRedraw = true;
						}
						else if(keyPressed(4))
						{
							score = 5000000;
							needsFullRedraw = true;
						}
						else if(keyPressed(8))
						{
							score = 6000000;
							needsFullRedraw = true;
						}
						else if(keyPressed(16))
						{
							score = 7000000;
							needsFullRedraw = true;
						}
						else if(keyPressed(64))
						{
							score = 8500000;
							needsFullRedraw = true;
						}
					}

					if(keyPressed(keyMasks[4]))
						advanceStage();

					break;

				case 29:
					if(keyPressed(keyMasks[4]) && !advanceTextScroll(10))
					{
						if(score > highScores[9][6])
							scheduleTransition(7,true);
						else
						{
							pendingAction = 4;
							scheduleTransition(8,true);
						}
					}
					break;
			}
		}

		if(System.currentTimeMillis() - lastTickTime >= 200)
			GameEngine.stopVibration();

		return true;
	}

	public final boolean exitState()
	{
		if(super.exitState())
			return true;
		switch(state)
		{
			default:
				break;

			case 1:
				splashImage = null;
				System.gc();
				break;

			case 2:
				titleImage = null;
				System.gc();
				break;

			case 7:
				endNameEntry();
				break;

			case 8:
				pendingAction = -1;
				break;

			case 13:
			case 14:
			case 15:
			case 16:
			case 18:
			case 34:
				clearText();
				break;

			case 20:
			case 21:
			case 25:
			case 29:
				stageImages[0] = null;
				stageImages[1] = null;
				stageImages[2] = null;
				System.gc();
				break;

			case 23:
				GameEngine.stopSound();
				break;

			case 28:
				footerImage = null;
				killScore = 0;
				timeScore = 0;
				accuracyScore = 0;
				lifeScore = 0;
				hitCount = 0;
				shotCount = 0;
				break;
		}
		return true;
	}

	public final boolean renderScreen(RenderTarget renderTarget, RenderTarget renderTarget2)
	{
		if(GameEngine.fullRedraw)
		{
			renderTarget.setColor(0);
			renderTarget.fillRect(-GameEngine.borderWidth,-GameEngine.borderHeight,GameEngine.screenWidth + (GameEngine.borderWidth * 2), GameEngine.borderHeight);
			renderTarget.fillRect(-GameEngine.borderWidth,0,GameEngine.borderWidth,GameEngine.screenHeight);
			renderTarget.fillRect(GameEngine.screenWidth,0,GameEngine.borderWidth,GameEngine.screenHeight);
			renderTarget.fillRect(-GameEngine.borderWidth,GameEngine.screenHeight,GameEngine.screenWidth + (GameEngine.borderWidth * 2), GameEngine.borderHeight);
		}

		if(!super.renderScreen(renderTarget, renderTarget2))
		{
			if(GameEngine.fullRedraw)
			{
				renderTarget2.setColor(0);
				renderTarget2.fillRect(0,0,GameEngine.screenWidth,GameEngine.screenHeight);
			}
			renderTarget2.setClip(0,0,GameEngine.screenWidth,GameEngine.screenHeight);
			if(state != 3 && renderMode == 2)
				renderTarget2.translate(slideOffset,0);

			switch(state)
			{
				default:
					break;

				case 1:
					if(GameEngine.fullRedraw && null != splashImage)
						renderTarget2.drawImage(splashImage,GameEngine.screenWidth / 2,GameEngine.screenHeight / 2,3);
					break;

				case 2:
					if(GameEngine.fullRedraw && null != titleImage)
						renderTarget2.drawImage(titleImage,GameEngine.screenWidth / 2,GameEngine.screenHeight / 2,3);
					break;

				case 3:
					if(GameEngine.fullRedraw)
					{
						tempText.setLength(0);
						tempText.append("- ").append(strings[46]).append(" -");
						titleFont.color = 16711680;
						titleFont.drawString(renderTarget2,tempText.toString(),GameEngine.screenWidth / 2,GameEngine.screenHeight / 2 - titleFont.getHeight() / 2, 17);
					}
					break;

				case 4:
					if(GameEngine.contentRedraw || GameEngine.fullRedraw)
					{
						drawStageFrame(renderTarget2,false);
						drawList(renderTarget2,listTitle);
					}
					break;

				case 5:
					if(GameEngine.fullRedraw || GameEngine.contentRedraw)
					{
						drawStageFrame(renderTarget2,false);
						drawStageFrame(renderTarget2,true);
						tempText.setLength(0);
						tempText.append("- ").append(strings[51]).append(" -");
						drawList(renderTarget2,tempText.toString());
					}
					break;

				case 7:
				{
					drawStageFrame(renderTarget2,false);

					final int border = titleFont.getHeight() / 2;
					int offy = (GameEngine.screenHeight - titleFont.getHeight() * 4 - border * 3) / 2;
					titleFont.color = 10070732;
					tempText.setLength(0);
					tempText.append(strings[40]).append(" : ").append(score);
					titleFont.drawString(renderTarget2, tempText.toString(), GameEngine.screenWidth / 2, offy, 17);
					offy += titleFont.getHeight() + border;
					titleFont.drawString(renderTarget2,strings[105],GameEngine.screenWidth / 2,offy,17);
					offy += titleFont.getHeight() + border;
					tempText.setLength(0);
					tempText.append(strings[87]).append(" : ").append(playerName);
					titleFont.drawString(renderTarget2,tempText.toString(),GameEngine.screenWidth / 2,offy,17);
					offy += titleFont.getHeight() + border;
					titleFont.drawString(renderTarget2,strings[106],GameEngine.screenWidth / 2,offy,17);
					break;
				}
				case 8:
				{
					final int rankWidth	= Math.max(titleFont.stringWidth(strings[39]),smallFont.stringWidth("00"));
					final int nameWidth	= Math.max(titleFont.stringWidth(strings[87]),smallFont.stringWidth("00000"));
					final int scoreWidth	= Math.max(titleFont.stringWidth(strings[40]),smallFont.stringWidth("0000000"));

					int halfGap = ((GameEngine.screenWidth - (rankWidth + nameWidth + scoreWidth)) / 3 / 2);
					int nameX = halfGap + rankWidth + halfGap + halfGap;
					int scoreX = nameX + nameWidth + halfGap + halfGap;

					final int titleH	= titleFont.getHeight();
					final int spacing 	= titleFont.getHeight() / 3;
					final int footerH	= titleFont.getHeight();
					final int scoreH	= smallFont.getHeight();

					// rows of the score list that fit below title and header line
					final int spaceY = screenHeight - (spacing + titleH + spacing + footerH + spacing);
					int rows = spaceY / scoreH;
					rows = Math.min(rows,10);

					// when scrolling, reserve half a row above and below for the arrows
					int arrowSize = 0;
					if(rows < 10)
					{
						--rows;
						arrowSize = scoreH / 2;
					}

					int offy = spacing;

					if(GameEngine.fullRedraw || GameEngine.contentRedraw)
						drawStageFrame(renderTarget2,false);

					if(arrowSize > 0)
						if(GameEngine.fullRedraw || GameEngine.contentRedraw)
						{
							if(scoreScrollIndex > 0)
								drawArrow(renderTarget2,GameEngine.screenWidth / 2,offy + titleH + spacing, 2, arrowSize, 0xff0000);

							if(scoreScrollIndex < 10 - rows)
								drawArrow(renderTarget2, GameEngine.screenWidth / 2, offy + titleH + spacing + arrowSize + footerH + spacing + rows * scoreH, 0, arrowSize, 0xff0000);
						}
					if(GameEngine.fullRedraw || GameEngine.contentRedraw)
					{
						titleFont.color = 16711680;
						tempText.setLength(0);
						tempText.append("- ").append(strings[82]).append(" -");
						titleFont.drawString(renderTarget2,tempText.toString(),GameEngine.screenWidth / 2,offy,17);
						titleFont.color = 10070732;
						titleFont.drawString(renderTarget2,strings[39],halfGap + (rankWidth - titleFont.stringWidth(strings[39])) / 2,offy + titleH + spacing + arrowSize,20);
						titleFont.drawString(renderTarget2,strings[87],nameX + (nameWidth - titleFont.stringWidth(strings[87])) / 2,offy + titleH + spacing + arrowSize,20);
						titleFont.drawString(renderTarget2,strings[40],scoreX + (scoreWidth - titleFont.stringWidth(strings[40])) / 2,offy + titleH + spacing + arrowSize,20);
					}
					offy += titleH + spacing + arrowSize + footerH + spacing;

					if(GameEngine.fullRedraw || GameEngine.contentRedraw)
					{
						for(int x = 0; x < rows; ++x, offy += scoreH)
						{
							final int listIndex = x + scoreScrollIndex;

							tempText.setLength(0);

							if((listIndex + 1) < 10)
								tempText.append("0");

							tempText.append(listIndex + 1);
							smallFont.drawString(renderTarget2,tempText.toString(),halfGap + (rankWidth - smallFont.stringWidth(tempText.toString())) / 2,offy,20);
							tempText.setLength(0);
							tempText.append((char)highScores[listIndex][1]);
							tempText.append((char)highScores[listIndex][2]);
							tempText.append((char)highScores[listIndex][3]);
							tempText.append((char)highScores[listIndex][4]);
							tempText.append((char)highScores[listIndex][5]);
							smallFont.drawString(renderTarget2,tempText.toString(),nameX + (nameWidth - smallFont.stringWidth(tempText.toString())) / 2,offy,20);

							final int value = highScores[listIndex][6];
							tempText.setLength(0);

							if(value < 1000000)
								tempText.append("0");

							if(value < 100000)
								tempText.append("0");

							if(value < 10000)
								tempText.append("0");

							if(value < 1000)
								tempText.append("0");

							if(value < 100)
								tempText.append("0");

							if(value < 10)
								tempText.append("0");

							tempText.append(value);
							smallFont.drawString(renderTarget2,tempText.toString(),scoreX + (scoreWidth - smallFont.stringWidth(tempText.toString())) / 2,offy,20);
						}
					}
					break;
				}

				case 12:
					if(GameEngine.fullRedraw || GameEngine.contentRedraw)
					{
						drawStageFrame(renderTarget2,false);
						drawStageFrame(renderTarget2,true);
						tempText.setLength(0);
						tempText.append("- ").append(strings[53]).append(" -");
						drawList(renderTarget2,tempText.toString());
					}
					break;

				case 13:
				case 14:
				case 15:
				case 18:
				case 34:
				{
					int offy = titleFont.getHeight() / 3;

					if(GameEngine.fullRedraw)
					{
						renderTarget2.setClip(0,0,GameEngine.screenWidth,offy + titleFont.getHeight());
						drawStageFrame(renderTarget2,false);
						drawStageFrame(renderTarget2,true);
						renderTarget2.resetClip();
					}
					if(textDirty || GameEngine.fullRedraw || GameEngine.contentRedraw)
					{
						renderTarget2.setClip(0,offy + titleFont.getHeight(),GameEngine.screenWidth,textHeight);
						drawStageFrame(renderTarget2,false);
						drawStageFrame(renderTarget2,true);
						renderTarget2.resetClip();
						tempText.setLength(0);

						if(state == 18)
							tempText.append("- ").append(strings[57]).append(" -");
						else
							tempText.append("- ").append(strings[menuItems[menuCursor]]).append(" -");
						titleFont.color = 16711680;
						titleFont.drawString(renderTarget2,tempText.toString(),GameEngine.screenWidth / 2,offy,17);
						drawText(renderTarget2,1,offy + titleFont.getHeight());
					}
					break;
				}
				case 16:
					if(textDirty || GameEngine.fullRedraw || GameEngine.contentRedraw)
					{
						drawStageFrame(renderTarget2,false);
						drawStageFrame(renderTarget2,true);
						drawText(renderTarget2,1,0);
					}
					break;

				case 20:
					if(GameEngine.fullRedraw)
					{
						renderTarget2.setColor(0);
						renderTarget2.fillRect(0,0,GameEngine.screenWidth,GameEngine.screenHeight);
					}

					drawScrollingImage(renderTarget2);
					drawTextLines(renderTarget2);
					break;

				case 17:
					if(GameEngine.fullRedraw || GameEngine.contentRedraw)
					{
						drawStageFrame(renderTarget2,false);
						drawStageFrame(renderTarget2,true);
						tempText.setLength(0);
						tempText.append("- ").append(strings[57]).append(" -");
						drawList(renderTarget2,tempText.toString());
					}
					break;

				case 19:
					if(GameEngine.fullRedraw || GameEngine.contentRedraw)
					{
						drawStageFrame(renderTarget2,false);
						tempText.setLength(0);
						tempText.append("- ").append(strings[38]).append(" -");
						drawList(renderTarget2,tempText.toString());
					}
					break;

				case 21:
					if(GameEngine.fullRedraw)
					{
						renderTarget2.setColor(0);
						renderTarget2.fillRect(0,0,GameEngine.screenWidth,GameEngine.screenHeight);
					}

					drawScrollingImage(renderTarget2);
					drawTextLines(renderTarget2);
					break;

				case 22:
					// loading progress bar
					if(GameEngine.fullRedraw || GameEngine.contentRedraw)
					{
						final int offy = (GameEngine.screenHeight - titleFont.getHeight() * 3) / 2;
						final int barW = GameEngine.screenWidth * 3 / 4;
						final int barH = titleFont.getHeight();
						final int barX = (GameEngine.screenWidth - barW) / 2;
						final int barY = offy + titleFont.getHeight() * 2;

						if(GameEngine.fullRedraw)
						{
							titleFont.color = 10070732;
							titleFont.drawString(renderTarget2,strings[37],GameEngine.screenWidth / 2,offy,17);
							renderTarget2.setColor(16711680);
							renderTarget2.drawRect(barX - 3,barY - 3,barW + 5,barH + 5);
							renderTarget2.drawRect(barX - 2,barY - 2,barW + 3,barH + 3);
						}
						renderTarget2.setColor(16711680);
						renderTarget2.fillRect(barX,barY,loadStep * barW / animFrames,barH);
					}
					break;

				case 23:
					renderStage(renderTarget2);
					break;

				case 24:
					if(GameEngine.fullRedraw || GameEngine.contentRedraw)
					{
						drawStageFrame(renderTarget2,false);
						drawStageFrame(renderTarget2,true);
						tempText.setLength(0);
						tempText.append("- ").append(strings[46]).append(" -");
						drawList(renderTarget2,tempText.toString());
					}
					break;

				case 25:
					if(GameEngine.fullRedraw)
					{
						renderTarget2.setColor(0);
						renderTarget2.fillRect(0,0,GameEngine.screenWidth,GameEngine.screenHeight);
					}

					drawScrollingImage(renderTarget2);
					drawTextLines(renderTarget2);
					break;

				case 26:
				{
					final int spacing = titleFont.getHeight() / 3;
					int offy = (GameEngine.screenHeight - (titleFont.getHeight() * (continuesLeft > 0 ? 4 + visibleRows + 1 : 4) + spacing * (continuesLeft > 0 ? 3 : 1))) / 2;

					if(GameEngine.fullRedraw || GameEngine.contentRedraw)
					{
						tempText.setLength(0);

						if(continuesLeft > 0)
							tempText.append("- ");

						tempText.append(strings[34]);

						if(continuesLeft > 0)
							tempText.append(" -");

						titleFont.color = 16711680;
						titleFont.drawString(renderTarget2,tempText.toString(),GameEngine.screenWidth / 2,offy,17);
						offy += titleFont.getHeight() + spacing;
						tempText.setLength(0);
						tempText.append(strings[41]).append(" : ");
						tempText.append(stageIndex + 1);
						titleFont.color = 10070732;
						titleFont.drawString(renderTarget2,tempText.toString(),GameEngine.screenWidth / 2,offy,17);
						offy += titleFont.getHeight();
						tempText.setLength(0);
						tempText.append(strings[40]).append(" : ");
						tempText.append(score);
						titleFont.color = 10070732;
						titleFont.drawString(renderTarget2,tempText.toString(),GameEngine.screenWidth / 2,offy,17);
						offy += titleFont.getHeight() + spacing;
						tempText.setLength(0);
						tempText.append(strings[107]).append(continuesLeft);
						titleFont.drawString(renderTarget2,tempText.toString(),GameEngine.screenWidth / 2,offy,17);
					}

					if(continuesLeft > 0 && (GameEngine.fullRedraw || GameEngine.contentRedraw))
						drawList(renderTarget2,listTitle);
					break;
				}

				case 27:
					if(GameEngine.fullRedraw)
					{
						drawStageFrame(renderTarget2,false);
						int border = titleFont.getHeight() / 3;
						int offy = GameEngine.screenHeight - (titleFont.getHeight() * 6 + border) >> 1;
						tempText.setLength(0);
						tempText.append(strings[41]).append(" ").append(stageIndex + 1).append(" : ").append(strings[115]);
						titleFont.color = 16711680;
						titleFont.drawString(renderTarget2,tempText.toString(),GameEngine.screenWidth / 2,offy,17);
						titleFont.color = 10070732;
						offy += titleFont.getHeight() + border;
						tempText.setLength(0);
						tempText.append(strings[116]).append(" :");
						titleFont.drawString(renderTarget2,tempText.toString(),0,offy,20);
						tempText.setLength(0);
						tempText.append(killScore);
						titleFont.drawString(renderTarget2,tempText.toString(),GameEngine.screenWidth - titleFont.stringWidth(tempText.toString()),offy,20);
						offy += titleFont.getHeight();
						tempText.setLength(0);
						tempText.append(strings[111]).append("+ :");
						titleFont.drawString(renderTarget2,tempText.toString(),0,offy,20);
						tempText.setLength(0);
						tempText.append(lifeScore);
						titleFont.drawString(renderTarget2,tempText.toString(),GameEngine.screenWidth - titleFont.stringWidth(tempText.toString()),offy,20);
						offy += titleFont.getHeight();
						tempText.setLength(0);
						tempText.append(strings[84]).append("+ :");
						titleFont.drawString(renderTarget2,tempText.toString(),0,offy,20);
						tempText.setLength(0);
						tempText.append(timeScore);
						titleFont.drawString(renderTarget2,tempText.toString(),GameEngine.screenWidth - titleFont.stringWidth(tempText.toString()),offy,20);
						offy += titleFont.getHeight();
						tempText.setLength(0);
						tempText.append(strings[85]).append("+ :");
						titleFont.drawString(renderTarget2,tempText.toString(),0,offy,20);
						tempText.setLength(0);
						tempText.append(accuracyScore);
						titleFont.drawString(renderTarget2,tempText.toString(),GameEngine.screenWidth - titleFont.stringWidth(tempText.toString()), offy,20);
						offy += titleFont.getHeight();
						tempText.setLength(0);
						tempText.append("(").append(shotCount == 0 ? 0 : hitCount * 100 / shotCount).append("%)");
						titleFont.drawString(renderTarget2,tempText.toString(),GameEngine.screenWidth - titleFont.stringWidth(tempText.toString()),offy,20);
					}
					break;

				case 28:
					if(GameEngine.fullRedraw)
					{
						drawStageFrame(renderTarget2,false);
						int offset = titleFont.getHeight() / 3;
						int offy = GameEngine.screenHeight - (titleFont.getHeight() * 6 + offset * 2) >> 1;
						tempText.setLength(0);
						tempText.append(strings[41]).append(" ").append(stageIndex + 1).append(" :");
						titleFont.color = 16711680;
						titleFont.drawString(renderTarget2,tempText.toString(),GameEngine.screenWidth / 2,offy,17);
						offy += titleFont.getHeight();
						titleFont.drawString(renderTarget2,strings[81],GameEngine.screenWidth / 2,offy,17);
						offy += titleFont.getHeight() + offset;
						titleFont.color = 10070732;
						titleFont.drawString(renderTarget2,strings[83],GameEngine.screenWidth / 2,offy,17);
						offy += titleFont.getHeight();
						tempText.setLength(0);
						tempText.append(killScore + lifeScore + accuracyScore + timeScore);
						titleFont.drawString(renderTarget2,tempText.toString(),GameEngine.screenWidth / 2,offy, 17);
						offy += titleFont.getHeight() + offset;
						tempText.setLength(0);
						tempText.append(strings[86]);
						titleFont.drawString(renderTarget2,tempText.toString(),GameEngine.screenWidth / 2,offy,17);
						offy += titleFont.getHeight();
						tempText.setLength(0);
						tempText.append(score);
						titleFont.drawString(renderTarget2,tempText.toString(),GameEngine.screenWidth / 2,offy,17);
					}
					break;

				case 29:
					if(GameEngine.fullRedraw)
					{
						renderTarget2.setColor(0);
						renderTarget2.fillRect(0,0,GameEngine.screenWidth,GameEngine.screenHeight);
					}

					drawScrollingImage(renderTarget2);
					drawTextLines(renderTarget2);
					break;
			}

			if(state != 3 && renderMode == 2)
				renderTarget2.translate(-slideOffset,0);
			renderTarget2.resetClip();

			// screen transition: bands closing from the bottom
			if(transitionActive && state != 3)
				if(transitionTimer < 0)
				{
					transitionActive = false;
					renderTarget2.setColor(0);
					renderTarget2.fillRect(0,0,GameEngine.screenWidth,GameEngine.screenHeight);
				}
				else
				{
					int offy = 0;
					int height = (GameEngine.screenHeight / 12) + 1;
					int block = height / 4;
					renderTarget2.setColor(transitionTimer * 16,transitionTimer * 16,transitionTimer * 16);

					for(byte x = 0; x < 4; ++x)
						renderTarget2.fillRect(0,(12 - transitionTimer + x) * height + (height / 2) - ((4 - x) * block) / 2, GameEngine.screenWidth, (4 - x) * block);

					if(transitionTimer < 12 && transitionTimer > 0)
						renderTarget2.fillRect(0,0,GameEngine.screenWidth,(12 - transitionTimer) * height);
					else if(transitionTimer == 0)
					{
						renderTarget2.setColor(0);
						renderTarget2.fillRect(0,0,GameEngine.screenWidth,GameEngine.screenHeight);
					}
				}
		}

		frameCount++;
		return true;
	}

	public final boolean handleCommand()
	{
		if(super.handleCommand()) return true;
		switch(state)
		{
			default:
				break;

			case 1:
				if(command.getLabel() == commandLabels[language][9])
					scheduleTransition(4,true);
				break;

			case 2:
				if(command.getLabel() == commandLabels[language][9])
					scheduleTransition(1,true);
				break;

			case 3:
				if(command.getLabel() == commandLabels[language][1])
				{
					if(pendingState == 30)
					{
						if(pendingAction != -1)
						{
							scheduleTransition(pendingAction,true);
							pendingAction = -1;
						}
						else if(score > highScores[9][6])
							scheduleTransition(7,true);
						else
						{
							pendingAction = 4;
							scheduleTransition(8,true);
						}
					}
					if(pendingState == 23)
					{
						if(!transitionActive)
							playMusic(selectedStage);
					}
					else if(screenPhase == 4)
						playMusic(1);

					state = pendingState;
					setViewport(viewX,viewY);
					needsFullRedraw = true;
				}
				break;

			case 4:
				if(command.getLabel() == commandLabels[language][0])
					selectMenuItem();
				break;

			case 5:
				if(command.getLabel() == commandLabels[language][0])
					toggleOption();
				break;

			case 7:
				if(command.getLabel() == commandLabels[language][14])
				{
					insertHighScore(score, playerName);
					pendingAction = 4;
					scheduleTransition(8,true);
				}
				break;

			case 8:
				if(command.getLabel() == commandLabels[language][1])
				{
					setState(pendingAction,true);
					pendingAction = -1;
				}
				break;

			case 12:
				if(command.getLabel() == commandLabels[language][0])
					handleOptionsMenu();
				break;

			case 13:
			case 14:
			case 15:
			case 18:
			case 34:
				if(command.getLabel() == commandLabels[language][1])
					goBack();
				break;

			case 16:
				if(command.getLabel() == commandLabels[language][14])
					scheduleTransition(22,true);
				break;

			case 17:
				if(command.getLabel() == commandLabels[language][0])
					showInfoScreen();
				break;

			case 19:
				if(command.getLabel() == commandLabels[language][0])
					selectLevel();
				break;

			case 20:
				if(command.getLabel() == commandLabels[language][7])
				{
					if(!advanceTextScroll(0))
						setState(21,true);
					break;
				}
				if(command.getLabel() == commandLabels[language][9])
					scheduleTransition(22,true);
				break;

			case 21:
				if((command.getLabel() == commandLabels[language][7] && !advanceTextScroll(1 + stageIndex)) || command.getLabel() == commandLabels[language][9])
				{
					if(stageIndex == 7)
						scheduleTransition(16,true);
					else
						scheduleTransition(22,true);
				}
				break;

			case 23:
				if(command.getLabel() == commandLabels[language][3])
					GameEngine.pushState(24);
				break;

			case 24:
				if(command.getLabel() == commandLabels[language][0])
					handleResultChoice();
				break;

			case 25:
				if((command.getLabel() == commandLabels[language][7] && !advanceTextScroll(9)) || command.getLabel() == commandLabels[language][9])
					scheduleTransition(26,true);
				break;

			case 26:
				if(command.getLabel() == commandLabels[language][14] || command.getLabel() == commandLabels[language][0])
					handleStageChoice();
				break;

			case 27:
				if(command.getLabel() == commandLabels[language][14])
					setState(28,true);
				break;

			case 28:
				if(command.getLabel() == commandLabels[language][14])
					advanceStage();
				break;

			case 29:
				if((command.getLabel() == commandLabels[language][7] && !advanceTextScroll(10)) || command.getLabel() == commandLabels[language][9])
				{
					if(score > highScores[9][6])
						scheduleTransition(7,true);
					else
					{
						pendingAction = 4;
						scheduleTransition(8,true);
					}
				}
				break;
		}

		command = null;
		commandTarget = null;
		return true;
	}

	public final void openPauseMenu()
	{
		if(state == 3 || state == -2 || state == -8 || state == 0)
			return;

		GameEngine.stopSound();
		needsFullRedraw = true;
		pendingState = state;
		state = 3;
		super.setViewport(1, 13);
	}

	public final void selectMenuItem()
	{
		switch(menuItems[menuCursor])
		{
			case 50:
			{
				int level = cheatMode ? 6 : maxLevel;

				if(level == 0)
				{
					renderMode = -1;
					startStage(0);
				}
				else
				{
					GameEngine.pushState(19);
				}
				break;
			}

			case 51:
				GameEngine.pushState(5);
				break;

			case 52:
				pendingAction = 4;
				GameEngine.setState(8,true);
				break;

			case 53:
				GameEngine.pushState(12);
				break;

			case 57:
				GameEngine.pushState(17);
				break;

			case 54:
				GameEngine.stopSound();
				scheduleTransition(-9,true);
				break;
		}
	}

	public final void advanceStage()
	{
		if(stageIndex < 6)
		{
			stageIndex++;

			if(maxLevel < stageIndex)
			{
				maxLevel = stageIndex;
				saveProgress();
			}

			GameEngine.pushState(21);
		}
		else if(stageIndex == 6 && (bonusUnlocked || cheatMode))
		{
			stageIndex++;
			GameEngine.pushState(21);
		}
		else
		{
			if(!endingSeen)
			{
				endingSeen = true;
				saveProgress();
			}
			GameEngine.pushState(29);
		}
	}

	public final void toggleOption()
	{
		switch(menuItems[menuCursor])
		{
			case 49:
				musicOn = !musicOn;
				saveProgress();
				setMuted(!musicOn);

				if(screenPhase == 4)
					playMusic(1);

				needsRedraw = true;
				break;

			case 45:
				sfxOn = !sfxOn;
				saveProgress();
				needsRedraw = true;
				break;

			case 55:
				goBack();
				break;
		}
	}

	public final void selectLevel()
	{
		if(menuCursor == menuCount - 1)
		{
			goBack();
			return;
		}

		if(bonusUnlocked && menuCursor == menuCount - 2)
			startStage(7);
		else
			startStage(menuCursor);
	}

	public final void handleResultChoice()
	{
		switch(menuItems[menuCursor])
		{
			case 53:
				GameEngine.pushState(12);
				break;

			case 51:
				GameEngine.pushState(5);
				break;

			case 47:
				goBack();
				screenPhase = -1;
				break;

			case 48:
				scheduleTransition(4,true);
				break;

			case 57:
				GameEngine.pushState(17);
		}
	}

	public final void handleStageChoice()
	{
		if(continuesLeft > 0)
		{
			if(menuItems[menuCursor] == 35)
			{
				continuesLeft--;
				scheduleTransition(22,true);
				return;
			}
		}

		if(score > highScores[9][6])
		{
			scheduleTransition(7,false);
			return;
		}
		else
		{
			pendingAction = 4;
			scheduleTransition(8,true);
		}
	}

	public final void appendKeyNames(final StringBuffer stringBuffer, final int mask)
	{
		boolean isFirst = true;

		for(int index = 0; index < 19; ++index)
		{
			if((mask & keyLabelTable[index][0]) != 0)
			{
				if(!isFirst)
					stringBuffer.append(", ");

				// negative entries encode a digit key, others a string index
				if(keyLabelTable[index][1] < 0)
					stringBuffer.append(-(keyLabelTable[index][1] + 1));
				else
					stringBuffer.append(strings[keyLabelTable[index][1]]);

				isFirst = false;
			}
		}
	}

	public final void startStage(final int stage)
	{
		stageIndex = (byte)stage;
		score = 0;
		killScore = 0;
		timeScore = 0;
		accuracyScore = 0;
		lifeScore = 0;
		continuesLeft = 3;
		hitCount = 0;
		shotCount = 0;
		stageTimers[0] = 0;
		stageTimers[1] = 0;
		stageTimers[2] = 0;
		bombCount = 10;
		selectedStage = stage;

		if(stage == 0)
			scheduleTransition(20,true);
		else
			scheduleTransition(21,true);
	}

	public final void handleDirectionKeys(int upMask, int downMask)
	{
		if(keyDown(upMask)) scrollTextUp();
		if(keyDown(downMask)) scrollTextDown();
		textDirty = textDirty || needsRedraw;
	}

	private void setupList( int x, int y, int width, int height, boolean canScroll )
	{
		listX       = x + 1;
		listY       = y;
		listWidth   = width - 2;
		listHeight  = height;
		rowHeight   = titleFont.getHeight();
		viewHeight = listHeight;
		contentHeight = rowHeight * menuCount;

		// items containing '-' are drawn on two lines
		for( int r = 0; r < menuCount; ++r )
			if( strings[menuItems[r]].indexOf( '-' ) > -1 )
				contentHeight += titleFont.getHeight();

		if( canScroll )
			contentHeight += titleFont.getHeight();

		if( contentHeight <= viewHeight )
		{
			scrollTop    = 0;
			visibleRows = menuCount - 1;
			return;
		}

		// find how many rows fit
		contentHeight = 0;

		if( canScroll )
			contentHeight += titleFont.getHeight();

		for( int r = 0; r < menuCount; ++r )
		{
			contentHeight += rowHeight;

			if( strings[menuItems[r]].indexOf( '-' ) > -1 )
				contentHeight += rowHeight;

			if( contentHeight > viewHeight )
			{
				visibleRows   = r - 1;
				scrollTop    = 0;
				break;
			}
		}

		contentHeight = titleFont.getHeight() * ( visibleRows + 1 ) + ( canScroll ? titleFont.getHeight() : 0 );
		scrollToCursor();
	}

	private void scrollToCursor()
	{
		if( menuCursor <= scrollTop )
		{
			scrollTop = menuCursor - 1;

			if( scrollTop < 0 )   scrollTop = 0;

			needsFullRedraw = true;
			needsRedraw = false;
		}
		else if( menuCursor >= scrollTop + visibleRows )
		{
			scrollTop    = menuCursor - visibleRows + 1;

			if( scrollTop + visibleRows > menuCount - 1 )
				scrollTop   = menuCount - 1 - visibleRows;

			needsFullRedraw = true;
			needsRedraw = false;
		}
	}

	private void drawList( final RenderTarget rt, final String header )
	{
		rt.setClip(listX, listY, listWidth, listHeight);

		// center the list vertically when it does not fill the view
		int p = listY + ( viewHeight == contentHeight ? 0 : (viewHeight - contentHeight) / 2);

		if( header != null )
		{
			titleFont.color = 16711680;
			titleFont.drawString(rt, header, listWidth / 2, p, Graphics.TOP | Graphics.HCENTER);
			p += titleFont.getHeight();
		}

		for( int i = 0; i <= visibleRows; ++i )
		{
			final int pos = i + scrollTop;
			tempText.setLength(0);
			tempText.append( strings[menuItems[pos]]);

			// Append music state
			if(menuItems[pos] == 49)
				tempText.append(" : ").append(musicOn ? strings[42] : strings[43]);

			// Append sound state
			if(menuItems[pos] == 45)
				tempText.append(" : ").append(sfxOn ? strings[42] : strings[43]);

			// Append level number
			if(menuItems[pos] == 41)
				tempText.append(" : ").append(pos + 1);

			String label = tempText.toString();
			int h = rowHeight;
			final int dash = label.indexOf( '-' );

			// a '-' splits the item over two lines
			if( dash > -1 )
				h += titleFont.getHeight();

			// highlight the selected item
			if( pos == menuCursor )
			{
				int rectW = titleFont.stringWidth( label );

				if( dash > -1 )
				{
					rectW = Math.max( titleFont.stringWidth( label.substring( 0, dash ) ),
									 titleFont.stringWidth( label.substring( dash, label.length() ) ) );
				}

				final int selX = (listX + listWidth - rectW) / 2;
				rt.setColor(7829367);
				rt.fillRect(selX, p, rectW, 1);
				rt.fillRect(selX - 1, p + 1, rectW + 2, 1);
				rt.fillRect(selX - 2, p + 2, rectW + 4, h - 4);
				rt.fillRect(selX - 1, p + h - 2, rectW + 2, 1);
				rt.fillRect(selX, p + h - 1, rectW, 1);
			}

			titleFont.color = 10070732;

			if( dash > -1 )
			{
				titleFont.drawSubstring(rt, label, 0, dash, (listX + listWidth) / 2, p, Graphics.TOP | Graphics.HCENTER);
				titleFont.drawSubstring(rt, label, dash, label.length() - dash,  (listX + listWidth) / 2, p + titleFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
			}
			else
			{
				titleFont.drawString(rt, label, (listX + listWidth) / 2, p, Graphics.TOP | Graphics.HCENTER);
			}

			p += h;
		}

		rt.resetClip();
	}

	public final boolean advanceTextScroll( int textIndex )
	{
		boolean hasTextScroll = true;

		if( revealPos >= revealEnd )
		{
			revealPos = 0;
			revealEnd = 0;
			firstLine += linesPerPage;

			if( firstLine >= lineCount )
			{
				++pageIndex;

				if( pageIndex >= stageResourceTable[textIndex][0] )
				{
					pageIndex = stageResourceTable[textIndex][0] - 1;
					hasTextScroll = false;
				}
				else
				{
					needsFullRedraw = true;
					layoutText( textIndex );
				}
			}
			else
			{
				needsFullRedraw = true;

				for( int l = 0; l < linesPerPage; ++l )
					if( l + firstLine < lineCount )
						revealEnd +=  textLines[l + firstLine].toString().length();
			}
		}
		else
		{
			// show the rest of the page at once
			needsFullRedraw = true;
			revealPos = revealEnd;
		}

		return hasTextScroll;
	}

	public final void layoutText( final int mediaId )
	{
		final int margin = titleFont.stringWidth( "Wi" );
		textAreaHeight = GameEngine.screenHeight / 2;
		linesPerPage = textAreaHeight / titleFont.getHeight();
		firstLine = 0;
		revealPos = 0;
		revealEnd = 0;
		textX = margin / 2;

		final int imageWidth = stageImages[pageIndex].getWidth();
		final int imageHeight = stageImages[pageIndex].getHeight();

		imageX = GameEngine.screenWidth + (GameEngine.screenWidth - imageWidth) / 2;
		scrollImageY = ((GameEngine.screenHeight / 2 - imageHeight) / 2);

		textPos = 0;
		lineCount = 0;

		final String text = strings[stageResourceTable[mediaId][pageIndex*2+1]];

		// word wrap into at most ten lines
		for( int t = 0; t < 10; ++t )
		{
			textLines[t].setLength(0);

			if(textPos >= text.length())
				break;

			int substring = 0;
			boolean breakWord = false;

			while(text.charAt(textPos)==' ')
				++textPos;

			for( substring = 0; substring < text.length() - textPos && !breakWord; )
			{
				if( titleFont.substringWidth( text, textPos, substring ) > GameEngine.screenWidth - margin )
				{
					while( text.charAt(textPos + substring) != ' ' )
						--substring;

					breakWord = true;
				}
				else ++substring;
			}
			textLines[t].append( text.substring(textPos, textPos+substring) );
			textPos += substring;
			++lineCount;
		}

		revealPos = 0;
		textY = GameEngine.screenHeight / 2;

		for( int l = 0; l < linesPerPage; ++l )
			if( l + firstLine < lineCount )
				revealEnd += textLines[l + firstLine].toString().length();
	}

	public final void drawScrollingImage( final RenderTarget rt )
	{
		final int imageW = stageImages[pageIndex].getWidth();
		final int imageH = stageImages[pageIndex].getHeight();
		final int minImageX = (GameEngine.screenWidth - imageW) / 2;
		final int newImageX = Math.max(imageX - 30, minImageX);

		if((newImageX != imageX) || fullRedraw)
		{
			rt.setColor(0);
			rt.fillRect(imageX, scrollImageY, imageW, imageH);

			if(pageIndex > 0)
				rt.fillRect(imageX - GameEngine.screenWidth, scrollImageY, imageW, imageH);

			imageX = newImageX;
			rt.drawImage(stageImages[pageIndex], imageX, scrollImageY, 20);

			if(pageIndex > 0)
				rt.drawImage(stageImages[pageIndex-1], imageX - GameEngine.screenWidth, scrollImageY, 20);
		}
	}

	public final void drawTextLines( final RenderTarget rt )
	{
		int lineStart = 0;

		titleFont.color = 10070732;

		for( int l = 0; l < linesPerPage; ++l )
		{
			if( l + firstLine < lineCount )
			{
				final String text = textLines[l + firstLine].toString();
				final int textLength = text.length();

				if( revealPos > lineStart )
				{
					if( revealPos < lineStart + textLength + 1 )
						titleFont.drawSubstring(rt, text, 0, revealPos - lineStart, textX, textY + l * titleFont.getHeight(), 20);
					else if(fullRedraw)
						titleFont.drawString(rt,text,textX,textY + l * titleFont.getHeight(),20);
					lineStart += textLength;
				}
			}
		}

		if( revealPos <= revealEnd )
			++revealPos;
	}

	public final void drawStageFrame(final RenderTarget rt, final boolean isViewport)
	{
		switch(renderMode)
		{
			default:
				break;

			case 1:
				if( null != footerImage )
				{
					rt.setColor(0x3A3744);
					rt.fillRect(0,0,GameEngine.screenWidth,GameEngine.screenHeight);

					if( state == 4 )
						rt.drawImage(headerImage, GameEngine.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER );

					rt.drawImage(footerImage,GameEngine.screenWidth / 2,GameEngine.screenHeight,Graphics.BOTTOM | Graphics.HCENTER);
					return;
				}
				break;

			case 2:
				if(isViewport)
				{
					// Foreground layer of the playfield
					rt.clipRect(0,0,playWidth+(playWidth>>1),panelHeight);

					switch(stageIndex)
					{
						case 1:
							drawWorldImage(rt,backdropImages[2],0,0,false);
							break;

						case 4:
							drawWorldImage(rt,backdropImages[1],0,0,false);
							break;

						case 5:
							drawWorldImage(rt,backdropImages[1],0,0,false);
							break;
					}
					if(stageIndex == 3 || stageIndex == 5)
					{
						drawWorldImage(rt,playerImage, (playerX >> 16) - cannonOffsetX[viewMode],
														(playerY >> 16) - cannonOffsetY[viewMode],false);
					}
					else if(stageIndex == 2)
					{
						if(screenPhase == 24 && !bossKilled)
						{
							drawWorldImage(rt,enemyFrames[enemyFrame[0]], (enemyX[0] >> 16) - enemyDrawOffsetX[stageIndex][enemyFrame[0]],
													(enemyY[0] >> 16) - enemyDrawOffsetY[stageIndex][enemyFrame[0]],false);
						}
					}
					rt.resetClip();

					// HUD area below the playfield
					rt.translate( -slideOffset, 0 );
					rt.setClip(0,panelHeight,GameEngine.screenWidth,GameEngine.screenHeight-panelHeight);

					if((hudFlags & 0x10) != 0 || fullRedraw || contentRedraw || textDirty)
					{
						hudFlags &= ~0x10;
						rt.setColor(0x111111);
						rt.fillRect(0,panelHeight,GameEngine.screenWidth,GameEngine.screenHeight-panelHeight);
					}

					// Draw Timer
					if((hudFlags & 0x20) != 0 || fullRedraw || contentRedraw || textDirty)
					{
						hudFlags &= ~0x20;
						tempText.setLength(0);
						tempText.append(timeLeft / 6000).append(timeLeft % 6000 / 600);
						tempText.append(":");
						tempText.append(timeLeft % 6000 % 600 / 100);
						tempText.append(timeLeft % 6000 % 600 % 100 / 10);
						tempText.append(":");
						tempText.append(timeLeft % 6000 % 600 % 100 % 10);

						// last digit flickers while the clock runs
						tempText.append(((hudFlags & 8) != 0) && (stageTimers[2] > 0) ? 0 :
							(enemiesLeft > 0) && (screenPhase != 24) && (timeLeft > 0) && (stageTimers[2] == 0) ? randomBelow(10) : 0);

						final int posx = GameEngine.screenWidth - ((smallFont.stringWidth("0")*8) + (spriteData[124] & 255));
						final int posy = GameEngine.screenHeight - 36;
						rt.setColor(0x111111);
						rt.fillRect(posx,posy,GameEngine.screenWidth-posx,spriteData[125]&255);
						drawSprite(rt,spriteSheet,spriteData,15,posx,posy,20);
						final int txtx = posx + (spriteData[124] & 255);
						final int txty = posy + ( ( (spriteData[125] & 255) - smallFont.getHeight() ) >> 1 );
						smallFont.drawString(rt, tempText.toString(), txtx, txty, 20);
					}

					// Draw Enemies left
					if((hudFlags & 0x40) != 0 || fullRedraw || contentRedraw || textDirty)
					{
						hudFlags &= ~0x40;
						final int posx = 1;
						final int posy = GameEngine.screenHeight - 36;
						rt.setColor(0x111111);
						rt.fillRect(posx,posy,(spriteData[116]&255)+(smallFont.stringWidth("0")*3),spriteData[117]&255);
						drawSprite(rt,spriteSheet,spriteData,14,posx,posy,20);
						final int txtx = posx + (spriteData[116] & 255);
						tempText.setLength(0);
						tempText.append("x").append((enemiesLeft / 10)).append((enemiesLeft % 10));
						smallFont.drawString(rt, tempText.toString(), txtx, posy, 20);
					}

					// Draw Ammo left
					if((hudFlags & 0x80) != 0 || fullRedraw || contentRedraw || textDirty)
					{
						hudFlags &= ~0x80;
						final int posx = 1;
						final int posy = (GameEngine.screenHeight - 36)+(spriteData[117]&255);
						rt.setColor(0x111111);
						rt.fillRect(posx,posy,(spriteData[108]&255)+(smallFont.stringWidth("0")*3),spriteData[109]&255);
						drawSprite(rt,spriteSheet,spriteData,13,posx,posy,20);
						final int txtx = posx + (spriteData[108] & 255);
						tempText.setLength(0);
						tempText.append("x").append((ammo / 10)).append((ammo % 10));
						smallFont.drawString(rt, tempText.toString(), txtx, posy, 20);
					}

					// Draw lives left
					if((hudFlags & 0x100) != 0 || fullRedraw || contentRedraw || textDirty)
					{
						hudFlags &= ~0x100;
						final int posx = GameEngine.screenWidth - ((smallFont.stringWidth("0")*8) + (spriteData[124] & 255));
						final int posy = (GameEngine.screenHeight - 36)+(spriteData[125]&255);
						rt.setColor(0x111111);
						rt.fillRect(posx,posy,GameEngine.screenWidth-posx,spriteData[101]&255);
						drawSprite(rt,spriteSheet,spriteData,12,posx,posy,20);
						final int barX = posx + ( spriteData[124] & 255 );
						drawGradientBar( rt, lives[1], lives[0], barX, posy + 1,   smallFont.stringWidth("0")*8, 13 );
					}

					rt.translate( slideOffset, 0 );
					rt.resetClip();
					return;
				}
				else
				{
					// Background layer of the playfield
					rt.clipRect(0,0,playWidth+(playWidth>>1),panelHeight);
					switch(stageIndex)
					{
						case 1:
							{
							int pos = (stageTimers[0] & 3) < 2 ? 0 : 1;
							drawWorldImage(rt,backdropImages[pos],0,0,pos==1);
							rt.setColor(0x3A3746);
							if(pos == 0)
								{
								rt.fillRect(88,94,3,1);
								rt.fillRect(85,102,9,6);
								rt.fillRect(78,124,24,19);
								break;
								}
							rt.fillRect(88,96,3,3);
							rt.fillRect(84,111,12,7);
							break;
							}
						case 6:
							if(helperPhase[2] == 0)
							{
								// scrolling clouds
								scrollX = stageTimers[0] % 120;
								scrollY = 0;
								drawWorldImage(rt,backdropImages[(stageTimers[0] & 3) < 2 ? 1 : 2],0, (backdropImages[0].getHeight() << 1) / 3,false);
							}
							else
							{
								drawWorldImage(rt,backdropImages[1],0, (backdropImages[0].getHeight() << 1) / 3,false);
							}
							drawWorldImage(rt,backdropImages[0],scrollX,scrollY,false);
							drawWorldImage(rt,backdropImages[0],scrollX-120,scrollY,false);
							break;
						default:
							drawWorldImage(rt,backdropImages[0],0,0,false);
							break;
					}
					rt.resetClip();
				}
				break;
		}
	}

	public final void prepareInfoText(final int item)
	{
		tempText.setLength(0);

		if(item == 0)
		{
			tempText.append(strings[95])
				.append(1).append(".")
				.append(1).append(".")
				.append(4).append(strings[96])
				.append(strings[97]);
		}
		else if(item == 1)
		{
			tempText.append(strings[98])
				.append(strings[99]);
		}
		else if(item == 2)
		{
			tempText.append(strings[100]);
		}
		else if(item == 3)
		{
			tempText.append(strings[101])
				.append(strings[102]);
		}
		else if(item == 4)
		{
			// drop the first '-'
			tempText.append(strings[103]);
			final int pos = tempText.toString().indexOf('-');
			if(pos > -1) tempText.deleteCharAt(pos);
			tempText.append(strings[104]);
		}

		final int offset = titleFont.getHeight() / 3;
		prepareText(tempText.toString(),titleFont,GameEngine.screenWidth-2,GameEngine.screenHeight-(offset+titleFont.getHeight()));
	}

	public final void showInfoScreen()
	{
		if(menuItems[menuCursor] == 55)
			goBack();
		else
		{
			prepareInfoText(menuCursor);
			GameEngine.pushState(18);
		}
	}

	public final void handleOptionsMenu()
	{
		if(menuItems[menuCursor] == 55)
			goBack();
		else if(menuItems[menuCursor] == 88)
			GameEngine.pushState(13);
		else if(menuItems[menuCursor] == 90)
			GameEngine.pushState(14);
		else if(menuItems[menuCursor] == 92)
			GameEngine.pushState(15);
	}

	private void scheduleTransition(int targetState, boolean clearHistory)
	{
		transitionTarget = targetState;
		transitionClearsHistory = clearHistory;
		transitionActive = true;
		transitionTimer = 15;
		setViewport(13, 13);
	}

	private void playMusic(int id)
	{
		if(id >= 0 && id < 8)
			playSound(id, true);
	}

	public final void setViewport(int x, int y)
	{
		viewX = x;
		viewY = y;
		super.setViewport(x, y);
	}

	public final void initStage()
	{
		try{
		viewMode = viewModeByStage[stageIndex];
		playerBounds[0] = viewOffsetByMode[viewMode] << 16;
		playerBounds[1] = (playWidth << 16) - playerBounds[0];
		playerBounds[2] = viewOffsetByMode[viewMode] << 16;
		playerBounds[3] = (playHeight << 16) - playerBounds[2];

		if( helperCount > 0 )
		{
			for( byte h = 0; h < helperCount; ++h )
			{
				helperType[h] = h;

				switch( stageIndex )
				{
				case 1:
					helperX[h] = playWidth >> 1;
					helperY[h] = ( playHeight >> 1 ) + 8 + 16 * h;
					break;

				case 2:
					helperType[h] = 2;
					helperX[h] = playWidth - spriteOffsetX[2];
					helperY[h] = playHeight - spriteOffsetY[2];
					break;

				case 6:
					helperType[h] += 3;
					helperX[h] = spriteOffsetX[helperType[h]] + spriteOffsetX[helperType[h]] * h;

					if( h == 0 )
						helperY[h] = playHeight - spriteOffsetY[helperType[h]] - ( playerBounds[2] >> 16 ) - randomRange( 1, 3 );
					else
						helperY[h] = playHeight - spriteOffsetY[helperType[h]];

					break;
				}

				helperX[h] <<= 16;
				helperY[h] <<= 16;
				helperVelX[h] = 0;
				helperVelY[h] = 0;
				helperPhase[h] = 0;
				helperTimer[h] = 0;
				helperAngle[h] = 0;
			}
		}

		// build the spawn queue
		for( byte e = 0; e < enemyCounts[stageIndex]; ++e )
		{
			int eindex;

			if( stageIndex == 0 )
				eindex = e;
			else if( stageIndex == 2 )
			{
				if( e < 2 )
					eindex = e;
				else
					eindex = randomRange( 2, spawnCycleTable[stageIndex] - 1 );
			}
			else if( stageIndex == 6 )
			{
				if( e < 1 )
					eindex = e;
				else
					eindex = randomRange( 1, spawnCycleTable[stageIndex] - 1 );
			}
			else
				eindex = randomBelow( spawnCycleTable[stageIndex] );

			spawnTimes[e]         = spawnTimeTable[stageIndex][eindex] + 1;
			spawnXs[e]          = spawnXTable[stageIndex][eindex];
			spawnYs[e]              = spawnYTable[stageIndex][eindex];
			spawnSpeedXs[e]        = spawnSpeedXTable[stageIndex][eindex];
			spawnSpeedYs[e]        = spawnSpeedYTable[stageIndex][eindex];
			spawnFlags[e]           = spawnFlagTable[stageIndex][eindex];
			spawnDelays[e]         = spawnDelayTable[stageIndex][eindex];
			spawnHealths[e]        = spawnHealthTable[stageIndex][eindex];
			spawnMotion[e]       = spawnMotionTable[stageIndex][eindex];
			spawnFrames[e]      = spawnFrameTable[stageIndex][eindex];
			spawnRangeX[e]         = spawnRangeXTable[stageIndex][eindex];
			spawnRangeY[e]         = spawnRangeYTable[stageIndex][eindex];
		}

		spawnTimes[enemyCounts[stageIndex]] = -1;
		// prepare enemies chain
		for( byte e = 0; e < 10; ++e )
			freeEnemySlots[e] = e;

		freeEnemySlots[ 10 ] = -1;
		liveEnemyList[0]            = -1;
		// prepare effects chain
		for( byte e = 0; e < 16; ++e )
			freeEffectSlots[e] = e;

		freeEffectSlots[16] = -1;
		liveEffectList[0]           = -1;
		// prepare particles chain
		for( byte e = 0; e < 8; ++e )
			freeParticleSlots[e] = e;

		freeParticleSlots[8] = -1;
		liveParticleList[0]           = -1;
		// prepare sparks chain
		for( byte e = 0; e < 24; ++e )
			freeSparkSlots[e] = e;

		freeSparkSlots[24] = -1;
		liveSparkList[0]          = -1;
		hudFlags = 0;
		eventFlags &= ~2;
		playerX          = ( playWidth >> 1 ) << 16;
		playerY          = ( playHeight >> 1 ) << 16;
		lives[0]  = lives[1];
		timeLeft = timeLimits[stageIndex];
		enemiesLeft = enemyCounts[stageIndex];
		ammo = 0;
		for( byte t = 0; t < enemyCounts[stageIndex]; ++t )
			ammo += ( spawnHealths[t] << 1 );

		if( ammo > 99 )
			ammo = 99;

		stageTimers[0] = 0;
		stageTimers[1] = 0;
		stageTimers[2] = 32;
		hudFlags |= 8;
		hudFlags |= 0x1f0;
		hudFlags &= ~0x200;
		bossIndex       = -1;
		spawnTimer    = 0;
		spawnQueueIndex    = 0;
		activeEnemies      = 0;
		spawnLimit       = new int[]{ 1, 2, 4, 1, 1, 2, 0, 1 } [stageIndex];
		spawnEnemies();
		}catch(Throwable ex)
		{
		}
	}

	public final void updateStage()
	{
		if( stageTimers[2] > 0 )
		{
			if( --stageTimers[2] <= 0 )
			{
				if( ( hudFlags & 0x1000 ) != 0 )
				{
					hudFlags &= ~0x1000;
					scheduleTransition( 25,false );
				}
				else if( ( hudFlags & 8 ) != 0 )
					hudFlags &= ~8;
				else
				{
					// stage cleared: compute the bonus scores
					killScore *= ( stageIndex + 1 );
					timeScore =  timeLeft * 99 * ( stageIndex + 1 );
					lifeScore =  lives[0] * 10000 / lives[1] * ( stageIndex + 1 );

					if( shotCount == 0 )
						accuracyScore = 0;
					else
						accuracyScore =  hitCount * 30000 / shotCount * ( stageIndex + 1 );

					score = score + killScore + lifeScore + accuracyScore + timeScore;
					scheduleTransition( 27,false );
					return;
				}
			}
			else if( ( hudFlags & 8 ) != 0 )
			{
				// stage intro: any key skips ahead
				if( stageTimers[2] < 24 && stageTimers[2] >= 10 )
				{
					if( keyPressed(1048575) )
					{
						stageTimers[2] = 9;
						return;
					}
					else if( stageTimers[2] <= 10 )
						++stageTimers[2];
				}

				return;
			}
			else if( stageIndex == 0 && ( stageTimers[2] & 3 ) == 0 )
			{
				hudFlags |= 0x400;
				eventFlags |= 2;
			}
		}
		else if( ( eventFlags & 2 ) != 0 )
		{
			// player was hit
			eventFlags &= ~2;
			hudFlags |= 0x100;
			if(!cheatMode) lives[0]--;

			if( lives[0] <= 0 )
			{
				stageTimers[2] = 32;
				hudFlags |= 0x1000;
				return;
			}
		}

		if( timeLeft > 0 )
		{
			hudFlags |= 0x20;
			if(cheatMode) ++timeLeft;

			if( ( enemiesLeft > 0 ) && ( stageTimers[2] == 0 ) )
			{
				if( --timeLeft <= 0 )
				{
					stageTimers[2] = 32;
					hudFlags |= 0x1000;
					return;
				}
			}
		}

		int movedPlayerX = playerX;
		int movedPlayerY = playerY;

		moveDir = 0;

		if( stageIndex == 7 )
		{
			// the crosshair jumps to one of nine fixed spots
			if(keyHit(2))
				moveDir = 1;
			else if(keyHit(4))
				moveDir = 2;
			else if(keyHit(8))
				moveDir = 3;
			else if(keyHit(16))
				moveDir = 4;
			else if(keyHit(32))
				moveDir = 5;
			else if(keyHit(64))
				moveDir = 6;
			else if(keyHit(128))
				moveDir = 7;
			else if(keyHit(256))
				moveDir = 8;
			else if(keyHit(512))
				moveDir = 9;

			if( moveDir > 0 )
			{
				movedPlayerX = playerX = new int[]{ 40, 71, 103, 17, 56, 95, 17, 58, 99 } [moveDir-1] << 16;
				movedPlayerY = playerY = new int[]{ 13, 14, 16, 42, 45, 48, 75, 75, 75 } [moveDir-1] << 16;

				if( ammo > 0 && lives[0] > 0)
				{
					if(!cheatMode) --ammo;
					shotCount++;
					playMusic(13);
					hudFlags |= 0x80;
					eventFlags |= 4;
				}
			}
		}
		else
		{
			if(keyDown(keyMasks[0]|keyMasks[5]|keyMasks[7]))
				moveDir = 1;
			else if(keyDown(keyMasks[1]|keyMasks[6]|keyMasks[8]))
				moveDir = 2;

			if(keyDown(keyMasks[2]|keyMasks[5]|keyMasks[6]))
				moveDir += 3;
			else if(keyDown(keyMasks[3]|keyMasks[7]|keyMasks[8]))
				moveDir += 6;

			if( moveDir == 0 )
			{
				// idle crosshair jitters
				final int angle = randomBelow( 128 );
				movedPlayerX += playerSpeed * sine( angle );
				movedPlayerY += playerSpeed * cosine( angle );

				if(keyHit(keyMasks[4]) && ammo > 0 && lives[0] > 0)
				{
					if(!cheatMode) --ammo;
					shotCount++;
					hudFlags |= 0x80;
					eventFlags |= 4;
				}
			}
			else
			{
				final byte dirs[] = { -1, 64, 0, 96, 80, 112, 32, 48, 16 };

				moveDX = sine( dirs[moveDir] );
				moveDY = cosine( dirs[moveDir] );

				if(keyDown(1048575))
				{
					moveDX = moveDX * speedMultiplier;
					moveDY = moveDY * speedMultiplier;
				}

				movedPlayerX += moveDX;
				movedPlayerY += moveDY;
			}

			// bound checks
			if( movedPlayerX < playerBounds[0] )
				movedPlayerX = playerBounds[0];
			else if( movedPlayerX > playerBounds[1] )
				movedPlayerX = playerBounds[1];

			if( movedPlayerY < playerBounds[2] )
				movedPlayerY = playerBounds[2];
			else if( movedPlayerY > playerBounds[3] )
				movedPlayerY = playerBounds[3];

			// shots into blocked zones only produce sparks
			if( (( stageIndex == 4 ) || ( stageIndex == 5 )) && ( eventFlags & 4 ) != 0 )
			{
				for( byte e = 0; e < (stageIndex == 4 ? 7 : 6); ++e )
				{
					if( playerX >= ( zoneMinX[stageIndex-4][e]<<16 ) && playerX <= ( zoneMaxX[stageIndex-4][e]<<16 ) &&
							playerY >= ( zoneMinY[stageIndex-4][e]<<16 ) && playerY <= ( zoneMaxY[stageIndex-4][e]<<16 ) )
					{
						eventFlags &= ~4;

						for( byte s = 0; s < 8; ++s )
							spawnSpark( playerX, playerY, 1, 64 * s + randomBelow( 32 ), randomRange( 3, 5 ) );

						break;
					}
				}
			}
		}

		updateSparks();
		updateEffects();
		updateParticles();
		updateHelpers();

		if( activeEnemies < spawnLimit )
			spawnEnemies();

		updateEnemies();

		playerX = movedPlayerX;
		playerY = movedPlayerY;

		// a shot that hit nothing
		if( ( eventFlags & 4 ) != 0 )
		{
			eventFlags &= ~4;

			for( byte s = 0; s < 8; ++s )
				spawnSpark( playerX, playerY, 1, 64 * s + randomBelow( 32 ), randomRange( 1, 3 ) );
		}

		// stage is ending: stop spawning
		if( ( hudFlags & 8 ) == 0 && stageTimers[2] > 0 )
		{
			spawnQueueIndex = enemyCounts[stageIndex];
			spawnLimit    = 0;
			return;
		}

		if(ammo == 0)
		{
			stageTimers[2] = 32;
			hudFlags |= 0x1000;
		}
	}

	public final void renderStage( final RenderTarget rt )
	{
		rt.setClip(0,0,playWidth+(playWidth>>1),panelHeight);

		if((hudFlags & 0x400) != 0)
		{
			// flash: red when hit, white otherwise
			hudFlags &= ~0x400;
			if((eventFlags & 2) != 0)
				rt.setColor(0xff0000);
			else
				rt.setColor(0xffffff);
			rt.fillRect( 0, 0, playWidth+(playWidth>>1),playHeight + (playHeight >> 1));
		}
		else
		{
			rt.setColor(0);
			rt.fillRect( 0, 0, playWidth+(playWidth>>1),playHeight + (playHeight >> 1));

			drawStageFrame(rt,false);
			drawEnemies(rt);
			drawHelpers(rt);
			drawEffects(rt);
			drawSparks(rt);
			drawParticles(rt);
			drawStageFrame(rt,true);
			// Draw Player
			drawWorldImage( rt,playerImage, (playerX >> 16) - cannonOffsetX[viewMode], (playerY >> 16) - cannonOffsetY[viewMode],false);

			// circle pointing towards the boss
			if( stageIndex == 3 && bossIndex > -1 )
			{
				rt.setColor( 0xff, 0x7f + (( stageTimers[0] & 15 ) << 3 ), 0xff );
				aimDX = enemyX[bossIndex] - playerX >> 16;
				aimDY = enemyY[bossIndex] - playerY >> 16;
				int angle = angleOf( aimDX, aimDY );

				int circleW = 4 + (( stageTimers[0] & 7 ) << 1 );
				int circleH = 4 + (( stageTimers[0] & 7 ) << 1 );

				drawCircle( rt,
							( playWidth >> 1 ) + ( sine( angle ) << 5 >> 16 ) - ( circleW >> 1 ),
							( playHeight >> 1 ) + ( cosine( angle ) << 5 >> 16 ) - ( circleH >> 1 ),
							circleW, circleH );
			}

			// Draw boss life bar
			if( ( hudFlags & 0x200 ) != 0 )
			{
				drawGradientBar( rt, stageIndex == 3 ? 45 : 30, bossIndex == -1 ? 0 : enemyHealth[bossIndex], spriteData[100]&255, 1, smallFont.stringWidth("0") * 8, 13 );
				drawSprite(rt,spriteSheet,spriteData,12,0,0,20);
			}

			// Draw bomb count
			final int viewWidth = GameEngine.screenWidth < playWidth + (playWidth>>1) ? GameEngine.screenWidth : playWidth + (playWidth>>1);
			if(!endingSeen && !cheatMode || bombCount <= 0)
			{
				if(bonusUnlocked)
				{
					final int posx = viewWidth - (spriteData[140]&255);
					drawSprite(rt,spriteSheet,spriteData,17,posx,0,20);
				}
			}
			else
			{
				final int posx = viewWidth - ((spriteData[132]&255)+smallFont.stringWidth("x00"));
				drawSprite(rt,spriteSheet,spriteData,16,posx,0,20);
				final int txtx = posx + (spriteData[132] & 255);
				tempText.setLength(0);
				tempText.append("x").append(bombCount / 10).append(bombCount % 10);
				smallFont.drawString(rt, tempText.toString(), txtx, 0, 20);
			}
		}
		if (stageTimers[2] > 0)
		{
			if( ( hudFlags & 0x1000 ) != 0 )
			{
				final int incolor = ( stageTimers[0] & 7 ) << 5;

				if( ( stageTimers[0] & 15 ) < 8 )
					rt.setColor( incolor, incolor, incolor );
				else
					rt.setColor(0xff - incolor, 0xff - incolor, 0xff - incolor );

				if( ammo <= 0 )
				{
					if(GameEngine.languageTypes[GameEngine.languageIds[GameEngine.language]] == 4)
					{
						bannerTextIds[0] = 108;
						bannerTextIds[1] = 110;
						bannerTextIds[2] = 109;
					}
					else
					{
						bannerTextIds[0] = 108;
						bannerTextIds[1] = 109;
						bannerTextIds[2] = 110;
					}
				}
				else if( lives[0] <= 0 )
				{
					if(GameEngine.languageTypes[GameEngine.languageIds[GameEngine.language]] == 4)
					{
						bannerTextIds[0] = 108;
						bannerTextIds[1] = 111;
						bannerTextIds[2] = 109;
					}
					else
					{
						bannerTextIds[0] = 108;
						bannerTextIds[1] = 109;
						bannerTextIds[2] = 111;
					}
				}
				else if(( enemiesLeft > 0 ) && ( timeLeft <= 0 ) )
				{
					if(GameEngine.languageTypes[GameEngine.languageIds[GameEngine.language]] == 4)
					{
						bannerTextIds[0] = 108;
						bannerTextIds[1] = 84;
						bannerTextIds[2] = 109;
					}
					else
					{
						bannerTextIds[0] = 108;
						bannerTextIds[1] = 109;
						bannerTextIds[2] = 84;
					}
				}
				else if(bonusDropped)
				{
					bonusDropped = false;

					bannerTextIds[0] = 112;
					bannerTextIds[1] = 113;
					bannerTextIds[2] = 114;
				}
			}
			else if( ( hudFlags & 8 ) != 0 )
			{
				final int incolor = ( stageTimers[0] & 3 ) << 6;

				if( ( stageTimers[0] & 7 ) < 4 )
					rt.setColor( 0xff, incolor, incolor & 0x7f );
				else
					rt.setColor( 0xff, 0xff - incolor, 0x7f - ( incolor & 0x7f ) );

				bannerTextIds[0] = 77;
				bannerTextIds[1] = 78;
				bannerTextIds[2] = 50;
			}
			else
			{
				final int incolor = ( stageTimers[0] & 7 ) << 5;

				if( ( stageTimers[0] & 15 ) < 8 )
					rt.setColor( incolor, incolor, incolor );
				else
					rt.setColor( 0xff - incolor, 0xff - incolor, 0xff - incolor );

				if(stageIndex == 0)
				{
					bannerTextIds[0] = 79;
					bannerTextIds[1] = 80;
					bannerTextIds[2] = -1;
				}
				else
				{
					bannerTextIds[0] = 41;
					bannerTextIds[1] = 81;
					bannerTextIds[2] = -1;
				}
			}

			// message lines slide in, stay, then slide out
			if(stageTimers[2]<24)
			{
				titleFont.color = 0xcab926;
				for(byte k = 0;k < 3;++k)
				{
					if(bannerTextIds[k] == -1)continue;
					if(stageTimers[2] >= 20)
					{
						int offset = shakeOffsets[stageTimers[2]-20]+(shakeOffsets[stageTimers[2]-20]>>1);
						offset = (k==1 ? -offset : offset);
						int txtx = offset+(((playWidth+(playWidth>>1))-titleFont.stringWidth(strings[bannerTextIds[k]]))/2);
						titleFont.drawString(rt,strings[bannerTextIds[k]],txtx,24+titleFont.getHeight()*k);
					}
					else
					if(stageTimers[2]>10)
					{
						titleFont.drawString(rt,strings[bannerTextIds[k]],(((playWidth+(playWidth>>1))-titleFont.stringWidth(strings[bannerTextIds[k]]))/2),24+titleFont.getHeight()*k);
					}
					else
					if(stageTimers[2]>6)
					{
						int offset = shakeOffsets[10-stageTimers[2]]+(shakeOffsets[10-stageTimers[2]]>>1);
						offset = (k!=1 ? -offset : offset);
						int txtx = offset+(((playWidth+(playWidth>>1))-titleFont.stringWidth(strings[bannerTextIds[k]]))/2);
						titleFont.drawString(rt,strings[bannerTextIds[k]],txtx,24+titleFont.getHeight()*k);
					}
				}
			}
		}

		rt.resetClip();
	}

	public final void drawGradientBar(final RenderTarget rt, final int max, final int cur, final int x, final int y, final int width, final int height )
	{
		// green-to-red bar with rounded right end
		for( byte a = 0; a < ( cur * width / max ); ++a )
		{
			int color = 510 - 510 * a / width;
			rt.setColor(color > 255 ? 255 : color, 510 - color > 255 ? 255 : 510 - color, 0);
			rt.fillRect( x + a, a < 12 ? y : a < 15 ? y + 1 : a < 18 ? y + 2 : y + 3 , 1, a < 12 ? height : a < 15 ? height - 1 : a < 18 ? height - 2: height - 3 );
		}
	}

	public static final void drawWorldImage(final RenderTarget rt, final Image image, final int x, final int y, final boolean flag)
	{
		// coordinates are scaled by 1.5; in view mode 1 the view follows the player
		if(viewMode == 0)
		{
			blitImage(rt, image, x + (x >> 1), y + (y >> 1), flag);
			return;
		}
		final int viewX = x - (playerX >> 16) + (playWidth >> 1);
		final int viewY = y - (playerY >> 16) + (playHeight >> 1);
		blitImage(rt, image, viewX + (viewX >> 1), viewY + (viewY >> 1), flag);
	}

	public final void spawnEnemies()
	{
		spawnTimer = spawnTimer + 1 & 255;
		// loop all queued enemies
		while( spawnTimer == spawnTimes[spawnQueueIndex] )
		{
			if(( freeEnemySlots[0] != -1 ) && ( activeEnemies < ( enemiesLeft + ( stageIndex == 2 ? 1 : 0 ))) )
			{
				++activeEnemies;
				enemyMotion[freeEnemySlots[0]]      	= spawnMotion[spawnQueueIndex];
				enemyFrame[freeEnemySlots[0]]      	= spawnFrames[spawnQueueIndex];
				enemyX[freeEnemySlots[0]]         	= spawnXs[spawnQueueIndex] << 16;
				enemyY[freeEnemySlots[0]]             = spawnYs[spawnQueueIndex] << 16;
				enemyVelX[freeEnemySlots[0]]       	= spawnSpeedXs[spawnQueueIndex];
				enemyVelY[freeEnemySlots[0]]       	= spawnSpeedYs[spawnQueueIndex];
				enemyFlags[freeEnemySlots[0]]       	= spawnFlags[spawnQueueIndex];

				// one in four enemies drops an item
				if( ( nextRandom() & 3 ) == 0 )
					enemyFlags[freeEnemySlots[0]]       |= 0x10;

				enemyState[freeEnemySlots[0]]          = 0;
				enemyTick[freeEnemySlots[0]]           = spawnDelays[spawnQueueIndex];
				enemyHealth[freeEnemySlots[0]]          = spawnHealths[spawnQueueIndex];
				enemyRange[freeEnemySlots[0]][0]           = spawnRangeX[spawnQueueIndex];
				enemyRange[freeEnemySlots[0]][1]           = spawnRangeY[spawnQueueIndex];

				liveEnemyList[freeEnemySlots[0]+1] = liveEnemyList[0];
				liveEnemyList[0]              = freeEnemySlots[0];
				freeEnemySlots[0]         = freeEnemySlots[freeEnemySlots[0] + 1];
			}

			// wrap around the queue while enemies remain
			if( ++spawnQueueIndex >= enemyCounts[stageIndex] && enemiesLeft > 0 )
				spawnQueueIndex = randomRange( spawnLoopNext[stageIndex], enemyCounts[stageIndex] - 1 );
			spawnTimer = 0;
		}
	}

	public final void updateEnemies()
	{
		prevIndex   = -1;
		curIndex     = liveEnemyList[0];

		while( curIndex != -1 )
		{
			enemyTick[curIndex] = enemyTick[curIndex] - 1 & 0x7f;

			// a shot was fired this tick
			if( ( eventFlags & 4 ) != 0 )
			{
				if( enemyHealth[curIndex] > 0 )
				{
					if( enemyX[curIndex] - enemyHitX[stageIndex][enemyFrame[curIndex]] <= playerX && enemyX[curIndex] + enemyHitX[stageIndex][enemyFrame[curIndex]] >= playerX &&
							enemyY[curIndex] - enemyHitY[stageIndex][enemyFrame[curIndex]] <= playerY && enemyY[curIndex] + enemyHitY[stageIndex][enemyFrame[curIndex]] >= playerY )
					{
						if((enemyFlags[curIndex] & 0x80) == 0)
							++hitCount;
						playMusic(8);
						eventFlags &= ~4;
						enemyFlags[curIndex] |= 2;
						--enemyHealth[curIndex];

						if( ( enemyFlags[curIndex] & 0xc0 ) == 0 && curIndex != bossIndex )
						{
							if( enemyHealth[curIndex] <= 0 )
								killScore += 5000;

							for( byte s = 0; s < 4; ++s )
								spawnSpark( playerX, playerY, 3, 64 * s + randomBelow( 32 ), randomRange( 4, 6 ) );
						}
						else
						{
							if( ( enemyFlags[curIndex] & 0x80 ) != 0 )
							{
								// shooting an innocent ends the stage
								if( stageTimers[2] == 0 )
								{
									bonusDropped = true;
									stageTimers[2] = 32;
									hudFlags |= 0x1000;
								}
							}
							else if( randomBelow( 5 ) == 0 )
							{
								int id = !endingSeen && !cheatMode || bombCount <= 0 ? 1 + randomBelow( 3 ) : randomBelow( 4 );
								spawnParticle( playerX, playerY, id );
							}
							spawnEffect( enemyX[curIndex] + randomBelow( enemyHitX[stageIndex][enemyFrame[curIndex]] ) * signs[randomBelow( 2 )],
										enemyY[curIndex] + randomBelow( enemyHitY[stageIndex][enemyFrame[curIndex]] ) * signs[randomBelow( 2 )],
										randomBelow( 589824 ) * signs[randomBelow( 2 )], randomBelow( 589824 ) * signs[randomBelow( 2 )], 0, 4 );
						}
					}
					else
						playMusic(12);
				}

				if( enemyHealth[curIndex] <= 0 && ( enemyFlags[curIndex] & 2 ) != 0 )
				{
					--activeEnemies;

					if((enemyFlags[curIndex] & 0x80) != 0)
					{
						stageTimers[2] = 32;
						hudFlags |= 0x1000;
					}
					else
					{
						hudFlags |= 0x40;
						spawnEffect( enemyX[curIndex], enemyY[curIndex], enemyVelX[curIndex] >> 1, enemyVelY[curIndex] >> 1, 0, 4 );

						if( ( enemyFlags[curIndex] & 0x10 ) != 0 )
						{
							int id = !endingSeen && !cheatMode || bombCount <= 0 ? 1 + randomBelow( 3 ) : randomBelow( 4 );
							spawnParticle( playerX, playerY, id );
						}
						enemiesLeft--;
						if(enemiesLeft < 0) enemiesLeft = 0;
						if(enemiesLeft == 0) stageTimers[2] = 32;

						// boss killed
						if( ( enemyFlags[curIndex] & 0x40 ) != 0 || curIndex == bossIndex )
						{
							bossKilled = true;
							killScore += 20000;

							for( byte x = 0; x < 8; ++x )
							{
								int enemyAngle = randomBelow( 64 );
								spawnEffect(enemyX[curIndex] + randomBelow(enemyHitX[stageIndex][enemyFrame[curIndex]]) * signs[randomBelow(2)],
										enemyY[curIndex] + randomBelow(enemyHitY[stageIndex][enemyFrame[curIndex]]) * signs[randomBelow(2)],
										sine(32 * x + enemyAngle) << 3, cosine(32 * x + enemyAngle) << 3, 0, 4 );
							}
							if( curIndex == bossIndex )
							{
								bossIndex = -1;

								for( byte x = liveEnemyList[0]; x != -1; x = liveEnemyList[x + 1] )
								{
									enemyHealth[x] = 0;
									spawnEffect( enemyX[x], enemyY[x], enemyVelX[x] >> 1, enemyVelY[x] >> 1, 0, 4 );
								}
								stageTimers[2] = 32;
							}
						}
					}
				}
			}

			if( enemyHealth[curIndex] > 0 )
			{
				enemyFlags[curIndex] &= ~2;

				enemyX[curIndex]             	+= enemyVelX[curIndex];
				enemyY[curIndex]             	+= enemyVelY[curIndex];

				switch( enemyMotion[curIndex] )
				{
				case 1:
					// bounce between the range limits
					if( enemyX[curIndex] > enemyRange[curIndex][0] && enemyX[curIndex] < enemyRange[curIndex][1] )
						break;
					enemyVelX[curIndex] = -enemyVelX[curIndex];
					break;

				case 2:
					// rides on the first helper and shoots now and then
					enemyX[curIndex]      = helperX[0] + enemyVelX[curIndex];
					enemyY[curIndex]       = helperY[0] + enemyVelY[curIndex];

					if( ( enemyTick[curIndex] & enemyRange[curIndex][0] ) == 0 )
					{
						enemyRange[curIndex][0]   = ( 1 << randomRange( 1, 5 ) ) - 1;
						if( enemyX[curIndex] > helperX[1] - hitBoxX[1] && enemyX[curIndex] < helperX[1] + hitBoxX[1] &&
							enemyY[curIndex] > helperY[1] - hitBoxY[1] && enemyY[curIndex] < helperY[1] + hitBoxY[1] )
							break;
						spawnEffect( enemyX[curIndex], enemyY[curIndex], 0, 0, 1, 2 );
					}
					break;

				case 3:
					if( ( enemyTick[curIndex] & 15 ) == 0 )
						spawnEffect( enemyX[curIndex], enemyY[curIndex], 0, 0, 2, 2 );
					break;

				case 4:
					switch( enemyState[curIndex] )
					{
					case 0:
						// home in on the helper with some random offset
						if( ( enemyTick[curIndex] & 1 ) == 0 )
						{
							aimDX = helperX[0] + spriteOffsetX[2] - enemyX[curIndex];
							aimDY = helperY[0] - spriteOffsetY[2] - enemyY[curIndex];
							aimDX += randomRange( -64, 16 ) << 16;
							aimDY += randomRange( -24, 1 ) << 16;
							absDX = aimDX;

							if( absDX < 0 )
								absDX = -absDX;
							else if( absDX == 0 )
								absDX = 65536;

							absDY = aimDY;

							if( absDY < 0 )
								absDY = -absDY;

							if( absDX < absDY )
								absDX = absDY;

							enemyVelX[curIndex] += (int)( aimDX * 98304L / absDX );

							if( enemyVelX[curIndex] < -enemyRange[curIndex][0] )
								enemyVelX[curIndex] = -enemyRange[curIndex][0];
							else if( enemyVelX[curIndex] > enemyRange[curIndex][0] )
								enemyVelX[curIndex] = enemyRange[curIndex][0];

							enemyVelY[curIndex] += (int)( aimDY * 98304L / absDX );

							if( enemyVelY[curIndex] < -enemyRange[curIndex][1] )
								enemyVelY[curIndex]  = -enemyRange[curIndex][1];
							else if( enemyVelY[curIndex] > enemyRange[curIndex][1] )
								enemyVelY[curIndex]  = enemyRange[curIndex][1];
						}

						if( ( enemyFlags[curIndex] & 0x80 ) != 0 )
						{
							enemyFrame[curIndex]  = enemyVelX[curIndex] < 0 ? 1 : 3;
							break;
						}

						enemyFrame[curIndex]   = enemyVelX[curIndex] < 0 ? 5 : 7;

						if( ( enemyTick[curIndex] & 31 ) == 0
								&& enemyX[curIndex] >= 0 - enemyDrawOffsetX[stageIndex][enemyFrame[curIndex]] << 16
								&& enemyX[curIndex] <= playWidth + enemyDrawOffsetX[stageIndex][enemyFrame[curIndex]] << 16
								&& enemyY[curIndex] <= playHeight + enemyDrawOffsetY[stageIndex][enemyFrame[curIndex]] << 16 )
						{
							enemyVelX[curIndex] 			= 0;
							enemyVelY[curIndex]  	= 0;
							enemyState[curIndex]    	= 1;
							enemyTick[curIndex]     	= 64;
							enemyFrame[curIndex]  	= 9;
						}
						break;

					case 1:
						if( enemyX[curIndex] >= helperX[0] - hitBoxX[2] && enemyX[curIndex] <= helperX[0] + hitBoxX[2] &&
								enemyY[curIndex] >= helperY[0] - hitBoxY[2] && enemyY[curIndex] <= helperY[0] + hitBoxY[2] )
						{
							enemyState[curIndex]  = 0;
							break;
						}
						if( enemyTick[curIndex] == 0 )
						{
							enemyState[curIndex]  = 0;
							enemyTick[curIndex]  = 0;
							break;
						}
						if( enemyTick[curIndex] < 48 && enemyTick[curIndex] >= 16 && ( enemyTick[curIndex] & 7 ) == 3 )
							spawnEffect( enemyX[curIndex], enemyY[curIndex], 0, 0, 1, 2 );
						break;

					default:
						break;
					}
					break;

				case 5:
					switch( enemyState[curIndex] )
					{
					case 0:
						bossIndex = curIndex;
						hudFlags |= 0x200;
						enemyState[curIndex] = 1;
						break;

					case 1:
						if( enemyX[curIndex] <= playWidth >> 1 << 16 )
						{
							enemyState[curIndex] = 2;
							enemyTick[curIndex] = 0;
						}
						break;

					case 2:
						enemyVelX[curIndex] = sine( enemyRange[curIndex][0] ) * 3;
						enemyRange[curIndex][1] = enemyRange[curIndex][1] + 1 & 0x7f;
						enemyRange[curIndex][0] = enemyRange[curIndex][0] + 1 & 0x7f;

						if( enemyVelX[curIndex] < 0 )
							enemyFrame[curIndex] = 0;
						else
							enemyFrame[curIndex] = 2;

						if( ( enemyTick[curIndex] & 7 ) == 0 && enemyX[curIndex] >= playerBounds[0] && enemyX[curIndex] <= playerBounds[1] )
						{
							enemyVelX[curIndex] = 0;
							enemyVelY[curIndex] = 0;
							enemyState[curIndex] = 3;
							enemyFrame[curIndex] = 4;
						}

						if( ( enemyRange[curIndex][1] & 0x3f ) == 0 )
						{
							if( enemyX[curIndex] >> 16 < playWidth >> 1 )
								enemyX[curIndex] += 163840;
							else
								enemyX[curIndex] -= 163840;
						}
						break;

					case 3:
						if( ( enemyTick[curIndex] & 3 ) == 1 )
						{
							playMusic(9);
							spawnEffect( enemyX[curIndex], enemyY[curIndex], 0, 0, 2, 2 );
							break;
						}
						if( ( enemyTick[curIndex] & 15 ) == 0 )
							enemyState[curIndex] = 2;
						break;

					default:
						break;
					}
					break;

				case 6:
					switch( enemyState[curIndex] )
					{
					case 0:
						enemyVelX[curIndex] = sine( enemyRange[curIndex][0] );
						enemyRange[curIndex][0] = enemyRange[curIndex][0] + ( enemyTick[curIndex] & 1 ) & 0x7f;

						if( enemyVelX[curIndex] < 0 )
							enemyFrame[curIndex] = 0;
						else
							enemyFrame[curIndex] = 2;

						if( ( enemyTick[curIndex] & 0x1f ) == 0 && enemyX[curIndex] >= playerBounds[0] && enemyX[curIndex] <= playerBounds[1] )
						{
							enemyVelX[curIndex] = 0;
							enemyVelY[curIndex] = 0;
							enemyState[curIndex] = 1;
							enemyFrame[curIndex] = 4;
						}
						break;

					case 1:
						if( ( enemyTick[curIndex] & 7 ) == 1 )
						{
							spawnEffect( enemyX[curIndex], enemyY[curIndex], 0, 0, 1, 2 );
							break;
						}
						if( ( enemyTick[curIndex] & 0x1f ) == 0 )
							enemyState[curIndex] = 0;
						break;

					default:
						break;
					}
					break;

				case 7:
					// pops up, shoots a few times and disappears
					if( enemyTick[curIndex] < 48 && enemyTick[curIndex] >= 16 )
					{
						if( ( enemyTick[curIndex] & 7 ) == 3 )
							spawnEffect( enemyX[curIndex], enemyY[curIndex], 0, 0, 1, 2 );
						break;
					}
					if( enemyTick[curIndex] == 0 )
					{
						enemyHealth[curIndex] = 0;
						if( --activeEnemies == 0 && spawnQueueIndex == enemyCounts[stageIndex] - 1 )
							stageTimers[2] = 32;
					}
					break;

				case 8:
					switch( enemyState[curIndex] )
					{
					case 0:
						bossIndex = curIndex;
						hudFlags |= 0x200;
						enemyState[curIndex] = 1;
						break;

					case 1:
						enemyVelX[curIndex] = sine( enemyRange[curIndex][0] );
						enemyRange[curIndex][0] = enemyRange[curIndex][0] + ( enemyTick[curIndex] & 1 ) & 0x7f;

						if( enemyVelX[curIndex] < 0 )
							enemyFrame[curIndex] = 0;
						else
							enemyFrame[curIndex] = 2;

						if( ( enemyTick[curIndex] & 0x3f ) == 0 && enemyX[curIndex] >= playerBounds[0] && enemyX[curIndex] <= playerBounds[1] )
						{
							enemyVelX[curIndex] = 0;
							enemyVelY[curIndex] = 0;
							enemyState[curIndex] = 2;
							enemyFrame[curIndex] = 4;
						}
						break;

					case 2:
						if( ( enemyTick[curIndex] & 3 ) == 1 )
						{
							spawnEffect( enemyX[curIndex], enemyY[curIndex], 0, 0, 2, 2 );
							break;
						}
						if( ( enemyTick[curIndex] & 0x1f ) == 0 )
							enemyState[curIndex] = 1;
						break;

					default:
						break;
					}
					break;

				case 9:
					switch( enemyState[curIndex] )
					{
					case 0:
						enemyVelX[curIndex] = sine( enemyRange[curIndex][0] );
						enemyRange[curIndex][0] = enemyRange[curIndex][0] + ( enemyTick[curIndex] & 1 ) & 0x7f;

						if( enemyVelX[curIndex] < 0 )
							enemyFrame[curIndex] = 5;
						else
							enemyFrame[curIndex] = 7;

						if( ( enemyTick[curIndex] & 0x1f ) == 0 && enemyX[curIndex] >= playerBounds[0] && enemyX[curIndex] <= playerBounds[1] )
						{
							enemyVelX[curIndex] = 0;
							enemyVelY[curIndex] = 0;
							enemyState[curIndex] = 1;
							enemyFrame[curIndex] = 9;
						}
						break;

					case 1:
						if( ( enemyTick[curIndex] & 7 ) == 1 )
						{
							spawnEffect( enemyX[curIndex], enemyY[curIndex], 0, 0, 1, 2 );
							break;
						}
						if( ( enemyTick[curIndex] & 0x1f ) == 0 )
							enemyState[curIndex] = 0;
						break;

					default:
						break;
					}
					break;

				default:
					break;
				}

				prevIndex = curIndex;
			}
			else
			{
				// remove from the living list and free the slot
				liveEnemyList[prevIndex + 1]         = liveEnemyList[curIndex + 1];
				freeEnemySlots[curIndex + 1]      = freeEnemySlots[0];
				freeEnemySlots[0]             = curIndex;
			}

			curIndex = liveEnemyList[curIndex + 1];
		}
	}

	public final void drawEnemies( final RenderTarget rt )
	{
		curIndex = liveEnemyList[0];

		while( curIndex != -1 )
		{
			// animated enemies alternate between two frames
			if((enemyFlags[curIndex] & 0x20) != 0 && enemyFrame[curIndex] % 5 != 4)
			{
				drawWorldImage( rt,enemyFrames[enemyFrame[curIndex] + (enemyTick[curIndex] & 1)],
						( enemyX[curIndex] >> 16 ) - enemyDrawOffsetX[stageIndex][enemyFrame[curIndex] + (enemyTick[curIndex] & 1)],
						( enemyY[curIndex] >> 16 ) - enemyDrawOffsetY[stageIndex][enemyFrame[curIndex] + (enemyTick[curIndex] & 1)],
						false
					  );
			}
			else
			{
				drawWorldImage( rt,enemyFrames[enemyFrame[curIndex]],
						( enemyX[curIndex] >> 16 ) - enemyDrawOffsetX[stageIndex][enemyFrame[curIndex]],
						( enemyY[curIndex] >> 16 ) - enemyDrawOffsetY[stageIndex][enemyFrame[curIndex]],
						false
					  );
			}

			curIndex = liveEnemyList[curIndex + 1];
		}
	}

	public final void updateHelpers()
	{
		if( helperCount == 0 )
			return;

		curIndex       = ( byte )( helperCount - 1 );

		while( curIndex >= 0 )
		{
			helperTimer[curIndex] = helperTimer[curIndex] - 1 & 255;

			if( ( eventFlags & 4 ) != 0
					&& helperX[curIndex] - hitBoxX[helperType[curIndex]] <= playerX && helperX[curIndex] + hitBoxX[helperType[curIndex]] >= playerX
					&& helperY[curIndex] - hitBoxY[helperType[curIndex]] <= playerY && helperY[curIndex] + hitBoxY[helperType[curIndex]] >= playerY )
			{
				eventFlags &= ~4;

				if( helperType[curIndex] == 3 && helperPhase[curIndex] <= 3 )
				{
					// two weak spots on this helper
					for( byte b = 0; b < 2; ++b )
					{
						int spotX = helperX[curIndex] - ( spriteOffsetX[helperType[curIndex]] << 16 ) + ( bossHitX[b] << 16 );
						int spotY = helperY[curIndex] - ( spriteOffsetY[helperType[curIndex]] << 16 ) + ( bossHitY[b] << 16 );

						if( playerX >= spotX && playerX <= spotX + ( bossHitW[b] << 16 ) &&
								playerY >= spotY && playerY <= spotY + ( bossHitH[b] << 16 ) )
						{
							++hitCount;

							for( byte x = 0; x < 4; ++x )
							{
								int enemyAngle = randomBelow( 32 );
								spawnEffect( spotX + randomBelow( bossHitW[b] << 16 ),
											spotY + randomBelow( bossHitH[b] << 16 ),
											sine( 64 * x + enemyAngle ) << 2, cosine( 64 * x + enemyAngle ) << 2, 0, 4 );
							}

							helperPhase[curIndex]++;
							break;
						}
					}
				}
				else if( helperType[curIndex] == 4 && helperPhase[curIndex] == 0 )
					eventFlags |= 4;

				for( byte x = 0; x < 8; ++x )
					spawnSpark( playerX, playerY, 0, 64 * x + randomBelow( 32 ), randomRange( 4, 6 ) );
			}
			else
			{
				helperX[curIndex] += helperVelX[curIndex];
				helperY[curIndex] += helperVelY[curIndex];

				switch( helperType[curIndex] )
				{
				case 0:
					helperVelX[curIndex] = sine( helperAngle[curIndex] ) >> 1;
					helperVelY[curIndex] = sine( helperAngle[curIndex] << 1 ) >> 2;
					helperAngle[curIndex] = helperAngle[curIndex] + ( helperTimer[curIndex] & 1 ) & 0x7f;
					break;

				case 1:
					helperVelX[curIndex] -= helperVelX[curIndex] >> 2;
					helperVelY[curIndex] -= helperVelY[curIndex] >> 2;

					if( ( helperTimer[curIndex] & 15 ) == 0 )
					{
						// head back towards the first helper
						int dir = 0;
						if( helperY[curIndex] > helperY[0] + hitBoxY[0] )
						{
							if( helperX[curIndex] > helperX[0] )
								dir = 80;
							else
								dir = 112;
						}
						else if( helperX[curIndex] > helperX[0] )
							dir = 48;
						else
							dir = 16;
						dir += randomBelow( 16 ) * signs[randomBelow( 2 )];
						helperVelX[curIndex] = sine( dir ) << 3;
						helperVelY[curIndex] = cosine( dir ) << 1;
					}
					break;

				case 3:
					switch( helperPhase[curIndex] )
					{
					case 0:
					case 1:
					case 2:
						helperVelX[curIndex] = sine( helperAngle[curIndex] ) >> 2;
						helperVelY[curIndex] = cosine( helperAngle[curIndex] << 2 );
						helperAngle[curIndex] = helperAngle[curIndex] + ( helperTimer[curIndex] & 1 ) & 0x7f;

						if( helperY[curIndex] > playHeight - spriteOffsetY[helperType[curIndex]] << 16 )
						{
							helperY[curIndex] -= 32768;
							break;
						}
						helperY[curIndex] += 32768;
						break;

					case 3:
						helperVelX[curIndex] >>= 1;
						helperVelY[curIndex] >>= 1;
						helperPhase[curIndex]   = 4;
						helperPhase[1] = 1;
						break;

					case 4:
						helperPhase[1] = 1;
						helperVelX[curIndex] = 0;
						helperVelY[curIndex] = 0;
						break;

					default:
						break;
					}
					break;

				case 4:
					helperX[curIndex] = helperX[0];
					helperY[curIndex] = helperY[0];
					break;

				case 5:
					switch( helperPhase[curIndex] )
					{
					case 0:
						helperVelX[curIndex] = sine( helperAngle[curIndex] << 3 ) << 3;
						helperVelY[curIndex] = cosine( helperAngle[curIndex] ) >> 4;
						helperAngle[curIndex] = helperAngle[curIndex] + ( helperTimer[curIndex] & 1 ) & 0x7f;

						if( helperX[curIndex] > playWidth >> 1 << 16 )
							helperX[curIndex] -= 32768;
						else
							helperX[curIndex] += 32768;

						if( helperPhase[0] >= 3 && ( helperAngle[curIndex] & 7 ) == 0 )
						{
							spawnLimit = 3;
							helperVelX[curIndex] = 0;
							helperVelY[curIndex] = 0;
							helperPhase[curIndex] = 1;
						}
						break;

					default:
						break;
					}
					break;

				default:
					break;
				}
			}

			--curIndex;
		}
	}

	public final void drawHelpers( final RenderTarget rt)
	{
		if( helperCount == 0 )
			return;
		curIndex = 0;

		while( curIndex < helperCount )
		{
			if((helperType[curIndex] != 3 || helperPhase[curIndex] < 3) && !(helperType[curIndex] == 4 && helperPhase[curIndex] == 0))
				drawWorldImage( rt,helperImages[curIndex], ( helperX[curIndex] >>16) - spriteOffsetX[ helperType[curIndex] ],
															( helperY[curIndex] >>16) - spriteOffsetY[ helperType[curIndex] ],
															false );
			++curIndex;
		}
	}

	public final void spawnEffect(int x, int y, int velx, int vely, int effect, int timeout )
	{
		playMusic(10);

		if( freeEffectSlots[0] != -1 )
		{
			effectX[freeEffectSlots[0]]   = x;
			effectY[freeEffectSlots[0]]   = y;
			effectVelX[freeEffectSlots[0]] = velx;
			effectVelY[freeEffectSlots[0]] = vely;
			effectTypes[freeEffectSlots[0]] = effect;

			// without a timeout the effect lives until it leaves the playfield
			if( timeout <= 0 )
			{
				effectLife[freeEffectSlots[0]] = 0;

				if( vely != 0 )
				{
					if( vely > 0 )
						effectLife[freeEffectSlots[0]] = ( ( ( playHeight + effectOffsetY[effect] ) << 16 ) - y ) / vely;
					else
						effectLife[freeEffectSlots[0]] = ( ( ( -effectOffsetY[effect]) << 16 ) - y ) / vely;
				}

				if( velx != 0 )
				{
					if( velx > 0 )
						absDX  = ( ( ( playWidth + effectOffsetX[effect] ) << 16 ) - x ) / velx;
					else
						absDX  = ( ( ( -effectOffsetX[effect]) << 16 ) - x ) / velx;

					if( effectLife[freeEffectSlots[0]] > absDX || effectLife[freeEffectSlots[0]] == 0 )
						effectLife[freeEffectSlots[0]] = absDX;
				}
			}
			else
				effectLife[freeEffectSlots[0]] = timeout;

			liveEffectList[freeEffectSlots[0] + 1]    = liveEffectList[0];
			liveEffectList[0]                 = freeEffectSlots[0];
			freeEffectSlots[0]            = freeEffectSlots[freeEffectSlots[0] + 1];
		}
	}

	public final void updateEffects()
	{
		prevIndex       = -1;
		curIndex         = liveEffectList[0];

		while( curIndex != -1 )
		{
			if( --effectLife[curIndex] >= 0 )
			{
				effectX[curIndex] += effectVelX[curIndex];
				effectY[curIndex] += effectVelY[curIndex];

				switch( effectTypes[curIndex] )
				{
				case 1:
				case 2:
					// enemy shot arrives: may hit the player
					if( effectLife[curIndex] == 0 && randomBelow( dropRates[stageIndex] ) == 0 )
					{
						if(sfxOn) {
							GameEngine.vibrate();
							lastTickTime = System.currentTimeMillis();
						}
						playMusic(11);
						eventFlags |= 2;
						hudFlags |= 0x400;
					}
					break;

				default:
					break;
				}

				prevIndex = curIndex;
			}
			else
			{
				liveEffectList[prevIndex + 1]         = liveEffectList[curIndex + 1];
				freeEffectSlots[curIndex + 1]      = freeEffectSlots[0];
				freeEffectSlots[0]       = curIndex;
			}
			curIndex = liveEffectList[curIndex + 1];
		}
	}

	public final void drawEffects( final RenderTarget rt )
	{
		curIndex = liveEffectList[0];

		while( curIndex != -1 )
		{
			final int x = ( effectX[curIndex] >> 16 ) - effectOffsetX[ effectTypes[curIndex] ] + ( viewMode == 0 ? 0 : - ( playerX >> 16 ) + ( playWidth >> 1 ));
			final int y = ( effectY[curIndex] >> 16 ) - effectOffsetY[ effectTypes[curIndex] ] + ( viewMode == 0 ? 0 : - ( playerY >> 16 ) + ( playHeight >> 1 ));

			switch( effectTypes[curIndex] )
			{
			case 0:
				drawSprite(rt,spriteSheet,spriteData,effectLife[curIndex] & 3, x + (x >> 1), y + (y >> 1), 20);
				break;

			case 1:
			case 2:
				drawSprite(rt,spriteSheet,spriteData,2+effectTypes[curIndex]*2+(effectLife[curIndex] & 1), x + (x >> 1), y + (y >> 1), 20);
				break;

			default:
				break;
			}

			curIndex = liveEffectList[curIndex + 1];
		}
	}

	public final void spawnSpark(int x, int y, int type, int dir, int length )
	{
		if( freeSparkSlots[0] != -1 )
		{
			if( viewMode == 1 )
			{
				x = ( ( playWidth >> 1 ) << 16 );
				y = ( ( playHeight >> 1 ) << 16 );
			}

			sparkX[freeSparkSlots[0]][0] =  x;
			sparkY[freeSparkSlots[0]][0] = y;
			sparkX[freeSparkSlots[0]][1] =  x;
			sparkY[freeSparkSlots[0]][1] = y;
			sparkAngle[freeSparkSlots[0]] = dir;
			sparkLife[freeSparkSlots[0]]  = length;
			sparkType[freeSparkSlots[0]]  = type;

			liveSparkList[freeSparkSlots[0]+1]    = liveSparkList[0];
			liveSparkList[0]                 = freeSparkSlots[0];
			freeSparkSlots[0]            = freeSparkSlots[freeSparkSlots[0] + 1];
		}
	}

	public final void updateSparks()
	{
		prevIndex       = -1;
		curIndex         = liveSparkList[0];

		while( curIndex != -1 )
		{
			if( --sparkLife[curIndex] >= 0 )
			{
				sparkX[curIndex][1] = sparkX[curIndex][0];
				sparkY[curIndex][1] = sparkY[curIndex][0];
				sparkX[curIndex][0] +=    ( (( sparkLife[curIndex] * sparkLife[curIndex] ) >> 1 )) * sine( sparkAngle[curIndex] );
				sparkY[curIndex][0] +=     ( (( sparkLife[curIndex] * sparkLife[curIndex] ) >> 1 )) * cosine( sparkAngle[curIndex] );

				if( sparkX[curIndex][1] >> 16 <= 0 ||	sparkX[curIndex][1] >=     ( playWidth - 1 ) << 16 ||
						sparkY[curIndex][1] >> 16 <= 0 ||  sparkY[curIndex][1] >=  ( playHeight - 1 ) << 16 )
				{
					sparkLife[curIndex] = 0;
				}

				prevIndex = curIndex;
			}
			else
			{
				liveSparkList[prevIndex + 1]    = liveSparkList[curIndex + 1];
				freeSparkSlots[curIndex + 1] = freeSparkSlots[0];
				freeSparkSlots[0]        = curIndex;
			}

			curIndex = liveSparkList[curIndex + 1];
		}
	}

	public final void drawSparks( final RenderTarget rt )
	{
		curIndex = liveSparkList[0];

		while( curIndex != -1 )
		{
			int r = 0;
			int g = 0;
			int b = 0;

			switch( sparkType[curIndex] )
			{
			case 0:
				r = sparkLife[curIndex] * 16;
				if(r>255) r=255;
				g = (r>>1);
				rt.setColor(255-g, r, 0 );
				break;

			case 1:
				r=( sparkLife[curIndex]  * 16 ) & 255;
				g = 255;
				b=146-(r>>1);
				rt.setColor(255-r, g, b );
				break;

			case 2:
				r= sparkLife[curIndex] * 16;
				if(r>255) r=255;
				g = r;
				b = 255;
				rt.setColor(r, g, b );
				break;
			}

			drawWorldLine( rt, sparkX[curIndex][0] >> 16, sparkY[curIndex][0] >> 16, sparkX[curIndex][1] >> 16, sparkY[curIndex][1] >> 16 );
			curIndex = liveSparkList[curIndex + 1];
		}
	}

	public final void spawnParticle( int x, int y, int type )
	{
		if( freeParticleSlots[0] != -1 )
		{
			particleX[freeParticleSlots[0]]       = x;
			particleY[freeParticleSlots[0]]       = y;
			particleType[freeParticleSlots[0]]    = type;
			particleTimer[freeParticleSlots[0]]       = 64;

			liveParticleList[freeParticleSlots[0] + 1]      = liveParticleList[0];
			liveParticleList[0]                 = freeParticleSlots[0];
			freeParticleSlots[0]            = freeParticleSlots[freeParticleSlots[0] + 1];
		}
	}

	public final void updateParticles()
	{
		prevIndex       = -1;
		curIndex         = liveParticleList[0];

		while( curIndex != -1 )
		{
			if( --particleTimer[curIndex] >= 0 )
			{
				if( ( eventFlags & 4 ) != 0 && particleX[curIndex] - particleHitX[particleType[curIndex]] <= playerX &&
						particleX[curIndex] + particleHitX[particleType[curIndex]] >= playerX && particleY[curIndex] - particleHitY[particleType[curIndex]] <= playerY &&
						particleY[curIndex] + particleHitY[particleType[curIndex]] >= playerY )
				{
					++hitCount;
					killScore += 501;
					eventFlags &= ~4;

					switch( particleType[curIndex] )
					{
					case 0:
						// bomb item; collecting the last one unlocks the bonus stage
						if(bombCount > 0) {
							bombCount--;
							if(bombCount < 0) bombCount = 0;
							if(bombCount == 0) {
								bonusUnlocked = true;
								saveProgress();
							}
						}
						killScore += 10000;
						break;

					case 1:
						lives[0] += 5;
						hudFlags |= 0x100;

						if( lives[0] > lives[1] )
							lives[0] = lives[1];

						break;

					case 2:
						ammo += 5;
						hudFlags |= 0x80;

						if( ammo > 99 )
							ammo = 99;

						break;

					case 3:
						timeLeft += 100;
						hudFlags |= 0x20;

						if( timeLeft > timeLimits[stageIndex] )
							timeLeft = timeLimits[stageIndex];

						break;

					default:
						break;
					}

					for( byte x = 0; x < 8; ++x )
						spawnSpark( particleX[curIndex],
									particleY[curIndex],
									randomBelow( 3 ), 64 * x + randomBelow( 32 ), randomRange( 4, 6 ) );
					particleTimer[curIndex] = 0;
				}

				if( particleTimer[curIndex] >= 32 )
					particleY[curIndex] -= ( 2 * sine( particleTimer[curIndex] << 1) );     // floating motion

				prevIndex = curIndex;
			}
			else
			{
				liveParticleList[prevIndex + 1]       = liveParticleList[curIndex + 1];
				freeParticleSlots[curIndex + 1]    = freeParticleSlots[0];
				freeParticleSlots[0]          = curIndex;
			}

			curIndex = liveParticleList[curIndex + 1];
		}
	}

	public final void drawParticles( final RenderTarget rt )
	{
		curIndex = liveParticleList[0];

		while( curIndex != -1 )
		{
			// blink during the last frames
			if( particleTimer[curIndex] > 16 || ( particleTimer[curIndex] & 1 ) != 0   )
			{
				final int x = ( particleX[curIndex] >> 16 ) - particleOffsetX[ particleType[curIndex] ] + ( viewMode == 0 ? 0 : - ( playerX >> 16 ) + ( playWidth >> 1 ));
				final int y = ( particleY[curIndex] >> 16 ) - particleOffsetY[ particleType[curIndex] ] + ( viewMode == 0 ? 0 : - ( playerY >> 16 ) + ( playHeight >> 1 ));
				drawSprite(rt,spriteSheet,spriteData,particleType[curIndex]+8, x + (x >> 1), y + (y >> 1), 20);
			}

			curIndex = liveParticleList[curIndex + 1];
		}
	}

	public final int nextRandom()
	{
		randomSeed = 214013L * randomSeed + 2531011L;
		randomSeed = randomSeed << 1 >> 1;
		return (int)( randomSeed >> 16 );
	}

	public final int randomBelow( int top )
	{
		return (random.nextInt() >>> 1)%top;
	}

	public final int randomRange( final int low, final int high )
	{
		return low+randomBelow(1+high-low);
	}

	public final int cosine( int angle )  // angle in [0,128)
	{ return sinTable[ (( angle + 96 ) & 0x7f) ]; }

	public final int sine( int angle )  // angle in [0,128)
	{ return sinTable[ ( angle & 0x7f ) ]; }

	// angle of a vector in 1/128 turns
	public final int angleOf( final int dist_x, final int dist_y )
	{
		if( dist_x == 0 )
		{
			if( dist_y <= 0 )
				return 96;
			if( dist_y > 0 )
				return 32;
		}
		if( dist_y == 0 )
		{
			if( dist_x <= 0 )
				return 64;
			if( dist_x > 0 )
				return 0;
		}

		final int abs_dist_x = dist_x < 0 ? -dist_x : dist_x;
		final int abs_dist_y = dist_y < 0 ? -dist_y : dist_y;

		if( abs_dist_x > abs_dist_y )
		{
			if( dist_x > 0 )
			{
				if( dist_y > 0 )
					return 0 + ( ( dist_y << 4 ) + ( abs_dist_x >> 1 ) ) / abs_dist_x & 0x7f;
				if( dist_y <= 0 )
					return 0 + ( ( dist_y << 4 ) - ( abs_dist_x >> 1 ) ) / abs_dist_x & 0x7f;
			}
			if( dist_x <= 0 )
			{
				if( dist_y > 0 )
					return 64 - ( ( dist_y << 4 ) + ( abs_dist_x >> 1 ) ) / abs_dist_x & 0x7f;
				if( dist_y <= 0 )
					return 64 - ( ( dist_y << 4 ) - ( abs_dist_x >> 1 ) ) / abs_dist_x & 0x7f;
			}
		}
		if( abs_dist_x <= abs_dist_y )
		{
			if( dist_y > 0 )
			{
				if( dist_x > 0 )
					return 32 - ( ( dist_x << 4 ) + ( abs_dist_y >> 1 ) ) / abs_dist_y & 0x7f;
				if( dist_x <= 0 )
					return 32 - ( ( dist_x << 4 ) - ( abs_dist_y >> 1 ) ) / abs_dist_y & 0x7f;
			}
			if( dist_y <= 0 )
			{
				if( dist_x > 0 )
					return 96 + ( ( dist_x << 4 ) + ( abs_dist_y >> 1 ) ) / abs_dist_y & 0x7f;
				if( dist_x <= 0 )
					return 96 + ( ( dist_x << 4 ) - ( abs_dist_y >> 1 ) ) / abs_dist_y & 0x7f;
			}
		}
		return 0;
	}

	public final void drawWorldLine(final RenderTarget rt, final int x1, final int y1, final int x2, final int y2 )
	{
		rt.drawLine(x1+(x1>>1), y1+(y1>>1), x2+(x2>>1), y2+(y2>>1));
	}

	public final void drawCircle(final RenderTarget rt, final int x, final int y, final int width, final int height)
	{
		final int posx = x + (x >> 1);
		final int posy = y + (y >> 1);
		final int w = width + (width >> 1);
		final int h = height + (height >> 1);
		// polygon of 16 points scaled from a 62 pixel circle
		for(int p = 0; p < 16; p++)
		{
			final int fromX = posx + circlePoints[0][p] * w / 62;
			final int fromY = posy + circlePoints[1][p] * h / 62;
			final int next = (p + 1) % 16;
			rt.drawLine(fromX, fromY, posx + circlePoints[0][next] * w / 62, posy + circlePoints[1][next] * h / 62);
		}
	}

	public static final void blitImage(final RenderTarget rt, final Image image, final int x, final int y, final boolean flag)
	{
		rt.drawImage(image, x, y, 20);
	}

	public final int getPressedKey()
	{
		if(keyHit(2)) return 1;
		if(keyHit(4)) return 2;
		if(keyHit(8)) return 3;
		if(keyHit(16)) return 4;
		if(keyHit(32)) return 5;
		if(keyHit(64)) return 6;
		if(keyHit(128)) return 7;
		if(keyHit(256)) return 8;
		if(keyHit(512)) return 9;
		if(keyHit(1024)) return 10;
		return -1;
	}

	public final void startNameEntry()
	{
		nameBuffer = new StringBuffer();
		nameBuffer.ensureCapacity(32);
		nameCursor = 0;
		nameFresh = true;
		lastNameKey = 2;
		lastNameKeyTime = 0L;
		nameKeyPresses = 0;
		nameBuffer.setLength(0);
		nameBuffer.append("_____");
	}

	// multi-tap text entry: 2..9 cycle letters, 10 deletes
	public final void handleNameKey(int key)
	{
		if(key == 10)
		{
			nameBuffer.setCharAt(nameCursor, '_');
			nameCursor--;
			nameKeyPresses = 0;
			if(nameCursor < 0)
			{
				nameCursor = 0;
				nameFresh = true;
				return;
			}
		}
		else if(key >= 2 && key <= 9)
		{
			if(key == lastNameKey && System.currentTimeMillis() - lastNameKeyTime < 750L || nameFresh)
			{
				nameKeyPresses++;
				if(nameKeyPresses > 3 && (key != 7 && key != 9 || nameKeyPresses >= 5))
					nameKeyPresses = 1;
				int row = lastNameKey - 2;
				int column = nameKeyPresses - 1;
				if(nameFresh)
					row = key - 2;
				nameBuffer.setCharAt(nameCursor, keyLetters[row][column]);
				nameFresh = false;
			}
			else
			{
				nameKeyPresses = 1;
				nameCursor++;
				if(nameCursor > 4)
					nameCursor = 4;
				int row = key - 2;
				int column = nameKeyPresses - 1;
				nameBuffer.setCharAt(nameCursor, keyLetters[row][column]);
				nameFresh = false;
			}
			lastNameKey = key;
			lastNameKeyTime = System.currentTimeMillis();
		}
	}

	public final void endNameEntry()
	{
		nameBuffer = null;
	}
}
