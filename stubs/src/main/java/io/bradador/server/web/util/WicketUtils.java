package io.bradador.server.web.util;

import io.bradador.server.BradaDor;
import io.bradador.server.ee.subscription.EESubscriptionManager;

/**
 * Stand-in for the host's web utilities.
 */
public class WicketUtils {

	public static boolean isSubscriptionActive() {
		return BradaDor.getInstance(EESubscriptionManager.class).isSubscriptionActive();
	}
	
}
