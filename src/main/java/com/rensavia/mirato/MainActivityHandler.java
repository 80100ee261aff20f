/*
 * A method-call handler that forwards each call to a static MainActivity handler chosen by kind: 0
 * for the app channel and any other value for the system colors channel, so one class can be
 * registered on both channels.
 */
package com.rensavia.mirato;

import e1.i_2;

import f1.n_2;

/** Routes a method call to one of [MainActivity]'s channel handlers, selected by [kind]. */
public final class MainActivityHandler implements n_2 {
    public final int kind;
    public final MainActivity activity;

    public MainActivityHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void i(f1.m_2 call, i_2 result) {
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
