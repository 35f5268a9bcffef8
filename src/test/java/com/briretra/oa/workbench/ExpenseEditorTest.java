/*
 * Checks the worker expense claim sheet that the page opens through the jd-expense-open prompt.
 * The sheet shows each row's subtotal and the total, checks every row before review, and sends the
 * page a jdExpenseReview script. The sheet closes only when the page answers "true". open()
 * launches a fresh activity each time, spinner() finds the worker picker beside its label, and
 * field() finds a row's input by its content description.
 */
package com.briretra.oa.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The worker expense claim form. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseEditorTest {
    /**
     * One row of 2.5 × 3.333 = 8.3325, shown as ¥8.33. The token must reach the review script, or
     * review stops.
     */
    static final String MODEL = "{\"siteName\":\"翠苑3栋\",\"stage\":\"水电\",\"workers\":[{\"id\":\"w1\",\"name\":\"李师傅\"}],"
            + "\"items\":[{\"name\":\"砂浆\",\"qty\":\"2.5\",\"rate\":\"3.333\"}],\"note\":\"加班\",\"token\":\"t9\"}";
    private WebView web;
    private View sheet;

    @Test public void theFormTotalsItsRowsAndHandsTheReviewToThePage() {
        open(MODEL);
        assertNotNull(Page.text(sheet, "翠苑3栋 · 水电"));
        assertNotNull(Page.text(sheet, "合计 ¥8.33"));
        String before = Page.script(web);
        Page.tap(sheet, "核对应付与凭证");
        assertEquals("请选择工人并填写费用项目", ShadowToast.getTextOfLatestToast());
        assertEquals(before, Page.script(web));
        // Index 1 is the one worker, as the script's workerId w1 shows.
        spinner().setSelection(1);
        Page.tap(sheet, "核对应付与凭证");
        assertEquals("window.jdExpenseReview({\"token\":\"t9\",\"workerId\":\"w1\",\"items\":[{\"name\":\"砂浆（2.5 × ¥3.333）\","
                + "\"amount\":\"8.33\"}],\"note\":\"加班\"})", Page.script(web));
        // A "false" answer keeps the sheet open with a toast, so the user can tap review again.
        Page.answer(web, "false");
        assertNotNull(Page.sheet());
        assertEquals("工地或工单已变化，请返回重开", ShadowToast.getTextOfLatestToast());
        Page.tap(sheet, "核对应付与凭证");
        Page.answer(web, "true");
        assertNull(Page.sheet());

        List<String> bad = new ArrayList<>();
        // Malformed JSON is answered "cancel" and opens no sheet.
        Page.prompt(web, "jd-expense-open", "{", bad);
        assertEquals(List.of("cancel"), bad);
        assertNull(Page.sheet());
    }

    @Test public void rowsRoundHalfUpAndABadRowStopsTheReview() {
        // The model names w1 already, so review needs no spinner pick.
        open(MODEL.replace("\"note\"", "\"workerId\":\"w1\",\"note\""));
        Page.tap(sheet, "＋ 添加费用项目");
        assertNotNull(Page.text(sheet, "小计 ¥0.00"));
        String before = Page.script(web);
        Page.tap(sheet, "核对应付与凭证");
        assertEquals("请填写项目名称", field("费用项目", 1).getError());
        field("费用项目", 1).setText("搬运");
        field("数量", 1).setText("1.");
        Page.tap(sheet, "核对应付与凭证");
        assertEquals("请填写正数", field("数量", 1).getError());
        field("数量", 1).setText("1");
        field("单价（元）", 1).setText("0.005");
        // 1 × 0.005 rounds half up to 0.01, and the total becomes 8.3325 + 0.005 = 8.3375, shown
        // as ¥8.34.
        assertNotNull(Page.text(sheet, "小计 ¥0.01"));
        assertNotNull(Page.text(sheet, "合计 ¥8.34"));
        field("单价（元）", 1).setText("999999999");
        // 1.01 × 999999999 = 1009999998.99, which the amount check refuses.
        field("数量", 1).setText("1.01");
        Page.tap(sheet, "核对应付与凭证");
        assertEquals("请核对金额", field("单价（元）", 1).getError());
        field("数量", 1).setText("1");
        // 29 × 2 characters = 58, past the name limit.
        field("费用项目", 1).setText("搬运".repeat(29));
        Page.tap(sheet, "核对应付与凭证");
        assertEquals("项目名称太长", field("费用项目", 1).getError());
        assertEquals(before, Page.script(web));
        // The tap removes the first row, which leaves only the 1 × 999999999 row in the total.
        Page.tap(sheet, "删除此项");
        assertNotNull(Page.text(sheet, "合计 ¥999999999.00"));

        open(MODEL.replace("\"note\"", "\"workerId\":\"w1\",\"note\"").replace("\"token\"", "\"other\""));
        Page.tap(sheet, "核对应付与凭证");
        assertEquals("无法读取工单", ShadowToast.getTextOfLatestToast());
    }

    private void open(String model) {
        web = Page.web(Page.launch(null).get());
        ArrayList<String> log = new ArrayList<>();
        Page.prompt(web, "jd-expense-open", model, log);
        assertEquals("ok:ok", log.get(0));
        sheet = Page.sheet().getWindow().getDecorView();
    }

    private Spinner spinner() {
        View label = Page.text(sheet, "工人");
        ViewGroup content = (ViewGroup) label.getParent();
        return (Spinner) content.getChildAt(content.indexOfChild(label) + 1);
    }

    private EditText field(String label, int index) {
        ArrayList<View> found = new ArrayList<>();
        sheet.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return (EditText) found.get(index);
    }
}
