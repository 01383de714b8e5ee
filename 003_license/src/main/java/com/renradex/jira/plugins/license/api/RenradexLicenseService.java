/*
 * Service contract for add-on licenses. Stored keys are looked up by product key and decoded into
 * status maps. The results are also gathered per installed add-on for notifications and checked
 * against the host Jira license details.
 */
package com.renradex.jira.plugins.license.api;

import com.renradex.jira.plugins.license.InstalledRenradexProducts;
import com.renradex.jira.plugins.license.RenradexLicenseObject;

import java.util.List;
import java.util.Map;

/**
 * License plugin component
 */
public interface RenradexLicenseService
{	
	public String getLicenseByProduct(String product);
	
	public RenradexLicenseObject licenseDetail(String license, String product, boolean isAdmin);
	
	public Map<String, String>  licenseError(String product);

	public List<RenradexLicenseObject> getAddonsLicenseNotification();
	
	public List<InstalledRenradexProducts> getInstalledRenradexProducts();
	
	public RenradexLicenseObject getJiraLicenses();
	
}
