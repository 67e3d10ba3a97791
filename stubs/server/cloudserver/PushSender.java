/*
 * STAND-IN for GCM's sending side, which is Google's and is not rebuilt. It records each push that
 * CloudServer hands it (the registration id and the data) and logs it; nothing reaches a device.
 * Tests read the records and deliver them to the app's GCMIntentService themselves.
 */
package cloudserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PushSender {

	public static class Push {
		public final String registrationId;
		public final Map<String, String> data;

		Push(String registrationId, Map<String, String> data) {
			this.registrationId = registrationId;
			this.data = data;
		}
	}

	private final List<Push> sent = new ArrayList<Push>();

	/**
	 * Accepts any registration id without failing, unlike GCM, which reports errors such as an
	 * unregistered or invalid id.
	 */
	public synchronized void send(String registrationId, Map<String, String> data) {
		sent.add(new Push(registrationId, data));
		System.out.println("push to " + registrationId + ": " + data);
	}

	public synchronized List<Push> sent() {
		return new ArrayList<Push>(sent);
	}
}
