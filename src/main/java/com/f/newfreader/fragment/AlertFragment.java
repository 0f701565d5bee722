/*
 * A purchase confirmation dialog without a title bar. onCreate reads "price" and "isAll" from the
 * arguments bundle, so callers must attach both before the dialog is created. onCreateView builds
 * the prompt from them. Either button passes the choice to the delegate given through setDelegate
 * and then closes the dialog.
 */
package com.f.newfreader.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.f.newfreader.R;

//付款时确认
public class AlertFragment extends DialogFragment implements View.OnClickListener {
    private TextView tips;
    private boolean isAll;
    private String price;
    private ClickDelegate delegate;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        price = getArguments().getString("price");
        isAll = getArguments().getBoolean("isAll");


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.alert, container, false);
        v.findViewById(R.id.sure).setOnClickListener(this);
        v.findViewById(R.id.cancel).setOnClickListener(this);
        tips = (TextView) v.findViewById(R.id.usercenterabout);
        if (isAll) {
            // For example, price "30" with isAll true asks about buying these books for 30 开元;
            // with false, the same prompt speaks of this one book.
            tips.setText("您确定花" + price + "开元购买这些书吗？");
        } else {
            tips.setText("您确定花" + price + "开元购买这本书吗？");
        }
        return v;
    }

    public void setDelegate(ClickDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sure:
                if (delegate != null) {
                    delegate.sure();
                }
                break;
            case R.id.cancel:
                if (delegate != null) {
                    delegate.cancel();
                }
                break;
        }
        // Runs after either button, so the dialog closes even when no delegate was set.
        dismiss();
    }

    public interface ClickDelegate {
        void sure();

        void cancel();
    }
}
