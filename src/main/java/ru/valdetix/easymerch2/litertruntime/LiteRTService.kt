/*
 * Loads the native library once, when the class is initialised. A load failure is kept and
 * rethrown by every createSession call, so no session is built without the library.
 */
package ru.valdetix.easymerch2.litertruntime

import ru.valdetix.easymerch2.servicesessionmanager.ServiceSessionManager

class LiteRTService : ServiceSessionManager.Service() {
    companion object {
        private var initError : Throwable? = null

        init {
            // Загружаем нашу C++ библиотеку при старте класса
            try {
                System.loadLibrary("native-lib")
            } catch (e: Throwable) {
                initError = e
            }
        }
    }

    override fun createSession() : ServiceSessionManager.Session {
        initError?.let {
            throw it
        }
        return Session(this);
    }
}
