package com.renradex.jira.plugins.license;

/**
 * One installed Renradex add-on: plug-in key, display name, whether it is enabled, and its licence detail.
 */
public class InstalledRenradexProducts {

    private String key;
    private String name;
    private Boolean state;
    private RenradexLicenseObject license;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getState() {
        return state;
    }

    public void setState(Boolean state) {
        this.state = state;
    }

    public RenradexLicenseObject getLicense() {
        return license;
    }

    public void setLicense(RenradexLicenseObject license) {
        this.license = license;
    }
}
