/*
 * Screen with a prefilled text box where the user writes feedback and posts it to the server
 * through FeedbackHelper, and also to Weibo through WeiboManager when the check box is ticked. A
 * tap on the post button queues FEEDBACK_BEGIN on mHandler, and handleMessage picks the path from
 * there. The server-only path shows a cancellable progress dialog and waits for
 * FEEDBACK_BUILD_END. The Weibo path reports back through a WeiboResultListener that turns each
 * outcome into a WEIBO_SEND_END message. Results therefore arrive as Messages on the handler,
 * which shows a toast and finishes the activity on success.
 */
package com.zentezo.g3wlan.client.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.business.FeedbackHelper;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.weibo.WeiboErrorReason;
import com.zentezo.g3wlan.client.weibo.WeiboManager;
import com.zentezo.g3wlan.client.weibo.WeiboResultListener;

/***
 * Lets the user post feedback to the server,
 * optionally also sending the content to Weibo.
 */
public class FeedbackActivity extends AbstractActivity implements View.OnClickListener {
    private static final LogUtils logger = LogUtils.getLogger(FeedbackActivity.class.getSimpleName());

    // Handler message types and results
    private static final int FEEDBACK_BEGIN = 1;
    private static final int FEEDBACK_BUILD_END = 2;
    /**
     * POST_OK and POST_ERROR travel in arg1 of a FEEDBACK_BUILD_END message, as WEIBO_SEND_SUCCESS
     * and WEIBO_SEND_FAIL do for WEIBO_SEND_END. FEEDBACK_BEGIN and FEEDBACK_CONTENT_ERROR also
     * serve as kinds for showSelfDialog.
     */
    private static final int FEEDBACK_POST_OK = 3;
    private static final int FEEDBACK_POST_ERROR = 4;
    private static final int FEEDBACK_CONTENT_ERROR = 5;
    private static final int WEIBO_SEND_END = 6;
    private static final int FEEDBACK_END_CANCEL = 7;
    private static final int WEIBO_SEND_SUCCESS = 11;
    private static final int WEIBO_SEND_FAIL = 12;

    private EditText mContent_edt = null;
    private Button mPost_btn = null;
    private CheckBox mCheckBox_weibo = null;

    private FeedbackHelper mFeedbackHelper = null;


  //When sending messages cancel the dialog box click Events
    private DialogInterface.OnClickListener mProgressOnClickListener = null;



  //Blog operating object
    private WeiboManager mWeiboManager;

    /**
     * Created in initHandler and used by the click, dialog-cancel and Weibo listener callbacks to
     * post work back to the UI.
     */
    private Handler mHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.d("onCreate()");
        createUI();
        initHandler();
        mWeiboManager = new WeiboManager(this);
        //Add an event in the send message dialog
        mProgressOnClickListener = new DialogInterface.OnClickListener() {

            // Reached only from the progress dialog shown in the server-only path, which appears
            // just before sendFeedback2Server creates mFeedbackHelper. The cancel toast goes
            // through the handler like every other result.
            public void onClick(DialogInterface dialog, int which) {
                logger.d("mProgressOnClickListener----onClick()----cancel");
                mFeedbackHelper.cancel();
                mHandler.sendEmptyMessage(FEEDBACK_END_CANCEL);
            }

        };

