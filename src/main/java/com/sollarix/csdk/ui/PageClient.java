package com.sollarix.csdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The page client of the SDK's web dialogs: links to other apps (QQ, WeChat, tel:) leave the
 * page, and a main page that fails to load gives way to the dialog's error view.
 */
class PageClient extends WebViewClient {
    private final Activity activity;
    private final View errorView;

    PageClient(Activity activity, View errorView) {
        this.activity = activity;
        this.errorView = errorView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String rqUrl = request.getUrl().toString();
        // The "http" prefix also matches https. Any other scheme goes to the system, and returning
        // true keeps the WebView from loading it.
        if (!rqUrl.startsWith("http") && !rqUrl.startsWith("file://")) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rqUrl)));
            } catch (Exception e) {
                ToastUtil.showToast(activity, "未安装跳转目标程序", false, true);
            }
            return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Errors from images, scripts and other sub-resources leave the page shown; only a failed
        // main page swaps in the error view.
        if (request.isForMainFrame()) {
            view.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }
    }
}
