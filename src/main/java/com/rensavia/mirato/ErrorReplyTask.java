/*
 * Holds a result and a Throwable so an EmbeddingChannel error reply can run later as a Runnable;
 * kind 0 reports a prepare error, and any other kind reports a load error.
 */
package com.rensavia.mirato;

import io.flutter.plugin.common.MethodChannel;

/** Reports an [EmbeddingChannel] failure, selected by [kind], to its result. */
public final class ErrorReplyTask implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final Throwable error;

    public ErrorReplyTask(MethodChannel.Result result, Throwable error, int kind) {
        this.kind = kind;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Throwable prepareError = this.error;
                EmbeddingChannel.reportPrepareError(this.result, prepareError);
                break;
            default:
                Throwable loadError = this.error;
                EmbeddingChannel.reportLoadError(this.result, loadError);
                break;
        }
    }
}
