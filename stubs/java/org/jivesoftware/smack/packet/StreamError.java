// Stand-in for the Smack 3 fork's StreamError: the condition of a stream error and the text it carried.
package org.jivesoftware.smack.packet;

public class StreamError {
    private final String mCode;
    private final String mBody;

    public StreamError(String code, String body) {
        mCode = code;
        mBody = body;
    }

    /** The condition, such as "see-other-host". */
    public String getCode() {
        return mCode;
    }

    /** The element's text; for see-other-host it is the host to use. */
    public String getBody() {
        return mBody;
    }

    @Override
    public String toString() {
        return "stream:error (" + mCode + ")" + (mBody != null ? " " + mBody : "");
    }
}
