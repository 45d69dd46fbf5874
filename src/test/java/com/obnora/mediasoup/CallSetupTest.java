/*
 * Robolectric tests for starting the call module and loading a device: camera and microphone
 * permission handling, camera enumeration and the device's capability checks. Shadow permissions
 * and a shadow CameraManager stand in for the phone. The module reports each result through a
 * JsFunction callback that the test reads with next(). The static dict, caps and addCamera helpers
 * are reused by the transport tests.
 */
package com.obnora.mediasoup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.util.HashMap;
import java.util.Map;

import org.appcelerator.kroll.JsFunction;
import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiBaseActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** Job 28: the JavaScript side starts the call module, lists the cameras and loads the device. */
@RunWith(RobolectricTestRunner.class)
public class CallSetupTest {
    /**
     * Builds a KrollDict from alternating key and value arguments; an odd count throws at the
     * index i + 1.
     */
    static KrollDict dict(Object... keysAndValues) {
        KrollDict d = new KrollDict();
        for (int i = 0; i < keysAndValues.length; i += 2) d.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return d;
    }

    /** Router capabilities holding one codec of the kind. */
    static KrollDict caps(String kind) {
        // The one codec is "video/VP8" for "video" and "<kind>/opus" for any other kind, with
        // clockRate 90000 either way; caps("audio") gives mimeType "audio/opus".
        return dict("codecs", new Object[] {dict("kind", kind, "mimeType", kind + "/" + ("video".equals(kind) ? "VP8" : "opus"), "clockRate", 90000)});
    }

    static void addCamera(String id, int facing) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Sets the lens facing on shadow characteristics and registers them with the shadow
        // CameraManager under the given id.
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera(id, c);
    }

    @Test
    public void startWithPermissionsGrantedCallsBackSuccess() throws Exception {
        // Both permissions are granted up front, so start must answer without requesting any.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Builds a resumed activity for the module to use while start runs.
        Robolectric.buildActivity(Activity.class).setup();
        JsFunction cb = new JsFunction();
        new MediaSoupModule().start(cb);
        HashMap result = cb.next();
        assertEquals(true, result.get("success"));
        assertEquals(true, result.get("hasPermission"));
    }

    @Test
    public void startAsksAndReportsADeniedPermission() throws Exception {
        // No permission is granted here, so start must request them from this activity, and the
        // shadow records that request.
        TiBaseActivity activity = Robolectric.buildActivity(TiBaseActivity.class).setup().get();
        JsFunction cb = new JsFunction();
        new MediaSoupModule().start(cb);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked);
        // Feeds the result back under request code 7345: camera granted, audio denied, and a
        // single denial must make start report error "permissions".
        activity.onRequestPermissionsResult(7345, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        HashMap result = cb.next();
        assertEquals("permissions", result.get("error"));
        assertEquals(false, result.get("hasPermission"));
    }

    @Test
    public void enumerateDevicesListsTheCamerasFrontFirst() throws Exception {
        // Cameras are added back, external, front; the expected list reorders them front, back,
        // unknown.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera("camera0", CameraCharacteristics.LENS_FACING_EXTERNAL);
        addCamera("x1", CameraCharacteristics.LENS_FACING_FRONT);
        JsFunction cb = new JsFunction();
        new MediaSoupModule().enumerateDevices(cb);
        Object[] devices = (Object[]) cb.next().get("devices");
        // A front camera's label carries its id, the back one's does not, and a camera with no
        // known facing uses its id as its label.
        String[][] expected = {{"x1", "Front Camera x1", "front"}, {"0", "Back Camera", "back"}, {"camera0", "camera0", "unknown"}};
        assertEquals(expected.length, devices.length);
        for (int i = 0; i < expected.length; i++) {
            Map d = (Map) devices[i];
            assertArrayEquals(expected[i], new Object[] {d.get("deviceId"), d.get("label"), d.get("position")});
            assertEquals("videoinput", d.get("kind"));
        }
    }

    @Test
    public void deviceAnswersCanProduceFromItsCapabilities() {
        DeviceProxy device = new DeviceProxy();
        // Capabilities in the creation dictionary load the device at once, without a separate load
        // call.
        device.handleCreationDict(dict("capabilities", caps("video")));
        assertTrue(device.isLoaded());
        assertTrue(device.canProduce("video"));
        assertFalse(device.canProduce("audio"));
        // The RTP capabilities are returned as a string, so the test checks only that it contains
        // the codec name.
        assertTrue(device.getRtpCapabilities().contains("VP8"));

        // Other capabilities rebuild the shared device.
        device.setCapabilities(caps("audio"));
        assertTrue(device.canProduce("audio"));
        assertFalse(device.canProduce("video"));
        // "data" matches neither codec kind, so it cannot be produced.
        assertFalse(device.canProduce("data"));
    }
}
