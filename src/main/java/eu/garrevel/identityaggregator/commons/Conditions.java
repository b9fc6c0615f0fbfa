/*
 * Plain holder for assertion conditions, filled by AuthenticationToken.getConditions. Every field
 * starts null and stays null when that method finds nothing for it, so callers must test for null.
 * That method never sets targetDomain.
 */
package eu.garrevel.identityaggregator.commons;

import java.util.List;

import org.joda.time.DateTime;

public class Conditions {

    private DateTime NotBefore = null;
    private DateTime NotOnOrAfter = null;
    /**
     * Boxed so that absence (null) can be told apart from false. AuthenticationToken only ever
     * sets it to true.
     */
    private Boolean OneTimeUse = null;
    /**
     * List of audience URIs. The setter stores the given list reference, so later changes to that
     * list show through the getter.
     */
    private List<String> audiencieRestriction = null;
    private String targetDomain = null;

    public DateTime getNotBefore() {
        return NotBefore;
    }

    public void setNotBefore(DateTime NotBefore) {
        this.NotBefore = NotBefore;
    }

    public DateTime getNotOnOrAfter() {
        return NotOnOrAfter;
    }

    public void setNotOnOrAfter(DateTime NotOnOrAfter) {
        this.NotOnOrAfter = NotOnOrAfter;
    }

    public Boolean getOneTimeUse() {
        return OneTimeUse;
    }

    public void setOneTimeUse(Boolean OneTimeUse) {
        this.OneTimeUse = OneTimeUse;
    }

    public List<String> getAudiencieRestriction() {
        return audiencieRestriction;
    }

    public void setAudiencieRestriction(List<String> audiencieRestriction) {
        this.audiencieRestriction = audiencieRestriction;
    }

    public String getTargetDomain() {
        return targetDomain;
    }

    public void setTargetDomain(String targetDomain) {
        this.targetDomain = targetDomain;
    }
}
