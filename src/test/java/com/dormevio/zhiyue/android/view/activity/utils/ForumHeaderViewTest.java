/*
 * Fills a forum post header in two ways and checks what it shows. For the post owner it joins
 * region and spot into the origin line and shows the level and a group-buy product whose tap opens
 * the product page. For replies it shows the floor and level and marks the reply written under the
 * creator's name. The data come from JSON parsed straight into the model types, and one inflated
 * layout is reused for two reply bindings.
 */
package com.dormevio.zhiyue.android.view.activity.utils;

import static com.dormevio.zhiyue.android.Servers.host;
import static com.dormevio.zhiyue.android.Servers.settle;
import static com.dormevio.zhiyue.android.Servers.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.Servers;
import com.dormevio.zhiyue.android.api.model.meta.UserInfo;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.article.Article;
import com.dormevio.zhiyue.android.model.meta.card.CardMetaAtom;
import com.dormevio.zhiyue.android.model.meta.clip.Clip;
import com.dormevio.zhiyue.android.model.meta.clip.ClipMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMeta;
import com.dormevio.zhiyue.android.model.meta.region.PortalRegion;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.utils.json.JsonParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForumHeaderViewTest {

	@Test
	public void showsOwnerWithGroupBuyAndRepliersWithTheirFloor() throws Exception {
		ZhiyueModel model = Servers.signIn("f1").getZhiyueModel();
		Activity activity = host();
		ZhiyueScopedImageFetcher images = new ZhiyueScopedImageFetcher();
		PortalRegion east = JsonParser.getValueEx("{\"name\":\"East\"}", PortalRegion.class);
		OrderProductMeta pears = JsonParser.getValueEx("{\"productId\":\"p5\",\"name\":\"Pears\",\"groupPrice\":\"8\"}",
				OrderProductMeta.class);
		// The card ties the header to article a5 in clip clip2, the ids used in the viewArticle
		// check below.
		CardMetaAtom atom = new CardMetaAtom("c1", new Article("a5", "i1", "Fruit", ""),
				new Clip(JsonParser.getValueEx("{\"itemId\":\"clip2\"}", ClipMeta.class)), null);

		View owner = activity.getLayoutInflater().inflate(R.layout.member_forum_header, null);
		new ForumHeaderView(owner, atom).setDataOwner(activity, model, images, "Fang", null, "05-01", east, "No.3",
				4, List.of(pears));
		// The origin joins the region name and "No.3" after "来自"; the owner's header shows no
		// floor number.
		assertEquals("来自East-No.3", text(owner, R.id.creatorLoc));
		assertEquals("Lv.4", text(owner, R.id.owner_user_level));
		assertEquals(View.GONE, owner.findViewById(R.id.text_comment_no).getVisibility());
		// groupPrice "8" shows as "¥8".
		assertEquals("¥8", text(owner, R.id.text_group_product_price));
		owner.findViewById(R.id.layout_owner_group_product).performClick();
		settle();
		// The tap opens the product page for p5; a viewArticle call for a5 in clip2 with p5 then
		// answers with "2".
		assertEquals("p5", shadowOf(activity).getNextStartedActivity().getStringExtra("productId"));
		assertEquals("2", model.getZhiyueApi().viewArticle("c", "clip2", "a5", "p5").getMessage());

		UserInfo fang = JsonParser.getValueEx("{\"name\":\"Fang\"}", UserInfo.class);
		View reply = activity.getLayoutInflater().inflate(R.layout.member_forum_header, null);
		new ForumHeaderView(reply, atom).setDataReplayer(images, fang, "Fang", null, "05-02", "2楼", null, null, 0);
		// With "Fang" passed as the name, the flag shows; reply headers hide the group product
		// block.
		assertEquals(View.VISIBLE, reply.findViewById(R.id.creatorFlag).getVisibility());
		assertEquals(View.GONE, reply.findViewById(R.id.layout_owner_group_product).getVisibility());
		// Binding the same view again as "Gu" clears the flag, so each binding sets it rather than
		// leaving the earlier state; the floor and level then show.
		new ForumHeaderView(reply, atom).setDataReplayer(images, fang, "Gu", null, "05-03", "3楼", east, null, 2);
		assertEquals(View.GONE, reply.findViewById(R.id.creatorFlag).getVisibility());
		assertEquals("3楼", text(reply, R.id.text_comment_no));
		assertEquals("Lv.2", text(reply, R.id.reply_user_level));
	}
}
