/**
 * Per-frame callback; Enemy.updateAi calls tick on an enemy's listener.
 */
public interface Updatable {

	void tick();
}
