package com.dorrinix.form;

import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

/**
 * Lets the user reorder the items by hand or by name. order[i] holds the original index of the
 * item shown in row i. cancelled tells the caller which button closed the window.
 */
public final class ListArrangePanel extends JPanel
{
	public boolean cancelled = false;

	/**
	 * Item names shown in the list
	 */
	private String [] items;

	/**
	 * Original index of each displayed item
	 */
	private Integer [] order;

	/**
	 * Creates new form ListArrangePanel
	 */
	public ListArrangePanel() {
		initComponents();
		DefaultListModel model = new DefaultListModel();
		// Replaces the placeholder model; setItems, sortItems and MoveTask all cast the model to
		// DefaultListModel.
		itemList.setModel( model );
		// One task serves both buttons, and its monitor is what a mouse release notifies.
		moveTask = new MoveTask();
	}

	/**
	 * Sets the message shown above the list
	 *
	 * @param msg
	 */
	public final void setMessage(String msg) {
		messageLabel.setText(msg);
	}

	/**
	 * Fills the list with the given items
	 * 
	 * @param items
	 * @param order
	 */
	public final void setItems(String [] items, Integer [] order)
	{
		// Both arrays are kept by reference, so moves and sorts rewrite the caller's order array
		// in place.
		this.items = items;
		this.order = order;
		int nCount;
		
		DefaultListModel model = (DefaultListModel) itemList.getModel();
		// The list is cleared before the checks, so rejected input leaves it empty.
		model.clear();
		
		if (items == null || order == null) {
			return;
		}

		if (items.length != order.length) {
			return;
		}

		// A single item has nothing to arrange and is not shown either.
		if (items.length <= 1) {
			return;
		}
		
		for (nCount = 0; nCount < items.length; nCount++)
		{
			model.add(nCount, items[nCount]);
		}// for (nCount = 0; nCount < items.length; nCount++)
	}// setItems(String [] items, Integer [] order)

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked") 
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {
		scrollPane = new JScrollPane();
		itemList = new JList();
		messageLabel = new JLabel();
		upButton = new JButton();
		downButton = new JButton();
		okButton = new JButton();
		cancelButton = new JButton();
		hintLabel = new JLabel();
		sortToggle = new JToggleButton();

		setLayout(null);

		itemList.setModel(new AbstractListModel() {
			String[] values = { "item1", "item2", "item3" };
			public int getSize() { return values.length; }
			public Object getElementAt(int i) { return values[i]; }
		});
		scrollPane.setViewportView(itemList);

		add(scrollPane);
		scrollPane.setBounds(5, 60, 270, 310);

		messageLabel.setText("Arrange the list and click Ok.");
		add(messageLabel);
		messageLabel.setBounds(5, 10, 285, 20);

		upButton.setText("Up");
		upButton.setMargin(new Insets(0, 0, 0, 0));
		upButton.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				startMovingUp(evt);
			}
			public void mouseReleased(MouseEvent evt) {
				wakeMover(evt);
			}
		});

		add(upButton);
		upButton.setBounds(285, 60, 80, 25);

		downButton.setText("Down");
		downButton.setMargin(new Insets(0, 0, 0, 0));
		downButton.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				startMovingDown(evt);
			}
			public void mouseReleased(MouseEvent evt) {
				stopMoving(evt);
			}
		});

		add(downButton);
		downButton.setBounds(285, 95, 80, 25);

		okButton.setText("Ok");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				confirm(evt);
			}
		});

		add(okButton);
		okButton.setBounds(148, 390, 100, 23);

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancel(evt);
			}
		});

		add(cancelButton);
		cancelButton.setBounds(263, 390, 100, 23);

		hintLabel.setText("To select multi-items, press Shift or Ctrl key.");
		add(hintLabel);
		hintLabel.setBounds(5, 35, 270, 20);

		sortToggle.setText("Sort");
		sortToggle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onSortToggled(evt);
			}
		});

		add(sortToggle);
		sortToggle.setBounds(285, 130, 80, 25);

	}
	// </editor-fold>//GEN-END:initComponents

	/**
	 * onSortToggled
	 *
	 * @param evt
	 */
	@SuppressWarnings("unchecked") 
	private void onSortToggled(ActionEvent evt) {
		sortItems(sortToggle.isSelected());
	}

	/**
	 * Sorts the items by name and rebuilds the list
	 *
	 * @param ascending
	 */
	@SuppressWarnings("unchecked") 
	private void sortItems(boolean ascending) {
		// order is reset to 0..n-1 before sorting, so earlier manual moves are discarded. For
		// items {"b","A","c"} ascending, order becomes {1,0,2} and the list reads A, b, c.
		int count = order.length;
		int nCount;

		DefaultListModel model = (DefaultListModel) itemList.getModel();
		
		for (nCount = 0; nCount < count; nCount++) {
			order[nCount] = new Integer(nCount);
		}
		
		IndexNameComparator comparator = new IndexNameComparator(items, ascending);
		Arrays.sort(order, comparator);

		model.clear();
		
		for (nCount = 0; nCount < count; nCount++) {
			model.add(nCount, items[order[nCount].intValue()]);
		}
	}

	/**
	 * Background task moving the selected items while a button is held
	 */
	private MoveTask moveTask;
	
	/**
	 * stopMoving
	 *
	 * @param evt
	 */
	private void stopMoving(MouseEvent evt) {
		try {
			synchronized (moveTask) {
				moveTask.done = true;
				moveTask.notify();
			}
		}
		catch (Exception ex) {
		}
	}// stopMoving(MouseEvent evt)

	/**
	 * wakeMover
	 *
	 * @param evt
	 */
	private void wakeMover(MouseEvent evt) {
		try {
			synchronized (moveTask) {
				moveTask.done = true;
				moveTask.notify();
			}
		}
		catch (Exception ex) {
		}
	}// wakeMover(MouseEvent evt)

	/**
	 * startMovingDown
	 *
	 * @param evt
	 */
	private void startMovingDown(MouseEvent evt) {
		moveTask.moveUp = false;
		// Reset here, before the thread starts, so a quick release still stops it.
		moveTask.done = false;
		// Each press starts a new thread on the shared task; moveUp picks the direction.
		Thread t = new Thread(moveTask);
		t.start();
	}// startMovingDown(MouseEvent evt)

	/**
	 * startMovingUp
	 *
	 * @param evt
	 */
	private void startMovingUp(MouseEvent evt) {
		moveTask.moveUp = true;
		moveTask.done = false;
		Thread t = new Thread(moveTask);
		t.start();
	}// startMovingUp(MouseEvent evt)

	/**
	 * cancel
	 *
	 * @param evt
	 */
	private void cancel(ActionEvent evt) {
		cancelled = true;
		closeDialog();
	}

	/**
	 * closeDialog
	 */
	private void closeDialog() {
		// Closes whichever window hosts the panel; inside anything else nothing happens.
		Container container = getTopLevelAncestor();

		if (container instanceof JDialog) {
			JDialog frame = (JDialog) container;
			frame.setVisible( false );
			frame.dispose();
			return;
		}

		if (container instanceof JFrame)
		{
			JFrame frame = (JFrame) container;
			frame.setVisible( false );
			frame.dispose();
		} // if (container instanceof JFrame)
	}

	/**
	 * confirm
	 *
	 * @param evt
	 */
	private void confirm(ActionEvent evt) {
		cancelled = false;
		closeDialog();
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton cancelButton;
	private JButton downButton;
	private JButton okButton;
	private JButton upButton;
	private JLabel hintLabel;
	private JScrollPane scrollPane;
	private JLabel messageLabel;
	private JList itemList;
	private JToggleButton sortToggle;
	// End of variables declaration//GEN-END:variables
	
	/**
	 * MoveTask
	 */
	private final class MoveTask implements Runnable
	{
		boolean moveUp = true;
		boolean done = false;
		
		/**
		 * Creates new task
		 */
		MoveTask()
		{
			moveUp = true;			
		}// MoveTask()
		
		/**
		 * Executes the task
		 */
		public final void run()
		{
			if (items == null || order == null) {
				return;
			}

			if (items.length != order.length) {
				return;
			}

			if (items.length <= 1) {
				return;
			}

			// The indices arrive in increasing order, which both skip rules rely on.
			int [] currentIndices = itemList.getSelectedIndices();
			int listSize;

			if (currentIndices == null || currentIndices.length == 0) {
				return;
			}
			
			DefaultListModel model = (DefaultListModel) itemList.getModel();

			if (order == null || order.length != model.getSize()) {
				return;
			}
			

			// Moves the selection one row per pass, every 300 ms, until release or until nothing
			// can move.
			while (!done) {
				int nCount;
				String itemName;
				String currentText;
				Integer movedOrder;
				
				if (moveUp) {
					boolean updated = false;
					
					for (nCount = 0; nCount < currentIndices.length; nCount++) {
						if (currentIndices[nCount] == 0) {
							continue;
						}

						// This compares against the neighbour's already updated index, so
						// contiguous blocks move together. {2,3} becomes {1,2}, while {0,1} stays
						// at the top.
						if (nCount > 0 &&
							currentIndices[nCount] == currentIndices[nCount - 1] + 1) {
							continue;
						}

						updated = true;
						
						itemName = (String) model.get(currentIndices[nCount] - 1);
						currentText = (String) model.get(currentIndices[nCount]);
						
						// order is swapped together with the rows so it keeps mapping each row to
						// its original index.
						movedOrder = order[currentIndices[nCount]];
						order[currentIndices[nCount]] = order[currentIndices[nCount] - 1];
						order[(currentIndices[nCount] - 1)] = movedOrder;
						
						model.setElementAt(currentText, currentIndices[nCount] - 1);
						model.setElementAt(itemName, currentIndices[nCount]);
						currentIndices[nCount]--;
					}// for (nCount = 0; nCount < currentIndices.length; nCount++)

					if (!updated) {
						done = true;
					}
				}
				else {
					boolean updated = false;
					listSize = model.getSize();
					
					// Walks back to front so a block next to the last row stays put, mirroring the
					// upward case.
					for (nCount = currentIndices.length - 1; nCount >= 0; nCount--) {

						if (currentIndices[nCount] == listSize - 1) {
							continue;
						}

						if (nCount < currentIndices.length - 1 &&
							currentIndices[nCount] + 1 == currentIndices[nCount + 1]) {
							continue;
						}

						updated = true;
						
						itemName = (String) model.get(currentIndices[nCount] + 1);
						currentText = (String) model.get(currentIndices[nCount]);
						
						movedOrder = order[currentIndices[nCount]];
						order[currentIndices[nCount]] = order[currentIndices[nCount] + 1];
						order[(currentIndices[nCount] + 1)] = movedOrder;
						
						model.setElementAt(currentText, currentIndices[nCount] + 1);
						model.setElementAt(itemName, currentIndices[nCount]);
						currentIndices[nCount]++;
					}// for (nCount = currentIndices.length - 1; nCount >= 0; nCount--)

					if (!updated) {
						done = true;
					}
				}
				
				// Reselects the moved items at their new rows.
				itemList.clearSelection();
				
				for (nCount = 0; nCount < currentIndices.length; nCount++) {
					itemList.addSelectionInterval(
						currentIndices[nCount],
						currentIndices[nCount]
					);
				}

				try {
					synchronized (this) {
						// done is tested under the monitor, so a notify sent before the wait still
						// ends the loop.
						if (!done)
						{
							this.wait(300);
						}
					}// synchronized (this)
				}
				catch (Exception ex) {
				}// try/catch
			}// while (!done)

		}// run()

	}// private final class MoveTask

}
