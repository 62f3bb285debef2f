package store.televizia.app

/**
 * epgKey sits outside the constructor, so equals, hashCode and copy ignore it.
 */
data class Channel(
    val name: String,
    val logo: String,
    val url: String,
    val group: String,
    val epgId: String = "",
    val recDays: Int = 0   // provider timeshift depth in days (0 = no catch-up)
) {
    // Precomputed EPG lookup key.
    @Volatile var epgKey: String = ""
}
