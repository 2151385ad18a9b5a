package eu.talvazo.blelibrarycodici.v2.password.part

object Part4 {
    /**
     * getPassword returns this same list, so changes by callers persist.
     */
    private val password: ArrayList<Int> = arrayListOf(
        0 // placeholder for the password values
    )

    /***
     * Get this part of the password
     * @return Password
     */
    fun getPassword() = password
}
