/*
 * Hosts the Flutter UI and attaches native method channels to the engine's binary messenger.
 * configureFlutterEngine creates each channel and stores it in a field, and the lifecycle
 * callbacks forward intents, activity results, permission results and configuration changes to
 * whichever channels exist. cleanUpFlutterEngine disposes the channels and clears the fields. The
 * app channel opens https links, composes mail (optionally with a log attachment shared through a
 * content URI) and moves the task to the back, while the system-colors channel reports the OS
 * tonal palette.
 */
package com.rensavia.mirato;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.core.content.FileProvider;
import androidx.core.view.WindowInsetsControllerCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

@SuppressWarnings("deprecation")
public final class MainActivity extends FlutterActivity {

    public static final Companion Companion = new Companion();

    /**
     * Each channel field is set in configureFlutterEngine and reset to null in
     * cleanUpFlutterEngine, so every callback that uses one checks for null first.
     */
    private MethodChannel app;
    private MethodChannel colors;
    private EmbeddingChannel embedding;
    private LedgerStorageChannel ledgerStorage;
    private VoiceChannel voice;
    private DiagnosticsChannel diagnostics;
    private OnDeviceModelChannel onDeviceModel;
    private SharedTemplateChannel sharedTemplate;

    /**
     * Feedback attachments are written to cacheDir/feedback/<random UUID>/support-log.txt, and
     * support-log.txt is the only attachment name buildFeedbackEmailIntent accepts.
     */
    private static final String FEEDBACK_CACHE_DIR = "feedback";
    private static final String FEEDBACK_ATTACHMENT_NAME = "support-log.txt";
    /**
     * 604800000 ms is 7 × 24 × 3600 × 1000, which is seven days; older sibling feedback folders
     * are deleted.
     */
    private static final long FEEDBACK_CACHE_RETENTION_MS = 604800000L;
    /**
     * Sets icon contrast from the night-mode bit: in night mode the light appearance is turned off
     * so the bars get light icons, and otherwise they get dark icons. API 30 and above use Impl30,
     * and older versions use Impl20.
     */
    private final void applySystemBarIcons() {
        final boolean isNight =
                (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES;
        final Window window = getWindow();
        // Makes sure the decor view exists before the insets controller is created.
        getWindow().getDecorView();
        final WindowInsetsControllerCompat.Impl controller =
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? new WindowInsetsControllerCompat.Impl30(window)
                        : new WindowInsetsControllerCompat.Impl20(window));
        controller.setAppearanceLightStatusBars(!isNight);
        controller.setAppearanceLightNavigationBars(!isNight);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applySystemBarIcons();
        // sharedTemplate is assigned only in configureFlutterEngine, so the launch intent is
        // forwarded only if that has run by this point.
        final SharedTemplateChannel shared = this.sharedTemplate;
        if (shared != null) {
            shared.handle(getIntent());
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent, so later getIntent calls see this newest intent
        // rather than the launch one.
        setIntent(intent);
        final SharedTemplateChannel shared = this.sharedTemplate;
        if (shared != null) {
            shared.handle(intent);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final MethodChannel channel = this.colors;
        if (channel != null) {
            // Notifies the Dart side with no arguments and no result callback; the colors
            // themselves are fetched separately through the "palette" call.
            channel.invokeMethod("changed", null, null);
        }
    }

    @Override
    public void configureFlutterEngine(final FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        final DartExecutor engine = flutterEngine.getDartExecutor();
        final EmbeddingChannel emb = new EmbeddingChannel(this, engine.getBinaryMessenger());
        this.embedding = emb;
        final LedgerStorageChannel ledger = new LedgerStorageChannel(this, engine.getBinaryMessenger());
        this.ledgerStorage = ledger;
        final VoiceChannel voiceChannel = new VoiceChannel(this, engine.getBinaryMessenger());
        this.voice = voiceChannel;
        final DiagnosticsChannel diag = new DiagnosticsChannel(this, engine.getBinaryMessenger());
        this.diagnostics = diag;
        final OnDeviceModelChannel local = new OnDeviceModelChannel(this, engine.getBinaryMessenger());
        this.onDeviceModel = local;
        final SharedTemplateChannel shared = new SharedTemplateChannel(this, engine.getBinaryMessenger());
        this.sharedTemplate = shared;
        final MethodChannel ch = new MethodChannel(engine.getBinaryMessenger(), "com.rensavia.mirato/app");
        ch.setMethodCallHandler(this::handleAppCall);
        this.app = ch;
        final MethodChannel cc = new MethodChannel(engine.getBinaryMessenger(), "com.rensavia.mirato/system_colors");
        cc.setMethodCallHandler(this::handleSystemColorsCall);
        this.colors = cc;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The voice channel gets the first chance at the result, then ledger storage; each returns
        // true when it owns the request, and only unclaimed results reach FlutterActivity.
        final VoiceChannel voiceChannel = this.voice;
        if (voiceChannel != null && voiceChannel.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        final LedgerStorageChannel ledger = this.ledgerStorage;
        if (ledger != null && ledger.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        // Only the voice channel takes permission results; it receives the request code and grant
        // array but not the permission names.
        final VoiceChannel voiceChannel = this.voice;
        if (voiceChannel != null && voiceChannel.onRequestPermissionsResult(requestCode, grantResults)) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void cleanUpFlutterEngine(final FlutterEngine flutterEngine) {
        // Disposing and nulling each field makes later callbacks such as onNewIntent or
        // onActivityResult skip that channel; the two plain channels just lose their handlers.
        final EmbeddingChannel emb = this.embedding;
        if (emb != null) {
            emb.dispose();
        }
        this.embedding = null;
        final LedgerStorageChannel ledger = this.ledgerStorage;
        if (ledger != null) {
            ledger.dispose();
        }
        this.ledgerStorage = null;
        final VoiceChannel voiceChannel = this.voice;
        if (voiceChannel != null) {
            voiceChannel.dispose();
        }
        this.voice = null;
        final DiagnosticsChannel diag = this.diagnostics;
        if (diag != null) {
            diag.dispose();
        }
        this.diagnostics = null;
        final OnDeviceModelChannel local = this.onDeviceModel;
        if (local != null) {
            local.dispose();
        }
        this.onDeviceModel = null;
        final SharedTemplateChannel shared = this.sharedTemplate;
        if (shared != null) {
            shared.dispose();
        }
        this.sharedTemplate = null;
        final MethodChannel ch = this.app;
        if (ch != null) {
            ch.setMethodCallHandler(null);
        }
        this.app = null;
        final MethodChannel cc = this.colors;
        if (cc != null) {
            cc.setMethodCallHandler(null);
        }
        this.colors = null;
    }

    // Handles calls on the app channel: opening https links, composing mail and moving to back.
    private void handleAppCall(final MethodCall call, final MethodChannel.Result result) {
        dispatchAppCall(this, call, result);
    }

    /**
     * Kotlin Intrinsics checks throw on a null call or result. A null or unknown method name is
     * answered with notImplemented.
     */
    static void dispatchAppCall(final MainActivity activity, final MethodCall call, final MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        final String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "openUrl":
                final String raw = call.argument("url");
                final Uri u = Uri.parse(raw != null ? raw : "");
                if (!Intrinsics.areEqual(u.getScheme(), "https") || u.getHost() == null || u.getHost().length() == 0) {
                    result.error("bad_url", "only https links are allowed", null);
                    return;
                }
                final Intent i =
                        new Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE);
                Intrinsics.checkNotNullExpressionValue(i, "addCategory(...)");
                try {
                    activity.startActivity(i);
                    result.success(Boolean.TRUE);
                } catch (final ActivityNotFoundException e) {
                    result.error("no_browser", e.getMessage(), null);
                }
                return;
            case "moveTaskToBack":
                activity.moveTaskToBack(true);
                result.success(null);
                return;
            case "composeEmail":
                final String to = call.argument("to");
                final String s = to != null ? to : "";
                final String sub = call.argument("subject");
                final String s2 = sub != null ? sub : "";
                final String bod = call.argument("body");
                final String s3 = bod != null ? bod : "";
                final String attachmentName = call.argument("attachmentName");
                final String attachmentText = call.argument("attachmentText");
                try {
                    final Intent intent;
                    // The attachment path is taken only when both attachment arguments are
                    // present. Otherwise a mailto URI carries the fields as query parameters:
                    // subject and body are always added even when empty, and "to" only when it is
                    // not blank.
                    if (attachmentName != null && attachmentText != null) {
                        intent = activity.buildFeedbackEmailIntent(s, s2, s3, attachmentName, attachmentText);
                    } else {
                        final Uri.Builder b = Uri.parse("mailto:").buildUpon();
                        if (!StringsKt.isBlank(s)) {
                            b.appendQueryParameter("to", s);
                        }
                        b.appendQueryParameter("subject", s2);
                        b.appendQueryParameter("body", s3);
                        final Uri uri = b.build();
                        intent = new Intent(Intent.ACTION_SENDTO, uri);
                    }
                    activity.startActivity(intent);
                    result.success(true);
                } catch (final Exception e) {
                    result.error("no_mail", e.getMessage(), null);
                }
                return;
            default:
                result.notImplemented();
        }
    }

    /**
     * Throws IllegalArgumentException for any attachment name other than support-log.txt. Each
     * call writes the text into a fresh UUID folder and prunes old siblings. It then builds a
     * content URI for the authority "<package>.feedback.files" by matching the file against the
     * path strategy's roots.
     */
    private Intent buildFeedbackEmailIntent(
            final String to,
            final String subject,
            final String body,
            final String attachmentName,
            final String attachmentText) {
        if (!Intrinsics.areEqual(attachmentName, FEEDBACK_ATTACHMENT_NAME)) {
            throw new IllegalArgumentException("unsupported attachment name");
        }
        final File cacheRoot = new File(getCacheDir(), FEEDBACK_CACHE_DIR + "/" + UUID.randomUUID());
        // noinspection ResultOfMethodCallIgnored
        cacheRoot.mkdirs();
        final File attachment = new File(cacheRoot, FEEDBACK_ATTACHMENT_NAME);
        FilesKt.writeText(attachment, attachmentText, Charsets.UTF_8);
        // Pruning runs after the write and skips the current folder, so the file about to be
        // shared is kept.
        pruneFeedbackCache(cacheRoot, attachment);
        final FileProvider.SimplePathStrategy feedbackProvider =
                FileProvider.getPathStrategy(this, getApplicationContext().getPackageName() + ".feedback.files");
        final String attachmentPath;
        try {
            attachmentPath = attachment.getCanonicalPath();
        } catch (final IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + attachment);
        }
        Map.Entry<String, File> bestRoot = null;
        // When several roots contain the file, the root with the longest path wins as the most
        // specific match.
        for (Map.Entry<String, File> root : feedbackProvider.mRoots.entrySet()) {
            final String rootPath = root.getValue().getPath();
            if (FileProvider.SimplePathStrategy.belongsToRoot(attachmentPath, rootPath)
                    && (bestRoot == null
                            || rootPath.length() > bestRoot.getValue().getPath().length())) {
                bestRoot = root;
            }
        }
        if (bestRoot == null) {
            throw new IllegalArgumentException(
                    Intrinsics.stringPlus("Failed to find configured root that contains ", attachmentPath));
        }
        final Map.Entry<String, File> resolvedRoot = bestRoot;
        final String rootPath = resolvedRoot.getValue().getPath();
        // Strips the root prefix and the separator after it. For example, root "/data/x/cache" and
        // file "/data/x/cache/feedback/ab12/support-log.txt" give "feedback/ab12/support-log.txt";
        // a root ending in "/" has no separator left to skip.
        final String path =
                rootPath.endsWith("/")
                        ? attachmentPath.substring(rootPath.length())
                        : attachmentPath.substring(rootPath.length() + 1);
        final String encodedPath =
                Uri.encode(resolvedRoot.getKey())
                        + "/"
                        + Uri.encode(path, "/");
        final Uri uri =
                new Uri.Builder()
                        .scheme("content")
                        .authority(feedbackProvider.mAuthority)
                        .encodedPath(encodedPath)
                        .build();
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant covers URIs in the intent's data and ClipData, so the URI goes into
        // ClipData as well as EXTRA_STREAM, letting the mail app open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri(FEEDBACK_ATTACHMENT_NAME, uri));
        return intent;
    }

    /**
     * Deletes sibling folders of currentDir whose last modification is more than seven days old;
     * plain files, the current folder and blank names are left alone.
     */
    private void pruneFeedbackCache(final File currentDir, final File currentFile) {
        final long cutoff = System.currentTimeMillis() - FEEDBACK_CACHE_RETENTION_MS;
        final File parent = currentDir.getParentFile();
        if (parent == null) {
            return;
        }
        final File[] children = parent.listFiles();
        if (children == null) {
            return;
        }
        // Stale folders are collected first and deleted afterwards; a folder that fails to delete
        // stays until a later call.
        final ArrayList<File> stale =
                new ArrayList<File>();
        for (final File child : children) {
            if (child.isDirectory() && !child.equals(currentDir)) {
                final String name = child.getName();
                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                if (StringsKt.isBlank(name)) {
                    continue;
                }
                if (child.lastModified() < cutoff) {
                    stale.add(child);
                }
            }
        }
        for (final File file : stale) {
            Intrinsics.checkNotNull(file);
            FilesKt.deleteRecursively(file);
        }
    }

    // Reports the OS dynamic tonal palettes (API 31+) as ARGB values keyed by "family_tone";
    // answers null on older versions or when any palette color is missing.
    private void handleSystemColorsCall(final MethodCall call, final MethodChannel.Result result) {
        dispatchSystemColorsCall(this, call, result);
    }

    /**
     * Only the "palette" method is served, and below API 31 (S) the answer is null without any
     * lookup.
     */
    static void dispatchSystemColorsCall(
            final MainActivity activity,
            final MethodCall call,
            final MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        if (!Intrinsics.areEqual(call.method, "palette")) {
            result.notImplemented();
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            result.success(null);
            return;
        }
        final Map<String, Object> palette =
                new LinkedHashMap<String, Object>();
        // Five OS palettes x thirteen tones; a missing color yields null instead of a partial palette.
        for (final String family : CollectionsKt.listOf("accent1", "accent2", "accent3", "neutral1", "neutral2")) {
            for (final int tone : CollectionsKt.listOf(0, 10, 50, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000)) {
                // The name is built from family and tone, for example "system_accent1_500";
                // getIdentifier returns 0 when no such color exists.
                final int resId =
                        activity.getResources()
                                .getIdentifier(
                                        "system_"
                                                + family
                                                + "_"
                                                + tone,
                                        "color",
                                        "android");
                if (resId == 0) {
                    result.success(null);
                    return;
                }
                // getColor returns a signed ARGB int, and the mask turns it into an unsigned long:
                // opaque white 0xFFFFFFFF is -1 as an int and 4294967295 after masking. The
                // LinkedHashMap keeps family-then-tone order.
                palette.put(
                        family + "_" + tone,
                        (long) activity.getResources().getColor(resId, activity.getTheme()) & 0xFFFFFFFFL);
            }
        }
        result.success(palette);
    }

    /**
     * Has no members; the static Companion field holds its only instance.
     */
    public static final class Companion {
        private Companion() {}
    }
}
