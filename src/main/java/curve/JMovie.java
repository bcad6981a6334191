/*
 * Shows a seek bar with a needle for a sequence of curve frames and keeps a turntable-driven sound
 * track in step with it. The constructor first reads the curve files, which give the frame count
 * and the cumulative frame mark where each file ends. It then opens the sound, pairs each curve
 * mark with an audio time and derives a speed for each segment in curve frames per audio buffer.
 * setCurrentFrame is the one path that moves the position: bar drags, the wheel, keys and
 * Turntable.getPos all go through it, and it maps the frame to a sound time through curve2Sound.
 */
package curve;

import jass.generators.AudioFileBuffer;
import jass.render.SourcePlayer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.URL;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;

public class JMovie extends JComponent implements MouseListener, MouseMotionListener, KeyListener, MouseWheelListener {

    static boolean debug = false;
    static boolean trails = false;
    int         margin = 20;
    int         videox = 0;
    int         videoy = 0;
    boolean     showBar = true;
    int         barHeight = 50;
    static Color dimColor = new Color(0f, 0f, 0f, 0.2f);
    static Color background = new Color(.8f, .8f, .8f);
    static Color transp_background = new Color(.4f, .5f, .9f, 0.6f);

    static Color bright;
    static Color dark;
    Image[]     movie;
    int width;
    int height;
    float       currentFrame = 0;

    /**
     * Curve points per frame, scaled into screen pixels by loadCurves; the second index has ten
     * slots but only slot 0 is filled here.
     */
    float[][]   mx;
    float[][]   my;
    boolean[][] edited;
    /**
     * Set to 1 while curve files are read and back to 0 if loading throws.
     */
    int  num = 0;
    String      editedFile = "";
    String      prefix, suffix;
    int         first, last;
    boolean     stabilized;

    Ellipse2D thumb   = new Ellipse2D.Float(0, 0, JCurveManipulator.msize, JCurveManipulator.msize);
    boolean draggingThumb = false;


    Turntable     turnTable;
    GramophoneGroove gramophoneGroove;
    float       soundlength;
    int         framecount;
    /**
     * Curve frames to advance per audio buffer in the current segment; curve2Sound overwrites it
     * whenever the frame changes, and Turntable.getPos multiplies it by playspeed_ratio.
     */
    float playspeed;
    float playspeed_ratio = 1.0f;
    AudioFileBuffer afbuf;

