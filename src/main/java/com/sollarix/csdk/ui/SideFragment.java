/*
 * Shows a web page inside a dialog panel that rises from the bottom at 85% of the real screen
 * height in portrait, or sits against the left edge at full height in landscape. show() stores the
 * start URL in tempUrl and ignores further calls until onDismiss clears isShow. onCreate reads the
 * accountUrl and customerUrl arguments, then onCreateView sizes the window before initView and
 * initWebView wire the views and load tempUrl. The page calls back through ObjectJS, registered as
 * "android", whose methods move onto the UI thread to open dialogs, return clipboard text or close
 * the panel. Links to another host or a non-http scheme go to an external activity, main-frame
 * failures and 404 or 500 replies swap the page for a tips view with a reload button, and
 * onDestroy tears the WebView down.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollarix.csdk.contro.Floating;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;

import org.json.JSONObject;

import static com.sollarix.utils.ResourceHelper.getIdByName;
import static com.sollarix.utils.ResourceHelper.getStringById;

public class SideFragment extends DialogFragment {

    private static final String TAG = SideFragment.class.getSimpleName();
    private RoundWebView webView;
    private RelativeLayout rl_web;
    private LinearLayout ll_tips;
    /**
     * True from an accepted show() until onDismiss, and blocks a second show in between.
     */
    private boolean isShow;
    protected Activity mActivity;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Set by show(), then replaced by each URL the panel loads itself; read by the reload button,
     * by leavesPanel's host check and by the contact dialog calls.
     */
    private String tempUrl;
    private String wxOfficeNo;
    private String accountUrl;
    private String customerUrl;
    private ProgressBar pb_loading;

    /**
     * Both overloads set mActivity; this one casts, so the host context must be an Activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style, layout and view ids are all resolved by name at runtime through getIdByName; here
        // the dialog theme is applied with no title bar.
        int theme = getIdByName(mActivity, "style", "ffunc_dialog_frag");
        setStyle(STYLE_NO_TITLE, theme);
        // getArguments() is null unless a Bundle was set before showing, so callers must supply
        // one; a missing key leaves that URL null, and the contact dialog then receives null.
        accountUrl = getArguments().getString("accountUrl");
        customerUrl = getArguments().getString("customerUrl");
        // With nothing stored, wxOfficeNo is the same placeholder text that focusWXOffice replaces
        // in its tips, so the tips then read unchanged.
        wxOfficeNo = SDKUtils.getSP(mActivity, "wxOfficeNo", "示例公众号");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams wl = window.getAttributes();
        View view = null;
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
            wl.gravity = Gravity.BOTTOM;
            wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // The multiply comes before the divide so integer division does not collapse 85 / 100
            // to zero; on a screen 2400 px tall this gives 2400 * 85 / 100 = 2040 px.
            wl.height = getRealScreenHeight() * 85 / 100;
            wl.windowAnimations = getIdByName(mActivity, "style", "ffunc_bottom_fade");
            view = inflater.inflate(getIdByName(mActivity, "layout", "ffunc_pop_ver"), container);
        } else {//横屏
            wl.gravity = Gravity.START | Gravity.TOP;//靠左上
            // In landscape the width comes from the inflated layout itself, and the height fills
            // the screen.
            wl.width = WindowManager.LayoutParams.WRAP_CONTENT;
            wl.height = WindowManager.LayoutParams.MATCH_PARENT;
            wl.windowAnimations = getIdByName(mActivity, "style", "ffunc_left_fade");
            view = inflater.inflate(getIdByName(mActivity, "layout", "ffunc_pop_hor"), container);
        }
        window.setAttributes(wl);
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        initView(view);
        return view;
    }

    /**
     * rl_web, webView and ll_tips are assigned after the reload listener is created; this works
     * because the listener reads them only when clicked. webView must be assigned before
     * initWebView, and ll_tips is read only by WebViewClient callbacks that arrive after this
     * method returns.
     */
    private void initView(View view) {
        pb_loading = view.findViewById(getIdByName(mActivity, "id", "pb_loading"));
        view.findViewById(getIdByName(mActivity, "id", "bt_reload")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload swaps the tips back for the web area and retries tempUrl, which an error
                // leaves pointing at the failed page; clearing the cache forces a fresh fetch.
                ll_tips.setVisibility(View.GONE);
                rl_web.setVisibility(View.VISIBLE);
                pb_loading.setVisibility(View.VISIBLE);
                SDKLogger.d(TAG, "webUrl: " + tempUrl);
                webView.clearCache(true);//清除缓存
                webView.loadUrl(tempUrl);
            }
        });
        rl_web = view.findViewById(getIdByName(mActivity, "id", "rl_web"));
        webView = view.findViewById(getIdByName(mActivity, "id", "wv_float"));
        webView.setBackgroundColor(Color.WHITE);
        initWebView();
        ll_tips = view.findViewById(getIdByName(mActivity, "id", "ll_tips"));
        TextView tv_qq = view.findViewById(getIdByName(mActivity, "id", "tv_qq"));
        // Falls back to a fixed number when none is stored; final so the click listener below can
        // capture it.
        final String qq = SDKUtils.getSP(mActivity, "customerQQ", "100000000");
        tv_qq.setText(qq);
        tv_qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SDKUtils.qqChat(mActivity, qq);
            }
        });
        TextView tv_wx = view.findViewById(getIdByName(mActivity, "id", "tv_wx"));
        tv_wx.setText(wxOfficeNo);
        tv_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                focusWXOffice();
            }
        });
        view.findViewById(getIdByName(mActivity, "id", "rl_float_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismissAllowingStateLoss lets the close button work even after the activity has
                // saved its state, where dismiss() would throw.
                dismissAllowingStateLoss();
            }
        });
    }

    /**
     * The second parameter, which DialogFragment names tag, carries the start URL here; the real
     * tag is always the class's simple name. While isShow is true, any later call returns at once,
     * so a second URL passed before dismissal is dropped.
     */
    @Override
    public void show(FragmentManager manager, String url) {
        if (isShow) return;
        tempUrl = url;
        super.show(manager, SideFragment.class.getSimpleName());
        isShow = true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        //关闭软键盘
        hideSoftInput();
        // isShow is cleared only after super.onDismiss runs, and the outside listener runs last,
        // so that listener can already call show() again.
        super.onDismiss(dialog);
        isShow = false;
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The page is blanked and loading stopped, then both clients are detached so no further
        // callback reaches this fragment. The view is removed from its parent before the clear and
        // destroy calls. The field is then nulled so a later pass skips all of this.
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.removeAllViews();
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.setTag(null);
            webView.clearHistory();
            webView.clearFormData();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }

    private void initWebView() {
        // Registered before the first loadUrl so the first page can already reach window.android;
        // script can call only the ObjectJS methods marked @JavascriptInterface.
        webView.addJavascriptInterface(new ObjectJS(), "android");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);  //启用js
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);  //设置页面加载的优先级
        webSettings.setLoadsImagesAutomatically(true);  //支持自动加载图片
        webSettings.setDomStorageEnabled(true);  //启用或禁用 DOM 缓存
        //缩放
        webSettings.setSupportZoom(false); //禁用缩放
        webSettings.setBuiltInZoomControls(false);  // 禁用内置缩放控件
        webSettings.setDisplayZoomControls(false); // 隐藏缩放控件
        //当加载的网页需要重新计算webview尺寸大小时此属性需要设置为true
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setVerticalScrollBarEnabled(false);
        webSettings.setAppCacheEnabled(true);  //启用或禁用缓存
        webSettings.setDatabaseEnabled(true);   //databse 应用可用
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);  // 设置缓存结合网络模式
        // 200 * 1024 * 1024 = 209715200 bytes, held in the app's private appcache directory set on
        // the next line.
        webSettings.setAppCacheMaxSize(200 * 1024 * 1024);  //设置Application Caches 缓存目录的最大值200M
        webSettings.setAppCachePath(mActivity.getDir("appcache", Context.MODE_PRIVATE).getPath()); //设置 Application Caches 缓存目录
        //不允许混合内容
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // File URLs and file access are all turned off, so pages in the panel cannot read local
        // files through file URLs.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // Fixed at 100 so the system font size setting does not rescale the page.
        webSettings.setTextZoom(100);
        webSettings.setAllowFileAccess(false);
        webView.setWebViewClient(new WebViewClient() {

            // This is the older, string-based form; the WebResourceRequest overload below repeats
            // it. A leaving URL goes to an ACTION_VIEW activity, and returning true cancels the
            // in-panel load; if no activity can take the URL, a toast is shown. Otherwise tempUrl
            // follows the new page, and super returns false so the WebView loads it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (leavesPanel(url)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showToast(mActivity, "未安装跳转目标程序", false, true);
                    }
                    return true;
                }
                tempUrl = url;
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Same logic as the string overload, with the URL read from the request.
                String url = request.getUrl().toString();
                if (leavesPanel(url)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showToast(mActivity, "未安装跳转目标程序", false, true);
                    }
                    return true;
                }
                tempUrl = url;
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures swap in the tips, so a failed image or script leaves
                // the page up. Loading about:blank drops the WebView's own error page, while
                // tempUrl keeps the failed URL for the reload button.
                if (request.isForMainFrame()) {
                    view.loadUrl("about:blank");
                    rl_web.setVisibility(View.GONE);
                    ll_tips.setVisibility(View.VISIBLE);
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                //忽略子资源的 favicon 加载失败
                if (!request.isForMainFrame() &&
                        request.getUrl().getPath().endsWith("/favicon.ico")) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    return;
                }
                // Only 404 and 500 swap in the tips; a 403 or 502, for example, leaves the page
                // shown. Apart from the favicon case the frame is not checked here, so a 404 on
                // any subresource also hides the page.
                int statusCode = errorResponse.getStatusCode();
                if ((404 == statusCode) || (500 == statusCode)) {
                    SDKLogger.d(TAG, "web request error code: " + statusCode);
                    view.loadUrl("about:blank");
                    rl_web.setVisibility(View.GONE);
                    ll_tips.setVisibility(View.VISIBLE);
                }
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The spinner shows on each page start and hides in onPageFinished.
                pb_loading.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pb_loading.setVisibility(View.GONE);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }
        });
        // Loads the URL stored by show(), so show() must run before the view is created.
        webView.loadUrl(tempUrl);
    }

    /**
     * WebView calls these methods on a background thread, so each one posts its work to the UI
     * thread before touching views, dialogs or the WebView.
     */
    class ObjectJS {
        @JavascriptInterface
        public void showItem(final int id) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Ids sent by the page: 0 returns clipboard text to icCallBack; 1 and 4 close
                    // the panel and open the contact dialog with tempUrl plus accountUrl or
                    // customerUrl; 2 opens SettingDialog; 3 runs focusWXOffice; 5 shows a toast.
                    // Any other id does nothing.
                    switch (id) {
                        case 0:
                            sendClipItem();
                            break;
                        case 1:
                            // The panel is dismissed before the next dialog opens, so only one of
                            // them is on screen.
                            dismissAllowingStateLoss();
                            Floating.getInstance().getContactDialog().show(tempUrl, accountUrl);
                            break;
                        case 2:
                            dismissAllowingStateLoss();
                            new SettingDialog(mActivity).show();
                            break;
                        case 3:
                            focusWXOffice();
                            break;
                        case 4:
                            dismissAllowingStateLoss();
                            Floating.getInstance().getContactDialog().show(tempUrl, customerUrl);
                            break;
                        case 5:
                            ToastUtil.showToast(mActivity, "功能暂未开放", false, true);
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @JavascriptInterface
        public void shareWx(final String content) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SDKUtils.startWXClient(mActivity);
                }
            });
        }

        @JavascriptInterface
        public void openUrl(final String url) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Exceptions from opening the browser are printed and swallowed, so a bad URL
                    // from the page does not crash the app.
                    try {
                        SDKUtils.openBrowser(mActivity, url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void close() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissAllowingStateLoss();
                }
            });
        }
    }

    /**
     * Builds the tips from ffunc_start_wx_tips2, with the placeholder swapped for wxOfficeNo, and
     * copies wxOfficeNo to the clipboard. If either step throws, the tips fall back to
     * ffunc_start_wx_tips1 without a copy. The dialog's cancel button has no listener; its open
     * button calls SDKUtils.startWXClient.
     */
    private void focusWXOffice() {
        String tips = null;
        try {
            tips = getStringById(mActivity, "ffunc_start_wx_tips2").replace("示例公众号", wxOfficeNo);
            ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setPrimaryClip(ClipData.newPlainText(null, wxOfficeNo));
        } catch (Exception e) {
            tips = getStringById(mActivity, "ffunc_start_wx_tips1").replace("示例公众号", wxOfficeNo);
        }
        new NormalDialog(mActivity,
                tips,
                getStringById(mActivity, "ffunc_cancel"),
                null,
                getStringById(mActivity, "ffunc_open"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SDKUtils.startWXClient(mActivity);
            }
        }).show();
    }

    /** Links to other apps or other sites leave the panel, and its bridge with it. */
    private boolean leavesPanel(String url) {
        // A URL on the same host as tempUrl stays in the panel, while one on another host, or a
        // tel: or intent: scheme that does not start with http, leaves. TextUtils.equals treats
        // two null hosts as equal.
        return (!url.startsWith("http") && !url.startsWith("https")) || !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(tempUrl).getHost());
    }

    /**
     * Hides the keyboard through the activity's decor view token, then sets the activity window to
     * keep it hidden so it does not reopen when the activity regains focus. HIDE_NOT_ALWAYS does
     * not close a keyboard that was force-shown.
     */
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        mActivity.getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Reads the clipboard and passes its text to the page's icCallBack. JSONObject.quote wraps the
     * text in double quotes and escapes quotes and newlines, so a"b becomes icCallBack("a\"b"). It
     * runs from a UI-thread runnable, which evaluateJavascript requires.
     */
    private void sendClipItem() {
        // 获取系统剪贴板
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Stays empty, so the page gets "" when there is no clip, no item or no text; only the
        // first item of the primary clip is read.
        String text = "";
        if (clipboard != null && clipboard.getPrimaryClip() != null) {
            if (clipboard.getPrimaryClip().getItemCount() > 0) {
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                if (item != null && item.getText() != null) {
                    text = item.getText().toString();
                }
            }
        }
        // 剪贴板内容作为转义后的 JS 字符串传入
        webView.evaluateJavascript("icCallBack(" + JSONObject.quote(text) + ")", null);
    }

    /**
     * Real metrics include the status and navigation bars, unlike getMetrics, so the portrait 85%
     * is taken of the full display height.
     */
    private int getRealScreenHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm.heightPixels;
    }

    public boolean isShow() {
        return isShow;
    }

    /**
     * Holds one listener and replaces any earlier one; it runs after isShow is cleared.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }
}
