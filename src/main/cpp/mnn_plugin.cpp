// The native side of MnnPlugin: keeps the models that MNN loads under ids, and runs classification
// and YOLO detection on encoded images with them.
#include <jni.h>
#include <MNN/Interpreter.hpp>
#include <stb/stb_image.h>

#include <algorithm>
#include <cmath>
#include <map>
#include <memory>
#include <mutex>
#include <numeric>
#include <stdexcept>
#include <vector>

namespace {

// MNN's CV::ImageFormat numbers.
enum ImageFormat { RGBA = 0, RGB = 1, BGR = 2, GRAY = 3, BGRA = 4 };

struct Model {
    MNN::Interpreter* interpreter;
    MNN::Session* session;
    float mean[4] = {0, 0, 0, 0};
    float normal[4] = {1, 1, 1, 1};
    int format;
    // One run at a time: the session's tensors are shared.
    std::mutex running;

    ~Model() {
        interpreter->releaseSession(session);
        delete interpreter;
    }
};

// The calls come from a thread pool.
std::mutex modelsLock;
std::map<jint, std::shared_ptr<Model>> models;
jint nextModelId = 0;

// What a run gives: the output tensor, and the part of the image that filled the input, as its
// corner and the image pixels per input pixel.
struct Output {
    std::vector<int> shape;
    std::vector<float> values;
    float x0, y0, scaleX, scaleY;
};

std::vector<jbyte> bytesOf(JNIEnv* env, jbyteArray array) {
    std::vector<jbyte> bytes(env->GetArrayLength(array));
    env->GetByteArrayRegion(array, 0, bytes.size(), bytes.data());
    return bytes;
}

// Decodes the image, fits it to the input tensor, converts and normalises it, and runs the session.
Output run(JNIEnv* env, jint modelId, jbyteArray imageBuffer, bool centerCrop) {
    std::shared_ptr<Model> model;
    {
        std::lock_guard<std::mutex> lock(modelsLock);
        auto found = models.find(modelId);
        if (found == models.end()) throw std::runtime_error("Unknown model id");
        model = found->second;
    }
    std::vector<jbyte> bytes = bytesOf(env, imageBuffer);
    int width, height, channels;
    std::unique_ptr<stbi_uc, void (*)(void*)> pixels(
            stbi_load_from_memory((const stbi_uc*) bytes.data(), bytes.size(), &width, &height, &channels, 4),
            stbi_image_free);
    if (!pixels) throw std::runtime_error("The image does not decode");

    std::lock_guard<std::mutex> lock(model->running);
    MNN::Tensor* input = model->interpreter->getSessionInput(model->session, nullptr);
    std::vector<int> shape = input->shape();
    int c = std::min(shape[1], 4), h = shape[2], w = shape[3];
    Output output{{}, {}, 0, 0, (float) width / w, (float) height / h};
    if (centerCrop) {
        float scale = std::min(output.scaleX, output.scaleY);
        output = {{}, {}, (width - w * scale) / 2, (height - h * scale) / 2, scale, scale};
    }
    bool bgr = model->format == BGR || model->format == BGRA;
    float* data = input->host<float>();
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int sx = std::min(width - 1, (int) (output.x0 + (x + 0.5f) * output.scaleX));
            int sy = std::min(height - 1, (int) (output.y0 + (y + 0.5f) * output.scaleY));
            const stbi_uc* p = pixels.get() + 4 * ((size_t) sy * width + sx);
            float pixel[4] = {(float) p[bgr ? 2 : 0], (float) p[1], (float) p[bgr ? 0 : 2], (float) p[3]};
            if (model->format == GRAY) pixel[0] = 0.299f * p[0] + 0.587f * p[1] + 0.114f * p[2];
            for (int k = 0; k < c; k++) {
                data[((size_t) k * h + y) * w + x] = (pixel[k] - model->mean[k]) * model->normal[k];
            }
        }
    }
    model->interpreter->runSession(model->session);
    MNN::Tensor* result = model->interpreter->getSessionOutput(model->session, nullptr);
    output.shape = result->shape();
    output.values.assign(result->host<float>(), result->host<float>() + result->elementSize());
    return output;
}

