/*
 * Builds styled text for TextViews. One path shows a display name, with the first name in normal
 * style and the last name in bold. The other path walks a message one code point at a time and
 * swaps recognised characters for inline images. That path runs from the public applySpan to
 * applyImageSpan and then to the private applySpan, which encodes the code point as UTF-8 and
 * tests its bytes against a long chain of fixed patterns. The code point then either goes to
 * addEmojiToSpannable with a drawable or is appended as plain text. The index passed down must
 * equal the builder's current length, because the image span is set at that index after the
 * character is appended.
 */
package com.valdedex.pingme.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.valdedex.pingme.R;

import java.io.UnsupportedEncodingException;

/**
 * Helpful class with different static methods for managing
 * Spannable
 */
public class SpansUtil {

    /**
     * This method builds stylisized text from first and last name
     *
     * @param context
     * @param firstName
     * @param lastname
     * @param view
     */
    public static void applyVisibleNameSpan(Context context, CharSequence firstName, CharSequence lastname, TextView view) {
        // A null view makes the whole method a no-op: nothing is built and no exception is thrown.
        if (view != null) {
            // The builder is filled in a fixed order (first name, optional space, last name), so
            // every span offset can be computed from string lengths alone.
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // When both names are null the view keeps its current text. If either is non-null the
            // view is overwritten, even when the result is empty because both were empty strings.
            if (firstName != null || lastname != null) {
                // pos is the offset in the builder where the last name will start. It stays 0 when
                // firstName is null and nothing has to be skipped.
                int pos = 0;
                if (firstName != null && firstName.length() > 0) {
                    StyleSpan normalSpan = new StyleSpan(android.graphics.Typeface.NORMAL);
                    builder.append(firstName);
                    // The normal-style span covers exactly the first name, from offset 0 to its
                    // length. SPAN_EXCLUSIVE_EXCLUSIVE stops this span from growing over the space
                    // and last name appended after it.
                    builder.setSpan(normalSpan, 0, firstName.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // A null or empty last name adds nothing, so a first name alone yields just the
                // normal-styled text.
                if (lastname != null && lastname.length() > 0) {
                    StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
                    // The separator depends only on firstName being non-null, not on its length.
                    // That is why pos is the first name's length plus one for the space.
                    if (firstName != null) {
                        builder.append(" ");
                        pos = firstName.toString().length() + 1;
                    }
                    builder.append(lastname);
                    // Example: firstName "Ann" and lastname "Lee" build "Ann Lee". Here pos = 3 +
                    // 1 = 4, and the bold span runs from 4 to 4 + 3 = 7, covering exactly "Lee".
                    builder.setSpan(boldSpan, pos, pos + lastname.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // setText receives the builder itself, so the view shows the StyleSpans it
                // carries.
                view.setText(builder);
            }
        }
    }

    /**
     * Defines character data and updates TextView
     * with styled text
     *
     * @param context application context
     * @param message text for updating
     * @param view    component fro displaying content
     */
    public static void applySpan(Context context, String message, TextView view) {
        // As in the name method, a null view means nothing happens at all.
        if (view != null) {
            // Null or empty messages skip span building and go straight to setText. An empty
            // string therefore clears the view without any emoji lookup.
            if (message != null && message.length() > 0) {
                SpannableStringBuilder spannable = new SpannableStringBuilder();
                // Images are sized to the view's current text size in pixels, truncated to an int.
                // Each emoji therefore becomes a square as tall as the font size, fixed at the
                // moment the text is built.
                int imageSize = (int) view.getTextSize();
                int cp;
                // i walks UTF-16 indices in message. Each pass appends exactly the chars of one
                // code point (except the early return after an encoding error), so i also equals
                // the spannable's length at the start of each pass. addEmojiToSpannable relies on
                // that offset.
                int i = 0;
                while (i < message.length()) {
                    // codePointAt joins a surrogate pair into one code point, so a character
                    // outside the Basic Multilingual Plane is looked up as a whole rather than as
                    // two halves.
                    cp = message.codePointAt(i);
                    applyImageSpan(context, spannable, imageSize, i, cp);
                    // Advancing by charCount keeps i on code point boundaries. Example: for 'a'
                    // followed by a surrogate pair, i goes 0, then 1, then 3, and the loop stops
                    // at length 3.
                    i += Character.charCount(cp);
                }
                // The view gets the finished spannable once, after the loop, not after each
                // character.
                view.setText(spannable);
            } else {
                view.setText(message);
            }
        }
    }

    /**
     * Adds specific smile to the message
     *
     * @param context     application context
     * @param spannable
     * @param imageSize
     * @param message
     * @param currentChar
     */
    public static void applyImageSpan(Context context, SpannableStringBuilder spannable, String message, int[] data, int imageSize, int i, Character currentChar) {
        // Passes the Character's char value widened to int. Only a single UTF-16 unit can arrive
        // this way, so a code point that needs a surrogate pair cannot be matched whole through
        // this overload.
        applySpan(context, spannable, imageSize, i, currentChar.charValue());
    }

    /**
     * Adds specific smile to the message
     *
     * @param context
     * @param spannable
     * @param imageSize
     * @param i
     * @param currentChar
     */
    public static void applyImageSpan(Context context, SpannableStringBuilder spannable, int imageSize, int i, int currentChar) {
        // Forwards unchanged to the private applySpan. The message loop above calls it once per
        // code point, and any other caller must likewise pass i equal to spannable's current
        // length.
        applySpan(context, spannable, imageSize, i, currentChar);
    }

    private static void applySpan(Context context, SpannableStringBuilder spannable, int imageSize, int i, int currentChar) {
        // Character.toChars gives one char for a BMP code point and two for a supplementary one,
        // so emojiChar always holds the complete character to append.
        String emojiChar = new String(Character.toChars(currentChar));
        byte[] utf8 = null;
        try {
            // Matching works on UTF-8 bytes, so every pattern in the chain below is written as
            // byte values rather than as code points.
            utf8 = emojiChar.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // UTF-8 is a charset every Java platform must support, so this path is not expected to
            // run. If it did, the character would be left out of spannable.
            return;
        }

        // UTF-8 uses one byte for ASCII and two for the next range of code points. Anything of one
        // or two bytes, such as the letter 'a', skips matching and is appended as plain text. This
        // check also guarantees that data[0] to data[2] exist for every test below.
        if (utf8.length > 2) {
            // data holds the same bytes as unsigned values from 0 to 255, so the chain can compare
            // against plain positive constants.
            final int[] data = new int[utf8.length];
            for (int index = 0; index < data.length; index++) {
                // Java bytes are signed, so any byte of 128 or above reads as negative, and adding
                // 256 restores the unsigned value. Example: a byte read as -18 becomes -18 + 256 =
                // 238.
                int single = utf8[index] < 0 ? utf8[index] + 256 : utf8[index];
                data[index] = single;
            }

            // Each branch tests one or two byte patterns, and the first branch that matches wins.
            // Three-byte patterns compare data[0] to data[2] with no length check. Four-byte
            // patterns test data.length == 4 first, so the && stops before data[3] is read and a
            // three-byte character does not throw ArrayIndexOutOfBoundsException.
            if ((data[0] == 238 && data[1] == 128 && data[2] == 131) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 146 && data[3] == 139)) {
                // A match hands the code point, its index i and this branch's drawable to
                // addEmojiToSpannable. That method appends the character and covers it with the
                // image in one step.
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8083, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 128 && data[2] == 136) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 147 && data[3] == 183)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8088, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 128 && data[2] == 137) || (data[0] == 226 && data[1] == 152 && data[2] == 158)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8089, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 128 && data[2] == 141) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 145 && data[3] == 138)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji808d, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 128 && data[2] == 142) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 145 && data[3] == 141)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji808e, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 128 && data[2] == 143) || (data[0] == 226 && data[1] == 152 && data[2] == 157)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji808f, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 128 && data[2] == 144) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8090, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 128 && data[2] == 145) || (data[0] == 226 && data[1] == 156 && data[2] == 140)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8091, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 128 && data[2] == 146) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8092, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 128 && data[2] == 148) || (data[0] == 226 && data[1] == 155 && data[2] == 179)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8094, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 128 && data[2] == 150) || (data[0] == 226 && data[1] == 154 && data[2] == 190)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8096, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 128 && data[2] == 157) || (data[0] == 226 && data[1] == 156 && data[2] == 136)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji809d, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 128 && data[2] == 159) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 154 && data[3] == 133)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji809f, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 128 && data[2] == 160) || (data[0] == 226 && data[1] == 157 && data[2] == 148)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji80a0, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 128 && data[2] == 161) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji80a1, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 128 && data[2] == 162) || (data[0] == 226 && data[1] == 157 && data[2] == 164)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji80a2, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 128 && data[2] == 163) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 146 && data[3] == 148)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji80a3, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 128 && data[2] == 175) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 149 && data[3] == 155)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji80af, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 128 && data[2] == 176) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji80b0, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 128 && data[2] == 178) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 140 && data[3] == 185)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji80b2, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 128 && data[2] == 180) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 146 && data[3] == 141)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji80b4, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 128 && data[2] == 181) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji80b5, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 128 && data[2] == 182) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji80b6, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 128 && data[2] == 186) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji80ba, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 128 && data[2] == 190) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 142 && data[3] == 181)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji80be, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 129 && data[2] == 132) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 141 && data[3] == 184)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8184, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 129 && data[2] == 133) || (data[0] == 226 && data[1] == 152 && data[2] == 149)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8185, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 129 && data[2] == 134) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 141 && data[3] == 176)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8186, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 129 && data[2] == 135) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 141 && data[3] == 186)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8187, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 129 && data[2] == 138) || (data[0] == 226 && data[1] == 152 && data[2] == 128)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji818a, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 129 && data[2] == 139) || (data[0] == 226 && data[1] == 152 && data[2] == 148)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji818b, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 129 && data[2] == 140) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 140 && data[3] == 153)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji818c, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 129 && data[2] == 143) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 144 && data[3] == 177)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji818f, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 129 && data[2] == 148) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 144 && data[3] == 179)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8194, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 129 && data[2] == 150) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 138)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8196, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 129 && data[2] == 151) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 131)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8197, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 129 && data[2] == 152) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 158)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8198, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 129 && data[2] == 153) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 160)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8199, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 132 && data[2] == 131) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 147 && data[3] == 169)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8483, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 132 && data[2] == 133) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 156)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8485, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 132 && data[2] == 134) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 157)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8486, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 132 && data[2] == 135) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 177)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8487, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 132 && data[2] == 136) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 147)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8488, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 132 && data[2] == 139) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 144 && data[3] == 183)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji848b, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 132 && data[2] == 140) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 145 && data[3] == 189)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji848c, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 132 && data[2] == 143) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 146 && data[3] == 161)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji848f, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 132 && data[2] == 144) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 157 && data[3] == 128)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8490, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 132 && data[2] == 146) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 142 && data[3] == 129)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8492, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 132 && data[2] == 154) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 145 && data[3] == 191)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji849a, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 132 && data[2] == 155) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji849b, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 132 && data[2] == 156) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 146 && data[3] == 128)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji849c, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 132 && data[2] == 157) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 148 && data[3] == 165)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji849d, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 132 && data[2] == 160) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 141 && data[3] == 148)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji84a0, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 132 && data[2] == 170) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 147 && data[3] == 186)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji84aa, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 132 && data[2] == 175) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 146 && data[3] == 176)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji84af, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 132 && data[2] == 188) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji84bc, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 132 && data[2] == 189) || (data[0] == 226 && data[1] == 154 && data[2] == 161)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji84bd, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 132 && data[2] == 190) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 145 && data[3] == 160)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji84be, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 132 && data[2] == 191) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji84bf, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 133 && data[2] == 129) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 148 && data[3] == 138)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8581, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 133 && data[2] == 140) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 146 && data[3] == 170)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji858c, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 133 && data[2] == 148) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 143 && data[3] == 167)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8594, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 136 && data[2] == 135) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 148 && data[3] == 158)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8887, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 136 && data[2] == 140) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji888c, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 136 && data[2] == 141) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji888d, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 136 && data[2] == 142) || (data[0] == 226 && data[1] == 153 && data[2] == 160)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji888e, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 136 && data[2] == 143) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji888f, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 136 && data[2] == 148) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 134 && data[3] == 146)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8894, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 136 && data[2] == 174) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 145 && data[3] == 134)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji88ae, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 136 && data[2] == 175) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 145 && data[3] == 135)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji88af, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 137 && data[2] == 141) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 134 && data[3] == 151)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji898d, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 140 && data[2] == 131) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8c83, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 140 && data[2] == 132) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8c84, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 140 && data[2] == 134) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8c86, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 140 && data[2] == 140) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8c8c, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 140 && data[2] == 141) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8c8d, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 140 && data[2] == 142) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 154 && data[3] == 172)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8c8e, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 140 && data[2] == 143) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 146 && data[3] == 138)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8c8f, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 140 && data[2] == 146) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 142 && data[3] == 137)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8c92, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 140 && data[2] == 147) || (data[0] == 226 && data[1] == 156 && data[2] == 130)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8c93, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 140 && data[2] == 158) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8c9e, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 140 && data[2] == 159) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8c9f, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 140 && data[2] == 166) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 142 && data[3] == 182)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8ca6, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 140 && data[2] == 167) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8ca7, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 140 && data[2] == 168) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8ca8, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 140 && data[2] == 169) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 146 && data[3] == 152)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8ca9, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 140 && data[2] == 170) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8caa, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 140 && data[2] == 171) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8cab, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 140 && data[2] == 172) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8cac, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 140 && data[2] == 173) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 146 && data[3] == 156)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8cad, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 140 && data[2] == 175) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 140 && data[3] == 159)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8caf, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 140 && data[2] == 186) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8cba, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 140 && data[2] == 187) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 141 && data[3] == 159)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8cbb, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 140 && data[2] == 189) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 141 && data[3] == 152)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8cbd, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 141 && data[2] == 139) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 142 && data[3] == 130)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji8d8b, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 129) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 165)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9081, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 130) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 143)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9082, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 131) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 148)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9083, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 132) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 129)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9084, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 133) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 137)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9085, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 134) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 163)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9086, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 144 && data[2] == 135) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9087, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 136) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 170)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9088, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 137) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 157)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9089, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 138) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 140)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji908a, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 139) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 168)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji908b, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 140) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 183)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji908c, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 141) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 179)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji908d, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 142) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 146)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji908e, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 143) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 176)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji908f, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 144) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 178)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9090, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 145) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 173)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9091, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 146) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 130)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9092, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 147) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 162)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9093, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 148) || (data[0] == 226 && data[1] == 152 && data[2] == 186)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9094, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 149) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 132)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9095, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 150) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 161)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9096, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 151) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 154)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9097, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 152) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 152 && data[3] == 152)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9098, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 153) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 145 && data[3] == 128)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9099, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 156) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 145 && data[3] == 132)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji909c, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 157) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 153 && data[3] == 143)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji909d, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 158) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 145 && data[3] == 139)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji909e, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 161) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 145 && data[3] == 142)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji90a1, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 144 && data[2] == 183) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji90b7, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 144 && data[2] == 191) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 141 && data[3] == 167)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji90bf, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 145 && data[2] == 133) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 142 && data[3] == 131)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9185, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 145 && data[2] == 136) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 142 && data[3] == 133)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9188, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 148 && data[2] == 140 || ((data.length == 8 && data[0] == 240 && data[1] == 159 && data[2] == 135 && data[3] == 186 && data[4] == 240 && data[5] == 159 && data[6] == 135 && data[7] == 184))) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji948c, spannable, i, currentChar);
            } else if (data[0] == 238 && data[1] == 148 && data[2] == 144 || (data.length == 8 && data[0] == 240 && data[1] == 159 && data[2] == 135 && data[3] == 186 && data[4] == 240 && data[5] == 159 && data[6] == 135 && data[7] == 167)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji9490, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 148 && data[2] == 154) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 145 && data[3] == 182)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji949a, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 148 && data[2] == 156) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 145 && data[3] == 184)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji949c, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 148 && data[2] == 159) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 146 && data[3] == 131)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji949f, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 148 && data[2] == 174) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 144 && data[3] == 148)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji94ae, spannable, i, currentChar);
            } else if ((data[0] == 238 && data[1] == 148 && data[2] == 176) || (data.length == 4 && data[0] == 240 && data[1] == 159 && data[2] == 144 && data[3] == 171)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emoji94b0, spannable, i, currentChar);
            } else if ((data[0] >= 238 && data[1] >= 128) && (data[0] <= 239 && data[1] < 164)) {
                addEmojiToSpannable(context, imageSize, R.drawable.emojiempty, spannable, i, currentChar);
            } else {
                // Any other multi-byte character stays plain text. This includes a four-byte one
                // starting with 240 that matched no pattern, since 240 fails the data[0] <= 239
                // bound, and an unlisted 226-led one, since 226 fails data[0] >= 238.
                spannable.append(emojiChar);
            }
        } else {
            // One- and two-byte characters take this path. Appending them keeps the builder's
            // length in step with the caller's index i.
            spannable.append(emojiChar);
        }
    }

    /**
     * Appends the character and covers it with the smile image
     *
     * @param context
     * @param imageSize
     * @param drawableId
     * @param spannable
     * @param i
     * @param currentChar
     */
    protected static void addEmojiToSpannable(Context context, final int imageSize,
                                              final int drawableId, Editable spannable, int i, int currentChar) {
        // The character is appended before the span is set, so the text still contains it and the
        // range i to i + charCount points at real characters. Setting the span first would reach
        // past the end of the builder, which SpannableStringBuilder rejects with an
        // IndexOutOfBoundsException.
        spannable.append(new String(Character.toChars(currentChar)));
        // The drawable is loaded from the app's resources on every call. drawableId must name a
        // drawable resource, or the lookup throws Resources.NotFoundException.
        Drawable drawable = context.getResources().getDrawable(drawableId);
        // ImageSpan measures and draws the drawable by its bounds, so without setBounds the image
        // would have zero size. The square of imageSize pixels matches the text size read in
        // applySpan.
        drawable.setBounds(0, 0, imageSize, imageSize);
        // ALIGN_BOTTOM lines the image's bottom up with the bottom of the line rather than with
        // the text baseline.
        ImageSpan span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
        // The span covers one char for a BMP character and two for a surrogate pair; for example,
        // i = 5 with a supplementary character gives the range 5 to 7. SPAN_EXCLUSIVE_EXCLUSIVE
        // keeps the next appended character from being pulled under this image.
        spannable.setSpan(span, i, i + Character.charCount(currentChar),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
