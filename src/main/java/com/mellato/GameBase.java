/*
 * Declares the public mutable fields that the game loop, windows, touch input and level play read
 * and write directly, with no accessors. Many arrays are allocated at fixed sizes here, while the
 * layout and window tables stay null until assigned. The instance initializer at the end seeds the
 * option rows and the soft-key icon rows, so both hold defaults before any subclass constructor
 * body runs.
 */
package com.mellato;

import com.mellato.core.Core;
import com.mellato.core.GameMainCanvas;
import com.mellato.core.OnlineScore;
import com.mellato.core.Sound;
import com.mellato.core.Sprite;
import com.mellato.core.ThirdParty.AdManager;
import com.mellato.core.Window;
import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.core.Wrappers.TrantorImage;

/**
 * State shared by every game class. GameSetup fills the layout and level fields from the screen
 * size, GameMainCommon.afterLoadingSetup the window tables; the values here are the ones the game
 * starts with. Option rows are {current value, text id of value 0, text id of value 1}.
 */
public abstract class GameBase {
	// screen and layout
	public static int BUILD_SCREEN_WIDTH = 320;
	public static int BUILD_SCREEN_HEIGHT = 480;
	public static int GRID_SYMBOLS_IN_ROW = 7;
	public int deviceScreenWidth, deviceScreenHeight;
	public int MENU_TOP_OFFSET, ICON_CORNER_OFFSET, CONTROL_ICON_OFFSET;
	public int SELECTOR_X_CORRECTION, SELECTOR_Y_CORRECTION, SELECTOR_OUTWINDOW_OFFSET;
	public int MAX_WIN_HEIGHT, WINDOW_INTER_LINE_GAP, WINDOW_FRAME_WIDTH, WINDOW_FRAME_HEIGHT;
	public int WINDOW_INNER_OFFSET_WIDTH, WINDOW_INNER_OFFSET_HEIGHT, TOUCH_BUTTONS_DEFAULT_SIZE;
	public int[] winAfterInitLayoutData = new int[12];
	/**
	 * Left null here; Window indexes windowPropSet by the window number and winLayoutDataSet by
	 * column 11 of that row, so both must be set before any window opens.
	 */
	public int[][] winLayoutDataSet, windowPropSet;
	/** {icon frame of sprite 75, action, option}; icon frames: 0 back, 1 exit, 2 menu, 3 ok, 4 skip, 5 visit, 6 cancel, 7 next */
	public int[][] softKeyIconsPropSet = new int[33][];
	/**
	 * Window reads slots 4, 5 and 6 of the row it uses and skips drawing any of those slots that
	 * is null.
	 */
	public Sprite[][] winImageSet;
	/**
	 * Entry 0 is the font each window starts with; a "#F" code in window text picks another entry
	 * by its three-digit id.
	 */
	public Sprite[] winRasterFontSet;
	public String assetsSizeFolder = "240x320";

	// loop and state
	public Core coreRef;
	public GameMainFunc funcRef;
	public OnlineScore onlineScoreRef;
	public Sound soundRef;
	public Window winRef;
	public AdManager adMan;
	public GameMainCanvas gameCanvas;
	public TrantorGraphics canvasGraphics = new TrantorGraphics();
	public int loopMode;
	/**
	 * Jumpmania.onDestroy clears stillWorkFlag and then waits up to 2 s for the game thread to
	 * end.
	 */
	public boolean stillWorkFlag = true, active, screenIsReady, isSizeChanged, clearScreen, restoreScreen, isPaused, isWaitingAnswer;
	public int afterEndAction;
	public int resGlobalIndex;
	public boolean resInitReady;
	public String[] resGlobalData = new String[19];
	public int[] resGlobalDataType = new int[19];
	public int[] resGlobalDataOptions = new int[19];
	public byte[][] resArrayMapping = new byte[16][];
	public byte[] sin, cos;
	public Sprite[] mainSprites = new Sprite[100];
	public StringBuffer[][] languageItems = new StringBuffer[6][];
	public StringBuffer[] textItems;
	public int currentLanguage;
	public boolean firstLaunch;
	public String[] SPLASH_FILES = {"/splash.png"};
	public int[] SPLASH_BACKGROUND_COLORS = {0x203060};
	public int currentSplashIndex;
	public TrantorImage splashRef, gameFieldBackGround;
	public long screenShownTime;
	public boolean showTitleLogo;

