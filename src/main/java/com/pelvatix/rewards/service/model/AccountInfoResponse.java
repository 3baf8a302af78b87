/*
 * Models the account info response: whether the account can earn or redeem, a redeem message with
 * its action, and the primary owner with a nested shipping address.
 */
package com.pelvatix.rewards.service.model;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;

import java.util.List;

public class AccountInfoResponse extends BaseRewards
{
	public AccountInfo accountInfo;
	
	/**
	 * Marked transient in its column mapping, unlike firstError, which CheckoutFragment reads back
	 * from the stored response after a failed refresh.
	 */
	@Column(name = "errors", isTransient=true)
	public List<String> errors;
	
	public String firstError;
	
	public static class AccountInfo extends Model
	{
		public boolean canEarn;
		public boolean canRedeem;
		public String kobieAccountId;
		
		public static class RedeemMessage extends Model
		{
			public String message;
			public String action;
			public String type;
			public String title;
			public String httpUrl;
			public String clickStream;
		}

		public RedeemMessage redeemMessage;

		public static class ShippingAddress extends Model
		{
			public String street;
			public String city;
			public String state;
			public String country;
			public String zip;
			public String addressFullName;
		}
		
		public static class Owner extends Model
		{
			public String firstName;
			public String lastName;
			public String dateOfBirth;

			public ShippingAddress shippingAddress;
		}

		public Owner primaryOwner;
	}

}
