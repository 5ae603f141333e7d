import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Keeps versions of the document as entries appended to a tar archive, all named with basename,
 * and lets the user browse, preview and restore them.
 */
public class Tar implements ActionListener {
	
	private Vector<TarDescription> tarlist=new Vector<TarDescription>();
	private String tarfile,basename;
	private JTable table;
	private JTextArea preview;
	Notepad parent;
	
	public Tar(Notepad _parent,String filename)
	{
		// The file name must contain a dot or substring throws. For example,
		// "/work/JSmith_1234_Phy_ab12Cd.tar" gives "JSmith_1234_Phy_ab12Cd.txt".
		basename=new File(filename).getName(); // Take filename path out
		basename=basename.substring(0,basename.lastIndexOf(".")); // Drop extension
		basename=basename+".txt"; // Add TXT back
		parent=_parent;
		tarfile=filename;
	}
	
	// Tar files are made up of multiples of 512 byte sectors, the last
	// 1024 bytes should be a string of zeros. If they are, remove them
	private void check_end()
	{
		// Strips the end marker so a new entry follows the last one. Only the block at length
		// minus 1024 is checked before both blocks are cut.
		if (new File(tarfile).exists()) {
			byte[] buffer = new byte[512];
			try {
				RandomAccessFile myfile=new RandomAccessFile(tarfile, "rw");
				// A file under 1024 bytes makes seek throw, reaching the catch with the length
				// unchanged.
				long size=myfile.length();
				// Move to end 1024
				myfile.seek(myfile.length()-1024);
				// Read data
				myfile.read(buffer);
				int zeroed=1;
				for (byte b:buffer) {
					if (b!=0) {
						zeroed=0;
						break;
					}
				}
				// Are all bytes zero?
				if ((zeroed==1)) {
					System.out.println("Removing empty end blocks from TAR");
					myfile.setLength(size-1024);
				}
				myfile.close();
			} catch (IOException e) {
				System.out.println("File exists but problem opening it?!");
			}
		}
	}
	
	public boolean exists()
	{
		// Open the tar file if exists
		if (new File(tarfile).exists())
			return true;
		else
			return false;
	}
	
	// Function to convert decimal to octal
	private long octal(long value)
    {
		// Returns a decimal number whose digits spell the octal value, so Long.toString yields the
		// octal text. For example, 1000 gives 1750.
		long octalNumber=0, i=1;
         
        while (value!=0)
        {
            octalNumber += (value % 8) * i;
            value /= 8;
            i *= 10;
        }
        System.out.println("T:"+octalNumber);
        return octalNumber;
    }
	
	// Add a file to the tar
    public void adddata(final byte[] input_data,final int input_caret)
    {
		long bytes=input_data.length;
		byte[] header=new byte[512];
		
		// Copy the name into the header
		String filename=basename;
		// Raw characters go into bytes 0..99, so the name must be ASCII and under 100 characters
		// to stay inside the name field.
		for (int count=0;count<filename.length();count++)
			header[count]=(byte)filename.charAt(count);
		// Add filesize in octal
		System.out.println("Act Size: "+bytes);
		// Size field: octal digits right aligned in bytes 124..134 with ASCII zero padding, and
		// byte 135 left as null. For example, 1000 bytes becomes "00000001750".
		String astring=Long.toString(octal(bytes)).trim();
		System.out.println("Oct Size: ["+astring+"] Len:"+astring.length());
		// Convert to string and check length. Copy in same way as chksum
		// need to fill unused with ascii zero (48)
		for (int count=0;count<11;count++)
			header[124+count]=48;
		// Copy contents of string in
		for (int count=0;count<astring.length();count++)
			header[135-astring.length()+count]=(byte)astring.charAt(count);
		// Add date in octal
		astring=Long.toString(octal(Instant.now().getEpochSecond())).trim();
		// Convert to string and check length. Copy in same way as chksum
		// need to fill unused with ascii zero (48)
		for (int count=0;count<12;count++)
			header[136+count]=48;
		// Date field: octal epoch seconds right aligned in bytes 136..146, with a null at 147.
		header[147]=0;
		System.out.println("Oct Date: ["+astring+"] Len:"+astring.length());
		// Copy contents of string in
		for (int count=0;count<astring.length();count++)
			header[147-astring.length()+count]=(byte)astring.charAt(count);
		// Checksum
		long checksum=chksum(header);
		// Calculate the checksum in octal in 6 bytes
		String chkstr=Long.toString(octal(checksum)).trim();
		// The checksum above is taken only after name, size and date are filled in, since it sums
		// every header byte.
		System.out.println("M Oct Str: "+chkstr+" Len:"+chkstr.length());
		// Clean the field on header, then copy string in from right to left
		for (int count=0;count<8;count++)
			header[148+count]=48;
		// Checksum field ends with a null then a space,
		// digits are right aligned with leading zeros
		header[154]=0;
		// The six digits occupy bytes 148..153, followed by a null and a space. chksum() counts
		// this whole range as spaces.
		header[155]=32;
		for (int count=0;count<chkstr.length();count++)
			header[154-chkstr.length()+count]=(byte)chkstr.charAt(count);
		// At least one block is used even for empty data. For example, 1000 bytes takes 2 blocks
		// and 24 bytes of zero padding.
		int blocks=0;
		// Count the 512 byte blocks needed for the data
		do {
			blocks+=1;
		} while ((blocks*512)<bytes);
		// Unwritten space
		byte [] spaceleft=new byte[(blocks*512)-(int)bytes];
		// Show block size needed in log
		System.out.println("Blocks needed:"+blocks);
		System.out.println("Block space  :"+(blocks*512));
		// The end marker must be removed before appending. addend() writes it again.
		check_end();
		try {
			File mfile = new File(tarfile);
			FileOutputStream fos = new FileOutputStream(mfile, true);
			fos.write(header);
			fos.write(input_data);
			fos.write(spaceleft);
			fos.close();
		} catch (IOException e) {
			System.out.println("File exists but problem opening it?!");
		}
    }
	
