package com.dormevio.zhiyue.android.view.activity.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.Servers;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMeta;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuyerOrderFlowTest {

	@Test
	public void buyerOpensProductBuysTwoAndAlipayAnswersUnpaid() throws Exception {
		ZhiyueApplication app = Servers.signIn("seller");
		ZhiyueModel model = app.getZhiyueModel();
		File png = File.createTempFile("product", ".png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		String imageId = model.getZhiyueApi().uploadImage(png.getPath());
		OrderProductMeta product = model.getOrderManagers().getOrderProductManager().createProduct(null, "shopA",
				imageId, "山蜂蜜", "自家养的蜂", "12.50", "15.00", 5, 0, null, 0, 0, 0, null, null, null, 0, null, 0);

		Servers.signIn("buyer");
		Activity page = open(OrderProductDetailInfoActivity.buildIntent(app, product.getId(), false, false, false));
		assertEquals("山蜂蜜", text(page, R.id.text_title_product));
		assertEquals("12.50", text(page, R.id.text_product_price_normal));
		assertEquals("已售0", text(page, R.id.text_shop_sales_volume));

		page.findViewById(R.id.btn_buy).performClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		click(dialog, "+");
		click(dialog, "确定");
		Activity confirm = open(shadowOf(page).getNextStartedActivityForResult().intent);
		assertEquals("x2", text(confirm.findViewById(R.id.lay_order_goods_root), R.id.text_product_count));
		assertEquals("25.00", text(confirm, R.id.text_total));

		confirm.findViewById(R.id.btn_buy).performClick();
		assertEquals("请填写手机号码", ShadowToast.getTextOfLatestToast());
		type(confirm, "手机号", "13800000000");
		confirm.findViewById(R.id.btn_buy).performClick();
		assertEquals("请填写完整的收货信息", ShadowToast.getTextOfLatestToast());
		type(confirm, "收货地址", "幸福路 1 号");
		confirm.findViewById(R.id.lay_pay_online).performClick();
		confirm.findViewById(R.id.btn_buy).performClick();
		settle();
		assertTrue(confirm.isFinishing());

		Activity pay = open(shadowOf(confirm).getNextStartedActivityForResult().intent);
		assertEquals("¥25.00", text(pay, R.id.text_order_total));
		pay.findViewById(R.id.btn_pay).performClick();
		settle();
		Dialog failed = ShadowDialog.getLatestDialog();
		assertTrue(failed.isShowing());
		assertTrue(texts(failed.getWindow().getDecorView()).contains("失败原因:支付已取消"));
	}

	static Activity open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String texts(View view) {
		StringBuilder all = new StringBuilder();
		if (view instanceof TextView)
			all.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}

	static TextView find(View view, String textOrHint) {
		if (view instanceof TextView && (textOrHint.contentEquals(((TextView) view).getText())
				|| textOrHint.equals(String.valueOf(((TextView) view).getHint()))))
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), textOrHint);
				if (found != null)
					return found;
			}
		return null;
	}

	static void click(View root, String text) throws InterruptedException {
		find(root, text).performClick();
		settle();
	}

	static void type(Activity activity, String hint, String text) {
		find(activity.getWindow().getDecorView(), hint).setText(text);
	}
}
