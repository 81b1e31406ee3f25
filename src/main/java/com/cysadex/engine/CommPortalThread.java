package com.cysadex.engine;

import com.cysadex.log.Logger;

import java.util.HashMap;

import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common code for threads making use of the CommPortal.
 */
public abstract class CommPortalThread extends Thread {

    private static final Logger sLog = new Logger(CommPortalThread.class);

    // The engine context
    protected final EngineContext mContext;

    // The mailbox and mailbox session
    protected final Mailbox mMailbox;
    protected final String mMailboxNumber;
    protected final CommPortalSession mSession;

    // Service indications used by the mailbox
    protected final SIDevices mSIDevices;
    protected final SIConfigurationMsphPublic mSIConfigurationMsphPublic;
    protected final SIConfigurationMetaGlobal mSIConfigurationMetaGlobal;

    // Values extracted from the service indications
    protected String mToken;

    // HTTP client
    protected final HttpClient mHttpClient;

    /** Map of service indication name to service indication */
    protected final HashMap<String, ServiceIndication> mServiceIndications =
                                   new HashMap<String, ServiceIndication>();

    /**
     * Constructor
     * 
     * @param context       EngineContext
     * @param mailbox       Mailbox to sync
     * @param threadName    Name to give the thread
     * @param addAsOwner    Whether to add this thread as an owner of the mailbox
     *                      session. Threads that make more than one request with
     *                      that session need to be added as owners.
     */
    CommPortalThread(EngineContext context, Mailbox mailbox,
            String threadName, boolean addAsOwner) {
        // The thread name carries the mailbox number, for example "name 123".
        super(threadName + " " + mailbox.getNumber());

        mContext = context;
        mMailbox = mailbox;
        mMailboxNumber = mMailbox.getNumber();
        mHttpClient = context.createHttpClient();
        mSession = mMailbox.getCPSession();
        // Only threads built with addAsOwner are registered with the shared session.
        if (addAsOwner)
        {
            mSession.addOwner(this);
        }

        // Initialise the service indications
        addServiceIndication(mailbox.mSISubscriberBCM);
        addServiceIndication(mailbox.mSICos);
        addServiceIndication(mailbox.mSICombinedBaseInformation);
        addServiceIndication(mailbox.mSIMsphSubscriberBaseInformation);
        addServiceIndication(mailbox.mSISubscriberCollaborationSettings);
        addServiceIndication(mailbox.mSISubscriberBusinessGroup);
        // SIDevices is built from mailbox.mSICos, which is added above.
        mSIDevices = new SIDevices(context, -1, mMailboxNumber, mailbox.mSICos);
        addServiceIndication(mSIDevices);
        addServiceIndication(mailbox.mSISession);
        mSIConfigurationMsphPublic = new SIConfigurationMsphPublic(context, -1, mMailboxNumber, mSession);
        addServiceIndication(mSIConfigurationMsphPublic);
        mSIConfigurationMetaGlobal = new SIConfigurationMetaGlobal(context, -1, mMailboxNumber);
        addServiceIndication(mSIConfigurationMetaGlobal);
    }
    
    /**
     * Add a service indication to mServiceIndications.
     */
    protected void addServiceIndication(ServiceIndication si) {
        // Keyed by name, so a later indication with the same name replaces the earlier one. The
        // order of adds therefore matters.
        mServiceIndications.put(si.getName(), si);
    }

    /**
     * Process a HTTP response from the CommPortal
     *
     * @param contentJSON The JSON data returned by the server
     * @param name        The service indication name
     * @param serviceIndicationsJSON	Data for other Service Indications
     * @param extractDataFromGetRequest Do we extract the data from the JSON
     * @throws JSONException
     */
    public void notifyCPResponse(JSONObject contentJSON, String name, JSONObject serviceIndicationsJSON, boolean extractDataFromGetRequest)
                throws JSONException, VVMException {
        sLog.d("notifyCPResponse");
        // Responses for names not in the map are logged and dropped, not thrown.
        ServiceIndication si = mServiceIndications.get(name);
        if (si != null) {
            // validate runs only after processGetData returns. If processing throws, validate is
            // skipped.
            si.processGetData(contentJSON, serviceIndicationsJSON, extractDataFromGetRequest);
            si.validate();
        }
        else {
            sLog.e("No stored SI for indication ", name);
        }
    }

    /**
     * Process a HTTP exception from the CommPortal
     *
     * @param contentJSON The JSON data returned by the server
     * @param name        The service indication name
     * @return  <code>true</code> if the exception is handled
     */
    public abstract boolean notifyCPErrors(JSONObject contentJSON, String name);
}
