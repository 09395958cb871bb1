package iaik.security.random;

/**
 * Stand-in for the IAIK seed generators (commercial, not available): records which generator
 * class is the default.
 */
public class SeedGenerator {

  static Class defaultGenerator;

  public static void setDefault(Class generator) {
    defaultGenerator = generator;
  }
}
