package com.sollarix.csdk.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollarix.csdk.FunSDK;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;

/**
 * @Demo 加载h5/extern网页
 *
 */
public class WebActivity extends Activity {
    /**
     * Request code that ties the chooser started in onShowFileChooser to its result in
     * onActivityResult.
     */
    private static final int RC_OPEN_FILE_SYSTEM = 10101;
    /**
     * Created in initView and set to null in onDestroy; the back handlers read it without a null
     * check.
     */
    private WebView mWeb;
    /**
     * Pending file-chooser callback from the page. It is non-null only while a chooser is open,
     * and it blocks a second chooser until onActivityResult answers and clears it.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is looked up by name at runtime through ResourceHelper, so a layout named
        // "ffunc_web_act" must exist in the app's resources.
        setContentView(ResourceHelper.getIdByName(this, "layout", "ffunc_web_act"));
        setStatusBar();
        initView();
    }

    protected void setStatusBar() {
        final View decorView = getWindow().getDecorView();
        // Clears the translucent bar flags so the explicit transparent status bar color set below
        // takes effect.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        int systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(systemUiVisibility);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // On API 23 and up these flags replace the earlier ones rather than adding to them:
        // LAYOUT_STABLE is dropped, and LIGHT_STATUS_BAR draws dark status icons over the
        // transparent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }


    private void initView() {

        LinearLayout webActContainer = (LinearLayout) findViewById(ResourceHelper.getIdByName(this, "id", "web_act_container"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Built in code with the application context and added to the container by hand, so
        // onDestroy removes it from its parent and destroys it explicitly.
        mWeb = new WebView(getApplicationContext());
        mWeb.setLayoutParams(params);
        webActContainer.addView(mWeb);
        LineProgressBar lpb = (LineProgressBar) findViewById(ResourceHelper.getIdByName(this, "id", "web_act_lpb"));
        lpb.setColor(ResourceHelper.getColorById(this, "ffunc_main_color"));
        // Starts empty; onProgressChanged then feeds it values from 0 to 100.
        lpb.setProgress(0.0F);
        final TextView title = (TextView) findViewById(ResourceHelper.getIdByName(this, "id", "web_act_title"));
        initWebView(mWeb, title, lpb);
        // Back steps through the WebView history first and closes the screen only when there is
        // none, the same as onBackPressed.
        findViewById(ResourceHelper.getIdByName(this, "id", "web_act_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWeb.canGoBack()) {
                    mWeb.goBack();
                } else {
                    finish();
                }
            }
        });
        findViewById(ResourceHelper.getIdByName(this, "id", "web_act_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /** Links to other apps or other sites leave the page, and its bridge with it; file:// pages stay. */
    private boolean leavesPage(String url) {
        return (!url.startsWith("http") && !url.startsWith("file://"))
                || (url.startsWith("http") && !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(getIntent().getStringExtra("url")).getHost()));
    }

    private void initWebView(final WebView webView, final TextView title, final LineProgressBar lpb) {
        // Exposes ObjectJS to scripts of pages loaded in this WebView as window.android.
        webView.addJavascriptInterface(new ObjectJS(), "android");
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setVerticalScrollBarEnabled(false);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 200 * 1024 * 1024 = 209,715,200 bytes, a 200 MB cap for the application cache kept in
        // the app-private "appcache" directory.
        settings.setAppCacheMaxSize(200 * 1024 * 1024);
        settings.setAppCachePath(getDir("appcache", MODE_PRIVATE).getPath());
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowFileAccessFromFileURLs(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Leaving links go to the system. Returning true stops the WebView from loading
                // them itself, even when no app takes the intent and a toast is shown instead.
                if (leavesPage(url)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showToast(WebActivity.this, "未安装跳转目标程序", false, true);
                    }
                    return true;
                }
                // For links that stay, the base method returns false, so the WebView loads the
                // link in place.
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Applies the same rule as the String overload, for WebView versions that pass a
            // request object.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String rqUrl = request.getUrl().toString();
                if (leavesPage(rqUrl)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rqUrl));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showToast(WebActivity.this, "未安装跳转目标程序", false, true);
                    }

                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError sslError) {
                // Any certificate error aborts that load, with no prompt to proceed.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar is recolored when each page starts and made transparent when it
                // finishes, so it is visible only while a page loads.
                lpb.setColor(ResourceHelper.getColorById(view.getContext(), "ffunc_main_color"));
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                lpb.setColor(Color.TRANSPARENT);
                super.onPageFinished(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                title.setText(pageTitle);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs from 0 to 100 and is passed on unchanged.
                lpb.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The base call's result is ignored; the return values below decide.
                super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                // A chooser is already open. Returning false tells the WebView this request was
                // not taken, and the pending callback stays as it is.
                if (uploadMessageAboveL != null) {
                    return false;
                }
                uploadMessageAboveL = filePathCallback;
                // createIntent builds the picker intent from the page's file input settings.
                startActivityForResult(Intent.createChooser(fileChooserParams.createIntent(), ""), RC_OPEN_FILE_SYSTEM);
                return true;
            }
        });
        SDKLogger.d("webAct", "loadUrl: " + getIntent().getStringExtra("url"));
        // The caller must set this extra, because leavesPage reads it again on every link as the
        // host to compare against.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Stays null when the user cancels or no data comes back, which tells the page that no
        // file was chosen.
        Uri[] results = null;
        if (requestCode == RC_OPEN_FILE_SYSTEM && uploadMessageAboveL != null) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // A multiple selection arrives as ClipData, with one URI per item.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }

                // A single data URI, when present, replaces the ClipData array; for example, two
                // clip items plus a data string yield a one-element array holding the data string.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
            // The callback must always be answered, even with null, or the chooser cannot open again
            uploadMessageAboveL.onReceiveValue(results);
            // Cleared so the next onShowFileChooser is accepted.
            uploadMessageAboveL = null;
        }
    }

    /**
     * Stores a cookie for url in the process-wide CookieManager, which WebView requests share.
     */
    private void syncCookie(String url, String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, cookie);
    }

    @Override
    public void onBackPressed() {
        if (mWeb.canGoBack()) {
            mWeb.goBack();
        } else {
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        if (mWeb != null) {
            // Loading about:blank and then stopping ends the running page and its scripts before
            // teardown.
            mWeb.loadUrl("about:blank");
            mWeb.stopLoading();
            // The clients are detached so no late callback reaches this Activity's views after it
            // finishes.
            mWeb.setWebChromeClient(null);
            mWeb.setWebViewClient(null);
            mWeb.removeAllViews();
            // The view leaves its parent before destroy() is called.
            if (mWeb.getParent() != null) {
                ((ViewGroup) mWeb.getParent()).removeView(mWeb);
            }
            mWeb.setTag(null);
            mWeb.clearHistory();
            mWeb.clearFormData();
            // true also removes the disk cache files, not only the memory cache.
            mWeb.clearCache(true);
            mWeb.destroy();
            mWeb = null;
        }
        super.onDestroy();
    }

    class ObjectJS {
        @JavascriptInterface
        public void logout() {

           // Bridge calls arrive on a WebView background thread, so logout is posted to the UI
           // thread.
           runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   FunSDK.getInstance().logout();
               }
           });
        }

    }

}
