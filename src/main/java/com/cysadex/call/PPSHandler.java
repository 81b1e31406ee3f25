package com.cysadex.call;

import android.content.Context;

import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;
import com.cysadex.settings.Overrides;
import com.cysadex.util.Strings;
import com.cysadex.vm.exceptions.PPSRetrievalException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Handles the server response to a PPS config request. Takes in a stream of
 * xml data and returns the parsed PPSData.
 */
public class PPSHandler
{
    private static final Logger sLog = new Logger(PPSHandler.class);

    private final XPath mXPath;

    private static final String G711A = "G711a";
    private static final String G711U = "G711u";
    private static final String SILKNB_NAME = "SILK/8000";
    private static final String SILKWB_NAME = "SILK/16000";
    private static final String H264_NAME = "h264_unified";

    private static final String XML_SPLITTER = "<!--Extension-->";

    public PPSHandler()
    {
        XPathFactory factory = XPathFactory.newInstance();
        mXPath = factory.newXPath();
    }

    /*
     * Parses the PPS XML into a new PPSData. Throws an exception if the data
     * could not be retrieved or parsed.
     */
    public PPSData handle(Context context, BufferedReader reader, PPSConfigType configType) throws PPSRetrievalException, IOException
    {
        PPSData ppsData = new PPSData();

        // Lines are joined without line separators.
        StringBuilder xml = new StringBuilder();
        StringBuilder extXml = new StringBuilder();
        String line = reader.readLine();
        boolean separateAuthUname = false;

        while (line != null)
        {
            // 2nd part of XML - this is for getting authUsername
            if (separateAuthUname == true)
            {
                extXml.append(line);
            }
            else
            {
                xml.append(line);
            }

            // The check runs after the append, so the splitter line itself stays in the first part
            // and only the lines after it go to extXml. Only a line exactly equal to the splitter,
            // with no surrounding whitespace, switches over.
            if (line.equals(XML_SPLITTER))
            {
                sLog.d("Additional PPS XML file received");
                separateAuthUname = true;
            }

            line = reader.readLine();
        }


        try
        {
            // Get the correct node
            Node phoneConf = (Node) mXPath.evaluate("//phoneConfig", new InputSource(new StringReader(xml.toString())),
                                XPathConstants.NODE);

            // Check if there was an error and throw the correct exception
            if (!"true".equals(mXPath.evaluate("@configRetrievalSucceeded", phoneConf)))
            {
                // handleError always throws, so nothing below runs when retrieval failed. The
                // reason path is absolute from the document root.
                handleError(context, mXPath.evaluate("/phoneConfig/reason", phoneConf));
            }

            // Invalid Refresh time
            String refreshTime = mXPath.evaluate("//provisioning/refreshTimeValue", phoneConf);
            // A missing or empty refresh time rejects the whole config.
            if (Strings.isEmpty(refreshTime))
            {
                sLog.w("Missing refresh time");

                throw new PPSRetrievalException(context, PPSErrorResponses.FailedGet, null);
            }
            ppsData.mPPSRefreshTime = parseTime(refreshTime);

            ppsData.mRefreshURL = mXPath.evaluate("//provisioning/refreshURL", phoneConf);

            String cellVoip = mXPath.evaluate("//user/callServices/allowCellVoip/@forceUseServerValue", phoneConf);
            // Only the exact lowercase "true" locks the setting, while the value itself below is
            // compared case-insensitively.
            ppsData.mUserCanSetAllowCellVoip = !("true".equals(cellVoip));

            String allowCellVoip = mXPath.evaluate("//user/callServices/allowCellVoip", phoneConf);
            ppsData.mAllowCellVoip = "true".equalsIgnoreCase(allowCellVoip);

            String metaQREnabled = mXPath.evaluate("//media/enableMetaQR", phoneConf);
            ppsData.mMetaQREnabled = "true".equalsIgnoreCase(metaQREnabled);
            
            String imEnforceDomain = mXPath.evaluate("//user/imServices/imEnforceDomain", phoneConf);
            ppsData.mImEnforceDomain = "true".equalsIgnoreCase(imEnforceDomain);
            
            ppsData.mImProvisioningMethod = mXPath.evaluate("//user/imServices/imProvisioningMethod", phoneConf);
            if (Strings.isEmpty(ppsData.mImProvisioningMethod))
            {
                // The default is Manual
                ppsData.mImProvisioningMethod = "Manual";
            }
            
            ppsData.mImDomain = mXPath.evaluate("//user/imServices/imDomain", phoneConf);

            String sendAnalytics = mXPath.evaluate("//analytics/sendSasAnalytics", phoneConf);
            // A missing node gives an empty string; trimming lets a padded " true " still count.
            if (sendAnalytics != null)
            {
                sendAnalytics = sendAnalytics.trim();
            }

            ppsData.mSasAnalytics = "true".equalsIgnoreCase(sendAnalytics);

            // Get required data
            ppsData.mDomain = configType.getDomain(mXPath, phoneConf);

            String outbound = configType.getOutboundProxy(mXPath, phoneConf);
            if (outbound != null)
            {
                // Each proxy is checked as the authority of an http URL, so host or host:port
                // entries pass; toURI() also rejects strings that URL accepts but URI does not. If
                // no entry is valid the result is an empty array.
                String[] proxies = outbound.split(";");
                ArrayList<String> validProxies = new ArrayList<String>();
                for (String proxy : proxies)
                {
                    // Only keep proxies that form a valid URL
                    try
                    {
                        new URL("http://" + proxy).toURI();
                        validProxies.add(proxy); 
                    }
                    catch (MalformedURLException e)
                    {
                        sLog.w("Received malformed URL from PPS: ", proxy);
                    }
                    catch (URISyntaxException e)
                    {
                        sLog.w("Received bad URL from PPS: ", proxy);
                    }
                }

                ppsData.mOutboundProxy = new String[validProxies.size()];
                validProxies.toArray(ppsData.mOutboundProxy);
            }

            ppsData.mUserName = configType.getUsername(mXPath, phoneConf);
            ppsData.setPassword(configType.getPassword(mXPath, phoneConf));

            // If we have extended XML then we need to parse out <authUsername> from it
            if (!(Strings.isEmpty(extXml)))
            {
                // Create a separate <phoneConfig> node for parsing out authUsername
                Node authConf = (Node) mXPath.evaluate("//phoneConfig",
                        new InputSource(new StringReader(extXml.toString())), XPathConstants.NODE);

                ppsData.mAuthUserName = configType.getAuthUsername(mXPath, authConf);
                sLog.i("Received authUsername in separate XML file, authUsername = " + ppsData.mAuthUserName);
            }
            else
            {
                // If we didn't have a separate XML file, just try to pull authUsername
                // from the phoneConfig we pulled out for everything else
                ppsData.mAuthUserName = configType.getAuthUsername(mXPath, phoneConf);
                sLog.i("Didn't receive separate xml with authUsername, authUsername = " + ppsData.mAuthUserName);
            }
            
            String transport = mXPath.evaluate("//network/sipTransport", phoneConf);
            ppsData.mSipTransport = transportTranslate(transport);
            // A missing or non-numeric regRefresh falls back to 600.
            ppsData.mRegisterTimeout = getInt("//network/regRefresh", phoneConf, 600);

            // Keepalives are always 0, whatever the config says.
            ppsData.mWifiKeepalive = 0;
            ppsData.mCellKeepalive = 0;

            // Take the audio codecs in priority order, then move each video codec
            // to the front of the list

            Node wifiCodecs = (Node) mXPath.evaluate("//media/codecListWifi", phoneConf, XPathConstants.NODE);
            ppsData.mWifiCodecs = getArray(wifiCodecs, true);
            String[] wifiVideoCodecs = getArray(wifiCodecs, false);
            // Each video codec is pushed to the front in priority order, which reverses the video
            // codecs among themselves. Example: audio [a1, a2] and video [v1, v2] give [v2, v1,
            // a1, a2].
            for (String s : wifiVideoCodecs)
            {
                ppsData.mWifiCodecs = PPSHandler.addAtStart(s, ppsData.mWifiCodecs, true);
            }

            Node cellCodecs = (Node) mXPath.evaluate("//media/codecListCell", phoneConf, XPathConstants.NODE);
            ppsData.mCellCodecs = getArray(cellCodecs, true);
            String[] cellVideoCodecs = getArray(cellCodecs, false);
            for (String s : cellVideoCodecs)
            {
                ppsData.mCellCodecs = PPSHandler.addAtStart(s, ppsData.mCellCodecs, true);
            }

            String fallbackNumbersString = mXPath.evaluate("//user/callServices/numbersRequiringLocationInfo", phoneConf);

            // A missing element yields an empty string, which splits to a single empty entry that
            // ends up in mNativeNumbers.
            if (fallbackNumbersString != null)
            {

                // Spaces are removed from the whole value before splitting, including inside regex
                // entries, and a semicolon inside a regex also splits it.
                fallbackNumbersString = fallbackNumbersString.replaceAll(" ", "");
                // We get the numbers as a semicolon separated list
                String[] numbersArr = fallbackNumbersString.split(";");

                // If we find an entry in the form regex="regexString"
                // extract the regex and add that to our regex list
                String regexpString = "regex=\"(.+)\"";
                Pattern regexPat = Pattern.compile(regexpString);

                for (String numString : numbersArr)
                {
                    Matcher m = regexPat.matcher(numString);

                    // matches() needs the whole entry to be regex="..."; regex="44.*" stores 44.*
                    // as a regex, while a bare 44.* is stored as a plain number.
                    if (m.matches())
                    {
                        String regexp = m.group(1);
                        ppsData.mNativeNumberRegexes.add(regexp);
                    }
                    else
                    {
                        ppsData.mNativeNumbers.add(numString);
                    }
                }
            }
            
            // Get the colocated client data. The user can't change it when forceUseServerValue
            // is true.
            String forceUseServerValue = mXPath.evaluate("//user/callServices/coLocatedClient/@forceUseServerValue", phoneConf);
            ppsData.mUserCanSetPrimaryPhone = !("true".equals(forceUseServerValue));
            
            String coLocatedClient = mXPath.evaluate("//user/callServices/coLocatedClient", phoneConf);
            ppsData.mPrimaryPhoneSetting = "true".equals(coLocatedClient);

            // Whether to send a decline when a call is rejected
            String sendDeclineOnCallRejection = mXPath.evaluate("//user/callServices/sendDeclineOnCallRejection",
                    phoneConf);
            ppsData.mSendDeclineOnCallRejection = "true".equals(sendDeclineOnCallRejection);
            
            // MetaQR is not used together with TLS transport (SRTP)
            if(ppsData.mSipTransport == PPSData.SIP_TRANSPORT_TLS && ppsData.mMetaQREnabled)
            {
                sLog.w("Both SRTP and MetaQR are enabled.  Disabling MetaQR");
                ppsData.mMetaQREnabled = false;
            }
                       
            /*
             * If provisioning values are being overridden, apply them here.
             * In this situation we don't want the client to be able to set some of the values through the
             * UI, so disable the prefs which say whether the user can update things.
             */
            if (Overrides.PROV_OVERRIDES_ENABLED.isEnabled(context))
            {
                sLog.i("Using provisioning overrides");

                // Move G711a to the top of the codec lists if G711 is enabled,
                // otherwise remove it
                boolean enableG711 = Overrides.G711.isEnabled(context);                
                // Each addAtStart call pushes its codec ahead of the earlier ones, so with every
                // override enabled both lists start h264, SILK/16000, SILK/8000, G711u, G711a. An
                // enabled codec is added even if the server list did not contain it.
                ppsData.mWifiCodecs = addAtStart(G711A, ppsData.mWifiCodecs, enableG711);
                ppsData.mCellCodecs = addAtStart(G711A, ppsData.mCellCodecs, enableG711);

                // Move G711u to the top of the codec lists if G711 is enabled,
                // otherwise remove it
                ppsData.mWifiCodecs = addAtStart(G711U, ppsData.mWifiCodecs, enableG711);
                ppsData.mCellCodecs = addAtStart(G711U, ppsData.mCellCodecs, enableG711);

                // Move SILK_NB to the top of the codec lists if SILK_NB is enabled,
                // otherwise remove it
                boolean enableSilkNb = Overrides.SILK_NB.isEnabled(context);               
                ppsData.mWifiCodecs = addAtStart(SILKNB_NAME, ppsData.mWifiCodecs, enableSilkNb);
                ppsData.mCellCodecs = addAtStart(SILKNB_NAME, ppsData.mCellCodecs, enableSilkNb);

                // Move SILK_WB to the top of the codec lists if SILK_WB is enabled,
                // otherwise remove it
                boolean enableSilkWb = Overrides.SILK_WB.isEnabled(context);
                ppsData.mWifiCodecs = addAtStart(SILKWB_NAME, ppsData.mWifiCodecs, enableSilkWb);
                ppsData.mCellCodecs = addAtStart(SILKWB_NAME, ppsData.mCellCodecs, enableSilkWb);
                
                // Move video to the top of the codec lists if video is enabled,
                // otherwise remove it
                boolean enableVideo = Overrides.VIDEO.isEnabled(context);                
                ppsData.mWifiCodecs = addAtStart(H264_NAME, ppsData.mWifiCodecs, enableVideo);
                ppsData.mCellCodecs = addAtStart(H264_NAME, ppsData.mCellCodecs, enableVideo);

                /*
                 * Allow3G calls.
                 */
                ppsData.mUserCanSetAllowCellVoip = false;
                ppsData.mAllowCellVoip = Overrides.THREEG_CALLS.isEnabled(context);

                /*
                 * Primary phone setting.
                 */
                ppsData.mUserCanSetPrimaryPhone = false;
                ppsData.mPrimaryPhoneSetting = Overrides.PRIMARY_PHONE.isEnabled(context);
            }
            
            /*
             * If voice quality settings are being overridden, apply them here.
             */
            if (Overrides.VOICE_QUALITY_OVERRIDES_ENABLED.isEnabled(context))
            {
                sLog.i("Using voice quality overrides");
                ppsData.mTxLoss = Overrides.TX_LOSS.getIntPrefValue(context);
                ppsData.mRxLoss = Overrides.RX_LOSS.getIntPrefValue(context);
                ppsData.mDuplicateMediaPackets = Overrides.DUPLICATE_MEDIA_PACKETS.isEnabled(context);
                ppsData.mSilkUseDtx = Overrides.SILK_DTX.isEnabled(context);
                ppsData.mSilkUseFec = Overrides.SILK_FEC.isEnabled(context);
                ppsData.mSilkComplexity = Overrides.SILK_COMPLEXITY.getIntPrefValue(context);
                ppsData.mUse8kAudio = Overrides.USE_8KAUDIO.isEnabled(context);
            }
            
            // NFC is always disabled
            ppsData.mNfcEnabled = false;
            
            // If the device doesn't have a front facing camera disable video here.
            if (!CameraUtils.hasFrontFacingCamera()) 
            {
                // This runs after the overrides, so a device with no front camera drops h264 even
                // when the video override is enabled.
                ppsData.mWifiCodecs = PPSHandler.addAtStart(H264_NAME, ppsData.mWifiCodecs, false);
                ppsData.mCellCodecs = PPSHandler.addAtStart(H264_NAME, ppsData.mCellCodecs, false);
            }
        }
        catch (PPSRetrievalException e)
        {
            sLog.exception("PPSRetrievalException getting PPS data", e);
            throw e;
        }
        catch (Exception e)
        {
            sLog.e("Error parsing PPS data " + e.getMessage(), e);
            throw new PPSRetrievalException(context, PPSErrorResponses.InternalError, null);
        }

        sLog.d("PPS data is ", ppsData);
        return ppsData;
    }

