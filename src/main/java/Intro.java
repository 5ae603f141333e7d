/*
 * Shows a modal welcome dialog with usage tips, a home page button and an optional image button,
 * each button opening a web page in the system browser. The constructor lays out the labels and
 * buttons, then displays itself, blocking the caller until the dialog is closed. Button clicks
 * reach actionPerformed, which maps each action command to a URL and passes it to openWebpage.
 */
import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class Intro extends JDialog implements ActionListener {
	Font infofont=new Font("Verdana", Font.PLAIN, 12);
	Font myfont=new Font("Verdana", Font.PLAIN, 16);
	
	public Intro()
	{
		super (new Frame(), "Welcome");
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setResizable(false);

		JPanel mypanel=new JPanel();
		mypanel.setLayout(new BoxLayout(mypanel,BoxLayout.PAGE_AXIS));
		JPanel adpanel=new JPanel();
		adpanel.setBorder(new EmptyBorder(10,10,10,10));
		adpanel.setLayout(new BoxLayout(adpanel,BoxLayout.PAGE_AXIS));
		JLabel mylabel0=new JLabel("<html><b>Hints and tips</b><br>"+
								   "To prevent loss of work, enable the following:<br>"+
								   "* Auto Archive saves document versions to a portable Tar file.<br>"+
								   "* Auto Save saves changes as you work.<br><br></html>");
		mylabel0.setFont(myfont);
		adpanel.add(mylabel0);
		JLabel mylabel1=new JLabel("<html><b>Home Page</b><br>"+
							"Click the button below to find updates and more applications!</html>");
		mylabel1.setFont(myfont);
		adpanel.add(mylabel1);
		JButton b1=new JButton("Visit http://homepage.example");
		b1.addActionListener(this);
		b1.setActionCommand("homepage");
		adpanel.add(b1);

		JLabel mylabel2=new JLabel("<html><br><b>Support This Application</b><br>"+
							"Save money shopping online with the UK's<br>"+
							"leading cashback website! Click the button below to find out more!</html>");
		mylabel2.setFont(myfont);
		adpanel.add(mylabel2);

		// Create a button that loads and displays an ad image
		try {
			// The image is looked up on the classpath relative to this class. A missing resource
			// throws into the catch below, and a format ImageIO cannot read returns null; either
			// way the dialog still shows, just without this button.
			final BufferedImage myImage = ImageIO.read(getClass().getResource("ads/topcashback.png"));
			if (myImage!=null) {
				JButton b2=new JButton();
				b2.setIcon(new ImageIcon(myImage));
				b2.setBorderPainted(false);
				b2.addActionListener(this);
				b2.setActionCommand("playasia");
				adpanel.add(b2);
			}
		} catch (Exception e) {
			System.out.println(e);
		}
		
		mypanel.setLayout(new BorderLayout());
		mypanel.add(adpanel,BorderLayout.CENTER);
		add(mypanel);
		pack();
		// A null reference centres the dialog on the screen.
		setLocationRelativeTo(null);
		this.setVisible(true);
	}
	
	// Function to open the browser with the defined URL
	public static void openWebpage(String urlString)
	{
		try {
			Desktop.getDesktop().browse(new URL(urlString).toURI());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void actionPerformed(ActionEvent e) 
	{
		// Act on button presses
		switch (e.getActionCommand()) {
			case "close":
				dispose();
				break;
			case "homepage":
				openWebpage("http://homepage.example");
				break;
			case "playasia":
				openWebpage("https://www.topcashback.co.uk/ref/REFERRAL_ID");
				break;
		}
	}
}
