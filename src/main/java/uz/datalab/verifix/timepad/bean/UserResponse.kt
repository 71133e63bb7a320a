/*
 * User identity, token and server URL, plus a format check for server codes.
 */
package uz.datalab.verifix.timepad.bean

class UserResponse(val userId: String, val userName: String, val token: String, val url: String) {
    companion object {
        fun isProperCode(serverCode: String): Boolean {
            // Needs three or more characters: "a-1" passes, while "ab" and "abc-" fail.
            val pattern = "^[a-z][a-z0-9-]+[a-z0-9]$".toRegex()
            return serverCode.matches(pattern)
        }
    }
}
