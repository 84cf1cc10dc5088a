package hope.common.spring.security;

/**
 * The caller of a service, named by the subject of its token.
 */
public class Customer {

    protected final String name;

    public Customer(final String name) {
        this.name = name;
    }

    public String name() {
        return this.name;
    }
}
