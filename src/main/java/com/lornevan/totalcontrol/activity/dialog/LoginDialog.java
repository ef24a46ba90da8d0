/*
 * Login screen that checks that the account and password fields are filled, then URL-encodes the
 * account as UTF-8. If the encoded form fits in 16 bytes, it hands it to ServiceHelper.login.
 * Empty fields or an over-long account show a toast and leave the screen open.
 */
package com.lornevan.totalcontrol.activity.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.util.ServiceHelper;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginDialog extends BaseActivity {

    public EditText accountInput; // 帳號
    public EditText passwordInput; // 密碼

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewNoTitle(R.layout.login_layout);

        accountInput = (EditText) findViewById(R.id.accout);
        passwordInput = (EditText) findViewById(R.id.password);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel just closes the screen without logging in.
                finish();
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = accountInput.getText().toString();
                String password = passwordInput.getText().toString();
                // The account is checked before the password, so with both fields empty only the
                // account prompt appears.
                if (account.equals("")) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.text_input_account),
                            Toast.LENGTH_SHORT).show();
                } else if (password.equals("")) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.text_input_password),
                            Toast.LENGTH_SHORT).show();

                } else {
                    try {
                        // Encoding expands non-ASCII text: a character that takes three bytes in
                        // UTF-8 becomes nine characters of the form %XX%XX%XX, so two such
                        // characters give 18 and fail the check. A plain ASCII name like abc123
                        // stays at 6.
                        String accountMd5 = URLEncoder.encode(account, "UTF-8");
                        byte[] byte0 = accountMd5.getBytes();
                        int num = byte0.length;// 取最大長度16

                        if (num > 16) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.text_account_type_error),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Only the encoded account is passed on; the password is only checked for
                        // being non-empty, and the screen is not closed here.
                        ServiceHelper.login(accountMd5);
                    } catch (UnsupportedEncodingException e) {
                    }

                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
