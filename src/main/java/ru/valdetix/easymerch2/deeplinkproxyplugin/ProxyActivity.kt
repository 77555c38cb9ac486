/*
 * Sits between an incoming deep link and MainActivity: it appends a generated proxy_uid to the
 * link, starts MainActivity with it, shows a waiting screen and holds the result for whoever
 * started this activity. The web side later reaches the live instance through the static
 * currentInstance and must quote the same uid; the JSON payload is turned into Bundle extras, set
 * as this activity's result, and the activity finishes. Cancelling from the button, from a cancel
 * intent or from onDestroy without a result takes the same path with RESULT_CANCELED.
 * isResultReturned lets only the first result through; later ones throw.
 */
package ru.valdetix.easymerch2.deeplinkproxyplugin

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.ArrayList
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import ru.valdetix.easymerch2.MainActivity
import ru.valdetix.easymerch2.R

class ProxyActivity : Activity() {

    companion object {
        private const val TAG = "ProxyActivity"

        // Константы действий
        const val ACTION_CANCEL_OPERATION = "CANCEL_OPERATION"

        // Ключи для deep link параметров
        const val DEEPLINK_PARAM_PROXY_ID = "proxy_uid"
        const val RESULT_OK = Activity.RESULT_OK;
        const val RESULT_CANCELED = Activity.RESULT_CANCELED;

        // Статический способ генерации нового proxy_uid
        @JvmStatic
        fun generateUid(): String = System.currentTimeMillis().toString() + "_" + UUID.randomUUID().toString().take(8);

        // Статическая ссылка на текущий экземпляр для обратной связи
        @Volatile
        private var currentInstance: ProxyActivity? = null

        // Вызовите это, чтобы отправить результат обратно в caller активность
        @JvmStatic
        fun sendResult(resultCode: Int, resultData: JSONObject, proxyUid: String, onSuccess: (() -> Unit)? = null) {
            // Throws when no instance is registered, so the caller hears of it. onSuccess then
            // never runs.
            (currentInstance ?: throw Exception("ProxyActivity not active")).returnResultToCaller(resultCode, resultData, proxyUid, onSuccess);
        }

        // Проверить, активен ли ProxyActivity
        fun isActive(): Boolean {
            // True from onCreate until onDestroy clears the slot, so an instance that is already
            // finishing or has answered still counts as active.
            return currentInstance != null
        }
    }

    // Состояние экземпляра
    private var isResultReturned = false;
    private var originalDeepLink: String? = null;
    /**
     * The incoming URI plus proxy_uid; it stays null when the intent has no data, and MainActivity
     * is then started without data.
     */
    private var enhancedDeepLink: String? = null;
    private var deepLinkData: String? = null;
    /**
     * Made once per instance from the millisecond clock, an underscore and the first 8 characters
     * of a random UUID, so a re-created activity gets a new uid and a result quoting the old one
     * is rejected.
     */
    private val proxyUid = generateUid();

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Регистрируем текущий экземпляр для обратной связи
        currentInstance = this

        // Сохраняем оригинальный deep link
        originalDeepLink = intent.data?.toString()

        // Must run before handleIntent, because launchMainActivity reads enhancedDeepLink.
        enhanceDeepLink();

        createUI()

