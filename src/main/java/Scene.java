/**
 * GameCanvas calls pause, resume, update, draw and the key methods while holding the canvas lock,
 * so these calls never overlap.
 */
public abstract interface Scene {
	public abstract void load();

	public abstract void pause();

	public abstract void resume();

	public abstract void update();

	public abstract void onKeyReleased(int keyCode);

	public abstract void onKeyPressed(int keyCode);

	public abstract void draw(Graphics2 g);
}
