package hope.common.spring.security;

public class Helper {

    static final String BEARER = "Bearer";

    /**
     * Trims the raw value and drops a leading "Bearer " in any case; the prefix alone gives "".
     */
    public static String jwtNormalized(final String jwt) {
        String token = jwt.strip();
        if (token.regionMatches(true, 0, BEARER, 0, BEARER.length())
                && (token.length() == BEARER.length() || Character.isWhitespace(token.charAt(BEARER.length())))) {
            token = token.substring(BEARER.length()).strip();
        }
        return token;
    }
}
