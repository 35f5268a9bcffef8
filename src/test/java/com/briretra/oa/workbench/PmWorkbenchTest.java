/*
 * Robolectric tests that drive the project-manager workbench by sending prompts to its WebView and
 * then checking the native views, the WebView's visibility, toasts and the scripts the activity
 * asked the page to run. Every test starts with pm, which launches the activity, binds the
 * activity, WebView and decor view through attach, then sends the role shortcut and the STATE JSON
 * and expects a native answer. Page.answer plays the value of the last evaluated script, so each
 * tap that opens or leaves a web panel is followed by an answer that decides which side stays on
 * screen. The Drawn shadow lets the page's visual-state callbacks complete once the main looper
 * runs.
 */
package com.briretra.oa.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The project-manager workbench and its site notices. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PmWorkbenchTest.Drawn.class)
public class PmWorkbenchTest {
    /**
     * Two sites, where only s1 carries an overdue count (2), one task whose section is orders, and
     * two stages where only 水电 has a tip and the orders flag; the filter, stage and orders-route
     * assertions below rely on exactly these values.
     */
    static final String STATE = "{\"user\":{\"name\":\"张工\",\"role\":\"pm\"},\"sites\":["
            + "{\"id\":\"s1\",\"name\":\"翠苑3栋\",\"stage\":\"水电\",\"overdue\":2},{\"id\":\"s2\",\"name\":\"华庭1栋\",\"stage\":\"泥木\"}],"
            + "\"tasks\":[{\"id\":\"s1\",\"title\":\"确认水电材料\",\"stage\":\"水电\",\"section\":\"orders\"}],"
            + "\"stages\":[{\"name\":\"水电\",\"tips\":[\"管线先拍照\"],\"orders\":true},{\"name\":\"泥木\",\"tips\":[]}]}";
    /**
     * Answers the prompts returned, in order; tests read the last one, such as "ok:native".
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Reassigned by attach after a recreate, because the controller then holds a new activity.
     */
    private ActivityController<WorkbenchActivity> controller;
    private WorkbenchActivity activity;
    private WebView web;
    private View root;

