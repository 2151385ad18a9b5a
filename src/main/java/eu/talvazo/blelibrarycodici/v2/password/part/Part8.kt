/*
 * Exposes one shared, mutable integer list through a single accessor.
 */
package eu.talvazo.blelibrarycodici.v2.password.part

object Part8 {

    // Placeholder values
    private val password: ArrayList<Int> = arrayListOf(
        0
    )

    /**
     * Returns the same list instance, so caller changes persist.
     */
    fun getPassword(): ArrayList<Int> {
        return password
    }

}
