package app.billing;

/**
 * What the purchase screen asks its host activity for: the billing manager.
 */
public interface BillingProvider {
    /**
     * The host activity implements this, and the purchase screen reaches the manager only through
     * it.
     */
    BillingManager getBillingManager();
}
