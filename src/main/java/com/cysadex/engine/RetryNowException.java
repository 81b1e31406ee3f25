package com.cysadex.engine;

/**
 * Thrown by a work item when the session was dropped and the work should be retried at once.
 */
class RetryNowException extends Exception
{
    RetryNowException()
    {
        super();
    }
}
