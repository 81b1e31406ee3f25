package com.cysadex.engine;

/**
 * Thrown by a work item when the mailbox thread must redo its initial sync, but only after
 * backing off.
 */
class ResyncTryLaterException extends ResyncException
{
    ResyncTryLaterException()
    {
        super();
    }
}
