package com.cysadex.engine;

import com.cysadex.cp.Gamma.R;
import com.cysadex.util.FileUtils;

import java.io.IOException;
import java.util.EnumSet;

/** Uploads the contents of the critical error file 'criticalerrorsas.txt' to SAS */
final class UploadCriticalErrorToSasWorkItem extends WorkItem
{
    //////////////////////////////////////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////////////////////////////////////

    private static final int MAX_SAS_DETAILS_TEXT_LENGTH = 512;
    /**
     * The leading space is needed because this is appended directly to the brand name to form the
     * summary.
     */
    private static final String SAS_SUMMARY_TEXT = " client hit a critical error";
    private static final String EXCEPTION_CAUSED_BY_STRING = "Caused by:";

    //////////////////////////////////////////////////////////////////////////////
    // Local variables
    //////////////////////////////////////////////////////////////////////////////

    // Strings that will be removed from all lines of the critical error file
    private final String[] STRINGS_TO_REMOVE = new String[] {"java.lang.", "android.app."};

    //////////////////////////////////////////////////////////////////////////////
    // Initialization methods
    //////////////////////////////////////////////////////////////////////////////

    UploadCriticalErrorToSasWorkItem(MailboxSyncThread thread,
                                     EngineContext context,
                                     long mailboxId,
                                     String mailboxNumber,
                                     String name,
                                     long flag,
                                     long nextFlags)
    {
        // The thread is dereferenced here, so it must be non-null; its own work request manager is
        // the one passed up.
        super(context,
              mailboxId,
              mailboxNumber,
              name,
              flag,
              nextFlags,
              thread,
              thread.mWorkRequestManager);
    }

    //////////////////////////////////////////////////////////////////////////////
    // WorkItem implementation
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Logic that performs the work expected of this WorkItem. It should
     * return the next set of flags that need to be "run".
     *
     * @return the next set of flags to be run
     * @throws IOException
     * @throws VVMException
     **/
    @Override
    long doWork() throws IOException, VVMException {
        mMailboxSyncThread.mLog.i("UploadCriticalErrorToSasWorkItem running");

        mMailboxSyncThread.mSession.uploadCriticalErrorToSas(mMailboxSyncThread.mHttpClient,
                                          mMailboxSyncThread.mContext.getString(R.string.BRAND_NAME) + SAS_SUMMARY_TEXT,
                                          getSasDetailsText());
        // Returns no follow-up flags, so this item's bit is cleared after one upload; run() still
        // adds the preconfigured next flags.
        return 0;
    }

    @Override
    EnumSet<WorkItem.WorkItemCategories> getWorkItemCategories() {
        // With no categories, no in-progress counts change, though a work-in-progress broadcast is
        // still sent on start and finish.
        return EnumSet.noneOf(WorkItem.WorkItemCategories.class);
    }

