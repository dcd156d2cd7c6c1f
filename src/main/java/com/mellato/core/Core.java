/*
 * Provides shared engine services as a singleton: it turns platform key codes into GAME_KEY bits
 * and keeps a per-update key state with optional hold-repeat, streams a resource package from the
 * app's assets one entry per call, and measures and draws strings with bitmap-font sprites. PNG
 * entries are stored as bare chunk data, so the loader rebuilds complete files around them,
 * computes CRC-32 and Adler-32 itself, and can build a horizontally mirrored copy. Loading needs
 * initLoadResources(index) first, then loadResources() on each step until it returns true. The
 * stream, the entry table and counter are shared between those two calls, and makeAnimSequence
 * leaves its results in fields that the next Sprite.init call consumes. Drawing helpers read
 * sprites, texts and option rows from the GameMain instance captured when the singleton is
 * created.
 */
package com.mellato.core;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.view.KeyEvent;

import com.mellato.Android.Jumpmania;
import com.mellato.GameMain;
import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.core.Wrappers.TrantorImage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Библиотека базовых функций
 */
public class Core {
	/**
	 * When true, calcKey applies hold-repeat timing to the key in holdKeyCode; when false it only
	 * clears holdKeyStore, so turning the mode back on restarts the timing for a key still held.
	 */
	public boolean delayRepeatMode;
	public int holdKeyCounter;
	public int holdKeyCode;
	public int holdKeyStore;
	/**
	 * pressedKeyCode and releaseKeyCode collect GAME_KEY bits between updates; calcKey merges them
	 * into keyCode and clears the pressed set.
	 */
	public int pressedKeyCode;
	public int counter;

	/**
	 * keyCode is the set of GAME_KEY bits treated as down after the last calcKey; keyCodeCopy is
	 * the value it had at the end of that call.
	 */
	public int keyCode;
	public int keyCodeCopy;

	public int tempKeyStore;
	public int releaseKeyCode;

	/**
	 * CRC-32 lookup table, built on the first calculateCRC call and reused afterwards.
	 */
	private int[] CRC_Table;
	/**
	 * Fixed byte sequences copied verbatim into rebuilt PNG files: the 8-byte file signature, the
	 * 12-byte closing chunk, chunk type codes, and four IHDR bytes written after the bit depth.
	 */
	public static final byte[] PNG_START_SIGNATURE = { (byte) 137, 80, 78, 71, 13, 10, 26, 10};
	public static final byte[] PNG_END_SIGNATURE = { 0, 0, 0, 0, 73, 69, 78, 68, (byte) 174, 66, 96, (byte) 130};
	public static final byte[] IHDR_CHUNK_SIGNATURE = { 73, 72, 68, 82};
	public static final byte[] PLTE_CHUNK_SIGNATURE = { 80, 76, 84, 69};
	public static final byte[] IDAT_CHUNK_SIGNATURE = { 73, 68, 65, 84};
	public static final byte[] TRNS_CHUNK_SIGNATURE = { 116, 82, 78, 83};
	public static final byte[] IHDR_CONTENT = { 3, 0, 0, 0};
	/**
	 * Adler-32 constants: sums are taken modulo BASE, and at most NMAX bytes are added between
	 * reductions.
	 */
	private static final int BASE = 65521;
	private static final int NMAX = 5552;

	private static final int RESERVED_1 = 1 << 1;
	private static final int RESERVED_2 = 1 << 2;
	private static final int RESERVED_3 = 1 << 3;
	/**
	 * Control-byte bits read by makeAnimSequence: DRAW_WITH_OFFSETS is 0x01, DRAW_CHAINED_SPRITE
	 * 0x20, CHAINED_SPRITE_DRAW_WITH_OFFSETS 0x40, CHAINED_SPRITE_DRAW_FRAME_ID 0x80.
	 */
	private static final int DRAW_WITH_OFFSETS = 1;
	private static final int DRAW_CHAIN_SPRITE_ONLY = RESERVED_1 << 3;
	private static final int DRAW_CHAINED_SPRITE = RESERVED_1 << 4;
	private static final int CHAINED_SPRITE_DRAW_WITH_OFFSETS = RESERVED_1 << 5;
	private static final int CHAINED_SPRITE_DRAW_FRAME_ID = RESERVED_1 << 6;
	/**
	 * Tested against an unsigned byte, this mask can only match bit 0x80.
	 */
	private static final int SIMPLE_FRAME_FLAG = 0x0FFFFF80;

	/**
	 * makeAnimSequence produces these per-frame chain sprites, per-frame offsets and the loop
	 * frame, and loadResources hands them to Sprite.init. They are overwritten for every sprite,
	 * so makeAnimSequence must run right before the matching init.
	 */
	private Sprite[] chainSpriteRefData;
	private int[][] offsetData;
	private int loopFrame;

	/**
	 * Next free slot of resArrayMapping; initLoadResources does not reset it, so arrays from
	 * successive loads fill consecutive slots.
	 */
	public int arrIndex = 0;
	public int mapLayerIndex = 0;
	/**
	 * fileInfo has one row per entry: [0] the RES_TYPE code, [1] the entry length in bytes;
	 * counter indexes the next row to process.
	 */
	public int fileCount;
	private int[][] fileInfo;

	/**
	 * Descriptor opened for single-file resources and passed to the sound player by loadResources.
	 */
	private Object assetFileDescriptor;
	private DataInputStream dis;
	
	private static Core coreInstanceRef;
	
	private GameMain gameMainRef;
	/**
	 * Counts entries processed by loadResources across all loads; nothing in this class resets it.
	 */
	public int progressPiece;
	private int currentResIndex;
	public Random refRandom = new Random();

	public int pressedKey;


	private String resfilePathName;

	public static final int USER_KEY_CODE_UP = 0;
	public static final int USER_KEY_CODE_DOWN = 1;
	public static final int USER_KEY_CODE_LEFT = 2;
	public static final int USER_KEY_CODE_RIGHT = 3;
	public static final int USER_KEY_CODE_FIRE = 4;

	/**
	 * Each game key is one bit, so keyCode can hold several keys at once.
	 */
	public static final int GAME_KEY_UP = (1 << 0);
	public static final int GAME_KEY_DOWN = (1 << 1);
	public static final int GAME_KEY_LEFT = (1 << 2);
	public static final int GAME_KEY_RIGHT = (1 << 3);
	public static final int GAME_NUM_0 = (1 << 4);
	public static final int GAME_NUM_1 = (1 << 5);
	public static final int GAME_NUM_2 = (1 << 6);
	public static final int GAME_NUM_3 = (1 << 7);
	public static final int GAME_NUM_4 = (1 << 8);
	public static final int GAME_NUM_5 = (1 << 9);
	public static final int GAME_NUM_6 = (1 << 10);
	public static final int GAME_NUM_7 = (1 << 11);
	public static final int GAME_NUM_8 = (1 << 12);
	public static final int GAME_NUM_9 = (1 << 13);
	public static final int GAME_KEY_STAR = (1 << 14);
	public static final int GAME_KEY_POUND = (1 << 15);
	public static final int GAME_KEY_FIRE = (1 << 16);
	public static final int GAME_KEY_LEFT_SOFT = (1 << 17);
	public static final int GAME_KEY_RIGHT_SOFT = (1 << 18);

	/**
	 * Entry types stored in fileInfo[i][0] and dispatched by loadResources; 10 and 11 take the
	 * same path.
	 */
	public static final int RES_TYPE_PNG_IMAGE = 1;

	public static final int RES_TYPE_ARRAY = 2;

	public static final int RES_TYPE_MIDI_SOUND = 3;

	public static final int RES_TYPE_TEXT_DATA = 4;

	public static final int RES_TYPE_SINGLE_MEDIA_FILE = 10;

	public static final int RES_TYPE_SOUND_POOL_SFX = 11;

	/**
	 * Passing this as the start index makes getStringWidth measure every line and return the
	 * widest.
	 */
	public static final int GET_MAX_STRING_WIDTH = -1;

	public static final int INTER_SYMBOL_GAP = 0;

	/**
	 * Alignment bits for drawString; FLAG_DRAW_STRING_NORMAL sets none, so x and y stay the
	 * top-left corner.
	 */
	public static final int FLAG_DRAW_STRING_X_CENTERING = 1;
	public static final int FLAG_DRAW_STRING_Y_CENTERING = 1 << 1;
	public static final int FLAG_DRAW_STRING_X_LEFT = 1 << 2;
	public static final int FLAG_DRAW_STRING_NORMAL = 0;

