// Stand-in for the audio library's AudioGroove, which no registry serves: written from the
// project's callers, it holds a sound file as a groove that a subclass plays into buf.
package jass.generators;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class AudioGroove {
	/** Output sample rate. */
	public float srate;
	/** The output buffer, filled by computeBuffer. */
	public float[] buf;
	AudioFileBuffer audioFileBuffer;
	/** The file mixed down to one channel, at the file's own rate srateGrooveBuffer. */
	protected float[] grooveBuffer;
	protected int grooveBufferLength;
	protected float srateGrooveBuffer;
	/** Needle positions in seconds, now and at the previous buffer. */
	protected double posNeedle, posNeedlePast;

	public AudioGroove(int bufferSize) {
		buf = new float[bufferSize];
	}

	public AudioGroove(float srate, int bufferSize, String fileName) {
		this(srate, bufferSize, toURL(fileName));
	}

	public AudioGroove(float srate, int bufferSize, URL url) {
		this(bufferSize);
		this.srate = srate;
		audioFileBuffer = new AudioFileBuffer(url);
		int channels = audioFileBuffer.nChannels;
		grooveBufferLength = audioFileBuffer.nFrames / channels;
		srateGrooveBuffer = audioFileBuffer.srate;
		grooveBuffer = new float[grooveBufferLength];
		for (int i = 0; i < grooveBufferLength; i++) {
			for (int c = 0; c < channels; c++)
				grooveBuffer[i] += audioFileBuffer.buf[i*channels + c];
			grooveBuffer[i] /= channels;
		}
	}

	private static URL toURL(String fileName) {
		try {
			return new File(fileName).toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(fileName, e);
		}
	}

	public int getBufferSize() {
		return buf.length;
	}

	public AudioFileBuffer getAudioFileBuffer() {
		return audioFileBuffer;
	}

	/** Fills buf with the next buffer of sound. */
	public abstract void computeBuffer();
}
