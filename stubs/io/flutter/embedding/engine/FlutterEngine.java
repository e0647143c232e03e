// Stands in for Flutter's embedding, the host that loads the app's plugins; no registry serves it.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.List;

/** Holds the messenger to the Dart side and the plugins, attaching each one as it is added. */
public class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final List<FlutterPlugin> plugins = new ArrayList<>() {
        @Override
        public boolean add(FlutterPlugin plugin) {
            plugin.onAttachedToEngine(binding);
            return super.add(plugin);
        }
    };

    public FlutterEngine(Context context) {
        binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor);
    }

    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }

    public List<FlutterPlugin> getPlugins() {
        return plugins;
    }

    /** Detaches every plugin from the engine. */
    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(binding);
        }
    }
}
