/*
 * Adds the two callbacks that the main fragment's script methods forward to; the main activity
 * implements them.
 */
package com.brivirel.iseira;

import com.brivirel.incalib.ActivityHelper;
import com.brivirel.incalib.WebHost;

public interface MainView 
extends WebHost<ActivityHelper, SeiraSettings> {

	void setInterested(boolean interested);

	void openPropertySheet();
}
