// Stand-in for the Google Play services TensorFlow Lite runtime (an inference engine that is not
// served by the registries).
package com.google.android.gms.tflite.client;

public class TfLiteInitializationOptions {
    private final boolean gpuDelegateSupport;

    private TfLiteInitializationOptions(boolean gpuDelegateSupport) {
        this.gpuDelegateSupport = gpuDelegateSupport;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isGpuDelegateSupportEnabled() {
        return gpuDelegateSupport;
    }

    public static class Builder {
        private boolean gpuDelegateSupport;

        public Builder setEnableGpuDelegateSupport(boolean enable) {
            gpuDelegateSupport = enable;
            return this;
        }

        public TfLiteInitializationOptions build() {
            return new TfLiteInitializationOptions(gpuDelegateSupport);
        }
    }
}
