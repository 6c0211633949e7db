/*
 * Binds SmartPlugService under Robolectric and drives it through its AIDL interface against plugs
 * saved beforehand. It checks the list the service builds, the switch and status calls and their
 * -1 and 0 results for bad input, then round-trips a PlugInfo through a Parcel. bind() must run
 * before socketClosed(), which reads a field of the service that bind() stored.
 */
package hangzhou.kankun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import java.net.DatagramSocket;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import service.aidl.ISmartPlugService;
import service.aidl.SmartPlugService;
import service.model.PlugInfo;

/** The bound service lists, switches and reads the plugs over the cloud. */
public class SmartPlugServiceTest extends PlugTestBase {

	SmartPlugService plugService;

	/**
	 * Creates the service, then wraps the binder from onBind with Stub.asInterface, so calls go
	 * through the interface a client would use.
	 */
	ISmartPlugService bind() {
		plugService = Robolectric.buildService(SmartPlugService.class).create().get();
		return ISmartPlugService.Stub.asInterface(plugService.onBind(new Intent("service.aidl.ISmartPlugService")));
	}

	/**
	 * Reads the private cmdSocket by reflection, so the test can check the service closed its
	 * socket after each call.
	 */
	boolean socketClosed() {
		return ((DatagramSocket) ReflectionHelpers.getField(plugService, "cmdSocket")).isClosed();
	}

	@Test
	public void listsSwitchesAndReadsPlugs() throws Exception {
		// The name is saved as a prefix, then '%', then the name; the list shows only the part
		// after '%', and the asserts expect isDirect 0 for p2 and 1 for p1.
		savePlug(MAC, "p2%台灯", WORD);
		savePlug("AC:CF:23:00:00:09", "p1%直连_x", "pw9");
		ISmartPlugService service = bind();
		List<PlugInfo> list = service.getPlugList();
		assertEquals(2, list.size());
		assertEquals(MAC, list.get(0).getPlugMac());
		assertEquals("台灯", list.get(0).getPlugName());
		assertEquals(0, list.get(0).getIsDirect());
		assertEquals(0, list.get(0).getPlugStatue());
		assertEquals(1, list.get(1).getIsDirect());
		assertEquals(-1, list.get(1).getPlugStatue());

		// Returns the new state: the plug starts at status 0, and after switching it reads 1 and
		// open.
		assertEquals(1, service.switchPlug(MAC));
		assertTrue(socketClosed());
		assertEquals("open", plug.state);
		// The command right after wan:open is the last one received, so wan:open sits second from
		// the end.
		assertEquals("wan:open", plug.received.get(plug.received.size() - 2));
		assertEquals(1, service.getPlugStatus(MAC));
		assertTrue(socketClosed());
		assertEquals(0, service.switchPlug(MAC));
		assertEquals("close", plug.state);

		// Both calls give -1 for the p1 plug; for an unknown mac, status gives 0 while switching
		// gives -1.
		assertEquals(-1, service.switchPlug("AC:CF:23:00:00:09"));
		assertEquals(-1, service.getPlugStatus("AC:CF:23:00:00:09"));
		assertEquals(0, service.getPlugStatus("00:00:00:00:00:00"));
		assertEquals(-1, service.switchPlug("00:00:00:00:00:00"));

		// a wrong password leaves the plug as it was and keeps the row's port and ip
		plug.password = "changed";
		assertEquals(-1, service.switchPlug(MAC));
		assertEquals("close", plug.state);
		assertEquals(Integer.toString(SmartwifiActivity.PLUG_PORT), dbField(MAC, 1));
		assertEquals("127.0.0.255", dbField(MAC, 3));
	}

	@Test
	public void plugInfoSurvivesAParcel() {
		PlugInfo info = new PlugInfo();
		info.setPlugMac(MAC);
		info.setPlugName("台灯");
		info.setPlugStatue(1);
		info.setIsDirect(1);
		Parcel p = Parcel.obtain();
		info.writeToParcel(p, 0);
		// Rewinds so the reads start at the first field, which shows mac and name are written
		// first, in that order.
		p.setDataPosition(0);
		assertEquals(MAC, p.readString());
		assertEquals("台灯", p.readString());
		// Rewinds again, so CREATOR does not start after the two strings already read.
		p.setDataPosition(0);
		PlugInfo back = PlugInfo.CREATOR.createFromParcel(p);
		assertEquals(MAC, back.getPlugMac());
		assertEquals("台灯", back.getPlugName());
		assertEquals(1, back.getPlugStatue());
		assertEquals(1, back.getIsDirect());
	}
}
