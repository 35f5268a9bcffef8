/*
 * Turns the page's alert, confirm, prompt and beforeunload requests into a WorkbenchSheet and
 * settles each JsResult through it. The active field allows one sheet at a time: while one is
 * open, or once the activity is finishing or destroyed, a new request is cancelled at once. The
 * primary button and the dismiss listener both check that their sheet is still active and clear it
 * first. Whichever runs first therefore settles the result, and the other does nothing.
 */
package com.briretra.oa.workbench;

import android.app.Activity;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

/** Turns embedded-page dialog requests into the same kind of workbench-owned prompt. */
class WorkbenchChrome extends WebChromeClient {
    private final Activity owner;
    /**
     * The sheet whose page request is still pending, or null when none is open.
     */
    private WorkbenchSheet active;

    WorkbenchChrome(Activity activity) { owner = activity; }

    @Override public boolean onJsAlert(WebView view, String pageUrl, String message, JsResult result) {
        return present(pageUrl, "工作台提示", message, null, "知道了", false, result);
    }

    @Override public boolean onJsConfirm(WebView view, String pageUrl, String message, JsResult result) {
        return present(pageUrl, "确认操作", message, null, "确定", true, result);
    }

    @Override public boolean onJsPrompt(WebView view, String pageUrl, String message, String defaultText, JsPromptResult result) {
        return present(pageUrl, "填写信息", message, defaultText == null ? "" : defaultText, "确定", true, result);
    }

    @Override public boolean onJsBeforeUnload(WebView view, String pageUrl, String message, JsResult result) {
        return present(pageUrl, "离开当前页面？", "尚未保存的内容可能会丢失。", null, "离开页面", true, result);
    }

    private boolean present(String pageUrl, String title, String message, String defaultText, String primary, boolean offerCancel, JsResult result) {
        // Returning true after cancel marks the request as handled, so WebView shows no dialog of
        // its own and the page gets the cancelled answer.
        if (owner.isFinishing() || owner.isDestroyed() || active != null) {
            result.cancel();
            return true;
        }

        // A null URL is parsed as empty, so getHost returns null and the generic origin line is
        // used.
        Uri source = Uri.parse(pageUrl == null ? "" : pageUrl);
        WorkbenchSheet sheet = new WorkbenchSheet(owner, title);
        active = sheet;
        // Pages not recognised by either check get an origin line first, such as the host name
        // after "来自", so the user can tell the text comes from an embedded page.
        if (!WorkbenchActivity.isOffice(source) && !DesignerSelectionActivity.isMaterial(source)) {
            String origin = source.getHost() == null ? "来自嵌入页面" : "来自 " + source.getHost();
            sheet.message(origin);
        }
        if (message != null && !message.isEmpty()) sheet.message(message);

        // Only onJsPrompt passes a non-null default, turning null into "" first, so only prompts
        // get a text field.
        EditText input = defaultText == null ? null : new EditText(sheet.getContext());
        if (input != null) {
            input.setSingleLine(true);
            input.setContentDescription(message);
            input.setText(defaultText);
            input.setSelectAllOnFocus(true);
            sheet.addContent(input);
        }
        if (offerCancel) sheet.cancelButton("取消");
        // Covers the back key, an outside tap and the cancel button, all of which end in dismissal
        // and cancel the page request.
        sheet.setOnDismissListener(ignored -> {
            if (active != sheet) return;
            active = null;
            result.cancel();
        });
        // Clearing active before dismiss() makes the dismiss listener return early, so a confirmed
        // request is never cancelled afterwards.
        sheet.button(primary, true, ignored -> {
            if (active != sheet) return;
            active = null;
            sheet.dismiss();
            // The input exists only on the prompt path, where the result passed in is a
            // JsPromptResult.
            if (input != null) ((JsPromptResult) result).confirm(input.getText().toString());
            else result.confirm();
        });
        sheet.show();
        return true;
    }

    /** Dismisses the open dialog, if any, which cancels its pending page request. */
    void close() {
        // Dismissing fires the listener installed in present, which clears active and cancels the
        // pending result.
        WorkbenchSheet sheet = active;
        if (sheet != null) sheet.dismiss();
    }
}
