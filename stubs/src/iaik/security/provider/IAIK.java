package iaik.security.provider;

import java.security.Provider;

/**
 * Stand-in for the IAIK JCE provider (commercial, not available): a provider with no algorithms
 * of its own; the JDK's providers do the work.
 */
public class IAIK extends Provider {

  public IAIK() {
    super("IAIK", "1.0", "Stand-in for the IAIK provider");
  }
}
