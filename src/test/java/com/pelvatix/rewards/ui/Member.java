/*
 * Test helper: signs a rewards member in and stores the dashboard tile SocialGifting_New that
 * RewardsSummaryUnit reads the summary URL from (the dashboard hands it out), pointing at the
 * rewards stand-in for that member.
 */
package com.pelvatix.rewards.ui;

import com.pelvatix.host.Phone;
import com.pelvatix.persona.model.DashBoard;
import com.pelvatix.sso.SignedIn;
import com.pelvatix.standin.RewardsServer;
import com.pelvatix.standin.StandIns;

final class Member {
    private Member() {
    }

    static RewardsServer.Member signIn(Phone phone, String vzid, boolean enrolled) throws Exception {
        SignedIn.as(phone.app, vzid, "pw");
        DashBoard.TileInfo tile = new DashBoard.TileInfo();
        tile.widgetId = "40";
        tile.widgetType = "SocialGifting_New";
        tile.dataUrl = RewardsServer.summaryUrl(vzid);
        tile.save();
        RewardsServer.Member member = StandIns.rewards.member(vzid);
        member.registered = enrolled;
        return member;
    }
}
