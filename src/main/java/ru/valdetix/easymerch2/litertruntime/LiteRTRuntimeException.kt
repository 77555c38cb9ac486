/*
 * Exception subclass that carries a message string and no cause.
 */
package ru.valdetix.easymerch2.litertruntime

class LiteRTRuntimeException(message: String) : Exception(message)
