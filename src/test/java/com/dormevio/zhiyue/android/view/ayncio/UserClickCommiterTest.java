/*
 * Robolectric test of click and view counting. The commiter records phone, ad, link and SMS events
 * for signed-in member k1, and a callback collects the server's message for each later commit. The
 * API is then called directly to check the counts kept for SMS traces and article views.
 */
package com.dormevio.zhiyue.android.view.ayncio;

import static com.dormevio.zhiyue.android.Servers.settle;
import static org.junit.Assert.assertEquals;

import com.dormevio.zhiyue.android.Servers;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.model.meta.sp.SpItem;
import com.dormevio.zhiyue.android.utils.json.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserClickCommiterTest {
	final List<String> counts = new ArrayList<String>();

	final UserClickCommiter.UserClickCommiterCallback callback = new UserClickCommiter.UserClickCommiterCallback() {
		@Override
		public void handle(Exception e, ActionMessage message) {
			// Stores the exception text on failure, so a failure shows up in the list comparison
			// instead of being lost.
			counts.add(e != null ? e.toString() : message.getMessage());
		}
	};

	@Test
	public void countsClicksAndViews() throws Exception {
		ZhiyueApplication application = Servers.signIn("k1");
		UserClickCommiter commiter = new UserClickCommiter(application);
		commiter.commitTel("13800000000", "k-a1", null);
		commiter.commitAd("k-a1", "img1");
		commiter.commitUrlClick("http://example.org/", "k-a1");
		commiter.traceSMS("bind", "send", "13800000000", "1");
		settle();
		for (String type : new String[] { "tel", "ad", "url" }) {
			commiter.commit(type, "", "k-a1", null, callback);
			settle();
		}
		SpItem taxi = JsonParser.getValueEx("{\"itemId\":\"sp1\",\"phone\":\"96520\"}", SpItem.class);
		commiter.commitSpTel("96520", "k-sp1", "", taxi, callback);
		settle();
		commiter.commitShopTel("96520", "k-sp1", callback);
		settle();
		// The test expects 2 for tel, ad and url, each recorded once before its counted commit,
		// then 1 for the first service tel and 2 for the shop tel after it on the same k-sp1.
		assertEquals(List.of("2", "2", "2", "1", "2"), counts);
		assertEquals(1, taxi.getTimes());
		assertEquals(1, JsonParser.getArrayEx(application.getUserSettings().getSpLiked(), SpItem.class).get(0).getTimes());

		ZhiyueApi api = application.getZhiyueModel().getZhiyueApi();
		assertEquals("2", api.traceSMS("bind", "send", "13800000000", "1").getMessage());
		// get() blocks until the task's result; the direct call with the same arguments that
		// follows must then give 2.
		assertEquals(Integer.valueOf(0), new ViewArticleCommiter("a", "clip1", "k-a7", null,
				application.getZhiyueModel()).execute().get());
		assertEquals("2", api.viewArticle("a", "clip1", "k-a7", null).getMessage());
	}
}
