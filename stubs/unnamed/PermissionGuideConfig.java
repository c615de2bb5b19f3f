/*
 * Stand-in for the permission-guide library's configuration, which the app fills in and hands to
 * PermissionGuide.init.
 */
package unnamed;

public class PermissionGuideConfig {
    public int iconRes;
    public String appName;
    public boolean enabled;
}
