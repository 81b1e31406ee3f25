package com.cysadex.call;

/**
 * Told by a drag track when the user starts dragging its handle, drags it to the end of the
 * track, or lets it go before the end.
 */
public interface CompletionListener
{
    void onStart();

    void onCompletion();

    void onCancel();
}
