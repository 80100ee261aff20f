/* Stand-in for Flutter's PlatformPlugin: its platform channel, as SystemUiTask reads it. */
package io.flutter.plugin.platform;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public class PlatformPlugin {
    public PlatformChannel platformChannel;
}
