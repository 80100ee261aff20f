/*
 * Drives the diagnostics channel through DartSide under Robolectric. The tests cover device info
 * and the previous-exit report built from the exits ActivityManager recorded. They also call the
 * trace parser and the bounded reader directly. Two fixed traces feed the parser: an ANR dump with
 * three threads and a native trace with two backtrace sections.
 */
package com.rensavia.mirato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.os.Build;

import com.rensavia.mirato.example.DartSide;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsChannelTest {
    private static final String DIAGNOSTICS = "com.rensavia.mirato/diagnostics";
    /**
     * Only the main thread's "at" lines are expected back; its "|" and "- waiting to lock" lines
     * and the other threads' frames are not in the expected source.
     */
    static final String ANR_TRACE = "----- pid 4242 at 2026-12-01 10:00:00 -----\n"
            + "\"Signal Catcher\" daemon prio=10 tid=2 Runnable\n  at dalvik.system.Other.run(Native method)\n\n"
            + "\"main\" prio=5 tid=1 Blocked\n  | group=\"main\" sCount=1\n"
            + "  at com.rensavia.mirato.EmbeddingChannel.digest(EmbeddingChannel.java:95)\n"
            + "  - waiting to lock <0x0abc> held by thread 12\n"
            + "  at android.os.Handler.dispatchMessage(Handler.java:106)\n\n"
            + "\"worker\" prio=5 tid=12 Runnable\n  at java.lang.Thread.run(Thread.java:1012)\n";
    /**
     * The crashing thread is named on the pid line, and only the first backtrace section is
     * expected to count.
     */
    static final String NATIVE_TRACE = "*** *** *** *** *** *** *** ***\n"
            + "pid: 4242, tid: 4250, name: embedding  >>> com.rensavia.mirato <<<\n"
            + "signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0\n\nbacktrace:\n"
            + "      #00 pc 000000000001a2b4  /data/app/lib/arm64/libonnxruntime.so (OrtRun+52)\n"
            + "      #01 pc 00000000000e1c44  /apex/com.android.runtime/lib64/bionic/libc.so\n\n"
            + "backtrace:\n      #00 pc 0000000000001111  /system/lib64/libother.so (other+1)\n";

    /**
     * A fixed timestamp lets the test check that it passes through unchanged; a null trace leaves
     * the exit without a trace stream.
     */
    private static ApplicationExitInfo exit(int reason, String trace) {
        final ApplicationExitInfoBuilder builder = ApplicationExitInfoBuilder.newBuilder()
                .setReason(reason)
                .setTimestamp(1_700_000_000_000L);
        if (trace != null) {
            builder.setTraceInputStream(new ByteArrayInputStream(trace.getBytes(StandardCharsets.UTF_8)));
        }
        return builder.build();
    }

    @Test
    public void deviceInfoDescribesTheDevice() {
        final DartSide dart = DartSide.launch(null);
        final Map<?, ?> info = (Map<?, ?>) dart.call(DIAGNOSTICS, "deviceInfo", null).value;
        // Compared as lists, so the channel must keep the keys in exactly this order.
        assertEquals(List.of("manufacturer", "model", "device", "release", "sdk", "abis", "versionName", "versionCode"),
                List.copyOf(info.keySet()));
        assertEquals(35, info.get("sdk"));
        assertEquals(String.join(",", Build.SUPPORTED_ABIS), info.get("abis"));
        assertEquals("1.0.0", info.get("versionName"));
        assertEquals(1L, info.get("versionCode"));
        // Clearing versionName on the shadow package info exercises the fallback: the next call
        // answers "unknown".
        shadowOf(dart.activity.getPackageManager()).getInternalMutablePackageInfo("com.rensavia.mirato").versionName = null;
        assertEquals("unknown", ((Map<?, ?>) dart.call(DIAGNOSTICS, "deviceInfo", null).value).get("versionName"));
    }

    @Test
    public void previousExitReportsAnAnrWithItsMainThreadFrames() {
        final DartSide dart = DartSide.launch(null);
        // Before any exit is recorded, previousExit answers null.
        assertNull(dart.call(DIAGNOSTICS, "previousExit", null).value);
        final ActivityManager manager = dart.activity.getSystemService(ActivityManager.class);
        shadowOf(manager).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_ANR, ANR_TRACE));
        final Map<?, ?> exit = (Map<?, ?>) dart.call(DIAGNOSTICS, "previousExit", null).value;
        assertEquals(true, exit.get("crashed"));
        assertEquals("anr", exit.get("reason"));
        assertEquals(1_700_000_000_000L, exit.get("timestamp"));
        // The source is the main thread of ANR_TRACE with its two frames in order.
        assertEquals(Map.of("thread", "main", "frames", List.of(
                Map.of("frame", "com.rensavia.mirato.EmbeddingChannel.digest(EmbeddingChannel.java:95)"),
                Map.of("frame", "android.os.Handler.dispatchMessage(Handler.java:106)"))), exit.get("source"));
    }

    @Test
    public void previousExitWithoutTraceHasNoSource() {
        final DartSide dart = DartSide.launch(null);
        final ActivityManager manager = dart.activity.getSystemService(ActivityManager.class);
        shadowOf(manager).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_USER_REQUESTED, null));
        final Map<?, ?> exit = (Map<?, ?>) dart.call(DIAGNOSTICS, "previousExit", null).value;
        // A user-requested exit is not a crash, and without a trace the source key is absent, not
        // null.
        assertEquals(false, exit.get("crashed"));
        assertEquals("user_requested", exit.get("reason"));
        assertFalse(exit.containsKey("source"));
    }

    @Test
    public void parserFindsTheCrashingNativeThreadsFrames() {
        assertEquals(Map.of("thread", "embedding", "frames", List.of(
                        Map.of("frame", "OrtRun+52", "library", "libonnxruntime.so"),
                        Map.of("frame", "?", "library", "libc.so"))),
                DiagnosticsTraceParser.INSTANCE.parse("crash_native", NATIVE_TRACE.getBytes(StandardCharsets.UTF_8)));
        // Null when there is no backtrace section, when the main thread has no frames, and when
        // the reason "crash" is given the ANR text.
        assertNull(DiagnosticsTraceParser.INSTANCE.parse("crash_native", "no backtrace".getBytes(StandardCharsets.UTF_8)));
        assertNull(DiagnosticsTraceParser.INSTANCE.parse("anr", "\"main\" prio=5\n\n".getBytes(StandardCharsets.UTF_8)));
        assertNull(DiagnosticsTraceParser.INSTANCE.parse("crash", ANR_TRACE.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readBoundedStopsAtTheCapAndRefusesAnEmptyTrace() throws Exception {
        // An empty stream reads as null; a stream 100 bytes over the cap comes back cut to exactly
        // MAX_TRACE_BYTES.
        assertNull(DiagnosticsTraceParser.INSTANCE.readBounded(new ByteArrayInputStream(new byte[0])));
        final byte[] big = new byte[DiagnosticsTraceParser.MAX_TRACE_BYTES + 100];
        assertEquals(DiagnosticsTraceParser.MAX_TRACE_BYTES,
                DiagnosticsTraceParser.INSTANCE.readBounded(new ByteArrayInputStream(big)).length);
    }
}
