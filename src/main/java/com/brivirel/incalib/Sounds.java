package com.brivirel.incalib;

import com.brivirel.iseiraclient.R;

/**
 * Raw sound resources that UiUtils plays.
 */
public class Sounds {

	public static final int beep = R.raw.beep;
}
