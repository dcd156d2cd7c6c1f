/*
 * Runs one enemy of the platform game. enemyInit picks its sprite, kind, start edge, platform and
 * speed from the level. moveEnemy advances it each frame or counts down its respawn, and drawEnemy
 * renders it relative to the scrolled view. checkEnemyCollision tests it against the player and
 * either destroys it for score and a possible bonus or costs the player energy. Static state is
 * shared by all enemies: the GameMain reference, the platform bounds set by the first constructor
 * call, the table of claimed platforms, and freezeCount. saveState and loadState handle the same
 * 14 four-byte fields in the same order.
 */
package com.mellato;

import com.mellato.core.Core;
import com.mellato.core.Sprite;

public class Enemy {
    /**
     * Shared by every instance; the first construction also derives the static platform bounds
     * from it.
     */
    private static GameMain gameMainRef;
    public int xPos;
    public int yPos;
    private int stepX;
    private int directionHorizontal;
    private int directionVertical;
    private int enemyType;
    /**
     * Movement kinds: one-platform enemies bounce between screen edges, multi-platform ones leave
     * the screen and return on a neighbouring platform, flying ones follow table-driven paths.
     */
    private static final int ENEMY_TYPE_ONLY_ONE_PLATFORM =0;
    private static final int ENEMY_TYPE_MULTI_PLATFORM =1;
    private static final int ENEMY_TYPE_FLYING =2;  
    public boolean isActive;
    private int flyPointer;
    private int flyX;
    private int flyY;
    /**
     * Calls to moveEnemy left before an inactive enemy respawns; set on death in
     * checkEnemyCollision.
     */
    private int ressurectionCountDown;
    /**
     * One slot per platform index; nonzero means checkUnique has already claimed that platform.
     */
    private static int[] usedPlatforms;

    private int phase;

    private static final int HORIZONTAL_DIRECTION_LEFT = -1;
    private static final int HORIZONTAL_DIRECTION_RIGHT = 1;

    private static final int VERTICAL_DIRECTION_UP = -1;
    private static final int VERTICAL_DIRECTION_DOWN = 1;

    private int xPrev;
    /**
     * World-space y limits that a multi-platform enemy's bottom edge is compared against when it
     * changes platform.
     */
    private static int topPlatformY;
    private static int bottomPlatformY;
    public Sprite enemySprite;
    private int spriteIndex;

    /**
     * Nonzero stops every enemy from moving or animating, makes it blink when drawn, and makes
     * contact kill it instead of costing energy.
     */
    public static int freezeCount;

    public Enemy(GameMain gameMain) {
        // Only the first instance computes the bounds and allocates usedPlatforms; later instances
        // only replace the reference, so the bounds keep the first GameMain's sizes.
        if (gameMainRef == null) {        
            gameMainRef = gameMain;
            if (gameMainRef.BUILD_SCREEN_WIDTH == 128) {
                topPlatformY = -gameMainRef.platformQuantity * gameMainRef.spaceBetweenPlatform + (gameMainRef.deviceScreenHeight - (gameMainRef.spaceBetweenPlatform + gameMainRef.platformHeight));
                bottomPlatformY = gameMainRef.deviceScreenHeight - (gameMainRef.platformHeight + gameMainRef.spaceBetweenPlatform);
            } else if (gameMainRef.BUILD_SCREEN_WIDTH == 320 && gameMainRef.BUILD_SCREEN_HEIGHT == 240) {
                topPlatformY = -gameMainRef.platformQuantity * gameMainRef.spaceBetweenPlatform + (gameMainRef.deviceScreenHeight - (gameMainRef.spaceBetweenPlatform + gameMainRef.platformHeight));
                bottomPlatformY = gameMainRef.deviceScreenHeight - (gameMainRef.platformHeight + gameMainRef.spaceBetweenPlatform);
            } else if (gameMainRef.BUILD_SCREEN_WIDTH == 640 && gameMainRef.BUILD_SCREEN_HEIGHT == 480) {
                topPlatformY = -gameMainRef.platformQuantity * gameMainRef.spaceBetweenPlatform + (gameMainRef.deviceScreenHeight - (gameMainRef.spaceBetweenPlatform + gameMainRef.platformHeight));
                bottomPlatformY = gameMainRef.deviceScreenHeight - (gameMainRef.platformHeight + gameMainRef.spaceBetweenPlatform);
            } else {
                // Other build sizes leave two platform spacings at the bottom instead of one,
                // which moves both bounds up by one spacing.
                topPlatformY = -gameMainRef.platformQuantity * gameMainRef.spaceBetweenPlatform + (gameMainRef.deviceScreenHeight - ((gameMainRef.spaceBetweenPlatform*2) + gameMainRef.platformHeight));
                bottomPlatformY = gameMainRef.deviceScreenHeight - (gameMainRef.platformHeight + (gameMainRef.spaceBetweenPlatform*2));
            }
            usedPlatforms = new int[gameMainRef.platformQuantity];

        } else {
            gameMainRef = gameMain;
        }
    }

