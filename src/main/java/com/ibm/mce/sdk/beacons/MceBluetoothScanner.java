/*
 * Defines the listener a Bluetooth LE scan reports to: its start, each device seen with its signal
 * strength and raw scan record, then its end with a success flag.
 */
package com.ibm.mce.sdk.beacons;

import android.bluetooth.BluetoothDevice;

/**
 * The Bluetooth LE scanner's listener type.
 */
public interface MceBluetoothScanner {

	/**
	 * Told when a scan starts, of each result and when the scan ends.
	 */
	interface BluetoothScannerListener {
		void onScanStart();

		void onNewScanData(BluetoothDevice device, int rssi, byte[] scanRecord);

		void onScanEnd(boolean scanSuccessful);
	}
}
