/* Stand-in for Flutter's PlatformChannel: its method channel, as SystemUiTask reads it. */
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.MethodChannel;

public class PlatformChannel {
    public MethodChannel channel;
}
