package eu.talvazo.blelibrarycodici.v2.password.part

/**
 * One shared instance; its list starts empty and is mutable by any caller.
 */
object Part1 {

    // Placeholder for the password table values
    val password: ArrayList<Int> = arrayListOf()

}
