/*
 * Runs the game's shared helpers around one lazily created singleton that keeps a reference to
 * GameMain's singleton and reads and writes its fields directly. Its main part is a pool of 100
 * particles, each an int array of 14 packed slots. addParticle claims a free slot,
 * proceedParticles advances delay, motion, animation, timeout and clipping once per tick, and
 * drawParticles renders what is left as sprite frames or text. Text particles use text slots 104
 * to 113, which getFreeTextSlot hands out. The rest handles score, achievement unlocks, number
 * drawing, a connectivity check, and saving and loading settings through SharedPreferences and
 * per-user byte files, whose 4-byte field order must match between saveConfig and loadConfig.
 */
package com.mellato;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.google.android.gms.games.Games;
import com.mellato.Android.Jumpmania;
import com.mellato.core.Core;
import com.mellato.core.OnlineScore;
import com.mellato.core.Sprite;
import com.mellato.core.Wrappers.TrantorGraphics;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class GameMainFunc {

	/**
	 * Created by the first getInstance call. killInstance clears it, so the next call builds a new
	 * object with an empty particle pool and a fresh GameMain reference.
	 */
	private static GameMainFunc gameMainFuncRef = null;

	public static GameMainFunc getInstance(){
		if (gameMainFuncRef == null){
			gameMainFuncRef = new GameMainFunc();
		}
		return gameMainFuncRef;
	}

	public static void killInstance(){
		gameMainFuncRef = null;
	}

	/**
	 * Read only once, in the constructor. A GameMain singleton created later is not seen until
	 * this object is itself rebuilt.
	 */
	private GameMain gameMainRef = null;
	
	private GameMainFunc(){
		// A new int matrix is all zeros, so every slot starts as PRTCL_TYPE_NOT_ACTIVE (0) without
		// an explicit clear.
		particles = new int [PARTICLE_TOTAL_NUMBER][PARTICLE_ARRAY_STEP_SIZE];  
		// Starts at 0, not -1. The first proceedParticles pass therefore scans slot 0, finds
		// nothing active and resets the index to -1.
		particlesTopIndex = 0;
		aliveParticlesCount = 0;
		gameMainRef = GameMain.getInstance();	
	}

	/**
	 * The table for the current game type is a flat list of pairs: level, then dialogue id. It
	 * returns the id of the first pair whose level equals currentLevel, or -1 when no pair
	 * matches. For example, {3, 12, 7, 15} at level 7 gives 15.
	 */
	public int getDialogueId() {
		int _dialoguesArr[] = gameMainRef.dialoguesTips[gameMainRef.gameType];
		int _dialogueId = -1;
		for (int _i = 0; _i < _dialoguesArr.length; _i+=2) {					
			if (_dialoguesArr[_i] == gameMainRef.currentLevel) {
				_dialogueId = _dialoguesArr[_i+1];
				break;
			}
		}
		return _dialogueId;
	}	
	
	public void clearTextSlots(){
		// text slots 104..113 are reserved for particles, in all 6 languages
		for (int _i = 104; _i <= 113; _i++){		
			for (int _j = 0; _j < 6; _j++){
				gameMainRef.languageItems[_j][_i] = null;
			} 
		}
		// Resets only the counter. The type slots in particles are left unchanged.
		aliveParticlesCount = 0;
	}
	
	// ------------ PARTICLE SYSTEM ---------------
	public int[][] particles;			
	// each particle is stored as one int array used as a small structure
	public static final int PARTICLE_TOTAL_NUMBER = 100;		
	/**
	 * Must equal the number of slot indices defined below (0 to 13). Adding a slot means raising
	 * this value.
	 */
	public static final int PARTICLE_ARRAY_STEP_SIZE = 14;
	
	public static final int PARTICLE_TYPE = 0; 
	public static final int PARTICLE_CONTROL_FLAGS = 1;
	public static final int PARTICLE_ANCHOR_X = 2;
	public static final int PARTICLE_ANCHOR_Y = 3;
	public static final int PARTICLE_SCREEN_X = 4;
	public static final int PARTICLE_SCREEN_Y = 5;
	/**
	 * Slots 6, 7, 10 and 12 change meaning with the particle type. For example, slot 6 is a
	 * per-tick x step for linear particles but a packed set of spiral parameters for the combo
	 * spiral.
	 */
	public static final int PARTICLE_DELTA_X_OR_PARAM_1 = 6;
	public static final int PARTICLE_DELTA_Y_OR_PARAM_2 = 7;
	public static final int PARTICLE_CLIP_REGION_INDEX = 8;
	public static final int PARTICLE_SPRITE_OR_TEXT_INDEX = 9;
	public static final int PARTICLE_ANIM_FRAME_OR_FONT_ID = 10;
	public static final int PARTICLE_WIDTH_HEIGHT = 11;
	public static final int PARTICLE_PARAM_3_OR_COUNTER_1 = 12;
	/**
	 * Packs two counters: the start delay in the low 16 bits and the timeout countdown in the high
	 * 16 bits.
	 */
	public static final int PARTICLE_DELAY_TIMEOUT_COUNTER = 13;
	
	public static final int PRTCL_TYPE_NOT_ACTIVE = 0;
	public static final int PRTCL_TYPE_LINEAR = 1;
	public static final int PRTCL_TYPE_CUSTOM_SCORE_BONUS = 2;
	public static final int PRTCL_TYPE_CUSTOM_COMBO_SPIRAL = 3;
	public static final int PRTCL_TYPE_CUSTOM_STARS_1 = 4;
	public static final int PRTCL_TYPE_CUSTOM_STARS_2 = 5;
	public static final int PRTCL_TYPE_CUSTOM_SPLINTER = 6;
	
	/**
	 * Bit flags that are combined with OR in the PARTICLE_CONTROL_FLAGS slot.
	 */
	public static final int PRTCL_FLAG_TEXT_STRING_TYPE = 0x01;
	public static final int PRTCL_FLAG_CLEAR_TEXT_SLOT_AT_END = 0x02;
	public static final int PRTCL_FLAG_WITHOUT_ANIMATION = 0x04;
	public static final int PRTCL_FLAG_REVERSE_ANIMATION = 0x08;
	public static final int PRTCL_FLAG_PLAY_TILL_LAST_FRAME = 0x10;
	public static final int PRTCL_FLAG_PLAY_TILL_TIME_OUT = 0x20;
	public static final int PRTCL_FLAG_CALC_ABS_POS_FROM_CELL = 0x40;
	public static final int PRTCL_FLAG_SHOW_WHILE_DELAY = 0x80;
	
	/**
	 * Index into mainSprites of the font used when a text particle's index has an empty high half.
	 */
	public static final int PRTCL_DEFAULT_FONT_ID = 70;
	
	/**
	 * Highest slot that may hold an active particle, or -1 when none do. Both the update loop and
	 * the draw loop stop at this index.
	 */
	public int particlesTopIndex;
	public int aliveParticlesCount;
	/**
	 * Checks textItems, not languageItems. Returns the first null slot in 104..113, or -1 when all
	 * ten are in use.
	 */
	public int getFreeTextSlot(){
		for (int _i = 104; _i <= 113; _i++){
			if (gameMainRef.textItems[_i] == null)
				return _i;
		}
		return -1;		
	}
	
	/**
	 * Returns the slot that now holds the value, or -1 when nothing was stored. The result can be
	 * passed straight to addParticle as a text index.
	 */
	public int setValueForFreeTextSlot(StringBuffer value){
		int _i = getFreeTextSlot();
		if (_i != -1)
			gameMainRef.textItems[_i] = value;
		return _i;
	}
	
	/**
	 * Setting the top index to -1 makes proceedParticles return at once and drawParticles draw
	 * nothing. aliveParticlesCount is not changed here.
	 */
	public void clearParticles(){
		for(int _i=0; _i<particles.length; _i++) particles[_i][PARTICLE_TYPE] = PRTCL_TYPE_NOT_ACTIVE;
		particlesTopIndex = -1;
	}
	
	/**
	 * Claims the first inactive slot and returns its index, or -1 when the pool is full or a text
	 * particle has no text. The low 16 bits of _sprite_or_text_index are the sprite or text index.
	 * The high 16 bits are the starting frame for a sprite, or the font sprite for text. For
	 * example, (3 << 16) | 25 starts sprite 25 at frame 3.
	 */
	public int addParticle(int _type, int _control_flags, int _x, int _y, int _delta_xORparam_1, int _delta_yORparam_2
			, int _clip_region_index, int _sprite_or_text_index, int _timeout_or_counter_1, int _startDelay){
		int i = -1;
		for(int _i=0; _i<particles.length; _i++){
			if (particles[_i][PARTICLE_TYPE] == PRTCL_TYPE_NOT_ACTIVE) {i = _i; break;}
		}
		if (i != -1){
			particles[i][PARTICLE_TYPE] = _type;
			particles[i][PARTICLE_CONTROL_FLAGS] = _control_flags;
			// The delay is written first and masked to the low half, so the timeout ORed into the
			// high half later keeps both counters.
			particles[i][PARTICLE_DELAY_TIMEOUT_COUNTER] = (_startDelay & 0xFFFF); // NOTE !!! Keep in the table on 13pos !!!
			// fixed screen position when the coordinates are given in cells
			if ((particles[i][PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_CALC_ABS_POS_FROM_CELL) != 0){
				_x = 100;
				_y = 100;
			}
				 
			int _anim_frame_or_font_id = 0;
			particles[i][PARTICLE_ANCHOR_X] = _x; 
			particles[i][PARTICLE_ANCHOR_Y] = _y;
			int _width;
			int _height;
			if ((particles[i][PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_TEXT_STRING_TYPE) != 0){ 
				// A failed setValueForFreeTextSlot result of -1 masks to 0xFFFF, so passing it in
				// unchecked is caught here. The slot is released again before returning -1.
				if ((_sprite_or_text_index & 0x0000FFFF) == 0xFFFF || gameMainRef.textItems[_sprite_or_text_index & 0x0000FFFF] == null){
					particles[i][PARTICLE_TYPE] = PRTCL_TYPE_NOT_ACTIVE;
			 		return -1;
		 		}
				else {
					// Font id 0 cannot be chosen through the high half, because a zero high half
					// selects PRTCL_DEFAULT_FONT_ID.
					if ((_sprite_or_text_index & 0xFFFF0000) != 0){
						_anim_frame_or_font_id = (_sprite_or_text_index >> 16) & 0xFFFF;
						_sprite_or_text_index &= 0x0000FFFF;
					}
					else { 
						_anim_frame_or_font_id = PRTCL_DEFAULT_FONT_ID;
					}
					// The measured size goes into PARTICLE_WIDTH_HEIGHT for clipping. Text keeps
					// its anchor at _x,_y and is not centred like sprites.
					_width = gameMainRef.coreRef.getStringWidth(gameMainRef.mainSprites[_anim_frame_or_font_id], gameMainRef.textItems[_sprite_or_text_index],Core.GET_MAX_STRING_WIDTH,false,0);
					_height = gameMainRef.coreRef.getStringHeight(gameMainRef.mainSprites[_anim_frame_or_font_id], gameMainRef.textItems[_sprite_or_text_index]);
					// Text never steps frames. Clearing the reverse bit also keeps the reverse
					// check below from treating a text index as a sprite.
					particles[i][PARTICLE_CONTROL_FLAGS] |= PRTCL_FLAG_WITHOUT_ANIMATION; 
					particles[i][PARTICLE_CONTROL_FLAGS] &= ~PRTCL_FLAG_REVERSE_ANIMATION;
				}
			}
			else { 
				if ((_sprite_or_text_index & 0xFFFF0000) != 0){
					_anim_frame_or_font_id = (_sprite_or_text_index >> 16) & 0xFFFF;
					_sprite_or_text_index &= 0x0000FFFF;					
				}
				_width = gameMainRef.mainSprites[_sprite_or_text_index].frameWidth;
				_height = gameMainRef.mainSprites[_sprite_or_text_index].frameHeight;
				// Moves the anchor so that _x,_y becomes the sprite's centre. A 32x20 frame placed
				// at (100, 50) is anchored at (84, 40).
				particles[i][PARTICLE_ANCHOR_X] -= (_width >> 1);
				particles[i][PARTICLE_ANCHOR_Y] -= (_height >> 1);
			}
			// Width goes in the high 16 bits and height in the low 16 bits. A 32x20 sprite packs
			// to 0x00200014. Height is not masked, so it must fit in 16 bits.
			particles[i][PARTICLE_WIDTH_HEIGHT] = ((_width << 16) & 0xFFFF0000) | (_height);
			particles[i][PARTICLE_CLIP_REGION_INDEX] = _clip_region_index; 
			particles[i][PARTICLE_DELTA_X_OR_PARAM_1] = _delta_xORparam_1;
			particles[i][PARTICLE_DELTA_Y_OR_PARAM_2] = _delta_yORparam_2;
			particles[i][PARTICLE_SPRITE_OR_TEXT_INDEX] = _sprite_or_text_index;  
			particles[i][PARTICLE_PARAM_3_OR_COUNTER_1] = 0; 
			// Runs after the caller's values are stored, so it can replace them with random ones.
			// It can also set the reverse flag for splinters, which is why the reverse check comes
			// after it.
			customParticleInit(i);
			// The timeout goes in the high half. With a delay of 5 and a timeout of 30 the slot
			// holds 0x001E0005.
			if ((particles[i][PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_PLAY_TILL_TIME_OUT) != 0)
				particles[i][PARTICLE_DELAY_TIMEOUT_COUNTER] |= ((_timeout_or_counter_1 << 16) & 0xFFFF0000);   
			// A reversed animation starts from the sprite's last frame and steps backwards.
			if ((particles[i][PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_REVERSE_ANIMATION) != 0)
				particles[i][PARTICLE_ANIM_FRAME_OR_FONT_ID] = gameMainRef.mainSprites[particles[i][PARTICLE_SPRITE_OR_TEXT_INDEX]].getLastFrameIndex();
			else{
				particles[i][PARTICLE_ANIM_FRAME_OR_FONT_ID] = _anim_frame_or_font_id;					
			}
			// Screen position starts at the anchor, so a particle drawn before its first update
			// appears at its start point.
			particles[i][PARTICLE_SCREEN_X] = particles[i][PARTICLE_ANCHOR_X]; 
			particles[i][PARTICLE_SCREEN_Y] = particles[i][PARTICLE_ANCHOR_Y];
			if (i > particlesTopIndex) particlesTopIndex = i;
			aliveParticlesCount++;
		}
		return i;
	}
		
	/**
	 * Replaces parameters with randomizator values for star, spiral and splinter particles. Linear
	 * and score bonus particles keep the caller's values.
	 */
	private void customParticleInit(int _i){
		int _direction = 0;
		
		switch(particles[_i][PARTICLE_TYPE]){
		case PRTCL_TYPE_CUSTOM_STARS_1:
			particles[_i][PARTICLE_DELTA_X_OR_PARAM_1] = 0;
			// Slot 7 is later used as a divisor in the STARS_1 motion. The high half of slot 12 is
			// the angle step added each tick. The low half holds mirror and swap bits, which
			// proceedParticle reads as 1, 2 and 4.
			particles[_i][PARTICLE_DELTA_Y_OR_PARAM_2] = 7 + gameMainRef.coreRef.randomizator(30); 
			particles[_i][PARTICLE_PARAM_3_OR_COUNTER_1] = ( (4+gameMainRef.coreRef.randomizator(5)) << 16) & 0xFFFF0000;
			particles[_i][PARTICLE_PARAM_3_OR_COUNTER_1] |= gameMainRef.coreRef.randomizator(7);
			break;
		case PRTCL_TYPE_CUSTOM_STARS_2:
			// Random speed on each axis, with the sign chosen by comparing randomizator(1000) to
			// 500.
			particles[_i][PARTICLE_DELTA_X_OR_PARAM_1] = (3+gameMainRef.coreRef.randomizator(5)) 
										* ((gameMainRef.coreRef.randomizator(1000) > 500)? +1 : -1);
			particles[_i][PARTICLE_DELTA_Y_OR_PARAM_2] = (3+gameMainRef.coreRef.randomizator(5)) 
										* ((gameMainRef.coreRef.randomizator(1000) <=500)? -1 : +1);
			break;
		case PRTCL_TYPE_CUSTOM_COMBO_SPIRAL:
			// Small integer radii. _xc and _yc act as signs: zero keeps the axis positive and any
			// other value flips it. The counter starts at 1 and advances by the caller's slot 7
			// value each tick.
			int _rx = 2 + gameMainRef.coreRef.randomizator(899) / 400;
			int _ry = 2 + gameMainRef.coreRef.randomizator(899) / 400;
			int _xc = gameMainRef.coreRef.randomizator(999) / 500;
			int _yc = gameMainRef.coreRef.randomizator(999) / 500;
			// packed as: y sign | x sign | y radius | x radius, one byte each
			particles[_i][PARTICLE_DELTA_X_OR_PARAM_1] =  
				((_yc << 24) & 0xFF000000)
				| ((_xc << 16) & 0x00FF0000) 
				| ((_ry << 8 ) & 0x0000FF00) 
				| (_rx & 0x000000FF);
			particles[_i][PARTICLE_PARAM_3_OR_COUNTER_1] = 1;
			break;				
		case PRTCL_TYPE_CUSTOM_SPLINTER:
			// Puts 79 in the high half as the starting fall angle and 0 in the low half as the
			// sway angle. Since proceedParticle subtracts sin[79], the vertical offset starts at
			// zero.
			particles[_i][PARTICLE_DELTA_X_OR_PARAM_1] = 0x4F0000;
			particles[_i][PARTICLE_DELTA_Y_OR_PARAM_2] = 2 + gameMainRef.coreRef.randomizator(3);
			if (gameMainRef.coreRef.randomizator(1000) > 500) _direction = 1;
			// High half is the angle step (7 plus a random amount). Low half is the direction, 0
			// or 1.
			particles[_i][PARTICLE_PARAM_3_OR_COUNTER_1] = (( (7 + gameMainRef.coreRef.randomizator(3)) << 16) & 0xFFFF0000) | _direction;
			// Direction 1 mirrors x in motion and also plays sprite frames backwards. Text
			// particles only get the mirroring.
			if (_direction == 1
					&& (particles[_i][PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_TEXT_STRING_TYPE) == 0 
					) particles[_i][PARTICLE_CONTROL_FLAGS] |= PRTCL_FLAG_REVERSE_ANIMATION; 
			break;
		case PRTCL_TYPE_CUSTOM_SCORE_BONUS:
			// empty
			break;				
		}
	}
	
	public void proceedParticles(){
		// Called once per tick. The loop bound is taken before the loop because particlesTopIndex
		// is rewritten inside it.
		if (particlesTopIndex < 0) return;
		boolean _active_found_flag = false;
		int _clipWidth ;
		int _clipHeight ;
		int _topIndex = particlesTopIndex + 1;
		for(int _i=0; _i<_topIndex; _i++){
			if (particles[_i][PARTICLE_TYPE] == PRTCL_TYPE_NOT_ACTIVE) continue; 
			_active_found_flag = true;
			// After the loop this holds the highest active slot seen this tick, including slots
			// that die this tick. With slots 2 and 7 active and 7 dying, the index stays 7 for
			// this tick and becomes 2 on the next.
			particlesTopIndex = _i;
			// While the delay is above zero the particle only counts down. It skips motion,
			// animation, timeout and clipping. A delay of 3 means it first moves on the fourth
			// tick.
			int _counter = (particles[_i][PARTICLE_DELAY_TIMEOUT_COUNTER] & 0x0000FFFF);
			if (_counter > 0){
				particles[_i][PARTICLE_DELAY_TIMEOUT_COUNTER] &= ~0x0000FFFF;
				particles[_i][PARTICLE_DELAY_TIMEOUT_COUNTER] |= (--_counter);
				continue;
			}
			// Motion runs first. A particle that proceedParticle ends (spiral or splinter) still
			// passes through animation and clipping, then reaches the cleanup block below.
			proceedParticle(_i);
			if ((particles[_i][PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_WITHOUT_ANIMATION) == 0){
				// Steps the frame by -1 in reverse or +1 otherwise, and stores the returned frame
				// as the particle's current frame.
				particles[_i][PARTICLE_ANIM_FRAME_OR_FONT_ID] 
				                                              = gameMainRef.mainSprites[particles[_i][PARTICLE_SPRITE_OR_TEXT_INDEX]].
				                                              	animSpriteMulti(particles[_i][PARTICLE_ANIM_FRAME_OR_FONT_ID], 
				                                              			(particles[_i][PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_REVERSE_ANIMATION) != 0 ? -1 : +1);
				// Ends the particle once the stepped frame equals 0 going forward, or equals the
				// last frame index going in reverse.
				if ((particles[_i][PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_PLAY_TILL_LAST_FRAME) != 0){
					if (particles[_i][PARTICLE_ANIM_FRAME_OR_FONT_ID] == 
						((particles[_i][PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_REVERSE_ANIMATION) == 0 ? 
							0:
								gameMainRef.mainSprites[particles[_i][PARTICLE_SPRITE_OR_TEXT_INDEX]].getLastFrameIndex()))		 
					particles[_i][PARTICLE_TYPE] = PRTCL_TYPE_NOT_ACTIVE;
				}
			}
			if ((particles[_i][PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_PLAY_TILL_TIME_OUT) != 0){
				// The particle ends on the tick the high half reads 0, after being drawn on
				// earlier ticks. A timeout of 2 reads 2, then 1, then 0, so it ends on the third
				// tick after its delay.
				_counter = (particles[_i][PARTICLE_DELAY_TIMEOUT_COUNTER] >> 16) & 0x0000FFFF;
				if (_counter == 0){
					particles[_i][PARTICLE_TYPE] = PRTCL_TYPE_NOT_ACTIVE;
				}
				particles[_i][PARTICLE_DELAY_TIMEOUT_COUNTER] = (particles[_i][PARTICLE_DELAY_TIMEOUT_COUNTER] & 0x0000FFFF)
																| (((_counter-1) << 16) & 0xFFFF0000);																								
			}
			// clip check
			int _particleX1 = particles[_i][PARTICLE_SCREEN_X];
			// Text is clipped by its measured width and height. Sprites replace these bounds with
			// the box from the sprite's phase data.
			int _particleX2 = particles[_i][PARTICLE_SCREEN_X] + ((particles[_i][PARTICLE_WIDTH_HEIGHT] >> 16)& 0xFFFF);
			int _particleY1 = particles[_i][PARTICLE_SCREEN_Y];
			int _particleY2 = particles[_i][PARTICLE_SCREEN_Y] + ((particles[_i][PARTICLE_WIDTH_HEIGHT] & 0xFFFF));
			if ((particles[_i][PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_TEXT_STRING_TYPE) == 0){
				// sprites are clipped by the box of their current phase
				Sprite _particleSprite = gameMainRef.mainSprites[particles[_i][PARTICLE_SPRITE_OR_TEXT_INDEX]];
				_particleX1 += _particleSprite.getSpriteInfo(3,_particleSprite.getCurrentPhase());
				_particleY1 += _particleSprite.getSpriteInfo(5,_particleSprite.getCurrentPhase());
				_clipWidth  = _particleSprite.getSpriteInfo(6,_particleSprite.getCurrentPhase());
				_clipHeight = _particleSprite.getSpriteInfo(7,_particleSprite.getCurrentPhase());
				_particleX2 = _particleX1 + _clipWidth;
				_particleY2 = _particleY1 + _clipHeight;
			}
			// Clip region columns 0 and 1 act as the left and top edges, and 4 and 5 as the right
			// and bottom edges. The particle is removed only when it lies fully outside, so
			// touching an edge keeps it.
			if(_particleX2 < Sprite.clipRegionAreas[particles[_i][PARTICLE_CLIP_REGION_INDEX]][0] ||
			   _particleX1 > Sprite.clipRegionAreas[particles[_i][PARTICLE_CLIP_REGION_INDEX]][4] ||
			   _particleY2 < Sprite.clipRegionAreas[particles[_i][PARTICLE_CLIP_REGION_INDEX]][1] ||
			   _particleY1 > Sprite.clipRegionAreas[particles[_i][PARTICLE_CLIP_REGION_INDEX]][5]
			   ){ 
				particles[_i][PARTICLE_TYPE] = PRTCL_TYPE_NOT_ACTIVE;
			} 
			// Cleanup for every cause of death this tick. Because the slot is skipped from the
			// next tick on, the count drops only once.
			if (particles[_i][PARTICLE_TYPE] == PRTCL_TYPE_NOT_ACTIVE){
				if ((particles[_i][PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_CLEAR_TEXT_SLOT_AT_END) != 0){
					for (int _j = 0; _j < 6; _j++){
						// Clears the languageItems entry at the particle's text index in all six
						// languages. textItems is not touched here.
						gameMainRef.languageItems[_j][particles[_i][PARTICLE_SPRITE_OR_TEXT_INDEX]] = null;
					} 						
				}
				aliveParticlesCount--;
			}			
		}
		// With no active slot left, -1 makes later passes return at once.
		if (!_active_found_flag) particlesTopIndex = -1;
	}
	
	/**
	 * Turns the type's motion into an offset from the anchor. Only linear and STARS_2 particles
	 * move the anchor itself; the other types move around a fixed anchor. Score bonus particles
	 * keep a zero offset, so they sit on the anchor.
	 */
	private void proceedParticle(int _i){
		int _new_x = 0;
		int _new_y = 0;
		switch (particles[_i][PARTICLE_TYPE]){
		case PRTCL_TYPE_CUSTOM_SCORE_BONUS:
			int _alfa1 = gameMainRef.cos[(particles[_i][PARTICLE_DELTA_X_OR_PARAM_1]) % 628];
			// The score bonus only advances slot 6 by slot 7 each tick.
			particles[_i][PARTICLE_DELTA_X_OR_PARAM_1] += particles[_i][PARTICLE_DELTA_Y_OR_PARAM_2];
			break;

		case PRTCL_TYPE_CUSTOM_COMBO_SPIRAL:
			// Unpacks the four bytes written by customParticleInit.
			int _rx = (particles[_i][PARTICLE_DELTA_X_OR_PARAM_1] & 0x000000FF);
			int _ry = (particles[_i][PARTICLE_DELTA_X_OR_PARAM_1] >> 8) & 0x000000FF;
			int _xc = (particles[_i][PARTICLE_DELTA_X_OR_PARAM_1] >> 16) & 0x000000FF;
			int _yc = (particles[_i][PARTICLE_DELTA_X_OR_PARAM_1] >> 24) & 0x000000FF;
			// Offset equals sign times radius times cos(t) times t / 1000, where t is the counter
			// mod 628. The distance from the anchor grows with t, which draws an outward spiral.
			_new_x = (_xc == 0 ? +1 : -1) * _rx *                                            
								gameMainRef.cos[(particles[_i][PARTICLE_PARAM_3_OR_COUNTER_1]) % 628] 
					* ((particles[_i][PARTICLE_PARAM_3_OR_COUNTER_1]) % 628) / 1000;
			_new_y = (_yc == 0 ? +1 : -1) * _ry * 
								gameMainRef.sin[(particles[_i][PARTICLE_PARAM_3_OR_COUNTER_1]) % 628]  
						* ((particles[_i][PARTICLE_PARAM_3_OR_COUNTER_1]) % 628) / 1000;
			particles[_i][PARTICLE_PARAM_3_OR_COUNTER_1] += particles[_i][PARTICLE_DELTA_Y_OR_PARAM_2];
			// The particle ends once the counter passes 628.
			if (particles[_i][PARTICLE_PARAM_3_OR_COUNTER_1] > 628)
				particles[_i][PARTICLE_TYPE] = PRTCL_TYPE_NOT_ACTIVE;
			break;
			
		case PRTCL_TYPE_LINEAR:
		case PRTCL_TYPE_CUSTOM_STARS_2:
			// linear movement shifts the anchor itself
			particles[_i][PARTICLE_ANCHOR_X] += particles[_i][PARTICLE_DELTA_X_OR_PARAM_1]; 
			particles[_i][PARTICLE_ANCHOR_Y] += particles[_i][PARTICLE_DELTA_Y_OR_PARAM_2];
			break;
			
		case PRTCL_TYPE_CUSTOM_STARS_1:
			// Slot 6 acts as a growing angle. It is used both as a table index and as a
			// multiplier, and slot 7 (at least 7 after init) divides both terms.
			int _angle = particles[_i][PARTICLE_DELTA_X_OR_PARAM_1] % 629;			
			_new_x = gameMainRef.cos[_angle] /
				particles[_i][PARTICLE_DELTA_Y_OR_PARAM_2] + 
					particles[_i][PARTICLE_DELTA_X_OR_PARAM_1] * 
						gameMainRef.sin[_angle] / (particles[_i][PARTICLE_DELTA_Y_OR_PARAM_2] + 100) - 10; 
			_new_y = gameMainRef.sin[_angle] / particles[_i][PARTICLE_DELTA_Y_OR_PARAM_2] + 
					particles[_i][PARTICLE_DELTA_X_OR_PARAM_1] * 
						gameMainRef.cos[_angle] / (particles[_i][PARTICLE_DELTA_Y_OR_PARAM_2] + 100);
			int _angle_offset = ( particles[_i][PARTICLE_PARAM_3_OR_COUNTER_1] >> 16) &  0x0000FFFF;
			int _ctrl_flags = particles[_i][PARTICLE_PARAM_3_OR_COUNTER_1] & 0xFFFF;
						// The angle grows by the step stored in the high half of slot 12.
						particles[_i][PARTICLE_DELTA_X_OR_PARAM_1] += _angle_offset;
			// The bits are applied in order. With flags 5, x is negated first and then swapped, so
			// the final x is the original y and the final y is the negated original x.
			if ((_ctrl_flags & 0x00000001) == 0x00000001){ _new_x = -_new_x; }
			if ((_ctrl_flags & 0x00000002) == 0x00000002){ _new_y = -_new_y; }
			if ((_ctrl_flags & 0x00000004) == 0x00000004){  
				int _tmp = _new_x;
				_new_x = _new_y;
				_new_y = _tmp;
			}
			break;
			
		case PRTCL_TYPE_CUSTOM_SPLINTER:
			// param 1 holds the fall angle in the high half and the sway angle in the low half
			_angle = (particles[_i][PARTICLE_DELTA_X_OR_PARAM_1] >> 16) & 0x0000FFFF;
			int _swayAngle = particles[_i][PARTICLE_DELTA_X_OR_PARAM_1] & 0xFFFF;
			// Sway is proportional to sin(sway angle) and to (slot 7 - 1). Fall is (sin(angle) -
			// sin[79]) * -1000 / 1100 * slot 7, which is zero at the start angle.
			_new_x = (gameMainRef.sin[_swayAngle%629] * 1000)
									* (particles[_i][PARTICLE_DELTA_Y_OR_PARAM_2] - 1) / 2400;
			_new_y = (gameMainRef.sin[_angle%629] - gameMainRef.sin[79]) * -1000
									/ 1100 * particles[_i][PARTICLE_DELTA_Y_OR_PARAM_2];
			_angle_offset = ( particles[_i][PARTICLE_PARAM_3_OR_COUNTER_1] >> 16) &  0x0000FFFF;
			_ctrl_flags = particles[_i][PARTICLE_PARAM_3_OR_COUNTER_1] & 0xFFFF;
			// Sway advances 4 less than the fall angle. With a step of 8, the fall angle gains 8
			// and the sway angle gains 4.
			_angle += _angle_offset;
			_swayAngle +=  _angle_offset - 4;
			// The splinter ends once the fall angle passes 628.
			if (_angle > 628)
				particles[_i][PARTICLE_TYPE] = PRTCL_TYPE_NOT_ACTIVE;
			// Both angles go back into slot 6, with the sway angle masked to 16 bits.
			particles[_i][PARTICLE_DELTA_X_OR_PARAM_1] = ((_angle << 16) & 0xFFFF0000)
				| (_swayAngle & 0x0000FFFF);
			// Direction 1 mirrors the sway horizontally.
			if (_ctrl_flags == 1){ _new_x = -_new_x; }
			break;
		}
		// Doubles the offset using integer arithmetic. 7 becomes 14 and -7 becomes -14.
		_new_x = _new_x * 100/ 50 ;
		_new_y = _new_y * 100 / 50;
		particles[_i][PARTICLE_SCREEN_X] = particles[_i][PARTICLE_ANCHOR_X] + _new_x; 
		particles[_i][PARTICLE_SCREEN_Y] = particles[_i][PARTICLE_ANCHOR_Y] + _new_y;
	}
	
	/**
	 * Skips slots still in their start delay unless PRTCL_FLAG_SHOW_WHILE_DELAY is set. Such
	 * particles are drawn at their start position, since their screen position is still the
	 * anchor. Text particles use the font sprite stored in the frame slot.
	 */
	public void drawParticles(TrantorGraphics canvasGraphics) {
		for(int _i=0; _i<=particlesTopIndex; _i++){
			if (particles[_i][PARTICLE_TYPE] != PRTCL_TYPE_NOT_ACTIVE
					&& 
					((particles[_i][PARTICLE_DELAY_TIMEOUT_COUNTER] & 0x0000FFFF) == 0
					|| (particles[_i][PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_SHOW_WHILE_DELAY) == PRTCL_FLAG_SHOW_WHILE_DELAY)
					){
				if ((particles[_i][PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_TEXT_STRING_TYPE) == 0){
					gameMainRef.mainSprites[particles[_i][PARTICLE_SPRITE_OR_TEXT_INDEX]].
								drawPhase(canvasGraphics, particles[_i][PARTICLE_SCREEN_X], particles[_i][PARTICLE_SCREEN_Y]
																			, particles[_i][PARTICLE_ANIM_FRAME_OR_FONT_ID], particles[_i][PARTICLE_CLIP_REGION_INDEX]);
				}
				else{
					gameMainRef.coreRef.drawString(canvasGraphics, gameMainRef.mainSprites[particles[_i][PARTICLE_ANIM_FRAME_OR_FONT_ID]], 
							particles[_i][PARTICLE_SCREEN_X], particles[_i][PARTICLE_SCREEN_Y],
							gameMainRef.textItems[particles[_i][PARTICLE_SPRITE_OR_TEXT_INDEX]],
							particles[_i][PARTICLE_CLIP_REGION_INDEX], 0xFFFFFF,
								3 , 0);										
				}
			}
		}
	}
	
	
	// -------------- END of Particle system -------------

	public void addScore(int _score){
		// Both totals grow by the same amount, but only the overall score is capped. 9999990 plus
		// 50 gives 9999999, while levelScore still gains the full 50.
		gameMainRef.score += _score;
		gameMainRef.levelScore += _score;
		if (gameMainRef.score > 9999999) gameMainRef.score = 9999999;
	}
	
	public StringBuffer drawNumberBufferPointewr;
	/**
	 * Achievements 0 to 4 unlock once currentLevel passes 4, 9, 14, 19 and 24; passing 24 also
	 * unlocks achievement id 5. The completion flags stop repeat calls and are persisted by
	 * saveConfig. Returns true when any achievement was unlocked during this call.
	 */
	public boolean checkAchievementUnlock(){
		boolean _newAchievement = false;		
		
		if (gameMainRef.playGoogleAchivementsComplete[0] == 0 &&
				testAchievementUnlockedLevel(4)
				){
			Games.Achievements.unlock(Jumpmania.getInstance().mHelper.getApiClient(),
					gameMainRef.playGoogleAchivementsIds[0]);
			_newAchievement = true;
			// Marked complete straight after the unlock request; the outcome of the request is not
			// checked.
			gameMainRef.playGoogleAchivementsComplete[0] = 1;
		}
		if (gameMainRef.playGoogleAchivementsComplete[1] == 0 &&
				testAchievementUnlockedLevel(9)
				){
			Games.Achievements.unlock(Jumpmania.getInstance().mHelper.getApiClient(),
					gameMainRef.playGoogleAchivementsIds[1]);			
			_newAchievement = true;
			gameMainRef.playGoogleAchivementsComplete[1] = 1;
		}
		if(gameMainRef.playGoogleAchivementsComplete[2] == 0 &&testAchievementUnlockedLevel(14)){
			Games.Achievements.unlock(Jumpmania.getInstance().mHelper.getApiClient(),
					gameMainRef.playGoogleAchivementsIds[2]);
			_newAchievement = true;
			gameMainRef.playGoogleAchivementsComplete[2] = 1;
		}
		if(gameMainRef.playGoogleAchivementsComplete[3] == 0&& testAchievementUnlockedLevel(19)){
			_newAchievement = true;
			Games.Achievements.unlock(Jumpmania.getInstance().mHelper.getApiClient(),gameMainRef.playGoogleAchivementsIds[3]);							
			gameMainRef.playGoogleAchivementsComplete[3] = 1;
		}
		if(gameMainRef.playGoogleAchivementsComplete[4] == 0&& testAchievementUnlockedLevel(24)){
			_newAchievement = true;
			Games.Achievements.unlock(Jumpmania.getInstance().mHelper.getApiClient(),gameMainRef.playGoogleAchivementsIds[4]);
			Games.Achievements.unlock(Jumpmania.getInstance().mHelper.getApiClient(),gameMainRef.playGoogleAchivementsIds[5]);				
			gameMainRef.playGoogleAchivementsComplete[4] = 1;
		}

	       return _newAchievement;
	}
	
	private boolean testAchievementUnlockedLevel(int _levelNumber){	
	boolean _result = false;
	// Strict comparison: currentLevel 5 passes the level-4 test, but 4 does not.
	if (gameMainRef.currentLevel > _levelNumber) {
		_result = true;
		System.out.println("isNewAchievement = TRUE!!!");
	}
	return _result;
	}
	
	/**
	 * Picks a preallocated text buffer by digit count: 1 digit uses 69, 2 uses 70, 3 uses 71, 4
	 * uses 26, and 10000 or more uses 27 with length 5. For example, 345 fills buffer 71 as 3
	 * digits and draws it in white with winRasterFontSet[_fontId].
	 */
	public void drawNumberString(int _cellX, int _cellY, int _number, int _fontId, int _drawFlags){
		int _textBufId = 0;
		int _numberLength = 0;
		if (_number >= 10000){ _textBufId = 27; _numberLength = 5; }
		else if (_number >= 1000){ _textBufId = 26; _numberLength = 4; }
		else if (_number >= 100){ _textBufId = 71; _numberLength = 3; }
		else if (_number >= 10){ _textBufId = 70; _numberLength = 2; }
		else { _textBufId = 69; _numberLength = 1; }
		gameMainRef.coreRef.convertNumberToString(gameMainRef.textItems[_textBufId], _number, 0, _numberLength, true);
		gameMainRef.coreRef.drawString(gameMainRef.canvasGraphics, gameMainRef.winRasterFontSet[_fontId]
				, _cellX, _cellY, gameMainRef.textItems[_textBufId],0, 0xffffff,_drawFlags, 0);		
	}
	
	public boolean checkInternetConnection(){
		 ConnectivityManager cm =
				 (ConnectivityManager) Jumpmania.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		 // Returns true only when an active network exists and is both available and connected.
		 return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()
				 && cm.getActiveNetworkInfo().isConnected();
	}
	
	/**
	 * Flattens an int array of 1 to 3 dimensions into a new byte array, 4 bytes per element in
	 * row-major order. Sizes come from the first row, so rows must be equal in length. Other types
	 * return null, and _writeZeros writes zeros of the same size. In a [2][3][4] array, element
	 * [1][2][3] lands at (1*12 + 2*4 + 3) * 4 = 92.
	 */
	public byte[] packArray(Object _array, boolean _writeZeros){
		byte[] packArray_tmpPackArray;
		
		if (_array instanceof int[][][]){
			int[][][] _intArray = (int [][][])_array;
			packArray_tmpPackArray = new byte[_intArray.length * _intArray[0].length * _intArray[0][0].length * 4];
			for (int _i_t = 0; _i_t < _intArray.length; _i_t++){			
				for (int _j_t = 0; _j_t < _intArray[_i_t].length; _j_t++){
					for (int _k_t = 0; _k_t < _intArray[_i_t][_j_t].length; _k_t++){
						gameMainRef.coreRef.setNumber(packArray_tmpPackArray, (_i_t*_intArray[0].length * _intArray[0][0].length*4) + _j_t*(_intArray[0][0].length*4) + (_k_t*4), 
								(_writeZeros) ? 0 : _intArray[_i_t][_j_t][_k_t], 4);
					}
				}
			}			
		}
		else if (_array instanceof int[][]){
			int[][] _intArray = (int [][])_array;
			packArray_tmpPackArray = new byte[_intArray.length * _intArray[0].length*4];
			for (int _i_t = 0; _i_t < _intArray.length; _i_t++){			
				for (int _j_t = 0; _j_t < _intArray[_i_t].length; _j_t++){
					gameMainRef.coreRef.setNumber(packArray_tmpPackArray, (_i_t*_intArray[0].length*4) + (_j_t*4), (_writeZeros) ? 0 : _intArray[_i_t][_j_t], 4);
				}
			}			
		}
		else if (_array instanceof int[]){
			int[] _intArray = (int [])_array;
			packArray_tmpPackArray = new byte[_intArray.length*4];
			for (int _i_t = 0; _i_t < _intArray.length; _i_t++){			
				gameMainRef.coreRef.setNumber(packArray_tmpPackArray, _i_t*4, (_writeZeros) ? 0 : _intArray[_i_t], 4);
			}			
		}
		else packArray_tmpPackArray = null;		
		return packArray_tmpPackArray;
	}

	/**
	 * Writes into an existing buffer sequentially from _pos, so rows may differ in length. Returns
	 * the position after the last element: an int[10] written at 32 returns 72. Other types write
	 * nothing and return _pos.
	 */
	public int packArrayToArray(Object _array, byte[] _packArray, int _pos, boolean _writeZeros){
		int _pos_offset = 0;
		if (_array instanceof int[][][]){
			int[][][] _intArray = (int [][][])_array;
			for (int _i_t = 0; _i_t < _intArray.length; _i_t++){			
				for (int _j_t = 0; _j_t < _intArray[_i_t].length; _j_t++){
					for (int _k_t = 0; _k_t < _intArray[_i_t][_j_t].length; _k_t++){
						gameMainRef.coreRef.setNumber(_packArray, _pos + _pos_offset, (_writeZeros) ? 0 : _intArray[_i_t][_j_t][_k_t], 4);
						_pos_offset += 4;
					}
				}
			}			
		}
		else if (_array instanceof int[][]){
			int[][] _intArray = (int [][])_array;
			for (int _i_t = 0; _i_t < _intArray.length; _i_t++){			
				for (int _j_t = 0; _j_t < _intArray[_i_t].length; _j_t++){
					gameMainRef.coreRef.setNumber(_packArray, _pos+_pos_offset, (_writeZeros) ? 0 : _intArray[_i_t][_j_t], 4);
					_pos_offset += 4;
				}
			}			
		}
		else if (_array instanceof int[]){
			int[] _intArray = (int [])_array;
			for (int _i_t = 0; _i_t < _intArray.length; _i_t++){			
				gameMainRef.coreRef.setNumber(_packArray,_pos+_pos_offset, (_writeZeros) ? 0 : _intArray[_i_t], 4);
				_pos_offset += 4;
			}			
		}
		return (_pos + _pos_offset);
	}

	/**
	 * The mirror of packArrayToArray. It fills existing arrays in place, so their shapes must
	 * match the ones that were packed, and it returns the next read position.
	 */
	public int unpackArrayToArray(Object _array, byte[] _packArray, int _pos){
		int _pos_offset = 0;
		if (_array instanceof int[][][]){
			int[][][] _intArray = (int [][][])_array;
			for (int _i_t = 0; _i_t < _intArray.length; _i_t++){			
				for (int _j_t = 0; _j_t < _intArray[_i_t].length; _j_t++){
					for (int _k_t = 0; _k_t < _intArray[_i_t][_j_t].length; _k_t++){
						_intArray[_i_t][_j_t][_k_t] = gameMainRef.coreRef.getNumber(_packArray, _pos + _pos_offset, 4);
						_pos_offset += 4;
					}
				}
			}			
		}
		else if (_array instanceof int[][]){
			int[][] _intArray = (int [][])_array;
			for (int _i_t = 0; _i_t < _intArray.length; _i_t++){			
				for (int _j_t = 0; _j_t < _intArray[_i_t].length; _j_t++){
					_intArray[_i_t][_j_t] = gameMainRef.coreRef.getNumber(_packArray, _pos + _pos_offset, 4);
					_pos_offset += 4;
				}
			}			
		}
		else if (_array instanceof int[]){
			int[] _intArray = (int [])_array;
			for (int _i_t = 0; _i_t < _intArray.length; _i_t++){			
				_intArray[_i_t] = gameMainRef.coreRef.getNumber(_packArray, _pos + _pos_offset, 4);
				_pos_offset += 4;
			}			
		}
		return (_pos + _pos_offset);
	}
	
	/**
	 * Reads from offset 0 using the same rectangular offsets as packArray.
	 */
	public void unpackArray(Object _array, byte[] _packArray){
		if (_array instanceof int[][][]){
			int[][][] _intArray = (int [][][])_array;
			for (int _i_t = 0; _i_t < _intArray.length; _i_t++){			
				for (int _j_t = 0; _j_t < _intArray[_i_t].length; _j_t++){
					for (int _k_t = 0; _k_t < _intArray[_i_t][_j_t].length; _k_t++){
						_intArray[_i_t][_j_t][_k_t] = gameMainRef.coreRef.getNumber(_packArray, (_i_t*_intArray[0].length*_intArray[0][0].length*4) + _j_t*(_intArray[0][0].length*4) + (_k_t*4), 4);
					}
				}
			}			
		}
		else if (_array instanceof int[][]){
			int[][] _intArray = (int [][])_array;
			for (int _i_t = 0; _i_t < _intArray.length; _i_t++){			
				for (int _j_t = 0; _j_t < _intArray[_i_t].length; _j_t++){
					_intArray[_i_t][_j_t] = gameMainRef.coreRef.getNumber(_packArray, (_i_t*_intArray[0].length*4) + (_j_t*4), 4);
				}
			}			
		}
		else if (_array instanceof int[]){
			int[] _intArray = (int [])_array;
			for (int _i_t = 0; _i_t < _intArray.length; _i_t++){			
				_intArray[_i_t] = gameMainRef.coreRef.getNumber(_packArray, _i_t*4, 4);
			}			
		}		
	}

	/**
	 * Returns true only when no "PROFILES" key exists, in which case "DEFAULTUSER" is used. A null
	 * user falls back to the stored profile. A user without a login key gets a preferences-only
	 * default save. Otherwise it decodes the credentials and parses the "<user>main" file. Any
	 * exception is swallowed, so fields assigned before the failure keep their new values.
	 */
	public boolean loadConfig(String _user){
		boolean _firstLaunch = false;
  		try {
  			SharedPreferences _preferences;
  			_preferences = Jumpmania.getInstance().getPreferences(android.content.Context.MODE_PRIVATE);
			if (!(_preferences.contains("PROFILES")) ){
				_user = "DEFAULTUSER";
				_firstLaunch = true;
			}
			else {
				if (_user == null) _user = _preferences.getString("PROFILES", null);
			}
			
  			if (!(_preferences.contains(_user+"userLogin")) ){				
  				saveConfig(_user, true);
  				OnlineScore.getInstance().lastSuccessUserLogin = _user;
  				gameMainRef.continueMode = false;
  			}
  			else {
  				
  				OnlineScore.getInstance().userLogin = 
  						gameMainRef.onlineScoreRef.base64decode(_preferences.getString(_user+"userLogin", null));
  				OnlineScore.getInstance().userPassword = 
  						gameMainRef.onlineScoreRef.base64decode(_preferences.getString(_user+"userPassword", null)); 			            

	  			int _pos = 0;
				byte[] _byteOptionsContainer = new byte[10000];
	            String _fileName = _user + "main";
	            FileInputStream _in2;
	            _in2 = Jumpmania.getInstance().openFileInput(_fileName);
	            try {
	            	// A single read of up to 10000 bytes. saveConfig always writes the full
	            	// 10000-byte buffer.
	            	_in2.read(_byteOptionsContainer, 0, _byteOptionsContainer.length);
	            } finally {
	            	_in2.close();
	            }
	            // Eight 4-byte fields come first, in the order saveConfig writes them, followed by
	            // six arrays. Only a stored 1 turns continue on.
	            gameMainRef.continueMode = 1 == gameMainRef.coreRef.getNumber(_byteOptionsContainer, _pos, 4);
	       		_pos += 4;
	            gameMainRef.currentLanguage = gameMainRef.coreRef.getNumber(_byteOptionsContainer, _pos, 4);
	            _pos += 4;
	            gameMainRef.pendingUploadFlags = gameMainRef.coreRef.getNumber(_byteOptionsContainer, _pos, 4);
	            _pos += 4;
	            gameMainRef.currentLevel =  gameMainRef.coreRef.getNumber(_byteOptionsContainer, _pos, 4);
	            _pos += 4;
	            gameMainRef.score =  gameMainRef.coreRef.getNumber(_byteOptionsContainer, _pos, 4);
	            _pos += 4;
	            // This sixth field is written from saveGameStateIsAllowed.
	            gameMainRef.loadGameState = 1 == gameMainRef.coreRef.getNumber(_byteOptionsContainer, _pos, 4);
	            _pos += 4;
	            gameMainRef.adFreeCounter = gameMainRef.coreRef.getNumber(_byteOptionsContainer, _pos, 4);
	            _pos += 4;
           
	            gameMainRef.clientID =  gameMainRef.coreRef.getNumber(_byteOptionsContainer, _pos, 4);
	            _pos += 4;
	            
	            _pos = unpackArrayToArray(gameMainRef.optionsData, _byteOptionsContainer, _pos);
	            _pos = unpackArrayToArray(gameMainRef.topUnlockedLevel, _byteOptionsContainer, _pos);
	            _pos = unpackArrayToArray(gameMainRef.highScores, _byteOptionsContainer, _pos);
	            _pos = unpackArrayToArray(gameMainRef.highScoresLastRecordId, _byteOptionsContainer, _pos);
	            _pos = unpackArrayToArray(gameMainRef.bestLevelHighScores, _byteOptionsContainer, _pos);
	            unpackArrayToArray(gameMainRef.playGoogleAchivementsComplete, _byteOptionsContainer, _pos);
	            
				// Continue is honoured only below level 25. Otherwise every continue flag is
				// cleared.
				if (gameMainRef.continueMode && gameMainRef.currentLevel < 25) {
					gameMainRef.hiddenLineData[0] = 1;
					gameMainRef.continueAfterLoadConfig = true;
					   
				} else {
					gameMainRef.hiddenLineData[0] = 0;
					gameMainRef.continueMode = false;
					gameMainRef.continueAfterLoadConfig = false;
				}
  			}
  		} catch (Exception e) {
  			// missing or unreadable saved data keeps the current values
  		}
  		return _firstLaunch;
	}

	/**
	 * Reads "<user>state" as the main state, then all enemies, platforms and items, in the order
	 * saveConfig writes them; each loadState returns the next position. On failure, loadGameState
	 * is set to false, but objects already loaded keep their values.
	 */
	public void loadGameState(String _user){
		try{
			int _pos = 0;
			byte[] _byteOptionsContainer = new byte[10000];  
            String _fileName = _user + "state";
            FileInputStream _in2;
            _in2 = Jumpmania.getInstance().openFileInput(_fileName);
            _in2.read(_byteOptionsContainer, 0, _byteOptionsContainer.length);
            _in2.close();
            
            _pos = gameMainRef.loadState(_byteOptionsContainer, _pos);
            for (int _ec = 0; _ec < gameMainRef.refEnemies.length; _ec++){
            	_pos = gameMainRef.refEnemies[_ec].loadState(_byteOptionsContainer, _pos);
            }
            for (int _p = 0; _p < gameMainRef.refPlatforms.length; _p++){
            	_pos = gameMainRef.refPlatforms[_p].loadState(_byteOptionsContainer, _pos);
            }
            for (int _r = 0; _r < gameMainRef.refItems.length; _r++){
            	_pos = gameMainRef.refItems[_r].loadState(_byteOptionsContainer, _pos);
            }          
		} catch (Exception e) {
			gameMainRef.loadGameState = false; 
 		}
 		
	}
	
	/**
	 * With no user name, or with neither pre-authorization nor authorization, the save goes under
	 * "DEFAULTUSER" and the stored credentials are replaced by defaults. When _safeDefaultConfig
	 * is true, only preferences are written and no files.
	 */
	public void saveConfig(String _user, boolean _safeDefaultConfig){
	   try {
			SharedPreferences _preferences; 
			_preferences = Jumpmania.getInstance().getPreferences(android.content.Context.MODE_PRIVATE);
  			SharedPreferences.Editor editor = _preferences.edit();  			
  			if (_user == null || _user.length() == 0 
  				||	!(OnlineScore.getInstance().isPreAuthorized || OnlineScore.getInstance().isAuthorized)
  					){
  				_user = "DEFAULTUSER";
  				OnlineScore.getInstance().userLogin = "DEFAULTUSER";
  				OnlineScore.getInstance().userPassword = "^PASSWORD^";  				
  			}
			editor.putString("PROFILES", _user);
  			editor.putString(_user+"userLogin", gameMainRef.onlineScoreRef.base64encode(OnlineScore.getInstance().userLogin));
  			editor.putString(_user+"userPassword", gameMainRef.onlineScoreRef.base64encode(OnlineScore.getInstance().userPassword));
  			int _pos = 0;
            if (!_safeDefaultConfig){
				byte[] _byteOptionsContainer = new byte[10000];  
	            
	            // When savingEnabled is false, continue is stored as 0, and the unlocked levels,
	            // best level scores and achievement flags are written as zeros.
	            if (gameMainRef.savingEnabled){
	            	_pos = gameMainRef.coreRef.setNumber(_byteOptionsContainer, _pos, (gameMainRef.continueMode == true) ? 1 : 0, 4);
	            } else {
	            	 _pos = gameMainRef.coreRef.setNumber(_byteOptionsContainer, _pos, 0, 4);
	            }
	            _pos = gameMainRef.coreRef.setNumber(_byteOptionsContainer, _pos, gameMainRef.currentLanguage, 4);
	            _pos = gameMainRef.coreRef.setNumber(_byteOptionsContainer, _pos, gameMainRef.pendingUploadFlags, 4);
	            _pos = gameMainRef.coreRef.setNumber(_byteOptionsContainer, _pos, gameMainRef.currentLevel, 4);
	            _pos = gameMainRef.coreRef.setNumber(_byteOptionsContainer, _pos, gameMainRef.score, 4);
	            
	            _pos = gameMainRef.coreRef.setNumber(_byteOptionsContainer, _pos, gameMainRef.saveGameStateIsAllowed == true ? 1 : 0, 4);
				_pos = gameMainRef.coreRef.setNumber(_byteOptionsContainer, _pos, gameMainRef.adFreeCounter, 4);
					
	            _pos = gameMainRef.coreRef.setNumber(_byteOptionsContainer, _pos, gameMainRef.clientID, 4);
	            _pos = packArrayToArray(gameMainRef.optionsData, _byteOptionsContainer, _pos, false);
	            _pos = packArrayToArray(gameMainRef.topUnlockedLevel, _byteOptionsContainer, _pos, !gameMainRef.savingEnabled);
	            _pos = packArrayToArray(gameMainRef.highScores, _byteOptionsContainer, _pos, false);
	            _pos = packArrayToArray(gameMainRef.highScoresLastRecordId, _byteOptionsContainer, _pos, false);
	            _pos = packArrayToArray(gameMainRef.bestLevelHighScores, _byteOptionsContainer, _pos, !gameMainRef.savingEnabled);
	            _pos = packArrayToArray(gameMainRef.playGoogleAchivementsComplete, _byteOptionsContainer, _pos, !gameMainRef.savingEnabled);
	            	            	              
	            String _fileName = _user + "main";
	            FileOutputStream _fos3;
	            _fos3 = Jumpmania.getInstance().openFileOutput(_fileName, android.content.Context.MODE_PRIVATE);
	            try {
	            	// Writes the whole 10000-byte buffer regardless of _pos, so the file size
	            	// stays fixed.
	            	_fos3.write(_byteOptionsContainer);
	            } finally {
	            	_fos3.close();
	            }
				
	            // The state file is written only when both saving flags are true.
	            if (gameMainRef.saveGameStateIsAllowed && gameMainRef.savingEnabled){
	            	try {
		            _pos = 0;
		            // the game state is written over the same buffer
					_pos = gameMainRef.saveState(_byteOptionsContainer, 0); //  main game state
		            // Enemies, then platforms, then items: loadGameState reads them back in this
		            // same order.
		            for (int _ec = 0; _ec < gameMainRef.refEnemies.length; _ec++){
		            	_pos = gameMainRef.refEnemies[_ec].saveState(_byteOptionsContainer, _pos);
		            }
		            for (int _p = 0; _p < gameMainRef.refPlatforms.length; _p++){
		            	_pos = gameMainRef.refPlatforms[_p].saveState(_byteOptionsContainer, _pos);
		            }
		            for (int _r = 0; _r < gameMainRef.refItems.length; _r++){
		            	_pos = gameMainRef.refItems[_r].saveState(_byteOptionsContainer, _pos);
		            }
		            
		            _fileName = _user + "state";
		            _fos3 = Jumpmania.getInstance().openFileOutput(_fileName, android.content.Context.MODE_PRIVATE);
		            try {
		            	_fos3.write(_byteOptionsContainer);
		            } finally {
		            	_fos3.close();
		            }
	            	}
		            catch(Exception e){
		            	// a partly written state must not be loaded with the newer main file
		            	Jumpmania.getInstance().deleteFile(_user + "state");
		            }
	            }
            }
			// The preference edits are committed only after the files are written. An exception
			// while writing the main file skips the commit, so profile and credential changes from
			// this call are lost.
			editor.commit();
  		} catch (Exception e) {
 		}
	}
}
