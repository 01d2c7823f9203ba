/*
 * Plays through the game's jobs in one MIDlet run, driven by keys through Phone. The name prefixes
 * a_ to m_ fix the order, and each test starts where the previous one stopped, usually at the main
 * menu. State carries between tests: k_continue expects the CONT level that f_selectLevel left
 * behind, and m_exit must come last because it destroys the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game's jobs, one test each, in one run of the MIDlet and in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	// main menu items
	static final int PLAY = 0, CONTINUE = 1, SELECT_LEVEL = 2, OPTIONS = 3, HELP = 4, ABOUT = 5, EXIT = 6;

	@BeforeClass
	public static void startMidlet() {
		Phone.start();
	}

	@Test
	public void a_start() {
		// On the press-any-key screen, '1' is ignored; only '5' or FIRE moves on.
		Phone.key('1');
		assertEquals("only 5 or fire leaves", Game.I_PRESS_ANY_KEY, Game.paintItem);
		Phone.key('5');
		// activateSound is private, so it is read by reflection; SOFT_KEY1 answers yes.
		Phone.see("sound question", () -> (Boolean) Phone.field("activateSound"));
		Phone.key(Game.SOFT_KEY1);
		Phone.see("main menu", Phone::inMainMenu);
		assertTrue(Game.sound);
		Phone.see("menu music", () -> Phone.started(Game.kvo_zv));
	}

	@Test
	public void b_mainMenu() {
		// '8' steps down like DOWN and '2' steps up like UP, so the trace is 0, 1, 2, then 1, 0,
		// then UP wraps 0 to 6 and '6' wraps 6 back to 0.
		Phone.key(Game.DOWN);
		Phone.key('8');
		assertEquals(SELECT_LEVEL, Uni.vmItem);
		Phone.key(Game.UP);
		Phone.key('2');
		Phone.key(Game.UP);
		assertEquals("wraps to the last", EXIT, Uni.vmItem);
		Phone.key('6');
		assertEquals("wraps to the first", PLAY, Uni.vmItem);
		Phone.key('5');
		Phone.see("play submenu", () -> Uni.vmIndex == 1);
		Phone.key(Game.SOFT_KEY2);
		Phone.see("main menu", () -> Uni.vmIndex == 0);
		// '#' in the main menu opens the exit question, and '0' backs out of it.
		Phone.key('#');
		Phone.see("exit question", () -> Uni.vmIndex == 16);
		Phone.key('0');
		Phone.see("main menu", () -> Uni.vmIndex == 0);
	}

	@Test
	public void c_help() {
		Phone.choose(HELP);
		Phone.see("help list", () -> Game.paintItem == Game.I_LIST);
		assertEquals("Help", Uni.listStr[0]);
		// Raw press and release are used instead of Phone.key so the key stays held while the
		// scroll is observed.
		int top = Uni.listTextOffsetY;
		in.canvas.keyPressed(Game.DOWN);
		Phone.see("scrolls down", () -> Uni.listTextOffsetY > top);
		in.canvas.keyReleased(Game.DOWN);
		int low = Uni.listTextOffsetY;
		in.canvas.keyPressed('2');
		Phone.see("scrolls up", () -> Uni.listTextOffsetY < low);
		in.canvas.keyReleased('2');
		Phone.key(Game.FIRE);
		Phone.see("main menu", Phone::inMainMenu);
	}

	/**
	 * Opens About, then sends '#' and a code key as a sequence: '2' toggles the full level list
	 * and '7' sets debug; '5' returns to the menu.
	 */
	static void about(char code) {
		Phone.choose(ABOUT);
		Phone.see("about list, centred", () -> Game.paintItem == Game.I_LIST && Game.bAbout);
		assertEquals("About", Uni.listStr[0]);
		Phone.key('#');
		Phone.key(code);
		Phone.key('5');
		Phone.see("main menu", Phone::inMainMenu);
	}

	@Test
	public void d_about() {
		// The level menu's entry count; with the full list off it is 2, the unlocked level plus
		// back.
		int allLevels = Uni.vm[3][2];
		about('2');
		assertEquals("all-levels list off: the unlocked level and back", 2, Uni.vm[3][2]);
		about('2');
		assertEquals(allLevels, Uni.vm[3][2]);
		about('7');
		assertTrue(Game.debug);
		// Cleared so the later tests run without debug.
		Game.debug = false;
	}

	@Test
	public void e_options() {
		Phone.choose(OPTIONS);
		Phone.see("options", () -> Uni.vmIndex == 2);
		Phone.choose(0);
		Phone.see("sound off", () -> !Game.sound);
		Phone.key(Game.FIRE);
		Phone.see("sound on", () -> Game.sound);
		boolean vibro = Game.vibro;
		Phone.choose(1);
		// Byte 0 of OPT holds vibration as 0 or 1, rewritten on each toggle.
		Phone.see("vibration toggled, OPT saved", () -> Game.vibro != vibro && Phone.saved("OPT", 0) == (vibro ? 0 : 1));
		Phone.key(Game.FIRE);
		Phone.see("toggled back, OPT saved", () -> Game.vibro == vibro && Phone.saved("OPT", 0) == (vibro ? 1 : 0));
		Phone.key(Game.SOFT_KEY2);
		Phone.see("main menu", () -> Uni.vmIndex == 0);
	}

	/** In-game menu, main menu. */
	static void leave() {
		Phone.console();
		Phone.choose(3);
		Phone.see("main menu", Phone::inMainMenu);
	}

	@Test
	public void f_selectLevel() {
		Phone.choose(SELECT_LEVEL);
		Phone.see("level list", () -> Uni.vmIndex == 3);
		// One entry for each level plus back.
		assertEquals("an entry a level, then back", (int) (Integer) Phone.field("maxLevel") + 1, Uni.vm[3][2]);
		assertEquals("Level 1", -1, Uni.vmStringIndex((byte) 0));
		// The eighth entry, index 7, is level 8, so its location is level_location[7].
		Phone.choose(7);
		Phone.see("level 8", () -> Phone.inGame() && Game.level == 8);
		assertEquals(Game.level_location[7], Game.location);
		// 04:50 is 290 s, against 270 s for level 7.
		Phone.see("its time, 20 s more than level 7's", () -> "04:50".equals(Game.sTimeGame));
		leave();
	}

	@Test
	public void g_newGame() {
		Phone.choose(PLAY);
		Phone.see("play submenu", () -> Uni.vmIndex == 1);
		Phone.choose(0);
		Phone.see("loader with its bar", () -> Game.paintItem == Game.I_LOADER && Uni.ldrPaint > 0);
		Phone.see("level 1", () -> Phone.inGame() && Game.level == 1);
		// The get-ready banner starts when the level does and lasts about 2 s, which is why
		// Phone.playing waits past 2100 ms.
		assertTrue("get-ready banner", System.currentTimeMillis() - Game.tGetReady <= 2000);
		Phone.see("HUD countdown", () -> "02:30".equals(Game.sTimeGame));
		Phone.see("level start sound", () -> Phone.started(0));
		Phone.playing();
		Phone.see("counts down", () -> Game.timeGame < Game.level_time[0]);
	}

	/** An object running on a line, away from its ends; -1 if none. */
	static int running() {
		// O_ETAP 1 means running. Points above 1 and below length minus 3 keep the object away
		// from the ends, where it wraps.
		for (int i = 0; i < Game.obj_MAX; i++) {
			int[] o = Game.obj[i];
			if (o[Game.O_ETAP] == 1 && o[Game.O_POINT] > 1 && o[Game.O_POINT] < Game.LINE[o[Game.O_TRACK]].length - 3) return i;
		}
		return -1;
	}

	@Test
	public void h_play() {
		Phone.playing();
		int x = Game.cursorX, y = Game.cursorY;
		Phone.key(Game.RIGHT);
		Phone.see("cursor right", () -> Game.cursorX > x);
		Phone.key('2');
		Phone.see("cursor up", () -> Game.cursorY < y);
		Phone.see("the person comes up", () -> Game.person != null);
		Phone.see("thrown onto a line", () -> running() >= 0);
		int[] o = Game.obj[running()];
		int ox = o[Game.O_X], oy = o[Game.O_Y];
		Phone.see("runs along it", () -> o[Game.O_X] != ox || o[Game.O_Y] != oy);

		// Up to 30 tries: put the cursor on a runner, converting 8.8 fixed point to pixels with >>
		// 8, then press FIRE and allow 300 ms for the pick.
		for (int t = 0; t < 30 && !Game.bSelect; t++) {
			int r = running();
			if (r >= 0) {
				Game.cursorX = Game.obj[r][Game.O_X] >> 8;
				Game.cursorY = Game.obj[r][Game.O_Y] >> 8;
			}
			Phone.key(Game.FIRE);
			Phone.until(() -> Game.bSelect, 300);
		}
		assertTrue("picked", Game.bSelect);
		int[] p = Game.obj[Game.cursorSelectIndex];
		int track = p[Game.O_TRACK];
		// O_AXES 1 is vertical motion, so the object is pushed across its motion toward the middle
		// of the map, where another line is more likely.
		Phone.key(p[Game.O_AXES] == 1 ? (p[Game.O_X] >> 8 < Game.mapWp / 2 ? Game.RIGHT : Game.LEFT)
				: (p[Game.O_Y] >> 8 < Game.mapHp / 2 ? Game.DOWN : Game.UP));
		Phone.see("pushed to the next line", () -> !Game.bSelect && p[Game.O_TRACK] != track);
		Phone.see("glides onto it", () -> p[Game.O_ETAP] == 1);

		int points = Game.point;
		int[] at = Game.LINE[0][2];
		for (int i = 298; i < 300; i++) {
			int[] m = Game.obj[i];
			m[Game.O_X] = at[0] << 8;
			m[Game.O_Y] = at[1] << 8;
			m[Game.O_TRACK] = 0;
			m[Game.O_POINT] = 2;
			m[Game.O_DIRECT] = 1;
			m[Game.O_SPEED] = 500;
			m[Game.O_COLOR] = 0;
			m[Game.O_SIZE] = i == 298 ? 1 : Game.level_size[0] - 1;
		}
		// O_ETAP is set last, so neither object runs until both are fully placed.
		Game.obj[298][Game.O_ETAP] = Game.obj[299][Game.O_ETAP] = 1;
		// Explosion type 1 marks a scoring merge; a merge that does not score leaves type 0.
		Phone.see("they merge with an explosion", () -> Game.explosion != null && java.util.Arrays.stream(Game.explosion).anyMatch(e -> e != null && e[Game.EXP_TYPE] == 1));
		Phone.see("and score", () -> Game.point == points + 1);
	}

	@Test
	public void i_lose() {
		Phone.playing();
		// With 1 s left the clock runs out; after 5 s the level restarts within 10 s of its full
		// time.
		Game.timeGame = 1000;
		Phone.see("time up", () -> Game.GAME == 2);
		Phone.see("lose sound", () -> Phone.started(2));
		Phone.see("after 5 s the level again", () -> Game.GAME == 0 && Game.level == 1 && Game.timeGame > Game.level_time[0] - 10000);
	}

	@Test
	public void j_win() {
		Phone.playing();
		// Reaching level_point for the level wins it, and FIRE moves on to the next level.
		Game.point = Game.level_point[0];
		Phone.see("won", () -> Game.GAME == 1);
		Phone.see("win sound", () -> Phone.started(1));
		Phone.key(Game.FIRE);
		Phone.see("the next level", () -> Phone.inGame() && Game.level == 2);
		Phone.playing();
		// The points table is indexed by level minus 1; after the last level, '5' returns to the
		// menu.
		int last = (Integer) Phone.field("maxLevel");
		Game.level = last;
		Game.point = Game.level_point[last - 1];
		Phone.see("won the last level", () -> Game.GAME == 1);
		Phone.key('5');
		Phone.see("then the menu", Phone::inMainMenu);
	}

	@Test
	public void k_continue() {
		// The level 8 that f_selectLevel's leave wrote is still in CONT.
		assertEquals("CONT saved by the in-game menu", 8, Phone.savedLevel("CONT"));
		Phone.choose(CONTINUE);
		Phone.see("the saved level", () -> Phone.inGame() && Game.level == 8);
		leave();
	}

	@Test
	public void l_sound() {
		// The menu music slot closes once its plays are done, so started() is false until sound
		// comes on again.
		Phone.see("the music ends after its plays", () -> Snd2.player[Game.kvo_zv].getState() == Player.CLOSED);
		Phone.choose(OPTIONS);
		Phone.see("options", () -> Uni.vmIndex == 2);
		Phone.choose(0);
		Phone.see("sound off, nothing plays", () -> !Game.sound && !Phone.started(Game.kvo_zv));
		Phone.key(Game.FIRE);
		Phone.see("the music again", () -> Phone.started(Game.kvo_zv));
		Phone.key(Game.SOFT_KEY2);
		Phone.see("main menu", () -> Uni.vmIndex == 0);
	}

	@Test
	public void m_exit() {
		Phone.choose(EXIT);
		Phone.see("exit question", () -> Uni.vmIndex == 16);
		// Entry 0 of the exit question quits, and destroying the MIDlet sets the player array to
		// null.
		Phone.choose(0);
		Phone.see("the MIDlet destroys itself", () -> in.midlet == null);
		assertNull("sound closed", Snd2.player);
	}
}
