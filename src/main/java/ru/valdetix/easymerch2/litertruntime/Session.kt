/*
 * Serves a service session by running a LiteRT model for the "run" and "getInfo" actions and
 * returning JSON replies. execute stores the request options before dispatching. The lazily
 * created model is therefore built from the first request's options and reused afterwards, with
 * each later request only reassigning its options. close releases the model only if one was built.
 */
package ru.valdetix.easymerch2.litertruntime

import org.json.JSONArray
import org.json.JSONObject
import ru.valdetix.easymerch2.servicesessionmanager.ServiceSessionError
import ru.valdetix.easymerch2.servicesessionmanager.ServiceSessionManager

internal class Session(
    service: LiteRTService
): ServiceSessionManager.Session(service) {
    lateinit var options: JSONObject

    /**
     * The options must be stored before dispatch, because the model getter reads them when it
     * first creates the model.
     */
    override suspend fun execute(action: String, options: JSONObject): JSONObject {
        this.options = options
        when (action) {
            "run" ->
                return run(options)

            "getInfo" ->
                return getInfo(options)
        }
        throw ServiceSessionError("unknown action")
    }

    override fun close() {
        _model?.close()
    }

    private var _model: LiteRTModel? = null
    /**
     * Creates the model on first access from the stored options; every later access returns the
     * same instance.
     */
    val model: LiteRTModel
        get() {
            var model = _model
            if (model == null) {
                model = LiteRTModel(options)
            }
            _model = model
            return model
        }

    private fun run(options: JSONObject): JSONObject {
        val res = JSONObject()
        val debugger = Debugger(options.optBoolean("showDebug"))
        debugger("start")

        model.options = options
        debugger("init_model")

        res.put("inputsInfo", model.inputs.infoJSON())

        model.run(debugger)

        // Each output's result is copied into the reply and then cleared, so results do not carry
        // over into the next run.
        res.put("outputs",
            JSONArray(model.outputs.map {
                it.infoJSON().also { json ->
                    json.put("result", it.resultJSON())
                    it.clear()
                }
            }.toList())
        )

        if (options.optBoolean("getDebug")) {
            res.put("debug", debugger.json)
        }

        return res
    }

    private fun getInfo(options: JSONObject): JSONObject {
        val res = JSONObject()
        model.options = options
        res.put("inputsInfo", model.inputs.infoJSON())
        res.put("outputs", model.outputs.infoJSON())
        res.put("availableAccelerators", JSONArray(model.availableAccelerators.map { it.name }))

        return res
    }
}
