package com.mellato.core;

import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.core.Wrappers.TrantorImage;

/**
 * Frames cut from spriteImages[0], or from the mirrored spriteImages[1] for direction 1, by the
 * framesInfo rows Core.loadResources builds: 0 x, 1 mirrored x, 2 y, 3 left offset, 4 right space,
 * 5 top offset, 6 width, 7 height. A phase is a position in animSequence; past the last one the
 * animation restarts at loopFrame, or at 0 when loopFrame lies past the end. offsets rows hold the
 * draw offset (0, 1), centring (2), the chained sprite's offset (3, 4) and its frame (5, −1 for its
 * own phase).
 */
public class Sprite {
	public static int[][] clipRegionAreas;

	public TrantorImage[] spriteImages;
	public int frameWidth, frameHeight;
	public int scanLength;
	public int[] spriteARGBdata;
	public boolean isAlphaEnabled;
	private boolean processAlpha = true;
	private int[] animSequence;
	private int loopFrame;
	private int[][] framesInfo;
	private Sprite[] chained;
	private int[][] offsets;
	private int currentPhase;

	public Sprite(TrantorImage[] images, int frameWidth, int frameHeight) {
		spriteImages = images;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}

	/** One frame holding the whole image. */
	public Sprite(TrantorImage whole) {
		this(new TrantorImage[] {whole, whole}, whole.getWidth(), whole.getHeight());
		init(new int[] {0}, 1, new int[][] {{0, 0, 0, 0, 0, 0, frameWidth, frameHeight}}, null, null);
	}

	public void init(int[] animSequence, int loopFrame, int[][] framesInfo, Sprite[] chained, int[][] offsets) {
		this.animSequence = animSequence;
		this.loopFrame = loopFrame;
		this.framesInfo = framesInfo;
		this.chained = chained;
		this.offsets = offsets;
	}

	public static void createClipRegionAreas(int quantity) {
		clipRegionAreas = new int[quantity][6];
	}

	/** Stores left, top, width, height, right and bottom. */
	public static void initClipRegionArea(int index, int x, int y, int width, int height) {
		clipRegionAreas[index] = new int[] {x, y, width, height, x + width, y + height};
	}

	public int getSpriteInfo(int column, int frame) {
		return framesInfo[frame][column];
	}

	public void setSpriteInfo(int column, int frame, int value) {
		framesInfo[frame][column] = value;
	}

	public int getLastFrameIndex() {
		return animSequence.length - 1;
	}

	public int getCurrentPhase() {
		return currentPhase;
	}

	/** Returns the phase step phases after phase, wrapping forward to loopFrame and backward to the last. */
	public int animSpriteMulti(int phase, int step) {
		int next = phase + step;
		if (next > getLastFrameIndex()) {
			next = loopFrame <= getLastFrameIndex() ? loopFrame : 0;
		} else if (next < 0) {
			next = getLastFrameIndex();
		}
		return next;
	}

	public void animSprite(int step) {
		currentPhase = animSpriteMulti(currentPhase, step);
	}

	/** Draws the sprite's own phase; the colour is not used by bitmap sprites. */
	public void draw(TrantorGraphics g, int x, int y, int color) {
		drawPhase(g, x, y, currentPhase, -1);
	}

	public void drawPhase(TrantorGraphics g, int x, int y, int phase, int clipRegion) {
		drawPhaseByDirection(g, x, y, phase, 0, clipRegion);
	}

	/** Direction 1 draws the mirrored image; clipRegion −1 draws unclipped. */
	public void drawPhaseByDirection(TrantorGraphics g, int x, int y, int phase, int direction, int clipRegion) {
		if (clipRegion == -1) {
			g.setClip(0, 0, 0x7FFF, 0x7FFF);
		} else {
			int[] area = clipRegionAreas[clipRegion];
			g.setClip(area[0], area[1], area[2], area[3]);
		}
		int[] frame = framesInfo[animSequence[phase]];
		boolean mirrored = direction == 1 && spriteImages[1] != null;
		int dx = x + (mirrored ? frame[4] : frame[3]);
		int dy = y + frame[5];
		if (offsets != null) {
			dx += offsets[phase][0];
			dy += offsets[phase][1];
			if (offsets[phase].length > 2 && offsets[phase][2] == 1) {
				dx -= frame[6] / 2;
				dy -= frame[7] / 2;
			}
		}
		if (isAlphaEnabled && !mirrored) {
			g.drawRGB(spriteARGBdata, frame[2] * scanLength + frame[0], scanLength, dx, dy, frame[6], frame[7], processAlpha);
		} else {
			g.drawRegion(spriteImages[mirrored ? 1 : 0], mirrored ? frame[1] : frame[0], frame[2], frame[6], frame[7], dx, dy);
		}
		if (chained != null && chained[phase] != null) {
			Sprite next = chained[phase];
			next.drawPhaseByDirection(g, dx + offsets[phase][3], dy + offsets[phase][4],
					offsets[phase][5] == -1 ? next.currentPhase : offsets[phase][5], direction, clipRegion);
		}
	}

	public void setProcessAlpha(boolean processAlpha) {
		this.processAlpha = processAlpha;
	}

	/** Keeps the image's pixels with their alpha scaled by alpha / 255; drawn from then on with alpha. */
	public void convertSpriteToAlpha(int alpha) {
		int[] pixels = spriteImages[0].getRGB();
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = ((((pixels[i] >>> 24) * alpha) / 255) << 24) | (pixels[i] & 0xFFFFFF);
		}
		spriteARGBdata = pixels;
		scanLength = spriteImages[0].getWidth();
		isAlphaEnabled = true;
	}
}
