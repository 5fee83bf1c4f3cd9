/*
 * Builds its session from a data manager factory and routes request type codes to controllers.
 * createConnection prefers a data manager and properties that are already set, then falls back to
 * the arguments and then to a built-in default set. createDefaultListener creates the protocol
 * resolver, stores it in the inherited protocol field and wraps the session and resolver in
 * DefaultHandlerSet. There, most codes share one DataRequestController, codes 5, 6, 7, 8 and 18
 * each get their own BidAskController, and a group of news codes share one NewsController.
 */
package app.container;

import app.anim.ViewUpdateHandler;
import app.controller.BidAskController;
import app.controller.ControllerContainer;
import app.controller.DataRequestController;
import app.controller.NewsController;
import app.controller.ProtocolMapper;
import app.controller.ProtocolResolver;
import com.valletro.dataManager.DataManagerFactory;
import com.valletro.dataManager.MDFComponentFactory;
import com.valletro.dataManager.MDFSession;

import java.util.Properties;

public class DefaultAppContainer extends AppContainer {

    public DefaultAppContainer(boolean preloadDefaults) {
        super(preloadDefaults);
    }

    public ProtocolResolver createProtocol() {
        return new ProtocolMapper();
    }

    /**
     * Returns a new factory configured from props on each call; within these classes only
     * createConnection calls it.
     */
    public MDFComponentFactory createDataManager(Properties props) {
        DataManagerFactory dms = new DataManagerFactory();
        dms.configure(props);
        return dms;
    }

    /**
     * A non-null props argument is used as given when getProperties returns null. When both are
     * null, a default set supplies the host, port 2828, initialMode 1 and useShutdownHook true.
     */
    @Override
    public MDFSession createConnection(Properties props) {
        MDFComponentFactory des =
                (getDataManager() != null) ? getDataManager() : createDataManager(props);

        props = (getProperties() != null) ? getProperties() : props;

        if (props == null) {
            props = new Properties();
            props.setProperty("CCSHost", "ccs3.quotes.example");
            props.setProperty("CCSPort", "2828");
            props.setProperty("initialMode", String.valueOf(1));
            props.setProperty("useShutdownHook", String.valueOf(Boolean.TRUE));
        }
        return des.createSession(props);
    }

    /**
     * Sets protocol as a side effect, so protocol is available only once initialize has reached
     * this call.
     */
    @Override
    public ViewUpdateHandler createDefaultListener(MDFSession conn) {
        protocol = createProtocol();

        return new DefaultHandlerSet(conn, protocol);
    }

    /**
     * Registers each request code exactly once: the shared reqHandler serves 27 codes and the
     * shared newsHandler serves 11.
     */
    protected static class DefaultHandlerSet extends ControllerContainer {

        protected DefaultHandlerSet(MDFSession conn, ProtocolResolver protocol) {
            DataRequestController reqHandler =
                    new DataRequestController(conn, protocol);

            super.registerController(0, reqHandler);
            super.registerController(16, reqHandler);
            super.registerController(17, reqHandler);
            super.registerController(24, reqHandler);
            super.registerController(31, reqHandler);
            super.registerController(32, reqHandler);
            super.registerController(1, reqHandler);
            super.registerController(3, reqHandler);
            super.registerController(12, reqHandler);
            super.registerController(10, reqHandler);
            super.registerController(11, reqHandler);
            super.registerController(22, reqHandler);
            super.registerController(9, reqHandler);
            super.registerController(13, reqHandler);
            super.registerController(14, reqHandler);
            super.registerController(15, reqHandler);
            super.registerController(20, reqHandler);
            super.registerController(26, reqHandler);
            super.registerController(27, reqHandler);
            super.registerController(28, reqHandler);
            super.registerController(42, reqHandler);

            // These codes go through createHandler, so each gets its own BidAskController instead
            // of the shared request controller; for example, codes 5 and 6 receive two distinct
            // instances.
            int[] bidAskId = new int[] {5, 6, 7, 8, 18};

            for (int i = 0; i < bidAskId.length; i++) {
                int rType = bidAskId[i];
                DataRequestController dc = createHandler(rType, conn, protocol);
                super.registerController(rType, dc);
            }
            super.registerController(43, reqHandler);

            // A single NewsController instance serves every news code below, whereas createHandler
            // would build a new one for each code.
            NewsController newsHandler = new NewsController(conn, protocol);

            super.registerController(4, newsHandler);
            super.registerController(21, newsHandler);
            super.registerController(39, newsHandler);
            super.registerController(19, newsHandler);
            super.registerController(25, newsHandler);
            super.registerController(23, newsHandler);
            super.registerController(29, newsHandler);
            super.registerController(33, newsHandler);
            super.registerController(35, newsHandler);
            super.registerController(40, newsHandler);
            super.registerController(41, newsHandler);
            // Code 36 goes to the shared request controller even though it sits among the news
            // registrations.
            super.registerController(36, reqHandler);

            super.registerController(45, reqHandler);
            super.registerController(48, reqHandler);
            super.registerController(47, reqHandler);
            super.registerController(49, reqHandler);
        }

        /**
         * Returns a new BidAskController for 5, 6, 7, 8 and 18, a new NewsController for 4, 39, 19
         * and 25, and null for any other code. The constructor calls it only with the bid and ask
         * codes.
         */
        public DataRequestController createHandler(int rType, MDFSession conn, ProtocolResolver protocol) {
            switch (rType) {
                case 5:
                case 6:
                case 7:
                case 8:
                case 18:
                    return new BidAskController(conn, protocol);
                case 4:
                case 39:
                case 19:
                case 25:
                    return new NewsController(conn, protocol);
            }

            return null;
        }
    }
}