	// Function to display and restore frozen states
	public void listdata()
	{
		list(); // Get data
		JFrame mainfr=new JFrame("Archive Browser");
		// Create objects
		JLabel lab1=new JLabel("Choose a point to preview or restore:");
		JButton bpreview=new JButton("Preview");
		bpreview.addActionListener(this);
		bpreview.setActionCommand("Preview");
		JButton brestore=new JButton("Restore");
		brestore.addActionListener(this);
		brestore.setActionCommand("Restore");
		// Create the table
		String[] headernames = {"Document", "Size","Date","Time"};
		DefaultTableModel model = new DefaultTableModel(headernames,0);
		// Cells are read-only and rows are unsorted, so a selected row index is also the tarlist
		// index.
		table = new JTable(model) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false; // Prevent editing
			}
		};
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setPreferredScrollableViewportSize(new Dimension(500, 200));
		Iterator<TarDescription> iterator = tarlist.iterator();
		while (iterator.hasNext()) {
			TarDescription value = iterator.next();
			model.addRow(new Object[]{value.name,value.bytes,value.date,value.time});
		}
		JScrollPane listScrollPane = new JScrollPane();
		listScrollPane.setViewportView(table);
		// Now create the specimen preview area
		preview=new JTextArea("Select a document above to see a preview",18,40);
		preview.setDisabledTextColor(Color.BLACK);
		preview.setEnabled(false);
		JScrollPane preScrollPane = new JScrollPane();
		preScrollPane.setViewportView(preview);
		// Create and set up the window.
		JPanel outer_pan=new JPanel();
		// Create a groupLayout
		GroupLayout layout = new GroupLayout(outer_pan);
		outer_pan.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		layout.setHorizontalGroup(
			layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(lab1)
					.addComponent(listScrollPane)
					.addComponent(preScrollPane)
					.addGroup(layout.createSequentialGroup()
								.addComponent(bpreview)
								.addComponent(brestore)
					)
				)
		);
		layout.setVerticalGroup(
			layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(lab1)
				)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(listScrollPane)
				)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(preScrollPane)
				)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(bpreview)
					.addComponent(brestore)
				)
		);
		// Add content to the window.
		mainfr.add(outer_pan);
		//Display the window.
		mainfr.pack();
		mainfr.setLocationRelativeTo(null);
		mainfr.setVisible(true);
	}
	
	// Function for JTAR buttons
	public void actionPerformed(ActionEvent evt)
	{
		switch(evt.getActionCommand()) {
			case "Preview":
				int selectedRowIndex = table.getSelectedRow();
				if (selectedRowIndex>=0)
					loaddata(tarfile,tarlist.get(selectedRowIndex).pos,false);
				break;
			case "Restore":
				// Restore replaces the editor text, so it asks first. Preview only fills the text
				// area.
				if (JOptionPane.showConfirmDialog(null, "Restoring this document will overwrite the existing text, are you sure you wish to proceed?", "Are you sure?", JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
					selectedRowIndex = table.getSelectedRow();
					if (selectedRowIndex>=0)
						loaddata(tarfile,tarlist.get(selectedRowIndex).pos,true);
				}
				break;
		}				
	}
	
	// Extract data from a tar file at a specific position,
	// last command is true for restore or false for preview
	private boolean loaddata(String filename,int start_pos,boolean restore)
	{
		boolean result=false;
		File myfile=new File(filename);
		if (myfile.exists()) {
			byte[] header = new byte[512];
			byte[] data;
			long bytes = myfile.length();
			System.out.println("Tar Size: "+bytes);
			try {
				FileInputStream in = new FileInputStream(myfile);
				// start_pos is the header offset recorded by list().
				in.skip(start_pos);
				if (in.read(header)>0) {
					// Read the filename for prosterity
					String fn=new String(header, 0, 100).trim();
					System.out.println(fn);
					// Now get the actual file size in bytes
					String actstr=new String(header, 124,11);
					// Only the 11 digit bytes are parsed, in base 8, which skips the null at byte
					// 135.
					int actsize=Integer.parseInt(actstr, 8);
					data = new byte[actsize];
					in.read(data); // now read the file
					// The data is decoded with the platform default charset.
					String result_str=new String(data);
					// Now either restore or preview
					if (restore)
						parent.inpText.setText(result_str);
					else
						preview.setText(result_str);
					result=true;
				}
				in.close(); // close input
			} catch (IOException e) {
				System.out.println("File exists but problem opening it?!");
			}
		}
		return result;
	}
	
	// Add a separate end to The tar archive
	public void addend()
	{
		// Appends two zero 512 byte blocks, which check_end() strips before the next adddata().
		// Nothing is written when the archive does not exist yet.
		try {
			File mfile = new File(tarfile);
			// Add 1024 zero bytes as the end marker
			if (mfile.exists()) {
				FileOutputStream fos = new FileOutputStream(mfile, true);
				byte[] empty=new byte[512];
				fos.write(empty);
				fos.write(empty);
				fos.close();
				System.out.println("Adding end to Tar file.");
			} else
				System.out.println("No Tar file to add end too.");
		} catch (IOException e) {
			System.out.println("File exists but problem opening it?!");
		}		
	}
	
	// Calculate the tar header checksum, bytes 148..155
	// are counted as spaces (0x20)
	private long chksum(byte[] header)
	{
		// Sums the unsigned header bytes, counting the eight checksum bytes as spaces, so that
		// field adds 256 whatever it holds.
		long checksum=0;
		int count=0;
		for (final byte b : header) {
			if ((count<148) || (count>155))
				checksum+=Byte.toUnsignedInt(b);
			else
				checksum+=32; // Treat as space
			count++;
		}
		System.out.println("Calc: "+checksum+" ("+count+")");
		String cs=Long.toString(octal(checksum)).trim();
		System.out.println("Oct Str: "+cs+" Len:"+cs.length());
		return checksum;
	}
	
	// Read the headers of the tar file into tarlist
	private void list()
	{
		// Walks the archive header by header. It stops at end of file, at an empty name (the zero
		// end marker), or when pos reaches the file length.
		File mfile=new File(tarfile);
		if (mfile.exists()) {
			byte[] header = new byte[512];
			long bytes = mfile.length();
			System.out.println("Tar Size: "+bytes);
			// Clear the old list
			tarlist.clear();
			// Now process and read in file memory
			try {
				int pos=0;
				FileInputStream in = new FileInputStream(mfile);
				int len;
				do {
					len=in.read(header);
					System.out.println("Read: "+len);
					if (len<=0)
						break;
					// Disect the header info into a class object for later handling					
					String fname=new String(header, 0, 100).trim();
					// Empty filename, end of file
					if (fname.equals(""))
						break;
					String sizestr=new String(header, 124,11);
					String datestr=new String(header,136,11);
					System.out.println("File: ["+fname+"]");
					System.out.println("Size: "+sizestr+" in octal");
					// Now get the actual file size in bytes
					int actsize=Integer.parseInt(sizestr, 8);
					System.out.println("actu: "+actsize);
					System.out.println("Date: ["+datestr+"] in Octal");
					// now the actual
					long epoch=Long.parseLong(datestr, 8);
					// Get date and Time versions
					Instant instant=Instant.ofEpochSecond(epoch);
					// Epoch seconds are shown in the system time zone.
					LocalDate date=instant.atZone(ZoneId.systemDefault()).toLocalDate();
					DateTimeFormatter formatter=DateTimeFormatter.ofPattern("dd / MM / yyyy");
					String text=formatter.format(date);
					System.out.println(epoch+" => "+text);
					int hour=instant.atZone(ZoneId.systemDefault()).getHour();
					int mins=instant.atZone(ZoneId.systemDefault()).getMinute();
					// Pads minutes to two digits, so 5 becomes "05". Hours are not padded.
					String minstr=""+mins;
					if (minstr.length()==1)
						minstr="0"+mins;
					System.out.println("Time => "+hour+":"+minstr);
					// Add the data as an element in a Vector for later
					TarDescription entry=new TarDescription();
					entry.name=fname;
					entry.pos=pos;
					entry.bytes=actsize;
					entry.date=text;
					entry.time=hour+":"+minstr;
					tarlist.add(entry);
					// Stored checksum field
					String chkstr=new String(header, 148,6);
					System.out.println("Magic: ["+chkstr+"]");
					int val=Integer.parseInt(chkstr, 8);
					System.out.println("Value: "+val);
					// Chksum
					chksum(header);
					// Skip the data blocks of this entry
					int blks=0;
					// Mirrors the rounding in adddata(): 1000 bytes skips 1024, and an empty entry
					// still skips 512.
					do {
						blks+=512;	
					} while (blks<actsize);
					in.skip(blks);
					// pos stays the offset of the next header, which is later passed to
					// loaddata().
					pos+=512+blks;
					System.out.println("Blk Size: "+blks);
				} while (pos<bytes);
				in.close(); // close input
			} catch (IOException e) {
				System.out.println("File exists but problem opening it?!");
			}
		} else {
			System.out.println("Cannot find file "+tarfile);
		}
	}
}
