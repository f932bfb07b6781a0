/*
 * Robolectric tests of the feedback form reached from the "Honestly" tile and from a branch's
 * menu, answered against the local test portal. Answers are given through the form's views and
 * read back through the property objects held by the form's feedback store; row, label and
 * property all look a property up by id. Results are checked through the toast, the posts the
 * portal recorded and the form's visibility and required state. Each test sets the host field
 * through open or Host.start, and the @After method closes it.
 */
package de.rennemex.mlfbase.features.honestly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.Host;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.features.branches.BranchesDetailActivity;
import de.rennotia.android.sdk.FeedbackApi;
import de.rennotia.android.sdk.FeedbackProperty;
import de.rennotia.android.sdk.FeedbackSection;
import de.rennotia.android.sdk.HonestlyFormActivity;
import de.rennotia.android.sdk.HonestlyWebFullActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HonestlyTest {
	/**
	 * Toast shown after a successful send; it names the branch the feedback went to.
	 */
	private static final String THANKS = "Vielen Dank für Ihr Feedback an Markt Mitte!";
	private Host host;

	/** Leaves the app, so that its banner timer posts nothing into the next test. */
	@After
	public void leave() {
		host.close();
	}

	@Test
	public void tileOpensFormAndSendPostsTheAnswersAndShowsTheServerText() throws Exception {
		open("Honestly");
		assertEquals("Feedback", host.top().getTitle().toString());
		host.tap("Nutzungsbedingungen");
		assertTrue(host.top() instanceof HonestlyWebFullActivity);
		WebView page = (WebView) ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0);
		// The terms page is loaded from the portal with the client and language as query
		// parameters.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(Host.portal() + "feedback/termsofuse?client=android&lang="));
		host.back();
		// Send stays disabled until the required questions are answered.
		assertFalse(send().isEnabled());
		// Property 1 gets 4 stars and id -1 gets 5; in the post the latter appears as the
		// top-level Value rather than as a rating property.
		rate(1, 4);
		rate(-1, 5);
		host.tap("Bitte wählen").tap("Ja");
		assertTrue(send().isEnabled());
		host.tap("Feedback senden");
		waitFor(() -> !(host.top() instanceof HonestlyFormActivity));
		assertEquals(THANKS, ShadowToast.getTextOfLatestToast());
		String posts = get("feedback/posts");
		// Choosing "Ja" is sent as value 21 for property 2, next to property 1's 4 stars and an
		// empty text.
		assertTrue(posts, posts.contains("\"RatingProperties\":[{\"Id\":1,\"Value\":4},{\"Id\":2,\"Value\":21}],\"Text\":\"\",\"Value\":5"));
		assertTrue(posts.contains("\"StoreId\":\"S1001\""));
	}

	@Test
	public void rulesShowPropertiesAndMakeThemRequired() {
		open("Honestly");
		// Properties 3, 4 and 5 start hidden until rules show them.
		assertTrue(property(4).isHidden() && property(3).isHidden() && property(5).isHidden());
		host.tap("Bitte wählen").tap("Ja");
		rate(1, 2); // SMALLER 3: shows 4 and makes it required
		assertFalse(property(4).isHidden());
		// A trailing asterisk marks the property as required.
		assertEquals("Was können wir besser machen? *", label(4));
		assertFalse(send().isEnabled());
		((EditText) row(4).findViewById(R.id.hy__rating_property_view_line)).setText("Mehr Kassen");
		assertTrue(send().isEnabled());
		host.tap("Ja").tap("Nein"); // option 22: shows the multiple select 3 and makes it required
		assertFalse(property(3).isHidden());
		assertFalse(send().isEnabled());
		host.tap("---").tap("Anderes").tap("OK"); // option 33: shows 5 and its extra text field
		assertTrue(send().isEnabled());
		assertFalse(property(5).isHidden());
		assertEquals(View.VISIBLE, row(3).findViewById(R.id.hy__rating_property_view_addon_multi).getVisibility());
		rate(6, 5); // EQUAL 5 makes 5 required
		assertEquals("Details *", label(5));
		assertFalse(send().isEnabled());
		rate(6, 4); // no longer EQUAL; BIGGER 3 keeps 5 shown
		assertEquals("Details", label(5));
		assertTrue(send().isEnabled());
	}

	@Test
	public void branchFeedbackItemOpensFormOfTheBranchAndShowsTheAnswer() {
		open("Filialen");
		// The branch detail's menu opens the form for that branch.
		host.tap("Markt Mitte").menu("Feedback geben");
		waitFor(() -> host.texts().contains("Freundlichkeit"));
		// Going back returns to the branch detail, and the form can be opened from its menu again.
		host.back();
		assertTrue(host.top() instanceof BranchesDetailActivity);
		host.menu("Feedback geben");
		waitFor(() -> host.texts().contains("Freundlichkeit"));
		host.tap("Bitte wählen").tap("Ja").tap("Feedback senden");
		waitFor(() -> host.top() instanceof BranchesDetailActivity);
		assertEquals(THANKS, ShadowToast.getTextOfLatestToast());
		// Opening the form through the branch sets the "opened" flag in the HONESTLY preferences.
		assertTrue(host.top().getSharedPreferences("HONESTLY", 0).getBoolean("opened", false));
	}

	@Test
	public void photoFromCameraOrGalleryIsAttachedAndCanBeRemoved() throws Exception {
		open("Honestly");
		HonestlyFormActivity form = (HonestlyFormActivity) host.top();
		// A small PNG in the cache directory serves as the picked or captured photo.
		File photo = new File(form.getCacheDir(), "test.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		host.tap("Bild auswählen");
		// Imitates the gallery returning the file's URI for the pick request.
		shadowOf(form).receiveResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
				Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		host.settle();
		assertTrue(host.texts().contains("Bild entfernen"));
		// While a photo is attached, the camera button is made invisible.
		assertEquals(View.INVISIBLE, form.findViewById(R.id.hy__open_camera_button).getVisibility());
		host.tap("Bild entfernen");
		assertFalse(host.texts().contains("Bild entfernen"));
		host.tap("Foto aufnehmen");
		// The capture request asks the camera to write to a content URI.
		Intent capture = shadowOf(form).peekNextStartedActivityForResult().intent;
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", output.getScheme());
		File dir = new File(form.getCacheDir(), "hy__photos");
		// The photo is put where the camera would have written it, under the URI's last path
		// segment in hy__photos.
		assertTrue(photo.renameTo(new File(dir, output.getLastPathSegment())));
		shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
		host.settle();
		assertTrue(host.texts().contains("Bild entfernen"));
		// After the capture result, no file is left in hy__photos.
		assertEquals(0, dir.list().length);
	}

	@Test
	public void answersSurviveRotation() {
		open("Honestly");
		rate(1, 2);
		host.tap("Bitte wählen").tap("Sonstiges");
		// Recreating the top activity imitates a rotation; the wait lets the form rebuild.
		host.stack.get(host.stack.size() - 1).recreate();
		host.wait(600);
		assertEquals(2, (int) ((RatingBar) row(1).findViewById(R.id.hy__rating_property_view_star)).getRating());
		// "Sonstiges" is option position 3 and shows its extra field; the required mark from the
		// 2-star rating is kept as well.
		assertEquals(3, ((Spinner) row(2).findViewById(R.id.hy__rating_property_view_spinner)).getSelectedItemPosition());
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.hy__rating_property_view_addon).getVisibility());
		assertEquals("Was können wir besser machen? *", label(4));
	}

	@Test
	public void storeFromSettingsThatServerDoesNotKnowShowsLoadError() {
		host = Host.start();
		// A store id the portal does not know is set before the tile is tapped, so loading the
		// form fails.
		App.preferences.edit().putString(App.HonestlyKey, "S9999").commit();
		closeSplash();
		host.tap("Honestly");
		waitFor(() -> host.texts().contains("Das Feedback-Formular konnte nicht geladen werden."));
	}

	@Test
	public void failedSendOffersRetry() {
		open("Honestly");
		host.tap("Bitte wählen").tap("Ja");
		// Port 1 on the local host refuses the connection, so the first send fails; the portal
		// address is set back before retrying.
		FeedbackApi.setServerUrl("http://127.0.0.1:1/");
		host.tap("Feedback senden");
		waitFor(() -> host.texts().contains("Ihr Feedback konnte nicht gesendet werden."));
		FeedbackApi.setServerUrl(Host.portal());
		host.tap("Erneut versuchen");
		waitFor(() -> !(host.top() instanceof HonestlyFormActivity));
		assertEquals(THANKS, ShadowToast.getTextOfLatestToast());
	}

	private void open(String tile) {
		host = Host.start();
		closeSplash();
		host.tap(tile);
		// Only the feedback tile waits for the form's "Freundlichkeit" question; other tiles
		// return right after the tap.
		if (tile.equals("Honestly")) {
			waitFor(() -> host.texts().contains("Freundlichkeit"));
		}
	}

	private void closeSplash() {
		if (host.texts().contains("Schließen")) {
			host.tap("Schließen");
		}
	}

	private void waitFor(BooleanSupplier condition) {
		// Polls up to 100 times at 50 ms, about five seconds, then fails with the texts shown at
		// that moment.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			host.wait(50);
		}
		assertTrue("timed out; shown: " + host.texts(), condition.getAsBoolean());
	}

	private FeedbackProperty property(int id) {
		// Searches every section of the form for the id and fails when none has it.
		for (FeedbackSection section : ((HonestlyFormActivity) host.top()).getFeedbackStore().getSections()) {
			for (FeedbackProperty property : section.getProperties()) {
				if (property.getId() == id) {
					return property;
				}
			}
		}
		throw new AssertionError("no property " + id);
	}

	private View row(int id) {
		return property(id).getView();
	}

	private String label(int id) {
		// Each property names the id of its own label view.
		return ((TextView) row(id).findViewById(property(id).getTextViewId())).getText().toString();
	}

	private View send() {
		return host.top().findViewById(R.id.hy__store_sendfeedback);
	}

	private void rate(int id, int stars) {
		((RatingBar) row(id).findViewById(R.id.hy__rating_property_view_star)).setRating(stars);
		host.settle();
	}

	private static String get(String path) throws Exception {
		// Returns what the portal reports at that path, decoded as UTF-8.
		try (InputStream in = new URL(Host.portal() + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
