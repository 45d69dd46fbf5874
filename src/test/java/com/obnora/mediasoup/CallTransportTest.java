/*
 * Robolectric tests for sending and receiving media: the send transport producing tracks, the
 * receive transport consuming them, and the video view capturing a camera. Each test loads a
 * device with VP8 video capabilities, opens a transport from a minimal description and listens for
 * its connect and produce events. A produce call waits until the answer comes back through
 * produceCallback with the callbackId from the produce event, and only then calls the caller's cb.
 * Pausing, muting and camera switching are checked through the track states in getState. The last
 * test checks each error message that must reach the callback.
 */
package com.obnora.mediasoup;

import static com.obnora.mediasoup.CallSetupTest.addCamera;
import static com.obnora.mediasoup.CallSetupTest.caps;
import static com.obnora.mediasoup.CallSetupTest.dict;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;

import java.util.HashMap;

import org.appcelerator.kroll.JsFunction;
import org.appcelerator.kroll.KrollDict;
import org.webrtc.VideoFrame;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 29: the JavaScript side sends and receives media over the transports. */
@RunWith(RobolectricTestRunner.class)
public class CallTransportTest {
    /**
     * Reloaded before each test with video-only capabilities; tests that need audio replace them.
     */
    private DeviceProxy device;

    @Before
    public void setUp() {
        // A resumed activity exists for the proxies created in each test.
        Robolectric.buildActivity(Activity.class).setup();
        device = new DeviceProxy();
        device.setCapabilities(caps("video"));
    }

    /**
     * Minimal transport description: the given id, fixed ICE username and password, no ICE
     * candidates, DTLS role "auto" and no fingerprints.
     */
    static KrollDict transport(String id) {
        return dict("id", id, "iceParameters", dict("usernameFragment", "u", "password", "p"), "iceCandidates", new Object[0],
                "dtlsParameters", dict("role", "auto", "fingerprints", new Object[0]));
    }

    @Test
    public void produceVideoFiresProduceAndCallsBackWithTheAnsweredId() throws Exception {
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        // Takes the single codec from caps("video") and from caps("audio"), so the later audio
        // produce can succeed as well.
        device.setCapabilities(dict("codecs", new Object[] {((Object[]) caps("video").get("codecs"))[0], ((Object[]) caps("audio").get("codecs"))[0]}));
        SendTransportProxy send = new SendTransportProxy();
        JsFunction connect = new JsFunction(), produce = new JsFunction(), cb = new JsFunction();
        send.addEventListener("connect", connect);
        send.addEventListener("produce", produce);
        // Starting succeeds because the device has capabilities loaded.
        assertTrue(send.startSendTransport(device, transport("send-1")));

        // The camera is chosen by appData.deviceId, "1", the front camera added above, and its
        // picture goes to the given view.
        send.produce(dict("track", "video", "view", new VideoViewProxy(), "appData", dict("deviceId", "1"), "cb", cb));
        // The first produce connects the transport, firing "connect" with its id before "produce".
        assertEquals("send-1", connect.next().get("id"));
        HashMap event = produce.next();
        assertEquals("video", event.get("kind"));
        assertTrue(((String) event.get("rtpParameters")).contains("VP8"));
        // cb waits for the answer from the JavaScript side and has not been called yet.
        assertTrue(cb.calls.isEmpty());
        // With no video producer yet, switching cameras must simply return.
        send.replaceCamera("2"); // no producer to swap yet

        // The callbackId from the produce event ties this answer to the waiting produce, which
        // then calls cb with success, the answered id and the kind.
        send.produceCallback(dict("id", "producer-7", "callbackId", event.get("callbackId")));
        HashMap result = cb.next();
        assertEquals(true, result.get("success"));
        assertEquals("producer-7", result.get("id"));
        assertEquals("video", result.get("kind"));

        // then audio, without a view: the camera switch still finds the video's view
        send.produce(dict("track", "audio", "appData", dict(), "cb", cb));
        send.produceCallback(dict("id", "producer-8", "callbackId", produce.next().get("callbackId")));
        assertEquals("audio", cb.next().get("kind"));
        // A second camera exists, so replaceCamera(null) has one to switch to.
        addCamera("2", CameraCharacteristics.LENS_FACING_BACK);
        send.pause("video");
        send.replaceCamera(null);
        // The first track is the video one, and the test expects it to report paused false after
        // the pause and the camera switch.
        assertEquals(false, ((HashMap) ((Object[]) send.getState().get("tracks"))[0]).get("paused"));
    }

    @Test
    public void aTrackProducedPausedIsSentOnResumeAndMuteSilencesIt() throws Exception {
        device.setCapabilities(caps("audio"));
        SendTransportProxy send = new SendTransportProxy();
        JsFunction produce = new JsFunction(), cb = new JsFunction();
        send.addEventListener("produce", produce);
        assertTrue(send.startSendTransport(device, transport("send-4")));
        // appData.paused true makes the audio producer start paused.
        send.produce(dict("track", "audio", "appData", dict("paused", true), "cb", cb));
        send.produceCallback(dict("id", "producer-9", "callbackId", produce.next().get("callbackId")));
        assertEquals(true, cb.next().get("success"));
        // The track is still paused once the produce has completed.
        assertTrue(send.isPaused("audio"));

        // resume returns true, and the track's enabled flag becomes true.
        assertTrue(send.resume("audio"));
        assertEquals(true, audioTrack(send).get("enabled"));
        // mute and unmute flip the enabled flag that getState reports for the audio track.
        send.mute();
        assertEquals(false, audioTrack(send).get("enabled"));
        send.unmute();
        assertEquals(true, audioTrack(send).get("enabled"));
    }

