/*
 * Drives MceSdkBluetoothScanner under Robolectric's shadow Bluetooth stack and records every
 * listener callback as one string in calls, so each test compares the whole sequence at once.
 * setUp wires the scanner and its BluetoothScanFinishTask to each other and to a main-looper
 * Handler. The tests post the finish task themselves with a 10000 ms delay and end the scan by
 * advancing the looper. The scan callback held by the shadow LE scanner is pulled out and invoked
 * directly to feed in results or a failure.
 */
package com.ibm.mce.sdk.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MceSdkBluetoothScannerTest {

	/**
	 * Shared by every Recorder of a test, so two listeners notified for the same event would show
	 * up as doubled entries.
	 */
	private final List<String> calls = new ArrayList<String>();
	private Context context;
	private BluetoothAdapter adapter;
	private Handler handler;
	private BluetoothScanFinishTask finishTask;
	private MceSdkBluetoothScanner scanner;

	/**
	 * Turns each callback into one string: "start", the device address with RSSI and record bytes,
	 * or "end" with its success flag.
	 */
	class Recorder implements MceBluetoothScanner.BluetoothScannerListener {
		public void onScanStart() {
			calls.add("start");
		}

		public void onNewScanData(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Arrays.toString prints the bytes as signed decimals, so a record of 2, 10, -4 reads
			// "[2, 10, -4]".
			calls.add(device.getAddress() + " " + rssi + " " + Arrays.toString(scanRecord));
		}

		public void onScanEnd(boolean scanSuccessful) {
			calls.add("end " + scanSuccessful);
		}
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		adapter = context.getSystemService(BluetoothManager.class).getAdapter();
		// The scanner is expected to refuse a scan while the adapter is off; the last test
		// switches it off again.
		shadowOf(adapter).setEnabled(true);
		handler = new Handler(Looper.getMainLooper());
		finishTask = new BluetoothScanFinishTask();
		scanner = new MceSdkBluetoothScanner(context, handler, finishTask);
		// The scanner takes the task in its constructor, so the task can only be given its scanner
		// afterwards, and it needs it before it first runs.
		finishTask.setScanner(scanner);
		scanner.addScannerListener(new Recorder());
	}

	/**
	 * Returns the first scan the shadow LE scanner holds as active, or null once the scanner has
	 * stopped it.
	 */
	private ShadowBluetoothLeScanner.ScanParams startedScan() {
		ShadowBluetoothLeScanner le = Shadow.extract(adapter.getBluetoothLeScanner());
		return le.getActiveScans().isEmpty() ? null : le.getActiveScans().get(0);
	}

	/**
	 * ScanRecord.parseFromBytes builds the record from the raw advertising bytes; the timestamp is
	 * 0 since no assertion reads it.
	 */
	private ScanResult result(String address, int rssi, byte... record) {
		return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record),
				rssi, 0L);
	}

	@Test
	public void fullScanDeliversResultsAndEndsByItsHandler() {
		assertTrue(scanner.startScan(true));
		// The test, not the scanner, schedules the end: the finish task runs when the main looper
		// is advanced by 10 s.
		handler.postDelayed(finishTask, 10000);
		ShadowBluetoothLeScanner.ScanParams scan = startedScan();
		// startScan(true) is expected to choose low-latency mode, while startScan(false) chooses
		// low power.
		assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());
		assertTrue(BeaconsAvailabilityTracker.INSTANCE.isAvailable(context));

		ScanCallback callback = scan.scanCallback();
		// a result without a scan record has nothing to pass on
		callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
				new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -80, 0L));
		ScanResult a = result("00:11:22:33:44:55", -60, (byte) 2, (byte) 1, (byte) 6);
		ScanResult b = result("66:77:88:99:AA:BB", -75, (byte) 2, (byte) 10, (byte) -4);
		callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, a);
		callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, b);
		// The batch delivers the same two results again, so each is expected twice in calls.
		callback.onBatchScanResults(Arrays.asList(a, b));
		// Runs the delayed finish task, which ends the scan with success and stops the active
		// scan.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

		String first = "00:11:22:33:44:55 -60 [2, 1, 6]";
		String second = "66:77:88:99:AA:BB -75 [2, 10, -4]";
		// The result without a record adds nothing, so there are six entries: start, a and b one
		// at a time, a and b again from the batch, then end true.
		assertEquals(Arrays.asList("start", first, second, first, second, "end true"), calls);
		assertNull(startedScan());
		// the listeners were cleared with the end
		callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, a);
		// Still six entries, so the late result reached no listener.
		assertEquals(6, calls.size());
	}

	@Test
	public void failedScanEndsAtOnce() {
		assertTrue(scanner.startScan(false));
		handler.postDelayed(finishTask, 10000);
		ShadowBluetoothLeScanner.ScanParams scan = startedScan();
		assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scan.scanSettings().getScanMode());

		// A failure is expected to report end false at once and to withdraw the pending finish
		// task from the handler.
		scan.scanCallback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);

		assertEquals(Arrays.asList("start", "end false"), calls);
		assertFalse(handler.hasCallbacks(finishTask));

		// the next scan of the same scanner is reported on its own
		scanner.addScannerListener(new Recorder());
		assertTrue(scanner.startScan(true));
		handler.postDelayed(finishTask, 10000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(Arrays.asList("start", "end false", "start", "end true"), calls);
	}

	@Test
	public void bluetoothOffFailsAfterStartAndSameListenerClassIsAddedOnce() {
		shadowOf(adapter).setEnabled(false);
		// A second Recorder of the same class: the single "start" below shows that the scanner
		// keeps one listener per class.
		scanner.addScannerListener(new Recorder());

		// With the adapter off, startScan still announces start but returns false, and no end is
		// reported.
		assertFalse(scanner.startScan(true));

		assertEquals(Arrays.asList("start"), calls);
		assertFalse(BeaconsAvailabilityTracker.INSTANCE.isAvailable(context));
	}
}
