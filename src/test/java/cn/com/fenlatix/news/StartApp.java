/*
 * Runs the app under Robolectric. It resets shared state through Support.setUp, builds
 * CoverActivity and waits for it to finish, then starts the recorded HomeActivity and waits until
 * the list holds real rows. Each screen's decor view is drawn into a 480x800 bitmap. Every wait
 * goes through Support.idleUntil, so background loading must post its results to the main looper.
 */
package cn.com.fenlatix.news;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fenlatix.news.activity.CoverActivity;
import cn.com.fenlatix.news.activity.HomeActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the stub news server, launches CoverActivity as the
 * launcher would, then the HomeActivity it opens; writes a PNG of each screen under target/ and
 * prints the home screen's tab labels and list titles. Left out of the test run by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * The six tab button ids, in the order their labels are printed.
	 */
	private static final int[] TABS = { R.id.people_button, R.id.network_button, R.id.industry_button,
			R.id.buy_button, R.id.data_button, R.id.more_button };

	@Test
	public void start() throws Exception {
		Support.setUp();
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
		// Captured before the wait, so the image shows the cover as it was first laid out.
		writePng(cover, "target/cover.png");
		// The cover starts home before it finishes, so Support.start can then read that recorded
		// intent.
		Support.idleUntil(() -> cover.isFinishing());

		HomeActivity home = Support.start(cover, HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.article_listview);
		// Headers and footers count in getCount, so rows have loaded only when the count is higher
		// than both together. For example, one header and one footer need a count of at least 3.
		Support.idleUntil(() -> list.getAdapter() != null
				&& list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		writePng(home, "target/home.png");

		StringBuilder tabs = new StringBuilder("Tabs:");
		for (int id : TABS) {
			tabs.append(' ').append(((Button) home.findViewById(id)).getText());
		}
		System.out.println(tabs);
		System.out.println("Headline: " + ((TextView) home.findViewById(R.id.top_text)).getText());
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Header and footer positions do not return Maps and are skipped; article rows are
			// Maps with a title key.
			if (adapter.getItem(i) instanceof Map) {
				System.out.println("- " + ((Map<?, ?>) adapter.getItem(i)).get("title"));
			}
		}
		System.out.println("Screens: target/cover.png target/home.png");
	}

	private static void writePng(Activity activity, String path) throws Exception {
		// Under the test runner nothing sizes the window, so the decor view is measured and laid
		// out at exactly 480x800 by hand before drawing.
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
