package cn.com.fenlatix.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.com.fenlatix.news.Support;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoverActivityTest {

	@Before
	public void setUp() throws Exception {
		Support.setUp();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void launchOpensHomeWithServerHeadlines() {
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
		Support.idleUntil(() -> cover.isFinishing());

		Intent home = shadowOf(cover).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		List<Map<String, Object>> headers = (List<Map<String, Object>>) home.getSerializableExtra("headerList");
		assertEquals(5, headers.size());
		String title = (String) headers.get(0).get("title");
		assertEquals(22, title.length());
		assertTrue(title.endsWith(".."));
	}
}
