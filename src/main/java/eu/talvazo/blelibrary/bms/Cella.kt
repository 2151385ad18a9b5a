package eu.talvazo.blelibrary.bms

/**
 * One cell, named S<position>P<block>, compared by its voltage.
 */
class Cella(
    val nome: String,
    val valore: Float
) : Comparable<Cella> {
    override fun compareTo(other: Cella): Int = valore.compareTo(other.valore)
}
