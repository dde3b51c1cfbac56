/*
 * Drives MainActivity's options menu through Robolectric and checks the intent each item starts,
 * reading started intents off the ShadowActivity queue in order. Share and contact must be wrapped
 * in a chooser. Rate must prefer a store link and fall back to a web page. The upload items open
 * their pages directly.
 */
package com.dalretra.chhathpuja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.devotional.bhaktisongs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    MainActivity activity;
    ShadowActivity shadow;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.resetPaper();
        // setup() takes a fresh activity through create, start and resume before each test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    /**
     * Unwraps the chooser so callers assert on the real share or mail intent rather than the
     * wrapper.
     */
    private Intent chosen(int item) {
        assertTrue(shadow.clickMenuItem(item));
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareAndContactGoThroughAChooser() {
        Intent share = chosen(R.id.shareapp);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.devotional.bhaktisongs"));

        Intent mail = chosen(R.id.contacktus);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("contact@app.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void rateOpensTheStoreAppOrElseTheWebPage() {
        // With activity checking still off, every start succeeds, so this first click records the
        // store link.
        shadow.clickMenuItem(R.id.rateus);
        assertEquals("market://details?id=com.devotional.bhaktisongs", shadow.getNextStartedActivity().getData().toString());

        // no app takes market: links, a browser takes the web page
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checking now on, a start that nothing resolves throws ActivityNotFoundException,
        // and the test expects MainActivity to answer with the web link. DEFAULT is needed because
        // implicit starts only match filters with that category, and this filter takes http only.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadow.clickMenuItem(R.id.rateus);
        assertEquals("http://play.google.com/store/apps/details?id=com.devotional.bhaktisongs", shadow.getNextStartedActivity().getData().toString());
    }

    @Test
    public void uploadItemsOpenTheirPortals() {
        shadow.clickMenuItem(R.id.uploadAudio);
        Intent audio = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, audio.getAction());
        assertEquals(Uri.parse("https://portal.example/admin/bhaktisongs/audiouploadportal.php"), audio.getData());
        shadow.clickMenuItem(R.id.uploadVideo);
        assertEquals(Uri.parse("https://portal.example/admin/bhaktisongs/videouploadportal.php"), shadow.getNextStartedActivity().getData());
    }
}
