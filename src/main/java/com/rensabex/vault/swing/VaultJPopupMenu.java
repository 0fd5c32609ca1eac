/*
 * Swing popup menu whose addSeparator only sets a pending flag; the next item added by label gets
 * one separator before it unless the menu is empty, so the menu never opens with a separator.
 */
package com.rensabex.vault.swing;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class VaultJPopupMenu extends JPopupMenu {
    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = 3078867360184883301L;
    private boolean addSeparator = false;

    public VaultJPopupMenu(final String name) {
        super(name);
    }

    /**
     * Only this label overload consumes the flag; items added through other add methods leave the
     * separator pending.
     */
    @Override
    public JMenuItem add(final String s) {
        if (addSeparator) {
            addSeparator = false;
            if (getComponentCount() > 0) {
                super.addSeparator();
            }
        }
        return super.add(s);
    }

    @Override
    public void addSeparator() {
        addSeparator = true;
    }
}
