/*
 * Holds one shared eight-integer list; the getter returns that same mutable instance.
 */
package eu.talvazo.blelibrarycodici.v2.password.part

object Part3 {

    private val password: ArrayList<Int> = arrayListOf(0, 0, 0, 0, 0, 0, 0, 0)

    fun getPassword() = password
}
