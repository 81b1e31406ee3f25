package com.cysadex.engine

/**
 * Represents the operations the analytics provider
 * needs to support.
 */
interface SASAnalyticsInterface {
    /**
     * Provide the URL for the SAS analytics server.
     */
    fun getSASAnalyticsUrl(mailboxId: Long): String?

    /**
     * Provide the name of the BG.
     */
    fun getBGName(mailboxId: Long): String?

    /**
     * Provide whether the version is at or above the given version.
     */
    fun isVersionAtLeast(mailboxId: Long, version: String): Boolean
}