	// touch
	public static final int TAP_STATUS_NO_TAP = 0, TAP_STATUS_TAP = 1, TAP_STATUS_LONG_TAP = 2, TAP_STATUS_PRESS = 3;
	/**
	 * The tap band ends at 400, where the long-tap band starts, and PRESS_ACTIVATION_TIME is also
	 * 400.
	 */
	public int PRESS_ACTIVATION_TIME = 400, TAP_DURATION_MIN_TIME = 0, TAP_DURATION_MAX_TIME = 400;
	public int LONG_TAP_DURATION_MIN_TIME = 400, LONG_TAP_DURATION_MAX_TIME = 2000;
	public int tapStatus, tapX, tapY;
	/**
	 * −999999 serves as a no-value mark; Window looks for a drag only while pointerStartDragY
	 * differs from it.
	 */
	public long tapStartTime = -999999;
	public int pointerX, pointerY, pointerDX, pointerDY, pointerStartDragX = -999999, pointerStartDragY = -999999, currentPointerX, currentPointerY;
	/**
	 * Window sets this once the vertical pointer travel exceeds half the first font's frame
	 * height; with a 16-pixel font, 9 pixels starts a drag but 8 does not.
	 */
	public boolean dragModeActive;
	/** {image, centre x, centre y, key bits, radius², top, bottom, left, right, 0 drawn/1 not/2 toggle, 0 round/1 box, toggle state} */
	public int[][] touchButtonsData = {
		{0, 0, 0, 0x40000, 0, 0, 0, 0, 0, 0, 1, 0},	// pause
		{1, 0, 0, 4, 0, 0, 0, 0, 0, 0, 1, 0},		// left
		{2, 0, 0, 8, 0, 0, 0, 0, 0, 0, 1, 0},		// right
		{3, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0},		// jump
		{4, 0, 0, 0x2000, 0, 0, 0, 0, 0, 0, 1, 0},	// more games
		{5, 0, 0, 0x800, 0, 0, 0, 0, 0, 0, 1, 0}};	// rate the game
	/** 0 touch controls, 1 keys (pause button only), 2 main menu */
	public int[][] touchButtonsDataSet = {{0, 1, 2, 3}, {0}, {4, 5}};
	public TrantorImage[] touchButtonsImages;
	public int[][] touchButtonsDimensions;
	/**
	 * −1 matches none of the three touchButtonsDataSet rows.
	 */
	public int currentTouchButtonSet = -1;

	// game
	public int gameType, currentLevel, currentArea, loadedArea = -1;
	/**
	 * All sized 3, like playGoogleLeaderBoardIds and startLevel.
	 */
	public int[] highScores = new int[3], topUnlockedLevel = new int[3], highScoresLastRecordId = new int[3];
	public String[] playGoogleLeaderBoardIds = {"leaderboard_0", "leaderboard_1", "leaderboard_2"};
	public int score, levelScore, lives, energy = 80, energystore, timeBonus, secondsToPassLevel;
	public long secTimer, secTimerPausedDiff;
	public int levelStartStringCountdown, yellowDotToComplete, enemyQuantity, platformQuantity;
	public int maxEnemyQuantity, maxItemsQuantity, platformsVisibleNumber, platformHeight, spaceBetweenPlatform, goldPerPlatform, offsetX;
	public int[] jumpArray, bgArray;
	public Platform[] refPlatforms;
	public Enemy[] refEnemies;
	public Items[] refItems;
	public int posX, onScreenPosY, relativePlatformY, currentPlatform, jumpState, pJumpArray, jumpBaseY, jumpBaseBGY, intOffsetTop;
	public Sprite coloSprite;
	public int coloPhase, coloMoveDirection, coloSpriteDirection, characterWidth, characterHeight;
	public int[] dustDropParam = new int[4], dustJumpParam = new int[4];
	public boolean continueMode, continueAfterLoadConfig, loadGameState, saveGameStateIsAllowed, savingEnabled = true, gotNewHighScore;
	public int[] startLevel = new int[3];
	public int[][] dialoguesTips = {{}, {}, {}};

