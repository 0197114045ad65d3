package com.sollarix.utils.oaid.impl;

import android.content.Context;

import com.sollarix.utils.oaid.IOAID;

/**
 * Picks the OAID implementation for this device: the Honor service where its package is
 * installed, otherwise the default one that reports unsupported.
 */
public final class OAIDFactory {

    /**
     * No instances; use create.
     */
    private OAIDFactory() {
    }

    /**
     * Returns a new object on every call and never returns null.
     */
    public static IOAID create(Context context) {
        HonorImpl honor = new HonorImpl(context);
        // supported() also records the package that doGet binds to.
        if (honor.supported()) {
            return honor;
        }
        return new DefaultImpl();
    }
}
