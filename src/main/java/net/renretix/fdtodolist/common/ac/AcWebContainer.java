/*
 * Shows a web page inside a swipe-to-close activity. onCreate reads the page address and an
 * optional header title from the intent extras, and falls back to a built-in home address. Each
 * onResume wires the back button, applies the title, configures the WebView with the two client
 * objects held in fields and loads the page, then starts MobclickAgent page timing; onPause ends
 * that timing under the same tag. The chrome client keeps the header title and a progress bar in
 * step with the page as it loads.
 */
package net.renretix.fdtodolist.common.ac;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class AcWebContainer extends SwipeBackActivity {

    public static final String Key_UrlToOpen = "url_to_open";
    public static final String Key_Title = "web_title";

    /**
     * Default page, replaced only when the intent carries the url extra.
     */
    private String url = "http://www.homesite.example";
    private String title = null;
    private WebView webView;

    /**
     * A non-empty title reported by the page overwrites the header, including a title set earlier
     * from the title extra in initUI.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (!TextUtils.isEmpty(title)) {
                TextView tvTitle = (TextView) findViewById(R.id.title);
                tvTitle.setText(title);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            ProgressBar pbWeb = (ProgressBar) findViewById(R.id.pb_web);
            // At 100 the bar is hidden; any lower value shows it again and sets its level, so each
            // new navigation brings it back.
            if (newProgress == 100) {
                pbWeb.setVisibility(View.GONE);
            } else {
                if (pbWeb.getVisibility() != View.VISIBLE) {
                    pbWeb.setVisibility(View.VISIBLE);
                }
                pbWeb.setProgress(newProgress);
            }
        }
    };

    /**
     * Returning true after loadUrl tells the WebView the link is already being handled here, so it
     * does not load the link a second time.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // keep navigation inside this WebView
            view.loadUrl(url);
            return true;
        }

        // Only logs the key action; returning false leaves key handling to the WebView.
        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            Log.d("ICY", "the key event:" + event.getAction());
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_web_container);
        // Only a swipe from the left edge closes the screen.
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // A key that is present with a null value still replaces the default, so url can
            // become null; the analytics tag checks guard against that with isEmpty.
            if (b.containsKey(Key_UrlToOpen)) {
                url = b.getString(Key_UrlToOpen);
            }

            if (b.containsKey(Key_Title)) {
                title = b.getString(Key_Title);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so listeners and settings are applied again and the page reloads
        // each time the activity returns to the front.
        initUI();

        // Two known addresses get their own analytics tag and any other page counts as "WebView";
        // for example, the donate page is tracked as "SettingsDonate".
        String pageTag = "WebView";
        if (! TextUtils.isEmpty(url)) {
            if (url.equals("http://www.homesite.example/intro/pay.html")) {
                pageTag = "SettingsDonate";
            } else if (url.equals("http://www.helpsite.example/intro/m-help.php?p=A")) {
                pageTag = "SettingsHelp";
            }
        }

        MobclickAgent.onPageStart(pageTag);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This mapping must match the one in onResume, so that onPageEnd closes the same tag that
        // onPageStart opened.
        String pageTag = "WebView";
        if (! TextUtils.isEmpty(url)) {
            if (url.equals("http://www.homesite.example/intro/pay.html")) {
                pageTag = "SettingsDonate";
            } else if (url.equals("http://www.helpsite.example/intro/m-help.php?p=A")) {
                pageTag = "SettingsHelp";
            }
        }
        MobclickAgent.onPageEnd(pageTag);
        MobclickAgent.onPause(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Exit animation used for every finish, including the back key and a swipe.
        overridePendingTransition(R.anim.ac_f_l_ease_in, R.anim.ac_t_r_out);
    }

    private void initUI() {
        ImageButton ibtBack = (ImageButton) findViewById(R.id.back);
        ibtBack.setOnClickListener(onBtClick);

        TextView tvTitle = (TextView) findViewById(R.id.title);
        if (! TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }

        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        // LOAD_NO_CACHE fetches every page from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);

        webView.loadUrl(url);
    }

    private View.OnClickListener onBtClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    aniFinish();
                    break;
            }
        }
    };

    /**
     * Used by the header back button; it sets a second animation pair after finish() has already
     * set its own.
     */
    private void aniFinish() {
        finish();
        overridePendingTransition(R.anim.stay, R.anim.right_out);
    }
}
