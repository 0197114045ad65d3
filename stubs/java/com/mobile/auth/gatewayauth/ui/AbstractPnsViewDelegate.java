/*
 * Stand-in for the Aliyun one-click phone login SDK (com.mobile.auth.gatewayauth), a sign-in
 * service that cannot be had here: the delegate of a layout added to the login page; it is told
 * when the layout's view is made and finds views in it.
 */
package com.mobile.auth.gatewayauth.ui;

import android.content.Context;
import android.view.View;

public abstract class AbstractPnsViewDelegate {
    private Context context;
    private View rootView;

    public abstract void onViewCreated(View view);

    /**
     * Called by the login page when it has inflated the delegate's layout, before
     * onViewCreated.
     */
    public void setRootView(Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;
    }

    public Context getContext() {
        return context;
    }

    public View findViewById(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }
}
