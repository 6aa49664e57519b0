/*
 * Plays stages through the shared Game driver, which is started once and answered past the sound
 * prompt before any test runs. Each test builds a save with save(), and stage() writes it and
 * plays into it. The tests then drive keys or set fields by reflection until lives drop. Two tests
 * reach game over and check that the record read back equals a new game's state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: losing a life (a fall, the timer, hits), the restart from the cached layout, game over. */
public class LivesTest {
	static Game game;

	@BeforeClass
	public static void start() throws Exception {
		game = new Game();
		game.begin();
	}

	/**
	 * Writes the save and restarts the canvas on the stage read back from it, then waits through
	 * the title and "Ready" intro, so the returned stage is already in play.
	 */
	static Object stage(Game game, int[] save) throws Exception {
		Object stage = game.stage(save);
		game.enter();
		return stage;
	}

	/**
	 * Same layout GameCanvas2.readState reads: index 11 phase, 12 difficulty, 13 lives, 14 score.
	 * So save(0, 4, 0) equals newGame().
	 */
	static int[] save(int phase, int lives, int score) {
		return new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, phase, 1, lives, score };
	}

	@Test
	public void aFallAndTheTimeCostLivesAndTheLastEndsTheGame() throws Exception {
		// One life: the pit fall leaves 0, so the following Time Over ends the game.
		Object stage = stage(game, save(0, 1, 4321));
		Object player = game.player();
		Object map = Game.get(stage, "scrollMap");
		Game.call(game.canvas, "keyPressed", -4);
		game.until("the Archer taken", 40, () -> Game.num(player, "stageIndex") == 1);
		Game.call(game.canvas, "keyReleased", -4);
		Game.call(game.canvas, "keyPressed", -3);
		game.until("a fall into the pit", 80, () -> Game.num(player, "lives") == 0);
		Game.call(game.canvas, "keyReleased", -3);
		// restarted at the spawn from the cached layout: same map, the Archer taken stays taken
		assertEquals(112, Game.num(player, "x"));
		assertSame(map, Game.get(stage, "scrollMap"));
		assertEquals(1, Game.num(player, "stageIndex"));
		for (Object actor : (Vector<?>) Game.get(stage, "actors")) {
			assertFalse(actor.getClass().getName().equals("Archer"));
		}
		assertEquals(240, Game.num(stage, "timeLeft"));
		game.until("play", 40, () -> !(Boolean) Game.get(stage, "intro"));
		// The timer would need 2400 ticks: it is set to its last unit here.
		Game.set(stage, "timeLeft", 1);
		game.until("Time Over", 30, () -> (Boolean) Game.get(stage, "dying"));
		game.until("the game-over banner", 40, () -> (Boolean) Game.get(stage, "gameOver"));
		assertEquals(0, Game.num(player, "lives"));
		game.until("a new game", 40, () -> Game.get(game.canvas, "stage") != stage);
		assertEquals(1, Game.num(game.canvas, "stage.state"));
		assertEquals(0, Game.num(game.canvas, "stage.phase"));
		assertEquals(Arrays.toString(save(0, 4, 0)), Arrays.toString((int[]) Game.call(game.canvas, "readState")));
	}

	@Test
	public void threeHitsEmptyTheHealthCells() throws Exception {
		Object stage = stage(game, save(4, 2, 0));
		Object player = game.player();
		boolean[] cells = new boolean[4];
		// walking into the boss's swings
		game.until("a life lost to hits", 400, () -> {
			// Shifting gaugeLevel by one puts -1 in cells[0] and 2 in cells[3]; Math.max keeps
			// lower values at index 0.
			cells[Math.max(0, Game.num(stage, "renderer.gaugeLevel") + 1)] = true;
			// Releasing the away key before pressing the toward key keeps the player walking at
			// the boss (-3 left, -4 right) as it moves past.
			boolean left = Game.num(BossTest.boss(stage), "x") < Game.num(player, "x");
			Game.call(game.canvas, "keyReleased", left ? -4 : -3);
			Game.call(game.canvas, "keyPressed", left ? -3 : -4);
			return Game.num(player, "lives") == 1;
		});
		Game.call(game.canvas, "keyReleased", -3);
		Game.call(game.canvas, "keyReleased", -4);
		assertTrue("the HUD showed 3, 2, 1 and 0 cells: " + Arrays.toString(cells), cells[0] && cells[1] && cells[2] && cells[3]);
		assertEquals(2, Game.num(player, "timer"));
		assertEquals(272, Game.num(player, "x"));
	}

	/** The Archer's bonus (200 to 1000) crosses the next 100000 above the restored score, or not. */
	@Test
	public void extraLivesComeAtEachHundredThousand() throws Exception {
		// 150000 plus at most 1000 stays under 200000, so lives stay 2; 199900 plus at least 200
		// reaches 200000, giving 3.
		assertEquals(2, livesAfterTheArcher(150000));
		assertEquals(3, livesAfterTheArcher(199900));
	}

	private static int livesAfterTheArcher(int score) throws Exception {
		stage(game, save(0, 2, score));
		Object player = game.player();
		Game.call(game.canvas, "keyPressed", -4);
		game.until("the Archer taken", 40, () -> Game.num(player, "stageIndex") == 1);
		Game.call(game.canvas, "keyReleased", -4);
		return Game.num(player, "lives");
	}
}
