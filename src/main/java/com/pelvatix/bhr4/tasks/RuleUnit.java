/*
 * Syncs rules through RuleInfo wrappers. Each Rule from Bhr4Facade is copied into a RuleInfo
 * holding its name, description, pathID and the Rule itself, and SyncUnit compares and stores
 * those RuleInfo rows. Queued operations unwrap the Rule before calling Bhr4Facade.
 */
package com.pelvatix.bhr4.tasks;

import android.content.Context;

import com.pelvatix.bhr4.models.Rule;
import com.pelvatix.bhr4.models.RuleInfo;
import com.pelvatix.bhr4.services.Bhr4Facade;

import java.util.ArrayList;
import java.util.List;

public class RuleUnit extends SyncUnit<RuleInfo> {

    public RuleUnit() {
        super(RuleInfo.class);
    }

    @Override
    protected List<RuleInfo> getRemoteItems(Context context) throws Exception {

        // each remote Rule is wrapped in a RuleInfo for syncing
        List<RuleInfo> rules = new ArrayList<RuleInfo>();
        List<Rule> remoteRules = Bhr4Facade.get().getRules();
        for(Rule remoteRule : remoteRules){

            RuleInfo rule = new RuleInfo();
            rule.name = remoteRule.name;
            rule.description = remoteRule.description;
            rule.rule = remoteRule;
            rule.pathID = remoteRule.pathID;

            rules.add(rule);
        }
        return rules;
    }

    @Override
    protected void doRemoteDelete(RuleInfo rule) throws Exception {
        // A RuleInfo decoded from a queued operation must carry its rule field, because only that
        // Rule is sent to Bhr4Facade.
        Bhr4Facade.get().deleteRule(rule.rule);
    }

    @Override
    protected void doRemoteInsert(RuleInfo rule) throws Exception {
        Bhr4Facade.get().createRule(rule.rule);
    }

    @Override
    protected void doRemoteUpdate(RuleInfo rule) throws Exception {
        Bhr4Facade.get().updateRule(rule.rule);
    }

}
