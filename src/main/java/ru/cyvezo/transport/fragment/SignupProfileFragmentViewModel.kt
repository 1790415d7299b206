/*
 * Holds the state of the signup profile screen. removeInvalidCharacters strips characters from
 * entered text. resizeLogo scales the logo using the 0.3 and 0.4 scales held here.
 */
package ru.cyvezo.transport.fragment

import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import ru.cyvezo.transport.R
import ru.cyvezo.transport.WorkerProvider

class SignupProfileFragmentViewModel(
	private val cityExport: WorkerProvider
): ViewModel()
{
	val progress = MutableLiveData(0)
	val logoRes = MutableLiveData(R.drawable.logo_registration_big)
	val logoWidthPercent = MutableLiveData(R.dimen.signupBigLogoWidthPercent)
	val logoScaleSmall = MutableLiveData(0.3f)
	val logoScaleLarge = MutableLiveData(0.4f)
	val errorField1 = MutableLiveData<String>()
	val errorField2 = MutableLiveData<String>()
	val firstNameField = MutableLiveData<String>()
	val errorMsgField = MutableLiveData<String>()
	val logoResSize = MutableLiveData<Int>()

	/**
	 * Returns the trimmed text without surrogates, non-spacing marks or other symbols. An empty
	 * input is returned unchanged.
	 */
	internal fun removeInvalidCharacters(
		str: String
	): String
	{
		if (str.isEmpty())
			return str

		// Trimming comes first, so a string of only spaces becomes empty.
		val in_chars = str.trim().toCharArray()
		val out_chars = mutableListOf<Char>()

		for (char in in_chars)
		{
			// Each UTF-16 unit is checked on its own. Both halves of a surrogate pair are dropped,
			// which removes any character outside the Basic Multilingual Plane. A combining accent
			// is also dropped, so e plus a combining acute becomes plain e. For example, " Anna© "
			// gives "Anna".
			val type = Character.getType(char)

			if (type != Character.SURROGATE.toInt() && type != Character.NON_SPACING_MARK.toInt() && type != Character.OTHER_SYMBOL.toInt())
			{
				out_chars.add(char)
			}
		}
		return String(out_chars.toCharArray())
	}

	/** Called on every layout pass of the screen; see resizeSignupLogo. */
	fun resizeLogo(logo: ImageView, root: View, scrollView: ScrollView) {
		resizeSignupLogo(logo, root, scrollView, logoScaleSmall, logoScaleLarge)
	}
}
