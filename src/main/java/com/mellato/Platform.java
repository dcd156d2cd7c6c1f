/*
 * Models one horizontal floor strip with a gap in it: it picks the gap's size and motion for each
 * platform type, moves the gap on each moveHole call and draws the strip around it. initPlatform
 * sets the gap up. moveHole advances it, and for moving platforms it calls initHole again whenever
 * holeDirection is back at the need-init value. drawPlatform scrolls the texture and paints
 * clipped pieces beside the gap. saveState and loadState write and read the same fields in the
 * same order. gameMainRef, animSectionWidth and currentPlatformPhase are static, so the latest
 * constructor or initialization call sets them for every platform.
 */
package com.mellato;

import com.mellato.core.Core;
import com.mellato.core.Sprite;

public class Platform {

	/**
	 * Direction values are kept in holeDirection. NEED_INIT tells moveHole to roll a new moving
	 * gap, and it also makes drawPlatform draw the strip with no gap.
	 */
	private static final int HORIZONTAL_DIRECTION_NEED_INIT = 0;

	private static final int HORIZONTAL_DIRECTION_LEFT = -1;

	private static final int HORIZONTAL_DIRECTION_RIGHT = 1;

	private static final int HORIZONTAL_DIRECTION_STILL = 2;

	public static final int PLATFORM_TYPE_STATIC = 0;

	public static final int PLATFORM_TYPE_MOVING = 1;

	public static final int PLATFORM_TYPE_SIN_MOVING = 2;

	public static final int PLATFORM_TYPE_SIN_WIDTH = 3;

	public static final int PLATFORM_TYPE_EMPTY = -1;
		
	/**
	 * Screen x of the gap's left edge. drawPlatform clips the strip on either side of
	 * holeX..holeX+holeWidth.
	 */
	public int holeX;
	
	public int holeDirection;
	
	/**
	 * Pixels the gap travels per moveHole call, used only by moving platforms.
	 */
	public int stepX;

	/**
	 * Not used by the logic here; it is only saved and restored.
	 */
	public int platformY;
	
	public boolean holeIsClosed;
	/**
	 * Counted down once per moveHole call; when it reaches zero, holeIsClosed is cleared.
	 */
	public int holeIsClosedCountDown;

	
	public boolean isBottomPlatform;
	
	public int platformType;
	
	public int holeWidth;
	
	/**
	 * 0 scrolls the texture forward and 1 scrolls it backward in drawPlatform.
	 */
	public int platformAnimDirection;
	
	/**
	 * Static, so all platforms draw with the sprite phase set by the most recent initialization or
	 * load.
	 */
	public static int currentPlatformPhase;
	
	public int animRelativeX;
	
	private static int animSectionWidth;
	
	public static GameMain gameMainRef;
	
	/**
	 * Index into the first lookup table row. The sin-type platforms step it up and down to drive
	 * the gap's offset or width.
	 */
	public int sinPointer;
	/**
	 * Previous signed offset (sin moving) or signed width (sin width), used to decide when to turn
	 * back.
	 */
	public int prevPosX;

	/**
	 * For sin-width platforms, holeWidthSave is the pointer threshold for turning back and
	 * holeXSave is the fixed gap centre.
	 */
	public int holeWidthSave;
	public int holeXSave;

	public Platform(GameMain gameMain) {
		// gameMainRef is static, so only the first Platform ever constructed gets a random
		// animation direction here; the others start at 0 until moveHole re-rolls it.
		if (gameMainRef==null) {
			platformAnimDirection =  Core.getInstance().randomizator ( 10000 )>5000 ? 1 : 0;
		}
		gameMainRef = gameMain;
		// Screen widths above 1300 match no branch and leave animSectionWidth unchanged.
		if (GameMain.BUILD_SCREEN_WIDTH<=176) {
			animSectionWidth = 12;
		} else
		if (GameMain.BUILD_SCREEN_WIDTH<=320) {
			animSectionWidth = 36; 
		} else
		if (GameMain.BUILD_SCREEN_WIDTH<=360) {
			animSectionWidth = 72;
		} else
		if (GameMain.BUILD_SCREEN_WIDTH<=480) {
			animSectionWidth = 72;
		} else		
		if (GameMain.BUILD_SCREEN_WIDTH<=800) {
			animSectionWidth = 72; 
		} else	
		if (GameMain.BUILD_SCREEN_WIDTH<=1300) {
			animSectionWidth = 144; 
		}
				
	}

