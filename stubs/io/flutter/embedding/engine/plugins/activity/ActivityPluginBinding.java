// Stands in for Flutter's embedding, the host that loads the app's plugins; no registry serves it.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
