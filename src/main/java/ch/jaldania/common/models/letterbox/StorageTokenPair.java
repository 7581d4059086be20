package ch.jaldania.common.models.letterbox;

/**
 * The pair of two tokens allowing the authentication against an external file storage service.
 *
 * @param writeToken The token which gives the right to write files in the folder owned by this user.
 * @param readToken  The token which gives the right to list files and download them from the folder owned by this user.
 */
public record StorageTokenPair(String writeToken, String readToken) {

    /**
     * Create the object.
     *
     * @deprecated For the default Jackson un-serializer only.
     */
    @Deprecated
    public StorageTokenPair() {
        this(null, null);
    }

    @Override
    public String toString() {
        // Only the first five characters of each token are printed. A token of five characters or
        // fewer appears whole, for example "abc...", and a missing token as 'null'.
        return "StorageTokenPair{" +
                "writeToken='" + abbreviate(writeToken) + "', " +
                "readToken='" + abbreviate(readToken) + "'}";
    }

    private static String abbreviate(String token) {
        return token == null ? "null" : token.substring(0, Math.min(token.length(), 5)) + "...";
    }
}
