/*
 * Titanium module that owns the process-wide WebRTC objects: the PeerConnectionFactory, its EGL
 * context, and one audio source and track. Each is created lazily in a static field and disposed,
 * together with the shared mediasoup Device, when the module is destroyed. Script-facing calls
 * initialize the mediasoup client and obtain camera and microphone permission, list cameras,
 * report headset presence and switch the speakerphone, with asynchronous results delivered through
 * callbacks. While speaker mode is on, a headset-plug receiver stays registered so that plugging
 * in a headset takes audio off the speaker. It also provides static helpers that convert script
 * maps to strings and booleans.
 */
package com.obnora.mediasoup;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import io.github.crow_misia.mediasoup.MediasoupClient;
import io.github.crow_misia.webrtc.log.LogHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBaseActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.ContextUtils;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;

/*
    MediaSoupModule
        - cleans up after shutdown
        - PeerConnectionFactory is a singleton, static, object created from this module
*/

@SuppressWarnings("unused")
public class MediaSoupModule extends KrollModule
{
    // Private Members
        private BroadcastReceiver          _headsetBroadcastReceiver;
        /**
         * Mirrors the last setSpeakerMode request; the headset receiver acts only while it is
         * true.
         */
        private boolean                    _speakerOn = false;

    // Private Static Members
        private static boolean                    _s_orientationLocked = true;
        /**
         * Track and source are created together by getAudioTrack and released in onDestroy, track
         * before source.
         */
        private static AudioTrack                 _s_audioTrack;
        private static AudioSource                _s_audioSource;
        /**
         * Created once by peerConnectionFactory and returned to every later caller until onDestroy
         * disposes it.
         */
        private static PeerConnectionFactory      _s_peerConnectionFactory;
        /**
         * Supplies the context given to the factory's video encoder and decoder; created by
         * getEglContext.
         */
        private static EglBase                    _s_eglBase;

    // Constructor
        public MediaSoupModule( )
        {
            super();

            Logger.dbg("Mediasoup - ctor");

            // Registers the application context with WebRTC's ContextUtils as soon as the module
            // is constructed.
            ContextUtils.initialize(TiApplication.getInstance().getApplicationContext());
        }

    // KrollModule Overrides
        @Override
        public void onDestroy(Activity activity) {
            super.onDestroy(activity);

            Logger.dbg("Mediasoup - onDestroy");

            // The receiver left over from speaker mode is unregistered from the application
            // context it was registered on.
            if (_headsetBroadcastReceiver != null) {
                TiApplication.getInstance().getApplicationContext().unregisterReceiver(_headsetBroadcastReceiver);
                _headsetBroadcastReceiver = null;
            }

            // The Device built from the factory is disposed before the factory, the audio track
            // before its source, and the EGL base last, after the factory whose codecs were given
            // its context.
            DeviceProxy.cleanup();

            // cleanup static members
            if (_s_audioTrack != null) {
                _s_audioTrack.dispose();
                _s_audioTrack = null;
            }

            if (_s_audioSource != null) {
                _s_audioSource.dispose();
                _s_audioSource = null;
            }

            if (_s_peerConnectionFactory != null) {
                _s_peerConnectionFactory.dispose();
                _s_peerConnectionFactory = null;
            }

            if (_s_eglBase != null) {
                _s_eglBase.release();
                _s_eglBase = null;
            }
        }


    /*
        Static Helpers
    */

    public static Activity getCurrentActivity( )
    {
        Activity activity = TiApplication.getAppCurrentActivity();
        if (activity == null) activity = TiApplication.getAppRootOrCurrentActivity();
        return activity;
    }

    public static String map2string (Map data, String field, String defaultValue)
    {
        // With a null field the whole map is converted, otherwise only that entry; for data
        // {"caps": {"a":1}} and field "caps" the result is {"a":1}, and a String entry is returned
        // unchanged.
        Object value = (field == null) ? data : data.get(field);

        if (value == null) return defaultValue;
        if (value instanceof String) return (String)value;

        if (value instanceof Map) {
            try {
                return new JSONObject((Map)value).toString();
            }
            catch (Throwable x) {}
        }

        else if (value instanceof Collection || value.getClass().isArray()) {
            try {
                // Collections and Java arrays become JSON arrays; any conversion error is
                // swallowed and falls through to defaultValue.
                return new JSONArray(value).toString();
            }
            catch (Throwable x) {}
        }

        else {
            // Other types, such as a bare Integer, are logged and give defaultValue.
            Logger.err("Mediasoup map2string - unsupported type: " + value.getClass().getName());
        }

        return defaultValue;
    }

