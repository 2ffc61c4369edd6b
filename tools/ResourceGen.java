/*
 * Writes the game's resource files into src/main/resources in their plainest working form:
 * menu and story text as plain tables, every sprite frame a flat box of one colour per bank,
 * the font's glyphs drawn from a JDK font, each stage a small ASCII map with its objects and
 * scripts, a cosine table and six short MIDI tunes. Run from the project root:
 *
 *     java tools/ResourceGen.java
 *
 * Packed file layout (Game.openResource, loadSegmentTable, seekResource): little-endian shorts
 * entry count, segment count (1) and segment start (0), then entry count + 1 little-endian int
 * offsets from the start of the file, then the entries, each after one skipped byte. The sprite
 * bank layout is the one Animation.java documents.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class ResourceGen {
	static final Path OUT = Path.of("src/main/resources");

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Files.createDirectories(OUT);
		write("1", font(), flat(208, 208, 0x101c30), flat(160, 40, 0x2a4a7a));
		byte[][] banks = new byte[42][];
		for (int b = 0; b < 42; b++) {
			banks[b] = b == 2 ? interfaceBank() : spriteBank(b);
		}
		write("2", banks);
		for (int s = 0; s < 7; s++) {
			write(String.valueOf(3 + s), stage(s));
		}
		byte[][] tables = new byte[11][];
		for (int t = 0; t < 11; t++) {
			tables[t] = strings(TEXT[t]);
		}
		write("10", tables);
		byte[][] sheets = new byte[6][];
		for (int i = 0; i < 6; i++) {
			sheets[i] = tileSheet(i);
		}
		write("11", sheets);
		// Game.cosine reads this table and every reader divides by it, from angle 0 on (the rope
		// and the aim slope sine / cosine), so it holds cosines: cosine(0) = 4096.
		Buf cosine = new Buf();
		for (int i = 0; i < 256; i++) {
			cosine.i((int) Math.round(4096 * Math.cos(2 * Math.PI * i / 256)));
		}
		write("12", cosine.toByteArray());
		byte[][] tunes = new byte[6][];
		for (int i = 0; i < 6; i++) {
			tunes[i] = midi(TUNES[i]);
		}
		write("13", tunes);
		png("logo.png", 96, 48, 0x2a4a7a);
		png("u.png", 32, 32, 0x2a4a7a);
	}

	/** Little-endian writer. */
	static final class Buf extends ByteArrayOutputStream {
		Buf b(int... v) {
			for (int x : v) {
				write(x);
			}
			return this;
		}

		Buf s(int... v) {
			for (int x : v) {
				write(x);
				write(x >> 8);
			}
			return this;
		}

		Buf i(int v) {
			return s(v, v >> 16);
		}

		Buf all(byte[] d) {
			write(d, 0, d.length);
			return this;
		}
	}

	static void write(String name, byte[]... entries) throws Exception {
		Buf o = new Buf();
		o.s(entries.length, 1, 0);
		int at = 6 + 4 * (entries.length + 1);
		for (byte[] e : entries) {
			o.i(at);
			at += 1 + e.length;
		}
		o.i(at);
		for (byte[] e : entries) {
			o.b(0).all(e);
		}
		Files.write(OUT.resolve(name), o.toByteArray());
	}

	static void png(String name, int w, int h, int rgb) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		ImageIO.write(img, "png", OUT.resolve(name).toFile());
	}

	/** One bank in Animation's byte format. Flat images are shared by size. */
	static final class Bank {
		final List<int[]> sizes = new ArrayList<>();
		final List<byte[]> images = new ArrayList<>();
		final List<int[]> frames = new ArrayList<>();
		final List<int[]> actions = new ArrayList<>();
		int[][] palettes;
		int glyphHeight;
		int lineHeight;
		String chars = "";

		Bank(int[]... palettes) {
			this.palettes = palettes;
		}

		/** An image of w by h pixels, one colour index each, row by row. */
		int image(int w, int h, byte[] pixels) {
			sizes.add(new int[] {w, h});
			images.add(pixels);
			return images.size() - 1;
		}

		/** A flat image in colour 1, shared by all frames of its size. */
		int flat(int w, int h) {
			for (int i = 0; i < images.size(); i++) {
				if (sizes.get(i)[0] == w && sizes.get(i)[1] == h) {
					return i;
				}
			}
			byte[] m = new byte[w * h];
			java.util.Arrays.fill(m, (byte) 1);
			return image(w, h, m);
		}

		/** A frame that draws one flat box (x, y, w, h) and lists the given boxes. */
		int frame(int x, int y, int w, int h, int... boxes) {
			int[] f = new int[5 + boxes.length];
			f[0] = flat(w, h);
			f[1] = x;
			f[2] = y;
			System.arraycopy(boxes, 0, f, 5, boxes.length);
			frames.add(f);
			return frames.size() - 1;
		}

		/** An action that shows frame for the given number of one-tick steps. */
		void action(int frame, int steps) {
			int[] shown = new int[steps];
			java.util.Arrays.fill(shown, frame);
			action(shown);
		}

		/** An action of one-tick steps, each showing the given frame. */
		void action(int[] shown) {
			int[] a = new int[2 * shown.length];
			for (int n = 0; n < shown.length; n++) {
				a[2 * n] = shown[n];
				a[2 * n + 1] = 1;
			}
			actions.add(a);
		}

		byte[] bytes() {
			Buf o = new Buf().s(images.size());
			for (int i = 0; i < images.size(); i++) {
				o.s(sizes.get(i)).all(images.get(i));
			}
			o.s(palettes.length, palettes[0].length);
			for (int[] p : palettes) {
				for (int c : p) {
					o.i(c);
				}
			}
			o.s(frames.size());
			for (int[] f : frames) {
				o.s(1, f[0], f[1], f[2]).s((f.length - 5) / 4);
				for (int k = 5; k < f.length; k++) {
					o.s(f[k]);
				}
			}
			o.s(actions.size());
			for (int[] a : actions) {
				o.s(a.length / 2).s(a);
			}
			byte[] c = chars.getBytes(StandardCharsets.UTF_8);
			return o.s(glyphHeight, lineHeight, c.length).all(c).toByteArray();
		}
	}

	/** /1 entry 0: printable ASCII drawn from the JDK's Dialog font; palettes white, grey, yellow. */
	static byte[] font() {
		Bank bank = new Bank(new int[] {0, 0xffffffff}, new int[] {0, 0xff808080}, new int[] {0, 0xffffe060});
		Font font = new Font(Font.DIALOG, Font.PLAIN, 10);
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		java.awt.FontMetrics fm = probe.createGraphics().getFontMetrics(font);
		bank.glyphHeight = 12;
		bank.lineHeight = 13;
		for (char c = ' '; c <= '~'; c++) {
			int w = fm.charWidth(c);
			BufferedImage img = new BufferedImage(w, 12, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setFont(font);
			g.setColor(Color.WHITE);
			g.drawString(String.valueOf(c), 0, fm.getAscent());
			byte[] m = new byte[w * 12];
			for (int p = 0; p < m.length; p++) {
				m[p] = (byte) ((img.getRGB(p % w, p / w) >>> 24) >= 128 ? 1 : 0);
			}
			bank.image(w, 12, m);
			bank.chars += c;
		}
		return bank.bytes();
	}

	/** /1 entries 1 and 2: one flat image (menu background, title overlay). */
	static byte[] flat(int w, int h, int rgb) {
		Bank bank = new Bank(new int[] {0, 0xff000000 | rgb});
		bank.flat(w, h);
		return bank.bytes();
	}

	/** One colour per bank, spread over the hues. */
	static int colour(int bank) {
		return 0xff000000 | Color.HSBtoRGB(bank * 0.618034f % 1, 0.55f, 0.95f);
	}

	/**
	 * Object banks, by bank index: action count, then the body box (left, top, right, bottom
	 * from the anchor, which stands at the feet). 33 actions cover the highest action any object
	 * kind sets (32); the hero sets up to 106, the partner up to 46, the marker bank up to 44.
	 * The hero's and the partner's boxes reach into the third tile row over their feet: Sprite's
	 * wall scan counts a wall that goes on over the head as one row taller than the box, so only
	 * then is the stage wall too tall to climb.
	 */
	static final int[][] BANKS = {
		{107, -7, -32, 7, 0}, {48, -6, -32, 6, 0}, null, {45, -6, -12, 6, 0}, {1, -4, -4, 4, 4},
		{1, -4, -4, 4, 4}, {33, -8, -8, 8, 8}, {33, -6, -12, 6, 0}, {33, -16, -8, 16, 8},
		{33, -8, -8, 8, 8}, {1, -4, -4, 4, 4}, {33, -4, 0, 4, 76}, {1, 0, 0, 16, 16},
		{33, -8, -16, 8, 0}, {1, -4, -4, 4, 4}, {33, -8, -16, 8, 0}, {33, -8, -30, 8, 0},
		{33, -8, -16, 8, 0}, {33, -24, 0, 24, 8}, {33, -24, 0, 24, 16}, {1, -4, -4, 4, 4},
		{1, -4, -4, 4, 4}, {33, -6, -16, 6, 0}, {33, -8, -30, 8, 0}, {33, -16, -8, 16, 0},
		{33, -10, -32, 10, 0}, {33, -8, -30, 8, 0}, {33, -48, 0, 48, 16}, {33, -12, -24, 12, 0},
		{33, -24, 0, 24, 8}, {1, -4, -4, 4, 4}, {33, -8, -8, 8, 8}, {33, -16, -48, 16, 0},
		{33, -12, -40, 12, 0}, {33, -8, -16, 8, 0}, {33, -8, -16, 8, 0}, {33, -8, -16, 8, 0},
		{33, -8, -16, 8, 0}, {33, -8, -48, 8, 0}, {33, -8, -16, 8, 0}, {33, -48, -48, 48, 0},
		// The boss (40) reaches past the 43 pixels it holds the hero off by, as he climbs on it only
		// from inside its box; its grab (13) reaches as far past its front; its shot (4, 5) is 32 wide.
		// The falling block (41): its dropped piece looks for the boss only once the floor is
		// under it, after falling up to 28 pixels a tick, so it must reach that far up.
		{33, -8, -32, 8, 0},
	};

	/**
	 * Per-action boxes that differ from the bank's body box: bank, first action, last action,
	 * then the body box and, when given, the attack box (box 1). Attack actions: the hero's
	 * blows (52-55, 89, 101, 102), the thrower's swing (16: 24) and thrown weapon (16: 29), the
	 * melee enemy's strike (23: 6), the brute's blows (33: 3, 19), the boss's grab (40: 13), the
	 * trap's thrust (13: 1, 2); the rope (29: 6, 7) hangs 96 pixels below its top; the timed
	 * floor while open (19: 1) and the gate while open (38: 0) shrink to a sill; the climbing
	 * rope (11) lists as box 1 the length its code doubles its body to, so its frame shows it.
	 * The hero hanging from a ledge (0: 27) hangs below its top on the open side, so letting go
	 * (the fall pose keeps the hang box's middle) starts below the edge, not on it.
	 * An enemy's unflipped frame faces -x, so its attack box lies on the left. The thrower's swing
	 * and the melee enemy's strike reach the 23 pixels between the boxes that they strike from
	 * (Sprite.updateSenses' close range). The hero's blows reach the 24 pixels between the boxes
	 * where the brute holds him off (its keepDistance 43, less its body's 12 and his 7), and so
	 * the 18 of the thrower's 33. The hero's swing off a bar (0: 42) ends a body ahead of it,
	 * where his throw (43) starts clear of the bar. The melee enemy stays on the stage dead
	 * (23: 12), lying on the floor.
	 * The thrown weapon turns 25 pixels short of the hero, aimed 50 above his feet (high) or 15
	 * below them (low), so its box (read by the thrower at its pixel position) reaches 24 each way:
	 * the least that lets both throws touch a standing hero from every throwing distance.
	 */
	static final int[][] ACTION_BOXES = {
		{0, 52, 55, -7, -32, 7, 0, 4, -26, 31, -8}, {0, 89, 89, -7, -32, 7, 0, 4, -26, 31, -8},
		{0, 101, 102, -7, -32, 7, 0, 4, -26, 31, -8}, {16, 24, 24, -8, -30, 8, 0, -31, -24, -6, -8},
		{16, 29, 29, -24, -24, 24, 24, -24, -24, 24, 24}, {23, 6, 6, -8, -30, 8, 0, -31, -24, -6, -8}, {23, 12, 12, -16, -6, 16, 0},
		{33, 3, 3, -12, -40, 12, 0, -40, -34, -8, -8}, {33, 19, 19, -12, -40, 12, 0, -32, -34, -8, -8},
		{40, 4, 5, -16, -48, 16, 0}, {40, 13, 13, -48, -48, 48, 0, -72, -40, -42, -8}, {13, 1, 2, -8, -16, 8, 0, -8, -16, 8, 0},
		{29, 6, 7, -4, 0, 4, 96}, {19, 1, 1, -24, 12, 24, 16}, {38, 0, 0, -8, -4, 8, 0},
		{11, 0, 32, -4, 0, 4, 76, -4, 0, 4, 152}, {0, 27, 27, -15, 0, -1, 32}, {0, 42, 42, 17, -32, 31, 0},
	};

	/**
	 * Enemy blows that hurt the hero on each step their attack box shows (bank, action, steps,
	 * the one step that shows it): the thrower's swing (16: 24), whose first six frames its code
	 * keeps it unhurt in, the melee enemy's strike (23: 6) and the brute's blow (33: 3), whose
	 * landed hits it counts.
	 */
	static final int[][] HIT_ONCE = {{16, 24, 8, 6}, {23, 6, 6, 3}, {33, 3, 6, 3}};

	/** /2: every frame a flat box in the bank's colour, as big as its boxes; action a shows frame a. */
	static byte[] spriteBank(int b) {
		int[] spec = BANKS[b];
		Bank bank = new Bank(new int[] {0, colour(b)});
		for (int a = 0; a < spec[0]; a++) {
			int[] box = {spec[1], spec[2], spec[3], spec[4]};
			for (int[] o : ACTION_BOXES) {
				if (o[0] == b && a >= o[1] && a <= o[2]) {
					box = java.util.Arrays.copyOfRange(o, 3, o.length);
				}
			}
			int l = box[0], t = box[1], r = box[2], d = box[3];
			for (int k = 4; k < box.length; k += 4) {
				l = Math.min(l, box[k]);
				t = Math.min(t, box[k + 1]);
				r = Math.max(r, box[k + 2]);
				d = Math.max(d, box[k + 3]);
			}
			// The hero's action 47 tests frame 14, so it runs 16 steps; the brute's ground spawn
			// (17: 7) may hurt only once the brute has ended its wait after the stomp, so its
			// eruption runs 16 too; the hero's jump top (0: 16), in which nothing lands him, ends
			// in the air after 3, so the fall (25) lands him on the floor rather than through it;
			// the rest run 6.
			int steps = b == 0 && a == 47 || b == 17 && a == 7 ? 16 : b == 0 && a == 16 ? 3 : 6;
			int frame = bank.frame(l, t, r - l, d - t, box);
			int[] once = null;
			for (int[] o : HIT_ONCE) {
				once = o[0] == b && o[1] == a ? o : once;
			}
			if (once == null) {
				bank.action(frame, steps);
				continue;
			}
			// A blow whose box hurts the hero on every step it shows: the box shows on one step.
			int body = bank.frame(box[0], box[1], box[2] - box[0], box[3] - box[1]);
			int[] shown = new int[once[2]];
			java.util.Arrays.fill(shown, body);
			shown[once[3]] = frame;
			bank.action(shown);
		}
		return bank.bytes();
	}

	/**
	 * Bank 2, the interface: frames by index (x, y, w, h) where the code draws them by frame
	 * number (8 the online marker, 15 the pause key sign), then the frames its actions show:
	 * 25 the dialogue portrait (actions 2, 8, 9), 26 the HUD portrait (7, 12), 27 the small
	 * partner portrait (14-16); 17 is the menu header band, 18/19 the soft key backs, 20/21 the
	 * arrows, 23 the scroll sign, 24 the dialogue "more" sign, 10 the percent sign.
	 */
	static byte[] interfaceBank() {
		Bank bank = new Bank(new int[] {0, 0xff28406a});
		int[][] frames = new int[28][];
		frames[8] = new int[] {0, -3, 6, 6};
		frames[10] = new int[] {0, 0, 10, 8};
		frames[15] = new int[] {-16, -14, 32, 12};
		frames[17] = new int[] {0, 0, 208, 22};
		frames[18] = new int[] {0, -16, 60, 16};
		frames[19] = new int[] {-60, -16, 60, 16};
		frames[20] = frames[21] = frames[23] = new int[] {-4, -4, 8, 8};
		frames[24] = new int[] {-6, -6, 6, 6};
		frames[25] = new int[] {2, 4, 28, 50};
		frames[26] = new int[] {2, 2, 30, 28};
		frames[27] = new int[] {0, 0, 28, 28};
		for (int[] f : frames) {
			f = f == null ? new int[] {0, 0, 4, 4} : f;
			bank.frame(f[0], f[1], f[2], f[3]);
		}
		for (int a = 0; a < 25; a++) {
			bank.action(a == 2 || a == 8 || a == 9 ? 25 : a == 7 || a == 12 ? 26 : a >= 14 && a <= 16 ? 27 : a, 2);
		}
		return bank.bytes();
	}

	/**
	 * Map tiles: character, tile id (what Sprite's tile code takes it for), front sheet image.
	 * '#' 20 floor and wall, '=' 19 wall whose top edge can be grabbed, 'H' 9 ladder,
	 * 'T' 21 ladder top (solid; climbing ends on it), '-' 10 thin floor (stood on, passed from
	 * below), '^' 2 spikes (kill), '~' 6 fire (hurts every 30 frames), '.' 0 open. Ladders are
	 * two columns wide: a jump takes hold of one only with both sides of the hero's box on it,
	 * and a step moves him about 20 pixels.
	 */
	static final String TILE_CHARS = "#=HT-^~";
	static final int[] TILE_IDS = {20, 19, 9, 21, 10, 2, 6};
	/** Front sheet images (x, y, w, h inside the 16x16 cell), in TILE_CHARS order. */
	static final int[][] TILE_BOXES = {{0, 0, 16, 16}, {0, 0, 16, 16}, {3, 0, 10, 16}, {0, 0, 16, 16},
		{0, 0, 16, 5}, {0, 10, 16, 6}, {0, 8, 16, 8}};

	/**
	 * /11: sheets 0, 2, 4 are the front layers and 1, 3, 5 the backdrops of stages 0-2, 3-4 and
	 * 5-6 (Game.tileSheetIds); palette 1 is the tint stage 2 uses (Game.tileSheetPalettes).
	 */
	static byte[] tileSheet(int sheet) {
		int stone = new int[] {0x8c8478, 0x9a6a42, 0x6a7a9a}[sheet / 2];
		int[] rgb = sheet % 2 == 1 ? new int[] {scale(stone, 1, 4)}
			: new int[] {stone, scale(stone, 5, 4), 0xc8a050, 0xa08040, 0xb0b0b0, 0xe0e0f0, 0xff6020};
		int[] day = new int[rgb.length + 1];
		int[] dusk = new int[rgb.length + 1];
		for (int k = 0; k < rgb.length; k++) {
			day[k + 1] = 0xff000000 | rgb[k];
			dusk[k + 1] = 0xff000000 | scale(rgb[k], 2, 3);
		}
		Bank bank = new Bank(day, dusk);
		for (int i = 0; i < rgb.length; i++) {
			int[] r = TILE_BOXES[sheet % 2 == 1 ? 0 : i];
			byte[] m = new byte[256];
			for (int p = 0; p < 256; p++) {
				int x = p % 16, y = p / 16;
				m[p] = (byte) (x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3] ? i + 1 : 0);
			}
			bank.image(16, 16, m);
		}
		return bank.bytes();
	}

	static int scale(int rgb, int num, int den) {
		int v = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			v |= Math.min(255, (rgb >> shift & 255) * num / den) << shift;
		}
		return v;
	}

	/** A string table: little-endian int count, a little-endian short length each, the bytes. */
	static byte[] strings(String[] table) {
		Buf o = new Buf().i(table.length);
		for (String t : table) {
			o.s(t.getBytes(StandardCharsets.UTF_8).length);
		}
		for (String t : table) {
			o.all(t.getBytes(StandardCharsets.UTF_8));
		}
		return o.toByteArray();
	}

	/** A table from index, text pairs; indexes nothing reads are left empty. */
	static String[] table(Object... pairs) {
		String[] t = new String[(int) pairs[pairs.length - 2] + 1];
		java.util.Arrays.fill(t, "");
		for (int k = 0; k < pairs.length; k += 2) {
			t[(int) pairs[k]] = (String) pairs[k + 1];
		}
		return t;
	}

	/**
	 * /10. Table 0: menu items by their ids in Game.menuItems, titles, soft keys, prompts, help
	 * pages (42-55 "How to play", 60-65 "Controls"), result labels. Table 1: the About text.
	 * Table 2: stage names 0-6, stage stories 7-13. Table 3: the two-line intro texts. Tables
	 * 4-10: each stage's dialogue pages, each starting with its speaker (1 hero, 2 partner,
	 * 3 other).
	 */
	static final String[][] TEXT = {
		table(0, "Main menu", 1, "New game", 2, "Continue", 3, "Select stage", 4, "Options", 5, "High scores",
			6, "Help", 7, "About", 8, "Exit", 9, "Press 5", 10, "Stage", 11, "Resume", 12, "Restart stage",
			13, "Are you sure?", 14, "Yes", 15, "No", 16, "OK", 17, "Back", 18, "Change", 19, "Skip",
			20, "Turn the sound on?", 21, "On", 22, "Off", 23, "Music", 25, "Connecting",
			26, "Try again from the last checkpoint?", 27, "More games", 28, "Easy", 29, "Normal", 30, "Hard",
			31, "Clear every stage on Easy to open Normal.", 32, "Clear every stage on Normal to open Hard.",
			33, "Press 5 to go on", 34, "Placeholder art and sound", 35, "Lead the hero and the partner^through seven stages.",
			36, "Climb, jump and fight^your way to each exit.", 37, "Seven stages, two heroes", 39, "Game over",
			40, "How to play", 41, "Controls",
			42, "Reach the exit at the far end of each stage.",
			43, "Walk into a low wall to climb onto it.",
			44, "Jump at a high wall to grab its edge, then press up to climb.",
			45, "Jump onto a ladder to hold it. Up and down climb it.",
			46, "Jump at a rope or a bar to hang on it.",
			47, "Press 5 to strike. Keep pressing to chain blows.",
			48, "Enemies show how much health they have left.",
			49, "Spikes and fire hurt you. A red border shows each hit.",
			50, "Stand at a lever and press 5 to pull it.",
			51, "Jump in front of a door to come out at its twin door.",
			52, "Pick up gems and bonus items for points.",
			53, "Touch a checkpoint to start there again after a fall.",
			54, "Your partner follows you and lends a hand.",
			55, "A fast finish earns a time bonus.",
			60, "4 and 6, or left and right: walk.",
			61, "2 or up: jump. 1 and 3: jump left or right.",
			62, "8 or down: let go, or climb down.",
			63, "5 or fire: strike, pull a lever, confirm.",
			64, "Left soft key: pause. Right soft key: skip a scene.",
			65, "Hold 2 at a wall, ladder or rope to climb.",
			66, "Open the online menu?", 67, "Enemies beaten", 68, "Retries", 69, "Bonus items", 70, "Time",
			72, "Total", 73, "Menu", 74, "Partner's turn", 75, "Hero's turn", 76, "Difficulty",
			77, "Erase saved data", 78, "Erase all progress?", 82, "Sound", 83, "Select", 85, "More games",
			86, "More games"),
		// Game replaces "X.X.X" with a space and the MIDlet-Version, so no space precedes it here.
		table(0, "Plain build^VersionX.X.X^^Every picture is a^flat box, the text^uses a stock font^and the tunes are^short placeholders."),
		table(0, "The gate", 1, "The walls", 2, "The ropes", 3, "The vaults", 4, "The bridge", 5, "The guard",
			6, "The keep",
			7, "The hero and the partner reach the outer gate. The way in lies past the ledge and up the ladder.",
			8, "Behind the gate rise the walls. A platform crosses the pit and a thrower keeps watch.",
			9, "Ropes and bars hang over the ropeway. Doors lead from one side to the other.",
			10, "In the vaults a gate blocks the way. A lever opens it.",
			11, "The bridge is down. A lever at the edge builds it again.",
			12, "The guard waits in the hall below the keep. Beat him to go on.",
			13, "The keeper holds the last hall. This is the end of the road."),
		table(0, "Hero and partner", 1, "The guard", 2, "The keeper"),
		table(0, "1 The gate is open. Where does the path go?", 1, "2 Over the ledge and up the ladder. I will follow.",
			2, "1 Then let us go.", 3, "2 This lever sets off a trap. Keep clear of it.", 4, "1 I will."),
		table(0, "1 The walls are high here.", 1, "2 Walk into a low wall and you climb it.",
			2, "3 Who goes there?", 3, "2 A thrower. Keep moving."),
		table(0, "1 How do we cross?", 1, "2 Jump for the ropes and the bar.", 2, "1 And the doors?",
			3, "2 Jump in front of one and you come out at the other."),
		table(0, "1 A gate blocks the vault.", 1, "2 The lever opens it.", 2, "1 I see it."),
		table(0, "1 The bridge is gone.", 1, "2 Pull the lever at the edge.", 2, "3 Turn back!", 3, "1 Not now."),
		table(0, "1 Someone is guarding the hall.", 1, "2 Strike fast and keep out of his reach.",
			2, "3 None pass the guard."),
		table(0, "1 This is the last hall.", 1, "2 The keeper is waiting.", 2, "3 You came far. No farther."),
	};

	/**
	 * The stages: 40 by 13 tiles, floor at rows 11 and 12 (objects standing on it have their feet
	 * at y 175), walls at columns 0 and 39.
	 */
	static final String[][] MAPS = {
		{
			"#......................................#",
			"#......................................#",
			"#......................................#",
			"#......................................#",
			"#......................................#",
			"#...................#####TT####........#",
			"#........................HH............#",
			"#........................HH............#",
			"#........................HH.....----...#",
			"#.........==.............HH............#",
			"#.........==.............HH............#",
			"########################################",
			"########################################",
		}, {
			"#......................................#",
			"#......................................#",
			"#......................................#",
			"#......................................#",
			"#..............................TT#######",
			"#..............................HH......#",
			"#..............................HH......#",
			"#..............................HH......#",
			"#.............===..............HH......#",
			"#.......=.....===..............HH......#",
			"#.......=.....===..............HH......#",
			"#######################...##############",
			"#######################^^^##############",
		}, {
			"#......................................#",
			"#......................................#",
			"#......................................#",
			"#......................................#",
			"#..........................######TT....#",
			"#................................HH....#",
			"#................................HH....#",
			"#................................HH....#",
			"#.....==.........................HH....#",
			"#.....==.........................HH....#",
			"#.....==.........................HH....#",
			"#############..........#################",
			"########################################",
		}, {
			"#......................................#",
			"#......................................#",
			"#......................................#",
			"#......................................#",
			"#......#####TT#####....................#",
			"#...........HH.........................#",
			"#...........HH.........----............#",
			"#...........HH.........................#",
			"#...........HH..................===....#",
			"#...........HH..................===....#",
			"#...........HH..................===....#",
			"########################################",
			"########################################",
		}, {
			"#......................................#",
			"#......................................#",
			"#......................................#",
			"#......................................#",
			"#.....................................##",
			"#.........................TT####......##",
			"#.........................HH...........#",
			"#.........................HH...........#",
			"#.........................HH...........#",
			"#.......==................HH...........#",
			"#.......==................HH...........#",
			"##############......####################",
			"##############~~~~~~####################",
		}, {
			"#......................................#",
			"#......................................#",
			"#......................................#",
			"#......................................#",
			"#...TT#####............................#",
			"#...HH.................................#",
			"#...HH.........................----....#",
			"#...HH.................................#",
			"#...HH.................................#",
			"#...HH........=........................#",
			"#...HH........=........................#",
			"########################################",
			"########################################",
		}, {
			"#......................................#",
			"#......................................#",
			"#......................................#",
			"#......................................#",
			"#..............................####TT..#",
			"#..................................HH..#",
			"#..................................HH..#",
			"#...........----...................HH..#",
			"#..................................HH..#",
			"#.......==.........................HH..#",
			"#.......==.........~~..............HH..#",
			"########################################",
			"########################################",
		},
	};

	/**
	 * Object records, as Sprite(short[]) and Sprite.handleLevelRecord read them: kind, id, x, y,
	 * data[4], start state, flags (1 faces left, 16 always updated), then the kind's own values.
	 */
	static final int[][][] OBJECTS = {
		{
			{0, 1, 40, 175, 0, 0, 0}, {2, 2, 64, 175, 0, 10, 0},
			{34, 10, 88, 128, 0, 18, 16, 0, 0, 900, -1, 0, 16, 48, -1},
			{3, 11, 136, 175, 0, 5, 0, -16, -48, 32, 48, -1, 2},
			{16, 12, 24, 175, 0, 0, 0}, {7, 13, 216, 160, 0, 2, 0},
			{14, 14, 280, 150, 0, 0, 0}, {14, 15, 440, 56, 0, 0, 0}, {33, 16, 320, 170, 0, 0, 0},
			{35, 17, 376, 79, 0, 21, 0, 0, 0, 0, 0, 3, -1, 4, 0},
			{26, 340, 472, 175, 0, 0, 0}, {25, 18, 552, 175, 0, 0, 0, 19, -1, -1, -1, -1, -1, -1, -1, -1},
			{19, 19, 584, 175, 1, 0, 0, 10, -1}, {36, 20, 288, 0, 0, 0, 0, 0, 0, 32, 208, 0, 0, 3, 0},
			{34, 21, 592, 128, 0, 4, 16, 0, 0, 0, -1, 0, 32, 48, -1}, {39, 22, 616, 175, 0, 0, 0},
		}, {
			{0, 1, 40, 175, 0, 0, 0}, {2, 2, 64, 175, 0, 10, 0},
			{34, 10, 88, 128, 0, 18, 16, 0, 0, 900, -1, 0, 16, 48, -1},
			{3, 11, 112, 175, 0, 5, 0, -16, -48, 32, 48, -1, 2}, {14, 12, 200, 100, 0, 0, 0},
			{15, 13, 168, 175, 0, 3, 16, 0, 0, 10, 0}, {33, 14, 296, 170, 0, 0, 0},
			{22, 15, 304, 128, 0, 1, 16, -40, 0, 80, 0, 1, 10}, {23, 16, 392, 176, 1, 0, 16, 40, 40},
			{35, 17, 456, 175, 0, 21, 0, 0, 0, 0, 0, 2, -1, 3, 0}, {18, 18, 520, 175, 0, 0, 0},
			{41, 19, 200, 175, 0, 0, 0}, {14, 20, 560, 56, 0, 0, 0},
			{34, 21, 592, 16, 0, 4, 16, 0, 0, 0, -1, 0, 32, 48, -1}, {39, 22, 608, 63, 0, 0, 0},
		}, {
			{0, 1, 40, 175, 0, 0, 0}, {2, 2, 64, 175, 0, 10, 0},
			{34, 10, 72, 128, 0, 18, 16, 0, 0, 900, -1, 0, 16, 48, -1},
			{3, 11, 136, 175, 0, 5, 0, -16, -48, 32, 48, -1, 2},
			{12, 12, 240, 16, 0, 0, 16, 0, -1}, {31, 13, 304, 64, 0, 6, 16, 0}, {8, 14, 440, 136, 0, 0, 0, 0, 0, -1, -1},
			{9, 15, 605, -15, 0, 3, 0}, {44, 16, 24, 175, 0, 0, 0, 0, -1},
			{42, 17, 408, 175, 1, 1, 0, 18}, {42, 18, 488, 63, 1, 1, 0, 17}, {14, 19, 272, 120, 0, 0, 0},
			{33, 20, 400, 170, 0, 0, 0}, {34, 21, 592, 128, 0, 4, 16, 0, 0, 0, -1, 0, 32, 48, -1},
			{39, 22, 616, 175, 0, 0, 0}, {35, 23, 384, 175, 0, 21, 0, 0, 0, 0, 0, 2, -1, 3, 0},
			{35, 24, 464, 63, 0, 28, 16, -8, -48, 16, 48, 0, 24, -1, 0}, {35, 25, 384, 100, 0, 30, 16, -8, -40, 16, 48, 0, 11, -1, 0},
		}, {
			{0, 1, 40, 175, 0, 0, 0}, {2, 2, 64, 175, 0, 10, 0},
			{34, 10, 88, 128, 0, 18, 16, 0, 0, 900, -1, 0, 16, 48, -1},
			{3, 11, 232, 175, 0, 5, 0, -16, -48, 32, 48, -1, 2}, {30, 12, 264, 175, 0, 0, 0},
			{49, 13, 312, 175, 0, 0, 0, 4, 0}, {46, 15, 232, 63, 0, 0, 0, 0, -1},
			{25, 16, 424, 175, 0, 0, 0, 17, -1, -1, -1, -1, -1, -1, -1, -1}, {48, 17, 464, 175, 0, 3, 16, 0, -1},
			{37, 18, 480, 64, 0, 0, 0, -32, 0, 64, 112, 0, -1}, {14, 19, 376, 80, 0, 0, 0}, {33, 20, 200, 170, 0, 0, 0},
			{34, 21, 592, 128, 0, 4, 16, 0, 0, 0, -1, 0, 32, 48, -1}, {39, 22, 616, 175, 0, 0, 0},
			{34, 23, 240, 175, 0, 16, 16, 0, 0, -1, -1, 0, 16, 48, 1}, {34, 24, 340, 120, 0, 16, 16, 0, 1, -1, -1, 0, 16, 48, 2},
		}, {
			{0, 1, 40, 175, 0, 0, 0}, {2, 2, 64, 175, 0, 10, 0},
			{34, 10, 88, 128, 0, 18, 16, 0, 0, 900, -1, 0, 16, 48, -1},
			{3, 11, 120, 175, 0, 5, 0, -16, -48, 32, 48, -1, 2},
			{25, 12, 192, 175, 0, 0, 0, 13, -1, -1, -1, -1, -1, -1, -1, -1},
			{27, 13, 216, 184, 0, 0, 0, 4, 14}, {16, 14, 216, 175, 0, 0, 0},
			{29, 15, 272, 192, 0, 5, 0}, {28, 16, 512, 175, 0, 0, 0, -1, 0},
			{35, 17, 360, 175, 0, 21, 0, 0, 0, 0, 0, 2, -1, 3, 0}, {14, 18, 440, 64, 0, 0, 0},
			{33, 19, 400, 170, 0, 0, 0}, {34, 20, 592, 128, 0, 4, 16, 0, 0, 0, -1, 0, 32, 48, -1},
			{39, 21, 616, 175, 0, 0, 0},
		}, {
			{0, 1, 120, 175, 0, 0, 0}, {2, 2, 144, 175, 0, 10, 0},
			{34, 10, 168, 128, 0, 18, 16, 0, 0, 900, -1, 0, 16, 48, -1},
			{3, 11, 72, 175, 0, 5, 0, -16, -48, 32, 48, -1, 2}, {14, 12, 120, 48, 0, 0, 0},
			{34, 13, 200, 128, 0, 18, 16, 0, 0, 901, -1, 0, 16, 48, -1},
			{38, 14, 440, 175, 0, 0, 16, -120, 240, -1, 0, 0, 0}, {19, 15, 24, 175, 1, 0, 0, 10, -1},
			{33, 16, 256, 170, 0, 0, 0}, {34, 17, 592, 128, 0, 4, 16, 0, 0, 0, -1, 0, 32, 48, -1},
			{39, 18, 616, 175, 0, 0, 0},
		}, {
			{0, 1, 40, 175, 0, 0, 0}, {2, 2, 64, 175, 0, 10, 0},
			{34, 10, 88, 128, 0, 18, 16, 0, 0, 900, -1, 0, 16, 48, -1},
			{3, 11, 136, 175, 0, 5, 0, -16, -48, 32, 48, -1, 2}, {14, 12, 216, 88, 0, 0, 0},
			{34, 13, 248, 128, 0, 18, 16, 0, 0, 901, -1, 0, 16, 48, -1},
			{50, 14, 448, 175, 0, 0, 17, 1, 0, -160, 0, 320}, {52, 15, 504, 63, 0, 0, 0},
			{33, 16, 224, 170, 0, 0, 0}, {34, 17, 528, 16, 0, 4, 16, 0, 0, 0, -1, 0, 32, 48, -1},
			{39, 18, 544, 63, 0, 0, 0},
		},
	};

	/**
	 * Each stage's scripts: id, then the dialogue op 105 takes (mode: 1 the two-line intro
	 * from table 3, else a conversation from the stage's table; first and last entry). Script
	 * 900 opens the stage's first conversation, 901 the intro before the stage's boss.
	 */
	static final int[][][] SCRIPTS = {
		{{900, 2, 0, 2}}, {{900, 2, 0, 1}}, {{900, 2, 0, 1}}, {{900, 2, 0, 2}}, {{900, 2, 0, 1}},
		{{900, 2, 0, 2}, {901, 1, 0, 1}}, {{900, 2, 0, 2}, {901, 1, 0, 2}},
	};

	/** /3 to /9: 0 objects, 1 tile ids, 2 their size, 4 and 7 tile frame layers with their sizes in 5 and 8, 6 and 9 flip bits, 10 scripts. */
	static byte[][] stage(int s) {
		String[] map = MAPS[s];
		int w = map[0].length(), h = map.length;
		byte[] ids = new byte[w * h], front = new byte[w * h], back = new byte[w * h];
		for (int y = 0; y < h; y++) {
			if (map[y].length() != w) {
				throw new IllegalStateException("stage " + s + " row " + y);
			}
			for (int x = 0; x < w; x++) {
				int t = TILE_CHARS.indexOf(map[y].charAt(x));
				ids[y * w + x] = (byte) (t < 0 ? 0 : TILE_IDS[t]);
				front[y * w + x] = (byte) (t < 0 ? 255 : t);
			}
		}
		Buf objects = new Buf();
		for (int[] r : OBJECTS[s]) {
			objects.b(r.length).s(r);
		}
		Buf scripts = new Buf().b(SCRIPTS[s].length);
		for (int[] sc : SCRIPTS[s]) {
			// id, one track, two skipped bytes; track kind 0 (no target), a skipped byte, one
			// command: at frame 1, one op, 105 (dialogue) with its three values.
			scripts.s(sc[0]).b(1, 0, 0).b(0, 0).s(1).s(1).b(1, 105).s(sc[1], sc[2], sc[3]);
		}
		byte[] size = new Buf().s(w, h).toByteArray(), flips = new byte[(w * h + 3) / 4];
		return new byte[][] {objects.toByteArray(), ids, size, {}, front, size, flips, back, size, flips,
			scripts.toByteArray()};
	}

	/** Six tunes as MIDI note numbers, eighth notes: menu, spare, result, stage, sound on, hit. */
	static final int[][] TUNES = {
		{60, 64, 67, 72, 67, 64, 60, 0}, {57, 60, 64, 60, 57, 0}, {60, 64, 67, 72, 72, 0},
		{48, 48, 55, 55, 53, 53, 52, 50, 48, 0}, {72, 79}, {84},
	};

	/** A format 0 MIDI file: tempo, a square-ish lead, the notes (0 is a rest), end of track. */
	static byte[] midi(int[] notes) {
		Buf track = new Buf().b(0, 0xff, 0x51, 3, 0x07, 0xa1, 0x20).b(0, 0xc0, 80);
		for (int n : notes) {
			track.b(0, 0x90, n, n == 0 ? 0 : 96).b(48, 0x80, n, 0);
		}
		byte[] t = track.b(0, 0xff, 0x2f, 0).toByteArray();
		Buf f = new Buf().all("MThd".getBytes()).b(0, 0, 0, 6, 0, 0, 0, 1, 0, 96).all("MTrk".getBytes());
		return f.b(t.length >> 24, t.length >> 16, t.length >> 8, t.length).all(t).toByteArray();
	}
}
