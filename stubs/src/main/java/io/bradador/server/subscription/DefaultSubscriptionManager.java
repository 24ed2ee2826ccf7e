package io.bradador.server.subscription;

import io.bradador.server.ee.subscription.EESubscriptionManager;

/**
 * Stand-in for the host's subscription service, which is not rebuilt: it answers unpaid. Only a
 * test's own call sets it.
 */
public class DefaultSubscriptionManager implements EESubscriptionManager {

	private volatile boolean subscriptionActive;
	
	@Override
	public boolean isSubscriptionActive() {
		return subscriptionActive;
	}

	public void setSubscriptionActive(boolean subscriptionActive) {
		this.subscriptionActive = subscriptionActive;
	}
	
}
