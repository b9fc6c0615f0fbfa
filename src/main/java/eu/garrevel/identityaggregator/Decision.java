/*
 * Holds a XACML decision value together with a list of obligations. The decision can be replaced
 * after construction, and the obligations list is handed out live, so callers add obligations
 * through getObligations().
 */
package eu.garrevel.identityaggregator;

import java.util.ArrayList;
import java.util.List;

import org.opensaml.xacml.ctx.DecisionType;

/**
 * A policy decision and the obligations that come with it.
 */
public class Decision {

    public enum Obligation {
        USE_IDEAS, ASK_FOR_USER_CONSENT, NOTIFY_USER
    }

    private DecisionType.DECISION decision;
    /**
     * Starts empty and is never null. getObligations returns this same list, so adding to it
     * changes this Decision.
     */
    private List<Obligation> obligations = new ArrayList<Obligation>();

    public Decision(DecisionType.DECISION decision) {
        this.decision = decision;
    }

    public DecisionType.DECISION getDecision() {
        return decision;
    }

    public void setDecision(DecisionType.DECISION decision) {
        this.decision = decision;
    }

    public List<Obligation> getObligations() {
        return obligations;
    }

    @Override
    public String toString() {
        // For example, Permit with no obligations prints just Permit, and with NOTIFY_USER it
        // prints Permit [NOTIFY_USER].
        return decision + (obligations.isEmpty() ? "" : " " + obligations);
    }
}
