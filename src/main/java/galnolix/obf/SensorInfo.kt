/*
 * Immutable holder for one sensor's name, type, vendor, range, resolution, power, delay and FIFO
 * properties.
 */
package galnolix.obf

data class SensorInfo(
    val name: String,
    val type: Int,
    val vendor: String,
    val version: Int,
    val typeString: String,
    val maxRange: Float,
    val resolution: Float,
    val power: Float,
    val maxDelay: Int,
    val minDelay: Int,
    val fifoMaxEventCount: Int,
    val fifoReservedEventCount: Int,
)
