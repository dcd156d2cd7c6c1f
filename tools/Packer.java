// Packs the game's text, tables and plain placeholder art into the asset packages the loader reads
// (Core.loadResources). Run: java -Djava.awt.headless=true Packer.java <dataDir> <outDir>
// Package (.dat): int tableBytes (5 per entry), per entry byte type + int size, then the entries.
// Entry types: 1 sprite, 2 array, 4 text. Sizes must be exact or the loader never finishes.

import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.imageio.ImageIO;

/**
 * main writes the six-language text package. Then, for each of the five tiers, it writes the
 * sprite packages and images, followed by the font package. It ends with the sponsor image and the
 * sound files. save() counts every file and byte for the closing summary.
 */
public class Packer {
	/**
	 * Parallel tables by tier index: TIERS gives width x height, SP a base size that character,
	 * item and dot sizes derive from, PH the height of sprite 2, SCALE the factor against the
	 * 320x480 tier, FONT_DIRS the locale folder.
	 */
	static final String[] TIERS = {"1080x1920", "720x1280", "480x800", "320x480", "240x320"};
	static final int[] SP = {144, 72, 72, 36, 36}, PH = {16, 8, 8, 4, 4};
	static final double[] SCALE = {3.375, 2.25, 1.5, 1, 0.75};
	static final String[] FONT_DIRS = {"very_very_very_very_large", "very_very_very_large", "very_very_large", "very_large", "large"};
	static final int[] FONT_PX = {18, 14, 22, 16}; // line heights of sprites 70..73 at the 320 tier
	static final int[] AREA_BG = {0x141e46, 0x113a1e, 0x2c1642, 0x3a2614, 0x0c3838}; // navy, green, purple, brown, teal
	static final int[] AREA_PLATFORM = {0x9eaac8, 0x8cd890, 0xb89ce2, 0xe2cc92, 0x80dce6};
	static final int[] ENEMY = {0xdc2c2c, 0x8e3cc8, 0xe23cbe, 0x8c5a2e, 0x3cd2e6}; // sprites 8..12
	/**
	 * Each row is a sprite id and its RGB colour; ITEMS below has the same layout.
	 */
	static final int[][] CHARACTER = {{3, 0xff8c1e}, {5, 0xff8c1e}, {21, 0xc8641a}, {22, 0xffb45a}, {34, 0xe02828}};
	static final int[][] ITEMS = {{14, 0x9ee6ff}, {15, 0x3cdc50}, {16, 0xffc81e}, {17, 0xe6eaf2}}; // freeze, energy, coin, diamond
	static final String[] SOFT_KEYS = {"Back", "Exit", "Menu", "OK", "Skip", "Visit", "Cancel", "Next"};
	static final String[] BUTTONS = {"II", "<", ">", "Jump", "More", "Rate"};
	static final String[] SFX = {"SFX_01_menu_bttn", "SFX_02_jump", "SFX_03_fall", "SFX_04_hurt", "SFX_05_enemy_killed", "SFX_06_eat_dot", "SFX_07_eat_bonus"};
	static final int[] BOB = {0, 1, 2, 1}; // 1 px movement between consecutive frames
	static final int WHITE = 0xffffff, DARK = 0x202020, GOLD = 0xffc828;

	/**
	 * Set once in main before anything draws text; bold falls back to regular when the bold file
	 * is missing.
	 */
	static Font regular, bold;
	static File out;
	/**
	 * Counters for the summary line only.
	 */
	static int files;
	static long total;

	/** Big-endian byte sink. */
	static class Buf extends ByteArrayOutputStream {
		/**
		 * b keeps the low 8 bits of each value, s writes two bytes high first, i two such shorts;
		 * for example i(0x01020304) gives 01 02 03 04.
		 */
		Buf b(int... v) { for (int x : v) write(x); return this; }
		Buf s(int... v) { for (int x : v) b(x >> 8, x); return this; }
		Buf i(int v) { return s(v >>> 16, v); }
		Buf a(byte[] d) { write(d, 0, d.length); return this; }
	}

	/** A type-0 package: entries are kept in order with their type. */
	static class Pack {
		final Buf table = new Buf(), body = new Buf();
		int count;
		/**
		 * Each entry costs 5 table bytes, type then int size, matching the 5 * count that bytes()
		 * writes first.
		 */
		Pack add(int type, byte[] data) { table.b(type).i(data.length); body.a(data); count++; return this; }
		/**
		 * Layout: int table length, the table, then the bodies in add order; for example two
		 * entries start with the int 10.
		 */
		byte[] bytes() { return new Buf().i(5 * count).a(table.toByteArray()).a(body.toByteArray()).toByteArray(); }
	}

