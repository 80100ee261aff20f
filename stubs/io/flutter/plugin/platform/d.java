/* Stand-in for a Flutter platform plugin internal: what SystemUiTask touches. */
package io.flutter.plugin.platform;

public class d {
    public E.s_2 b;
}
