package curve;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules that dragging and the image sequence rest on. */
public class RulesTest {
	@Test
	public void segmentProjectionIsClampedToTheSegment() {
		assertEquals(0.5f, JCurveManipulator.getClosestT(5, 5, 0, 0, 10, 0), 1e-6);
		assertEquals(0, JCurveManipulator.getClosestT(-3, 1, 0, 0, 10, 0), 0);
		assertEquals(1, JCurveManipulator.getClosestT(14, -2, 0, 0, 10, 0), 0);
	}

	@Test
	public void dragSearchStaysOnThePathItIsOnDownToTheFirstSegment() {
		// out along y=0 to x=50, back along y=10
		float[] x = {0, 10, 20, 30, 40, 50, 50, 40, 30, 20, 10, 0};
		float[] y = {0, 0, 0, 0, 0, 0, 10, 10, 10, 10, 10, 10};
		// nearer the way out, but the search from frame 9 stops where the distance grows
		assertEquals(8, JCurveManipulator.getClosestT(x, y, 9, 30, 4), 1e-6);
		// backward from frame 2.5 it reaches the first segment
		assertEquals(0.5f, JCurveManipulator.getClosestT(x, y, 2.5f, 5, 1), 1e-6);
	}

	@Test
	public void frameNumbersArePaddedToTwoDigitsOrThreeFromAHundred() {
		assertEquals("05", JMovie.format(5, 99));
		assertEquals("42", JMovie.format(42, 99));
		assertEquals("005", JMovie.format(5, 100));
		assertEquals("042", JMovie.format(42, 100));
		assertEquals("100", JMovie.format(100, 100));
	}
}
