/*
 * A method-call handler that forwards each call to a static MainActivity handler chosen by kind: 0
 * for the app channel and any other value for the system colors channel, so one class can be
 * registered on both channels.
 */
package com.rensavia.mirato;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Routes a method call to one of [MainActivity]'s channel handlers, selected by [kind]. */
public final class MainActivityHandler implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final MainActivity activity;

    public MainActivityHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (this.kind) {
            case 0:
                MainActivity.dispatchAppCall(this.activity, call, result);
                break;
            default:
                MainActivity.dispatchSystemColorsCall(this.activity, call, result);
                break;
        }
    }
}
