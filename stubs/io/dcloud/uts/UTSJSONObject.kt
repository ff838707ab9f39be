// Stands in for the uni-app runtime's UTSJSONObject: keys to values.
package io.dcloud.uts

open class UTSJSONObject : LinkedHashMap<String, Any?>()
