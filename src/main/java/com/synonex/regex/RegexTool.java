/*
 * Performs literal, case-insensitive substitution and splitting using the Jakarta ORO Perl5
 * classes; quotemeta escapes the pattern so regex metacharacters match themselves. main is a
 * console driver that picks one operation from its first argument.
 */
package com.synonex.regex;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.StringSubstitution;
import org.apache.oro.text.regex.Util;

import java.util.Vector;

/**
 * Literal, case-insensitive substitution and splitting.
 *
 * Command line arguments:
 * args[0] "sub|split"
 * args[1] input
 * args[2] pattern
 * args[3] replacement
 */
public class RegexTool {

  /**
   * Passed as count so that Util.substitute replaces every match.
   */
  public static final int REPLACE_ALL = -1;

  /**
   * Compiles the pattern anew on each call; StringSubstitution inserts replace literally, without
   * group interpolation. Example: ("Foo foo", "FOO", "x", REPLACE_ALL) gives "x x".
   */
  public String substitute(String input, String pattern, String replace, int count) throws Exception {
    try {
      if (null == input || null == pattern) {
        throw new Exception("Invalid input to substitute; input or pattern null");
      }
      StringSubstitution substitution = new StringSubstitution(replace);

      Perl5Matcher matcher = new Perl5Matcher();
      Perl5Compiler compiler = new Perl5Compiler();

      Pattern compiledPat = compiler.compile(Perl5Compiler.quotemeta(pattern), Perl5Compiler.CASE_INSENSITIVE_MASK);
      return Util.substitute(matcher, compiledPat, substitution, input, count);
    }
    catch (Exception e) {
      throw e;
    }
  }

  /**
   * A limit of 0 splits at every match, returning a Vector of Strings; e.g. ("aXbxc", "x") gives
   * [a, b, c].
   */
  public Vector split(String input, String pattern) throws Exception {
    if (null == input || null == pattern) {
      throw new Exception("Invalid input to substitute; input or pattern null");
    }
    Perl5Matcher matcher = new Perl5Matcher();
    Perl5Compiler compiler = new Perl5Compiler();
    Pattern compiledPat = compiler.compile(Perl5Compiler.quotemeta(pattern), Perl5Compiler.CASE_INSENSITIVE_MASK);
    return Util.split(matcher, compiledPat, input, 0);
  }

  public static void main(String[] args) {
    try {
      System.out.println("---------------");
      RegexTool tool = new RegexTool();
      // Too few arguments raise ArrayIndexOutOfBoundsException, which the catch below reports on
      // stderr.
      if (null == args[0]) args[0] = "";
      if (args[0].equals("sub")) {
        System.out.println(tool.substitute(args[1], args[2], args[3], REPLACE_ALL));
      } else if (args[0].equals("split")) {
        System.out.println(tool.split(args[1], args[2]));
      } else {
        System.out.println("usage: sub|split input pattern replacement");
      }
    } catch (Exception e) {
      System.err.println(e.getMessage());
    }
  }
}
