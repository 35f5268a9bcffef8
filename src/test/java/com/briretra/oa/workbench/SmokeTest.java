package com.briretra.oa.workbench;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void launcherLoadsHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.briretra.oa.workbench", "com.briretra.oa.workbench.WorkbenchActivity");
        ActivityController<WorkbenchActivity> c = Robolectric.buildActivity(WorkbenchActivity.class, intent).setup();
        WorkbenchActivity a = c.get();
        WebView web = find((ViewGroup) a.getWindow().getDecorView());
        assertEquals("https://oa.workbench.example/", shadowOf(web).getLastLoadedUrl());
        assertEquals("res/font/langzheng_bold.ttf", a.getResources().getString(R.font.langzheng_bold).replaceAll(".*(res/font)", "$1"));
    }
    static WebView find(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof WebView) return (WebView) g.getChildAt(i);
            if (g.getChildAt(i) instanceof ViewGroup) { WebView w = find((ViewGroup) g.getChildAt(i)); if (w != null) return w; }
        }
        return null;
    }
}
