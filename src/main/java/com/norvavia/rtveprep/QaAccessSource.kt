package com.norvavia.rtveprep

/** Access source granting every product id in the bundled catalog. */
class QaAccessSource(private val activity: MainActivity) : AccessSource {
    override fun products(): Set<String> =
        CatalogRepository(activity.application.assets).productIds
}
