/*
 * Stand-in for the Twilio Client SDK's Device (see Twilio.java). Parcelling keeps the same live
 * device.
 */
package com.twilio.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Device implements Parcelable {

    public static final String EXTRA_DEVICE = "com.twilio.client.Device";
    private static final String TAG = "Device";
    private static final Map<String, Device> LIVE = new HashMap<>();

    public enum State { OFFLINE, READY, BUSY }

    private final String id = UUID.randomUUID().toString();
    private final Context context;
    private State state = State.READY;
    private DeviceListener listener;
    private PendingIntent incomingIntent;
    private final List<Connection> connections = new ArrayList<>();

    Device(Context context, String capabilityToken, DeviceListener listener) {
        this.context = context;
        this.listener = listener;
        synchronized (LIVE) {
            LIVE.put(id, this);
        }
        // The token is only logged here, whereas the SDK reads from it the capabilities it grants.
        Log.i(TAG, "created with capability token " + capabilityToken);
    }

    public State getState() {
        return state;
    }

    /**
     * These sound setters only log, whereas the SDK turns the matching call sounds on or off.
     */
    public void setIncomingSoundEnabled(boolean enabled) {
        Log.i(TAG, "incoming sound " + enabled);
    }

    public void setOutgoingSoundEnabled(boolean enabled) {
        Log.i(TAG, "outgoing sound " + enabled);
    }

    public void setDisconnectSoundEnabled(boolean enabled) {
        Log.i(TAG, "disconnect sound " + enabled);
    }

    public void setDeviceListener(DeviceListener listener) {
        this.listener = listener;
    }

    public void setIncomingIntent(PendingIntent intent) {
        this.incomingIntent = intent;
    }

    /** An outgoing call: its parameters plus a new CallSid; it connects on the main thread. */
    public Connection connect(Map<String, String> parameters, final ConnectionListener listener) {
        Map<String, String> callParameters = new HashMap<>(parameters);
        callParameters.put("CallSid", "CA" + UUID.randomUUID().toString().replace("-", ""));
        Log.i(TAG, "connect " + callParameters);
        // Every outgoing call connects here, with no network or audio, whereas in the SDK a call
        // can fail and be reported through onDisconnected with an error code.
        final Connection connection = new Connection(this, callParameters, Connection.State.CONNECTING);
        connection.setConnectionListener(listener);
        connections.add(connection);
        state = State.BUSY;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onConnecting(connection);
            connection.connected();
        });
        return connection;
    }

    /** Host's part: an incoming call, handed with this device to the app's incoming intent. */
    Connection ring(Map<String, String> parameters) throws PendingIntent.CanceledException {
        Connection connection = new Connection(this, new HashMap<>(parameters), Connection.State.PENDING);
        connections.add(connection);
        Intent extras = new Intent().putExtra(EXTRA_DEVICE, this).putExtra(Connection.EXTRA_CONNECTION, connection);
        incomingIntent.send(context, 0, extras);
        return connection;
    }

    void connectionUp() {
        state = State.BUSY;
    }

    void connectionEnded(Connection connection) {
        connections.remove(connection);
        if (state == State.BUSY && connections.isEmpty()) {
            state = State.READY;
        }
    }

    public void disconnectAll() {
        for (Connection connection : new ArrayList<>(connections)) {
            connection.disconnect();
        }
    }

    public void unlisten() {
        state = State.OFFLINE;
    }

    public void release() {
        state = State.OFFLINE;
        synchronized (LIVE) {
            LIVE.remove(id);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel source) {
            synchronized (LIVE) {
                return LIVE.get(source.readString());
            }
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
