/*
 * Contract for sending Jira filter subscriptions to IM: looking up a subscription and its results
 * as JSON, registering and unregistering scheduled jobs, switching a subscription on or off,
 * sending one on demand by id, and listing subscriptions page by page.
 */
package com.renradex.jira.plugins.im.api;

import com.atlassian.jira.issue.subscription.FilterSubscription;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public interface IMFilterSubscriptionService {
    FilterSubscription getFilterSubscriptionsById(Long id);

    JsonArray getSubscriptionResult(FilterSubscription subscription);

    String getAgentType();

    void registerJobs();

    void registerSubscriptionJobs();

    void unregisterJobRunner();

    public JsonObject changeSubscriptionStatus(Long subscriptionId, String enabled);

    JsonObject sendMessage(String subId);

    /**
     * All filters arrive as strings; page and perPage are boxed and may be null.
     */
    public JsonObject getFilterSubscriptionPageLists(Integer page, Integer perPage, String text, String owner, String subscriber, String recipient, String status);

}
