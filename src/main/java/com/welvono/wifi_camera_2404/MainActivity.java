/*
 * Empty Flutter host activity that relies entirely on FlutterActivity defaults.
 */
package com.welvono.wifi_camera_2404;

import io.flutter.embedding.android.FlutterActivity;

public final class MainActivity extends FlutterActivity {
}
