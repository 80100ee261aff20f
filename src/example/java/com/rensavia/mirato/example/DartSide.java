package com.rensavia.mirato.example;

import io.flutter.plugin.common.BinaryMessenger;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.rensavia.mirato.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays Dart against MainActivity, launched in Robolectric as the host: calls channel methods
 * through the messenger stand-in and waits for each answer while running the main looper, where
 * the channels post their replies.
 */
public final class DartSide {
    /** One answer to a channel call. */
    public static final class Answer {
        public Object value;
        public String error;
        public String message;
        public boolean notImplemented;
        private volatile boolean done;

        @Override
        public String toString() {
            return notImplemented ? "not implemented" : error != null ? "error " + error + ": " + message : String.valueOf(value);
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final BinaryMessenger messenger;

    private DartSide(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Launches MainActivity with the given intent (or the launcher's) and runs it to resumed. */
    public static DartSide launch(Intent intent) {
        return new DartSide(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    /** Calls a channel method and waits for its answer. */
    public Answer call(String channel, String method, Object arguments) {
        return await(send(channel, method, arguments));
    }

    /** Calls a channel method; the answer comes later, as a picker or the like answers. */
    public Answer send(String channel, String method, Object arguments) {
        final Answer answer = new Answer();
        messenger.send(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer.value = result;
                answer.done = true;
            }

            @Override
            public void error(String code, String message, Object details) {
                answer.error = code;
                answer.message = message;
                answer.done = true;
            }

            @Override
            public void notImplemented() {
                answer.notImplemented = true;
                answer.done = true;
            }
        });
        return answer;
    }

    public Answer await(Answer answer) {
        final long deadline = System.currentTimeMillis() + 20_000;
        while (!answer.done) {
            idle();
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no answer");
            }
        }
        return answer;
    }

    /**
     * Answers the picker or dialog that the app started last, as the phone would: with the given
     * document or tree, or cancelled for null.
     */
    public void answerPicker(Uri uri) {
        final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        activity.onActivityResult(
                started.requestCode,
                uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
    }

    /** Runs what is due on the main looper, giving worker threads a moment first. */
    public void idle() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
