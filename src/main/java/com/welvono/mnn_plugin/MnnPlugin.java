/*
 * Bridges a Flutter method channel to native model inference code loaded from the mnn_plugin
 * library. onMethodCall routes each method name to a handler. The handler unpacks and null-checks
 * the arguments on the calling thread, then hands a static worker to the shared cached thread
 * pool. Each worker calls one native binding through the companion object. It answers the Result
 * with a model id, null, a list of maps or an error. A model id returned by initialization is the
 * handle that detection, classification and release later receive.
 */
package com.welvono.mnn_plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;

public final class MnnPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /// The MethodChannel for the communication between Flutter and native Android
    public MethodChannel channel;

    // 创建一个线程池
    public final ExecutorService executor = Executors.newCachedThreadPool();

    // Native bindings; the JNI symbols are resolved through this nested class.
    public static final class Companion {

        /**
         * Returns a model handle, and callers treat any negative value as failure. cachePath may
         * be null, since handleInitialize does not require it.
         */
        public final native int nativeInitializeModel(final byte[] modelBuffer,
                                                      final float[] mean,
                                                      final float[] normal,
                                                      final int format,
                                                      final int precision,
                                                      final boolean useGpu,
                                                      final String cachePath);

        public final native void nativeReleaseModel(int modelId);

        /**
         * Each pair holds a class id and a float array read as confidence, x0, y0, x1, y1, so
         * every array needs at least five entries.
         */
        public final native Pair<Integer, float[]>[] nativeModelYoloDetection(int modelId,
                                                                             byte[] imageBuffer,
                                                                             boolean centerCrop,
                                                                             float confidenceThreshold,
                                                                             float iouThreshold,
                                                                             int maxDetections);

        /**
         * Each pair holds a class id and its score.
         */
        public final native Pair<Integer, Float>[] nativeModelClassification(int modelId,
                                                                            byte[] imageBuffer,
                                                                            boolean softmax,
                                                                            boolean centerCrop);
    }

    /**
     * Single shared instance through which every static worker reaches the native bindings.
     */
    public static final Companion companion = new Companion();

    static {
        // Runs once when the class initializes, so the native symbols are bound before any
        // companion method can be called. If the library is missing, loading fails here with
        // UnsatisfiedLinkError.
        System.loadLibrary("mnn_plugin");
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The Dart side must use the same channel name for its calls to arrive here.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "mnn_plugin");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        // Unknown names answer notImplemented, which the Dart caller sees as a
        // MissingPluginException.
        switch (call.method) {
            case "model/initialize":
                handleInitialize(call, result);
            break;
            case "model/release":
                handleRelease(call, result);
            break;
            case "model/yoloDetection":
                handleYoloDetection(call, result);
            break;
            case "model/classification":
                handleClassification(call, result);
            break;
            default:
                result.notImplemented();
            break;
        }
    }

    public final void handleInitialize(MethodCall call, final MethodChannel.Result result) {
        // A missing required argument throws NullPointerException here, on the calling thread,
        // before any work is queued. Numbers are read through Number, so a Dart int of either size
        // fits.
        final byte[] modelBuffer = (byte[]) Objects.requireNonNull(call.argument("modelBuffer"));
        final List<?> meanList = (List<?>) Objects.requireNonNull(call.argument("mean"));
        final List<?> normalList = (List<?>) Objects.requireNonNull(call.argument("normal"));
        final int format = ((Number) Objects.requireNonNull(call.argument("format"))).intValue();
        final int precision = ((Number) Objects.requireNonNull(call.argument("precision"))).intValue();
        final boolean useGpu = (Boolean) Objects.requireNonNull(call.argument("useGpu"));
        // cachePath is optional and is passed to native code as null when absent.
        final String cachePath = (String) call.argument("cachePath");

        // The Result is answered later from a pool thread, not before this method returns.
        executor.execute(() -> initializeModel(modelBuffer, meanList, normalList, format, precision, useGpu, cachePath, result));
    }

    public static final void initializeModel(final byte[] modelBuffer,
                                             final List<?> meanList,
                                             final List<?> normalList,
                                             final int format,
                                             final int precision,
                                             final boolean useGpu,
                                             final String cachePath,
                                             final MethodChannel.Result result) {
        // Each element is converted through doubleValue and then narrowed to float. For example,
        // the list [0.5, 1] becomes the float array {0.5f, 1.0f}. A non-numeric element throws
        // ClassCastException.
        final Collection<Float> meanValues = new ArrayList<>(meanList.size());
        for (Object value : meanList) {
            meanValues.add((float) ((Number) value).doubleValue());
        }
        final Collection<Float> normalValues = new ArrayList<>(normalList.size());
        for (Object value : normalList) {
            normalValues.add((float) ((Number) value).doubleValue());
        }
        int modelId = companion.nativeInitializeModel(
                modelBuffer,
                CollectionsKt.toFloatArray(meanValues),
                CollectionsKt.toFloatArray(normalValues),
                format,
                precision,
                useGpu,
                cachePath
        );
        // Only negative ids signal native failure, so 0 is a valid handle.
        if (modelId < 0) {
            result.error("ERROR", "Failed to initialize model", null);
        } else {
            result.success(modelId);
        }
    }

    public final void handleRelease(MethodCall call, final MethodChannel.Result result) {
        final int modelId = ((Number) Objects.requireNonNull(call.argument("modelId"))).intValue();

        // Release runs on the pool like the other calls. The cached pool does not serialize tasks,
        // so a release can overlap a detection that is still using the same modelId.
        executor.execute(() -> releaseModel(modelId, result));
    }

    public static final void releaseModel(int modelId, final MethodChannel.Result result) {
        companion.nativeReleaseModel(modelId);
        result.success(null);
    }

    public final void handleYoloDetection(MethodCall call, final MethodChannel.Result result) {
        final int modelId = ((Number) Objects.requireNonNull(call.argument("modelId"))).intValue();
        final byte[] imageBuffer = (byte[]) Objects.requireNonNull(call.argument("imageBuffer"));
        final boolean centerCrop = (Boolean) Objects.requireNonNull(call.argument("centerCrop"));
        // Both thresholds must arrive as Double; unlike the Number casts elsewhere, an integer
        // value here throws ClassCastException.
        final float confidenceThreshold = ((Double) Objects.requireNonNull(call.argument("confidenceThreshold"))).floatValue();
        final float iouThreshold = ((Double) Objects.requireNonNull(call.argument("iouThreshold"))).floatValue();
        final int maxDetections = ((Number) Objects.requireNonNull(call.argument("maxDetections"))).intValue();

        executor.execute(() -> runYoloDetection(modelId, imageBuffer, centerCrop, confidenceThreshold, iouThreshold, maxDetections, result));
    }

    public static final void runYoloDetection(final int modelId,
                                              final byte[] imageBuffer,
                                              final boolean centerCrop,
                                              final float confidenceThreshold,
                                              final float iouThreshold,
                                              final int maxDetections,
                                              final MethodChannel.Result result) {
        // Any Throwable is reported as one generic error. This covers failures from native code
        // and from unpacking results, such as a values array shorter than five.
        try {
            Pair<Integer, float[]>[] results = companion.nativeModelYoloDetection(modelId, imageBuffer, centerCrop, confidenceThreshold, iouThreshold, maxDetections);
            List<Map<String, Object>> list = new ArrayList<>(results.length);
            for (Pair<Integer, float[]> detection : results) {
                final int classId = detection.getFirst().intValue();
                // confidence followed by the box corners
                final float[] values = detection.getSecond();
                // For class 3 with values {0.8, 10, 20, 110, 220}, this yields classId 3,
                // confidence 0.8, x0 10, y0 20, x1 110 and y1 220, each float widened to double.
                list.add(MapsKt.mapOf(TuplesKt.to("classId", classId), TuplesKt.to("confidence", (double) values[0]), TuplesKt.to("x0", (double) values[1]), TuplesKt.to("y0", (double) values[2]), TuplesKt.to("x1", (double) values[3]), TuplesKt.to("y1", (double) values[4])));
            }
            result.success(list);
        } catch (Throwable e) {
            result.error("ERROR", "Failed to yolo detection", null);
        }
    }

    public final void handleClassification(MethodCall call, final MethodChannel.Result result) {
        final int modelId = ((Number) Objects.requireNonNull(call.argument("modelId"))).intValue();
        final byte[] imageBuffer = (byte[]) Objects.requireNonNull(call.argument("imageBuffer"));
        final boolean softmax = (Boolean) Objects.requireNonNull(call.argument("softmax"));
        final boolean centerCrop = (Boolean) Objects.requireNonNull(call.argument("centerCrop"));

        executor.execute(() -> runClassification(modelId, imageBuffer, softmax, centerCrop, result));
    }

    public static final void runClassification(final int modelId,
                                               final byte[] imageBuffer,
                                               final boolean softmax,
                                               final boolean centerCrop,
                                               final MethodChannel.Result result) {
        // As with detection, any Throwable from the native call or the conversion becomes a single
        // generic error.
        try {
            Pair<Integer, Float>[] results = companion.nativeModelClassification(modelId, imageBuffer, softmax, centerCrop);
            List<Map<String, Object>> list = new ArrayList<>(results.length);
            for (Pair<Integer, Float> classification : results) {
                // The Integer class id is passed as it is, and the Float score is widened to
                // double, so 0.25f becomes 0.25.
                list.add(MapsKt.mapOf(TuplesKt.to("classId", classification.getFirst()), TuplesKt.to("confidence", (double) classification.getSecond().floatValue())));
            }
            result.success(list);
        } catch (Throwable e) {
            result.error("ERROR", "Failed to classification", null);
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Clearing the handler stops new calls from reaching this instance.
        channel.setMethodCallHandler(null);

        // shutdown lets queued and running tasks finish and answer their Results, but it rejects
        // new tasks, so this instance cannot serve calls after detaching.
        executor.shutdown();
    }
}
