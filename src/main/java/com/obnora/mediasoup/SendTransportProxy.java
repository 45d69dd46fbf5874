/*
 * Wraps a mediasoup send transport for a Titanium JavaScript layer: startSendTransport creates the
 * transport from server-supplied parameters, and produce builds a local camera or microphone track
 * that is handed to the transport on a worker thread, with the outcome reported through a script
 * callback. While producing, the transport calls onProduce, which fires a 'produce' event and
 * blocks on a per-call semaphore until the script answers through produceCallback with the
 * server's producer id. Camera capture, the video source and the local media stream are shared by
 * produce, replaceCamera, pause/resume and close, and close runs before dispose whenever a
 * transport is replaced. Captured frames pass through MyVideoProcessor, which crops, scales and
 * rotates them according to the latest sensor orientation.
 */
package com.obnora.mediasoup;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import io.github.crow_misia.mediasoup.Device;
import io.github.crow_misia.mediasoup.Producer;
import io.github.crow_misia.mediasoup.SendTransport;
import io.github.crow_misia.mediasoup.Transport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The proxy registers itself as the listener for transport, producer and orientation callbacks, so
 * all three kinds of events land on the same instance and share its fields.
 */
@Kroll.proxy(creatableInModule = MediaSoupModule.class
             , propertyAccessors = {
            "listener"
            , "uid"
}
)
public class SendTransportProxy extends KrollProxy implements SendTransport.Listener, Producer.Listener, SensorOrientationChangeNotifier.Listener {
	private static final String MEDIA_STREAM_ID = "ARDAMS";
	// Track ids are built from the stream id, so the video track is "ARDAMSv0" and the audio track
	// "ARDAMSa0"; replaceCamera reuses the same video id for the new track.
	private static final String VIDEO_TRACK_ID = MEDIA_STREAM_ID + "v0";
	private static final String AUDIO_TRACK_ID = MEDIA_STREAM_ID + "a0";

	// internal proxies
	private DeviceProxy _deviceProxy;
	// Kept so getTid can report the transport id after start, and read again when the transport is
	// created.
	private KrollDict _createTransportData;
	// Set by handleProduce for video; createVideoTrack, replaceCamera and close use its view to
	// attach and detach the local preview sink.
	private VideoViewProxy _videoViewProxy;

	private SendTransport _transport;
	// Latest sensor orientation in degrees; read by MyVideoProcessor on every frame to choose
	// output size and rotation.
	private int _orientation = 0;

	private CameraVideoCapturer _capturer;
	private VideoSource _videoSource;
	private SurfaceTextureHelper _surfaceTextureHelper;
	private Producer _videoProducer;
	private Producer _audioProducer;
	private MediaStream _mediaStream;
	// Device name of the active camera, compared in handleReplaceCamera to skip a switch to the
	// same device.
	private String _currentDevice;
	// "front", "back" or "unknown"; drives preview mirroring, frame rotation and which camera
	// replaceCamera picks when no id is given.
	private String _currentPosition;

	// fire 'produce' support
	private static int _s_pendingTransportId = 0;
	// Maps a callback id to the producer id delivered by produceCallback, until onProduce removes
	// it.
	private KrollDict _pendingTransportCallbacks; // []map
	// Maps a callback id to the semaphore that onProduce is blocked on; produceCallback and close
	// release it.
	private KrollDict _pendingTransportSemaphores; // []semaphore


	// produce handler
	private static final int MSG_PRODUCE = 3780;
	// Message codes for _handler; produce and replaceCamera post these when called off the UI
	// thread.
	private static final int MSG_REPLACE_CAMERA = 3781;

