/*
 * Exercises the voice channel's speech input paths. start prefers the in-app SpeechRecognizer,
 * asks for the microphone permission first when it is missing, falls back to the system
 * recognition dialog, or answers UNAVAILABLE. Recognizer callbacks are fired through the
 * Robolectric ShadowSpeechRecognizer, and dialog results arrive through onActivityResult with
 * VoiceChannel.REQUEST_DIALOG. Text, errors and dialog outcomes reach Dart as messages on the same
 * channel, read from dart.messenger.sentToDart. The tests also check the bounded retry on a busy
 * recognizer, the error-to-outcome mapping in fallbackFor, and that a cancel silences any later
 * results.
 */
package com.rensavia.mirato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.rensavia.mirato.example.DartSide;

import io.flutter.plugin.common.BinaryMessenger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class VoiceChannelTest {
    private static final String VOICE = "com.rensavia.mirato/voice";

    /**
     * Sets up the three preconditions start depends on, each optional. A service matching
     * RecognitionService.SERVICE_INTERFACE makes in-app recognition available, addDialog makes the
     * system dialog resolvable, and granting RECORD_AUDIO skips the permission request.
     */
    private static DartSide launch(boolean recognizer, boolean dialog, boolean granted) {
        final DartSide dart = DartSide.launch(null);
        final PackageManager pm = dart.activity.getPackageManager();
        if (recognizer) {
            final ComponentName service = new ComponentName("com.speech", "com.speech.Recognizer");
            shadowOf(pm).addServiceIfNotPresent(service);
            shadowOf(pm).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        }
        if (dialog) {
            addDialog(dart);
        }
        if (granted) {
            shadowOf(dart.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        return dart;
    }

    /**
     * Registers an activity for ACTION_RECOGNIZE_SPEECH, so the dialog fallback can resolve. The
     * test can also call this after launch to make the dialog appear mid-test.
     */
    private static void addDialog(DartSide dart) {
        final ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.speech";
        info.activityInfo.name = "com.speech.Dialog";
        shadowOf(dart.activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);
    }

    private static Bundle results(String text) {
        final Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return bundle;
    }

    /**
     * Returns the shadow of the most recently created recognizer, so after a retry the callbacks
     * reach the new instance.
     */
    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * Renders the last outgoing message as text, compared against strings such as VOICE + "
     * partial lunch". Returns null when nothing has been sent.
     */
    private static String last(DartSide dart) {
        final List<BinaryMessenger.ToDart> calls = dart.messenger.sentToDart;
        return calls.isEmpty() ? null : calls.get(calls.size() - 1).toString();
    }

    private static Object lastArguments(DartSide dart) {
        return dart.messenger.sentToDart.get(dart.messenger.sentToDart.size() - 1).arguments;
    }

    private static Intent dialogResult(String text) {
        return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(text)));
    }

    @Test
    public void startListensInTheAppAndSendsPartialAndFinalText() {
        final DartSide dart = launch(true, true, true);
        assertEquals("IN_APP", dart.call(VOICE, "start", null).value);
        // Partial results are forwarded as they arrive.
        recognizer().triggerOnPartialResults(results("lunch"));
        assertEquals(VOICE + " partial lunch", last(dart));
        // After stop, a final result is still delivered; only cancel discards later results.
        dart.call(VOICE, "stop", null);
        recognizer().triggerOnResults(results("lunch 30"));
        assertEquals(VOICE + " final lunch 30", last(dart));
    }

    @Test
    public void startAsksForTheMicrophoneFirst() {
        final DartSide dart = launch(true, false, false);
        // send returns before the answer is ready, and idle runs the queued work so the permission
        // request is made. The answer stays pending until onRequestPermissionsResult comes in with
        // REQUEST_PERMISSION, and await then reads it.
        final DartSide.Answer denied = dart.send(VOICE, "start", null);
        dart.idle();
        dart.activity.onRequestPermissionsResult(VoiceChannel.REQUEST_PERMISSION,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("permission_denied", dart.await(denied).error);
        // A second, fresh launch is used for the granted path. The permission is granted on the
        // shadow application before the result is delivered, and start then goes on to listen in
        // the app.
        final DartSide again = launch(true, false, false);
        final DartSide.Answer granted = again.send(VOICE, "start", null);
        again.idle();
        shadowOf(again.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        again.activity.onRequestPermissionsResult(VoiceChannel.REQUEST_PERMISSION,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("IN_APP", again.await(granted).value);
    }

    @Test
    public void startFallsBackToTheDialogOrAnswersUnavailable() {
        final DartSide dart = launch(false, false, false);
        // With neither a recognizer nor a dialog, start answers UNAVAILABLE. Once the dialog is
        // registered, start opens it for a result.
        assertEquals("UNAVAILABLE", dart.call(VOICE, "start", null).value);
        addDialog(dart);
        assertEquals("SYSTEM_DIALOG", dart.call(VOICE, "start", null).value);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
                shadowOf(dart.activity).peekNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void resultsAfterCancelAreStale() {
        final DartSide dart = launch(true, true, true);
        dart.call(VOICE, "start", null);
        // The count is taken after start's own messages, so it shows that neither the late result
        // nor the error sent anything after cancel.
        final int sent = dart.messenger.sentToDart.size();
        dart.call(VOICE, "cancel", null);
        recognizer().triggerOnResults(results("late"));
        recognizer().triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        assertEquals(sent, dart.messenger.sentToDart.size());
    }

    @Test
    public void busyRecognizerIsRetriedBoundedThenHandedToTheDialog() {
        final DartSide dart = launch(true, true, true);
        dart.call(VOICE, "start", null);
        // Each busy error within MAX_RETRIES schedules a retry after RETRY_DELAY_MS on the main
        // looper. Idling for that delay must create a new recognizer instance.
        for (int retry = 0; retry < VoiceChannel.MAX_RETRIES; retry++) {
            final SpeechRecognizer before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            recognizer().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VoiceChannel.RETRY_DELAY_MS));
            assertNotSame(before, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        }
        // While retries remain, the dialog has not been opened.
        assertNull(shadowOf(dart.activity).peekNextStartedActivityForResult());
        // One more busy error past the bound hands recognition over to the dialog.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
                shadowOf(dart.activity).peekNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void recognizerErrorsAreReportedOrSwallowed() {
        final DartSide dart = launch(true, false, true);
        dart.call(VOICE, "start", null);
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // ERROR_NO_MATCH (code 7) is reported with outcome NOT_SERVICE_ERROR. With no dialog
        // registered, ERROR_NETWORK (code 2) is reported as UNAVAILABLE.
        assertEquals(Map.of("code", 7, "outcome", "NOT_SERVICE_ERROR"), lastArguments(dart));
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals(Map.of("code", 2, "outcome", "UNAVAILABLE"), lastArguments(dart));
        // fallbackFor is checked directly. A permission error gives REPORT_IN_PANEL; ERROR_CLIENT
        // with the third argument true gives DIALOG_PENDING; and with the second argument true the
        // result is CANCELLED even for a no-match error.
        assertEquals(FallbackOutcome.REPORT_IN_PANEL,
                VoiceChannel.fallbackFor(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, false, false, 0, true));
        assertEquals(FallbackOutcome.DIALOG_PENDING,
                VoiceChannel.fallbackFor(SpeechRecognizer.ERROR_CLIENT, false, true, 0, true));
        assertEquals(FallbackOutcome.CANCELLED,
                VoiceChannel.fallbackFor(SpeechRecognizer.ERROR_NO_MATCH, true, false, 0, true));
    }

    @Test
    public void launchDialogHandsOffAndSortsItsResult() {
        final DartSide dart = launch(true, false, true);
        // launchDialog answers UNAVAILABLE when no dialog resolves and LAUNCH when one starts. A
        // second call while that dialog is outstanding answers DROPPED.
        assertEquals("UNAVAILABLE", dart.call(VOICE, "launchDialog", null).value);
        addDialog(dart);
        assertEquals("LAUNCH", dart.call(VOICE, "launchDialog", null).value);
        assertEquals("DROPPED", dart.call(VOICE, "launchDialog", null).value);
        // A RESULT_OK with results is sent as final text, just like an in-app final result.
        dart.activity.onActivityResult(VoiceChannel.REQUEST_DIALOG, Activity.RESULT_OK, dialogResult("taxi 18"));
        assertEquals(VOICE + " final taxi 18", last(dart));
        dart.call(VOICE, "launchDialog", null);
        // A cancelled dialog is reported as dialog CANCELLED, and a RESULT_OK without a results
        // extra is reported as dialog NO_MATCH.
        dart.activity.onActivityResult(VoiceChannel.REQUEST_DIALOG, Activity.RESULT_CANCELED, null);
        assertEquals(VOICE + " dialog CANCELLED", last(dart));
        dart.call(VOICE, "launchDialog", null);
        dart.activity.onActivityResult(VoiceChannel.REQUEST_DIALOG, Activity.RESULT_OK, new Intent());
        assertEquals(VOICE + " dialog NO_MATCH", last(dart));
        dart.call(VOICE, "launchDialog", null);
        // cancel while the dialog is open means its later result sends nothing, so the message
        // count stays unchanged.
        dart.call(VOICE, "cancel", null);
        final int sent = dart.messenger.sentToDart.size();
        dart.activity.onActivityResult(VoiceChannel.REQUEST_DIALOG, Activity.RESULT_OK, dialogResult("late"));
        assertEquals(sent, dart.messenger.sentToDart.size());
    }
}
