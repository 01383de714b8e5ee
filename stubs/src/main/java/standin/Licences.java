// The Jira stand-in's own licences (one per application), from the seed; dates are relative to today.
package standin;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.extras.api.Contact;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.Organisation;
import com.atlassian.extras.api.Product;
import com.atlassian.extras.api.jira.JiraLicense;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.license.LicensedApplications;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class Licences implements JiraLicenseManager {
    final List<LicenseDetails> licences = new ArrayList<LicenseDetails>();

    /**
     * The licences are read once from the seed when this object is made, so licences that Jira
     * would store or change later never appear here.
     */
    Licences(Host host) {
        for (JsonElement e : host.seed.getAsJsonArray("licences")) {
            licences.add(new Details(e.getAsJsonObject()));
        }
    }

    public Iterable<LicenseDetails> getLicenses() {
        return licences;
    }

    /** The licence that covers an application, or null. */
    public LicenseDetails licence(ApplicationKey key) {
        for (LicenseDetails details : licences) {
            if (details.getLicensedApplications().getKeys().contains(key)) {
                return details;
            }
        }
        return null;
    }

    /**
     * One object serves as the licence details, its application list and the licence itself, so
     * getJiraLicense and getLicensedApplications both return it, unlike Jira, where these are
     * separate objects.
     */
    static class Details implements LicenseDetails, LicensedApplications, JiraLicense {
        private final JsonObject seed;
        private final Set<ApplicationKey> keys = new LinkedHashSet<ApplicationKey>();
        private final Date expiry;
        private final Date purchase;

        Details(JsonObject seed) {
            this.seed = seed;
            for (JsonElement a : seed.getAsJsonArray("applications")) {
                keys.add(ApplicationKey.valueOf(a.getAsString()));
            }
            long now = System.currentTimeMillis();
            this.expiry = seed.has("expiresInDays") ? Date.from(LocalDate.now().plusDays(seed.get("expiresInDays").getAsLong())
                    .atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant()) : null;
            this.purchase = new Date(now - TimeUnit.DAYS.toMillis(seed.get("purchasedDaysAgo").getAsLong()));
        }

        public JiraLicense getJiraLicense() {
            return this;
        }

        public LicensedApplications getLicensedApplications() {
            return this;
        }

        public Set<ApplicationKey> getKeys() {
            return keys;
        }

        public int getMaximumNumberOfUsers() {
            return seed.get("maxUsers").getAsInt();
        }

        public String getSupportEntitlementNumber() {
            return seed.get("sen").getAsString();
        }

        public Organisation getOrganisation() {
            final String name = seed.get("organisation").getAsString();
            return () -> name;
        }

        public LicenseType getLicenseType() {
            return LicenseType.valueOf(seed.get("type").getAsString());
        }

        public Collection<Contact> getContacts() {
            List<Contact> contacts = new ArrayList<Contact>();
            for (JsonElement e : seed.getAsJsonArray("contacts")) {
                final JsonObject c = e.getAsJsonObject();
                contacts.add(new Contact() {
                    @Override
                    public String toString() {
                        return c.get("name").getAsString() + " <" + c.get("email").getAsString() + ">";
                    }
                });
            }
            return contacts;
        }

        public Product getProduct() {
            final String name = seed.get("product").getAsString();
            return () -> name;
        }

        public Date getExpiryDate() {
            return expiry;
        }

        public Date getPurchaseDate() {
            return purchase;
        }

        public boolean isEvaluation() {
            return seed.has("evaluation") && seed.get("evaluation").getAsBoolean();
        }

        /** Calendar days from today to the expiry day; Integer.MAX_VALUE for a licence that does not expire. */
        public int getNumberOfDaysBeforeExpiry() {
            if (expiry == null) {
                return Integer.MAX_VALUE;
            }
            return (int) ChronoUnit.DAYS.between(LocalDate.now(), expiry.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        }
    }
}
