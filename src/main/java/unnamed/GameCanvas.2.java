package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int centerX = 120;
    public static int animTick = 0;
    private boolean leftHeld2 = false;
    private boolean rightHeld = false;
    public boolean running = true;
    private Level selectedBody = null;
    private boolean busy2 = false;
    private static int frameCounter = 0;
    public static int bonus = 0;
    public static int baseIndex = 0;
    public static int bonusCount = 0;
    public static int activeCount;
    public static int lastEvent = 0;

    private static int choiceIndex;
    public static int frameCount2;
    private int cursorIndex;
    private int[][] hitZones = {
            {90, 0, 290, 4, 0},
            {150, 240, 290, -4, 0},
            {40, 0, 290, 4, 0},
            {206, 240, 290, -4, 0},
    };

    public static Menu[] backgrounds = new Menu[5];
    private Menu dialog;
    /**
     * 26 entries: zero, then a rise from 2 to 12 at indices 7 to 13, then back down to zero.
     */
    private int[] barHeights = {0, 0, 0, 0, 0, 0, 0, 2, 4, 6, 8, 10, 12, 12, 10, 8, 6, 4, 2, 0, 0, 0, 0,0,0,0};
    private boolean animating2;
    private int animFrame2;

    private boolean musicEnabled = false;
    /**
     * physics is static and shared by every GameCanvas, while aimTarget belongs to each instance.
     * Both use gravity (0, 10).
     */
    public static PhysicsWorld physics = new PhysicsWorld(new Vec2(0.0f, 10.0f), 4,   new Settings(20, 5));
    public PhysicsWorld aimTarget = new PhysicsWorld(new Vec2(0.0f, 10.0f), 4,       new Settings(20, 5));
    private static int timeLimit = 8000;
    private boolean gameWon = false;
    private boolean busy3 = false;
    public static boolean timerRunning = false;
    private long finishTime = 0L;
    private boolean dialogOpen = false;
    public boolean debugDraw;
    public static byte gameMode = 0;
    public int frameIndex;
    private int gcCounter = 0;
    private static byte currentStage;
    private int frameTicks;
    private int comboTier3Hits;
    private int comboTier4Hits;
    private int comboTier5Hits;
    private boolean bannerShown = false;
    private long totalTime;
    private boolean hasItemThree;
    private boolean finished;

    private static int blinkCounter = 0;
    private static int dialogFrames = 0;
    public static byte dialogState;
    private int ammoLeft = 0;
    private int columns;
    private boolean leftHeld = false;
    private int actionIndex;
    private int bottomY = 240 - AnimationData.lineHeight() - 1;
    private int frameCount;
    private static boolean bossDefeated;
    private boolean dialogVisible;
    public AudioPlayer audioPlayer;
    private boolean blinkVisible = true;

    public static int cursorX;
    public static int cursorY;
    private boolean ballLaunched;
    private Image backImage2 = null;
    public Image backgroundImage;
    public Image[] frameImages = new Image[7];
    private Image titleImage;
    private Image cursorImage2;
    private Image doorImage;
    private Image keyImage;
    private Image helpImage;
    private Image difficultyImage;
    private Image difficultyImage1;
    private Image brickImage;
    private Image difficultyImage3;
    public static Image cursorImage;
    private Image[] smokeImages = new Image[3];
    private Image[] sparkImages = new Image[3];
    private Image gateImage;
    private Image activeLogo;
    private Image cachedImage = null;
    public int minX = -50;
    public int maxX = 50;
    public int minY = -80;
    public int maxY = 80;
    public int blinkTick2 = 0;
    public boolean busy = false;

    /** 绘制居中的提示框，显示 18 帧后关闭。 */
    private void drawDialog(Graphics g, String text, int state) {
        int dw;
        int dh;
        int xo;
        int yo;
        switch (state) {
            case 1:
                if (dialogVisible) {
                    dw = 0;
                    dh = 0;
                    xo = 0;
                    yo = 0;
                    if (dialogFrames <= 18) {
                        // The box is centered on the 240×320 screen, sized for ten wide glyphs
                        // plus a 14-pixel margin. If charWidth is 12: xo = 120 − 60 − 14 = 46 and
                        // dw = 240 − 92 = 148. yo + dh/2 always equals 160.
                        xo = 120 - (AnimationData.font.charWidth('变') * 10 >> 1) - 14;
                        yo = 160 - (AnimationData.font.getHeight() >> 1) - 10;
                        dw = 240 - (xo << 1);
                        dh = AnimationData.font.getHeight() + 20;
                        AnimationData.fillRoundRect(g, xo, yo, dw, dh, 10, 255);
                        // The inner grey panel is inset 3 pixels on the left, right and top, but
                        // only 1 on the bottom, because the height shrinks by 4.
                        xo += 3;
                        yo += 3;
                        dw -= 6;
                        dh -= 4;
                        AnimationData.fillRoundRect(g, xo, yo, dw, dh, 10, 0xCCCCCC);
                        AnimationData.drawText(
                                g, text, 120, 160 - (AnimationData.font.getHeight() / 2),
                                Graphics.HCENTER | Graphics.TOP, 0xFF0000,
                                AnimationData.font, true);
                    }
                    // dialogFrames is static and shared by both states. The box is drawn for
                    // counts 0 through 18, and the count is then reset to 0.
                    dialogFrames++;
                    if (dialogFrames > 18) {
                        dialogVisible = false;
                        dialogFrames = 0;
                    }
                    return;
                }
                break;
            // State 2 ignores dialogVisible and ends by clearing dialogState instead.
            case 2:
                dw = 0;
                dh = 0;
                xo = 0;
                yo = 0;
                if (dialogFrames <= 18) {
                    xo = 120 - (AnimationData.font.charWidth('变') * 10 >> 1) - 14;
                    yo = 160 - (AnimationData.font.getHeight() >> 1) - 10;
                    dw = 240 - (xo << 1);
                    dh = AnimationData.font.getHeight() + 20;
                    AnimationData.fillRoundRect(g, xo, yo, dw, dh, 10, 255);
                    xo += 3;
                    yo += 3;
                    dw -= 6;
                    dh -= 4;
                    AnimationData.fillRoundRect(g, xo, yo, dw, dh, 10, 0xCCCCCC);
                    AnimationData.drawText(
                            g, text, 120, 160 - (AnimationData.font.getHeight() / 2),
                            Graphics.HCENTER | Graphics.TOP, 0xFF0000,
                            AnimationData.font, true);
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
     * 320 is the screen height used in paint, so a y value at or beyond it counts as fallen off.
     */
    private static boolean isOffScreen(float y) {
        if (y >= 320f) {
            return true;
        }
        return false;
    }

    /** 按住方向键时移动滚动偏移，并按当前模式限制范围。 */
    private void updateScroll() {
        // Mode 1 clamps to minY..maxY (−80..80), modes 2 and 3 to minX..maxX (−50..50), and other
        // modes do not scroll. Holding both keys cancels out.
        switch (frameCount2) {
            case 1:
                if (leftHeld2) {
                    AnimationData.scrollOffset--;
                    if (AnimationData.scrollOffset <= minY) {
                        AnimationData.scrollOffset = minY;
                    }
                }
                if (rightHeld) {
                    AnimationData.scrollOffset++;
                    if (AnimationData.scrollOffset >= maxY) {
                        AnimationData.scrollOffset = maxY;
                        return;
                    }
                }
                break;
            case 2:
            case 3:
                if (leftHeld2) {
                    AnimationData.scrollOffset--;
                    if (AnimationData.scrollOffset <= minX) {
                        AnimationData.scrollOffset = minX;
                    }
                }
                if (rightHeld) {
                    AnimationData.scrollOffset++;
                    if (AnimationData.scrollOffset >= maxX) {
                        AnimationData.scrollOffset = maxX;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The slice axis is origin + direction, normalized. The two slices lie at ±radius around the
     * projection of direction onto that axis.
     */
    private static int[][] computeSlices(Vec2[] verts, Vec2 origin,
                                         float radius, Vec2 direction) {
        Vec2 sliceOrigin = Vec2Pool.acquire(origin);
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
    private int resolveCollision(Level ball, Level background) {
        int hitResult = 0;

        // The ball must have a CircleShape. Each branch casts it, and any other shape throws
        // ClassCastException.
        if (background.shape instanceof PolygonShape) {
            PointTransform rope = (PointTransform) background.shape;
            CircleShape ball2 = (CircleShape) ball.shape;
            Vec2[] verts = rope.vertices(background.position, background.angle);
            Vec2 origin = Vec2Pool.acquire(rope.origin);
            if (origin == null) origin = new Vec2(rope.origin);
            origin.set(background.position);
            int[][] sl = computeSlices(verts, origin, ball2.radius, ball.position);

            int count = 0;
            Vec2 temp = null;
            Vec2 nr = null;

            // Each slice entry names an edge from vertex i to i+1. The modulo closes the polygon
            // by joining the last vertex back to the first.
            for (int i = 0; i < sl.length; i++) {
                Vec2 s = verts[sl[i][0]];
                Vec2 e = verts[(sl[i][0] + 1) % verts.length];
                Segment sh = new Segment(s, e);
                float distance = sh.distanceSq(ball.position);
                // Squared distances are compared with the squared radius, so no square root is
                // needed. Any edge within reach counts as a hit.
                if (distance < (ball2.radius * ball2.radius)) {
                    // temp and nr are acquired once and reused for every later edge. The pool may
                    // hand out null, in which case a new vector is allocated.
                    if (temp == null) {
                        temp = Vec2Pool.acquire((Vec2) null);
                        if (temp == null) temp = new Vec2();
                    } else {
                        temp.x = 0f;
                        temp.y = 0f;
                    }
                    sh.closestPoint(ball.position, temp);
                    if (nr == null) {
                        nr = Vec2Pool.acquire(ball.position);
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
            Vec2Pool.release(temp);
            Vec2Pool.release(nr);
            if (count > 0) {
                hitResult = ball.hitCode;
                aimTarget.removeBody(ball);
                // Only tiers 3, 4 and 5 are tallied. Other tiers are removed without being
                // counted.
                switch (ball.tier) {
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
            float px = ball.position.getX();
            float py = ball.position.getY();
            float fx = background.position.getX();
            float fy = background.position.getY();

            // The coarse collision() test runs first. The exact circle overlap is checked only if
            // it passes, and both must succeed for a hit.
            boolean ok = ball.shape.collision().overlaps(px, py, background.shape.collision(), fx, fy);

            if (!ok) return hitResult;

            CircleShape pc = (CircleShape) ball.shape;
            CircleShape fc = (CircleShape) background.shape;

            ok = pc.overlaps(px, py, fc, fx, fy);

            if (!ok) return hitResult;

            hitResult = ball.hitCode;
            aimTarget.removeBody(ball);
            switch (ball.tier) {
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
            // This branch treats the shape as a quadrilateral and needs at least four vertices.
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

            // Starting at Float.MAX_VALUE lets the first edge within the radius win. Later edges
            // replace it only if they are strictly closer.
            float value = Float.MAX_VALUE;

            for (int u = 0; u < 4; u++) {
                float dp = seg[u].distanceSq(ball.position);
                if (dp < tPos && value > dp) {
                    value = dp;
                    intensity = u;
                }
            }

            // intensity stays −1 when no edge is within the radius, and then nothing is removed.
            if (intensity > -1) {
                float dest = (float) Math.sqrt(value);
                float dp = 0;
                Vec2 temp = Vec2Pool.acquire((Vec2) null);
                if (temp == null) temp = new Vec2();
                seg[intensity].closestPoint(ball.position, temp);
                Vec2 nr = Intersector.intersection(ball.position, temp);
                nr.normalize();
                Vec2Pool.release(temp);

                hitResult = ball.hitCode;
                aimTarget.removeBody(ball);
                switch (ball.tier) {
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
        Level target, physObj;
        ObjectList bodies, objects;
        Object sF = null;
        float sfx = 0;
        float cy;

        if (!gameWon && !busy3) {

            // The round times out once now − (finishTime + totalTime) reaches timeLimit, in
            // milliseconds. For example, with finishTime 1000, totalTime 500 and now 9500 the
            // difference is 8000, so the limit of 8000 is met.
            if (timerRunning && (System.currentTimeMillis() - (finishTime + totalTime))
                    >= timeLimit) {

                // Setting busy3 makes every later call skip the whole update block until it is
                // cleared, so this timeout branch runs only once.
                busy3 = true;
                ballLaunched = true;

                if (gameMode == 3) {
                    onTimeUp();
                    saveProgress();
                }

                if (gameMode == 5) {
                    bossDefeated = true;
                }
                // Only hitZones rows whose column 3 is 0 are changed. Column 4 becomes 4 on
                // timeout, while a body falling off screen sets 2.
                for (int u = 0; u < 4; u++) {
                    if (hitZones[u][3] == 0) hitZones[u][4] = 4;
                }
                return;
            }

            if (busy2) selectCurrentCell();

            if (animating2) {
                animFrame2++;
                if (animFrame2 > barHeights.length - 1) {
                    // The animation wraps to 6, not 0. Indices 0 to 6 of barHeights are all zero,
                    // so after the first pass it loops over 6..25 and skips the leading run of
                    // zeros.
                    animFrame2 = 6;
                }
            }

            if (running) {
                // blinkPhase ping-pongs between 0 and 27: it counts up until 27, then down until
                // 0.
                AnimationData.blinkPhase++;
                if (AnimationData.blinkPhase >= 27) {
                    running = false;
                }
            } else {
                AnimationData.blinkPhase--;
                if (AnimationData.blinkPhase <= 0) {
                    running = true;
                }
            }

            // Four physics substeps per frame. Scrolling therefore moves four units per frame, one
            // per step, and Vec2Pool is cleared after every step.
            for (int u = 0; u < 4; u += 1) {
                updateScroll();
                physics.step();
                Vec2Pool.clearAll();
            }

            bodies = physics.bodies;

            for (int i = 0; i < bodies.size(); i++) {
                physObj = bodies.get(i);

                // NetBody bodies never take part in hit resolution or the off-screen check.
                if (physObj instanceof NetBody) continue;

                objects = aimTarget.bodies;

                for (int u = 0; u < objects.size(); u++) {
                    target = objects.get(u);
                    hit = resolveCollision(target, physObj);
                    if (hit != 0) {
                        // Codes 11 to 19 add every cellTable row whose column 6 matches. Duplicate
                        // matches each add a cell and each bump baseIndex.
                        if (hit >= 11 && hit <= 19) {
                            for (int k = 0; k < AnimationData.cellTable.length; k++) {
                                if (AnimationData.cellTable[k][6] == hit) {
                                    addCell(AnimationData.cellTable[k]);
                                    baseIndex++;
                                }
                            }
                        }
                        else if (hit >= 21 && hit <= 29) {
                            // Codes 21 to 29 remove matching bodies among the first activeCount
                            // entries of the physics world, and bonus is recomputed after each
                            // removal.
                            for (int k = 0; k < activeCount; k++) {
                                target = physics.bodies.get(k);
                                if (target.hitCode == hit) {
                                    physics.removeBody(target);
                                    activeCount--;
                                    bonus = activeCount + frameCounter + bonusCount;
                                }
                            }
                        }
                    }
                }

                cy = physObj.position.getY();
                // The first body at or below the bottom edge ends the round. The break stops
                // checking the remaining bodies in this frame.
                if (isOffScreen(cy)) {
                    gameWon = true;
                    ballLaunched = true;

                    for (int u = 0; u < 4; u++) {
                        if (hitZones[u][3] == 0) hitZones[u][4] = 2;
                    }
                    break;
                }
            }
        }
        // debugDraw is handled even after the round has ended, and it is consumed once.
        if (debugDraw) {
            resetState();
            debugDraw = false;
        }

        // A full collection is requested every 300 calls.
        if (++gcCounter == 300) {
            System.gc();
            gcCounter = 0;
        }
    }

    public final void paint(Graphics g) {
        // busy takes precedence over every gameMode and paints only the prompt.
        if (busy) {
            AnimationData.fillRect(g, 0, 0, 240, 320, 0);
            g.setColor(0xFFFFFF);
            // Anchor 17 is HCENTER | TOP (1 | 16). 36 is BOTTOM | LEFT, 40 is BOTTOM | RIGHT, 3 is
            // HCENTER | VCENTER and 20 is TOP | LEFT.
            g.drawString("нажмите клавишу", 120, 160, 17);
            return;
        }

        switch (gameMode) {
            case 0:
                g.drawImage(cachedImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                if (bannerShown) {
                    dialog.render(g, 1, 0, 70, false, false);
                    // Adding (++blinkTick2) % 2 shifts the text between y 160 and 161 on alternate
                    // paints.
                    AnimationData.drawOutlinedText(g, "нажми клавишу",
                            120 - (AnimationData.font.stringWidth("нажми клавишу") >> 1),
                            160 + (++blinkTick2) % 2, 20,
                            0xFFFFFF, 0, AnimationData.font);
                } else {
                    int bn = dialog.render(g, 0, 0, 70, false, false);
                    // Once render returns −1, bannerShown stays true and the other rendering path
                    // is used from then on.
                    if (bn == -1) bannerShown = true;
                }
                break;
            case 1:
                g.drawImage(titleImage, 120, 160, 3);
                // Row 0 of layout[0] holds the background position, and frames start at row 1.
                // Columns 0 and 1 place the frame, and columns 2 and 3 place the cursor.
                // frameIndex must stay within 0..6.
                g.drawImage(backgroundImage, AnimationData.layout[0][0][0], AnimationData.layout[0][0][1], Graphics.LEFT | Graphics.TOP);

                if (blinkVisible) {
                    g.drawImage(frameImages[frameIndex], AnimationData.layout[0][frameIndex + 1][0], AnimationData.layout[0][frameIndex + 1][1], Graphics.LEFT | Graphics.TOP);
                }
                g.drawImage(cursorImage2, AnimationData.layout[0][frameIndex + 1][2], AnimationData.layout[0][frameIndex + 1][3], Graphics.LEFT | Graphics.TOP);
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
                // Painting this mode also sets currentStage to 1 as a side effect.
                currentStage = 1;
                paintState(g);
                break;

            case 13:
                g.drawImage(titleImage, 120, 160, 3);
                g.drawImage(cursorImage, cursorX, cursorY, 20);
                break;

            case 15:

                break;

            case 16:
                g.drawImage(titleImage, 120, 160, 3);
                switch (choiceIndex) {
                    case 0:
                        // frameTicks indexes three-element arrays, so it must be 0..2. A
                        // choiceIndex other than 0 or 1 draws no animation.
                        g.drawImage(smokeImages[frameTicks], 7, 13, 20);
                        break;
                    case 1:
                        g.drawImage(sparkImages[frameTicks], 7, 13, 20);
                        break;
                }
                AnimationData.drawText(g, "Пропуск ",
                        3, 317,
                        Graphics.BOTTOM | Graphics.LEFT,
                        0xFFFF00, AnimationData.font, true);
                break;
            case 17:
                g.drawImage(helpImage, 0, 0, 0);
                audioPlayer.draw(g);
                AnimationData.drawText(g, "В меню ",
                        237, 317,
                        Graphics.RIGHT | Graphics.BOTTOM,
                        0xFFFF00, AnimationData.font, true);
                break;

            case 18:
                g.drawImage(difficultyImage, 75, 85, 20);
                // cursorIndex 0, 1 and 2 highlight the rows at y 96, 137 and 175. Other values
                // highlight nothing.
                switch (cursorIndex) {
                    case 0:
                        g.drawImage(difficultyImage1, 88, 96, 20);
                        break;
                    case 1:
                        g.drawImage(brickImage, 88, 137, 20);
                        break;
                    case 2:
                        g.drawImage(difficultyImage3, 88, 175, 20);
                        break;
                }
                g.drawImage(doorImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(keyImage, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
                break;

            case 19:
                AnimationData.fillRect(g, 0, 0, 240, 320, 0);

                if (musicEnabled) {
                    g.drawImage(activeLogo, 120, 160, 3);
                } else {
                    g.drawImage(gateImage, 120, 160, 3);
                }
                g.drawImage(doorImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(keyImage, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
                break;

            case 30:
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xFFFFFF);
                g.setFont(AnimationData.font);
                g.drawString("Уже уходите? ", 120, 160, 17);
                g.drawString("Да", 0, 320, 36);
                g.drawString("В меню ", 240, 320, 40);
                break;
            case 31:
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(backImage2, 120, 160, 3);
                g.setColor(0xFFFFFF);
                g.setFont(AnimationData.font);

                g.drawString("Да", 0, 320, 36);
                g.drawString("ВЫХОД!", 240, 320, 40);
                break;
            case 32:
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xFFFFFF);
                g.setFont(AnimationData.font);
                g.drawString("нажмите клавишу", 120, 160, 17);
                break;
        }
    }

    /** 是否有任一 backgrounds 元素处于激活状态。 */
    private static boolean hasActiveBullet() {
        // All five backgrounds entries must be non-null, otherwise a NullPointerException is
        // thrown.
        for (int i = 0; i < 5; i++) {
            if (backgrounds[i].active) {
                return true;
            }
        }
        return false;
    }

}
