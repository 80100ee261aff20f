package com.rensavia.mirato.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import host.LocalDocumentsProvider;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * The start (an example, not a test): launches MainActivity in Robolectric, the Android host, and
 * plays Dart, no more. It sends the channel calls on its command line, prints each answer and each
 * call the app makes to Dart, and plays the phone parts that the host leaves to its caller.
 *
 * <pre>
 * [--share-text TEXT] [--share-file FILE] [--pick FILE_OR_FOLDER] [--speak TEXT]
 * [--model-status N] [--model-reply TEXT] [--exit REASON_CODE TRACE_FILE]
 * CHANNEL METHOD JSON [CHANNEL METHOD JSON ...]
 * </pre>
 *
 * CHANNEL may leave out "com.rensavia.mirato/". The files that --share-file and --pick name lie in
 * one folder, which the documents provider stand-in serves. --pick answers every picker (a folder
 * picker gets the folder; the save dialog gets the file, made empty); without it pickers are
 * cancelled. --speak grants the microphone and speaks the text (partial, then final) after voice
 * start.
 */
@RunWith(RobolectricTestRunner.class)
public class MiratoExample {
    /** The arguments reach the test through a property: Robolectric loads this class anew. */
    private static final String ARGUMENTS = "mirato.example.arguments";
    private static final String SEPARATOR = "\u001f";

    public static void main(String[] args) {
        System.setProperty(ARGUMENTS, String.join(SEPARATOR, args));
        final Result result = new JUnitCore().run(MiratoExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        final String given = System.getProperty(ARGUMENTS, "");
        final List<String> args = new ArrayList<>(given.isEmpty() ? List.of() : Arrays.asList(given.split(SEPARATOR, -1)));
        final Map<String, String> options = new LinkedHashMap<>();
        String[] exit = null;
        while (!args.isEmpty() && args.get(0).startsWith("--")) {
            final String option = args.remove(0);
            if (option.equals("--exit")) {
                exit = new String[] {args.remove(0), args.remove(0)};
            } else {
                options.put(option, args.remove(0));
            }
        }
        if (options.containsKey("--model-status")) {
            System.setProperty("mirato.genai.status", options.get("--model-status"));
        }
        if (options.containsKey("--model-reply")) {
            System.setProperty("mirato.genai.reply", options.get("--model-reply"));
        }
        final String pick = options.get("--pick");
        final String shareFile = options.get("--share-file");
        if (pick != null || shareFile != null) {
            final File any = new File(pick != null ? pick : shareFile).getAbsoluteFile();
            LocalDocumentsProvider.root = any.isDirectory() ? any : any.getParentFile();
            Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(LocalDocumentsProvider.AUTHORITY);
        }

        Intent launch = null;
        if (options.containsKey("--share-text")) {
            launch = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, options.get("--share-text"));
        } else if (shareFile != null) {
            launch = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, document(new File(shareFile)));
        }
        final DartSide dart = DartSide.launch(launch);
        if (options.containsKey("--speak")) {
            shadowOf(dart.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            final ComponentName service = new ComponentName("host.speech", "host.speech.Recognizer");
            shadowOf(dart.activity.getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(dart.activity.getPackageManager())
                    .addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        }
        if (exit != null) {
            try (FileInputStream trace = new FileInputStream(exit[1])) {
                shadowOf(dart.activity.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                        ApplicationExitInfoBuilder.newBuilder()
                                .setReason(Integer.parseInt(exit[0]))
                                .setTimestamp(System.currentTimeMillis())
                                .setTraceInputStream(new java.io.ByteArrayInputStream(trace.readAllBytes()))
                                .build());
            }
        }
        int printed = printToDart(dart, 0);
        for (int i = 0; i + 2 < args.size(); i += 3) {
            final String channel = args.get(i).contains("/") ? args.get(i) : "com.rensavia.mirato/" + args.get(i);
            final String method = args.get(i + 1);
            final Object json = toJava(new JSONTokener(args.get(i + 2)).nextValue());
            System.out.println("> " + channel + " " + method + " " + json);
            final DartSide.Answer answer = dart.send(channel, method, json);
            dart.idle();
            final ShadowActivity.IntentForResult picker = shadowOf(dart.activity).peekNextStartedActivityForResult();
            if (picker != null) {
                dart.answerPicker(pick == null ? null : pickerAnswer(picker.intent, new File(pick).getAbsoluteFile()));
            }
            dart.await(answer);
            System.out.println("< " + answer);
            if (options.containsKey("--speak") && method.equals("start") && "IN_APP".equals(answer.value)) {
                final String text = options.get("--speak");
                final ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
                recognizer.triggerOnPartialResults(results(text.substring(0, (text.length() + 1) / 2)));
                recognizer.triggerOnResults(results(text));
            }
            printed = printToDart(dart, printed);
        }
    }

    private static Uri document(File file) {
        return DocumentsContract.buildDocumentUri(
                LocalDocumentsProvider.AUTHORITY, LocalDocumentsProvider.documentId(file.getAbsoluteFile()));
    }

    /** A folder picker gets the folder's tree; the save dialog gets the file, made empty. */
    private static Uri pickerAnswer(Intent picker, File picked) throws Exception {
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.getAction())) {
            return DocumentsContract.buildTreeDocumentUri(
                    LocalDocumentsProvider.AUTHORITY, LocalDocumentsProvider.documentId(picked));
        }
        if (Intent.ACTION_CREATE_DOCUMENT.equals(picker.getAction())) {
            picked.createNewFile();
        }
        return document(picked);
    }

    private static Bundle results(String text) {
        final Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return bundle;
    }

    private static int printToDart(DartSide dart, int from) {
        final int size = dart.messenger.sentToDart.size();
        for (int i = from; i < size; i++) {
            System.out.println("dart < " + dart.messenger.sentToDart.get(i));
        }
        return size;
    }

    /** JSON as the channel codec hands it over: maps, lists, strings, numbers, booleans, null. */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            final Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                final String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            final List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
