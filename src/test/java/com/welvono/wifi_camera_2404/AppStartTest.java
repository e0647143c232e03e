/*
 * Checks that, once the activity has started, both channels answer: known methods succeed and
 * unknown or null methods give notImplemented. After destroy, both channels answer notImplemented
 * even to calls that succeeded before.
 */
package com.welvono.wifi_camera_2404;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class AppStartTest extends AppCase {
    @Test
    public void bothChannelsReachTheirPluginsUntilTheActivityIsDestroyed() throws Exception {
        assertEquals(List.of("success", 35), call("platform_plugin", "getSdkVersion"));
        assertEquals(Arrays.asList("success", null), call("mnn_plugin", "model/release", "modelId", 99));
        assertEquals(List.of("notImplemented"), call("platform_plugin", "noSuchMethod"));
        assertEquals(List.of("notImplemented"), call("mnn_plugin", "model/noSuchMethod"));
        // A null method name gives notImplemented, not an error.
        assertEquals(List.of("notImplemented"), call("mnn_plugin", null));

        app.pause().stop().destroy();
        assertEquals(List.of("notImplemented"), call("platform_plugin", "getSdkVersion"));
        assertEquals(List.of("notImplemented"), call("mnn_plugin", "model/release", "modelId", 99));
    }
}
