package com.rensavia.mirato;

import B0.q_2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import e1.i_2;

import f1.o_2;
import f1.p_2;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import m1.j_2;
import m1.u_2;

import y1.h_2;

/**
 * Bridge for the "com.rensavia.mirato/diagnostics" channel. Only "previousExit" and "deviceInfo" are
 * answered with data; any other method name goes to result.c().
 */
public final class DiagnosticsChannel {
    private final Activity activity;
    private final p_2 channel;

    public DiagnosticsChannel(Activity activity, f1.e_2 messenger) {
        this.activity = activity;
        p_2 channel = new p_2(messenger, "com.rensavia.mirato/diagnostics");
        this.channel = channel;
        channel.b(new ChannelHandler(0, this));
    }

    private static final void dispatchCall(DiagnosticsChannel channel, f1.m_2 call, o_2 result) throws PackageManager.NameNotFoundException, IOException {
        String method = call.a;
        if (h_2.a(method, "previousExit")) {
            result.b(channel.previousExit());
        } else if (h_2.a(method, "deviceInfo")) {
            result.b(channel.deviceInfo());
        } else {
            result.c();
        }
    }

    public static void handleMethodCall(DiagnosticsChannel channel, f1.m_2 call, i_2 result) throws PackageManager.NameNotFoundException, IOException {
        dispatchCall(channel, call, result);
    }

    /**
     * Throws NameNotFoundException if the package lookup fails. The keys are manufacturer, model,
     * device, release, sdk, abis, versionName and versionCode.
     */
    private final Map<String, Object> deviceInfo() throws PackageManager.NameNotFoundException, IOException {
        PackageInfo info = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0);
        String manufacturer = Build.MANUFACTURER;
        l1.c_2 manufacturerEntry = new l1.c_2("manufacturer", manufacturer);
        String model = Build.MODEL;
        l1.c_2 modelEntry = new l1.c_2("model", model);
        String device = Build.DEVICE;
        l1.c_2 deviceEntry = new l1.c_2("device", device);
        String release = Build.VERSION.RELEASE;
        l1.c_2 releaseEntry = new l1.c_2("release", release);
        Integer sdk = Integer.valueOf(Build.VERSION.SDK_INT);
        l1.c_2 sdkEntry = new l1.c_2("sdk", sdk);
        String[] supportedAbis = Build.SUPPORTED_ABIS;
        // Comma-separated list of the supported ABIs.
        StringBuilder builder = new StringBuilder();
        builder.append("");
        int count = 0;
        // A separator goes before every ABI except the first, so there is no leading or trailing
        // comma: ABIs a and b give "a,b".
        for (String abi : supportedAbis) {
            if (++count > 1) {
                builder.append(",");
            }
            y0.e_2.b(builder, abi, null);
        }
        builder.append("");
        String abis = builder.toString();
        l1.c_2 abisEntry = new l1.c_2("abis", abis);
        String versionName = info.versionName;
        // versionName may be null in PackageInfo, so "unknown" is sent in its place.
        if (versionName == null) {
            versionName = "unknown";
        }
        l1.c_2 versionNameEntry = new l1.c_2("versionName", versionName);
        // getLongVersionCode exists only from API 28. Older devices fall back to the int
        // versionCode field.
        long versionCode = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        return u_2.H(new l1.c_2[]{manufacturerEntry, modelEntry, deviceEntry, releaseEntry, sdkEntry, abisEntry, versionNameEntry, new l1.c_2("versionCode", Long.valueOf(versionCode))});
    }

    /**
     * ApplicationExitInfo exists only from API 30, so older devices get null. Null is also
     * returned when no exit record comes back.
     */
    private final Map<String, Object> previousExit() {
        if (Build.VERSION.SDK_INT < 30) {
            return null;
        }
        List exits = Y.a_2.q(this.activity.getSystemService(ActivityManager.class));
        ApplicationExitInfo exit = (ApplicationExitInfo) j_2.K(exits);
        if (exit == null) {
            return null;
        }
        // Crash, native crash or ANR.
        boolean crashed = exit.getReason() == 4 || exit.getReason() == 5 || exit.getReason() == 6;
        l1.c_2[] entries = new l1.c_2[3];
        entries[0] = new l1.c_2("crashed", Boolean.valueOf(crashed));
        String reason = reasonName(exit.getReason());
        entries[1] = new l1.c_2("reason", reason);
        Long timestamp = exit.getTimestamp();
        entries[2] = new l1.c_2("timestamp", timestamp);
        // The LinkedHashMap keeps the key order crashed, reason, timestamp, then the optional
        // source.
        LinkedHashMap<String, Object> summary = new LinkedHashMap<>(u_2.F(3));
        u_2.I(summary, entries);
        Map<String, Object> source = sourceEvidence(exit);
        // The "source" key is left out entirely when no trace evidence could be produced.
        if (source != null) {
            summary.put("source", source);
        }
        return summary;
    }

    private final String reasonName(int reason) {
        // Maps ApplicationExitInfo reason codes: 2 signaled, 10 user_requested, 13 other, 4 crash,
        // 5 crash_native, 6 anr. Every other code is "unknown".
        return reason != 2 ? reason != 10 ? reason != 13 ? reason != 4 ? reason != 5 ? reason != 6 ? "unknown" : "anr" : "crash_native" : "crash" : "other" : "user_requested" : "signaled";
    }

    /**
     * Returns null below API 30, when there is no trace stream, or when readBounded yields null.
     * It also returns null when reading or parsing throws an Exception. Errors that are not
     * Exceptions still propagate.
     */
    private final Map<String, Object> sourceEvidence(ApplicationExitInfo exit) {
        if (Build.VERSION.SDK_INT < 30) {
            return null;
        }
        // A missing or unreadable trace yields no evidence.
        try {
            InputStream traceInputStream = exit.getTraceInputStream();
            if (traceInputStream == null) {
                return null;
            }
            Map<String, Object> evidence;
            try {
                DiagnosticsTraceParser parser = DiagnosticsTraceParser.INSTANCE;
                byte[] trace = parser.readBounded(traceInputStream);
                // The exit reason is passed by name, so the parser sees the same strings that are
                // sent as "reason".
                evidence = trace == null ? null : parser.parse(reasonName(exit.getReason()), trace);
            } catch (Throwable e) {
                // The stream is closed on both the failure and the success path before the method
                // leaves.
                q_2.b(traceInputStream, e);
                throw e;
            }
            q_2.b(traceInputStream, null);
            return evidence;
        } catch (Exception e) {
            return null;
        }
    }

    public final void dispose() {
        // Passing null detaches this object as the channel's handler.
        this.channel.b(null);
    }
}
