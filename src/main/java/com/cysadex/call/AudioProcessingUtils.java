/*
 * Chooses between software and hardware audio processing for the running device, and supplies
 * optional native output audio parameters. A static table of known devices is matched against the
 * Build manufacturer, device and model fields. getDeviceSettings prefers the user's stored
 * preferences, falls back to the table, and otherwise returns a hardware-only setting.
 * getDesiredSampleRate and getDesiredOutputFramesPerBuffer query AudioManager only for table
 * entries flagged for resampling, and otherwise return -1. enableHardwareAudioProcessing attaches
 * echo cancellation, gain control and noise suppression effects to a recording session.
 */
package com.cysadex.call;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.log.Logger;

import java.util.ArrayList;

import org.koin.java.KoinJavaComponent;

/**
 * Class providing information about audio processing options.
 *
 * Audio processing can be done in software or using the hardware effects
 * of the device.  This class decides which methods should be used on
 * which devices.
 */
public class AudioProcessingUtils
{
  private static final Logger sLog = new Logger(AudioProcessingUtils.class);
  /**
   * Ordered list, searched from the start, so the first matching entry wins when several could
   * apply.
   */
  private static final ArrayList<DeviceSettings> sDefaults;

  static
  {
    sLog.i("Registering audio processing defaults");
    sDefaults = new ArrayList<DeviceSettings>();

    // The constructor takes the model second and the device third. So "GT-N7000" is matched as a
    // device, and "Nexus S" on the next line is matched as a model.
    sDefaults.add(new DeviceSettings("samsung", null,      "GT-N7000",   false, false));
    sDefaults.add(new DeviceSettings("samsung", "Nexus S",     null,     true,  false));
    sDefaults.add(new DeviceSettings("samsung", "Nexus S 4G",  null,     true, false));
    sDefaults.add(new DeviceSettings("HUAWEI",  null,          "hwU9202L", false, false));
    sDefaults.add(new DeviceSettings("HTC",     null,          "pyramid",  false, false));
    sDefaults.add(new DeviceSettings("HTC",     null,          "holiday",  true,  true));
    sDefaults.add(new DeviceSettings("HTC",     null,          "evita",      true,  true));
    sDefaults.add(new DeviceSettings("HTC",     null,          "endeavoru",true,  true));
    sDefaults.add(new DeviceSettings("HTC",     null,          "ville",    true,  true));
    sDefaults.add(new DeviceSettings("HTC",      null,          "primo",true, true));
    sDefaults.add(new DeviceSettings("HTC",      null,          "k2ul",true, true));
    sDefaults.add(new DeviceSettings("HTC",      "HTC One M9",  null,  true, true));
    sDefaults.add(new DeviceSettings("HTC",     null,          "m7",       true,  true));
    sDefaults.add(new DeviceSettings("HTC",     "HTC_D820ys",  null,       true,  false));
    sDefaults.add(new DeviceSettings("intel",   null,          "noonhillL",false, false));
    sDefaults.add(new DeviceSettings("Motorola","Xoom",        null,       false, false));

    // Motorola devices for resampling output audio
    sDefaults.add(new DeviceSettings("motorola","XT1031",      null,       true,  false, true));
    sDefaults.add(new DeviceSettings("motorola","XT1032",      null,       true,  false, true));
    sDefaults.add(new DeviceSettings("motorola","XT1033",      "falcon_umtsds", true,  false, true));
    sDefaults.add(new DeviceSettings("motorola","XT1034",      "falcon_umts", true,  false, true));
    sDefaults.add(new DeviceSettings("motorola","XT1032",      null,       true,  false, true));

    sDefaults.add(new DeviceSettings("Xiaomi",null,          "HM2013023",  true,  false));
    sDefaults.add(new DeviceSettings("Foxconn International Holdings Limited",
                                     "InFocus M320",
                                     null,
                                     true,
                                     false));
  }
  
  /**
   * One row of processing choices: identifying strings used only for table matching, plus
   * software, hardware and native-resampling flags.
   */
  static public class DeviceSettings
  {
    final String manufacturer;
    final String device;
    final String model;
    final boolean software;
    final boolean hardware;
    final boolean resampling;
  
    /**
     * The five-argument form always leaves resampling off.
     */
    DeviceSettings(String manufactuer,
                   String modelIn, 
                   String deviceIn, 
                   boolean doSW, 
                   boolean doHW)
    {
      this(manufactuer, modelIn, deviceIn, doSW, doHW, false);
    }
    DeviceSettings(String manufactuer,
                   String modelIn, 
                   String deviceIn, 
                   boolean doSW, 
                   boolean doHW,
                   boolean resample)
    {
      manufacturer = manufactuer;
      model = modelIn;
      device = deviceIn;
      software = doSW;
      hardware = doHW;
      resampling = resample;
    }
    
    public boolean useNativeResampling()
    {
      return resampling;
    }
    public boolean useSoftware()
    {
      return software;
    }
    
    public boolean useHardware()
    {
      return hardware;
    }
    
    @Override
    public String toString()
    {
      return "Audio Processing settings: HW=" + hardware + " SW=" + software;
    }
  }
  
  /**
   * Class is used statically and cannot be instantiated
   */
  private AudioProcessingUtils()
  {
    
  }
  
