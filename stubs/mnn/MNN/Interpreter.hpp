// Stands in for the MNN inference engine, which no registry serves: just the calls that
// mnn_plugin.cpp makes, computing on the CPU. A model buffer is one dense layer: little-endian
// int32 c, h, w, rows, cols; then rows*cols*c*h*w float32 weights, row-major; then rows*cols
// float32 biases. The input tensor is [1, c, h, w]; the output tensor is [1, rows, cols], the
// weights times the input plus the biases.
#pragma once

#include <cstddef>
#include <cstdint>
#include <cstring>
#include <vector>

typedef enum { MNN_FORWARD_CPU = 0, MNN_FORWARD_OPENCL = 3 } MNNForwardType;

namespace MNN {

enum ErrorCode { NO_ERROR = 0 };

class Tensor {
public:
    explicit Tensor(const std::vector<int>& shape) : mShape(shape) {
        size_t size = 1;
        for (int dimension : shape) size *= dimension;
        mData.resize(size);
    }
    std::vector<int> shape() const { return mShape; }
    int elementSize() const { return (int) mData.size(); }
    template <typename T> T* host() const { return (T*) mData.data(); }

private:
    std::vector<int> mShape;
    mutable std::vector<float> mData;
};

struct BackendConfig {
    enum PrecisionMode { Precision_Normal = 0, Precision_High, Precision_Low, Precision_Low_BF16 };
    PrecisionMode precision = Precision_Normal;
};

struct ScheduleConfig {
    MNNForwardType type = MNN_FORWARD_CPU;
    BackendConfig* backendConfig = nullptr;
};

struct Session {
    Tensor input, output;
};

class Interpreter {
public:
    // Gives null for an empty buffer or one whose length does not match its header.
    static Interpreter* createFromBuffer(const void* buffer, size_t size) {
        int32_t header[5];
        if (size < sizeof header) return nullptr;
        memcpy(header, buffer, sizeof header);
        for (int32_t dimension : header) if (dimension <= 0) return nullptr;
        size_t inputs = (size_t) header[0] * header[1] * header[2], outputs = (size_t) header[3] * header[4];
        if (size != sizeof header + (outputs * inputs + outputs) * sizeof(float)) return nullptr;
        Interpreter* net = new Interpreter();
        net->mInputShape = {1, header[0], header[1], header[2]};
        net->mOutputShape = {1, header[3], header[4]};
        net->mParameters.resize(outputs * inputs + outputs);
        memcpy(net->mParameters.data(), (const char*) buffer + sizeof header, net->mParameters.size() * sizeof(float));
        return net;
    }

    // A dense layer on the CPU has no compiled kernels to cache.
    void setCacheFile(const char* cacheFile, size_t keySize = 128) {}

    Session* createSession(const ScheduleConfig& config) {
        return new Session{Tensor(mInputShape), Tensor(mOutputShape)};
    }

    Tensor* getSessionInput(const Session* session, const char* name) { return const_cast<Tensor*>(&session->input); }

    Tensor* getSessionOutput(const Session* session, const char* name) { return const_cast<Tensor*>(&session->output); }

    ErrorCode runSession(Session* session) const {
        size_t inputs = session->input.elementSize(), outputs = session->output.elementSize();
        const float* input = session->input.host<float>();
        float* output = session->output.host<float>();
        for (size_t row = 0; row < outputs; row++) {
            float sum = mParameters[outputs * inputs + row];
            for (size_t i = 0; i < inputs; i++) sum += mParameters[row * inputs + i] * input[i];
            output[row] = sum;
        }
        return NO_ERROR;
    }

    bool releaseSession(Session* session) {
        delete session;
        return true;
    }

private:
    std::vector<int> mInputShape, mOutputShape;
    std::vector<float> mParameters;
};

}  // namespace MNN
