/*
 * Routes Dart calls on the voice channel onto the main-looper handler. It then picks in-app
 * recognition, the system dialog or neither, and forwards recognizer and dialog results back over
 * the same channel. A session counter ties every Listener, retry task and dialog launch to the
 * start that made it. Cancel and a new start both bump the counter, so anything carrying an older
 * number is dropped. Recognizer errors go through fallbackFor, which may schedule a delayed retry
 * with a fresh recognizer, open the dialog, or send an error. The dialog and permission flows only
 * finish when the activity passes its results to onActivityResult and onRequestPermissionsResult.
 */
package com.rensavia.mirato;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridge for the "com.rensavia.mirato/voice" channel: speech input in the app through a
 * SpeechRecognizer, with the system speech dialog as fallback. Partial text ("partial"), final
 * text ("final"), errors ("error") and dialog outcomes ("dialog") go to Dart on the channel.
 * Every call runs on the main thread.
 */
public final class VoiceChannel {
    // Distinct from LedgerStorageChannel's codes: voice sees every activity result first.
    static final int REQUEST_DIALOG = 0x5601;
    /**
     * Request code for the RECORD_AUDIO prompt; onRequestPermissionsResult answers false for any
     * other code.
     */
    static final int REQUEST_PERMISSION = 0x5602;
    /**
     * Retry budget per session: onError increments retries on each RETRY_IN_APP, and only
     * newSession resets it to 0.
     */
    static final int MAX_RETRIES = 2;
    /**
     * Milliseconds onError waits, through handler.postDelayed, before the retry task runs.
     */
    static final long RETRY_DELAY_MS = 300L;

    private final Activity activity;
    private final MethodChannel channel;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by listen and reused after that; retryRecognizer and dispose destroy it and
     * set it to null, so the next listen builds a new one.
     */
    private SpeechRecognizer recognizer;
    /** Bumped by every start and cancel; a callback of an older session is stale. */
    private int session;
    /**
     * Set by a cancel and cleared only by the next start's newSession; while it is set, listener
     * callbacks, retries and dialog results all count as stale.
     */
    private boolean cancelled;
    private int retries;
    /**
     * Set while a dialog launched by handoff is open: a second handoff is DROPPED and recognizer
     * errors give DIALOG_PENDING until onActivityResult clears it.
     */
    private boolean dialogPending;
    /**
     * Session number when the dialog launched; onActivityResult compares it with the current
     * session.
     */
    private int dialogSession;
    /**
     * The start call's Result, held while the permission prompt is open.
     */
    private MethodChannel.Result pendingStart;

    public VoiceChannel(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        MethodChannel channel = new MethodChannel(messenger, "com.rensavia.mirato/voice");
        this.channel = channel;
        channel.setMethodCallHandler(new ChannelHandler(5, this));
    }

    /**
     * Maps the method name to a kind for VoiceTask: start 0, stop 1, cancel 2, launchDialog 3. A
     * null name is treated as empty and, like any unknown name, is answered notImplemented without
     * posting anything.
     */
    public static void onMethodCall(VoiceChannel channel, MethodCall call, MethodChannel.Result result) {
        final int kind;
        switch (call.method == null ? "" : call.method) {
            case "start":
                kind = 0;
                break;
            case "stop":
                kind = 1;
                break;
            case "cancel":
                kind = 2;
                break;
            case "launchDialog":
                kind = 3;
                break;
            default:
                result.notImplemented();
                return;
        }
        channel.handler.post(new VoiceTask(channel, result, kind));
    }