	// options and menus
	public int[][] optionsData = new int[18][], optionsDataDefault = new int[18][3];
	/** 0 continue, 3 loaded, 6 not logged in, 7 upload pending, 8 scores to upload, 9 upload all, 10 always, 12 own online scores */
	public int[] hiddenLineData = new int[16];
	public int pendingUploadFlags;
	public int[] bestLevelHighScores = new int[25];
	public String[] playGoogleAchivementsIds = {"achievement_0", "achievement_1", "achievement_2", "achievement_3", "achievement_4", "achievement_5"};
	public int[] playGoogleAchivementsComplete = new int[5];
	public int clientID, adFreeCounter, connErrorCounter;
	public String clickURL;
	public int SHOW_AD_SKIP_TIME = 3000;
	public int showAdAfterAction, showAdAfterActionParam, showAdAfterActionParam2;
	public String MORE_GAMES_LINK = "http://m.gamestudio.example/more_games/";
	public String RATE_GAME_LINK = "market://details?id=com.mellato.Android";
	public int statusAfterWaitComplete, waitForAnswerTicks, modeAfterWaitComplete;
	public int doActionAfterRequest, doActionAfterRequestOption, doActionAfterRequestError, doActionAfterRequestErrorOption;
	public int requestActionAfterAuth = -1, requestOptionAfterAuth = -1;
	public String requestStringAfterAuth = "";

	// text input
	public int targetTextItemSlot, maxInputTextLength, inputTextCursorOffset, currentInputTextCase;
	public StringBuffer SYMBOL_DATA_LOWER_CASE, SYMBOL_DATA_UPPER_CASE;
	public int gridRowNumber, symbolGapX, symbolGapY, symbolGridStartX, symbolGridStartY, inputStringY;
	public StringBuffer STAR_ANIMATION_HOLDER = new StringBuffer("#P0180800V00");
	public StringBuffer WAIT_MODE_ANIMATION_HOLDER = new StringBuffer("#P0250800V00");

	{
		// Every option row starts as {0, 46, 47}; Window.choose steps column 0 as (value + 1) %
		// (row length − 1), so a three-element row toggles 0 → 1 → 0.
		for (int i = 0; i < optionsData.length; i++) {
			optionsData[i] = new int[] {0, 46, 47};	// off / on
		}
		optionsData[0][0] = 1;				// sound on
		optionsData[16] = new int[] {0, 48, 49};	// touch buttons / keys
		optionsData[17][0] = 1;				// online scores on
		hiddenLineData[6] = 1;
		// Each soft-key row defaults to {0, 1, 2}; Window draws column 0 as the icon frame and, on
		// a press, calls doAction with column 1 as the action and column 2 as the option.
		for (int i = 0; i < softKeyIconsPropSet.length; i++) {
			softKeyIconsPropSet[i] = new int[] {0, 1, 2};
		}
		// Per-row overrides follow the same layout: row 15, for example, shows frame 7 (next) and
		// runs action 22 with option 0.
		softKeyIconsPropSet[0] = new int[] {2, 1, 2};
		softKeyIconsPropSet[1] = new int[] {1, 15, 0};
		softKeyIconsPropSet[2] = new int[] {0, 1, 4};
		softKeyIconsPropSet[7] = new int[] {3, 1, 2};
		softKeyIconsPropSet[15] = new int[] {7, 22, 0};
		softKeyIconsPropSet[17] = new int[] {3, 25, 0};
		softKeyIconsPropSet[19] = new int[] {0, 1, 5};
		softKeyIconsPropSet[23] = new int[] {3, 98, 0};
		softKeyIconsPropSet[24] = new int[] {6, 98, 99};
		softKeyIconsPropSet[26] = new int[] {3, 0, 0};
		softKeyIconsPropSet[29] = new int[] {3, 1, 2};
		softKeyIconsPropSet[30] = new int[] {5, 36, 3};
		softKeyIconsPropSet[31] = new int[] {4, 36, 4};
		softKeyIconsPropSet[32] = new int[] {0, 1, 3};
	}
}
