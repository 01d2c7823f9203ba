/*
 * Runs the game in MicroEmulator, headless, with record stores kept in memory, and gives the tests
 * small helpers for keys, waits and records. Every check polls the game's own statics every 10 ms
 * until a condition holds or a time limit passes, instead of sleeping for fixed times. key waits
 * for the game loop to take each key, so quick presses are not lost.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, headless, once a JVM, and drives its canvas with keys as
 * the host does.
 */
class Phone {
	static void start() {
		// The system class loader loads the MIDlet, so the Game and Uni statics the tests read are
		// the same ones the game runs on.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "in"});
		// Allows up to 20 s for the first screen.
		assertTrue("press 5 screen", until(() -> Game.paintItem == Game.I_PRESS_ANY_KEY, 20000));
	}

	/** Start, press 5, answer yes to the sound question: the main menu. */
	static void toMenu() {
		start();
		key('5');
		assertTrue(until(() -> (Boolean) field("activateSound"), 5000));
		key(Game.SOFT_KEY1);
		assertTrue("main menu", until(Phone::inMainMenu, 10000));
	}

	/** A private static field of Game. */
	static Object field(String name) {
		try {
			Field f = Game.class.getDeclaredField(name);
			f.setAccessible(true);
			// The field is static, so get takes null; any reflection failure fails the test.
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Asserts that the game reaches a state within 10 s. */
	static void see(String what, BooleanSupplier c) {
		assertTrue(what, until(c, 10000));
	}

	static boolean until(BooleanSupplier c, long ms) {
		// The condition is checked before the clock, so one that is already true returns at once;
		// an interrupt counts as a timeout.
		for (long end = System.currentTimeMillis() + ms; !c.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end) return false;
			try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
		}
		return true;
	}

	/** A key press and release; in menus and lists the release waits until the loop took the key. */
	static void key(int code) {
		// Waits for the menu slide to stop and the last key to be taken before pressing, then for
		// this key to be taken before releasing it.
		assertTrue(until(() -> Uni.vmDYI == 0 && Uni.key == 0, 5000));
		in.canvas.keyPressed(code);
		assertTrue(until(() -> Uni.key == 0, 5000));
		in.canvas.keyReleased(code);
	}

	/** Moves the menu selection down to the item and chooses it. */
	static void choose(int item) {
		// Menus wrap, so stepping down always reaches the item; after 40 steps FIRE goes to
		// whatever is selected.
		for (int i = 0; Uni.vmItem != item && i < 40; i++) key(Game.DOWN);
		key(Game.FIRE);
	}

	/** Opens the in-game menu, once the level runs. */
	static void console() {
		// Waits out the get-ready banner so that '#' reaches a running level.
		playing();
		key('#');
		see("in-game menu", () -> Game.console && Uni.vmConsole && Uni.vm != null);
	}

	static boolean inMainMenu() {
		return Game.menu && Game.paintItem == Game.I_MENU && Uni.vm != null && !Uni.vmConsole;
	}

	static boolean inGame() {
		return !Game.menu && !Game.console && Game.paintItem == Game.I_GAME && Game.GAME == 0;
	}

	/** Waits for a level to run past its get-ready banner. */
	static void playing() {
		assertTrue("level running", until(() -> inGame() && System.currentTimeMillis() - Game.tGetReady > 2100, 15000));
	}

	static boolean started(int slot) {
		// The player array is null once sound is closed, which counts as not started.
		Player p = Snd2.player == null ? null : Snd2.player[slot];
		return p != null && p.getState() == Player.STARTED;
	}

	/** A byte of a record store's record (from the end where i is negative); -1 with no record. */
	static int saved(String name, int i) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] r = rs.getRecord(1);
			rs.closeRecordStore();
			// A negative i counts from the end: i = -2 on a 5-byte record reads r[3]. Any failure,
			// a missing store included, gives -1.
			return Uni.asm(r[i < 0 ? r.length + i : i]);
		} catch (Exception e) {
			return -1;
		}
	}

	/** The level a record holds: its last two bytes, low byte first, as the game writes it. */
	static int savedLevel(String name) {
		// Bytes 8 then 0 give 8; with no record the result is -1 + 256 * -1 = -257.
		return saved(name, -2) + 256 * saved(name, -1);
	}
}