    public void enemyInit() {
       
        int r = 0;
        // The bound drops from 499 to 200 on levels whose number mod 5 is 0 or 1, so the hundreds
        // quotient r covers fewer sprite choices there. Only the 499 bound can yield r == 4, which
        // flying enemies need. For example, level 6 gives 6 % 5 = 1 and the bound 200.
        r = Core.getInstance().randomizator(499 - (gameMainRef.currentLevel % 5 < 2 ? 299 : 0)) / 100;
        // Enemy sprites start at index 8 of mainSprites; the index is kept so loadState can
        // recover the sprite.
        spriteIndex = r + 8;
        enemySprite = gameMainRef.mainSprites[spriteIndex];
        // A draw above 900 out of 1000, about one in ten, gives a one-platform enemy.
        enemyType = (Core.getInstance().randomizator(1000) > 900 ? ENEMY_TYPE_ONLY_ONE_PLATFORM : ENEMY_TYPE_MULTI_PLATFORM);
        // chance of a flying monster grows with the level within each set of ten
        if (r == 4 && enemyType==ENEMY_TYPE_MULTI_PLATFORM) {
            // The threshold is (level % 10) * 100: level 13 gives 300, about a 30% chance, and
            // levels ending in 0 give a threshold of 0.
            if (Core.getInstance().randomizator(1000) < ((gameMainRef.currentLevel%10)*100)) {
                enemyType=ENEMY_TYPE_FLYING;
            }
        }
        phase = 0;
        isActive = true;
        switch (enemyType) {
            // No break: multi-platform enemies pick a vertical direction and then fall through to
            // share the placement and speed setup below.
            case ENEMY_TYPE_MULTI_PLATFORM:
                directionVertical = (Core.getInstance().randomizator(100) > 50 ? VERTICAL_DIRECTION_DOWN : VERTICAL_DIRECTION_UP);
            case ENEMY_TYPE_ONLY_ONE_PLATFORM:
                // Starts with only one pixel column showing at the right or the left screen edge.
                xPos = (Core.getInstance().randomizator(100) > 50 ? gameMainRef.deviceScreenWidth -1: -enemySprite.frameWidth + 1);
                // Retry budget: after platformQuantity + 1 failed claims the loop stops and keeps
                // the last, already claimed platform.
                int i = gameMainRef.platformQuantity;
                int platformIndex = 0;

                while (true) {
                    // The +2 skips indices 0 and 1, the two lowest platforms.
                    platformIndex = (Core.getInstance().randomizator((gameMainRef.platformQuantity - 2) * 1000) / 1000) + 2;
                    // Puts the sprite's bottom on top of platform platformIndex, counted up from
                    // the screen bottom one spacing per index.
                    yPos = gameMainRef.deviceScreenHeight - gameMainRef.spaceBetweenPlatform - enemySprite.frameHeight - (gameMainRef.spaceBetweenPlatform * platformIndex) - gameMainRef.platformHeight;
                    // checkUnique also claims the platform when it is free, so a success needs no
                    // further step.
                    if (checkUnique(platformIndex)) {
                        break;
                    }
                    if (i-- <= 0) {
                        break;
                    }
                }
                
                directionHorizontal = (Core.getInstance().randomizator(999) <= 500 ? HORIZONTAL_DIRECTION_RIGHT : HORIZONTAL_DIRECTION_LEFT);

                // Speed grows within each set of ten levels.
                int l = gameMainRef.currentLevel % 10;

                if (gameMainRef.deviceScreenWidth <= 128) {
                    // d is at least 2; on the narrowest screens level 9 gives d = 9 / 3 = 3, while
                    // the next branches use l / 2, so level 9 gives 4 there.
                    int d = (l / 3 < 2 ? 2 : l / 3);
                    stepX = Core.getInstance().randomizator(d) + 1;
                } else if (gameMainRef.deviceScreenWidth <= 176) {
                    int d = (l / 2 < 2 ? 2 : l / 2);
                    stepX = Core.getInstance().randomizator(d) + 1;
                } else if (gameMainRef.deviceScreenWidth <= 240) {
                    int d = (l / 2 < 2 ? 2 : l / 2);
                    stepX = Core.getInstance().randomizator(d) + 2;
                } else if (gameMainRef.deviceScreenWidth <= 320) {
                   // Always true inside this branch, so screens 241 to 320 wide always get a base
                   // step of 3.
                   if (gameMainRef.deviceScreenWidth <= 400) {
                        int d = (l / 2 < 2 ? 2 : l / 2);
                        stepX = Core.getInstance().randomizator(d) + 3;
                    }                    
                } else if (gameMainRef.deviceScreenWidth >= 360 && gameMainRef.deviceScreenHeight <= 640
                        && (gameMainRef.deviceScreenWidth < 640 || gameMainRef.deviceScreenHeight > 480)) {
                    // Larger screens take the speed range from offsetX, less a constant reduced by
                    // currentArea, so later areas get a wider range, and d is added as a floor. A
                    // 640x480 screen misses this branch because neither width < 640 nor height >
                    // 480 holds, so it reaches the VGA branch.
                    int d = 3;
                   
                    stepX = Core.getInstance().randomizator(gameMainRef.offsetX -(12 - gameMainRef.currentArea) - d) + d;
                } else if (gameMainRef.deviceScreenWidth >= 1000 && gameMainRef.deviceScreenHeight >= 1700) {
                    int d = 6;
                   
                    stepX = Core.getInstance().randomizator(gameMainRef.offsetX -(20 - gameMainRef.currentArea) - d) + d;
                } else if (gameMainRef.deviceScreenWidth >= 700 && gameMainRef.deviceScreenHeight >= 1000) {
                    int d = 5;
                  
                    stepX = Core.getInstance().randomizator(gameMainRef.offsetX -(14 - gameMainRef.currentArea) - d) + d;
                } else if (gameMainRef.deviceScreenWidth >= 480 && gameMainRef.deviceScreenHeight >= 800) {
                    int d = 4;
                    
                    stepX = Core.getInstance().randomizator(gameMainRef.offsetX -(13 - gameMainRef.currentArea) - d) + d ;
                } else if (gameMainRef.deviceScreenWidth >= 640  && gameMainRef.deviceScreenHeight <= 480) {// VGA
                    int d = 4;
                   
                    stepX = Core.getInstance().randomizator(gameMainRef.offsetX -(14 - gameMainRef.currentArea) - d) + d ;
                }

                break;
            case ENEMY_TYPE_FLYING:
                // flyPointer picks a start among the 629 table entries that the path cycles
                // through. flyX and flyY are small multipliers drawn independently, so the two
                // axes step through their tables at different rates.
                flyPointer = Core.getInstance().randomizator(629);
                flyX = (Core.getInstance().randomizator(400) / 100) + 1;
                flyY = (Core.getInstance().randomizator(300) / 100) + 1;
                break;
        }

    }

