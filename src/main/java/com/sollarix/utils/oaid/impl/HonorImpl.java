/*
 * Obtains the OAID from the com.hihonor.id package by binding to its OAID service and asking it
 * over Binder. supported records packageName, which doGet uses to target the bind intent. doGet
 * stores the getter, and the result arrives later in onServiceConnected through a remote callback
 * that reports to the getter and then unbinds. Because getter is a single field, a second doGet
 * before the first one finishes sends the earlier result to the newer getter.
 */
package com.sollarix.utils.oaid.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.sollarix.utils.oaid.IGetter;
import com.sollarix.utils.oaid.IOAID;
import com.sollarix.utils.oaid.OAIDException;
import com.sollarix.utils.oaid.inter.IOAIDCallBack;
import com.sollarix.utils.oaid.inter.IOAIDService;

/**
 * 荣耀
 */
class HonorImpl implements IOAID, ServiceConnection {

    private final Context context;
    private IGetter getter;
    private String packageName;


    public HonorImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean supported() {
        if (context == null) {
            return false;
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.hihonor.id", 0);
            if (packageInfo != null) {
                packageName = "com.hihonor.id";
                return true;
            }
        } catch (Exception e) {
            Log.d("GET_DEVICE_ID", e.getLocalizedMessage() + "");
        }
        return false;
    }

    @Override
    public void doGet(IGetter callback) {
        if (context == null || callback == null) {
            return;
        }

        this.getter = callback;
        try {
            Intent intent = new Intent("com.hihonor.id.HnOaIdService");
            intent.setPackage(packageName);

            // A false return is turned into an OAIDException, so it reaches the getter through the
            // same error path as any exception thrown.
            boolean got = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            if (got) {
                Log.d("GET_DEVICE_ID", "Service has been bound: " + intent);
            } else {
                throw new OAIDException("Service binding failed");
            }
        } catch (Exception error) {
            getter.onOAIDGetError(error);
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.d("GET_DEVICE_ID", "Service has been connected: " + componentName.getClassName());

        try {
            IOAIDService service = IOAIDService.Stub.asInterface(iBinder);
            service.getOAID(new IOAIDCallBack.Stub() {
                @Override
                public void callback(int retCode, Bundle extra) {
                    // Success needs retCode 0 and a bundle; the OAID is read from the "oa_id_flag"
                    // key.
                    if (retCode == 0 && extra != null) {
                        Log.d("GET_DEVICE_ID", "OAID/AAID acquire success: " + extra.getString("oa_id_flag"));
                        getter.onOAIDGetComplete(extra.getString("oa_id_flag"));
                    } else {
                        getter.onOAIDGetError(new OAIDException("OAIDCallBack handleResult error retCode= " + retCode));
                    }

                    // Unbinding follows either outcome, so each binding serves a single request; a
                    // failed unbind is only logged.
                    try {
                        context.unbindService(HonorImpl.this);
                        Log.d("GET_DEVICE_ID", "Service has been unbound: " + componentName.getClassName());
                    } catch (Exception error) {
                        Log.d("GET_DEVICE_ID", error.getLocalizedMessage() + "");
                    }
                }

                @Override
                public void init(int i, long l, boolean b, float f, double d, String s) {
                }
            });
        } catch (Exception e) {
            // A failing remote call goes to the getter, and the service is unbound.
            Log.d("GET_DEVICE_ID", e.getLocalizedMessage() + "");
            getter.onOAIDGetError(e);
            context.unbindService(this);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Only logs; the getter is told nothing here.
        Log.d("GET_DEVICE_ID", "Service has been disconnected: " + componentName.getClassName());
    }
}
