/*
 * Stand-in for the Nokia UI API class of the same name, which no registry serves. The emulator
 * has no vibrator, so these calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    /**
     * No range check here; Nokia's startVibra throws IllegalArgumentException for a frequency
     * outside 0-100 or a negative duration.
     */
    public static void startVibra(int freq, long duration)
    {
    }

    public static void stopVibra()
    {
    }
}
