/*
 * Connects the Android surface and touch callbacks to the shared GameMain state. Surface lifecycle
 * and visibility events all reach sizeChanged. It picks build dimensions from the actual size,
 * stores the device size, rebuilds layout and touch buttons when that size changes, and then sets
 * canvasStatus. Touch events pass through pointerPressed, pointerDragged and pointerReleased,
 * which write pointer coordinates, tap timing and key bitmasks into GameMain and its coreRef, and
 * paint upgrades a held touch to a press. -999999 is the "no value" marker for the pointer fields
 * and tapStartTime.
 */
package com.mellato.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mellato.GameMain;
import com.mellato.core.Wrappers.TrantorImage;

public class GameMainCanvas extends SurfaceView implements
		SurfaceHolder.Callback {

	public static final int CANVAS_STATUS_OK = 0;
	public static final int CANVAS_WRONG_RESOLUTION = 1;
	public static final int CANVAS_WRONG_ORIENTATION = 2;

	public GameMain gameMainRef;
	private boolean playSoundAfterShowNotify = false;

	public int canvasActualWidth = GameMain.BUILD_SCREEN_WIDTH;
	public int canvasActualHeight = GameMain.BUILD_SCREEN_HEIGHT;

	public TrantorImage wrongResolutionIcon, wrongOrientationIcon;
	/**
	 * -1 means no check has run yet; checkSizeAndOrientation sets one of the three constants.
	 */
	public int canvasStatus = -1;

	/**
	 * Set by the constructor, so the most recently built view is the one getInstance returns until
	 * killInstance clears it.
	 */
	private static GameMainCanvas gameMainCanvasRef = null;


	public static GameMainCanvas getInstance() {
		return gameMainCanvasRef;
	}

	public static void killInstance() {
		gameMainCanvasRef = null;
	}

	public void checkSizeAndOrientation() {
		canvasActualWidth = getWidth();
		canvasActualHeight = getHeight();

		canvasStatus = CANVAS_STATUS_OK;

		// Wrong resolution needs all three: either dimension above 540x960, a width below the
		// build width, and a portrait shape.
		if ((canvasActualWidth > 540 || canvasActualHeight > 960)
				&& canvasActualWidth < gameMainRef.BUILD_SCREEN_WIDTH
				&& canvasActualWidth < canvasActualHeight) {
			canvasStatus = CANVAS_WRONG_RESOLUTION;
			if (wrongResolutionIcon == null) {
				try {
					wrongResolutionIcon = TrantorImage
							.createImage(gameMainRef.assetsSizeFolder
									+ "/wr.png");
				} catch (Exception e) {
					// Leaving the icon null makes the next call try loading it again.
					wrongResolutionIcon = null;
				}
			}
		}

		// Runs after the resolution test, so any landscape canvas ends as wrong orientation; for
		// example, 800x480 gives status 2 whatever the first test found.
		if (canvasActualWidth > canvasActualHeight) {
			canvasStatus = CANVAS_WRONG_ORIENTATION;
			if (wrongOrientationIcon == null) {
				try {
					wrongOrientationIcon = TrantorImage
							.createImage(gameMainRef.assetsSizeFolder
									+ "/wo.png");
				} catch (Exception e) {
					wrongOrientationIcon = null;
				}
			}
		}

	}

	/**
	 * Registering as the holder callback routes surface create, change and destroy events here;
	 * GameMain must already exist, because every handler dereferences gameMainRef.
	 */
	public GameMainCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		setFocusable(true);
		gameMainRef = GameMain.getInstance();
		gameMainCanvasRef = this;
	}

	/**
	 * The game draws first; a finger held longer than PRESS_ACTIVATION_TIME but shorter than twice
	 * that is then reported as a press at the pointer position, so with 500 a hold of 700 ms
	 * counts and one of 1100 ms does not.
	 */
	public void paint(Canvas canvas) {
		gameMainRef.paint(canvas);

		// -999999 marks that no tap is in progress
		if (gameMainRef.tapStartTime != -999999L) {
			long currentPointTimer = System.currentTimeMillis()
					- gameMainRef.tapStartTime;
			if (currentPointTimer > gameMainRef.PRESS_ACTIVATION_TIME
					&& currentPointTimer < gameMainRef.PRESS_ACTIVATION_TIME * 2) {
				gameMainRef.tapX = gameMainRef.pointerX;
				gameMainRef.tapY = gameMainRef.pointerY;
				gameMainRef.tapStatus = gameMainRef.TAP_STATUS_PRESS;
			}

		}
	}

	/**
	 * Sound resumes only if hideNotify stopped it and the game is not paused; clearing the key
	 * codes stops a key held across the hide from sticking.
	 */
	public void showNotify() {
		if (gameMainRef.soundRef != null && !gameMainRef.isPaused
				&& playSoundAfterShowNotify == true) {
			gameMainRef.soundRef.resumeSound();
		}

		if (gameMainRef.coreRef != null) {
			gameMainRef.coreRef.keyCode = 0;
			gameMainRef.coreRef.pressedKey = 0;
		}
		gameMainRef.active = true;
		gameMainRef.restoreScreen = true;
		sizeChanged(-1, -1);
	}

	/**
	 * playSoundAfterShowNotify records whether sound was stopped here, which showNotify reads to
	 * decide whether to resume.
	 */
	public void hideNotify() {
		gameMainRef.active = false;

		if (gameMainRef.soundRef != null) {
			gameMainRef.soundRef.stopSound(true);
			playSoundAfterShowNotify = true;
		} else {
			playSoundAfterShowNotify = false;
		}

		// pause a running game when the view goes away
		if (gameMainRef.loopMode == 4
				&& gameMainRef.isPaused == false) {
			gameMainRef.doAction(13, 0, 0, false);
			gameMainRef.coreRef.delayRepeatMode = false;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Passes the surface's real size; the -1 used by the other callers makes sizeChanged read
		// the view size instead.
		sizeChanged(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		sizeChanged(-1, -1);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		gameMainRef.clearScreen = true;
	}

	/**
	 * getKey maps the raw code to a bitmask that is ORed into pressedKeyCode, so several presses
	 * accumulate, while holdKeyCode keeps only the latest.
	 */
	public void keyPressed(int keyCode) {
		gameMainRef.coreRef.holdKeyCode = gameMainRef.coreRef.getKey(keyCode);
		gameMainRef.coreRef.pressedKeyCode |= gameMainRef.coreRef.holdKeyCode;
		gameMainRef.coreRef.pressedKey = keyCode;
	}

	public void keyReleased(int key) {
		gameMainRef.coreRef.tempKeyStore = gameMainRef.coreRef.getKey(key);
		gameMainRef.coreRef.releaseKeyCode |= gameMainRef.coreRef.tempKeyStore;
		// Hold state is cleared only when the released key is the held one; releasing another key
		// keeps the hold running.
		if (gameMainRef.coreRef.tempKeyStore == gameMainRef.coreRef.holdKeyCode) {
			gameMainRef.coreRef.holdKeyCode = 0;
			gameMainRef.coreRef.holdKeyCounter = 0;
		}
		gameMainRef.coreRef.pressedKey = 0;
	}

	public void pointerPressed(int x, int y) {
		gameMainRef.pointerX = x;
		gameMainRef.pointerY = y;
		gameMainRef.pointerStartDragX = x;
		gameMainRef.pointerStartDragY = y;
		gameMainRef.pointerDX = 0;
		gameMainRef.pointerDY = 0;

		gameMainRef.tapStartTime = System.currentTimeMillis();
		// press is true, so toggle buttons under the finger flip here.
		gameMainRef.coreRef.holdKeyCode = checkTouchKeys(x, y, true);

		// The touched button is not added when a key is already pending, or when repeat-delay mode
		// is on and the same button is still stored, so a held repeat does not fire twice.
		if (gameMainRef.coreRef.pressedKeyCode != 0
				|| (gameMainRef.coreRef.delayRepeatMode == true && gameMainRef.coreRef.holdKeyStore == gameMainRef.coreRef.holdKeyCode)) {
			return;
		}
		gameMainRef.coreRef.pressedKeyCode |= gameMainRef.coreRef.holdKeyCode;
	}

	public void pointerReleased(int x, int y) {
		gameMainRef.pointerDX = 0;
		gameMainRef.pointerDY = 0;

		long pointTimer = System.currentTimeMillis()
				- gameMainRef.tapStartTime;
		gameMainRef.tapStatus = gameMainRef.TAP_STATUS_NO_TAP;

		if (pointTimer > gameMainRef.TAP_DURATION_MIN_TIME
				&& pointTimer < gameMainRef.TAP_DURATION_MAX_TIME) {
			gameMainRef.tapX = gameMainRef.pointerX;
			gameMainRef.tapY = gameMainRef.pointerY;
			gameMainRef.tapStatus = gameMainRef.TAP_STATUS_TAP;
		}

		// Checked after the short tap, so if the two ranges overlap a long tap wins.
		if (pointTimer > gameMainRef.LONG_TAP_DURATION_MIN_TIME
				&& pointTimer < gameMainRef.LONG_TAP_DURATION_MAX_TIME) {
			gameMainRef.tapX = gameMainRef.pointerX;
			gameMainRef.tapY = gameMainRef.pointerY;
			gameMainRef.tapStatus = gameMainRef.TAP_STATUS_LONG_TAP;
		}

		// Resetting to the markers stops paint from reporting a press and stops pointerDragged
		// from computing deltas until the next press.
		gameMainRef.pointerX = -999999;
		gameMainRef.pointerY = -999999;
		gameMainRef.currentPointerX = -999999;
		gameMainRef.currentPointerY = -999999;
		gameMainRef.pointerStartDragX = -999999;
		gameMainRef.pointerStartDragY = -999999;
		gameMainRef.dragModeActive = false;
		gameMainRef.tapStartTime = -999999;
		gameMainRef.coreRef.tempKeyStore = 0;
		gameMainRef.coreRef.releaseKeyCode = 0;
		gameMainRef.coreRef.holdKeyCode = 0;
		gameMainRef.coreRef.holdKeyCounter = 0;
		gameMainRef.coreRef.keyCode = 0;
		gameMainRef.coreRef.pressedKeyCode = 0;
		gameMainRef.coreRef.pressedKey = 0;
	}

	public void pointerDragged(int x, int y) {
		int keyCode;

		// Deltas are computed only once a press has set the drag origin.
		if (gameMainRef.pointerStartDragX != -999999) {
			gameMainRef.pointerDX = x - gameMainRef.pointerStartDragX;
			gameMainRef.currentPointerX = x;
		}

		if (gameMainRef.pointerStartDragY != -999999) {
			gameMainRef.pointerDY = y - gameMainRef.pointerStartDragY;
			gameMainRef.currentPointerY = y;
		}

		// press is false, so dragging across a toggle button never flips it.
		keyCode = checkTouchKeys(x, y, false);

		// With no button under the finger and no copied key code, all key hold state is cleared.
		if (gameMainRef.coreRef.keyCodeCopy == 0 && keyCode == 0) {
			gameMainRef.coreRef.keyCode = 0;
			gameMainRef.coreRef.keyCodeCopy = 0;
			gameMainRef.coreRef.holdKeyStore = 0;
			gameMainRef.coreRef.holdKeyCode = 0;
			gameMainRef.coreRef.holdKeyCounter = 10;
			gameMainRef.coreRef.tempKeyStore = 0;
			gameMainRef.coreRef.pressedKey = 0;
		} else if ((gameMainRef.coreRef.keyCodeCopy & keyCode) != keyCode && keyCode != 0) {

		}
	}

	/**
	 * Returns the OR of the key bitmasks of every button in the current set that contains the
	 * point, so overlapping buttons combine. Columns used: 1 and 2 are the centre, 3 the bitmask,
	 * 4 the squared radius, 5 to 8 the y and x bounds, 9 the type (2 toggles), 10 the shape and 11
	 * the toggle state.
	 */
	private int checkTouchKeys(int x, int y, boolean press) {
		int i, j, keyCode = 0;

		// touch buttons only work in game mode without an open window, or in popup mode
		if ((gameMainRef.loopMode != 4 || gameMainRef.winRef.isActive)
				&& gameMainRef.loopMode != 2)
			return keyCode;

		if (gameMainRef.currentTouchButtonSet != -1) {

			for (j = 0; j < gameMainRef.touchButtonsDataSet[gameMainRef.currentTouchButtonSet].length; j++) {
				i = gameMainRef.touchButtonsDataSet[gameMainRef.currentTouchButtonSet][j];

				// round button: compare squared distance from its centre with the stored radius value
				if (gameMainRef.touchButtonsData[i][10] == 0) {

					// For example, a centre at (100,200) with 400 stored matches (110,215), since
					// 100 plus 225 gives 325, which is at most 400.
					if ((((x - gameMainRef.touchButtonsData[i][1]) * (x - gameMainRef.touchButtonsData[i][1])) + ((y - gameMainRef.touchButtonsData[i][2]) * (y - gameMainRef.touchButtonsData[i][2]))) <= gameMainRef.touchButtonsData[i][4]) {
						keyCode |= gameMainRef.touchButtonsData[i][3];

						// toggle buttons flip their state on each press; drag moves leave it
						if (press && gameMainRef.touchButtonsData[i][9] == 2) {

							gameMainRef.touchButtonsData[i][11] = (gameMainRef.touchButtonsData[i][11] == 1) ? 0
									: 1;
						}
					}
				} else if (gameMainRef.touchButtonsData[i][10] == 1) {
					// rectangular button: bounds check
					if (x >= gameMainRef.touchButtonsData[i][7]
							&& x <= gameMainRef.touchButtonsData[i][8]) {

						// The top edge is exclusive, while the other three edges are inclusive.
						if (y > gameMainRef.touchButtonsData[i][5]
								&& y <= gameMainRef.touchButtonsData[i][6]) {

							keyCode |= gameMainRef.touchButtonsData[i][3];

							if (press && gameMainRef.touchButtonsData[i][9] == 2) {

								gameMainRef.touchButtonsData[i][11] = (gameMainRef.touchButtonsData[i][11] == 1) ? 0
										: 1;

							}
						}

					}
				}

			}
		}

		return keyCode;

	}

	/**
	 * -1 for either argument means read that dimension from the view.
	 */
	public void sizeChanged(int w, int h) {

		if (w != -1) {
			canvasActualWidth = w;
		} else {
			canvasActualWidth = getWidth();
		}
		if (h != -1) {
			canvasActualHeight = h;
		} else {
			canvasActualHeight = getHeight();
		}

		// Thresholds rise, so the last match wins: a width of 768 gives 720 and a height of 1280
		// gives 1280. Widths of 200 or less and heights of 300 or less keep the previous value.
		if (canvasActualWidth > 200)
			gameMainRef.BUILD_SCREEN_WIDTH = 240;
		if (canvasActualWidth > 300)
			gameMainRef.BUILD_SCREEN_WIDTH = 320;
		if (canvasActualWidth > 400)
			gameMainRef.BUILD_SCREEN_WIDTH = 480;
		if (canvasActualWidth > 700)
			gameMainRef.BUILD_SCREEN_WIDTH = 720;
		if (canvasActualWidth > 1000)
			gameMainRef.BUILD_SCREEN_WIDTH = 1080;

		if (canvasActualHeight > 300)
			gameMainRef.BUILD_SCREEN_HEIGHT = 320;
		if (canvasActualHeight > 400)
			gameMainRef.BUILD_SCREEN_HEIGHT = 480;
		if (canvasActualHeight > 600)
			gameMainRef.BUILD_SCREEN_HEIGHT = 800;
		if (canvasActualHeight > 1000)
			gameMainRef.BUILD_SCREEN_HEIGHT = 1280;
		if (canvasActualHeight > 1500)
			gameMainRef.BUILD_SCREEN_HEIGHT = 1920;

		// Layout and touch buttons are rebuilt only on a real size change and only once
		// screenIsReady is set; otherwise just the size is stored.
		if (gameMainRef.deviceScreenWidth != canvasActualWidth
				|| gameMainRef.deviceScreenHeight != canvasActualHeight) {

			gameMainRef.deviceScreenWidth = canvasActualWidth;
			gameMainRef.deviceScreenHeight = canvasActualHeight;

			if (gameMainRef.screenIsReady) {
				gameMainRef.initLayout();

				gameMainRef.initTouchButtons();
			}

		}

		checkSizeAndOrientation();

		if (gameMainRef.isSizeChanged == false) {
			gameMainRef.isSizeChanged = true;
		}
	}

	/**
	 * Always returns true, so the view consumes every touch event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		float touchX = event.getX();
		float touchY = event.getY();

		// Only single-pointer DOWN, MOVE, UP and CANCEL are handled. Other actions, including
		// secondary pointers, are ignored. A cancelled gesture is released without a tap.
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			pointerPressed((int) touchX, (int) touchY);
			break;

		case MotionEvent.ACTION_MOVE:
			pointerDragged((int) touchX, (int) touchY);
			break;

		case MotionEvent.ACTION_UP:
			pointerReleased((int) touchX, (int) touchY);
			break;

		case MotionEvent.ACTION_CANCEL:
			pointerReleased((int) touchX, (int) touchY);
			gameMainRef.tapStatus = gameMainRef.TAP_STATUS_NO_TAP;
			break;
		}
		return true;
	}
}
