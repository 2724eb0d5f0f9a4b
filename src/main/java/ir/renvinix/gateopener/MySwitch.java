/*
 * A Switch whose taps can be turned off: after disableClick, toggle keeps the checked state and
 * only reports to the optional listener the value a tap would have set. Without that call it
 * toggles as a plain Switch does.
 */
package ir.renvinix.gateopener;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class MySwitch extends Switch {

    public interface OnChangeAttemptListener {
        void onChangeAttempted(boolean newChecked);
    }

    private OnChangeAttemptListener onChangeAttemptListener;
    private boolean clickDisabled;

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChangeAttemptListener(OnChangeAttemptListener listener) {
        onChangeAttemptListener = listener;
    }

    public void disableClick() {
        clickDisabled = true;
    }

    @Override
    public void toggle() {
        // a tap toggles; a drag of the thumb calls setChecked and still goes through
        if (!clickDisabled) {
            super.toggle();
        } else if (onChangeAttemptListener != null) {
            // This passes the opposite of the current state, so a checked switch reports false.
            onChangeAttemptListener.onChangeAttempted(!isChecked());
        }
    }
}
