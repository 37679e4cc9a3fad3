package com.valvivel.appServices;

import com.valvivel.appUtils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Names the method a service response goes to: invoke calls the caller's public method
 * methodName(Object caller, Object model) by reflection.
 */
public class CallBack {

    private Object mCaller;
    private String mMethodName;

    public CallBack(Object caller, String methodName) {
        mCaller = caller;
        mMethodName = methodName;
    }

    /**
     * A missing method is logged and skipped; an exception thrown by the called method is passed
     * on to the caller of invoke.
     */
    public void invoke(Object model) {
        try {
            // getMethod finds only public methods, inherited ones included, and the parameter
            // types must be exactly (Object, Object); a narrower signature counts as missing.
            Method method = mCaller.getClass().getMethod(mMethodName, Object.class, Object.class);
            // The caller is passed both as the receiver and as the first argument.
            method.invoke(mCaller, mCaller, model);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            Logger.log("CallBack " + mMethodName + " :: " + e);
        } catch (InvocationTargetException e) {
            // The reflection wrapper is removed so the original exception reaches the caller; a
            // checked cause is wrapped in a RuntimeException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }
}
