/*
 * Builds a project-manager workbench as a vertical layout that rebuilds its own scrolling body,
 * and also refills a header frame and a bottom tab frame that the host owns. The host pushes
 * dashboard JSON through update(), which either resets all navigation state for a new user
 * (optionally restoring a saved Bundle) or redraws the current page and keeps its scroll position;
 * save() writes the same keys back. Navigation lives in page, parent, siteId and stage: draw()
 * rebuilds the body from them and chrome() rebuilds the bars. Notices arrive through
 * receiveNotices(), which updates the bell badge, may pop up a sheet for unread messages not yet
 * surfaced, and records surfaced ids per owner in shared preferences.
 */
package com.briretra.oa.workbench;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PmWorkbench extends LinearLayout {
    private static final int BG = 0xfff7f5f2;
    private static final int RED = 0xffa8182a;
    private static final int INK = 0xff282523;
    private static final int MUTED = 0xff685e59;
    private static final int GREEN = 0xff08745e;
    private static final int BLUE = 0xff2664b1;
    private static final int AMBER = 0xff9a5307;
    private static final int PURPLE = 0xff6b52ab;
    private static final int WHITE = 0xffffffff;

    /**
     * Activity that supplies system services and receives every user action (tasks, check-in,
     * panes, sync, acknowledgement), so this view only decides what to show and which host call to
     * make.
     */
    private final WorkbenchActivity host;
    /**
     * Header and tab-bar frames belong to the host; chrome() empties them and refills them each
     * time it runs.
     */
    private final FrameLayout heading;
    private final FrameLayout navigation;
    /**
     * Latest dashboard payload; null until the first update(), and items() and chrome() read it
     * without a check, so nothing may draw before that call.
     */
    private JSONObject data;
    /**
     * Key of a host panel shown in place of this view; empty means a main tab page is showing,
     * which changes the header and whether draw() touches the bars.
     */
    private String panel = "";
    private String panelTitle = "";
    /**
     * User whose data is shown; when update() sees a different user, it resets all navigation
     * state.
     */
    private String owner = "";
    /**
     * One of "home", "list", "detail" or "more"; any other value draws as home. parent is where
     * back() goes from the detail page.
     */
    private String page = "home";
    private String parent = "home";
    /**
     * Site and stage shown on the detail page; stage starts as the site's current stage but can be
     * switched to any stage from the menu.
     */
    private String siteId = "";
    private String stage = "";
    /**
     * List-page stage filter (empty means all stages) and search text; both survive redraws and
     * are saved in the Bundle.
     */
    private String filter = "";
    private String query = "";
    /**
     * When a panel is showing, true switches the header title to the site-detail caption instead
     * of panelTitle.
     */
    private boolean child;
    private ScrollView scroll;
    private LinearLayout body;
    /**
     * Row container on the list page, non-null only while that page is drawn; update() uses it to
     * refresh the rows in place.
     */
    private LinearLayout rows;
    private TextView filterButton;
    /**
     * Draft button on the home page; draw() nulls it so refreshDraft() does nothing on other
     * pages.
     */
    private TextView draft;
    /**
     * Bell and badge exist only after chrome() has drawn a main-tab header; each chrome() call
     * replaces them.
     */
    private FrameLayout bell;
    private TextView badge;
    /**
     * At most one notice sheet is open; showNotices() dismisses the previous one before tracking
     * the new one.
     */
    private WorkbenchSheet noticeSheet;
    private JSONArray notices = new JSONArray();
    /**
     * False until a successful notice response arrives; showInbox() then offers a reload instead
     * of an empty list.
     */
    private boolean inboxLoaded;
    /**
     * Whether the home page lists every task or only the first three.
     */
    private boolean expanded;
    /**
     * Per-page scroll offsets that remember() captures and restoreScroll() applies; only homeY and
     * listY go into the saved Bundle.
     */
    private int homeY;
    private int detailY;
    private int listY;
    private int moreY;

    /**
     * Focusable in touch mode so draw() can call requestFocus() on this view and pull focus off a
     * search field that is being removed.
     */
    PmWorkbench(WorkbenchActivity host, FrameLayout heading, FrameLayout navigation) {
        super(host);
        this.host = host;
        this.heading = heading;
        this.navigation = navigation;
        setOrientation(VERTICAL);
        setBackgroundColor(BG);
        setFocusableInTouchMode(true);
    }

    /**
     * The label comes from the host for the current owner; an empty label hides the button.
     */
    void refreshDraft() {
        if (draft == null) {
            return;
        }
        String label = host.pmDraftLabel(owner);
        draft.setText(label);
        draft.setVisibility(label.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * Takes one of two paths. For a different user it resets everything, applies a Bundle saved
     * for that same user and draws. For the same user it keeps navigation and either refreshes the
     * list rows in place or redraws. defaultList only picks the start page, list or home, for a
     * new user.
     */
    void update(JSONObject payload, String user, Bundle saved, boolean defaultList) {
        if (!user.equals(owner)) {
            clearInbox();
            owner = user;
            page = defaultList ? "list" : "home";
            parent = "home";
            filter = "";
            query = "";
            stage = "";
            siteId = "";
            homeY = 0;
            listY = 0;
            expanded = false;
            // Saved state applies only when it was written for this same user, so one account's
            // position never leaks into another's.
            if (saved != null && user.equals(saved.getString("pmOwner"))) {
                page = saved.getString("pmPage", page);
                parent = saved.getString("pmParent", "home");
                siteId = saved.getString("pmSite", "");
                stage = saved.getString("pmStage", "");
                // The flag means the detail page was showing the site's live stage when saved, so
                // the stage is taken from the new payload: if the site moved from stage A to B
                // since then, the page reopens on B.
                if (saved.getBoolean("pmFollowStage")) {
                    JSONObject now = find("id", siteId, payload.optJSONArray("sites"));
                    if (now != null) stage = now.optString("stage");
                }
                filter = saved.getString("pmFilter", "");
                query = saved.getString("pmQuery", "");
                // getInt and getBoolean return 0 and false for missing keys, so a Bundle without
                // these keys starts at the top, collapsed.
                listY = saved.getInt("pmY");
                homeY = saved.getInt("pmHomeY");
                expanded = saved.getBoolean("pmExpanded");
            }
            data = payload;
            draw();
            return;
        }

        // Runs before data is replaced so the redraw below restores the current page's scroll
        // offset rather than an old one.
        remember();
        // Looked up in the old payload so the shown stage can be compared with the stage the site
        // had before this update.
        JSONObject current = find("id", siteId, items("sites"));
        data = payload;
        // A detail page still showing the site's own stage follows that site to its new stage.
        if ("detail".equals(page) && current != null && stage.equals(current.optString("stage"))) {
            JSONObject fresh = find("id", siteId, items("sites"));
            if (fresh != null) stage = fresh.optString("stage");
        }

        // On the list page only the rows are rebuilt, so the search field keeps its text, focus
        // and keyboard while the data refreshes.
        if ("list".equals(page) && rows != null) {
            fillRows();
            restoreScroll(listY);
            return;
        }
        draw();
    }

    /**
     * Writes the keys update() reads back; pmFollowStage is computed against the current data so a
     * restore can decide whether to track the site's stage.
     */
    void save(Bundle state) {
        remember();
        state.putString("pmOwner", owner);
        state.putString("pmPage", page);
        state.putString("pmParent", parent);
        state.putString("pmSite", siteId);
        state.putString("pmStage", stage);
        state.putString("pmFilter", filter);
        state.putString("pmQuery", query);
        JSONObject current = find("id", siteId, items("sites"));
        // True only when the site still exists and the detail page shows exactly its current
        // stage, not one picked from the menu.
        state.putBoolean("pmFollowStage", current != null && stage.equals(current.optString("stage")));
        state.putInt("pmY", listY);
        state.putInt("pmHomeY", homeY);
        state.putBoolean("pmExpanded", expanded);
    }

    /**
     * Copies the live scroll offset into the field for the current page; does nothing before the
     * first draw().
     */
    private void remember() {
        if (scroll == null) return;
        if ("home".equals(page)) homeY = scroll.getScrollY();
        if ("detail".equals(page)) detailY = scroll.getScrollY();
        if ("more".equals(page)) moreY = scroll.getScrollY();
        if ("list".equals(page)) listY = scroll.getScrollY();
    }

    /**
     * Scrolling is posted so it runs after the new content is laid out; an immediate scrollTo
     * would be clamped against the empty view. The local copy keeps the target fixed even if a
     * later draw() replaces scroll.
     */
    private void restoreScroll(int y) {
        ScrollView view = scroll;
        view.post(() -> view.scrollTo(0, y));
    }

    /**
     * Returns false on home so the host handles back itself. Detail returns to the page it was
     * opened from (home or list); list and more return to home.
     */
    boolean back() {
        if ("home".equals(page)) return false;
        remember();
        page = "detail".equals(page) ? parent : "home";
        draw();
        return true;
    }

    /**
     * Hides this view while a host panel shows and rebuilds the bars with the panel's title and a
     * back button; remember() first keeps the page's scroll for the return.
     */
    void showPanel(String key, String title) {
        remember();
        panel = key;
        panelTitle = title;
        child = false;
        setVisibility(GONE);
        chrome();
    }

    void setChild(boolean child) {
        this.child = child;
        chrome();
    }

    /**
     * An empty key or the current page only rebuilds the bars and draft label, so the body, scroll
     * and search text stay as they are; any other key navigates and redraws.
     */
    void showPage(String key) {
        panel = "";
        child = false;
        setVisibility(VISIBLE);
        if (key.isEmpty() || key.equals(page)) {
            chrome();
            refreshDraft();
            return;
        }
        go(key);
    }

    private void go(String next) {
        remember();
        page = next;
        draw();
    }

    /**
     * Hides the keyboard, which may be open from the list's search field. parent changes only when
     * coming from a non-detail page, so back still leads to home or list. The new site starts at
     * the top on its current stage, and the host is asked for a fresh dashboard.
     */
    private void openSite(JSONObject site) {
        InputMethodManager input = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(getWindowToken(), 0);
        if (!"detail".equals(page)) parent = page;
        detailY = 0;
        siteId = site.optString("id");
        stage = site.optString("stage");
        go("detail");
        host.syncDashboard(false);
    }

    /**
     * Linear scan returning the first object whose key equals value as a string; optString yields
     * "" for a missing key, so searching for "" matches such items. Returns null when nothing
     * matches; choices must not be null.
     */
    private JSONObject find(String key, String value, JSONArray choices) {
        for (int i = 0; i < choices.length(); i++) {
            JSONObject item = choices.optJSONObject(i);
            if (item != null && value.equals(item.optString(key))) return item;
        }
        return null;
    }

    /**
     * Converts density-independent units to pixels, rounding: at density 2.75, dp(48) is 132 and
     * dp(17) is 46.75, which rounds to 47.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout result = new LinearLayout(host);
        result.setOrientation(VERTICAL);
        return result;
    }

    private void pad(View view, int horizontal, int vertical) {
        view.setPadding(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical));
    }

    private GradientDrawable shape(int fill, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Ripple with the rounded shape as content and no mask; replaces the view's background and any
     * earlier click listener.
     */
    private void click(View view, int fill, int radius, Runnable action) {
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x16000000), shape(fill, radius), null));
        view.setFocusable(true);
        view.setOnClickListener(ignored -> action.run());
    }

    /**
     * strong chooses the bold font resource, otherwise the regular one; text is centred vertically
     * for single-line rows.
     */
    private TextView text(String value, int sp, int color, boolean strong) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTypeface(getResources().getFont(strong ? R.font.langzheng_bold : R.font.langzheng_regular));
        return view;
    }

    /**
     * Full-width, at least 48dp tall, with a white ripple background; the view is returned so
     * callers can change its label later.
     */
    private TextView action(LinearLayout parent, String label, int color, Runnable action) {
        TextView view = text(label, 16, color, true);
        pad(view, 14, 8);
        view.setMinHeight(dp(48));
        click(view, WHITE, 10, action);
        parent.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * Always appends the card to body, whatever page is drawing; an empty title omits the heading
     * line.
     */
    private LinearLayout group(String title) {
        LinearLayout result = column();
        result.setBackground(shape(WHITE, 14));
        pad(result, 12, 8);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        body.addView(result, params);
        if (!title.isEmpty()) {
            TextView label = text(title, 18, INK, true);
            pad(label, 4, 7);
            result.addView(label);
        }
        return result;
    }

    private void note(LinearLayout parent, String value) {
        TextView view = text(value, 15, MUTED, false);
        pad(view, 4, 6);
        parent.addView(view);
    }

    /**
     * mutate() gives this copy its own state so tinting it does not recolour other users of the
     * same drawable; bounds are set because setCompoundDrawables draws with the bounds it is
     * given.
     */
    private Drawable icon(int resource, int color, int dp) {
        Drawable drawable = host.getDrawable(resource).mutate();
        drawable.setTint(color);
        drawable.setBounds(0, 0, dp(dp), dp(dp));
        return drawable;
    }

    /**
     * Icons are hidden from accessibility because the row or tab text beside them carries the
     * meaning.
     */
    private ImageView symbol(int resource, int color, boolean badge) {
        ImageView image = new ImageView(host);
        image.setImageDrawable(icon(resource, color, 24));
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (badge) {
            // Rounded backdrop in a translucent shade of the icon color.
            image.setBackground(shape(0x16000000 | (color & 0x00ffffff), 11));
            pad(image, 8, 8);
        }
        return image;
    }

    private LinearLayout line() {
        LinearLayout result = new LinearLayout(host);
        result.setGravity(Gravity.CENTER_VERTICAL);
        return result;
    }

    /**
     * An icon of 0 drops the image and an empty subtitle drops the second line; the text column
     * takes all remaining width before the trailing arrow.
     */
    private void addRow(LinearLayout parent, String title, String subtitle, int icon, int iconColor, Runnable action) {
        LinearLayout row = line();
        row.setMinimumHeight(dp(58));
        pad(row, 4, 9);
        if (icon != 0) {
            ImageView image = symbol(icon, iconColor, true);
            row.addView(image, new LayoutParams(dp(38), dp(38)));
        }
        LinearLayout text = column();
        pad(text, 10, 0);
        text.addView(text(title, 16, INK, true));
        if (!subtitle.isEmpty()) text.addView(text(subtitle, 13, MUTED, false));
        row.addView(text, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView arrow = symbol(R.drawable.pm_right, 0xff968e87, false);
        row.addView(arrow, new LayoutParams(dp(17), dp(17)));
        click(row, WHITE, 10, action);
        parent.addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Returns the inbox to its not-loaded state, so the next showInbox() offers a reload and the
     * badge hides.
     */
    void clearInbox() {
        if (noticeSheet != null) noticeSheet.dismiss();
        noticeSheet = null;
        notices = new JSONArray();
        inboxLoaded = false;
        updateBadge();
    }

    /**
     * Collects ids of entries whose "read" flag is false or absent; every entry must be a JSON
     * object.
     */
    private JSONArray unreadIds() {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < notices.length(); i++) {
            JSONObject item = notices.optJSONObject(i);
            if (!item.optBoolean("read")) ids.put(item.optString("id"));
        }
        return ids;
    }

    /**
     * Counts above 99 show as "99+" (120 gives "99+"); zero hides the badge, and the bell's spoken
     * description includes the count.
     */
    private void updateBadge() {
        if (bell == null) return;
        int count = unreadIds().length();
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
        badge.setVisibility(count == 0 ? GONE : VISIBLE);
        bell.setContentDescription(count == 0 ? "消息中心" : "消息中心，" + count + " 条未读");
    }

    /**
     * A new bell is built on each chrome() call and the fields point at it, so updateBadge()
     * always updates the visible one.
     */
    private void addBell(LinearLayout parent) {
        bell = new FrameLayout(host);
        ImageView image = symbol(R.drawable.pm_bell, INK, false);
        bell.addView(image, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        badge = text("", 11, WHITE, true);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(dp(18));
        pad(badge, 4, 0);
        badge.setBackground(shape(RED, 10));
        bell.addView(badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(18), Gravity.TOP | Gravity.END));
        click(bell, WHITE, 24, this::showInbox);
        parent.addView(bell, new LayoutParams(dp(48), dp(48)));
        updateBadge();
    }

    /**
     * The listener clears the field only if it still points at this sheet, because a replaced
     * sheet's dismissal fires later and would otherwise forget the newer one.
     */
    private void showNotices(WorkbenchSheet sheet) {
        if (noticeSheet != null) noticeSheet.dismiss();
        noticeSheet = sheet;
        sheet.setOnDismissListener(ignored -> {
            if (noticeSheet == sheet) noticeSheet = null;
        });
        sheet.show();
    }

    /**
     * Site and stage joined with a dot, for example "X · Y"; with an empty stage only the site is
     * returned.
     */
    private String noticePlace(JSONObject item) {
        String site = item.optString("site");
        String itemStage = item.optString("stage");
        return itemStage.isEmpty() ? site : site + " · " + itemStage;
    }

    /**
     * Shows a reload prompt before the first load, an empty message when there are none, or one
     * row per notice. ids are captured now, so "mark all read" acknowledges only what was unread
     * when the sheet opened.
     */
    private void showInbox() {
        WorkbenchSheet sheet = new WorkbenchSheet(host, "消息中心");
        if (!inboxLoaded) {
            sheet.message("暂未获取到消息，请检查网络后重试。");
            sheet.action("重新加载", true, () -> host.syncDashboard(true));
        } else if (notices.length() == 0) {
            sheet.message("暂无工地消息");
        } else {
            LinearLayout list = column();
            for (int i = 0; i < notices.length(); i++) {
                JSONObject item = notices.optJSONObject(i);
                boolean read = item.optBoolean("read");
                String place = noticePlace(item);
                addRow(list, item.optString("title"),
                        (place.isEmpty() ? "" : place + "\n") + item.optString("at"),
                        read ? R.drawable.pm_check : R.drawable.pm_bell,
                        read ? MUTED : RED,
                        () -> showNotice(item, false));
            }
            sheet.addContent(list);
        }
        sheet.cancelButton("关闭");
        JSONArray ids = unreadIds();
        if (ids.length() > 0) sheet.action("全部已读", true, () -> host.acknowledgeNotices(ids, ""));
        showNotices(sheet);
    }

    /**
     * unread is true for pop-ups, which offer "later", and false when opened from the inbox, which
     * offers a way back to the list. The primary action passes this id to the host twice: once in
     * the array to mark and once as the second argument.
     */
    private void showNotice(JSONObject item, boolean unread) {
        WorkbenchSheet sheet = new WorkbenchSheet(host, item.optString("title"));
        String place = noticePlace(item);
        if (!place.isEmpty()) sheet.addContent(text(place, 16, INK, true));
        if (!item.optString("text").isEmpty()) {
            sheet.message(item.optString("text"));
        }
        sheet.addContent(text(item.optString("at"), 13, MUTED, false));
        if (unread) sheet.cancelButton("稍后查看");
        else sheet.action("返回列表", false, this::showInbox);
        // The button label follows the notice type; unknown types fall back to the site action.
        String label = switch (item.optString("type")) {
            case "orders" -> "查看报料";
            case "measure" -> "填写尺寸";
            case "sheet" -> "查看选材单";
            case "report" -> "查看日报";
            case "duty" -> "知道了";
            case "fees" -> "查看费用";
            default -> "查看工地";
        };
        String id = item.optString("id");
        sheet.action(label, true, () -> host.acknowledgeNotices(new JSONArray().put(id), id));
        showNotices(sheet);
    }

    /**
     * Looks the id up in the current notices and toasts when it is gone. orders and fees open a
     * host task, measure, sheet and report open a document, duty does nothing, and any other type
     * opens the site or asks for a fresh dashboard when the site is missing.
     */
    private void openNotice(String id) {
        JSONObject item = find("id", id, notices);
        if (item == null) {
            Toast.makeText(host, "该消息已失效", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (item.optString("type")) {
            case "orders", "fees" -> host.pmTask(item.optString("siteId"),
                    item.optString("stage"), item.optString("type"));
            case "measure", "sheet", "report" -> host.openNoticeDocument(item);
            case "duty" -> {
            }
            default -> {
                JSONObject site = find("id", item.optString("siteId"), items("sites"));
                if (site != null) openSite(site);
                else host.syncDashboard(true);
            }
        }
    }

    /**
     * A failed response clears the inbox only when access is denied and toasts when a marking
     * request failed. A response for another owner clears the inbox. Otherwise the list is
     * replaced, and either the notice named by openId opens or new unread messages pop up.
     */
    void receiveNotices(JSONObject result) {
        if (!result.optBoolean("ok")) {
            if (result.optBoolean("denied")) clearInbox();
            if (result.optBoolean("marking")) {
                Toast.makeText(host, "消息状态未更新，请稍后重试", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (!owner.equals(result.optString("owner"))) {
            clearInbox();
            return;
        }
        JSONArray incoming = result.optJSONArray("messages");
        if (incoming == null) return;
        Set<String> ids = new HashSet<>();
        // Ids of the incoming list, used both to detect removed messages and to prune the seen
        // set.
        for (int i = 0; i < incoming.length(); i++) ids.add(incoming.optJSONObject(i).optString("id"));
        if (noticeSheet != null) {
            // Close the open sheet when a message it may show is no longer on the server.
            boolean changed = false;
            for (int i = 0; i < notices.length(); i++) {
                if (!ids.contains(notices.optJSONObject(i).optString("id"))) {
                    changed = true;
                    break;
                }
            }
            if (changed) noticeSheet.dismiss();
        }
        // The open sheet is closed before notices is replaced, so it never acts on entries that
        // are gone.
        inboxLoaded = true;
        notices = incoming;
        updateBadge();
        String openId = result.optString("openId");
        if (!openId.isEmpty()) {
            // The named notice opens only while this view is on screen and the activity is not
            // closing.
            if (isShown() && !host.isFinishing()) openNotice(openId);
            return;
        }
        // Pop-ups wait until the host allows them, the view is shown and no text field has focus,
        // so typing is never interrupted.
        if (host.canShowNotices() && isShown() && !(host.getCurrentFocus() instanceof EditText)) {
            SharedPreferences preferences = host.getSharedPreferences("pm-alerts", Context.MODE_PRIVATE);
            // Copied because the set returned by getStringSet must not be modified; ids are stored
            // per owner.
            Set<String> seen = new HashSet<>(preferences.getStringSet(owner, new HashSet<>()));
            // Drop IDs no longer listed; only unread messages not yet surfaced pop up.
            seen.retainAll(ids);
            JSONArray fresh = new JSONArray();
            for (int i = 0; i < notices.length(); i++) {
                JSONObject item = notices.optJSONObject(i);
                // add() returns false for an id already surfaced, so each unread message pops up
                // once per owner.
                if (!item.optBoolean("read") && seen.add(item.optString("id"))) {
                    fresh.put(item);
                }
            }
            if (fresh.length() == 0) return;
            // One new message opens its full sheet; several open a summary of the first three and
            // point to the inbox.
            if (fresh.length() == 1) {
                showNotice(fresh.optJSONObject(0), true);
            } else {
                WorkbenchSheet sheet = new WorkbenchSheet(host, "收到 " + fresh.length() + " 条工地消息");
                for (int i = 0; i < Math.min(3, fresh.length()); i++) {
                    JSONObject item = fresh.optJSONObject(i);
                    sheet.addContent(text(item.optString("title"), 16, INK, true));
                    sheet.addContent(text(noticePlace(item) + "  " + item.optString("at"), 13, MUTED, false));
                }
                sheet.cancelButton("稍后查看");
                sheet.action("查看消息", true, this::showInbox);
                showNotices(sheet);
            }
            preferences.edit().putStringSet(owner, seen).apply();
        }
    }

    /**
     * Rebuilds both bars from panel, page and child. A back button appears on any panel or
     * non-home page, and the user name appears only on home. The bell appears on every main tab.
     * The active tab maps the orders panel to "orders" and the detail page to "list"; for example
     * page "detail" with no panel highlights the sites tab.
     */
    private void chrome() {
        boolean mainTab = panel.isEmpty();
        LinearLayout top = line();
        pad(top, 12, 2);
        top.setBackgroundColor(WHITE);
        if (!mainTab || !"home".equals(page)) {
            TextView back = text("返回", 15, RED, true);
            back.setCompoundDrawables(icon(R.drawable.pm_back, RED, 20), null, null, null);
            back.setCompoundDrawablePadding(dp(4));
            pad(back, 4, 4);
            back.setMinHeight(dp(48));
            click(back, WHITE, 8, host::onBackPressed);
            top.addView(back);
        }
        String title = mainTab ? switch (page) {
            case "home" -> "项目经理工作台";
            case "list" -> "我的工地";
            case "more" -> "更多";
            default -> "工地详情";
        } : (child ? "工地详情" : panelTitle);
        TextView caption = text(title, 20, INK, true);
        pad(caption, 6, 4);
        caption.setMinHeight(dp(52));
        top.addView(caption, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (mainTab && "home".equals(page)) {
            // Requires data to hold a "user" object; this runs only on the home main tab.
            TextView user = text(data.optJSONObject("user").optString("name"), 14,
                    MUTED, false);
            user.setCompoundDrawables(icon(R.drawable.pm_user, MUTED, 17), null, null, null);
            user.setCompoundDrawablePadding(dp(4));
            user.setMaxWidth(dp(110));
            top.addView(user);
        }
        if (mainTab) addBell(top);
        heading.removeAllViews();
        heading.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout bottom = line();
        bottom.setBackgroundColor(WHITE);
        pad(bottom, 6, 3);
        String active = "pmOrders".equals(panel) ? "orders" : "detail".equals(page) ? "list" : page;
        tab(bottom, "首页", R.drawable.pm_home, "home", active);
        tab(bottom, "工地", R.drawable.pm_sites, "list", active);
        // The check-in tab takes a wider share of the bar.
        tab(bottom, "工地打卡", R.drawable.pm_scan, "checkin", active);
        tab(bottom, "报料", R.drawable.pm_box, "orders", active);
        tab(bottom, "更多", R.drawable.pm_more, "more", active);
        navigation.removeAllViews();
        navigation.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Selected tabs use the accent colour, bold text and a tinted ripple; a click hands the key to
     * the host, which decides how to navigate.
     */
    private void tab(LinearLayout parent, String label, int icon, String key, String active) {
        boolean selected = key.equals(active);
        int color = selected ? RED : MUTED;
        TextView view = text(label, 13, color, selected);
        view.setGravity(Gravity.CENTER);
        view.setSelected(selected);
        view.setMinHeight(dp(54));
        view.setCompoundDrawables(null, icon(icon, color, 23), null, null);
        view.setCompoundDrawablePadding(dp(2));
        click(view, selected ? 0xfffcebed : WHITE, 12, () -> host.pmTab(key));
        LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                "checkin".equals(key) ? 1.25f : 1);
        parent.addView(view, params);
    }

    /**
     * Rebuilds the body for the current page. A detail page whose site has left the payload falls
     * back to list. The bars are redrawn only when no panel is showing, so a panel's header is not
     * overwritten.
     */
    private void draw() {
        JSONObject site = find("id", siteId, items("sites"));
        if ("detail".equals(page) && site == null) page = "list";
        removeAllViews();
        // The old views are about to be dropped, so these references are cleared to stop
        // fillRows() and refreshDraft() reaching them.
        rows = null;
        draft = null;
        if (panel.isEmpty()) {
            requestFocus();
            chrome();
        }
        scroll = new ScrollView(host);
        scroll.setFillViewport(true);
        addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        body = column();
        pad(body, 14, 8);
        scroll.addView(body);
        switch (page) {
            case "list" -> {
                list();
                restoreScroll(listY);
            }
            case "detail" -> {
                detail(site);
                restoreScroll(detailY);
            }
            case "more" -> {
                more();
                restoreScroll(moreY);
            }
            default -> {
                home();
                restoreScroll(homeY);
            }
        }
    }

    /**
     * optJSONArray returns null for a missing key, and callers use the result directly, so the
     * payload must carry "sites", "tasks" and "stages".
     */
    private JSONArray items(String key) {
        return data.optJSONArray(key);
    }

    /**
     * An empty scopedSite gives the general check-in banner on home; the detail page passes its
     * site so the host checks in against it.
     */
    private void checkin(LinearLayout parent, String scopedSite, String scopedName) {
        LinearLayout hero = line();
        pad(hero, 14, 15);
        ImageView camera = symbol(R.drawable.pm_scan, WHITE, false);
        hero.addView(camera, new LayoutParams(dp(32), dp(32)));
        LinearLayout text = column();
        pad(text, 10, 0);
        text.addView(text("工地打卡", 19, WHITE, true));
        text.addView(text(scopedSite.isEmpty() ? "现场扫码 · 拍照写日报" : "扫码核对当前工地", 13, 0xffffefed, false));
        hero.addView(text, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView button = text("去打卡", 14, RED, true);
        pad(button, 12, 8);
        button.setBackground(shape(WHITE, 18));
        hero.addView(button);
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xffb9192d, 0xffdb3038});
        fill.setCornerRadius(dp(14));
        hero.setBackground(new RippleDrawable(ColorStateList.valueOf(0x26000000), fill, null));
        hero.setOnClickListener(ignored -> host.pmField(scopedSite, scopedName));
        parent.addView(hero, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Tasks are matched to sites by the task's "id"; tasks without a matching site are skipped, so
     * the heading count can exceed the rows shown. With 5 tasks collapsed, 3 are shown plus a
     * toggle that keeps the scroll and redraws expanded.
     */
    private void home() {
        checkin(body, "", "");
        draft = action(body, "", RED, () -> host.pmField("", ""));
        refreshDraft();

        JSONArray current = items("tasks");
        LinearLayout tasks = group("待我处理 · " + current.length());
        if (current.length() == 0) note(tasks, "目前没有待办事项");
        int shown = expanded ? current.length() : Math.min(3, current.length());
        for (int i = 0; i < shown; i++) {
            JSONObject task = current.optJSONObject(i);
            JSONObject site = find("id", task.optString("id"), items("sites"));
            if (site == null) continue;
            addRow(tasks, task.optString("title"), site.optString("name") + " · " +
                            task.optString("stage"), R.drawable.pm_clock, AMBER,
                    () -> host.pmTask(site.optString("id"), task.optString("stage"),
                            task.optString("section")));
        }
        if (current.length() > 3) {
            action(tasks, expanded ? "收起待办" : "查看全部待办", RED, () -> {
                remember();
                expanded = !expanded;
                draw();
            });
        }

        JSONArray sites = items("sites");
        LinearLayout own = group("我的工地");
        // Only the first three sites are shown here; the button below opens the full list.
        for (int i = 0; i < Math.min(3, sites.length()); i++) siteRow(own, sites.optJSONObject(i));
        if (sites.length() == 0) note(own, "暂无分派的工地");
        action(own, "查看全部 " + sites.length() + " 个工地", RED, () -> go("list"));

        LinearLayout shortcuts = group("");
        addRow(shortcuts, "等候回复与近期施工日报", "", R.drawable.pm_report, BLUE, () -> host.pmPane("follow"));
    }

    /**
     * Each tile takes an equal share of its row, so a row of two splits the width in half.
     */
    private void workTile(LinearLayout row, String label, int icon, int color, String target) {
        LinearLayout cell = line();
        pad(cell, 5, 10);
        ImageView image = symbol(icon, color, true);
        cell.addView(image, new LayoutParams(dp(40), dp(40)));
        TextView name = text(label, 15, INK, true);
        name.setPadding(dp(8), 0, 0, 0);
        cell.addView(name, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        click(cell, WHITE, 10, () -> host.pmPane(target));
        row.addView(cell, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Two rows of two tiles each open a host pane by key, followed by inbox, account and update
     * rows.
     */
    private void more() {
        LinearLayout work = group("工地业务");
        LinearLayout row1 = line();
        LinearLayout row2 = line();
        work.addView(row1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        work.addView(row2, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        workTile(row1, "工人费用", R.drawable.pm_fees, AMBER, "pmWork");
        workTile(row1, "验收试压", R.drawable.pm_check, GREEN, "pmChecks");
        workTile(row2, "退货申请", R.drawable.pm_return, BLUE, "pmReturns");
        workTile(row2, "施工排期", R.drawable.pm_calendar, PURPLE, "stageplan");
        addRow(work, "等候回复与近期施工日报", "", R.drawable.pm_report, RED,
                () -> host.pmPane("follow"));
        LinearLayout account = group("工作台");
        addRow(account, "消息中心", "", R.drawable.pm_bell, RED, this::showInbox);
        addRow(account, "账号与安全", "修改密码、退出登录", R.drawable.pm_user, BLUE,
                () -> host.pmPane("account"));
        addRow(account, "检查更新", "", R.drawable.pm_update, GREEN, host::checkPmUpdate);
    }

    /**
     * A positive overdue count adds a red line and turns the stage badge red: 4 shows a four-day
     * overdue line; zero or missing keeps the badge green.
     */
    private void siteRow(LinearLayout parent, JSONObject site) {
        LinearLayout row = line();
        pad(row, 4, 9);
        row.setMinimumHeight(dp(60));
        row.addView(symbol(R.drawable.pm_sites, BLUE, true), new LayoutParams(dp(36), dp(36)));
        LinearLayout text = column();
        pad(text, 9, 0);
        text.addView(text(site.optString("name"), 16, INK, true));
        int overdue = site.optInt("overdue");
        if (overdue > 0) text.addView(text("已超期 " + overdue + " 天", 13, RED, false));
        row.addView(text, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView badge = text(site.optString("stage"), 13, overdue > 0 ? RED : GREEN, true);
        badge.setBackground(shape(overdue > 0 ? 0xffffeeee : 0xffe7f6ef, 8));
        pad(badge, 7, 4);
        row.addView(badge);
        row.addView(symbol(R.drawable.pm_right, 0xff968e87, false), new LayoutParams(dp(17), dp(17)));
        click(row, WHITE, 8, () -> openSite(site));
        parent.addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The search field starts with the saved query and the filter button shows the saved stage.
     * The listener is added after setText, so restoring the text does not fire it. Each edit
     * refilters the rows and scrolls to the top.
     */
    private void list() {
        EditText search = new EditText(host);
        search.setSingleLine(true);
        search.setTextSize(16);
        search.setHint("搜索小区或楼栋");
        search.setText(query);
        search.setCompoundDrawables(icon(R.drawable.pm_search, MUTED, 20), null, null, null);
        search.setCompoundDrawablePadding(dp(8));
        pad(search, 14, 8);
        search.setMinHeight(dp(48));
        search.setBackground(shape(WHITE, 10));
        body.addView(search);
        filterButton = action(body, (filter.isEmpty() ? "全部阶段" : filter) + " ▾", RED,
                () -> chooseStage(true));
        rows = group("");
        fillRows();
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                query = value.toString();
                fillRows();
                scroll.scrollTo(0, 0);
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
    }

    /**
     * Keeps a site when the filter is empty or equals its stage exactly, and its name contains the
     * trimmed query; an empty query matches every name. If nothing is kept, a single note row is
     * added.
     */
    private void fillRows() {
        rows.removeAllViews();
        JSONArray sites = items("sites");
        for (int i = 0; i < sites.length(); i++) {
            JSONObject site = sites.optJSONObject(i);
            if ((!filter.isEmpty() && !filter.equals(site.optString("stage"))) ||
                    !site.optString("name").contains(query.trim())) {
                continue;
            }
            siteRow(rows, site);
        }
        if (rows.getChildCount() == 0) note(rows, "没有符合条件的工地");
    }

    /**
     * withAll builds the list filter menu, whose first entry maps to an empty filter and refills
     * the rows. Without it the menu switches the detail page's stage and redraws. The menu anchors
     * to filterButton, the button drawn last.
     */
    private void chooseStage(boolean withAll) {
        JSONArray stages = items("stages");
        String[] labels = new String[stages.length() + (withAll ? 1 : 0)];
        if (withAll) labels[0] = "全部阶段";
        for (int i = 0; i < stages.length(); i++) {
            labels[i + (withAll ? 1 : 0)] = stages.optJSONObject(i).optString("name");
        }
        PopupMenu menu = new PopupMenu(host, filterButton);
        for (String label : labels) menu.getMenu().add(label);
        menu.setOnMenuItemClickListener(item -> {
            String title = item.getTitle().toString();
            if (withAll) {
                filter = "全部阶段".equals(title) ? "" : title;
                filterButton.setText(title + " ▾");
                fillRows();
                scroll.scrollTo(0, 0);
            } else {
                stage = title;
                draw();
            }
            return true;
        });
        menu.show();
    }

    /**
     * A JSON null or missing key gives a dash; otherwise the unit is appended, for example 12 with
     * " 天" gives "12 天".
     */
    private String value(JSONObject source, String key, String unit) {
        String core = source.isNull(key) ? "" : source.optString(key);
        return core.isEmpty() ? "—" : core + unit;
    }

    /**
     * draw() guarantees site is not null here. Durations use the workday or day unit chosen by the
     * site's flag. If the selected stage is not in "stages", drawing stops after the stage button,
     * leaving no tips or stage actions.
     */
    private void detail(JSONObject site) {
        LinearLayout overview = group(site.optString("name"));
        note(overview, "当前阶段　" + site.optString("stage"));
        String unit = site.optBoolean("workdays") ? " 个工作日" : " 天";
        note(overview, "本阶段 " + value(site, "elapsed", unit) + "　计划 " +
                value(site, "plan", unit));
        note(overview, "设计师　" + value(site, "designer", "") +
                "　 客户经理　" + value(site, "cm", ""));
        note(overview, "房屋面积　" + value(site, "area", " ㎡") +
                "　 开工　" + value(site, "start", ""));
        note(overview, "已施工　" + value(site, "days", " 天"));
        checkin(overview, siteId, site.optString("name"));

        LinearLayout current = group("施工阶段");
        filterButton = action(current, stage + " ▾", RED, () -> chooseStage(false));
        // Stages are matched by name against stage, which may be the site's current stage or one
        // picked from the menu.
        JSONObject selected = find("name", stage, items("stages"));
        if (selected == null) return;
        JSONArray tips = selected.optJSONArray("tips");
        for (int i = 0; i < tips.length(); i++) note(current, tips.optString(i));
        if ("水电".equals(stage)) note(current, "水电 VR 与管道试压、京东监理验收可在本阶段申请。");

        LinearLayout stageActions = group("阶段事项");
        addRow(stageActions, "材料品牌", "", R.drawable.pm_palette, PURPLE,
                () -> host.pmTask(siteId, stage, "brands"));
        // The materials row appears only for stages whose entry sets "orders"; the other rows
        // always appear.
        if (selected.optBoolean("orders")) addRow(stageActions, "材料提报", "", R.drawable.pm_box, BLUE,
                () -> host.pmTask(siteId, stage, "orders"));
        addRow(stageActions, "费用提报", "", R.drawable.pm_fees, AMBER,
                () -> host.pmTask(siteId, stage, "fees"));
        addRow(stageActions, "现场记录", "", R.drawable.pm_camera, GREEN,
                () -> host.pmTask(siteId, stage, "records"));
        // The last row's label changes for one stage, but it always opens the same "detail" task.
        addRow(stageActions, "水电".equals(stage) ? "试压、监理申请与阶段管理" : "阶段进度与工地管理", "",
                R.drawable.pm_calendar, RED,
                () -> host.pmTask(siteId, stage, "detail"));
    }
}
