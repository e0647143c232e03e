package com.welvono.wifi_camera_2404;

import I2.i_2;

/**
 * Holds no code of its own; all behavior comes from the superclass.
 */
public final class MainActivity extends i_2 {
}
