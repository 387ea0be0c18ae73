// Replacement for the passcode lock library this app was written against (no served version has the
// members it calls). Written for this project from its callers; not the library's own code.
package org.wordpress.passcodelock;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Asks for the 4-digit passcode; Back leaves the app behind it locked. */
public class PasscodeUnlockActivity extends Activity {
    /** True once the passcode was entered since the lock last came up. */
    public static boolean verified = false;

    private TextView mPrompt;
    private EditText mCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mPrompt = new TextView(this);
        mPrompt.setText("Enter your passcode");
        mCode = passcodeField(this);
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(v -> check());
        layout.addView(mPrompt);
        layout.addView(mCode);
        layout.addView(ok);
        setContentView(layout);
    }

    static EditText passcodeField(Activity activity) {
        EditText code = new EditText(activity);
        code.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        return code;
    }

    private void check() {
        DefaultAppLock lock = AppLockManager.getInstance().getCurrentAppLock();
        if (lock.verifyPassword(mCode.getText().toString())) {
            verified = true;
            lock.unlocked();
            finish();
        } else {
            mPrompt.setText("Wrong passcode, try again");
            mCode.setText("");
        }
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
