/*
 * Plays an MP3 file or live microphone audio through a per-band dynamic limiter on its own thread.
 * Each block of samples is measured per band by a DTFT. updateFilter1 and updateFilter2 turn those
 * levels and the user gains from setGain into gains for two banks of band-pass biquads, one per
 * stereo channel, and filter sums a bank's outputs into the block that is played. File audio is
 * decoded frame by frame with JLayer and written to an AudioTrack, while microphone audio goes
 * through native OpenSL calls and a SpeakerThread. Callers start the thread and call setPlay(true)
 * so audio flows; in microphone mode setMicReady must follow onMicPrepared, and end stops the
 * loops.
 */
package extra.chan.audio.extralimiter;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import extra.chan.audio.extralimiter.abstracts.BandNum;
import extra.chan.audio.extralimiter.utils.BiQuadraticBandPassFilter;
import extra.chan.audio.extralimiter.utils.DTFT;
import extra.chan.audio.extralimiter.utils.SpeakerThread;
import extra.chan.lib.utils.Fun;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class FilterPlayer extends Thread {

	static {
		try {
			// Runs once when the class initializes, so every native opensl method below is bound
			// before any instance uses it.
			System.loadLibrary("extra-opensl");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Static, so it is shared by all players: constructing one with FILE or MIC changes the mode
	 * of every instance.
	 */
	private static Mode mode = Mode.FILE;

	public static int MIC_INIT = 1;
	public static int MIC_PREPARED = 2;
	/**
	 * Static handshake for microphone mode: playMic sets it to MIC_INIT and then waits until
	 * setMicReady sets MIC_PREPARED.
	 */
	public static int micState = MIC_INIT;

	/**
	 * One filter per band; the first bank filters the left or mono channel, and the second bank
	 * filters the right channel.
	 */
	private BiQuadraticBandPassFilter bFilterArr[];
	private BiQuadraticBandPassFilter bFilter2Arr[];

	private int sample_rate = 44100;
	private AudioTrack at = null;
	/**
	 * Volatile because other threads write it through end and setPlay, while the playback loops
	 * read it on every pass.
	 */
	private volatile boolean is_run = false;
	private String filePath = "";
	private volatile boolean isPlay = false;
	private DTFT dtft = null;
	/**
	 * Latest per-band levels from DTFT.transform, one array per channel, compared against
	 * filterGainArr in the update methods.
	 */
	private float[] dtft_output1 = new float[32];
	private float[] dtft_output2 = new float[32];

	// the filters use the frequencies at which DTFT measures the bands
	private int frequency32Arr[] = DTFT.FREQUENCIES;

	private int bandNum = BandNum.BAND_32;


	/**
	 * Per-band limiter state, fixed at 32 entries, so bandNum must not exceed 32. A release time
	 * is the last attack or snap, and the final gains are the current limiter output, capped at 0.
	 */
	long limiterReleaseTimeArr[] = new long[32];
	long limiterReleaseTime2Arr[] = new long[32];
	double filterGainArr[] = new double[32];
	double finalFilterGainArr[] = new double[32];
	double finalFilterGain2Arr[] = new double[32];


	private Listener listener;

	/**
	 * Mode.DEFAULT keeps whatever shared mode is already set. Filters are built here at the
	 * default 44100 Hz and rebuilt by run once the track is created.
	 */
	public FilterPlayer(int bandNum, Mode mode, String filePath, Listener listener) {
		this.bandNum = bandNum;
		if (mode != Mode.DEFAULT)
			FilterPlayer.mode = mode;
		this.filePath = filePath;
		this.listener = listener;

		resetFilter();
	}

	@Override
	public void run() {
		Log.e("FilterPlayer", "run");
		try {
			// If the track cannot be created, nothing plays and onComplete is never sent. Only
			// files whose extension is mp3 are decoded; other files end at once with onComplete.
			if (resetSampleRate(this.sample_rate)) {
				is_run = true;
				if (mode == Mode.FILE && !filePath.contentEquals("")) {
					Log.e("FilterPlayer", "play: " + filePath);
					if (getFileExt(filePath).contentEquals("mp3")) {
						playMp3(filePath);
					}
				} else if (mode == Mode.MIC) {
					Log.e("FilterPlayer", "play: Mic");
					playMic();
				}
				is_run = false;
				if (at != null) {
					at.stop();
					at.release();
					at = null;
				}
				Log.e("FilterPlayer", "onComplete");
				if (listener != null)
					listener.onComplete(bandNum, filePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A file that cannot be opened still stops the player and releases its track.
			is_run = false;
			if (at != null) {
				at.stop();
				at.release();
				at = null;
			}
		}
	}

	private synchronized void resetFilter() {
		// Gains carry over from the old filters only when the band count is unchanged; otherwise
		// every band starts at 0. Both banks take the same gains.
		double gain[] = new double[bandNum];
		if (bFilterArr != null && gain.length == bFilterArr.length) {
			for (int i = 0; i < gain.length; i++) {
				gain[i] = bFilterArr[i].getGain();
			}
		}
		bFilterArr = new BiQuadraticBandPassFilter[bandNum];
		final double Q = 4.36;
		for (int i = 0; i < bFilterArr.length; i++) {
			BiQuadraticBandPassFilter b = new BiQuadraticBandPassFilter(frequency32Arr[i], sample_rate, Q, gain[i]);
			b.tag = i;
			bFilterArr[i] = b;
		}
		bFilter2Arr = new BiQuadraticBandPassFilter[bandNum];
		for (int i = 0; i < bFilter2Arr.length; i++) {
			BiQuadraticBandPassFilter b = new BiQuadraticBandPassFilter(frequency32Arr[i], sample_rate, Q, gain[i]);
			b.tag = i;
			bFilter2Arr[i] = b;
		}
	}

	private void updateFilter1() {
		synchronized (this) {
			final double[] gArr;
			long time = System.currentTimeMillis();
			for (int i = 0; i < bFilterArr.length; i++) {
				if (filterGainArr[i] < dtft_output1[i]) {
					// Target gain in dB: the user setting minus the part of the measured level
					// above it, with that overshoot squashed by softLimit, so a loud band is pulled
					// down by almost its full overshoot and the result is always below the
					// setting.
					double gain = filterGainArr[i] + softLimit(dtft_output1[i] - filterGainArr[i]) - dtft_output1[i];
					// Since dtft_output1[i] equals filterGainArr[i] plus the overshoot x, the
					// target reduces to softLimit(x) minus x: x = 1 gives about 3.62 and x = 20
					// about -10. Attack: a target at or below the current gain drops it by 10 per
					// update until it is within 10, then lands on it and restarts the 700 ms hold.
					if (gain <= finalFilterGainArr[i]) {
						if (finalFilterGainArr[i] - 10 >= gain)
							finalFilterGainArr[i] -= 10;
						else
							finalFilterGainArr[i] = gain;
						limiterReleaseTimeArr[i] = time;
					} else {
						if (time - limiterReleaseTimeArr[i] > 700) {
							// Release: snap to the target once it is within 1 of the current gain,
							// otherwise rise by 0.05 per update, as the second channel does.
							if (finalFilterGainArr[i] + 1 > gain) {
								finalFilterGainArr[i] = gain;
								limiterReleaseTimeArr[i] = time;
							} else
								finalFilterGainArr[i] += 0.05;
						}
					}
				} else
					finalFilterGainArr[i] += 1;
				// When the level is at or below the user setting, the gain rises by 1 per update.
				// Either way it is capped at 0, so a filter gets at most -6.
				if (finalFilterGainArr[i] > 0)
					finalFilterGainArr[i] = 0;
				bFilterArr[i].setGain(finalFilterGainArr[i] - 6);
			}

			// A snapshot, so the callback thread is not affected when the next update changes the
			// array.
			gArr = finalFilterGainArr.clone();
			// Each update starts its own thread, so the listener's work never runs on the audio
			// loop.
			new Thread(new Runnable() {
				public void run() {
					// Read once into a local, so an end() that nulls listener between the check
					// and the call cannot cause a NullPointerException.
					Listener l = listener;
					if (l != null)
						l.onFinalGain(gArr);
				};
			}).start();
		}
	}

	// Soft-limits a positive overshoot to below 10; non-positive values pass through.
	private double softLimit(double x) {
		if (x > 0) {
			// This equals 10 times tanh(x/2): x = 1 gives about 4.62, x = 4 about 9.64, and large
			// x approaches 10.
			return 10 * (1 - 2 / (1 + Math.exp(x)));
		} else
			return x;
	}

	private void updateFilter2() {
		synchronized (this) {
			final double[] gArr;
			long time = System.currentTimeMillis();
			for (int i = 0; i < bFilter2Arr.length; i++) {
				if (filterGainArr[i] < dtft_output2[i]) {
					// Same limiter as updateFilter1, but for the second channel with its own state
					// arrays.
					double gain = filterGainArr[i] + softLimit(dtft_output2[i] - filterGainArr[i]) - dtft_output2[i];
					if (gain <= finalFilterGain2Arr[i]) {
						if (finalFilterGain2Arr[i] - 10 >= gain)
							finalFilterGain2Arr[i] -= 10;
						else
							finalFilterGain2Arr[i] = gain;
						limiterReleaseTime2Arr[i] = time;
					} else {
						if (time - limiterReleaseTime2Arr[i] > 700) {
							if (finalFilterGain2Arr[i] + 1 > gain) {
								finalFilterGain2Arr[i] = gain;
								limiterReleaseTime2Arr[i] = time;
							} else
								finalFilterGain2Arr[i] += 0.05;
						}
					}
				} else
					finalFilterGain2Arr[i] += 1;
				if (finalFilterGain2Arr[i] > 0)
					finalFilterGain2Arr[i] = 0;
				bFilter2Arr[i].setGain(finalFilterGain2Arr[i] - 6);
			}

			gArr = finalFilterGain2Arr.clone();
			new Thread(new Runnable() {
				public void run() {
					Listener l = listener;
					if (l != null)
						l.onFinalGain2(gArr);
				};
			}).start();
		}
	}

	private boolean resetSampleRate(int sample_rate) {
		Log.e("FilterPlayer", "resetSampleRate: " + sample_rate);
		try {
			// biquad coefficients depend on the sample rate, so the filters are rebuilt too. The
			// track is always 16-bit stereo, so mono frames are widened to fit it.
			if (at != null) {
				at.stop();
				at.release();
				at = null;
			}
			this.sample_rate = sample_rate;
			resetFilter();

			int minBufSize = AudioTrack
					.getMinBufferSize(this.sample_rate, AudioFormat.CHANNEL_OUT_STEREO,
							AudioFormat.ENCODING_PCM_16BIT);
			at = new AudioTrack(AudioManager.STREAM_MUSIC, this.sample_rate, AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, minBufSize, AudioTrack.MODE_STREAM);
			at.play();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private String getFileExt(String fileName) {
		String ext = "";
		int p = fileName.lastIndexOf(".");
		// "song.MP3" gives "mp3"; ".mp3" and "song." both give "", because a dot must follow at
		// least one character and be followed by one.
		if (p > 0 && fileName.length() > p + 1)
			ext = fileName.substring(p + 1);
		return ext.toLowerCase(Locale.ENGLISH);
	}

	public void playMp3(String spath) throws Exception {
		File file = new File(spath);
		InputStream in = new BufferedInputStream(new FileInputStream(file), 8 * 1024);
		Bitstream bitstream = new Bitstream(in);
		Decoder decoder = new Decoder();
		// Starting size only; it is replaced whenever a frame's per-channel sample count differs.
		dtft = new DTFT(1024);

		float milliseconds = 0;
		boolean cantSleep = true;
		int nowChannels = 0;

		int dtftLength = 1024;
		long maxT = 0;

		while (this.is_run) {

			// While paused, no frames are read, so resuming continues at the same position.
			if (!isPlay) {
				try {
					Thread.sleep(500);
				} catch (Exception ee) {
					ee.printStackTrace();
					is_run = false;
				}
				continue;
			}

			try {
				Header header = bitstream.readFrame();
				if (header == null) {
					this.is_run = false;
					bitstream.closeFrame();
					break;
				}

				milliseconds = milliseconds + header.ms_per_frame();

				if (milliseconds >= 0)
					cantSleep = false;
				if (!cantSleep) {
					SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
					// A change in sample rate rebuilds the track and both filter banks. If that
					// fails, the loop ends after this frame.
					if (output.getSampleFrequency() != this.sample_rate
							&& !resetSampleRate(output.getSampleFrequency())) {
						this.is_run = false;
					}
					if (output.getChannelCount() != nowChannels) {
						nowChannels = output.getChannelCount();
						// Switching to mono resets the right-channel levels to -120, since only
						// the first channel is measured from now on.
						if (nowChannels == 1) {
							for (int i = 0; i < dtft_output2.length; i++)
								dtft_output2[i] = -120;
						}
					}
					long wt = System.currentTimeMillis();

					// This holds the decoder's own array, which the stereo and mono branches
					// rewrite in place, so at.write plays the filtered samples.
					short[] shorts = output.getBuffer();
					if (output.getChannelCount() == 2) {

						// A buffer of 2304 interleaved samples, for example, gives 1152 per
						// channel, and a new DTFT of that length.
						if (dtftLength != output.getBuffer().length / 2) {
							dtftLength = output.getBuffer().length / 2;
							dtft = new DTFT(dtftLength);
						}

						short[] sn1 = new short[output.getBuffer().length / 2];
						short[] sn2 = new short[output.getBuffer().length / 2];

						float[] f1 = new float[output.getBuffer().length / 2];
						float[] f2 = new float[output.getBuffer().length / 2];

						// Even indexes are left and odd indexes are right; dividing by 65536 maps
						// full scale 32767 to about 0.5.
						for (int i = 0, cnt = 0; i < output.getBuffer().length; i += 2, cnt++) {
							sn1[cnt] = output.getBuffer()[i];
							sn2[cnt] = output.getBuffer()[i + 1];
							f1[cnt] = (float) sn1[cnt] / 65536;
							f2[cnt] = (float) sn2[cnt] / 65536;
						}

						dtft_output1 = dtft.transform(f1);
						dtft_output2 = dtft.transform(f2);

						// Both limiters are updated before filtering, so each block is filtered
						// with gains from its own measurement.
						updateFilter1();
						updateFilter2();

						short[] sn1_Filter = filter(sn1);
						short[] sn2_Filter = filter2(sn2);

						for (int i = 0, cnt = 0; i < output.getBuffer().length; i += 2, cnt++) {
							output.getBuffer()[i] = sn1_Filter[cnt];
							output.getBuffer()[i + 1] = sn2_Filter[cnt];
						}
					} else if (output.getChannelCount() > 1) {
						short[] shortBuf = new short[output.getBuffer().length / output.getChannelCount()];
						if (dtftLength != shortBuf.length) {
							dtftLength = shortBuf.length;
							dtft = new DTFT(dtftLength);
						}
						shorts = filter(shortBuf);
					} else if (output.getChannelCount() == 1) {
						int r_size = output.getBuffer().length / 2;
						short[] shortBuf = new short[r_size];

						if (dtftLength != shortBuf.length) {
							dtftLength = shortBuf.length;
							dtft = new DTFT(dtftLength);
						}

						float[] fftBuf = new float[dtftLength];
						// The samples are copied out first because the loop below writes pairs at
						// 2i and 2i+1 into the same array, which would overwrite input still to be
						// read. Only the first half of the buffer is taken as mono samples.
						for (int i = 0, cnt = 0; i < output.getBuffer().length / 2; i++, cnt++) {
							shortBuf[cnt] = output.getBuffer()[i];
							fftBuf[cnt] = (float) shortBuf[cnt] / 65536;
						}
						dtft_output1 = dtft.transform(fftBuf);
						updateFilter1();
						shortBuf = filter(shortBuf);

						// Duplicate the filtered mono samples into both stereo channels
						for (int i = 0, cnt = 0; i < shortBuf.length; i++, cnt += 2) {
							output.getBuffer()[cnt] = shortBuf[i];
							output.getBuffer()[cnt + 1] = shortBuf[i];
						}

					}

					// Tracks the slowest per-frame processing time so far and logs it each time it
					// grows.
					if ((System.currentTimeMillis() - wt) > maxT) {
						maxT = (System.currentTimeMillis() - wt);
						Log.e("maxT", maxT + "ms");
					}

					at.write(shorts, 0, shorts.length);

				}
				// Called for every frame read, so readFrame moves on to the next frame.
				bitstream.closeFrame();
			} catch (Exception ee) {
				ee.printStackTrace();
				// Any decode, filter or write error ends playback; run then releases the track and
				// reports completion.
				this.is_run = false;
			}

		}

		bitstream.close();
		in.close();

	}

	public void setMicReady() {
		openslStartRecording();
		micState = MIC_PREPARED;
	}

	private void playMic() throws Exception {
		micState = MIC_INIT;
		try {
			// The engine, player and recorder are created in that order, and the first failure
			// stops microphone mode.
			if (!openslCreateEngine()) {
				Log.e("playMic", "STATE_ERROR: openslCreateEngine");
				is_run = false;
				return;
			} else if (!openslCreateBufferQueueAudioPlayer()) {
				Log.e("playMic", "STATE_ERROR: openslCreateBufferQueueAudioPlayer");
				is_run = false;
				return;
			} else if (!openslCreateAudioRecorder()) {
				Log.e("playMic", "STATE_ERROR: openslCreateAudioRecorder");
				is_run = false;
				return;
			}
			openslSetMute(false);

		} catch (Error e) {
			e.printStackTrace();
			is_run = false;
		}

		listener.onMicPrepared();

		// Polls every 100 ms until another thread calls setMicReady, or until end clears is_run.
		while (is_run && micState == MIC_INIT) {
			try {
				Thread.sleep(100);
			} catch (Error ex) {
			}
		}
		Log.e("playMic", "MIC_PREPARED");

		SpeakerThread st = new SpeakerThread(new SpeakerThread.Listener() {

			// Starts at 0, so the first buffer always creates a DTFT sized to that buffer.
			int dtftLength = 0;

			@Override
			public void onBuffer(short[] buffer) {
				try {
					short[] shortBuf = new short[buffer.length];
					if (dtftLength != shortBuf.length) {
						dtftLength = shortBuf.length;
						dtft = new DTFT(dtftLength);
					}
					float[] fftBuf = new float[dtftLength];
					for (int i = 0, cnt = 0; i < buffer.length; i++, cnt++) {
						shortBuf[cnt] = buffer[i];
						fftBuf[cnt] = (float) shortBuf[cnt] / 65536;
					}
					// Microphone audio is treated as one channel, so only the first limiter and
					// filter bank are used.
					dtft_output1 = dtft.transform(fftBuf);
					updateFilter1();
					shortBuf = filter(shortBuf);
					openslSetBuffer(shortBuf);
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}

		});

		long speed = 3;
		while (is_run && st.isRunning()) {

			if (isPlay) {

				speed = 3;
				try {
					// Drains every ready native buffer into the SpeakerThread queue. After
					// draining, it sleeps 15 ms; when nothing is ready, it polls again after 3 ms.
					while (openslIsBufferReady()) {
						SpeakerThread.add(openslGetBuffer());
						speed = 15;
					}

					Thread.sleep(speed);
				} catch (Exception ee) {
					ee.printStackTrace();
					is_run = false;
				}

			} else {
				try {
					Thread.sleep(100);
				} catch (Exception ee) {
					ee.printStackTrace();
					is_run = false;
				}
			}
		}

		// The speaker thread is stopped first, then the native side is muted, paused and shut
		// down.
		st.end();
		openslSetMute(true);
		openslSetPause(true);
		openslShutdown();
		Thread.sleep(500);
	}

	/**
	 * Synchronized like resetFilter, so a bank is never replaced partway through a block.
	 */
	private synchronized short[] filter(short in[]) throws Exception {
		return Fun.doubleToShort(filter(Fun.shortToDouble(in)));
	}

	private synchronized double[] filter(double in[]) {
		double output[] = new double[in.length];
		try {
			// The outer loop runs over bands, so each stateful filter sees the whole block in
			// sample order, and the output is the sum of all band responses.
			for (int j = 0; j < bFilterArr.length; j++) {
				for (int i = 0; i < in.length; i++) {
					output[i] += bFilterArr[j].filter(in[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return output;
	}

	private synchronized short[] filter2(short in[]) throws Exception {
		return Fun.doubleToShort(filter2(Fun.shortToDouble(in)));
	}

	private synchronized double[] filter2(double in[]) {
		double output[] = new double[in.length];
		try {
			for (int j = 0; j < bFilter2Arr.length; j++) {
				for (int i = 0; i < in.length; i++) {
					output[i] += bFilter2Arr[j].filter(in[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return output;
	}

	public boolean isPlaying() {
		return this.isPlay;
	}

	public boolean isRunning() {
		return this.is_run;
	}

	public boolean setPlay(boolean flag) {
		// File mode without a path refuses to play; the return value is the state actually set.
		if (mode == Mode.FILE && filePath.contentEquals("")) {
			flag = false;
		}
		this.isPlay = flag;
		return flag;
	}

	public int getBandNum() {
		return bandNum;
	}

	public void setBandNum(int num) {
		bandNum = num;
		// The new band count keeps old gains only if it equals the old one, and it must stay at 32
		// or below.
		resetFilter();
	}

	public void setGain(int index, double gain) {
		// Stored 50 lower: setGain(0, 44) makes band 0 aim at -6.
		filterGainArr[index] = gain - 50;
	}

	public Mode getMode() {
		return mode;
	}

	public String getPath() {
		return filePath;
	}

	public void end() {
		is_run = false;
		// The loops stop at their next check of is_run. Clearing listener stops the gain callbacks
		// and onComplete.
		listener = null;
	}

	/**
	 * These are implemented in the extra-opensl library loaded above; playMic calls the three
	 * create methods in order.
	 */
	public static native boolean openslCreateEngine();

	public static native boolean openslCreateBufferQueueAudioPlayer();

	public static native boolean openslCreateAudioRecorder();

	public static native boolean openslStartRecording();

	public static native void openslSetPause(boolean flag);

	public static native void openslSetMute(boolean flag);

	public static native void openslSetBuffer(short[] buffer);

	public static native short[] openslGetBuffer();

	public static native boolean openslIsBufferReady();

	public static native void openslShutdown();

	public static native int openslGetVolumeMax();

	public static native void openslSetFx(float percent);

	public static native void openslConfig(int record, int player);


	public static enum Mode {
		/**
		 * DEFAULT is only a constructor argument meaning "keep the current shared mode".
		 */
		DEFAULT, FILE, MIC
	}

	public interface Listener {
		/**
		 * onFinalGain and onFinalGain2 arrive on short-lived threads with copies of the gains,
		 * while onComplete is called on the player thread after playback ends.
		 */
		void onFinalGain(double[] final_gain);

		void onFinalGain2(double[] final_gain);

		void onComplete(int bandNum, String filePath);

		void onMicPrepared();
	}

}
