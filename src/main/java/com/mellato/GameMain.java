package com.mellato;

import android.graphics.Canvas;

import com.mellato.core.Core;
import com.mellato.core.GameMainCanvas;
import com.mellato.core.Sprite;
import com.mellato.core.Window;
import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.core.Wrappers.TrantorImage;

public class GameMain extends GameMainCommon {
	
	// поле для хранения ссылки на себя дл¤ функци¤ getInstance
	private static GameMain gameMainRef;
	// приватный конструктор
	private GameMain() {
	}

	// функци¤, реализующа¤ паттерн синглтон
	public static GameMain getInstance() {
		// если ссылки нет, пересоздаем ее
		if (gameMainRef == null) {
			gameMainRef = new GameMain();
		}
		return gameMainRef;
	}

	// деструктор
	public static void killInstance() {
		// The next getInstance call creates a new instance.
		gameMainRef = null;
	}

	public void init() {
		super.init();
		// задаутся массивы параметров игровыъ объектов		
		initLayout(); // инициализация координат игровых объектов 

		// создание объектов дл¤ итераций выполнени¤
		for (int i = 0; i < maxEnemyQuantity; i++) {
			refEnemies[i] = new Enemy(this);
		} // of "for (int i = 0; i < maxEnemyQuantity; i++) {"

		for (int i = 0; i < maxItemsQuantity; i++) {
			refItems[i] = new Items(this);
		} // of "for (int i = 0; i < maxItemsQuantity; i++) {"

		// загрузка настроек игрока
		firstLaunch = funcRef.loadConfig(null);

		clearScreen = true; // для очистки экрана

		// Every five levels share one area, e.g. level 12 gives area 2, and its resource slot is
		// area + 5 = 7.
		currentArea = (currentLevel / 5); // расчитываемуровень

		// инициализация ресурсов
		int areaResIndex = currentArea + 5;
		resGlobalDataOptions[areaResIndex] = 1;	
	}// of "public void init() {"

	// пользовательские координаты
	public void initLayout() {
		// Инициализаци¤ координат всех компонент игры		 
		super.initLayout();

		// A screen 320 high with spacing 40 gives 320 / 40 + 1 = 9 visible platforms.
		platformsVisibleNumber = (deviceScreenHeight / spaceBetweenPlatform + 1);	
		int platformY = 0;
		if ((BUILD_SCREEN_WIDTH == 128)
				|| ((BUILD_SCREEN_WIDTH == 320) && (BUILD_SCREEN_HEIGHT == 240))
				|| ((BUILD_SCREEN_WIDTH == 640) && (BUILD_SCREEN_HEIGHT == 480))
				|| ((BUILD_SCREEN_WIDTH == 640) && (BUILD_SCREEN_HEIGHT == 480))) {
			// Platform 0 sits one spacing above the bottom on these layouts and two on the rest.
			// Each higher index is one spacing further up.
			platformY = deviceScreenHeight
					- (spaceBetweenPlatform + platformHeight);
		} else {
			platformY = deviceScreenHeight
					- ((spaceBetweenPlatform * 2) + platformHeight);
		}
		for (int i = 0; i < platformQuantity; i++) {
			// Existing Platform objects are kept, so calling initLayout again only moves them.
			if(refPlatforms[i]== null){
				refPlatforms[i] = new Platform(this);
			}
			refPlatforms[i].platformY = platformY;
			platformY -= spaceBetweenPlatform;
		}
		// This requires platformQuantity of at least 1.
		refPlatforms[0].isBottomPlatform = true;
	}

	// инициализаци¤ процесса игры
	public void initPreGame() {
		continueMode = true;
		
		coreRef.pressedKey = 0;

		// обнуление некоторых параметров
		Enemy.freezeCount = 0;
		soundRef.stopSound();
		
		clearScreen = true;
		
		currentArea = (currentLevel / 5);
		// Resources are reloaded only when the area changes. loadedArea is updated in inPreGame
		// once loading succeeds.
		if (currentArea != loadedArea) {
			resGlobalIndex = currentArea + 5;

			gameMainRef.resGlobalDataOptions[resGlobalIndex] = 1;
			coreRef.initLoadResources(resGlobalIndex);
		}
		System.gc();
	}// of "public void initPreGame() {"

