package com.cysadex.koin

import org.koin.dsl.module

/**
 * The app's Koin module, started by [com.cysadex.global.App]. Each part keeps its bindings in its own block.
 */
val appModule = module {
    // BEGIN part core
    single { com.cysadex.favourites.FavouriteRepository(get<android.content.Context>()) }
    // END part core

    // BEGIN part common
    single { com.cysadex.common.BrandingUtils(get<android.content.Context>()) }
    single { com.cysadex.common.CommPortalPhoneNumberUtil(get<android.content.Context>()) }
    single { com.cysadex.common.ForegroundTracker() }
    // END part common

    // BEGIN part engine
    // END part engine

    // BEGIN part login
    // END part login

    // BEGIN part im
    single { com.cysadex.im.mms.MmsImageCache() }
    // END part im

    // BEGIN part contacts
    single { com.cysadex.contacts.ContactUtils(get<android.content.Context>()) }
    single { com.cysadex.contacts.RawContactUtils(get<android.content.Context>()) }
    single { com.cysadex.contacts.ContactNumberUtils(get<android.content.Context>()) }
    single { com.cysadex.contacts.ContactDisplayUtils(get<android.content.Context>()) }
    single { com.cysadex.contacts.ChatAddressUtils(get<android.content.Context>()) }
    single { com.cysadex.contacts.ChatLookupUtils(get<android.content.Context>()) }
    single { com.cysadex.contacts.ContactMergeManager(get<android.content.Context>()) }
    single { com.cysadex.contacts.ContactLinkUtils(get<android.content.Context>()) }
    single { com.cysadex.contacts.ContactEditUtils(get<android.content.Context>()) }
    single { com.cysadex.contacts.ContactPriorityUtils() }
    single { com.cysadex.contacts.ContactManager() }
    single { com.cysadex.contacts.LargeBGContactManager() }
    // END part contacts

    // BEGIN part call
    single { com.cysadex.max.common.AppDataRepository() }
    // END part call

    // BEGIN part vm
    // View models of the settings screens; the calling-mode ones take the bound service's account interface.
    factory { com.cysadex.settings.AboutViewModel() }
    factory { (account: com.cysadex.engine.AccountManagementInterface) ->
        com.cysadex.settings.CallingModeBaseViewModel(get(), account) }
    factory { (account: com.cysadex.engine.AccountManagementInterface) ->
        com.cysadex.settings.CallingModeViewModel(get(), account) }
    factory { (account: com.cysadex.engine.AccountManagementInterface) ->
        com.cysadex.settings.CallingModeAdvancedOptionsViewModel(get(), account) }
    // END part vm
}
