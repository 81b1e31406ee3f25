package com.cysadex.engine;

/**
 * Thrown by a work item when the mailbox thread must back off before trying its work again.
 */
class TryLaterException extends Exception
{
    TryLaterException()
    {
        super();
    }
}
