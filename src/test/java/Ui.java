import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

// Test helper: starts Notepad as main() does and answers its dialogs as a user would
class Ui {

	// A fresh folder of its own under the working folder
	static File dir() throws Exception {
		// Left on disk afterwards; each call gives a new folder, so tests never share files.
		return Files.createTempDirectory(Path.of("").toAbsolutePath(), "t").toFile();
	}

	// Writes settings.txt (null: none) and starts the editor, closing the Welcome dialog it shows
	static Notepad start(String settings) throws Exception {
		File file = new File("settings.txt");
		// Deleted first, so that null really means there is no settings file.
		file.delete();
		if (settings != null) { Files.writeString(file.toPath(), settings); }
		// With null, the editor first asks about creating settings, so the caller answers the
		// Welcome dialog itself.
		if (settings != null && !settings.contains("exam=true")) { answer("Welcome", w -> w.dispose()); }
		Notepad n = new Notepad();
		// Let BackgroundSave make its first pass, so that a test's history() call is the only one
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof BackgroundSave && t.getState() == Thread.State.RUNNABLE)) {
			Thread.sleep(10);
		}
		return n;
	}

	// Starts in exam mode with the prompt answered
	static Notepad exam(String settings, String name) throws Exception {
		answer("Please enter your details below", w -> fill((ExamPrompt) w, name, "1234", "Physics", true));
		return start(settings);
	}

	static void fill(ExamPrompt prompt, String name, String candidate, String subject, boolean done) {
		prompt.author_inp.setText(name);
		prompt.cand_inp.setText(candidate);
		prompt.sub_inp.setText(subject);
		if (done) { button(prompt, "Done").doClick(); }
	}

	// A modal dialog's caller goes on before the dialog is hidden: each dialog is answered once
	static Set<Window> answered = ConcurrentHashMap.newKeySet();

	// Waits for a showing window of that title
	static Window await(String title) {
		// Gives up after 200 × 50 ms = 10 s.
		for (int tries = 0; tries < 200; tries++) {
			for (Window w : Window.getWindows()) {
				// Only Dialogs and Frames have titles; any other window never matches.
				String t = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
				if (w.isShowing() && title.equals(t) && !answered.contains(w)) { return w; }
			}
			try { Thread.sleep(50); } catch (InterruptedException e) { break; }
		}
		throw new AssertionError("No window: " + title);
	}

	// From a helper thread: waits for the window, then acts on it in the event thread
	static void answer(String title, Consumer<Window> act) {
		new Thread(() -> {
			try {
				Window w = await(title);
				// Marked before acting, so a second answer for the same title waits for the next
				// dialog instead.
				answered.add(w);
				// A modal dialog shown outside the event thread misses a hide that comes before its loop starts
				for (int tries = 0; tries < 200 && Thread.getAllStackTraces().values().stream().anyMatch(Ui::opening); tries++) { Thread.sleep(10); }
				// Acts in the event thread, nested in the modal loop's dispatch, as a user's click
				// would.
				SwingUtilities.invokeAndWait(() -> act.accept(w));
			} catch (Throwable e) {
				// Unanswered: hide the windows so that the test goes on to fail
				e.printStackTrace();
				hide_all();
			}
		}).start();
	}

	// In Dialog.show, not yet in its modal loop
	static boolean opening(StackTraceElement[] stack) {
		// Frames run innermost first: meeting enter before show means the modal loop has already
		// started.
		for (StackTraceElement f : stack) {
			if (f.getClassName().equals("java.awt.WaitDispatchSupport") && f.getMethodName().equals("enter")) { return false; }
			if (f.getClassName().equals("java.awt.Dialog") && f.getMethodName().equals("show")) { return true; }
		}
		return false;
	}

	// Answers a dialog by pressing its button
	static void press(String title, String text) {
		answer(title, w -> button(w, text).doClick());
	}

	// Answers a FileDialog with a file
	static void choose(String title, File file) {
		answer(title, w -> {
			gtk_idle();
			FileDialog fd = (FileDialog) w;
			fd.setDirectory(file.getParent() + File.separator);
			fd.setFile(file.getName());
			// Hiding the dialog ends it, with the file set above as the choice.
			fd.setVisible(false);
		});
	}

	// GTK's FileDialog deadlocks when hidden while its thread opens it: wait until that thread idles in GTK's loop
	static void gtk_idle() {
		ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
		long last = -1;
		// Needs 5 idle samples in a row, 20 ms apart, and gives up after 250 tries (about 5 s).
		for (int tries = 0, still = 0; still < 5 && tries < 250; tries++) {
			Thread gtk = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ShowDialog")).findAny().orElse(null);
			StackTraceElement[] stack = gtk == null ? new StackTraceElement[0] : gtk.getStackTrace();
			long now = gtk == null ? -1 : cpu.getThreadCpuTime(gtk.getId());
			// Idle means the top frame is the native run, CPU time has not moved since the last
			// sample, and the thread is not inside setWindow.
			boolean idle = stack.length > 0 && stack[0].isNativeMethod() && stack[0].getMethodName().equals("run") && now == last
					&& Arrays.stream(stack).noneMatch(f -> f.getMethodName().equals("setWindow"));
			still = idle ? still + 1 : 0;
			last = now;
			try { Thread.sleep(20); } catch (InterruptedException e) { break; }
		}
	}

	static AbstractButton button(Container c, String text) {
		// Matching on the action command as well finds buttons that show no text.
		return find(c, AbstractButton.class, b -> text.equals(b.getText()) || text.equals(b.getActionCommand()));
	}

	/**
	 * Depth-first search that returns the first match, or null when there is none.
	 */
	static <T> T find(Container c, Class<T> type, Predicate<T> match) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && match.test(type.cast(child))) { return type.cast(child); }
			if (child instanceof Container) {
				T found = find((Container) child, type, match);
				if (found != null) { return found; }
			}
		}
		return null;
	}

	static JMenuItem item(Notepad n, String text) {
		for (int m = 0; m < n.frame.getJMenuBar().getMenuCount(); m++) {
			JMenu menu = n.frame.getJMenuBar().getMenu(m);
			for (int i = 0; i < menu.getItemCount(); i++) {
				// Separators come back as null items.
				if (menu.getItem(i) != null && menu.getItem(i).getText().equals(text)) { return menu.getItem(i); }
			}
		}
		throw new AssertionError("No menu item: " + text);
	}

	static void click(Notepad n, String text) throws Exception {
		click(item(n, text));
	}

	// Clicks in the event thread, as a user's click runs
	static void click(AbstractButton button) throws Exception {
		// Blocks until the handler returns, including any modal dialog it opens, so answers must
		// be set up before the click.
		SwingUtilities.invokeAndWait(() -> button.doClick(0));
		// GTK's FileDialog ends on a thread of its own: let it end before the test goes on
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("ShowDialog"))) {
			Thread.sleep(10);
		}
	}

	// Hides every window, so that a later test finds only its own (dispose would quit Notepad)
	static void hide_all() {
		try {
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					// GTK's FileDialog ends on a thread of its own, after which X11 may fail to unblock a window: leave it
					try { if (w.isShowing()) { w.setVisible(false); } } catch (IllegalArgumentException e) { }
				}
			});
		} catch (Exception e) { throw new RuntimeException(e); }
	}
}
