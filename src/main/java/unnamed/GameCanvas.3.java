package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This canvas draws every scene assuming a 240 x 320 area. paintState picks the scene from
 * currentStage and paintMenu from dialogState. Many fields are static, so their values are shared
 * by all instances.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static int centerX = 120;
    public static int animTick = 0;
    public boolean running = true;
    private Level selectedBody = null;
    private Level[] cells = null;
    public static int bonus = 0;
    public static int activeCount = 0;
    public static int lastEvent = 0;
    private static int choiceIndex = 0, currentSlot =0;
    private byte[] levelOrder = new byte[]{0, 1, 2};
    /**
     * Each row is one lane: {stop x, current x, y, step per frame, animation frame}. Column 3 is
     * set to zero once the lane arrives, and that zero is what the paint loop uses to tell a lane
     * still sliding in from one that has arrived.
     */
    private int[][] hitZones = new int[][]{
            {90, 0, 290, 4, 0},
            {150, 240, 290, -4, 0},
            {40, 0, 290, 4, 0},
            {206, 240, 290, -4, 0}
    };
    private Menu[] laneSprites = new Menu[4];
    private int laneCount = 0;                       // реальный размер массива
    public static Menu[] backgrounds = new Menu[5];
    private Menu[] foregrounds = new Menu[3];
    private boolean musicEnabled = false;
    /**
     * physics is static and shared by every instance, while aimTarget belongs to each instance.
     * Both are built with gravity (0, 10) and the same parameters.
     */
    public static PhysicsWorld physics = new PhysicsWorld(new Vec2(0.0F, 10.0F), 4, new Settings(20, 5));
    public PhysicsWorld aimTarget = new PhysicsWorld(new Vec2(0.0F, 10.0F), 4, new Settings(20, 5));
    private boolean gameWon = false;
    private boolean leftHeld = false;
    public static boolean timerRunning = false;
    private boolean dialogOpen = false;
    public static byte gameMode = 0;
    private static byte currentStage = 0;
    private int dragStart = 0;                       // горизонтальное смещение полосы уровней
    private Image bufferImage = null;
    private Graphics backGraphics = null;
    private Image backImage = null;
    private Graphics backGraphics2 = null;

    private boolean finished = false, hasItemZero = false, hasItemOne = false, hasItemThree = false, keyJump = false;
    private static int dialogFrames = 0;
    public static byte dialogState;
    private int dirtyFlags;
    private int hudScroll = 0;
    private int cellSize = 40;
    private boolean optionsVisible = false;
    private int actionIndex = 0;
    private final String[] actionLabels = {"Add ", "Delete ", "Complete "};
    /**
     * This is the left edge of the action menu, menuWidth() + 1 px in from the 240 px right edge.
     */
    private int bottomY = 240 - AnimationData.menuWidth() - 1;
    private int buttonY = 320 - AnimationData.lineHeight * 3             ;
    /**
     * These rows must be declared after bottomY and buttonY, which they read during
     * initialisation. They sit 3, 2 and 1 line heights above the bottom edge, in the order of
     * actionLabels.
     */
    private int[][] buttonBounds = {
            {bottomY, buttonY},
            {bottomY, 320 - AnimationData.lineHeight * 2},
            {bottomY, 320 - AnimationData.lineHeight }
    };


    private ItemList bulletPool = new ItemList();

    private ItemList dragPoint = new ItemList();

    private int frameCount = 0;
    private byte[][] levelData;
    public static int bestTime = 0;
    private int retryCount = 0;
    public static int collected = 0;
    private int difficultyValue, breakValue, curveValue;
    public AudioPlayer audioPlayer;

    private boolean animating = false;
    private boolean blinkVisible = true;
    private int animFrame3;
    public static int cursorX, cursorY; // позиция курсора

    private boolean ballLaunched = false;
    private boolean ballCaught = false;
    private int comboTimer = 0;
    private int bounceCount = 0;
    private int fallCount = 0;
    private int moveW = 0;
    private int moveH = 0;
    private int direction = 0;

    // ──── Ресурсы ────
    private Image leftCurtain = null;
    private Image hoverImage = null;
    public Image coinImage, boxImage, ballImage;
    public Image[] buttonImages = new Image[6];
    private Image titleImage, cursorImage2, doorImage, keyImage;
    private Image[] flagImages = new Image[3];
    private Image barFullImage, barLeftImage, barFullRightImage, barRightImage;
    private Image bottomLeftImage, bottomRightImage, hillImage, grassImage;
    private Image selectImage, emptyBarImage;
    public static Image cursorImage, backgroundImage2;
    private Image mapUpImage = null;
    private Image godImage = null;
    private Image hookImage = null;
    public Image[] markerImages = new Image[4];
    private int campaignIndex = 0;
    public int rowStartY = 80;
    // Позиция и длина полоски
    public int barLength = gridUnit * 10;        // Длина полосы
    /**
     * This depends on barLength being initialised on the line above. The bar is right-aligned with
     * a 3 px margin; a 100 px bar, for example, starts at x 137.
     */
    public int barStartX = 240 - barLength - 3; // где начинается полоса


    /**
     * Рисует текущую сцену в зависимости от currentStage.
     */
    private void paintState(Graphics g) {
        switch (currentStage) {
/* ============================= 0: ВЫБОР УРОВНЯ ========================== */
            case 0: {
                g.drawImage(titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(doorImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(keyImage, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);

                if (ballCaught) {
                    // While ballCaught, both images are clipped to a 150 x 170 box anchored 5 px
                    // above the flag position, so they cannot cover the rest of the scene.
                    g.setClip(AnimationData.selectPositions[0][0] - 0, AnimationData.selectPositions[0][1] - 5 - 0, 150, 170);
                    g.drawImage(leftCurtain, bounceCount - 0, fallCount - 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(hoverImage, moveW - 0, moveH - 0, Graphics.TOP | Graphics.LEFT);
                    // Every local clip is reset to the full 240 x 320 area right after use,
                    // because later draws in this method set no clip of their own.
                    g.setClip(0, 0, 240, 320);
                } else {
                    g.drawImage(flagImages[currentSlot], AnimationData.selectPositions[0][0] - 0
                            , AnimationData.selectPositions[0][1] - 0, Graphics.TOP | Graphics.LEFT);

                    g.setClip(24, 200, 200, 34);
                    g.drawImage(barLeftImage, AnimationData.selectPositions[1][0] + dragStart, AnimationData.selectPositions[1][1] - 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(barRightImage, AnimationData.selectPositions[1][0] + 200 + dragStart, AnimationData.selectPositions[1][1] - 0, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, 240, 320);
                    // my is the unlocked count for the slot. The bar holds 5 cells of 40 px,
                    // matching the 200 px width of the clip at x 24.
                    int my = AnimationData.unlockedCount(currentSlot);
                    if (my > 0) {
                        // More than 5 unlocked means both halves are drawn, shifted by dragStart
                        // inside the clip. The right half sits 200 px after the left.
                        if (my > 5) {
                            g.setClip(24, 200, 200, 34);
                            g.drawImage(barFullImage, AnimationData.selectPositions[1][0] + dragStart
                                    , AnimationData.selectPositions[1][1] - 0, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(barFullRightImage, AnimationData.selectPositions[1][0] + 200 + dragStart
                                    , AnimationData.selectPositions[1][1] - 0, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, 240, 320);
                        } else {
                            // Clipping to my * 40 shows only the unlocked cells of the full bar;
                            // my = 3 gives 120 px, and cells 3 and 4 then get emptyBarImage. The
                            // draws on this path do not add dragStart.
                            g.setClip(AnimationData.selectPositions[1][0], AnimationData.selectPositions[1][1] - 0, my * 40, 34);
                            g.drawImage(barFullImage, AnimationData.selectPositions[1][0], AnimationData.selectPositions[1][1] - 0
                                    , Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, 240, 320);
                            for (int i = my; i < 5; i++) {
                                g.drawImage(emptyBarImage, AnimationData.selectPositions[1][0] + i * 40
                                        , AnimationData.selectPositions[1][1] - 0, Graphics.TOP | Graphics.LEFT);
                            }

                        }
                    } else {
                        // With nothing unlocked the loop starts at 1. Cell 0 keeps the
                        // barLeftImage drawn above, and only cells 1 to 4 are covered as empty.
                        for (int i = 1; i < 5; i++) {
                            g.drawImage(emptyBarImage, AnimationData.selectPositions[1][0] + i * 40
                                    , AnimationData.selectPositions[1][1] - 0, Graphics.TOP | Graphics.LEFT);
                        }

                    }
                    g.setClip(0, 0, 240, 320);
                    // The selector moves in 40 px steps with choiceIndex and scrolls with
                    // dragStart. It sits 3 px left and 5 px up from the cell corner.
                    g.drawImage(selectImage, choiceIndex * 40 + dragStart + AnimationData.selectPositions[1][0] - 3
                            , AnimationData.selectPositions[1][1] - 5 - 0, Graphics.TOP | Graphics.LEFT);
                }

                g.drawImage(bottomLeftImage, AnimationData.selectPositions[3][0], AnimationData.selectPositions[3][1], Graphics.TOP | Graphics.LEFT);
                g.drawImage(bottomRightImage, AnimationData.selectPositions[2][0], AnimationData.selectPositions[2][1], Graphics.TOP | Graphics.LEFT);
                g.drawImage(hillImage, 3, 205, Graphics.TOP | Graphics.LEFT);
                g.drawImage(grassImage, 215, 205, Graphics.TOP | Graphics.LEFT);
                break;
            }
/* ============================= 1: ИГРА ========================== */
            case 1: {
                // levelOrder maps the selected slot to a background index. currentSlot must stay
                // in 0..2, the same range flagImages allows.
                drawBackground(backGraphics, levelOrder[currentSlot]);
                // Background animations pause while leftHeld. One whose draw returns -1 is
                // switched off and is skipped from then on while active stays false.
                if (!leftHeld) {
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
                    // the length of both hitZones and laneSprites.
                    for (int i = 0; i < laneCount; i++) {

                        // чётные дорожки подъезжают слева, нечётные — справа
                        if (i % 2 == 0) {
                            // Column 4 takes these values: 1 after arrival, 2 while gameWon, and 3
                            // while a bullet is active. When draw returns -1 the lane falls back
                            // to 1 unless it is in 2, so the won frame is never dropped.
                            if (hitZones[i][3] != 0) {
                                hitZones[i][1] += hitZones[i][3];
                                // The test is >= rather than ==, so a lane whose distance is not a
                                // multiple of the step overshoots. Lane 0 goes 0, 4, ... 88, 92
                                // and stops at 92, not 90. Lane 2 stops exactly at 40 after 10
                                // frames.
                                if (hitZones[i][1] >= hitZones[i][0]) {
                                    hitZones[i][3] = 0;
                                    hitZones[i][4] = 1;
                                }
                                laneSprites[i].draw(backGraphics, hitZones[i][4], hitZones[i][1], hitZones[i][2], true, false);
                            } else if (gameWon) {
                                hitZones[i][4] = 2;
                                laneSprites[i].draw(backGraphics, hitZones[i][4], hitZones[i][1], hitZones[i][2], true, false);
                            } else {
                                if (hasActiveBullet()) {
                                    hitZones[i][4] = 3;
                                }
                                result = laneSprites[i].draw(backGraphics, hitZones[i][4], hitZones[i][1], hitZones[i][2], true, false);
                                if (result == -1 && hitZones[i][4] != 2) {
                                    hitZones[i][4] = 1;
                                }
                            }
                        } else {
                            // Odd lanes use the same states as even ones. They differ only in the
                            // false flag passed to draw and in the direction of the arrival test.
                            if (hitZones[i][3] != 0) {
                                hitZones[i][1] += hitZones[i][3];
                                // This mirrors the right-moving test. Lane 1 steps from 240 down
                                // to 148, past 150, and lane 3 down to 204, past 206.
                                if (hitZones[i][1] <= hitZones[i][0]) {
                                    hitZones[i][3] = 0;
                                    hitZones[i][4] = 1;
                                }
                                laneSprites[i].draw(backGraphics, hitZones[i][4], hitZones[i][1], hitZones[i][2], false, false);
                            } else if (gameWon) {
                                hitZones[i][4] = 2;
                                laneSprites[i].draw(backGraphics, hitZones[i][4], hitZones[i][1], hitZones[i][2], false, false);
                            } else {
                                if (hasActiveBullet()) {
                                    hitZones[i][4] = 3;
                                }
                                result = laneSprites[i].draw(backGraphics, hitZones[i][4], hitZones[i][1], hitZones[i][2], false, false);
                                if (result == -1 && hitZones[i][4] != 2) {
                                    hitZones[i][4] = 1;
                                }
                            }
                        }

                    }

                }

                drawTimerAndList(backGraphics);

                // selectedBody must be non-null whenever the timer is stopped. The line runs from
                // (centerX + offsetX, animTick) to the body position truncated to int.
                if (!timerRunning) {
                    backGraphics.setColor(11591910);
                    backGraphics.drawLine(centerX + AnimationData.offsetX, animTick,
                            (int) selectedBody.position.getX(), (int) selectedBody.position.getY());
                    // Толстая линия (3 пикселя):
                    backGraphics.drawLine(centerX + AnimationData.offsetX + 1, animTick,
                            (int) selectedBody.position.getX() + 1, (int) selectedBody.position.getY());
                    backGraphics.drawLine(centerX + AnimationData.offsetX - 1, animTick,
                            (int) selectedBody.position.getX() - 1, (int) selectedBody.position.getY());
                }

                {
                    // Only body types 3, 4 and 5 of aimTarget have an image; any other type is
                    // skipped.
                    ObjectList list = aimTarget.bodies;
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        Level body = list.get(i);
                        switch (body.type) {
                            case 3:
                                backGraphics.drawImage(coinImage, (int) body.position.getX(), (int) body.position.getY(), Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            case 4:
                                backGraphics.drawImage(boxImage, (int) body.position.getX(), (int) body.position.getY(), Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            case 5:
                                backGraphics.drawImage(ballImage, (int) body.position.getX(), (int) body.position.getY(), Graphics.HCENTER | Graphics.VCENTER);
                                break;
                        }
                    }
                }


                ObjectList objects = physics.bodies;
                for (int i = 0; i < objects.size(); i++) {
                    Level body = objects.get(i);
                    drawBody(backGraphics, body);
                }


                PanelList fixList = physics.getPanelGroups();
                for (int i = 0; i < fixList.size(); i++) {
                    PanelGroup fix = fixList.get(i);
                    Panel[] panels = fix.panels;
                    // count, not panels.length, bounds this loop, so entries past count are not
                    // drawn.
                    int count = fix.count;
                    for (int j = 0; j < count; j++) {
                        drawPointer(backGraphics, panels[j]);
                    }
                }


                AnimationData.drawText(backGraphics
                        , "Рестарт "
                        , 237
                        , 317
                        , Graphics.RIGHT | Graphics.BOTTOM
                        , 0xffff00
                        , AnimationData.font
                        , true);

                AnimationData.drawText(backGraphics
                        , "В меню "
                        , 3
                        , 317
                        , Graphics.LEFT | Graphics.BOTTOM
                        , 0xffff00
                        , AnimationData.font
                        , true);

                AnimationData.drawText(backGraphics
                        , "* - магия "
                        , 120
                        , 317
                        , Graphics.HCENTER | Graphics.BOTTOM
                        , 0xffff00
                        , AnimationData.font
                        , true);
                // leftHeld and gameWon both end with the overlay. A launched ball also sets
                // animating, with frame 15 in the held case and 16 in the won case.
                if (leftHeld) {
                    if (ballLaunched) {
                        animating = true;
                        animFrame3 = 15;
                    }
                    drawOverlay(backGraphics);
                    int result = 0;
                    if (gameMode == 3) {
                        result = foregrounds[0].draw(backGraphics, 0, 120, 160, false, false);
                        foregrounds[1].draw(backGraphics, 0, 50, 40, false, false);
                        foregrounds[2].draw(backGraphics, 0, 180, 80, false, false);
                    }
                    // result stays 0 outside mode 3, so this transition can only fire there. It
                    // also needs foreground 0's draw to return -1 while lane 0 is in frame 1 and
                    // the ball is not launched.
                    if (gameMode == 3 && !ballLaunched && result == -1 && hitZones[0][4] == 1) {
                        backGraphics2.drawImage(mapUpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        // Switching to stage 6 here does not end this frame. The rest of case 1
                        // still runs, including the final draw of bufferImage.
                        currentStage = 6;
                        ballCaught = true;
                        direction = 2;
                        comboTimer = 3;
                        setDragTarget(0, 0, 0, -240);
                    }
                } else if (gameWon) {
                    if (ballLaunched) {
                        animating = true;
                        animFrame3 = 16;
                    }
                    drawOverlay(backGraphics);
                }
                // Everything in this stage went to backGraphics. This single draw of bufferImage
                // is the only output to g here.
                g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
/* ============================= 2: МАГИЯ ========================== */
            case 2: {
                int bufferOffsetX = 0, markerOffsetX = 0;
                backGraphics2.drawImage(mapUpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                backGraphics2.drawImage(godImage, 10, 3, Graphics.TOP | Graphics.LEFT);
                backGraphics2.drawImage(hookImage, 22, 90, Graphics.TOP | Graphics.LEFT);
                audioPlayer = new AudioPlayer(AnimationData.font, 0xffffff, 35, 90, 180, 125);
                audioPlayer.setText(AnimationData.magicTexts[campaignIndex]);
                audioPlayer.paint(backGraphics2);
                backGraphics2.drawImage(markerImages[campaignIndex], AnimationData.markerPositions[campaignIndex][0] + markerOffsetX
                        , AnimationData.markerPositions[campaignIndex][1], Graphics.TOP | Graphics.LEFT);
                AnimationData.drawText(backGraphics2
                        , "Мана: " + collected
                        , 235
                        , 10
                        , Graphics.RIGHT | Graphics.TOP
                        , 0xffffff
                        , AnimationData.font
                        , true);

                AnimationData.drawText(backGraphics2
                        , "В меню "
                        , 240 - AnimationData.menuWidth()
                        , 317
                        , Graphics.LEFT | Graphics.BOTTOM
                        , 0xffff00
                        , AnimationData.font
                        , true);

                // Stages 2 and 5 are built from two images: backImage at the top and bufferImage
                // at y 240. Only the first 80 rows of bufferImage fall inside the 240 x 320 area.
                g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(bufferImage, bufferOffsetX, 240, Graphics.TOP | Graphics.LEFT);
                drawDialog(g, "Недостаточно маны ", 1);
                // The popup needs one of the item flags or finished, plus keyJump. Without any of
                // them keyJump stays set and the counter does not advance.
                if (hasItemThree || hasItemOne || hasItemZero || finished) {
                    if (keyJump) {
                        // Рисуем рамку и текст
                        int rectX = 0;
                        int rectY = 0;
                        int rectW = 0;
                        int rectH = 0;
                        // dialogFrames is static and counts paints, not time. The box shows for
                        // dialogFrames 0 to 8, which is nine paints, then keyJump is cleared and
                        // the counter reset.
                        if (dialogFrames <= 8) {
                            // The box is ten characters of the font wide plus 14 px each side, and
                            // rectW = 240 - 2 * rectX centres it. With a 12 px character and a 16
                            // px font height: rectX = 120 - 60 - 14 = 46, rectW = 148, rectY =
                            // 142, rectH = 36.
                            rectX = 120 - (AnimationData.font.charWidth('\u53d8') * 10 >> 1) - 14;
                            rectY = 160 - (AnimationData.font.getHeight() >> 1) - 10;
                            rectW = 240 - (rectX << 1);
                            rectH = AnimationData.font.getHeight() + 20;
                            AnimationData.fillRoundBox(g, rectX, rectY, rectW, rectH, 10, 0xFF);

                            // The inner box is inset 3 px at the left, right and top but only 1 px
                            // at the bottom. For example, 46,142,148,36 becomes 49,145,142,32.
                            rectX += 3;
                            rectY += 3;
                            rectW -= 6;
                            rectH -= 4;
                            AnimationData.fillRoundBox(g, rectX, rectY, rectW, rectH, 10, 0xCCCCCC);
                            AnimationData.drawText(g
                                    , "Relations can only be used once a "
                                    , 120
                                    , 160 - (AnimationData.font.getHeight() >> 1)
                                    , Graphics.HCENTER | Graphics.TOP
                                    , 0xFF0000
                                    , AnimationData.font
                                    , true);

                        }
                        dialogFrames++;


                        if (dialogFrames > 8)
                        {
                            keyJump = false;
                            dialogFrames = 0;
                        }
                    }
                }

                break;
            }
            /* ============================= 5: РЕЗУЛЬТАТЫ ========================== */
            case 5: {
                backGraphics2.drawImage(mapUpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                backGraphics2.drawImage(godImage, 120, 3, Graphics.TOP | Graphics.HCENTER);
                // Название показателя
                int labelX = 10;
                int barX = barStartX;
                int segMaxLength = barLength;
                AnimationData.drawBorderedText(backGraphics2
                        , "Сложность: "
                        , labelX
                        , rowStartY
                        , Graphics.LEFT | Graphics.TOP
                        , 0xffff00
                        , 0xff0000
                        , AnimationData.font);
                // 1. Сначала рисуем пустую полоску (фон)
                AnimationData.drawBox(backGraphics2
                        , barX
                        , rowStartY
                        , segMaxLength
                        , 10
                        , 0xff0000);
                // The outline is barLength wide, and the fill uses the raw value as a pixel width.
                // The value must stay within 0..barLength to remain inside the outline.
                AnimationData.fillBox(backGraphics2
                        , barX
                        , rowStartY
                        , difficultyValue
                        , 10
                        , 0xff0000);
                AnimationData.drawBorderedText(backGraphics2
                        , "Кувырки: "
                        , labelX
                        , rowStartY + AnimationData.lineHeight
                        , Graphics.LEFT | Graphics.TOP
                        , 0xffff00
                        , 0xff0000
                        , AnimationData.font);
                // 1. Сначала рисуем пустую полоску (фон)
                AnimationData.drawBox(backGraphics2
                        , barX
                        , rowStartY + AnimationData.lineHeight
                        , segMaxLength
                        , 10
                        , 0xff0000);
                // curveValue and breakValue follow the same 0..barLength rule as difficultyValue.
                AnimationData.fillBox(backGraphics2
                        , barX
                        , rowStartY + AnimationData.lineHeight
                        , curveValue
                        , 10
                        , 0xff0000);
                AnimationData.drawBorderedText(backGraphics2
                        , "Разрушиение: "
                        , labelX
                        , rowStartY + AnimationData.lineHeight * 2
                        , Graphics.LEFT | Graphics.TOP
                        , 0xffff00
                        , 0xff0000
                        , AnimationData.font);
                // 1. Сначала рисуем пустую полоску (фон)
                AnimationData.drawBox(backGraphics2
                        , barX
                        , rowStartY + AnimationData.lineHeight * 2
                        , segMaxLength
                        , 10
                        , 0xff0000);
                AnimationData.fillBox(backGraphics2
                        , barX
                        , rowStartY + AnimationData.lineHeight * 2
                        , breakValue
                        , 10
                        , 0xff0000);
                AnimationData.drawBorderedText(backGraphics2
                        , "Получено очков: "
                        , labelX
                        , rowStartY + AnimationData.lineHeight * 3
                        , Graphics.LEFT | Graphics.TOP
                        , 0xffff00
                        , 0xff0000
                        , AnimationData.font);
                AnimationData.drawBorderedText(backGraphics2
                        , "" + retryCount
                        , 140
                        , rowStartY + AnimationData.lineHeight * 3
                        , Graphics.LEFT | Graphics.TOP
                        , 0xffff00
                        , 0xff0000
                        , AnimationData.font);
                AnimationData.drawBorderedText(backGraphics2
                        , "Всего очков: "
                        , labelX
                        , rowStartY + AnimationData.lineHeight * 4
                        , Graphics.LEFT | Graphics.TOP
                        , 0xffff00
                        , 0xff0000
                        , AnimationData.font);
                AnimationData.drawBorderedText(backGraphics2
                        , "" + bestTime
                        , 140
                        , rowStartY + AnimationData.lineHeight * 4
                        , Graphics.LEFT | Graphics.TOP
                        , 0xffff00
                        , 0xff0000
                        , AnimationData.font);
                g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(bufferImage, 0, 240, Graphics.TOP | Graphics.LEFT);
                AnimationData.drawBorderedText(g
                        , "В меню "
                        , 237
                        , 317
                        , Graphics.RIGHT | Graphics.BOTTOM
                        , 0
                        , 0xffff00
                        , AnimationData.font);

                AnimationData.drawBorderedText(g
                        , "Назад "
                        , 3
                        , 317
                        , Graphics.LEFT | Graphics.BOTTOM
                        , 0
                        , 0xffff00
                        , AnimationData.font);
                break;
            }
            case 6: {
                // Stage 6 draws only these two images, unclipped, unlike the ballCaught path of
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
                g.drawImage(backgroundImage2, AnimationData.menuPositions[2][0][0], AnimationData.menuPositions[2][0][1], Graphics.TOP | Graphics.LEFT);
                if (blinkVisible) {
                    // dirtyFlags indexes buttonImages directly but menuPositions with +1, since
                    // row 0 of menuPositions[2] holds the background position. It must stay in
                    // 0..5. blinkVisible hides only the button; the cursor is always drawn.
                    g.drawImage(buttonImages[dirtyFlags], AnimationData.menuPositions[2][dirtyFlags + 1][0]
                            , AnimationData.menuPositions[2][dirtyFlags + 1][1], Graphics.TOP | Graphics.LEFT);
                }
                g.drawImage(cursorImage2, AnimationData.menuPositions[2][dirtyFlags + 1][2]
                        , AnimationData.menuPositions[2][dirtyFlags + 1][3], Graphics.TOP | Graphics.LEFT);
                g.drawImage(doorImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(keyImage, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
                drawDialog(g, "Demo ", 1);
                return;
            }
            // States 1 to 4 share the options overlay and use their own number as the background
            // index.
            case 1:
                drawBackground(g, 1);
                paintOptions(g);
                return;
            case 2:
                drawBackground(g, 2);
                paintOptions(g);
                return;
            case 3:
                drawBackground(g, 3);
                paintOptions(g);
                return;
            case 4:
                drawBackground(g, 4);
                paintOptions(g);
                return;
            case 5: {
                int bulletCount = bulletPool.size;
                int dragCount = dragPoint.size;
                // The checks run in order, so the first matching message wins. The scene is
                // painted only when both lists are non-empty and dragPoint has at least 5 entries.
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
            case 7:
                g.drawImage(titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(cursorImage, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
                return;
            // State 6 and any unlisted value draw nothing here.
            default:
                break;
        }
    }

    /**
     * Рисует меню действий: Add / Delete / Complete.
     */
    private final void paintOptions(Graphics g) {
        if (optionsVisible) {

            // 1. фон меню
            AnimationData.fillBox(g, bottomY, buttonY, 240 - bottomY, 320 - buttonY, 0);
            // 2. рисуем тексты поверх
            for (int i = 0; i < 3; i++) {
                // выделяем текущий текст красным, остальные — жёлтые
                if (i == actionIndex) {
                    AnimationData.drawText(g
                            , actionLabels[i]
                            , buttonBounds[i][0]
                            , buttonBounds[i][1]
                            , 0
                            , 0xff0000
                            , AnimationData.font
                            , true);
                } else {
                    AnimationData.drawText(g
                            , actionLabels[i]
                            , buttonBounds[i][0]
                            , buttonBounds[i][1]
                            , 0
                            , 0xffff00
                            , AnimationData.font
                            , true);
                }
            }
        }
    }
}