        // Starts MainActivity at once unless the intent carries the cancel action, which returns
        // RESULT_CANCELED and finishes right away.
        handleIntent(intent)
        startKeepAliveTimer();
    }

    private fun enhanceDeepLink() {
        val originalUri = intent.data

        if (originalUri == null) {
            Log.e(TAG, "No deep link URI found")
            return
        }

        // buildUpon keeps the existing query and appendQueryParameter adds to it, so a link that
        // already has proxy_uid ends up with two values.
        val enhancedUri = originalUri.buildUpon()
            .appendQueryParameter(DEEPLINK_PARAM_PROXY_ID, proxyUid)
            .build()

        enhancedDeepLink = enhancedUri.toString()
    }

    private fun startKeepAliveTimer() {
        val handler = Handler(Looper.getMainLooper())
        val runnable = object : Runnable {
            override fun run() {
                // Each run only re-posts itself 5000 ms later while the activity is neither
                // finishing nor answered; once either holds, the chain stops at its next tick.
                if (!isFinishing && !isResultReturned) {
                    // Перезапускаемся каждые 5 секунд, пока ждём результат
                    handler.postDelayed(this, 5000)
                }
            }
        }
        handler.post(runnable)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        if (ACTION_CANCEL_OPERATION == intent.action) {
            // Обработка отмены операции
            cancelOperation()
        } else {
            // Базовая обработка deep link
            val data = intent.data?.toString()
            deepLinkData = data ?: ""

            launchMainActivity();
        }
    }

    private fun createUI() {
        val btnOpenApp = getString(R.string.BUTTON_OPEN_APP);
        val btnCancel = getString(R.string.BUTTON_CANCEL);
        val textWaiting = getString(R.string.WAITING_FOR_RESULT);
        val textInfo = getString(R.string.APP_PROCESS_REQUEST);

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(50, 50, 50, 50)

        val textView = TextView(this)
        textView.text = textWaiting;
        textView.textSize = 20f
        textView.setPadding(0, 0, 0, 30)

        val infoView = TextView(this)
        infoView.text = textInfo;
        infoView.textSize = 14f
        infoView.setPadding(0, 0, 0, 30)

        // Кнопка для открытия приложения
        val openAppButton = Button(this)
        openAppButton.text = btnOpenApp;
        openAppButton.setOnClickListener {
            // Replays the original intent: MainActivity is started again with the same proxy_uid,
            // or the operation is cancelled if the intent was the cancel action.
            handleIntent(intent);
        }

        // Кнопка для отмены
        val cancelButton = Button(this)
        cancelButton.text = btnCancel;
        cancelButton.setBackgroundColor(Color.parseColor("#FF4444"))
        cancelButton.setOnClickListener {
            cancelOperation()
        }

        layout.addView(textView)
        layout.addView(infoView)
        layout.addView(openAppButton)
        layout.addView(cancelButton)

        setContentView(layout)
    }

    private fun launchMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // Copies action, package, extras and flags from the incoming intent, swaps the data for
        // the enhanced link and adds from_proxy=true; FLAG_ACTIVITY_NEW_TASK is always OR-ed into
        // the copied flags.
        intent.action = getIntent().action;
        intent.data = enhancedDeepLink?.let { Uri.parse(it) }
        intent.setPackage(getIntent().`package`)
        getIntent().extras?.let { intent.putExtras(it) }
        intent.flags = getIntent().flags.or(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("from_proxy", true);

        startActivity(intent)
    }

    /**
     * jsonArrayToList
     *
     * Конвертирует JSONArray в ArrayList<Any?>
     */
    private fun jsonArrayToList(jsonArray: JSONArray): ArrayList<Any?> {
        val list = ArrayList<Any?>()

        val len = jsonArray.length()
        // String, Int, Long, Boolean and Double are kept as they are, nested objects become
        // Bundles and nested arrays lists; any other Number is cut to Long, so a Float loses its
        // fraction; JSONObject.NULL and other types throw.
        for (i in 0..<len) {
            val value = jsonArray.get(i)

            when (value) {
                is String -> {
                    list.add(value);
                }
                is Int -> {
                    list.add(value);
                }
                is Long -> {
                    list.add(value);
                }
                is Boolean -> {
                    list.add(value);
                }
                is Double -> {
                    list.add(value);
                }
                is JSONObject -> {
                    list.add(jsonToBundle(value));
                }
                is JSONArray -> {
                    list.add(jsonArrayToList(value));
                }
                is Number -> {
                    list.add(value.toLong());
                }
                else -> throw Exception("Unable to convert array element at index: $i, type: " + value.javaClass.getSimpleName())
            }
        }

        return list
    }

    /**
     * jsonToBundle
     *
     * Конвертирует JSONObject в Bundle
     */
    fun jsonToBundle(jsonObject: JSONObject): Bundle {
        val bundle = Bundle()

        // Unlike jsonArrayToList there is no fallback for other Number types, so such a value
        // throws here, as does JSONObject.NULL; arrays are stored as serializable ArrayLists.
        val iterator = jsonObject.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val value = jsonObject.get(key)

            if (value is String) {
                bundle.putString(key, value);
            } else if (value is Int) {
                bundle.putInt(key, value);
            } else if (value is Long) {
                bundle.putLong(key, value);
            } else if (value is Double) {
                bundle.putDouble(key, value);
            } else if (value is Boolean) {
                bundle.putBoolean(key, value);
            } else if (value is JSONObject) {
                bundle.putBundle(key, jsonToBundle(value));
            } else if (value is JSONArray) {
                bundle.putSerializable(key, jsonArrayToList(value));
            } else {
                throw Exception("Unable to convert type for key: $key, type: " + value.javaClass.getSimpleName())
            }
        }

        return bundle
    }

    /**
     * Возвращает результат в исходную активность и закрывает себя
     */
    fun returnResultToCaller(resultCode: Int, resultData: JSONObject, resultProxyUid: String, onSuccess: (() -> Unit)? = null) {
        // Rejects a result whose uid differs from this instance's, for example one meant for an
        // earlier ProxyActivity or one sent without proxy_uid.
        if (proxyUid != resultProxyUid) {
            throw Exception("Get wrong proxy uid, current = $proxyUid, get = $resultProxyUid")
        }

        if (isResultReturned) {
            throw Exception("Result already returned, ignoring");
        }

        // Set before conversion, so if jsonToBundle throws, no result is set and every later
        // attempt, cancel included, is refused.
        isResultReturned = true;

        val bundle = jsonToBundle(resultData);
        val resultIntent = Intent()
        resultIntent.putExtras(bundle)

        setResult(resultCode, resultIntent);

        // onSuccess runs after setResult but before finish, so the JavaScript callback fires while
        // the activity is still open.
        onSuccess?.let {
            it();
        }

        finish()
    }

    /**
     * Отмена операции
     */
    fun cancelOperation() {
        // Does nothing once answered, so calling it from the button, the cancel intent and
        // onDestroy sends at most one result.
        if (!isResultReturned) {
            val resultData = JSONObject()
            resultData.put("reason", "user_cancelled")

            // Passes its own uid, so the uid check in returnResultToCaller always passes here.
            returnResultToCaller(RESULT_CANCELED, resultData, proxyUid)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // Если activity уничтожается без результата, отправляем отмену
        cancelOperation()

        super.onDestroy()
        // Clears the static slot only if it still points here, so a newer ProxyActivity registered
        // meanwhile keeps its place.
        if (currentInstance === this) {
            currentInstance = null
        }
    }
}
