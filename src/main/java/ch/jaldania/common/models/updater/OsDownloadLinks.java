package ch.jaldania.common.models.updater;

/**
 * Download link for each platform.
 *
 * @param linux      The URL for the Linux download.
 * @param mac        The URL for the macOS download.
 * @param macAarch64 The URL for the macOS Apple silicon download.
 * @param windows    The URL for the Windows download.
 */
public record OsDownloadLinks(
        String linux,
        String mac,
        String macAarch64,
        String windows
) {

    /**
     * Create the object.
     *
     * @deprecated For the default Jackson un-serializer only.
     */
    @Deprecated
    public OsDownloadLinks() {
        // Empty strings rather than null, so a default-constructed instance returns no null links
        // from its accessors or in toString.
        this("", "", "", "");
    }

    @Override
    public String toString() {
        // Prints the full URLs.
        return "OsDownloadLinks{" +
                "linux='" + linux + '\'' +
                ", mac='" + mac + '\'' +
                ", macAarch64='" + macAarch64 + '\'' +
                ", windows='" + windows + '\'' +
                '}';
    }
}
