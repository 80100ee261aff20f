/*
 * Answers Flutter method calls on the diagnostics channel with one of two maps: a device and app
 * version summary, or a summary of this app's most recent recorded process exit. The constructor
 * creates the channel and installs a handler, and dispatchCall routes each call by method name to
 * deviceInfo or previousExit and passes the returned map to result.success. Exit details come from
 * ApplicationExitInfo, and optional trace evidence comes from DiagnosticsTraceParser. dispose
 * detaches the handler.
 */
package com.rensavia.mirato;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Bridge for the "com.rensavia.mirato/diagnostics" channel. Only "previousExit" and "deviceInfo" are
 * answered with data; any other method name goes to result.notImplemented().
 */
public final class DiagnosticsChannel {
    /**
     * Supplies the package manager, the package name and the ActivityManager system service used
     * below.
     */
    private final Activity activity;
    private final MethodChannel channel;

    public DiagnosticsChannel(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        MethodChannel channel = new MethodChannel(messenger, "com.rensavia.mirato/diagnostics");
        this.channel = channel;
        // The channel is kept in a field so that dispose can clear this same handler later.
        channel.setMethodCallHandler(new ChannelHandler(0, this));
    }

    /**
     * Exceptions from deviceInfo, such as a failed package lookup, are not caught here, so they
     * leave through handleMethodCall instead of being sent back as an error reply.
     */
    private static final void dispatchCall(DiagnosticsChannel channel, MethodCall call, MethodChannel.Result result) throws PackageManager.NameNotFoundException, IOException {
        String method = call.method;
        if (Intrinsics.areEqual(method, "previousExit")) {
            // previousExit can return null, so success(null) is a normal reply below Android R or
            // when no exit is recorded.
            result.success(channel.previousExit());
        } else if (Intrinsics.areEqual(method, "deviceInfo")) {
            result.success(channel.deviceInfo());
        } else {
            result.notImplemented();
        }
    }

    /**
     * Public static entry point that only delegates to dispatchCall.
     */
    public static void handleMethodCall(DiagnosticsChannel channel, MethodCall call, MethodChannel.Result result) throws PackageManager.NameNotFoundException, IOException {
        dispatchCall(channel, call, result);
    }

