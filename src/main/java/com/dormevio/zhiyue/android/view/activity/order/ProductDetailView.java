/*
 * Fills a product detail screen from values the caller has already loaded: text fields, a price
 * block, shop and recommender info, an image pager, a share banner, and a review/message section
 * with two tabs. Every view is looked up by id on the host activity each time it is needed, so
 * this object holds no view references of its own. The caller runs initView first, which in turn
 * calls initPriceView, showComments and the image helpers. The setters for the shop and buy
 * listeners, the buy-button text and state, and onDetroy can then be called on the same instance.
 * Bitmap memory is released by recycling image-view children under the affected containers before
 * they are refilled, and again in onDetroy.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.model.meta.CommentBvo;
import com.dormevio.zhiyue.android.api.model.meta.ImageInfo;
import com.dormevio.zhiyue.android.model.manager.ArticleBuilder;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;
import com.dormevio.zhiyue.android.model.meta.draft.ImageDraftImpl;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMeta;
import com.dormevio.zhiyue.android.model.meta.order.ProductRecommendInfoMeta;
import com.dormevio.zhiyue.android.model.meta.order.ProductReviewMeta;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ImageResizer;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker.ImageQuery;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.view.activity.factory.ImgViewerActivityFactory;
import com.dormevio.zhiyue.android.view.activity.factory.InternalBrowserFactory;
import com.dormevio.zhiyue.android.view.ayncio.GenericAsyncTask;
import com.dormevio.zhiyue.android.view.ayncio.OrderAsyncTask;
import com.dormevio.zhiyue.android.view.widget.CuttDialog;
import com.dormevio.zhiyue.android.view.widget.PagerImages;
import com.dormevio.zhiyue.android.view.widget.VerticalScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Binds product data onto an activity's existing layout rather than inflating its own root, so the
 * activity's content view must already contain every id used below.
 */
public class ProductDetailView {
	/**
	 * Host screen used for all view lookups, inflation, string resources and starting other
	 * screens; it is also captured by every click listener created here.
	 */
	Activity activity;
	ZhiyueScopedImageFetcher imageFetcher;
	DisplayMetrics displayMetrics;
	/**
	 * Rebuilt at the end of each initView call around the header and the product_detail scroll
	 * view.
	 */
	ProductScrollController scrollController;
	String productId;
	/**
	 * Second counts used to split a millisecond difference into day, hour, minute and second
	 * fields for the countdown timers.
	 */
	static final long DayToSecond = 60l * 60l * 24l;
	static final long HourToSecond = 60l * 60l;
	static final long MiniteToSecond = 60l;

	/**
	 * Reads the display metrics once from the application; the image pager and the no-image
	 * placeholder use their width as their size.
	 */
	public ProductDetailView(String productId, Activity activity,
			ZhiyueScopedImageFetcher imageFetcher) {

		this.activity = activity;
		this.productId = productId;
		this.imageFetcher = imageFetcher;
		displayMetrics = ((ZhiyueApplication) activity.getApplication())
				.getDisplayMetrics();
	}

