package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import main.GameMidlet;

/**
 * Full-screen canvas whose per-tick behaviour is chosen by gameMode. Touch input is turned into
 * key codes that updateState consumes.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static int centerX = 120;
	public static int animTick = 0;
	private boolean leftHeld2 = false;
	private boolean rightHeld = false;
	private Level[] cells = null;
	private boolean busy2 = false;
	private static int frameCounter = 0;
	public static int bonus = 0;
	public static int baseIndex = 0;
	public static int bonusCount = 0;
	public static int activeCount;
	public static int lastEvent = 0;
	private static int choiceIndex;
	private static int currentSlot;
	/**
	 * Maps each slot 0 to 2 to the level value passed to clearKeyFlags.
	 */
	private byte[] levelOrder = { 0, 1, 2 };
	private boolean hasLoaded;
	private boolean animating2;
	private boolean musicEnabled = false;
	private int keyCode = 0;
	private boolean gameWon = false;
	private boolean busy3 = false;
	private boolean dialogOpen = false;
	public static byte gameMode = 0;
	private boolean flashing = false;
	private int flashTick = 0;
	public MenuController dataStore;
	private static byte dragState;
	private int dragStart = 0;
	private int campaignIndex = 0;
	private Image bufferImage = null;
	private Image backImage = null;
	private int scrollY;
	private boolean keyUp;
	private boolean keyDown;
	private boolean bannerShown = false;
	private long startTime;
	private long elapsedTime;
	private long totalTime;
	private boolean dirty2;
	private boolean hasItemThree;
	private boolean keyJump;
	private boolean hasItemOne;
	private boolean hasItemZero;
	private boolean finished;
	public static byte dialogState;
	private boolean confirming = false;
	private boolean autoMoving = false;
	private ItemList bulletPool = new ItemList();
	private ItemList dragPoint = new ItemList();
	private ItemList effectPool = new ItemList();
	private ItemList gravityVector = new ItemList();
	public static byte difficulty;
	private int frameCount;
	public AboutScreen levelMap;
	private boolean blinkOn;
	private boolean confirmPending;
	private int cursorPos;
	public static boolean bonusGranted = false;
	public static int collected;
	private boolean needsStart;
	private boolean downHeld2;
	public AudioPlayer audioPlayer;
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
	private int moveW;
	private int moveH;
	private int direction;
	private Image leftCurtain = null;
	private Image hoverImage = null;
	public Image coinImage;
	public Image boxImage;
	public Image ballImage;
	public Image background;
	public Image backgroundImage;
	public Image[] frameImages = new Image[7];
	public Image[] buttonImages = new Image[6];
	private Image[] pageIcons = new Image[2];
	private Image[] bgImages = new Image[3];
	private Image backIcon;
	private Image arrowImage;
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
	/**
	 * The button size is read once, when the canvas is built.
	 */
	public int buttonWidth2 = AnimationData.buttonWidth();
	public int buttonHeight2 = AnimationData.buttonHeight();
	
	// Touches on the bottom bar act as the left soft key, the right soft key or the centre key.
	public final void pointerPressed(int x, int y) {
		// Assumes a 240x320 screen with buttons along the bottom edge. The left button is tested
		// first, then the right, then the centre, so an overlap resolves in that order. A touch
		// outside all three leaves keyCode unchanged.
		if (AnimationData.inRect(x, y, 0, 320 - buttonHeight2, buttonWidth2, 320)) {
			keyCode = -6;
		} else if (AnimationData.inRect(x, y, 240 - buttonWidth2, 320 - buttonHeight2, 240, 320)) {
			keyCode = -7;
		} else if (AnimationData.inRect(x, y, 120 - (buttonWidth2 >> 1), 320 - buttonHeight2, 120 + (buttonWidth2 >> 1), 320)) {
			// 42 is the value of Canvas.KEY_STAR.
			keyCode = 42;
		}
	}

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
			handleTimerKeys();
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
				dataStore.save();
				resetSession();
				gameMode = 31;
				break;
			}
			break;
		// Mode 30 either returns to the menu, or saves and resets before entering mode 31. Saving
		// comes first so that resetSession cannot discard unsaved data.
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
		// Mode 32 always falls straight back to the menu on the next tick.
		case 32:
			gameMode = 1;
			break;
		}
		// The key is cleared after one dispatch, so each press or touch is handled on exactly one
		// tick.
		keyCode = 0;
	}

	private void loadImages(int group) {
		switch (group) {
		case 1:
			backgroundImage = AnimationData.loadImage("menu0");
			for (int i = 0; i < frameImages.length; i++)
				frameImages[i] = AnimationData.loadImage("menu" + (i + 1));
			break;
		case 3:
			backButtonImage = AnimationData.loadImage("back08");
			difficultyImage = AnimationData.loadImage("difficulty");
			difficultyImage1 = AnimationData.loadImage("difficulty1");
			brickImage = AnimationData.loadImage("difficulty2");
			difficultyImage3 = AnimationData.loadImage("difficulty3");
			coinImage = AnimationData.loadImage("star1");
			boxImage = AnimationData.loadImage("star2");
			ballImage = AnimationData.loadImage("star3");
			break;
		// Group 4 loads nothing here, but unloadImages(4) still clears its icon fields.
		case 4:
			break;
		case 5:
			difficultyImage = AnimationData.loadImage("difficulty");
			difficultyImage1 = AnimationData.loadImage("difficulty1");
			brickImage = AnimationData.loadImage("difficulty2");
			difficultyImage3 = AnimationData.loadImage("difficulty3");
			break;
		case 6:
			for (int i = 0; i < 3; i++)
				flagImages[i] = AnimationData.loadImage("theme" + (i + 1));
			barFullImage = AnimationData.loadImage("task_done1");
			barFullRightImage = AnimationData.loadImage("task_done2");
			barLeftImage = AnimationData.loadImage("task_undone1");
			barRightImage = AnimationData.loadImage("task_undone2");
			bottomLeftImage = AnimationData.loadImage("down");
			bottomRightImage = AnimationData.loadImage("up");
			hillImage = AnimationData.loadImage("left");
			grassImage = AnimationData.loadImage("right");
			selectImage = AnimationData.loadImage("select");
			emptyBarImage = AnimationData.loadImage("lock");
			break;
		case 7:
			helpImage = AnimationData.loadImage("help");
			break;
		case 8:
			for (int i = 0; i < backImages01.length; i++)
				backImages01[i] = AnimationData.loadImage("back01-f0" + (i + 1));
			winImage = AnimationData.loadImage("win");
			loseImage = AnimationData.loadImage("lose");
			coinImage = AnimationData.loadImage("star1");
			boxImage = AnimationData.loadImage("star2");
			ballImage = AnimationData.loadImage("star3");
			mapUpImage = AnimationData.loadImage("back06");
			godImage = AnimationData.loadImage("god");
			hookImage = AnimationData.loadImage("skill");
			for (int i = 0; i < 4; i++)
				markerImages[i] = AnimationData.loadImage("skill0" + (i + 1));
			break;
		case 9:
			for (int i = 0; i < backImages01.length; i++)
				backImages01[i] = AnimationData.loadImage("back01-f0" + (i + 1));
			winImage = AnimationData.loadImage("win");
			loseImage = AnimationData.loadImage("lose");
			coinImage = AnimationData.loadImage("star1");
			boxImage = AnimationData.loadImage("star2");
			ballImage = AnimationData.loadImage("star3");
			mapUpImage = AnimationData.loadImage("map_3_up");
			godImage = AnimationData.loadImage("god");
			hookImage = AnimationData.loadImage("skill");
			for (int i = 0; i < 4; i++)
				markerImages[i] = AnimationData.loadImage("skill0" + (i + 1));
			break;
		case 10:
			for (int i = 0; i < backImages04.length; i++)
				backImages04[i] = AnimationData.loadImage("back04-0" + (i + 1));
			winImage = AnimationData.loadImage("win");
			loseImage = AnimationData.loadImage("lose");
			coinImage = AnimationData.loadImage("star1");
			boxImage = AnimationData.loadImage("star2");
			ballImage = AnimationData.loadImage("star3");
			mapUpImage = AnimationData.loadImage("map_2_up");
			godImage = AnimationData.loadImage("god");
			hookImage = AnimationData.loadImage("skill");
			for (int i = 0; i < 4; i++)
				markerImages[i] = AnimationData.loadImage("skill0" + (i + 1));
			break;
		case 15:
			for (int i = 0; i < 3; i++)
				smokeImages[i] = AnimationData.loadImage("tutorial1-" + (i + 1));
			break;
		case 16:
			for (int i = 0; i < 3; i++)
				sparkImages[i] = AnimationData.loadImage("tutorial2-" + (i + 1));
			break;
		}
	}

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
			brickImage = null;
			difficultyImage3 = null;
			coinImage = null;
			boxImage = null;
			ballImage = null;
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
			brickImage = null;
			difficultyImage3 = null;
			break;
		// Besides group 6's own images, this also drops the smoke and spark images from groups 15
		// and 16.
		case 6:
			for (int i = 0; i < 3; i++)
				flagImages[i] = null;
			barFullImage = null;
			barLeftImage = null;
			barFullRightImage = null;
			barRightImage = null;
			bottomLeftImage = null;
			bottomRightImage = null;
			hillImage = null;
			grassImage = null;
			selectImage = null;
			emptyBarImage = null;
			for (int i = 0; i < 3; i++) {
				smokeImages[i] = null;
				sparkImages[i] = null;
			}
			break;
		case 7:
			helpImage = null;
			break;
		// Groups 8, 9 and 10 share the star, win/lose and skill images with each other and with
		// group 3. Unloading any one of them nulls the images the others loaded.
		case 8:
			for (int i = 0; i < backImages01.length; i++)
				backImages01[i] = null;
			winImage = null;
			loseImage = null;
			coinImage = null;
			boxImage = null;
			ballImage = null;
			background = null;
			mapUpImage = null;
			godImage = null;
			hookImage = null;
			for (int i = 0; i < 4; i++)
				markerImages[i] = null;
			break;
		case 9:
			for (int i = 0; i < backImages01.length; i++)
				backImages01[i] = null;
			winImage = null;
			loseImage = null;
			coinImage = null;
			boxImage = null;
			ballImage = null;
			background = null;
			mapUpImage = null;
			godImage = null;
			hookImage = null;
			for (int i = 0; i < 4; i++)
				markerImages[i] = null;
			break;
		case 10:
			for (int i = 0; i < backImages04.length; i++)
				backImages04[i] = null;
			winImage = null;
			loseImage = null;
			coinImage = null;
			boxImage = null;
			ballImage = null;
			background = null;
			mapUpImage = null;
			godImage = null;
			hookImage = null;
			for (int i = 0; i < 4; i++)
				markerImages[i] = null;
			break;
		case 15:
			for (int i = 0; i < 3; i++)
				smokeImages[i] = null;
			break;
		case 16:
			for (int i = 0; i < 3; i++)
				sparkImages[i] = null;
			break;
		}
		// Nulling the references lets the images be collected. The gc call is only a request to
		// the VM.
		System.gc();
	}

	/**
	 * Group 4 nulls static AnimationData tables, so this affects every user of those tables, not
	 * just this canvas.
	 */
	public final void releaseResources(int group) {
		switch (group) {
		case 1:
			levelMap = null;
			break;
		case 3:
			bulletPool.clear();
			dragPoint.clear();
			effectPool.clear();
			gravityVector.clear();
			break;
		case 4:
			AnimationData.frameTable = null;
			AnimationData.moduleTable = null;
			AnimationData.clipTable = null;
			AnimationData.offsetTable = null;
			break;
		}
	}

	/**
	 * Records the image, position and target that updateTransition applies when its slide
	 * completes.
	 */
	public static final void setTransition(Image image, int x, int y, byte level) {
		cursorImage = image;
		cursorX = x;
		cursorY = y;
		difficultyLevel = level;
	}

	/**
	 * Slides by 80 per tick, out to ±80 and back to 0, so one transition takes two ticks. On
	 * return the target is applied to difficulty in mode 6, to dialogState in mode 5, and to
	 * gameMode otherwise.
	 */
	private void updateTransition() {
		switch (transitionType) {
		case 1:
			if (!levelLoaded) {
				cursorX -= 80;
				if (cursorX <= -80)
					levelLoaded = true;
			} else {
				cursorX += 80;
				if (cursorX >= 0) {
					cursorX = 0;
					levelLoaded = false;
					debugMode = false;
					if (gameMode == 6)
						difficulty = difficultyLevel;
					else if (gameMode == 5)
						dialogState = difficultyLevel;
					else
						gameMode = difficultyLevel;
				}
			}
			break;
		case 2:
			if (!levelLoaded) {
				cursorX += 80;
				if (cursorX >= 80)
					levelLoaded = true;
			} else {
				cursorX -= 80;
				if (cursorX <= 0) {
					cursorX = 0;
					levelLoaded = false;
					debugMode = false;
					if (gameMode == 6)
						difficulty = difficultyLevel;
					else if (gameMode == 5)
						dialogState = difficultyLevel;
					else
						gameMode = difficultyLevel;
				}
			}
			break;
		}
	}

	/**
	 * Ticks 1 and 2 hide, 3 and 4 show, 5 and 6 hide, and 7 keeps the hidden state. Tick 8 shows
	 * again, resets the counter and fires the pending action.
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
			// Actions 15 and 16 only clear ballLaunched. Every other action goes through
			// selectStage.
			if (animFrame3 == 15 || animFrame3 == 16) {
				ballLaunched = false;
			} else
				selectStage(animFrame3);
		}
	}

	/**
	 * Actions 1 to 14 map to menu actions 0 to 13, and actions 17 and 18 map to 14 and 15. Action
	 * 19 switches to mode 30. Any other value does nothing.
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
	 * then wraps within 0 to 2, matching the three flagImages and the three levelOrder entries.
	 * For comboTimer 2 or 3, direction decides which of backImage and bufferImage leads.
	 */
	private void setDragTarget(int bounces, int falls, int moveWidth, int moveHeight) {
		switch (comboTimer) {
		case 1:
			leftCurtain = flagImages[currentSlot];
			switch (direction) {
			case 1:
				currentSlot++;
				currentSlot = currentSlot <= 2 ? currentSlot : 0;
				hoverImage = flagImages[currentSlot];
				break;
			case 2:
				currentSlot--;
				currentSlot = currentSlot >= 0 ? currentSlot : 2;
				hoverImage = flagImages[currentSlot];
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
		bounceCount = bounces;
		fallCount = falls;
		moveW = moveWidth;
		moveH = moveHeight;
	}

	/**
	 * Moves the drag 60 per tick, up for direction 1 and down for direction 2. From
	 * setDragTarget(0, 0, 0, 240), moveH runs 180, 120, 60, 0, so it lands in four ticks. Each
	 * stop clamps moveH so it cannot overshoot.
	 */
	private void updateDrag() {
		switch (direction) {
			case 1: {
				fallCount -= 60;
				moveH -= 60;
				switch (comboTimer) {
					case 1:
						if (moveH <= AnimationData.layoutPositions[0][1]) {
							moveH = AnimationData.layoutPositions[0][1];
							ballCaught = false;
							choiceIndex = 0;
							dragStart = 0;
						}
						break;
					case 2:
						if (moveH <= 0) {
							moveH = 0;
							ballCaught = false;
							// Each campaign choice costs collected points: 1 for choice 0, 2 for
							// choice 1, 2 for choice 2 and 3 for choice 3. Nothing here checks
							// that collected covers the cost, so it can go negative.
							switch (campaignIndex) {
								case 0:
									applyItemZero();
									collected--;
									hasItemZero = true;
									break;
								case 1:
									applyItemOne();
									collected -= 2;
									hasItemOne = true;
									break;
								case 2:
									// When the drag finishes on campaign 2 and frameCounter is the
									// last cell (or there is only one), confirmPending is set as
									// well as blinkOn, so the last cell gets the extra
									// confirmation step.
									if ((cells.length <= 1) || (frameCounter == cells.length - 1)) {
										blinkOn = true;
										confirmPending = true;
										cursorPos = frameCounter;
									} else {
										blinkOn = true;
										cursorPos = frameCounter;
									}
									collected -= 2;
									finished = true;
									break;
								case 3:
									applyItemThree();
									bonusGranted = true;
									collected -= 3;
									hasItemThree = true;
									break;
							}
							// Resetting the choice and setting dragState to 1 makes updateGame2
							// call updateGame on the following ticks.
							campaignIndex = 0;
							dragState = 1;
							// dirty2 guards the timer, so the elapsed time since startTime is
							// added to totalTime once per start, not once per finished drag.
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
							ballCaught = false;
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
						if (moveH >= AnimationData.layoutPositions[0][1]) {
							moveH = AnimationData.layoutPositions[0][1];
							ballCaught = false;
							choiceIndex = 0;
							dragStart = 0;
						}
						break;
					case 2:
						if (moveH >= 0) {
							moveH = 0;
							ballCaught = false;
							dragState = 2;
						}
						break;
					case 3:
						if (moveH >= 0) {
							moveH = 0;
							ballCaught = false;
							dragState = 5;
						}
						break;
				}
				break;
			}
		}
	}

	private void updateGame2() {
		switch (gameMode) {
		case 3:
			if (dragState == 1) {
				updateGame();
				clearKeyFlags(levelOrder[currentSlot]);
			}
			if (ballCaught)
				updateDrag();
			if (keyUp) {
				// levelLoaded is the phase flag both here and in updateTransition. scrollY counts
				// down to 0, then up to 6, and then hands off to keyDown.
				if (!levelLoaded) {
					scrollY--;
					if (scrollY <= 0)
						levelLoaded = true;
				} else {
					scrollY++;
					if (scrollY >= 6) {
						scrollY = 6;
						levelLoaded = false;
						keyUp = false;
						keyDown = true;
					}
				}
			}
			// Starts the upward drag from 240 on the next part of the same tick. This is the path
			// that applies a campaign choice.
			if (keyDown) {
				dragState = 6;
				ballCaught = true;
				direction = 1;
				comboTimer = 2;
				setDragTarget(0, 0, 0, 240);
				keyDown = false;
			}
			break;
		case 5:
			if (autoMoving) {
				updateGame();
				clearKeyFlags(levelOrder[currentSlot]);
			}
			break;
		case 12:
			updateGame();
			clearKeyFlags(levelOrder[currentSlot]);
			break;
		// Mode 15 drops back to mode 0, which reloads assets through updateState.
		case 15:
			gameMode = 0;
			break;
		}
		if (debugMode)
			updateTransition();
		if (animating)
			updateBlink();
		if (needsStart)
			audioPlayer.stepIn();
		if (downHeld2)
			audioPlayer.stepOut();
		if (flashing) {
			flashTick++;
			// The flash lasts 6 ticks. flashTick ends at -1, not 0, so a later flash that does not
			// reset it runs for 7 ticks.
			if (flashTick == 6) {
				flashing = false;
				flashTick = -1;
			}
		}
	}
}
