package com.cysadex.koin

import org.koin.dsl.module

/**
 * The app's Koin module, started by [com.cysadex.global.App]. Each part keeps its bindings in its own block.
 */
val appModule = module {
    // BEGIN part core
    // END part core

    // BEGIN part common
    // END part common

    // BEGIN part engine
    // END part engine

    // BEGIN part login
    // END part login

    // BEGIN part im
    // END part im

    // BEGIN part contacts
    // END part contacts

    // BEGIN part call
    // END part call

    // BEGIN part vm
    // END part vm
}
