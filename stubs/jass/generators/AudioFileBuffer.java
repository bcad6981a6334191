// Stand-in for the audio library's AudioFileBuffer, which no registry serves: written from the
// project's callers, it reads a whole sound file with Java Sound into floats.
package jass.generators;

import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class AudioFileBuffer {
	/** Sample rate of the file. */
	public float srate;
	public int nChannels;
	/** Samples of all channels together, so a stereo file has twice as many as it has frames. */
	public int nFrames;
	/** The samples, channels interleaved, from -1 to 1. */
	public float[] buf;

	public AudioFileBuffer(URL url) {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(url)) {
			srate = in.getFormat().getSampleRate();
			nChannels = in.getFormat().getChannels();
			// 8- or 16-bit PCM, signed or not, read as 16-bit signed little-endian
			AudioFormat pcm = new AudioFormat(srate, 16, nChannels, true, false);
			byte[] bytes = AudioSystem.getAudioInputStream(pcm, in).readAllBytes();
			nFrames = bytes.length / 2;
			buf = new float[nFrames];
			for (int i = 0; i < nFrames; i++)
				buf[i] = (short) ((bytes[2*i] & 0xff) | (bytes[2*i+1] << 8)) / 32768f;
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read sound file " + url, e);
		}
	}
}