	/**
	 * Platform codes that getKey compares against. They are instance fields, so changing them
	 * remaps keys, and the _ALT soft-key fields start equal to the main ones.
	 */
	public int PLATFORM_KEY_LEFT_SOFT_KEY = -6;
	public int PLATFORM_KEY_RIGHT_SOFT_KEY = -7;
	public int PLATFORM_KEY_UP_KEY = KeyEvent.KEYCODE_DPAD_UP;
	public int PLATFORM_KEY_DOWN_KEY = KeyEvent.KEYCODE_DPAD_DOWN;
	public int PLATFORM_KEY_LEFT_KEY = KeyEvent.KEYCODE_DPAD_LEFT;
	public int PLATFORM_KEY_RIGHT_KEY = KeyEvent.KEYCODE_DPAD_RIGHT;
	public int PLATFORM_KEY_LEFT_SOFT_KEY_ALT = -6;
	public int PLATFORM_KEY_RIGHT_SOFT_KEY_ALT = -7;
	public int PLATFORM_KEY_FIRE_KEY = KeyEvent.KEYCODE_DPAD_CENTER;


	/**
	 * Number of wrapped lines the on-screen debug output holds.
	 */
	private static final int DEBUG_MESSAGE_HEIGHT_IN_LINES = 30;

	public int picMemCounter = 0;
	public String resFileNumber = "";
	public int resFileCounter = -1;
	public int resType = -1;


	private Core(){
		// GameMain is looked up once here, so this Core keeps that instance until killInstance
		// lets a new Core be created.
		gameMainRef = GameMain.getInstance();
	}

	public static Core getInstance(){
		if(coreInstanceRef == null){
			coreInstanceRef = new Core();
		}
		
		return coreInstanceRef;
	}
	
	/**
	 * The next getInstance builds a fresh Core with all state reset.
	 */
	public static void killInstance(){
		coreInstanceRef = null;
	}
	
	public void calcKey(){
		// A key pressed and released within one update is in both sets: it still counts as down
		// for this update, and its release stays pending so the next call clears it. Example: UP
		// tapped between calls gives pressed 1 and release 1, so keyCode gains bit 1 now and loses
		// it on the next call.
		tempKeyStore = pressedKeyCode & releaseKeyCode;
		keyCode = keyCode | pressedKeyCode;
		keyCode = keyCode & (~releaseKeyCode);
		keyCode = keyCode | tempKeyStore;
		
		pressedKeyCode = 0;
		releaseKeyCode = tempKeyStore;
		
		// Trace for a newly held key: the call that notices the change resets the counter and
		// leaves the bit as pressing set it. The next call (counter 1) masks it out, and the call
		// that raises the counter to 8 puts it back. The bit of the previously held key is dropped
		// when holdKeyCode changes.
		if (delayRepeatMode) {
			if (holdKeyStore != holdKeyCode) {
				keyCode &= ~holdKeyStore;
				holdKeyCounter = 0;
				holdKeyStore = holdKeyCode;
			}
			if (holdKeyCounter == 1) {
				keyCode &= ~holdKeyStore;
			}
			
			holdKeyCounter++;
			
			// a held key starts repeating after 8 updates
			if (holdKeyCounter == 8) {
				// Fire and the digit keys 1 and 3 are never put back here, so holding them yields
				// only the first-update press.
				if (holdKeyStore != GAME_KEY_FIRE && holdKeyStore != GAME_NUM_1 && holdKeyStore != GAME_NUM_3) {
					keyCode |= holdKeyStore;
				}
			}
		} else {
			holdKeyStore = 0;
		}

		keyCodeCopy = keyCode;
	}
	
	public int getKey(int keyCodeGet) {
		// Maps one platform key code to its single GAME_KEY bit by the first matching comparison;
		// a code with no match returns 0.
		int key = 0;
		
		if (keyCodeGet == PLATFORM_KEY_UP_KEY ){ 
			key = Core.GAME_KEY_UP;
		} else if (keyCodeGet == PLATFORM_KEY_DOWN_KEY ){ 
			key = Core.GAME_KEY_DOWN;
		} else if (keyCodeGet == PLATFORM_KEY_LEFT_KEY ){ 
			key = Core.GAME_KEY_LEFT;
		} else if (keyCodeGet == PLATFORM_KEY_RIGHT_KEY ){ 
			key = Core.GAME_KEY_RIGHT;
		} else if (keyCodeGet == PLATFORM_KEY_FIRE_KEY ){ 
			key = Core.GAME_KEY_FIRE;
		} else if (keyCodeGet == PLATFORM_KEY_LEFT_SOFT_KEY || keyCodeGet == PLATFORM_KEY_LEFT_SOFT_KEY_ALT){ 
			key = Core.GAME_KEY_LEFT_SOFT;
		} else if (keyCodeGet == PLATFORM_KEY_RIGHT_SOFT_KEY || keyCodeGet == PLATFORM_KEY_RIGHT_SOFT_KEY_ALT){
			key = Core.GAME_KEY_RIGHT_SOFT;
		} else if (keyCodeGet == KeyEvent.KEYCODE_0) {
			key = Core.GAME_NUM_0;
		} else if (keyCodeGet == KeyEvent.KEYCODE_1) {
			key = Core.GAME_NUM_1;
		} else if (keyCodeGet == KeyEvent.KEYCODE_2) {
			key = Core.GAME_NUM_2;
		} else if (keyCodeGet == KeyEvent.KEYCODE_3) {
			key = Core.GAME_NUM_3;
		} else if (keyCodeGet == KeyEvent.KEYCODE_4) {
			key = Core.GAME_NUM_4;
		} else if (keyCodeGet == KeyEvent.KEYCODE_5) {
			key = Core.GAME_NUM_5;
		} else if (keyCodeGet == KeyEvent.KEYCODE_6) {
			key = Core.GAME_NUM_6;
		} else if (keyCodeGet == KeyEvent.KEYCODE_7) {
			key = Core.GAME_NUM_7;
		} else if (keyCodeGet == KeyEvent.KEYCODE_8) {
			key = Core.GAME_NUM_8;
		} else if (keyCodeGet == KeyEvent.KEYCODE_9) {
			key = Core.GAME_NUM_9;
		} else if (keyCodeGet == KeyEvent.KEYCODE_STAR) {
			key = Core.GAME_KEY_STAR;
		} else if (keyCodeGet == KeyEvent.KEYCODE_POUND) {
			key = Core.GAME_KEY_POUND;
		}
		
		return key;
	}
	
	public void initLoadResources(int resIndex) {
		currentResIndex = resIndex;
		

		// A null file name marks the slot as having nothing to load: options are set to 0, which
		// makes loadResources report completion at once.
		if (gameMainRef.resGlobalData[currentResIndex] == null) {
			gameMainRef.resGlobalDataOptions[currentResIndex] = 0;
		} else {
			String resFileName = gameMainRef.resGlobalData[currentResIndex];
			final int resType = gameMainRef.resGlobalDataType[currentResIndex];
			int resOptions = gameMainRef.resGlobalDataOptions[currentResIndex];
			
			// Only option value 1 opens the asset and resets counter and mapLayerIndex.
			if (resOptions == 1) {
				resfilePathName = resFileName;
					
				counter = 0;
				mapLayerIndex = 0;
				System.gc();
				try {
					AssetManager am = Jumpmania.getInstance().getAssets();
					InputStream is = am.open(resFileName);
					
					// type 0 is a package of several resources with a table of contents
					if (resType == 0) {
						if (is == null) {
							throw new IOException();
						} else {
							dis = new DataInputStream(is);
							// The package starts with the byte size of its entry table. Each entry
							// is a 1-byte type plus a 4-byte length, so a size of 15 means 3
							// entries.
							fileCount = dis.readInt() / 5;
							fileInfo = new int[fileCount][2];
							for (int i = 0; i < fileCount; i++) {
								fileInfo[i][0] = dis.readByte();
								fileInfo[i][1] = dis.readInt();
							}
						}
					} else {
						// Any other type is loaded as one entry whose row holds the type and
						// length 0. The stream is closed and an asset file descriptor is kept
						// instead.
						fileCount = 1;
						fileInfo = new int[fileCount][2];

						fileInfo[0][0] = resType;
						fileInfo[0][1] = 0;

						is.close();
						assetFileDescriptor = am.openFd(resFileName);
					}
				} catch (Exception e) {
					// Any failure here, including a missing asset, clears stillWorkFlag in
					// GameMain.
					gameMainRef.stillWorkFlag = false;
				}
			}
		}
	}

