/*
 * A single adapter class that is registered as the method-call handler for several channels. The
 * int kind, fixed at construction, picks which static handler gets each call, and owner must be of
 * the matching channel type or the cast in onMethodCall throws ClassCastException. The same class
 * also serves as a reply callback through reply.
 */
package com.rensavia.mirato;

import android.content.pm.PackageManager;
import android.util.Log;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes a method call to the channel selected by [kind]; [owner] is that channel.
 * As a reply callback it unpacks the key-event "handled" flag.
 */
public final class ChannelHandler implements MethodChannel.MethodCallHandler, BinaryMessenger.BinaryReply {
    public final int kind;
    public final Object owner;

    public ChannelHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void reply(Object reply) {
        // A missing reply, or a JSONException while reading it, leaves handled false, so the event
        // is reported as not handled.
        boolean handled = false;
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventChannel.EventResponseHandler) ((ChannelHandler) this.owner).owner).onFrameworkResponse(handled);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) throws PackageManager.NameNotFoundException, IOException {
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
