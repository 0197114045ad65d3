/*
 * Shows a protocol page from a URL in a WebView, with a line progress bar that tracks loading, and
 * reports agree or deny through ReadCallBack after dismissing itself. The constructor wires the
 * buttons, configures the WebView and starts loading at once, so the page can load before show()
 * is called. show() only centres the window and sets a fixed 311 by 400 dp size, swapped for
 * landscape. The first dismiss destroys and detaches the WebView, so each instance displays its
 * page once.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;

public class ProtocolDialog extends BaseDialog {

    public interface ReadCallBack {
        void agree();

        void denial();
    }

    private WebView mWebView;
    private LineProgressBar linePB;

    public ProtocolDialog(Context context, String url, ReadCallBack callBack) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_user_protocol"));
        mWebView = (WebView) findViewById(ResourceHelper.getIdByName(mContext, "id", "proto_webview"));
        linePB = (LineProgressBar) findViewById(ResourceHelper.getIdByName(mContext, "id", "web_dia_lpb"));

        linePB.setColor(ResourceHelper.getColorById(mContext, "ffunc_main_color"));
        // Starts empty; the chrome client below moves it toward 100 as the page loads.
        linePB.setProgress(0);

        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_denial")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first destroys the WebView before the caller's callback runs.
                ProtocolDialog.this.dismiss();
                callBack.denial();
            }
        });

        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_agree")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProtocolDialog.this.dismiss();
                callBack.agree();
            }
        });

        mWebView.setBackgroundColor(Color.TRANSPARENT);
        initWebView();
        mWebView.loadUrl(url);
        SDKLogger.d("ProtocolDialog", url);
    }

    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        // Portrait is 311 dp wide by 400 dp tall; landscape swaps these to 400 by 311, each
        // converted to pixels.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.width = SDKUtils.dip2px(mContext, 311);
            layoutParams.height = SDKUtils.dip2px(mContext, 400);
        } else {
            layoutParams.width = SDKUtils.dip2px(mContext, 400);
            layoutParams.height = SDKUtils.dip2px(mContext, 311);
        }
        getWindow().setAttributes(layoutParams);
    }

    private void initWebView() {
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setDisplayZoomControls(false);
        // A wide viewport with overview mode fits the page width to the WebView.
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.setVerticalScrollBarEnabled(true);
        // Loads from the network instead of the cache, so an updated protocol page is fetched on
        // each open.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // 禁用从file URL读取本地文件
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                linePB.setColor(ResourceHelper.getColorById(mContext, "ffunc_main_color"));
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The bar stays in the layout but turns transparent once loading ends;
                // onPageStarted restores its colour for the next page.
                linePB.setColor(Color.TRANSPARENT);
                mWebView.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                linePB.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The field is null after the first teardown, so repeated dismiss calls skip this block.
        if (mWebView != null) {
            // 先清空页面并从父视图移除，再销毁
            mWebView.loadUrl("about:blank");
            mWebView.stopLoading();
            // Detaching the clients stops progress and page callbacks from touching linePB after
            // the dialog is gone.
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.removeAllViews();

            if (mWebView.getParent() != null) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
            mWebView.setTag(null);
            mWebView.clearHistory();
            // 清除 WebView 中的表单数据
            mWebView.clearFormData();
            // 清除 WebView 的缓存文件
            mWebView.clearCache(true);
            // 销毁 WebView，释放资源
            mWebView.destroy();
            // Clearing the reference is what marks the WebView as destroyed for the null check
            // above.
            mWebView = null;
        }
    }
}
