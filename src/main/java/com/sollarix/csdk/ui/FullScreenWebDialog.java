/*
 * The constructor puts a full-size web view and a centred, hidden error view into the layout's
 * frame. It routes the error view's close, the close button and the page's bridge call to dismiss.
 * show loads the given URL, opens the dialog if needed, stretches its window to the screen and can
 * take a dismiss listener. dismiss tears the web view down, so the page stops together with the
 * dialog.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;

/**
 * A page over the whole game screen on a transparent background (login reward, award popups).
 * The page closes it through the "android" bridge's close(), or the close button does; when
 * cancelable the back key does too. Showing it again while open loads the new page in place.
 */
public class FullScreenWebDialog extends BaseDialog {
    private static final String TAG = "FullScreenWebDialog";

    private final Activity mActivity;
    private WebView mWebView;
    private WebErrorView errorView;

    public FullScreenWebDialog(Activity activity, boolean cancelable) {
        super(activity);
        mActivity = activity;
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_full_web"));
        // Passed through to Dialog: when true the back key cancels, which ends in dismiss and its
        // teardown.
        setCancelable(cancelable);
        FrameLayout container = (FrameLayout) findViewById(ResourceHelper.getIdByName(mContext, "id", "full_web_container"));
        mWebView = new WebView(mContext.getApplicationContext());
        mWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        container.addView(mWebView);
        errorView = new WebErrorView(mContext);
        errorView.setVisibility(View.GONE);
        // Unlike the web view, the error view keeps its own size and sits centred over the
        // transparent page.
        FrameLayout.LayoutParams elp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        elp.gravity = Gravity.CENTER;
        errorView.setLayoutParams(elp);
        errorView.setClickCallback(new WebErrorView.ClickCallback() {
            @Override
            public void close() {
                dismiss();
            }

            @Override
            public void reload() {
                errorView.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                mWebView.reload();
            }
        });
        container.addView(errorView);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "full_web_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        initWebView();
    }

    public void show(String url) {
        show(url, null);
    }

    public void show(String url, DialogInterface.OnDismissListener dismissListener) {
        // A null listener leaves any earlier one in place, so show(url) after show(url, listener)
        // still reports to the first listener.
        if (dismissListener != null) {
            setOnDismissListener(dismissListener);
        }
        SDKLogger.d(TAG, "loadUrl: " + url);
        errorView.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
        mWebView.loadUrl(url);
        if (!isShowing()) {
            super.show();
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    private void initWebView() {
        // Page script reaches ObjectJS as window.android, and close is its only method.
        mWebView.addJavascriptInterface(new ObjectJS(), "android");
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // No cache, so each show fetches the page anew.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // Transparent, so the game shows around the page's own content.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mWebView.setWebViewClient(new PageClient(mActivity, errorView));
    }

    /**
     * Runs for the close button, the error view, the bridge and a cancel; the nulled reference
     * makes later calls skip the teardown.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (mWebView != null) {
            mWebView.loadUrl("about:blank");
            mWebView.stopLoading();
            mWebView.setWebViewClient(null);
            mWebView.removeAllViews();
            if (mWebView.getParent() != null) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * Its methods are called from the page's script on a thread of the web view's own, not on the
     * UI thread.
     */
    class ObjectJS {
        @JavascriptInterface
        public void close() {
            // dismiss touches views, so it is posted to the UI thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }
}
