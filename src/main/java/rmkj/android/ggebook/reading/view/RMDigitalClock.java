package rmkj.android.ggebook.reading.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the time (24 h or 12 h as the system is set) and updates itself every minute while attached.
 */
public class RMDigitalClock extends TextView {
	private final Runnable tick = new Runnable() {
		public void run() {
			setText(DateFormat.format(DateFormat.is24HourFormat(getContext()) ? "HH:mm" : "h:mm", System.currentTimeMillis()));
			postDelayed(this, 60000 - System.currentTimeMillis() % 60000);
		}
	};

	public RMDigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		tick.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(tick);
		super.onDetachedFromWindow();
	}
}
