/*
 * Tests of the branches and events modules: branch detail data, its map and the intents its
 * buttons start, gaps in branch data, the feedback form, and event details with their signup and
 * market actions. start stores each host in the static last so close can end it after the test,
 * and dismisses the what's-new dialog with back. click performs a view click and returns the next
 * activity the app started, or null when none was.
 */
package de.rennemex.mlfbase.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ViewSwitcher;

import com.google.android.gms.maps.CameraUpdate;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.Host;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.features.branches.BranchesDetailActivity;
import de.rennemex.mlfbase.features.events.EventsDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BranchesEventsTest {

	static Host last;

	/** Leaves the app at the end of a test, so its banner timer cannot post into the next one. */
	@After
	public void close() {
		last.close();
	}

	/** Starts the app and closes the what's-new splash if it shows. */
	static Host start() {
		Host host = last = Host.start();
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			host.back();
		}
		return host;
	}

	static Host open(String module) {
		return start().tap(module);
	}

	private static Intent click(Host host, int id) {
		host.top().findViewById(id).performClick();
		return shadowOf(host.app).getNextStartedActivity();
	}

	@Test
	public void branchDetailShowsDataMarkerAndButtonIntents() {
		Host host = open("Filialen").tap("Markt Mitte");
		Activity detail = host.top();
		assertTrue(detail instanceof BranchesDetailActivity);
		assertTrue(host.texts().containsAll(java.util.Arrays.asList("Markt Mitte", "Frau Muster", "Kundenparkplatz, Lieferservice")));

		GoogleMap map = ((MapFragment) detail.getFragmentManager().findFragmentById(R.id.map)).getMap();
		// The map keeps the markers and camera updates it received in lists: one marker at the
		// branch's coordinates, the first update centered on it, and the last setting zoom 15.
		assertEquals(1, map.markers.size());
		assertEquals("Markt Mitte", map.markers.get(0).title);
		assertEquals(52.52, map.markers.get(0).position.latitude, 1e-9);
		assertEquals(13.405, map.markers.get(0).position.longitude, 1e-9);
		CameraUpdate zoom = map.cameraUpdates.get(map.cameraUpdates.size() - 1);
		assertEquals(15f, zoom.zoom, 0f);
		assertEquals(52.52, map.cameraUpdates.get(0).target.latitude, 1e-9);

		ViewSwitcher switcher = (ViewSwitcher) detail.findViewById(R.id.imageSwitcher);
		// Each tap on "Karte" flips the switcher between child 1 and child 0.
		host.tap("Karte");
		assertEquals(1, switcher.getDisplayedChild());
		host.tap("Karte");
		assertEquals(0, switcher.getDisplayedChild());

		// The directions link queries the address as street and city joined by a comma.
		assertEquals("geo:0,0?q=Hauptstraße 1,Berlin", click(host, R.id.buttonDirections).getData().toString());
		assertEquals("http://mein-markt.example/mitte", click(host, R.id.buttonWebsite).getData().toString());
		Intent dial = click(host, R.id.buttonCall);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:030123456", dial.getData().toString());
		// The mail button starts an intent whose EXTRA_INTENT holds the mail: the address, a
		// subject with the branch name and a body with the street.
		Intent mail = click(host, R.id.buttonMail).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mitte@mein-markt.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Anfrage an Markt Mitte", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Hauptstraße 1"));
	}

	@Test
	public void branchWithoutCoordinatesHasNoMapNorMapButton() {
		Host host = open("Filialen").tap("Markt Nord");
		GoogleMap map = ((MapFragment) host.top().getFragmentManager().findFragmentById(R.id.map)).getMap();
		// Without coordinates no marker is set, and both the map and website buttons are hidden.
		assertTrue(map.markers.isEmpty());
		assertEquals(View.GONE, host.top().findViewById(R.id.buttonMap).getVisibility());
		assertEquals(View.GONE, host.top().findViewById(R.id.buttonWebsite).getVisibility());
	}

	@Test
	public void branchDataWithGapsIsShownAndItsButtonsStillWork() {
		Host host = start();
		// Gives one branch a JSON null place and empty coordinate strings, and the other a Java
		// null manager and a homepage without a scheme.
		Host.article("Filialen", "branch-nord", "Ort", JsonNull.INSTANCE);
		Host.article("Filialen", "branch-nord", "Lat", new JsonPrimitive(""));
		Host.article("Filialen", "branch-nord", "Lng", new JsonPrimitive(""));
		Host.article("Filialen", "branch-mitte", "Marktleiter", null);
		Host.article("Filialen", "branch-mitte", "Homepage", new JsonPrimitive("www.mein-markt.example/mitte"));
		host.tap("Filialen");
		assertTrue(host.texts().containsAll(java.util.Arrays.asList("Markt Mitte", "Berlin", "Markt Nord")));
		host.tap("Markt Nord");
		// Empty coordinate strings hide the map button just as missing ones do.
		assertEquals(View.GONE, host.top().findViewById(R.id.buttonMap).getVisibility());

		host.back().tap("Markt Mitte");
		assertEquals("http://www.mein-markt.example/mitte", click(host, R.id.buttonWebsite).getData().toString());
		Intent mail = click(host, R.id.buttonMail).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Markt Mitte"));
	}

	@Test
	public void feedbackFormIsOpenedWithStoreIdAndItsResultIsShown() {
		Host host = open("Filialen").tap("Markt Mitte");
		Activity detail = host.top();
		host.menu("Feedback geben");
		// The form receives the branch's store id; back returns to the same detail instance.
		assertEquals("S1001", host.top().getIntent().getStringExtra("StoreId"));
		host.back();
		assertTrue(host.top() == detail);

		host.menu("Feedback geben");
		// Simulates the form finishing with a response; the detail shows it as a toast and stores
		// "opened" in the HONESTLY preferences.
		host.top().setResult(Activity.RESULT_OK, new Intent().putExtra("FeedbackResponse", "Danke!"));
		host.top().finish();
		host.settle();
		assertTrue(host.top() == detail);
		assertEquals("Danke!", ShadowToast.getTextOfLatestToast());
		assertTrue(detail.getSharedPreferences("HONESTLY", Activity.MODE_PRIVATE).getBoolean("opened", false));
	}

	@Test
	public void eventOpensItsDetailByIndexWithSignupAndMarket() {
		Host host = open("Veranstaltungen").tap("Kochkurs");
		assertTrue(host.top() instanceof EventsDetailActivity);
		// The event is passed to the detail by index, here 1.
		assertEquals(1, host.top().getIntent().getIntExtra("SELECTEDINDEX", -1));
		assertTrue(host.texts().contains("Gemeinsam kochen mit dem Küchenteam."));
		// host.menu fails with an AssertionError when the item is missing, which is expected here;
		// the IllegalStateException is not caught, so it fails the test if signup is shown.
		try {
			host.menu("Anmelden");
			throw new IllegalStateException("signup shown for an event without link");
		} catch (AssertionError expected) {
		}

		host.back().tap("Weinprobe");
		// The signup item is clicked directly and opens the event's link; "Zum Markt" then opens
		// the detail of that event's branch.
		shadowOf(host.top()).clickMenuItem(R.id.action_signup);
		assertEquals("http://mein-markt.example/anmelden", shadowOf(host.app).getNextStartedActivity().getData().toString());
		host.menu("Zum Markt");
		assertTrue(host.top() instanceof BranchesDetailActivity);
		assertEquals("Markt Mitte", host.top().getTitle().toString());
	}

	@Test
	public void marketDoesNothingWhileBranchesAreNotCached() {
		Host host = open("Veranstaltungen").tap("Weinprobe");
		// With the branches cache gone, the market action starts nothing and leaves the detail
		// open.
		Host.dropCache("Branches");
		shadowOf(host.top()).clickMenuItem(R.id.action_market);
		assertNull(shadowOf(host.app).getNextStartedActivity());
		assertFalse(host.top().isFinishing());
	}
}
