/*
 * Immutable snapshot of collected device data: a raw property map plus build identifiers, boot
 * state, screen metrics, battery capacity, GL renderer, data partition size, kernel uname strings
 * and sensor names.
 */
package galnolix.obf

data class DeviceInfo(
    val properties: Map<String, String>,
    val brand: String,
    val model: String,
    val device: String,
    val fingerprint: String,
    val description: String,
    val buildTags: String,
    val buildType: String,
    val verifiedBootState: String,
    val androidVersion: String,
    val screenWidth: Int,
    val screenHeight: Int,
    val screenDpi: Int,
    val screenXdpi: Float,
    val screenYdpi: Float,
    val batteryCapacity: Int,
    val glRenderer: String,
    val dataTotalSize: Long,
    val unameRelease: String,
    val unameVersion: String,
    val sensors: List<String>
)
