// Replacement for the passcode lock library this app was written against (no served version has the
// members it calls). Written for this project from its callers; not the library's own code.
package org.wordpress.passcodelock;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/** Turns the passcode lock on (a 4-digit code entered twice) or off, and changes the code. */
public class PasscodePreferencesActivity extends Activity {
    private CheckBox mLockOn;
    private Button mChange;

    interface OnCode {
        void onCode(String code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mLockOn = new CheckBox(this);
        mLockOn.setText("Passcode lock");
        mLockOn.setOnClickListener(v -> {
            if (lock().isPasswordLocked()) {
                ask("Enter your passcode", code -> {
                    if (checked(code)) lock().setPassword(null);
                });
            } else {
                askNew();
            }
            refresh();
        });
        mChange = new Button(this);
        mChange.setText("Change passcode");
        mChange.setOnClickListener(v -> ask("Enter your old passcode", code -> {
            if (checked(code)) askNew();
        }));
        layout.addView(mLockOn);
        layout.addView(mChange);
        setContentView(layout);
        refresh();
    }

    private DefaultAppLock lock() {
        return AppLockManager.getInstance().getCurrentAppLock();
    }

    private void refresh() {
        mLockOn.setChecked(lock().isPasswordLocked());
        mChange.setEnabled(lock().isPasswordLocked());
    }

    private boolean checked(String code) {
        if (lock().verifyPassword(code)) return true;
        Toast.makeText(this, "Wrong passcode", Toast.LENGTH_SHORT).show();
        return false;
    }

    private void askNew() {
        ask("Enter a 4-digit passcode", first -> {
            if (first.length() != 4) {
                Toast.makeText(this, "The passcode has 4 digits", Toast.LENGTH_SHORT).show();
                return;
            }
            ask("Enter the passcode again", second -> {
                if (first.equals(second)) {
                    lock().setPassword(first);
                } else {
                    Toast.makeText(this, "The passcodes differ", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private void ask(String title, OnCode onCode) {
        EditText code = PasscodeUnlockActivity.passcodeField(this);
        new AlertDialog.Builder(this).setTitle(title).setView(code)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    onCode.onCode(code.getText().toString());
                    refresh();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