    // mapGetBoolean
        public static boolean mapGetBoolean (Map map, String key, boolean defaultValue)
        {
            Object value = (key == null) ? map : map.get(key);

            if (value == null)    return defaultValue;
            if (value instanceof Boolean)   return (boolean)value;
            // parseBoolean is true only for "true" in any letter case, so "1" or "yes" give false.
            if (value instanceof String)    return Boolean.parseBoolean((String)value);
            if (value instanceof Integer)   return ((Integer)value == 0) ? false : true;
            // Other numbers are truncated with longValue, so 0.5 counts as false and 2.0 as true.
            if (value instanceof Number)    return (((Number)value).longValue() == 0) ? false : true;

            return defaultValue;
        }

    // EGL
        public static EglBase.Context getEglContext ( )
        {
            // Created on first request and reused by every later caller.
            if (_s_eglBase == null) _s_eglBase = EglBase.create();
            return (_s_eglBase != null) ? _s_eglBase.getEglBaseContext() : null;
        }

    // PeerConnectionFactory
        public static PeerConnectionFactory peerConnectionFactory ( )
        {
            if (_s_peerConnectionFactory != null) return _s_peerConnectionFactory;
            // Only the first creation needs the UI thread; once the factory exists, any thread
            // gets it from the check above.
            if (!TiApplication.isUIThread()) {
                throw new RuntimeException("peerConnectionFactory() must be created on the main thread");
            }

            // Initialize PeerConnection
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(TiApplication.getInstance().getApplicationContext()).createInitializationOptions()
            );

            // Create a new PeerConnectionFactory instance.
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

            // Both codec factories receive the same shared EGL context.
            EglBase.Context egl = getEglContext();

            DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(egl);
            DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(egl, true, true);

            _s_peerConnectionFactory = PeerConnectionFactory.builder()
                                                 .setOptions(options)
                                                 .setVideoDecoderFactory(decoderFactory)
                                                 .setVideoEncoderFactory(encoderFactory)
                                                 .createPeerConnectionFactory();

