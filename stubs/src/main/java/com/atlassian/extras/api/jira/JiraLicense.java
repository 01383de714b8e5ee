// Jira stand-in: host API type, only the members the plug-ins call.
package com.atlassian.extras.api.jira;

import com.atlassian.extras.api.Contact;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.Organisation;
import com.atlassian.extras.api.Product;
import java.util.Collection;
import java.util.Date;

public interface JiraLicense {
    int getMaximumNumberOfUsers();

    String getSupportEntitlementNumber();

    Organisation getOrganisation();

    LicenseType getLicenseType();

    Collection<Contact> getContacts();

    Product getProduct();

    Date getExpiryDate();

    Date getPurchaseDate();

    boolean isEvaluation();

    int getNumberOfDaysBeforeExpiry();
}