  /**
   * Gets the default audio processing settings for the current device.
   */
  private static DeviceSettings getDefaultDeviceSettings()
  {
    for (DeviceSettings rec : sDefaults) 
    {
       // Manufacturer must equal Build.MANUFACTURER exactly, with case counted, so an entry with a
       // null manufacturer is never returned.
       if ((rec.manufacturer == null) || (!(rec.manufacturer.equals(Build.MANUFACTURER))))
       {
         continue;
       }
       
       // A match on either device or model is enough. For example, with manufacturer "HTC" and
       // Build.DEVICE "m7", the m7 entry matches whatever the model is. An entry with both fields
       // null is always skipped.
       if (((rec.device == null)  || (!(rec.device.equals(Build.DEVICE)))) &&
           ((rec.model == null)  || (!(rec.model.equals(Build.MODEL)))))
       {
         continue;
       }
       
       sLog.i("Found matching AP defaults for ", rec.manufacturer, ", ", rec.device, ", ", rec.model);
       return rec;
    }
    
    return null;
  }
  
  /**
   * Uses the user's explicit audio processing settings if they are shown and
   * set, otherwise the default for this device (based on manufacturer and
   * device or model), otherwise hardware audio processing only.
   *  
   * @return  The audio processing settings for this device.        
   */
  public static DeviceSettings getDeviceSettings(Context context)
  {
    // The user's choice counts only when branding shows the options and the hardware key has been
    // stored. Its presence alone is the trigger, and the software flag then defaults to false if
    // it was never saved.
    BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);

    // If the user has explicitly configured audio processing then use
    // those settings.
    if (brandingUtils.showAudioProcessingOptions() &&
        Constants.contains(context, "com.cysadex.cp.Gamma.AudioProcessingHardwareEnabled"))
    {
      boolean doSW = Constants.getBoolean(context,
                                          "com.cysadex.cp.Gamma.AudioProcessingSoftwareEnabled", false);
      boolean doHW = Constants.getBoolean(context,
                                          "com.cysadex.cp.Gamma.AudioProcessingHardwareEnabled", true);
      sLog.i("Using user's explicit settings: hardware ", 
             doHW ? "enabled, " : "disabled, ", 
             "software ", 
             doSW ? "enabled" : "disabled");
      // Identity fields are null because this record is never matched against Build. Resampling is
      // off.
      return new DeviceSettings(null, null, null, doSW, doHW);
    }
    
    // Check for an exact manufacturer, device or model match
    DeviceSettings result = getDefaultDeviceSettings();
    
    if (result != null)
    {
      // A manufacturer specific default was found
      return result;
    }

    // Otherwise, attempt to do HW only on all other devices.
    sLog.i("Attempt to use hardware AP");
    // Unknown devices get hardware effects only, with no software processing and no resampling.
    return new DeviceSettings(null, null, null, false, true);
  }
  
  /**
   * Native SLES audio is not used; this always returns false.
   */
  @SuppressWarnings("deprecation")
  public static boolean useSLESAudio()
  {
    boolean sles = false;
    
    sLog.i("Use ", (sles ? "SLES" : "AudioDriver"), " ", Build.MANUFACTURER, " (", Build.DEVICE, ") SDK V", Build.VERSION.SDK_INT);
    return sles;
  }

  public static int getDesiredSampleRate(Context context)
  {
    // Reads the device table directly rather than getDeviceSettings, so the user's explicit
    // settings never turn resampling on. A result of -1 means no rate is requested.
    DeviceSettings deviceSettings = getDefaultDeviceSettings();
    int rate = -1;

    if ((null != deviceSettings) && (deviceSettings.useNativeResampling()))
    {
      rate = getAudioProperty(context, AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
    }
    return rate;
  }

  public static int getDesiredOutputFramesPerBuffer(Context context)
  {
    DeviceSettings deviceSettings = getDefaultDeviceSettings();
    int framesPerBuffer = -1;

    if ((null != deviceSettings) && (deviceSettings.useNativeResampling()))
    {
      framesPerBuffer = getAudioProperty(context, AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
    }
    return framesPerBuffer;
  }
  
  private static int getAudioProperty(Context context, String propertyName)
  {
    // Returns -1 when the property is absent or not an integer, so callers treat a failed lookup
    // the same as "no preference".
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    String audioPropertyStr = audioManager.getProperty(propertyName);
    int audioProperty = -1;
    
    if (audioPropertyStr != null)
    {
      try
      {
        audioProperty = Integer.parseInt(audioPropertyStr);
      }
      catch (NumberFormatException e)
      {
        sLog.e("Requested ", propertyName, " but got back: ", e);
      }
    }
    
    else
    {
      sLog.e("Requested ", propertyName, " but got back null");
    }

    sLog.i(propertyName, " is set to ", audioProperty);
    return audioProperty;
  }
  
  private static boolean enable(AudioEffect audioEffect, String name)
  {
    if (audioEffect != null)
    {
      sLog.i(name, " enabled=", audioEffect.getEnabled());
      
      // An effect that is already enabled counts as success without calling setEnabled again.
      if (!audioEffect.getEnabled())
      {
        int retval = audioEffect.setEnabled(true);
        sLog.i(name, " result =", retval);
        
        return (retval == AudioEffect.SUCCESS);
      }
      return true;
    }
    // A null effect means it could not be created for the session, so the result is false.
    return false;
  }
  
  public static void enableHardwareAudioProcessing(AudioRecord audioRecord)
  {
    // The effects are created on this recorder's audio session id, so they apply only to that
    // capture stream. The results of enable are discarded here and appear only in the log.
    int sessionId = audioRecord.getAudioSessionId();

    sLog.i("Availability: AEC=", AcousticEchoCanceler.isAvailable(), 
                       " AGC=", AutomaticGainControl.isAvailable(),
                       " NS=", NoiseSuppressor.isAvailable());
    
    AcousticEchoCanceler aec = AcousticEchoCanceler.create(sessionId);
    AutomaticGainControl agc = AutomaticGainControl.create(sessionId);
    NoiseSuppressor ns = NoiseSuppressor.create(sessionId);
    
    enable(aec, "aec");
    enable(agc, "agc");
    enable(ns, "ns");
  }
}
