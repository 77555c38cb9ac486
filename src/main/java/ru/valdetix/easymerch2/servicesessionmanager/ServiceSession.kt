/*
 * Runs JSON requests against an Android Service through raw Binder transactions, one numbered
 * session at a time. A session binds on demand and sends a create transaction with its id. It then
 * streams the options JSON in chunks and sends a run transaction that carries a ResultReceiver.
 * The service answers with a file descriptor whose text is parsed as JSON, which resumes the
 * suspended caller. The session registry and idle timeouts are changed on one single-thread
 * dispatcher, and a separate keep-alive binding can hold the service for a minimum lifetime.
 */
package ru.valdetix.easymerch2.servicesessionmanager

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.ResultReceiver
import android.util.Log
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.valdetix.easymerch2.servicesessionmanager.ServiceSessionManager.Service

class ServiceSession private constructor(
  private val serviceClass: Class<out Service>,
  private val ctx: Context,
  private val timeout: Long
) {

  /**
   * Taken from the companion counter by pre-increment, so the first id is 1. The private
   * constructor is only reached through createSession on the state dispatcher, so the increment is
   * serialized.
   */
  val id: Int = ++sessionsSeq

  init {
    // Registering during construction makes the session visible to getSession at once; close
    // removes it again.
    sessionsMap[id] = this
  }

  /**
   * Acts as both the bind callback and the death recipient, and holds the binder that later
   * transactions reuse.
   */
  private val connection = object : ServiceConnection, IBinder.DeathRecipient {
    // Set while connect is suspended. Every resume goes through getAndSet(null), so the
    // continuation is resumed at most once, whichever callback comes first.
    val connectionContinuation = AtomicReference<Continuation<IBinder>?>(null)
    var mBinder: IBinder? = null
    // Makes the cleanup path of close run once; nothing here resets it.
    val closed = AtomicReference(false)

    @SuppressLint("SafeParcelWriter")
    suspend fun connect(): IBinder {
      val binder = mBinder
      // A live binder is reused, so repeated runs do not rebind.
      if (binder?.isBinderAlive == true) return binder
      mBinder = null
      // Suspends until onServiceConnected resumes with the binder or connectionError resumes with
      // an exception.
      return suspendCoroutine { cont ->
        connectionContinuation.set(cont)
        try {
          val success = ctx.bindService(
            Intent(ctx, serviceClass),
            this,
            Context.BIND_AUTO_CREATE or Context.BIND_NOT_FOREGROUND or Context.BIND_ALLOW_OOM_MANAGEMENT
          )
          // A refused bind fails the waiting connect and unbinds through the cleanup path.
          if (!success) connectionError("connection_failed", true)
        } catch (e: SecurityException) {
          connectionError("security_exception: " + (e.message ?: e.toString()), true);
        }
      }.also {
        // After the binder arrives, death is watched so that a dying service fails the in-flight
        // run instead of leaving it hanging.
        connectionContinuation.set(null)
        it.linkToDeath(this, 0)
        // Covers a binder that died before the death link was made.
        if (!it.isBinderAlive) binderDied()
      }
    }

    // Fails a pending connect if there is one, then closes with or without cleanup.
    private fun connectionError(errorName: String, needCleanup: Boolean = false) {
      connectionContinuation.getAndSet(null)?.resumeWithException(ServiceSessionError(errorName))
      close(needCleanup)
    }

    // On a reconnect after a disconnect no continuation is waiting, so only the stored binder is
    // refreshed.
    override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
      connectionContinuation.getAndSet(null)?.resume(binder)
      mBinder = binder
    }

    override fun onNullBinding(name: ComponentName?) {
      connectionError("no_binder")
    }

    // Passes no cleanup flag, so the binding is kept and only the running call is failed.
    override fun onServiceDisconnected(name: ComponentName?) {
      connectionError("service_disconnected")
    }

    override fun onBindingDied(name: ComponentName?) {
      super.onBindingDied(name)
      connectionError("binding_died", true)
    }

    override fun binderDied() {
      close(false)
    }

    // With cleanup, it sends ACTION_CLEANUP with the session id, ignores transaction errors and
    // unbinds, once per session. Without cleanup, it only fails the run in progress. Both paths
    // clear the binder so the next connect binds again, except the early return of a repeated
    // cleanup.
    fun close(needCleanup: Boolean) {
      if (needCleanup) {
        if (closed.getAndSet(true)) return
        val binder = mBinder
        if (binder != null) {
          try {
            // close session message
            serviceMessage(binder, ServiceSessionManager.ACTION_CLEANUP) { p -> p.writeInt(id) }
          } catch (_: DeadObjectException) {
          } catch (e: Exception) {
            (e.message
              ?: "Unknown error when trying to cleanup").let { Log.e("ServiceSession", it) }
          }
        }
        // The binding stays until unbound, even after the service died or gave no binder.
        try {
          ctx.unbindService(this)
        } catch (_: IllegalArgumentException) { /* never bound */ }
      } else {
        // runContinuation belongs to the outer session and is non-null only while a run
        // transaction has been accepted.
        runContinuation?.getAndSet(null)?.resumeWithException(ServiceSessionError("unexpected_death"))
      }
      mBinder = null
    }
  }

  /**
   * Pending idle-close task; it is read and replaced only on the state dispatcher.
   */
  private var timeoutTask: TimerTask? = null

  /**
   * A timeout of 0 closes the session right after each run. Otherwise close is scheduled; for
   * example, with 30000 the session closes 30 s after the run ends unless it is used again.
   */
  private suspend fun startTimeout() {
    withContext(sessionsStateContext) {
      if (timeout == 0L) {
        close()
      } else {
        val timerTask = object : TimerTask() {
          override fun run() {
            // The Timer thread hops back to the state dispatcher so that close runs serialized
            // with the other registry changes.
            CoroutineScope(sessionsStateContext).launch {
              close()
            }
          }
        }
        timer.schedule(timerTask, timeout)
        timeoutTask = timerTask
      }
    }
  }

  /**
   * Called before each run and by getSession, so a session in use cannot expire.
   */
  private suspend fun cancelTimeout() {
    withContext(sessionsStateContext) {
      timeoutTask?.cancel()
      timeoutTask = null
    }
  }

  /**
   * Removal comes first so no lookup can hand out a closing session. The nested withContext calls
   * share the same dispatcher and run without redispatch.
   */
  suspend fun close() {
    withContext(sessionsStateContext) {
      sessionsMap.remove(id)
      cancelTimeout()
      connection.close(true)
    }
  }

  /**
   * The transaction code is action + FIRST_CALL_TRANSACTION, with no reply parcel and flags 0. The
   * Boolean that transact returns is passed on.
   */
  private fun serviceMessage(binder: IBinder, action: Int, block: ((Parcel) -> Unit)? = null): Boolean {
    val parcel = Parcel.obtain()
    block?.invoke(parcel)
    val result = binder.transact(action + IBinder.FIRST_CALL_TRANSACTION, parcel, null, 0)
    parcel.recycle()
    return result
  }

  /**
   * Holds the same reference the Receiver resumes through, so a binder death and a result cannot
   * both resume the caller.
   */
  private var runContinuation: AtomicReference<Continuation<JSONObject>>? = null

  /**
   * Written into the run parcel so the service can call back. Callbacks arrive on the main looper,
   * and both outcomes go through getAndSet(null), so only the first one counts.
   */
  @SuppressLint("SafeParcelWriter")
  inner class Receiver(private val cont: AtomicReference<Continuation<JSONObject>>) : ResultReceiver(Handler(Looper.getMainLooper())) {

    private fun error(error: String) {
      runContinuation = null
      cont.getAndSet(null)?.resumeWithException((ServiceSessionError(error)))
    }

    private fun success(result: JSONObject) {
      runContinuation = null
      cont.getAndSet(null)?.resume(result)
    }

    /**
     * A valid reply has code RESULT_RESULT and a ParcelFileDescriptor under "fd". The stream is
     * read to EOF on a new thread so the main looper is not blocked.
     */
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
      if (resultData == null) return error("empty_result")
      if (resultCode != ServiceSessionManager.RESULT_RESULT) return error("invalid_result")
      val fd = resultData.getParcelable<ParcelFileDescriptor>("fd") ?: return error("invalid_result")
      Thread {
        val text = try {
          ParcelFileDescriptor.AutoCloseInputStream(fd).use {
            it.readBytes().toString(Charsets.UTF_8)
          }
        } catch (_: Throwable) {
          return@Thread error("read_result_error")
        }

        val json: JSONObject = try {
          JSONObject(text)
        } catch (_: Throwable) {
          return@Thread error("parse_result_error")
        }

        // A reply JSON with an "error" key fails the call with that text; for example,
        // {"error":"x"} throws ServiceSessionError("x").
        if (json.has("error")) return@Thread error(json.getString("error"))

        success(json)
      }.start()
    }

  }

  /**
   * The idle timer is stopped for the call and restarted in finally, so the timeout counts from
   * the end of every run, failed ones included.
   */
  suspend fun run(action: String, optionsJSON: JSONObject): JSONObject {
    cancelTimeout()
    return try {
      getResult(action, optionsJSON)
    } finally {
      startTimeout()
    }
  }

  @SuppressLint("SafeParcelWriter")
  private suspend fun getResult(action: String, optionsJSON: JSONObject): JSONObject {
    // Connects, possibly rebinding, and announces the session id on every run before sending data.
    val binder = connection.connect()
    // create session message
    val success = serviceMessage(binder, ServiceSessionManager.ACTION_CREATE_SESSION) { p -> p.writeInt(id) }

    if (!success) throw ServiceSessionError("unable_to_create_session")

    return suspendCoroutine { cont ->
      val contRef = AtomicReference(cont)
      val receiver = Receiver(contRef)

      try {
        val jsonStr = optionsJSON.toString()

        // Each part carries the id, the text, its start, its end and the total length so the
        // service can reassemble the text. For example, 120000 chars are sent as [0,50000),
        // [50000,100000) and [100000,120000). JSONObject.toString() gives at least "{}", so at
        // least one part is sent.
        val blockSize = 50000
        var offset = 0
        while (offset < jsonStr.length) {
          val chunkStart = offset
          val nextOffset = minOf(offset + blockSize, jsonStr.length)
          val jsonStrPart = jsonStr.substring(chunkStart, nextOffset)

          // options block message
          if (!serviceMessage(binder, ServiceSessionManager.ACTION_MESSAGE_PART) { p ->
              p.writeInt(id)
              p.writeString(jsonStrPart)
              p.writeInt(chunkStart)
              p.writeInt(nextOffset)
              p.writeInt(jsonStr.length)
            }) throw ServiceSessionError("service_transaction_message_error")
          offset = nextOffset
        }

        // run message
        val transactionSuccess = serviceMessage(binder, ServiceSessionManager.ACTION_RUN) { p ->
          p.writeInt(id)
          p.writeString(action)
          receiver.writeToParcel(p, 0)
        }
        if (!transactionSuccess) throw ServiceSessionError("service_transaction_run_error")

        // Set only after the run transaction is accepted, so a binder death can fail only a call
        // that the service actually holds.
        runContinuation = contRef
      } catch (_: DeadObjectException) {
        // A dead service process surfaces as process_terminated. Other exceptions, including the
        // ServiceSessionError thrown above, keep their message.
        cont.resumeWithException(ServiceSessionError("process_terminated"))
      } catch (e: Exception) {
        cont.resumeWithException(ServiceSessionError(e.message ?: e.toString()))
      }
    }.also {
      // Cleared once the call has resumed, so a later death finds nothing to fail.
      runContinuation = null
    }
  }

  companion object {
    /**
     * One keep-alive per service class; its binding is separate from the session bindings.
     */
    private val keepAlives = HashMap<Class<out Service>, ServiceKeepAlive>()

    private class ServiceKeepAlive(
      private val serviceClass: Class<out Service>,
      private val ctx: Context
    ) {
      private var bound = false
      private var timeoutTask: TimerTask? = null
      private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) { /* not interested */ }
        override fun onServiceDisconnected(name: ComponentName?) { /* not interested */ }
      }

      // Each touch restarts the release timer and binds only once. For example, with 60000,
      // touches at 0 s and 40 s release the binding at 100 s.
      fun touch(minLifeTime: Long) {
        // cancel release timer
        timeoutTask?.cancel()
        timeoutTask = null
        // bind if needed
        if (!bound) {
          bound = ctx.bindService(
            Intent(ctx, serviceClass),
            connection,
            Context.BIND_AUTO_CREATE or Context.BIND_NOT_FOREGROUND or Context.BIND_ALLOW_OOM_MANAGEMENT
          )
        }
        // if bound - plan release after minLifeTime
        if (bound) {
          val task = object : TimerTask() {
            override fun run() {
              release()
            }
          }
          timer.schedule(task, minLifeTime)
          this.timeoutTask = task
        }
      }

      // Can run on the Timer thread when the release task fires, as well as from clearAll.
      fun release() {
        timeoutTask?.cancel()
        timeoutTask = null
        if (bound) {
          bound = false
          try {
            ctx.unbindService(connection)
          } catch (_: Exception) { /* If service already unbound */ }
        }
      }
    }

    /**
     * A value of 0 or less disables the keep-alive. The application context keeps the binding from
     * depending on the caller's lifecycle.
     */
    private fun touchKeepAlive(serviceClass: Class<out Service>, ctx: Context, minLifeTime: Long) {
      if (minLifeTime <= 0) return
      val keepAlive = keepAlives.getOrPut(serviceClass) {
        ServiceKeepAlive(serviceClass, ctx.applicationContext)
      }
      keepAlive.touch(minLifeTime)
    }


    private var sessionsSeq = 0
    private val sessionsMap = HashMap<Int, ServiceSession>()
    /**
     * A single thread serializes access to sessionsSeq, sessionsMap and each session's timeout
     * task.
     */
    private val sessionsStateContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Shared by session timeouts and keep-alive releases.
     */
    private val timer = Timer()

    /**
     * Stopping the timer on lookup keeps the session from expiring between lookup and run.
     */
    suspend fun getSession(sessionId: Int): ServiceSession? =
      withContext(sessionsStateContext) {
        sessionsMap[sessionId]?.also { it.cancelTimeout() }
      }

    suspend fun getOrCreateSession(
      sessionId: Int,
      serviceClass: Class<out Service>,
      ctx: Context,
      timeout: Long = 0,
      serviceMinLiveTime: Long = 0L
    ): ServiceSession =
      withContext(sessionsStateContext) {
        touchKeepAlive(serviceClass, ctx, serviceMinLiveTime)
        // An unknown or expired id yields a new session with a fresh id, which the caller must
        // read to reuse it.
        getSession(sessionId) ?: createSession(serviceClass, ctx, timeout)
      }

    /**
     * A missing sessionId of -1 never matches, because ids start at 1; the missing time options
     * default to 0.
     */
    suspend fun getOrCreateSession(
      options: JSONObject,
      serviceClass: Class<out Service>,
      ctx: Context
    ): ServiceSession =
      getOrCreateSession(
        options.optInt("sessionId", -1),
        serviceClass,
        ctx,
        options.optLong("sessionExpirationTime", 0),
        options.optLong("serviceMinLiveTime", 0)
      )

    /**
     * A null serviceClass means every class. The sessions are copied to a list first, because
     * close removes them from sessionsMap during the loop.
     */
    suspend fun clearAll(serviceClass: Class<out Service>?) {
      withContext(sessionsStateContext) {
        val toClose = if (serviceClass != null) sessionsMap.values.filter {
          it.serviceClass == serviceClass
        } else {
          sessionsMap.values.toList()
        }

        for (state in toClose) state.close()

        if (serviceClass != null) {
          keepAlives.remove(serviceClass)?.release()
        } else {
          keepAlives.values.forEach { it.release() }
          keepAlives.clear()
        }
      }
    }

    /**
     * Builds the session on the state dispatcher, which is where its id increment and map
     * registration happen.
     */
    suspend fun createSession(serviceClass: Class<out Service>, ctx: Context, timeout: Long = 0): ServiceSession =
      withContext(sessionsStateContext) { ServiceSession(serviceClass, ctx, timeout) }
  }
}
