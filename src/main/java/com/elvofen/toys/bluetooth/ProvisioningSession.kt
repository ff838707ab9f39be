/*
 * Tracks one provisioning attempt. start resets the state. A write completion and the Wi-Fi, cloud
 * and bind events then move the phase forward. Events may arrive in any order.
 */
package com.elvofen.toys.bluetooth

class ProvisioningSession {
    var phase = ProvisioningPhase.IDLE
        private set
    private val received = mutableSetOf<ToyProtocol.Event>()
    private var writeCompleted = false

    fun start(): Boolean {
        // A second start while active is refused, so an attempt in flight keeps its state.
        if (phase.isActive) return false
        received.clear()
        writeCompleted = false
        phase = ProvisioningPhase.SENDING
        return true
    }

    fun onWriteComplete() {
        if (!phase.isActive) return
        writeCompleted = true
        updatePhase()
    }

    fun onEvent(event: ToyProtocol.Event) {
        if (!phase.isActive) return
        received.add(event)
        updatePhase()
    }

    fun fail() {
        if (phase.isActive) phase = ProvisioningPhase.FAILED
    }

    private fun updatePhase() {
        // The phase is the first requirement still missing. For example, a finished write plus
        // BOUND and WIFI_CONNECTED gives WAITING_CLOUD.
        phase = when {
            !writeCompleted -> ProvisioningPhase.SENDING
            ToyProtocol.Event.WIFI_CONNECTED !in received -> ProvisioningPhase.WAITING_WIFI
            ToyProtocol.Event.CLOUD_REGISTERED !in received -> ProvisioningPhase.WAITING_CLOUD
            ToyProtocol.Event.BOUND !in received -> ProvisioningPhase.WAITING_BIND
            else -> ProvisioningPhase.COMPLETE
        }
    }
}
