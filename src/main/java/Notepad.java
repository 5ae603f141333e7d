/*
 * Builds a Swing plain-text editor and routes every menu command through one ActionListener
 * switch. The document listener and the space-key binding keep two dirty flags: saved means the
 * text matches the file on disk, and changed means edits not yet stored as an archived version.
 * When the Auto Save or Auto Archive boxes are ticked, history() writes the file and appends
 * versions through a Tar object. Exam mode, chosen on first run or read from the settings file,
 * fills in a candidate header, disables some menu items and always archives.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.print.PrinterException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Notepad implements ActionListener, DocumentListener, WindowListener{
	private final boolean debug = false;
	/**
	 * Cleared by any document edit and set again only by a successful save(), by reset(), or after
	 * a file is loaded; it drives the title's leading star and the unsaved-changes prompts.
	 */
	boolean saved = false;
	/**
	 * Separate from saved because an auto-save must not clear it: only history_add() resets it, so
	 * a version is archived once per batch of edits whether or not the file was written in
	 * between.
	 */
	boolean changed = false;
	JFrame frame;	
	final String prog_name = "Notepad Minor";
	final String prog_desc = "Very Basic Text Editor";
	final String prog_author = "notepad-dev";
	final String prog_version = "v0.1a (04/10/2024)";
	final String prog_url = "https://notepad-minor.example";
	final String settings_file = "settings.txt";
	private boolean showtext = true;
	private boolean showintro = true;
	/**
	 * Each created menu item is stored here in creation order, which fills slots 0 to 24 and
	 * leaves the rest null; loops over it skip nulls and rely on the filled slots coming first.
	 */
	private JMenuItem item[] = new JMenuItem[35];
	private JPanel mypanel = new JPanel();
	JTextArea inpText;
	Font fs;
	/**
	 * Added to a base font size of 16, and kept at 0 or above by Zoom Out and load_settings.
	 */
	int fontsize = 0;
	private boolean full = false;
	Dimension framesize = new Dimension(800, 480);
	/**
	 * One level of undo: a full text snapshot taken before a space keypress, Bullet, Duplicate or
	 * Underline, with the caret position beside it.
	 */
	String undo;
	int undo_caret;
	FileDialog fd;
	String loaded_file;
	String tar_file;
	String user_name;
	String user_candno;
	String user_centre;
	String user_subject;
	
	// BOOL EXAM MODE 
	// - "Exam Prompt"
	// - User Data (NAME, CANDIDATE, CENTRE, SUBJECT)
	// - Save history in file.tar automatically
	// - No program info / disable other opts
	private boolean exammode = false;
	/**
	 * Sequence number handed to the Tar object with each archived version; Auto Archive resets it
	 * to 0 when it opens a new archive.
	 */
	private int version = 0; 
	ArrayList<String> file_versions = new ArrayList<String>();
	private boolean auto_save = false;		
	private boolean auto_arch = false;
	private boolean word_wrap = true;
	/**
	 * Either null or a directory path that ends in the file separator, so a base name can be
	 * appended directly.
	 */
	private String save_location;
	/**
	 * Non-null only while versioning is active; every path that stops versioning adds a final
	 * version and calls addend() before dropping it.
	 */
	private Tar versions;
	private BackgroundSave bgsave = new BackgroundSave();
	
	/**
	 * The order below matters: the GUI must exist before load_settings, because the settings apply
	 * fonts, wrapping and colours straight to inpText, and the background saver is started last,
	 * after the exam setup has chosen file names.
	 */
	public Notepad (){
		/* **************** INIT Thread */
		bgsave.init(this);
		
		
		/* **************** Create GUI */
		boolean minimal = false;
		createUI(minimal);
		
		/* ************ Load Settings */
		if (!load_settings()) {
			// Reached when the settings file is missing or unreadable. The first-run answer is
			// written straight back, so the question is asked only once.
			int result = JOptionPane.showConfirmDialog(null, "Welcome to " + prog_name + "!\nDo you want to start in Exam Mode? This will be saved as the default.\nYou can set other defaults in the " + settings_file +" file" , "Create Settings File", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (result == JOptionPane.YES_OPTION) { exammode = true; }
			save_settings();
		}
		
		/* *********** SETUP  EXAM */
		if (exammode) {
			// Cancelling the prompt ends the program. Otherwise loaded_file is treated as a bare
			// base name: with save_location "/exams/" and base "c01" the next lines give
			// "/exams/c01.tar" and then "/exams/c01.txt". The .tar name is built first because
			// building the .txt name overwrites loaded_file.
			ExamPrompt prompt = new ExamPrompt(this, user_centre);
			if (prompt.abort) { System.exit(0); }
			
			if (save_location != null) {
				tar_file = save_location + loaded_file + ".tar";
				loaded_file = save_location + loaded_file + ".txt";
			} else {
				tar_file= loaded_file + ".tar";
				loaded_file = loaded_file + ".txt";
			}
			
			versions = new Tar(this, tar_file);
			 
			/* *********** disable menu items for EXAM */
	        //Create an array of menu item names to disable
	        String[] itemsToDisable = {"New", "Open...", "Save As...", "About", "Auto Save", "Auto Archive"}; 

	        //Iterate through the created menu items
	        int f = 0;
	        // f follows the array index because the null slots only come after the filled ones.
	        // Matching is done on the visible item text, so renaming a menu entry stops it from
	        // being disabled here.
	        for (JMenuItem jMenuItem : item) {		        
		        if (jMenuItem == null) continue;
		        for (String itemName : itemsToDisable) {
		            if (jMenuItem.getText().equals(itemName)) {
		                // Found the menu item, disable it
		            	item[f].setEnabled(false);
		                System.out.println ("Disabling: " + jMenuItem.getText());
		                break; // Exit the inner loop once disabled
		            }
		        }
		        	f++;
        	}
		    
			/* MAKE HEADER */
			Date todays_date = new Date();
			// The header is written with setText, which fires the document listener; saved and
			// changed are then reset so the header alone does not count as an unsaved edit.
			SimpleDateFormat formatter = new SimpleDateFormat("dd / MM / yyyy");
	        String dt = formatter.format(todays_date);	        
	        inpText.setText("");
	        String header = "";
	        header += "Candidate Name: " + user_name + "\n";
	        header += "Candidate Number: " + user_candno + "\n";
	        header += "Centre Number: " + user_centre + "\n";
	        header += "Subject: " + user_subject + "\n";
	        header += "Date: " + dt + "\n" + "\n";

	        inpText.setText(header);
	        saved = true;
	        changed = false;
	        update_title();
	        // Exam mode turns both features on directly, without the menu checks that Auto Save
	        // and Auto Archive normally run, because the file and archive names were already set
	        // above.
	        auto_save = true;
	        auto_arch = true;
			
		} else 
		{
			// A fresh non-exam session starts clean with no file name, so the first Save goes
			// through the Save As dialog.
			saved = true;
	        changed = false;
			if (showintro) { new Intro(); }
		}
		
        /* Update tick boxes and run AutoSave thread */ 
        update_ticks();
        // update_ticks must run after the flags are final so the checkbox items show the mode that
        // is actually active.
        bgsave.start();
	}


	/**
	 * Builds the menus in a fixed order and uses one running index i across all of them, so
	 * positions in item follow File, Edit, Line, View, Document, Help. Empty strings in the name
	 * arrays become separators and take no slot. When minimal is true no menus are made and the
	 * frame is undecorated.
	 */
	private void createUI(boolean minimal) {
		/* CREATE a JMenu bar and add that to the frame */
		JMenuBar mb = new JMenuBar();
		fs = new Font("Arial", Font.PLAIN, 16);
	
		/* CREATE a frame */
		frame = new JFrame();
		frame.addWindowListener(this);
		frame.setSize(framesize.width, framesize.height);
		// The default close operation is changed later in windowClosing; JFrame notifies its
		// window listeners before it applies this setting, so the change takes effect for the same
		// close.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setTitle(prog_name + " " + prog_version +" by " + prog_author + " (" + prog_url + ")");   
		
		if (!minimal) {
			/* CREATE FILE MENU ****************************** */
			JMenu menu = new JMenu("File");
			menu.setMnemonic(KeyEvent.VK_F);

			String[] menu1_items = {
					"New",
					"",
					"Open...",
					"Save",
					"Save As...",
					"",
					"Export...",
					"",
					"Print...",
					"",
					"Information",
					"",
					"Exit"
			};
			int i = 0;
			for(String menu1_item:menu1_items){
				// Each action command equals the item's label, and actionPerformed switches on
				// these exact strings.
				if (menu1_item.equals("")) { menu.addSeparator(); continue; };
				item[i] = new JMenuItem(menu1_item);
				item[i].addActionListener(this);
				item[i].setActionCommand(menu1_item);

				if (menu1_item.equals("New")) { item[i].setMnemonic(KeyEvent.VK_N); item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Event.CTRL_MASK)); };
				if (menu1_item.equals("Open...")) { item[i].setMnemonic(KeyEvent.VK_O); item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Event.CTRL_MASK)); };
				if (menu1_item.equals("Save")) { item[i].setMnemonic(KeyEvent.VK_S); item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Event.CTRL_MASK)); };
				if (menu1_item.equals("Exit")) { item[i].setMnemonic(KeyEvent.VK_X); item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, Event.ALT_MASK)); };
				menu.add(item[i]);
				i++;
			}

			/* CREATE EDIT MENU ****************************** */
			JMenu menu2 = new JMenu("Edit");
			menu2.setMnemonic(KeyEvent.VK_S);
			String[] menu2_items = {
					"Undo",
					"",
					"Cut",
					"Copy",
					"Paste"
			};
			for(String menu2_item:menu2_items){
				if (menu2_item.equals("")) { menu2.addSeparator(); continue; };
				item[i] = new JMenuItem(menu2_item);
				item[i].addActionListener(this);
				item[i].setActionCommand(menu2_item);
				/* Accelerator and Mnemonics */
				if (menu2_item.equals("Undo")) { item[i].setMnemonic(KeyEvent.VK_U); item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Event.CTRL_MASK)); };
				if (menu2_item.equals("Cut")) { item[i].setMnemonic(KeyEvent.VK_X); item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Event.CTRL_MASK)); };
				if (menu2_item.equals("Copy")) { item[i].setMnemonic(KeyEvent.VK_C); item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK)); };
				if (menu2_item.equals("Paste")) { item[i].setMnemonic(KeyEvent.VK_P); item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Event.CTRL_MASK)); };
				menu2.add(item[i]);
				i++;
			}

			JMenu menu3 = new JMenu("Line");
			menu3.setMnemonic(KeyEvent.VK_S);
			String[] menu3_items = {
					"Duplicate",
					"Underline",
					"Bullet",	
					"", 			
					"Word Wrap"  
			}; 
			for(String menu3_item:menu3_items){
				if (menu3_item.equals("")) { menu3.addSeparator(); continue; };
				// Word Wrap is a checkbox that starts ticked, matching setLineWrap(true) on the
				// text area below.
				if (menu3_item.equals("Word Wrap"))  { item[i] = new JCheckBoxMenuItem(menu3_item); item[i].setSelected(true); }
				else { item[i] = new JMenuItem(menu3_item); }
				item[i].addActionListener(this);
				item[i].setActionCommand(menu3_item);
				/* Accelerator and Mnemonics */
				if (menu3_item.equals("Duplicate")) { item[i].setMnemonic(KeyEvent.VK_D); item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, Event.CTRL_MASK)); };
				if (menu3_item.equals("Underline")) { item[i].setMnemonic(KeyEvent.VK_U); item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, Event.CTRL_MASK)); };
				if (menu3_item.equals("Bullet")) { item[i].setMnemonic(KeyEvent.VK_I); item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, Event.CTRL_MASK)); };
				if (menu3_item.equals("Word Wrap")) { item[i].setMnemonic(KeyEvent.VK_W); item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, Event.CTRL_MASK)); };				
				menu3.add(item[i]);
				i++;
			}

			/* View Menu ******************************************************************* */
			JMenu menu4 = new JMenu("View");
			menu4.setMnemonic(KeyEvent.VK_S);
			String[] menu4_items = {
					"Fullscreen",
					"Invert",
					"",
					"Zoom In",
					"Zoom Out",
					"Zoom Default"
			};
			for(String menu4_item:menu4_items){
				if (menu4_item.equals("")) { menu4.addSeparator(); continue; };
				item[i] = new JMenuItem(menu4_item);
				item[i].addActionListener(this);
				item[i].setActionCommand(menu4_item);
				/* Accelerator and Mnemonics */
				if (menu4_item.equals("Fullscreen")) { item[i].setMnemonic(KeyEvent.VK_F); item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0)); };
				if (menu4_item.equals("Invert")) { item[i].setMnemonic(KeyEvent.VK_I); item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, Event.CTRL_MASK)); };
				if (menu4_item.equals("Zoom In")) { item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, Event.CTRL_MASK)); };
				if (menu4_item.equals("Zoom Out")) { item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, Event.CTRL_MASK)); };
				if (menu4_item.equals("Zoom Default")) { item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, Event.CTRL_MASK)); };
				menu4.add(item[i]);
				i++;
			}

			/* HISTORY Menu *******************************************************************/
			JMenu menu5 = new JMenu("Document");
			menu5.setMnemonic(KeyEvent.VK_D);
			String[] menu5_items = {
					"Auto Save",
					"Auto Archive",
					"",
					"Browse Archive"
			};
			for(String menu5_item:menu5_items){
				if (menu5_item.equals("")) { menu5.addSeparator(); continue; };
				// Both "Auto Save" and "Auto Archive" contain "Auto", so both become unticked
				// checkboxes; update_ticks later sets their state from the flags.
				if (menu5_item.contains("Auto"))  { item[i] = new JCheckBoxMenuItem(menu5_item); item[i].setSelected(false); }
				else { item[i] = new JMenuItem(menu5_item); }
				item[i].addActionListener(this);
				item[i].setActionCommand(menu5_item);

				menu5.add(item[i]);
				i++;
			}			
			
			/* CREATE HELP MENU ****************************** */
			JMenu menu6 = new JMenu("Help");
			menu6.setMnemonic(KeyEvent.VK_H);
			String[] menu6_items = {
					"About"
			};
			for(String menu6_item:menu6_items){
				if (menu6_item.equals("")) { menu6.addSeparator(); continue; };
				item[i] = new JMenuItem(menu6_item);
				item[i].addActionListener(this);
				item[i].setActionCommand(menu6_item);
				if (menu6_item.equals("About")) { item[i].setMnemonic(KeyEvent.VK_A); item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0)); };
				menu6.add(item[i]);
				i++;
			}

			/* ADD TO MENU BAR ****************************** */
			mb.add(menu);
			mb.add(menu2);
			mb.add(menu3);
			mb.add(menu4);
			mb.add(menu5);
			mb.add(menu6);

			/* put the menubar on the frame*/
			frame.setJMenuBar(mb);
		} else { frame.setUndecorated(true); }
		

        /* CREATE TEXT EDIT AREA */
		inpText = new JTextArea("",8,40);
		// Word wrapping breaks at word boundaries; Word Wrap and the wordwrap setting switch only
		// setLineWrap.
		inpText.setFont(fs);
		inpText.setLineWrap(true);
		inpText.setWrapStyleWord(true);
		
		/* Monitor if the document changes */
		inpText.getDocument().addDocumentListener(this);
		
		/* A space keypress stores the text for "Undo" */
		inpText.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "changed");
		// Bound to the space key in the focused input map, so each word boundary saves the text
		// and caret as the undo point and marks the document dirty.
		inpText.getActionMap().put("changed", new AbstractAction() {
		  public void actionPerformed(ActionEvent e) {
			  	/* Save document before a space keypress */
			  	undo = inpText.getText(); /* must match UNDO button */
			  	undo_caret = inpText.getCaretPosition();
				changed = true;
				saved = false;
		  }
		});
		

		/* CREATE SCROLL PANE and add */
		JScrollPane sp = new JScrollPane(inpText, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// The scroll pane always shows a vertical bar and shows a horizontal one only when
		// wrapping is off and a line is too wide.
		frame.add(sp);

		/* Centre and show the frame */
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);

	}
	
	/******************************************************
	 ************** SAVE THE CURRENT SETTINGS
	 ******************************************************/
	boolean save_settings () {
	// Writes a fresh template. Only the exam line reflects the current state; the other keys
	// always get default or empty values. Any exception during creation or writing makes the
	// method return false.
	try {
		File tmp = new File (settings_file);
		System.out.println ("Creating settings file!");
		PrintStream fp = new PrintStream (tmp);
						
		/* Write File */
		{
			fp.println("# " + "Exam mode forces the student to enter their name, saves version history and");
			fp.println("# " + "disables various options including the start up splash screen.");
			if (exammode) { fp.println("exam=true"); } else { fp.println("exam=false"); }
			fp.println("centrenumber=");
			fp.println("savelocation=");
			fp.println("# Display defaults");
			fp.println("invert=false");
			fp.println("fontsize=0");
			fp.println("wordwrap=true");
		}
		
		fp.close ();
	}  catch (Exception e) { return false; }
		return true;				
	}
	
	/******************************************************
	 ************** LOAD THE CURRENT SETTINGS
	 ******************************************************/	 
	private boolean load_settings () {
		// A missing file returns false, which makes the constructor ask the first-run question.
		// Keys not listed in the switch are ignored.
		try {
			File tmp = new File (settings_file);
			if (! tmp.exists ())  { return false; }
			Scanner fp = new Scanner (tmp);
			while (fp.hasNextLine()) {
				String next = fp.nextLine ();
				// Blank lines and lines whose first character is '#' are comments.
				if (next.isEmpty() || (next.charAt(0) == '#')) { continue;}; 
                // split drops trailing empty strings, so "centrenumber=" gives one part and is
                // skipped, and "a=b=c" gives three parts and is also skipped; only a single
                // "key=value" pair is used.
                String[] parts = next.split("=");
                if (parts.length == 2) {
                	String value = parts[1].trim ();
                	if (value.length () == 0) { continue; };

    				// Each case applies its value to the live text area at once. That is why
    				// createUI must already have run.
    				switch (parts[0]) {
    		        case "exam":
		        		if (value.equals("true")) { exammode = true; };
    		            break;
    		        case "savelocation":
    		        	File fp2 = new File(value);
    		        	System.out.println("Settings save location:" + value);
    		        	// Only an existing directory is kept; "/exams" becomes "/exams/" so later
    		        	// code can append file names without adding a separator.
    		        	if (fp2.isDirectory ()) {
    		        		/* If it doesn't have a trailing file sep add one.. */
    		        		if (!value.substring(value.length() - 1).equals(File.separator)) { value += File.separator; }
    		        		save_location = value;
    		        		System.out.println("Exam save location:" + save_location);
    		        	} else { 
    		        		System.out.println("Not a directory:" + value);
    		        		save_location = null; 
    		        	}
    		            break;
    		        case "centrenumber":
    		        	user_centre = value;
    		            break;
    		        case "fontsize":
    		        	try {
    		        		fontsize = Integer.parseInt (value);
    		        		// A negative value is clamped to 0, so the font never goes below 16. A
    		        		// non-number logs the error and leaves the size at 0.
    		        		if (fontsize < 0) { fontsize = 0; };
		        			fs = new Font("Arial", Font.PLAIN, 16 + fontsize);
		        			inpText.setFont(fs);		    		        		
    		        	}
						catch (NumberFormatException e1) {
							System.out.println ("Font size exception:");
							System.out.println (e1);
	    		        	fontsize = 0;
						}
    		            break;
    		        case "wordwrap":
    		        	// Only the literal "false" turns wrapping off, and word_wrap is updated so
    		        	// update_ticks unticks the menu item.
    		        	if (value.equals("false")) { 
    		        		inpText.setLineWrap(false);
    		        		word_wrap = false;
    		        	};
    		            break;
    		        case "invert":
    		        	// Swaps the foreground and background colours, and the caret takes the new
    		        	// foreground colour so it stays visible.
    		        	if (value.equals("true")) { 
    		        		Color c1 = inpText.getForeground();
    		        		Color c2 = inpText.getBackground();
    		        		inpText.setForeground(c2);
    		        		inpText.setBackground(c1);		
    		        		inpText.setCaretColor(c2);
    		        	};
    		            break;
    				}

                }
			}
			fp.close ();
		} catch (IOException e) { return false; }
		// A Scanner opened on the file can throw FileNotFoundException, which is caught here as an
		// IOException and reported as false.
		return true;
	}
	
	
	
	/******************************************************
	 **************   MAIN
	 ******************************************************/
	public static void main(String[] args) {

		// The constructor builds the whole editor and starts the background saver; main does
		// nothing else.
		new Notepad();
	}
	
	/***********************************
	 ****** UPDATE TITLE
	 ***********************************/
	public void update_title() {
		// A leading "*" marks unsaved text, for example "*notes.txt - Notepad Minor". With no file
		// loaded the program name and version are shown instead.
		String star = "";
		if (!saved) { star = "*"; } 
		if (loaded_file != null) {
        	frame.setTitle(star + loaded_file + " - " + prog_name);       			
		}  else { frame.setTitle(star + prog_name + " " + prog_version); }	
    }
	
	/***********************************
	 ****** SAVE AS
	 ***********************************/
	void save_as () {
		// Cancelling the dialog returns a null file and nothing is saved. A chosen name without
		// ".txt" gets it added, so "notes" becomes "notes.txt".
		FileDialog fd = new FileDialog(frame, "Save As", FileDialog.SAVE);
		fd.setFile("*.txt");
		fd.setVisible(true);
		if (fd.getFile() != null) {
	        	String saveto = fd.getDirectory() + fd.getFile();
	            if (!saveto.endsWith (".txt")) { saveto += ".txt"; };
        		save (saveto);
	    }
	}
	
	/***********************************
	 ****** Saves the file and sets flags
	 ***********************************/
	boolean save (String filename) {
		// On a write failure an error dialog is shown, false is returned and loaded_file and saved
		// stay unchanged. On success the file becomes the current document and the title loses its
		// star; changed is left alone because it tracks archiving.
		try {
			FileWriter fw = new FileWriter (filename);
			fw.write (inpText.getText());
			fw.close ();
		}
		catch (Exception e) {
			JOptionPane.showMessageDialog(frame, "Could not write " + filename, "Not saved!", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		loaded_file = filename;
		saved = true;
		update_title ();
		return true;
	}
	
	/***********************************
	 ****** EXPORT AS
	 ***********************************/
	void export_as () {
		// Same dialog and ".txt" rule as save_as, but the result goes to export.
		FileDialog fd = new FileDialog(frame, "Export As", FileDialog.SAVE);
		fd.setFile("*.txt");
		fd.setVisible(true);
		if (fd.getFile() != null) {
	        	String saveto = fd.getDirectory() + fd.getFile();
	            if (!saveto.endsWith (".txt")) { saveto += ".txt"; };
        		export (saveto);
	    }
	}

	/***********************************
	 ****** Export the file
	 ***********************************/
	boolean export (String filename) {
		// Writes a copy of the text without changing loaded_file or any flag, so the editor keeps
		// working on its current file.
		try {
			FileWriter fw = new FileWriter (filename);
			fw.write (inpText.getText());
			fw.close ();
		} catch (Exception e) { JOptionPane.showMessageDialog(frame, "Could not write " + filename, "Not saved!", JOptionPane.ERROR_MESSAGE); return false; }
			
		return true;
	}
	
	
	
	/********************************
	 ****** HISTORY                                        
	 ********************************/
	public void history() {
		// Archives before saving, so a version is recorded even when the disk write fails. If save
		// fails it returns false, so saved stays false and the next call tries again.
		if (auto_arch)  { if (changed) { history_add (); } };
		if (auto_save) { if (!saved) { saved = save(loaded_file); } };
	}

	/**
	 * Archives the full current text as the next numbered version and clears changed. It needs
	 * versions to be non-null, so callers check that auto_arch or versions is set first.
	 */
	public void history_add () {
			System.out.println("Saving version #" + version + " of document");
			byte[] data = inpText.getText().getBytes();
    		versions.adddata(data, version);
    		version++;
    		changed = false;	
	}
	/********************************
	 ****** LOAD AS                                        
	 ********************************/
	boolean load_as () {
		// Marks the document as saved and refreshes the title; no file is read here.
		saved = true;
		update_title();
		return true;
	}


	/********************************
	 ***** RESET THE DOCUMENT TO NEW                         
	 ********************************/
	private void reset() {
    		    //Check TAR
    	            if (versions != null) {
    	            	// Any open archive is completed first: history() stores pending edits,
    	            	// which needs the old text still in place, and addend() is written before
    	            	// the Tar reference is dropped.
    	            	history();
    	            	versions.addend();
    	            	versions = null;
    				}
    			// Clearing the text fires the document listener and marks the document unsaved, so
    			// saved and changed are reset after it.
    			inpText.setText("");
    			inpText.setCaretPosition(0);
    			tar_file = null;
	            loaded_file = null;
	            saved = true;
                changed = false;
                auto_save = false;
                auto_arch = false;
                update_ticks ();
                update_title();
	}
	
	/********************************
	* Action on clicking menu item
	********************************/
	public void actionPerformed(ActionEvent ae){
		// Every case compares against the action commands set in createUI, so a menu label and its
		// case string must match exactly.
		switch (ae.getActionCommand()) {
	        case "Open...":
	        		boolean proceed = true;
	        		// Answering Yes cancels the open so the user can go back and save; No or
	        		// closing the dialog goes on and discards the edits.
	        		if (!saved) {
	        			int result = JOptionPane.showConfirmDialog(null, "This document is not saved!\nDo you want to return and save it?", "Not saved!", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
	        			if (result == JOptionPane.YES_OPTION) { proceed = false; }
	        		}
	        		if (proceed) {
	        			fd=new FileDialog(frame,"Open",FileDialog.LOAD);
	                    fd.setFile("*.txt;*.tar;");
	                    fd.setVisible(true);
	            
	                if(fd.getFile()!=null) {
	                	// reset closes out any running archive for the previous document before
	                	// the new file replaces the text.
	                	reset();
	                	String str = fd.getDirectory() + fd.getFile();
	                	
			        	if (str.toLowerCase().endsWith(".txt")) {  
			        		// The listener is detached while the file is read, so appending lines
			        		// does not mark the freshly loaded document as unsaved or changed.
			        		// Each line is appended with "\n", so the last line always ends with a
			        		// newline.
			        		inpText.getDocument().removeDocumentListener(this);
			        		inpText.setText("");
				        	try {
				        		loaded_file = str;
				      	     	BufferedReader br = new BufferedReader(new FileReader(loaded_file));
				      	        String s1="";
				      	        while((s1=br.readLine())!=null) {
				      	        	inpText.append(s1+"\n");
				      	        }	
				      	        
				      	        br.close();		      	        
		      					inpText.setCaretPosition(0); 
		      					saved = true;
		      					update_title();	
                				inpText.getDocument().addDocumentListener(this);
                				
                				/* Reset Auto Save */
                				auto_save = false; 
                				auto_arch = false;
                				/* Name of TAR file */
                				tar_file = loaded_file.substring (0, loaded_file.lastIndexOf("."));
                				tar_file += ".tar";
                				
                				/* If TAR exists turn on versioning */
                				if (new File (tar_file).exists ())
                				{
                					versions = new Tar(this, tar_file);
                					auto_arch = true;
                				} else { tar_file = null; };
                				update_ticks ();
					} catch (IOException e) {
						System.out.println ("File exists but problem opening it?!");
					};
			        }
			        
	                /* DISPLAYING VERSIONS of document */
	                
	                if (str.toLowerCase().endsWith(".tar")) { 
	                		// Opening a .tar file only lists its stored versions. The editor keeps
	                		// the text that reset() cleared, and no file name is set.
	                		Tar archive = new Tar (this, str);
	                		archive.listdata();
	                		/* No text file is open after browsing a TAR file. */
	                		loaded_file = null;
	                }
	                	
	            }
	        		}
           break;
	        case "Export...":
	        	export_as();
	        	break;
	        case "Save As...":
	        	save_as();
	        	break;
	        case "Save":
	        	// With no current file name, Save behaves like Save As.
	        	if (!(loaded_file == null)) {
	        			save (loaded_file);
	        	} else { save_as (); };
	        	break;
	        case "Information":
	        	JOptionPane.showMessageDialog(frame, "Filename:" + loaded_file + "\nTar File:" + tar_file + "\n\nSaved:" + saved + "\nChanged:" + changed, "File Information", JOptionPane.INFORMATION_MESSAGE);	
	        	break;
	        case "Zoom In":
	        	// Zoom In steps by 2 with no upper limit; Zoom Out stops at the base size, so
	        	// after Zoom In once (18) two Zoom Outs leave the font at 16.
	        	fontsize += 2;
	        	fs = new Font("Arial", Font.PLAIN, 16 + fontsize);
	            inpText.setFont(fs);
	        	break;
	        case "Zoom Out":
	        	fontsize -= 2;
	        	if (fontsize < 0) { fontsize = 0; };
	        	fs = new Font("Arial", Font.PLAIN, 16 + fontsize);
	            inpText.setFont(fs);
	        	break;
	        case "Zoom Default":
	        	fontsize = 0;
	        	fs = new Font("Arial", Font.PLAIN, 16 + fontsize);
	            inpText.setFont(fs);
	        	break;
            case "Word Wrap":
            	// The checkbox item toggles its own tick when clicked; word_wrap mirrors the text
            	// area so update_ticks and the tick stay in step.
            	if (inpText.getLineWrap()) {
            		inpText.setLineWrap(false);
            	} else { 
            		inpText.setLineWrap(true);
            	}
            	word_wrap = inpText.getLineWrap();
            	break;
	        case "Auto Save":
	        	// With no file yet, the Save As dialog is shown first; auto_save is toggled only
	        	// if a file name exists afterwards, so cancelling the dialog leaves it off.
	        	if (loaded_file == null) { save_as(); };
	        	if (loaded_file != null) {
		        	if (! auto_save) { auto_save = true; } else { auto_save = false; };
	        	}
	        	update_ticks ();
	        	break;
	        case "Auto Archive":
	        	// Turning archiving on needs a file name and builds the .tar path beside it,
	        	// restarting numbering at 0. Turning it off stores the current text as a final
	        	// version and closes the archive only if the Tar reports that it exists.
	        	if (! auto_arch) {
	        		/* Save Auto ON */
	        		if (loaded_file == null) { save_as(); };
	        		if (loaded_file != null) {
	        			auto_arch = true;
	        			tar_file = loaded_file.substring (0, loaded_file.lastIndexOf("."));
	        			tar_file += ".tar";
	        			versions = new Tar(this, tar_file);
	        			version = 0;
	        			System.out.println("Turning On version history.");
	        		} else { System.out.println("Cannot turn ON version history. No file name."); };
	        	} else {  
	        		/* Save Auto is OFF */
	        		auto_arch = false;
	        		if (versions != null)
	        		{
	        			if (versions.exists()) 
	        			{
	        				history_add();	
	        				System.out.println("Turning off version history. Adding end to TAR file.");
	        				versions.addend();
	        			} else {
	        				System.out.println("Turning off version history. No version file created.");
	        			}
	        			versions = null;
	        		}
	        	}
	        	update_ticks ();
	        	break;
	        case "Browse Archive":
    				if (versions != null) {
    					/* Pause archiving while browsing */
    					boolean save_auto_arch = auto_arch; 
    					auto_arch = false;
    					versions.listdata();
    					auto_arch = save_auto_arch;
    				}
    				break;
	        case "New":
				proceed = true;
	        	if (!saved) {
	        		// Only an explicit No cancels; Yes or closing the dialog clears the document.
	        		int result = JOptionPane.showConfirmDialog(null, "This document is not saved!\nDo you really want to clear it?", "New", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
	        		if (result == JOptionPane.NO_OPTION) { proceed = false; }
	        	}
	        	if (proceed) { reset(); }
	        	break;
	        case "Print...":
                try {
               	 	JTextArea ta_print = new JTextArea();
                    // Printing uses a separate text area holding a copy of the text, with line
                    // wrapping set opposite to the editor's setting; print() shows the print
                    // dialog.
                    if (inpText.getLineWrap()) { ta_print.setLineWrap(false); } else { ta_print.setLineWrap(true); }
                    ta_print.setText(inpText.getText());
                    ta_print.print();
                } catch (PrinterException e) {
                    System.out.println("Problem printing...");
                };
	        	break;
	        case "Undo":
                // Restores the single stored snapshot. setText fires the document listener, so the
                // restored text counts as an unsaved change.
                if (undo == null) { break; };
                inpText.setText(undo);
                inpText.setCaretPosition(undo_caret);
                break;
	        case "Cut":
	        	inpText.cut();
	        	break;
	        case "Copy":
	        	inpText.copy();
	        	break;
	        case "Paste":
	        	inpText.paste();
	        	break;
	        case "Bullet":
            	int bulletpos; 
            	int start_line;
            	int end_line;
            	int line_start;
            	try {
            		bulletpos = inpText.getCaretPosition();
            		undo = inpText.getText();
            		undo_caret = bulletpos;
	        		start_line = inpText.getSelectionStart();
	        		end_line = inpText.getSelectionEnd();
	        		// The selection bounds are put in order and mapped to line numbers, then "* "
	        		// goes in front of every line they touch. Line numbers do not change as
	        		// prefixes are inserted, and each start offset is read again after the
	        		// previous insert, so the later offsets stay correct.
	        		if ( start_line > end_line ) { int swap = start_line; start_line = end_line; end_line = swap; };
	        		start_line = inpText.getLineOfOffset(start_line);
	        		end_line = inpText.getLineOfOffset(end_line);
	        		for ( int l=start_line; l<=end_line; l++ )
            		{
                		line_start = inpText.getLineStartOffset(l);
                		inpText.insert("* ", line_start);
            		}
                } catch (Exception e) {
                    System.out.println("Bullet Exception:");
                    System.out.println(e);
                }
                break;	
	        case "Duplicate":
            	int dline_current;
            	int dline_count;
            	int dstart;
            	int dend;
            	String new_line;
            	int dcurrent;
            	try {
            		dline_count = inpText.getLineCount ();
            		dcurrent = inpText.getCaretPosition ();
            		dline_current = inpText.getLineOfOffset (dcurrent);
            		dstart = inpText.getLineStartOffset (dline_current);
            		dend = inpText.getLineEndOffset(dline_current);
            		// For a line that is not the last, the copied text includes its newline. With
            		// "ab\ncd" and the caret in "ab", dend is 3 and "ab\n" is inserted at 3,
            		// giving "ab\nab\ncd". The last line has no newline, so its copy is appended
            		// after a new "\n".
            		new_line = inpText.getText (dstart,dend-dstart);
            		undo = inpText.getText();
            		undo_caret = dcurrent;
            		if ( dline_current == (dline_count-1 )) 
            			{ inpText.append ("\n" + new_line); }
            		else { inpText.insert (new_line, dend); };
                } 
            	catch (Exception e) { System.out.println("Exception!"); };
	        	break;
	        case "Underline":
            	int uline_current;
            	int uline_count;
            	int ustart;
            	int uend;
            	int ucurrent;
            	String old_line;
            	String new_underline;
            	try {
            		uline_count = inpText.getLineCount ();
            		ucurrent = inpText.getCaretPosition ();
            		uline_current = inpText.getLineOfOffset (ucurrent);
            		ustart = inpText.getLineStartOffset (uline_current);
            		uend = inpText.getLineEndOffset(uline_current);
            		old_line = inpText.getText (ustart,uend-ustart);
            		undo = inpText.getText();
            		undo_caret = ucurrent;
            		// The count uses the line's full length, which for a line that is not the last
            		// includes its newline, so "Title\n" gives six '=' characters. The underline
            		// goes on the following line.
            		new_underline = "=".repeat(old_line.length ()); 
            		if ( uline_current == (uline_count-1 )) 
            			{ inpText.append ("\n" + new_underline + "\n"); }
            		else { inpText.insert (new_underline+"\n", uend); };
                } catch (Exception e) { System.out.println("Exception!"); }
	        	break;
	        case "Invert":
	        	// Same swap as the invert setting: the colours are exchanged and the caret takes
	        	// the new foreground colour. Pressing it twice restores the original colours.
	        	Color c1 = inpText.getForeground();
        		Color c2 = inpText.getBackground();
        		inpText.setForeground(c2);
        		inpText.setBackground(c1);
        		inpText.setCaretColor(c2);
        		break;
	        case "About":
	        	new Intro();					
	        	break;
	        case "Fullscreen":
	        	// full only tracks this toggle; it switches between maximised and normal state
	        	// without removing the window frame.
	        	if (! full) {
		        	frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		        	full = true;
	        	} else {
		        	frame.setExtendedState(JFrame.NORMAL);
		        	full = false;
	        	}
	        	break;
	        case "Exit":
	        	if (exammode) {
	        		// In exam mode the program exits only after the text is on disk: if saving
	        		// fails, Exit does nothing. The archive is then closed with a final version,
	        		// and the background thread is stopped before the process ends.
	        		if (!saved && !save (loaded_file)) { break; };
    			    if (versions != null) {
    			    	history_add();
						System.out.println("Adding to end of TAR file...");
						versions.addend();
    			    }
    			    stop_bgsave();
	        		System.exit(0);	
	        	} else { 
				// Outside exam mode, unsaved changes need an explicit Yes before exiting;
				// answering No keeps the editor open.
				if (! saved) {
    				int result = JOptionPane.showConfirmDialog(frame, "Changes will be lost! Do you really want to exit?", "Exit Confirmation : ", JOptionPane.YES_NO_OPTION);
					if(result == JOptionPane.YES_OPTION){
						frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
						System.exit(0);	
					}
    			} else {
					System.exit(0);
    			}
	        	};
	        	break;
		}
	}
		
	/********************************************
TICKS UPDATE TICKS
********************************************/
    private void update_ticks() {
		// i follows the array index because the null slots come last. The loop stops at About, the
		// last item created, so any slots after it are never checked.
		int i = 0;
	    for(JMenuItem jMenuItem : item) {
	    	if (jMenuItem == null) { continue; };
	        if (jMenuItem.getText().equals("Auto Save")) { item[i].setSelected(auto_save);};
	        if (jMenuItem.getText().equals("Auto Archive")) { item[i].setSelected(auto_arch);};
	        if (jMenuItem.getText().equals("Word Wrap")) { item[i].setSelected(word_wrap);};	        
	        if (jMenuItem.getText().equals("About")) { return; }; 
	        i++;
	    }		
	}

    

	/********************************************
	STOP STOP BACK THREAD - AUTOSAVE
	********************************************/

    public void stop_bgsave () {    	
        // The loop keeps calling stopsave() until the thread is no longer alive, so the caller
        // blocks until the background saver has finished.
        if (bgsave.isAlive()) { 
        	System.out.println ("Thread Running"); 
	    	while(bgsave.isAlive ()) {
	    			bgsave.stopsave();
	    	}
        	System.out.println ("Thread Stopped"); }
        else { System.out.println ("Thread NOT Running"); };    	
    }
    
    
	/********************************************
	WINDOW LISTENER (EXIT CONFIRM)
	********************************************/
	public void windowClosed(WindowEvent e) {
		// Reached after a DISPOSE_ON_CLOSE close set in windowClosing, and it ends the whole
		// process.
		System.out.println ("closed Main window"); 
	    System.exit(0);	
	};
	public void windowActivated(WindowEvent e) {};
	public void windowDeiconified(WindowEvent e) {};
	public void windowIconified(WindowEvent e) {};
	public void windowOpened(WindowEvent e) {};
	public void windowDeactivated(WindowEvent e) {};
	public void windowClosing(WindowEvent e) {
		System.out.println ("closing Main window"); 
		
		// In exam mode a failed save sets DO_NOTHING_ON_CLOSE, so the window stays open. Otherwise
		// the archive is completed and the thread stopped before EXIT_ON_CLOSE takes effect.
		if (exammode) {
			if (!saved && !save (loaded_file)) { frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE); return; };
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		    if (versions != null) {
		    	history_add();
				System.out.println("Adding to end of TAR file...");
				versions.addend();
			    stop_bgsave();
		    }
		}
		else {
		// Closing the confirmation dialog returns neither Yes nor No, so the close operation left
		// from earlier decides what happens.
		if (! saved) {
				int result = JOptionPane.showConfirmDialog(frame, "Changes will be lost! Do you really want to exit?", "Exit Confirmation : ", JOptionPane.YES_NO_OPTION);
				if(result == JOptionPane.YES_OPTION){
					frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				} else if (result == JOptionPane.NO_OPTION) {
					frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				}
				
		} else { frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE); }
		}
	}

	/**
	 * All three document callbacks do the same thing: any insertion, removal or attribute change
	 * marks the text as unsaved and not yet archived, and puts the star in the title.
	 */
	public void insertUpdate(DocumentEvent e) {
		changed = true;
		saved = false;
		update_title();
	}

	public void removeUpdate(DocumentEvent e) {
		changed = true;
		saved = false;		
		update_title();
	}

	public void changedUpdate(DocumentEvent e) {
		changed = true;
		saved = false;
		update_title();
	}  
}
