package com.cysadex.engine;

/**
 * Thrown by a work item when the mailbox thread must redo its initial sync.
 */
class ResyncException extends Exception
{
    ResyncException()
    {
        super();
    }
}
