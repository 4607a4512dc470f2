/*
 * Lets the wizard read and restore each step fragment's value as an untyped Object.
 */
package com.garroro.aimsmobile.wizard;

public interface IWizardFragment {
    public Object getValue();
    public void setValue(Object value);
}
