/*
 * Keeps at most one cached alert dialog per kind (single-button and two-button) in a SparseArray
 * keyed by the DIALOG_ID_* constants, plus one progress dialog. mAlertDialog tracks the alert
 * shown last, so that showing a new alert first dismisses it. The single-button path builds and
 * caches its dialog on the first call, then recurses to set it up and show it; later calls reuse
 * it. The two-button path and the progress path rebuild their dialog on every call. Both alert
 * paths install a key listener that swallows the search key unless the caller passes one.
 */
package com.zentezo.g3wlan.client.ui.component;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;

import com.zentezo.g3wlan.client.R;

public class DialogManager {
    public static final int PROGRESS_DIALOG_ID = 1;

    /**
     * Ids 15 and 16 key the cached alert dialogs in mDialogMap; 17 is not a dialog id but a
     * selector for getListener.
     */
    public static final int DIALOG_ID_ALERTDIALOG_SINGLE_BTN = 15;
    public static final int DIALOG_ID_ALERTDIALOG_BOTH_BTN = 16;
    public static final int SIMPLE_DISMISS_LISTENER = 17;

    public static final int DIALOG_ID_SIMPLE_PROGRESS = 18;

    private AlertDialog mAlertDialog;
    private ProgressDialog mSimpleProgressDialog;
    /**
     * Applied to each alert dialog when it is built or set up for reuse.
     */
    private boolean mCancelOnTouchOutside = false;
    private Context mContext;

    /**
     * Shared listener that only closes the dialog whose button was pressed; getListener hands it
     * out for SIMPLE_DISMISS_LISTENER.
     */
    private OnClickListener dismissListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Dialog cache keyed by DIALOG_ID_* values; put replaces an earlier entry, so there is at most
     * one dialog per id.
     */
    private SparseArray<Dialog> mDialogMap;

    public DialogManager(Context context) {
        mDialogMap = new SparseArray<Dialog>();
        mContext = context;
    }

    public void setCancelledOnTouchOutside(boolean cancelTouchOut) {
    }

    public Dialog getCurrentAlertDialog(int dialogId) {
        // Null if no dialog was ever created for this id.
        return mDialogMap.get(dialogId);
    }

    public OnClickListener getListener(int wichListener) {
        OnClickListener listener = null;
        // Only SIMPLE_DISMISS_LISTENER maps to a listener; any other value returns null.
        switch (wichListener) {
        case SIMPLE_DISMISS_LISTENER:
            listener = dismissListener;
            break;
        }
        return listener;
    }

    public void showSingleAlertDialog(CharSequence title, CharSequence message) {
        // Defaults the button text to R.string.ok with no click listener and the default
        // search-key filter.
        showSingleAlertDialog(title, message, R.string.ok, null, null);
    }

    public void showSingleAlertDialog(int titleId, CharSequence message) {
        showSingleAlertDialog(titleId, message, R.string.ok, null, null);
    }

    public void showSingleAlertDialog(int titleId, CharSequence message,
            int btnText, OnClickListener listener) {
        showSingleAlertDialog(titleId, message, btnText, listener, null);
    }

    public void showSingleAlertDialog(int titleId, CharSequence message,
            int btnText, OnClickListener listener, OnKeyListener keyListener) {
        // An empty title makes later code skip setTitle; -1 means "no title", and a failed
        // resource lookup is swallowed so the dialog still shows untitled.
        CharSequence title = "";
        try {
            if (titleId != -1) {
                title = mContext.getString(titleId);
            }
        } catch (Exception e) {
        }
        showSingleAlertDialog(title, message, btnText, listener, keyListener);
    }