    public void moveEnemy() {
        if (!isActive) {
            // Post-decrement: a countdown of 3 returns on three calls and respawns on the fourth,
            // which also moves the fresh enemy in that same call.
            if (ressurectionCountDown-- > 0) {
                return;
            }
            enemyInit();
        }
        // While frozen the enemy neither moves nor animates.
        if (freezeCount == 0) {
            switch (enemyType) {
                case ENEMY_TYPE_ONLY_ONE_PLATFORM:
                    xPos += directionHorizontal * stepX;
                    // Reverses once an edge is crossed; the overshoot is not clamped and is undone
                    // by the next step.
                    if ((directionHorizontal == HORIZONTAL_DIRECTION_LEFT && xPos < 0)
                            || (directionHorizontal == HORIZONTAL_DIRECTION_RIGHT && xPos > gameMainRef.deviceScreenWidth - enemySprite.frameWidth)) {
                        directionHorizontal = (directionHorizontal == HORIZONTAL_DIRECTION_LEFT ? HORIZONTAL_DIRECTION_RIGHT : HORIZONTAL_DIRECTION_LEFT);
                    }
                    break;

                case ENEMY_TYPE_MULTI_PLATFORM:
                    xPos += directionHorizontal * stepX;
                    // Only when fully off screen does it shift one platform spacing up or down and
                    // turn back, so it re-enters on another platform.
                    if (xPos < (-enemySprite.frameWidth) || xPos > gameMainRef.deviceScreenWidth) {
                        yPos += directionVertical * gameMainRef.spaceBetweenPlatform;
                        // Exact equality works because yPos changes by whole spacings. Reaching a
                        // bound sends it at random to one spacing inside the top or bottom bound,
                        // and directionVertical keeps its value.
                        if ((yPos + enemySprite.frameHeight) == topPlatformY || (yPos + enemySprite.frameHeight) == bottomPlatformY) {
                            yPos = (Core.getInstance().randomizator(1000) > 500 ? topPlatformY + (gameMainRef.spaceBetweenPlatform - enemySprite.frameHeight) : bottomPlatformY - gameMainRef.spaceBetweenPlatform - enemySprite.frameHeight);
                        }
                        directionHorizontal = (directionHorizontal == HORIZONTAL_DIRECTION_LEFT ? HORIZONTAL_DIRECTION_RIGHT : HORIZONTAL_DIRECTION_LEFT);
                    }
                    break;

                case ENEMY_TYPE_FLYING:
                    flyPointer++;
                    // Wraps at 629 to stay inside the tables.
                    if (flyPointer >= 629) {
                        flyPointer = 0;
                    }
                    // The previous x is kept only to derive the facing below.
                    xPrev = xPos;

                    if (gameMainRef.deviceScreenWidth <= 128) {
                        // Entries are scaled as percentages of half the usable width and added to
                        // that half, which centres the path; the margins and y offsets differ per
                        // screen class.
                        xPos = ((gameMainRef.resArrayMapping[1][(flyX * flyPointer) % 629] * ((gameMainRef.deviceScreenWidth - 22) / 2)) / 100) + ((gameMainRef.deviceScreenWidth - 22) / 2);
                        yPos = ((gameMainRef.resArrayMapping[0][(flyY * flyPointer) % 629] * 240) / 100) - (345 - gameMainRef.deviceScreenHeight - 22);
                   } else if (gameMainRef.deviceScreenWidth <= 176) {
                        xPos = ((gameMainRef.resArrayMapping[1][(flyX * flyPointer) % 629] * ((gameMainRef.deviceScreenWidth - 22) / 2)) / 100) + ((gameMainRef.deviceScreenWidth - 22) / 2);
                        yPos = ((gameMainRef.resArrayMapping[0][(flyY * flyPointer) % 629] * 240) / 100) - (345 - gameMainRef.deviceScreenHeight - 22);
                    } else if (gameMainRef.deviceScreenWidth <= 320) {
                        xPos = ((gameMainRef.resArrayMapping[1][(flyX * flyPointer) % 629] * ((gameMainRef.deviceScreenWidth - 30) / 2)) / 100) + ((gameMainRef.deviceScreenWidth - 30) / 2);
                        yPos = ((gameMainRef.resArrayMapping[0][(flyY * flyPointer) % 629] * 360) / 100) - (530 - gameMainRef.deviceScreenHeight - 36);
                    } else if (gameMainRef.deviceScreenWidth <= 800) {
                        xPos = ((gameMainRef.resArrayMapping[1][(flyX * flyPointer) % 629] * ((gameMainRef.deviceScreenWidth - 60) / 2)) / 100) + ((gameMainRef.deviceScreenWidth - 60) / 2);
                        yPos = ((gameMainRef.resArrayMapping[0][(flyY * flyPointer) % 629] * 720) / 100) - (1050 - gameMainRef.deviceScreenHeight - 70);
                    } else if (gameMainRef.deviceScreenWidth <= 1200) {
                        xPos = ((gameMainRef.resArrayMapping[1][(flyX * flyPointer) % 629] * ((gameMainRef.deviceScreenWidth - 60) / 2)) / 100) + ((gameMainRef.deviceScreenWidth - 60) / 2);
                        yPos = ((gameMainRef.resArrayMapping[0][(flyY * flyPointer) % 629] * 1440) / 100) - (2100 - gameMainRef.deviceScreenHeight - 90);
                    }
                    // Facing follows the actual change in x and keeps its value when x did not
                    // move.
                    if (xPrev != xPos) {
                        directionHorizontal = (xPrev < xPos ? HORIZONTAL_DIRECTION_RIGHT : HORIZONTAL_DIRECTION_LEFT);
                    }
                    break;
            }
            // Advances the animation phase, which is saved with the state.
            phase = enemySprite.animSpriteMulti(1, phase);
        }
    }
    /**
     * Runs once per call. While the boxes overlap and nothing kills the enemy, energy drops on
     * every call.
     */
    public void checkEnemyCollision() {
        if (isActive) {
            //checking collision 
            int enemyTop = yPos - gameMainRef.relativePlatformY;
            int enemyBottom = yPos + enemySprite.frameHeight - gameMainRef.relativePlatformY;
            // The player's box runs from onScreenPosY + platformHeight down to onScreenPosY +
            // characterHeight in screen space. The enemy's edges are converted from world space by
            // subtracting relativePlatformY.
            int playerTop = gameMainRef.onScreenPosY + gameMainRef.platformHeight;
            int playerBottom = gameMainRef.onScreenPosY + gameMainRef.characterHeight;
            // Strict overlap on both axes, so boxes whose edges only touch do not collide.
            if ((enemyTop < playerBottom)
                    && (enemyBottom > playerTop)
                    && (xPos < (gameMainRef.posX + gameMainRef.characterWidth))
                    && ((xPos + enemySprite.frameWidth) > gameMainRef.posX)) {
                // frozen enemies, or ones landed on from above while falling, are destroyed
                if (freezeCount != 0 || (gameMainRef.jumpState == 2
                        && ((gameMainRef.onScreenPosY + gameMainRef.characterHeight) < 
                                (yPos + (enemySprite.frameHeight/2) - gameMainRef.relativePlatformY)))) {
                    // Death brings a splinter particle, score, floating score text, a possible
                    // bonus, a respawn timer and a sound.
                    isActive = false;
                    gameMainRef.funcRef.addParticle(GameMainFunc.PRTCL_TYPE_CUSTOM_SPLINTER, 0, xPos, yPos - gameMainRef.relativePlatformY, 0, 0, 0, spriteIndex, 0, 0);
                    int slotId = 0, scoreAmount = 100;
                    if (enemyType == ENEMY_TYPE_FLYING) {
                        scoreAmount = 1000;
                    }
                    gameMainRef.funcRef.addScore(scoreAmount);

                    // The score text goes into a free text slot whose id is packed into the
                    // particle's argument below.
                    slotId = gameMainRef.funcRef.setValueForFreeTextSlot(new StringBuffer("" + scoreAmount));
                    // Rises from the enemy's centre; the centre expressions reduce to xPos +
                    // frameWidth / 2 and yPos + frameHeight / 2.
                    gameMainRef.funcRef.addParticle(GameMainFunc.PRTCL_TYPE_LINEAR, 35,
                            (xPos + ((xPos + enemySprite.frameWidth) - xPos) / 2),
                            (yPos + ((yPos + enemySprite.frameHeight) - yPos) / 2) - gameMainRef.relativePlatformY, 0,
                            -(gameMainRef.mainSprites[72].frameHeight / 2), 0, 0x480000 | slotId, 15, 0);
                    // The bonus threshold rises by 10 per level: level 20 needs a draw above 300,
                    // so higher levels drop fewer bonuses.
                    if (Core.getInstance().randomizator(1000) > 100+(gameMainRef.currentLevel*10)) {///main bonus appear probability
                        int r = Core.getInstance().randomizator(1000);
                        // About 70% of drops are bonus 16 or 17 and the rest 14 or 15, with each
                        // pair split evenly.
                        if (r > 300) {
                            r= (Core.getInstance().randomizator(1000) > 500 ? 16 : 17);
                        } else {
                            r= (Core.getInstance().randomizator(1000) > 500 ? 14 : 15);
                        }
                        gameMainRef.addBonus(r);
                    }
                    // The respawn delay counts moveEnemy calls: area 1 gives (1 + 5) * 15 = 90.
                    ressurectionCountDown = (gameMainRef.currentArea + 5) * 15;
                    gameMainRef.soundRef.playSound(6, 1);
                } else {
                    if (freezeCount == 0) {
                        // Energy is taken on every call that finds contact, not once per touch.
                        gameMainRef.energy--;
                        gameMainRef.soundRef.playSound(5, 1);
                    }
                }
            }
        }
    }

