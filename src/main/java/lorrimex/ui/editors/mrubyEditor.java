/*
 * Text editor that, while initializing, gives the editor area and ruler their own context menu ids
 * for menu contributions.
 */
package lorrimex.ui.editors;

import org.eclipse.ui.editors.text.TextEditor;

public class mrubyEditor extends TextEditor {
	
	public final static String EDITOR_CONTEXT	= "#MrbEditorContext";
	public final static String RULER_CONTEXT	= "#MrbEditorRulerContext";
	
	public void dispose() {
		super.dispose();
	}
	
	protected void initializeEditor() {
		super.initializeEditor();
		setEditorContextMenuId(EDITOR_CONTEXT);
		setRulerContextMenuId(RULER_CONTEXT);
	}
}
