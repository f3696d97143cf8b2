/*
 * Stand-in for the Twilio Client SDK's Connection (see Twilio.java): one call's state and
 * parameters, with no audio. Parcelling keeps the same live connection.
 */
package com.twilio.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Connection implements Parcelable {

    public static final String EXTRA_CONNECTION = "com.twilio.client.Connection";
    private static final Map<String, Connection> LIVE = new HashMap<>();

    public enum State { PENDING, CONNECTING, CONNECTED, DISCONNECTED }

    private final String id = UUID.randomUUID().toString();
    private final Device device;
    private final Map<String, String> parameters;
    private State state;
    private ConnectionListener listener;

    Connection(Device device, Map<String, String> parameters, State state) {
        this.device = device;
        this.parameters = parameters;
        this.state = state;
        synchronized (LIVE) {
            LIVE.put(id, this);
        }
    }

    public State getState() {
        return state;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.listener = listener;
    }

    void connected() {
        if (state == State.DISCONNECTED) {
            return;
        }
        state = State.CONNECTED;
        device.connectionUp();
        if (listener != null) {
            listener.onConnected(this);
        }
    }

    public void accept() {
        // Unlike the SDK, no call is set up here: a pending call becomes connected at once.
        if (state == State.PENDING) {
            connected();
        }
    }

    public void reject() {
        if (state == State.PENDING) {
            state = State.DISCONNECTED;
            device.connectionEnded(this);
        }
    }

    public void disconnect() {
        if (state == State.DISCONNECTED) {
            return;
        }
        state = State.DISCONNECTED;
        device.connectionEnded(this);
        if (listener != null) {
            listener.onDisconnected(this);
        }
    }

    public void sendDigits(String digits) {
        // The digits are only logged, whereas the SDK sends them into the call as DTMF tones.
        if (state == State.CONNECTED) {
            Log.i("Connection", "sent digits " + digits);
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

    public static final Creator<Connection> CREATOR = new Creator<Connection>() {
        @Override
        public Connection createFromParcel(Parcel source) {
            synchronized (LIVE) {
                return LIVE.get(source.readString());
            }
        }

        @Override
        public Connection[] newArray(int size) {
            return new Connection[size];
        }
    };
}
