package eu.garrevel.identityaggregator;

import java.util.Objects;

/**
 * A provider that a request is sent on to: its id, URL and, when reached through a WAYF route, the
 * domain (WAYF destination id).
 */
public class Destination {

    private String providerId;
    private String url;
    private String domain;

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Destination)) {
            return false;
        }
        Destination other = (Destination) object;
        return Objects.equals(providerId, other.providerId) && Objects.equals(url, other.url)
                && Objects.equals(domain, other.domain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(providerId, url, domain);
    }
}
