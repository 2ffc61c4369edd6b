/*
 * Tests Animation by writing bank bytes by hand into out in the layout load reads, loading them,
 * then checking wrapping, page lengths, mirrored drawing, boxes and durations. A MicroEmulator
 * device is installed once before any test, and JUnit makes a new instance per test, so each test
 * starts with an empty out.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class AnimationTest {
	private static final int RED = 0xffff0000;

	/** MicroEmulator's images need a device, as the Headless launcher sets one up. */
	@BeforeClass
	public static void device() {
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent component = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		J2SEDevice device = new J2SEDevice();
		device.init(context);
		// Installs the device globally, where MicroEmulator's Image and Graphics calls look it up.
		DeviceFactory.setDevice(device);
	}

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * Low byte first; ByteArrayOutputStream.write keeps only the low 8 bits, so -3 goes out as
	 * 0xfd, 0xff, which next() reads back as a signed short.
	 */
	private void shorts(int... values) {
		for (int v : values) {
			out.write(v);
			out.write(v >> 8);
		}
	}

	/**
	 * Low half, then high half, matching load's next() & 0xffff | next() << 16.
	 */
	private void argb(int colour) {
		shorts(colour, colour >> 16);
	}

	/** Glyphs 'a' 5 wide, 'b' 5 wide, ' ' 3 wide, all 2 high; line height 4. */
	private Animation font() throws Exception {
		// Every glyph's pixels are zero bytes, so each one is colour index 0, the clear colour
		// written next.
		int[] widths = {5, 5, 3};
		shorts(3);
		for (int w : widths) {
			shorts(w, 2);
			out.write(new byte[w * 2], 0, w * 2);
		}
		shorts(1, 2);
		argb(0);
		argb(RED);
		// No frames, no actions, glyph height 2, line height 4, then 3 text bytes whose order maps
		// 'a', 'b' and ' ' to images 0, 1 and 2.
		shorts(0, 0, 2, 4, 3);
		out.write('a');
		out.write('b');
		out.write(' ');
		Animation font = new Animation();
		font.load(out.toByteArray(), 0);
		return font;
	}

	@Test
	public void wrapsAtTheLastSpaceThatFits() throws Exception {
		Animation font = font();
		// "aa bb" is 23 pixels wide and "aa bb aa" 36.
		assertEquals(2, font.countLines("aa bb aa", 25));
		assertEquals(1, font.countLines("aa bb aa", 36));
		assertEquals(2, font.countLines("aa^bb", 100));
		// A word wider than the line is cut where it overflows.
		assertEquals(3, font.countLines("aaaaaa", 12));
		// Widths reach 15 at the third 'a', over 12, so each line holds two: 3 lines times line
		// height 4.
		assertEquals(12, font.getTextHeight("aaaaaa", 12));
	}

	@Test
	public void pageLengthCountsTheCharactersOfItsLines() throws Exception {
		Animation font = font();
		// Lines "aa bb" [0, 5), "aa" [6, 8) and "b" [9, 10).
		String text = "aa bb aa^b";
		assertEquals(8, font.getPageLength(text, 25, 0, 2));
		assertEquals(4, font.getPageLength(text, 25, 1, 4));
		assertEquals(0, font.getPageLength(text, 25, 3, 4));
	}

	@Test
	public void bankDrawsAFrameMirroredAndGivesItsBoxes() throws Exception {
		// One 2x2 image of colour 1, frame 0 placing it at the anchor with a body box, action 0
		// showing frame 0 for 3 ticks.
		shorts(1, 2, 2);
		out.write(new byte[] {1, 1, 1, 1}, 0, 4);
		shorts(1, 2);
		argb(0);
		argb(RED);
		// One frame: one part (image 0 at the anchor) and one box (left -3, top -4, right 1,
		// bottom 0).
		shorts(1, 1, 0, 0, 0, 1, -3, -4, 1, 0);
		shorts(1, 1, 0, 3);
		// No font: glyph height 0, line height 0, no text bytes.
		shorts(0, 0, 0);
		Animation bank = new Animation();
		bank.load(out.toByteArray(), 0);
		bank.registerCache(0);
		Animation.setCacheSize(0, 1);

		Image image = Image.createImage(8, 8);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 8, 8);
		// The anchor lands at (x - ox, y - oy) = (4, 4); mirrored, the image sits left of it.
		bank.drawAnimFrame(g, 0, 0, 5, 6, 0, 1, 2);
		// Mirrored on x, the part's left is 4 - 0 - 2 = 2, so it covers columns 2 and 3.
		bank.drawAnimFrame(g, 0, 0, 4, 1, 1, 0, 0);
		int[] row = new int[8];
		image.getRGB(row, 0, 8, 0, 4, 8, 1);
		// ORing in full alpha compares only the colour, so this checks the pixel kept the black
		// fill.
		assertEquals(0xff000000, row[3] | 0xff000000);
		assertEquals(RED, row[4]);
		assertEquals(RED, row[5]);
		image.getRGB(row, 0, 8, 0, 1, 8, 1);
		assertEquals(RED, row[2]);
		assertEquals(RED, row[3]);
		assertEquals(0xff000000, row[4] | 0xff000000);

		int[] rect = new int[4];
		// Mirrored: left = -right + 10 = 9, right = -left + 10 = 13; y is unchanged.
		bank.getAnimRect(rect, 0, 0, 0, 1, 10, 20);
		assertArrayEquals(new int[] {9, 16, 13, 20}, rect);
		bank.getAnimRect(rect, 0, 0, 1, 0, 10, 20);
		assertArrayEquals(new int[] {10, 20, 10, 20}, rect);
		assertEquals(3, bank.getDuration(0));
	}
}
