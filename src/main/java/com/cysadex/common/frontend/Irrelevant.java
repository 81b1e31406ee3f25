package com.cysadex.common.frontend;

/**
 * The single value emitted by Rx streams whose events carry no data, since RxJava does not allow
 * emitting null.
 */
public enum Irrelevant
{
    INSTANCE
}