    /** Robolectric's WebView never completes a visual-state request; this one does, after a post. */
    @Implements(WebView.class)
    public static class Drawn extends ShadowWebView {
        /**
         * The callback is posted, not called, so it only fires when a test idles or advances the
         * main looper.
         */
        @Implementation protected void postVisualStateCallback(long id, WebView.VisualStateCallback callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(id));
        }
    }

    @Test public void pmHomeSitesAndTheOrdersPanelOpenedAndLeftThroughThePage() {
        pm(null);
        // The WebView stays invisible while the native home is shown.
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertNotNull(Page.text(root, "张工"));
        assertNotNull(Page.text(root, "确认水电材料"));
        assertNotNull(Page.text(root, "翠苑3栋"));
        Page.tap(root, "工地");
        assertNotNull(search());
        assertTrue(Page.text(root, "工地").isSelected());
        Page.tap(root, "报料");
        // The typeof guard makes the script evaluate to false when the page lacks pmAppOpen; that
        // false answer is traced in the next test.
        assertEquals("typeof pmAppOpen==='function' && pmAppOpen({\"route\":\"pmOrders\"})", Page.script(web));
        // The answer is a JSON string, the panel title, which then shows in the native screen with
        // the web view made visible.
        Page.answer(web, "\"材料报料\"");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertNotNull(Page.text(root, "材料报料"));
        assertTrue(Page.text(root, "报料").isSelected());
        // A navigate prompt with "list" makes the activity ask the page to leave, with the same
        // target passed as a JSON string.
        Page.prompt(web, "jd-pm-navigate", "list", log);
        assertEquals("pmAppLeave(\"list\")", Page.script(web));
        // "native" hands control back: the web view hides and the sites list, with its search
        // field, returns.
        Page.answer(web, "\"native\"");
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertNotNull(search());
        assertTrue(Page.script(web).endsWith("refreshWorkbench(true)"));
    }

    @Test public void sitesListFiltersBySearchAndStageAndASiteOpensItsStageActions() {
        pm(null);
        // The count 2 comes from the two sites in STATE.
        Page.tap(root, "查看全部 2 个工地");
        EditText field = search();
        // Only s1 matches, so s2 disappears and s1's overdue 2 shows as "已超期 2 天".
        field.setText("翠苑");
        assertNull(Page.text(root, "华庭1栋"));
        assertNotNull(Page.text(root, "已超期 2 天"));
        // The search is cleared so the stage filter alone decides the list.
        field.setText("");
        Page.tap(root, "全部阶段 ▾");
        pick("泥木");
        // With 泥木 picked only s2 is left.
        assertNull(Page.text(root, "翠苑3栋"));
        open("华庭1栋");
        // s2 is in stage 泥木, which has no tips and no orders flag, so no 材料提报 row yet.
        assertNotNull(Page.text(root, "当前阶段　泥木"));
        assertNull(Page.text(root, "材料提报"));
        // The site's own stage popup switches it to 水电, which brings that stage's tip and its
        // actions.
        Page.tap(root, "泥木 ▾");
        pick("水电");
        assertNotNull(Page.text(root, "管线先拍照"));
        assertNotNull(Page.text(root, "试压、监理申请与阶段管理"));
        open("材料提报");
        // The route carries the opened site's id s2, not the task's s1, plus the stage picked for
        // it and the orders section.
        assertEquals("typeof pmAppOpen==='function' && pmAppOpen({\"route\":\"task\",\"id\":\"s2\",\"stage\":\"水电\",\"section\":\"orders\"})",
                Page.script(web));
        // Back from a detail goes to the list it came from, with its filter kept.
        Page.answer(web, "false");
        // A false answer means the page could not open the route: a toast shows and the native
        // screen stays.
        assertEquals("功能暂时无法打开，请重新进入工作台", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        // The list keeps the 泥木 filter label and its search field after back.
        assertEquals("泥木 ▾", Page.text(root, "泥木 ▾").getText().toString());
        assertNotNull(search());
    }

    @Test public void theTimerRefreshesRecreationKeepsThePageAndTheLockDropsTheView() {
        pm(null);
        Page.tap(root, "工地");
        // This makes "other" the last script, so the assertion after idling proves the timer
        // issued its own refresh.
        web.evaluateJavascript("other", null);
        // Ten seconds of main-looper time pass; the timer's refresh is the silent one, with false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("if(typeof refreshWorkbench==='function') refreshWorkbench(false)", Page.script(web));
        // Recreate builds a new activity, so attach must rebind the fields.
        controller.recreate();
        attach();
        // The new WebView reloads the home page.
        assertEquals(Page.HOME, web.getUrl());
        state();
        // After the state is resent the answer is native again and the sites tab, with its search
        // field, is back.
        assertEquals("ok:native", log.get(log.size() - 1));
        assertNotNull(search());
        // The lock prompt shows the web view and drops the native content, so the user name is
        // gone.
        Page.prompt(web, "jd-pm-lock", "", log);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertNull(Page.text(root, "张工"));
        // A state sent while locked is answered "ok:web".
        Page.prompt(web, "jd-pm-state", STATE, log);
        assertEquals("ok:web", log.get(log.size() - 1));
        // A state without a user rolls back to the web page and cancels.
        state();
        // A separate list so the single answer to the user-less state is checked alone.
        List<String> noUser = new ArrayList<>();
        Page.prompt(web, "jd-pm-state", "{}", noUser);
        assertEquals(List.of("cancel"), noUser);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test public void panelAnswersParentBlockedAndTheOrdersShortcut() {
        // The "orders" shortcut opens the pmOrders panel straight after the state.
        pm("orders");
        assertTrue(Page.script(web).endsWith("pmAppOpen({\"route\":\"pmOrders\"})"));
        Page.answer(web, "\"材料报料\"");
        // A "child" navigation shows the native 工地详情 header.
        Page.prompt(web, "jd-pm-navigate", "child", log);
        assertNotNull(Page.text(root, "工地详情"));
        // Tapping a tab while a panel is open asks the page to leave toward "home".
        Page.tap(root, "首页");
        assertEquals("pmAppLeave(\"home\")", Page.script(web));
        // "parent" keeps the panel, so its title shows again.
        Page.answer(web, "\"parent\"");
        assertNotNull(Page.text(root, "材料报料"));
        activity.onBackPressed();
        // "blocked" keeps the web view visible and tells the user to save or close the form.
        Page.answer(web, "\"blocked\"");
        assertEquals("请先保存或关闭当前表单", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test public void newUnreadNoticesPopUpOnceAndOpenTheirDocument() throws Exception {
        pm(null);
        // The sheet only pops with window focus; the next test shows an inbox without it giving no
        // sheet.
        controller.windowFocusChanged(true);
        // n1 is unread (no read field) and n0 is read, so the badge shows 1 and the sheet lists
        // only n1.
        Page.prompt(web, "jd-pm-inbox", inbox(""), log);
        assertNotNull(Page.text(root, "1"));
        assertNotNull(Page.text(Page.sheet().getWindow().getDecorView(), "日报待审"));
        Page.sheet().dismiss();
        // The same inbox again does not pop the sheet, because n1 was already shown.
        Page.prompt(web, "jd-pm-inbox", inbox(""), log);
        assertNull(Page.sheet());
        // The bell is found by content description, which carries the unread count.
        bell().performClick();
        Page.idle();
        // 全部已读 sends the unread ids, here ["n1"], with an empty open id.
        Page.tap(Page.sheet().getWindow().getDecorView(), "全部已读");
        assertEquals("refreshPmNotices([\"n1\"],\"\")", Page.script(web));
        // An openId of n1 loads the check-in page with n1's ref "r 1", URL-encoded as r%201.
        Page.prompt(web, "jd-pm-inbox", inbox("n1"), log);
        assertEquals(Page.HOME + "checkin.html?submittedReport=r%201", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void noticesWaitForFocusAndDropOnDenialOrAnotherOwner() throws Exception {
        pm(null);
        Page.prompt(web, "jd-pm-inbox", inbox(""), log);
        assertNull(Page.sheet());
        controller.windowFocusChanged(true);
        // Marking n0 unread too makes two unread, so the sheet summary counts 2.
        Page.prompt(web, "jd-pm-inbox", inbox("").replace("\"read\":true", "\"read\":false"), log);
        assertNotNull(Page.text(Page.sheet().getWindow().getDecorView(), "收到 2 条工地消息"));
        // A failed marking shows a toast and keeps the badge at 2.
        Page.prompt(web, "jd-pm-inbox", "{\"ok\":false,\"marking\":true}", log);
        assertEquals("消息状态未更新，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertNotNull(Page.text(root, "2"));
        // A denial clears both the badge and the sheet.
        Page.prompt(web, "jd-pm-inbox", "{\"ok\":false,\"denied\":true}", log);
        assertNull(Page.text(root, "2"));
        assertNull(Page.sheet());
        // n9 is not among the messages, so its open fails with a toast.
        Page.prompt(web, "jd-pm-inbox", inbox("n9"), log);
        assertEquals("该消息已失效", ShadowToast.getTextOfLatestToast());
        // Another owner's inbox is dropped, so no badge of 1 appears.
        Page.prompt(web, "jd-pm-inbox", inbox("").replace(owner(), "other"), log);
        assertNull(Page.text(root, "1"));
        // A body that is not JSON ends in a read-failure toast.
        Page.prompt(web, "jd-pm-inbox", "oops", log);
        assertEquals("消息暂时无法读取", ShadowToast.getTextOfLatestToast());
    }

    /**
     * shortcut is null for the plain home screen, or a name such as "orders" to open a panel at
     * start.
     */
    private void pm(String shortcut) {
        controller = Page.launch(shortcut);
        attach();
        state();
        assertEquals("ok:native", log.get(log.size() - 1));
    }

    private void attach() {
        activity = controller.get();
        web = Page.web(activity);
        root = activity.getWindow().getDecorView();
    }

    /**
     * The role shortcut prompt is sent before the state.
     */
    private void state() {
        Page.prompt(web, "jd-role-shortcuts", "pm", log);
        Page.prompt(web, "jd-pm-state", STATE, log);
    }

    private EditText search() {
        // The empty search field is found as the view whose text is empty; null when that view is
        // not an EditText.
        return Page.text(root, "") instanceof EditText ? (EditText) Page.text(root, "") : null;
    }

    private void pick(String stage) {
        // Clicks every item of the latest popup whose title equals stage, through the listener the
        // shadow holds, then lets posted work run.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (stage.contentEquals(menu.getMenu().getItem(i).getTitle())) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
        Page.idle();
    }

    /** Site and stage-action rows take the click on the row that holds their title. */
    private void open(String title) {
        ((View) Page.text(root, title).getParent().getParent()).performClick();
        // Lets the work posted by the click run before the next assertion.
        Page.idle();
    }

    private View bell() {
        ArrayList<View> found = new ArrayList<>();
        // The description must include the unread count of 1; get(0) throws when no view matches.
        root.findViewsWithText(found, "消息中心，1 条未读", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    private static String owner() throws Exception {
        // The identity FieldFiles derives from STATE's user, so inbox payloads name the current
        // owner.
        return FieldFiles.identity(new JSONObject(STATE).getJSONObject("user"));
    }

    /**
     * openId is empty for no open, or a message id such as n1 to open that message's document.
     */
    private static String inbox(String openId) throws Exception {
        return "{\"ok\":true,\"owner\":\"" + owner() + "\",\"openId\":\"" + openId + "\",\"messages\":["
                + "{\"id\":\"n1\",\"title\":\"日报待审\",\"type\":\"report\",\"ref\":\"r 1\",\"site\":\"翠苑3栋\",\"at\":\"09:30\"},"
                + "{\"id\":\"n0\",\"title\":\"旧消息\",\"read\":true}]}";
    }
}