    /**
     * Builds an eight-entry map from Build fields and this app's PackageInfo. The Kotlin mapOf
     * used here keeps the pairs in the order they are listed.
     */
    private final Map<String, Object> deviceInfo() throws PackageManager.NameNotFoundException, IOException {
        // Flags 0 asks for the basic package info of this app only, and a lookup failure throws
        // NameNotFoundException.
        PackageInfo info = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0);
        String manufacturer = Build.MANUFACTURER;
        Pair manufacturerEntry = new Pair("manufacturer", manufacturer);
        String model = Build.MODEL;
        Pair modelEntry = new Pair("model", model);
        String device = Build.DEVICE;
        Pair deviceEntry = new Pair("device", device);
        String release = Build.VERSION.RELEASE;
        Pair releaseEntry = new Pair("release", release);
        Integer sdk = Integer.valueOf(Build.VERSION.SDK_INT);
        Pair sdkEntry = new Pair("sdk", sdk);
        String[] supportedAbis = Build.SUPPORTED_ABIS;
        // Comma-separated list of the supported ABIs.
        StringBuilder builder = new StringBuilder();
        builder.append("");
        int count = 0;
        // A comma goes before every element after the first. For example, ["arm64-v8a",
        // "armeabi-v7a"] gives "arm64-v8a,armeabi-v7a", and an empty array gives "".
        for (String abi : supportedAbis) {
            if (++count > 1) {
                builder.append(",");
            }
            StringsKt.appendElement(builder, abi, null);
        }
        builder.append("");
        String abis = builder.toString();
        Pair abisEntry = new Pair("abis", abis);
        String versionName = info.versionName;
        // PackageInfo.versionName may be null, and it is reported as "unknown" so that the map
        // holds a string.
        if (versionName == null) {
            versionName = "unknown";
        }
        Pair versionNameEntry = new Pair("versionName", versionName);
        // From API 28, getLongVersionCode also carries the major version in its upper 32 bits.
        // Older releases only have the int versionCode, which is widened here so both cases are
        // sent as a Long.
        long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        return MapsKt.mapOf(new Pair[]{manufacturerEntry, modelEntry, deviceEntry, releaseEntry, sdkEntry, abisEntry, versionNameEntry, new Pair("versionCode", Long.valueOf(versionCode))});
    }

    private final Map<String, Object> previousExit() {
        // Exit history exists only from Android R, so older devices get null and no map.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }
        // A null package means this caller's package, pid 0 means any process, and max 1 returns
        // only the newest record, because the list is ordered most recent first.
        List exits = this.activity.getSystemService(ActivityManager.class).getHistoricalProcessExitReasons(null, 0, 1);
        ApplicationExitInfo exit = (ApplicationExitInfo) CollectionsKt.firstOrNull(exits);
        if (exit == null) {
            return null;
        }
        // Crash, native crash or ANR.
        boolean crashed = exit.getReason() == 4 || exit.getReason() == 5 || exit.getReason() == 6;
        Pair[] entries = new Pair[3];
        entries[0] = new Pair("crashed", Boolean.valueOf(crashed));
        String reason = reasonName(exit.getReason());
        entries[1] = new Pair("reason", reason);
        Long timestamp = exit.getTimestamp();
        entries[2] = new Pair("timestamp", timestamp);
        // The LinkedHashMap keeps the key order crashed, reason, timestamp, then the optional
        // source. It is sized for the three fixed entries.
        LinkedHashMap<String, Object> summary = new LinkedHashMap<>(MapsKt.mapCapacity(3));
        MapsKt.putAll(summary, entries);
        Map<String, Object> source = sourceEvidence(exit);
        // The "source" key is added only when trace evidence could be read and parsed.
        if (source != null) {
            summary.put("source", source);
        }
        return summary;
    }

    /**
     * Maps exit reason codes to the labels sent over the channel: 2 gives "signaled", 10
     * "user_requested", 13 "other", 4 "crash", 5 "crash_native", 6 "anr", and any other code
     * "unknown". For example, 5 returns "crash_native".
     */
    private final String reasonName(int reason) {
        return reason != 2 ? reason != 10 ? reason != 13 ? reason != 4 ? reason != 5 ? reason != 6 ? "unknown" : "anr" : "crash_native" : "crash" : "other" : "user_requested" : "signaled";
    }

    private final Map<String, Object> sourceEvidence(ApplicationExitInfo exit) {
        // getTraceInputStream exists only from Android R, so this check repeats the one in
        // previousExit for this call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }
        // A missing or unreadable trace yields no evidence.
        try {
            InputStream traceInputStream = exit.getTraceInputStream();
            // getTraceInputStream returns null when the system kept no trace for this exit.
            if (traceInputStream == null) {
                return null;
            }
            Map<String, Object> evidence;
            try {
                DiagnosticsTraceParser parser = DiagnosticsTraceParser.INSTANCE;
                byte[] trace = parser.readBounded(traceInputStream);
                // The parser gets the reason label along with the bytes. A null result from
                // readBounded gives null evidence without calling parse.
                evidence = trace == null ? null : parser.parse(reasonName(exit.getReason()), trace);
            } catch (Throwable e) {
                // closeFinally closes the stream and attaches any close failure as suppressed
                // before the original error is rethrown to the outer catch.
                CloseableKt.closeFinally(traceInputStream, e);
                throw e;
            }
            CloseableKt.closeFinally(traceInputStream, null);
            return evidence;
        } catch (Exception e) {
            // Only Exception subclasses become null here, so an Error thrown while reading still
            // propagates.
            return null;
        }
    }

    /**
     * Once the handler is cleared, calls arriving on this channel are no longer routed to this
     * instance.
     */
    public final void dispose() {
        this.channel.setMethodCallHandler(null);
    }
}