	public boolean loadResources() {
		boolean isFinished = false;
		
		// Handles at most one entry per call, reading from dis in table order. Each entry must be
		// read to its end, because the next entry starts where this one's reads stop.
		if (gameMainRef.resGlobalDataOptions[currentResIndex] == 0) {
			isFinished = true;
		} else {
			try {
				switch (fileInfo[counter][0]) {
				case RES_TYPE_PNG_IMAGE: {
					int sz = fileInfo[counter][1];
					
					offsetData = null;
					TrantorImage[] images = new TrantorImage[2];
					// sz starts as the entry length; after subtracting the 2-byte header-length
					// field and the header, it is the count of bytes that follow.
					int entryHeaderLength = dis.readShort();
					sz -= 2 + entryHeaderLength;
					
					int spriteType = dis.readUnsignedByte();
					int mappingId = dis.readUnsignedByte();
					
					int pngWidth = dis.readShort();
					int pngHeight = dis.readShort();
					
					chainSpriteRefData = null;
					
					int bpp;
					int i;
					int k;
					int controlFlags;
					int flags;
					int paletteChunksLength;
					int[] mappingIds = null;
					boolean isAlphaChannel = false;
					int phaseQuantity;
					int alphaChanAlpha = 255;
					int spriteQuantity;
					boolean isOnlyFrameStack;
					int[] animSequence;
					byte[] datacontent;
					
					// Sprite type 0 is a uniform grid of frameXQuantity by frameYQuantity cells
					// cut from one image; any other type lists several sprites with explicit frame
					// rectangles.
					if (spriteType == 0) {
						int frameXQuantity = dis.readUnsignedByte();
						int frameYQuantity = dis.readUnsignedByte();
						flags = dis.readUnsignedByte();
						bpp = dis.readUnsignedByte();
						paletteChunksLength = dis.readShort();
						controlFlags = dis.readUnsignedByte();

						// Flag 0x40 or 0x02 makes only the first row of cells into frames.
						isOnlyFrameStack = ((flags & 0x40) == 0x40);
						isOnlyFrameStack |= ((flags & 0x02) == 0x02);

						if (isOnlyFrameStack) {
							phaseQuantity = frameXQuantity;
						} else {
							phaseQuantity = frameXQuantity * frameYQuantity;
						}

						// Cell size is the image size divided by the grid: a 64×32 image in 4×2
						// cells gives 16×16 frames, and frame 5 starts at x 16, y 16.
						int oneFrameWidth = pngWidth / frameXQuantity;
						int oneFrameHeight = pngHeight / frameYQuantity;
						int frameDestX;
						int frameDestY;
						int frameWidth;
						int frameHeight;

						int[][] framesInfo = new int[phaseQuantity][8];

						for (k = 0; k < phaseQuantity; k++) {
							frameDestX = (k % (frameXQuantity)) * oneFrameWidth;
							frameDestY = ((k / (frameXQuantity)) * oneFrameHeight);

							frameWidth = oneFrameWidth;
							frameHeight = oneFrameHeight;
							int frameOffsetX = 0;
							int frameOffsetY = 0;
							int transformationFlag = 0;

							// framesInfo columns: 0 x, 1 x in the mirrored image, 2 y, 3 and 4
							// offsets, 5 transformation flag, 6 width, 7 height.
							framesInfo[k][0] = frameDestX;
							// The mirrored x counts cells from the right: with 4 columns of 16
							// pixels, frame 1 sits at (4 − 1 − 1) × 16 = 32.
							framesInfo[k][1] = (frameXQuantity - 1 - k) * oneFrameWidth;
							framesInfo[k][2] = frameDestY;
							framesInfo[k][3] = frameOffsetX;
							framesInfo[k][4] = frameOffsetY;
							framesInfo[k][5] = transformationFlag;
							framesInfo[k][6] = frameWidth;
							framesInfo[k][7] = frameHeight;

						}
						
						// The new sprite is also passed as parentRef, so a chained frame naming
						// its own id links to this object. The sprite receives the images array
						// before its slots are filled further down.
						gameMainRef.mainSprites[mappingId] = new Sprite(images, oneFrameWidth, oneFrameHeight);
						animSequence = makeAnimSequence(controlFlags, 
								phaseQuantity,
								gameMainRef.mainSprites, 
								mappingId,
								gameMainRef.mainSprites[mappingId]);
						
						// alpha png: the alpha value follows the animation data
						if ((controlFlags & 4) == 4) {
							isAlphaChannel = true;
							alphaChanAlpha = dis.readUnsignedByte();
							mappingIds = new int[1];
							mappingIds[0] = mappingId;
						}
						
						gameMainRef.mainSprites[mappingId].init(animSequence, loopFrame, framesInfo, chainSpriteRefData, offsetData);
						
					} else { // ********************************************** SPRITE_NON_UNIFORM **********************************************
						
						// Non-uniform layout: after flags, bit depth and palette length come a
						// sprite count and, per sprite, its id, size, frames and animation data.
						flags = dis.readUnsignedByte();
						bpp = dis.readUnsignedByte();
						paletteChunksLength = dis.readShort();
						
						isOnlyFrameStack = ((flags & 0x40) == 0x40);
						isOnlyFrameStack |= ((flags & 0x02) == 0x02);
						
						spriteQuantity = dis.readUnsignedByte();

						// An entry stays −1 unless that sprite carries an alpha value, which is
						// how the alpha pass below picks the ids to process.
						mappingIds = new int[spriteQuantity];
						for (i = 0; i < mappingIds.length; i++) {
							mappingIds[i] = -1;
						}

						for (k = 0; k < spriteQuantity; k++) {
							mappingId = dis.readUnsignedByte();
							
							int oneNSpriteWidth = dis.readShort();
							int oneNSpriteHeight = dis.readShort();
							phaseQuantity = dis.readUnsignedByte();
							
							int[][] framesTempInfo = new int[phaseQuantity][8];
							
							for (i = 0; i < phaseQuantity; i++) {
								
								// Each frame stores x, y, left offset, transformation flag, width
								// and height; columns 1 and 4 are derived.
								framesTempInfo[i][0] = dis.readShort();
								framesTempInfo[i][2] = dis.readShort();
								framesTempInfo[i][3] = dis.readShort();
								for (int m = 5; m < 7 + 1; m++) {
									framesTempInfo[i][m] = dis.readShort();
								}

								// Column 1 simplifies to pngWidth − x − spriteWidth, the frame's x
								// in the mirrored image; column 4 is the empty space right of the
								// frame. Example: pngWidth 100, x 10, width 20, left offset 3 and
								// sprite width 30 give column 4 = 7 and column 1 = 60.
								framesTempInfo[i][1] = pngWidth - (framesTempInfo[i][0] + framesTempInfo[i][6]) - framesTempInfo[i][3] - (oneNSpriteWidth - (framesTempInfo[i][6] + framesTempInfo[i][3]));
								framesTempInfo[i][4] = oneNSpriteWidth - (framesTempInfo[i][6] + framesTempInfo[i][3]);

							}
							
							Sprite temp = new Sprite(images, oneNSpriteWidth, oneNSpriteHeight);
							controlFlags = dis.readUnsignedByte();
							
							
							animSequence = makeAnimSequence(controlFlags, 
									phaseQuantity,
									gameMainRef.mainSprites, 
									mappingId,
									temp);
							
							if ((controlFlags & 4) == 4) {
								isAlphaChannel = true;
								alphaChanAlpha = dis.readUnsignedByte();
								mappingIds[k] = mappingId;
							}
							
							temp.init(animSequence, loopFrame, framesTempInfo, chainSpriteRefData, offsetData);
							// The sprite is stored only after init, so a chained frame naming an
							// earlier id from this same entry already finds it in mainSprites.
							gameMainRef.mainSprites[mappingId] = temp;
						}
					}
					
					// Without flag 0x04 the entry holds raw image data that is wrapped into a full
					// PNG here; with it the bytes are a finished image used as is.
					if ((flags & 0x04) != 0x04) {
						// the png is rebuilt: signature, IHDR, palette chunks, IDAT and IEND
						int headerLength = PNG_START_SIGNATURE.length + 4 + IHDR_CHUNK_SIGNATURE.length + 13 + 4;
						// Flag 0x20 takes the palette chunks from resArrayMapping slots 0 and 1.
						// Otherwise they are read from the stream and are already counted in sz.
						int paletteLength = ((flags & 0x20) == 0x20)
								? gameMainRef.resArrayMapping[0].length + gameMainRef.resArrayMapping[1].length : 0;
						// headerLength is 8 + 4 + 4 + 13 + 4 = 33; the 12 covers the IDAT length,
						// type and CRC fields.
						datacontent = new byte[paletteLength + headerLength + 12 + sz + PNG_END_SIGNATURE.length];
						
						k = copyByteArray(PNG_START_SIGNATURE, datacontent, 0, 0, PNG_START_SIGNATURE.length);

						// The IHDR data length is 13 bytes.
						k = setNumber(datacontent, k, 13, 4);

						k = copyByteArray(IHDR_CHUNK_SIGNATURE, datacontent, 0, k, IHDR_CHUNK_SIGNATURE.length);

						k = setNumber(datacontent, k, pngWidth, 4);
						k = setNumber(datacontent, k, pngHeight, 4);
						k = setNumber(datacontent, k, bpp, 1);
						k = copyByteArray(IHDR_CONTENT, datacontent, 0, k, IHDR_CONTENT.length);
						// The CRC covers the chunk type and its 13 data bytes, 17 bytes starting
						// after the signature and the length field.
						k = setNumber(datacontent, k, calculateCRC(datacontent, PNG_START_SIGNATURE.length + 4, IHDR_CHUNK_SIGNATURE.length + 13), 4);

						// palette chunks are either shared preloaded arrays or stored in the stream
						if ((flags & 0x20) == 0x20) {
							k = copyByteArray(gameMainRef.resArrayMapping[0], datacontent, 0, k, gameMainRef.resArrayMapping[0].length);

							k = copyByteArray(gameMainRef.resArrayMapping[1], datacontent, 0, k, gameMainRef.resArrayMapping[1].length);
						} else {
							// Stored palette chunks are copied from the stream in finished chunk
							// form, and k advances by the count actually read.
							k += dis.read(datacontent, k, paletteChunksLength);
						}

						int idatOffset = k;
						if ((flags & 0x20) != 0x20) {
							sz -= paletteChunksLength;
						}
						// IDAT data is read straight to its final place, 8 bytes past the chunk
						// start, leaving room for the length and type written next;
						// chunkDataLength is the byte count read.
						int chunkDataLength = dis.read(datacontent, idatOffset + 4 + 4, sz);

						k = setNumber(datacontent, k, chunkDataLength, 4);
						// copyByteArray returns the end of the type field; adding chunkDataLength
						// jumps over the data already in place to where the CRC goes.
						k = copyByteArray(IDAT_CHUNK_SIGNATURE, datacontent, 0, k, IDAT_CHUNK_SIGNATURE.length) + chunkDataLength;
						k = setNumber(datacontent, k, calculateCRC(datacontent, idatOffset + 4, chunkDataLength + 4), 4);
						System.arraycopy(PNG_END_SIGNATURE, 0, datacontent, k, PNG_END_SIGNATURE.length);

						// Flag 0x40 without 0x02 needs a separately mirrored image in slot 1; with
						// 0x02, slot 1 reuses slot 0 below.
						if (isOnlyFrameStack && (flags & 0x02) != 0x02) {
							byte[] reverseImage = makeReverseImage(datacontent, idatOffset, pngWidth, pngHeight);
							images[1] = TrantorImage.createImage(reverseImage, 0, reverseImage.length);
						}
					} else {
						datacontent = new byte[sz];
						dis.read(datacontent, 0, sz);
					}

					// Both image slots are assigned only now, after the sprites were constructed
					// with the array.
					images[0] = TrantorImage.createImage(datacontent, 0, datacontent.length);
					
					if ((flags & 0x02) == 0x02) {
						images[1] = images[0];
					}

					offsetData = null;

					// Only the first alpha sprite in the entry is converted. The others take its
					// scan length and ARGB data, so all of them share one conversion made with the
					// last alpha value read.
					if (isAlphaChannel) {
						int processingSprite = -1;
						for (i = 0; i < mappingIds.length; i++) {
							if ((processingSprite == -1) && (mappingIds[i] != -1)) {
								gameMainRef.mainSprites[mappingIds[i]].convertSpriteToAlpha(alphaChanAlpha);
								processingSprite = i;
							} else if ((processingSprite != -1) && (mappingIds[i] != -1)) {
								gameMainRef.mainSprites[mappingIds[i]].scanLength = gameMainRef.mainSprites[mappingIds[processingSprite]].scanLength;
								gameMainRef.mainSprites[mappingIds[i]].spriteARGBdata = gameMainRef.mainSprites[mappingIds[processingSprite]].spriteARGBdata;
								gameMainRef.mainSprites[mappingIds[i]].isAlphaEnabled = true;
							}
						}
					}
					break;
				}
				case RES_TYPE_ARRAY: {
					// One leading byte is skipped and the remaining length − 1 bytes are stored
					// whole.
					dis.readUnsignedByte();
					byte[] datacontent = new byte[fileInfo[counter][1] - 1];
					dis.read(datacontent);

					// PNG entries with flag 0x20 copy slots 0 and 1 as palette chunks, so those
					// arrays have to be loaded first.
					gameMainRef.resArrayMapping[arrIndex] = datacontent;
					arrIndex++;
					break;
				}
				case RES_TYPE_MIDI_SOUND: {
					// The sound object is created with the package's entry count; the entry's
					// bytes are read only to advance the stream and are not kept.
					if (gameMainRef.soundRef == null) {
						gameMainRef.soundRef = new Sound(fileCount);
					}

					byte[] datacontent = new byte[fileInfo[counter][1]];
					dis.read(datacontent);
					break;
				}
				case RES_TYPE_TEXT_DATA: {
					// After a skipped byte, a language index and a line count (4 header bytes in
					// all), the rest is text. The line array gets count + 4 slots, and any slot
					// not reached stays null.
					byte[] datacontent = new byte[fileInfo[counter][1] - 4];
					dis.readUnsignedByte();
					int languageIndex = dis.readUnsignedByte();
					int lineTotalNum = dis.readUnsignedShort();
					lineTotalNum += 3;
					gameMainRef.languageItems[languageIndex] = new StringBuffer[lineTotalNum + 1];
					dis.read(datacontent);
					int lineCounter = 0;
					gameMainRef.languageItems[languageIndex][lineCounter] = new StringBuffer();
					// lines are separated by carriage returns
					for (int t = 0; t < datacontent.length; t++) {
						if (datacontent[t] == 13) {
							lineCounter++;
							gameMainRef.languageItems[languageIndex][lineCounter] = new StringBuffer();
						} else {

							gameMainRef.languageItems[languageIndex][lineCounter].append((char) datacontent[t]);
						}
					}
					break;
				}
				case RES_TYPE_SINGLE_MEDIA_FILE:
				case RES_TYPE_SOUND_POOL_SFX:
					// Media and sound-pool entries share one sound object, created for 9 players
					// if absent, and pass the descriptor opened in initLoadResources.
					if (gameMainRef.soundRef == null) {
						gameMainRef.soundRef = new Sound(9);
					}
					gameMainRef.soundRef.addPlayer(assetFileDescriptor, fileInfo[counter][0]);
					break;
				default:
					break;
				}

				progressPiece++;

				System.gc();
				counter++;
				// After the last entry the stream is closed and the slot's options drop to 0, so a
				// later call returns true at once.
				if (counter == fileCount) {
					dis.close();
					gameMainRef.resGlobalDataOptions[currentResIndex] = 0;
					isFinished = true;
				}
			} catch (Exception e) {
				// a failed step is reported as not finished
			}
		}
		
		return isFinished;
	}
	
