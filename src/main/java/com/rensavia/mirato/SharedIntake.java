/*
 * Turns shared content into a list of string maps, one per part: up to four streams first, in
 * order, then the plain text if it is not blank. Each map has source, name and text keys. Parts
 * whose content is not passed on get empty text and an "unreadable" or "oversized" flag set to
 * "1". Text size is measured in UTF-8 bytes by counting, not by encoding.
 */
package com.rensavia.mirato;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/** Android-free helpers for building the shared-item payloads. */
public final class SharedIntake {

    public static final SharedIntake INSTANCE = new SharedIntake();

    private SharedIntake() {}

    public static final int MAX_PENDING = 4;

    // Maximum number of shared streams read into memory.
    public static final int MAX_STREAMS = 4;

    // Maximum UTF-8 bytes for one shared part.
    public static final int MAX_PART_BYTES = 1_048_576;

    public static final String SOURCE_TEXT = "text";

    public static final String SOURCE_STREAM = "stream";

    /**
     * Oversized parts keep their source and name but not their text, so the receiver can still
     * tell the part existed.
     */
    private static Map<String, String> oversized(final String source, final String name) {
        return MapsKt.mapOf(
                new Pair<String, String>("source", source),
                new Pair<String, String>("name", name),
                new Pair<String, String>("text", ""),
                new Pair<String, String>("oversized", "1"));
    }

    /**
     * Builds the shared-item list (one source/name/text map per part), marking unreadable and
     * oversized parts.
     */
    public List<Map<String, String>> buildItems(final List<SharedStream> streams, final String text) {
        final ArrayList<Map<String, String>> items = new ArrayList<Map<String, String>>();
        for (final SharedStream stream : capStreams(streams)) {
            if (stream.getUnreadable()) {
                items.add(
                        MapsKt.mapOf(
                                new Pair<String, String>("source", SOURCE_STREAM),
                                new Pair<String, String>("name", stream.getName()),
                                new Pair<String, String>("text", ""),
                                new Pair<String, String>("unreadable", "1")));
            } else {
                // A readable stream with null text is reported as oversized rather than dropped.
                final String streamText = stream.getText();
                items.add(
                        streamText == null
                                ? oversized(SOURCE_STREAM, stream.getName())
                                : MapsKt.mapOf(
                                        new Pair<String, String>("source", SOURCE_STREAM),
                                        new Pair<String, String>("name", stream.getName()),
                                        new Pair<String, String>("text", streamText)));
            }
        }
        // Null or blank text adds nothing, and text over MAX_PART_BYTES (1 MiB) becomes an
        // oversized entry with an empty name. For example, five streams plus text give four stream
        // items and one text item.
        if (text != null && !StringsKt.isBlank(text)) {
            items.add(
                    utf8Length(text) > MAX_PART_BYTES
                            ? oversized(SOURCE_TEXT, "")
                            : MapsKt.mapOf(
                            new Pair<String, String>("source", SOURCE_TEXT),
                            new Pair<String, String>("name", ""),
                            new Pair<String, String>("text", text)));
        }
        return items;
    }

    /** Keeps at most [MAX_STREAMS] shared streams. */
    public <T> List<T> capStreams(final List<? extends T> streams) {
        // take keeps the first MAX_STREAMS elements, or all of them when there are fewer.
        return CollectionsKt.take(streams, MAX_STREAMS);
    }

    /** Whether a send intent carries text or at least one stream. */
    public boolean hasStream(final String action, final boolean hasHtmlText, final int streamCount) {
        // True only for SEND or SEND_MULTIPLE with HTML text or at least one stream; a SEND with
        // zero streams and no HTML text gives false.
        return (Intrinsics.areEqual(action, "android.intent.action.SEND")
                        || Intrinsics.areEqual(action, "android.intent.action.SEND_MULTIPLE"))
                && (hasHtmlText || streamCount > 0);
    }

    /** UTF-8 byte length from UTF-16 code units, computed without allocating an encoded copy. */
    public int utf8Length(final CharSequence value) {
        Intrinsics.checkNotNullParameter(value, "text");
        int bytes = 0;
        // Counts per UTF-16 unit: below 0x80 one byte, below 0x800 two, a valid surrogate pair
        // four (skipping its low half), and anything else, including a lone surrogate, three. For
        // example, "aé€😀" is 5 units and 1 + 2 + 3 + 4 = 10 bytes.
        for (int index = 0; index < value.length(); index++) {
            final char unit = value.charAt(index);
            if (unit < 0x80) {
                bytes += 1;
            } else if (unit < 0x800) {
                bytes += 2;
            } else if (Character.isHighSurrogate(unit)
                    && index + 1 < value.length()
                    && Character.isLowSurrogate(value.charAt(index + 1))) {
                bytes += 4;
                index += 1;
            } else {
                bytes += 3;
            }
        }
        return bytes;
    }
}
