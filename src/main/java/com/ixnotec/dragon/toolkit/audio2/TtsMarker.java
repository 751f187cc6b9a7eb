/*
 * An immutable value holding a marker's text plus the start index and length of the input text it
 * matches, with equality and hashing based on all three fields.
 */
package com.ixnotec.dragon.toolkit.audio2;

/**
 * The TtsMarker class provides information on points during the speech synthesis process that
 * correspond with phrases contained within the input text.
 */
public class TtsMarker {

    /**
     * If this marker contains SSML text, this string corresponds to the information contained 
     * within the SSML markup.
     */
    public final String text;

    /** 
     * The index of the corresponding synthesizer input text, 0-based and inclusive
     */
    public final int    start;

    /** 
     * Length of the corresponding synthesizer input text
     */
    public final int    len;

    /**
     * Constructor.
     *
     * @param text - marker text.
     * @param start - index of the corresponding synthesizer input text, 0-based and inclusive
     * @param len - length of the corresponding synthesizer input text
     */
    public TtsMarker(String text, int start, int len) {
        this.text = text;
        this.start = start;
        this.len = len;
    }

    @Override
    public String toString() {
        return "TtsMarker [text=" + this.text + ", start=" + this.start + ", len=" + this.len + "]";
    }

    @Override
    public int hashCode() {
        // Folds len, start and then text into the hash with a multiplier of 31. A null text
        // contributes 0, which keeps the hash consistent with equals treating two null texts as
        // equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + this.len;
        result = prime * result + this.start;
        result = prime * result + ((this.text == null) ? 0 : this.text.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes rather than using instanceof means a subclass instance never
        // equals a plain TtsMarker, even with identical fields.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        TtsMarker other = (TtsMarker)obj;
        if (this.len != other.len) {
            return false;
        }
        if (this.start != other.start) {
            return false;
        }
        // Null-tolerant text comparison: two null texts count as equal, while one null and one
        // non-null do not.
        if (this.text == null) {
            if (other.text != null) {
                return false;
            }
        } else if (!this.text.equals(other.text)) {
            return false;
        }
        return true;
    }

}
