/*
 * Turns a movie view into a draggable scrubber. Pressing inside the view builds a smoothed
 * on-screen path of marker 0 across all frames. Each drag maps the mouse to the nearest fractional
 * frame on that path. A Swing timer then runs a spring-damper that pulls the current frame toward
 * that target. setCurrentFrame pushes each needle position into short history arrays, which paint
 * draws as a fading trail over a cached background image. mousePressed must run before any drag,
 * because it builds pathx/pathy, which dragging and path interpolation read; on release the timer
 * stops and the last simulated speed picks a playback speed ratio.
 */
package curve;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.Timer;

public class JCurveManipulator extends JMovie implements ActionListener {
	static int PATH_SMOOTHING = Main.curveSmoothing;
	static float FRAME_ATTRACTION = 0.5f;
	static float DAMPING = 1.0f; 
	static float DAMPING_STUCK = 0.65f; 
	static float DAMPING_TOSSED = 0.5f; 
	/**
	 * Timer period in seconds: 0.02 gives 20 ms ticks, and the same value divides frame
	 * differences to get speed.
	 */
	static float speedcomputationtime=0.02f;
	static Cursor EMPTY_CURSOR = Cursor.getDefaultCursor(); 
	static Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor(); 
	static int msize=10;
	/**
	 * Integer division: (10-1)/2 = 4.
	 */
	static int mradius=(msize-1)/2;
	static Color mcolor= new Color(0f,1f,0f,0.5f);
	static Color mcolor_bg= new Color(0f,1f,0f,0.15f);
	static Color tcolor = new Color(0f,1f,0f,0.2f);
	static Color tcolor0 = new Color(1f,0f,0f,0.2f);
	static Color tcolor1 = new Color(1f,1f,0f,0.3f);
	
		
	static Stroke stroke2=new BasicStroke(2f);
	static Stroke stroke1=new BasicStroke(1f);
	int dragged;
	int offx;
	int offy;
	int mousex;
	int mousey;
	static final long time0 = System.currentTimeMillis();
	Timer physicsengine;
	float speed;
	/**
	 * Ring buffer of the last 10 frames sampled by the timer; its average gives a smoothed
	 * position for the speed estimate.
	 */
	float[] history_frames ; 
	int history_index;
	float oldsmoothedpos;
	boolean physicsOn;
	float phys_destframe;
	float phys_speed;
	float phys_force;
	boolean phys_stuck;
	boolean phys_tossed;
	float phys_grip;
	
	int stabx0;
	int staby0;
	float[] pathx,pathy;
	float needlex = -1000;
	float needley = -1000;
	/**
	 * Trail length; index HIST_SIZE-1 always holds the newest needle sample and index 0 the
	 * oldest.
	 */
	final int HIST_SIZE = 5;
	float[] hist_needlex = new float[HIST_SIZE];
	float[] hist_needley = new float[HIST_SIZE];
	float[] hist_needlesize = new float[HIST_SIZE];
	
