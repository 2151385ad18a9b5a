package eu.talvazo.blelibrarycodici.v2.password.part

object Part11 {

    // Placeholder password values
    private val password = arrayListOf<Int>(/* PASSWORD_VALUES */)

    /**
     * Returns the shared mutable list itself, so caller changes affect everyone.
     */
    fun getPassword() = password

}