	/**
	 * Builds a horizontally mirrored copy of a png whose IDAT holds stored (uncompressed) deflate blocks.
	 * The 5-byte block headers keep their positions, the adler32 and the IDAT crc are recalculated.
	 */
	public byte[] makeReverseImage(byte[] datacontent, int idatOffset, int pngWidth, int pngHeight) {
		// Pixel bytes start 7 bytes into the IDAT data: 2 bytes of zlib header, then the 5-byte
		// header of the first stored block. Each scanline is a filter byte followed by pngWidth
		// bytes, so one byte per pixel.
		int adl32Offset = idatOffset + 4 + IDAT_CHUNK_SIGNATURE.length + 7;
		byte[] bufContent = new byte[datacontent.length];
		System.arraycopy(datacontent, 0, bufContent, 0, datacontent.length);

		int lineOffset = idatOffset + 4 + IDAT_CHUNK_SIGNATURE.length + 7;
		// dataBlockOffset tracks the next stored-block header. A block's length is little-endian
		// at header offset 1, and the next header follows length + 5 bytes later.
		int dataBlockOffset = idatOffset + 4 + IDAT_CHUNK_SIGNATURE.length + 2;
		int dataBlockLength = getNumberReversed(datacontent, dataBlockOffset + 1, 2);
		dataBlockOffset += dataBlockLength + 5;

		// Offsets of the block headers met inside the pixel data, passed later to calculateAdler32
		// so it can skip them.
		int[] dataBlockDataLengthOffset = new int[100];
		int dataBlockIndex = 0;
		int savepoint = 0;
		
		// u walks the source scanline left to right while i fills the copy right to left, so byte
		// u lands at its mirrored position i.
		for (int line = 0; line < pngHeight; line++) {
			// the first byte of a scanline is its filter type
			int u = lineOffset + 1;
			int i = lineOffset + pngWidth;
			while (u <= lineOffset + pngWidth) {
				// A block header inside a scanline keeps its byte offset and is copied unchanged;
				// the cursors jump over it, and the line's end moves 5 bytes further. When the
				// header lies left of the mirror point, savepoint records its last byte so the
				// destination cursor skips the header once it gets there.
				if (((u == dataBlockOffset) && (savepoint == 0)) || (savepoint == i)) {
					if (savepoint == 0) {
						// u == i − 5 means the header sits exactly between the two cursors, so
						// both simply cross it.
						if (u == i - 5) {
							i -= 5;
							u += 5;
						} else if (u > i) {
							System.arraycopy(bufContent, u, bufContent, u + 5, lineOffset + pngWidth - u);
							u += 5;
							lineOffset += 5;
						} else if (u < i) {
							System.arraycopy(bufContent, u, bufContent, u + 5, lineOffset + pngWidth - u);
							u += 5;
							i += 5;
							lineOffset += 5;
							savepoint = u - 1;
						}

						for (int t = dataBlockOffset; t < dataBlockOffset + 5; t++) {
							bufContent[t] = datacontent[t];
						}
					} else {
						i -= 5;
						
						savepoint = 0;
					}

					if (savepoint == 0) {
						dataBlockDataLengthOffset[dataBlockIndex++] = dataBlockOffset;
						dataBlockOffset += getNumberReversed(datacontent, dataBlockOffset + 1, 2) + 5;
					}
				}
				bufContent[i] = datacontent[u];
				u++;
				i--;
			}
			lineOffset += pngWidth + 1;
		}
		int[] dataBlockDataLengthOffsetReal = null;
		
		if (dataBlockIndex != 0) {
			dataBlockDataLengthOffsetReal = new int[dataBlockIndex];
			System.arraycopy(dataBlockDataLengthOffset, 0, dataBlockDataLengthOffsetReal, 0, dataBlockIndex);
		}

		// dataLength runs from the first pixel byte to the end of the last scanline, block headers
		// included.
		int dataLength = lineOffset - adl32Offset;

		// The Adler-32 sits just before the IDAT CRC, which precedes the 12-byte closing chunk.
		int offset = bufContent.length - PNG_END_SIGNATURE.length - 4 - 4;
		offset = setNumber(bufContent, offset, calculateAdler32(bufContent, adl32Offset, dataLength, dataBlockDataLengthOffsetReal), 4);

		// The CRC runs over the IDAT type and data and stops right before the CRC field itself.
		setNumber(bufContent, offset, calculateCRC(bufContent, idatOffset + 4,
				bufContent.length - idatOffset - 4 - PNG_END_SIGNATURE.length - 4), 4);

		return bufContent;
	}
	
