package weblogic.management.remote.t3;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

/**
 * Stand-in for the application server's JMX client for the t3 protocol (served by no registry):
 * hands service:jmx:t3://HOST:PORT/jndi/NAME to the JDK's RMI connector as
 * service:jmx:rmi:///jndi/rmi://HOST:PORT/NAME.
 */
public class ClientProvider implements JMXConnectorProvider {

  @Override
  public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) throws IOException {
    String name = url.getURLPath().replaceFirst("^/jndi/", "");
    return JMXConnectorFactory.newJMXConnector(new JMXServiceURL(
            "service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":" + url.getPort() + "/" + name), environment);
  }
}
