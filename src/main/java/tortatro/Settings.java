package tortatro;

/**
 * Settings kept with the saved user.
 */
public final class Settings {
    /**
     * The account option that a login saves.
     */
    public static byte savedIndex;
}
