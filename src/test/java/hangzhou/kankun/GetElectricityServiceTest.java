/*
 * Runs the update check of GetElectricityService against an UpdateServer that reports a given
 * version code, then follows the offer dialog either through download and install or to an error.
 * start sets the static canConnect back to true, so a false from an earlier test does not carry
 * over, and starts the server before the service is created and started. A null version starts no
 * server at all.
 */
package hangzhou.kankun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.UpdateServer;

/** The update check on first start, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class GetElectricityServiceTest {
	UpdateServer server;

	/**
	 * The null check covers the test that starts no server and the failed-download test, which
	 * stops the server itself.
	 */
	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	GetElectricityService start(Integer verCode) throws Exception {
		GetElectricityService.canConnect = true;
		if (verCode != null) {
			server = new UpdateServer(verCode);
			server.start();
		}
		return Robolectric.buildService(GetElectricityService.class).create().startCommand(0, 1).get();
	}

	static String message(Dialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		// Version 2 counts as newer, so the service must offer the update.
		final GetElectricityService s = start(2);
		PlugTestBase.waitFor(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本，是否更新？", message(offer));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PlugTestBase.waitFor(5000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		// Once the install activity has started, the progress bar must stand at 100 and be closed,
		// and the downloaded file must be APK_SIZE bytes long.
		assertEquals(100, s.pBar.getProgress());
		assertFalse(s.pBar.isShowing());
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(UpdateServer.APK_SIZE, new File(install.getData().getPath()).length());
		assertTrue(GetElectricityService.canConnect);
		// The isFirst_up flag in the isFirst preferences must be cleared after the check.
		assertFalse(s.getSharedPreferences("isFirst", 0).getBoolean("isFirst_up", true));

		// the battery level is kept
		s.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30).putExtra("scale", 50));
		shadowOf(Looper.getMainLooper()).idle();
		// A level of 30 on a scale of 50 is kept as a percentage: 30 * 100 / 50 = 60.
		assertEquals(60, GetElectricityService.nowElectricity);
	}

	@Test
	public void noServerMeansNoRelay() throws Exception {
		start(null);
		// With nothing listening, the service must set canConnect false and show no dialog.
		PlugTestBase.waitFor(5000, () -> !GetElectricityService.canConnect);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void sameVersionShowsNoDialog() throws Exception {
		start(1);
		// Nothing marks the end of a check that shows nothing, so the test sleeps and then drains
		// the looper before asserting that no dialog appeared.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(GetElectricityService.canConnect);
	}

	@Test
	public void failedDownloadShowsTheError() throws Exception {
		GetElectricityService s = start(3);
		PlugTestBase.waitFor(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// Stopping the server after the offer makes the download fail, and setting the field to
		// null keeps the After method from stopping it twice.
		server.stop();
		server = null;
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The error arrives as a new AlertDialog, which the test tells apart from the offer by
		// identity.
		PlugTestBase.waitFor(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != offer);
		assertEquals("下载失败，请稍后再试", message(ShadowAlertDialog.getLatestAlertDialog()));
		assertFalse(s.pBar.isShowing());
	}
}
