/**
 * Operations a GameCanvas calls on its current scene: lifecycle, ticks, keys, drawing.
 */
public interface Scene {
	void load();

	void pause();

	void resume();

	void update();

	void onKeyReleased(int keyCode);

	void onKeyPressed(int keyCode);

	void draw(Graphics2 g);
}
