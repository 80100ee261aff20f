/*
 * A Runnable carrying a target object and an int. Kinds 0 and 1 pass the int to VoiceChannel retry
 * handlers. Any other kind casts the target to io.flutter.plugin.platform.c_2 and sends
 * SystemChrome.systemUIChange with a boolean derived from the int.
 */
package com.rensavia.mirato;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.platform.PlatformPlugin;

import java.util.Arrays;
import java.util.List;

/** Runs a main-thread task with one int argument, selected by [kind]. */
public final class SystemUiTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int arg;

    /**
     * The parameter order differs from the field order: the first int becomes arg and the second
     * becomes kind.
     */
    public SystemUiTask(Object obj, int i, int i2) {
        this.kind = i2;
        this.target = obj;
        this.arg = i;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                VoiceChannel.retryRecognizer((VoiceChannel) this.target, this.arg);
                break;
            case 1:
                VoiceChannel.onStartInAppRetry((VoiceChannel) this.target, this.arg);
                break;
            default:
                // Reports to the framework whether the system UI overlays are visible.
                Object obj = this.target;
                // Only bit 4 of arg is tested. For example, arg 6 gives 6 & 4 = 4, so false is
                // sent, while arg 2 gives 0, so true is sent.
                int i = this.arg & 4;
                PlatformPlugin platform = ((io.flutter.plugin.platform.c_2) obj).b;
                if (i == 0) {
                    PlatformChannel platformChannel = platform.platformChannel;
                    platformChannel.getClass();
                    List asList = Arrays.asList(Boolean.TRUE);
                    platformChannel.channel.invokeMethod("SystemChrome.systemUIChange", asList, null);
                } else {
                    PlatformChannel platformChannel2 = platform.platformChannel;
                    platformChannel2.getClass();
                    List asList2 = Arrays.asList(Boolean.FALSE);
                    platformChannel2.channel.invokeMethod("SystemChrome.systemUIChange", asList2, null);
                }
                break;
        }
    }
}
