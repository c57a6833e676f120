/*
 * Runs a Bluetooth Low Energy scan and hands each advertisement to a set of registered listeners.
 * A caller adds listeners and then calls startScan. That notifies the listeners of the start,
 * looks up an enabled adapter and starts an unfiltered scan in low-latency or low-power mode.
 * Results from the platform callback reach every listener as device, signal strength and raw
 * record bytes. stopScan tells listeners the scan ended, empties the list and stops the platform
 * scan. A scan failure marks the shared finish task unsuccessful, cancels its pending post on the
 * handler and runs it at once.
 */
package com.ibm.mce.sdk.beacons;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import com.ibm.mce.sdk.util.Logger;

import java.util.LinkedList;
import java.util.List;

public class MceSdkBluetoothScanner {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n5725E28, 5725S01, 5725I03\n© Copyright Acme Inc. 2018, ${YEAR}.\n" +
            "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
            "restricted by GSA ADP Schedule Contract with Acme Inc.\n\n";

	private static final String TAG = "@Location.@Bluetooth.@Scanner";

	/**
	 * Listeners for the current scan. Every read and write is synchronized on this list, and it is
	 * emptied at each stop, so listeners must be added again before the next scan.
	 */
	private final List<MceBluetoothScanner.BluetoothScannerListener> SCANNER_LISTENERS = new LinkedList<MceBluetoothScanner.BluetoothScannerListener>();

	/**
	 * One callback object is kept because the platform identifies a running scan by its callback,
	 * so stopScan must pass the same instance that startScan registered.
	 */
	private ScannerCallback scannerCallback;

	private Context context;
	private BluetoothAdapter bluetoothAdapter;
	private Handler scanHandler;
	private BluetoothScanFinishTask scanFinishTask;

	public MceSdkBluetoothScanner(Context context, Handler scanHandler,
			BluetoothScanFinishTask scanFinishTask) {
		this.context = context;
		this.scanHandler = scanHandler;
		this.scanFinishTask = scanFinishTask;

		scannerCallback = new ScannerCallback();
	}

	/**
	 * Duplicates are judged by runtime class, not identity: a second listener whose class is
	 * already present is dropped even if it is a different object.
	 */
	public void addScannerListener(MceBluetoothScanner.BluetoothScannerListener scannerListener) {
		synchronized (SCANNER_LISTENERS) {
			for (MceBluetoothScanner.BluetoothScannerListener listener : SCANNER_LISTENERS) {
				if (listener.getClass().equals(scannerListener.getClass())) {
					Logger.d(TAG, "Listener class "
							+ scannerListener.getClass()
							+ " already exists - aborting addition");
					return;
				}
			}
			SCANNER_LISTENERS.add(scannerListener);
		}
	}

	void sendStartScan() {
		Logger.v(TAG, "Bluetooth callback start scan was called");
		synchronized (SCANNER_LISTENERS) {
			Logger.v(TAG, "Bluetooth callback start scan is being dispatched");
			for (MceBluetoothScanner.BluetoothScannerListener listener : SCANNER_LISTENERS) {
				listener.onScanStart();
			}
		}
	}

	void sendStopScan(boolean scanSuccessful) {
		Logger.v(TAG, "Bluetooth callback stop scan was called "
				+ scanSuccessful);
		synchronized (SCANNER_LISTENERS) {
			Logger.v(TAG, "Bluetooth callback stop scan is being dispatched");
			for (MceBluetoothScanner.BluetoothScannerListener listener : SCANNER_LISTENERS) {
				listener.onScanEnd(scanSuccessful);
			}
			SCANNER_LISTENERS.clear();
		}

	}

	void sendScanData(BluetoothDevice device, int rssi, byte[] scanRecord) {
		synchronized (SCANNER_LISTENERS) {
			Logger.v(TAG,
					"Bluetooth callback on scan result is being dispatched");
			for (MceBluetoothScanner.BluetoothScannerListener listener : SCANNER_LISTENERS) {
				listener.onNewScanData(device, rssi, scanRecord);
			}
		}
	}

