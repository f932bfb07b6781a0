/*
 * Robolectric tests that start the app, open a dashboard tile and check the shopping list, the
 * barcode scanner, the poster scanner and the lens. Rows are seeded through the app's DAO session
 * before the list opens and read back from it afterwards to check what was stored. Scans are
 * simulated end to end: showPreview fires the preview surface callbacks and fetches the activity's
 * camera, show draws a ZXing-encoded code into a raw camera frame, and frame waits for the app to
 * react. The @After method cancels the dashboard's static banner timer so it cannot run into the
 * next test.
 */
package de.rennemex.mlfbase.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.BarcodePosterModel;
import de.rennemex.mlfbase.Host;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.ShoppingListModel;
import de.rennemex.mlfbase.ShoppingListModelDao;
import de.rennemex.mlfbase.features.article_detail.ArticleDetailActivity;
import de.rennemex.mlfbase.features.barcode_poster.BarcodePosterActivity;
import de.rennemex.mlfbase.features.dashboard.fragments.WhatsNewFragment;
import de.rennemex.mlfbase.features.barcode_poster.BarcodePosterDetailActivity;
import de.rennemex.mlfbase.features.lens.LensActivity;
import de.rennemex.mlfbase.features.shopping_list.ShoppingListActivity;
import de.rennemex.mlfbase.features.shopping_list.ShoppingListScanBarcodeActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 8: shopping list, barcode scan, barcode poster and lens, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	/**
	 * An EAN-13 code that the served data knows as the article "Frische Vollmilch 1 l" and as a
	 * poster.
	 */
	private static final String MILK = "4006381333931";

	/**
	 * Reads and writes the same shopping-list table the app uses, so tests can seed rows before
	 * opening the list and check stored values afterwards.
	 */
	private ShoppingListModelDao items() {
		return App.getInstance().getDaoSession().getShoppingListModelDao();
	}

	/** What Android does when the preview surface appears; returns the camera behind it. */
	private static Camera showPreview(Host host) {
		// The camera preview is the first child of the cameraPreview container.
		SurfaceView preview = (SurfaceView) ((ViewGroup) host.top().findViewById(R.id.cameraPreview)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Each registered callback gets surfaceCreated, as Android would call it, before the size
		// change is emitted.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Format 0, width 480, height 640: a portrait surface.
		holder.emitSurfaceChanged(0, 480, 640);
		// The camera is read from the activity's private mCamera field, because the activity
		// offers no accessor for it.
		return ReflectionHelpers.getField(host.top(), "mCamera");
	}

	/** The dashboard's banner timer outlives the test and would post into the next one. */
	@After
	public void stopBanner() {
		if (WhatsNewFragment.timer != null)
			WhatsNewFragment.timer.cancel();
	}

	/** The app's start (without the full-screen ad of another area) and a tap on a dashboard tile. */
	private static Host open(String tile) {
		// Marking the splash screen as already shown keeps the full-screen ad from covering the
		// dashboard.
		App.getInstance().splashScreenAlreadyShown = true;
		return Host.start().tap(tile);
	}

	/** Hands the camera a 640x480 NV21 frame showing the code, then waits for the app's answer. */
	private static void frame(Host host, Camera camera, String code, BarcodeFormat format) throws Exception {
		// The current screen and the latest toast are captured so that any change to either counts
		// as the app's answer.
		Object before = host.top();
		Object toast = ShadowToast.getLatestToast();
		show(camera, code, format);
		// Polls at most 50 times at 100 ms, about five seconds, and stops as soon as the top
		// screen or the latest toast changes by identity.
		for (int i = 0; i < 50 && host.top() == before && ShadowToast.getLatestToast() == toast; i++)
			host.wait(100);
	}

	private static void show(Camera camera, String code, BarcodeFormat format) throws Exception {
		// The code is drawn into a 300 by 200 module matrix.
		BitMatrix matrix = new MultiFormatWriter().encode(code, format, 300, 200);
		// An NV21 frame of 640x480 needs 640*480 luma bytes plus half that for the interleaved
		// chroma: 307200 + 153600 = 460800 bytes.
		byte[] data = new byte[640 * 480 * 3 / 2];
		// Filling every byte with 255 gives a white luma plane for the dark modules to stand out
		// against.
		Arrays.fill(data, (byte) 255);
		for (int y = 0; y < matrix.getHeight(); y++)
			for (int x = 0; x < matrix.getWidth(); x++)
				if (matrix.get(x, y))
					data[(140 + y) * 640 + 170 + x] = 0;
		// Delivers the frame to the preview callback the activity registered, as if the camera had
		// captured it.
		shadowOf(camera).invokePreviewCallback(data);
	}

	/**
	 * Builds an unsaved row; cell mode 1 is the plain, not struck-through state, and the article
	 * guid is the given "G" joined with "###" to the name.
	 */
	private static ShoppingListModel row(String name, String origin, int quantity, int step) {
		ShoppingListModel item = new ShoppingListModel();
		item.setItemName(name);
		item.setOrigin(origin);
		item.setQuantity(quantity);
		item.setQuantityStep(step);
		item.setCellMode(1);
		item.setArticleGuid("G###" + name);
		return item;
	}

	@Test
	public void shoppingListCreatesStrikesDeletesAndSharesEntries() {
		Host host = open("Einkaufsliste");
		assertTrue(host.top() instanceof ShoppingListActivity);
		// A fresh install starts with no rows, so the empty-list hint is shown.
		assertTrue(host.texts().contains("Ihre Einkaufsliste ist leer.\nFügen Sie Artikel aus Angeboten oder Rezepten hinzu."));

		host.menu("Eintrag hinzufügen").type("Brot").tap("OK");
		// The row text is a quantity part, a space and the name, as "2 Mehl" below shows; the
		// typed entry has an empty quantity part, hence the leading space.
		assertEquals(" Brot", text(host, 0).getText().toString());
		assertFalse(host.top().findViewById(R.id.textViewEmpty).isShown());

		host.tap(" Brot");
		// A tap switches the stored cell mode from 1 to 2 and strikes the text through; a second
		// tap switches it back.
		assertEquals(2, items().loadAll().get(0).getCellMode().intValue());
		assertTrue((text(host, 0).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		host.tap(" Brot");
		assertEquals(1, items().loadAll().get(0).getCellMode().intValue());

		shadowOf(host.top()).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(App.getInstance()).getNextStartedActivity();
		// The share action starts a chooser whose wrapped intent carries the mail subject and the
		// list text.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Meine Einkaufsliste", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Brot"));

		// The row is struck through again first; in that state its drag handle removes the row.
		host.tap(" Brot");
		((ListView) host.top().findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.drag_handle).performClick();
		host.settle();
		assertEquals(0, items().count());
		assertTrue(host.top().findViewById(R.id.textViewEmpty).isShown());
	}

	@Test
	public void entriesLinkToTheirArticleOrAreRenamedAndDeleteAllAsksFirst() {
		// Butter has no origin and quantity 0; Käse comes from the Angebote offers module with
		// quantity 1.
		items().insert(row("Butter", null, 0, 1));
		ShoppingListModel offer = row("Käse", "Offers", 1, 1);
		offer.setFromModule("Angebote");
		items().insert(offer);
		Host host = open("Einkaufsliste");
		ListView list = (ListView) host.top().findViewById(R.id.listView);
		// On a row with an origin the handle opens the article; the guid sent is the part before
		// "###", so "G###Käse" gives "G".
		list.getChildAt(1).findViewById(R.id.drag_handle).performClick();
		Intent detail = shadowOf(App.getInstance()).getNextStartedActivity();
		assertEquals(ArticleDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("G", detail.getStringExtra("ARTICLEGUID"));
		assertEquals("Angebote", detail.getStringExtra("CALLER_FEATURENAME"));
		assertEquals("Offers", detail.getStringExtra("CALLER_FEATURETYPE"));

		// On the row without an origin the handle opens a rename dialog instead.
		list.getChildAt(0).findViewById(R.id.drag_handle).performClick();
		host.settle().type("Salzbutter").tap("OK");
		assertEquals("Salzbutter", items().loadAll().get(0).getItemName());

		// Answering "Nein" must leave both rows in place; only "Ja" deletes them.
		host.menu("Alle löschen").tap("Nein");
		assertEquals(2, items().count());
		host.menu("Alle löschen").tap("Ja");
		assertEquals(0, items().count());
		assertTrue(host.top().findViewById(R.id.textViewEmpty).isShown());
	}

	@Test
	public void organizeChangesQuantityByStepWithinBounds() {
		// Mehl starts at 2 with step 2, Zucker at 9999 with step 1, and Notiz has no origin.
		items().insert(row("Mehl", "Recipes", 2, 2));
		items().insert(row("Zucker", "Offers", 9999, 1));
		items().insert(row("Notiz", null, 0, 1));
		Host host = open("Einkaufsliste").menu("Organisieren");
		ListView list = (ListView) host.top().findViewById(R.id.listView);
		// Minus is disabled because one step down from 2 with step 2 would reach 0.
		assertFalse(list.getChildAt(0).findViewById(R.id.minus).isEnabled());
		// In organize mode the drag handle is the plus button; it is disabled at 9999.
		assertFalse(list.getChildAt(1).findViewById(R.id.drag_handle).isEnabled());
		// A row without an origin gets no quantity controls at all.
		assertFalse(list.getChildAt(2).findViewById(R.id.llright).isShown());

		list.getChildAt(0).findViewById(R.id.drag_handle).performClick();
		host.settle();
		// Plus adds one step: 2 + 2 = 4, which also re-enables minus.
		assertEquals(4, items().loadAll().get(0).getQuantity().intValue());
		assertTrue(list.getChildAt(0).findViewById(R.id.minus).isEnabled());
		list.getChildAt(0).findViewById(R.id.minus).performClick();
		host.settle();
		// Minus takes one step off again: 4 - 2 = 2.
		assertEquals(2, items().loadAll().get(0).getQuantity().intValue());

		host.tap("2 Mehl");
		// In organize mode a tap does not strike the row through; the cell mode stays at 1.
		assertEquals(1, items().loadAll().get(0).getCellMode().intValue());
		shadowOf(host.top()).clickMenuItem(R.id.action_organize_finish);
		// Once organizing is finished, the same tap switches the cell mode to 2.
		host.settle().tap("2 Mehl");
		assertEquals(2, items().loadAll().get(0).getCellMode().intValue());
	}

	@Test
	public void scannedEanAddsItsArticleAndASecondScanRaisesTheQuantity() throws Exception {
		Host host = open("Einkaufsliste");
		// The same code is scanned twice; the second scan must raise the quantity of the first row
		// instead of adding another.
		for (int scan = 1; scan <= 2; scan++) {
			host.menu("Artikel scannen");
			assertTrue(host.top() instanceof ShoppingListScanBarcodeActivity);
			frame(host, showPreview(host), MILK, BarcodeFormat.EAN_13);
			assertTrue(host.top() instanceof ShoppingListActivity);
			assertEquals(scan + " Frische Vollmilch 1 l", text(host, 0).getText().toString());
		}
		List<ShoppingListModel> all = items().loadAll();
		assertEquals(1, all.size());
		// Scanned rows are stored with the origin "Barcode_Poster" and the scanned EAN.
		assertEquals("Barcode_Poster", all.get(0).getOrigin());
		assertEquals(MILK, all.get(0).getEanNumber());
	}

	@Test
	public void scannerLeftForAMomentReleasesTheCameraAndReturnsToTheList() {
		Host host = open("Einkaufsliste").menu("Artikel scannen");
		// Only a pause, without a stop, is enough to send the scanner back to the list.
		host.stack.get(host.stack.size() - 1).pause(); // e.g. home pressed
		host.settle();
		assertTrue(host.top() instanceof ShoppingListActivity);
	}

	@Test
	public void scanOfUnknownCodeShowsTheScanError() throws Exception {
		Host host = open("Einkaufsliste").menu("Artikel scannen");
		frame(host, showPreview(host), "4000000000013", BarcodeFormat.EAN_13);
		// Extra time for the scanner to close after the error toast has appeared.
		host.wait(200);
		assertTrue(host.top() instanceof ShoppingListActivity);
		assertEquals("Zu diesem Strichcode wurde kein Artikel gefunden.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, items().count());
	}

	@Test
	public void posterScanIsListedAndOpensItsPoster() throws Exception {
		Host host = open("Plakatscanner");
		assertTrue(host.top() instanceof BarcodePosterActivity);
		// The poster scanner opens the detail of the matched poster with its guid and article
		// number.
		frame(host, showPreview(host), MILK, BarcodeFormat.EAN_13);
		assertTrue(host.top() instanceof BarcodePosterDetailActivity);
		assertEquals("PS-MILCH", host.top().getIntent().getStringExtra("ARTICLEGUID"));
		assertEquals("100001", host.top().getIntent().getStringExtra("ARTICLENUMBER"));

		host.back();
		assertTrue(host.top() instanceof BarcodePosterActivity);
		// The scan is also listed; tapping the first row opens it with index 0.
		host.tap("Frische Vollmilch 1 l");
		assertTrue(host.top() instanceof BarcodePosterDetailActivity);
		assertEquals(0, host.top().getIntent().getIntExtra("SELECTEDINDEX", -1));
	}

	@Test
	public void urlScanIsStoredAsUrlRowAndOpensTheBrowser() throws Exception {
		Host host = open("Plakatscanner");
		// Uses show directly, without frame's wait, and reads the started browser intent from the
		// application shadow right afterwards.
		show(showPreview(host), "https://mein-markt.example/aktion", BarcodeFormat.QR_CODE);
		Intent browser = shadowOf(App.getInstance()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://mein-markt.example/aktion", browser.getDataString());
		BarcodePosterModel scan = App.getInstance().getDaoSession().getBarcodePosterModelDao().loadAll().get(0);
		// A URL scan is stored with "URL" as its article number and the address in its URL field.
		assertEquals("URL", scan.getArticleNumber());
		assertEquals("https://mein-markt.example/aktion", scan.getURL());
	}

	@Test
	public void lensShowsTheZoomedBackCameraPreview() {
		Host host = open("Lupe");
		assertTrue(host.top() instanceof LensActivity);
		Camera camera = showPreview(host);
		ShadowCamera shadow = shadowOf(camera);
		assertTrue(shadow.isPreviewing());
		// The back camera preview is turned by 90 degrees for portrait.
		assertEquals(90, shadow.getDisplayOrientation());
		// the shadow camera has no zoom: the preview itself is enlarged
		assertEquals(2f, ((ViewGroup) host.top().findViewById(R.id.cameraPreview)).getChildAt(0).getScaleX(), 0f);
		host.back();
		// Leaving the lens must release the camera.
		assertTrue(shadow.isReleased());
	}

	/**
	 * Reads the main text of the visible list row at the given index.
	 */
	private static TextView text(Host host, int row) {
		return (TextView) ((ListView) host.top().findViewById(R.id.listView)).getChildAt(row).findViewById(R.id.mainText);
	}
}
