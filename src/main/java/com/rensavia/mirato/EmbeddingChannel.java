/*
 * Installs embedding model files from bundled assets into a revision-named directory under
 * no-backup storage, and loads the onnxruntime native library. It serves the channel calls
 * "prepare" and "loadRuntime". Both calls are queued on one single-thread executor, so the jobs
 * run one after another in submission order, away from the calling thread. runPrepare and
 * runLoadRuntime post their replies back with runOnUiThread. installAssets reads
 * embedding/manifest.json, checks every listed asset against its SHA-256, copies in any that are
 * missing or differ, removes other revision directories and returns a map of paths. dispose clears
 * the handler and shuts the executor down.
 */
package com.rensavia.mirato;

import android.app.Activity;
import android.system.Os;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Bridge for the "com.rensavia.mirato/embedding" channel. "prepare" and "loadRuntime" run on the
 * worker thread, and their replies are posted back with runOnUiThread.
 */
public final class EmbeddingChannel {
    private final Activity activity;
    private final MethodChannel channel;
    /**
     * Set only after loadLibrary returns, so a failed load is tried again on the next call. It is
     * volatile so that a later task on any thread sees the write.
     */
    private volatile boolean runtimeLoaded;
    /**
     * The single thread runs queued jobs strictly one at a time, so two queued prepare jobs do not
     * copy files into the same directory at once.
     */
    private final ExecutorService worker;

    public EmbeddingChannel(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        this.worker = Executors.newSingleThreadExecutor();
        MethodChannel channel = new MethodChannel(messenger, "com.rensavia.mirato/embedding");
        this.channel = channel;
        channel.setMethodCallHandler(new ChannelHandler(1, this));
    }

    /**
     * Known methods return at once after queueing a task, and their result is completed later. An
     * unknown name is answered with notImplemented straight away.
     */
    private static final void dispatchCall(EmbeddingChannel channel, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (Intrinsics.areEqual(method, "prepare")) {
            channel.worker.execute(new EmbeddingTask(channel, result, 0));
            return;
        }
        if (Intrinsics.areEqual(method, "loadRuntime")) {
            channel.worker.execute(new EmbeddingTask(channel, result, 1));
        } else {
            result.notImplemented();
        }
    }

    public static void handleMethodCall(EmbeddingChannel channel, MethodCall call, MethodChannel.Result result) {
        dispatchCall(channel, call, result);
    }

    /**
     * Public static entry points used by the task classes. Each only delegates to a private
     * method.
     */
    public static void loadRuntimeTask(EmbeddingChannel channel, MethodChannel.Result result) {
        runLoadRuntime(channel, result);
    }

    public static void prepareTask(EmbeddingChannel channel, MethodChannel.Result result) {
        runPrepare(channel, result);
    }

    public static void replyWithAssetsTask(EmbeddingChannel channel, MethodChannel.Result result) {
        replyWithAssets(result, channel);
    }