	/*********************************
	 *********************************
	 **    Methods
	 *********************************
	 *********************************/

	private BluetoothAdapter getBluetoothAdapter() {
		// Returns null when there is no BluetoothManager service, no adapter, or an adapter that
		// is switched off; callers treat null as unable to scan.
		Logger.v(TAG, "Getting bluetooth adapter");
		BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			Logger.d(TAG, "Got null bluetooth adapter");
			return null;
		}

		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
			Logger.d(TAG, "Bluetooth is disabled, returning null adapter");
			bluetoothAdapter = null;
		}

		return bluetoothAdapter;
	}

	// Device scan callback.
	private class ScannerCallback extends ScanCallback {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			Logger.v(TAG, "Bluetooth callback on scan result was called");
			super.onScanResult(callbackType, result);
			// A result without a scan record has no advertisement data to pass on
			ScanRecord scanRecord = result.getScanRecord();
			if (scanRecord != null) {
				sendScanData(result.getDevice(), result.getRssi(), scanRecord.getBytes());
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
			// Batched results are replayed one by one through onScanResult, tagged as all-matches,
			// so they pass the same null-record check as single results.
			for (ScanResult result : results) {
				onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			Logger.v(TAG, "Bluetooth callback scan failed received: "
					+ errorCode);
			super.onScanFailed(errorCode);
			// Holding the task's lock keeps the flag change, unscheduling and early run together
			// against any other block locking the same task. Removing the pending post first keeps
			// it from running again later.
			synchronized (scanFinishTask) {
				scanFinishTask.setScanSuccessful(false);
				scanHandler.removeCallbacks(scanFinishTask);
				scanFinishTask.run();
			}
		}
	}

	// Start BLE scan.
	public boolean startScan(boolean fullScan) {
		// Listeners hear onScanStart before the adapter is checked, so they are told of a start
		// even when this method then returns false.
		sendStartScan();

		Logger.d(TAG, "Bluetooth scanner start scan was called [" + this
				+ "]");
		bluetoothAdapter = getBluetoothAdapter();
		if (bluetoothAdapter == null) {
			return false;
		}
		Logger.d(TAG, "Bluetooth scanner starting scan " + bluetoothAdapter
				+ " [" + this + "]");

		ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
		if (fullScan) {
			Logger.d(TAG, "Bluetooth scanner set to low latency");
			scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
		} else {
			Logger.d(TAG, "Bluetooth scanner set to low power");
			scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
		}

		try {
			// An empty filter list reports every advertisement. getBluetoothLeScanner returns null
			// once Bluetooth is off, so a radio switched off after the adapter check shows up as
			// the NullPointerException handled below. Availability is recorded only after the
			// start call returned.
			bluetoothAdapter.getBluetoothLeScanner().startScan(
					new LinkedList<ScanFilter>(),
					scanSettingsBuilder.build(), scannerCallback);
			// Scanning actually started, we can update availability
			BeaconsAvailabilityTracker.INSTANCE.updateAvailability(context,
					true, null);
		} catch (NullPointerException e) {
			Logger.d(TAG, "Bluetooth disabled during start operation ["
					+ this + "]");
			return false;
		}

		return true;
	}

	void stopScan(boolean scanSuccessful) {
		Logger.d(TAG, "Bluetooth scanner stop scan was called [" + this
				+ "]");
		// Listeners are told of the end and dropped before the platform scan is stopped, so this
		// happens even when the adapter is now off and no stop reaches the platform.
		sendStopScan(scanSuccessful);
		bluetoothAdapter = getBluetoothAdapter();
		if (bluetoothAdapter != null
				&& bluetoothAdapter.getBluetoothLeScanner() != null) {
			bluetoothAdapter.getBluetoothLeScanner().stopScan(scannerCallback);
		}
	}
}
