/*
 * Wraps a platform SeekBar and a right-aligned value label in a one-row table, and keeps a
 * progress fraction from 0 to 1 separate from the bar's integer position. The constructor starts a
 * loop that reruns every 50 ms. While the user drags, the loop reports the bar position to the
 * listener at most every 500 ms. Otherwise it eases the bar toward the stored fraction, so
 * setProgress moves the bar gradually instead of jumping. Each tick also rewrites the label from
 * the bar position scaled into the min-to-max range, until stop() ends the loop.
 */
package extra.chan.lib.abstracts;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;

import extra.chan.lib.utils.ResolutionHandler;

public class ExSeekBar extends FrameLayout {
	private Context				context;

	private float				max						= 100f;
	private float				min						= 0f;
	private String				unit					= "%";
	/**
	 * Number of integer steps on the bar; a fraction is the bar position divided by this, so 500
	 * of 1000 is 0.5.
	 */
	private float				maxProgress				= 1000;
	private long				time					= 0;
	private boolean				is_run					= false;
	private ExLabel				label;
	/**
	 * Target fraction that the loop pulls the bar toward, and also the last value given to the
	 * listener.
	 */
	private float				progress				= 0;
	private boolean				isPressed				= false;
	/**
	 * Counts loop ticks since a drag began, up to 40. Easing waits until the count reaches 40,
	 * about two seconds at 50 ms per tick, so the bar is not pulled away right after release.
	 * Starting at 40 lets easing begin at once.
	 */
	private int					afterPressDelay			= 40;
	private SeekBar				seekBar;
	private Listener			listener				= null;

	private android.widget.SeekBar.OnSeekBarChangeListener	onChange	= new android.widget.SeekBar.OnSeekBarChangeListener() {
																			@Override
																			public void onStopTrackingTouch(SeekBar arg0) {
																				isPressed = false;
																				// Release reports the final position once, whatever
																				// the throttled report in loop last sent.
																				progress = (float) seekBar.getProgress() / maxProgress;
																				listener.onChange(progress);
																			}

																			@Override
																			public void onStartTrackingTouch(SeekBar arg0) {
																				time = System.currentTimeMillis();
																				isPressed = true;
																				afterPressDelay = 0;
																			}

																			@Override
																			public void onProgressChanged(SeekBar p, int progress, boolean fromUser) {
																			}
																		};

	public ExSeekBar(Context context, Listener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
		setPadding(0, ResolutionHandler.getPaddingH() / 2, 0, ResolutionHandler.getPaddingH() / 2);
		TableLayout layout = new TableLayout(this.context);
		layout.setColumnStretchable(0, true);
		TableRow row = new TableRow(this.context);
		seekBar = new SeekBar(this.context);
		seekBar.setMax((int) maxProgress);
		seekBar.setOnSeekBarChangeListener(onChange);
		row.addView(seekBar);
		TableRow.LayoutParams tableRowParam = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tableRowParam.gravity = Gravity.RIGHT;
		label = new ExLabel(context, "");
		label.setGravity(Gravity.RIGHT);
		label.setPadding(ResolutionHandler.getPaddingW() / 2, 0, ResolutionHandler.getPaddingW() / 2, 0);
		Rect bounds = new Rect();
		// Fixing the label width from the widest expected text plus padding stops the bar from
		// resizing as the value text changes.
		label.getPaint().getTextBounds("100.0%", 0, 6, bounds);
		tableRowParam.width = bounds.width() + ResolutionHandler.getPaddingW();
		row.addView(label, tableRowParam);
		layout.addView(row);
		addView(layout);
		setProgress(0);
		is_run = true;
		loop();
	}

	/**
	 * GUI event loop
	 */
	private void loop() {
		if (is_run) {
			float progress2 = (float) seekBar.getProgress() / maxProgress;
			if (isPressed) {
				// Throttled report while dragging: it fires only when 500 ms have passed since the
				// last report or drag start, and only if the position differs from the last
				// reported value.
				if (System.currentTimeMillis() - time > 500 && progress != progress2) {
					time = System.currentTimeMillis();
					progress = progress2;
					listener.onChange(progress);
				}
			} else {
				if (afterPressDelay < 40)
					afterPressDelay++;
				else if (Math.abs(progress - progress2) > .005) {
					seekBar.setProgress((int) ((float) (progress2 + (progress - progress2) * .5) * maxProgress));
				} else
					seekBar.setProgress((int) (progress * maxProgress));
			}
			updateInfo();
			// Reposts itself only while is_run holds, so after stop() the pending tick runs once
			// and ends the chain.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					loop();
				}
			}, 50);
		}
	}

	private void updateInfo() {
		float progress_bar = (float) seekBar.getProgress() / maxProgress;
		// Keeps one decimal by cutting, not rounding. Bar 500 of 1000 with range 0 to 100 gives
		// "50.0", while a longer tail such as "33.33" is cut to "33.3".
		String progress_value = "" + (min + (max - min) * progress_bar);
		int index = progress_value.lastIndexOf(".");
		if (index >= 0 && index < progress_value.length() - 2) {
			progress_value = progress_value.substring(0, index + 2);
		}
		// Only the exact texts "0.0" and "100.0" lose their ".0", so those ends read "0 %" and
		// "100 %" while other whole values keep the decimal.
		if (progress_value.contentEquals("0.0") || progress_value.contentEquals("100.0")) {
			progress_value = progress_value.substring(0, progress_value.length() - 2);
		}
		label.setText(progress_value + " " + unit);
	}

	/**
	 * stop seekbar event loop
	 */
	public void stop() {
		is_run = false;
	}

	/**
	 * set parameter
	 */
	public void setParameter(float max, float min, String unit) {
		this.max = max;
		this.min = min;
		this.unit = unit;
	}

	/**
	 * set progress in double
	 */
	public void setProgress(double progress) {
		setProgress((float) progress);
	}

	/**
	 * set progress in float
	 */
	public void setProgress(float progress) {
		if (progress > 1f)
			progress = 1f;
		if (progress < 0f)
			progress = 0f;
		// Only the target changes here; the loop then eases the bar and label toward it, and the
		// listener is not called.
		this.progress = progress;
	}

	/**
	 * get progress in float
	 */
	public float getProgress() {
		return progress;
	}

	/**
	 * set progress in int
	 */
	public void setIntProgress(int progress) {
		if (progress > maxProgress)
			progress = (int) maxProgress;
		if (progress < 0)
			progress = 0;
		// Uses float division because maxProgress is a float: 250 with the default 1000 steps
		// gives 0.25.
		this.progress = progress / maxProgress;
	}

	/**
	 * get progress in int
	 */
	public int getIntProgress() {
		return (int) (progress * maxProgress);
	}

	/**
	 * set seekbar max
	 */
	public void setMax(int max) {
		seekBar.setMax(max);
		// Stored fractions are left unchanged, so from now on they map onto the new step count, as
		// do setIntProgress and getIntProgress.
		maxProgress = max;
	}

	public interface Listener {
		/**
		 * call when seekbar progress change
		 * 
		 * @param progress in float
		 */
		public void onChange(float progress);
	}
}
