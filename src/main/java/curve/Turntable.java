/*
 * Smooths the requested sound position over recent reads and, on each read, advances the frame of
 * Main.jm by its play speed.
 */
package curve;

public class Turntable{
	public boolean    play = true;
    static double     currentPos = 0;
    double            currentTime = 0, dt, freq = .5;
    final int N = 20;
    int n = 5;
    boolean stopped = true;
    double   newpos = 0;
	double[] pos = new double[N];
	int index = 0;
    public Turntable( float srate, int bufferSize) {
		// Seconds per buffer, e.g. 2048 / 44100 ≈ 0.046.
		dt = bufferSize / srate;
    }
    public void setPos(double p) {
		newpos = p;
    }
    public double getPos() {
		pos[index] = newpos;
		double sum = 0;
		// average of the last n positions in the ring buffer
		for(int i=index; i>index-n; sum+=pos[i>=0?i:i+N], i--);
	    currentPos = sum / n;
		index = (index+1)%N;
		if( play ) {
			if( Main.jm != null )
			Main.jm.setCurrentFrame( Main.jm.currentFrame + Main.jm.playspeed*Main.jm.playspeed_ratio );
		}
	return currentPos;
    }
	public void setSmoothness(int s) { 
		n = s;
	}
	/**
	 * Fills the whole history with one position, so later averages no longer include older
	 * positions.
	 */
	public void resetHistory(float newpos){
		for(int i=0; i<N; i++){
			pos[i] = newpos;
		}
	}
}
