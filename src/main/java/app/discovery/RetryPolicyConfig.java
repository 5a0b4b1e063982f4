/*
 * Supplies retry settings to the network layer from the SdkClient configuration, falling back to
 * fixed defaults when no configuration is set. Each getter reads the configuration afresh, so
 * changes to it take effect on the next call.
 */
package app.discovery;

import config.SdkConfiguration;
import network.RetryPolicy;

public final class RetryPolicyConfig implements RetryPolicy {
    public static SdkConfiguration getSdkConf() {
        SdkClient client = SdkClient.instance;
        // Reading under the client's lock gives a consistent view of the configuration field.
        synchronized (client) {
            SdkConfiguration sdkConfiguration = client.configuration;
            if (sdkConfiguration == null) {
                return null;
            }
            return sdkConfiguration;
        }
    }

    @Override // network.RetryPolicy
    public final int getMaxAttempts() {
        SdkConfiguration sdkConf = getSdkConf();
        if (sdkConf != null) {
            return sdkConf.getMaxAttempts();
        }
        // Without a configuration: 3 attempts, 2 retries, a 5000 ms timeout and a multiplier of
        // 1.0.
        return 3;
    }

    @Override // network.RetryPolicy
    public final int getMaxRetries() {
        SdkConfiguration sdkConf = getSdkConf();
        if (sdkConf != null) {
            return sdkConf.getMaxRetries();
        }
        return 2;
    }

    @Override // network.RetryPolicy
    public final long getBackoffDelayMs() {
        // The only setting not read from the configuration; it is always one second.
        return 1000L;
    }

    @Override // network.RetryPolicy
    public final int getTimeoutMs() {
        SdkConfiguration sdkConf = getSdkConf();
        if (sdkConf != null) {
            return sdkConf.getTimeoutMs();
        }
        return 5000;
    }

    @Override // network.RetryPolicy
    public final float getBackoffMultiplier() {
        SdkConfiguration sdkConf = getSdkConf();
        if (sdkConf != null) {
            return sdkConf.getBackoffMultiplier();
        }
        // A multiplier of 1.0 keeps every backoff delay at the base 1000 ms instead of growing it.
        return 1.0f;
    }
}
