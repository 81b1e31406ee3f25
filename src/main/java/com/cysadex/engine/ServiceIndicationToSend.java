package com.cysadex.engine;

/**
 * Miracle ServiceIndication support class.
 * <p>
 * ServiceIndication support
 */
abstract class ServiceIndicationToSend {

    private final String mName;

    ServiceIndicationToSend(DatatypesToSend aDatatype) {
        mName = aDatatype.getDatatype();
    }

    /**
     * The version follows a '?', e.g. datatype "X" with version "2" gives the name "X?2".
     */
    ServiceIndicationToSend(DatatypesToSend aDatatype, String aVersion) {
        mName = aDatatype.getDatatype() + '?' + aVersion;
    }

    String getName() {
        return mName;
    }

    /**
     * Writes {"data":<inner>,"dataType":"<name>"}. The inner text is inserted as is, so it must
     * already be JSON, and the name is not escaped.
     */
    void appendPostData(StringBuilder postData) throws VVMException {
        postData.append("{\"");
        postData.append("data");
        postData.append("\":");
        postData.append(getInnerPostData());
        postData.append(",\"");
        postData.append("dataType");
        postData.append("\":\"");
        postData.append(mName);
        postData.append("\"");
        postData.append("}");
    }

    protected abstract String getInnerPostData() throws VVMException;

    // This function is overridden by SIs which may not be supported by the
    // server to return false when they aren't.
    protected boolean isSupportedByServer() {
        return true;
    }

    // Returns the specific server-defined version of this service indication,
    // or null if not required.
    public String specificVersion() {
        return null;
    }
}
