/*
 * Contract for a handler that decodes data for its request codes from a ByteBuffer into a cache
 * engine, for a connection of type S and criteria of type R. A handler reports which codes it
 * supports, their sizes and lengths, and maps request codes. It then handles a full load, an
 * incremental update, a deletion, an index range or a stream. Every handle method except
 * handleStream returns a byte result.
 */
package app.settings;

import com.valletro.dataManager.BufferPool;
import com.valletro.dataManager.IMDFCacheEngine;

import java.nio.ByteBuffer;

public interface DataHandler<S, R extends Criteria> {

    public boolean isSupported(short type);

    public int getResultSize(short result);

    /**
     * handleFull, handleRange and handleStream also take an output buffer. handleStream differs
     * from the rest by taking plain Criteria and a BufferPool instead of R.
     */
    byte handleFull(S conn,
                    IMDFCacheEngine imdfce,
                    short rType,
                    ByteBuffer bb,
                    ByteBuffer out,
                    R criteria);

    public boolean isOptional(short result);

    void reset();

    public short mapCode(short requestCode);

    public int getSizeFor(short result, R criteria);

    public byte handleIncremental(S conn,
                                  IMDFCacheEngine imdfce,
                                  short rType,
                                  ByteBuffer bb,
                                  R criteria);

    short[] getCodes();

    void handleStream(S conn,
                      IMDFCacheEngine imdfce,
                      short rType,
                      ByteBuffer bb,
                      ByteBuffer out,
                      Criteria matching,
                      BufferPool pool);

    byte handleDelete(S conn,
                      IMDFCacheEngine imdfce,
                      short rType,
                      ByteBuffer bb,
                      R criteria);

    public byte handleRange(S conn,
                            IMDFCacheEngine imdfce,
                            short rType,
                            ByteBuffer bb,
                            ByteBuffer out,
                            R criteria,
                            long fromIndex,
                            long toIndex);

    public int getLength(short returnType,
                         Criteria req);
}
