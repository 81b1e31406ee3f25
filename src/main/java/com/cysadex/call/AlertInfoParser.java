/*
 * Reads a SIP Alert-Info header value and turns its first "info" section into three flags:
 * auto-answer, explicit reject and secondary-invite. Build one parser per incoming call, call
 * parse once, then read isAutoAnswer and shouldRejectCall. parse only ever sets flags to true, and
 * only its exception handler clears any of them. The client id is fetched through
 * Utils.getClientId from the engine context given to the constructor.
 */
package com.cysadex.call;

import com.cysadex.common.Utils;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.log.Logger;

/**
 * Parses an Alert-Info header for Cysadex headers
 */
public class AlertInfoParser
{
  private static final Logger sLog = new Logger(AlertInfoParser.class);

  public static final String ALERT_INFO_CALL_JUMP = "X-MSW-client-jumpto";
  public static final String ALERT_INFO_SECONDARY_CALL = "X-MSW-secondary-invite";

  private final EngineContextInterface mContext;
  /**
   * Whether this parser serves the primary call path; shouldRejectCall combines it with
   * mSecondaryCall.
   */
  private final boolean mIsPrimary;
  private boolean mAutoAnswer;
  private boolean mRejectCall;
  private boolean mSecondaryCall;

  public AlertInfoParser(EngineContextInterface context, boolean isPrimary)
  {
    mContext = context;
    mIsPrimary = isPrimary;
  }

  public void parse(String alertInfo)
  {
    if (alertInfo == null)
    {
      return;
    }

    try
    {
      for(String section : alertInfo.split(","))
      {
        // The limit of 2 keeps any later "=" inside the value. A section with no "=" makes
        // nameValue[1] throw, and the catch below handles it.
        String[] nameValue = section.split("=", 2);
        String name = nameValue[0].trim();

        sLog.d(name, "::", nameValue[1]);

        if ("info".equals(name))
        {
          String[] params = nameValue[1].trim().split(";");
          String nameVal = params[0].trim();

          if (ALERT_INFO_CALL_JUMP.equals(nameVal))
          {
            processCallJump(params);
          }
          else if (ALERT_INFO_SECONDARY_CALL.equals(nameVal))
          {
            processSecondaryCall();
          }

          // Only the first "info" section is examined; any later sections are ignored.
          break;
        }
      }
    }
    catch (Exception e)
    {
      sLog.exception("Exception parsing Alert-Info:: " + alertInfo, e);
      // Failed parses clear both answer decisions, but mSecondaryCall keeps whatever was already
      // set.
      mAutoAnswer = false;
      mRejectCall = false;
    }
  }

  private void processSecondaryCall()
  {
    mSecondaryCall = true;
  }

  private void processCallJump(String[] params)
  {
    // Set the appropriate flag depending on whether the id in the
    // X-MSW-client-jumpto header matches the clientid of this client
    for (int i = 1; i < params.length; i++)
    {
      String[] nameValue = params[i].split("=", 2);
      String nameVal = nameValue[0].trim();

      if ("id".equals(nameVal))
      {
        String id = nameValue[1].trim();
        if (id != null)
        {
          String clientId = Utils.getClientId(mContext);

          // A "!" prefix means "not this client": a matching id rejects and a non-matching id does
          // nothing. A bare id auto-answers on a match and rejects otherwise. Several id params
          // can set both flags.
          if (id.startsWith("!"))
          {
            if (id.substring(1).equals(clientId))
            {
              mRejectCall = true;
            }
          }
          else
          {
            if (id.equals(clientId))
            {
              mAutoAnswer = true;
            }
            else
            {
              mRejectCall = true;
            }
          }
        }
      }
    }
  }

  public boolean isAutoAnswer()
  {
    return mAutoAnswer;
  }

  public boolean shouldRejectCall()
  {
    // Rejects on an explicit reject flag or on a role mismatch. For example, a primary parser
    // without the secondary-invite marker rejects, and a non-primary parser with it also rejects.
    return mRejectCall || (mIsPrimary && !mSecondaryCall) || (!mIsPrimary && mSecondaryCall);
  }
}
