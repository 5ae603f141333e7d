/*
 * Tests the rules the editor's jobs depend on: how Tar appends versions and ends an archive, how
 * the exam prompt builds a file name, and how bad settings are passed over. The tar test checks
 * byte lengths, reads the archive back with the system tar, and previews an entry in the browser
 * window that listdata opens.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;

import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// The rules that the jobs rest on: the tar format, the exam file name and the settings
class RulesTest {

	@AfterEach
	void tidy() {
		Ui.hide_all();
	}

	@Test
	void tar_versions_read_back_after_the_end_is_stripped() throws Exception {
		File tar = new File(Ui.dir(), "doc.tar");
		String long_text = "x".repeat(700);
		Tar versions = new Tar(null, tar.toString());
		versions.adddata("first".getBytes(), 0);
		versions.adddata(long_text.getBytes(), 1);
		versions.addend();
		// "first" takes a header and one data block, 700 bytes take a header and two blocks: 5
		// blocks of 512, then the 1024-byte end.
		assertEquals(512 * 5 + 1024, tar.length());
		versions.adddata("third".getBytes(), 2);
		versions.addend();
		// Adding after addend drops the old end first: 5 + 2 more blocks, then a single new end.
		assertEquals(512 * 7 + 1024, tar.length());

		// GNU tar checks each header's checksum and reads each entry by its size
		Process gnu = new ProcessBuilder("tar", "-xOf", tar.toString()).start();
		assertEquals("first" + long_text + "third", new String(gnu.getInputStream().readAllBytes()));
		assertEquals(0, gnu.waitFor());

		versions.listdata();
		Window frame = Ui.await("Archive Browser");
		JTable table = Ui.find(frame, JTable.class, t -> true);
		assertEquals(3, table.getRowCount());
		// Row 1 is the 700-byte entry; selecting row 2 previews the third version.
		assertEquals(700L, table.getValueAt(1, 1));
		table.setRowSelectionInterval(2, 2);
		Ui.click(Ui.button(frame, "Preview"));
		assertEquals("third", Ui.find(frame, JTextArea.class, t -> true).getText());
	}

	@Test
	void exam_file_name_of_one_word_and_a_short_subject() throws Exception {
		String[] name = new String[1];
		Ui.answer(NotepadTest.PROMPT, w -> {
			ExamPrompt p = (ExamPrompt) w;
			Ui.fill(p, "Ada", "1234", "Art", false);
			name[0] = p.file_inp.getText();
			Ui.fill(p, "Ada Lovelace Byron", "1234", "Physics", true);
		});
		Notepad n = Ui.start("exam=true\nsavelocation=" + Ui.dir() + "\n");
		// A one-word name is kept whole, and a three-letter subject is kept as it is.
		assertTrue(name[0].matches("Ada_1234_Art_[a-zA-Z0-9]{6}"), name[0]);
		// Middle names are left out
		assertTrue(new File(n.loaded_file).getName().matches("AByron_1234_Phy_[a-zA-Z0-9]{6}\\.txt"), n.loaded_file);
	}

	@Test
	void settings_that_are_not_valid_are_passed_over() throws Exception {
		Notepad n = Ui.start("exam=false\nfontsize=big\ninvert=true\n");
		// fontsize=big is passed over, leaving 16, while the invert setting after it still
		// applies.
		assertEquals(16, n.inpText.getFont().getSize());
		assertEquals(new JTextArea().getBackground(), n.inpText.getForeground());

		n = Ui.exam("exam=true\nfontsize=-4\nsavelocation=" + new File(Ui.dir(), "missing") + "\n", "Ada");
		assertEquals(16, n.inpText.getFont().getSize());
		// A missing save location is expected to leave the tar name without a folder before it.
		assertTrue(n.tar_file.startsWith("Ada_1234_Phy_"), n.tar_file);
	}
}
