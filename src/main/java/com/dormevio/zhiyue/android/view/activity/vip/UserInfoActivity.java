/*
 * Builds a user profile screen: the header is drawn at once from intent extras, then refreshed
 * from a background user load, with optional shop and group-product lists. onCreate hides the send
 * and block buttons, starts loadUserInfo, draws the intent data through setUserInfo, and starts
 * the shop load when ordering is enabled. When the user load returns, the header is redrawn only
 * if the data differs or a nonzero level arrives, and control passes to setBlocked, which rewires
 * both buttons after each successful block or unblock. oldBlockedStat and newBlockedStat together
 * let finish tell the caller whether the block state changed.
 */
package com.dormevio.zhiyue.android.view.activity.vip;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.provider.ContribProvider;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.chatting.ChattingTask;
import com.dormevio.zhiyue.android.model.meta.clip.ClipMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderItemMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderItemMetas;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMeta;
import com.dormevio.zhiyue.android.model.meta.user.User;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.view.activity.FrameActivityBase;
import com.dormevio.zhiyue.android.view.activity.chatting.ChattingActivityFactory;
import com.dormevio.zhiyue.android.view.activity.factory.CommunityActivityFactory;
import com.dormevio.zhiyue.android.view.activity.factory.UserInfoActivityFactory;
import com.dormevio.zhiyue.android.view.activity.main.IReLoadableMainActivity;
import com.dormevio.zhiyue.android.view.activity.order.OrderProductDetailInfoActivity;
import com.dormevio.zhiyue.android.view.activity.order.OrderShopAdapterViewHolder;
import com.dormevio.zhiyue.android.view.ayncio.AuthBlockList;
import com.dormevio.zhiyue.android.view.ayncio.GenericAsyncTask;
import com.dormevio.zhiyue.android.view.ayncio.OrderAsyncTask;
import com.dormevio.zhiyue.android.view.ayncio.UserInfoLoader;
import com.dormevio.zhiyue.android.view.commen.GenericListController;
import com.dormevio.zhiyue.android.view.navigation.model.Reloader;

import java.util.ArrayList;
import java.util.List;

public class UserInfoActivity extends FrameActivityBase {
	/**
	 * Result code that finish sets only when the block state differs from the one first loaded, so
	 * the caller can react to a block or unblock.
	 */
	public final static int MODIFIED_BLOCK_STAT = 1;
	
	/**
	 * Block state as first loaded, set once in the load callback; both flags stay false until
	 * then, so finishing early reports no change.
	 */
	private boolean oldBlockedStat;
	/**
	 * Current block state, overwritten by setBlocked every time the buttons are rewired.
	 */
	private boolean newBlockedStat;
	/**
	 * Created in onCreate and shared by the group-product holders and the shop rows.
	 */
	ZhiyueScopedImageFetcher imageFetcher;
	GenericListController<OrderItemMeta> listController;
	GenericListController<OrderProductMeta> productListController;
	@Override
	public void finish() {
		// Example: loaded blocked=true, then a successful unblock sets the new state to false, so
		// MODIFIED_BLOCK_STAT is set; unblocking and then blocking again makes the two equal, and
		// no result is set.
		if(oldBlockedStat != newBlockedStat){
			setResult(MODIFIED_BLOCK_STAT);			
		}
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		initSlidingMenu();
		final ZhiyueApplication application = (ZhiyueApplication) getApplication();
		final ZhiyueModel zhiyueModel = application.getZhiyueModel();
		imageFetcher = application.createScopedImageFetcher();
		final String userId = UserInfoActivityFactory.getUserId(getIntent());

		Button send = (Button) findViewById(R.id.send);
		Button forbid = (Button) findViewById(R.id.forbid);
		// Both buttons stay hidden until the load callback confirms a non-anonymous viewer; they
		// have no listeners before setBlocked runs.
		send.setVisibility(View.GONE);
		forbid.setVisibility(View.GONE);

		String addrText = application.getAddrText();
		// A colon is appended to the configured label only when the text is nonblank; otherwise
		// the layout's own label stays.
		if (!StringUtils.isBlank(addrText))
			((TextView) findViewById(R.id.user_addr_title))
					.setText(addrText + getString(R.string.char_colon));

		// Starts the fetch first; its callback later redraws the header with server data, while
		// the lines below draw the intent data in the meantime.
		loadUserInfo(zhiyueModel, userId);

		findViewById(R.id.btn_header_left).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserInfoActivity.this.getActivity(),
						application.getCurMainActivity());
				// With CLEAR_TOP plus SINGLE_TOP, Android removes the activities above an existing
				// main activity and hands it this intent instead of creating a new instance.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});

