/*
 * Runs each SessionApi operation on the IO dispatcher through the login or signup helper, and
 * throws APIException carrying the status whenever a response status is not 0, so a normal return
 * always means every call succeeded.
 */
package repository

import api.helpers.LoginHelper
import api.helpers.SignupHelper
import app.error.APIException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.api.models.session.LoginMigration

internal class ApiSessionWorkerImpl(
	private val loginHelper: LoginHelper,
	private val signupHelper: SignupHelper
) : SessionApi {

	override suspend fun checkSession() {
		withContext(Dispatchers.IO) {
			val response = loginHelper.login()
			if (response.status != 0)
				throw APIException(response.status)
		}
	}

	override suspend fun login(login: String) {
		withContext(Dispatchers.IO) {
			val response = signupHelper.signup(login)
			if (response.status != 0)
				throw APIException(response.status)
		}
	}

	override suspend fun changePassword(password: String) {
		withContext(Dispatchers.IO) {
			val resp1 = signupHelper.confirmSignup(password)
			if (resp1.status != 0)
				throw APIException(resp1.status)

			// Login runs only after the password confirmation returned status 0; a failed
			// confirmation throws before any login is attempted.
			val resp2 = loginHelper.login()
			if (resp2.status != 0)
				throw APIException(resp2.status)
		}
	}

	override suspend fun migrateLogin(data: LoginMigration) {
		withContext(Dispatchers.IO) {
			val response = loginHelper.login(data)
			if (response.status != 0)
				throw APIException(response.status)
		}
	}

}
