/*
 * Runs platform_plugin calls against Robolectric's shadows. It covers Wi-Fi connect and
 * disconnect, device state, media scanning, saving to MediaStore and the intents started from the
 * activity. Connection tests send without waiting and take the pending NetworkCallback from the
 * shadow ConnectivityManager. They fire onAvailable or onUnavailable by hand and only then await,
 * because nothing in the shadow resolves the request. One test lowers SDK_INT to P to reach the
 * older WifiManager branch and restores 35 afterwards.
 */
package com.welvono.wifi_camera_2404;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

/** Calls on "platform_plugin", answered by the app's WifiPlugin under Robolectric's Android. */
public class WifiPluginTest extends AppCase {
    private static final String PLATFORM = "platform_plugin";
    /**
     * Arrays.asList rather than List.of, since calls that return nothing reply success with null,
     * which List.of rejects.
     */
    private static final List<Object> DONE = Arrays.asList("success", null);

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Only the bssid varies; the other arguments are the same for every connect in these tests.
     */
    private CompletableFuture<List<Object>> connect(String bssid) {
        return send(PLATFORM, "connectWifi", args("ssid", "camera", "bssid", bssid, "password", "secret",
                "first", true, "timeout", 15));
    }

    /**
     * The callbacks registered with the shadow right now; a request the plugin unregisters drops
     * out of this set.
     */
    private Set<ConnectivityManager.NetworkCallback> requests() {
        return shadowOf(connectivity()).getNetworkCallbacks();
    }

    @Test
    public void connectWifiHoldsOneRequestAndAnswersWhenTheNetworkComes() throws Exception {
        CompletableFuture<List<Object>> first = connect("02:00:00:00:00:01");
        ConnectivityManager.NetworkCallback firstRequest = requests().iterator().next();
        // A second connect replaces the first request: one request stays registered, and it is a
        // new callback.
        CompletableFuture<List<Object>> second = connect("02:00:00:00:00:01");
        assertEquals(1, requests().size());
        assertNotEquals(firstRequest, requests().iterator().next());

        requests().iterator().next().onUnavailable();
        // onUnavailable on the current request answers the latest call with false.
        assertEquals(List.of("success", false), await(second));

        CompletableFuture<List<Object>> third = connect("02:00:00:00:00:01");
        Network network = ShadowNetwork.newInstance(7);
        requests().iterator().next().onAvailable(network);
        assertEquals(List.of("success", true), await(third));
        // onAvailable answers true and binds the process to that network.
        assertEquals(network, connectivity().getBoundNetworkForProcess());
        // The first call, whose request was replaced, is never answered, not even with false.
        assertFalse(first.isDone());

        // An empty bssid still makes a request, and it is answered the same way.
        CompletableFuture<List<Object>> anyAccessPoint = connect("");
        requests().iterator().next().onAvailable(network);
        assertEquals(List.of("success", true), await(anyAccessPoint));

        // get(1) is the error code in ["error", code, message]; a malformed bssid gives
        // SYSTEM_ERROR.
        assertEquals("SYSTEM_ERROR", await(connect("not a mac")).get(1));
        ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertEquals("WIFI_DISABLED", await(connect("02:00:00:00:00:01")).get(1));
    }

    @Test
    public void disconnectWifiUnbindsAndReleasesTheRequest() throws Exception {
        CompletableFuture<List<Object>> connected = connect("02:00:00:00:00:01");
        requests().iterator().next().onAvailable(ShadowNetwork.newInstance(7));
        await(connected);

        // Disconnect after a bound connection unbinds the process and unregisters the request.
        assertEquals(List.of("success", true), call(PLATFORM, "disconnectWifi", "ssidList", List.of("camera")));
        assertNull(connectivity().getBoundNetworkForProcess());
        assertTrue(requests().isEmpty());
    }

    @Test
    public void beforeQDisconnectWifiRemovesTheListedNetworks() throws Exception {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration camera = new WifiConfiguration();
        // WifiConfiguration keeps the SSID in quotes, while ssidList sends it bare, so the plugin
        // has to match the two.
        camera.SSID = "\"camera\"";
        wifi.addNetwork(camera);
        // Lowers SDK_INT to P so the plugin takes its pre-Q branch; the finally block puts back
        // 35, the level the other tests expect from getSdkVersion.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertEquals(List.of("success", true), call(PLATFORM, "disconnectWifi", "ssidList", List.of("camera")));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void statesAnswerTheDevice() throws Exception {
        // Location is turned on explicitly, so isLocationEnabled has something to report; Wi-Fi
        // needs no setup to answer true.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        assertEquals(List.of("success", true), call(PLATFORM, "isWifiEnabled"));
        assertEquals(List.of("success", true), call(PLATFORM, "isLocationEnabled"));
        assertEquals(List.of("success", 35), call(PLATFORM, "getSdkVersion"));
    }

    @Test
    public void scanFileHandsAnExistingFileToTheScanner() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        assertEquals(DONE, call(PLATFORM, "scanFile", "path", photo.getPath()));
        // The shadow records each path handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
        // A path that does not exist gives SCAN_ERROR.
        assertEquals("SCAN_ERROR", call(PLATFORM, "scanFile", "path", "/no/such/file.jpg").get(1));
    }

    @Test
    public void saveFileToGalleryMakesAMediaStoreRecordWithTheBytes() throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        Files.write(video.toPath(), new byte[] {1, 2, 3});
        assertEquals(DONE, call(PLATFORM, "saveFileToGallery", "path", video.getPath(), "albumName", "Camera",
                "fileName", "clip.mp4"));

        // The getString indexes below rely on this column order.
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH};
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("clip.mp4", cursor.getString(1));
            assertEquals("video/mp4", cursor.getString(2));
            // startsWith allows a trailing separator after the album folder under DCIM.
            assertTrue(cursor.getString(3).startsWith("DCIM/Camera"));
            // A row's content URI is the collection URI with its _ID appended.
            try (InputStream in = activity.getContentResolver().openInputStream(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(cursor.getString(0)).build())) {
                assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
            }
        }
        // A source file that does not exist gives SAVE_FAILED.
        assertEquals("SAVE_FAILED", call(PLATFORM, "saveFileToGallery", "path", "/no/such/clip.png",
                "albumName", "Camera", "fileName", "clip.png").get(1));
    }

    @Test
    public void activityCallsStartScreensAndMoveTheTaskBack() throws Exception {
        assertEquals(DONE, call(PLATFORM, "sendEmail", "email", "help@example.com"));
        // getNextStartedActivity takes the oldest recorded intent, so each check must follow the
        // call that started it.
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertArrayEquals(new String[] {"help@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        assertEquals(DONE, call(PLATFORM, "openLocationSetting"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        assertEquals(DONE, call(PLATFORM, "moveTaskToBack"));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(List.of("notImplemented"), call(PLATFORM, "noSuchMethod"));
    }
}
