package eu.talvazo.blelibrary.bms

/**
 * One alarm row: value 0 is off, 1 alarm, 2 warning.
 */
class BmsAlarm(
    val resourceId: Int,
    var value: Int
)
