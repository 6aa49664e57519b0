/*
 * Runs stage 1 with sound on and checks that the game pauses on the Pause soft key or when the
 * canvas is hidden, that the stage timer then stands still, and that a key resumes play. It also
 * checks that pausing closes and clears the music player. Proxy Player and VolumeControl objects
 * then record the start call and volume level when play resumes and when a stage starts. Both
 * tests share the one game that start() begins and enters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 10 (pause) and 11 (music), in stage 1 with sound on. */
public class PauseMusicTest {
	static Game game;
	static Class<?> sound;

	@BeforeClass
	public static void start() throws Exception {
		game = new Game();
		game.begin();
		game.enter();
		sound = game.type("Sound");
	}

	/** The GameLoop phase: 4 playing, 3 paused. */
	private static int phase() throws Exception {
		// The phase sits above the low 10 bits of the canvas state, so a state of 4096 shifts down
		// to phase 4.
		return Game.num(game.canvas, "state") >> 10;
	}

	private static int stageTimer() throws Exception {
		return Game.num(game.canvas, "stage.stateTimer");
	}

	@Test
	public void pausesOnThePauseKeyAndWhenHiddenAndAKeyResumes() throws Exception {
		assertEquals(4, phase());
		game.press(-7);
		assertEquals("the Pause soft key pauses", 3, phase());
		int timer = stageTimer();
		game.ticks(10);
		assertEquals("the stage stands still", timer, stageTimer());
		game.press('#');
		assertEquals("a key resumes", 4, phase());
		game.ticks(4);
		assertTrue("play goes on", stageTimer() > timer);

		Display display = Display.getDisplay((MIDlet) game.midlet);
		display.setCurrent(new Form("hides the game"));
		// Hiding is noticed off the test thread, so this polls up to 100 times at 20 ms, about two
		// seconds, before asserting.
		for (int i = 0; i < 100 && phase() != 3; ++i) {
			Thread.sleep(20);
		}
		assertEquals("hiding pauses", 3, phase());
		display.setCurrent((Displayable) game.canvas);
		game.ticks(5);
		assertEquals("shown, still paused until a key", 3, phase());
		game.press('#');
		assertEquals("a key resumes", 4, phase());
	}

	@Test
	public void playsTheMusicAtTheChosenVolumeAndStopsItOnPause() throws Exception {
		Player music = (Player) Game.get(sound, "player");
		assertEquals("the music plays", Player.STARTED, music.getState());
		assertEquals("/3.mid", 3, Game.num(sound, "currentSound"));
		game.press(-7);
		assertEquals(3, phase());
		assertEquals("pausing stops the music", Player.CLOSED, music.getState());
		assertNull(Game.get(sound, "player"));

		// The emulator's MIDI player ignores volume levels, so a stand-in player records the level the game sets
		// when play resumes and when a stage starts.
		int[] level = { -1, Player.PREFETCHED };
		VolumeControl volume = (VolumeControl) Proxy.newProxyInstance(VolumeControl.class.getClassLoader(),
				new Class<?>[] { VolumeControl.class }, (proxy, method, args) -> {
					// Only setLevel changes level[0]; any other call keeps the last recorded
					// level.
					level[0] = method.getName().equals("setLevel") ? (Integer) args[0] : level[0];
					// Methods returning int get 0, since returning null for a primitive return
					// would throw.
					return method.getReturnType() == int.class ? 0 : null;
				});
		Object stand = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class },
				(proxy, method, args) -> {
					// level[1] acts as the player's state: PREFETCHED until start() is called,
					// then STARTED, which getState reports back.
					level[1] = method.getName().equals("start") ? Player.STARTED : level[1];
					// getControl hands back the volume proxy whatever control is asked for;
					// long-returning methods get 0L so no null is unboxed.
					return method.getName().equals("getState") ? level[1]
							: method.getName().equals("getControl") ? volume : method.getReturnType() == long.class ? 0L : null;
				});
		// The expected level is the second sound flag plus one, times 30; a flag of 2 gives 90.
		int chosen = (((byte[]) Game.get(sound, "soundFlags"))[1] + 1) * 30;
		Game.set(sound, "player", stand);
		game.press('#');
		assertEquals(4, phase());
		assertEquals("resumes the music", Player.STARTED, level[1]);
		assertEquals("at the chosen volume", chosen, level[0]);

		// Both recorders are reset so the stage start must set them again on its own.
		level[0] = -1;
		level[1] = Player.PREFETCHED;
		game.stage(0);
		game.enter();
		assertEquals("a stage starts the music", Player.STARTED, level[1]);
		assertEquals("at the chosen volume", chosen, level[0]);
	}
}
