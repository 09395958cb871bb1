package standin;

import com.synonex.ecomm.AuthnetFM;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * Stand-in for FileMaker Pro, the host that loads the plug-in: a command line that creates
 * AuthnetFM and, for each input line naming an external function and its text, e.g.
 * "CCAU-NewTransaction AUTHNET", calls the matching jc&lt;Name&gt;(String) and prints what it
 * returns. At the end of the input it unloads the plug-in.
 */
public class FileMaker {

  public static void main(String[] args) throws Exception {
    AuthnetFM plugin = new AuthnetFM();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null) {
      if (line.trim().isEmpty() || line.startsWith("#"))
        continue;
      System.out.println(call(plugin, line.trim()));
    }
    plugin.unload();
  }

  /** Calls the function a line names, as External("CCAU-Name"; text) does **/
  public static String call(AuthnetFM plugin, String line) throws Exception {
    int space = line.indexOf(' ');
    String function = space < 0 ? line : line.substring(0, space);
    String text = space < 0 ? "" : line.substring(space + 1);
    if (!function.startsWith(plugin.JCPREFIX))
      return "ERR: unknown function " + function;
    Method m = AuthnetFM.class.getMethod("jc" + function.substring(plugin.JCPREFIX.length()), String.class);
    return (String) m.invoke(plugin, text);
  }
}