    //////////////////////////////////////////////////////////////////////////////
    // Helper methods
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Looks at the critical error file and tries to obtain a human readable error
     * @return Error text - Something human understandable if possible or an empty String
     * if it is not possible
     */
    private String getSasDetailsText()
    {
        // Stays empty if the file can't be read, and the upload still goes ahead with empty
        // details.
        String details = "";
        mMailboxSyncThread.mLog.d("getSasDetailsText");

        // Get the new line character specific to the platform
        String newLineCharacter = System.getProperty("line.separator");

        try
        {
            // First read the critical error file.
            String criticalErrorsas = FileUtils.readFileToString(
                    mMailboxSyncThread.mContext.getFileStreamPath("criticalerrorsas.txt"));

            // Get an array of the individual lines
            String[] tokens = criticalErrorsas.split(newLineCharacter);
            // split() drops trailing empty strings, so a file ending in a separator gives no empty
            // last token, and an empty file gives one empty token.
            int numLines = tokens.length;

            // Scan the lines looking for the exception details. They usually start with
            // something like this: Caused by: java.lang.NullPointerException
            // This often doesn't give much away but usually the 2 lines after that do:
            // Line 1: exception reason (e.g. nullObject.someFunction())
            // Line 2: What was being done (e.g. at processPendingRequests)
            String exceptionCause = "";
            // Scanning backwards picks the last "Caused by:" line, which in a chained trace is the
            // innermost cause.
            for (int i=numLines-1; i>=0; i--) // Start at the back in case there's more than one
            {
                String line = tokens[i];
                if (line.contains(EXCEPTION_CAUSED_BY_STRING))
                {
                    // Found the section about the exception
                    mMailboxSyncThread.mLog.d("Found 'caused by' string");

                    // Get the 2 following lines as well
                    String firstFollowingLine = "";
                    String secondFollowingLine = "";
                    // These bounds checks cover a "Caused by:" line that is the last or
                    // second-to-last line of the file.
                    if (i+1 < numLines)
                    {
                        firstFollowingLine = newLineCharacter + removeUnwantedStrings(tokens[i+1]);
                    }
                    if (i+2 < numLines)
                    {
                        secondFollowingLine = newLineCharacter + removeUnwantedStrings(tokens[i+2]);
                    }

                    // Each piece is prefixed with a separator, so the cause starts on a new line
                    // after the header text. It holds at most three cleaned lines.
                    exceptionCause = newLineCharacter +
                                     removeUnwantedStrings(line) +
                                     firstFollowingLine +
                                     secondFollowingLine;
                    // Only one cause section is used.
                    break;
                }
            }

            // The SAS details can only be a certain length so allow space for the cause and then
            // add as many higher level details as will fit in the remaining spaces.
            int numSpaces = MAX_SAS_DETAILS_TEXT_LENGTH - exceptionCause.length();
            // The cause is kept whole and only the leading lines are trimmed to fit. For example,
            // a 100-character cause leaves 412 characters for the top of the file. If the cause
            // alone exceeds 512 characters, no leading lines are added and the result is longer
            // than 512.
            StringBuilder sb = new StringBuilder();
            for (int i=0; numSpaces>0 && i<tokens.length; i++)
            {
                String curLine = tokens[i];
                curLine = removeUnwantedStrings(curLine);
                int numChars = curLine.length();
                if (numChars <= numSpaces)
                {
                    mMailboxSyncThread.mLog.d("Adding line number " + i + " to details text");
                    sb.append(curLine);
                    sb.append(newLineCharacter);
                    // The budget charges one character per separator. If the line fits exactly,
                    // numSpaces drops to -1, which also ends the loop.
                    numSpaces -= numChars + 1;
                }
                else
                {
                    mMailboxSyncThread.mLog.d("Adding part of line number " + i + " to details text");
                    // The last line is cut to the remaining budget, and zeroing the budget ends
                    // the loop.
                    sb.append(curLine.substring(0, numSpaces));
                    numSpaces = 0;
                }
            }

            // Append the exception cause
            sb.append(exceptionCause);

            // Return it all as the details text
            details = sb.toString();
        }
        catch (IOException e)
        {
            // The error is logged rather than rethrown, so a missing file still results in an
            // upload.
            mMailboxSyncThread.mLog.exception("Failed to read critical error file for SAS diags", e);
        }

        return details;
    }

    /**
     * Lines are shortened before their length is charged against the budget, so more lines fit
     * into the details.
     */
    private String removeUnwantedStrings(String stringToClean)
    {
        String cleanString = stringToClean;
        mMailboxSyncThread.mLog.v("removeUnwantedStrings");

        // Go through the list of strings which should be removed
        for (String badString : STRINGS_TO_REMOVE)
        {
            mMailboxSyncThread.mLog.v("Remove ", badString);
            // replace() matches literally, not as a regex, and removes every occurrence.
            cleanString = cleanString.replace(badString, "");
        }

        // Remove any occurrences of our own package name
        String ourPackage = mMailboxSyncThread.mContext.getPackageName();
        cleanString = cleanString.replace(ourPackage, "");

        return cleanString;
    }
}