	public int[] makeAnimSequence(int pControlFlags, int phaseQ, Sprite[] spriteArrRef, int parentId, Sprite parentRef) throws IOException {
		
		int controlFlags;
		int cPhase;
		int[] animSequence = null;
		int sequenceLength;
		try {
			// animation by an explicit frame sequence
			if ((pControlFlags & 1) == 1) {
				// Explicit sequence: a length byte, the loop frame, then one entry per step;
				// offsetData rows get 6 columns here.
				sequenceLength = dis.readUnsignedByte();
				loopFrame = dis.readUnsignedByte();
				animSequence = new int[sequenceLength];
				offsetData = new int[sequenceLength][6];

				chainSpriteRefData = new Sprite[sequenceLength];
				
				for (int q = 0; q < sequenceLength; q++) {
					cPhase = dis.readUnsignedByte();
					// cPhase is 0–255, so only bit 0x80 can match. When it is set, the step is a
					// bare frame number; when clear, a control byte follows. So 0x85 is frame 5
					// alone, and 0x05 is frame 5 with a control byte.
					if ((cPhase & SIMPLE_FRAME_FLAG) == 0) {
						controlFlags = dis.readUnsignedByte();
						// frame is drawn centered
						if ((controlFlags & 0x10) == 0x10) {
							offsetData[q][2] = 1;
						} else {
							offsetData[q][2] = 0;
						}

						// Offsets are signed bytes, −128 to 127 pixels.
						if ((controlFlags & DRAW_WITH_OFFSETS) == DRAW_WITH_OFFSETS) {
							offsetData[q][0] = dis.readByte();
							offsetData[q][1] = dis.readByte();
						} else {
							offsetData[q][0] = 0;
							offsetData[q][1] = 0;
						}
						// A chained sprite brings an id byte, optional signed offsets in columns 3
						// and 4, and an optional frame id in column 5, where −1 means none.
						if ((controlFlags & DRAW_CHAINED_SPRITE) == DRAW_CHAINED_SPRITE) {
							int chainSpriteId = dis.readUnsignedByte();

							if ((controlFlags & CHAINED_SPRITE_DRAW_WITH_OFFSETS) == CHAINED_SPRITE_DRAW_WITH_OFFSETS) {
								offsetData[q][3] = dis.readByte();
								offsetData[q][4] = dis.readByte();
							} else {
								offsetData[q][3] = 0;
								offsetData[q][4] = 0;
							}

							if ((controlFlags & CHAINED_SPRITE_DRAW_FRAME_ID) == CHAINED_SPRITE_DRAW_FRAME_ID) {
								offsetData[q][5] = dis.readByte();
							} else {
								offsetData[q][5] = -1;
							}
							
							// Only the low 7 bits name the sprite. Other ids are read from the
							// array at this moment, so a sprite loaded later is not linked.
							if ((chainSpriteId & 0x7F) == parentId) {
								chainSpriteRefData[q] = parentRef;
							} else {
								chainSpriteRefData[q] = spriteArrRef[(chainSpriteId & 0x7F)];
							}
						}
					}
					// The mask keeps the frame number 0–127 and drops bit 0x80.
					animSequence[q] = cPhase & 0xF000007F;
				}
			} else {
				// Without bit 1 the sequence plays frames 0 to phaseQ − 1 in order and loops at
				// phaseQ. It has no chained sprites, and its offset rows have 2 columns of zeros.
				animSequence = new int[phaseQ];
				offsetData = new int[phaseQ][2];

				chainSpriteRefData = new Sprite[phaseQ];
				
				loopFrame = phaseQ;
				for (int w = 0; w < animSequence.length; w++) {
					animSequence[w] = w % phaseQ;
					offsetData[w][0] = 0;
					offsetData[w][1] = 0;
				}
			}
		} catch (Exception e) {
			// a broken sequence keeps the part read so far
		}
		
		return animSequence;
	}
	
	public void clearScreen(int width, int height, int color, TrantorGraphics graphics) {
		// The clip is left set to the full area after the fill.
		graphics.setColor(color);
		graphics.setClip(0, 0, width, height);
		graphics.fillRect(0, 0, width, height);
	}
	
