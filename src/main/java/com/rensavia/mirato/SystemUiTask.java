/*
 * A Runnable carrying a target object and an int. Kinds 0 and 1 pass the int to VoiceChannel retry
 * handlers. Any other kind casts the target to io.flutter.plugin.platform.c_2 and sends
 * SystemChrome.systemUIChange with a boolean derived from the int.
 */
package com.rensavia.mirato;

import android.view.View;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.platform.PlatformPlugin;

import java.util.Arrays;

/** Runs a main-thread task with one int argument, selected by [kind]. */
public final class SystemUiTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int arg;

    /**
     * The parameter order differs from the field order: the first int becomes arg and the second
     * becomes kind.
     */
    public SystemUiTask(Object target, int arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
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
                // Only bit 4 of arg (View.SYSTEM_UI_FLAG_FULLSCREEN) is tested. For example, arg 6
                // gives 6 & 4 = 4, so false is sent, while arg 2 gives 0, so true is sent.
                int fullscreen = this.arg & View.SYSTEM_UI_FLAG_FULLSCREEN;
                PlatformPlugin platform = ((io.flutter.plugin.platform.c_2) this.target).b;
                if (fullscreen == 0) {
                    PlatformChannel platformChannel = platform.platformChannel;
                    platformChannel.getClass();
                    platformChannel.channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.TRUE), null);
                } else {
                    PlatformChannel platformChannel = platform.platformChannel;
                    platformChannel.getClass();
                    platformChannel.channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.FALSE), null);
                }
                break;
        }
    }
}
