package com.gc.afirehouse.haru.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gc.afirehouse.haru.CommonVariables;
import com.gc.afirehouse.haru.R;

import java.io.File;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Posts the month screenshot to Twitter with twitter4j. A request token is fetched with the app's
 * callback URL, the WebView shows Twitter's authorisation page, the callback URL's oauth_verifier
 * gives the access token, and the PNG is posted with the message as the status text. Every end,
 * success or failure or back, answers ACTIVITY_RESULT_SHARE_TWITTER with the file path, so the
 * caller deletes the PNG. Network calls run on worker threads and report to the handler.
 */
public class TwitterOAuthWebViewActivity extends Activity implements CommonVariables {

    private final String TAG = "TwitterOAuthWebViewActivity";

    private WebView         mWebView;
    private Twitter         mTwitter;
    private RequestToken    mRequestToken;

    private String          mStrFilePath            = "";
    private String          mStrSnsMessage          = "";

    /** The callback is followed once; a repeated redirect must not ask for a second access token. */
    private boolean         mIsCallbackReceived;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        mStrFilePath = intent.getStringExtra("filePath");
        mStrSnsMessage = intent.getStringExtra("snsMessage");
        if (mStrSnsMessage == null || mStrSnsMessage.trim().equals("")) {
            mStrSnsMessage = getResources().getString(R.string.auto_text_for_twitter);
        }

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new TwitterOAuthWebViewClient());
        setContentView(mWebView);

        // twitter4j takes its server addresses from its own configuration (twitter4j.properties or
        // the twitter4j.* system properties); only the consumer is set here.
        mTwitter = new TwitterFactory().getInstance();
        mTwitter.setOAuthConsumer(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);

        getRequestToken();

    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebView.stopLoading();
        mWebView.destroy();
    }

    /**
     * Answers the caller with the screenshot path so it can delete the PNG, whatever the outcome.
     */
    private void finishWithResult() {

        Intent intent = new Intent();
        intent.putExtra("filePath", mStrFilePath);
        setResult(ACTIVITY_RESULT_SHARE_TWITTER, intent);
        finish();

    }

    private void getRequestToken() {

        new Thread(new Runnable() {

            public void run() {

                Message msg = handler.obtainMessage();
                try {
                    msg.obj = mTwitter.getOAuthRequestToken(TWITTER_CALLBACK_URL.toString());
                    msg.what = HANDLER_MSG_WHAT_TWITTER_REQUEST_TOKEN_SUCCESS;
                } catch (Exception e) {
                    Log.e(TAG, "getOAuthRequestToken Error", e);
                    msg.what = HANDLER_MSG_WHAT_TWITTER_REQUEST_TOKEN_FAIL;
                }
                handler.sendMessage(msg);

            }

        }).start();

    }

    /**
     * Sends HANDLER_MSG_WHAT_TWITTER_ACCESS_TOKEN with the access token as obj, or with a null obj
     * when Twitter refused the verifier or could not be reached.
     */
    private void getAccessToken(final RequestToken requestToken, final String verifier) {

        new Thread(new Runnable() {

            public void run() {

                Message msg = handler.obtainMessage(HANDLER_MSG_WHAT_TWITTER_ACCESS_TOKEN);
                try {
                    // twitter4j keeps the access token in mTwitter for the upload.
                    msg.obj = mTwitter.getOAuthAccessToken(requestToken, verifier);
                } catch (Exception e) {
                    Log.e(TAG, "getOAuthAccessToken Error", e);
                }
                handler.sendMessage(msg);

            }

        }).start();

    }

    private void uploadImage() {

        final String message = mStrSnsMessage;
        final String filePath = mStrFilePath;

        new Thread(new Runnable() {

            public void run() {

                Message msg = handler.obtainMessage();
                try {
                    StatusUpdate statusUpdate = new StatusUpdate(message);
                    statusUpdate.setMedia(new File(filePath));
                    Status status = mTwitter.updateStatus(statusUpdate);
                    Log.d(TAG, "uploadImage, status id " + status.getId());
                    msg.what = HANDLER_MSG_WHAT_TWITTER_UPLOAD_IMAGE_SUCCESS;
                } catch (Exception e) {
                    Log.e(TAG, "uploadImage Error", e);
                    msg.what = HANDLER_MSG_WHAT_TWITTER_UPLOAD_IMAGE_FAIL;
                }
                handler.sendMessage(msg);

            }

        }).start();

    }

    /**
     * Catches the redirect to TWITTER_CALLBACK_URL after the user authorised the app; every other
     * page loads in the WebView.
     */
    private class TwitterOAuthWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url == null || !url.startsWith(TWITTER_CALLBACK_URL.toString())) {
                return false;
            }

            if (!mIsCallbackReceived && !isFinishing()) {
                mIsCallbackReceived = true;
                String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                if (mRequestToken == null || verifier == null || verifier.equals("")) {
                    // The user declined, or the callback does not belong to this request.
                    Log.e(TAG, "No oauth_verifier in callback: " + url);
                    finishWithResult();
                } else {
                    getAccessToken(mRequestToken, verifier);
                }
            }
            return true;

        }

    }

    Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            // A worker may answer after the user has already left with back.
            if (isFinishing()) {
                return;
            }

            switch (msg.what) {

                case HANDLER_MSG_WHAT_TWITTER_REQUEST_TOKEN_SUCCESS:
                    mRequestToken = (RequestToken) msg.obj;
                    mWebView.loadUrl(mRequestToken.getAuthorizationURL());
                    break;

                case HANDLER_MSG_WHAT_TWITTER_ACCESS_TOKEN:
                    if (msg.obj instanceof AccessToken) {
                        uploadImage();
                    } else {
                        finishWithResult();
                    }
                    break;

                case HANDLER_MSG_WHAT_TWITTER_UPLOAD_IMAGE_SUCCESS:
                    Log.i(TAG, "Upload to Twitter succeeded");
                    finishWithResult();
                    break;

                case HANDLER_MSG_WHAT_TWITTER_REQUEST_TOKEN_FAIL:
                case HANDLER_MSG_WHAT_TWITTER_UPLOAD_IMAGE_FAIL:
                    Log.e(TAG, "Twitter share failed, msg.what " + msg.what);
                    finishWithResult();
                    break;

                default:
                    break;

            }

        }

    };

}