	/**
	 * Returns the width of a line in pixels, starting at maxStringWidthRequestIndex and stopping
	 * at the next line break. −1 starts at 0 and gives the widest line. A character uses frame
	 * (char & 0xFF) − 32, so frame 0 is the space.
	 */
	public int getStringWidth(Sprite spr, StringBuffer string, int maxStringWidthRequestIndex, boolean getFullFrameWidth, int intraSymblGap) {
		int w = 0;
		int maxWidth = 0;
		int item;
		int maxStringWidthRequestIndexValue = maxStringWidthRequestIndex;
		int refId;
		int optionValue;

		int frameId;
		Sprite tempSprite = spr;
		
		if (maxStringWidthRequestIndex == GET_MAX_STRING_WIDTH) {
			maxStringWidthRequestIndex = 0;
		}

		char c;

		for (int i = maxStringWidthRequestIndex; i < string.length(); i++) {
			c = string.charAt(i);
			item = c;

			if (c == '\n') {

				if (maxStringWidthRequestIndexValue != GET_MAX_STRING_WIDTH) {
					return maxWidth;
				}
				w = 0;
			} else if (c == '#') {
				// '#' starts a 12-character command whose letter follows; numeric arguments start
				// two characters after the '#' and are three digits wide.
				char commandSym = string.charAt(i + 1);
				if (commandSym == 'P') {
					refId = convertStringToNumber(string, i + 2, 3);

					// #P adds the inline sprite's frame width, or nothing when that slot is empty.
					if (gameMainRef.mainSprites[refId] != null) {
						w += gameMainRef.mainSprites[refId].frameWidth;
					}
				} else if (commandSym == 'O') {
					refId = convertStringToNumber(string, i + 2, 3);

					// An option row is read at index row[0] + 1, so slot 0 chooses which later
					// slot is current; #O measures the text item it names.
					optionValue = gameMainRef.optionsData[refId][gameMainRef.optionsData[refId][0] + 1];

					w += getStringWidth(spr, gameMainRef.textItems[optionValue], 0, getFullFrameWidth, 0);
					

				} else if (commandSym == 'I') {
					refId = convertStringToNumber(string, i + 2, 3);

					optionValue = gameMainRef.optionsData[refId][gameMainRef.optionsData[refId][0] + 1];

					optionValue = (optionValue >> 16) & 0xffff;

					if (gameMainRef.mainSprites[optionValue] != null) {
						w += gameMainRef.mainSprites[optionValue].frameWidth;
					}
				} else if (commandSym == 'R') {
					int id = convertStringToNumber(string, i + 2, 3);
					w += getStringWidth(spr, gameMainRef.textItems[id], 0, getFullFrameWidth, 0);
				} else if (commandSym == 'F') {
					// #F switches the font for the following characters; 999 goes back to the font
					// passed in.
					int id = gameMainRef.coreRef.convertStringToNumber(string, i + 2, 3);
					if (id == 999) {
						spr = tempSprite;
					} else {
						spr = gameMainRef.winRasterFontSet[id];
					}
				}
				// Together with the loop's own increment this skips all 12 characters of the
				// command.
				i += 11;
			} else {
				// Full-frame mode treats the font as monospaced and ignores the gap.
				if (getFullFrameWidth) {
					
					w += spr.frameWidth;
				} else {
					frameId = item & 0xFF;
					frameId -= 32;

					// index 6 is the total frame width
					w += spr.getSpriteInfo(6, frameId);
				}

				if (!getFullFrameWidth) {
					w -= intraSymblGap;
				}
			}

			// maxWidth is updated after every character, so in single-line mode it is the width of
			// that line.
			if (maxWidth < w) {
				maxWidth = w;
			}

		}
		return maxWidth;
	}
	
	public int getStringHeight(Sprite spr, StringBuffer string) {
		// Counts one frame height for the first character and one per line break: an empty string
		// gives 0, and A, break, B gives two heights.
		int h = 0;
		for (int i = 0; i < string.length(); i++) {
			if ((string.charAt(i) == '\n') || (i == 0)) {
				h += spr.frameHeight;
			}
		}
		return h;
	}
	
	public int drawString(TrantorGraphics graphicsBuf, Sprite spr, int x, int y, StringBuffer f, int regionIndex, int color, int flags, int intraSymblGap) {

		Sprite tempSprite = spr;
		int fixedX = x;
		
		// Measures the first line only, with no gap, because a start index of 0 stops at the first
		// break; this width is also the return value.
		int stringWidth = getStringWidth(tempSprite, f, 0, false, 0);
		
		// X centering takes precedence over FLAG_DRAW_STRING_X_LEFT, which makes x the right end
		// of the string.
		if((flags & FLAG_DRAW_STRING_X_CENTERING) != 0) {
			x -= stringWidth >> 1;
		} else if ((flags & FLAG_DRAW_STRING_X_LEFT) != 0) {
			x -= stringWidth;
		}

		if ((flags & FLAG_DRAW_STRING_Y_CENTERING) != 0) {
			y -= getStringHeight(tempSprite, f) >> 1;
		}
		
		int item = 0;
		int k = 0;
		char c;

		for (int i = 0; i < f.length(); i++) {
			c = f.charAt(i);
			item = c;

			// Each new line restarts at the original x and, when centering, recenters on the width
			// of the text after the break.
			if (c == '\n') {
				x = fixedX;
				y += spr.frameHeight;

				if((flags & FLAG_DRAW_STRING_X_CENTERING) != 0) {
					x -= getStringWidth(spr, f, i + 1, false, intraSymblGap) >> 1;
				}
			} else if (c == '#') {
				c = f.charAt(i + 1);
				if (c == 'P') {
					// #P layout: sprite id in 3 digits, control code in 2, phase in 2.
					int spriteId = convertStringToNumber(f, i + 2, 3);
					int controlCode = convertStringToNumber(f, i + 5, 2);
					int phase = convertStringToNumber(f, i + 7, 2);

					Sprite sp2draw = gameMainRef.mainSprites[spriteId];

					if (sp2draw != null) {

						// animated inline sprite: the next phase is written back into the string
						if ((controlCode & 8) == 8) {

							phase = sp2draw.animSpriteMulti(phase, 1);
							convertNumberToString(f, phase, i + 7, 2, false);
						}

						// Centers the sprite on the text line: a 24-pixel sprite next to a
						// 16-pixel font is drawn 4 pixels higher.
						int nextSymbolY = y - ((sp2draw.frameHeight - spr.frameHeight) / 2);
						
						sp2draw.drawPhaseByDirection(graphicsBuf, x, nextSymbolY, phase, 0, regionIndex);
						x += sp2draw.frameWidth;
					}
				} else if (c == 'F') {
					// Same font switch as in getStringWidth; 999 restores the font given by the
					// caller.
					int id = gameMainRef.coreRef.convertStringToNumber(f, i + 2, 3);
					if (id == 999) {
						spr = tempSprite;
					} else {
						spr = gameMainRef.winRasterFontSet[id];
					}
				} else if (c == 'I') {
					// the option's icon, as getStringWidth measures it: the sprite whose id is in
					// the upper 16 bits of the value
					int id = convertStringToNumber(f, i + 2, 3);
					int value = gameMainRef.optionsData[id][gameMainRef.optionsData[id][0] + 1];
					Sprite icon = gameMainRef.mainSprites[(value >> 16) & 0xffff];
					if (icon != null) {
						icon.drawPhaseByDirection(graphicsBuf, x, y - ((icon.frameHeight - spr.frameHeight) / 2), 0, 0, regionIndex);
						x += icon.frameWidth;
					}
				} else if (c == 'R' || c == 'O') {
					// #R draws the text item with that id, and #O the item chosen by the option
					// row; both use the current font.
					int id = convertStringToNumber(f, i + 2, 3);
					if (c == 'O') {
						// the option row's current value text
						id = gameMainRef.optionsData[id][gameMainRef.optionsData[id][0] + 1];
					}
					for (k = 0; k < gameMainRef.textItems[id].length(); k++) {
						c = gameMainRef.textItems[id].charAt(k);
						item = c;
						item = (item & 0xFF) - 32;
						spr.drawPhase(graphicsBuf, x - spr.getSpriteInfo(3, item), y, item, regionIndex);
						x += spr.getSpriteInfo(6, item) - intraSymblGap;
					}
				}

				i += 11;
			} else {
				// 'A' (65) draws frame 33.
				item = item & 0xFF;
				item -= 32;

				// index 3 is the left offset of the glyph, index 6 its total width
				spr.drawPhase(graphicsBuf, x - spr.getSpriteInfo(3, item), y, item, regionIndex);

				x += spr.getSpriteInfo(6, item) - intraSymblGap;

				
			}

		}
		
		return stringWidth;
	}
	
