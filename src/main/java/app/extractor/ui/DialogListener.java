package app.extractor.ui;

/**
 * This is a listener for dialogs.
 */
public interface DialogListener {
    /**
     * Positive answer. onDismiss is still called whenever the dialog is dismissed.
     */
    void onConfirm();

    void onCancel();

    /**
     * This method will be called when the dialog is dismissed.
     */
    void onDismiss();
}
