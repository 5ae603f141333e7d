/*
 * Collects a candidate's name, number, centre and subject in a modal dialog and derives a document
 * file name from them. The constructor builds the form, attaches one document listener to the
 * name, candidate and subject fields, and shows itself, so it blocks the caller until the dialog
 * is disposed. While the user types, the listener enables Done and refreshes the read-only file
 * name. Done copies every field into the parent Notepad, while closing the window sets abort
 * instead. The caller reads abort and the parent's fields once the constructor returns.
 */
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ExamPrompt extends JDialog implements ActionListener, WindowListener {

	/**
	 * Set only on the window-close path; Done disposes without touching it, so it stays false
	 * after a normal finish.
	 */
	public boolean abort=false;
	Notepad parent;
	/**
	 * Six-character suffix fixed once per dialog, so every file name shown during one session ends
	 * the same way.
	 */
	private String randid;
	JTextField file_inp,cent_inp,cand_inp,author_inp,sub_inp;
	
	public ExamPrompt(Notepad _parent,String centno)
	{
		// The owner is a new Frame that is never shown; the dialog is placed relative to
		// parent.frame further down.
		super (new Frame(), "Please enter your details below");
		parent=_parent;
		addWindowListener(this);
		// Application-modal, so setVisible(true) at the end of the constructor does not return
		// until the dialog is disposed.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setResizable(false);
		JLabel cent_lab=new JLabel("Centre Number:");
		cent_inp=new JTextField(20);
		// A supplied centre number is shown but locked, while null leaves the field blank and
		// editable. The validator never checks this field.
		if (centno!=null) {
			cent_inp.setText(centno);
			cent_inp.setEnabled(false);
			cent_inp.setDisabledTextColor(Color.BLUE);
		}
		JLabel cand_lab=new JLabel("Candidate Number:");
		cand_inp=new JTextField(20);
		JLabel author_lab=new JLabel("Candidate Name:");
		author_inp=new JTextField(20);
		JLabel sub_lab=new JLabel("Subject / Exam:");
		sub_inp=new JTextField(20);
		JLabel file_lab=new JLabel("File name:");
		file_inp=new JTextField(20);
		// The file name is only ever generated, never typed.
		file_inp.setEnabled(false);
		file_inp.setDisabledTextColor(Color.BLUE);
		// Button
		JButton done_but=new JButton("Done");
		done_but.addActionListener(this);
		done_but.setActionCommand("Done");
		done_but.setEnabled(false); // default to false for validation
		// Use a validator to ensure user details are fully entered
		DocumentListener entry = new DocumentListener() {
				 @Override
				 public void insertUpdate(DocumentEvent e) {
					 updateFieldState();
				 }

				 @Override
				 public void removeUpdate(DocumentEvent e) {
					 updateFieldState();
				 }
				 
				 @Override
				 public void changedUpdate(DocumentEvent e) {
					 updateFieldState();
				 }
				 
				 // Each of name, candidate number and subject needs at least three characters,
				 // counted before trimming, so three spaces pass. Any failure clears the file name
				 // and disables Done; otherwise the name is rebuilt from scratch on every edit.
				 protected void updateFieldState() {
					 int valid=1;
					 if (author_inp.getText().length()<3) valid=0;
					 if (cand_inp.getText().length()<3) valid=0;
					 if (sub_inp.getText().length()<3) valid=0;
					 if (valid==0) {
						 done_but.setEnabled(false);
						 file_inp.setText("");
					 } else {
						 done_but.setEnabled(true);
						 file_inp.setText(docname());
					 }
				 }
		};
		author_inp.getDocument().addDocumentListener(entry);
		cand_inp.getDocument().addDocumentListener(entry);
		sub_inp.getDocument().addDocumentListener(entry);
		
		JPanel outer_pan=new JPanel();
		GroupLayout layout = new GroupLayout(outer_pan);
		outer_pan.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		layout.setHorizontalGroup(
			layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(author_lab)
					.addComponent(cand_lab)
					.addComponent(cent_lab)
					.addComponent(sub_lab)
					.addComponent(file_lab)
				)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(author_inp)
					.addComponent(cand_inp)
					.addComponent(cent_inp)
					.addComponent(sub_inp)
					.addComponent(file_inp)
					.addComponent(done_but)
				)
		);
		layout.setVerticalGroup(
			layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(author_lab)
					.addComponent(author_inp)
				)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(cand_lab)
					.addComponent(cand_inp)
				)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(cent_lab)
					.addComponent(cent_inp)
				)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(sub_lab)
					.addComponent(sub_inp)
				)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(file_lab)
					.addComponent(file_inp)
				)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(done_but)
				)
		);
		// Generate the string
		randid=randstring(6);
		add(outer_pan);
		pack();
		setLocationRelativeTo(parent.frame);
		this.setVisible(true);
	}
	
	// A "random" code is appended to the file name to keep versions distinct
	private String randstring(int len)
	{
		String result="";
		final String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		// Each pick is a uniform index from 0 to 61 over the 62-character alphabet; Math.random
		// stays below 1, so floor never reaches chars.length().
		for( int i = 0; i < len; i++ ) result += chars.charAt( (int)Math.floor(Math.random() * chars.length()) );
		return result;
	}

	
	/**
	 * Builds initial plus surname, candidate number, first three subject letters and the random
	 * suffix, joined by underscores. For name 'Jane Ann Smith', candidate '1234', subject
	 * 'Physics' and suffix 'aB3xYz' the result is 'JSmith_1234_Phy_aB3xYz'; a one-word name such
	 * as 'Jane' is kept whole, giving 'Jane_1234_Phy_aB3xYz'.
	 */
	private String docname()
	{
		String text="";
		// Get the author field and split into words if a space exists
		String name=author_inp.getText().trim();
		if (name.lastIndexOf(" ")==-1) {
			// No last name?
			text=name;		
		} else {
			// Get initial of first name and last name concat (strip middle names)
			String[] splt=name.split(" ");
			// Adding a char to a String concatenates, so this yields 'J' followed by 'Smith'; any
			// middle names are dropped.
			text=name.charAt(0)+splt[splt.length-1];
		}
		// Now add in the candidate number
		name=cand_inp.getText().trim();
		if (name.length()>0)
			text=text+"_"+name;
		// Now add the Subject
		name=sub_inp.getText().trim();
		if (name.length()>0) {
			// Abbreviate the subject
			String last;
			if (name.length()>3)
				last=name.substring(0,3);
			else
				last=name;
			text=text+"_"+last;
		}
		// Append random chars to ensure uniqueness
		text=text+"_"+randid;
		return text;
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		// Act on button presses
		switch(evt.getActionCommand()) {
			case "Done":
				// Copy data to the parent
				parent.loaded_file=file_inp.getText();
				parent.user_name=author_inp.getText().trim();
				parent.user_candno=cand_inp.getText().trim();
				parent.user_centre=cent_inp.getText().trim();
				parent.user_subject=sub_inp.getText().trim();
				// Close dialog
				dispose();
				break;
			case "Open":
				// Copy data to the parent
				parent.loaded_file=file_inp.getText();
				parent.user_name=author_inp.getText().trim();
				parent.user_candno=cand_inp.getText().trim();
				parent.user_centre=cent_inp.getText().trim();
				parent.user_subject=sub_inp.getText().trim();
				// Close dialog
				dispose();
				break;
		}
	}
	
	// Window events for closing
	public void windowClosed(WindowEvent e) {
		System.out.println("Closed EXAM window");
	}

	/**
	 * Only the title-bar close reaches here; dispose() from Done fires windowClosed but not
	 * windowClosing, which is why abort marks cancellation.
	 */
	public void windowClosing(WindowEvent e) {
		System.out.println("closing EXAM window");	
		abort=true;
		dispose();
	}
	
	public void windowDeactivated(WindowEvent e){
		//do nothing	
	}

	public void windowActivated(WindowEvent e){
		//do nothing	
	}

	public void windowDeiconified(WindowEvent e){
		//do nothing	
	}

	public void windowIconified(WindowEvent e) {
		//do nothing
	}

	public void windowOpened(WindowEvent e) {
		//do nothing
	}  	
}
