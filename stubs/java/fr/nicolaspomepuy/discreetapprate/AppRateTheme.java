// Stand-in for the theme enum of the DiscreetAppRate library (not served by the registry): only the
// constant this app passes to AppRate.theme(...).
package fr.nicolaspomepuy.discreetapprate;

public enum AppRateTheme {
    DARK
}
