/*
 * Tests Game's play logic directly, with no keys. Each test builds a tile map, traces its lines,
 * places objects, then calls moveObj, selectCursor, shiftObj, analizObj or mathTime. The @Before
 * method resets level 1, the score, the selection and explosions, and reloads the objects.
 * Positions are 8.8 fixed point; cells are 16 px, and line points sit at cell centres, 16 * i + 8.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The rules of play on Game's own statics: tracing lines, running, pushing, picking, merging, the countdown. */
public class PlayRulesTest {
	/**
	 * Columns 1 and 2 hold vertical lines, and row 2 holds a horizontal line that they cross.
	 */
	static final int[][] SIDE_BY_SIDE = {
		{0, 1, 1, 0, 0},
		{0, 1, 1, 0, 0},
		{5, 5, 5, 5, 5},
		{0, 1, 1, 0, 0}};

	/** Loads a map given as rows of tiles and traces its lines. */
	static void map(int[][] rows) {
		Game.mapH = rows.length;
		Game.mapW = rows[0].length;
		// The map is indexed [x][y], so the rows, given [y][x], are transposed.
		Game.map = new int[Game.mapW][Game.mapH];
		for (int y = 0; y < Game.mapH; y++)
			for (int x = 0; x < Game.mapW; x++) Game.map[x][y] = rows[y][x];
		Game.loadLines();
	}

	static int[][] points(int... xy) {
		int[][] p = new int[xy.length / 2][];
		for (int i = 0; i < p.length; i++) p[i] = new int[] {xy[2 * i], xy[2 * i + 1]};
		return p;
	}

	/** Puts object i on a line's point. */
	static int[] put(int i, int track, int point, int direct) {
		int[] o = Game.obj[i];
		o[Game.O_ETAP] = 1;
		o[Game.O_TRACK] = track;
		o[Game.O_POINT] = point;
		o[Game.O_DIRECT] = direct;
		o[Game.O_X] = Game.LINE[track][point][0] << 8;
		o[Game.O_Y] = Game.LINE[track][point][1] << 8;
		o[Game.O_SPEED] = 512;
		o[Game.O_SIZE] = 1;
		return o;
	}

	@Before
	public void level1() {
		Game.level = 1;
		Game.point = 0;
		Game.bSelect = false;
		Game.explosion = null;
		// Rebuilds the object table for level 1, so no object is left over from another test.
		Game.loadObj();
	}

	@Test
	public void tracesStraightLinesThatCross() {
		map(SIDE_BY_SIDE);
		// Columns 1 and 2 give vertical lines at x 24 and 40, and row 2 gives a line at y 40. Each
		// line adds one point beyond each edge: four rows run from -8 to 72.
		assertEquals(3, Game.A_LINE);
		assertArrayEquals("from half a cell above the map to half a cell below",
				points(24, -8, 24, 8, 24, 24, 24, 40, 24, 56, 24, 72), Game.LINE[0]);
		assertArrayEquals(points(-8, 40, 8, 40, 24, 40, 40, 40, 56, 40, 72, 40, 88, 40), Game.LINE[2]);
	}

	@Test
	public void tracesLinesThatTurnOnCornerTiles() {
		// From the traces, tile 13 joins its right and top sides and tile 21 joins its bottom and
		// left sides.
		map(new int[][] {
			{0, 0, 0, 0, 0},
			{5, 5, 5, 5, 21},
			{0, 0, 0, 0, 1},
			{0, 0, 0, 0, 13}});
		assertEquals(1, Game.A_LINE);
		assertArrayEquals("enters the bottom-right cell from the right, up, then left",
				points(88, 56, 72, 56, 72, 40, 72, 24, 56, 24, 40, 24, 24, 24, 8, 24, -8, 24), Game.LINE[0]);
		map(new int[][] {
			{1, 1, 1, 1, 0},
			{1, 1, 1, 1, 0},
			{1, 1, 1, 1, 0},
			{1, 1, 1, 1, 21}});
		assertEquals(5, Game.A_LINE);
		assertArrayEquals("enters the bottom-right cell from below, then left",
				points(72, 72, 72, 56, 56, 56, 40, 56, 24, 56, 8, 56, -8, 56), Game.LINE[4]);
	}

	@Test
	public void runsAlongItsLineAndWrapsAtTheEnds() {
		map(SIDE_BY_SIDE);
		int[] o = put(0, 2, 1, 1);
		// A speed of 512 is 2 px, so the object moves from x 8 to 10, and horizontal motion sets
		// O_AXES to 0.
		Game.moveObj(0, 2, 1, 512);
		assertEquals(10 << 8, o[Game.O_X]);
		assertEquals(0, o[Game.O_AXES]);
		// At x 23, one pixel short of point 2, the 2 px move passes x 24 and carries on toward
		// point 3.
		o[Game.O_X] = 23 << 8;
		Game.moveObj(0, 2, 1, 512);
		assertEquals("passes the point with the rest of its speed", 2, o[Game.O_POINT]);
		assertTrue(o[Game.O_X] > 24 << 8);
		// Point 6 at x 88 is the last one, so a forward move wraps to point 0 at -8; direct -1
		// from point 0 wraps back to 88.
		put(0, 2, 6, 1);
		Game.moveObj(0, 2, 6, 512);
		assertEquals("past the last point: the first", 0, o[Game.O_POINT]);
		assertEquals(-8 << 8, o[Game.O_X]);
		o[Game.O_DIRECT] = -1;
		Game.moveObj(0, 2, 0, 512);
		assertEquals("back past the first: the last", 6, o[Game.O_POINT]);
		assertEquals(88 << 8, o[Game.O_X]);
		put(0, 0, 1, 1);
		Game.moveObj(0, 0, 1, 512);
		assertEquals("vertical", 1, o[Game.O_AXES]);
		assertEquals(10 << 8, o[Game.O_Y]);
	}