    /**
     * Returns the first entry of getState's tracks array, which is the audio track in the test
     * that uses it.
     */
    static HashMap audioTrack(SendTransportProxy send) {
        return (HashMap) ((Object[]) send.getState().get("tracks"))[0];
    }

    @Test
    public void consumeCallsBackWithTheConsumersIds() throws Exception {
        RecvTransportProxy recv = new RecvTransportProxy();
        JsFunction connect = new JsFunction(), cb = new JsFunction();
        recv.addEventListener("connect", connect);
        assertTrue(recv.startRecvTransport(device, transport("recv-1")));

        // caps("video") stands in as the consumer's RTP parameters; only its presence matters
        // here.
        recv.consume(dict("id", "consumer-3", "producerId", "producer-7", "kind", "video",
                "rtpParameters", caps("video"), "appData", dict(), "cb", cb));
        HashMap result = cb.next();
        assertEquals(true, result.get("success"));
        assertEquals("consumer-3", result.get("id"));
        assertEquals("producer-7", result.get("producerId"));
        assertEquals("video", result.get("kind"));
        // The consumer's id is also reported as its trackId.
        assertEquals("consumer-3", result.get("trackId"));
        // Consuming also fired "connect" on the receive transport with its id.
        assertEquals("recv-1", connect.next().get("id"));
    }

    /** A frame of the given size; cropping is the engine's, not wanted here. */
    static VideoFrame frame(int width, int height, int rotation) {
        // The buffer answers only its size and crop; the frame carries the given rotation and a
        // timestamp of 0.
        return new VideoFrame(new VideoFrame.Buffer() {
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public VideoFrame.Buffer cropAndScale(int x, int y, int cw, int ch, int sw, int sh) { return null; }
        }, rotation, 0);
    }

    @Test
    public void videoViewCapturesACameraAndReportsFrameSizes() throws Exception {
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        VideoViewProxy view = new VideoViewProxy();
        JsFunction frameChanged = new JsFunction();
        view.addEventListener("frameChanged", frameChanged);
        // startCapture returns true only when it starts: a second call on a capturing view returns
        // false.
        assertTrue(view.startCapture("1"));
        assertFalse(view.startCapture("1"));
        // stopCapture returns true only when capture was running.
        assertTrue(view.stopCapture());
        assertFalse(view.stopCapture());
        // Id "7" names no registered camera, so capture does not start.
        assertFalse(view.startCapture("7"));

        // A quarter-turned frame is reported upright, once per size.
        view.videoView().onFrame(frame(480, 360, 90));
        view.videoView().onFrame(frame(360, 480, 0));
        HashMap size = frameChanged.next();
        assertEquals(360.0, ((Number) size.get("width")).doubleValue(), 0.01);
        assertEquals(480.0, ((Number) size.get("height")).doubleValue(), 0.01);
        assertTrue(frameChanged.calls.isEmpty());
        // frameSize must report the same width and height as the last event.
        assertEquals(size, view.frameSize());
    }

    @Test
    public void failuresReachTheCallback() throws Exception {
        JsFunction cb = new JsFunction();
        RecvTransportProxy recv = new RecvTransportProxy();
        // The transport was never started, so consume fails at once with this message.
        recv.consume(dict("id", "c", "producerId", "p", "kind", "video", "rtpParameters", caps("video"), "appData", dict(), "cb", cb));
        assertEquals("transport not created yet", cb.next().get("error"));
        // This call also has no started transport but lacks appData, and reports the missing
        // parameter, so the parameters are checked before the transport.
        recv.consume(dict("id", "c", "producerId", "p", "kind", "video", "rtpParameters", caps("video"), "cb", cb));
        assertEquals("missing appData parameter", cb.next().get("error"));

        SendTransportProxy send = new SendTransportProxy();
        assertTrue(send.startSendTransport(device, transport("send-2")));
        // The device from setUp has only a video codec, so audio is refused with success false.
        send.produce(dict("track", "audio", "appData", dict(), "cb", cb));
        HashMap result = cb.next();
        assertEquals(false, result.get("success"));
        assertEquals("can't produce audio", result.get("error"));

        // No camera "9" is registered, so producing video fails at the camera lookup.
        send.produce(dict("track", "video", "view", new VideoViewProxy(), "appData", dict("deviceId", "9"), "cb", cb));
        assertEquals("failed to find camera", cb.next().get("error"));

        DeviceProxy unloaded = new DeviceProxy();
        // The static cleanup clears the shared device state, so a DeviceProxy given no
        // capabilities cannot start a transport.
        DeviceProxy.cleanup();
        assertFalse(new SendTransportProxy().startSendTransport(unloaded, transport("send-3")));
    }
}
