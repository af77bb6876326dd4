/*
 * Data-less event IapProcessJob posts only after a user reload, not after a purchase verification.
 */
package com.mingle.twine.models.eventbus;

public class UserReloadedEvent {
}
