/*
 * Starts the real program once for the whole class through Main.main and then checks it end to
 * end: loading the curves onto the screen, mapping curve frames to song time, playback, dragging
 * with the mouse, keys, the wheel and the close box. Every test shares the one window in jm and
 * the one Robot, and start must finish first, since the GUI tests aim the Robot at jm's on-screen
 * location. One test builds its own manipulator over a synthetic rising song and swaps it into
 * Main.jm only for the duration of that test.
 */
package curve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.Permission;

import javax.imageio.ImageIO;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/** The program started as Main.main starts it, with the bundled files. */
public class MainTest {
	/**
	 * The program's own manipulator, shared by all tests, so a frame left set by one test carries
	 * into the next.
	 */
	static JCurveManipulator jm;
	static Robot robot;

	@BeforeClass
	public static void start() throws Exception {
		Main.main(new String[0]);
		// Polls for up to 20 s (200 × 100 ms) until Main.main has built and shown the window.
		for (int i = 0; i < 200 && (Main.jm == null || !Main.jm.isShowing()); i++)
			Thread.sleep(100);
		jm = (JCurveManipulator) Main.jm;
		// Keys only reach the window once it owns the focus, so this waits up to 5 s more.
		for (int i = 0; i < 50 && !jm.isFocusOwner(); i++)
			Thread.sleep(100);
		robot = new Robot();
		// Pauses 20 ms after each Robot event so the event queue keeps pace.
		robot.setAutoDelay(20);
	}

	@Test
	public void startShowsThePictureFullScreenAfterTheSplash() {
		assertTrue(jm.isShowing());
		assertFalse(JProgress.bar.isShowing());
		assertEquals(Toolkit.getDefaultToolkit().getScreenSize(), jm.getTopLevelAncestor().getSize());
		assertEquals(660, jm.soundlength, 1e-3);
	}

	@Test
	public void curvesLoadEndToEndOntoTheScreen() {
		assertEquals(144, jm.getFrameCount());
		// Four curves give five marks, one per 36 frames: 0, 36, 72, 108, 144.
		assertEquals(4, jm.curveMarks.length - 1);
		for (int i = 0; i <= 4; i++)
			assertEquals(36 * i, jm.curveMarks[i], 0);
		// first point of pinkfloyd1.ma and of pinkfloyd2.ma, y flipped
		assertEquals((5 - Main.x0) / (Main.x1 - Main.x0) * Main.width, jm.mx[0][0], 1e-2);
		// Screen y grows downwards, so y is measured down from y1, the top of the bounding box.
		assertEquals((Main.y1 - 85) / (Main.y1 - Main.y0) * Main.height, jm.my[0][0], 1e-2);
		assertEquals((94.37f - Main.x0) / (Main.x1 - Main.x0) * Main.width, jm.mx[36][0], 1e-2);
		assertEquals((Main.y1 - 69.90f) / (Main.y1 - Main.y0) * Main.height, jm.my[36][0], 1e-2);
	}

	@Test
	public void curve2SoundMapsEachSegmentOntoItsSpanOfTheSong() {
		float[] seconds = {0, 164.28f, 378.36f, 644.47f, 660};
		for (int i = 0; i <= 4; i++)
			assertEquals(seconds[i], jm.curve2Sound(36 * i), 1e-3);
		// Frame 54 is halfway between marks 36 and 72, so it lands halfway between their times, at
		// 271.32 s.
		assertEquals((164.28f + 378.36f) / 2, jm.curve2Sound(54), 1e-3);
		assertEquals(jm.audioSpeeds[1], jm.playspeed, 0);
		// past the last mark the last segment goes on
		assertEquals(660 + (660 - 644.47f) / 36 * 18, jm.curve2Sound(162), 1e-2);
	}

