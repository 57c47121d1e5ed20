package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player class, which the Unity bridge reads by reflection: the
 * game's current activity and the method that sends a message to a game object. The host (a
 * Unity game, here an example or a test) sets currentActivity.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /** Unity hands the message to the named method of the named game object; here it is printed. */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + "(" + message + ")");
    }
}
