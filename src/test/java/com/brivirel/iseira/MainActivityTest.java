package com.brivirel.iseira;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.brivirel.iseiraclient.R;

import org.junit.Test;

public class MainActivityTest extends AppTest {

	@Test
	public void launchLoadsThePageForThisDeviceAndLanguage() {
		iSeiraClientMainActivity activity = launch("a b/c");
		WebView webView = activity.findViewById(R.id.webView1);
		assertEquals("http://localhost:8642/comm?DEVID=a+b%2Fc&LANG=en",
				shadowOf(webView).getLastLoadedUrl());
	}
}
