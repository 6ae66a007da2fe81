/*
 * A filter stream that compresses every byte written using LZW, writing 12-bit codes packed
 * high-bit-first into the wrapped stream. The dictionary pairs a prefix code with an appended byte
 * and lives in an open-addressed hash table. Bytes extend the current string while the pair is
 * known; otherwise a code is emitted and an entry is added. close() must be called to emit the
 * last pending code and any partial byte.
 */
package com.ellaria.installation.logging;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An LZW output stream.
 *
 */
public class LZWOutputStream extends FilterOutputStream {
    // # bits in a code
    private static final int BITS = 12;
    // # bits to leave room for after hashing
    private static final int HASHING_SHIFT = 4;
    /**
     * 4095 is the largest 12-bit value; codes are assigned only up to 4094.
     */
    private static final int MAX_VALUE = (1 << BITS) - 1;
    // last possible code
    private static final int MAX_CODE = MAX_VALUE - 1;
    // # entries in hash table
    private static final int TABLE_SIZE = 5021;

    /**
     * Pending output bits, left-aligned at the top of the int.
     */
    private int _output_bit_count = 0;
    private int _output_bit_buffer = 0;

    /**
     * Parallel arrays indexed by hash slot; a -1 in _code_value marks an empty slot.
     */
    private short[] _code_value = new short[TABLE_SIZE];
    private short[] _prefix_code = new short[TABLE_SIZE];
    private short[] _append_character = new short[TABLE_SIZE];

    private boolean _first = true;
    /**
     * Next code to assign, and the code of the longest matched string so far; the first byte
     * written only sets that string.
     */
    private short _next_code = 256;
    private short _string_code = 0;

    public LZWOutputStream(OutputStream out) {
        super(out);
        for (int i = 0; i < TABLE_SIZE; i++)
            _code_value[i] = -1;
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // Any negative value among off, len, the remaining length or an overflowed off+len sets
        // the sign bit of the OR. Example: off 2, len 5 on a 6-byte array gives 6-7 = -1 and
        // throws.
        if ((off | len | (b.length - (len + off)) | (off + len)) < 0)
            throw new IndexOutOfBoundsException();

        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
    }

    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Emits the pending string and pads the last partial byte with zero bits. IOExceptions in
     * those steps are swallowed, and the wrapped stream is closed either way.
     */
    public void close() throws IOException {
        try {
            output_code(_string_code);
            if (_output_bit_count > 0)
                out.write((_output_bit_buffer >> 24) & 0x000000FF);
            flush();
        } catch (IOException ignored) {
        }
        out.close();
    }

    /**
     * Example "ABAB": A starts the string. B adds 256=(65,66) and emits 65. The next A adds
     * 257=(66,65) and emits 66. The last B matches 256, which close() then emits.
     */
    public void write(int b) throws IOException {
        if (_first) {
            _string_code = (short) (b & 0x000000FF);
            _first = false;
            return;
        }

        short character = (short) (b & 0x000000FF);
        int index = find_match(_string_code, character);

        if (_code_value[index] != -1)
            _string_code = _code_value[index];
        else {
            if (_next_code <= MAX_CODE) {
                _code_value[index] = _next_code++;
                _prefix_code[index] = _string_code;
                _append_character[index] = character;
            }
            output_code(_string_code);
            _string_code = character;
        }
    }

    private short find_match(short hash_prefix, short hash_character) {
        // The hash (byte<<4) xor prefix stays below 4096, within the 5021 slots. A collision steps
        // backward by TABLE_SIZE-index, wrapping, until it finds an empty or matching slot; index
        // 0 steps by 1.
        int index = 0;
        int offset = 0;

        index = (hash_character << 4) ^ hash_prefix;    // xor hashing
        offset = (index == 0) ? 1 : TABLE_SIZE - index;

        while (true) {
            if (_code_value[index] == -1)
                return (short) index;

            if (_prefix_code[index] == hash_prefix &&
                    _append_character[index] == hash_character)
                return (short) index;

            // probe the next slot, wrapping around the table
            index -= offset;
            if (index < 0)
                index += TABLE_SIZE;
        }
    }    // FIND_MATCH

    private void output_code(short code) throws IOException {
        // Places the 12 bits directly below the pending bits, then sends whole bytes from the top.
        // Example: code 0x123 into an empty buffer writes 0x12 and keeps 4 bits.
        _output_bit_buffer |= (code << (32 - BITS - _output_bit_count));
        _output_bit_count += BITS;

        while (_output_bit_count >= 8) {
            out.write((_output_bit_buffer >> 24) & 0x000000FF);
            _output_bit_buffer <<= 8;
            _output_bit_count -= 8;
        }

    }    // OUTPUT_CODE

}
