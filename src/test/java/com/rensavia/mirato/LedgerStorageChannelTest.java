/*
 * Tests the ledger storage channel against a documents provider rooted in a temporary folder. Each
 * test starts from a picked tree. It then reads, writes, picks single files and exports recovery
 * zips through Dart calls, checking both the answers and the files on disk. The last test calls
 * LedgerPlatform's path, stamp and stable-read rules directly.
 */
package com.rensavia.mirato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import com.rensavia.mirato.example.DartSide;

import host.LocalDocumentsProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kotlin.Pair;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LedgerStorageChannelTest {
    private static final String LEDGER = "com.rensavia.mirato/ledger_storage";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private DartSide dart;
    private String tree;

    @Before
    public void pickTheFolder() {
        // The provider serves this test's temporary folder, so files written below land there.
        LocalDocumentsProvider.root = folder.getRoot();
        Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(LocalDocumentsProvider.AUTHORITY);
        dart = DartSide.launch(null);
        // send does not wait: the call only finishes after answerPicker delivers the picker
        // result, and await collects it.
        final DartSide.Answer answer = dart.send(LEDGER, "pickDirectory", null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(dart.activity).peekNextStartedActivityForResult().intent.getAction());
        dart.answerPicker(DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, "root"));
        tree = (String) dart.await(answer).value;
        // Picking the tree also leaves exactly one persisted URI permission.
        assertEquals(1, dart.activity.getContentResolver().getPersistedUriPermissions().size());
    }

    private Map<?, ?> read(String path, Object size, Object mtime) {
        // A HashMap because Map.of refuses null values, and a null size and mtime force a full
        // read.
        final Map<String, Object> args = new java.util.HashMap<>(Map.of("tree", tree, "path", path));
        args.put("size", size);
        args.put("mtime", mtime);
        return (Map<?, ?>) dart.call(LEDGER, "read", args).value;
    }

    @Test
    public void writeThenReadALedgerFile() throws Exception {
        final Map<?, ?> stamp = (Map<?, ?>) dart.call(LEDGER, "write",
                Map.of("tree", tree, "path", "2026/main.bean", "text", "2026-01-01 open Assets:Cash")).value;
        final File written = new File(folder.getRoot(), "2026/main.bean");
        assertEquals("2026-01-01 open Assets:Cash", Files.readString(written.toPath()));
        assertEquals(written.length(), stamp.get("size"));
        // Passing back the write's own stamp gives only unchanged true, with no text.
        assertEquals(Map.of("unchanged", true), read("2026/main.bean", stamp.get("size"), stamp.get("mtime")));
        // With no stamp the file is read: its text, plus the mtime as File.lastModified reports
        // it.
        final Map<?, ?> fresh = read("2026/main.bean", null, null);
        assertEquals(false, fresh.get("unchanged"));
        assertEquals("2026-01-01 open Assets:Cash", fresh.get("text"));
        assertEquals(written.lastModified(), fresh.get("mtime"));
    }

    @Test
    public void readDecodesGb18030AndRefusesUnknownEncodingsAndUnsafePaths() throws Exception {
        // These GB18030 bytes are not valid UTF-8, so getting the text back needs the GB18030
        // decoding.
        Files.write(new File(folder.getRoot(), "gbk.bean").toPath(), "餐饮 12".getBytes(Charset.forName("GB18030")));
        assertEquals("餐饮 12", read("gbk.bean", null, null).get("text"));
        // Two 0xFF bytes decode under neither charset, so the read answers an error rather than
        // altered text.
        Files.write(new File(folder.getRoot(), "bad.bean").toPath(), new byte[] {(byte) 0xFF, (byte) 0xFF});
        assertEquals("ledger_storage", dart.call(LEDGER, "read", Map.of("tree", tree, "path", "bad.bean")).error);
        // A parent segment and a missing file answer the same ledger_storage error code.
        assertEquals("ledger_storage", dart.call(LEDGER, "read", Map.of("tree", tree, "path", "../x.bean")).error);
        assertEquals("ledger_storage", dart.call(LEDGER, "read", Map.of("tree", tree, "path", "missing.bean")).error);
    }

    @Test
    public void pickFileAnswersNameAndText() throws Exception {
        // The leading byte order mark is stripped from the answered text.
        Files.write(new File(folder.getRoot(), "import.bean").toPath(), "\uFEFFhello".getBytes(StandardCharsets.UTF_8));
        final DartSide.Answer answer = dart.send(LEDGER, "pickFile", null);
        dart.answerPicker(DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, "root/import.bean"));
        assertEquals(Map.of("name", "import.bean", "text", "hello"), dart.await(answer).value);
        final DartSide.Answer cancelled = dart.send(LEDGER, "pickFile", null);
        // A null picker answer stands for a cancelled picker and resolves to a null value; a
        // document that does not exist answers read_failed.
        dart.answerPicker(null);
        assertNull(dart.await(cancelled).value);
        final DartSide.Answer broken = dart.send(LEDGER, "pickFile", null);
        dart.answerPicker(DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, "root/gone.bean"));
        assertEquals("read_failed", dart.await(broken).error);
    }

    @Test
    public void exportRecoveryWritesTheZip() throws Exception {
        // Each change carries base64 contents; the second change has an after but no before.
        final String pending = "{\"changes\":[{\"path\":\"a.bean\",\"before\":\"" + b64("old") + "\",\"after\":\"" + b64("new")
                + "\"},{\"path\":\"b/c.bean\",\"after\":\"" + b64("made") + "\"}]}";
        final DartSide.Answer answer = dart.send(LEDGER, "exportRecovery", Map.of("pending", pending));
        assertEquals("application/zip", shadowOf(dart.activity).peekNextStartedActivityForResult().intent.getType());
        assertTrue(new File(folder.getRoot(), "recovery.zip").createNewFile());
        dart.answerPicker(DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, "root/recovery.zip"));
        dart.await(answer);
        final List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
                Files.readAllBytes(new File(folder.getRoot(), "recovery.zip").toPath())))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Only .bean entries have their bytes read, so the other entries show nothing
                // after the "=".
                names.add(entry.getName() + "=" + (entry.getName().endsWith(".bean") ? new String(zip.readAllBytes()) : ""));
            }
        }
        // Entry order is fixed: pending.json, README.txt, then the before copies, then the after
        // copies; a change without before has only an after entry.
        assertEquals(List.of("pending.json=", "README.txt=", "before/a.bean=old", "after/a.bean=new", "after/b/c.bean=made"), names);
    }

    @Test
    public void exportRecoveryRefusesAChangeWithoutAfterOrWithAnUnsafePath() {
        // A change with a before but no after is refused.
        assertEquals("export_failed", dart.call(LEDGER, "exportRecovery",
                Map.of("pending", "{\"changes\":[{\"path\":\"a.bean\",\"before\":\"" + b64("x") + "\"}]}")).error);
        // An absolute path is refused in the same way.
        assertEquals("export_failed", dart.call(LEDGER, "exportRecovery",
                Map.of("pending", "{\"changes\":[{\"path\":\"/etc/a\",\"after\":\"" + b64("x") + "\"}]}")).error);
        // Both are refused before any save picker starts.
        assertNull(shadowOf(dart.activity).peekNextStartedActivityForResult());
    }

    @Test
    public void platformRulesForPathsAndStamps() {
        final LedgerPlatform platform = LedgerPlatform.INSTANCE;
        assertEquals(List.of("a", "b.bean"), platform.safeRelativeParts("a/b.bean"));
        // Each is rejected: empty, a leading or trailing slash, an empty segment, a dot segment,
        // or a backslash.
        for (String unsafe : new String[] {"", "/a", "a//b", "a/", "./a", "a\\b"}) {
            try {
                platform.safeRelativeParts(unsafe);
                // Reached only if no exception was thrown, and the unsafe input becomes the
                // failure message.
                throw new AssertionError(unsafe);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
        final LedgerPlatform.FileStamp stamp = new LedgerPlatform.FileStamp(3L, 9L);
        // Equal size and mtime need no read; an unknown mtime or a changed size does.
        assertFalse(platform.mustRead(stamp, new LedgerPlatform.FileStamp(3L, 9L)));
        assertTrue(platform.mustRead(stamp, new LedgerPlatform.FileStamp(3L, null)));
        assertTrue(platform.mustRead(stamp, new LedgerPlatform.FileStamp(4L, 9L)));
        final long[] mtime = {1};
        final Pair<String, Pair<Object, LedgerPlatform.FileStamp>> moved = platform.stableStampAround(
                () -> new Pair<>(null, new LedgerPlatform.FileStamp(3L, mtime[0]++)), () -> "text");
        assertEquals("text", moved.getFirst());
        assertNull(moved.getSecond());
    }

    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
