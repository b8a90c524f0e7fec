/*
 * Wraps one Android GATT characteristic so callers can write to it, read its cached value, look up
 * its descriptors and turn notifications or indications on and off. Writes go through a FIFO queue
 * and run one at a time on a handler thread shared by all characteristics, guarded by the
 * jobInProgress flag. A job whose setValue or writeCharacteristic call fails is re-queued after
 * 100 ms until its attempt count reaches zero. Descriptor wrappers are built once and cached. The
 * class is also a BluetoothGattCallback: its onCharacteristicWrite reports the remote result to
 * the running job's callback and posts a queue check that starts the next pending write.
 */
package io.enode.link.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Handler
import android.os.HandlerThread
import io.enode.link.ble.queue.WriteCharacteristicJob
import io.enode.link.util.DataHelper
import io.enode.link.util.EnodeLog
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

@SuppressLint("MissingPermission")
class BluetoothRemoteGATTCharacteristic(private val gatt: BluetoothGatt, private val characteristic: BluetoothGattCharacteristic) : BluetoothGattCallback(), IBluetoothRemoteGATTCharacteristic {
    /**
     * Holds pending writes in arrival order; new and retried jobs are both appended at the tail.
     */
    private val queue: ConcurrentLinkedQueue<WriteCharacteristicJob> = ConcurrentLinkedQueue<WriteCharacteristicJob>()
    /**
     * Set true when a job is handed to the handler and cleared on every outcome of that job, so
     * checkQueue starts at most one job at a time.
     */
    @Volatile
    private var jobInProgress = false;

    /**
     * The job whose write the remote side has not answered yet.
     */
    private var pendingJob: WriteCharacteristicJob? = null

    /**
     * Null until getDescriptorMap first builds it, then reused for every later lookup.
     */
    private var descriptorMap: HashMap<UUID, IBluetoothRemoteGATTDescriptor>? = null

    override fun getDescriptor(descriptorUUID: UUID): IBluetoothRemoteGATTDescriptor? {
        return getDescriptorMap()[descriptorUUID]
    }

    /**
     * Returns at most one element: the descriptor for that UUID, or an empty list when the
     * characteristic has none with that UUID.
     */
    override fun getDescriptors(descriptorUUID: UUID): List<IBluetoothRemoteGATTDescriptor> {
        return listOf(getDescriptor(descriptorUUID)).filterNotNull()
    }

    /**
     * Returns the characteristic's stored value, which processQueueJob also sets through setValue,
     * so it can hold the last data queued for writing; empty before any value was read or set.
     */
    override fun readValue(): ByteArray {
        return characteristic.value ?: byteArrayOf()
    }

    /**
     * Each new job starts with 10 setValue attempts and 10 writeCharacteristic attempts.
     */
    override fun writeValueWithResponse(value: ByteArray, callback: (Exception?) -> Unit) {
        queue.add(WriteCharacteristicJob(callback, value, MAX_ATTEMPTS, MAX_ATTEMPTS))
        checkQueue()
    }

    /**
     * Uses the same queued path as writeValueWithResponse, forwarding its result to the caller's
     * callback.
     */
    override fun writeValueWithoutResponse(value: ByteArray, callback: (Exception?) -> Unit) {
        this.writeValueWithResponse(value, callback)
    }

    override fun startNotifications(callback: (Exception?) -> Unit) {
        // Masks the property bits, so a characteristic can report notify, indicate, both or
        // neither.
        val notifySupport = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0;
        val indicateSupport = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0;

        if (!notifySupport && !indicateSupport) {
            val exception = Exception("Characteristic does not support Indicate or Notify")
            EnodeLog.e("$LOG_PREFIX Notifications are not supported on characteristic ${characteristic.uuid}")
            callback(exception)
            return
        }

        // Runs on the handler thread, so it is ordered with queued writes; the caller's callback
        // is invoked from that thread or from the descriptor write's callback.
        handler.post {
            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                val exception = Exception("gatt.setCharacteristicNotification() failed")
                EnodeLog.e("$LOG_PREFIX Failed to enable notifications on characteristic ${characteristic.uuid}", exception)
                callback(exception)
                return@post
            }

            // When only indicate is supported, writes the indication value to the client
            // configuration descriptor; a missing descriptor ends the whole posted block.
            synchronized(this) {
                if (indicateSupport && !notifySupport) {
                    val descriptor = this.getDescriptorMap()[UUID_DESCRIPTOR_CLIENT_CONFIG]

                    if (descriptor == null) {
                        val exception = Exception("Descriptor not found")
                        EnodeLog.e("$LOG_PREFIX Characteristic ${characteristic.uuid} indicated that it supports indicate but descriptor not found")
                        callback(exception)
                        return@post
                    }

                    descriptor.writeValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) {
                        if (it != null) {
                            callback(it)
                            return@writeValue
                        }

                        EnodeLog.i("$LOG_PREFIX Indicate enabled successfully")
                        callback(null)
                    }
                }
            }

