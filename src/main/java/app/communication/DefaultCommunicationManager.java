/*
 * Concrete manager that keeps all base behavior and exposes one shared instance, created through a
 * holder class when INSTANCE is first accessed.
 */
package app.communication;

public class DefaultCommunicationManager extends CommunicationManager {
    public DefaultCommunicationManager() {
        super();
    }

    public static final class InstanceHolder {
        public static final DefaultCommunicationManager INSTANCE = new DefaultCommunicationManager();

        public static DefaultCommunicationManager get(){
            return InstanceHolder.INSTANCE;
        }
    }

    public static DefaultCommunicationManager getInstance(){
        return InstanceHolder.get();
    }

}
