/*
 * Tests for back handling and for the page's alert, confirm, prompt and before-unload requests,
 * each shown as a sheet. Every JsResult is made through ask, which records it in order with an
 * empty confirmation; settle appends "ok " or "ok:<text> " on each confirm, and answers adds
 * "cancel" when Robolectric marks it cancelled. Page.answer plays the page's reply to a back
 * request: "true" means the page handled back itself. A settled list such as "ok", "cancel" proves
 * each request was settled once.
 */
package com.briretra.oa.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Leaving the app through the exit sheet; page dialogs as sheets. */
@RunWith(RobolectricTestRunner.class)
public class WorkbenchDialogTest {
    /**
     * A new activity per test, since JUnit builds a new instance for each.
     */
    private final ActivityController<WorkbenchActivity> controller = Page.launch(null);
    private final WorkbenchActivity activity = controller.get();
    private final WebView web = Page.web(activity);
    private final WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    /**
     * The exit title is formatted with the app name and is used to find the exit sheet.
     */
    private final String exit = activity.getString(R.string.exit_app, activity.getString(R.string.app_name));
    /** The page's requests in order and, per request, the confirmed answers its receiver got. */
    private final List<JsResult> asked = new ArrayList<>();
    private final Map<JsResult, String> confirmed = new HashMap<>();

    @Test public void backOnTheDashboardAndThePagesBackRequestEndInTheExitSheet() {
        activity.onBackPressed();
        // "false" means the page did not handle back, so the dashboard shows the exit sheet.
        Page.answer(web, "false");
        Page.tap(sheet(exit), "继续使用");
        assertNull(Page.sheet());
        List<String> log = new ArrayList<>();
        // On the dashboard the back prompt answers "ok:ok" and opens the exit sheet without
        // finishing.
        assertTrue(Page.prompt(web, "jd-workbench-back", "", log));
        assertEquals(List.of("ok:ok"), log);
        assertFalse(activity.isFinishing());
        Page.tap(sheet(exit), "退出应用");
        assertTrue(activity.isFinishing());
    }

    @Test public void backIsTheWebPagesFirstThenHistoryAndOnlyTheDashboardMayAskToLeave() {
        activity.onBackPressed();
        // "true" means the page took back itself: no sheet.
        Page.answer(web, "true");
        assertNull(Page.sheet());
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        Page.answer(web, "false");
        // With history, a false answer goes back once in the WebView instead of showing the sheet.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(Page.sheet());
        // Another page cannot ask to leave: its prompt is an ordinary one.
        web.loadUrl(Page.HOME + "inspection.html");
        // On another page the tag is just a prompt message shown in an ordinary sheet.
        Page.prompt(web, "jd-workbench-back", "", new ArrayList<>());
        assertNull(Page.text(sheet("jd-workbench-back"), exit));
    }

    @Test public void alertConfirmPromptAndLeaveBecomeSheetsThatSettleOnce() {
        assertTrue(chrome.onJsAlert(web, Page.HOME, "已保存", result()));
        Page.tap(sheet("已保存"), "知道了");
        assertTrue(chrome.onJsConfirm(web, Page.HOME, "删除这条记录？", result()));
        Page.tap(sheet("删除这条记录？"), "取消");
        assertTrue(chrome.onJsPrompt(web, Page.HOME, "备注", "旧备注", ask(new JsPromptResult(this::settle))));
        // The prompt's default text is in the sheet's edit field; the confirm sends the edited
        // text.
        Page.text(sheet("备注"), "旧备注").setText("新备注");
        Page.tap(sheet("备注"), "确定");
        assertTrue(chrome.onJsBeforeUnload(web, Page.HOME, "", result()));
        Dialog leave = Page.sheet();
        sheet("离开当前页面？");
        // A second request while a sheet is open is cancelled at once.
        assertTrue(chrome.onJsAlert(web, Page.HOME, "第二个", result()));
        assertEquals("cancel", answers().get(4));
        // Dismissing the leave sheet cancels it.
        leave.dismiss();
        Page.idle();
        assertEquals(List.of("ok", "cancel", "ok:新备注", "cancel", "cancel"), answers());
    }

    @Test public void originLinesAndRequestsThatArriveWhenNoSheetCanShow() {
        chrome.onJsAlert(web, "https://maps.example/a", "你好", result());
        // The sheet names a foreign page's host.
        sheet("来自 maps.example");
        Page.sheet().cancel();
        Page.idle();
        // A null URL gives the embedded-page line.
        chrome.onJsAlert(web, null, "你好", result());
        Page.tap(sheet("来自嵌入页面"), "知道了");
        // Neither the home page nor this other address gets an origin line.
        for (String url : new String[]{Page.HOME, "https://192.168.0.116:13470/m"}) {
            chrome.onJsAlert(web, url, "你好", result());
            assertNull(url, Page.text(sheet("你好"), "来自 " + android.net.Uri.parse(url).getHost()));
            Page.sheet().cancel();
            Page.idle();
        }
        // Destroying the activity cancels the open request, and later ones are cancelled at once.
        chrome.onJsConfirm(web, Page.HOME, "提交？", result());
        // Destroying cancels the confirm that is open.
        controller.pause().stop().destroy();
        Page.idle();
        chrome.onJsConfirm(web, Page.HOME, "提交？", result());
        // Answers: foreign alert cancelled, null-URL alert confirmed, both loop alerts cancelled,
        // and both confirms cancelled.
        assertEquals(List.of("cancel", "ok", "cancel", "cancel", "cancel", "cancel"), answers());
    }

    /** The sheet on screen, which must show this text. */
    private static View sheet(String text) {
        assertNotNull("no sheet", Page.sheet());
        View view = Page.sheet().getWindow().getDecorView();
        assertNotNull(text, Page.text(view, text));
        return view;
    }

    private <T extends JsResult> T ask(T result) {
        asked.add(result);
        confirmed.put(result, "");
        return result;
    }

    private JsResult result() {
        return ask(new JsResult(this::settle));
    }

    private void settle(JsResult result) {
        // merge concatenates, so a result confirmed twice would read "ok ok".
        confirmed.merge(result, result instanceof JsPromptResult ? "ok:" + ((JsPromptResult) result).getStringResult() + " " : "ok ", String::concat);
    }

    /** Per request: confirmations, then "cancel" if cancelled (Robolectric's cancel skips the receiver). */
    private List<String> answers() {
        List<String> answers = new ArrayList<>();
        // trim drops the trailing space after a confirm, and the empty prefix before "cancel".
        for (JsResult result : asked) answers.add((confirmed.get(result) + (shadowOf(result).wasCancelled() ? "cancel" : "")).trim());
        return answers;
    }
}
