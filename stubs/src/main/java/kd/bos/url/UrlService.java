/* Stand-in for the host's url service: the domain context url comes from the setting "domain.contextUrl". */
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://127.0.0.1:8080/ierp");
    }

    public static String getImageFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
