/*
 * Keeps the device OAID in static volatile fields and offers a hash of rendered canvas pixels as a
 * further device fingerprint. register and the one-argument getOAID fill the cache through an
 * OAIDFactory implementation, using double-checked locking on the class. The cached value is only
 * what the callback has stored by the time doGet returns, so "" can come back before a result
 * arrives. The two-argument getOAID bypasses the cache entirely.
 */
package com.sollarix.utils.oaid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.sollarix.utils.oaid.impl.OAIDFactory;

import java.security.MessageDigest;

public final class DeviceIdentifier {

    private static volatile String oaid;
    private static volatile String imei;
    private static volatile boolean registered;

    /**
     * registered is set only when a context is given; after that, calls do nothing.
     */
    public static void register(Context context) {
        if (registered) return;
        synchronized (DeviceIdentifier.class) {
            if (!registered) {
                if (context != null) {
                    getOAID(context);
                    registered = true;
                }
            }
        }
    }

    public static boolean supportedOAID(Context context) {
        return OAIDFactory.create(context).supported();
    }

    public static String getOAID(Context context) {
        // An error stores "", which still counts as empty, so the next call asks again.
        if (TextUtils.isEmpty(oaid)) {
            synchronized (DeviceIdentifier.class) {
                if (TextUtils.isEmpty(oaid)) {
                    OAIDFactory.create(context).doGet(new IGetter() {
                        @Override
                        public void onOAIDGetComplete(String result) {
                            oaid = result;
                        }

                        @Override
                        public void onOAIDGetError(Exception error) {
                            oaid = "";
                        }
                    });
                }
            }
        }
        if (oaid == null) {
            oaid = "";
        }
        return oaid;
    }

    public static void getOAID(Context context, IGetter getter) {
        OAIDFactory.create(context).doGet(getter);
    }

    /**
     * Draws fixed text in an 18-size black serif font on a white 200x100 bitmap, joins all 20000
     * pixel ints as decimal text, and returns the SHA-1 hex of that text.
     */
    public static String getCanvasFingerprint() {
        Bitmap canvasBitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(18);
        paint.setTypeface(Typeface.SERIF);
        canvas.drawText("SollaRix", 10, 50, paint);
        int[] pixels = new int[200 * 100];
        canvasBitmap.getPixels(pixels, 0, 200, 0, 0, 200, 100);
        StringBuilder canvasData = new StringBuilder();
        for (int pixel : pixels) {
            canvasData.append(pixel);
        }
        return calculateHash(canvasData.toString(), "SHA-1");
    }

    /**
     * Returns "" for empty data or an unknown algorithm; otherwise lowercase hex with two digits
     * per byte, hashing the bytes in the platform default charset.
     */
    public static String calculateHash(String data, String algorithm) {
        if (TextUtils.isEmpty(data)) return "";
        try {
            byte[] byteData = data.getBytes();
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] digest = md.digest(byteData);
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (Exception exception) {
            return "";
        }
    }



    /** @noinspection unused*/
    public static String getOAID() {
        // Reads the cache only and never starts a lookup.
        return oaid == null ? "" : oaid;
    }

}
