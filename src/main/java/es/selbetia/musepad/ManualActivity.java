/*
 * Shows the bundled HTML manual from the app's assets in a WebView that fills a full-screen
 * activity.
 */
package es.selbetia.musepad;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

public class ManualActivity extends Activity {
    private WebView webView;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so the full-screen setup has to
        // run before the WebView is attached.
        setActivityFullscreen();
        webView = new WebView(this);
        webView.loadUrl("file:///android_asset/manual/index.html");
        setContentView(webView);
    }
    
    protected void setActivityFullscreen() {
    	// Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
 
        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);    	
    }
}
