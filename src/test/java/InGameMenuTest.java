/*
 * Runs alone because its last step exits, which destroys the MIDlet that every other test needs.
 * In a single pass it opens the in-game menu and tries each entry in turn, then checks the levels
 * written to the CONT and OPT records.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The in-game menu, in a run of its own, since its last entry quits the MIDlet. */
public class InGameMenuTest {
	@Test
	public void inGameMenu() {
		// toMenu starts the MIDlet and answers yes to the sound question.
		Phone.toMenu();
		Phone.choose(0);
		Phone.see("play submenu", () -> Uni.vmIndex == 1);
		Phone.choose(0);
		Phone.see("level 1", () -> Phone.inGame() && Game.level == 1);

		Phone.console();
		// The third field of a menu row holds its entry count.
		assertEquals("continue, sound, restart, main menu, exit", 5, Uni.vm[0][2]);
		Phone.choose(0);
		Phone.see("continue", Phone::inGame);

		Phone.console();
		Phone.choose(1);
		Phone.see("sound off", () -> !Game.sound);
		Phone.key(Game.FIRE);
		// The sound submenu stays open, so FIRE switches sound back on and the menu music slot
		// starts.
		Phone.see("sound on", () -> Game.sound && Phone.started(Game.kvo_zv));
		Phone.key(Game.SOFT_KEY2);
		Phone.see("back to the level", Phone::inGame);

		// Taken before the restart, so a later banner time together with the full level time shows
		// the level began again.
		long ready = Game.tGetReady;
		Phone.console();
		Phone.choose(2);
		Phone.see("level restarted", () -> Phone.inGame() && Game.tGetReady > ready && Game.timeGame == Game.level_time[0]);

		Phone.console();
		Phone.choose(3);
		// Leaving through the main-menu entry writes both records with the current level.
		Phone.see("main menu, CONT and OPT saved", () -> Phone.inMainMenu() && Phone.savedLevel("CONT") == 1 && Phone.savedLevel("OPT") == 1);

		Phone.choose(2);
		Phone.see("level list", () -> Uni.vmIndex == 3);
		Phone.choose(1);
		Phone.see("level 2", () -> Phone.inGame() && Game.level == 2);
		Phone.console();
		Phone.choose(4);
		// Exit writes level 2 to both records before in.midlet is cleared.
		Phone.see("saved, then quit", () -> in.midlet == null && Phone.savedLevel("CONT") == 2 && Phone.savedLevel("OPT") == 2);
	}
}