	public void initGame() {
		winRef.isActive = false;		

		// очистка массиво¤ с частицами
		funcRef.clearParticles();
		funcRef.clearTextSlots();

		Core.getInstance().pressedKey = 0;

		if ((BUILD_SCREEN_WIDTH == 128)
				|| ((BUILD_SCREEN_WIDTH == 320) && (BUILD_SCREEN_HEIGHT == 240))
				|| ((BUILD_SCREEN_WIDTH == 640) && (BUILD_SCREEN_HEIGHT == 480))) {
			// The character's feet land exactly on platform 0's y from initLayout. doCheck
			// compares these with ==, so the screen-size lists here and in initLayout must stay in step.
			onScreenPosY = deviceScreenHeight - characterHeight
					- (spaceBetweenPlatform + platformHeight);
		} else {
			onScreenPosY = deviceScreenHeight - characterHeight
					- ((spaceBetweenPlatform * 2) + platformHeight);
		}
				
		// Level 7 gives 2 + 5 + 1 = 8 enemies. The result must not exceed maxEnemyQuantity, since
		// only that many Enemy objects exist.
		enemyQuantity = (currentLevel % 5) + 5 + (currentLevel / 5);
		// While a saved game is being restored, the level is not regenerated, because loadState
		// has already set the fields. The flag is cleared so the next initGame builds a new level.
		if (!loadGameState) {
			levelScore = 0;

			intOffsetTop = -(mainSprites[6].frameHeight - deviceScreenHeight);
			posX = (deviceScreenWidth >> 1) - (mainSprites[5].frameWidth / 2);
			relativePlatformY = 0;
			currentPlatform = 0;
			jumpState = 0;
			coloSprite = mainSprites[5];
			for (int i = 0; i < platformQuantity; i++) {
				refPlatforms[i].platformType = Platform.PLATFORM_TYPE_EMPTY;
			}

			// Level 7 gives 7 % 5 = 2 platforms of type 2 and 2 - 1 = 1 of type 3. Levels 0 and 1
			// of each group of five get no type 3.
			int sinMoveTypeQty = currentLevel % 5;
			int sinWidthTypeQty = 0;

			if ((currentLevel % 5) > 1) {
				sinWidthTypeQty = (currentLevel % 5) - 1;
			}

			int attemptsLeft = 200;
			int platformIndex = 0;

			// A rejected pick does i-- and retries. attemptsLeft counts every pass, rejected ones
			// too, and stops the loop after roughly 200 passes, so a level with no valid spot
			// cannot loop forever.
			for (int i = 0; i < sinMoveTypeQty; i++, attemptsLeft--) {
				// The +1 and the neighbour checks at platformIndex - 1 and platformIndex + 1 rely on
				// the pick staying within 1..platformQuantity-2. The first and last platforms are
				// never chosen.
				platformIndex = coreRef.randomizator(platformQuantity - 2) + 1;

				// Two neighbouring platforms never both get type 2. The next loop applies the
				// same rule to type 3.
				if ((refPlatforms[platformIndex - 1].platformType != Platform.PLATFORM_TYPE_SIN_MOVING)
						&& (refPlatforms[platformIndex + 1].platformType != Platform.PLATFORM_TYPE_SIN_MOVING)) {
					refPlatforms[platformIndex].initPlatform(Platform.PLATFORM_TYPE_SIN_MOVING);
				} else {
					i--;
				}
				if (attemptsLeft < 0) {
					break;
				}
			}

			attemptsLeft = 200;
			for (int i = 0; i < sinWidthTypeQty; i++, attemptsLeft--) {
				platformIndex = coreRef.randomizator(platformQuantity - 2) + 1;
				if ((refPlatforms[platformIndex - 1].platformType != Platform.PLATFORM_TYPE_SIN_WIDTH)
						&& (refPlatforms[platformIndex + 1].platformType != Platform.PLATFORM_TYPE_SIN_WIDTH)) {
					refPlatforms[platformIndex].initPlatform(Platform.PLATFORM_TYPE_SIN_WIDTH);
				} else {
					i--;
				}
				if (attemptsLeft < 0) {
					break;
				}
			}
			for (int i = 0; i < platformQuantity; i++) {
				if (refPlatforms[i].platformType == Platform.PLATFORM_TYPE_EMPTY) {
					int platformType = 0;
					// The threshold falls by 100 per area. Area 0 needs a draw above 900 for type
					// 0, area 2 above 700, so type 0 becomes more common in later areas.
					if (coreRef.randomizator(1000) > 1000 - (100 * (currentArea + 1))) {
						platformType = Platform.PLATFORM_TYPE_STATIC;
					} else {
						platformType = Platform.PLATFORM_TYPE_MOVING;
					}
					refPlatforms[i].initPlatform(platformType);
				}
			}

			for (int i = 0; i < maxItemsQuantity; i++) {
				refItems[i].isActive = false;
			}

			yellowDotToComplete = 0;
			int phase = 0;
			// One row of dots sits between each pair of platforms, goldPerPlatform per row, at
			// item index goldPerPlatform * i + j. maxItemsQuantity must cover all dots plus up to
			// 9 bonuses, or addBonus finds no free slot and drops the bonus.
			for (int i = 0; i < platformQuantity - 1; i++) {
				// Each dot takes the next animation phase after the previous one, and each row
				// starts one phase later than the last.
				int tPhase = phase;
				phase = mainSprites[18].animSpriteMulti(phase, 1);
				int rowY = 0;
				if ((BUILD_SCREEN_WIDTH == 128)
						|| ((BUILD_SCREEN_WIDTH == 320) && (BUILD_SCREEN_HEIGHT == 240))
						|| ((BUILD_SCREEN_WIDTH == 640) && (BUILD_SCREEN_HEIGHT == 480))) {
					// The row sits half a platform spacing above platform i + 1, with the same
					// bottom offset as initLayout.
					rowY = deviceScreenHeight - spaceBetweenPlatform
							- (spaceBetweenPlatform / 2) - (spaceBetweenPlatform * (i + 1))
							- platformHeight;
				} else {
					rowY = deviceScreenHeight - spaceBetweenPlatform
							- (spaceBetweenPlatform / 2) - (spaceBetweenPlatform * (i + 2))
							- platformHeight;
				}
				// With width 240 and 3 dots, dotSpacing is 60 and the dots are centred at x 60, 120
				// and 180.
				int dotSpacing = deviceScreenWidth / (goldPerPlatform + 1);
				int xPos = dotSpacing - (mainSprites[18].frameWidth / 2);
				
				for (int j = 0; j < goldPerPlatform; j++) {
					int itemsIndex = (goldPerPlatform * i) + j;
					refItems[itemsIndex].xPos = (xPos + (dotSpacing * j));
					refItems[itemsIndex].yPos = rowY;
					tPhase = mainSprites[18].animSpriteMulti(tPhase, 1);
					refItems[itemsIndex].phase = tPhase;
					refItems[itemsIndex].bonusInit(18);
					yellowDotToComplete++;
				}
			}

			// This gives 5 to 9 bonuses.
			int bonusNumber = (Core.getInstance().randomizator(5)) + 5;
			boolean freezePresented = false;// в игре уже есть бонус "
			// заморозка"
			boolean energyPresented = false;// в игре уже есть бонус "
			// энергия"

			for (int i = 0; i < bonusNumber; i++) {
				int bonusType = 0;
				// About 80% of draws give a plain type 16 or 17. Of the rest, about 70% are type
				// 14 and 30% are type 15.
				if ((Core.getInstance().randomizator(1000)) > 200) { // простые
					// бонусы
					if ((Core.getInstance().randomizator(1000)) > 300) {
						bonusType = 16;
					} else {
						bonusType = 17;
					}
				} else {// бонусы с особыми свойствами
					if ((Core.getInstance().randomizator(1000)) > 300) {
						bonusType = 14; // бонус заморозки
					} else {
						bonusType = 15; // бонус энергии
					}
				}
				// Types 14 and 15 appear at most once per level. A repeat is redrawn through i--,
				// and the loop still ends because the plain types are always accepted.
				if (bonusType == 14) { // проверяем необходимость повторной
					// генерации бонуса
					if (freezePresented) {
						i--;
						continue;
					} else {
						freezePresented = true;
					}
				}
				if (bonusType == 15) {// повторна¤ генераци¤ бонуса при
					// необходимоти
					if (energyPresented) {
						i--;
						continue;
					} else {
						energyPresented = true;
					}
				}
				addBonus(bonusType);
			}

			// Level 10 gives 200 seconds.
			secondsToPassLevel = ((currentLevel * 2) + 180);

			Enemy.resetUsedPlatforms();
			for (int i = 0; i < enemyQuantity; i++) {
				refEnemies[i].enemyInit();
			} // of "for (int i = 0; i < enemyQuantity; i++) {"

			Enemy.resetUsedPlatforms();
			for (int i = 0; i < platformQuantity; i++) {
				refPlatforms[i].holeIsClosed = false;
			}
			dustDropParam[3] = 0;
			dustJumpParam[3] = 0;

			secTimer = System.currentTimeMillis();
			coreRef.convertNumberToString(textItems[62], currentLevel + 1, 0, 0, false);
			coreRef.convertNumberToString(textItems[63], bestLevelHighScores[currentLevel], 0, 0, false);

			int xPositionDelta = coreRef.randomizator(1000) > 500 ? (mainSprites[70].frameWidth << 1) : 0;
			int xPositionDirection = coreRef.randomizator(1000) > 500 ? 1 : -1;
			// The y delta is 0 only when the x delta is not, so the particle always moves along at
			// least one axis.
			int yPositionDelta = (coreRef.randomizator(1000) <= 500) && (xPositionDelta != 0) ? 0 : (mainSprites[70].frameWidth << 1);
			int yPositionDirection = coreRef.randomizator(1000) > 500 ? 1 : -1;
			funcRef.addParticle(GameMainFunc.PRTCL_TYPE_LINEAR, 
					161,
					deviceScreenWidth / 2, 
					deviceScreenHeight / 2, 
					xPositionDelta * xPositionDirection, 
					yPositionDelta * yPositionDirection,
					0, 
					0x46002A,
					70, 
					35);

			// Width 480 and frame width 20 give 240 / 40 + 35 = 41 frames before the HUD appears
			// (see paintInGame).
			levelStartStringCountdown = ((deviceScreenWidth / 2) / (mainSprites[70].frameWidth << 1)) + 35;
		} else {
			loadGameState = false;
		}
		coreRef.keyCode = 0;
		soundRef.playSound(1, -1);
		isPaused = false;		
		System.gc();
		saveGameStateIsAllowed = true;
	}

