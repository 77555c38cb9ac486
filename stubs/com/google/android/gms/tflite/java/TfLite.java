// Stand-in for the Google Play services TensorFlow Lite runtime (an inference engine that is not
// served by the registries).
// Initialising succeeds unless GPU support is asked for, which this machine cannot give.
package com.google.android.gms.tflite.java;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.tflite.client.TfLiteInitializationOptions;

public final class TfLite {
    private TfLite() {
    }

    public static Task<Void> initialize(Context context, TfLiteInitializationOptions options) {
        if (options.isGpuDelegateSupportEnabled()) {
            return Tasks.forException(new IllegalStateException("GPU delegate support is not available"));
        }
        return Tasks.forResult(null);
    }
}
