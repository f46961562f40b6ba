/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. The emulator
 * has no vibra motor: a vibration is only recorded and written to the console.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    /** The duration in milliseconds of the last vibration started, 0 once stopped. */
    public static long vibration;

    public static void startVibra(int frequency, long duration) {
        vibration = duration;
        System.out.println("vibra " + frequency + "% " + duration + " ms");
    }

    public static void stopVibra() {
        vibration = 0;
    }
}
