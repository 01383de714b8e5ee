/*
 * Active Objects entity holding a stored license text for each add-on key, preloaded, with the
 * license column unlimited in length.
 */
package com.renradex.jira.plugins.license.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface RenradexLicense extends Entity
{
    public String getAddon();

    public void setAddon(String product);    

    @StringLength(value = StringLength.UNLIMITED)
    public String getLicense();

    public void setLicense(String value);
}
