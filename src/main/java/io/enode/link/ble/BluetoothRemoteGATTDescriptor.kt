/*
 * Serialises writes to one GATT descriptor. writeValue appends a job to a per-instance queue, and
 * checkQueue starts the next job only when none is running. Each job runs on a handler thread
 * shared by all descriptors: it calls setValue, then gatt.writeDescriptor. A failing step is
 * retried after 100 ms by requeueing a copy with that step's attempt count lowered. The caller's
 * callback fires once, with null on success or with the final exception.
 */
package io.enode.link.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.os.Handler
import android.os.HandlerThread

import io.enode.link.ble.queue.WriteDescriptorJob
import io.enode.link.util.DataHelper
import io.enode.link.util.EnodeLog

import java.util.concurrent.ConcurrentLinkedQueue

internal class BluetoothRemoteGATTDescriptor(
    private val gatt: BluetoothGatt,
    private val descriptor: BluetoothGattDescriptor
) : IBluetoothRemoteGATTDescriptor {

    companion object {
        private const val LOG_PREFIX = "[BluetoothRemoteGATTDescriptor] "

        /**
         * Starting value for both per-job counters. A job whose setValue keeps failing is tried 11
         * times (10, 9 … 0 remaining) before its callback gets the error.
         */
        private const val MAX_ATTEMPTS = 10

        // One handler thread shared by all descriptors
        private val handler: Handler by lazy {
            // Created and started on first use and never quit in this class. Tasks posted by every
            // descriptor run one after another on this thread.
            val handlerThread = HandlerThread("${BluetoothRemoteGATTDescriptor::class.java.name}_Thread")
            handlerThread.start()
            Handler(handlerThread.looper)
        }
    }

    /**
     * Pending jobs in arrival order. Retries are appended at the back, so later writes may run
     * before a retry.
     */
    private val queue: ConcurrentLinkedQueue<WriteDescriptorJob> = ConcurrentLinkedQueue()

    /**
     * Written on the handler thread and read on caller threads. It is true from job start until
     * that job's outcome is decided.
     */
    @Volatile
    private var jobInProgress: Boolean = false

    override fun readValue(): ByteArray {
        // Returns the locally cached value, or an empty array when none is cached. No remote read
        // is made.
        return descriptor.value ?: byteArrayOf()
    }

    @SuppressLint("MissingPermission")
    override fun writeValue(data: ByteArray, callback: (Exception?) -> Unit) {
        // Both counters start full, so each step has its own retry budget.
        queue.add(WriteDescriptorJob(
            callback,
            data,
            MAX_ATTEMPTS,
            MAX_ATTEMPTS
        ))
        checkQueue()
    }

    @Synchronized
    private fun checkQueue() {
        // A running job posts checkQueue itself when it ends, so skipping here does not strand
        // queued jobs.
        if (jobInProgress) {
            EnodeLog.i("$LOG_PREFIX Skipping queue check because a job is currently in progress")
            return
        }

        val job = queue.poll() ?: run {
            jobInProgress = false
            return
        }

        processQueueJob(job)
    }

    @SuppressLint("MissingPermission")
    private fun processQueueJob(job: WriteDescriptorJob) {
        // The flag is set under the same lock checkQueue holds, so two callers cannot both start a
        // job.
        synchronized(this) {
            jobInProgress = true

            // The write itself runs on the descriptors' shared handler thread
            handler.post {
                if (!descriptor.setValue(job.data)) {
                    jobInProgress = false
                    val ex = Exception("Descriptor.setValue() failed")
                    EnodeLog.e("$LOG_PREFIX Failed to set value on descriptor", ex)
                    // A retry is scheduled, so the callback and the next queue check are left to
                    // the delayed task.
                    if (recycleJob(job)) {
                        return@post
                    }
                    job.callback(ex)
                    handler.post { checkQueue() }
                    return@post
                }

                try {
                    if (!gatt.writeDescriptor(descriptor)) {
                        jobInProgress = false
                        val ex = Exception("gatt.writeDescriptor() failed")
                        EnodeLog.e("$LOG_PREFIX Failed to write data to descriptor", ex)
                        // Unlike a setValue failure, the queue is checked right away here, so
                        // other pending writes can run during the 100 ms wait.
                        if (!recycleJob(job, write = true)) {
                            job.callback(ex)
                        }
                        handler.post {
                            checkQueue()
                        }
                        return@post
                    }

                    EnodeLog.i("$LOG_PREFIX Writing to descriptor ${descriptor.uuid} on characteristic ${descriptor.characteristic.uuid}: ${DataHelper.bytesToHex(job.data)}")
                    // Success is reported as soon as writeDescriptor accepts the request, not when
                    // the remote side confirms it.
                    jobInProgress = false
                    job.callback(null)
                    handler.post { checkQueue() }
                } catch (e: Exception) {
                    // Exceptions are passed straight to the callback without retry.
                    jobInProgress = false
                    EnodeLog.e("$LOG_PREFIX Exception occurred while write data to descriptor", e)
                    job.callback(e)
                    handler.post { checkQueue() }
                }
            }
        }
    }

    private fun recycleJob(job: WriteDescriptorJob, write: Boolean = false): Boolean {
        // The copy resets the other counter to MAX_ATTEMPTS. For example, valueAttempts 3 requeues
        // as 2, with writeAttempts back to 10.
        if (!write && job.valueAttempts > 0) {
            handler.postDelayed({
                queue.add(WriteDescriptorJob(
                    job.callback,
                    job.data,
                    job.valueAttempts - 1,
                    MAX_ATTEMPTS
                ))
                checkQueue()
            }, 100)
            return true
        }

        if (write && job.writeAttempts > 0) {
            handler.postDelayed({
                queue.add(WriteDescriptorJob(
                    job.callback,
                    job.data,
                    MAX_ATTEMPTS,
                    job.writeAttempts - 1
                ))
                checkQueue()
            }, 100)
            return true
        }
        // The failing step has no budget left, so the caller delivers the exception.
        return false
    }
}
