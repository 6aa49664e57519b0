import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 4: with no enemy within 60 ahead, 5 throws a shuriken (standing, crouching, in the air); with one,
 * it swings the sword; * runs the stage's ninjutsu once per life and hits what is on screen.
 */
public class AttackTest {
	/**
	 * One emulator serves every test in this class. Each test replaces the stage through
	 * game.stage, which keeps the stored state except for the phase.
	 */
	private static Game game;

	@BeforeClass
	public static void start() throws Exception {
		game = new Game();
		game.begin();
	}

	@Test
	public void shurikensThenTheSwordThenNinjutsuOnStage1() throws Exception {
		game.stage(0);
		game.enter();
		Object player = game.player();
		game.ticks(1);
		throwShuriken(4, 44); // standing at the spawn: the Archer is 96 ahead
		game.hold(-2, 2); // crouch
		throwShuriken(6, 22);
		game.press(-1); // stand up
		game.press(-1); // jump
		throwShuriken(28, -1);

		walkRightTo(game, 780); // takes the Archer and the Turret (invincible: the sword hits twice as hard)
		Object ninja = actors(game, "Ninja").get(0); // patrols 832..960, shooting
		game.until("the Ninja ahead", 150, () -> { // crouched under its bullets, short of the PatrolEnemy's 200
			// A state that is a multiple of 24 counts as standing, so the crouch is held again
			// whenever it lapses.
			if (Game.num(player, "state") % 24 == 0) {
				game.hold(-2, 2);
			}
			return Game.num(ninja, "x") - Game.num(player, "x") <= 55;
		});
		int score = Game.num(player, "score");
		int shots = actors(game, "Player2").size();
		// The Ninja is now within 55, inside the 60 that turns 5 into a sword cut.
		game.press('5');
		int sword = Game.num(player, "state");
		assertTrue("sword " + sword, sword == 10 || sword == 9); // no shuriken
		assertEquals(shots, actors(game, "Player2").size());
		game.until("the Ninja dead", 5, () -> Game.num(ninja, "state2") == 3);
		assertEquals(score + 100, Game.num(player, "score"));

		Object patrol = actors(game, "PatrolEnemy").get(0); // it walks at the player once within 200
		game.until("the cut over", 20, () -> Game.num(player, "state") != sword);
		// Right is held until the PatrolEnemy comes on screen, so that the ninjutsu can reach it.
		game.call(game.canvas, "keyPressed", -4);
		game.until("the PatrolEnemy on screen", 40, () -> (Boolean) Game.call(patrol, "isOnScreen"));
		game.call(game.canvas, "keyReleased", -4);
		ninjutsu(0);
		assertEquals(3, Game.num(patrol, "state2"));
		assertEquals(score + 200, Game.num(player, "score"));
	}

	/** Stages 2-5 run modes 1, 2, 3 and 5; an on-screen bonus item is taken, and paid, once. */
	@Test
	public void ninjutsuRunsInEachStagesMode() throws Exception {
		// Indexed by phase. Entry 0 is stage 1's mode, which the first test checks.
		int[] modes = { 0, 1, 2, 3, 5 };
		for (int phase = 1; phase <= 4; ++phase) {
			game.stage(phase);
			game.enter();
			Object player = game.player();
			int score = Game.num(player, "score");
			// stageIndex is the stock of bonus items left, and it counts down as each item is
			// taken.
			int stock = Game.num(player, "stageIndex");
			ninjutsu(modes[phase]);
			if (phase == 1) { // the Archer at 208
				int award = Game.num(player, "score") - score;
				assertTrue("award " + award, award == 200 || award == 500 || award == 1000);
				assertEquals(stock - 1, Game.num(player, "stageIndex"));
			} else if (phase == 3) { // the Turret at 208
				assertTrue((Boolean) Game.get(player, "invincible"));
				assertEquals(0, Game.num(player, "stageIndex"));
			}
		}
	}

	private static void ninjutsu(int mode) throws Exception {
		Object player = game.player();
		game.until("standing", 20, () -> Game.num(player, "state") % 24 == 0 || Game.num(player, "state") == 14);
		game.press('*');
		// Checked right after the press, because the ninjutsu clears the cooldown at once.
		assertEquals(0, Game.num(player, "attackCooldown"));
		assertEquals(mode, Game.num(player, "effects.mode"));
		game.until("the ninjutsu over", 100, () -> Game.num(player, "state") == 0);
		game.press('*'); // once per life
		assertEquals(0, Game.num(player, "attackCooldown"));
		// A second press in the same life must not enter state 19 again.
		assertTrue(Game.num(player, "state") != 19);
	}

	/** From the current pose, 5 gives the attack state and one new shuriken flying right from feet - height. */
	private static void throwShuriken(int state, int height) throws Exception {
		Object player = game.player();
		List<Object> shots = actors(game, "Player2");
		int y = Game.num(player, "y");
		game.press('5');
		assertEquals(state, Game.num(player, "state"));
		List<Object> added = actors(game, "Player2");
		added.removeAll(shots);
		assertEquals(1, added.size());
		assertTrue(Game.num(added.get(0), "velocityX") > 0);
		// A negative height skips the height check, which is used for throws in the air.
		assertTrue(height < 0 || Game.num(added.get(0), "y") == y - height);
		assertEquals(actors(game, "Player2").size(), Game.num(player, "retryCount")); // counts the shurikens in flight
		game.until("the throw over", 10, () -> Game.num(player, "state") != state);
	}

	/** Walks right to x, jumping the wall at 256 (helper shared by EnemyTest and BonusTest). */
	static void walkRightTo(Game game, int x) throws Exception {
		game.call(game.canvas, "keyPressed", -4);
		game.until("x " + x, 200, () -> {
			// The walk must stop at exactly 247 against the wall, or the jump is never made.
			if (Game.num(game.player(), "x") == 247) { // the wall: jump it
				game.call(game.canvas, "keyReleased", -4);
				game.press('3');
				game.until("landing", 20, () -> Game.num(game.player(), "phase") == 0);
				game.call(game.canvas, "keyPressed", -4);
			}
			return Game.num(game.player(), "x") >= x;
		});
		game.call(game.canvas, "keyReleased", -4);
		// One tick lets the release take effect before the caller goes on.
		game.ticks(1);
	}

	static List<Object> actors(Game game, String type) throws Exception {
		List<Object> found = new ArrayList<>();
		for (Object actor : (Vector<?>) Game.get(game.canvas, "stage.actors")) {
			// The game's classes come from the emulator's class loader, so actors are matched by
			// class name, not by type.
			if (actor.getClass().getName().equals(type)) {
				found.add(actor);
			}
		}
		return found;
	}
}