    /**
     * Maps sipTransport to 2 for TLS or TLS_secure, 1 for TCP and 0 for anything else, including a
     * missing value. Matching is case-sensitive.
     */
    private int transportTranslate(String transport)
    {
        int trans;
        if ("TLS".equals(transport) || "TLS_secure".equals(transport))
        {
            // TLS
            trans = PPSData.SIP_TRANSPORT_TLS;
        }
        else if ("TCP".equals(transport))
        {
            // TCP
            trans = PPSData.SIP_TRANSPORT_TCP;
        }
        else
        {
            // Use UDP if the server specifies it or if it's an unrecognised
            // parameter
            trans = PPSData.SIP_TRANSPORT_UDP;
        }
        return trans;
    }

    /**
     * Always throws. A reason equal to a PPSErrorResponses constant name maps to that error; any
     * other reason, including an empty one, gives a generic server error text with the reason
     * appended.
     */
    private void handleError(Context context, String response) throws PPSRetrievalException
    {
        sLog.e("Unable to retrieve data ", response);

        PPSRetrievalException e;

        // Known error responses map to a specific exception.
        try
        {
            PPSErrorResponses error = PPSErrorResponses.valueOf(response);
            e = new PPSRetrievalException(context, error, null);
        }
        catch (IllegalArgumentException ex)
        {
            // Otherwise show a generic server error message including the
            // reason from the server.
            e = new PPSRetrievalException(context, null, context.getString(R.string.ERROR_SERVER_ERROR) + ": "
                        + response);
        }

        throw e;
    }

