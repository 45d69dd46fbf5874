// Stand-in for the mediasoup client library's Transport (libmediasoup-android, not served here; its engine is native).
// The first produce or consume connects it: the listener gets onConnect with the local DTLS parameters, then the
// "connecting" state. Closing it closes its producers and consumers, which tell their listeners.
package io.github.crow_misia.mediasoup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Transport {
    public interface Listener {
        void onConnect(Transport transport, String dtlsParameters);

        void onConnectionStateChange(Transport transport, String connectionState);
    }

    final Device device;
    private final Listener listener;
    private final String id;
    private final String remoteDtlsParameters;
    private final String appData;
    private boolean connected;
    private boolean closed;
    final List<Runnable> closeHandlers = new ArrayList<>();

    Transport(Device device, Listener listener, String id, String remoteDtlsParameters, String appData) {
        this.device = device;
        this.listener = listener;
        this.id = id;
        this.remoteDtlsParameters = remoteDtlsParameters;
        this.appData = appData;
    }

    public String getId() {
        return id;
    }

    public String getAppData() {
        return appData;
    }

    public boolean getClosed() {
        return closed;
    }

    public void close() {
        if (closed) return;
        closed = true;
        MediasoupClient.log("transport %s closed", id);
        for (Runnable handler : new ArrayList<>(closeHandlers)) handler.run();
        closeHandlers.clear();
    }

    public void dispose() {
        close();
    }

    /** Connects on first use; the local DTLS role answers the remote one. */
    void connect() throws MediasoupException {
        if (closed) throw new MediasoupException("transport closed");
        if (connected) return;
        String local;
        try {
            String remoteRole = new JSONObject(remoteDtlsParameters).optString("role", "auto");
            local = new JSONObject().put("role", "client".equals(remoteRole) ? "server" : "client")
                    .put("fingerprints", new JSONArray()).toString();
        } catch (JSONException e) {
            throw new MediasoupException("invalid DTLS parameters - " + e.getMessage());
        }
        connected = true;
        listener.onConnect(this, local);
        listener.onConnectionStateChange(this, "connecting");
    }
}
