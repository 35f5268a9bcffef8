/*
 * Hosts a WebView that starts at a fixed entry address and may load only that address and one
 * material site, checked by isMaterial. load shows the page and sets entering until onPageFinished
 * reaches the site's root, where history is cleared. Main-frame network and HTTP errors replace
 * the page with an offline panel whose retry button calls load again. A tapped tab link on the
 * material site finishes the activity with the tab name as its result, and the back key goes to
 * the page's own handler first.
 */
package com.briretra.oa.workbench;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class DesignerSelectionActivity extends Activity {
    private static final String ENTRY = "https://oa.workbench.example/api/designer-material/entry";
    private WebView page; private WorkbenchChrome chrome; private LinearLayout offline;
    private TextView tip; private boolean entering;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // From API 35 content is drawn edge to edge, so the root pads itself by the system bars,
        // display cutout and keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom); return insets; });
        setContentView(root);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL); root.addView(bar);
        Button back = new Button(this, null, android.R.attr.borderlessButtonStyle);
        back.setText("‹ 返回");
        back.setContentDescription("返回上一级");
        back.setTextColor(0xFF8C2A31);
        back.setOnClickListener(view -> onBackPressed()); bar.addView(back);
        TextView title = new TextView(this); title.setText("客户选材");
        title.setTextSize(17); bar.addView(title);
        page = new WebView(this);
        // Width MATCH_PARENT, height 0 with weight 1: the page and the offline panel each fill the
        // space under the bar, and only one of them is visible at a time.
        root.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        offline = new LinearLayout(this); offline.setOrientation(LinearLayout.VERTICAL);
        offline.setGravity(Gravity.CENTER); offline.setVisibility(View.GONE);
        root.addView(offline, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        tip = new TextView(this); offline.addView(tip);
        Button retry = new Button(this); retry.setText("重新连接");
        retry.setOnClickListener(view -> load()); offline.addView(retry);
        page.getSettings().setUserAgentString(page.getSettings().getUserAgentString()
                + " JDSelectionTabs/1");
        page.getSettings().setJavaScriptEnabled(true);
        page.getSettings().setDomStorageEnabled(true);
        page.getSettings().setAllowFileAccess(false);
        page.getSettings().setAllowContentAccess(false);
        page.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(page, false);
        chrome = new WorkbenchChrome(this); page.setWebChromeClient(chrome);
        page.setWebViewClient(new WebViewClient() {
            // Returning true blocks a navigation and false lets it load here. A tab link counts
            // only when tapped in the main frame while the current page is on the material site,
            // and the result extra is its last path segment, "sites" or "inspection".
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // A tapped tab link on the material site returns the chosen tab to the caller.
                if (request.isForMainFrame() && request.hasGesture()
                        && view.getUrl() != null && isMaterial(Uri.parse(view.getUrl()))
                        && ("jdworkbench://designer/sites".equals(uri.toString())
                        || "jdworkbench://designer/inspection".equals(uri.toString()))) {
                    setResult(RESULT_OK, new Intent().putExtra(
                            "designerTab", uri.getLastPathSegment())); finish(); return true;
                }
                // Only the entry address and the material site may load inside the page.
                return !ENTRY.equals(uri.toString()) && !isMaterial(uri);
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                                  WebResourceError error) {
                // Only main-frame failures switch to the offline panel; failed subresources leave
                // the page shown.
                if (request.isForMainFrame()) showError(isMaterial(request.getUrl())
                        ? "请连接公司 Wi-Fi 后重新进入客户选材"
                        : "暂时无法连接工作台，请检查网络后重试");
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                      WebResourceResponse response) {
                // 401 gets a message that depends on which site answered, 403 has its own, and any
                // other code from 400 up, such as 404 or 502, gets the generic message; codes
                // below 400 change nothing.
                if (!request.isForMainFrame()) return;
                int status = response.getStatusCode();
                if (status == 401) showError(isMaterial(request.getUrl())
                        ? "登录凭证已过期，请重新连接" : "工作台登录已过期，请返回工作台重新登录");
                else if (status == 403) showError("请联系管理员核对工作台与选材系统中的设计师账号");
                else if (status >= 400) showError("客户选材暂时无法连接，请稍后重试");
            }
            @Override public void onPageFinished(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Drop the entry redirect from history once the material home page is reached.
                if (entering && isMaterial(uri) && "/".equals(uri.getPath())) {
                    view.clearHistory(); entering = false; }
            }
        });
        load();
    }

    /**
     * Needs https, the fixed host, the fixed port written in the URL and no user info: a URL
     * without a port reports -1 and fails, as does one with a user@ prefix.
     */
    static boolean isMaterial(Uri uri) {
        return "https".equals(uri.getScheme()) && "192.168.0.116".equals(uri.getHost())
                && uri.getPort() == 13470 && uri.getUserInfo() == null;
    }

    private void showError(String message) {
        tip.setText(message); page.setVisibility(View.GONE); offline.setVisibility(View.VISIBLE);
    }

    /**
     * entering stays true until the material root finishes loading, and while it is set, back
     * finishes the activity instead of stepping through history.
     */
    private void load() {
        entering = true; offline.setVisibility(View.GONE); page.setVisibility(View.VISIBLE);
        page.loadUrl(ENTRY);
    }

    @Override public void onBackPressed() {
        String current = page.getUrl();
        if (page.getVisibility() == View.VISIBLE && current != null
                && isMaterial(Uri.parse(current))) {
            // Let the page handle back first; "true" means it consumed the event.
            page.evaluateJavascript("typeof window.jdSelectionBack === 'function' "
                    + "? window.jdSelectionBack() : null", result -> {
                // The callback runs later, so it does nothing once the activity is finishing or
                // destroyed.
                if (isDestroyed() || isFinishing()) return;
                // The result arrives as a JSON string: "true" means the page handled back, "null"
                // falls back to WebView history if there is any, and any other value finishes the
                // activity.
                if ("true".equals(result)) return;
                if ("null".equals(result) && !entering && page.canGoBack()) page.goBack();
                else finish();
            }); return;
        }
        finish();
    }

    @Override protected void onDestroy() {
        chrome.close(); ((ViewGroup) page.getParent()).removeView(page);
        page.destroy(); super.onDestroy();
    }
}
