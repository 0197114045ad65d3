/*
 * Fallback OAID provider that reports no support and answers any non-null callback with an
 * "Unsupported" OAIDException error.
 */
package com.sollarix.utils.oaid.impl;

import com.sollarix.utils.oaid.IGetter;
import com.sollarix.utils.oaid.IOAID;
import com.sollarix.utils.oaid.OAIDException;

/**
 * 默认实现
 */
class DefaultImpl implements IOAID {

    @Override
    public boolean supported() {
        return false;
    }

    @Override
    public void doGet(IGetter callback) {
        if (callback == null) return;
        callback.onOAIDGetError(new OAIDException("Unsupported"));
    }

}
