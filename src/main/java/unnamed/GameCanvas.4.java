package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int centerX = 120;
    public static int animTick = 0;
    private Body selectedBody = null;
    private Body[] cells = null;
    private boolean busy2 = false;
    private static int frameCounter = 0;
    public static int bonus = 0;
    public static int baseIndex = 0;
    public static int bonusCount = 0;
    public static int activeCount;
    public static int lastEvent = 0;
    public static int frameCount2;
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
     * The 26 entries form a bump that peaks at 12. They are subtracted from the cells' y, so cells
     * rise and fall as animFrame2 moves.
     */
    private int[] barHeights = {0, 0, 0, 0, 0, 0, 0, 2, 4, 6, 8, 10, 12, 12, 10, 8, 6, 4, 2, 0, 0, 0, 0, 0, 0, 0};
    private int animFrame2;
    /**
     * Positive y gravity pulls toward larger screen y, which is downward.
     */
    public static PhysicsWorld physics = new PhysicsWorld(new Vec2(0.0F, 10.0F), 4, new Settings(20, 5));
    private static int timeLimit = 8000;
    private boolean gameWon = false;
    private boolean busy3 = false;
    public static boolean timerRunning = false;
    private long finishTime = 0L;
    private boolean dialogOpen = false;
    public static byte gameMode = 0;
    public static int diagonalOffset = 10;
    private long totalTime;
    private boolean hasItemThree;
    private static int blinkCounter = 0;
    private int ammoLeft = 0;
    private int columns;
    public static byte difficulty;
    public byte listState;
    private int categoryId;
    private int frameCount;
    public static String[] fromNames;
    public static String[] authors;
    /**
     * Nine rows spaced 30 px apart, from y 60 to 300. The author column is drawn 120 px to the
     * right.
     */
    private static final int[][] gridPositions = {{60, 60}, {60, 90}, {60, 120}, {60, 150}, {60, 180}, {60, 210}, {60, 240}, {60, 270}, {60, 300}};
    private static int highlightIndex;
    public static int maxLevel = 9;
    public static int itemCount;
    private static int firstRow;
    private static String currentTitle;
    private static String currentAuthor;
    public static String currentKey;
    private boolean blinkOn;
    private int cursorPos;
    public AudioPlayer audioPlayer;
    private boolean blinkVisible = true;
    public static int cursorX;
    public static int cursorY;
    public Image background;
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
    public static Image cursorImage;
    public Image[] backImages04 = new Image[4];
    public Image[] backImages01 = new Image[3];
    public int buttonHeight2 = Gfx.getButtonHeight();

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
                    // When the whole list fits, each row's position comes directly from its item
                    // index. Highlighted rows are red (0xFF0000) and the rest are yellow
                    // (0xFFFF00).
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

                        // i counts screen rows 0..maxLevel-1 and advances in the loop header,
                        // while j is the item index and advances at the end of the body. Rows past
                        // itemCount stay empty. gridPositions has nine rows, so maxLevel must not
                        // exceed 9.
                        for (int j = firstRow; j < firstRow + maxLevel; ++i) {
                            if (j < itemCount) {
                                // In this branch highlightIndex is counted from firstRow, not from
                                // the start of the list.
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
                Gfx.drawBorder(graphics, 40, 90, 160, 130, 11591910);
                if (currentKey != null) {
                    this.audioPlayer.setKey(currentKey);
                    this.audioPlayer.draw(graphics);
                }

                Gfx.drawText(graphics, "Reset ", 120, 290, 36, 15195251, Gfx.font, true);
                Gfx.drawText(graphics, "^", 100, 290, 36, 15195251, Gfx.font, true);
                Gfx.drawText(graphics, "Quality ", 120, 310, 36, 15195251, Gfx.font, true);
                Gfx.drawText(graphics, "V", 100, 310, 36, 15195251, Gfx.font, true);
            default:
        }
    }

    private void drawScreen(Graphics graphics) {
        switch (difficulty) {
            case 0:
                // Anchor 3 centres the image on 120,160, the middle of a 240x320 screen.
                graphics.drawImage(this.titleImage, 120, 160, 3);
                // In Gfx.layout row 0 is the back icon. Each later row holds an icon position in
                // columns 0,1 and a cursor position in columns 2,3. categoryId must be 0 or 1 to
                // match pageIcons.
                graphics.drawImage(this.backIcon, Gfx.layout[3][0][0] - 0, Gfx.layout[3][0][1] - 0, 20);
                // Only the icon blinks; the cursor below is always drawn.
                if (this.blinkVisible) {
                    graphics.drawImage(this.pageIcons[this.categoryId], Gfx.layout[3][this.categoryId + 1][0] - 0, Gfx.layout[3][this.categoryId + 1][1] - 0, 20);
                }

                graphics.drawImage(this.cursorImage2, Gfx.layout[3][this.categoryId + 1][2] - 0, Gfx.layout[3][this.categoryId + 1][3] - 0, 20);
                // Anchor 36 pins the image's bottom-left corner and 40 its bottom-right, at the
                // screen's lower corners.
                graphics.drawImage(this.doorImage, 0, 320, 36);
                graphics.drawImage(this.keyImage, 240, 320, 40);
                break;
            case 1:
                graphics.drawImage(this.titleImage, 120, 160, 3);
                graphics.drawImage(this.arrowImage, Gfx.layout[4][0][0], Gfx.layout[4][0][1] - 0, 20);
                if (this.blinkVisible) {
                    // frameCount must be 0..2 to match bgImages.
                    graphics.drawImage(this.bgImages[this.frameCount], Gfx.layout[4][this.frameCount + 1][0] - 0, Gfx.layout[4][this.frameCount + 1][1] - 0, 20);
                }

                graphics.drawImage(this.cursorImage2, Gfx.layout[4][this.frameCount + 1][2], Gfx.layout[4][this.frameCount + 1][3] - 0, 20);
                graphics.drawImage(this.doorImage, 0, 320, 36);
                graphics.drawImage(this.keyImage, 240, 320, 40);
                this.drawDialog(graphics, "Please set totem totem Block and Block ", 1);
                break;
            case 2:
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

                        // Same paging as the plain list: i is the screen row and j the item index,
                        // advanced at the bottom of the body.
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
            case 4:

                Gfx.fillRect(graphics, 0, 0, 240, 320, 0);
                Gfx.drawText(graphics, "Download ", 3, 317, 36, 16776960, Gfx.font, true);
                Gfx.drawText(graphics, "В меню ", 237, 317, 40, 16776960, Gfx.font, true);
                Gfx.drawText(graphics, currentTitle, 110, 30, 36, 15195251, Gfx.font, true);
                Gfx.drawText(graphics, currentAuthor, 200, 60, 40, 15195251, Gfx.font, true);
                Gfx.drawBorder(graphics, 40, 90, 160, 130, 11591910);
                if (currentKey != null) {
                    this.audioPlayer.setKey(currentKey);
                    this.audioPlayer.draw(graphics);
                }
                break;
            case 5:
                graphics.drawImage(this.titleImage, 120, 160, 3);
                graphics.drawImage(cursorImage, cursorX, cursorY, 20);
        }

    }

    private void drawOverlay(Graphics graphics) {
        // busy3 takes precedence, and either image is shown only in the visible blink phase.
        if (this.busy3) {
            if (this.blinkVisible) {
                graphics.drawImage(this.winImage, 120, 160, 3);
            }
        } else if (this.gameWon && this.blinkVisible) {
            graphics.drawImage(this.loseImage, 120, 160, 3);
        }
    }

    private void drawTimerAndList(Graphics graphics) {
        int cellsLen = Gfx.cellData.length;
        int x = 0;
        // The countdown is shown only in modes 3 and 5, only while running, and never once busy3
        // or gameWon is set.
        if ((gameMode == 3 || gameMode == 5) && timerRunning && !this.busy3 && !this.gameWon) {
            StringBuffer timerText = new StringBuffer();
            timerText.append("Время: ");
            // Elapsed time excludes totalTime. With an 8000 ms limit and 3500 ms counted, 4500
            // remains and shows as 4. Java division truncates toward zero, so -500 also shows as
            // 0.
            long remaining = timeLimit - (System.currentTimeMillis() - this.finishTime - this.totalTime);
            timerText.append(remaining / 1000L);
            Gfx.drawOutlinedText(graphics, timerText.toString(), 5, this.buttonHeight2 + 5, 20, 16711680, 16776960, Gfx.font);
        }

        // Draws up to seven cells starting at frameCounter, in 30-pixel slots while they fit on screen
        int endIdx;
        int y;
        int index = frameCounter;
        // Each slot's left edge is 30*x + 10, so slots sit at 10, 40, … 190. Slot 7 would start at
        // 220, and 220 + 20 is not below 240, so the loop never draws more than seven cells. The
        // barHeights[animFrame2 - x] lookups need animFrame2 - x to stay within 0..25 for every
        // drawn slot.
        for (endIdx = frameCounter + 7 < cellsLen ? frameCounter + 7 : cellsLen; index < endIdx && (y = 20 * x + 10 * x + 10) + 20 < 240; ++x) {
            if (index == this.cursorPos && this.blinkOn) {
                // The frame is drawn 6 px left of and 2 px above its cell. For cursor slot k the
                // frame starts at 4 + 30k and the cell at 10 + 30k. The cursor only shows while it
                // lies inside the visible seven-cell window.
                Gfx.drawFrame(graphics, 4 + (this.cursorPos - frameCounter) * 30, 21 - this.barHeights[this.animFrame2 - x], 30, this.buttonHeight2 - 2, 5, 16777215);
            }

            // The slot's horizontal offset is passed as drawCell's x parameter. The vertical
            // position is 23 minus the bar height, so a larger barHeights entry lifts the cell.
            drawCell(graphics, y, 23 - this.barHeights[this.animFrame2 - x], Gfx.cellData[index]);
            ++index;
        }

        // drawCell leaves the clip at its last 20x20 cell, so the clip is reset to the full screen
        // before anything else is drawn.
        graphics.setClip(0, 0, 240, 320);
    }

    private static void drawCell(Graphics graphics, int x, int y, short[] cell) {
        // The clip keeps each shape inside its 20x20 slot.
        graphics.setClip(x, y, 20, 20);
        switch (cell[0]) {
            case 0:
                // Equal cell[1] and cell[2] fill the whole square. Otherwise a 5 px bar is drawn,
                // horizontal when cell[1] is larger and vertical when it is smaller.
                if (cell[1] == cell[2]) {
                    Gfx.fillRect(graphics, x, y, 20, 20, 8547303);
                } else if (cell[1] > cell[2]) {
                    Gfx.fillRect(graphics, x, y + 10, 20, 5, 13421772);
                } else {
                    Gfx.fillRect(graphics, x + 10, y, 5, 20, 13421772);
                }
                break;
            case 1:
                Gfx.fillSquare(graphics, x, y, 20, 15195251);
                break;
            case 2:
                // cell[5] is an angle in degrees choosing the triangle's orientation. Any other
                // value draws nothing.
                switch (cell[5]) {
                    case 0:
                        Gfx.fillTriangle(graphics, x, y, x + 20, y, x, y + 20, 10406299);
                        break;
                    case 45:
                        // diagonalOffset places the apex. The default 10 is the middle of the 20
                        // px cell.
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

    private void setBackgroundMode(byte mode) {
        int i;
        switch (mode) {
            case 0:
                this.background = Gfx.loadImage("back01");
                return;
            case 1:
                this.background = Gfx.loadImage("back03");
                for (i = 0; i < 10; ++i) {
                    // Particles start at x 1..236 and y -29..0, at or above the top edge. They get
                    // a life of 4..13 and alpha 20..49, with the colour taken from colors.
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
                    // Clouds start up to 149 px off the left edge, at heights 35..154, moving 1 or
                    // 2 px per tick.
                    this.cloudX[i] = -(Math.abs(this.random.nextInt()) % 150);
                    this.cloudY[i] = Math.abs(this.random.nextInt()) % 120 + 35;
                    this.cloudSpeed[i] = Math.abs(this.random.nextInt()) % 2 + 1;
                }
            default:
        }
    }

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

                // The loop bound comes from backImages04 but also indexes cloudX and cloudY, so
                // all three arrays must stay the same length.
                for (i = 0; i < this.backImages04.length; ++i) {
                    graphics.drawImage(this.backImages04[i], this.cloudX[i], this.cloudY[i], 20);
                }
            default:
        }
    }

    private void updateAnimation(byte mode) {
        // Nothing animates until hasLoaded is set.
        if (this.hasLoaded) {
            int i;
            switch (mode) {
                case 0:
                    ++this.animFrame;
                    if (this.animFrame >= 2) {
                        this.animFrame = 0;
                        ++this.animPhase;
                        // This keeps animPhase in 0..2, matching the three backImages01 entries.
                        // It advances every second tick, for example 2 → 3 → 0.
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
                            // A recycled cloud restarts 150..389 px left of the screen, so it
                            // reappears after a delay.
                            this.cloudX[i] = -(Math.abs(this.random.nextInt()) % 240 + 150);
                            this.cloudY[i] = Math.abs(this.random.nextInt()) % 120 + 35;
                            this.cloudSpeed[i] = Math.abs(this.random.nextInt()) % 2 + 1;
                        }
                    }
            }
        }

    }

    private final void selectCurrentCell() {
        ObjectList obstacles = physics.bodies;
        int obstacleCount = obstacles.size();

        for (int i = 0; i < obstacleCount; ++i) {
            // Every body is unmarked first, so only the cell added below ends up marked.
            obstacles.get(i).marked = false;
        }

        // bonusCount must be assigned before bonus is computed, since the sum reads it. The sum
        // activeCount + frameCounter + baseIndex must be a valid index into physics.bodies after
        // the add.
        bonusCount = baseIndex;
        // cells starts as null, so it must be filled before this runs, with an entry at
        // frameCounter.
        Body currentCell = this.cells[frameCounter];
        currentCell.marked = true;
        physics.addBody(currentCell);
        bonus = activeCount + frameCounter + bonusCount;
        this.selectedBody = physics.bodies.get(bonus);
        this.busy2 = false;
    }

    /**
     * cellData layout: [0] kind, [1],[2] position, [3],[4] size or radius, [5] angle in degrees,
     * [6] group. Every kind gets density 1.5.
     */
    private final void addCell(short[] cellData) {
        switch (cellData[0]) {
            case 0:
                Body board = new NetBody("", new Point2(cellData[3], cellData[4]));
                board.group = cellData[6];
                board.setPosition(cellData[1], cellData[2]);
                // degrees to radians
                board.angle = cellData[5] * 0.017453292F;
                board.density = 1.5F;
                physics.addBody(board);
                break;
            case 1:
                Body circleBody = new NetBody("", new CircleShape(cellData[3]));
                circleBody.group = cellData[6];
                circleBody.setPosition(cellData[1], cellData[2]);
                // For example, 90 degrees becomes about 1.5708 radians.
                circleBody.angle = cellData[5] * 0.017453292F;
                circleBody.density = 1.5F;
                physics.addBody(circleBody);
                break;
            case 2:
                // Polygons are rotated through their vertices, so the body angle is left
                // unchanged.
                Vec2[] vertices = computeRotatedPoints(cellData[3], cellData[4], cellData[5]);
                Body polyBody = new NetBody("", new PolygonShape(vertices));
                polyBody.group = cellData[6];
                polyBody.setPosition(cellData[1], cellData[2]);
                polyBody.density = 1.5F;
                physics.addBody(polyBody);
        }

    }
}
