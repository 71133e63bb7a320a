/*
 * Holds two PersonResult values, under find_person and max_near_person.
 */
package uz.datalab.verifix.timepad.response

data class IdentifyUser(
    val find_person: PersonResult,
    val max_near_person: PersonResult
)
