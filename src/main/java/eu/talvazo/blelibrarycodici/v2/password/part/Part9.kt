/*
 * Holds a single process-wide list of integers inside a singleton object.
 */
package eu.talvazo.blelibrarycodici.v2.password.part

object Part9 {
    /**
     * Starts empty; val fixes the reference, but callers can change its contents.
     */
    val password: ArrayList<Int> = arrayListOf()
}
