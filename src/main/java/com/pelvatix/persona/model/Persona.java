/*
 * Root of the persona document. parse builds it from a JSON stream using the custom NavItem
 * deserializer, with the "widgets" key filling dashboard. save replaces everything stored for
 * Persona with the new object graph, and the static getters read back selected columns of the
 * stored row.
 */
package com.pelvatix.persona.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Select;

import java.io.InputStreamReader;
import java.util.List;

public class Persona extends Model {
	public static final String TAG = "Persona";
	
	@SerializedName("widgets") public DashBoard dashboard; 
	public NavGroup appList;
	public Navigation navigation;
	
	public String version;
	public String accessLevel;
	public long minRetrievedOn;
    public String status;
    public int statusCode;
	public String ssoUserId;
	public String userinfo;
	public int retrievedForAppVersion;

	public static Persona parse(InputStreamReader in) {

		GsonBuilder gsonb = new GsonBuilder();
		// Registration is needed because NavItem JSON uses keys such as applicationId, icon and
		// storeUrl that differ from its field names.
		gsonb.registerTypeAdapter(NavGroup.NavItem.class, new NavGroup.NavItem());

		Gson gson = gsonb.create();

		Persona persona = gson.fromJson(in, Persona.class);

		return persona;

	}
	
	public static Persona getPersona() {
		// Only the id, minRetrievedOn and ssoUserId columns are selected, so other fields of the
		// returned object keep their defaults.
		return new Select("_id, minRetrievedOn, ssoUserId").from(Persona.class).executeSingle();
	}

	public static String getUserInfo() {
		Persona p = new Select("_id, userInfo").from(Persona.class).executeSingle();
		// A missing row and a null or empty userinfo all give "UNKNOWN".
		return (p != null && p.userinfo != null && p.userinfo.length() >0) ? p.userinfo: "UNKNOWN";
	}

	public static void save(Persona persona) {
		// Truncating first leaves the newly saved persona as the only stored one.
		ActiveAndroid.deepTruncate(Persona.class);
        persona.deepSave();
	}

	public static class Navigation extends Model {
		
		public List<NavGroup> ng;
		public String imagebaseuri;
		
		
		public static String getImgBaseUri() {
			
			Navigation nav = new Select().from(Navigation.class).executeSingle();
			// Returns null when no Navigation row has been stored.
			return (nav != null)?nav.imagebaseuri : null;
			
		}
		
		
	}


	
}
