/*
 * Dynamic-proxy handler that passes every call, with its arguments, unchanged to the wrapped
 * IActivityManager object and returns that call's result.
 */
package com.brarizo.mobile.analytics;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 低版本系统上代理原始的IActivityManager，所有调用交给原对象
 */
public class AnalyticsManagerHandler implements InvocationHandler {
	private Object rawIActivityManager;

	public AnalyticsManagerHandler(Object rawIActivityManager) {
		this.rawIActivityManager = rawIActivityManager;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(rawIActivityManager, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
