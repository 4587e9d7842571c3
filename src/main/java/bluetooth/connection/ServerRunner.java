/*
 * Runs a client-accept loop on the IO executor, calling accept until it returns false or throws
 * IOException, then logs why the loop ended.
 */
package bluetooth.connection;

import app.broadcast.ExecutorUtil;
import app.log.DsLogger;

import java.io.IOException;

public class ServerRunner{

    public static void serve(ClientAcceptor acceptor) {
        ExecutorUtil.executeOnIO(() -> {
            String exitMessage;
            try{
                while (acceptor.accept()){}
                exitMessage = "acceptClient fail";
            } catch(IOException e){
                exitMessage = e.getMessage();
            }
            DsLogger.warn("NetworkUtil", "runServer", "exitMessage : "+ exitMessage);
        });
    }

    public interface ClientAcceptor {
        boolean accept() throws IOException;
    }
}
