package iaik.security.ssl;

/**
 * Stand-in for the IAIK iSaSiLk SDK (commercial, not available): the client side's context.
 */
public class SSLClientContext extends SSLContext {
}