	/**
	 * Draws cell k with the origin already moved to the cell's corner and clipped to it.
	 */
	interface Art { void draw(Graphics2D g, int k); }

	public static void main(String[] args) throws Exception {
		// fail exits the process, so nothing runs past a failed check.
		if (args.length != 2) fail("usage: Packer <dataDir> <outDir>");
		long t0 = System.currentTimeMillis();
		File data = new File(args[0]);
		out = new File(args[1]);
		// The fonts come from the DejaVu folder of a Linux system; createFont throws if the
		// regular file cannot be read.
		String dejavu = "/usr/share/fonts/truetype/dejavu/";
		regular = Font.createFont(Font.TRUETYPE_FONT, new File(dejavu + "DejaVuSans.ttf"));
		File b = new File(dejavu + "DejaVuSans-Bold.ttf");
		bold = b.isFile() ? Font.createFont(Font.TRUETYPE_FONT, b) : regular;

		byte[] texts = texts(new File(data, "texts.txt"));
		Pack multi = new Pack();
		// Six copies of one text entry differ only in byte 1, which texts() leaves 0; every
		// language gets the same strings.
		for (int lang = 0; lang < 6; lang++) {
			texts = texts.clone();
			texts[1] = (byte) lang; // language index
			multi.add(4, texts);
		}
		save("locale/MULTI/res9.dat", multi.bytes());

		for (int t = 0; t < TIERS.length; t++) {
			tier(t);
			Pack fonts = new Pack();
			// Font sprites 70..73, with the third (72) in bold, and line height FONT_PX scaled;
			// for example sprite 70 at the 1080 tier is round(18 * 3.375) = 61 px.
			for (int f = 0; f < 4; f++) fonts.add(1, font(70 + f, f == 2 ? bold : regular, (int) Math.round(FONT_PX[f] * SCALE[t])));
			save("locale/" + FONT_DIRS[t] + "/res8.dat", fonts.bytes());
		}
		save("tgl.png", png(label(300, 100, 0x138a8a, WHITE, 24, true, "Sponsor")));

		// A minimal MIDI file: MThd of length 6 with format 0, one track and 96 ticks per quarter,
		// then a 4-byte track holding only the end-of-track event at delta 0.
		byte[] midi = new Buf().a("MThd".getBytes()).i(6).s(0, 1, 96).a("MTrk".getBytes()).i(4).b(0, 0xff, 0x2f, 0).toByteArray();
		save("sound/MZX_01_title.mid", midi);
		save("sound/MZX_02_in_game.mid", midi);
		File ogg = new File(data, "silence.ogg");
		if (!ogg.isFile()) fail("missing " + ogg);
		byte[] silence = Files.readAllBytes(ogg.toPath());
		// All seven effects share the same silent OGG bytes.
		for (String sfx : SFX) save("sound/" + sfx + ".ogg", silence);

		System.out.println("Packer: wrote " + files + " files, " + total + " bytes to " + out + " in " + (System.currentTimeMillis() - t0) + " ms");
	}

