package com.landalio.mobilesdk;

/**
 * The FieldSpec of a plain field: recorded events keep the typed character's code.
 */
final class PlainTextWatcher extends FieldSpec {

    PlainTextWatcher(String fieldName) {
        super(fieldName);
    }
}
