/*
 * Shows a payment web page inside a fixed-size dialog and reports the payment outcome to the SDK's
 * listener when the dialog closes. Navigations to URLs not starting with "http" are handed to
 * other apps through an intent, and this sets a flag. On dismiss, a set flag causes the order
 * status to be polled from the server and reported as code 1000 or 1001. Otherwise 1001 is
 * reported at once with a cancellation message. The page can call back through a JavaScript bridge
 * named "android" to change the title, close the dialog or open the account center.
 */
package com.sollarix.psdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollarix.csdk.ui.LineProgressBar;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.psdk.task.ApiTask;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;

import java.util.Map;

import org.json.JSONObject;

public class WebDialog extends Dialog {
    private static final String TAG = "WebDialog";
    private Context mContext;
    /**
     * Becomes true once any non-http URL has been handed to another app, and is never reset. This
     * decides whether dismissal polls the server or reports cancellation.
     */
    private boolean flag;
    private WebView mWebView;
    private Payment payment;
    private String mainUrl;
    private LineProgressBar linePB;
    private TextView title;

    /**
     * Order matters: initView creates mWebView and finds the title and progress bar, initWebView
     * configures them, and only then is the page loaded.
     */
    public WebDialog(Context context, Payment payment, String mainUrl) {
        super(context);
        mContext = context;
        this.payment = payment;
        this.mainUrl = mainUrl;
        initView();
        initWebView();
        mWebView.loadUrl(this.mainUrl);
    }

    private void initView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Back presses and outside touches cannot close the dialog. It closes only through the
        // close view, the bridge's backGame or toFloatWin, or a direct dismiss() call.
        setCancelable(false);
        // The layout and view ids are looked up by name at runtime through ResourceHelper, so
        // these names must exist in the host app's resources.
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_web_dialog"));

        LinearLayout container = findViewById(ResourceHelper.getIdByName(mContext, "id", "web_dia_container"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The WebView is built on the application context and added in code. The dialog's own
        // context is still used for intents and for the bridge's Activity cast.
        mWebView = new WebView(mContext.getApplicationContext());
        mWebView.setLayoutParams(params);
        container.addView(mWebView);

        linePB = findViewById(ResourceHelper.getIdByName(mContext, "id", "web_dia_lpb"));
        linePB.setColor(ResourceHelper.getColorById(mContext, "ffunc_main_color"));
        linePB.setProgress(0);

        title = findViewById(ResourceHelper.getIdByName(mContext, "id", "web_dia_title"));

        findViewById(ResourceHelper.getIdByName(mContext, "id", "web_dia_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs after every dismissal, whatever triggered it, so exactly one outcome
                // reaches the listener per dismissal.
                if (WebDialog.this.flag) {
                    Map<String, Object> params = new ArrayMap<>();
                    // The server check is keyed by the SDK token and this payment's order id.
                    params.put("ftoken", SollaRix.getInstance().getToken());
                    params.put("orderNo", payment.getOrderId());
                    ApiTask.poll(mContext, "/forder/sdk/check", params, new ApiListener() {
                        @Override
                        public void onResponse(JSONObject data) {
                            SDKLogger.d(TAG, payment.getOrderId() + " pay success");
                            // Success is reported as code 1000 carrying the order id, not a
                            // message.
                            SollaRix.getInstance().getListener().onPay(1000, payment.getOrderId());
                            if (data.optInt("adtPurchase", 0) == 1) {
                                Map<String, Object> adtParams = new ArrayMap<>();
                                adtParams.put("orderId", payment.getOrderId());
                                adtParams.put("productId", payment.getProductId());
                                adtParams.put("productName", payment.getProductName());
                                double price = data.optDouble("successMoney", 0);
                                // A missing or zero successMoney falls back to the payment's own
                                // price divided by 100. For example, a productPrice of 600 is
                                // reported as 6.0.
                                adtParams.put("productPrice", price == 0 ? payment.getProductPrice() / 100d : price);
                                if (SollaRix.getInstance().getAdtPlugin() != null) {
                                    SollaRix.getInstance().getAdtPlugin().onPurchase(adtParams);
                                }
                            }
                        }

                        @Override
                        public void onFailed(int code, String msg, JSONObject data) {
                            SDKLogger.d(TAG, payment.getOrderId() + " pay fail: " + msg);
                            // Failure reports code 1001 with the server's message.
                            SollaRix.getInstance().getListener().onPay(1001, msg);
                        }
                    }, 3, 1, 0);
                } else {
                    // No hand-off ever happened, so the order is reported as cancelled without
                    // contacting the server.
                    SollaRix.getInstance().getListener().onPay(1001, "订单已取消");
                }
            }
        });
    }

