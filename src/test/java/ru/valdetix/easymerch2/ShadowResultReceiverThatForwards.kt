package ru.valdetix.easymerch2

import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.ResultReceiver
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Robolectric's own ResultReceiver shadow delivers send() to the receiver it is called on, which
 * loses results sent through a ResultReceiver read back from a Parcel, as bound services do. This
 * one lets send() reach the receiver that was written to the Parcel, as Android does.
 */
@Implements(ResultReceiver::class)
class ShadowResultReceiverThatForwards {
    @RealObject private lateinit var receiver: ResultReceiver

    @Implementation
    protected fun send(resultCode: Int, resultData: Bundle?) {
        // Binder hands the receiver its own duplicate of each file descriptor in the Bundle.
        // Robolectric's pipe is a temporary file, where a reader would meet the end before the
        // writer wrote; the services write their answer in one write, so the duplicate is handed
        // on once that write has landed, as a real pipe makes its reader wait for it.
        val delivered = resultData?.let { data ->
            Bundle(data).apply {
                for (key in keySet()) {
                    @Suppress("DEPRECATION")
                    (get(key) as? ParcelFileDescriptor)?.let { pipe ->
                        val deadline = System.currentTimeMillis() + 5_000
                        while (pipe.statSize <= 0 && System.currentTimeMillis() < deadline) Thread.sleep(1)
                        putParcelable(key, pipe.dup())
                    }
                }
            }
        }
        reflector(ResultReceiverReflector::class.java, receiver).send(resultCode, delivered)
    }

    @ForType(ResultReceiver::class)
    interface ResultReceiverReflector {
        @Direct
        fun send(resultCode: Int, resultData: Bundle?)
    }
}
