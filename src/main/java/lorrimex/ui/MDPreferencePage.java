/*
 * Preference page that keeps a file path and a line number in the instance-scope preference store
 * "mrubydebugger". An extra "Find Breakpoint Line" button reads the chosen file and puts the
 * number of the first line holding the marker text into the line field. If the marker is missing
 * or the file can't be read, an error dialog appears and the line field keeps its old value.
 */
package lorrimex.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.IFileSystem;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class MDPreferencePage extends FieldEditorPreferencePage 
	implements IWorkbenchPreferencePage {

	private StringFieldEditor linenoFieldEditor;
	private FileFieldEditor pathFieldEditor;	


	public MDPreferencePage() {
		// GRID lays out each field editor's label and control side by side in columns.
		super(FieldEditorPreferencePage.GRID);
		IPreferenceStore store = new ScopedPreferenceStore(
				InstanceScope.INSTANCE, "mrubydebugger");
		setPreferenceStore(store);
	}
	
	public void init(IWorkbench workbench) {		
	}
	
	protected void createFieldEditors() {
		Composite comp = getFieldEditorParent();
		
		// The third argument makes the editor insist on an absolute path.
		pathFieldEditor = new FileFieldEditor("GDBBACKEND_PATH", "Path", true, comp);
		linenoFieldEditor = new StringFieldEditor("GDBBACKEND_LINENO", "Line No", comp);
						
		addField(pathFieldEditor);
		addField(linenoFieldEditor);
	}
	
	@Override
	protected void contributeButtons(Composite parent) {
		super.contributeButtons(parent);

		final Button findingBreakpointLineButton = new Button(parent, SWT.NONE);
		findingBreakpointLineButton.setText("Find Breakpoint Line");
		
		// make room for the extra button in the button bar
		GridLayout gridLayout = (GridLayout)parent.getLayout();
		// The button bar is a grid with one column per button, so without this the new button
		// would wrap to a new row.
		gridLayout.numColumns += 1;
		
		findingBreakpointLineButton.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				IFileSystem fileSystem = EFS.getLocalFileSystem();
				// The path field holds a plain file system path.
				IFileStore file = fileSystem.getStore(new File(pathFieldEditor.getStringValue()).toURI());
								
				Integer lineno = findBreakpointLine(file);
				// Zero means "not found or unreadable", because real lines count from 1; a marker
				// on the third line gives 3.
				if(lineno > 0) {
					linenoFieldEditor.setStringValue(lineno.toString());
				}				
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
		});
	}
	
	/**
	 * Lines are counted from 1, and the scan stops at the first line containing the marker; every
	 * failure returns 0 after showing a dialog.
	 */
	protected int findBreakpointLine(IFileStore file) {
		int ret = 0;
		String pattern = "MD-BREAKPOINT-LINE";
		int lineno = 1;
		try(InputStream in = file.openInputStream(EFS.NONE, null);
				BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
			String text;
			while((text = br.readLine()) != null) {
				if(text.indexOf(pattern) != -1) {
					ret = lineno;
					break;
				}
				lineno++;
			}
			// text is null only when the loop reached end of file without a break, so a found
			// marker skips this branch.
			if(text == null) {
				// marker not found in the file
				Status status = new Status(IStatus.ERROR,
						"mrubydebugger.debugger.ui",
						"Invalid path");
				ErrorDialog.openError(getShell(), 
						"MRuby Debug Preference Error",
						"cannot detect breakpoint line in file:" + file.toString(), 
						status);
				ret = 0;
			}
		} catch( CoreException | IOException e) {
			// Here the exception is attached to the status so the dialog can show its details.
			Status status = new Status(IStatus.ERROR,
					"mrubydebugger.debugger.ui",
					"Invalid path",
					e);
			ErrorDialog.openError(getShell(), 
					"MRuby Debug Preference Error",
					"cannot detect breakpoint line in file:" + file.toString(), 
					status);
			ret = 0;
		}
		return ret;
	}	
}
