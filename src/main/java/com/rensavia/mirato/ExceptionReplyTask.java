/*
 * Defers a LedgerStorageChannel error reply as a Runnable, holding the result and the Exception;
 * dispatchKind 0 reports an export error, 1 a method-call error, and any other value a read error.
 */
package com.rensavia.mirato;

import io.flutter.plugin.common.MethodChannel;

/** Reports a [LedgerStorageChannel] exception, selected by [dispatchKind], to its result. */
public final class ExceptionReplyTask implements Runnable {
    public final int dispatchKind;
    public final MethodChannel.Result reply;
    public final Exception failure;

    public ExceptionReplyTask(MethodChannel.Result reply, Exception failure, int dispatchKind) {
        this.dispatchKind = dispatchKind;
        this.reply = reply;
        this.failure = failure;
    }

    @Override
    public final void run() {
        // Any value other than 0 and 1, not only 2, falls through to the read-error reply.
        switch (this.dispatchKind) {
            case 0:
                Exception exportError = this.failure;
                LedgerStorageChannel.replyExportError(this.reply, exportError);
                break;
            case 1:
                Exception callError = this.failure;
                LedgerStorageChannel.replyCallError(this.reply, callError);
                break;
            default:
                Exception readError = this.failure;
                LedgerStorageChannel.replyReadError(this.reply, readError);
                break;
        }
    }
}