	/** One screen tier: res0, res1, res2..res6 (areas), res10 and the plain images. */
	static void tier(int t) throws IOException {
		String dir = TIERS[t] + "/";
		String[] wh = TIERS[t].split("x");
		int W = Integer.parseInt(wh[0]), H = Integer.parseInt(wh[1]), sp = SP[t], ph = PH[t], aw = sp;
		double s = SCALE[t];
		// At the 320x480 tier sp is 36, so a character is 24x27, an item 18, a dot 9, f70 18 and
		// the spinner 32.
		int cw = r(sp * 2 / 3.0), ch = r(sp * 3 / 4.0), item = sp / 2, dot = sp / 4, f70 = r(18 * s), spin = r(32 * s);
		// At 320 wide, key is 45 (a seventh), B is 64 (a fifth) and B6 is 38 (60% of B).
		int key = W / 7, B = r(W / 5.0), B6 = r(0.6 * B);

		byte[] logo = whole(0, r(0.8 * W), H / 8, 1, 1, (g, k) -> word(g, 0, 0, r(0.8 * W), H / 8, GOLD, true, "JUMPMANIA"));
		Pack p0 = new Pack();
		// spinner: explicit 8-step animation, the first step with a control byte and zero offsets
		byte[] anim = new Buf().b(8, 8, 0, 0x01, 0, 0, 0x81, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87).toByteArray();
		// Sprite 25: eight cells in a row, each a dot turned 45 degrees further clockwise from the
		// top, since y grows downward; the anim bytes go in as the extra header, with control 1.
		p0.add(1, uniform(25, grid(spin, spin, 8, 1, true, (g, k) -> {
			double a = k * Math.PI / 4, rad = spin / 5.0, d = spin / 2.0 - rad - 1;
			fill(g, 0xdfe8ff, new Ellipse2D.Double(spin / 2.0 + d * Math.sin(a) - rad, spin / 2.0 - d * Math.cos(a) - rad, 2 * rad, 2 * rad));
		}), 8, 1, true, anim, 1));
		p0.add(1, logo);
		// At least 6 px high even where sp/4 is smaller; sprite 7 has two rows, green above grey.
		int barH = Math.max(6, sp / 4);
		p0.add(1, whole(7, W / 4, barH, 1, 2, (g, k) -> fill(g, k == 0 ? 0x40ff40 : 0x505050, round(0, 0, W / 4, barH, barH / 2))));
		for (int[] it : ITEMS) p0.add(1, whole(it[0], item, item, 4, 1, (g, k) -> {
			// BOB insets frames by 0, 1, 2, 1 steps of item/8 (at least 1 px). Freeze and diamond
			// shrink both ways, the coin (16) only narrows, and energy (15) only shrinks
			// vertically.
			int in = BOB[k] * Math.max(1, item / 8), w = it[0] == 16 ? item - 2 - 2 * in : item - 2, x = (item - w) / 2;
			if (it[0] == 14 || it[0] == 17) fill(g, it[1], round(1 + in, 1 + in, item - 2 - 2 * in, item - 2 - 2 * in, item / 3));
			else fill(g, it[1], new Ellipse2D.Double(x, 1 + (it[0] == 15 ? in : 0), w, item - 2 - (it[0] == 15 ? 2 * in : 0)));
		}));
		// The dot alternates between full size and a 1 px inset.
		p0.add(1, whole(18, dot, dot, 4, 1, (g, k) -> { int in = k % 2; fill(g, 0xffe628, new Ellipse2D.Double(in, in, dot - 2 * in, dot - 2 * in)); }));
		for (int id = 23; id <= 24; id++) {
			// Sprites 23 and 24 grow over four frames from 0.4 to 1.0 of the width and 0.55 to 1.0
			// of the height, resting on the bottom edge.
			int c = id == 23 ? 0xd4d4d4 : 0xe2d2b0, dw = 2 * cw, dh = ch / 3;
			p0.add(1, whole(id, dw, dh, 4, 1, (g, k) -> { double w = dw * (0.4 + 0.2 * k), h = dh * (0.55 + 0.15 * k);
				fill(g, c, new Ellipse2D.Double((dw - w) / 2, dh - h, w, h)); }));
		}
		int sw = r(64 * s), sh = r(32 * s);
		// Eight cells, one soft-key label each, in SOFT_KEYS order.
		p0.add(1, whole(75, sw, sh, 8, 1, (g, k) -> { fill(g, 0xe6e6e6, round(1, 1, sw - 2, sh - 2, sh / 2));
			word(g, 0, 0, sw, sh, DARK, true, SOFT_KEYS[k]); }));
		int kw = key / 2 - 2, kh = key - 6;
		// Cells 0 and 2 clip a double-width rounded box so only its left or right rounded end
		// shows; cell 1 is the plain middle piece.
		p0.add(1, whole(76, kw, kh, 3, 1, (g, k) -> fill(g, 0x4a5c8c, // dark keys under the white letters
				k == 1 ? new Rectangle(0, 0, kw, kh) : round(k == 0 ? 1 : -kw - 1, 0, 2 * kw, kh, kw))));
		p0.add(1, whole(88, f70, f70, 1, 1, (g, k) -> fill(g, 0xffff30,
				new Polygon(new int[] {f70 / 6, f70 - f70 / 6, f70 / 6}, new int[] {f70 / 8, f70 / 2, f70 - f70 / 8}, 3))));
		// One full-screen dark cell kept as a whole PNG, with the single extra byte 170 and
		// control 4.
		p0.add(1, uniform(90, grid(W, H, 1, 1, false, (g, k) -> fill(g, 0x101c40, new Rectangle(0, 0, W, H))), 1, 1, true, new byte[] {(byte) 170}, 4));
		save(dir + "res0.dat", p0.bytes());

		// res1 starts with the sine and cosine tables, then the five characters as rebuilt
		// sprites.
		Pack p1 = new Pack().add(2, table(Math::sin)).add(2, table(Math::cos));
		for (int[] c : CHARACTER) p1.add(1, rebuilt(c[0], cw, ch, (g, k) -> {
			int y = 1 + BOB[k], bh = ch - 4;
			fill(g, c[1], round(1, y, cw - 2, bh, cw / 2));
			eye(g, c[1], cw, y + bh / 4);
		}));
		save(dir + "res1.dat", p1.bytes());

		for (int area = 0; area < 5; area++) {
			// The background is 1.5 screens high; enemies are as wide as a character.
			int bg = AREA_BG[area], tint = AREA_PLATFORM[area], bgH = r(1.5 * H), e = cw;
			Pack p = new Pack();
			p.add(1, whole(6, W, bgH, 1, 1, (g, k) -> { fill(g, bg, new Rectangle(0, 0, W, bgH));
				// A light band at 3/5 of the height, mixed 6% toward white.
				fill(g, mix(bg, 0xffffff, 0.06), new Rectangle(0, bgH * 3 / 5, W, bgH / 8)); }));
			// Every area package carries all five platform tints as five rows of sprite 2, each as
			// wide as the screen plus aw.
			p.add(1, whole(2, W + aw, ph, 1, 5, (g, k) -> fill(g, AREA_PLATFORM[k], new Rectangle(0, 0, W + aw, ph))));
			for (int id = 8; id <= 12; id++) {
				// Enemy colour leans 15% toward the area's platform colour; en is a copy of id
				// because a lambda needs an effectively final variable.
				int c = mix(ENEMY[id - 8], tint, 0.15), en = id;
				p.add(1, rebuilt(id, e, e, (g, k) -> {
					int y = 1 + BOB[k];
					if (en == 12) { // flyer: body with two wings that flap
						Area a = new Area(new Ellipse2D.Double(e * 0.2, e * 0.4 + BOB[k], e * 0.6, e * 0.5));
						// On odd frames the wings rise by e/16, at least 1 px.
						double wy = e * 0.3 + BOB[k] - (k % 2) * Math.max(1, e / 16);
						a.add(new Area(new Ellipse2D.Double(1, wy, e * 0.45, e * 0.3)));
						a.add(new Area(new Ellipse2D.Double(e * 0.55 - 1, wy, e * 0.45, e * 0.3)));
						fill(g, c, a);
						eye(g, c, e, (int) (e * 0.55) + BOB[k]);
					} else {
						// Enemies 8 and 11 are rounded boxes, 9 and 10 ellipses.
						fill(g, c, en == 8 || en == 11 ? round(1, y, e - 2, e - 4, e / 3) : new Ellipse2D.Double(1, y, e - 2, e - 4));
						eye(g, c, e, y + e / 4);
					}
				}));
			}
			save(dir + "res" + (2 + area) + ".dat", p.bytes());
		}
		// res10 holds only the logo sprite.
		save(dir + "res10.dat", new Pack().add(1, logo).bytes());

		save(dir + "splash.png", png(label(r(0.8 * W), H / 4, 0x2050c0, WHITE, H / 40, true, "MELLATO")));
		save(dir + "t.png", png(grid(W, H / 3, 1, 1, true, (g, k) -> {
			word(g, 0, 0, W, H / 5, GOLD, true, "JUMPMANIA");
			word(g, 0, H / 5, W, H / 3 - H / 5, WHITE, false, "Loading\u2026");
		})));
		save(dir + "wr.png", png(label(r(0.8 * W), H / 6, 0x303848, WHITE, H / 40, false, "Wrong resolution")));
		save(dir + "wo.png", png(label(r(0.8 * W), H / 6, 0x303848, WHITE, H / 40, false, "Please rotate to portrait")));
		for (int k = 0; k < BUTTONS.length; k++) {
			// Button 0 is a B6 square, buttons 1..3 are B squares, and 4 and 5 are B wide by B6
			// high; bn files are grey with dark ink, bp files orange with white ink.
			int bw = k == 0 ? B6 : B, bh = k == 0 || k > 3 ? B6 : B;
			save(dir + "buttons/bn" + k + ".png", png(label(bw, bh, 0xd8d8d8, DARK, bh / 4, true, BUTTONS[k])));
			save(dir + "buttons/bp" + k + ".png", png(label(bw, bh, 0xff8c1e, WHITE, bh / 4, true, BUTTONS[k])));
		}
	}

