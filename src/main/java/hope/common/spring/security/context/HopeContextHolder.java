package hope.common.spring.security.context;

/**
 * Keeps the current caller on the current thread.
 */
public class HopeContextHolder {

    static final ThreadLocal<CustomerWithContext> CONTEXT = new ThreadLocal<>();

    public static void setContext(final CustomerWithContext context) {
        CONTEXT.set(context);
    }

    public static CustomerWithContext getContext() {
        return CONTEXT.get();
    }
}
