/*
 * Keeps one process-wide, mutable list of nine integers.
 */
package eu.talvazo.blelibrarycodici.v2.password.part

object Part2 {
    /**
     * Changes made here are seen by every reader.
     */
    val password: ArrayList<Int> = arrayListOf<Int>(
            0, 0, 0, 0, 0, 0, 0, 0, 0
    )
}
