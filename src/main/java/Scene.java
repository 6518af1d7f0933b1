/**
 * A screen that GameCanvas shows: each frame it is updated, then rendered.
 */
public interface Scene {
	public abstract void update();

	public abstract void render();
}
