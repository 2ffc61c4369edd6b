/*
 * One bank of art loaded from a resource entry: images, the palettes they are coloured with,
 * frames built from images, actions that play frames, and for the font bank the glyphs of its
 * characters. Everything is drawn through MIDP Graphics.
 *
 * Byte format of an entry, read by load. Every number is a little-endian signed short unless
 * told otherwise, and a list is a count followed by that many entries of a fixed number of
 * shorts.
 *   images    count; each image: width, height, then width * height bytes, each a colour index
 *             into the palette, row by row from the top left
 *   palettes  count, colours per palette; then every palette's colours as little-endian ints
 *             0xAARRGGBB (alpha 0 is clear)
 *   frames    count; each frame: a list of parts (image, x, y: where the image's top left
 *             stands from the frame's anchor) and a list of boxes (left, top, right, bottom
 *             from the anchor; box 0 is the body and box 1 the attack box, and a box the frame
 *             does not list reads as all zero)
 *   actions   count; each action: a list of steps (frame, duration in ticks; 0 holds the frame)
 *   font      glyph height (0 when the bank has no font), line height, then a byte count and
 *             that many bytes of UTF-8 text: its n-th character is drawn by image n, whose
 *             width is the character's advance
 * Flag 1 mirrors a drawing or a box across the anchor's x, and flag 2 across its y.
 *
 * Text: '^' ends a line, and wrapped text breaks at the last space that fits the width (a word
 * wider than the width is cut). drawText breaks only at '^'.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Animation {
	/**
	 * The frame caches, filled by the banks registered with them (registerCache) with images
	 * built on first use; each is sized by setCacheSize and reused round robin.
	 */
	static Image[][] frameCache = new Image[3][0];
	private static Animation[][] cacheOwner = new Animation[3][0];
	private static int[][] cacheKey = new int[3][0];
	private static int[] cacheNext = new int[3];
	/** Glyph height of the last font loaded. */
	static int fontHeight;
	/**
	 * The characters drawString draws, [textRangeStart, textRangeEnd), or the whole string while
	 * textRangeStart is -1.
	 */
	static int textRangeStart = -1;
	static int textRangeEnd = -1;
	private static int at;

	/** The palette draws use. */
	int palette;
	/** Images built by buildImages, [palette][image]. */
	Image[][] images;
	private byte[] data;
	private int[] imageWidth;
	private int[] imageHeight;
	private int[] imageOffset;
	private int[][] palettes;
	private int[][] parts;
	private int[][] boxes;
	private int[][] actions;
	private int lineHeight;
	private String characters;
	private int cache = -1;

	void load(byte[] bytes, int offset) throws Exception {
		data = bytes;
		at = offset;
		int n = next();
		imageWidth = new int[n];
		imageHeight = new int[n];
		imageOffset = new int[n];
		for (int i = 0; i < n; i++) {
			imageWidth[i] = next();
			imageHeight[i] = next();
			imageOffset[i] = at;
			at += imageWidth[i] * imageHeight[i];
		}
		palettes = new int[next()][next()];
		images = new Image[palettes.length][];
		for (int p = 0; p < palettes.length; p++) {
			for (int c = 0; c < palettes[p].length; c++) {
				palettes[p][c] = next() & 0xffff | next() << 16;
			}
		}
		parts = new int[n = next()][];
		boxes = new int[n][];
		for (int f = 0; f < n; f++) {
			parts[f] = list(3);
			boxes[f] = list(4);
		}
		actions = new int[n = next()][];
		for (int a = 0; a < n; a++) {
			actions[a] = list(2);
		}
		if ((n = next()) > 0) {
			fontHeight = n;
		}
		lineHeight = next();
		n = next();
		characters = new String(bytes, at, n, "UTF-8");
	}

	private int next() {
		return (short) (data[at++] & 255 | data[at++] << 8);
	}

	private int[] list(int size) {
		int[] values = new int[next() * size];
		for (int i = 0; i < values.length; i++) {
			values[i] = next();
		}
		return values;
	}

	/**
	 * Builds images first to last (-1: the last image) in the colours of palette pal, into
	 * images[into] (-1: images[pal]).
	 */
	void buildImages(int pal, int first, int last, int into) {
		if (into < 0) {
			into = pal;
		}
		if (images[into] == null) {
			images[into] = new Image[imageWidth.length];
		}
		for (int i = first; i <= (last < 0 ? imageWidth.length - 1 : last); i++) {
			images[into][i] = createImage(pal, i);
		}
	}

	/** Drops the image bytes; only images already built can be drawn afterwards. */
	void releaseData() {
		data = null;
	}

	void release() {
		releaseData();
		images = null;
	}

	private Image createImage(int pal, int i) {
		int[] argb = new int[imageWidth[i] * imageHeight[i]];
		for (int p = 0; p < argb.length; p++) {
			argb[p] = palettes[pal][data[imageOffset[i] + p] & 255];
		}
		return Image.createRGBImage(argb, imageWidth[i], imageHeight[i], true);
	}

	/** Image i in the current palette: built, cached, or made now (and cached if registered). */
	private Image image(int i) {
		if (images[palette] != null && images[palette][i] != null) {
			return images[palette][i];
		}
		int key = palette << 16 | i;
		Image[] slots = cache < 0 ? new Image[0] : frameCache[cache];
		for (int s = 0; s < slots.length; s++) {
			if (slots[s] != null && cacheOwner[cache][s] == this && cacheKey[cache][s] == key) {
				return slots[s];
			}
		}
		Image made = createImage(palette, i);
		if (slots.length > 0) {
			int s = cacheNext[cache] % slots.length;
			cacheNext[cache] = s + 1;
			slots[s] = made;
			cacheOwner[cache][s] = this;
			cacheKey[cache][s] = key;
		}
		return made;
	}

	void registerCache(int index) {
		cache = index;
	}

	static void setCacheSize(int index, int size) {
		frameCache[index] = new Image[size];
		cacheOwner[index] = new Animation[size];
		cacheKey[index] = new int[size];
	}

	static void clearCache(int index) {
		setCacheSize(index, frameCache[index].length);
	}

	/** Draws image i with its top left at (x, y), mirrored in place by flags. */
	void drawTileFrame(Graphics g, int i, int x, int y, int flags) {
		g.drawRegion(image(i), 0, 0, imageWidth[i], imageHeight[i], "\0\2\1\3".charAt(flags & 3), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws part p of frame f with the frame's anchor at (x - ox, y - oy). */
	void drawFrame(Graphics g, int f, int p, int x, int y, int flags, int ox, int oy) {
		int i = parts[f][3 * p];
		x -= ox;
		y -= oy;
		x = (flags & 1) != 0 ? x - pointX(f, p) - imageWidth[i] : x + pointX(f, p);
		y = (flags & 2) != 0 ? y - pointY(f, p) - imageHeight[i] : y + pointY(f, p);
		drawTileFrame(g, i, x, y, flags);
	}

	/** Draws frame f with its anchor at (x - ox, y - oy). */
	void drawFrame(Graphics g, int f, int x, int y, int flags, int ox, int oy) {
		for (int p = 0; p < frameCount(f); p++) {
			drawFrame(g, f, p, x, y, flags, ox, oy);
		}
	}

	/** Draws step n of action a with its anchor at (x - ox, y - oy). */
	void drawAnimFrame(Graphics g, int a, int n, int x, int y, int flags, int ox, int oy) {
		drawFrame(g, findFrame(a, n), x, y, flags, ox, oy);
	}

	/** Draws the first frame of action a. */
	void drawAction(Graphics g, int a, int x, int y, int flags) {
		drawAnimFrame(g, a, 0, x, y, flags, 0, 0);
	}

	/** Draws frame i, or image i with its top left at (x - ox, y - oy) when frame is false. */
	void draw(Graphics g, int i, boolean frame, int x, int y, int flags, int ox, int oy) {
		if (frame) {
			drawFrame(g, i, x, y, flags, ox, oy);
		} else {
			drawTileFrame(g, i, x - ox, y - oy, flags);
		}
	}

	/** The number of parts of frame f, that is of its points. */
	int frameCount(int f) {
		return parts[f].length / 3;
	}

	/** Where part p of frame f stands from the anchor, unmirrored. */
	int pointX(int f, int p) {
		return parts[f][3 * p + 1];
	}

	int pointY(int f, int p) {
		return parts[f][3 * p + 2];
	}

	/** The frame of step n of action a. */
	int findFrame(int a, int n) {
		return actions[a][2 * n];
	}

	int getFrameCount(int a) {
		return actions[a].length / 2;
	}

	/** Ticks step n of action a lasts; 0 holds it. */
	int frameDuration(int a, int n) {
		return actions[a][2 * n + 1];
	}

	/** Ticks one play of action a lasts. */
	int getDuration(int a) {
		int ticks = 0;
		for (int n = 0; n < getFrameCount(a); n++) {
			ticks += frameDuration(a, n);
		}
		return ticks;
	}

	/**
	 * Writes box b of frame f into rect as {left, top, right, bottom}, mirrored by flags, with
	 * the anchor at (x, y).
	 */
	void getFrameRect(int[] rect, int f, int b, int flags, int x, int y) {
		for (int k = 0; k < 4; k++) {
			// A mirrored axis takes the opposite edge, negated: left becomes -right.
			boolean mirror = (flags >> (k & 1) & 1) != 0;
			int v = 4 * b < boxes[f].length ? boxes[f][4 * b + (mirror ? k ^ 2 : k)] : 0;
			rect[k] = (mirror ? -v : v) + ((k & 1) == 0 ? x : y);
		}
	}

	void getAnimRect(int[] rect, int a, int n, int b, int flags, int x, int y) {
		getFrameRect(rect, findFrame(a, n), b, flags, x, y);
	}

	/** Box 0 of the first frame of action a, as drawAction draws it. */
	void getActionRect(int[] rect, int a, int flags) {
		getAnimRect(rect, a, 0, 0, flags, 0, 0);
	}

	static void setTextRange(int start, int end) {
		textRangeStart = start;
		textRangeEnd = end;
	}

	int getLineHeight() {
		return lineHeight;
	}

	/**
	 * Breaks text into lines at most width pixels wide: {count, start, end, start, end...},
	 * each line being text[start, end).
	 */
	private int[] wrap(String text, int width) {
		int length = text.length();
		int[] lines = new int[2 * length + 3];
		int start = 0;
		do {
			int end = start;
			int space = -1;
			for (int w = 0; end < length && text.charAt(end) != '^'; end++) {
				char c = text.charAt(end);
				if (c == ' ') {
					space = end;
				}
				if ((w += advance(c)) > width) {
					end = space >= 0 ? space : Math.max(end, start + 1);
					break;
				}
			}
			lines[2 * ++lines[0] - 1] = start;
			lines[2 * lines[0]] = end;
			// The space or '^' a line breaks at is dropped.
			start = end < length && (text.charAt(end) == ' ' || text.charAt(end) == '^') ? end + 1 : end;
		} while (start < length);
		return lines;
	}

	private int advance(char c) {
		int i = characters.indexOf(c);
		return i < 0 ? 0 : imageWidth[i];
	}

	int countLines(String text, int width) {
		return wrap(text, width)[0];
	}

	int getTextHeight(String text, int width) {
		return countLines(text, width) * lineHeight;
	}

	/** The number of characters from the start of line first to the end of its count lines. */
	int getPageLength(String text, int width, int first, int count) {
		int[] lines = wrap(text, width);
		int last = Math.min(first + count, lines[0]);
		return last > first ? lines[2 * last] - lines[2 * first + 1] : 0;
	}

	private static int top(int y, int anchor, int height) {
		return (anchor & Graphics.VCENTER) != 0 ? y - height / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - height : y;
	}

	/** Draws text[start, end) on one line, anchored by its width and the y given. */
	private void drawLine(Graphics g, String text, int start, int end, int x, int y, int anchor) {
		int width = 0;
		for (int i = start; i < end; i++) {
			width += advance(text.charAt(i));
		}
		x -= (anchor & Graphics.RIGHT) != 0 ? width : (anchor & Graphics.HCENTER) != 0 ? width / 2 : 0;
		for (; start < end; start++) {
			int i = characters.indexOf(text.charAt(start));
			if (i >= 0) {
				drawTileFrame(g, i, x, y, 0);
				x += imageWidth[i];
			}
		}
	}

	/** Draws text, or its text range while one is set, on one line. */
	void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawLine(g, text, textRangeStart < 0 ? 0 : textRangeStart, textRangeStart < 0 ? text.length() : textRangeEnd, x, top(y, anchor, fontHeight), anchor);
	}

	/**
	 * Draws text wrapped at width from line first, count lines (0: all), as one block anchored at
	 * (x, y); only the page's first limit characters (0: all) show.
	 */
	void drawStringRange(Graphics g, String text, int x, int y, int width, int first, int count, int anchor, int limit) {
		int[] lines = wrap(text, width);
		int last = count > 0 ? Math.min(first + count, lines[0]) : lines[0];
		int stop = limit > 0 ? lines[2 * first + 1] + limit : text.length();
		y = top(y, anchor, (last - first) * lineHeight);
		for (int n = first; n < last; n++, y += lineHeight) {
			drawLine(g, text, lines[2 * n + 1], Math.min(lines[2 * n + 2], stop), x, y, anchor);
		}
	}

	void drawTextPage(Graphics g, String text, int x, int y, int width, int first, int count, int limit, int anchor) {
		drawStringRange(g, text, x, y, width, first, count, anchor, limit);
	}

	void drawTextWrapped(Graphics g, String text, int x, int y, int width, int anchor) {
		drawStringRange(g, text, x, y, width, 0, 0, anchor, 0);
	}

	void drawText(Graphics g, String text, int x, int y, int anchor) {
		drawStringRange(g, text, x, y, Integer.MAX_VALUE, 0, 0, anchor, 0);
	}
}
