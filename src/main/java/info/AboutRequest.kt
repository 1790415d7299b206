/*
 * Declares a suspending request that returns about-the-application data for a language, wrapped in
 * an ApiResponse.
 */
package info

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.info.AboutResponseData

interface AboutRequest {
    /**
     * Информация о приложении
     *
     * @return \ApiResponse<\AboutResponseData>
     */
    suspend fun execute(language: String): ApiResponse<AboutResponseData>
}
