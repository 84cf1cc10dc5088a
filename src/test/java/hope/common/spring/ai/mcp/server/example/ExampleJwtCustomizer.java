/*
 * Checks and issues HS256 tokens for the example. decode recomputes the HMAC-SHA256 of
 * header.payload with the configured secret, compares it with the token's third part and only then
 * reads the subject claim into a Customer. sign builds the same three-part form, so its tokens
 * pass decode under the same secret. hmac and encode serve both paths, which keeps the unpadded
 * base64url format identical on each side.
 */
package hope.common.spring.ai.mcp.server.example;

import hope.common.spring.security.Customer;
import hope.common.spring.security.JwtCustomizer;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import tools.jackson.databind.json.JsonMapper;

/**
 * Accepts HS256 tokens signed with example.jwt-secret; the customer is the token's subject.
 */
@Component
public class ExampleJwtCustomizer implements JwtCustomizer {

    static final String HEADER = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";

    protected final String secret;

    public ExampleJwtCustomizer(@Value("${example.jwt-secret}") String secret) {
        this.secret = secret;
    }

    @Override
    public Customer decode(String jwt, Object request) {
        // A trailing empty part is dropped by split, so "h.p." yields two parts and is rejected
        // like any count other than three.
        String[] parts = jwt.split("\\.");
        // A token that isn't signed with our secret names nobody: the session is refused.
        if (parts.length != 3 || !MessageDigest.isEqual(
                hmac(parts[0] + "." + parts[1], this.secret).getBytes(StandardCharsets.US_ASCII),
                parts[2].getBytes(StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("Invalid JWT signature");
        }
        // Only reached once the signature matched; the URL decoder accepts the unpadded payload
        // that sign produces.
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        return new Customer(JsonMapper.shared().readTree(payload).path("sub").asString());
    }

    /**
     * Makes a token for the subject, as a client of the example would get one.
     */
    public static String sign(String subject, String secret) {
        String body = encode(HEADER.getBytes(StandardCharsets.UTF_8)) + "."
                + encode(("{\"sub\":\"" + subject + "\"}").getBytes(StandardCharsets.UTF_8));
        return body + "." + hmac(body, secret);
    }

    static String hmac(String data, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // Signs the ASCII bytes of the header.payload text and returns the result
            // base64url-encoded without padding, the form the token's third part is compared
            // against.
            return encode(mac.doFinal(data.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
