package com.mingle.twine.models.eventbus;

/**
 * Posted once the server verified a purchase: the purchase is then consumed or acknowledged.
 */
public class ConsumeAfterPurchaseEvent {
    public final String token;
    public final boolean isConsumable;

    public ConsumeAfterPurchaseEvent(String token, boolean isConsumable) {
        this.token = token;
        this.isConsumable = isConsumable;
    }
}
