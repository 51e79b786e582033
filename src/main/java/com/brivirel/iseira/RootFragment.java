/*
 * Hosts the main web view and exposes three methods to page JavaScript: one hides the soft
 * keyboard on the UI thread, and two forward to the attached Callbacks. onResume also hides the
 * keyboard once, three seconds after each resume.
 */
package com.brivirel.iseira;

import android.webkit.JavascriptInterface;

import com.brivirel.incalib.AbsWebHost;
import com.brivirel.incalib.iFunc;
import com.brivirel.iseiraclient.R;

import java.util.Timer;
import java.util.TimerTask;

public class RootFragment extends AbsWebHost<iSeiraClientMainActivity,Callbacks> {

    /**
     * Milliseconds from onResume until the keyboard is hidden.
     */
    public static final int FIXDISPLAY_DELAY = 3000;

    @Override
    public void onResume() {
        super.onResume();
        // The TimerTask runs on a timer thread, so hiding the keyboard is passed to the UI thread;
        // the task then cancels the Timer, which ends that thread.
        final Timer timer=new Timer();
        TimerTask t=new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                ((iSeiraClientMainActivity)fragmentActivity).runOnUiThread(fixDisplay);
            }
        };
        timer.schedule(t,FIXDISPLAY_DELAY);
    }

    /**
     * Both onResume and the JavaScript fixDisplay use this Runnable, so they hide the keyboard the
     * same way; it must run on the UI thread.
     */
    Runnable fixDisplay = new Runnable() {
       @Override
       public void run() {
           iFunc.hideSoftKeyboard(wv);
       }
   };

   @Override
   protected void setInterfaceVariables() {
	   webViewID=R.id.webView1;
	   errorButtonID=R.id.button1;
	   errorMessageID=R.id.errmsg;
	   fixedUrl=false;
	   htmlID=-1;
	   interfaceName="RootFragment";
   }

    public static RootFragment newInstance() {
       RootFragment rootFragment = new RootFragment();
       rootFragment.setRootLayoutId(R.layout.fragment_main);
       return rootFragment;
    }


    /**
     * JavaScript interface calls arrive on a background thread, so the view work is posted to the
     * UI thread.
     */
    @JavascriptInterface
    public void fixDisplay() {
        fragmentActivity.runOnUiThread(fixDisplay);
    }
   
    @JavascriptInterface
    public void setInterested(boolean interested) {
        // If no listener is attached, the page's call is dropped.
        if (mListener != null) {
            mListener.setInterested(interested);
        }
    }

    @JavascriptInterface
    public void OpenPropertySheet() {
        if (mListener != null) {
            mListener.OpenPropertySheet();
        }
    }

}
