package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Game canvas: menu navigation and level input handling.
 */
public final class GameCanvas extends Canvas
        implements Runnable {

    public static int halfWidth = 120;

    /**
     * Counts the cells advanced so far. It is also the lowest cursorPos allowed and is shared by
     * all instances.
     */
    private static int frameCounter = 0;

    private int keyCode = 0;

    private boolean busy2 = false;

    private boolean busy3 = false;

    public static boolean timerRunning = false;
    private long finishTime = 0L;
    private long startTime;
    private long elapsedTime;
    private long totalTime;
    private boolean dirty;
    private boolean dirty2;
    public boolean debugDraw;

    /**
     * The level list's scroll offset in pixels. It is always 0 or negative, in steps of 40.
     */
    private int dragStart = 0;
    private int campaignIndex = 0;
    private boolean hasLoaded;
    private int animFrame;

    private int animFrame3;

    /**
     * The selected level within currentSlot. It is also the second index into levelCleared.
     */
    private static int choiceIndex;

    private static byte currentStage;

    private static int currentSlot;

    private int cursorPos;

    private boolean confirmPending;

    private boolean leftHeld2;

    private boolean keyUp;

    private boolean keyJump;

    private boolean animating;

    private boolean dialogOpen;

    private boolean finished;

    private boolean gameWon;

    private boolean flashing;

    private boolean dialogVisible;

    private boolean rightHeld;

    private boolean hasItemThree;

    private boolean hasItemOne;

    private boolean hasItemZero;

    private boolean ballCaught;

    private boolean blinkCursor;

    private int laneCount;

    public byte listState;

    public static byte dialogState;

    private int comboTimer;

    private int direction;

    private int marqueeX;

    private static boolean continuePressed;

    public boolean facingRight = true;

    public static boolean debugMode;

    public static int transitionType;

    public static int collected;

    public static int bonusCount = 0;

    public static int roundScore = 0;

    public static int frameCount2;

    public static byte gameMode;

    public static int bonus;

    public int frameIndex;

    public Image backgroundImage;

    private Body selectedBody = null;
    private Body[] cells = null;


    public static PhysicsWorld physics = new PhysicsWorld(
            new Vec2(0f, 10.0f), 4, new Settings(20, 5));


    public static Image backgroundImage2;
    public Image[] menuImages = new Image[7];
    /**
     * Handles keyCode on the main menu. It moves frameIndex over the seven menuImages entries and
     * starts an animation on confirm.
     */
    private void cycleMenuSelection() {
        // Moving the selection skips menu entries 2 and 3.
        switch (keyCode) {
            case -1:
                this.frameIndex--;
                // Moving up wraps from 0 to the last entry, 6. Landing on 3 jumps on to 1.
                this.frameIndex = (this.frameIndex >= 0) ? this.frameIndex : this.menuImages.length - 1;
                if (this.frameIndex == 3) {
                    this.frameIndex = 1;
                }
                break;
            case -2:
                this.frameIndex++;
                // Moving down wraps past 6 to 0. Landing on 2 jumps on to 4.
                this.frameIndex = (this.frameIndex <= this.menuImages.length - 1) ? this.frameIndex : 0;
                if (this.frameIndex == 2) {
                    this.frameIndex = 4;
                }
                break;
            case -7:
                return;
            case -6:
            case -5:
                // Each entry sets its own animFrame3 value and starts animating. -7 does nothing
                // on this menu.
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
     * Dispatches keyCode by currentStage: 0 is the level list, 1 follows loadLevel, 2 is a
     * four-entry choice and 5 follows a level's end. Keys in any other stage are ignored here.
     */
    private void runStateMachine() {
        int nScore;
        int n;

        switch (currentStage) {
            case 0:
                switch (keyCode) {
                    case -7:
                        loadImages(1);
                        unloadImages(6);
                        gameMode = 13;
                        debugMode = true;
                        transitionType = 2;
                        setTransition(
                                this.backgroundImage,
                                -240,
                                AnimationData.layoutPositions[0][0][1],
                                (byte) 1);
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // The first two levels of slot 0 open image sets 15 and 16 in gameMode 16
                        // instead of loading a level.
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
                        // A slot outside 0..2 loads no image set, but loadLevel still runs.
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
                        nScore = AnimationData.levelCount(currentSlot);
                        // Scroll the level list once more than five entries exist.
                        if (nScore > 5 && this.dragStart > -(nScore - 5) * 40) {
                            // Entries are 40 px apart. dragStart stops at -(n-5)*40, so 8 levels
                            // allow three steps, down to -120. Scrolling and choiceIndex move
                            // independently of each other.
                            this.dragStart -= 40;
                        }
                        if (nScore > 0) {
                            this.choiceIndex++;
                            // The index clamps at the last level rather than wrapping. With no
                            // levels, choiceIndex is left unchanged.
                            this.choiceIndex = (this.choiceIndex <= nScore - 1) ? this.choiceIndex : nScore - 1;
                        }
                        return;
                    case -3:
                    case Canvas.KEY_NUM4:
                        nScore = AnimationData.levelCount(currentSlot);
                        if (nScore > 5 && this.dragStart < 0) {
                            this.dragStart += 40;
                        }
                        if (nScore > 0) {
                            this.choiceIndex--;
                            this.choiceIndex = (this.choiceIndex >= 0) ? this.choiceIndex : 0;
                        }
                        return;
                    case -2:
                    case Canvas.KEY_NUM8:
                        this.ballCaught = true;
                        this.direction = 1;
                        this.comboTimer = 1;
                        // The panel target moves 137 px down the y axis. The -1 case below moves
                        // it 137 px up.
                        setDragTarget(AnimationData.panelOffsets[0][0], AnimationData.panelOffsets[0][1], AnimationData.panelOffsets[0][0], AnimationData.panelOffsets[0][1] + 137);
                        return;
                    case -1:
                    case Canvas.KEY_NUM2:
                        this.ballCaught = true;
                        this.direction = 2;
                        this.comboTimer = 1;
                        setDragTarget(AnimationData.panelOffsets[0][0], AnimationData.panelOffsets[0][1], AnimationData.panelOffsets[0][0], AnimationData.panelOffsets[0][1] - 137);
                        return;
                }
                return;
            case 1:
                // While busy3 is set, only the soft keys and fire are handled, and gameMode 3
                // ignores even those.
                if (this.busy3) {
                    switch (keyCode) {
                        case -7:
                            if (gameMode == 5) {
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
                                debugMode = true;
                                transitionType = 2;
                                setTransition(
                                        this.backgroundImage2,
                                        -240,
                                        AnimationData.layoutPositions[2][0][1],
                                        (byte) 0);
                                return;
                            } else if (gameMode == 12) {
                                gameMode = 11;
                                this.listState = 1;
                                return;
                            }
                            // Other gameModes break out to the return below, so the key is
                            // ignored.
                            break;
                        case -5:
                        case Canvas.KEY_NUM5:
                            if (gameMode == 3) {
                                return;
                            } else if (gameMode == 5) {
                                unloadImages(13);
                                loadImages(3);
                                currentSlot = 0;
                                // Only this key sets continuePressed. The -6 branch is otherwise
                                // the same.
                                continuePressed = true;
                                dialogState = 7;
                                debugMode = true;
                                transitionType = 2;
                                setTransition(
                                        this.backgroundImage2,
                                        -240,
                                        AnimationData.layoutPositions[2][0][1],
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
                            if (this.blinkCursor == true) {
                                this.cursorPos--;
                                // cursorPos never drops below frameCounter, so entries before it
                                // cannot be picked again.
                                if (this.cursorPos < frameCounter) {
                                    this.cursorPos = frameCounter;
                                }
                            } else {
                                this.leftHeld2 = true;
                            }
                            return;
                        case -6:
                            if (gameMode == 3) {
                                // gameMode 3 goes back to the level list of the same currentSlot,
                                // swapping that slot's image set for set 6.
                                hasLoaded = (0) != 0;
                                animFrame = 0;
                                choiceIndex = 0;
                                dragStart = 0;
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
                                debugMode = true;
                                transitionType = 2;
                                setTransition(
                                        this.backgroundImage2,
                                        -240,
                                        AnimationData.layoutPositions[2][0][1],
                                        (byte) 0);
                            } else if (gameMode == 12) {
                                gameMode = 11;
                                this.listState = 1;
                            }
                            // nextRound runs for every gameMode, including those with no branch
                            // above.
                            nextRound();
                            return;
                        case -5:
                        case Canvas.KEY_NUM5:
                            // Once gameWon is set, confirm presses are ignored.
                            if (this.gameWon != true) {
                                if (this.blinkCursor) {
                                    // When confirmPending is set, this press commits: frameCounter
                                    // advances, cells[0] joins the physics world and the timer
                                    // starts. Without it, the press below only builds dialog lines
                                    // and cells for cursorPos.
                                    if (this.confirmPending) {
                                        this.frameCounter++;
                                        physics.updateBody(this.selectedBody);
                                        Body bodyA = this.cells[0];
                                        physics.addBody(bodyA);
                                        physics.updateBody(bodyA);
                                        this.blinkCursor = (0) != 0;
                                        this.confirmPending = false;
                                        timerRunning = true;
                                        finishTime = System.currentTimeMillis();
                                        return;
                                    }

                                    AnimationData.dialogLines = loadDialogLines(this.cursorPos);
                                    this.cells = buildCellBodies(this.cursorPos);
                                    physics.updateBody(this.selectedBody);
                                    selectCurrentCell();
                                    this.blinkCursor = (0) != 0;
                                    return;
                                }

                                if (this.flashing == false) {
                                    // This runs only while frameCounter is below cells.length, and
                                    // cells must already be built. flashing is set even when no
                                    // cells remain, so later presses do nothing until flashing is
                                    // cleared.
                                    if ((frameCounter + 1) <= this.cells.length) {
                                        // laneCount grows by one per placement and is capped at 4.
                                        if (this.laneCount < 4) {
                                            this.laneCount++;
                                        }
                                        // cloudX is cleared on every body before any push is
                                        // applied.
                                        for (int i = 0, count = this.physics.bodies.size(); i < count; ++i) {
                                            this.physics.bodies.get(i).cloudX = false;
                                        }
                                        // Horizontal push scaled by the distance of tiltIndex from 13..14.
                                        if (frameCount2 == 3) {
                                            int relX = 0;
                                            if (AnimationData.tiltIndex != 13 && AnimationData.tiltIndex != 14) {
                                                if (AnimationData.tiltIndex < 13) {
                                                    relX = this.facingRight ? (65 - ((13 - AnimationData.tiltIndex) * 5)) : (((13 - AnimationData.tiltIndex) * 5) - 65);
                                                } else if (AnimationData.tiltIndex > 14) {
                                                    relX = this.facingRight ? (65 - ((AnimationData.tiltIndex - 14) * 5)) : (((AnimationData.tiltIndex - 14) * 5) - 65);
                                                }
                                            } else {
                                                relX = this.facingRight ? 65 : -65;
                                            }
                                            // The push goes to the body at index bonus in the
                                            // physics list, not to selectedBody.
                                            this.physics.bodies.get(bonus).applyForce(new Vec2(relX, 0.0f));
                                        }
                                        frameCounter++;
                                        // busy2 marks that cells remain. After the last one, the
                                        // timer starts instead.
                                        if (frameCounter != this.cells.length) {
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
                            if (this.blinkCursor) {
                                n = (AnimationData.dialogLines.length) - (this.frameCounter);
                                this.cursorPos++;
                                // With more than seven lines left after frameCounter, the cursor
                                // stays in the window frameCounter..frameCounter+6. For example,
                                // 20 lines with frameCounter 3 cap it at 9. Otherwise it stops at
                                // the last line.
                                if (n > 7) {
                                    if (this.cursorPos > this.frameCounter + 6) {
                                        this.cursorPos = this.frameCounter + 6;
                                    }
                                } else if (this.cursorPos > AnimationData.dialogLines.length - 1) {
                                    this.cursorPos = AnimationData.dialogLines.length - 1;
                                }
                            } else {
                                this.rightHeld = true;
                            }
                            return;
                        case Canvas.KEY_POUND:
                            // dirty and dialogOpen are toggled together.
                            this.dirty = (!this.dirty);
                            this.dialogOpen = (!this.dialogOpen);
                            return;
                        case Canvas.KEY_STAR:
                            if (gameMode == 3) {
                                if (timerRunning) {
                                    // startTime is taken only while the timer runs. dirty2 marks
                                    // that this span must be added to totalTime when stage 2 is
                                    // left with -7.
                                    startTime = System.currentTimeMillis();
                                    this.dirty2 = true;
                                }
                                currentStage = 6;
                                this.ballCaught = true;
                                this.direction = 2;
                                this.comboTimer = 2;
                                setDragTarget(0, 0, 0, -240);
                            }
                            return;
                    }
                    return;
                }
            case 2:
                switch (keyCode) {
                    case -3:
                        this.campaignIndex--;
                        // campaignIndex wraps around the four entries 0..3.
                        this.campaignIndex = (this.campaignIndex >= 0) ? this.campaignIndex : 3;
                        return;
                    case -4:
                        this.campaignIndex++;
                        this.campaignIndex = (this.campaignIndex <= 3) ? this.campaignIndex : 0;
                        return;
                    case -7:
                        this.currentStage = 1;
                        this.campaignIndex = 0;
                        // Add the time spent in this screen to the running total.
                        if (this.dirty2) {
                            this.elapsedTime = System.currentTimeMillis() - this.startTime;
                            this.totalTime += this.elapsedTime;
                            this.dirty2 = false;
                        }
                        return;
                    case -6:
                    case -5:
                        // Entries 0..3 need collected of at least 1, 2, 2 and 3. Below that,
                        // dialogVisible is set. Otherwise each entry's flag picks keyJump when
                        // set, or keyUp when not.
                        switch (this.campaignIndex) {
                            case 0:
                                if (collected < 1) {
                                    this.dialogVisible = true;
                                    return;
                                }
                                if (this.hasItemZero == false) {
                                    this.keyUp = true;
                                    return;
                                }
                                this.keyJump = true;
                                return;
                            case 1:
                                if (collected < 2) {
                                    this.dialogVisible = true;
                                    return;
                                }
                                if (this.hasItemOne == false) {
                                    this.keyUp = true;
                                    return;
                                }
                                this.keyJump = true;
                                return;
                            case 2:
                                if (collected < 2) {
                                    this.dialogVisible = true;
                                    return;
                                }
                                if (this.finished == false) {
                                    this.keyUp = true;
                                    return;
                                }
                                this.keyJump = true;
                                return;
                            case 3:
                                if (collected < 3) {
                                    this.dialogVisible = true;
                                    return;
                                }
                                if (this.hasItemThree == false) {
                                    this.keyUp = true;
                                    return;
                                }
                                this.keyJump = true;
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
                        // Swapping these steps would mark level 0 instead. collected rises on
                        // every completion, even for a level already marked.
                        collected++;
                        AnimationData.levelCleared[currentSlot][choiceIndex] = true;
                        choiceIndex = 0;
                        dragStart = 0;
                        currentStage = 0;
                        return;
                    case -6:
                    case -5:
                        collected++;
                        // This marks the finished level before choiceIndex moves on to the next
                        // one.
                        AnimationData.levelCleared[currentSlot][choiceIndex] = true;
                        choiceIndex++;
                        // After the first level of slot 0, control goes to image set 16 in
                        // gameMode 16 instead of the next level.
                        if (choiceIndex == 1 && currentSlot == 0) {
                            unloadImages(8);
                            loadImages(16);
                            gameMode = 16;
                            return;
                        }
                        // Each slot has ten levels, 0..9. Past index 9, the level list is shown
                        // again from the top.
                        if (choiceIndex <= 9) {
                            resetState();
                            this.currentStage = 1;
                        } else {
                            choiceIndex = 0;
                            dragStart = 0;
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

}
