/*
 * Exercises the on_device_model channel and the generative-model client it uses. Each test sets
 * the device state through two system properties: the model status number and the model's reply
 * text. As the futures test shows, the client reports that status and returns that text, so each
 * reply leads to one known channel answer. availability maps the status to a flag and a reason
 * string, disambiguate turns the reply into a candidate index, and extract pulls a JSON object out
 * of the reply. The remaining tests cover the client's future-based wrappers, the named cached
 * contexts, and routing through ChannelHandler.
 */
package com.rensavia.mirato;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.mlkit.genai.common.GenAiException;
import com.google.mlkit.genai.prompt.CachedContext;
import com.google.mlkit.genai.prompt.CreateCachedContextRequest;
import com.google.mlkit.genai.prompt.GenerateContentResponse;
import com.google.mlkit.genai.prompt.Generation;
import com.google.mlkit.genai.prompt.GenerativeModel;
import com.google.mlkit.genai.prompt.PromptPrefix;
import com.google.mlkit.genai.prompt.java.CachesFutures;
import com.google.mlkit.genai.prompt.java.GenerativeModelProvider;
import com.rensavia.mirato.example.DartSide;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnDeviceModelChannelTest {
    private static final String MODEL = "com.rensavia.mirato/on_device_model";

    /**
     * Sets both properties read by the model client; status 3 is the one the tests treat as
     * available. Every test that calls this relies on clearDevice below to reset them afterwards.
     */
    private static void device(int status, String reply) {
        System.setProperty("mirato.genai.status", String.valueOf(status));
        System.setProperty("mirato.genai.reply", reply);
    }

    @After
    public void clearDevice() {
        System.clearProperty("mirato.genai.status");
        System.clearProperty("mirato.genai.reply");
    }

    @Test
    public void availabilityMapsTheModelStatus() {
        final DartSide dart = DartSide.launch(null);
        // With no status property set, availability answers false with the reason for a device
        // that has no on-device model.
        assertEquals(Map.of("available", false, "reason", "本机无端侧模型（机型/系统不支持或未生效）"),
                dart.call(MODEL, "availability", null).value);
        // The reasons array is indexed by min(status, 4). Status 1 maps to index 1, 2 to 2 and 3
        // to 3 ("ok"), while 7 is clamped to index 4, the unknown-status text that includes the
        // number 7. Index 0 is never read because the loop starts at 1.
        final String[] reasons = {null, "端侧模型可下载（未下载；不自动下载）", "端侧模型下载中", "ok", "未知状态: 7"};
        for (int status : new int[] {1, 2, 3, 7}) {
            device(status, "");
            final Map<?, ?> answer = (Map<?, ?>) dart.call(MODEL, "availability", null).value;
            // Only status 3 counts as available.
            assertEquals(status == 3, answer.get("available"));
            assertEquals(reasons[Math.min(status, 4)], answer.get("reason"));
        }
    }

    @Test
    public void disambiguatePicksTheIndexInTheReply() {
        final DartSide dart = DartSide.launch(null);
        final Map<String, Object> args = Map.of("text", "lunch 30", "candidates", List.of("Food", "Travel", "Rent"));
        // Three candidates are offered. A reply of "2." yields index 2, so trailing punctuation
        // after the number is accepted.
        device(3, "2.");
        assertEquals(Map.of("index", 2), dart.call(MODEL, "disambiguate", args).value);
        // Each of the following cases answers null: a number outside the three candidates, a reply
        // with no number, status 0 even with a valid reply, blank input text, and a list with a
        // single candidate.
        device(3, "10");
        assertNull(dart.call(MODEL, "disambiguate", args).value);
        device(3, "none");
        assertNull(dart.call(MODEL, "disambiguate", args).value);
        device(0, "1");
        assertNull(dart.call(MODEL, "disambiguate", args).value);
        device(3, "1");
        assertNull(dart.call(MODEL, "disambiguate", Map.of("text", " ", "candidates", List.of("a", "b"))).value);
        assertNull(dart.call(MODEL, "disambiguate", Map.of("text", "x", "candidates", List.of("a"))).value);
    }

    @Test
    public void extractAnswersTheJsonObjectInTheReply() {
        final DartSide dart = DartSide.launch(null);
        final Map<String, Object> args = Map.of("text", "coffee 12 at Cafe");
        // The reply wraps the object in a json code fence. Only the object itself, from its
        // opening to its closing brace, is returned as a string.
        device(3, "```json\n{\"payee\":\"Cafe\",\"amount\":12}\n```");
        assertEquals("{\"payee\":\"Cafe\",\"amount\":12}", dart.call(MODEL, "extract", args).value);
        // Prose before and after the object is ignored, and an empty string value inside the
        // object is still accepted.
        device(3, "sure: {\"payee\":\"\"} done");
        assertEquals("{\"payee\":\"\"}", dart.call(MODEL, "extract", args).value);
        device(3, "no object here");
        assertNull(dart.call(MODEL, "extract", args).value);
        // Replies with no braces, or with braces around text that is not valid JSON (an unquoted
        // key with no value), answer null, not an error.
        device(3, "{payee: }");
        assertNull(dart.call(MODEL, "extract", args).value);
        assertTrue(dart.call(MODEL, "translate", args).notImplemented);
    }

    @Test
    public void futuresAnswerTheModelsReplyAndFailWhenItThrows() throws Exception {
        device(3, "hello");
        // GenerativeModelProvider wraps the client so that each operation returns a future; get()
        // blocks until the result is ready.
        final GenerativeModelProvider futures = new GenerativeModelProvider(Generation.getClient());
        assertEquals(3, futures.checkStatus().get());
        assertEquals("on-device", futures.getBaseModelName().get());
        assertEquals("hello", ((GenerateContentResponse) futures.generateContent("hi").get()).getCandidates().get(0).getText());
        final List<String> streamed = new ArrayList<>();
        // The streaming overload passes each chunk to the callback. With the reply "hello" the
        // only chunk is the whole text.
        futures.generateContent("hi", streamed::add).get();
        assertEquals(List.of("hello"), streamed);
        // Switching to status 0 makes generation fail. The failure surfaces as an
        // ExecutionException whose cause is a GenAiException.
        device(0, "hello");
        try {
            futures.generateContent("hi").get();
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof GenAiException);
        }
    }

    @Test
    public void cachesFuturesKeepNamedContexts() throws Exception {
        final GenerativeModel model = Generation.getClient();
        final CachesFutures caches = CachesFutures.from(model);
        final PromptPrefix prefix = new PromptPrefix("You keep books.");
        // Contexts are stored by name. After a delete that answers true, get on the same name
        // yields null rather than failing.
        caches.create(new CreateCachedContextRequest("books", prefix)).get();
        assertEquals(prefix, ((CachedContext) caches.get("books").get()).getPrefix());
        assertEquals(1, ((List<?>) caches.list().get()).size());
        assertEquals(true, caches.delete("books").get());
        assertNull(caches.get("books").get());
    }

    @Test
    public void channelHandlerKindThreeReachesTheChannel() throws Exception {
        final DartSide dart = DartSide.launch(null);
        final OnDeviceModelChannel channel = new OnDeviceModelChannel(dart.activity, new BinaryMessenger());
        final String[] answer = new String[1];
        // ChannelHandler kind 3 must forward calls to the OnDeviceModelChannel. extract with empty
        // text answers success with null. error and notImplemented do nothing, so if either fired,
        // answer[0] would stay null and the assertion would fail.
        new ChannelHandler(3, channel).onMethodCall(new MethodCall("extract", Map.of("text", "")), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = "success " + result;
            }

            @Override
            public void error(String code, String message, Object details) {}

            @Override
            public void notImplemented() {}
        });
        assertEquals("success null", answer[0]);
    }
}
