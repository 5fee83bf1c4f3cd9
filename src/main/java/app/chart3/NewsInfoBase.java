/*
 * Package-private empty subclass of UnsupportedDatumAccessor, adding no behaviour of its own.
 */
package app.chart3;

import com.valletro.struc.UnsupportedDatumAccessor;

 class NewsInfoBase extends UnsupportedDatumAccessor {
}
