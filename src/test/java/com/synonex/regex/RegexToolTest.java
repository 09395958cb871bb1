package com.synonex.regex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class RegexToolTest {

  @Test
  void substituteAndSplit() throws Exception {
    RegexTool tool = new RegexTool();
    assertEquals("X X axb", tool.substitute("a.b A.B axb", "a.b", "X", RegexTool.REPLACE_ALL));
    assertEquals(Arrays.asList("k=1", "k=2", "k=3"), tool.split("k=1<BR>k=2<br>k=3", "<br>"));
  }
}
