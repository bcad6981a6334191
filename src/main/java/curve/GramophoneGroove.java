package curve;

import jass.generators.AudioGroove;

import java.net.URL;

public class GramophoneGroove extends AudioGroove {
	Turntable turnTable;
	float volume = 1.0f;
	float power = 0.0f;
	
	public GramophoneGroove(int size) {
		super(size);
	}

	public GramophoneGroove(float srate, int bufferSize, String fileName) {
		super(srate, bufferSize, fileName);
	}

	public GramophoneGroove(float srate, int bufferSize, URL url) {
		super(srate, bufferSize, url);
	}

	public void setTurntable(Turntable t) {
		this.turnTable = t;
	}
		

	public double getPositionOfNeedle() {
		return turnTable.getPos();
	}
	
	public float getLength() {
		return grooveBufferLength/srateGrooveBuffer;
	}
	
	public void computeBuffer() {
		int bufsz = getBufferSize();
		// needle's position past, present and speed
		posNeedlePast = posNeedle;
		posNeedle = getPositionOfNeedle();
		double speed = Math.abs(posNeedle - posNeedlePast);
		
		// attenuate loudness depending on the spinning speed of the record
		volume = (float) (speed > 0 ? Math.max(0.2, Math.min(1.0, Math.sqrt(0.05/speed))) : 1.0);
		
		// start position and per-sample increment, in samples
		double v   = posNeedlePast * srateGrooveBuffer;
		double inc = ((posNeedle * srateGrooveBuffer)-v)/bufsz;
		
		// simple linear interpolation
		float oldpower = power;
		power = 0.0f;
		for (int k=0; k<bufsz; ++k) {
			double ireal = v + inc*(k+1);
			// Samples outside the groove, or on its last sample that has no right neighbour, come
			// out silent.
			if ((ireal>=grooveBufferLength-1)||(ireal<0))
				buf[k] = 0;
			else {
				int i = (int) ireal;
				double ifrac = ireal-i;
				buf[k] = volume * (float) ((1-ifrac)*grooveBuffer[i] + ifrac*grooveBuffer[i+1]);
				power += Math.abs(buf[k]);
			}
		}
		power /= bufsz;
		// Power may rise at once but falls only a quarter of the way per buffer. Example: old 0.8
		// and new 0.4 give 0.5.
		if (power < oldpower) power = (oldpower + power*3)/4;
		// Below a speed of 0.02, power fades linearly toward zero at standstill.
		if (Math.abs(speed) < 0.02)
			power *= Math.abs(speed)*50;
	}
	
	// capture the loudness of the input audio
	// this will be very cheesy to the ears ;-)
	public float power() {
		// Output of 0 needs a raw power up to 1/64, and output reaches 1 at 9/64.
		return Math.max(0.0f, Math.min(1.0f, (float) (Math.sqrt(power) * 4) - 0.5f));
	}
}
