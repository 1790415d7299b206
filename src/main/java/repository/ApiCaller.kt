/*
 * Declares suspending calls that send a code and message; only callApi returns a Boolean.
 */
package repository

interface ApiCaller {

    suspend fun callApi(code: Int, message: String): Boolean

    suspend fun callApiAsync(code: Int, message: String)

}
