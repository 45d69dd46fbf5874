/*
 * Exposes one mediasoup Device, held in static fields and so shared by every proxy instance,
 * created and loaded from a capabilities map given at creation or through setCapabilities. Each
 * public operation runs its handle method directly on the UI thread. From any other thread it
 * posts a message to a Handler on the main looper and blocks until that handler stores the answer
 * in the message's AsyncResult. The capabilities are also kept as a JSON string, so a later load
 * can tell whether they changed and the device must be rebuilt.
 */
package com.obnora.mediasoup;

import android.os.Handler;
import android.os.Message;

import io.github.crow_misia.mediasoup.Device;
import io.github.crow_misia.mediasoup.MediasoupException;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;

/*
    DeviceProxy

    Titanium.Mediasoup.Device
        - Wrapper for mediasoup Device.
        - The native device is static.
          - Only one and the same device can be shared among senders and receivers.
          - Having different set of capabilities for different senders and receivers
            is not supported.
*/


public class DeviceProxy extends KrollProxy
{
    // Private Members
        private static Device     _s_device;
        /**
         * JSON form of the capabilities the current device was loaded with; null until a load
         * succeeds and again after a change resets it.
         */
        private static String     _s_capsString;                // to compare capabilities
        /**
         * Capabilities map as passed to the last successful load, returned unchanged by
         * getCapabilities.
         */
        private static KrollDict   _s_capabilities;

    // Constants
        private static final int MSG_SET_CAPS      = 3770;
        /**
         * Codes for messages posted to _handler, one per marshalled operation, each matched by one
         * case of its switch.
         */
        private static final int MSG_GET_RTP_CAPS  = 3771;
        private static final int MSG_CAN_PRODUCE   = 3772;
        private static final int MSG_IS_LOADED     = 3773;

    // Constructor
        public DeviceProxy ( )
        {
            super();

            Logger.dbg("Device - ctor");
        }

    // KrollProxy Overrides
        public void release ( )
        {
            super.release();

            Logger.dbg("Device.release");
        }

    // Native Device Cleanup (static)
        public static void cleanup ( )
        {
            // Disposes and drops only the device; the caps string and map stay, so a later load
            // with the same JSON finds no device and builds a new one.
            if (_s_device != null) {
                _s_device.dispose();
                _s_device = null;
            }
        }

    // Overrides
        @Override
        public void handleCreationDict (KrollDict properties)
        {
            super.handleCreationDict(properties);

            // Capabilities given at creation are loaded right away, through the same thread check
            // as setCapabilities.
            if (properties.containsKey("capabilities")) {
                setCapabilities(properties.getKrollDict("capabilities"));
            }
        }


    /*
        loadDeviceCapabilities
            - preserve capabilities in string so we can detect change
            - only one device for all users
    */

    private boolean loadDeviceCapabilities (KrollDict capabilities)
    {
        String json;

        Logger.dbg("Device.loadDeviceCapabilities - create device");

        // With a null field map2string converts the whole map; a null result means it could not
        // become JSON, and nothing is changed.
        if ((json = MediaSoupModule.map2string(capabilities, null, null)) == null) {
            Logger.err("Device.loadDeviceCapabilities - failed to translate capabilities to string");
            return false;
        }

        // Destroy device if capabilities changed
        if (_s_capsString != null && !_s_capsString.equals(json))
        {
            // JSON that differs from the loaded one rules out reuse, so the device is disposed and
            // all three statics reset; for example, loaded with A and now given B, the block below
            // builds a fresh device for B.
            Logger.dbg("Device.loadDeviceCapabilities - different capabilities, re-create device");

            if (_s_device != null) {
                _s_device.dispose();
            }
            _s_device       = null;
            _s_capabilities = null;
            _s_capsString   = null;
        }

        // With the same JSON and a live device this block is skipped and the existing device is
        // reused.
        if (_s_device == null)
        {
            Logger.dbg("Device.loadDeviceCapabilities - create new device");

            // The device is built from the shared factory, which peerConnectionFactory creates on
            // first use and only allows on the main thread.
            Device newDevice = new Device(MediaSoupModule.peerConnectionFactory());

            try {
                // load may throw or may return without marking the device loaded; either way the
                // new device is disposed and false is returned, leaving the statics as they were
                // before this block.
                newDevice.load(json);
            } catch (Throwable exception) {
                Logger.err("Device.loadDeviceCapabilities - failed on newly created device - " + exception.getMessage());
                newDevice.dispose();
                return false;
            }

            if (newDevice.getLoaded() != true) {
                Logger.err("Device.loadDeviceCapabilities - failed to load on new device");
                newDevice.dispose();
                return false;
            }

            // Statics are set only after a successful load, so a device that failed to load is
            // never stored.
            _s_device       = newDevice;
            _s_capabilities = capabilities;
            _s_capsString   = json;
        }
        else {
            Logger.dbg("Device.loadDeviceCapabilities - reuse the existing device");
        }

        return true;
    }

