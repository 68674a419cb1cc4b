package nortetor.app.fcm

/**
 * Payload for the timer notification. The bitmaps and bitmapcollapse fields hold image URLs. The
 * time field holds the value from calculateRemainingMillis.
 */
data class TNotication(
    val title: String,
    val title1: String,
    val offer: String,
    val offer1: String,
    val bitmaps: String,
    val bitmapcollapse: String,
    val time: Int,
    val msgType: Int,
    val senderId: String,
)
