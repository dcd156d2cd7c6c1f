package com.mellato.core;

import com.mellato.GameMainCommon;
import com.mellato.core.Wrappers.TrantorGraphics;

import java.util.ArrayList;

/**
 * A menu, prompt or dialog: the text line windowPropSet[w][0] laid out line by line, long lines
 * wrapped at spaces. A line holding "#A" + action (3 digits) + option (2) + second parameter (2) +
 * visibility (3) can be chosen; visibility "V" + flag shows it while hiddenLineData[flag] is 1,
 * "H" + flag while it is 0, "N" always. Choosing a line with "#O" also steps that option row's
 * value. A window without such lines takes its back action when
 * tapped. windowPropSet columns read: 0 text, 6/7 back action and option, 9/10 left/right soft-key
 * icon rows of softKeyIconsPropSet, 11 the layout row of winLayoutDataSet (3 frame width, 7 icon
 * corner, 9 line gap) and of winImageSet (4 icons, 5 selector, 6 panel). The text sits between
 * the icon band at the top and MAX_WIN_HEIGHT, centred, and scrolls when taller.
 */
public class Window {
	private static final int CLIP_REGION = 3;

	public boolean isActive, isBackPressed;
	public int winYPos, innerWinYPos, windowIndex;

	private final GameMainCommon game;
	private StringBuffer[] lines = new StringBuffer[0];
	private Sprite[] lineFonts = new Sprite[0];
	private int[] lineY = new int[0];
	private final int[] iconState = new int[2];
	private int selected = -1, scrollY, maxScroll, viewTop, viewBottom, prevKeys, dragStartScroll;
	private boolean dragged;

	public Window(GameMainCommon game) {
		this.game = game;
	}

	/** Opens window index; −1 lays the current one out again. */
	public void initWindow(int index) {
		if (index != -1) {
			windowIndex = index;
		}
		isActive = true;
		winYPos = game.MENU_TOP_OFFSET;
		iconState[0] = 1;
		iconState[1] = 1;
		scrollY = 0;
		dragged = false;
		prevKeys = game.coreRef.keyCode;

		int textId = game.windowPropSet[windowIndex][0];
		String text = (textId < 0 || game.textItems[textId] == null) ? "" : game.textItems[textId].toString();
		int maxWidth = game.deviceScreenWidth - 2 * layout()[3];
		Sprite font = game.winRasterFontSet[0];
		ArrayList<StringBuffer> split = new ArrayList<StringBuffer>();
		ArrayList<Sprite> fonts = new ArrayList<Sprite>();
		for (String raw : text.split("\n", -1)) {
			StringBuffer piece = new StringBuffer();
			Sprite pieceFont = font;
			for (String word : raw.split(" ", -1)) {
				int before = piece.length();
				if (before > 0) {
					piece.append(' ');
				}
				piece.append(word);
				if (before > 0 && game.coreRef.getStringWidth(pieceFont, piece, 0, false, 0) > maxWidth) {
					piece.setLength(before);
					split.add(piece);
					fonts.add(pieceFont);
					pieceFont = fontAfter(piece, pieceFont);
					piece = new StringBuffer(word);
				}
			}
			split.add(piece);
			fonts.add(pieceFont);
			font = fontAfter(raw, font);
		}
		lines = split.toArray(new StringBuffer[0]);
		lineFonts = fonts.toArray(new Sprite[0]);
		lineY = new int[lines.length];
		selected = next(-1, 1);
		arrange();
	}

	/** The font in use after text drawn starting with start: the last "#F" wins, 999 going back to start. */
	private Sprite fontAfter(CharSequence text, Sprite start) {
		Sprite font = start;
		for (int i = text.toString().indexOf("#F"); i >= 0; i = text.toString().indexOf("#F", i + 12)) {
			int id = number(text, i + 2, 3);
			font = (id == 999) ? start : game.winRasterFontSet[id];
		}
		return font;
	}

	private int number(CharSequence text, int start, int digits) {
		return game.coreRef.convertStringToNumber(new StringBuffer(text), start, digits);
	}

	private int[] layout() {
		return game.winLayoutDataSet[game.windowPropSet[windowIndex][11]];
	}

