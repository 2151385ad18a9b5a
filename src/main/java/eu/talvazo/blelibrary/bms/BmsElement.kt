package eu.talvazo.blelibrary.bms

/**
 * One labelled value of a Misure list. An empty stringResource means the label is found from
 * resourceId.
 */
class BmsElement(
    val resourceId: Int,
    var value: String,
    val stringResource: String = ""
)
