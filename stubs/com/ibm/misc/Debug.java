/*
 * Replacement of the outside tracing class com.ibm.misc.Debug: only the members the provider calls.
 * Tracing is off unless the system property com.ibm.misc.Debug names the component (or "all");
 * when on, every call is written through java.util.logging.
 */
package com.ibm.misc;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Debug {
    public static final String PROPERTY = "com.ibm.misc.Debug";

    private final Logger logger;

    protected Debug(String name) {
        logger = Logger.getLogger(name == null ? Debug.class.getName() : name);
    }

    protected static boolean isTraced(String name) {
        String traced = System.getProperty(PROPERTY);
        return traced != null
            && (traced.equals("all") || Arrays.asList(traced.split(",")).contains(name));
    }

    public static Debug getInstance(String name) {
        return isTraced(name) ? new Debug(name) : null;
    }

    public void entry(long type, String className, String methodName) {
        log(type, className, methodName, "entry", new Object[0]);
    }

    public void entry(long type, String className, String methodName, Object arg) {
        log(type, className, methodName, "entry", new Object[] {arg});
    }

    public void entry(long type, String className, String methodName, Object arg1, Object arg2) {
        log(type, className, methodName, "entry", new Object[] {arg1, arg2});
    }

    public void entry(long type, String className, String methodName, Object arg1, Object arg2,
                      Object arg3) {
        log(type, className, methodName, "entry", new Object[] {arg1, arg2, arg3});
    }

    public void entry(long type, String className, String methodName, Object arg1, Object arg2,
                      Object arg3, Object arg4) {
        log(type, className, methodName, "entry", new Object[] {arg1, arg2, arg3, arg4});
    }

    public void exit(long type, String className, String methodName) {
        log(type, className, methodName, "exit", new Object[0]);
    }

    public void exit(long type, String className, String methodName, Object result) {
        log(type, className, methodName, "exit", new Object[] {result});
    }

    public void text(long type, String className, String methodName, String message) {
        log(type, className, methodName, "text", new Object[] {message});
    }

    public void text(long type, String className, String methodName, String message1, String message2) {
        log(type, className, methodName, "text", new Object[] {message1, message2});
    }

    public void exception(long type, String className, String methodName, Throwable thrown) {
        logger.logp(Level.INFO, className, methodName, "exception (type " + type + ")", thrown);
    }

    private void log(long type, String className, String methodName, String what, Object[] args) {
        logger.logp(Level.INFO, className, methodName,
                    what + " (type " + type + ") " + Arrays.deepToString(args));
    }
}
