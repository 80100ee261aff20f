/*
 * Packages a LedgerStorageChannel job with its result so it can run as a Runnable. The payload
 * holds a Uri for kind 0, which reads a picked file, or a method call for kind 1, which dispatches
 * the call.
 */
package com.rensavia.mirato;

import android.net.Uri;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Runs a [LedgerStorageChannel] job: reading a picked file or handling a method call. */
public final class LedgerTask implements Runnable {
    public final Object payload;
    public final LedgerStorageChannel channel;
    public final MethodChannel.Result result;
    public final int kind;

    public LedgerTask(MethodCall call, LedgerStorageChannel ledgerStorageChannel, MethodChannel.Result result) {
        this.kind = 1;
        this.payload = call;
        this.channel = ledgerStorageChannel;
        this.result = result;
    }

    @Override
    public final void run() {
        // Each constructor sets kind together with the matching payload type (Uri with 0, call
        // with 1), so the casts below hold.
        switch (this.kind) {
            case 0:
                Uri uri = (Uri) this.payload;
                LedgerStorageChannel.readPickedFile(this.channel, uri, this.result);
                break;
            default:
                MethodCall call = (MethodCall) this.payload;
                LedgerStorageChannel.dispatchCall(call, this.channel, this.result);
                break;
        }
    }

    public LedgerTask(LedgerStorageChannel channel, Uri uri, MethodChannel.Result result) {
        this.kind = 0;
        this.channel = channel;
        this.payload = uri;
        this.result = result;
    }
}
