/*
 * Models one collectible bonus: bonusInit picks its kind and places it above a randomly chosen
 * platform, checkBonusCollision tests each frame for overlap with the character and applies the
 * bonus, drawBonus animates and draws it, and saveState and loadState move its eight fields in and
 * out of a byte array. All instances share the static gameMainRef and jumpArray, so an instance
 * must be constructed before bonusInit is called on it.
 */
package com.mellato;

import com.mellato.core.Core;
import com.mellato.core.Sprite;
import com.mellato.core.Wrappers.TrantorGraphics;

public class Items {
	private static GameMain gameMainRef;
	public boolean isActive;
	public int itemType;
	public int xPos;
	public int yPos;
	public int bottomEdge;
	public int rightEdge;
	public int phase;
	private int jumpPointer;
	private static int[] jumpArray = {0, -2, -4, -5, -4, -2};

	public Items(GameMain gameMain) {
		// Animation array if needed. Screen dependable
		if (gameMainRef == null) {
			// The bounce table is chosen only on the first construction, while gameMainRef is
			// still null. Example: a width of 320 selects the eight-step table that peaks at -10.
			if (GameMain.BUILD_SCREEN_WIDTH < 240) jumpArray = new int[]{0, -2, -4, -5, -4, -2};
			else if (GameMain.BUILD_SCREEN_WIDTH < 360) jumpArray = new int[]{0, -4, -7, -9, -10, -9, -7, -4};
			else if (GameMain.BUILD_SCREEN_WIDTH <= 800) jumpArray = new int[]{0, -8, -14, -18, -20, -18, -14, -8};
			else if (GameMain.BUILD_SCREEN_WIDTH <= 1300) jumpArray = new int[]{0, -16, -28, -36, -40, -36, -28, -16};
			else jumpArray = new int[]{0, -4, -7, -9, -10, -9, -7, -4}; // Strange screen size.
		}
		gameMainRef = gameMain;
	}
	
	public void bonusInit(int bonusType) {
		itemType = bonusType;
		isActive = true;
		if (itemType == 16) {
			// Type 16 starts its bounce and its frame at random points so that several copies do
			// not move in step.
			jumpPointer = Core.getInstance().randomizator(jumpArray.length);
			// Random animation phase initialization.
			phase = Core.getInstance().randomizator(gameMainRef.mainSprites[itemType].getLastFrameIndex());
		}
		// Random initialization if the item is not a yellow dot
		if (itemType != 18) {
			// Type 18 skips this block and keeps whatever xPos and yPos already hold.
			if (itemType != 16) {
				phase = 0;
			}
			xPos = Core.getInstance().randomizator(gameMainRef.deviceScreenWidth - gameMainRef.mainSprites[itemType].frameWidth);
			// Scaling by 1000 and dividing back yields a platform index offset by 2. Example: with
			// platformQuantity 6, a draw of 2500 gives 2500/1000+2 = 4.
			int platNum = Core.getInstance().randomizator((gameMainRef.platformQuantity - 2) * 1000) / 1000 + 2;
			// Goes up from the screen bottom by one spacing, the item height, platNum further
			// spacings and one platform height.
			yPos = gameMainRef.deviceScreenHeight - gameMainRef.spaceBetweenPlatform - gameMainRef.mainSprites[itemType].frameHeight - (gameMainRef.spaceBetweenPlatform * platNum) - gameMainRef.platformHeight;
		}
		// Edges are cached so the collision test need not read the sprite again.
		bottomEdge = yPos + gameMainRef.mainSprites[itemType].frameHeight;
		rightEdge = xPos + gameMainRef.mainSprites[itemType].frameWidth;
	}
	
