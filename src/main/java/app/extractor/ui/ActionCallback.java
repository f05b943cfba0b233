package app.extractor.ui;

/**
 * Target of a dialog's answer; DialogActionCallback casts it to the implementer it acts for.
 */
public interface ActionCallback {
}
