package eu.garrevel.identityaggregator;

import java.util.ArrayList;
import java.util.List;

/**
 * A destination of the WAYF configuration: id, display name, the provider it routes to and the
 * services (Authentication, Attributes, Authorization) it offers.
 */
public class WAYFDestination {

    private String id;
    private String name;
    private String route;
    private List<String> services = new ArrayList<String>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public List<String> getServices() {
        return services;
    }

    public void addService(String service) {
        services.add(service);
    }
}
