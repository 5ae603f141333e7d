import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
class NotepadClosure2 extends AbstractAction
{
    final Notepad notepad;
    NotepadClosure2(Notepad notepadIn)
    {
        super();
        this.notepad=notepadIn;
    }
    
    public void actionPerformed(ActionEvent evt)
    {
        // Store current text and caret position
        notepad.undo=notepad.inpText.getText();
        notepad.undo_caret=notepad.inpText.getCaretPosition();
        // Mark as changed but not saved
        notepad.changed=true;
        notepad.saved=false;
    }
}
