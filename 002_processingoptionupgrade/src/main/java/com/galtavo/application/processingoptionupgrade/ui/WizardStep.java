package com.galtavo.application.processingoptionupgrade.ui;

import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Node;

/**
 * One page of the wizard. Only getView and getTitle must be implemented. By default a step does
 * nothing on show, always validates, is not terminal, labels Next as "Next >" and leaves Next
 * enabled.
 */
public interface WizardStep {

    /** The root UI node to display. */
    Node getView();

    /** Title shown above the content area. */
    String getTitle();

    /** Called when this step becomes active. Populate UI from ctx. */
    default void onShow(WizardContext ctx) {}

    /**
     * Return a non-null error message if the user's input on this step is invalid.
     * Returning null allows navigation forward.
     */
    default String validate(WizardContext ctx) { return null; }

    /** Returns true if this step is the final step. */
    default boolean isTerminal() { return false; }

    /** Label for the Next button on this step. Defaults to "Next >". */
    default String nextButtonLabel() { return "Next >"; }

    /** While this is true Next is disabled; null leaves Next enabled. Read after onShow. */
    default ObservableBooleanValue nextDisabled() { return null; }
}