// Builds kotlin.Pair(classIds[i], second(i)) for each i.
template <typename Second>
jobjectArray toPairs(JNIEnv* env, const std::vector<int>& classIds, Second second) {
    jclass pairClass = env->FindClass("kotlin/Pair");
    jmethodID newPair = env->GetMethodID(pairClass, "<init>", "(Ljava/lang/Object;Ljava/lang/Object;)V");
    jclass integerClass = env->FindClass("java/lang/Integer");
    jmethodID integerOf = env->GetStaticMethodID(integerClass, "valueOf", "(I)Ljava/lang/Integer;");
    jobjectArray pairs = env->NewObjectArray(classIds.size(), pairClass, nullptr);
    for (size_t i = 0; i < classIds.size(); i++) {
        jobject classId = env->CallStaticObjectMethod(integerClass, integerOf, classIds[i]);
        jobject value = second(i);
        jobject pair = env->NewObject(pairClass, newPair, classId, value);
        env->SetObjectArrayElement(pairs, i, pair);
        env->DeleteLocalRef(classId);
        env->DeleteLocalRef(value);
        env->DeleteLocalRef(pair);
    }
    return pairs;
}

jobjectArray fail(JNIEnv* env, const std::exception& e) {
    env->ThrowNew(env->FindClass("java/lang/RuntimeException"), e.what());
    return nullptr;
}

// Boxes as {confidence, x0, y0, x1, y1}.
float intersectionOverUnion(const float* a, const float* b) {
    float intersection = std::max(0.f, std::min(a[3], b[3]) - std::max(a[1], b[1])) *
                         std::max(0.f, std::min(a[4], b[4]) - std::max(a[2], b[2]));
    float areas = (a[3] - a[1]) * (a[4] - a[2]) + (b[3] - b[1]) * (b[4] - b[2]);
    return intersection > 0 ? intersection / (areas - intersection) : 0;
}

struct Detection {
    int classId;
    float box[5];
};

}  // namespace

