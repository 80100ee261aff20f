/*
 * A single adapter class that is registered as the method-call handler for several channels. The
 * int kind, fixed at construction, picks which static handler gets each call, and owner must be of
 * the matching channel type or the cast in i throws ClassCastException. The same class also serves
 * as a reply callback through c.
 */
package com.rensavia.mirato;

import android.content.pm.PackageManager;
import android.util.Log;

import e1.i_2;

import f1.n_2;

import io.flutter.embedding.android.z_2;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes a method call to the channel selected by [kind]; [owner] is that channel.
 * As a reply callback it unpacks the key-event "handled" flag.
 */
public final class ChannelHandler implements n_2, f1.b_2 {
    public final int kind;
    public final Object owner;

    public ChannelHandler(int i, Object obj) {
        this.kind = i;
        this.owner = obj;
    }

    @Override
    public void c(Object obj) {
        // A missing reply, or a JSONException while reading it, leaves handled false, so the event
        // is reported as not handled.
        boolean handled = false;
        if (obj != null) {
            try {
                handled = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((z_2) ((ChannelHandler) this.owner).owner).a(handled);
    }

    @Override
    public void i(f1.m_2 call, i_2 result) throws PackageManager.NameNotFoundException, IOException {
        // Kinds 0 to 4 map to diagnostics, embedding, ledger storage, on-device model and shared
        // template; any other value goes to VoiceChannel. For example, SharedTemplateChannel
        // registers with kind 4.
        switch (this.kind) {
            case 0:
                DiagnosticsChannel.handleMethodCall((DiagnosticsChannel) this.owner, call, result);
                break;
            case 1:
                EmbeddingChannel.handleMethodCall((EmbeddingChannel) this.owner, call, result);
                break;
            case 2:
                LedgerStorageChannel.onMethodCall((LedgerStorageChannel) this.owner, call, result);
                break;
            case 3:
                OnDeviceModelChannel.dispatchCall((OnDeviceModelChannel) this.owner, call, result);
                break;
            case 4:
                SharedTemplateChannel.dispatchCall((SharedTemplateChannel) this.owner, call, result);
                break;
            default:
                VoiceChannel.onMethodCall((VoiceChannel) this.owner, call, result);
                break;
        }
    }
}
