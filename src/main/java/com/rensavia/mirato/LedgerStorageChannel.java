/*
 * onMethodCall sorts the calls. The three picker methods keep the caller's Result in a pending
 * field and start a system activity. Every other method is queued on the worker as a LedgerTask.
 * The activity later passes each activity result to onActivityResult, which takes and clears the
 * matching pending Result by request code. It treats a missing Uri as a cancel and otherwise
 * answers directly or hands the Uri to the worker. Worker code never answers a Result itself; it
 * posts the answer with runOnUiThread. One pending slot is kept per picker kind.
 */
package com.rensavia.mirato;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Base64;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge for the "com.rensavia.mirato/ledger_storage" channel: picks a ledger folder or file
 * through the system pickers, reads and writes ledger files under a picked folder, and exports a
 * recovery package. File work runs on one worker thread; replies are posted to the main thread.
 */
public final class LedgerStorageChannel {
    // Distinct from VoiceChannel's codes: MainActivity offers every result to voice first.
    static final int REQUEST_TREE = 0x4c01;
    /**
     * onActivityResult claims only these three codes and returns false for any other.
     */
    static final int REQUEST_FILE = 0x4c02;
    static final int REQUEST_EXPORT = 0x4c03;

    private final Activity activity;
    private final MethodChannel channel;
    /**
     * A single thread, so reads, writes, picked-file reads and exports run one at a time in the
     * order they were queued.
     */
    private final ExecutorService worker;
    /**
     * Set when a picker starts and cleared in onActivityResult. A second call of the same kind
     * made before the first is answered replaces the stored Result.
     */
    private MethodChannel.Result pendingTree;
    private MethodChannel.Result pendingFile;
    private MethodChannel.Result pendingExport;
    /**
     * Kept from exportRecovery until the save dialog answers, then passed to export together with
     * the picked Uri.
     */
    private String pendingJson;
    private List<LedgerPlatform.RecoveryChange> pendingChanges;

    public LedgerStorageChannel(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        this.worker = Executors.newSingleThreadExecutor();
        MethodChannel channel = new MethodChannel(messenger, "com.rensavia.mirato/ledger_storage");
        this.channel = channel;
        // The handler is registered only after the worker exists, because every non-picker call is
        // queued on it.
        channel.setMethodCallHandler(new ChannelHandler(2, this));
    }

