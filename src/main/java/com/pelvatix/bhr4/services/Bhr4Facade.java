/*
 * Defines every operation the app performs against a router: devices, guest passes, guest
 * requests, parental rules, Wi-Fi settings, WPS and router info. Each operation is an abstract
 * method paired with small inner classes that shape its JSON message. In each message, from is
 * "~/u1", type is the verb (get, create, update or delete), to is a path under the router serial
 * number, and body carries the object for create and update. Responses mirror that envelope, and
 * list replies unwrap a "nodes" array into model lists. One shared instance is reached through
 * current.
 */
package com.pelvatix.bhr4.services;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.bhr4.models.Device;
import com.pelvatix.bhr4.models.Pass;
import com.pelvatix.bhr4.models.Request;
import com.pelvatix.bhr4.models.Router;
import com.pelvatix.bhr4.models.Rule;
import com.pelvatix.bhr4.models.Wifi;
import com.pelvatix.bhr4.models.Wps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Extend this class to create the concrete Facade
 */
public abstract class Bhr4Facade {
    /**
     * The field is volatile, so an instance assigned on one thread is visible to readers on
     * others. get() returns null until something assigns it.
     */
    public volatile static Bhr4Facade current;

    public static Bhr4Facade get(){
        return current;
    }

    public abstract void init(Context androidContext);

    public abstract List<Device> getDevices() throws Exception;
    class DevicesRequest {
        String from = "~/u1";
        String type = "get";
        String to;

        public DevicesRequest(String routerSN) {
            // For example, routerSN "ABC123" gives "~/ABC123/ipdevices".
            this.to = "~/"+ routerSN + "/ipdevices";
        }
    }
    class DevicesResponse {
        public String from;
        public String to;
        public String type;

        public Body body;

        public class Body {
            /**
             * SerializedName maps the JSON "nodes" array to this list.
             */
            @SerializedName("nodes") public List<Device> devices;
        }
    }

    public abstract void updateDevice(Device device) throws Exception;
    class UpdateDeviceRequest {
        String from = "~/u1";
        String type = "update";
        String to;
        Device body;

        public UpdateDeviceRequest(String routerSN, Device device) {
            // An update targets the single device by pathID and sends the whole Device as the
            // body.
            this.to = "~/"+ routerSN + "/ipdevices/" + device.pathID;
            this.body = device;
        }
    }

    public abstract List<Pass> getPasses() throws Exception;
    class PassesRequest {
        String from = "~/u1";
        String type = "get";
        String to;

        public PassesRequest(String routerSN) {
            // Passes live under the pass-mode guest path, giving "~/SN/wifi/guest2/passes".
            this.to = "~/"+ routerSN + "/wifi/"+ Wifi.GUEST_PASS_MODE_WIFI_PATH_ID + "/passes";
        }
    }
    class PassesResponse {
        public String from;
        public String to;
        public String type;

        public Body body;

        public class Body {
            @SerializedName("nodes") public List<Pass> passes;
        }
    }

    public abstract void deletePass(Pass pass) throws Exception;
    /**
     * Delete requests carry no body; the pathID at the end of the path identifies the pass.
     */
    class DeletePassRequest {
        String from = "~/u1";
        String type = "delete";
        String to;

        public DeletePassRequest(String routerSN, Pass pass) {
            this.to = "~/"+ routerSN + "/wifi/"+Wifi.GUEST_PASS_MODE_WIFI_PATH_ID+"/passes/"+pass.pathID;
        }
    }

    public abstract Pass createPass(Pass pass) throws Exception;
    class CreatePassRequest {
        String from = "~/u1";
        String type = "create";
        String to;
        Pass body;

        public CreatePassRequest(String routerSN, Pass pass) {
            // Create posts to the collection path without an id, and the reply's body holds the
            // Pass as the router returns it.
            this.to = "~/"+ routerSN + "/wifi/"+Wifi.GUEST_PASS_MODE_WIFI_PATH_ID+"/passes";
            this.body = pass;
        }
    }
    class CreatePassResponse {
        String from;
        String to;
        String type;
        Pass body;
    }

    public abstract void updatePass(Pass pass) throws Exception;
    class UpdatePassRequest {
        String from = "~/u1";
        String type = "update";
        String to;
        Pass body;

        public UpdatePassRequest(String routerSN, Pass pass) {
            this.to = "~/"+ routerSN + "/wifi/"+Wifi.GUEST_PASS_MODE_WIFI_PATH_ID+"/passes/"+pass.pathID;
            this.body = pass;
        }
    }

    public abstract List<Request> getRequests() throws Exception;
    class RequestsRequest {
        String from = "~/u1";
        String type = "get";
        String to;

        public RequestsRequest(String routerSN) {
            // Guest requests use the literal "guest" segment rather than one of the Wifi path
            // constants.
            this.to = "~/"+ routerSN + "/wifi/guest/requests";
        }
    }
    class RequestsResponse {
        public String from;
        public String to;
        public String type;

