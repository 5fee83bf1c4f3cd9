/*
 * Display surface that hands out its Swing container and appends colored lines.
 */
package app.log2;

import java.awt.Color;
import java.awt.Container;

public interface LogView {
	Container getContainer();

	void appendLine(Color color, String msg);
}
