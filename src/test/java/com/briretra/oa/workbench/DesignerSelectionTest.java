/*
 * Drives the designer material selection from the dashboard's prompt to the returned tab. select()
 * asks the page whether the current user is a designer and hands back the activity start that
 * follows, if any; tab() feeds the selection page's client a tab link of the app's own scheme. The
 * selection screen opens on ENTRY, and a tapped tab link on the material site finishes it with a
 * result that the dashboard turns into a page script. The last test also covers which links stay
 * in the page and the error screens with their retry.
 */
package com.briretra.oa.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Designer material selection. */
@RunWith(RobolectricTestRunner.class)
public class DesignerSelectionTest {
    /**
     * MATERIAL is the material site's root; ENTRY is the office path the selection screen loads
     * first and loads again on retry.
     */
    static final String MATERIAL = "https://192.168.0.116:13470/", ENTRY = Page.HOME + "api/designer-material/entry";

    @Test public void theChosenTabComesBackToTheDashboard() {
        WorkbenchActivity activity = Page.launch(null).get();
        WebView web = Page.web(activity);
        ShadowActivity.IntentForResult started = select(activity, "true");
        // 744 is the request code the dashboard's onActivityResult must answer; the result is fed
        // back by hand a few lines below.
        assertEquals(744, started.requestCode);
        DesignerSelectionActivity selection = Robolectric.buildActivity(DesignerSelectionActivity.class, started.intent).setup().get();
        WebView page = Page.web(selection);
        assertEquals(ENTRY, shadowOf(page).getLastLoadedUrl());
        page.loadUrl(MATERIAL);
        assertTrue(tab(page, "inspection", true));
        assertTrue(selection.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        assertEquals("openInspection()", Page.script(web));
    }

    @Test public void onlyADesignerOpensItAndSitesGoToTheSitesHome() {
        WorkbenchActivity activity = Page.launch(null).get();
        // A "false" answer starts nothing; a designerTab extra of "sites" makes the dashboard run
        // its sites-home script.
        assertNull(select(activity, "false"));
        shadowOf(activity).receiveResult(select(activity, "true").intent, Activity.RESULT_OK, new Intent().putExtra("designerTab", "sites"));
        assertEquals("designerSitesHome()", Page.script(Page.web(activity)));
    }

    @Test public void tabLinksNeedATapOnTheMaterialSiteAndErrorsOfferRetry() {
        DesignerSelectionActivity selection = Robolectric.buildActivity(DesignerSelectionActivity.class).setup().get();
        WebView page = Page.web(selection);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Before the material site is loaded, a tapped tab link is still taken by the client, and
        // the selection does not finish.
        assertTrue(tab(page, "sites", true));
        page.loadUrl(MATERIAL);
        assertTrue(tab(page, "sites", false));
        assertFalse(selection.isFinishing());
        // Links under the material root and ENTRY stay in the page; the same host on another port
        // is taken by the client.
        assertFalse(client.shouldOverrideUrlLoading(page, Page.request(MATERIAL + "brands", true, true)));
        assertFalse(client.shouldOverrideUrlLoading(page, Page.request(ENTRY, true, false)));
        assertTrue(client.shouldOverrideUrlLoading(page, Page.request("https://192.168.0.116/", true, true)));

        View root = selection.getWindow().getDecorView();
        // Each error hides the page and shows its own message: a 401 from the material site, a 401
        // from ENTRY, then a network error.
        client.onReceivedHttpError(page, Page.request(MATERIAL, true, false), WorkbenchOpenTest.response(401));
        assertEquals(View.GONE, page.getVisibility());
        assertNotNull(Page.text(root, "登录凭证已过期，请重新连接"));
        client.onReceivedHttpError(page, Page.request(ENTRY, true, false), WorkbenchOpenTest.response(401));
        assertNotNull(Page.text(root, "工作台登录已过期，请返回工作台重新登录"));
        client.onReceivedError(page, Page.request(MATERIAL, true, false), WorkbenchOpenTest.error());
        assertNotNull(Page.text(root, "请连接公司 Wi-Fi 后重新进入客户选材"));
        // about:blank is loaded first, so the last loaded URL after the tap can only come from the
        // retry.
        page.loadUrl("about:blank");
        Page.tap(root, "重新连接");
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(ENTRY, shadowOf(page).getLastLoadedUrl());
    }

    private static ShadowActivity.IntentForResult select(WorkbenchActivity activity, String designer) {
        WebView web = Page.web(activity);
        Page.prompt(web, "jd-designer-selection", "", new ArrayList<>());
        assertEquals("typeof currentUser !== 'undefined' && currentUser?.role === 'designer'", Page.script(web));
        Page.answer(web, designer);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static boolean tab(WebView page, String name, boolean tapped) {
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                Page.request("jdworkbench://designer/" + name, true, tapped));
    }
}
