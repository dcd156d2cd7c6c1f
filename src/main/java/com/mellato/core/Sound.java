/*
 * Plays game audio through two back ends chosen per slot: longer files through MediaPlayer
 * subclasses and short effects through one shared SoundPool. addPlayer fills slots in order and
 * records each slot's type, so the play, pause, resume, stop and release calls dispatch to the
 * right back end by index. For pool slots, playSound keeps the returned stream id, which the later
 * pause, resume and stop calls use. SingleSound tracks its own state so stop can rebuild the
 * player and completion can count down a finite number of plays.
 */
package com.mellato.core;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.mellato.Android.Jumpmania;

public class Sound {
	
	/**
	 * When false, playSound and both resumeSound methods do nothing; stopping still works.
	 */
	public boolean isActive;
	/**
	 * Sample ids from SoundPool.load; a 0 is skipped by the pause, resume and stop loops.
	 */
	private int[] playerIds;
	// stream ids from play, which pause, resume and stop take
	private int[] streamIds;

	private SoundPool playersPool;
	
	// player types: 10 = MediaPlayer, 11 = SoundPool
	private int[] playerType;
	private int currentIndex;
	private SingleSound players[];
	
	public Sound(int playerQuantity)
	{
		// One pool mixes at most 10 effect streams on the music stream; the final 0 is the
		// sample-rate conversion quality.
		playersPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		playerIds = new int[playerQuantity];
		streamIds = new int[playerQuantity];
		players = new SingleSound[playerQuantity];
		playerType = new int[playerQuantity];
		currentIndex = 0;
		isActive = true;
	}
	
	/**
	 * Slots follow call order, so later indexes must match the order of addPlayer calls;
	 * currentIndex advances only for the two known types, so another type's slot is overwritten by
	 * the next call.
	 */
	public void addPlayer(Object AFDObj, int plyType)
	{
		AssetFileDescriptor AFD = (AssetFileDescriptor)AFDObj;
		playerType[currentIndex] = plyType;
		if (plyType == Core.RES_TYPE_SINGLE_MEDIA_FILE)
		{
			players[currentIndex++] = new SingleSound(AFD);
		}
		else if (plyType == Core.RES_TYPE_SOUND_POOL_SFX)
		{	
			// The returned sample id, loaded with priority 1, is what playSound passes to play.
			playerIds[currentIndex++] = playersPool.load(AFD, 1);
		}
	}
	
	
	// no-op
	public void addPlayer(int playerIndex, byte[] playerData)
	{
	}
	
	public void resumeSound()
	{
		if (isActive)
		{
			for (int i = 0; i<playerIds.length; i++)
			{
				if (playerType[i] == Core.RES_TYPE_SINGLE_MEDIA_FILE)
				{
					if (players[i] != null)
					{
						players[i].resume();
					}
				}
				else if (playerType[i] == Core.RES_TYPE_SOUND_POOL_SFX)
				{
					if (playerIds[i] != 0)
					{
						// Resumes the stream that the last playSound started for this slot.
						playersPool.resume(streamIds[i]);
					}
				}
			}
		}
	}
	
	public void resumeSound(int soundIndex)
	{
		if (isActive)
		{
			if (playerType[soundIndex] == Core.RES_TYPE_SINGLE_MEDIA_FILE)
			{
				players[soundIndex].resume();
			}
			else if (playerType[soundIndex] == Core.RES_TYPE_SOUND_POOL_SFX)
			{
				playersPool.resume(streamIds[soundIndex]);
			}
		}
	}
	
	/**
	 * Media slots are stopped and rebuilt first so the sound restarts from the beginning; pool
	 * slots just start another stream.
	 */
	public void playSoundWithStop(int soundIndex, int loopCounter)
	{
		if (playerType[soundIndex] == Core.RES_TYPE_SINGLE_MEDIA_FILE)
		{
			players[soundIndex].stop();
			playSound(soundIndex, loopCounter);
		}
		else if (playerType[soundIndex] == Core.RES_TYPE_SOUND_POOL_SFX)
		{
			playSound(soundIndex, loopCounter);
		}
	}
	
	public void playSound(int soundIndex, int loopCounter)
	{
			// Indexes past the slot count are ignored.
			if (isActive && soundIndex < playerIds.length)
			{
				if (playerType[soundIndex] == Core.RES_TYPE_SINGLE_MEDIA_FILE)
				{
					
					if (isActive && soundIndex < players.length)
					{
						if (players[soundIndex] != null)
							players[soundIndex].start(loopCounter);
					}
				}
				else if (playerType[soundIndex] == Core.RES_TYPE_SOUND_POOL_SFX)
				{
					// SoundPool's loop argument counts extra repeats, so loopCounter 1 plays once
					// and 3 plays three times.
					streamIds[soundIndex] = playersPool.play(playerIds[soundIndex], 1.0f, 1.0f, 0, loopCounter-1, 1.0f);
				}
			}
	}
	
	public boolean stopSound()
	{
		stopSound(false);
		return true;
	}
	
