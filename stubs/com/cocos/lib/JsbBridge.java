/*
 * Stand-in for the Cocos engine's JsbBridge (the engine is not rebuilt here). It stands for the
 * script side: each message is written with android.util.Log under the tag "JsbBridge", so a run
 * and a test can read what reached script.
 */
package com.cocos.lib;

import android.util.Log;

public class JsbBridge {
    public static void sendToScript(String arg0, String arg1) {
        Log.i("JsbBridge", arg0 + " " + arg1);
    }
}
