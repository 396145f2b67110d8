package extra.chan.audio.extralimiter.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Hands each buffer queued by add to the listener, in order, on its own thread. It starts itself
 * and runs until end.
 */
public class SpeakerThread extends Thread {
	private static final LinkedBlockingQueue<short[]> queue = new LinkedBlockingQueue<>();

	private final Listener listener;
	private volatile boolean running = true;

	public SpeakerThread(Listener listener) {
		this.listener = listener;
		start();
	}

	public static void add(short[] buffer) {
		queue.add(buffer);
	}

	@Override
	public void run() {
		while (running) {
			try {
				short[] buffer = queue.poll(50, TimeUnit.MILLISECONDS);
				if (buffer != null && running)
					listener.onBuffer(buffer);
			} catch (InterruptedException e) {
				running = false;
			}
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Stops the thread and drops the buffers it has not handed on.
	 */
	public void end() {
		running = false;
		queue.clear();
	}

	public interface Listener {
		void onBuffer(short[] buffer);
	}
}
