/*
 * Runs the game's main thread and its state machine. run() waits for the surface size, calls init,
 * and then repeats frames of about 50 ms; each frame locks the canvas, calls gameLoop, and paints
 * through GameMainCanvas. gameLoop dispatches on loopMode, which only modePrepare sets; the modes
 * cover splash screens, resource loading, menu windows, pre-game, in-game, text input, and waiting
 * for a server answer. Window and key choices reach doAction, a switch on an action id that reads
 * its option from the low 16 bits of a parameter. Many actions first run ad action 36, which
 * stores the pending call in the showAdAfterAction fields and later replays it with option 999.
 * Server replies return through mode 201 to doActionAfterServerAnswer, which runs the follow-up
 * action stored in the doActionAfterRequest fields.
 */
package com.mellato;

import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;

import com.google.android.gms.games.Games;
import com.mellato.core.Core;
import com.mellato.core.GameMainCanvas;
import com.mellato.core.OnlineScore;
import com.mellato.core.Sprite;
import com.mellato.core.ThirdParty.AdManager;
import com.mellato.core.Window;
import com.mellato.core.Wrapper;
import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.core.Wrappers.TrantorImage;

/**
 * No fields are declared in this class, so every state field used below (scores, options, window
 * tables, touch data) is inherited. Runnable lets run() serve as the game thread body.
 */
public class GameMainCommon
        extends GameSetup
        implements Runnable
