package com.briretra.oa.workbench;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Plays the office page's part against the app's real WebView clients in the tests. */
final class Page {
    static final String HOME = WorkbenchActivity.HOME;

    /** Starts WorkbenchActivity as the launcher does, or as a shortcut with this action does. */
    static ActivityController<WorkbenchActivity> launch(String shortcut) {
        Intent intent = new Intent(shortcut == null ? Intent.ACTION_MAIN : "com.briretra.oa.workbench." + shortcut)
                .setClassName("com.briretra.oa.workbench", WorkbenchActivity.class.getName());
        if (shortcut == null) intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(WorkbenchActivity.class, intent).setup();
    }

    static WebView web(Activity activity) {
        return first((ViewGroup) activity.getWindow().getDecorView(), WebView.class, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends window.prompt(message, value) from the current page; the log gets "ok:TEXT" or "cancel". */
    static boolean prompt(WebView web, String message, String value, List<String> log) {
        JsPromptResult result = new JsPromptResult(settled -> log.add(((JsPromptResult) settled).getResult()
                ? "ok:" + ((JsPromptResult) settled).getStringResult() : "cancel"));
        boolean handled = shadowOf(web).getWebChromeClient().onJsPrompt(web, web.getUrl(), message, value, result);
        idle();
        // Robolectric's JsResult records a cancel without telling the receiver.
        if (shadowOf(result).wasCancelled()) log.add("cancel");
        return handled;
    }

    /** The page's answer to the app's last evaluateJavascript call. */
    static void answer(WebView web, String value) {
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle();
    }

    static String script(WebView web) {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** The sheet on screen, or null. */
    static Dialog sheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps the visible view whose text is label, in the dialog or activity that holds root. */
    static void tap(View root, String label) {
        TextView view = text(root, label);
        if (view == null) throw new AssertionError("nothing says " + label);
        view.performClick();
        idle();
    }

    static TextView text(View root, String label) {
        return first(root, TextView.class, label);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T first(View view, Class<T> type, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view) && (label == null || label.contentEquals(((TextView) view).getText()))) return (T) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type, label);
            if (found != null) return found;
        }
        return null;
    }

    /** A request as the WebView hands it to a WebViewClient. */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
