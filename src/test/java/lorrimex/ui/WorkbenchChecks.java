/*
 * On workbench startup, three UI checks run on the display thread, each counted as passed or
 * failed. The tally is printed and the process exits with 1 if any check failed. The first check
 * opens the preference dialog and stores its page in a field that the second check reuses, so the
 * checks must keep this order. Helpers write temporary .rb files, walk the widget tree depth-first
 * to collect Text and Button controls, and press buttons by sending selection events.
 */
package lorrimex.ui;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;

import lorrimex.ui.editors.mrubyEditor;

/** In-workbench tests: "./run.sh test" starts them, they print the count and end the workbench. */
public class WorkbenchChecks implements IStartup {

	interface Check {
		void run() throws Exception;
	}

	private int passed, failed;
	private MDPreferencePage page;

	public void earlyStartup() {
		// Error dialogs are not shown in automated mode, so they cannot block the run.
		ErrorDialog.AUTOMATED_MODE = true;
		// The checks touch widgets, so they must run on the UI thread; earlyStartup is called off
		// it.
		Display.getDefault().syncExec(this::checks);
		System.out.println(passed + " passed, " + failed + " failed");
		System.exit(failed == 0 ? 0 : 1);
	}

	private void checks() {
		run("marker rule", () -> {
			var dialog = PreferencesUtil.createPreferenceDialogOn(null, "lorrimex.ui.MDPreferencePage", null, null);
			// Without this, open would wait for the dialog to close before the page could be
			// driven.
			dialog.setBlockOnOpen(false);
			dialog.open();
			page = (MDPreferencePage)dialog.getSelectedPage();
			// The result is the 1-based line of the first marker. Text after the marker still
			// counts, which gives 2 here, and 0 means no marker or no file.
			expect(1, line(page, write("MD-BREAKPOINT-LINE")));
			expect(2, line(page, write("a\nMD-BREAKPOINT-LINE b\nMD-BREAKPOINT-LINE")));
			expect(0, line(page, write("a")));
			expect(0, line(page, Path.of("/no/such.rb")));
		});
		run("find breakpoint line, apply", () -> {
			var texts = find(page.getControl(), Text.class, new ArrayList<>());
			// Depth-first order makes the first Text the path field and the second the line field.
			Text path = texts.get(0), lineno = texts.get(1);
			path.setText(write("a").toString());
			lineno.setText("7");
			press(page, "Find Breakpoint Line");
			expect("7", lineno.getText());
			String file = write("a\nb\nMD-BREAKPOINT-LINE\nMD-BREAKPOINT-LINE").toString();
			path.setText(file);
			press(page, "Find Breakpoint Line");
			expect("3", lineno.getText());
			press(page, "Apply");
			var node = InstanceScope.INSTANCE.getNode("mrubydebugger");
			expect(file, node.get("GDBBACKEND_PATH", null));
			expect("3", node.get("GDBBACKEND_LINENO", null));
			page.getShell().close();
		});
		run("mruby editor", () -> {
			var project = ResourcesPlugin.getWorkspace().getRoot().getProject("p");
			project.create(null);
			project.open(null);
			var file = project.getFile("a.rb");
			file.create(new ByteArrayInputStream("puts 1".getBytes()), true, null);
			mrubyEditor editor = (mrubyEditor)IDE.openEditor(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
			expect("puts 1", editor.getDocumentProvider().getDocument(editor.getEditorInput()).get());
		});
	}

	private void run(String name, Check check) {
		try {
			check.run();
			passed++;
		} catch (Throwable e) {
			failed++;
			System.out.println(name + " FAILED: " + e);
		}
	}

	private static void expect(Object want, Object got) {
		if (!want.equals(got))
			throw new AssertionError("expected " + want + ", got " + got);
	}

	private static Path write(String text) throws Exception {
		// The prefix contains a space, so every path used carries one.
		return Files.writeString(Files.createTempFile("m d", ".rb"), text);
	}

	private static int line(MDPreferencePage page, Path path) throws Exception {
		return page.findBreakpointLine(EFS.getStore(path.toUri()));
	}

	private static <T> ArrayList<T> find(Control control, Class<T> type, ArrayList<T> found) {
		if (type.isInstance(control))
			found.add(type.cast(control));
		if (control instanceof Composite composite)
			for (Control child : composite.getChildren())
				find(child, type, found);
		return found;
	}

	private static void press(MDPreferencePage page, String label) {
		for (Button button : find(page.getControl(), Button.class, new ArrayList<>()))
			if (button.getText().replace("&", "").equals(label))
				button.notifyListeners(SWT.Selection, new Event());
	}
}
