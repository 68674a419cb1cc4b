/*
 * Walks a JSON document held as bytes without building any objects, and reports each key, object
 * member value and array element to a JsonHandler as offsets into that same byte array. parse sets
 * the shared fields bytes, position and handler, then hands off to parseValue. parseValue recurses
 * into nested objects and arrays and leaves position just past the value it consumed. Every helper
 * reads or moves that one shared position, so an instance can run only one scan at a time. Input
 * that ends too soon raises JsonEofException, other malformed input raises JSONException, and a
 * document whose first byte starts no value raises JsonTypeException.
 */
package com.soltefen.mobile.C;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

public final class JsonScanner {

    // json string
    public byte[] bytes;
    // current position
    public int position;
    // handler that will be invoked on parse events
    public JsonHandler handler;
    // position of the first key in the doc
    public int keyStartPos = 0;
    // is the scanner processing the first key
    public boolean firstKey = true;

    /**
     * Bytes that may continue a number once parseValue has seen its first byte; signs, exponents
     * and dots are accepted anywhere, so the scan finds only the span and does not check number
     * syntax.
     */
    public static final Set<Byte> NUMBER_CHARS;

    static {
        Set<Byte> chars = new HashSet<>();
        Collections.addAll(chars,
                // @formatter:off
                (byte) '0',
                (byte) '1',
                (byte) '2',
                (byte) '3',
                (byte) '4',
                (byte) '5',
                (byte) '6',
                (byte) '7',
                (byte) '8',
                (byte) '9',
                (byte) '-',
                (byte) '+',
                (byte) 'e',
                (byte) 'E',
                (byte) '.'
        );
        NUMBER_CHARS = Collections.unmodifiableSet(chars);
    }

    /**
     * Checks the byte at position without moving position. On a mismatch at the final byte, if
     * that byte is -1 it is overwritten with a space and no exception is thrown; any other
     * mismatch throws JSONException.
     */
    public final void expectChar(char expected) throws JSONException {
        ensureAvailable(0);
        char c = (char) bytes[position];
        if(c != expected) {
            // the last byte is the end of stream marker
            if (position == bytes.length - 1 && bytes[position] == -1) {
                bytes[position] = (byte) ' ';
            } else {
                throw new JSONException("JSON Parse Exception");
            }
        }
    }

    /**
     * Checks the byte offset places ahead of position, first making sure that it exists, so each
     * letter of a literal can be tested before position moves.
     */
    public final void expectEitherChar(int offset, char expected1, char expected2) throws JSONException {
        ensureAvailable(offset);
        char c = (char) bytes[position + offset];
        if(c != expected1 && c != expected2) {
            throw new JSONException("JSON Parse Exception");
        }
    }

    /**
     * Starts at position 0 and skips leading whitespace before parsing one value; bytes after that
     * first complete value are never read. bytes and handler are cleared in finally even when
     * parsing throws, but firstKey and keyStartPos are not reset here.
     */
    public final void parse(byte[] jsonBytes, JsonHandler jsonHandler) throws JSONException {
        try {
            handler = jsonHandler;
            position = 0;
            bytes = jsonBytes;
            skipWhitespace();
            parseValue(0);
        } finally {
            bytes = null;
            handler = null;
        }
    }

