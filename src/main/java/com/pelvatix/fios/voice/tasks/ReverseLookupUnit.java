/*
 * Fills in caller names on voicemails that lack one by copying the name from a stored call from
 * the same number. Calls with a non-empty caller name are indexed by callerTN. Each nameless
 * message without a device contact takes the name of the matching call, and only the changed
 * messages are written back in one batch.
 */
package com.pelvatix.fios.voice.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelvatix.fios.voice.models.Call;
import com.pelvatix.fios.voice.models.Message;
import com.pelvatix.jibe.units.BaseTaskUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReverseLookupUnit extends BaseTaskUnit {

	static final boolean DEBUG = true;

	@Override
	public void doWork(Context context, Uri uri, Bundle extra) throws Exception {
		
		long start = System.currentTimeMillis();
		
		List<Call> items = Call.getCalls(null, "callerTN", "callerName is not null AND length(callerName) > 0");
		HashMap<String, Call> callMap = new HashMap<String,Call>(items.size());
		for (Call li : items) {
			// If several calls share a callerTN, the last one in the list wins.
			callMap.put(li.callerTN, li);
		}
		
		List<Message> vmails = Message.getMessages("callerName is null OR length(callerName) = 0");
		List<Message> updatedVoicemails = new ArrayList<Message>(vmails.size());
		for (Message vm : vmails) {
			// Messages already matched to a device contact are left untouched.
			if(!vm.hasDeviceContact()){
				Call call = callMap.get(vm.callerTN);
				if (call != null) {
					vm.callerName = call.callerName;
					updatedVoicemails.add(vm);
				}
			}
		}
		
		// Skips the database write when nothing changed.
		if(updatedVoicemails.size() > 0){
			Message.updateRecords(updatedVoicemails);
		}
		
		Log.d("ReverseLookupUnit", "Reverse Lookup Unit took "+(System.currentTimeMillis() - start)+" milli sec(s) No of updated Records = "+updatedVoicemails.size());
	}

}
