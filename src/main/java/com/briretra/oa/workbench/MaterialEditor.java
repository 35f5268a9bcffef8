/*
 * Shows a full-screen Android form where a user picks catalog materials and writes custom material
 * rows for one site and stage, then hands the result to JavaScript in the WebView. The constructor
 * reads a JSON config, merges any draft stored in SharedPreferences under draftKey, and builds the
 * views. Each edit updates the Item and Extra objects, and updateCount or the unit and note
 * listeners then rewrite the draft through persistDraft. Preview images are fetched from the page
 * lazily, in batches. Pasted lists are parsed into rows and matched to the catalog. Submitting
 * locks the form until result is called.
 */
package com.briretra.oa.workbench;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MaterialEditor extends LinearLayout {
    private static final int FULL = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * ARGB colour constants shared by every view this class draws.
     */
    private static final int LINE = 0xFFE6E2DC;
    private static final int RED = 0xFFA7222E;
    private static final int INK = 0xFF282524;
    private static final int MUTED = 0xFF665F5A;

    /**
     * One catalog row. The identity fields are final, while checked, qty, unit and note change as
     * the user edits. original is the JSON text of the editable values as loaded, and searchable
     * is the lowercased text that every search word must occur in.
     */
    private static final class Item {
        final int index;
        final String key, name, detail, group, imageKey, imageNote;
        final boolean fixed;
        boolean checked;
        String qty, unit, note;
        final String original, searchable;

        /**
         * draftId is required and its absence throws. Every other field falls back to empty or
         * false through the opt methods. original is computed last, so it reflects the values as
         * loaded.
         */
        Item(int index, JSONObject row) throws JSONException {
            this.index = index;
            key = row.getString("draftId");
            name = row.optString("name");
            detail = row.optString("detail");
            group = row.optString("group");
            imageKey = row.optString("imageKey");
            imageNote = row.optString("imageNote");
            fixed = row.optBoolean("fixed");
            checked = row.optBoolean("checked");
            qty = row.optString("qty");
            unit = row.optString("unit");
            note = row.optString("note");
            original = values().toString();
            // subGroup is only used here, so it can be searched but is never shown.
            searchable = (name + " " + detail + " " + group + " " + row.optString("subGroup") + " " + unit).toLowerCase(Locale.ROOT);
        }

        /**
         * Builds the snapshot used both for original and for draft entries. Because name is part
         * of it, a renamed catalog row no longer equals a draft's saved base.
         */
        JSONObject values() throws JSONException {
            return new JSONObject()
                .put("name", name)
                .put("checked", checked)
                .put("qty", qty)
                .put("unit", unit)
                .put("note", note);
        }
    }

    /**
     * A custom material row typed by the user. The three EditText references are set by drawExtra
     * and used by submit and addExtra for errors and focus.
     */
    private static final class Extra {
        final String id;
        String name, qty, unit;
        EditText nameBox, qtyBox, unitBox;

        Extra(JSONObject row) {
            // A row without itemId gets "custom-mat-" plus a random UUID with its hyphens removed,
            // so each new blank row has a distinct id across draft saves.
            id = row.optString("itemId", "custom-mat-" + UUID.randomUUID().toString().replace("-", ""));
            name = row.optString("name");
            qty = row.optString("qty");
            unit = row.optString("unit");
        }

        /**
         * Only a row with all three fields blank counts as empty. Empty rows are not counted, are
         * skipped on submit and are removed after a paste.
         */
        boolean empty() {
            return name.trim().isEmpty() && qty.trim().isEmpty() && unit.trim().isEmpty();
        }
    }

    private static final int BG = 0xFFFFFFFF;

    private final Activity activity;
    private final WebView office;
    private final Runnable onClose;
    /**
     * Insertion order is display order: the config's "groups" come first, then any group that only
     * appears in rows.
     */
    private final LinkedHashMap<String, List<Item>> groups = new LinkedHashMap<>();
    /**
     * expanded holds the groups that are open when there is no search. searchClosed holds the
     * groups the user collapsed during the current search and is cleared on every query change.
     */
    private final Set<String> expanded = new HashSet<>(), searchClosed = new HashSet<>();
    /**
     * Decoded bitmaps by image key; they are kept for the life of the editor, so re-rendered rows
     * show them at once.
     */
    private final Map<String, Bitmap> images = new HashMap<>();
    /**
     * Preview views still waiting for their image, by key. It is cleared on every re-render
     * because the old views are discarded.
     */
    private final Map<String, List<ImageView>> imageTargets = new HashMap<>();
    /**
     * Keys whose request is in flight, so requestImages does not ask for them twice.
     */
    private final Set<String> loading = new HashSet<>();
    private final ArrayList<Extra> extras = new ArrayList<>();
    /**
     * In hydro mode only groups with checked rows start open, unchecking clears the quantity, and
     * a non-positive quantity unchecks the row.
     */
    private final boolean hydro;
    /**
     * The custom rows as supplied by the config. They are stored as the draft's baseline to detect
     * server changes on restore.
     */
    private final JSONArray baseExtras;
    private final String draftKey;
    private final SharedPreferences draftStore;
    final String token;
    /**
     * dirty gates persistDraft and the leave prompt. saving blocks a second submit and leaving.
     * restored and needsReview only choose the restore toast.
     */
    private boolean dirty, saving, restored, needsReview;
    private String query = "";
    private ScrollView scroll;
    private LinearLayout form, catalog, custom;
    private EditText search;
    private TextView count;
    private Button send;

    /**
     * Order matters: groups must be filled before restoreDraft matches draft rows, and extras must
     * exist before build draws them. Any missing required config key throws JSONException to the
     * caller.
     */
    MaterialEditor(Activity activity, WebView office, JSONObject config, Runnable onClose) throws JSONException {
        super(activity);
        this.activity = activity;
        this.office = office;
        this.onClose = onClose;
        draftKey = config.getString("draftKey");
        draftStore = activity.getSharedPreferences("material-drafts", Activity.MODE_PRIVATE);
        token = config.getString("token");
        hydro = config.getBoolean("hydro");
        JSONArray groupNames = config.getJSONArray("groups");
        JSONArray expandedGroups = config.getJSONArray("expanded");
        // Groups listed in the config but with no rows are kept, yet renderCatalog never shows
        // them.
        for (int i = 0; i < groupNames.length(); i++) groups.put(groupNames.getString(i), new ArrayList<>());
        for (int i = 0; i < expandedGroups.length(); i++) expanded.add(expandedGroups.getString(i));
        JSONArray rows = config.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            Item item = new Item(i, rows.getJSONObject(i));
            // A row whose group is not listed is appended as a new group at the end.
            groups.computeIfAbsent(item.group, ignored -> new ArrayList<>()).add(item);
            // Outside hydro every group that has a row opens. In hydro only a group with at least
            // one checked row opens.
            if (!hydro || item.checked) expanded.add(item.group);
        }
        baseExtras = config.getJSONArray("custom");
        JSONArray displayExtras = restoreDraft(baseExtras);
        for (int i = 0; i < displayExtras.length(); i++) extras.add(new Extra(displayExtras.getJSONObject(i)));
        // There is always at least one blank custom row to type into.
        if (extras.isEmpty()) extras.add(new Extra(new JSONObject()));
        build(config.getString("site"), config.getString("stage"));
        if (restored) {
            // Posted so the toast is shown from the message queue after construction finishes.
            post(() -> tell(needsReview ? "草稿已恢复，线上材料已有变更，请核对后提交" : "已恢复本工地、本阶段的材料草稿"));
        }
    }

    /**
     * Applies a stored draft over the catalog and returns the custom rows to display; with no
     * draft it returns the config's rows unchanged. Matched draft rows are removed from the
     * draft's row map, so whatever remains belongs to rows that are no longer in the catalog.
     */
    private JSONArray restoreDraft(JSONArray baseExtras) throws JSONException {
        String raw = draftStore.getString(draftKey, null);
        if (raw == null) return baseExtras;
        JSONObject draft = new JSONObject(raw);
        JSONObject rows = draft.getJSONObject("rows");
        for (List<Item> items : groups.values())
            for (Item item : items) {
                JSONObject savedEntry = rows.optJSONObject(item.key);
                if (savedEntry == null) continue;
                JSONObject saved = savedEntry.getJSONObject("value");
                // Review is needed when the catalog's current value differs from both the base the
                // draft was edited from and the draft's own value. Example: base qty "", draft qty
                // "5", current qty "3" differs from both, so review is flagged.
                needsReview |= !item.original.equals(savedEntry.getString("base"))
                        && !item.original.equals(saved.toString());
                item.checked = saved.getBoolean("checked");
                // A row the draft checks opens its group, as a checked catalog row does in hydro.
                if (item.checked) expanded.add(item.group);
                item.qty = saved.getString("qty");
                // Fixed rows keep the catalog's unit and note; only checked and qty are restored
                // for them.
                if (!item.fixed) {
                    item.note = saved.getString("note");
                    item.unit = saved.getString("unit");
                }
                rows.remove(item.key);
            }

        JSONArray savedExtras = draft.getJSONArray("extra");
        JSONArray baseline = draft.getJSONArray("baseExtra");
        // Starts from the config's custom rows keyed by itemId; the draft's edited versions
        // replace entries or are appended in draft order.
        LinkedHashMap<String, JSONObject> current = new LinkedHashMap<>();
        for (int i = 0; i < baseExtras.length(); i++) {
            JSONObject row = baseExtras.getJSONObject(i);
            current.put(row.getString("itemId"), row);
        }
        Set<String> savedIds = new HashSet<>();
        for (int i = 0; i < savedExtras.length(); i++) {
            JSONObject saved = savedExtras.getJSONObject(i);
            String id = saved.getString("itemId");
            savedIds.add(id);
            JSONObject old = null;
            for (int j = 0; j < baseline.length(); j++)
                if (id.equals(baseline.getJSONObject(j).getString("itemId"))) {
                    old = baseline.getJSONObject(j);
                    break;
                }
            // Only extras edited in the draft override the current ones; extras
            // the user deleted from the draft are not brought back.
            if (old == null || !old.toString().equals(saved.toString())) current.put(id, saved);
        }
        // A baseline row missing from the saved list was deleted in the draft, so it is removed
        // even if the config still has it. Config rows absent from the baseline are kept.
        for (int i = 0; i < baseline.length(); i++) {
            String id = baseline.getJSONObject(i).getString("itemId");
            if (!savedIds.contains(id)) current.remove(id);
        }
        // Any change to the config's custom rows since the draft was made also flags review.
        needsReview |= !baseExtras.toString().equals(baseline.toString());
        JSONArray restored = new JSONArray();
        for (JSONObject row : current.values()) restored.put(row);
        // Selected draft rows that are no longer in the catalog come back as custom extras.
        for (Iterator<String> keys = rows.keys(); keys.hasNext(); ) {
            JSONObject entry = rows.getJSONObject(keys.next());
            JSONObject saved = entry.getJSONObject("value");
            if (saved.optBoolean("checked")) {
                restored.put(saved);
                needsReview = true;
            }
        }
        // Marking dirty makes leaving prompt and lets the next persistDraft rewrite the draft
        // against the current catalog.
        this.restored = true;
        dirty = true;
        return restored;
    }

    /**
     * Does nothing until something is dirty. The draft stores rows as a map from draftId to {base,
     * value}, all custom rows in the "extra" array, and the config's custom rows in "baseExtra".
     * An item equal to its original is not written, so restoring it leaves the catalog value in
     * place.
     */
    private void persistDraft() {
        if (!dirty) return;
        try {
            // Store only locally changed rows, together with the value they were edited from.
            JSONObject rows = new JSONObject();
            for (List<Item> items : groups.values())
                for (Item item : items) {
                    JSONObject value = item.values();
                    if (!item.original.equals(value.toString()))
                        rows.put(item.key, new JSONObject().put("base", item.original).put("value", value));
                }
            JSONArray extra = new JSONArray();
            for (Extra item : extras)
                extra.put(new JSONObject()
                    .put("itemId", item.id).put("name", item.name).put("unit", item.unit).put("qty", item.qty));
            // The baseline is always the current config's list, so a restored draft that is saved
            // again is rebased on it.
            draftStore.edit().putString(draftKey, new JSONObject()
                    .put("rows", rows).put("extra", extra)
                    .put("baseExtra", baseExtras).toString()).apply();
        } catch (JSONException ignored) {
            tell("材料草稿保存失败");
        }
    }

    /**
     * Converts density-independent units to pixels, rounding to the nearest pixel; with density
     * 2.75, dp(44) is 121.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(VERTICAL);
        return view;
    }

    private LinearLayout line() {
        LinearLayout view = new LinearLayout(activity);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private void pad(View view, int horizontal, int vertical) {
        view.setPadding(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical));
    }

    /**
     * Zero width with weight 1 makes the view share the row's remaining width with its other
     * growing siblings.
     */
    private void grow(LinearLayout parent, View view) {
        parent.addView(view, new LayoutParams(0, WRAP, 1));
    }

    /**
     * The radius is in dp. A stroke colour of 0 means no border at all.
     */
    private GradientDrawable bg(int fill, int stroke, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(fill);
        value.setCornerRadius(dp(radius));
        if (stroke != 0) value.setStroke(dp(1), stroke);
        return value;
    }

    private TextView label(String text, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(view.getResources().getFont(bold ? R.font.langzheng_bold : R.font.langzheng_regular));
        return view;
    }

    /**
     * Buttons are at least 44dp tall and may shrink to their text width; a click runs the given
     * action.
     */
    private Button button(String text, boolean primary, Runnable action) {
        Button view = new Button(activity);
        view.setText(text);
        view.setTextSize(15);
        view.setAllCaps(false);
        view.setMinHeight(dp(44));
        view.setMinimumHeight(dp(44));
        view.setMinWidth(0);
        view.setMinimumWidth(0);
        pad(view, 12, 4);
        view.setTextColor(primary ? 0xFFFFFFFF : RED);
        view.setBackground(bg(primary ? RED : 0xFFFFF7F6, 0, 8));
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    /**
     * Number fields use the decimal numeric keyboard. The description is what accessibility
     * services announce.
     */
    private EditText input(String value, String hint, String description, boolean number) {
        EditText view = new EditText(activity);
        view.setSingleLine(true);
        view.setTextSize(16);
        view.setTextColor(INK);
        view.setHintTextColor(MUTED);
        view.setMinWidth(0);
        view.setMinimumWidth(0);
        view.setMinHeight(dp(44));
        view.setInputType(number ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
            : InputType.TYPE_CLASS_TEXT);
        view.setBackground(bg(0xFFFFFFFF, LINE, 7));
        pad(view, 8, 4);
        view.setHint(hint);
        view.setText(value);
        view.setContentDescription(description);
        return view;
    }

    /**
     * Fires on every text change, including setText from code, so programmatic changes also update
     * the model and the draft.
     */
    private void listen(EditText view, Consumer<String> change) {
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            public void onTextChanged(CharSequence text, int start, int before, int after) {
                change.accept(text.toString());
            }
            public void afterTextChanged(Editable text) {}
        });
    }

    /**
     * Builds, top to bottom, the header, the search box, a weighted ScrollView holding the form
     * (catalog, then the custom box), and the bottom bar with the count and the send button.
     */
    private void build(String site, String stage) {
        setOrientation(VERTICAL); setClickable(true); setBackgroundColor(BG); setFocusableInTouchMode(true); requestFocus();
        LinearLayout header = line(); pad(header, 12, 6); addView(header, FULL, WRAP);
        header.addView(button("‹ 返回", false, this::back));
        LinearLayout titles = column(); pad(titles, 10, 0); grow(header, titles);
        titles.addView(label(stage + " · 材料申请", 18, INK, true));
        if (!site.isEmpty()) titles.addView(label(site, 13, MUTED, false));
        header.addView(button("粘贴清单", false, this::pasteList));

        LinearLayout searchBox = column(); pad(searchBox, 12, 5); addView(searchBox, FULL, WRAP);
        search = input("", "搜索材料名称、规格或分类", "搜索材料", false); searchBox.addView(search, FULL, WRAP);
        scroll = new ScrollView(activity); addView(scroll, new LayoutParams(FULL, 0, 1));
        form = column(); pad(form, 12, 5); scroll.addView(form);
        catalog = column(); form.addView(catalog, FULL, WRAP);

        LinearLayout bottom = line(); pad(bottom, 12, 8); addView(bottom, FULL, WRAP);
        count = label("", 15, MUTED, false); grow(bottom, count);
        send = button("提交材料申请", true, this::submit); bottom.addView(send);

        // The local custom is the framed box; the field custom is the inner column that drawExtra
        // fills and reviewPaste clears.
        LinearLayout custom = column(); pad(custom, 10, 8); custom.setBackground(bg(0xFFFAF8F5, LINE, 9));
        form.addView(custom, FULL, WRAP);
        LinearLayout extraHeader = line(); custom.addView(extraHeader, FULL, WRAP);
        grow(extraHeader, label("自定义材料", 16, INK, true));
        extraHeader.addView(button("＋ 添加一行", false, () -> addExtra(true)));
        this.custom = column(); custom.addView(this.custom, FULL, WRAP);
        for (Extra item : extras) drawExtra(item);

        renderCatalog(); updateCount();
        // The listener is added after the first render. Each change clears searchClosed so every
        // matching group opens, re-renders and scrolls back to the top.
        listen(search, text -> {
            query = text.trim().toLowerCase(Locale.ROOT);
            searchClosed.clear();
            renderCatalog(); scroll.scrollTo(0, 0);
        });
    }

    /**
     * Every whitespace-separated word must appear in searchable. An empty query splits to one
     * empty string, which every text contains, so all rows match.
     */
    private boolean matches(Item item) {
        for (String word : query.split("\\s+")) if (!item.searchable.contains(word)) return false;
        return true;
    }

    /**
     * Rebuilds the whole catalog from the model. Previews of rows in closed groups are only drawn,
     * and their images only requested, once the group is opened.
     */
    private void renderCatalog() {
        catalog.removeAllViews(); imageTargets.clear();
        for (Map.Entry<String, List<Item>> section : groups.entrySet()) {
            String group = section.getKey();
            List<Item> matches = new ArrayList<>();
            for (Item item : section.getValue()) if (matches(item)) matches.add(item);
            // Hides a group with no matches while searching, and hides empty groups at all times.
            if (matches.isEmpty() && (!query.isEmpty() || section.getValue().isEmpty())) continue;
            LinearLayout container = column(); pad(container, 0, 4); catalog.addView(container, FULL, WRAP);
            Button header = button("", false, () -> {}); header.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            container.addView(header, FULL, WRAP);
            LinearLayout body = column(); container.addView(body, FULL, WRAP);
            // Without a query, openness comes from expanded; with a query, a group is open unless
            // the user closed it in this search.
            boolean isOpen = query.isEmpty() ? expanded.contains(group) : !searchClosed.contains(group);
            Runnable render = () -> {
                boolean open = query.isEmpty() ? expanded.contains(group) : !searchClosed.contains(group);
                header.setText(group + "  ·  " + matches.size() + " 项     " + (open ? "▴" : "▾"));
                // Rows are drawn lazily the first time a group opens and are kept afterwards, so
                // later toggles only change visibility.
                if (open && body.getChildCount() == 0)
                    for (Item item : matches) drawItem(body, item);
                body.setVisibility(open ? VISIBLE : GONE);
            };
            header.setOnClickListener(ignored -> {
                // Toggles by the body's current visibility. During a search the state goes to
                // searchClosed, so collapsing there never alters expanded.
                boolean open = body.getVisibility() != VISIBLE;
                if (query.isEmpty()) {
                    if (open) expanded.add(group); else expanded.remove(group);
                } else {
                    if (open) searchClosed.remove(group); else searchClosed.add(group);
                }
                render.run();
                // Opening a group may have registered new previews in imageTargets.
                requestImages();
            });
            body.setVisibility(isOpen ? VISIBLE : GONE);
            render.run();
        }
        if (catalog.getChildCount() == 0) {
            TextView empty = label(query.isEmpty() ? "本阶段暂无预设材料" : "没有匹配的材料", 15, MUTED, false);
            pad(empty, 8, 16); catalog.addView(empty);
        }
        requestImages();
    }

    /**
     * Draws one catalog row: checkbox, optional preview, texts, quantity, and either a fixed unit
     * label or editable unit and note fields, followed by a divider.
     */
    private void drawItem(LinearLayout parent, Item item) {
        LinearLayout container = column(); pad(container, 0, 5); parent.addView(container, FULL, WRAP);
        LinearLayout row = line(); container.addView(row, FULL, WRAP);
        CheckBox box = new CheckBox(activity); box.setChecked(item.checked);
        box.setContentDescription("选择 " + item.name);
        row.addView(box, dp(42), dp(48));

        if (!item.imageKey.isEmpty()) {
            ImageView preview = new ImageView(activity); preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            row.addView(preview, dp(46), dp(46));
            // A cached bitmap is shown at once; otherwise the preview waits in imageTargets until
            // loadImages delivers the image.
            Bitmap cached = images.get(item.imageKey);
            if (cached != null) preview.setImageBitmap(cached);
            else imageTargets.computeIfAbsent(item.imageKey, ignored -> new ArrayList<>()).add(preview);
        }
        LinearLayout texts = column(); pad(texts, 5, 0); grow(row, texts);
        texts.addView(label(item.name, 15, INK, true));
        // Tapping the text behaves like tapping the checkbox, including its click listener.
        texts.setOnClickListener(ignored -> box.performClick());
        // The detail line is skipped when the name already contains it.
        if (!item.detail.isEmpty() && !item.name.contains(item.detail))
            texts.addView(label(item.detail, 12, MUTED, false));
        if (!item.imageNote.isEmpty()) texts.addView(label(item.imageNote, 12, MUTED, false));
        if (item.fixed && !item.note.isEmpty()) texts.addView(label(item.note, 12, MUTED, false));

        EditText qty = input(item.qty, "数量", item.name + " 数量", true); row.addView(qty, dp(67), WRAP);
        if (item.fixed) {
            TextView units = label(item.unit, 13, MUTED, false); pad(units, 4, 0); row.addView(units);
        } else {
            // Rows that are not fixed get editable unit and note fields.
            LinearLayout secondary = line(); pad(secondary, 5, 4); container.addView(secondary, FULL, WRAP);
            EditText unit = input(item.unit, "单位", item.name + " 单位", false);
            EditText note = input(item.note, "备注（选填）", item.name + " 备注", false);
            secondary.addView(unit, dp(72), WRAP); grow(secondary, note);
            // These listeners persist the draft directly because unit and note do not affect the
            // count.
            listen(unit, value -> { item.unit = value; dirty = true; persistDraft(); });
            listen(note, value -> { item.note = value; dirty = true; persistDraft(); });
        }

        box.setOnClickListener(ignored -> {
            dirty = true;
            item.checked = box.isChecked();
            // Clearing the quantity runs the quantity listener, which in hydro keeps the row
            // unchecked.
            if (hydro && !item.checked && !item.qty.isEmpty()) qty.setText("");
            updateCount();
        });
        // A positive quantity always checks the row. A non-positive one unchecks it only in hydro;
        // outside hydro, typing "0" leaves the checkbox as it was. setChecked does not fire the
        // click listener, so the two listeners do not loop.
        listen(qty, value -> {
            dirty = true;
            item.qty = value;
            boolean positive = positive(value);
            if (positive || hydro) {
                item.checked = positive;
                box.setChecked(positive);
            }
            updateCount();
        });
        View line = new View(activity); line.setBackgroundColor(LINE); parent.addView(line, FULL, dp(1));
    }

    /**
     * Sends the waiting keys not already in flight in batches of six; for example 14 new keys go
     * out as 6, 6 and 2.
     */
    private void requestImages() {
        JSONArray keys = new JSONArray();
        for (String key : new ArrayList<>(imageTargets.keySet())) {
            if (!loading.add(key)) continue;
            keys.put(key);
            // Images are requested in batches of six.
            if (keys.length() == 6) { loadImages(keys); keys = new JSONArray(); }
        }
        if (keys.length() > 0) loadImages(keys);
    }

    /**
     * Asks the page for images by token and key array. The reply is JSON text expected to be an
     * object mapping each key to a data URL. If the page object is missing, the optional call
     * yields no object and parsing throws into the catch.
     */
    private void loadImages(JSONArray keys) {
        office.evaluateJavascript("window.jdMaterials?.images(" + JSONObject.quote(token) + "," + keys + ")", value -> {
            if (!isAttachedToWindow()) return;
            try {
                JSONObject results = new JSONObject(value);
                for (int i = 0; i < keys.length(); i++) {
                    String key = keys.getString(i);
                    String dataUrl = results.optString(key);
                    // Only WebP base64 data URLs are decoded; any other value leaves that key's
                    // previews waiting.
                    if (!dataUrl.startsWith("data:image/webp;base64,")) continue;
                    // The payload is everything after the first comma of the data URL.
                    byte[] bytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
                    Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (image == null) continue;
                    images.put(key, image);
                    List<ImageView> targets = imageTargets.remove(key);
                    if (targets != null) for (ImageView target : targets) target.setImageBitmap(image);
                }
            } catch (JSONException | IllegalArgumentException ignored) {
            } finally {
                // Frees the batch's keys even on failure, so a later requestImages asks again for
                // images that did not arrive.
                for (int i = 0; i < keys.length(); i++) loading.remove(keys.optString(i));
            }
        });
    }

    /**
     * Opens a sheet prefilled with the clipboard's first text item, if any; confirming passes the
     * text to reviewPaste.
     */
    private void pasteList() {
        EditText input = new EditText(activity); input.setHint("每行一种，例如：腻子粉22袋"); input.setMinLines(4); input.setMaxLines(9);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null)
            input.setText(clip.getItemAt(0).getText());
        WorkbenchSheet sheet = new WorkbenchSheet(activity, "粘贴工人清单");
        sheet.addContent(input);
        sheet.cancelButton("取消");
        sheet.action("核对材料", true, () -> reviewPaste(input.getText().toString()));
        sheet.show();
    }

    /**
     * One pasted line shown as editable name, quantity and unit fields plus a spinner. Spinner
     * position 0 skips the line, 1 makes it a custom row, and 2 onward picks candidates in order.
     */
    private final class PasteRow {
        final EditText name, quantity, unit; final Spinner target;
        final List<Item> candidates = new ArrayList<>();

        PasteRow(LinearLayout parent, String value) {
            // The whole line must be: a lazy name, a number (digits with an optional decimal part,
            // or Chinese numeral characters), then one to four characters from a CJK ideograph
            // range as the unit. The hint line gives name 腻子粉, quantity 22 and unit 袋. A line
            // without such an ending keeps the whole text as its name, with an empty quantity and
            // unit.
            Matcher match = Pattern.compile("^(.+?)\\s*([0-9]+(?:\\.[0-9]+)?|[零一两二三四五六七八九十百]+)\\s*([㐀-鿿]{1,4})$").matcher(value);
            String parsedName = match.matches() ? match.group(1).trim() : value;
            String parsedQuantity = match.matches() ? numberText(match.group(2)) : "";
            String parsedUnit = match.matches() ? match.group(3) : "";
            name = input(parsedName, "材料名称", "识别材料名称", false); parent.addView(name);
            LinearLayout quantities = line(); parent.addView(quantities);
            quantity = input(parsedQuantity, "数量", "识别数量", true); grow(quantities, quantity);
            unit = input(parsedUnit, "单位", "识别单位", false); grow(quantities, unit);

            // Offer catalog items whose normalized names overlap and whose units agree.
            String word = materialWords(parsedName);
            List<String> choices = new ArrayList<>(Arrays.asList("跳过这一行", "作为自定义材料"));
            for (List<Item> options : groups.values())
                for (Item option : options) {
                    String target = materialWords(option.name);
                    // A candidate needs a non-empty normalized name, containment in either
                    // direction, and, if a unit was parsed, an equal unit after countUnit.
                    if (!word.isEmpty() && (target.contains(word) || word.contains(target))
                        && (parsedUnit.isEmpty() || countUnit(parsedUnit).equals(countUnit(option.unit)))) {
                        candidates.add(option); choices.add(option.name + "（" + option.unit + "）");
                    }
                }
            target = new Spinner(activity);
            target.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, choices));
            // A parsed line with exactly one candidate preselects it; a parsed line with none
            // preselects custom; every other case defaults to skip.
            target.setSelection(match.matches() && candidates.size() == 1 ? 2 : (match.matches() && candidates.isEmpty() ? 1 : 0));
            if (candidates.size() > 1) parent.addView(label("有多个相近规格，请选择", 13, RED, false));
            parent.addView(target, FULL, dp(46));
        }
    }

    /**
     * Normalizes names for matching: NFKC and lowercase, removes whitespace, middle dots and
     * parentheses of both widths, then rewrites a few equivalent phrasings into one form.
     */
    private static String materialWords(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT)
            .replaceAll("[\\s·（）()]+", "").replace("一米", "1米")
            .replace("三寸", "3寸").replace("棕毛刷", "棕刷").replace("公分", "cm")
            .replace("公斤装", "公斤");
    }

    /**
     * Treats 包 and 代 as 袋, so those units compare equal.
     */
    private static String countUnit(String value) { return value.equals("包") || value.equals("代") ? "袋" : value; }

    /**
     * Returns Arabic digits unchanged and converts Chinese numerals. 二十五: part 2, 十 adds 20, then
     * 五 gives 25. 十二: 十 with part 0 counts as 10, giving 12. 一百零五 gives 105. An unknown character
     * returns the input unchanged.
     */
    private static String numberText(String value) {
        if (value.matches("[0-9.]+")) return value;
        int result = 0, part = 0;
        for (char digit : value.replace('两', '二').toCharArray()) {
            int number = "零一二三四五六七八九".indexOf(digit);
            if (number >= 0) part = number;
            else {
                int unit = digit == '十' ? 10 : digit == '百' ? 100 : 0;
                if (unit == 0) return value;
                result += (part == 0 ? 1 : part) * unit; part = 0;
            }
        }
        return String.valueOf(result + part);
    }

    private void reviewPaste(String text) {
        LinearLayout container = column();
        ArrayList<PasteRow> rows = new ArrayList<>();
        // Splits on line breaks, ASCII and full-width commas and semicolons, the enumeration
        // comma, the ideographic full stop and backslashes, and drops blank pieces.
        for (String part : text.split("[\\n\\r，,；;、。\\\\]+")) if (!part.trim().isEmpty()) rows.add(new PasteRow(container, part.trim()));
        if (rows.isEmpty()) { tell("请先粘贴材料清单"); return; }
        WorkbenchSheet sheet = new WorkbenchSheet(activity, "核对后加入材料单");
        sheet.addContent(container);
        sheet.cancelButton("取消");
        // The first pass validates every non-skipped row and returns on the first error, so
        // nothing is added unless all rows pass.
        sheet.button("加入材料单", true, ignored -> {
            for (PasteRow row : rows) {
                int target = row.target.getSelectedItemPosition();
                if (target == 0) continue;
                if (!positive(row.quantity.getText().toString())) {
                    row.quantity.setError("请填大于 0 的数量"); row.quantity.requestFocus(); return;
                }
                if (row.name.length() == 0 || row.unit.length() == 0) {
                    tell("请补全材料名称和单位"); return;
                }
                // A catalog choice must have the same unit as the row after countUnit; otherwise
                // the user must edit the unit or choose custom.
                if (target >= 2 && !countUnit(row.unit.getText().toString().trim()).equals(
                    countUnit(row.candidates.get(target - 2).unit))) {
                    tell("与目录单位不符，请核对或转为自定义材料"); return;
                }
            }
            boolean added = false;
            for (PasteRow row : rows) {
                int target = row.target.getSelectedItemPosition();
                if (target == 0) continue; added = true;
                String quantity = row.quantity.getText().toString();
                if (target == 1) {
                    Extra extra = new Extra(new JSONObject());
                    extra.name = row.name.getText().toString().trim();
                    extra.qty = quantity; extra.unit = row.unit.getText().toString().trim();
                    extras.add(extra);
                } else {
                    Item item = row.candidates.get(target - 2);
                    // Add to the quantity already selected for this item.
                    BigDecimal total = new BigDecimal(quantity);
                    if (item.checked && positive(item.qty))
                        total = total.add(new BigDecimal(item.qty));
                    item.qty = total.stripTrailingZeros().toPlainString();
                    // Adding the group to expanded makes it open once the search is empty.
                    item.checked = true; expanded.add(item.group);
                }
            }
            if (!added) { tell("请选择要加入的材料"); return; }
            // Drops blank custom rows, keeps one blank row if none remain, then redraws them all.
            extras.removeIf(Extra::empty);
            if (extras.isEmpty()) extras.add(new Extra(new JSONObject()));
            custom.removeAllViews();
            for (Extra extra : extras) drawExtra(extra);
            // Re-rendering shows the new quantities; updateCount also persists the draft.
            dirty = true; renderCatalog(); updateCount();
            sheet.dismiss(); tell("已加入草稿，可核对后提交");
        });
        sheet.show();
    }

    /**
     * Appends a blank custom row; with focus it also moves focus to the name box and shows the
     * keyboard.
     */
    private void addExtra(boolean focus) {
        Extra extra = new Extra(new JSONObject());
        extras.add(extra); drawExtra(extra); dirty = true;
        if (focus) {
            extra.nameBox.requestFocus();
            // Posted so the view has been laid out and its size is known before it is scrolled on
            // screen.
            extra.nameBox.post(() -> {
                extra.nameBox.requestRectangleOnScreen(new Rect(0, 0, extra.nameBox.getWidth(), extra.nameBox.getHeight()));
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(extra.nameBox, InputMethodManager.SHOW_IMPLICIT);
            });
        }
    }

    /**
     * Draws a custom row and keeps its boxes on the Extra. The name is limited to 100 characters
     * and the unit to 20.
     */
    private void drawExtra(Extra extra) {
        LinearLayout row = column(); pad(row, 0, 5); custom.addView(row, FULL, WRAP);
        extra.nameBox = input(extra.name, "材料名称", "自定义材料名称", false);
        extra.nameBox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        row.addView(extra.nameBox, FULL, WRAP);
        LinearLayout second = line(); pad(second, 0, 3); row.addView(second, FULL, WRAP);
        extra.qtyBox = input(extra.qty, "数量", "自定义材料数量", true); grow(second, extra.qtyBox);
        extra.unitBox = input(extra.unit, "单位", "自定义材料单位", false);
        extra.unitBox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        grow(second, extra.unitBox);
        // Deleting the last row adds a fresh blank one, so the list never becomes empty.
        second.addView(button("删除", false, () -> {
            extras.remove(extra); custom.removeView(row); dirty = true;
            if (extras.isEmpty()) addExtra(false);
            updateCount();
        }));
        listen(extra.nameBox, value -> { extra.name = value; extraChanged(); });
        listen(extra.qtyBox, value -> { extra.qty = value; extraChanged(); });
        listen(extra.unitBox, value -> { extra.unit = value; extraChanged(); });
    }

    private void extraChanged() { dirty = true; updateCount(); }

    /**
     * Counts checked catalog rows plus non-empty custom rows. It also persists the draft, so every
     * edit that reaches here is saved.
     */
    private void updateCount() {
        int selected = 0;
        for (List<Item> items : groups.values()) for (Item item : items) if (item.checked) selected++;
        for (Extra extra : extras) if (!extra.empty()) selected++;
        count.setText("已选 " + selected + " 项");
        persistDraft();
    }

    /**
     * True only for a finite number above zero after trimming; "", "abc", "0" and "Infinity" all
     * give false.
     */
    private static boolean positive(String value) {
        try { double number = Double.parseDouble(value.trim()); return number > 0 && Double.isFinite(number); }
        catch (NumberFormatException ignored) { return false; }
    }

    private void tell(String text) { Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }

    /**
     * Validates everything first and stops at the first problem, then sends all catalog rows with
     * their config index and the non-empty custom rows with trimmed values.
     */
    private void submit() {
        if (saving) return;
        JSONArray selected = new JSONArray(), customItems = new JSONArray();
        try {
            for (List<Item> items : groups.values())
                for (Item item : items) {
                    // Putting the name into search filters the catalog to that item through the
                    // search listener; expanded keeps its group open after the search is cleared.
                    if (item.checked && !positive(item.qty)) {
                        expanded.add(item.group);
                        search.setText(item.name);
                        tell("请为「" + item.name + "」填写大于 0 的数量");
                        return;
                    }
                    selected.put(new JSONObject().put("index", item.index)
                        .put("checked", item.checked).put("qty", item.qty)
                        .put("unit", item.unit).put("note", item.note));
                }
            // Custom rows are checked in order: name, then quantity, then unit, with the error
            // shown on the first failing field.
            for (Extra extra : extras) {
                if (extra.empty()) continue;
                if (extra.name.trim().isEmpty()) {
                    extra.nameBox.setError("请填写材料名称"); extra.nameBox.requestFocus(); return;
                }
                if (!positive(extra.qty)) {
                    extra.qtyBox.setError("数量须大于 0"); extra.qtyBox.requestFocus(); return;
                }
                if (extra.unit.trim().isEmpty()) {
                    extra.unitBox.setError("请填写单位"); extra.unitBox.requestFocus(); return;
                }
                customItems.put(new JSONObject().put("itemId", extra.id)
                    .put("name", extra.name.trim()).put("qty", extra.qty.trim())
                    .put("unit", extra.unit.trim()));
            }
        } catch (JSONException ignored) { tell("未能整理材料，请重试"); return; }

        // The form stays locked and saving stays true until result is called.
        saving = true;
        send.setEnabled(false); send.setText("正在提交…");
        lockForm(true);
        office.evaluateJavascript("window.jdMaterials?.submit(" + JSONObject.quote(token)
            + "," + selected + "," + customItems + ")", value -> {
            // Only a reply other than true is handled here; a true reply waits for result.
            if (!"true".equals(value)) result(false, "工作台已刷新，请重新打开材料单");
        });
    }

    /**
     * Covers the form and the search box; the send button is switched separately by submit and
     * result.
     */
    private void lockForm(boolean locked) {
        setDescendantsEnabled(form, !locked);
        search.setEnabled(!locked);
    }

    private void setDescendantsEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) setDescendantsEnabled(group.getChildAt(i), enabled);
        }
    }

    /**
     * On success, clears dirty and the stored draft, then closes. On failure, restores the button
     * and form and shows the message.
     */
    void result(boolean ok, String message) {
        saving = false;
        if (ok) {
            dirty = false;
            draftStore.edit().remove(draftKey).apply();
            onClose.run(); return;
        }
        send.setText("提交材料申请"); send.setEnabled(true); lockForm(false);
        tell(message);
    }

    /**
     * Refuses while submitting. A clean form closes at once; otherwise the user can keep editing,
     * discard the draft, or leave with the draft kept.
     */
    void back() {
        if (saving) { tell("材料单正在提交"); return; }
        if (!dirty) { cancel(); return; }
        WorkbenchSheet dialog = new WorkbenchSheet(activity, "离开材料申请？");
        dialog.message("材料草稿已保存，离开后可继续填写。");
        dialog.cancelButton("继续填写");
        dialog.action("丢弃草稿", false, () -> {
            dirty = false;
            draftStore.edit().remove(draftKey).apply();
            cancel();
        });
        // The draft is already stored on each edit, so saving and returning only needs to close.
        dialog.action("保存并返回", true, this::cancel);
        dialog.show();
    }

    /**
     * Tells the page the editor with this token is closing, then runs onClose.
     */
    private void cancel() {
        office.evaluateJavascript("window.jdMaterials?.cancel(" + JSONObject.quote(token) + ")", null);
        onClose.run();
    }
}
