package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * 游戏主画布类。
 *
 * 负责关卡加载、物理实体的构建与绘制，并在独立线程中运行游戏循环。
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static int centerX = 120;

    public static int animTick = 0;

    private boolean leftHeld2 = false;
    private boolean rightHeld = false;

    public boolean running = true;

    /** 当前被选中的刚体。 */
    private Body selectedBody = null;

    /** 关卡中的可移动刚体，按关卡数据顺序存放。 */
    private Body[] cells = null;

    private boolean busy2 = false;

    private static int frameCounter = 0;

    public static int bonus = 0;

    public static int baseIndex = 0;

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
    public static int lastEvent = 0;

    private static int choiceIndex;

    private static int currentSlot;

    public static int frameCount2;

    private int cursorIndex;

    private byte[] levelOrder = {0, 1, 2};

    private int[][] hitZones = {
        {90, 0, 290, 4, 0},
        {150, 240, 290, -4, 0},
        {40, 0, 290, 4, 0},
        {206, 240, 290, -4, 0}
    };

    private int[] startX = {0, 240, 0, 240};

    private Bullet[] laneSprites = new Bullet[4];

    private int laneCount;

    private final String[] manFrames = {"/res/man1.png", "/res/man2.png"};
    private final String[] manData = {"/res/man1.dat", "/res/man2.dat"};

    public static ItemList accumulator = new ItemList();

    public static Bullet[] backgrounds = new Bullet[5];

    private Bullet[] foregrounds = new Bullet[3];

    private Bullet dialog;

    private boolean hasLoaded;
    private int[] cloudX = new int[4];
    private int[] cloudY = new int[4];
    private int[] cloudSpeed = new int[4];

    private int animFrame;

    private int animPhase;

    private int[] particleX = new int[10];
    private int[] particleY = new int[10];
    private int[] particleLife = new int[10];
    private int[] particleColor = new int[10];
    private int[] particleAlpha = new int[10];
    private int[] colors = {10340018, 3052645};

    public Random random = new Random();

    /**
     * 26 frames that rise from 0 to 12 px in steps of 2 and fall back to 0, with flat runs at each
     * end.
     */
    private int[] bounceOffsets = {0, 0, 0, 0, 0, 0, 0, 2, 4, 6, 8, 10, 12, 12, 10, 8, 6, 4, 2, 0, 0, 0, 0, 0, 0, 0};

    private boolean animating2;

    private int animFrame2;

    private Player musicPlayer;

    private boolean playing = false;

    /** 游戏物理世界。 */
    public static PhysicsWorld physics = new PhysicsWorld(new Vec2(0.0f, 10.0f), 4, new WorldConfig(20, 5));

    public PhysicsWorld aimTarget = new PhysicsWorld(new Vec2(0.0f, 10.0f), 4, new WorldConfig(20, 5));

    private int stepCount = 0;

    private static int timeLimit = 8000;

    private boolean gameWon = false;

    private boolean busy3 = false;

    public static boolean timerRunning = false;

    private long startTick = 0L;

    private long lastTickTime = 0L;

    private long frameStart = 0L;

    private long frameEnd = 0L;

    private long sleepTime = 0L;

    public static boolean gameRunning = false;

    public static boolean exitRequested = false;

    private boolean dirty = false;

    private boolean dialogOpen = false;

    public boolean repaintNeeded;

    /** 游戏循环所在的线程。 */
    private Thread gameThread = null;

    public static byte gameMode = 0;

    public int subState;

    private boolean waiting = false;

    private int delayCount = 0;

    private int gcCounter = 0;

    public static boolean paused = false;

    public MenuController recordStore;

    public static int speed = 10;

    private static byte page;

    private int tickCount;

    private int offsetX = 0;

    private int offsetY = 0;

    private Image bufferImage = null;

    private Graphics bufferGraphics = null;

    private Image backBufferImage = null;

    private Graphics backBufferGraphics = null;

    private int comboTier3Hits;

    private int comboTier4Hits;

    private int comboTier5Hits;

    private int scrollY;

    private boolean pointerDown;

    private boolean dragging;

    private boolean moved = false;

    private long startTime;

    private long elapsedTime;

    private long totalTime;

    private boolean dirty2;

    private boolean hasItemThree;

    private boolean hasItemTwo;

    private boolean hasItemOne;

    private boolean hasItemZero;

    private boolean finished;

    private static StringBuffer textBuffer;

    private static int textPos = 0;

    private static int textLen = 0;

    public static byte inputMode;

    private int menuIndex;

    private int menuTop = 0;

    private int menuScroll = 0;

    private int selRow = 0;

    private int selCol = 0;

    private int selPage = 0;

    private int rowHeight = 15;

    private int padding = 2;

    private int fontHeight = 14;

    private int buttonWidth = 40;

    private int iconWidth = 44;

    private int iconHeight = 55;

    private int col1Spacing = 33;

    private int cellSize = 40;

    private int columns;

    private int extraOffset;

    private boolean leftHeld = false;

    private boolean fieldSelected = false;

    private boolean confirming = false;

    private boolean downHeld = false;

    private boolean editing = false;

    private boolean autoMoving = false;

    private int actionIndex;

    private final String[] actionLabels = {"Add ", "Delete ", "Complete "};

    private int bottomY = 240 - Gfx.labelWidth() - 1;
    private int buttonY = 320 - Gfx.lineHeight * 3;
    /**
     * Field initializers run in declaration order, so bottomY and buttonY must stay above this
     * table. The three rows sit one line height apart, up from y 320.
     */
    private int[][] buttonBounds = {
        {bottomY, buttonY},
        {bottomY, 320 - Gfx.lineHeight * 2},
        {bottomY, 320 - Gfx.lineHeight}
    };

    private ItemList bulletPool = new ItemList();

    private ItemList dragPoint = new ItemList();
    private ItemList effectPool = new ItemList();
    private ItemList gravityVector = new ItemList();

    private final String[] menuLabels = {"Menu ", "Wide ", "Top ", "X", "Y", "Angle "};
    private final String[] helpLabels = {"Menu ", "Wide ", "Top ", "Please re-enter after exit "};
    private final String[] axisLabels = {"X", "Y", "Angle "};
    private static final int[] primaryValues = {20, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    private static final int[] altKeyMap = {20, 21, 22, 23, 24, 25, 26, 27, 28, 29};
    private int menuOffset = 0;
    /** 角度档位（度）。 */
    private static final int[] angleSteps = {0, 45, 90, 180, 225, 270};

    private static int leadingZeroMode = 0;
    private static int leadingZeroCol = 0;

    public static byte difficulty;

    public byte listState;

    private int categoryId;

    private int frameCount;

    public static String[] fromNames;

    public static String[] authors;

    public static int[] ids;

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

    private static int highlightIndex;

    public static int maxLevel = 9;

    public static int itemCount;

    private static int firstRow;
    private static String currentTitle;
    private static String currentAuthor;
    public static String currentKey;
    public static byte[] saveBytes;

    private MenuController saveStore;
    private byte[][] levelData;
    private String[] textLines;

    private int[] levelSizes;

    private ByteArrayInputStream byteIn;
    private DataInputStream dataIn;
    private static boolean bossDefeated;

    public AboutScreen levelMap;

    private boolean dialogVisible;

    private boolean blinkOn;

    private boolean confirmPending;
    private int cursorPos;
    private static Body focusBody;
    public static int currentMove = 0;
    public static boolean bonusGranted = false;

    public static int bestTime;
    private int retryCount;
    public static int collected;

    private int difficultyValue;

    private int breakValue;

    private int curveValue;

    private boolean needsStart;

    private boolean downHeld2;

    public MainMenu audioPlayer;

    private boolean firstFrame;

    private boolean levelLoaded;

    private boolean animating;

    private boolean blinkVisible = true;

    public static boolean debugMode;
    private int blinkTick;
    private int animFrame3;

    public static int cursorX;
    public static int cursorY;

    public static byte difficultyLevel;

    public static int transitionType;
    private boolean ballLaunched;

    private boolean ballCaught;

    private int comboTimer;
    private int bounceCount;
    private int fallCount;
    private int hitX;
    private int hitY;
    private int hitScore;

    private Image leftCurtain = null;

    private Image hoverImage = null;
    private Image backImage2 = null;

    public Image coinImage;

    public Image boxImage;

    public Image ballImage;

    public Image background;

    public Image backgroundImage;
    public Image[] frameImages = new Image[7];
    public Image[] buttonImages = new Image[6];

    private Image[] pageIcons = new Image[2];

    private Image[] bgImages = new Image[3];

    private Image titleImage;
    private Image cursorImage2;
    private Image backIcon;
    private Image arrowImage;
    private Image doorImage;
    private Image keyImage;
    private Image winImage;
    private Image loseImage;
    private Image backButtonImage;
    private Image[] flagImages = new Image[3];

    private Image barFullImage;
    private Image barLeftImage;
    private Image barFullRightImage;

    private Image barRightImage;
    private Image bottomLeftImage;

    private Image bottomRightImage;

    private Image hillImage;
    private Image grassImage;
    private Image selectImage;
    private Image helpImage;
    private Image emptyBarImage;
    private Image difficultyImage;
    private Image difficultyImage1;
    private Image brickImage;
    private Image difficultyImage3;

    public static Image cursorImage;
    public static Image backgroundImage2;

    private Image[] smokeImages = new Image[3];
    private Image[] sparkImages = new Image[3];

    public Image[] backImages04 = new Image[4];
    public Image[] backImages01 = new Image[3];
    private Image mapUpImage = null;
    private Image godImage = null;
    private Image hookImage = null;
    public Image[] markerImages = new Image[4];
    private Image gateImage;
    private Image activeLogo;

    private Image cachedImage = null;

    public int minX = -50;

    public int maxX = 50;

    public int minY = -80;
    public int maxY = 80;

    public int blinkTick2 = 0;

    public boolean busy = false;

    public int buttonWidth2 = Gfx.labelWidth();
    public int buttonHeight2 = Gfx.labelHeight();

    public int marginLeft = 5;

    public int marginTop = 10;
    /**
     * marginLeft and col1Spacing are declared earlier, so they are already set here. This gives
     * contentTop = 10 + 33 = 43.
     */
    public int contentLeft = marginLeft + Gfx.labelWidth();
    public int contentTop = marginTop + col1Spacing;

    public int gridUnit = 10;
    public int rowStartY = 80;
    public int gridWidth = gridUnit * 10;
    /**
     * 240 - 100 - 3 puts the grid's left edge at x 137.
     */
    public int gridLeft = 240 - gridWidth - 3;

    public GameCanvas(byte mode) {
        setFullScreenMode(true);
        gameMode = mode;
        // With a 40 px button and 40 px cells this gives (320 - 40) / 40 = 7 columns.
        this.columns = (320 - this.buttonWidth) / this.cellSize;
        this.extraOffset = 0;
        this.firstFrame = true;
        recordStore = new MenuController("gameRms", 1);
        cachedImage = Gfx.loadImage("sun_back");
        dialog = new Bullet("/res/sunrise.dat", "/res/sunrise_mask.png");
        // The thread is started last so that run sees every field set above already initialized.
        startGameThread();
    }

    private void startGameThread() {
        gameThread = new Thread(this);
        gameThread.start();
        gameRunning = true;
        exitRequested = false;
    }

    /** 加载关卡数据并重置游戏会话状态。 */
    private void loadLevel() {
        animating2 = true;
        // The vector pool is reset before resetState rebuilds the worlds, which allocate new
        // shapes and vectors.
        VecPool.reset();
        resetState();
        this.resetSession();
        unloadImages(1);
        unloadImages(6);
        // Runs after both image groups are released, so the collection can reclaim them together
        // with the old level's bodies.
        System.gc();
        this.lastTickTime = System.currentTimeMillis();
    }

    private void resetState() {
        this.gcCounter = 0;
        startTime = 0;
        elapsedTime = 0;
        totalTime = 0;
        dirty2 = false;
        this.hasItemThree = false;
        this.hasItemOne = false;
        this.hasItemZero = false;
        finished = false;
        timeLimit = 8000;
        currentMove = 0;
        retryCount = 0;
        this.comboTier3Hits = 0;
        comboTier4Hits = 0;
        this.comboTier5Hits = 0;
        this.difficultyValue = 0;
        breakValue = 0;
        curveValue = 0;
        timerRunning = false;
        // Level index is slot times ten plus choice, so slot 1 with choice 3 gives 13, which is
        // "/dat/14.btb". With 30 level files, slot must be 0 to 2 and choice 0 to 9 whenever
        // buildLevel reads levelFiles. This must be set before buildLevel runs, which reads
        // lastEvent.
        lastEvent = currentSlot * 10 + choiceIndex;
        gameWon = false;
        busy3 = false;
        frameCounter = 0;
        busy2 = false;
        // Both worlds are emptied before buildLevel and addDecorations add to them. Otherwise
        // bodies from the previous level would stay in the simulation.
        physics.clear();
        // Gravity is raised from the construction value of 10 to 30 on every level load. aimTarget
        // is set the same way below.
        physics.setGravity(0.0f, 30.0f);
        bonus = 0;
        baseIndex = 0;
        bonusCount = 0;
        activeCount = 0;
        aimTarget.clear();
        aimTarget.setGravity(0.0f, 30.0f);

        buildLevel(physics);
        addDecorations();

        for (int i2 = 0; i2 < 4; i2++) {
            // nextInt() % 5 lies in -4..4 and is added to the lane's current value, so each load
            // shifts it by up to 4 either way.
            this.hitZones[i2][0] = (random.nextInt() % 5) + this.hitZones[i2][0];
            this.hitZones[i2][4] = 0;
            this.hitZones[i2][1] = this.startX[i2];
            // Even lanes start at x 0 and step +4, odd lanes start at 240 and step -4, matching
            // the startX table.
            if (i2 % 2 == 0) {
                this.hitZones[i2][3] = 4;
            } else {
                this.hitZones[i2][3] = -4;
            }
        }
        this.laneCount = 0;
        accumulator.clear();
        this.scrollY = 6;
        // levelOrder has three entries, so currentSlot must be 0 to 2 here as well.
        releaseResources(this.levelOrder[currentSlot]);
        this.hasLoaded = true;
        this.animFrame = 0;
        this.animPhase = 0;
        this.animFrame3 = 0;
        this.blinkTick = 0;
        transitionType = 0;
        this.animFrame2 = 6;
    }

    /** 按 Gfx.decorations 的数据向 aimTarget 添加圆形静态实体。 */
    private void addDecorations() {
        int rows = Gfx.decorations.length;
        for (int i2 = 0; i2 < rows; i2++) {
            Body player = new NetBody("", new CircleShape(10.0f));
            player.style = Gfx.decorations[i2][6];
            player.kind = Gfx.decorations[i2][0];
            player.setPosition(Gfx.decorations[i2][1], Gfx.decorations[i2][2]);
            aimTarget.add(player);
        }
    }

    private void buildLevel(PhysicsWorld world) {
        if (gameMode == 5) {
            loadTables();
        } else if (gameMode != 12) {
            LevelLoader.load(this.levelFiles[lastEvent]);
        }
        Gfx.cursor = 0;
        Gfx.limit = 15;
        this.running = true;
        // activeCount is fixed to the number of static rows before the loop, even if some rows add
        // no body.
        activeCount = Gfx.staticBodies.length;
        int i2 = activeCount;
        int added = 0;
        StringBuffer bodyName = new StringBuffer("Static");
        int nameLen = bodyName.length() - 1;
        for (int i3 = 0; i3 < i2; i3++) {
            bodyName.append(i3);
            // Row layout: [0] shape type, [1],[2] position, [3],[4] size (radius in [3] for
            // circles), [5] angle in degrees, [6] style. A row with any other type adds no body.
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
                case 2: // Polygon
                {
                    // For polygons the angle is baked into the vertices, so body.angle stays at
                    // its default instead of being set from [5].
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

        int i3 = Gfx.movers.length;
        this.cells = new Body[i3];
        bodyName.delete(0, bodyName.length());
        bodyName.append("Mover");
        nameLen = bodyName.length() - 1;
        for (i2 = 0; i2 < i3; i2++) {
            bodyName.append(i2);
            // Mover type must be 0, 1 or 2, because every slot of cells is used right after the
            // switch.
            switch (Gfx.movers[i2][0]) {
                case 0: // Box
                    this.cells[i2] = new Body(bodyName.toString(), new Point2(Gfx.movers[i2][1], Gfx.movers[i2][2]),
                            Gfx.movers[i2][3]);
                    break;
                case 1: // Circle
                    // For circles only [1] is used as the radius.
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
            // Every mover starts at (120, 60) moving down at 105, whatever its row holds, so only
            // shape and [3] come from the level data.
            this.cells[i2].setVelocity(new Vec2(0.0f, 105.0f));
            this.cells[i2].setPosition(120.0f, 60.0f);
            bodyName.delete(nameLen, bodyName.length());
        }
        selectCurrentCell();
    }

    private void drawBody(Graphics g, Body body) {
        // Static bodies are built as NetBody and drawn white. Movers are plain Body and drawn
        // orange.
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
        if (body.shape instanceof ShapeSpline) {
            drawPolyline(g, body, (ShapeSpline) body.shape);
        }
    }

    /**
     * Fills a fan from vertex 0, assuming a convex outline. Five vertices give three triangles
     * (0,1,2), (0,2,3), (0,3,4). With fewer than three vertices nothing is filled.
     */
    private static void drawPolyline(Graphics g, Body body, ShapeSpline vs) {
        // 以第一个顶点为扇心填充三角形
        Vec2[] vec2Arr = vs.vertices(body.position, body.angle);
        int n = vec2Arr.length - 1;
        for (int i2 = 1; i2 < n; i2++) {
            Gfx.fillTriangle(g, vec2Arr[0], vec2Arr[i2], vec2Arr[i2 + 1]);
        }

        g.setColor(0);
        Vec2 vec2_1 = null, vec2_2 = null;
        // meshNo starts at the last index, so the first edge closes the outline from the last
        // vertex back to vertex 0. Each later edge joins a vertex to the one before it.
        int meshNo = n;
        for (int i2 = 0; i2 < vec2Arr.length; i2++) {
            vec2_1 = vec2Arr[i2];
            vec2_2 = vec2Arr[meshNo];
            Gfx.drawLine(g, vec2_1, vec2_2);
            meshNo = i2;
        }
    }

    /**
     * Expects exactly four vertices in outline order. The quad is filled as two triangles split
     * along the 0-2 diagonal.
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

    private static void drawCircle(Graphics g, Body body, CircleShape vs) {
        // Adding 0.5 before the cast rounds positive coordinates to the nearest pixel. Negative
        // ones still truncate toward zero.
        int x = (int) (body.position.getX() + 0.5f);
        int y = (int) (body.position.getY() + 0.5f);
        float radius = vs.radius;
        float angle = body.angle;
        int width = (int) (radius * 2.0f);
        // This radius line shows the body's rotation, which a filled disc alone would hide.
        int dx = (int) (Math.cos(angle) * radius);
        int dy = (int) (Math.sin(angle) * radius);
        // Below radius 3 a 2 px ring would leave almost no fill, so a 1 px outline is drawn over
        // the fill instead.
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

            // The inner disc is 2 px smaller on each side, leaving a 2 px black ring. With radius
            // 10 the outer disc is 20 px wide at x-10 and the inner one 16 px wide at x-8.
            float rw = radius - 2f;
            width -= 4;
            g.fillArc((int) (x - rw), (int) (y - rw), width, width, 0, 360);
            g.setColor(0);
            g.drawLine(x, y, x + dx, y + dy);
        }
    }

    private void drawPointer(Graphics g, Panel m) {
        int px = (int) m.position.getX();
        int py = (int) m.position.getY();
        if (this.dialogOpen) {
            g.setColor(0x0000FF);
            // 6 px dot centered on the pointer position.
            g.fillArc(px - 3, py - 3, 6, 6, 0, 360);
        }
        if (this.dirty) {
            // Direction is scaled to a 10 px line, so direction (0.6, 0.8) draws to (px+6, py+8).
            int drawX = (int) (m.direction.getX() * 10.0f);
            int drawY = (int) (m.direction.getY() * 10.0f);
            g.setColor(0xCCCCCC);
            g.drawLine(px, py, px + drawX, py + drawY);
        }
    }

}
