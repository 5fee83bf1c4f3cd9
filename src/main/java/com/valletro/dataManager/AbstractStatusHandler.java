/*
 * Formats a short status code for handlers built on ClientRequestHandler, as the number followed
 * by a bracketed list of tags. Each tag is chosen by a BitFlags test on the status.
 */
package com.valletro.dataManager;

abstract class AbstractStatusHandler extends ClientRequestHandler {

    public AbstractStatusHandler(String label) {
        super(label);
    }

    /**
     * Tags are appended in a fixed order: P, or else C, then NA, then EOS prefixed by {B} when
     * target is 21 and {F} otherwise, and finally ERR. When no test matches, the result ends in an
     * empty [].
     */
    static final String describeStatus(int target, short status) {
        StringBuilder builder = new StringBuilder();
        builder.append(status);
        builder.append(' ');
        builder.append('[');

        if (com.valletro.util.BitFlags.isSet(status, 1)) {
            builder.append('P');
        } else if (com.valletro.util.BitFlags.isSet(status, 2)) {
            builder.append('C');
        }

        if (com.valletro.util.BitFlags.isSet(status, 8)) {
            builder.append(",NA");
        }

        if (com.valletro.util.BitFlags.isSet(status, 4)) {
            builder.append(',');

            if (target == 21) {
                builder.append("{B}");
            } else {
                builder.append("{F}");
            }

            builder.append("EOS");
        }

        if (com.valletro.util.BitFlags.isSet(status, 8)) {
            builder.append(",ERR");
        }

        builder.append(']');
        return builder.toString();
    }
}