    /** Answers the path taken; in-app recognition asks for RECORD_AUDIO first. */
    public static void onStartCall(VoiceChannel channel, MethodChannel.Result result) {
        // IN_APP when a recognition service exists, else SYSTEM_DIALOG when an activity handles
        // ACTION_RECOGNIZE_SPEECH, else UNAVAILABLE, which starts nothing but is still answered by
        // name.
        final VoicePath path = channel.path();
        if (path == VoicePath.IN_APP) {
            if (channel.activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // Without the permission the call is not answered here: onRequestPermissionsResult
                // later either reposts a start or answers permission_denied.
                channel.pendingStart = result;
                channel.activity.requestPermissions(
                        new String[] {Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION);
                return;
            }
            // newSession comes before listen so the new Listener captures the new number and
            // callbacks of the previous start become stale.
            channel.newSession();
            channel.listen();
        } else if (path == VoicePath.SYSTEM_DIALOG) {
            channel.newSession();
            channel.handoff();
        }
        // Answers the enum name, for example "IN_APP"; the outcome of handoff is not part of the
        // answer.
        result.success(path.name());
    }

    /** Ends listening; the final result still comes. */
    public static void onStopCall(VoiceChannel channel, MethodChannel.Result result) {
        if (channel.recognizer != null) {
            channel.recognizer.stopListening();
        }
        result.success(null);
    }

    /** Drops the session: whatever comes for it later is stale. */
    public static void onCancelCall(VoiceChannel channel, MethodChannel.Result result) {
        // Bumping the session makes callbacks that recognizer.cancel may still cause compare
        // unequal and get dropped.
        channel.session++;
        channel.cancelled = true;
        if (channel.recognizer != null) {
            channel.recognizer.cancel();
        }
        result.success(null);
    }

    /**
     * Opens the dialog without a new session, so its result is matched against the current
     * session; it answers LAUNCH, DROPPED or UNAVAILABLE by name.
     */
    public static void onLaunchDialogCall(VoiceChannel channel, MethodChannel.Result result) {
        result.success(channel.handoff().name());
    }

    /** A delayed retry: a fresh recognizer, then listening starts again. */
    public static void retryRecognizer(VoiceChannel channel, int session) {
        // Drops a retry scheduled before a cancel or a newer start.
        if (session != channel.session || channel.cancelled) {
            return;
        }
        if (channel.recognizer != null) {
            channel.recognizer.destroy();
            channel.recognizer = null;
        }
        // Listening restarts from a further posted SystemUiTask of kind 1, after this message
        // returns.
        channel.handler.post(new SystemUiTask(channel, session, 1));
    }

    public static void onStartInAppRetry(VoiceChannel channel, int session) {
        // Checked again because a cancel or a new start can land between the two posted steps.
        if (session == channel.session && !channel.cancelled) {
            channel.listen();
        }
    }

    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_DIALOG) {
            return false;
        }
        // Cleared for every REQUEST_DIALOG result, even a stale one, so a later handoff can launch
        // again.
        dialogPending = false;
        final ArrayList<String> matches =
                data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // Example: the dialog launches in session 4, then a cancel makes it 5, so the outcome is
        // STALE and nothing is sent.
        final DialogOutcome outcome =
                dialogOutcome(dialogSession == session && !cancelled, resultCode, matches);
        if (outcome == DialogOutcome.FINAL) {
            // FINAL implies matches is non-null and non-empty, and the top match goes out as
            // "final", the same call the in-app listener makes.
            channel.invokeMethod("final", matches.get(0), null);
        } else if (outcome != DialogOutcome.STALE) {
            channel.invokeMethod("dialog", outcome.name(), null);
        }
        return true;
    }

    public final boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSION) {
            return false;
        }
        // The field is taken and cleared first, so a repeated callback finds null and nothing is
        // answered twice.
        final MethodChannel.Result result = pendingStart;
        pendingStart = null;
        if (result == null) {
            return true;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Reposts kind 0, the task a "start" call gets, so the path and permission are checked
            // again.
            handler.post(new VoiceTask(this, result, 0));
        } else {
            result.error("permission_denied", "RECORD_AUDIO was denied", null);
        }
        return true;
    }

    public final void dispose() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
        channel.setMethodCallHandler(null);
    }

    /**
     * Order decides: staleness wins first, then a non-OK code gives CANCELLED even when matches
     * exist, and only an OK result with at least one match is FINAL.
     */
    static DialogOutcome dialogOutcome(boolean current, int resultCode, List<String> matches) {
        if (!current) {
            return DialogOutcome.STALE;
        }
        if (resultCode != Activity.RESULT_OK) {
            return DialogOutcome.CANCELLED;
        }
        return matches == null || matches.isEmpty() ? DialogOutcome.NO_MATCH : DialogOutcome.FINAL;
    }

    /**
     * Sorts a recognizer error: nothing for a cancelled session or while the dialog is open; "no
     * speech" errors and a missing permission are reported; a busy or lost recognizer is retried a
     * bounded number of times; any other failure hands off to the dialog where there is one.
     */
    static FallbackOutcome fallbackFor(
            int error, boolean cancelled, boolean dialogPending, int retries, boolean dialogAvailable) {
        // This slot also carries staleness, because onError passes listenerSession != session ||
        // cancelled here.
        if (cancelled) {
            return FallbackOutcome.CANCELLED;
        }
        // Checked before dialogPending, so no-match and timeout are still reported while the
        // dialog is open.
        if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            return FallbackOutcome.NOT_SERVICE_ERROR;
        }
        if (dialogPending) {
            return FallbackOutcome.DIALOG_PENDING;
        }
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            return FallbackOutcome.REPORT_IN_PANEL;
        }
        // Worked case: ERROR_CLIENT with retries 0 or 1 gives RETRY_IN_APP; with retries 2 it
        // falls through to LAUNCH_DIALOG if a dialog activity exists, else UNAVAILABLE.
        if ((error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
                        || error == SpeechRecognizer.ERROR_CLIENT
                        || error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED)
                && retries < MAX_RETRIES) {
            return FallbackOutcome.RETRY_IN_APP;
        }
        return dialogAvailable ? FallbackOutcome.LAUNCH_DIALOG : FallbackOutcome.UNAVAILABLE;
    }

    private VoicePath path() {
        if (SpeechRecognizer.isRecognitionAvailable(activity)) {
            return VoicePath.IN_APP;
        }
        return dialogAvailable() ? VoicePath.SYSTEM_DIALOG : VoicePath.UNAVAILABLE;
    }

    private boolean dialogAvailable() {
        // True when at least one activity resolves the action; it is queried again on each call.
        return !activity.getPackageManager()
                .queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)
                .isEmpty();
    }

    private void newSession() {
        session++;
        cancelled = false;
        retries = 0;
    }

    private Intent recognizerIntent() {
        // Shared by in-app listening and the dialog: a free-form model, with partial results
        // requested for onPartialResults.
        return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    }

    private void listen() {
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
        }
        // Each listen gets a new Listener bound to the session current at this moment.
        recognizer.setRecognitionListener(new Listener(session));
        recognizer.startListening(recognizerIntent());
    }

    private HandoffOutcome handoff() {
        // Only one dialog at a time; dialogSession keeps the first launch's session.
        if (dialogPending) {
            return HandoffOutcome.DROPPED;
        }
        if (!dialogAvailable()) {
            return HandoffOutcome.UNAVAILABLE;
        }
        dialogPending = true;
        dialogSession = session;
        activity.startActivityForResult(recognizerIntent(), REQUEST_DIALOG);
        return HandoffOutcome.LAUNCH;
    }

    private void onError(int listenerSession, int error) {
        // Stale errors still pass through fallbackFor, which maps them to CANCELLED, and the
        // switch ignores that outcome.
        final boolean stale = listenerSession != session || cancelled;
        final FallbackOutcome outcome = fallbackFor(error, stale, dialogPending, retries, dialogAvailable());
        switch (outcome) {
            case RETRY_IN_APP:
                retries++;
                // The task carries the session from scheduling time, so retryRecognizer drops it
                // if the session changed during the delay.
                handler.postDelayed(new SystemUiTask(this, session, 0), RETRY_DELAY_MS);
                break;
            case LAUNCH_DIALOG:
                handoff();
                break;
            case NOT_SERVICE_ERROR:
            case REPORT_IN_PANEL:
            case UNAVAILABLE:
                // LinkedHashMap keeps code before outcome in the map sent as "error"; for example,
                // a speech timeout sends its error code with outcome NOT_SERVICE_ERROR.
                final Map<String, Object> details = new LinkedHashMap<>();
                details.put("code", error);
                details.put("outcome", outcome.name());
                channel.invokeMethod("error", details, null);
                break;
            // CANCELLED and DIALOG_PENDING send nothing.
            default:
                break;
        }
    }

    private static String firstResult(Bundle results) {
        final ArrayList<String> texts =
                results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Null for a null bundle, a missing list or an empty list; otherwise the first hypothesis.
        return texts == null || texts.isEmpty() ? null : texts.get(0);
    }

    /** Listens for one session; callbacks of a cancelled or replaced session are dropped. */
    private final class Listener implements RecognitionListener {
        private final int listenerSession;

        Listener(int listenerSession) {
            this.listenerSession = listenerSession;
        }

        private boolean current() {
            return listenerSession == session && !cancelled;
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            final String text = firstResult(partialResults);
            if (current() && text != null) {
                // Partials with no text are skipped.
                channel.invokeMethod("partial", text, null);
            }
        }

        @Override
        public void onResults(Bundle results) {
            if (current()) {
                // Sent even when firstResult gives null because the bundle holds no hypothesis.
                channel.invokeMethod("final", firstResult(results), null);
            }
        }

        @Override
        public void onError(int error) {
            // Passes its own session so the outer onError can tell whether this listener is still
            // current.
            VoiceChannel.this.onError(listenerSession, error);
        }

        @Override
        public void onReadyForSpeech(Bundle params) {}

        @Override
        public void onBeginningOfSpeech() {}

        @Override
        public void onRmsChanged(float rmsdB) {}

        @Override
        public void onBufferReceived(byte[] buffer) {}

        @Override
        public void onEndOfSpeech() {}

        @Override
        public void onEvent(int eventType, Bundle params) {}
    }
}
