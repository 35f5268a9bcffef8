package com.briretra.oa.workbench;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.XmlResourceParser;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 2: navigation stays on the office origin, bundled fonts; job 3: role and static shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class WorkbenchLinksTest {
    private static final String FONTS = Page.HOME + "fonts/JINGDONGLangZhengTi2-";

    @Test public void officeLinksStayOtherLinksLeaveAndFontsComeFromTheApp() throws Exception {
        WorkbenchActivity activity = Page.launch(null).get();
        WebView web = Page.web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        assertFalse(client.shouldOverrideUrlLoading(web, Page.request(Page.HOME + "index.html?pane=sites", true, true)));
        assertTrue(client.shouldOverrideUrlLoading(web, Page.request("https://maps.example/a", true, true)));
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://maps.example/a", browser.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, Page.request("tel:10086", true, true)));
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:10086", dial.getAction() + " " + dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, Page.request("https://maps.example/a", true, false)));
        assertNull(shadow.getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, Page.request(Page.HOME + "checkin.html?standalone=1", true, false)));
        assertEquals(FieldActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        WebResourceResponse font = client.shouldInterceptRequest(web, Page.request(FONTS + "Regular.woff2", false, false));
        assertArrayEquals(activity.getResources().openRawResource(R.font.langzheng_regular).readAllBytes(),
                font.getData().readAllBytes());
        assertNull(client.shouldInterceptRequest(web, Page.request(FONTS + "Regular.woff2", true, false)));
        assertNull(client.shouldInterceptRequest(web, Page.request("https://cdn.example/fonts/JINGDONGLangZhengTi2-Regular.woff2", false, false)));
    }

    @Test public void theOfficeOriginIsExactAndOnlyKnownFontPathsAreServed() throws Exception {
        WorkbenchActivity activity = Page.launch(null).get();
        WebView web = Page.web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        // Stays: default port written out, any case; a submitted report; a check-in in a frame.
        for (String url : new String[]{"HTTPS://OA.Workbench.Example:443/x", Page.HOME + "checkin.html?submittedReport=7&standalone=1"})
            assertFalse(url, client.shouldOverrideUrlLoading(web, Page.request(url, true, true)));
        assertFalse(client.shouldOverrideUrlLoading(web, Page.request(Page.HOME + "checkin.html", false, true)));
        // Look-alikes of the office origin are foreign: tapped https ones go to the browser.
        for (String url : new String[]{"https://oa.workbench.example:8443/", "https://u@oa.workbench.example/", "https://oa.workbench.example.evil/"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, Page.request(url, true, true)));
            assertEquals(url, shadow.getNextStartedActivity().getDataString());
        }
        // Other schemes and tapped links inside frames are dropped.
        for (String url : new String[]{"http://oa.workbench.example/", "intent://x#Intent;end", "mailto:a@b.example"})
            assertTrue(url, client.shouldOverrideUrlLoading(web, Page.request(url, true, true)));
        assertTrue(client.shouldOverrideUrlLoading(web, Page.request("https://maps.example/", false, true)));
        assertNull(shadow.getNextStartedActivity());

        assertArrayEquals(activity.getResources().openRawResource(R.font.langzheng_bold).readAllBytes(),
                client.shouldInterceptRequest(web, Page.request(FONTS + "Bold.woff2", false, false)).getData().readAllBytes());
        assertNull(client.shouldInterceptRequest(web, Page.request(FONTS + "Light.woff2", false, false)));
        assertNull(client.shouldInterceptRequest(web, Page.request("https://oa.workbench.example:8443/fonts/JINGDONGLangZhengTi2-Bold.woff2", false, false)));
    }

    @Test public void theReportedRoleGetsItsShortcutsAndEachOpensItsPage() {
        WorkbenchActivity activity = Page.launch(null).get();
        WebView web = Page.web(activity);
        ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
        List<String> log = new ArrayList<>();
        assertTrue(Page.prompt(web, "jd-role-shortcuts", "pm", log));
        assertEquals(List.of("ok:ok"), log);
        assertEquals("{wb-checkin=https://oa.workbench.example/ +FieldActivity, wb-orders=https://oa.workbench.example/, "
                + "wb-sites=https://oa.workbench.example/?pane=sites}", started(manager));
        Page.prompt(web, "jd-role-shortcuts", "designer", log);
        assertEquals("{wb-inspection=https://oa.workbench.example/inspection.html, "
                + "wb-sites=https://oa.workbench.example/?pane=sites}", started(manager));
        Page.prompt(web, "jd-role-shortcuts", "boss", log);
        assertEquals(0, manager.getDynamicShortcuts().size());
    }

    @Test public void aRepeatedRoleIsNotRepublishedAndStaticShortcutsMatchTheManifest() throws Exception {
        WorkbenchActivity activity = Page.launch(null).get();
        WebView web = Page.web(activity);
        ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
        List<String> log = new ArrayList<>();
        Page.prompt(web, "jd-role-shortcuts", "pm", log);
        List<String> dynamic = new ArrayList<>();
        for (ShortcutInfo shortcut : manager.getDynamicShortcuts())
            dynamic.add(shortcut.getIntent().getAction() + " " + shortcut.getIntent().getComponent().flattenToString() + " " + shortcut.getShortLabel());
        manager.removeAllDynamicShortcuts();
        Page.prompt(web, "jd-role-shortcuts", "pm", log);
        assertEquals(0, manager.getDynamicShortcuts().size());

        String android = "http://schemas.android.com/apk/res/android";
        List<String> statics = new ArrayList<>();
        XmlResourceParser xml = activity.getResources().getXml(R.xml.shortcuts);
        String label = null;
        for (int event; (event = xml.next()) != XmlResourceParser.END_DOCUMENT; ) {
            if (event != XmlResourceParser.START_TAG) continue;
            if ("shortcut".equals(xml.getName())) label = activity.getString(xml.getAttributeResourceValue(android, "shortcutShortLabel", 0));
            if ("intent".equals(xml.getName())) statics.add(xml.getAttributeValue(android, "action") + " "
                    + xml.getAttributeValue(android, "targetPackage") + "/" + xml.getAttributeValue(android, "targetClass") + " " + label);
        }
        String target = " com.briretra.oa.workbench/com.briretra.oa.workbench.WorkbenchActivity ";
        assertEquals(List.of("com.briretra.oa.workbench.sites" + target + activity.getString(R.string.sites),
                "com.briretra.oa.workbench.checkin" + target + activity.getString(R.string.checkin),
                "com.briretra.oa.workbench.orders" + target + activity.getString(R.string.orders)), statics);
        dynamic.sort(null);
        statics.sort(null);
        assertEquals(statics, dynamic);

        PackageManager packages = activity.getPackageManager();
        Intent launcher = packages.getLaunchIntentForPackage(activity.getPackageName());
        ActivityInfo info = packages.getActivityInfo(launcher.getComponent(), PackageManager.GET_META_DATA);
        assertEquals(WorkbenchActivity.class.getName(), info.name);
        assertEquals(R.xml.shortcuts, info.metaData.getInt("android.app.shortcuts"));
    }

    /** Starts each dynamic shortcut's intent: its id, the page it loads and what it opens on top. */
    private static String started(ShortcutManager manager) {
        Map<String, String> pages = new TreeMap<>();
        for (ShortcutInfo shortcut : manager.getDynamicShortcuts()) {
            WorkbenchActivity activity = Robolectric.buildActivity(WorkbenchActivity.class, shortcut.getIntent()).setup().get();
            Intent next = shadowOf(activity).getNextStartedActivity();
            pages.put(shortcut.getId(), shadowOf(Page.web(activity)).getLastLoadedUrl()
                    + (next == null ? "" : " +" + next.getComponent().getShortClassName().substring(1)));
        }
        return pages.toString();
    }
}
