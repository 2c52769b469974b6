// Stand-in for Nokia's device API (com.nokia.mid.ui.DeviceControl), which MicroEmulator lacks.
// A device is not rebuilt here: the vibrator is only reported on standard output.
package com.nokia.mid.ui;

public class DeviceControl
{

	public static void startVibra(int frequency, long duration)
	{
		System.out.println("DeviceControl.startVibra " + frequency + " " + duration);
	}

}
