package repository

/**
 * A CIPURSE sector snapshot: the sector, the card UID in hex and the sector's blocks as JSON.
 */
data class CliCipurseDump(
    val sector: String,
    val uid: String,
    val blocks: String
)
