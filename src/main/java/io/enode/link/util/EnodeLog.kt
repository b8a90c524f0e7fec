/*
 * Queues info and error messages and sends them as one JSON POST to the base URL's /link/logs
 * path, on a dedicated handler thread. Each log call restarts a five-second timer, and
 * flushImmediate skips the wait. initialize supplies the URL, the Basic authorization value and
 * the context; until a URL is set, nothing is sent and messages stay queued. Changed or never-sent
 * device info goes out as an extra leading message until a shipment succeeds.
 */
package io.enode.link.util

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import io.enode.link.model.DeviceInfo
import io.enode.link.model.LogRequest
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import javax.net.ssl.HttpsURLConnection

/**
 * Internal logging utility. Queues log messages and ships them in batches
 * to the Enode API on a background thread.
 */
object EnodeLog {

    private const val LOG_PREFIX = "[EnodeLog]"

    /**
     * The thread is created and started on first use, and flushes are posted to its looper, so
     * uploads run one at a time off the logging caller's thread.
     */
    private val handler: Handler by lazy {
        val handlerThread = HandlerThread(javaClass.name + "_Thread")
        handlerThread.start()
        Handler(handlerThread.looper)
    }

    private const val PREFS_NAME = "enode_log_prefs"
    private const val KEY_LAST_SENT_DEVICE_INFO = "last_sent_device_info"
    private var appContext: Context? = null
    private var pendingDeviceInfo: DeviceInfo? = null
    private var shouldSendDeviceInfo: Boolean = false

    private var baseUrl: String? = null
    private var linkState: String? = null
    private var isInitialized = false

    /**
     * URL and state are replaced on every call, but the context is captured and device info
     * compared only on the first call.
     */
    @Synchronized
    fun initialize(context: Context, baseUrl: String, state: String) {
        this.baseUrl = baseUrl
        this.linkState = state
        if (!isInitialized) {
            isInitialized = true
            this.appContext = context.applicationContext
            checkDeviceInfoChanged()
        }
    }

    fun i(message: String) {
        queue.add(LogRequest.LogMessage(message, LogRequest.LogMessage.Level.INFO, System.currentTimeMillis()))
        debouncedFlush()
    }

    /**
     * The stack trace is flattened to a string so it serializes as plain JSON; a null throwable
     * leaves it null.
     */
    fun e(message: String, throwable: Throwable? = null) {
        queue.add(
            LogRequest.LogMessage(
                message,
                LogRequest.LogMessage.Level.ERROR,
                System.currentTimeMillis(),
                throwable?.stackTraceToString(),
            )
        )
        debouncedFlush()
    }

    /**
     * Log queue thread safety
     */
    private val queue: ConcurrentLinkedQueue<LogRequest.LogMessage> = ConcurrentLinkedQueue()

