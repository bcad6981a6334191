/*
 * Starts the program: each sound, curve and image name resolves to a file in the working directory
 * when one exists and to a classpath resource otherwise. A splash is shown, and one second later
 * an undecorated frame holding the curve manipulator is built. Screen size goes into the static
 * width and height that JMovie reads when scaling curves.
 */
package curve;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.URL;

import javax.swing.JFrame;

public class Main extends JFrame {
	
	static String soundFile = "pinkfloyd.wav";
	/**
	 * Audio times in seconds where each curve file after the first begins; one fewer entry than
	 * curveFiles.
	 */
	static float[] lengths = {164.28f, 378.36f, 644.47f};
	static String[] curveFiles = {"pinkfloyd1.ma", "pinkfloyd2.ma", "pinkfloyd3.ma", "pinkfloyd4.ma" };
	static float x0=-5.56219f,y0=10.946835f, x1=105.530785f, y1=94.30371f;
	/**
	 * The box starts at y1 with height y0 - y1, negative here, so loadCurves maps y1 to the top
	 * and y0 to the bottom.
	 */
	static Rectangle2D boundingBox = new Rectangle2D.Float(x0, y1, x1-x0, y0-y1);
	
	static String imageFile = "pinkfloyd.jpg";

	static boolean blackColor = true;
	static int width, height;
	static int curveSmoothing = 0;
	static float playspeed;
	Container content = getContentPane();

	static JMovie jm;
	public static void main(String[] argv) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		width = screenSize.width;
		height = screenSize.height;

		URL soundURL, imageURL, curveURLs[] = new URL[curveFiles.length];
		if (new File(soundFile).exists()) {
			try {
				soundURL = new File(soundFile).toURL();
			} catch (Exception ex) {
				return;
			}
		} else {
			soundURL = Main.class.getResource(soundFile);
		}
		for (int i = 0; i < curveFiles.length; i++) {
			if (new File(curveFiles[i]).exists()) {
				try {
				    curveURLs[i] = (new File(curveFiles[i])).toURL();
				} catch (Exception ex) {
				    return;
				}
			} else {
				curveURLs[i] = Main.class.getResource(curveFiles[i]);
			}

		}
		if (new File(imageFile).exists()) {
			try {
			    imageURL = (new File(imageFile)).toURL();
			} catch (Exception ex) {
			    return;
			}
		} else {
			imageURL = Main.class.getResource(imageFile);
		}
		new JProgress();
		Thread run = new Thread(){
				public void run(){
				try {
					sleep(1000);
				} catch (Exception ex) {
				}
				new Main(imageURL, curveURLs, boundingBox, soundURL, lengths );
				}
		};
		run.start();
	}

	public Main(URL imageURL, URL[] curveURLs, Rectangle2D boundingBox, URL soundURL, float[] lengths ) {
		JProgress.setProgress(10);
		setUndecorated(true);
		// Stored in the static jm, which Turntable.getPos uses to advance the frame.
		jm = new JCurveManipulator(imageURL, curveURLs, boundingBox, soundURL, lengths);
		content.add(jm, BorderLayout.CENTER);
		pack();
		jm.requestFocus();
		center();
	}
        public void center(){
			// re-center
			JProgress.finished();
			setVisible(false);
			pack();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			int x = (screenSize.width - getWidth())/2;
			int y = (screenSize.height - getHeight())/2;
			setLocation(x,y);
			setVisible(true);
        }
}
