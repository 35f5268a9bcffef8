/*
 * Exercises the native material request editor that WorkbenchActivity shows over its WebView when
 * the dashboard page asks through window.prompt. A jd-material-open prompt carrying a token hides
 * the WebView and shows the editor; submit sends window.jdMaterials?.submit with that token and
 * keeps the form locked until the script answers and a jd-material-result prompt for the same
 * token settles it; going back sends cancel. Drafts are kept in the material-drafts preferences
 * under the config's draftKey and restored on the next open. The Scripts shadow records every
 * evaluated script, so the editor script installed at page finish is still visible after later
 * calls.
 */
package com.briretra.oa.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The material request editor, opened and settled by the dashboard's page script. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MaterialEditorTest.Scripts.class)
public class MaterialEditorTest {
    /**
     * The draftKey of every config, looked up in the material-drafts preferences.
     */
    private static final String KEY = "site7-水电";

    @Test public void dashboardInstallsTheScriptAndTheEditorKeepsADraftSubmitsAndSettles() throws Exception {
        WorkbenchActivity activity = Page.launch(null).get();
        WebView web = Page.web(activity);
        View root = activity.getWindow().getDecorView();
        // Cleared before onPageFinished, so the list holds only scripts evaluated for this finish.
        Scripts.all.clear();
        shadowOf(web).getWebViewClient().onPageFinished(web, Page.HOME);
        String script;
        // The installed script must equal the raw material_editor resource.
        try (InputStream input = activity.getResources().openRawResource(R.raw.material_editor)) {
            script = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(script.contains("window.jdMaterials"));
        assertTrue(Scripts.all.contains(script));

        // While the editor is open, the WebView is INVISIBLE.
        open(web, "t1");
        assertEquals(View.INVISIBLE, web.getVisibility());
        ((CheckBox) described(root, "选择 电线")).performClick();
        ((EditText) described(root, "电线 数量")).setText("3");
        Page.tap(root, "‹ 返回");
        // Saving on the way back keeps the draft, cancels token t1 toward the page and shows the
        // WebView again.
        Page.tap(Page.sheet().getWindow().getDecorView(), "保存并返回");
        assertEquals("window.jdMaterials?.cancel(\"t1\")", Page.script(web));
        assertEquals(View.VISIBLE, web.getVisibility());

        open(web, "t2");
        // The next open restores the checked row and its quantity from the draft.
        assertEquals("已恢复本工地、本阶段的材料草稿", ShadowToast.getTextOfLatestToast());
        assertTrue(((CheckBox) described(root, "选择 电线")).isChecked());
        EditText qty = (EditText) described(root, "电线 数量");
        assertEquals("3", qty.getText().toString());
        Page.tap(root, "提交材料申请");
        // The submit script lists row index 0 as checked with quantity "3".
        assertTrue(Page.script(web), Page.script(web).startsWith("window.jdMaterials?.submit(\"t2\",[{\"index\":0,\"checked\":true,\"qty\":\"3\""));
        assertFalse(qty.isEnabled());
        assertFalse(Page.text(root, "正在提交…").isEnabled());
        // "true" means the page script is present; the form stays locked until a result arrives.
        Page.answer(web, "true");
        assertFalse(qty.isEnabled());

        // A failed result shows its message and unlocks the form.
        result(web, "t2", false, "库存不足");
        assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
        assertTrue(qty.isEnabled());
        assertTrue(Page.text(root, "提交材料申请").isEnabled());
        Page.tap(root, "提交材料申请");
        Page.answer(web, "true");
        // A successful result closes the editor, shows the WebView and removes the draft.
        result(web, "t2", true, "");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertNull(Page.text(root, "水电 · 材料申请"));
        assertFalse(activity.getSharedPreferences("material-drafts", 0).contains(KEY));
    }

    @Test public void refusalsAndStaleRepliesLeaveTheEditorAsItWas() throws Exception {
        WorkbenchActivity activity = Page.launch(null).get();
        WebView web = Page.web(activity);
        View root = activity.getWindow().getDecorView();
        open(web, "t1");
        // A second open while one is shown is cancelled; the first editor stays.
        List<String> second = new ArrayList<>();
        // A second open while the editor is shown is cancelled.
        assertTrue(Page.prompt(web, "jd-material-open", config("t9"), second));
        assertEquals(List.of("cancel"), second);

        // A checked row without a quantity is refused before anything is sent to the page.
        String before = Page.script(web);
        ((CheckBox) described(root, "选择 线管")).performClick();
        Page.tap(root, "提交材料申请");
        assertEquals("请为「线管」填写大于 0 的数量", ShadowToast.getTextOfLatestToast());
        assertEquals(before, Page.script(web));
        assertTrue(Page.text(root, "提交材料申请").isEnabled());

        // A result for another token changes nothing; a page without the script unlocks the form.
        ((EditText) described(root, "线管 数量")).setText("2");
        Page.tap(root, "提交材料申请");
        assertNotEquals(before, Page.script(web));
        // A result for token t9 is ignored and the form stays locked.
        result(web, "t9", true, "");
        assertFalse(Page.text(root, "正在提交…").isEnabled());
        // "null" means the page has no jdMaterials: the form unlocks, a toast asks to reopen, and
        // the draft is kept.
        Page.answer(web, "null");
        assertEquals("工作台已刷新，请重新打开材料单", ShadowToast.getTextOfLatestToast());
        assertTrue(Page.text(root, "提交材料申请").isEnabled());
        assertTrue(activity.getSharedPreferences("material-drafts", 0).contains(KEY));
    }

    private static String config(String token) throws Exception {
        // org.json reads the single-quoted, unquoted-key text; after the token is put, toString
        // gives strict JSON. 电线 is row 0 and 线管 row 1.
        return new JSONObject("{draftKey:'" + KEY + "',hydro:false,groups:['水电'],expanded:[],custom:[],"
                + "site:'一号工地',stage:'水电',rows:[{draftId:'r1',name:'电线',group:'水电',unit:'卷',fixed:true},"
                + "{draftId:'r2',name:'线管',group:'水电',unit:'根'}]}").put("token", token).toString();
    }

    private static void open(WebView web, String token) throws Exception {
        List<String> log = new ArrayList<>();
        // The prompt must be accepted with the text "ok".
        assertTrue(Page.prompt(web, "jd-material-open", config(token), log));
        assertEquals("[ok:ok]", log.toString());
    }

    private static void result(WebView web, String token, boolean ok, String message) throws Exception {
        Page.prompt(web, "jd-material-result", new JSONObject().put("token", token).put("ok", ok)
                .put("message", message).toString(), new ArrayList<>());
    }

    private static View described(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Searches content descriptions; get(0) throws when nothing matches.
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** Keeps every script the app evaluates, not just the last one. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        /**
         * Static and shared by all tests, so it is cleared before it is read.
         */
        static final List<String> all = new ArrayList<>();

        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            all.add(script);
            // Calling super keeps ShadowWebView's last script and callback, which Page.script and
            // Page.answer read.
            super.evaluateJavascript(script, callback);
        }
    }
}