    static Image[] needleImages = new Image[8];
    /**
     * The needle images are already loaded here, because the static block runs before any instance
     * field initializer and ImageIcon waits for its image to load.
     */
    int    nwidth = needleImages[0].getWidth(null);
    int    nheight = needleImages[0].getHeight(null);
    /**
     * Audio times in seconds, paired index by index with curveMarks; both hold one entry per
     * segment boundary, so lengths must hold one fewer entry than there are curve files.
     */
    float[] audioMarks;
    float[] curveMarks;
    /**
     * Speed for each segment; the last entry copies the one before it.
     */
    float[] audioSpeeds;
    static {
	// Bar colours swap opacity with the background mode: a black background gets a fainter white
	// and a stronger black.
	if(Main.blackColor){
	    bright = new Color(1f, 1f, 1f, 0.4f);
	    dark = new Color(0f, 0f, 0f, 0.75f);
	}else{
	    bright = new Color(1f, 1f, 1f, 0.75f);
	    dark = new Color(0f, 0f, 0f, 0.4f);
	}
	for(int i=0; i<needleImages.length; i++){
	    // Loads needle0.png through needle7.png from beside Main on the classpath.
	    URL url = Main.class.getResource("needle"+i+".png");
	    needleImages[i] = new ImageIcon(url).getImage();
	}
    }
    public JMovie(URL[] curveURLs, Rectangle2D bb, URL soundURL, final float[] lengths ){
	// Must run first: it sets curveMarks and framecount, which the speed loop below reads.
	loadCurves(curveURLs, bb);
	setBackground(background);

	// load sound file
		float srate = 44100;
		int bufferSize = 2048;
		final int bufferSizeJavaSound = 8192;
		JProgress.setProgress(25);
		// Creeps the splash bar up by 2.5 percent every 100 ms from 25 percent; it stops once the
		// bar value reaches 800, which setProgress(80) forces as soon as the groove has loaded.
		Thread progressThread = new Thread() {
			public void run() {
				double p = 25;
				while(JProgress.bar.getValue() < 800) {
					JProgress.setProgress(p);
					try {
						sleep(100);
					} catch (Exception e) {
					}
					p += 2.5;
				}
			}
		};
		progressThread.start();
		
		gramophoneGroove = new GramophoneGroove( srate, bufferSize, soundURL);
		JProgress.setProgress(80);
		turnTable = new Turntable(srate, bufferSize);
		gramophoneGroove.setTurntable( turnTable );
		final SourcePlayer player = new SourcePlayer( bufferSize, bufferSizeJavaSound, srate);
		player.setUseNativeSound( false );
		try {
		    player.addSource( gramophoneGroove );
		} catch( Exception e ) {
		    e.printStackTrace();
		    System.exit(0);
		}
		afbuf = gramophoneGroove.getAudioFileBuffer();
		// Length in seconds: samples across all channels divided by the channel count and then by
		// the rate, so 882000 stereo samples at 44100 Hz give 10 seconds.
		soundlength = (afbuf.nFrames / afbuf.nChannels) / afbuf.srate;
		audioMarks = new float[lengths.length + 2];
		// add 0.0 and end point of audio
		audioMarks[0] = 0;
		for(int i=0; i<lengths.length; i++)
		    audioMarks[i + 1] = lengths[i];
		audioMarks[audioMarks.length - 1] = soundlength;
		audioSpeeds = new float[audioMarks.length];
		for(int i=1; i<audioSpeeds.length; i++){
		    // Samples in this segment set against its curve frames. Example: 100 curve frames
		    // against 441000 mono samples with 2048-sample buffers gives 441000/2048 ≈ 215.3
		    // buffers, so about 0.46 frames per buffer.
		    float nFrames = (audioMarks[i] - audioMarks[i-1])/soundlength * afbuf.nFrames;
		    float markFrames = curveMarks[i] - curveMarks[i-1];
		    // The channel count and the file-to-player rate ratio scale for nFrames counting every
		    // channel and for a file rate that differs from the player rate.
		    audioSpeeds[i-1] = markFrames / (nFrames / gramophoneGroove.getBufferSize()) * afbuf.nChannels * (afbuf.srate / gramophoneGroove.srate);
		}
		audioSpeeds[audioSpeeds.length-1] = audioSpeeds[audioSpeeds.length - 2];
		playspeed = audioSpeeds[0];
		// Starts the player one second later on its own thread, so the constructor returns before
		// audio begins.
		Thread run = new Thread(){
			public void run(){
								try {
									Thread.sleep(1000);
								} catch (Exception ex) {
								}
								player.start();
			}
		};
		run.start();
    }
    
