package com.cysadex.engine;

import android.content.ContentValues;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.BrandingUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.login.LoginCallback;
import com.cysadex.network.Network;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

/**
 * Logs in a mailbox with the given password
 */
class ManualLoginThread extends CommPortalThread
{
    // The logger instance for this class
    private final Logger mLog = new Logger(ManualLoginThread.class, mMailboxNumber);

    // The password provided by the user
    private final String mPassword;

    // WARNING - DO NOT HOLD ON TO A REFERENCE OF mCallback OUTSIDE THIS THREAD
    // The login callback, passed into this thread. This is called when the
    // login succeeds or fails.
    private final LoginCallback mCallback;

    // Whether or not SIConfigurationMsphPublic reported an unknownDataType error,
    // in which case SIConfigurationMetaGlobal is used instead
    private boolean mSIConfigurationMsphPublicFailed;

    private final MailboxDBAdapter mDb;

    /**
     * Takes the password and callback for one login attempt; the DB adapter comes from the engine
     * context.
     */
    ManualLoginThread(EngineContext ctx,
                      Mailbox mailbox,
                      String password,
                      LoginCallback callback)
    {
        super(ctx, mailbox, "LoginThread", true);
        mPassword = password;
        mCallback = callback;
        mDb = ctx.getDb();
    }

    /**
     * Order matters. Log in, fetch configuration, then Cos. Only if Cos reports a valid SIM, fetch
     * the business group and the optional collaboration settings, persist them, fetch a token and
     * report success. Every exception becomes a failure callback.
     */
    @Override
    public void run()
    {
        mLog.i("Login thread running");
        try
        {
            final String manual = "Manual";
            AnalyticsAgent.logEvent("SYS login",
                                    "Type",
                                    manual);
            mSession.loginWithPassword(mPassword,
                                       mHttpClient);
            // Cleared before the request because notifyCPErrors sets it while this call handles
            // the response, and the check below reads it right after.
            mSIConfigurationMsphPublicFailed = false;
            mSession.getServiceIndication(mSIConfigurationMsphPublic, mHttpClient);
            // If SIConfigurationMsphPublic failed, try SIConfigurationMetaGlobal as a backup
            if (mSIConfigurationMsphPublicFailed)
            {
                mSession.getServiceIndication(mSIConfigurationMetaGlobal, mHttpClient);
            }

            // Get the Cos service indication
            mSession.getServiceIndication(mMailbox.mSICos, mHttpClient);

            // Fetched before the branch because both the success and failure paths need it.
            BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
            if (mMailbox.mSICos.isSimValid())
            {
                mSession.getServiceIndication(mMailbox.mSISubscriberBusinessGroup, mHttpClient);
                // Collaboration settings are requested only when both branding and the Cos allow
                // them.
                if (brandingUtils.isAccessionMeetingAllowed() &&
                        mMailbox.mSICos.isAMeetAllowed())
                {
                    // A failure here never fails the login. A missing object is ignored silently,
                    // and any other VVMException is only logged.
                    try
                    {
                        mSession.getServiceIndication(mMailbox.mSISubscriberCollaborationSettings,
                                                      mHttpClient);
                    }
                    catch (VVMNoSuchObjectException e)
                    {
                        // Ignored - the collaboration settings are optional
                    }
                    catch (VVMException e)
                    {
                        mLog.w("Failed to get " +
                               mMailbox.mSISubscriberCollaborationSettings.getName() +
                               ", possibly due to bad server/subscriber configuration");
                    }
                }
                // Now persist the Cos and Collab info
                ContentValues values = new ContentValues();
                mMailbox.mSICos.saveValues(values);
                mMailbox.mSISubscriberBusinessGroup.saveValues(values);
                // Saved even when it was not fetched above, so whatever it currently holds is
                // written.
                mMailbox.mSISubscriberCollaborationSettings.saveValues(values);
                values.put("curr_host", mSession.getHost());
                // One write stores the Cos, business group and collaboration values together with
                // the host this session used.
                mMailbox.saveValues(mDb, values);
                // Check if voicemail is enabled
                mMailbox.mSICos.isVoicemailEnabled();

                // The token is fetched only after the mailbox values are persisted, and is handed
                // to the callback.
                mToken = mSession.getToken(mHttpClient);
                mLog.i("Calling onLoginSuccess");
                mCallback.onLoginSuccess(mMailbox, mToken);
            }
            else
            {
                final String message =
                        mContext.getString(R.string.unsupported_sim_notify_body,
                                           brandingUtils.getServiceProviderName());
                mCallback.onLoginFailure(message, 1);
            }
        }
        catch (ClientProtocolException e)
        {
            mLog.exception("ClientProtocolException", e);
            mCallback.onLoginFailure(R.string.ERROR_NETWORK_ERROR);
        }
        catch (IOException e)
        {
            // This is thrown if there's a network or server error
            mLog.exception("IOException", e);

            // An IOException is split by connectivity: connected means a server error, otherwise a
            // network error.
            if (Network.getInstance(mContext).isConnected())
            {
                // The network is up, so the server must be at fault
                mLog.d("The server is unavailable");
                mCallback.onLoginFailure(R.string.ERROR_SERVER_UNAVAILABLE_ERROR);
            }
            else
            {
                mLog.d("The network is unavailable");
                mCallback.onLoginFailure(R.string.ERROR_NETWORK_ERROR);
            }
        }
        catch (VVMException e)
        {
            mLog.exception("VVMException", e);
            // The exception supplies the string resource to show.
            mCallback.onLoginFailure(e.getMsgId());
        }
        catch (JSONException e)
        {
            mLog.exception("JSONException", e);
            mCallback.onLoginFailure(R.string.ERROR_SERVER_ERROR);
        }
        catch (Exception e)
        {
            mLog.exception("Unexpected exception", e);
            mCallback.onLoginFailure(0);
        }
        finally
        {
            // Remove our reference to the thread from the session
            mLog.i("thread exiting");
            // Runs on every path, including after a callback has fired or an unexpected exception
            // was caught.
            mSession.removeOwner(this);
        }
    }

    /**
     * Notify the thread of CP errors encountered by the WorkRequest JSON handler.
     *
     * @param response the JSON response containing the errors
     * @param request  the request string the response belongs to
     * @return whether the error was handled
     */
    @Override
    public boolean notifyCPErrors(JSONObject response, String request)
    {
        mLog.i("Callback data for indication ", request);
        // Only errors for the SIConfigurationMsphPublic request are examined; all others return
        // false and are left to the caller.
        if (request.equals(mSIConfigurationMsphPublic.getRequestString()))
        {
            try
            {
                JSONArray responseErrors = response.getJSONArray("errors");
                // Only the first error is checked. A missing "errors" array, an empty one or a
                // missing "type" throws JSONException, and the result is false.
                if ("unknownDataType".equals(responseErrors.getJSONObject(0).getString("type")))
                {
                    mLog.i("Found unknownDataType");
                    mSIConfigurationMsphPublicFailed = true;
                    return true;
                }
            }
            catch (JSONException e)
            {
                // Nothing to do, the error is not handled here
            }
        }
        return false;
    }
}
