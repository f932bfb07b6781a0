package de.rennemex.mlfbase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start command (not a test: surefire's default patterns skip it):
 * mvn -q test -Dtest=RunApp [-Dsteps="Angebote;back;menu:Impressum;type:Milch"] [-Ddata=sample-data]
 * Starts the portal stand-in and the app, then does each step (a visible text is tapped; menu:T picks a menu item;
 * type:T types; wait:MS lets time pass; back presses back), printing the shown texts and writing target/screens/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	private static android.widget.Toast lastToast;

	@Test
	public void run() throws Exception {
		Host host = Host.start();
		show(host, 0, "start");
		String steps = System.getProperty("steps", "");
		int n = 1;
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.isEmpty()) {
				continue;
			}
			if (step.equals("back")) {
				host.back();
			} else if (step.startsWith("menu:")) {
				host.menu(step.substring(5));
			} else if (step.startsWith("type:")) {
				host.type(step.substring(5));
			} else if (step.startsWith("wait:")) {
				Thread.sleep(Integer.parseInt(step.substring(5))); // background work (images) gets the time too
				host.wait(Integer.parseInt(step.substring(5)));
			} else {
				host.tap(step);
			}
			show(host, n++, step);
		}
	}

	private static void show(Host host, int n, String step) throws Exception {
		if (host.stack.isEmpty()) {
			System.out.println("== " + step + " -> the app is closed");
			return;
		}
		File png = new File(String.format("target/screens/%02d.png", n));
		host.screenshot(png);
		System.out.println("== " + step + " -> " + host.top().getClass().getSimpleName() + " (" + png + ")");
		for (String text : host.texts()) {
			System.out.println("   " + text);
		}
		if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
			lastToast = ShadowToast.getLatestToast();
			System.out.println("   [Toast] " + ShadowToast.getTextOfLatestToast());
		}
	}
}
