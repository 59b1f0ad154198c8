/*
 * Tests DemoMessageBean.onMessage with in-memory ActiveMQ text messages, capturing System.out to
 * see what it prints. A debug property of 1 prints the text and 0 prints nothing. A message
 * without the delay and debug properties takes at least 300 ms and prints nothing.
 */
package oracle.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.Test;

public class DemoMessageBeanTest {

  /** Hands the message to onMessage and returns what it printed. */
  private static String onMessage(ActiveMQTextMessage message) {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      new DemoMessageBean().onMessage(message);
    } finally {
      // Restoring System.out in finally keeps a throwing onMessage from leaving later output
      // captured.
      System.setOut(out);
    }
    return printed.toString();
  }

  private static ActiveMQTextMessage message(Integer delay, Integer debug) throws Exception {
    ActiveMQTextMessage message = new ActiveMQTextMessage();
    message.setText("hello");
    if(delay != null) {
      // Both properties are set together, and a null debug with a non-null delay would throw on
      // unboxing to int.
      message.setIntProperty("delay", delay);
      message.setIntProperty("debug", debug);
    }
    return message;
  }

  @Test
  public void printsTheTextOnlyWhenDebugIsSet() throws Exception {
    assertEquals("Processed message: hello" + System.lineSeparator(), onMessage(message(0, 1)));
    assertEquals("", onMessage(message(0, 0)));
  }

  @Test
  public void missingPropertiesKeepTheDefaults() throws Exception {
    long start = System.nanoTime();
    assertEquals("", onMessage(message(null, null)));
    assertTrue(System.nanoTime() - start >= 300_000_000L);
  }
}
