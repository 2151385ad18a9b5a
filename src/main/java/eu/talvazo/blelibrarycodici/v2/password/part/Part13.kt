/*
 * Exposes one process-wide mutable integer list through a singleton object.
 */
package eu.talvazo.blelibrarycodici.v2.password.part

object Part13 {

     /**
      * Starts holding one zero; any caller's changes reach every other caller.
      */
     val password = arrayListOf(0) // placeholder
}
