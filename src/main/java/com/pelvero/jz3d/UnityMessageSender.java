/*
 * Forwards string messages to Unity objects by name, sending to GameManager by default and
 * replacing a null parameter with an empty string.
 */
package com.pelvero.jz3d;

import com.unity3d.player.UnityPlayer;

public final class UnityMessageSender {
    public static void sendToSdk( String funcName, String param )
    {
        send("GameManager", funcName, param);
    }
    public static void sendToSdk( String funcName )
    {
        sendToSdk(funcName, "");
    }
    public static void send(final String gameObject, final String funcName, final String param ) {
        UnityPlayer.UnitySendMessage(gameObject, funcName, param==null ? "" : param);
    }
}
