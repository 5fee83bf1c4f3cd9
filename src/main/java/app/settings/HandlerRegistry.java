/*
 * Registry of DataHandler instances, looked up singly or as a list by return type and criteria,
 * with request codes resolved through resolveCode.
 */
package app.settings;

import java.util.List;

public interface HandlerRegistry {
    List<DataHandler<?, Criteria>> findHandlers(short returnType,
                                                Criteria req);

    @Deprecated
    short[] getCodes(short requestCode);

    short resolveCode(short requestCode);

    DataHandler<?, Criteria>[] getAllHandlers();

    DataHandler<?, Criteria> findHandler(short returnType,
                                         Criteria req);

    void register(DataHandler<?, Criteria> hFileExchange);
}