	/** A stereo song whose samples rise from 0 at the start to 0.9 at its end, 660 s long. */
	static URL rampSong() throws Exception {
		// Stereo 16-bit audio at 1000 Hz uses 4 bytes per frame, the same sample going to both
		// channels, low byte first.
		int rate = 1000, frames = rate * 660;
		byte[] b = new byte[frames * 4];
		for (int i = 0; i < frames; i++) {
			int v = Math.round(0.9f * i / frames * 32767);
			b[4*i] = b[4*i+2] = (byte) v;
			b[4*i+1] = b[4*i+3] = (byte) (v >> 8);
		}
		AudioFormat format = new AudioFormat(rate, 16, 2, true, false);
		File file = File.createTempFile("ramp", ".wav");
		file.deleteOnExit();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), format, frames), AudioFileFormat.Type.WAVE, file);
		return file.toURI().toURL();
	}

	/** Pulls buffers as the player does and returns the needle index of the last one. */
	static float play(JCurveManipulator movie, int buffers) {
		for (int i = 0; i < buffers; i++) {
			float frame = movie.getCurrentFrame(), speed = movie.playspeed;
			movie.gramophoneGroove.computeBuffer();
			// Each computeBuffer call moves the current frame on by exactly the playspeed it read
			// beforehand.
			assertEquals(frame + speed, movie.getCurrentFrame(), 1e-4);
		}
		return movie.hist_needlesize[movie.HIST_SIZE - 1];
	}

	@Test
	public void playbackMovesTheNeedleInStepWithTheSong() throws Exception {
		URL[] curves = new URL[Main.curveFiles.length];
		for (int i = 0; i < curves.length; i++)
			curves[i] = Main.class.getResource(Main.curveFiles[i]);
		JCurveManipulator loud = new JCurveManipulator(Main.class.getResource(Main.imageFile), curves, Main.boundingBox, rampSong(), Main.lengths);
		JMovie program = Main.jm;
		// Swapped in so that code reading Main.jm sees the test movie; the finally block restores
		// the program's window for the tests that follow.
		Main.jm = loud;
		try {
			assertEquals(660, loud.soundlength, 1e-3);
			assertEquals(660, loud.gramophoneGroove.getLength(), 1e-3);
			// 36 frames in 164.28 s, at 2048 samples of 44100 a buffer
			loud.setCurrentFrame(1);
			// This works out to about 0.0102 frames per buffer.
			assertEquals(36 / 164.28f * 2048 / 44100, loud.playspeed, 1e-6);
			float quiet = play(loud, 10);
			float[] buf = loud.gramophoneGroove.buf;
			// The song rises linearly, so its last sample at the turntable position p is 0.9 × p /
			// 660.
			assertEquals(0.9 * Turntable.currentPos / 660, buf[buf.length - 1], 1e-3);

			loud.setCurrentFrame(58);
			float louder = play(loud, 10);
			assertEquals(0.9 * Turntable.currentPos / 660, buf[buf.length - 1], 1e-3);
			assertEquals(0, quiet, 0);
			// At frame 1 the song is near silence, while at frame 58, about 295 s in, the samples
			// are near 0.4, which drives the needle up.
			assertEquals(7, louder, 0);

			// the progress bar under the picture, when shown, draws its line
			loud.showBar = true;
			BufferedImage shot = new BufferedImage(Main.width, Main.height + loud.barHeight, BufferedImage.TYPE_INT_ARGB);
			loud.paint(shot.getGraphics());
			// Checks the bar's middle row at x = 0, which lies below the picture height.
			assertTrue(shot.getRGB(0, Main.height + loud.barHeight / 2) != 0);
		} finally {
			Main.jm = program;
		}
	}

	/** Where a frame of the path lies on the screen. */
	static Point at(int frame) {
		Point window = jm.getLocationOnScreen();
		// The path coordinates are relative to the component, so the window's screen origin is
		// added.
		return new Point(window.x + Math.round(jm.mx[frame][0]), window.y + Math.round(jm.my[frame][0]));
	}

	@Test
	public void scratchDragsTheNeedleAlongThePathAndTheSoundFollows() throws Exception {
		Point grab = at(90), drag = at(94);
		robot.mouseMove(grab.x, grab.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// The pause gives the drag handler time to run before the state is read.
		Thread.sleep(600);
		assertEquals(90, jm.getCurrentFrame(), 0.1);
		assertFalse(jm.turnTable.play);
		robot.mouseMove(drag.x, drag.y);
		Thread.sleep(600);
		assertEquals(94, jm.getCurrentFrame(), 0.1);
		assertEquals(jm.curve2Sound(jm.getCurrentFrame()), jm.turnTable.newpos, 1e-3);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		// Releasing the button hands the sound back to the turntable.
		assertTrue(jm.turnTable.play);

		// smoothing keeps both ends of the path: their neighbours lie farther than 12 px
		JCurveManipulator.PATH_SMOOTHING = 3;
		jm.computeManipulationPath(0);
		JCurveManipulator.PATH_SMOOTHING = Main.curveSmoothing;
		assertEquals(jm.mx[0][0], jm.pathx[0], 0);
		assertEquals(jm.my[143][0], jm.pathy[143], 0);
	}

	@Test
	public void releaseSpeedSetsThePlaybackRate() {
		// Pairs of release speed and expected ratio: speeds above 4 in size are clamped to ±4, and
		// a speed of 0 resumes at ratio 1.
		float[][] speedAndRatio = {{-5, -4}, {-1, -1}, {-0.5f, -0.5f}, {0, 1}, {0.5f, 0.5f}, {1, 1}, {5, 4}};
		for (float[] c : speedAndRatio) {
			jm.phys_speed = c[0];
			// The release is sent straight to the handler, bypassing the Robot, so phys_speed is
			// not overwritten by a real drag.
			jm.mouseReleased(new MouseEvent(jm, MouseEvent.MOUSE_RELEASED, 0, 0, 100, 100, 1, false, MouseEvent.BUTTON1));
			assertEquals(c[1], jm.playspeed_ratio, 0);
		}
	}

	@Test
	public void keysAndWheelStepOneFrame() {
		Point p = at(40);
		// With the pointer over the window, the wheel notch reaches jm.
		robot.mouseMove(p.x, p.y);
		jm.setCurrentFrame(40);
		robot.keyPress(KeyEvent.VK_X);
		robot.keyRelease(KeyEvent.VK_X);
		robot.waitForIdle();
		assertEquals(41, jm.getCurrentFrame(), 0);
		robot.keyPress(KeyEvent.VK_Z);
		robot.keyRelease(KeyEvent.VK_Z);
		robot.waitForIdle();
		assertEquals(40, jm.getCurrentFrame(), 0);
		robot.mouseWheel(1);
		robot.waitForIdle();
		assertEquals(39, jm.getCurrentFrame(), 0);
	}

	/** Runs the action with exits refused, and returns the status it asked to exit with, or -1. */
	static int exitStatus(Runnable action) {
		int[] status = {-1};
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
				if (p.getName().startsWith("exitVM.")) {
					// The permission name is "exitVM." followed by the status, so the number
					// starts at index 7.
					status[0] = Integer.parseInt(p.getName().substring(7));
					// The exception stops the exit; it is caught below so that the action simply
					// ends.
					throw new SecurityException(p.getName());
				}
			}
		});
		try {
			action.run();
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(null);
		}
		return status[0];
	}

	@Test
	public void closeBoxEndsTheProgram() {
		// The shape's bounds are relative to the component, like the path, so the window origin is
		// added before clicking.
		Rectangle box = jm.closeShape.getBounds();
		Point window = jm.getLocationOnScreen();
		assertEquals(0, exitStatus(() -> {
			robot.mouseMove(window.x + (int) box.getCenterX(), window.y + (int) box.getCenterY());
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			robot.waitForIdle();
		}));
	}

	@Test
	public void loadImagesReadsANumberedSequenceAndEndsOnAMissingFrame() throws Exception {
		File dir = Files.createTempDirectory("frames").toFile();
		for (int i = 8; i <= 10; i++)
			ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", new File(dir, String.format("f%02d.png", i)));
		String prefix = dir + File.separator + "f";
		Image[] movie = JMovie.loadImages(prefix, ".png", 8, 10);
		assertEquals(3, movie.length);
		assertEquals(3, movie[2].getWidth(null));
		// Asking for frame 11, which was never written, makes loading end the program with status
		// 0.
		assertEquals(0, exitStatus(() -> JMovie.loadImages(prefix, ".png", 8, 11)));
	}
}
