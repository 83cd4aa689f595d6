/*
 * Stand-in for the Cocos engine's CocosHelper (the engine is not rebuilt here). There is no game
 * thread outside the engine, so a task runs at once on the calling thread.
 */
package com.cocos.lib;

public class CocosHelper {
    public static void runOnGameThread(Runnable runnable) {
        runnable.run();
    }
}
