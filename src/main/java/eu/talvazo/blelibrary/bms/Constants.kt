package eu.talvazo.blelibrary.bms

object Constants {
    /**
     * Lv1 station addresses of master-slave systems, for the protocol that does not flag it.
     */
    val INDIRIZZI_STAZIONE_1_SLAVE = listOf(0xD8)
}