	/** Array entry: a skipped byte, then round(100·f(i/100)) for i = 0..628. */
	static byte[] table(java.util.function.DoubleUnaryOperator f) {
		// A leading 0, then 629 values, since 6.28 is about 2 pi. write keeps the low 8 bits, so
		// negatives become two's complement: sin(4.71) * 100 rounds to -100, stored as 0x9C.
		Buf b = new Buf().b(0);
		for (int i = 0; i <= 628; i++) b.b((int) Math.round(100 * f.applyAsDouble(i / 100.0)));
		return b.toByteArray();
	}

	/** Text entry (language 0) from lines "<index>=<text>"; items are joined with CR, written as ASCII. */
	static byte[] texts(File file) throws IOException {
		if (!file.isFile()) fail("missing " + file);
		TreeMap<Integer, String> items = new TreeMap<>();
		java.util.List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n), where = file + ":" + (n + 1) + ": ";
			// Drops a byte-order mark that UTF-8 editors may put before the first line.
			if (n == 0 && line.startsWith("\uFEFF")) line = line.substring(1);
			if (line.isBlank() || line.trim().startsWith("//")) continue;
			int eq = line.indexOf('=');
			int index = -1;
			// Without '=', eq is -1, the prefix is empty and parsing fails, leaving index -1 for
			// the error below.
			try { index = Integer.parseInt(line.substring(0, Math.max(eq, 0)).trim()); } catch (NumberFormatException e) { }
			// Capped at 65534 so that count, the last index plus 1, still fits the two-byte count.
			if (index < 0 || index > 65534) fail(where + "expected <index>=<text>");
			if (items.containsKey(index)) fail(where + "index " + index + " given twice");
			String text = line.substring(eq + 1);
			for (int c = 0; c < text.length(); c++)
				if (text.charAt(c) < 32 || text.charAt(c) > 126) fail(where + "character U+" + String.format("%04X", (int) text.charAt(c)) + " outside 32..126");
			// The check above ran before this replace, so the newline (code 10) it makes is
			// allowed.
			items.put(index, text.replace("\\n", "\n"));
		}
		// Missing indices become empty strings; for example indices 0 and 3 give count 4 and the
		// body "a", CR, CR, CR, "b".
		int count = items.isEmpty() ? 0 : items.lastKey() + 1;
		Buf body = new Buf();
		for (int i = 0; i < count; i++) {
			if (i > 0) body.b(13);
			body.a(items.getOrDefault(i, "").getBytes(StandardCharsets.US_ASCII));
		}
		// Two 0 bytes, the second later set by main to the language, then the count as a short.
		return new Buf().b(0, 0).s(count).a(body.toByteArray()).toByteArray();
	}

	/** Uniform sprite entry (spriteType 0): whole PNG (flag 0x04) or rebuilt palette image (frame stack 0x40). */
	static byte[] uniform(int id, BufferedImage img, int fx, int fy, boolean whole, byte[] extra, int control) throws IOException {
		// A whole image has an empty chunk part plus the PNG; a rebuilt one has palette chunks
		// plus the IDAT data from palette().
		byte[][] data = whole ? new byte[][] {new byte[0], png(img)} : palette(img);
		// Fields in order: type 0, id, width and height, frame counts, the 0x04 or 0x40 flag, 8,
		// the chunk part's length, control, extra. The line below prefixes the header with its own
		// length.
		Buf head = new Buf().b(0, id).s(img.getWidth(), img.getHeight()).b(fx, fy, whole ? 0x04 : 0x40, 8)
				.s(data[0].length).b(control).a(extra);
		return new Buf().s(head.size()).a(head.toByteArray()).a(data[0]).a(data[1]).toByteArray();
	}

	static byte[] whole(int id, int fw, int fh, int fx, int fy, Art art) throws IOException {
		return uniform(id, grid(fw, fh, fx, fy, true, art), fx, fy, true, new byte[0], 0);
	}

	/** Four frames in a row without anti-aliasing, stored as palette + stored deflate so the loader can mirror it. */
	static byte[] rebuilt(int id, int fw, int fh, Art art) throws IOException {
		return uniform(id, grid(fw, fh, 4, 1, false, art), 4, 1, false, new byte[0], 0);
	}

	/** PLTE + tRNS chunks (index 0 transparent), then IDAT data: zlib header, stored blocks, Adler-32. */
	static byte[][] palette(BufferedImage img) {
		int w = img.getWidth(), h = img.getHeight();
		Map<Integer, Integer> pal = new LinkedHashMap<>();
		pal.put(0, 0);
		// Each row starts with a filter byte of 0 (none) before its w indices, as PNG scanlines
		// require.
		byte[] raw = new byte[(w + 1) * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int c = img.getRGB(x, y);
				// Alpha under 128 becomes index 0, transparent; everything else is made opaque, so
				// soft edges do not add colours.
				c = (c >>> 24) < 128 ? 0 : c | 0xff000000;
				Integer ix = pal.get(c);
				// Indices follow first-seen order: pal.size() is read before put adds the colour.
				if (ix == null) pal.put(c, ix = pal.size());
				raw[y * (w + 1) + 1 + x] = (byte) (int) ix;
			}
		if (pal.size() > 256) fail("too many colours in a rebuilt sprite");
		Buf plte = new Buf();
		for (int c : pal.keySet()) plte.b(c >> 16, c >> 8, c);
		// A tRNS of one 0 byte makes only index 0 transparent; PNG treats the indices it does not
		// list as opaque.
		Buf chunks = new Buf().a(chunk("PLTE", plte.toByteArray())).a(chunk("tRNS", new byte[1]));
		// 0x78 0x01 is a valid zlib header for deflate with a 32K window; the data follow as
		// stored, uncompressed blocks of at most 65535 bytes.
		Buf idat = new Buf().b(0x78, 0x01);
		for (int off = 0; off < raw.length; off += 65535) {
			int n = Math.min(65535, raw.length - off);
			// Byte 1 marks only the final block; then LEN and its complement NLEN, low byte first;
			// for example n = 300 gives 01 2C 01 D3 FE.
			idat.b(off + n == raw.length ? 1 : 0, n, n >> 8, ~n, ~n >> 8);
			idat.write(raw, off, n);
		}
		Adler32 adler = new Adler32();
		adler.update(raw);
		// The Adler-32 of the raw scanlines closes the zlib stream, written big-endian.
		return new byte[][] {chunks.toByteArray(), idat.i((int) adler.getValue()).toByteArray()};
	}

	/**
	 * A PNG chunk: length, type, data, then a CRC over type and data.
	 */
	static byte[] chunk(String type, byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		return new Buf().i(data.length).a(type.getBytes(StandardCharsets.US_ASCII)).a(data).i((int) crc.getValue()).toByteArray();
	}

	/** Non-uniform sprite entry (spriteType 1) with one sprite of 96 frames: characters 32..127 in one strip. */
	static byte[] font(int id, Font base, int lh) throws IOException {
		Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		java.awt.font.LineMetrics lm = base.deriveFont(100f).getLineMetrics("Hg", probe.getFontRenderContext());
		// Measured at 100 pt, then scaled so ascent plus descent equals lh; for example 116 at 100
		// pt and lh 16 give about 13.8 pt.
		Font f = base.deriveFont(lh * 100f / (lm.getAscent() + lm.getDescent()));
		FontMetrics fm = probe.getFontMetrics(f);
		int[] adv = new int[96], x = new int[97];
		int widest = 1;
		for (int c = 0; c < 96; c++) {
			// Frame c is character c + 32; frame 95 takes a space's width and stays blank, because
			// the drawing loop stops at 94.
			adv[c] = Math.max(1, fm.charWidth(c == 95 ? ' ' : (char) (c + 32)));
			if (c == 0 && id < 72) adv[c] *= 2; // afterLoadingSetup halves the space of fonts 70 and 71
			x[c + 1] = x[c] + adv[c] + lh / 2; // the gap keeps a glyph's overhang out of its neighbour's frame
			widest = Math.max(widest, adv[c]);
		}
		// Puts the baseline at the ascent's share of lh.
		int baseline = Math.round(lh * lm.getAscent() / (lm.getAscent() + lm.getDescent()));
		BufferedImage img = grid(x[96], lh, 1, 1, true, (g, k) -> {
			g.setFont(f);
			g.setColor(Color.WHITE);
			for (int c = 0; c < 95; c++) g.drawString(String.valueOf((char) (c + 32)), x[c], baseline);
		});
		// After the image fields, each frame gets six shorts: its x, three zeros, its advance and
		// lh; the trailing 0 byte ends the header.
		Buf head = new Buf().b(1, id).s(x[96], lh).b(0x04, 8).s(0).b(1, id).s(widest, lh).b(96);
		for (int c = 0; c < 96; c++) head.s(x[c], 0, 0, 0, adv[c], lh);
		head.b(0);
		return new Buf().s(head.size()).a(head.toByteArray()).a(png(img)).toByteArray();
	}

	/** An image of cols × rows cells; art draws cell k (row by row) translated and clipped to the cell. */
	static BufferedImage grid(int fw, int fh, int cols, int rows, boolean smooth, Art art) {
		BufferedImage img = new BufferedImage(fw * cols, fh * rows, BufferedImage.TYPE_INT_ARGB);
		// A fresh Graphics per cell keeps clips and translations from piling up.
		for (int k = 0; k < cols * rows; k++) {
			Graphics2D g = img.createGraphics();
			Object aa = smooth ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, smooth ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			// Clip in image coordinates first, then translate, so art draws from 0,0 and cannot
			// spill into a neighbour cell.
			g.clipRect(k % cols * fw, k / cols * fh, fw, fh);
			g.translate(k % cols * fw, k / cols * fh);
			art.draw(g, k);
			g.dispose();
		}
		return img;
	}

	/** A rounded box with a centred word. */
	static BufferedImage label(int w, int h, int box, int ink, int arc, boolean heavy, String text) {
		return grid(w, h, 1, 1, true, (g, k) -> { fill(g, box, round(0, 0, w, h, arc)); word(g, 0, 0, w, h, ink, heavy, text); });
	}

	/** Draws text centred in the rectangle, as large as fits. */
	static void word(Graphics2D g, int x, int y, int w, int h, int ink, boolean heavy, String text) {
		Font f = (heavy ? bold : regular).deriveFont(h * 0.6f);
		FontMetrics fm = g.getFontMetrics(f);
		// Shrinks the word to 86% of the width; for example a word 50 px wide in a 40 px box is
		// scaled by 34.4 / 50.
		if (fm.stringWidth(text) > w * 0.86) f = f.deriveFont(f.getSize2D() * (float) (w * 0.86 / fm.stringWidth(text)));
		fm = g.getFontMetrics(f);
		g.setFont(f);
		g.setColor(new Color(ink));
		// Centres the ascent-plus-descent block vertically and the advance width horizontally.
		g.drawString(text, x + (w - fm.stringWidth(text)) / 2, y + (h - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent());
	}

	/** A darker eye on the right side of a body, so a mirrored frame faces the other way. */
	static void eye(Graphics2D g, int c, int w, int y) {
		// At least 2 px, set back w/8 + 2 from the right edge, in the body colour darkened 60%
		// toward black.
		int d = Math.max(2, w / 6);
		fill(g, mix(c, 0, 0.6), new Rectangle(w - 2 - d - w / 8, y, d, d));
	}

	static void fill(Graphics2D g, int rgb, Shape shape) { g.setColor(new Color(rgb)); g.fill(shape); }

	static Shape round(double x, double y, double w, double h, double arc) { return new RoundRectangle2D.Double(x, y, w, h, arc, arc); }

	static int mix(int a, int b, double t) {
		int c = 0;
		// Blends each channel linearly; for example mix(0xffffff, 0, 0.6) gives 102 per channel,
		// 0x666666.
		for (int sh = 0; sh < 24; sh += 8) c |= (int) Math.round(((a >> sh) & 255) * (1 - t) + ((b >> sh) & 255) * t) << sh;
		return c;
	}

	static int r(double v) { return (int) Math.round(v); }

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// ImageIO.write returns false when no PNG writer is found.
		if (!ImageIO.write(img, "png", b)) fail("no PNG writer");
		return b.toByteArray();
	}

	static void save(String name, byte[] data) throws IOException {
		File f = new File(out, name);
		// Creates folders such as buttons/ on first use.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		files++;
		total += data.length;
	}

	static void fail(String message) {
		System.err.println("Packer: " + message);
		// Exit status 1 stops the whole run at the first error.
		System.exit(1);
	}
}
