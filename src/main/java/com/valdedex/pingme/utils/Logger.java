/*
 * Thin static wrappers over android.util.Log that tag each message with "{PM}" followed by the
 * runtime class name of the object passed in.
 */
package com.valdedex.pingme.utils;

import android.util.Log;

public class Logger {

    public static synchronized void info(Object class_, String log) {
        Log.i("{PM}" + class_.getClass().getName(), log);
    }

    public static synchronized void error(Object class_, String log) {
        Log.e("{PM}" + class_.getClass().getName(), log);
    }

    public static synchronized void debug(Object class_, String log) {
        Log.d("{PM}" + class_.getClass().getName(), log);
    }
}