    /**
     * Test-and-set: returns true and claims pId when it is free, false when it is already claimed.
     * Claims last until resetUsedPlatforms, even after the enemy dies, and pId must be below
     * platformQuantity.
     */
    public static boolean checkUnique(int pId) {
        boolean isFree = true;
        if (usedPlatforms[pId] != 0) {
            isFree = false;
        } else {
            usedPlatforms[pId] = 1;
        }
        return isFree;
    }

    /**
     * Clears every claim so later placements can use any platform again.
     */
    public static void resetUsedPlatforms() {
        for (int i = 0; i < usedPlatforms.length; i++) {
            usedPlatforms[i] = 0;
        }
    }

    public void drawEnemy() {
        if (isActive) {
            // While frozen the enemy blinks: it is drawn only when freezeCount mod 5 is 3 or 4,
            // two values in five.
            if (freezeCount==0 || (freezeCount%5)>2) {
                // Flag 1 mirrors the sprite when it faces left; y is converted to screen space.
                enemySprite.drawPhaseByDirection(GameMain.getInstance().canvasGraphics, xPos, yPos - gameMainRef.relativePlatformY, phase, (directionHorizontal==HORIZONTAL_DIRECTION_LEFT?1:0), -1);
            }
        }
    }

    /**
     * Writes 14 fields of 4 bytes each, 56 bytes, and returns the position after them; loadState
     * must read them in the same order.
     */
    public int saveState(byte[] buffer, int position) {
        position = gameMainRef.coreRef.setNumber(buffer, position, (isActive ? 1L : 0L), 4);
        position = gameMainRef.coreRef.setNumber(buffer, position, xPos, 4);
        position = gameMainRef.coreRef.setNumber(buffer, position, yPos, 4);
        position = gameMainRef.coreRef.setNumber(buffer, position, ressurectionCountDown, 4);
        position = gameMainRef.coreRef.setNumber(buffer, position, directionHorizontal, 4);
        position = gameMainRef.coreRef.setNumber(buffer, position, directionVertical, 4);
        position = gameMainRef.coreRef.setNumber(buffer, position, stepX, 4);
        position = gameMainRef.coreRef.setNumber(buffer, position, enemyType, 4);
        position = gameMainRef.coreRef.setNumber(buffer, position, flyPointer, 4);
        position = gameMainRef.coreRef.setNumber(buffer, position, flyX, 4);
        position = gameMainRef.coreRef.setNumber(buffer, position, flyY, 4);
        position = gameMainRef.coreRef.setNumber(buffer, position, phase, 4);
        position = gameMainRef.coreRef.setNumber(buffer, position, xPrev, 4);
        position = gameMainRef.coreRef.setNumber(buffer, position, spriteIndex, 4);
        return position;
    }