	// инициализаци¤ исходного игрового состо¤ни¤
	public void inPreGame() {	
		// This returns without switching mode until loadResources reports ready.
		if (currentArea != loadedArea) {
			resInitReady = coreRef.loadResources();
			if (resInitReady == false) {
				return;
			} else {				
				loadedArea = currentArea;
			}
		}
		modePrepare(4);		
	}

	public void inGame() {

		if (winRef.isActive) {
			winRef.processWindow();
		} else { 

		// функци¤ вызыва¤аема¤ с исполн¤емой в момент игры
		energystore = energy;
		funcRef.proceedParticles();

		for (int i = 0; i < platformQuantity; i++) {
			refPlatforms[i].moveHole();
		}

		// Keys are read only while standing. Jump is tested first, so it wins when several bits
		// are set, and no key resets to the idle animation.
		if (jumpState == 0) {
			if (((coreRef.keyCode & Core.GAME_KEY_UP) == Core.GAME_KEY_UP)) {
				doJump();
				soundRef.playSound(3, 1);
			} else if (((coreRef.keyCode & Core.GAME_NUM_2) == Core.GAME_NUM_2)) {
				doJump();
				soundRef.playSound(3, 1);
			} else if (((coreRef.keyCode & Core.GAME_KEY_RIGHT) == Core.GAME_KEY_RIGHT)) {
				doMove(1);
			} else if (((coreRef.keyCode & Core.GAME_NUM_6) == Core.GAME_NUM_6)) {
				doMove(1);
			} else if (((coreRef.keyCode & Core.GAME_KEY_LEFT) == Core.GAME_KEY_LEFT)) {
				doMove(2);
			} else if (((coreRef.keyCode & Core.GAME_NUM_4) == Core.GAME_NUM_4)) {
				doMove(2);
			} else {
				doMove(0);
			}
		} else {
			doVerticalMove();
		}

		// проверка окона¤ния уровн¤ и возможности перехода на следующую
		// платформу
		doCheck();

		// проверка достижени¤ момента выключени¤ эффекта заморозки из
		// бонуса у противников
		if (Enemy.freezeCount != 0) {
			Enemy.freezeCount--;
		}

		// проверка состо¤ни¤ бонусов
		for (int i = 0; i < maxItemsQuantity; i++) {
			refItems[i].checkBonusCollision();
		}

		// проверка закрашивани¤ всех жёлтых точек и уровень прейден
		if (yellowDotToComplete == 0) {
			// устанавливаем состо¤ние
			// переход на следующий уровень
			doAction(27, 0, 0, false);
		} else {
			for (int i = 0; i < enemyQuantity; i++) { // проверка каждого врага на
				// передвижение или
				// образашение
				refEnemies[i].moveEnemy();
				refEnemies[i].checkEnemyCollision();
			} // of "for (int i = 0; i < enemyQuantity; i++) { "

			// timeBonus counts down once per frame but never goes below 0.
			if (timeBonus-- == 0) {
				timeBonus++;
			}

			// проверка нажати¤ управляющих кнопок и кнопки "назад"
			if ((((coreRef.keyCode & Core.GAME_KEY_RIGHT_SOFT) == Core.GAME_KEY_RIGHT_SOFT)
					|| ((coreRef.keyCode & Core.GAME_KEY_POUND) == Core.GAME_KEY_POUND)
					|| winRef.isBackPressed)
					&& !winRef.isActive) {
				doAction(13, 0, 0, false);
				coreRef.keyCode = 0;
				winRef.isBackPressed = false;
			} else {
				if (energy <= 0) {
					doAction(26, 0, 0, false);
				} else {
					long currentTime = System.currentTimeMillis();
					// This holds the milliseconds left until the next whole-second tick and is
					// stored by saveState.
					secTimerPausedDiff = 1000 - (System.currentTimeMillis() - secTimer);
					// Resetting secTimer to now drops any time beyond 1000 ms, so ticks never
					// happen twice in one frame.
					if ((currentTime - secTimer) >= 1000) {
						secTimer = currentTime;
						secondsToPassLevel--;
						// The level is lost only below 0, so the second shown as 0 still counts.
						if (secondsToPassLevel < 0) {
							doAction(26, 0, 0, false);
						}
					}
				}
			}			
		}
		}
	}

	// функци¤, отвечающа¤ за передвежение игрока
	// в зависимости от того, куда должен быть осуществлен переход.
	// moveDirection - направление, в котором осуществл¤ть будет передвиение.
	public void doMove(int moveDirection) {
		switch (moveDirection) {
		case 0: {
			// A change of direction or sprite restarts the animation at frame 0.
			if ((coloMoveDirection != 0)
					|| (!coloSprite.equals(mainSprites[5]))) {
				coloPhase = 0;
			} // of "if ((coloMoveDirection != 0) ||
				// (!coloSprite.equals(mainSprites[5]))) {"

			coloPhase = mainSprites[5].animSpriteMulti(coloPhase, 1);
			coloSprite = mainSprites[5];
			coloMoveDirection = 0;
			break;
		}// of "case 0: {"

		case 1: {
			if ((coloMoveDirection == 0) || (coloMoveDirection == 2)
					|| (!coloSprite.equals(mainSprites[3]))) {
				coloPhase = 0;
			} // of "if ((coloMoveDirection == 0) || (coloMoveDirection == 2) ||
				// (!coloSprite.equals(mainSprites[3]))) {"
			posX += offsetX;
			coloPhase = mainSprites[3].animSpriteMulti(coloPhase, 1);
			// Leaving the right edge re-enters fully off-screen on the left. Case 2 mirrors this.
			if (posX >= deviceScreenWidth) {
				posX = -characterWidth;
			} // of "if (posX >= deviceScreenWidth) {"
			coloSprite = mainSprites[3];
			coloSpriteDirection = 0;
			break;
		}// of  "case 1: {"

		case 2: {
			if ((coloMoveDirection == 0) || (coloMoveDirection == 1)
					|| (!coloSprite.equals(mainSprites[3]))) {
				coloPhase = 0;
			} // of "if ((coloMoveDirection == 0) || (coloMoveDirection == 1) ||
				// (!coloSprite.equals(mainSprites[3]))) {"
			coloPhase = mainSprites[3].animSpriteMulti(coloPhase, 1);
			posX -= offsetX;
			if (posX <= -characterWidth) {
				posX = deviceScreenWidth;
			} // of "if (posX <= -characterWidth) {"
			coloSprite = mainSprites[3];
			coloSpriteDirection = 1;
			break;
		}// of "case 2: {"
	
		}// of "switch (moveDirection) {"
		coloMoveDirection = moveDirection;
	}//of  "public void doMove(int moveDirection) {"

