/*
 * Builds and runs an in-app form for a worker's expense claim, filled from a JSON model that
 * supplies the site, stage, return reason, worker list, seed items, note and token. The
 * constructor builds the whole view tree up front, and open() later wraps it in a WorkbenchSheet.
 * Each Row adds its own views to the shared lines container, and the entries list decides which
 * rows count. Every quantity or rate edit recomputes the subtotals and the total. review() checks
 * the rows, builds a JSON payload and passes it to the page's jdExpenseReview function. The sheet
 * closes only when that function returns true.
 */
package com.briretra.oa.workbench;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ExpenseEditor {
    private final Activity activity;
    private final WebView office;
    private final JSONObject model;
    private final LinearLayout content;
    private final Spinner worker;
    private final JSONArray workers;
    private final LinearLayout lines;
    private final TextView sum;
    private final EditText note;
    /**
     * Holds the same rows, in the same order, as the views in lines. Row adds its own view to
     * lines, but the caller must add the Row here, or it is shown and never totalled or submitted.
     */
    private final ArrayList<Row> entries = new ArrayList<>();
    /**
     * Set only in open(); review() dismisses it, and review() can only be reached from that
     * sheet's button.
     */
    private WorkbenchSheet dialog;

    ExpenseEditor(Activity activity, WebView office, JSONObject model) {
        this.activity = activity;
        this.office = office;
        this.model = model;
        content = column();
        // Padding of 14 dp, turned into pixels by the screen density (at density 2.0 this is 28
        // px).
        int padding = Math.round(activity.getResources().getDisplayMetrics().density * 14);
        content.setPadding(padding, padding, padding, padding);
        content.addView(label(model.optString("siteName") + " · " + model.optString("stage")));
        if (!model.optString("reason").isEmpty())
            content.addView(label("退回原因　" + model.optString("reason")));
        content.addView(label("工人"));
        worker = new Spinner(activity);
        content.addView(worker);
        workers = model.optJSONArray("workers");
        ArrayList<String> names = new ArrayList<>();
        names.add("请选择工人");
        int select = 0;
        // Spinner position 0 is the placeholder, so worker i sits at position i + 1. If no id
        // matches workerId, select stays 0 and the placeholder shows.
        for (int i = 0; i < workers.length(); i++) {
            JSONObject item = workers.optJSONObject(i);
            names.add(item.optString("name"));
            if (item.optString("id").equals(model.optString("workerId"))) select = i + 1;
        }
        worker.setAdapter(new ArrayAdapter<>(
            activity, android.R.layout.simple_spinner_dropdown_item, names));
        worker.setSelection(select);
        content.addView(label("费用明细　数量 × 单价"));
        lines = column();
        content.addView(lines);
        sum = label("");
        // Seed rows are created before the add button exists, so the rows container sits above the
        // button and the total follows it.
        JSONArray seed = model.optJSONArray("items");
        for (int i = 0; i < seed.length(); i++) entries.add(new Row(seed.optJSONObject(i)));
        Button add = new Button(activity);
        add.setText("＋ 添加费用项目");
        content.addView(add);
        // The new Row has already put its view in lines. Adding it to entries makes it count, and
        // refresh() fills in its ¥0.00 subtotal at once.
        add.setOnClickListener(v -> { Row row = new Row(new JSONObject()); entries.add(row);
            row.name.requestFocus(); refresh(); });
        content.addView(sum);
        note = input(model.optString("note"), "备注（选填）", false);
        content.addView(note);
        // Needed because the watchers are attached after the seeded text is set, so loading a row
        // never triggers a refresh.
        refresh();
    }

    private LinearLayout column() {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        return box;
    }

    private TextView label(String value) {
        TextView view = new TextView(activity);
        view.setTextSize(16);
        view.setTextColor(0xff444444);
        view.setText(value);
        return view;
    }

    private EditText input(String value, String label, boolean number) {
        EditText edit = new EditText(activity);
        edit.setSingleLine();
        if (number) edit.setInputType(InputType.TYPE_CLASS_NUMBER
            | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edit.setHint(label);
        edit.setContentDescription(label);
        edit.setText(value);
        return edit;
    }

    /**
     * Accepts only 1 to 9 digits with up to 6 decimals. "12.5" parses, while "1.", "-3", ".5" or
     * an empty field all count as zero instead of throwing.
     */
    private static BigDecimal decimal(EditText edit) {
        String text = edit.getText().toString();
        if (!text.matches("[0-9]{1,9}(?:\\.[0-9]{1,6})?")) return BigDecimal.ZERO;
        return new BigDecimal(text);
    }

    private TextWatcher watcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) { refresh(); }
            @Override
            public void afterTextChanged(Editable text) {}
        };
    }

    /**
     * Rebuilds the total from nothing each time by summing the rounded row amounts. The total
     * therefore always equals the sum of the subtotals shown.
     */
    private void refresh() {
        BigDecimal total = BigDecimal.ZERO;
        for (Row row : entries) {
            BigDecimal amount = row.amount();
            total = total.add(amount);
            row.subtotal.setText("小计 ¥" + amount.toPlainString());
        }
        sum.setText("合计 ¥" + total.toPlainString());
    }

    void open() {
        dialog = new WorkbenchSheet(activity, "工人费用");
        dialog.addContent(content);
        dialog.cancelButton("返回原表");
        dialog.button("核对应付与凭证", true, v -> review());
        dialog.show();
    }

    /**
     * Stops at the first bad row and sets an error on the field at fault. Nothing is sent unless
     * every row passes.
     */
    private void review() {
        int index = worker.getSelectedItemPosition();
        // Position 0 is the placeholder, so any index below 1 means no worker has been chosen.
        if (index < 1 || entries.isEmpty()) {
            Toast.makeText(activity, "请选择工人并填写费用项目", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONArray items = new JSONArray();
            for (Row row : entries) {
                String name = row.name.getText().toString().trim();
                if (name.isEmpty()) { row.name.setError("请填写项目名称"); return; }
                if (decimal(row.quantity).signum() <= 0) { row.quantity.setError("请填写正数"); return; }
                // The cap is checked on the rounded amount, so 999999999 × 1 passes while
                // 999999999 × 1.01 fails.
                if (row.amount().signum() <= 0 || row.amount().compareTo(new BigDecimal("999999999.99")) > 0) {
                    row.rate.setError("请核对金额"); return;
                }
                // Puts the quantity and rate into the submitted name. Name "砂浆", quantity "2.50"
                // and rate "3.3330" become "砂浆（2.5 × ¥3.333）", because trailing zeros are dropped.
                name = name + "（" + decimal(row.quantity).stripTrailingZeros().toPlainString()
                    + " × ¥" + decimal(row.rate).stripTrailingZeros().toPlainString() + "）";
                // The length is checked after the suffix is added, so a short name can still fail
                // when the numbers are long.
                if (name.length() > 70) { row.name.setError("项目名称太长"); return; }
                items.put(new JSONObject().put("name", name)
                    .put("amount", row.amount().toPlainString()));
            }
            // getString throws JSONException on a missing token or worker id, which leads to the
            // "无法读取工单" toast, not a partial payload.
            JSONObject data = new JSONObject()
                .put("token", model.getString("token"))
                .put("workerId", workers.getJSONObject(index - 1).getString("id"))
                .put("items", items).put("note", note.getText().toString());
            // The callback gets the JSON form of the page's return value. Only a literal true
            // closes the sheet; false, null or an undefined function all show the "changed" toast
            // and keep the edits.
            office.evaluateJavascript("window.jdExpenseReview("
                + data.toString() + ")", value -> {
                    if ("true".equals(value)) dialog.dismiss();
                    else Toast.makeText(activity, "工地或工单已变化，请返回重开",
                        Toast.LENGTH_LONG).show();
                });
        } catch (JSONException error) {
            Toast.makeText(activity, "无法读取工单", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One expense line: an editable name, quantity and rate, plus a subtotal label and a remove
     * button.
     */
    private final class Row {
        final LinearLayout view = column();
        final EditText name;
        final EditText quantity;
        final EditText rate;
        final TextView subtotal;

        Row(JSONObject seed) {
            lines.addView(view);
            name = input(seed.optString("name"), "费用项目", false);
            view.addView(name);
            LinearLayout line = new LinearLayout(activity);
            view.addView(line);
            // A seed without qty defaults to quantity 1, while a missing rate stays empty and so
            // counts as zero.
            quantity = input(seed.optString("qty", "1"), "数量", true);
            rate = input(seed.optString("rate"), "单价（元）", true);
            line.addView(quantity, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            line.addView(rate, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout foot = new LinearLayout(activity);
            view.addView(foot);
            subtotal = label("");
            foot.addView(subtotal, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button remove = new Button(activity);
            remove.setText("删除此项");
            foot.addView(remove);
            // Removes the row from both the view tree and entries, so it drops out of the total
            // and of any later review.
            remove.setOnClickListener(v -> { lines.removeView(view); entries.remove(this); refresh(); });
            // The watchers are added after the seed text is set, so building a row never calls
            // refresh() on half-built state.
            quantity.addTextChangedListener(watcher());
            rate.addTextChangedListener(watcher());
        }

        /**
         * Multiplies the raw values and then rounds half up to cents: 2.5 × 3.333 = 8.3325, which
         * becomes 8.33.
         */
        BigDecimal amount() {
            return decimal(quantity).multiply(decimal(rate)).setScale(2, RoundingMode.HALF_UP);
        }
    }
}
