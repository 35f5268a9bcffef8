/*
 * Drives the activity's real WebViewClient and chrome client through Robolectric and checks what
 * they do. URLs go through shouldOverrideUrlLoading to see which stay in the WebView, which start
 * another activity and which start nothing. Font URLs go through shouldInterceptRequest to compare
 * the answers with the bundled raw fonts. Role prompts set the dynamic shortcuts, and each one is
 * launched to see the page it loads. Those shortcuts are then checked against the static shortcuts
 * XML and the launcher activity's metadata.
 */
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

/** Navigation stays on the office origin, bundled fonts; role and static shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class WorkbenchLinksTest {
    /**
     * Tests append a weight and extension to this prefix, as in Regular.woff2 or Bold.woff2.
     */
    private static final String FONTS = Page.HOME + "fonts/JINGDONGLangZhengTi2-";
    /**
     * JUnit makes a new instance for each test, so each test gets its own launched activity and
     * its own queue of started intents.
     */
    private final WorkbenchActivity activity = Page.launch(null).get();
    private final WebView web = Page.web(activity);
    private final WebViewClient client = shadowOf(web).getWebViewClient();
    private final ShadowActivity shadow = shadowOf(activity);

    @Test public void officeLinksStayOtherLinksLeaveAndFontsComeFromTheApp() throws Exception {
        assertFalse(leaves(Page.HOME + "index.html?pane=sites", true, true));
        assertTrue(leaves("https://maps.example/a", true, true));
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://maps.example/a {" + Intent.CATEGORY_BROWSABLE + "}",
                browser.getAction() + " " + browser.getDataString() + " " + browser.getCategories());
        assertTrue(leaves("tel:10086", true, true));
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:10086", dial.getAction() + " " + dial.getDataString());
        // A link without a tap is still kept out of the WebView, but nothing is started for it.
        assertTrue(leaves("https://maps.example/a", true, false));
        assertNull(shadow.getNextStartedActivity());
        assertTrue(leaves(Page.HOME + "checkin.html?standalone=1", true, false));
        assertEquals(".FieldActivity", shadow.getNextStartedActivity().getComponent().getShortClassName());

        assertArrayEquals(activity.getResources().openRawResource(R.font.langzheng_regular).readAllBytes(),
                font(FONTS + "Regular.woff2", false).getData().readAllBytes());
        // The same font URL as a main-frame request gets null, so only subresource loads are
        // answered from the app.
        assertNull(font(FONTS + "Regular.woff2", true));
        // Replacing ".example" moves the host to a look-alike ending in .example.cn, so the same
        // path on another origin is not served.
        assertNull(font(FONTS.replace(".example", ".example.cn") + "Regular.woff2", false));
    }

    @Test public void theOfficeOriginIsExactAndOnlyKnownFontPathsAreServed() throws Exception {
        // Upper-case scheme and host with the explicit default port 443 are still expected to
        // count as the office origin.
        assertFalse(leaves("HTTPS://OA.Workbench.Example:443/x", true, true));
        // This tapped checkin URL stays in the WebView, while the untapped standalone one above
        // started FieldActivity.
        assertFalse(leaves(Page.HOME + "checkin.html?submittedReport=7&standalone=1", true, true));
        assertFalse(leaves(Page.HOME + "checkin.html", false, true));
        // Look-alikes of the office origin go to the browser; other schemes and frames' links are dropped.
        for (String url : new String[]{"https://oa.workbench.example:8443/", "https://u@oa.workbench.example/", "http://oa.workbench.example/", "mailto:a@b.example"})
            assertTrue(url, leaves(url, true, true));
        assertTrue(leaves("https://maps.example/", false, true));
        // Exactly two intents are queued: the http look-alike is dropped together with mailto and
        // the subframe link instead of being opened.
        assertEquals("https://u@oa.workbench.example/", shadow.getNextStartedActivity().getDataString());
        assertEquals("https://oa.workbench.example:8443/", shadow.getNextStartedActivity().getDataString());
        assertNull(shadow.getNextStartedActivity());

        assertArrayEquals(activity.getResources().openRawResource(R.font.langzheng_bold).readAllBytes(),
                font(FONTS + "Bold.woff2", false).getData().readAllBytes());
        // Only known weights map to raw fonts, so Light under the same prefix gets null.
        assertNull(font(FONTS + "Light.woff2", false));
    }

    @Test public void theReportedRoleGetsItsShortcutsAndEachOpensItsPage() {
        List<String> log = new ArrayList<>();
        Page.prompt(web, "jd-role-shortcuts", "pm", log);
        assertEquals(List.of("ok:ok"), log);
        // The pm role yields three shortcuts: wb-checkin loads the home page and starts
        // FieldActivity on top, and wb-sites loads ?pane=sites.
        assertEquals("{wb-checkin=" + Page.HOME + " +FieldActivity, wb-orders=" + Page.HOME + ", wb-sites=" + Page.HOME + "?pane=sites}", started());
        Page.prompt(web, "jd-role-shortcuts", "designer", log);
        // The designer list has no wb-orders, so a new role replaces the earlier shortcuts instead
        // of adding to them.
        assertEquals("{wb-inspection=" + Page.HOME + "inspection.html, wb-sites=" + Page.HOME + "?pane=sites}", started());
        Page.prompt(web, "jd-role-shortcuts", "boss", log);
        // The boss role leaves no dynamic shortcuts at all.
        assertEquals("{}", started());
    }

    @Test public void staticShortcutsMatchThePmOnesAndTheLauncherDeclaresThem() throws Exception {
        Page.prompt(web, "jd-role-shortcuts", "pm", new ArrayList<>());
        List<String> dynamic = new ArrayList<>(), statics = new ArrayList<>();
        for (ShortcutInfo shortcut : activity.getSystemService(ShortcutManager.class).getDynamicShortcuts())
            dynamic.add(shortcut.getIntent().getAction() + " " + shortcut.getIntent().getComponent().flattenToString() + " " + shortcut.getShortLabel());
        String android = "http://schemas.android.com/apk/res/android", label = null;
        XmlResourceParser xml = activity.getResources().getXml(R.xml.shortcuts);
        for (int event; (event = xml.next()) != XmlResourceParser.END_DOCUMENT; ) {
            if (event != XmlResourceParser.START_TAG) continue;
            // The label read at a shortcut tag is carried to the intent tags that follow it, so
            // each intent must come after its shortcut. A missing label resource makes
            // getString(0) throw and fails the test.
            if ("shortcut".equals(xml.getName())) label = activity.getString(xml.getAttributeResourceValue(android, "shortcutShortLabel", 0));
            if ("intent".equals(xml.getName())) statics.add(xml.getAttributeValue(android, "action") + " "
                    + xml.getAttributeValue(android, "targetPackage") + "/" + xml.getAttributeValue(android, "targetClass") + " " + label);
        }
        String target = " com.briretra.oa.workbench/com.briretra.oa.workbench.WorkbenchActivity ";
        assertEquals(List.of("com.briretra.oa.workbench.sites" + target + activity.getString(R.string.sites),
                "com.briretra.oa.workbench.checkin" + target + activity.getString(R.string.checkin),
                "com.briretra.oa.workbench.orders" + target + activity.getString(R.string.orders)), statics);
        // An empty remainder means every pm dynamic shortcut matches a static one in action,
        // component and label.
        dynamic.removeAll(statics);
        assertEquals(List.of(), dynamic);

        PackageManager packages = activity.getPackageManager();
        // The launcher's activity must name R.xml.shortcuts in its android.app.shortcuts metadata
        // for the static shortcuts to be declared.
        ActivityInfo info = packages.getActivityInfo(packages.getLaunchIntentForPackage(activity.getPackageName()).getComponent(), PackageManager.GET_META_DATA);
        assertEquals(WorkbenchActivity.class.getName() + " " + R.xml.shortcuts, info.name + " " + info.metaData.getInt("android.app.shortcuts"));
    }

    /**
     * True means the client handled the URL, so the WebView does not load it itself.
     */
    private boolean leaves(String url, boolean mainFrame, boolean tapped) {
        return client.shouldOverrideUrlLoading(web, Page.request(url, mainFrame, tapped));
    }

    private WebResourceResponse font(String url, boolean mainFrame) {
        return client.shouldInterceptRequest(web, Page.request(url, mainFrame, false));
    }

    /** Starts each dynamic shortcut's intent: its id, the page it loads and what it opens on top. */
    private String started() {
        // A TreeMap sorts entries by id, so the expected strings do not depend on the order of the
        // shortcut list.
        Map<String, String> pages = new TreeMap<>();
        for (ShortcutInfo shortcut : activity.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            // Each shortcut intent opens its own fresh activity, so its loaded URL and started
            // intents are not mixed with the test's activity.
            WorkbenchActivity opened = Robolectric.buildActivity(WorkbenchActivity.class, shortcut.getIntent()).setup().get();
            Intent next = shadowOf(opened).getNextStartedActivity();
            // substring(1) drops the leading dot of the short class name, giving for example
            // +FieldActivity.
            pages.put(shortcut.getId(), shadowOf(Page.web(opened)).getLastLoadedUrl()
                    + (next == null ? "" : " +" + next.getComponent().getShortClassName().substring(1)));
        }
        return pages.toString();
    }
}
