package com.cysadex.engine;

import java.io.IOException;

import org.apache.http.client.HttpClient;

/**
 * Class to encapsulate the process of requesting a set of service indications
 * from the comm portal.  These are grouped according to whether the original
 * protocol or the new protocol should be used (based on values in the Service
 * indications).
 */
class CommPortalSIs {

    private final StringBuilder mOriginal = new StringBuilder();
    private final StringBuilder mNewer = new StringBuilder();
    private final CommPortalVersion mVersion;
    
    /**
     * Constructor
     * 
     * @param version   the CommPortal version to request
     */
    public CommPortalSIs(CommPortalVersion version) {
        mVersion = version;
    }

    /**
     * Add a Service Indication to the set to be requested
     * 
     * @param si    the service indication to add
     */
    public void add(ServiceIndication si) {
        // Each indication joins exactly one list, chosen by its protocol.
        StringBuilder sb = si.useOriginalProtocol() ? mOriginal : mNewer;
        // The comma goes only between entries, so adding a and then b gives "a,b".
        if (sb.length() > 0)
            sb.append(",");
        sb.append(si.getRequestString());
    }
    
    /**
     * Make HTTP requests for the service indications in the original and newer
     * protocols.
     * 
     * @param session   The CommPortalSession with which to request
     * @param client    The HttpClient to carry out the request
     * @throws IOException
     * @throws VVMException
     */
    public void request(CommPortalSession session, HttpClient client) throws IOException, VVMException {
        // Empty lists send no request. The newer protocol uses "data.js" and is sent first, so if
        // it throws, the original list is not requested.
        if (mNewer.length() > 0) {
            session.getServiceIndications(mNewer.toString(), "data.js", mVersion.toString(), client);
        }
        if (mOriginal.length() > 0) {
            session.getServiceIndications(mOriginal.toString(), "data", mVersion.toString(), client);
        }
    }
}