	// функци¤, отвечающа¤ за прыжок игрока
	public void doJump() {
		jumpState = 1;
		pJumpArray = 0;
		jumpBaseY = relativePlatformY;
		jumpBaseBGY = intOffsetTop;
		if (coloMoveDirection == 0) {
			if (coloPhase > 23) {
				coloSpriteDirection = 1;
			} else {
				coloSpriteDirection = 0;
			} // of "if (coloPhase > 23) {"			
		} // of "if (coloMoveDirection == 0) {"			
		coloSprite = mainSprites[22];
		coloPhase = 0;
	} // of "public void doJump() {"

	// функци¤ вертикального перемещени¤ 
	public void doVerticalMove() {
		// A rising jump walks jumpArray forward and a fall walks it backward from wherever
		// pJumpArray was set.
		int indexChange;

		if (jumpState == 1) {
			indexChange = 1;
		} else {
			indexChange = -1;
		} // of "if (jumpState == 1) {"

		relativePlatformY = jumpBaseY - jumpArray[pJumpArray];
		intOffsetTop = jumpBaseBGY + bgArray[pJumpArray];

		// The background offset is clamped to the range -(backgroundHeight - screenHeight)..0, so
		// the image keeps covering the screen vertically.
		if (intOffsetTop > 0) {
			intOffsetTop = 0;
		}
		if (intOffsetTop < -(mainSprites[6].frameHeight - deviceScreenHeight)) {
			intOffsetTop = -(mainSprites[6].frameHeight - deviceScreenHeight);
		}

		pJumpArray += indexChange;

		// After six rising steps the hole in the next platform closes for a countdown of 12 -
		// currentArea, shorter in later areas, and the current platform's hole reopens.
		if ((pJumpArray > 5) && (jumpState == 1)) {
			if (currentPlatform != (refPlatforms.length - 1)) {
				refPlatforms[currentPlatform + 1].holeIsClosed = true;
				refPlatforms[currentPlatform + 1].holeIsClosedCountDown = (12 - currentArea);
				refPlatforms[currentPlatform].holeIsClosed = false;
			} // of "if (currentPlatform != (refPlatforms.length - 1)) {"
		} // of "if ((pJumpArray > 5) && (jumpState == 1)) {"

		// обновление кадра анимации игрока
		coloPhase = coloSprite.animSpriteMulti(coloPhase, 1);

		// Running off either end of the table ends the move: index -1 after a fall, length after a
		// rise.
		if ((pJumpArray == -1) || (pJumpArray == jumpArray.length)) {
			currentPlatform += indexChange;
			// Rising past the top platform turns into a fall, starting six entries from the end
			// with the base one spacing lower.
			if (currentPlatform == refPlatforms.length) {
				jumpState = 2;
				jumpBaseY = relativePlatformY + spaceBetweenPlatform;
				pJumpArray = jumpArray.length - 6;
			} else {
				if (BUILD_SCREEN_WIDTH < 240) {
					dustDropParam[0] = posX - 2;
					dustDropParam[1] = onScreenPosY + 11;
				} else if (BUILD_SCREEN_WIDTH < 360) {
					dustDropParam[0] = posX - 11;
					dustDropParam[1] = onScreenPosY + 21;
				} else if (BUILD_SCREEN_WIDTH <= 800) {
					dustDropParam[0] = posX - 22;
					dustDropParam[1] = onScreenPosY + 42;
				} else if (BUILD_SCREEN_WIDTH < 1300) {
					dustDropParam[0] = posX - 36;
					dustDropParam[1] = onScreenPosY + 84;
				} // of "if (BUILD_SCREEN_WIDTH < 240) {"
				// The dust is drawn until the post-decremented counter hits 0, so a value of 3
				// draws it 4 times.
				dustDropParam[2] = 3;
				dustDropParam[3] = 1;
				jumpState = 0;
				// The base is set so that jumpBaseBGY + bgArray[bgArray.length - 1] equals the
				// current offset.
				jumpBaseBGY = intOffsetTop - bgArray[bgArray.length - 1];
			}
		} // of "if ((pJumpArray == -1) ||
	}	// of  "public void doVerticalMove() {"
	
	// функци¤ проверки окончани¤ прыжка и возможности перехода на следующую 
	// платформу и повреждени¤ игрока
	public void doCheck() {
		if (jumpState == 1) { // взлет
			if (currentPlatform != (refPlatforms.length - 1)) {
				int intPlatformIndex = currentPlatform + 1;
				if ((onScreenPosY <= ((refPlatforms[intPlatformIndex].platformY - relativePlatformY) + platformHeight))
						&& ((onScreenPosY + characterHeight) >= (refPlatforms[intPlatformIndex].platformY
								- relativePlatformY))) {
					// The character bumps into the platform above unless it fits inside the hole
					// widened by 4 px on each side.
					if ((posX < (refPlatforms[intPlatformIndex].holeX - 4))
							|| ((posX + characterWidth) > (refPlatforms[intPlatformIndex].holeX
									+ refPlatforms[intPlatformIndex].holeWidth + 4))) {
						jumpState = 2;

						// The increment is undone when the fall finishes in doVerticalMove, leaving the
						// character on the platform it jumped from. Each bump costs 2 energy.
						currentPlatform++;
						pJumpArray--;
						coloSprite = mainSprites[21];
						coloPhase = 2;
						energy -= 2;
						// A bump in the first steps is handled by hand here. Later bumps apply one
						// falling step at once.
						if (pJumpArray < 2) {
							pJumpArray--;
							if (BUILD_SCREEN_WIDTH < 240) {
								dustJumpParam[0] = posX - 2;
								dustJumpParam[1] = onScreenPosY - 5;
							} else if (BUILD_SCREEN_WIDTH < 360) {
								relativePlatformY = jumpBaseY - 6;
								dustJumpParam[0] = posX - 8;
								dustJumpParam[1] = onScreenPosY - 3;
							} else {
								relativePlatformY = jumpBaseY - 12;
								dustJumpParam[0] = posX - 16;
								dustJumpParam[1] = onScreenPosY - 6;
							} // of "if (BUILD_SCREEN_WIDTH < 240) {"
							dustJumpParam[2] = 4;
							dustJumpParam[3] = 1;
						} else {
							doVerticalMove();
						} // of "if (pJumpArray < 2) {"
					} // of "if ((posX < (refPlatforms[intPlatformIndex].holeX -
					// 4)) ||"
				} // of "if ((onScreenPosY <=
					// ((refPlatforms[intPlatformIndex].platformY - relativePlatformY) +
					// platformHeight)) &&"
			} // of "if (currentPlatform != (refPlatforms.length - 1)) {"
		} else if (jumpState != 2) { // движение по платформам
			// Platform 0 is flagged in initLayout and has no fall-through.
			if (!refPlatforms[currentPlatform].isBottomPlatform) {
				if (!refPlatforms[currentPlatform].holeIsClosed) {
					if (refPlatforms[currentPlatform].holeDirection != 0) {
						// The == holds only while standing exactly on the platform top.
						if ((onScreenPosY + characterHeight) == (refPlatforms[currentPlatform].platformY - relativePlatformY)) {
							// Falling needs the whole character strictly inside the hole widened
							// by 4 px. This is the opposite test to the bump above.
							if ((posX > (refPlatforms[currentPlatform].holeX - 4))
									&& ((posX + characterWidth) < (refPlatforms[currentPlatform].holeX
											+ refPlatforms[currentPlatform].holeWidth + 4))) {
								jumpState = 2;
								pJumpArray = jumpArray.length - 5;
								jumpBaseY = relativePlatformY + spaceBetweenPlatform;
								coloSprite = mainSprites[21];
								coloPhase = 2;

								soundRef.playSound(4, 1);

								// падение через отверстие на нижнюю платформу
								doVerticalMove();
							} // of "if (posX > (refPlatforms[currentPlatform].holeX -
							// 4)) {"
						} // of "if ((onScreenPosY + characterHeight) ==
						// (refPlatforms[currentPlatform].platformY - relativePlatformY)) {"
					} // of "if (refPlatforms[currentPlatform].holeDirection != 0) {"
				} // of "if (!refPlatforms[currentPlatform].holeIsClosed) {"
			} // of "if (!refPlatforms[currentPlatform].isBottomPlatform) {"
		} // of "if (jumpState == 1) {"
	} // of "public void doCheck() {"

