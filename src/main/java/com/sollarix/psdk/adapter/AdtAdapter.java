/*
 * Gives every ad-tracking callback from IAdTracking an empty body, so a subclass overrides only
 * the events it needs; any callback it does not override does nothing.
 */
package com.sollarix.psdk.adapter;

import com.sollarix.psdk.plugin.IAdTracking;

import java.util.Map;

public abstract class AdtAdapter implements IAdTracking {

    @Override
    public void agreedPrivacy() {

    }

    @Override
    public void onActive(Map<String, Object> params) {

    }

    @Override
    public void onRegister(Map<String, Object> params) {

    }

    @Override
    public void onLogin(Map<String, Object> params) {

    }

    @Override
    public void onPurchase(Map<String, Object> params) {

    }

    @Override
    public void onCustomEvent(Map<String, Object> params) {

    }
}
