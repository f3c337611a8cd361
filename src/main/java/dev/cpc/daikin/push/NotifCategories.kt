package dev.cpc.daikin.push

/** The push topics a user can pick in Settings; stored under fcm_tokens/{token}.categories. */
object NotifCategories {

    data class Category(val key: String, val label: String)

    val ALL: List<Category> = listOf(
        Category("new_docs", "New production documents"),
        Category("doc_updates", "Updated production documents"),
        Category("app_updates", "App updates"),
    )

    /** Every category starts enabled. */
    fun defaults(): Map<String, Boolean> = ALL.associate { it.key to true }
}