extern "C" {

JNIEXPORT jint JNICALL Java_com_welvono_mnn_1plugin_MnnPlugin_00024Companion_nativeInitializeModel(
        JNIEnv* env, jobject, jbyteArray modelBuffer, jfloatArray mean, jfloatArray normal, jint format,
        jint precision, jboolean useGpu, jstring cachePath) {
    std::vector<jbyte> bytes = bytesOf(env, modelBuffer);
    MNN::Interpreter* interpreter = MNN::Interpreter::createFromBuffer(bytes.data(), bytes.size());
    if (interpreter == nullptr) return -1;
    if (cachePath != nullptr) {
        const char* path = env->GetStringUTFChars(cachePath, nullptr);
        interpreter->setCacheFile(path);
        env->ReleaseStringUTFChars(cachePath, path);
    }
    MNN::BackendConfig backendConfig;
    backendConfig.precision = (MNN::BackendConfig::PrecisionMode) precision;
    MNN::ScheduleConfig config;
    config.type = useGpu ? MNN_FORWARD_OPENCL : MNN_FORWARD_CPU;
    config.backendConfig = &backendConfig;

    auto model = std::make_shared<Model>();
    model->interpreter = interpreter;
    model->session = interpreter->createSession(config);
    model->format = format;
    env->GetFloatArrayRegion(mean, 0, std::min(4, (int) env->GetArrayLength(mean)), model->mean);
    env->GetFloatArrayRegion(normal, 0, std::min(4, (int) env->GetArrayLength(normal)), model->normal);
    std::lock_guard<std::mutex> lock(modelsLock);
    models[nextModelId] = model;
    return nextModelId++;
}

JNIEXPORT void JNICALL Java_com_welvono_mnn_1plugin_MnnPlugin_00024Companion_nativeReleaseModel(
        JNIEnv*, jobject, jint modelId) {
    std::lock_guard<std::mutex> lock(modelsLock);
    models.erase(modelId);
}

JNIEXPORT jobjectArray JNICALL Java_com_welvono_mnn_1plugin_MnnPlugin_00024Companion_nativeModelClassification(
        JNIEnv* env, jobject, jint modelId, jbyteArray imageBuffer, jboolean softmax, jboolean centerCrop) {
    try {
        std::vector<float> scores = run(env, modelId, imageBuffer, centerCrop).values;
        if (softmax) {
            float max = *std::max_element(scores.begin(), scores.end()), sum = 0;
            for (float& score : scores) sum += score = std::exp(score - max);
            for (float& score : scores) score /= sum;
        }
        std::vector<int> classIds(scores.size());
        std::iota(classIds.begin(), classIds.end(), 0);
        std::stable_sort(classIds.begin(), classIds.end(), [&](int a, int b) { return scores[a] > scores[b]; });
        jclass floatClass = env->FindClass("java/lang/Float");
        jmethodID floatOf = env->GetStaticMethodID(floatClass, "valueOf", "(F)Ljava/lang/Float;");
        return toPairs(env, classIds, [&](size_t i) {
            return env->CallStaticObjectMethod(floatClass, floatOf, scores[classIds[i]]);
        });
    } catch (const std::exception& e) {
        return fail(env, e);
    }
}

JNIEXPORT jobjectArray JNICALL Java_com_welvono_mnn_1plugin_MnnPlugin_00024Companion_nativeModelYoloDetection(
        JNIEnv* env, jobject, jint modelId, jbyteArray imageBuffer, jboolean centerCrop,
        jfloat confidenceThreshold, jfloat iouThreshold, jint maxDetections) {
    try {
        Output output = run(env, modelId, imageBuffer, centerCrop);
        // YOLOv8's layout [4 + classes, boxes]: cx, cy, w, h in input pixels, then a score per class.
        int rows = output.shape[1], boxes = output.shape[2];
        const float* v = output.values.data();
        std::vector<Detection> candidates;
        for (int i = 0; i < boxes; i++) {
            int best = 4;
            for (int row = 5; row < rows; row++) {
                if (v[row * boxes + i] > v[best * boxes + i]) best = row;
            }
            float score = v[best * boxes + i], cx = v[i], cy = v[boxes + i];
            float halfWidth = v[2 * boxes + i] / 2, halfHeight = v[3 * boxes + i] / 2;
            if (score >= confidenceThreshold) {
                candidates.push_back({best - 4, {score, cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight}});
            }
        }
        std::stable_sort(candidates.begin(), candidates.end(),
                         [](const Detection& a, const Detection& b) { return a.box[0] > b.box[0]; });
        std::vector<Detection> kept;
        for (const Detection& candidate : candidates) {
            if ((int) kept.size() >= maxDetections) break;
            if (std::none_of(kept.begin(), kept.end(), [&](const Detection& k) {
                    return k.classId == candidate.classId && intersectionOverUnion(k.box, candidate.box) > iouThreshold;
                })) {
                kept.push_back(candidate);
            }
        }
        std::vector<int> classIds;
        for (Detection& detection : kept) {
            classIds.push_back(detection.classId);
            for (int k = 1; k < 5; k += 2) {
                detection.box[k] = output.x0 + detection.box[k] * output.scaleX;
                detection.box[k + 1] = output.y0 + detection.box[k + 1] * output.scaleY;
            }
        }
        return toPairs(env, classIds, [&](size_t i) {
            jfloatArray values = env->NewFloatArray(5);
            env->SetFloatArrayRegion(values, 0, 5, kept[i].box);
            return values;
        });
    } catch (const std::exception& e) {
        return fail(env, e);
    }
}

}  // extern "C"
