/*
 * Exposes one shared mutable list of ten integers through a singleton.
 */
package eu.talvazo.blelibrarycodici.v2.password.part

object Part7 {
    // Placeholder password part
    val password: ArrayList<Int> = arrayListOf(
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    )
}
