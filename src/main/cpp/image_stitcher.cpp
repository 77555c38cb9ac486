// ImageStitcher: panoramas from images or a video, and image quality measures. Each function
// takes and returns a JSON string; a failure returns {"error": "..."}.
#include <jni.h>

#include <bitset>
#include <cmath>
#include <cstdint>
#include <cstdio>
#include <stdexcept>
#include <string>
#include <vector>

#include <nlohmann/json.hpp>
#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/quality.hpp>
#include <opencv2/stitching.hpp>
#include <opencv2/videoio.hpp>

using nlohmann::json;

namespace {

std::string fromJava(JNIEnv* env, jstring text) {
    const char* chars = env->GetStringUTFChars(text, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(text, chars);
    return result;
}

// Runs body on the parsed input and turns any failure into {"error": ...}.
template <typename Body>
jstring answer(JNIEnv* env, jstring input, Body body) {
    json result;
    try {
        result = body(json::parse(fromJava(env, input)));
    } catch (const std::exception& e) {
        result = {{"error", e.what()}};
    }
    return env->NewStringUTF(result.dump().c_str());
}

cv::Mat readImage(const std::string& path, int flags = cv::IMREAD_COLOR) {
    cv::Mat image = cv::imread(path, flags);
    if (image.empty()) throw std::runtime_error("cannot_read_image: " + path);
    return image;
}

json stitch(const std::vector<cv::Mat>& images, const std::string& output) {
    if (images.size() < 2) throw std::runtime_error("not_enough_images");
    cv::Mat panorama;
    cv::Ptr<cv::Stitcher> stitcher = cv::Stitcher::create(cv::Stitcher::PANORAMA);
    cv::Stitcher::Status status = stitcher->stitch(images, panorama);
    if (status != cv::Stitcher::OK) throw std::runtime_error("stitch_failed: " + std::to_string(int(status)));
    if (!cv::imwrite(output, panorama)) throw std::runtime_error("cannot_write_output: " + output);
    return {{"path", output}, {"width", panorama.cols}, {"height", panorama.rows}};
}

// Variance of the Laplacian of the grey image: higher is sharper.
double laplacian(const cv::Mat& grey) {
    cv::Mat lap;
    cv::Laplacian(grey, lap, CV_64F);
    cv::Scalar mean, stddev;
    cv::meanStdDev(lap, mean, stddev);
    return stddev[0] * stddev[0];
}

// Swaps the quadrants so that the zero frequency moves to the centre (and back).
void shiftQuadrants(cv::Mat& spectrum) {
    int cx = spectrum.cols / 2, cy = spectrum.rows / 2;
    cv::Mat q0(spectrum, cv::Rect(0, 0, cx, cy)), q1(spectrum, cv::Rect(cx, 0, cx, cy));
    cv::Mat q2(spectrum, cv::Rect(0, cy, cx, cy)), q3(spectrum, cv::Rect(cx, cy, cx, cy));
    cv::Mat tmp;
    q0.copyTo(tmp); q3.copyTo(q0); tmp.copyTo(q3);
    q1.copyTo(tmp); q2.copyTo(q1); tmp.copyTo(q2);
}

// Zeroes the centred size x size low frequencies, transforms back, and gives the mean of
// 20 * log(magnitude) of what is left: higher is sharper.
double fft(const cv::Mat& grey, int size) {
    cv::Mat even = grey(cv::Rect(0, 0, grey.cols & ~1, grey.rows & ~1));
    cv::Mat spectrum;
    even.convertTo(spectrum, CV_32F);
    cv::dft(spectrum, spectrum, cv::DFT_COMPLEX_OUTPUT);
    shiftQuadrants(spectrum);
    int cx = spectrum.cols / 2, cy = spectrum.rows / 2;
    cv::Rect low = cv::Rect(cx - size, cy - size, 2 * size, 2 * size) & cv::Rect(0, 0, spectrum.cols, spectrum.rows);
    spectrum(low).setTo(cv::Scalar::all(0));
    shiftQuadrants(spectrum);
    cv::Mat back, planes[2];
    cv::idft(spectrum, back, cv::DFT_SCALE | cv::DFT_COMPLEX_OUTPUT);
    cv::split(back, planes);
    cv::Mat magnitude;
    cv::magnitude(planes[0], planes[1], magnitude);
    cv::max(magnitude, 1e-8, magnitude);
    cv::log(magnitude, magnitude);
    return 20.0 * cv::mean(magnitude)[0];
}

// 64-bit difference hash: each bit tells whether a pixel of the 9x8 grey thumbnail is brighter
// than its right neighbour.
std::string differenceHash(const cv::Mat& grey) {
    cv::Mat small;
    cv::resize(grey, small, cv::Size(9, 8), 0, 0, cv::INTER_AREA);
    uint64_t hash = 0;
    for (int y = 0; y < 8; ++y)
        for (int x = 0; x < 8; ++x)
            hash = (hash << 1) | (small.at<uint8_t>(y, x) > small.at<uint8_t>(y, x + 1) ? 1 : 0);
    char hex[17];
    std::snprintf(hex, sizeof hex, "%016llx", static_cast<unsigned long long>(hash));
    return hex;
}

uint64_t hashOf(const json& quality) {
    return std::stoull(quality.at("hash").get<std::string>(), nullptr, 16);
}

}  // namespace

extern "C" {

JNIEXPORT jstring JNICALL
Java_ru_valdetix_easymerch2_imagestitcher_ImageStitcher_process(JNIEnv* env, jobject, jstring input) {
    return answer(env, input, [](const json& in) {
        std::vector<cv::Mat> images;
        for (const auto& path : in.at("images")) images.push_back(readImage(path.get<std::string>()));
        return stitch(images, in.at("output").get<std::string>());
    });
}

JNIEXPORT jstring JNICALL
Java_ru_valdetix_easymerch2_imagestitcher_ImageStitcher_processVideo(JNIEnv* env, jobject, jstring input) {
    return answer(env, input, [](const json& in) {
        std::string video = in.at("video").get<std::string>();
        int frameStep = std::max(1, in.value("frameStep", 10));
        cv::VideoCapture capture(video);
        if (!capture.isOpened()) throw std::runtime_error("cannot_read_video: " + video);
        std::vector<cv::Mat> frames;
        cv::Mat frame;
        for (int index = 0; capture.read(frame); ++index) {
            if (index % frameStep == 0) frames.push_back(frame.clone());
        }
        return stitch(frames, in.at("output").get<std::string>());
    });
}

JNIEXPORT jstring JNICALL
Java_ru_valdetix_easymerch2_imagestitcher_ImageStitcher_calcLaplacian(JNIEnv* env, jobject, jstring input) {
    return answer(env, input, [](const json& in) {
        return json{{"laplacian", laplacian(readImage(in.at("path").get<std::string>(), cv::IMREAD_GRAYSCALE))}};
    });
}

JNIEXPORT jstring JNICALL
Java_ru_valdetix_easymerch2_imagestitcher_ImageStitcher_calcFft(JNIEnv* env, jobject, jstring input) {
    return answer(env, input, [](const json& in) {
        cv::Mat grey = readImage(in.at("path").get<std::string>(), cv::IMREAD_GRAYSCALE);
        return json{{"fft", fft(grey, in.value("size", 60))}};
    });
}

JNIEXPORT jstring JNICALL
Java_ru_valdetix_easymerch2_imagestitcher_ImageStitcher_calcBrisque(JNIEnv* env, jobject, jstring input) {
    return answer(env, input, [](const json& in) {
        cv::Mat image = readImage(in.at("path").get<std::string>());
        cv::Scalar score = cv::quality::QualityBRISQUE::compute(
            image, in.at("model").get<std::string>(), in.at("range").get<std::string>());
        return json{{"brisque", score[0]}};
    });
}

JNIEXPORT jstring JNICALL
Java_ru_valdetix_easymerch2_imagestitcher_ImageStitcher_calcQuality(JNIEnv* env, jobject, jstring input) {
    return answer(env, input, [](const json& in) {
        cv::Mat grey = readImage(in.at("path").get<std::string>(), cv::IMREAD_GRAYSCALE);
        return json{{"laplacian", laplacian(grey)}, {"fft", fft(grey, 60)}, {"hash", differenceHash(grey)}};
    });
}

JNIEXPORT jstring JNICALL
Java_ru_valdetix_easymerch2_imagestitcher_ImageStitcher_checkDuplicates(
        JNIEnv* env, jobject, jstring hash1, jstring hash2, jint threshold) {
    json result;
    try {
        uint64_t difference = hashOf(json::parse(fromJava(env, hash1))) ^ hashOf(json::parse(fromJava(env, hash2)));
        int matches = 64 - int(std::bitset<64>(difference).count());
        result = {{"matches", matches}, {"duplicate", matches >= threshold}};
    } catch (const std::exception& e) {
        result = {{"error", e.what()}};
    }
    return env->NewStringUTF(result.dump().c_str());
}

}  // extern "C"
