/*
 * Defers a reply that takes no arguments as a Runnable: kind 0 goes to EmbeddingChannel.replyNull,
 * kind 1 to LedgerStorageChannel.replyNoTree, and any other value to replyNoPick.
 */
package com.rensavia.mirato;

import io.flutter.plugin.common.MethodChannel;

/** Sends a reply without arguments, selected by [kind], to a result. */
public final class ReplyTask implements Runnable {
    public final MethodChannel.Result result;
    public final int kind;

    public ReplyTask(MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        MethodChannel.Result result = this.result;
        switch (this.kind) {
            case 0:
                EmbeddingChannel.replyNull(result);
                return;
            case 1:
                LedgerStorageChannel.replyNoTree(result);
                return;
            default:
                LedgerStorageChannel.replyNoPick(result);
                return;
        }
    }
}
