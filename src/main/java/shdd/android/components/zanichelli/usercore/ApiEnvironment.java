/*
 * Selects the base URLs for a test or production server; getApiUrl lets the system property
 * usercore.server.url replace the chosen v1 URL.
 */
package shdd.android.components.zanichelli.usercore;

public enum ApiEnvironment {
    TEST("https://testportal.example/api/", "https://api-testportal.example/v2/"),
    PRODUCTION("https://portal.example/api/", "https://api-portal.example/v2/");

    private String apiUrl;
    private String apiV2Url;

    ApiEnvironment(String apiUrl, String apiV2Url) {
        this.apiUrl = apiUrl;
        this.apiV2Url = apiV2Url;
    }

    String getApiUrl() {
        return System.getProperty("usercore.server.url", apiUrl);
    }
}