    /**
     * Chooses a branch from the first byte, returns the value's type and leaves position on the
     * byte right after the value. level is raised on entry, so the call from parse sees 1; level
     * is used only to pick the exception in the default case.
     */
    public final JsonType parseValue(int level) throws JSONException {
        level++;
        ensureAvailable(0);
        // the first byte of a JSON value is always ASCII
        char c = (char) bytes[position];
        switch (c) {
            case '{':
                expectChar('{');
                position++;
                skipWhitespace();
                ensureAvailable(0);
                if ((char) bytes[position] == '}') {
                    position++;
                } else {
                    while (true) {
                        skipWhitespace();
                        // keyStart points at the key's opening quote, not at its first character.
                        int keyStart = position;
                        // Only the first key seen while firstKey is true is recorded, so keys
                        // inside its value do not replace it; firstKey turns true again once that
                        // key's value has been scanned.
                        if (firstKey) {
                            firstKey = false;
                            keyStartPos = keyStart;
                        }
                        skipString();
                        int keyEnd = position;
                        // Both quotes are dropped from the span: for {"ab":1}, keyStart is 1 and
                        // skipString stops at 5, giving start 2 and length 5 - 1 - 2 = 2.
                        handler.onKey(keyStart + 1, keyEnd - keyStart - 2);
                        skipWhitespace();
                        expectChar(':');
                        position++;
                        skipWhitespace();
                        int valueStart = position;
                        JsonType type = parseValue(level);
                        int valueEnd = position;

                        /**
                         * we don't need to pass the string for example in "key":"value", we need to pass
                         * the indices where value starts i.e to where v begins to the last before "
                         * that's why valueStart + 1 will be start for valueLen = valueEnd - valueStart - 2
                         */
                        if (type == JsonType.STRING) {
                            handler.onValue(type, bytes, keyStart + 1, keyEnd - keyStart - 2, valueStart + 1, valueEnd - valueStart - 2);
                        } else {
                            // Non-string values, nested objects and arrays included, are passed as
                            // their full raw span: in {"a":[1,2]} the value starts at 5 and has
                            // length 10 - 5 = 5, with both brackets included.
                            handler.onValue(type, bytes, keyStart + 1, keyEnd - keyStart - 2, valueStart, valueEnd - valueStart);
                        }
                        // the value of the first key has been scanned
                        if (keyStartPos == keyStart) {
                            firstKey = true;
                        }
                        skipWhitespace();
                        // skipWhitespace has already confirmed that position is in range, so the
                        // separator is read without ensureAvailable; input that ends here raises
                        // JsonEofException from skipWhitespace.
                        char nextChar = (char) bytes[position];
                        position++;
                        if (nextChar == ',') {
                            // there is more key value to scan
                        } else if (nextChar == '}') {
                            // this is end of object
                            break;
                        } else {
                            throw new JSONException("JSON Parse Exception");
                        }
                    }
                }
                return JsonType.OBJECT;

            case '[':
                expectChar('[');
                position++;
                skipWhitespace();
                // Leading whitespace has just been skipped, which leaves position on a byte that
                // exists, so no ensureAvailable is needed before this read.
                if ((char) bytes[position] == ']') {
                    position++;
                } else {
                    JsonType type = parseValue(level);
                    skipWhitespace();
                    // onArrayValue gets only the element's type, and it fires after any onKey or
                    // onValue calls made for keys inside that element.
                    handler.onArrayValue(type);
                    while (true) {
                        ensureAvailable(0);
                        char e = (char) bytes[position];
                        if(e != ',') break;
                        position++;
                        skipWhitespace();
                        type = parseValue(level);
                        handler.onArrayValue(type);
                        skipWhitespace();
                    }
                    expectChar(']');
                    position++;
                }
                return JsonType.ARRAY;
            case 'T':
            case 't':
                // Letters are matched case-insensitively, so True and TRUE are accepted; whatever
                // follows the literal is left for the caller to check.
                expectEitherChar(0, 't', 'T');
                expectEitherChar(1, 'r', 'R');
                expectEitherChar(2, 'u', 'U');
                expectEitherChar(3, 'e', 'E');
                position += 4;
                return JsonType.BOOL;
            case 'F':
            case 'f':
                expectEitherChar(0, 'f', 'F');
                expectEitherChar(1, 'a', 'A');
                expectEitherChar(2, 'l', 'L');
                expectEitherChar(3, 's', 'S');
                expectEitherChar(4, 'e', 'E');
                position+=5;
                return JsonType.BOOL;
            case 'N':
            case 'n':
                expectEitherChar(0, 'n', 'N');
                expectEitherChar(1, 'u', 'U');
                expectEitherChar(2, 'l', 'L');
                expectEitherChar(3, 'l', 'L');
                position += 4;
                return JsonType.NULL;
            case '"':
                skipString();
                return JsonType.STRING;
            case '.':
            case '-':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                // Consumes bytes while they are in NUMBER_CHARS. Because ensureAvailable runs
                // before each read, a number that ends exactly at the end of the input throws
                // JsonEofException: a document holding just 12 stops with position 2, which equals
                // the length.
                while (true) {
                    ensureAvailable(0);
                    if (!NUMBER_CHARS.contains(bytes[position])) {
                        break;
                    }
                    position++;
                }
                return JsonType.NUMBER;
            default: {
                // Only a first byte at position 0, with no leading whitespace, gets
                // JsonTypeException: "x" does, while " x" and a bad value inside an object get the
                // plain JSONException.
                if (level == 1 && position == 0) {
                    throw new JsonTypeException("Not a JsonObject");
                }
                throw new JSONException("JSON Parse Exception");
            }
        }
    }

    /**
     * Throws unless index position + offset lies inside bytes; an offset of 0 checks the byte at
     * position.
     */
    public final void ensureAvailable(final int offset) throws JsonEofException {
        if(bytes.length <= position + offset) {
            throw new JsonEofException("Json Parse EOF Exception");
        }
    }


    /**
     * Expects position on an opening quote and leaves it just past the closing quote; a backslash
     * skips the byte after it, so an escaped quote does not end the string.
     */
    public final void skipString() throws JSONException {
        expectChar('"');
        position++;
        while(true) {
            // Runs on every pass, so an unterminated string, or a backslash as the last byte, ends
            // in JsonEofException.
            ensureAvailable(0);
            byte currentByte = bytes[position];
            // This is the end of the string
            if (currentByte == '\"') {
                break;
            }
            // an escaped character takes two bytes
            position += (currentByte == '\\') ? 2 : 1;
        }
        position++;
    }

    /**
     * Moves a local index past whitespace and stores it in position only at the end.
     * ensureAvailable(tmp - position) checks index tmp, so the method returns with position on a
     * byte that exists, and it throws JsonEofException if whitespace runs to the end of the input.
     */
    public final void skipWhitespace() throws JsonEofException {
        int tmp = position;
        while (true) {
            ensureAvailable(tmp - position);
            if (Character.isWhitespace((char) bytes[tmp])) {
                tmp++;
            } else {
                break;
            }
        }
        position = tmp;
    }
}
