/*
 * The constructor builds the web view in code inside the layout's container and stacks a hidden
 * error view after it. It routes both the close button and the error view's close to closeByUser.
 * show(from, url) loads the page and opens the dialog full-screen, or reuses the dialog if it is
 * already open. The chrome client mirrors the page title and load progress into the header and
 * starts the system file chooser through the host activity. The page's callback is parked until
 * onActivityResult or dismiss answers it, and dismiss records where the user was before tearing
 * the web view down.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollarix.csdk.contro.Floating;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;

/**
 * Account and customer-service pages in a dialog over the game, with file upload for the chat.
 * Closing it remembers the page (Floating.qiyuChatUrl/qiyuCloseTime) so the floating ball can
 * reopen the chat directly for a while; closed by the user, it goes back to the side panel page
 * it was opened from.
 */
public class ContactDialog extends BaseDialog {
    private static final String TAG = "ContactDialog";
    /**
     * Request code that ties the chooser's result back to this dialog; onActivityResult ignores
     * every other code.
     */
    private static final int RC_OPEN_FILE_SYSTEM = 10101;

    private final Activity mActivity;
    private WebView mWebView;
    private LineProgressBar linePB;
    private TextView title;
    private WebErrorView errorView;
    /**
     * The page's pending file-chooser callback, non-null while a chooser result is awaited, and
     * cleared once it is answered in onActivityResult or dismiss.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Side panel page to reopen on a user close; empty means none. show keeps both this and mUrl
     * non-null.
     */
    private String from = "";
    /**
     * Last URL asked for; dismiss stores it as the chat page when the web view reports no URL of
     * its own.
     */
    private String mUrl = "";

    public ContactDialog(Activity activity) {
        super(activity);
        mActivity = activity;
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_web_dialog"));
        final LinearLayout container = (LinearLayout) findViewById(ResourceHelper.getIdByName(mContext, "id", "web_dia_container"));
        mWebView = new WebView(mContext.getApplicationContext());
        mWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        container.addView(mWebView);
        errorView = new WebErrorView(mContext);
        errorView.setVisibility(View.GONE);
        // The error view's close acts like the close button, and its reload swaps the page back in
        // and reloads the same address.
        errorView.setClickCallback(new WebErrorView.ClickCallback() {
            @Override
            public void close() {
                closeByUser();
            }

            @Override
            public void reload() {
                errorView.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                mWebView.reload();
            }
        });
        container.addView(errorView);
        linePB = (LineProgressBar) findViewById(ResourceHelper.getIdByName(mContext, "id", "web_dia_lpb"));
        linePB.setColor(ResourceHelper.getColorById(mContext, "ffunc_main_color"));
        linePB.setProgress(0);
        title = (TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "web_dia_title"));
        findViewById(ResourceHelper.getIdByName(mContext, "id", "web_dia_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeByUser();
            }
        });
        // Not cancelable, so the dialog ignores touches outside; the back key still works because
        // onBackPressed is overridden below.
        setCancelable(false);
        initWebView();
    }

    public void show(String url) {
        show("", url);
    }

    /**
     * @param from the side panel page to return to when the user closes this one, or empty
     */
    public void show(String from, String url) {
        // Nulls become empty strings; show(url) passes an empty from, so a user close afterwards
        // reopens nothing.
        this.from = from == null ? "" : from;
        this.mUrl = url == null ? "" : url;
        SDKLogger.d(TAG, "loadUrl: " + mUrl);
        errorView.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
        mWebView.loadUrl(mUrl);
        // Calling show while the dialog is open only swaps the page, so the same dialog serves
        // each new URL.
        if (!isShowing()) {
            super.show();
        }
        // The window is stretched over the whole screen on every call, after the dialog is shown.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    private void initWebView() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Plain-http content inside an https page is blocked, and the page gets no access to local
        // files.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mWebView.setWebViewClient(new PageClient(mActivity, errorView) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar takes the main colour when a page starts and turns transparent when it
                // finishes, so it vanishes while its progress stays at 100.
                linePB.setColor(ResourceHelper.getColorById(mContext, "ffunc_main_color"));
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                linePB.setColor(Color.TRANSPARENT);
                super.onPageFinished(view, url);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                title.setText(pageTitle);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                linePB.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // While an earlier chooser is still awaiting its result, a new request is declined
                // by returning false.
                if (uploadMessageAboveL != null) {
                    return false;
                }
                uploadMessageAboveL = filePathCallback;
                // The result comes back through the game's activity: FunSDK, then Floating.
                mActivity.startActivityForResult(Intent.createChooser(fileChooserParams.createIntent(), ""), RC_OPEN_FILE_SYSTEM);
                return true;
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Starts null, so a cancelled pick, RESULT_OK without an intent, or an intent with neither
        // clip items nor data hands null back to the page.
        Uri[] results = null;
        if (requestCode == RC_OPEN_FILE_SYSTEM && uploadMessageAboveL != null) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Several picked files come as clip items, so three files give an array of three.
                // When the intent also carries a data string, that single URI replaces the array.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
            // The callback must always be answered, even with null, or the chooser cannot open again
            uploadMessageAboveL.onReceiveValue(results);
            uploadMessageAboveL = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history; only on the first page does it close the dialog, as
        // the close button would.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            closeByUser();
        }
    }

    /**
     * Only this path reopens the side panel; a plain dismiss from elsewhere records the chat page
     * but returns to nothing.
     */
    private void closeByUser() {
        dismiss();
        if (!TextUtils.isEmpty(from)) {
            Floating.getInstance().openFloatByUrl(from);
        }
    }

    @Override
    public void dismiss() {
        // Teardown runs once: the reference is nulled at the end, so a second dismiss only closes
        // the window.
        super.dismiss();
        if (mWebView != null) {
            String page = mWebView.getUrl();
            // The page the user reached is kept over the one first requested; mUrl covers a web
            // view that reports no URL.
            Floating.qiyuChatUrl = TextUtils.isEmpty(page) ? mUrl : page;
            Floating.qiyuCloseTime = System.currentTimeMillis();
            // A chooser still open when the dialog closes is answered with null, so the page's
            // callback is not left waiting.
            if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }
            mWebView.loadUrl("about:blank");
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.removeAllViews();
            if (mWebView.getParent() != null) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
            mWebView.destroy();
            mWebView = null;
        }
    }
}
