/*
 * Static, so the scroll position carries over from one form to the next.
 */
package tortatro;

/**
 * The register notice's scroll counter, advanced by every paint and wrapped at 256.
 */
public final class ScrollState {
    public static int offset;
}
