/*
 * Wires MsgProducerBean by hand to an in-VM, non-persistent ActiveMQ broker and queue, then reads
 * back what sendMsg puts on the queue. setupJMS must run before the first send, and closeJMS runs
 * at the end. The one-argument sendMsg is expected to send delay 350 and debug 0, explicit values
 * to pass through unchanged, and each text to begin with the sent text followed by " -> ".
 */
package oracle.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.Test;

public class MsgProducerBeanTest {

  @Test
  public void sendMsgPutsTheTextWithDelayAndDebugOnTheQueue() throws Exception {
    ActiveMQConnectionFactory connectionFactory =
            new ActiveMQConnectionFactory("vm://test?broker.persistent=false&broker.useJmx=false");
    ActiveMQQueue queue = new ActiveMQQueue("demo-dq");
    Connection connection = connectionFactory.createConnection();
    // The connection must be started before the consumer can receive anything.
    connection.start();
    MessageConsumer consumer = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(queue);

    MsgProducerBean bean = new MsgProducerBean();
    bean.conF = connectionFactory;
    bean.queue1 = queue;
    bean.setupJMS();
    bean.sendMsg("hello");
    assertMessage(consumer, "hello -> ", 350, 0);
    // debug 2 sends on a reopened connection; a later send with debug 0 still goes out.
    bean.sendMsg("again", 10, 2);
    assertMessage(consumer, "again -> ", 10, 2);
    bean.sendMsg("after");
    assertMessage(consumer, "after -> ", 350, 0);
    bean.closeJMS();
    connection.close();
  }

  private static void assertMessage(MessageConsumer consumer, String prefix, int delay, int debug) throws Exception {
    // receive waits up to 10 s and gives null on timeout, which makes the getText call fail.
    TextMessage message = (TextMessage)consumer.receive(10000);
    assertTrue(message.getText(), message.getText().startsWith(prefix));
    assertEquals(delay, message.getIntProperty("delay"));
    assertEquals(debug, message.getIntProperty("debug"));
  }
}