    public void showSingleAlertDialog(CharSequence title,
            CharSequence message, int btnText, OnClickListener listener,
            OnKeyListener keyListener) {
        int dialogId = DIALOG_ID_ALERTDIALOG_SINGLE_BTN;
        // by default, consume the search key
        if (keyListener == null) {
            keyListener = new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                        KeyEvent arg2) {
                    // Returning true marks the search key as handled; every other key returns
                    // false, so Back still reaches the dialog.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }
                    return false;
                }
            };
        }
        // First call: no entry yet, so the else branch creates and caches the dialog and recurses
        // into this branch. Later calls dismiss the tracked alert (possibly this same dialog),
        // which makes the isShowing check pass, then re-apply the arguments and show.
        if (mDialogMap.indexOfKey(dialogId) >= 0) {
            dismissAlertDialog();
            mAlertDialog = (AlertDialog) mDialogMap.get(dialogId);
            if (!mAlertDialog.isShowing()) {
                mAlertDialog = onPrepareSingleButtonDialog(mAlertDialog, title,
                        message, btnText, listener, keyListener);
                mAlertDialog.show();
            }
        } else {
            creatSingleButtonDialog(dialogId, title, message, btnText,
                    listener, keyListener);
            showSingleAlertDialog(title, message, btnText, listener,
                    keyListener);
        }
    }

    /**
     * Re-applies every argument to a reused dialog. The title is only overwritten when it is
     * non-empty, so an empty title leaves the title from the earlier showing in place.
     */
    private AlertDialog onPrepareSingleButtonDialog(
            AlertDialog alertDialog//
            , CharSequence title//
            , CharSequence message//
            , int btnText//
            , OnClickListener listener//
            , OnKeyListener keyListener) {
        if (!TextUtils.isEmpty(title)) {
            alertDialog.setTitle(title);
        }
        alertDialog.setMessage(message);
        // Replaces the positive button's text and listener that the builder set when the dialog
        // was created.
        alertDialog.setButton(mContext.getString(btnText), listener);
        alertDialog.setOnKeyListener(keyListener);
        alertDialog.setCanceledOnTouchOutside(mCancelOnTouchOutside);
        return alertDialog;
    }

    private void creatSingleButtonDialog(//
            int dialogId//
            , CharSequence titleRes, CharSequence message//
            , int btnTextResId//
            , OnClickListener listener//
            , OnKeyListener keyListener) {
        // Builds without showing and stores the dialog under dialogId; showing is left to
        // showSingleAlertDialog.
        AlertDialog alertDialog = new AlertDialog.Builder(mContext)//
                .setMessage(message)//
                .setPositiveButton(btnTextResId, listener)//
                .create();
        if (!TextUtils.isEmpty(titleRes)) {
            alertDialog.setTitle(titleRes);
        }
        alertDialog.setOnKeyListener(keyListener);
        alertDialog.setCanceledOnTouchOutside(mCancelOnTouchOutside);
        mDialogMap.put(dialogId, alertDialog);
    }

    public void showBothButtonAlertDialog(//
            int titleResId//
            , String message//
            , int positiveBtnText//
            , int negativeBtnText//
            , OnClickListener positiveListener//
            , OnClickListener negativeListener) {
        showBothButtonAlertDialog(titleResId, message, positiveBtnText,
                negativeBtnText, positiveListener, negativeListener, null);
    }

    public void showBothButtonAlertDialog(//
            int titleResId//
            , String message//
            , int positiveBtnText//
            , int negativeBtnText//
            , OnClickListener positiveListener//
            , OnClickListener negativeListener//
            , OnKeyListener keyListener) {
        // Unlike the single-button path, this builds a fresh dialog on every call and overwrites
        // the cache entry, so the arguments always take effect.
        int dialogId = DIALOG_ID_ALERTDIALOG_BOTH_BTN;
        // by default, consume the search key
        if (keyListener == null) {
            keyListener = new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                        KeyEvent arg2) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }
                    return false;
                }
            };
        }
        createBothButtonDialog(dialogId, titleResId, message, positiveBtnText,
                negativeBtnText, positiveListener, negativeListener, keyListener);
        // Runs after the new dialog is created but before mAlertDialog is reassigned, so it closes
        // the previously tracked alert, not the new one.
        dismissAlertDialog();
        mAlertDialog = (AlertDialog) mDialogMap.get(dialogId);
        mAlertDialog.show();
    }

    private void createBothButtonDialog(//
            int dialogId//
            , int titleId//
            , String message//
            , int positiveBtnText//
            , int negativeBtnText//
            , OnClickListener positiveListener//
            , OnClickListener negativeListener//
            , OnKeyListener keyListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext)//
                .setMessage(message)//
                .setPositiveButton(positiveBtnText, positiveListener)//
                .setNegativeButton(negativeBtnText, negativeListener)//
                .create();
        // -1 means no title.
        if (titleId != -1) {
            alertDialog.setTitle(titleId);
        }
        alertDialog.setOnKeyListener(keyListener);
        alertDialog.setCanceledOnTouchOutside(mCancelOnTouchOutside);
        mDialogMap.put(dialogId, alertDialog);
    }

    /**
     * Creates a spinner progress dialog; cancelable only when a listener is given.
     */
    private ProgressDialog createProgressDialog(//
            CharSequence message, int btnTextResId//
            , final OnClickListener listener) {
        // Uses CustomProgressDialog so the search key and a long press of Menu are swallowed while
        // it shows.
        ProgressDialog dialog = new DialogManager.CustomProgressDialog(
                mContext);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // With a listener, Back or cancel is forwarded to it as a BUTTON_NEGATIVE click, so one
        // handler covers both the button and cancelling. btnTextResId 0 means no button, but the
        // dialog stays cancelable.
        if (listener != null) {
            if (btnTextResId != 0) {
                dialog.setButton(CustomProgressDialog.BUTTON_NEGATIVE,
                        mContext.getText(btnTextResId), listener);
            }
            dialog.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface di) {
                    listener.onClick(di, DialogInterface.BUTTON_NEGATIVE);
                }
            });

        } else {
            // Without a listener the user cannot cancel it; only disMissSimpleProgressDialog
            // closes it.
            dialog.setCancelable(false);
        }
        return dialog;
    }

    public ProgressDialog showSimpleProgressDialog(//
            String message//
            , int btnTextResId//
            , OnClickListener listener) {
        // The old dialog is dismissed before its reference is replaced; otherwise it would stay on
        // screen with no handle left to close it.
        disMissSimpleProgressDialog();
        mSimpleProgressDialog = createProgressDialog(//
                message//
                , btnTextResId//
                , listener);
        mSimpleProgressDialog.show();
        return mSimpleProgressDialog;
    }

    public ProgressDialog showSimpleProgressDialog(//
            int message//
            , int btnTextResId//
            , OnClickListener listener) {
        String messageStr = mContext.getString(message);
        return showSimpleProgressDialog(messageStr, btnTextResId, listener);
    }

    public void disMissSimpleProgressDialog() {
        // Only dismisses when showing; the reference is kept, so getProgressDialog still returns
        // it afterwards.
        if (mSimpleProgressDialog != null && mSimpleProgressDialog.isShowing()) {
            mSimpleProgressDialog.dismiss();
        }
    }

    public void dismissAlertDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    public AlertDialog getAlertDialog() {
        return mAlertDialog;
    }

    public AlertDialog getProgressDialog() {
        // ProgressDialog subclasses AlertDialog, so the field can be returned as one; null until
        // the first progress dialog is shown.
        return mSimpleProgressDialog;
    }

    /**
     * ProgressDialog that consumes the search key and a long-pressed Menu key; every other key
     * gets the default handling, so Back cancels it when it is cancelable.
     */
    public static class CustomProgressDialog extends ProgressDialog {

        public CustomProgressDialog(Context context, int theme) {
            super(context, theme);
        }

        public CustomProgressDialog(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_SEARCH
                    || (keyCode == KeyEvent.KEYCODE_MENU && event
                            .isLongPress())) {
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
    }
}
