// Stand-in for the audio library's SourcePlayer, which no registry serves: written from the
// project's callers, a thread that mixes its sources and plays them through Java Sound.
package jass.render;

import jass.generators.AudioGroove;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class SourcePlayer extends Thread {
	private final int bufferSize, bufferSizeJavaSound;
	private final float srate;
	private final List<AudioGroove> sources = new CopyOnWriteArrayList<>();

	/** bufferSize samples are asked of each source at a time; bufferSizeJavaSound is the line's buffer in bytes. */
	public SourcePlayer(int bufferSize, int bufferSizeJavaSound, float srate) {
		this.bufferSize = bufferSize;
		this.bufferSizeJavaSound = bufferSizeJavaSound;
		this.srate = srate;
	}

	/** Java Sound is the only output of this stand-in, so asking for native sound changes nothing. */
	public void setUseNativeSound(boolean nativeSound) {
	}

	public void addSource(AudioGroove source) {
		sources.add(source);
	}

	/** Mixes a buffer of every source and writes it as 16-bit PCM, which blocks while the line is full, so sources are asked at the pace of playback. */
	public void run() {
		AudioFormat format = new AudioFormat(srate, 16, 1, true, false);
		try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
			line.open(format, bufferSizeJavaSound);
			line.start();
			byte[] out = new byte[2 * bufferSize];
			float[] mix = new float[bufferSize];
			while (true) {
				Arrays.fill(mix, 0);
				for (AudioGroove source : sources) {
					source.computeBuffer();
					for (int k = 0; k < bufferSize; k++)
						mix[k] += source.buf[k];
				}
				for (int k = 0; k < bufferSize; k++) {
					int v = Math.round(Math.max(-1, Math.min(1, mix[k])) * 32767);
					out[2*k] = (byte) v;
					out[2*k+1] = (byte) (v >> 8);
				}
				line.write(out, 0, out.length);
			}
		} catch (LineUnavailableException | IllegalArgumentException e) {
			System.err.println("No sound output: " + e);
		}
	}
}
