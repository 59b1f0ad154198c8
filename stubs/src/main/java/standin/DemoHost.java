package standin;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.MessageDriven;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;

import oracle.demo.DemoMessageBean;
import oracle.demo.MsgProducerBean;

/**
 * Plain stand-in for the application server's EJB container and JMS server, which are not
 * rebuilt: an embedded ActiveMQ broker holds the demo queue; the beans are created, given their
 * resources and called the way a container reads their annotations. Each argument is sent
 * through MsgProducerBean.sendMsg, with the system properties delay and debug when either is
 * given, else with sendMsg(text); DemoMessageBean receives them from the queue.
 */
public class DemoHost {

  public static void main(String[] args) throws Exception {
    BrokerService broker = new BrokerService();
    broker.setBrokerName("demo");
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.start();
    ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory("vm://demo?create=false");
    ActiveMQQueue queue = new ActiveMQQueue("demo-dq");
    Map<String, Object> resources = Map.of("jms/local-cf", connectionFactory, "jms/local-dq", queue,
            "jms/demo-dq", queue);

    DemoMessageBean messageBean = new DemoMessageBean();
    String mappedName = DemoMessageBean.class.getAnnotation(MessageDriven.class).mappedName();
    Connection connection = connectionFactory.createConnection();
    Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    MessageConsumer consumer = session.createConsumer((ActiveMQQueue)resources.get(mappedName));
    CountDownLatch handled = new CountDownLatch(args.length);
    consumer.setMessageListener(message -> {
      messageBean.onMessage(message);
      handled.countDown();
    });
    connection.start();

    MsgProducerBean producer = new MsgProducerBean();
    for(Field field : MsgProducerBean.class.getDeclaredFields()) {
      Resource resource = field.getAnnotation(Resource.class);
      if(resource != null) {
        field.setAccessible(true);
        field.set(producer, resources.get(resource.lookup()));
      }
    }
    invoke(producer, PostConstruct.class);
    Integer delay = Integer.getInteger("delay");
    Integer debug = Integer.getInteger("debug");
    for(String text : args) {
      if(delay == null && debug == null) {
        producer.sendMsg(text);
      } else {
        producer.sendMsg(text, delay == null ? 350 : delay, debug == null ? 0 : debug);
      }
    }
    if(!handled.await(60, TimeUnit.SECONDS)) {
      System.out.println("Not every message was handled within 60 s");
    }
    invoke(producer, PreDestroy.class);
    connection.close();
    broker.stop();
  }

  private static void invoke(Object bean, Class<? extends Annotation> annotation) throws Exception {
    for(Method method : bean.getClass().getDeclaredMethods()) {
      if(method.isAnnotationPresent(annotation)) {
        method.invoke(bean);
      }
    }
  }
}
