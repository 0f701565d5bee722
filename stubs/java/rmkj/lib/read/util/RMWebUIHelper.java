// Stand-in for the reading engine's RMWebUIHelper (not the library): screen metrics.
package rmkj.lib.read.util;

import android.content.Context;

public class RMWebUIHelper {
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