    // Device
        public Device getDevice ( )
        {
            return _s_device;
        }

    // IsLoaded
        public boolean isLoaded ( )
        {
            // On the UI thread the check runs inline; elsewhere it is handed to the main looper
            // and this call waits for the handler's result.
            if (TiApplication.isUIThread()) return handleIsLoaded();

            return (boolean)TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_IS_LOADED));
        }

        private boolean handleIsLoaded ( )
        {
            return (_s_device == null) ? false : _s_device.getLoaded();
        }

    // CanProduce
        public boolean canProduce (String kind)
        {
            if (TiApplication.isUIThread()) return handleCanProduce(kind);

            // kind travels as the AsyncResult argument and the handler reads it back with getArg.
            return (boolean)TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_CAN_PRODUCE), kind);
        }

        private boolean handleCanProduce (String kind)
        {
            if (_s_device == null) return false;

            // A null kind is treated as "video"; a MediasoupException from the check is logged and
            // yields false.
            if (kind == null) kind = "video";

            boolean result = false;

            try {
                result = _s_device.canProduce(kind);
            }
            catch (MediasoupException exception) {
                Logger.err("Device.canProduce " + kind + " failed - " + exception.getMessage());
            }

            return result;
        }


    // Capabilities (property)

        public KrollDict getCapabilities ( )
        {
            return _s_capabilities;
        }

    // Set Capabilities
        public  void setCapabilities (KrollDict capabilities)
        {
            if (TiApplication.isUIThread()) {
                handleSetCapabilities(capabilities);
                return;
            }

            // Blocks until the handler has run the load on the main thread; nothing is returned to
            // the caller.
            TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_CAPS), capabilities);
        }

        private void handleSetCapabilities (KrollDict capabilities)
        {
            loadDeviceCapabilities(capabilities);
        }

    // GetRtpCapabilities
        public String getRtpCapabilities ( )
        {
            if (TiApplication.isUIThread()) return handleGetCapabilities();

            return (String)TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_GET_RTP_CAPS));
        }

        private String handleGetCapabilities ( )
        {
            // Empty string stands for both "no device" and "query failed".
            if (_s_device == null) return "";

            String caps = "";

            try {
                caps = _s_device.getRtpCapabilities();
            }
            catch (MediasoupException exception) {
                Logger.err("Device.rtpCapabilities failed - " + exception.getMessage());
            }

            return caps;
        }

    // Message Handler
        final private Handler _handler = new Handler (TiMessenger.getMainMessenger().getLooper(), msg -> {

            // The waiting caller's AsyncResult arrives in msg.obj; without it there is no one to
            // answer, so the message is consumed after logging.
            AsyncResult result = (AsyncResult)msg.obj;

            if (result == null) {
                Logger.err("handler: null result");
                return true;
            }

            Object  arg  = result.getArg();
            Object  retV = null;

            try {
                switch (msg.what)
                {
                    case MSG_SET_CAPS:
                        handleSetCapabilities((KrollDict)arg);
                        break;

                    case MSG_GET_RTP_CAPS:
                        retV = handleGetCapabilities();
                        break;

                    case MSG_CAN_PRODUCE:
                        retV = handleCanProduce((String)arg);
                        break;

                    case MSG_IS_LOADED:
                        retV = handleIsLoaded();
                        break;

                    // Unknown codes return false, so the message counts as not handled by this
                    // callback.
                    default:
                        return false;
                }
            } catch (Throwable exception) {
                // An exception thrown by a handle method becomes the result, which still ends the
                // caller's wait.
                result.setResult(exception);
                return true;
            }

            // Operations without a return value, such as MSG_SET_CAPS, complete with null.
            result.setResult(retV);

            return true;
        });

} // class DeviceProxy
