/*
 * Receives share intents from the activity, reads each shared stream through the content resolver
 * into a SharedStream, and passes the streams plus any shared text to SharedIntake to build queue
 * items. The entry point is handle: it drops repeat and non-share intents, offers the accepted
 * items to the SharedQueue, then sends "shared" over the method channel. Dart then calls
 * takePending, which ChannelHandler kind 4 routes to dispatchCall to drain that same queue. All
 * stream and name reads run synchronously inside handle, on the caller's thread.
 */
package com.rensavia.mirato;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

/**
 * Delivers content that other apps share with this app (`SEND` / `SEND_MULTIPLE` intents).
 * `takePending` drains the queue; `shared` tells Dart that something was queued.
 */
public final class SharedTemplateChannel {
    /**
     * Used only for its content resolver, both for display-name queries and for opening streams.
     */
    private final Activity activity;
    private final MethodChannel channel;
    /**
     * Written by handle and drained by dispatchCall, so both ends of a share go through this one
     * queue.
     */
    private final SharedQueue queue;
    /** The intent last turned into a queue entry; seeing the same object again is ignored. */
    private Intent lastHandled;

    public SharedTemplateChannel(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        this.channel = new MethodChannel(messenger, "com.rensavia.mirato/shared_template");
        this.queue = new SharedQueue(SharedIntake.MAX_PENDING);
        // Kind 4 makes ChannelHandler forward every call on this channel to dispatchCall with this
        // instance.
        channel.setMethodCallHandler(new ChannelHandler(4, this));
    }

    /** Detaches the method call handler. */
    public final void dispose() {
        // After this, takePending is no longer answered here, but handle can still queue entries
        // and send "shared".
        channel.setMethodCallHandler(null);
    }

    /**
     * Turns an incoming share Intent into a queue entry and notifies Dart. Only `SEND` and
     * `SEND_MULTIPLE` are accepted; shared streams are read right away, text travels along.
     * Returns whether the intent was queued.
     */
    public final boolean handle(Intent intent) {
        // The check is by identity, so the same Intent object delivered twice is queued once,
        // while an equal but distinct Intent object is not filtered.
        if (intent == null || intent == this.lastHandled) {
            return false;
        }
        // Computed from the action, the presence of EXTRA_STREAM and the number of Uri-bearing
        // clip items, before any stream is opened.
        boolean hasStream = SharedIntake.INSTANCE.hasStream(
                intent.getAction(),
                intent.hasExtra("android.intent.extra.STREAM"),
                clipUriCount(intent)
        );
        List<Map<String, String>> items = itemsOf(intent);
        // Null means the action is absent or is neither SEND nor SEND_MULTIPLE.
        if (items == null) return false;
        // An empty item list is still accepted when hasStream reports that a stream was offered.
        if (items.isEmpty() && !hasStream) return false;
        // Set only once the intent is accepted, so a rejected Intent object can be considered
        // again later.
        this.lastHandled = intent;
        // Offering before notifying means a takePending sent in reply to "shared" finds this
        // entry; the timestamp is wall-clock milliseconds.
        queue.offer(items, System.currentTimeMillis(), hasStream);
        channel.invokeMethod("shared", null, null);
        return true;
    }

    /** Answers `takePending` with the queued shares; any other method is not handled. */
    public static void dispatchCall(SharedTemplateChannel channel, MethodCall call, MethodChannel.Result result) {
        if (Intrinsics.areEqual(call.method, "takePending")) {
            result.success(channel.queue.take());
        } else {
            result.notImplemented();
        }
    }

    /** Number of items in the share's `ClipData` that carry a Uri. */
    private int clipUriCount(Intent intent) {
        ClipData clip = intent.getClipData();
        if (clip == null) {
            return 0;
        }
        int count = 0;
        // Text-only clip items are skipped; for example, three items where one carries only text
        // give a count of 2.
        for (int i = 0; i < clip.getItemCount(); i++) {
            if (clip.getItemAt(i).getUri() != null) count++;
        }
        return count;
    }

