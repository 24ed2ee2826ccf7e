/*
 * Reports whether an enterprise subscription is active. Enterprise steps and pages check it.
 */
package io.bradador.server.ee.subscription;

public interface EESubscriptionManager {

	boolean isSubscriptionActive();
	
}
