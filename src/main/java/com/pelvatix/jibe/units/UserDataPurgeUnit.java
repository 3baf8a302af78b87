/*
 * Part of signing out: drops the signed-in user's data that no feature's own sign-out unit clears,
 * i.e. the dashboard and side panel, cards, home Wi-Fi, my services and the rewards account, and
 * tells their screens.
 */
package com.pelvatix.jibe.units;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.fios.lifeonfios.model.CardData;
import com.pelvatix.fios.wifi.model.WifiData;
import com.pelvatix.myservices.model.MyServices;
import com.pelvatix.persona.model.Persona;
import com.pelvatix.rewards.service.model.AccountActivity;
import com.pelvatix.rewards.service.model.AccountInfoResponse;
import com.pelvatix.rewards.service.model.Cart;
import com.pelvatix.rewards.service.model.RewardsSummary;

public class UserDataPurgeUnit extends BaseTaskUnit {

    @SuppressWarnings("unchecked")
    private static final Class<? extends Model>[] USER_DATA = new Class[] { Persona.class, CardData.class,
            WifiData.class, MyServices.class, AccountInfoResponse.class, RewardsSummary.class,
            AccountActivity.class, Cart.class };

    @Override
    public void doWork(Context context, Uri uri, Bundle extras) throws Exception {
        for (Class<? extends Model> type : USER_DATA) {
            ActiveAndroid.deepTruncate(type);
            ContentProvider.notify(type);
        }
    }
}
