import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: the goal ends the stage, the time left is tallied, the progress is saved and restored. */
public class StageClearTest {
	static Game game;

	@BeforeClass
	public static void start() throws Exception {
		game = new Game();
		game.begin();
	}

	/** Runs right to the goal, hopping the wall; returns the score and time left as the tally starts. */
	static int[] runToTheGoal(Game game, Object stage) throws Exception {
		Object player = game.player();
		Game.call(game.canvas, "keyPressed", -4);
		int[] last = new int[3];
		game.until("the goal", 300, () -> {
			// When x stays at 247 on two checks in a row, the player is stuck at the wall and a
			// '3' jump hops it.
			if (Game.num(player, "x") == last[0] && last[0] == 247) {
				game.press('3');
			}
			last[0] = Game.num(player, "x");
			return Game.num(player, "state") == 20;
		});
		Game.call(game.canvas, "keyReleased", -4);
		// Score and time are sampled each tick until stageClear, so the returned values come from
		// the tick before it turns true.
		game.until("the tally", 40, () -> {
			if ((Boolean) Game.get(stage, "stageClear")) {
				return true;
			}
			last[1] = Game.num(player, "score");
			last[2] = Game.num(stage, "timeLeft");
			return false;
		});
		return new int[] { last[1], last[2] };
	}

	@Test
	public void theGoalTalliesTheTimeSavesAndTheNextStartResumes() throws Exception {
		// The score starts at 95000, so the tally passes 100000 and earns the extra life checked
		// below.
		int[] save = { 11, 12, 13, 14, 15, 16, 17, 18, 19, 3, 0, 0, 1, 2, 95000 };
		Object stage = LivesTest.stage(game, save);
		Object player = game.player();
		int[] before = runToTheGoal(game, stage);
		game.until("the next stage's title", 60, () -> Game.num(stage, "state") == 1);
		int score = Game.num(player, "score");
		// 30 a unit of time left (the last may tick away in the goal pose), 5000 for the unused ninjutsu
		int tally = score - before[0] - 5000;
		assertTrue("tally " + tally + " for time " + before[1], tally == 30 * before[1] || tally == 30 * (before[1] - 1));
		assertEquals(0, Game.num(stage, "timeLeft"));
		assertEquals(1, Game.num(stage, "phase"));
		assertEquals("an extra life at 100000", 3, Game.num(player, "lives"));
		// Against the starting save, only entries 11, 13 and the score change.
		int[] saved = { 11, 12, 13, 14, 15, 16, 17, 18, 19, 3, 0, 1, 1, 3, score };
		assertEquals(Arrays.toString(saved), Arrays.toString((int[]) Game.call(game.canvas, "readState")));

		// Headless, the record store lives in memory per start: hand it on, as a phone keeps it.
		Object store = org.microemu.MIDletBridge.getRecordStoreManager();
		Game next = new Game();
		((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator())
				.setRecordStoreManager((org.microemu.RecordStoreManager) store);
		next.begin();
		assertEquals(1, Game.num(next.canvas, "stage.phase"));
		next.enter();
		assertEquals(3, Game.num(next.player(), "lives"));
		assertEquals(score, Game.num(next.player(), "score"));
		game = next;
	}

	@Test
	public void aUsedNinjutsuForfeitsTheBonusAndFireEndsTheTallyAtOnce() throws Exception {
		Object stage = LivesTest.stage(game, LivesTest.save(0, 4, 0));
		// '*' uses the ninjutsu, so the tally below has no 5000 bonus.
		game.press('*');
		assertEquals(0, Game.num(game.player(), "attackCooldown"));
		int[] before = runToTheGoal(game, stage);
		// Fire cuts the tally short, so timeLeft reaches 0 within 2 ticks.
		game.press('5');
		game.until("the whole tally", 2, () -> Game.num(stage, "timeLeft") == 0);
		int tally = Game.num(game.player(), "score") - before[0];
		assertTrue("tally " + tally + " for time " + before[1], tally == 30 * before[1] || tally == 30 * (before[1] - 1));
		game.until("the next stage's title", 60, () -> Game.num(stage, "state") == 1);
	}
}
