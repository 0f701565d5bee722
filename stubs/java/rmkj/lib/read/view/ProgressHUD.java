// Stand-in for the reading engine's ProgressHUD (not the library): a dialog with a spinner and a message.
package rmkj.lib.read.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressHUD extends Dialog {
	private final TextView message;

	public ProgressHUD(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setPadding(30, 30, 30, 30);
		message = new TextView(context);
		layout.addView(new ProgressBar(context));
		layout.addView(message);
		setContentView(layout);
	}

	public static ProgressHUD show(Context context, CharSequence msg, boolean indeterminate, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		ProgressHUD hud = new ProgressHUD(context);
		hud.setMessage(msg);
		hud.setCancelable(cancelable);
		hud.setOnCancelListener(cancelListener);
		hud.show();
		return hud;
	}

	public void setMessage(CharSequence msg) {
		message.setText(msg);
	}
}
