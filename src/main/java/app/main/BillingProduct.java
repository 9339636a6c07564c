/*
 * Carries one catalog entry as five final values. The constructor stores them unchanged, with no
 * checks or defaults, so whatever the catalog held is what callers see.
 */
package app.main;

/** One product of the store_billing.json catalog, as BillingState.parseProducts reads it. */
public final class BillingProduct {
    public final String productId;
    public final String title;
    public final String productType;
    public final String consumptionType;
    public final boolean active;

    public BillingProduct(String productId, String title, String productType, String consumptionType, boolean active) {
        this.productId = productId;
        this.title = title;
        this.productType = productType;
        this.consumptionType = consumptionType;
        this.active = active;
    }
}