//---------------------------------------------------------------------------- 
{


// OTHER
//---------------------------------------------------------------------------- 
public boolean doAction (int actionId,int actionParam,int actionParam2,boolean isUserControlledAction)
//---------------------------------------------------------------------------- 
{
    int optionID=(actionParam&0xffff0000)>>16; //upper half of the parameter, not used
    // Only the low 16 bits select the option. For example, actionParam 0x00050003 gives valueID 3.
    int valueID=actionParam&0xffff;

    //clear Keys
    coreRef.keyCode=0;
    coreRef.holdKeyStore=0;
    coreRef.holdKeyCode=0;
    // The hold counter is set to 10 rather than 0, the same reset the menu shortcuts in gameLoop
    // use.
    coreRef.holdKeyCounter=10;
    coreRef.tempKeyStore=0;
    coreRef.pressedKey=0;
    
    // Each case that ends in break reaches the shared tail, which plays the click sound for user
    // actions and forces a redraw. Cases that return true early skip that tail, and this includes
    // every hand-off to ad action 36.
    switch (actionId)
    {
    
        case 1: //open window
        // Window 2 is the one case 19 reopens when going back to the main menu. Opening it
        // restarts sound 0 and selects touch set 2; opening any other window selects -1, the same
        // value set for windows that are not the menu.
        if (valueID==2&&soundRef!=null)
        {
            soundRef.playSound(0,-1);
        }
        winRef.initWindow(valueID);
        
        if (valueID==2) currentTouchButtonSet=2;
        else currentTouchButtonSet=-1;
        resetTouchVars();
        break;
    
        
        case 2: //close window
        winRef.isActive=false;
        // The in-game touch set is restored only while the game is running (loopMode 4).
        // optionsData[16][0]==1 picks set 1; otherwise set 0 is used.
        if (loopMode==4)
        {
            coreRef.delayRepeatMode=false;
            if (optionsData[16][0]!=1) currentTouchButtonSet=0;
            else currentTouchButtonSet=1;
            resetTouchVars();
        }
        break;
        
        
        case 3:
        // Option 0 stops the run() loop by clearing stillWorkFlag, so the thread finishes the
        // activity or starts the wrapper.
        if (valueID==0)
        {
            clearScreen=true;
            stillWorkFlag=false;
        }
        break;
        
        
        case 5: //game over
        {
        	// 80 is the full energy value that every restart and level change restores.
        	energy=80;
        	// With online leaderboards on, the score is always submitted. The leaderboard view
        	// opens only for a new local best, and the achievements view opens only when
        	// checkAchievementUnlock returns true; after that the menu window opens.
        	if (com.mellato.Android.Jumpmania.getInstance().useGooglePlayScore){
        		Games.Leaderboards.submitScore(com.mellato.Android.Jumpmania.getInstance().mHelper.getApiClient(), playGoogleLeaderBoardIds[gameType], score);
        		if (score>highScores[gameType]) {
        			highScores[gameType] = score;
                    com.mellato.Android.Jumpmania.getInstance().startActivityForResult(Games.Leaderboards.getLeaderboardIntent(com.mellato.Android.Jumpmania.getInstance().mHelper.getApiClient(),playGoogleLeaderBoardIds[gameType]), 1);
        		}
                if (funcRef.checkAchievementUnlock())
                	com.mellato.Android.Jumpmania.getInstance().startActivityForResult(Games.Achievements.getAchievementsIntent(com.mellato.Android.Jumpmania.getInstance().mHelper.getApiClient()), 1);
            	winRef.initWindow(2);
        	}else{
        	saveGameStateIsAllowed=false;
            gotNewHighScore=false;
            // Local scoring path: a better score replaces the stored best for this game type and
            // raises gotNewHighScore, which case 21 reads.
            if (score>highScores[gameType])
            {
            highScores[gameType]=score;
            gotNewHighScore=true;
            // The score text goes into slot 104 of all six language tables, so it is correct
            // whichever language is active.
            for (int l=0;l<6;l++){
            	// The slot may still be null, so a buffer is created before the number is written
            	// into it.
            	if(languageItems[l][104]==null) languageItems[l][104]=new StringBuffer();
            	coreRef.convertNumberToString(languageItems[l][104], score, 0, 0, false);
            }
            // When online upload is enabled (optionsData[17][0]==1), this game type is queued and
            // window 15 opens. Otherwise, and also when there is no new record, the high-score
            // listing of action 20 follows.
            if (optionsData[17][0]==1)
            {
            // Keeps only bits 0 to 2, one bit per game type (case 31 loops over three), and sets
            // this type's bit. For example, flags 0b001 with gameType 2 become 0b101.
            pendingUploadFlags=(pendingUploadFlags&0x00000007)|(0x1<<gameType);
            // Set to 1 while any table still waits for upload, the same rule
            // processScoresFromServerAnswer applies after an upload.
            hiddenLineData[8]=(pendingUploadFlags!=0)?1:0;
            winRef.initWindow(15);
            }
            else doAction(20,0,0,false);
            }
            else 
            {
            doAction(20,0,0,false);
            }
        	}
        }
        break;
        
        
        // Option 99 turns sound on and starts sound 0; any other option turns it off. The choice
        // is stored in optionsData[0][0], which case 17 and afterLoadingSetup read back.
        case 8: //sound setup
        if (soundRef!=null)
        {
            if (valueID==99)
            {
                soundRef.isActive=true;
                soundRef.playSound(0,-1);
                optionsData[0][0]=1;
            }
            else
            {
                soundRef.isActive=false;
                optionsData[0][0]=0;
            }
        }
        // The main menu opens even when there is no sound object.
        currentTouchButtonSet=2;
        winRef.initWindow(2);
        break;
        
        
        case 9:
        winRef.initWindow(-1);
        break;
        
        
        // There is no break here: starting a game clears the continue state, then falls into case
        // 11 and starts the level given by valueID.
        case 18: //start game
        continueMode=false;
        hiddenLineData[0]=0;
        
        case 11:
        {
        
        // Levels above the highest unlocked level of this game type are refused. Returning true
        // here also skips the click sound and redraw.
        if (valueID>topUnlockedLevel[gameType]) return true;//incorrect level
        
        score=0;
        levelScore=0; //reset score
        lives=0;
        
        currentLevel=valueID;
        energy=80;
        continueMode=true;
        hiddenLineData[0]=1;
        // Mode 3 calls initPreGame, and gameLoop then runs inPreGame each frame.
        modePrepare(3);
        }
        break;
        
        
        case 12: //next level
        {
            soundRef.stopSound();
            winRef.isActive=false;
        
            // Rebases secTimer so that the current time minus secTimer equals secTimerPausedDiff,
            // which keeps the time spent in the window from counting.
            secTimer=System.currentTimeMillis()-secTimerPausedDiff;
        
            // Unless a continue from a loaded config is pending, or the option is 1, this only
            // resumes the running game through loopMode 4 and action 14.
            if (continueAfterLoadConfig==false&&valueID!=1) 
            {
            loopMode=4;
            soundRef.playSound(1,-1);
            doAction(14,0,0,false);
            }
            else
            {
                // Any option other than 1 first goes through ad action 36. That action later calls
                // back with 999, and this branch then restores the saved option from
                // showAdAfterActionParam.
                if (valueID!=1)
                {
                if (valueID==999)
                {
                valueID=showAdAfterActionParam;
                }
                else
                {
                showAdAfterAction=actionId;
                showAdAfterActionParam=valueID;
                showAdAfterActionParam2=actionParam2;
                
                doAction(36,0,0,false);
                return true;
                }
                }
                
                // Option 1, whether given directly or restored after the ad, restarts from zero
                // score with full energy.
                if (valueID==1) 
                {
                score=0;
                levelScore=0; //reset score
                energy=80;//recover energy
                }
                
                continueAfterLoadConfig=false;
                continueMode=true;
                hiddenLineData[0]=1;
                modePrepare(3);
            }

        }
        break;
        
        
        case 13: //pause
        soundRef.stopSound();
        // The flag is cleared again by action 14 or 19.
        isPaused=true; //set paused flag
        winRef.initWindow(12);
        break;
        
        
        case 14: //back to game
        isPaused=false;
        winRef.isActive=false;
        // Same timer rebase as in case 12, so the pause does not count as play time.
        secTimer=System.currentTimeMillis()-secTimerPausedDiff;
        
        if (loopMode==4)//clear keys
        {
        coreRef.delayRepeatMode=false;
        coreRef.keyCode=0;
        }
        
        soundRef.playSound(1,-1);
        // optionsData[16][0] selects touch set 1 or set 0, as it does when a window closes in
        // game.
        if (optionsData[16][0]!=1) currentTouchButtonSet=0;
        else currentTouchButtonSet=1;
        
        resetTouchVars();
        break;
        
        
        case 15: //exit
        {
            // actionParam2==1 exits at once. Otherwise an ad is shown first, and the replay with
            // option 999 reaches the shutdown below.
            if (actionParam2!=1)
            {
                if (valueID!=999)
                {
                // The skip time doubles on each exit that shows an ad; for example, 3 becomes 6
                // and then 12.
                SHOW_AD_SKIP_TIME*=2;
                showAdAfterAction=actionId;
                showAdAfterActionParam=valueID;
                showAdAfterActionParam2=actionParam2;
                        
                doAction(36,0,0,false);
                        
                return true;
                }
            }
            // Clearing stillWorkFlag makes run() leave its frame loop.
            clearScreen=true;
            stillWorkFlag=false;
        }
        break;
        
        
        case 16: //more games link
        // Opens the more-games page with a VIEW intent. On failure it retries once with option 2;
        // the retry does not retry again, so the recursion stops.
        try{
            Intent browserIntent =new Intent("android.intent.action.VIEW", Uri.parse(MORE_GAMES_LINK));
            com.mellato.Android.Jumpmania.getInstance().startActivity(browserIntent);
            return true;
            }
        catch (Exception e)
        {
            if (valueID!=2) doAction(16,2,0,false);
        }
        break;
        
        
        case 17: //sound on/off
        {
        // Applies the sound setting already stored in optionsData[0][0]. Menu sound restarts only
        // when the loop is in menu mode 2.
        if (optionsData[0][0]==0) 
            {
            soundRef.stopSound();
            soundRef.isActive=false;
            }else 
            {
            soundRef.isActive=true;
            if (loopMode==2) soundRef.playSound(0,-1);
            }
        }
        break;
        
        
        case 19: //back to main menu
        // Shows an interstitial before the menu window, then puts the loop into menu mode.
        com.mellato.Android.Jumpmania.getInstance().interstitial.showInterstitial();
        isPaused=false;
        currentTouchButtonSet=2;
        winRef.initWindow(2);
        modePrepare(2);
        soundRef.playSound(0,-1);
        break;
        
        
        case 20: //high scores
		 // Online leaderboards replace the local listing entirely.
		 if(com.mellato.Android.Jumpmania.getInstance().useGooglePlayScore){
		 	com.mellato.Android.Jumpmania.getInstance().startActivityForResult(Games.Leaderboards.getLeaderboardIntent(com.mellato.Android.Jumpmania.getInstance().mHelper.getApiClient(),playGoogleLeaderBoardIds[gameType]), 1);
		 }else {
            // The local listing is text 15 with a format tag, followed by one value from
            // highScores per entry, separated by blank lines.
            StringBuffer hiscoresStr=new StringBuffer();
            hiscoresStr.append(textItems[15]+"#F0020000V00");
            for (int h=0;h<highScores.length;h++)
            {
            // A new buffer is created on each pass and used as scratch space for that entry's
            // number text.
            textItems[104]=new StringBuffer();
            coreRef.convertNumberToString(textItems[104],highScores[h],0,0,false);
            hiscoresStr.append("\n\n"+textItems[104]);
            }
            
            hiscoresStr.append("\n\n");
            // The listing is stored in the text slot named by column 0 of window 7's property row,
            // which is the text window 7 shows.
            textItems[windowPropSet[7][0]]=hiscoresStr;
	        winRef.initWindow(7);
		 }
            break;
        
        
        case 21:
        {
        	// After a game ends, a new record returns to menu mode and shows the high scores.
        	// Otherwise action 19 goes back to the main menu.
        	if(gotNewHighScore){
        		modePrepare(2);
	        	doAction(20,0,0,false);
        	} else doAction(19,0,0,false);
        }
        break;
        
        
        case 22:
        {
            // Every level except 25 shows an ad first; the replay with option 999 continues below.
            if (currentLevel!=25)
            {
                if (valueID!=999)
                {
                showAdAfterAction=actionId;
                showAdAfterActionParam=valueID;
                showAdAfterActionParam2=actionParam2;
                
                doAction(36,0,0,false);
                return true;
                }
            }
            
            // Level 25 is treated as the last one: progress resets, the final score is written
            // into text 60, and window 17 shows it.
            if (currentLevel==25) //last level passed
            {
                currentLevel=0;
                hiddenLineData[0]=0;
                continueMode=false;
                coreRef.convertNumberToString(textItems[60],score,0,0,false);
                winRef.initWindow(17);
                modePrepare(2);
                return true;
            }
            // Mode 3 starts the level currentLevel already points to.
            modePrepare(3);
        }
        break;
        
        
        case 24: //choose level list
        {
            // For each level lv, appends the level number lv+1, its best score, '-' or '+', and a
            // tag carrying lv, followed by a newline. The 360-wide build uses a different leading
            // tag and leaves out the padding spaces.
            StringBuffer chooseLevelWindowContentString=new StringBuffer();
            for (int lv=0;lv<bestLevelHighScores.length;lv++)
            {
                coreRef.convertNumberToString(textItems[60],lv+1,0,2,true);
                if (BUILD_SCREEN_WIDTH==360) chooseLevelWindowContentString.append("#F0010000V00"+textItems[60]+"#F9990000V00");
                else chooseLevelWindowContentString.append("#F0000000V00"+textItems[60]+" #F9990000V00");
                
                coreRef.convertNumberToString(textItems[60],bestLevelHighScores[lv],0,5,true);
                if (BUILD_SCREEN_WIDTH==360) chooseLevelWindowContentString.append(textItems[60]);
                else chooseLevelWindowContentString.append(textItems[60]+"#F0000000V00 #F9990000V00");
                
                // The test is <=, so the level at index topUnlockedLevel is itself unlocked. For
                // example, with a top of 2, levels 0 to 2 show '-'.
                if (lv<=topUnlockedLevel[gameType]) chooseLevelWindowContentString.append("-");
                else chooseLevelWindowContentString.append("+");
                
                coreRef.convertNumberToString(textItems[60],lv,0,2,true);
                chooseLevelWindowContentString.append("#A011"+textItems[60]+"00N00\n");
            }
            // Slot 28 receives the whole list, and window 18 displays it.
            textItems[28]=chooseLevelWindowContentString;
            winRef.initWindow(18);
        }
        break;
        
        
        case 25: //check point
        {
        // The first pass defers to the ad. After the replay with 999, the original option is
        // available in showAdAfterActionParam.
        if (valueID!=999)
        {
        showAdAfterAction=actionId;
        showAdAfterActionParam=valueID;
        showAdAfterActionParam2=actionParam2;
            
        doAction(36,0,0,false);
        return true;
        }
            // Option 1 steps back one level and removes that level's points. For example, score
            // 500 with levelScore 120 becomes 380.
            if (showAdAfterActionParam==1){
            	currentLevel--;
        	score-=levelScore;
            }
            levelScore=0; //reset score
            winRef.isActive=false;
            modePrepare(3);
        }
        break;
        
        
        case 26:
        {
        // Saving is blocked and sound stops even on the first pass, before the ad is shown.
        saveGameStateIsAllowed=false;
        soundRef.stopSound();
            if (valueID!=999)
            {
            showAdAfterAction=actionId;
            showAdAfterActionParam=valueID;
            showAdAfterActionParam2=actionParam2;
            
            doAction(36,0,0,false);
            return true;
            }
        
        // Returns to the menu with energy 0. Cases 34 and 35 test energy<=0 to choose window 14
        // instead of the high-score listing.
        hiddenLineData[0]=0;
        continueMode=false;
        modePrepare(2);
        energy=0;
        
        
        // Same leaderboard flow as game over in case 5.
        if (com.mellato.Android.Jumpmania.getInstance().useGooglePlayScore){
    		Games.Leaderboards.submitScore(com.mellato.Android.Jumpmania.getInstance().mHelper.getApiClient(), playGoogleLeaderBoardIds[gameType], score);
    		if (score>highScores[gameType]) {
    			highScores[gameType] = score;
                com.mellato.Android.Jumpmania.getInstance().startActivityForResult(Games.Leaderboards.getLeaderboardIntent(com.mellato.Android.Jumpmania.getInstance().mHelper.getApiClient(),playGoogleLeaderBoardIds[gameType]), 1);
    		}
            if (funcRef.checkAchievementUnlock())
            	com.mellato.Android.Jumpmania.getInstance().startActivityForResult(Games.Achievements.getAchievementsIntent(com.mellato.Android.Jumpmania.getInstance().mHelper.getApiClient()), 1);
        	winRef.initWindow(2);
    	}
    	else{
        // Same local record handling as case 5, except that window 14 opens instead of the
        // high-score action.
        gotNewHighScore=false;
        if (score>highScores[gameType])
        {
        highScores[gameType]=score;
        for (int l=0;l<6;l++){
        	if(languageItems[l][104]==null) languageItems[l][104]=new StringBuffer();
        	coreRef.convertNumberToString(languageItems[l][104], score, 0, 0, false);
        }
        gotNewHighScore=true;
        if (optionsData[17][0]==1)
        {
            pendingUploadFlags=(pendingUploadFlags&0x00000007)|(0x1<<gameType);
            hiddenLineData[8]=(pendingUploadFlags!=0)?1:0;
            winRef.initWindow(15);
        }
            else winRef.initWindow(14);
            
        }
            else 
            winRef.initWindow(14);
        }
        }
            break;
        
        
        case 27: //level completed
        {
            saveGameStateIsAllowed=false;
            soundRef.stopSound();
            
            // Adds 2 points for each started 100 of timeBonus. For example, 250 gives 2*2+2 = 6,
            // and 300 gives 6.
            if (timeBonus!=0)
            {
                funcRef.addScore(((timeBonus/100)*2)+((timeBonus%100==0)?0:2));
            }
            
            // Both texts are filled before the best score is updated, so text 61 holds the
            // previous best and text 60 this level's score.
            coreRef.convertNumberToString(textItems[61],bestLevelHighScores[currentLevel],0,0,false);
            coreRef.convertNumberToString(textItems[60],levelScore,0,0,false);
            
            if (levelScore>bestLevelHighScores[currentLevel]) bestLevelHighScores[currentLevel]=levelScore;
            energy=80;//recover energy
            // The increment comes after the best-score update, so that update uses the index of
            // the level just finished.
            currentLevel++;
            
            
            //Unlock level achievement check
            if (com.mellato.Android.Jumpmania.getInstance().useGooglePlayScore && funcRef.checkAchievementUnlock())
            	com.mellato.Android.Jumpmania.getInstance().startActivityForResult(Games.Achievements.getAchievementsIntent(com.mellato.Android.Jumpmania.getInstance().mHelper.getApiClient()), 1);
            
            
            // Finishing the highest unlocked level unlocks the next one for this game type.
            if (currentLevel>topUnlockedLevel[gameType]) topUnlockedLevel[gameType]=currentLevel;	//new level unlocked
            winRef.initWindow(19);
            modePrepare(2);
        }
            break;
        
        
        case 29:
            // The text slot of window 10 becomes valueID+19; for example, option 2 shows text 21.
            windowPropSet[10][0]=valueID+19;
            winRef.initWindow(10);
        break;
        
        
        case 30: //login
        // Option 0 saves the current user's config first, then opens login window 20 when not
        // signed in and window 21 otherwise.
        if(valueID==0)
        {
            if (onlineScoreRef.isPreAuthorized==false&&onlineScoreRef.isAuthorized==false)
            {
            this.funcRef.saveConfig(onlineScoreRef.userLogin,false);
            winRef.initWindow(20);
            }
            else winRef.initWindow(21);
        }
        else if (valueID==1||valueID==2)
        {
            // Copies the edited login and password into onlineScoreRef. The values left after the
            // loop come from the last language table.
            for (int xl=0;xl<6;xl++)
            {
            onlineScoreRef.userLogin=languageItems[xl][114].toString();
            onlineScoreRef.userPassword=languageItems[xl][115].toString();
            }
            // When the wait in mode 201 ends, the loop returns to menu mode 2.
            modeAfterWaitComplete=2;
            modePrepare(201);
            // An upload queued by case 31 while signed out is resent, with &aa set to 0 for login
            // or 1 for register. Otherwise a plain login or register request is sent, and success
            // or error both return to action 30 option 0.
            if (requestActionAfterAuth!=OnlineScore.ACTION_NO_ACTION)
            {
                requestStringAfterAuth+="&aa="+((valueID==1)?0:1);
            onlineScoreRef.doHTTPAction(requestActionAfterAuth,requestOptionAfterAuth,requestStringAfterAuth);
            }
            else 
            {
                doActionAfterRequest=30;
                doActionAfterRequestOption=0;
                doActionAfterRequestError=30;
                doActionAfterRequestErrorOption=0;	
                onlineScoreRef.doHTTPAction(((valueID==1)?OnlineScore.ACTION_LOGIN_USER:OnlineScore.ACTION_REGISTER_USER),0,"");
            }
        }
        else if (valueID==3) //log out
        {
            // Log out: saves the current user's config, resets to the default credentials, reloads
            // the default config and saved state, sets sound to match, and reopens the login
            // entry.
            this.funcRef.saveConfig(onlineScoreRef.userLogin,false);
            onlineScoreRef.isPreAuthorized=false;
            onlineScoreRef.isAuthorized=false;
            onlineScoreRef.userLogin="DEFAULTUSER";
            onlineScoreRef.userPassword="^PASSWORD^";
            // 1 marks the signed-out state; doActionAfterServerAnswer sets it to 0 after a
            // successful sign-in.
            hiddenLineData[6]=1;
            
            for (int xl=0;xl<6;xl++)
            {
            languageItems[xl][114]=new StringBuffer("DEFAULTUSER");
            languageItems[xl][115]=new StringBuffer("^PASSWORD^");
            languageItems[xl][116]=new StringBuffer("*******");
            }
            
            //load default game options
            this.funcRef.loadConfig(onlineScoreRef.userLogin);
            if (loadGameState) this.funcRef.loadGameState(onlineScoreRef.userLogin);

            if (soundRef.isActive==true) soundRef.playSound(0,-1);
            else soundRef.stopSound();

            doAction(30,0,1,false);
        }
        else if (valueID==4)
        {
            // If an upload is waiting for sign-in (flag 7), option 4 cancels it through action 31
            // option 1. Otherwise it resets the credentials and opens window 4.
            if (hiddenLineData[7]==1)
            {
                doAction(31,1,0,false);
                return true;
            }
        onlineScoreRef.userLogin="DEFAULTUSER";
        onlineScoreRef.userPassword="^PASSWORD^";
        winRef.initWindow(4);
        }
        break;
        
        
        case 31: //upload high scores
        {
        String requestString;
        // Option 0 sends the current game's score as type:score. Option 1 only forwards to action
        // 35 with the stored error option. Any other option sends every pending table as g:score#;
        // for example, flags 0b101 send 0:best0#2:best2#.
        if (valueID==0)
        {
        requestString="&gid=7&score="+gameType+":"+score;
        } 
        else if (valueID==1)
        {
            doAction(35,doActionAfterRequestErrorOption,0,false);
            break;
        }
        else 
        {
            requestString="&gid=7&score=";
            for (int g=0;g<3;g++) if ((pendingUploadFlags&0x1<<g)!=0) requestString+=g+":"+highScores[g]+"#";
        }
            
        // Success routes to action 35 with the same option. On error, option 0 maps to 1, 3 to 4
        // and 5 to 6; other options keep the previous error option.
        doActionAfterRequest=35;
        doActionAfterRequestOption=valueID;
        doActionAfterRequestError=35;
        
        if(valueID==0) doActionAfterRequestErrorOption=1;
        else if (valueID==3) 
        {
            doActionAfterRequestErrorOption=4;
            hiddenLineData[9]=0;
        }
        else if (valueID==5) 
        {
            doActionAfterRequestErrorOption=6;
            hiddenLineData[9]=1;
        }
        
        // Flag 7 stays set only while the request is parked for the login window.
        hiddenLineData[7]=1;//set upload request flag on
            
        // When signed out, the request is stored for case 30 to resend after authentication, and
        // login window 20 opens. Otherwise the flag is cleared, the loop enters wait mode and the
        // request is sent.
        if (onlineScoreRef.isPreAuthorized==false&&onlineScoreRef.isAuthorized==false)
        {
            requestActionAfterAuth=OnlineScore.ACTION_UPLOAD_SCORES;
            requestOptionAfterAuth=valueID;
            requestStringAfterAuth=requestString;
                
            winRef.initWindow(20);
        }
        else
        {
            hiddenLineData[7]=0;//set upload request flag off
                
            modePrepare(201);
                
            onlineScoreRef.doHTTPAction(OnlineScore.ACTION_UPLOAD_SCORES,valueID,requestString);
        }
        }
        break;
        
        
        case 32:
        // Opens window 24 while uploads are pending and window 15 otherwise.
        doAction(1,(pendingUploadFlags!=0)?24:15,0,false);
        break;
        
        
        case 33: //open profile on site
        try{
            String baseLink;
            // Language 1 selects a different localised profile page; the login name is added as a
            // path segment.
            if (currentLanguage==1) baseLink="https://m.gamestudio.example/ru/login/";
            else baseLink="https://m.gamestudio.example/en/login/";
            baseLink+=onlineScoreRef.userLogin+"/";
            Intent browserIntent =new Intent("android.intent.action.VIEW", Uri.parse(baseLink));
            com.mellato.Android.Jumpmania.getInstance().startActivity(browserIntent);
            return true;
            }
        catch (Exception e)
        {
        }
        break;
        
        
        case 34: //open hall of fame
        // Option 0 opens the hall-of-fame page. With actionParam2 2, the game type, a 0 and the
        // last record id stored by processScoresFromServerAnswer are added to the path.
        if (valueID==0)
        {
            try
            {
            String hiscoresLink;
            if (currentLanguage==1) hiscoresLink="http://m.gamestudio.example/ru/hall_of_fame/jumpmania/";
            else hiscoresLink="http://m.gamestudio.example/en/hall_of_fame/jumpmania/";
            
            if (actionParam2==2) hiscoresLink+=gameType+"/0/"+highScoresLastRecordId[gameType]+"/";
            
            Intent browserIntent =new Intent("android.intent.action.VIEW", Uri.parse(hiscoresLink));
            com.mellato.Android.Jumpmania.getInstance().startActivity(browserIntent);
            }
            catch (Exception e){}
        }
        
        // actionParam2 picks the next step: 1 opens window 21 in menu mode, 2 opens window 14
        // after a finished game or otherwise the high scores, and 3 exits through action 15, which
        // shows its ad first.
        if (actionParam2==1)
        {
            winRef.initWindow(21);
            modePrepare(2);
        }
        else if (actionParam2==2)
        {
            if (energy<=0) winRef.initWindow(14);
            else doAction(20,0,0,false);
        }
        else if (actionParam2==3)
        {
            doAction(15,0,0,false);
        }
        break;
        
        
        case 35: //after upload request
        // Any answer to an upload ends the parked-upload state.
        hiddenLineData[7]=0;
            
        // Options 0, 3 and 5 show a notification; 4 exits; 1 behaves like case 34 with
        // actionParam2 2; 6 opens window 21 in menu mode.
        if (valueID==0)
        {
            showNotificationWindow(130,99,0,false);
        }
        else if (valueID==4)
        {
            doAction(15,0,0,false);
        }
        else if (valueID==3)
        {
            showNotificationWindow(134,99,0,false);
        }
        else if (valueID==1)
        {
            if (energy<=0) winRef.initWindow(14);
            else doAction(20,0,0,false);
        }
        else if (valueID==5)
        {
            showNotificationWindow(134,99,0,false);
        }
        else if (valueID==6)
        {
            winRef.initWindow(21);
            modePrepare(2);
        }
        break;
        
        
        case 36: //banner fetch
        // Each ad-free credit skips one ad and replays the deferred action with 999 at once.
        if (adFreeCounter>0) 
        {
        adFreeCounter--;
        doAction(showAdAfterAction,999,0,false);
        return true;
        }
            
        // The options form a chain. Option 0 requests the ad and waits; the answer comes back as
        // option 1, which fetches the banner image, or goes straight to 2 when the response is
        // empty. Option 2 builds the banner window. Options 3 (banner click) and 4 (close) both
        // replay the deferred action with 999.
        if (valueID==0)
        {
            doActionAfterRequest=36;
            doActionAfterRequestOption=1;
            modePrepare(201);
            onlineScoreRef.doHTTPRequest(adMan.getRequestURL());
        } 
        else if (valueID==1) 
        {
        modePrepare(201);
        doActionAfterRequest=36;
        doActionAfterRequestOption=2;
        if (onlineScoreRef.responseString.equals("")==false)
            onlineScoreRef.getHTTPImage(adMan.getBannerImageURL(onlineScoreRef.responseString));
        else doAction(doActionAfterRequest,doActionAfterRequestOption,0,false);
        }
        else if (valueID==2)
        {
            // A missing image or a decode failure counts as a connection error, and that error
            // makes the default banner load below.
            if (connErrorCounter==0)
            {
                if (onlineScoreRef.imageHTTP!=null)
                {
                try
                {
                mainSprites[99]=new Sprite(onlineScoreRef.imageHTTP); //decode banner
                clickURL=adMan.getClickURL();
                savingEnabled=true;
                }
                catch (Exception e){connErrorCounter++;}
                }
                else connErrorCounter++;
            } 
            // The fallback uses a packaged image, or sprite 0 if that image fails to load. Saving
            // is turned off, and the config is saved with that state.
            if (connErrorCounter!=0||onlineScoreRef.imageHTTP==null) //default banner
            {
                try
                {
                    mainSprites[99]=new Sprite(TrantorImage.createImage("/tgl.png"));
                    Thread.yield();
                }
                catch (Exception e)
                {
                mainSprites[99]=mainSprites[0];
                }
                clickURL="http://m.gamestudio.example/fromgame/7/";
                savingEnabled=false;//no saving when not connected
                this.funcRef.saveConfig(onlineScoreRef.userLogin,false);
            }
            
            StringBuffer gapLine=new StringBuffer();
            
            if (mainSprites[99]!=null)
            {
            // Reserves text lines around the banner from its height in font lines. For example, a
            // banner 100 high with a font 20 high gives (5+2)/2+1 = 4 lines before and after the
            // banner tag.
            int addLine=(mainSprites[99].frameHeight/mainSprites[71].frameHeight+2)/2+1;
            for (int xx=0;xx<addLine;xx++) gapLine.append("\n");
            }
            
            // The sponsor message is used only for a banner actually received; otherwise the
            // shorter fallback text is used.
            if (connErrorCounter==0&&onlineScoreRef.imageHTTP!=null)
            textItems[136]=new StringBuffer("We are able to provide you with a full free version of Jumpmania thanks to our sponsors. Please support us by clicking on the banner."+gapLine+"#P0990400V00"+gapLine);
                else textItems[136]=new StringBuffer("Visit www.gamestudio.example"+gapLine+"#P0990400V00"+gapLine);
            
                winRef.initWindow(27);
                modePrepare(2);
                // Records when the banner appeared, the same timestamp the splash screens use.
                screenShownTime=System.currentTimeMillis();
                winRef.setIconState(1,0);
        }
        else if (valueID==3)
        {
            try
            {
            // Clicking a banner that really loaded clears all remaining ad-free credits.
            if (connErrorCounter==0) adFreeCounter=0;

                Intent browserIntent =new Intent("android.intent.action.VIEW", Uri.parse(clickURL));
                com.mellato.Android.Jumpmania.getInstance().startActivity(browserIntent);
            }
            catch (Exception e){}
        
            doAction(showAdAfterAction,999,0,false);
        }
        else if (valueID==4)
        {
            doAction(showAdAfterAction,999,0,false);
        }
        break;
        
        
        case 95: //save setup vars
        // Options 0 and 1 set online upload off or on, and hiddenLineData[12] is set to the same
        // value.
        if (valueID==0)
        {
            optionsData[17][0]=0;
            hiddenLineData[12]=0;
        }
        else if (valueID==1)
        {
            optionsData[17][0]=1;
            hiddenLineData[12]=1;
        }
        
        // On first launch, window 28 and soft key 32 get action 1 with option 5 as their follow-up
        // (columns 6/7 and 1/2, the same layout showNotificationWindow fills), and window 25
        // opens.
        if (firstLaunch)
        {
        softKeyIconsPropSet[32][0]=2;
        softKeyIconsPropSet[32][1]=1;
        softKeyIconsPropSet[32][2]=5;
        windowPropSet[28][6]=1;
        windowPropSet[28][7]=5;
        winRef.initWindow(25);
        } else winRef.initWindow(3);
        break;
        
        
        case 96: //set language
        {
        currentLanguage=valueID;
        // textItems now points to the chosen language table, so later writes through textItems
        // change only that language.
        textItems=languageItems[currentLanguage];
        
        // On first launch, window 25's follow-up becomes action 1 option 3. The sound question
        // opens if sound exists, otherwise the menu, and firstLaunch is cleared here.
        if (firstLaunch)
        {
        windowPropSet[25][6]=1;
        windowPropSet[25][7]=3;
        
        if (soundRef!=null)
            winRef.initWindow(1);
            else 
            {
            currentTouchButtonSet=2;
            winRef.initWindow(2);
            }
        firstLaunch=false;
        }
        else winRef.initWindow(3);
        
        }
        break;
        
        
        case 97: //enter input string
        {
            // valueID picks the target (0 for login, 1 for password, as case 98 reads it) and
            // actionParam2 the maximum length. Mode 200 empties edit buffer 117 and opens window
            // 22.
            targetTextItemSlot=valueID;
            maxInputTextLength=actionParam2;
            modePrepare(200);
            
            // A login shorter than 11 characters is preloaded into the edit buffer of every
            // language.
            if (targetTextItemSlot==0&&textItems[114].length()<11)
            {
            for (int l=0;l<6;l++)
            {
                languageItems[l][117].append(textItems[114]);
            }
            }
            
        }
        break;
        
        
        case 98: //confirm entered string
        // Option 99 discards the input. Otherwise the login, or the password together with one '*'
        // per character in slot 116 (a 6-letter password gives six stars), is shared by one buffer
        // across all languages.
        if (valueID!=99)
        {
        if (targetTextItemSlot==0)
        {
        StringBuffer lgn=new StringBuffer(textItems[117].toString());
        
        for (int l=0;l<6;l++)
            languageItems[l][114]=lgn;
        
        }
            
        else if (targetTextItemSlot==1)
        {
        textItems[115]=new StringBuffer(textItems[117].toString());
        
        textItems[116].setLength(0);
        for (int x=0;x<textItems[117].length();x++)
        textItems[116].append("*");
        
        for (int l=0;l<6;l++)
            languageItems[l][115]=textItems[115];
        }
        }
        // Both paths return to login window 20 in menu mode.
        winRef.initWindow(20);
        modePrepare(2);
        break;
        
            
        default:
        break;
        
    }
    // Only actions started by the user play the click sound.
    if (isUserControlledAction)
    {
        soundRef.playSound(2,1);
    }
        clearScreen=true;
        return true;
}


/**
 * Called from wait mode 201 after it returns to modeAfterWaitComplete. Score-API answers update
 * the sign-in state and run success or error follow-ups; free and image requests drive the ad
 * chain.
 */
public void doActionAfterServerAnswer () //do these actions after server answer
//----------------------------------------------------------------------------
{
	if(onlineScoreRef.currentRequestType ==OnlineScore.REQUEST_TYPE_SCORE_API){
		if(onlineScoreRef.lastErrorCode == OnlineScore.ERROR_NO_ERROR){ //no errors complete action
			// A successful answer signs in the user when not yet signed in, or on an explicit
			// login or register. The user's config and saved state are then loaded, and sound is
			// set to match.
			if((!onlineScoreRef.isAuthorized&&!onlineScoreRef.isPreAuthorized)||onlineScoreRef.lastActionId ==OnlineScore.ACTION_LOGIN_USER||onlineScoreRef.lastActionId ==OnlineScore.ACTION_REGISTER_USER)
			{
				onlineScoreRef.isAuthorized=true;
				hiddenLineData[6]=0;
						
				funcRef.loadConfig(onlineScoreRef.userLogin);//load config for user
				if (loadGameState) funcRef.loadGameState(onlineScoreRef.userLogin);
						
				if (soundRef.isActive==true) soundRef.playSound(0,-1);
					else soundRef.stopSound();
			}
					
			// A successful upload also updates the pending flags and record ids from the reply.
			if (onlineScoreRef.lastActionId ==OnlineScore.ACTION_UPLOAD_SCORES) processScoresFromServerAnswer();
		}
				
			// Any error other than no-connection or the insert-row failure is treated as a login
			// failure. Sign-in is dropped and the notice leads to action 30. The text index is the
			// error code plus 118; for example, code 3 shows text 121.
			if(onlineScoreRef.lastErrorCode != OnlineScore.ERROR_NO_ERROR && onlineScoreRef.lastErrorCode != OnlineScore.ERROR_CANT_CONNECT_TO_SERVER && onlineScoreRef.lastErrorCode != OnlineScore.ERROR_SCORE_CANT_INSERT_NEW_ROW)
			{//login error
				onlineScoreRef.isAuthorized=false;
				onlineScoreRef.isPreAuthorized=false;
                        
				hiddenLineData[6]=1;
						
				showNotificationWindow(onlineScoreRef.lastErrorCode+118,30,0,true);
			}
			else if(onlineScoreRef.lastErrorCode != OnlineScore.ERROR_NO_ERROR)
			{
				// Other errors show their text and continue to the stored error action and option.
				showNotificationWindow(onlineScoreRef.lastErrorCode+118,doActionAfterRequestError,doActionAfterRequestErrorOption,true);	
			}
			else
			{
				// On success the stored follow-up runs, and then all stored follow-ups and any
				// parked request are cleared.
				doAction(doActionAfterRequest,doActionAfterRequestOption,0,false);
				doActionAfterRequest=-1;
				doActionAfterRequestOption=-1;
				doActionAfterRequestError=-1;
				doActionAfterRequestErrorOption=-1;
				
				requestActionAfterAuth=OnlineScore.ACTION_NO_ACTION;
				requestOptionAfterAuth=-1;
				requestStringAfterAuth="";
			}
	}
	else if(onlineScoreRef.currentRequestType ==OnlineScore.REQUEST_TYPE_FREE_REQUEST||onlineScoreRef.currentRequestType ==OnlineScore.REQUEST_TYPE_GET_HTTP_IMAGE)
	{
		// Success resets the connection error counter. Failures count up: the first two show
		// notice 137 and retry through ad option 2, which then uses the default banner. From the
		// third on, notice 138 names action 15 with option 999, which exits without an ad.
		if(onlineScoreRef.lastErrorCode == OnlineScore.ERROR_NO_ERROR)
		{//complete action
		doAction(doActionAfterRequest,doActionAfterRequestOption,0,false);
		connErrorCounter=0;	
		}
		else 
		{//show connect error
			connErrorCounter++;
			
			if(connErrorCounter<3)
				showNotificationWindow(137,36,2,true);	
			else
				showNotificationWindow(138,15,999,true);
				
		}
	}
}

//----------------------------------------------------------------------------
private void processScoresFromServerAnswer()//process answer
//----------------------------------------------------------------------------
{
    // Parses the upload reply from index 2: records of numbers separated by ':' and ended by '#'.
    // Field 0 is the table, field 1 the last record id, and fields 2 to 4 go into texts 131 to
    // 133. For example, "..1:57:3:10:99#" sets record id 57 for table 1 and marks bit 1 as done.
    int uploadDoneFlagMask=0;
    try
    {
    char[] array=onlineScoreRef.responseString.toCharArray();
    int curNotEmptyTable=-1;
    int curNumber=0;
    int curParameterInRecord=0;
    int copyStart=2;

    for(int i=copyStart;i<array.length;i++)
    {
    int chValue=array[i];//get char code

    // Any character other than a digit, ':' or '#' sets error 5 and stops parsing, but records
    // parsed before it still clear their flags below.
    if(chValue!='#'&&chValue!=':'&&(chValue<'0'||chValue>'9'))
    {
    onlineScoreRef.lastErrorCode=5;//unexpected symbol
    break;
    }

    if(chValue==':'||chValue=='#')
    {
    // An empty field, such as "::", throws NumberFormatException. That lands in the catch with
    // error 5 and leaves the pending flags unchanged.
    curNumber=Integer.valueOf(String.valueOf(array,copyStart,i-copyStart)).intValue();
            
    switch(curParameterInRecord)
    {
    case 0:
    curNotEmptyTable=curNumber;
    break;
    case 1:
    if(curNotEmptyTable>=0&&curNotEmptyTable<highScoresLastRecordId.length)
    {
        highScoresLastRecordId[curNotEmptyTable]=curNumber;
        // Shift binds tighter than &, so this is (1<<table)&7 and only tables 0 to 2 can be marked
        // done.
        uploadDoneFlagMask|=0x1<<curNotEmptyTable&0x7;
    }
    break;
    case 2:case 3:case 4:
    coreRef.convertNumberToString(textItems[129+curParameterInRecord],curNumber,0,0,false);
    break;
    default:
    break;
    }

    copyStart=i+1;
    curParameterInRecord++;
    }

    if(chValue=='#'&&i!=array.length-1)
    {
    curParameterInRecord=0;
    }
    }
        
    // Inverts the done bits and clears them from the pending set. For example, pending 0b101 with
    // done 0b001 leaves 0b100.
    uploadDoneFlagMask=(~(uploadDoneFlagMask&0x00000007));//inverse flag
    pendingUploadFlags=(pendingUploadFlags&0x00000007)&(uploadDoneFlagMask);//clear uploaded tables
        
    hiddenLineData[8]=(pendingUploadFlags!=0)?1:0;

    }
        catch (Exception e)
        {
        onlineScoreRef.lastErrorCode=5;
        }
        
}

//----------------------------------------------------------------------------
 private void afterLoadingSetup()
//----------------------------------------------------------------------------
{
	// Runs once, after the last resource group loads. It binds the active language, loads saved
	// state, builds the window, layout, input-grid and touch tables, then opens the first window
	// and enters menu mode.
	textItems = languageItems[currentLanguage];
	
	if(!firstLaunch&&loadGameState) funcRef.loadGameState(OnlineScore.getInstance().userLogin);
       
    // The first two loaded resource arrays become the sine and cosine tables.
    sin=resArrayMapping[0];
    cos=resArrayMapping[1];
	
	System.gc();//clear unused allocations
                                                 
    Sprite[][] winImageSetTemp={
{null,null,null,null,mainSprites[75],mainSprites[88],mainSprites[90],null},
{null,null,null,null,mainSprites[75],null,null,null},
{null,null,null,null,mainSprites[75],null,mainSprites[90],mainSprites[76]}};
                                                                                     
winImageSet=winImageSetTemp;
    
    // Value 6 of frame 0 is halved in place on both raster fonts, so running this twice per load
    // would halve it twice.
    mainSprites[70].setSpriteInfo(6, 0, mainSprites[70].getSpriteInfo(6,0)/2);//raster font
    mainSprites[71].setSpriteInfo(6, 0, mainSprites[71].getSpriteInfo(6,0)/2);//raster font

    Sprite[] winRasterFontSetTemp={mainSprites[70],mainSprites[71],mainSprites[72],mainSprites[73]};
	winRasterFontSet=winRasterFontSetTemp;
   
    //Init window property set
    int[][] windowPropSetTempTouch={
{0,-1,-1,-1,-2,2,1,2,0,-1,-1,0,0,128,0,0,1},
{1,-1,-1,-1,-1,2,8,2,0,-1,-1,0,0,128,0,0,0},
{2,-1,-1,-1,-7,2,15,0,0,1,-1,0,0,128,0,0,0},
{3,-1,-1,-12,-13,2,1,4,0,-1,-1,0,0,128,0,0,0},
{4,-1,-1,-12,-13,2,1,2,0,-1,-1,0,0,128,0,0,0},
{5,-1,-1,-12,-13,2,1,2,4,-1,-1,0,0,128,0,0,1},
{6,-1,-1,-1,-1,0,1,4,4,-1,2,0,0,128,0,1,1},
{17,-1,-1,-12,-13,0,1,4,4,-1,0,0,0,128,0,1,1},
{10,-1,-1,-1,-1,0,25,0,4,-1,17,0,0,128,0,1,0},
{0,-1,-1,-1,-4,1,0,0,0,-1,7,1,0,208,1,1,1},
{5,-1,-1,-1,-13,2,1,5,4,-1,19,0,0,128,0,0,1},
{11,-1,-1,-1,-1,2,1,2,4,-1,-1,0,0,128,0,0,0},
{12,-1,-1,-1,-13,2,14,0,0,-1,-1,0,0,128,1,0,0},
{13,-1,-1,-1,-1,2,1,12,4,-1,-1,0,0,128,0,0,0},
{14,-1,-1,-12,-13,2,12,1,4,-1,-1,0,0,128,0,0,0},
{16,-1,-1,-12,-13,2,31,0,4,-1,-1,0,0,128,0,0,0},
{2,-1,-1,-1,-1,1,22,0,4,-1,15,0,0,128,0,0,0},
{41,-1,-1,-1,-13,1,0,0,4,-1,18,0,0,128,0,0,1},
{28,-1,-1,-1,-1,2,1,2,0,-1,0,2,0,128,0,2,1},
{40,-1,-1,-12,-13,2,22,0,0,-1,-1,0,0,128,0,0,0},
{23,-1,-1,-12,-13,2,1,4,0,-1,-1,0,0,128,0,0,0},
{24,-1,-1,-12,-13,2,1,4,0,-1,-1,0,0,128,0,0,0},
{-1,-8,-9,-12,-13,2,1,20,0,24,23,0,0,128,0,0,0},
{-1,-1,-1,-12,-13,2,-1,0,4,-1,26,0,0,128,0,0,0},
{25,-1,-1,-12,-13,2,31,3,0,-1,-1,0,0,128,0,0,1},
{135,-1,-1,-12,-13,2,-1,3,0,-1,-1,0,0,128,0,0,0},
{-1,-1,-1,-1,-1,1,0,0,0,28,29,0,0,128,3,1,0},
{136,-1,-1,-12,-2,0,36,3,0,30,31,1,0,128,0,1,0},
{139,-1,-1,-12,-1,2,0,0,4,-1,32,0,0,128,0,1,1},
{140,-1,-1,-12,-1,2,0,0,4,-1,-1,0,0,128,0,0,0}};
    
    // One row per window id, as initWindow indexes it. Column 0 is the text slot, 6 and 7 the
    // follow-up action and option, 10 the soft-key set, and 11 a flag set below for some screen
    // sizes.
    windowPropSet=windowPropSetTempTouch;

    //init layout
    int[][] winLayoutDataInitSet={{SELECTOR_X_CORRECTION,SELECTOR_Y_CORRECTION,SELECTOR_OUTWINDOW_OFFSET,WINDOW_FRAME_WIDTH,WINDOW_FRAME_HEIGHT,WINDOW_INNER_OFFSET_WIDTH,WINDOW_INNER_OFFSET_HEIGHT,ICON_CORNER_OFFSET,0,WINDOW_INTER_LINE_GAP,0,0},
                                  {SELECTOR_X_CORRECTION,SELECTOR_Y_CORRECTION,SELECTOR_OUTWINDOW_OFFSET,WINDOW_FRAME_WIDTH,WINDOW_FRAME_HEIGHT,WINDOW_INNER_OFFSET_WIDTH,WINDOW_INNER_OFFSET_HEIGHT,ICON_CORNER_OFFSET,0,     0             ,0,0},
                                  {SELECTOR_X_CORRECTION,SELECTOR_Y_CORRECTION,SELECTOR_OUTWINDOW_OFFSET,0,             WINDOW_FRAME_HEIGHT,WINDOW_INNER_OFFSET_WIDTH,WINDOW_INNER_OFFSET_HEIGHT,ICON_CORNER_OFFSET,0,     WINDOW_INTER_LINE_GAP/2       ,1,0}};
    winLayoutDataSet=winLayoutDataInitSet;

    //init window property and layout data sets
    if (BUILD_SCREEN_WIDTH==320&&BUILD_SCREEN_HEIGHT==240)
    {
    windowPropSet[19][11]=1;
    }

    if (BUILD_SCREEN_WIDTH==320&&BUILD_SCREEN_HEIGHT==480)
    {
    winLayoutDataSet[2][9]=WINDOW_INTER_LINE_GAP-10;
    }
    else if (BUILD_SCREEN_WIDTH==360&&BUILD_SCREEN_HEIGHT==640)
    {
	winLayoutDataSet[2][9]=WINDOW_INTER_LINE_GAP;
	winLayoutDataSet[2][11]=3;
	windowPropSet[15][11]=1;
	windowPropSet[7][11]=1;
    }
    else if (BUILD_SCREEN_WIDTH==480&&BUILD_SCREEN_HEIGHT==800)
    {
	winLayoutDataSet[2][9]=WINDOW_INTER_LINE_GAP;
    }
    else if (BUILD_SCREEN_WIDTH==720&&BUILD_SCREEN_HEIGHT==1280)
    {
	winLayoutDataSet[2][9]=WINDOW_INTER_LINE_GAP;
    }   
    else if (BUILD_SCREEN_WIDTH==1080&&BUILD_SCREEN_HEIGHT==1920)
    {
	winLayoutDataSet[2][9]=WINDOW_INTER_LINE_GAP;
    }
    else if (BUILD_SCREEN_WIDTH==640&&BUILD_SCREEN_HEIGHT==480)
    {
	winLayoutDataSet[2][9]=WINDOW_INTER_LINE_GAP;
	windowPropSet[10][11]=1;
	windowPropSet[19][11]=1;
	windowPropSet[15][11]=1;
	windowPropSet[7][11]=1;
    }   
    
    characterWidth=mainSprites[3].frameWidth;
    characterHeight=mainSprites[3].frameHeight;

    //store default options state
    for (int v=0;v<optionsData.length;v++)
    {
   		 // Column 0 of each option row is copied into optionsDataDefault.
   		 optionsDataDefault[v][0]=optionsData[v][0];
    }
    
    // Narrow screens use only upper-case symbols, so both case sets are the same.
    if (BUILD_SCREEN_WIDTH<176)
    {
    SYMBOL_DATA_LOWER_CASE=new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ_.$-0123456789+[");
    SYMBOL_DATA_UPPER_CASE=new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ_.$-0123456789+[");
    }
    else 
    {
    SYMBOL_DATA_LOWER_CASE=new StringBuffer("abcdefghijklmnopqrstuvwxyz_.$-0123456789\\[");
    SYMBOL_DATA_UPPER_CASE=new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ_.$-0123456789\\[");
    }
    //calc grid dimensions
    gridRowNumber=SYMBOL_DATA_UPPER_CASE.length()/GRID_SYMBOLS_IN_ROW+((SYMBOL_DATA_UPPER_CASE.length()%GRID_SYMBOLS_IN_ROW!=0)?1:0);
    
    // The row count above was computed with the earlier per-row value; from here on, the 640x480
    // build uses 10 columns for the gap and grid width.
    if (BUILD_SCREEN_WIDTH==640&&BUILD_SCREEN_HEIGHT==480)
    {
    GRID_SYMBOLS_IN_ROW=10;
    }

    // The symbol columns span the screen width; for example, width 480 with 10 per row gives a gap
    // of 48.
    symbolGapX=deviceScreenWidth/GRID_SYMBOLS_IN_ROW;
    
    if (BUILD_SCREEN_WIDTH==320&&BUILD_SCREEN_HEIGHT==240)
   {
	 symbolGapY=winRasterFontSet[0].getSpriteInfo(6,45)*2+winRasterFontSet[0].getSpriteInfo(7,46)/2;
   }   
   else if (BUILD_SCREEN_WIDTH==240&&BUILD_SCREEN_HEIGHT==400)
   {
   symbolGapY=symbolGapX+2;
   }
   else if (BUILD_SCREEN_WIDTH==240&&BUILD_SCREEN_HEIGHT==320)
   {
	symbolGapY=symbolGapX-4;
   } 
   else symbolGapY=symbolGapX;
  
    //calc grid size
    int gridWidth=mainSprites[76].frameWidth+(GRID_SYMBOLS_IN_ROW-1)*symbolGapX;
    // The grid is one cell sprite plus a gap per extra column or row. For example, a cell width of
    // 40 with 10 columns and a gap of 48 gives 40+9*48 = 472.
    int gridHeight=mainSprites[76].frameHeight+(gridRowNumber-1)*symbolGapY;
    
    // Centres the grid on screen, then adds fixed per-build offsets.
    symbolGridStartX=(deviceScreenWidth-gridWidth)>>1;
    symbolGridStartY=(deviceScreenHeight-gridHeight)>>1;

    if (BUILD_SCREEN_HEIGHT==640) symbolGridStartY+=10;
    else if (BUILD_SCREEN_HEIGHT==320) symbolGridStartY-=7;
    if (BUILD_SCREEN_WIDTH==240&&BUILD_SCREEN_HEIGHT==400) symbolGridStartY-=24;
    if (BUILD_SCREEN_WIDTH==480&&BUILD_SCREEN_HEIGHT==360) symbolGridStartY+=15;
    if (BUILD_SCREEN_WIDTH==640&&BUILD_SCREEN_HEIGHT==480) symbolGridStartY+=15;
    if (BUILD_SCREEN_WIDTH==640&&BUILD_SCREEN_HEIGHT==480) symbolGridStartY+=36;

  if (BUILD_SCREEN_WIDTH==240&&BUILD_SCREEN_HEIGHT==400) symbolGridStartY+=22;
  if (BUILD_SCREEN_WIDTH==320&&BUILD_SCREEN_HEIGHT==480) symbolGridStartY-=22;
    
    // Entries 6 to 9 frame the grid one gap wider on each side, starting one and a half gaps above
    // it.
    winAfterInitLayoutData[6]=symbolGridStartX-symbolGapX;
    winAfterInitLayoutData[7]=symbolGridStartY-symbolGapY-symbolGapY/2;
    winAfterInitLayoutData[8]=gridWidth+2*symbolGapX;
    winAfterInitLayoutData[9]=gridHeight+2*symbolGapY;
    
    // The typed text sits halfway into the space between the frame top and the first grid row.
    inputStringY=symbolGridStartY-(symbolGapY+symbolGapY/2)/2;
    
  if (BUILD_SCREEN_WIDTH==240&&BUILD_SCREEN_HEIGHT==320) inputStringY+=14;
  if (BUILD_SCREEN_WIDTH==240&&BUILD_SCREEN_HEIGHT==400) inputStringY+=10;
  if (BUILD_SCREEN_WIDTH==480&&BUILD_SCREEN_HEIGHT==320) {winAfterInitLayoutData[7]+=12;winAfterInitLayoutData[9]-=20;inputStringY+=15;}
  if (BUILD_SCREEN_WIDTH==320&&BUILD_SCREEN_HEIGHT==480) inputStringY+=18;
  if (BUILD_SCREEN_WIDTH==176&&BUILD_SCREEN_HEIGHT==220);
  if (BUILD_SCREEN_WIDTH==128&&BUILD_SCREEN_HEIGHT==160) inputStringY+=3;
  if (BUILD_SCREEN_WIDTH==640&&BUILD_SCREEN_HEIGHT==480) inputStringY+=15;
  
	 // Every language table gets its own buffer copy of the stored login and password.
	 for (int l=0;l<6;l++)
	 {
	 for (int i=0;i<startLevel.length;i++)
	 {
		 languageItems[l][114]=new StringBuffer(onlineScoreRef.userLogin); //set default user
		 languageItems[l][115]=new StringBuffer(onlineScoreRef.userPassword); //set default pass
	 }
	 }
     
     // Any login other than the default counts as pre-authorised, so upload requests skip the
     // login window; 0 in hiddenLineData[6] marks signed in.
     if (onlineScoreRef.userLogin.endsWith("DEFAULTUSER")==false)
         {
        onlineScoreRef.isPreAuthorized=true;
        hiddenLineData[6]=0;
         }
	 
//set version
	String midletVer="1.80.01";
	for (int l=0;l<6;l++)
	 {
		// The version text is appended to slot 6 of every language. Texts 137 and 138 hold the
		// connection notices used by doActionAfterServerAnswer.
		languageItems[l][6].append(midletVer);		
		languageItems[l][137]=new StringBuffer("There has been a connectivity error! Unfortunately without seeing advertisements from our sponsors you can not save your game progress after exit!");
		languageItems[l][138]=new StringBuffer("There has been a connectivity error! Unfortunately without seeing advertisements from our sponsors you can play only 3 levels!");
	 }
	 
	 //sound
	 if(soundRef!=null) soundRef.isActive=true;
	 
	 hiddenLineData[3]=1;

	 //init touch buttons by length
	 touchButtonsImages=new TrantorImage [touchButtonsData.length*2];
	 touchButtonsDimensions=new int[touchButtonsData.length][3];
	 
	 //measure buttons length
	 if (deviceScreenWidth>1000) TOUCH_BUTTONS_DEFAULT_SIZE=160;
	 else if (deviceScreenWidth>720) TOUCH_BUTTONS_DEFAULT_SIZE=120;
	 else if (deviceScreenWidth>400) TOUCH_BUTTONS_DEFAULT_SIZE=90;
	 else if (deviceScreenWidth>=320) TOUCH_BUTTONS_DEFAULT_SIZE=70;
		else TOUCH_BUTTONS_DEFAULT_SIZE=50;
	 
	 // Images must load first, because initTouchButtons positions buttons from the measured image
	 // sizes.
	 loadTouchButtons(); //load image
	 initTouchButtons(); //init data
	 
    // 0 when online leaderboards are used and 1 otherwise; case 95 changes it later.
    hiddenLineData[12]  = com.mellato.Android.Jumpmania.getInstance().useGooglePlayScore?0:1;
	
    //init window and start game
    winRef=new Window(this);
    
    // First launch sends an install notice (the URL can be overridden by a system property) and
    // opens window 25. Later launches restore sound from the options and open the menu.
    if(firstLaunch)
    {
    String installNotify=System.getProperty("jumpmania.installUrl", "http://gamestudio.example/i.php?p=36&g=7&b=Android&l=0");
    OnlineScore.getInstance().doHTTPRequest(installNotify);
    winRef.initWindow(25);
    }
    else
    {
       	if (optionsData[0][0]==0) soundRef.isActive=false;
       	else soundRef.isActive=true;
    	soundRef.playSound(0,-1);
    	winRef.initWindow(2);
	    // Window 25's follow-up becomes action 1 option 3, the same as case 96 sets on first
	    // launch.
	    windowPropSet[25][6]=1;
	    windowPropSet[25][7]=3;
            
	    if (optionsData[17][0] == 0){
	    	hiddenLineData[12] = 0;
	    }
    	currentTouchButtonSet=2;
   }
	com.mellato.Android.Jumpmania.getInstance().interstitial.showInterstitial();
	 
	//init banner manager
	adMan = new AdManager("YOUR_AD_APP_ID",559,deviceScreenWidth,deviceScreenHeight);
        // The client id is stored as text; run() parses it back when the game shuts down.
        adMan.setCID(String.valueOf(clientID));
    modePrepare(2);
    
    coreRef.keyCode=0;
    coreRef.pressedKey=0;

}

//---------------------------------------------------------------------------- 
public void showNotificationWindow (int textLine,int newAction,int newOption,boolean needGoToSite)
//---------------------------------------------------------------------------- 
{
// Reuses window 23 for every notice, filling its text slot and its follow-up action and option.
// With needGoToSite, soft-key set 26 is attached with the same follow-up; otherwise -1 attaches
// none.
windowPropSet[23][0]=textLine;
windowPropSet[23][6]=newAction;
windowPropSet[23][7]=newOption;
    
if (needGoToSite)
{
windowPropSet[23][10]=26;
    softKeyIconsPropSet[26][1]=newAction;
    softKeyIconsPropSet[26][2]=newOption;
}
else
{
windowPropSet[23][10]=-1;
}

winRef.initWindow(23);
modePrepare(2);
}


//---------------------------------------------------------------------------- 
public void loadTouchButtons ()
//---------------------------------------------------------------------------- 
{
	// Only buttons whose column 9 is 0 or 2 get images and sizes. Others keep the 0x0 size from
	// the freshly allocated array, and a missing file leaves the default square size.
	for (int k=0;k<touchButtonsData.length;k++)//measure sizes
	{
    if (touchButtonsData[k][9]==0||touchButtonsData[k][9]==2)//need draw 
     {
    	int bw=TOUCH_BUTTONS_DEFAULT_SIZE;int bh=TOUCH_BUTTONS_DEFAULT_SIZE;
	try 
    	{
    		touchButtonsImages[k]=TrantorImage.createImage(assetsSizeFolder+"/buttons/bn"+k+".png");
    		touchButtonsImages[touchButtonsData.length+k] = TrantorImage.createImage(assetsSizeFolder+"/buttons/bp"+k+".png");
    		bw=touchButtonsImages[k].getWidth();
    		bh=touchButtonsImages[k].getHeight();
    	} 
    	catch (Exception e) {}
            
    	touchButtonsDimensions[k][0]=bw;
        touchButtonsDimensions[k][1]=bh;
    } 
	}
}


//---------------------------------------------------------------------------- 
public void initTouchButtons ()
//---------------------------------------------------------------------------- 
{

	//reset size
	if (deviceScreenWidth>1000)	{	
	// Button 0 is anchored to the top-right corner by half its image size plus a margin (10 on the
	// widest screens, 5 otherwise). Column 0 of each button names the entry in
	// touchButtonsDimensions used for its size.
	touchButtonsData[0][1]=deviceScreenWidth-touchButtonsDimensions[touchButtonsData[0][0]][0]/2-10;
	touchButtonsData[0][2]=(touchButtonsDimensions[touchButtonsData[0][0]][1]/2)+10;
	TOUCH_BUTTONS_DEFAULT_SIZE=160;	
	}
	else if (deviceScreenWidth>700)
	{
	touchButtonsData[0][1]=deviceScreenWidth-touchButtonsDimensions[touchButtonsData[0][0]][0]/2-5;
	touchButtonsData[0][2]=(touchButtonsDimensions[touchButtonsData[0][0]][1]/2)+5;
	TOUCH_BUTTONS_DEFAULT_SIZE=120;
	}
	else if (deviceScreenWidth>400)
	{
	touchButtonsData[0][1]=deviceScreenWidth-touchButtonsDimensions[touchButtonsData[0][0]][0]/2-5;
	touchButtonsData[0][2]=(touchButtonsDimensions[touchButtonsData[0][0]][1]/2)+5;
	TOUCH_BUTTONS_DEFAULT_SIZE=90;
	}
	else if (deviceScreenWidth>=320&&deviceScreenHeight>=400) 
	{
	touchButtonsData[0][1]=deviceScreenWidth-touchButtonsDimensions[touchButtonsData[0][0]][0]/2-5;
	touchButtonsData[0][2]=(touchButtonsDimensions[touchButtonsData[0][0]][1]/2)+5;	
	TOUCH_BUTTONS_DEFAULT_SIZE=75;
	}
	else 
	{
	touchButtonsData[0][1]=deviceScreenWidth-touchButtonsDimensions[touchButtonsData[0][0]][0]/2-5;
	touchButtonsData[0][2]=(touchButtonsDimensions[touchButtonsData[0][0]][1]/2)+5;
	TOUCH_BUTTONS_DEFAULT_SIZE=50;
	}
	
	// Moves button 0 down by one full image height.
	touchButtonsData[0][2]+=touchButtonsDimensions[touchButtonsData[0][0]][1];
	
	int secondRowY=touchButtonsData[0][2]+touchButtonsDimensions[touchButtonsData[0][0]][1]/2;
	
	int controlButtonsOffset=deviceScreenWidth/3;
	int height=deviceScreenHeight-secondRowY;
	// Buttons 1 to 3 are squares as wide as button 1's image. Buttons 1 and 2 sit side by side
	// bottom-left, and 3 sits bottom-right; for example, with size 90 on an 800-high screen,
	// button 1 is centred at (45,755) and button 2 at (135,755).
	int tWH=touchButtonsDimensions[touchButtonsData[1][0]][0];
	
	touchButtonsData[1][1]=tWH/2;
	touchButtonsData[1][2]=deviceScreenHeight-tWH/2;
	
	touchButtonsDimensions[1][0]=tWH;
	touchButtonsDimensions[1][1]=tWH;
	
	touchButtonsData[2][1]=tWH/2+tWH;
	touchButtonsData[2][2]=deviceScreenHeight-tWH/2;
	
	touchButtonsDimensions[2][0]=tWH;
	touchButtonsDimensions[2][1]=tWH;
	
	touchButtonsData[3][1]=deviceScreenWidth-tWH/2;
	touchButtonsData[3][2]=deviceScreenHeight-tWH/2;
	
	touchButtonsDimensions[3][0]=tWH;
	touchButtonsDimensions[3][1]=tWH;

	// Buttons 5 and 4 take the bottom-left and bottom-right corners, with a margin of a tenth of
	// their width.
	touchButtonsData[5][1]=touchButtonsDimensions[5][0]/2+touchButtonsDimensions[5][0]/10;
	touchButtonsData[5][2]=deviceScreenHeight-(touchButtonsDimensions[5][1]/2+touchButtonsDimensions[5][0]/10);
	
	touchButtonsData[4][1]=deviceScreenWidth-(touchButtonsDimensions[4][0]/2+touchButtonsDimensions[4][0]/10);
	touchButtonsData[4][2]=deviceScreenHeight-(touchButtonsDimensions[4][1]/2+touchButtonsDimensions[4][0]/10);

	//init coords
	for (int k=0;k<touchButtonsData.length;k++)
	{
		// Converts each centre into bounds. Columns 5 to 8 hold top, bottom, left and right, and
		// column 4 the squared half-width; for example, a width of 90 gives 45*45 = 2025.
		int h=touchButtonsDimensions[touchButtonsData[k][0]][1];
	    int w=touchButtonsDimensions[touchButtonsData[k][0]][0];
		touchButtonsData[k][4]=(w/2)*(w/2);

		touchButtonsData[k][5]=touchButtonsData[k][2]-(h>>1);
	    touchButtonsData[k][6]=touchButtonsData[k][2]+(h>>1);
	    touchButtonsData[k][7]=touchButtonsData[k][1]-(w>>1);
	    touchButtonsData[k][8]=touchButtonsData[k][1]+(w>>1);
	}

}


//---------------------------------------------------------------------------- 
public void resetTouchVars()
//---------------------------------------------------------------------------- 
{
	// -999999 puts every pointer value far off screen, so no leftover position can fall inside a
	// button.
	tapStatus=TAP_STATUS_NO_TAP;
	
	pointerX=-999999;
	pointerY=-999999;
	currentPointerX=-999999;
	currentPointerY=-999999;
	pointerStartDragX=-999999;
	pointerStartDragY=-999999;
	dragModeActive=false;
	tapStartTime=-999999;
	
}

//---------------------------------------------------------------------------- 
public void modePrepare(int mode)//prepare mode
//----------------------------------------------------------------------------
{
    // Every mode starts with a full clear; modes that draw over the previous frame turn it off
    // again below.
    clearScreen=true;

    switch (mode)
    {
        // The previous splash image is dropped before the next one loads. If loading fails, the
        // shown time is moved back 1500 ms, so gameLoop moves on at the next frame.
        case 0: //splash screen
	    {
	    	try{
	    		splashRef=null;
	    		System.gc();
	    		splashRef=TrantorImage.createImage(assetsSizeFolder+SPLASH_FILES[currentSplashIndex]);
	    		screenShownTime=System.currentTimeMillis();	
	    		clearScreen=false;
	    		}
	    	catch (Exception e) {splashRef=null;screenShownTime=System.currentTimeMillis()-1500;}
	    }
	    break;

    case 1: //preload resources
    // Starts loading the resource group at resGlobalIndex; inPersistentResLoad then continues
    // through the groups.
    coreRef.initLoadResources(resGlobalIndex);
    clearScreen=false;
    break;
    
    case 2: //menu
    clearScreen=false;
    winRef.isActive=true;
    break;

    case 3:
    initPreGame();
    break;

    case 4: //in game
    initGame();
    if (optionsData[16][0]!=1) currentTouchButtonSet=0;
    else currentTouchButtonSet=1;
    break;
    	
    case 200://init input box
    textItems[104]=STAR_ANIMATION_HOLDER;//clear symbol
    textItems[117].setLength(0);
    inputTextCursorOffset=0;
    currentInputTextCase=0;
    winRef.initWindow(22);
    break;
    
    case 201: //init connection
     // -1 means still waiting. The 1000 ticks count frames of at least 50 ms, so the wait lasts 50
     // s or more.
     statusAfterWaitComplete=-1;
     waitForAnswerTicks=1000;
     break;

    default:
    break;
    }
    
    // loopMode changes only after the case runs, so initPreGame and initGame still see the
    // previous mode.
    loopMode=mode;

    coreRef.keyCode=0;
    coreRef.pressedKey=0;
        
    resetTouchVars();
}


//---------------------------------------------------------------------------- 
protected void gameLoop() //loop function for main thread
//---------------------------------------------------------------------------- 
{
    // Key state is computed before dispatch, so each mode reads the keys for the current frame.
    coreRef.calcKey();
            
    switch (loopMode)
    {
     case 0: //splash screens
    {
    	// Each splash stays for more than 1.5 s. After the last one, a closing image loads with
    	// its timer already expired, and the next step starts resource loading; with two splash
    	// files, indexes 0 and 1 show, 2 loads the closing image, and 3 enters mode 1.
    	if (System.currentTimeMillis()-screenShownTime>1500){
    	currentSplashIndex++;
        
    	if (currentSplashIndex==SPLASH_FILES.length) {
    		splashRef=null;
    		System.gc();
    	screenShownTime=System.currentTimeMillis()-1500;	
    	clearScreen=true;	
		try{
    		splashRef=TrantorImage.createImage(assetsSizeFolder+"/t.png");
    		}
    	catch (Exception e) {splashRef=null;}
    	}
        else if (currentSplashIndex>SPLASH_FILES.length) modePrepare(1);
        else modePrepare(0);
    	}
    }
    break;

    case 1:
    inPersistentResLoad();
    break;
    
   case 2: //menu
   {
       // Key 7 opens the rating page and key 9 the more-games page. Both clear all key and touch
       // state so a single press opens the page once.
       if ((coreRef.keyCode&Core.GAME_NUM_7)==Core.GAME_NUM_7)
       {
       Intent browserIntent =new Intent("android.intent.action.VIEW", Uri.parse(RATE_GAME_LINK));
       com.mellato.Android.Jumpmania.getInstance().startActivity(browserIntent);
       coreRef.keyCode = 0;
       coreRef.holdKeyStore = 0;
       coreRef.holdKeyCode = 0;
       coreRef.holdKeyCounter = 10;
       coreRef.tempKeyStore = 0;
       coreRef.pressedKey = 0;
       resetTouchVars();
       }

       if ((coreRef.keyCode&Core.GAME_NUM_9)==Core.GAME_NUM_9)
       {
           Intent browserIntent =new Intent("android.intent.action.VIEW", Uri.parse(MORE_GAMES_LINK));
           com.mellato.Android.Jumpmania.getInstance().startActivity(browserIntent);

           coreRef.keyCode = 0;
           coreRef.holdKeyStore = 0;
           coreRef.holdKeyCode = 0;
           coreRef.holdKeyCounter = 10;
           coreRef.tempKeyStore = 0;
           coreRef.pressedKey = 0;
           resetTouchVars();
       }

    winRef.processWindow();
    }
    break;
    
    case 3:
    inPreGame();
    break;

    case 4:
    inGame();
    break;

    case 10:
    inNextLevel();
    break;
    
    case 200: //input text handler
    inInputTextControl();
    winRef.processWindow();
    break;

    case 201://wait for connection result
    clearScreen=true;
    
    // On timeout the answer is treated as a connection failure.
    if (waitForAnswerTicks--<=0)
    {
    statusAfterWaitComplete=1;
    onlineScoreRef.lastErrorCode=OnlineScore.ERROR_CANT_CONNECT_TO_SERVER;
    }
    
    // Status 1 and status 0 both end the wait the same way: back to modeAfterWaitComplete, then
    // the answer is handled.
    if (statusAfterWaitComplete==1)
    {
        modePrepare(modeAfterWaitComplete);//return to menu
        doActionAfterServerAnswer();
    }
    if (statusAfterWaitComplete==0)
    {
        modePrepare(modeAfterWaitComplete);//return to menu
        doActionAfterServerAnswer();
    }
    break;

    default:
    break;
    }
}


//---------------------------------------------------------------------------- 
protected void inPersistentResLoad()
//---------------------------------------------------------------------------- 
{
 // loadResources returns true once the current group is complete. The next group then starts, or
 // after the last group the one-time setup runs.
 resInitReady=coreRef.loadResources();

if (resInitReady)
{
resGlobalIndex++;
if (resGlobalIndex<resGlobalData.length)
coreRef.initLoadResources(resGlobalIndex);
else
{
System.gc();//clear unused allocations
loadedArea=currentArea;

afterLoadingSetup();
}
}
}

//---------------------------------------------------------------------------- 
@Override
public void run ()//main game loop
//----------------------------------------------------------------------------
{
    long frameDuration=0;
    // Waits for the first size change by counting yields, not milliseconds. When the count runs
    // out, the size change is forced with -1, -1.
    int sizeWaitCountdown=5*60*1000;
    
    while (!isSizeChanged)
    {
    Thread.yield();
    if (sizeWaitCountdown--<0) {isSizeChanged=true;active=true;gameCanvas.sizeChanged(-1, -1);}
    }
    
    screenIsReady=true;
    init();
    
    // A fresh start shows the splash screens; with resources already loaded, frames start at once.
    if (resGlobalIndex==0) modePrepare(0);
    else active=true;
    
	long frameStartTime ;
    
        while (stillWorkFlag)
        {
            frameStartTime=System.currentTimeMillis();
        if (active)
        {
            active=false;
            Canvas c=null;
            
        try
        {
            // The frame runs and paints only while a canvas is available, and it holds the canvas
            // instance's lock while it does.
            c = GameMainCanvas.getInstance().getHolder().lockCanvas(null);
            synchronized(GameMainCanvas.getInstance())
            {
            if (c!=null)
            {
            // While an answer is awaited, game logic pauses but painting continues.
            if (!isWaitingAnswer) gameLoop();	
            active=true;
			GameMainCanvas.getInstance().paint(c);
            }
            }
        } 
            finally
        {
        // The canvas is posted even if the frame threw an exception.
        if (c!=null&&GameMainCanvas.getInstance()!=null)
            GameMainCanvas.getInstance().getHolder().unlockCanvasAndPost(c);
        }
        active=true;
        
        frameDuration=System.currentTimeMillis()-frameStartTime;
        // Frames are capped at 20 per second; for example, a 30 ms frame sleeps for 20 ms.
        if (frameDuration<50) try {Thread.sleep(50-frameDuration);}catch(Exception e){}
        else Thread.yield();
        }
        else Thread.yield();
    }
    
        try {
            // A client id that cannot be parsed becomes -1.
            clientID=Integer.parseInt(adMan.getCID());
        } catch (Exception e) {
            clientID=-1;
        }
        
        // A non-zero afterEndAction hands control to a Wrapper; otherwise the activity is finished
        // unless it is already finishing.
        if (afterEndAction!=0)
        {
            active=false;
            new Wrapper(Jumpmania.getInstance()).startWrapper(afterEndAction);
        }
        else
        {
        if (com.mellato.Android.Jumpmania.getInstance()!=null&&!com.mellato.Android.Jumpmania.getInstance().isFinishing())
        com.mellato.Android.Jumpmania.getInstance().finish();
        }
}

/**
 * Empty; run() paints through GameMainCanvas.paint instead.
 */
public void paint(Canvas g)
{ }


/**
 * Empty hook, taking the window and graphics, for drawing before the window content.
 */
public void drawWindowCustomElementsBefore (Window win,TrantorGraphics g)//stub method
{ }

/**
 * Empty hook for drawing after the window content.
 */
public void drawWindowCustomElementsAfter (Window win,TrantorGraphics g)//stub method
{ }


@Override
public void init ()
{
	// Only delegates to the GameSetup setup; run() calls it once the surface size is known.
	super.init();
}

/**
 * Empty here; gameLoop calls it each frame in input mode 200, and a subclass can supply the
 * behaviour.
 */
protected void inInputTextControl ()
{ }

/**
 * Empty here; modePrepare(3) calls it before the level starts.
 */
protected void initPreGame ()
{ }

/**
 * Empty here; modePrepare(4) calls it when play begins.
 */
protected void initGame ()
{ }

/**
 * Empty here; gameLoop calls it each frame in mode 3.
 */
protected void inPreGame ()
{ }

/**
 * Empty here; gameLoop calls it each frame in mode 4.
 */
protected void inGame ()
{ }

/**
 * Empty here; gameLoop calls it each frame in mode 10.
 */
protected void inNextLevel ()
{ }

/**
 * Empty hook for in-game drawing.
 */
protected void paintInGame ()
{ }
}
