/*
 * Exercises how shared text and files reach the shared_template channel. A share intent, received
 * at launch or later through newIntent, is turned into an entry of items. This raises a "shared"
 * message to Dart, and the entry waits in a SharedQueue until Dart calls takePending. Files are
 * served by LocalDocumentsProvider from a temporary folder, so readable, missing and oversized
 * documents can all be staged. The later tests check SharedQueue and SharedIntake directly:
 * capacity and dropping, repeat skipping, UTF-8 byte counting and the oversize flag.
 */
package com.rensavia.mirato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.rensavia.mirato.example.DartSide;

import host.LocalDocumentsProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedTemplateChannelTest {
    private static final String SHARED = "com.rensavia.mirato/shared_template";

    /**
     * A fresh folder is created for each test and deleted afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * LocalDocumentsProvider.root is static, so the provider is re-registered whenever a new
     * test's folder differs from the one it was last bound to. A null content writes no file,
     * which yields a document URI for a file that does not exist. Document ids take the form
     * "root/" plus the name.
     */
    private Uri document(String name, byte[] content) throws Exception {
        if (LocalDocumentsProvider.root == null || !LocalDocumentsProvider.root.equals(folder.getRoot())) {
            LocalDocumentsProvider.root = folder.getRoot();
            Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(LocalDocumentsProvider.AUTHORITY);
        }
        if (content != null) {
            Files.write(new File(folder.getRoot(), name).toPath(), content);
        }
        return DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, "root/" + name);
    }

    @Test
    public void sharedTextAtLaunchIsQueuedAndTaken() {
        final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "coffee 12");
        final DartSide dart = DartSide.launch(send);
        // The first message sent to Dart announces the share. The content itself is only handed
        // over when Dart calls takePending.
        assertEquals("shared", dart.messenger.sentToDart.get(0).method);
        final Map<?, ?> entry = (Map<?, ?>) dart.call(SHARED, "takePending", null).value;
        assertEquals(false, entry.get("hasStream"));
        // Plain text becomes one item with source "text" and an empty name. dropped and remaining
        // are both 0 because this was the only entry queued.
        assertEquals(List.of(Map.of("source", "text", "name", "", "text", "coffee 12")), entry.get("items"));
        assertEquals(0, entry.get("dropped"));
        assertEquals(0, entry.get("remaining"));
        // The entry is removed when taken, so a second takePending on the empty queue answers
        // null.
        assertNull(dart.call(SHARED, "takePending", null).value);
    }

    @Test
    public void sharedFilesLaterAreReadCappedAndFlagged() throws Exception {
        final DartSide dart = DartSide.launch(null);
        final ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(
                document("a.csv", "date,amount".getBytes()),
                document("missing.csv", null),
                document("big.csv", new byte[1048577]),
                document("d.csv", "d".getBytes()),
                document("e.csv", "e".getBytes())));
        dart.controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        final Map<?, ?> entry = (Map<?, ?>) dart.call(SHARED, "takePending", null).value;
        assertEquals(true, entry.get("hasStream"));
        // Five streams go in but the expected list holds four items, so e.csv, the fifth, is
        // absent. The missing file keeps its document id as its name, because no display name
        // could be read. Failed items carry empty text plus a flag value "1".
        assertEquals(List.of(
                Map.of("source", "stream", "name", "a.csv", "text", "date,amount"),
                Map.of("source", "stream", "name", "root/missing.csv", "text", "", "unreadable", "1"),
                Map.of("source", "stream", "name", "big.csv", "text", "", "oversized", "1"),
                Map.of("source", "stream", "name", "d.csv", "text", "d")), entry.get("items"));
    }

    @Test
    public void oneSharedFileIsRead() throws Exception {
        // An ACTION_SEND with a stream and no MIME type is still read as a file.
        final Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, document("b.txt", "tea 3".getBytes()));
        final DartSide dart = DartSide.launch(send);
        final Map<?, ?> entry = (Map<?, ?>) dart.call(SHARED, "takePending", null).value;
        assertEquals(List.of(Map.of("source", "stream", "name", "b.txt", "text", "tea 3")), entry.get("items"));
    }

    @Test
    public void queueDropsTheOldestAndSkipsAnIdenticalRepeat() {
        // The capacity is 2 entries.
        final SharedQueue queue = new SharedQueue(2);
        final List<Map<String, String>> a = List.of(Map.of("text", "a"));
        assertTrue(queue.offer(a, 1, false));
        // Offering the same items again is refused even though the second argument differs, so the
        // repeat check compares the items. An empty item list is refused as well.
        assertFalse(queue.offer(a, 2, false));
        assertFalse(queue.offer(List.of(), 2, false));
        queue.offer(List.of(Map.of("text", "b")), 3, false);
        // Offering c while a and b are queued evicts a, the oldest. The next entry taken reports
        // dropped 1 and remaining 1, and dropped is reset to 0 for the entry after it.
        queue.offer(List.of(Map.of("text", "c")), 4, true);
        final Map<String, Object> first = queue.take();
        assertEquals(List.of(Map.of("text", "b")), first.get("items"));
        assertEquals(1, first.get("dropped"));
        assertEquals(1, first.get("remaining"));
        assertEquals(0, queue.take().get("dropped"));
        assertNull(queue.take());
    }

    @Test
    public void intakeMarksOversizedTextAndCountsUtf8() {
        final SharedIntake intake = SharedIntake.INSTANCE;
        // The counts are 'a' 1, 'é' 2, '€' 3, the surrogate pair for one emoji 4, and a lone high
        // surrogate 3. An unpaired surrogate is therefore counted like a three-byte replacement
        // character.
        assertEquals(1 + 2 + 3 + 4 + 3, intake.utf8Length("aé€\uD83D\uDE00\uD800"));
        // Each '€' is 3 bytes, so (MAX_PART_BYTES / 3 + 1) × 3 bytes always exceeds MAX_PART_BYTES
        // by at least one byte. Oversized text becomes a single flagged item with empty text.
        final String big = "€".repeat(SharedIntake.MAX_PART_BYTES / 3 + 1);
        assertEquals(List.of(Map.of("source", "text", "name", "", "text", "", "oversized", "1")),
                intake.buildItems(List.of(), big));
        // Whitespace-only text yields no items at all.
        assertEquals(List.of(), intake.buildItems(List.of(), "  "));
        // The action decides the outcome here: VIEW answers false even with the flag true, while
        // SEND answers true with it false.
        assertFalse(intake.hasStream("android.intent.action.VIEW", true, 1));
        assertTrue(intake.hasStream("android.intent.action.SEND", false, 1));
    }
}
