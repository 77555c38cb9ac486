// Stand-in for the HBRecorder library's listener (not served by the registries): the events that
// EMScreenRecorder receives from HBRecorder.
package com.hbisoft.hbrecorder;

public interface HBRecorderListener {
    void HBRecorderOnStart();

    void HBRecorderOnComplete();

    void HBRecorderOnError(int errorCode, String reason);

    void HBRecorderOnPause();

    void HBRecorderOnResume();
}
