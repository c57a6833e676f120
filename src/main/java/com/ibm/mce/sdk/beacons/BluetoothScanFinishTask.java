/*
 * Calls stopScan on its scanner with the stored success flag, then resets the flag to true so the
 * task can be posted again for the next scan.
 */
package com.ibm.mce.sdk.beacons;

/**
 * Ends a scan of its MceSdkBluetoothScanner. The caller posts it to the scanner's Handler for
 * the scan's length; the scanner runs it at once when the scan fails.
 */
public class BluetoothScanFinishTask implements Runnable {

	private MceSdkBluetoothScanner scanner;
	private boolean scanSuccessful = true;

	/**
	 * Must be set before run, which calls the scanner directly.
	 */
	public void setScanner(MceSdkBluetoothScanner scanner) {
		this.scanner = scanner;
	}

	public void setScanSuccessful(boolean scanSuccessful) {
		this.scanSuccessful = scanSuccessful;
	}

	@Override
	public synchronized void run() {
		scanner.stopScan(scanSuccessful);
		// Reset so a failure marked for one scan does not carry into the next.
		scanSuccessful = true;
	}
}
