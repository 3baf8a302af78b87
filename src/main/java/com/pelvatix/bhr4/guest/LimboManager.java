/*
 * Builds the list of devices still awaiting a decision: guest-Wi-Fi devices whose mac appears in
 * no Request and in no Pass. It loads all three tables, uses filter to keep only guest-connection
 * devices, and then strips out matching macs one by one.
 */
package com.pelvatix.bhr4.guest;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.bhr4.models.Device;
import com.pelvatix.bhr4.models.Pass;
import com.pelvatix.bhr4.models.Request;
import com.pelvatix.bhr4.models.StringUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class LimboManager {
	
	public static List<Device> getDevices(){
		List<Device> devices = new Select().from(Device.class).execute();
		
		List<Request> requests = new Select().from(Request.class).execute();
		List<Pass> passes = new Select().from(Pass.class).execute();
		
		filter(devices, new Condition<Device>() {
			
			@Override
			public boolean is(Device item) {
				return item.connectionType == Device.CONNECTION_TYPE_GUESTWIFI;
			}
		});
		
		for (Request r : requests) {
			// remove drops only the first device with that mac, so if the device table holds the
			// mac twice, the later copy stays in the list.
			remove(devices, r.device);
		}
		
		for (Pass p : passes) {
			// A pass with a null device array excludes nothing.
			if (p.devices != null) {
				for (String mac : p.devices) {
					remove(devices, mac);
				}
			}
		}
		
		return devices;
	}
	
	/**
	 * Keeps only the items for which cond returns true; it removes them through the iterator so
	 * the loop is not broken by changing the collection.
	 */
	static<T> void filter(Collection<T> c, Condition<T> cond){
        Iterator<T> it = c.iterator();
        while(it.hasNext()){
           if(!cond.is(it.next())){
               it.remove();
            }
        }
     }
	
	private static void remove(List<Device> devices, String macAddress){
		for (int i = 0; i < devices.size(); i++){
			// StringUtil.compare decides whether the macs match. The break stops at the first
			// match, so no index shifts matter after a removal.
			if (StringUtil.compare(devices.get(i).mac, macAddress)){
				devices.remove(i);
				break;
			}
		}
	}
	
	
    interface Condition<T> {
        public boolean is(T item);
    }
}
