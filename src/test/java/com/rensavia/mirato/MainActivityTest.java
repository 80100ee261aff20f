/*
 * Drives MainActivity's app channel and host behaviour through the DartSide harness, which
 * launches the activity and answers each channel call with an Answer carrying a value, an error
 * code or a notImplemented flag. The checks cover intents the activity starts (browser view,
 * mailto and send-with-attachment), the system colour palette, the "changed" message on a
 * configuration change, system bar icon contrast per night mode, and teardown. Started intents are
 * read back from the Robolectric shadow of the activity in the order they were started.
 */
package com.rensavia.mirato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.WindowInsetsController;

import com.rensavia.mirato.example.DartSide;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each test calls DartSide.launch itself, so no activity or channel state carries over between
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String APP = "com.rensavia.mirato/app";

    @Test
    public void openUrlOpensHttpsLinksOnly() {
        final DartSide dart = DartSide.launch(null);
        // A valid https link answers true and must start a VIEW intent in the BROWSABLE category.
        assertEquals(true, dart.call(APP, "openUrl", Map.of("url", "https://example.com")).value);
        final Intent opened = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The rejections cover a non-https scheme, an https link with no host and a call with no
        // arguments. All three answer the same bad_url error code.
        assertEquals("bad_url", dart.call(APP, "openUrl", Map.of("url", "http://example.com")).error);
        assertEquals("bad_url", dart.call(APP, "openUrl", Map.of("url", "https://")).error);
        assertEquals("bad_url", dart.call(APP, "openUrl", null).error);
        // A method name the channel does not know falls through to notImplemented rather than to
        // an error.
        assertTrue(dart.call(APP, "nothing", null).notImplemented);
    }

    @Test
    public void composeEmailBuildsMailto() {
        final DartSide dart = DartSide.launch(null);
        dart.call(APP, "composeEmail", Map.of("to", "a@b.c", "subject", "Hi", "body", "x y"));
        final Intent mail = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The query is percent-encoded: '@' becomes %40 and the space in the body becomes %20, not
        // '+'.
        assertEquals("mailto:?to=a%40b.c&subject=Hi&body=x%20y", mail.getData().toString());
    }

    @Test
    public void composeEmailAttachesTheLogThroughTheFileProvider() throws Exception {
        final DartSide dart = DartSide.launch(null);
        // A stale entry under cache/feedback is backdated 8 × 24 × 3600 × 1000 = 691,200,000 ms,
        // which is eight days. A fresh entry beside it keeps the current time, so the call must
        // remove the first and leave the second.
        final File stale = new File(dart.activity.getCacheDir(), "feedback/old");
        assertTrue(stale.mkdirs());
        assertTrue(stale.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
        final File fresh = new File(dart.activity.getCacheDir(), "feedback/recent");
        assertTrue(fresh.mkdirs());
        assertEquals(true, dart.call(APP, "composeEmail", Map.of(
                "to", "a@b.c", "attachmentName", "support-log.txt", "attachmentText", "log line")).value);
        final Intent send = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        final Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.rensavia.mirato.feedback.files", uri.getAuthority());
        // The middle segment must be 36 characters of hex digits and hyphens, the length of a
        // canonical UUID string. This gives each attachment its own directory under feedback.
        assertTrue(uri.getPath(), uri.getPath().matches("/feedback/[0-9a-f-]{36}/support-log.txt"));
        // Reading the URI back through the content resolver shows that the provider serves the
        // text exactly as written, in UTF-8.
        try (InputStream in = dart.activity.getContentResolver().openInputStream(uri)) {
            assertEquals("log line", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(!stale.exists() && fresh.exists());
        // This call has no recipient and an attachment name containing a parent-directory segment,
        // and it is expected to answer the no_mail error.
        assertEquals("no_mail", dart.call(APP, "composeEmail", Map.of(
                "attachmentName", "../x.txt", "attachmentText", "log")).error);
    }

    @Test
    public void moveTaskToBackAnswersNull() {
        final DartSide dart = DartSide.launch(null);
        final DartSide.Answer answer = dart.call(APP, "moveTaskToBack", null);
        // Both fields are null, so the call counts as a success with a null result, not as an
        // error.
        assertNull(answer.value);
        assertNull(answer.error);
    }

    @Test
    public void paletteAnswersSixtyFiveColours() {
        final DartSide dart = DartSide.launch(null);
        // The palette lives on the separate system_colors channel. It must hold 65 entries, and
        // its values are Longs, as the accent1_500 entry shows.
        final Map<?, ?> palette = (Map<?, ?>) dart.call("com.rensavia.mirato/system_colors", "palette", null).value;
        assertEquals(65, palette.size());
        assertTrue(palette.get("accent1_500") instanceof Long);
    }

    @Test
    public void configurationChangeTellsDart() {
        final DartSide dart = DartSide.launch(null);
        // The configuration passed in is a copy of the current one, so the test checks only that a
        // change event reaches Dart, whatever the values. The most recent outgoing message must be
        // "changed".
        dart.controller.configurationChange(new Configuration(dart.activity.getResources().getConfiguration()));
        assertEquals("changed", dart.messenger.sentToDart.get(dart.messenger.sentToDart.size() - 1).method);
    }

    @Test
    public void systemBarIconsAreDarkInLightMode() {
        final DartSide dart = DartSide.launch(null);
        // Masking with both LIGHT flags isolates the icon appearance from any other appearance
        // bits. In light mode both flags must be set, which gives dark icons.
        final int both = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        assertEquals(both, dart.activity.getWindow().getInsetsController().getSystemBarsAppearance() & both);
    }

    @Test
    @Config(qualifiers = "night")
    public void systemBarIconsAreLightInNightMode() {
        final DartSide dart = DartSide.launch(null);
        final int both = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        // Under the night qualifier neither flag may remain set, so the status bar and navigation
        // bar icons are drawn light.
        assertEquals(0, dart.activity.getWindow().getInsetsController().getSystemBarsAppearance() & both);
    }

    @Test
    public void teardownDetachesTheChannels() {
        final DartSide dart = DartSide.launch(null);
        // Lifecycle steps run in the platform order: pause, stop, destroy. After destroy, every
        // listed channel must answer notImplemented, so no handler is left attached.
        dart.controller.pause().stop().destroy();
        for (String channel : new String[] {APP, "com.rensavia.mirato/voice", "com.rensavia.mirato/embedding",
                "com.rensavia.mirato/ledger_storage", "com.rensavia.mirato/diagnostics",
                "com.rensavia.mirato/on_device_model", "com.rensavia.mirato/shared_template"}) {
            assertTrue(channel, dart.call(channel, "any", null).notImplemented);
        }
    }
}