	public void initPlatform(int platformType) {
		
		// The bottom platform keeps its state and is never re-rolled.
		if (isBottomPlatform)
			return;
		// Генератор платформ
		this.platformType = platformType;

		if (this.platformType==PLATFORM_TYPE_MOVING) {
			holeDirection = HORIZONTAL_DIRECTION_NEED_INIT ;
			initHole();
		} else
		if (this.platformType==PLATFORM_TYPE_SIN_MOVING) {
			if (GameMain.BUILD_SCREEN_WIDTH<=176) {
				holeWidth = 30 + Core.getInstance().randomizator ( 30 );
			} else
			if (GameMain.BUILD_SCREEN_WIDTH<=320) {
				holeWidth = 60 + Core.getInstance().randomizator ( 60 );
			} else
			if (GameMain.BUILD_SCREEN_WIDTH<=360) {
				holeWidth = 120 + Core.getInstance().randomizator ( 120 );
			} else
			if (GameMain.BUILD_SCREEN_WIDTH<=480) {
				holeWidth = 120 + Core.getInstance().randomizator ( 120 );
			} else
			if (GameMain.BUILD_SCREEN_WIDTH<=640) {
				holeWidth = 120 + Core.getInstance().randomizator ( 120 );
			} else
			if (GameMain.BUILD_SCREEN_WIDTH<=800) {
				holeWidth = 120 + Core.getInstance().randomizator ( 120 );
			} else
			if (GameMain.BUILD_SCREEN_WIDTH<=1300) {
				holeWidth = 240 + Core.getInstance().randomizator ( 240 );
			}
			// Start the pointer somewhere in half of the free width. For example, a screen 480
			// wide with a 150 gap gives |(480-150-25)/2| = 152.
			sinPointer = Core.getInstance().randomizator( Math.abs( (gameMainRef.deviceScreenWidth-holeWidth-holeWidth/6)/2 ) );
			
			// The call to moveHole right away sets holeX from the new pointer before the first
			// draw.
			holeDirection = HORIZONTAL_DIRECTION_RIGHT ;
			moveHole();
			
		} else {

			currentPlatformPhase = gameMainRef.currentArea;
			
			animRelativeX = Core.getInstance().randomizator( animSectionWidth );
			
			holeIsClosed = false;
			
			holeDirection = HORIZONTAL_DIRECTION_STILL ;
			
			int holeMinWidth = 36;
			
			if (GameMain.BUILD_SCREEN_WIDTH<=176) {
				holeMinWidth = 36;
			} else
			if (GameMain.BUILD_SCREEN_WIDTH<=320) {
				holeMinWidth = 60;
			} else
			if (GameMain.BUILD_SCREEN_WIDTH<=360) {
				holeMinWidth = 120;
			} else
			if (GameMain.BUILD_SCREEN_WIDTH<=480) {
				holeMinWidth = 120;
			} else
			if (GameMain.BUILD_SCREEN_WIDTH<=640) {
				holeMinWidth = 120;
			} else
			if (GameMain.BUILD_SCREEN_WIDTH<=800) {
				holeMinWidth = 120;
			} else
			if (GameMain.BUILD_SCREEN_WIDTH<=1300) {
				holeMinWidth = 240;
			}
			// Later areas allow wider gaps. For example, with a screen 480 wide and a minimum of
			// 120, area 1 gives 480-120-240 = 120 and area 3 gives 480-120-120 = 240.
			int holeMaxWidth = gameMainRef.deviceScreenWidth-holeMinWidth-gameMainRef.deviceScreenWidth/(gameMainRef.currentArea+1);
			if (holeMaxWidth>gameMainRef.deviceScreenWidth-holeMinWidth)
				holeMaxWidth = (holeMaxWidth/10)*9;	
			holeWidth = holeMinWidth + Core.getInstance().randomizator( holeMaxWidth );
			
			// Leaves about a tenth of the gap width of floor on each side. For example, a gap 200
			// wide starts at 20 + rand(240), so its right edge is at most 459 on a screen 480
			// wide.
			holeX = holeWidth/10 + Core.getInstance().randomizator( gameMainRef.deviceScreenWidth - holeWidth - holeWidth/5 );
			
			// A sin-width gap is half as wide and is re-placed so that its varying width stays
			// around a fixed centre, holeXSave.
			if (this.platformType==PLATFORM_TYPE_SIN_WIDTH) {
				holeWidth = holeWidth/2;
				
				sinPointer = Core.getInstance().randomizator(Math.abs( holeWidth ));
				
				holeDirection = HORIZONTAL_DIRECTION_RIGHT ;
				
				holeWidthSave = holeWidth;
				holeX = holeWidth/2 + Core.getInstance().randomizator( gameMainRef.deviceScreenWidth - holeWidth*2 - holeWidth/5 );
				holeXSave = holeX;
				
				moveHole();
			}

		}

	}
	
