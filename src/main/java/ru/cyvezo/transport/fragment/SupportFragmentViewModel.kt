/*
 * Opens outside apps for the support contacts returned by transactionWorker.getContactInfo. Each
 * method reads the contact info again and does nothing when it is null or the needed field is
 * empty. Otherwise it builds an intent and starts it with the Context passed in, which is not
 * stored. Any exception from starting the activity is caught and ignored, so a tap with no app to
 * handle it does nothing.
 */
package ru.cyvezo.transport.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import ru.cyvezo.transport.R
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.service.SocialContactItem

class SupportFragmentViewModel(
	val cityExport: WorkerProvider
): ViewModel()
{
	val isLoading = MutableLiveData(false)

	fun openSocialLink(
		context: Context,
		socialType: String
	)
	{
		val contactInfo = cityExport.transactionWorker.getContactInfo()
		val socialList = contactInfo?.social ?: listOf<SocialContactItem>()
		// Takes the first social item whose type matches exactly. No match or a null url gives "",
		// and nothing is opened.
		val supportLink = socialList.find { it.type == socialType }?.url ?: ""

		if (supportLink.isNotEmpty())
		{
			val action = Intent.ACTION_VIEW
			val data = Uri.parse(supportLink)
			val intent = Intent()

			intent.action = action
			intent.data = data

			try
			{
				context.startActivity(intent)
			}
			catch (e: Exception)
			{
			}
		}
	}

	fun openWebsite(
		context: Context
	)
	{
		val contactObject = cityExport.transactionWorker.getContactInfo()
		val supportWebsite = contactObject?.site ?: ""

		if (supportWebsite.isNotEmpty())
		{
			val action = Intent.ACTION_VIEW

			val supportWebsiteFixed = when
			{
				supportWebsite.startsWith("http://") -> supportWebsite
				supportWebsite.startsWith("https://") -> supportWebsite
				else -> "http://$supportWebsite"
			}

			val data = Uri.parse(supportWebsiteFixed)
			val intent = Intent()

			intent.action = action
			intent.data = data

			try
			{
				context.startActivity(intent)
			}
			catch (e: Exception)
			{
			}
		}
	}

	fun dialPhone(
		context: Context
	)
	{
		val contactObject = cityExport.transactionWorker.getContactInfo()
		val supportPhone = contactObject?.phone ?: ""

		if (supportPhone.isNotEmpty())
		{
			val action = Intent.ACTION_DIAL
			// Removes every non-digit and then adds a leading plus. For example, "+1 (234) 567"
			// becomes "tel:+1234567". ACTION_DIAL only fills in the dialer and does not place the
			// call.
			val phoneNumber = supportPhone.replace("[^\\d]".toRegex(), "")
			val phoneUri = Uri.parse("tel:+${phoneNumber}")
			val intent = Intent()

			intent.action = action
			intent.data = phoneUri

			try
			{
				context.startActivity(intent)
			}
			catch (e: Exception)
			{
			}
		}
	}

	fun sendEmail(
		context: Context
	)
	{
		val contactObject = cityExport.transactionWorker.getContactInfo()
		val supportMail = contactObject?.email ?: ""

		if (supportMail.isNotEmpty())
		{
			val mailTitle = context.getString(R.string.supportMailUriTitle)
			// fromParts encodes the address into a mailto URI. ACTION_SENDTO limits the choice to
			// apps that handle mailto, shown in a chooser under the supportMailUriTitle text.
			val mailUri = Uri.fromParts("mailto", supportMail, null)
			val chooserIntent = Intent(Intent.ACTION_SENDTO, mailUri)

			try
			{
				context.startActivity(Intent.createChooser(chooserIntent, mailTitle))
			}
			catch (e: Exception)
			{
			}
		}
	}
}
