/*
 * Lets the user register a local account, or log in with it, and then opens MobileAgentActivity
 * with the enter extra set to true. The mode is chosen once in onCreate from the shared
 * preferences: if either the saved account or the saved password is empty, the screen registers
 * and shows a confirm-password field; otherwise it logs in. The OK handler validates the input
 * inside a do-while(false) block. Each break leaves an error message that is then toasted, while
 * success finishes this screen and starts the agent screen instead.
 */
package com.lornevan.totalcontrol.mm.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ServiceHelper;

import com.lornevan.totalcontrol.MobileAgentActivity;
import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;
import com.lornevan.totalcontrol.root.MaApplication;

/**
 * 客户账号注册与登录
 */
public class LoginAuthenticationActivity extends BaseActivity {
    /**
     * Set once in onCreate from the saved values and never changed afterwards by this screen.
     */
    public boolean registerMode;
    public Button okButton;
    public Button cancelButton;
    public EditText accountInput;
    public EditText passwordInput;
    public EditText passwordConfirmInput;
    public LinearLayout passwordConfirmPart;
    public SharedPreferences prefs;

    /**
     * Loaded in onCreate, with an empty string when a key is missing. savedPassword holds what
     * registration stored under enter_password, which is a hash, so login compares it against the
     * hash of the typed password.
     */
    public String savedAccount;
    public String savedPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewNoTitle(R.layout.login_authentication_layout);
        prefs = ((MaApplication) getApplication()).prefs;
        savedAccount = prefs.getString("enter_account", "");
        savedPassword = prefs.getString("enter_password", "");

        TextView title = (TextView) findViewById(R.id.title);
        okButton = (Button) findViewById(R.id.btn_ok);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        accountInput = (EditText) findViewById(R.id.accout);
        passwordInput = (EditText) findViewById(R.id.password);
        passwordConfirmInput = (EditText) findViewById(R.id.password_confirm);
        passwordConfirmPart = (LinearLayout) findViewById(R.id.password_confirm_part);

        // Either empty value forces registration. For example, a saved account with no saved
        // password goes back to register mode, and registering overwrites both keys.
        if (savedAccount.equals("") || savedPassword.equals("")) {
            registerMode = true;
            title.setText(R.string.text_enter_account_register);
            okButton.setText(R.string.btn_register);
        } else {
            registerMode = false;
            title.setText(R.string.text_enter_account);
            passwordConfirmPart.setVisibility(View.GONE);
        }

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String result = "";
                // The loop body runs once. Each break jumps to the toast check, with result
                // holding the message, or left empty on success.
                do {
                    String account = accountInput.getText().toString().trim();
                    // The account is trimmed but the password is kept exactly as typed, so leading
                    // or trailing spaces are part of the password and of its hash.
                    String password = passwordInput.getText().toString();
                    if (account.equals("")) {
                        result = getString(R.string.text_input_account);
                        break;
                    }
                    if (password.equals("")) {
                        result = getString(R.string.text_input_password);
                        break;
                    }
                    if (registerMode) {
                        String passwordConfirm = passwordConfirmInput.getText().toString();
                        if (passwordConfirm.equals("")) {
                            // An empty confirmation reuses the enter-password message instead of
                            // having one of its own.
                            result = getString(R.string.text_input_password);
                            break;
                        }
                        if (!password.equals(passwordConfirm)) {
                            result = getString(R.string.text_enter_password_not_same);
                            break;
                        }
                        // Registering stores the account and the password's hash, which the agent
                        // screen's login checks.
                        prefs.edit().putString("enter_account", account)
                                .putString("enter_password", ServiceHelper.hashPassword(password)).commit();
                        // commit writes synchronously, so the new credentials are stored before
                        // this screen finishes and the agent screen starts.
                        finish();
                        Intent intent = new Intent(LoginAuthenticationActivity.this, MobileAgentActivity.class);
                        intent.putExtra("enter", true);
                        startActivity(intent);
                        break;
                    }
                    // Login mode needs the saved account and the saved hash of the password.
                    if (!account.equals(savedAccount) || !ServiceHelper.hashPassword(password).equals(savedPassword)) {
                        // A wrong account and a wrong password share one message, so the toast
                        // does not reveal which of the two failed.
                        result = getString(R.string.text_enter_account_or_password_error);
                        break;
                    } else {
                        finish();
                        Intent intent = new Intent(LoginAuthenticationActivity.this, MobileAgentActivity.class);
                        intent.putExtra("enter", true);
                        startActivity(intent);
                        break;
                    }
                } while (false);
                // Both success paths leave result empty, so no toast follows a successful
                // registration or login.
                if (!result.equals("")) {
                    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Cancel only closes the screen; nothing is saved and the agent screen is not opened.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
