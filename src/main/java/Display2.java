/*
 * Keeps the screen size and a small system font as statics and drives one SoundPrompt scene.
 * updateScene creates the scene lazily and steps it with the key mask. drawScene paints it over a
 * white clear only while the scene exists.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Display2 {

	public static int screenWidth;

	public static int screenHeight;

	private static Font font;

	private static SoundPrompt scene;

	public static void setScreenSize(final int screenWidth, final int screenHeight) {
		Display2.screenWidth = screenWidth;
		Display2.screenHeight = screenHeight;
	}

	public static void loadFont() {
		Display2.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public static void clearScreen(final Graphics graphics) {
		graphics.setFont(Display2.font);
		// 16777215 is 0xFFFFFF, which is white.
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
	}

	public static int updateScene(final int keyMask) {
		if (Display2.scene == null) {
			Display2.scene = new SoundPrompt();
			Display2.scene.reset();
			loadFont();
		}
		int step = 0;
		// A step result of 3 releases the scene, so the next call builds and resets a fresh one
		// and reloads the font.
		if ((step = Display2.scene.step(keyMask)) == 3) {
			Display2.scene.release();
			Display2.scene = null;
		}
		return step;
	}

	public static void drawScene(final Graphics graphics) {
		if (Display2.scene != null) {
			clearScreen(graphics);
			Display2.scene.paint(graphics, Display2.screenWidth, Display2.screenHeight);
		}
	}
}
