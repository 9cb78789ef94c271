package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 游戏主画布类，实现 Runnable，并使用双缓冲绘制。
 */
public final class GameCanvas extends Canvas implements Runnable {


    public static int mode = 120;

    public boolean active = true;
    private Level currentLevel = null;
    private Level[] cells = null;
    private static int counter = 0;
    public static int instanceCount = 0;

    /**
     * 创建网并加入物理世界。
     */
    private static void createNet() {
        final Level netBody = new NetBody("net", new Point2(240.0f, 10.0f));
        // A static body is not moved by the simulation. It is placed at 120, 294 on the 240x320
        // buffer.
        netBody.isStatic = true;
        netBody.setPosition(120.0f, 294f);
        GameCanvas.physics.addBody(netBody);
        GameCanvas.focusBody = netBody;
        instanceCount++;
    }

    /**
     * 将网从物理世界中移除。
     */
    public final static void destroyNet() {
        GameCanvas.physics.removeBody(GameCanvas.focusBody);
        instanceCount--;
        bonus--;

    }

    // 计算游戏的当前成绩
    private void updateScore() {
        // Base part of the round score. For non-negative lastEvent it runs from 10 to gridUnit *
        // 10. With gridUnit 10 and lastEvent 23 it is (3 + 1) * 10 = 40. A negative lastEvent
        // gives a negative Java remainder and a lower value.
        difficultyValue = ((lastEvent % gridUnit + 1) * 10);
        // Whole seconds elapsed since lastTickTime, with totalTime subtracted first. Integer
        // division truncates, so 35 900 ms becomes 35.
        pauseStart = (System.currentTimeMillis() - lastTickTime - totalTime) / 1000;
        // Time bonus. Under 20 s it is gridUnit * 10 (100 by default). From 20 s to 50 s it falls
        // by 3 per second: 90 at 20 s, 45 at 35 s, 0 at 50 s. Past 50 s neither branch runs, so
        // curveValue keeps whatever it held before.
        if (pauseStart < 20L) {
            curveValue = gridUnit * 10;
        } else if (pauseStart <= 50L) {
            curveValue = (int) ((gridUnit - 1) * 10 - (pauseStart - 20L) * 3L);
        }

        // Combo weights are 10 for tier 3, 30 for tier 4 and 20 for tier 5. Hits of 2, 1 and 1
        // give 20 + 30 + 20 = 70.
        breakValue = comboTier3Hits * 10 + comboTier4Hits * 30 + comboTier5Hits * 20;

        // retryCount holds this round's total. addScore only adds retryCount, so updateScore must
        // run first or the previous round's value is added again.
        retryCount = difficultyValue + curveValue + breakValue;
    }

    // 将本次成绩累加到总分
    private void addScore() {

        bestTime += retryCount;

    }

