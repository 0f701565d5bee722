/*
 * Builds a bottom sheet dialog from arguments that Builder puts together: a rounded panel of blue
 * buttons, then a separate bold cancel button in its own panel below. Builder places the titles
 * and the outside-touch flag in the fragment's arguments and sets the listener on the new sheet
 * before showing it. A tap on a button reports that button's index and then dismisses the sheet.
 * Every way the dialog closes ends in onDismiss, which tells the listener whether it was a cancel.
 */
package com.f.newfreader.wig;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.f.newfreader.R;

/**
 * iOS7风格的底部操作菜单：一组按钮加一个单独的取消按钮
 */
public class ActionSheet extends DialogFragment {
	private static final int BLUE = 0xFF007AFF;
	private ActionSheetListener mListener;
	/**
	 * Stays true unless one of the other buttons is tapped, so the cancel button, the back key and
	 * an outside touch all report a cancel.
	 */
	private boolean isCancel = true;

	public interface ActionSheetListener {
		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}

	/**
	 * The context argument is not used; only the fragment manager is kept.
	 */
	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(fragmentManager);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		float dp = context.getResources().getDisplayMetrics().density;
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		// 8 dp, used as the side and bottom padding and as the gap above the cancel panel.
		int margin = (int) (8 * dp);
		root.setPadding(margin, 0, margin, margin);

		LinearLayout others = panel(context, dp);
		// These titles come from setOtherButtonTitles; the loop reads their length, so they must
		// be set.
		String[] titles = getArguments().getStringArray("others");
		for (int i = 0; i < titles.length; i++) {
			// A 1 px divider goes between two buttons and never above the first one.
			if (i > 0) {
				View line = new View(context);
				line.setBackgroundColor(0xFFDDDDDD);
				others.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, 1);
			}
			// Copied to a final local so each listener keeps its own index.
			final int index = i;
			others.addView(button(context, dp, titles[i], new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Set before dismiss so that onDismiss already sees the sheet as not
					// cancelled.
					isCancel = false;
					if (mListener != null) {
						mListener.onOtherButtonClick(ActionSheet.this, index);
					}
					dismiss();
				}
			}));
		}
		root.addView(others);

		LinearLayout cancel = panel(context, dp);
		TextView cancelButton = button(context, dp, getArguments().getString("cancel"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		cancelButton.setTypeface(Typeface.DEFAULT_BOLD);
		cancel.addView(cancelButton);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = margin;
		root.addView(cancel, lp);

		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(root);
		// Bundle.getBoolean gives false when setCancelableOnTouchOutside was never called.
		dialog.setCanceledOnTouchOutside(getArguments().getBoolean("outside"));
		Window window = dialog.getWindow();
		// A transparent window background lets only the rounded panels show, and full width with
		// bottom gravity pins the sheet to the lower edge of the screen.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.AnimBottom);
		return dialog;
	}

	private static LinearLayout panel(Context context, float dp) {
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable bg = new GradientDrawable();
		// Nearly opaque white behind 8 dp rounded corners.
		bg.setColor(0xF2FFFFFF);
		bg.setCornerRadius(8 * dp);
		panel.setBackground(bg);
		return panel;
	}

	private static TextView button(Context context, float dp, String title, View.OnClickListener l) {
		TextView button = new TextView(context);
		button.setText(title);
		button.setTextColor(BLUE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		button.setGravity(Gravity.CENTER);
		button.setMinHeight((int) (48 * dp));
		button.setOnClickListener(l);
		return button;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mListener != null) {
			mListener.onDismiss(this, isCancel);
		}
	}

	public static class Builder {
		private final FragmentManager mFragmentManager;
		private final Bundle args = new Bundle();
		private ActionSheetListener mListener;

		Builder(FragmentManager fragmentManager) {
			mFragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			args.putString("cancel", title);
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			args.putStringArray("others", titles);
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			args.putBoolean("outside", cancelable);
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			mListener = listener;
			return this;
		}

		public ActionSheet show() {
			ActionSheet sheet = new ActionSheet();
			sheet.setArguments(args);
			sheet.mListener = mListener;
			sheet.show(mFragmentManager, "actionSheet");
			return sheet;
		}
	}
}
