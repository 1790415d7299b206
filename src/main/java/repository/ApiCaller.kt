package repository

interface ApiCaller {

    suspend fun callApi(code: Int, message: String): ByteArray?

    suspend fun callApiAsync(code: Int, message: String): ByteArray?

}
