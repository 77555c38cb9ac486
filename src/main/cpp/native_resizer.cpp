// NativeResizer.Image: decodes an image file to RGB, then crops, rotates, resizes (optionally with
// letterbox padding) and writes 8-bit or normalised float pixels, HWC or CHW, into a direct
// ByteBuffer that the Kotlin side allocated.
#include <jni.h>

#include <algorithm>
#include <cstdint>
#include <cstring>
#include <string>

#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

namespace {

enum ResizeMethod { AREA = 0, BILINEAR = 1, AUTO = 2 };

void throwJava(JNIEnv* env, const char* type, const std::string& message) {
    jclass cls = env->FindClass(type);
    if (cls != nullptr) env->ThrowNew(cls, message.c_str());
}

cv::Mat* image(jlong handle) { return reinterpret_cast<cv::Mat*>(handle); }

// Crop (x, y, w, h in source pixels, clipped to the image), then rotate in quarter turns clockwise.
bool cropAndRotate(JNIEnv* env, const cv::Mat& src, jintArray crop, jint rotation, cv::Mat& out) {
    cv::Mat region = src;
    if (crop != nullptr) {
        if (env->GetArrayLength(crop) != 4) {
            throwJava(env, "java/lang/IllegalArgumentException", "crop must have 4 elements");
            return false;
        }
        jint c[4];
        env->GetIntArrayRegion(crop, 0, 4, c);
        cv::Rect rect = cv::Rect(c[0], c[1], c[2], c[3]) & cv::Rect(0, 0, src.cols, src.rows);
        if (rect.empty()) {
            throwJava(env, "java/lang/IllegalArgumentException", "crop is outside the image");
            return false;
        }
        region = src(rect);
    }
    switch (rotation & 3) {
        case 1: cv::rotate(region, out, cv::ROTATE_90_CLOCKWISE); break;
        case 2: cv::rotate(region, out, cv::ROTATE_180); break;
        case 3: cv::rotate(region, out, cv::ROTATE_90_COUNTERCLOCKWISE); break;
        default: out = region; break;
    }
    return true;
}

// Resizes to width x height. AUTO uses AREA when shrinking and BILINEAR when enlarging. Letterbox
// keeps the aspect ratio, centres the picture and pads with padColor (RGB, 0 when null).
bool resizeTo(JNIEnv* env, const cv::Mat& src, jint width, jint height, jint method, jboolean letterbox,
              jfloatArray padColor, cv::Mat& out) {
    if (width <= 0 || height <= 0) {
        throwJava(env, "java/lang/IllegalArgumentException", "width and height must be positive");
        return false;
    }
    cv::Size target(width, height);
    cv::Rect place(0, 0, width, height);
    if (letterbox) {
        double scale = std::min(double(width) / src.cols, double(height) / src.rows);
        int w = std::max(1, int(src.cols * scale + 0.5)), h = std::max(1, int(src.rows * scale + 0.5));
        place = cv::Rect((width - w) / 2, (height - h) / 2, w, h);
        target = place.size();
    }
    int interpolation = method == AREA ? cv::INTER_AREA : cv::INTER_LINEAR;
    if (method == AUTO) {
        bool shrinking = target.area() < src.cols * src.rows;
        interpolation = shrinking ? cv::INTER_AREA : cv::INTER_LINEAR;
    }
    cv::Mat resized;
    if (target == src.size()) {
        resized = src;
    } else {
        cv::resize(src, resized, target, 0, 0, interpolation);
    }
    if (!letterbox) {
        out = resized;
        return true;
    }
    cv::Scalar pad(0, 0, 0);
    if (padColor != nullptr) {
        jfloat p[3];
        env->GetFloatArrayRegion(padColor, 0, 3, p);
        pad = cv::Scalar(p[0], p[1], p[2]);
    }
    out = cv::Mat(height, width, CV_8UC3, pad);
    resized.copyTo(out(place));
    return true;
}

bool prepare(JNIEnv* env, jlong handle, jint width, jint height, jint method, jintArray crop,
             jboolean letterbox, jint numThreads, jfloatArray padColor, jint rotation, cv::Mat& out) {
    if (handle == 0) {
        throwJava(env, "java/lang/IllegalStateException", "Image is closed");
        return false;
    }
    if (padColor != nullptr && env->GetArrayLength(padColor) != 3) {
        throwJava(env, "java/lang/IllegalArgumentException", "padColor must have 3 elements");
        return false;
    }
    cv::setNumThreads(std::max(1, int(numThreads)));
    cv::Mat turned;
    return cropAndRotate(env, *image(handle), crop, rotation, turned)
        && resizeTo(env, turned, width, height, method, letterbox, padColor, out);
}

template <typename T>
T* outputBuffer(JNIEnv* env, jobject buffer, size_t count) {
    auto* data = static_cast<T*>(env->GetDirectBufferAddress(buffer));
    if (data == nullptr || size_t(env->GetDirectBufferCapacity(buffer)) < count * sizeof(T)) {
        throwJava(env, "java/lang/IllegalArgumentException", "output buffer is too small");
        return nullptr;
    }
    return data;
}

// Writes the RGB pixels of rgb through convert, in HWC or CHW order.
template <typename T, typename Convert>
void writePixels(const cv::Mat& rgb, T* out, bool channelsFirst, Convert convert) {
    const size_t plane = size_t(rgb.cols) * rgb.rows;
    for (int y = 0; y < rgb.rows; ++y) {
        const auto* row = rgb.ptr<cv::Vec3b>(y);
        for (int x = 0; x < rgb.cols; ++x) {
            const size_t pixel = size_t(y) * rgb.cols + x;
            for (int c = 0; c < 3; ++c) {
                const size_t index = channelsFirst ? c * plane + pixel : pixel * 3 + c;
                out[index] = convert(row[x][c], c);
            }
        }
    }
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL
Java_ru_valdetix_easymerch2_nativeresizer_NativeResizer_00024Image_nativeLoad(JNIEnv* env, jclass, jstring path) {
    const char* chars = env->GetStringUTFChars(path, nullptr);
    std::string file(chars);
    env->ReleaseStringUTFChars(path, chars);
    cv::Mat bgr = cv::imread(file, cv::IMREAD_COLOR);
    if (bgr.empty()) {
        throwJava(env, "java/lang/IllegalArgumentException", "cannot decode image: " + file);
        return 0;
    }
    auto* rgb = new cv::Mat();
    cv::cvtColor(bgr, *rgb, cv::COLOR_BGR2RGB);
    return reinterpret_cast<jlong>(rgb);
}

JNIEXPORT jint JNICALL
Java_ru_valdetix_easymerch2_nativeresizer_NativeResizer_00024Image_nativeGetWidth(JNIEnv*, jclass, jlong handle) {
    return image(handle)->cols;
}

JNIEXPORT jint JNICALL
Java_ru_valdetix_easymerch2_nativeresizer_NativeResizer_00024Image_nativeGetHeight(JNIEnv*, jclass, jlong handle) {
    return image(handle)->rows;
}

JNIEXPORT void JNICALL
Java_ru_valdetix_easymerch2_nativeresizer_NativeResizer_00024Image_nativeRelease(JNIEnv*, jclass, jlong handle) {
    delete image(handle);
}

JNIEXPORT void JNICALL
Java_ru_valdetix_easymerch2_nativeresizer_NativeResizer_00024Image_nativePreprocessFloat(
        JNIEnv* env, jclass, jlong handle, jint width, jint height, jint method, jfloatArray mean, jfloatArray std,
        jintArray crop, jboolean channelsFirst, jboolean letterbox, jint numThreads, jfloatArray padColor,
        jint rotation, jobject outBuffer) {
    if (env->GetArrayLength(mean) < 3 || env->GetArrayLength(std) < 3) {
        throwJava(env, "java/lang/IllegalArgumentException", "mean and std must have 3 elements");
        return;
    }
    cv::Mat rgb;
    if (!prepare(env, handle, width, height, method, crop, letterbox, numThreads, padColor, rotation, rgb)) return;
    auto* out = outputBuffer<float>(env, outBuffer, size_t(width) * height * 3);
    if (out == nullptr) return;
    jfloat m[3], s[3];
    env->GetFloatArrayRegion(mean, 0, 3, m);
    env->GetFloatArrayRegion(std, 0, 3, s);
    writePixels(rgb, out, channelsFirst, [&](uint8_t v, int c) { return (v / 255.0f - m[c]) / s[c]; });
}

JNIEXPORT void JNICALL
Java_ru_valdetix_easymerch2_nativeresizer_NativeResizer_00024Image_nativePreprocessBytes(
        JNIEnv* env, jclass, jlong handle, jint width, jint height, jint method, jintArray crop,
        jboolean channelsFirst, jboolean letterbox, jint numThreads, jfloatArray padColor, jint rotation,
        jobject outBuffer) {
    cv::Mat rgb;
    if (!prepare(env, handle, width, height, method, crop, letterbox, numThreads, padColor, rotation, rgb)) return;
    auto* out = outputBuffer<uint8_t>(env, outBuffer, size_t(width) * height * 3);
    if (out == nullptr) return;
    writePixels(rgb, out, channelsFirst, [](uint8_t v, int) { return v; });
}

}  // extern "C"
