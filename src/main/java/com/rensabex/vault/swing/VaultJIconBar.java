/*
 * Toolbar whose addSeparator only sets a pending flag; the next add places one separator before
 * the component unless the bar is empty, so repeated requests give one separator.
 */
package com.rensabex.vault.swing;

import java.awt.Component;

import javax.swing.JToolBar;

public class VaultJIconBar extends JToolBar {
    private static final long serialVersionUID = 6704674756686536325L;
    private boolean addSeparator = false;

    @Override
    public Component add(final Component component) {
        if (addSeparator) {
            // Cleared first so a separator inserted back through this add is not deferred again.
            addSeparator = false;
            if (getComponentCount() > 0) {
                super.addSeparator();
            }
        }
        return super.add(component);
    }

    @Override
    public void addSeparator() {
        addSeparator = true;
    }

}