	/**
	 * With Paused true each slot pauses so resumeSound can continue it; otherwise media slots stop
	 * and reload and pool streams stop.
	 */
	public void stopSound(boolean Paused)
	{
		for (int i = 0; i<playerIds.length; i++)
		{
			if (playerType[i] == Core.RES_TYPE_SINGLE_MEDIA_FILE)
			{
				if (i < players.length)
				{
					if (players[i] != null)
					{
						if (Paused)
						{
							players[i].pause();
						}
						else
						{
							players[i].stop();
						}
					}
				}
			}
			else if (playerType[i] == Core.RES_TYPE_SOUND_POOL_SFX)
			{
				if (playerIds[i] != 0)
				{
					if (Paused)
					{
						playersPool.pause(streamIds[i]);
					}
					else
					{
						playersPool.stop(streamIds[i]);
					}
				}
			}
		}
	}
	
	/**
	 * Releases the players and closes their file descriptors; media slots become null, which
	 * playSound skips.
	 */
	public void stopSoundReal()
	{
		for (int i = 0; i<playerIds.length; i++)
		{
			if (playerType[i] == Core.RES_TYPE_SINGLE_MEDIA_FILE)
			{
				if (i < players.length)
				{
					if (players[i] != null)
					{
					 	try
					 	{
					 		players[i].release();
					 		players[i].AFD.close();
					 		players[i] = null;
					 	}
					 	catch(Exception e)
					 	{
					 		players[i] = null;
					 	}
					}
				}
			}
			else if (playerType[i] == Core.RES_TYPE_SOUND_POOL_SFX)
			{
				if (playerIds[i] != 0)
				{
					playersPool.release();
					players[i] = null;
				}
			}
		}
	}
	
	/**
	 * MediaPlayer with a state field and a loop count, listening to its own errors and
	 * completions.
	 */
	public class SingleSound extends MediaPlayer
		implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener
		{
		public static final int PLAYER_STATE_INITIALIZED = 0;
		public static final int PLAYER_STATE_STARTED = 1;
		public static final int PLAYER_STATE_STOPPED = 2;
		public static final int PLAYER_STATE_PAUSED = 3;
		
		public int currentState;
		private int loopCount;
		
		private AssetFileDescriptor AFD;
		
		
		public SingleSound(AssetFileDescriptor AFD)
		{
			this.AFD = AFD;
			init();
		}
		
		/**
		 * Loads the descriptor's byte range, registers itself as listener and prepares
		 * synchronously; any failure is swallowed and leaves it unprepared. The constructor, stop
		 * and onError all call it to rebuild the player.
		 */
		private void init()
		{
			try
			{
				long start = AFD.getStartOffset();
	    		long length = AFD.getLength();
				
	    		setDataSource(AFD.getFileDescriptor(), start, length);
    			setOnErrorListener(this);
				setOnCompletionListener(this);
				currentState = PLAYER_STATE_INITIALIZED;
				this.setAudioStreamType(AudioManager.STREAM_MUSIC);
				
				AudioManager mAudioManager = (AudioManager) Jumpmania.getInstance().getBaseContext().getSystemService(Context.AUDIO_SERVICE);
				setVolume(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
				
				
				prepare();
			} 
			catch (Exception e)
			{
			}
		}
		
		/**
		 * Does nothing while already playing; a negative loopC loops forever inside MediaPlayer, a
		 * positive one is counted down by onCompletion.
		 */
		public void start(int loopC)
		{
			loopCount = loopC;
			boolean is_playing = this.isPlaying();
			try
			{
				if (!is_playing)
				{
					if (currentState == PLAYER_STATE_STOPPED)
					{
					}
					
					start();
					
					if (loopC<0)
					{
						setLooping(true);
					}
					else
					{
						setLooping(false);
					}
					currentState = PLAYER_STATE_STARTED;
				}
			}
			catch (Exception e)
			{
			}
		}

		
		public void resume() {
			if (!isPlaying() && currentState == PLAYER_STATE_PAUSED)
			{
				start();
				currentState = PLAYER_STATE_STARTED;
			}
		}
		
		@Override
		public void stop()
		{
			if (currentState == PLAYER_STATE_STARTED)
			{
				super.stop();
				// reset returns the player to idle, so init must reload the data source and
				// prepare it before the next start.
				reset();
				init();
				currentState = PLAYER_STATE_STOPPED;
			}
		}

		@Override
		public void pause() {
			if (currentState == PLAYER_STATE_STARTED)
			{
				super.pause();
				currentState = PLAYER_STATE_PAUSED;
			}
		}

		/**
		 * Returning true marks the error as handled; the player is reset and reloaded so it can
		 * start again.
		 */
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			reset();
			SingleSound tmpSingleSound = (SingleSound) mp;
			tmpSingleSound.init();
			return true;
		}

		public void onCompletion(MediaPlayer mp) {
			SingleSound tmpSingleSound = (SingleSound) mp;
						
			// Example: start(3) plays, the first two completions drop the count to 2 and 1 and
			// restart, and the third reaches 0 and stops, so it plays three times.
			if (loopCount>0)
			{
				loopCount--;
				
				if (loopCount == 0)
				{
					tmpSingleSound.stop();
				}
				else
				{
					tmpSingleSound.start();		
				}
			}
			else if (loopCount<0)
			{
			}
		}
		
		
	}
}
