package standin;

/**
 * Part of the gateway stand-in server: the handlers of some networks.
 */
class NetworksC {

  static void register() {
  }
}
