package rmkj.android.ggebook.reading.activity;

import android.app.Activity;
import android.widget.Toast;

/**
 * Base of the reader and reading-menu screens.
 */
public class BaseActivity extends Activity {
	public void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public String getActivityCenterTitle() {
		return null;
	}
}
