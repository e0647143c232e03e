package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** The app's own registrant, which the engine looks up by name: adds the app's plugins to it. */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.welvono.mnn_plugin.MnnPlugin());
        flutterEngine.getPlugins().add(new plugin.wifi.WifiPlugin());
    }
}
