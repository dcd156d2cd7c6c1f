package com.mellato;

import com.mellato.core.Core;
import com.mellato.core.OnlineScore;
import com.mellato.core.Sprite;

/**
 * Fills the layout, gameplay and resource fields inherited from GameBase; both methods only assign
 * fields and build arrays, and the tiers below are chosen by screen width.
 */
abstract class GameSetup extends GameBase   {
//INIT GAME data
public void initLayout()    {
    // Tiers are tested from widest to narrowest and the first match wins, so a new tier must go
    // above any wider-or-equal one. A width under 128 matches nothing and leaves every field as it
    // was.
    if (deviceScreenWidth >= 1080) {    //Defined for layout offsets
		//Define ELEMENTS SIZE
        MENU_TOP_OFFSET=0;
        ICON_CORNER_OFFSET=110;
        SELECTOR_X_CORRECTION=0;
        SELECTOR_Y_CORRECTION=0;
		SELECTOR_OUTWINDOW_OFFSET=0;
		//dinamic set
		MAX_WIN_HEIGHT = deviceScreenHeight - MENU_TOP_OFFSET - ICON_CORNER_OFFSET; //Just Verticalborder, no horizontal borders
        //Define ELEMENTS SPACING
        WINDOW_INTER_LINE_GAP=120;
        WINDOW_FRAME_WIDTH=20;
        WINDOW_FRAME_HEIGHT=0;  //Top incase frame exists
        WINDOW_INNER_OFFSET_WIDTH=6;   //Used to center sprite in window
		WINDOW_INNER_OFFSET_HEIGHT=0;
    }
    else if (deviceScreenWidth >= 720) {    //Defined for layout offsets
		//Define ELEMENTS SIZE
        MENU_TOP_OFFSET=0;
        ICON_CORNER_OFFSET=70;
        SELECTOR_X_CORRECTION=0;
        SELECTOR_Y_CORRECTION=0;
		SELECTOR_OUTWINDOW_OFFSET=0;
		//dinamic set
		MAX_WIN_HEIGHT = deviceScreenHeight - MENU_TOP_OFFSET - ICON_CORNER_OFFSET; //Just Verticalborder, no horizontal borders
        //Define ELEMENTS SPACING
        WINDOW_INTER_LINE_GAP=80;
        WINDOW_FRAME_WIDTH=20;
        WINDOW_FRAME_HEIGHT=0;  //Top incase frame exists
        WINDOW_INNER_OFFSET_WIDTH=6;   //Used to center sprite in window
		WINDOW_INNER_OFFSET_HEIGHT=0;
    }
    else if (deviceScreenWidth >= 640 && deviceScreenHeight <= 480) {    //Defined for layout offsets
		//Define ELEMENTS SIZE
        MENU_TOP_OFFSET=0;
        ICON_CORNER_OFFSET=40;
        SELECTOR_X_CORRECTION=0;
        SELECTOR_Y_CORRECTION=0;
		SELECTOR_OUTWINDOW_OFFSET=0;
		//dinamic set
		MAX_WIN_HEIGHT = deviceScreenHeight - MENU_TOP_OFFSET - ICON_CORNER_OFFSET; //Just Verticalborder, no horizontal borders
        //Define ELEMENTS SPACING
        WINDOW_INTER_LINE_GAP=30;
        WINDOW_FRAME_WIDTH=20;
        WINDOW_FRAME_HEIGHT=0;  //Top incase frame exists
        WINDOW_INNER_OFFSET_WIDTH=6;   //Used to center sprite in window
		WINDOW_INNER_OFFSET_HEIGHT=0;
    }
    else if (deviceScreenWidth >= 480) {    //Defined for layout offsets
		//Define ELEMENTS SIZE
        MENU_TOP_OFFSET=0;
        ICON_CORNER_OFFSET=40;
        SELECTOR_X_CORRECTION=0;
        SELECTOR_Y_CORRECTION=0;
		SELECTOR_OUTWINDOW_OFFSET=0;
		//dinamic set
		MAX_WIN_HEIGHT = deviceScreenHeight - MENU_TOP_OFFSET - ICON_CORNER_OFFSET; //Just Verticalborder, no horizontal borders
        //Define ELEMENTS SPACING
        WINDOW_INTER_LINE_GAP=50;
        WINDOW_FRAME_WIDTH=20;
        WINDOW_FRAME_HEIGHT=0;  //Top incase frame exists
        WINDOW_INNER_OFFSET_WIDTH=6;   //Used to center sprite in window
		WINDOW_INNER_OFFSET_HEIGHT=0;
    }
    else if (deviceScreenWidth >= 360) {    //Defined for layout offsets
		//Define ELEMENTS SIZE
        MENU_TOP_OFFSET=0;
        ICON_CORNER_OFFSET=40;
        SELECTOR_X_CORRECTION=0;
        SELECTOR_Y_CORRECTION=0;
		SELECTOR_OUTWINDOW_OFFSET=0;
		//dinamic set
		MAX_WIN_HEIGHT = deviceScreenHeight - MENU_TOP_OFFSET - ICON_CORNER_OFFSET; //Just Verticalborder, no horizontal borders
        //Define ELEMENTS SPACING
        WINDOW_INTER_LINE_GAP=30;
        WINDOW_FRAME_WIDTH=20;
        WINDOW_FRAME_HEIGHT=0;  //Top incase frame exists
        WINDOW_INNER_OFFSET_WIDTH=4;   //Used to center sprite in window
		WINDOW_INNER_OFFSET_HEIGHT=0;
    }
    else if (deviceScreenWidth >= 320) {    //Defined for layout offsets
        // Only an exact 320x240 screen takes this branch; any other width from 320 to 359 goes to
        // the else.
        if (deviceScreenWidth == 320 && deviceScreenHeight == 240)	{
			//Define ELEMENTS SIZE
			MENU_TOP_OFFSET=0;
			ICON_CORNER_OFFSET=20;
			SELECTOR_X_CORRECTION=0;
			SELECTOR_Y_CORRECTION=0;
			SELECTOR_OUTWINDOW_OFFSET=0;
			//Define ELEMENTS SPACING
			WINDOW_FRAME_WIDTH=4;  //Top incase frame exists
			WINDOW_FRAME_HEIGHT=4;  //Top incase frame exists
			WINDOW_INNER_OFFSET_WIDTH=6;   //Used to center sprite in window
			WINDOW_INNER_OFFSET_HEIGHT=6;   //Used to center sprite in window
			//dinamic set
			MAX_WIN_HEIGHT = deviceScreenHeight - MENU_TOP_OFFSET - ICON_CORNER_OFFSET; //Just Verticalborder, no horizontal borders
			// The frame and inner offsets are assigned twice in this branch, so the values from
			// here down are the ones that remain.
			WINDOW_INTER_LINE_GAP=25;
			WINDOW_FRAME_WIDTH=20;
			WINDOW_FRAME_HEIGHT=0;  //Top incase frame exists
			WINDOW_INNER_OFFSET_WIDTH=6;   //Used to center sprite in window
			WINDOW_INNER_OFFSET_HEIGHT=0;
		}
		else	{
			//Define ELEMENTS SIZE
			MENU_TOP_OFFSET=0;
			ICON_CORNER_OFFSET=40;
			SELECTOR_X_CORRECTION=0;
			SELECTOR_Y_CORRECTION=0;
			SELECTOR_OUTWINDOW_OFFSET=0;
			//Define ELEMENTS SPACING
			WINDOW_FRAME_WIDTH=4;  //Top incase frame exists
			WINDOW_FRAME_HEIGHT=4;  //Top incase frame exists
			WINDOW_INNER_OFFSET_WIDTH=6;   //Used to center sprite in window
			WINDOW_INNER_OFFSET_HEIGHT=6;   //Used to center sprite in window
			//dinamic set
			MAX_WIN_HEIGHT = deviceScreenHeight - MENU_TOP_OFFSET - ICON_CORNER_OFFSET; //Just Verticalborder, no horizontal borders
			// As above, these later frame and inner offsets replace the ones set a few lines
			// earlier.
			WINDOW_INTER_LINE_GAP=40;
			WINDOW_FRAME_WIDTH=5;
			WINDOW_FRAME_HEIGHT=0;  //Top incase frame exists
			WINDOW_INNER_OFFSET_WIDTH=2;   //Used to center sprite in window
			WINDOW_INNER_OFFSET_HEIGHT=6;
		}
    }
    else if (deviceScreenWidth >= 240) {    //Defined for layout offsets
		//Define ELEMENTS SIZE
        MENU_TOP_OFFSET=0;
        ICON_CORNER_OFFSET=20;
        SELECTOR_X_CORRECTION=0;
        SELECTOR_Y_CORRECTION=0;
		SELECTOR_OUTWINDOW_OFFSET=0;
		//Define ELEMENTS SPACING
        WINDOW_FRAME_WIDTH=4;  //Top incase frame exists
        WINDOW_FRAME_HEIGHT=4;  //Top incase frame exists
        WINDOW_INNER_OFFSET_WIDTH=6;   //Used to center sprite in window
        WINDOW_INNER_OFFSET_HEIGHT=6;   //Used to center sprite in window
		//dinamic set
        MAX_WIN_HEIGHT = deviceScreenHeight - MENU_TOP_OFFSET - ICON_CORNER_OFFSET; //Just Verticalborder, no horizontal borders
        WINDOW_INTER_LINE_GAP=27;
    }
    else if (deviceScreenWidth >= 176) {    //Defined for layout offsets
		//Define ELEMENTS SIZE
        MENU_TOP_OFFSET=0;
        ICON_CORNER_OFFSET=12;
		
        // Uses a literal 15 in place of MENU_TOP_OFFSET, so ICON_CORNER_OFFSET must be set first;
        // 176x208 gives 208-15-12=181.
        MAX_WIN_HEIGHT = deviceScreenHeight - 15 - ICON_CORNER_OFFSET; //Just Verticalborder, no horizontal borders
        SELECTOR_X_CORRECTION=0;
        SELECTOR_Y_CORRECTION=0;
		SELECTOR_OUTWINDOW_OFFSET=0;
        //Define ELEMENTS SPACING
        WINDOW_FRAME_WIDTH=1;
        WINDOW_FRAME_HEIGHT=1;
        WINDOW_INNER_OFFSET_WIDTH=7;    //Used to center sprite in window
        WINDOW_INNER_OFFSET_HEIGHT=15;
        //Define ELEMENTS SPACING
        WINDOW_INTER_LINE_GAP=2;  //Space between lines
    }
    else if (deviceScreenWidth >= 128) {    //Defined for layout offsets
		//Define ELEMENTS SIZE
        MENU_TOP_OFFSET=0;
        ICON_CORNER_OFFSET=10;
        // Same rule with a 10 px corner: a height of 160 gives 160-15-10=135.
        MAX_WIN_HEIGHT = deviceScreenHeight - 15 - ICON_CORNER_OFFSET; //Just Verticalborder, no horizontal borders
        SELECTOR_X_CORRECTION=0;
        SELECTOR_Y_CORRECTION=0;
		SELECTOR_OUTWINDOW_OFFSET=0;
        //Define ELEMENTS SPACING
        WINDOW_FRAME_WIDTH=1;
        WINDOW_FRAME_HEIGHT=1;
        WINDOW_INNER_OFFSET_WIDTH=7;    //Used to center sprite in window
        WINDOW_INNER_OFFSET_HEIGHT=10;
        //Define ELEMENTS SPACING
        WINDOW_INTER_LINE_GAP=0;  //Space between lines
    }
	
	// Copied after the tier chain so every tier feeds it; winAfterInitLayoutData[5] below depends
	// on it.
	CONTROL_ICON_OFFSET=ICON_CORNER_OFFSET;
	
	//Doors position on INGAME
	winAfterInitLayoutData[0]=MAX_WIN_HEIGHT;
	winAfterInitLayoutData[1]=MENU_TOP_OFFSET;
	winAfterInitLayoutData[2]=deviceScreenHeight/4;
	winAfterInitLayoutData[3]=deviceScreenHeight/15;
	// Divides before multiplying, so the result is rounded down first: height 320 gives 106*2=212,
	// not 213.
	winAfterInitLayoutData[4]=(deviceScreenHeight/3)*2;
	winAfterInitLayoutData[5]=MAX_WIN_HEIGHT+CONTROL_ICON_OFFSET;
	//Pause window
	winAfterInitLayoutData[10]=deviceScreenWidth; //Pause Window width
	winAfterInitLayoutData[11]=deviceScreenHeight;
	
	//CLIP REGIONS
	Sprite.initClipRegionArea(0, 0, 0, deviceScreenWidth, deviceScreenHeight);
	// Region 2 starts one screen height above the top and is two heights tall, so it covers the
	// screen plus the screen above it.
	Sprite.initClipRegionArea(2, 0, -deviceScreenHeight, deviceScreenWidth, deviceScreenHeight+deviceScreenHeight);
	Sprite.initClipRegionArea(1, 0, 0, deviceScreenWidth, deviceScreenHeight); 
}

public void init() {
	//Core and game main methods
	coreRef=Core.getInstance(); //Only at start get ref to core
	funcRef=GameMainFunc.getInstance();
	onlineScoreRef=OnlineScore.getInstance();
	//Global variables
	resGlobalIndex=0;
	//Init clipart use
	Sprite.createClipRegionAreas(6);
	
	//Game parameters
	//PortraitHD
	if (BUILD_SCREEN_WIDTH >=1000)   {
		platformHeight=16;
		spaceBetweenPlatform=144;
		platformQuantity=20;
		offsetX=36;
		maxEnemyQuantity=30;
		maxItemsQuantity=200;
		goldPerPlatform=7;
		// The jump curve rises to a peak at index 5, then mirrors back down. The peak is 1.25
		// times the platform spacing here, 180 = 1.25*144, and likewise 90/72 and 45/36.
		jumpArray=new int[] {0, 60,108,144,168,180,168,144};
		bgArray=new int[] {0, 16,28,36,40,44,40,36};
	}
	else if (BUILD_SCREEN_WIDTH >=720)   {
		platformHeight=8;
		spaceBetweenPlatform=72;
		platformQuantity=20;
		offsetX=18;
		maxEnemyQuantity=30;
		maxItemsQuantity=200;
		goldPerPlatform=7;
		jumpArray=new int[] {0, 30,54,72,84,90,84,72};
		bgArray=new int[] {0, 8,14,18,20,22,20,18};
	}
	else if (BUILD_SCREEN_WIDTH >=640)   {
		platformHeight=8;
		spaceBetweenPlatform=72;
		platformQuantity=20;
		offsetX=18;
		maxEnemyQuantity=30;
		maxItemsQuantity=200;
		goldPerPlatform=8;
		// Screens up to 480 high take the taller background steps.
		if (BUILD_SCREEN_HEIGHT <=480)   {
			jumpArray=new int[] {0, 30,54,72,84,90,84,72};
			bgArray=new int[] {0, 17,30,41,49,56,49,41};
		}
		else	{
			jumpArray=new int[] {0, 30,54,72,84,90,84,72};
			bgArray=new int[] {0, 8,14,18,20,22,20,18};
		}
	}
	else if(BUILD_SCREEN_WIDTH >=480)   {
		platformHeight=8;
		spaceBetweenPlatform=72;
		platformQuantity=20;
		offsetX=18;
		maxEnemyQuantity=30;
		maxItemsQuantity=200;
		goldPerPlatform=7;
		jumpArray=new int[] {0, 30,54,72,84,90,84,72};
		bgArray=new int[] {0, 8,14,18,20,22,20,18};
	}
	else if(BUILD_SCREEN_WIDTH >=360)   {
		platformHeight=8;
		spaceBetweenPlatform=72;
		platformQuantity=20;
		offsetX=18;
		maxEnemyQuantity=30;
		maxItemsQuantity=200;
		goldPerPlatform=7;
		jumpArray=new int[] {0, 30,54,72,84,90,84,72};
		bgArray=new int[] {0, 8,14,18,20,22,20,18};
	}
	
	else if(BUILD_SCREEN_WIDTH >=320 && BUILD_SCREEN_HEIGHT > 320)   {
			platformHeight=4;
			spaceBetweenPlatform=36;
			platformQuantity=20;
			offsetX=10;
			maxEnemyQuantity=30;
			maxItemsQuantity=200;
			goldPerPlatform=7;
			jumpArray=new int[] {0, 15,27,36,42,45,42,36};
			bgArray=new int[] {0, 4,7,9,10,11,10,9};
	}
	else if(BUILD_SCREEN_WIDTH >=320)   {
		platformHeight=4;
		spaceBetweenPlatform=36;
		platformQuantity=20;
		offsetX=10;
		maxEnemyQuantity=30;
		maxItemsQuantity=200;
		goldPerPlatform=8;
		jumpArray=new int[] {0, 15,27,36,42,45,42,36};
		bgArray=new int[] {0, 10,17,22,25,27,25,23};
	}
	else if(BUILD_SCREEN_WIDTH >=240)   {
		platformHeight=4;
		spaceBetweenPlatform=36;
		platformQuantity=20;
		offsetX=8;
		maxEnemyQuantity=30;
		maxItemsQuantity=150;
		goldPerPlatform=7;
		jumpArray=new int[] {0, 15,27,36,42,45,42,36};
		bgArray=new int[] {0, 4,7,9,10,11,10,9};
	}
	else if(BUILD_SCREEN_WIDTH >=176)   {
		platformHeight=3;
		spaceBetweenPlatform=24;
		platformQuantity=20;
		maxEnemyQuantity=30;
		maxItemsQuantity=150;
		goldPerPlatform=7;
		offsetX=5;
		jumpArray=new int[] {0, 10,19,24,27,29,27,24};
		bgArray=new int[] {0, 3,6,8,9,10,9,8};
	}
	else if(BUILD_SCREEN_WIDTH >=128)   {
		platformHeight=3;
		spaceBetweenPlatform=24;
		platformQuantity=20;
		maxEnemyQuantity=30;
		maxItemsQuantity=150;
		goldPerPlatform=7;
		offsetX=5;
		jumpArray=new int[] {0, 10,19,24,27,29,27,24};
		bgArray=new int[] {0, 3,6,8,9,10,9,8};
	}
	//START GAME
	refPlatforms=new Platform[platformQuantity];	//Platform zero actually on screen
	refEnemies=new Enemy[maxEnemyQuantity];
	refItems=new Items[maxItemsQuantity];	//Zero for gold bars
	
	//TRIGGER HIDDEN MODE HERE
	hiddenLineData[10]=1; //Set as received always
	//LOAD ASSETS (resolution and language)
	for(int j=0;j<topUnlockedLevel.length;j++)	{
		topUnlockedLevel[j]=0;
	}
    // Widths below 240 leave assetsSizeFolder unchanged, and that value is then used in all the
    // paths below.
    if(deviceScreenWidth>=1080)  {
		assetsSizeFolder="1080x1920"; //To load proper resource based on screen size
	}
	else if(deviceScreenWidth>=720)  {
		assetsSizeFolder="720x1280"; //To load proper resource based on screen size
	}
	else if(deviceScreenWidth>=480) {
		assetsSizeFolder="480x800"; //To load proper resource based on screen size
	}
	else if(deviceScreenWidth>=320) {
		assetsSizeFolder="320x480"; //To load proper resource based on screen size
	}
	else if(deviceScreenWidth>=240) {
		assetsSizeFolder="240x320"; //To load proper resource based on screen size
	}
	// The slot index, not the file name, decides the role; for example, slot 5 loads res2.
	resGlobalData[0]=assetsSizeFolder+"/res0.dat";   //Cliparts
	resGlobalDataType[0]=0;
	resGlobalData[1]=assetsSizeFolder+"/res1.dat";  //Sina Sprite
	resGlobalDataType[1]=0;
	resGlobalData[2]=assetsSizeFolder+"/res8.dat";  //GUI
	resGlobalDataType[2]=0;
	resGlobalData[3]=assetsSizeFolder+"/res9.dat";  //Screens BG
	resGlobalDataType[3]=0;
	resGlobalData[4]=assetsSizeFolder+"/res10.dat";  //Screens Title
	resGlobalDataType[4]=0;
	resGlobalData[5]=assetsSizeFolder+"/res2.dat";  //Enemies 
	resGlobalDataType[5]=0;
	resGlobalData[6]=assetsSizeFolder+"/res3.dat";   //Backgrounds
	resGlobalDataType[6]=0;
	resGlobalData[7]=assetsSizeFolder+"/res4.dat";  //Backgrounds Aspects
	resGlobalDataType[7]=0;
	resGlobalData[8]=assetsSizeFolder+"/res5.dat";  //Platform
	resGlobalDataType[8]=0;
	resGlobalData[9]=assetsSizeFolder+"/res6.dat";  //Ice Platform
	resGlobalDataType[9]=0;
	//PRELOAD
	resGlobalDataOptions[0]=1;
	resGlobalDataOptions[1]=1;
	resGlobalDataOptions[2]=1;
	resGlobalDataOptions[3]=1;
	resGlobalDataOptions[4]=1;
	resGlobalDataOptions[5]=0;
	resGlobalDataOptions[6]=0;
	resGlobalDataOptions[7]=0;
	resGlobalDataOptions[8]=0;
	resGlobalDataOptions[9]=0;
	//Add language based resource
    if(deviceScreenWidth>=1000)  {
		resGlobalData[2]="locale/very_very_very_very_large/res8.dat"; //To load proper resource based on screen size
	}
    else if(deviceScreenWidth>=700)  {
		resGlobalData[2]="locale/very_very_very_large/res8.dat"; //To load proper resource based on screen size
	}
	else if(deviceScreenWidth>=480) {
		resGlobalData[2]="locale/very_very_large/res8.dat"; //To load proper resource based on screen size
	}
	else if(deviceScreenWidth>=320) {
		resGlobalData[2]="locale/very_large/res8.dat"; //To load proper resource based on screen size
	}
	else if(deviceScreenWidth>=240) {
		resGlobalData[2]="locale/large/res8.dat"; //To load proper resource based on screen size
	}
	//Mix languages data
	resGlobalData[3]="locale/MULTI/res9.dat";
	// Overrides the earlier 1, so only slots 0 to 3 of the graphic group are preloaded.
	resGlobalDataOptions[4]=0;
	//SOUNDS and others
	resGlobalData[10]="sound/MZX_01_title.mid";
	resGlobalData[11]="sound/MZX_02_in_game.mid";
	resGlobalData[12]="sound/SFX_01_menu_bttn.ogg";
	resGlobalData[13]="sound/SFX_02_jump.ogg";
	resGlobalData[14]="sound/SFX_03_fall.ogg";
	resGlobalData[15]="sound/SFX_04_hurt.ogg";
	resGlobalData[16]="sound/SFX_05_enemy_killed.ogg";
	resGlobalData[17]="sound/SFX_06_eat_dot.ogg";
	resGlobalData[18]="sound/SFX_07_eat_bonus.ogg";
	// Type 10 is given to the .mid music tracks and 11 to the .ogg effects. Graphic entries keep
	// type 0.
	resGlobalDataType[10]=Core.RES_TYPE_SINGLE_MEDIA_FILE;
	resGlobalDataType[11]=Core.RES_TYPE_SINGLE_MEDIA_FILE;
	resGlobalDataType[12]=Core.RES_TYPE_SOUND_POOL_SFX;
	resGlobalDataType[13]=Core.RES_TYPE_SOUND_POOL_SFX;
	resGlobalDataType[14]=Core.RES_TYPE_SOUND_POOL_SFX;
	resGlobalDataType[15]=Core.RES_TYPE_SOUND_POOL_SFX;
	resGlobalDataType[16]=Core.RES_TYPE_SOUND_POOL_SFX;
	resGlobalDataType[17]=Core.RES_TYPE_SOUND_POOL_SFX;
	resGlobalDataType[18]=Core.RES_TYPE_SOUND_POOL_SFX;
	resGlobalDataOptions[10]=1;
	resGlobalDataOptions[11]=1;
	resGlobalDataOptions[12]=1;
	resGlobalDataOptions[13]=1;
	resGlobalDataOptions[14]=1;
	resGlobalDataOptions[15]=1;
	resGlobalDataOptions[16]=1;
	resGlobalDataOptions[17]=1;
	resGlobalDataOptions[18]=1;
}
}
