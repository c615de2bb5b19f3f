/*
 * Stand-in for the analytics service's configuration; the app sets nothing in it.
 */
package unnamed;

public class AnalyticsConfig {
}