	// The handler runs on the main looper, so produce and camera work always execute on the UI
	// thread even when the script calls from another thread.
	private final Handler _handler = new Handler(TiMessenger.getMainMessenger().getLooper(),
			new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// The AsyncResult carries the argument in and the result back to the blocked
					// sender.
					AsyncResult result = (AsyncResult) msg.obj;
					if (result == null) {
						Logger.err("handler: null result");
						return true;
					}
					// For MSG_PRODUCE the argument is the produce params dictionary; for
					// MSG_REPLACE_CAMERA it is the device id string.
					Object arg = result.getArg();
					try {
						switch (msg.what) {
							case MSG_PRODUCE:
								handleProduce((KrollDict) arg);
								result.setResult(null); // result is void
								break;
							case MSG_REPLACE_CAMERA:
								handleReplaceCamera((String) arg);
								result.setResult(null); // result is void
								break;
							default:
								// not handled
								return false;
						}
					} catch (Throwable e) {
						// Any throwable is stored as the result instead of escaping the handler,
						// so the waiting sender still gets an answer.
						result.setResult(e);
					}
					return true; // handled
				}
			}
	);

	public SendTransportProxy() {
		Logger.dbg("SendTransport init");

		_pendingTransportCallbacks = new KrollDict(4);
		_pendingTransportSemaphores = new KrollDict(4);

		// Registers for orientation updates and seeds _orientation at once so the first frames are
		// rotated correctly before any change is reported.
		SensorOrientationChangeNotifier.getInstance().addListener(this);
		_orientation = SensorOrientationChangeNotifier.getInstance().getOrientation();
	}

	@Override
	public void release() {
		super.release();
		Logger.dbg("SendTransport.release");

		// Unregisters before close so no orientation update reaches a proxy whose video source is
		// being disposed.
		SensorOrientationChangeNotifier.getInstance().remove(this);

		close();

		_deviceProxy = null;
		_createTransportData = null;
		_videoViewProxy = null;
		_pendingTransportCallbacks = null;
		_pendingTransportSemaphores = null;
	}

	@Kroll.method
	public void close() {
		Logger.dbg("SendTransport.close");
		if (_videoProducer != null) {
			_videoProducer.pause();
		}
		if (_audioProducer != null) {
			_audioProducer.pause();
		}
		if (_mediaStream != null) {
			Logger.dbg("SendTransport.close - remove tracks");
			// Always takes index 0 because removeTrack shrinks the list; the loop ends when every
			// audio track is gone.
			while (!_mediaStream.audioTracks.isEmpty()) {
				AudioTrack audioTrack = _mediaStream.audioTracks.get(0);
				audioTrack.setEnabled(false);
				_mediaStream.removeTrack(audioTrack);
			}
			while (!_mediaStream.videoTracks.isEmpty()) {
				VideoTrack videoTrack = _mediaStream.videoTracks.get(0);
				// The preview sink is removed before the track is dropped so the view stops
				// receiving frames from it.
				if (_videoViewProxy != null) {
					VideoViewProxy.MySurfaceViewRenderer view = _videoViewProxy.videoView();
					if (view != null) {
						videoTrack.removeSink(view);
					}
				}
				videoTrack.setEnabled(false);
				_mediaStream.removeTrack(videoTrack);
			}
		}

		if (_capturer != null) {
			Logger.dbg("SendTransport.close - stop capture");
			// stopCapture may throw, for instance when capture never started or was already
			// stopped by pause; teardown continues regardless.
			try {
				_capturer.stopCapture();
			} catch (Throwable e) {
				// e.g. already stopped
			}
		}

		if (_transport != null && !_transport.getClosed()) {
			Logger.dbg("SendTransport.close - close send transport");
			_transport.close();
		}

		if (_videoProducer != null) {
			if (!_videoProducer.getClosed()) {
				Logger.dbg("SendTransport.close - close video producer");
				_videoProducer.close();
			}
			_videoProducer = null;
		}

		if (_audioProducer != null) {
			if (!_audioProducer.getClosed()) {
				Logger.dbg("SendTransport.close - close audio producer");
				_audioProducer.close();
			}
			_audioProducer = null;
		}

		// release pending produce calls
		for (String callbackId : _pendingTransportSemaphores.keySet()) {
			Semaphore semaphore = (Semaphore) _pendingTransportSemaphores.get(callbackId);
			if (semaphore != null) {
				semaphore.release();
			} else {
				_pendingTransportCallbacks.remove(callbackId);
			}
		}

		if (_mediaStream != null) {
			_mediaStream.dispose();
			_mediaStream = null;
		}

		if (_capturer != null) {
			_capturer.dispose();
			_capturer = null;
		}
		if (_videoSource != null) {
			_videoSource.dispose();
			_videoSource = null;
		}
		if (_surfaceTextureHelper != null) {
			_surfaceTextureHelper.dispose();
			_surfaceTextureHelper = null;
		}
	}

	@Kroll.method
	public void dispose() {
		Logger.dbg("SendTransport.dispose");

		if (_transport != null) {
			_transport.dispose();
			_transport = null;
		}
	}

	@Kroll.method
	public boolean pause(@Kroll.argument(optional = true) String kind) {
		Logger.dbg("SendTransport.pause: " + kind);
		boolean ok = false;
		if ((kind == null || "video".equals(kind)) && _videoProducer != null) {
			_videoProducer.pause();
			try {
				// Video pause also stops the camera so no frames are captured while paused; resume
				// restarts it.
				_capturer.stopCapture();
			} catch (InterruptedException e) {
				// whatever
			}
			ok = true;
		}
		if ((kind == null || "audio".equals(kind)) && _audioProducer != null) {
			_audioProducer.pause();
			ok = true;
		}
		return ok;
	}

	@Kroll.method
	public boolean resume(@Kroll.argument(optional = true) String kind) {
		Logger.dbg("SendTransport.resume: " + kind);
		boolean ok = false;
		if ((kind == null || "video".equals(kind)) && _videoProducer != null) {
			_capturer.startCapture(768, 768, 30); // 30 fps
			_videoProducer.resume();
			ok = true;
		}
		if ((kind == null || "audio".equals(kind)) && _audioProducer != null) {
			_audioProducer.resume();
			ok = true;
		}
		return ok;
	}

	@Kroll.method
	public boolean isPaused(@Kroll.argument(optional = true) String kind) {
		Logger.dbg("SendTransport.isPaused: " + kind);
		if ((kind == null || "video".equals(kind)) && _videoProducer != null) {
			if (_videoProducer.getPaused()) return true;
		}
		if ((kind == null || "audio".equals(kind)) && _audioProducer != null) {
			if (_audioProducer.getPaused()) return true;
		}
		return false;
	}

	@Kroll.method
	public void mute() {
		Logger.dbg("SendTransport.mute");
		if (_mediaStream != null) {
			for (AudioTrack audioTrack : _mediaStream.audioTracks) {
				// Muting disables the local track, so silence is sent; unlike pause, the producer
				// stays running.
				audioTrack.setEnabled(false);
			}
		}
	}

	@Kroll.method
	public void unmute() {
		Logger.dbg("SendTransport.unmute");
		if (_mediaStream != null) {
			for (AudioTrack audioTrack : _mediaStream.audioTracks) {
				audioTrack.setEnabled(true);
			}
		}
	}

	@Kroll.method
	public boolean startSendTransport(DeviceProxy deviceProxy, KrollDict data) {
		if (deviceProxy == null || data == null) {
			Logger.err("SendTransport.startSendTransport - no arguments");
			return false;
		}
		Device device = deviceProxy.getDevice();
		if (device == null || !device.getLoaded()) {
			Logger.err("SendTransport.startSendTransport - device not loaded");
			return false;
		}

		_deviceProxy = deviceProxy;
		_createTransportData = data;

		// ICE and DTLS parameters are converted to strings because createSendTransport takes them
		// in that form.
		String iceParameters = MediaSoupModule.map2string(data, "iceParameters", null);
		String iceCandidates = MediaSoupModule.map2string(_createTransportData, "iceCandidates", null);
		String dtlsParameters = MediaSoupModule.map2string(_createTransportData, "dtlsParameters", null);

		final String appData = null; // TODO: should pass object ?
		Logger.dbg("SendTransport.startSendTransport");
		// A previous transport and its media are torn down first, so only one transport exists per
		// proxy.
		if (_transport != null) {
			close();
			dispose();
		}
		// The configuration has an empty ICE server list; only the candidates from the data are
		// used.
		PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(new ArrayList<>());
		try {
			_transport = device.createSendTransport(this, _createTransportData.getString("id"), iceParameters, iceCandidates, dtlsParameters, null, config, appData);
		} catch (Throwable e) {
			Logger.err("SendTransport.startSendTransport - failed to create transport - " + e.getMessage());
			return false;
		}

		return true;
	}

	@Kroll.method
	public void produce(KrollDict params) {
		if (TiApplication.isUIThread()) {
			handleProduce(params);
		} else {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_PRODUCE), params);
		}
	}

	// Validates the params, makes sure the shared local stream exists and dispatches to the video
	// or audio path; every failure after the callback is read is reported through
	// produceCallCallback with success false.
	private void handleProduce(final KrollDict params) {
		String track = params.getAsString("track");
		Logger.dbg("SendTransport.produce: " + track);

		if ("video".equals(track)) {
			// The view is stored before the appData check so createVideoTrack and later
			// replaceCamera can reach the preview.
			_videoViewProxy = (VideoViewProxy) params.get("view");
		}

		Object data = params.get("appData");
		if (data == null) {
			Logger.err("SendTransport.produce: missing data parameter");
			return;
		}
		HashMap appData = (HashMap) data;
		// "paused" in appData decides whether the track starts disabled with capture stopped; the
		// whole appData map is also serialized and sent with the producer.
		final boolean startPaused = MediaSoupModule.mapGetBoolean(appData, "paused", false);
		final String appDataStr = MediaSoupModule.map2string(appData, null, null);

		final KrollFunction callback = (KrollFunction) params.get("cb");

		Logger.dbg("SendTransport.produce - create connection factory");

		// create media stream
		Logger.dbg("SendTransport.produce - create media stream");
		// One local stream holds the audio and the video track, as close() and mute() expect.
		if (_mediaStream == null) {
			_mediaStream = MediaSoupModule.peerConnectionFactory().createLocalMediaStream(MEDIA_STREAM_ID);
		}

		if ("video".equals(track)) {
			// canProduce is checked against the loaded device, so a kind the router cannot receive
			// fails early with an error callback.
			if (!_deviceProxy.canProduce("video")) {
				Logger.err("SendTransport.produce - can't produce video");
				produceCallCallback(callback, null, "can't produce video");
				return;
			}

			KrollDict[] encParams = params.getKrollDictArray("encodings");
			String codecOptions = params.getString("codecOptions");
			// Defaults: source type "camera" and an empty device id when appData omits them; only
			// the device id is used to pick the camera.
			String srcType = MediaSoupModule.map2string(appData, "type", "camera");
			String deviceId = MediaSoupModule.map2string(appData, "deviceId", "");
			Logger.dbg("SendTransport.produce - video - type: " + srcType + ", device id: " + deviceId);
			createVideoTrack(deviceId, encParams, codecOptions, startPaused, appDataStr, callback);
		} else if ("audio".equals(track)) {
			if (!_deviceProxy.canProduce("audio")) {
				Logger.err("SendTransport.produce - can't produce audio");
				produceCallCallback(callback, null, "can't produce audio");
				return;
			}
			String srcType = MediaSoupModule.map2string(appData, "type", "microphone");
			Logger.dbg("SendTransport.produce - audio - type: " + srcType);
			createAudioTrack(srcType, startPaused, appDataStr, callback);
		} else {
			Logger.err("SendTransport.produce - illegal track type: " + track);
			produceCallCallback(callback, null, "illegal track type: " + track);
		}
	}

	// Builds the capture pipeline in order: camera capturer, texture helper on the view's EGL
	// context, video source with MyVideoProcessor, capturer initialization, then the track, which
	// is shown in the preview and added to the stream before being produced.
	private void createVideoTrack(
			final String videoDeviceId,
			KrollDict[] encParams,
			String codecOptions,
			boolean startPaused,
			String appData,
			KrollFunction callback
	) {
		VideoViewProxy.MySurfaceViewRenderer videoView = _videoViewProxy.videoView();
		if (videoView == null) {
			Logger.err("SendTransport.createVideoTrack - no view");
			produceCallCallback(callback, null, "no view");
			return;
		}
		Logger.dbg("SendTransport.createVideoTrack - device id: " + videoDeviceId);
		createCapturer(videoDeviceId);
		if (_capturer == null) {
			Logger.err("SendTransport.createVideoTrack - failed to create camera");
			produceCallCallback(callback, null, "failed to find camera");
			return;
		}
		// The texture helper shares the view's EGL context, so captured textures can be rendered
		// in the preview.
		_surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", _videoViewProxy.getEglContext());
		_videoSource = MediaSoupModule.peerConnectionFactory().createVideoSource(false);
		_videoSource.setVideoProcessor(new MyVideoProcessor());

		// The capturer feeds the source's observer, so every frame goes through MyVideoProcessor
		// before reaching the track.
		_capturer.initialize(_surfaceTextureHelper, TiApplication.getAppCurrentOrTopContext(), _videoSource.getCapturerObserver());
		if (!startPaused) {
			// Capture is requested at 768x768 and 30 fps; the processor then crops and scales each
			// frame to its fixed output size.
			_capturer.startCapture(768, 768, 30); // 30 fps
		}
		VideoTrack videoTrack = MediaSoupModule.peerConnectionFactory().createVideoTrack(VIDEO_TRACK_ID, _videoSource);
		videoTrack.setEnabled(!startPaused);

		// Mirroring follows the camera position found in createCapturer.
		videoView.setCameraPosition("front".equals(_currentPosition));
		videoView.setEnableHardwareScaler(true);
		_mediaStream.addTrack(videoTrack);
		videoTrack.addSink(videoView);

		// start mediasoup produce video
		final ArrayList<RtpParameters.Encoding> encodingList = new ArrayList<>();
		produceAsync(videoTrack, startPaused, callback, encodingList, codecOptions, appData);
	}

	// Prefers the Camera2 API when the device supports it; on failure the error is logged and
	// _capturer is not reassigned.
	private void createCapturer(String deviceId) {
		Logger.dbg("SendTransport.createCapturer - device id: " + deviceId);
		Context context = TiApplication.getAppCurrentOrTopContext();
		boolean camera2Supported = Camera2Enumerator.isSupported(context);
		try {
			CameraEnumerator enumerator = (camera2Supported) ? new Camera2Enumerator(context) : new Camera1Enumerator();
			_capturer = enumerator.createCapturer(deviceId, new EmptyCameraEventsHandler());
			_currentDevice = deviceId;
			// Position is derived from the enumerator, e.g. a front-facing id gives "front"; a
			// camera that is neither front nor back gives "unknown".
			_currentPosition = enumerator.isFrontFacing(_currentDevice) ? "front" : enumerator.isBackFacing(_currentDevice) ? "back" : "unknown";
		} catch (Throwable e) {
			Logger.err("SendTransport.createCapturer - failed to create capturer, exception: " + e.getMessage(), e);
		}
	}

	private void createAudioTrack(String type, boolean startPaused, String appData, KrollFunction callback) {
		// Only the "microphone" type is accepted; any other type is reported back as an error.
		if (type == null || !"microphone".equals(type)) {
			Logger.err("SendTransport.createAudioTrack - only audio device type is supported");
			produceCallCallback(callback, null, "only audio device type is supported");
			return;
		}
		Logger.dbg("SendTransport.createAudioTrack - type: " + type);
		// The audio track comes from the module, so the microphone source is not created here.
		AudioTrack audioTrack = MediaSoupModule.getAudioTrack(AUDIO_TRACK_ID);
		audioTrack.setEnabled(!startPaused);
		_mediaStream.addTrack(audioTrack);
		produceAsync(audioTrack, startPaused, callback, new ArrayList<>(), null, appData);
	}

	// transport.produce runs on a new thread because it may wait for as long as onProduce waits on
	// the script, and the caller of handleProduce, often the UI thread, must not be held that
	// long.
	private void produceAsync(
			final MediaStreamTrack track,
			final boolean startPaused,
			final KrollFunction callback,
			final ArrayList<RtpParameters.Encoding> encodingParam,
			final String codecOptionsParam,
			final String appDataParam
	) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				Producer producer = null;
				String error = null;
				try {
					Logger.dbg("SendTransport.produceAsync - produce, encodingParam: " + encodingParam + ", codecOptions: " + codecOptionsParam + ", appData: " + appDataParam);
					// The proxy is passed as the Producer.Listener, so onTransportClose is called
					// here for each producer.
					producer = _transport.produce(SendTransportProxy.this, track, encodingParam, codecOptionsParam, appDataParam);
				} catch (Throwable e) {
					error = "can't create producer - " + e.getMessage();
					Logger.err("SendTransport.produceAsync - error: " + error);
				}
				// The producer's kind decides which field it fills; a later produce of the same
				// kind replaces the stored producer.
				if (producer != null) {
					if ("video".equals(producer.getKind())) {
						Logger.dbg("SendTransport.produceAsync - got video producer");
						_videoProducer = producer;
					} else if ("audio".equals(producer.getKind())) {
						Logger.dbg("SendTransport.produceAsync - got audio producer");
						_audioProducer = producer;
					} else {
						if (error == null) {
							error = "illegal track type: " + producer.getKind();
						}
						Logger.err("SendTransport.produceAsync - illegal track type: " + producer.getKind());
					}
					// Pausing happens after the producer exists; before that, only the track was
					// disabled and capture was left stopped. Once paused, the track is enabled again,
					// so resume() sends it.
					if (startPaused) {
						// A producer created in paused state has its track enabled again so that a
						// later resume sends media without another enable step.
						producer.pause();
						track.setEnabled(true);
					}
				} else {
					if (error == null) {
						error = "got null producer";
					}
				}
				produceCallCallback(callback, producer, error);
			}
		})).start();
	}

	// The result dictionary has success plus kind and id on success, or success false plus error;
	// it is delivered asynchronously on the script's thread.
	private void produceCallCallback(KrollFunction callback, Producer producer, String error) {
		if (callback == null) {
			return;
		}
		KrollDict params = new KrollDict(3);
		if (producer != null) {
			params.put("success", true);
			params.put("kind", producer.getKind());
			params.put("id", producer.getId());
		} else {
			params.put("success", false);
			params.put("error", error);
		}
		Logger.dbg("SendTransport.produceCallCallback - call callback");
		callback.callAsync(getKrollObject(), params);
	}

	////////// store producer id: command from controller - start ///////////////
	// tell object that producer was created and instruct it about callback id for give producer id back to us...
	@Kroll.method
	@SuppressWarnings("unused")
	public void produceCallback(KrollDict params) {
		// Called by the script in answer to a 'produce' event, with the server's producer id and
		// the callback id from that event.
		final String producerId = params.getString("id");
		final String callbackId = params.getString("callbackId");
		Logger.dbg("SendTransport.produceCallback - producer: " + producerId + ", callback id:" + callbackId);

		if (producerId != null && callbackId != null) {
			Logger.dbg("SendTransport.produceCallback - set producerId: " + producerId);
			// The id is stored before the semaphore is released, so onProduce finds it right after
			// waking.
			_pendingTransportCallbacks.put(callbackId, producerId);
		} else {
			Logger.err("SendTransport.produceCallback - no producer callback for callback id: " + callbackId + ", producerId: " + producerId);
		}

		// The semaphore is removed even when the ids are missing, so the waiting onProduce still
		// wakes and returns an empty id.
		Semaphore sem = (Semaphore) _pendingTransportSemaphores.remove(callbackId);
		if (sem != null) {
			Logger.dbg("SendTransport.produceCallback - signal semaphore: " + callbackId);
			sem.release();
		} else {
			Logger.err("SendTransport.produceCallback - no semaphore for: " + callbackId);
		}
	}

	@Kroll.method
	public void replaceCamera(@Kroll.argument(optional = true) String deviceId) {
		if (deviceId == null) {
			// switch cameras
			Context context = TiApplication.getAppCurrentOrTopContext();
			CameraEnumerator enumerator = (Camera2Enumerator.isSupported(context)) ? new Camera2Enumerator(context) : new Camera1Enumerator();
			String[] deviceNames = enumerator.getDeviceNames();
			for (String name : deviceNames) {
				if (("back".equals(_currentPosition) && enumerator.isFrontFacing(name)) || ("front".equals(_currentPosition) && enumerator.isBackFacing(name))) {
					deviceId = name;
					break;
				}
			}
			Logger.dbg("SendTransport.replaceCamera - switch: " + _currentDevice + " (" + _currentPosition + ") -> " + deviceId);
		}
		if (deviceId == null) {
			Logger.err("SendTransport.replaceCamera - no deviceId");
			return;
		}
		if (TiApplication.isUIThread()) {
			handleReplaceCamera(deviceId);
		} else {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_REPLACE_CAMERA), deviceId);
		}
	}

	// Swaps the camera while keeping the same producer, so its id on the server stays the same:
	// the producer is paused, the old track removed from stream and preview, a new capturer
	// started on the same texture helper and video source, and a new track set on the producer
	// before resuming.
	private boolean handleReplaceCamera(String deviceId) {
		if (_capturer == null) {
			Logger.err("SendTransport.replaceCamera - capture is off");
			return false;
		}
		if (deviceId.equals(_currentDevice)) {
			Logger.warn("SendTransport.replaceCamera - already using: " + deviceId);
			return false;
		}
		VideoViewProxy.MySurfaceViewRenderer videoView = _videoViewProxy.videoView();
		if (videoView == null) {
			Logger.warn("SendTransport.replaceCamera - no view");
			return false;
		}
		if (_videoProducer == null) {
			Logger.err("SendTransport.replaceCamera - no video producer");
			return false;
		}

		_videoProducer.pause();
		// The first video track is the one created by createVideoTrack or by a previous camera
		// switch.
		VideoTrack track = _mediaStream.videoTracks.get(0);
		if (track != null) {
			track.setEnabled(false);
			track.removeSink(videoView);
			_mediaStream.removeTrack(track);
		}
		Logger.dbg("SendTransport.replaceCamera: " + deviceId);
		try {
			_capturer.stopCapture();
		} catch (Throwable e) {
			// whatever
		}

		createCapturer(deviceId);
		if (_capturer == null) {
			Logger.err("SendTransport.replaceCamera - failed to create camera");
			return false;
		}

		// Reusing _surfaceTextureHelper and _videoSource keeps MyVideoProcessor and its sink in
		// the frame path for the new camera.
		_capturer.initialize(_surfaceTextureHelper, TiApplication.getAppCurrentOrTopContext(), _videoSource.getCapturerObserver());
		_capturer.startCapture(768, 768, 30); // 30 fps
		VideoTrack videoTrack = MediaSoupModule.peerConnectionFactory().createVideoTrack(VIDEO_TRACK_ID, _videoSource);
		videoTrack.setEnabled(true);

		videoView.setCameraPosition("front".equals(_currentPosition));
		_mediaStream.addTrack(videoTrack);
		videoTrack.addSink(videoView);

		try {
			// setTrack failure is logged only; the producer is still resumed below.
			_videoProducer.setTrack(videoTrack);
		} catch (Throwable e) {
			Logger.err("SendTransport.replaceCamera - failed to replace track in video producer - " + e.getMessage());
		}
		_videoProducer.resume();
		return true;
	}

	@Kroll.method
	public String getTid() {
		// Returns null until startSendTransport has stored the transport data.
		if (_createTransportData == null) {
			Logger.err("SendTransport.getTid - no data");
			return null;
		}
		String id = _createTransportData.getString("id");
		Logger.dbg("SendTransport.getTid - " + id);
		return id;
	}

	@Kroll.method
	public KrollDict getState() {
		Logger.dbg("SendTransport.getState");
		KrollDict data = new KrollDict(4);
		if (_transport == null) {
			return data;
		}
		data.put("transportId", _transport.getId());
		data.put("appData", _transport.getAppData());

		ArrayList<KrollDict> tracks = new ArrayList<>(2);
		if (_videoProducer != null) {
			KrollDict track = new KrollDict(6);
			track.put("kind", "video");
			track.put("producerId", _videoProducer.getId());
			track.put("paused", _videoProducer.getPaused());
			MediaStreamTrack mTrack = _videoProducer.getTrack();
			if (mTrack != null) {
				track.put("id", mTrack.id());
				track.put("enabled", mTrack.enabled());
			}
			tracks.add(track);
		}
		if (_audioProducer != null) {
			KrollDict track = new KrollDict(6);
			track.put("kind", "audio");
			track.put("producerId", _audioProducer.getId());
			track.put("paused", _audioProducer.getPaused());
			MediaStreamTrack mTrack = _audioProducer.getTrack();
			if (mTrack != null) {
				track.put("id", mTrack.id());
				track.put("enabled", mTrack.enabled());
			}
			tracks.add(track);
		}
		data.put("tracks", tracks.toArray());
		return data;
	}
	////////// store producer id: command from controller - end ///////////////

	////////// mediasoup callbacks - start ///////////////
	@Override // SendTransport.Listener
	public void onConnect(Transport transport, String dtlsParameters) {
		Logger.dbg("SendTransport.onConnect");

		// fire 'connect' so the controller will connect it to the server
		KrollDict event = new KrollDict(4);
		event.put("dtlsParameters", dtlsParameters);
		event.put("id", transport.getId());
		event.put("appData", transport.getAppData());
		fireEvent("connect", event);
	}

	@Override // Transport.Listener
	public void onConnectionStateChange(Transport transport, String connectionState) {
		Logger.dbg("SendTransport.onConnectionStateChange - onConnectionStateChange: " + connectionState + " - " + transport.getId());
		KrollDict event = new KrollDict(4);
		event.put("state", connectionState);
		event.put("id", transport.getId());
		event.put("appData", transport.getAppData());
		// Producer ids are included only for producers that already exist, so early state changes
		// carry neither.
		if (_videoProducer != null) {
			event.put("videoProducer", _videoProducer.getId());
		}
		if (_audioProducer != null) {
			event.put("audioProducer", _audioProducer.getId());
		}
		fireEvent("connectionstatechange", event);
	}

	@Override // SendTransport.Listener
	public String onProduceData(Transport transport, String sctpStreamParameters, String label, String protocol, String appData) {
		// TODO: not implemented
		Logger.err("SendTransport.onProduceData - transport: " + transport.getId() + " - not implemented");
		return null;
	}
	////////// mediasoup callbacks - end ///////////////

	/////////// fire 'produce' support - start ///////////////
	@Override // SendTransport.Listener
	@SuppressWarnings("unused")
	public String onProduce(Transport transport, String kind, String rtpParameters, String appData) {
		// called by the mediasoup-client device - typically after device.produce call
		//
		// fire 'produce' so the controller will create channel producer, wait for it to be created
		// and pass producer id to 'produceCallback' method then return producer id

		int id = ++_s_pendingTransportId;
		String callbackId = String.valueOf(id);

		Logger.dbg("SendTransport.onProduce - transport: " + transport.getId() + ", callback id: " + callbackId);

		KrollDict event = new KrollDict(8);
		event.put("callbackId", callbackId); // we will use this id to hold producer id until called back from controller
		event.put("kind", kind);
		event.put("rtpParameters", rtpParameters);
		event.put("appData", appData);
		event.put("transportId", transport.getId());

		// Zero permits, so acquire blocks until exactly one release arrives.
		Semaphore sem = new Semaphore(0);
		// The semaphore is registered before the event fires, so a produceCallback that arrives
		// immediately still finds it.
		_pendingTransportSemaphores.put(callbackId, sem);

		Logger.dbg("SendTransport.onProduce - fire");
		fireEvent("produce", event);

		// wait for 'produceCallback' to be called from controller - see above
		Logger.dbg("SendTransport.onProduce - wait on semaphore: " + callbackId);
		try {
			sem.acquire();
		} catch (Throwable e) {
			Logger.err("SendTransport.onProduce - failed to wait on semaphore: " + e.getMessage());
		}
		Logger.dbg("SendTransport.onProduce - semaphore released: " + callbackId);

		// An interrupted wait or a release from close leaves no stored id, and an empty string is
		// returned.
		String producerId = (String) _pendingTransportCallbacks.remove(callbackId);
		if (producerId == null) {
			Logger.err("SendTransport.onProduce - no result for: " + callbackId);
			producerId = "";
		}
		return producerId;
	}
	/////////// fire 'produce' support - end ///////////////

	@Override
	public void onTransportClose(Producer producer) {
		Logger.dbg("SendTransport.onTransportClose - " + (producer != null ? producer.getId() : "-"));
	}

	@Override
	public void onOrientationChange(int orientation) {
		Logger.dbg("SendTransport.onOrientationChange - " + orientation);
		_orientation = orientation;
		if (_videoSource != null) {
			int width = (orientation == 0 || orientation == 180) ? MyVideoProcessor.OUT_HEIGHT : MyVideoProcessor.OUT_WIDTH;
			int height = (orientation == 0 || orientation == 180) ? MyVideoProcessor.OUT_WIDTH : MyVideoProcessor.OUT_HEIGHT;
			_videoSource.adaptOutputFormat(width, height, 30);
		}
	}

	// Sits between the capturer and the video track: each frame is center-cropped to the output
	// aspect ratio, scaled to 480x360 or 360x480 and tagged with a rotation derived from
	// _orientation and the camera position.
	class MyVideoProcessor implements VideoProcessor {
		private final static int OUT_WIDTH = 480;
		private final static int OUT_HEIGHT = 360;

		private VideoSink _sink = null;
		/**
		 * True keeps the default crop that fills the output; setFillOrFit switches to the fit
		 * branch.
		 */
		private boolean isFill = true;

		public MyVideoProcessor() {
		}

		public void setFillOrFit(boolean fillOrFit) {
			isFill = fillOrFit;
		}

		@Override
		public void setSink(final  VideoSink videoSink) {
			_sink = videoSink;
		}

		@Override
		public void onCapturerStarted(final  boolean success) {
		}

		@Override
		public void onCapturerStopped() {
		}

		@Override
		public void onFrameCaptured(final  VideoFrame videoFrame) {
			// Forwards frames unchanged; the adapted path below also ends here with its cropped
			// frame.
			if (_sink != null) _sink.onFrame(videoFrame);
		}

		@Override
		public void onFrameCaptured(final  VideoFrame videoFrame, final  FrameAdaptationParameters parameters) {

			// Frames marked for dropping by the adaptation parameters are discarded before any
			// work.
			if(parameters.drop) {
				return;
			}

			final long timestampNS = videoFrame.getTimestampNs();
			final VideoFrame.Buffer buffer = videoFrame.getBuffer();

			final int srcWidth = buffer.getWidth();
			final int srcHeight = buffer.getHeight();

			int outWidth, outHeight, cropWidth, cropHeight;
			if (_orientation == 0 || _orientation == 180) {
				outWidth = OUT_HEIGHT;
				outHeight = OUT_WIDTH;
			} else {
				outWidth = OUT_WIDTH;
				outHeight = OUT_HEIGHT;
			}
			// Each crop side is derived from the other source side and the output ratio, e.g. a
			// 1280x720 frame at orientation 0 (output 360x480) gives cropWidth 720*360/480 = 540
			// and cropHeight 1280*480/360 = 1706.
			cropWidth = srcHeight * outWidth / outHeight;
			cropHeight = srcWidth * outHeight / outWidth;

			int rotation;
			// In portrait the front camera needs 270 degrees at 0 and 90 at 180, the back camera
			// the reverse; in landscape the rotation is 0 at 90 degrees and 180 otherwise.
			if (_orientation == 0 || _orientation == 180) {
				if ("front".equals(_currentPosition)) {
					rotation = (_orientation == 0) ? 270 : 90;
				} else {
					rotation = (_orientation == 0) ? 90 : 270;
				}
			} else {
				rotation = (_orientation == 90) ? 0 : 180;
			}

			if (isFill) {
				// fill keep width as much as possible and scale height - bigger image that is cropped
				if (cropWidth > srcWidth) {
					cropWidth = srcWidth;
				} else {
					cropHeight = srcHeight;
				}
			} else {
				// convert width as much as possible and scale height - smaller image but looks better
				if (cropWidth <= srcWidth) {
					cropWidth = srcWidth;
				} else {
					cropHeight = srcHeight;
				}
			}

			// The crop is centered: with 540x720 from 1280x720 the offset is (370, 0), and the
			// region is scaled to 360x480.
			VideoFrame.Buffer buf = buffer.cropAndScale((srcWidth - cropWidth) / 2, (srcHeight - cropHeight) / 2, cropWidth, cropHeight, outWidth, outHeight);
			VideoFrame mFrame = new VideoFrame(buf, rotation, timestampNS);
			onFrameCaptured(mFrame);
			// The new frame owns the cropped buffer, so it is released once handed to the sink.
			mFrame.release();
		}
	}

}
