/*
 * Runs mnn_plugin calls end to end. Each test encodes a tiny one-layer model as bytes and
 * initializes it to get an id. It then sends PNGs for classification or YOLO detection and checks
 * the class order, the confidences and the boxes. The id from initialize is passed to each later
 * call, and after model/release that id makes calls fail.
 */
package com.welvono.wifi_camera_2404;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.Test;

/** Calls on "mnn_plugin", with one-dense-layer models (the engine stand-in's format) and PNGs. */
public class MnnPluginTest extends AppCase {
    private static final String MNN = "mnn_plugin";

    /** int32 c, h, w, rows, cols, then the weights and the biases, little-endian. */
    private static byte[] model(int[] header, float[] weights, float[] biases) {
        // Four bytes for each int or float; the header should hold exactly five ints. Both helpers
        // size the weights as rows*cols times c*h*w and the biases as rows*cols, so the
        // classifier's buffer is 4*(5+9+3)=68 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(4 * (5 + weights.length + biases.length)).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : header) buffer.putInt(value);
        for (float value : weights) buffer.putFloat(value);
        for (float value : biases) buffer.putFloat(value);
        return buffer.array();
    }

    /**
     * Every pixel has one color, so any crop or resize of the image sees the same values.
     */
    private static byte[] png(int width, int height, Color color) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) image.setRGB(x, y, color.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private int initialize(byte[] model, int format) throws Exception {
        // With mean 0 and normal 1/255, each 0 to 255 channel ends up as value/255, as the
        // expected confidences show: red 255 gives 1 and blue 102 gives 0.4. Format 1 gives RGB
        // order and format 2 gives BGR.
        List<Object> reply = call(MNN, "model/initialize", "modelBuffer", model, "mean", List.of(0, 0, 0),
                "normal", List.of(1 / 255.0, 1 / 255.0, 1 / 255.0), "format", format, "precision", 0, "useGpu", false);
        assertEquals("success", reply.get(0));
        // A failed reply already fails the assertion above, before this cast.
        return (Integer) reply.get(1);
    }

    /** One 1x1 RGB input and three classes, each the score of one channel. */
    private int classifier(int format) throws Exception {
        // Header {c3, h1, w1, rows1, cols3}, an identity 3x3 weight matrix and zero biases, so
        // class k's score is input channel k.
        return initialize(model(new int[] {3, 1, 1, 1, 3}, new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1}, new float[3]), format);
    }

    private List<Object> classify(int modelId, boolean softmax) throws Exception {
        // Pixel (255, 0, 102) scaled to 1, 0, 0.4 gives scores 1, 0, 0.4, hence the order 0, 2, 1;
        // center crop takes the 2x2 image down to the 1x1 input.
        return call(MNN, "model/classification", "modelId", modelId, "imageBuffer", png(2, 2, new Color(255, 0, 102)),
                "softmax", softmax, "centerCrop", true);
    }

    @Test
    public void initializeGivesAnIdAndABufferThatCannotLoadGivesError() throws Exception {
        assertTrue(classifier(1) >= 0);
        // An empty model buffer is refused with code ERROR, and the reply carries no id.
        List<Object> reply = call(MNN, "model/initialize", "modelBuffer", new byte[0], "mean", List.of(),
                "normal", List.of(), "format", 1, "precision", 0, "useGpu", true, "cachePath", "cache");
        assertEquals(List.of("error", "ERROR", "Failed to initialize model"), reply);
    }

    private static List<?> classIds(List<Object> reply) {
        return ((List<?>) reply.get(1)).stream().map(c -> ((Map<?, ?>) c).get("classId")).toList();
    }

    private static double confidence(List<Object> reply, int index) {
        // Confidence comes back as a Double, so the model's float scores are widened.
        return (Double) ((Map<?, ?>) ((List<?>) reply.get(1)).get(index)).get("confidence");
    }

    @Test
    public void classificationGivesTheClassesBestFirst() throws Exception {
        List<Object> scores = classify(classifier(1), false);
        assertEquals(List.of(0, 2, 1), classIds(scores));
        assertEquals(1.0, confidence(scores, 0), 1e-6);
        assertEquals(0.4, confidence(scores, 1), 1e-6);
        assertEquals(0.0, confidence(scores, 2), 1e-6);

        // Softmax of 1, 0.4 and 0: e^0 is the 1 here, the total is about 2.718+1.492+1=5.210, so
        // the top class gets about 0.522 and class 1 about 0.192.
        double total = Math.exp(1) + Math.exp(0.4) + 1;
        List<Object> probabilities = classify(classifier(1), true);
        assertEquals(List.of(0, 2, 1), classIds(probabilities));
        assertEquals(Math.exp(1) / total, confidence(probabilities, 0), 1e-6);
        assertEquals(1 / total, confidence(probabilities, 2), 1e-6);

        // BGR puts blue in the first channel.
        assertEquals(List.of(2, 0, 1), classIds(classify(classifier(2), false)));
    }

    /**
     * A detector on a 4x4 grey input whose output ignores the image: four boxes of two classes, in
     * YOLOv8's layout [cx, cy, w, h, score of class 0, score of class 1] x boxes.
     */
    private List<Object> detect(boolean centerCrop, double iouThreshold, int maxDetections) throws Exception {
        // Each row holds one attribute for all four boxes, so box i is column i. Box 3's best
        // score, 0.3, is under the 0.5 threshold.
        float[] output = {
            2, 2.2f, 2, 2, // cx
            2, 2, 2, 2, // cy
            2, 2, 2, 2, // w
            2, 2, 2, 2, // h
            0.9f, 0.8f, 0.1f, 0.3f, // class 0
            0.1f, 0.1f, 0.7f, 0.2f, // class 1
        };
        // All weights are zero, so each output equals its bias: the model returns output whatever
        // the image. Header c1, h4, w4, rows6, cols4 gives 24 outputs from 16 inputs.
        int modelId = initialize(model(new int[] {1, 4, 4, 6, 4}, new float[24 * 16], output), 3);
        return call(MNN, "model/yoloDetection", "modelId", modelId, "imageBuffer", png(8, 4, Color.GRAY),
                "centerCrop", centerCrop, "confidenceThreshold", 0.5, "iouThreshold", iouThreshold,
                "maxDetections", maxDetections);
    }

    private static Map<String, Object> box(int classId, float confidence, float x0, float x1) {
        // y0 and y1 are fixed because every box has cy 2 and h 2 on an image 4 pixels high, which
        // gives y 1 to 3.
        return Map.of("classId", classId, "confidence", (double) confidence, "x0", (double) x0, "y0", 1.0, "x1", (double) x1, "y1", 3.0);
    }

    /**
     * Without crop, the 8x4 image maps to the 4x4 input with x scaled by 2 and y by 1. Box 0 (x 1
     * to 3 in the input) becomes x 2 to 6, and box 1 (cx 2.2) becomes 2.4 to 6.4. Cropped, x
     * shifts by 2 instead, giving 3 to 5, and maxDetections 1 keeps only the 0.9 box.
     */
    @Test
    public void detectionKeepsBoxesByThresholdIouAndCapInImagePixels() throws Exception {
        // Box 1 overlaps box 0 of its class (IoU 0.82); box 3 is under the threshold.
        assertEquals(List.of("success", List.of(box(0, 0.9f, 2, 6), box(1, 0.7f, 2, 6))), detect(false, 0.5, 10));
        // At IoU threshold 0.9 the 0.82 overlap no longer removes box 1, so the boxes come back in
        // confidence order: 0.9, 0.8, 0.7.
        assertEquals(List.of("success", List.of(box(0, 0.9f, 2, 6), box(0, 0.8f, 2.4f, 6.4f), box(1, 0.7f, 2, 6))),
                detect(false, 0.9, 10));
        // Cropped, the input is the image's middle 4x4.
        assertEquals(List.of("success", List.of(box(0, 0.9f, 3, 5))), detect(true, 0.5, 1));
    }

    @Test
    public void releaseEndsTheModelAndMissingArgumentsAreErrors() throws Exception {
        int modelId = classifier(1);
        assertEquals("success", classify(modelId, false).get(0));
        // The release reply is not checked; only its effect on later calls is.
        call(MNN, "model/release", "modelId", modelId);
        assertEquals(List.of("error", "ERROR", "Failed to classification"), classify(modelId, false));
        assertEquals(List.of("error", "ERROR", "Failed to yolo detection"), call(MNN, "model/yoloDetection",
                "modelId", modelId, "imageBuffer", new byte[0], "centerCrop", false, "confidenceThreshold", 0.5,
                "iouThreshold", 0.5, "maxDetections", 1));

        // Only the tag is checked: the error could be the plugin's ERROR, or the messenger's
        // "error" for an exception thrown by the handler.
        assertEquals("error", call(MNN, "model/classification", "modelId", 0).get(0));
    }
}
