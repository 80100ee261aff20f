/*
 * Checks the embedding channel's prepare and loadRuntime calls from the Dart side. prepare should
 * install the packaged model and tokenizer into one directory named from the model id and 64 hex
 * digits. A second prepare should repair a damaged copy and delete stale model directories. A
 * manifest with a bad revision should make prepare answer an error.
 */
package com.rensavia.mirato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.AssetManager;

import com.rensavia.mirato.example.DartSide;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmbeddingChannelTest {
    private static final String EMBEDDING = "com.rensavia.mirato/embedding";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** An activity whose assets come from a package holding only the given manifest. */
    public static class ManifestActivity extends Activity {
        /**
         * Static, so the test sets the zip before the activity is built and getAssets reads it.
         */
        static File assetPackage;

        @Override
        @SuppressWarnings("deprecation")
        public AssetManager getAssets() {
            // A fresh AssetManager on each call that reads only the given package, so the app's
            // own assets are not visible.
            final AssetManager assets = new AssetManager();
            assets.addAssetPath(assetPackage.getPath());
            return assets;
        }
    }

    @Test
    public void prepareInstallsTheAssets() throws Exception {
        final DartSide dart = DartSide.launch(null);
        final Map<?, ?> paths = (Map<?, ?>) dart.call(EMBEDDING, "prepare", null).value;
        final File model = new File((String) paths.get("model"));
        assertEquals("model.onnx", model.getName());
        assertEquals(model.getParentFile(), new File((String) paths.get("tokenizer")).getParentFile());
        // The model id, a dash, then 64 lowercase hex digits.
        assertTrue(model.getParentFile().getName().matches("bge-small-zh-v1\\.5-int8-[0-9a-f]{64}"));
        assertEquals("bge", paths.get("adapter"));
        assertEquals("bge-small-zh-v1.5-int8", paths.get("id"));
        assertTrue(((String) paths.get("cache")).endsWith("embedding-v1.sqlite"));
        // Checks that the whole model asset was copied.
        assertEquals(73, model.length());
    }

    @Test
    public void prepareReplacesDamagedAssetsAndRemovesStaleModels() throws Exception {
        final DartSide dart = DartSide.launch(null);
        final File model = new File((String) ((Map<?, ?>) dart.call(EMBEDDING, "prepare", null).value).get("model"));
        Files.write(model.toPath(), "damaged".getBytes(StandardCharsets.UTF_8));
        final File models = model.getParentFile().getParentFile();
        // Named like an installed model directory, so prepare removes it; keep-me does not fit
        // that pattern and must survive.
        final File stale = new File(models, "old-" + "0".repeat(64));
        final File other = new File(models, "keep-me");
        assertTrue(stale.mkdirs() && other.mkdirs());
        dart.call(EMBEDDING, "prepare", null);
        assertEquals(73, model.length());
        assertFalse(stale.exists());
        assertTrue(other.exists());
        // No temporary ".part" copy is left beside the model after the repair.
        assertFalse(new File(model.getPath() + ".part").exists());
    }

    @Test
    public void aBadRevisionAnswersError() throws Exception {
        ManifestActivity.assetPackage = folder.newFile("assets.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ManifestActivity.assetPackage))) {
            zip.putNextEntry(new ZipEntry("assets/embedding/manifest.json"));
            // The revision "ABC" is what makes prepare fail here.
            zip.write("{\"revision\":\"ABC\",\"sha256\":{\"m.onnx\":\"00\",\"t.json\":\"00\"}}".getBytes(StandardCharsets.UTF_8));
        }
        final DartSide dart = DartSide.launch(null);
        final Activity activity = Robolectric.buildActivity(ManifestActivity.class).setup().get();
        // Built over the same messenger, so this channel, which reads the test manifest, is
        // expected to answer prepare.
        new EmbeddingChannel(activity, dart.messenger);
        final DartSide.Answer answer = dart.call(EMBEDDING, "prepare", null);
        assertEquals("embedding", answer.error);
        // Looks for the default message of Kotlin's require; the message itself is shown if the
        // check fails.
        assertTrue(answer.message, answer.message.contains("Failed requirement"));
    }

    @Test
    public void loadRuntimeLoadsOnnxRuntime() {
        final DartSide dart = DartSide.launch(null);
        final DartSide.Answer answer = dart.call(EMBEDDING, "loadRuntime", null);
        assertNull(answer.message, answer.error);
        assertNull(answer.value);
        // A second loadRuntime also answers without error.
        assertNull(dart.call(EMBEDDING, "loadRuntime", null).error);
    }
}
