/*
 * Host callbacks that add two web-page requests: flag interest and open the property sheet.
 */
package com.brivirel.iseira;

import com.brivirel.incalib.CurrentBase;
import com.brivirel.incalib.MinimumWebHostCallbacks;

public interface Callbacks extends MinimumWebHostCallbacks<CurrentBase,Settings> {
	void setInterested(boolean interested);
	void OpenPropertySheet();
}
