/*
 * Screen that takes the old password, a new password and its repeat, checks them as the user types
 * and, on confirm, hands the old and new password to SMSUtils.sendSmsMessage before closing.
 * Watchers on the new-password and repeat fields decide whether two note views are shown. The
 * activity itself is registered last as a watcher on all three fields, and it enables the confirm
 * button only when both notes are hidden. A new password must be exactly six ASCII letters or
 * digits, and checkExactly enforces this again with alert dialogs when the button is pressed. The
 * two static helpers sort out digit content for the hint shown on all-letter or all-digit
 * passwords.
 */
package com.zentezo.g3wlan.client.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.util.SMSUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Change account password.
 */
public class ChangePasswordActivity extends AbstractActivity implements TextWatcher {

    private EditText mOldPassword;
    private EditText mNewPassword;
    private EditText mRepeatPassword;
    private TextView mPswNotes;
    private TextView mPswNotes1;
    private Button mPositive;
    private Button mCancel;
    /**
     * Exact length used by the typing hints, the focus-loss check and checkExactly alike, so
     * changing it changes all three.
     */
    private static final int VALID_PASSWORD_LENGTH = 6;//Validate Password Length

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createUI();

    }

    /** create the UI interface. */
    private void createUI() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.change_password);

        mPositive = (Button) findViewById(R.id.positive_button);
        mCancel = (Button) findViewById(R.id.cancel_button);

        mOldPassword = (EditText) findViewById(R.id.old_password_editer);
        mNewPassword = (EditText) findViewById(R.id.new_password_editer);
        mRepeatPassword = (EditText) findViewById(R.id.again_password_editer);
        mPswNotes = (TextView) findViewById(R.id.txtViewPswNotes);
        mPswNotes1 = (TextView) findViewById(R.id.txtViewPswNotes1);

        // Added before the activity's own watcher on this field, and TextView calls watchers in
        // the order they were added. That lets afterTextChanged in the activity see the note
        // visibility set here.
        mNewPassword.addTextChangedListener(new TextWatcher(){

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                String itemText = s.toString();

                if (!TextUtils.isEmpty(itemText)) {
                    String rePsw = mRepeatPassword.getText().toString().trim();

                    if (!TextUtils.isEmpty(rePsw)) {
                        // The mismatch note hides whenever the trimmed repeat contains the new
                        // text anywhere. For example, new "abc" and repeat "xabcx" give index 1,
                        // not -1. The repeat watcher below uses a prefix test instead.
                        int index = rePsw.indexOf(itemText);

                        if (index == -1) {
                            mPswNotes1.setVisibility(android.view.View.VISIBLE);
                        } else {
                            mPswNotes1.setVisibility(android.view.View.GONE);
                        }
                    } else {
                    	mPswNotes1.setVisibility(android.view.View.GONE);
                    }

                    boolean rightPassword = checkPassword(itemText);

                    if (!rightPassword) {
                        mPswNotes.setText(R.string.password_hint1);
                        mPswNotes.setVisibility(android.view.View.VISIBLE);
                        mPositive.setEnabled(false);
                    } else {
                        // Characters are valid, but hint3 still shows for six characters with no
                        // digit or with only digits. "abcdef" and "123456" both show it, while
                        // "abc123" hides the note. The button is not disabled here; the activity
                        // watcher does that because the note is visible.
                        if (itemText.length() == VALID_PASSWORD_LENGTH
                                && (!isHasDigital(itemText)
                                        || (isHasDigital(itemText) && isOnlyHasDigital(itemText)))) {
                            mPswNotes.setText(R.string.password_hint3);
                            mPswNotes.setVisibility(android.view.View.VISIBLE);
                        } else {
                            mPswNotes.setVisibility(android.view.View.GONE);
                        }
                    }
                } else {
                	// Empty text hides the note, so the button may come back on; checkExactly then
                	// rejects the empty field at click time.
                	mPswNotes.setVisibility(android.view.View.GONE);
                }
            }
        });

        // Length is judged only when focus leaves the field, so a short value shows hint4 then.
        // Later typing reruns the watchers, which may hide or replace that note.
        mNewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus) {
                String newpassword = mNewPassword.getText().toString();
                if (!hasFocus) {
                    if (newpassword.length() != VALID_PASSWORD_LENGTH) {
                        mPswNotes.setVisibility(android.view.View.VISIBLE);
                        mPswNotes.setText(R.string.password_hint4);
                        mPositive.setEnabled(false);
                    }
                }
            }
        });

        mRepeatPassword.addTextChangedListener(new TextWatcher(){

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                String rePsw = s.toString();

                String psw = mNewPassword.getText().toString();

                // Prefix test: the note stays hidden while the repeat is a leading part of the new
                // password. New "abc123" with repeat "abc" gives 0, and an empty repeat also gives
                // 0.
                int index = psw.indexOf(rePsw);

                if (index == 0) {
                	mPswNotes1.setVisibility(android.view.View.GONE);
                } else {
                	mPswNotes1.setVisibility(android.view.View.VISIBLE);
                }
            }
        });


        mPositive.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // && stops at the first failure, so a bad new password shows only its own dialog.
                // Both checks use the untrimmed text, while the equality test below compares
                // trimmed values.
                if (checkExactly(mNewPassword) && checkExactly(mRepeatPassword)) {

                    String repeatPassword = mRepeatPassword.getText().toString().trim();
                    String newPsw = mNewPassword.getText().toString().trim();

                    if (!repeatPassword.equals(newPsw)) {
                        mDialogManager.showSingleAlertDialog(R.string.account_prefrence_title_modifi,
                                getString(R.string.msg_invalid_repeat_input));
                    } else {

                    	// The old password is only trimmed, not validated, before being sent with
                    	// the new one. finish() follows the send call directly, so the screen
                    	// closes without waiting for any reply.
                    	String oldPsw = mOldPassword.getText().toString().trim();
                        //send to SMS
                        SMSUtils.sendSmsMessage("CMCC-WEB", ChangePasswordActivity.this, oldPsw,newPsw);
                        finish();

                    }
                }
            }
        });


        mCancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
            	finish();
            }
        });

        // Register the listeners.
        mOldPassword.addTextChangedListener(this);
        mNewPassword.addTextChangedListener(this);
        mRepeatPassword.addTextChangedListener(this);

        // Starts disabled; only afterTextChanged below turns it on.
        mPositive.setEnabled(false);
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Recomputes the button state after an edit to any of the three fields, reading the notes once
     * the field-specific watchers have updated them. An edit to the old password alone can
     * therefore enable the button when both notes are hidden.
     */
    public void afterTextChanged(Editable editable) {
    	int noteVisibility = mPswNotes.getVisibility();
    	int noteVisibility1 = mPswNotes1.getVisibility();
        mPositive.setEnabled(
                        	noteVisibility == View.GONE 
                             && noteVisibility1 == View.GONE);

    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Check whether input the correct string or not.
     * 
     * @return true if it is valid, otherwise return false.
     */
    private boolean checkExactly(EditText ediText) {
        boolean result = false;

        String passWord = ediText.getText().toString();

        // Checks length first and characters second. Each failure shows its own dialog and moves
        // focus to the field, so only a value passing both returns true.
        if (VALID_PASSWORD_LENGTH != ediText.length()) {
            mDialogManager.showSingleAlertDialog(R.string.account_prefrence_title_modifi,
                            getString(R.string.msg_password_not_enough));
            ediText.requestFocus();
        } else if (!checkPassword(passWord)) {
            mDialogManager.showSingleAlertDialog(R.string.account_prefrence_title_modifi,
                            getString(R.string.msg_invalid_char_input));
            ediText.requestFocus();
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Check whether input the correct symbols.
     */
    boolean checkPassword(String password) {
        // The anchors plus + make find() succeed only on a non-empty string made wholly of ASCII
        // letters and digits; "abc12!" and "" both fail. The pattern is compiled again on each
        // call.
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9]+$");
        Matcher match = pattern.matcher(password);
        return match.find();
    }

    /**
     * Returns true at the first char that Character.isDigit accepts; null or empty input gives
     * false.
     */
    static boolean isHasDigital(String itemText) {

        if (!TextUtils.isEmpty(itemText)) {
            char[] charArray = itemText.toCharArray();

            char c;

            for (int j = 0; j < charArray.length; j++) {
                c = charArray[j];

                if (Character.isDigit(c)) {
                    return true;

                }

            }
        }

        return false;

    }

    /**
     * True only for a non-empty string of digits: the first non-digit returns false, and empty or
     * null input leaves result false. "123456" gives true and "12a456" gives false.
     */
    static boolean isOnlyHasDigital(String itemText) {
        boolean result = false;
        if (!TextUtils.isEmpty(itemText)) {
            char[] charArray = itemText.toCharArray();

            char c;

            for (int j = 0; j < charArray.length; j++) {
                c = charArray[j];

                if (Character.isDigit(c)) {
                    result = true;
                } else {
                    return false;

                }

            }
        }

        return result;

    }
}