	private void initHole() {
		
		currentPlatformPhase = gameMainRef.currentArea;
		
		animRelativeX = Core.getInstance().randomizator( animSectionWidth );
		
		holeIsClosed = false;
		
		int randomHoleUseAnimation = Core.getInstance().randomizator( 10000 );
		// Only draws above 9700 create a moving gap. Otherwise the gap is empty and holeDirection
		// stays need-init, so moveHole rolls again on its next call.
		if (randomHoleUseAnimation>9700) {
			if (GameMain.BUILD_SCREEN_WIDTH<=176) {
				holeWidth = 30 + Core.getInstance().randomizator( 30 );
				stepX = 2 + Core.getInstance().randomizator( gameMainRef.currentArea+1 );
			} else
			if (GameMain.BUILD_SCREEN_WIDTH<=320) {
				holeWidth = 60 + Core.getInstance().randomizator( 50 );
				stepX = 3 + Core.getInstance().randomizator( gameMainRef.currentArea+3 );
			} else
			if (GameMain.BUILD_SCREEN_WIDTH<=360) {
				holeWidth = 120 + Core.getInstance().randomizator( 120 );
				stepX = 5 + Core.getInstance().randomizator( gameMainRef.currentArea+4 );
			} else
			if (GameMain.BUILD_SCREEN_WIDTH<=480) {
				holeWidth = 120 + Core.getInstance().randomizator( 120 );
				stepX = 5 + Core.getInstance().randomizator( gameMainRef.currentArea+6 );
			} else
			if (GameMain.BUILD_SCREEN_WIDTH<=640) {
				holeWidth = 120 + Core.getInstance().randomizator( 120 );
				stepX = 5 + Core.getInstance().randomizator( gameMainRef.currentArea+6 );
			} else
			if (GameMain.BUILD_SCREEN_WIDTH<=800) {
				holeWidth = 120 + Core.getInstance().randomizator( 120 );
				stepX = 5 + Core.getInstance().randomizator( gameMainRef.currentArea+6 );
			} else
			if (GameMain.BUILD_SCREEN_WIDTH<=1300) {
				holeWidth = 240 + Core.getInstance().randomizator( 240 );
				stepX = 10 + Core.getInstance().randomizator( gameMainRef.currentArea+12 );
			}
			
			holeDirection = (Core.getInstance().randomizator ( 1000 ) < 500) ? HORIZONTAL_DIRECTION_LEFT : HORIZONTAL_DIRECTION_RIGHT ;
			// Start just off the side the gap enters from, so it slides in fully from the edge.
			holeX = holeDirection==HORIZONTAL_DIRECTION_LEFT ? gameMainRef.deviceScreenWidth+5 : -(holeWidth+5);
			holeIsClosedCountDown = 0;
		} else {
			holeWidth = 0;
			stepX = 0;
			// A parked, zero-width gap. With need-init still set, drawPlatform draws the full
			// strip.
			holeX = -1000;	
		}
	}

