/*
 * Consumes text messages from a JMS queue as a message-driven bean, using optional int properties
 * to decide whether to print the text and how long to hold the thread.
 */
package oracle.demo;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

/**
 * This MDB sample receives and processes the messages sent to
 * the demo queue.
 */

@MessageDriven(mappedName = "jms/demo-dq", activationConfig = {
    @ActivationConfigProperty(propertyName = "acknowledgeMode", propertyValue = "Auto-acknowledge"),
    @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue"),
    @ActivationConfigProperty(propertyName = "connectionFactoryJNDIName", propertyValue = "jms/demo-cf"),
    @ActivationConfigProperty(propertyName = "distributedDestinationconnection", propertyValue = "everyMember") })


public class DemoMessageBean 
    implements MessageListener {
    
       
    /**
     * Print the message text when debug is set, then wait for the given delay.
     */    
    public void onMessage(Message message) {
 	// Messages must be TextMessage instances, since this cast sits outside both try blocks.
 	TextMessage msg=(TextMessage)message;
	int delay=300;  
        int debug=0;

	// Defaults survive only for properties not read: if delay is read but debug is absent, the
	// read delay is kept and debug stays 0.
	try {
            delay=message.getIntProperty("delay");
            debug=message.getIntProperty("debug");
        } catch (Exception ex) {
        }

	try {
            if (debug>0) System.out.println("Processed message: " + msg.getText());
            // Delay is in milliseconds, 300 by default.
            Thread.currentThread().sleep(delay);
        } catch (JMSException ex) {
        } catch (InterruptedException ie) {
	    // Restores the interrupt flag that sleep cleared.
	    Thread.currentThread().interrupt();
        }
    }
}
