package org.ixdavia

/** One saved scan observation. */
data class Scan(
    val id: String,
    val ts: Long,
    val place: String,
    val lat: Double?,
    val lng: Double?,
    val variety: String,
    val photo: String,
    val score: Float?,
    val boxesJson: String,    // JSON array of detection boxes
    val suspected: Boolean,
    val mode: String,
    val synced: Boolean,
)
