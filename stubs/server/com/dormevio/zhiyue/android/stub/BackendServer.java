/*
 * Stands in for the app's backend server: shops, products, orders, reviews, messages, clips, members, share codes,
 * images and counters. Every answer is worked out from what earlier calls sent. The state is kept in maps (the JSON
 * the app's meta classes read; keys starting with "_" stay inside) and, when a file is given, saved there after
 * every call that changed it and read back on the next start. A member who calls is kept as one. Only the
 * operator's settings (clips, pay channels, commitments, app flags, social login ways) are filled in when the state
 * is new; they can be edited in the file. Verification codes are printed when sent, and GET /sms/PHONE shows the
 * code that phone holds.
 */
package com.dormevio.zhiyue.android.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class BackendServer {
	static final ObjectMapper JSON = new ObjectMapper();
	static final SecureRandom RANDOM = new SecureRandom();
	static final BigDecimal SHARE_RATE = new BigDecimal("0.05");
	static final List<Integer> CLOSED = List.of(12, 13, 23), DONE = List.of(11, 14, 15);
	/** order list tabs (OrderOrderMetaStatus.QUERY_*) and the order states each shows */
	static final Map<String, List<Integer>> QUERY = Map.of("101", List.of(0, 3), "102", List.of(1, 10), "103", DONE,
			"104", CLOSED, "105", List.of(20, 21, 22, 24), "201", List.of(0, 1, 2, 3, 10, 11), "202",
			List.of(20, 21, 22, 24), "203", CLOSED, "204", List.of(14));
	/** what each order state is called on the order screens */
	static final Map<String, Object> STATUS_TEXT = m("0", "待商家确认", "1", "商家已确认", "2", "待付款", "3", "已付款，待商家确认",
			"10", "已下单", "11", "商家已发货", "12", "买家已取消", "13", "商家已关闭", "14", "交易完成，待评价", "15", "已评价", "20",
			"退款申请中", "21", "商家同意退款", "22", "商家拒绝退款", "23", "已退款", "24", "买家已申诉", "25", "订单已冻结", "26", "已打款",
			"10003", "未成团");

	final File file;
	final Map<String, Object> state;
	Map<String, String> p;
	String user, app, base;
	byte[] body, saved;
	long last;

	/** Starts on 127.0.0.1 (port 0: a free one) and returns the base URL; stateFile may be null (memory only). */
	public static String start(int port, String stateFile) throws IOException {
		BackendServer backend = new BackendServer(stateFile == null ? null : new File(stateFile));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", backend::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@SuppressWarnings("unchecked")
	BackendServer(File file) throws IOException {
		this.file = file;
		if (file != null)
			file.getAbsoluteFile().getParentFile().mkdirs();
		state = file != null && file.length() > 0 ? JSON.readValue(file, Map.class) : new LinkedHashMap<>();
		state.putIfAbsent("clips", m("1", m("itemId", "1", "name", "美食"), "2", m("itemId", "2", "name", "生活服务")));
		state.putIfAbsent("pay", List.of(m("id", "101", "name", "支付宝"), m("id", "102", "name", "微信支付")));
		state.putIfAbsent("commitments", m("正品保证", "店家保证所售商品为正品", "七天退换", "收货七天内可以退换"));
		state.putIfAbsent("productData", m("shareDiscount", "1", "commitment", "正品保证;七天退换"));
		state.putIfAbsent("appClips", m("forbidContrib", false));
		state.putIfAbsent("vendors", List.of(m("id", "sina"), m("id", "qq"), m("id", "weixin", "key", m("token",
				"wx00000000demo0000"))));
	}

	void handle(HttpExchange ex) throws IOException {
		int status = HttpURLConnection.HTTP_OK;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			String path = ex.getRequestURI().getPath();
			byte[] in = ex.getRequestBody().readAllBytes();
			synchronized (this) {
				p = form(ex.getRequestURI().getRawQuery());
				String contentType = ex.getRequestHeaders().getFirst("Content-Type");
				if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
					p.putAll(form(new String(in, UTF_8)));
				user = ex.getRequestHeaders().getFirst("userId");
				app = ex.getRequestHeaders().getFirst("appId");
				base = "http://" + ex.getRequestHeaders().getFirst("Host");
				body = in;
				if (path.startsWith("/sms/")) {
					out = String.valueOf(table("sms").getOrDefault(path.substring(5), "")).getBytes(UTF_8);
					type = "text/plain; charset=utf-8";
				} else if (path.startsWith("/img/")) {
					Map<String, Object> image = find("images", path.substring(5));
					out = Base64.getDecoder().decode(s(image, "_data"));
					type = "image/" + s(image, "_format");
				} else if (path.startsWith("/api/")) {
					out = JSON.writeValueAsBytes(route(path.substring(5)));
					byte[] now = file == null ? null : JSON.writeValueAsBytes(state);
					if (now != null && !Arrays.equals(now, saved))
						Files.write(file.toPath(), saved = now);
				} else {
					throw new Fail(HttpURLConnection.HTTP_NOT_FOUND, "no page " + path);
				}
			}
		} catch (Fail f) {
			status = f.status;
			out = f.getMessage().getBytes(UTF_8);
			type = "text/plain; charset=utf-8";
		} catch (Exception e) {
			status = HttpURLConnection.HTTP_INTERNAL_ERROR;
			out = String.valueOf(e).getBytes(UTF_8);
			type = "text/plain; charset=utf-8";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	Object route(String path) throws Exception {
		return switch (path) {
		case "order/list" -> orderList();
		case "order/group" -> orderGroup();
		case "order/info" -> orderView(visibleOrder());
		case "order/place" -> orderPlace();
		case "order/confirm" -> orderConfirm();
		case "order/post" -> move(true, 11, 1);
		case "order/finish" -> move(false, 14, 1, 11);
		case "order/cancel" -> orderCancel();
		case "order/cancelReasons" -> rows("orders", o -> CLOSED.contains(i(o, "status")) && !blank(s(o, "reason")))
				.stream().sorted(newest()).map(o -> s(o, "reason")).distinct().collect(Collectors.toList());
		case "order/refund/apply" -> move(false, 20, 1, 3);
		case "order/refund/confirm" -> move(true, 23, 1, 20);
		case "order/refund/deny" -> move(true, 22, 20);
		case "order/refund/complain" -> {
			Map<String, Object> answer = move(false, 24, 22);
			if (i(answer, "code") == 0)
				find("orders", p("orderId")).put("_complaint", p("reason"));
			yield answer;
		}
		case "order/pay/params" -> payParams();
		case "order/pay/result" -> i(visibleOrder(), "status") == 2 ? refuse("not paid yet") : ok("paid");
		case "order/pay/notify" -> payNotify();
		case "order/discount" -> discount();
		case "order/shareStat" -> shareStat();
		case "review/list" -> page(newestFirst(rows("reviews", r -> blank(p("productId"))
				? p("orderId").equals(r.get("orderId")) : p("productId").equals(r.get("productId")))), BackendServer::pub);
		case "review/add" -> reviewAdd();
		case "review/remove" -> reviewRemove();
		case "product/list" -> productList();
		case "product/info" -> productInfo();
		case "product/save" -> productSave();
		case "product/remove" -> eachProduct(pr -> pr.put("_deleted", true));
		case "product/pin" -> eachProduct(pr -> pr.put("pin", p("pin")));
		case "product/online" -> eachProduct(pr -> pr.put("status", "1".equals(p("off")) ? i(pr, "status") | 1
				: i(pr, "status") & ~1));
		case "product/notice/request", "product/notice/receive" -> productNotice(path.endsWith("request"));
		case "product/share" -> productShare();
		case "product/commitment" -> commitment();
		case "product/comment" -> productComment();
		case "product/comments" -> rows("comments", c -> p("userId").equals(s(map(c.get("user")), "id"))).stream()
				.sorted(newest()).map(BackendServer::pub).collect(Collectors.toList());
		case "clip/list" -> new ArrayList<>(table("clips").values());
		case "clip/products" -> clipProducts();
		case "clip/ofProduct" -> clipsOfProduct();
		case "clip/apply" -> clipApply();
		case "shop/list" -> page(rows("shops", sh -> p("userId").equals(sh.get("_owner"))), this::shopView);
		case "shop/delivery" -> {
			ownShop(p("itemId")).put("_delivery", m("self", p("self"), "address", p("address"), "toHome",
					p("toHome"), "minAmount", p("minAmount"), "area", p("area")));
			yield ok("配送设置已保存");
		}
		case "order/delivery" -> table("shops").containsKey(p("itemId")) ? map(find("shops", p("itemId")).get("_delivery"))
				: m();
		case "shop/account" -> isOwner(p("itemId")) ? m("code", "0", "account", find("shops", p("itemId")).get("_account"))
				: m("code", "1", "message", "not your shop");
		case "shop/payMode" -> shopPayMode();
		case "member/sms" -> memberSms();
		case "member/verify" -> smsChecked() ? ok("verified") : refuse("wrong code");
		case "member/bind" -> memberBind();
		case "member/bindPhone" -> memberBindPhone();
		case "member/login" -> memberLogin();
		case "member/vendors" -> state.getOrDefault("vendors", List.of());
		case "user/info" -> userInfo();
		case "user/block" -> userBlock();
		case "app/clips" -> state.get("appClips");
		case "app/pay" -> state.get("pay");
		case "image/upload" -> imageUpload();
		case "stat/click" -> count("click/" + p("type") + "/" + p("articleId"));
		case "stat/view" -> count("view/" + (blank(p("productId")) ? p("articleId") : p("productId")));
		case "stat/sms" -> count("sms/" + p("process") + "/" + p("step"));
		default -> throw new Fail(HttpURLConnection.HTTP_NOT_FOUND, "no call " + path);
		};
	}

	// ---- orders

	Object orderList() {
		String me = me();
		boolean shop = "0".equals(p("type"));
		List<Map<String, Object>> all = rows("orders", o -> me.equals(shop ? owner(o) : o.get("_buyer")));
		all.sort(newest());
		Map<String, Object> badge = m();
		for (String q : shop ? List.of("101", "105") : List.of("204"))
			badge.put(q, all.stream().filter(o -> QUERY.get(q).contains(i(o, "status"))).count());
		Map<String, Object> page = page(shop ? groupRows(inQuery(all)) : inQuery(all), this::orderView);
		page.put("badge", badge);
		return page;
	}

	Object orderGroup() {
		return page(inQuery(group(visibleOrder())), this::orderView);
	}

	/** the shop's orders of the group-buy product the order is for, newest first */
	List<Map<String, Object>> group(Map<String, Object> order) {
		List<Object> ids = list(order.get("products")).stream().map(c -> map(c).get("id")).collect(Collectors.toList());
		List<Map<String, Object>> group = rows("orders", o -> i(o, "type") == 2 && owner(order).equals(owner(o))
				&& list(o.get("products")).stream().anyMatch(c -> ids.contains(map(c).get("id"))));
		group.sort(newest());
		return group;
	}

	/** the shop sees the orders of one group-buy product as one row (type 3) that opens them, under the id of one that waits if any; "action": some await its confirming */
	List<Map<String, Object>> groupRows(List<Map<String, Object>> orders) {
		List<Map<String, Object>> shown = new ArrayList<>();
		Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
		for (Map<String, Object> o : orders) {
			if (i(o, "type") != 2) {
				shown.add(o);
				continue;
			}
			Map<String, Object> line = map(list(o.get("products")).get(0)), row = rows.get(line.get("id"));
			if (row == null) {
				row = m("orderId", o.get("orderId"), "itemId", o.get("itemId"), "type", 3, "status", o.get("status"),
						"createTime", o.get("createTime"), "pay", o.get("pay"), "turnover", "0", "num", "0", "products",
						List.of(new LinkedHashMap<>(line)), "data", m("groupStatus",
								map(orderView(o).get("data")).get("groupStatus"), "action", "0"));
				map(list(row.get("products")).get(0)).put("num", 0);
				rows.put(line.get("id"), row);
				shown.add(row);
			}
			Map<String, Object> sum = map(list(row.get("products")).get(0)), data = map(row.get("data"));
			sum.put("num", i(sum, "num") + i(line, "num"));
			row.put("num", String.valueOf(i(sum, "num")));
			row.put("turnover", new BigDecimal(s(row, "turnover")).add(new BigDecimal(s(o, "turnover"))).toPlainString());
			if (List.of(0, 3).contains(i(o, "status"))) {
				if ("1".equals(data.get("groupStatus")))
					data.put("action", "1");
				if (!List.of(0, 3).contains(i(find("orders", s(row, "orderId")), "status")))
					row.put("orderId", o.get("orderId"));
			}
		}
		return shown;
	}

	List<Map<String, Object>> inQuery(List<Map<String, Object>> orders) {
		List<Integer> states = QUERY.get(p("status"));
		return states == null ? orders : orders.stream().filter(o -> states.contains(i(o, "status")))
				.collect(Collectors.toList());
	}

	Map<String, Object> visibleOrder() {
		Map<String, Object> o = find("orders", p("orderId"));
		if (!me().equals(o.get("_buyer")) && !me().equals(owner(o)))
			throw new Fail(HttpURLConnection.HTTP_FORBIDDEN, "not your order");
		return o;
	}

	Map<String, Object> orderView(Map<String, Object> o) {
		Map<String, Object> v = pub(o);
		v.put("item", shopView(find("shops", s(o, "itemId"))));
		v.put("buyer", vo(s(o, "_buyer")));
		v.put("code", 0);
		int status = i(o, "status"), pay = i(map(o.get("pay")), "type");
		v.put("statusMessage", STATUS_TEXT.get(String.valueOf(status)));
		v.put("notice", status == 2 ? "请在下单后尽快付款 " + o.get("amount") + "元" : null);
		v.put("pay", m("type", pay, "payStatusMessage", pay == 0 ? "现金支付" : status == 2 ? "在线支付(未付款)" : "在线支付"));
		Map<String, Object> first = find("products", s(map(list(o.get("products")).get(0)), "id"));
		Map<String, Object> data = new LinkedHashMap<>(map(o.get("data")));
		if ("1".equals(data.get("shareDiscount")) && o.get("_buyer").equals(user))
			data.putAll(share(first, user));
		if (i(o, "type") == 2) {
			Map<String, Object> product = productView(first, false);
			data.put("groupStatus", i(product, "groupSellAmount") >= i(product, "groupMinAmount") ? "1" : "0");
		}
		v.put("data", data);
		return v;
	}

	@SuppressWarnings("unchecked")
	Object orderPlace() throws Exception {
		String buyer = me();
		Map<String, Object> shop = find("shops", p("itemId"));
		List<String> pids = ids("pids"), amounts = ids("amounts");
		boolean online = "1".equals(p("payMethod"));
		if (pids.isEmpty() || pids.size() != amounts.size())
			return refuse("products and amounts do not match");
		if (!"1".equals(map(shop.get("params")).get(online ? "pay" : "cash")))
			return refuse("店铺不支持这种付款方式");
		Map<String, Object> share = blank(p("codes")) ? null : map(table("shares").get(p("codes")));
		BigDecimal turnover = BigDecimal.ZERO, discount = BigDecimal.ZERO;
		int count = 0, type = 0;
		List<Object> lines = new ArrayList<>();
		for (int k = 0; k < pids.size(); k++) {
			Map<String, Object> pr = find("products", pids.get(k)), view = productView(pr, false);
			int num = Integer.parseInt(amounts.get(k)), t = i(pr, "type");
			if (num <= 0 || pr.get("_deleted") != null || (i(pr, "status") & 1) != 0 || !p("itemId").equals(pr.get("itemId")))
				return refuse(pr.get("name") + "不能购买");
			if (t != 2 && i(pr, "stock") < num || t != 0 && (i(view, "groupStatus") != 2 || i(pr, "groupLimit") > 0
					&& num > i(pr, "groupLimit") || i(pr, "groupMaxAmount") > 0
					&& i(view, "groupSellAmount") + num > i(pr, "groupMaxAmount")))
				return refuse(pr.get("name") + "库存不足或不在售卖时间");
			String price = t != 0 && !blank(s(pr, "groupPrice")) ? s(pr, "groupPrice") : s(pr, "price");
			BigDecimal line = new BigDecimal(price).multiply(BigDecimal.valueOf(num));
			turnover = turnover.add(line);
			if (share != null && pr.get("id").equals(share.get("productId")) && !buyer.equals(share.get("userId")))
				discount = discount.add(line.multiply(SHARE_RATE)).setScale(2, RoundingMode.HALF_UP);
			count += num;
			type = Math.max(type, t);
			lines.add(m("id", pr.get("id"), "name", pr.get("name"), "image", String.join(",", imageIds(pr)), "price",
					price, "num", num));
		}
		for (int k = 0; k < pids.size(); k++)
			restock(find("products", pids.get(k)), -Integer.parseInt(amounts.get(k)));
		Map<String, Object> data = blank(p("data")) ? m() : JSON.readValue(p("data"), Map.class);
		if (discount.signum() > 0) {
			data.put("shareDiscount", "1");
			data.put("shareCode", p("codes"));
		}
		Map<String, Object> first = find("products", pids.get(0));
		String id = newId();
		Map<String, Object> o = m("orderId", id, "itemId", p("itemId"), "status", online ? 2 : 0, "createTime", stamp(),
				"confirmTime", 0, "title", first.get("name") + (lines.size() > 1 ? " +" + (lines.size() - 1) : ""),
				"products", lines, "amount", turnover.subtract(discount).toPlainString(), "turnover",
				turnover.toPlainString(), "discount", discount.toPlainString(), "data", data, "type", type, "num",
				String.valueOf(count), "pay", m("type", online ? 1 : 0),
				"_buyer", buyer, "_sharer", discount.signum() > 0 ? share.get("userId") : null);
		if (type == 2)
			o.put("group", m("startTime", time(s(first, "groupStartTime"), false), "closeTime",
					time(s(first, "groupCloseTime"), true), "minAmount", s(first, "groupMinAmount"), "sellAmount",
					String.valueOf(i(productView(first, false), "groupSellAmount") + count), "notice",
					first.get("groupNotice")));
		table("orders").put(id, o);
		return orderView(o);
	}

	/** a group-buy order is confirmed with the other orders of its group that wait for it */
	Object orderConfirm() {
		Map<String, Object> o = find("orders", p("orderId"));
		Map<String, Object> answer = move(o, true, 1, 0, 3);
		if (i(answer, "code") != 0)
			return answer;
		o.put("confirmTime", now());
		if (i(o, "type") == 2)
			for (Map<String, Object> other : group(o))
				if (List.of(0, 3).contains(i(other, "status")) && i(move(other, true, 1, 0, 3), "code") == 0)
					other.put("confirmTime", now());
		return orderView(o);
	}

	Object orderCancel() {
		Map<String, Object> o = find("orders", p("orderId"));
		Map<String, Object> answer = me().equals(o.get("_buyer")) ? move(false, 12, 0, 2, 3, 10003) : move(true, 13, 0, 1, 3);
		if (i(answer, "code") == 0) {
			o.put("reason", p("reason"));
			o.put("sellerMemo", p("remark"));
		}
		return answer;
	}

	/** moves the order from one of the states to another, by its shop owner or its buyer */
	Map<String, Object> move(boolean byOwner, int to, Integer... from) {
		return move(find("orders", p("orderId")), byOwner, to, from);
	}

	Map<String, Object> move(Map<String, Object> o, boolean byOwner, int to, Integer... from) {
		if (!me().equals(byOwner ? owner(o) : o.get("_buyer")))
			return refuse("only the " + (byOwner ? "shop" : "buyer") + " may do this");
		if (!List.of(from).contains(i(o, "status")))
			return refuse("not possible while the order is in state " + i(o, "status"));
		o.put("status", to);
		if (CLOSED.contains(to))
			for (Object line : list(o.get("products")))
				restock(find("products", s(map(line), "id")), i(map(line), "num"));
		return ok(to);
	}

	void restock(Map<String, Object> pr, int num) {
		if (i(pr, "type") != 2)
			pr.put("stock", i(pr, "stock") + num);
	}

	/** the pay channel's notice that the order was paid online (sent by the channel, not by the app) */
	Object payNotify() {
		Map<String, Object> o = find("orders", p("orderId"));
		if (i(o, "status") != 2)
			return refuse("not waiting for payment");
		o.put("status", 3);
		return ok(3);
	}

	Object payParams() throws Exception {
		Map<String, Object> o = visibleOrder();
		if (i(o, "status") != 2)
			return m("code", 1, "message", "订单无需支付");
		Map<String, Object> pairs = "101".equals(p("payMethod"))
				? m("partner", o.get("itemId"), "out_trade_no", o.get("orderId"), "subject", o.get("title"), "total_fee",
						o.get("amount"))
				: "102".equals(p("payMethod"))
						? m("appid", "zhiyue", "partnerid", o.get("itemId"), "prepayid", "wx" + o.get("orderId"),
								"noncestr", hex(8), "timestamp",
								String.valueOf(now() / 1000), "package", "Sign=WXPay")
						: null;
		if (pairs == null)
			return m("code", 1, "message", "unknown way to pay " + p("payMethod"));
		pairs.put("sign", md5(pairs.toString()));
		return m("code", 0, "queryParams", pairs.entrySet().stream().map(e -> m("k", e.getKey(), "v", e.getValue()))
				.collect(Collectors.toList()));
	}

	Object discount() {
		Map<String, Object> pr = find("products", p("productId"));
		Map<String, Object> share = map(table("shares").get(p("code")));
		if (share == null || !pr.get("id").equals(share.get("productId")))
			return m("result", 1, "message", "优惠码无效");
		if (me().equals(share.get("userId")))
			return m("result", 1, "message", "不能使用自己的优惠码");
		return m("result", 0, "discount", new BigDecimal(s(pr, blank(s(pr, "groupPrice")) ? "price" : "groupPrice"))
				.multiply(BigDecimal.valueOf(Integer.parseInt(p("amount")))).multiply(SHARE_RATE)
				.setScale(2, RoundingMode.HALF_UP).toPlainString());
	}

	Object shareStat() {
		List<Map<String, Object>> invited = rows("orders", o -> me().equals(o.get("_sharer"))
				&& list(o.get("products")).stream().anyMatch(c -> p("productId").equals(map(c).get("id"))));
		return m("inviteCount", invited.size(), "inviteAmount", invited.stream()
				.map(o -> new BigDecimal(s(o, "discount"))).reduce(BigDecimal.ZERO, BigDecimal::add).toPlainString());
	}

	// ---- reviews and messages

	Object reviewAdd() throws Exception {
		Map<String, Object> o = find("orders", p("orderId"));
		if (!me().equals(o.get("_buyer")))
			return refuse("only the buyer may review");
		List<Object> products = list(o.get("products"));
		if (i(o, "status") != 14 || products.stream().noneMatch(c -> p("productId").equals(map(c).get("id"))))
			return refuse("nothing to review here");
		if (!rows("reviews", r -> p("orderId").equals(r.get("orderId")) && p("productId").equals(r.get("productId"))).isEmpty())
			return refuse("already reviewed");
		String id = newId();
		table("reviews").put(id, m("id", id, "productId", p("productId"), "orderId", p("orderId"), "creator", vo(me()),
				"rating", Integer.parseInt(p("rate")), "createTime", stamp(), "review", p("review"), "images",
				ids("images").stream().map(this::imageInfo).collect(Collectors.toList())));
		if (rows("reviews", r -> p("orderId").equals(r.get("orderId"))).size() == products.size())
			o.put("status", 15);
		return ok(id);
	}

	Object reviewRemove() {
		Map<String, Object> r = find("reviews", p("reviewId"));
		Map<String, Object> o = find("orders", s(r, "orderId"));
		if (!p("productId").equals(r.get("productId")) || !me().equals(s(map(r.get("creator")), "userId"))
				&& !me().equals(owner(o)))
			return refuse("not your review");
		table("reviews").remove(p("reviewId"));
		if (i(o, "status") == 15)
			o.put("status", 14);
		return ok("removed");
	}

	Object productComment() {
		find("products", p("productId"));
		if (blank(p("text")))
			return refuse("empty message");
		String id = newId();
		table("comments").put(id, m("id", id, "text", p("text"), "createTime", stamp(), "user",
				m("id", me(), "name", vo(me()).get("name")), "_productId", p("productId")));
		return ok(id);
	}

	// ---- products

	Object productList() {
		String itemId = p("itemId");
		boolean deleted = "1".equals(p("deleted"));
		List<Map<String, Object>> all = rows("products", pr -> (blank(itemId) || "0".equals(itemId)
				? p("userId").equals(shop(pr).get("_owner")) : itemId.equals(pr.get("itemId")))
				&& deleted == (pr.get("_deleted") != null) && (blank(p("type")) || p("type").equals(s(pr, "type")))
				&& (blank(p("status")) || "0".equals(p("status")) || p("status").equals(String.valueOf(groupStatus(pr)))));
		Comparator<Map<String, Object>> order = "1".equals(p("order"))
				? Comparator.comparing(pr -> new BigDecimal(s(pr, "price")))
				: Comparator.comparing(pr -> ((Number) pr.get("createTime")).longValue());
		all.sort(Comparator.comparing((Map<String, Object> pr) -> !"1".equals(pr.get("pin")))
				.thenComparing("1".equals(p("asc")) ? order : order.reversed()));
		return page(all, pr -> productView(pr, false));
	}

	Object productInfo() {
		Map<String, Object> pr = find("products", p("productId"));
		if (pr.get("_deleted") != null && !isOwner(s(pr, "itemId")))
			throw new Fail(HttpURLConnection.HTTP_NOT_FOUND, "product removed");
		Map<String, Object> v = productView(pr, true);
		v.put("code", 0);
		return v;
	}

	Object productSave() {
		Map<String, Object> shop = ownShop(p("itemId"));
		if (blank(p("name")) || !p("price").matches("\\d+(\\.\\d+)?"))
			return refuse("a name and a price are needed");
		String id = p("productId");
		Map<String, Object> pr;
		if (blank(id)) {
			id = newId();
			pr = m("id", id, "itemId", p("itemId"), "createTime", stamp(), "pin", "0", "status", 0);
			table("products").put(id, pr);
		} else {
			pr = find("products", id);
			if (!p("itemId").equals(pr.get("itemId")))
				throw new Fail(HttpURLConnection.HTTP_FORBIDDEN, "product of another shop");
		}
		List<String> images = ids("imageId");
		pr.put("images", images.stream().map(this::imageInfo).collect(Collectors.toList()));
		pr.put("imageId", images.isEmpty() ? null : images.get(0));
		for (String k : List.of("name", "desc", "price", "regularPrice", "groupPrice", "groupNotice", "deliveryArea"))
			pr.put(k, p(k));
		for (String k : List.of("stock", "type", "groupMaxAmount", "groupMinAmount", "groupLimit", "deliveryTime"))
			pr.put(k, blank(p(k)) ? 0 : Integer.parseInt(p(k)));
		pr.put("groupStartTime", p("groupStart"));
		pr.put("groupCloseTime", p("groupClose"));
		if ("1".equals(p("overrideShop")))
			map(shop.get("_delivery")).put("area", p("deliveryArea"));
		Map<String, Object> v = productView(pr, false);
		v.put("code", 0);
		return v;
	}

	Map<String, Object> productView(Map<String, Object> pr, boolean detail) {
		Map<String, Object> v = pub(pr), shop = shop(pr);
		int sold = 0, done = 0;
		for (Map<String, Object> o : rows("orders", o -> true))
			for (Object line : list(o.get("products")))
				if (pr.get("id").equals(map(line).get("id"))) {
					sold += CLOSED.contains(i(o, "status")) ? 0 : i(map(line), "num");
					done += DONE.contains(i(o, "status")) ? i(map(line), "num") : 0;
				}
		List<Map<String, Object>> reviews = rows("reviews", r -> pr.get("id").equals(r.get("productId")));
		List<Map<String, Object>> comments = rows("comments", c -> pr.get("id").equals(c.get("_productId")));
		reviews.sort(newest());
		comments.sort(newest());
		var rate = reviews.stream().mapToInt(r -> i(r, "rating")).average();
		v.put("stat", m("total", sold, "finishTotal", done, "rate", rate.isPresent() ? String.format(Locale.ROOT, "%.1f",
				rate.getAsDouble()) : "", "reviews", reviews.size(), "comments", comments.size()));
		v.putIfAbsent("data", state.getOrDefault("productData", m()));
		v.put("shop", shopView(shop));
		v.put("simpleShop", m("itemId", shop.get("itemId"), "title", shop.get("title")));
		List<Object> wanters = list(pr.getOrDefault("_wanters", List.of()));
		v.put("groupWanted", user != null && wanters.contains(user) ? 1 : 0);
		v.put("groupWantAmount", wanters.size());
		v.put("groupSellAmount", sold);
		if (i(pr, "type") == 2)
			v.put("stock", i(pr, "groupMaxAmount") == 0 ? Integer.MAX_VALUE : Math.max(0, i(pr, "groupMaxAmount") - sold));
		v.put("admin", m("editable", isOwner(s(pr, "itemId")) ? 1 : 0, "cliped", pr.get("_clips") == null ? 0 : 1));
		long start = time(s(pr, "groupStartTime"), false), close = time(s(pr, "groupCloseTime"), true), now = now();
		boolean timed = i(pr, "type") != 0;
		v.put("remainSeconds", timed ? Math.max(0, (start - now) / 1000) : -1);
		v.put("endSeconds", timed ? Math.max(0, (close - now) / 1000) : -1);
		v.put("groupStatus", groupStatus(pr));
		if (detail) {
			v.put("reviews", reviews.stream().limit(3).map(BackendServer::pub).collect(Collectors.toList()));
			v.put("comments", comments.stream().map(BackendServer::pub).collect(Collectors.toList()));
			v.put("relatedProducts", rows("products", o -> o != pr && pr.get("itemId").equals(o.get("itemId"))
					&& o.get("_deleted") == null && (i(o, "status") & 1) == 0).stream().sorted(newest()).limit(4)
					.map(o -> productView(o, false)).collect(Collectors.toList()));
		}
		return v;
	}

	/** 0 for a plain product, else 1 before its start, 2 while on, 3 once closed (the list's "status" filter; 0 = all) */
	static int groupStatus(Map<String, Object> pr) {
		long now = now();
		return i(pr, "type") == 0 ? 0 : now < time(s(pr, "groupStartTime"), false) ? 1
				: now < time(s(pr, "groupCloseTime"), true) ? 2 : 3;
	}

	Object eachProduct(java.util.function.Consumer<Map<String, Object>> change) {
		List<Map<String, Object>> products = ids("ids").stream().map(id -> find("products", id))
				.collect(Collectors.toList());
		if (products.isEmpty() || !products.stream().allMatch(pr -> isOwner(s(pr, "itemId"))))
			return refuse("not your products");
		products.forEach(change);
		return ok(products.size());
	}

	Object productNotice(boolean request) {
		Map<String, Object> pr = find("products", p("productId"));
		List<Object> wanters = new ArrayList<>(list(pr.getOrDefault("_wanters", List.of())));
		boolean ask = request && "1".equals(p("action"));
		if (ask ? isOwner(s(pr, "itemId")) || wanters.contains(me()) : !wanters.remove(me()))
			return refuse(ask ? "already asked" : "no notice asked");
		if (ask)
			wanters.add(me());
		pr.put("_wanters", wanters);
		return ok(wanters.size());
	}

	Object productShare() {
		return m("result", 0, "data", share(find("products", p("productId")), me()));
	}

	/** the member's own share code for the product (made on first asking) and what a share of it says */
	Map<String, Object> share(Map<String, Object> pr, String member) {
		String code = table("shares").entrySet().stream().filter(e -> member.equals(map(e.getValue()).get("userId"))
				&& pr.get("id").equals(map(e.getValue()).get("productId"))).map(Map.Entry::getKey).findFirst().orElse(null);
		if (code == null) {
			code = "S" + newId();
			table("shares").put(code, m("productId", pr.get("id"), "userId", member));
		}
		return m("shareName", pr.get("name"), "shareText", pr.get("name") + " " + pr.get("price"), "shareDesc",
				pr.get("desc"), "shareCode", code, "shareUrl", base + "/share/" + code);
	}

	Object commitment() {
		Map<String, Object> known = table("commitments"), answer = m();
		for (String title : p("commitment").split(";"))
			if (known.containsKey(title))
				answer.put(title, known.get(title));
		return answer;
	}

	// ---- clips

	Object clipProducts() {
		List<Map<String, Object>> all = rows("products", pr -> list(pr.getOrDefault("_clips", List.of())).contains(p("clip"))
				&& pr.get("_deleted") == null && (i(pr, "status") & 1) == 0
				&& (blank(p("productType")) || p("productType").equals(s(pr, "type"))));
		List<Map<String, Object>> views = all.stream().map(pr -> productView(pr, false)).collect(Collectors.toList());
		String key = "1".equals(p("order")) ? "rate" : "2".equals(p("order")) ? "total" : null;
		views.sort(key == null ? newest() : Comparator.comparing((Map<String, Object> v) -> blank(s(map(v.get("stat")), key)) ? 0
				: Double.valueOf(s(map(v.get("stat")), key)))
				.reversed());
		Map<String, Object> page = page(views, v -> v);
		page.put("total", String.valueOf(views.size()));
		return page;
	}

	Object clipsOfProduct() {
		Map<String, Object> pr = find("products", p("productId"));
		List<Object> mine = list(pr.getOrDefault("_clips", List.of()));
		Function<Object, Object> basic = c -> m("id", map(c).get("itemId"), "name", map(c).get("name"));
		return m("status", mine.isEmpty() ? 2 : 0, "applyTime", pr.getOrDefault("_applyTime", 0), "clips",
				mine.stream().map(id -> basic.apply(table("clips").get(id))).collect(Collectors.toList()), "approved", List.of(),
				"all", "1".equals(p("all")) ? table("clips").values().stream().map(basic).collect(Collectors.toList()) : null);
	}

	Object clipApply() {
		List<String> clips = ids("clipIds");
		if (clips.isEmpty() || !table("clips").keySet().containsAll(clips))
			return refuse("no such clip");
		return eachProduct(pr -> {
			pr.put("_clips", clips);
			pr.put("_applyTime", now());
		});
	}

	// ---- shops

	Map<String, Object> shop(Map<String, Object> pr) {
		return find("shops", s(pr, "itemId"));
	}

	/** the caller's shop; a shop is opened by its first product or setting */
	Map<String, Object> ownShop(String itemId) {
		if (blank(itemId))
			throw new Fail(HttpURLConnection.HTTP_BAD_REQUEST, "no shop id");
		Map<String, Object> shop = map(table("shops").computeIfAbsent(itemId, k -> m("itemId", k, "title", k,
				"createTime", stamp(), "params", m("cash", "1", "pay", "1"), "_owner", me(), "_delivery", m())));
		if (!me().equals(shop.get("_owner")))
			throw new Fail(HttpURLConnection.HTTP_FORBIDDEN, "not your shop");
		return shop;
	}

	boolean isOwner(String itemId) {
		return user != null && table("shops").containsKey(itemId) && user.equals(find("shops", itemId).get("_owner"));
	}

	String owner(Map<String, Object> o) {
		return s(find("shops", s(o, "itemId")), "_owner");
	}

	Map<String, Object> shopView(Map<String, Object> shop) {
		Map<String, Object> v = pub(shop), owner = vo(s(shop, "_owner"));
		v.put("owner", m("name", owner.get("name"), "user", owner));
		Map<String, Object> params = new LinkedHashMap<>(map(shop.get("params")));
		map(shop.getOrDefault("_delivery", m())).forEach((k, value) -> {
			if (value != null && !blank(value.toString()))
				params.put(k, value);
		});
		params.putIfAbsent("minAmount", "0");
		v.put("params", params);
		List<Object> done = rows("orders", o -> shop.get("itemId").equals(o.get("itemId")) && DONE.contains(i(o, "status")))
				.stream().map(o -> o.get("orderId")).collect(Collectors.toList());
		var rate = rows("reviews", r -> done.contains(r.get("orderId"))).stream().mapToInt(r -> i(r, "rating")).average();
		v.put("sellStat", m("sells", done.size(), "rate", rate.isPresent()
				? String.format(Locale.ROOT, "%.1f", rate.getAsDouble()) : ""));
		return v;
	}

	Object shopPayMode() {
		Map<String, Object> shop = ownShop(p("itemId"));
		shop.put("params", m("pay", p("pay"), "cash", p("cash")));
		if (p.containsKey("account"))
			shop.put("_account", p("account"));
		return ok("saved");
	}

	// ---- members

	Object memberSms() throws Exception {
		if (!p("phone").matches("1\\d{10}"))
			return m("result", 1, "message", "not a mobile number");
		String code = String.format("%06d", RANDOM.nextInt(1000000)), salt = hex(4);
		table("sms").put(p("phone"), code);
		System.out.println("SMS to " + p("phone") + ": verification code " + code);
		Map<String, Object> other = rows("users", u -> p("phone").equals(u.get("_phone")) && !u.get("userId").equals(user))
				.stream().findFirst().orElse(null);
		Map<String, Object> othUser = other == null ? null : vo(s(other, "userId"));
		if (other != null)
			othUser.put("appId", other.getOrDefault("_appId", app));
		return m("result", other == null ? 0 : 79, "message", salt, "verify", md5(code + salt), "othUser", othUser);
	}

	boolean smsChecked() {
		return !blank(p("code")) && p("code").equals(table("sms").get(p("phone")));
	}

	Object memberBind() {
		String id = p("target") + ":" + p("openId");
		String name;
		try {
			Map<?, ?> info = JSON.readValue(p("userInfo"), Map.class);
			name = String.valueOf(info.get(info.containsKey("nickname") ? "nickname" : "name"));
		} catch (Exception e) {
			name = p("target") + " user";
		}
		Map<String, Object> bind = map(table("binds").computeIfAbsent(id, k -> m("targetId", k, "target", p("target"))));
		bind.put("_token", p("token"));
		bind.putIfAbsent("_name", name);
		return bind.get("_user") == null ? m("targetId", id, "needBindPhone", true)
				: m("targetId", id, "needBindPhone", false, "user", vo(s(bind, "_user")));
	}

	Object memberBindPhone() throws Exception {
		Map<String, Object> bind = find("binds", p("targetId"));
		if (!smsChecked())
			throw new Fail(HttpURLConnection.HTTP_BAD_REQUEST, "wrong verification code");
		Map<String, Object> u = rows("users", r -> p("phone").equals(r.get("_phone"))).stream().findFirst().orElse(null);
		if (u == null) {
			String id = newId();
			u = m("userId", id, "name", bind.get("_name"), "_phone", p("phone"));
			table("users").put(id, u);
		}
		u.put("_password", p("password"));
		bind.put("_user", u.get("userId"));
		table("sms").remove(p("phone"));
		return m("user", vo(s(u, "userId")));
	}

	Object memberLogin() {
		Map<String, Object> u = rows("users", r -> p("phone").equals(r.get("_phone"))
				&& p("password").equalsIgnoreCase(s(r, "_password"))).stream().findFirst()
				.orElseThrow(() -> new Fail(HttpURLConnection.HTTP_UNAUTHORIZED, "wrong phone or password"));
		return m("user", vo(s(u, "userId")));
	}

	Object userInfo() {
		find("users", p("userId"));
		Map<String, Object> me = map(table("users").get(user));
		List<Map<String, Object>> products = rows("products", pr -> p("userId").equals(shop(pr).get("_owner"))
				&& pr.get("_deleted") == null && i(pr, "type") == 2 && (i(pr, "status") & 1) == 0);
		products.sort(newest());
		return m("id", p("userId"), "name", vo(p("userId")).get("name"), "block", me != null
				&& list(me.getOrDefault("_blocked", List.of())).contains(p("userId")), "product", products.stream()
				.limit(3).map(pr -> {
					Map<String, Object> v = productView(pr, false);
					v.put("productId", pr.get("id"));
					return v;
				}).collect(Collectors.toList()), "haveNextProduct", products.size() > 3);
	}

	Object userBlock() {
		Map<String, Object> me = find("users", me());
		LinkedHashSet<Object> blocked = new LinkedHashSet<>(list(me.getOrDefault("_blocked", List.of())));
		if ("1".equals(p("block")))
			blocked.add(p("userId"));
		else
			blocked.remove(p("userId"));
		me.put("_blocked", new ArrayList<>(blocked));
		return ok(blocked.size());
	}

	// ---- images, counters

	Object imageUpload() throws IOException {
		javax.imageio.stream.ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(body));
		var readers = ImageIO.getImageReaders(in);
		if (!readers.hasNext())
			throw new Fail(HttpURLConnection.HTTP_BAD_REQUEST, "not an image");
		var reader = readers.next();
		reader.setInput(in);
		BufferedImage image = reader.read(0);
		String id = "img" + newId();
		table("images").put(id, m("imageId", id, "width", image.getWidth(), "height", image.getHeight(), "_format",
				reader.getFormatName().toLowerCase(), "_data", Base64.getEncoder().encodeToString(body)));
		return imageInfo(id);
	}

	Map<String, Object> imageInfo(String id) {
		Object image = table("images").get(id);
		return image == null ? m("imageId", id) : pub(map(image));
	}

	List<String> imageIds(Map<String, Object> pr) {
		return list(pr.get("images")).stream().map(image -> s(map(image), "imageId")).collect(Collectors.toList());
	}

	Object count(String key) {
		int n = i(table("counts"), key) + 1;
		table("counts").put(key, n);
		return ok(n);
	}

	// ---- helpers

	String me() {
		if (blank(user))
			throw new Fail(HttpURLConnection.HTTP_UNAUTHORIZED, "sign in first");
		table("users").putIfAbsent(user, m("userId", user, "name", user));
		return user;
	}

	Map<String, Object> vo(String userId) {
		Object u = table("users").get(userId);
		return m("userId", userId, "name", u == null ? userId : map(u).get("name"));
	}

	String p(String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	List<String> ids(String key) {
		List<String> ids = new ArrayList<>();
		for (String id : p(key).split(","))
			if (!id.isBlank())
				ids.add(id.trim());
		return ids;
	}

	Map<String, Object> page(List<Map<String, Object>> all, Function<Map<String, Object>, Object> view) {
		int offset = blank(p("offset")) ? 0 : Integer.parseInt(p("offset"));
		int size = blank(p("size")) ? 20 : Integer.parseInt(p("size"));
		if (offset < 0)
			return m("items", List.of(), "next", "-1");
		List<Object> items = all.stream().skip(offset).limit(size).map(view).collect(Collectors.toList());
		return m("items", items, "next", offset + size < all.size() ? String.valueOf(offset + size) : "-1");
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> table(String name) {
		return (Map<String, Object>) state.computeIfAbsent(name, k -> new LinkedHashMap<>());
	}

	List<Map<String, Object>> rows(String name, Predicate<Map<String, Object>> filter) {
		return table(name).values().stream().map(BackendServer::map).filter(filter).collect(Collectors.toList());
	}

	Map<String, Object> find(String name, String id) {
		Object row = id == null ? null : table(name).get(id);
		if (row == null)
			throw new Fail(HttpURLConnection.HTTP_NOT_FOUND, "no " + name + " " + id);
		return map(row);
	}

	String newId() {
		long seq = ((Number) state.getOrDefault("seq", 0)).longValue() + 1;
		state.put("seq", seq);
		return String.valueOf(seq);
	}

	static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows) {
		rows.sort(newest());
		return rows;
	}

	static Comparator<Map<String, Object>> newest() {
		return Comparator.comparing((Map<String, Object> row) -> ((Number) row.get("createTime")).longValue()).reversed();
	}

	static long now() {
		return System.currentTimeMillis();
	}

	/** creation times, one apart at least so that "newest first" is the order of creation */
	long stamp() {
		return last = Math.max(last + 1, now());
	}

	/** "yyyy-MM-dd" (a whole day) or "yyyy-MM-dd HH:mm:ss"; none means open-ended */
	static long time(String text, boolean end) {
		if (blank(text))
			return end ? Long.MAX_VALUE / 2 : 0;
		try {
			return text.length() <= 10 ? new SimpleDateFormat("yyyy-MM-dd").parse(text).getTime() + (end ? 86399999 : 0)
					: new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text).getTime();
		} catch (Exception e) {
			throw new Fail(HttpURLConnection.HTTP_BAD_REQUEST, "bad time " + text);
		}
	}

	static String hex(int bytes) {
		byte[] random = new byte[bytes];
		RANDOM.nextBytes(random);
		return HexFormat.of().formatHex(random);
	}

	static String md5(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> form(String raw) {
		Map<String, String> params = new LinkedHashMap<>();
		if (raw != null)
			for (String pair : raw.split("&"))
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
				}
		return params;
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k + 1 < kv.length; k += 2)
			m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	static Map<String, Object> pub(Map<String, Object> row) {
		Map<String, Object> v = new LinkedHashMap<>();
		row.forEach((k, value) -> {
			if (!k.startsWith("_"))
				v.put(k, value);
		});
		return v;
	}

	static Map<String, Object> ok(Object message) {
		return m("code", 0, "message", String.valueOf(message));
	}

	static Map<String, Object> refuse(String message) {
		return m("code", 1, "message", message);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		return (List<Object>) o;
	}

	static String s(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null ? null : v.toString();
	}

	static int i(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	static boolean blank(String s) {
		return s == null || s.isBlank();
	}

	static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