		String avatar = UserInfoActivityFactory.getAvatar(getIntent());
		String userName = UserInfoActivityFactory.getUserName(getIntent());
		String regionName = UserInfoActivityFactory.getRegionname(getIntent());
		String addr = UserInfoActivityFactory.getAddr(getIntent());
		// The intent carries no level, so the header always starts at Lv.0; the load callback
		// relies on this to decide whether to redraw.
		int level = 0;
		setUserInfo(userId, avatar, userName, regionName, addr, level);
		// The shop list loads on its own, independent of the user load.
		initUserShopList(userId);
	}


	/**
	 * Runs only when the loaded user has a non-empty product list; it keeps the products flagged
	 * as group type, so the section can be visible with zero rows if none are flagged.
	 */
	private void initUserGroupList(User user) {
		productListController = new GenericListController<OrderProductMeta>(getActivity(),
				R.layout.user_info_group_list_item, null, null, (ListView) findViewById(R.id.list_user_group),
				new GenericListController.SetViewCallBack<OrderProductMeta>() {

					@Override
					public void setData(View view, OrderProductMeta item) {
						// A fresh holder is built for every bind, so no holder state survives
						// between rows.
						UserGroupProductViewHolder holder = new UserGroupProductViewHolder(view);
						holder.setData(item);

					}
				});
		List<OrderProductMeta> type_group = new ArrayList<OrderProductMeta>();
		for(OrderProductMeta product: user.getProduct()) {
			if (product.getProductTypeGroup()) {
				type_group.add(product);
			}
		}
		productListController.setData(type_group);
	}

	class UserGroupProductViewHolder {
		View view;
		ImageView image_product;
		TextView text_group_product_name;
		TextView text_group_product_price;

		UserGroupProductViewHolder(View view) {
			this.view = view;
			image_product = (ImageView) view.findViewById(R.id.image_product);
			text_group_product_name = (TextView) view.findViewById(R.id.text_group_product_name);
			text_group_product_price = (TextView) view.findViewById(R.id.text_group_product_price);
		}

		public void setData(final OrderProductMeta orderProductMeta) {
			if (orderProductMeta != null) {
				text_group_product_name.setText(orderProductMeta.getName());
				// The group price is fed into the order_shop_amount format string.
				text_group_product_price.setText(String.format(
						getString(R.string.order_shop_amount),
						orderProductMeta.getGroupPrice()));
				if (orderProductMeta.getImageId() != null) {
					// With an image id, the progress bar and image are shown and the placeholders
					// hidden; the fetch callback then hides only the progress bar.
					view.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
					view.findViewById(R.id.image_product).setVisibility(View.VISIBLE);
					view.findViewById(R.id.image_loading).setVisibility(View.GONE);
					view.findViewById(R.id.image_null).setVisibility(View.GONE);
					// Requests a 101 by 101 image into the row's image view.
					imageFetcher.loadImage(orderProductMeta.getImageId(), 101,
							101, (ImageView) view.findViewById(R.id.image_product),
							new ImageWorker.ImageQuery.Callback() {

								@Override
								public void handle(ImageWorker.ImageQuery q, Bitmap bitmap) {
									view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
		
								}
							});

				} else {
					// Without an image id, only the null placeholder shows; image_loading is left
					// as the layout set it.
					view.findViewById(R.id.image_null).setVisibility(View.VISIBLE);
					view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
					view.findViewById(R.id.image_product).setVisibility(View.GONE);
				}
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						OrderProductDetailInfoActivity.start(getActivity(), orderProductMeta.getProductId(), false, false);
					}
				});
			}
		}
	}

	/**
	 * Wires the shop section only when ordering is enabled; otherwise listController stays null
	 * and no UserShopsCallback is ever created.
	 */
	private void initUserShopList(String userId) {
		if (((ZhiyueApplication) getApplication()).getAppParams().isOrderEnabled()) {
			listController = new GenericListController<OrderItemMeta>(getActivity(),
					R.layout.shop_list_item, null, null, (ListView) findViewById(R.id.list_user_shop),
					new GenericListController.SetViewCallBack<OrderItemMeta>() {

						@Override
						public void setData(View view, OrderItemMeta item) {
							if (item != null) {
								OrderShopAdapterViewHolder holder = new OrderShopAdapterViewHolder(view);
								holder.setData(item, getActivity(), false, imageFetcher);
							}
						}
					});
			// The fetched shops flow into UserShopsCallback, which fills listController.
			new OrderAsyncTask(((ZhiyueApplication) getApplication()).getZhiyueModel()).loadUserShops(
					userId, true, true, new UserShopsCallback());
		}
	}



	/**
	 * Called from onCreate with intent data and possibly again from the load callback; each call
	 * re-sets the text and replaces the click listeners.
	 */
	private void setUserInfo(final String userId, String avatar, final String userName, String regionname,
			String addr, int level) {

		final ZhiyueApplication application = (ZhiyueApplication) getApplication();
		// The avatar loads through a fetcher created for this call alone.
		ZhiyueScopedImageFetcher imageFetcher = application
				.createScopedImageFetcher();
		final ZhiyueModel zhiyueModel = application.getZhiyueModel();

		ImageView imgUserAvatar = (ImageView) findViewById(R.id.user_avatar);
		if (StringUtils.isNotBlank(avatar)) {
			imgUserAvatar.setVisibility(View.VISIBLE);
			imageFetcher.loadCroppedAvatar(avatar, 0, 0, imgUserAvatar);
		} else {
			// INVISIBLE rather than GONE keeps the avatar's space in the layout.
			imgUserAvatar.setVisibility(View.INVISIBLE);
		}

		// user name
		TextView userNameText = (TextView) findViewById(R.id.user_name);
		if (StringUtils.isNotBlank(userName)) {
			userNameText.setText(userName);
		} else {
			userNameText.setText("");
		}



		// The four navigation rows get listeners only when a name exists, since every title is
		// built from it; with a blank name they keep whatever listener they already had.
		if (StringUtils.isNotBlank(userName)) {

			// user likes
			findViewById(R.id.like).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String title = userName + "喜欢的文章";
							new Reloader(UserInfoActivity.this.getActivity())
									.load(application.getDefaultShowType(),
											title,
											IReLoadableMainActivity.DataType.CUTT_USER_DATA_LIKE, null,
											ClipMeta.SubType.NO_SUB.ordinal(), false,
											false, true, null, userId);
						}
					});

			// user comments
			findViewById(R.id.comments).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String title = userName + "的评论";
							VipMessageActivity.start(getActivity(),
									PersonalAdapter.Type.user_comment, title,
									userId);
						}
					});

			View discuss = findViewById(R.id.discuss);
			discuss.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String title = userName + "的讨论区发言";
					// Opens the discussion contributions filtered to this user id.
					CommunityActivityFactory.start(getActivity(), title, true, false, true, userId, ContribProvider.ContribType.CONTRIB_BY_USER, false);
				}
			});

			findViewById(R.id.lay_user_posts).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String title = userName + "发布的文章";
							new Reloader(UserInfoActivity.this.getActivity())
									.load(application.getDefaultShowType(),
											title,
											IReLoadableMainActivity.DataType.CUTT_USER_DATA_POST, null,
											ClipMeta.SubType.NO_SUB.ordinal(), false,
											false, true, null, userId);
						}
					});
		}

		// 有且如果要显示讨论区时，才显示用户的讨论区发言
		if (zhiyueModel.getAppClips() == null
				|| zhiyueModel.getAppClips().isForbidContrib()) {
			findViewById(R.id.lay_discuss).setVisibility(View.GONE);
		}

		initUserRegion(regionname);
		initUserAddr(addr);
		((TextView) findViewById(R.id.user_level)).setText("Lv." + level);


	}

	/**
	 * The region row is shown only for a nonblank name and hidden otherwise, so a redraw can hide
	 * a row shown earlier.
	 */
	private void initUserRegion(String regionname) {
		TextView user_region = (TextView) findViewById(R.id.user_region);
		if (StringUtils.isNotBlank(regionname)) {
			user_region.setText(regionname);
			findViewById(R.id.lay_user_region).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.lay_user_region).setVisibility(View.GONE);
		}
	}

	private void initUserAddr(String addr) {
		TextView user_addr = (TextView) findViewById(R.id.user_addr);
		if (StringUtils.isNotBlank(addr)) {
			user_addr.setText(addr);
			findViewById(R.id.lay_user_addr).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.lay_user_addr).setVisibility(View.GONE);
		}
	}

	/**
	 * Compares fetched values with the intent extras. Example: if avatar, name, region and address
	 * all match, it returns false and the level alone decides whether to redraw.
	 */
	private boolean isUserInfoChanged(String avatar, String userName, String regionname,
									  String addr) {
		if (!StringUtils.equals(avatar,
				UserInfoActivityFactory.getAvatar(getIntent())) ||
				!StringUtils.equals(userName,
						UserInfoActivityFactory.getUserName(getIntent())) ||
				!StringUtils.equals(regionname,
						UserInfoActivityFactory.getRegionname(getIntent())) ||
				!StringUtils.equals(addr, UserInfoActivityFactory.getAddr(getIntent())))
			return true;
		else
			return false;
	}

	private void loadUserInfo(final ZhiyueModel zhiyueModel,
			final String userId) {
		final TextView descText = (TextView) findViewById(R.id.user_desc);
		// Two blank lines hold room for the description while the load runs.
		descText.setText("\n\n");
		final View progeress = findViewById(R.id.desc_progress);
		new UserInfoLoader(zhiyueModel, userId)
				.setCallback(new UserInfoLoader.Callback() {

					@Override
					public void onBeginLoad() {
						progeress.setVisibility(View.VISIBLE);
					}

					@Override
					public void handle(Exception e, User user) {
						progeress.setVisibility(View.GONE);
						// On an error or a null user, the buttons stay hidden and the block flags
						// are left untouched.
						if (e != null || user == null) {
							Notice.notice(getActivity(), "加载失败");
							return;
						}
						// A missing id or the id "0" counts as malformed data, not as a user.
						if (user.getId() == null || user.getId().equals("0")) {
							Notice.notice(getActivity(), R.string.error_data_format);
							return;
						}
						// Example: all four fields match the intent and the level is 3, so the
						// header is redrawn to show Lv.3; all match and the level is 0, so the
						// redraw is skipped.
						if (isUserInfoChanged(user.getAvatar(),
								user.getName(),
								user.getRegion() == null ? null : user
										.getRegion().getName(),
								user.getAddr()) || user.getLevel() != 0) { // the screen opened at level 0
							setUserInfo(userId, user.getAvatar(),
									user.getName(),
									user.getRegion() == null ? null : user
											.getRegion().getName(),
									user.getAddr(), user.getLevel());
						}

						descText.setText(StringUtils
								.isBlank(user.getDesc()) ? "" : user
								.getDesc());
						// A blank description hides its row for good; no later path shows it
						// again.
						if (StringUtils.isBlank(user.getDesc()))
							findViewById(R.id.lay_user_desc).setVisibility(
									View.GONE);

						final boolean sendAsFinish = UserInfoActivityFactory.getSendAsFinish(getIntent());
						final boolean blocked = user
								.isBlock();

						final Button forbid = (Button) findViewById(R.id.forbid);
						final Button send = (Button) findViewById(R.id.send);

						// Anonymous viewers keep both buttons hidden, although setBlocked below
						// still wires them.
						if(!zhiyueModel.isUserAnonymous()){
							send.setVisibility(View.VISIBLE);
							forbid.setVisibility(View.VISIBLE);
						}
						// Chatting uses the name from the intent, not the fetched one.
						final String userName = UserInfoActivityFactory.getUserName(getIntent());
						// Both flags are made equal before setBlocked runs, so finish reports a
						// change only after a later toggle.
						UserInfoActivity.this.oldBlockedStat = blocked;
						UserInfoActivity.this.newBlockedStat = oldBlockedStat;
						setBlocked(sendAsFinish, blocked, zhiyueModel,
								userId, userName, send, forbid);

						if (user.getProduct() != null && user.getProduct().size() > 0) {
							findViewById(R.id.lay_user_group).setVisibility(View.VISIBLE);
							initUserGroupList(user);
							// The load-more link appears only when the server reports more
							// products and opens the full group-product list.
							if (user.getHaveNextProduct()) {
								findViewById(R.id.tv_user_info_load_more).setVisibility(View.VISIBLE);
								findViewById(R.id.tv_user_info_load_more).setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										UserGroupProductListActivity.start(getActivity(), userId);
									}
								});
							} else {
								findViewById(R.id.tv_user_info_load_more).setVisibility(View.GONE);
							}

						} else {
							findViewById(R.id.lay_user_group).setVisibility(View.GONE);
						}
					}
				}).execute();

	}

	/**
	 * Records the new state, applies the matching button theme, then wires the block button to the
	 * opposite action. Each successful commit calls this method again with the flipped state, so
	 * the listeners and theme always match newBlockedStat.
	 */
	private void setBlocked(final boolean sendAsFinish, boolean blocked,
			final ZhiyueModel zhiyueModel, final String userId,
			final String userName, final Button send, final Button forbid) {
		UserInfoActivity.this.newBlockedStat = blocked;
		if (blocked) {
			setBlockedTheme(send, forbid);
			forbid.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new AuthBlockList(zhiyueModel).removeBlockAuth(userId,
							new AuthBlockList.CommitCallback() {

								@Override
								public void handle(AuthBlockList.CommitResult blockResult) {
									// Unblocking counts as success on message code 0; otherwise
									// the result's errorMsg is shown, or a generic notice when it
									// is blank.
									if (blockResult.message != null
											&& blockResult.message.getCode() == 0) {
										Notice.notice(getActivity(), "取消屏蔽成功");
										setBlocked(sendAsFinish, false,
												zhiyueModel, userId, userName,
												send, forbid);
									} else {
										String error = blockResult.errorMsg();
										if (StringUtils.isNotBlank(error)) {
											Notice.notice(getActivity(), error);
										} else {
											Notice.notice(getActivity(), "未知错误");
										}
									}
								}
							});
				}
			});
			// While blocked, the send button has no listener and is made unclickable by the theme.
			send.setOnClickListener(null);
		} else {
			setUnBlockedTheme(send, forbid);
			forbid.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AuthBlockList.blockAuth(zhiyueModel, userId,
							new AuthBlockList.CommitCallback() {

								@Override
								public void handle(AuthBlockList.CommitResult blockResult) {
									// Blocking also requires that no exception came back before it
									// counts as success.
									if (blockResult.e == null
											&& blockResult.message != null
											&& blockResult.message.getCode() == 0) {
										Notice.notice(getActivity(), "屏蔽成功。你不会再看到该作者的帖子和消息。");
										setBlocked(sendAsFinish, true,
												zhiyueModel, userId, userName,
												send, forbid);
									} else {
										if (blockResult.message != null
												&& StringUtils
														.isNotBlank(blockResult.message
																.getMessage())) {
											Notice.notice(getActivity(), blockResult.message
													.getMessage());
										} else {
											Notice.notice(getActivity(), "屏蔽失败。请稍后重试。");
										}
									}
								}
							});
				}
			});
			send.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String currentUserId = zhiyueModel.getUser().getId();
					// Sending to yourself is refused by comparing ids.
					if (StringUtils.equals(userId, currentUserId)) {
						Notice.notice(getActivity(), R.string.error_dont_send_to_self);
					} else if (sendAsFinish) {
						finish();
					} else {
						ChattingActivityFactory.startChatting(getActivity(), userName,
								userId, ChattingTask.TaskType.USER.ordinal());
					}
				}
			});
		}
	}

	/**
	 * Restores clickability that setBlockedTheme removed.
	 */
	private void setUnBlockedTheme(Button send, Button forbid) {
		send.setClickable(true);
		send.setBackgroundResource(R.drawable.user_info_btn_send);
		send.setTextColor(getResources().getColor(R.color.bg_white));
		forbid.setBackgroundResource(R.drawable.user_info_btn_un_forbid);
		forbid.setTextColor(getResources().getColor(R.color.user_info_btn_forbid_text));
		forbid.setText(R.string.user_info_forbid);
	}

	private void setBlockedTheme(Button send, Button forbid) {
		// Paired with clearing the send listener in setBlocked, this disables sending while the
		// user is blocked.
		send.setClickable(false);
		send.setBackgroundResource(R.drawable.user_info_btn_forbid_send);
		send.setTextColor(getResources().getColor(R.color.font_gray));
		forbid.setBackgroundResource(R.drawable.user_info_btn_forbid);
		forbid.setTextColor(getResources().getColor(R.color.bg_white));
		forbid.setText(R.string.user_info_cancel_forbid);
	}

	/**
	 * Drives the shop section's progress bar and visibility from the shop load.
	 */
	class UserShopsCallback implements
			GenericAsyncTask.Callback<OrderItemMetas> {

		@Override
		public void onBegin() {
			findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
		}

		@Override
		public void handle(Exception e, OrderItemMetas result, int count) {
			findViewById(R.id.header_progress).setVisibility(View.GONE);
			if (result != null) {
				// An empty result hides the section and a non-empty one shows it; either way the
				// items are handed to the list.
				if (result.size() == 0) {
					findViewById(R.id.lay_user_shop).setVisibility(View.GONE);
				} else {
					findViewById(R.id.lay_user_shop).setVisibility(View.VISIBLE);
				}
				listController.setData(result.getItems());
			} else {
				// A null result only raises a failure notice and leaves the section's visibility
				// unchanged.
				notice(R.string.get_fail);
			}
		}
	}

}
