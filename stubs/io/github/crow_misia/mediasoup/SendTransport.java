// Stand-in for the mediasoup client library's SendTransport (libmediasoup-android, not served here; its engine is native).
// produce asks the listener's onProduce for the producer id and returns a Producer with it.
package io.github.crow_misia.mediasoup;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStreamTrack;
import org.webrtc.RtpParameters;

/**
 * rtpParameters here hold only a counted mid and the router's codecs of the kind; encodings and
 * codecOptions are ignored, unlike the real library, which takes them from the negotiated sender.
 */
public class SendTransport extends Transport {
    public interface Listener extends Transport.Listener {
        String onProduce(Transport transport, String kind, String rtpParameters, String appData);

        String onProduceData(Transport transport, String sctpStreamParameters, String label, String protocol, String appData);
    }

    private final Listener listener;
    private int nextMid = 0;

    SendTransport(Device device, Listener listener, String id, String dtlsParameters, String appData) {
        super(device, listener, id, dtlsParameters, appData);
        this.listener = listener;
    }

    public Producer produce(Producer.Listener producerListener, MediaStreamTrack track,
            List<RtpParameters.Encoding> encodings, String codecOptions, String appData) throws MediasoupException {
        if (track == null) throw new MediasoupException("missing track");
        String kind = track.kind();
        if (!device.canProduce(kind)) throw new MediasoupException("cannot produce " + kind);
        connect();
        String rtpParameters;
        try {
            rtpParameters = new JSONObject().put("mid", String.valueOf(nextMid++))
                    .put("codecs", device.codecs(kind)).toString();
        } catch (JSONException e) {
            throw new MediasoupException(e.getMessage());
        }
        String id = listener.onProduce(this, kind, rtpParameters, appData);
        Producer producer = new Producer(producerListener, id, kind, track);
        closeHandlers.add(producer::transportClosed);
        MediasoupClient.log("producer %s (%s) on transport %s", id, kind, getId());
        return producer;
    }
}
