/*
 * Wraps one EmbeddingChannel step and its result as a Runnable, so it can be handed to anything
 * that runs Runnables; kind picks prepare (0), runtime load (1) or asset install (any other
 * value).
 */
package com.rensavia.mirato;

import io.flutter.plugin.common.MethodChannel;

/** Runs one of [EmbeddingChannel]'s tasks, selected by [kind], with its result. */
public final class EmbeddingTask implements Runnable {
    public final MethodChannel.Result result;
    public final EmbeddingChannel channel;
    public final int kind;

    public EmbeddingTask(EmbeddingChannel embeddingChannel, MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.channel = embeddingChannel;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                EmbeddingChannel.prepareTask(this.channel, this.result);
                break;
            case 1:
                EmbeddingChannel.loadRuntimeTask(this.channel, this.result);
                break;
            default:
                EmbeddingChannel.replyWithAssetsTask(this.channel, this.result);
                break;
        }
    }

    /**
     * This two-argument form always sets kind 2, which selects the asset install.
     */
    public EmbeddingTask(EmbeddingChannel channel, MethodChannel.Result result) {
        this.kind = 2;
        this.result = result;
        this.channel = channel;
    }
}
