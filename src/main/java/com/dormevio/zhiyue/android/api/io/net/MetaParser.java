/*
 * Turns a delivery-settings JSON string, such as the one ZhiyueService fetches from
 * order/delivery, into an OrderDeliveryMeta; any DataParserException is passed on to the caller.
 */
package com.dormevio.zhiyue.android.api.io.net;

import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.model.meta.order.OrderDeliveryMeta;
import com.dormevio.zhiyue.android.utils.json.JsonParser;

public class MetaParser {

	public OrderDeliveryMeta toOrderDeliveryMeta(String json) throws DataParserException {
		return JsonParser.getValueEx(json, OrderDeliveryMeta.class);
	}
}
