// Stand-in for the mediasoup client library's Device (libmediasoup-android, not served here; its engine is native).
// It is loaded from the router's RTP capabilities JSON and answers canProduce from the codecs listed there.
package io.github.crow_misia.mediasoup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

/**
 * Loading checks only that the JSON has a codecs array; no local capabilities are gathered, unlike
 * the real device.
 */
public class Device {
    private final PeerConnectionFactory factory;
    private JSONObject capabilities;

    public Device(PeerConnectionFactory factory) {
        this.factory = factory;
    }

    public void load(String routerRtpCapabilities) throws MediasoupException {
        if (capabilities != null) throw new MediasoupException("already loaded");
        try {
            JSONObject caps = new JSONObject(routerRtpCapabilities);
            caps.getJSONArray("codecs");
            capabilities = caps;
        } catch (JSONException e) {
            throw new MediasoupException("invalid RTP capabilities - " + e.getMessage());
        }
    }

    public boolean getLoaded() {
        return capabilities != null;
    }

    public boolean canProduce(String kind) throws MediasoupException {
        if (capabilities == null) throw new MediasoupException("not loaded");
        if (!"audio".equals(kind) && !"video".equals(kind)) throw new MediasoupException("invalid kind: " + kind);
        // True when the router lists any codec of the kind; the real device also needs that codec
        // supported locally.
        return codecs(kind).length() > 0;
    }

    public String getRtpCapabilities() throws MediasoupException {
        if (capabilities == null) throw new MediasoupException("not loaded");
        return capabilities.toString();
    }

    public void dispose() {
        capabilities = null;
    }

    public SendTransport createSendTransport(SendTransport.Listener listener, String id, String iceParameters,
            String iceCandidates, String dtlsParameters, String sctpParameters,
            PeerConnection.RTCConfiguration configuration, String appData) throws MediasoupException {
        // Only nulls are checked; sctpParameters and configuration are ignored and no peer
        // connection is built, unlike the real library.
        check(id, iceParameters, iceCandidates, dtlsParameters);
        return new SendTransport(this, listener, id, dtlsParameters, appData);
    }

    public RecvTransport createRecvTransport(RecvTransport.Listener listener, String id, String iceParameters,
            String iceCandidates, String dtlsParameters, String sctpParameters,
            PeerConnection.RTCConfiguration configuration, String appData) throws MediasoupException {
        check(id, iceParameters, iceCandidates, dtlsParameters);
        return new RecvTransport(this, listener, id, dtlsParameters, appData);
    }

    private void check(String id, String iceParameters, String iceCandidates, String dtlsParameters) throws MediasoupException {
        if (capabilities == null) throw new MediasoupException("not loaded");
        if (id == null || iceParameters == null || iceCandidates == null || dtlsParameters == null) {
            throw new MediasoupException("missing transport parameters");
        }
    }

    PeerConnectionFactory factory() {
        return factory;
    }

    /** The router's codecs of one kind. */
    JSONArray codecs(String kind) {
        JSONArray all = capabilities.optJSONArray("codecs"), result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject codec = all.optJSONObject(i);
            if (codec != null && kind.equals(codec.optString("kind"))) result.put(codec);
        }
        return result;
    }
}
