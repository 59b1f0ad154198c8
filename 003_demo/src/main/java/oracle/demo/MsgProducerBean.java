/*
 * Sends timestamped text messages to a JMS queue from a stateless EJB. setupJMS runs after
 * construction and stores one connection, a non-transacted auto-acknowledge session, a producer
 * and one reusable TextMessage in fields. sendMsg fills that message and sends it. closeJMS closes
 * the connection before the bean is destroyed.
 */
package oracle.demo;

import java.util.Calendar;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

@Stateless
public class MsgProducerBean {

 @Resource(lookup="jms/local-cf")
ConnectionFactory conF;
@Resource(lookup="jms/local-dq")
Queue queue1;

Connection con;
Session session;
MessageProducer producer;
TextMessage msg;


@PostConstruct
public void setupJMS () {
  try {
    this.con=conF.createConnection();
    // AUTO_ACKNOWLEDGE is a static constant, so reading it through the not-yet-assigned field does
    // not dereference it.
    this.session=this.con.createSession(false,session.AUTO_ACKNOWLEDGE);
    this.producer=this.session.createProducer(queue1);
    this.msg=this.session.createTextMessage();
  } catch (JMSException ex) { System.out.println("Exception in setupJMS "+ex);}
}

public void sendMsg (String txt) {
   // Defaults to delay 350 and debug 0, which prints nothing and skips the reopen steps.
   sendMsg (txt,350,0);
}

public void sendMsg (String txt, int delay, int debug) {
if (debug>0) System.out.println("DEBUG: timer event received");
try {
  // debug level above 1: reopen the JMS resources before sending, and close and reopen them
  // afterwards so that later sends have an open connection
  if (debug>1) { 
    this.con.close();
    setupJMS();
    System.out.println("JMS Setup done");
  }
  // The same message object is reused, so each send overwrites the previous text and properties.
  this.msg.setText(txt+" -> "+Calendar.getInstance().getTime());
  this.msg.setIntProperty("delay",delay);
  this.msg.setIntProperty("debug",debug);
  this.producer.send(this.msg);
  if (debug>1) { this.con.close(); setupJMS(); }
} catch (JMSException ex) { System.out.println("Error sending message to queue"); }
}

@PreDestroy
public void closeJMS() {
   try {
    // In JMS, closing the connection also closes its session and producer; a close failure is
    // ignored.
    this.con.close();
  } catch (JMSException ex) {  }
  System.out.println("JMS resources are closed");
}


}
