package unnamed;

/**
 * What the battery-optimisation guide shows: the app's icon and name; enabled turns it on.
 */
public class PermissionGuideConfig {
    public int iconRes;
    public String appName;
    public boolean enabled;
}
