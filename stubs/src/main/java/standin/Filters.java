// The Jira stand-in's saved filters (name, JQL, owner) and their subscriptions (filter, subscriber, recipient group
// or personal, cron) from the seed, kept in memory; a filter's query is the stand-in's search (standin.Search) of
// its JQL, run as whoever searches.
package standin;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.filter.FilterSubscriptionService;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.subscription.FilterSubscription;
import com.atlassian.jira.issue.subscription.SubscriptionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Filters implements SearchRequestManager, SearchRequestService, SubscriptionManager, FilterSubscriptionService {
    private static final String[] DAYS = {"SUN", "Sunday", "MON", "Monday", "TUE", "Tuesday", "WED", "Wednesday", "THU", "Thursday",
        "FRI", "Friday", "SAT", "Saturday"};
    private final Host host;
    private final Map<Long, Filter> filters = new LinkedHashMap<Long, Filter>();
    private final Map<Long, Subscription> subscriptions = new LinkedHashMap<Long, Subscription>();

    Filters(Host host) {
        this.host = host;
        for (JsonElement e : host.seed.getAsJsonArray("filters")) {
            JsonObject f = e.getAsJsonObject();
            filters.put(f.get("id").getAsLong(), new Filter(f.get("name").getAsString(), f.get("jql").getAsString(), f.get("owner").getAsString()));
        }
        for (JsonElement e : host.seed.getAsJsonArray("filterSubscriptions")) {
            JsonObject s = e.getAsJsonObject();
            subscriptions.put(s.get("id").getAsLong(), new Subscription(s.get("id").getAsLong(), s.get("filter").getAsLong(), s.get("user").getAsString(),
                    s.has("group") ? s.get("group").getAsString() : null, s.get("cron").getAsString(), s.has("emailOnEmpty") && s.get("emailOnEmpty").getAsBoolean()));
        }
    }

    private class Filter implements SearchRequest {
        final String name;
        final String jql;
        final String owner;

        Filter(String name, String jql, String owner) {
            this.name = name;
            this.jql = jql;
            this.owner = owner;
        }

        public String getName() {
            return name;
        }

        public ApplicationUser getOwner() {
            return host.users.user(owner);
        }

        /**
         * The owner's JQL is parsed again on every call, whereas Jira's saved filter returns the
         * query it has stored.
         */
        public Query getQuery() {
            return host.component(SearchService.class).parseQuery(getOwner(), jql).getQuery();
        }
    }

    private static class Subscription implements FilterSubscription {
        final Long id;
        final Long filterId;
        final String userKey;
        final String group;
        final String cron;
        final boolean emailOnEmpty;

        Subscription(Long id, Long filterId, String userKey, String group, String cron, boolean emailOnEmpty) {
            this.id = id;
            this.filterId = filterId;
            this.userKey = userKey;
            this.group = group;
            this.cron = cron;
            this.emailOnEmpty = emailOnEmpty;
        }

        public Long getId() {
            return id;
        }

        public Long getFilterId() {
            return filterId;
        }

        public String getUserKey() {
            return userKey;
        }

        /** The recipient group, or null for a personal subscription. */
        public String getGroupName() {
            return group;
        }

        public boolean isEmailOnEmpty() {
            return emailOnEmpty;
        }
    }

    public SearchRequest getSearchRequestById(Long id) {
        return filters.get(id);
    }

    public List<FilterSubscription> getAllFilterSubscriptions() {
        return new ArrayList<FilterSubscription>(subscriptions.values());
    }

    public FilterSubscription getFilterSubscription(Long id) {
        return subscriptions.get(id);
    }

    public String getCronExpression(JiraServiceContext context, FilterSubscription subscription) {
        return ((Subscription) subscription).cron;
    }

    /** "Daily at 9:00", "Each Monday-Friday at 8:30" for a time of day; else the cron expression itself. */
    public String getPrettySchedule(JiraServiceContext context, String cron) {
        // The context is ignored and the wording is always English, unlike Jira, which words the
        // schedule through the user's i18n; a field that is not plain digits, as in "0 0/15 * * *
        // ?", falls through to "Cron Expression: 0 0/15 * * * ?", and a numeric day list such as
        // "2-6" stays as it is, giving "Each 2-6 at 9:00".
        String[] f = cron.trim().split("\\s+");
        if (f.length < 6 || !(f[0] + f[1] + f[2]).matches("\\d+") || !f[3].matches("[*?]") || !f[4].equals("*")) {
            return "Cron Expression: " + cron;
        }
        String time = Integer.parseInt(f[2]) + ":" + String.format("%02d", Integer.parseInt(f[1]));
        String days = f[5].toUpperCase();
        for (int i = 0; i < DAYS.length; i += 2) {
            days = days.replace(DAYS[i], DAYS[i + 1]);
        }
        return f[5].matches("[*?]") ? "Daily at " + time : "Each " + days.replace(",", ", ") + " at " + time;
    }
}
