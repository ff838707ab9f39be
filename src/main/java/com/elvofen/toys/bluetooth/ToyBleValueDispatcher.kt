/*
 * Fans each byte array out to registered listeners, held without duplicates in insertion order,
 * with a shared instance for common use.
 */
package com.elvofen.toys.bluetooth

class ToyBleValueDispatcher {
    private val listeners = linkedSetOf<(ByteArray) -> Unit>()

    @Synchronized
    fun addListener(listener: (ByteArray) -> Unit) {
        listeners.add(listener)
    }

    @Synchronized
    fun removeListener(listener: (ByteArray) -> Unit) {
        listeners.remove(listener)
    }

    fun dispatch(value: ByteArray) {
        // The set is copied under the lock and listeners run outside it, so they may add or remove
        // listeners while being called.
        val snapshot = synchronized(this) { listeners.toList() }
        // Each listener receives its own copy of the value.
        snapshot.forEach { listener -> listener(value.copyOf()) }
    }

    companion object {
        val shared = ToyBleValueDispatcher()
    }
}
