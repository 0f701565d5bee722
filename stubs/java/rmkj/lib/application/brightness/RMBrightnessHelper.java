// Stand-in for the reading engine's RMBrightnessHelper (not the library): system and window brightness, 0..255.
package rmkj.lib.application.brightness;

import android.content.Context;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

public class RMBrightnessHelper {
	public static int getScreenBrightness(Context context) {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
	}

	public static void setScreenBrightness(int brightness, Window window) {
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.screenBrightness = brightness / 255f;
		window.setAttributes(lp);
	}
}
