/*
 * Defers one VoiceChannel call handler and its result as a Runnable: kind 0 starts, 1 stops, 2
 * cancels, and any other value launches the system dialog.
 */
package com.rensavia.mirato;

import io.flutter.plugin.common.MethodChannel;

/** Runs one of [VoiceChannel]'s call handlers, selected by [kind], with its result. */
public final class VoiceTask implements Runnable {
    public final MethodChannel.Result result;
    public final VoiceChannel channel;
    public final int kind;

    public VoiceTask(VoiceChannel voiceChannel, MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.channel = voiceChannel;
        this.result = result;
    }

    @Override
    public final void run() {
        // Every branch returns, so exactly one handler runs for each call to run.
        switch (this.kind) {
            case 0:
                VoiceChannel.onStartCall(this.channel, this.result);
                return;
            case 1:
                VoiceChannel.onStopCall(this.channel, this.result);
                return;
            case 2:
                VoiceChannel.onCancelCall(this.channel, this.result);
                return;
            default:
                VoiceChannel.onLaunchDialogCall(this.channel, this.result);
                return;
        }
    }
}
