/*
 * Checks the data layer on Uni, MyFont and Game after one start of the MIDlet: the record store
 * used as a byte stack, text resources, line wrapping, glyph lookup and the spread of levels over
 * locations. Each test calls the static methods directly and compares their results with fixed
 * values.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the data: records, text files, the font's glyphs, levels over locations. */
public class DataRulesTest {
	@BeforeClass
	public static void startMidlet() {
		// Runs once for the class, so the fonts, Uni.uni and in.canvas used below exist before any
		// test.
		Phone.start();
	}

	@Test
	public void recordsAreAStackKeptAsOneRecord() {
		// A boolean takes one byte and each number two, so true, 300 and -2 fill the five bytes
		// exactly and a fourth value is refused.
		Uni.createRms(5);
		assertTrue(Uni.addToRms(Uni.getByteArr(true)));
		assertTrue(Uni.addToRms(Uni.getByteArr(300)));
		assertTrue(Uni.addToRms(Uni.getByteArr(-2)));
		assertFalse("full", Uni.addToRms(Uni.getByteArr(7)));
		assertTrue(Uni.saveRms("T"));
		assertTrue(Uni.loadRms("T", 5));
		// Reads pop from the end, so the order is -2, 300, then true; the argument is the value
		// returned once nothing is left.
		assertEquals("last in, first out", -2, Uni.getFromRms(0));
		assertEquals(300, Uni.getFromRms(0));
		assertTrue(Uni.getFromRms(false));
		assertEquals("empty: the default", 9, Uni.getFromRms(9));

		// Saving under the same name overwrites the earlier record, so a load with the new size of
		// 2 succeeds.
		Uni.createRms(2);
		Uni.addToRms(Uni.getByteArr(4));
		assertTrue(Uni.saveRms("T"));
		assertTrue("the new record replaces the old", Uni.loadRms("T", 2));
		assertEquals(4, Uni.getFromRms(0));
	}

	@Test
	public void aMissingRecordGivesTheDefaults() {
		// A failed load leaves Uni.rms null, which is what sends gameLoad to its defaults.
		assertFalse(Uni.loadRms("NONE", 5));
		assertNull(Uni.rms);
		Game.level = 5;
		in.canvas.gameLoad(Game.LOSA_CONT);
		assertEquals(1, Game.level);
		Game.vibro = false;
		Game.level = 5;
		// With no OPT record, vibration is switched on and the level reset to 1, and a record
		// holding that level is written.
		in.canvas.gameLoad(Game.LOSA_OPT);
		assertTrue(Game.vibro);
		assertEquals(1, Game.level);
		assertEquals("and writes them", 1, Phone.savedLevel("OPT"));
	}

	@Test
	public void readsTextFiles() {
		String[][] m = Uni.loadStringMatrix("/matrix.txt", -1);
		assertArrayEquals("fields split by =, an empty one null", new String[] {"a", "bc", null, "d"}, m[0]);
		assertArrayEquals("Cyrillic bytes", new String[] {"\u0410\u044F"}, m[1]);
		// Line breaks survive, other control bytes turn into spaces, and nothing after a zero byte
		// is read.
		assertEquals("control bytes become spaces; a zero byte ends it", "Title\r\nA B\u0410", Uni.uni.load_string("/string.txt"));
	}

	@Test
	public void sorterWrapsLinesToTheWidth() {
		MyFont f = Uni.fnt[0];
		// The width fits exactly "aaa bb", so "cc" moves to the next line; both "\r\n" and "\n"
		// break a line.
		assertArrayEquals(new String[] {"aaa bb", "cc", "d", "e"}, Uni.uni.sorter("aaa bb cc\r\nd\ne", f, f.stringWidth("aaa bb"), true));
		int w = f.stringWidth("abcd");
		// A word wider than the limit is split into pieces that each fit and that join back into
		// the word.
		String[] cut = Uni.uni.sorter("abcdefghij", f, w, true);
		assertTrue("a long word is cut", cut.length > 1);
		assertEquals("abcdefghij", String.join("", cut));
		for (String s : cut) assertTrue(s, f.stringWidth(s) <= w);
	}

	@Test
	public void glyphsFollowTheCharCode() {
		MyFont f = Uni.fnt[0];
		// The index is the code minus 32: '0' (48) gives 16 and 'A' (65) gives 33.
		assertEquals(0, f.get_cf(' '));
		assertEquals(16, f.get_cf('0'));
		assertEquals(33, f.get_cf('A'));
		assertEquals("lower case shares the upper case", 33, f.get_cf('a'));
		assertEquals("Unicode Cyrillic as its byte", f.get_cf(0xC0), f.get_cf(0x0410));
		assertEquals("past the table", 0, f.get_cf('~'));
		assertEquals("control chars", 0, f.get_cf('\n'));
		assertEquals("line breaks take no width", 0, f.charWidth('\r'));
		assertEquals("the three-argument font loads its glyphs", f.charWidth('A'), MyFont.getFont(0, 0, 0).charWidth('A'));
	}

	@Test
	public void levelsSpreadEvenlyOverLocations() {
		Game.setMaxLevel();
		Game.setMaxLocation();
		assertEquals(7, Game.maxLocation);
		// The 18 levels land 2 or 3 to a location across the 7 locations.
		assertArrayEquals(new int[] {0, 0, 0, 1, 1, 1, 2, 2, 3, 3, 3, 4, 4, 5, 5, 5, 6, 6}, Game.level_location);
	}
}
