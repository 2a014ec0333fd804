/*
 * A modal dialog offers the run configurations for a single choice, plus a "Start session live"
 * check box. The caller creates it through A, shows it, and after it closes reads K, H and B. OK
 * is enabled only while an item is selected, and it is the one path that clears the canceled flag,
 * so closing the window or pressing Cancel leaves K true.
 */
package com.zendeno.integrations.A;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * The modal dialog in which the user chooses the run configuration to profile.
 */
public class C extends JDialog {

	private final JList<Object> list;

	private final JCheckBox sessionLive = new JCheckBox("Start session live");

	private boolean canceled = true;

	public static C A(Window parent, List configurations) {
		return new C(parent, configurations);
	}

	private C(Window parent, List configurations) {
		// APPLICATION_MODAL makes setVisible(true) block its caller until the dialog is disposed,
		// so K, H and B are read after the choice.
		super(parent, "ZendeNo", ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// The list holds the configuration objects themselves, displayed through their toString; H
		// hands back the selected object unchanged, or null if none.
		list = new JList<Object>(configurations.toArray());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JButton ok = new JButton("OK");
		ok.setEnabled(false);
		list.addListSelectionListener(e -> ok.setEnabled(list.getSelectedIndex() >= 0));
		ok.addActionListener(e -> {
			canceled = false;
			dispose();
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());

		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		JPanel south = new JPanel(new BorderLayout());
		south.add(sessionLive, BorderLayout.NORTH);
		south.add(buttons, BorderLayout.SOUTH);

		add(new JLabel("Choose the run configuration to profile:"), BorderLayout.NORTH);
		add(new JScrollPane(list), BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
		// Enter triggers OK, which does nothing while no item is selected because the button is
		// disabled.
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * True when the dialog was canceled or closed.
	 */
	public boolean K() {
		return canceled;
	}

	/**
	 * The chosen run configuration.
	 */
	public Object H() {
		return list.getSelectedValue();
	}

	/**
	 * The state of the "start session live" check box.
	 */
	public boolean B() {
		return sessionLive.isSelected();
	}
}
