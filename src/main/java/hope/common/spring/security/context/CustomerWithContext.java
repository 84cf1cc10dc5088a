package hope.common.spring.security.context;

import hope.common.spring.security.Customer;

/**
 * The caller together with where the call came from.
 */
public class CustomerWithContext {

    protected final Customer customer;
    protected       String   source;

    public CustomerWithContext(final Customer customer) {
        this.customer = customer;
    }

    public Customer customer() {
        return this.customer;
    }

    public String source() {
        return this.source;
    }

    public CustomerWithContext source(final String source) {
        this.source = source;
        return this;
    }
}