    // 加载MIDI音乐
    private void loadMusic(String fileName) {
        try {
            // On failure, music keeps its previous value. If that is null, playMusic does nothing.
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

    // 停止并释放音乐播放器
    private void stopMusic() {
        try {
            if (music != null) {
                music.stop();
                music.close();
            }
            // If stop or close throws, this line is skipped and music stays non-null.
            music = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 创建双缓冲及精灵资源
    private void createBuffers() {
        // The full-screen back buffer is 240x320. The second buffer is 240x240.
        this.bufferImage = Image.createImage(240, 320);
        this.backGraphics = bufferImage.getGraphics();

        this.backImage = Image.createImage(240, 240);
        this.backGraphics2 = backImage.getGraphics();

        // 初始化人物图像
        for (int i = 0; i < 4; i++) {

            // nextInt() % 2 can be -1, and abs maps that to 1. The index is therefore always 0 or
            // 1, matching the two-entry manData and manFrames arrays.
            int r = Math.abs(random.nextInt() % 2);// 随机选取人物
            laneSprites[i] = new Menu(manData[r], manFrames[r]);

        }

        // 初始化前背景图像
        for (int i = 0; i < 5; i++) {

            // backgrounds is static, so every canvas that runs this replaces the shared entries.
            backgrounds[i] = new Menu("/res/firework.dat", "/res/firework1.png");
        }
        for (int i = 0; i < 3; i++) {

            foregrounds[i] = new Menu("/res/firework.dat", "/res/firework1.png");
        }


    }

    // 释放GameCanvas对象资源
    private void releaseBuffers() {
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

            foregrounds[i] = null;
        }

        // Fields are cleared first so the images become unreachable before the collection request.
        // System.gc is only a hint.
        System.gc();
    }

    // 绘制编辑列表中的一行：类型图标、各参数格及选中箭头
    private void drawItemCell(Graphics graphics, int x, int y, int n) {
        Cell cell = null;
        switch (n) {
            case 1 -> {

                cell = (Cell) leftItems.get(x);
                switch (cell.shape) {
                    case 0:
                        AnimationData.fillRect(graphics, buttonSpacing + 2, buttonWidth + y * cellSize, 20, 20, 0x826BE7);
                        break;
                    case 1:
                        AnimationData.fillCircle(graphics, buttonSpacing + 2, buttonWidth + y * cellSize, 20, 0xE7DC73);
                        break;
                    case 2:
                        AnimationData.fillTriangle(graphics, buttonSpacing + 2, buttonWidth + y * cellSize, buttonSpacing + 20, buttonWidth + y * cellSize, buttonSpacing, buttonWidth + y * cellSize + 20, 0x9EC99B);
                }

                for (int i = 1; i < 7; i++) {// 参数类型 | 参数值

                    // hudX is compared with the screen row y, not the list index, so the highlight
                    // follows the visible row after scrolling.
                    if (i == fieldIndex && y == hudX) {

                        AnimationData.drawFrame(graphics, buttonSpacing + i * col1Spacing, buttonWidth + y * cellSize, 30, 20, 0xB0E0E6);

                        if (downHeld)
                            drawCursor(graphics, y, i, n);

                    } else
                        AnimationData.drawFrame(graphics, buttonSpacing + i * col1Spacing, buttonWidth + y * cellSize, 30, 20, 0xFF8800);
                }

                if (fieldSelected) {

                    if (y == hudX) {

                        if (fieldIndex == 0) {

                            AnimationData.drawString(graphics, "A", buttonSpacing + fieldIndex * col1Spacing + 5, buttonWidth + y * cellSize - 16,
                                    20, 0xB0E0E6, AnimationData.font, true);

                            AnimationData.drawString(graphics, "v", buttonSpacing + fieldIndex * col1Spacing + 5, buttonWidth + y * cellSize + 19,
                                    20, 0xB0E0E6, AnimationData.font, true);

                        } else if (fieldIndex == 1 || fieldIndex == 6) {

                            AnimationData.drawString(graphics, "A", buttonSpacing + fieldIndex * col1Spacing + 10, buttonWidth + y * cellSize - 13,
                                    20, 0xB0E0E6, AnimationData.font, true);

                            AnimationData.drawString(graphics, "v", buttonSpacing + fieldIndex * col1Spacing + 10, buttonWidth + y * cellSize + 18,
                                    20, 0xB0E0E6, AnimationData.font, true);
                        }
                    }
                }
                drawRow(graphics, x, y, n);
            }
            case 2 -> {

                cell = (Cell) dragPoint.get(x);
                switch (cell.shape) {
                    case 0:
                        AnimationData.fillRect(graphics, buttonPadding, buttonWidth + y * cellSize, 20, 20, 0x826BE7);
                        break;
                    case 1:
                        AnimationData.fillCircle(graphics, buttonPadding, buttonWidth + y * cellSize, 20, 0xE7DC73);

                        break;
                    case 2:
                        AnimationData.fillTriangle(graphics, buttonPadding, buttonWidth + y * cellSize, buttonPadding + 20, buttonWidth + y * cellSize, buttonPadding, buttonWidth + y * cellSize + 20, 0x9EC99B);
                }

                for (int i = 1; i < 5; i++) { // 参数类型 | 参数值

                    if (i == fieldIndex && y == hudX) {

                        AnimationData.drawFrame(graphics, buttonPadding + i * buttonMargin, buttonWidth + y * cellSize, 30, 20, 0xB0E0E6);

                        if (downHeld)
                            drawCursor(graphics, y, i, n);
                    } else
                        AnimationData.drawFrame(graphics, buttonPadding + i * buttonMargin, buttonWidth + y * cellSize, 30, 20, 0xFF8800);
                }

                if (fieldSelected) {

                    if (y == hudX) {

                        if (fieldIndex == 0) {

                            AnimationData.drawString(graphics, "A", buttonPadding + fieldIndex * buttonMargin + 5, buttonWidth + y * cellSize - 16,
                                    20, 0xB0E0E6, AnimationData.font, true);

                            AnimationData.drawString(graphics, "v", buttonPadding + fieldIndex * buttonMargin + 5, buttonWidth + y * cellSize + 19,
                                    20, 0xB0E0E6, AnimationData.font, true);

                        } else if (fieldIndex == 1) {

                            AnimationData.drawString(graphics, "A", buttonPadding + fieldIndex * buttonMargin + 10, buttonWidth + y * cellSize - 13,
                                    20, 0xB0E0E6, AnimationData.font, true);

                            AnimationData.drawString(graphics, "v", buttonPadding + fieldIndex * buttonMargin + 10, buttonWidth + y * cellSize + 18,
                                    20, 0xB0E0E6, AnimationData.font, true);
                        }
                    }
                }
                drawRow(graphics, x, y, n);
            }
            case 3 -> {
                cell = (Cell) effectPool.get(x);

                switch (cell.shape) {
                    case 0:

                        // The clip is reset to the full 240x320 area before each image. Anchor 20
                        // is Graphics.TOP | Graphics.LEFT. Shapes other than 0 and 1 draw no icon
                        // here.
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(coinImage, buttonHeight, buttonWidth + y * cellSize, 20);
                        break;

                    case 1:
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(boxImage, buttonHeight, buttonWidth + y * cellSize, 20);

                        break;
                }

                for (int i = 1; i < 4; i++) { // 参数类型 | 参数值

                    if (i == fieldIndex && y == hudX) {

                        AnimationData.drawFrame(graphics, buttonHeight + i * col3Spacing, buttonWidth + y * cellSize, 30, 20, 0xB0E0E6);

                        if (downHeld)
                            drawCursor(graphics, y, i, n);

                    } else
                        AnimationData.drawFrame(graphics, buttonHeight + i * col3Spacing, buttonWidth + y * cellSize, 30, 20, 0xFF8800);
                }

                if (fieldSelected) {

                    if (y == hudX) {

                        if (fieldIndex == 0) {

                            AnimationData.drawString(graphics, "A", buttonHeight + fieldIndex * col3Spacing + 5, buttonWidth + y * cellSize - 16,
                                    20, 0xB0E0E6, AnimationData.font, true);

                            AnimationData.drawString(graphics, "v", buttonHeight + fieldIndex * col3Spacing + 5, buttonWidth + y * cellSize + 19,
                                    20, 0xB0E0E6, AnimationData.font, true);

                        } else if (fieldIndex == 3) {

                            AnimationData.drawString(graphics, "A", buttonHeight + fieldIndex * col3Spacing + 10, buttonWidth + y * cellSize - 13,
                                    20, 0xB0E0E6, AnimationData.font, true);

                            AnimationData.drawString(graphics, "v", buttonHeight + fieldIndex * col3Spacing + 10, buttonWidth + y * cellSize + 18,
                                    20, 0xB0E0E6, AnimationData.font, true);
                        }
                    }
                }
                drawRow(graphics, x, y, n);
            }
            case 4 -> {
                cell = (Cell) gravityVector.get(x);

                switch (cell.shape) {
                    case 0:
                        AnimationData.fillRect(graphics, buttonSpacing + 2, buttonWidth + y * cellSize, 20, 20, 0x826BE7);
                        break;
                    case 1:
                        AnimationData.fillCircle(graphics, buttonSpacing + 2, buttonWidth + y * cellSize, 20, 0xE7DC73);

                        break;
                    case 2:
                        AnimationData.fillTriangle(graphics, buttonSpacing + 2, buttonWidth + y * cellSize, buttonSpacing + 20, buttonWidth + y * cellSize, buttonSpacing, buttonWidth + y * cellSize + 20, 0x9EC99B);
                }

                for (int i = 1; i < 7; i++) { // 参数类型 | 参数值

                    if (i == fieldIndex && y == hudX) {

                        AnimationData.drawFrame(graphics, buttonSpacing + i * col1Spacing, buttonWidth + y * cellSize, 30, 20, 0xB0E0E6);

                        if (downHeld)
                            drawCursor(graphics, y, i, n);
                    } else
                        AnimationData.drawFrame(graphics, buttonSpacing + i * col1Spacing, buttonWidth + y * cellSize, 30, 20, 0xFF8800);
                }

                if (fieldSelected) {

                    if (y == hudX) {

                        if (fieldIndex == 0) {

                            AnimationData.drawString(graphics, "A", buttonSpacing + fieldIndex * col1Spacing + 5, buttonWidth + y * cellSize - 16,
                                    20, 0xB0E0E6, AnimationData.font, true);

                            AnimationData.drawString(graphics, "v", buttonSpacing + fieldIndex * col1Spacing + 5, buttonWidth + y * cellSize + 19,
                                    20, 0xB0E0E6, AnimationData.font, true);

                        } else if (fieldIndex == 1 || fieldIndex == 6) {

                            AnimationData.drawString(graphics, "A", buttonSpacing + fieldIndex * col1Spacing + 10, buttonWidth + y * cellSize - 13,
                                    20, 0xB0E0E6, AnimationData.font, true);

                            AnimationData.drawString(graphics, "v", buttonSpacing + fieldIndex * col1Spacing + 10, buttonWidth + y * cellSize + 18,
                                    20, 0xB0E0E6, AnimationData.font, true);
                        }
                    }
                }
                drawRow(graphics, x, y, n);
            }

        }
    }

    // 绘制编辑界面：背景、选中行、表头及从滚动位置起的各行
    private void drawEditorPanel(Graphics graphics, int x) {

        graphics.drawImage(backButtonImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // 选中行高亮
        AnimationData.fillRect(graphics, 0, buttonWidth - 5 + hudX * cellSize, 240, 30, 0x888888);

        int size = 0;
        switch (x) {
            case 1 -> {

                // 类型 | 参数值

                for (int i = 0; i < 6; i++)
                    AnimationData.drawString(graphics, menuLabels[i], 20 + (i + 1) * col1Spacing, 10, 17, 0xff0000, AnimationData.font, true);
                if ((size = leftItems.size) == 0)
                    break;

                if (fieldIndex == 0) {

                    AnimationData.fillRect(graphics, buttonSpacing - 5, buttonWidth - 5 + hudX * cellSize, 32, 30, 0xB0E0E6);
                }

                // Rows are drawn from entry extraOffset onward, and screen row i shows entry
                // extraOffset + i.
                for (int i = 0, j = extraOffset; j < size; i++, j++)
                    drawItemCell(graphics, j, i, x);
            }
            case 2 -> {

                // 类型 | 参数值
                for (int i = 0; i < 4; i++)
                    AnimationData.drawString(graphics, helpLabels[i], 32 + (i + 1) * buttonMargin, 10, 17, 0xff0000, AnimationData.font, true);
                if ((size = dragPoint.size) == 0)
                    break;

                if (fieldIndex == 0)
                    AnimationData.fillRect(graphics, buttonPadding - 5, buttonWidth - 5 + hudX * cellSize, 30, 30, 0xB0E0E6);

                for (int i = 0, j = extraOffset; j < size; i++, j++)
                    drawItemCell(graphics, j, i, x);
            }
            case 3 -> {

                // 类型 | 参数值
                for (int i = 0; i < 3; i++)
                    AnimationData.drawString(graphics, axisLabels[i], 32 + (i + 1) * col3Spacing, 10, 17, 0xff0000, AnimationData.font, true);
                if ((size = effectPool.size) == 0)
                    break;

                if (fieldIndex == 0)

                    AnimationData.fillRect(graphics, buttonHeight - 5, buttonWidth - 5 + hudX * cellSize, 30, 30, 0xB0E0E6);

                for (int i = 0, j = extraOffset; j < size; i++, j++)
                    drawItemCell(graphics, j, i, x);
            }
            case 4 -> {

                // 类型 | 参数值
                for (int i = 0; i < 6; i++)
                    AnimationData.drawString(graphics, menuLabels[i], 20 + (i + 1) * col1Spacing, 10, 17, 0xff0000, AnimationData.font, true);
                if ((size = gravityVector.size) == 0)
                    break;

                if (fieldIndex == 0)
                    AnimationData.fillRect(graphics, buttonSpacing - 5, buttonWidth - 5 + hudX * cellSize, 32, 30, 0xB0E0E6);

                for (int i = 0, j = extraOffset; j < size; i++, j++)
                    drawItemCell(graphics, j, i, x);
            }
        }

        // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, which pins the text to the bottom-right
        // corner of the 240x320 canvas.
        AnimationData.drawString(graphics, "\u0412\u0440\u0435\u043c\u044f: ", 237, 317, 40, 0xFFFF00, AnimationData.font, true);
    }

    // 向对应列表添加一个默认条目
    private void initItemList(int i) {
        Cell cell;
        switch (i) {
            case 1 -> {
                cell = new Cell(0, 0, 20, 20,0, 0,20);
                leftItems.add(cell);
            }
            case 2 -> {
                cell = new Cell(0, 0, 20, 20,30);
                dragPoint.add(cell);
            }
            case 3 -> {
                cell = new Cell(0, 0, 0, 20);
                effectPool.add(cell);
            }
            case 4 -> {
                cell = new Cell(0, 0, 20, 20,0, 0,20);
                gravityVector.add(cell);
            }
        }

    }

    // 设置条目某一列的参数值
    private void setCellValue(final int n, final int n2, final int n3, final int n4) {// 列表类型 | 条目索引 | 列 | 参数值
        Cell cell = null;
        switch (n) {
            case 1 -> cell = (Cell) leftItems.get(n2);
            case 2 -> cell = (Cell) dragPoint.get(n2);
            case 3 -> cell = (Cell) effectPool.get(n2);
            case 4 -> cell = (Cell) gravityVector.get(n2);
        }

        switch (n3) {
            case 0:
                cell.shape = n4;
                break;
            // The column meaning depends on the list. In list 3, columns 1 to 3 are x, y and
            // angle. In the other lists they are mass, width and height.
            case 1:
                if (n == 3)
                    cell.x = n4;
                else
                    cell.mass = n4;
                break;
            case 2:
                if (n == 3)
                    cell.y = n4;
                else
                    cell.width = n4;
                break;
            case 3:
                if (n == 3)
                    cell.angle = n4;
                else
                    cell.height = n4;
                break;
            // Column 4 is x for lists 1 and 4 and radius otherwise. This matches lists 1 and 4
            // drawing six parameter frames while list 2 draws four.
            case 4:
                if (n == 1 || n == 4)
                    cell.x = n4;
                else
                    cell.radius = n4;
                break;
            case 5:
                cell.y = n4;
                break;
            case 6:
                cell.angle = n4;
                break;
        }
    }

    // 推进瞄准用的物理世界
    private void stepAim() {
        aimWorld.step();
    }

    // 缩短时间限制，最低为2000
    private static void reduceTimeLimit() {
        timeLimit -= 3000;
        if (timeLimit <= 2000) {
            timeLimit = 2000;
        }
    }

    // 返回去掉第n行后的数据副本
    private static short[][] removeRow(int n) {
        final short[][] array = new short[AnimationData.cellData.length - 1][7];
        for (int i = 0; i < n; i++)
            System.arraycopy(AnimationData.cellData[i], 0, array[i], 0, 7);
        if (n < AnimationData.cellData.length - 1)
            for (int j = n + 1; j < AnimationData.cellData.length; j++)
                System.arraycopy(AnimationData.cellData[j], 0, array[j - 1], 0, 7);
        return array;
    }

    // 返回去掉第n个元素后的数组副本
    private Level[] removeCell(final int n) {
        final Level[] array = new Level[cells.length - 1];
        System.arraycopy(cells, 0, array, 0, n);
        if (n < cells.length - 1)
            System.arraycopy(cells, n + 1, array, n, cells.length - n - 1);
        return array;
    }

    private final String[] manFrames = new String[]{
            "/res/man1.png",
            "/res/man2.png"
    };
    private final String[] manData = new String[]{
            "/res/man1.dat",
            "/res/man2.dat"
    };
    public static Menu[] backgrounds = new Menu[5];
    private Menu[] foregrounds = new Menu[3];
    private Menu[] laneSprites = new Menu[4];
    public Random random = new Random();
    private Player music;

    /**
     * physics is static and shared by every canvas, while aimWorld belongs to each instance. Both
     * start with gravity 10 along positive y.
     */
    public static PhysicsWorld physics = new PhysicsWorld(new Vector2(0.0F, 10.0F), 4, new IntPair(20, 5));
    public PhysicsWorld aimWorld = new PhysicsWorld(new Vector2(0.0F, 10.0F), 4, new IntPair(20, 5));
    private static int timeLimit = 8000;
    private long lastTickTime = 0L;

    //**************双缓冲画布**************************************//

    private Image bufferImage = null;
    private Graphics backGraphics = null;
    private Image backImage = null;
    private Graphics backGraphics2 = null;

    private int comboTier3Hits;
    private int comboTier4Hits;
    private int comboTier5Hits;
    private long totalTime;

    private boolean keyUp;
    private boolean keyDown;
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyFire;

    //**************相关画布变量声明***********//

    private final String[] menuLabels = new String[]{
            "Menu ", "Wide ", "Top ", "X", "Y", "Angle "
    };

    private final String[] helpLabels = new String[]{
            "Menu ", "Wide ", "Top ", "Please re-enter after exit "
    };

    private final String[] axisLabels = new String[]{
            "X", "Y", "Angle "
    };

    private ItemList leftItems = new ItemList();
    private ItemList dragPoint = new ItemList();
    private ItemList effectPool = new ItemList();
    private ItemList gravityVector = new ItemList();

    private int frameCount;

    private int hudX = 0;
    private int fieldIndex = 0;
    private boolean editorOpen = false;
    private boolean fieldSelected = false;
    private boolean valueEditing = false;
    private boolean downHeld = false;

    private int buttonPadding = 15;
    private int buttonSpacing = 2;
    private int buttonHeight = 14;
    private int buttonWidth = 40;
    private int buttonMargin = 44;
    private int col3Spacing = 55;
    private int col1Spacing = 33;
    private int cellSize = 40;
    private int scrollRow;
    private int extraOffset;


    public static int bonus = 0;

    public static int baseIndex = 0;
    public static int lastEvent = 0;

    private static Level focusBody;
    public static int bestTime;

    private int retryCount;
    private int difficultyValue;
    private int breakValue;
    private int curveValue;

    private long pauseStart;

    public Image coinImage;
    public Image boxImage;
    private Image backButtonImage;
    public int gridUnit = 10;
}
