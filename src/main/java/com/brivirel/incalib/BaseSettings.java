package com.brivirel.incalib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

/**
 * Settings kept in the named shared preferences. The defaults are written once, on first use,
 * and marked under the first-use key; every load then reads and validates the stored values.
 */
public abstract class BaseSettings {

	protected final Resources res;

	protected final SharedPreferences prefs;

	private final String name;

	private String firstUseKey;

	public BaseSettings(Context context, String name) {
		this.name = name;
		res = context.getResources();
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getName() {
		return name;
	}

	public void setFirstUseKey(String firstUseKey) {
		this.firstUseKey = firstUseKey;
	}

	public void load(Context context) {
		loadKeys();
		if (!prefs.getBoolean(firstUseKey, false)) {
			Editor editor = prefs.edit();
			writeDefaults(editor);
			editor.putBoolean(firstUseKey, true);
			editor.commit();
		}
		read();
		validate();
	}

	protected abstract void loadKeys();

	public abstract void read();

	protected abstract void writeDefaults(Editor editor);

	protected abstract void validate();
}
