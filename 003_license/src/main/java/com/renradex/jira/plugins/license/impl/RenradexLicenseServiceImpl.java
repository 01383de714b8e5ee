/*
 * Implements the add-on license service: license keys are stored per add-on key in Active Objects,
 * decoded with LicenseDecoder and judged against the host Jira license.
 * getInstalledRenradexProducts walks the installed plugins, fetches each stored key through
 * getLicenseByProduct and rates it through licenseDetail, which calls validateLicense;
 * getAddonsLicenseNotification then filters that list. validateLicense compares the decoded
 * organisation and SEN with what getJiraLicenses extracts from the Jira licenses, then classifies
 * the dates as perpetual, expired or expiring. All date text is parsed and printed through the
 * shared yyyy-MM-dd format field.
 */
package com.renradex.jira.plugins.license.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.common.base.Preconditions;
import com.renradex.jira.plugins.license.InstalledRenradexProducts;
import com.renradex.jira.plugins.license.LicenseDecoder;
import com.renradex.jira.plugins.license.RenradexLicenseObject;
import com.renradex.jira.plugins.license.ao.RenradexLicense;
import com.renradex.jira.plugins.license.api.RenradexLicenseService;

import java.beans.ConstructorProperties;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExportAsService ({RenradexLicenseService.class})
@Named ("RenradexLicenseService")
public class RenradexLicenseServiceImpl implements RenradexLicenseService 
{
    
    public final Logger log = LoggerFactory.getLogger(RenradexLicenseServiceImpl.class);
	
    // Declared before format because field initializers run in order, and format reads this
    // pattern when the instance is built.
    public String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    // Shared by every parse and format call in this class; decoded license dates and the dates in
    // results all use this pattern.
    public DateFormat format = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
    
    @ComponentImport
    private final ActiveObjects ao;
    
    @ComponentImport
    private I18nResolver i18n;
    
    @ComponentImport
    PluginAccessor pluginAccessor;
    
    @ComponentImport
    TransactionTemplate transactionTemplate;

    
    // Injection constructor: ao must be non-null or checkNotNull throws NullPointerException,
    // while the other three are stored as given.
    @Inject
    public RenradexLicenseServiceImpl(ActiveObjects ao, I18nResolver i18n, PluginAccessor pluginAccessor, TransactionTemplate transactionTemplate)
    {
        this.ao = Preconditions.checkNotNull(ao);
        this.i18n = i18n;
        this.pluginAccessor = pluginAccessor;
        this.transactionTemplate = transactionTemplate;
    }

