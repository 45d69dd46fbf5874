/*
 * Shows a WebRTC SurfaceViewRenderer as a Titanium view and can capture a local camera into a
 * video track rendered in it. The proxy reports the rendered frame size to JavaScript through
 * frameSize and a 'frameChanged' event. startCapture, stopCapture and setScalingType run their
 * handle methods directly on the UI thread. From any other thread they block while _handler runs
 * those methods on the main looper. The capture objects are shared between handleStartCapture and
 * disposeCapture. A non-null _capturer marks a capture in progress, so a second start is refused
 * until stop or release disposes it.
 */
package com.obnora.mediasoup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiDimension;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class VideoViewProxy extends TiViewProxy implements RendererCommon.RendererEvents {
	
	// =====
		// Private
		// =====

		private final static String VIDEO_TRACK_ID = "ARDAMSv0";

		/**
		 * Message codes dispatched by _handler; each capture or scaling call made off the UI
		 * thread is sent with one of these and routed to its handle method.
		 */
		private final static int MSG_START_CAPTURE = 3790;
		private final static int MSG_END_CAPTURE = 3791;
		private final static int MSG_SET_SCALING = 3792;


		// =====
		// Constants
		// =====

		/**
		 * Width of capture video in pixels
		 */
		public final static int CAP_WIDTH = 480;

		/**
		 * Height of capture video in pixels
		 */
		public final static int CAP_HEIGHT = 360;
		
		/**
		 * Capture pipeline objects, all created in handleStartCapture and torn down together by
		 * disposeCapture; a non-null _capturer is what marks capture as running.
		 */
		private CameraVideoCapturer _capturer;
		private SurfaceTextureHelper _surfaceTextureHelper;
		private VideoSource _videoSource;
		private VideoTrack _videoTrack;
		/**
		 * Last frame size reported by the renderer, already swapped for rotation; zero until the
		 * first resolution callback, which makes frameSize report 0x0.
		 */
		private int _frameWidth = 0;
		private int _frameHeight = 0;
		
		// runs capture and scaling requests on the main thread
		private final Handler _handler = new Handler(TiMessenger.getMainMessenger().getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// sendBlockingMainMessage supplies an AsyncResult carrying the argument as the
				// message object, and the sending thread waits until setResult is called, which is
				// why each case below and the catch set one.
				final AsyncResult result = (AsyncResult) msg.obj;
				if (result == null) {
					Logger.err("handler: null result");
					return true;
				}
				
				final Object arg = result.getArg();
				
				try {
					switch (msg.what) {
					case MSG_START_CAPTURE:
						result.setResult(handleStartCapture((String) arg));
						break;
						
					case MSG_END_CAPTURE:
						result.setResult(handleStopCapture());
						break;
						
					case MSG_SET_SCALING:
						handleSetScalingType((String) arg);
						result.setResult(null);
						break;
						
					default:
						// Codes this callback does not know are left unhandled by returning false.
						return false;
					}
				}
				catch (Throwable t) {
					// A thrown error is handed back as the result object instead of propagating on
					// the main thread.
					result.setResult(t);
				}
				
				return true;
			}
		});
		
		
		/**
		 * Titanium view wrapping the renderer; it owns the renderer and a private EglBase, and
		 * releases both in release().
		 */
		public class VideoView extends TiUIView {
			
			private MySurfaceViewRenderer _videoView;
			private EglBase _eglBase;
			private RendererCommon.ScalingType _scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
			
			
			public VideoView(TiViewProxy proxy) {
				super(proxy);
				
	            Logger.dbg("VideoView.UIView - create surface view");
	            
	            _videoView = new MySurfaceViewRenderer(VideoViewProxy.this.getActivity());
	            
	            // The renderer is initialized with the module's shared EGL context and this proxy
	            // as its RendererEvents listener, so resolution changes reach
	            // onFrameResolutionChanged; a separate EglBase built from the same context backs
	            // getEglContext, which the capture's SurfaceTextureHelper uses.
	            final EglBase.Context eglCtx = MediaSoupModule.getEglContext();
	            _eglBase = EglBase.create(eglCtx);
	            _videoView.init(eglCtx, VideoViewProxy.this);
	            _videoView.setBackgroundColor(Color.TRANSPARENT);
	            
	            //
	            // make video view with transparent background
	            //
	            _videoView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
	            
	            // default values:
	            _videoView.setScalingType(_scalingType);
	            
                //
                // force to work as 'fill parent'
                //
                layoutParams.autoFillsWidth = true;
                layoutParams.autoFillsHeight = true;
	            layoutParams.sizeOrFillWidthEnabled = layoutParams.sizeOrFillHeightEnabled = true;
	            
	            setNativeView(_videoView);
	            
	            _videoView.bringToFront();
			}
			
			public MySurfaceViewRenderer videoView() { return _videoView; }
			
			
			public EglBase.Context getEglContext() {
				// Returns null after release, once _eglBase has been cleared.
				return (_eglBase != null)
						? _eglBase.getEglBaseContext()
								: null;
			}
			
			@Override
			public void release() {
				Logger.dbg("VideoView.UIView - release");
				
				// Fields are nulled after release so a second call does nothing and setScalingType
				// logs instead of touching a released renderer.
				if (_videoView != null) {
					_videoView.release();
					_videoView = null;
				}
				
				if (_eglBase != null) {
					_eglBase.release();
					_eglBase = null;
				}
				
				super.release();
			}
			
			
			/**
			 * Maps 'fit' and 'balanced' to their scaling types and anything else, including null,
			 * to aspect fill; if the result equals the current type nothing changes, e.g. 'fill'
			 * on a new view returns at once because fill is the starting value.
			 */
			public void setScalingType(final String type) {
				if (_videoView == null) {
					Logger.err("VideoView.UIView.setScalingType - no view");
					return;
				}
				
				RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
				String typeName = "fill";
				
				if ("fit".equals(type)) {
					scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
					typeName = "fit";
				}
				else if ("balanced".equals(type)) {
					scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
					typeName = "balanced";
				}
				
				if (scalingType == _scalingType) {
					return;
				}
				
				Logger.dbg("VideoView.UIView.setScalingType: " + typeName);

	            // The renderer's layout params are reset before the new scaling type is applied,
	            // and requestLayout then remeasures the view with it.
	            final ViewGroup.LayoutParams lp = _videoView.getLayoutParams();
	            lp.height = -2;
	            lp.width = -2;
	            _videoView.setLayoutParams(lp);
				
				_scalingType = scalingType;
				_videoView.setScalingType(scalingType);
				_videoView.requestLayout();
			}
			
		}
		
		/**
		 * Renderer subclass that adds a mirror toggle chosen by camera facing.
		 */
		public static class MySurfaceViewRenderer extends SurfaceViewRenderer {
			
			MySurfaceViewRenderer(Context ctx) {
				super(ctx);
			}
			
			
			/**
			 * Set as camera position property to mirror front camera
			 * 
			 */
			public void setCameraPosition(final boolean isFront) {
				Logger.dbg("VideoView.Renderer.setCameraPosition - " + (isFront ? "front" : "back"));
				
				setMirror(isFront);
			}
			
		}
		
		
		// =====
		// Constructor
		// =====
		
		public VideoViewProxy() {
			super();
			
			Logger.dbg("VideoView - ctor");
		}
		
		/**
		 * Any failure while building the view, such as renderer or EGL setup, is logged and yields
		 * null; later calls that need the view then see null and log 'no view'.
		 */
		@Override
		public TiUIView createView(final Activity activity) {
			Logger.dbg("VideoView.createView");
			
			TiUIView view;
			
			try {
				view = new VideoView(this);
			}
			catch (Throwable t) {
				Logger.err("VideoView.createView - failed: " + t.getMessage());
				view = null;
			}
			
			return view;
		}
		
		/**
		 * Releases the view, disposes any running capture, then lets the base class finish;
		 * disposeCapture checks each field for null, so this works whether or not capture was ever
		 * started.
		 */
		@Override
		public void release() {
			Logger.dbg("VideoView.release");
			
		    final TiUIView view = peekView();
		    if (view != null) {
		        view.release();
		    }
		    
			disposeCapture();
		    
			if (this.view != null) {
			    ((VideoView) this.view).release();
			}
			
			super.release();
		}
		
		/**
		 * getOrCreateView builds the native view on demand, so calling this before the view is
		 * shown creates it.
		 */
		public MySurfaceViewRenderer videoView() {
			final VideoView view = (VideoView) getOrCreateView();
			if (view != null) {
				return view.videoView();
			}
			else {
				return null;
			}
		}
		
		public EglBase.Context getEglContext() {
			final VideoView view = (VideoView) getOrCreateView();
			return (view != null) ? view.getEglContext() : null;
		}
		
		
		
		/**
		 * On the UI thread the work runs directly; otherwise the call blocks until _handler has
		 * run it on the main looper and returns its boolean.
		 */
		public boolean startCapture(final String camera) {
			if (TiApplication.isUIThread()) {
				return handleStartCapture(camera);
			}
			else {
				return (Boolean) TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_START_CAPTURE),
						camera
				);
			}
		}
		
		
		/**
		 * Returns false without changing anything when capture is already running or no view
		 * exists.
		 */
		private boolean handleStartCapture(final String camera) {
			if (_capturer != null) {
				Logger.err("VideoView.startCapture - already capturing");
				return false;
			}
			
			final MySurfaceViewRenderer video = this.videoView();
			if (video == null) {
				Logger.err("VideoView.startCapture - no view");
				return false;
			}
			
			Logger.dbg("VideoView.startCapture: " + camera + ", video size: " + video.getWidth() + "x" + video.getHeight());
			
			try {
				CameraVideoCapturer capturer;
				final Context context = TiApplication.getAppCurrentOrTopContext();
				
		        // Camera2 is used when the device supports it, otherwise the Camera1 API; camera
		        // is a device name as listed by that enumerator.
		        final CameraEnumerator enumerator = Camera2Enumerator.isSupported(context)
		        		? new Camera2Enumerator(context)
		        		: new Camera1Enumerator();
		        
		        capturer = enumerator.createCapturer(
		        		camera,
		        		new EmptyCameraEventsHandler()
		        );
		        // _capturer is assigned before the null check; when no camera matches it stays
		        // null, so a later start can try again.
		        _capturer = capturer;
		        
		        if (capturer == null) {
					Logger.err("VideoView.startCapture - failed to find camera");
		            return false;
		        }
		        else {
		            // Frames go from a texture helper on a 'CaptureThread' that shares the view's
		            // EGL context, through the source's capturer observer, into the track; the
		            // false argument creates a source that is not a screencast.
		            final SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread",
		            		this.getEglContext()
		            );
		            _surfaceTextureHelper = surfaceTextureHelper;
		            
		            final VideoSource videoSource = MediaSoupModule
		            		.peerConnectionFactory()
		                    .createVideoSource(false);
		            _videoSource = videoSource;
		            
		            capturer.initialize(
		            		surfaceTextureHelper,
		                    context,
		                    videoSource.getCapturerObserver()
		            );
		            
		            // Requests 480x360 at 30 frames per second.
		            capturer.startCapture(
		                    CAP_WIDTH,
		                    CAP_HEIGHT,
		                    30
		            );
		            
		            final VideoTrack localVideoTrack = MediaSoupModule
		                    .peerConnectionFactory()
		                    .createVideoTrack(
		                    		VIDEO_TRACK_ID,
		                            videoSource
		                    );
		            _videoTrack = localVideoTrack;
		            localVideoTrack.setEnabled(true);
		            
                    //
                    // mirror the video of a front facing camera
                    //
		            video.setMirror(enumerator.isFrontFacing(camera));
		            video.setEnableHardwareScaler(true);
		            
		            // The renderer becomes the track's sink last, after mirroring and hardware
		            // scaling are set.
		            localVideoTrack.addSink(video);
		            return true;
				}
			}
			catch (Throwable t) {
				// A failure partway tears down whatever was already created, leaving the proxy
				// ready for another start.
				Logger.err("VideoView.startCapture - failed to start capture, exception: " + t.getMessage(),
						t
				);
				disposeCapture();
				return false;
			}
		}

		public boolean stopCapture() {
			if (TiApplication.isUIThread()) {
				return handleStopCapture();
			}
			else {
				return (Boolean) TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_END_CAPTURE),
						null
				);
			}
		}
		
		
		/**
		 * Returns false when nothing is capturing; otherwise disposes the pipeline and returns
		 * true.
		 */
		private boolean handleStopCapture() {
			if (_capturer == null) {
				Logger.err("VideoView.stopCapture - not capturing");
				return false;
			}
			
			Logger.dbg("VideoView.stopCapture");
			
			disposeCapture();
			
			return true;
		}
		
		
		/**
		 * Returns the frame size in dp, or 0x0 when no view exists or no frame size has been
		 * reported.
		 */
		public KrollDict frameSize() {
			KrollDict result = this.frameSizeToDict();
			
			if (result == null) {
				result = new KrollDict(2);
				result.put("width", 0);
				result.put("height", 0);
			}
			
			return result;
		}

		/**
		 * Same routing as startCapture; an off-thread call still blocks until the scaling has been
		 * applied.
		 */
		public void setScalingType(final String type) {
			if (TiApplication.isUIThread()) {
				handleSetScalingType(type);
			}
			else {
				TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_SCALING),
						type
				);
			}
		}
		
		
		private void handleSetScalingType(final String type) {
			final VideoViewProxy.VideoView view = (VideoViewProxy.VideoView) getOrCreateView();
			if (view == null) {
				Logger.err("VideoView.setScalingType - no view");
				return;
			}
			
			view.setScalingType(type);
		}
		
		
		// =====
		// Private
		// =====
		
		private void disposeCapture() {
			// Stops the camera first, ignoring errors from a capturer that never started, then
			// disposes capturer, track, source and texture helper in that order; each field is
			// nulled so repeated calls do nothing.
			if (_capturer != null) {
				try {
					_capturer.stopCapture();
				}
				catch (Throwable ignored) {
				}
				_capturer.dispose();
				_capturer = null;
			}
			if (_videoTrack != null) {
				_videoTrack.dispose();
				_videoTrack = null;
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
		
		private KrollDict frameSizeToDict() {
			final VideoViewProxy.MySurfaceViewRenderer video = this.videoView();
			// Null when there is no view or either dimension is still zero; pixels are converted
			// to dp against the renderer view.
			if ((video == null) || (_frameWidth == 0) || (_frameHeight == 0)) {
				return null;
			}
			
			final KrollDict frameSize = new KrollDict(2);
			frameSize.put("width", TiDimension.px2dp(_frameWidth, video));
			frameSize.put("height", TiDimension.px2dp(_frameHeight, video));
			
			return frameSize;
		}
		
		
		// =====
		// RendererCommon.RendererEvents
		// =====
		
		@Override
		public void onFirstFrameRendered() {

		}
		
		
		@Override
		public void onFrameResolutionChanged(int videoWidth, int videoHeight, final int rotation) {
			Logger.dbg("VideoView.onFrameResolutionChanged - " + videoWidth + "x" + videoHeight + ", rotation: " + rotation);
			
			// For 90 or 270 degree rotation the sides are swapped so the stored size matches what
			// is displayed, e.g. 640x480 at rotation 90 is stored as 480x640.
			if ((rotation != 0) && (rotation != 180)) {
				final int tmp = videoWidth;
				videoWidth = videoHeight;
				videoHeight = tmp;
			}
			
			// frameChanged fires only when the swapped size differs from the stored one.
			if ((videoWidth == _frameWidth) && (videoHeight == _frameHeight)) {
				return;
			}
			
			_frameWidth = videoWidth;
			_frameHeight = videoHeight;
			
			final KrollDict info = this.frameSizeToDict();
			if (info != null) {
				Logger.dbg("VideoView.onFrameResolutionChanged - fire frameChanged: "
						+ info.getInt("width")
						+ "x"
						+ info.getInt("height")
				);
				fireEvent("frameChanged", info);
			}
		}
}
