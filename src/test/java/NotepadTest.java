/*
 * Tests each user-facing job of the editor by driving it as a user would: write settings.txt,
 * construct Notepad, then click its menu items and answer the dialogs they open. Dialogs are
 * answered by helper threads registered through Ui.answer, Ui.press or Ui.choose, so each answer
 * must be registered before the click or start that shows its window. Saves and archives are
 * checked by reading the files back from a fresh folder from Ui.dir(). After each test every
 * window is hidden, so the next test only finds windows of its own.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// One test for each job, as a user starts it: settings.txt, new Notepad(), then the menus
class NotepadTest {

	/**
	 * Title of the exam details window; RulesTest waits for it through this constant as well.
	 */
	static final String PROMPT = "Please enter your details below";

	@AfterEach
	void tidy() {
		// Hides the windows rather than disposing them, since dispose would quit Notepad; a test
		// that left a dialog showing would otherwise be answered by a later test's helper thread.
		Ui.hide_all();
	}

	static String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}

	/**
	 * Gives the test a document that already has a file name, by starting outside exam mode and
	 * running Save As; the file choice is registered before the click so the dialog is answered
	 * when it opens.
	 */
	static Notepad named(File file, String text) throws Exception {
		Notepad n = Ui.start("exam=false\n");
		n.inpText.setText(text);
		Ui.choose("Save As", file);
		Ui.click(n, "Save As...");
		return n;
	}

	static void gone(File dir) {
		// Deletes only the files directly inside and then the folder; a folder inside it would
		// make the last delete fail and leave the folder in place.
		for (File f : dir.listFiles()) { f.delete(); }
		dir.delete();
	}

	// Answers the failure message, noting that it was shown
	static boolean[] failure() {
		// A one-element array, because the answering lambda runs on the event thread and can only
		// set a field of an effectively final object; the caller reads it after the click.
		boolean[] shown = new boolean[1];
		Ui.answer("Not saved!", w -> { shown[0] = true; Ui.button(w, "OK").doClick(); });
		return shown;
	}

	static long printed(File folder, long since) {
		File[] files = folder.listFiles();
		// Counts files changed at or after since; a missing folder gives null from listFiles and
		// counts as 0 jobs.
		return files == null ? 0 : Arrays.stream(files).filter(f -> f.lastModified() >= since).count();
	}

	static JTable browser() {
		// Waits up to 200 tries of 50 ms for the browser window, then returns the first JTable
		// found in its component tree.
		return Ui.find(Ui.await("Archive Browser"), JTable.class, t -> true);
	}

	@Test
	void first_start_asks_and_writes_settings() throws Exception {
		// The answer for the settings question is registered before start, and start(null) answers
		// no Welcome itself, so the next line handles it.
		Ui.press("Create Settings File", "No");
		Ui.answer("Welcome", Window::dispose);
		Notepad n = Ui.start(null);
		// Answering No writes a settings file with exam mode off and the display defaults, and
		// leaves New enabled.
		assertTrue(read(new File("settings.txt")).endsWith("\nexam=false\ncentrenumber=\nsavelocation=\n# Display defaults\ninvert=false\nfontsize=0\nwordwrap=true\n"));
		assertTrue(Ui.item(n, "New").isEnabled());

		// Answering Yes leads to the exam details prompt, whose filled answer must be registered
		// too; the saved settings then hold exam=true and New is disabled.
		Ui.press("Create Settings File", "Yes");
		Ui.answer(PROMPT, w -> Ui.fill((ExamPrompt) w, "Ada", "1234", "Physics", true));
		n = Ui.start(null);
		assertTrue(read(new File("settings.txt")).contains("exam=true\n"));
		assertFalse(Ui.item(n, "New").isEnabled());
	}

	@Test
	void settings_are_applied_at_start() throws Exception {
		Notepad n = Ui.start("exam=false\ninvert=true\nfontsize=4\nwordwrap=false\n");
		JTextArea plain = new JTextArea();
		// fontsize=4 is expected to give 20 points, four above the 16 that later tests treat as
		// the default.
		assertEquals(20, n.inpText.getFont().getSize());
		// Inverted colours swap the plain text area's foreground and background.
		assertEquals(plain.getBackground(), n.inpText.getForeground());
		assertEquals(plain.getForeground(), n.inpText.getBackground());
		assertFalse(n.inpText.getLineWrap());
		assertFalse(Ui.item(n, "Word Wrap").isSelected());
	}

	@Test
	void splash_shows_outside_exam_mode_only() throws Exception {
		boolean[] seen = new boolean[1];
		Ui.answer("Welcome", w -> { seen[0] = true; w.dispose(); });
		Files.writeString(Path.of("settings.txt"), "exam=false\n");
		new Notepad();
		assertTrue(seen[0]);

		// The count of Intro windows is taken first so that any still listed from the non-exam
		// start above do not count; an exam start must add none.
		long intros = Arrays.stream(Window.getWindows()).filter(w -> w instanceof Intro).count();
		Ui.exam("exam=true\nsavelocation=" + Ui.dir() + "\n", "Ada");
		assertEquals(intros, Arrays.stream(Window.getWindows()).filter(w -> w instanceof Intro).count());
	}

	@Test
	void exam_mode_names_saves_and_archives() throws Exception {
		File dir = Ui.dir();
		boolean[] enabled = new boolean[2];
		Ui.answer(PROMPT, w -> {
			ExamPrompt p = (ExamPrompt) w;
			// With a two-digit candidate number and Done not pressed, the prompt is expected to
			// keep Done disabled and the centre field disabled, before the valid answer is filled
			// in and Done pressed.
			Ui.fill(p, "Ada Lovelace", "12", "Physics", false);
			enabled[0] = Ui.button(p, "Done").isEnabled();
			enabled[1] = p.cent_inp.isEnabled();
			Ui.fill(p, "Ada Lovelace", "1234", "Physics", true);
		});
		Notepad n = Ui.start("exam=true\ncentrenumber=56789\nsavelocation=" + dir + "\n");
		assertFalse(enabled[0]);
		assertFalse(enabled[1]);
		// The name expected is the first initial and last name, the candidate number, the first
		// three letters of the subject and six random letters or digits.
		assertTrue(n.loaded_file.matches(dir + "/ALovelace_1234_Phy_[a-zA-Z0-9]{6}\\.txt"), n.loaded_file);
		assertEquals(n.loaded_file.replace(".txt", ".tar"), n.tar_file);
		String date = new SimpleDateFormat("dd / MM / yyyy").format(new Date());
		assertEquals("Candidate Name: Ada Lovelace\nCandidate Number: 1234\nCentre Number: 56789\nSubject: Physics\nDate: " + date + "\n\n",
				n.inpText.getText());
		// Exam mode locks out every item that could change the file or leave it, and turns Auto
		// Save and Auto Archive on.
		for (String name : new String[] { "New", "Open...", "Save As...", "About", "Auto Save", "Auto Archive" }) {
			assertFalse(Ui.item(n, name).isEnabled(), name);
		}
		assertTrue(Ui.item(n, "Save").isEnabled());
		assertTrue(Ui.item(n, "Auto Save").isSelected() && Ui.item(n, "Auto Archive").isSelected());

		n.inpText.append("Answer 1");
		// One history() pass saves the text and archives it; 1024 bytes is one 512-byte header
		// plus one data block, with no end blocks yet.
		n.history();
		assertEquals(n.inpText.getText(), read(new File(n.loaded_file)));
		assertEquals(1024, new File(n.tar_file).length());
	}

	@Test
	void new_asks_before_clearing() throws Exception {
		Notepad n = Ui.start("exam=false\n");
		n.inpText.setText("draft");
		// Each press is registered before its own click: No keeps the text, Yes clears it.
		Ui.press("New", "No");
		Ui.click(n, "New");
		assertEquals("draft", n.inpText.getText());
		Ui.press("New", "Yes");
		Ui.click(n, "New");
		assertEquals("", n.inpText.getText());
	}

	@Test
	void open_txt_with_its_tar_turns_auto_archive_on() throws Exception {
		File dir = Ui.dir();
		File txt = new File(dir, "essay.txt");
		Files.writeString(txt.toPath(), "line one\nline two\n");
		// A tar with the same base name beside the text file is what makes opening the text file
		// turn Auto Archive on.
		new Tar(null, dir + "/essay.tar").adddata("v0".getBytes(), 0);
		Notepad n = Ui.start("exam=false\n");
		Ui.choose("Open", txt);
		Ui.click(n, "Open...");
		assertEquals("line one\nline two\n", n.inpText.getText());
		assertEquals(txt + " - Notepad Minor", n.frame.getTitle());
		assertTrue(Ui.item(n, "Auto Archive").isSelected());
	}

	@Test
	void open_tar_lists_its_entries() throws Exception {
		File tar = new File(Ui.dir(), "essay.tar");
		Tar versions = new Tar(null, tar.toString());
		versions.adddata("one".getBytes(), 0);
		versions.adddata("three".getBytes(), 1);
		versions.addend();
		Notepad n = Ui.start("exam=false\n");
		Ui.choose("Open", tar);
		Ui.click(n, "Open...");
		JTable table = browser();
		assertEquals(2, table.getRowCount());
		// Row 1 is the second entry, named after the tar with .txt; its size of 5 is the length of
		// "three".
		assertEquals("essay.txt", table.getValueAt(1, 0));
		assertEquals(5L, table.getValueAt(1, 1));
	}

	@Test
	void save_and_save_as_write_the_text() throws Exception {
		File dir = Ui.dir();
		Notepad n = Ui.start("exam=false\n");
		n.inpText.setText("first");
		// Save on an unnamed document falls through to the Save As dialog, and the chosen name
		// notes gets .txt added.
		Ui.choose("Save As", new File(dir, "notes"));
		Ui.click(n, "Save");
		assertEquals("first", read(new File(dir, "notes.txt")));
		assertEquals(dir + "/notes.txt - Notepad Minor", n.frame.getTitle());

		n.inpText.setText("second");
		Ui.click(n, "Save");
		assertEquals("second", read(new File(dir, "notes.txt")));

		Ui.choose("Save As", new File(dir, "other.txt"));
		Ui.click(n, "Save As...");
		assertEquals("second", read(new File(dir, "other.txt")));
		assertEquals(dir + "/other.txt - Notepad Minor", n.frame.getTitle());

		// The folder is gone: the failure is shown and the document stays unsaved
		gone(dir);
		n.inpText.setText("third");
		boolean[] shown = failure();
		Ui.click(n, "Save");
		assertTrue(shown[0]);
		// A leading * in the title marks the document as unsaved.
		assertEquals("*" + dir + "/other.txt - Notepad Minor", n.frame.getTitle());
	}

	@Test
	void export_writes_a_copy_and_keeps_the_name() throws Exception {
		File dir = Ui.dir();
		Notepad n = named(new File(dir, "shop.txt"), "milk");
		Ui.choose("Export As", new File(dir, "copy"));
		Ui.click(n, "Export...");
		assertEquals("milk", read(new File(dir, "copy.txt")));
		// Export writes only the copy; the loaded file and the title keep the name from Save As.
		assertEquals(dir + "/shop.txt", n.loaded_file);
		assertEquals(dir + "/shop.txt - Notepad Minor", n.frame.getTitle());

		// A folder in the way: the failure is shown
		new File(dir, "sub.txt").mkdir();
		boolean[] shown = failure();
		Ui.choose("Export As", new File(dir, "sub.txt"));
		Ui.click(n, "Export...");
		assertTrue(shown[0]);
	}

	@Test
	void print_sends_the_text_to_the_printer() throws Exception {
		// cups-pdf writes each job under ~/PDF, named after the job
		File pdfs = new File(System.getProperty("user.home"), "PDF");
		// Rounded down to a whole second, for example 12345 ms becomes 12000, so a file whose time
		// is stored in whole seconds is not missed.
		long start = System.currentTimeMillis() / 1000 * 1000;
		Notepad n = Ui.start("exam=false\n");
		n.inpText.setText("Print me");
		Ui.press("Print", "Print");
		Ui.click(n, "Print...");
		// Waits up to 60 tries of 500 ms for the job's file to appear.
		for (int tries = 0; tries < 60 && printed(pdfs, start) == 0; tries++) { Thread.sleep(500); }
		assertEquals(1, printed(pdfs, start));
	}

	@Test
	void information_shows_the_file_state() throws Exception {
		File file = new File(Ui.dir(), "info.txt");
		Notepad n = named(file, "text");
		Object[] message = new Object[1];
		Ui.answer("File Information", w -> {
			message[0] = Ui.find(w, JOptionPane.class, p -> true).getMessage();
			Ui.button(w, "OK").doClick();
		});
		Ui.click(n, "Information");
		// Right after Save As no tar file is set, and the message is expected to show Saved and
		// Changed both true.
		assertEquals("Filename:" + file + "\nTar File:null\n\nSaved:true\nChanged:true", message[0]);
	}

	@Test
	void exam_close_saves_and_ends_the_tar() throws Exception {
		File dir = Ui.dir();
		Notepad n = Ui.exam("exam=true\nsavelocation=" + dir + "\n", "Ada Lovelace");
		n.inpText.append("Final answer");
		// The folder is gone: Exit and the window's close keep the work open
		gone(dir);
		// Exit and the window's close each show their own failure message, so each needs its own
		// answer registered before it.
		Ui.press("Not saved!", "OK");
		Ui.click(n, "Exit");
		Ui.press("Not saved!", "OK");
		// windowClosing is called directly, so the test reads the close operation it leaves
		// instead of letting the frame close.
		n.windowClosing(null);
		assertEquals(JFrame.DO_NOTHING_ON_CLOSE, n.frame.getDefaultCloseOperation());
		dir.mkdir();
		n.windowClosing(null);
		assertEquals(JFrame.EXIT_ON_CLOSE, n.frame.getDefaultCloseOperation());
		assertEquals(n.inpText.getText(), read(new File(n.loaded_file)));
		byte[] tar = Files.readAllBytes(Path.of(n.tar_file));
		// One entry of header plus one data block followed by the two zero end blocks: 512 + 512 +
		// 1024 = 2048, with the text at offset 512.
		assertEquals(2048, tar.length);
		assertTrue(new String(tar, 512, 512).startsWith(n.inpText.getText()));
		assertArrayEquals(new byte[1024], Arrays.copyOfRange(tar, 1024, 2048));
	}

	@Test
	void close_after_a_no_works_once_saved() throws Exception {
		Notepad n = Ui.start("exam=false\n");
		n.inpText.setText("x");
		// Answering No to the exit question leaves the window open while unsaved; once saved, the
		// close goes ahead without a question.
		Ui.press("Exit Confirmation : ", "No");
		n.windowClosing(null);
		assertEquals(JFrame.DO_NOTHING_ON_CLOSE, n.frame.getDefaultCloseOperation());
		Ui.choose("Save As", new File(Ui.dir(), "closed"));
		Ui.click(n, "Save");
		n.windowClosing(null);
		assertNotEquals(JFrame.DO_NOTHING_ON_CLOSE, n.frame.getDefaultCloseOperation());
	}

	@Test
	void edit_undo_cut_copy_paste() throws Exception {
		Notepad n = Ui.start("exam=false\n");
		n.inpText.setText("one");
		// Undo right after setText leaves the text as it is.
		Ui.click(n, "Undo");
		assertEquals("one", n.inpText.getText());
		n.inpText.setCaretPosition(3);
		// The key press comes between the two edits; Undo is then expected to remove only the
		// appended " two".
		n.inpText.dispatchEvent(new KeyEvent(n.inpText, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
		n.inpText.append(" two");
		Ui.click(n, "Undo");
		assertEquals("one", n.inpText.getText());

		// Copy "one", paste at 3 gives "oneone"; cutting "on" gives "eone" with the caret at 0;
		// pasting there gives "oneone" again.
		n.inpText.select(0, 3);
		Ui.click(n, "Copy");
		n.inpText.setCaretPosition(3);
		Ui.click(n, "Paste");
		assertEquals("oneone", n.inpText.getText());
		n.inpText.select(0, 2);
		Ui.click(n, "Cut");
		assertEquals("eone", n.inpText.getText());
		Ui.click(n, "Paste");
		assertEquals("oneone", n.inpText.getText());
	}

	@Test
	void line_duplicate_and_underline() throws Exception {
		Notepad n = Ui.start("exam=false\n");
		n.inpText.setText("abc\ndef");
		// Caret at 1 lies in "abc", so that line is duplicated; the underline then goes below
		// "def" with one = per character.
		n.inpText.setCaretPosition(1);
		Ui.click(n, "Duplicate");
		assertEquals("abc\nabc\ndef", n.inpText.getText());
		n.inpText.setCaretPosition(n.inpText.getText().length());
		Ui.click(n, "Underline");
		assertEquals("abc\nabc\ndef\n===\n", n.inpText.getText());
	}

	@Test
	void bullet_marks_the_lines_of_the_caret_or_selection() throws Exception {
		Notepad n = Ui.start("exam=false\n");
		n.inpText.setText("Draft one of the essay\nSecond point");
		n.inpText.setCaretPosition(2);
		// Caret at 2 bullets only the first line; a selection from 4 to 30 crosses the newline at
		// 24, so both lines get one; caret at 3 in "a\nb" is on line b only.
		Ui.click(n, "Bullet");
		assertEquals("* Draft one of the essay\nSecond point", n.inpText.getText());
		n.inpText.select(4, 30);
		Ui.click(n, "Bullet");
		assertEquals("* * Draft one of the essay\n* Second point", n.inpText.getText());
		n.inpText.setText("a\nb");
		n.inpText.setCaretPosition(3);
		Ui.click(n, "Bullet");
		assertEquals("a\n* b", n.inpText.getText());
	}

	@Test
	void word_wrap_tick_stays_with_wrapping() throws Exception {
		Notepad n = named(new File(Ui.dir(), "wrap.txt"), "text");
		Ui.click(n, "Word Wrap");
		// Toggling Auto Save must not change the Word Wrap tick or the text area's wrapping.
		Ui.click(n, "Auto Save");
		assertFalse(Ui.item(n, "Word Wrap").isSelected());
		assertFalse(n.inpText.getLineWrap());
	}

	@Test
	void view_fullscreen_invert_and_zoom() throws Exception {
		Notepad n = Ui.start("exam=false\n");
		// Maximised: wider than halfway from the normal 800 to the screen's width
		int half = (800 + Toolkit.getDefaultToolkit().getScreenSize().width) / 2;
		Ui.click(n, "Fullscreen");
		for (int tries = 0; tries < 40 && n.frame.getWidth() < half; tries++) { Thread.sleep(100); }
		assertTrue(n.frame.getWidth() > half);
		Ui.click(n, "Fullscreen");
		for (int tries = 0; tries < 40 && n.frame.getWidth() > half; tries++) { Thread.sleep(100); }
		assertTrue(n.frame.getWidth() < half);

		JTextArea plain = new JTextArea();
		Ui.click(n, "Invert");
		assertEquals(plain.getBackground(), n.inpText.getForeground());
		assertEquals(plain.getForeground(), n.inpText.getBackground());

		// Zoom In adds 2 to reach 18; Zoom Out is expected to stop at 16, so 18, 16, then 16; Zoom
		// Default returns 16 after another Zoom In.
		Ui.click(n, "Zoom In");
		assertEquals(18, n.inpText.getFont().getSize());
		Ui.click(n, "Zoom Out");
		Ui.click(n, "Zoom Out");
		assertEquals(16, n.inpText.getFont().getSize());
		Ui.click(n, "Zoom In");
		Ui.click(n, "Zoom Default");
		assertEquals(16, n.inpText.getFont().getSize());
	}

	@Test
	void auto_save_saves_a_named_document() throws Exception {
		File dir = Ui.dir();
		Notepad n = Ui.start("exam=false\n");
		n.inpText.setText("a");
		// The Save As answer is used when Auto Save is turned on with an unnamed document, which
		// names it auto.txt.
		Ui.choose("Save As", new File(dir, "auto"));
		Ui.click(n, "Auto Save");
		assertTrue(Ui.item(n, "Auto Save").isSelected());
		n.inpText.append(" more");
		n.history();
		assertEquals("a more", read(new File(dir, "auto.txt")));
		gone(dir);
		n.inpText.append(" lost");
		Ui.press("Not saved!", "OK");
		// With the folder gone, the auto save fails and saved stays false.
		n.history();
		assertFalse(n.saved);
	}

	@Test
	void auto_archive_appends_changed_versions() throws Exception {
		File dir = Ui.dir();
		Notepad n = named(new File(dir, "arch.txt"), "v1");
		Ui.click(n, "Auto Archive");
		n.history();
		n.inpText.append(" v2");
		n.history();
		n.history();
		Ui.click(n, "Auto Archive");
		assertFalse(Ui.item(n, "Auto Archive").isSelected());
		// The system tar lists three entries and exits with 0, so the archive is readable once
		// Auto Archive is turned off.
		Process tar = new ProcessBuilder("tar", "-tf", "arch.tar").directory(dir).start();
		assertEquals("arch.txt\narch.txt\narch.txt\n", new String(tar.getInputStream().readAllBytes()));
		assertEquals(0, tar.waitFor());
	}

	@Test
	void browse_archive_previews_and_restores() throws Exception {
		Notepad n = named(new File(Ui.dir(), "browse.txt"), "v1");
		Ui.click(n, "Auto Archive");
		n.history();
		n.inpText.setText("v2 longer");
		n.history();
		Ui.click(n, "Browse Archive");
		JTable table = browser();
		assertEquals(2, table.getRowCount());
		// Row 1 holds the second version; its size 9 is the length of "v2 longer".
		assertEquals(Arrays.asList("browse.txt", 9L, new SimpleDateFormat("dd / MM / yyyy").format(new Date())),
				Arrays.asList(table.getValueAt(1, 0), table.getValueAt(1, 1), table.getValueAt(1, 2)));
		Window frame = Ui.await("Archive Browser");
		table.setRowSelectionInterval(0, 0);
		Ui.click(Ui.button(frame, "Preview"));
		assertEquals("v1", Ui.find(frame, JTextArea.class, t -> true).getText());
		// Restore asks for confirmation, so Yes is registered before the click.
		Ui.press("Are you sure?", "Yes");
		Ui.click(Ui.button(frame, "Restore"));
		assertEquals("v1", n.inpText.getText());
	}

	@Test
	void archive_browser_shows_the_calendar_year() throws Exception {
		File dir = Ui.dir();
		Files.writeString(new File(dir, "notes.txt").toPath(), "one line\n");
		// A late-December time is where a week-based year would differ from the calendar year, so
		// the v7 tar is built with one to check the year shown.
		new ProcessBuilder("tar", "--format=v7", "--mtime=2026-12-28 10:00:00", "-cf", "dec.tar", "notes.txt").directory(dir).start().waitFor();
		Notepad n = Ui.start("exam=false\n");
		Ui.choose("Open", new File(dir, "dec.tar"));
		Ui.click(n, "Open...");
		JTable table = browser();
		assertEquals("28 / 12 / 2026", table.getValueAt(0, 2));
		assertEquals("10:00", table.getValueAt(0, 3));
	}

	@Test
	void about_shows_homepage_and_ad_buttons() throws Exception {
		Notepad n = Ui.start("exam=false\n");
		AbstractButton[] buttons = new AbstractButton[2];
		Ui.answer("Welcome", w -> {
			buttons[0] = Ui.button(w, "homepage");
			buttons[1] = Ui.button(w, "playasia");
			w.dispose();
		});
		Ui.click(n, "About");
		assertNotNull(buttons[0]);
		assertNotNull(buttons[1].getIcon());
	}
}
