/*
 * Builds an ExceptionListener whose state is fixed at construction. The public constructor loads
 * and instantiates the target class with the Context, then looks up its Throwable method, and
 * onException later invokes that cached Method. If either step fails, the failure is printed and
 * the matching field stays null, which makes onException do nothing.
 */
package com.calvofen.sdk.exceptions;

import android.content.Context;

import com.calvofen.sdk.logger.CalvofenLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Exceptions are forwarded to com.calvofen.sentry.CalvofenSentry through reflection, so that class is
 * optional at runtime and every call does nothing when it is absent.
 */
public class CalvofenSentry implements ExceptionListener {
    /**
     * Resolved with Class.forName; the class must declare a constructor that takes a single
     * Context.
     */
    private final static String CLASS = "com.calvofen.sentry.CalvofenSentry";
    private final static String METHOD = "onException";

    private final static String TAG = "CalvofenSentry";

    private final CalvofenLogger Logger = new CalvofenLogger(getClass().getSimpleName());

    /**
     * Null when loading or instantiation failed, in which case the method lookup is skipped.
     */
    private Object sentry;
    private Method onException;

    private CalvofenSentry() {

    }

    public CalvofenSentry(Context context) {
        this();
        sentry = getCalvofenSentry(context);

        if (null != sentry) {
            onException = getOnException(sentry);
        }

        Logger.d("CalvofenSentry: sentry := " + sentry);
        Logger.d("CalvofenSentry: onException := " + onException);
    }

    /**
     * An exception thrown by the target method arrives wrapped in InvocationTargetException and is
     * only printed, not rethrown, so callers never see it.
     */
    @Override
    public void onException(Throwable throwable) {
        try {
            if (null != sentry && null != onException) {
                onException.invoke(sentry, throwable);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private Method getOnException(Object sentry) {
        try {
            // getDeclaredMethod finds only methods declared on that class itself, not inherited
            // ones.
            return sentry.getClass().getDeclaredMethod(METHOD, Throwable.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static Object getCalvofenSentry(Context context) {
        try {
            Class<?> clazz = Class.forName(CLASS);
            Constructor<?> constructor = clazz.getDeclaredConstructor(Context.class);
            return constructor.newInstance(context);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }
}
