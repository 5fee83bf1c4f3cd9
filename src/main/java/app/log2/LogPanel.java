/*
 * Swing view for the debug console: a top row of entity, level and button controls sits above a
 * keyword field and a scrolling, colored text pane. The level choices come from the owning sink's
 * getLevels at construction. Lines arrive through appendLine, which adds each one at the end of
 * the document in a given color. It keeps the caret on the newest line unless the user has locked
 * it.
 */
package app.log2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class LogPanel extends JPanel implements LogView, ItemListener {
	private JTextPane textPane;
	private JScrollPane scrollPane;

	private LogSink sink;

	private List<String> levels;

	private boolean disposed;

	/**
	 * While locked, appends leave the caret where it is.
	 */
	private boolean locked;
	/**
	 * Counts appendLine calls in progress; it is incremented on entry and decremented at the end
	 * of each call that is not skipped as disposed.
	 */
	private int writeDepth;

	private String keyword;

	public LogPanel(LogSink sink) {
		this.sink = sink;
		// Read before buildLayout because the level combo box is filled from this list; a sink
		// whose getLevels returns null would make that loop throw NullPointerException.
		this.levels = sink.getLevels();

		this.disposed = false;
		this.locked = false;
		this.writeDepth = 0;
		this.keyword = "";

		buildLayout();
	}

	private void buildLayout() {
		this.setLayout(new BorderLayout());

		JPanel panel = buildEntityFilter();
		this.add(panel, BorderLayout.NORTH);

		panel = new JPanel();
		JPanel keywordPanel = buildKeywordFilter();
		panel.setLayout(new BorderLayout());
		panel.add(keywordPanel, BorderLayout.NORTH);

		JPanel logPanel = buildTextArea();
		panel.add(logPanel, BorderLayout.CENTER);
		this.add(panel, BorderLayout.CENTER);
	}

	private JPanel buildTextArea() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		textPane = new JTextPane();
		textPane.setEditable(true);

		JPanel textPanel = new JPanel();
		textPanel.setLayout(new BorderLayout());
		textPanel.add(this.textPane);

		this.scrollPane = new JScrollPane(textPanel);
		panel.add(scrollPane);

		return panel;
	}

	private JPanel buildKeywordFilter() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEADING));

		JLabel label = new JLabel("Keyword Filter:");
		final JTextField keywordField = new JTextField(15);
		keywordField
				.setToolTipText("Enter the keyword here. Only lines that contain this keyword will show up in the text editor.(case sensitive!)");
		keywordField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// The keyword is taken only when Enter is released, not on every keystroke; an
				// empty field gives an empty keyword.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					keyword = keywordField.getText();
				}
			}
		});

		panel.add(label);
		panel.add(keywordField);
		return panel;
	}

	private JPanel buildEntityFilter() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEADING));

		JLabel label = new JLabel("Entity Filter:");
		final JTextField entityField = new JTextField(15);
		entityField
				.setToolTipText("Enter the entity name here. If you have more than one entities, use space to separate them. (case sensitive!)");
		entityField.addKeyListener(new KeyAdapter() {});

		JLabel levelsLabel = new JLabel("Levels:");

		JComboBox comb = new JComboBox();
		for (String level : levels) {
			comb.addItem(level);
		}
		comb.addItemListener(this);

		JButton lockButton = new JButton("Lock  ");
		lockButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Unlocking moves the caret to the document end, so the view jumps back to the
				// newest text.
				if (locked) {
					locked = false;
					// clear selection
					textPane.setCaretPosition(textPane.getDocument().getLength());
				} else {
					locked = true;
				}

			}
		});

		JButton cleanButton = new JButton("Clean");
		cleanButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});

		JButton bgColorButton = new JButton("Set Bg Color");
		bgColorButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// This compares by reference with the Color.BLACK constant: unless the background
				// is that exact instance it turns black, so the first press gives black and later
				// presses alternate white and black.
				if (LogPanel.this.textPane.getBackground() == Color.BLACK) {
					LogPanel.this.textPane.setBackground(Color.WHITE);
				} else {
					LogPanel.this.textPane.setBackground(Color.BLACK);
				}
			}
		});

		JButton exportButton = new JButton("Export");
		exportButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});

		panel.add(label);
		panel.add(entityField);
		panel.add(levelsLabel);
		panel.add(comb);
		panel.add(lockButton);
		panel.add(cleanButton);
		panel.add(bgColorButton);
		panel.add(exportButton);

		return panel;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
	}

	@Override
	public Container getContainer() {
		// Once disposed, this throws NullPointerException with a message; otherwise the panel
		// itself is the container.
		if (disposed) {
			throw new NullPointerException(
					"This Graphical Log UI has already been disposed!");
		}

		return this;
	}

	@Override
	public void appendLine(Color color, String msg) {
		// Appends after disposal are dropped without notice.
		if (this.disposed) {
			return;
		}

		writeDepth++;

		Document doc = this.textPane.getDocument();

		SimpleAttributeSet attrs = new SimpleAttributeSet();
		StyleConstants.setForeground(attrs, color);

		try {
			// Appends at the current end with the color as foreground; a BadLocationException is
			// ignored and that line is lost.
			doc.insertString(doc.getLength(), msg + "\n", attrs);
		} catch (BadLocationException e) {
		}

		// unless locked, move the caret to the start of the appended line
		if (!locked) {
			// The caret goes to the start of the new line: with 10 characters before and msg abc,
			// the length becomes 14 and the caret 14 minus 3 minus 1, which is 10.
			this.textPane.setCaretPosition(doc.getLength() - msg.length() - 1);
		}
		writeDepth--;
	}

}
