// The Jira stand-in's EventPublisher: calls each registered @EventListener method whose parameter type
// takes the event, at once on the publishing thread.
package standin;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Events implements EventPublisher {
    private static final Logger log = LoggerFactory.getLogger(Events.class);
    private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

    /**
     * A null event reaches no listener here, since isInstance(null) is false, whereas Atlassian's
     * own publisher throws on a null event.
     */
    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (Exception e) {
                        log.error("Listener " + listener.getClass().getName() + " failed on " + event.getClass().getName(), e);
                    }
                }
            }
        }
    }

    public void register(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }
}
