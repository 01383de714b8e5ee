// Stand-in for the vendor's licence decoding, which cannot be had here: it decodes no key, so every
// add-on licence stays INVALID. There is no key format and no way round it.
package com.renradex.jira.plugins.license;

import java.util.Properties;

public class LicenseDecoder {
    public Properties doDecode(String license) {
        throw new IllegalArgumentException("The licence decoder is not available in this Jira stand-in; no key can be decoded");
    }
}
