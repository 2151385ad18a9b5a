package eu.talvazo.blelibrarycodici.v2

import eu.talvazo.blelibrarycodici.v2.password.part.Part1
import eu.talvazo.blelibrarycodici.v2.password.part.Part11
import eu.talvazo.blelibrarycodici.v2.password.part.Part13
import eu.talvazo.blelibrarycodici.v2.password.part.Part2
import eu.talvazo.blelibrarycodici.v2.password.part.Part3
import eu.talvazo.blelibrarycodici.v2.password.part.Part4
import eu.talvazo.blelibrarycodici.v2.password.part.Part7
import eu.talvazo.blelibrarycodici.v2.password.part.Part8
import eu.talvazo.blelibrarycodici.v2.password.part.Part9

/**
 * Customer codes of the 7-digit passwords: the table is the parts joined in part order, and a
 * code is the password's position in it.
 */
class CodiciClientiV2 {

    private val password: List<Int> = Part1.password + Part2.password + Part3.getPassword() +
        Part4.getPassword() + Part7.password + Part8.getPassword() + Part9.password +
        Part11.getPassword() + Part13.password

    /**
     * -1 when the password is not in the table.
     */
    fun getCodice(password: Int): Int = this.password.indexOf(password)
}