	// функци¤ добавлени¤ бонуса
	// bonusType - тип бонуса
	public void addBonus(int bonusType) {
		for (int i = 0; i < maxItemsQuantity; i++) {
			if (!refItems[i].isActive) {
				refItems[i].bonusInit(bonusType);
				break;
			} // of "if (!refItems[i].isActive) {"
		} // of "for (int i = 0; i < maxItemsQuantity; i++) {"
	} // of "public void addBonus(int bonusType) {"

	// отрисовка

	public void paint(Canvas g) {
		if (active && screenIsReady) {
			// active stays false while painting, so an overlapping paint call draws nothing. Both
			// branches set it back.
			active = false;

			canvasGraphics.setGraphics(g);

			// check if new layout set is available and resolution is correct
			// draw corresponding messages if needed
			if (gameCanvas.canvasStatus != GameMainCanvas.CANVAS_STATUS_OK) {
				coreRef.clearScreen(gameCanvas.getWidth(), gameCanvas.getHeight(), 0x000000, canvasGraphics);

				canvasGraphics.setClip(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());

				if (((gameCanvas.canvasStatus == GameMainCanvas.CANVAS_WRONG_RESOLUTION) && (gameCanvas.wrongResolutionIcon != null)) ||
						((gameCanvas.canvasStatus == GameMainCanvas.CANVAS_WRONG_ORIENTATION) && (gameCanvas.wrongOrientationIcon != null))) {
					TrantorImage messageImage = (gameCanvas.canvasStatus == GameMainCanvas.CANVAS_WRONG_RESOLUTION) ? gameCanvas.wrongResolutionIcon : gameCanvas.wrongOrientationIcon;
					canvasGraphics.drawImage(messageImage, (gameCanvas.getWidth() - messageImage.getWidth()) / 2, 
							(gameCanvas.getHeight() - messageImage.getHeight()) / 2, TrantorGraphics.TOP | TrantorGraphics.LEFT);					
					canvasGraphics.setColor(0x00FF0000);
					canvasGraphics.fillRect(gameCanvas.getWidth() - 15, gameCanvas.getHeight() - 15, 10, 10);					
				}
				active = true;
			} else {			
				if (clearScreen) {
					coreRef.clearScreen(gameCanvas.getWidth(), gameCanvas.getHeight(), 0x000000, canvasGraphics);
					clearScreen = false;
				}
				// проверка режима отрисовки
				switch(loopMode) {				
				case 0:	// заставки или общ¤¤	загрузка
					if (splashRef != null) {
						if (currentSplashIndex < SPLASH_FILES.length)	{
							// для очистки экрана					
							coreRef.clearScreen(gameCanvas.getWidth(), gameCanvas.getHeight(), SPLASH_BACKGROUND_COLORS[currentSplashIndex], canvasGraphics);
						}
						canvasGraphics.setClip(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
						canvasGraphics.drawImage(splashRef, (gameCanvas.getWidth() - splashRef.getWidth()) / 2, (gameCanvas.getHeight() - splashRef.getHeight()) / 2, TrantorGraphics.TOP | TrantorGraphics.LEFT);
					} else {
						// для очистки экрана					
						coreRef.clearScreen(gameCanvas.getWidth(), gameCanvas.getHeight(), 0x000000, canvasGraphics);					
					}
					break;
				case 1:
					canvasGraphics.setClip(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
					if (splashRef != null) {								
						canvasGraphics.drawImage(splashRef, (gameCanvas.getWidth() - splashRef.getWidth()) / 2, (gameCanvas.getHeight() - splashRef.getHeight()) / 2, TrantorGraphics.TOP | TrantorGraphics.LEFT);
					}						
					if (resGlobalIndex != 0) {				
						mainSprites[25].draw(canvasGraphics, 
								gameCanvas.getWidth() - mainSprites[25].frameWidth - (mainSprites[25].frameWidth / 2), 
								mainSprites[25].frameHeight >> 1, 
								0xFFFFFFFF);
						mainSprites[25].animSprite(1);
					}
					break;
				case 2: // основное меню			
					winRef.drawWindow(canvasGraphics);
					if (showTitleLogo) {
						int logoTop = MENU_TOP_OFFSET; 
						if (winRef.winYPos < MENU_TOP_OFFSET) {
							logoTop = winRef.winYPos;
						}
						logoTop = logoTop - mainSprites[0].frameHeight;
						mainSprites[0].draw(canvasGraphics, 
								(deviceScreenWidth - mainSprites[0].frameWidth) >> 1, 
								(logoTop),
								0xFFFFFFFF);
					}
					break;							
				case 4: // игра
					paintInGame();
					break;
				case 3:
				case 200:
					winRef.drawWindow(canvasGraphics);
					break;							
				case 201:  // ожидание
					coreRef.drawString(canvasGraphics, mainSprites[71], gameCanvas.getWidth() >> 1, gameCanvas.getHeight() >> 1, WAIT_MODE_ANIMATION_HOLDER, 0, 0xFFFFFF, 3, 0);
					break;
				}

				// Touch buttons are drawn only in game without a window open, and in the main
				// menu.
				if (((loopMode == 4) && !(winRef.isActive)) || (loopMode == 2)) {
					if (currentTouchButtonSet != -1) {
						canvasGraphics.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
						for (int i = 0; i < touchButtonsDataSet[currentTouchButtonSet].length; i++) {
							int curKeyIndex = touchButtonsDataSet[currentTouchButtonSet][i];
							if (touchButtonsData[curKeyIndex][9] == 0 || touchButtonsData[curKeyIndex][9] == 2) {
								boolean pressed;
								if (touchButtonsData[curKeyIndex][9] == 2) {
									pressed = (GameMain.gameMainRef.touchButtonsData[curKeyIndex][11] == 1);
								} else {
									pressed = ((coreRef.keyCodeCopy & touchButtonsData[curKeyIndex][3]) == touchButtonsData[curKeyIndex][3]);
								}
								int x = touchButtonsData[curKeyIndex][7];
								int y = touchButtonsData[curKeyIndex][5];
								// Pressed images are stored after all the unpressed ones, offset
								// by touchButtonsData.length.
								int buttonIndex = touchButtonsData[curKeyIndex][0] + (pressed ? touchButtonsData.length : 0);
								if (touchButtonsImages[buttonIndex] != null) {
									canvasGraphics.drawImage(touchButtonsImages[buttonIndex], x, y, TrantorGraphics.TOP | TrantorGraphics.LEFT); 
								} else {
									canvasGraphics.setColor((pressed ? 0x00FF0000 : 0x00CCCCCC));
									// Columns 8 and 6 act as the right and bottom edges, and the
									// -1 keeps the outline inside them.
									int x1 = touchButtonsData[curKeyIndex][8] - 1;
									int y1 = touchButtonsData[curKeyIndex][6] - 1;
									canvasGraphics.drawLine(x, y, x1, y);
									canvasGraphics.drawLine(x1, y, x1, y1);
									canvasGraphics.drawLine(x1, y1, x, y1);
									canvasGraphics.drawLine(x, y1, x, y);									
								}
							}
						}
					}
				}
				active = true;
				restoreScreen = false; 
			}
		} // of "if (active && screenIsReady) {"
	} // of "public void paint(Canvas g) {"
 
	// отрисовка состо¤ние игры
	protected void paintInGame() {

		// функци¤ отрисовки состо¤ни¤ игры

		if(isPaused) // если игра на паузе
		{ 
			winRef.drawWindow(canvasGraphics);
		}
		// заполнение фона		
		canvasGraphics.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
		// When the screen is wider than the build width, it is filled first so the margins beside
		// the centred background are covered.
		if (BUILD_SCREEN_WIDTH < deviceScreenWidth) 
		{
			canvasGraphics.fillRect(0, 0, deviceScreenWidth, deviceScreenHeight);
		}
		canvasGraphics.drawImage(mainSprites[6].spriteImages[0], 
				(deviceScreenWidth - mainSprites[6].frameWidth) >> 1,  
				intOffsetTop,
				TrantorGraphics.TOP | TrantorGraphics.LEFT);

		// отрисовка платформ
		int bottomPlatform;
		if (currentPlatform == 0) 
		{
			bottomPlatform = 0;
		} 
		else 
		{
			bottomPlatform = currentPlatform - 1;
		}

		// Drawing runs from one platform below the current one to platformsVisibleNumber above it,
		// capped at platformQuantity.
		int topPlatform = currentPlatform + platformsVisibleNumber;
		if (topPlatform - 1>= platformQuantity) 
		{
			topPlatform = platformQuantity;
		}

		for (int i = bottomPlatform; i < topPlatform; i++) 
		{
			refPlatforms[i].drawPlatform(
					refPlatforms[i].platformY 
					- relativePlatformY);
		}

		// render bonuses
		for (int i = 0; i < maxItemsQuantity; i++) 
		{
			refItems[i].drawBonus();
		}

		for (int i = 0; i < enemyQuantity; i++) 
		{
			refEnemies[i].drawEnemy();
		}

		drawColo(canvasGraphics, (energystore != energy));

		// The countdown only advances while not paused. After it passes 0 it keeps going negative,
		// and that value drives the blinking of the time and energy bar below.
		if (!isPaused && (levelStartStringCountdown--) < 0) {
			int scoreY = winRasterFontSet[2].frameHeight;

			if (((BUILD_SCREEN_WIDTH == 240) && ((BUILD_SCREEN_HEIGHT == 320) || (BUILD_SCREEN_HEIGHT == 400)))
					|| ((BUILD_SCREEN_WIDTH == 320) && (BUILD_SCREEN_HEIGHT == 240))) {
				scoreY -= 11;
				scoreY -= 11;
			} else if (((BUILD_SCREEN_WIDTH == 320) && (BUILD_SCREEN_HEIGHT == 480))) {				
				scoreY -= 6;
			} else if ((BUILD_SCREEN_WIDTH == 360) && (BUILD_SCREEN_HEIGHT == 640)) {
				scoreY -= 4;
			}

			if ((deviceScreenWidth >= 720) && (deviceScreenWidth < 1000)) {
				scoreY -= 8;					
			}
			
			// отображение очков
			coreRef.convertNumberToString(textItems[60], score, 0, 5, true);
			coreRef.drawString(canvasGraphics, winRasterFontSet[2],
					deviceScreenWidth >> 1, scoreY,
					textItems[60], 0xFFFFFFFF, 
					0xFFFFFF, 1, 0);
			// отображение секунд
			int timeX = winRasterFontSet[3].frameWidth >> 3;

			int timeY = scoreY + ((winRasterFontSet[2].frameHeight - winRasterFontSet[3].frameHeight) / 2);
			// At 15 seconds or less, the time shows only when the Java remainder is -2, -3 or -4,
			// i.e. 3 frames out of every 5.
			if ((secondsToPassLevel > 15) || ((secondsToPassLevel <= 15) && (levelStartStringCountdown % 5 < -1))) {
				coreRef.convertNumberToString(textItems[61], secondsToPassLevel, 0, 3, true);						
				coreRef.drawString(this.canvasGraphics, winRasterFontSet[3], 
						timeX, timeY, 
						textItems[61], 0xFFFFFFFF, 
						0xFFFFFF, 0, 0);
			}
			// At energy 10 or less, the bar shows when the remainder is -1 or -2, i.e. 2 frames
			// out of 3.
			if ((energy > 10) || ((energy <= 10) && (levelStartStringCountdown % 3 < 0))) {
				int energyBarX = deviceScreenWidth - mainSprites[7].frameWidth
						- (mainSprites[7].frameWidth >> 3);
				int energyBarY = scoreY + ((winRasterFontSet[2].frameHeight - mainSprites[7].frameHeight) / 2);
				// Phase 1 is drawn at full width, then phase 0 is drawn on top, clipped to the
				// current energy.
				Sprite.initClipRegionArea(4, energyBarX, energyBarY,
						mainSprites[7].frameWidth, mainSprites[7].frameHeight);			
				mainSprites[7].drawPhase(canvasGraphics, energyBarX, energyBarY, 1, 4);		

				// The bar is full at energy 80. Energy 40 on a 100 px frame gives 50 px.
				int energyBarWidth = ((energy * mainSprites[7].frameWidth) / 80);
				Sprite.initClipRegionArea(4, energyBarX, energyBarY,
						energyBarWidth, mainSprites[7].frameHeight);
				mainSprites[7].drawPhase(canvasGraphics, energyBarX, energyBarY, 0, 4);
			}
		}
		funcRef.drawParticles(canvasGraphics);

		if(winRef.isActive) {
			winRef.drawWindow(canvasGraphics);
		}
	}

	// функци¤ отрисовки игрового перс-а
	public void drawColo(TrantorGraphics graphics, boolean damaged) {		
		// While damaged, the damage animation replaces the current sprite and phase.
		if (damaged) {
			coloSprite = mainSprites[34];
			// анимация получения повреждения
			mainSprites[34].animSprite(1);
			coloPhase = mainSprites[34].getCurrentPhase();
		}// of "if (damaged) {"
		coloSprite.drawPhaseByDirection(graphics, posX, onScreenPosY, coloPhase, coloSpriteDirection, -1);
			
		if (dustDropParam[3] == 1) {
			mainSprites[23].drawPhase(graphics, dustDropParam[0], dustDropParam[1], 0, -1);				
			mainSprites[23].animSprite(1);				
			if (dustDropParam[2]-- == 0) {
				dustDropParam[3] = 0;
			}// of  "if (dustDropParam[2]-- == 0) {"
		}// of  "if (dustDropParam[3] == 1) {"
			
		if (dustJumpParam[3] == 1) {
			mainSprites[24].drawPhase(graphics, dustJumpParam[0], dustJumpParam[1], 0, -1);				
			mainSprites[24].animSprite(1);				
			if (dustJumpParam[2]-- == 0) {
				dustJumpParam[3] = 0;
			}// of  "if (dustJumpParam[2]-- == 0) {"
			}// of  "if (dustJumpParam[3] == 1) {"
	}// of "public void drawColo(TrantorGraphics graphics, boolean damaged) {"

	// отрисовка дополнительных элементов в окнах сразу после закраски фона и перед отрисовкой остальных элементов
	@Override
	public void drawWindowCustomElementsBefore(Window window, TrantorGraphics graphicContext) {
		switch (window.windowIndex) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 10:
		case 14:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 27:
			{
				int posY = ((deviceScreenHeight - mainSprites[6].frameHeight) / 2);
					
				canvasGraphics.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
				if (BUILD_SCREEN_WIDTH < deviceScreenWidth) 
				{
					canvasGraphics.fillRect(0, 0, deviceScreenWidth, deviceScreenHeight);
				}			
				canvasGraphics.drawImage(mainSprites[6].spriteImages[0], 
						(deviceScreenWidth - mainSprites[6].frameWidth) >> 1,  
						posY,
						TrantorGraphics.TOP | TrantorGraphics.LEFT);
			}
			break;
		case 26: 
			canvasGraphics.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
			canvasGraphics.drawImage(gameFieldBackGround, 0, 0, TrantorGraphics.TOP | TrantorGraphics.LEFT);
			break;
		}
	}

	// отрисовка дополнительных элементов в окнах сразу после отрисовывания визуального содержимого окна
	@Override
	public void drawWindowCustomElementsAfter(Window window, TrantorGraphics graphicContext) {
		switch (window.windowIndex) {
		case 18:
			coreRef.drawString(graphicContext, mainSprites[70], deviceScreenWidth >> 1, winRef.innerWinYPos >> 1, textItems[29], 
					0, 0xFFFFFF, 3, 0);
			break;
		case 22:
			StringBuffer currentSymbolData = (currentInputTextCase == 0) ? SYMBOL_DATA_LOWER_CASE : SYMBOL_DATA_UPPER_CASE;
			int buttonLeft, buttonTop, currentSymbolX, currentSymbolY;
			mainSprites[76].setProcessAlpha(false);
			for (int y = 0; y < gridRowNumber; y++) {
				for (int x = 0; x < GameMain.GRID_SYMBOLS_IN_ROW; x++) {					
					// The last row may be short, so a cell past the end of the table stops that
					// row.
					if ((GRID_SYMBOLS_IN_ROW * y + x) >= currentSymbolData.length()) {
						break;
					}
					char curChar = currentSymbolData.charAt(GRID_SYMBOLS_IN_ROW * y + x);									
					currentSymbolX = symbolGridStartX + (symbolGapX * x);
					currentSymbolY = symbolGridStartY + (symbolGapY * y);

					buttonLeft = currentSymbolX - (mainSprites[76].frameWidth >> 1);
					buttonTop = currentSymbolY;
					
					mainSprites[76].drawPhase(graphicContext, buttonLeft, buttonTop, 0, -1);						
					mainSprites[76].drawPhase(graphicContext, buttonLeft + mainSprites[76].frameWidth, buttonTop, 2, -1);
										
					// Font frames start at the space character, so 'A' (65) maps to frame 33.
					curChar = (char)(curChar - 32);

					winRasterFontSet[0].drawPhase(graphicContext, 
							currentSymbolX + ((mainSprites[76].frameWidth - winRasterFontSet[0].frameWidth) >> 1) +
							((winRasterFontSet[0].frameWidth - winRasterFontSet[0].getSpriteInfo(6, curChar)) >> 1),
							currentSymbolY + ((mainSprites[76].frameHeight - winRasterFontSet[0].frameHeight) >> 1),
							curChar, -1);					
				}
			}//of {"for (int y = 0; y < gridRowNumber; y++) {"

			int nameStringWidth = coreRef.drawString(graphicContext, mainSprites[70], deviceScreenWidth >> 1, inputStringY, textItems[117], 0, 0xFFFFFF, 3, 0);					
			coreRef.drawString(graphicContext, mainSprites[71], 
					((deviceScreenWidth - nameStringWidth) >> 1) - mainSprites[18].frameWidth, inputStringY, 
					textItems[104], 0, 0xFFFFFF, 3, 0);
			coreRef.drawString(graphicContext, mainSprites[71], 
					((deviceScreenWidth + nameStringWidth) >> 1) + mainSprites[18].frameWidth, inputStringY, 
					textItems[104], 0, 0xFFFFFF, 3, 0);					
			
			break;
		case 27:
			// по истечении SHOW_AD_SKIP_TIME меняется состояние иконки окна
			if (System.currentTimeMillis() - screenShownTime > SHOW_AD_SKIP_TIME) {
				winRef.setIconState(1, 1);
			}
			break;
		}
	}

	// обработка ввода текста с экранной клавиатуры
	@Override
	public void inInputTextControl(){
		// '#' means nothing was pressed, so it cannot be typed. '[', '\\', ']' and '^' are grid
		// cells that act as controls.
		char pressedChar = '#';
		StringBuffer currentSymbolData = (currentInputTextCase == 0) ? SYMBOL_DATA_LOWER_CASE : SYMBOL_DATA_UPPER_CASE;
		int buttonLeft, buttonTop;
		if (tapStatus != TAP_STATUS_NO_TAP) {	
			for (int y = 0; y < gridRowNumber; y++) {
				for (int x = 0; x < GRID_SYMBOLS_IN_ROW; x++) {
					if ((GRID_SYMBOLS_IN_ROW * y + x) >= currentSymbolData.length()) {
						break;
					}
					buttonLeft = symbolGridStartX + (symbolGapX * x) - ((symbolGapX - mainSprites[76].frameWidth) >> 1);
					buttonTop = symbolGridStartY + (symbolGapY * y) - ((symbolGapY - mainSprites[76].frameHeight) >> 1);

					if (((tapStatus == TAP_STATUS_TAP) || (tapStatus == TAP_STATUS_LONG_TAP)) &&
					tapX > buttonLeft && tapX < buttonLeft + symbolGapX &&	tapY > buttonTop && 
					tapY < buttonTop + symbolGapY) {
						inputTextCursorOffset = y * GRID_SYMBOLS_IN_ROW + x;	 
						pressedChar = currentSymbolData.charAt(inputTextCursorOffset);
						// The tap is consumed and moved far off the grid, so it cannot match a
						// cell twice.
						tapX = -999999;
						tapY = -999999;
						tapStatus = TAP_STATUS_NO_TAP;
						tapStartTime = -999999;
					} 
				}
			}
		}//of {"if (tapStatus != TAP_STATUS_NO_TAP) {"

		if (pressedChar == '[') { // back
			int currentLength = textItems[117].length();
			// Deleting from empty text leaves it empty.
			textItems[117].setLength((currentLength > 0) ? currentLength - 1 : 0);
		} else if (pressedChar == '\\') { // change case
			currentInputTextCase = (currentInputTextCase == 0) ? 1 : 0;				
		} else if (pressedChar == ']') { // apply 
			doAction(98, 99, 0, true);
		} else if (pressedChar == '^') { // cancel
			doAction(98, 0, 0, true);
		} else if (pressedChar != '#') { // add symbol, check buffer length overflow
			if (textItems[117].length() < maxInputTextLength) {
				textItems[117].append(pressedChar);	
			}
		}
	}

	// функци¤ осуществлени¤ сохранени¤ изменений в данных, которые следует сохранить	
	public int saveState(byte[] persist, int offset) {	
		// данные состояния всегда записываются с начала буфера
		offset = coreRef.setNumber(persist, 0, energy, 4);
		offset = coreRef.setNumber(persist, offset, levelScore, 4);
		offset = coreRef.setNumber(persist, offset, timeBonus, 4);
		offset = coreRef.setNumber(persist, offset, energystore, 4);
		offset = coreRef.setNumber(persist, offset, intOffsetTop, 4);
		offset = coreRef.setNumber(persist, offset, coloMoveDirection, 4);
		offset = coreRef.setNumber(persist, offset, coloSpriteDirection, 4);
		offset = coreRef.setNumber(persist, offset, coloPhase, 4);
		offset = coreRef.setNumber(persist, offset, pJumpArray, 4);
		offset = coreRef.setNumber(persist, offset, jumpBaseY, 4);		
		offset = coreRef.setNumber(persist, offset, jumpBaseBGY, 4); 
		offset = coreRef.setNumber(persist, offset, posX, 4);
		offset = coreRef.setNumber(persist, offset, jumpState, 4);
		offset = coreRef.setNumber(persist, offset, relativePlatformY, 4);
		offset = coreRef.setNumber(persist, offset, currentPlatform, 4);
		offset = coreRef.setNumber(persist, offset, Enemy.freezeCount, 4);
		offset = coreRef.setNumber(persist, offset, secondsToPassLevel, 4); 
		offset = coreRef.setNumber(persist, offset, secTimer, 4);
		offset = coreRef.setNumber(persist, offset, secTimerPausedDiff, 4);
		offset = coreRef.setNumber(persist, offset, yellowDotToComplete, 4);
		return offset;
	}// of "public int saveState(byte[] persist, int offset) {"

	// функци¤ загрузки данных, которые необходимо загрузить
	public int loadState(byte[] persist, int offset) {	         
		// данные состояния всегда читаются с начала буфера
		offset = 0;

		energy = gameMainRef.coreRef.getNumber(persist, offset, 4); offset += 4;
		levelScore = gameMainRef.coreRef.getNumber(persist, offset, 4); offset += 4;
		timeBonus = gameMainRef.coreRef.getNumber(persist, offset, 4); offset += 4;
		energystore = gameMainRef.coreRef.getNumber(persist, offset, 4); offset += 4;
		intOffsetTop = gameMainRef.coreRef.getNumber(persist, offset, 4); offset += 4;
		coloMoveDirection = gameMainRef.coreRef.getNumber(persist, offset, 4); offset += 4;
		coloSpriteDirection = gameMainRef.coreRef.getNumber(persist, offset, 4); offset += 4;
		coloPhase = gameMainRef.coreRef.getNumber(persist, offset, 4); offset += 4;
		pJumpArray = gameMainRef.coreRef.getNumber(persist, offset, 4); offset += 4;
		jumpBaseY = gameMainRef.coreRef.getNumber(persist, offset, 4); offset += 4;		
		jumpBaseBGY = gameMainRef.coreRef.getNumber(persist, offset, 4); offset += 4;
		posX = gameMainRef.coreRef.getNumber(persist, offset, 4); offset += 4;
		jumpState = gameMainRef.coreRef.getNumber(persist, offset, 4); offset += 4;
		relativePlatformY = gameMainRef.coreRef.getNumber(persist, offset, 4); offset += 4;
		currentPlatform = gameMainRef.coreRef.getNumber(persist, offset, 4); offset += 4;
		Enemy.freezeCount = gameMainRef.coreRef.getNumber(persist, offset, 4); offset += 4;
		secondsToPassLevel = gameMainRef.coreRef.getNumber(persist, offset, 4); offset += 4;
		secTimer = gameMainRef.coreRef.getNumber(persist, offset, 4); offset += 4;
		secTimerPausedDiff = gameMainRef.coreRef.getNumber(persist, offset, 4); offset += 4;
		yellowDotToComplete = gameMainRef.coreRef.getNumber(persist, offset, 4); offset += 4;

		// The sprite itself is not saved, so it is rebuilt from jumpState and coloMoveDirection. 1
		// is rising, 2 is falling, 0 is standing or walking.
		if (jumpState != 0) {			
			if (jumpState == 1) {
				coloSprite = mainSprites[22];
			} else {
				coloSprite = mainSprites[21];
			}// of  "if (jumpState == 1) {"				
		} else {				
			if (coloMoveDirection == 0) {
				coloSprite = mainSprites[5];
			} else {
				coloSprite = mainSprites[3];
			}// of  "if (coloMoveDirection == 0) {"
			
			// A saved phase can be past the last frame of the sprite picked here, so standing
			// states restart at frame 0.
			if (coloPhase > coloSprite.getLastFrameIndex()) {
				coloPhase = 0;
			}// of "if (coloPhase > coloSprite.getLastFrameIndex()) {"
		}// of  "if (jumpState != 0) {"
		
		return offset;
	}// of "public int loadState(byte[] persist, int offset) {"
}