    public Dimension getPreferredSize(){
	// A margin on every side, plus room below the picture for the bar when it is shown.
	return new Dimension( width + margin*2, height + margin*2 + (showBar?barHeight:0) );
    }
    public void paint(Graphics g) {
	// Nothing to draw until curves have loaded; this also keeps the division below from dividing
	// by zero.
	if( getFrameCount() == 0 ) return;
	Graphics2D g2 = (Graphics2D) g;

	if(showBar) {
	    // The bar runs through the middle of the strip below the picture: margin 20, height 1080
	    // and barHeight 50 give y = 1145.
	    int y = (int)(margin*2 + height + barHeight/2.0f);
	    g2.setColor(dark);
	    g2.drawLine(margin, y, margin + width, y);
	    g2.setColor(bright);
	    g2.drawLine(margin, y - 1, margin + width, y - 1);

	    // Needle x is proportional to currentFrame / framecount across the bar width; the image is
	    // drawn 12 pixels up and left of that point.
	    float cx = margin + Math.round(width*currentFrame/getFrameCount());
	    float cy = margin*2 + height + barHeight/2.0f;
	    g2.drawImage(needleImages[3], Math.round(cx)-12, Math.round(cy)-12, null);
	}
    }
    public int getFrameCount() {
	return framecount;
    }
    void repaintAll() {
	// Repaints only the bar strip, the same rectangle mousePressed tests.
	this.repaint( margin, height + margin*2, width, barHeight );
    }
    public void setCurrentFrame( float f ) {
	if( f == currentFrame ) return;
	// Wraps once by framecount - 1: with 1000 frames, -2 becomes 997 and 1000.5 becomes 1.5; a
	// value more than one span outside stays out of range.
	if( f < 0 ) {
	    f += getFrameCount() - 1;
	}
	if( f > getFrameCount() - 1) {
	    f -= getFrameCount() - 1;
	}
	// The turntable gets the wrapped f, so the sound wraps with the curve.
	this.turnTable.setPos( curve2Sound(f) );
	repaintAll();
	currentFrame = f;
	repaintAll();
    }
    public float curve2Sound(float f) {
	int i = 0;

	// Finds the first mark not below f and steps back one to the segment start; the clamp keeps
	// frames past the final mark in the last segment. With curveMarks {0,100,250,400,600}, f = 175
	// stops at 2, steps to 1, gives t = 75/150 = 0.5 and a time halfway between audioMarks[1] and
	// audioMarks[2].
	for(i=0; i<curveMarks.length && curveMarks[i]<f; i++);
	if(i>0) i--;
	if(i>curveMarks.length - 2) i = curveMarks.length - 2;
	float t = (f - curveMarks[i]) / (curveMarks[i+1]-curveMarks[i]);
	float sound = (audioMarks[i] + (audioMarks[i+1]-audioMarks[i]) * t);
	// Side effect: the playback speed switches to this segment's speed.
	playspeed = audioSpeeds[i];
	return sound;
    }
    public float getCurrentFrame() {
	return currentFrame;
    }
    int frameToInt(float frame) {
	// Rounds and clamps to 0..framecount-1, so the result can index per-frame arrays.
	int f = Math.round(frame);
	if( f < 0 ) { f = 0; }
	if( f > getFrameCount() - 1 ) { f = getFrameCount() - 1; }
	return f;
    }
    public int getIntCurrentFrame() {
	return frameToInt(currentFrame);
    }
    public void nextFrame() {
	setCurrentFrame( currentFrame+1 );
    }
    public void addFrames( float f ) {
	setCurrentFrame( currentFrame+f );
    }
    public void previousFrame() {
	setCurrentFrame( currentFrame-1 );
    }
    public boolean isLastFrame() {
	// Exact float comparison, so only a position landing exactly on framecount - 1 counts.
	if( currentFrame == getFrameCount()-1 )
	    return true;
	else
	    return false;
    }
    /**
     * Reads the curve files in two passes: the first takes the leading token of each file's first
     * line as its frame count, summing into framecount and curveMarks; the second skips that line
     * and stores two floats from each non-blank line into slot 0 of consecutive frames. A read or
     * parse error, or more point lines than the counts allow, lands in the catch and resets num to
     * 0.
     */
    public void loadCurves(URL[] filenames, Rectangle2D boundingbox) {
	setWindowTitle(editedFile);
	try {
	    curveMarks = new float[filenames.length + 1];
	    curveMarks[0] = 0;
	    framecount = 0;
	    for(int i=0; i<filenames.length; i++){
		Reader reader = new BufferedReader(new InputStreamReader(filenames[i].openStream()));
		LineNumberReader lineReader = new LineNumberReader(reader);
		StringTokenizer tokenizer = new StringTokenizer(lineReader.readLine());
		num = 1;
		int frames = Integer.parseInt(tokenizer.nextToken());
		framecount += frames;
		curveMarks[i+1] = framecount;
				reader.close();
	    }
	    mx = new float[getFrameCount()][10];
	    my = new float[getFrameCount()][10];
	    edited = new boolean[getFrameCount()][10];
	    width = Main.width;
	    height = Main.height;

	    {
		int ff = 0;	// current frame
		StringTokenizer tokenizer;
		for (int i = 0; i < filenames.length; i++) {
		    
		    Reader reader = new BufferedReader(new InputStreamReader(filenames[i].openStream()));
		    LineNumberReader lineReader = new LineNumberReader(reader);
		    tokenizer = new StringTokenizer(lineReader.readLine());
		    tokenizer.nextToken();
		    
		    JProgress.setProgress(15);
		    
		    // FIRST LINE of file IGNORED
		    
		    while (lineReader.ready()) {
				tokenizer = new StringTokenizer(lineReader.readLine());
				if (tokenizer.hasMoreTokens()) {
					mx[ff][0] = Float.parseFloat(tokenizer.nextToken());
					my[ff][0] = Float.parseFloat(tokenizer.nextToken());
					edited[ff][0] = false;
					ff++;
				}
		    }
		    reader.close();
		}
	    }
	    // MODIFY COORDINATES according to bounding box
	    for (int f = 0; f < getFrameCount(); f++) { // for each frame
			// Maps the bounding box onto the screen: bbX goes to 0 and bbX + bbWidth to width,
			// likewise for y; a negative box height flips the vertical axis.
			mx[f][0] = (float) ((mx[f][0] - boundingbox.getX()) /
					(boundingbox.getWidth())
					* width);
			my[f][0] = (float) ((my[f][0] - boundingbox.getY()) /
					(boundingbox.getHeight())
					* height);
	    }
	    JProgress.setProgress(20);
	    repaint();
	}
	catch (Exception e) {
	    e.printStackTrace();
	    num = 0;
	}
    }
    /**
     * Sets the title now if a JFrame already holds this component; otherwise, if it is not
     * visible, retries when it is shown. Called from the constructor, there is no frame yet.
     */
    void setWindowTitle(String title){
	JFrame frame = ((JFrame) getTopLevelAncestor());
	if(frame != null)
	    frame.setTitle(title);
	else
	    if(!this.isVisible()){
		this.addComponentListener(new ComponentAdapter(){
		    public void componentShown(ComponentEvent e){
			setWindowTitle(title);
		    }
		});
	    }
    }

