package com.cloudhopper.smpp;

/**
 * Build information (version, commit, timestamp) for this package.
 */
final public class Version {
    /**
     * These values are fixed when the class is compiled. The getters below only return them, and
     * no setter exists.
     */
    private static final String COMMIT = "${buildNumber}";
    private static final String TIMESTAMP = "20130809-1002";
    private static final String VERSION = "5.0.1";
    private static final String NAME = "ch-smpp";
    private static final String VENDOR = "com.cloudhopper";
    
    /**
     * Every part is a constant String, so this is joined at compile time. Here it reads "5.0.1
     * (commit ${buildNumber} @ 20130809-1002)". Editing any field above changes it too.
     */
    private static final String LONG_VERSION = VERSION + " (commit " + COMMIT + " @ " + TIMESTAMP + ")";

    /**
     * Gets the commit number (i.e. revision number where this release comes from).
     * 
     * @return the commit number where this was built from
     */
    static public String getCommit() {
        return COMMIT;
    }

    /**
     * Gets the vendor.
     * 
     * @return the vendor of this package/class
     */
    static public String getVendor() {
        return VENDOR;
    }

    /**
     * Gets a string representation of when this was built.
     * 
     * @return the timestamp value when this was built
     */
    static public String getTimestamp() {
        return TIMESTAMP;
    }

    /**
     * Gets the name (or description value) for this release.
     * 
     * @return the name (or description value)
     */
    static public String getName() {
        return NAME;
    }

    /**
     * Gets the version for this release.
     * 
     * @return the version for this release
     */
    static public String getVersion() {
        return VERSION;
    }
    
    /**
     * Gets a long version string.  Includes version, commit and timestamp info.
     * 
     * @return the long version string
     */
    static public String getLongVersion() {
        return LONG_VERSION;
    }
}
