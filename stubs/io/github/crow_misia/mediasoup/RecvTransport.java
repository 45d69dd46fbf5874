// Stand-in for the mediasoup client library's RecvTransport (libmediasoup-android, not served here; its engine is native).
// consume returns a Consumer with the ids given and a remote track of its kind named after the consumer id.
package io.github.crow_misia.mediasoup;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStreamTrack;

public class RecvTransport extends Transport {
    public interface Listener extends Transport.Listener {
    }

    RecvTransport(Device device, Listener listener, String id, String dtlsParameters, String appData) {
        super(device, listener, id, dtlsParameters, appData);
    }

    public Consumer consume(Consumer.Listener consumerListener, String id, String producerId, String kind,
            String rtpParameters, String appData) throws MediasoupException {
        if (id == null || producerId == null || rtpParameters == null) throw new MediasoupException("missing consumer parameters");
        try {
            new JSONObject(rtpParameters);
        } catch (JSONException e) {
            throw new MediasoupException("invalid RTP parameters - " + e.getMessage());
        }
        MediaStreamTrack track;
        if ("video".equals(kind)) track = device.factory().createVideoTrack(id, null);
        else if ("audio".equals(kind)) track = device.factory().createAudioTrack(id, null);
        else throw new MediasoupException("invalid kind: " + kind);
        connect();
        Consumer consumer = new Consumer(consumerListener, id, producerId, kind, track);
        closeHandlers.add(consumer::transportClosed);
        MediasoupClient.log("consumer %s (%s) on transport %s", id, kind, getId());
        return consumer;
    }
}