        // The Weibo box is ticked by default only when WeiboManager reports Weibo installed; the
        // user can still change it.
        if (mWeiboManager.isWeiboInstalled()) {
            mCheckBox_weibo.setChecked(true);
        } else {
            mCheckBox_weibo.setChecked(false);
        }

    }


    private void createUI() {
        logger.d("createUI()");
        setContentView(R.layout.feedback);
        mContent_edt = (EditText) findViewById(R.id.feedback_content);
        mPost_btn = (Button) findViewById(R.id.feedback_post);
        mPost_btn.setOnClickListener(this);
        mCheckBox_weibo = (CheckBox) findViewById(R.id.checkBox_weibo);

        // Prefills the box with a fixed text followed by the app version and OS name. The cursor
        // is then placed at the end so typing appends.
        String content = getString(R.string.weibo_content);
        // feedback debugging information such as versions, etc.
        content += CommonUtils.getVersionName(mAppContext);
        content += CommonUtils.getOSName(mAppContext);

        mContent_edt.setText(content);
        mContent_edt.setSelection(content.length());

        mContent_edt.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Scans from the end and deletes each newline. Editable.replace calls this watcher
                // again, and that nested call may remove more characters, so the i <= s.length()
                // guard skips indices past the shortened text. For "a\nb\n", the outer pass
                // removes the last newline, the nested pass turns "a\nb" into "ab", and the outer
                // loop then skips i = 3.
                for (int i = s.length(); i > 0; i--) {
                    if (i <= s.length() && s.subSequence(i - 1, i).toString().equals("\n"))
                        s.replace(i - 1, i, "");
                }
                //Line breaks are removed from the input
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

    }


    private void initHandler() {
        logger.d("initHandler()");
        // The no-arg Handler binds to the looper of the creating thread, the UI thread here.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Drops any result that arrives after finish(), so no toast or dialog work runs on
                // a closing activity.
                if (FeedbackActivity.this.isFinishing()) {
                    logger.d("initHandler()----FeedbackActivity.this.isFinishing()");
                    return;
                }

                switch (msg.what) {
                    case FEEDBACK_BEGIN:
                        logger.d("initHandler()----FEEDBACK_BEGIN");
                        String content = mContent_edt.getText().toString();
                        // The Weibo path shows no progress dialog here and gives the server post a
                        // null handler. Only the Weibo outcome then decides the toast and whether
                        // the screen closes.
                        if (mCheckBox_weibo.isChecked()) {
                            sendFeedback2Weibo(content);
                            //No handler, so no result message comes back from the server post
                            sendFeedback2Server(content, null);
                        } else {
                            showSelfDialog(FEEDBACK_BEGIN);
                            sendFeedback2Server(content, mHandler);
                        }
                        break;
                    case FEEDBACK_BUILD_END:
                      //Result of posting to the server
                        logger.d("initHandler()----FEEDBACK_BUILD_END");
                        if (mDialogManager != null) {
                            mDialogManager.disMissSimpleProgressDialog();
                            // Any other arg1 value only dismisses the dialog. On error the screen
                            // stays open with its text, so the user can post again.
                            if (msg.arg1 == FEEDBACK_POST_OK) {
                            	//OK
                                logger.d("initHandler()----FEEDBACK_BUILD_END----FEEDBACK_POST_OK");
                                Toast.makeText(FeedbackActivity.this, getString(R.string.feedback_postok),
                                        Toast.LENGTH_LONG).show();
                                finish();
                            } else if (msg.arg1 == FEEDBACK_POST_ERROR) {
                            	//Failed
                                logger.d("initHandler()----FEEDBACK_BUILD_END----FEEDBACK_POST_ERROR");
                                Toast.makeText(FeedbackActivity.this,
                                        getString(R.string.feedback_error_dialog), Toast.LENGTH_LONG)
                                .show();
                            }

                        }
                        break;
                    case WEIBO_SEND_END://Weibo
                        mDialogManager.disMissSimpleProgressDialog();
                        onSendWeiboResult(msg);
                        break;
                    case FEEDBACK_END_CANCEL://Send cancelled
                        Toast.makeText(FeedbackActivity.this, getString(R.string.WEIBO_ERROR_1010), Toast.LENGTH_LONG)
                        .show();
                        break;
                    default:
                        break;
                }
            }
        };
    }
	//Weibo send results
    private void onSendWeiboResult(final Message msg) {
        // arg2 carries the listener's errorCode. -1 gets the generic failure text; any other code
        // is looked up in WeiboErrorReason, and the generic text is shown if that lookup throws.
        if (msg.arg1 == WEIBO_SEND_FAIL) { //send Weibo failed
            if (msg.arg2 == -1) {
                Toast.makeText(mAppContext, R.string.WEIBO_ERROR_SENDWEIBO_FAIL, Toast.LENGTH_SHORT).show();
            } else {
                logger.e("error code is" + msg.arg2);
                try {
                    Toast.makeText(mAppContext, WeiboErrorReason.getWeiboErrMsg(msg.arg2), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(mAppContext, R.string.WEIBO_ERROR_SENDWEIBO_FAIL, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (msg.arg1 == WEIBO_SEND_SUCCESS) { //Weibo send success
            // Only success finishes the activity; a failure leaves it open.
            Toast.makeText(FeedbackActivity.this, R.string.weibo_send_success, Toast.LENGTH_LONG).show();
            finish();
        }
    }

	/**
	 * Log by Weibo send
	 * @param content The content of the log
	 */
    private void sendFeedback2Weibo(String content) {
        // Each outcome becomes a WEIBO_SEND_END Message with arg1 marking success or failure,
        // posted to mHandler. The UI work therefore runs in handleMessage on the handler's thread,
        // whatever thread calls the listener.
        mWeiboManager.sendWeiboMsg(content, new WeiboResultListener() {
            @Override
            public void onSuccess(String description) {
                Message msg = new Message();
                msg.what = WEIBO_SEND_END;
                msg.arg1 = WEIBO_SEND_SUCCESS;
                msg.obj = description;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFail(String description, int errorCode) {
                Message msg = new Message();
                msg.what = WEIBO_SEND_END;
                msg.arg1 = WEIBO_SEND_FAIL;
                msg.arg2 = errorCode;
                msg.obj = description;
                mHandler.sendMessage(msg);
            }
        });
    }
	
	/**
	 * send Log
	 * @param content  Logcontent 
	 * @param handler The Handler message
	 */
    private void sendFeedback2Server(String content, Handler handler) {
        // Creates the helper on the first post and reuses it afterwards, so the cancel listener
        // cancels the same instance that is posting.
        if (mFeedbackHelper == null)
            mFeedbackHelper = new FeedbackHelper(this);
        mFeedbackHelper.doPostContent(content, handler, true);
    }

	/**
	 * Posts the feedback when the post button is pressed,
	 * or warns if the content is empty.
	 */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feedback_post:
                // Taps that isFastDoubleClick reports as quick repeats are ignored. The length
                // check counts whitespace, so only a fully cleared box brings up the empty-content
                // dialog.
                if (!CommonUtils.isFastDoubleClick()) {
                    logger.d("onClick()----feedback_post");
                    if (mContent_edt.getText().toString().length() > 0)//Content
                        mHandler.sendEmptyMessage(FEEDBACK_BEGIN);
                    else
                        showSelfDialog(FEEDBACK_CONTENT_ERROR);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.d("onDestroy()");
    }


    private void showSelfDialog(int Kind) {
        // Without a dialog manager neither dialog is shown, though a FEEDBACK_BEGIN post still
        // goes ahead.
        if (mDialogManager != null) {
            if (Kind == FEEDBACK_BEGIN) {
                logger.d("showProgressDialog()----FEEDBACK_BEGIN");
                mDialogManager.showSimpleProgressDialog(R.string.feedback_posting, R.string.cancel, 
                                mProgressOnClickListener);
            } else if (Kind == FEEDBACK_CONTENT_ERROR) {
                logger.d("showProgressDialog()----FEEDBACK_CONTENT_ERROR");
                mDialogManager.showSingleAlertDialog(R.string.feedback, 
                                getString(R.string.feedback_contenterror), R.string.ok, null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result, whatever its requestCode, dismisses the progress dialog and is
        // passed to WeiboManager.authorizeCallBack.
        mDialogManager.disMissSimpleProgressDialog();
        mWeiboManager.authorizeCallBack(requestCode, resultCode, data);
    }
}
