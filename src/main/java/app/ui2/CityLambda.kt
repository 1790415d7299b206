/*
 * Decides where the signup flow goes next and drives that step on the given SignupFragment. It
 * first shows the loading indicator. On the first launch of an unregistered session it refreshes
 * the fragment's info, FAQ, news, banner and services view models. It then checks its branches
 * from top to bottom, and the first one that applies wins: the city selection screen when more
 * than one map is loaded, otherwise the virtual card observation, otherwise the profile or secure
 * screen as chosen by a feature flag.
 */
package app.ui2

import app.prefs.FeatureFlags
import app.prefs.Logging
import app.prefs.SessionManager
import app.ui.SignupCityFragment
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.fragment.BannersViewModel
import ru.cyvezo.transport.fragment.FaqViewModel
import ru.cyvezo.transport.fragment.InfoViewModel
import ru.cyvezo.transport.fragment.NewsViewModel
import ru.cyvezo.transport.fragment.ServicesViewModel
import ru.ps55.omka.R

/**
 * Действие для [SignupFragment.goToCityFragment]
 */
class CityLambda(private val fragment: SignupFragment) {

    fun run () {
        fragment.showLoading ()
        // The refresh runs only when both conditions hold. Each cast assumes the fragment's view
        // model is that exact type; the `as` operator throws ClassCastException otherwise.
        if (SessionManager.isUnregistered() && SessionManager.firstLaunch) {
            (fragment.infoViewModel as InfoViewModel).update()
            (fragment.faqViewModel as FaqViewModel).update()
            (fragment.newsViewModel as NewsViewModel).update()
            (fragment.bannersViewModel as BannersViewModel).updateBannersList()
            (fragment.servicesViewModel as ServicesViewModel).updateServicesList()
        }

        if (SessionManager.firstLaunch || SessionManager.hasAnyAccount()) {
            // A null maps value counts as an empty list. The city screen needs at least two maps,
            // so with one map the code falls through to the branches below.
            if ((fragment.regionMapViewModel.maps.value ?: emptyList()).size > 1) {
                Logging.logger.log("Signup", "toCity", false)

                // The non-null assertion in the replace call below relies on this assignment just
                // before it.
                fragment.menuFragment = SignupCityFragment()
                val transaction = fragment.childFragmentManager.beginTransaction()
                transaction.setCustomAnimations(R.anim.fragment_transition_slide_in_left, R.anim.fragment_transition_without_anim)
                transaction.replace(R.id.content, fragment.menuFragment!!, "city_fragment")
                transaction.commit()

                // Разрешаем вернуться
                (fragment.activity as NewMainActivity)
                    .setHomeAsUpEnabled(
                        SessionManager.isUnregistered(false)
                            && (fragment.regionMapViewModel.regions.value ?: emptyList()).size > 1)

                // Returning here skips the virtual card and profile branches.
                return
            }
        }

        if (SessionManager.isUnregistered(false) && SessionManager.firstLaunch) {
            fragment.observeVirtualCard()
            return
        }

        // Reached only when no earlier branch returned.
        if (FeatureFlags.isProfileEnabled()) {
            fragment.openProfileFragment()
        } else {
            fragment.goToSecureFragment()
        }
    }
}
