import static org.junit.Assert.*;

import org.junit.Test;

/** The animation steps of Sprites and its rectangle test, over a layout set up here. */
public class SpritesTest {
	static {
		// unit 0: three frames lasting 2, 1, 1 ticks; unit 1: two looping frames; unit 2: no frames
		short[] start = { 0, 3, 5, 5 };
		System.arraycopy(start, 0, Sprites.unitFrameStart, 0, 4);
		byte[] duration = { 2, 1, 1, 1, 1 };
		System.arraycopy(duration, 0, Sprites.frameDuration, 0, 5);
		Sprites.unitLoops[1] = true;
	}

	@Test
	public void unitStepsByDurationAndStopsOnItsLastFrame() {
		Sprites.resetUnit(0);
		Sprites.advanceUnit(0, false);
		assertEquals(0, Sprites.unitFrame[0]);
		Sprites.advanceUnit(0, false);
		assertEquals(1, Sprites.unitFrame[0]);
		assertFalse(Sprites.isLastFrame(0));
		Sprites.advanceUnit(0, false);
		assertEquals(2, Sprites.unitFrame[0]);
		assertTrue(Sprites.isLastFrame(0));
		assertFalse(Sprites.unitFinished[0]);
		Sprites.advanceUnit(0, false);
		assertTrue(Sprites.unitFinished[0]);
		Sprites.advanceUnit(0, true);
		assertEquals(2, Sprites.unitFrame[0]);
		Sprites.resetUnit(0);
		assertEquals(0, Sprites.unitFrame[0]);
		assertFalse(Sprites.unitFinished[0]);
		// backwards, a unit that does not loop finishes at its first frame
		Sprites.advanceUnit(0, true);
		Sprites.advanceUnit(0, true);
		assertTrue(Sprites.unitFinished[0]);
		assertFalse(Sprites.isLastFrame(2));
	}

	@Test
	public void loopingUnitWrapsBothWays() {
		Sprites.resetUnit(1);
		Sprites.advanceUnit(1, true);
		assertEquals(1, Sprites.unitFrame[1]);
		Sprites.advanceUnit(1, false);
		Sprites.advanceUnit(1, false);
		assertEquals(1, Sprites.unitFrame[1]);
		Sprites.advanceUnit(1, false);
		assertEquals(0, Sprites.unitFrame[1]);
		assertFalse(Sprites.unitFinished[1]);
	}

	@Test
	public void rectanglesThatTouchIntersect() {
		assertTrue(Sprites.intersects(0, 0, 10, 10, 10, 10, 5, 5));
		assertTrue(Sprites.intersects(20, 20, 5, 5, 0, 0, 58, 12 + 8));
		assertTrue(Sprites.intersects(0, 0, 58, 12, 20, 2, 1, 1));
		assertFalse(Sprites.intersects(0, 0, 10, 10, 11, 0, 5, 5));
		assertFalse(Sprites.intersects(0, 0, 10, 10, 0, 11, 5, 5));
		assertFalse(Sprites.intersects(11, 0, 5, 5, 0, 0, 10, 10));
		assertFalse(Sprites.intersects(0, 11, 5, 5, 0, 0, 10, 10));
	}
}
