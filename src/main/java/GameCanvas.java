/*
 * A full-screen MIDP canvas that drives an array of Scene objects, with the current one picked by
 * currentScene. run updates that scene frameSkip + 1 times per period, then repaints and waits out
 * the rest of the period. paint draws the scene into a Graphics2 translated to centre a 240x320
 * area and fills any margins. hideNotify pauses the loop and the scene, and showNotify resumes
 * both on the next loop pass. Key handlers, updates and paint are synchronized on the canvas, so
 * they never overlap.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends Canvas implements Runnable {
	protected byte currentScene;
	protected Scene[] scenes;
	private Graphics2 viewport;
	private static Random random;
	private int framePeriodMs = 100;
	private MIDlet midlet;
	protected boolean stopped;
	protected boolean paused;
	protected boolean resumePending;
	private boolean fitToScreen = true;
	private int frameSkip;
	protected static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	private int offsetX;
	private int offsetY;
	private int borderColor;
	private Image topImage = null;
	private Image bottomImage = null;

	public GameCanvas(MIDlet owner, short imageCount, short soundCount) {
		midlet = owner;
		this.setFullScreenMode(true);
		viewport = new Graphics2(imageCount);
		new SoundManager(soundCount, Display.getDisplay(owner));
		loadImages();
	}

	private void loadImages() {
		try {
			topImage = Image.createImage("/t.png");
		} catch (Exception e) {
		}
		try {
			bottomImage = Image.createImage("/b.png");
		} catch (Exception e) {
		}
	}

	public final void start2() {
		new Thread(this).start();
		Display.getDisplay(midlet).setCurrent(this);
	}

	protected final synchronized void pauseScene() {
		scenes[currentScene].pause();
	}

	protected final synchronized void resumeScene() {
		scenes[currentScene].resume();
	}

	// Draws the scene centred in a 240x320 area and fills the borders
	protected synchronized void paint(Graphics graphics) {
		graphics.setFont(font);
		viewport.setGraphics(graphics);
		viewport.translate(offsetX, offsetY);
		scenes[currentScene].draw(viewport);
		if ((offsetY > 0) || (offsetX > 0)) {
			viewport.translate(-offsetX, -offsetY);
			viewport.setClip(0, 0, this.getWidth(), this.getHeight());
			viewport.setColor(borderColor);
		}
		if (offsetY > 0) {
			if (this.topImage != null) {
				// Both images sit flush against the game area.
				graphics.drawImage(this.topImage, 0, offsetY, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				viewport.fillRect(0, 0, this.getWidth(), offsetY);
			}
			if (this.bottomImage != null) {
				graphics.drawImage(this.bottomImage, 0, 320 + offsetY,
						Graphics.TOP | Graphics.LEFT);
			} else {
				viewport.fillRect(0, 320 + offsetY, this.getWidth(), offsetY + 1);
			}
		}
		if (offsetX > 0) {
			// Side bars: the left one is offsetX wide, and the right one starts where the
			// 240-pixel game area ends.
			viewport.fillRect(0, offsetY, offsetX, 320);
			viewport.fillRect(offsetX + 240, offsetY, offsetX + 1, 320);
		}
	}

	protected synchronized void keyReleased(int keyCode) {
		scenes[currentScene].onKeyReleased(keyCode);
	}

	protected synchronized void keyPressed(int keyCode) {
		scenes[currentScene].onKeyPressed(keyCode);
	}

	protected final synchronized void updateScene() {
		scenes[currentScene].update();
	}

	public void run() {
		while (!stopped) {
			// With framePeriodMs 100 and frameSkip 1, each pass lasts 200 ms and runs two updates
			// before one repaint.
			int wait = this.framePeriodMs * (this.frameSkip + 1);
			long startTime = System.currentTimeMillis();
			if (!this.paused) {
				if (this.resumePending) {
					// The canvas is shown again, resume the scene
					this.resumePending = false;
					this.resumeScene();
				}
				for (int count = 0; count <= this.frameSkip; count++) {
					this.updateScene();
				}
				this.repaint();
				this.serviceRepaints();
			}
			startTime = System.currentTimeMillis() - startTime;
			if (startTime < wait) {
				try {
					Thread.sleep(wait - startTime);
				} catch (Exception e) {
				}
			}
		}
		// The loop exits only after stop sets stopped, and exiting ends the MIDlet.
		this.midlet.notifyDestroyed();
	}

	public final Graphics2 getViewport() {
		return this.viewport;
	}

	public final int getCurrentScene() {
		return this.currentScene;
	}

	public static int randomInt(int max) {
		if (random == null) {
			random = new Random(System.currentTimeMillis());
		}
		int result;
		// Zero remainders are redrawn, so the result lies in 0..max-1: for max 3, remainders 1 to
		// 3 give 0 to 2.
		while ((result = Math.abs(random.nextInt()) % (max + 1)) == 0)
			;
		return result - 1;
	}

	public final void stop() {
		this.stopped = true;
	}

	protected void hideNotify() {
		this.paused = true;
		this.pauseScene();
	}

	protected void showNotify() {
		if (this.paused) {
			this.paused = false;
			this.resumePending = true;
		} else {
			// When shown without a pending pause, the offsets are recomputed from the current
			// canvas size using the stored fit flag and border colour.
			this.setFitToScreen(this.fitToScreen, this.borderColor);
		}
	}

	public final void setFitToScreen(boolean fit, int border) {
		this.fitToScreen = fit;
		if (this.fitToScreen) {
			// A 240x400 screen gives offsetX 0 and offsetY 40; on a screen smaller than 240x320
			// the offsets go negative, and paint then draws no borders.
			this.offsetX = ((this.getWidth() - 240) >> 1);
			this.offsetY = ((this.getHeight() - 320) >> 1);
			this.borderColor = border;
		} else {
			this.offsetX = 0;
			this.offsetY = 0;
		}
	}
}