	/**
	 * A new TYPE_INT_ARGB image starts fully transparent, so this cursor shows nothing; it is set
	 * only in debug mode.
	 */
	static Cursor nocursor = Toolkit.getDefaultToolkit().createCustomCursor(
            new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB),
            new Point(0, 0),
            "NO_CURSOR");

	static Cursor defaultcursor = Cursor.getDefaultCursor();
	public JCurveManipulator(URL imageURL,URL[] curveURLs,Rectangle2D boundingBox,URL soundURL,float lengths[]) { 
		super(curveURLs,boundingBox,soundURL,lengths);
		margin = 0;
		dragged = -1;
		physicsengine = new Timer((int)(1000*speedcomputationtime),this);
		speed = 0;
		history_frames = new float[10];
		history_index = 0;
		oldsmoothedpos = 0;
		physicsOn = false;
		phys_destframe = 0;
		phys_speed = 0;
		phys_force = 0;
		phys_stuck = false;
		phys_tossed = false;
		phys_grip = 1;
		addMouseListener(this); 
		addMouseMotionListener(this); 
		addMouseWheelListener(this); 
		addKeyListener(this); 
		setFocusable(true);
		showBar = false;
		bgImage = new ImageIcon(imageURL).getImage();
		// Needs bgImage already loaded and width/height set by the superclass constructor.
		updateCurveImage();
		
	}
	Image bgImage;
	Image curveImage;
	/**
	 * Bakes the scaled background and a boxed cross into one image so that paint only blits it,
	 * and records the box as closeShape for the hit test in mousePressed.
	 */
	void updateCurveImage(){
		JProgress.setProgress(90);
		BufferedImage im = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D)im.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		Composite old = g.getComposite();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
		g.drawImage(bgImage,0,0,width,height,null);
		g.setComposite(old);
		// draw cross
		float thickness = 1,r=3,r0=5;
		// With r=3 the centre is 13 px from the right and top edges; the box spans r0=5 on each
		// side.
		float x0=width-r*4-1,y0=r*4+1;
		line3d(g,x0-r,y0-r,x0+r,y0+r,thickness);
		line3d(g,x0-r,y0+r,x0+r,y0-r,thickness);
		line3d(g,x0-r0,y0-r0,x0-r0,y0+r0,thickness);
		line3d(g,x0+r0,y0-r0,x0+r0,y0+r0,thickness);
		line3d(g,x0-r0,y0-r0,x0+r0,y0-r0,thickness);
		line3d(g,x0-r0,y0+r0,x0+r0,y0+r0,thickness);
		closeShape = new Rectangle2D.Float(x0-r0,y0-r0,2*r0,2*r0);
		curveImage = im;
	}
	/**
	 * Draws a bright copy shifted by +thickness/2, a dark copy shifted by -thickness/2 and a thin
	 * translucent grey line between them, which gives an embossed edge.
	 */
	void line3d(Graphics2D g,float x1,float y1,float x2,float y2,float thickness){
		g.setStroke(new BasicStroke(thickness));
		g.setColor(bright);
		g.draw(new Line2D.Float(x1+0.5f*thickness,y1+0.5f*thickness,x2+0.5f*thickness,y2+0.5f*thickness));
		g.setColor(dark);
		g.draw(new Line2D.Float(x1-0.5f*thickness,y1-0.5f*thickness,x2-0.5f*thickness,y2-0.5f*thickness));
		g.setStroke(new BasicStroke(0.5f*thickness));
		g.setColor(new Color(0.5f,0.5f,0.5f,0.2f));
		g.draw(new Line2D.Float(x1,y1,x2,y2));
		
	}

	/**
	 * Black line shifted up-left by 0.3*thickness, with its width scaled by scale.
	 */
	void line3d_shadow(Graphics2D g,float x1,float y1,float x2,float y2,float thickness,float scale){
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON); 
		g.setStroke(new BasicStroke(thickness*scale));
		g.setColor(Color.black);
		g.draw(new Line2D.Float(x1-0.3f*thickness,y1-0.3f*thickness,x2-0.3f*thickness,y2-0.3f*thickness));
	}

	/**
	 * White counterpart of line3d_shadow, shifted down-right by 0.3*thickness.
	 */
	void line3d_light(Graphics2D g,float x1,float y1,float x2,float y2,float thickness,float scale){
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON); 
		g.setStroke(new BasicStroke(thickness*scale));
		g.setColor(Color.white);
		g.draw(new Line2D.Float(x1+0.3f*thickness,y1+0.3f*thickness,x2+0.3f*thickness,y2+0.3f*thickness));
	}
	
	void line3d_mid(Graphics2D g,float x1,float y1,float x2,float y2,float thickness){
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON); 
		g.setStroke(new BasicStroke(thickness*0.35f));
		g.setColor(Color.white);
		g.draw(new Line2D.Float(x1,y1,x2,y2));
		
	}
	Shape closeShape = null;
	/**
	 * Draws the superclass, then the cached image, then the trail from oldest to newest.
	 */
	public void paint(Graphics graphics) { 
		Graphics2D g = (Graphics2D)graphics;
		super.paint(g);
		g.drawImage(curveImage,0,0,null);
		for (int i = 0; i < HIST_SIZE; i++) {
			// With HIST_SIZE 5 the alphas are 0.1, 0.2, 0.3 and 0.4, and 1 for the newest needle.
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)(i==HIST_SIZE-1?1:(i+1)/10.)));
			// The size is truncated to pick a needle image, which is drawn 12 px up-left of the
			// sampled point.
			g.drawImage(needleImages[(int)hist_needlesize[i]],
					Math.round(hist_needlex[i])-12,
					Math.round(hist_needley[i])-12, null);
		}


		if(debug){
			if(pathx!=null){
				if(dragged>-1) {
				
					g.setColor(Color.black);
					for(int i=0;i<pathx.length;i++) g.drawRect(Math.round(pathx[i]-2),Math.round(pathy[i]-2),3,3);
					g.setColor(Color.blue);
					g.fillRect(mousex-3,mousey-3,3+1,3+1);
					g.drawRect((int)interpolated_pathx(phys_destframe)-3,(int)interpolated_pathy(phys_destframe)-3,3+1,3+1);
				}
			}
		}
	}

	/**
	 * Repaints a box around every trail point; setCurrentFrame calls it both before and after
	 * moving the needle, so the old and new areas are redrawn.
	 */
	void repaintNeedle() {
		if(!debug)
			for (int i = 0; i < HIST_SIZE; i++)
				repaint((int)hist_needlex[i]-20, (int)hist_needley[i]-20, 
						20+nwidth+1, 20+nheight+1);
		
			else repaint();
			
		}
	
	int int_interpolated_mx(float f, int m){
		return Math.round(interpolated_mx(f,m));
	}

	int int_interpolated_my(float f, int m){
		return Math.round(interpolated_my(f,m));
	}


	/**
	 * Linear blend of frames floor(f) and floor(f)+1, with indices clamped to the frame range. For
	 * f=2.25 it gives 0.75*mx[2]+0.25*mx[3], truncated to an int. Past the last frame both indices
	 * equal the last one. For -1<f<0 both indices are 0 and 1 with a negative t, so the result
	 * extrapolates.
	 */
	float interpolated_mx(float f, int m){ 
		int f0=(int)f;
		int f1=f0+1;
		float t = f-f0;
		if(f0>=getFrameCount()) f0=getFrameCount()-1;
		if(f1>=getFrameCount()) f1=getFrameCount()-1;
		if(f0<0) f0=0;
		if(f1<0) f1=0;
		return (int)(mx[f0][m]*(1-t)+mx[f1][m]*t);
	}

	float interpolated_my(float f, int m){
		int f0=(int)f;
		int f1=f0+1;
		float t = f-f0;
		if(f0>=getFrameCount()) f0=getFrameCount()-1;
		if(f1>=getFrameCount()) f1=getFrameCount()-1;
		if(f0<0) f0=0;
		if(f1<0) f1=0;
		return (int)(my[f0][m]*(1-t)+my[f1][m]*t);
	}



	/**
	 * Same blending over the smoothed drag path instead of the raw marker track.
	 */
	float interpolated_pathx(float f){
		int f0=(int)f;
		int f1=f0+1;
		float t = f-f0;
		if(f0>=getFrameCount()) f0=getFrameCount()-1;
		if(f1>=getFrameCount()) f1=getFrameCount()-1;
		if(f0<0) f0=0;
		if(f1<0) f1=0;

		return (int)(pathx[f0]*(1-t)+pathx[f1]*t);
	}

	float interpolated_pathy(float f){
		int f0=(int)f;
		int f1=f0+1;
		float t = f-f0;
		if(f0>=getFrameCount()) f0=getFrameCount()-1;
		if(f1>=getFrameCount()) f1=getFrameCount()-1;
		if(f0<0) f0=0;
		if(f1<0) f1=0;
		return (int)(pathy[f0]*(1-t)+pathy[f1]*t);
	}

	
	/**
	 * Only one marker exists: any point inside the component picks marker 0, otherwise -1.
	 */
	public int pick(int x, int y) { 
		Rectangle rect = new Rectangle(margin,margin,width,height);
		if(rect.contains(x,y)) return 0;
		return -1;
	} 
	
	
	/**
	 * Searches every segment for the one nearest the point and returns its index plus the
	 * fractional position on it. On ties the earlier segment wins.
	 */
	public float pickFrame(int x, int y){ 
		float bestT_fw = 0;
		float mindist_fw = 100000; 
		for(int t=0;t<pathx.length-1;t++) {
			float dist = getSqrDistance(x,y,pathx[t],pathy[t],pathx[t+1],pathy[t+1]);
			if(dist<mindist_fw){
				bestT_fw = t+getClosestT(x,y,pathx[t],pathy[t],pathx[t+1],pathy[t+1]);
				mindist_fw=dist;
			}
		}
		return bestT_fw;
	} 

	
	public void repaint(int x,int y,int radius) {
		repaint(x-radius,y-radius,radius*2+1,radius*2+1);
	}

	
	public void mouseExited(MouseEvent evt) { 
	} 

	public void mouseEntered(MouseEvent evt) { 
	} 

	public void mouseClicked(MouseEvent evt) { 
	} 

	/**
	 * While a press is active, plain move events are handled like drags.
	 */
	public void mouseMoved(MouseEvent evt) { 
		if(dragged!=-1) mouseDragged(evt);
	} 

	boolean firstDrag;
	
	public void mousePressed(MouseEvent evt) { 
		
		 
		// Pressing the close box exits the program.
		if(closeShape!=null&&closeShape.contains(evt.getPoint())){
			System.exit(0);
		}
		
		turnTable.play = false;
		firstDrag = true;
		setCursor(EMPTY_CURSOR);
		super.mousePressed(evt);
		int x = evt.getX();
		int y = evt.getY();
		dragged = pick(x,y);
		phys_tossed = false;
		phys_stuck = false;
		if(dragged>-1) { 
			// Runs after dragged is set, so the stabilisation compensation applies; pickFrame
			// below reads the path it builds.
			computeManipulationPath(dragged);
			offx=0;
			offy=0;
			mousex = x - offx;
			mousey = y - offy;
			float f = pickFrame(x,y);
			turnTable.setSmoothness(4);
			// startPhysics resets phys_destframe to the current frame, so the picked frame is
			// assigned after it.
			startPhysics();
			phys_destframe = f;
			if(debug) setCursor(nocursor);
		}

	} 
	
	/**
	 * Builds each frame's screen position of the marker, then runs PATH_SMOOTHING averaging
	 * passes. Each pass averages the run of neighbouring frames that stay within maxdist px of the
	 * frame. Results go to temporary copies, so a pass reads only the values from before it
	 * started. The radius shrinks as 12, 3, 0.75.
	 */
	void computeManipulationPath(int marker){
		
		pathx = new float[getFrameCount()];
		pathy = new float[getFrameCount()];
		for(int f=0;f<getFrameCount();f++){
			pathx[f]=mx[f][marker]+getXCompensation(f);
			pathy[f]=my[f][marker]+getYCompensation(f);
		}
		
		
		//smooth
		float maxdist = 12;
		for(int r = 0;r<PATH_SMOOTHING;r++){
			float[] tmppathx = new float[pathx.length];
			float[] tmppathy = new float[pathy.length];
			for(int i=0;i<tmppathx.length;i++) tmppathx[i]=pathx[i];
			for(int i=0;i<tmppathy.length;i++) tmppathy[i]=pathy[i]; 
	
			for(int f=0;f<getFrameCount();f++){
	
				float d=0;
				int minf=f;
				// Scans backwards until a point lies maxdist or more away, or index 0 is passed.
				while(minf>=0 && d<maxdist){
					d=(float)Math.sqrt((pathx[minf]-pathx[f])*(pathx[minf]-pathx[f]) + (pathy[minf]-pathy[f])*(pathy[minf]-pathy[f]));
					minf--;
				}
				// The loop runs one step past the first point at or beyond maxdist, 2 steps back to the
				// last point inside; run off the start with all points inside, it ends 1 step past
				// point 0. Since f itself has distance 0, the window always contains f and sum is
				// never zero.
				minf+=d<maxdist?1:2;
				if(minf<0) minf=0;
	
				d=0;
				int maxf=f;
				while(maxf<getFrameCount() && d<maxdist){
					d=(float)Math.sqrt((pathx[maxf]-pathx[f])*(pathx[maxf]-pathx[f]) + (pathy[maxf]-pathy[f])*(pathy[maxf]-pathy[f]));
					maxf++;
				}
				// Mirror of the backward adjustment on the forward side.
				maxf-=d<maxdist?1:2;
				if(maxf>=getFrameCount()) maxf=getFrameCount()-1;
	
				int sum=0;
				float sx=0;
				float sy=0;
				for(int f2 = minf;f2<=maxf;f2++){
					sx+=pathx[f2];
					sy+=pathy[f2];
					sum++;
				}
	
				tmppathx[f]=sx/sum;
				tmppathy[f]=sy/sum;
	
			}
			for(int i=0;i<tmppathx.length;i++) pathx[i]=tmppathx[i];
			for(int i=0;i<tmppathy.length;i++) pathy[i]=tmppathy[i];
			maxdist/=4;
		}

	}
	
	/**
	 * When stabilised during a drag, offsets frame f by the difference between marker 0's position
	 * at f and stabx0.
	 */
	float getXCompensation(float f){
		if(stabilized && dragged!=-1){
			return -interpolated_mx(f,0)+stabx0;
		} else {
			return 0;
		}
	}

	float getYCompensation(float f){
		if(stabilized && dragged!=-1){
			return -interpolated_my(f,0)+staby0;
		} else {
			return 0;
		}
	}

	/**
	 * While dragging, the needle follows the smoothed path; otherwise it follows raw marker 0.
	 */
	public void setCurrentFrame(float f) {
		repaintNeedle();
		super.setCurrentFrame(f);
		if(dragged>-1){ 
			needlex = interpolated_pathx(f);
			needley = interpolated_pathy(f);
		} else {
			needlex = interpolated_mx(f,0);
			needley = interpolated_my(f,0);
			
		}
		scroll(hist_needlex);
		hist_needlex[HIST_SIZE - 1] = needlex;
		scroll(hist_needley);
		hist_needley[HIST_SIZE - 1] = needley;
		scroll(hist_needlesize);
		// The stored size later indexes needleImages after truncation.
		hist_needlesize[HIST_SIZE - 1] = gramophoneGroove.power() * 7;
		repaintNeedle();
	}
	
	/**
	 * Shifts every element one slot toward index 0 and drops the oldest; the caller then
	 * overwrites the last slot.
	 */
	private void scroll(float[] array) {
		for (int i = 1; i < array.length; i++) 
			array[i-1] = array[i];
	}

	/**
	 * Runs every timer tick. It updates the smoothed speed and resolves the stuck and tossed
	 * states. It then adds a spring force toward phys_destframe minus damping to phys_speed, and
	 * advances the frame. Example, not stuck: dest 10, f 6, speed 1 gives df=0.5*4-1=1, so speed
	 * becomes 2 and the frame becomes 8.
	 */
	public void actionPerformed(ActionEvent evt) { 
		
		if(!physicsOn) return;

		history_frames[history_index] = getCurrentFrame();
		history_index=(history_index+1)%history_frames.length;

		float totalpos=0;
		for(int i=0;i<history_frames.length;i++){
			totalpos+=history_frames[i];
		}
		float smoothedpos = totalpos/history_frames.length;

		speed = (smoothedpos-oldsmoothedpos)/(speedcomputationtime);
		oldsmoothedpos = smoothedpos;

		float f = getCurrentFrame();
		if(phys_stuck && !phys_tossed){
			// Stuck on a whole frame but moving away from the target counts as tossed.
			if((phys_destframe-f)*phys_speed<0) phys_tossed=true;
		} else if(phys_tossed && !phys_stuck){
			phys_tossed=false;
		}

		float df;
		
		if(!phys_stuck) df = FRAME_ATTRACTION*(phys_destframe-f) - phys_speed*DAMPING;
		else if(!phys_tossed) df = FRAME_ATTRACTION*(phys_destframe-f) - phys_speed*DAMPING_STUCK;
		else df = -phys_speed*DAMPING_TOSSED;

		
		
		phys_force = df;
		phys_speed += phys_force;
		float frame = f+phys_speed;
		setCurrentFrame(frame);
		// The frame is set first, even if out of range; the speed then reverses so the next tick
		// bounces back.
		if(frame<0 || frame>getFrameCount()-1) phys_speed*=-1;

	} 

	/**
	 * Fills the history with the current frame so the first speed estimate is 0, and starts the
	 * timer only if it is not already running.
	 */
	void startPhysics(){ 
		physicsOn=true;
		for(int i=0;i<history_frames.length;i++){
			history_frames[i] = getCurrentFrame();
			phys_force = 0;
			phys_speed = 0;
		}
		phys_destframe=getCurrentFrame();
		if(!physicsengine.isRunning()) physicsengine.start();
	}

	void stopPhysics(){
		physicsOn=false;
		physicsengine.stop();
	}

	/**
	 * The first drag event after a press raises the turntable smoothness to 10.
	 */
	public void mouseDragged(MouseEvent evt) { 
		super.mouseDragged(evt);
		if(firstDrag) {
			turnTable.setSmoothness(10);
			firstDrag=false;
		}
		float f = getCurrentFrame();
		// The search is seeded from the physics target, so the match stays near the previous
		// position where the path crosses itself.
		if(physicsOn && f!=phys_destframe) f = phys_destframe;
		int x = evt.getX();
		int y = evt.getY();
		mousex = x;
		mousey = y;
		if(dragged!=-1){
			float frame = getClosestT(pathx, pathy, f, mousex, mousey);
			phys_destframe= frame;
			// The frame is whole only when the closest point is a path vertex, which marks the
			// target as stuck.
			phys_stuck = (int)frame==frame;
		}

	} 

	
	/**
	 * Searches forward from floor(t0) and backward from ceil(t0) one segment at a time. Each
	 * direction stops once the distance rises, so it finds the local minimum nearest t0 rather
	 * than the global one. The nearer of the two results wins, with ties going backward.
	 */
	static float getClosestT(float[] pathx, float[] pathy, float t0, int x, int y) {
		float bestT_fw = t0;
		float mindist_fw = 100000;
		float prevdist = -1;
		boolean stop = false;
		for(int t=Math.max(0, (int)t0);t<pathx.length-1 && !stop;t++) {
			float dist = getSqrDistance(x,y,pathx[t],pathy[t],pathx[t+1],pathy[t+1]);
			stop = prevdist!=-1 && dist-prevdist>0;
			prevdist=dist;
			if(dist<mindist_fw){
				bestT_fw = t+getClosestT(x,y,pathx[t],pathy[t],pathx[t+1],pathy[t+1]);
				mindist_fw=dist;
			}
		}
		float bestT_bw = t0;
		float mindist_bw = 100000;
		prevdist=-1;
		stop=false;
		for(int t=Math.min(pathx.length-1, (int)(t0+0.99999f));t>0 && !stop;t--) {
			float dist = getSqrDistance(x,y,pathx[t-1],pathy[t-1],pathx[t],pathy[t]);
			stop = prevdist!=-1 && dist-prevdist>0;
			prevdist=dist;
			if(dist<mindist_bw){
				bestT_bw = t-1+getClosestT(x,y,pathx[t-1],pathy[t-1],pathx[t],pathy[t]);
				mindist_bw=dist;
			}
		}
		return mindist_fw<mindist_bw?bestT_fw:bestT_bw;
	}
	
	/**
	 * Converts the final phys_speed, in frames per tick, into a playback ratio. For example, -1.0
	 * is below -0.75 but not below -3, so it gives -1; any value within ±0.1 gives 1.
	 */
	public void mouseReleased(MouseEvent evt) { 
		super.mouseReleased(evt);
		setCursor(DEFAULT_CURSOR);
		turnTable.setSmoothness(4);
		stopPhysics();
		dragged=-1;
		phys_force = 0;
		System.out.println(phys_speed);
		float S1 = 0.1f;
		float S2 = 0.75f;
		float S3 = 3f;
		if (phys_speed< -S3) playspeed_ratio = -4f;
		else if (phys_speed< -S2) playspeed_ratio = -1f;
		else if (phys_speed< -S1) playspeed_ratio = -0.5f;
		else if (phys_speed> +S3)	playspeed_ratio = +4f;
		else if (phys_speed> +S2)	playspeed_ratio = +1f;
		else if (phys_speed> +S1)	playspeed_ratio = +0.5f;
		else playspeed_ratio=1f;
		
		phys_speed = 0;
		if(debug) setCursor(defaultcursor);
		turnTable.play=true;

	} 
	
	
	/**
	 * Projection parameter of (x,y) onto the segment, clamped to [0,1]. For (5,5) on (0,0)-(10,0):
	 * t=-(-50)/100=0.5.
	 */
	static float getClosestT(float x,float y,float x1,float y1,float x2,float y2){
		float x0,dx,y0,dy;
		x0 = x1-x;
		dx = x2-x1;
		y0 = y1-y;
		dy = y2-y1;
		float t = -(x0*dx+y0*dy)/((dx*dx)+(dy*dy));
		if(t<0) t=0;
		if(t>1) t=1;
		return t;
	}
	
	/**
	 * Squared distance to the clamped closest point; the example above gives 0+25=25.
	 */
	static float getSqrDistance(float x,float y,float x1,float y1,float x2,float y2){
		float t  = getClosestT(x,y,x1,y1,x2,y2);
		float xx = x1*(1-t)+x2*t;
		float yy = y1*(1-t)+y2*t;
		return (xx-x)*(xx-x)+(yy-y)*(yy-y);
	}

}
