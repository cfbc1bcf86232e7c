/*
 * Checks Keypad's frame stepping and rectangle test against a small layout that the static block
 * writes into Keypad's shared tables before any test runs. Unit 0 is stepped forward to its finish
 * and then backward, unit 1 wraps in both directions, and the rectangle cases probe edges that
 * touch and edges one pixel apart.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Keypad's animation steps and its rectangle test, over a layout set up here. */
public class KeypadTest {
	static {
		// unit 0: three frames lasting 2, 1, 1 ticks; unit 1: two looping frames; unit 2: no frames
		short[] start = { 0, 3, 5, 5 };
		// Each unit's frames run from its start entry up to the next unit's, so unit 0 owns three
		// frames, unit 1 two, and unit 2 none.
		System.arraycopy(start, 0, Keypad.unitFrameStart, 0, 4);
		byte[] duration = { 2, 1, 1, 1, 1 };
		System.arraycopy(duration, 0, Keypad.frameDuration, 0, 5);
		Keypad.unitLoops[1] = true;
	}

	@Test
	public void unitStepsByDurationAndStopsOnItsLastFrame() {
		Keypad.resetUnit(0);
		// Frame 0 lasts 2 ticks, so the first advance stays on it and the second moves to frame 1.
		Keypad.advanceUnit(0, false);
		assertEquals(0, Keypad.unitFrame[0]);
		Keypad.advanceUnit(0, false);
		assertEquals(1, Keypad.unitFrame[0]);
		assertFalse(Keypad.isLastFrame(0));
		Keypad.advanceUnit(0, false);
		assertEquals(2, Keypad.unitFrame[0]);
		assertTrue(Keypad.isLastFrame(0));
		assertFalse(Keypad.unitFinished[0]);
		Keypad.advanceUnit(0, false);
		assertTrue(Keypad.unitFinished[0]);
		Keypad.advanceUnit(0, true);
		assertEquals(2, Keypad.unitFrame[0]);
		Keypad.resetUnit(0);
		assertEquals(0, Keypad.unitFrame[0]);
		assertFalse(Keypad.unitFinished[0]);
		// backwards, a unit that does not loop finishes at its first frame
		Keypad.advanceUnit(0, true);
		Keypad.advanceUnit(0, true);
		assertTrue(Keypad.unitFinished[0]);
		assertFalse(Keypad.isLastFrame(2));
	}

	@Test
	public void loopingUnitWrapsBothWays() {
		Keypad.resetUnit(1);
		// Stepping a looping unit backward from frame 0 wraps it to its last frame, 1.
		Keypad.advanceUnit(1, true);
		assertEquals(1, Keypad.unitFrame[1]);
		Keypad.advanceUnit(1, false);
		Keypad.advanceUnit(1, false);
		assertEquals(1, Keypad.unitFrame[1]);
		Keypad.advanceUnit(1, false);
		assertEquals(0, Keypad.unitFrame[1]);
		assertFalse(Keypad.unitFinished[1]);
	}

	@Test
	public void rectanglesThatTouchIntersect() {
		// This corner meets the first rectangle's far edge at 10, which still counts as overlap;
		// 11 leaves a gap.
		assertTrue(Keypad.intersects(0, 0, 10, 10, 10, 10, 5, 5));
		assertTrue(Keypad.intersects(20, 20, 5, 5, 0, 0, 58, 12 + 8));
		assertTrue(Keypad.intersects(0, 0, 58, 12, 20, 2, 1, 1));
		assertFalse(Keypad.intersects(0, 0, 10, 10, 11, 0, 5, 5));
		assertFalse(Keypad.intersects(0, 0, 10, 10, 0, 11, 5, 5));
		assertFalse(Keypad.intersects(11, 0, 5, 5, 0, 0, 10, 10));
		assertFalse(Keypad.intersects(0, 11, 5, 5, 0, 0, 10, 10));
	}
}
