package com.renradex.jira.plugins.license;

import java.util.Map;

/**
 * Licence view: Jira's own licence (organisation, SEN, type, users, contact, product) and, for one
 * add-on, its expiry and purchase dates and its status {status, message}.
 */
public class RenradexLicenseObject {

    public Map<String, String> status;
    public String expiryDate;
    public String purchaseDate;
    public String sen;
    public String organisation;
    public String type;
    public String users;
    public String contact;
    public String ProductExpiryDate;
    public String ProductVersion;

    public Map<String, String> getStatus() {
        return status;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public String getSen() {
        return sen;
    }

    public String getOrganisation() {
        return organisation;
    }

    public String getType() {
        return type;
    }

    public String getUsers() {
        return users;
    }

    public String getContact() {
        return contact;
    }

    public String getProductExpiryDate() {
        return ProductExpiryDate;
    }

    public String getProductVersion() {
        return ProductVersion;
    }
}