	public int getNumberReversed(byte[] data, int offset, int integerSize) {
		// Reads integerSize bytes little-endian: bytes 0x34, 0x12 give 0x1234. The mask on each
		// byte removes the sign extension of values above 0x7F.
		int ret_val = 0;
		int t = integerSize;
		int u = offset;
		t--;
		u += t;
		
		for (;t >= 0;) {
			ret_val = ret_val | ((data[u] << 8 * t) & (0xff << (8 * t)));
			u--;
			t--;
		}
		
		return ret_val;
	}
	
	public int setNumberReversed(byte[] data, int offset, long number, int integerSize) {
		// Writes little-endian and returns offset + integerSize, the position after the number.
		int t = integerSize;
		int u = offset;
		t--;
		u += t;
		
		for (;t >= 0;) {
			data[u] = (byte) ((number >>> (8 * t)) & 0xff);
			u--;
			t--;
		}
		
		u += integerSize + 1;
		
		return u;
	}
	
	public int getNumber(byte[] data, int offset, int size) {
		// Big-endian read, the byte order PNG uses: 0x00 0x00 0x01 0x02 gives 258.
		int ret_val = 0;
		int u = offset;
		
		for(int t = size - 1; t >= 0;) {
			ret_val = ret_val | ((data[u] << (8 * t)) & (0xff << (8 * t)));
			u++;
			t--;
		}
		
		return ret_val;
	}
	
	public int setNumber(byte[] data, int offset, long number, int size) {
		// Big-endian write of the low size bytes of number; returns the next free position so
		// calls can be chained.
		int u = offset;
		
		for(int t = size - 1; t >= 0;) {
			data[u] = (byte) ((number >>> (8 * t)) & 0xff);
			u++;
			t--;
		}
		
		return u;
	}
	
	public void convertNumberToStringMultiLanguage(int lineIndex, int number, int offset, int digitCount) {
		// Writes the same digits into line lineIndex of language tables 0 to 5; a null line is
		// skipped by convertNumberToString.
		for(int i = 0; i < 6; i++) {
			convertNumberToString(gameMainRef.languageItems[i][lineIndex], number, offset, digitCount, false);
		}
	}
	
	public void convertNumberToString(StringBuffer destBuffer, int number, int offset, int rank, boolean cutToLength) {
		if (destBuffer != null) {
			int placeValue = 1;
			int u;
			
			// rank 0 picks the digit count itself (407 gives 3, 0 gives 1) and resizes the buffer
			// to exactly that many characters.
			if (rank == 0) {
				int thisRank = 1;
				if (number != 0) {
					for (u = 0; u < 10; u++) {
						if ((number / thisRank) != 0) {
							rank++;
						} else {
							break;
						}
						thisRank *= 10;
					}
				} else {
					rank = 1;
				}

				if (destBuffer.length() != rank) {
					destBuffer.setLength(rank);
				}
			} else {
				// With a fixed rank, cutToLength makes the buffer end right after the digits.
				if (cutToLength) {
					if (destBuffer.length() != offset + rank) {
						destBuffer.setLength(offset + rank);
					}
				}
			}
			
			// Digits are written right to left. With a fixed rank the number is zero-padded and
			// higher digits are dropped, so 1234 with rank 2 writes 34 and 7 with rank 3 writes
			// 007.
			for (u = 0; u < rank; u++) {
				destBuffer.setCharAt(offset + rank - u - 1, (char) (((number / placeValue) % 10) + 48));
				placeValue *= 10;
			}
		}
	}
	
	public int convertStringToNumber(StringBuffer sourceBuffer, int startPos, int precision) {
		if (sourceBuffer == null) {
			return 0;
		}

		int u;
		int result = 0;
		int stepRank = 1;
		// Reads precision characters right to left, ending at startPos + precision − 1: 042 gives
		// 42.
		startPos += (precision - 1);
		
		for (u = 0; u < precision; u++) {
			// A non-digit keeps the cursor in place, so no digit to its left is read: 1x5 gives 5.
			if ((sourceBuffer.charAt(startPos) >= '0') && (sourceBuffer.charAt(startPos) <= '9')) {
				result += (sourceBuffer.charAt(startPos) - 48) * stepRank;
				startPos--;
			}
			
			stepRank *= 10;
		}
		
		return result;
	}
	
	/**
	 * Returns 0 to |bound| − 1; a bound of 0 gives 0.
	 */
	public int randomizator(int bound) {
		int result = 0;
		if (bound == 0) {
		} else {
			// The remainder has the sign of nextInt, so it is folded to its absolute value.
			result = refRandom.nextInt() % (bound);
			
			if(result < 0) {
				result *= -1;
			}
		}
	
		return result;
	}
	
	/**
	 * The range is −(bound − 1) to bound − 1. The sign is positive for 501–999 out of 0–999, 499
	 * times in 1000.
	 */
	public int randomizatorByZero(int bound) {
		int result = 0;
		int a;
		result = randomizator(bound);
		a = randomizator(1000);
		if (a > 500) {
			a = 1;
		} else {
			a = -1;
		}
		result *= a;
		return result;
	}
	
	public int calculateCRC(byte[] data, int offset, int length) {
		// Reflected CRC-32 table for polynomial 0xEDB88320, the checksum PNG chunks use.
		if(CRC_Table == null) {
			CRC_Table = new int[256];	
			
			for (int d = 0; d < CRC_Table.length; d++) {
				int c = d;
				
				for (int b = 0; b < 8; b++) {
					if ((c & 1) != 0) {
						c = 0xedb88320 ^ (c >>> 1);
					} else {
						c = c >>> 1;
					}
				}
				
				CRC_Table[d] = c;
			}
		}
	
		// Starts from all ones and inverts the result, as CRC-32 defines.
		int CRC = 0xffffffff;
		for (int d = offset; d < offset + length; d++) {
			// The byte is sign-extended before the XOR, but & 0xff keeps only its low 8 bits for
			// the table index.
			CRC = CRC_Table[(CRC ^ data[d]) & 0xff] ^ (CRC >>> 8);
		}
		
		return ~CRC;
	}
	
	public int calculateAdler32(byte[] data, int offset, int lenghtAdler, int[] datablockOffsets) {
		if (datablockOffsets != null) {
			// lenghtAdler spans the headers too, so 5 bytes are removed per header before summing.
			lenghtAdler -= datablockOffsets.length * 5;
		}
		
		long s1 = 1;
		int k = 0;
		int datablockOffsetsIndex = 0;
		
		s1 &= 0xffff;
		// s1 starts at 1 and s2 at 0, as Adler-32 defines.
		long s2 = (1 >> 16) & 0xffff;
		
		while (lenghtAdler > 0) {
			k = lenghtAdler < NMAX ? lenghtAdler : NMAX;
			lenghtAdler -= k;
			while (k-- > 0) {
				// block headers inside the data are not part of the checksum
				if (datablockOffsets != null) {
					if (datablockOffsetsIndex < datablockOffsets.length) {
						// Header offsets must be in ascending order, since only the next one is
						// compared.
						if (offset == datablockOffsets[datablockOffsetsIndex]) {
							offset += 5;
							datablockOffsetsIndex++;
						}
					}
				}
				
				s1 += (data[offset++] & 0xFF);
				s2 += s1;
			}
			
			s1 %= BASE;
			s2 %= BASE;
		}
		
		// For the single byte 'a' (97), s1 = 98 and s2 = 98, giving 0x00620062.
		return (int) ((s2 << 16) | (s1));
	}
	
	public int copyByteArray(byte[] sourceArray, byte[] destArray, int sourceArrayOffset, int destArrayOffset, int length) {
		// Returns the position after the copy so calls can be chained.
		System.arraycopy(sourceArray, sourceArrayOffset, destArray, destArrayOffset, length);
		
		return destArrayOffset + length;
	}
	
	public byte[] convertStringToByteArray(String param) {
		byte[] rez = new byte[param.length()];
		
		for (int u = 0; u < rez.length; u++) {
			// Keeps only the low 8 bits of each char.
			rez[u] = (byte) param.charAt(u);
		}
		
		return rez;
	}
	
	public String convertByteArrayToString(byte[] data) {	
		StringBuffer rez = new StringBuffer();
		
		for(int a = 0; a < data.length; a++) {
			// Bytes above 0x7F are negative in Java and become chars 0xFF80 to 0xFFFF.
			rez.append((char) data[a]);
		}
		
		return rez.toString();
	}
	
