/*
 * Builds a bottom-anchored dialog with rounded top corners. Its scrolling body starts with a title
 * heading, and a row of equal-width buttons sits below it. Callers add text through message or
 * views through addContent, and add buttons through button, action or cancelButton before showing
 * it. The window copies the owner's FLAG_SECURE, dims what is behind it and keeps the keyboard
 * hidden until asked for.
 */
package com.briretra.oa.workbench;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class WorkbenchSheet extends Dialog {
    private final int full = LinearLayout.LayoutParams.MATCH_PARENT, wrap = LinearLayout.LayoutParams.WRAP_CONTENT;
    private final LinearLayout body;
    private final LinearLayout actions;

    WorkbenchSheet(Activity owner, String title) {
        super(owner, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        setOwnerActivity(owner);
        setTitle(title);
        // An outside tap cancels the dialog, which also dismisses it, so any dismiss listener
        // runs.
        setCanceledOnTouchOutside(true);

        LinearLayout panel = column();
        panel.setPadding(dp(20), dp(20), dp(20), dp(16));
        panel.setFocusableInTouchMode(true);
        GradientDrawable background = shape(Color.WHITE, 0);
        float top = dp(20);
        // The array holds x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners, so only the top two are rounded.
        background.setCornerRadii(new float[]{top, top, top, top, 0, 0, 0, 0});
        panel.setBackground(background);

        ScrollView scroller = new ScrollView(getContext());
        body = column();
        scroller.addView(body);
        // A weight of 1 lets the scroller shrink when the body is tall, keeping the button row on
        // screen.
        panel.addView(scroller, new LinearLayout.LayoutParams(full, wrap, 1f));

        TextView heading = new TextView(getContext());
        heading.setText(title);
        heading.setTextColor(0xff2d2826);
        heading.setTextSize(20);
        heading.setTypeface(getContext().getResources().getFont(R.font.langzheng_bold));
        body.addView(heading);

        actions = new LinearLayout(getContext());
        panel.addView(actions, full, wrap);
        setContentView(panel);
        // Giving the focusable panel the focus keeps an added EditText from taking focus and
        // opening the keyboard when the sheet appears.
        panel.requestFocus();

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        window.setLayout(full, wrap);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The sheet has its own window, so the owner's screenshot protection must be copied or the
        // dialog's content could be captured.
        if ((owner.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        window.setDimAmount(0.44f);
        // ADJUST_RESIZE lets the window shrink above the keyboard once the user opens it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private int dp(float value) {
        // Converts dp to pixels, rounding to the nearest pixel; for example, 20 dp at density 2.75
        // gives 55 px.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private GradientDrawable shape(int color, int corner) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(corner));
        return drawable;
    }

    void addContent(View child) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(full, wrap);
        layout.topMargin = dp(8);
        body.addView(child, layout);
    }

    void message(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(0xff655d59);
        label.setTextSize(16);
        addContent(label);
    }

    Button button(String text, boolean strong, View.OnClickListener click) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTextColor(strong ? Color.WHITE : 0xff39312d);
        button.setTypeface(getContext().getResources().getFont(R.font.langzheng_bold));
        button.setStateListAnimator(null);
        button.setMinimumWidth(0);
        button.setPadding(dp(6), dp(8), dp(6), dp(8));
        button.setMinHeight(dp(48));
        int tint = strong ? 0xffb2192a : 0xfff3f1ef;
        // The ripple is a translucent black over a fill with 10 dp corners; with no mask, the
        // ripple is clipped to that rounded fill.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22000000), shape(tint, 10), null));

        // Zero width with weight 1 splits the row equally, and every button after the first gets
        // an 8 dp start gap.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, wrap, 1f);
        if (actions.getChildCount() > 0) layout.setMarginStart(dp(8));
        layout.topMargin = dp(18);
        actions.addView(button, layout);
        button.setOnClickListener(click);
        return button;
    }

    /**
     * The sheet is dismissed before the handler runs, so a null handler still closes it.
     */
    void action(String text, boolean strong, Runnable handler) {
        button(text, strong, clicked -> {
            dismiss();
            if (handler != null) handler.run();
        });
    }

    /**
     * cancel() runs any cancel listener and then dismisses, so the dismiss listener runs too.
     */
    void cancelButton(String text) {
        button(text, false, clicked -> cancel());
    }
}