	public void checkBonusCollision() {
		if (isActive) {
			// World y values are moved to screen space by subtracting relativePlatformY. The
			// item's bottom must lie below a quarter of the character's height (characterHeight 40
			// gives 10).
			if ((yPos - gameMainRef.relativePlatformY < gameMainRef.onScreenPosY + gameMainRef.characterHeight)
				&& (bottomEdge - gameMainRef.relativePlatformY > gameMainRef.onScreenPosY + (gameMainRef.characterHeight >> 2))
				&& (xPos < gameMainRef.posX + gameMainRef.characterWidth)
				&& (rightEdge > gameMainRef.posX)) {
				// Cleared at once, so each item is collected only once.
				isActive = false;
				int bonusParticleCenterX = xPos + ((rightEdge - xPos) / 2);
				int bonusParticleCenterY = yPos + ((bottomEdge - yPos) / 2) - gameMainRef.relativePlatformY;
				// This is for points collision
				int addPoints = 0;
				// Types 14 and 15 give no points, so they show no score particle.
				switch (itemType) {
					case 18:
						addPoints = 10;
						gameMainRef.yellowDotToComplete--;
						break;
					case 17:
						addPoints = 250;
						break;
					case 16:
						addPoints = 100;
						break;
					case 15:
						gameMainRef.energy = 80;
						break;
					case 14:
						Enemy.freezeCount = 250;
						break;
				}
				if (addPoints != 0) {
					gameMainRef.funcRef.addScore(addPoints);
					int slotNumber = gameMainRef.funcRef.setValueForFreeTextSlot(new StringBuffer(String.valueOf(addPoints)));
					// The score text rises faster for other items (sprite 72 height /3) than for
					// dots (/4).
					gameMainRef.funcRef.addParticle(GameMainFunc.PRTCL_TYPE_LINEAR, 35, bonusParticleCenterX, bonusParticleCenterY, 0, -(gameMainRef.mainSprites[72].frameHeight / (itemType == 18 ? 4 : 3)), 0, slotNumber | 0x480000, itemType == 18 ? 7 : 10, 0);
				}
				// The sound plays for every pickup, including types 14 and 15.
				gameMainRef.soundRef.playSound(itemType == 18 ? 8 : 7, 1);
			}
		}
	}
	
	public void drawBonus() {
		if (isActive) {
			// Type 16 keeps the frame set in bonusInit and only bobs through jumpArray, wrapping
			// to its first step.
			if (itemType != 16) {
				phase = gameMainRef.mainSprites[itemType].animSpriteMulti(phase, 1);
			} else {
				jumpPointer++;
				if (jumpPointer == jumpArray.length) {
					jumpPointer = 0;
				}
			}
			gameMainRef.mainSprites[itemType]
				.drawPhase(gameMainRef.canvasGraphics, xPos, yPos - gameMainRef.relativePlatformY + (itemType == 16 ? jumpArray[jumpPointer] : 0), phase, 1);
		}
	}
	/**
	 * Writes eight 4-byte values, and loadState must read them back in this exact order.
	 */
	public int saveState(byte[] _array, int position) {
		position = gameMainRef.coreRef.setNumber(_array, position, isActive ? 1L : 0L, 4);
		position = gameMainRef.coreRef.setNumber(_array, position, xPos, 4);
		position = gameMainRef.coreRef.setNumber(_array, position, yPos, 4);
		position = gameMainRef.coreRef.setNumber(_array, position, bottomEdge, 4);
		position = gameMainRef.coreRef.setNumber(_array, position, rightEdge, 4);
		position = gameMainRef.coreRef.setNumber(_array, position, itemType, 4);
		position = gameMainRef.coreRef.setNumber(_array, position, phase, 4);
		position = gameMainRef.coreRef.setNumber(_array, position, jumpPointer, 4);
		return position;
	}
	public int loadState(byte[] _array, int position) {
		// Any stored value other than 1 reads as inactive.
		isActive = gameMainRef.coreRef.getNumber(_array, position, 4) == 1 ? true : false;
		position += 4;
		xPos = gameMainRef.coreRef.getNumber(_array, position, 4);
		position += 4;
		yPos = gameMainRef.coreRef.getNumber(_array, position, 4);
		position += 4;
		bottomEdge = gameMainRef.coreRef.getNumber(_array, position, 4);
		position += 4;
		rightEdge = gameMainRef.coreRef.getNumber(_array, position, 4);
		position += 4;
		itemType = gameMainRef.coreRef.getNumber(_array, position, 4);
		position += 4;
		phase = gameMainRef.coreRef.getNumber(_array, position, 4);
		position += 4;
		jumpPointer = gameMainRef.coreRef.getNumber(_array, position, 4);
		position += 4;
		return position;
	}
}