    private void initWebView() {
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // JavaScript is enabled so the page can reach ObjectJS as window.android.
        mWebView.addJavascriptInterface(new ObjectJS(), "android");
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.setVerticalScrollBarEnabled(false);
        // Pages are always fetched fresh, and http content inside https pages and all file access
        // are refused.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mWebView.setWebViewClient(new WebViewClient() {

            // The string-based overload serves older WebView versions that do not call the
            // request-based one. Both route through toPayPage.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (toPayPage(url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (toPayPage(url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar gets its main color when a page starts and turns transparent when it
                // finishes, which hides it without removing it.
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
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100 and is shown on the line bar.
                linePB.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    @Override
    public void show() {
        // The size is applied after super.show(), so every showing is centered at 340 by 300 dp.
        super.show();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = SDKUtils.dip2px(mContext, 340);
        params.height = SDKUtils.dip2px(mContext, 300);
        getWindow().setAttributes(params);
    }

    @Override
    public void dismiss() {
        // super.dismiss() comes first, so the dismiss listener is queued before the WebView is
        // torn down.
        super.dismiss();
        if (mWebView != null) {
            // Loading a blank page and clearing both clients stops the old page from running
            // further and stops callbacks from touching the title or progress bar.
            mWebView.loadUrl("about:blank");
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.removeAllViews();
            if (mWebView.getParent() != null) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
            mWebView.setTag(null);
            mWebView.clearHistory();
            mWebView.clearFormData();
            mWebView.clearCache(true);
            mWebView.destroy();
            // Nulling the field makes any later dismiss() skip the teardown.
            mWebView = null;
        }
    }

    /**
     * Returns true when this method has taken the URL over, so the WebView does not load it
     * itself.
     */
    private boolean toPayPage(String url) {
        SDKLogger.d(TAG, "webview url: " + url);
        if (!url.startsWith("http")) {
            // The flag and the in-progress title are set before the launch is tried, so a failed
            // launch still leads to a server poll on dismiss.
            flag = true;
            title.setText("支付进行中...");
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector leaves the system to choose the handling app
                // from the URL alone.
                intent.setComponent(null);
                intent.setSelector(null);
                mContext.startActivity(intent);
            } catch (Exception e) {
                // Any failure to start an activity, such as no app handling the scheme, only shows
                // a toast asking the user to install the client; the URL is still consumed.
                Toast.makeText(mContext, "请先安装客户端后再支付！", Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return false;
    }

    /**
     * webview与js桥接
     */
    class ObjectJS {
        /**
         * 进入支付反馈页面时
         */
        @JavascriptInterface
        public void inBackPage() {
            // Bridge methods run on a WebView background thread, so each UI change is posted with
            // runOnUiThread, which requires mContext to be an Activity.
            SDKLogger.d(TAG, "in pay feedback page");
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    title.setText("");
                }
            });
        }

        /**
         * 返回游戏
         */
        @JavascriptInterface
        public void backGame() {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Closing from the page goes through dismiss(), so the usual payment result
                    // reporting still happens.
                    WebDialog.this.dismiss();
                }
            });
        }

        /**
         * 设置标题
         * 
         * @param sTitle 标题
         */
        @JavascriptInterface
        public void setTitle(final String sTitle) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any string sent by the page, including an empty one, replaces the title
                    // text.
                    title.setText(sTitle);
                }
            });
        }

        /**
         * 打开个人中心
         * @param param string 透传参数
         */
        @JavascriptInterface
        public void toFloatWin(final String param) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is dismissed, and its payment result reported, before the account
                    // center opens with the page's parameter passed through unchanged.
                    WebDialog.this.dismiss();
                    SollaRix.getInstance().getChannelPlugin().showAccountCenter(param);
                }
            });
        }
    }
}