            // When notify is supported, the same descriptor is written with the notification
            // value; if both flags are set, only this write is issued, so the callback reports
            // once.
            synchronized(this) {
                if (notifySupport) {
                    val descriptor = this.getDescriptorMap()[UUID_DESCRIPTOR_CLIENT_CONFIG]

                    if (descriptor == null) {
                        val exception = Exception("Descriptor not found")
                        EnodeLog.e("$LOG_PREFIX Characteristic ${characteristic.uuid} indicated that it supports notify but descriptor not found")
                        callback(exception)
                        return@post
                    }

                    descriptor.writeValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
                        if (it != null) {
                            callback(it)
                            return@writeValue
                        }

                        EnodeLog.i("$LOG_PREFIX Notify enabled successfully")
                        callback(null)
                    }
                }
            }
        }
    }

    /**
     * Runs on the calling thread and only switches off local notification delivery; no descriptor
     * is written.
     */
    override fun stopNotifications(callback: (Exception?) -> Unit) {
        if (!gatt.setCharacteristicNotification(characteristic, false)) {
            val exception = Exception("gatt.setCharacteristicNotification() failed")
            EnodeLog.e("$LOG_PREFIX Failed to disable notifications on characteristic ${characteristic.uuid}")
            callback(exception)
            return
        }

        callback(null)
    }

    /**
     * Does nothing while a job runs; otherwise it takes the head of the queue, and an empty queue
     * leaves the flag false.
     */
    @Synchronized
    private fun checkQueue() {
        if (jobInProgress) {
            EnodeLog.i("$LOG_PREFIX Skipping queue check because a job is currently in progress")
            return
        }

        EnodeLog.i("$LOG_PREFIX Checking operations queue for pending write operations")

        val job = queue.poll()

        if (job == null) {
            jobInProgress = false
            return
        }

        this.processQueueJob(job)

    }

    /**
     * Marks the job as running before posting it, so a checkQueue call in the meantime skips
     * instead of starting a second job.
     */
    private fun processQueueJob(job: WriteCharacteristicJob) {
        synchronized(this) {
            this.jobInProgress = true

            handler.post {
                // On failure, frees the queue and asks recycleJob for a delayed retry;
                // WRITE_TIMED_OUT is reported only once no attempts are left.
                if (!characteristic.setValue(job.data)) {

                    this.jobInProgress = false

                    val exception = Exception("characteristic.setValue() failed")
                    EnodeLog.e("$LOG_PREFIX Could not set value of characteristic uuid ${characteristic.uuid} on service ${characteristic.service.uuid}", exception)

                    if (!this.recycleJob(job)) {
                        job.callback(Exception("WRITE_TIMED_OUT"))
                        this.checkQueue()
                    }

                    return@post
                }

                try {
                    if (!gatt.writeCharacteristic(characteristic)) {

                        this.jobInProgress = false

                        val exception = Exception("characteristic.writeCharacteristic() failed")
                        EnodeLog.e("$LOG_PREFIX Could not write to characteristic uuid ${characteristic.uuid} on service ${characteristic.service.uuid}", exception)

                        if (!this.recycleJob(job, write = true)) {
                            job.callback(Exception("WRITE_TIMED_OUT"))
                            this.checkQueue()
                        }

                        return@post
                    }

                    EnodeLog.i("$LOG_PREFIX Writing to characteristic ${characteristic.uuid} on service ${characteristic.service.uuid}: ${DataHelper.bytesToHex(job.data)}")

                    // The job stays in progress until the remote result arrives in
                    // onCharacteristicWrite, which reports it to the job's callback.
                    this.pendingJob = job
                } catch (exception: Exception) {
                    // An exception is reported straight to the caller and is not retried.
                    this.jobInProgress = false
                    EnodeLog.e("$LOG_PREFIX Could not write to characteristic uuid ${characteristic.uuid} on service ${characteristic.service.uuid}", exception)
                    job.callback(exception)
                    this.checkQueue()
                }
            }
        }
    }

    // Re-queues a failed job after a short delay while it still has attempts left
    private fun recycleJob(job: WriteCharacteristicJob, write: Boolean = false): Boolean {

        // Example: a fresh 10/10 job whose setValue fails is re-queued as 9/10 after 100 ms; after
        // ten such failures valueAttempts is 0, so this returns false and the caller gets
        // WRITE_TIMED_OUT.
        if (!write && job.valueAttempts > 0) {
            handler.postDelayed({
                queue.add(WriteCharacteristicJob(job.callback, job.data, job.valueAttempts - 1, MAX_ATTEMPTS))
                checkQueue()
            }, 100)
            return true
        }

        // A failed writeCharacteristic lowers only writeAttempts and resets valueAttempts to 10,
        // so the two counters run down separately.
        if (write && job.writeAttempts > 0) {
            handler.postDelayed({
                queue.add(WriteCharacteristicJob(job.callback, job.data, MAX_ATTEMPTS, job.writeAttempts - 1))
                checkQueue()
            }, 100)
            return true
        }

        return false
    }

    /**
     * Called by the GATT stack when the remote side answers a write; the status goes to the
     * callback of the job that issued it.
     */
    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        super.onCharacteristicWrite(gatt, characteristic, status)

        EnodeLog.i("[BluetoothRemoteGATTCharacteristic] Queueing async onCharacteristicWrite handler for ${characteristic.uuid}")

        handler.post {
            val job = this.pendingJob
            this.pendingJob = null
            if (job != null) this.jobInProgress = false
            if (status == BluetoothGatt.GATT_SUCCESS) {
                EnodeLog.i("$LOG_PREFIX Successfully wrote to characteristic ${characteristic.uuid}")
                job?.callback(null)
            } else {
                EnodeLog.e("$LOG_PREFIX Failed to write to characteristic ${characteristic.uuid}, status code $status")
                job?.callback(Exception("Characteristic write failed with status $status"))
            }

            // Posting this check to the handler keeps queue handling on one thread and starts the
            // next pending write after each reported write.
            this.checkQueue()
        }
    }

    /**
     * Wraps every descriptor of the characteristic by UUID; if two descriptors share a UUID, the
     * later one replaces the earlier.
     */
    private fun getDescriptorMap(): HashMap<UUID, IBluetoothRemoteGATTDescriptor> {
        if (this.descriptorMap != null) {
            return this.descriptorMap!!
        }

        EnodeLog.i("$LOG_PREFIX Mapping descriptors since cache did not exist")

        val descMap = HashMap<UUID, IBluetoothRemoteGATTDescriptor>()
        val descriptors = characteristic.descriptors

        for (descriptor in descriptors) {
            descMap[descriptor.uuid] = BluetoothRemoteGATTDescriptor(gatt, descriptor)
        }

        this.descriptorMap = descMap
        return descMap
    }

    override fun uuid(): UUID {
        return characteristic.uuid
    }

    companion object {
        private const val LOG_PREFIX = "[BluetoothRemoteGATTCharacteristic] "
        /**
         * Created lazily and shared by every characteristic, so one HandlerThread runs all queued
         * writes, retries and notification setup serially.
         */
        private val handler: Handler by lazy {
            val handlerThread = HandlerThread("${BluetoothRemoteGATTCharacteristic::class.java.name}_Thread")
            handlerThread.start()
            Handler(handlerThread.looper)
        }
        /**
         * The client configuration descriptor whose value switches indications or notifications on
         * for this characteristic.
         */
        private val UUID_DESCRIPTOR_CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val MAX_ATTEMPTS = 10;
    }
}
