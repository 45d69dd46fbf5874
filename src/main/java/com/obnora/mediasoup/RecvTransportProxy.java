package com.obnora.mediasoup;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import io.github.crow_misia.mediasoup.Consumer;
import io.github.crow_misia.mediasoup.Device;
import io.github.crow_misia.mediasoup.RecvTransport;
import io.github.crow_misia.mediasoup.Transport;

import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

@Kroll.proxy(creatableInModule = MediaSoupModule.class)
public class RecvTransportProxy extends KrollProxy implements RecvTransport.Listener, Consumer.Listener {
    private RecvTransport _transport;
    private final KrollDict _consumers;
    /**
     * Holds entries only for video consumers that currently have a view attached, so it can have
     * fewer keys than _consumers.
     */
    private final KrollDict _sinks;
    private KrollDict _createTransportData;

    private static final int MSG_CONSUME = 3790;
    /**
     * Runs on the main looper. consume() called off the UI thread is routed here so consumer and
     * view setup happen on the UI thread.
     */
    private final Handler _handler = new Handler(TiMessenger.getMainMessenger().getLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            AsyncResult result = (AsyncResult) msg.obj;
            if (result == null) {
                Logger.err("handler: null result");
                return true;
            }

            Object obj = result.getArg();
            switch (msg.what) {
                case MSG_CONSUME:
                    try {
                        handleConsume((KrollDict)obj);
                        // Setting the result lets the caller blocked in consume() return.
                        result.setResult(null);
                    } catch (IllegalStateException e) {
                        result.setResult(e);
                    }
                    return true;
            }

            // Unknown message codes fall through to the handler's default handling.
            return false;
        }
    });

    public RecvTransportProxy() {
        super();

        Logger.dbg("RecvTransport init");

        _consumers = new KrollDict(4);
        _sinks = new KrollDict(4);
    }

    /**
     *
     * release()
     *
     * Call from Titanium
     *
     */
    @Override
    public void release() {
        super.release();

        Logger.dbg("RecvTransport.release");

        // close() runs after super.release(). The transport is closed but not disposed, so
        // dispose() must still be called separately.
        close();

        // Cleared last, so getTid() returns null after release.
        _createTransportData = null;
    } // release

    /**
     *
     * close()
     *
     * Call to reset state
     *
     */
    @Kroll.method
    public void close() {
        Logger.dbg("RecvTransport.close");

        // The getClosed check avoids closing twice. _transport stays set, so dispose() still works
        // after close().
        if (_transport != null && !_transport.getClosed()) {
            Logger.dbg("RecvTransport.close - close receive transport");
            _transport.close();
        }

        // Each view is detached from its track before its consumer is closed.
        for (final String tid : _consumers.keySet()) {
            final Consumer consumer = (Consumer)_consumers.get(tid);
            final SurfaceViewRenderer sink = (SurfaceViewRenderer)_sinks.get(tid);
            if (sink != null) {
                final VideoTrack track = (VideoTrack)consumer.getTrack();
                if (track != null) {
                    track.removeSink(sink);
                }
            }
            Logger.dbg("RecvTransport.close - close consumer: " + tid);
            consumer.close();
        }
        // The maps are cleared after the loop rather than during it, because removing entries
        // while iterating keySet would throw.
        _consumers.clear();
        _sinks.clear();
    } // close

    /**
     *
     * dispose()
     *
     * Call from Titanium for cleanup on close
     *
     * This cleans up and disposes of the native transport object.
     * The transport cannot be reused. Create a new transport to replace a disposed one.
     *
     */
    @Kroll.method
    public void dispose() {
        Logger.dbg("RecvTransport.dispose");

        if (_transport != null) {
            _transport.dispose();
            // Once null, consume() reports "transport not created yet" until startRecvTransport
            // runs again.
            _transport = null;
        }
    } // dispose

    /**
     *
     * startRecvTransport()
     *
     * @param devProxy   DeviceProxy object
     * @param data       transport creation JS object from router
     *
     * Call {DeviceProxy} to create receive transport
     * After this operation we are able to receive video.
     */
    @Kroll.method
    public boolean startRecvTransport(DeviceProxy devProxy, KrollDict data) {
        // Returns false on missing arguments, an unloaded device, or a failed creation. The
        // failure reason is only logged.
        boolean start = false;

        if (devProxy == null || data == null) {
            Logger.err("RecvTransport.startRecvTransport - no arguments");
            return start;
        }

        final Device device = devProxy.getDevice();
        if (device == null || !device.getLoaded()) {
            Logger.err("RecvTransport.startRecvTransport - device not loaded");
            return start;
        }

        // Stored before creation is tried, so getTid() reports this id even if creation fails.
        _createTransportData = data;

        final String iceParameters = MediaSoupModule.map2string(_createTransportData, "iceParameters", null);
        final String iceCandidates = MediaSoupModule.map2string(_createTransportData,"iceCandidates", null);
        final String dtlsParameters = MediaSoupModule.map2string(_createTransportData,"dtlsParameters", null);
        final String sctpParameters = MediaSoupModule.map2string(_createTransportData,"sctpParameters", null);
        final String appData = MediaSoupModule.map2string(_createTransportData,"appData", null);

        Logger.dbg("RecvTransport.startRecvTransport");
        if (_transport != null) {
            close();
            dispose();
        }
        try {
            _transport = device.createRecvTransport(this, _createTransportData.getString("id"), iceParameters, iceCandidates, dtlsParameters, sctpParameters, null, appData);
            start = true;
        } catch (Throwable t) {
            Logger.err("RecvTransport.startRecvTransport - failed to create transport - " + t.getMessage());
        }

        return start;
    } // startRecvTransport

    /**
     *
     * consume()
     *
     * @param params   map of named parameters for creating a webrtc parameter object
     *
     * Call from Titanium
     *
     * The result is reported through the "cb" callback in params.
     */
    @Kroll.method
    public void consume(KrollDict params) {
        // This is a blocking send, so the JS caller waits until handleConsume has finished on the
        // UI thread.
        if (!TiApplication.isUIThread()) {
            final Object res = TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_CONSUME), params);
            if (res instanceof IllegalStateException) {
                throw (IllegalStateException)res;
            }
        } else {
            handleConsume(params);
        }
    } // consume

    /**
     * Expects id, producerId, kind, rtpParameters and appData, plus an optional cb and view.
     * Results go to cb, not to a return value.
     */
    public void handleConsume(KrollDict params) {
        final String tid = params.getAsString("id");
        final String pid = params.getAsString("producerId");
        final String kind = params.getAsString("kind");
        final KrollDict rtpParams = params.getKrollDict("rtpParameters");
        final String rtpParameters = MediaSoupModule.map2string(rtpParams, null, null);
        final Object data = params.get("appData");
        // Without appData the error is reported to the callback and nothing is created.
        if (data == null) {
            Logger.err("SendTransport.produce: missing data parameter");
            consumeCallCallback((KrollFunction)params.get("cb"), null, "missing appData parameter");
            return;
        }
        // appData must be a HashMap, or the cast throws.
        final HashMap appDataMap = (HashMap)data;
        final String appData = MediaSoupModule.map2string(appDataMap, null, null);
        KrollFunction callback = (KrollFunction)params.get("cb");

        if (_transport == null) {
            final String errStr = "transport not created yet";
            Logger.err("RecvTransport.consume - " + errStr);
            consumeCallCallback(callback, null, errStr);
            return;
        }

        // Create a new consumer on the receive transport.
        Logger.dbg("RecvTransport.consume - kind: " + kind);
        Consumer consumer = null;
        // This default message is kept when consume returns null without throwing.
        String errorMessage = "failed to create consumer";
        try {
            consumer = _transport.consume(this, tid, pid, kind, rtpParameters, appData);
        } catch (Throwable t) {
            errorMessage = "transport failed to consume - " + t.getMessage();
        }

        if (consumer == null) {
            Logger.err("RecvTransport.consume - " + errorMessage);
            consumeCallCallback(callback, null, errorMessage);
            return;
        }

        String consumerId = consumer.getId();
        Logger.dbg("RecvTransport.consume - created consumer: " + consumer.getKind() + ", " + consumerId);
        // Keyed by the id read back from the consumer. attachView, close and onTransportClose all
        // look up by this key.
        _consumers.put(consumerId, consumer);

        if ("video".equals(consumer.getKind())) {
            // Setup the sink/renderer (the view to attach the video stream to)

            VideoTrack track = (VideoTrack)consumer.getTrack();
            track.setEnabled(true);

            final VideoViewProxy viewProxy = (VideoViewProxy)params.get("view");
            final SurfaceViewRenderer view = viewProxy != null ? viewProxy.videoView() : null;
        
            // Without a view the consumer is still kept and reported as a success. A view can be
            // added later through attachView.
            if (view != null) {
                Logger.dbg("RecvTransport.consume - add videoView renderer");
                _sinks.put(consumerId, view);
                view.setMirror(false);
                view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setEnableHardwareScaler(true);
                track.addSink(view);
            } else {
                Logger.err("RecvTransport.consume - no view");
            }
        }

        // Success is reported only after any view has been attached.
        consumeCallCallback(callback, consumer, null);
    } // consume

  /**
     * consumeCallCallback
     *
     * Produce success/error in JS callback
     *
     * @params {KrollFunction} JS callback method
     * @params {Consumer} webrtc object representing consumer
     * @params {String} error message
     *
     */
    private void consumeCallCallback(KrollFunction callback, Consumer consumer, String errStr) {
        // Without a callback the outcome appears only in the log.
        if (callback == null) {
            return;
        }

        KrollDict consumerParams = new KrollDict(5);

        if (consumer != null) {
            consumerParams.put("success", true);
            consumerParams.put("kind", consumer.getKind());
            consumerParams.put("id", consumer.getId());
            consumerParams.put("producerId", consumer.getProducerId());
            // This assumes every created consumer has a track.
            consumerParams.put("trackId", consumer.getTrack().id());
        } else {
            consumerParams.put("success", false);
            consumerParams.put("error", errStr);
        }

        Logger.dbg("RecvTransport.produceCallCallback - call callback");
        // This is asynchronous, so the JS callback runs after consume() has returned, with this
        // proxy's object as context.
        callback.callAsync(getKrollObject(), consumerParams);
    } // consumeCallCallback

    /**
     *
     * attachView()
     *
     * @param tid  id of the consumer
     * @param obj  video view, or null to detach the current view
     *
     * Call from Titanium
     *
     * Change a video consumer's view to a different view.
     *
     * @return boolean   true if the view was attached or detached successfully
     */
    @Kroll.method
    public boolean attachView(String tid, KrollProxy obj) {
        final Consumer consumer = (Consumer)_consumers.get(tid);
        if (consumer == null) {
            Logger.err("RecvTransport.attachView - consumer doesn't exist: " + tid);
            return false;
        }

        final VideoTrack track = (VideoTrack)consumer.getTrack();
        if (track == null) {
            Logger.err("RecvTransport.attachView - consumer doesn't have a video track: " + tid);
            return false;
        }

        if (obj != null) {
            if (!(obj instanceof VideoViewProxy)) {
                Logger.err("RecvTransport.attachView - view is not a video view");
                return false;
            }

            final VideoViewProxy viewProxy = (VideoViewProxy)obj;
            final SurfaceViewRenderer view = viewProxy.videoView();
            if (view == null) {
                Logger.err("RecvTransport.attachView - video view without a surface view");
                return false;
            }

            Logger.dbg("RecvTransport.attachView - attach view to consumer: " + tid);
            // The track is disabled while sinks are swapped and re-enabled only after the new view
            // is added.
            track.setEnabled(false);

            // Only one view per consumer is kept. Any previous view is detached first.
            SurfaceViewRenderer sink = (SurfaceViewRenderer)_sinks.get(tid);
            if (sink != null) {
                track.removeSink(sink);
                _sinks.remove(tid);
            }

            _sinks.put(tid, view);
            view.setMirror(false);
            view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setEnableHardwareScaler(true);
            track.addSink(view);
            track.setEnabled(true);
        } else {
            // close and remove the current view

            Logger.dbg("RecvTransport.attachView - detach view from consumer: " + tid);
            // Detaching leaves the track disabled until a view is attached again.
            track.setEnabled(false);

            SurfaceViewRenderer sink = (SurfaceViewRenderer)_sinks.get(tid);
            if (sink != null) {
                track.removeSink(sink);
                _sinks.remove(tid);
            }
        }

        return true;
    } // attachView

    // *** methods ***

    /**
     *
     * getTid()
     *
     * @Returns {String} id of recv transport
     *
     * Get receive transport id
     *
     */
    @Kroll.method
    @Kroll.getProperty
    public String getTid() {
        String tid = null;

        // This is null before startRecvTransport and after release.
        if (_createTransportData == null) {
            Logger.err("RecvTransport.getTid - no data");
            return tid;
        }

        tid = _createTransportData.getString("id");
        Logger.dbg("RecvTransport.getTid - " + tid);

        return tid;
    } // getTid

    // --- RecvTransportListener ---

    /*
     * Invoked when the transport needs to be connected.
     *
     * The app forwards this call to its server using some signaling protocol,
     * and then notifies the connection to the webrtc module by calling connect
     * on the transport object.
     */
    @Override
    public void onConnect(Transport transport, String dtlsParameters) {
        Logger.dbg("RecvTransport.onConnect");

        // JS is expected to send these DTLS parameters to the server to complete the connection.
        KrollDict data = new KrollDict(4);
        data.put("dtlsParameters", dtlsParameters);
        data.put("id", transport.getId());
        data.put("appData", transport.getAppData());

        fireEvent("connect", data);
    } // onConnect

    // Notify the app of the new state of the connection

    /*
     * Invoked when the transport changed its state.
     *
     * When it's first created, its state is "new".
     *
     * Once the transport's media description starts being negotiated with the
     * peer (this is, after the onConnect() callback is invoked) it moves to the
     * "connecting" state. At this point ICE candidates can be exchanged and a
     * connection established.
     *
     * Once the ICE connection is established, or after the onRestartIce() method
     * is called, the state changes to "connected".
     *
     * When the connection with the peer is lost, the state of the transport
     * changes to "disconnected". At this point the onRestartIce() method should
     * be used to renegotiate the ICE candidates. If ICE gets connected again,
     * the state will change to "connected" again.
     *
     * If ICE candidates renegotiation fails, or if either end closes their
     * transport object, the state changes to "closed".
     */
    @Override
    public void onConnectionStateChange(Transport transport, String state) {
        Logger.dbg("RecvTransport.onConnectionStateChange - " + state + " - " + transport.getId());

        KrollDict data = new KrollDict(8);

        data.put("state", state);
        data.put("id", transport.getId());
        data.put("appData", transport.getAppData());

        // Add all consumer and producer info

        for (final String tid : _consumers.keySet()) {
            final Consumer consumer = (Consumer)_consumers.get(tid);
            String key = consumer.getKind() + "Consumer";
            data.put(key, consumer.getId());
            key = consumer.getKind() + "Producer";
            data.put(key, consumer.getProducerId());
        }

        fireEvent("connectionstatechange", data);
    } // onConnectionStateChange

    // --- Consumer.Listener ---

    /**
     * Invoked when transport closed the consumer.
     */
    @Override
    public void onTransportClose(Consumer consumer) {
        final String tid = consumer.getId();
        Logger.dbg("RecvTransport.onTransportClose: " + tid);

        // This only drops the map entries. The view is not removed from the track and the consumer
        // is not closed here.
        _consumers.remove(tid);
        _sinks.remove(tid);
    } // onTransportClose
} // RecvTransportProxy
