package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import main.GameMidlet;

/**
 * 游戏主画布类。
 *
 * 负责关卡加载、物理实体的构建与绘制，并在独立线程中运行游戏循环。
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * X of the upper end of the aim line drawn in play; Gfx.scrollOffset is added to it, so
     * scrolling moves the anchor sideways while the lower end follows selectedBody.
     */
    public static int centerX = 120;

    /**
     * Y of the upper end of that aim line; this class only reads it.
     */
    public static int animTick = 0;

    /**
     * Set by a left press during play when no spell-2 cursor is blinking, and cleared on release
     * in mode 3 or in editor test play; while set, updateScroll lowers Gfx.scrollOffset once per
     * physics substep.
     */
    private boolean leftHeld = false;

    /**
     * Right-hand counterpart of leftHeld: raises Gfx.scrollOffset once per physics substep until
     * the limit for the current difficulty is reached.
     */
    private boolean rightHeld = false;

    /**
     * Direction of the Gfx.tiltIndex ping-pong in updateGame: true while the index counts up,
     * false while it counts down. buildLevel sets it to true, and on difficulty 3 its value
     * chooses the sign of the push given to a released mover.
     */
    public boolean running = true;

    /** 当前被选中的刚体。 */
    private Body selectedBody = null;

    /** 关卡中的可移动刚体，按关卡数据顺序存放。 */
    private Body[] cells = null;

    /**
     * Request to bring in the next mover. It is set after a release while movers remain, and the
     * next updateGame calls selectCurrentCell, which adds the mover and clears the flag again.
     */
    private boolean busy2 = false;

    /**
     * Index in cells of the mover now in play; movers below it have been released already.
     * drawTimerAndList also starts its strip of upcoming movers here, and the spell-2 cursor
     * cannot go below it.
     */
    private static int pieceIndex = 0;

    /**
     * Position of the current mover in physics.bodies, computed as activeCount + pieceIndex +
     * bonusCount. The sum only points at the mover just added when exactly that many bodies
     * precede it in the list, so any code that adds or removes bodies must keep these counters in
     * step.
     */
    public static int selectedIndex = 0;

    /**
     * Number of bodies added this level by hit codes 11 to 19; each matching gravityData row adds
     * one. selectCurrentCell copies it into bonusCount before computing selectedIndex.
     */
    public static int baseIndex = 0;

    /**
     * Copy of baseIndex taken when the current mover was selected; it is one of the three terms of
     * selectedIndex and is recomputed on every selectCurrentCell.
     */
    public static int bonusCount = 0;

    /** 当前关卡的静态实体数量。 */
    public static int activeCount;

    /** 关卡文件路径列表。 */
    public String[] levelFiles = {
        "/dat/1.btb",
        "/dat/2.btb",
        "/dat/3.btb",
        "/dat/4.btb",
        "/dat/5.btb",
        "/dat/6.btb",
        "/dat/7.btb",
        "/dat/8.btb",
        "/dat/9.btb",
        "/dat/10.btb",
        "/dat/11.btb",
        "/dat/12.btb",
        "/dat/13.btb",
        "/dat/14.btb",
        "/dat/15.btb",
        "/dat/16.btb",
        "/dat/17.btb",
        "/dat/18.btb",
        "/dat/19.btb",
        "/dat/20.btb",
        "/dat/21.btb",
        "/dat/22.btb",
        "/dat/23.btb",
        "/dat/24.btb",
        "/dat/25.btb",
        "/dat/26.btb",
        "/dat/27.btb",
        "/dat/28.btb",
        "/dat/29.btb",
        "/dat/30.btb"
    };

    /** 当前关卡在 levelFiles 中的索引。 */
    public static int levelIndex = 0;

    /**
     * Level chosen within the current slot on the select screen, kept between 0 and the slot's
     * level count minus one. It also chooses which tutorial plays in mode 16, forms levelIndex
     * with currentSlot, and is the entry marked in Gfx.levelCleared on the results screen.
     */
    private static int choiceIndex;

    /**
     * Theme slot 0 to 2 chosen on the select screen. It picks themeImages, the levelOrder
     * background, the play image group (8, 9 or 10) and the tens digit of levelIndex, so every
     * user assumes this range; setDragTarget wraps it.
     */
    private static int currentSlot;

    /**
     * Difficulty 1 to 3 taken from the difficulty screen as difficultyRow + 1, or 2 when the
     * editor is entered. updateScroll chooses its limits by it, and 3 adds a sideways push to each
     * release in play.
     */
    public static int difficulty;

    /**
     * Highlighted row of the difficulty screen, wrapping within 0..2; paint highlights only these
     * three values.
     */
    private int difficultyRow;

    	/**
	 * Maps each slot 0 to 2 to the level value passed to updateAnimation.
	 */
	private byte[] levelOrder = {0, 1, 2};

    /**
     * One row per lane character: target x, current x, y, x step per frame (set to 0 on arrival)
     * and the sprite animation frame. resetState adds a value in -4..4 to the stored target and
     * restarts x from startX, and paintState walks each shown lane toward its target.
     */
    private int[][] lanes = {
        {90, 0, 290, 4, 0},
        {150, 240, 290, -4, 0},
        {40, 0, 290, 4, 0},
        {206, 240, 290, -4, 0}
    };

    /**
     * Starting x of each lane: even lanes enter from the left edge at 0 and odd lanes from the
     * right edge at 240, matching the +4 and -4 steps resetState gives them.
     */
    private int[] startX = {0, 240, 0, 240};

    /**
     * Sprite drawn for each lane; createBuffers creates all four with a random one of the two
     * character resources each time a level buffer set is built.
     */
    private Bullet[] laneSprites = new Bullet[4];

    /**
     * It starts at 0 on every level load and each release in play shows one more character, up to
     * the four rows of lanes and laneSprites.
     */
    private int laneCount;                       // реальный размер массива

    /**
     * Image files of the two lane characters; entry r goes with manData[r] when createBuffers
     * builds a sprite.
     */
    private final String[] manFrames = {"/res/man1.png", "/res/man2.png"};

    /**
     * Frame data files of the two lane characters, indexed the same way as manFrames.
     */
    private final String[] manData = {"/res/man1.dat", "/res/man2.dat"};

    /**
     * Shared list cleared by resetState on every level load.
     */
    public static ItemList accumulator = new ItemList();

    /**
     * Five firework sprites drawn over the play background while their active flag is set.
     * hasActiveBullet reports whether any is active, and paintState switches one off as soon as
     * its draw returns -1.
     */
    public static Bullet[] backgrounds = new Bullet[5];

    /**
     * Three firework sprites drawn when a round is won in mode 3. The first one's draw result
     * decides when the scene slides to the results screen.
     */
    private Bullet[] fireworks = new Bullet[3];

    /**
     * Splash animation of mode 0; loadAssets drops it on the first key press, after which the
     * splash is not painted again.
     */
    private Bullet sunrise;

    /**
     * Gate for updateAnimation: set at the end of resetState and cleared when the player leaves a
     * level with the left soft key in mode 3, so background effects stop animating outside play.
     */
    private boolean hasLoaded;

    /**
     * Cloud x positions for background mode 2, one per backImages04 image. setBackgroundMode seeds
     * them and updateAnimation moves them right, respawning a cloud to the left once it passes x
     * 240.
     */
    private int[] cloudX = new int[4];

    /**
     * Cloud y positions, seeded and respawned in 35..154.
     */
    private int[] cloudY = new int[4];

    /**
     * Cloud speed in px per tick, 1 or 2.
     */
    private int[] cloudSpeed = new int[4];

    /**
     * Tick counter for background modes 0 and 1; every second tick it resets and advances
     * animPhase.
     */
    private int animFrame;

    /**
     * Frame of backImages01 drawn under the background in modes 0 and 1; it cycles 0, 1, 2 and
     * indexes a three-element array.
     */
    private int animPhase;

    /**
     * Particle x positions seeded by setBackgroundMode for background mode 1, in 1..236.
     */
    private int[] particleX = new int[10];

    /**
     * Particle y positions, seeded in -29..0 so particles start at or above the top edge.
     */
    private int[] particleY = new int[10];

    /**
     * Particle lifetimes, seeded in 4..13.
     */
    private int[] particleLife = new int[10];

    /**
     * Particle colours, each one of the two entries of colors.
     */
    private int[] particleColor = new int[10];

    /**
     * Particle alpha values, seeded in 20..49.
     */
    private int[] particleAlpha = new int[10];

    /**
     * The two colours a particle can be given.
     */
    private int[] colors = {10340018, 3052645};

    public Random random = new Random();

    /**
     * Vertical bounce offsets for the mover strip. drawTimerAndList reads barHeights[animFrame2 -
     * x] for strip slot x, so the bump travels along the strip as animFrame2 advances: with
     * animFrame2 = 12, slot 0 gets 12 and slot 5 gets barHeights[7] = 2. animFrame2 stays between
     * 6 and 25, so slots 0..6 always index inside the 26 entries.
     */
    private int[] barHeights = {0, 0, 0, 0, 0, 0, 0, 2, 4, 6, 8, 10, 12, 12, 10, 8, 6, 4, 2, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Set by loadLevel; while set, updateGame advances animFrame2 every frame, which keeps the
     * strip bouncing.
     */
    private boolean animating2;

    /**
     * Wraps from 25 back to 6, never below 6, so the strip lookup cannot go negative for its seven
     * slots.
     */
    private int animFrame2;

    /**
     * MIDI player created once by loadAssets; it stays null if creation failed, and each place
     * that uses it checks for null first.
     */
    private Player music;

    /**
     * Music on or off. loadAssets takes it from Settings.musicOn, screen 19 toggles it, and that
     * screen shows activeLogo while it is set and gateImage while it is clear.
     */
    private boolean musicEnabled = false;

    /** 游戏物理世界。 */
    public static PhysicsWorld physics = new PhysicsWorld(new Vec2(0.0f, 10.0f), 4, new WorldConfig(20, 5));

    /**
     * Second physics world holding only the collectible circles added by addDecorations. Its
     * bodies are tested by hand against the mover bodies of physics in updateGame, and resetState
     * clears it and sets its gravity with the main world.
     */
    public PhysicsWorld starWorld = new PhysicsWorld(new Vec2(0.0f, 10.0f), 4, new WorldConfig(20, 5));

    /**
     * updateState dispatches on it and sets it back to 0 at the end of every tick, so a press is
     * acted on once. pointerPressed also writes soft-key codes into it, and loadAssets treats any
     * non-zero value as the first key press.
     */
    private int keyCode = 0;                  // last key pressed

    /**
     * Round length in ms. Spells 0 and 1 shorten it through reduceTimeLimit to no less than 2000,
     * and resetState puts it back to 8000 for every level.
     */
    private static int timeLimit = 8000;

    /**
     * Set when a mover body reaches y 320. Together with roundWon it freezes the simulation in
     * updateGame, blocks further releases, and switches the lanes to their losing frame.
     */
    private boolean roundLost = false;

    /**
     * Set when the countdown runs out; it freezes the simulation, shows the win overlay, and in
     * mode 3 scores the round and leads to the results slide.
     */
    private boolean roundWon = false;

    /**
     * Starts the countdown; it is set when the last mover is released (or confirmed after spell
     * 2). While it is clear paintState draws the aim line to selectedBody.
     */
    public static boolean timerRunning = false;

    /**
     * Time the countdown started. Elapsed round time is now minus finishTime minus totalTime, so
     * time spent on the spell screen does not count.
     */
    private long finishTime = 0L;

    /**
     * Set by loadLevel; updateScore measures the level's play time from here.
     */
    private long lastTickTime = 0L;

    /**
     * Start time of the current pass of the run loop.
     */
    private long elapsed = 0L;

    /**
     * Duration of the current pass; run sleeps for the rest of the 50 ms frame.
     */
    private long frameElapsed = 0L;

    private long sleepTime = 0L;

    /**
     * Cleared by hideNotify and set by showNotify and startGameThread; run skips updating and
     * painting while it is clear but keeps pacing.
     */
    public static boolean gameRunning = false;

    /**
     * The run loop ends once this is set; startGameThread clears it.
     */
    public static boolean exitRequested = false;

    /**
     * Toggled by # during play; while set, drawPointer draws each panel's direction as a grey line
     * ten times its length.
     */
    private boolean dirty = false;

    /**
     * Toggled by # together with dirty; while set, drawPointer marks each panel position with a
     * blue dot.
     */
    private boolean dialogOpen = false;

    /**
     * Restart request for the current level: the right soft key sets it during play (and in editor
     * test play after winning), and the end of updateGame handles it with resetState and clears
     * it.
     */
    public boolean debugDraw;

    /** 游戏循环所在的线程。 */
    private Thread gameThread = null;

    /**
     * Top-level screen, switched on by updateState, updateGame2 and paint. Values used here
     * include 0 splash, 1 main menu, 3 play, 5 editor, 6 online browser, 11 saved list, 12 saved
     * stage play, 13 slide over the title, 16 tutorial, 17 info text, 18 difficulty, 19 music, and
     * 30 to 32 for the exit prompts.
     */
    public static byte gameMode = 0;

    /**
     * Highlighted main menu entry, 0..6 with wrap-around; it indexes frameImages and rows 1..7 of
     * Gfx.layout[0], whose row 0 holds the panel position.
     */
    public int frameIndex;

    /**
     * Release debounce in play: set by a release press, it makes later presses do nothing until
     * updateGame2 clears it. The first time that takes 6 ticks; later ones take 7, because
     * flashTick then restarts from -1.
     */
    private boolean flashing = false;

    /**
     * Ticks since flashing was set; reset to -1 when flashing ends.
     */
    private int flashTick = 0;

    /**
     * Frames since the last forced System.gc in updateGame; it wraps at 300.
     */
    private int gcCounter = 0;

    /**
     * When set, the online search action raises the dialog flag instead of sending a request.
     */
    public static boolean isDemo = false;

    /**
     * Store named gameRms opened in the constructor; it is saved before the exit prompt's save
     * path and before the menu's link action.
     */
    public MenuController recordStore;

    /**
     * Horizontal offset of the apex for the 45 and 225 degree triangle icons drawn by drawCell.
     */
    public static int diagonalOffset = 10;

    /**
     * Sub-screen used while gameMode is 3 or 12 (and by editor test play): 0 level select, 1 play,
     * 2 spell screen, 5 results, 6 a vertical slide between them. runStateMachine and paintState
     * switch on it, and updateGame2 runs the simulation only on 1.
     */
    private static byte currentStage;

    /**
     * The tutorial page shown, 0..2: each confirm turns a page, and the third leaves.
     */
    private int tutorialPage;

    /**
     * It only changes in 40 px steps and is reset to 0, so it is always a multiple of 40 between
     * -(count - 5) * 40 and 0.
     */
    private int levelBarOffset = 0;                       // горизонтальное смещение полосы уровней

    /**
     * Spell highlighted on the spell screen, 0..3 with wrap-around. It indexes Gfx.magicTexts,
     * markerImages and Gfx.markerPositions, and updateDrag reads it to pick the effect when the
     * cast slide ends, then sets it back to 0.
     */
    private int spellIndex = 0;

    //**************双缓冲画布**************************************//

    private Image bufferImage = null;

    /**
     * Graphics of bufferImage, the 240 by 320 play frame: paintState composes the whole play scene
     * into it and copies it to the screen in one draw.
     */
    private Graphics backGraphics = null;

    /**
     * 240 by 240 buffer for the spell and results screens; paintState draws it at the top and then
     * bufferImage at y 240, so only the top 80 rows of the play frame show below it.
     */
    private Image backImage = null;

    /**
     * Graphics of backImage, drawn into by the spell and results screens.
     */
    private Graphics backGraphics2 = null;

    /**
     * Stars of kind 3 collected this level; updateScore weighs kind 3 at 10 points, kind 4 at 30
     * and kind 5 at 20.
     */
    private int comboTier3Hits;

    /**
     * Stars of kind 4 collected this level.
     */
    private int comboTier4Hits;

    /**
     * Stars of kind 5 collected this level.
     */
    private int comboTier5Hits;

    /**
     * Counter of the short animation before a spell is cast: set to 6 on each level load, counted
     * down to 0 and back to 6 by updateGame2 while castAnimating is set, twelve ticks in all.
     */
    private int scrollY;

    /**
     * Set when a spell is confirmed with enough mana and not yet used this level; when its
     * countdown ends it hands over to castSlideStart.
     */
    private boolean castAnimating;

    /**
     * One-tick flag that starts the upward slide from the spell screen back to play, which applies
     * the spell when it ends.
     */
    private boolean castSlideStart;

    /**
     * Splash phase: false while the sunrise animation plays, true once its draw returned -1, after
     * which frame 1 is held with the key prompt.
     */
    private boolean bannerShown = false;

    /**
     * When the spell screen was opened with the countdown running.
     */
    private long startTime;

    /**
     * Length of the last spell-screen stay.
     */
    private long elapsedTime;

    /**
     * Total time spent on the spell screen while the countdown ran; it is subtracted from the
     * round clock and from the scored play time.
     */
    private long totalTime;

    /**
     * Set while a spell-screen stay is being timed, so the stay is added to totalTime only once.
     */
    private boolean dirty2;

    /**
     * Spell 3 has been cast this level; another attempt shows the once-only message instead.
     * resetState clears it.
     */
    private boolean spell3Cast;

    /**
     * Shows the once-only box on the spell screen; paintState clears it after nine paints.
     */
    private boolean alreadyCastShown;

    /**
     * Spell 1 has been cast this level.
     */
    private boolean spell1Cast;

    /**
     * Spell 0 has been cast this level.
     */
    private boolean spell0Cast;

    /**
     * Spell 2 has been cast this level.
     */
    private boolean spell2Cast;

    // ── Input buffer (shared across editor screens for numeric entry, up to 3 digits) ──
    private static StringBuffer inputBuffer;           // e.g. "174"

    /**
     * Phase of the editor's blinking text cursor; drawCursor advances it once per paint, and a new
     * numeric entry restarts it at 0.
     */
    private static int blinkCounter = 0;

    /**
     * Paint counter of the message boxes. It is static and shared by drawDialog and the
     * spell-screen once-only box, so one box running can shorten the other.
     */
    private static int dialogFrames = 0;

    /**
     * In the editor: 0 menu, 1 to 4 list editors, 5 test play, 7 a slide back to the menu.
     * updateTransition writes slideTarget here when gameMode is 5, and drawDialog state 2 sets it
     * to 0.
     */
    public static byte dialogState;                    // active screen

    /**
     * Wraps within 0..5 and indexes buttonImages and rows 1..6 of Gfx.layout[2].
     */
    private int menuIndex;                             // selected entry on the main screen (0-5)

    /**
     * Counts screen rows, not list entries; the list index of the selection is selectedRow +
     * extraOffset.
     */
    private int selectedRow = 0;                      // selected row among the visible rows

    /**
     * Screens 1 and 4 use fields 0 to 6, screen 2 fields 0 to 4 and screen 3 fields 0 to 3; the
     * key handlers wrap it with those counts.
     */
    private int fieldIndex = 0;                           // selected field of the entry

    /**
     * On field 0 it cycles 0..2 and is written as the entry's id, which drawItemCell draws as box,
     * circle or triangle; row changes reset it to 0.
     */
    private int selRow = 0;                         // flag cycle index

    /**
     * Kind of a screen-3 entry, 0 or 1; it also decides which code table field 3 cycles through.
     */
    private int typeIndex = 0;                         // kind cycle index (0-1)

    /**
     * Index into angleSteps, 0..5.
     */
    private int dirIndex = 0;                          // angle selector

    /**
     * Left edge of the kind icon on editor screen 2; field i is framed at buttonPadding + i *
     * buttonMargin.
     */
    private int buttonPadding = 15;

    /**
     * Left offset of editor screens 1 and 4; field i is framed at buttonSpacing + i * col1Spacing.
     */
    private int buttonSpacing = 2;

    /**
     * Left offset of editor screen 3, where field i sits at buttonHeight + i * col3Spacing.
     */
    private int buttonHeight = 14;

    /**
     * Y of the first editor row: screen row r sits at buttonWidth + r * cellSize. The constructor
     * also uses it to work out how many rows fit.
     */
    private int buttonWidth = 40;

    /**
     * Field step of editor screen 2.
     */
    private int buttonMargin = 44;

    /**
     * Field step of editor screen 3.
     */
    private int col3Spacing = 55;

    /**
     * Field step of editor screens 1 and 4; contentTop adds it too.
     */
    private int col1Spacing = 33;

    /**
     * Height of one editor row; rows are 40 px apart.
     */
    private int cellSize = 40;

    /**
     * With the defaults (320 - 40) / 40 gives 7, computed once in the constructor.
     */
    private int columns;                               // number of rows shown at once

    /**
     * extraOffset + selectedRow is the list index of the selected entry.
     */
    private int extraOffset;                           // first list entry shown

    private boolean actionMenuOpen = false;                 // Add/Delete/Complete menu open

    private boolean fieldSelected = false;                 // choosing a value for the selected field

    private boolean numberEntry = false;               // numeric entry active

    /**
     * Set while numeric entry is open on the selected field; drawItemCell draws the text cursor
     * only while it is set.
     */
    private boolean downHeld = false;

    private boolean editing = false;                 // numeric entry buffer emptied

    /**
     * Set when the edited level passed its checks and was loaded for test play; updateGame2 runs
     * the simulation in mode 5 only while it is set.
     */
    private boolean autoMoving = false;

    /**
     * Up and down wrap it over the three labels, and it returns to 0 after every confirm, so the
     * menu reopens on Add.
     */
    private int actionIndex;   // 0=Add,1=Delete,2=Complete

    /**
     * Labels of the editor action menu, in the order of the actionIndex cases.
     */
    private final String[] actionLabels = {"Add ", "Delete ", "Complete "};

    /**
     * This is the left edge of the action menu, labelWidth() + 1 px in from the 240 px right edge.
     */
    private int bottomY = 240 - Gfx.labelWidth() - 1;

    /**
     * Top of the action menu box: three text lines above the bottom edge at 320.
     */
    private int buttonY = 320 - Gfx.lineHeight * 3;

    /**
     * Text position of each action label: all start at bottomY, one line apart, with Complete on
     * the bottom line.
     */
    private int[][] buttonBounds = {
        {bottomY, buttonY},
        {bottomY, 320 - Gfx.lineHeight * 2},
        {bottomY, 320 - Gfx.lineHeight}
    };

    /**
     * One list per editor screen: staticRows for 1, pieceRows for 2, starRows for 3,
     * extraRows for 4. Add caps each at 9 entries.
     */
    private ItemList staticRows = new ItemList();

    private ItemList pieceRows = new ItemList();

    private ItemList starRows = new ItemList();

    private ItemList extraRows = new ItemList();

    //**************相关画布变量声明***********//

    private final String[] menuLabels = {"Menu ", "Wide ", "Top ", "X", "Y", "Angle "};

    /**
     * Column headers of editor screen 2.
     */
    private final String[] helpLabels = {"Menu ", "Wide ", "Top ", "Please re-enter after exit "};

    /**
     * Column headers of editor screen 3.
     */
    private final String[] axisLabels = {"X", "Y", "Angle "};

    /**
     * Code table used by screen 3 with kind 0 and by screen 4's field 6. Its codes 11..19 are the
     * ones updateGame answers by adding gravityData rows, while its first entry, 20, lies outside
     * both ranges updateGame reacts to.
     */
    private static final int[] primaryValues = {20, 11, 12, 13, 14, 15, 16, 17, 18, 19};

    /**
     * Code table used by screen 1's field 6 and by screen 3 with kind 1. Codes 21..29 are the ones
     * updateGame answers by removing static bodies with the same style, and the first entry, 20,
     * triggers neither range.
     */
    private static final int[] altKeyMap = {20, 21, 22, 23, 24, 25, 26, 27, 28, 29};

    private int pictureIndex = 0;                  // index into primaryValues / altKeyMap

    /** 角度档位（度）。 */
    private static final int[] angleSteps = {0, 45, 90, 180, 225, 270};

    /**
     * Shared by parseAndFlagZero and drawRow: mode 1 means the column in leadingZeroCol of row
     * leadingZeroRow in table leadingZeroTable is drawn with a "0" prefix.
     */
    private static int leadingZeroMode = 0;

    private static int leadingZeroCol = 0;

    private static int leadingZeroRow = 0;

    private static int leadingZeroTable = 0;

    /**
     * Sub-screen of mode 6: 0 category menu, 1 sort menu, 2 result list, 4 chosen stage, 5 a
     * slide. updateTransition writes slideTarget here when gameMode is 6.
     */
    public static byte onlineScreen;

    /**
     * Sub-screen of mode 11: 0 the saved list, 1 the chosen entry's detail.
     */
    public byte listState;

    /**
     * Highlighted entry of online screen 0, wrapping over 0..1; it indexes pageIcons and is sent
     * as the search category.
     */
    private int categoryId;

    /**
     * Highlighted entry of online screen 1, wrapping over 0..2; it indexes bgImages and is sent as
     * the search order plus one.
     */
    private int frameCount;

    /**
     * Titles of the listed stages, parallel to authors and stageIds; the list screens draw nothing
     * while this or authors is null.
     */
    public static String[] fromNames;

    /**
     * Author names, parallel to fromNames.
     */
    public static String[] authors;

    /**
     * Online ids of the listed stages, parallel to fromNames; the chosen one is requested and
     * stored with a saved stage.
     */
    public static int[] stageIds;

    /**
     * Text position of each of the nine visible list rows: x 60 and y from 60 in 30 px steps, one
     * row per maxLevel slot.
     */
    private static final int[][] gridPositions = {
        {60, 60},
        {60, 90},
        {60, 120},
        {60, 150},
        {60, 180},
        {60, 210},
        {60, 240},
        {60, 270},
        {60, 300}
    };

    /**
     * Row of the selection within the visible page, 0 to maxLevel - 1.
     */
    private static int highlightIndex;

    /**
     * Rows shown per page; firstRow and highlightIndex paging depends on it.
     */
    public static int maxLevel = 9;

    /**
     * Number of entries in fromNames and authors; the paging keys and list drawing stay below it.
     */
    public static int itemCount;

    /**
     * List index of the first visible row; it moves by one when scrolling past the last row and by
     * maxLevel when paging.
     */
    private static int firstRow;

    /**
     * Title shown on the detail screens.
     */
    private static String currentTitle;

    /**
     * Author shown on the detail screens.
     */
    private static String currentAuthor;

    /**
     * Key text shown in the detail box; for saved stages it comes from the stored record.
     */
    public static String currentKey;

    /**
     * Downloaded level data; handleStageKeys stores it after the metadata when a stage is saved.
     */
    public static byte[] levelBytes;

    /**
     * Opened fresh on the stageStore record store for each save or listing and closed right after.
     */
    private MenuController saveStore;

    /**
     * Level bytes of each saved record, parallel to fromNames; choosing an entry plays these.
     */
    private byte[][] levelData;

    /**
     * Key text of each saved record.
     */
    private String[] levelKeys;

    /**
     * Id of each saved record, parsed from the last metadata field and sent with votes.
     */
    private int[] levelSizes;

    /**
     * Byte stream over the level being parsed by loadLevelData.
     */
    private ByteArrayInputStream byteIn;

    /**
     * Data stream over byteIn; readTableSize and loadLevelData read shorts and ints from it in
     * order.
     */
    private DataInputStream dataIn;

    /**
     * Lets the sixth editor menu entry open the publish form. A won editor test sets it (by
     * timeout or by confirming), and leaving the editor by the soft key clears it.
     */
    private static boolean publishUnlocked;

    /**
     * Form opened by the publish action and shown in place of this canvas.
     */
    public AboutScreen publishForm;

    /**
     * Raises drawDialog's state-1 message; drawDialog clears it after the box has been shown.
     */
    private boolean dialogVisible;

    /**
     * Cursor mode after spell 2: left and right move cursorPos over the strip instead of
     * scrolling, and fire removes the mover under it.
     */
    private boolean blinkOn;

    /**
     * Set when spell 2 ends with only the last mover left; the next fire then leaves the queue as
     * it is and starts the countdown.
     */
    private boolean confirmPending;

    /**
     * Mover picked by the spell-2 cursor; the keys keep it from pieceIndex up to pieceIndex + 6
     * and below Gfx.movers.length.
     */
    private int cursorPos;

    /**
     * The net created by spell 3, kept so destroyNet can remove the same body.
     */
    private static Body focusBody;

    public static int currentMove = 0;

    /**
     * Set when spell 3 creates the net.
     */
    public static boolean bonusGranted = false;

    /**
     * Running score over rounds won in mode 3; addScore adds each roundScore.
     */
    public static int totalScore;

    /**
     * Score of the last round; updateScore sets it as the sum of its three parts.
     */
    private int roundScore;

    /**
     * Spell currency. It rises by one on each results-screen confirm and is spent when a cast
     * slide ends; it is static, so it survives level reloads.
     */
    public static int mana;

    /**
     * Level part of the score, drawn as the first results bar.
     */
    private int difficultyValue;

    /**
     * Star part of the score, drawn as the third results bar.
     */
    private int comboValue;

    /**
     * Time part of the score, drawn as the second results bar.
     */
    private int timeValue;

    /**
     * Held while up is pressed on the info screen; every tick calls textBox.stepIn until the key
     * is released.
     */
    private boolean needsStart;

    /**
     * Held while down is pressed on the info screen; every tick calls textBox.stepOut until
     * release.
     */
    private boolean downHeld2;

    /**
     * Text panel shared by several screens. Each screen creates its own before drawing with it,
     * and leaving a saved entry's detail sets it to null.
     */
    public MainMenu textBox;

    /**
     * Makes loadAssets load the menu images and music only on the first key press.
     */
    private boolean firstFrame;

    /**
     * Phase flag shared by updateTransition and the cast countdown in updateGame2: false on the
     * way out, true on the way back. Both reset it to false when they finish.
     */
    private boolean returning;

    /**
     * Set when an action is confirmed; updateBlink then blinks for eight ticks and runs the action
     * stored in animFrame3.
     */
    private boolean animating;

    /**
     * Visible phase of the confirm blink; the blinking label and the win or lose overlay show only
     * while it is set.
     */
    private boolean blinkVisible = true;

    /**
     * While set, updateGame2 advances the slide with updateTransition every tick.
     */
    public static boolean transitioning;

    /**
     * Ticks of the current confirm blink, 1 to 8.
     */
    private int blinkTick;

    /**
     * Action run when the blink ends: 15 and 16 only end the win or lose blink, 19 opens the exit
     * prompt, and the others go through selectStage to handleMenuAction.
     */
    private int animFrame3;

    /**
     * Left edge of slideImage during a transition.
     */
    public static int slideX;

    /**
     * Top edge of slideImage during a transition.
     */
    public static int slideY;

    /**
     * Value written into onlineScreen, dialogState or gameMode when the slide returns to 0.
     */
    public static byte slideTarget;

    /**
     * Slide kind: 1 moves left first, 2 moves right first; resetState sets 0, which
     * updateTransition ignores.
     */
    public static int transitionType;

    /**
     * Set when a round ends so its overlay blinks once; cleared when that blink finishes, which
     * also lets the mode-3 results slide start.
     */
    private boolean endBlinkPending;

    /**
     * While set, updateGame2 moves the two images of a vertical slide each tick in mode 3.
     */
    private boolean dragging;

    /**
     * Kind of vertical slide: 1 theme change on level select, 2 to or from the spell screen, 3 to
     * the results screen.
     */
    private int comboTimer;

    /**
     * Left edge of leftCurtain during a slide.
     */
    private int bounceCount;

    /**
     * Top edge of leftCurtain; it moves 60 px per tick with moveH.
     */
    private int fallCount;

    /**
     * Left edge of hoverImage during a slide.
     */
    private int moveW;

    /**
     * Top edge of hoverImage; the slide stops when it reaches its target.
     */
    private int moveH;

    /**
     * Slide direction: 1 moves both images up, 2 moves them down.
     */
    private int direction;

    // ──── Ресурсы ────
    private Image leftCurtain = null;

    private Image hoverImage = null;

    private Image backImage2 = null;

    public Image star1Image;

    public Image star2Image;

    public Image star3Image;

    public Image background;

    public Image backgroundImage;

    /**
     * Seven main menu labels, one per frameIndex.
     */
    public Image[] frameImages = new Image[7];

    /**
     * Six editor menu labels, one per menuIndex.
     */
    public Image[] buttonImages = new Image[6];

    private Image[] pageIcons = new Image[2];

    private Image[] bgImages = new Image[3];

    private Image titleImage;

    private Image cursorImage2;

    private Image backIcon;

    private Image arrowImage;

    private Image yesImage;

    private Image noImage;

    private Image winImage;

    private Image loseImage;

    private Image backButtonImage;

    private Image[] themeImages = new Image[3];

    private Image doneLeftImage;

    private Image undoneLeftImage;

    private Image doneRightImage;

    private Image undoneRightImage;

    private Image downArrowImage;

    private Image upArrowImage;

    private Image leftArrowImage;

    private Image rightArrowImage;

    private Image selectImage;

    private Image helpImage;

    private Image lockImage;

    private Image difficultyImage;

    private Image difficultyImage1;

    private Image difficultyImage2;

    private Image difficultyImage3;

    /**
     * Image moved by the current transition; static so the static setTransition can set it.
     */
    public static Image slideImage;

    public static Image backgroundImage2;

    private Image[] tutorial1Images = new Image[3];

    private Image[] tutorial2Images = new Image[3];

    /**
     * Cloud images for background mode 2, one per cloud slot.
     */
    public Image[] backImages04 = new Image[4];

    /**
     * Three animation frames drawn at the bottom of the screen in background modes 0 and 1.
     */
    public Image[] backImages01 = new Image[3];

    private Image mapUpImage = null;

    private Image godImage = null;

    private Image skillImage = null;

    /**
     * Spell markers, one per spellIndex.
     */
    public Image[] markerImages = new Image[4];

    private Image gateImage;

    private Image activeLogo;

    private Image sunBackImage = null;

    /**
     * Scroll limits: difficulty 1 uses minY..maxY (-80..80), difficulties 2 and 3 use minX..maxX
     * (-50..50).
     */
    public int minX = -50;

    public int maxX = 50;

    public int minY = -80;

    public int maxY = 80;

    /**
     * Counts splash paints; its parity moves the key prompt down 1 px on every other paint.
     */
    public int blinkTick2 = 0;

    /**
     * Set by hideNotify; while set, run skips update and paint, and the next key press only clears
     * it (or quits from mode 31).
     */
    public boolean paused = false;

	/**
	 * Width of a soft-key label; pointerPressed uses it for the touch areas.
	 */
	public int buttonWidth2 = Gfx.labelWidth();

    /**
     * Height of a soft-key label; the touch areas are this tall, and the countdown text sits just
     * below it.
     */
    public int buttonHeight2 = Gfx.labelHeight();

    public int marginLeft = 5;

    public int marginTop = 10;

    public int contentLeft = marginLeft + Gfx.labelWidth();

    public int contentTop = marginTop + col1Spacing;

    /**
     * Scale of the results screen: each bar is gridUnit * 10 long, and updateScore's level and
     * time parts top out at gridUnit * 10.
     */
    public int gridUnit = 10;

    /**
     * Y of the first results row; the following rows are one line lower each.
     */
    public int rowStartY = 80;

    // Позиция и длина полоски
    public int barLength = gridUnit * 10;        // Длина полосы

    /**
     * With gridUnit 10 the bar is 100 px long and starts at 240 - 100 - 3 = 137, ending 3 px from
     * the right edge.
     */
    public int barStartX = 240 - barLength - 3; // где начинается полоса

    /**
     * Switches to fullscreen, stores the starting mode, opens the gameRms store and loads the
     * splash images before starting the game thread, so the thread's first paint finds the splash
     * resources in place.
     */
    public GameCanvas(byte mode) {
        setFullScreenMode(true);
        gameMode = mode;
        // (320 - 40) / 40 = 7 editor rows fit below the first row offset.
        this.columns = (320 - this.buttonWidth) / this.cellSize;
        this.extraOffset = 0;
        this.firstFrame = true;
        recordStore = new MenuController("gameRms", 1);
        sunBackImage = Gfx.loadImage("sun_back");
        sunrise = new Bullet("/res/sunrise.dat", "/res/sunrise_mask.png");
        startGameThread();
    }

    /** Shows this canvas, unless it is shown already. */
    public void refresh() {
        if (GameMidlet.dis.getCurrent() != this) {
            GameMidlet.dis.setCurrent(this);
        }
    }

    /**
     * Starts run on a new thread, then marks the game as running and not exiting.
     */
    private void startGameThread() {
        gameThread = new Thread(this);
        gameThread.start();
        gameRunning = true;
        exitRequested = false;
    }

    /** 加载关卡数据并重置游戏会话状态。 */
    private void loadLevel() {
        // Turns on the strip bounce for the level about to be built.
        animating2 = true;
        VecPool.reset();
        // resetState rebuilds the worlds and per-level state; createBuffers must follow before
        // stage 1 is painted, because paintState draws the play scene into backGraphics and reads
        // the lane and firework sprites it creates.
        resetState();
        this.createBuffers();
        // The main menu and level select images are dropped now that play starts; callers load the
        // play group (8, 9 or 10) before calling this.
        unloadImages(1);
        unloadImages(6);
        System.gc();
        // Start of the level's play clock, read by updateScore.
        this.lastTickTime = System.currentTimeMillis();
    }

    /**
     * Resets all per-level state and rebuilds the level: clears both worlds, raises their gravity,
     * builds bodies from the level tables, adds the stars, re-seeds the lanes and loads the
     * background. It is also called alone to restart a level or move to the next one without
     * reloading images.
     */
    private void resetState() {
        this.gcCounter = 0;
        startTime = 0;
        elapsedTime = 0;
        totalTime = 0;
        dirty2 = false;
        this.spell3Cast = false;
        this.spell1Cast = false;
        this.spell0Cast = false;
        spell2Cast = false;
        // Spells shorten timeLimit, so every level starts again from the full 8000 ms.
        timeLimit = 8000;
        currentMove = 0;
        roundScore = 0;
        this.comboTier3Hits = 0;
        comboTier4Hits = 0;
        this.comboTier5Hits = 0;
        this.difficultyValue = 0;
        comboValue = 0;
        timeValue = 0;
        timerRunning = false;
        // Body index is slot times ten plus choice, so slot 1 with choice 3 gives 13, which is
        // "/dat/14.btb". With 30 level files, slot must be 0 to 2 and choice 0 to 9 whenever
        // buildLevel reads levelFiles. This must be set before buildLevel runs, which reads
        // levelIndex.
        levelIndex = currentSlot * 10 + choiceIndex;
        roundLost = false;
        roundWon = false;
        pieceIndex = 0;
        busy2 = false;
        // Both worlds are emptied first; otherwise the previous level's bodies would stay in them.
        physics.clear();
        // Gravity is raised from the construction value of 10 to 30 on every level load. starWorld
        // is set the same way below.
        physics.setGravity(0.0f, 30.0f);
        selectedIndex = 0;
        baseIndex = 0;
        bonusCount = 0;
        activeCount = 0;
        starWorld.clear();
        starWorld.setGravity(0.0f, 30.0f);

        // buildLevel must come before addDecorations: in mode 5 it is loadTables, called from
        // buildLevel, that fills Gfx.decorations from the editor lists.
        buildLevel(physics);
        addDecorations();

        // Each lane gets a fresh target and restarts from its side: even lanes from 0 stepping +4,
        // odd lanes from 240 stepping -4, all back to frame 0.
        for (int i2 = 0; i2 < 4; i2++) {
            this.lanes[i2][0] = (random.nextInt() % 5) + this.lanes[i2][0];
            this.lanes[i2][4] = 0;
            this.lanes[i2][1] = this.startX[i2];
            if (i2 % 2 == 0) {
                this.lanes[i2][3] = 4;
            } else {
                this.lanes[i2][3] = -4;
            }
        }
        // No lane characters show until the first release.
        this.laneCount = 0;
        accumulator.clear();
        this.scrollY = 6;
        // levelOrder maps the slot to a background mode, which loads its image and seeds particles
        // or clouds.
        setBackgroundMode(this.levelOrder[currentSlot]);
        // updateAnimation only runs once this is set.
        this.hasLoaded = true;
        this.animFrame = 0;
        this.animPhase = 0;
        this.animFrame3 = 0;
        this.blinkTick = 0;
        transitionType = 0;
        // Starting the bounce at 6 keeps barHeights[animFrame2 - x] in range for strip slots 0..6.
        this.animFrame2 = 6;
    }

    /** 按 Gfx.decorations 的数据向 starWorld 添加圆形静态实体。 */
    private void addDecorations() {
        // Each row becomes a radius-10 circle at columns 1 and 2. Column 6 becomes the style,
        // which resolveCollision returns as the hit code, and column 0 the kind, which picks the
        // star image and the combo counter; the other columns are not read.
        int rows = Gfx.decorations.length;
        for (int i2 = 0; i2 < rows; i2++) {
            Body player = new NetBody("", new CircleShape(10.0f));
            player.style = Gfx.decorations[i2][6];
            player.kind = Gfx.decorations[i2][0];
            player.setPosition(Gfx.decorations[i2][1], Gfx.decorations[i2][2]);
            starWorld.add(player);
        }
    }

    /**
     * Creates the level's bodies in world. Static rows go straight into it; each mover row becomes
     * a Body kept in cells, of which only the first is added now, by selectCurrentCell. Mode 5
     * builds the tables from the editor lists, mode 12 uses the tables loadLevelData already read,
     * and any other mode reads the level file for levelIndex.
     */
    private void buildLevel(PhysicsWorld world) {
        if (gameMode == 5) {
            loadTables();
        } else if (gameMode != 12) {
            LevelLoader.load(this.levelFiles[levelIndex]);
        }
        Gfx.cursor = 0;
        Gfx.limit = 15;
        this.running = true;
        // updateGame's removal loop for codes 21 to 29 scans the physics list positions below
        // activeCount, so the static bodies added here have to be the first entries of the list.
        activeCount = Gfx.staticBodies.length;
        int i2 = activeCount;
        int added = 0;
        // One buffer serves all names: the prefix plus the row index, cut back to the prefix after
        // each body, so the rows are named Static0, Static1 and so on.
        StringBuffer bodyName = new StringBuffer("Static");
        int nameLen = bodyName.length();
        for (int i3 = 0; i3 < i2; i3++) {
            bodyName.append(i3);
            // Static row layout: 0 shape, 1 and 2 position, 3 and 4 size or radius, 5 angle in
            // degrees, 6 style (the code that hits by removal codes match).
            switch (Gfx.staticBodies[i3][0]) {
                case 0: // Box
                {
                    Body body = new NetBody(bodyName.toString(),
                            new Point2(Gfx.staticBodies[i3][3], Gfx.staticBodies[i3][4]));
                    body.style = Gfx.staticBodies[i3][6];
                    body.setPosition(Gfx.staticBodies[i3][1], Gfx.staticBodies[i3][2]);
                    // 角度由度转为弧度
                    body.angle = Gfx.staticBodies[i3][5] * 0.017453292f;
                    body.friction = 1.5f;
                    world.add(body);
                    break;
                }
                case 1: // Circle
                {
                    Body body = new NetBody(bodyName.toString(), new CircleShape(Gfx.staticBodies[i3][3]));
                    body.style = Gfx.staticBodies[i3][6];
                    body.setPosition(Gfx.staticBodies[i3][1], Gfx.staticBodies[i3][2]);
                    body.angle = Gfx.staticBodies[i3][5] * 0.017453292f;
                    body.friction = 1.5f;
                    world.add(body);
                    break;
                }
                // The triangle from computeRotatedPoints is already rotated by column 5, so no
                // angle is set on this body.
                case 2: // Polygon
                {
                    Vec2[] vec2 = computeRotatedPoints(Gfx.staticBodies[i3][3], Gfx.staticBodies[i3][4],
                            Gfx.staticBodies[i3][5]);
                    Body body = new NetBody(bodyName.toString(), new PolygonShape(vec2));
                    body.style = Gfx.staticBodies[i3][6];
                    body.setPosition(Gfx.staticBodies[i3][1], Gfx.staticBodies[i3][2]);
                    body.friction = 1.5f;
                    world.add(body);
                    break;
                }
                default:
                    break;
            }
            bodyName.delete(nameLen, bodyName.length());
        }

        // Mover rows use another layout: column 0 shape, columns 1 and 2 size or radius, column 3
        // the third Body argument, column 5 the polygon angle.
        int i3 = Gfx.movers.length;
        this.cells = new Body[i3];
        bodyName.delete(0, bodyName.length());
        bodyName.append("Mover");
        nameLen = bodyName.length();
        for (i2 = 0; i2 < i3; i2++) {
            bodyName.append(i2);
            switch (Gfx.movers[i2][0]) {
                case 0: // Box
                    this.cells[i2] = new Body(bodyName.toString(), new Point2(Gfx.movers[i2][1], Gfx.movers[i2][2]),
                            Gfx.movers[i2][3]);
                    break;
                case 1: // Circle
                    this.cells[i2] = new Body(bodyName.toString(), new CircleShape(Gfx.movers[i2][1]),
                            Gfx.movers[i2][3]);
                    break;
                case 2: // Polygon
                {
                    Vec2[] polys = computeRotatedPoints(Gfx.movers[i2][1], Gfx.movers[i2][2], Gfx.movers[i2][5]);
                    this.cells[i2] = new Body(bodyName.toString(), new PolygonShape(polys), Gfx.movers[i2][3]);
                    break;
                }
                default:
                    break;
            }
            // Every mover starts at (120, 60) falling at 105; they are all placed here but join
            // the world one at a time.
            this.cells[i2].setVelocity(new Vec2(0.0f, 105.0f));
            this.cells[i2].setPosition(120.0f, 60.0f);
            bodyName.delete(nameLen, bodyName.length());
        }
        // Adds the first mover to the world and makes it selectedBody.
        selectCurrentCell();
    }

    /**
     * Level bodies (NetBody) are filled white and movers orange; the shape then picks the fill
     * routine, each of which outlines the shape in black.
     */
    private void drawBody(Graphics g, Body body) {
        if (body instanceof NetBody) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0xE98D00);
        }
        if (body.shape instanceof Point2) {
            drawBox(g, body, (Point2) body.shape);
        }
        if (body.shape instanceof CircleShape) {
            drawCircle(g, body, (CircleShape) body.shape);
        }
        if (body.shape instanceof PolygonShape) {
            drawPolyline(g, body, (PolygonShape) body.shape);
        }
    }

    /**
     * Fills a polygon as triangles from vertex 0 and outlines it in black.
     */
    private static void drawPolyline(Graphics g, Body body, PolygonShape vs) {
        // 以第一个顶点为扇心填充三角形
        Vec2[] vec2Arr = vs.vertices(body.position, body.angle);
        // n is the last vertex index; the fan draws triangles (0, i, i + 1) for i from 1 to n - 1,
        // so a triangle needs one and a quadrilateral two.
        int n = vec2Arr.length - 1;
        for (int i2 = 1; i2 < n; i2++) {
            Gfx.fillTriangle(g, vec2Arr[0], vec2Arr[i2], vec2Arr[i2 + 1]);
        }

        g.setColor(0);
        Vec2 vec2_1 = null, vec2_2 = null;
        // The outline pairs each vertex with the one before it, starting with the last vertex, so
        // the first segment is the closing edge n to 0.
        int meshNo = n;
        for (int i2 = 0; i2 < vec2Arr.length; i2++) {
            vec2_1 = vec2Arr[i2];
            vec2_2 = vec2Arr[meshNo];
            Gfx.drawLine(g, vec2_1, vec2_2);
            meshNo = i2;
        }
    }

    /**
     * Fills a box as triangles 0-1-2 and 0-2-3 and outlines its four edges in black.
     */
    private static void drawBox(Graphics g, Body body, Point2 vs) {
        Vec2[] vec2Arr = vs.vertices(body.position, body.angle);
        Vec2 vec2_1 = null,
                vec2_2 = null,
                vec2_3 = null,
                vec2_4 = null;
        vec2_1 = vec2Arr[0];
        vec2_2 = vec2Arr[1];
        vec2_3 = vec2Arr[2];
        vec2_4 = vec2Arr[3];
        Gfx.fillTriangle(g, vec2_1, vec2_2, vec2_3);
        Gfx.fillTriangle(g, vec2_1, vec2_3, vec2_4);

        g.setColor(0);
        Gfx.drawLine(g, vec2_1, vec2_2);
        Gfx.drawLine(g, vec2_2, vec2_3);
        Gfx.drawLine(g, vec2_3, vec2_4);
        Gfx.drawLine(g, vec2_4, vec2_1);
    }

    /**
     * Draws a circle with a radius line from the centre at the body's angle, which makes rotation
     * visible.
     */
    private static void drawCircle(Graphics g, Body body, CircleShape vs) {
        // Adding 0.5 before the cast rounds a positive coordinate to the nearest pixel.
        int x = (int) (body.position.getX() + 0.5f);
        int y = (int) (body.position.getY() + 0.5f);
        float radius = vs.radius;
        float angle = body.angle;
        int width = (int) (radius * 2.0f);
        int dx = (int) (Math.cos(angle) * radius);
        int dy = (int) (Math.sin(angle) * radius);
        // Below radius 3 there is no room for a 2 px rim, so the disc is filled and given a thin
        // black outline instead.
        if (radius < 3f) {
            g.fillArc((int) (x - radius), (int) (y - radius), width, width, 0, 360);
            g.setColor(0);
            g.drawArc((int) (x - radius), (int) (y - radius), width, width, 0, 360);
            g.drawLine(x, y, x + dx, y + dy);
        } else {
            // 半径较大时先画黑色外圈，再以原色填充内圈
            int oldColor = g.getColor();
            g.setColor(0);
            g.fillArc((int) (x - radius), (int) (y - radius), width, width, 0, 360);
            g.setColor(oldColor);

            // The inner disc is 2 px smaller on every side: radius 10 gives a 20 px outer disc and
            // a 16 px inner one at an offset of 8.
            float rw = radius - 2f;
            width -= 4;
            g.fillArc((int) (x - rw), (int) (y - rw), width, width, 0, 360);
            g.setColor(0);
            g.drawLine(x, y, x + dx, y + dy);
        }
    }

    /**
     * Debug overlay for one panel of the physics world; the two flags are toggled together by # in
     * play.
     */
    private void drawPointer(Graphics g, Panel m) {
        int px = (int) m.position.getX();
        int py = (int) m.position.getY();
        if (this.dialogOpen) {
            g.setColor(0x0000FF);
            g.fillArc(px - 3, py - 3, 6, 6, 0, 360);
        }
        if (this.dirty) {
            int drawX = (int) (m.direction.getX() * 10.0f);
            int drawY = (int) (m.direction.getY() * 10.0f);
            g.setColor(0xCCCCCC);
            g.drawLine(px, py, px + drawX, py + drawY);
        }
    }

    /** 绘制居中的提示框，显示 18 帧后关闭。 */
    private void drawDialog(Graphics g, String text, int state) {
        int dw;
        int dh;
        int xo;
        int yo;
        // State 1 draws only while dialogVisible is set and clears that flag when done; state 2
        // draws unconditionally and ends by setting dialogState to 0, which brings the editor back
        // to its menu.
        switch (state) {
            case 1:
                if (dialogVisible) {
                    dw = 0;
                    dh = 0;
                    xo = 0;
                    yo = 0;
                    if (dialogFrames <= 18) {
                        // The box is sized for ten wide characters with 14 px padding on each side
                        // and centred on (120, 160); a blue outer box is followed by a grey inner
                        // one inset by 3 px.
                        xo = 120 - (Gfx.font.charWidth('变') * 10 >> 1) - 14;
                        yo = 160 - (Gfx.font.getHeight() >> 1) - 10;
                        dw = 240 - (xo << 1);
                        dh = Gfx.font.getHeight() + 20;
                        Gfx.fillRoundRect(g, xo, yo, dw, dh, 10, 255);
                        xo += 3;
                        yo += 3;
                        dw -= 6;
                        dh -= 4;
                        Gfx.fillRoundRect(g, xo, yo, dw, dh, 10, 0xCCCCCC);
                        Gfx.drawText(
                                g, text, 120, 160 - (Gfx.font.getHeight() / 2),
                                Graphics.HCENTER | Graphics.TOP, 0xFF0000,
                                Gfx.font, true);
                    }
                    // The counter advances on every call, so starting from 0 the box shows for 19
                    // paints (counts 0 to 18) and closes on the next.
                    dialogFrames++;
                    if (dialogFrames > 18) {
                        dialogVisible = false;
                        dialogFrames = 0;
                    }
                    return;
                }
                break;
            case 2:
                dw = 0;
                dh = 0;
                xo = 0;
                yo = 0;
                if (dialogFrames <= 18) {
                    xo = 120 - (Gfx.font.charWidth('变') * 10 >> 1) - 14;
                    yo = 160 - (Gfx.font.getHeight() >> 1) - 10;
                    dw = 240 - (xo << 1);
                    dh = Gfx.font.getHeight() + 20;
                    Gfx.fillRoundRect(g, xo, yo, dw, dh, 10, 255);
                    xo += 3;
                    yo += 3;
                    dw -= 6;
                    dh -= 4;
                    Gfx.fillRoundRect(g, xo, yo, dw, dh, 10, 0xCCCCCC);
                    Gfx.drawText(
                            g, text, 120, 160 - (Gfx.font.getHeight() / 2),
                            Graphics.HCENTER | Graphics.TOP, 0xFF0000,
                            Gfx.font, true);
                }
                dialogFrames++;
                if (dialogFrames > 18) {
                    dialogState = 0;
                    dialogFrames = 0;
                }
                break;
            default:
                break;

        }
    }

    /**
     * True once y reaches 320, the bottom edge of the screen; updateGame treats that as a lost
     * round.
     */
    private static boolean isOffScreen(float y) {
        if (y >= 320f) {
            return true;
        }
        return false;
    }

    /** 按住方向键时移动滚动偏移，并按当前模式限制范围。 */
    private void updateScroll() {
        // Difficulty 1 scrolls within minY..maxY (-80..80), 2 and 3 within minX..maxX (-50..50),
        // and any other value does not scroll.
        switch (difficulty) {
            case 1:
                if (leftHeld) {
                    Gfx.scrollOffset--;
                    if (Gfx.scrollOffset <= minY) {
                        Gfx.scrollOffset = minY;
                    }
                }
                if (rightHeld) {
                    Gfx.scrollOffset++;
                    if (Gfx.scrollOffset >= maxY) {
                        Gfx.scrollOffset = maxY;
                        return;
                    }
                }
                break;
            case 2:
            case 3:
                if (leftHeld) {
                    Gfx.scrollOffset--;
                    if (Gfx.scrollOffset <= minX) {
                        Gfx.scrollOffset = minX;
                    }
                }
                if (rightHeld) {
                    Gfx.scrollOffset++;
                    if (Gfx.scrollOffset >= maxX) {
                        Gfx.scrollOffset = maxX;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Normalises origin + direction as an axis, hands the polygon to a Triangulator along it and
     * adds two slices at the projection of direction minus and plus radius. Each returned row
     * starts with the index of a polygon vertex whose edge resolveCollision then tests against the
     * ball.
     */
    private static int[][] computeSlices(Vec2[] verts, Vec2 origin,
                                         float radius, Vec2 direction) {
        // A pooled vector is used when VecPool returns one; otherwise a new one is made.
        Vec2 sliceOrigin = VecPool.acquire(origin);
        if (sliceOrigin == null) {
            sliceOrigin = new Vec2(origin);
        }
        sliceOrigin.add(direction);
        sliceOrigin.normalize();

        Triangulator tri = new Triangulator(sliceOrigin);
        tri.setPolygon(true, verts);
        float dp = direction.dot(sliceOrigin);
        tri.addSlice(0, false, -radius + dp);
        tri.addSlice(0, false, radius + dp);
        return tri.getSlices();
    }

    /** 检测 ball 与 background 的碰撞；命中时移除 ball 并返回其命中码，否则返回 0。 */
    private int resolveCollision(Body ball, Body background) {
        int hitResult = 0;

        // Polygon target: only the edges returned by computeSlices are tested, and any of them
        // closer than the ball radius counts towards a hit.
        if (background.shape instanceof PolygonShape) {
            PolygonShape rope = (PolygonShape) background.shape;
            CircleShape ball2 = (CircleShape) ball.shape;
            Vec2[] verts = rope.vertices(background.position, background.angle);
            Vec2 origin = VecPool.acquire(rope.origin);
            if (origin == null) origin = new Vec2(rope.origin);
            origin.set(background.position);
            int[][] sl = computeSlices(verts, origin, ball2.radius, ball.position);

            int count = 0;
            Vec2 temp = null;
            Vec2 nr = null;

            for (int i = 0; i < sl.length; i++) {
                Vec2 s = verts[sl[i][0]];
                Vec2 e = verts[(sl[i][0] + 1) % verts.length];
                Segment sh = new Segment(s, e);
                // Squared distance is compared with the squared radius, so no square root is
                // needed.
                float distance = sh.distanceSq(ball.position);
                if (distance < (ball2.radius * ball2.radius)) {
                    if (temp == null) {
                        temp = VecPool.acquire((Vec2) null);
                        if (temp == null) temp = new Vec2();
                    } else {
                        temp.x = 0f;
                        temp.y = 0f;
                    }
                    sh.closestPoint(ball.position, temp);
                    if (nr == null) {
                        nr = VecPool.acquire(ball.position);
                        if (nr == null) nr = new Vec2(ball.position);
                    } else {
                        final Vec2 obj = ball.position;
                        nr.x = obj.getX();
                        nr.y = obj.getY();
                    }
                    nr.add(temp);
                    nr.perpendicular();
                    nr.normalize();
                    count++;
                }
            }
            // The pooled vectors go back to the pool once the edge loop is done.
            VecPool.release(temp);
            VecPool.release(nr);
            // A hit removes the star from starWorld at once, so later movers in the same frame no
            // longer see it.
            if (count > 0) {
                hitResult = ball.style;
                starWorld.removeBody(ball);
                switch (ball.kind) {
                    case 3:
                        comboTier3Hits++;
                        break;
                    case 4:
                        comboTier4Hits++;
                        break;
                    case 5:
                        comboTier5Hits++;
                        break;
                }
            }
        } else if (background.shape instanceof CircleShape) {
            // Circle target: a coarse overlap test on the shapes' collision objects comes first
            // and the exact circle test only runs when it passes.
            float px = ball.position.getX();
            float py = ball.position.getY();
            float fx = background.position.getX();
            float fy = background.position.getY();

            boolean ok = ball.shape.collision().overlaps(px, py, background.shape.collision(), fx, fy);

            if (!ok) return hitResult;

            CircleShape pc = (CircleShape) ball.shape;
            CircleShape fc = (CircleShape) background.shape;

            ok = pc.overlaps(px, py, fc, fx, fy);

            if (!ok) return hitResult;

            hitResult = ball.style;
            starWorld.removeBody(ball);
            switch (ball.kind) {
                case 3:
                    comboTier3Hits++;
                    break;
                case 4:
                    comboTier4Hits++;
                    break;
                case 5:
                    comboTier5Hits++;
                    break;
            }

        } else if (background.shape instanceof Point2) {
            // Box target: of the four edges, the nearest one within the ball radius decides the
            // hit.
            float bx = background.position.getX();
            float by = background.position.getY();
            float px = ball.position.getX();
            float py = ball.position.getY();

            boolean ok = background.shape.collision().overlaps(bx, by, ball.shape.collision(), px, py);

            if (!ok) {
                return hitResult;
            }

            Point2 bbi = (Point2) background.shape;
            CircleShape bi = (CircleShape) ball.shape;
            Vec2[] verts = bbi.vertices(background.position, background.angle);

            //四边形的4个Segments
            Segment[] seg = new Segment[4];
            seg[0] = new Segment(verts[0], verts[1]);
            seg[1] = new Segment(verts[1], verts[2]);
            seg[2] = new Segment(verts[2], verts[3]);
            seg[3] = new Segment(verts[3], verts[0]);

            float tPos = bi.radius * bi.radius;

            //最接近的 Edge
            int intensity = -1;

            float value = Float.MAX_VALUE;

            for (int u = 0; u < 4; u++) {
                float dp = seg[u].distanceSq(ball.position);
                // Only edges closer than the radius compete, and value keeps the smallest squared
                // distance found.
                if (dp < tPos && value > dp) {
                    value = dp;
                    intensity = u;
                }
            }

            // intensity is the index of that nearest edge, or -1 if no edge came close enough.
            if (intensity > -1) {
                float dest = (float) Math.sqrt(value);
                float dp = 0;
                Vec2 temp = VecPool.acquire((Vec2) null);
                if (temp == null) temp = new Vec2();
                seg[intensity].closestPoint(ball.position, temp);
                Vec2 nr = Intersector.intersection(ball.position, temp);
                nr.normalize();
                VecPool.release(temp);

                hitResult = ball.style;
                starWorld.removeBody(ball);
                switch (ball.kind) {
                    case 3:
                        comboTier3Hits++;
                        break;
                    case 4:
                        comboTier4Hits++;
                        break;
                    case 5:
                        comboTier5Hits++;
                        break;
                }
            }
        }

        return hitResult;
    }

    /** 每帧更新：计时、动画、物理步进与碰撞处理。 */
    private final void updateGame() {
        int hit = 0;
        Body target, physObj;
        ObjectList bodies, objects;
        Object sF = null;
        float sfx = 0;
        float cy;

        // Once the round is won or lost the whole simulation stops; only the restart request and
        // the periodic collection below still run.
        if (!roundLost && !roundWon) {

            // Elapsed round time is now minus finishTime minus totalTime. With timeLimit 8000, the
            // countdown started at t and 2000 ms spent on the spell screen, the round ends at t +
            // 10000.
            if (timerRunning && (System.currentTimeMillis() - (finishTime + totalTime))
                    >= timeLimit) {

                // Setting roundWon makes every later call skip the whole update block until it is
                // cleared, so this timeout branch runs only once.
                roundWon = true;
                endBlinkPending = true;

                // Mode 3 scores the round; updateScore has to run before addScore so the new
                // roundScore is the one added.
                if (gameMode == 3) {
                    updateScore();
                    addScore();
                }

                if (gameMode == 5) {
                    publishUnlocked = true;
                }
                // Only lanes rows whose column 3 is 0 are changed. Column 4 becomes 4 on
                // timeout, while a body falling off screen sets 2.
                for (int u = 0; u < 4; u++) {
                    if (lanes[u][3] == 0) lanes[u][4] = 4;
                }
                return;
            }

            // A mover waiting since the last release joins before this frame's physics steps.
            if (busy2) selectCurrentCell();

            if (animating2) {
                animFrame2++;
                if (animFrame2 > barHeights.length - 1) {
                    animFrame2 = 6;
                }
            }

            if (running) {
                // tiltIndex ping-pongs between 0 and 27: it counts up until 27, then down until
                // 0.
                Gfx.tiltIndex++;
                if (Gfx.tiltIndex >= 27) {
                    running = false;
                }
            } else {
                Gfx.tiltIndex--;
                if (Gfx.tiltIndex <= 0) {
                    running = true;
                }
            }

            // Four physics substeps per frame. Scrolling therefore moves four units per frame, one
            // per step, and VecPool is cleared after every step.
            for (int u = 0; u < 4; u += 1) {
                updateScroll();
                physics.step();
                VecPool.reset();
            }

            // Each mover body, with NetBody level bodies skipped, is tested against every star
            // still in starWorld.
            bodies = physics.bodies;

            for (int i = 0; i < bodies.size(); i++) {
                physObj = bodies.get(i);

                if (physObj instanceof NetBody) continue;

                objects = starWorld.bodies;

                for (int u = 0; u < objects.size(); u++) {
                    target = objects.get(u);
                    // resolveCollision returns the hit star's style as a code and removes the
                    // star, or returns 0 when nothing touched.
                    hit = resolveCollision(target, physObj);
                    if (hit != 0) {
                        // Codes 11 to 19 add every gravityData row whose column 6 matches. Duplicate
                        // matches each add a cell and each bump baseIndex.
                        if (hit >= 11 && hit <= 19) {
                            for (int k = 0; k < Gfx.gravityData.length; k++) {
                                if (Gfx.gravityData[k][6] == hit) {
                                    addCell(Gfx.gravityData[k]);
                                    baseIndex++;
                                }
                            }
                        }
                        else if (hit >= 21 && hit <= 29) {
                            // Codes 21 to 29 remove matching bodies among the first activeCount
                            // entries of the physics world, and selectedIndex is recomputed after each
                            // removal.
                            for (int k = 0; k < activeCount; k++) {
                                target = physics.bodies.get(k);
                                if (target.style == hit) {
                                    physics.removeBody(target);
                                    activeCount--;
                                    selectedIndex = activeCount + pieceIndex + bonusCount;
                                }
                            }
                        }
                    }
                }

                // After the star tests, a body whose y reaches 320 loses the round; the break
                // stops checking the other bodies this frame.
                cy = physObj.position.getY();
                if (isOffScreen(cy)) {
                    roundLost = true;
                    endBlinkPending = true;

                    for (int u = 0; u < 4; u++) {
                        if (lanes[u][3] == 0) lanes[u][4] = 2;
                    }
                    break;
                }
            }
        }
        // The restart runs here even after the round has ended, so the right soft key can retry a
        // lost level.
        if (debugDraw) {
            resetState();
            debugDraw = false;
        }

        // Forces a collection every 300 frames, which is 15 s at the 50 ms pace of run.
        if (++gcCounter == 300) {
            System.gc();
            gcCounter = 0;
        }
    }

    /**
     * Paints the current gameMode. Play, spell and results screens compose offscreen buffers and
     * copy them to g; menus and prompts draw straight to g.
     */
    public final void paint(Graphics g) {
        // paused takes precedence over every gameMode and paints only the prompt.
        if (paused) {
            Gfx.fillRect(g, 0, 0, 240, 320, 0);
            g.setColor(0xFFFFFF);
            g.drawString("нажмите клавишу", 120, 160, 17);
            return;
        }

        switch (gameMode) {
            case 0:
                g.drawImage(sunBackImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                if (bannerShown) {
                    // After the sunrise has finished, frame 1 is held and the key prompt moves
                    // down 1 px on every other paint.
                    sunrise.draw(g, 1, 0, 70, false, false);
                    Gfx.drawBorderedText(g, "нажми клавишу",
                            120 - (Gfx.font.stringWidth("нажми клавишу") >> 1),
                            160 + (++blinkTick2) % 2, 20,
                            0xFFFFFF, 0, Gfx.font);
                } else {
                    int bn = sunrise.draw(g, 0, 0, 70, false, false);
                    // Once draw returns −1, bannerShown stays true and the other rendering path
                    // is used from then on.
                    if (bn == -1) bannerShown = true;
                }
                break;
            case 1:
                // Main menu: title, panel, the highlighted label (hidden in the off phase of a
                // confirm blink) and the cursor, which stays visible.
                g.drawImage(titleImage, 120, 160, 3);
                g.drawImage(backgroundImage, Gfx.layout[0][0][0], Gfx.layout[0][0][1], Graphics.LEFT | Graphics.TOP);

                if (blinkVisible) {
                    g.drawImage(frameImages[frameIndex], Gfx.layout[0][frameIndex + 1][0], Gfx.layout[0][frameIndex + 1][1], Graphics.LEFT | Graphics.TOP);
                }
                g.drawImage(cursorImage2, Gfx.layout[0][frameIndex + 1][2], Gfx.layout[0][frameIndex + 1][3], Graphics.LEFT | Graphics.TOP);
                break;
            case 3:
                paintState(g);
                break;
            case 5:
                paintMenu(g);
                break;
            case 6:
                drawScreen(g);
                break;
            case 11:
                drawSubScreen(g);
                break;

            case 12:
                // Saved stage play reuses the play screen and forces stage 1 on every paint.
                currentStage = 1;
                paintState(g);
                break;

            case 13:
                g.drawImage(titleImage, 120, 160, 3);
                // Slide: slideImage moves over the title while updateTransition changes slideX.
                g.drawImage(slideImage, slideX, slideY, 20);
                break;

            // Nothing is drawn in this mode; updateGame2 switches it to the splash on the next
            // tick.
            case 15:

                break;

            case 16:
                g.drawImage(titleImage, 120, 160, 3);
                switch (choiceIndex) {
                    case 0:
                        // tutorialPage indexes three-element arrays, so it must be 0..2. A
                        // choiceIndex other than 0 or 1 draws no animation.
                        g.drawImage(tutorial1Images[tutorialPage], 7, 13, 20);
                        break;
                    case 1:
                        g.drawImage(tutorial2Images[tutorialPage], 7, 13, 20);
                        break;
                }
                Gfx.drawText(g, "Пропуск ",
                        3, 317,
                        Graphics.BOTTOM | Graphics.LEFT,
                        0xFFFF00, Gfx.font, true);
                break;
            case 17:
                g.drawImage(helpImage, 0, 0, 0);
                textBox.draw(g);
                Gfx.drawText(g, "В меню ",
                        237, 317,
                        Graphics.RIGHT | Graphics.BOTTOM,
                        0xFFFF00, Gfx.font, true);
                break;

            case 18:
                g.drawImage(difficultyImage, 75, 85, 20);
                // difficultyRow 0, 1 and 2 highlight the rows at y 96, 137 and 175. Other values
                // highlight nothing.
                switch (difficultyRow) {
                    case 0:
                        g.drawImage(difficultyImage1, 88, 96, 20);
                        break;
                    case 1:
                        g.drawImage(difficultyImage2, 88, 137, 20);
                        break;
                    case 2:
                        g.drawImage(difficultyImage3, 88, 175, 20);
                        break;
                }
                g.drawImage(yesImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(noImage, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
                break;

            case 19:
                Gfx.fillRect(g, 0, 0, 240, 320, 0);

                // The centre image shows whether music is on.
                if (musicEnabled) {
                    g.drawImage(activeLogo, 120, 160, 3);
                } else {
                    g.drawImage(gateImage, 120, 160, 3);
                }
                g.drawImage(yesImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(noImage, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
                break;

            // Exit prompt: the left soft key (-6) saves and moves to mode 31, the right one (-7)
            // returns to the main menu.
            case 30:
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xFFFFFF);
                g.setFont(Gfx.font);
                g.drawString("Уже уходите? ", 120, 160, 17);
                g.drawString("Да", 0, 320, 36);
                g.drawString("В меню ", 240, 320, 40);
                break;
            // Last exit screen: -7 quits and -6 calls the midlet's link.
            case 31:
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(backImage2, 120, 160, 3);
                g.setColor(0xFFFFFF);
                g.setFont(Gfx.font);

                g.drawString("Да", 0, 320, 36);
                g.drawString("ВЫХОД!", 240, 320, 40);
                break;
            // Shown after link; the next tick returns to the main menu.
            case 32:
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xFFFFFF);
                g.setFont(Gfx.font);
                g.drawString("нажмите клавишу", 120, 160, 17);
                break;
        }
    }

    /** 是否有任一 backgrounds 元素处于激活状态。 */
    private static boolean hasActiveBullet() {
        // Stops at the first active sprite; createBuffers must have filled backgrounds, since each
        // entry is read without a null check.
        for (int i = 0; i < 5; i++) {
            if (backgrounds[i].active) {
                return true;
            }
        }
        return false;
    }

    /**
     * Рисует текущую сцену в зависимости от currentStage.
     */
    private void paintState(Graphics g) {
        // Case 0 is the level select screen: theme, level bar, selector and arrows, or during a
        // theme slide the two sliding themes clipped to the theme area.
        switch (currentStage) {
/* ============================= 0: ВЫБОР УРОВНЯ ========================== */
            case 0: {
                g.drawImage(titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(yesImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(noImage, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);

                if (dragging) {
                    // While dragging, both images are clipped to a 150 x 170 box anchored 5 px
                    // above the flag position, so they cannot cover the rest of the scene.
                    g.setClip(Gfx.selectPositions[0][0], Gfx.selectPositions[0][1] - 5, 150, 170);
                    g.drawImage(leftCurtain, bounceCount, fallCount, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(hoverImage, moveW, moveH, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, 240, 320);
                } else {
                    // Without a slide, the current slot's theme is drawn at the flag position and
                    // the level bar below it.
                    g.drawImage(themeImages[currentSlot], Gfx.selectPositions[0][0] - 0
                            , Gfx.selectPositions[0][1], Graphics.TOP | Graphics.LEFT);

                    // The bar is drawn clipped to a 200 by 34 window at (24, 200); its two halves
                    // lie 200 px apart and slide inside this window with levelBarOffset.
                    g.setClip(24, 200, 200, 34);
                    g.drawImage(undoneLeftImage, Gfx.selectPositions[1][0] + levelBarOffset, Gfx.selectPositions[1][1], Graphics.TOP | Graphics.LEFT);
                    g.drawImage(undoneRightImage, Gfx.selectPositions[1][0] + 200 + levelBarOffset, Gfx.selectPositions[1][1], Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, 240, 320);
                    // my is the slot's level count from Gfx.levelCount, which decides how much of
                    // the done bar and how many lock cells are shown.
                    int my = Gfx.levelCount(currentSlot);
                    if (my > 0) {
                        // More than 5 unlocked means both halves are drawn, shifted by levelBarOffset
                        // inside the clip. The right half sits 200 px after the left.
                        if (my > 5) {
                            g.setClip(24, 200, 200, 34);
                            g.drawImage(doneLeftImage, Gfx.selectPositions[1][0] + levelBarOffset
                                    , Gfx.selectPositions[1][1], Graphics.TOP | Graphics.LEFT);
                            g.drawImage(doneRightImage, Gfx.selectPositions[1][0] + 200 + levelBarOffset
                                    , Gfx.selectPositions[1][1], Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, 240, 320);
                        } else {
                            // Clipping to my * 40 shows only the unlocked cells of the full bar;
                            // my = 3 gives 120 px, and cells 3 and 4 then get lockImage. The
                            // draws on this path do not add levelBarOffset.
                            g.setClip(Gfx.selectPositions[1][0], Gfx.selectPositions[1][1], my * 40, 34);
                            g.drawImage(doneLeftImage, Gfx.selectPositions[1][0], Gfx.selectPositions[1][1] - 0
                                    , Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, 240, 320);
                            for (int i = my; i < 5; i++) {
                                g.drawImage(lockImage, Gfx.selectPositions[1][0] + i * 40
                                        , Gfx.selectPositions[1][1], Graphics.TOP | Graphics.LEFT);
                            }

                        }
                    } else {
                        // With nothing unlocked the loop starts at 1. Cell 0 keeps the
                        // undoneLeftImage drawn above, and only cells 1 to 4 are covered as empty.
                        for (int i = 1; i < 5; i++) {
                            g.drawImage(lockImage, Gfx.selectPositions[1][0] + i * 40
                                    , Gfx.selectPositions[1][1], Graphics.TOP | Graphics.LEFT);
                        }

                    }
                    g.setClip(0, 0, 240, 320);
                    // The selector moves in 40 px steps with choiceIndex and scrolls with
                    // levelBarOffset. It sits 3 px left and 5 px up from the cell corner.
                    g.drawImage(selectImage, choiceIndex * 40 + levelBarOffset + Gfx.selectPositions[1][0] - 3
                            , Gfx.selectPositions[1][1] - 5, Graphics.TOP | Graphics.LEFT);
                }

                // The four arrows are drawn last, on top of whatever branch ran.
                g.drawImage(downArrowImage, Gfx.selectPositions[3][0], Gfx.selectPositions[3][1], Graphics.TOP | Graphics.LEFT);
                g.drawImage(upArrowImage, Gfx.selectPositions[2][0], Gfx.selectPositions[2][1], Graphics.TOP | Graphics.LEFT);
                g.drawImage(leftArrowImage, 3, 205, Graphics.TOP | Graphics.LEFT);
                g.drawImage(rightArrowImage, 215, 205, Graphics.TOP | Graphics.LEFT);
                break;
            }
/* ============================= 1: ИГРА ========================== */
            case 1: {
                // levelOrder maps the selected slot to a background index. currentSlot must stay
                // in 0..2, the same range themeImages allows.
                drawBackground(backGraphics, levelOrder[currentSlot]);
                // Background animations pause while roundWon. One whose draw returns -1 is
                // switched off and is skipped from then on while active stays false.
                if (!roundWon) {
                    for (int i = 0; i < 5; i++) {
                        if (backgrounds[i].active) {
                            int result = backgrounds[i].draw(backGraphics, 0, backgrounds[i].x, backgrounds[i].y, false, false);
                            if (result == -1) {
                                backgrounds[i].active = false;
                            }
                        }
                    }
                }
                // рисуем все спрайты на дорожках
                if (laneCount > 0) {

                    int result;
                    // Only the first laneCount rows are animated. laneCount must stay within 4,
                    // the length of both lanes and laneSprites.
                    for (int i = 0; i < laneCount; i++) {

                        // чётные дорожки подъезжают слева, нечётные — справа
                        if (i % 2 == 0) {
                            // Column 4 takes these values: 1 after arrival, 2 while roundLost, and 3
                            // while a bullet is active. When draw returns -1 the lane falls back
                            // to 1 unless it is in 2, so the won frame is never dropped.
                            if (lanes[i][3] != 0) {
                                // An even lane walks right by its step until it reaches the
                                // target, then stops in frame 1.
                                lanes[i][1] += lanes[i][3];
                                if (lanes[i][1] >= lanes[i][0]) {
                                    lanes[i][3] = 0;
                                    lanes[i][4] = 1;
                                }
                                laneSprites[i].draw(backGraphics, lanes[i][4], lanes[i][1], lanes[i][2], true, false);
                            } else if (roundLost) {
                                lanes[i][4] = 2;
                                laneSprites[i].draw(backGraphics, lanes[i][4], lanes[i][1], lanes[i][2], true, false);
                            } else {
                                if (hasActiveBullet()) {
                                    lanes[i][4] = 3;
                                }
                                result = laneSprites[i].draw(backGraphics, lanes[i][4], lanes[i][1], lanes[i][2], true, false);
                                if (result == -1 && lanes[i][4] != 2) {
                                    lanes[i][4] = 1;
                                }
                            }
                        } else {
                            if (lanes[i][3] != 0) {
                                // An odd lane walks left until it is at or below its target:
                                // starting at 240 with step -4 and a target near 150, it arrives
                                // after about 23 frames.
                                lanes[i][1] += lanes[i][3];
                                if (lanes[i][1] <= lanes[i][0]) {
                                    lanes[i][3] = 0;
                                    lanes[i][4] = 1;
                                }
                                laneSprites[i].draw(backGraphics, lanes[i][4], lanes[i][1], lanes[i][2], false, false);
                            } else if (roundLost) {
                                lanes[i][4] = 2;
                                laneSprites[i].draw(backGraphics, lanes[i][4], lanes[i][1], lanes[i][2], false, false);
                            } else {
                                if (hasActiveBullet()) {
                                    lanes[i][4] = 3;
                                }
                                result = laneSprites[i].draw(backGraphics, lanes[i][4], lanes[i][1], lanes[i][2], false, false);
                                if (result == -1 && lanes[i][4] != 2) {
                                    lanes[i][4] = 1;
                                }
                            }
                        }

                    }

                }

                // The countdown and the strip of upcoming movers are drawn over the background and
                // lanes.
                drawTimerAndList(backGraphics);

                // selectedBody must be non-null whenever the timer is stopped. The line runs from
                // (centerX + Gfx.scrollOffset, animTick) to the body position truncated to int.
                if (!timerRunning) {
                    backGraphics.setColor(11591910);
                    backGraphics.drawLine(centerX + Gfx.scrollOffset, animTick,
                            (int) selectedBody.position.getX(), (int) selectedBody.position.getY());
                    // Толстая линия (3 пикселя):
                    backGraphics.drawLine(centerX + Gfx.scrollOffset + 1, animTick,
                            (int) selectedBody.position.getX() + 1, (int) selectedBody.position.getY());
                    backGraphics.drawLine(centerX + Gfx.scrollOffset - 1, animTick,
                            (int) selectedBody.position.getX() - 1, (int) selectedBody.position.getY());
                }

                {
                    // Only body types 3, 4 and 5 of starWorld have an image; any other type is
                    // skipped.
                    ObjectList list = starWorld.bodies;
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        Body body = list.get(i);
                        switch (body.kind) {
                            case 3:
                                backGraphics.drawImage(star1Image, (int) body.position.getX(), (int) body.position.getY(), Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            case 4:
                                backGraphics.drawImage(star2Image, (int) body.position.getX(), (int) body.position.getY(), Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            case 5:
                                backGraphics.drawImage(star3Image, (int) body.position.getX(), (int) body.position.getY(), Graphics.HCENTER | Graphics.VCENTER);
                                break;
                        }
                    }
                }


                // Level bodies and movers are drawn over the stars and lanes, so a mover stays
                // visible when it passes a star.
                ObjectList objects = physics.bodies;
                for (int i = 0; i < objects.size(); i++) {
                    Body body = objects.get(i);
                    drawBody(backGraphics, body);
                }


                // Panels of the physics world; drawPointer only draws something while one of the #
                // flags is set.
                PanelList fixList = physics.getPanelGroups();
                for (int i = 0; i < fixList.size(); i++) {
                    PanelGroup fix = fixList.get(i);
                    Panel[] panels = fix.panels;
                    int count = fix.count;
                    for (int j = 0; j < count; j++) {
                        drawPointer(backGraphics, panels[j]);
                    }
                }


                // Soft-key labels: restart on the right, menu on the left, and the * key for the
                // spell screen in the middle.
                Gfx.drawText(backGraphics
                        , "Рестарт "
                        , 237
                        , 317
                        , Graphics.RIGHT | Graphics.BOTTOM
                        , 0xffff00
                        , Gfx.font
                        , true);

                Gfx.drawText(backGraphics
                        , "В меню "
                        , 3
                        , 317
                        , Graphics.LEFT | Graphics.BOTTOM
                        , 0xffff00
                        , Gfx.font
                        , true);

                Gfx.drawText(backGraphics
                        , "* - магия "
                        , 120
                        , 317
                        , Graphics.HCENTER | Graphics.BOTTOM
                        , 0xffff00
                        , Gfx.font
                        , true);
                // roundWon and roundLost both end with the overlay. A pending end blink also sets
                // animating, with frame 15 when won and 16 when lost.
                if (roundWon) {
                    if (endBlinkPending) {
                        animating = true;
                        animFrame3 = 15;
                    }
                    drawOverlay(backGraphics);
                    int result = 0;
                    if (gameMode == 3) {
                        result = fireworks[0].draw(backGraphics, 0, 120, 160, false, false);
                        fireworks[1].draw(backGraphics, 0, 50, 40, false, false);
                        fireworks[2].draw(backGraphics, 0, 180, 80, false, false);
                    }
                    // result stays 0 outside mode 3, so this transition can only fire there. It
                    // also needs foreground 0's draw to return -1 while lane 0 is in frame 1 and
                    // the end blink is over.
                    if (gameMode == 3 && !endBlinkPending && result == -1 && lanes[0][4] == 1) {
                        backGraphics2.drawImage(mapUpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        currentStage = 6;
                        dragging = true;
                        direction = 2;
                        comboTimer = 3;
                        setDragTarget(0, 0, 0, -240);
                    }
                } else if (roundLost) {
                    if (endBlinkPending) {
                        animating = true;
                        animFrame3 = 16;
                    }
                    drawOverlay(backGraphics);
                }
                // The finished play frame goes to the screen in a single copy.
                g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
/* ============================= 2: МАГИЯ ========================== */
            case 2: {
                // Spell screen: the map panel with the god image, the spell description box and
                // the marker of the highlighted spell, above the top 80 rows of the play frame.
                int bufferOffsetX = 0, markerOffsetX = 0;
                backGraphics2.drawImage(mapUpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                backGraphics2.drawImage(godImage, 10, 3, Graphics.TOP | Graphics.LEFT);
                backGraphics2.drawImage(skillImage, 22, 90, Graphics.TOP | Graphics.LEFT);
                // A new text box is made on every paint, sized to the description area, and filled
                // with the highlighted spell's text.
                textBox = new MainMenu(Gfx.font, 0xffffff, 35, 90, 180, 125);
                textBox.setText(Gfx.magicTexts[spellIndex]);
                textBox.draw(backGraphics2);
                backGraphics2.drawImage(markerImages[spellIndex], Gfx.markerPositions[spellIndex][0] + markerOffsetX
                        , Gfx.markerPositions[spellIndex][1], Graphics.TOP | Graphics.LEFT);
                Gfx.drawText(backGraphics2
                        , "Мана: " + mana
                        , 235
                        , 10
                        , Graphics.RIGHT | Graphics.TOP
                        , 0xffffff
                        , Gfx.font
                        , true);

                Gfx.drawText(backGraphics2
                        , "В меню "
                        , 240 - Gfx.labelWidth()
                        , 317
                        , Graphics.LEFT | Graphics.BOTTOM
                        , 0xffff00
                        , Gfx.font
                        , true);

                g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(bufferImage, bufferOffsetX, 240, Graphics.TOP | Graphics.LEFT);
                // The not-enough-mana message, shown while dialogVisible is set.
                drawDialog(g, "Недостаточно маны ", 1);
                // The popup needs one of the spell flags, plus alreadyCastShown. Without any of
                // them alreadyCastShown stays set and the counter does not advance.
                if (spell3Cast || spell1Cast || spell0Cast || spell2Cast) {
                    if (alreadyCastShown) {
                        // Рисуем рамку и текст
                        int rectX = 0;
                        int rectY = 0;
                        int rectW = 0;
                        int rectH = 0;
                        // dialogFrames is static and counts paints, not time. The box shows for
                        // dialogFrames 0 to 8, which is nine paints, then alreadyCastShown is cleared and
                        // the counter reset.
                        if (dialogFrames <= 8) {
                            rectX = 120 - (Gfx.font.charWidth('\u53d8') * 10 >> 1) - 14;
                            rectY = 160 - (Gfx.font.getHeight() >> 1) - 10;
                            rectW = 240 - (rectX << 1);
                            rectH = Gfx.font.getHeight() + 20;
                            Gfx.fillRoundRect(g, rectX, rectY, rectW, rectH, 10, 0xFF);

                            rectX += 3;
                            rectY += 3;
                            rectW -= 6;
                            rectH -= 4;
                            Gfx.fillRoundRect(g, rectX, rectY, rectW, rectH, 10, 0xCCCCCC);
                            Gfx.drawText(g
                                    , "Relations can only be used once a "
                                    , 120
                                    , 160 - (Gfx.font.getHeight() >> 1)
                                    , Graphics.HCENTER | Graphics.TOP
                                    , 0xFF0000
                                    , Gfx.font
                                    , true);

                        }
                        dialogFrames++;


                        if (dialogFrames > 8)
                        {
                            alreadyCastShown = false;
                            dialogFrames = 0;
                        }
                    }
                }

                break;
            }
            /* ============================= 5: РЕЗУЛЬТАТЫ ========================== */
            case 5: {
                // Results: the level, time and star parts as red bars in 100 px frames, then this
                // round's score and the total.
                backGraphics2.drawImage(mapUpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                backGraphics2.drawImage(godImage, 120, 3, Graphics.TOP | Graphics.HCENTER);
                // Название показателя
                int labelX = 10;
                int barX = barStartX;
                int segMaxLength = barLength;
                Gfx.drawBorderedText(backGraphics2
                        , "Сложность: "
                        , labelX
                        , rowStartY
                        , Graphics.LEFT | Graphics.TOP
                        , 0xffff00
                        , 0xff0000
                        , Gfx.font);
                // 1. Сначала рисуем пустую полоску (фон)
                Gfx.drawFrame(backGraphics2
                        , barX
                        , rowStartY
                        , segMaxLength
                        , 10
                        , 0xff0000);
                // The fill width is the raw value: difficultyValue 40 fills 40 px of the 100 px
                // frame.
                Gfx.fillRect(backGraphics2
                        , barX
                        , rowStartY
                        , difficultyValue
                        , 10
                        , 0xff0000);
                Gfx.drawBorderedText(backGraphics2
                        , "Кувырки: "
                        , labelX
                        , rowStartY + Gfx.lineHeight
                        , Graphics.LEFT | Graphics.TOP
                        , 0xffff00
                        , 0xff0000
                        , Gfx.font);
                // 1. Сначала рисуем пустую полоску (фон)
                Gfx.drawFrame(backGraphics2
                        , barX
                        , rowStartY + Gfx.lineHeight
                        , segMaxLength
                        , 10
                        , 0xff0000);
                // timeValue and comboValue follow the same 0..barLength rule as difficultyValue.
                Gfx.fillRect(backGraphics2
                        , barX
                        , rowStartY + Gfx.lineHeight
                        , timeValue
                        , 10
                        , 0xff0000);
                Gfx.drawBorderedText(backGraphics2
                        , "Разрушиение: "
                        , labelX
                        , rowStartY + Gfx.lineHeight * 2
                        , Graphics.LEFT | Graphics.TOP
                        , 0xffff00
                        , 0xff0000
                        , Gfx.font);
                // 1. Сначала рисуем пустую полоску (фон)
                Gfx.drawFrame(backGraphics2
                        , barX
                        , rowStartY + Gfx.lineHeight * 2
                        , segMaxLength
                        , 10
                        , 0xff0000);
                Gfx.fillRect(backGraphics2
                        , barX
                        , rowStartY + Gfx.lineHeight * 2
                        , comboValue
                        , 10
                        , 0xff0000);
                Gfx.drawBorderedText(backGraphics2
                        , "Получено очков: "
                        , labelX
                        , rowStartY + Gfx.lineHeight * 3
                        , Graphics.LEFT | Graphics.TOP
                        , 0xffff00
                        , 0xff0000
                        , Gfx.font);
                Gfx.drawBorderedText(backGraphics2
                        , "" + roundScore
                        , 140
                        , rowStartY + Gfx.lineHeight * 3
                        , Graphics.LEFT | Graphics.TOP
                        , 0xffff00
                        , 0xff0000
                        , Gfx.font);
                Gfx.drawBorderedText(backGraphics2
                        , "Всего очков: "
                        , labelX
                        , rowStartY + Gfx.lineHeight * 4
                        , Graphics.LEFT | Graphics.TOP
                        , 0xffff00
                        , 0xff0000
                        , Gfx.font);
                Gfx.drawBorderedText(backGraphics2
                        , "" + totalScore
                        , 140
                        , rowStartY + Gfx.lineHeight * 4
                        , Graphics.LEFT | Graphics.TOP
                        , 0xffff00
                        , 0xff0000
                        , Gfx.font);
                // The map buffer with the results goes on top and the top 80 rows of the play
                // frame below it.
                g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(bufferImage, 0, 240, Graphics.TOP | Graphics.LEFT);
                Gfx.drawBorderedText(g
                        , "В меню "
                        , 237
                        , 317
                        , Graphics.RIGHT | Graphics.BOTTOM
                        , 0
                        , 0xffff00
                        , Gfx.font);

                Gfx.drawBorderedText(g
                        , "Назад "
                        , 3
                        , 317
                        , Graphics.LEFT | Graphics.BOTTOM
                        , 0
                        , 0xffff00
                        , Gfx.font);
                break;
            }
            case 6: {
                // Stage 6 draws only these two images, unclipped, unlike the dragging path of
                // stage 0.
                g.drawImage(leftCurtain, bounceCount, fallCount, Graphics.TOP | Graphics.LEFT);
                g.drawImage(hoverImage, moveW, moveH, Graphics.TOP | Graphics.LEFT);
                break;
            }

        }
    }

    /**
     * Рисует все элементы в зависимости от dialogState.
     */
    private void paintMenu(Graphics g) {
        switch (dialogState) {
            case 0: {
                g.drawImage(titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(backgroundImage2, Gfx.layout[2][0][0], Gfx.layout[2][0][1], Graphics.TOP | Graphics.LEFT);
                if (blinkVisible) {
                    // menuIndex indexes buttonImages directly but layout[2] with +1, since
                    // row 0 of layout[2] holds the background position. It must stay in
                    // 0..5. blinkVisible hides only the button; the cursor is always drawn.
                    g.drawImage(buttonImages[menuIndex], Gfx.layout[2][menuIndex + 1][0]
                            , Gfx.layout[2][menuIndex + 1][1], Graphics.TOP | Graphics.LEFT);
                }
                g.drawImage(cursorImage2, Gfx.layout[2][menuIndex + 1][2]
                        , Gfx.layout[2][menuIndex + 1][3], Graphics.TOP | Graphics.LEFT);
                g.drawImage(yesImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(noImage, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
                drawDialog(g, "Demo ", 1);
                return;
            }
            // Screens 1 to 4 draw their list editor, then the action menu over it when open.
            case 1:
                drawEditorPanel(g, 1);
                paintOptions(g);
                return;
            case 2:
                drawEditorPanel(g, 2);
                paintOptions(g);
                return;
            case 3:
                drawEditorPanel(g, 3);
                paintOptions(g);
                return;
            case 4:
                drawEditorPanel(g, 4);
                paintOptions(g);
                return;
            case 5: {
                int bulletCount = staticRows.count;
                int dragCount = pieceRows.count;
                // The checks run in order, so the first matching message wins. The scene is
                // painted only when both lists are non-empty and pieceRows has at least 5 entries.
                if (bulletCount == 0 && dragCount == 0) {
                    drawDialog(g, "Please set totem Block ", 2);
                    return;
                }
                if (bulletCount == 0 && dragCount != 0) {
                    drawDialog(g, "Please set up the totem block ", 2);
                    return;
                }
                if (bulletCount != 0 && dragCount == 0) {
                    drawDialog(g, "Please test clearance ", 2);
                    return;
                }
                if (dragCount < 5) {
                    drawDialog(g, "Нажмите 5 для сброса ", 2);
                    return;
                }
                paintState(g);
                break;
            }
            // State 7: slideImage moves over the title until the slide sets dialogState to its
            // target.
            case 7:
                g.drawImage(titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(slideImage, slideX, slideY, Graphics.TOP | Graphics.LEFT);
                return;
            default:
                break;
        }
    }

    /**
     * Рисует меню действий: Add / Delete / Complete.
     */
    private final void paintOptions(Graphics g) {
        // A black box from bottomY to the right edge and from buttonY to the bottom, then the
        // three action labels with the selected one red and the others yellow.
        if (actionMenuOpen) {

            // 1. фон меню
            Gfx.fillRect(g, bottomY, buttonY, 240 - bottomY, 320 - buttonY, 0);
            // 2. рисуем тексты поверх
            for (int i = 0; i < 3; i++) {
                // выделяем текущий текст красным, остальные — жёлтые
                if (i == actionIndex) {
                    Gfx.drawText(g
                            , actionLabels[i]
                            , buttonBounds[i][0]
                            , buttonBounds[i][1]
                            , 0
                            , 0xff0000
                            , Gfx.font
                            , true);
                } else {
                    Gfx.drawText(g
                            , actionLabels[i]
                            , buttonBounds[i][0]
                            , buttonBounds[i][1]
                            , 0
                            , 0xffff00
                            , Gfx.font
                            , true);
                }
            }
        }
    }

    /**
     * Draws the saved-stage list (state 0) or the chosen entry's detail (state 1), which uses the
     * same layout as online screen 4.
     */
    private void drawSubScreen(Graphics graphics) {
        switch (listState) {
            case 0:
                if (fromNames != null && authors != null) {
                    Gfx.fillRect(graphics, 0, 0, 240, 320, 0);
                    Gfx.drawText(graphics, "Да", 3, 317, 36, 16776960, Gfx.font, true);
                    Gfx.drawText(graphics, "В меню ", 237, 317, 40, 16776960, Gfx.font, true);
                    Gfx.drawText(graphics, "<-", 100, 317, 40, 16776960, Gfx.font, true);
                    Gfx.drawText(graphics, "->", 150, 317, 40, 16776960, Gfx.font, true);
                    Gfx.drawText(graphics, "Награды богов: ", 120, 317, 33, 16776960, Gfx.font, true);
                    Gfx.drawText(graphics, "Crossing name ", 60, 30, 33, 16776960, Gfx.font, true);
                    Gfx.drawText(graphics, "From Name ", 180, 30, 33, 16776960, Gfx.font, true);
                    int i;
                    // A list of at most one page keeps firstRow at 0 (the paging keys cannot move
                    // it), so the list index i is also the screen row and indexes gridPositions
                    // and highlightIndex directly.
                    if (itemCount <= maxLevel) {
                        for (i = firstRow; i < itemCount; ++i) {
                            if (i == highlightIndex) {
                                Gfx.drawText(graphics, fromNames[i], gridPositions[i][0], gridPositions[i][1], 33, 16711680, Gfx.font, true);
                                Gfx.drawText(graphics, authors[i], gridPositions[i][0] + 120, gridPositions[i][1], 33, 16711680, Gfx.font, true);
                            } else {
                                Gfx.drawText(graphics, fromNames[i], gridPositions[i][0], gridPositions[i][1], 33, 16776960, Gfx.font, true);
                                Gfx.drawText(graphics, authors[i], gridPositions[i][0] + 120, gridPositions[i][1], 33, 16776960, Gfx.font, true);
                            }
                        }
                    } else {
                        // A longer list draws entries firstRow to firstRow + 8 into screen rows 0
                        // to 8: j is the list index and i the screen row, and rows past the end
                        // stay empty.
                        i = 0;

                        for (int j = firstRow; j < firstRow + maxLevel; ++i) {
                            if (j < itemCount) {
                                // Here highlightIndex is relative to the window, so it is offset
                                // by firstRow before the comparison.
                                if (j == highlightIndex + firstRow) {
                                    Gfx.drawText(graphics, fromNames[j], gridPositions[i][0], gridPositions[i][1], 33, 16711680, Gfx.font, true);
                                    Gfx.drawText(graphics, authors[j], gridPositions[i][0] + 120, gridPositions[i][1], 33, 16711680, Gfx.font, true);
                                } else {
                                    Gfx.drawText(graphics, fromNames[j], gridPositions[i][0], gridPositions[i][1], 33, 16776960, Gfx.font, true);
                                    Gfx.drawText(graphics, authors[j], gridPositions[i][0] + 120, gridPositions[i][1], 33, 16776960, Gfx.font, true);
                                }
                            }
                            ++j;
                        }
                    }
                }
                break;
            case 1:
                Gfx.fillRect(graphics, 0, 0, 240, 320, 0);
                Gfx.drawText(graphics, "Contact parameters ", 3, 317, 36, 16776960, Gfx.font, true);
                Gfx.drawText(graphics, "В меню ", 237, 317, 40, 16776960, Gfx.font, true);
                Gfx.drawText(graphics, currentTitle, 110, 30, 36, 15195251, Gfx.font, true);
                Gfx.drawText(graphics, currentAuthor, 200, 60, 40, 15195251, Gfx.font, true);
                Gfx.drawFrame(graphics, 40, 90, 160, 130, 11591910);
                // The key text is laid out only when there is one; textBox was created when the
                // entry was chosen.
                if (currentKey != null) {
                    this.textBox.setText(currentKey);
                    this.textBox.draw(graphics);
                }

                Gfx.drawText(graphics, "Reset ", 120, 290, 36, 15195251, Gfx.font, true);
                Gfx.drawText(graphics, "^", 100, 290, 36, 15195251, Gfx.font, true);
                Gfx.drawText(graphics, "Quality ", 120, 310, 36, 15195251, Gfx.font, true);
                Gfx.drawText(graphics, "V", 100, 310, 36, 15195251, Gfx.font, true);
            default:
        }
    }

    /**
     * Draws the online browser: screens 0 and 1 are menus with a blinking highlighted label, 2 the
     * result list, 4 the chosen stage's detail and 5 a slide.
     */
    private void drawScreen(Graphics graphics) {
        switch (onlineScreen) {
            case 0:
                graphics.drawImage(this.titleImage, 120, 160, 3);
                graphics.drawImage(this.backIcon, Gfx.layout[3][0][0], Gfx.layout[3][0][1], 20);
                if (this.blinkVisible) {
                    // categoryId indexes the two pageIcons and rows 1..2 of Gfx.layout[3].
                    graphics.drawImage(this.pageIcons[this.categoryId], Gfx.layout[3][this.categoryId + 1][0], Gfx.layout[3][this.categoryId + 1][1], 20);
                }

                graphics.drawImage(this.cursorImage2, Gfx.layout[3][this.categoryId + 1][2], Gfx.layout[3][this.categoryId + 1][3], 20);
                graphics.drawImage(this.yesImage, 0, 320, 36);
                graphics.drawImage(this.noImage, 240, 320, 40);
                break;
            case 1:
                graphics.drawImage(this.titleImage, 120, 160, 3);
                graphics.drawImage(this.arrowImage, Gfx.layout[4][0][0], Gfx.layout[4][0][1], 20);
                if (this.blinkVisible) {
                    // frameCount indexes the three bgImages and rows 1..3 of Gfx.layout[4].
                    graphics.drawImage(this.bgImages[this.frameCount], Gfx.layout[4][this.frameCount + 1][0], Gfx.layout[4][this.frameCount + 1][1], 20);
                }

                graphics.drawImage(this.cursorImage2, Gfx.layout[4][this.frameCount + 1][2], Gfx.layout[4][this.frameCount + 1][3], 20);
                graphics.drawImage(this.yesImage, 0, 320, 36);
                graphics.drawImage(this.noImage, 240, 320, 40);
                this.drawDialog(graphics, "Please set totem totem Block and Block ", 1);
                break;
            case 2:
                // The result list draws nothing until the search has filled fromNames and authors.
                if (fromNames != null && authors != null) {
                    Gfx.fillRect(graphics, 0, 0, 240, 320, 0);
                    Gfx.drawText(graphics, "Да", 3, 317, 36, 16776960, Gfx.font, true);
                    Gfx.drawText(graphics, "В меню ", 237, 317, 40, 16776960, Gfx.font, true);
                    Gfx.drawText(graphics, "<-", 100, 317, 40, 16776960, Gfx.font, true);
                    Gfx.drawText(graphics, "->", 150, 317, 40, 16776960, Gfx.font, true);
                    Gfx.drawText(graphics, "Награды богов: ", 120, 317, 33, 16776960, Gfx.font, true);
                    Gfx.drawText(graphics, "Crossing name ", 60, 30, 33, 16776960, Gfx.font, true);
                    Gfx.drawText(graphics, "From Name ", 180, 30, 33, 16776960, Gfx.font, true);
                    int i;
                    if (itemCount <= maxLevel) {
                        for (i = firstRow; i < itemCount; ++i) {
                            if (i == highlightIndex) {
                                Gfx.drawText(graphics, fromNames[i], gridPositions[i][0], gridPositions[i][1], 33, 16711680, Gfx.font, true);
                                Gfx.drawText(graphics, authors[i], gridPositions[i][0] + 120, gridPositions[i][1], 33, 16711680, Gfx.font, true);
                            } else {
                                Gfx.drawText(graphics, fromNames[i], gridPositions[i][0], gridPositions[i][1], 33, 16776960, Gfx.font, true);
                                Gfx.drawText(graphics, authors[i], gridPositions[i][0] + 120, gridPositions[i][1], 33, 16776960, Gfx.font, true);
                            }
                        }
                    } else {
                        i = 0;

                        for (int j = firstRow; j < firstRow + maxLevel; ++i) {
                            if (j < itemCount) {
                                if (j == highlightIndex + firstRow) {
                                    Gfx.drawText(graphics, fromNames[j], gridPositions[i][0], gridPositions[i][1], 33, 16711680, Gfx.font, true);
                                    Gfx.drawText(graphics, authors[j], gridPositions[i][0] + 120, gridPositions[i][1], 33, 16711680, Gfx.font, true);
                                } else {
                                    Gfx.drawText(graphics, fromNames[j], gridPositions[i][0], gridPositions[i][1], 33, 16776960, Gfx.font, true);
                                    Gfx.drawText(graphics, authors[j], gridPositions[i][0] + 120, gridPositions[i][1], 33, 16776960, Gfx.font, true);
                                }
                            }
                            ++j;
                        }
                    }
                }
                break;
            default:
                break;
            // Detail of the chosen online stage; while currentKey is still null the text box is
            // skipped.
            case 4:

                Gfx.fillRect(graphics, 0, 0, 240, 320, 0);
                Gfx.drawText(graphics, "Download ", 3, 317, 36, 16776960, Gfx.font, true);
                Gfx.drawText(graphics, "В меню ", 237, 317, 40, 16776960, Gfx.font, true);
                Gfx.drawText(graphics, currentTitle, 110, 30, 36, 15195251, Gfx.font, true);
                Gfx.drawText(graphics, currentAuthor, 200, 60, 40, 15195251, Gfx.font, true);
                Gfx.drawFrame(graphics, 40, 90, 160, 130, 11591910);
                if (currentKey != null) {
                    this.textBox.setText(currentKey);
                    this.textBox.draw(graphics);
                }
                break;
            case 5:
                graphics.drawImage(this.titleImage, 120, 160, 3);
                graphics.drawImage(slideImage, slideX, slideY, 20);
        }

    }

    private void drawOverlay(Graphics graphics) {
        // roundWon takes precedence, and either image is shown only in the visible blink phase.
        if (this.roundWon) {
            if (this.blinkVisible) {
                graphics.drawImage(this.winImage, 120, 160, 3);
            }
        } else if (this.roundLost && this.blinkVisible) {
            graphics.drawImage(this.loseImage, 120, 160, 3);
        }
    }

    /**
     * Draws the countdown and the strip of upcoming movers along the top of the play frame.
     */
    private void drawTimerAndList(Graphics graphics) {
        int cellsLen = Gfx.movers.length;
        int x = 0;
        // The countdown is shown only in modes 3 and 5, only while running, and never once roundWon
        // or roundLost is set.
        if ((gameMode == 3 || gameMode == 5) && timerRunning && !this.roundWon && !this.roundLost) {
            StringBuffer timerText = new StringBuffer();
            timerText.append("Время: ");
            // Remaining ms shown as whole seconds rounded down: 8000 - 3500 = 4500 ms shows 4.
            long remaining = timeLimit - (System.currentTimeMillis() - this.finishTime - this.totalTime);
            timerText.append(remaining / 1000L);
            Gfx.drawBorderedText(graphics, timerText.toString(), 5, this.buttonHeight2 + 5, 20, 16711680, 16776960, Gfx.font);
        }

        // Draws up to seven cells starting at pieceIndex, in 30-pixel slots while they fit on screen
        int endIdx;
        int y;
        int index = pieceIndex;
        // 30 * x + 10 + 20 < 240 holds for x up to 6, so the width test allows the same seven
        // slots as the cap.
        for (endIdx = pieceIndex + 7 < cellsLen ? pieceIndex + 7 : cellsLen; index < endIdx && (y = 20 * x + 10 * x + 10) + 20 < 240; ++x) {
            // The spell-2 cursor frames the slot of cursorPos, counted from pieceIndex, and
            // bounces with the strip.
            if (index == this.cursorPos && this.blinkOn) {
                Gfx.drawFrame(graphics, 4 + (this.cursorPos - pieceIndex) * 30, 21 - this.barHeights[this.animFrame2 - x], 30, this.buttonHeight2 - 2, 5, 16777215);
            }

            drawCell(graphics, y, 23 - this.barHeights[this.animFrame2 - x], Gfx.movers[index]);
            ++index;
        }

        // drawCell leaves its clip set, so the full screen clip is restored after the strip.
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws a 20 by 20 icon for a mover row: a box row is a square when width equals height and
     * otherwise a horizontal or vertical bar along the longer side, a circle row a disc, and a
     * triangle row one of six orientations chosen by the angle in column 5.
     */
    private static void drawCell(Graphics graphics, int x, int y, short[] cell) {
        graphics.setClip(x, y, 20, 20);
        switch (cell[0]) {
            case 0:
                if (cell[1] == cell[2]) {
                    Gfx.fillRect(graphics, x, y, 20, 20, 8547303);
                } else if (cell[1] > cell[2]) {
                    Gfx.fillRect(graphics, x, y + 10, 20, 5, 13421772);
                } else {
                    Gfx.fillRect(graphics, x + 10, y, 5, 20, 13421772);
                }
                break;
            case 1:
                Gfx.fillCircle(graphics, x, y, 20, 15195251);
                break;
            case 2:
                // Angles outside the six handled values draw no triangle.
                switch (cell[5]) {
                    case 0:
                        Gfx.fillTriangle(graphics, x, y, x + 20, y, x, y + 20, 10406299);
                        break;
                    case 45:
                        Gfx.fillTriangle(graphics, x + diagonalOffset, y, x + 20, y + 20, x, y + 20, 10406299);
                        break;
                    case 90:
                        Gfx.fillTriangle(graphics, x, y, x + 20, y, x + 20, y + 20, 10406299);
                        break;
                    case 180:
                        Gfx.fillTriangle(graphics, x + 20, y, x + 20, y + 20, x, y + 20, 10406299);
                        break;
                    case 225:
                        Gfx.fillTriangle(graphics, x, y, x + 20, y, x + diagonalOffset, y + 20, 10406299);
                        break;
                    case 270:
                        Gfx.fillTriangle(graphics, x, y, x + 20, y + 20, x, y + 20, 10406299);
                }
        }

    }

    /**
     * Loads the play background for a mode taken from levelOrder and seeds its effect: particles
     * for mode 1, clouds for mode 2.
     */
    private void setBackgroundMode(byte mode) {
        int i;
        switch (mode) {
            case 0:
                this.background = Gfx.loadImage("back01");
                return;
            case 1:
                this.background = Gfx.loadImage("back03");
                for (i = 0; i < 10; ++i) {
                    this.particleX[i] = Math.abs(this.random.nextInt()) % 236 + 1;
                    this.particleY[i] = -(Math.abs(this.random.nextInt()) % 30);
                    this.particleLife[i] = Math.abs(this.random.nextInt()) % 10 + 4;
                    this.particleColor[i] = this.colors[Math.abs(this.random.nextInt()) % 2];
                    this.particleAlpha[i] = Math.abs(this.random.nextInt()) % 30 + 20;
                }

                return;
            case 2:
                this.background = Gfx.loadImage("back04");

                for (i = 0; i < 4; ++i) {
                    // Clouds start 0 to 149 px off the left edge, at y 35 to 154, moving 1 or 2 px
                    // per tick.
                    this.cloudX[i] = -(Math.abs(this.random.nextInt()) % 150);
                    this.cloudY[i] = Math.abs(this.random.nextInt()) % 120 + 35;
                    this.cloudSpeed[i] = Math.abs(this.random.nextInt()) % 2 + 1;
                }
            default:
        }
    }

    /**
     * Modes 0 and 1 draw the background and the animated frame centred at x 118 near the bottom;
     * mode 2 draws the four clouds over the background.
     */
    private void drawBackground(Graphics graphics, byte mode) {
        int i;
        switch (mode) {
            case 0:
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.backImages01[this.animPhase], 118, 297, 33);
                break;
            case 1:
                graphics.drawImage(this.background, 0, 0, 20);
                graphics.drawImage(this.backImages01[this.animPhase], 118, 297, 33);
                break;
            case 2:
                graphics.drawImage(this.background, 0, 0, 20);

                for (i = 0; i < this.backImages04.length; ++i) {
                    graphics.drawImage(this.backImages04[i], this.cloudX[i], this.cloudY[i], 20);
                }
            default:
        }
    }

    /**
     * Advances the background effect once per play tick.
     */
    private void updateAnimation(byte mode) {
        if (this.hasLoaded) {
            int i;
            switch (mode) {
                case 0:
                    ++this.animFrame;
                    if (this.animFrame >= 2) {
                        this.animFrame = 0;
                        ++this.animPhase;
                        // (animPhase + 3) % 3 turns 3 back into 0, so frames run 0, 1, 2, 0 and
                        // change every second tick.
                        this.animPhase = (this.animPhase + 3) % 3;
                    }

                    return;
                case 1:
                    ++this.animFrame;
                    if (this.animFrame >= 2) {
                        this.animFrame = 0;
                        ++this.animPhase;
                        this.animPhase = (this.animPhase + 3) % 3;
                    }

                    return;
                case 2:
                    for (i = 0; i < this.cloudSpeed.length; ++i) {
                        this.cloudX[i] += this.cloudSpeed[i];
                        if (this.cloudX[i] >= 240) {
                            // A cloud past x 240 restarts 150 to 389 px off the left edge with a
                            // new y and speed.
                            this.cloudX[i] = -(Math.abs(this.random.nextInt()) % 240 + 150);
                            this.cloudY[i] = Math.abs(this.random.nextInt()) % 120 + 35;
                            this.cloudSpeed[i] = Math.abs(this.random.nextInt()) % 2 + 1;
                        }
                    }
            }
        }

    }

    /**
     * Adds cells[pieceIndex] to the physics world as the active mover and then looks it up again
     * by its computed index.
     */
    private final void selectCurrentCell() {
        ObjectList obstacles = physics.bodies;
        int obstacleCount = obstacles.size();

        // Every body is unmarked first, so only the new mover is marked.
        for (int i = 0; i < obstacleCount; ++i) {
            obstacles.get(i).marked = false;
        }

        // bonusCount must be assigned before selectedIndex is computed, since the sum reads it. The sum
        // activeCount + pieceIndex + baseIndex must be a valid index into physics.bodies after
        // the add.
        bonusCount = baseIndex;
        // cells starts as null, so it must be filled before this runs, with an entry at
        // pieceIndex.
        Body currentCell = this.cells[pieceIndex];
        currentCell.marked = true;
        physics.add(currentCell);
        selectedIndex = activeCount + pieceIndex + bonusCount;
        this.selectedBody = physics.bodies.get(selectedIndex);
        this.busy2 = false;
    }

    /**
     * Adds one static body from a gravityData row, which has the same layout as a static row; hit
     * codes 11 to 19 call this.
     */
    private final void addCell(short[] cellData) {
        switch (cellData[0]) {
            case 0:
                Body board = new NetBody("", new Point2(cellData[3], cellData[4]));
                board.style = cellData[6];
                board.setPosition(cellData[1], cellData[2]);
                // degrees to radians
                board.angle = cellData[5] * 0.017453292F;
                board.friction = 1.5F;
                physics.add(board);
                break;
            case 1:
                Body circleBody = new NetBody("", new CircleShape(cellData[3]));
                circleBody.style = cellData[6];
                circleBody.setPosition(cellData[1], cellData[2]);
                circleBody.angle = cellData[5] * 0.017453292F;
                circleBody.friction = 1.5F;
                physics.add(circleBody);
                break;
            case 2:
                Vec2[] vertices = computeRotatedPoints(cellData[3], cellData[4], cellData[5]);
                Body polyBody = new NetBody("", new PolygonShape(vertices));
                polyBody.style = cellData[6];
                polyBody.setPosition(cellData[1], cellData[2]);
                polyBody.friction = 1.5F;
                physics.add(polyBody);
        }

    }

    /**
     * Handles keyCode on the main menu. It moves frameIndex over the seven frameImages entries and
     * starts an animation on confirm.
     */
    private void cycleMenuSelection() {
        // Up and down move the highlight; confirm stores an action code in animFrame3 that
        // updateBlink runs after the blink.
        switch (keyCode) {
            case -1:
                this.frameIndex--;
                // Moving up wraps from 0 to the last entry, 6.
                this.frameIndex = (this.frameIndex >= 0) ? this.frameIndex : this.frameImages.length - 1;
                break;
            case -2:
                this.frameIndex++;
                // Moving down wraps past 6 to 0.
                this.frameIndex = (this.frameIndex <= this.frameImages.length - 1) ? this.frameIndex : 0;
                break;
            // The right soft key does nothing on the main menu.
            case -7:
                return;
            // The action runs through selectStage after the blink; entry 6 stores 19, which opens
            // the exit prompt.
            case -6:
            case -5:
                switch (this.frameIndex) {
                    case 0:
                        this.animating = true;
                        this.animFrame3 = 1;
                        break;
                    case 1:
                        this.animating = true;
                        this.animFrame3 = 18;
                        break;
                    case 2:
                        this.animating = true;
                        this.animFrame3 = 4;
                        break;
                    case 3:
                        this.animating = true;
                        this.animFrame3 = 5;
                        break;
                    case 4:
                        this.animating = true;
                        this.animFrame3 = 3;
                        break;
                    case 5:
                        this.animating = true;
                        this.animFrame3 = 6;
                        break;
                    case 6:
                        this.animating = true;
                        this.animFrame3 = 19;
                        break;
                }
        }
    }

    /**
     * Key handling for the play flow, chosen by currentStage: 0 level select, 1 play, 2 spell
     * screen, 5 results. Other stages, such as a running slide, ignore keys.
     */
    private void runStateMachine() {
        int nScore;
        int n;

        switch (currentStage) {
            case 0:
                switch (keyCode) {
                    // The right soft key slides back to the main menu.
                    case -7:
                        loadImages(1);
                        unloadImages(6);
                        gameMode = 13;
                        transitioning = true;
                        transitionType = 2;
                        setTransition(
                                this.backgroundImage,
                                -240,
                                Gfx.layout[0][0][1],
                                (byte) 1);
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // The first two levels of slot 0 show their tutorial first; the tutorial
                        // then loads the level itself.
                        if (currentSlot == 0 && choiceIndex == 0) {
                            unloadImages(6);
                            loadImages(15);
                            gameMode = 16;
                            return;
                        }
                        if (currentSlot == 0 && choiceIndex == 1) {
                            unloadImages(6);
                            loadImages(16);
                            gameMode = 16;
                            return;
                        }
                        // Each slot has its own play image group: 8, 9 or 10.
                        if (currentSlot == 0) {
                            loadImages(8);
                        } else if (currentSlot == 1) {
                            loadImages(9);
                        } else if (currentSlot == 2) {
                            loadImages(10);
                        }
                        loadLevel();
                        this.currentStage = 1;
                        return;
                    case -4:
                    case Canvas.KEY_NUM6:
                        nScore = Gfx.levelCount(currentSlot);
                        // Scroll the level list once more than five entries exist.
                        if (nScore > 5 && this.levelBarOffset > -(nScore - 5) * 40) {
                            // Entries are 40 px apart. levelBarOffset stops at -(n-5)*40, so 8 levels
                            // allow three steps, down to -120. Scrolling and choiceIndex move
                            // independently of each other.
                            this.levelBarOffset -= 40;
                        }
                        // choiceIndex moves one step right, but not past the last counted level,
                        // nScore - 1.
                        if (nScore > 0) {
                            this.choiceIndex++;
                            this.choiceIndex = (this.choiceIndex <= nScore - 1) ? this.choiceIndex : nScore - 1;
                        }
                        return;
                    case -3:
                    case Canvas.KEY_NUM4:
                        nScore = Gfx.levelCount(currentSlot);
                        // Scroll the bar back one cell while it is scrolled.
                        if (nScore > 5 && this.levelBarOffset < 0) {
                            this.levelBarOffset += 40;
                        }
                        if (nScore > 0) {
                            this.choiceIndex--;
                            this.choiceIndex = (this.choiceIndex >= 0) ? this.choiceIndex : 0;
                        }
                        return;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // Down starts a slide to the next theme: setDragTarget changes currentSlot
                        // now, and the new theme starts 137 px below the flag position and moves
                        // up.
                        this.dragging = true;
                        this.direction = 1;
                        this.comboTimer = 1;
                        setDragTarget(Gfx.selectPositions[0][0], Gfx.selectPositions[0][1], Gfx.selectPositions[0][0], Gfx.selectPositions[0][1] + 137);
                        return;
                    case -1:
                    case Canvas.KEY_NUM2:
                        // Up goes to the previous theme, which slides in from 137 px above.
                        this.dragging = true;
                        this.direction = 2;
                        this.comboTimer = 1;
                        setDragTarget(Gfx.selectPositions[0][0], Gfx.selectPositions[0][1], Gfx.selectPositions[0][0], Gfx.selectPositions[0][1] - 137);
                        return;
                }
                return;
            case 1:
                // While roundWon is set, only the soft keys and fire are handled, and gameMode 3
                // ignores even those.
                if (this.roundWon) {
                    switch (keyCode) {
                        case -7:
                            if (gameMode == 5) {
                                // Only editor test play can restart after winning.
                                debugDraw = true;
                            }
                            return;
                        case -6:
                            if (gameMode == 3) {
                                return;
                            } else if (gameMode == 5) {
                                unloadImages(13);
                                loadImages(3);
                                currentSlot = 0;
                                dialogState = 7;
                                transitioning = true;
                                transitionType = 2;
                                setTransition(
                                        this.backgroundImage2,
                                        -240,
                                        Gfx.layout[2][0][1],
                                        (byte) 0);
                                return;
                            } else if (gameMode == 12) {
                                // Saved stage play returns to the saved entry's detail.
                                gameMode = 11;
                                this.listState = 1;
                                return;
                            }
                            break;
                        case -5:
                        case Canvas.KEY_NUM5:
                            if (gameMode == 3) {
                                return;
                            } else if (gameMode == 5) {
                                unloadImages(13);
                                loadImages(3);
                                currentSlot = 0;
                                // Only this key sets publishUnlocked. The -6 branch is otherwise
                                // the same.
                                publishUnlocked = true;
                                dialogState = 7;
                                transitioning = true;
                                transitionType = 2;
                                setTransition(
                                        this.backgroundImage2,
                                        -240,
                                        Gfx.layout[2][0][1],
                                        (byte) 0);
                                return;
                            } else if (gameMode == 12) {
                                gameMode = 11;
                                this.listState = 1;
                                return;
                            }
                            break;
                    }
                    return;
                } else {
                    switch (keyCode) {
                        case -7:
                            this.debugDraw = true;
                            return;
                        case -3:
                        case Canvas.KEY_NUM4:
                            if (this.blinkOn == true) {
                                this.cursorPos--;
                                // cursorPos never drops below pieceIndex, so entries before it
                                // cannot be picked again.
                                if (this.cursorPos < pieceIndex) {
                                    this.cursorPos = pieceIndex;
                                }
                            } else {
                                // Without the spell-2 cursor, left starts scrolling until the key
                                // is released.
                                this.leftHeld = true;
                            }
                            return;
                        case -6:
                            if (gameMode == 3) {
                                // Leaving the level stops the background animation and resets the
                                // select screen before the slot's play images are swapped for the
                                // select images.
                                hasLoaded = (0) != 0;
                                animFrame = 0;
                                choiceIndex = 0;
                                levelBarOffset = 0;
                                if (currentSlot == 0) {
                                    unloadImages(8);
                                    loadImages(6);
                                } else if (currentSlot == 1) {
                                    unloadImages(9);
                                    loadImages(6);
                                } else if (currentSlot == 2) {
                                    unloadImages(10);
                                    loadImages(6);
                                }
                                currentStage = 0;
                            } else if (gameMode == 5) {
                                unloadImages(8);
                                loadImages(3);
                                currentSlot = 0;
                                dialogState = 7;
                                transitioning = true;
                                transitionType = 2;
                                setTransition(
                                        this.backgroundImage2,
                                        -240,
                                        Gfx.layout[2][0][1],
                                        (byte) 0);
                            } else if (gameMode == 12) {
                                gameMode = 11;
                                this.listState = 1;
                            }
                            // releaseBuffers runs for every gameMode, including those with no branch
                            // above.
                            releaseBuffers();
                            return;
                        case -5:
                        case Canvas.KEY_NUM5:
                            // Once roundLost is set, confirm presses are ignored.
                            if (this.roundLost != true) {
                                if (this.blinkOn) {
                                    // When confirmPending is set, this press commits: pieceIndex
                                    // advances, cells[0] joins the physics world and the timer
                                    // starts. Without it, the press below only builds dialog lines
                                    // and cells for cursorPos.
                                    if (this.confirmPending) {
                                        this.pieceIndex++;
                                        physics.removeBody(this.selectedBody);
                                        Body bodyA = this.cells[0];
                                        physics.add(bodyA);
                                        physics.removeBody(bodyA);
                                        this.blinkOn = (0) != 0;
                                        this.confirmPending = false;
                                        timerRunning = true;
                                        finishTime = System.currentTimeMillis();
                                        return;
                                    }

                                    // Without confirmPending, fire removes the chosen mover's row
                                    // and Body from the queue, takes the current mover out of the
                                    // world and re-adds cells[pieceIndex]; that is the same mover
                                    // unless cursorPos was pieceIndex.
                                    Gfx.movers = removeRow(this.cursorPos);
                                    this.cells = removeCell(this.cursorPos);
                                    physics.removeBody(this.selectedBody);
                                    selectCurrentCell();
                                    this.blinkOn = (0) != 0;
                                    return;
                                }

                                if (this.flashing == false) {
                                    // This runs only while pieceIndex is below cells.length, and
                                    // cells must already be built. flashing is set even when no
                                    // cells remain, so later presses do nothing until flashing is
                                    // cleared.
                                    if ((pieceIndex + 1) <= this.cells.length) {
                                        // One more lane character walks in per release, up to
                                        // four.
                                        if (this.laneCount < 4) {
                                            this.laneCount++;
                                        }
                                        // Every body is unmarked, so the released mover stops
                                        // being the marked one.
                                        for (int i = 0, count = this.physics.bodies.size(); i < count; ++i) {
                                            this.physics.bodies.get(i).marked = false;
                                        }
                                        // Horizontal push scaled by the distance of tiltIndex from 13..14.
                                        if (difficulty == 3) {
                                            // The push is largest, ±65, at tiltIndex 13 and 14 and
                                            // drops by 5 for each step away, to 0 at 0 and 27.
                                            // tiltIndex 10 gives 50 while counting up and -50
                                            // while counting down.
                                            int relX = 0;
                                            if (Gfx.tiltIndex != 13 && Gfx.tiltIndex != 14) {
                                                if (Gfx.tiltIndex < 13) {
                                                    relX = this.running ? (65 - ((13 - Gfx.tiltIndex) * 5)) : (((13 - Gfx.tiltIndex) * 5) - 65);
                                                } else if (Gfx.tiltIndex > 14) {
                                                    relX = this.running ? (65 - ((Gfx.tiltIndex - 14) * 5)) : (((Gfx.tiltIndex - 14) * 5) - 65);
                                                }
                                            } else {
                                                relX = this.running ? 65 : -65;
                                            }
                                            // The push goes to the body at index selectedIndex in the
                                            // physics list, not to selectedBody.
                                            this.physics.bodies.get(selectedIndex).applyForce(new Vec2(relX, 0.0f));
                                        }
                                        // Release: while movers remain, the next one joins on the
                                        // next updateGame through busy2; after the last one the
                                        // countdown starts.
                                        pieceIndex++;
                                        if (pieceIndex != this.cells.length) {
                                            this.busy2 = true;
                                        } else {
                                            timerRunning = true;
                                            finishTime = System.currentTimeMillis();
                                        }
                                    }
                                    this.flashing = true;
                                    return;
                                }
                            }
                            return;
                        case -4:
                        case Canvas.KEY_NUM6:
                            if (this.blinkOn) {
                                n = (Gfx.movers.length) - (this.pieceIndex);
                                this.cursorPos++;
                                // With more than seven lines left after pieceIndex, the cursor
                                // stays in the window pieceIndex..pieceIndex+6. For example,
                                // 20 lines with pieceIndex 3 cap it at 9. Otherwise it stops at
                                // the last line.
                                if (n > 7) {
                                    if (this.cursorPos > this.pieceIndex + 6) {
                                        this.cursorPos = this.pieceIndex + 6;
                                    }
                                } else if (this.cursorPos > Gfx.movers.length - 1) {
                                    this.cursorPos = Gfx.movers.length - 1;
                                }
                            } else {
                                this.rightHeld = true;
                            }
                            return;
                        case Canvas.KEY_POUND:
                            // # switches both debug overlays together.
                            this.dirty = (!this.dirty);
                            this.dialogOpen = (!this.dialogOpen);
                            return;
                        case Canvas.KEY_STAR:
                            if (gameMode == 3) {
                                if (timerRunning) {
                                    // The spell-screen stay is timed only while the countdown
                                    // runs, since otherwise there is nothing to pause.
                                    startTime = System.currentTimeMillis();
                                    this.dirty2 = true;
                                }
                                currentStage = 6;
                                this.dragging = true;
                                this.direction = 2;
                                this.comboTimer = 2;
                                // Slide down to the spell screen: bufferImage starts at 0 and
                                // backImage at -240, both move 60 px per tick, and after four
                                // ticks (-180, -120, -60, 0) the stage becomes 2.
                                setDragTarget(0, 0, 0, -240);
                            }
                            return;
                    }
                    return;
                }
            case 2:
                switch (keyCode) {
                    case -3:
                        // Left and right move the highlight over the four spells.
                        this.spellIndex--;
                        // spellIndex wraps around the four entries 0..3.
                        this.spellIndex = (this.spellIndex >= 0) ? this.spellIndex : 3;
                        return;
                    case -4:
                        this.spellIndex++;
                        this.spellIndex = (this.spellIndex <= 3) ? this.spellIndex : 0;
                        return;
                    case -7:
                        this.currentStage = 1;
                        this.spellIndex = 0;
                        // Add the time spent in this screen to the running total.
                        if (this.dirty2) {
                            this.elapsedTime = System.currentTimeMillis() - this.startTime;
                            this.totalTime += this.elapsedTime;
                            this.dirty2 = false;
                        }
                        return;
                    case -6:
                    case -5:
                        // Entries 0..3 need mana of at least 1, 2, 2 and 3. Below that,
                        // dialogVisible is set. Otherwise each entry's flag picks alreadyCastShown when
                        // set, or castAnimating when not.
                        switch (this.spellIndex) {
                            case 0:
                                if (mana < 1) {
                                    this.dialogVisible = true;
                                    return;
                                }
                                if (this.spell0Cast == false) {
                                    this.castAnimating = true;
                                    return;
                                }
                                this.alreadyCastShown = true;
                                return;
                            case 1:
                                if (mana < 2) {
                                    this.dialogVisible = true;
                                    return;
                                }
                                if (this.spell1Cast == false) {
                                    this.castAnimating = true;
                                    return;
                                }
                                this.alreadyCastShown = true;
                                return;
                            case 2:
                                if (mana < 2) {
                                    this.dialogVisible = true;
                                    return;
                                }
                                if (this.spell2Cast == false) {
                                    this.castAnimating = true;
                                    return;
                                }
                                this.alreadyCastShown = true;
                                return;
                            case 3:
                                if (mana < 3) {
                                    this.dialogVisible = true;
                                    return;
                                }
                                if (this.spell3Cast == false) {
                                    this.castAnimating = true;
                                    return;
                                }
                                this.alreadyCastShown = true;
                                return;
                        }
                        return;
                }
                return;
            case 5:
                switch (keyCode) {
                    case -7:
                        if (currentSlot == 0) {
                            unloadImages(8);
                            loadImages(6);
                        } else if (currentSlot == 1) {
                            unloadImages(9);
                            loadImages(6);
                        } else if (currentSlot == 2) {
                            unloadImages(10);
                            loadImages(6);
                        }
                        // The level is marked with choiceIndex before choiceIndex is reset.
                        // Swapping these steps would mark level 0 instead. mana rises on
                        // every completion, even for a level already marked.
                        mana++;
                        Gfx.levelCleared[currentSlot][choiceIndex] = true;
                        choiceIndex = 0;
                        levelBarOffset = 0;
                        currentStage = 0;
                        return;
                    case -6:
                    case -5:
                        mana++;
                        Gfx.levelCleared[currentSlot][choiceIndex] = true;
                        // Confirm marks the level and moves straight to the next one in the slot.
                        // Level 1 of slot 0 first shows its tutorial, and after the tenth level
                        // the select screen returns.
                        choiceIndex++;
                        if (choiceIndex == 1 && currentSlot == 0) {
                            unloadImages(8);
                            loadImages(16);
                            gameMode = 16;
                            return;
                        }
                        if (choiceIndex <= 9) {
                            // The next level is built in place; the slot's images are already
                            // loaded.
                            resetState();
                            this.currentStage = 1;
                        } else {
                            choiceIndex = 0;
                            levelBarOffset = 0;
                            if (currentSlot == 0) {
                                unloadImages(8);
                                loadImages(6);
                            } else if (currentSlot == 1) {
                                unloadImages(9);
                                loadImages(6);
                            } else if (currentSlot == 2) {
                                unloadImages(10);
                                loadImages(6);
                            }
                            currentStage = 0;
                        }
                        return;
                }
                return;
        }
    }

    // Handles the last key press for the active screen.
    // Raw key codes: -1..-4 directions, -5 select, -6/-7 soft keys.
    private void handleKeyPress() {
        int n;

        // Screen dispatch. State 0 is the main menu and states 1-4 are list editors built the same
        // way over staticRows, pieceRows, starRows and extraRows. State 5 defers to
        // runStateMachine, and any other state ignores keys.
        switch (dialogState) {

            case 0:
                switch (keyCode) {
                    // -7 leaves the main menu. Image set 1 is loaded and set 3 unloaded,
                    // publishUnlocked is cleared and gameMode becomes 13 before the transition on
                    // backgroundImage starts. Its last argument is 1, where the Complete actions
                    // pass 0.
                    case -7:
                        this.loadImages(1);
                        this.unloadImages(3);
                        publishUnlocked = false;
                        gameMode = 13;
                        transitioning = true;
                        transitionType = 2;
                        this.setTransition(
                                this.backgroundImage,
                                -240,
                                Gfx.layout[0][0][1],
                                (byte)1
                        );
                        return;
                    case -6:
                    case -5:
                        // Each editor menu entry stores action 9 to 14, which selectStage turns
                        // into handleMenuAction 8 to 13 after the blink.
                        switch (this.menuIndex) {
                            case 0:
                                animating = true;
                                animFrame3 = 9;
                                return;
                            case 1:
                                animating = true;
                                animFrame3 = 10;
                                return;
                            case 2:
                                animating = true;
                                animFrame3 = 11;
                                return;
                            case 3:
                                animating = true;
                                animFrame3 = 12;
                                return;
                            case 4:
                                animating = true;
                                animFrame3 = 13;
                                return;
                            case 5:
                                animating = true;
                                animFrame3 = 14;
                                return;
                        }
                        return;
                    case -2:
                        // Adding 6 before the remainder keeps it non-negative; six entries wrap.
                        this.menuIndex = (this.menuIndex + 1 + 6) % 6;
                        return;
                    case -1:
                        // (0 - 1 + 6) % 6 turns entry 0 into 5.
                        this.menuIndex = (this.menuIndex - 1 + 6) % 6;
                        return;
                }
                break;

            case 1:
                if (this.actionMenuOpen) {
                    switch (keyCode) {
                        case -5:
                            switch (actionIndex) {
                                case 0:
                                    int count;
                                    // Add is refused once the list holds 9 entries; the action
                                    // menu still closes.
                                    if ((count = this.staticRows.count) < 9) {
                                        this.initItemList(1);
                                        ++count;
                                        // Once the list holds more entries than fit on screen,
                                        // each Add moves the window start down by one entry and
                                        // leaves selectedRow as is. With columns = 4, the fifth
                                        // Add moves extraOffset from 0 to 1.
                                        if (count > columns) extraOffset++;
                                    }
                                    this.actionMenuOpen = false;
                                    this.fieldIndex = 0;
                                    break;

                                case 1:
                                    if ((count = this.staticRows.count) == 0) {
                                        this.actionMenuOpen = false;
                                        this.fieldSelected = false;
                                        break;
                                    }
                                    // The entry removed is the selected one. selectedRow is its
                                    // row on screen and extraOffset is the first entry shown, so
                                    // their sum is its list index.
                                    this.staticRows.removeAt(selectedRow + extraOffset);
                                    --count;
                                    // After a removal the window is pulled back one entry while it
                                    // is scrolled, so the visible rows stay filled and the
                                    // highlighted row keeps its place on screen. Only an
                                    // unscrolled list clamps the highlighted row to the new last
                                    // entry. Example: with 3 entries, row 2 selected and no
                                    // scroll, entry 2 is removed, count becomes 2 and selectedRow
                                    // drops to 1.
                                    if (extraOffset > 0) {
                                        extraOffset--;
                                    } else if (selectedRow >= count - 1) {
                                        selectedRow = count - 1;
                                    }
                                    // With the last entry gone count is 0, so if extraOffset was
                                    // already 0 the clamp above has just set selectedRow to -1.
                                    // This puts it back to 0, so the next Add and the index
                                    // selectedRow + extraOffset start from a valid row.
                                    if (count == 0) selectedRow = 0;
                                    this.actionMenuOpen = false;
                                    this.fieldSelected = false;
                                    break;

                                case 2:
                                    this.actionMenuOpen = false;
                                    // Complete resets the editor cursor and slides back to the
                                    // editor menu.
                                    this.fieldSelected = false;
                                    this.editing = false;
                                    this.selectedRow = 0;
                                    this.fieldIndex = 0;
                                    this.extraOffset = 0;
                                    this.pictureIndex = 0;
                                    dialogState = 7;
                                    transitioning = true;
                                    transitionType = 2;
                                    this.setTransition(
                                            backgroundImage2,
                                            -240,
                                            Gfx.layout[2][0][1],
                                            (byte)0
                                    );
                                    break;
                            }
                            this.actionIndex = 0;
                            break;

                        case -2:
                            n = actionLabels.length;
                            // root wraps over the three actions, so the order of actionLabels must
                            // match root cases 0-2.
                            this.actionIndex = (this.actionIndex + 1 + n) % n;
                            break;

                        case -1:
                            n = actionLabels.length;
                            this.actionIndex = (this.actionIndex - 1 + n) % n;
                            break;
                    }
                    return;
                }

                switch (keyCode) {
                    // The right soft key opens the action menu and leaves any field choice or
                    // numeric entry.
                    case -7:
                        this.fieldSelected = false;
                        this.numberEntry = false;
                        this.downHeld = false;
                        this.actionMenuOpen = true;
                        return;

                    case -5:
                        // Fields 2 to 5 are numbers typed into inputBuffer; fields 0, 1 and 6 are
                        // chosen by cycling with up and down once selected.
                        if (this.fieldIndex >= 2 && this.fieldIndex != 6) {
                            this.numberEntry = true;
                            // The buffer starts with the field's current value, so typing extends
                            // it.
                            this.loadCellText(selectedRow + extraOffset, this.fieldIndex, 1);
                            this.downHeld = true;
                            blinkCounter = 0;
                            return;
                        }
                        this.fieldSelected = true;
                        return;

                    case -4:
                        // Field movement is ignored while editing is set, which happens when #
                        // empties the numeric buffer. A digit must be typed before -4 or -3 can
                        // move the cursor off the field.
                        if (!this.editing) {
                            this.fieldSelected = false;
                            this.numberEntry = false;
                            this.downHeld = false;
                            this.fieldIndex = (this.fieldIndex + 1 + 7) % 7;
                            // Field 3 is skipped in both directions while the flag cycle position
                            // is 1. selRow is the position chosen on field 0 in this canvas, so
                            // the skip follows the last flag chosen here, not the value stored in
                            // the entry. From field 2 with selRow 1, -4 lands on field 4.
                            if (this.fieldIndex == 3 && this.selRow == 1) {
                                this.fieldIndex = (this.fieldIndex + 1 + 7) % 7;
                                return;
                            }
                            return;
                        }
                        return;

                    case -3:
                        if (!this.editing) {
                            this.fieldSelected = false;
                            this.numberEntry = false;
                            this.downHeld = false;
                            this.fieldIndex = (this.fieldIndex - 1 + 7) % 7;
                            if (this.fieldIndex == 3 && this.selRow == 1) {
                                this.fieldIndex = (this.fieldIndex - 1 + 7) % 7;
                                return;
                            }
                            return;
                        }
                        return;

                    case -2:
                        // With a field selected, up and down cycle its value instead of moving
                        // between rows.
                        if (this.fieldSelected) {
                            switch (this.fieldIndex) {
                                case 0:
                                    this.selRow = (this.selRow + 1 + 3) % 3;
                                    // Field 0 cycles the entry's id over 0..2, which drawItemCell
                                    // draws as box, circle or triangle.
                                    this.setCellValue(1, selectedRow + extraOffset, 0, this.selRow);
                                    return;

                                case 1:
                                    this.dirIndex = (this.dirIndex + 1 + 6) % 6;
                                    // Field 1 steps the angle through angleSteps.
                                    this.setCellValue(1, selectedRow + extraOffset, 1, angleSteps[this.dirIndex]);
                                    return;

                                case 6:
                                    this.pictureIndex = (this.pictureIndex + 1 + 10) % 10;
                                    // Field 6 picks a removal code from altKeyMap.
                                    this.setCellValue(1, selectedRow + extraOffset, 6, altKeyMap[this.pictureIndex]);
                                    return;
                            }
                            return;
                        }
                        if (this.numberEntry) {
                            return;
                        }
                        // On the last visible row, down scrolls instead, stopping once the last
                        // entry is visible: with 9 entries and 7 rows extraOffset stops at 2.
                        n = this.staticRows.count;
                        if (selectedRow == this.columns - 1) {
                            if (n > this.columns) {
                                ++extraOffset;
                                if (extraOffset >= n - this.columns) {
                                    extraOffset = n - this.columns;
                                }
                            }
                        } else if (selectedRow < n - 1) {
                            ++selectedRow;
                        }
                        // A row change resets the field and the cycle indexes, so the next cycle
                        // starts from index 0 whatever the entry holds.
                        this.fieldIndex = 0;
                        this.selRow = 0;
                        this.dirIndex = 0;
                        this.pictureIndex = 0;
                        return;

                    case -1:
                        if (this.fieldSelected) {
                            switch (this.fieldIndex) {
                                case 0:
                                    this.selRow = (this.selRow - 1 + 3) % 3;
                                    this.setCellValue(1, selectedRow + extraOffset, 0, this.selRow);
                                    return;

                                case 1:
                                    this.dirIndex = (this.dirIndex - 1 + 6) % 6;
                                    this.setCellValue(1, selectedRow + extraOffset, 1, angleSteps[this.dirIndex]);
                                    return;

                                case 6:
                                    this.pictureIndex = (this.pictureIndex - 1 + 10) % 10;
                                    this.setCellValue(1, selectedRow + extraOffset, 6, altKeyMap[this.pictureIndex]);
                                    return;
                            }
                            return;
                        }
                        if (this.numberEntry) {
                            return;
                        }
                        // Moving to the previous entry scrolls the window back first and only then
                        // moves the highlight. Either way the selected index selectedRow +
                        // extraOffset drops by one. At entry 0 nothing changes.
                        if (extraOffset > 0) {
                            extraOffset--;
                        } else if (selectedRow > 0) {
                            selectedRow--;
                        }
                        this.fieldIndex = 0;
                        this.selRow = 0;
                        this.dirIndex = 0;
                        this.pictureIndex = 0;
                        return;

                    // # removes the last typed digit, like the digits only while numeric entry
                    // is open, so a buffer left from another field is never written here.
                    case Canvas.KEY_POUND:
                        if (!numberEntry || inputBuffer.length() == 0) return;
                        inputBuffer.delete(inputBuffer.length() - 1, inputBuffer.length());
                        // When # empties the buffer the field is not rewritten, so it keeps the
                        // value last written to it. editing then holds the cursor on this field
                        // until a digit is typed.
                        if (inputBuffer.length() == 0) {
                            editing = true;
                            return;
                        }
                        break;

                    case Canvas.KEY_NUM0:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("0");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM1:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("1");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM2:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("2");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM3:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("3");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM4:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("4");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM5:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("5");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM6:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("6");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM7:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("7");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM8:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("8");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM9:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("9");
                            else return;
                        } else return;
                        break;

                    default:
                        return;
                }

                // Each accepted key writes the buffer back at once, so the entry shows the value
                // as it is typed; the buffer is never empty here, because # returns when it
                // empties it.
                setCellValue(1, selectedRow + extraOffset, fieldIndex, parseAndFlagZero(inputBuffer));
                return;

            case 2:
                // Same menu handling as screen 1, applied to pieceRows.
                if (this.actionMenuOpen) {
                    switch (keyCode) {
                        case -5:
                            switch (actionIndex) {
                                case 0:
                                    int count;
                                    if ((count = this.pieceRows.count) < 9) {
                                        this.initItemList(2);
                                        ++count;
                                        if (count > columns) extraOffset++;
                                    }
                                    this.actionMenuOpen = false;
                                    this.fieldIndex = 0;
                                    break;

                                case 1:
                                    if ((count = this.pieceRows.count) == 0) {
                                        this.actionMenuOpen = false;
                                        this.fieldSelected = false;
                                        break;
                                    }
                                    this.pieceRows.removeAt(selectedRow + extraOffset);
                                    --count;
                                    if (extraOffset > 0) {
                                        extraOffset--;
                                    } else if (selectedRow >= count - 1) {
                                        selectedRow = count - 1;
                                    }
                                    if (count == 0) selectedRow = 0;
                                    this.actionMenuOpen = false;
                                    this.fieldSelected = false;
                                    break;

                                case 2:
                                    this.actionMenuOpen = false;
                                    this.fieldSelected = false;
                                    this.editing = false;
                                    this.selectedRow = 0;
                                    this.fieldIndex = 0;
                                    this.extraOffset = 0;
                                    this.pictureIndex = 0;
                                    dialogState = 7;
                                    transitioning = true;
                                    transitionType = 2;
                                    this.setTransition(
                                            backgroundImage2,
                                            -240,
                                            Gfx.layout[2][0][1],
                                            (byte)0
                                    );
                                    break;
                            }
                            this.actionIndex = 0;
                            break;

                        case -2:
                            n = actionLabels.length;
                            this.actionIndex = (this.actionIndex + 1 + n) % n;
                            break;

                        case -1:
                            n = actionLabels.length;
                            this.actionIndex = (this.actionIndex - 1 + n) % n;
                            break;
                    }
                    return;
                }

                switch (keyCode) {
                    case -7:
                        this.fieldSelected = false;
                        this.numberEntry = false;
                        this.downHeld = false;
                        this.actionMenuOpen = true;
                        return;

                    case -5:
                        // Fields 0 and 1 are chosen by cycling; fields 2 to 4 are typed.
                        if (this.fieldIndex < 2) {
                            this.fieldSelected = true;
                            return;
                        }
                        this.numberEntry = true;
                        this.loadCellText(selectedRow + extraOffset, this.fieldIndex, 2);
                        this.downHeld = true;
                        blinkCounter = 0;
                        return;

                    case -4:
                        if (!this.editing) {
                            this.fieldSelected = false;
                            this.numberEntry = false;
                            this.downHeld = false;
                            // Screen 2 entries have five fields (0-4). The field 3 skip on flag
                            // position 1 applies here too, so with selRow 1, -4 from field 2
                            // lands on field 4.
                            this.fieldIndex = (this.fieldIndex + 1 + 5) % 5;
                            if (this.fieldIndex == 3 && this.selRow == 1) {
                                this.fieldIndex = (this.fieldIndex + 1 + 5) % 5;
                                return;
                            }
                            return;
                        }
                        return;

                    case -3:
                        if (!this.editing) {
                            this.fieldSelected = false;
                            this.numberEntry = false;
                            this.downHeld = false;
                            this.fieldIndex = (this.fieldIndex - 1 + 5) % 5;
                            if (this.fieldIndex == 3 && this.selRow == 1) {
                                this.fieldIndex = (this.fieldIndex - 1 + 5) % 5;
                                return;
                            }
                            return;
                        }
                        return;

                    case -2:
                        if (this.fieldSelected) {
                            switch (this.fieldIndex) {
                                case 0:
                                    this.selRow = (this.selRow + 1 + 3) % 3;
                                    this.setCellValue(2, selectedRow + extraOffset, 0, this.selRow);
                                    return;

                                case 1:
                                    this.dirIndex = (this.dirIndex + 1 + 6) % 6;
                                    this.setCellValue(2, selectedRow + extraOffset, 1, angleSteps[this.dirIndex]);
                                    return;
                            }
                            return;
                        }
                        if (this.numberEntry) {
                            return;
                        }
                        n = this.pieceRows.count;
                        if (selectedRow == this.columns - 1) {
                            if (n > this.columns) {
                                ++extraOffset;
                                if (extraOffset >= n - this.columns) {
                                    extraOffset = n - this.columns;
                                }
                            }
                        } else if (selectedRow < n - 1) {
                            ++selectedRow;
                        }
                        this.fieldIndex = 0;
                        this.selRow = 0;
                        this.dirIndex = 0;
                        return;

                    case -1:
                        if (this.fieldSelected) {
                            switch (this.fieldIndex) {
                                case 0:
                                    this.selRow = (this.selRow - 1 + 3) % 3;
                                    this.setCellValue(2, selectedRow + extraOffset, 0, this.selRow);
                                    return;

                                case 1:
                                    this.dirIndex = (this.dirIndex - 1 + 6) % 6;
                                    this.setCellValue(2, selectedRow + extraOffset, 1, angleSteps[this.dirIndex]);
                                    return;
                            }
                            return;
                        }
                        if (this.numberEntry) {
                            return;
                        }
                        if (extraOffset > 0) {
                            extraOffset--;
                        } else if (selectedRow > 0) {
                            selectedRow--;
                        }
                        this.fieldIndex = 0;
                        this.selRow = 0;
                        this.dirIndex = 0;
                        return;

                    case Canvas.KEY_POUND:
                        if (!numberEntry || inputBuffer.length() == 0) return;
                        inputBuffer.delete(inputBuffer.length() - 1, inputBuffer.length());
                        if (inputBuffer.length() == 0) {
                            editing = true;
                            return;
                        }
                        break;

                    case Canvas.KEY_NUM0:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("0");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM1:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("1");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM2:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("2");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM3:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("3");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM4:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("4");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM5:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("5");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM6:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("6");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM7:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("7");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM8:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("8");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM9:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("9");
                            else return;
                        } else return;
                        break;

                    default:
                        return;
                }

                // Same rewrite rule as screen 1, for the selected entry of pieceRows.
                setCellValue(2, selectedRow + extraOffset, fieldIndex, parseAndFlagZero(inputBuffer));
                return;

            case 3:
                // Same menu handling as screen 1, applied to starRows.
                if (actionMenuOpen) {
                    switch (keyCode) {
                        case -5:
                            switch (actionIndex) {
                                case 0:
                                    int count;
                                    if ((count = this.starRows.count) < 9) {
                                        this.initItemList(3);
                                        ++count;
                                        if (count > columns) extraOffset++;
                                    }
                                    actionMenuOpen = false;
                                    fieldIndex = 0;
                                    break;

                                case 1:
                                    if ((count = this.starRows.count) == 0) {
                                        actionMenuOpen = false;
                                        fieldSelected = false;
                                        break;
                                    }
                                    this.starRows.removeAt(selectedRow + extraOffset);
                                    --count;
                                    if (extraOffset > 0) {
                                        extraOffset--;
                                    } else if (selectedRow >= count - 1) {
                                        selectedRow = count - 1;
                                    }
                                    if (count == 0) selectedRow = 0;
                                    actionMenuOpen = false;
                                    fieldSelected = false;
                                    break;

                                case 2:
                                    actionMenuOpen = false;
                                    fieldSelected = false;
                                    editing = false;
                                    selectedRow = 0;
                                    fieldIndex = 0;
                                    extraOffset = 0;
                                    pictureIndex = 0;
                                    dialogState = 7;
                                    transitioning = true;
                                    transitionType = 2;
                                    this.setTransition(
                                            backgroundImage2,
                                            -240,
                                            Gfx.layout[2][0][1],
                                            (byte)0
                                    );
                                    break;
                            }
                            this.actionIndex = 0;
                            break;

                        case -2:
                            n = actionLabels.length;
                            this.actionIndex = (this.actionIndex + 1 + n) % n;
                            break;

                        case -1:
                            n = actionLabels.length;
                            this.actionIndex = (this.actionIndex - 1 + n) % n;
                            break;
                    }
                    return;
                }

                switch (keyCode) {
                    case -7:
                        this.fieldSelected = false;
                        this.numberEntry = false;
                        this.downHeld = false;
                        this.actionMenuOpen = true;
                        return;

                    case -5:
                        // Fields 0 (kind) and 3 (code) cycle; fields 1 and 2, the position, are
                        // typed.
                        if (this.fieldIndex != 0 && this.fieldIndex != 3) {
                            this.numberEntry = true;
                            this.loadCellText(selectedRow + extraOffset, this.fieldIndex, 3);
                            this.downHeld = true;
                            blinkCounter = 0;
                            return;
                        }
                        this.fieldSelected = true;
                        return;

                    case -4:
                        if (!this.editing) {
                            this.fieldSelected = false;
                            this.numberEntry = false;
                            this.downHeld = false;
                            // Screen 3 entries have four fields and skip none.
                            this.fieldIndex = (this.fieldIndex + 1 + 4) % 4;
                            return;
                        }
                        return;

                    case -3:
                        if (!this.editing) {
                            this.fieldSelected = false;
                            this.numberEntry = false;
                            this.downHeld = false;
                            this.fieldIndex = (this.fieldIndex - 1 + 4) % 4;
                            return;
                        }
                        return;

                    case -2:
                        if (this.fieldSelected) {
                            switch (this.fieldIndex) {
                                case 0:
                                    // Kind 0 or 1; it also chooses the table field 3 cycles
                                    // through.
                                    this.typeIndex = (this.typeIndex + 1 + 2) % 2;
                                    this.setCellValue(3, selectedRow + extraOffset, 0, this.typeIndex);
                                    return;

                                case 3:
                                    this.pictureIndex = (this.pictureIndex + 1 + 10) % 10;
                                    if (this.typeIndex == 0) {
                                        // Kind 0 takes codes from primaryValues and kind 1 from
                                        // altKeyMap, so a star either adds bodies or removes them
                                        // when hit.
                                        this.setCellValue(3, selectedRow + extraOffset, 3, primaryValues[this.pictureIndex]);
                                        return;
                                    }
                                    this.setCellValue(3, selectedRow + extraOffset, 3, altKeyMap[this.pictureIndex]);
                                    return;
                            }
                            return;
                        }
                        if (this.numberEntry) {
                            return;
                        }
                        n = this.starRows.count;
                        if (selectedRow == this.columns - 1) {
                            if (n > this.columns) {
                                ++extraOffset;
                                if (extraOffset >= n - this.columns) {
                                    extraOffset = n - this.columns;
                                }
                            }
                        } else if (selectedRow < n - 1) {
                            ++selectedRow;
                        }
                        // typeIndex resets with the row, so field 3 then uses primaryValues until
                        // field 0 is cycled again.
                        this.fieldIndex = 0;
                        this.typeIndex = 0;
                        this.pictureIndex = 0;
                        return;

                    case -1:
                        if (this.fieldSelected) {
                            switch (this.fieldIndex) {
                                case 0:
                                    this.typeIndex = (this.typeIndex - 1 + 2) % 2;
                                    this.setCellValue(3, selectedRow + extraOffset, 0, this.typeIndex);
                                    return;

                                case 3:
                                    this.pictureIndex = (this.pictureIndex - 1 + 10) % 10;
                                    if (this.typeIndex == 0) {
                                        this.setCellValue(3, selectedRow + extraOffset, 3, primaryValues[this.pictureIndex]);
                                        return;
                                    }
                                    this.setCellValue(3, selectedRow + extraOffset, 3, altKeyMap[this.pictureIndex]);
                                    return;
                            }
                            return;
                        }
                        if (this.numberEntry) {
                            return;
                        }
                        if (extraOffset > 0) {
                            extraOffset--;
                        } else if (selectedRow > 0) {
                            selectedRow--;
                        }
                        this.fieldIndex = 0;
                        this.typeIndex = 0;
                        this.pictureIndex = 0;
                        return;

                    case Canvas.KEY_POUND:
                        if (!numberEntry || inputBuffer.length() == 0) return;
                        inputBuffer.delete(inputBuffer.length() - 1, inputBuffer.length());
                        if (inputBuffer.length() == 0) {
                            editing = true;
                            return;
                        }
                        break;

                    case Canvas.KEY_NUM0:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("0");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM1:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("1");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM2:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("2");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM3:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("3");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM4:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("4");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM5:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("5");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM6:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("6");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM7:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("7");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM8:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("8");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM9:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("9");
                            else return;
                        } else return;
                        break;

                    default:
                        return;
                }

                setCellValue(3, selectedRow + extraOffset, fieldIndex, parseAndFlagZero(inputBuffer));
                return;

            case 4:
                // Same menu handling as screen 1, applied to extraRows.
                if (actionMenuOpen) {
                    switch (keyCode) {
                        case -5:
                            switch (actionIndex) {
                                case 0:
                                    int count;
                                    if ((count = this.extraRows.count) < 9) {
                                        this.initItemList(4);
                                        ++count;
                                        if (count > columns) extraOffset++;
                                    }
                                    actionMenuOpen = false;
                                    fieldIndex = 0;
                                    break;

                                case 1:
                                    if ((count = this.extraRows.count) == 0) {
                                        actionMenuOpen = false;
                                        fieldSelected = false;
                                        break;
                                    }
                                    this.extraRows.removeAt(selectedRow + extraOffset);
                                    --count;
                                    if (extraOffset > 0) {
                                        extraOffset--;
                                    } else if (selectedRow >= count - 1) {
                                        selectedRow = count - 1;
                                    }
                                    if (count == 0) selectedRow = 0;
                                    actionMenuOpen = false;
                                    fieldSelected = false;
                                    break;

                                case 2:
                                    actionMenuOpen = false;
                                    fieldSelected = false;
                                    editing = false;
                                    selectedRow = 0;
                                    fieldIndex = 0;
                                    extraOffset = 0;
                                    dialogState = 7;
                                    transitioning = true;
                                    transitionType = 2;
                                    this.setTransition(
                                            backgroundImage2,
                                            -240,
                                            Gfx.layout[2][0][1],
                                            (byte)0
                                    );
                                    break;
                            }
                            this.actionIndex = 0;
                            break;

                        case -2:
                            n = actionLabels.length;
                            this.actionIndex = (this.actionIndex + 1 + n) % n;
                            break;

                        case -1:
                            n = actionLabels.length;
                            this.actionIndex = (this.actionIndex - 1 + n) % n;
                            break;
                    }
                    return;
                }

                switch (keyCode) {
                    case -7:
                        this.fieldSelected = false;
                        this.numberEntry = false;
                        this.downHeld = false;
                        this.actionMenuOpen = true;
                        return;

                    case -5:
                        if (this.fieldIndex >= 2 && this.fieldIndex != 6) {
                            this.numberEntry = true;
                            this.loadCellText(selectedRow + extraOffset, this.fieldIndex, 4);
                            this.downHeld = true;
                            blinkCounter = 0;
                            return;
                        }
                        this.fieldSelected = true;
                        return;

                    case -4:
                        if (!this.editing) {
                            this.fieldSelected = false;
                            this.numberEntry = false;
                            this.downHeld = false;
                            this.fieldIndex = (this.fieldIndex + 1 + 7) % 7;
                            if (this.fieldIndex == 3 && this.selRow == 1) {
                                this.fieldIndex = (this.fieldIndex + 1 + 7) % 7;
                                return;
                            }
                            return;
                        }
                        return;

                    case -3:
                        if (!this.editing) {
                            this.fieldSelected = false;
                            this.numberEntry = false;
                            this.downHeld = false;
                            this.fieldIndex = (this.fieldIndex - 1 + 7) % 7;
                            if (this.fieldIndex == 3 && this.selRow == 1) {
                                this.fieldIndex = (this.fieldIndex - 1 + 7) % 7;
                                return;
                            }
                            return;
                        }
                        return;

                    case -2:
                        if (this.fieldSelected) {
                            switch (this.fieldIndex) {
                                case 0:
                                    this.selRow = (this.selRow + 1 + 3) % 3;
                                    this.setCellValue(4, selectedRow + extraOffset, 0, this.selRow);
                                    return;

                                case 1:
                                    this.dirIndex = (this.dirIndex + 1 + 6) % 6;
                                    this.setCellValue(4, selectedRow + extraOffset, 1, angleSteps[this.dirIndex]);
                                    return;

                                case 6:
                                    this.pictureIndex = (this.pictureIndex + 1 + 10) % 10;
                                    // Screen 4's field 6 takes primaryValues, the adding codes,
                                    // where screen 1 uses altKeyMap.
                                    this.setCellValue(4, selectedRow + extraOffset, 6, primaryValues[this.pictureIndex]);
                                    return;
                            }
                            return;
                        }
                        if (this.numberEntry) {
                            return;
                        }
                        n = this.extraRows.count;
                        if (selectedRow == this.columns - 1) {
                            if (n > this.columns) {
                                ++extraOffset;
                                if (extraOffset >= n - this.columns) {
                                    extraOffset = n - this.columns;
                                }
                            }
                        } else if (selectedRow < n - 1) {
                            ++selectedRow;
                        }
                        this.fieldIndex = 0;
                        this.selRow = 0;
                        this.dirIndex = 0;
                        this.pictureIndex = 0;
                        return;

                    case -1:
                        if (this.fieldSelected) {
                            switch (this.fieldIndex) {
                                case 0:
                                    this.selRow = (this.selRow - 1 + 3) % 3;
                                    this.setCellValue(4, selectedRow + extraOffset, 0, this.selRow);
                                    return;

                                case 1:
                                    this.dirIndex = (this.dirIndex - 1 + 6) % 6;
                                    this.setCellValue(4, selectedRow + extraOffset, 1, angleSteps[this.dirIndex]);
                                    return;

                                case 6:
                                    this.pictureIndex = (this.pictureIndex - 1 + 10) % 10;
                                    this.setCellValue(4, selectedRow + extraOffset, 6, primaryValues[this.pictureIndex]);
                                    return;
                            }
                            return;
                        }
                        if (this.numberEntry) {
                            return;
                        }
                        if (extraOffset > 0) {
                            extraOffset--;
                        } else if (selectedRow > 0) {
                            selectedRow--;
                        }
                        this.fieldIndex = 0;
                        this.selRow = 0;
                        this.dirIndex = 0;
                        this.pictureIndex = 0;
                        return;

                    case Canvas.KEY_POUND:
                        if (!numberEntry || inputBuffer.length() == 0) return;
                        inputBuffer.delete(inputBuffer.length() - 1, inputBuffer.length());
                        if (inputBuffer.length() == 0) {
                            editing = true;
                            return;
                        }
                        break;

                    case Canvas.KEY_NUM0:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("0");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM1:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("1");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM2:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("2");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM3:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("3");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM4:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("4");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM5:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("5");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM6:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("6");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM7:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("7");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM8:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("8");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM9:
                        if (numberEntry) {
                            if (editing) editing = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("9");
                            else return;
                        } else return;
                        break;

                    default:
                        return;
                }

                setCellValue(4, selectedRow + extraOffset, fieldIndex, parseAndFlagZero(inputBuffer));
                return;

            case 5:
                // Test play of the edited level uses the play key handler.
                runStateMachine();
                break;

            default:
                break;
        }
    }

    /**
     * Handles keys on the online stage screens, selected by onlineScreen.
     */
    private void handleStageKeys() {
        // onlineScreen 0 and 1 pick search options, 2 is the downloaded list and 4 is a chosen
        // stage; other values ignore keys here.
        switch (onlineScreen) {
            case 0:
                switch (keyCode) {
                    // The right soft key slides back to the main menu.
                    case -7:
                        loadImages(1);
                        unloadImages(4);
                        gameMode = 13;
                        transitioning = true;
                        transitionType = 2;
                        setTransition(backgroundImage, -240, Gfx.layout[0][0][1], (byte)1);
                        break;
                    case -6:
                    case -5:
                        // Confirm blinks, then action 7 (handleMenuAction 6) slides on to the sort
                        // menu.
                        animating = true;
                        animFrame3 = 7;
                        break;
                    case -2:
                        categoryId = (categoryId + 1 + 2) % 2;
                        break;
                    case -1:
                        categoryId = (categoryId - 1 + 2) % 2;
                        break;
                }
                break;
            case 1:
                switch (keyCode) {
                    case -7:
                        // The right soft key slides back to the category menu.
                        onlineScreen = 5;
                        transitioning = true;
                        transitionType = 2;
                        setTransition(backIcon, -240, Gfx.layout[3][0][1], (byte)0);
                        break;
                    case -6:
                    case -5:
                        animating = true;
                        // Confirm blinks, then action 8 (handleMenuAction 7) sends the search.
                        animFrame3 = 8;
                        break;
                    case -2:
                        frameCount = (frameCount + 1 + 3) % 3;
                        break;
                    case -1:
                        frameCount = (frameCount - 1 + 3) % 3;
                        break;
                }
                break;
            case 2:
                switch (keyCode) {
                    case -7:
                        // Back to the sort menu; the results are dropped and fetched again by the
                        // next search.
                        onlineScreen = 1;
                        firstRow = 0;
                        highlightIndex = 0;
                        fromNames = null;
                        stageIds = null;
                        authors = null;
                        break;
                    case -6:
                    case -5:
                        // Requests the chosen stage by its id with an HttpTask of code 3 and shows
                        // its detail.
                        String url = "http://levels.example" + stageIds[firstRow + highlightIndex];
                        new HttpTask(url, 3);
                        currentTitle = fromNames[firstRow + highlightIndex];
                        currentAuthor = authors[firstRow + highlightIndex];
                        onlineScreen = 4;
                        break;
                    case -4:
                        // Paging right puts the highlight back on the first visible row.
                        highlightIndex = 0;
                        // A whole page is skipped only if the new first entry exists: with 20
                        // entries firstRow goes 0, 9, 18 and then stays.
                        if (firstRow <= itemCount - maxLevel - 1)
                            firstRow += maxLevel;
                        break;
                    case -3:
                        highlightIndex = 0;
                        // Paging left goes back a page, or to the start when less than a page lies
                        // before.
                        if (firstRow >= maxLevel) {
                            firstRow -= maxLevel;
                        } else {
                            firstRow = 0;
                        }
                        break;
                    case -2:
                        // firstRow is the absolute index of the first visible entry, not a page
                        // number; firstRow + highlightIndex is the chosen entry. On the last visible
                        // row the window slides by one entry, up to firstRow = itemCount -
                        // maxLevel; with 20 entries and 9 rows that is 11.
                        if (itemCount > maxLevel) {
                            if (highlightIndex == maxLevel - 1) {
                                if (firstRow < itemCount - maxLevel){
                             
                                    firstRow += 1;
                             
                                }
                            }
                            else if (highlightIndex + firstRow < itemCount - 1) {
                                highlightIndex += 1;
                            }
                        } else {
                            highlightIndex += 1;
                            if (highlightIndex >= itemCount - 1) {
                                highlightIndex = itemCount - 1;
                            }
                        }
                        break;
                    case -1:
                        // Up scrolls the window back first and only then moves the highlight, as
                        // in the editor lists.
                        if (firstRow > 0) {
                            firstRow -= 1;
                        } else if (highlightIndex > 0) {
                            highlightIndex -= 1;
                        }
                        break;
                }
                break;
            case 4:
                switch (keyCode) {
                    case -7:
                        // The right soft key returns to the result list.
                        onlineScreen = 2;
                        break;
                    case -6:
                        // Stores the stage with its metadata, then opens the saved-stage list.
                        saveStore = new MenuController("stageStore", 2);
                        // Uses firstRow + highlightIndex again, so the selection must not change
                        // between choosing the stage in state 2 and saving it here.
                        String meta = currentTitle + "&" + currentAuthor + "&" + currentKey + "&" + stageIds[firstRow + highlightIndex];
                        byte[] metaBytes = meta.getBytes();
                        // record layout: length of the metadata, the metadata, then the level bytes
                        byte[] payload = new byte[levelBytes.length + metaBytes.length + 1];
                        // The metadata length takes one byte, which openSavedStages reads back as
                        // 0 to 255.
                        payload[0] = (byte) metaBytes.length;
                        System.arraycopy(metaBytes, 0, payload, 1, metaBytes.length);
                        System.arraycopy(levelBytes, 0, payload, metaBytes.length + 1, levelBytes.length);
                        saveStore.commit(payload);
                        saveStore.close();
                        openSavedStages();
                        break;
                }
                break;
        }
    }

    /**
     * Fills the saved-stage list from the records of stageStore (each: the length of the meta,
     * the meta title&author&key&id, then the level bytes) and opens it.
     */
    private void openSavedStages() {
        saveStore = new MenuController("stageStore", 2);
        byte[][] records = saveStore.records();
        saveStore.close();
        int n = records.length;
        String[] titles = new String[n];
        String[] names = new String[n];
        levelData = new byte[n][];
        levelKeys = new String[n];
        levelSizes = new int[n];
        for (int i = 0; i < n; i++) {
            // & 0xFF reads the length byte as 0 to 255.
            int metaLength = records[i][0] & 0xFF;
            String meta = new String(records[i], 1, metaLength);
            // Title and author end at the first two '&'; the key runs up to the last '&', so it
            // may hold '&' itself, and the id after it is parsed as a number. For example
            // "T&A&k&1&7" gives key "k&1" and id 7.
            int first = meta.indexOf('&');
            int second = meta.indexOf('&', first + 1);
            int last = meta.lastIndexOf('&');
            titles[i] = meta.substring(0, first);
            names[i] = meta.substring(first + 1, second);
            levelKeys[i] = meta.substring(second + 1, last);
            levelSizes[i] = Integer.parseInt(meta.substring(last + 1));
            levelData[i] = new byte[records[i].length - metaLength - 1];
            System.arraycopy(records[i], metaLength + 1, levelData[i], 0, levelData[i].length);
        }
        fromNames = titles;
        authors = names;
        itemCount = n;
        firstRow = 0;
        highlightIndex = 0;
        // The online images are dropped, because the saved list draws only text.
        unloadImages(4);
        listState = 0;
        gameMode = 11;
    }

    /**
     * Handles keys on the level list and on the actions of the chosen level.
     */
    private void handleListKeys() {
        switch (listState) {
            case 0:
                switch (keyCode) {
                    case -7:
                        // The right soft key slides back to the main menu.
                        loadImages(1);
                        gameMode = 13;
                        transitioning = true;
                        transitionType = 2;
                        setTransition(backgroundImage, -240, Gfx.layout[0][0][1], (byte)1);
                        break;
                    case -6:
                    case -5:
                        // Opens the entry's detail with its stored key text in a fresh text box.
                        currentTitle = fromNames[firstRow + highlightIndex];
                        currentAuthor = authors[firstRow + highlightIndex];
                        currentKey = levelKeys[firstRow + highlightIndex];
                        textBox = new MainMenu(Gfx.font, 11591910, 40, 90, 160, 130);
                        listState = 1;
                        break;
                    // Paging and row moves work as on online screen 2.
                    case -4:
                        highlightIndex = 0;
                        if (firstRow <= itemCount - maxLevel - 1)
                            firstRow += maxLevel;
                        break;
                    case -3:
                        highlightIndex = 0;
                        if (firstRow >= maxLevel) {
                            firstRow -= maxLevel;
                        } else {
                            firstRow = 0;
                        }
                        break;
                    case -2:
                        if (itemCount > maxLevel) {
                            if (highlightIndex == maxLevel - 1) {
                                if (firstRow < itemCount - maxLevel){
                             
                                    firstRow += 1;
                             
                                }
                            }
                            else if (highlightIndex + firstRow < itemCount - 1) {
                                highlightIndex += 1;
                            }
                        } else {
                            highlightIndex += 1;
                            if (highlightIndex >= itemCount - 1) {
                                highlightIndex = itemCount - 1;
                            }
                        }
                        break;
                    case -1:
                        if (firstRow > 0) {
                            firstRow -= 1;
                        } else if (highlightIndex > 0) {
                            highlightIndex -= 1;
                        }
                        break;
                }
                break;
            case 1:
                switch (keyCode) {
                    case -7:
                        listState = 0;
                        // Dropping textBox closes the detail panel opened when the entry was
                        // chosen.
                        textBox = null;
                        break;
                    case -6:
                    case -5:
                        // Plays the stored level: loadLevelData fills the Gfx tables, and mode 12
                        // makes buildLevel use them instead of a level file.
                        loadLevelData(levelData[firstRow + highlightIndex]);
                        gameMode = 12;
                        loadImages(8);
                        loadLevel();
                        break;
                    case -2: {
                        // Votes send the stored id with pointEva 1 for up and 0 for down.
                        String voteUrl = "http://levels.example" + levelSizes[firstRow + highlightIndex] + "&pointEva=" + 1;
                        new HttpTask(voteUrl, 2);
                        break;
                    }
                    case -1: {
                        String voteUrl = "http://levels.example" + levelSizes[firstRow + highlightIndex] + "&pointEva=" + 0;
                        new HttpTask(voteUrl, 2);
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Handles keys on the tutorial: confirm keys turn its three pages.
     */
    private void handleTutorialKeys() {
        switch (keyCode) {
            case -7:
            case -5:
            case 53: // '5'
                // The third confirm ends the tutorial and starts its level in mode 3.
                if (++tutorialPage == 3)
                {
                    // choiceIndex tells which tutorial's images to drop; both load group 8, the
                    // play images of slot 0.
                    switch (choiceIndex) {
                        case 0:
                            unloadImages(15);
                            loadImages(8);
                            gameMode = 3;
                            currentStage = 1;
                            loadLevel();
                            tutorialPage = 0;
                            break;
                        case 1:
                            unloadImages(16);
                            loadImages(8);
                            gameMode = 3;
                            currentStage = 1;
                            loadLevel();
                            tutorialPage = 0;
                            break;
                    }
                    return;
                }
                break;
            // The left soft key skips the rest of the tutorial.
            case -6:
                switch (choiceIndex) {
                    case 0:
                        unloadImages(15);
                        loadImages(8);
                        gameMode = 3;
                        currentStage = 1;
                        loadLevel();
                        tutorialPage = 0;
                        break;
                    case 1:
                        unloadImages(16);
                        loadImages(8);
                        gameMode = 3;
                        currentStage = 1;
                        loadLevel();
                        tutorialPage = 0;
                        break;
                }
                break;
        }
    }

    /**
     * Handles keys on the info screen.
     */
    private void handleInfoKeys() {
        switch (keyCode) {
            case -7:
                loadImages(1);
                unloadImages(7);
                gameMode = 13;
                transitioning = true;
                transitionType = 2;
                setTransition(backgroundImage, -240, Gfx.layout[0][0][1], (byte)1);
                break;
            case -2:
                // Text scrolls for as long as the key is held; keyReleased clears the flag.
                downHeld2 = true;
                break;
            case -1:
                needsStart = true;
                break;
        }
    }

    /**
     * Handles keys on the cursor selection screen.
     */
    private void handleCursorKeys() {
        switch (keyCode) {
            case -7:
                // The right soft key returns to the main menu without a slide.
                unloadImages(5);
                gameMode = 1;
                break;
            case -6:
            case -5:
                // difficulty is 1 to 3, one more than difficultyRow.
                difficulty = difficultyRow + 1;
                difficultyRow = 0;
                // Opens the level select screen of mode 3.
                loadImages(6);
                unloadImages(1);
                unloadImages(5);
                gameMode = 3;
                currentStage = 0;
                break;
            case -2:
                // Pre-increment, then wrap: row 2 goes to 0.
                difficultyRow = ++difficultyRow < 3 ? difficultyRow : 0;
                break;
            case -1:
                difficultyRow = --difficultyRow >= 0 ? difficultyRow : 2;
                break;
        }
    }

    /**
     * Handles keys on the music toggle screen.
     */
    private void handleMusicToggleKeys() {
        switch (keyCode) {
            case -7:
                gameMode = 13;
                transitioning = true;
                transitionType = 1;
                // Slides back to the main menu from the right.
                setTransition(backgroundImage, 240, Gfx.layout[0][0][1], (byte)1);
                break;
            case -6:
            case -5:
                // Confirm toggles the music and starts or stops the player to match.
                musicEnabled = !musicEnabled;
                if (musicEnabled){
                    playMusic();
                 
                }
                else {
                    stopMusic();
                
                }
                break;
        }
    }

    /**
     * While paused, a press only resumes: on the quit screen it quits, otherwise it restarts
     * playback if music is on. When not paused, the key is stored for the next tick.
     */
    public final void keyPressed(int key){
        if(paused){
            paused = false;
            if(gameMode == 31){
                GameMidlet.quitApp();
            }else {
                if(music != null && musicEnabled){
                    try{
                        music.stop();
                        music.start();
                    } catch (MediaException mediaexception){
                        mediaexception.printStackTrace();
                    }
                }
            }
        }else {
            InputHandler.record(key);
            keyCode = key;
        }
    }

    
    /**
     * Releasing left or right, or 4 or 6, stops scrolling.
     */
    private void clearKeyFlags(int key) {
        InputHandler.record(key);
        switch (key) {
            case -4:
            case 54: // '6'
                rightHeld = false;
                break;
            case -3:
            case 52: // '4'
                leftHeld = false;
                break;
        }
    }

    /**
     * Release handling by mode: play and editor test play stop scrolling, the info screen stops
     * scrolling its text.
     */
    public final void keyReleased(int key) {
        InputHandler.record(key);
        switch (gameMode) {
            case 3:
                clearKeyFlags(key);
                break;
            case 17:
                switch (key) {
                    case -2:
                        downHeld2 = false;
                        break;
                    case -1:
                        needsStart = false;
                        break;
                }
                break;
            case 5:
                if (dialogState == 5) {
                    clearKeyFlags(key);
                }
                break;
        }
    }

    /**
     * Runs a confirmed menu action; the codes come from selectStage, usually one lower than the
     * blink action. An exception is printed and leaves the screen as it was.
     */
    private void handleMenuAction(int action) {
        try {
            switch (action)
            {
                case 3:
                    // Editor: loads its images, frees the Gfx frame tables and slides into editor
                    // menu 0 with difficulty fixed at 2.
                    loadImages(3);
                    unloadImages(1);
                    releaseResources(4);
                    gameMode = 5;
                    dialogState = 7;
                    setTransition(backgroundImage2, 240, 39, (byte)0);
                    transitioning = true;
                    transitionType = 1;
                    difficulty = 2;
                    autoMoving = false;
                    break;
                case 4:
                    // Online browser: a slide from x 320 ends on category menu 0.
                    loadImages(4);
                    unloadImages(1);
                    gameMode = 6;
                    firstRow = 0;
                    onlineScreen = 5;
                    setTransition(backIcon, 320, Gfx.layout[3][0][1], (byte)0);
                    transitioning = true;
                    transitionType = 1;
                    break;
                case 0:
                    // Difficulty screen.
                    loadImages(5);
                    gameMode = 18;
                    break;
                case 5:
                    // Music toggle screen.
                    gameMode = 19;
                    break;
                case 6:
                    // Slide on to the sort menu.
                    onlineScreen = 5;
                    transitioning = true;
                    transitionType = 1;
                    setTransition(arrowImage, 240, Gfx.layout[4][0][1], (byte)1);
                    break;
                case 8:
                    // Opens list editor 1; the next three cases open editors 2 to 4.
                    dialogState = 1;
                    break;
                case 9:
                    dialogState = 2;
                    break;
                case 10:
                    dialogState = 3;
                    break;
                case 11:
                    dialogState = 4;
                    break;
                case 12:
                    int dragCount = staticRows.count;
                    int voteCount = pieceRows.count;
                    dialogState = 5;
                    currentStage = 1;
                    // The level loads only when staticRows is not empty and pieceRows holds at
                    // least five items; otherwise only dialogState and currentStage change.
                    if (dragCount != 0 && voteCount >= 5) {
                        unloadImages(3);
                        loadImages(8);
                        // Test play always uses slot 0's play images and background.
                        currentSlot = 0;
                        loadLevel();
                        autoMoving = true;
                    }
                    break;
                case 7:
                    if (!isDemo) {
                        // pointSearch is frameCount + 1, so 1 to 3, and at most 50 results
                        // are requested.
                        String searchUrl = "http://levels.example" + categoryId +
                            "&pointSearch=" + (frameCount + 1) +
                            "&pageSize=" + 50 +
                            "&appId=" + 2;
                        // Screen 2 paints nothing until the request has filled fromNames and
                        // authors.
                        new HttpTask(searchUrl, 0);
                        onlineScreen = 2;
                        textBox = new MainMenu(Gfx.font, 11591910, 40, 90, 160, 130);
                    } else {
                        dialogVisible = true;
                    }
                    break;
                case 14:
                    // Back to the editor menu by a slide.
                    dialogState = 7;
                    setTransition(backgroundImage2, 240, Gfx.layout[2][0][1], (byte)0);
                    transitioning = true;
                    transitionType = 1;
                    break;
                case 15:
                    // save and stopMusic run before gameMode changes and link is called.
                    recordStore.save();
                    stopMusic();
                    gameMode = 32;
                    GameMidlet.instance.link();
                    break;
                case 13:
                    // Until publishUnlocked is set this only raises the dialog flag.
                    if (publishUnlocked) {
                        publishForm = new AboutScreen();
                        GameMidlet.dis.setCurrent(publishForm.screen);
                    } else {
                        dialogVisible = true;
                    }
                    break;
                case 2:
                    loadImages(7);
                    unloadImages(1);
                    // Info screen with the help text in its own panel.
                    textBox = new MainMenu(Gfx.font, 0, 36, 41, 162, 214);
                    textBox.setText("ТОТЕМ (на языке североамериканских индейцев \"оджибве от-отем\", букв. : его род) - в первобытных верованиях - природный объект: животное, растение, неодушевленный предмет, находящийся в родстве с определенной группой людей.");
                    gameMode = 17;
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Reads the level tables; each one is stored as its number of shorts
     * followed by rows of seven shorts. The last two tables are optional.
     */
    private void loadLevelData(byte[] data){
        byteIn = new ByteArrayInputStream(data);
        dataIn = new DataInputStream(byteIn);
        int altSize = 0;
        try {
            // total is the whole data length; it decides whether the optional tables follow.
            int total = dataIn.available();
            int bodySize = readTableSize();
            Gfx.staticBodies = new short[bodySize / 7][7];
            for (int i1 = 0; i1 < Gfx.staticBodies.length; i1++)
            {
                for (int j1 = 0; j1 < 7; j1++){
                    Gfx.staticBodies[i1][j1] = dataIn.readShort();
                }
             
            }
            int lineSize = readTableSize();
            Gfx.movers = new short[lineSize / 7][7];
            for (int l1 = 0; l1 < Gfx.movers.length; l1++)
            {
                for (int k3 = 0; k3 < 7; k3++)
                {
                    Gfx.movers[l1][k3] = dataIn.readShort();
                }
             
            }
            // Bytes left after two tables: total minus their shorts at 2 bytes each and the two
            // 4-byte size ints. With 14 and 21 shorts in 86 bytes, 86 - 28 - 42 - 8 = 8 bytes
            // remain, so a third table is read.
            int remaining1 = total - bodySize * 2 - lineSize * 2 - 8;
            if (remaining1 > 0)
            {
                altSize = readTableSize();
                Gfx.decorations = new short[altSize / 7][7];
                for (int i2 = 0; i2 < Gfx.decorations.length; i2++)
                {
                    for (int l3 = 0; l3 < 7; l3++)
                    {
                        Gfx.decorations[i2][l3] = dataIn.readShort();
                    }
                }
            }
            // The fourth table is read only if bytes remain after the third table and its size
            // int.
            int remaining2 = total - bodySize * 2 - lineSize * 2 - altSize * 2 - 12;
            if (remaining2 > 0)
            {
                int k2 = readTableSize();
                int auxRows = k2 / 7;
                // Rows go into the existing gravityData array, so a table with more rows than it
                // holds is rejected.
                if (auxRows > Gfx.gravityData.length)
                {
                    throw new IOException("aux table size");
                }
                for (int i3 = 0; i3 < auxRows; i3++)
                {
                    for (int j3 = 0; j3 < 7; j3++)
                    {
                        Gfx.gravityData[i3][j3] = dataIn.readShort();
                    }
                 
                }
            }
            if (dataIn != null)
            {
                dataIn.close();
            }
            if (byteIn != null)
            {
                byteIn.close();
            }
        } catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }

    }

    /**
     * Reads a table size and checks that its rows fit in the remaining data.
     */
    private int readTableSize() throws IOException {
        // size counts shorts, and size / 7 rows of 14 bytes must still be available: 21 shorts
        // need 42 bytes.
        int size = dataIn.readInt();
        if (size < 0 || (long) (size / 7) * 14 > dataIn.available()) {
            throw new IOException("table size");
        }
        return size;
    }

    /**
     * Called when the canvas is shown on screen.
     */
    public final void showNotify(){
        gameRunning = true;
    }

    /**
     * Called when the canvas is hidden from screen.
     */
    public final void hideNotify(){
        gameRunning = false;
        // paused makes the next key press resume instead of acting.
        paused = true;
        if(music != null && musicEnabled){
            try{
                music.stop();
            } catch(MediaException mediaexception){
                mediaexception.printStackTrace();
            }
        }
    }

    /**
     * Stops the player if one exists; errors are printed.
     */
    private void stopMusic()
    {
        if(music != null){
            try{
                music.stop();
            } catch(MediaException mediaexception){
                mediaexception.printStackTrace();
            }
        }
    }

    /**
     * After a key press, loads the menu images and music once and opens the main menu.
     */
    private void loadAssets(){
        if(keyCode != 0){
            if(firstFrame)
            {
                loadImages(1);
                titleImage = Gfx.loadImage("back");
                backImage2 = Gfx.loadImage("last");
                cursorImage2 = Gfx.loadImage("cursor");
                yesImage = Gfx.loadImage("yes");
                noImage = Gfx.loadImage("no");
                gateImage = Gfx.loadImage("menu6-1");
                activeLogo = Gfx.loadImage("menu6-2");
                musicEnabled = Settings.musicOn;
                loadMusic("/res/back.mid");
                if(musicEnabled){
                    playMusic();
                }
                firstFrame = false;
            }
            // The splash resources are dropped, so the splash is not shown again.
            sunBackImage = null;
            sunrise = null;
            bannerShown = false;
            gameMode = 13;
            transitioning = true;
            transitionType = 1;
            // The main menu slides in from the right.
            setTransition(backgroundImage, 240, Gfx.layout[0][0][1], (byte)1);
            GameMidlet.instance.sc.refresh();
        }
    }

    	
	// Touches on the bottom bar act as the left soft key, the right soft key or the centre key.
	public final void pointerPressed(int x, int y) {
		if (Gfx.inRect(x, y, 0, 320 - buttonHeight2, buttonWidth2, 320)) {
			keyCode = -6;
		} else if (Gfx.inRect(x, y, 240 - buttonWidth2, 320 - buttonHeight2, 240, 320)) {
			keyCode = -7;
		} else if (Gfx.inRect(x, y, 120 - (buttonWidth2 >> 1), 320 - buttonHeight2, 120 + (buttonWidth2 >> 1), 320)) {
			// 42 is the * key code, which opens the spell screen in play.
			keyCode = 42;
		}
	}

    	/**
    	 * Turns keyCode into actions for the current gameMode, then clears it so a press acts only
    	 * once.
    	 */
    	private void updateState() {
		switch (gameMode) {
		case 0:
			loadAssets();
			break;
		case 1:
			cycleMenuSelection();
			break;
		case 3:
			runStateMachine();
			break;
		case 5:
			handleKeyPress();
			break;
		case 6:
			handleStageKeys();
			break;
		case 11:
			handleListKeys();
			break;
		case 12:
			runStateMachine();
			break;
		case 16:
			handleTutorialKeys();
			break;
		case 17:
			handleInfoKeys();
			break;
		case 18:
			handleCursorKeys();
			break;
		case 19:
			handleMusicToggleKeys();
			break;
		case 30:
			switch (keyCode) {
			case -7:
				gameMode = 1;
				break;
			case -6:
				recordStore.save();
				createBuffers();
				gameMode = 31;
				break;
			}
			break;
		// Mode 30 either returns to the menu, or saves and resets before entering mode 31. Saving
		// comes first so that createBuffers cannot discard unsaved data.
		case 31:
			switch (keyCode) {
			case -7:
				GameMidlet.quitApp();
				break;
			case -6:
				GameMidlet.instance.link();
				break;
			}
			break;
		case 32:
			gameMode = 1;
			break;
		}
		keyCode = 0;
	}

    	/**
    	 * Loads an image group; unloadImages with the same number nulls it again. Groups 8, 9 and
    	 * 10 are the play images of slots 0, 1 and 2 and differ in the map image and the
    	 * background frames.
    	 */
    	private void loadImages(int group) {
		switch (group) {
		case 1:
			backgroundImage = Gfx.loadImage("menu0");
			for (int i = 0; i < frameImages.length; i++)
				frameImages[i] = Gfx.loadImage("menu" + (i + 1));
			break;
		case 3:
			backgroundImage2 = Gfx.loadImage("menu3-0");
			for (int i = 0; i < buttonImages.length; i++)
				buttonImages[i] = Gfx.loadImage("menu3-" + (i + 1));
			backButtonImage = Gfx.loadImage("back08");
			difficultyImage = Gfx.loadImage("difficulty");
			difficultyImage1 = Gfx.loadImage("difficulty1");
			difficultyImage2 = Gfx.loadImage("difficulty2");
			difficultyImage3 = Gfx.loadImage("difficulty3");
			star1Image = Gfx.loadImage("star1");
			star2Image = Gfx.loadImage("star2");
			star3Image = Gfx.loadImage("star3");
			break;
		case 4:
			backIcon = Gfx.loadImage("menu4-0");
			for (int i = 0; i < pageIcons.length; i++)
				pageIcons[i] = Gfx.loadImage("menu4-" + (i + 1));
			arrowImage = Gfx.loadImage("menu4-3");
			for (int i = 0; i < bgImages.length; i++)
				bgImages[i] = Gfx.loadImage("menu4-" + (i + 4));
			break;
		case 5:
			difficultyImage = Gfx.loadImage("difficulty");
			difficultyImage1 = Gfx.loadImage("difficulty1");
			difficultyImage2 = Gfx.loadImage("difficulty2");
			difficultyImage3 = Gfx.loadImage("difficulty3");
			break;
		case 6:
			for (int i = 0; i < 3; i++)
				themeImages[i] = Gfx.loadImage("theme" + (i + 1));
			doneLeftImage = Gfx.loadImage("task_done1");
			doneRightImage = Gfx.loadImage("task_done2");
			undoneLeftImage = Gfx.loadImage("task_undone1");
			undoneRightImage = Gfx.loadImage("task_undone2");
			downArrowImage = Gfx.loadImage("down");
			upArrowImage = Gfx.loadImage("up");
			leftArrowImage = Gfx.loadImage("left");
			rightArrowImage = Gfx.loadImage("right");
			selectImage = Gfx.loadImage("select");
			lockImage = Gfx.loadImage("lock");
			break;
		case 7:
			helpImage = Gfx.loadImage("help");
			break;
		case 8:
			for (int i = 0; i < backImages01.length; i++)
				backImages01[i] = Gfx.loadImage("back01-f0" + (i + 1));
			winImage = Gfx.loadImage("win");
			loseImage = Gfx.loadImage("lose");
			star1Image = Gfx.loadImage("star1");
			star2Image = Gfx.loadImage("star2");
			star3Image = Gfx.loadImage("star3");
			mapUpImage = Gfx.loadImage("back06");
			godImage = Gfx.loadImage("god");
			skillImage = Gfx.loadImage("skill");
			for (int i = 0; i < 4; i++)
				markerImages[i] = Gfx.loadImage("skill0" + (i + 1));
			break;
		case 9:
			for (int i = 0; i < backImages01.length; i++)
				backImages01[i] = Gfx.loadImage("back01-f0" + (i + 1));
			winImage = Gfx.loadImage("win");
			loseImage = Gfx.loadImage("lose");
			star1Image = Gfx.loadImage("star1");
			star2Image = Gfx.loadImage("star2");
			star3Image = Gfx.loadImage("star3");
			mapUpImage = Gfx.loadImage("map_3_up");
			godImage = Gfx.loadImage("god");
			skillImage = Gfx.loadImage("skill");
			for (int i = 0; i < 4; i++)
				markerImages[i] = Gfx.loadImage("skill0" + (i + 1));
			break;
		case 10:
			for (int i = 0; i < backImages04.length; i++)
				backImages04[i] = Gfx.loadImage("back04-0" + (i + 1));
			winImage = Gfx.loadImage("win");
			loseImage = Gfx.loadImage("lose");
			star1Image = Gfx.loadImage("star1");
			star2Image = Gfx.loadImage("star2");
			star3Image = Gfx.loadImage("star3");
			mapUpImage = Gfx.loadImage("map_2_up");
			godImage = Gfx.loadImage("god");
			skillImage = Gfx.loadImage("skill");
			for (int i = 0; i < 4; i++)
				markerImages[i] = Gfx.loadImage("skill0" + (i + 1));
			break;
		case 15:
			for (int i = 0; i < 3; i++)
				tutorial1Images[i] = Gfx.loadImage("tutorial1-" + (i + 1));
			break;
		case 16:
			for (int i = 0; i < 3; i++)
				tutorial2Images[i] = Gfx.loadImage("tutorial2-" + (i + 1));
			break;
		}
	}

    	/**
    	 * Nulls the images of a group and asks for a collection; group 6 also drops both tutorial
    	 * sets.
    	 */
    	private void unloadImages(int group) {
		switch (group) {
		case 1:
			backgroundImage = null;
			for (int i = 0; i < frameImages.length; i++)
				frameImages[i] = null;
			break;
		case 3:
			backgroundImage2 = null;
			for (int i = 0; i < 6; i++)
				buttonImages[i] = null;
			backButtonImage = null;
			difficultyImage = null;
			difficultyImage1 = null;
			difficultyImage2 = null;
			difficultyImage3 = null;
			star1Image = null;
			star2Image = null;
			star3Image = null;
			break;
		case 4:
			backIcon = null;
			pageIcons[0] = null;
			pageIcons[1] = null;
			arrowImage = null;
			bgImages[0] = null;
			bgImages[1] = null;
			bgImages[2] = null;
			break;
		case 5:
			difficultyImage = null;
			difficultyImage1 = null;
			difficultyImage2 = null;
			difficultyImage3 = null;
			break;
		case 6:
			for (int i = 0; i < 3; i++)
				themeImages[i] = null;
			doneLeftImage = null;
			undoneLeftImage = null;
			doneRightImage = null;
			undoneRightImage = null;
			downArrowImage = null;
			upArrowImage = null;
			leftArrowImage = null;
			rightArrowImage = null;
			selectImage = null;
			lockImage = null;
			for (int i = 0; i < 3; i++) {
				tutorial1Images[i] = null;
				tutorial2Images[i] = null;
			}
			break;
		case 7:
			helpImage = null;
			break;
		case 8:
			for (int i = 0; i < backImages01.length; i++)
				backImages01[i] = null;
			winImage = null;
			loseImage = null;
			star1Image = null;
			star2Image = null;
			star3Image = null;
			background = null;
			mapUpImage = null;
			godImage = null;
			skillImage = null;
			for (int i = 0; i < 4; i++)
				markerImages[i] = null;
			break;
		case 9:
			for (int i = 0; i < backImages01.length; i++)
				backImages01[i] = null;
			winImage = null;
			loseImage = null;
			star1Image = null;
			star2Image = null;
			star3Image = null;
			background = null;
			mapUpImage = null;
			godImage = null;
			skillImage = null;
			for (int i = 0; i < 4; i++)
				markerImages[i] = null;
			break;
		case 10:
			for (int i = 0; i < backImages04.length; i++)
				backImages04[i] = null;
			winImage = null;
			loseImage = null;
			star1Image = null;
			star2Image = null;
			star3Image = null;
			background = null;
			mapUpImage = null;
			godImage = null;
			skillImage = null;
			for (int i = 0; i < 4; i++)
				markerImages[i] = null;
			break;
		case 15:
			for (int i = 0; i < 3; i++)
				tutorial1Images[i] = null;
			break;
		case 16:
			for (int i = 0; i < 3; i++)
				tutorial2Images[i] = null;
			break;
		}
		// The collection request runs for every group number, known or not.
		System.gc();
	}

    	/**
	 * Group 4 nulls static Gfx tables, so this affects every user of those tables, not
	 * just this canvas.
	 */
	public final void releaseResources(int group) {
		// Group 3 empties all four editor lists.
		switch (group) {
		case 1:
			publishForm = null;
			break;
		case 3:
			staticRows.clear();
			pieceRows.clear();
			starRows.clear();
			extraRows.clear();
			break;
		case 4:
			Gfx.frameTable = null;
			Gfx.moduleTable = null;
			Gfx.clipTable = null;
			Gfx.offsetTable = null;
			break;
		}
	}

	/**
	 * Only stores the slide; callers set transitioning and transitionType to start it.
	 */
	public static final void setTransition(Image image, int x, int y, byte level) {
		slideImage = image;
		slideX = x;
		slideY = y;
		slideTarget = level;
	}

    	/**
	 * Slides by 80 per tick, out to ±80 and back to 0, so one transition takes two ticks. On
	 * return the target is applied to onlineScreen in mode 6, to dialogState in mode 5, and to
	 * gameMode otherwise.
	 */
	private void updateTransition() {
		switch (transitionType) {
		case 1:
			// From slideX 240, type 1 gives 160, 80, 0 and -80, then 0 again on the fifth tick,
			// when slideTarget is applied.
			if (!returning) {
				slideX -= 80;
				if (slideX <= -80)
					returning = true;
			} else {
				slideX += 80;
				if (slideX >= 0) {
					slideX = 0;
					returning = false;
					transitioning = false;
					if (gameMode == 6)
						onlineScreen = slideTarget;
					else if (gameMode == 5)
						dialogState = slideTarget;
					else
						gameMode = slideTarget;
				}
			}
			break;
		case 2:
			if (!returning) {
				// From slideX -240, type 2 gives -160, -80, 0 and 80, then 0 on the fifth tick.
				slideX += 80;
				if (slideX >= 80)
					returning = true;
			} else {
				slideX -= 80;
				if (slideX <= 0) {
					slideX = 0;
					returning = false;
					transitioning = false;
					if (gameMode == 6)
						onlineScreen = slideTarget;
					else if (gameMode == 5)
						dialogState = slideTarget;
					else
						gameMode = slideTarget;
				}
			}
			break;
		}
	}

	/**
	 * An eight-tick blink after a confirm: hidden on ticks 1 and 2 and 5 and 6, shown on 3 and 4,
	 * unchanged on 7, and on 8 shown again, reset and the action run.
	 */
	private void updateBlink() {
		blinkTick++;
		if (blinkTick <= 2)
			blinkVisible = false;
		else if (blinkTick > 2 && blinkTick <= 4)
			blinkVisible = true;
		else if (blinkTick > 4 && blinkTick <= 6)
			blinkVisible = false;
		else if (blinkTick >= 8) {
			blinkVisible = true;
			blinkTick = 0;
			animating = false;
			// Actions 15 and 16 only clear endBlinkPending. Every other action goes through
			// selectStage.
			if (animFrame3 == 15 || animFrame3 == 16) {
				endBlinkPending = false;
			} else
				selectStage(animFrame3);
		}
	}

	/**
	 * Maps blink actions to handleMenuAction codes one lower, except 17 to 14 and 18 to 15; 19
	 * opens the exit prompt, and updateBlink handles 15 and 16 before calling here.
	 */
	private void selectStage(int action) {
		switch (action) {
			case 1:
				handleMenuAction(0);
				break;
			case 2:
				handleMenuAction(1);
				break;
			case 3:
				handleMenuAction(2);
				break;
			case 4:
				handleMenuAction(3);
				break;
			case 5:
				handleMenuAction(4);
				break;
			case 6:
				handleMenuAction(5);
				break;
			case 7:
				handleMenuAction(6);
				break;
			case 8:
				handleMenuAction(7);
				break;
			case 9:
				handleMenuAction(8);
				break;
			case 10:
				handleMenuAction(9);
				break;
			case 11:
				handleMenuAction(10);
				break;
			case 12:
				handleMenuAction(11);
				break;
			case 13:
				handleMenuAction(12);
				break;
			case 14:
				handleMenuAction(13);
				break;
			case 17:
				handleMenuAction(14);
				break;
			case 18:
				handleMenuAction(15);
				break;
			case 19:
				gameMode = 30;
				break;
		}
	}

    	/**
	 * For comboTimer 1, leftCurtain takes the current slot's flag before the slot moves. The slot
	 * then wraps within 0 to 2, matching the three themeImages and the three levelOrder entries.
	 * For comboTimer 2 or 3, direction decides which of backImage and bufferImage leads.
	 */
	private void setDragTarget(int bounces, int falls, int moveWidth, int moveHeight) {
		switch (comboTimer) {
		case 1:
			leftCurtain = themeImages[currentSlot];
			switch (direction) {
			case 1:
				currentSlot++;
				currentSlot = currentSlot <= 2 ? currentSlot : 0;
				hoverImage = themeImages[currentSlot];
				break;
			case 2:
				currentSlot--;
				currentSlot = currentSlot >= 0 ? currentSlot : 2;
				hoverImage = themeImages[currentSlot];
				break;
			}
			break;
		case 2:
			switch (direction) {
			case 1:
				leftCurtain = backImage;
				hoverImage = bufferImage;
				break;
			case 2:
				leftCurtain = bufferImage;
				hoverImage = backImage;
				break;
			}
			break;
		case 3:
			switch (direction) {
			case 1:
				leftCurtain = backImage;
				hoverImage = bufferImage;
				break;
			case 2:
				leftCurtain = bufferImage;
				hoverImage = backImage;
				break;
			}
			break;
		}
		// Start positions of both images.
		bounceCount = bounces;
		fallCount = falls;
		moveW = moveWidth;
		moveH = moveHeight;
	}

	/**
	 * Moves both images 60 px per tick and ends the slide at its target. Up (direction 1) ends a
	 * theme change at the flag position, returns from the spell screen to play and casts the
	 * spell, or just stops; down (direction 2) also ends a theme change or opens the spell screen
	 * or the results.
	 */
	private void updateDrag() {
		switch (direction) {
			case 1: {
				fallCount -= 60;
				moveH -= 60;
				switch (comboTimer) {
					case 1:
						// The theme slide ends when hoverImage reaches the flag position; the new
						// slot starts on its first level.
						if (moveH <= Gfx.selectPositions[0][1]) {
							moveH = Gfx.selectPositions[0][1];
							dragging = false;
							choiceIndex = 0;
							levelBarOffset = 0;
						}
						break;
					case 2:
						if (moveH <= 0) {
							moveH = 0;
							dragging = false;
							// Each spell costs mana: 1 for spell 0, 2 for
							// spell 1, 2 for spell 2 and 3 for spell 3. Nothing here checks
							// that mana covers the cost, so it can go negative.
							switch (spellIndex) {
								case 0:
									// Spells 0 and 1 both shorten the round by 3000 ms, down to
									// 2000.
									reduceTimeLimit();
									mana--;
									spell0Cast = true;
									break;
								case 1:
									reduceTimeLimit();
									mana -= 2;
									spell1Cast = true;
									break;
								case 2:
									// When the drag finishes on spell 2 and pieceIndex is the
									// last cell (or there is only one), confirmPending is set as
									// well as blinkOn, so the last cell gets the extra
									// confirmation step.
									if ((cells.length <= 1) || (pieceIndex == cells.length - 1)) {
										blinkOn = true;
										confirmPending = true;
										cursorPos = pieceIndex;
									} else {
										blinkOn = true;
										cursorPos = pieceIndex;
									}
									mana -= 2;
									spell2Cast = true;
									break;
								case 3:
									// Spell 3 adds the net as an extra static body.
									createNet();
									bonusGranted = true;
									mana -= 3;
									spell3Cast = true;
									break;
							}
							// Resetting the spell and setting currentStage to 1 makes updateGame2
							// call updateGame on the following ticks.
							spellIndex = 0;
							currentStage = 1;
							if (dirty2) {
								elapsedTime = System.currentTimeMillis() - startTime;
								totalTime += elapsedTime;
								dirty2 = false;
							}
						}
						break;
					case 3:
						if (moveH <= 0) {
							moveH = 0;
							dragging = false;
						}
						break;
				}
				break;
			}
			case 2: {
				fallCount += 60;
				moveH += 60;
				switch (comboTimer) {
					case 1:
						if (moveH >= Gfx.selectPositions[0][1]) {
							moveH = Gfx.selectPositions[0][1];
							dragging = false;
							choiceIndex = 0;
							levelBarOffset = 0;
						}
						break;
					case 2:
						if (moveH >= 0) {
							moveH = 0;
							dragging = false;
							currentStage = 2;
						}
						break;
					case 3:
						if (moveH >= 0) {
							moveH = 0;
							dragging = false;
							currentStage = 5;
						}
						break;
				}
				break;
			}
		}
	}

    	/**
    	 * Per-tick animation for the current mode, run after updateState.
    	 */
    	private void updateGame2() {
		switch (gameMode) {
		case 3:
			if (currentStage == 1) {
				updateGame();
				updateAnimation(levelOrder[currentSlot]);
			}
			if (dragging)
				updateDrag();
			if (castAnimating) {
				// returning is the phase flag both here and in updateTransition. scrollY counts
				// down to 0, then up to 6, and then hands off to castSlideStart.
				if (!returning) {
					scrollY--;
					if (scrollY <= 0)
						returning = true;
				} else {
					scrollY++;
					if (scrollY >= 6) {
						scrollY = 6;
						returning = false;
						castAnimating = false;
						castSlideStart = true;
					}
				}
			}
			// Starts the upward drag from 240 on the next part of the same tick. This is the path
			// that casts the selected spell.
			if (castSlideStart) {
				currentStage = 6;
				dragging = true;
				direction = 1;
				comboTimer = 2;
				setDragTarget(0, 0, 0, 240);
				castSlideStart = false;
			}
			break;
		case 5:
			// Editor test play runs only once its level was loaded.
			if (autoMoving) {
				updateGame();
				updateAnimation(levelOrder[currentSlot]);
			}
			break;
		case 12:
			updateGame();
			updateAnimation(levelOrder[currentSlot]);
			break;
		case 15:
			// Mode 15 goes straight on to the splash.
			gameMode = 0;
			break;
		}
		if (transitioning)
			updateTransition();
		if (animating)
			updateBlink();
		// Info screen scrolling while a key is held; textBox is set when mode 17 opens.
		if (needsStart)
			textBox.stepIn();
		if (downHeld2)
			textBox.stepOut();
		if (flashing) {
			flashTick++;
			// flashing lasts 6 ticks the first time, then 7, since flashTick restarts from -1.
			if (flashTick == 6) {
				flashing = false;
				flashTick = -1;
			}
		}
	}

    /**
     * Game loop at about 20 passes per second: update, paint, then sleep out the rest of 50 ms,
     * until exitRequested is set.
     */
    public final void run()
    {
        this.paused = false;
        while (!exitRequested)
        {
            this.elapsed = System.currentTimeMillis();
            // Update and paint run only while gameRunning is set and paused is clear. The loop keeps
            // pacing and polling exitRequested either way.
            if ((gameRunning) && (!this.paused))
            {
                updateState();
                updateGame2();
                repaint();
                // serviceRepaints waits for the paint, so it finishes before the next update
                // starts.
                serviceRepaints();
            }
            this.frameElapsed = (System.currentTimeMillis() - this.elapsed);
            if (this.frameElapsed < 50L)
            {
                try
                {
                    Thread.sleep(50L - this.frameElapsed);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                try
                {
                    // A pass that took 50 ms or more still sleeps 1 ms.
                    Thread.sleep(1L);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the four Gfx level tables from the editor lists, so buildLevel and updateGame use the
     * edited level as if it had been read from a file.
     */
    private void loadTables()
    {
        int len1 = staticRows.count;
        int len2 = pieceRows.count;
        int len3 = starRows.count;
        int len4 = extraRows.count;
        Cell cell = null;
        Gfx.staticBodies = new short[len1][7];
        Gfx.movers = new short[len2][7];
        Gfx.decorations = new short[len3][7];
        // gravityData is replaced by an array with exactly as many rows as the fourth list.
        Gfx.gravityData = new short[len4][7];
        int i = 0;
        for(i = 0; i < len1; i++)
        {
            cell = (Cell)staticRows.get(i);
            // Column order differs per table. Here first and second go to slots 3 and 4, while
            // movers puts them in 1 and 2.
            Gfx.staticBodies[i][0] = (short)cell.id;
            Gfx.staticBodies[i][1] = (short)cell.third;
            Gfx.staticBodies[i][2] = (short)cell.fourth;
            Gfx.staticBodies[i][3] = (short)cell.first;
            Gfx.staticBodies[i][4] = (short)cell.second;
            Gfx.staticBodies[i][5] = (short)cell.number;
            Gfx.staticBodies[i][6] = (short)cell.last;
        }
        for(i = 0; i < len2; i++)
        {
            cell = (Cell)pieceRows.get(i);
            // movers slots 4 and 6 are never written and stay 0. decorations only fills slots 0,
            // 1, 2 and 6.
            Gfx.movers[i][0] = (short)cell.id;
            Gfx.movers[i][1] = (short)cell.first;
            Gfx.movers[i][2] = (short)cell.second;
            Gfx.movers[i][3] = (short)cell.extra;
            Gfx.movers[i][5] = (short)cell.number;
        }
        for(i = 0; i < len3; i++)
        {
            cell = (Cell)starRows.get(i);
            // The editor cycles a star's kind over 0 and 1; play knows them as kinds 3 and 4.
            Gfx.decorations[i][0] = (short)(cell.id + 3);
            Gfx.decorations[i][1] = (short)cell.third;
            Gfx.decorations[i][2] = (short)cell.fourth;
            Gfx.decorations[i][6] = (short)cell.last;
        }
        for(i = 0; i < len4; i++)
        {
            cell = (Cell)extraRows.get(i);
            Gfx.gravityData[i][0] = (short)cell.id;
            Gfx.gravityData[i][1] = (short)cell.third;
            Gfx.gravityData[i][2] = (short)cell.fourth;
            Gfx.gravityData[i][3] = (short)cell.first;
            Gfx.gravityData[i][4] = (short)cell.second;
            Gfx.gravityData[i][5] = (short)cell.number;
            Gfx.gravityData[i][6] = (short)cell.last;
        }
    }

    /**
     * Returns the right triangle with corners (0, height), (0, 0) and (width, 0), shifted so
     * tr1.origin lies at (0, 0), and rotated by angle degrees.
     */
    private static Vec2[] computeRotatedPoints(int width, int height, int angle)
    {
        Vec2 origin = null;
        PolygonShape tr1 = null;
        PolygonShape tr2 = null;
        Vec2[] base = new Vec2[3];
        // VecPool.acquire may return null, so each point falls back to a new Vec2. The three
        // points are the corners (0, height), (0, 0) and (width, 0).
        base[0] = VecPool.acquire(0.0F, height);
        if (base[0] == null) {
            base[0] = new Vec2(0.0F, height);
        }
        base[1] = VecPool.acquire(0.0F, 0.0F);
        if (base[1] == null) {
            base[1] = new Vec2(0.0F, 0.0F);
        }
        base[2] = VecPool.acquire(width, 0.0F);
        if (base[2] == null) {
            base[2] = new Vec2(width, 0.0F);
        }
        tr1 = new PolygonShape(base);
        origin = tr1.origin;
        // Points relative to the origin of the first transform
        Vec2[] rel = new Vec2[3];
        rel[0] = VecPool.acquire(base[0].getX() - origin.x, base[0].getY() - origin.y);
        if (rel[0] == null) {
            rel[0] = new Vec2(base[0].getX() - origin.x, base[0].getY() - origin.y);
        }
        rel[1] = VecPool.acquire(base[1].getX() - origin.x, base[1].getY() - origin.y);
        if (rel[1] == null) {
            rel[1] = new Vec2(base[1].getX() - origin.x, base[1].getY() - origin.y);
        }
        rel[2] = VecPool.acquire(base[2].getX() - origin.x, base[2].getY() - origin.y);
        if (rel[2] == null) {
            rel[2] = new Vec2(base[2].getX() - origin.x, base[2].getY() - origin.y);
        }
        tr2 = new PolygonShape(rel);
        // Degrees to radians
        Vec2[] rotated = tr2.vertices(new Vec2(0.0F, 0.0F), angle * 0.017453292F);
        return rotated;
    }

    // Remembers whether the typed number had a leading zero, so it can be drawn with it
    private int parseAndFlagZero(StringBuffer buf)
    {
        String txt = buf.toString();
        int val = Integer.parseInt(txt);
        // A leading zero is assumed when the text is longer than the value needs, e.g. "07" gives
        // 7 and "042" gives 42. The table, row and column are recorded, and drawRow prepends a
        // single "0" to that one field.
        if ((buf.length() == 2) && (val < 10) || (
                (buf.length() == 3) && (val < 100)))
        {
            leadingZeroMode = 1;
            leadingZeroCol = this.fieldIndex;
            leadingZeroRow = this.selectedRow + this.extraOffset;
            leadingZeroTable = dialogState;
        }
        else
        {
            // Any other number clears the flag, so only the latest typed entry keeps its leading
            // zero.
            leadingZeroMode = 0;
            leadingZeroCol = 0;
        }
        return val;
    }

    /**
     * Copies the current value of a typed field into inputBuffer as text, so typing continues from
     * it.
     */
    private void loadCellText(int row, int col, int tableType)
    {
        Cell f = null;
        String value = null;
        switch (tableType)
        {
            case 1:
                f = (Cell)this.staticRows.get(row);
                switch (col)
                {
                    case 2:
                        value = String.valueOf(f.first);
                        break;
                    case 3:
                        value = String.valueOf(f.second);
                        break;
                    case 4:
                        value = String.valueOf(f.third);
                        break;
                    case 5:
                        value = String.valueOf(f.fourth);
                        break;
                }
                break;
            case 2:
                f = (Cell)this.pieceRows.get(row);
                switch (col)
                {
                    case 2:
                        value = String.valueOf(f.first);
                        break;
                    case 3:
                        value = String.valueOf(f.second);
                        break;
                    case 4:
                        value = String.valueOf(f.extra);
                        break;
                }
                break;
            case 3:
                f = (Cell)this.starRows.get(row);
                switch (col)
                {
                    case 1:
                        value = String.valueOf(f.third);
                        break;
                    case 2:
                        value = String.valueOf(f.fourth);
                }
                break;
            case 4:
                f = (Cell)this.extraRows.get(row);
                switch (col)
                {
                    case 2:
                        value = String.valueOf(f.first);
                        break;
                    case 3:
                        value = String.valueOf(f.second);
                        break;
                    case 4:
                        value = String.valueOf(f.third);
                        break;
                    case 5:
                        value = String.valueOf(f.fourth);
                }
                break;
        }

        inputBuffer = new StringBuffer(value);
    }

    /**
     * Draws the numeric fields of one entry on screen row row, each 3 px inside its field frame.
     */
    private void drawRow(Graphics g, int cellIndex, int row, int tableType)
    {
        Cell cell = null;
        // zeroRow picks out the one entry whose last typed number had a leading zero.
        boolean zeroRow = (tableType == leadingZeroTable) && (cellIndex == leadingZeroRow);
        switch (tableType)
        {
            case 1:
                cell = (Cell)this.staticRows.get(cellIndex);
                Gfx.drawText(g, String.valueOf(cell.number), this.buttonSpacing + this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                Gfx.drawText(g, String.valueOf(cell.last), this.buttonSpacing + 6 * this.col1Spacing + 5, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                // The field being edited is skipped here, so the typed text and cursor take its
                // place. It matches when editing is on, cellIndex minus extraOffset equals selectedRow,
                // and fieldIndex equals this column number.
                if (!this.editing || cellIndex - this.extraOffset != this.selectedRow || this.fieldIndex != 2) {
                    if ((leadingZeroMode == 1) && zeroRow && (leadingZeroCol == 2)) {
                        Gfx.drawText(g, "0" + String.valueOf(cell.first), this.buttonSpacing + 2 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    } else {
                        Gfx.drawText(g, String.valueOf(cell.first), this.buttonSpacing + 2 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    }
                }
                if (!this.editing || cellIndex - this.extraOffset != this.selectedRow || this.fieldIndex != 3) {
                    if ((leadingZeroMode == 1) && zeroRow && (leadingZeroCol == 3)) {
                        Gfx.drawText(g, "0" + String.valueOf(cell.second), this.buttonSpacing + 3 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    } else {
                        Gfx.drawText(g, String.valueOf(cell.second), this.buttonSpacing + 3 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    }
                }
                if (!this.editing || cellIndex - this.extraOffset != this.selectedRow || this.fieldIndex != 4) {
                    if ((leadingZeroMode == 1) && zeroRow && (leadingZeroCol == 4)) {
                        Gfx.drawText(g, "0" + String.valueOf(cell.third), this.buttonSpacing + 4 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    } else {
                        Gfx.drawText(g, String.valueOf(cell.third), this.buttonSpacing + 4 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    }
                }
                if (!this.editing || cellIndex - this.extraOffset != this.selectedRow || this.fieldIndex != 5) {
                    if ((leadingZeroMode == 1) && zeroRow && (leadingZeroCol == 5)) {
                        Gfx.drawText(g, "0" + String.valueOf(cell.fourth), this.buttonSpacing + 5 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    } else {
                        Gfx.drawText(g, String.valueOf(cell.fourth), this.buttonSpacing + 5 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    }
                }
                break;
            case 2:
                cell = (Cell)this.pieceRows.get(cellIndex);
                Gfx.drawText(g, String.valueOf(cell.number), this.buttonPadding + this.buttonMargin + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                if (!this.editing || cellIndex - this.extraOffset != this.selectedRow || this.fieldIndex != 2) {
                    if ((leadingZeroMode == 1) && zeroRow && (leadingZeroCol == 2)) {
                        Gfx.drawText(g, "0" + String.valueOf(cell.first), this.buttonPadding + 2 * this.buttonMargin + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    } else {
                        Gfx.drawText(g, String.valueOf(cell.first), this.buttonPadding + 2 * this.buttonMargin + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    }
                }
                if (!this.editing || cellIndex - this.extraOffset != this.selectedRow || this.fieldIndex != 3) {
                    if ((leadingZeroMode == 1) && zeroRow && (leadingZeroCol == 3)) {
                        Gfx.drawText(g, "0" + String.valueOf(cell.second), this.buttonPadding + 3 * this.buttonMargin + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    } else {
                        Gfx.drawText(g, String.valueOf(cell.second), this.buttonPadding + 3 * this.buttonMargin + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    }
                }
                if (!this.editing || cellIndex - this.extraOffset != this.selectedRow || this.fieldIndex != 4) {
                    if ((leadingZeroMode == 1) && zeroRow && (leadingZeroCol == 4)) {
                        Gfx.drawText(g, "0" + String.valueOf(cell.extra), this.buttonPadding + 4 * this.buttonMargin + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    } else {
                        Gfx.drawText(g, String.valueOf(cell.extra), this.buttonPadding + 4 * this.buttonMargin + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    }
                }
                break;
            case 3:
                cell = (Cell)this.starRows.get(cellIndex);
                // Screen 3 shows only the position and the code; the kind is shown as the star
                // image.
                Gfx.drawText(g, String.valueOf(cell.last), this.buttonHeight + 3 * this.col3Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                if (!this.editing || cellIndex - this.extraOffset != this.selectedRow || this.fieldIndex != 1) {
                    if ((leadingZeroMode == 1) && zeroRow && (leadingZeroCol == 1)) {
                        Gfx.drawText(g, "0" + String.valueOf(cell.third), this.buttonHeight + this.col3Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    } else {
                        Gfx.drawText(g, String.valueOf(cell.third), this.buttonHeight + this.col3Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    }
                }
                if (!this.editing || cellIndex - this.extraOffset != this.selectedRow || this.fieldIndex != 2) {
                    if ((leadingZeroMode == 1) && zeroRow && (leadingZeroCol == 2)) {
                        Gfx.drawText(g, "0" + String.valueOf(cell.fourth), this.buttonHeight + 2 * this.col3Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    } else {
                        Gfx.drawText(g, String.valueOf(cell.fourth), this.buttonHeight + 2 * this.col3Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    }
                }
                break;
            case 4:
                cell = (Cell)this.extraRows.get(cellIndex);
                Gfx.drawText(g, String.valueOf(cell.number), this.buttonSpacing + this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                Gfx.drawText(g, String.valueOf(cell.last), this.buttonSpacing + 6 * this.col1Spacing + 5, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                if (!this.editing || cellIndex - this.extraOffset != this.selectedRow || this.fieldIndex != 2) {
                    if ((leadingZeroMode == 1) && zeroRow && (leadingZeroCol == 2)) {
                        Gfx.drawText(g, "0" + String.valueOf(cell.first), this.buttonSpacing + 2 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    } else {
                        Gfx.drawText(g, String.valueOf(cell.first), this.buttonSpacing + 2 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    }
                }
                if (!this.editing || cellIndex - this.extraOffset != this.selectedRow || this.fieldIndex != 3) {
                    if ((leadingZeroMode == 1) && zeroRow && (leadingZeroCol == 3)) {
                        Gfx.drawText(g, "0" + String.valueOf(cell.second), this.buttonSpacing + 3 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    } else {
                        Gfx.drawText(g, String.valueOf(cell.second), this.buttonSpacing + 3 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    }
                }
                if (!this.editing || cellIndex - this.extraOffset != this.selectedRow || this.fieldIndex != 4) {
                    if ((leadingZeroMode == 1) && zeroRow && (leadingZeroCol == 4)) {
                        Gfx.drawText(g, "0" + String.valueOf(cell.third), this.buttonSpacing + 4 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    } else {
                        Gfx.drawText(g, String.valueOf(cell.third), this.buttonSpacing + 4 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    }
                }
                if (!this.editing || cellIndex - this.extraOffset != this.selectedRow || this.fieldIndex != 5) {
                    if ((leadingZeroMode == 1) && zeroRow && (leadingZeroCol == 5)) {
                        Gfx.drawText(g, "0" + String.valueOf(cell.fourth), this.buttonSpacing + 5 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    } else {
                        Gfx.drawText(g, String.valueOf(cell.fourth), this.buttonSpacing + 5 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, Gfx.font, true);
                    }
                }
                break;
        }
    }

    // Blinking text cursor after the typed digits
    private void drawCursor(Graphics g, int row, int column, int tableType)
    {
        // The cursor sits after the typed text, measured as the width of '3' per character.
        int textWidth = Gfx.font.charWidth('3') * inputBuffer.length();
        int cursorX = 0;
        int cursorY = 0;
        switch (tableType)
        {
            case 1:
                cursorX = this.buttonSpacing + column * this.col1Spacing + 3 + textWidth;
                cursorY = this.buttonWidth + row * this.cellSize - 2;
                // Bright for counts 0 to 4, dim for 5 to 8, and at 9 the counter wraps with no
                // cursor drawn: a 10-paint cycle.
                if (blinkCounter <= 4)
                {
                    Gfx.drawText(g, "I", cursorX, cursorY, 20, 11591910, Gfx.font, true);
                    blinkCounter += 1;
                }
                else if ((blinkCounter > 4) && (blinkCounter <= 8))
                {
                    Gfx.drawText(g, "I", cursorX, cursorY, 20, 8947848, Gfx.font, true);
                    blinkCounter += 1;
                }
                else if (blinkCounter >= 8)
                {
                    blinkCounter = 0;
                }
                break;
            case 2:
                cursorX = this.buttonPadding + column * this.buttonMargin + 3 + textWidth;
                cursorY = this.buttonWidth + row * this.cellSize - 2;
                if (blinkCounter <= 4)
                {
                    Gfx.drawText(g, "I", cursorX, cursorY, 20, 11591910, Gfx.font, true);
                    blinkCounter += 1;
                }
                else if ((blinkCounter > 4) && (blinkCounter <= 8))
                {
                    Gfx.drawText(g, "I", cursorX, cursorY, 20, 8947848, Gfx.font, true);
                    blinkCounter += 1;
                }
                else if (blinkCounter >= 8)
                {
                    blinkCounter = 0;
                }
                break;
            case 3:
                cursorX = this.buttonHeight + column * this.col3Spacing + 3 + textWidth;
                cursorY = this.buttonWidth + row * this.cellSize - 2;
                if (blinkCounter <= 4)
                {
                    Gfx.drawText(g, "I", cursorX, cursorY, 20, 11591910, Gfx.font, true);
                    blinkCounter += 1;
                }
                else if ((blinkCounter > 4) && (blinkCounter <= 8))
                {
                    Gfx.drawText(g, "I", cursorX, cursorY, 20, 8947848, Gfx.font, true);
                    blinkCounter += 1;
                }
                else if (blinkCounter >= 8)
                {
                    blinkCounter = 0;
                }
                break;
            case 4:
                cursorX = this.buttonSpacing + column * this.col1Spacing + 3 + textWidth;
                cursorY = this.buttonWidth + row * this.cellSize - 2;
                if (blinkCounter <= 4)
                {
                    Gfx.drawText(g, "I", cursorX, cursorY, 20, 11591910, Gfx.font, true);
                    blinkCounter += 1;
                }
                else if ((blinkCounter > 4) && (blinkCounter <= 8))
                {
                    Gfx.drawText(g, "I", cursorX, cursorY, 20, 8947848, Gfx.font, true);
                    blinkCounter += 1;
                }
                else if (blinkCounter >= 8)
                {
                    blinkCounter = 0;
                }
                break;
        }
    }

    /**
     * 创建网并加入物理世界。
     */
    private static void createNet() {
        // A 240 by 10 static bar centred at (120, 294), across the screen just above the 320 line
        // where a round is lost.
        final Body netBody = new NetBody("net", new Point2(240.0f, 10.0f));
        netBody.isStatic = true;
        netBody.setPosition(120.0f, 294f);
        GameCanvas.physics.add(netBody);
        GameCanvas.focusBody = netBody;
        // activeCount counts the net like a level body, which shifts selectedIndex for later
        // movers.
        activeCount++;
    }

    /**
     * 将网从物理世界中移除。
     */
    public final static void destroyNet() {
        GameCanvas.physics.removeBody(GameCanvas.focusBody);
        activeCount--;
        selectedIndex--;

    }

    // 计算游戏的当前成绩
    private void updateScore() {
        // Base part of the round score. For non-negative levelIndex it runs from 10 to gridUnit *
        // 10. With gridUnit 10 and levelIndex 23 it is (3 + 1) * 10 = 40. A negative levelIndex
        // gives a negative Java remainder and a lower value.
        difficultyValue = ((levelIndex % gridUnit + 1) * 10);
        // pauseStart holds whole seconds of play since loadLevel, without spell-screen time.
        pauseStart = (System.currentTimeMillis() - lastTickTime - totalTime) / 1000;
        // Time bonus. Under 20 s it is gridUnit * 10 (100 by default). From 20 s to 50 s it falls
        // by 3 per second: 90 at 20 s, 45 at 35 s, 0 at 50 s. Past 50 s neither branch runs, so
        // timeValue keeps whatever it held before.
        if (pauseStart < 20L) {
            timeValue = gridUnit * 10;
        } else if (pauseStart <= 50L) {
            timeValue = (int) ((gridUnit - 1) * 10 - (pauseStart - 20L) * 3L);
        }

        // Each star of kind 3 is worth 10, kind 4 30 and kind 5 20: two of kind 3 and one of kind
        // 4 give 50.
        comboValue = comboTier3Hits * 10 + comboTier4Hits * 30 + comboTier5Hits * 20;

        // roundScore holds this round's total. addScore only adds roundScore, so updateScore must
        // run first or the previous round's value is added again.
        roundScore = difficultyValue + timeValue + comboValue;
    }

    // 将本次成绩累加到总分
    private void addScore() {

        totalScore += roundScore;

    }

    // 加载MIDI音乐
    private void loadMusic(String fileName) {
        try {
            // A failed creation is printed and leaves music unset.
            music = Manager.createPlayer(getClass().getResourceAsStream(fileName), "audio/midi");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 循环播放音乐
    private void playMusic() {
        try {
            if (music != null) {
                music.setLoopCount(-1); // -1 for loop all
                music.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 创建双缓冲及精灵资源
    private void createBuffers() {
        // Full-screen play frame and its Graphics.
        this.bufferImage = Image.createImage(240, 320);
        this.backGraphics = bufferImage.getGraphics();

        // Map buffer for the spell and results screens.
        this.backImage = Image.createImage(240, 240);
        this.backGraphics2 = backImage.getGraphics();

        // 初始化人物图像
        for (int i = 0; i < 4; i++) {

            // Math.abs of nextInt() % 2 is 0 or 1, picking one of the two characters.
            int r = Math.abs(random.nextInt() % 2);// 随机选取人物
            laneSprites[i] = new Bullet(manData[r], manFrames[r]);

        }

        // 初始化前背景图像
        for (int i = 0; i < 5; i++) {

            backgrounds[i] = new Bullet("/res/firework.dat", "/res/firework1.png");
        }
        for (int i = 0; i < 3; i++) {

            fireworks[i] = new Bullet("/res/firework.dat", "/res/firework1.png");
        }


    }

    // 释放GameCanvas对象资源
    private void releaseBuffers() {
        // Drops the frame buffers and sprites; the next loadLevel rebuilds them through
        // createBuffers.
        bufferImage = null;
        backGraphics = null;

        backImage = null;
        backGraphics2 = null;

        for (int i = 0; i < 4; i++) {

            laneSprites[i] = null;
        }

        // 前背景
        for (int i = 0; i < 5; i++) {

            backgrounds[i] = null;
        }
        for (int i = 0; i < 3; i++) {

            fireworks[i] = null;
        }

        System.gc();
    }

    // 绘制编辑列表中的一行：类型图标、各参数格及选中箭头
    private void drawItemCell(Graphics graphics, int x, int y, int n) {
        // Draws entry x of list n on screen row y: its kind icon, a frame per field with the
        // selected one highlighted (plus the text cursor while typing), arrows around a selected
        // cycling field, and the numbers through drawRow.
        Cell cell = null;
        switch (n) {
            case 1 -> {

                cell = (Cell) staticRows.get(x);
                switch (cell.id) {
                    case 0:
                        Gfx.fillRect(graphics, buttonSpacing + 2, buttonWidth + y * cellSize, 20, 20, 0x826BE7);
                        break;
                    case 1:
                        Gfx.fillCircle(graphics, buttonSpacing + 2, buttonWidth + y * cellSize, 20, 0xE7DC73);
                        break;
                    case 2:
                        Gfx.fillTriangle(graphics, buttonSpacing + 2, buttonWidth + y * cellSize, buttonSpacing + 20, buttonWidth + y * cellSize, buttonSpacing, buttonWidth + y * cellSize + 20, 0x9EC99B);
                }

                for (int i = 1; i < 7; i++) {// 参数类型 | 参数值

                    // selectedRow is compared with the screen row y, not the list index, so the highlight
                    // follows the visible row after scrolling.
                    if (i == fieldIndex && y == selectedRow) {

                        Gfx.drawFrame(graphics, buttonSpacing + i * col1Spacing, buttonWidth + y * cellSize, 30, 20, 0xB0E0E6);

                        if (downHeld)
                            drawCursor(graphics, y, i, n);

                    } else
                        Gfx.drawFrame(graphics, buttonSpacing + i * col1Spacing, buttonWidth + y * cellSize, 30, 20, 0xFF8800);
                }

                // Arrows above and below show that up and down will cycle this field.
                if (fieldSelected) {

                    if (y == selectedRow) {

                        if (fieldIndex == 0) {

                            Gfx.drawText(graphics, "A", buttonSpacing + fieldIndex * col1Spacing + 5, buttonWidth + y * cellSize - 16,
                                    20, 0xB0E0E6, Gfx.font, true);

                            Gfx.drawText(graphics, "v", buttonSpacing + fieldIndex * col1Spacing + 5, buttonWidth + y * cellSize + 19,
                                    20, 0xB0E0E6, Gfx.font, true);

                        } else if (fieldIndex == 1 || fieldIndex == 6) {

                            Gfx.drawText(graphics, "A", buttonSpacing + fieldIndex * col1Spacing + 10, buttonWidth + y * cellSize - 13,
                                    20, 0xB0E0E6, Gfx.font, true);

                            Gfx.drawText(graphics, "v", buttonSpacing + fieldIndex * col1Spacing + 10, buttonWidth + y * cellSize + 18,
                                    20, 0xB0E0E6, Gfx.font, true);
                        }
                    }
                }
                drawRow(graphics, x, y, n);
            }
            case 2 -> {

                cell = (Cell) pieceRows.get(x);
                switch (cell.id) {
                    case 0:
                        Gfx.fillRect(graphics, buttonPadding, buttonWidth + y * cellSize, 20, 20, 0x826BE7);
                        break;
                    case 1:
                        Gfx.fillCircle(graphics, buttonPadding, buttonWidth + y * cellSize, 20, 0xE7DC73);

                        break;
                    case 2:
                        Gfx.fillTriangle(graphics, buttonPadding, buttonWidth + y * cellSize, buttonPadding + 20, buttonWidth + y * cellSize, buttonPadding, buttonWidth + y * cellSize + 20, 0x9EC99B);
                }

                for (int i = 1; i < 5; i++) { // 参数类型 | 参数值

                    if (i == fieldIndex && y == selectedRow) {

                        Gfx.drawFrame(graphics, buttonPadding + i * buttonMargin, buttonWidth + y * cellSize, 30, 20, 0xB0E0E6);

                        if (downHeld)
                            drawCursor(graphics, y, i, n);
                    } else
                        Gfx.drawFrame(graphics, buttonPadding + i * buttonMargin, buttonWidth + y * cellSize, 30, 20, 0xFF8800);
                }

                if (fieldSelected) {

                    if (y == selectedRow) {

                        if (fieldIndex == 0) {

                            Gfx.drawText(graphics, "A", buttonPadding + fieldIndex * buttonMargin + 5, buttonWidth + y * cellSize - 16,
                                    20, 0xB0E0E6, Gfx.font, true);

                            Gfx.drawText(graphics, "v", buttonPadding + fieldIndex * buttonMargin + 5, buttonWidth + y * cellSize + 19,
                                    20, 0xB0E0E6, Gfx.font, true);

                        } else if (fieldIndex == 1) {

                            Gfx.drawText(graphics, "A", buttonPadding + fieldIndex * buttonMargin + 10, buttonWidth + y * cellSize - 13,
                                    20, 0xB0E0E6, Gfx.font, true);

                            Gfx.drawText(graphics, "v", buttonPadding + fieldIndex * buttonMargin + 10, buttonWidth + y * cellSize + 18,
                                    20, 0xB0E0E6, Gfx.font, true);
                        }
                    }
                }
                drawRow(graphics, x, y, n);
            }
            case 3 -> {
                cell = (Cell) starRows.get(x);

                // Star kinds 0 and 1 show the two star images.
                switch (cell.id) {
                    case 0:

                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(star1Image, buttonHeight, buttonWidth + y * cellSize, 20);
                        break;

                    case 1:
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(star2Image, buttonHeight, buttonWidth + y * cellSize, 20);

                        break;
                }

                for (int i = 1; i < 4; i++) { // 参数类型 | 参数值

                    if (i == fieldIndex && y == selectedRow) {

                        Gfx.drawFrame(graphics, buttonHeight + i * col3Spacing, buttonWidth + y * cellSize, 30, 20, 0xB0E0E6);

                        if (downHeld)
                            drawCursor(graphics, y, i, n);

                    } else
                        Gfx.drawFrame(graphics, buttonHeight + i * col3Spacing, buttonWidth + y * cellSize, 30, 20, 0xFF8800);
                }

                if (fieldSelected) {

                    if (y == selectedRow) {

                        if (fieldIndex == 0) {

                            Gfx.drawText(graphics, "A", buttonHeight + fieldIndex * col3Spacing + 5, buttonWidth + y * cellSize - 16,
                                    20, 0xB0E0E6, Gfx.font, true);

                            Gfx.drawText(graphics, "v", buttonHeight + fieldIndex * col3Spacing + 5, buttonWidth + y * cellSize + 19,
                                    20, 0xB0E0E6, Gfx.font, true);

                        } else if (fieldIndex == 3) {

                            Gfx.drawText(graphics, "A", buttonHeight + fieldIndex * col3Spacing + 10, buttonWidth + y * cellSize - 13,
                                    20, 0xB0E0E6, Gfx.font, true);

                            Gfx.drawText(graphics, "v", buttonHeight + fieldIndex * col3Spacing + 10, buttonWidth + y * cellSize + 18,
                                    20, 0xB0E0E6, Gfx.font, true);
                        }
                    }
                }
                drawRow(graphics, x, y, n);
            }
            case 4 -> {
                cell = (Cell) extraRows.get(x);

                switch (cell.id) {
                    case 0:
                        Gfx.fillRect(graphics, buttonSpacing + 2, buttonWidth + y * cellSize, 20, 20, 0x826BE7);
                        break;
                    case 1:
                        Gfx.fillCircle(graphics, buttonSpacing + 2, buttonWidth + y * cellSize, 20, 0xE7DC73);

                        break;
                    case 2:
                        Gfx.fillTriangle(graphics, buttonSpacing + 2, buttonWidth + y * cellSize, buttonSpacing + 20, buttonWidth + y * cellSize, buttonSpacing, buttonWidth + y * cellSize + 20, 0x9EC99B);
                }

                for (int i = 1; i < 7; i++) { // 参数类型 | 参数值

                    if (i == fieldIndex && y == selectedRow) {

                        Gfx.drawFrame(graphics, buttonSpacing + i * col1Spacing, buttonWidth + y * cellSize, 30, 20, 0xB0E0E6);

                        if (downHeld)
                            drawCursor(graphics, y, i, n);
                    } else
                        Gfx.drawFrame(graphics, buttonSpacing + i * col1Spacing, buttonWidth + y * cellSize, 30, 20, 0xFF8800);
                }

                if (fieldSelected) {

                    if (y == selectedRow) {

                        if (fieldIndex == 0) {

                            Gfx.drawText(graphics, "A", buttonSpacing + fieldIndex * col1Spacing + 5, buttonWidth + y * cellSize - 16,
                                    20, 0xB0E0E6, Gfx.font, true);

                            Gfx.drawText(graphics, "v", buttonSpacing + fieldIndex * col1Spacing + 5, buttonWidth + y * cellSize + 19,
                                    20, 0xB0E0E6, Gfx.font, true);

                        } else if (fieldIndex == 1 || fieldIndex == 6) {

                            Gfx.drawText(graphics, "A", buttonSpacing + fieldIndex * col1Spacing + 10, buttonWidth + y * cellSize - 13,
                                    20, 0xB0E0E6, Gfx.font, true);

                            Gfx.drawText(graphics, "v", buttonSpacing + fieldIndex * col1Spacing + 10, buttonWidth + y * cellSize + 18,
                                    20, 0xB0E0E6, Gfx.font, true);
                        }
                    }
                }
                drawRow(graphics, x, y, n);
            }

        }
    }

    // 绘制编辑界面：背景、选中行、表头及从滚动位置起的各行
    private void drawEditorPanel(Graphics graphics, int x) {

        // Paints editor screen x: background, the band of the selected row, column headers and the
        // entries from extraOffset on.
        graphics.drawImage(backButtonImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // 选中行高亮
        Gfx.fillRect(graphics, 0, buttonWidth - 5 + selectedRow * cellSize, 240, 30, 0x888888);

        int size = 0;
        switch (x) {
            case 1 -> {

                // 类型 | 参数值

                for (int i = 0; i < 6; i++)
                    Gfx.drawText(graphics, menuLabels[i], 20 + (i + 1) * col1Spacing, 10, 17, 0xff0000, Gfx.font, true);
                if ((size = staticRows.count) == 0)
                    break;

                // The kind column of the selected row gets an extra highlight while field 0 is
                // active.
                if (fieldIndex == 0) {

                    Gfx.fillRect(graphics, buttonSpacing - 5, buttonWidth - 5 + selectedRow * cellSize, 32, 30, 0xB0E0E6);
                }

                // Entries from extraOffset to the end of the list are drawn; i is the screen row.
                for (int i = 0, j = extraOffset; j < size; i++, j++)
                    drawItemCell(graphics, j, i, x);
            }
            case 2 -> {

                // 类型 | 参数值
                for (int i = 0; i < 4; i++)
                    Gfx.drawText(graphics, helpLabels[i], 32 + (i + 1) * buttonMargin, 10, 17, 0xff0000, Gfx.font, true);
                if ((size = pieceRows.count) == 0)
                    break;

                if (fieldIndex == 0)
                    Gfx.fillRect(graphics, buttonPadding - 5, buttonWidth - 5 + selectedRow * cellSize, 30, 30, 0xB0E0E6);

                for (int i = 0, j = extraOffset; j < size; i++, j++)
                    drawItemCell(graphics, j, i, x);
            }
            case 3 -> {

                // 类型 | 参数值
                for (int i = 0; i < 3; i++)
                    Gfx.drawText(graphics, axisLabels[i], 32 + (i + 1) * col3Spacing, 10, 17, 0xff0000, Gfx.font, true);
                if ((size = starRows.count) == 0)
                    break;

                if (fieldIndex == 0)

                    Gfx.fillRect(graphics, buttonHeight - 5, buttonWidth - 5 + selectedRow * cellSize, 30, 30, 0xB0E0E6);

                for (int i = 0, j = extraOffset; j < size; i++, j++)
                    drawItemCell(graphics, j, i, x);
            }
            case 4 -> {

                // 类型 | 参数值
                for (int i = 0; i < 6; i++)
                    Gfx.drawText(graphics, menuLabels[i], 20 + (i + 1) * col1Spacing, 10, 17, 0xff0000, Gfx.font, true);
                if ((size = extraRows.count) == 0)
                    break;

                if (fieldIndex == 0)
                    Gfx.fillRect(graphics, buttonSpacing - 5, buttonWidth - 5 + selectedRow * cellSize, 32, 30, 0xB0E0E6);

                for (int i = 0, j = extraOffset; j < size; i++, j++)
                    drawItemCell(graphics, j, i, x);
            }
        }

        Gfx.drawText(graphics, "\u0412\u0440\u0435\u043c\u044f: ", 237, 317, 40, 0xFFFF00, Gfx.font, true);
    }

    // 向对应列表添加一个默认条目
    private void initItemList(int i) {
        // Appends a default entry; the constructor takes seven values for lists 1 and 4, five for
        // list 2 and four for list 3.
        Cell cell;
        switch (i) {
            case 1 -> {
                cell = new Cell(0, 0, 20, 20,0, 0,20);
                staticRows.add(cell);
            }
            case 2 -> {
                cell = new Cell(0, 0, 20, 20,30);
                pieceRows.add(cell);
            }
            case 3 -> {
                cell = new Cell(0, 0, 0, 20);
                starRows.add(cell);
            }
            case 4 -> {
                cell = new Cell(0, 0, 20, 20,0, 0,20);
                extraRows.add(cell);
            }
        }

    }

    // 设置条目某一列的参数值
    private void setCellValue(final int n, final int n2, final int n3, final int n4) {// 列表类型 | 条目索引 | 列 | 参数值
        // Writes value n4 into column n3 of entry n2 in list n. Screen 3 maps its columns apart: 1
        // is x (third), 2 y (fourth), 3 the code (last). Column 4 goes to third on screens 1 and 4
        // and to extra on screen 2.
        Cell cell = null;
        switch (n) {
            case 1 -> cell = (Cell) staticRows.get(n2);
            case 2 -> cell = (Cell) pieceRows.get(n2);
            case 3 -> cell = (Cell) starRows.get(n2);
            case 4 -> cell = (Cell) extraRows.get(n2);
        }

        switch (n3) {
            case 0:
                cell.id = n4;
                break;
            case 1:
                if (n == 3)
                    cell.third = n4;
                else
                    cell.number = n4;
                break;
            case 2:
                if (n == 3)
                    cell.fourth = n4;
                else
                    cell.first = n4;
                break;
            case 3:
                if (n == 3)
                    cell.last = n4;
                else
                    cell.second = n4;
                break;
            case 4:
                if (n == 1 || n == 4)
                    cell.third = n4;
                else
                    cell.extra = n4;
                break;
            case 5:
                cell.fourth = n4;
                break;
            case 6:
                cell.last = n4;
                break;
        }
    }

    // 推进瞄准用的物理世界
    private void stepAim() {
        starWorld.step();
    }

    // 缩短时间限制，最低为2000
    private static void reduceTimeLimit() {
        // 8000 goes to 5000 and then 2000, where it stays.
        timeLimit -= 3000;
        if (timeLimit <= 2000) {
            timeLimit = 2000;
        }
    }

    // 返回去掉第n行后的数据副本
    private static short[][] removeRow(int n) {
        // Copies every row except row n into a new table one row shorter; n must be a valid row.
        final short[][] array = new short[Gfx.movers.length - 1][7];
        for (int i = 0; i < n; i++)
            System.arraycopy(Gfx.movers[i], 0, array[i], 0, 7);
        if (n < Gfx.movers.length - 1)
            for (int j = n + 1; j < Gfx.movers.length; j++)
                System.arraycopy(Gfx.movers[j], 0, array[j - 1], 0, 7);
        return array;
    }

    // 返回去掉第n个元素后的数组副本
    private Body[] removeCell(final int n) {
        // Removes entry n the same way, keeping cells parallel to Gfx.movers.
        final Body[] array = new Body[cells.length - 1];
        System.arraycopy(cells, 0, array, 0, n);
        if (n < cells.length - 1)
            System.arraycopy(cells, n + 1, array, n, cells.length - n - 1);
        return array;
    }

    /**
     * Seconds of play at scoring time, written by updateScore.
     */
    private long pauseStart;
}
