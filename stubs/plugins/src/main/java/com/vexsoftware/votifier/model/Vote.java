// Stand-in for Votifier's API: com.vexsoftware.votifier.model.Vote, one vote from a server list site.
// getUsername() and getServiceName() are what ShadowQuests's SuiteEventBridge reads.
package com.vexsoftware.votifier.model;

/** Who voted, on which site, from where, and when (the site's timestamp text). */
public class Vote {

    private String serviceName;
    private String username;
    private String address;
    private String timeStamp;

    public Vote() {
    }

    public Vote(String serviceName, String username, String address, String timeStamp) {
        this.serviceName = serviceName;
        this.username = username;
        this.address = address;
        this.timeStamp = timeStamp;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public String toString() {
        return "Vote (from:" + serviceName + " username:" + username + " address:" + address
                + " timeStamp:" + timeStamp + ")";
    }
}
