/*
 * Strategies for reading SIP account settings from a PPS XML document through XPath. The base
 * class reads domain and outbound proxy from //network elements, and each subclass supplies
 * username, auth username and password. StaticFile takes credentials from a SipStore and values
 * from BrandingUtils, and reads the XML only when branding leaves the domain or proxy empty. SipPs
 * reads every value from the XML.
 */
package com.cysadex.call;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import javax.xml.xpath.XPath;

import org.koin.java.KoinJavaComponent;
import org.w3c.dom.Node;

public abstract class PPSConfigType
{
    private static final Logger sLog = new Logger(PPSConfigType.class);

    public String getDomain(XPath xpath,
                            Node xml) throws Exception
    {
        return xpath.evaluate("//network/domain", xml);
    }

    public String getOutboundProxy(XPath xpath,
                                   Node xml) throws Exception
    {
        return xpath.evaluate("//network/outboundProxy", xml);
    }

    public abstract String getPassword(XPath xpath,
                                       Node xml) throws Exception;

    public abstract String getUsername(XPath xpath,
                                       Node xml) throws Exception;

    public abstract String getAuthUsername(XPath xpath,
                                           Node xml) throws Exception;

    public static class StaticFile extends PPSConfigType
    {
        private final String mUsername;
        private final String mAuthUsername;
        private final String mPassword;
        private final String mDomain;
        /**
         * Resolved from Koin when the object is built, so branding must already be registered
         * there.
         */
        private final BrandingUtils mBrandingUtils = KoinJavaComponent.get(BrandingUtils.class);

        /**
         * Values are read once here, so later changes in the store do not reach this object; with
         * a formatted number N and branding domain D the username becomes "N@D".
         */
        public StaticFile(SipStore store)
        {
            mPassword = store.getCPPassword();
            mDomain = mBrandingUtils.getDomain();

            CommPortalPhoneNumberUtil phoneNumberUtil = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
            String normalisedNumber = phoneNumberUtil.formatNumberAsE164(store.getCPUsername());
            mUsername = normalisedNumber + "@" + mDomain;
            sLog.d("Username is: ", mUsername);

            // Without a stored auth username the full SIP username is used for authentication too.
            if (store.getCPAuthUsername() != null)
            {
                mAuthUsername = store.getCPAuthUsername();
            }
            else
            {
                mAuthUsername = mUsername;
            }
        }

        @Override
        public String getDomain(XPath xpath, Node xml) throws Exception
        {
            // A non-empty branding domain always wins over the XML value.
            if (!Strings.isEmpty(mDomain))
            {
                return mDomain;
            }
            else
            {
                return super.getDomain(xpath, xml);
            }
        }

        @Override
        public String getOutboundProxy(XPath xpath, Node xml) throws Exception
        {
            // The branding proxy, when non-empty, overrides the XML; isEmpty is called on it
            // directly, so it must not be null.
            if (!mBrandingUtils.getOutboundProxy().isEmpty())
            {
                return mBrandingUtils.getOutboundProxy();
            }
            else
            {
                return super.getOutboundProxy(xpath, xml);
            }
        }

        public String getUsername(XPath xpath,
                                  Node xml)
        {
            return withXmlDomain(mUsername, xpath, xml);
        }

        public String getAuthUsername(XPath xpath,
                                      Node xml)
        {
            return withXmlDomain(mAuthUsername, xpath, xml);
        }

        private String withXmlDomain(String name, XPath xpath, Node xml)
        {
            // With no branded domain, the username built in the constructor ends in a bare "@",
            // so the domain from the XML is appended.
            if (!Strings.isEmpty(mDomain) || !name.equals(mUsername))
            {
                // A branded domain, or a name other than the built username, is returned
                // unchanged; a stored auth username equal in text to mUsername passes this check
                // too and gets the XML domain.
                return name;
            }
            // Example: with empty branding the username is "N@", and an XML domain D turns it into
            // "N@D".
            try
            {
                return name + super.getDomain(xpath, xml);
            }
            catch (Exception e)
            {
                // If the XPath lookup fails, the name keeps its bare trailing "@".
                return name;
            }
        }

        public String getPassword(XPath xpath,
                                  Node xml)
        {
            // The password comes from the store, never from the XML.
            return mPassword;
        }
    }

    public static class SipPs extends PPSConfigType
    {
        public SipPs()
        {
        }

        public String getUsername(XPath xpath,
                                  Node xml) throws Exception
        {
            return xpath.evaluate("//network/username", xml);
        }

        public String getAuthUsername(XPath xpath,
                                      Node xml) throws Exception
        {
            // XPath returns an empty string for a missing element, so a missing or empty
            // authUsername falls back to the username element.
            String authUsername = xpath.evaluate("//network/authUsername", xml);
            if (Strings.isEmpty(authUsername))
            {
                authUsername = getUsername(xpath, xml);
            }
            return authUsername;
        }

        public String getPassword(XPath xpath,
                                  Node xml) throws Exception
        {
            // The password is taken from the sipPassword element.
            return xpath.evaluate("//network/sipPassword", xml);
        }
    }
}
