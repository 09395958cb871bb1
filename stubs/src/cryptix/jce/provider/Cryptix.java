package cryptix.jce.provider;

import java.security.Provider;

/**
 * Stand-in for the Cryptix JCE provider, which can't be had here: a provider with no algorithms
 * of its own; the JDK's providers do the work.
 */
public class Cryptix extends Provider {

  public Cryptix() {
    super("Cryptix", "3.2", "Stand-in for the Cryptix JCE provider");
  }
}
