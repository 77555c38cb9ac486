// Stand-in for the Google Play services TensorFlow Lite runtime (an inference engine that is not
// served by the registries).
// This machine has no GPU, so no GPU delegate is ever available.
package com.google.android.gms.tflite.gpu.support;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class TfLiteGpu {
    private TfLiteGpu() {
    }

    public static Task<Boolean> isGpuDelegateAvailable(Context context) {
        return Tasks.forResult(false);
    }
}