    public int loadState(byte[] buffer, int position) {
        // Any stored value other than 1 loads as inactive.
        isActive = gameMainRef.coreRef.getNumber(buffer, position, 4) == 1;
        position += 4;
        xPos = gameMainRef.coreRef.getNumber(buffer, position, 4);
        position += 4;
        yPos = gameMainRef.coreRef.getNumber(buffer, position, 4);
        position += 4;
        ressurectionCountDown = gameMainRef.coreRef.getNumber(buffer, position, 4);
        position += 4;
        directionHorizontal = gameMainRef.coreRef.getNumber(buffer, position, 4);
        position += 4;
        directionVertical = gameMainRef.coreRef.getNumber(buffer, position, 4);
        position += 4;
        stepX = gameMainRef.coreRef.getNumber(buffer, position, 4);
        position += 4;
        enemyType = gameMainRef.coreRef.getNumber(buffer, position, 4);
        position += 4;
        flyPointer = gameMainRef.coreRef.getNumber(buffer, position, 4);
        position += 4;
        flyX = gameMainRef.coreRef.getNumber(buffer, position, 4);
        position += 4;
        flyY = gameMainRef.coreRef.getNumber(buffer, position, 4);
        position += 4;
        phase = gameMainRef.coreRef.getNumber(buffer, position, 4);
        position += 4;
        xPrev = gameMainRef.coreRef.getNumber(buffer, position, 4);
        position += 4;
        spriteIndex = gameMainRef.coreRef.getNumber(buffer, position, 4);
        // The sprite reference is not stored; it is rebuilt from the saved index.
        enemySprite = gameMainRef.mainSprites[spriteIndex ];
        position += 4;
        return position;
    }
}
