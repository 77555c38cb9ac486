/*
 * Plain exception carrying only a message, declared as a possible failure of session execution.
 */
package ru.valdetix.easymerch2.servicesessionmanager

class ServiceSessionError(message: String): Exception(message)