	// 绑定到界面
	public void initView(final String name, final String desc,
			final String price, final String originalPrice,
			final String salesVolume, final String payedVolume,
			final String score, final String shopImageId,
			final String shopName, String shopSalesVolume, String shopScore,
			String shopAdrr, final int reviews, final int comments,
			final List<ProductReviewMeta> reviewList,
			List<ImageInfo> imageInfoList, final List<CommentBvo> commentsList,
			List<ImageDraftImpl> imageDraftList, boolean isReload,
			boolean preview, final boolean showReview, final int type,
			final String groupPrice, final String start, final String close,
			final int minAmount, final int maxAmount, String groupNotice,
			final int status, final int groupWantAmount,
			final int groupSellAmount, final long clientStartTime,
			final long clientEndTime,
			final ProductRecommendInfoMeta recommend,
			final int groupUnpayAmount, final boolean showAsNormalProduct,
			final boolean fromStreet, final Map<String, String> data,
			final int stock, final List<OrderProductMeta> orderProductMetaList

	) {
		((TextView) activity.findViewById(R.id.text_title_product))
				.setText(name);
		// With no description the field is cleared and hidden, so the title sits directly above
		// the next block.
		if (StringUtils.isNotBlank(desc)) {
			((TextView) activity.findViewById(R.id.text_describe_product))
					.setText(desc);
		} else {
			((TextView) activity.findViewById(R.id.text_describe_product))
					.setText("");
			((TextView) activity.findViewById(R.id.text_describe_product))
					.setVisibility(View.GONE);
		}

		// Runs before the sales and score fields are filled; for group or rush products it may
		// hide the normal info block and show a status layout.
		initPriceView(type, originalPrice, price, groupPrice,
				showAsNormalProduct, status, groupWantAmount, groupSellAmount,
				clientStartTime, clientEndTime, groupUnpayAmount, minAmount,
				maxAmount,data,stock,orderProductMetaList);

		((TextView) activity.findViewById(R.id.text_product_sales_volume))
				.setText(salesVolume);
		((TextView) activity.findViewById(R.id.text_product_payed_volume))
				.setText(payedVolume);
		// A blank score leaves the number empty and swaps the caption to the no-score string, so
		// no empty value appears beside a score label.
		if (StringUtils.isBlank(score)) {
			((TextView) activity.findViewById(R.id.text_product_score))
					.setText("");
			((TextView) activity.findViewById(R.id.text_product_score_title))
					.setText(R.string.product_none_score);
		} else {
			((TextView) activity.findViewById(R.id.text_product_score))
					.setText(score);
			((TextView) activity.findViewById(R.id.text_product_score_title))
					.setText(R.string.product_score_title);
		}
		// Starts an asynchronous load; the shop icon is filled in later by the fetch callback.
		initShopImageView(shopImageId);
		((TextView) activity.findViewById(R.id.text_shop_name))
				.setText(shopName);
		((TextView) activity.findViewById(R.id.text_shop_sales_volume))
				.setText(String.format(
						activity.getString(R.string.product_sales_volume),
						shopSalesVolume));
		if (StringUtils.isBlank(shopScore)) {
			((TextView) activity.findViewById(R.id.text_shop_score))
					.setText(R.string.no_any);
		} else {
			((TextView) activity.findViewById(R.id.text_shop_score))
					.setText(String.format(
							activity.getString(R.string.vip_score), shopScore));
		}
		// The recommender's image views are recycled before showRecommend loads a new avatar into
		// them, so a repeated bind releases the old bitmap first.
		if (recommend != null) {
			((LinearLayout) activity.findViewById(R.id.lay_product_recommend))
					.setVisibility(View.VISIBLE);
			ImageWorker.recycleImageViewChilds(activity
					.findViewById(R.id.lay_product_recommend));
			showRecommend(recommend);
		} else {
			((LinearLayout) activity.findViewById(R.id.lay_product_recommend))
					.setVisibility(View.GONE);
		}
		// First render uses the caller's tab choice; the two title listeners below re-render with
		// the same captured lists, so changing tabs never fetches new data.
		showComments(showReview, reviews, reviewList, comments, commentsList,
				fromStreet);

		activity.findViewById(R.id.title_review).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						showComments(true, reviews, reviewList, comments,
								commentsList, fromStreet);
					}
				});
		activity.findViewById(R.id.title_message).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						showComments(false, reviews, reviewList, comments,
								commentsList, fromStreet);
					}
				});
		// Only the colour changes here; clickability is set separately through setBuyButtonEnable,
		// which uses the same two colours, iOS7_d0 for enabled and iOS7_c for disabled.
		if (preview)
			activity.findViewById(R.id.btn_buy).setBackgroundResource(
					R.color.iOS7_c);
		else
			activity.findViewById(R.id.btn_buy).setBackgroundResource(
					R.color.iOS7_d0);

		// The pager is built only on a first bind, because initProductImageView appends a new
		// pager to images_root every time it is called.
		if (!isReload) {
			if (imageInfoList != null && imageInfoList.size() > 0) {
				// A non-empty server image list takes priority and replaces any draft list passed
				// in.
				imageDraftList = toImageDraft(imageInfoList);
			}
			if (imageDraftList != null && imageDraftList.size() > 0) {
				// Height is set to the screen width, so the pager area is a square, e.g. 1080 x
				// 1080 px on a 1080 px wide screen.
				int height = displayMetrics.widthPixels;
				initProductImageView(
						(LinearLayout) activity.findViewById(R.id.images_root),
						imageDraftList, displayMetrics.widthPixels, height);
				activity.findViewById(R.id.images_none).setVisibility(View.GONE);
			} else {
				activity.findViewById(R.id.images_root)
						.setVisibility(View.GONE);
				activity.findViewById(R.id.images_none).setVisibility(
						View.VISIBLE);
				// The empty placeholder is given the same square height, so the layout does not
				// jump whether or not images exist.
				activity.findViewById(R.id.images_none).getLayoutParams().height = displayMetrics.widthPixels;
			}
		}

		// The share banner needs shareDiscount equal to "1" and a non-blank shareFlowImage; a null
		// map skips the whole block.
		if (data != null
				&& StringUtils.equals(data.get("shareDiscount"), "1")
				&& StringUtils.isNotBlank(data.get("shareFlowImage"))) {
			// shareFlowImage must hold at least three ';'-separated parts, an image id followed by
			// integer width and height; fewer parts or non-numeric sizes make the indexing or
			// Integer.valueOf below throw.
			String[] info = data.get("shareFlowImage").split(";");
			String imageId = info[0];
			int width = Integer.valueOf(info[1]);
			int height = Integer.valueOf(info[2]);
			if (StringUtils.isNotBlank(imageId)) {
				DisplayMetrics displayMetrics = ((ZhiyueApplication) activity
						.getApplication()).getDisplayMetrics();
				// Scales the banner to screen width while keeping its aspect ratio, e.g. a 750 x
				// 1334 image on a 1080 px screen gives 1080 * 1334 / 750 = 1920 px after integer
				// division. A width of zero throws ArithmeticException.
				int imageHeight = (displayMetrics.widthPixels * height) / width;
				imageFetcher.loadImage(imageId, displayMetrics.widthPixels,
						imageHeight,
						(ImageView) activity.findViewById(R.id.img_share_step));
				// New layout params replace the view's own so the ImageView matches the computed
				// size before the bitmap arrives.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						displayMetrics.widthPixels, imageHeight);
				((ImageView) activity.findViewById(R.id.img_share_step))
						.setLayoutParams(params);
				// The banner container is only made visible for group products that are waiting or
				// in progress; in other cases the image still loads but the container's visibility
				// is left as the layout set it.
				if (type == OrderProductMeta.PRODUCT_TYPE_GROUP && (status == OrderProductMeta.PRODUCT_GROUP_STATUS_WAITING || status == OrderProductMeta.PRODUCT_GROUP_STATUS_DOING)) {
					activity.findViewById(R.id.lay_share_step).setVisibility(
							View.VISIBLE);
					activity.findViewById(R.id.lay_share_step).setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									// The URL is read at click time from the captured map; when it
									// is blank a notice is shown instead of opening the internal
									// browser.
									String url = data.get("shareFlowUrl");
									if (StringUtils.isNotBlank(url)) {
										InternalBrowserFactory.start(activity,
												url,
												activity.getString(R.string.title_share_to_free));
									} else {
										Notice.notice(
												activity,
												R.string.error_jump_html_text);
									}
								}
							});
				}
			}
		}

		// Created last so it wraps the header and scroll view after their contents have been
		// filled.
		scrollController = new ProductScrollController(
				(ViewGroup) activity.findViewById(R.id.header),
				(VerticalScrollView) activity.findViewById(R.id.product_detail));
	}

	/**
	 * Builds the commitment rows and then picks one of three price layouts: the plain price view
	 * for normal products, the same plain view for group or rush products shown as normal ones, or
	 * initGroupStatusInfo for the rest.
	 */
	private void initPriceView(int type, String originalPrice, String price,
			String groupPrice, boolean showAsNormalProduct, int status,
			int groupWantAmount, int groupSellAmount, long clientStartTime,
			long clientEndTime, int groupUnpayAmount, int minAmount,
			int maxAmount, Map<String, String> data, int stock,
			List<OrderProductMeta> relatedProductList) {
		// A null data map skips the commitment rows entirely; the price logic below still runs.
		if (data != null) {
			String commitment = data.get("commitment");
			if (StringUtils.isNotBlank(commitment)) {
				// Each ';'-separated entry becomes one row, e.g. "a;b" gives two rows. A value
				// such as ";" splits into an empty array and the length check below skips it.
				String[] commit = data.get("commitment").split(";");
				// Commitment rows appear only while the group is waiting or in progress. Rows are
				// appended to lay_assure_shop without clearing it first, so each call adds one row
				// per entry.
				if (commit.length > 0 && (status == OrderProductMeta.PRODUCT_GROUP_STATUS_WAITING || status == OrderProductMeta.PRODUCT_GROUP_STATUS_DOING)) {
					activity.findViewById(R.id.lay_assure_shop).setVisibility(
							View.VISIBLE);
					// The for-each header is the only step before the row is inflated, and it is
					// inflated with a null parent, so addView below gives it default layout
					// params.
					for (String content : commit) {
						View view = View.inflate(activity,
								R.layout.lay_product_assure_item, null);
						TextView textContent = (TextView) view
								.findViewById(R.id.text_assure_conent);
						textContent.setText(content);
						((LinearLayout) activity
								.findViewById(R.id.lay_assure_shop))
								.addView(view);
					}
					activity.findViewById(R.id.lay_assure_shop)
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// The dialog is created on every click and shown from onBegin;
									// handle always dismisses it before reading the result.
									final Dialog loadingDialog = CuttDialog
											.createLoadingDialog(
													activity,
													activity.getLayoutInflater(),
													R.string.get_assure_loading);
									new OrderAsyncTask(
											((ZhiyueApplication) activity
													.getApplicationContext())
													.getZhiyueModel())
											.getCommitmentInfo(
													commitment,
													new GenericAsyncTask.Callback<Map<String, String>>() {
														@Override
														public void onBegin() {
															loadingDialog.show();
														}

														@Override
														public void handle(
																Exception ex,
																Map<String, String> result,
																int statusCode) {
															loadingDialog
																	.dismiss();
															// An exception, a null result or an empty map are
															// all treated as a failure and only raise a notice;
															// any non-empty map is passed to
															// CommitmentInfoDialog as it is.
															if (ex != null
																	|| result == null
																	|| result
																			.size() == 0) {
																Notice.notice(
																		activity,
																		activity.getString(R.string.get_fail));
															} else {
																CommitmentInfoDialog commitmentInfoDialog = new CommitmentInfoDialog(
																		activity);

																commitmentInfoDialog
																		.show(result);
															}
														}
													});
								}
							});
				}
			}
		}
		// 2: 团购, 1: 抢购
		if (type == OrderProductMeta.PRODUCT_TYPE_GROUP
				|| type == OrderProductMeta.PRODUCT_TYPE_RUSH) {
			// showAsNormalProduct renders a group or rush item with the plain price view and skips
			// every status layout.
			if (showAsNormalProduct) {
				// For a price with a decimal point, the integer part is drawn at 50 px and the
				// rest at 34 px, e.g. "128.50" splits at index 3 into "128" and ".50". A price
				// without a point is set as plain text and keeps the layout's text size.
				if (price.contains(".")) {
					int index = price.indexOf(".");
					Spannable priceSpan = new SpannableString(price);
					priceSpan.setSpan(new AbsoluteSizeSpan(50), 0, index,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					priceSpan.setSpan(new AbsoluteSizeSpan(34), index,
							price.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					((TextView) activity
							.findViewById(R.id.text_product_price_normal))
							.setText(priceSpan);
					// The integer part must parse as an int; from 10000 upward the smaller
					// card-title dimension becomes the base text size so long prices fit, e.g.
					// "12800.00" gives 12800 and the smaller size.
					int productPrice = Integer.valueOf(price.split("\\.")[0]);
					if (productPrice >= 10000) {
						((TextView) activity
								.findViewById(R.id.text_product_price_normal))
								.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity
										.getResources()
										.getDimension(
												R.dimen.font_size_puretext_card_title));
					} else {
						((TextView) activity
								.findViewById(R.id.text_product_price_normal))
								.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources()
										.getDimension(
												R.dimen.font_size_special_large));
					}
				} else {
					((TextView) activity
							.findViewById(R.id.text_product_price_normal))
							.setText(price);
				}
			} else {

				initGroupStatusInfo(status, groupWantAmount, groupSellAmount,
						clientStartTime, clientEndTime, groupUnpayAmount,
						minAmount, maxAmount, type, originalPrice, price,
						groupPrice, stock, relatedProductList);
			}
		} else {
			// Normal products follow the same split-size rule as above: 50 px integer part, 34 px
			// fraction, and the smaller base size when the integer part is 10000 or more.
			if (price.contains(".")) {
				int index = price.indexOf(".");
				Spannable priceSpan = new SpannableString(price);
				priceSpan.setSpan(new AbsoluteSizeSpan(50), 0, index,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				priceSpan.setSpan(new AbsoluteSizeSpan(34), index,
						price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				((TextView) activity
						.findViewById(R.id.text_product_price_normal))
						.setText(priceSpan);
				int productPrice = Integer.valueOf(price.split("\\.")[0]);
				if (productPrice >= 10000) {
					((TextView) activity
							.findViewById(R.id.text_product_price_normal))
							.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity
									.getResources()
									.getDimension(
											R.dimen.font_size_puretext_card_title));
				} else {
					((TextView) activity
							.findViewById(R.id.text_product_price_normal))
							.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(
									R.dimen.font_size_special_large));
				}
			} else {
				((TextView) activity
						.findViewById(R.id.text_product_price_normal))
						.setText(price);
			}
		}

	}

	/**
	 * A blank avatar falls back to the bundled default drawable; otherwise the image is loaded
	 * through the fetcher's cropped-image path with zero width and height passed as given.
	 */
	private void showRecommend(ProductRecommendInfoMeta recommend) {
		String avatar = recommend.getAvatar();
		if (StringUtils.isNotBlank(avatar))
			imageFetcher
					.loadCroppedImage(
							avatar,
							0,
							0,
							(ImageView) activity
									.findViewById(R.id.avatar_recommender));
		else
			((ImageView) activity.findViewById(R.id.avatar_recommender))
					.setImageResource(R.drawable.default_avatar_v1);
		((TextView) activity.findViewById(R.id.name_recommender))
				.setText(recommend.getName());
		((TextView) activity.findViewById(R.id.addr_recommender))
				.setText(recommend.getRegionName());
		// The prefix before the reason text is five characters long, which the spans below rely
		// on.
		String recommendText = "推荐理由:" + recommend.getWords();
		SpannableStringBuilder style = new SpannableStringBuilder(recommendText); // 用于进行部分字体变色
		// Colour and bold cover only characters 0 to 5, the prefix, so the recommender's own words
		// keep the default style. Changing the prefix requires changing both end indexes.
		style.setSpan(new ForegroundColorSpan(activity.getResources().getColor(
				R.color.iOS7_d0)), 0, 5,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE); // 设置指定位置textview的前景色
		style.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 5,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView) activity.findViewById(R.id.recommend_reason))
				.setText(style);
	}

	/**
	 * Renders one of two tabs into the shared lay_review_root container. The chosen tab's title
	 * gets the iOS7_a0 background and the other gets iOS7_e0. Both count badges are updated at the
	 * end whatever tab is shown.
	 */
	private void showComments(boolean showReview, int reviews,
			List<ProductReviewMeta> reviewList, int comments,
			List<CommentBvo> commentsList, boolean fromStreet) {
		if (showReview) {
			activity.findViewById(R.id.title_review).setBackgroundResource(
					R.color.iOS7_a0);
			activity.findViewById(R.id.title_message).setBackgroundResource(
					R.color.iOS7_e0);
			// The review list is drawn only when both the total count and the list are non-empty;
			// a positive count with an empty list still shows the no-review placeholder.
			if (reviews > 0 && reviewList != null && reviewList.size() > 0) {
				activity.findViewById(R.id.lay_review)
						.setVisibility(View.VISIBLE);
				activity.findViewById(R.id.lay_review_more).setVisibility(
						View.VISIBLE);
				activity.findViewById(R.id.footer_product_comment)
						.setVisibility(View.GONE);
				// Bitmaps in the previous rows are recycled before the rows are removed, because
				// the same container is reused on every tab switch.
				ImageWorker.recycleImageViewChilds(activity
						.findViewById(R.id.lay_review_root));
				((LinearLayout) activity.findViewById(R.id.lay_review_root))
						.removeAllViews();
				// Each review gets a freshly inflated row bound through ProductCommentViewHolder;
				// rows are not reused between renders.
				for (ProductReviewMeta productReviewMeta : reviewList) {
					View commentView = activity.getLayoutInflater().inflate(
							R.layout.product_comment_list_item, null);
					ProductCommentViewHolder commentViewHolder = new ProductCommentViewHolder(
							commentView, activity);
					commentViewHolder.setItemView(productReviewMeta,
							imageFetcher, activity);
					((LinearLayout) activity.findViewById(R.id.lay_review_root))
							.addView(commentView);
				}
				activity.findViewById(R.id.lay_review_none).setVisibility(
						View.GONE);
				((TextView) activity.findViewById(R.id.text_review_more))
						.setText(String
								.format(activity
										.getString(R.string.product_review_more_title),
										"" + reviews));
				activity.findViewById(R.id.lay_review_more).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Opens the full review list for this product; the 10 is passed
								// through as given.
								ProductCommentListActivity.start(activity,
										productId, 10);
							}
						});
			} else {
				activity.findViewById(R.id.lay_review_none).setVisibility(
						View.VISIBLE);
				activity.findViewById(R.id.text_jump_comment).setVisibility(
						View.GONE);
				((TextView) activity.findViewById(R.id.text_product_none))
						.setText(R.string.product_review_none);
				activity.findViewById(R.id.lay_review)
						.setVisibility(View.GONE);
			}
		} else {
			activity.findViewById(R.id.title_review).setBackgroundResource(
					R.color.iOS7_e0);
			activity.findViewById(R.id.title_message).setBackgroundResource(
					R.color.iOS7_a0);
			// Only the message tab depends on the list alone; the comments count is used just for
			// the badge.
			if (commentsList != null && commentsList.size() > 0) {
				activity.findViewById(R.id.lay_review)
						.setVisibility(View.VISIBLE);
				activity.findViewById(R.id.lay_review_more)
						.setVisibility(View.GONE);
				ImageWorker.recycleImageViewChilds(activity
						.findViewById(R.id.lay_review_root));
				((LinearLayout) activity.findViewById(R.id.lay_review_root))
						.removeAllViews();
				// Messages are first converted to ArticleComment objects, and each one is bound
				// through ProductMessageListItemViewHolder with the application's model.
				List<ArticleComment> articleCommentList = ArticleBuilder
						.transform(commentsList);
				for (ArticleComment articleComment : articleCommentList) {
					View commentView = activity.getLayoutInflater().inflate(
							R.layout.product_message_list_item, null);
					ProductMessageListItemViewHolder messageListItemViewHolder = new ProductMessageListItemViewHolder(
							activity, commentView,
							((ZhiyueApplication) activity.getApplication())
									.getZhiyueModel());
					messageListItemViewHolder.setItem(articleComment,
							imageFetcher);
					// Every message row is given its separator line.
					messageListItemViewHolder.showItemLine(true);
					((LinearLayout) activity.findViewById(R.id.lay_review_root))
							.addView(commentView);
				}
				activity.findViewById(R.id.lay_review_none).setVisibility(
						View.GONE);
				activity.findViewById(R.id.footer_product_comment)
						.setVisibility(View.VISIBLE);
				activity.findViewById(R.id.lay_write_comment)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								ProductMessageListActivity.start(activity,
										productId, true); // 留言
							}
						});
				activity.findViewById(R.id.lay_show_comment)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								ProductMessageListActivity.start(activity,
										productId, false); // 查看留言
							}
						});
			} else {
				activity.findViewById(R.id.lay_review_none).setVisibility(
						View.VISIBLE);
				activity.findViewById(R.id.text_jump_comment).setVisibility(
						View.VISIBLE);
				((TextView) activity.findViewById(R.id.text_product_none))
						.setText(R.string.product_comments_none);
				((TextView) activity.findViewById(R.id.text_jump_comment))
						.setText(R.string.product_comment_jump);
				activity.findViewById(R.id.lay_review)
						.setVisibility(View.GONE);
				activity.findViewById(R.id.text_jump_comment)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								ProductMessageListActivity.start(activity,
										productId, true); // 去写第一个评论
							}
						});
			}
			// Applies only on the message tab, whether or not it has rows.
			if (fromStreet) {
				// Posting the scroll to a Handler defers it until after the current pass, by which
				// point the rows just added have been laid out; an immediate fullScroll would
				// measure the old content height.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						((VerticalScrollView) activity
								.findViewById(R.id.product_detail))
								.fullScroll(View.FOCUS_DOWN);
					}
				});

			}
		}

		// Each badge is shown only for a positive count and is hidden at zero, e.g. reviews 3
		// shows the count_show format with "3".
		if (reviews > 0) {
			((TextView) activity.findViewById(R.id.count_reviews)).setText(String
					.format(activity.getString(R.string.count_show), ""
							+ reviews));
			activity.findViewById(R.id.count_reviews).setVisibility(View.VISIBLE);
		} else
			activity.findViewById(R.id.count_reviews).setVisibility(View.GONE);
		if (comments > 0) {
			((TextView) activity.findViewById(R.id.count_messages))
					.setText(String.format(
							activity.getString(R.string.count_show), ""
									+ comments));
			activity.findViewById(R.id.count_messages).setVisibility(View.VISIBLE);
		} else
			activity.findViewById(R.id.count_messages).setVisibility(View.GONE);
	}

	/**
	 * Shows lay_group_status and then tests status against waiting, doing and closed in three
	 * separate ifs. A matched status shows its layout and hides lay_product_normal_info. Each
	 * unmatched layout is hidden, so a status outside the three hides all three and leaves the
	 * normal info as it was.
	 */
	public void initGroupStatusInfo(int status, int groupWantAmount,
			int groupSellAmount, long clientStartTime, long clientEndTime,
			int groupUnpayAmount, int groupMinAmount, int groupMaxAmount,
			int type, String originalPrice, String price, String groupPrice,
			int stock, List<OrderProductMeta> orderProductMetaList) {
		activity.findViewById(R.id.lay_group_status).setVisibility(
				View.VISIBLE);
		// Read once so both countdowns measure against the same moment; clientStartTime and
		// clientEndTime are compared in milliseconds.
		long currentTime = System.currentTimeMillis();
		// 1: 等待中
		if (status == OrderProductMeta.PRODUCT_GROUP_STATUS_WAITING) {
			activity.findViewById(R.id.lay_group_waiting).setVisibility(
					View.VISIBLE);
			activity.findViewById(R.id.lay_product_normal_info).setVisibility(
					View.GONE);
			// Uses the same 50 px and 34 px split rule as the plain price, applied here to the
			// group price in the waiting layout.
			if (groupPrice.contains(".")) {
				Spannable groupPriceSpan = new SpannableString(groupPrice);
				int groupIndex = groupPrice.indexOf(".");
				groupPriceSpan.setSpan(new AbsoluteSizeSpan(50), 0, groupIndex,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				groupPriceSpan.setSpan(new AbsoluteSizeSpan(34), groupIndex,
						groupPrice.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				((TextView) activity
						.findViewById(R.id.product_price_special_waiting))
						.setText(groupPriceSpan);
				int productPrice = Integer.valueOf(groupPrice.split("\\.")[0]);
				if (productPrice >= 10000) {
					((TextView) activity
							.findViewById(R.id.product_price_special_waiting))
							.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity
									.getResources()
									.getDimension(
											R.dimen.font_size_puretext_card_title));
				} else {
					((TextView) activity
							.findViewById(R.id.product_price_special_waiting))
							.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(
									R.dimen.font_size_special_large));
				}
			} else {
				((TextView) activity
						.findViewById(R.id.product_price_special_waiting))
						.setText(groupPrice);
			}

			// Rush products reuse the waiting layout with a different title.
			if (type == OrderProductMeta.PRODUCT_TYPE_RUSH) {
				((TextView) activity
						.findViewById(R.id.group_state_watting_title))
						.setText(activity.getString(R.string.rush_state_watting_title));
				// For rush items the struck-through reference becomes the current price instead of
				// the original price.
				originalPrice = price;

			}
			((TextView) activity.findViewById(R.id.text_product_price_original))
					.setText(String.format(activity
							.getString(R.string.order_shop_amount),
							originalPrice));

			// The reference price is hidden when it equals the group price or is blank, so there
			// is never a crossed-out price that matches the price shown.
			if (StringUtils.equals(groupPrice, originalPrice)
					|| StringUtils.isBlank(originalPrice)) {
				((TextView) activity
						.findViewById(R.id.text_product_price_original))
						.setVisibility(View.GONE);
			} else {
				((TextView) activity
						.findViewById(R.id.text_product_price_original))
						.setVisibility(View.VISIBLE);
				((TextView) activity
						.findViewById(R.id.text_product_price_original))
						.getPaint().setStrikeThruText(true);

			}
			((TextView) activity.findViewById(R.id.text_want_amount))
					.setText(String.format(
							activity.getString(R.string.group_state_want_amount),
							groupWantAmount + ""));
			// Splits the time until start into fields, e.g. 93784 s gives 1 day, 2 h, 3 min, 4 s,
			// shown as "01", "02", "03", "04". Values under 10 get a leading zero, and a day count
			// of 100 or more prints all its digits.
			long waitTimeSecond = (clientStartTime - currentTime) / 1000;
			long day = waitTimeSecond / DayToSecond;
			long hour = (waitTimeSecond % DayToSecond) / HourToSecond;
			long minite = (waitTimeSecond % HourToSecond) / MiniteToSecond;
			long second = (waitTimeSecond % MiniteToSecond);
			((TextView) activity.findViewById(R.id.text_wait_day))
					.setText(day < 10 ? "0" + Long.toString(day) : Long
							.toString(day));
			((TextView) activity.findViewById(R.id.text_wait_hour))
					.setText(hour < 10 ? "0" + Long.toString(hour) : Long
							.toString(hour));
			((TextView) activity.findViewById(R.id.text_wait_minite))
					.setText(minite < 10 ? "0" + Long.toString(minite) : Long
							.toString(minite));
			((TextView) activity.findViewById(R.id.text_wait_second))
					.setText(second < 10 ? "0" + Long.toString(second) : Long
							.toString(second));
		} else {
			activity.findViewById(R.id.lay_group_waiting).setVisibility(
					View.GONE);
		}

		// 2: 进行中
		if (status == OrderProductMeta.PRODUCT_GROUP_STATUS_DOING) {
			activity.findViewById(R.id.lay_group_doing)
					.setVisibility(View.VISIBLE);
			activity.findViewById(R.id.lay_product_normal_info).setVisibility(
					View.GONE);
			// Unpaid orders count toward the sold figure, e.g. 12 paid plus 3 unpaid displays 15.
			int sellAmount = groupSellAmount + groupUnpayAmount;
			((TextView) activity.findViewById(R.id.text_sell_amount))
					.setText(String
							.format(activity
									.getString(R.string.group_state_short_amount),
									sellAmount + ""));

			if (type == OrderProductMeta.PRODUCT_TYPE_GROUP) {
				((TextView) activity.findViewById(R.id.text_sell_amount_product))
						.setText(activity.getString(R.string.text_group_sell_amount));
				// Reaching the minimum shows the success icon and the can-group text and hides the
				// shortage fields. Otherwise the shortage is the minimum minus the sold count,
				// e.g. a minimum of 20 with 15 sold shows 5.
				if (sellAmount >= groupMinAmount) {

					((TextView) activity.findViewById(R.id.text_min_amount_product))
					.setVisibility(View.GONE);
					((TextView) activity
							.findViewById(R.id.minamount_product))
							.setVisibility(View.GONE);
					activity.findViewById(R.id.ico_group_success)
					.setVisibility(View.VISIBLE);
					((TextView) activity.findViewById(R.id.text_minamount_product))
					.setVisibility(View.VISIBLE);
					((TextView) activity.findViewById(R.id.text_minamount_product))
					.setText(activity.getString(R.string.text_can_group));
					// When both the minimum and the sold count are zero the success state is
					// undone and the shortage shows "1", so an empty group with no minimum reads
					// as still needing one buyer.
					if (groupMinAmount==0&&sellAmount==0) {
						activity.findViewById(R.id.ico_group_success)
						.setVisibility(View.GONE);
						((TextView) activity.findViewById(R.id.text_minamount_product))
						.setText(String.format(activity
								.getString(R.string.text_state_short_amount)));
						((TextView) activity.findViewById(R.id.text_min_amount_product))
						.setText(String
								.format(activity
										.getString(R.string.group_state_short_amount),
										"1"));
						((TextView) activity.findViewById(R.id.text_min_amount_product))
						.setVisibility(View.VISIBLE);
						((TextView) activity
								.findViewById(R.id.minamount_product))
								.setVisibility(View.VISIBLE);
						((TextView) activity.findViewById(R.id.text_minamount_product))
						.setVisibility(View.VISIBLE);
					}
				} else {
					((TextView) activity.findViewById(R.id.text_minamount_product))
					.setText(String.format(activity
							.getString(R.string.text_state_short_amount)));
					((TextView) activity.findViewById(R.id.text_min_amount_product))
					.setText(String
							.format(activity
									.getString(R.string.group_state_short_amount),
									(groupMinAmount - sellAmount) + ""));
					((TextView) activity.findViewById(R.id.text_min_amount_product))
					.setVisibility(View.VISIBLE);
					((TextView) activity
							.findViewById(R.id.minamount_product))
							.setVisibility(View.VISIBLE);
					((TextView) activity.findViewById(R.id.text_minamount_product))
					.setVisibility(View.VISIBLE);
				}
			}

			if (groupPrice.contains(".")) {
				Spannable groupPriceSpan = new SpannableString(groupPrice);
				int groupIndex = groupPrice.indexOf(".");
				groupPriceSpan.setSpan(new AbsoluteSizeSpan(50), 0, groupIndex,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				groupPriceSpan.setSpan(new AbsoluteSizeSpan(34), groupIndex,
						groupPrice.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				((TextView) activity
						.findViewById(R.id.text_product_price_special_doing))
						.setText(groupPriceSpan);
				int productPrice = Integer.valueOf(groupPrice.split("\\.")[0]);
				if (productPrice >= 10000) {
					((TextView) activity
							.findViewById(R.id.text_product_price_special_doing))
							.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity
									.getResources()
									.getDimension(
											R.dimen.font_size_puretext_card_title));
				} else {
					((TextView) activity
							.findViewById(R.id.text_product_price_special_doing))
							.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(
									R.dimen.font_size_special_large));
				}
			} else {
				((TextView) activity
						.findViewById(R.id.text_product_price_special_doing))
						.setText(groupPrice);
			}

			// For rush products the group texts are overwritten: the remaining figure shows stock
			// instead of a shortfall, and the minimum-amount label is hidden.
			if (type == OrderProductMeta.PRODUCT_TYPE_RUSH) {
				((TextView) activity
						.findViewById(R.id.group_state_doing_title)).setText(activity.getString(R.string.rush_state_watting_doing));
				((TextView) activity.findViewById(R.id.text_sell_amount_product))
				.setText(activity.getString(R.string.text_rush_sell_amount));
				((TextView) activity.findViewById(R.id.text_sell_amount))
				.setText(String
						.format(activity
								.getString(R.string.group_state_short_amount),
								sellAmount + ""));
				((TextView) activity.findViewById(R.id.text_minamount_product))
				.setText(String.format(activity
						.getString(R.string.text_rush_short_amount)));
				((TextView) activity.findViewById(R.id.text_minamount_product))
				.setVisibility(View.VISIBLE);
				
				((TextView) activity.findViewById(R.id.text_min_amount_product))
				.setText(String
						.format(activity
								.getString(R.string.group_state_short_amount),
								stock + ""));
				((TextView) activity.findViewById(R.id.text_min_amount_product))
				.setVisibility(View.VISIBLE);
				((TextView) activity
						.findViewById(R.id.minamount_product))
						.setVisibility(View.GONE);
				// As in the waiting state, rush items strike through their current price rather
				// than the original one.
				originalPrice = price;
			}


			((TextView) activity
					.findViewById(R.id.product_price_original_doing))
					.setText(String.format(activity
							.getString(R.string.order_shop_amount),
							originalPrice));

			if (StringUtils.equals(groupPrice, originalPrice)
					|| StringUtils.isBlank(originalPrice)) {
				((TextView) activity
						.findViewById(R.id.product_price_original_doing))
						.setVisibility(View.GONE);
			} else {
				((TextView) activity
						.findViewById(R.id.product_price_original_doing))
						.setVisibility(View.VISIBLE);
				((TextView) activity
						.findViewById(R.id.product_price_original_doing))
						.getPaint().setStrikeThruText(true);

			}
			// Counts down to the end time using the same field split and zero padding as the
			// waiting timer.
			long waitTimeSecond = (clientEndTime - currentTime) / 1000;
			long day = waitTimeSecond / DayToSecond;
			long hour = (waitTimeSecond % DayToSecond) / HourToSecond;
			long minite = (waitTimeSecond % HourToSecond) / MiniteToSecond;
			long second = (waitTimeSecond % MiniteToSecond);
			((TextView) activity.findViewById(R.id.text_doing_day))
					.setText(day < 10 ? "0" + Long.toString(day) : Long
							.toString(day));
			((TextView) activity.findViewById(R.id.text_doing_hour))
					.setText(hour < 10 ? "0" + Long.toString(hour) : Long
							.toString(hour));
			((TextView) activity.findViewById(R.id.text_doing_minite))
					.setText(minite < 10 ? "0" + Long.toString(minite) : Long
							.toString(minite));
			((TextView) activity.findViewById(R.id.text_doing_second))
					.setText(second < 10 ? "0" + Long.toString(second) : Long
							.toString(second));
		} else {
			activity.findViewById(R.id.lay_group_doing).setVisibility(View.GONE);
		}

		// 3: 已结束
		if (status == OrderProductMeta.PRODUCT_GROUP_STATUS_CLOSED) {
			// The closed layout always strikes through the original price, with no equality or
			// blank check, and shows only paid sales, without the unpaid orders.
			activity.findViewById(R.id.lay_group_closed).setVisibility(
					View.VISIBLE);
			activity.findViewById(R.id.lay_product_normal_info).setVisibility(
					View.GONE);
			if (groupPrice.contains(".")) {
				Spannable groupPriceSpan = new SpannableString(groupPrice);
				int groupIndex = groupPrice.indexOf(".");
				groupPriceSpan.setSpan(new AbsoluteSizeSpan(50), 0, groupIndex,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				groupPriceSpan.setSpan(new AbsoluteSizeSpan(34), groupIndex,
						groupPrice.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				((TextView) activity
						.findViewById(R.id.product_price_special_closed))
						.setText(groupPriceSpan);
				int productPrice = Integer.valueOf(groupPrice.split("\\.")[0]);
				if (productPrice >= 10000) {
					((TextView) activity
							.findViewById(R.id.product_price_special_closed))
							.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity
									.getResources()
									.getDimension(
											R.dimen.font_size_puretext_card_title));
				} else {
					((TextView) activity
							.findViewById(R.id.product_price_special_closed))
							.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(
									R.dimen.font_size_special_large));
				}
			} else {
				((TextView) activity
						.findViewById(R.id.product_price_special_closed))
						.setText(groupPrice);
			}

			((TextView) activity
					.findViewById(R.id.text_product_price_original_closed))
					.setText(String.format(activity
							.getString(R.string.order_shop_amount),
							originalPrice));

			((TextView) activity
					.findViewById(R.id.text_product_price_original_closed))
					.getPaint().setStrikeThruText(true);

			((TextView) activity.findViewById(R.id.text_sell_amount_close))
					.setText(String
							.format(activity
									.getString(R.string.group_state_sell_amount),
									groupSellAmount + ""));
			// A closed group swaps the product body for the related-products list and disables
			// buying.
			initOffView(orderProductMetaList);
		} else {
			activity.findViewById(R.id.lay_group_closed).setVisibility(
					View.GONE);
		}
	}

	/**
	 * Fills the group notice block with the start, close and minimum values passed through their
	 * format strings; a blank notice is cleared and hidden.
	 */
	private void initGroupInfo(final String start, final String close,
			final int minAmount, String groupNotice) {
		activity.findViewById(R.id.lay_product_notice)
				.setVisibility(View.VISIBLE);

		((TextView) activity.findViewById(R.id.text_group_start))
				.setText(String.format(
						activity.getString(R.string.group_notice_start), start));
		((TextView) activity.findViewById(R.id.text_group_close))
				.setText(String.format(
						activity.getString(R.string.group_notice_close), close));
		((TextView) activity.findViewById(R.id.text_group_min_amount))
				.setText(String.format(
						activity.getString(R.string.group_notice_min_amount), ""
								+ minAmount));
		if (StringUtils.isNotBlank(groupNotice)) {
			((TextView) activity.findViewById(R.id.text_group_notice))
					.setVisibility(View.VISIBLE);
			((TextView) activity.findViewById(R.id.text_group_notice))
					.setText(groupNotice);
		} else {
			((TextView) activity.findViewById(R.id.text_group_notice))
					.setVisibility(View.GONE);
			((TextView) activity.findViewById(R.id.text_group_notice))
					.setText("");
		}
	}

	// 加载商店的图标
	public void initShopImageView(final String imageId) {
		// A blank id leaves the layout's placeholder and its progress bar as they are.
		if (!StringUtils.isBlank(imageId)) {
			// Requested as a 50 x 50 square; the callback swaps in a cropped copy when one can be
			// made.
			final int picHeight = 50;
			final ImageView imageView = (ImageView) activity
					.findViewById(R.id.image_shop_icon);
			imageFetcher.loadImage(imageId, picHeight, picHeight, imageView,
					new ImageWorker.ImageQuery.Callback() {
						@Override
						public void handle(ImageQuery q, Bitmap bitmap) {
							// A null bitmap leaves the progress bar showing.
							if (bitmap != null) {
								Bitmap bitmapResize = ImageResizer
										.getCroppedBitmap(bitmap);
								ImageWorker.recycleImageViewChilds(imageView);
								if (bitmapResize != null) {
									imageView.setImageBitmap(bitmapResize);
									// The source bitmap is recycled only after the cropped copy is
									// set, so the view never holds a recycled bitmap; if cropping
									// returns null the source is shown and kept.
									bitmap.recycle();
								} else
									imageView.setImageBitmap(bitmap);
								activity.findViewById(R.id.shop_icon_progress_bar).setVisibility(
										View.GONE);
							}
						}
					});
		}
	}

	// 加载商品的图片
	private void initProductImageView(final LinearLayout imagesRoot,
			final List<ImageDraftImpl> imageDraftList, int needWidth,
			int needHeight) {
		// Each call builds a new pager with its own scoped image fetcher sized to the given width
		// and height.
		PagerImages pagerImages = new PagerImages(
				activity.getApplicationContext(), needWidth, needHeight,
				((ZhiyueApplication) activity.getApplication())
						.createScopedImageFetcher(), null,
				new PagerImages.Listerner() {

					@Override
					public void onPageScrollStateChanged(int state, int currentPosition) {
					}

					@Override
					public void onPageClick(int offset) {
						// Opens the full-screen viewer on the tapped page with the same draft
						// list, passing the screen width from the system manager.
						ImgViewerActivityFactory.start(
								activity,
								imageDraftList,
								offset,
								null,
								null,
								null,
								false,
								((ZhiyueApplication) activity.getApplication())
										.getSystemManager()
										.getDisplayMetrics().widthPixels);
					}

					@Override
					public void onContactClick() {

					}
				}, false);
		// Data is set before the pager's view is attached to the container.
		pagerImages.setData(imageDraftList);
		imagesRoot.addView(pagerImages.getView());
	}

	/**
	 * Wraps each non-null ImageInfo in an ImageDraftImpl in the original order; a null list
	 * returns null and null entries are skipped, e.g. [a, null, b] gives two drafts.
	 */
	private List<ImageDraftImpl> toImageDraft(List<ImageInfo> images) {
		List<ImageDraftImpl> imageDraftList = null;
		if (images == null) {
			imageDraftList = null;
		} else {
			imageDraftList = new ArrayList<ImageDraftImpl>(images.size());
			for (ImageInfo imageInfo : images) {
				if (imageInfo != null) {
					ImageDraftImpl imageDraft = new ImageDraftImpl(imageInfo);
					imageDraftList.add(imageDraft);
				}
			}
		}
		return imageDraftList;
	}

	// 释放位图资源
	public void onDetroy() {
		// Releases bitmaps under the four image containers this class fills. After this call those
		// views should not be drawn again, so it belongs to the screen's teardown.
		ImageWorker.recycleImageViewChilds(activity
				.findViewById(R.id.images_root));
		ImageWorker.recycleImageViewChilds(activity
				.findViewById(R.id.lay_review_root));
		ImageWorker.recycleImageViewChilds(activity
				.findViewById(R.id.lay_shop_icon));
		ImageWorker.recycleImageViewChilds(activity
				.findViewById(R.id.lay_other_product));
	}

	// 店铺点击监听
	public void setShopInfoListener(OnClickListener listener) {
		// Replaces any earlier listener on the shop row.
		activity.findViewById(R.id.lay_shop).setOnClickListener(listener);
	}

	// 购买点击
	public void setBuyButtonListener(OnClickListener listener) {
		activity.findViewById(R.id.btn_buy).setOnClickListener(listener);
	}

	// 购买按钮文案
	public void setBuyButtonText(final String text) {
		((Button) activity.findViewById(R.id.btn_buy)).setText(text);
	}

	// 购买按钮状态
	public void setBuyButtonEnable(boolean enable) {
		((Button) activity.findViewById(R.id.btn_buy)).setClickable(enable);
		// Clickable and colour are changed together here; setEnabled is not touched, which
		// initOffView uses instead.
		if (enable)
			activity.findViewById(R.id.btn_buy).setBackgroundResource(
					R.color.iOS7_d0);
		else
			activity.findViewById(R.id.btn_buy).setBackgroundResource(
					R.color.iOS7_c);
	}

	/**
	 * Shows the related-products block in place of the product body and turns the buy button off
	 * with setEnabled(false) and the iOS7_c colour. A null or empty list shows the none
	 * placeholder.
	 */
	public void initOffView(List<OrderProductMeta> orderProductMetaList) {
		activity.findViewById(R.id.lay_other_product)
				.setVisibility(View.VISIBLE);
		activity.findViewById(R.id.product_info_body).setVisibility(View.GONE);
		activity.findViewById(R.id.btn_buy).setEnabled(false);
		activity.findViewById(R.id.btn_buy).setBackgroundResource(
				R.color.iOS7_c);
		// Old row bitmaps are recycled before the rows are cleared, so a repeat call does not
		// leave detached bitmaps behind.
		ImageWorker.recycleImageViewChilds(activity
				.findViewById(R.id.lay_other_product));
		((LinearLayout) activity.findViewById(R.id.order_other_list))
				.removeAllViewsInLayout();
		if (orderProductMetaList != null && orderProductMetaList.size() > 0) {
			for (int j = 0; j < orderProductMetaList.size(); j++) {
				OrderProductMeta orderProductMeta = orderProductMetaList.get(j);
				insertProduct(orderProductMeta);
			}
		} else
			activity.findViewById(R.id.order_other_none).setVisibility(
					View.VISIBLE);
	}

	/**
	 * Inflates one related-product row and appends it to order_other_list; a null product inflates
	 * a row that is never added. A non-null product needs a non-null stat object, since its sales
	 * count and rate are read without a check.
	 */
	private void insertProduct(final OrderProductMeta orderProductMeta) {
		final View view = activity.getLayoutInflater().inflate(
				R.layout.product_list_item, null);
		if (orderProductMeta != null) {
			((TextView) view.findViewById(R.id.text_product_name))
					.setText(orderProductMeta.getName()); // 名字
			((TextView) view.findViewById(R.id.text_product_price))
					.setText(String.format(
							activity.getString(R.string.order_shop_amount),
							orderProductMeta.getPrice())); // 价格
			// The regular price is shown struck through only when it is non-blank and differs from
			// the selling price.
			if (StringUtils.isNotBlank(orderProductMeta.getRegularPrice())
					&& !StringUtils.equals(orderProductMeta.getPrice(),
							orderProductMeta.getRegularPrice())) {
				((TextView) view.findViewById(R.id.text_product_original_price))
						.setText(String.format(
								activity.getString(R.string.order_shop_amount),
								orderProductMeta.getRegularPrice())); // 划掉的价格
				((TextView) view.findViewById(R.id.text_product_original_price))
						.getPaint().setStrikeThruText(true);
				((TextView) view.findViewById(R.id.text_product_original_price))
						.setVisibility(View.VISIBLE);
			} else
				((TextView) view.findViewById(R.id.text_product_original_price))
						.setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.text_product_sell_count))
					.setText("" + orderProductMeta.getStat().getFinishTotal()); // 销量
			// A blank rate shows the no-score caption and no number, the same rule initView
			// applies to the main score.
			if (StringUtils.isBlank(orderProductMeta.getStat().getRate())) {
				((TextView) view.findViewById(R.id.text_product_rate))
						.setText(""); // 评分
				((TextView) view.findViewById(R.id.text_product_title))
						.setText(R.string.product_none_score); // 评分
			} else {
				((TextView) view.findViewById(R.id.text_product_rate))
						.setText(orderProductMeta.getStat().getRate()); // 评分
				((TextView) view.findViewById(R.id.text_product_title))
						.setText(R.string.product_score_title); // 评分
			}
			String formated = "";
			int distance = orderProductMeta.getDistance();
			// Distances over 100 are shown with one decimal, rounded to the nearest 100 by adding
			// 50 first, e.g. 1234 gives 1284, so "1.2", and 150 gives "0.2". Values of 100 or less
			// are shown as whole numbers with the product_distance_mile format.
			if (distance > 100) {
				formated = String.format(
						activity.getString(R.string.product_distance_kmile),
						(distance + 50) / 1000 + "."
								+ ((distance + 50) % 1000 / 100));
			} else
				formated = String.format(
						activity.getString(R.string.product_distance_mile), ""
								+ distance);
			((TextView) view.findViewById(R.id.text_product_distance))
					.setText(formated); // 距离
			((TextView) view.findViewById(R.id.text_product_distance))
					.setVisibility(View.VISIBLE);
			if (orderProductMeta.getImages() != null
					&& orderProductMeta.getImages().size() > 0) {
				view.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
				view.findViewById(R.id.image_product).setVisibility(
						View.VISIBLE);
				view.findViewById(R.id.image_loading).setVisibility(View.GONE);
				view.findViewById(R.id.image_null).setVisibility(View.GONE);

				final ImageView imageView = (ImageView) view
						.findViewById(R.id.image_product);
				// Only the first image is loaded, at 150 x 150.
				imageFetcher.loadImage(orderProductMeta.getImages().get(0)
						.getImageId(), 150, 150, imageView,
						new ImageWorker.ImageQuery.Callback() {

							@Override
							public void handle(ImageQuery q, Bitmap bitmap) {
								// The progress bar is hidden once the fetch reports back, even
								// when the bitmap is null.
								view.findViewById(R.id.progress_bar)
										.setVisibility(View.GONE);

							}
						});
			} else {
				view.findViewById(R.id.image_null).setVisibility(View.VISIBLE);
				view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
				view.findViewById(R.id.image_product).setVisibility(View.GONE);
			}
			// Tapping a row opens that product's own detail screen with both flags false.
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					/**
					 * 进入商品详情页面
					 */
					OrderProductDetailInfoActivity.start(activity,
							orderProductMeta.getId(), false, false);
				}
			});
			final int currentGroupStatus = orderProductMeta
					.getCurrentGroupStatus();
			// Group products get the wait, over or selling tag for their status; a status outside
			// the three leaves the layout's own drawable visible.
			if (orderProductMeta.getProductTypeGroup()) {
				view.findViewById(R.id.image_tag).setVisibility(View.VISIBLE);
				if (currentGroupStatus == OrderProductMeta.PRODUCT_GROUP_STATUS_WAITING) {
					((ImageView) view.findViewById(R.id.image_tag))
							.setImageResource(R.drawable.img_group_wait);
				}
				if (currentGroupStatus == OrderProductMeta.PRODUCT_GROUP_STATUS_CLOSED) {
					((ImageView) view.findViewById(R.id.image_tag))
							.setImageResource(R.drawable.img_group_over);
				}
				if (currentGroupStatus == OrderProductMeta.PRODUCT_GROUP_STATUS_DOING) {
					((ImageView) view.findViewById(R.id.image_tag))
							.setImageResource(R.drawable.img_group_selling);
				}
			} else if (orderProductMeta.getProductTypeRush()) {
				view.findViewById(R.id.image_tag).setVisibility(View.VISIBLE);
				// 等待中
				if (currentGroupStatus == OrderProductMeta.PRODUCT_RUSH_STATUS_WAITING) {
					((ImageView) view.findViewById(R.id.image_tag))
							.setImageResource(R.drawable.img_rush_wait);
				}
				// 售卖
				if (currentGroupStatus == OrderProductMeta.PRODUCT_RUSH_STATUS_DOING) {
					((ImageView) view.findViewById(R.id.image_tag))
							.setImageResource(R.drawable.img_rush_selling);
				}
				// A closed rush product shares the group-over tag, and a product that is neither
				// group nor rush has its tag hidden.
				if (currentGroupStatus == OrderProductMeta.PRODUCT_RUSH_STATUS_CLOSED) {
					((ImageView) view.findViewById(R.id.image_tag))
							.setImageResource(R.drawable.img_group_over);
				}
			} else {
				view.findViewById(R.id.image_tag).setVisibility(View.GONE);
			}
			((LinearLayout) activity.findViewById(R.id.order_other_list))
					.addView(view);
		}
	}
}
