/*
 * A chart info whose datum access all comes from UnsupportedDatumAccessor.
 */
package app.chart3;

import com.valletro.struc.UnsupportedDatumAccessor;

class EmptyChartInfo extends UnsupportedDatumAccessor {
}
