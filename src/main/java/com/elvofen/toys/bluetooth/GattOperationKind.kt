/*
 * Marks whether a GattOperation is a read or a write.
 */
package com.elvofen.toys.bluetooth

enum class GattOperationKind {
    READ,
    WRITE
}
