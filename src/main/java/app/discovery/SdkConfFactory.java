/*
 * Builds an SdkConfiguration from a site ID, mobile UID and account ID, adding the current locale.
 */
package app.discovery;

import config.SdkConfiguration;

public abstract class SdkConfFactory {
    public static SdkConfiguration createSdkConf(String siteId, String mobileUid, String accountId) {
        // A null or empty site ID sends an error event with the other two IDs, but the
        // configuration is still built and returned.
        if (siteId == null || siteId.equals("")) {
            SdkClient.instance.sendErrorEvent("Tried to generate SDKConf without site ID. mobileUid: " + mobileUid + " | accountId: " + accountId, null);
        }
        SdkConfiguration conf = new SdkConfiguration(siteId, mobileUid);
        conf.setAccountId(accountId);
        conf.setLocale(KeyboardUtils.getLocale());
        return conf;
    }
}
