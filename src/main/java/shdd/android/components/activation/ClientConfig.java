package shdd.android.components.activation;

import javax.net.ssl.SSLSocketFactory;

/**
 * What the activation client needs from the app: server address and paths, device identity,
 * login options and a store for its values.
 */
public interface ClientConfig {
    String getServerUrl();

    String getGetPath();

    String getPostPath();

    String getDeletePath();

    String getDeviceId();

    String getPlatformId();

    String getLang();

    boolean isExtendedAuth();

    boolean usePasswordHash();

    String getSalt();

    int getConnectTimeout();

    int getReadTimeout();

    SSLSocketFactory getSocketFactory();

    /**
     * getValue and setValue form the store for the client's values. What an unset key returns is
     * up to the implementation.
     */
    String getValue(String key);

    void setValue(String key, String value);

    String getProductFileName();

    boolean isEnabled();
}