    /**
     * Reads the streams of a `SEND` / `SEND_MULTIPLE` intent and builds the queue items together
     * with its text. Returns null for any other action.
     */
    private List<Map<String, String>> itemsOf(Intent intent) {
        String action = intent.getAction();
        if (action == null) return null;
        List<Uri> streams;
        switch (action) {
            case "android.intent.action.SEND": {
                // When the extra is present but is not a Uri, streamOf gives null, and that single
                // null slot later becomes a flagged entry with an empty name.
                streams = intent.hasExtra(Intent.EXTRA_STREAM)
                        ? CollectionsKt.listOf(streamOf(intent))
                        : CollectionsKt.emptyList();
                break;
            }
            case "android.intent.action.SEND_MULTIPLE": {
                ArrayList<Parcelable> parcelables =
                        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (parcelables != null) {
                    streams = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parcelables, 10));
                    for (Parcelable parcelable : parcelables) {
                        // Non-Uri parcelables are kept as null so the list keeps one slot per
                        // shared parcelable; each null later becomes a flagged entry.
                        streams.add(parcelable instanceof Uri ? (Uri) parcelable : null);
                    }
                } else {
                    streams = null;
                }
                if (streams == null) streams = CollectionsKt.emptyList();
                break;
            }
            default:
                return null;
        }
        // Only the streams returned here are opened, so anything left out is never read.
        Iterable<Uri> capped = SharedIntake.INSTANCE.capStreams(streams);
        ArrayList<SharedStream> sharedStreams = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(capped, 10));
        for (Uri uri : capped) {
            // A null slot is never opened; it goes straight to the flagged entry below.
            SharedStream stream = uri != null ? readItem(uri) : null;
            if (stream == null) {
                // A stream that could not be read still enters, flagged, under whatever name is known.
                String name = uri != null ? displayName(uri) : "";
                stream = new SharedStream(name, null, true);
            }
            sharedStreams.add(stream);
        }
        return SharedIntake.INSTANCE.buildItems(sharedStreams, textOf(intent));
    }

    private Uri streamOf(Intent intent) {
        Parcelable parcelable = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        return parcelable instanceof Uri ? (Uri) parcelable : null;
    }

    private String textOf(Intent intent) {
        String text = null;
        // A single EXTRA_TEXT wins; the list form is read only when that is absent and is combined
        // with a newline separator argument.
        CharSequence single = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (single != null) text = single.toString();
        if (text == null) {
            ArrayList<CharSequence> list = intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT);
            if (list != null) text = CollectionsKt.joinToString(list, "\n", "", "", -1, "...", null);
        }
        return text;
    }

    /** The provider's display name, else the last path segment, else an empty string. */
    private String displayName(Uri uri) {
        // Try-with-resources closes the cursor. A failing query, a null cursor, no rows or a
        // missing column all fall through to the path segment.
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("_display_name");
                if (columnIndex >= 0) {
                    String name = cursor.getString(columnIndex);
                    // A row whose name is null gives an empty string, not the path segment.
                    return name == null ? "" : name;
                }
            }
        } catch (Exception e) {
            // Fall back to the path segment below.
        }
        // For example, a Uri whose path ends in notes.txt yields "notes.txt" when the provider
        // gives no name.
        String lastPathSegment = uri.getLastPathSegment();
        return lastPathSegment != null ? lastPathSegment : "";
    }

    /**
     * Reads a shared stream as UTF-8 text. Content larger than 1 MiB is kept without text;
     * a stream that cannot be opened or read gives null.
     */
    private SharedStream readItem(Uri uri) {
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            if (input == null) return null;
            // The single byte beyond 1 MiB shows that content is oversized without reading the
            // whole stream.
            byte[] buffer = new byte[SharedIntake.MAX_PART_BYTES + 1];
            int size = 0;
            int read;
            // Reading stops once the buffer is full or read returns zero or less, so at most
            // 1,048,577 bytes are ever read.
            while (size < buffer.length && (read = input.read(buffer, size, buffer.length - size)) > 0) {
                size += read;
            }
            String content = null;
            // A 1,048,576-byte stream is decoded. Anything longer stops at size 1,048,577 and
            // keeps null content, but the entry is still returned unflagged with its name.
            if (size <= SharedIntake.MAX_PART_BYTES) {
                content = new String(buffer, 0, size, Charsets.UTF_8);
            }
            return new SharedStream(displayName(uri), content, false);
        } catch (Exception e) {
            // Any failure, including one from the read loop, gives null, and itemsOf then adds a
            // flagged entry instead.
            return null;
        }
    }
}
