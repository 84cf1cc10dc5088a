package hope.common.spring.security;

/**
 * Turns a JWT into the Customer it names. Apps hand in their own bean to switch JWT auth on.
 */
public interface JwtCustomizer {

    /**
     * Trusts no token: every decode answers the anonymous customer.
     */
    JwtCustomizer DEFAULT = new JwtCustomizer() {
        @Override
        public Customer decode(final String jwt, final Object request) {
            return this.anonymousCustomer();
        }
    };

    /**
     * The request is the raw servlet or reactive request the token came with.
     */
    Customer decode(final String jwt, final Object request);

    default Customer anonymousCustomer() {
        return new Customer("anonymous");
    }
}
