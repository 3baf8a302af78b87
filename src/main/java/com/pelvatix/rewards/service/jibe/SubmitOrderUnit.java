/*
 * Submits the stored cart as an order. It builds a JSON request from the cart rows, the stored
 * shipping address, the app and OS versions and an id read from the account activity URL, then
 * sends it to the submit-order URL. On success it empties the cart and puts the order number in
 * state.
 */
package com.pelvatix.rewards.service.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.incubate.jibe.BaseTaskUnit;
import com.pelvatix.rewards.service.model.AccountActivity;
import com.pelvatix.rewards.service.model.AccountInfoResponse;
import com.pelvatix.rewards.service.model.BaseRewards;
import com.pelvatix.rewards.service.model.Cart;
import com.pelvatix.rewards.service.model.RewardsSummary;
import com.pelvatix.rewards.service.model.SubmitOrderResponse;
import com.pelvatix.thebe.util.AppUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class SubmitOrderUnit extends BaseRewardsUnit {
	@Override
	protected void addDependencies(BaseTaskUnit.Dependency dependency) {
		super.addDependencies(dependency);

	}

	@Override
	public void doWork(Context context, Uri uri, Bundle state) throws Exception {
		RewardsSummary.URLS tUrls = getUrls();
		JsonObject jReq = buildRequest(tUrls);

		// Summary and activity are expired before the request, so both are marked stale even when
		// the submission fails.
		markDataDirty();
		SubmitOrderResponse resp = get(tUrls.submitOrderURL, jReq,SubmitOrderResponse.class);
		// A null response or a non-zero statusCode fails the unit, with -1 in the message when the
		// response is missing. The cart is left intact in either case.
		if(resp == null || resp.statusCode!= 0)
			throw new Exception("Rewards submit order failed with statusCode:" + (resp!=null?resp.statusCode:-1) + ", message:" + (resp!=null?resp.statusMessage:-1));

		// clear cart, as the process was successful
		new Delete().from(Cart.class).execute();
		// The order number is read from the first cart entry of the response.
		state.putString("order_number", resp.cart.get(0).orderNbr);
		
		//notify data is changed
		deepNotify(SubmitOrderResponse.class);

	}

	private void markDataDirty() {
		// mark the history dirty.
		BaseRewards.expire(RewardsSummary.class);
		BaseRewards.expire(AccountActivity.class);

	}

	/**
	 * Produces {cart:[{itemId, quantity, shipmentChoiceId}...], shipmentInfo:{address:{...}},
	 * appVer, os, osVer, vzId}, with one cart entry for each stored Cart row, in query order.
	 */
	private JsonObject buildRequest(RewardsSummary.URLS tUrls) {
		// build the cart json & request json
		List<Cart> cartItems = new Select().from(Cart.class).execute();

		AccountInfoResponse.AccountInfo.ShippingAddress address = new Select().from(AccountInfoResponse.AccountInfo.ShippingAddress.class)
				.executeSingle();

		JsonArray jaCart = new JsonArray();
		for (Cart c : cartItems) {
			JsonObject jc = new JsonObject();
			jc.addProperty("itemId", c.itemId);
			jc.addProperty("quantity", c.quantity);
			jc.addProperty("shipmentChoiceId", c.shipmentChoiceId);
			jaCart.add(jc);
		}

		Gson gson = new Gson();
		// The address is serialised with Gson and parsed back, giving an editable JsonObject of
		// its fields.
		String sAddress = gson.toJson(address);
		JsonParser parser = new JsonParser();
		JsonObject joAddress = new JsonObject();
		joAddress.add("address", (JsonObject) parser.parse(sAddress));
		// These removals act on the nested address object, dropping its internal id fields.
		joAddress.getAsJsonObject("address").remove("mId");
		joAddress.getAsJsonObject("address").remove("mParentId");

		JsonObject jReq = new JsonObject();
		jReq.add("cart", jaCart);
		jReq.add("shipmentInfo", joAddress);
		jReq.addProperty("appVer", AppUtil.getAppVersionCode());
		jReq.addProperty("os", "android");
		jReq.addProperty("osVer", AppUtil.getOSVersion());

		// vzid is taken from the query parameter of the stored account activity URL. Because the
		// JVM always supports UTF-8, the catch is not reached and the encoded value is sent.
		String vzid = Uri.parse(tUrls.accountActivityURL).getQueryParameter(
				"vzid");
		try {
			vzid = URLEncoder.encode(vzid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		jReq.addProperty("vzId", vzid);
		return jReq;
	}
}