    /**
     * Builds each name from prefix, padded index and suffix, so prefix "f", suffix ".png", first 1
     * and last 150 give f001.png to f150.png; exits if any file fails to load, which ImageIcon
     * reports as height -1.
     */
    public static Image[] loadImages( String prefix, String suffix, int first, int last ) {
	String filename;
	int num = last - first + 1;
	Image[] movie = new Image[num];
	for( int i = 0; i < num; i++ ) {
	    filename = prefix + format(i+first, last) + suffix;
	    System.out.println(" " + filename);
	    ImageIcon icon = new ImageIcon( filename );
	    if( icon.getIconHeight() == -1 ) {
		System.err.println("  File " + filename + " can't be loaded");
		System.exit(0);
	    }
	    movie[ i ] = icon.getImage();
	}
	return movie;
    }

    /**
     * Pads to two digits when max is below 100 and to three otherwise: format(7, 50) is "07",
     * format(7, 500) is "007", format(42, 500) is "042"; numbers of 1000 and up are not padded.
     */
    static String format( int i, int max ) {
	if( max < 100 ) {
	    if( i < 10 )
		return "0" + i;
	} else {
	    if( i < 10 )
		return "00" + i;
	    if( i < 100 )
		return "0" + i;
	}
	return i+"";
    }
    
    
    // events

    public void mouseClicked(MouseEvent obj) {
    }
    public void mousePressed(MouseEvent obj) {
	// grab the needle when the press lands on the progress bar
	if( new Rectangle(margin, height + margin*2, width, barHeight).contains(obj.getPoint()) ) {
	    draggingThumb = true;
	}
    }
    public void mouseReleased(MouseEvent obj) {
	draggingThumb = false;
    }
    public void mouseEntered(MouseEvent obj) {}
    public void mouseExited(MouseEvent obj) {}
    public void mouseDragged( MouseEvent obj ) {
	if( draggingThumb ) {
	    // Maps pointer x across the bar to a frame: margin 20, width 1920 and 1000 frames turn x =
	    // 980 into 500; a point left of the margin gives a negative frame that setCurrentFrame
	    // wraps.
	    float f = (float) ((obj.getX()-margin) * getFrameCount()) / width;
	    setCurrentFrame( f );
	}
    }
    public void mouseMoved( MouseEvent obj ) {
    }
    public void mouseWheelMoved(MouseWheelEvent e) {
	int r = e.getWheelRotation();
	// One frame per notch; rotation away from the user is negative and so moves forward.
	addFrames( -r );
    }
    public void keyPressed(KeyEvent e) {
 	// X steps forward one frame and Z steps back.
 	if (e.getKeyCode() == KeyEvent.VK_X) {
 	    nextFrame();
 	} else if (e.getKeyCode() == KeyEvent.VK_Z) {
 	    previousFrame();
 	}
    }
    public void keyReleased(KeyEvent e) {}
    public void keyTyped(KeyEvent e){}
}
