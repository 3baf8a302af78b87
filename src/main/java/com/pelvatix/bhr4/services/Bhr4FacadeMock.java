/*
 * Serves the facade API from in-memory data instead of the network. init reads six JSON assets
 * with Gson into one MockService. Every getter then returns those lists directly, while the
 * update, delete and create methods edit the same lists in place, so a caller holding a list sees
 * later changes. init must run before any other call, because service stays null until setUp has
 * run.
 */
package com.pelvatix.bhr4.services;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.pelvatix.bhr4.models.Device;
import com.pelvatix.bhr4.models.Pass;
import com.pelvatix.bhr4.models.Request;
import com.pelvatix.bhr4.models.Router;
import com.pelvatix.bhr4.models.Rule;
import com.pelvatix.bhr4.models.Wifi;
import com.pelvatix.bhr4.models.Wps;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class Bhr4FacadeMock extends Bhr4Facade {
	
	/**
	 * Null until setUp runs, so calling any other method before init throws NullPointerException.
	 */
	private MockService service = null;
	
	@Override
	public void init(Context appContext) {
		try {
			// An IOException from a missing or unreadable asset is rethrown unchecked, so init
			// fails instead of returning with data missing.
			setUp(appContext);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return;
	}
	
	private void setUp(Context appContext) throws IOException {
		Gson gson = new Gson();
		this.service = new MockService();
		InputStream is;
		JsonReader reader;
		
		// Get router
		is = appContext.getAssets().open("bhr4_router.json");
		reader = new JsonReader(new InputStreamReader(is));
		// The router asset maps straight onto Router, while each list asset below is a wrapped
		// response whose list sits under body.
		service.router = gson.fromJson(reader, Router.class);
		is.close();
		
		// Get devices
		is = appContext.getAssets().open("bhr4_devices.json");
		reader = new JsonReader(new InputStreamReader(is));
		DevicesResponse resp = gson.fromJson(reader, DevicesResponse.class);
		// Uses the same response classes that Bhr4FacadeStage parses from network replies, so each
		// asset must have that same body.<list> shape.
		service.devices = resp.body.devices;
		is.close();
		
		// Get passes
		is = appContext.getAssets().open("bhr4_passes.json");
		reader = new JsonReader(new InputStreamReader(is));
		PassesResponse presp = gson.fromJson(reader, PassesResponse.class);
		service.passes = presp.body.passes;
		is.close();
		
		// Get requests
		is = appContext.getAssets().open("bhr4_requests.json");
		reader = new JsonReader(new InputStreamReader(is));
		RequestsResponse requestsResponse = gson.fromJson(reader, RequestsResponse.class);
		service.requests = requestsResponse.body.requests;
		is.close();
		
		// Get rules
		is = appContext.getAssets().open("bhr4_rules.json");
		reader = new JsonReader(new InputStreamReader(is));
		RulesResponse rulesResponse = gson.fromJson(reader, RulesResponse.class);
		service.rules = rulesResponse.body.rules;
		is.close();
		
		// Get wifis
		is = appContext.getAssets().open("bhr4_wifis.json");
		reader = new JsonReader(new InputStreamReader(is));
		WifisResponse wifisResponse = gson.fromJson(reader, WifisResponse.class);
		service.wifis = wifisResponse.body.wifis;
		is.close();
		
	}


	@Override
	public Router getRouter() throws Exception {
		return service.router;
	}

	@Override
	public List<Device> getDevices() throws Exception {
		return service.devices;
	}

	@Override
	public void updateDevice(Device device) throws Exception {
		// Replaces every entry whose pathID equals the given one; with no match the list stays
		// unchanged. The match calls equals on the stored entry, so stored entries need a non-null
		// pathID.
		for (int i=0; i < service.devices.size(); i++) {
			if (service.devices.get(i).pathID.equals(device.pathID)) {
				service.devices.set(i, device);
			}
		}
	}

	@Override
	public List<Pass> getPasses() throws IOException {
		return service.passes;
	}

	@Override
	public void deletePass(Pass pass) {
		// Removes the entry whose pathID matches; an unknown pathID leaves the list unchanged.
		for (int i=0; i < service.passes.size(); i++) {
			if (service.passes.get(i).pathID.equals(pass.pathID)) {
				service.passes.remove(i);
			}
		}
	
	}

	@Override
	public void updatePass(Pass pass) {
		for (int i=0; i < service.passes.size(); i++) {
			if (service.passes.get(i).pathID.equals(pass.pathID)) {
				service.passes.set(i, pass);
			}
		}
		
	}

	@Override
	public Pass createPass(Pass pass) {
		// The id is the current time in milliseconds as a decimal string; the caller's own object
		// is updated, appended and returned.
		pass.pathID = String.valueOf(System.currentTimeMillis());
		service.passes.add(pass);
		return pass;
	}

	@Override
	public List<Request> getRequests() throws IOException {
		return service.requests;
	}

	@Override
	public void deleteRequest(Request request) {
		for (int i=0; i < service.requests.size(); i++) {
			if (service.requests.get(i).pathID.equals(request.pathID)) {
				service.requests.remove(i);
			}
		}

	}

	@Override
	public List<Rule> getRules() throws IOException {
		return service.rules;
	}

	@Override
	public void deleteRule(Rule rule) {
		for (int i=0; i < service.rules.size(); i++) {
			if (service.rules.get(i).pathID.equals(rule.pathID)) {
				service.rules.remove(i);
			}
		}
	
	}

	@Override
	public Rule createRule(Rule rule) {
		// Same id scheme as createPass: the caller's object gets a millisecond-time pathID and is
		// appended and returned.
		rule.pathID = String.valueOf(System.currentTimeMillis());
		service.rules.add(rule);
		return rule;
	}

	@Override
	public void updateRule(Rule rule) {
		for (int i=0; i < service.rules.size(); i++) {
			if (service.rules.get(i).pathID.equals(rule.pathID)) {
				service.rules.set(i, rule);
			}
		}
	}

	@Override
	public List<Wifi> getWifis() throws IOException {
		return service.wifis;
	}


	@Override
	public void updateWifi(Wifi wifi) {
		for (int i=0; i < service.wifis.size(); i++) {
			if (service.wifis.get(i).pathID.equals(wifi.pathID)) {
				service.wifis.set(i, wifi);
			}
		}
	}

	@Override
	public Request createRequest(Request request) throws Exception {
		request.pathID = String.valueOf(System.currentTimeMillis());
		service.requests.add(request);
		return request;
	}
	
	/**
	 * Holds the whole mock state; setUp fills its package-private fields once, and the facade
	 * methods then read and modify them.
	 */
	class MockService {
		Router router;
		List<Device> devices;
		List<Pass> passes;
		List<Request> requests;
		List<Rule> rules;
		List<Wifi> wifis;
	}
	
	@Override
	public Wps getWPSInfo() {
		// The mock holds no WPS data, so callers always get null here.
		return null;
	}
	
	@Override
	public boolean triggerWPS(boolean currentEnabledState) {
		// Always reports that the trigger did not take effect.
		return false;
	}
}
