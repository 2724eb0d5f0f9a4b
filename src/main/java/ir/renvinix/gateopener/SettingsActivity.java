/*
 * Collects the current password, a new password and a Wi-Fi password, and returns them to the
 * caller as intent extras. The new and Wi-Fi fields are enabled only while the current password
 * has exactly 8 characters. Each of them counts as valid when it is empty or exactly 8 characters
 * long. OK is enabled only when both flags hold, and the listeners keep the flags and the button
 * state in step as the user types.
 */
package ir.renvinix.gateopener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class SettingsActivity extends Activity {
    private EditText etCurrPass, etNewPass, etWifiPass;
    private TextView tvNewPass, tvWifiPass;
    private Button btnOK;
    boolean passAdminOK, passWifiOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Makes a back press report a cancel, which MainActivity ignores.
        setResult(RESULT_CANCELED);


        etCurrPass = findViewById(R.id.etCurrPass);
        etNewPass = findViewById(R.id.etNewPass);
        etWifiPass = findViewById(R.id.etWifiPass);
        tvNewPass = findViewById(R.id.tvNewPass);
        tvWifiPass = findViewById(R.id.tvWifiPass);
        btnOK = findViewById(R.id.btnOK);
        // Both start true because the new and Wi-Fi fields start empty, and empty counts as valid.
        passAdminOK = true;
        passWifiOK = true;
        etCurrPass.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The flags keep their last values while the fields are disabled, so OK comes back
                // in its earlier state once the current password reaches 8 characters again.
                if (etCurrPass.getText().toString().length() == 8) {
                    etNewPass.setEnabled(true);
                    etWifiPass.setEnabled(true);
                    tvNewPass.setEnabled(true);
                    tvWifiPass.setEnabled(true);
                    btnOK.setEnabled(passAdminOK && passWifiOK);
                } else {
                    etNewPass.setEnabled(false);
                    etWifiPass.setEnabled(false);
                    tvNewPass.setEnabled(false);
                    tvWifiPass.setEnabled(false);
                    btnOK.setEnabled(false);

                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        etNewPass.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                int length = etNewPass.getText().toString().length();
                // Rejects lengths 1–7 and 9 or more; 0 means "leave unchanged" and 8 is a full
                // password.
                if (((length != 0) && (length != 8))) {
                    passAdminOK = false;
                } else {
                    passAdminOK = true;
                }
                // Reads passWifiOK, which only the Wi-Fi watcher updates, so the button reflects
                // both fields after every edit.
                if (passAdminOK && passWifiOK) {
                    btnOK.setEnabled(true);
                } else {
                    btnOK.setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        etWifiPass.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                int length = etWifiPass.getText().toString().length();
                // Same rule as the new password: a length of 0 or 8 is accepted, any other length
                // is not.
                if (((length != 0) && (length != 8))) {
                    passWifiOK = false;
                } else {
                    passWifiOK = true;
                }
                if (passAdminOK && passWifiOK) {
                    btnOK.setEnabled(true);
                } else {
                    btnOK.setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String CurrPass, NewPass, WifiPass;
                CurrPass = etCurrPass.getText().toString();
                NewPass = etNewPass.getText().toString();
                WifiPass = etWifiPass.getText().toString();

// Prepare data intent
                if (CurrPass.length() == 8) {
                    if (NewPass.length() == 8) {
                    }
                    if (WifiPass.length() == 8) {
                    }
                    Intent data = new Intent();
                    // MainActivity never reads this extra.
                    data.putExtra("intTest", 123);
                    data.putExtra("CurrPass", CurrPass);
                    data.putExtra("NewPass", NewPass);
                    data.putExtra("WifiPass", WifiPass);
// Activity finished ok, return the data
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });

    }

    /**
     * Returns RESULT_CANCELED, so MainActivity sends nothing.
     */
    public void btnCancelClicked(View v) {
        Intent data = new Intent();
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