	private boolean visible(int line) {
		int a = lines[line].indexOf("#A");
		if (a < 0 || lines[line].charAt(a + 9) == 'N') {
			return true;
		}
		int flag = game.hiddenLineData[number(lines[line], a + 10, 2)];
		return (lines[line].charAt(a + 9) == 'H') ? flag == 0 : flag == 1;
	}

	private boolean selectable(int line) {
		return line >= 0 && lines[line].indexOf("#A") >= 0 && visible(line);
	}

	/** The next selectable line from line in direction dir, wrapping round; −1 when there is none. */
	private int next(int line, int dir) {
		for (int k = 1; k <= lines.length; k++) {
			int i = Math.floorMod(line + dir * k, lines.length);
			if (selectable(i)) {
				return i;
			}
		}
		return -1;
	}

	private int lineHeight(int line) {
		int height = lineFonts[line].frameHeight;
		Sprite end = fontAfter(lines[line], lineFonts[line]);
		return Math.max(height, end.frameHeight);
	}

	/** Places the visible lines and the view, keeping the selection on a selectable line. */
	private void arrange() {
		int gap = layout()[9];
		int y = 0;
		for (int i = 0; i < lines.length; i++) {
			lineY[i] = y;
			if (visible(i)) {
				y += lineHeight(i) + gap;
			}
		}
		int contentHeight = Math.max(0, y - gap);
		viewTop = winYPos + layout()[7];
		viewBottom = winYPos + game.MAX_WIN_HEIGHT;
		innerWinYPos = viewTop + Math.max(0, (viewBottom - viewTop - contentHeight) / 2);
		maxScroll = Math.max(0, contentHeight - (viewBottom - viewTop));
		scrollY = Math.max(0, Math.min(scrollY, maxScroll));
		if (selected != -1 && !selectable(selected)) {
			selected = next(selected, 1);
		}
	}

	private void showSelected() {
		int top = innerWinYPos - scrollY + lineY[selected];
		if (top < viewTop) {
			scrollY -= viewTop - top;
		} else if (top + lineHeight(selected) > viewBottom) {
			scrollY += top + lineHeight(selected) - viewBottom;
		}
		scrollY = Math.max(0, Math.min(scrollY, maxScroll));
	}

	public void processWindow() {
		if (!isActive) {
			return;
		}
		arrange();
		int[] props = game.windowPropSet[windowIndex];
		if (isBackPressed) {
			isBackPressed = false;
			act(props[6], props[7], 0);
			return;
		}
		int keys = game.coreRef.keyCode;
		int pressed = keys & ~prevKeys;
		prevKeys = keys;
		if ((pressed & (Core.GAME_KEY_UP | Core.GAME_NUM_2 | Core.GAME_KEY_DOWN | Core.GAME_NUM_8)) != 0) {
			int dir = ((pressed & (Core.GAME_KEY_UP | Core.GAME_NUM_2)) != 0) ? -1 : 1;
			if (selected != -1) {
				selected = next(selected, dir);
				showSelected();
			} else {
				scrollY = Math.max(0, Math.min(scrollY + dir * game.winRasterFontSet[0].frameHeight, maxScroll));
			}
		} else if ((pressed & (Core.GAME_KEY_FIRE | Core.GAME_NUM_5)) != 0) {
			choose(selected);
			return;
		} else if ((pressed & Core.GAME_KEY_LEFT_SOFT) != 0) {
			icon(0);
			return;
		} else if ((pressed & Core.GAME_KEY_RIGHT_SOFT) != 0) {
			icon(1);
			return;
		}

		// a drag scrolls the text and the tap it ends in chooses nothing
		if (game.pointerStartDragY != -999999) {
			if (!game.dragModeActive) {
				dragged = false;
				if (Math.abs(game.pointerDY) > game.winRasterFontSet[0].frameHeight / 2) {
					game.dragModeActive = true;
					dragged = true;
					dragStartScroll = scrollY;
				}
			}
			if (game.dragModeActive) {
				scrollY = Math.max(0, Math.min(dragStartScroll - game.pointerDY, maxScroll));
			}
		}
		if (game.tapStatus == GameMainCommon.TAP_STATUS_TAP || game.tapStatus == GameMainCommon.TAP_STATUS_LONG_TAP) {
			game.tapStatus = GameMainCommon.TAP_STATUS_NO_TAP;
			if (dragged) {
				dragged = false;
			} else {
				tap(game.tapX, game.tapY, props);
			}
		}
	}

