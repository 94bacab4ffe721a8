/*
 * Thin wrapper over one named, private SharedPreferences file, with reads that take defaults and
 * writes that save immediately.
 */
package com.lenovo.lsf.push.reg;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 按名字保存的SharedPreferences
 * 
 */
public final class PushPreferences {

	private final SharedPreferences prefs;

	public PushPreferences(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void putString(String key, String value) {
		// commit saves synchronously on the calling thread before returning, so a read right after
		// sees the new value.
		prefs.edit().putString(key, value).commit();
	}

	public long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	public void putLong(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}
}
