package com.brivirel.incalib;

/**
 * What a WebFragment needs from the activity that hosts it: the page to load, the settings and a
 * helper of the host's own kind.
 */
public interface WebHost<H, S> {

	String getStartUrl();

	S getSettings();

	H createHelper();
}
