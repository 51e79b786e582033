package com.brivirel.incalib;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Holds the activity it was made for.
 */
public class ActivityHelper {

	protected final AppCompatActivity activity;

	public ActivityHelper(AppCompatActivity activity) {
		this.activity = activity;
	}
}
