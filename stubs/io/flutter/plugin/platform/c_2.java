/* Stand-in for a Flutter platform plugin internal: what SystemUiTask touches. */
package io.flutter.plugin.platform;

public class c_2 {
    public PlatformPlugin b;
}
