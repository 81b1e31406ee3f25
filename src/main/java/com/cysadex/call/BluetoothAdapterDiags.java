package com.cysadex.call;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import com.cysadex.log.Logger;

import java.util.Set;

/**
 * Writes the state of the Bluetooth hardware to the given log when it is created: whether there
 * is an adapter, whether it is on, the headset and A2DP connection states, the paired devices and
 * whether the audio system can use Bluetooth SCO.
 */
public class BluetoothAdapterDiags
{
    public BluetoothAdapterDiags(Context context, Logger log)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
        {
            log.i("Bluetooth diags: no Bluetooth adapter");
            return;
        }

        try
        {
            log.i("Bluetooth diags: enabled=", adapter.isEnabled(),
                  ", state=", adapter.getState(),
                  ", headset=", adapter.getProfileConnectionState(BluetoothProfile.HEADSET),
                  ", a2dp=", adapter.getProfileConnectionState(BluetoothProfile.A2DP));

            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null)
            {
                for (BluetoothDevice device : bonded)
                {
                    log.i("Bluetooth diags: paired device class=",
                          device.getBluetoothClass() == null ? "unknown" : device.getBluetoothClass().getMajorDeviceClass());
                }
            }
        }
        catch (SecurityException e)
        {
            log.w("Bluetooth diags: not allowed to read the adapter: ", e.getMessage());
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null)
        {
            log.i("Bluetooth diags: SCO available off call=", audioManager.isBluetoothScoAvailableOffCall(),
                  ", SCO on=", audioManager.isBluetoothScoOn());
        }
    }
}