    /**
     * Reads the file in 64 KiB chunks so that large model files are hashed without loading them
     * whole. The result is 64 lower-case hex characters, the same form as the manifest checksums.
     */
    private final String digest(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[65536];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read < 0) {
                    break;
                }
                messageDigest.update(buffer, 0, read);
            }
        } catch (Throwable e) {
            CloseableKt.closeFinally(fileInputStream, e);
            throw e;
        }
        CloseableKt.closeFinally(fileInputStream, null);
        byte[] hash = messageDigest.digest();
        // Lower-case hex encoding of the hash.
        StringBuilder builder = new StringBuilder();
        builder.append("");
        int count = 0;
        for (byte b : hash) {
            if (++count > 1) {
                builder.append("");
            }
            // Each byte becomes exactly two hex characters. For example, bytes {0x0a, -1} give
            // "0aff".
            builder.append(toHex(b));
        }
        builder.append("");
        return builder.toString();
    }

    private static final CharSequence toHex(byte b) {
        // Masking with 255 turns a signed byte into 0 to 255. Without it, -1 would format as
        // "ffffffff" instead of "ff".
        return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(b & 255)}, 1));
    }

    public static void reportLoadError(MethodChannel.Result result, Throwable error) {
        sendLoadError(result, error);
    }

    public static void reportPrepareError(MethodChannel.Result result, Throwable error) {
        sendPrepareError(result, error);
    }

    public static void replyNull(MethodChannel.Result result) {
        completeWithNull(result);
    }

    /**
     * Throws if the manifest is unreadable or malformed, if an asset cannot be copied or verified,
     * or if the directory cannot be made. The original throwable is passed up through sneakyThrow.
     */
    private final Map<String, String> installAssets() {
        try {
            InputStream manifestStream = this.activity.getAssets().open("embedding/manifest.json");
            InputStreamReader inputStreamReader = new InputStreamReader(manifestStream, Charsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
            String manifestText;
            try {
                manifestText = TextStreamsKt.readText(bufferedReader);
            } catch (Throwable e) {
                CloseableKt.closeFinally(bufferedReader, e);
                throw e;
            }
            CloseableKt.closeFinally(bufferedReader, null);
            // The manifest needs "revision" and a non-empty "sha256" object that maps asset names
            // to expected hex digests. "model" and "adapter" are optional.
            JSONObject manifest = new JSONObject(manifestText);
            String revision = manifest.getString("revision");
            // The revision must be exactly 64 lower-case hex characters. It becomes part of the
            // directory name, and it is the form that removeStaleModels recognises.
            Pattern revisionPattern = Pattern.compile("[a-f0-9]{64}");
            if (!revisionPattern.matcher(revision).matches()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // optString gives "" for a missing key, and a blank value falls back to the built-in
            // default id.
            String modelId = manifest.optString("model");
            if (StringsKt.isBlank(modelId)) {
                modelId = "bge-small-zh-v1.5-int8";
            }
            String adapter = manifest.optString("adapter");
            if (StringsKt.isBlank(adapter)) {
                adapter = "bge";
            }
            JSONObject checksums = manifest.getJSONObject("sha256");
            Iterator<String> keys = checksums.keys();
            List assetNames = SequencesKt.toList(SequencesKt.asSequence(keys));
            if (assetNames.isEmpty()) {
                throw new IllegalArgumentException("manifest.sha256 为空");
            }
            // The first name ending in ".onnx" becomes the model path and the first ending in
            // ".json" the tokenizer path, with case-sensitive matching in JSONObject key order.
            // For example, with keys model.onnx, tokenizer.json and vocab.txt, all three are
            // installed, but only the first two are returned.
            Iterator onnxIterator = assetNames.iterator();
            Object onnxEntry;
            while (true) {
                if (!onnxIterator.hasNext()) {
                    onnxEntry = null;
                    break;
                }
                Object next = onnxIterator.next();
                String name = (String) next;
                if (StringsKt.endsWith(name, ".onnx", false)) {
                    onnxEntry = next;
                    break;
                }
            }
            String modelAsset = (String) onnxEntry;
            if (modelAsset == null) {
                throw new IllegalStateException("manifest 未声明 .onnx 资产");
            }
            Iterator jsonIterator = assetNames.iterator();
            Object jsonEntry;
            while (true) {
                if (!jsonIterator.hasNext()) {
                    jsonEntry = null;
                    break;
                }
                Object next = jsonIterator.next();
                String name = (String) next;
                if (StringsKt.endsWith(name, ".json", false)) {
                    jsonEntry = next;
                    break;
                }
            }
            String tokenizerAsset = (String) jsonEntry;
            if (tokenizerAsset == null) {
                throw new IllegalStateException("manifest 未声明 .json 资产");
            }
            // A new revision or model id gives a fresh directory, such as
            // models/bge-small-zh-v1.5-int8-<revision>, so files from different revisions are
            // never mixed.
            File modelDir = new File(this.activity.getNoBackupFilesDir(), "models/" + modelId + "-" + revision);
            // mkdirs returns false when the directory already exists, so isDirectory tells that
            // case apart from a real failure.
            if (!modelDir.mkdirs() && !modelDir.isDirectory()) {
                throw new IllegalStateException("Check failed.");
            }
            Iterator assetIterator = assetNames.iterator();
            while (assetIterator.hasNext()) {
                String assetName = (String) assetIterator.next();
                File target = new File(modelDir, assetName);
                String expected = checksums.getString(assetName);
                // A file already in place with the expected digest is left untouched, so a repeat
                // prepare only re-hashes the files.
                if (!target.isFile() || !Intrinsics.areEqual(digest(target), expected)) {
                    // Copy into a temporary file, verify it, then move it into place.
                    File part = new File(modelDir, assetName + ".part");
                    try {
                        InputStream input = this.activity.getAssets().open("embedding/" + assetName);
                        try {
                            FileOutputStream output = new FileOutputStream(part);
                            try {
                                byte[] buffer = new byte[8192];
                                for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                                    output.write(buffer, 0, read);
                                }
                            } catch (Throwable e) {
                                CloseableKt.closeFinally(output, e);
                                throw e;
                            }
                            CloseableKt.closeFinally(output, null);
                        } catch (Throwable e) {
                            CloseableKt.closeFinally(input, e);
                            throw e;
                        }
                        CloseableKt.closeFinally(input, null);
                        // Checking the copy catches a bundled asset that does not match the
                        // manifest, and the target is then left as it was.
                        if (!Intrinsics.areEqual(digest(part), expected)) {
                            String message = "Model asset checksum mismatch: " + assetName;
                            throw new IllegalStateException(message.toString());
                        }
                        if (!part.renameTo(target)) {
                            String message = "Could not install model asset: " + assetName;
                            throw new IllegalStateException(message.toString());
                        }
                    } finally {
                        // After a successful rename the .part file no longer exists, so this
                        // delete only clears leftovers from a failed copy or check.
                        part.delete();
                    }
                }
            }
            // Runs only after every asset is verified, so older revisions are removed only once
            // the new one is complete.
            removeStaleModels(modelDir);
            Pair[] paths = new Pair[5];
            paths[0] = new Pair("model", new File(modelDir, modelAsset).getAbsolutePath());
            paths[1] = new Pair("tokenizer", new File(modelDir, tokenizerAsset).getAbsolutePath());
            paths[2] = new Pair("adapter", adapter);
            paths[3] = new Pair("id", modelId);
            // The cache file sits in cacheDir and not under models/, so removeStaleModels does not
            // touch it and it outlives revision changes.
            paths[4] = new Pair("cache", new File(this.activity.getCacheDir(), "embedding-v1.sqlite").getAbsolutePath());
            return MapsKt.mapOf(paths);
        } catch (Throwable e) {
            // Passes the throwable on unchanged, checked ones such as IOException or JSONException
            // included, and does not wrap it.
            throw sneakyThrow(e);
        }
    }

    /**
     * Both the success path and the error path reply on the UI thread, because Flutter results are
     * completed on the platform thread.
     */
    private static final void runPrepare(EmbeddingChannel channel, MethodChannel.Result result) {
        try {
            final Map<String, String> assets = channel.installAssets();
            channel.activity.runOnUiThread(() -> result.success(assets));
        } catch (Throwable e) {
            channel.activity.runOnUiThread(new ErrorReplyTask(result, e, 0));
        }
    }

    /**
     * Unlike runPrepare, this replies on the current thread, and any failure from installAssets
     * propagates to the caller.
     */
    private static final void replyWithAssets(MethodChannel.Result result, EmbeddingChannel channel) {
        result.success(channel.installAssets());
    }

    private static final void sendPrepareError(MethodChannel.Result result, Throwable error) {
        // The message is the throwable's toString, which is its class name plus its message, and
        // no details object is sent.
        result.error("embedding", error.toString(), null);
    }

    private static final void runLoadRuntime(EmbeddingChannel channel, MethodChannel.Result result) {
        try {
            channel.loadRuntime();
            channel.activity.runOnUiThread(new ReplyTask(result, 0));
        } catch (Throwable e) {
            channel.activity.runOnUiThread(new ErrorReplyTask(result, e, 1));
        }
    }

    private static final void completeWithNull(MethodChannel.Result result) {
        result.success(null);
    }

    private static final void sendLoadError(MethodChannel.Result result, Throwable error) {
        result.error("embedding", error.toString(), null);
    }

    /**
     * Returns early once loaded, so repeated loadRuntime calls cost nothing.
     */
    private final void loadRuntime() {
        if (this.runtimeLoaded) {
            return;
        }
        try {
            // The variable is set before loadLibrary so it is already in the environment when the
            // library is loaded. A setenv failure is caught, and loading continues.
            Os.setenv("OMP_NUM_THREADS", "1", true);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
        System.loadLibrary("onnxruntime");
        this.runtimeLoaded = true;
    }

    /**
     * Deletes sibling directories whose names end in "-" plus 64 hex characters, except the
     * current one, whatever their model id. For example, "bge-small-zh-v1.5-int8-<old revision>"
     * is removed, and a folder named "tmp" is kept.
     */
    private final void removeStaleModels(File current) {
        Pattern modelDirPattern = Pattern.compile(".+-[a-f0-9]{64}");
        File parentFile = current.getParentFile();
        if (parentFile == null) {
            return;
        }
        File[] files = parentFile.listFiles();
        if (files == null) {
            // listFiles returns null when the parent cannot be listed, and that case is treated as
            // an empty folder.
            files = new File[0];
        }
        for (File file : files) {
            if (file.isDirectory() && !Intrinsics.areEqual(file.getName(), current.getName())) {
                String name = file.getName();
                if (modelDirPattern.matcher(name).matches()) {
                    try {
                        FilesKt.deleteRecursively(file);
                    } catch (Throwable e) {
                        // A directory that cannot be deleted is skipped, so pruning does not make
                        // prepare fail.
                        ResultKt.createFailure(e);
                    }
                }
            }
        }
    }

    /**
     * The handler is cleared first so that no new jobs arrive. shutdown lets jobs already queued
     * finish but accepts no more.
     */
    public final void dispose() {
        this.channel.setMethodCallHandler(null);
        this.worker.shutdown();
    }

    /**
     * Because the type parameter is erased, the cast is never checked and the original throwable
     * is thrown as it is. The RuntimeException return type only lets callers write "throw
     * sneakyThrow(e)". The method never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