    public void moveHole() {
    	if (isBottomPlatform)
    		return;
    	
    	// While need-init is set, this call only re-rolls the gap. The countdown and position
    	// updates wait until the next call.
    	if (platformType==PLATFORM_TYPE_MOVING && holeDirection==HORIZONTAL_DIRECTION_NEED_INIT) {
    		initHole();
    	} else {
    		
    		if (holeIsClosedCountDown>0) {
    			holeIsClosedCountDown--;
    			if (holeIsClosedCountDown==0) {
    				holeIsClosed = false;
    			}
    		}
    		
    		if (platformType==PLATFORM_TYPE_MOVING) {
	    		holeX = holeDirection==HORIZONTAL_DIRECTION_RIGHT ? holeX+stepX : holeX-stepX;
	    		// Re-roll only once the gap has fully left the far side. For example, a gap 150
	    		// wide moving left is dropped once holeX < -150.
	    		if ((holeDirection==HORIZONTAL_DIRECTION_RIGHT && holeX>=gameMainRef.deviceScreenWidth) || 
	    			(holeDirection==HORIZONTAL_DIRECTION_LEFT && holeX<-holeWidth)
	    			) {
	    			holeX = 1000; 
	    			holeDirection = HORIZONTAL_DIRECTION_NEED_INIT;
	    		}
    		} else 
    		if (platformType == PLATFORM_TYPE_SIN_MOVING) { 
    			// The offset is the pointer times a table value, divided by 1000, so it swings
    			// wider as the pointer grows. Multiplying before dividing keeps precision in
    			// integer math. The table index wraps modulo 629.
    			int holeXRelative = 10*sinPointer*gameMainRef.resArrayMapping[0][(10*sinPointer)%629]/1000; 
	    		
    			if (holeDirection==HORIZONTAL_DIRECTION_RIGHT) {
    				sinPointer++;
    				// Turn back only past half the free width, and only while the offset is
    				// negative and shrinking toward the centre compared with the last step. The
    				// step back of 2 undoes this increment and one more.
    				if (sinPointer>(gameMainRef.deviceScreenWidth - holeWidth - holeWidth/6)/2 && holeXRelative<0 && prevPosX<0 && (Math.abs(holeXRelative)<Math.abs(prevPosX)) ) {
    					holeDirection = HORIZONTAL_DIRECTION_LEFT;
    					sinPointer-=2;
    					holeXRelative = 10*sinPointer*gameMainRef.resArrayMapping[0][(10*sinPointer)%629]/1000; 
    				}	
    			} else {
    				sinPointer--;
    				// Moving left ends when the pointer reaches 0, and the pointer then climbs
    				// again.
    				if (sinPointer==0) {
    					holeDirection = HORIZONTAL_DIRECTION_RIGHT;
    				}
    			}
    			
    			// The gap is centred on the screen, shifted by the computed offset.
    			holeX = (gameMainRef.deviceScreenWidth - holeWidth)/2+holeXRelative;
    			
    			prevPosX = holeXRelative;
    		} else
    		if (platformType == PLATFORM_TYPE_SIN_WIDTH) {
    			// Same table formula as the sin-moving branch, here giving a signed width.
    			holeWidth = sinPointer*10*gameMainRef.resArrayMapping[0][(10*sinPointer)%629]/1000;
    			
    			if (holeDirection==HORIZONTAL_DIRECTION_RIGHT) {
    				sinPointer++;
    				// Turns back once the pointer reaches the saved width, and only while the
    				// signed width is negative and not growing in size.
    				if (sinPointer>=holeWidthSave && (holeWidth<0 && prevPosX<0 && (Math.abs(holeWidth)<=Math.abs(prevPosX)) )) {
	    				holeDirection = HORIZONTAL_DIRECTION_LEFT;
	    				sinPointer-=2;
	    				holeWidth = sinPointer*10*gameMainRef.resArrayMapping[0][(10*sinPointer)%629]/1000; 
	    				
    				}
    				
    			} else {
    				sinPointer--;
    				if (sinPointer==0) {
    					holeDirection = HORIZONTAL_DIRECTION_RIGHT;
    				}
    			}	
    			// The sign is kept in prevPosX for the turn test before the width is made positive
    			// and centred on holeXSave.
    			prevPosX = holeWidth;
    			holeWidth = Math.abs(holeWidth);
    			holeX = holeXSave - holeWidth/2;
    		}
    		
    	}
    	
		// Draws above 9000 re-roll the scroll direction, half the time each way.
		if (Core.getInstance().randomizator ( 10000 )>9000) { 			
			platformAnimDirection = Core.getInstance().randomizator ( 10000 )>5000 ? 1 : 0;
		}
		
	}
    
	public void drawPlatform(int startingY) {
		
		// Each draw moves the texture offset by one within 0..animSectionWidth and wraps at either
		// end. The scroll speed therefore follows the draw rate.
		animRelativeX = platformAnimDirection==0 ? animRelativeX>=animSectionWidth ? 0 : animRelativeX+1 : animRelativeX<=0 ? animSectionWidth : animRelativeX-1;

		
		if (holeDirection!=HORIZONTAL_DIRECTION_NEED_INIT) {
			// The first clip covers the strip from the left edge up to the gap; negative gap
			// positions are clamped to 0.
			Sprite.initClipRegionArea(4, 0, startingY, holeX<0 ? 0 : holeX, gameMainRef.platformHeight);

			gameMainRef.mainSprites[2].drawPhase(gameMainRef.canvasGraphics, -animRelativeX, startingY, currentPlatformPhase, 4);

			// A closed gap is covered by a band only one unit high, spanning the gap.
			if (holeIsClosed) {
				Sprite.initClipRegionArea(4, holeX<0 ? 0 :holeX, startingY, holeX+holeWidth<0 ? 0 : holeX+holeWidth, 1);
				gameMainRef.mainSprites[2].drawPhase(gameMainRef.canvasGraphics, -animRelativeX, startingY, currentPlatformPhase, 4);
			}

			// The second clip covers the strip from the gap's right edge to the screen edge.
			Sprite.initClipRegionArea(4, holeX+holeWidth>=0? holeX+holeWidth : 0, startingY, gameMainRef.deviceScreenWidth, gameMainRef.platformHeight);

			gameMainRef.mainSprites[2].drawPhase(gameMainRef.canvasGraphics, -animRelativeX, startingY, currentPlatformPhase, 4);
		} else {
			Sprite.initClipRegionArea(4, 0, startingY, gameMainRef.deviceScreenWidth, gameMainRef.platformHeight);
			gameMainRef.mainSprites[2].drawPhase(gameMainRef.canvasGraphics, -animRelativeX, startingY, currentPlatformPhase, 4);
		}
		
	}