	// Scans every stored row for an exact add-on key match and returns the first match's license
	// text; an empty string comes back both when no row matches and when loading or comparing
	// throws, for example on a row whose addon is null.
	@Override
	public String getLicenseByProduct(String product) {
        try {
            RenradexLicense[] licenseObjects = getRenradexLicenseAO();
            for (RenradexLicense lo : licenseObjects)
            {
                if (lo.getAddon().equals(product)) {
                    return lo.getLicense();
                }
            }
            return "";
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
	}
	
	// Passes on the validateLicense map only for INVALID or EXPIRED; a valid license
	// (validateLicense returns null) or an EXPIRING one yields null, so callers treat null as
	// usable.
	@Override
	public Map<String, String> licenseError(String product) {
		String licenseKey = getLicenseByProduct(product);
		Map<String, String> error = validateLicense(licenseKey, product);
        if (error!=null && (!error.get("status").equals("VALID") && !error.get("status").equals("EXPIRING"))) {
            return error;        
		} else { return null; }		
	}
	
    // Starts from the Jira license data returned by getJiraLicenses, adds the add-on's purchase
    // and expiry dates when isAdmin is true, and sets status from validateLicense, where a null
    // result becomes VALID with an empty message.
    @Override
    public RenradexLicenseObject licenseDetail(String license, String product, boolean isAdmin)
    {
    	log.debug("licenseDetail function has been called.");

        RenradexLicenseObject renradexLicense = new RenradexLicenseObject();
        
        LicenseDecoder licenseDecoder = new LicenseDecoder();
        String productName = getProductnameByKey(product);
        
        // Preset to INVALID so that a key which fails to decode, or whose expiry date fails to
        // parse, keeps this status: the exception skips the later assignments.
        Map<String, String> status = new HashMap<String, String>();
        status.put("status", "INVALID");
        status.put("message", i18n.getText("com.renradex.addon.license.is.invalid", productName));
        
        renradexLicense = getJiraLicenses();
        
        try {

            Properties licenseProperties = licenseDecoder.doDecode(license);
            String organisation = licenseProperties.getProperty("Organisation");
            String purchaseDate = licenseProperties.getProperty("PurchaseDate");
            String type = licenseProperties.getProperty("LicenseTypeName");
            String licenseExpiryDate = licenseProperties.getProperty("LicenseExpiryDate");
            String SEN = "";
            
            Calendar expired = Calendar.getInstance();
            expired.setTime(format.parse(licenseExpiryDate));
            expired = endOfDay(expired);
            

            if (isAdmin) {
	            // A purchase-to-expiry span of at least 3650 days shows the localized unlimited
	            // text instead of a date.
	            if (isPerpetual(purchaseDate, licenseExpiryDate)) {
	                renradexLicense.expiryDate = i18n.getText("com.renradex.license.expiry.date.unlimited");
	                renradexLicense.purchaseDate = purchaseDate;                
	            } else {
	                renradexLicense.expiryDate = format.format(expired.getTime());
	                renradexLicense.purchaseDate = purchaseDate;
	            }
            }
            
        	// Validation decodes the key again; any map it returns replaces the default status,
        	// including an EXPIRING status with its warning message.
        	Map<String, String> licenseError = validateLicense(license, product);
        	
        	
	        if (licenseError!=null) {
	        	status = licenseError;
	        } else {
	            status.put("status", "VALID");
	            status.put("message", "");
	        }
	        
        } catch (Exception e) {
            e.printStackTrace();
        }
        renradexLicense.status = status;

        return renradexLicense;

    }

    // Returns null when the license is usable with no notice. Otherwise it returns a map with
    // status and message keys: INVALID when decoding fails, a needed property is missing, or the
    // organisation, SEN or product flag does not match; EXPIRED after the expiry day; EXPIRING in
    // the 30 days before it.
    private Map<String, String> validateLicense(String license, String product) {
        
    	log.debug("validateLicense function has been called.");
    	
        // Preloaded with the INVALID result; every failure path, including any exception caught
        // below, returns this map unchanged.
        Map <String, String> error = new HashMap<String, String>();
        
        String productName = getProductnameByKey(product);
        String message = i18n.getText("com.renradex.addon.license.is.invalid", productName);
        String status;
        status = "INVALID";
        error.put("status", status);
        error.put("message", message);


        LicenseDecoder licenseDecoder = new LicenseDecoder();
        
        try {

            Properties licenseProperties = licenseDecoder.doDecode(license);
            
            String organisation = licenseProperties.getProperty("Organisation");
            // The decoded license marks each covered add-on with a property named by its key plus
            // .active; a missing property is null, so the equals call on it below throws and the
            // result is INVALID.
            String renradexProducts = licenseProperties.getProperty(product+".active");
            String LicenseTypeName = licenseProperties.getProperty("LicenseTypeName");
            // parse reads only the leading yyyy-MM-dd part, so the appended time text does not
            // change the parsed date; a missing expiry property becomes the text null plus the
            // suffix, which fails to parse and ends in INVALID.
            String LicenseExpiryDate = licenseProperties.getProperty("LicenseExpiryDate") + " 23:59:59";
            String LicensePurchaseDate = licenseProperties.getProperty("PurchaseDate") + " 00:00:00";
            
            String SEN = "";
            
            Calendar expiring = Calendar.getInstance();
            expiring.setTime(format.parse(LicenseExpiryDate));
            // Start of the warning window is midnight of the expiry day minus 30 days; for
            // example, a license whose expiry day is 10 days away is past this point and before
            // expiry, so it is EXPIRING.
            expiring.add(Calendar.DAY_OF_YEAR, -30);
            
            Calendar expired = Calendar.getInstance();
            expired.setTime(format.parse(LicenseExpiryDate));
            expired = endOfDay(expired);
            
            // The add-on license is matched against the single Jira license that getJiraLicenses
            // picks, the one with the most users.
            RenradexLicenseObject renradexLicenseObject = getJiraLicenses();
            String JiraLicenseSEN = renradexLicenseObject.sen; 
            String JiraLicenseOrganisation = renradexLicenseObject.organisation; 
            String JiraLicensetype = renradexLicenseObject.type;
            String JiraLicenseExpiryDate = renradexLicenseObject.expiryDate;
            
        	log.debug("LICENSE DETAIL - PRODUCT: "+ product);
        	log.debug("LICENSE DETAIL - TYPE: "+ LicenseTypeName);
        	
            Boolean senMatching = false;
            // For these two Jira license types the SEN check is skipped; for any other type the
            // decoded SEN must equal the Jira SEN exactly, and a missing SEN property throws and
            // ends in INVALID.
            if (JiraLicensetype == "TESTING" || JiraLicensetype == "DEVELOPER") {
            	senMatching = true;
            } else {
	            SEN = licenseProperties.getProperty("SEN");
	        	log.debug("LICENSE DETAIL - SEN: "+ SEN);
	            if (SEN.equals(JiraLicenseSEN)) { senMatching = true; }
            }
        	log.debug("LICENSE MATCHING - SEN: "+ senMatching);
        	log.debug("LICENSE DETAIL - ORAGANISATION: "+ organisation);
        	
            Boolean oraMatching = false;
            if (organisation.equals(JiraLicenseOrganisation)) {oraMatching = true; }
            // A license issued to this fixed organisation name passes both the organisation and
            // SEN checks, whatever the Jira license holds.
            if (organisation.equals("Sample Vendor Ltd")) {senMatching = true; oraMatching = true; }
        	log.debug("LICENSE MATCHING - ORAGANISATION: "+ oraMatching);
        	log.debug("LICENSE MATCHING - SEN: "+ senMatching);

            
            Calendar today = Calendar.getInstance();
            log.debug("LICENSE DETAIL - STRING_EXPIRED: "+ LicenseExpiryDate);
            log.debug("LICENSE DETAIL - EXPIRED : "+ expired.getTime().toString());
            log.debug("TODAY: "+ today.toString());
            
            log.debug("LICENSE MATCHING - renradexProducts: "+ renradexProducts.equals("true"));
            log.debug("LICENSE MATCHING - TODAY AFTER EXPIRED: "+ today.after(expired));
            

            
            // All three checks must pass before any date is looked at; otherwise the preloaded
            // INVALID map is returned.
            if ((oraMatching)
    		&& (senMatching)
    		&& (renradexProducts.equals("true"))) {

        		
        		// a perpetual license never expires, so it has no error
        		
        		if (isPerpetual(LicensePurchaseDate,LicenseExpiryDate))
        		{
        			return null;
        		}
        		             
        		     // Tested before the warning window so that a license past its expiry reports
        		     // EXPIRED rather than EXPIRING.
        		     if (today.after(expired)) {
        		    	log.debug("LICENSE MATCHING - EXPIRED: "+ today.after(expired));
        		        message = i18n.getText("com.renradex.license.has.expired.at", productName, format.format(expired.getTime()));
        		        status = "EXPIRED";
        		        error.put("status", status);
        		        error.put("message", message);
        		        return error;        		        
        		    } 
        		    else if (today.after(expiring) && today.before(expired)) {
            			log.debug("LICENSE MATCHING - EXPIRING: "+ (today.after(expiring) && today.before(expired)));
        		        message = i18n.getText("com.renradex.license.will.expired.at", productName, format.format(expired.getTime()));
        		        status = "EXPIRING";
        		        error.put("status", status);
        		        error.put("message", message);
        		        return error;
        		    } 
        		    // Reached when today is before the warning window starts, which means the
        		    // license is valid.
        		    return null;
        	} else { return error; }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return error;
    }
    
    
	// Takes the list from getInstalledRenradexProducts and keeps the enabled add-ons whose status
	// is anything but VALID, so EXPIRING ones are included alongside INVALID and EXPIRED. Each
	// kept entry is a new object carrying the key, name and the same license object. Disabled
	// add-ons are left out whatever their status.
	@Override
	public List<RenradexLicenseObject> getAddonsLicenseNotification() {
    	log.debug("getAddonsLicenseNotification function has been called.");
    	
		List productLicenses = new ArrayList<InstalledRenradexProducts>();
        List<InstalledRenradexProducts> installedProducts = getInstalledRenradexProducts();
        for (Object productObject : installedProducts) {
        	InstalledRenradexProducts licenseNotification = new InstalledRenradexProducts();
        	InstalledRenradexProducts product = (InstalledRenradexProducts) productObject ;
        	String addonKey = product.getKey();
            String addonName = product.getName();
            String addonLicense = getLicenseByProduct(addonKey);
            Boolean state= product.getState();
            if (state) {
                String status = (String) product.getLicense().getStatus().get("status");
                if (!status.equals("VALID")) {
                	licenseNotification.setKey(addonKey);
                	licenseNotification.setName(addonName);
                	licenseNotification.setLicense(product.getLicense());
                	productLicenses.add(licenseNotification);
                }
            }
        }        
		return productLicenses;
	}

		
	@Override
	public List<InstalledRenradexProducts> getInstalledRenradexProducts() {
		log.debug("getInstalledRenradexProducts function has been called.");

		List<InstalledRenradexProducts> renradexPlugins = new ArrayList<InstalledRenradexProducts>();
		
		Collection<Plugin> allPlugins = pluginAccessor.getPlugins();
        for (Plugin plugin : allPlugins) {
            String pluginKey = plugin.getKey();
            String renradexLicensingEnabled = plugin.getPluginInformation().getParameters().get("renradex-licensing-enabled");
            if (renradexLicensingEnabled==null)renradexLicensingEnabled = "false";
            if (pluginKey.contains("com.renradex") 
            		&& renradexLicensingEnabled.equals("true") ) {
                String licenseKey = getLicenseByProduct(pluginKey);
                RenradexLicenseObject renradexLicense = licenseDetail(licenseKey, pluginKey, true);
                InstalledRenradexProducts renradexPlugin = new InstalledRenradexProducts();
                renradexPlugin.setKey(pluginKey);
                renradexPlugin.setName(plugin.getName());
                PluginState pluginState = plugin.getPluginState();
                Boolean state = pluginState.name().equals("ENABLED");
                renradexPlugin.setState(state);
                renradexPlugin.setLicense(renradexLicense);
                renradexPlugins.add(renradexPlugin);
            }
        }
		return renradexPlugins;
	}
	
    // Returns the display name of the first installed plugin whose key equals productKey, or an
    // empty string when none does; that name is what appears in the localized messages.
    private String getProductnameByKey(String productKey){
    	
    	Collection<Plugin> allPlugins = pluginAccessor.getPlugins();
        for (Plugin plugin : allPlugins) {
            String pluginKey = plugin.getKey();
            String renradexLicensingEnabled = plugin.getPluginInformation().getParameters().get("renradex-licensing-enabled");
            if (renradexLicensingEnabled==null)renradexLicensingEnabled = "false";
            if (pluginKey.equals(productKey)
            		) {
                    return plugin.getName();
            }
        }        
    	
    	return "";
    	
    }

    // Loads every stored license row inside a transaction without filtering, so
    // getLicenseByProduct does the key match in memory.
    public RenradexLicense[] getRenradexLicenseAO() {
        return transactionTemplate.execute(new TransactionCallback<RenradexLicense[]>() {

            @Override
            public RenradexLicense[] doInTransaction() {
                RenradexLicense[] renradexLicense = ao.find(RenradexLicense.class);
                log.debug("GET RenradexLicense COUNT: " + renradexLicense.length);
                return renradexLicense;
            }
        });
    }
    
    // Sets only ao and transactionTemplate; i18n and pluginAccessor stay null, so methods that
    // read either of them need an instance built by the injected constructor.
    @ConstructorProperties({"ao", "transactionTemplate"})
    public RenradexLicenseServiceImpl(ActiveObjects ao, TransactionTemplate transactionTemplate) {
    	this.ao = ao;
    	this.transactionTemplate = transactionTemplate;
	}

    
	// Condenses the installed Jira licenses into one object holding the fields of a single
	// license, the one with the most users. An unlimited license (-1 users) always replaces the
	// current choice, but it also sets the running maximum to -1, so any later license with zero
	// or more users replaces it again. For example, licenses with 25 then 100 users keep the
	// 100-user one. With no licenses every field stays empty.
	@Override
	public RenradexLicenseObject getJiraLicenses() {
	    
	    RenradexLicenseObject renradexLicense = new RenradexLicenseObject();
	        
	    JiraLicenseManager jiraLicenseManager = ComponentAccessor.getComponentOfType(JiraLicenseManager.class);
	    Iterable<LicenseDetails> jiraLicenseDetails = jiraLicenseManager.getLicenses();
	    
	    String JiraLicenseSEN = "";
	    String JiraLicenseOrganisation = "";
	    String JiraLicensetype = "";
	    String JiraContact = "";
	    String JiraUsers = "";
	    String JiraExpiryDate = "";
	    String JiraProduct = "";
	    String JiraIsEvaluation = "";
	    // Appended to the license product name below to form ProductVersion.
	    String JiraVersion = ComponentAccessor.getApplicationProperties().asMap().get("jira.version").toString();

	    int maxUsers = 0;
	   
	    for (LicenseDetails ld : jiraLicenseDetails) {
	        int jiraUsers = ld.getJiraLicense().getMaximumNumberOfUsers();

	        if (jiraUsers==-1 || jiraUsers>maxUsers) {
	            JiraLicenseSEN = ld.getJiraLicense().getSupportEntitlementNumber() == null ? "" : ld.getJiraLicense().getSupportEntitlementNumber();
	            JiraLicenseOrganisation = ld.getJiraLicense().getOrganisation() == null ? "" : ld.getJiraLicense().getOrganisation().getName();
	            JiraLicensetype = ld.getJiraLicense().getLicenseType() == null ? "" : ld.getJiraLicense().getLicenseType().name();
	            JiraContact = ld.getJiraLicense().getContacts() == null ? "" : ld.getJiraLicense().getContacts().toString();
	            
	            // A failure reading the user count or the product is logged and leaves the earlier
	            // value, so the remaining fields are still filled.
	            try {
	            	JiraUsers = String.valueOf(ld.getJiraLicense().getMaximumNumberOfUsers());
	            } catch (Exception e) {
	            	log.error("Cannot get getJiraLicense().getMaximumNumberOfUsers()");
	            	e.printStackTrace();
	            }
	            
	            try {
	            	JiraProduct = ld.getJiraLicense().getProduct().getName()+" "+JiraVersion;
	            } catch (Exception e) {
	            	log.error("Cannot get license Product getJiraLicense().getProduct()");
	            	e.printStackTrace();
	            }

	            // Uses the shared yyyy-MM-dd format, and a null expiry date becomes an empty
	            // string.
	            JiraExpiryDate = ld.getJiraLicense().getExpiryDate() == null ? "" : format.format(ld.getJiraLicense().getExpiryDate());
	            JiraIsEvaluation = String.valueOf(ld.getJiraLicense().isEvaluation());
	            maxUsers = jiraUsers;
	        }
	    }
	    renradexLicense.organisation = JiraLicenseOrganisation; 
	    renradexLicense.type = JiraLicensetype;
	    renradexLicense.sen = JiraLicenseSEN;
	    renradexLicense.users = JiraUsers;        
	    renradexLicense.contact = JiraContact;
	    renradexLicense.type = JiraLicensetype;
	    renradexLicense.ProductExpiryDate = JiraExpiryDate;
	    renradexLicense.ProductVersion = JiraProduct;
	    return renradexLicense;
	}
	
    // Changes the hour, minute, second and millisecond fields on the passed calendar in place and
    // returns that same instance, so callers must pass a calendar they own.
    public Calendar endOfDay(Calendar date) {
        date.set(Calendar.HOUR, 23);
        date.set(Calendar.MINUTE, 59);
        date.set(Calendar.SECOND, 59);
        date.set(Calendar.MILLISECOND, 999);
        return date;
    }
    
	// Counts a license as perpetual when expiry minus purchase, in whole days (milliseconds
	// divided by 86,400,000), is at least 3650; for example, a 3650-day span gives true and 3649
	// gives false. Text that fails to parse, including null, yields false rather than an
	// exception.
	public Boolean isPerpetual(String beginDate, String endDate) {
	    try {
	    	Long purchaseDateDatetime = format.parse(beginDate).getTime();
	    	Long expiryDateDatetime = format.parse(endDate).getTime();
	    	
	    	if ((long) ((expiryDateDatetime - purchaseDateDatetime) / (1000 * 60 * 60 * 24)) >= 10 * 365) {
	    		return true;
	    	} else {
	    		return false;
	    	}
	    } catch (Exception e) {return false;}

	}
}