	public void printHexDumpByte(byte[] data, int step, int startPos, int maxLinesNum) {
		String hex;
		int h, t, u;
		StringBuffer outLine;
		u = startPos;
		
		// Prints step values per line from startPos. A maxLinesNum above 0 caps the line count; 0
		// or less leaves the data length as the only limit.
		for(h = 0; h < data.length / step + 1; h++) {
			outLine = new StringBuffer();
			
			for(t = 0; t < step; t++) {
				if(u < data.length) {
					hex = Integer.toHexString(data[u++]);
					
					// Negative bytes print as ffffffxx, so only the last two hex digits are kept.
					if(hex.length() > 2) {
						outLine.append(hex.substring(hex.length() - 2) + " ");
					} else if(hex.length() == 1) {
						outLine.append("0" + hex + " ");
					} else {
						outLine.append(hex + " ");
					}
				} else {
					break;
				}
			}
		
			System.out.println(outLine);
			
			if (maxLinesNum > 0) {
				maxLinesNum--;
				
				if (maxLinesNum == 0) {
					break;
				}
			}
		}
	}
	
	public void printHexDumpInt(int[] data, int step, int startPos, int maxLinesNum) {
		String hex;
		int h, t, u;
		StringBuffer outLine;
		u = startPos;
		
		for(h = 0; h < data.length / step + 1; h++) {
			outLine = new StringBuffer();
			
			for(t = 0; t < step; t++) {
				if(u < data.length) {
					// Only the last two hex digits of each int are shown.
					hex = Integer.toHexString(data[u++]);
					
					if(hex.length() > 2) {
						outLine.append(hex.substring(hex.length() - 2) + " ");
					} else if(hex.length() == 1) {
						outLine.append("0" + hex + " ");
					} else {
						outLine.append(hex + " ");
					}
				} else {
					break;
				}
			}
		
			System.out.println(outLine);
			
			if (maxLinesNum > 0) {
				maxLinesNum--;
				
				if (maxLinesNum == 0) {
					break;
				}
			}
		}
	}
	
	private void clearDebugDrawBuffer() {
		// Empties all lines and their colours, so the next draw wraps the messages again.
		for (int i = 0; i < DEBUG_MESSAGE_HEIGHT_IN_LINES; i++) {
			visualDebugDrawBuffers[i] = new StringBuffer();
			visualDebugDrawColors[i] = 0;
			visualDebugDrawMaxLine = 0;
		}
	}

	private void addDebugDrawBufferString(TrantorGraphics g, StringBuffer message, int messageColor) {
		// Splits message into lines no wider than the screen, measured with the font's Paint;
		// filling stops once all lines are used.
		if (visualDebugDrawMaxLine < DEBUG_MESSAGE_HEIGHT_IN_LINES) {
			StringBuffer breakTestBuffer = new StringBuffer();
			int currentStringWidth;
			for (int i = 0; i < message.length() && visualDebugDrawMaxLine < DEBUG_MESSAGE_HEIGHT_IN_LINES; i++) {
				breakTestBuffer.append(message.charAt(i));
				currentStringWidth = (int) ((Paint) g.getFont()).measureText(breakTestBuffer.toString());
				// a line ends at a line break, at the screen edge or at the end of the message
				if (message.charAt(i) == '\n' || currentStringWidth > gameMainRef.deviceScreenWidth || i == message.length() - 1) {
					// Unless this is the last character, the character that ended the line (the
					// break or the one that overflowed) is dropped from it.
					if (i < message.length() - 1) {
						breakTestBuffer.setLength(breakTestBuffer.length() - 1);
					} else {
						breakTestBuffer.setLength(breakTestBuffer.length());
					}

					visualDebugDrawBuffers[visualDebugDrawMaxLine].append(breakTestBuffer);
					visualDebugDrawColors[visualDebugDrawMaxLine] = messageColor;
					breakTestBuffer.setLength(0);
					visualDebugDrawMaxLine++;

					// An overflowing character is read again to start the next line; a line break
					// is skipped.
					if (i < message.length() - 1) {
						if (message.charAt(i) != '\n') {
							i -= 1;
						}
					}

				}
			}
		}
	}

	// ********************** DEBUG *****************************************************************
	private StringBuffer visualDebugBuffer = new StringBuffer(40);

	private StringBuffer criticalVisualDebugBuffer = new StringBuffer(40);

	private StringBuffer criticalInfoVisualDebugBuffer = new StringBuffer(40);

	/**
	 * Wrapped lines and their colours. visualDebugDrawMaxLine counts filled lines, and 0 means
	 * they must be rebuilt.
	 */
	private StringBuffer[] visualDebugDrawBuffers = new StringBuffer[DEBUG_MESSAGE_HEIGHT_IN_LINES];

	private int[] visualDebugDrawColors = new int[DEBUG_MESSAGE_HEIGHT_IN_LINES];

	private int visualDebugDrawMaxLine = 0;

	public void setDebugMessage(String debugMessage) {
		// Replaces the general message and clears the wrapped lines so the next drawDebugMessage
		// wraps it again.
		clearDebugDrawBuffer();
		visualDebugBuffer.setLength(0);
		visualDebugBuffer.append(debugMessage);
	}

	public void setCriticalDebugMessage(String criticalDebugMessage, String criticalInfoDebugMessage) {
		// Only the first critical message and its detail are stored, because nothing in this class
		// empties these buffers; every call still prints to standard output.
		if (criticalVisualDebugBuffer.length() == 0) {
			clearDebugDrawBuffer();
			criticalVisualDebugBuffer.append(criticalDebugMessage);
			criticalInfoVisualDebugBuffer.append(criticalInfoDebugMessage);
		}

		System.out.println(criticalDebugMessage + "\n" + criticalInfoDebugMessage);
	}

	public void drawDebugMessage(int offsetX, int offsetY, TrantorGraphics g) {
		// Colour and clip are saved here and restored at the end.
		int saveColor = g.getColor();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		// Wraps lazily: the general message first, then the critical message and its detail, each
		// in its own colour.
		if (visualDebugDrawMaxLine == 0) {
			if (visualDebugBuffer != null) {
				addDebugDrawBufferString(g, visualDebugBuffer, 0xFF00);
			}
			if (criticalVisualDebugBuffer != null) {
				addDebugDrawBufferString(g, criticalVisualDebugBuffer, 0xFF0000);
			}
			if (criticalInfoVisualDebugBuffer != null) {
				addDebugDrawBufferString(g, criticalInfoVisualDebugBuffer, 0xCCCC99);
			}
		}
		
		g.setClip(0, 0, gameMainRef.deviceScreenWidth, gameMainRef.deviceScreenHeight);

		// Every line is drawn, empty ones included, each one text size lower.
		if (visualDebugDrawMaxLine != 0) {
			for (int i = 0; i < DEBUG_MESSAGE_HEIGHT_IN_LINES; i++) {
				drawDebugLine(visualDebugDrawBuffers[i].toString(), offsetX, offsetY, visualDebugDrawColors[i], g, false);
				offsetY += ((Paint) g.getFont()).getTextSize();
			}
		}

		g.setColor(saveColor);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public void drawDebugLine(String message, int offsetX, int offsetY, int color, TrantorGraphics g, boolean clearArea) {
		g.setColor(0);
		
		if(clearArea) {
			// clearArea draws a black box one pixel larger than the text on every side instead of
			// the outline.
			g.fillRect(offsetX - 1, offsetY -1, (int) ((Paint) g.getFont()).measureText(message) + 2, (int) ((Paint) g.getFont()).getTextSize() + 2);
		} else {
			// black outline around the text
			g.drawString(message, offsetX - 1, offsetY - 1, TrantorGraphics.TOP | TrantorGraphics.LEFT);
			g.drawString(message, offsetX - 1, offsetY + 1, TrantorGraphics.TOP | TrantorGraphics.LEFT);
			g.drawString(message, offsetX + 1, offsetY - 1, TrantorGraphics.TOP | TrantorGraphics.LEFT);
			g.drawString(message, offsetX + 1, offsetY + 1, TrantorGraphics.TOP | TrantorGraphics.LEFT);
			g.drawString(message, offsetX, offsetY - 1, TrantorGraphics.TOP | TrantorGraphics.LEFT);
			g.drawString(message, offsetX, offsetY + 1, TrantorGraphics.TOP | TrantorGraphics.LEFT);
		}
		
		g.setColor(color);
		g.drawString(message, offsetX, offsetY, TrantorGraphics.TOP | TrantorGraphics.LEFT);
	}
}
