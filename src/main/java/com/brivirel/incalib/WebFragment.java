package com.brivirel.incalib;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * A fragment that shows its host's start page in a WebView, with JavaScript on and the fragment
 * itself registered as the page's JavaScript interface under interfaceName. A main-frame load
 * error shows the error view and the retry button, which loads the start page again. Subclasses
 * name their views in configure().
 */
public abstract class WebFragment<A extends AppCompatActivity, V extends WebHost<?, ?>>
extends Fragment {

	protected int webViewId, buttonId, errorViewId, extraResId;

	protected boolean optionEnabled;

	protected String interfaceName;

	protected A hostActivity;

	protected View contentView;

	private V listener;

	private int layoutId;

	private WebView webView;

	private TextView errorView;

	private View button;

	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	protected abstract void configure();

	/**
	 * The host activity stays known after detaching, for work already posted to it; the listener,
	 * the same activity as V, is there only while attached.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		hostActivity = (A) context;
		listener = (V) context;
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	public V getListener() {
		return listener;
	}

	public Context getAppContext() {
		return hostActivity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		configure();
		contentView = inflater.inflate(layoutId, container, false);
		webView = contentView.findViewById(webViewId);
		errorView = contentView.findViewById(errorViewId);
		button = contentView.findViewById(buttonId);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(this, interfaceName);
		webView.setWebViewClient(new WebViewClient() {
			// Called for main-frame errors only.
			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				errorView.setText(description);
				errorView.setVisibility(View.VISIBLE);
				button.setVisibility(View.VISIBLE);
			}
		});
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		refresh();
		return contentView;
	}

	public void refresh() {
		errorView.setVisibility(View.GONE);
		button.setVisibility(View.GONE);
		webView.loadUrl(getListener().getStartUrl());
	}
}
