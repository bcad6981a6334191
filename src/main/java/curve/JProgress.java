/*
 * Splash window with a loading picture and a progress bar that other classes drive through static
 * calls while the song loads.
 */
package curve;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

public class JProgress extends JWindow {
    static public JProgressBar bar = new JProgressBar(0, 1000);
    public JProgress(){
        Container c = getContentPane();
	ImageIcon img = new ImageIcon(Main.class.getResource("loading.jpg"));
        c.add(new JLabel(img), BorderLayout.CENTER);
        c.add(bar, BorderLayout.NORTH);
	bar.setPreferredSize(new Dimension(img.getIconWidth(), 25));
        bar.setStringPainted(false);
        setProgress(0);
	pack();
	setAlwaysOnTop(true);
        center();
    }
    public void center(){
	setVisible(false);
	pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	int x = (screenSize.width - getWidth())/2;
        int y = (screenSize.height - getHeight())/2;
        setLocation(x,y);
	setVisible(true);
    }
    /**
     * Takes percent and stores tenths, so 80 sets the bar value to 800.
     */
    public static void setProgress(double d){
	bar.setValue((int)(d*10));
        bar.setString("Loading song...");
    }
	/**
	 * Hides whichever window holds the bar, which is the splash window once it has been built.
	 */
	static public void finished(){
		bar.getTopLevelAncestor().setVisible(false);
	}
}
