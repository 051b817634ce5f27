/*
 * Walks a shop owner through the product screens against a fake server. The tests create a product
 * with cropped pictures and a timed rush sale, keep a camera photo across an activity restart,
 * relaunch closed group buys, and confirm a group of orders. Screens start from a bare host and
 * are rebuilt from the intent the previous screen started. Results from the picker, camera, crop
 * and pay-mode screens are fed back by hand, and date and time dialogs are driven through their
 * own controls. Most tests end by reading the saved product or orders back through the managers,
 * not only the screen.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import static com.dormevio.zhiyue.android.Servers.click;
import static com.dormevio.zhiyue.android.Servers.host;
import static com.dormevio.zhiyue.android.Servers.open;
import static com.dormevio.zhiyue.android.Servers.png;
import static com.dormevio.zhiyue.android.Servers.settleLong;
import static com.dormevio.zhiyue.android.Servers.text;
import static com.dormevio.zhiyue.android.Servers.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.Servers;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.model.manager.OrderPlacedListManager;
import com.dormevio.zhiyue.android.model.manager.OrderProductManager;
import com.dormevio.zhiyue.android.model.meta.order.OrderOrderMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMeta;
import com.dormevio.zhiyue.android.view.commen.LoadMoreListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopOwnerScreensTest {

	@Test
	public void ownerCreatesProductWithTwoCroppedImagesPreviewsItAndAppliesItToAClip() throws Exception {
		// The returned application gives access to the managers used at the end to read the saved
		// product back.
		ZhiyueApplication app = Servers.signIn("owner");
		Activity host = host();
		// The editor is started for result, so its intent is taken from the host's
		// started-for-result record.
		OrderProductDetailEditActivity.start(host, null, "ownerShop", null, "小铺", "0", "0", true, true, false, 1);
		Activity edit = open(shadowOf(host).getNextStartedActivityForResult().intent);

		// With nothing filled in, the picture check is the one that fails first.
		edit.findViewById(R.id.btn_confirm).performClick();
		assertEquals("请至少添加一张商品图片", ShadowToast.getTextOfLatestToast());

		edit.findViewById(R.id.btn_add_img).performClick();
		// The second option of the add dialog opens a picker whose result carries several pictures
		// as ClipData: a 40x30 and a 20x20 PNG.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		Intent picked = new Intent();
		ClipData clip = ClipData.newRawUri("", Uri.fromFile(png(40, 30)));
		clip.addItem(new ClipData.Item(Uri.fromFile(png(20, 20))));
		picked.setClipData(clip);
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		// The first picture is sent to cropping with a toast naming it picture 1; the crop screen
		// writes to the EXTRA_OUTPUT file, faked here with a 30x30 PNG.
		ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals("请裁剪第1张图片", ShadowToast.getTextOfLatestToast());
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "png", new File(output.getPath()));
		shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		// One crop result is enough for both pictures to count; the 20x20 one keeps its size, as
		// the saved widths below show.
		assertEquals("已选2张，最多8张", text(edit, R.id.text_image_hint));

		edit.findViewById(R.id.btn_confirm).performClick();
		assertEquals("请填写商品名称", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.text_order_product_name, "手工皂");
		type(edit, R.id.text_order_product_desc, "橄榄油冷制");
		((TextView) edit.findViewById(R.id.text_order_product_desc)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// A price that is not a number is rejected with a toast once the pictures and name are in.
		type(edit, R.id.text_order_product_original_price, "12.x");
		edit.findViewById(R.id.btn_confirm).performClick();
		assertEquals("商品价格无效", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.text_order_product_original_price, "12.5");
		type(edit, R.id.text_order_product_stock, "20");
		edit.findViewById(R.id.check_rush).performClick();
		type(edit, R.id.text_rush_price, "10");
		// Tapping the start time opens a date dialog; cancelling it still leads to the time
		// dialog, and the start takes today's date with the chosen 09:05.
		edit.findViewById(R.id.text_rush_start).performClick();
		ShadowDialog.getLatestDialog().cancel();
		TimePickerDialog time = ((OrderProductDetailEditActivity) edit).timeDialog;
		time.updateTime(9, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 09:05:00",
				text(edit, R.id.text_rush_start));
		// For the close time the date dialog is answered with tomorrow, so the close reads
		// tomorrow's date at 20:30:00.
		edit.findViewById(R.id.text_rush_close).performClick();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		pick(ShadowDialog.getLatestDialog(), day);
		time = ((OrderProductDetailEditActivity) edit).timeDialog;
		time.updateTime(20, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String close = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " 20:30:00";
		assertEquals(close, text(edit, R.id.text_rush_close));

		// The preview is its own screen and shows the unsaved name.
		edit.findViewById(R.id.btn_preview).performClick();
		Activity preview = open(shadowOf(edit).getNextStartedActivity());
		assertEquals("手工皂", text(preview, R.id.text_title_product));

		// Saving finishes the editor and starts the clip application screen for result, checked
		// after settleLong.
		edit.findViewById(R.id.btn_confirm).performClick();
		settleLong();
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		Activity clips = open(shadowOf(edit).getNextStartedActivityForResult().intent);
		assertEquals("未申请栏目", text(clips, R.id.text_product_clip_status));
		// Choosing "生活服务" and confirming submits the application, and the status turns to waiting
		// for review.
		click(clips.getWindow().getDecorView(), "生活服务");
		clips.findViewById(R.id.btn_confirm).performClick();
		settleLong();
		assertEquals("已提交申请，等待审核", text(clips, R.id.text_product_clip_status));

		// The product id comes from the clip screen's intent, and the product is fetched back
		// through the manager.
		String productId = clips.getIntent().getStringExtra(ShopProductApplyClipActivity.PRODUCT_ID);
		OrderProductMeta saved = app.getZhiyueModel().getOrderManagers().getOrderProductManager().productInfo(productId);
		assertEquals("手工皂", saved.getName());
		assertEquals("12.5", saved.getRegularPrice());
		// The first image is the 30x30 crop output, not the 40x30 original; the rush price typed
		// as "10" comes back as "10.0".
		assertEquals(30, saved.getImages().get(0).getWidth());
		assertEquals(20, saved.getImages().get(1).getWidth());
		assertEquals(close, saved.getGroupCloseTime());
		assertEquals("10.0", saved.getGroupPrice());
		assertTrue(saved.isProductCliped());
	}

	@Test
	public void ownerKeepsThePhotoTakenThroughARestartAndThePayModeScreen() throws Exception {
		// Creates a product in payShop first; its returned id is not needed.
		Servers.product("payer", "payShop", "茶叶");
		Activity host = host();
		OrderProductDetailEditActivity.start(host, null, "payShop", null, "茶铺", "0", "0", false, true, false, 1);
		// Built through a controller so the editor can be recreated mid-test.
		ActivityController<OrderProductDetailEditActivity> screen = Robolectric.buildActivity(
				OrderProductDetailEditActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup();
		settleLong();
		screen.get().findViewById(R.id.btn_add_img).performClick();
		// The first option of the add dialog opens the camera, whose intent carries the
		// EXTRA_OUTPUT uri the photo goes to.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Intent camera = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		Activity edit = screen.recreate().get(); // the phone turned while the camera was open
		// The photo bytes are served for that uri through the recreated screen's resolver, and the
		// result goes to the new instance, which still has to accept it.
		shadowOf(edit.getContentResolver()).registerInputStream(
				(Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new FileInputStream(png(20, 20)));
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("已选1张，最多8张", text(edit, R.id.text_image_hint));

		// Each pass ticks rush, accepts the confirmation and answers the pay-mode screen it
		// starts: with online pay off the rush section is hidden, with it on it shows.
		for (boolean online : new boolean[] { false, true }) {
			edit.findViewById(R.id.check_rush).performClick();
			Servers.confirmDialog();
			settleLong();
			shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().putExtra("ONLINE_PAY_ENABLE", online));
			assertEquals(online ? View.VISIBLE : View.GONE, edit.findViewById(R.id.lay_rush).getVisibility());
		}
		// The pay-mode round trips leave the camera photo in place.
		assertEquals("已选1张，最多8张", text(edit, R.id.text_image_hint));
	}

	@Test
	public void closedGroupBuysAreListedRemovedRelaunchedAndPinned() throws Exception {
		ZhiyueApplication app = Servers.signIn("grouper");
		OrderProductManager products = app.getZhiyueModel().getOrderManagers().getOrderProductManager();
		// Two group buys closed in 2020 and one runs until 2099; the group list shows only the
		// closed ones, in the order they were made.
		String eggs = groupBuy(app, "groupShop", "土鸡蛋", "2020-01-01", "2020-01-02");
		String honey = groupBuy(app, "groupShop", "槐花蜜", "2020-01-01", "2020-01-02");
		groupBuy(app, "groupShop", "正在拼的米", "2020-01-01", "2099-01-01");
		Activity list = groupList();
		assertEquals("[土鸡蛋, 槐花蜜]", rows(list.findViewById(R.id.group_product_list)).toString());
		// Removing honey through the manager takes it off the list the next time the screen opens.
		assertEquals(0, products.productRemove(honey, "groupShop").getCode());
		list = groupList();
		assertEquals("[土鸡蛋]", rows(list.findViewById(R.id.group_product_list)).toString());

		// Choosing a closed product finishes the list and opens the editor with its picture
		// already loaded.
		click(list.getWindow().getDecorView(), "土鸡蛋");
		assertTrue(list.isFinishing());
		Activity edit = open(shadowOf(list).getNextStartedActivityForResult().intent);
		assertEquals("已选1张，最多8张", text(edit, R.id.text_image_hint));
		type(edit, R.id.text_order_product_name, "土鸡蛋第二期");
		edit.findViewById(R.id.text_group_start).performClick();
		// The group start is set to today, and the relaunched product is later read back as
		// running.
		pick(ShadowDialog.getLatestDialog(), Calendar.getInstance());
		edit.findViewById(R.id.btn_top).performClick(); // kept hidden by the screen; its handler pins
		settleLong();
		assertEquals("已置顶", ShadowToast.getTextOfLatestToast());
		// An empty group price is refused and keeps the editor open; 25 then saves.
		type(edit, R.id.text_group_price, "");
		edit.findViewById(R.id.btn_confirm).performClick();
		settleLong();
		assertEquals("请填写团购价格", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		type(edit, R.id.text_group_price, "25");
		edit.findViewById(R.id.btn_confirm).performClick();
		settleLong();
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());

		// The relaunch edits the same product id: it is renamed, running and pinned, so the closed
		// list is now empty.
		OrderProductMeta relaunched = products.productInfo(eggs);
		assertEquals("土鸡蛋第二期", relaunched.getName());
		assertEquals(OrderProductMeta.PRODUCT_GROUP_STATUS_DOING, relaunched.getGroupStatus());
		assertTrue(relaunched.isProductPin());
		assertEquals("[]", rows(groupList().findViewById(R.id.group_product_list)).toString());
	}

	@Test
	public void twoBuyersOrderAGroupBuyAndTheShopConfirmsTheGroup() throws Exception {
		ZhiyueApplication app = Servers.signIn("grouper2");
		// Start and close both fall on today's date.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String rice = groupBuy(app, "riceShop", "新米", day, day);
		OrderPlacedListManager orders = app.getZhiyueModel().getOrderManagers().getOrderPlacedListManager();
		// The orders manager is fetched once and reused as amy and bob sign in; amy orders one,
		// bob two.
		Servers.signIn("amy");
		String first = orders.placeOrder("riceShop", "", "{\"addr\":\"一号楼\",\"memo\":\"早上送\"}", rice, "1", "2",
				"", "0").getOrderId();
		Servers.signIn("bob");
		orders.placeOrder("riceShop", "", "{\"addr\":\"二号楼\"}", rice, "2", "2", "", "0");

		Servers.signIn("grouper2");
		Activity host = host();
		// The group's order list opens from amy's order with status "101" and lists bob before
		// amy.
		OrderGroupProductOrderListActivity.start(host, first, "101", "待接单", true, true, 1);
		Activity group = open(shadowOf(host).getNextStartedActivityForResult().intent);
		assertEquals("[bob, amy]", rows(group.findViewById(R.id.list)).toString());
		View footer = ((OrderGroupProductOrderListActivity) group).footerView;
		// The footer sums the quantities: 1 + 2 gives x3.
		assertEquals("x3", ((TextView) footer.findViewById(R.id.text_product_count)).getText().toString());
		footer.findViewById(R.id.btn_confirm).performClick();
		settleLong();
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertTrue(group.isFinishing());
		// After the shop confirms, nothing remains under "101" and one entry shows under "102".
		assertEquals(0, orders.loadNew("0", "101", "10").size());
		assertEquals(1, orders.loadNew("0", "102", "10").size());
	}

	/**
	 * Uploads a 20x20 PNG as the picture and creates the product with the given shop, name and
	 * group start and close dates, keeping the other arguments fixed; returns the new product id.
	 */
	static String groupBuy(ZhiyueApplication app, String shop, String name, String start, String close) throws Exception {
		String image = app.getZhiyueModel().getZhiyueApi().uploadImage(png(20, 20).getPath());
		return app.getZhiyueModel().getOrderManagers().getOrderProductManager().createProduct(null, shop, image, name,
				"", "0", "30", 0, 2, "25", 0, 2, 0, start, close, "", 0, null, 0).getId();
	}

	static Activity groupList() throws Exception {
		// Opens the group list of groupShop, whichever shop the caller's products belong to.
		Activity host = host();
		OrderGroupListActivity.start(host, null, "groupShop", null, "鸡蛋铺", "0", "0", true, true, 1);
		return open(shadowOf(host).getNextStartedActivityForResult().intent);
	}

	/** the products (by name) or orders (by buyer) a list holds */
	static List<String> rows(View list) {
		// Accepts a LoadMoreListView or a plain ListView. Items of other types are skipped, so the
		// result holds only product names and buyer names.
		ListView view = list instanceof LoadMoreListView ? ((LoadMoreListView) list).getRefreshableView() : (ListView) list;
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			Object row = view.getAdapter().getItem(i);
			if (row instanceof OrderProductMeta)
				names.add(((OrderProductMeta) row).getName());
			else if (row instanceof OrderOrderMeta)
				names.add(((OrderOrderMeta) row).getBuyer().getName());
		}
		return names;
	}

	/**
	 * Answers a date dialog with the calendar's day; Calendar months are zero-based like
	 * DatePickerDialog's, so they pass straight through. Idling the main looper lets what the
	 * confirm posted run before the caller goes on, such as the time dialog read right after.
	 */
	static void pick(Dialog dialog, Calendar day) {
		((DatePickerDialog) dialog).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		((DatePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
