/*
 * Exercises the jdk11 utilities: string splitting, replacing and width conversion, key=value
 * resource files read and written back, the listener timer, and the container and enumeration
 * helpers.
 */
package jp.gr.java_conf.ccs2.jdk11.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

  @Rule public TemporaryFolder dir = new TemporaryFolder();

  /**
   * Wraps each element in brackets so empty strings remain visible; for example {"a", ""} gives
   * "[a][]".
   */
  static String join(String[] a) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < a.length; i++) sb.append('[').append(a[i]).append(']');
    return sb.toString();
  }

  @Test public void stringUtilSplitReplaceTransform() {
    // Without a separator, runs of spaces collapse and leading or trailing blanks produce no
    // element.
    assertEquals("[a][b]", join(StringUtil.split(" a  b ")));
    // With an explicit separator, empty fields are kept, including a trailing one.
    assertEquals("[a][][b][]", join(StringUtil.split("a,,b,", ",")));
    // A backslash before the separator escapes it, and the backslash itself is dropped from the
    // result.
    assertEquals("[a,b][c]", join(StringUtil.split("a\\,b,c", ",")));
    assertEquals("[]", join(StringUtil.split("", ",")));
    assertNull(StringUtil.split(null));
    assertEquals("axax", StringUtil.replace("abab", "b", "x"));
    // A null source yields an empty string rather than null.
    assertEquals("", StringUtil.replace(null, "b", "x"));
    assertEquals("123\u30c6\u30b9\u30c8 A-z!\\", StringUtil.transform("\uff11\uff12\uff13\u30c6\u30b9\u30c8\u3000\uff21\uff0d\uff5a\uff01\uff3c"));
    // datej must match the default-locale FULL date format of the epoch.
    assertEquals(java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(new java.util.Date(0)),
                 StringUtil.datej(new java.util.Date(0)));
  }

  @Test public void resourceFileReadsDumpsAndWritesBack() throws Exception {
    File f = dir.newFile("r.txt");
    // Comment, blank and "bad line" lines must be skipped, leaving only "key" and "a"; the later
    // "key=last" replaces "key=value".
    Files.write(f.toPath(), "# comment\nkey=value\n\nbad line\na=b=c\nkey=last\n".getBytes());
    ResourceFile rf = ResourceFile.getResourceFile(f.getPath());
    assertEquals(2, rf.size());
    assertEquals("last", rf.getString("key"));
    // Only the first '=' splits the line, so the value keeps the rest, "b=c".
    assertEquals("b=c", rf.getString("a"));
    assertTrue(rf.dumpAll().contains("a : b=c\n"));
    Hashtable h = new Hashtable();
    h.put("key", "last");
    h.put("a", "b=c");
    rf.write(h);
    ResourceFile again = ResourceFile.getResourceFile(f.getPath());
    // Writing the same pairs and reading the file again must produce a dump of the same length;
    // order in a Hashtable is not fixed, so only the length is compared.
    assertEquals(rf.dumpAll().length(), again.dumpAll().length());
    assertEquals("b=c", again.getString("a"));
    // A file that does not exist makes getResourceFile return null.
    assertNull(ResourceFile.getResourceFile(new File(dir.getRoot(), "none").getPath()));
  }

  /**
   * The timeout stops the test if the listener is never called three times.
   */
  @Test(timeout = 5000) public void timerCallsListenersUntilStopped() throws Exception {
    final Vector calls = new Vector();
    TimerListener l = new TimerListener() {
      public void goodMorning() {
        calls.addElement(Thread.currentThread());
      }
    };
    Timer t = new Timer(l, 20);
    t.startTimer();
    while (calls.size() < 3) Thread.sleep(10);
    // After stopping, the count is taken once pending calls have had 100 ms to finish, and must
    // not change during the next 100 ms.
    t.stopTimer();
    Thread.sleep(100);
    int stopped = calls.size();
    Thread.sleep(100);
    assertEquals(stopped, calls.size());
    // Callbacks run on a thread other than the test's own.
    assertNotSame(Thread.currentThread(), calls.elementAt(0));

    calls.removeAllElements();
    // With the third argument true, the listener fires exactly once in the 200 ms wait.
    new Timer(l, 20, true).startTimer();
    Thread.sleep(200);
    assertEquals(1, calls.size());
  }

  @Test public void containersAndEnumerations() {
    GenericContainer c = new SVector();
    c._addElement("a");
    c._addElement("b");
    c._removeElement("a");
    assertTrue(c._contains("b") && !c._contains("a") && c._size() == 1);
    assertEquals("b", c._elements().nextElement());
    c._removeAllElements();
    assertTrue(c._isEmpty());

    Object[] arr = {"x", "y", "z"};
    assertEquals(3, count(new SimpleEnumeration(arr)));
    // With 2 as the second argument, the enumeration yields 2 of the 3 elements.
    assertEquals(2, count(new SimpleEnumeration(arr, 2)));
    SimpleEnumeration one = new SimpleEnumeration("only");
    assertEquals("only", one.nextElement());
    assertFalse(one.hasMoreElements());
    // setHeadPosition rewinds the exhausted enumeration so its single element can be read again.
    one.setHeadPosition();
    assertEquals(1, count(one));
  }

  static int count(Enumeration e) {
    int n = 0;
    // Advances the enumeration to its end, so it is used up after this call.
    for (; e.hasMoreElements(); e.nextElement()) n++;
    return n;
  }

}
