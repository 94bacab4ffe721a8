/*
 * Calls a public static method by class and method name; every failure, including an exception
 * thrown by the method itself, comes back as null.
 */
package com.lenovo.lsf.util;

/**
 * 反射调用工具
 * 
 */
public final class ReflectUtils {

	/**
	 * 调用静态方法, 失败时返回null
	 */
	public static Object invokeStatic(String className, String methodName,
			Class<?>[] types, Object[] args) {
		try {
			return Class.forName(className).getMethod(methodName, types)
					.invoke(null, args);
		} catch (Exception e) {
			return null;
		}
	}
}