	private void tap(int x, int y, int[] props) {
		Sprite icons = game.winImageSet[props[11]][4];
		for (int side = 0; side < 2; side++) {
			// a tap on a greyed-out icon does nothing, rather than count as a tap on the window
			if (props[9 + side] != -1 && icons != null) {
				int left = iconX(side, icons), top = iconY(icons);
				if (x >= left && x < left + icons.frameWidth && y >= top && y < top + icons.frameHeight) {
					icon(side);
					return;
				}
			}
		}
		if (y >= viewTop && y < viewBottom) {
			for (int i = 0; i < lines.length; i++) {
				int top = innerWinYPos - scrollY + lineY[i];
				if (selectable(i) && y >= top && y < top + lineHeight(i) + layout()[9]) {
					selected = i;
					choose(i);
					return;
				}
			}
		}
		if (props[0] != -1 && next(-1, 1) == -1) {
			act(props[6], props[7], 0);
		}
	}

	private void choose(int line) {
		if (line < 0) {
			return;
		}
		StringBuffer text = lines[line];
		int a = text.indexOf("#A");
		int o = text.indexOf("#O");
		if (o >= 0) {
			int[] row = game.optionsData[number(text, o + 2, 3)];
			row[0] = (row[0] + 1) % (row.length - 1);
		}
		game.doAction(number(text, a + 2, 3), number(text, a + 5, 2), number(text, a + 7, 2), true);
	}

	private void icon(int side) {
		int row = game.windowPropSet[windowIndex][9 + side];
		if (row != -1 && iconState[side] == 1) {
			int[] icon = game.softKeyIconsPropSet[row];
			act(icon[1], icon[2], 0);
		}
	}

	private void act(int action, int option, int param2) {
		if (action != -1) {
			game.doAction(action, option, param2, true);
		}
	}

	/** Icon 0 is the left soft key, 1 the right; state 0 greys it out (not drawn, not pressed), 1 enables it. */
	public void setIconState(int icon, int state) {
		iconState[icon] = state;
	}

	private int iconX(int side, Sprite icons) {
		return (side == 0) ? layout()[3] : game.deviceScreenWidth - layout()[3] - icons.frameWidth;
	}

	private int iconY(Sprite icons) {
		return winYPos + Math.max(0, (layout()[7] - icons.frameHeight) / 2);
	}

	public void drawWindow(TrantorGraphics g) {
		if (!isActive) {
			return;
		}
		arrange();
		int[] props = game.windowPropSet[windowIndex];
		Sprite[] images = game.winImageSet[props[11]];
		int width = game.deviceScreenWidth;
		game.drawWindowCustomElementsBefore(this, g);
		if (images[6] != null) {
			images[6].drawPhase(g, (width - images[6].frameWidth) / 2, winYPos, 0, -1);
		}
		Sprite.initClipRegionArea(CLIP_REGION, 0, viewTop, width, viewBottom - viewTop);
		for (int i = 0; i < lines.length; i++) {
			int top = innerWinYPos - scrollY + lineY[i];
			int height = lineHeight(i);
			if (!visible(i) || top + height < viewTop || top > viewBottom) {
				continue;
			}
			if (i == selected && images[5] != null) {
				int lineWidth = game.coreRef.getStringWidth(lineFonts[i], lines[i], 0, false, 0);
				images[5].drawPhase(g, ((width - lineWidth) >> 1) - images[5].frameWidth - layout()[3],
						top + ((height - images[5].frameHeight) >> 1), 0, CLIP_REGION);
			}
			game.coreRef.drawString(g, lineFonts[i], width >> 1, top, lines[i], CLIP_REGION, 0xFFFFFF, Core.FLAG_DRAW_STRING_X_CENTERING, 0);
		}
		if (images[4] != null) {
			for (int side = 0; side < 2; side++) {
				if (props[9 + side] != -1 && iconState[side] == 1) {
					images[4].drawPhase(g, iconX(side, images[4]), iconY(images[4]), game.softKeyIconsPropSet[props[9 + side]][0], -1);
				}
			}
		}
		game.drawWindowCustomElementsAfter(this, g);
	}
}