    /** Pickers start on the main thread; read and write go to the worker. */
    public static void onMethodCall(LedgerStorageChannel channel, MethodCall call, MethodChannel.Result result) {
        final String method = call.method;
        // Read, write and persistable grants are all requested so that onActivityResult can
        // persist access to the picked tree.
        if (Intrinsics.areEqual(method, "pickDirectory")) {
            channel.pendingTree = result;
            channel.activity.startActivityForResult(
                    new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION),
                    REQUEST_TREE);
        } else if (Intrinsics.areEqual(method, "pickFile")) {
            channel.pendingFile = result;
            // Any MIME type is offered, but only openable documents, since the picked file is read
            // through a stream.
            channel.activity.startActivityForResult(
                    new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
                    REQUEST_FILE);
        } else if (Intrinsics.areEqual(method, "exportRecovery")) {
            // The pending JSON is parsed before anything is stored. A bad payload therefore fails
            // the call at once: the dialog is not opened and the earlier pending fields are left
            // as they were.
            try {
                final String pending = call.argument("pending");
                channel.pendingChanges = recoveryChanges(pending);
                channel.pendingJson = pending;
                channel.pendingExport = result;
                channel.activity.startActivityForResult(
                        new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("application/zip")
                                .putExtra(Intent.EXTRA_TITLE, "mirato-recovery.zip"),
                        REQUEST_EXPORT);
            } catch (Exception e) {
                channel.activity.runOnUiThread(new ExceptionReplyTask(result, e, 0));
            }
        } else {
            // Every other method, known or not, is queued on the worker.
            channel.worker.execute(new LedgerTask(call, channel, result));
        }
    }

    /** Runs on the worker: read and write; anything else is not implemented. */
    public static void dispatchCall(MethodCall call, LedgerStorageChannel channel, MethodChannel.Result result) {
        // The answer is computed on the worker, but each reply is posted to the main thread, where
        // Flutter expects a Result to be answered.
        try {
            final Object answer;
            if (Intrinsics.areEqual(call.method, "read")) {
                answer = channel.read(call);
            } else if (Intrinsics.areEqual(call.method, "write")) {
                answer = channel.write(call);
            } else {
                // The early return keeps a success from following the notImplemented reply.
                channel.activity.runOnUiThread(result::notImplemented);
                return;
            }
            channel.activity.runOnUiThread(() -> result.success(answer));
        } catch (Exception e) {
            channel.activity.runOnUiThread(new ExceptionReplyTask(result, e, 1));
        }
    }

    /** Runs on the worker: the picked file's name and decoded text. */
    public static void readPickedFile(LedgerStorageChannel channel, Uri uri, MethodChannel.Result result) {
        // The whole picked file is read into memory. The name falls back to the Uri's last path
        // segment when the provider gives none.
        try {
            final Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("name", channel.displayName(uri));
            answer.put("text", LedgerPlatform.INSTANCE.decodeLedgerText(channel.readBytes(uri)));
            channel.activity.runOnUiThread(() -> result.success(answer));
        } catch (Exception e) {
            channel.activity.runOnUiThread(new ExceptionReplyTask(result, e, 2));
        }
    }

    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null Uri covers three cases: a non-OK result code, missing data, or data without a
        // Uri. All three take the cancel branch.
        final Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        switch (requestCode) {
            case REQUEST_TREE: {
                // The Result is taken and the slot cleared before answering, so the slot is free
                // for the next pick.
                final MethodChannel.Result result = pendingTree;
                pendingTree = null;
                if (uri == null) {
                    activity.runOnUiThread(new ReplyTask(result, 1));
                } else {
                    // Access is persisted so the tree Uri can still be opened in later read and
                    // write calls.
                    activity.getContentResolver().takePersistableUriPermission(
                            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    result.success(uri.toString());
                }
                return true;
            }
            case REQUEST_FILE: {
                final MethodChannel.Result result = pendingFile;
                pendingFile = null;
                if (uri == null) {
                    activity.runOnUiThread(new ReplyTask(result, 2));
                } else {
                    // The picked file's name and text are read on the worker, not on the main
                    // thread.
                    worker.execute(new LedgerTask(this, uri, result));
                }
                return true;
            }
            case REQUEST_EXPORT: {
                // All three pending values are copied to locals before the fields are cleared,
                // because export runs later on the worker, by which time a new exportRecovery may
                // have replaced them.
                final MethodChannel.Result result = pendingExport;
                final String json = pendingJson;
                final List<LedgerPlatform.RecoveryChange> changes = pendingChanges;
                pendingExport = null;
                pendingJson = null;
                pendingChanges = null;
                if (uri == null) {
                    activity.runOnUiThread(new ReplyTask(result, 2));
                } else {
                    worker.execute(() -> export(uri, json, changes, result));
                }
                return true;
            }
            default:
                // Not one of this channel's codes, so the caller can offer the result elsewhere.
                return false;
        }
    }

    /**
     * A cancelled pick answers null rather than an error.
     */
    public static void replyNoTree(MethodChannel.Result result) {
        result.success(null);
    }

    public static void replyNoPick(MethodChannel.Result result) {
        result.success(null);
    }

    /**
     * Each error reply uses a code naming the failing step and carries the exception's message,
     * with no details.
     */
    public static void replyCallError(MethodChannel.Result result, Exception error) {
        result.error("ledger_storage", error.getMessage(), null);
    }

    public static void replyReadError(MethodChannel.Result result, Exception error) {
        result.error("read_failed", error.getMessage(), null);
    }

    public static void replyExportError(MethodChannel.Result result, Exception error) {
        result.error("export_failed", error.getMessage(), null);
    }

    /**
     * The handler is removed first so that no new calls reach the worker. shutdown lets tasks
     * already queued finish, and they still post their replies.
     */
    public final void dispose() {
        this.channel.setMethodCallHandler(null);
        this.worker.shutdown();
    }

    /**
     * The changes of the pending-writes JSON. Each needs a safe relative path and an after; a
     * missing before marks a file that the write creates.
     */
    static List<LedgerPlatform.RecoveryChange> recoveryChanges(String pendingJson) throws JSONException {
        // getJSONArray throws a JSONException when "changes" is missing or is not an array.
        final JSONArray array = new JSONObject(pendingJson).getJSONArray("changes");
        final List<LedgerPlatform.RecoveryChange> changes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject change = array.getJSONObject(i);
            // optString gives "" for a missing path, and that is what gets checked.
            final String path = change.optString("path");
            // The returned parts are discarded; the call is made only for the checks
            // safeRelativeParts applies to the path.
            LedgerPlatform.INSTANCE.safeRelativeParts(path);
            // isNull is true both for a missing key and for JSON null.
            if (change.isNull("after")) {
                throw new IllegalArgumentException("change without after: " + path);
            }
            // For example, {"path":"a/b.txt","before":null,"after":"aGk="} gives a null before,
            // marking a created file, and an after of the two bytes "hi". Malformed Base64 throws.
            final byte[] before = change.isNull("before") ? null : Base64.decode(change.getString("before"), Base64.DEFAULT);
            changes.add(new LedgerPlatform.RecoveryChange(
                    path, before, Base64.decode(change.getString("after"), Base64.DEFAULT)));
        }
        return changes;
    }

    private void export(Uri uri, String json, List<LedgerPlatform.RecoveryChange> changes, MethodChannel.Result result) {
        // The "wt" mode truncates, so a shorter zip leaves no tail of an older file behind.
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt")) {
            // A null stream is turned into an exception so that it takes the same error reply as
            // any other failure.
            if (out == null) {
                throw new FileNotFoundException(uri.toString());
            }
            // The whole zip is built in memory and written in a single call.
            out.write(LedgerPlatform.INSTANCE.buildRecoveryZip(json, changes));
            activity.runOnUiThread(() -> result.success(uri.toString()));
        } catch (Exception e) {
            activity.runOnUiThread(new ExceptionReplyTask(result, e, 0));
        }
    }

    /** Answers unchanged when the known stamp still holds, else the text with its stamp. */
    private Map<String, Object> read(MethodCall call) throws IOException {
        final Uri tree = Uri.parse(call.argument("tree"));
        final Uri doc = find(tree, LedgerPlatform.INSTANCE.safeRelativeParts(call.argument("path")), false);
        // Either field of the known stamp may be null when Dart has none. toLong accepts any
        // Number, because the codec may deliver an Integer or a Long.
        final LedgerPlatform.FileStamp known =
                new LedgerPlatform.FileStamp(toLong(call.argument("size")), toLong(call.argument("mtime")));
        final Map<String, Object> answer = new LinkedHashMap<>();
        // When mustRead says no, the answer holds only unchanged=true, with no text or stamp.
        if (!LedgerPlatform.INSTANCE.mustRead(stat(doc), known)) {
            answer.put("unchanged", true);
            return answer;
        }
        // stableStampAround is given a stat supplier and the read. Its first value is the decoded
        // text, and the stamp sits in the second value's second slot.
        final Pair<String, Pair<Object, LedgerPlatform.FileStamp>> read =
                LedgerPlatform.INSTANCE.stableStampAround(
                        () -> new Pair<>(doc, stat(doc)),
                        () -> LedgerPlatform.INSTANCE.decodeLedgerText(readBytesUnchecked(doc)));
        answer.put("unchanged", false);
        answer.put("text", read.getFirst());
        // With no stamp, size and mtime are both answered as null.
        putStamp(answer, read.getSecond() == null ? null : read.getSecond().getSecond());
        return answer;
    }

    /** Creates missing folders and the file, writes the text and answers the new stamp. */
    private Map<String, Object> write(MethodCall call) throws IOException {
        final Uri tree = Uri.parse(call.argument("tree"));
        // With create set, missing folders and the file are made before the write.
        final Uri doc = find(tree, LedgerPlatform.INSTANCE.safeRelativeParts(call.argument("path")), true);
        try (OutputStream out = activity.getContentResolver().openOutputStream(doc, "wt")) {
            if (out == null) {
                throw new FileNotFoundException(doc.toString());
            }
            // The text argument must be a String. The text is written as UTF-8 over the truncated
            // document.
            out.write(((String) call.argument("text")).getBytes(Charsets.UTF_8));
        }
        final Map<String, Object> answer = new LinkedHashMap<>();
        // The stamp is read after the stream is closed, so it reflects the finished write.
        putStamp(answer, stat(doc));
        return answer;
    }

    private static void putStamp(Map<String, Object> answer, LedgerPlatform.FileStamp stamp) {
        // Both keys are always present, each null when the stamp or that field is unknown.
        answer.put("size", stamp == null ? null : stamp.getSize());
        answer.put("mtime", stamp == null ? null : stamp.getMtime());
    }

    /** The document at parts under the tree; with create, missing folders and the file are made. */
    private Uri find(Uri tree, List<String> parts, boolean create) throws IOException {
        final ContentResolver resolver = activity.getContentResolver();
        // The walk starts at the tree's root document. An empty parts list returns that root
        // itself.
        String parentId = DocumentsContract.getTreeDocumentId(tree);
        for (int i = 0; i < parts.size(); i++) {
            final String name = parts.get(i);
            // Only the last part becomes a text/plain file; every earlier missing part is made as
            // a folder. For example, with parts [books, main.ledger] and books missing, the folder
            // books is created first and then the file main.ledger inside it.
            final boolean last = i == parts.size() - 1;
            String childId = childId(tree, parentId, name);
            if (childId == null) {
                if (!create) {
                    // Without create, the first missing part fails with the whole relative path in
                    // the message.
                    throw new FileNotFoundException(String.join("/", parts));
                }
                final Uri made = DocumentsContract.createDocument(
                        resolver,
                        DocumentsContract.buildDocumentUriUsingTree(tree, parentId),
                        last ? "text/plain" : DocumentsContract.Document.MIME_TYPE_DIR,
                        name);
                if (made == null) {
                    throw new IOException("Could not create " + name);
                }
                // The made document's id becomes the parent for the next part, so creation
                // continues under it.
                childId = DocumentsContract.getDocumentId(made);
            }
            parentId = childId;
        }
        return DocumentsContract.buildDocumentUriUsingTree(tree, parentId);
    }

    private String childId(Uri tree, String parentId, String name) {
        final Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
        try (Cursor cursor = activity.getContentResolver().query(
                children,
                new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                null, null, null)) {
            // Every child is scanned linearly. When names repeat, the first match wins, and a null
            // cursor counts as no match.
            while (cursor != null && cursor.moveToNext()) {
                if (name.equals(cursor.getString(1))) {
                    return cursor.getString(0);
                }
            }
        }
        return null;
    }

    /** The document's size and last-modified time, or null when it can't be read. */
    private LedgerPlatform.FileStamp stat(Uri doc) {
        try (Cursor cursor = activity.getContentResolver().query(
                doc,
                new String[] {DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED},
                null, null, null)) {
            // No cursor or no row means the stamp is unknown, and the method answers null.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return new LedgerPlatform.FileStamp(
                    cursor.isNull(0) ? null : cursor.getLong(0), cursor.isNull(1) ? null : cursor.getLong(1));
        }
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(
                uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        final String segment = uri.getLastPathSegment();
        // With no display name and no path segment, the name is "".
        return segment == null ? "" : segment;
    }

    private byte[] readBytes(Uri uri) throws IOException {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new FileNotFoundException(uri.toString());
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            // The read continues to end of stream with no size limit.
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    private byte[] readBytesUnchecked(Uri uri) {
        try {
            return readBytes(uri);
        } catch (IOException e) {
            // The IOException is wrapped so the read fits inside the supplier passed to
            // stableStampAround.
            throw new IllegalStateException(e);
        }
    }

    private static Long toLong(Object value) {
        // A non-Number argument throws ClassCastException.
        return value == null ? null : ((Number) value).longValue();
    }
}
