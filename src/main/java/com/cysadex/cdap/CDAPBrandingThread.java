package com.cysadex.cdap;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.Constants;
import com.cysadex.common.TimeUtils;
import com.cysadex.common.io.GzipHttpClientFactory;
import com.cysadex.log.Logger;
import com.cysadex.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls for the branding revision when logged in, downloads and unzips the branding archive when
 * needed, stores its values in SharedPreferences, and broadcasts one result.
 */
public class CDAPBrandingThread extends CDAPThread
{
  /**
   * These are key prefixes. After each store, every stored key that starts with one that was not
   * received again is removed.
   */
  public final String[] CDAP_SHARED_PREFERENCES = {"com.cysadex.cp.Gamma.AccessUrl",
                                                   "com.cysadex.cp.Gamma.CreateAccountUrl",
                                                   "com.cysadex.cp.Gamma.ForgottenDetailsUrl",
                                                   "com.cysadex.cp.Gamma.SPName",
                                                   "com.cysadex.cp.Gamma.StatusUrl",
                                                   "com.cysadex.cp.Gamma.UnavailableText",
                                                   "com.cysadex.cp.Gamma.UpgradeUrl",
                                                   "com.cysadex.cp.Gamma.ProvisioningUrl",
                                                   "com.cysadex.cp.Gamma.AMeetOptions"};
  private static final Logger sLog = new Logger(CDAPBrandingThread.class);
  private final CDAPResultListener mListener;

  // Keyword that may be received from CDAP in place of the provisioning URL.
  public static final String SELF_PROV = "SELF_PROV";

  public CDAPBrandingThread(Context appContext,
                            GzipHttpClientFactory gzipHttpClientFactory,
                            CDAPURLInterface cdapUrlInterface,
                            CDAPResultListener listener)
  {
    mContext = appContext;
    mGzipHttpClientFactory = gzipHttpClientFactory;
    mCdapUrlInterface = cdapUrlInterface;
    mPreferences = Constants.getPrefs(mContext);
    mListener = listener;
  }

  @Override
  public void run()
  {
    CDAPResults result = CDAPResults.CDAP_UNEXPECTED_ERROR;
    // -1 means no branding revision has been stored yet.
    int prevRevision = Constants.getInt(mContext, "com.cysadex.cp.Gamma.BrandingRevision", -1);
    int newRevision = 0;
    boolean loggedIn = Constants.getBoolean(mContext,
                                            "com.cysadex.cp.Gamma.HasLoggedIn",
                                            false);
    String pollResponse;
    try
    {
      // Only poll for the current branding revision if we've previously logged in.
      if (loggedIn)
      {
        sLog.d("Poll for updated branding config");
        pollResponse = fetchData(mCdapUrlInterface.getCDAPUrl("poll"), mGzipHttpClientFactory);
        try
        {
          newRevision = parseRevision(pollResponse);
        }
        catch (CDAPException e)
        {
          // If the server sends a specific error saying that the service provider ID is not
          // recognised, delete it.
          Constants.remove(mContext, "com.cysadex.cp.Gamma.ServiceProviderID");
          if (mListener != null)
          {
            mListener.notifyServiceProviderIdInvalid();
          }
        }
      }

      // Analytics is only logged when a real earlier revision exists (greater than 0), not on the
      // first branding after login.
      if ((loggedIn) && (newRevision > prevRevision) && (prevRevision > 0))
      {
        sLog.d("Logged in and new CDAP info");
        AnalyticsAgent.logServiceEvent("CDAP checking data", "Data changed", true);
      }
      else if ((loggedIn) && (prevRevision > 0))
      {
        sLog.d("Logged in but no new info");
        AnalyticsAgent.logServiceEvent("CDAP checking data", "Data changed", false);
      }

      // When not logged in, branding is always downloaded. A stored revision of -1 (none yet)
      // against the default of 0 also forces a download.
      if ((loggedIn) && (newRevision <= prevRevision))
      {
        sLog.d("Revision has not increased since last CDAP branding. ",
               "No need to get branding.");
        result = CDAPResults.CDAP_BRANDING_SUCCESS;
      }
      else
      {
        // Make the branding request and store the result in the data directory
        sLog.d("Retrieve new branding from CDAP server");
        downloadBranding(mCdapUrlInterface.getCDAPUrl("branding"));
      }

      try
      {
        // This runs on both paths, so when the download was skipped it re-parses the files already
        // on disk. It also records newRevision, which is 0 when not logged in or when the poll
        // said the id was not found. Example: prev 5, poll "id not found" gives 0 <= 5, so no
        // download and revision 0 is stored, which makes the next poll with any positive rev
        // download again.
        storeBrandingValues(newRevision);
        Constants.putLong(mContext, "com.cysadex.cp.Gamma.LastCDAPUpdateTime", TimeUtils.currentTimeMillis());
        result = CDAPResults.CDAP_BRANDING_SUCCESS;
        sLog.i("Successfully retrieved CDAP branding");
      }
      catch (IOException e)
      {
        sLog.w("Caught IOException trying to write CDAP files to disk");
        result = CDAPResults.CDAP_DISK_WRITE_ERROR;
      }
    }
    catch (Exception e)
    {
      result = handleException(e);
    }

    // Exactly one result is broadcast per run, whichever path was taken.
    broadcastResult(result, null);
  }

