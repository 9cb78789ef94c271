package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that routes key presses for the main menu and four list editors (dialogState 1-4). The
 * cursor, list window and cycle positions are single fields shared by all editors, which is why
 * Complete zeroes them before moving on.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static int centerX = 120;
    public static int originY = 0;
    private boolean modalVisible = false;
    private boolean onButtonShiftedRight = false;
    public boolean modalCursorLeft = true;
    public static int posX = 0;
    public static int posY = 0;
    public static int offset = 0;

    private int keyCode = 0;                  // last key pressed

    public static byte gameMode = 0;

    // ── Input buffer (shared across editor screens for numeric entry, up to 3 digits) ──
    private static StringBuffer inputBuffer;           // e.g. "174"
    /**
     * Reset to 0 whenever numeric entry opens on any editor screen.
     */
    private static int blinkCounter  = 0;

    public static byte dialogState;                    // active screen

    private int menuIndex;                             // selected entry on the main screen (0-5)
    private int scrollOffset = 0;                      // selected row among the visible rows
    private int cursorY = 0;                           // selected field of the entry
    private int cursorPos = 0;                         // flag cycle index
    private int typeIndex = 0;                         // kind cycle index (0-1)
    private int dirIndex = 0;                          // angle selector
    /**
     * The scroll code treats columns - 1 as the last visible row and n - columns as the furthest
     * the window can start.
     */
    private int columns;                               // number of rows shown at once
    /**
     * extraOffset + scrollOffset is the list index of the selected entry.
     */
    private int extraOffset;                           // first list entry shown

    private boolean leftHeld  = false;                 // Add/Delete/Complete menu open
    private boolean typing    = false;                 // choosing a value for the selected field
    private boolean fieldClosed = false;               // numeric entry active
    private boolean rightHeld = false;
    private boolean editMode  = false;                 // numeric entry buffer emptied

    private int root;   // 0=Add,1=Delete,2=Complete

    private final String[] modalActions = {
        "Add ", "Delete ", "Complete "
    };

    /**
     * One list per editor screen: bulletPool for 1, dragPoint for 2, effectPool for 3,
     * gravityVector for 4. Add caps each at 9 entries.
     */
    private ItemList bulletPool                                  = new ItemList();
    private ItemList dragPoint                                 = new ItemList();
    private ItemList effectPool                                   = new ItemList();
    private ItemList gravityVector                                 = new ItemList();

    /**
     * Both tables map position 0 to 20. After that, primaryValues[k] is 10 + k and altKeyMap[k] is
     * 20 + k for k 1-9. Both must keep ten entries to match the % 10 cycling of pictureIndex.
     */
    private static final int[] primaryValues  = { 20, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
    private static final int[] altKeyMap       = { 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 };
    private int pictureIndex = 0;                  // index into primaryValues / altKeyMap

    /**
     * Six steps, to match the % 6 cycling of dirIndex; 135 and 315 are not offered.
     */
    private static final int[] angleSteps    = { 0, 45, 90, 180, 225, 270 };

    private int frameCount;
    private static boolean bossDefeated;

    private boolean animating;

    public static boolean debugMode;
    private int animFrame3;

    public static int transitionType;
    public Image backgroundImage;
    public static Image backgroundImage2;

    // Handles the last key press for the active screen.
    // Raw key codes: -1..-4 directions, -5 select, -6/-7 soft keys.
    private void handleKeyPress() {
        int n;

        // Screen dispatch. State 0 is the main menu and states 1-4 are list editors built the same
        // way over bulletPool, dragPoint, effectPool and gravityVector. State 5 defers to
        // runStateMachine, and any other state ignores keys.
        switch (dialogState) {

            case 0:
                switch (keyCode) {
                    // -7 leaves the main menu. Image set 1 is loaded and set 3 unloaded,
                    // bossDefeated is cleared and gameMode becomes 13 before the transition on
                    // backgroundImage starts. Its last argument is 1, where the Complete actions
                    // pass 0.
                    case -7:
                        this.loadImages(1);
                        this.unloadImages(3);
                        bossDefeated = false;
                        gameMode = 13;
                        debugMode = true;
                        transitionType = 2;
                        this.setTransition(
                                this.backgroundImage,
                                -240,
                                AnimationData.frames[0][0][1],
                                (byte)1
                        );
                        return;
                    case -6:
                    case -5:
                        // Select or -6 starts the animation for the highlighted entry with
                        // animFrame3 = 9 + menuIndex, so entry 0 gives 9 and entry 5 gives 14. Any
                        // other menuIndex does nothing.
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
                        // The main menu has six entries and wraps at both ends.
                        this.menuIndex = (this.menuIndex + 1 + 6) % 6;
                        return;
                    case -1:
                        // The modulus is added before % to keep the operand non-negative, because
                        // Java's % takes the sign of the dividend: from 0, (0 - 1 + 6) % 6 gives 5
                        // rather than -1.
                        this.menuIndex = (this.menuIndex - 1 + 6) % 6;
                        return;
                }
                break;

            case 1:
                // While the Add/Delete/Complete menu is open, only select, -2 and -1 act. Every
                // other key is swallowed, so nothing behind the menu is edited.
                if (this.leftHeld) {
                    switch (keyCode) {
                        case -5:
                            switch (root) {
                                case 0:
                                    int count;
                                    // Each editor list is capped at 9 entries. At the cap, Add
                                    // changes nothing in the list but still closes the menu and
                                    // returns the field cursor to 0.
                                    if ((count = this.bulletPool.count) < 9) {
                                        this.addEntry(1);
                                        ++count;
                                        // Once the list holds more entries than fit on screen,
                                        // each Add moves the window start down by one entry and
                                        // leaves scrollOffset as is. With columns = 4, the fifth
                                        // Add moves extraOffset from 0 to 1.
                                        if (count > columns) extraOffset++;
                                    }
                                    this.leftHeld = false;
                                    this.cursorY = 0;
                                    break;

                                case 1:
                                    // Delete on an empty list only closes the menu, so removeAt is
                                    // never called on an empty list.
                                    if ((count = this.bulletPool.count) == 0) {
                                        this.leftHeld = false;
                                        this.typing = false;
                                        break;
                                    }
                                    // The entry removed is the selected one. scrollOffset is its
                                    // row on screen and extraOffset is the first entry shown, so
                                    // their sum is its list index.
                                    this.bulletPool.removeAt(scrollOffset + extraOffset);
                                    --count;
                                    // After a removal the window is pulled back one entry while it
                                    // is scrolled, so the visible rows stay filled and the
                                    // highlighted row keeps its place on screen. Only an
                                    // unscrolled list clamps the highlighted row to the new last
                                    // entry. Example: with 3 entries, row 2 selected and no
                                    // scroll, entry 2 is removed, count becomes 2 and scrollOffset
                                    // drops to 1.
                                    if (extraOffset > 0) {
                                        extraOffset--;
                                    } else if (scrollOffset >= count - 1) {
                                        scrollOffset = count - 1;
                                    }
                                    // With the last entry gone count is 0, so if extraOffset was
                                    // already 0 the clamp above has just set scrollOffset to -1.
                                    // This puts it back to 0, so the next Add and the index
                                    // scrollOffset + extraOffset start from a valid row.
                                    if (count == 0) scrollOffset = 0;
                                    this.leftHeld = false;
                                    this.typing = false;
                                    break;

                                // Complete hands over to screen 7. The list window, field cursor
                                // and picture index are zeroed first because every editor screen
                                // shares these fields, and a window left scrolled could point past
                                // the end of another screen's list.
                                case 2:
                                    this.leftHeld = false;
                                    this.typing = false;
                                    this.editMode = false;
                                    this.scrollOffset = 0;
                                    this.cursorY = 0;
                                    this.extraOffset = 0;
                                    this.pictureIndex = 0;
                                    dialogState = 7;
                                    debugMode = true;
                                    transitionType = 2;
                                    this.setTransition(
                                            backgroundImage2,
                                            -240,
                                            AnimationData.frames[2][0][1],
                                            (byte)0
                                    );
                                    break;
                            }
                            // Whichever action ran, the menu reopens on Add next time.
                            this.root = 0;
                            break;

                        case -2:
                            n = modalActions.length;
                            // root wraps over the three actions, so the order of modalActions must
                            // match root cases 0-2.
                            this.root = (this.root + 1 + n) % n;
                            break;

                        case -1:
                            n = modalActions.length;
                            this.root = (this.root - 1 + n) % n;
                            break;
                    }
                    return;
                }

                switch (keyCode) {
                    case -7:
                        this.typing = false;
                        this.fieldClosed = false;
                        this.rightHeld = false;
                        this.leftHeld = true;
                        return;

                    case -5:
                        // Fields 2 to 5 take typed digits. Fields 0, 1 and 6 take a value chosen
                        // with -2/-1 after select.
                        if (this.cursorY >= 2 && this.cursorY != 6) {
                            this.fieldClosed = true;
                            // The entry is addressed by its list index and the editor by its
                            // screen number, 1 here. blinkCounter restarts at 0 with each new
                            // numeric entry.
                            this.startFieldInput(scrollOffset + extraOffset, this.cursorY, 1);
                            this.rightHeld = true;
                            blinkCounter = 0;
                            return;
                        }
                        this.typing = true;
                        return;

                    case -4:
                        // Field movement is ignored while editMode is set, which happens when #
                        // empties the numeric buffer. A digit must be typed before -4 or -3 can
                        // move the cursor off the field.
                        if (!this.editMode) {
                            this.typing = false;
                            this.fieldClosed = false;
                            this.rightHeld = false;
                            // Screen 1 entries have seven fields (0-6), and the cursor wraps at
                            // both ends.
                            this.cursorY = (this.cursorY + 1 + 7) % 7;
                            // Field 3 is skipped in both directions while the flag cycle position
                            // is 1. cursorPos is the position chosen on field 0 in this canvas, so
                            // the skip follows the last flag chosen here, not the value stored in
                            // the entry. From field 2 with cursorPos 1, -4 lands on field 4.
                            if (this.cursorY == 3 && this.cursorPos == 1) {
                                this.cursorY = (this.cursorY + 1 + 7) % 7;
                                return;
                            }
                            return;
                        }
                        return;

                    case -3:
                        if (!this.editMode) {
                            this.typing = false;
                            this.fieldClosed = false;
                            this.rightHeld = false;
                            this.cursorY = (this.cursorY - 1 + 7) % 7;
                            if (this.cursorY == 3 && this.cursorPos == 1) {
                                this.cursorY = (this.cursorY - 1 + 7) % 7;
                                return;
                            }
                            return;
                        }
                        return;

                    case -2:
                        if (this.typing) {
                            switch (this.cursorY) {
                                case 0:
                                    // The flag value written is the cycle position itself, 0-2.
                                    this.cursorPos = (this.cursorPos + 1 + 3) % 3;
                                    this.updateField(1, scrollOffset + extraOffset, 0, this.cursorPos);
                                    return;

                                case 1:
                                    this.dirIndex = (this.dirIndex + 1 + 6) % 6;
                                    // The angle written comes from angleSteps, not the index:
                                    // position 2 writes 90, and -2 from position 5 (270) wraps to
                                    // 0.
                                    this.updateField(1, scrollOffset + extraOffset, 1, angleSteps[this.dirIndex]);
                                    return;

                                case 6:
                                    this.pictureIndex = (this.pictureIndex + 1 + 10) % 10;
                                    // On screen 1, field 6 cycles through altKeyMap, so the values
                                    // written are 20-29; position 3 writes 23.
                                    this.updateField(1, scrollOffset + extraOffset, 6, altKeyMap[this.pictureIndex]);
                                    return;
                            }
                            return;
                        }
                        // While numeric entry is open, -2 and -1 do nothing, so the selected entry
                        // cannot change under the buffer being typed.
                        if (this.fieldClosed) {
                            return;
                        }
                        n = this.bulletPool.count;
                        // Moving to the next entry. On the last visible row the window scrolls
                        // instead of the highlight, and extraOffset is held at n - columns so that
                        // the last row shows the last entry. Example: with 7 entries and 4 rows,
                        // extraOffset stops at 3, which shows entries 3-6. If the whole list fits
                        // on screen, nothing moves.
                        if (scrollOffset == this.columns - 1) {
                            if (n > this.columns) {
                                ++extraOffset;
                                if (extraOffset >= n - this.columns) {
                                    extraOffset = n - this.columns;
                                }
                            }
                        } else if (scrollOffset < n - 1) {
                            // The highlight moves down one row only while it is above the last
                            // entry.
                            ++scrollOffset;
                        }
                        // A different entry is now selected, so the field cursor and the
                        // canvas-side cycle positions restart at 0. The positions are not read
                        // back from the entry, so the first -2 on a field of the new entry writes
                        // the value at position 1, whatever the entry held before.
                        this.cursorY = 0;
                        this.cursorPos = 0;
                        this.dirIndex = 0;
                        this.pictureIndex = 0;
                        return;

                    case -1:
                        if (this.typing) {
                            switch (this.cursorY) {
                                case 0:
                                    this.cursorPos = (this.cursorPos - 1 + 3) % 3;
                                    this.updateField(1, scrollOffset + extraOffset, 0, this.cursorPos);
                                    return;

                                case 1:
                                    this.dirIndex = (this.dirIndex - 1 + 6) % 6;
                                    this.updateField(1, scrollOffset + extraOffset, 1, angleSteps[this.dirIndex]);
                                    return;

                                case 6:
                                    this.pictureIndex = (this.pictureIndex - 1 + 10) % 10;
                                    this.updateField(1, scrollOffset + extraOffset, 6, altKeyMap[this.pictureIndex]);
                                    return;
                            }
                            return;
                        }
                        if (this.fieldClosed) {
                            return;
                        }
                        // Moving to the previous entry scrolls the window back first and only then
                        // moves the highlight. Either way the selected index scrollOffset +
                        // extraOffset drops by one. At entry 0 nothing changes.
                        if (extraOffset > 0) {
                            extraOffset--;
                        } else if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                        this.cursorY = 0;
                        this.cursorPos = 0;
                        this.dirIndex = 0;
                        this.pictureIndex = 0;
                        return;

                    // # removes the last typed digit. This case does not check fieldClosed, and
                    // inputBuffer must already be created before this key arrives, because its
                    // length is read at once.
                    case Canvas.KEY_POUND:
                        if (inputBuffer.length() == 0) return;
                        inputBuffer.delete(inputBuffer.length() - 1, inputBuffer.length());
                        // When # empties the buffer the field is not rewritten, so it keeps the
                        // value last written to it. editMode then holds the cursor on this field
                        // until a digit is typed.
                        if (inputBuffer.length() == 0) {
                            editMode = true;
                            return;
                        }
                        break;

                    // Digits count only while numeric entry is open, and the buffer never holds
                    // more than three characters, e.g. "174". A fourth digit returns before the
                    // field is rewritten.
                    case Canvas.KEY_NUM0:
                        if (fieldClosed) {
                            // A typed digit ends the empty-buffer state that # sets.
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("0");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM1:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("1");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM2:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("2");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM3:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("3");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM4:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("4");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM5:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("5");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM6:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("6");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM7:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("7");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM8:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("8");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM9:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("9");
                            else return;
                        } else return;
                        break;

                    default:
                        return;
                }

                // Reached only after a digit was appended, or after # left at least one digit.
                // Each such key rewrites the selected field of the selected entry from the buffer.
                updateField(1, scrollOffset + extraOffset, cursorY, parseAndFlagZero(inputBuffer));
                return;

            case 2:
                // Same menu handling as screen 1, applied to dragPoint.
                if (this.leftHeld) {
                    switch (keyCode) {
                        case -5:
                            switch (root) {
                                case 0:
                                    int count;
                                    if ((count = this.dragPoint.count) < 9) {
                                        this.addEntry(2);
                                        ++count;
                                        if (count > columns) extraOffset++;
                                    }
                                    this.leftHeld = false;
                                    this.cursorY = 0;
                                    break;

                                case 1:
                                    if ((count = this.dragPoint.count) == 0) {
                                        this.leftHeld = false;
                                        this.typing = false;
                                        break;
                                    }
                                    this.dragPoint.removeAt(scrollOffset + extraOffset);
                                    --count;
                                    if (extraOffset > 0) {
                                        extraOffset--;
                                    } else if (scrollOffset >= count - 1) {
                                        scrollOffset = count - 1;
                                    }
                                    if (count == 0) scrollOffset = 0;
                                    this.leftHeld = false;
                                    this.typing = false;
                                    break;

                                case 2:
                                    this.leftHeld = false;
                                    this.typing = false;
                                    this.editMode = false;
                                    this.scrollOffset = 0;
                                    this.cursorY = 0;
                                    this.extraOffset = 0;
                                    this.pictureIndex = 0;
                                    dialogState = 7;
                                    debugMode = true;
                                    transitionType = 2;
                                    this.setTransition(
                                            backgroundImage2,
                                            -240,
                                            AnimationData.frames[2][0][1],
                                            (byte)0
                                    );
                                    break;
                            }
                            this.root = 0;
                            break;

                        case -2:
                            n = modalActions.length;
                            this.root = (this.root + 1 + n) % n;
                            break;

                        case -1:
                            n = modalActions.length;
                            this.root = (this.root - 1 + n) % n;
                            break;
                    }
                    return;
                }

                switch (keyCode) {
                    case -7:
                        this.typing = false;
                        this.fieldClosed = false;
                        this.rightHeld = false;
                        this.leftHeld = true;
                        return;

                    case -5:
                        // Screen 2 has no field 5 or 6: fields 0 and 1 take a chosen value, and
                        // fields 2-4 take digits.
                        if (this.cursorY < 2) {
                            this.typing = true;
                            return;
                        }
                        this.fieldClosed = true;
                        this.startFieldInput(scrollOffset + extraOffset, this.cursorY, 2);
                        this.rightHeld = true;
                        blinkCounter = 0;
                        return;

                    case -4:
                        if (!this.editMode) {
                            this.typing = false;
                            this.fieldClosed = false;
                            this.rightHeld = false;
                            // Screen 2 entries have five fields (0-4). The field 3 skip on flag
                            // position 1 applies here too, so with cursorPos 1, -4 from field 2
                            // lands on field 4.
                            this.cursorY = (this.cursorY + 1 + 5) % 5;
                            if (this.cursorY == 3 && this.cursorPos == 1) {
                                this.cursorY = (this.cursorY + 1 + 5) % 5;
                                return;
                            }
                            return;
                        }
                        return;

                    case -3:
                        if (!this.editMode) {
                            this.typing = false;
                            this.fieldClosed = false;
                            this.rightHeld = false;
                            this.cursorY = (this.cursorY - 1 + 5) % 5;
                            if (this.cursorY == 3 && this.cursorPos == 1) {
                                this.cursorY = (this.cursorY - 1 + 5) % 5;
                                return;
                            }
                            return;
                        }
                        return;

                    case -2:
                        if (this.typing) {
                            // Only fields 0 and 1 have a value cycle on this screen; on any other
                            // field, -2 while choosing does nothing.
                            switch (this.cursorY) {
                                case 0:
                                    this.cursorPos = (this.cursorPos + 1 + 3) % 3;
                                    this.updateField(2, scrollOffset + extraOffset, 0, this.cursorPos);
                                    return;

                                case 1:
                                    this.dirIndex = (this.dirIndex + 1 + 6) % 6;
                                    this.updateField(2, scrollOffset + extraOffset, 1, angleSteps[this.dirIndex]);
                                    return;
                            }
                            return;
                        }
                        if (this.fieldClosed) {
                            return;
                        }
                        n = this.dragPoint.count;
                        if (scrollOffset == this.columns - 1) {
                            if (n > this.columns) {
                                ++extraOffset;
                                if (extraOffset >= n - this.columns) {
                                    extraOffset = n - this.columns;
                                }
                            }
                        } else if (scrollOffset < n - 1) {
                            ++scrollOffset;
                        }
                        // pictureIndex is not used on this screen, so only the flag and angle
                        // positions restart.
                        this.cursorY = 0;
                        this.cursorPos = 0;
                        this.dirIndex = 0;
                        return;

                    case -1:
                        if (this.typing) {
                            switch (this.cursorY) {
                                case 0:
                                    this.cursorPos = (this.cursorPos - 1 + 3) % 3;
                                    this.updateField(2, scrollOffset + extraOffset, 0, this.cursorPos);
                                    return;

                                case 1:
                                    this.dirIndex = (this.dirIndex - 1 + 6) % 6;
                                    this.updateField(2, scrollOffset + extraOffset, 1, angleSteps[this.dirIndex]);
                                    return;
                            }
                            return;
                        }
                        if (this.fieldClosed) {
                            return;
                        }
                        if (extraOffset > 0) {
                            extraOffset--;
                        } else if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                        this.cursorY = 0;
                        this.cursorPos = 0;
                        this.dirIndex = 0;
                        return;

                    // Same # and digit rules as screen 1.
                    case Canvas.KEY_POUND:
                        if (inputBuffer.length() == 0) return;
                        inputBuffer.delete(inputBuffer.length() - 1, inputBuffer.length());
                        if (inputBuffer.length() == 0) {
                            editMode = true;
                            return;
                        }
                        break;

                    case Canvas.KEY_NUM0:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("0");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM1:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("1");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM2:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("2");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM3:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("3");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM4:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("4");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM5:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("5");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM6:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("6");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM7:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("7");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM8:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("8");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM9:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("9");
                            else return;
                        } else return;
                        break;

                    default:
                        return;
                }

                // Same rewrite rule as screen 1, for the selected entry of dragPoint.
                updateField(2, scrollOffset + extraOffset, cursorY, parseAndFlagZero(inputBuffer));
                return;

            case 3:
                // Same menu handling as screen 1, applied to effectPool.
                if (leftHeld) {
                    switch (keyCode) {
                        case -5:
                            switch (root) {
                                case 0:
                                    int count;
                                    if ((count = this.effectPool.count) < 9) {
                                        this.addEntry(3);
                                        ++count;
                                        if (count > columns) extraOffset++;
                                    }
                                    leftHeld = false;
                                    cursorY = 0;
                                    break;

                                case 1:
                                    if ((count = this.effectPool.count) == 0) {
                                        leftHeld = false;
                                        typing = false;
                                        break;
                                    }
                                    this.effectPool.removeAt(scrollOffset + extraOffset);
                                    --count;
                                    if (extraOffset > 0) {
                                        extraOffset--;
                                    } else if (scrollOffset >= count - 1) {
                                        scrollOffset = count - 1;
                                    }
                                    if (count == 0) scrollOffset = 0;
                                    leftHeld = false;
                                    typing = false;
                                    break;

                                case 2:
                                    leftHeld = false;
                                    typing = false;
                                    editMode = false;
                                    scrollOffset = 0;
                                    cursorY = 0;
                                    extraOffset = 0;
                                    pictureIndex = 0;
                                    dialogState = 7;
                                    debugMode = true;
                                    transitionType = 2;
                                    this.setTransition(
                                            backgroundImage2,
                                            -240,
                                            AnimationData.frames[2][0][1],
                                            (byte)0
                                    );
                                    break;
                            }
                            this.root = 0;
                            break;

                        case -2:
                            n = modalActions.length;
                            this.root = (this.root + 1 + n) % n;
                            break;

                        case -1:
                            n = modalActions.length;
                            this.root = (this.root - 1 + n) % n;
                            break;
                    }
                    return;
                }

                switch (keyCode) {
                    case -7:
                        this.typing = false;
                        this.fieldClosed = false;
                        this.rightHeld = false;
                        this.leftHeld = true;
                        return;

                    case -5:
                        // Fields 0 and 3 take a chosen value; fields 1 and 2 take digits.
                        if (this.cursorY != 0 && this.cursorY != 3) {
                            this.fieldClosed = true;
                            this.startFieldInput(scrollOffset + extraOffset, this.cursorY, 3);
                            this.rightHeld = true;
                            blinkCounter = 0;
                            return;
                        }
                        this.typing = true;
                        return;

                    case -4:
                        if (!this.editMode) {
                            this.typing = false;
                            this.fieldClosed = false;
                            this.rightHeld = false;
                            // Screen 3 entries have four fields (0-3) and no skipped field.
                            this.cursorY = (this.cursorY + 1 + 4) % 4;
                            return;
                        }
                        return;

                    case -3:
                        if (!this.editMode) {
                            this.typing = false;
                            this.fieldClosed = false;
                            this.rightHeld = false;
                            this.cursorY = (this.cursorY - 1 + 4) % 4;
                            return;
                        }
                        return;

                    case -2:
                        if (this.typing) {
                            switch (this.cursorY) {
                                case 0:
                                    // The kind value written is the cycle position, 0 or 1, and it
                                    // decides which table field 3 uses.
                                    this.typeIndex = (this.typeIndex + 1 + 2) % 2;
                                    this.updateField(3, scrollOffset + extraOffset, 0, this.typeIndex);
                                    return;

                                case 3:
                                    this.pictureIndex = (this.pictureIndex + 1 + 10) % 10;
                                    // The table follows the kind chosen here, not the one stored
                                    // in the entry. After moving to another entry typeIndex is 0,
                                    // so field 3 uses primaryValues until the kind is cycled.
                                    // Position 3 writes 13 with kind 0 and 23 with kind 1.
                                    if (this.typeIndex == 0) {
                                        this.updateField(3, scrollOffset + extraOffset, 3, primaryValues[this.pictureIndex]);
                                        return;
                                    }
                                    this.updateField(3, scrollOffset + extraOffset, 3, altKeyMap[this.pictureIndex]);
                                    return;
                            }
                            return;
                        }
                        if (this.fieldClosed) {
                            return;
                        }
                        n = this.effectPool.count;
                        if (scrollOffset == this.columns - 1) {
                            if (n > this.columns) {
                                ++extraOffset;
                                if (extraOffset >= n - this.columns) {
                                    extraOffset = n - this.columns;
                                }
                            }
                        } else if (scrollOffset < n - 1) {
                            ++scrollOffset;
                        }
                        this.cursorY = 0;
                        this.typeIndex = 0;
                        this.pictureIndex = 0;
                        return;

                    case -1:
                        if (this.typing) {
                            switch (this.cursorY) {
                                case 0:
                                    this.typeIndex = (this.typeIndex - 1 + 2) % 2;
                                    this.updateField(3, scrollOffset + extraOffset, 0, this.typeIndex);
                                    return;

                                case 3:
                                    this.pictureIndex = (this.pictureIndex - 1 + 10) % 10;
                                    if (this.typeIndex == 0) {
                                        this.updateField(3, scrollOffset + extraOffset, 3, primaryValues[this.pictureIndex]);
                                        return;
                                    }
                                    this.updateField(3, scrollOffset + extraOffset, 3, altKeyMap[this.pictureIndex]);
                                    return;
                            }
                            return;
                        }
                        if (this.fieldClosed) {
                            return;
                        }
                        if (extraOffset > 0) {
                            extraOffset--;
                        } else if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                        this.cursorY = 0;
                        this.typeIndex = 0;
                        this.pictureIndex = 0;
                        return;

                    case Canvas.KEY_POUND:
                        if (inputBuffer.length() == 0) return;
                        inputBuffer.delete(inputBuffer.length() - 1, inputBuffer.length());
                        if (inputBuffer.length() == 0) {
                            editMode = true;
                            return;
                        }
                        break;

                    case Canvas.KEY_NUM0:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("0");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM1:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("1");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM2:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("2");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM3:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("3");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM4:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("4");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM5:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("5");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM6:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("6");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM7:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("7");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM8:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("8");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM9:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("9");
                            else return;
                        } else return;
                        break;

                    default:
                        return;
                }

                updateField(3, scrollOffset + extraOffset, cursorY, parseAndFlagZero(inputBuffer));
                return;

            case 4:
                // Same menu handling as screen 1, applied to gravityVector.
                if (leftHeld) {
                    switch (keyCode) {
                        case -5:
                            switch (root) {
                                case 0:
                                    int count;
                                    if ((count = this.gravityVector.count) < 9) {
                                        this.addEntry(4);
                                        ++count;
                                        if (count > columns) extraOffset++;
                                    }
                                    leftHeld = false;
                                    cursorY = 0;
                                    break;

                                case 1:
                                    if ((count = this.gravityVector.count) == 0) {
                                        leftHeld = false;
                                        typing = false;
                                        break;
                                    }
                                    this.gravityVector.removeAt(scrollOffset + extraOffset);
                                    --count;
                                    if (extraOffset > 0) {
                                        extraOffset--;
                                    } else if (scrollOffset >= count - 1) {
                                        scrollOffset = count - 1;
                                    }
                                    if (count == 0) scrollOffset = 0;
                                    leftHeld = false;
                                    typing = false;
                                    break;

                                case 2:
                                    leftHeld = false;
                                    typing = false;
                                    editMode = false;
                                    scrollOffset = 0;
                                    cursorY = 0;
                                    extraOffset = 0;
                                    dialogState = 7;
                                    debugMode = true;
                                    transitionType = 2;
                                    this.setTransition(
                                            backgroundImage2,
                                            -240,
                                            AnimationData.frames[2][0][1],
                                            (byte)0
                                    );
                                    break;
                            }
                            this.root = 0;
                            break;

                        case -2:
                            n = modalActions.length;
                            this.root = (this.root + 1 + n) % n;
                            break;

                        case -1:
                            n = modalActions.length;
                            this.root = (this.root - 1 + n) % n;
                            break;
                    }
                    return;
                }

                switch (keyCode) {
                    case -7:
                        this.typing = false;
                        this.fieldClosed = false;
                        this.rightHeld = false;
                        this.leftHeld = true;
                        return;

                    case -5:
                        // Same field layout as screen 1: fields 2-5 take digits, and fields 0, 1
                        // and 6 take a chosen value.
                        if (this.cursorY >= 2 && this.cursorY != 6) {
                            this.fieldClosed = true;
                            this.startFieldInput(scrollOffset + extraOffset, this.cursorY, 4);
                            this.rightHeld = true;
                            blinkCounter = 0;
                            return;
                        }
                        this.typing = true;
                        return;

                    case -4:
                        if (!this.editMode) {
                            this.typing = false;
                            this.fieldClosed = false;
                            this.rightHeld = false;
                            this.cursorY = (this.cursorY + 1 + 7) % 7;
                            if (this.cursorY == 3 && this.cursorPos == 1) {
                                this.cursorY = (this.cursorY + 1 + 7) % 7;
                                return;
                            }
                            return;
                        }
                        return;

                    case -3:
                        if (!this.editMode) {
                            this.typing = false;
                            this.fieldClosed = false;
                            this.rightHeld = false;
                            this.cursorY = (this.cursorY - 1 + 7) % 7;
                            if (this.cursorY == 3 && this.cursorPos == 1) {
                                this.cursorY = (this.cursorY - 1 + 7) % 7;
                                return;
                            }
                            return;
                        }
                        return;

                    case -2:
                        if (this.typing) {
                            switch (this.cursorY) {
                                case 0:
                                    this.cursorPos = (this.cursorPos + 1 + 3) % 3;
                                    this.updateField(4, scrollOffset + extraOffset, 0, this.cursorPos);
                                    return;

                                case 1:
                                    this.dirIndex = (this.dirIndex + 1 + 6) % 6;
                                    this.updateField(4, scrollOffset + extraOffset, 1, angleSteps[this.dirIndex]);
                                    return;

                                case 6:
                                    this.pictureIndex = (this.pictureIndex + 1 + 10) % 10;
                                    // Unlike screen 1, field 6 here cycles through primaryValues:
                                    // position 0 writes 20 and position 3 writes 13.
                                    this.updateField(4, scrollOffset + extraOffset, 6, primaryValues[this.pictureIndex]);
                                    return;
                            }
                            return;
                        }
                        if (this.fieldClosed) {
                            return;
                        }
                        n = this.gravityVector.count;
                        if (scrollOffset == this.columns - 1) {
                            if (n > this.columns) {
                                ++extraOffset;
                                if (extraOffset >= n - this.columns) {
                                    extraOffset = n - this.columns;
                                }
                            }
                        } else if (scrollOffset < n - 1) {
                            ++scrollOffset;
                        }
                        this.cursorY = 0;
                        this.cursorPos = 0;
                        this.dirIndex = 0;
                        this.pictureIndex = 0;
                        return;

                    case -1:
                        if (this.typing) {
                            switch (this.cursorY) {
                                case 0:
                                    this.cursorPos = (this.cursorPos - 1 + 3) % 3;
                                    this.updateField(4, scrollOffset + extraOffset, 0, this.cursorPos);
                                    return;

                                case 1:
                                    this.dirIndex = (this.dirIndex - 1 + 6) % 6;
                                    this.updateField(4, scrollOffset + extraOffset, 1, angleSteps[this.dirIndex]);
                                    return;

                                case 6:
                                    this.pictureIndex = (this.pictureIndex - 1 + 10) % 10;
                                    this.updateField(4, scrollOffset + extraOffset, 6, primaryValues[this.pictureIndex]);
                                    return;
                            }
                            return;
                        }
                        if (this.fieldClosed) {
                            return;
                        }
                        if (extraOffset > 0) {
                            extraOffset--;
                        } else if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                        this.cursorY = 0;
                        this.cursorPos = 0;
                        this.dirIndex = 0;
                        this.pictureIndex = 0;
                        return;

                    case Canvas.KEY_POUND:
                        if (inputBuffer.length() == 0) return;
                        inputBuffer.delete(inputBuffer.length() - 1, inputBuffer.length());
                        if (inputBuffer.length() == 0) {
                            editMode = true;
                            return;
                        }
                        break;

                    case Canvas.KEY_NUM0:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("0");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM1:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("1");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM2:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("2");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM3:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("3");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM4:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("4");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM5:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("5");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM6:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("6");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM7:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("7");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM8:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("8");
                            else return;
                        } else return;
                        break;
                    case Canvas.KEY_NUM9:
                        if (fieldClosed) {
                            if (editMode) editMode = false;
                            if (inputBuffer.length() < 3) inputBuffer.append("9");
                            else return;
                        } else return;
                        break;

                    default:
                        return;
                }

                updateField(4, scrollOffset + extraOffset, cursorY, parseAndFlagZero(inputBuffer));
                return;

            case 5:
                // Screen 5 passes every key to runStateMachine; keyCode is not examined here.
                runStateMachine();
                break;

            default:
                break;
        }
    }
}
