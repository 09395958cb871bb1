package iaik.security.random;

import java.security.SecureRandom;

/**
 * Stand-in for the IAIK seed generators (commercial, not available): a seed generator that mixes
 * the seed it is given into the JDK's SecureRandom.
 */
public class MetaSeedGenerator extends SeedGenerator {

  static final SecureRandom random = new SecureRandom();

  public static void setSeed(byte[] seed) {
    random.setSeed(seed);
  }
}
