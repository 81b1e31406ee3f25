package com.cysadex.engine;

/**
* An SI for setting the transcription settings. The only data which may be sent to the server is:
* {
*   "Enabled" : (true | false)
* }
*/
class SISendTranscriptionSettings extends ServiceIndicationToSend
{
  private final SICos mSICos;
  private boolean mSTTEnabledStateToSend;

  public SISendTranscriptionSettings (SICos siCos)
  {
    super(DatatypesToSend.TRANSCRIPTION_SETTINGS);
    mSICos = siCos;
  }

  /**
   * The setting is only sent when the class of service has speech-to-text enabled.
   */
  @Override
  protected boolean isSupportedByServer()
  {
    return mSICos.mCOSSTTEnabled;
  }

  @Override
  protected String getInnerPostData()
  {
    // Gives {"Enabled":false} if setSTTEnabled was never called, because the field defaults to
    // false.
    return "{\"Enabled\":" + mSTTEnabledStateToSend + "}";
  }

  void setSTTEnabled(boolean sttEnabled)
  {
    mSTTEnabledStateToSend = sttEnabled;
  }
}
