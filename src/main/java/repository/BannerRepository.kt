/*
 * Contract for refreshing and reading a page of banners for a language code.
 */
package repository

import ru.cyvezo.transport.api.models.banner.Banner

interface BannerRepository {

	suspend fun refreshBanners(pageIndex: Int, pageSize: Int, languageCode: String)
	suspend fun getBanners(pageIndex: Int, pageSize: Int, languageCode: String): List<Banner>
}
