package com.cysadex.engine;

import android.os.SystemClock;

import com.cysadex.log.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.EnumSet;

import javax.net.ssl.SSLException;

import org.apache.http.NoHttpResponseException;

/**
 * Extension of WorkItem that throttles the number of comet sync requests.
 */
public abstract class CometSyncWorkItem extends WorkItem {
    protected static final Logger sLog = new Logger(CometSyncWorkItem.class);

    /*
     * We need to throttle the number of comet requests so that we don't bring
     * the network down under bad network conditions. These parameters control
     * this throttling.
     */
    /** Backoff added for each failure beyond the first two */
    private static final int BACKOFF_INTERVAL_IN_MILLIS = 30000;

    /** Set a maximum backoff of five minutes */
    private static final int MAX_BACKOFF_TIME_IN_MILLIS = 300000;

    /** Base the current backoff on the number of comet failures */
    private int mNetworkFailureCount;

    /** Track the time of the last failure */
    private long mLastFailureTime;

    CometSyncWorkItem(EngineContext context,
                      long flag, String name, String shortName,
                      long delay, long retryDelay,
                      MailboxSyncThread mailboxSyncThread,
                      WorkRequestManager workRequestManager) {
        super(context, flag, name, shortName, delay, retryDelay,
              mailboxSyncThread, workRequestManager);
    }

    @Override
    protected long reallyRun(long flags) throws TryLaterException,
            InterruptedIOException, VVMBadCredentialsException,
            RetryNowException, ResyncException {

        long newFlags = 0;

        try {
            // Calculate the current backoff - we ignore the first two
            // failures, and then back off linearly with the failure count

            int currentBackoff = 0;

            // Worked backoff: counts 1 and 2 give no wait, 3 gives 30 s, 4 gives 60 s, and from 12
            // on the 300000 ms cap of five minutes holds.
            if (mNetworkFailureCount >= 3) {
                currentBackoff = Math.min((mNetworkFailureCount - 2)
                        * BACKOFF_INTERVAL_IN_MILLIS,
                        MAX_BACKOFF_TIME_IN_MILLIS);
            }

            // Only perform our request if more than `currentBackoff`
            // milliseconds have passed since the last failure.
            if (SystemClock.uptimeMillis() > mLastFailureTime + currentBackoff) {
                newFlags = doWork();
                if (mNetworkFailureCount != 0) {
                    sLog.i("COMET is working again");
                }
                // A success clears both fields, so the backoff is zero and the next failure starts
                // counting from one again.
                mNetworkFailureCount = 0;
                mLastFailureTime = 0;
            } else {
                sLog.w("Not doing COMET as too many failures in last ",
                        currentBackoff/1000, " seconds");
            }
        } catch (IOException e) {
            // To be handled below after incrementing failures
            mNetworkFailureCount++;
            // uptimeMillis stops during deep sleep, so the backoff window does not elapse while
            // the device sleeps.
            mLastFailureTime = SystemClock.uptimeMillis();
            try {
                // Rethrown so one shared bookkeeping step can be followed by per-type handling.
                // SocketTimeoutException extends InterruptedIOException, so its catch must stay
                // first.
                throw e;
            } catch (SocketTimeoutException ste) {
                sLog.exception("Socket timeout ", ste);
                throw new ResyncException();
            } catch (InterruptedIOException iioe) {
                throw new ResyncException();
            } catch (NoHttpResponseException nhre) {
                sLog.exception("No HTTP response ", nhre);
                throw new ResyncException();
            } catch (IOException io) {
                // All SSL errors apart from badcredentials are
                // classed as IOExceptions - we want to trigger a full
                // resync in these cases.
                //
                // In general, you're supposed to check whether an exception
                // is an instance of a child class, but that makes it harder
                // to differentiate between different SSL exceptions. The
                // particular exception we want to catch (SSLException)
                // extends SocketException, which makes distinguishing
                // the particular types of SocketException very messy.
                Class<?> clazz = io.getClass();
                // This is an exact class match, so subclasses of SSLException take the try-later
                // branch below.
                if (clazz.equals(SSLException.class)) {
                    sLog.exception("SSL Socket Exception", io);
                    throw new ResyncException();
                } else {
                    logIOException(io);
                    throw new ResyncTryLaterException();
                }
            }
        } catch (VVMDataCorruptException e) {
            // These cases fall through to the normal return, which clears mFlag and adds no new
            // flags. Only session expiry returns its own result.
            processException(e);
        } catch (VVMSessionExpiredException e) {
            return processException(e, flags);
        } catch (VVMServerErrorException e) {
            processException(e);
        } catch (VVMException e) {
            processException(e);
        }

        sLog.d("Finished COMET work item, removing flag ", mFlag,
                ", adding ", newFlags);
        // & binds tighter than |. For example, flags 0110, mFlag 0010 and newFlags 1000 give 1100.
        // When the backoff skips the request, the flag is still cleared.
        return flags & ~mFlag | newFlags;
    }

    @Override
    EnumSet<WorkItemCategories> getWorkItemCategories() {
        return EnumSet.noneOf(WorkItemCategories.class);
    }
}
