package com.quicksdk;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;

import java.util.concurrent.atomic.AtomicLong;

/*
 * Stand-in for the Quick channel SDK (a billing service that cannot be had here): pay logs the
 * order and role it is given and answers the pay notifier unpaid (onFailed), unless a test's own
 * call to setPaid(true) pays the next order.
 */
public class Payment {

    private static final Payment INSTANCE = new Payment();

    private static final AtomicLong NEXT_ORDER = new AtomicLong(1);

    private volatile boolean paid;

    public static Payment getInstance() {
        return INSTANCE;
    }

    /**
     * A test's own call: the next pay is answered as paid.
     */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void pay(Activity activity, final OrderInfo orderInfo, GameRoleInfo roleInfo) {
        final boolean isPaid = paid;
        paid = false;
        final String sdkOrderID = "QK" + System.currentTimeMillis() + "_" + NEXT_ORDER.getAndIncrement();
        Log.i(Sdk.TAG, "pay " + orderInfo + " role " + roleInfo + " sdkOrderID=" + sdkOrderID + " paid=" + isPaid);
        final QuickSDK quick = QuickSDK.getInstance();
        quick.post(new Runnable() {
            @Override
            public void run() {
                if (quick.getPayNotifier() == null) {
                    return;
                }
                if (isPaid) {
                    quick.getPayNotifier().onSuccess(sdkOrderID, orderInfo.getCpOrderID(), orderInfo.getExtrasParams());
                } else {
                    quick.getPayNotifier().onFailed(orderInfo.getCpOrderID(), "order not paid", "");
                }
            }
        });
    }
}