    private fun flush() {
        synchronized(this) {
            if (queue.isEmpty() && !shouldSendDeviceInfo) {
                // nothing to flush
                return
            }

            handler.removeCallbacksAndMessages(null)

            val deviceInfoToSend = if (shouldSendDeviceInfo) pendingDeviceInfo else null

            // Snapshot of the queue; messages logged during the upload are not in it and stay
            // queued for the next flush.
            val queueCopy = queue.toList()
            val allMessages: MutableList<LogRequest.LogMessage> = if (deviceInfoToSend != null) {
                // Backdating by one millisecond puts the device-info entry just before the
                // earliest message: an earliest timestamp of 1000 gives 999. With no messages, it
                // uses the current time minus one.
                val minTimestamp = queueCopy.minOfOrNull { it.timestampMs } ?: System.currentTimeMillis()
                val virtualLog = LogRequest.LogMessage(
                    msg = "",
                    level = LogRequest.LogMessage.Level.INFO,
                    timestampMs = minTimestamp - 1,
                    stackTrace = null,
                    deviceInfo = deviceInfoToSend
                )
                mutableListOf(virtualLog).apply { addAll(queueCopy) }
            } else {
                queueCopy.toMutableList()
            }

            val logRequest = LogRequest("1.0.7", allMessages)
            val requestAsJson = Json.encodeToString(logRequest)
            // Kotlin encodes the string as UTF-8, and this byte count is used for both
            // Content-Length and the fixed streaming length.
            val requestBytes = requestAsJson.toByteArray()

            if (baseUrl != null) {
                try {
                    val url = URL(baseUrl + "/link/logs")
                    val conn = url.openConnection() as HttpsURLConnection
                    conn.requestMethod = "POST"
                    conn.connectTimeout = 10000
                    conn.readTimeout = 10000
                    conn.setRequestProperty("charset", "utf-8")
                    conn.setRequestProperty("Content-Length", requestBytes.size.toString())
                    conn.setRequestProperty("Content-Type", "application/json")
                    if (linkState != null) {
                        conn.setRequestProperty("Authorization", "Basic $linkState")
                    }
                    conn.setFixedLengthStreamingMode(requestBytes.size)
                    conn.doOutput = true

                    val os = DataOutputStream(conn.outputStream)
                    os.write(requestBytes)
                    os.flush()

                    when (conn.responseCode) {
                        HttpURLConnection.HTTP_NO_CONTENT -> {
                            // Removes exactly the snapshot's count from the head; only flush
                            // polls, under the lock, so newer messages survive.
                            repeat(queueCopy.size) {
                                queue.poll()
                            }
                            if (deviceInfoToSend != null) {
                                // The stored JSON becomes the baseline for later comparisons, so
                                // the same device info is not sent again.
                                markDeviceInfoSent(deviceInfoToSend)
                                shouldSendDeviceInfo = false
                                pendingDeviceInfo = null
                            }
                        }
                        HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        }
                        else -> {
                            // Kept out of the queue, so a failing shipment neither grows the next
                            // one nor schedules another
                            Log.e(
                                "LinkKit",
                                "$LOG_PREFIX Unable to flush logs, re-queueing",
                                Exception(
                                    "Enode API rejected logs shipment with ${conn.responseCode} " +
                                        "(${conn.responseMessage})",
                                )
                            )
                        }
                    }
                    conn.disconnect()
                } catch (ex: Exception) {
                    Log.e("LinkKit", "$LOG_PREFIX Log shipment connection failed", ex)
                }
            }
        }
    }

    // Not synchronized: flush holds the lock for the whole shipment, and a log call must not wait
    // for it
    private fun debouncedFlush() {
        // Every log call pushes the flush back five seconds, so steady logging postpones shipment
        // until a pause.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(
            { flush() },
            5000
        )
    }

    private fun checkDeviceInfoChanged() {
        synchronized(this) {
            try {
                val context = appContext ?: return
                val currentDeviceInfo = DeviceInfoCollector.collect(context)
                val currentDeviceInfoJson = Json.encodeToString(currentDeviceInfo)
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val lastSentJson = prefs.getString(KEY_LAST_SENT_DEVICE_INFO, null)
                // Any field change, or no stored copy, marks the info for sending; matching
                // strings leave the flags untouched.
                if (lastSentJson == null || lastSentJson != currentDeviceInfoJson) {
                    pendingDeviceInfo = currentDeviceInfo
                    shouldSendDeviceInfo = true
                }
            } catch (e: Exception) {
                Log.e("LinkKit", "$LOG_PREFIX Failed to check device info", e)
            }
        }
    }

    private fun markDeviceInfoSent(deviceInfo: DeviceInfo) {
        val json = Json.encodeToString(deviceInfo)
        // commit writes synchronously on the handler thread; without a context nothing is stored.
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putString(KEY_LAST_SENT_DEVICE_INFO, json)
            ?.commit()
    }

    fun flushImmediate() {
        handler.removeCallbacksAndMessages(null)
        handler.post { flush() }
    }

}