	/**
	 * Writes 15 values of 4 bytes each (60 bytes) and returns the next free position. loadState
	 * must read them back in exactly this order.
	 */
	public int saveState(byte[] buffer, int startingPosition) {
		
		int position = startingPosition;  
		
		position = gameMainRef.coreRef.setNumber(buffer, position,  isBottomPlatform ? 1 : 0, 4);
		
		position = gameMainRef.coreRef.setNumber(buffer, position,  platformType, 4);
		position = gameMainRef.coreRef.setNumber(buffer, position,  holeX, 4);
		position = gameMainRef.coreRef.setNumber(buffer, position,  holeDirection, 4);
		position = gameMainRef.coreRef.setNumber(buffer, position,  stepX, 4);
		position = gameMainRef.coreRef.setNumber(buffer, position,  platformY, 4);
		
		position = gameMainRef.coreRef.setNumber(buffer, position,  holeIsClosed ? 1 : 0, 4);
		position = gameMainRef.coreRef.setNumber(buffer, position,  holeIsClosedCountDown, 4);
		position = gameMainRef.coreRef.setNumber(buffer, position,  holeWidth, 4);
		position = gameMainRef.coreRef.setNumber(buffer, position,  platformAnimDirection, 4);
		position = gameMainRef.coreRef.setNumber(buffer, position,  animRelativeX, 4);

		position = gameMainRef.coreRef.setNumber(buffer, position,  sinPointer, 4);
		position = gameMainRef.coreRef.setNumber(buffer, position,  prevPosX, 4);
		
		position = gameMainRef.coreRef.setNumber(buffer, position,  holeWidthSave, 4);
		position = gameMainRef.coreRef.setNumber(buffer, position,  holeXSave, 4);
		
		return position;
		
	}	
	
	public int loadState(byte[] buffer, int startingPosition) {
		
		int position = startingPosition;
		
		// Only a stored 1 counts as true.
		isBottomPlatform = gameMainRef.coreRef.getNumber(buffer, position, 4) == 1 ? true : false;
		position = position + 4;
		
		platformType = gameMainRef.coreRef.getNumber(buffer, position, 4);
		position = position + 4;
		
		holeX = gameMainRef.coreRef.getNumber(buffer, position, 4);
		position = position + 4;
		
		holeDirection = gameMainRef.coreRef.getNumber(buffer, position, 4);
		position = position + 4;
		
		stepX = gameMainRef.coreRef.getNumber(buffer, position, 4);
		position = position + 4;
		
		platformY = gameMainRef.coreRef.getNumber(buffer, position, 4);
		position = position + 4;
		
		holeIsClosed = gameMainRef.coreRef.getNumber(buffer, position, 4) == 1 ? true : false;
		position = position + 4;
		
		holeIsClosedCountDown = gameMainRef.coreRef.getNumber(buffer, position, 4);
		position = position + 4;
		
		holeWidth = gameMainRef.coreRef.getNumber(buffer, position, 4);
		position = position + 4;
		
		platformAnimDirection =  gameMainRef.coreRef.getNumber(buffer, position, 4);
		position = position + 4;
		
		animRelativeX = gameMainRef.coreRef.getNumber(buffer, position, 4);
		position = position + 4;
		
		sinPointer = gameMainRef.coreRef.getNumber(buffer, position, 4);
		position = position + 4;

		prevPosX = gameMainRef.coreRef.getNumber(buffer, position, 4);
		position = position + 4;
		
		holeWidthSave = gameMainRef.coreRef.getNumber(buffer, position, 4);
		position = position + 4;
		
		holeXSave = gameMainRef.coreRef.getNumber(buffer, position, 4);
		position = position + 4;
		
		// The phase is not stored. It is rebuilt from the level, for example level 12 gives phase
		// 2, and because it is static it applies to all platforms.
		currentPlatformPhase = gameMainRef.currentLevel / 5;
		
		return position;		
	}

}
