// Stand-in for the retry policy enum of the DiscreetAppRate library (not served by the registry):
// only the constant this app passes to AppRate.retryPolicy(...). EXPONENTIAL: each time the prompt
// is turned down, the launch count it waits for doubles.
package fr.nicolaspomepuy.discreetapprate;

public enum RetryPolicy {
    EXPONENTIAL
}
