import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the MIDlet starts, asks "Enable Sound?", takes the answer and shows the splash, then the game. */
public class StartTest {
	@Test
	public void asksForSoundThenShowsTheSplashAndTheStageTitle() throws Exception {
		Game game = new Game();
		Class<?> display = game.type("Display2");
		// scene stays null until Display2 builds it, and scene state 2 is the sound prompt.
		game.until("the sound prompt", 50, () -> Game.get(display, "scene") != null && Game.num(display, "scene.state") == 2);
		game.press('5');
		// '5' answers yes, which sets soundFlags[0] to 1.
		assertEquals(1, ((byte[]) Game.get(game.type("Sound"), "soundFlags"))[0]);
		assertEquals(4, Game.num(display, "scene.state"));
		// 4096 is phase 4 << 10, which means playing.
		game.until("the game", 40, () -> Game.num(game.canvas, "state") == 4096);
		assertEquals(1, Game.num(game.canvas, "stage.state"));
	}
}
