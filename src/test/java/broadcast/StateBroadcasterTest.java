/*
 * Drives StateBroadcaster with ResultReceivers that record each delivery as "code:value". It
 * checks that a sticky event is replayed to a subscriber that joins later and that a non-sticky
 * event is not. It also checks that an unsubscribed receiver gets nothing more.
 */
package broadcast;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateBroadcasterTest {

	private static ResultReceiver collect(List<String> into) {
		return new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int code, Bundle data) {
				// A null bundle is recorded as "-", which is how the final non-sticky broadcast
				// with no data shows up as "11:-".
				into.add(code + ":" + (data == null ? "-" : data.getString("v")));
			}
		};
	}

	@Test
	public void stickyEventReachesLateSubscriberUntilUnsubscribed() {
		StateBroadcaster broadcaster = new StateBroadcaster();
		Bundle ready = new Bundle();
		ready.putString("v", "ready");
		// The trailing true marks the event as sticky, so it is kept for subscribers that come
		// later; the call below without it is not kept.
		broadcaster.broadcast("SkatServiceState", 12, ready, true);
		broadcaster.broadcast("SkatServiceState", 11, new Bundle());

		List<String> got = new ArrayList<>();
		// subscribe returns an id, and unsubscribe needs that id along with the same key and code.
		long id = broadcaster.subscribe("SkatServiceState", 12, collect(got));
		broadcaster.subscribe("SkatServiceState", 11, collect(got));
		// Only the sticky code 12 is replayed on subscription; the earlier non-sticky 11 is not.
		assertEquals(List.of("12:ready"), got);

		// Once unsubscribed, the second sticky 12 broadcast reaches no receiver, while the code 11
		// subscriber still gets its null-data event.
		broadcaster.unsubscribe("SkatServiceState", 12, id);
		broadcaster.broadcast("SkatServiceState", 12, null, true);
		broadcaster.broadcast("SkatServiceState", 11, null);
		assertEquals(List.of("12:ready", "11:-"), got);
	}
}
