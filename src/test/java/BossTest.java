import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: the boss fights with its gauge on the HUD; beating it shows "Mission Completed" and ends the game. */
public class BossTest {
	static Game game;

	@BeforeClass
	public static void start() throws Exception {
		game = new Game();
		game.begin();
	}

	static Object boss(Object stage) throws Exception {
		for (Object actor : (Vector<?>) Game.get(stage, "actors")) {
			if (actor.getClass().getName().equals("Monkey")) {
				return actor;
			}
		}
		return null;
	}

	/**
	 * Played: face the boss, a shuriken every third tick. Its swings empty the 3 health cells
	 * before 8 blows land, so after 3 blows its hit points are lowered to 1 (reflection, a
	 * shortcut) and the next blow ends the fight. Returns the hit points seen.
	 */
	static List<Integer> fight(Object stage) throws Exception {
		Object boss = boss(stage);
		assertSame("the HUD gauge shows the boss", boss, Game.get(stage, "renderer.owner"));
		// The list starts with the boss's full hit points and grows only when they change.
		List<Integer> hp = new ArrayList<>(Arrays.asList(Game.num(boss, "timer")));
		int[] tick = new int[1];
		game.until("the boss beaten", 300, () -> {
			int left = Game.num(boss, "timer");
			if (left != hp.get(hp.size() - 1)) {
				hp.add(left);
			}
			if (left == 5) {
				Game.set(boss, "timer", 1);
			}
			Object player = game.player();
			int side = Integer.signum(Game.num(boss, "x") - Game.num(player, "x"));
			// 5 is pressed on one tick in three and released on the others, so that every press is
			// a fresh one.
			if (++tick[0] % 3 != 0) {
				Game.call(game.canvas, "keyReleased", (int) '5');
			} else if (side != (Game.num(player, "renderMode") == 2 ? 1 : -1)) {
				game.hold(side < 0 ? -3 : -4, 1);
			} else {
				Game.call(game.canvas, "keyPressed", (int) '5');
			}
			return (Boolean) Game.get(stage, "missionComplete");
		});
		Game.call(game.canvas, "keyReleased", (int) '5');
		return hp;
	}

	@Test
	public void beatingTheBossShowsMissionCompletedAndStartsANewGame() throws Exception {
		Object stage = LivesTest.stage(game, LivesTest.save(4, 4, 0));
		List<Integer> hp = fight(stage);
		// eight hit points, one a landed blow, all in one life (5 -> 1 is the shortcut)
		assertEquals(Arrays.asList(8, 7, 6, 5, 1, 0), hp);
		// All 4 lives remain, because the 3 health cells were never emptied.
		assertEquals(4, Game.num(game.player(), "lives"));
		// "Mission Completed" is drawn in phase 4 while missionComplete is set
		assertEquals(4, Game.num(stage, "phase"));
		assertEquals(20, Game.num(game.player(), "state"));
		game.until("a new game", 80, () -> Game.get(game.canvas, "stage") != stage);
		assertEquals(1, Game.num(game.canvas, "stage.state"));
		assertEquals(0, Game.num(game.canvas, "stage.phase"));
		// After the game ends, the record store holds the fresh game.
		assertEquals(Arrays.toString(LivesTest.save(0, 4, 0)), Arrays.toString((int[]) Game.call(game.canvas, "readState")));
	}

	/** The boss's 8 hit points are scaled by the saved difficulty: 12 at difficulty 2. */
	@Test
	public void theBossHitPointsFollowTheDifficulty() throws Exception {
		int[] save = LivesTest.save(4, 4, 0);
		// Index 12 is the difficulty.
		save[12] = 2;
		Object stage = LivesTest.stage(game, save);
		assertEquals(12, Game.num(boss(stage), "timer"));
	}
}