	@Test
	public void picksTheObjectUnderTheCursorAndPushesItAcrossItsMotion() {
		map(SIDE_BY_SIDE);
		int[] o = put(7, 0, 2, 1);
		o[Game.O_AXES] = 1;
		Game.cursorX = 24 + 20;
		Game.cursorY = 24;
		Game.selectCursor();
		assertFalse("too far", Game.bSelect);
		Game.cursorX = 24 + 6;
		Game.selectCursor();
		assertTrue(Game.bSelect);
		assertEquals(7, Game.cursorSelectIndex);
		Game.selectCursor();
		assertFalse("a second press lets go", Game.bSelect);

		Game.selectCursor();
		Game.shiftObj(0, 1);
		assertTrue("not along its motion", Game.bSelect);
		Game.shiftObj(-1, 0);
		assertTrue("no line that way", Game.bSelect);
		assertEquals(0, o[Game.O_TRACK]);
		Game.shiftObj(1, 0);
		assertFalse(Game.bSelect);
		assertEquals("the next line", 1, o[Game.O_TRACK]);
		assertEquals(2, o[Game.O_POINT]);
		assertEquals(Game.ET_MOVE, o[Game.O_ETAP]);
		assertEquals(40 << 8, o[Game.O_X]);
		assertEquals("glides from where it was", -16 << 8, o[Game.O_DX]);
	}

	@Test
	public void objectsOfOneColourThatMeetMergeAndScoreAtTheLevelSize() {
		// All three objects are size 1 on one row. Merging a and b gives size 2 at the midpoint,
		// 105, with type 0 and no score. Adding c makes size 3, the size for level 1, which
		// scores, removes a, and records type 1 in explosion slot 1.
		int[] a = Game.obj[0], b = Game.obj[1], c = Game.obj[2];
		for (int[] o : new int[][] {a, b, c}) {
			o[Game.O_ETAP] = 1;
			o[Game.O_SIZE] = 1;
			o[Game.O_Y] = 100 << 8;
		}
		a[Game.O_X] = 100 << 8;
		b[Game.O_X] = 110 << 8;
		c[Game.O_X] = 105 << 8;
		Game.analizObj(0, 1);
		assertEquals(2, a[Game.O_SIZE]);
		assertEquals("half way", 105 << 8, a[Game.O_X]);
		assertEquals("the other is gone", 0, b[Game.O_ETAP]);
		assertEquals(0, Game.point);
		assertEquals(0, Game.explosion[0][Game.EXP_TYPE]);
		Game.analizObj(0, 2);
		assertEquals("size 3 on level 1 scores", 1, Game.point);
		assertEquals(0, a[Game.O_ETAP]);
		assertEquals(1, Game.explosion[1][Game.EXP_TYPE]);
	}

	@Test
	public void farOrBonusObjectsDoNotMerge() {
		int[] a = Game.obj[0], b = Game.obj[1];
		a[Game.O_SIZE] = b[Game.O_SIZE] = 1;
		// Half the object size apart is already too far to merge; at the same spot, two bonus
		// colours do not merge either.
		b[Game.O_X] = (Game.OBJ_SIZE >> 1) << 8;
		Game.analizObj(0, 1);
		assertEquals("half the object size apart", 1, a[Game.O_SIZE]);
		b[Game.O_X] = 0;
		a[Game.O_COLOR] = b[Game.O_COLOR] = Game.BONUS_SHIFT;
		Game.analizObj(0, 1);
		assertEquals("bonuses", 1, a[Game.O_SIZE]);
	}

	@Test
	public void countsDownAfterGetReadyAndLosesAtZero() throws Exception {
		// Times show as mm:ss: 125000 ms is 02:05, and 3661000 ms, 1 h 1 min 1 s, shows 01:01.
		assertEquals("02:05", Game.getTime(125000));
		assertEquals("hours are dropped", "01:01", Game.getTime(3661000));
		Field frame = Game.class.getDeclaredField("timeSleep");
		frame.setAccessible(true);
		// Each mathTime call removes timeSleep, set here to 93 ms, once the banner has passed.
		frame.setLong(null, 93);
		Game.GAME = 0;
		Game.timeGame = 1000;
		Game.tGetReady = System.currentTimeMillis();
		// During the banner the time holds at 1000, which still shows as 00:01.
		Game.mathTime();
		assertEquals("paused while getting ready", 1000, Game.timeGame);
		assertEquals("00:01", Game.sTimeGame);
		Game.tGetReady -= 3000;
		// With the banner 3 s in the past, 1000 - 93 = 907.
		Game.mathTime();
		assertEquals(907, Game.timeGame);
		Game.timeGame = 50;
		// 50 - 93 stops at 0, and GAME becomes 2, the lost state.
		Game.mathTime();
		assertEquals(0, Game.timeGame);
		assertEquals("lost", 2, Game.GAME);
	}
}
