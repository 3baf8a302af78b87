/*
 * Test helper: signs a rewards member in behind the gates and opens the dashboard, whose task
 * stores the dashboard tile SocialGifting_New that RewardsSummaryUnit reads the summary URL from
 * (the persona stand-in points it at the rewards stand-in for the member signed in on the device).
 */
package com.pelvatix.rewards.ui;

import com.pelvatix.host.Phone;
import com.pelvatix.persona.BehindTheGates;
import com.pelvatix.standin.RewardsServer;
import com.pelvatix.standin.StandIns;

final class Member {
    private Member() {
    }

    static RewardsServer.Member signIn(Phone phone, String vzid, boolean enrolled) throws Exception {
        BehindTheGates.signIn(phone, vzid).portrait = new String[][] { { "1" } };
        RewardsServer.Member member = StandIns.rewards.member(vzid);
        member.registered = enrolled;
        BehindTheGates.openDashboard(phone);
        return member;
    }
}
