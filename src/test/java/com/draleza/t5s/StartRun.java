/*
 * Builds the splash screen from a launcher intent, then runs the main looper in 100 ms steps until
 * that screen finishes. It then builds whichever activity the splash screen started, using the
 * intent it recorded. Each screen goes through show, which prints the activity's simple class name
 * and the text of every visible TextView, depth first. show then draws the decor view into a PNG
 * named after the class.
 */
package com.draleza.t5s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draleza.t5s.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start run (not part of the test suite): the phone's launcher opens the app against the
 * stand-in server; each screen reached is printed and drawn to target/screens/, up to the login
 * screen, which waits for the user.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun extends Harness {

	@Test
	public void start() throws Exception {
		// Columns follow Harness.contacts: id, lookup key, name, no photo uri, number.
		contacts.add(new Object[] {1, "k1", "Alice Able", null, "07700 900001"});
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity screen = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		show(screen);
		// The loop has no timeout of its own. idleFor moves the looper clock on, so messages
		// posted with a delay come due, and the sleep gives loopj's request threads time to
		// answer.
		while (!screen.isFinishing()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		Intent next = shadowOf(screen).getNextStartedActivity();
		// The class is loaded from the recorded intent's component name, and the same intent is
		// passed on, so the next screen sees its extras.
		show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
	}

	private static void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName());
		printTexts(root);
		// The bitmap takes the size the decor view was laid out at during setup. A later run
		// overwrites the same file name.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/" + activity.getClass().getSimpleName() + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
