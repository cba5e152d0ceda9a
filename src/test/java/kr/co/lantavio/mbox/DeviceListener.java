package kr.co.lantavio.mbox;

import java.io.File;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/** Brings the device stand-in (stubs/) up for the test run and down after it. */
public class DeviceListener extends RunListener {
	@Override
	public void testRunStarted(Description description) throws Exception {
		device.Device.start(new File(System.getProperty("mbox.disk")), "admin");
	}

	@Override
	public void testRunFinished(Result result) throws Exception {
		device.Device.stop();
	}
}
