// Stands in for the uni-app runtime's UTSArray: a list.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>()
