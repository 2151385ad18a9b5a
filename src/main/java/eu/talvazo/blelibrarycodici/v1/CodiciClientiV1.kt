package eu.talvazo.blelibrarycodici.v1

/**
 * Customer codes of the 6-digit passwords: a code is the password's position in the table.
 */
class CodiciClientiV1 {

    // Placeholder for the password table values
    private val password: List<Int> = listOf()

    /**
     * -1 when the password is not in the table.
     */
    fun getCodice(password: Int): Int = this.password.indexOf(password)
}
