/*
 * A text area in which Tab moves keyboard focus to the next component instead of inserting a tab
 * character; the typed and released handlers do nothing.
 */
package service.siteadmin.GuiTabs;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextArea;

public class NoTabJTextArea extends JTextArea implements KeyListener{

    public NoTabJTextArea(String text){
        super(text);
        addKeyListener(this);
    }

    @Override
    public void keyTyped(KeyEvent e) {
        switch (e.getKeyCode()){

        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        switch (e.getKeyCode()){
            case KeyEvent.VK_TAB:
                // Consuming the event in the key listener stops the area's own Tab key binding
                // from running, so no tab character is inserted.
                e.consume();
                transferFocus();
                break;
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        switch (e.getKeyCode()){

        }
    }
}
