/*
 * Stand-in for the offer wall SDK's receiver (an ad network's SDK that no registry serves): the app's
 * callbacks for install reports.
 */
package net.cyvenor.sdk;

public abstract class Receiver {

    public abstract boolean retrieve(int offerId, Offer offer);

    public abstract boolean finalizeOnError(Offer offer);
}
