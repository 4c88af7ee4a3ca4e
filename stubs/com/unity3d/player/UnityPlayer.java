// Stand-in for Unity's UnityPlayer, the host that loads this plug-in: it holds the game's activity
// and prints each message as the game would receive it.
package com.unity3d.player;

import android.app.Activity;

/**
 * UnitySendMessage only prints, delivering nothing to the game.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String param) {
        System.out.println(gameObject + "." + method + "(" + param + ")");
    }
}
