/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer). The engine is not
 * available here: this is a plain FrameLayout that keeps the lifecycle state the activity hands
 * it, and UnitySendMessage, the call by which native code talks to the game's scripts, prints
 * each message as one line and keeps it in a list that a run or test reads and clears.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    private static final List<String[]> sMessages = new ArrayList<>();

    private boolean mPaused = true;
    private boolean mDestroyed = false;

    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Delivers a message to method of the game object named gameObject, with param as its one
     * argument. Here: printed and kept, in the order sent, from any thread.
     */
    public static void UnitySendMessage(String gameObject, String method, String param) {
        synchronized (sMessages) {
            sMessages.add(new String[]{gameObject, method, param});
        }
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + param + ")");
    }

    /**
     * The messages sent so far, each {gameObject, method, param}.
     */
    public static List<String[]> getMessages() {
        synchronized (sMessages) {
            return new ArrayList<>(sMessages);
        }
    }

    public static void clearMessages() {
        synchronized (sMessages) {
            sMessages.clear();
        }
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        if (!mDestroyed) {
            mPaused = false;
        }
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void windowFocusChanged(boolean hasFocus) {
        // The stand-in draws nothing, so focus changes nothing.
    }

    public void configurationChanged(Configuration newConfig) {
        requestLayout();
    }

    public void lowMemory() {
        // Unity passes this warning on to the engine; this stub only asks the JVM to collect
        // garbage.
        System.gc();
    }

    public void destroy() {
        mDestroyed = true;
        mPaused = true;
        removeAllViews();
    }
}
