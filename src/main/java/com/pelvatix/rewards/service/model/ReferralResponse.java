/*
 * Models the referral response: a code, a URL and share messages, each naming the app packages it
 * applies to. getSupportedPackages merges those names with a fixed list.
 */
package com.pelvatix.rewards.service.model;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Select;

import java.util.HashMap;
import java.util.List;

public class ReferralResponse extends BaseRewards
{
	public static class Message extends Model
	{
		public String subject;
		public String message;
		public String socialMedia;
		public String url;
		public String pkgNames;
	}

	public static class Referral extends Model
	{
		public String referralCode;
		public String url;
		public List<Message> Messages;
	}

	public static final String PKG_NAMES = "com.pelvatix.oxygen, com.twitter.android,com.facebook.katana,"
			+ "com.google.android.gm,com.outlook.z7,com.yahoo.mobile.client.android.mail, com.google.android.apps.plus";

	public Referral referral;

	public static HashMap<String, String> getSupportedPackages()
	{		
		// Loads only _id and pkgNames, joins each comma-separated list with the fixed one, then
		// splits, trims, drops blanks and dedupes by using each name as key and value. Example:
		// rows "a, b" and "b" give a and b.
		List<Message> msgs = new Select("_id, pkgNames").from(Message.class).execute();
		StringBuilder sb = new StringBuilder(200);
		for (Message msg: msgs)
		{
			sb.append(msg.pkgNames).append(",");
		}
		sb.append(PKG_NAMES);
		String[] pkgList = sb.toString().split(",");
		HashMap<String, String> pkgs = new HashMap<String, String>(10);
		for(String pkg : pkgList)
		{
			pkg = pkg.trim();
			if(pkg.length()>0)
			{
				pkgs.put(pkg, pkg);
			}
		}
		return pkgs;
	}

}
