package com.cysadex.pjsip;

import android.content.Context;

import com.cysadex.log.Logger;
import com.cysadex.log.RollingLogFile;

import java.util.Locale;

/**
 * Class to log the SIP traffic for the app
 * Used to log the SIP traffic to a file if this
 * is configured in the application
 */
public class SipLogFile {
	// The file to which the SIP traffic is logged
	public static final String LOG_FILE_NAME = "sip-log.csv";
	/**
	 * This byte limit is passed to RollingLogFile, which handles rolling the file over.
	 */
	private static final long LOG_FILE_SIZE = 250000; // 250kB
	private static final Logger sLog = new Logger(SipLogFile.class);

	private static SipLogFile sInstance = null;

	/*
	 * Logs the SIP traffic to a CSV file
	 * Each log entry contains the following:
	 * Log time in format System.currentTimeMillis(): "long"
	 * Message direction: "INBOUND" or "OUTBOUND"
	 * Local IP address: "<ip-address>"
	 * Local IP port: "int"
	 * Remote IP address: "<ip-address>"
	 * Remote IP port: "int"
	 * Protocol: "string"
	 * Full SIP message as received or transmitted: "string (with <CR><LF> line breaks)"
	 *
	 * Sip Log entries are each written to a single line in CSV format, and
	 * separated by <CR><LF> line delimiters. Within an entry each of
	 * the column fields are separated by commas, and each of these fields is
	 * encapsulated by double quotes (") - thus allowing the SIP log field to
	 * contain commas, <CR><LF> line delimiters, and double quotes. Any double
	 * quotes contained in the SIP log need to be escaped as a pair of double
	 * quotes ("")
	 */
	private final RollingLogFile mRollingLogFile;

	/**
	 * @param context The application context
	 */
    private SipLogFile(Context context, String logFilename, long maximumLogFileSize) {
		mRollingLogFile = new RollingLogFile(context, logFilename, maximumLogFileSize);
	}

	/**
	 * This is created lazily without locking. Only the first caller's context is used, and later
	 * contexts are ignored.
	 */
	public static SipLogFile getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SipLogFile(context, LOG_FILE_NAME, LOG_FILE_SIZE);
		}
		return sInstance;
	}

	/*
	 * Appends a SIP Log entry to the log file.
	 *
	 * @param isIncoming Whether the message is inbound or outbound
	 * @param localIpAddress The IP address used by the client
	 * @param localIpPort The IP port used by the client in SIP transmissions
	 * @param remoteIpAddress The remote IP address used by the SIP server or proxy
	 * @param remoteIpPort The remote IP port used by the SIP server or proxy
	 * @param protocol The transport protocol
	 * @param sipMessage The full SIP message
	 */
	public void logSipMessage(boolean isIncoming,
                              String localIpAddress,
                              short localIpPort,
                              String remoteIpAddress,
                              short remoteIpPort,
                              String protocol,
                              String sipMessage) {
		// Ports arrive as signed shorts, and masking with 0xFFFF gives the unsigned value. For
		// example, port 50000 arrives as -15536 and prints as 50000. Locale.US keeps the digits
		// ASCII. Quotes inside the message are doubled so the quoted CSV field stays intact.
		String entryString = String.format(Locale.US, "\"%d\",\"%s\",\"%s\",\"%d\",\"%s\",\"%d\",\"%s\",\"%s\"",
                System.currentTimeMillis(),
                isIncoming ? "INBOUND" : "OUTBOUND",
                localIpAddress,
                localIpPort & 0xFFFF,
                remoteIpAddress,
                remoteIpPort & 0xFFFF,
                protocol,
                sipMessage.replaceAll("\"", "\"\""))
            + "\r\n";

        // The full entry, including the SIP message, is also written to the verbose log.
        sLog.v(entryString);

        mRollingLogFile.logCharacters(entryString);
	}
}