  /**
   * Parse the given CDAP branding revision response.
   * @param brandingRev : the response to parse from a CDAP server
   * @return revision : retrieved from the response
   * @throws JSONException
   * @throws CDAPException
   */
  private int parseRevision(String brandingRev)
                   throws JSONException, CDAPException {
    JSONObject jRev = new JSONObject(brandingRev);
    int revision;
    // Any other "error" value falls through to getInt("rev"), which throws JSONException when
    // "rev" is absent.
    if ((jRev.has("error") && ("id not found".equals(jRev.getString("error")))))
    {
      throw new CDAPException("id not found");
    }
    else
    {
      revision = jRev.getInt("rev");
      sLog.d("CDAP branding revision: ", revision);
    }
    return revision;
  }

  /**
   * Download, unzip and verify the given CDAP branding response.
   * @param brandingUrl : the url to pull branding from
   * @throws IOException
   */
  private void downloadBranding(String brandingUrl)
               throws IOException
  {
    // Use try with resources to ensure all streams are closed in the event of an exception
    try (final InputStream input = new URL(brandingUrl).openConnection().getInputStream();
         final BufferedInputStream bis = new BufferedInputStream(input);
         final ZipInputStream zis = new ZipInputStream(bis))
    {
      boolean foundDefaultTextFile = false;

      // The existing files must be listed before unzipping the new ones.
      File[] existingFiles = mContext.getFilesDir().listFiles();
      HashSet<String> newFileNames = new HashSet<String>();

      ZipEntry nextEntry;

      while ((nextEntry = zis.getNextEntry()) != null)
      {
        // Remove the admin folder part of the path
        File entryFile = new File(nextEntry.getName());
        // Folder parts are dropped, so entries with the same base name in different folders write
        // to one file, and the last one wins.
        String fileName = "cdap-" + entryFile.getName();
        newFileNames.add(fileName);
        sLog.d("Unzipping: ", fileName);

        byte[] buffer = new byte[2048];

        // Check if the default text is available
        if (fileName.equals("cdap-unavailable-default.txt"))
        {
          sLog.d("Found default ", "cdap-unavailable-default.txt", " file");
          foundDefaultTextFile = true;
        }

        // Create the file and write the entry to it
        try (FileOutputStream fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
             BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length))
        {
          int b;
          // read() returns -1 at the end of the current entry, not the whole archive.
          while ((b = zis.read(buffer, 0, buffer.length)) != -1)
          {
            bos.write(buffer, 0, b);
          }

          bos.flush();
        }
      }

      // A missing default text is only logged; branding still goes on to be stored.
      if (!foundDefaultTextFile)
      {
        sLog.exception("Mandatory cdap-unavailable-default.txt not retrieved from CDAP",
                       new CDAPException("Missing mandatory unavailable-default.txt file"));
      }

      // Deletion only happens after every entry has been written. If the stream fails part way,
      // the old files stay alongside any that were already overwritten.
      for (File existingFile : existingFiles)
      {
        // If there is a new version file downloaded, it overwrote the old one.
        // If there is no new version file downloaded, the name will not be in the new list.
        // Any old CDAP files which have not been overwritten must be deleted because they are now
        // stale.
        boolean updatedFile = false;
        final String fileName = existingFile.getName();
        for (String newFileName : newFileNames)
        {
          if (fileName.equals(newFileName))
          {
            sLog.d("Received a new copy of ", newFileName);
            updatedFile = true;
            break;
          }
        }

        // Only files carrying the "cdap-" prefix are deleted. Other files in the app's files
        // directory are left alone.
        if (!updatedFile && fileName.startsWith("cdap-"))
        {
          sLog.d("No new copy of ", fileName, " received");
          existingFile.delete();
        }
      }
    }
  }

  /**
   * Parse the downloaded CDAP branding JSON and store its values.
   * @param brandingRev : the branding revision to record
   * @throws JSONException
   * @throws IOException
   */
  private void storeBrandingValues(int brandingRev)
                 throws JSONException, IOException
  {
    File filesDir = mContext.getFilesDir();

    JSONObject jBranding;

    // Get the branding and parse it
    jBranding = new JSONObject(FileUtils.readFileToString(filesDir + "/cdap-branding.txt"));

    HashSet<String> sharedPreferencesReceived = new HashSet<String>();

    Editor editor = mPreferences.edit();

    // Record that the current revision has been processed
    editor.putInt("com.cysadex.cp.Gamma.BrandingRevision", brandingRev);

    // Parse out the URLs
    parseUrlsObject(jBranding.getJSONObject("urls"), sharedPreferencesReceived, editor);

    // Parse out the names
    parseNameObject(jBranding.getJSONObject("name"), sharedPreferencesReceived, editor);

    // Parse out Accession Meet options, if present
    parseOptionsObject(jBranding.optJSONObject("options"), sharedPreferencesReceived, editor);

    // Parse out the switches
    parseSwitchesObject(jBranding.optJSONObject("switches"), jBranding.optBoolean("hidden"), editor);

    // Parse out anything that isn't a url, name, or option
    // e.g. errorReportMail, eularev
    parseBrandingObject(jBranding, editor);

    // Each cdap-unavailable-<locale>.txt file is saved as
    // "com.cysadex.cp.Gamma.UnavailableText.<locale>".
    for (String file : filesDir.list()) {
      if (file.startsWith("cdap-unavailable-")) {
        int start = "cdap-unavailable-".length();
        // The locale is the text between the prefix and the first '.'. For example,
        // "cdap-unavailable-default.txt" gives "default" and "cdap-unavailable-en_GB.txt" gives
        // "en_GB".
        int end = file.indexOf('.');   // skip file extension
        String locale = file.substring(start, end);

        sLog.d("Found unavailable.txt for locale ", locale);
        String text = FileUtils.readFileToString(filesDir + "/" + file);
        editor.putString("com.cysadex.cp.Gamma.UnavailableText." + locale, text);
      }
    }

    // Remove any SharedPreferences that we did not receive
    for (String cdapSP : CDAP_SHARED_PREFERENCES)
    {
      if (!sharedPreferencesReceived.contains(cdapSP))
      {
        sLog.d("Have not received a new preference for ", cdapSP);
        removeSharedPreference(cdapSP);
      }
    }

    editor.apply();
  }

  private void parseUrlsObject(JSONObject jUrls,
                               HashSet<String> sharedPreferencesReceived,
                               Editor editor)
                 throws JSONException
  {
    if (jUrls != null)
    {
      for (CDAPUrls urlType : CDAPUrls.values())
      {
        sLog.d("Searching for URL type ", urlType, " in branding.txt");

        String jUrlKey = null;
        boolean foundDefaultUrl = false;
        boolean clearedBase = false;

        // Search through all of the keys in the branding URLs object
        Iterator<String> jUrlKeys = jUrls.keys();
        String jUrlType = urlType.getUrlType();

        while (jUrlKeys.hasNext())
        {
          jUrlKey = jUrlKeys.next();
          sLog.d("Found key ", jUrlKey, " in branding.txt");

          // For each key, check if it is the URL that is currently needed
          if (jUrlKey.startsWith(jUrlType))
          {
            sLog.d("Key ", jUrlKey, " of URL type ", jUrlType);
            // The region is the text after the first '-'. For example, "<type>-default" gives
            // "default". A key with no '-' keeps the whole key as its region.
            String region = jUrlKey.substring(jUrlKey.indexOf('-') + 1, jUrlKey.length());

            if ((jUrlType + "-default").equals(jUrlKey))
            {
              sLog.d("Found a default ", jUrlType, " url");
              foundDefaultUrl = true;
            }

            String url = jUrls.getJSONObject(jUrlKey).getString("url");

            // Validate the URL to ensure it is not garbage being loaded onto the client
            try
            {
              // Special-case the keyword "SELF_PROV", which is accepted even though it is not
              // a legal URL.
              if (!SELF_PROV.equals(url))
              {
                sLog.d("New URL - validate");
                new URL(url);
              }

              String basePreference = urlType.getPreferencesBase();

              // Clear all values already inside the Gamma namespaced preference, once per URL type,
              // in the same editor so nothing is removed unless the whole branding is applied
              if (!clearedBase)
              {
                for (String storedPreference : mPreferences.getAll().keySet())
                {
                  if (storedPreference.startsWith(basePreference))
                  {
                    editor.remove(storedPreference);
                  }
                }
                clearedBase = true;
              }

              // Then create/update the region sharedPreference
              editor.putString(basePreference + "." + region, url);
              sharedPreferencesReceived.add(basePreference);
            }
            catch (MalformedURLException e)
            {
              JSONException valException =
                  new JSONException("Malformed " + urlType + " URL retrieved from CDAP server - " +
                                      "was " + url);
              // Only a bad access URL aborts the whole branding update; other URL types are
              // skipped with a log.
              if (CDAPUrls.ACCESS.getUrlType().equals(jUrlType))
              {
                throw valException;
              }
              sLog.exception("Invalid URL retrieved from CDAP", valException);
            }
          }
        }
        if (!foundDefaultUrl)
        {
          JSONException urlException = new JSONException(
                                            "Unable to find a default " + urlType + " URL in branding.txt");
          // A missing default is fatal only for the access URL.
          if (CDAPUrls.ACCESS.getUrlType().equals(jUrlType))
          {
            throw urlException;
          }
          sLog.exception("No default URL retrieved from CDAP", urlException);
        }
      }
    }
  }

  private void parseNameObject(JSONObject jName,
                               HashSet<String> sharedPreferencesReceived,
                               Editor editor)
                 throws JSONException
  {
    if (jName != null)
    {
      Iterator<String> nameKeys = jName.keys();
      boolean foundDefaultName = false;

      while (nameKeys.hasNext())
      {
        String nameKey = nameKeys.next();

        // If we found the key which signifies it is the default service provider name, mark that we
        // have found it
        if ("default".equals(nameKey))
        {
          sLog.d("Found a default service provider name");
          foundDefaultName = true;
        }

        // If the object is empty, nothing is added to the received set, so all stored SPName keys
        // are removed later.
        editor.putString("com.cysadex.cp.Gamma.SPName." + nameKey, jName.getString(nameKey));
        sharedPreferencesReceived.add("com.cysadex.cp.Gamma.SPName");
      }

      if (!foundDefaultName)
      {
        sLog.exception("No default service provider name on CDAP",
                       new JSONException("Unable to find a default name in branding.txt"));
      }
    }
  }

  private void parseOptionsObject(JSONObject jOptions,
                                  HashSet<String> sharedPreferencesReceived,
                                  Editor editor)
  {
    if (jOptions != null)
    {
      sLog.i("Attempting to parse CDAP branding options...");

      // optString gives "" for absent fields, so missing options are stored as empty strings and
      // not left unchanged.
      editor.putString("com.cysadex.cp.Gamma.AMeetOptions.VanityUrl",
                       jOptions.optString("accession-meeting-vanity-url"));
      editor.putString("com.cysadex.cp.Gamma.AMeetOptions.DialIn1",
                       jOptions.optString("accession-meeting-dial-in-info-1"));
      editor.putString("com.cysadex.cp.Gamma.AMeetOptions.DialIn2",
                       jOptions.optString("accession-meeting-dial-in-info-2"));
      editor.putString("com.cysadex.cp.Gamma.AMeetOptions.Key",
                       jOptions.optString("accession-meeting-key"));
      editor.putString("com.cysadex.cp.Gamma.AMeetOptions.Secret",
                       jOptions.optString("accession-meeting-secret"));
      editor.putBoolean("com.cysadex.cp.Gamma.AMeetOptions.DialOutEnabled",
                        jOptions.optBoolean("accession-meeting-support-meeting-dialout", false));
      sharedPreferencesReceived.add("com.cysadex.cp.Gamma.AMeetOptions");
    }
  }

  private void parseSwitchesObject(JSONObject jSwitches,
                                   boolean hidden,
                                   Editor editor)
  {
    boolean voipSetting = true;

    if (jSwitches != null)
    {
      // VoIP defaults to allowed when the switch or the whole switches object is absent.
      voipSetting = jSwitches.optBoolean("voipAllowed", true);
    }

    sLog.i("VoIP ", voipSetting ? "enabled" : "disabled", " in CDAP branding");
    editor.putBoolean("com.cysadex.cp.Gamma.VoipAllowed", voipSetting);

    // IM TLS is disabled only if the 'hidden' field in the branding object is set and the
    // 'IMTLSDisabled' switch is set
    boolean imTlsDisabled = false;

    // Both conditions are needed, so IM TLS stays enabled unless branding is hidden and the switch
    // is set.
    if (hidden && jSwitches != null)
    {
      imTlsDisabled = jSwitches.optBoolean("IMTLSDisabled", false);
    }

    sLog.i("IM TLS ", imTlsDisabled ? "disabled" : "enabled", " in CDAP branding");
    editor.putBoolean("com.cysadex.cp.Gamma.IMTLSDisabled", imTlsDisabled);

    // If there are any switches present, get the setting for 'usingPasswordReset'
    boolean usingPasswordReset = false;

    if (jSwitches != null)
    {
      usingPasswordReset = jSwitches.optBoolean("usingPasswordReset", false);
    }

    sLog.i("Password reset ", usingPasswordReset ? "enabled" : "disabled", " in CDAP branding");
    editor.putBoolean("com.cysadex.cp.Gamma.UsingPasswordReset", usingPasswordReset);

    boolean autoAddImAddress = (jSwitches != null) && (jSwitches.optBoolean("autoAddImAddress", false));

    sLog.i("Auto add IM address ", autoAddImAddress ? "enabled" : "disabled", " in CDAP branding");
    editor.putBoolean("com.cysadex.cp.Gamma.AutoAddImAddress", autoAddImAddress);
  }

  private void parseBrandingObject(JSONObject jBranding, Editor editor) throws JSONException
  {
    editor.putString("com.cysadex.cp.Gamma.ErrorReportEmail", jBranding.optString("errorReportEmail"));

    int previousEulaRevision = Constants.getInt(mContext,
                                                "com.cysadex.cp.Gamma.EULARevision",
                                                0);

    int newEulaRevision = jBranding.getInt("eularev");

    if (newEulaRevision > previousEulaRevision) {
      sLog.w("Received updated EULA from CDAP");

      // Mark the EULA as unaccepted
      Constants.putBoolean(mContext, "com.cysadex.cp.Gamma.PrefsCarrierEULA", false);

      // Retain the new EULA revision
      editor.putInt("com.cysadex.cp.Gamma.EULARevision", newEulaRevision);

      // The stored default of 0 means no EULA was seen before, so the first EULA is not reported
      // as a change.
      if (previousEulaRevision != 0) {
        // Indicate in analytics that the EULA was changed
        AnalyticsAgent.logServiceEvent("CDAP EULA changed");
      }
    }
  }

  /**
   * Removes every key starting with basePreference, including region and locale suffixes.
   */
  private void removeSharedPreference(String basePreference)
  {
    sLog.d("Remove all SharedPreferences with base ", basePreference);
    // This editor is separate from the caller's and is applied straight away. Values the caller
    // has only staged are applied later, at the end of storeBrandingValues, so these removals
    // clear only previously stored keys and never the new ones.
    Editor editor = mPreferences.edit();
    Set<String> allPreferences = mPreferences.getAll().keySet();
    for (String allPreference : allPreferences)
    {
      if (allPreference.startsWith(basePreference))
      {
        sLog.d("Removing SharedPreference ", allPreference);
        editor.remove(allPreference);
      }
    }
    editor.apply();
  }

  private final SharedPreferences mPreferences;

}