            return _s_peerConnectionFactory;
        }

        public static AudioTrack getAudioTrack (String trackId)
        {
            // The first call fixes the track id; later calls return the same track whatever id
            // they pass, so "a1" then "a2" both return the "a1" track.
            if (_s_audioTrack == null) {
                PeerConnectionFactory factory = peerConnectionFactory();
                _s_audioSource = factory.createAudioSource(new MediaConstraints());
                _s_audioTrack = factory.createAudioTrack(trackId, _s_audioSource);
            }

            return _s_audioTrack;
        }




    /*
        Public Functions
    */

    // start
        public void start (final KrollFunction callback)
        {
            // initialize mediasoup client
            MediasoupClient.initialize(TiApplication.getInstance(), new LogHandler() {
                @Override
                public void log(int priority, String tag, Throwable t, String message, Object... args) {
                    // mediasoup log entries arrive as a format string plus arguments, are
                    // formatted here, and are logged at info level with the library's tag.
                    Logger.info("[Mediasoup-" + tag + "] - " + String.format(message, args));
                }
            });

            // request permission
                if (Build.VERSION.SDK_INT < 23) {
                    // Permission is automatically granted on sdk<23 upon installation
                    returnPermissionCheck(callback, true);
                    return;
                }

                // Camera and microphone must both be granted for the callback to report success.
                final String[] permissions = new String[] {
                    Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
                };

                Activity activity = getCurrentActivity();
                // Without an activity no permission can be checked or requested, so failure is
                // reported at once.
                if (activity == null) {
                    Logger.err("Mediasoup.start - no activity");
                    returnPermissionCheck(callback, false);
                    return;
                }

                try {
                    boolean anyDenied = false;

                    for (String permission : permissions) {
                        // Every permission is checked; if any is denied, a runtime request is made
                        // instead of reporting success now.
                        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                            anyDenied = true;
                        }
                    }

                    if (!anyDenied) {
                        returnPermissionCheck(callback, true);
                        return;
                    }

                    // register callback for permission request result
                    TiBaseActivity.registerPermissionRequestLocalCallback(7345, new TiBaseActivity.PermissionResult() {
                        @Override
                        public void onRequestPermissionsResult(String[] allPermissions, int[] grantResults) {

                            // Every requested permission must appear in the returned arrays with a
                            // grant; the first one missing or denied reports false and stops, so
                            // the callback fires only once, e.g. CAMERA granted and RECORD_AUDIO
                            // denied gives false.
                            for (String permission : permissions) {
                                boolean found = false;

                                for (int i = 0; i < allPermissions.length; ++i) {
                                    if (permission.equals(allPermissions[i])) {
                                        found = true;
                                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                                            Logger.warn("Mediasoup.start - permission is denied: " + permission);
                                            returnPermissionCheck(callback, false);
                                            return;
                                        }
                                        // Leaves the inner search once the matching entry has been
                                        // checked.
                                        break;
                                    }
                                }

                                if (found == false) {
                                    Logger.warn("Mediasoup.start - permission not found in returned permissions: " + permission);
                                    returnPermissionCheck(callback, false);
                                    return;
                                }
                            }

                            returnPermissionCheck(callback, true);
                        }
                    });

                    // The request code matches the one registered above, so the result reaches
                    // that callback.
                    activity.requestPermissions(permissions, 7345);
                }
                catch (Throwable x) {
                    // Exceptions from the check or the request are reported as a denied result
                    // instead of propagating.
                    Logger.err("Mediasoup.start - permissionCheck - exception: " + x.getMessage(), x);
                    returnPermissionCheck(callback, false);
                }
        }

        private void returnPermissionCheck (KrollFunction callback, boolean granted)
        {
            if (callback == null) return;

            KrollDict event = new KrollDict();

            // Success sends {success: true, hasPermission: true}; failure sends {error:
            // "permissions", hasPermission: false}.
            if (granted)  event.put("success", true);
            else          event.put("error", "permissions");

            event.put("hasPermission", granted);

            // The script function is invoked asynchronously with the module's Kroll object as its
            // receiver.
            callback.callAsync(getKrollObject(), event);
        }

    // getHasHeadset
        public boolean getHasHeadset( )
        {
            AudioManager audioManager = (AudioManager)TiApplication.getAppCurrentOrTopContext().getSystemService(Context.AUDIO_SERVICE);

            // From API 23 the output devices are scanned, and the first of any listed type returns
            // true, including HDMI, dock and Bluetooth outputs, so true means an external audio
            // output, not only headphones.
            if (Build.VERSION.SDK_INT >= 23) {
                for (AudioDeviceInfo deviceInfo : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    switch (deviceInfo.getType())
                    {
                        case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                        case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                        case AudioDeviceInfo.TYPE_USB_HEADSET:
                        case AudioDeviceInfo.TYPE_LINE_ANALOG:
                        case AudioDeviceInfo.TYPE_DOCK:
                        case AudioDeviceInfo.TYPE_AUX_LINE:
                        case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                        case AudioDeviceInfo.TYPE_IP:
                        case AudioDeviceInfo.TYPE_BLE_HEADSET:
                        case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                        case AudioDeviceInfo.TYPE_USB_DEVICE:
                        case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                        case AudioDeviceInfo.TYPE_HDMI:
                        case AudioDeviceInfo.TYPE_BUS:
                        case AudioDeviceInfo.TYPE_HEARING_AID: {
                            Logger.dbg("Mediasoup.getHasHeadset - on, type: " + deviceInfo.getType());
                            return true;
                        }
                        default:
                    }
                }
            }
            else {
                // Older versions can only report a wired headset or A2DP output.
                if (getHasHeadsetDeprecated(audioManager)) {
                    Logger.dbg("Mediasoup.getHasHeadset - on");
                    return true;
                }
            }

            Logger.dbg("Mediasoup.getHasHeadset - off");
            return false;
        }

        @SuppressWarnings("deprecation")
        private boolean getHasHeadsetDeprecated (AudioManager manager)
        {
            return (manager.isWiredHeadsetOn() || manager.isBluetoothA2dpOn());
        }


    // speakerMode
        public boolean getSpeakerMode( )
        {
            boolean on = ((AudioManager)TiApplication.getAppCurrentOrTopContext().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn();
            Logger.dbg("Mediasoup.getSpeakerMode - " + ((on) ? "on" : "off"));
            return on;
        }

        public void setSpeakerMode (boolean speakerOn)
        {
            Context context = TiApplication.getAppCurrentOrTopContext();

            if (speakerOn)
            {
                Logger.dbg("Mediasoup.setSpeakerMode - on");

                speakerControl(true);

                // Registered only once; repeated calls with true keep the existing receiver.
                if (_headsetBroadcastReceiver == null) {
                    context.getApplicationContext().registerReceiver(_headsetBroadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (MediaSoupModule.this._speakerOn) {
                                // State 1 means plugged in, which turns the speaker off; 0, or -1
                                // when the extra is missing, turns it back on.
                                int state = intent.getIntExtra("state", -1);
                                Logger.dbg("Mediasoup.setSpeakerMode - headset plugged " + ((state == 1) ? "in " : "out"));
                                speakerControl(state != 1);
                            }
                        }
                    }, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                }

                _speakerOn = true;
            }
            else {
                Logger.dbg("Mediasoup.setSpeakerMode - off");

                   speakerControl(false);

               // The receiver is removed when speaker mode ends, so later plug events no longer
               // switch the speaker.
               if (_headsetBroadcastReceiver != null) {
                    context.getApplicationContext().unregisterReceiver(_headsetBroadcastReceiver);
                    _headsetBroadcastReceiver = null;
               }

               _speakerOn = false;
            }
        }

        private void speakerControl (boolean enable)
        {
            AudioManager audioManager = (AudioManager)TiApplication.getAppCurrentOrTopContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(enable);
            // Turning the speaker on also switches to communication mode; turning it off returns
            // to normal mode.
            audioManager.setMode(enable ? AudioManager.MODE_IN_COMMUNICATION :  AudioManager.MODE_NORMAL);
        }



    // orientationLocked
        public boolean getOrientationLocked( ) {
            return _s_orientationLocked;
        }

        public void setOrientationLocked(boolean locked) {
            // The flag is static, so every module instance shares it; it starts as true.
            _s_orientationLocked = locked;
            Logger.dbg("Mediasoup.setOrientationLocked - " + ((locked) ? "YES" : "NO"));
        }

        /**
         * Package-level static accessor, so other classes in the package can read the flag without
         * a module instance.
         */
        static boolean isOrientationLocked( ) {
            return _s_orientationLocked;
        }


    // enumerateDevices
        public void enumerateDevices (KrollFunction callback)
        {
            Context context = TiApplication.getAppCurrentOrTopContext();

            // Capacity hints only; the lists grow as needed.
            int initialSize = 8;

            ArrayList<KrollDict> frontId = new ArrayList<>(initialSize);
            ArrayList<KrollDict> backId  = new ArrayList<>(initialSize / 2);
            ArrayList<KrollDict> otherId = new ArrayList<>(initialSize / 2);

            // camera enumerator
                CameraEnumerator enumerator;

                // Camera2 is used when supported, otherwise the Camera1 enumerator.
                if (Camera2Enumerator.isSupported(context)) {
                    enumerator = new Camera2Enumerator(context);
                }
                else {
                    enumerator = new Camera1Enumerator();
                }


            for (String devicename : enumerator.getDeviceNames())
            {
                // position
                String position;

                try {
                    // Back-facing is tested before front-facing; a throwing query, or neither
                    // result, gives "Unknown".
                    if      (enumerator.isBackFacing(devicename))  position = "Back";
                    else if (enumerator.isFrontFacing(devicename)) position = "Front";
                    else                                           position = "Unknown";
                }
                catch (Throwable x) {
                    position = "Unknown";
                }

                String pos = position.toLowerCase();

                // label
                String name     = devicename.replaceAll("^[0-9]+$", "");
                // replaceAll empties a name made only of digits, so a shorter result means the id
                // was numeric.
                boolean numeric = name.length() < devicename.length();

                // Numeric ids become "<Position> Camera" (id "0" at the back gives "Back Camera");
                // other names shorter than 3 characters get the id appended ("ab" at the front
                // gives "Front Camera ab"); longer names are used unchanged.
                name = (name.length() < 3 || numeric == true) ? position + (numeric ? " Camera" : " Camera " + devicename) : devicename;

                KrollDict one = new KrollDict();

                    one.put("deviceId", devicename);
                    one.put("label",    name);
                    one.put("kind",     "videoinput");
                    one.put("position", pos);
                    one.put("groupId",  "");

                Logger.dbg("Mediasoup.enumerateDevices - camera enum: " + devicename + "(" + name + ") - " + pos);

                // Three buckets make the final order front, back, then other, keeping enumerator
                // order within each.
                if ("front".equals(pos))      frontId.add(one);
                else if ("back".equals(pos))  backId.add(one);
                else                          otherId.add(one);
            }

            // put front cameras first
            frontId.addAll(backId);
            frontId.addAll(otherId);

            KrollDict event = new KrollDict();
            // The merged list is passed as an array under "devices".
            event.put("devices", frontId.toArray());

            callback.callAsync(getKrollObject(), event);
        }
} // class MediaSoupModule