        public Body body;

        public class Body {
            @SerializedName("nodes") public List<Request> requests;
        }
    }


    public abstract Request createRequest(Request routerSN) throws Exception;
    class CreateRequestRequest {
        String from = "~/u1";
        String type = "create";
        String to;
        Request body;

        public CreateRequestRequest(String routerSN, Request pass) {
            this.to = "~/"+ routerSN + "/wifi/guest/requests";
            this.body = pass;
        }
    }

    class CreateRequestResponse {
        String from;
        String to;
        String type;
        Request body;
    }

    public abstract void deleteRequest(Request pass) throws Exception;
    class DeleteRequestRequest {
        String from = "~/u1";
        String type = "delete";
        String to;

        public DeleteRequestRequest(String routerSN, Request pass) {
            this.to = "~/"+ routerSN + "/wifi/guest/requests/"+pass.pathID;
        }
    }

    public abstract List<Rule> getRules() throws Exception;
    class RulesRequest {
        String from = "~/u1";
        String type = "get";
        String to;

        public RulesRequest(String routerSN) {
            // Listing and creating rules share "~/SN/parental"; update and delete append
            // rule.pathID.
            this.to = "~/"+ routerSN + "/parental";
        }
    }
    class RulesResponse {
        public String from;
        public String to;
        public String type;

        public Body body;

        public class Body {
            @SerializedName("nodes") public List<Rule> rules;
        }
    }

    public abstract Rule createRule(Rule rule) throws Exception;
    class CreateRuleRequest {
        String from = "~/u1";
        String type = "create";
        String to;
        Rule body;

        public CreateRuleRequest(String routerSN, Rule rule) {
            this.to = "~/"+ routerSN + "/parental";
            this.body = rule;
        }
    }
    class CreateRuleResponse {
        String from;
        String to;
        String type;

        Rule body;
    }

    public abstract void updateRule(Rule rule) throws Exception;
    class UpdateRuleRequest {
        String from = "~/u1";
        String type = "update";
        String to;
        Rule body;

        public UpdateRuleRequest(String routerSN, Rule rule) {
            this.to = "~/"+ routerSN + "/parental/" + rule.pathID;
            this.body = rule;
        }
    }

    public abstract void deleteRule(Rule rule) throws Exception;
    class DeleteRuleRequest {
        String from = "~/u1";
        String type = "delete";
        String to;

        public DeleteRuleRequest(String routerSN, Rule rule) {
            this.to = "~/"+ routerSN + "/parental/" + rule.pathID;
        }
    }

    public abstract List<Wifi> getWifis() throws Exception;
    class WifisRequest {
        String from = "~/u1";
        String type = "get";
        String to;

        public WifisRequest(String routerSN) {
            // All access points are listed under "~/SN/wifi". An update appends the pathID, for
            // example "~/SN/wifi/primary".
            this.to = "~/"+ routerSN + "/wifi";
        }
    }
    class WifisResponse {
        public String from;
        public String to;
        public String type;

        public Body body;

        public class Body {
            @SerializedName("nodes") public List<Wifi> wifis;
        }
    }

    public abstract void updateWifi(Wifi wifi) throws Exception;
    class UpdateWifiRequest {
        String from = "~/u1";
        String type = "update";
        String to;
        Wifi body;

        public UpdateWifiRequest(String routerSN, Wifi wifi) {
            this.to = "~/"+ routerSN + "/wifi/" + wifi.pathID;
            this.body = wifi;
        }
    }
    class UpdateWifiResponse {
        String from;
        String to;
        String type;
        Wifi body;
    }

    /**
     * Unlike the other operations, triggering WPS reports its outcome as a boolean and declares no
     * exception.
     */
    public abstract boolean triggerWPS(boolean trigger);
    public abstract Wps getWPSInfo() throws Exception;

    public class WpsTriggerRequest {
        public String from = "~/u1";
        public String type = "update";
        public String to;
        public Wps body;

        public WpsTriggerRequest(String routerSN, Wps wps) {
            // Trigger and status share "~/SN/wps": a trigger sends an update with a Wps body, and
            // status sends a get with none.
            this.to = "~/"+ routerSN + "/wps";
            this.body = wps;
        }
    }
    class WpsStatusRequest {
        public String from = "~/u1";
        public String type = "get";
        public String to;

        public WpsStatusRequest(String routerSN) {
            this.to = "~/"+ routerSN + "/wps";
        }
    }
    public class WPSResponse {
        public String from;
        public String to;
        public String type;
        public Wps body;
    }

    public abstract Router getRouter() throws Exception;

    /**
     * Reads every line and joins them without line separators, so "a\nb" becomes "ab". An
     * IOException is rethrown unchecked, so callers need not declare it.
     */
    public String streamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return sb.toString();
    }
}