    /**
     * Converts "HH:MM:SS" to seconds, e.g. "01:30:15" gives 3600 + 1800 + 15 = 5415. Fields are
     * not range-checked, so "00:90:00" gives 5400. Fewer than three fields throw, and extra fields
     * are ignored.
     */
    private int parseTime(String time)
    {
        sLog.d("parseTime ", time);

        // Input is in format HH:MM:SS
        String[] colonSep = time.split(":");

        int sum = 0;
        for (int i = 0; i < 3; ++i)
        {
            sum = sum * 60 + Integer.parseInt(colonSep[i]);
        }

        sLog.d("time in s ", sum);

        return sum;
    }

    /**
     * Returns defaultVal when the result is not an integer, which covers a missing node since
     * evaluate then gives an empty string. XPath errors still propagate.
     */
    private int getInt(String query, Node item, int defaultVal) throws XPathException
    {
        try
        {
            String i = mXPath.evaluate(query, item);
            return Integer.parseInt(i);
        }
        catch (NumberFormatException e)
        {
            return defaultVal;
        }
    }

    /**
     * Returns codec names in ascending order of their priority attribute, so a lower number comes
     * earlier and negative numbers come first. Equal priorities keep their XML order. Example: A
     * priority 2, B priority 1 and C priority 2 give [B, A, C].
     */
    private String[] getArray(Node item, boolean audio) throws XPathException
    {
        // Select either the audio codecs or the video codecs
        String query;
        if (audio)
        {
            query = "codecListAudio/codec";
        }
        else
        {
            query = "codecListVideo/codec";
        }
        
        NodeList codecList = (NodeList) mXPath.evaluate(query, item, XPathConstants.NODESET);
        
        // The codecs are ordered by their priority attribute. A TreeMap of
        // priority -> codecs does the sorting for us.

        // Codecs with the same priority are kept in the order they appear in the XML.
        
        Map<Integer,List<String>> sortedCodecs = new TreeMap<Integer,List<String>>();
        
        int idx = 0;
        if (codecList != null)
        {
            for (; idx < codecList.getLength(); idx++)
            {
                Node codec = codecList.item(idx);
                
                // If we don't find a priority, we'll fall back on using the order the items 
                // arrived in.
                try
                {
                    // Get the priority attribute
                    Node codecPriorityNode =  codec.getAttributes().getNamedItem("priority");
                    
                    if (codecPriorityNode != null)
                    {
                        Integer priority = Integer.parseInt(codecPriorityNode.getNodeValue());
                        if (sortedCodecs.containsKey(priority))
                        {
                            sLog.w("Multiple ", item.getNodeName(), " codecs found with priority ", priority);
                            // Maintain the ordering from the server in the case of equal priorities
                            sortedCodecs.get(priority).add(codec.getTextContent());
                        }
                        else
                        {
                            List<String> codecs = new ArrayList<String>();
                            codecs.add(codec.getTextContent());
                            sortedCodecs.put(priority, codecs);
                        }
                    }
                    else
                    {
                        throw new Exception("No priority attribute found for codec element in PPS XML");
                    }
                }
                catch (Exception e)
                {
                    // Something went wrong. Log it, but use the ordering from the server.
                    sLog.w("Couldn't order codecs by priority, using order from XML :", e);
                    // When the priority is missing or not an integer, the element's zero-based
                    // position is used as its key in the same map as the real priorities, and
                    // the codec joins any list already stored under that key.
                    List<String> codecs = sortedCodecs.get(idx);
                    if (codecs == null)
                    {
                        codecs = new ArrayList<String>();
                        sortedCodecs.put(idx, codecs);
                    }
                    codecs.add(codec.getTextContent());
                    
                }
            }
        }
        
        int listLength = 0;
        if (codecList != null)
        {
            listLength = codecList.getLength();
        }
        
        // One slot per codec element, filled in ascending key order.
        String[] result = new String[listLength];
        
        idx = 0;
        for (Integer key : sortedCodecs.keySet())
        {
            for (String s : sortedCodecs.get(key))
            {
                result[idx++] = s;
            }
        }
        
        return result;
    }

    /**
     * Returns a new array with the first occurrence of entry removed and, when doAdd is true,
     * entry placed at index 0. Example: ("x", [a, x, b], true) gives [x, a, b]; with false it
     * gives [a, b].
     */
    private static String[] addAtStart(String entry, String[] list, boolean doAdd)
    {
        ArrayList<String> listWithoutEntry = new ArrayList<String>(Arrays.asList(list));
        listWithoutEntry.remove(entry);

        if (doAdd)
        {
            listWithoutEntry.add(0, entry);
        }

        String[] result = new String[listWithoutEntry.size()];
        result = listWithoutEntry.toArray(result);
        return result;
    }

}
